import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs GameMidlet on MicroEmulator's default device inside the test JVM, with no window, and
 * drives its canvas one frame at a time the way TacticsCanvas.run() does.
 */
class GameHarness {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static TacticsCanvas canvas;

    private static Common emulator;

    /**
     * Runs once per JVM; later calls return at once, so every test shares one emulator, one device
     * and one record store manager.
     */
    private static void setUpDevice() {
        if (emulator != null) {
            return;
        }
        // This has to be set before any AWT class loads. It keeps the J2SE device classes from
        // needing a real screen.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            // The no-UI display component paints nowhere, so the canvas is only ever drawn through
            // frame()'s own off-screen image.
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Resources such as the level pack come from the test classpath.
            public java.io.InputStream getResourceAsStream(String name) {
                return GameHarness.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        emulator = new Common(context);
        // "--rms memory" keeps record stores in memory, so a save lasts only as long as this JVM.
        Vector params = new Vector();
        params.addElement("--rms");
        params.addElement("memory");
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Record-store calls made from this thread look up its MIDlet context, so the context must
        // be in place before the manager is initialised.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
    }

    /** The device and a canvas, with no frame run: for the rules that need a font or a canvas. */
    static GameMidlet device() {
        setUpDevice();
        GameMidlet midlet = new GameMidlet();
        canvas = GameMidlet.canvas;
        return midlet;
    }

    /** Starts the MIDlet as the phone does and runs frames up to the title menu. */
    static GameMidlet start() {
        // SCREEN is static and may have been left anywhere by an earlier midlet. Resetting it to 0
        // replays the start from the first step.
        GameMidlet midlet = device();
        set("SCREEN", 0);
        // Fails with an AssertionError if the title menu is not reached within 100 frames.
        Display.getDisplay(midlet).setCurrent(canvas);
        runUntilScreen(2, 100);
        return midlet;
    }

    /** One pass of the frame loop: tick, drop the unused key, paint. */
    static void frame() {
        // keyCode is cleared after the tick, so a key sent before a frame is seen by exactly one
        // tick and cannot repeat on the next.
        call("tick");
        set("keyCode", 0);
        // Paints onto a fresh off-screen image the size of the canvas, since nothing is shown on a
        // screen.
        canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /**
     * On the board, first waits until no event holds input back (as a player waits for the
     * animation); then presses and releases the key around one frame.
     */
    static void press(int key) {
        // Waits only on the board (screen 4), outside a dialogue, while countActive() returns 3.
        // After 600 frames it presses anyway and does not fail.
        for (int i = 0; i < 600 && screen() == 4 && !Player.inDialogue
                && ((Integer) call("countActive")).intValue() == 3; i++) {
            frame();
        }
        // Down for exactly one frame, then up, so each call is a single press.
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static int screen() {
        return ((Integer) getStatic("SCREEN")).intValue();
    }

    /**
     * On a miss, the error names the screen that was actually reached.
     */
    static void runUntilScreen(int wanted, int limit) {
        for (int i = 0; i < limit && screen() != wanted; i++) {
            frame();
        }
        if (screen() != wanted) {
            throw new AssertionError("screen " + screen() + " instead of " + wanted);
        }
    }

    /** Title menu and New Game, up to round 1 on the board. */
    static void newGame() {
        toTitle();
        press('5');
        runUntilScreen(7, 100);
    }

    /** Back to the title menu through the canvas's own showMenu, as after a round's result. */
    static void toTitle() {
        set("inMenu", Boolean.FALSE);
        call("showMenu");
    }

    /** New Game, then the story skipped, up to round 2's board. */
    static void toRoundTwo() {
        newGame();
        // '*' skips the story.
        press('*');
        runUntilScreen(4, 200);
    }

    /** Frames until a dialogue or a choice list holds the board. */
    static void waitForScript() {
        for (int i = 0; i < 600 && !Player.inDialogue; i++) {
            frame();
        }
        if (!Player.inDialogue) {
            throw new AssertionError("no dialogue or choice came up");
        }
    }

    /** Frames until no event holds input back. */
    static void idle() {
        for (int i = 0; i < 600 && ((Integer) call("countActive")).intValue() == 3; i++) {
            frame();
        }
        frame();
    }

    /** Pages through the words on show with '5' until the box closes. */
    static void closeDialogue() {
        // Stops as soon as the box closes or holds no sentence. The cap of 20 presses keeps a
        // stuck box from looping forever.
        for (int i = 0; i < 20 && Player.inDialogue && Player.sentence != null; i++) {
            press('5');
        }
    }

    /**
     * Round 2's opening: the chief's words paged through, the given option of the choice list
     * taken once it shows, and the scout's words closed once he has walked in.
     */
    static void finishOpening(int option) {
        waitForScript();
        closeDialogue();
        // option is how many times '8' is pressed from the first entry; '5' then takes it.
        for (int i = 0; i < 600 && Player.choices == null; i++) {
            frame();
        }
        press('8', option);
        press('5');
        frame();
        waitForScript();
        closeDialogue();
        idle();
    }

    static int cursorX() {
        // Pixels to cells: cells are 16 px wide, so 52 >> 4 = 3.
        return Player.getScreenX() >> 4;
    }

    static int cursorY() {
        return Player.getScreenY() >> 4;
    }

    /** Moves the shown cursor one cell at a time with the number keys. */
    static void moveCursorTo(int x, int y) {
        for (int i = 0; i < 40 && (cursorX() != x || cursorY() != y); i++) {
            // Gets the column right first, then the row. '6' is right, '4' left, '8' down (y + 1)
            // and '2' up (y - 1).
            press(cursorX() < x ? '6' : cursorX() > x ? '4' : cursorY() < y ? '8' : '2');
            // Lets the cursor's move finish before the next reading, or cursorX() could still show
            // the old cell.
            idle();
        }
        if (cursorX() != x || cursorY() != y) {
            throw new AssertionError("cursor at " + cursorX() + "," + cursorY());
        }
    }

    /** Puts the cursor on the unit, selects it and opens its battle menu. */
    static void openBattleMenu(Player unit) {
        moveCursorTo(unit.cellX, unit.cellY);
        press('5');
        // The battle menu needs two frames after the selecting press before it is up.
        frame();
        frame();
    }

    /** Moves the menu cursor down to the entry and fires it. */
    static void choose(int entry) {
        // '8' steps the menu cursor down, for at most 10 presses. The cursor field is a byte,
        // hence the Byte cast.
        for (int i = 0; i < 10 && ((Byte) get("cursor")).intValue() != entry; i++) {
            press('8');
        }
        press('5');
    }

    static Player unit(int id) {
        return Player.findById(id);
    }

    /**
     * A new Vector in the order of Player.players; changing it leaves the game's list alone.
     */
    static Vector units(int kind) {
        Vector found = new Vector();
        for (Enumeration e = Player.players.elements(); e.hasMoreElements();) {
            Player p = (Player) e.nextElement();
            if (p.kind == kind) {
                found.addElement(p);
            }
        }
        return found;
    }

    static Object get(String name) {
        return field(name, canvas);
    }

    static Object getStatic(String name) {
        return field(name, null);
    }

    /** Sets a field of the canvas, static or not. */
    static void set(String name, Object value) {
        try {
            Field f = TacticsCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            // Field.set unboxes and widens but never narrows, so an Integer put into a byte field
            // would throw. Converting here lets callers write plain int literals.
            if (value instanceof Integer && f.getType() == byte.class) {
                value = Byte.valueOf(((Integer) value).byteValue());
            }
            // For a static field the owner argument is ignored, so the same call serves both
            // kinds.
            f.set(canvas, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object field(String name, Object owner) {
        try {
            Field f = TacticsCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            // Called with owner null by getStatic, this only works for static fields.
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls one of the canvas's own methods, static or not. */
    static Object call(String name, Object... args) {
        try {
            // Matches on name and argument count only; the first declared match is taken.
            // Arguments must box to the exact primitive type (e.g. a Byte for a byte parameter),
            // because invoke will not narrow an Integer.
            for (Method m : TacticsCanvas.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(canvas, args);
                }
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps the game's own exception, so a test sees the real failure rather than the
            // reflection wrapper.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        // No method has that name and argument count.
        throw new IllegalArgumentException(name);
    }
}
