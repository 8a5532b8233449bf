import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job, each through GameMidlet and TacticsCanvas on the shipped level pack. Round 2
 * starts with the Chief (1) at 3,12, the Archer (2) at 2,13, the Slinger (3) at 4,13, the Scout
 * (4, partner) walking in to 3,11 and the Bandit (5) at 5,9.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Kept for job15, which looks up its Display, and job16, which checks it was destroyed; job14
     * replaces it when it restarts the game.
     */
    private static GameMidlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        // The store is deleted first so a save from an earlier run cannot switch canContinue on;
        // the exception when no such store exists is ignored.
        try {
            RecordStore.deleteRecordStore("cheng");
        } catch (Exception noStoreYet) {
        }
        // Leaves the canvas on the title menu, the state job01 checks before any other job moves
        // it.
        midlet = GameHarness.start();
    }

    private static int screen() {
        return GameHarness.screen();
    }

    private static Object get(String name) {
        return GameHarness.get(name);
    }

    @Test
    public void job01StartShowsSplashLoadingAndTitleMenu() {
        // start() ran the splash steps, the loading bar and opened the title menu with no save.
        assertEquals(2, screen());
        assertNotNull(get("titleImage"));
        assertNotNull(GameHarness.getStatic("boxSide"));
        assertNotNull(get("moveBox2"));
        // The loading bar has run through all of its steps, up to 16.
        assertEquals(16, ((Byte) get("loadStep")).intValue());
        // With no save the cursor opens on entry 3, New Game; Load is 4, Help 5, About 6 and Exit
        // 7, as job14 to job16 use them.
        assertEquals(3, ((Byte) get("cursor")).intValue());
        assertEquals(Boolean.FALSE, get("canContinue"));
        // Load is skipped while there is no save.
        GameHarness.press('8');
        // Worked: from 3, '8' passes over Load at 4 and lands on 5.
        assertEquals(5, ((Byte) get("cursor")).intValue());
    }

    @Test
    public void job02NewGameLoadsRoundOne() {
        // newGame goes through toTitle itself, so it works from any screen the earlier job left.
        GameHarness.newGame();
        assertEquals(1, ((Byte) get("round")).intValue());
        assertEquals("Chief", GameHarness.unit(1).name);
        // The round's units and script have been read: unit 10 exists with kind 1, and the event
        // list is not empty, or firstElement would throw.
        assertEquals(1, GameHarness.unit(10).kind);
        assertEquals(18, ((GameEvent) GameEvent.events.firstElement()).kind);
    }

    @Test
    public void job03StoryScrollsAndIsSkipped() {
        GameHarness.newGame();
        GameHarness.frames(3);
        assertTrue(Player.storyShown);
        assertSame(GameHarness.unit(10), Player.sentence);
        // storyTick falls by one each frame, so three frames lower it by exactly three.
        int tick = Player.storyTick;
        GameHarness.frames(3);
        assertEquals(tick - 3, Player.storyTick);
        // The skip loads round 2 within the one frame press runs, so the round is already 2 on the
        // next line.
        GameHarness.press('*');
        assertEquals(2, ((Byte) get("round")).intValue());
        assertFalse(Player.storyShown);

        GameHarness.newGame();
        GameHarness.frames(3);
        // The left soft key skips the story as '*' does.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(2, ((Byte) get("round")).intValue());

        // Left to run, the story ends by itself and round 2 follows.
        GameHarness.newGame();
        // The 400-frame limit gives the story time to run out on its own; reaching the board shows
        // round 2 was loaded.
        GameHarness.runUntilScreen(4, 400);
        assertEquals(2, ((Byte) get("round")).intValue());
    }

    @Test
    public void job04DialogueShowsSpeakerAndPages() {
        GameHarness.toRoundTwo();
        // The opening script starts only after round 2 is on the board, so its first box is
        // awaited here.
        GameHarness.waitForScript();
        GameHarness.frame();
        assertTrue(Player.showFace);
        assertSame(GameHarness.unit(1), Player.activePlayer);
        assertSame(GameHarness.unit(11), Player.sentence);
        // A page shows two lines, so the count rounds up: 5 lines give (5 + 1) / 2 = 3 pages, 4
        // lines give 2.
        int pages = (Player.lineCount + 1) / 2;
        assertTrue(pages > 1);
        // Each '5' moves lineIndex on by one page of two lines while the same words stay up; the
        // last page is left for after the loop.
        for (int page = 1; page < pages; page++) {
            GameHarness.press('5');
            assertEquals(page * 2, Player.lineIndex);
            assertSame(GameHarness.unit(11), Player.sentence);
        }
        // The last '5' closes these words; a frame later lineIndex is back at 0 and the script has
        // moved on to another sentence.
        GameHarness.press('5');
        GameHarness.frame();
        assertEquals(0, Player.lineIndex);
        assertNotSame(GameHarness.unit(11), Player.sentence);
    }

    @Test
    public void job05CursorCameraSelectionAndStatusBar() {
        GameHarness.toRoundTwo();
        // Option 0 is taken on the choice list, and finishOpening returns with no event holding
        // input back.
        GameHarness.finishOpening(0);
        int x = GameHarness.cursorX();
        int y = GameHarness.cursorY();
        // A raw key code of -4 moves the cursor one column right, as '6' does in moveCursorTo.
        GameHarness.press(-4);
        GameHarness.idle();
        assertEquals(x + 1, GameHarness.cursorX());
        // '2' moves the cursor up, so its row falls by one.
        GameHarness.press('2');
        GameHarness.idle();
        assertEquals(y - 1, GameHarness.cursorY());
        // getScreenX follows the cursor unit's pixels; cursorX shifts it right by 4, so cells are
        // 16 pixels wide, pixel 48 being cell 3.
        assertEquals(Player.cursorUnit.pixelX, Player.getScreenX());
        // The camera centres on the cursor where the map allows it.
        assertEquals(Math.max(0, Player.cursorUnit.pixelX - GameHarness.canvas.getWidth() / 2 + 8),
                ((Integer) GameHarness.getStatic("camX")).intValue());
        Player archer = GameHarness.unit(2);
        GameHarness.moveCursorTo(archer.cellX, archer.cellY);
        // Standing on a unit makes it currentTarget and fills statusText with its side, HP and Act
        // values.
        assertSame(archer, Player.currentTarget);
        assertEquals("Player/HP22 Act10", GameHarness.getStatic("statusText"));
        Player bandit = GameHarness.unit(5);
        GameHarness.moveCursorTo(bandit.cellX, bandit.cellY);
        assertEquals("Enemy/HP12 Act8", GameHarness.getStatic("statusText"));
    }

    @Test
    public void job06BattleMenuOffersWhatTheUnitCanDo() {
        GameHarness.toRoundTwo();
        GameHarness.finishOpening(0);
        // No enemy is next to the Chief at 3,12 with the Bandit at 5,9, so Attack is greyed and
        // the menu opens on Move, entry 1.
        GameHarness.openBattleMenu(GameHarness.unit(1));
        assertEquals(5, screen());
        assertEquals(Boolean.FALSE, GameHarness.getStatic("canAttack"));
        assertEquals(Boolean.TRUE, GameHarness.getStatic("canMove"));
        assertEquals(1, ((Byte) get("cursor")).intValue());
        // Up from Move skips the greyed Attack and wraps to Back.
        GameHarness.press('2');
        // From Move, '2' lands on Back at entry 4.
        assertEquals(4, ((Byte) get("cursor")).intValue());
        // Back returns to the board with actionMode 0, no action picked.
        GameHarness.press('5');
        assertEquals(4, screen());
        assertEquals(0, Player.actionMode);
    }

    @Test
    public void job07MoveWalksThePathAndCanBeUndone() {
        GameHarness.toRoundTwo();
        GameHarness.finishOpening(0);
        Player chief = GameHarness.unit(1);
        GameHarness.openBattleMenu(chief);
        GameHarness.choose(1);
        // Move sets actionMode 2; the next frame fills Player.tiles, indexed [column][row], with
        // the reach, a negative value marking a cell out of reach.
        assertEquals(2, Player.actionMode);
        GameHarness.frame();
        assertTrue(Player.tiles[4][10] >= 0);
        assertTrue(Player.tiles[5][10] < 0);
        // The cursor must stand on a cell of the reach; '5' there starts the walk.
        GameHarness.moveCursorTo(4, 10);
        GameHarness.press('5');
        Vector cells = new Vector();
        // Each distinct cell the Chief stands on is recorded frame by frame until the Attack/Rest
        // menu appears.
        for (int i = 0; i < 100 && screen() != 52; i++) {
            GameHarness.frame();
            String cell = chief.cellX + "," + chief.cellY;
            if (!cells.contains(cell)) {
                cells.addElement(cell);
            }
        }
        assertEquals(52, screen());
        // Start 3,12 and goal 4,10 are three cells apart, so at least three distinct cells, start
        // included, show a walk cell by cell and not a jump.
        assertEquals("4,10", cells.lastElement());
        assertTrue(cells.size() >= 3);
        // On the Attack/Rest menu the right soft key undoes the move: back to 3,12, all action
        // points restored and the board shown.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(3, chief.cellX);
        assertEquals(12, chief.cellY);
        assertEquals(chief.maxActionPoints, chief.actionPoints);
        assertEquals(4, screen());
    }

    /** Round 2 with the option taken: the Chief walks to the cell, up to the Attack/Rest menu. */
    private static Player walkChief(int option, int x, int y) {
        // Fails in runUntilScreen unless the cell lies inside the Chief's reach.
        GameHarness.toRoundTwo();
        GameHarness.finishOpening(option);
        Player chief = GameHarness.unit(1);
        GameHarness.openBattleMenu(chief);
        GameHarness.choose(1);
        GameHarness.moveCursorTo(x, y);
        GameHarness.press('5');
        GameHarness.runUntilScreen(52, 100);
        return chief;
    }

    /** Round 2 with Charge taken: the Chief walks next to the Bandit and strikes. */
    private static Player strikeBandit() {
        // With the Bandit now next to him, the Attack/Rest menu offers Attack.
        walkChief(0, 4, 10);
        assertEquals(Boolean.TRUE, GameHarness.getStatic("canAttack"));
        // The first '5' enters aiming, actionMode 3, with the Bandit picked as activePlayer; the
        // second '5' strikes it.
        GameHarness.press('5');
        assertEquals(3, Player.actionMode);
        Player bandit = GameHarness.unit(5);
        assertSame(bandit, Player.activePlayer);
        GameHarness.press('5');
        return bandit;
    }

    @Test
    public void job08AttackStrikesAndRemovesTheDefeated() {
        Player bandit = strikeBandit();
        // Power 12 + 3 from Charge, less the Bandit's defense 2.
        assertEquals(0, bandit.hp);
        // The hit's effects are spotted over up to 60 frames while the Bandit is still listed: a
        // kind 3 unit owned by the Chief, a kind 4 text tagged -13 (12 + 3 - 2 = 13, more than the
        // Bandit's 12 HP, while hp stops at 0), and a frame with the Bandit not alive.
        boolean projectile = false;
        boolean damageText = false;
        boolean blinked = false;
        boolean marker = false;
        for (int i = 0; i < 60 && Player.players.contains(bandit); i++) {
            GameHarness.frame();
            for (int j = 0; j < Player.players.size(); j++) {
                Player p = (Player) Player.players.elementAt(j);
                projectile |= p.kind == 3 && p.owner == GameHarness.unit(1);
                damageText |= p.kind == 4 && "-13".equals(p.tag);
            }
            blinked |= !bandit.alive;
        }
        assertTrue(projectile && damageText && blinked);
        // Once those effects have run the defeated unit is taken out of players.
        assertFalse(Player.players.contains(bandit));
        // A few more frames for a kind 3 unit of type 3 to turn up on the Bandit's old cell 5,9.
        for (int i = 0; i < 5 && !marker; i++) {
            Vector items = GameHarness.units(3);
            for (int j = 0; j < items.size(); j++) {
                Player p = (Player) items.elementAt(j);
                marker |= p.type == 3 && p.cellX == 5 && p.cellY == 9;
            }
            GameHarness.frame();
        }
        assertTrue(marker);
    }

    @Test
    public void job09RestEndAndPass() {
        GameHarness.toRoundTwo();
        GameHarness.finishOpening(0);
        Player chief = GameHarness.unit(1);
        // Lowered HP leaves room for Rest to heal: the Chief's 27 goes to 30 here, and the
        // Slinger's 10 to 15 below.
        chief.hp = 27;
        GameHarness.openBattleMenu(chief);
        GameHarness.choose(2);
        assertEquals(30, chief.hp);
        // Rest spends every action point; once input is free the cursor has moved on to the
        // Archer, the next unit able to act.
        assertEquals(0, chief.actionPoints);
        GameHarness.idle();
        assertSame(GameHarness.unit(2), Player.currentTarget);
        // '#' passes the turn on to the next ready unit.
        GameHarness.press('#');
        assertSame(GameHarness.unit(3), Player.currentTarget);
        Player slinger = GameHarness.unit(3);
        slinger.hp = 10;
        GameHarness.openBattleMenu(slinger);
        GameHarness.choose(2);
        assertEquals(15, slinger.hp);
        GameHarness.openBattleMenu(GameHarness.unit(2));
        // Entry 3 ends the side: the Archer's points drop to 0 and turnSide leaves the player's
        // side 0 for side 2.
        GameHarness.choose(3);
        assertEquals(0, GameHarness.unit(2).actionPoints);
        assertEquals(2, ((Byte) GameHarness.getStatic("turnSide")).intValue());
    }

    @Test
    public void job10ComputerSidesTakeTheirTurns() {
        GameHarness.toRoundTwo();
        GameHarness.finishOpening(0);
        // Positions before the turn, to see which way the computer sides moved.
        Player scout = GameHarness.unit(4);
        Player raider = GameHarness.unit(6);
        int scoutY = scout.cellY;
        int raiderX = raider.cellX;
        GameHarness.openBattleMenu(GameHarness.unit(1));
        // Entry 3 ends the player's side at once, with the Archer and Slinger still unused.
        GameHarness.choose(3);
        boolean enemyTurn = false;
        boolean playerTurn = false;
        // Frames until a sentence titled Player turn shows again; an Enemy Turn sentence must have
        // shown on the way, and the 2000 frames bound the loop.
        for (int i = 0; i < 2000 && !playerTurn; i++) {
            GameHarness.frame();
            if (Player.sentence != null) {
                enemyTurn |= "Enemy Turn".equals(Player.sentence.title);
                playerTurn |= Player.sentence.title.startsWith("Player turn");
            }
        }
        assertTrue(enemyTurn && playerTurn);
        // One full round of sides raises turnCount to 2 and gives turnSide back to the player's
        // side 0.
        assertEquals(2, Player.turnCount);
        assertEquals(0, ((Byte) GameHarness.getStatic("turnSide")).intValue());
        // The partner heads for the enemies and the enemies for the player's side.
        assertTrue(scout.cellY < scoutY);
        // The Raider has moved left, toward the player's units.
        assertTrue(raider.cellX < raiderX);
        // The Bowman, too close to the Archer in the map's corner, looks for a cell to shoot from.
        GameHarness.idle();
        // Archer and Bowman are set side by side in the top-left corner, and resetCellPositions is
        // run over players after the direct cell edits.
        Player archer = GameHarness.unit(2);
        Player bowman = GameHarness.unit(7);
        archer.cellX = 0;
        archer.cellY = 0;
        bowman.cellX = 1;
        bowman.cellY = 0;
        GameHarness.call("resetCellPositions", Player.players);
        endTurn();
        assertEquals(3, Player.turnCount);
        // The Bowman ends two steps from 0,0 counted as x + y, for example at 2,0 or 1,1, one step
        // further from the Archer than before.
        assertEquals(2, bowman.cellX + bowman.cellY);
    }

    /** The Chief ends the side; the computer sides play until the player's side is back, or the round ends. */
    private static void endTurn() {
        GameHarness.openBattleMenu(GameHarness.unit(1));
        GameHarness.choose(3);
        // Frames run until side 0 is back with no event holding input, or the screen leaves the
        // board on a round's result; 3000 frames bound it.
        for (int i = 0; i < 3000 && screen() == 4 && (((Byte) GameHarness.getStatic("turnSide")).intValue() != 0
                || ((Integer) GameHarness.call("countActive")).intValue() == 3); i++) {
            GameHarness.frame();
        }
    }

    @Test
    public void job11LevelScriptsRunAndTriggersReleaseTheirBlocks() {
        GameHarness.toRoundTwo();
        // goalId is set as soon as round 2 is loaded; job13 reads the goal's words from the unit
        // with this id.
        assertEquals(12, Player.goalId);
        boolean jumped = false;
        boolean followed = false;
        boolean highlighted = false;
        // While the opening runs up to its first box, three script steps are caught: the cursor
        // jumping to 11,4 with no active unit, the Bowman made activePlayer, and a 3-wide area
        // shown at 6,10.
        for (int i = 0; i < 200 && !Player.inDialogue; i++) {
            GameHarness.frame();
            jumped |= Player.activePlayer == null && Player.cursorUnit.cellX == 11 && Player.cursorUnit.cellY == 4;
            followed |= Player.activePlayer == GameHarness.unit(7);
            highlighted |= Player.showArea && Player.areaX == 6 && Player.areaY == 10 && Player.areaWidth == 3;
        }
        assertTrue(jumped && followed && highlighted);
        // The kind 24 route brought the cursor back to the Chief.
        assertEquals(3, Player.cursorUnit.cellX);
        assertEquals(12, Player.cursorUnit.cellY);
        GameHarness.closeDialogue();
        for (int i = 0; i < 100 && Player.choices == null; i++) {
            GameHarness.frame();
        }
        // '8' moves to the second option and '5' takes it; two frames let its block run.
        GameHarness.press('8');
        GameHarness.press('5');
        GameHarness.frames(2);
        // Hold the line: its block adds 5 HP and shows its words; Charge's block stays parked.
        Player chief = GameHarness.unit(1);
        assertEquals(35, chief.hp);
        // attack stays 12, so Charge's +3 was not given.
        assertEquals(12, chief.attack);
        assertTrue(shown(GameHarness.unit(16)));
        // The Scout walks in next to the Chief, which releases the Scout's words.
        GameHarness.waitForScript();
        // One frame so activePlayer and the Scout's cell are read after his words came up.
        GameHarness.frame();
        assertTrue(shown(GameHarness.unit(19)));
        assertSame(GameHarness.unit(4), Player.activePlayer);
        assertEquals(3, GameHarness.unit(4).cellX);
        assertEquals(11, GameHarness.unit(4).cellY);
        GameHarness.closeDialogue();
        GameHarness.idle();

        // Into the camp's area: its message.
        GameHarness.openBattleMenu(chief);
        // The Chief walks toward 6,12; the camp's message, unit 18, shows while he goes.
        GameHarness.choose(1);
        GameHarness.moveCursorTo(6, 12);
        GameHarness.press('5');
        assertTrue(waitFor(GameHarness.unit(18)));
        GameHarness.runUntilScreen(52, 100);
        // Entry 1 of the Attack/Rest menu ends the Chief's action; job14 finds him at 0 action
        // points after it.
        GameHarness.choose(1);

        // The Bandit hurt to 8 or less: it blinks and its message shows.
        Player bandit = GameHarness.unit(5);
        // hp is set directly; a later frame's check of the Bandit's HP releases its block.
        bandit.hp = 8;
        assertTrue(waitFor(GameHarness.unit(17)));

        // Past turn 2 the Bowman grows stronger.
        Player bowman = GameHarness.unit(7);
        // turnCount forced to 3 passes the check; the Bowman's attack then reads 9.
        Player.turnCount = 3;
        assertTrue(waitFor(GameHarness.unit(20)));
        assertEquals(9, bowman.attack);
    }

    private static boolean shown(Player text) {
        return Player.sentence == text;
    }

    /**
     * Up to 300 frames for that words unit to become the sentence; the result says whether it did.
     */
    private static boolean waitFor(Player text) {
        for (int i = 0; i < 300 && !shown(text); i++) {
            GameHarness.frame();
        }
        return shown(text);
    }

    private static void clearRoundTwo() {
        // Zeroing ids 5 to 7, all three enemies, wins round 2; the game passes screen 7, the one
        // newGame waits for, before round 3's board.
        GameHarness.toRoundTwo();
        GameHarness.finishOpening(0);
        for (int id = 5; id <= 7; id++) {
            GameHarness.unit(id).hp = 0;
        }
        GameHarness.runUntilScreen(7, 100);
        GameHarness.runUntilScreen(4, 100);
        assertEquals(3, ((Byte) get("round")).intValue());
    }

    @Test
    public void job12OutcomesOfTheRounds() {
        // All enemies down: the next round.
        clearRoundTwo();
        // Round 3: the boss falls, YOU WIN, then the title menu.
        GameHarness.unit(8).hp = 0;
        // Boss down: screen 11 with resultPhase 5 for a win, then the title menu with inMenu
        // false, not the in-game menu.
        GameHarness.runUntilScreen(11, 20);
        assertEquals(5, ((Byte) get("resultPhase")).intValue());
        GameHarness.runUntilScreen(2, 40);
        assertEquals(Boolean.FALSE, get("inMenu"));

        // Round 3 again: the turn limit passes, Game Over.
        clearRoundTwo();
        // At most six ended sides; the limit passes with turnCount at 4, and resultPhase 4 is the
        // same value as for the lost leader below.
        for (int turn = 0; turn < 6 && screen() != 11; turn++) {
            endTurn();
        }
        assertEquals(11, screen());
        assertEquals(4, ((Byte) get("resultPhase")).intValue());
        assertEquals(4, Player.turnCount);

        // The leader lost: Game Over. An enemy listed ahead of him does not hide him while he lives.
        GameHarness.toRoundTwo();
        // The Bandit is moved to the head of players; with the Chief still listed the board must
        // stay.
        GameHarness.finishOpening(0);
        Player bandit = GameHarness.unit(5);
        Player.players.removeElement(bandit);
        Player.players.insertElementAt(bandit, 0);
        GameHarness.frame();
        assertEquals(4, screen());
        // Removing the Chief from players counts as losing him, and the result shows a frame
        // later.
        Player.players.removeElement(GameHarness.unit(1));
        GameHarness.frame();
        assertEquals(11, screen());
        assertEquals(4, ((Byte) get("resultPhase")).intValue());
        GameHarness.runUntilScreen(2, 40);
    }

    @Test
    public void job13InGameMenu() {
        GameHarness.toRoundTwo();
        GameHarness.finishOpening(0);
        // On the board the left soft key opens the menu screen in its in-game form, inMenu true,
        // with the cursor on entry 0.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(2, screen());
        assertEquals(Boolean.TRUE, get("inMenu"));
        assertEquals(0, ((Byte) get("cursor")).intValue());
        // Entry 0 shows the goal, whose words come from the goalId unit; a second '5' hides it.
        GameHarness.press('5');
        assertTrue(Player.showGoal);
        assertEquals("Defeat all the raiders. The Chief must survive.", Player.findById(Player.goalId).title);
        GameHarness.press('5');
        assertFalse(Player.showGoal);
        // Five frames at most for the board to come back.
        GameHarness.runUntilScreen(4, 5);
        // Entry 1 of the in-game menu also returns to the board.
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.choose(1);
        GameHarness.runUntilScreen(4, 5);
    }

    @Test
    public void job14SaveAndLoadAfterARestart() {
        // Option 1, Hold the line, lifts the Chief to 35 HP; he walks to 4,11 and entry 1 spends
        // his points.
        Player chief = walkChief(1, 4, 11);
        GameHarness.choose(1);
        GameHarness.idle();
        // The event count once the script has settled, to compare after the load.
        int events = GameEvent.events.size();
        GameHarness.press(GameHarness.LEFT_SOFT);
        // Entry 2 saves: screen 8 shows, then the board returns with canContinue set.
        GameHarness.choose(2);
        assertEquals(8, screen());
        GameHarness.runUntilScreen(4, 40);
        assertEquals(Boolean.TRUE, get("canContinue"));

        // start() builds a new MIDlet and canvas, yet the in-memory record store still holds the
        // save, so Continue is offered.
        midlet = GameHarness.start();
        assertEquals(Boolean.TRUE, get("canContinue"));
        // With a save, '8' from New Game now stops on Load at 4.
        GameHarness.press('8');
        assertEquals(4, ((Byte) get("cursor")).intValue());
        GameHarness.press('5');
        GameHarness.runUntilScreen(4, 100);
        assertEquals(2, ((Byte) get("round")).intValue());
        chief = GameHarness.unit(1);
        assertEquals(4, chief.cellX);
        assertEquals(11, chief.cellY);
        assertEquals(35, chief.hp);
        assertEquals(0, chief.actionPoints);
        // The first 19 characters of unit 11's title, the Chief's opening words, show round 2's
        // texts were read back.
        assertEquals("Raiders have struck", GameHarness.unit(11).title.substring(0, 19));
        // The saved script goes on: the parked blocks and the triggers are back.
        assertEquals(events, GameEvent.events.size());
    }

    @Test
    public void job15HelpAndAboutForms() throws Exception {
        GameHarness.toTitle();
        Display display = Display.getDisplay(midlet);
        String[] titles = {"Help", "About"};
        for (int i = 0; i < titles.length; i++) {
            // Help is entry 5 and About entry 6.
            GameHarness.choose(5 + i);
            // MicroEmulator switches the shown screen on its own thread.
            for (int wait = 0; wait < 200 && display.getCurrent() == GameHarness.canvas; wait++) {
                // The form appears after a short wait; 200 sleeps of 10 ms bound it.
                Thread.sleep(10);
            }
            Displayable form = display.getCurrent();
            assertTrue(form instanceof Form);
            assertEquals(titles[i], form.getTitle());
            // backCommand is handed straight to the canvas's commandAction, as a press of Back
            // would be; the title menu must come back.
            Command back = (Command) GameHarness.getStatic("backCommand");
            assertEquals("Back", back.getLabel());
            GameHarness.canvas.commandAction(back, form);
            assertEquals(2, screen());
            for (int wait = 0; wait < 200 && display.getCurrent() != GameHarness.canvas; wait++) {
                Thread.sleep(10);
            }
            assertSame(GameHarness.canvas, display.getCurrent());
        }
    }

    @Test
    public void job16ExitDestroysTheMidlet() throws Exception {
        GameHarness.toTitle();
        // Entry 7 is Exit.
        GameHarness.choose(7);
        // Exit clears GameMidlet's static instance and sets the MIDlet base class's private
        // destroyed flag; both are read by reflection.
        java.lang.reflect.Field instance = GameMidlet.class.getDeclaredField("instance");
        instance.setAccessible(true);
        assertNull(instance.get(null));
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertEquals(Boolean.TRUE, destroyed.get(midlet));
    }
}
