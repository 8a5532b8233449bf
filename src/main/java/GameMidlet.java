/*
 * Launches the game as a MIDlet: the constructor stores the single instance and builds the
 * TacticsCanvas, startApp makes that canvas current and starts it, and exit calls destroyApp then
 * notifyDestroyed on the stored instance before clearing it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Launcher <code>MIDlet</code>. 
 */
public class GameMidlet extends MIDlet {

    private static GameMidlet instance;

    // Public so as to be accessible from other classes.
    public static Display display = null;
    public static TacticsCanvas canvas = null;

    public GameMidlet() {
        instance = this;
        canvas = new TacticsCanvas(this);
    }

    protected void startApp() {

        if (canvas != null) {
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void exit() {

        instance.destroyApp(false);
        instance.notifyDestroyed();

        instance = null;
    }

}
