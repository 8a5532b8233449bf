/*
 * Holds both a per-unit record (stats, map cell, pixel position, owner) and static state that all
 * units share: the `players` list, an id counter and a map cursor. `readAll` reads a count byte
 * and then one `readFrom` record per unit. `writeTo` emits the same field order. After reading,
 * each unit's type picks its weapon and attack range. Callers look a unit up by id through
 * `getProperty` and `addToProperty`, which read or change one stat chosen by an index 0 to 9. The
 * cursor helpers either attach the view to a unit or place the cursor on a cell, and `getScreenX`
 * and `getScreenY` report whichever of the two is current.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class Player {
    public static Vector addedPlayers;
    public static Vector removedPlayers;
    public static boolean inDialogue;
    public static boolean confirmed;
    public static int choiceIndex;
    public static int choiceCount;
    public static Player[] choices;
    public static boolean busy;
    public static int caseIndex;
    public static int ifIndex;
    public static boolean showArea;
    public static int goalId;
    public static boolean storyShown;
    public static int byteIndex;
    public static int agCounter;
    public static boolean asFlag;
    public static int nCount;
    public static int kCount;
    public static int pCount;
    public static int oCount;
    public static int turnCount;
    public static int newIndex;
    public static int aeValue;
    public static boolean showGoal;
    public static int actionMode;
    public static int lineCount;
    public static boolean showFace;
    public static int lineIndex;
    public static int storyLength;
    public static int storyTick;
    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    public static int outcome;
    public static final int STATE_NONE = 0;
    public static final int STATE_NULL = 1;
    public static final int STATE_LOADED = 2;
    public static final int STATE_ATTACKED = 3;
    public static final int STATE_DEAD = 4;
    /**
     * Set by each constructor: 1 for the id-and-title form, 4 for the cell-and-tag form, 3 for the
     * owned form, and the argument for `Player(int)`; units built by `readFrom` get 0.
     */
    public int kind;
    public static final int KIND_HUMAN = 0;
    public static final int KIND_MONSTER = 1;
    public static final int KIND_NPC = 2;
    public static final int KIND_ITEM = 3;
    public static final int KIND_OTHER = 4;
    public static Player cursorUnit;
    public static Player activePlayer;
    /**
     * The list `findById` scans; `readAll` builds and returns a separate `Vector` and never adds
     * to this one.
     */
    public static Vector players;
    public static Player currentTarget;
    public byte id;
    public byte type;
    /**
     * Zero means alive; `readFrom` and `addToProperty` with index 8 keep `alive` in step with it.
     */
    public byte flag;
    public byte group;
    public byte cellX;
    public byte cellY;
    /**
     * Set from the cell by the constructors and, for `cursorUnit`, by `updateScreenPosition`;
     * units from `readFrom` keep 0.
     */
    public int pixelX;
    public int pixelY;
    public byte facing;
    public int extra;
    public boolean alive;
    /**
     * Next id `nextId` will hand out.
     */
    public static byte idCounter;
    public static final byte MAX_BYTE_COUNT = 3;
    public static final byte MIN_COUNT = 4;
    public static final byte LIMIT_COUNT = 5;
    public static byte[] hpTable;
    public static byte[] mpTable;
    public static byte[] atkTable;
    public static byte[] defTable;
    public static byte[] growthTable;
    public static byte[] speedTable;
    public static byte[] dropTable;
    public static byte[] rareTable;
    public String name;
    public byte hp;
    public byte maxHp;
    public byte attack;
    public byte defense;
    public byte actionPoints;
    public byte maxActionPoints;
    public byte weapon;
    public byte experience;
    public byte hitPoints;
    public byte magic;
    public byte rank;
    public byte skill;
    public Player attackTarget;
    public byte mood;
    public static byte[][] tiles;
    public byte attackRange;
    public String title;
    public int score;
    public byte slot;
    public Player owner;
    public String tag;
    public static final int TEXT_OFFSET_X = 18;
    public static final int TEXT_OFFSET_Y = 19;
    public static Player sentence;

    /**
     * Leaves the cell and pixel position at 0; kind 1 is the value of `KIND_MONSTER`.
     */
    public Player(byte inId, String inTitle) {
        this.alive = true;
        this.attackTarget = null;
        this.title = "";
        this.score = 0;
        this.tag = "xx";
        this.kind = 1;
        this.id = inId;
        this.title = inTitle;
    }

    /**
     * The id stays 0, and the pixel position includes the `TEXT_OFFSET_X` and `TEXT_OFFSET_Y`
     * amounts.
     */
    public Player(byte inId, byte inCellX, byte inCellY, String inTag) {
        this.alive = true;
        this.attackTarget = null;
        this.title = "";
        this.score = 0;
        this.tag = "xx";
        this.kind = 4;
        this.cellX = inCellX;
        this.cellY = inCellY;
        // Example: cell (2, 3) gives pixel (50, 67).
        this.pixelX = inCellX * 16 + 18;
        this.pixelY = inCellY * 16 + 19;
        this.tag = inTag;
    }

    public Player(int inType) {
        this.alive = true;
        this.attackTarget = null;
        this.title = "";
        this.score = 0;
        this.tag = "xx";
        this.kind = inType;
    }

    /**
     * Here the pixel position is cell times 16 with no text offset, so cell (2, 3) gives (32, 48).
     */
    public Player(byte inId, byte inType, byte inX, byte inY, byte inSlot, Player inOwner) {
        this.alive = true;
        this.attackTarget = null;
        this.title = "";
        this.score = 0;
        this.tag = "xx";
        this.kind = 3;
        this.id = inId;
        this.type = inType;
        this.cellX = inX;
        this.cellY = inY;
        this.pixelX = this.cellX * 16;
        this.pixelY = this.cellY * 16;
        this.slot = inSlot;
        this.owner = inOwner;
        // inOwner must not be null, since its group is copied here.
        this.group = inOwner.group;
    }

    // 999 marks an unknown player or property
    public static int getProperty(int index, int subIndex) {
        // Each index reads a byte widened to int, so real values lie in -128..127 and can never
        // equal 999. Example: index 8 on a unit whose `alive` is false returns 1.
        Player entry = findById(index);
        if (entry == null) {
            return 999;
        }
        if (subIndex == 0) {
            return entry.hitPoints;
        }
        if (subIndex == 1) {
            return entry.hp;
        }
        if (subIndex == 2) {
            return entry.attack;
        }
        if (subIndex == 3) {
            return entry.actionPoints;
        }
        if (subIndex == 4) {
            return entry.weapon;
        }
        if (subIndex == 5) {
            return entry.experience;
        }
        if (subIndex == 6) {
            return entry.magic;
        }
        if (subIndex == 7) {
            return entry.rank;
        }
        if (subIndex == 8) {
            return !entry.alive ? 1 : 0;
        }
        if (subIndex == 9) {
            return entry.facing;
        }
        return 999;
    }

    /**
     * Returns false, changing nothing, when no unit has that id or `subIndex` is outside 0..9.
     */
    public static boolean addToProperty(int index, int subIndex, int value) {
        Player entry = findById(index);
        if (entry == null) {
            return false;
        }
        if (subIndex == 0) {
            // Compound assignment on a byte narrows silently: `hitPoints` 120 plus 10 stores -126.
            // The same holds for each stat below.
            entry.hitPoints += value;
        } else if (subIndex == 1) {
            entry.hp += value;
        } else if (subIndex == 2) {
            entry.attack += value;
        } else if (subIndex == 3) {
            entry.actionPoints += value;
        } else if (subIndex == 4) {
            entry.weapon += value;
        } else if (subIndex == 5) {
            entry.experience += value;
        } else if (subIndex == 6) {
            entry.magic += value;
        } else if (subIndex == 7) {
            entry.rank += value;
        } else if (subIndex == 8) {
            // Any nonzero value marks the unit dead, and `flag` keeps only the low byte of value.
            // So value 256 stores `flag` 0 while `alive` stays false.
            if (value == 0) {
                entry.alive = true;
            } else {
                entry.alive = false;
            }
            entry.flag = (byte)value;
        } else {
            if (subIndex != 9) {
                return false;
            }
            // Facing is overwritten, not added to, unlike the other properties.
            entry.facing = (byte)value;
        }
        return true;
    }

    // ids cycle through 30..100
    public static synchronized byte nextId() {
        // Returns the value before the increment. With the counter at 100 the call returns 100 and
        // the counter resets to 30, so ids repeat every 71 calls. Nothing here checks whether an
        // id is still held by a unit in `players`.
        byte id = idCounter;
        idCounter += 1;
        if (idCounter > 100) {
            idCounter = 30;
        }
        return id;
    }

    public static Player findById(int inId) {
        // Linear scan in insertion order; the first unit with a matching id wins. An `inId`
        // outside -128..127 never matches because `id` is a byte.
        Enumeration enumeration = players.elements();
        while (enumeration.hasMoreElements()) {
            Player entry = (Player)enumeration.nextElement();
            if (entry.id == inId) {
                return entry;
            }
        }
        return null;
    }

    public static int getLimit() {
        return 32;
    }

    public static Player readFrom(DataInputStream inStream) {
        // Starts from `Player(0)`, so kind is 0 and `alive` is true until the flag byte is read.
        Player newPlayer = new Player(0);
        try {
            // Fields come in exactly the order `writeTo` emits them; a change on one side needs
            // the same change on the other.
            newPlayer.id = inStream.readByte();
            newPlayer.type = inStream.readByte();
            newPlayer.name = inStream.readUTF();
            newPlayer.hp = inStream.readByte();
            newPlayer.maxHp = inStream.readByte();
            newPlayer.attack = inStream.readByte();
            newPlayer.defense = inStream.readByte();
            newPlayer.actionPoints = inStream.readByte();
            newPlayer.maxActionPoints = inStream.readByte();
            newPlayer.weapon = inStream.readByte();
            newPlayer.experience = inStream.readByte();
            newPlayer.hitPoints = inStream.readByte();
            newPlayer.magic = inStream.readByte();
            newPlayer.rank = inStream.readByte();
            newPlayer.flag = inStream.readByte();
            newPlayer.skill = inStream.readByte();
            newPlayer.cellX = inStream.readByte();
            newPlayer.cellY = inStream.readByte();
            newPlayer.group = inStream.readByte();
            newPlayer.facing = inStream.readByte();
            if (newPlayer.flag == 0) {
                newPlayer.alive = true;
            } else {
                newPlayer.alive = false;
            }
            // The stream is the caller's: readAll reads the next record from it and closes it.
            System.gc();
        } catch (Exception exception) {
            System.out.println("error Player.fromByte: " + exception);
        }
        // the type overrides the stored weapon and sets the attack range
        switch (newPlayer.type) {
            // Example: type 4 gives weapon 2 and range 1; any type not listed, including negative
            // ones, gives weapon 3 and range 0.
            case 1:
            case 4:
            case 6:
                newPlayer.weapon = 2;
                newPlayer.attackRange = 1;
                break;
            case 0:
            case 3:
            case 5:
            case 7:
                newPlayer.weapon = 0;
                newPlayer.attackRange = 2;
                break;
            case 2:
            case 8:
                newPlayer.weapon = 1;
                newPlayer.attackRange = 2;
                break;
            default:
                newPlayer.weapon = 3;
                newPlayer.attackRange = 0;
                break;
        }
        return newPlayer;
    }

    /**
     * The kind, pixel position, `alive`, `attackRange`, title, score, slot, owner and tag are not
     * written; `readFrom` rebuilds `alive` and `attackRange` from `flag` and `type`. `writeUTF`
     * throws on a null name, and the catch then leaves only id and type written.
     */
    public void writeTo(DataOutputStream outStream) {
        try {
            outStream.writeByte(this.id);
            outStream.writeByte(this.type);
            outStream.writeUTF(this.name);
            outStream.writeByte(this.hp);
            outStream.writeByte(this.maxHp);
            outStream.writeByte(this.attack);
            outStream.writeByte(this.defense);
            outStream.writeByte(this.actionPoints);
            outStream.writeByte(this.maxActionPoints);
            outStream.writeByte(this.weapon);
            outStream.writeByte(this.experience);
            outStream.writeByte(this.hitPoints);
            outStream.writeByte(this.magic);
            outStream.writeByte(this.rank);
            outStream.writeByte(this.flag);
            outStream.writeByte(this.skill);
            outStream.writeByte(this.cellX);
            outStream.writeByte(this.cellY);
            outStream.writeByte(this.group);
            outStream.writeByte(this.facing);
        } catch (Exception exception) {
            System.out.println("error Player.toByte: " + exception);
        }
    }

    // a count byte followed by that many player records
    public static Vector readAll(InputStream inStream) {
        getLimit();
        Vector newPlayers = new Vector();
        try {
            DataInputStream dataStream = new DataInputStream(inStream);
            // The count is a signed byte, so values above 127 read as negative and the loop reads
            // nothing.
            byte count = dataStream.readByte();
            for (int i = 0; i < count; i++) {
                // `readFrom` catches its own errors, so a truncated stream still yields count
                // entries, the later ones holding default values.
                Player player = readFrom(dataStream);
                newPlayers.addElement(player);
            }
            dataStream.close();
            inStream.close();
            dataStream = null;
            inStream = null;
            System.gc();
        } catch (Exception exception) {
            System.out.println("error fromStream: " + exception);
        }
        return newPlayers;
    }

    public static void followUnit(Player playerObject) {
        // `playerObject` must not be null. While `activePlayer` is set, `getScreenX` and
        // `getScreenY` report its pixel position rather than the cursor's.
        activePlayer = playerObject;
        cursorUnit.cellX = activePlayer.cellX;
        cursorUnit.cellY = activePlayer.cellY;
        updateScreenPosition();
    }

    public static void setCursorCell(byte inX, byte inY) {
        // Clearing `activePlayer` makes `getScreenX` and `getScreenY` fall back to the cursor.
        activePlayer = null;
        cursorUnit.cellX = inX;
        cursorUnit.cellY = inY;
        updateScreenPosition();
    }

    public static void setCursorCellInt(int inX, int inY) {
        // The cast keeps only the low 8 bits: 300 becomes 44 and 200 becomes -56.
        setCursorCell((byte)inX, (byte)inY);
    }

    // cells are 16 pixels wide
    public static void updateScreenPosition() {
        // Unlike the cell-and-tag constructor, no text offset is added: cell (5, 2) gives (80,
        // 32).
        cursorUnit.pixelX = cursorUnit.cellX << 4;
        cursorUnit.pixelY = cursorUnit.cellY << 4;
    }

    public static int getScreenX() {
        if (activePlayer != null) {
            // The unit's `pixelX` is used as stored, so it includes a text offset only if that
            // unit was built with the cell-and-tag constructor.
            return activePlayer.pixelX;
        }
        return cursorUnit.pixelX;
    }

    public static int getScreenY() {
        if (activePlayer != null) {
            return activePlayer.pixelY;
        }
        return cursorUnit.pixelY;
    }

    static {
        addedPlayers = new Vector<>();
        removedPlayers = new Vector<>();
        inDialogue = false;
        confirmed = false;
        choiceIndex = 0;
        choiceCount = 0;
        choices = null;
        busy = false;
        caseIndex = 0;
        ifIndex = 0;
        showArea = false;
        goalId = 51;
        storyShown = false;
        byteIndex = 0;
        agCounter = 0;
        asFlag = false;
        nCount = 0;
        kCount = 0;
        pCount = 0;
        oCount = 0;
        turnCount = 0;
        newIndex = 0;
        // Built with kind 2 here, so the cursor helpers can move it before any unit is loaded.
        cursorUnit = new Player(2);
        activePlayer = null;
        players = new Vector();
        currentTarget = null;
        // The first `nextId` call returns 30.
        idCounter = 30;
        hpTable = new byte[]{40, 40, 30};
        mpTable = new byte[]{10, 10, 20};
        atkTable = new byte[]{35, 40, 40};
        defTable = new byte[]{15, 10, 10};
        growthTable = new byte[]{3, 4, 3};
        speedTable = new byte[]{2, 1, 3};
        dropTable = new byte[]{2, 3, 2};
        rareTable = new byte[]{3, 2, 2};
        tiles = null;
    }
}
