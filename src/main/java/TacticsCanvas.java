/*
 * Runs a turn-based tactics game on a square grid from one full-screen canvas that is both the
 * renderer and the game loop. A thread started by start() calls run(), which calls tick() each
 * frame to advance the screen named by SCREEN and then paint() to draw that same screen, so the
 * two switches must stay in step. Key presses become keyCode (one-shot) and pendingKey (held), and
 * they wake the loop through lock. Units, the event queue and the reach grid live in static fields
 * of Player and GameEvent that every handler reads and writes, and queued events run once per
 * battle tick through updateEvents. Levels come from packed resource files, and progress is kept
 * in six records of one record store.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the game loop (Runnable), the painter and the listener for the Back command of the help
 * and about forms, all in one object.
 */
public class TacticsCanvas
  extends FullCanvas
  implements CommandListener, Runnable { 
  /**
   * Rounds whose story screen gets a header image named after the round and always scrolls;
   * drawOverlayText tests round against these values.
   */
  private static int[] INSERT_ROUNDS = {
    1,
    3,
    5,
    7,
    16,
    21
  };
  /**
   * Header image for the current round's story screen, loaded on first use and kept across frames;
   * startRound clears it so the next round loads its own.
   */
  private static Image insertImage = null;
  /**
   * Rebuilt on every drawBoard call from Player.players: itemList gets kind 3 entries, labelList
   * kind 4 and mainList kind 0 units, and each list is then drawn in its own pass.
   */
  private static Vector playerList = null;
  
  private static Vector itemList = null;
  
  private static Vector labelList = null;
  
  private static Vector mainList = null;
  
  /**
   * Name line of the status bar; it is only recomputed when the shown unit's id differs from
   * lastStatusId, so it stays the same while the same unit stays selected.
   */
  private static String nameText = null;
  
  private static String statusText = null;
  
  private static byte lastStatusId = 0;
  
  /**
   * Last result of countActive: 0 for an empty queue, 1 when every event is dormant, 2 when only
   * the waiting kinds are live and 3 when some other live event should block input.
   */
  private static int turnState = 0;
  private static Thread mainThread = null;
  private static GameMidlet midlet;
  /**
   * Set by drawBoard from where the camera is clamped; panelTop places the status bar, dialogue
   * box and menus at the bottom of the screen, and menuRight places the battle menu at the right.
   */
  public static boolean panelTop = false;
  public static boolean menuRight = false;
  /**
   * Asks drawBoard to flood-fill the move range again on the next frame while actionMode is 2.
   */
  public static boolean redrawRange = false;
  public static boolean blinkOn = false;
  /**
   * Painted-frame counter for the cursor blink; blinkOn flips each time it reaches BLINK_TICKS, so
   * with 8 the cursor image swaps every 8 frames.
   */
  private static byte blinkTick = 0;
  private static byte BLINK_TICKS = 8;
  /**
   * While true and no action is in progress, runBattle picks the unit under the cursor once and
   * then clears it; every cursor move sets it again.
   */
  private static boolean needSelect = true;
  /**
   * Cell a unit left when a move started; runSelectMenu puts the unit back here if the move is
   * cancelled.
   */
  private static byte targetX = 0;
  
  private static byte targetY = 0;
  
  /**
   * Countdown that drives cursorUnit.extra in drawBoard: it goes 0, -1, then is reset to 1 with
   * extra flipped, so extra changes every third frame.
   */
  private static int flashTick = 0;
  /**
   * One-based index of the in-range enemy that findAttackTarget returns; each arrow press in
   * targeting mode adds one, and it falls back to 1 after passing the last enemy.
   */
  private static int candidateCount;
  /**
   * Set when the battle or select menu opens; a false value greys the Attack or Move entry and
   * makes the cursor skip it.
   */
  private static boolean canAttack = false;
  
  private static boolean canMove = false;
  public static final Random RANDOM = new Random();
  public final int cellSize = 24;
  
  /**
   * The literal values used by tick and paint are 0 splash, 1 image loading, 2 main menu, 3
   * pre-load delay, 4 board play, 5 battle menu, 52 select menu, 7 board with scripted events, 8
   * save, 9 level load, 10 help or about form and 11 result screen.
   */
  private static final byte STATE_SPLASH = 0;
  private static final byte STATE_LOAD = 1;
  private static final byte STATE_MENU = 2;
  private static final byte STATE_NEW_GAME = 3;
  private static final byte STATE_PLAY = 4;
  private static final byte STATE_BATTLE_MENU = 5;
  private static final byte STATE_ATTACK_MENU = 52;
  private static final byte STATE_TURN = 6;
  private static final byte STATE_ENEMY_TURN = 7;
  private static final byte STATE_SAVED = 8;
  private static final byte STATE_LOADED = 9;
  private static final byte STATE_BATTLE = 10;
  private static final byte STATE_RESULT = 11;
  private static final byte STATE_SELECT = 12;
  /**
   * Values stored in resultPhase: 1 marks a game whose units are saved, 3 makes saveRound store
   * the next round, 4 shows Game Over and 5 shows the win text.
   */
  private static final byte PHASE_START = 1;
  private static final byte PHASE_NEXT = 3;
  private static final byte PHASE_LOSE = 4;
  private static final byte PHASE_WIN = 5;
  private static final byte ORDER_FIRST = 1;
  private static final byte ORDER_SECOND = 2;
  /**
   * Current screen id read by tick and paint; most handlers switch screens by assigning it
   * directly.
   */
  private static int SCREEN = 0;
  
  /**
   * Screen to go back to when the in-game menu is left; loadLevel sets it once a level is ready.
   */
  private int prevState = SCREEN;
  /**
   * Placeholder sizes for the static layout fields below, which layout() recomputes from the real
   * canvas size.
   */
  private static short screenWidth = 128;
  private static short screenHeight = 128;
  private static short centerX;
  private static short centerY;
  /**
   * Number of whole 16-pixel tiles across and down the screen; drawBoard draws this many plus its
   * margin tiles.
   */
  private static byte tileWidth;
  private static byte tileHeight;
  private static byte halfTileW;
  private static byte halfTileH;
  /**
   * Tile edge in pixels; much of the code multiplies by 16 with << 4 instead of using this value,
   * so both must change together.
   */
  private static int TILE_SIZE = 16;
  /**
   * Cursor pixel position from the previous frame; a change makes drawBoard draw one more tile on
   * the side it scrolls toward.
   */
  private static int offX = 0;
  
  private static int offY = 0;
  
  /**
   * Map pixel shown at the top-left corner of the screen; drawBoard translates the graphics by its
   * negation.
   */
  private static int camX;
  
  private static int camY;
  
  /**
   * Scratch drawing position reused by drawBoard for tiles, sprites and labels.
   */
  private static int lastX;
  
  private static int lastY;
  private static int startCol;
  private static int startRow;
  private static int drawX;
  private static int drawY;
  private static int endCol;
  private static int endRow;
  /**
   * 1 when the cursor moved since the last frame on that axis, which widens the drawn tile range
   * by one on each side.
   */
  private static byte shiftX;
  private static byte shiftY;
  private static Command backCommand = null;
  private static Command saveCommand = null;
  
  /**
   * Set from the third byte of record 2; when true, loadLevel takes units and events from the
   * record store instead of the level resources.
   */
  private boolean isResume = false;
  private static final int FIRST_ROUND = 0;
  /**
   * pendingKey keeps the held key until release and moves the cursor on each tick; keyCode is the
   * last press and run() clears it after every tick, so a press acts at most once.
   */
  private int pendingKey = 0;
  private int keyCode = 0;
  /**
   * activateMenu acts on the cursor index into this array: the first three entries need the
   * in-game menu, and Load (4) needs a save.
   */
  private static final String[] MAIN_ITEMS = {
    "How To Win",
    "Resume",
    "Save",
    "New Game",
    "Load",
    "Help",
    "About",
    "Exit"
  };
  /**
   * runActionMenu acts on the cursor index into this array, and the first two entries are disabled
   * by canAttack and canMove.
   */
  private static final String[] BATTLE_ITEMS = {
    "Attack",
    "Move",
    "Rest",
    "End",
    "Back"
  };
  private static final String[] SELECT_ITEMS = {
    "Attack",
    "Rest"
  };
  /**
   * handleMenuKey wraps its cursor over this array's length, and runMenuCancel acts on indexes 0
   * to 2.
   */
  private final String[] saveItems = {
    "Save",
    "Next Level",
    "Menu"
  };
  /**
   * Static layout derived from the default font and the 128-pixel placeholder size; layout()
   * recomputes each of these once the canvas size is known.
   */
  private static Font font = Font.getDefaultFont();
  private static int lineHeight = font.getHeight();
  private static int boxHeight = lineHeight * 2 + 6;
  private static int boxY = screenHeight - boxHeight;
  private static int statusHeight = lineHeight * 2 + 6;
  private static int statusY = screenHeight - statusHeight;
  private static int menuHeight = lineHeight * MAIN_ITEMS.length + 6;
  private static int menuY = screenHeight - menuHeight;
  private static int menuX;
  private static int menuWidth;
  /**
   * Index of the highlighted entry in whichever menu is showing; it is shared by all menus, so
   * each screen change resets it.
   */
  private byte cursor = 0;
  private boolean loadPending = false;
  private static long sleepMs = 0L;
  /**
   * Tile strips, each eight 16-pixel tiles wide; drawBoard picks a strip by index and slides it
   * left to show one tile.
   */
  private Image[] monsterImages = null;
  /**
   * Unit sprite sheets indexed by unit type; drawBoard shows one 16x24 frame of a sheet at a time.
   */
  private Image[] playerImages = new Image[13];
  private Image[] skillImages = new Image[4];
  private Image cursorHit = null;
  private Image selectImage1;
  private Image selectImage2;
  private Image selectImage3;
  private Image marker;
  private Image moveBox1;
  private Image moveBox2;
  private Image attackImage;
  private static Image[] headImages = new Image[6];
  
  private static Image boxTopLeft;
  private static Image boxTopRight;
  private static Image boxBottomLeft;
  private static Image boxBottomRight;
  private static Image boxTop;
  private static Image boxSide;
  /**
   * Tick counter that wraps to 0 at 100000.
   */
  private int frame = 0;
  /**
   * Side whose units act: 0 for the player, then 2, then 1, in the order advanceTurn cycles them;
   * findNearestTarget and computeReach behave differently for sides other than 0.
   */
  private static byte turnSide = 0;
  
  /**
   * Level map indexed [row][col] holding one tile id per cell; Player.tiles is indexed the other
   * way round, [col][row].
   */
  private static byte[][] mapData = null;
  /**
   * Colour table for drawCenteredFade, which walks it by loadStep during the result screen.
   */
  private int[] colors = {
    16777215, 
    14737632, 
    12632256, 
    10526880, 
    8421504, 
    6316128, 
    4210752, 
    2105376
  };
  
  /**
   * Target frame period in milliseconds; run() waits for what is left of it after each tick.
   */
  private static int FRAME_MS = 60;
  private boolean inMenu = false;
  private Image splashImage;
  private Image titleImage;
  /**
   * Which splash image loadSplash handles next; paintSplash shows splashImage while it is 1 or 2.
   */
  private byte splashStep = 0;
  private static final byte LOAD_STEPS_MAX = 16;
  /**
   * Progress counter shared by the loading, save, delay and result screens, each counting up to
   * 16; it starts at -1 so paintFade hides the title until loadImages has run once.
   */
  private byte loadStep = -1;
  /**
   * Monitor that run() waits on between frames; keyPressed notifies it so a press cuts the wait
   * short.
   */
  public Integer lock = new Integer(0);
  /**
   * Id of the unit selected when the game was saved, read from record 2 and reselected after a
   * resumed level loads.
   */
  private byte savedRound = 0;
  /**
   * One-based level number; loadLevel reads the level resources at index round - 1.
   */
  private byte round = 1;
  private byte resultPhase;
  /**
   * Handle shared by every record method; each one opens the store, reads or writes, and closes it
   * again before returning.
   */
  private RecordStore store = null;
  private static final String SAVE_NAME = "cheng";
  /**
   * True when record 2 holds more than one byte, which only happens after saveRound; it enables
   * the Load entry.
   */
  private boolean canContinue = false;
  /**
   * While true the Save entry is greyed and activateMenu ignores it.
   */
  private boolean restDisabled = false;
  private static final byte MENU_BASE_Y = 94;
  /**
   * Shift binds looser than subtraction, so this is (screenHeight - font height) / 2, the top of a
   * vertically centred line.
   */
  private static int helpY = screenHeight - font.getHeight() >> 1;
  
  private static final byte LOAD_RECORDS = 5;
  /**
   * Number of staggered log messages queued since the last unstaggered one; logMessage uses it to
   * space their delays.
   */
  private static int logCount = 0;
  private static int moveFlag = 0;
  private static boolean isOverWorld = false;
  
  /**
   * Turns the light at index 0 to level 100, creates the save records when they are missing, and
   * sizes the layout from the canvas.
   */
  public TacticsCanvas(GameMidlet gameMidlet) {
    DeviceControl.setLights(0, 100);
    midlet = gameMidlet;
    initRecordStore();
    layout();
  }
  
  /**
   * Starts the loop thread; each call creates a new thread running run().
   */
  public synchronized void start() {
    mainThread = new Thread(this);
    mainThread.start();
  }
  
  public synchronized void stop() {
    mainThread = null;
  }
  
  /**
   * Derives every size from the canvas and the font. For a 176x208 screen, tileWidth is 11,
   * tileHeight 13, halfTileW 5 and halfTileH 6.
   */
  private void layout() {
    screenWidth = (short) getWidth();
    screenHeight = (short) getHeight();
    centerX = (short) (screenWidth >> 1);
    centerY = (short) (screenHeight >> 1);
    tileWidth = (byte) (screenWidth / 16);
    tileHeight = (byte) (screenHeight / 16);
    halfTileW = (byte) (tileWidth >> 1);
    halfTileH = (byte) (tileHeight >> 1);
    
    lineHeight = font.getHeight();
    
    boxHeight = lineHeight * 2 + 6;
    boxY = screenHeight - boxHeight;
    
    statusHeight = lineHeight * 2 + 6;
    statusY = screenHeight - statusHeight;
    
    helpY = screenHeight - font.getHeight() >> 1;
    
    menuHeight = lineHeight * MAIN_ITEMS.length + 6;
    // The menu box never exceeds the screen height; drawMenu scrolls the list when it is cut
    // short.
    if (menuHeight > screenHeight) {
      menuHeight = screenHeight;
    }
    menuY = screenHeight - menuHeight;
    // The menu is as wide as its first entry or half the screen, whichever is larger, plus 16
    // pixels for the frame, and it is centred horizontally.
    menuWidth = font.stringWidth(MAIN_ITEMS[0]);
    if (menuWidth < screenWidth / 2) {
      menuWidth = screenWidth / 2;
    }
    menuWidth += 16;
    menuX = (screenWidth - menuWidth) / 2;
  }
  
  /**
   * Reads one byte of width, one byte of height, and then height rows of width tile bytes. A
   * stream starting 3, 2 gives two rows of three tiles. Any exception is swallowed, leaving the
   * map null or part filled.
   */
  private static byte[][] readMap(InputStream in) {
    byte[][] map = null;
    try {
      int width = in.read();
      int height = in.read();
      
      map = new byte[height][width];
      
      for (int i = 0; i < height; i++) {
        in.read(map[i], 0, width);
      }
      in.close();
    }
    catch (Exception ignored) {}
    return map;
  }
  
  /**
   * Rebuilds Player.tiles as a path toward (col, row). The move is refused when the unit's own
   * cell already holds more than half its actionPoints, which is the step count left on the path. Facing
   * 99 skips the edge test against the previous cell.
   */
  private boolean canMoveTo(Player unit, int col, int row) {
    computeReach(unit, col, row);
    if (Player.tiles[unit.cellX][unit.cellY] > unit.actionPoints / 2) {
      return false;
    }
    return isPassable(col, row, (byte) 99);
  }
  
  private static boolean isPassable(int col, int row, byte facing) {
    // Cells off the map and cells holding a living unit (see playerAt) are never entered.
    if ((col < 0) || (row < 0) || (row >= mapData.length) || (col >= mapData[0].length)) {
      return false;
    }
    if (playerAt(col, row) != null) {
      return false;
    }
    // tile the unit is leaving, depending on the move direction
    byte sideTile = 0;
    // facing is the direction of travel (0 up, 1 right, 2 down, 3 left), so the cell the unit
    // leaves lies on the opposite side of (col, row); facing 99 leaves sideTile at 0.
    switch (facing) {
      case 0: 
        sideTile = mapData[(row + 1)][col]; break;
      case 1: 
        sideTile = mapData[row][(col - 1)]; break;
      case 2: 
        sideTile = mapData[(row - 1)][col]; break;
      case 3: 
        sideTile = mapData[row][(col + 1)]; break;
      default:
        break;
    }
    // Ids 52 and up are edge tiles that block crossing one or more of their sides; when leaving
    // one, the side it is left by decides, so moving up off 52, 56 or 57 is refused.
    if (sideTile>= 52)
    { 
      if (facing == 0) {
        switch (sideTile) {
          case 52: 
            return false;
          case 56: 
            return false;
          case 57: 
            return false;
        }
      } else if (facing == 1) {
        switch (sideTile) {
          case 57: 
            return false;
          case 59: 
            return false;
          case 60: 
            return false;
          case 54: 
            return false;
        }
      } else if (facing== 2)
      {
        switch (sideTile) {
          case 58: 
            return false;
          case 59: 
            return false;
          case 55: 
            return false;
        }
      } else if (facing == 3) {
        switch (sideTile) {
          case 58: 
            return false;
          case 61: 
            return false;
          case 56: 
            return false;
          case 53: 
            return false;
        }
      } 
    }
    // For the cell being entered, ids 1, 3, 4, 13-21, 23-27, 32 and 33 are open, other ids under
    // 52 are solid, and ids from 52 are open unless the side entered from is blocked.
    byte tile = mapData[row][col];
    if (tile == 1) {
      return true;
    }
    if ((tile == 3) || (tile == 4)) {
      return true;
    }
    if ((tile >= 13) && (tile <= 21)) {
      return true;
    }
    if ((tile >= 23) && (tile <= 27)) {
      return true;
    }
    if ((tile == 32) || (tile == 33)) {
      return true;
    }
    if (tile< 52) {
      return false;
    }
    // With facing 99 none of these branches match, so any edge tile counts as open.
    if (facing == 0) {
      switch (tile) {
        case 58: 
          return false;
        case 59: 
          return false;
        case 55: 
          return false;
      }
    } else if (facing == 1) {
      switch (tile) {
        case 56: 
          return false;
        case 61: 
          return false;
        case 58: 
          return false;
        case 53: 
          return false;
      }
    } else if (facing == 2) {
      switch (tile) {
        case 52: 
          return false;
        case 56: 
          return false;
        case 57: 
          return false;
      }
    } else if (facing == 3) {
      switch (tile) {
        case 54: 
          return false;
        case 57: 
          return false;
        case 59: 
          return false;
        case 60: 
          return false;
      }
    }
    return true;
  }
  
  /**
   * Makes target the acting unit and queues event kind 24 with the given delay. advanceTurn passes
   * 10 for a normal hand-over and 15 for a side change.
   */
  private static void setTarget(Player target, int delay) {
    if (target == null) {
      return;
    }
    Player.currentTarget = target;
    GameEvent evt = new GameEvent(GameEvent.TYPE_CURSOR_TO_UNIT, delay, Player.currentTarget);
    GameEvent.events.addElement(evt);
    moveFlag = 0;
  }
  
  private static void resetCellPositions(Vector v) {
    // Puts each kind-0 unit's pixel position at its cell times 16; cell (3, 5) becomes pixel (48,
    // 80). Units read from a save or a level only have their cells set, so this must follow each
    // load.
    int size = v.size();
    for (int i = 0; i < size; i++) {
      if (((Player) v.elementAt(i)).kind == 0) {
        Player p = (Player) v.elementAt(i);
        p.pixelX = (p.cellX << 4);
        p.pixelY = (p.cellY << 4);
      }
    }
  }
  
  // Hook called whenever the screen changes; has no body.
  private void onEnter() {}
  
  /**
   * Maps the device's negative codes onto the keypad codes the handlers test: up to '2' (50), left
   * to '4' (52), right to '6' (54), down to '8' (56) and -5 to '5' (53), with -6 and -7 becoming 1
   * and 2, which the handlers treat as the left and right soft keys.
   */
  protected void keyPressed(int keyCode) {
    switch (keyCode) {
      case -1: 
        keyCode = 50;
        break;
      case -3: 
        keyCode = 52;
        break;
      case -4: 
        keyCode = 54;
        break;
      case -2: 
        keyCode = 56;
        break;
      case -5: 
        keyCode = 53;
        break;
      case -6: 
        keyCode = 1;
        break;
      case -7: 
        keyCode = 2;
    }
    // The same code goes into both fields, so a press counts once as keyCode and repeats through
    // pendingKey until keyReleased.
    this.keyCode = keyCode;
    this.pendingKey = keyCode;
    // Wakes run() from its frame wait so the press is handled on the next tick at once.
    synchronized (this.lock) {
      this.lock.notify();
    }
  }
  
  /**
   * The help and about forms replace the canvas, so Back must return to the menu; showMenu puts
   * the canvas back on the display, and because SCREEN is still 10 it keeps the cursor where it
   * was.
   */
  public void commandAction(Command c, Displayable d) {
    if (c == backCommand) {
      showMenu();
    }
  }
  
  protected void keyReleased(int keyCode) {
    // Only the held key is cleared; a press not yet handled stays in keyCode until the next tick.
    this.pendingKey = 0;
  }
  
  /**
   * 创建图片的读取函数
   */
  private byte[] readResource(int resId, int dataType) {
    // 999 marks a start index that no dataType branch set.
    int i = 999, startId = 999;
    DataInputStream dis = null;
    InputStream in = null;
    byte[] data = null;
    try {
      System.gc();
      
      // Type 1 reads images from png.pac, and every other type reads level data from file.pac.
      if (dataType == 1) {
        in = getClass().getResourceAsStream("png.pac");
      } else {
        in = getClass().getResourceAsStream("file.pac");
      }
      dis = new DataInputStream(in);
      // Archive layout: a short entry count, one short size per entry, then the entries back to
      // back in that order.
      short pNum = dis.readShort();
      short[] num = new short[pNum];
      
      // Types 2 to 5 each address a quarter of the data archive. With 40 entries, type 4 and resId
      // 2 give startId 2 + 20 = 22, so the sizes of entries 0 to 21 are skipped before entry 22 is
      // read.
      if (dataType == 1) {
        if (resId < pNum) {
          startId = resId;
        }
      } else if (dataType == 2) {
        startId = resId;
      } else if (dataType == 3) {
        startId = resId+ pNum / 4;
      } else if (dataType == 4) {
        startId = resId+ pNum / 2;
      } else if (dataType == 5) {
        startId = resId+ pNum / 4 * 3;
      }
      for (i = 0; i < pNum; i++) {
        num[i] = dis.readShort();
      }
      for (i = 0; i < startId; i++) {
        dis.skipBytes(num[i]);
      }
      data = new byte[num[startId]];
      dis.readFully(data, 0, num[startId]);
      if (dis != null) {
        dis.close();
        dis = null;
      }
      if (in != null) {
        in.close();
        in = null;
      }
      System.gc();
    }
    catch (Exception e) {
      System.out.println("createImage():" + resId + ""+ e);
    }
    return data;
  }
  
  /**
   * Does one splash step per tick and then sleeps out the rest of 1.5 seconds, so each image stays
   * on screen about that long. The first two steps load the splash images, the third loads the
   * title, and the fourth switches to image loading and drops the splash image.
   */
  private void loadSplash() {
    long startTime = System.currentTimeMillis();
    switch (this.splashStep) {
      case 0: 
        try {
          splashImage = Image.createImage("/moffy.png");
        }
        catch (Exception e) {
          System.out.println("gil" + e);
        }
        break;
      case 1: 
        try {
          splashImage = Image.createImage("/gil.png");
        }
        catch (Exception e) {
          System.out.println("gil" + e);
        }
        break;
      case 2: 
        try {
          titleImage = Image.createImage("/title.png");
        }
        catch (Exception ignored) {}
        break;
      case 3: 
        SCREEN = 1;
        // Only the splash image is released; titleImage stays loaded for the loading screen and
        // the title menu.
        splashImage = null;
        System.gc();
        
        return;
      default:
        break;
    }
    this.splashStep = (byte)(this.splashStep + 1);
    System.gc();
    
    long time = System.currentTimeMillis() - startTime;
    if (time < 1500L) {
      try {
        Thread.sleep(1500L - time);
      }
      catch (Exception ignored) {}
    }
  }
  
  /**
   * Spreads the image loads over ticks, loading on even steps from 4 to 14 plus step 1, so
   * paintFade can draw a growing bar between them. At step 16 the title menu is shown.
   */
  private void loadImages() {
    try {
      switch (this.loadStep) {
        case 1: 
          this.monsterImages = new Image[5];
          for (int j = 0; j < 5; j++) {
            monsterImages[j] = Image.createImage("/m" + j + ".png");
          }
          break;
        case 4: 
          for (int i = 0; i < 10; i++) {
            playerImages[i] = Image.createImage("/player0" + i + ".png");
          }
          break;
        case 6: 
          for (int i = 0; i < 6; i++) {
            headImages[i] = Image.createImage("/head_" + (i+ 1) + ".png");
          }
          break;
        case 8: 
          skillImages[3] = Image.createImage("/skill_3.png");
          skillImages[1] = Image.createImage("/arrow.png");
          skillImages[0] = Image.createImage("/sword.png");
          break;
        case 10: 
          selectImage1 = Image.createImage("/select1.png");
          selectImage2 = Image.createImage("/select2.png");
          selectImage3 = Image.createImage("/select3.png");
          boxTopLeft = Image.createImage("/menubox1.png");
          break;
        case 12: 
          boxTopRight = Image.createImage("/menubox2.png");
          boxBottomLeft = Image.createImage("/menubox3.png");
          boxBottomRight = Image.createImage("/menubox4.png");
          boxTop = Image.createImage("/menubox5.png");
          break;
        case 14: 
          boxSide = Image.createImage("/menubox6.png");
          attackImage = Image.createImage("/attack.png");
          moveBox1 = Image.createImage("/movebox1.png");
          moveBox2 = Image.createImage("/movebox2.png");
          break;
        case 16: 
          // inMenu false puts showMenu into the title-screen form with the cursor on New Game.
          this.inMenu = false;
          showMenu();
          break;
        default: 
          break;
      }
      // This increment is inside the try, so a step whose image load throws is not counted and
      // runs again on the next tick.
      if (this.loadStep <= 15) {
        this.loadStep = (byte)(this.loadStep + 1);
      }
    }
    catch (Exception ex) {}
  }
  
  /**
   * Only counts loadStep from 0 to 16 (paint draws nothing for this screen); then it resets the
   * turn count, hides the goal text and hands over to loadLevel with loadStep 0.
   */
  private void startNewRound() {
    switch (this.loadStep) {
      case 16: 
        Player.turnCount = 1;
        Player.showGoal = false;
        SCREEN = 9;
        onEnter();
        this.loadStep = 0;
        return;
      default: 
        if (this.loadStep < 16) {
          this.loadStep = (byte)(this.loadStep + 1);
        }
        return;
    }
  }
  
  /**
   * Step 0 writes the round record; step 1 writes units and events only when resultPhase is 1;
   * step 16 goes back to the board and enables Load. paintWait draws the bar for the steps
   * between.
   */
  private void handleSaveTick() {
    switch (this.loadStep) {
      case 0: 
        saveRound();
        break;
      case 1: 
        if (this.resultPhase == 1) {
          saveGame();
        }
        break;
      case 16: 
        SCREEN = 4;
        onEnter();
        this.loadStep = 0;
        this.canContinue = true;
        break;
      default: 
        break;
    }
    if (this.loadStep < 16) {
      this.loadStep = (byte)(this.loadStep + 1);
    }
    // Clearing the held key keeps a key pressed during the save from moving the cursor once play
    // resumes.
    this.pendingKey = 0;
  }
  
  /**
   * Record 5 holds the event queue written by saveGame; it is fed to GameEvent.loadAll. The result
   * is false when the store cannot be opened or the record is missing or empty.
   */
  private boolean loadGame() {
    byte[] rec = null;
    try {
      store = RecordStore.openRecordStore("cheng", false);
      rec = store.getRecord(5);
      store.closeRecordStore();
    } catch (Exception e) {
      if (store != null) {
        try {
          store.closeRecordStore();
        }
        catch (Exception ignored) {}
      }
      return false;
    }
    if (rec == null) {
      System.out.println("700 rec=null");
      
      return false;
    }
    ByteArrayInputStream in = new ByteArrayInputStream(rec);
    
    GameEvent.loadAll(in);
    try {
      in.close();
    }
    catch (Exception ignored) {}
    in = null;
    System.gc();
    
    return true;
  }
  
  /**
   * Record 3 holds the player units, record 4 the turn count and record 6 goalId. Records 4 and
   * 6 are read as single bytes.
   */
  private boolean loadPlayers() {
    byte[] bytes = null;
    try {
      store = RecordStore.openRecordStore("cheng", false);
      bytes = store.getRecord(3);
      Player.turnCount = store.getRecord(4)[0];
      Player.goalId = store.getRecord(6)[0];
      store.closeRecordStore();
    } catch (Exception e) {
      if (store != null) {
        try {
          store.closeRecordStore();
        }
        catch (Exception ignored) {}
      }
      return false;
    }
    if (bytes == null) {
      return false;
    }
    ByteArrayInputStream in = new ByteArrayInputStream(bytes);
    
    Player.players = Player.readAll(in);
    try
    {
      in.close();
    } catch (Exception ignored) {}
    
    // Saved units only carry cells, so pixel positions must be rebuilt before drawing.
    resetCellPositions(Player.players);
    
    return true;
  }
  
  private boolean saveGame() {
    // Record 3 is a count byte followed by each kind-0 unit written by Player.writeTo, so units of
    // other kinds are not saved.
    byte count = 0;
    for (Enumeration e = Player.players.elements(); e.hasMoreElements();) {
      Player player = (Player)e.nextElement();
      if (player.kind == 0) {
        count = (byte)(count + 1);
      }
    }
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(buffer);
    try {
      out.writeByte(count);
    } catch (Exception e) {
      System.out.println("Exception 736");
    }
    for (Enumeration e = Player.players.elements(); e.hasMoreElements();) {
      Player player = (Player)e.nextElement();
      if (player.kind == 0) {
        player.writeTo(out);
      }
    }
    byte[] values = buffer.toByteArray();
    try {
      store = RecordStore.openRecordStore("cheng", false);
      store.setRecord(3, values, 0, values.length);
      // values holds at least the count byte, so its first byte can carry turnCount for the
      // one-byte record 4.
      values[0] = (byte)Player.turnCount;
      store.setRecord(4, values, 0, 1);
      System.gc();
      
      ByteArrayOutputStream eventBuffer = new ByteArrayOutputStream();
      DataOutputStream eventOut = new DataOutputStream(eventBuffer);
      
      // A fixed 10-byte entry of kind 23 (one byte, two shorts, five zero bytes) goes ahead of the
      // queued events in record 5.
      eventOut.writeByte(23);
      eventOut.writeShort(0);
      eventOut.writeShort(0);
      eventOut.writeByte(0);
      eventOut.writeByte(0);
      eventOut.writeByte(0);
      eventOut.writeByte(0);
      eventOut.writeByte(0);
      
      Enumeration e = GameEvent.events.elements();
      while (e.hasMoreElements()) {
        GameEvent event = (GameEvent)e.nextElement();
        event.writeTo(eventOut);
      }
      byte[] eventValues = eventBuffer.toByteArray();
      eventOut.close();
      eventBuffer.close();
      System.gc();
      
      store.setRecord(5, eventValues, 0, eventValues.length);
      // The event buffer has already been stored and is reused the same way for the one-byte
      // goalId record.
      eventValues[0] = (byte)Player.goalId;
      store.setRecord(6, eventValues, 0, 1);
      
      System.gc();
      
      store.closeRecordStore();
      return true;
    } catch (Exception e) {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception ignored) {}
      }
      return false;
    }
  }
  
  /**
   * Record 2 gets three bytes: the current unit's id (1 when none is selected), a round and a
   * flag. With resultPhase 3, round 4 is stored as [id, 5, 0], so loading starts round 5 afresh;
   * otherwise the current round is stored with flag 1, marking a resume.
   */
  private void saveRound() {
    byte round;
    byte flag;
    if (this.resultPhase == 3) {
      round = (byte)(this.round + 1);
      flag = 0;
    } else {
      round = this.round;
      flag = 1;
    }
    byte currentPlayer = 1;
    if (Player.currentTarget != null) {
      currentPlayer = Player.currentTarget.id;
    }
    byte[] values = {
      currentPlayer, 
      round, 
      flag
    };
    try {
      store = RecordStore.openRecordStore("cheng", false);
      store.setRecord(2, values, 0, values.length);
      store.closeRecordStore();
    }
    catch (Exception e) {
      System.out.println("exception:saveRound: " + e);
      if (store != null) {
        try {
          store.closeRecordStore();
        }
        catch (Exception ignored) {}
      }
    }
    System.out.println("save sucessful round=" + this.round);
  }
  
  /**
   * Also sets Player.outcome to 4, which checkOutcome passes over, so any outcome still pending
   * from the last round is dropped.
   */
  private void setResult(byte result) {
    this.resultPhase = result;
    Player.outcome = 4;
  }
  
  /**
   * Player.outcome decides the outcome. 0 returns to the board and reselects unit 1. 1 leads to
   * Game Over. 2 leads to the next round. 3 leads to the win screen. Any other value keeps play
   * going. It returns true when the screen was changed.
   */
  private boolean checkOutcome() {
    switch (Player.outcome) {
      case 0: 
        // The switch to the board happens only once, and false is returned so runBattle goes on
        // with the same tick.
        if (SCREEN != 4) {
          SCREEN = 4;
          needSelect = true;
          selectPlayerById(1);
          onEnter();
        }
        return false;
      case 1: 
        this.resultPhase = 4;
        SCREEN = 11;
        break;
      case 2: 
        SCREEN = 7;
        startRound();
        break;
      case 3: 
        this.resultPhase = 5;
        SCREEN = 11;
        break;
      default: 
        return false;
    }
    return true;
  }
  
  /**
   * Does all its loading at step 2 and switches screens at step 16; the steps between only move
   * the bar drawn by paintWait. Level data is read at index round - 1 from four quarters of the
   * data archive: map, units, extra objects and events.
   */
  private void loadLevel() {
    int level = this.round - 1;
    
    // A finished load always enters screen 7, where runBattle plays the level's events until one
    // of them sets an outcome.
    int nextState = 7;
    switch (this.loadStep) {
      case 2: 
        InputStream in = null;
        try {
          byte[] bytes = readResource(level, 3);
          in = new ByteArrayInputStream(bytes);
          mapData = readMap(in);
          in = null;
          System.gc();
          
          boolean loadPlayers = false;
          // Only a resume (loadPending with isResume) takes units from record 3 and events from
          // record 5; a new game or next round uses the level resources for both.
          if (this.loadPending) {
            this.loadPending = false;
            if (this.isResume) {
              this.isResume = false;
              loadPlayers();
              selectPlayerById(this.savedRound);
            } else {
              loadPlayers = true;
            }
          } else {
            loadPlayers = true;
          }
          if (loadPlayers)
          {
            bytes = readResource(level, 4);
            in = new ByteArrayInputStream(bytes);
            
            Vector list = Player.readAll(in);
            in.close();
            in = null;
            System.gc();
            
            Player.players = list;
            resetCellPositions(Player.players);
            boolean loadedAnything = (this.loadPending) && (this.isResume);
            if (!loadedAnything) {
              Player.currentTarget = ((Player)Player.players.firstElement());
              Player.followUnit(Player.currentTarget);
              GameEvent event = new GameEvent(GameEvent.TYPE_BLINK, 0, Player.currentTarget, 4);
              GameEvent.events.addElement(event);
            }
          }
          // Extra objects are appended after the units in both cases: a count byte, then a kind
          // byte and a UTF label for each.
          bytes = readResource(level, 5);
          in = new ByteArrayInputStream(bytes);
          DataInputStream ds = new DataInputStream(in);
          byte count = ds.readByte();
          for (int i = 0; i < count; i++) {
            byte kind = ds.readByte();
            String label = ds.readUTF();
            Player player = new Player(kind, label);
            Player.players.addElement(player);
          }
          ds.close();
          in.close();
          in = null;
          System.gc();
          if (loadPlayers)
          {
            bytes = readResource(level, 2);
            in = new ByteArrayInputStream(bytes);
            GameEvent.loadAll(in);
            in.close();
            in = null;
            System.gc();
          } else {
            loadGame();
          }
        }
        catch (Exception exception) {}
        finally
        {
          try
          {
            if (in != null) {
              in.close();
            }
            System.gc();
          }
          catch (Exception ignored) {}
        }
        break;
      case 16: 
        SCREEN = nextState;
        onEnter();
        if (SCREEN == 4) {
          isOverWorld = true;
          this.restDisabled = false;
        }
        this.prevState = SCREEN;
        this.loadStep = 0;
        break;
      default:
        break;
    }
    if (this.loadStep < 16) {
      this.loadStep = (byte)(this.loadStep + 1);
    }
  }
  
  /**
   * Returns the unit with this id and points the view at it. When no id matches, the last unit
   * scanned is returned without following it, or null for an empty list.
   */
  private Player selectPlayerById(int id) {
    Player first = null;
    for (Enumeration e = Player.players.elements(); e.hasMoreElements();) {
      first = (Player)e.nextElement();
      if (first.id == id) {
        Player.followUnit(first);
        break;
      }
    }
    return first;
  }
  
  /**
   * Moves a cursor over the three save-screen entries with wrap-around; '5' or the left soft key
   * acts on the entry through runMenuCancel.
   */
  private void handleMenuKey() {
    switch (this.keyCode) {
      case 1: 
      case 53: 
        runMenuCancel();
        break;
      case 50: 
      case 52: 
        this.cursor = (byte)(this.cursor - 1);
        if (this.cursor < 0) {
          this.cursor = ((byte)(this.saveItems.length - 1));
        }
        break;
      case 54: 
      case 56: 
        this.cursor = (byte)(this.cursor + 1);
        if (this.cursor == this.saveItems.length) {
          this.cursor = 0;
        }
        break;
    }
    this.keyCode = 0;
  }
  
  /**
   * Lets the result text fade through 16 steps, then returns to the title menu.
   */
  private void tickWait() {
    if (this.loadStep < 16) {
      this.loadStep = (byte)(this.loadStep + 1);
    } else {
      this.inMenu = false;
      showMenu();
    }
  }
  
  private void resetRound() {
    this.loadStep = 0;
    startRound();
  }
  
  /**
   * Events with a delay of 10000 or more are dormant and only count toward result 1. Once a live
   * event of any kind other than the five waiting kinds is found, 3 is returned at once, which
   * makes runBattle ignore input until such events finish.
   */
  private int countActive() {
    boolean canTakeTurn = false;
    if (GameEvent.events.isEmpty()) {
      return 0;
    }
    for (Enumeration e = GameEvent.events.elements(); e.hasMoreElements();) {
      GameEvent event = (GameEvent)e.nextElement();
      if (event.delay < 10000) {
        canTakeTurn = true;
        if ((event.kind != GameEvent.TYPE_CONDITION) && (event.kind != GameEvent.TYPE_CHOICE) && (event.kind != GameEvent.TYPE_AREA) && (event.kind != GameEvent.TYPE_ADJACENT) && (event.kind != GameEvent.TYPE_TURN))
        {
          return 3;
        }
      }
    }
    if (canTakeTurn) {
      return 2;
    }
    return 1;
  }
  
  /**
   * Each tick runs the event queue first and checks the outcome, then handles dialogue input, then
   * steps the action state machine, and only when idle takes cursor and command keys; every early
   * return skips the stages after it.
   */
  private void runBattle() {
    // The left soft key while storyShown, or '*' at any time, drops the running story and restarts via
    // resetRound.
    if ((Player.storyShown) && (this.keyCode == 1)) {
      Player.storyShown = false;
      Player.sentence = null;
      Player.choices = null;
      Player.storyLength = 0;
      resetRound();
      this.keyCode = 0;
      Player.inDialogue = false;
      turnState = 0;
      return;
    }
    if (this.keyCode == 42) {
      Player.storyShown = false;
      Player.sentence = null;
      Player.choices = null;
      Player.storyLength = 0;
      resetRound();
      this.keyCode = 0;
      Player.inDialogue = false;
      turnState = 0;
      return;
    }
    updateEvents(Player.players, GameEvent.events);
    
    if (checkOutcome()) {
      return;
    }
    if (Player.inDialogue) {
      // Up and down move the choice highlight and clamp it at the list ends. '5' confirms a choice
      // or moves the two-line box on by two lines; with 5 lines lineIndex goes 0, 2, 4, 6 and the
      // text ends at 6.
      switch (this.keyCode) {
        case 50: 
          if (Player.choiceCount > 0) {
            Player.choiceIndex -= 1;
            if (Player.choiceIndex < 0) {
              Player.choiceIndex = 0;
            }
          }
          break;
        case 53: 
          if (Player.choiceCount > 0) {
            Player.confirmed = true;
          } else if ((Player.lineCount >= 1) && 
            (Player.sentence != null)) {
            Player.lineIndex += 2;
            if (Player.lineIndex >= Player.lineCount) {
              Player.confirmed = true;
              Player.sentence = null;
            }
          }
          break;
        case 56: 
          if (Player.choiceCount > 0) {
            Player.choiceIndex += 1;
            if (Player.choiceIndex >= Player.choiceCount) {
              Player.choiceIndex = (Player.choiceCount - 1);
            }
          }
          break;
      }
      this.keyCode = 0;
      return;
    }
    turnState = countActive();
    // Screen 7 takes no player input: once no live event is left the level is treated as done and
    // the next round starts.
    if (SCREEN == 7) {
      if (turnState <= 1) {
        resetRound();
      }
      return;
    }
    if (turnState == 3) {
      return;
    }
    // actionMode 1 opens the battle menu, 2 picks a move destination, 3 picks an attack target, 4
    // walks the planned path and 5 marks an attack just made.
    if (Player.actionMode != 0) {
      if (Player.actionMode == 1) {
        moveFlag = 0;
        SCREEN = 5;
        onEnter();
        this.cursor = 0;
        
        // Move is offered when any neighbour can be entered; each test passes the direction of
        // travel so edge tiles are respected.
        candidateCount = 1;
        if (isPassable(Player.currentTarget.cellX - 1, Player.currentTarget.cellY, (byte) 3)) {
          canMove = true;
        } else if (isPassable(Player.currentTarget.cellX, Player.currentTarget.cellY - 1, (byte) 0)) {
          canMove = true;
        } else if (isPassable(Player.currentTarget.cellX + 1, Player.currentTarget.cellY, (byte) 1)) {
          canMove = true;
        } else if (isPassable(Player.currentTarget.cellX, Player.currentTarget.cellY + 1, (byte) 2)) {
          canMove = true;
        } else {
          canMove = false;
        }
        
        findAttackTarget(Player.currentTarget);
        return;
      }
      if (Player.actionMode == 2) {
        if (this.keyCode == 2) {
          Player.actionMode = 1;
          return;
        }
      } else {
        // Each tick takes one step along the path; when no step is left, the select menu opens
        // with Attack and Rest.
        if (Player.actionMode == 4) {
          if (checkNoMove()) {
            moveFlag = 0;
            SCREEN = 52;
            onEnter();
            this.cursor = 0;
            
            candidateCount = 1;
            findAttackTarget(Player.currentTarget);
          }
          return;
        }
        if (Player.actionMode == 3)
        {
          switch (this.keyCode) {
            case 1: 
              this.inMenu = true;
              showMenu();
              break;
            case 2: 
              // Backing out of targeting returns to the select menu when the unit has already
              // moved (1 action point or less), and to the battle menu otherwise.
              if (Player.currentTarget.actionPoints <= 1) {
                Player.actionMode = 4;
                SCREEN = 52;
                onEnter();
              } else {
                Player.actionMode = 1;
              }
              break;
            case 50: 
            case 52: 
            case 54: 
            case 56: 
              candidateCount += 1;
              Player target = findAttackTarget(Player.currentTarget);
              if (target != null) {
                Player.followUnit(target);
              }
              break;
            case 53: 
              Player.currentTarget.attackTarget = Player.activePlayer;
              // Attacks, then sets mode 5, which the next tick turns back into 0.
              faceAndAttack();
              Player.actionMode = 5;
              
              onEnter();
              return;
          }
          this.keyCode = 0;
          
          return;
        }
        if (Player.actionMode == 5) {
          Player.actionMode = 0;
          return;
        }
      }
    }
    if ((Player.actionMode == 0) && 
      (tryAdvanceTurn())) {
      return;
    }
    // Sides other than the player act through moveAi, one action per tick.
    if (turnSide != 0) {
      moveAi();
      return;
    }
    if ((Player.actionMode == 0) && (needSelect)) {
      selectPlayerAt();
      needSelect = false;
    }
    // A held arrow queues one cursor step per tick while the next cell is on the map, and it asks
    // for the unit under the cursor to be picked again.
    switch (this.pendingKey) {
      case 50: 
        if (inBounds(Player.cursorUnit.cellX, Player.cursorUnit.cellY - 1)) {
          GameEvent event = new GameEvent(GameEvent.TYPE_CURSOR_MOVE, 0, Player.cursorUnit, (byte) 0, 1, 2);
          GameEvent.events.addElement(event);
          needSelect = true;
        }
        break;
      case 52: 
        if (inBounds(Player.cursorUnit.cellX - 1, Player.cursorUnit.cellY)) {
          GameEvent event = new GameEvent(GameEvent.TYPE_CURSOR_MOVE, 0, Player.cursorUnit, (byte) 3, 1, 2);
          GameEvent.events.addElement(event);
          needSelect = true;
        }
        break;
      case 54: 
        if (inBounds(Player.cursorUnit.cellX + 1, Player.cursorUnit.cellY)) {
          GameEvent event = new GameEvent(GameEvent.TYPE_CURSOR_MOVE, 0, Player.cursorUnit, (byte) 1, 1, 2);
          GameEvent.events.addElement(event);
          needSelect = true;
        }
        break;
      case 56: 
        if (inBounds(Player.cursorUnit.cellX, Player.cursorUnit.cellY + 1)) {
          GameEvent event = new GameEvent(GameEvent.TYPE_CURSOR_MOVE, 0, Player.cursorUnit, (byte) 2, 1, 2);
          GameEvent.events.addElement(event);
          needSelect = true;
        }
        break;
      default: 
        break;
    }
    switch (this.keyCode)
    {
      case 1: 
        if (Player.actionMode != 0) {
          return;
        }
        this.inMenu = true;
        showMenu();
        
        break;
      case 35: 
        if (Player.actionMode != 0) {
          return;
        }
        // '#' passes control to the next ready unit at once, with no delay.
        advanceTurn(0);
        
        break;
      case 53: 
        if (Player.actionMode == 2) {
          
          // Cells outside the reach hold negative values; choosing one only redraws the range.
          if (Player.tiles[Player.cursorUnit.cellX][Player.cursorUnit.cellY] < 0) {
            redrawRange = true;
            
            return;
          }
          // The start cell is saved so the move can be undone, the cursor unit is stored in
          // attackTarget as the destination, and computeReach cuts the reach down to a single path
          // there.
          Player.actionMode = 4;
          targetX = Player.currentTarget.cellX;
          targetY = Player.currentTarget.cellY;
          Player.currentTarget.attackTarget = Player.cursorUnit;
          computeReach(Player.currentTarget, Player.currentTarget.attackTarget.cellX, Player.currentTarget.attackTarget.cellY);
          return;
        }
        if ((Player.currentTarget != null) && 
          (Player.currentTarget.group == 0)) {
          // A unit with no actionPoints left has already acted, so fire only logs and passes the turn.
          if (Player.currentTarget.actionPoints < 1) {
            logMessage("" + Player.currentTarget.name + "Action complete", false);
            
            advanceTurn(10);
            Player.actionMode = 0;
            return;
          }
          if (Player.actionMode == 0)
          {
            Player.actionMode = 1;
            return;
          }
          break;
        }
        return;
    }
    this.keyCode = 0;
  }
  
  /**
   * Ends the level with resultPhase 1, empties the round, advances the round number and goes
   * straight to level loading.
   */
  private void nextLevel() {
    this.resultPhase = 1;
    clearRound();
    turnSide = 0;
    this.loadStep = 0;
    SCREEN = 9;
    this.round = (byte)(this.round + 1);
  }
  
  /**
   * Scans kind-0 units. The loss test needs unit id 1 of group 0 to exist, and the win test needs
   * every group-1 unit at zero hp. The loop stops once a living enemy and the leader are
   * both seen.
   */
  private boolean tryAdvanceTurn() {
    boolean enemiesDown = true;
    boolean leaderLost = true;
    for (Enumeration e = Player.players.elements(); e.hasMoreElements();) {
      Player p = (Player)e.nextElement();
      if (p.kind != 0) {
        continue;
      }
      if ((p.group == 0) && (p.id == 1)) {
        leaderLost = false;
      }
      if ((p.group == 1) && (p.hp > 0)) {
        enemiesDown = false;
      }
      if ((!enemiesDown) && (!leaderLost)) {
        break;
      }
    }
    // Losing the leader ends the game even when enemies are also gone; a map with no group-1 units
    // counts as all enemies down, so the round ends at once.
    if (leaderLost) {
      clearRound();
      setResult((byte) 4);
      SCREEN = 11;
      return true;
    }
    if (enemiesDown) {
      clearRound();
      startRound();
      return true;
    }
    return false;
  }
  
  /**
   * Columns are checked against the row length and rows against the row count, matching mapData's
   * [row][col] layout.
   */
  private static boolean inBounds(int col, int row) {
    if ((col >= 0) && (row >= 0)) {
      if (col >= mapData[0].length) {
        return false;
      }
      if (row >= mapData.length) {
        return false;
      }
      return true;
    }
    return false;
  }
  
  /**
   * Flood-fills the reach of unit (range = actionPoints / 2, so actionPoints 7 gives 3). It then replaces
   * Player.tiles with a single path to (col, row). Cells hold the steps remaining, so the unit's
   * cell holds range and the goal holds dist.
   */
  private static void computeReach(Player unit, int col, int row) {
    int range = unit.actionPoints >> 1;
    // Player.tiles is [col][row], so it is sized as mapData transposed.
    if (Player.tiles == null) {
      Player.tiles = new byte[mapData[0].length][mapData.length];
    }
    for (int x = 0; x < mapData[0].length; x++) {
      for (int y = 0; y < mapData.length; y++) {
        Player.tiles[x][y] = -1;
      }
    }
    floodFill(unit, unit.cellX, unit.cellY, range, unit.facing);
    byte dist = Player.tiles[col][row];
    // On the player's side an unreachable goal leaves the full reach in place.
    if ((turnSide == 0) && (dist == -1)) {
      return;
    }
    if (dist == -1) {
      // unreachable goal: head for the closest cell at the edge of the reach
      int nearX = 0;
      int nearY = 0;
      int best = 99;
      for (int x = 0; x < Player.tiles.length; x++) {
        for (int y = 0; y < Player.tiles[0].length; y++) {
          if (Player.tiles[x][y] == 0) {
            int dx = Math.abs(x - col);
            int dy = Math.abs(y - row);
            if (dx + dy < best) {
              best = dx + dy;
              nearX = x;
              nearY = y;
            }
          }
        }
      }
      col = nearX;
      row = nearY;
      dist = 0;
    }
    // walk back from the goal towards the unit to keep only one path
    int[][] path = new int[range - dist][2];
    int x = col;
    int y = row;
    for (int step = 0; step <= range - dist; step++) {
      int prevX = x;
      int prevY = y;
      x = prevX - 1;
      y = prevY;
      // The neighbours are tried left, right, up, down, with the same edge-tile rules isPassable
      // uses for that direction, so the walk back never crosses a blocked edge.
      if (inBounds(x, y) && (Player.tiles[x][y] == dist + step + 1) && (mapData[prevY][prevX] != 53) && (mapData[prevY][prevX] != 56) && (mapData[prevY][prevX] != 58)
          && (mapData[prevY][prevX] != 61) && (mapData[y][x] != 60) && (mapData[y][x] != 54) && (mapData[y][x] != 57) && (mapData[y][x] != 59)) {
        path[step][0] = x;
        path[step][1] = y;
      } else {
        x = prevX + 1;
        y = prevY;
        if (inBounds(x, y) && (Player.tiles[x][y] == dist + step + 1) && (mapData[prevY][prevX] != 60) && (mapData[prevY][prevX] != 54) && (mapData[prevY][prevX] != 57)
            && (mapData[prevY][prevX] != 59) && (mapData[y][x] != 53) && (mapData[y][x] != 56) && (mapData[y][x] != 58) && (mapData[y][x] != 61)) {
          path[step][0] = x;
          path[step][1] = y;
        } else {
          x = prevX;
          y = prevY - 1;
          if (inBounds(x, y) && (Player.tiles[x][y] == dist + step + 1) && (mapData[prevY][prevX] != 52) && (mapData[prevY][prevX] != 56)
              && (mapData[prevY][prevX] != 57) && (mapData[y][x] != 55) && (mapData[y][x] != 58) && (mapData[y][x] != 59)) {
            path[step][0] = x;
            path[step][1] = y;
          } else {
            x = prevX;
            y = prevY + 1;
            if (inBounds(x, y) && (Player.tiles[x][y] == dist + step + 1) && (mapData[prevY][prevX] != 55) && (mapData[prevY][prevX] != 58)
                && (mapData[prevY][prevX] != 59) && (mapData[y][x] != 52) && (mapData[y][x] != 56) && (mapData[y][x] != 57)) {
              path[step][0] = x;
              path[step][1] = y;
            }
          }
        }
      }
    }
    for (int i = 0; i < mapData[0].length; i++) {
      for (int j = 0; j < mapData.length; j++) {
        Player.tiles[i][j] = -1;
      }
    }
    // After this only the path cells and the goal are non-negative, and each path cell holds one
    // more than the next cell toward the goal, which is what tryStep follows.
    for (int i = 0; i < path.length; i++) {
      Player.tiles[path[i][0]][path[i][1]] = (byte) (dist + i + 1);
    }
    Player.tiles[col][row] = (byte) dist;
  }
  
  /**
   * Does one thing per tick for an AI unit. The first tick only plans a path; later ticks step
   * along it, and when no step is taken the unit turns toward its target and attacks, or rests.
   */
  private void moveAi() {
    Player unit = Player.currentTarget;
    // Queues an event that brings the view cursor onto the acting unit.
    GameEvent event = new GameEvent(GameEvent.TYPE_FOLLOW, 0, Player.cursorUnit, Player.currentTarget);
    GameEvent.events.addElement(event);
    if (unit.actionPoints < 1) {
      endUnitTurn(unit);
      return;
    }
    if (unit.attackTarget == null) {
      unit.attackTarget = findNearestTarget(unit);
      if (unit.attackTarget == null) {
        restUnit(unit);
        return;
      }
    }
    if (Player.tiles == null) {
      computeReach(unit, unit.attackTarget.cellX, unit.attackTarget.cellY);
      return;
    }
    if (tryStep(unit)) {
      return;
    }
    if (faceTarget(unit)) {
      return;
    }
    if (attackIfReady(unit)) {
      return;
    }
    restUnit(unit);
  }
  
  /**
   * Player units keep their state; for AI sides the old path is dropped and a new target and path
   * are chosen for the unit about to act.
   */
  private static void resetPath(Player unit) {
    if (turnSide == 0) {
      return;
    }
    Player.tiles = null;
    unit.attackTarget = null;
    unit.attackTarget = findNearestTarget(unit);
    if (unit.attackTarget == null) {
      return;
    }
    computeReach(unit, unit.attackTarget.cellX, unit.attackTarget.cellY);
  }
  
  /**
   * The vertical offset is tested before the horizontal one: target above gives 0, below gives 2,
   * and on the same row, left gives 3 and right gives 1. It always returns false so moveAi goes on
   * to the attack check.
   */
  private boolean faceTarget(Player unit) {
    byte col = unit.cellX;
    byte row = unit.cellY;
    byte targetCol = unit.attackTarget.cellX;
    byte targetRow = unit.attackTarget.cellY;
    if (row > targetRow) {
      unit.facing = 0;
    } else if (row < targetRow) {
      unit.facing = 2;
    } else if (col > targetCol) {
      unit.facing = 3;
    } else if (col < targetCol) {
      unit.facing = 1;
    }
    return false;
  }
  
  /**
   * Heals up to 5, capped at maxHp. hp 18 with maxHp 20 heals 2. A unit already at or
   * above maxHp heals nothing and logs nothing.
   */
  private void restUnit(Player unit) {
    int delta = 5;
    if (unit.hp < unit.maxHp) {
      if (unit.hp + delta > unit.maxHp) {
        delta = unit.maxHp - unit.hp;
      }
      unit.hp += delta;
      logMessage("" + unit.name + "add " + delta + "HP", true);
    }
    endUnitTurn(unit);
  }
  
  /**
   * A target already at zero hp is dropped along with the path, and the unit then rests.
   */
  private boolean attackIfReady(Player unit) {
    if (unit.actionPoints < 1) {
      return false;
    }
    if (unit.attackTarget.hp <= 0) {
      unit.attackTarget = null;
      Player.tiles = null;
      return false;
    }
    performAttack();
    return true;
  }
  
  /**
   * Side 2 hunts group 1. Side 1 hunts anything that is not group 1 or 3. Only living units within
   * 10 cells (Manhattan distance) count. Nearer wins. On equal distance, lower hp wins,
   * compared against the lowest hp seen on an earlier tie.
   */
  private static Player findNearestTarget(Player unit) {
    Player nearest = null;
    int best = 9999;
    int lowestHp = 9999;
    for (Enumeration e = Player.players.elements(); e.hasMoreElements();) {
      Player p = (Player)e.nextElement();
      if (p.kind != 0) {
        continue;
      }
      if (((p.group == 1) && (turnSide == 2)) || ((turnSide == 1) && (p.group != 1) && (p.group != 3))) {
        int dist = distance(unit.cellX, unit.cellY, p.cellX, p.cellY);
        if ((p.hp > 0) && (dist <= 10)) {
          if (dist < best) {
            best = dist;
            nearest = p;
            continue;
          }
          if ((dist == best) && (p.hp < lowestHp)) {
            lowestHp = p.hp;
            nearest = p;
          }
        }
      }
    }
    return nearest;
  }
  
  // 0: attack from here, 1: keep moving, 2: give up and rest
  private int judgeRange(Player unit) {
    // Returns 0 to attack from here, 1 to keep moving and 2 to give up and rest.
    byte dx = (byte) (unit.cellX - unit.attackTarget.cellX);
    byte dy = (byte) (unit.cellY - unit.attackTarget.cellY);
    int adx = Math.abs(dx);
    int ady = Math.abs(dy);
    int dist = adx + ady;
    // Range kind 0 hits the surrounding square, so both axis distances must be below attackRange.
    if ((unit.weapon == 0) && (dist <= unit.attackRange)) {
      // With attackRange 2, a target 2 cells straight left has dist 2 but adx 2, so the unit keeps
      // moving instead of attacking.
      if ((adx < unit.attackRange) && (ady < unit.attackRange)) {
        return 0;
      }
      return 1;
    }
    if (dist > unit.attackRange) {
      // Out of range, the unit keeps going only while a neighbour holds a lower path value than
      // its own cell, which means the path goes on.
      if ((inBounds(unit.cellX - 1, unit.cellY) && (Player.tiles[unit.cellX - 1][unit.cellY] != -1) && (Player.tiles[unit.cellX - 1][unit.cellY] < Player.tiles[unit.cellX][unit.cellY]))
          || (inBounds(unit.cellX + 1, unit.cellY) && (Player.tiles[unit.cellX + 1][unit.cellY] != -1) && (Player.tiles[unit.cellX + 1][unit.cellY] < Player.tiles[unit.cellX][unit.cellY]))
          || (inBounds(unit.cellX, unit.cellY - 1) && (Player.tiles[unit.cellX][unit.cellY - 1] != -1) && (Player.tiles[unit.cellX][unit.cellY - 1] < Player.tiles[unit.cellX][unit.cellY]))
          || (inBounds(unit.cellX, unit.cellY + 1) && (Player.tiles[unit.cellX][unit.cellY + 1] != -1) && (Player.tiles[unit.cellX][unit.cellY + 1] < Player.tiles[unit.cellX][unit.cellY]))) {
        return 1;
      }
      return 2;
    }
    if (dist == unit.attackRange) {
      return 0;
    }
    if (dist < unit.attackRange) {
      // Too close: the unit moves only if some cell at exactly attackRange from the target can be
      // reached.
      for (int i = -unit.attackRange; i <= unit.attackRange; i++) {
        for (int j = -unit.attackRange; j <= unit.attackRange; j++) {
          // Each canMoveTo call rebuilds Player.tiles, so when 1 is returned the path left there
          // leads to the cell just accepted.
          if (inBounds(unit.attackTarget.cellX + i, unit.attackTarget.cellY + j) && (Math.abs(i) + Math.abs(j) == unit.attackRange)
              && canMoveTo(unit, unit.attackTarget.cellX + i, unit.attackTarget.cellY + j)) {
            return 1;
          }
        }
      }
    }
    return 2;
  }
  
  /**
   * AI units ask judgeRange first: 0 returns false so moveAi attacks instead, 2 rests, and 1 rests
   * when fewer than 2 action points are left. Player units walking in mode 4 go straight to the
   * path step. It returns true whenever the tick was used.
   */
  private boolean tryStep(Player unit) {
    int direction = 99;
    byte col = unit.cellX;
    byte row = unit.cellY;
    if (unit.group != 0) {
      switch (judgeRange(unit)) {
        case 0: 
          return false;
        case 1: 
          if (unit.actionPoints < 2) {
            restUnit(unit);
            return true;
          }
          break;
        case 2: 
          restUnit(unit);
          return true;
        default:
          break;
      }
    }
    // step to the neighbour one closer along the computed path
    int leftX = col - 1;
    byte leftY = row;
    // Each match overwrites direction, so when several neighbours fit, down wins over up, up over
    // right, and right over left.
    if (inBounds(leftX, leftY) && (Player.tiles[leftX][leftY] >= 0) && (Player.tiles[leftX][leftY] + 1 == Player.tiles[col][row])) {
      direction = 3;
    }
    int rightX = col + 1;
    byte rightY = row;
    if (inBounds(rightX, rightY) && (Player.tiles[rightX][rightY] >= 0) && (Player.tiles[rightX][rightY] + 1 == Player.tiles[col][row])) {
      direction = 1;
    }
    byte upX = col;
    int upY = row - 1;
    if (inBounds(upX, upY) && (Player.tiles[upX][upY] >= 0) && (Player.tiles[upX][upY] + 1 == Player.tiles[col][row])) {
      direction = 0;
    }
    byte downX = col;
    int downY = row + 1;
    if (inBounds(downX, downY) && (Player.tiles[downX][downY] >= 0) && (Player.tiles[downX][downY] + 1 == Player.tiles[col][row])) {
      direction = 2;
    }
    // tryMove may only turn the unit, which still counts as a step taken; the move itself happens
    // on a later tick.
    switch (direction) {
      case 0: 
        tryMove(Player.currentTarget, (byte) 0);
        break;
      case 1: 
        tryMove(Player.currentTarget, (byte) 1);
        break;
      case 2: 
        tryMove(Player.currentTarget, (byte) 2);
        break;
      case 3: 
        tryMove(Player.currentTarget, (byte) 3);
        break;
      // No neighbour continues the path, so the path is dropped and false is returned.
      case 99: 
        Player.tiles = null;
        return false;
      default:
        break;
    }
    return true;
  }
  
  /**
   * Zeroing actionPoints makes findReadyPlayer skip this unit until its side is refreshed.
   */
  private void endUnitTurn(Player unit) {
    unit.actionPoints = 0;
    unit.attackTarget = null;
    Player.tiles = null;
    advanceTurn(10);
  }
  
  /**
   * Manhattan distance between two cells.
   */
  private static int distance(int x1, int y1, int x2, int y2) {
    return Math.abs(x1 - x2) + Math.abs(y1 - y2);
  }
  
  /**
   * Selects the kind-0 unit under the cursor whatever its hp, or clears the selection when the
   * cell holds none.
   */
  private void selectPlayerAt() {
    Vector players = Player.players;
    if (players == null) {
      return;
    }
    int size = players.size();
    for (int i = 0; i < size; i++) {
      Player p = (Player)players.elementAt(i);
      if ((p.kind == 0) && (Player.cursorUnit.cellX == p.cellX) && (Player.cursorUnit.cellY == p.cellY)) {
        Player.currentTarget = p;
        return;
      }
    }
    Player.currentTarget = null;
  }
  
  /**
   * Returns the enemy (group 1) at (a, b) when that cell is in the initiator's attack shape. Kind
   * 0 is the square with both axis distances below attackRange, kind 1 is exactly attackRange away, and
   * kind 2 is within attackRange. The initiator's own cell never counts.
   */
  private Player probeCell(Player initiator, int a, int b) {
    int deltaX = initiator.cellX - a;
    int deltaY = initiator.cellY - b;
    int adx = Math.abs(deltaX);
    int ady = Math.abs(deltaY);
    if ((adx == 0) && (ady == 0)) {
      return null;
    }
    switch (initiator.weapon) {
      case 0: 
        if ((adx >= initiator.attackRange) || (ady >= initiator.attackRange))
          return null;
        break;
      case 1: 
        if (adx + ady != initiator.attackRange) {
          return null;
        }
        break;
      case 2: 
        if (adx + ady > initiator.attackRange) {
          return null;
        }
        break;
    }
    Player occupant = playerAt(a, b);
    if ((occupant != null) && (occupant.group == 1)) {
      return occupant;
    }
    return null;
  }
  
  /**
   * Turns toward the target, queues the attack, queues two turn commands in the new facing, and
   * hands the turn on after a delay of 20.
   */
  private void faceAndAttack() {
    updateFacing();
    performAttack();
    addMoveCommands(Player.currentTarget, Player.currentTarget.facing);
    advanceTurn(20);
  }
  
  /**
   * Chooses one of four facings by the quadrant the target lies in. When the target is diagonal
   * and the unit already faces one of the two sides that point toward it, that facing is kept; for
   * a target up and to the right, a unit facing up stays up and any other unit turns right.
   */
  private void updateFacing() {
    if ((Player.currentTarget.cellY >= Player.currentTarget.attackTarget.cellY) && 
      (Player.currentTarget.cellX< Player.currentTarget.attackTarget.cellX)) {
      if ((Player.currentTarget.facing == 0) && 
        (Player.currentTarget.cellY != Player.currentTarget.attackTarget.cellY)) {
        return;
      }
      Player.currentTarget.facing = 1;
    } else if ((Player.currentTarget.cellY > Player.currentTarget.attackTarget.cellY) && (Player.currentTarget.cellX >= Player.currentTarget.attackTarget.cellX)) {
      if ((Player.currentTarget.facing == 3) && (Player.currentTarget.cellX != Player.currentTarget.attackTarget.cellX)) {
        return;
      }
      Player.currentTarget.facing = 0;
    } else if ((Player.currentTarget.cellY <= Player.currentTarget.attackTarget.cellY) && (Player.currentTarget.cellX > Player.currentTarget.attackTarget.cellX)) {
      if ((Player.currentTarget.facing == 2) && (Player.currentTarget.cellY != Player.currentTarget.attackTarget.cellY))
        return;
      Player.currentTarget.facing = 3;
    } else if ((Player.currentTarget.cellY< Player.currentTarget.attackTarget.cellY) && 
      (Player.currentTarget.cellX<= Player.currentTarget.attackTarget.cellX)) {
      if ((Player.currentTarget.facing == 1) && (Player.currentTarget.cellX != Player.currentTarget.attackTarget.cellX)) {
        return;
      }
      Player.currentTarget.facing = 2;
    }
  }
  
  private void performAttack() {
    GameEvent event = null;
    // Weapons 0 and 2 share one attack animation and weapon 1 uses the other; any other weapon
    // queues no events but still takes damage in applyAttack.
    switch (Player.currentTarget.weapon) {
      case 0: 
      case 2: 
        event = new GameEvent(GameEvent.TYPE_ATTACK_A, 0, Player.currentTarget, Player.currentTarget.facing, Player.currentTarget.attack);
        
        break;
      
      case 1: 
        event = new GameEvent(GameEvent.TYPE_ATTACK_B, 0, Player.currentTarget, Player.currentTarget.facing, Player.currentTarget.attack);
        
        break;
    }
    if (event != null) {
      GameEvent.events.addElement(event);
      // Attacking uses up every action point, so findReadyPlayer passes the unit over until its
      // side is refilled.
      Player.currentTarget.actionPoints = 0;
      
      GameEvent hitEvent = new GameEvent(GameEvent.TYPE_DIALOGUE, 10, Player.currentTarget, null, 10);
      GameEvent.events.addElement(hitEvent);
    }
    applyAttack(Player.currentTarget);
  }
  
  /**
   * Consecutive logs with stagger true are delayed by 10 per entry, so they appear one after another.
   * A false stagger resets it.
   */
  private static void logMessage(String msg, boolean stagger) {
    int delay = logCount * 10;
    if (stagger) {
      logCount += 1;
    } else {
      logCount = 0;
    }
    // The text travels as the title of a throwaway Player of kind 99.
    GameEvent event = new GameEvent(GameEvent.TYPE_DIALOGUE, delay, null, new Player((byte) 99, msg), 20);
    
    GameEvent.events.addElement(event);
  }
  
  /**
   * The right soft key leaves the menu and puts the cursor back on the unit. Up and down skip
   * disabled entries: with Attack disabled and the cursor on Move, up lands on Back. After any key
   * the cursor is pushed off a disabled first or second entry, so with both disabled it settles on
   * Rest.
   */
  private void runBattleMenu() {
    switch (this.keyCode) {
      case 2: 
        if (Player.actionMode == 1) {
          Player.actionMode = 0;
        }
        Player.setCursorCell(Player.currentTarget.cellX, Player.currentTarget.cellY);
        
        closeMenu();
        break;
      case 50: 
      case 52: 
        this.cursor = (byte)(this.cursor - 1);
        if (this.cursor < 0) {
          this.cursor = ((byte)(BATTLE_ITEMS.length - 1));
        }
        if ((this.cursor == 1) && (!canMove)) {
          this.cursor = (byte)(this.cursor - 1);
        }
        if ((this.cursor == 0) && (!canAttack)) {
          this.cursor = ((byte)(BATTLE_ITEMS.length - 1));
        }
        break;
      case 53: 
        // Choosing a disabled entry does nothing.
        if ((!canAttack) && (this.cursor == 0)) {
          return;
        }
        if ((!canMove) && (this.cursor == 1)) {
          return;
        }
        runActionMenu();
        break;
      case 54: 
      case 56: 
        this.cursor = (byte)(this.cursor + 1);
        if (this.cursor == BATTLE_ITEMS.length) {
          this.cursor = 0;
        }
        break;
    }
    if ((this.cursor == 0) && (!canAttack)) {
      this.cursor = (byte)(this.cursor + 1);
    }
    if ((this.cursor == 1) && (!canMove)) {
      this.cursor = (byte)(this.cursor + 1);
    }
    this.keyCode = 0;
  }
  
  /**
   * The right soft key undoes a move. The unit goes back to the cell saved in targetX and targetY
   * with its full actionPoints.
   */
  private void runSelectMenu() {
    switch (this.keyCode) {
      case 2: 
        Player.currentTarget.cellX = targetX;
        Player.currentTarget.cellY = targetY;
        Player.currentTarget.pixelX = (Player.currentTarget.cellX << 4);
        Player.currentTarget.pixelY = (Player.currentTarget.cellY << 4);
        Player.currentTarget.actionPoints = Player.currentTarget.maxActionPoints;
        Player.followUnit(Player.currentTarget);
        closeMenu();
        
        Player.actionMode = 0;
        break;
      case 50: 
      case 52: 
        this.cursor = (byte)(this.cursor - 1);
        if (this.cursor < 0) {
          this.cursor = ((byte)(SELECT_ITEMS.length - 1));
        }
        if ((this.cursor == 0) && (!canAttack)) {
          this.cursor = ((byte)(SELECT_ITEMS.length - 1));
        }
        break;
      // An Attack choice with no enemy in range does nothing.
      case 53: 
        if ((!canAttack) && (this.cursor == 0)) {
          break;
        }
        runSelectSub();
        break;
      case 54: 
      case 56: 
        this.cursor = (byte)(this.cursor + 1);
        if (this.cursor == SELECT_ITEMS.length) {
          this.cursor = 0;
        }
        break;
    }
    if ((this.cursor == 0) && (!canAttack)) {
      this.cursor = (byte)(this.cursor + 1);
    }
    this.keyCode = 0;
  }
  
  /**
   * '5' or the left soft key closes the goal text, going back to the saved screen, or acts on the
   * entry. The right soft key leaves the menu only when it was opened in game.
   */
  private void runMainMenu() {
    switch (this.keyCode) {
      case 1: 
      case 53: 
        if (Player.showGoal) {
          Player.showGoal = false;
          this.restDisabled = false;
          
          SCREEN = this.prevState;
          this.keyCode = 0;
          this.pendingKey = 0;
          this.cursor = 0;
          break;
        }
        activateMenu();
        break;
      case 2: 
        if (this.inMenu) {
          this.restDisabled = false;
          SCREEN = this.prevState;
        }
        Player.showGoal = false;
        break;
      case 50: 
      case 52: 
        this.cursor = (byte)(this.cursor - 1);
        // On the title menu the first three entries are disabled, so moving onto one jumps past
        // all three: from New Game (3), up gives 2, then -1, which wraps to Exit (7); from Exit,
        // down wraps to 0 and jumps to 3.
        if (!isMainMenuEnabled(this.cursor)) {
          this.cursor = ((byte)(this.cursor - 3));
        }
        if (this.cursor < 0) {
          this.cursor = ((byte)(MAIN_ITEMS.length - 1));
        }
        // Load (4) is skipped in the direction of travel when no save exists.
        if ((this.cursor == 4) && (!this.canContinue)) {
          this.cursor = (byte)(this.cursor - 1);
        }
        break;
      case 54: 
      case 56: 
        this.cursor = (byte)(this.cursor + 1);
        if (this.cursor == MAIN_ITEMS.length) {
          this.cursor = 0;
        }
        if (!isMainMenuEnabled(this.cursor)) {
          this.cursor = (byte)(this.cursor + 3);
        }
        if ((this.cursor == 4) && (!this.canContinue)) {
          this.cursor = (byte)(this.cursor + 1);
        }
        break;
    }
    this.keyCode = 0;
    this.pendingKey = 0;
  }
  
  // the first three entries only work while a game is running
  private boolean isMainMenuEnabled(byte type)
  {
    if ((type != 0) && (type != 1) && (type != 2)) {
      return true;
    }
    if (!this.inMenu) {
      return false;
    }
    return true;
  }
  
  /**
   * Resume and Save act on the game in progress; New Game, Load, Help, About and Exit work from
   * either menu.
   */
  private void activateMenu() {
    switch (this.cursor) {
      case 0: 
        if (!Player.showGoal) {
          // The goal text is drawn by drawScrollText in place of the menu until '5' or a soft key
          // closes it.
          Player.showGoal = true;
          this.cursor = 0;
          this.restDisabled = false;
          
          onEnter();
        }
        break;
      case 1: 
        this.restDisabled = false;
        SCREEN = this.prevState;
        break;
      case 2: 
        if (this.restDisabled) {
          break;
        }
        // Starts the save sequence run by handleSaveTick.
        SCREEN = 8;
        this.loadStep = 0;
        break;
      case 3: 
        startNewGame();
        break;
      case 4: 
        runLoadMenu();
        break;
      case 5: 
        showHelp();
        break;
      case 6: 
        showAbout();
        break;
      case 7: 
        exitGame();
        break;
    }
    this.pendingKey = 0;
    this.keyCode = 0;
  }
  
  /**
   * Starts again from round 1 with a cleared board and goes through the delay screen, so loadLevel
   * reads level index 0. resultPhase 1 makes later saves include units and events.
   */
  private void startNewGame() {
    this.savedRound = 1;
    this.round = 1;
    setResult((byte) 1);
    clearRound();
    turnSide = 0;
    this.loadStep = 0;
    SCREEN = 3;
    Player.actionMode = 0;
  }
  
  /**
   * Empties every shared unit and event list, including the pending and finished lists, so no
   * event left over from the last level acts on the next one.
   */
  private void clearRound() {
    GameEvent.events.removeAllElements();
    Player.players.removeAllElements();
    Player.addedPlayers.removeAllElements();
    Player.removedPlayers.removeAllElements();
    GameEvent.pending.removeAllElements();
    GameEvent.finished.removeAllElements();
    Player.sentence = null;
    Player.choices = null;
    System.gc();
  }
  
  /**
   * Used when all enemies are down, when an event sets outcome 2, when the scripted screen runs
   * out of events and when a story is skipped. Each of these advances the level by one.
   */
  private void startRound()
  {
    this.round = (byte)(this.round + 1);
    
    clearRound();
    setResult((byte) 1);
    turnSide = 0;
    this.loadStep = 0;
    SCREEN = 3;
    Player.actionMode = 0;
    insertImage = null;
  }
  
  /**
   * Does nothing when no save exists.
   */
  private void runLoadMenu() {
    if (!this.canContinue) {
      return;
    }
    resumeSave();
  }
  
  /**
   * The in-game menu opens on How To Win (0) and the title menu on New Game (3); coming back from
   * the help or about form keeps the cursor. Putting the canvas back on the display is needed
   * because those forms replace it.
   */
  private void showMenu() {
    if ((this.inMenu) && (SCREEN != 10)) {
      this.cursor = 0;
    } else if (SCREEN != 10) {
      this.cursor = 3;
    }
    SCREEN = 2;
    Display.getDisplay(midlet).setCurrent(this);
    onEnter();
  }
  
  private void showHelp() {
    SCREEN = 10;
    showText("Help", "Genghis Khan---Wolf & white deer was happened at the time when Tie Muzhen unified the grassland, which will bring you back to the heroic history . As you finished the tasks one by one in the game,you will be deeply attracted by the flexuose story.High-quality beautiful graphics,large ramose task systerm,all give you a brand new feel of Genghis Khan\u2019s illustrious life!\nControl:\n2:UP;\n4:LEFT;\n6:RIGHT;\n8:DOWN;\n5:ATTACK; \n#:change role;\nRIGHT/LEFT softkey: open game list;\n");
  }
  
  private void showAbout()
  {
    SCREEN = 10;
    showText("About", "License by Example Studio.\nDistribute by Sample Publisher.\nFor more wonderful information,please log in :\nwww.publisher.example");
  }
  
  /**
   * Shows the text in a form with a Back command; commandAction compares against the command made
   * by the latest call.
   */
  private void showText(String title, String content)
  {
    Form form = new Form(title);
    StringItem item = new StringItem("", content);
    backCommand = new Command("Back", 3, 1);
    form.append(item);
    form.addCommand(backCommand);
    form.setCommandListener(this);
    Display.getDisplay(midlet).setCurrent(form);
  }
  
  private void exitGame() {
    GameMidlet.exit();
  }
  
  /**
   * Attack enters targeting mode with the first enemy in view; Rest heals and hands the turn on.
   */
  private void runSelectSub() {
    switch (this.cursor) {
      case 0: 
        Player.actionMode = 3;
        Player target = findAttackTarget(Player.currentTarget);
        if (target != null) {
          Player.followUnit(target);
        }
        closeMenu();
        
        break;
      case 1: 
        Player.actionMode = 0;
        healCurrent();
        closeMenu();
        break;
    }
    this.pendingKey = 0;
    this.keyCode = 0;
  }
  
  private void runActionMenu() {
    switch (this.cursor) {
      case 0: 
        Player.actionMode = 3;
        Player target = findAttackTarget(Player.currentTarget);
        if (target != null) {
          Player.followUnit(target);
        }
        closeMenu();
        
        break;
      // Move sets redrawRange so drawBoard works out and draws the reach on the next frame.
      case 1: 
        Player.actionMode = 2;
        
        redrawRange = true;
        closeMenu();
        
        break;
      case 2: 
        Player.actionMode = 0;
        
        healCurrent();
        closeMenu();
        
        break;
      // End takes the action points of the whole side, so advanceTurn finds no one ready and hands
      // play to the next side.
      case 3: 
        Player.actionMode = 0;
        
        resetBattle();
        closeMenu();
        
        break;
      case 4: 
        Player.actionMode = 0;
        
        closeMenu();
        break;
    }
    this.pendingKey = 0;
    this.keyCode = 0;
  }
  
  /**
   * Steps the unit once along its path and reports whether it is done. A null unit counts as done.
   * A finished unit is left with 1 action point, so findReadyPlayer (which needs 2) skips it and
   * backing out of targeting returns to the select menu.
   */
  private boolean checkNoMove() {
    if (Player.currentTarget == null) {
      return true;
    }
    boolean moved = tryStep(Player.currentTarget);
    if (!moved) {
      Player.currentTarget.actionPoints = 1;
    }
    return !moved;
  }
  
  /**
   * Save (0) starts the save sequence, Next Level (1) starts the next round and Menu (2) returns
   * to the title menu.
   */
  private void runMenuCancel() {
    switch (this.cursor) {
      case 0: 
        returnToMenu();
        break;
      case 1: 
        startRound();
        this.cursor = 0;
        break;
      case 2: 
        this.cursor = 0;
        this.inMenu = false;
        showMenu();
        break;
    }
    this.pendingKey = 0;
    this.keyCode = 0;
  }
  
  private void returnToMenu() {
    SCREEN = 8;
    this.loadStep = 0;
  }
  
  private void closeMenu() {
    SCREEN = 4;
    onEnter();
    this.cursor = 0;
  }
  
  /**
   * Reads record 2 and marks the load so loadLevel chooses between resuming the saved units and
   * starting the saved round afresh. It then clears the board and goes through the delay screen.
   */
  private void resumeSave() {
    this.loadPending = true;
    readSaveFlags();
    if (this.isResume) {
      setResult((byte) 1);
    }
    clearRound();
    turnSide = 0;
    this.loadStep = 0;
    SCREEN = 3;
  }
  
  private void readSaveFlags() {
    byte[] flags = new byte[3];
    try {
      store = RecordStore.openRecordStore("cheng", false);
      store.getRecord(2, flags, 0);
      store.closeRecordStore();
    } catch (Exception e) {
      if (store != null) {
        try {
          store.closeRecordStore();
        }
        catch (Exception ignored) {}
      }
    }
    // When the record cannot be read, all three bytes stay 0, so the unit id and round become 0
    // and isResume is false.
    this.savedRound = flags[0];
    this.round = flags[1];
    if (flags[2] == 1) {
      this.isResume = true;
    } else {
      this.isResume = false;
    }
  }
  
  private void resetBattle() {
    clearSide();
    advanceTurn(10);
  }
  
  /**
   * Ends the unit's action before healing; heals up to 5 capped at maxHp, so hp 17 with maxHp 20
   * gains 3. It then hands the turn on.
   */
  private void healCurrent() {
    Player player = Player.currentTarget;
    player.actionPoints = 0;
    int delta = 5;
    if (player.hp < player.maxHp) {
      if (player.hp + delta > player.maxHp) {
        delta = player.maxHp - player.hp;
      }
      player.hp += delta;
      logMessage("" + player.name + "add " + delta + "HP", true);
    }
    advanceTurn(10);
  }
  
  /**
   * Passes the turn to the next unit of the current side with actionPoints of at least 2, searching after
   * the current unit and then wrapping. When none is left, the side cycles from 0 to 2 to 1 and
   * back to 0. The new side's actionPoints is refilled and the search runs again with delay 15. The turn
   * counter rises each time side 1 finishes.
   */
  private void advanceTurn(int delay) {
    byte group = turnSide;
    Player nextPlayer = null;
    
    int index = Player.players.indexOf(Player.currentTarget);
    // A selected unit no longer in the list (or none at all) starts the search at the front, and
    // the side does not change here.
    if (index< 0) {
      nextPlayer = findReadyPlayer(0, Player.players.size(), group);
      
      if (nextPlayer != null) {
        resetPath(nextPlayer);
        setTarget(nextPlayer, delay);
      }
      return;
    }
    nextPlayer = findReadyPlayer(index + 1, Player.players.size(), group);
    if (nextPlayer == null) {
      nextPlayer = findReadyPlayer(0, index + 1, group);
    }
    // The log names the side that starts next: side 2 finishing logs the enemy turn and side 1
    // finishing logs the player turn with the new count.
    if (nextPlayer == null) {
      if (group == 2) {
        logMessage("Enemy Turn", false);
      } else if (group == 1) {
        Player.turnCount += 1;
        logMessage("Player turn\n Turn" + Player.turnCount, false);
      }
      if (turnSide == 0) {
        turnSide = 2;
      } else if (turnSide == 1) {
        turnSide = 0;
      } else if (turnSide == 2) {
        turnSide = 1;
      }
      onEnter();
      refreshSides();
      // The recursive call refills and searches the new side, and it sets the next unit itself;
      // nextPlayer stays null here, so nothing more happens below.
      advanceTurn(15);
    }
    if (nextPlayer != null) {
      resetPath(nextPlayer);
      setTarget(nextPlayer, delay);
    }
  }
  
  /**
   * Returns the first unit in list order within [start, end) of the given group with at least 2
   * action points, or null.
   */
  private static Player findReadyPlayer(int start, int end, byte group) {
    Player foundPlayer = null;
    for (int i = start; i < end; i++) {
      Player unit = (Player)Player.players.elementAt(i);
      if ((unit.kind == 0) && (unit.group == group) && (unit.actionPoints >= 2)) {
        foundPlayer = unit;
        break;
      }
    }
    return foundPlayer;
  }
  
  /**
   * Units at zero hp do not occupy their cell.
   */
  private static Player playerAt(int col, int row) {
    Player foundItem = null;
    for (Enumeration e = Player.players.elements(); e.hasMoreElements();) {
      Player item = (Player)e.nextElement();
      if ((item.cellX == col) && (item.cellY == row) && (item.kind == 0) && (item.hp > 0))
      {
        foundItem = item;
        break;
      }
    }
    return foundItem;
  }
  
  /**
   * Refills action points only for the kind-0 units of the side now acting.
   */
  private static void refreshSides() {
    for (Enumeration e = Player.players.elements(); e.hasMoreElements();) {
      Player item = (Player)e.nextElement();
      if ((item.kind == 0) && (item.group == turnSide)) {
        item.actionPoints = item.maxActionPoints;
      }
    }
  }
  
  /**
   * Takes every action point from the kind-0 units of the side now acting.
   */
  private static void clearSide() {
    for (Enumeration e = Player.players.elements(); e.hasMoreElements();) {
      Player item = (Player)e.nextElement();
      if ((item.kind == 0) && (item.group == turnSide)) {
        item.actionPoints = 0;
      }
    }
  }
  
  /**
   * Dispatches one tick to the handler for the current screen; screens 6 and 10 have no handler.
   */
  private void tick() {
    this.frame += 1;
    if (this.frame == 100000) {
      this.frame = 0;
    }
    switch (SCREEN) {
      case 0: 
        loadSplash();
        break;
      case 1: 
        loadImages();
        break;
      case 2: 
        runMainMenu();
        break;
      case 3: 
        startNewRound();
        break;
      case 4: 
      case 7: 
        runBattle();
        break;
      case 5: 
        runBattleMenu();
        break;
      case 8: 
        handleSaveTick();
        break;
      case 9: 
        loadLevel();
        break;
      case 11: 
        tickWait();
        break;
      case 52: 
        runSelectMenu();
        break;
      default:
        break;
    }
  }
  
  /**
   * Queues two step commands in the given direction, the second with a delay of 2; tryMove uses
   * them to turn a unit without moving it.
   */
  private static void addMoveCommands(Player unit, byte direction) {
    GameEvent event = new GameEvent(GameEvent.TYPE_MOVE_STEPS, 0, unit, direction, 0, 1);
    GameEvent.events.addElement(event);
    GameEvent second = new GameEvent(GameEvent.TYPE_MOVE_STEPS, 2, unit, direction, 0, 1);
    GameEvent.events.addElement(second);
  }
  
  /**
   * Returns 1 when the unit only turns (no actionPoints spent), 2 when it steps, and 0 when blocked or out
   * of actionPoints. Being blocked also sets actionPoints to 1, ending further movement.
   */
  private static int tryMove(Player target, byte direction) {
    if (target.facing != direction) {
      addMoveCommands(target, direction);
      return 1;
    }
    byte col = target.cellX;
    byte row = target.cellY;
    switch (direction) {
      case 0: 
        row = (byte)(row - 1); break;
      case 1: 
        col = (byte)(col + 1); break;
      case 2: 
        row = (byte)(row + 1); break;
      case 3: 
        col = (byte)(col - 1); break;
    }
    if ((isPassable(col, row, direction)) && 
      (target.actionPoints >= 2)) {
      GameEvent event = new GameEvent(GameEvent.TYPE_MOVE_STEPS, 0, Player.currentTarget, direction, 1, 4);
      GameEvent.events.addElement(event);
      reduceCost(target);
      return 2;
    }
    // A blocked step still turns the unit toward the cell.
    addMoveCommands(target, direction);
    
    target.actionPoints = 1;
    return 0;
  }
  
  /**
   * Each step costs 2. Landing on 0 becomes 1, so a unit that used its last step still has actionPoints
   * left but is never picked as ready (findReadyPlayer needs 2).
   */
  private static void reduceCost(Player mover) {
    mover.actionPoints -= 2;
    if (mover.actionPoints == 0) {
      mover.actionPoints = 1;
    }
  }
  
  /**
   * Never returns. Each pass ticks, drops the one-shot key, paints and waits until painting is
   * done, then waits out the frame. With 60 ms per frame, a 5 ms tick waits 55 ms, while a 20 ms
   * tick leaves 40, which is under 50, so it waits only 10.
   */
  public void run() {
    while (true)
    {
      long startTime = System.currentTimeMillis();
      
      tick();
      this.keyCode = 0;
      repaint();
      serviceRepaints();
      System.gc();
      
      long time = System.currentTimeMillis() - startTime;
      sleepMs = FRAME_MS - time;
      if (sleepMs < 50L) {
        sleepMs = 10L;
      }
      try {
        synchronized (this.lock) {
          // Waiting on lock lets keyPressed end the wait early.
          this.lock.wait(sleepMs);
        }
      }
      catch (Exception ignored) {}
    }
  }
  
  private void paintSplash(Graphics g) {
    g.setColor(16777215);
    g.fillRect(0, 0, screenWidth, screenHeight);
    switch (this.splashStep)
    {
      case 1: 
      case 2: 
        // Shift binds looser than subtraction, so the image is centred on screen; anchor 20 is the
        // top-left corner.
        g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight - splashImage.getHeight() >> 1, 20);
        
        break;
    }
  }
  
  /**
   * Display name for weapon ids 0 to 2.
   */
  private static String weaponName(byte weapon) {
    switch (weapon) {
      case 0: 
        return "Sword";
      case 1: 
        return "Arrow";
      case 2: 
        return "Stone";
    }
    return "???";
  }
  
  /**
   * Draws only on screen 4 and needs a selected unit. When panelTop is set the bar sits at the
   * bottom with the head on the left; otherwise it sits at the top with the head on the right.
   */
  public static void paintStatusBar(Graphics g) {
    if (SCREEN != 4) {
      return;
    }
    Player player = Player.currentTarget;
    if (player == null) {
      return;
    }
    if (lastStatusId != player.id) {
      lastStatusId = player.id;
      if (player.group == 0) {
        nameText = player.name;
        statusText = "Player/HP" + player.hp + " Act" + player.attack;
      } else if (player.group == 1) {
        nameText = player.name;
        statusText = "Enemy/HP" + player.hp + " Act" + player.attack;
      } else if (player.group == 2) {
        nameText = player.name;
        statusText = "Parner/HP" + player.hp + " Act" + player.attack;
      } else {
        nameText = player.name;
        statusText = "";
      }
    }
    g.setClip(0, 0, 1000, 1000);
    g.setColor(16777215);
    
    int textX = 32;
    
    // Centres the 24-pixel head inside the bar.
    int faceY = statusHeight - 24 >> 1;
    if (panelTop) {
      drawBox(g, 0, statusY, screenWidth, statusHeight);
      g.setColor(0);
      if (nameText != null) {
        g.drawString(nameText, textX, statusY + 4, 20);
      }
      if (statusText != null) {
        g.drawString(statusText, textX, statusY + lineHeight + 3, 20);
      }
      drawFace(g, 6, statusY + faceY);
    } else {
      drawBox(g, 0, 0, screenWidth, statusHeight);
      g.setColor(0);
      if (nameText != null) {
        g.drawString(nameText, 8, 4, 20);
      }
      if (statusText != null) {
        g.drawString(statusText, 8, lineHeight + 3, 20);
      }
      drawFace(g, screenWidth - textX, faceY);
    }
  }
  
  /**
   * Shows the head for Player.activePlayer, or for the selected unit when there is none, so one of
   * the two must be set. Types 0, 4, 5 and 9 have their own heads, 1 and 2 share one, and every
   * other type uses head 3.
   */
  public static void drawFace(Graphics g, int x, int y) {
    int index = 0;
    byte type;
    if (Player.activePlayer != null) {
      type = Player.activePlayer.type;
    } else {
      type = Player.currentTarget.type;
    }
    if (type == 0) {
      index = 0;
    } else if (type == 4) {
      index = 4;
    } else if (type == 5) {
      index = 2;
    } else if (type == 9) {
      index = 5;
    } else if ((type == 1) || (type == 2)) {
      index = 1;
    } else {
      index = 3;
    }
    g.drawImage(headImages[index], x, y, 20);
  }
  
  /**
   * Draws a white panel framed by 8-pixel edge tiles and four corner images. Anchors 20, 24, 36
   * and 40 place them by their top-left, top-right, bottom-left and bottom-right corners, and the
   * edges are drawn at x + w - 1 and y + h - 1. The clip is limited to the box while drawing and
   * opened up again afterwards.
   */
  public static void drawBox(Graphics g, int x, int y, int w, int h) {
    w--;
    h--;
    g.setClip(x, y, w + 1, h + 1);
    g.setColor(16777215);
    g.fillRect(x + 1, y + 1, w - 2, h - 2);
    for (int i = 0; i < w; i += 8) {
      g.drawImage(boxTop, i + x, y, 20);
      g.drawImage(boxTop, i + x, y + h, 36);
    }
    for (int j = 0; j < h; j += 8) {
      g.drawImage(boxSide, x, y + j, 20);
      g.drawImage(boxSide, w + x, y + j, 24);
    }
    g.drawImage(boxTopLeft, x, y, 20);
    g.drawImage(boxTopRight, w + x, y, 24);
    g.drawImage(boxBottomLeft, x, h + y, 36);
    g.drawImage(boxBottomRight, w + x, h + y, 40);
    g.setClip(0, 0, 1000, 1000);
  }
  
  /**
   * Assumes choices holds at least choiceCount entries, and that choiceIndex is within range.
   */
  public static void drawSlotList(Graphics g) {
    int h = lineHeight * Player.choiceCount + 6;
    int y = screenHeight - h;
    // The list goes to the bottom when panelTop is set and otherwise to the top, drawn two pixels
    // above the screen.
    if (!panelTop) {
      y = -2;
    }
    g.setClip(0, 0, 500, 500);
    drawBox(g, 0, y, screenWidth, h);
    g.setColor(0, 0, 0);
    for (int i = 0; i < Player.choiceCount; i++) {
      g.drawString(Player.choices[i].title, 8, y + i * lineHeight + 3, 20);
    }
    g.setColor(255, 0, 0);
    // The chosen line is drawn again in red over its black copy.
    g.drawString(Player.choices[Player.choiceIndex].title, 8, y + Player.choiceIndex * lineHeight + 3, 20);
  }
  
  /**
   * Fills the screen with the story text, white on black. On long texts, or rounds listed in
   * INSERT_ROUNDS, the text scrolls with storyTick: with 300 pixels of text, a 208-pixel screen
   * and storyLength 100, the offset goes from -240 at tick 0 through -21 at tick 50 to 198 at tick
   * 100.
   */
  public void drawOverlayText(Graphics g) {
    if (Player.storyTick == Player.storyLength - 1) {
      onEnter();
    }
    String[] strList = wrapText(Player.sentence.title, font, screenWidth - 4);
    if (strList == null) {
      System.out.println("BUG! strList=null");
      return;
    }
    if (strList.length <= 0) {
      System.out.println("BUG strList.len <=0");
      return;
    }
    g.setClip(0, 0, 1000, 1000);
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(255, 255, 255);
    int offset = 60;
    int y = 0;
    int extraHeight = strList.length * lineHeight;
    boolean autoScroll = false;
    
    boolean endRound = false;
    for (int i = 0; i < INSERT_ROUNDS.length; i++) {
      if (this.round == INSERT_ROUNDS[i]) {
        endRound = true;
        break;
      }
    }
    if ((endRound == true) || (extraHeight > screenHeight)) {
      autoScroll = true;
    }
    if (autoScroll == true) {
      y = Player.storyTick * (extraHeight + screenHeight - 70) / Player.storyLength - extraHeight;
      y += offset;
      g.translate(0, y);
    }
    for (int i = 0; i < strList.length; i++) {
      g.drawString(strList[i], 4, i * lineHeight, 20);
    }
    if (autoScroll == true) {
      g.translate(0, -y);
    }
    // On header rounds the top 70 pixels are blacked out and the round's image is drawn there,
    // centred horizontally (anchor 17).
    if (endRound == true) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, screenWidth, 70);
      try {
        if (insertImage == null) {
          insertImage = Image.createImage("/insertImg" + this.round + ".png");
        }
      }
      catch (Exception ignored) {}
      g.drawImage(insertImage, screenWidth >> 1, 0, 17);
    }
  }
  
  /**
   * Draws the two-line dialogue box at the lines starting at lineIndex, with the head on the side
   * away from the text when showFace is set.
   */
  public static void drawOverlayMessage(Graphics g) {
    int offset;
    if (!panelTop) {
      offset = 1;
    } else {
      offset = boxY;
    }
    int textBoxH = boxHeight;
    g.setClip(0, 0, 1000, 1000);
    
    Player message = Player.sentence;
    String str = message.title;
    if (message.title == null) {
      str = "";
    }
    
    int textX = 32;
    
    int faceY = statusHeight - 24 >> 1;
    
    String[] strList = wrapText(str, font, screenWidth - textX);
    // The number of wrapped lines is written back to Player.lineCount here, during painting;
    // runBattle uses it to decide when '5' has reached the end of the text.
    Player.lineCount = strList.length;
    if (strList == null) {
      return;
    }
    if (strList.length <= 0) {
      return;
    }
    drawBox(g, 0, offset, screenWidth, textBoxH);
    g.setColor(0);
    if (panelTop) {
      if (Player.lineIndex < Player.lineCount)
      {
        g.drawString(strList[Player.lineIndex], textX, offset + 4, 20);
      }
      if (Player.lineIndex + 1 < Player.lineCount)
      {
        g.drawString(strList[(Player.lineIndex + 1)], textX, offset + 3 + lineHeight, 20);
      }
      if (Player.showFace) {
        drawFace(g, 6, statusY + faceY);
      }
    } else {
      if (Player.lineIndex < Player.lineCount)
      {
        g.drawString(strList[Player.lineIndex], 8, 4, 20);
      }
      if (Player.lineIndex + 1 < Player.lineCount)
      {
        g.drawString(strList[(Player.lineIndex + 1)], 8, 3 + lineHeight, 20);
      }
      if (Player.showFace) {
        drawFace(g, screenWidth - textX, faceY);
      }
    }
  }
  
  /**
   * Loading screen: the title at the top and a red bar at y 150 that grows with loadStep; step 15
   * gives 70 + 10 = 80 pixels, starting at (screenWidth - 91) / 2.
   */
  private void paintFade(Graphics g)
  {
    g.setColor(0);
    g.setClip(0, 0, 1000, 1000);
    g.fillRect(0, 0, screenWidth, screenHeight);
    
    int loadWidth = 70;
    int loadX = screenWidth - 91 >> 1;
    int w = this.loadStep * loadWidth / 15;
    
    g.setColor(16777215);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (this.loadStep >= 0) {
      g.drawImage(this.titleImage, screenWidth - this.titleImage.getWidth() >> 1, 0, 20);
    }
    if ((this.loadStep >= 0) && (this.loadStep < 16)) {
      g.setColor(255, 0, 0);
      g.fillRect(loadX, 150, w + 10, 5);
    }
  }
  
  /**
   * Draws "Please wait..." over a red bar that reaches half the screen width at step 15, so at 176
   * pixels wide, step 5 fills 88 * 5 / 15 = 29 pixels. It is drawn for steps 0 to 15.
   */
  private void paintWait(Graphics g, String str) {
    g.setColor(0);
    g.setClip(0, 0, 1000, 1000);
    g.fillRect(0, 0, screenWidth, screenHeight);
    
    int white = 16777215;
    int color = 16711680;
    int topY = centerY + 8;
    
    short maxWidth = centerX;
    int loadWidth = 15;
    int w = this.loadStep * maxWidth / loadWidth;
    
    if ((this.loadStep >= 0) && (this.loadStep <= loadWidth)) {
      g.setColor(16777215);
      String text = "Please wait...";
      g.drawString(text, (screenWidth - font.stringWidth(text)) / 2, topY - font.getHeight() - 16, 20);
      
      g.setColor(white);
      g.drawRect((screenWidth - maxWidth >> 1) - 1, topY - 1, w + 1, 6);
      g.setColor(color);
      g.fillRect(screenWidth - maxWidth >> 1, topY, w, 5);
    }
  }
  
  /**
   * Draws the current screen with the same ids tick dispatches on; screens 3 and 10 draw nothing.
   */
  protected void paint(Graphics g) {
    g.setFont(font);
    switch (SCREEN) {
      case 0: 
        paintSplash(g);
        break;
      case 1: 
        paintFade(g);
        break;
      case 2: 
        drawMenu(g, MAIN_ITEMS, this.cursor);
        break;
      case 4: 
      case 7: 
        drawBoard(g);
        break;
      case 5: 
        drawMenu(g, BATTLE_ITEMS);
        break;
      case 8: 
        paintWait(g, "Save finished");
        break;
      case 9: 
        paintWait(g, "Load finished");
        break;
      case 11: 
      {
        String result = "";
        if (this.resultPhase == 5) {
          result = "YOU WIN!";
        } else if (this.resultPhase == 4) {
          result = "Game Over";
        }
        drawCenteredFade(g, result);
        break;
      }
      case 52: 
        drawMenu(g, SELECT_ITEMS);
        break;
      default:
        break;
    }
  }
  
  /**
   * Draws the board with a 50-pixel-wide command box over it, placed by panelTop and menuRight.
   * Disabled first and second entries are drawn again in grey, and the cursor entry in red last.
   */
  private void drawMenu(Graphics g, String[] items)
  {
    drawBoard(g);
    int offsetX = 0;
    int offsetY = 0;
    
    int tableWidth = 50;
    int tableHeight = items.length * lineHeight + 6;
    if (panelTop) {
      offsetY = screenHeight - tableHeight;
    }
    if (menuRight) {
      offsetX = screenWidth - tableWidth;
    }
    drawBox(g, offsetX, offsetY, tableWidth, tableHeight);
    g.setColor(0);
    for (int i = 0; i < items.length; i++) {
      g.drawString(items[i], offsetX + 8, offsetY + lineHeight * i + 3, 20);
    }
    if (!canAttack) {
      g.setColor(128,128,128); 
      g.drawString(items[0], offsetX + 8, offsetY + 3, 20);
    }
    if (!canMove) {
    	g.setColor(128,128,128); 
    	g.drawString(items[1], offsetX + 8, offsetY + 3 + lineHeight, 20);
    }
    g.setColor(255, 0, 0);
    g.drawString(items[this.cursor], offsetX + 8, offsetY + lineHeight * this.cursor + 3, 20);
    if (menuRight) {
      
    }
  }
  
  /**
   * On the title screen only the highlighted entry is shown, centred at y 150 under the title
   * image. In game, the whole list is drawn in a box, or the goal text when showGoal is set.
   */
  private void drawMenu(Graphics g, String[] items, byte cursor) { 
	int value = 150;
    if (!this.inMenu) {
      g.setColor(16777215);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(this.titleImage, screenWidth - this.titleImage.getWidth() >> 1, 0, 20);
      
      int step = 0;
      
      drawMenuItem(g, items, cursor, value, step);
      
      return;
    }
    if (Player.showGoal) {
      drawScrollText(g);
      return;
    }
    drawBox(g, menuX, menuY, menuWidth, menuHeight);
    
    g.setClip(menuX + 8, menuY + 3, menuWidth - 16, menuHeight - 6);
    int offsetY = 0;
    // When the box is shorter than the list, the list scrolls to keep the cursor in view. With
    // lineHeight 15, a 100-pixel screen and the cursor on the last of 8 entries, offsetY is 15 * 8
    // - 100 + 4 = 24.
    if (menuHeight - 6 < lineHeight * items.length) {
      if ((cursor != items.length - 1) && (menuY + lineHeight * cursor + 3 > screenHeight - lineHeight * 2)) {
        offsetY = lineHeight * (cursor + 2) - screenHeight + 4;
      }
      else if (cursor == items.length - 1) {
        offsetY = lineHeight * (cursor + 1) - screenHeight + 4;
      }
    }
    g.translate(0, -offsetY);
    for (int i = 0; i < items.length; i++) {
      if (((i == 4) && (canContinue == false)) || ((cursor == 2) && (restDisabled == true))) {
        g.setColor(128,128,128);
      }
      else if (i == cursor) {
        g.setColor(255, 0, 0);
      } else {
        g.setColor(0, 0, 0);
      }
      g.drawString(items[i], menuX + 8, menuY + lineHeight * i + 3, 20);
    }
    g.translate(0, offsetY);
  }
  
  /**
   * Greys the entry when it is Load with no save or Save while restDisabled; otherwise the step
   * argument is the colour, and drawMenu passes 0.
   */
  private void drawMenuItem(Graphics g, String[] items, byte cursor, int y, int step) {
    String str = items[cursor];
    int textWidth = font.stringWidth(str);
    if (((cursor == 4) && (this.canContinue == false)) || ((cursor == 2) && (this.restDisabled == true))) {
      g.setColor(10526880);
    } else {
      g.setColor(step);
    }
    g.drawString(str, screenWidth - textWidth >> 1, y, 20);
  }
  
  /**
   * Steps 0 to 7 take the colours table from its last entry back to its first, and steps 8 to 15
   * go forward through it again; at 16 tickWait leaves the screen.
   */
  private void drawCenteredFade(Graphics g, String str)
  {
    g.setColor(0);
    g.setClip(0, 0, 1000, 1000);
    g.fillRect(0, 0, screenWidth, screenHeight);
    int w = font.stringWidth(str);
    int x = screenWidth - w >> 1;
    int y = screenHeight - font.getHeight() >> 1;
    if ((this.loadStep >= 0) && (this.loadStep < 8)) {
      g.setColor(this.colors[(8 - this.loadStep - 1)]);
      g.drawString(str, x, y, 20);
    }
    if ((this.loadStep >= 8) && (this.loadStep < 16)) {
      g.setColor(this.colors[(this.loadStep - 8)]);
      g.drawString(str, x, y, 20);
    }
  }
  
  /**
   * Draws the board with the view centred on the cursor, in this order: tiles, then the move or
   * attack range, then units sorted by depth, items, labels and the cursor, all in map space. It
   * then translates back and draws the dialogue, choice list or status bar in screen space.
   */
  private void drawBoard(Graphics g)
  {
    g.setColor(0);
    g.setClip(0, 0, 1000, 1000);
    g.fillRect(0, 0, screenWidth, screenHeight);
    
    int inX = Player.getScreenX();
    int inY = Player.getScreenY();
    Player cursorUnit = Player.cursorUnit;
    
    Player selected = Player.currentTarget;
    // A story in progress replaces the whole board.
    if (Player.storyShown) {
      drawOverlayText(g);
      return;
    }
    if (cursorUnit != null) {
      lastX = inX;
      lastY = inY;
    } else {
      lastX = centerX;
      lastY = centerY;
    }
    shiftX = 0;
    shiftY = 0;
    if (lastX != offX) {
      shiftX = 1;
    } else if (lastY != offY) {
      shiftY = 1;
    }
    offX = lastX;
    offY = lastY;
    
    // Centres the cursor cell on screen: a cursor at pixel (160, 96) on a 176x208 screen gives
    // camX 160 - 88 + 8 = 80 and camY 96 - 104 + 8 = 0.
    camX = (lastX - centerX + (TILE_SIZE >> 1));
    camY = (lastY - centerY + (TILE_SIZE >> 1));
    
    startCol = (lastX >> 4) - halfTileW;
    startRow = (lastY >> 4) - halfTileH;
    
    startCol -= shiftX;
    startRow -= shiftY;
    if (startCol< 0) {
      startCol = 0;
    }
    if (startRow < 0) {
      startRow = 0;
    }
    
    drawX = (startCol << 4);
    drawY = (startRow << 4);
    
    endCol = (startCol + tileWidth);
    endRow = (startRow + tileHeight);
    
    endCol += (shiftX << 1);
    endRow += (shiftY << 1);
    if (mapData.length == 0) {
      return;
    }
    if (endCol >= mapData[0].length) {
      endCol = mapData[0].length - 1;
    }
    if (endRow >= mapData.length) {
      endRow = mapData.length - 1;
    }
    // The camera is kept inside the map. menuRight turns false only when the view is against the
    // right edge, and panelTop only when it is against the bottom, so panels go to the side away
    // from the map edge.
    if (camX < 0) {
      camX = 0;
      menuRight = true;
    } else if ((mapData[0].length << 4) - camX < screenWidth) {
      camX = (mapData[0].length << 4) - screenWidth;
      if (startCol > 0) {
        startCol = 0;
      }
      drawX = (startCol << 4);
      menuRight = false;
    } else {
      menuRight = true;
    }
    if (camY < 0) {
      camY = 0;
      panelTop = true;
    } else if ((mapData.length << 4) - camY < screenHeight) {
      camY = (mapData.length << 4) - screenHeight;
      if (startRow > 0) {
        startRow = 0;
      }
      drawY = (startRow << 4);
      panelTop = false;
    } else {
      panelTop = true;
    }
    g.translate(-camX, -camY);
    lastX = drawX;
    lastY = drawY;
    
    // cursorUnit must be set here; its extra field drives the tile animation, the range boxes and
    // the attack marker.
    if (flashTick < 0) {
      flashTick = 1;
      cursorUnit.extra = (1 - cursorUnit.extra);
    } else {
      flashTick -= 1;
    }
    for (int row = startRow; row <= endRow; row++) {
      lastX = drawX;
      for (int col = startCol; col <= endCol; col++) {
        int value = mapData[row][col];
        g.setClip(lastX, lastY, TILE_SIZE, TILE_SIZE);
        // Ids up to 33 select tile id & 7 of strip id >> 3, so 26 is tile 2 of strip 3. While
        // extra is 1, ids 0 to 3 swap places to animate.
        if (value<= 33) {
          int partY;
          int partX; 
          if (cursorUnit.extra == 1) {
            if (value == 1) {
              partX = 3;
              partY = 0;
            } else if (value == 0) {
              partX = 2;
              partY = 0;
            } else if (value == 3) {
              partX = 1;
              partY = 0;
            } else if (value == 2) {
              partX = 0;
              partY = 0;
            } else {
              partX = value & 0x7;
              partY = value >> 3;
            }
          } else {
            partX = value & 0x7;
            partY = value >> 3;
          }
          g.drawImage(monsterImages[partY], lastX - (partX<< 4), lastY, 20);
        } else if ((value > 51) && (value < 60)) {
          value -= 52;
          value += 14;
          g.drawImage(monsterImages[value >> 3], lastX - ((value & 0x7) << 4), lastY, 20);
        } else if (value == 60) {
          g.drawImage(monsterImages[2], lastX - (7 << 4), lastY, 20);
        } else if (value == 61) {
          g.drawImage(monsterImages[3], lastX - (0 << 4), lastY, 20);
        } else {
          // Ids 34 to 51 are drawn in two layers: a base tile picked by the id, then an overlay
          // from strip 4 at a column set by which group of three ids it falls in.
          switch (value)
          {
          case 34: 
          case 37: 
          case 40: 
          case 43: 
          case 47: 
          case 50: 
            g.drawImage(monsterImages[0], lastX - 64, lastY, 20);
            break;
          
          case 35: 
          case 38: 
          case 41: 
          case 44: 
          case 46: 
          case 49: 
            g.drawImage(monsterImages[3], lastX - 16, lastY, 20);
            break;
          
          case 36: 
          case 39: 
          case 42: 
          case 45: 
          case 48: 
          case 51: 
            g.drawImage(monsterImages[1], lastX - 80, lastY, 20);
            break;
          }
          if ((value >= 34) && (value <= 36)) {
            g.drawImage(monsterImages[4], lastX - 32, lastY, 20);
          } else if ((value >= 37) && (value <= 39)) {
            g.drawImage(monsterImages[4], lastX - 48, lastY, 20);
          } else if ((value >= 40) && (value <= 42)) {
            g.drawImage(monsterImages[4], lastX - 64, lastY, 20);
          } else if ((value >= 43) && (value <= 45)) {
            g.drawImage(monsterImages[4], lastX - 80, lastY, 20);
          } else if ((value >= 46) && (value <= 48)) {
            g.drawImage(monsterImages[4], lastX - 96, lastY, 20);
          } else if ((value >= 49) && (value <= 51)) {
            g.drawImage(monsterImages[4], lastX - 112, lastY, 20);
          }
        }
        lastX += TILE_SIZE;
      }
      lastY += TILE_SIZE;
    }
    if (Player.actionMode == 2) {
      // The reach is flooded in full here without cutting it to a path, so every cell the unit
      // could reach is highlighted.
      if (redrawRange) {
        Player.tiles = new byte[mapData[0].length][mapData.length];
        for (int i = 0; i < mapData[0].length; i++) {
          for (int j = 0; j < mapData.length; j++) {
            Player.tiles[i][j] = -1;
          }
        }
        floodFill(selected, selected.cellX, selected.cellY, selected.actionPoints >> 1, selected.facing);
        
        redrawRange = false;
      }
      g.setClip(0, 0, 1000, 1000);
      for (int x = 0; x < mapData[0].length; x++) {
        for (int y = 0; y < mapData.length; y++) {
          if (Player.tiles[x][y] >= 0) {
            if (cursorUnit.extra == 0) {
              g.drawImage(moveBox1, x << 4, y << 4, 20);
            } else {
              g.drawImage(moveBox2, x << 4, y << 4, 20);
            }
          }
        }
      }
    } else if (Player.actionMode == 3)
    {
      g.setClip(0, 0, 1000, 1000);
      drawRangeMarks(g);
    }
    playerList = Player.players;
    itemList = new Vector();
    labelList = new Vector();
    mainList = new Vector();
    if (playerList != null) {
      int size = playerList.size();
      for (int i = 0; i < size; i++) {
        Player p = (Player)playerList.elementAt(i);
        if (p.kind == 3) {
          itemList.addElement(p);
        } else if (p.kind == 4) {
          labelList.addElement(p);
        } else if (p.kind == 0) {
          mainList.addElement(p);
        }
      }
      // sort units by pixelY so lower ones are drawn on top
      int size2 = mainList.size();
      // Each pass moves the lowest unit still unsorted to the end of the unsorted part.
      for (int j = 0; j < size2 - 1; j++) {
        int maxIndex = 0;
        Player tmp = (Player)mainList.elementAt(0);
        for (int index = 1; index < size2 - j; index++) {
          Player elem = (Player)mainList.elementAt(index);
          if (tmp.pixelY < elem.pixelY) {
            tmp = elem;
            maxIndex = index;
          }
        }
        mainList.removeElementAt(maxIndex);
        mainList.insertElementAt(tmp, size2 - j - 1);
      }
      for (int i = 0; i < size2; i++) {
        Player p = (Player)mainList.elementAt(i);
        if (p.alive) {
          byte type;
          int halfDiv;
        
          // Only units whose cell is in the drawn tile range are painted. Each sprite is 16x24
          // with its bottom on the cell, and the frame column is facing * 2 + extra, so facing 3
          // with extra 1 uses column 7, 112 pixels in.
          if ((p.cellX >= startCol) && (p.cellY >= startRow) && (p.cellX <= endCol) && (p.cellY <= endRow))
          {
            lastX = p.pixelX;
            lastY = p.pixelY;
            type = p.type;
            halfDiv = p.facing << 1;
            
            if (type == 9) {
              g.setClip(lastX, lastY - 24 + TILE_SIZE, TILE_SIZE, 24);
              g.drawImage(playerImages[9], lastX - (p.extra << 4), lastY + TILE_SIZE - 24, 20);
            }
            else
            {
              g.setClip(lastX, lastY - 24 + TILE_SIZE, TILE_SIZE, 24);
              g.drawImage(playerImages[type], lastX - (halfDiv + p.extra << 4), lastY + TILE_SIZE - 24, 20);
            }
          }
        }
      }
      
      int size3 = itemList.size();
      for (int i = 0; i < size3; i++) {
        Player p = (Player)itemList.elementAt(i);
        if (p.alive) {
          lastX = p.pixelX;
          lastY = p.pixelY;
          byte type = p.type;
          g.setClip(lastX, lastY, TILE_SIZE, TILE_SIZE);
          // Item types 0 and 1 pick their frame by facing; other types draw the whole image.
          if (type <= 1) {
            g.drawImage(skillImages[type], lastX - (p.facing << 4), lastY, 20);
          } else {
            g.drawImage(skillImages[type], lastX, lastY, 20);
          }
        }
      }
      g.setColor(255, 0, 0);
      int size4 = labelList.size();
      for (int i = 0; i < size4; i++) {
        Player p = (Player)labelList.elementAt(i);
        lastX = p.pixelX;
        lastY = p.pixelY;
        g.setClip(0, 0, 1000, 1000);
        g.drawString(p.tag, lastX, lastY, 20);
      }
    }
    // The cursor is drawn on the player's turn while idle, choosing a move, or targeting. A cursor
    // over the selected unit is drawn raised by 6 pixels; otherwise it blinks between two images.
    if ((Player.actionMode != 1) && (Player.actionMode< 4) && (turnSide == 0) && 
      (SCREEN == 4)) {
      g.setClip(0, 0, 1000, 1000);
      if ((Player.activePlayer == null) || (Player.activePlayer.group != 1))
      {
        blinkTick = (byte)(blinkTick + 1);
        if (blinkTick >= BLINK_TICKS) {
          blinkOn = !blinkOn;
          blinkTick = 0;
        }
        if ((selected != null) && 
          (selected.cellX == cursorUnit.cellX) && 
          (selected.cellY == cursorUnit.cellY)) {
          g.drawImage(selectImage3, inX, inY - 6, 20);
        } else if (!blinkOn) {
          g.drawImage(selectImage1, inX, inY, 20);
        } else {
          g.drawImage(selectImage2, inX, inY, 20);
        }
      } else if (Player.actionMode == 3) {
        if (cursorUnit.extra == 1) {
          g.drawImage(attackImage, inX, inY, 20);
        }
      }
    }
    if (Player.showArea) {
      drawMoveGrid(g);
    }
    // Undoes the camera translation so the overlays below use screen coordinates; only one of them
    // is drawn, and the status bar only when idle.
    g.translate(camX, camY);
    if (Player.choices != null) {
      drawSlotList(g);
    }
    else if (Player.sentence != null) {
      drawOverlayMessage(g);
    } else if (Player.actionMode == 0) {
      paintStatusBar(g);
    }
  }
  
  /**
   * Shows the goal text, the title of the Player with id Player.goalId, inside the menu box; the
   * menu cursor scrolls it once the text is at least a box high.
   */
  public void drawScrollText(Graphics g) {
    Player p = Player.findById(Player.goalId);
    if (p == null) {
      return;
    }
    String[] strList = wrapText(p.title, font, menuWidth - 16);
    if (strList == null) {
      System.out.println("BUG! strList=null");
      return;
    }
    if (strList.length <= 0) {
      System.out.println("BUG strList.len <=0");
      return;
    }
    drawBox(g, menuX, menuY, menuWidth, menuHeight);
    g.setClip(menuX + 8, menuY + 3, menuWidth - 16, menuHeight - 6);
    
    int offsetY = 0;
    
    int showNum = menuHeight / lineHeight;
    if ((cursor > 0) && (strList.length >= showNum)) {
      offsetY = lineHeight* (showNum + cursor - 1) + 3 - screenHeight;
    }
    g.translate(0, -offsetY);
    for (int i = 0; i < strList.length; i++) {
      g.setColor(0, 0, 0);
      g.drawString(strList[i], menuX + 8, menuY + lineHeight * i + 3, 20);
    }
    g.translate(0, offsetY);
  }
  
  /**
   * Highlights the rectangle of cells from (areaX, areaY) that is areaWidth by areaHeight cells,
   * flashing with the cursor.
   */
  public void drawMoveGrid(Graphics g)
  {
    g.setClip(0, 0, 1000, 1000);
    for (int x = 0; x < Player.areaWidth; x++) {
      for (int y = 0; y < Player.areaHeight; y++) {
        int px2 = x + Player.areaX << 4;
        int py2 = y + Player.areaY << 4;
        if (Player.cursorUnit.extra == 0) {
          g.drawImage(moveBox1, px2, py2, 20);
        } else {
          g.drawImage(moveBox2, px2, py2, 20);
        }
      }
    }
  }
  
  /**
   * Marks fixed cells: the 8 neighbours for weapon 0, the ring at distance 2 for weapon 1 and the
   * 4 side neighbours for weapon 2. These agree with probeCell's shapes when attackRange is 2, 2
   * and 1 respectively.
   */
  private void drawRangeMarks(Graphics g) {
    Player unit = Player.currentTarget;
    g.setColor(255, 0, 0);
    switch (unit.weapon) {
      case 0: 
        g.fillRect(unit.cellX - 1 << 4, unit.cellY - 1 << 4, 16, 16);
        g.fillRect(unit.cellX - 1 << 4, unit.cellY << 4, 16, 16);
        g.fillRect(unit.cellX - 1 << 4, unit.cellY + 1 << 4, 16, 16);
        g.fillRect(unit.cellX << 4, unit.cellY - 1 << 4, 16, 16);
        g.fillRect(unit.cellX << 4, unit.cellY + 1 << 4, 16, 16);
        g.fillRect(unit.cellX + 1 << 4, unit.cellY - 1 << 4, 16, 16);
        g.fillRect(unit.cellX + 1 << 4, unit.cellY << 4, 16, 16);
        g.fillRect(unit.cellX + 1 << 4, unit.cellY + 1 << 4, 16, 16);
        break;
      case 1: 
        g.fillRect(unit.cellX - 2 << 4, unit.cellY << 4, 16, 16);
        g.fillRect(unit.cellX - 1 << 4, unit.cellY - 1 << 4, 16, 16);
        g.fillRect(unit.cellX << 4, unit.cellY - 2 << 4, 16, 16);
        g.fillRect(unit.cellX + 1 << 4, unit.cellY - 1 << 4, 16, 16);
        g.fillRect(unit.cellX + 2 << 4, unit.cellY << 4, 16, 16);
        g.fillRect(unit.cellX + 1 << 4, unit.cellY + 1 << 4, 16, 16);
        g.fillRect(unit.cellX << 4, unit.cellY + 2 << 4, 16, 16);
        g.fillRect(unit.cellX - 1 << 4, unit.cellY + 1 << 4, 16, 16);
        break;
      case 2: 
        g.fillRect(unit.cellX - 1 << 4, unit.cellY << 4, 16, 16);
        g.fillRect(unit.cellX + 1 << 4, unit.cellY << 4, 16, 16);
        g.fillRect(unit.cellX << 4, unit.cellY - 1 << 4, 16, 16);
        g.fillRect(unit.cellX << 4, unit.cellY + 1 << 4, 16, 16);
        break;
    }
  }
  
  // returns the candidateCount-th enemy in range, or the first one
  private Player findAttackTarget(Player initiator) {
    // Scans the square of side 2 * attackRange + 1 by column offset, then by row offset, counting
    // enemies in the weapon's shape until the candidateCount-th is found.
    int found = 0;
    
    Player nearest = null;
    search:
    for (int ri = -initiator.attackRange; ri <= initiator.attackRange; ri++) {
      for (int rj = -initiator.attackRange; rj <= initiator.attackRange; rj++) {
        Player t = probeCell(initiator, initiator.cellX + ri, initiator.cellY + rj);
        if (t != null) {
          found++;
          if (found == 1) {
            nearest = t;
          }
          if (found == candidateCount) {
            nearest = t;
            break search;
          }
        }
      }
    }
    // Asking for more enemies than exist returns the first and restarts the count at 1; with 3
    // enemies and candidateCount 4, the first is returned.
    if (candidateCount != found) {
      candidateCount = 1;
    }
    if (found != 0) {
      canAttack = true;
    } else {
      canAttack = false;
    }
    return nearest;
  }
  
  /**
   * Fills Player.tiles depth first with the most steps left on arrival at each cell; a cell is
   * entered again only with more steps, so the recursion ends, and its depth is at most steps + 1.
   * With steps 2 the start holds 2, its neighbours 1 and theirs 0.
   */
  private static void floodFill(Player unit, int col, int row, int steps, byte facing) {
    if (steps < 0) {
      return;
    }
    Player.tiles[col][row] = (byte) steps;
    // Each direction passes its direction of travel so isPassable applies the edge-tile rules for
    // that crossing.
    if (isPassable(col, row - 1, (byte) 0) && (Player.tiles[col][row - 1] < steps)) {
      floodFill(unit, col, row - 1, steps - 1, (byte) 0);
    }
    if (isPassable(col + 1, row, (byte) 1) && (Player.tiles[col + 1][row] < steps)) {
      floodFill(unit, col + 1, row, steps - 1, (byte) 1);
    }
    if (isPassable(col, row + 1, (byte) 2) && (Player.tiles[col][row + 1] < steps)) {
      floodFill(unit, col, row + 1, steps - 1, (byte) 2);
    }
    if (isPassable(col - 1, row, (byte) 3) && (Player.tiles[col - 1][row] < steps)) {
      floodFill(unit, col - 1, row, steps - 1, (byte) 3);
    }
  }
  
  /**
   * The store must hold exactly six records, ids 1 to 6. Any other count deletes and recreates it
   * with six one-byte records, so later setRecord calls always find their record. A save exists
   * once record 2 is longer than one byte.
   */
  private void initRecordStore() {
    byte[] values = new byte[1];
    try {
      store = RecordStore.openRecordStore("cheng", true);
      int numRecords = store.getNumRecords();
      if (numRecords == 6) {
        if (store.getRecord(2).length <= 1) {
          canContinue = false;
        } else {
          canContinue = true;
        }
      } else {
        canContinue = false;
        if (numRecords > 0) {
          store.closeRecordStore();
          RecordStore.deleteRecordStore("cheng");
          store = RecordStore.openRecordStore("cheng", true);
        }
        values[0] = 1;
        store.addRecord(values, 0, 1);
        store.addRecord(values, 0, 1);
        store.addRecord(values, 0, 1);
        store.addRecord(values, 0, 1);
        store.addRecord(values, 0, 1);
        store.addRecord(values, 0, 1);
      }
      store.closeRecordStore();
    } catch (Exception e) {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception ignored) {}
      }
    }
  }
  
  /**
   * Returns the text split into lines at most width - 5 pixels wide, or null for a null text or
   * font or a width under 15. Widths are added up a word at a time at each space; when a line
   * overflows, the space before the word becomes a line break, and a word too wide on its own is
   * broken inside.
   */
  public static String[] wrapText(String text, Font font, int width) {
    if ((text != null) && (font != null)) {
      width -= 5;
      if (width < 10) {
        return null;
      }
      StringBuffer buffer = new StringBuffer(text);
      char[] chars = text.toCharArray();
      int length = chars.length;
      int lineWidth = 0;
      int lines = 0;
      int inserted = 0;
      int wordStart = 0;
      for (int i = 0; i < length; i++) {
        if (chars[i] == '\n') {
          lines++;
          lineWidth = 0;
          wordStart = i + 1;
        } else {
          if (chars[i] == ' ') {
            lineWidth += font.stringWidth(new String(chars, wordStart, i - wordStart));
          }
          if (i == length - 1) {
            lineWidth += font.stringWidth(new String(chars, wordStart, i - wordStart + 1));
          }
          if (lineWidth > width) {
            buffer = buffer.deleteCharAt(wordStart + inserted).insert(wordStart + inserted, '\n');
            lines++;
            lineWidth = font.stringWidth(new String(chars, wordStart, i - wordStart));
            if (lineWidth > width) {
              // a single word wider than the line: break it up
              for (int j = wordStart; j < i; j++) {
                if (font.stringWidth(new String(chars, wordStart, j - wordStart)) > width) {
                  lines++;
                  buffer = buffer.insert(j + inserted - 1, '\n');
                  // inserted counts characters added to the buffer, keeping buffer positions lined
                  // up with positions in chars.
                  inserted++;
                  wordStart = j;
                }
              }
            }
          }
          if (chars[i] == ' ') {
            wordStart = i;
          }
        }
      }
      // The last line is counted here, and a trailing break is appended so splitText finds a
      // separator after it.
      lines++;
      return splitText(buffer.append('\n').toString(), '\n', lines);
    }
    return null;
  }
  
  /**
   * Returns count pieces; if the separator runs out early, the rest of the text fills the current
   * slot and later slots stay null.
   */
  public static String[] splitText(String text, char separator, int count) {
    String[] parts = new String[count];
    for (int i = 0; i < count; i++) {
      int index = text.indexOf(separator);
      if (index == -1) {
        parts[i] = text;
        break;
      }
      parts[i] = text.substring(0, index);
      text = text.substring(index + 1);
    }
    return parts;
  }
  
  /**
   * Base power is attack. Matchups add a bonus: kind 0 against 2 adds 6, kind 1 against 0 adds
   * 14, and kind 2 against 1 adds 6. Damage is power minus defense, at least 1, and hp does
   * not go below 0. Actions 8 with kind 1 against kind 0 with defense 10 deals 12.
   */
  public static void applyAttack(Player unit) {
    Player target = unit.attackTarget;
    byte power = unit.attack;
    // weapon advantage bonus
    if ((unit.weapon == 0) && (target.weapon == 2)) {
      power += 6;
    } else if ((unit.weapon == 1) && (target.weapon == 0)) {
      power += 14;
    } else if ((unit.weapon == 2) && (target.weapon == 1)) {
      power += 6;
    }
    // Damage is worked out in byte arithmetic and only clamped up to 1 when it is zero or
    // negative.
    byte damage = (byte) (power - target.defense);
    if (damage <= 0) {
      damage = 1;
    }
    target.hp -= damage;
    if (target.hp < 0) {
      target.hp = 0;
    }
    // Queues the damage display and a flash on the target, then brings the cursor back to the
    // attacker after a delay of 20.
    GameEvent hit = new GameEvent(GameEvent.TYPE_DAMAGE, 0, target, damage);
    GameEvent.events.addElement(hit);
    GameEvent flash = new GameEvent(GameEvent.TYPE_BLINK, 0, target, 4);
    GameEvent.events.addElement(flash);
    GameEvent follow = new GameEvent(GameEvent.TYPE_FOLLOW, 20, Player.cursorUnit, Player.currentTarget);
    GameEvent.events.addElement(follow);
  }
  
  /**
   * Runs every live event once. Additions and removals gathered in the side lists are applied only
   * after the loop, so the vectors are not changed while they are being enumerated. Adds come
   * before removes, so an entry both added and finished in one pass ends up removed. It returns
   * false only for an empty queue.
   */
  public static boolean updateEvents(Vector players, Vector events) {
    if (events.isEmpty()) {
      return false;
    }
    Enumeration e = events.elements();
    while (e.hasMoreElements()) {
      GameEvent event = (GameEvent)e.nextElement();
      if (event.delay >= 10000) {
        continue;
      }
      event.execute();
    }
    addAll(GameEvent.events, GameEvent.pending);
    addAll(Player.players, Player.addedPlayers);
    removeAll(GameEvent.events, GameEvent.finished);
    removeAll(Player.players, Player.removedPlayers);
    GameEvent.pending.removeAllElements();
    GameEvent.finished.removeAllElements();
    Player.addedPlayers.removeAllElements();
    Player.removedPlayers.removeAllElements();
    return true;
  }
  
  /**
   * Removes the first equal entry for each item; items not present are ignored.
   */
  public static void removeAll(Vector target, Vector items) {
    Enumeration e = items.elements();
    while (e.hasMoreElements()) {
      target.removeElement(e.nextElement());
    }
  }
  
  /**
   * Appends each item in order, keeping duplicates.
   */
  public static void addAll(Vector target, Vector items) {
    Enumeration e = items.elements();
    while (e.hasMoreElements()) {
      target.addElement(e.nextElement());
    }
  }
}
