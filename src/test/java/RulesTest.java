/*
 * Checks single rules of TacticsCanvas, Player and GameEvent on small hand-built states instead of
 * the level pack. The device and a canvas are set up once with no frame run; before each test the
 * map becomes 5 by 5 grass and the shared statics (tiles, players, the three event lists,
 * turnSide) are emptied, and the same clean-up runs after each test. Helpers build units straight
 * into Player.players, call private canvas methods by reflection and build ten-byte event records.
 */
import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, each through the game's own methods. */
public class RulesTest {

    @BeforeClass
    public static void device() {
        // No frame runs here, so no level is loaded and each test supplies its own units and
        // events.
        GameHarness.device();
    }

    @Before
    public void emptyRound() {
        cleanUp();
        // A fresh map each test, since several tests write blocking tiles into it.
        GameHarness.set("mapData", grass(5, 5));
    }

    @After
    public void cleanUp() {
        // tiles is set to null so computeReach builds it anew; turnSide 0 is the player's side.
        Player.tiles = null;
        Player.players = new Vector();
        GameEvent.events.removeAllElements();
        GameEvent.finished.removeAllElements();
        GameEvent.pending.removeAllElements();
        GameHarness.set("turnSide", 0);
    }

    private static byte[][] grass(int width, int height) {
        // Indexed [row][col]: map()[0][1] in the reach test blocks the cell at column 1, row 0.
        byte[][] map = new byte[height][width];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                map[row][col] = 1;
            }
        }
        return map;
    }

    private static Player unit(int id, int x, int y, int group) {
        // Each unit starts with 10 HP and goes into players so the canvas's searches see it.
        Player p = new Player(0);
        p.id = (byte) id;
        p.cellX = (byte) x;
        p.cellY = (byte) y;
        p.group = (byte) group;
        p.hp = 10;
        Player.players.addElement(p);
        return p;
    }

    private static byte[][] map() {
        return (byte[][]) GameHarness.getStatic("mapData");
    }

    private static boolean passable(int col, int row, int facing) {
        // facing is boxed as a Byte to match the byte parameter; GameHarness.call matches methods
        // by name and argument count only.
        return ((Boolean) GameHarness.call("isPassable", col, row, (byte) facing)).booleanValue();
    }

    private static int strike(int kind, int actions, int targetKind, int defense, int hp) {
        // Attacker at 0,0 in group 0 against a target at 1,0 in group 1; actions goes into the
        // attacker's attack. players is emptied afterwards so each call starts alone.
        Player attacker = unit(1, 0, 0, 0);
        Player target = unit(2, 1, 0, 1);
        attacker.weapon = (byte) kind;
        attacker.attack = (byte) actions;
        target.weapon = (byte) targetKind;
        target.defense = (byte) defense;
        target.hp = (byte) hp;
        attacker.attackTarget = target;
        Player.currentTarget = attacker;
        TacticsCanvas.applyAttack(attacker);
        Player.players.removeAllElements();
        return hp - target.hp;
    }

    @Test
    public void applyAttackAddsMatchupsAndKeepsDamageAndStrengthInBounds() {
        // Worked: attack 8 against defense 5 with no edge takes 3; weapon 0 over 2 and 2 over 1
        // raise that to 9, and 1 over 0 takes 12 even through defense 10.
        assertEquals(12, strike(1, 8, 0, 10, 50));
        assertEquals(9, strike(0, 8, 2, 5, 50));
        assertEquals(9, strike(2, 8, 1, 5, 50));
        assertEquals(3, strike(0, 8, 0, 5, 50));
        assertEquals(3, strike(2, 8, 0, 5, 50));
        // At least 1, and never below 0.
        assertEquals(1, strike(0, 2, 0, 9, 50));
        assertEquals(3, strike(0, 20, 0, 0, 3));
        // The hit queues the damage text, the blink and the camera's return.
        assertEquals(8, ((GameEvent) GameEvent.events.elementAt(GameEvent.events.size() - 3)).kind);
        assertEquals(1, ((GameEvent) GameEvent.events.elementAt(GameEvent.events.size() - 2)).kind);
    }

    @Test
    public void computeStepsSplitsCellsIntoWholeFrames() {
        Player p = unit(1, 2, 2, 0);
        // Cells are 16 pixels: three cells over 2 frames is 48 / 2 = 24 a frame; two cells over 6
        // remaining frames is 32 / 6, kept whole as 5. With no distance the step is 0 and
        // remaining keeps the count of 3.
        GameEvent slow = new GameEvent(2, 0, p, (byte) 1, 2, 7);
        assertEquals(6, slow.remaining);
        assertEquals(3, slow.stepCount);
        assertEquals(1, slow.halfSteps);
        assertEquals(5, slow.stepSize);
        GameEvent fast = new GameEvent(2, 0, p, (byte) 1, 3, 2);
        assertEquals(24, fast.stepSize);
        assertEquals(1, fast.stepMajor);
        GameEvent still = new GameEvent(2, 0, p, (byte) 1, 0, 3);
        assertEquals(0, still.stepSize);
        assertEquals(3, still.remaining);
    }

    @Test
    public void advanceStepTurnsMovesAndChangesCellHalfWay() {
        Player p = unit(1, 2, 2, 0);
        p.pixelX = 32;
        p.pixelY = 32;
        // One cell right over 4 frames, 4 pixels each, after a delay of 1.
        GameEvent walk = new GameEvent(2, 1, p, (byte) 1, 1, 4);
        // The first call only uses up the delay.
        assertFalse(walk.advanceStep());
        assertEquals(32, p.pixelX);
        int[] cells = {2, 2, 3, 3};
        for (int frame = 0; frame < 4; frame++) {
            boolean done = walk.advanceStep();
            // Worked: at 40 the unit is still in cell 2; at 44, past half of its 16 pixels, cellX
            // becomes 3, and the last call returns true.
            assertEquals(36 + frame * 4, p.pixelX);
            assertEquals(cells[frame], p.cellX);
            assertEquals(frame == 3, done);
        }
        assertEquals(1, p.facing);
        assertTrue(GameEvent.finished.contains(walk));
        // A move of no distance only turns the unit.
        GameEvent turn = new GameEvent(2, 0, p, (byte) 0, 0, 1);
        // The turn finishes on its first call, and pixelX stays at 48.
        assertTrue(turn.advanceStep());
        assertEquals(0, p.facing);
        assertEquals(48, p.pixelX);
    }

    @Test
    public void isPassableHonoursEdgeTilesOnLeavingAndEntering() {
        byte[][] map = map();
        map[1][1] = 52;
        map[3][3] = 9;
        // Fence on the top side of cell 1,1.
        assertFalse(passable(1, 0, 0));
        assertTrue(passable(2, 1, 1));
        assertFalse(passable(1, 1, 2));
        assertTrue(passable(1, 1, 1));
        map[2][2] = 54;
        // Fence on the right side of cell 2,2.
        assertFalse(passable(3, 2, 1));
        assertFalse(passable(2, 2, 3));
        assertTrue(passable(2, 2, 1));
        // Tile 9 blocks, and cells off the 5 by 5 map never pass.
        assertFalse(passable(3, 3, 1));
        assertFalse(passable(5, 0, 1));
        assertFalse(passable(0, -1, 0));
        Player blocker = unit(1, 4, 4, 1);
        // A living unit blocks its cell; one at 0 HP does not.
        assertFalse(passable(4, 4, 2));
        blocker.hp = 0;
        assertTrue(passable(4, 4, 2));
    }

    @Test
    public void computeReachKeepsOnePathOrHeadsForTheRim() {
        Player p = unit(1, 0, 0, 1);
        p.actionPoints = 4;
        map()[0][1] = 9;
        // Worked: with 1,0 blocked the path to 1,1 goes 0,0 then 0,1, its values counting down 2,
        // 1, 0 to the target, and every cell off it is -1.
        GameHarness.call("computeReach", p, 1, 1);
        assertEquals(2, Player.tiles[0][0]);
        assertEquals(1, Player.tiles[0][1]);
        assertEquals(0, Player.tiles[1][1]);
        assertEquals(-1, Player.tiles[2][0]);
        assertEquals(-1, Player.tiles[0][2]);
        // Out of reach: the computer side heads for the nearest rim cell.
        GameHarness.set("turnSide", 1);
        // 0,4 is outside this reach, so side 1 keeps one path ending at 0,2, the rim cell nearest
        // the target, with 0 there and 1 on 0,1; 1,1 drops to -1.
        GameHarness.call("computeReach", p, 0, 4);
        assertEquals(0, Player.tiles[0][2]);
        assertEquals(1, Player.tiles[0][1]);
        assertEquals(-1, Player.tiles[1][1]);
        // The player's side keeps the whole reach for drawing.
        GameHarness.set("turnSide", 0);
        GameHarness.call("computeReach", p, 0, 4);
        assertEquals(0, Player.tiles[0][2]);
        assertEquals(0, Player.tiles[1][1]);
        assertEquals(-1, Player.tiles[1][0]);
    }

    @Test
    public void findNearestTargetPicksBySideDistanceAndStrength() {
        Player partner = unit(1, 0, 0, 2);
        Player own = unit(2, 0, 1, 0);
        unit(3, 0, 3, 1);
        Player weak = unit(4, 2, 1, 1);
        weak.hp = 4;
        Player neutral = unit(5, 1, 0, 3);
        unit(6, 4, 4, 1).hp = 0;
        // Worked: from 0,0 the weak unit at 2,1 and unit 3 at 0,3 are both 3 steps away, and the
        // tie goes to the one with less HP.
        GameHarness.set("turnSide", 2);
        assertSame(weak, GameHarness.call("findNearestTarget", partner));
        GameHarness.set("turnSide", 1);
        Player raider = unit(7, 1, 1, 1);
        // From 1,1 the own unit at 0,1 is one step away and the partner two; the neutral unit in
        // group 3, also one step away, is never chosen.
        assertSame(own, GameHarness.call("findNearestTarget", raider));
        own.hp = 0;
        assertSame(partner, GameHarness.call("findNearestTarget", raider));
        assertNotSame(neutral, GameHarness.call("findNearestTarget", raider));
        // Moved to 12,0 the partner is 11 + 1 = 12 steps away and nothing is found.
        partner.cellX = 12;
        partner.cellY = 0;
        assertNull(GameHarness.call("findNearestTarget", raider));
    }

    private static Player probe(Player from, int x, int y) {
        return (Player) GameHarness.call("probeCell", from, x, y);
    }

    @Test
    public void attackShapesAndTargetCycling() {
        Player from = unit(1, 2, 2, 0);
        Player a = unit(2, 3, 3, 1);
        Player b = unit(3, 4, 2, 1);
        Player c = unit(4, 3, 2, 1);
        from.attackRange = 2;
        from.weapon = 0;
        // From 2,2: weapon 0 at range 2 hits the diagonal 3,3 but not 4,2; weapon 1 reaches both
        // but not the neighbour 3,2; weapon 2 at range 1 hits only the neighbour, never its own
        // cell, and a group 2 unit is no enemy of group 0.
        assertSame(a, probe(from, 3, 3));
        assertNull(probe(from, 4, 2));
        from.weapon = 1;
        assertSame(a, probe(from, 3, 3));
        assertSame(b, probe(from, 4, 2));
        assertNull(probe(from, 3, 2));
        from.weapon = 2;
        from.attackRange = 1;
        assertSame(c, probe(from, 3, 2));
        assertNull(probe(from, 3, 3));
        assertNull(probe(from, 2, 2));
        c.group = 2;
        assertNull(probe(from, 3, 2));
        // Square of two: each press moves to the next enemy, and past the last back to the first.
        from.weapon = 0;
        // candidateCount picks the nth enemy in the shape, c before a; b at 4,2 is outside it.
        // Asking for a third wraps to the first and resets the count to 1.
        from.attackRange = 2;
        c.group = 1;
        GameHarness.set("candidateCount", 1);
        assertSame(c, GameHarness.call("findAttackTarget", from));
        GameHarness.set("candidateCount", 2);
        assertSame(a, GameHarness.call("findAttackTarget", from));
        GameHarness.set("candidateCount", 3);
        assertSame(c, GameHarness.call("findAttackTarget", from));
        assertEquals(1, ((Integer) GameHarness.getStatic("candidateCount")).intValue());
        assertEquals(Boolean.TRUE, GameHarness.getStatic("canAttack"));
    }

    @Test
    public void wrapTextAndSplitText() {
        Font font = Font.getDefaultFont();
        // A newline forces a break; at width 60 each line, trimmed, fits 55 pixels.
        assertArrayEquals(new String[] {"first", "second"}, TacticsCanvas.wrapText("first\nsecond", font, 200));
        String[] lines = TacticsCanvas.wrapText("one two three four five six seven eight nine ten", font, 60);
        assertTrue(lines.length > 2);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i].trim()) <= 55);
        }
        // A word too long for the width is itself broken over lines; width 14 gives null, and
        // splitText fills missing fields with null up to the count asked.
        lines = TacticsCanvas.wrapText("abcdefghijklmnopqrstuvwxyz", font, 40);
        assertTrue(lines.length > 1);
        assertNull(TacticsCanvas.wrapText("text", font, 14));
        assertArrayEquals(new String[] {"a", "b", null}, TacticsCanvas.splitText("a,b", ',', 3));
    }

    @Test
    public void playerRecordsRoundTripAndTheTypeSetsTheWeapon() throws Exception {
        Player archer = unit(7, 3, 4, 1);
        archer.type = 2;
        archer.name = "Archer";
        archer.attack = 9;
        archer.defense = 2;
        archer.weapon = 0;
        archer.facing = 3;
        // flag 1 makes the read unit not alive; the Slinger, left at flag 0, reads back alive.
        archer.flag = 1;
        Player stone = unit(8, 5, 6, 0);
        stone.type = 4;
        stone.name = "Slinger";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A leading byte holds the number of records that follow.
        out.write(2);
        archer.writeTo(out);
        stone.writeTo(out);
        // A stream that can't be read once closed, as a resource stream is.
        Vector read = Player.readAll(new BufferedInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(2, read.size());
        Player back = (Player) read.elementAt(0);
        assertEquals("Archer", back.name);
        assertEquals(9, back.attack);
        assertEquals(2, back.defense);
        assertEquals(3, back.facing);
        assertEquals(3, back.cellX);
        assertEquals(1, back.group);
        assertFalse(back.alive);
        assertEquals(1, back.weapon);
        assertEquals(2, back.attackRange);
        Player second = (Player) read.elementAt(1);
        assertEquals("Slinger", second.name);
        assertEquals(2, second.weapon);
        assertEquals(1, second.attackRange);
        assertTrue(second.alive);
        // A count of 200 with no records behind it reads as an empty list.
        assertEquals(0, Player.readAll(new ByteArrayInputStream(new byte[] {(byte) 200})).size());
    }

    private static byte[] record(int kind, int delay, int count, int a, int b, int c, int d) {
        // Ten bytes: the kind, delay and count each as a big-endian short, four one-byte
        // arguments, then 0.
        return new byte[] {(byte) kind, (byte) (delay >> 8), (byte) delay, (byte) (count >> 8), (byte) count,
            (byte) a, (byte) b, (byte) c, (byte) d, 0};
    }

    @Test
    public void eventRecordsAreReadByKind() {
        Player scout = unit(4, 0, 11, 2);
        Player text = new Player((byte) 19, "words");
        Player.players.addElement(text);
        // A walk of 2 cells with count 7 splits as in the constructor test: remaining 6, three
        // steps.
        GameEvent walk = GameEvent.fromBytes(record(2, 5, 7, 4, 1, 2, 0));
        assertEquals(5, walk.delay);
        assertEquals(6, walk.remaining);
        assertEquals(3, walk.stepCount);
        assertEquals(2, walk.distance);
        // The area watches unit id 1; the Scout gets that id here and is moved in and out of it.
        GameEvent area = GameEvent.fromBytes(record(20, 0, 10300, 1, 6, 10, 23));
        scout.cellX = 8;
        scout.cellY = 11;
        scout.id = 1;
        GameEvent parked = GameEvent.fromBytes(record(7, 10305, 40, 0, 19, 0, 0));
        GameEvent.events.addElement(area);
        GameEvent.events.addElement(parked);
        // Size 23: two columns from column 6 and three rows from row 10; 8,11 is outside.
        area.execute();
        assertEquals(10305, parked.delay);
        scout.cellX = 7;
        scout.cellY = 12;
        area.execute();
        assertEquals(5, parked.delay);
        assertTrue(GameEvent.finished.contains(area));
        // A stream ending inside a record keeps the whole records before it.
        byte[] stream = new byte[25];
        // 25 bytes hold two full records and five bytes of a third, which is dropped.
        System.arraycopy(record(25, 0, 0, 12, 0, 0, 0), 0, stream, 0, 10);
        System.arraycopy(record(23, 3, 2, 0, 0, 0, 0), 0, stream, 10, 10);
        GameEvent.loadAll(new ByteArrayInputStream(stream));
        assertEquals(2, GameEvent.events.size());
        GameEvent outcome = (GameEvent) GameEvent.events.elementAt(1);
        assertEquals(23, outcome.kind);
        assertEquals(3, outcome.delay);
        // Written back, a record reads the same.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeTo gives back the exact ten bytes the record was read from.
        outcome.writeTo(new DataOutputStream(bytes));
        assertArrayEquals(record(23, 3, 2, 0, 0, 0, 0), bytes.toByteArray());
        // A selection with no sentence ends when its count of 1 runs out.
        GameEvent select = GameEvent.fromBytes(record(7, 0, 1, 1, 0, 0, 0));
        // A kind 7 record pointing at id 1, with no such unit listed.
        select.execute();
        assertTrue(GameEvent.finished.contains(select));
    }

    private static boolean condition(int op, int value, int compare) {
        // Worked: op 0 is equal, 1 not equal, 2 at least, 3 at most, 4 greater, 5 less, each
        // comparing unit 9's HP with compare. When true the block at 302 is released to 302 - 300
        // = 2 and the check ends; the other block at 400 is never touched.
        Player p = unit(9, 0, 0, 1);
        p.hp = (byte) value;
        GameEvent check = GameEvent.fromBytes(record(16, 0, 300, 9, 1, op, compare));
        GameEvent block = GameEvent.fromBytes(record(23, 302, 3, 0, 0, 0, 0));
        GameEvent other = GameEvent.fromBytes(record(23, 400, 3, 0, 0, 0, 0));
        GameEvent.events.removeAllElements();
        GameEvent.events.addElement(check);
        GameEvent.events.addElement(block);
        GameEvent.events.addElement(other);
        check.execute();
        Player.players.removeElement(p);
        assertEquals(400, other.delay);
        assertEquals(block.delay == 2, GameEvent.finished.contains(check));
        return block.delay == 2;
    }

    @Test
    public void conditionsCompareAndReleaseTheirBlockOnly() {
        assertTrue(condition(0, 5, 5));
        assertFalse(condition(0, 4, 5));
        assertTrue(condition(1, 4, 5));
        assertTrue(condition(2, 5, 5));
        assertFalse(condition(2, 4, 5));
        assertTrue(condition(3, 5, 5));
        assertFalse(condition(3, 6, 5));
        assertTrue(condition(4, 6, 5));
        assertFalse(condition(4, 5, 5));
        assertTrue(condition(5, 4, 5));
        assertFalse(condition(5, 5, 5));
        // A unit that is gone ends the check without a release.
        GameEvent check = GameEvent.fromBytes(record(16, 0, 300, 42, 1, 0, 0));
        // Unit 42 does not exist.
        check.execute();
        assertTrue(GameEvent.finished.contains(check));
    }

    @Test
    public void choiceListReleasesTheChosenBlock() {
        Player.players.addElement(new Player((byte) 13, "Charge"));
        Player.players.addElement(new Player((byte) 14, "Hold"));
        GameEvent choice = GameEvent.fromBytes(record(14, 0, 10000, 2, 13, 0, 0));
        GameEvent first = GameEvent.fromBytes(record(23, 10000, 0, 0, 0, 0, 0));
        GameEvent second = GameEvent.fromBytes(record(23, 10150, 0, 0, 0, 0, 0));
        GameEvent beyond = GameEvent.fromBytes(record(23, 10250, 0, 0, 0, 0, 0));
        GameEvent waiting = GameEvent.fromBytes(record(23, 7, 0, 0, 0, 0, 0));
        GameEvent.events.addElement(choice);
        GameEvent.events.addElement(first);
        GameEvent.events.addElement(second);
        GameEvent.events.addElement(beyond);
        GameEvent.events.addElement(waiting);
        // The first call opens the list and returns at once; a waiting event's delay moves from 7
        // to 8 meanwhile.
        choice.execute();
        assertTrue(Player.inDialogue);
        assertEquals(2, Player.choiceCount);
        assertEquals("Hold", Player.choices[1].title);
        assertEquals(8, waiting.delay);
        // Taking option 1 releases only its block: 10150 becomes 50, that is 10000 plus 100 for
        // option 1 taken off, while 10000 and 10250 stay parked and the index goes back to 0.
        Player.choiceIndex = 1;
        Player.confirmed = true;
        choice.execute();
        assertFalse(Player.inDialogue);
        assertNull(Player.choices);
        assertEquals(10000, first.delay);
        assertEquals(50, second.delay);
        assertEquals(10250, beyond.delay);
        assertEquals(0, Player.choiceIndex);
        assertTrue(GameEvent.finished.contains(choice));
    }
}
