/*
 * Runs the scripted events of a tactics map from three shared static queues. loadAll fills events
 * from ten-byte records, fromBytes and readFrom map each record's raw fields onto the fields its
 * kind uses, and execute runs one frame of work by dispatching on kind to a run method. Most run
 * methods first count delay down by one per call, then act on static state in Player. An event
 * ends by adding itself to finished, and events it creates go to pending. Delays also serve as
 * gates: dialogue and choice push waiting delays up by one per frame to hold them, while choice,
 * condition, area, adjacency and turn events subtract groupBase from delays in a 100-wide block,
 * releasing events parked at large delays.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

// Scripted game event; the static vectors serve as the event queue
public class GameEvent {
	/**
	 * Loaded by loadAll; run methods read and shift the delays of these elements when they hold
	 * back or release groups.
	 */
	public static Vector events = new Vector();   // to process
	/**
	 * Events created during a run, such as attack moves, damage text bounces and cursor legs, are
	 * queued here rather than put straight into events.
	 */
	public static Vector pending = new Vector();  // to add after completion
	public static Vector finished = new Vector(); // to remove

	// kind of event
	public int kind;

	// raw values of the stored record
	private short initDelay;
	/**
	 * Second short of a record; depending on kind it becomes remaining, groupBase, setValue or
	 * outcome.
	 */
	private short initCount;
	/**
	 * Four single-byte arguments whose meaning depends on kind, as mapped in readFrom.
	 */
	private byte argA, argB, argC, argD;

	// event types
	public static final int TYPE_BLINK = 1;
	public static final int TYPE_MOVE_STEPS = 2;
	public static final int TYPE_SPAWN = 3;
	public static final int TYPE_FOLLOW = 4;
	public static final int TYPE_CURSOR_CELL = 5;
	public static final int TYPE_CURSOR_MOVE = 6;
	public static final int TYPE_DIALOGUE = 7;
	public static final int TYPE_DAMAGE = 8;
	public static final int TYPE_ATTACK_A = 10;
	public static final int TYPE_ATTACK_B = 11;
	public static final int TYPE_ATTACK_C = 12;
	public static final int TYPE_MOVE = 13;
	public static final int TYPE_CHOICE = 14;
	public static final int TYPE_CONDITION = 16;
	public static final int TYPE_CHANGE_PROPERTY = 17;
	public static final int TYPE_STORY = 18;
	public static final int TYPE_HIGHLIGHT = 19;
	public static final int TYPE_AREA = 20;
	public static final int TYPE_ADJACENT = 21;
	public static final int TYPE_TURN = 22;
	public static final int TYPE_OUTCOME = 23;
	public static final int TYPE_CURSOR_TO_UNIT = 24;
	public static final int TYPE_GOAL = 25;

	// waiting time
	public int delay;

	/**
	 * Unit acted on by blink, follow, the dialogue speaker and the cursor-to-unit target.
	 */
	private Player tile = null;
	public int remaining = 0;          // counter (per frame / per cell)
	public static final int DEFAULT_FLAG = 1;

	// for movement
	public static final int DEFAULT_SPEED = 1;
	/**
	 * Blink phase bounds: step runs from cycleLength - 1 down to -cycleMin, and the unit is shown
	 * while step is not negative.
	 */
	public int cycleLength = DEFAULT_SPEED;
	public int cycleMin = DEFAULT_SPEED;
	/**
	 * Shared counter: index into STEP_DELTAS for the spawn bounce, frame within a cell for
	 * movement, and phase for blink.
	 */
	public int step = 0;
	/**
	 * Set to 1 once runDamage has spawned its text, so the text appears only once.
	 */
	int started = 0;
	/**
	 * Pixel offsets of the spawn bounce, one per frame; they sum to 0, so the unit ends at its
	 * starting height after ten frames.
	 */
	public static final int[] STEP_DELTAS = 
		new int[] {-5, -3, -1, 0, 0, 1, 3, 5, 0, 0};
	/**
	 * Running sum of the offsets applied so far; back to 0 when the bounce ends.
	 */
	public int totalMoved = 0;
	public int distance;        // distance in cells

	/**
	 * Filled by computeSteps: halfSteps is the frame within a cell at which the cell coordinate
	 * changes, stepCount the frames per cell, stepSize the pixels per frame and stepMajor the
	 * cells moved at that frame.
	 */
	int halfSteps;
	int stepCount;
	int stepSize;
	int stepMajor;

	public boolean initialized = false;

	/**
	 * Target cell for TYPE_CURSOR_CELL.
	 */
	byte destX; byte destY;

	/**
	 * Unit published as Player.sentence by dialogue and story events.
	 */
	private Player sentence = null;

	// moving unit
	Player subject = null;

	/**
	 * 0 up, 1 right, 2 down, 3 left, as used by advanceStep and runAttack.
	 */
	byte direction;
	/**
	 * Damage shown by runDamage, where 0 or less shows Miss; also passed to the attack projectile
	 * unit.
	 */
	byte amount;

	// busy flag
	boolean busy;

   	/**
   	 * Cells the attack projectile travels; runAttack sets it to 1 for every attack kind, and the
   	 * move gets twice that many frames.
   	 */
   	public static int lastStep;

   	// id of the first unit of a group
   	int firstIndex;

   	// how many units are in the group
   	int groupSize;

   	/**
   	 * Rectangle for highlight and area events; runArea tests cellX against rangeH and cellY
   	 * against rangeW.
   	 */
   	public int rangeX; public int rangeY; public int rangeW; public int rangeH;

   	/**
   	 * Property lookup: unitId and subTile select the value, compareOp picks the test against
   	 * compareValue.
   	 */
   	int subTile; int unitId; int compareOp; int compareValue;

   	boolean matched;

   	/**
   	 * runChangeProperty writes only when this is 0; any other value ends the event with no change.
   	 */
   	int flagAction;

   	/**
   	 * Amount that runChangeProperty adds to the property.
   	 */
   	int setValue;

   	/**
   	 * Copied to Player.outcome by runOutcome.
   	 */
   	int outcome;

	// second unit for adjacency checks
	private int otherTileId;

   	// base of the delay range of an activation group
   	private int groupBase;

	/**
	 * threshold is the turn count runTurn must exceed; endTime is the delay of the second cursor
	 * leg, set by computeRoute.
	 */
	private int threshold; int endTime;

	// second leg of a route
	byte secondDir; byte secondDist; byte secondLen;

	private static final int DEFAULT_STATE = 1;

	/**
	 * Copied to Player.goalId by runGoal; readFrom replaces this default with argA.
	 */
	public int goalId = 51;

	/**
	 * Generic constructor: stores the unit as tile and the last argument as the remaining counter,
	 * with no further setup.
	 */
	public GameEvent(int i, int delay, Player arg3, int arg4) {
        kind = i;
        this.delay = delay;
        tile = arg3;
        remaining = arg4;
	}

	// Constructor for spawns.
	public GameEvent (int kind, int delay, Player entity) {
		this.kind = kind;
	    // Only TYPE_SPAWN and TYPE_CURSOR_TO_UNIT store delay and the unit; any other kind keeps
	    // delay 0 and no unit.
	    switch (this.kind) {
	        case TYPE_SPAWN:
	        	this.delay = delay;
	        	subject = entity;
	        	step = 0;
	            break;
	        case TYPE_CURSOR_TO_UNIT:
	        	this.delay = delay;
	        	tile = entity;
	            break;
	    }
	}

	/**
	 * Movement constructor: arg4 is the direction, end the number of cells and len the frame
	 * count; len must be positive when end is non-zero, since computeSteps divides by it.
	 */
	public GameEvent(int i, int delay, Player arg3, byte arg4, int end, int len) {
    	kind = i;
        this.delay = delay;
        subject = arg3;
        direction = arg4;
        distance = end;
        remaining = len;
        computeSteps();
	}

	/**
	 * Stores only the delay and the second unit as tile.
	 */
	public GameEvent(int i, int delay, Player target, Player who) {
        kind = i;

        this.delay = delay;
        tile = who;
	}

    /**
     * Fills the cursor target cell for TYPE_CURSOR_CELL, or the attacker, direction and damage for
     * the three attack kinds; any other kind keeps only kind.
     */
    public GameEvent(int i, int delay, Player target, byte arg3, byte arg4) {
        kind = i;
        switch (this.kind) {
            case TYPE_CURSOR_CELL:
            	this.delay = delay;
            	destX = arg3;
            	destY = arg4;
                break;

            case TYPE_ATTACK_A:
            case TYPE_ATTACK_B:
            case TYPE_ATTACK_C:
            	direction = 0; busy = false; amount = 10;
            	this.delay = delay;
            	subject = target;
            	direction = arg3;
            	amount = arg4;
                break;
        }
    }

    /**
     * Dialogue constructor: who is the speaker, el the sentence unit and pct the frame count used
     * when either of them is null.
     */
    public GameEvent(int kind, int delay, Player who, Player el, int pct) {
        this.kind = kind;
        this.delay = delay;
        this.tile = who;
        remaining = pct;
        sentence = el;
    }

    /**
     * Bare event for fromBytes; readFrom then fills delay and the kind's fields.
     */
    public GameEvent(int kind) {
        this.kind = kind;
    }

    /**
     * Splits a move of distance cells over remaining frames, at 16 pixels per cell, into the
     * per-frame values advanceStep uses.
     */
    public void computeSteps() {
        // No distance: stepSize 0 keeps the pixels still, and since step wraps to 0 at stepCount 1
        // it never equals halfSteps 1, so the cell never changes.
        if (distance == 0) {
        	step = 0; halfSteps = 1; stepCount = 1; stepSize = 0; stepMajor = 0;
        } else if (distance > remaining) {
        	stepSize = distance * 16 / remaining;
        	stepCount = 1; halfSteps = 0; step = 0;
        	stepMajor = distance / remaining;
        } else {
        	// Frames are rounded down to a multiple of the cell count so every cell gets the same
        	// number. Example distance 3, remaining 10: remaining becomes 9, stepCount 3,
        	// halfSteps 1, stepSize 16 / 3 = 5.
        	if (remaining % distance != 0) remaining = remaining - remaining % distance;
        	if (remaining < distance) remaining = distance;
        	step = 0;
        	stepCount = remaining / distance;                               // frames per cell
        	halfSteps = stepCount >> 1;
        	stepSize = 16 / stepCount;
        	stepMajor = 1;
        }
    }

    /**
     * Moves subject by one frame and reports completion; callers such as runMoveStep act on the
     * returned true.
     */
    public boolean advanceStep() {  // true if finished
        // Already used up: finish without moving.
        if (remaining <= 0) {
        	finished.addElement(this);
        	return true;
        }
        if (delay > 0) {
            delay--;
            if (remaining <= 0) {
    			finished.addElement(this);
    			return true;
    		}
            return false;
        }
        subject.facing = direction;
        // 0 = up, 1 = right, 2 = down, 3 = left; the cell changes halfway
        switch (direction) {
            case 0:
            	subject.pixelY -= stepSize;
            	if (step == halfSteps)
            		subject.cellY -= stepMajor;
            	break;
            case 1:
            	subject.pixelX += stepSize;
            	if (step == halfSteps)
            		subject.cellX += stepMajor;
    			break;
            case 2:
            	subject.pixelY += stepSize;
            	if (step == halfSteps)
            		subject.cellY += stepMajor;
            	break;
            case 3:
            	subject.pixelX -= stepSize;
            	if (step == halfSteps)
            		subject.cellX -= stepMajor;
            	break;
        }

        // step counts frames within a cell and wraps at stepCount, so the cell change at halfSteps
        // happens once per cell. Example stepCount 4, halfSteps 2: the cell changes on the third
        // frame of each four.
        step++;
        if (step >= stepCount) step = 0;
        remaining--;

        // For units of kind 0, extra becomes 1 - extra whenever remaining is even, so a 0/1 value
        // alternates every second frame.
        if ((remaining & 1) == 0 && subject.kind == 0) {
        	subject.extra = 1 - subject.extra;
        }
        if (remaining <= 0) {
			finished.addElement(this);
			return true;
		}
        return false;
    }

    /**
     * Moves the subject like advanceStep, but on the first active frame first puts the cursor on
     * the active player's cell.
     */
    public void runCursorMove() {
        if (delay > 0) {
            delay--;
            if (remaining <= 0) {
    			finished.addElement(this);
    			return;
    		}
            return;
        }
        // initialized makes this placement happen only once, before the first step.
        if (initialized == false) {
            if (Player.activePlayer != null) {
                Player.setCursorCellInt(Player.activePlayer.cellX, Player.activePlayer.cellY);
            }
            initialized = true;
        }
        if (advanceStep()) finished.addElement(this);
    }

    /**
     * One-shot: after the delay, Player.followUnit(tile) runs once and the event ends.
     */
    public void runFollow() {
        if (delay > 0) {
            delay--;
        } else {
            Player.followUnit(tile);
            finished.addElement(this);
        }
    }

    public void runCursorCell() {
        if (delay > 0) {
            delay--;
        } else {
            Player.setCursorCell(destX, destY);
            finished.addElement(this);
        }
    }

    /**
     * Shows a speaker and sentence until Player.confirmed is set, or, when either is missing,
     * counts remaining down and then clears the sentence.
     */
    public void runDialogue() {
        if (delay > 0) {
            delay--;
            return;
        }

        // Each active frame makes the speaker the active player and flips its extra value.
        if (tile != null) {
        	Player.activePlayer = tile;
        	tile.extra = 1 - tile.extra;
        }
        if (sentence != null) {
            Player.sentence = sentence;
        }
        if (tile != null && sentence != null) {
            Player.showFace = true;
            // While unconfirmed the event stays in events and repeats all of this each frame.
            if (!Player.confirmed) {
            	Player.inDialogue = true;
            	// hold back every waiting event while this runs
            	Enumeration en = events.elements();
                while (en.hasMoreElements()) {
                    GameEvent event0 = (GameEvent)en.nextElement();
                    // Delays of 10000 and above are left alone; each held event gains one per
                    // frame here, matching the one it loses in its own countdown.
                    if (event0.delay < 10000 && event0.delay > 0) event0.delay = event0.delay + 1;
                }
            } else {
            	// With confirmed set, the selection is cleared and the shared Player state is reset
            	// before the event finishes.
            	Player.sentence = null;
            	sentence = null;

                Player.confirmed = false;
                Player.inDialogue = false;
                Player.lineIndex = 0;
                finished.addElement(this);
                return;
            }
        } else {
        	Player.showFace = false;

        	// With no pair, the event counts down and ends when remaining reaches 1 or less.
        	remaining--;
        	if (remaining <= 1) {
        		Player.sentence = null;
        		sentence = null;
        		finished.addElement(this);
        	}
        }
	}

    /**
     * Gate: after the delay, checks every frame whether units unitId and otherTileId are at most
     * one cell apart, then releases the group at groupBase.
     */
    public void runAdjacent() {
        if (delay > 0) {
            delay--;
            return;
        }
        Player enemy1 = Player.findById(unitId);
        // A missing unit ends the event without releasing the group.
        if (enemy1 == null) {
        	finished.addElement(this);
            return;
        }
        Player enemy2 = Player.findById(otherTileId);
        if (enemy2 == null) {
        	finished.addElement(this);
            return;
        }

        int xDelta = enemy1.cellX - enemy2.cellX;
        if (xDelta < 0) xDelta = -xDelta;

        int yDelta = enemy1.cellY - enemy2.cellY;
        if (yDelta < 0) yDelta = -yDelta;

        // Manhattan distance. Example (2,3) and (3,3): d = 1, so the group is released; (2,3) and
        // (3,4) give d = 2 and keep waiting.
        int d = xDelta + yDelta;
        if (d <= 1) {          
            // rebase to parent activation group
        	Enumeration en = events.elements();
            while (en.hasMoreElements()) {
                GameEvent event0 = (GameEvent)en.nextElement();
                // Only delays in groupBase..groupBase + 99 shift. Example groupBase 500: delay 503
                // becomes 3 and runs three frames later, while 603 is untouched.
                if (event0.delay >= groupBase && event0.delay < groupBase + 100) {
                	event0.delay = event0.delay - groupBase;
                }
            }

        	finished.addElement(this);

            return;
        }
        // not adjacent yet: check again next time
    }

	// Bounces the subject along STEP_DELTAS.
	public void runMove() {
        if (delay > 0) {
            delay--;
            return;
        }
        // Plays STEP_DELTAS once, one entry per frame. On the last entry the subject is handed to
        // removedPlayers.
        if (this.step >= STEP_DELTAS.length) {
        	finished.addElement(this);
            return;
        }
        this.totalMoved += STEP_DELTAS[this.step];
        subject.pixelY += STEP_DELTAS[this.step];
        step++;
        if (step >= STEP_DELTAS.length) {
        	Player.removedPlayers.addElement(subject);
        	finished.addElement(this);
            return;
        }
	}

	/**
	 * Handles TYPE_MOVE: when the move ends its subject goes to Player.removedPlayers, which
	 * removes temporary units such as the attack projectile and the death effect.
	 */
	public void runMoveStep() {
        if (advanceStep()) {
			Player.removedPlayers.addElement(subject);
		}
	}

	/**
	 * Runs once: busy is set on the first active frame, so a later call only finishes the event.
	 */
	public void runAttack(int type) {
		if (busy) {
			finished.addElement(this);
			return;
		}

        if (delay > 0) {
            delay--;
            return;
        }
        busy = true;

        // start next to the attacked unit, on the side given by the direction
        byte x = subject.attackTarget.cellX;           
        byte y = subject.attackTarget.cellY;           
        // Example direction 0 (up) with the target at (4,4): the projectile starts at (4,5) and
        // moves up onto the target.
        if (this.direction == 0)
            y = (byte)(y + 1);
        else if (this.direction == 1)
        	x = (byte)(x - 1);
        else if (this.direction == 2)
            y = (byte)(y - 1);
        else if (this.direction == 3)
            x = (byte)(x + 1);

		int i;
		// The attack kind picks the projectile's type byte, 0, 1 or 2; all three travel one cell.
		switch (type) {
			case TYPE_ATTACK_B:
				i = 1;
				lastStep = 1;
				break;
			case TYPE_ATTACK_C:
				i = 2;
				lastStep = 1;
				break;
			default:
				i = 0;
				lastStep = 1;
				break;
		}
		Player p1 = new Player(Player.nextId(), (byte)i, x, y, 
				amount, subject);

        p1.facing = direction;
		// Move of lastStep cells over lastStep << 1 frames: 1 cell in 2 frames gives stepCount 2,
		// stepSize 8 and the cell change on the second frame.
		GameEvent moveEvent = new GameEvent(TYPE_MOVE, 0, p1, this.direction, lastStep, lastStep << 1);
		Player.addedPlayers.addElement(p1);
		pending.addElement(moveEvent);

		finished.addElement(this);
        return;
	}

	/**
	 * Toggles tile.alive by a phase counter. With the defaults cycleLength 1 and cycleMin 1, step
	 * goes 0, -1 (hidden), -2 reset to 0 (shown), -1 (hidden), so the unit blinks every frame.
	 */
	public void runBlink() {
        if (this.delay > 0) {
            this.delay -= 1;
            if (this.remaining <= 0) {
    			finished.addElement(this);
    		}
            return;
        }
        this.remaining -= 1;
        step--;
        if (step < -this.cycleMin) {
            this.step = this.cycleLength - 1;
        }
        if (step < 0) {
        	tile.alive = false;
            // The last frame leaves the unit alive in both branches.
            if (this.remaining <= 0) {
            	tile.alive = true;
            	finished.addElement(this);
            }
        } else {
        	tile.alive = true;
        	if (this.remaining <= 0) {
    			finished.addElement(this);
    		}
        }
	}

	// Shows the damage text, then removes a defeated subject.
	public void runDamage() {
        if (this.delay > 0) {
            this.delay -= 1;
            return;
        }
        // remaining counts active frames from the first one; the byte constructor starts it at
        // STEP_DELTAS.length.
        this.remaining -= 1;
        if (started == 0) {
        	started = 1;
        	String text;
        	if (amount > 0)
        		text = "-" + amount;
    		else
    			text = "Miss";

            Player p = new Player(Player.nextId(), 
            		this.subject.cellX, this.subject.cellY, text); 
            // The text unit bounces through runMove and is handed to removedPlayers when the
            // bounce ends.
            GameEvent event0 = new GameEvent(TYPE_SPAWN, 0, p);

			Player.addedPlayers.addElement(p);

			GameEvent.pending.addElement(event0);
        	return;
        }
        // A subject that still has hp ends the event here.
        if (this.subject.hp > 0) {
        	finished.addElement(this);
        	return;
        }
        
        if (this.remaining > 0) {

            if (this.remaining <= 0) {
            	finished.addElement(this);
            }
            return;
        }
        // Defeated subject: once remaining reaches 0 the event finishes, a type 3 unit is placed
        // on the subject's cell and the subject leaves Player.players.
        if (this.subject.hp <= 0) {
        	if (this.remaining <= 0) {
        		finished.addElement(this);
            }
            this.delay = STEP_DELTAS.length;
            Player play = new Player(Player.nextId(), (byte)3, 
            	subject.cellX, subject.cellY,
            	(byte)0, subject);

			Player.addedPlayers.addElement(play);

            // Zero-cell move with delay 4 and one frame: it counts down four frames, moves nothing
            // on the fifth and ends, and runMoveStep then removes the effect unit.
            GameEvent event = new GameEvent(TYPE_MOVE, 4, play, (byte)0, 0, 1);
            
            pending.addElement(event);
            Player.players.removeElement(this.subject);
        } else {
        	finished.addElement(this);
        	return;
        }
	}

	/**
	 * Menu gate: until Player.confirmed is set it rebuilds Player.choices from units
	 * firstIndex..firstIndex + groupSize - 1 every frame and holds waiting events; after
	 * confirmation it releases only the chosen slot's block.
	 */
	public void runChoice() {
        if (this.delay > 0) {
            this.delay -= 1;
        } else {
        	if (!Player.confirmed) {
        		Player.choiceCount = this.groupSize;
        		Player.inDialogue = true;
        		
        		Player.choices = 
        			new Player[this.groupSize];
        		
        		for (int i = 0; i < this.groupSize; i++) {
					Player.choices[i] = 
						Player.findById(firstIndex + i);
				}

        		// hold back every waiting event while this runs
        		Enumeration en = events.elements();
                while (en.hasMoreElements()) {
                    GameEvent event0 = (GameEvent)en.nextElement();
                    if (event0.delay < 10000 && event0.delay > 0)
                    	event0.delay = event0.delay + 1;
                }
        	} else {
        		Player.choices = null;
        		
                Player.confirmed = false;
                Player.inDialogue = false;
                
                // release the events of the chosen slot
                Enumeration en = events.elements();
                // Each slot owns a block of 100 delays. Example: groupBase 1000 and choiceIndex 2
                // give first = 1200, so delays 1200..1299 become 0..99. Other choices' blocks stay
                // parked.
                int first = this.groupBase + 100 * Player.choiceIndex;
                Player.choiceIndex = 0;
                while (en.hasMoreElements()) {
                    GameEvent event0 = (GameEvent)en.nextElement();
                    if (event0.delay >= groupBase  && event0.delay < groupBase + 100 *
                    		Player.choiceCount
                    && event0.delay >= first  && event0.delay < first + 100) { 
                    	event0.delay = event0.delay - first; 
                    }
                }
                // The range test above reads choiceCount, so it is reset only after the loop.
                Player.choiceCount = 0;
                
                finished.addElement(this);
            }
        }
	}

	/**
	 * Shows sentence for remaining frames, publishing the countdown as Player.storyTick; the last
	 * frame clears all story state.
	 */
	public void runStory() {
        if (this.delay > 0) {
            this.delay -= 1;
        } else {
            Player p = sentence;
            if (p != null) {
            	Player.sentence = p;
            	Player.storyShown = true;
            } else {
            	System.out.println("BUG: sentence is null");
            }
            // storyLength keeps the largest count seen, so display progress can be measured
            // against it.
            if (Player.storyLength < this.remaining)
            	Player.storyLength = this.remaining;
            
            this.remaining -= 1;
            Player.storyTick = this.remaining;
            if (this.remaining <= 0) {
            	
            	this.sentence = null;
            	Player.sentence = null;
            	Player.storyShown = false;
            	Player.storyLength = 0;

            	finished.addElement(this);
            }
        }
	}

	/**
	 * Example remaining 3: the area is shown on the first two active frames and hidden on the
	 * third.
	 */
	public void runHighlight() {
        if (this.delay > 0) {
            this.delay -= 1;
            if (this.remaining <= 0) {
    			finished.addElement(this);
    		}
            return;
        }
        // The view is rewritten every active frame until remaining runs out; then showArea is
        // cleared.
        Player.showArea = true;
        Player.areaHeight = rangeH;
        Player.areaWidth = rangeW;
        Player.areaX = rangeX;
        Player.areaY = rangeY;

        this.remaining -= 1;
        if (remaining <= 0) {
        	Player.showArea = false;
        	finished.addElement(this);
        	return;
        }
        if (this.remaining <= 0) {
			finished.addElement(this);
		}
	}

	/**
	 * Gate on a unit property: rechecked every frame after the delay until the comparison holds,
	 * then the group at groupBase is released.
	 */
	public void runCondition() {
        if (this.delay > 0) {
            this.delay -= 1;
            return;
        }
        int value = Player.getProperty(unitId, subTile);
        // A result of 999 from getProperty ends the event without releasing the group.
        if (value == 999) {
        	finished.addElement(this);
            return;
        }
        this.matched = false;
        // compareOp 0..5 means ==, !=, >=, <=, >, <; any other value never matches, so the event
        // keeps waiting. Example value 3, compareOp 2, compareValue 2: 3 >= 2 matches.
        switch (compareOp) {
	        case 0:
	        	if (value == compareValue) matched = true;
	        	break;
	        case 1:
	        	if (value != compareValue) matched = true;
	        	break;
	        case 2:
	        	if (value >= compareValue) matched = true;
	        	break;
	        case 3:
	        	if (value <= compareValue) matched = true;
	        	break;
	        case 4:
	        	if (value > compareValue) matched = true;
	        	break;
	        case 5:
	        	if (value < compareValue) matched = true;
	        	break;
        }
        if (matched) {
            // rebase to parent activation group
        	Enumeration en = events.elements();
            while (en.hasMoreElements()) {
                GameEvent event0 = (GameEvent)en.nextElement();
                if (event0.delay >= groupBase && event0.delay < groupBase + 100) {
                	event0.delay = event0.delay - groupBase;
                }
            }
            finished.addElement(this);
        } else {
        	return;
        }
	}

	/**
	 * One-shot after the delay; the group and delays of other events are not touched.
	 */
	public void runChangeProperty() {
        if (delay > 0) {
            delay--;
            return;
        }

        if (flagAction == 0) {
        	Player.addToProperty(unitId, subTile, setValue);
        }
        finished.addElement(this);
	}

	public void runOutcome() {
        if (delay > 0) {
            delay--;
            return;
        }
        finished.addElement(this);

        Player.outcome = outcome;
	}    

	/**
	 * Gate: waits until unit unitId is inside the area, then releases the group at groupBase; a
	 * missing unit ends it unreleased.
	 */
	public void runArea() {
        if (delay > 0) {
            delay--;
            return;
        }
        Player enemy = Player.findById(unitId);
        if (enemy == null) {
        	finished.addElement(this);
            return;
        }
        // Example size byte 35 from readFrom gives rangeH 3 and rangeW 5: cellX must lie in
        // rangeX..rangeX + 2 and cellY in rangeY..rangeY + 4.
        if (enemy.cellX >= rangeX && enemy.cellX < rangeX + rangeH) {
            if (enemy.cellY >= rangeY && enemy.cellY < rangeY + rangeW) {
                // rebase to parent activation group
            	Enumeration en = events.elements();
                while (en.hasMoreElements()) {
                    GameEvent event0 = (GameEvent)en.nextElement();
                    if (event0.delay >= groupBase && event0.delay < groupBase + 100) {
                    	event0.delay = event0.delay - groupBase;
                    }
                }
            	finished.addElement(this);
                return;
            }
        }
        // outside the area: check again next time
	}    

	public void runTurn() {
        if (this.delay > 0) {
            this.delay -= 1;
            return;
        }
        // Strictly greater: turnCount equal to threshold does not release the group.
        if (Player.turnCount > this.threshold) {
            // rebase to parent activation group
        	Enumeration en = events.elements();
            while (en.hasMoreElements()) {
                GameEvent event0 = (GameEvent)en.nextElement();
                if (event0.delay >= groupBase && event0.delay < groupBase + 100) {
                	event0.delay = event0.delay - groupBase;
                }
            }
            finished.addElement(this);
        }
	}

	// Moves the override unit to the tile: first horizontally, then vertically.
	public void runCursorToUnit() {
        if (this.delay > 0) {
            this.delay -= 1;
            return;
        }

    	// delay is 0 here, so endTime is just the first leg's frame count and the second leg
    	// starts as the first one ends.
    	computeRoute();
        
        // Both legs move one cell per frame: with distance equal to frames, computeSteps gives
        // stepCount 1, stepSize 16 and a cell change every frame.
        GameEvent event = new GameEvent(TYPE_CURSOR_MOVE, this.delay, 
        		Player.cursorUnit, direction, distance, remaining);
        
        GameEvent event2 = new GameEvent(TYPE_CURSOR_MOVE, this.endTime, Player.cursorUnit, secondDir, secondDist, secondLen);
        pending.addElement(event);
        pending.addElement(event2);
        finished.addElement(this);
	}

	/**
	 * The local tile is the cursor unit and this.tile the target. Example cursor (5,2), target
	 * (2,4): xDelta 3 gives a left leg of 3 cells in 3 frames and endTime 3; yDelta -2 gives a
	 * down leg of 2 cells.
	 */
	private void computeRoute() {
        Player tile = Player.cursorUnit;
        int xDelta = tile.cellX - this.tile.cellX;
        int yDelta = tile.cellY - this.tile.cellY;

        // directions: 0 = up, 1 = right, 2 = down, 3 = left
        if (xDelta > 0) {
        	direction = 3;
            distance = (byte)xDelta; remaining = (byte)(distance * 1);
        } else if (xDelta < 0) {
        	direction = 1;
        	distance = (byte)-xDelta; remaining = (byte)(distance * 1);
        }
        endTime = this.delay + remaining;

        if (yDelta > 0) {
        	secondDir = 0;
        	secondDist = (byte)yDelta; secondLen = (byte)(secondDist * 1);
        } else if (yDelta < 0) {
        	secondDir = 2;
        	secondDist = (byte)-yDelta; secondLen = (byte)(secondDist * 1);
        }
	}    

	public void runGoal() {
        if (this.delay > 0) {
            this.delay -= 1;
            return;
        }
        Player.goalId = this.goalId;
        finished.addElement(this);
	}


	/**
	 * Damage constructor: subject and amount, with remaining set to STEP_DELTAS.length frames.
	 */
	public GameEvent(int i, int delay, Player arg3, byte arg4) {
    	kind = i;
        this.delay = delay;
        subject = arg3;
        amount = arg4;
        remaining = STEP_DELTAS.length;
	}

	/**
	 * Writes the ten-byte record layout that loadAll reads: kind, two big-endian shorts, the four
	 * argument bytes and a zero pad byte; the first short is taken from delay. Write errors are
	 * only printed.
	 */
	public void writeTo(DataOutputStream out) {
		try {
			out.writeByte((byte) kind);
			out.writeShort(delay);
			out.writeShort(initCount);
			out.writeByte(argA);
			out.writeByte(argB);
			out.writeByte(argC);
			out.writeByte(argD);
			out.writeByte(0);
		} catch (Exception ex) {
			System.out.println("error Player.toByte: " + ex);
		}
	}

	/**
	 * bytes[0] picks the kind and bytes 1..9 go to readFrom, which uses the first eight and leaves
	 * the pad byte; bytes must hold at least ten entries.
	 */
	public static GameEvent fromBytes(byte[] bytes) {

		GameEvent obj = null;
		
		byte state = bytes[0];
		
		try {
			obj = new GameEvent(state);
		} catch (Exception ex) {
			System.out.println("BUG: classList newInstane " + ex);
		}
		
		byte[] objectData = new byte[9];
		System.arraycopy(bytes, 1, objectData, 0, objectData.length);

		obj.readFrom(objectData);
		return obj;
	}

	/**
	 * Runs one frame of work by kind. TYPE_SPAWN runs the bounce, TYPE_MOVE moves and then removes
	 * its unit, TYPE_MOVE_STEPS moves without removal; a kind with no case here does nothing and
	 * never finishes.
	 */
	public void execute() {
        switch (this.kind) {
            case TYPE_ATTACK_A:
            case TYPE_ATTACK_B:
            case TYPE_ATTACK_C:
                this.runAttack(this.kind);
                break;
            case TYPE_FOLLOW:
                this.runFollow();
                break;
            case TYPE_CURSOR_CELL:
                this.runCursorCell();
                break;
            case TYPE_DIALOGUE:
                this.runDialogue();
                break;
            case TYPE_DAMAGE:
                this.runDamage();
                break;
            case TYPE_SPAWN:
                this.runMove();
                break;
            case TYPE_MOVE:
                this.runMoveStep();
                break;
            case TYPE_MOVE_STEPS:
                this.advanceStep();
                break;
            case TYPE_CURSOR_MOVE:
            	this.runCursorMove();
                break;
            case TYPE_BLINK:
                this.runBlink();
                break;
            case TYPE_CHOICE:
                this.runChoice();
                break;
            case TYPE_ADJACENT:
                this.runAdjacent();
                break;
            case TYPE_CONDITION:
                this.runCondition();
                break;
            case TYPE_STORY:
                this.runStory();
                break;
            case TYPE_CHANGE_PROPERTY:
                this.runChangeProperty();
                break;
            case TYPE_HIGHLIGHT:
                this.runHighlight();
                break;
        	case TYPE_AREA:
        		this.runArea();
        		break;
            case TYPE_CURSOR_TO_UNIT:
            	this.runCursorToUnit();
                break;
        	case TYPE_OUTCOME:
        		this.runOutcome();
                break;
            case TYPE_GOAL:
                this.runGoal();
                break;
            case TYPE_TURN:
                this.runTurn();
                break;
        }
	}

	/**
	 * Parses two big-endian shorts and four bytes, then maps them onto this kind's fields; a read
	 * error returns false before any mapping.
	 */
	public boolean readFrom(byte[] bytes) {
		DataInputStream in = null;
		ByteArrayInputStream bin = null;
		
		try {
			bin = new ByteArrayInputStream(bytes);
			in = new DataInputStream(bin);

			initDelay = in.readShort();
			initCount = in.readShort();
			argA = in.readByte();
			argB = in.readByte();
			argC = in.readByte();
			argD = in.readByte();
		} catch (Exception ex) {
			return false;

		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (bin != null) {
					bin.close();
				}
			} catch (Exception ex) {
			}
		}
		
		// init
		switch (this.kind) {
        	case TYPE_BLINK: {
        		delay = initDelay;
                remaining = initCount;
            	
            	tile = Player.findById(argA);
                break;
        	}
            case TYPE_MOVE_STEPS:
            case TYPE_MOVE:
            case TYPE_CURSOR_MOVE:
                delay = initDelay;
                remaining = initCount;
            	
            	// Unit ids are looked up while the record is read, so only units present in Player
            	// at that point are found.
            	subject = Player.findById(argA);
            	direction = argB;
                distance = argC;
                computeSteps();
            	break;
            case TYPE_CHANGE_PROPERTY: {
            	delay = initDelay;
            	
            	setValue = initCount;
            	unitId = argA;
            	flagAction = argB;
            	subTile = argC;

            	break;
            }
            case TYPE_DIALOGUE:
            	delay = initDelay;

                remaining = initCount;
                
                tile = Player.findById(argA);
                sentence = Player.findById(argB);
                break;
            case TYPE_FOLLOW:
            case TYPE_CURSOR_CELL:
            	delay = initDelay;

            	// FOLLOW treats argA as a unit id; CURSOR_CELL treats argA and argB as cell
            	// coordinates.
            	if (this.kind == TYPE_FOLLOW)
            		tile = Player.findById(argA);
            	else {
            		destX = argA; 
            		destY = argB;
            	}
                break;
            case TYPE_ATTACK_A:
            case TYPE_ATTACK_B:
            case TYPE_ATTACK_C: {
            	delay = initDelay;
            	
            	subject = Player.findById(argA);
            	direction = argB;
            	amount = argC;
                break;
            }
        	case TYPE_CHOICE:
        		delay = initDelay;

            	// For gate kinds initCount becomes the groupBase whose 100-delay block they
            	// release.
            	groupBase = initCount;
            	
            	groupSize = argA;
            	firstIndex = argB;
                break;
        	case TYPE_CONDITION:
        		delay = initDelay;

            	groupBase = initCount;

            	unitId = argA;
            	subTile = argB;
                compareOp = argC;
                compareValue = argD;

                break;
            case TYPE_STORY:
            	delay = initDelay;
            	remaining = initCount;
            	
            	sentence = Player.findById(argA);
                break;
        	case TYPE_HIGHLIGHT:
        		delay = initDelay;
        		remaining = initCount;
            	
            	rangeX = argA; rangeY = argB; rangeH = argC; rangeW = argD;
                break;
        	case TYPE_AREA: {
        		delay = initDelay;
        		groupBase = initCount;

        		unitId = argA;
        		rangeX = argB; rangeY = argC;
        		// size packed as height * 10 + width
        		byte size = argD;
        		rangeH = size / 10;
        		rangeW = size % 10;
                break;
        	}
        	case TYPE_ADJACENT:
            	delay = initDelay;
            	groupBase = initCount;
            	
            	unitId = argA; otherTileId = argB;
                break;
            case TYPE_TURN:
            	delay = initDelay;
            	groupBase = initCount;

            	threshold = argA;
                break;
        	case TYPE_OUTCOME: 
        		delay = initDelay;
            	
            	outcome = initCount;
                break;
            case TYPE_CURSOR_TO_UNIT:
            	delay = initDelay;
            	
            	unitId = argA;
            	tile = Player.findById(unitId);
            	break;
        	case TYPE_GOAL: 
    			delay = initDelay;
            	
    			goalId = argA;
    			break;
		}
		return true;
	}
	


	/**
	 * Replaces events with the stream's records, read in ten-byte chunks; any exception ends
	 * loading silently, keeping the records read so far.
	 */
	public static void loadAll(InputStream in) {

		events.removeAllElements();

		int len = 0;
		int offset = 0;

		int recordLen = 10;

		byte[] bytes = new byte[recordLen];

		try {
			while (len >= 0) {

				len = 0;
				offset = 0;

				// read may return fewer bytes than asked, so this loop keeps filling the record
				// before it is parsed.
				while (offset < recordLen) {

					len = in.read(bytes, offset, recordLen - offset);

					if (len <= 0) {
						break;
					}

					offset += len;
				}

				// End of stream, including one inside a partial record, stops without adding that
				// record.
				if (len < 0 || offset < 0) {
					break;
				}

				// fromBytes copies out of bytes before returning, so the one buffer is reused for
				// each record.
				GameEvent event = GameEvent.fromBytes(bytes);
				GameEvent.events.addElement(event);

			}
			in.close();
			in = null;
			System.gc();

		} catch (Exception ex) {
		}
	}
}
