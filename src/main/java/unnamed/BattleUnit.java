/*
 * Runs every actor on the field and in battle: party heroes (types 0-3), foes, portals (type 170),
 * event markers (type 171), the target marker (type 173) and chests (type 174). Each frame
 * prepareFrame counts down a timed pose, runs any queued script through actionScript and
 * frameTable, then dispatches by type to player input, NPC approach, portal checks or the
 * event-script interpreter runEventScript. Static fields shared by all units hold the two teams
 * (team 0 the party, team 1 the foes), the leader, gold, item counts, unlock and event flags, and
 * a byte buffer that saveGame and loadGame move to and from record store records. An NPC below
 * type 123 that reaches the leader calls selectUnit; startEncounter and startBattle fill team 1
 * and lay out both sides, attacks go through applyHit and calcDamage, and endBattle returns the
 * party to its rally point after a win.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Adds battle, script and save state to GameObject, whose list links (activeHead, next), position,
 * animation and pause calls it uses throughout; the static data (unit templates, item records,
 * drop and group tables) is read through GameTables.
 */
public class BattleUnit extends GameObject implements GameTables {

    /**
     * Read only by initFromTemplate: when set, any level up to 99 is kept; otherwise levels of 50
     * or less are capped at 40.
     */
    public static boolean hardMode = false;
    /**
     * Upper bound that gainExperience applies after a gain; the stored experience is then set to
     * levelExp[maxLevel].
     */
    public static int maxLevel = 40;
    /**
     * Set by rollCritical for party attackers and by calcDamage for foes; applyHit skips its own
     * flash while it is set, and updateNpc clears it when a foe's attack ends.
     */
    public static boolean criticalHit = false;
    /**
     * Set and cleared by event opcodes 1052 and 1053. While false, updatePlayer ignores the four
     * direction keys, so the unit shows its standing frame even when a tap has set key states.
     */
    public static boolean keyMoveEnabled = true;
    /**
     * Polled in order by updatePlayer; the index of the first held code picks frame 4 + index in
     * field mode or 20 + index otherwise, so the order must match the frame layout.
     */
    static final int[] keyCodes = {32770, 32771, 32769, 32768};
    /**
     * Team 0 is the party and team 1 the foes. Members are packed from slot 0 with no gaps; loops
     * walk slots 0 to teamCounts[team] - 1 or stop at the first null.
     */
    static BattleUnit[][] teams = new BattleUnit[2][4];
    /**
     * Counted members per team, kept by joinTeamSlot, leaveTeamSlot and clearTeam; addToTeam fills
     * a slot without changing it.
     */
    static int[] teamCounts = new int[2];
    /**
     * Set to slot 0 of team 0 by joinTeamSlot, leaveTeamSlot and addToTeam, and handed to
     * TileMap.focusActor with it; clearField sets it to null before emptying the party.
     */
    static BattleUnit leader;
    /**
     * Rebuilt on every idle frame of a party unit by findNearestTarget; a tap inside its collision
     * box becomes key 16388 in updatePlayer.
     */
    static BattleUnit nearestEnemy;
    /**
     * The portal startEncounter found; after a win endBattle moves the leader through the portal
     * whose index is this portal's animationId.
     */
    static BattleUnit retreatTarget;
    /**
     * The type-173 object created by initField; findNearestTarget and opcode 31 show it over
     * nearestEnemy, so it must exist before either runs.
     */
    static BattleUnit marker;
    /**
     * -1 when no field reload is pending. A portal trigger with a fade stores the exit index here;
     * initField then resets the party and moves the leader there, and clearField keeps the party
     * while it is set.
     */
    static int pendingPortal = -1;
    /**
     * True from the frame an event script starts until opcode -1 or 26 ends it; while true,
     * scripts that need the confirm key do not start.
     */
    public static boolean eventRunning;
    /**
     * Leader position saved by startEncounter and restored, with the camera centred on it, by
     * endBattle after a win.
     */
    static int rallyX;
    static int rallyY;
    /**
     * Last unit passed to selectUnit.
     */
    static BattleUnit encounterUnit;
    /**
     * Written by savePosition from pixelX and pixelY.
     */
    public int savedX, savedY;
    static Random rng = new Random();
    /**
     * Action code that applyFrame copies from the first field of a frame entry; npcFrameTable
     * holds 0, 1, 2, 3, 4, 5, 17, 26 and 27. updatePlayer and updateNpc switch on it, and
     * updateNpc also sets 1 directly when it starts walking to the leader.
     */
    public int behavior;
    /**
     * 0 while an event marker waits for the leader; runEventScript sets 1 when the script starts
     * and opcode 26 sets it back to 0.
     */
    public int scriptRunning;
    /**
     * Counted up by updateIdle while the unit stands still, cleared by stopWalking and by frame
     * flag 0x2000, and reset by event opcode 1 when a wait begins.
     */
    public int stateTimer;
    /**
     * Script index for the next prepareFrame; -1 means none. onOpcode, the end of a hurt pose and
     * the attack and wait behaviours queue script 0 here.
     */
    public int pendingScript;
    /**
     * Fourth field of the current frame entry; every entry in the two tables here holds 0.
     */
    public int frameOffset;
    /**
     * Bit 0x40000 marks units findNearestTarget may pick; getCollisionFlags also checks bit
     * 0x80000.
     */
    public int interactFlags;
    /**
     * Frames left in a timed pose. prepareFrame only counts down positive values, so a table value
     * of -1 or 0 keeps the pose until another script replaces it.
     */
    public int frameDuration;
    /**
     * Script number to opcode map for runScript; onInit gives every unit npcActions.
     */
    public short[] actionScript;
    /**
     * Program for runEventScript, set only for type-171 markers: a flat array of opcodes, each
     * followed by its operands.
     */
    public short[] eventScript;
    /**
     * Five shorts per entry: action code, animation id, duration, frame offset and priority,
     * addressed by applyFrame at entry * 5.
     */
    public short[] frameTable;
    /**
     * The unit this one attacks. updatePlayer and updateNpc poll it for the end of the turn, and a
     * team-wide hit in applyHit leaves it on the last unit struck.
     */
    public BattleUnit target;
    /**
     * Set by opcode 22 and returned by getDialogIndex.
     */
    public int dialogIndex;
    /**
     * True for types 0 to 3. It decides map collisions, which update prepareFrame runs, the damage
     * formula and whether opcode 27 calls syncSkills.
     */
    public boolean isPlayerSide;
    /**
     * A defending unit takes half damage in calcDamage and plays script 9 instead of 4 when hit;
     * placeFighter and resetGuard clear it.
     */
    boolean defending;
    public static int shopIndex;
    /**
     * Signed change to stat 10 from the last hit, negative for damage. When this unit attacks, a
     * negative value left here becomes the damage scale in calcDamage.
     */
    int hpChange;
    /**
     * In runEventScript, the opcode run last; opcode 1 compares it with 1 to tell a fresh wait
     * from a resumed one. Set to -1 when a script starts, so the first wait always restarts the
     * timer.
     */
    int lastTickResult;
    /**
     * Counts down in isTurnOver and in behaviour 4. applyHit gives each unit struck 11 frames and
     * clears the attacker's count.
     */
    public int waitTicks;
    /**
     * Index of the current opcode in eventScript; opcode 26 puts it back to 0.
     */
    public int scriptPos;
    /**
     * 0 still, 1 horizontal, 2 vertical, from the velocity when updateMoveAxis last ran;
     * updateIdle does nothing for 0.
     */
    int moveAxis;
    /**
     * Filled by rollDrops: entries 0 and 1 are totals over all foes, then entries 2 to 7 hold up
     * to three pairs of item id and count; dropCount tells how many pairs are valid.
     */
    static int[] dropResults = new int[8];
    static int dropCount;
    /**
     * Indexes used here: 0 level, 1 experience (for foes, the drop table), 2..6 equipped item ids,
     * 10..29 four groups of five (current, maximum, base, per-level growth, equipment bonus)
     * starting at 10, 15, 20 and 25, 30 template id, 31 skill count and 32..55 skill ids.
     */
    public int[] stats = new int[56];
    /**
     * Snapshots addressed by slot - 1 for slots 1 to 4; savedStatsSet tells which slots hold one.
     */
    public static int[][] savedStats = new int[4][56];
    public static boolean[] savedStatsSet = new boolean[4];
    /**
     * 7 header bytes plus three 53-byte member slots: 7 + 3 * 53 = 166.
     */
    static byte[] saveBuffer = new byte[166];
    /**
     * Status flags with power bytes. A power of 0 or below becomes the default (3 for stun, 2
     * otherwise); stun and freeze clear poison and burn, and clearStatus and clearAllStatus reset
     * all four.
     */
    boolean poisoned = false;
    byte poisonPower;
    boolean burning = false;
    byte burnPower;
    boolean stunned = false;
    byte stunPower;
    boolean frozen = false;
    byte freezePower;
    /**
     * One byte per 13-short record in itemTable, used as item counts.
     */
    static byte[] itemCounts = new byte[GameTables.itemTable.length / 13];
    /**
     * Shared by the whole party; getItemCount(0) returns it, and saveGame stores it as a four-byte
     * integer at offset 3.
     */
    public static int gold = 1000000;
    public int seqIndex;
    /**
     * Bytes from 32 mark collected pickups (grantItem), byte 127 counts logged tasks (logEvent),
     * opcode 6 writes bytes directly, and setFlag and hasFlagBit treat the array as 1024 single
     * bits, so bit indexes 1016 to 1023 share the counter byte.
     */
    public static byte[] unlockFlags = new byte[128];
    /**
     * One byte per flag, written by opcode 1007 and tested by opcode 1002; saved as record + 3.
     */
    public static byte[] eventFlags = new byte[1024];
    /**
     * Task ids as Integer objects; saveTasks writes each as a single byte, so ids must fit a byte
     * to survive a save.
     */
    public static Vector taskList = new Vector();
    /**
     * Direction bits of the leader when a battle starts, restored by endBattle after a win.
     */
    static int leaderFacing;
    /**
     * Subtracted from the encounter unit's type to pick its enemyGroups row in startBattle.
     */
    static int enemyTypeBase = 4;
    /**
     * enemyGroups row forced by opcodes 7 and 1051; startBattle uses it for the next battle and
     * then sets it back to -1.
     */
    public static int selectedFormation = -1;
    /**
     * Rectangle handed to isTapped when a portal of trigger kind 1 waits for confirmation.
     */
    public static short[] tapBox = {-10, -40, 10, 0};
    /**
     * Set by opcode 1016 when the first choice is highlighted, so the matching 1026 jumps past the
     * other branch to 1027.
     */
    public static boolean choiceBranchTaken = false;
    /**
     * Set by opcode 1033 when its gold test passes, so the following 1034 jumps to 1035 past the
     * other branch.
     */
    public static boolean waitingSkip = false;
    /**
     * Frames left in an opcode 28 timed move; zeroed on every script advance.
     */
    int stepCounter;
    public static boolean extraOption = false;
    /**
     * Raised by one per level gained and by opcode 1085; saved as entry 4 of a savedTrainProgress
     * row.
     */
    int potentialPoints = 0;
    int trainingType = 0;
    /**
     * Cleared by resetTraining.
     */
    static int trainPoints = 0;
    /**
     * Set by gainExperience whenever a level is gained; this class only sets it.
     */
    static boolean leveledUp = false;
    int potentialBefore = 0;
    /**
     * Fifth field of the frame entry last applied.
     */
    int priority;
    /**
     * Set when an attack pose (behaviour 3) timer runs out; updatePlayer and updateNpc clear it
     * before calling applyHit, so each attack lands once.
     */
    boolean hitFrame;
    /**
     * Four training tracks. updateStat adds 5% per level of track 0 to group 10, of track 2 to
     * group 15 and of track 1 to group 20, and 3% per level of track 3 to group 25; opcode 1063
     * accepts levels 0 to 10 and allTrained looks for 10.
     */
    int[] trainLevels = new int[4];
    /**
     * Progress toward the next level of each track, spent by opcode 1084.
     */
    int[] trainProgress = new int[4];
    /**
     * Per-hero copies indexed by slot 0 to 3; progress rows carry potentialPoints as their fifth
     * entry.
     */
    public static int[][] savedTrainLevels = new int[4][4];
    public static int[][] savedTrainProgress = new int[4][5];
    /**
     * Same layout as npcActions: the low byte is a frame entry index and bit 0x1000 routes through
     * onOpcode.
     */
    public static final short[] playerActions = {0, -1, 1, 1, 3, 4, -1, -1, -1, -1, 6, 7, 8};
    /**
     * Five shorts per entry, as in npcFrameTable.
     */
    public static final short[] playerFrameTable = {2, 8, -1, 0, 0, 3, 9, 2, 0, 0, 3, 8, -1, 0, 0, 4, 11, 0, 0, 0, 5,
            13, 5, 0, 0, 5, 14, -1, 0, 0, 27, 4, -1, 0, 0, 27, 0, -1, 0, 0, 27, 8, -1, 0, 0};
    /**
     * Indexed by script number. Script 4 holds 6, the entry with action 17 for 2 frames; script 8
     * holds 4097, which has bit 0x1000 set, so runScript calls onOpcode(1).
     */
    public static final short[] npcActions = {2, 3, 4, 5, 6, 7, 1, 10, 4097, 11, 12, 13, 14};
    /**
     * Entries used by scripts: 0 reads entry 2 (action 2, untimed), 1 entry 3 (action 4 for 9
     * frames), 2 and 3 action 3 for 8 frames, 4 and 9 action 17 for 2 frames, 5 action 26, 6
     * action 0, 7 action 5, and 10 to 12 action 27 with animations 4, 0 and 8.
     */
    public static final short[] npcFrameTable = {1, 0, -1, 0, 0, 0, 0, -1, 0, 0, 2, 8, -1, 0, 0, 4, 14, 9, 0, 0, 3,
            10, 8, 0, 0, 3, 9, 8, 0, 0, 17, 11, 2, 0, 0, 26, 13, -1, 0, 0, 3, 8, -1, 0, 0, 4, 8, -1, 0, 0, 5, 14, 2, 0,
            0, 17, 12, 2, 0, 0, 27, 4, -1, 0, 0, 27, 0, -1, 0, 0, 27, 8, -1, 0, 0};

    public BattleUnit() {
    }

    public void savePosition() {
        savedX = pixelX;
        savedY = pixelY;
    }

    public static int randomInt(int bound) {
        // A bound of 0 or less returns 0. The remainder is taken before Math.abs, because the
        // absolute value of Integer.MIN_VALUE stays negative.
        return bound <= 0 ? 0 : Math.abs(rng.nextInt() % bound);
    }

    /**
     * Slot is 1-based, so slot 1 fills savedStats[0]; values may hold at most 56 entries. A null
     * array leaves the slot unmarked.
     */
    public void storeStats(int slot, int[] values) {
        if (values != null) {
            System.arraycopy(values, 0, savedStats[slot - 1], 0, values.length);
            savedStatsSet[slot - 1] = true;
        }
    }

    /**
     * Copies every entry except 7, 8 and 9, which keep this unit's values; opcode 1039 follows
     * with recalcStats(true) to rebuild the maxima.
     */
    public void loadStats(int[] values) {
        if (values != null) {
            for (int idx = 0; idx < values.length; idx++) {
                if (idx != 7 && idx != 8 && idx != 9) {
                    stats[idx] = values[idx];
                }
            }
        }
    }

    /**
     * Kind 1 poisons and kind 2 burns, setting effectMask bit 4 or 8; neither takes hold on a
     * frozen or stunned unit and neither clears the other. Other kinds do nothing.
     */
    public void applyStatus(int kind, byte power) {
        if (kind == 1) {
            if (!frozen && !stunned) {
                poisoned = true;
                poisonPower = power > 0 ? power : (byte) 2;
                effectMask |= 4;
                firstEffect = true;
            }
        } else if (kind == 2 && !frozen && !stunned) {
            burning = true;
            burnPower = power > 0 ? power : (byte) 2;
            effectMask |= 8;
            firstEffect = true;
        }
    }

    /**
     * Chance is a percent: randomInt(100) returns 0..99, so chance 30 passes on 30 of the 100
     * values. Kind 3 stuns (not while frozen) and kind 4 freezes (not while stunned), both
     * removing poison and burn first; any other kind does nothing, and the second argument is not
     * read.
     */
    public void tryInflict(int kind, int ignored, int chance, byte power) {
        if (kind == 0) {
            return;
        }
        if (kind == 3) {
            if (randomInt(100) < chance && !frozen) {
                if (poisoned) {
                    poisoned = false;
                    effectMask &= ~4;
                    poisonPower = 0;
                }
                if (burning) {
                    burning = false;
                    effectMask &= ~8;
                    burnPower = 0;
                }
                stunned = true;
                stunPower = power > 0 ? power : (byte) 3;
                effectMask |= 2;
                firstEffect = true;
            }
        } else if (kind == 4 && randomInt(100) < chance && !stunned) {
            if (poisoned) {
                poisoned = false;
                effectMask &= ~4;
                poisonPower = 0;
            }
            if (burning) {
                burning = false;
                effectMask &= ~8;
                burnPower = 0;
            }
            frozen = true;
            freezePower = power > 0 ? power : (byte) 2;
            effectMask |= 1;
            firstEffect = true;
        }
    }

    /**
     * Index must lie in 0..1023; the value is stored as a byte.
     */
    public static void setEventFlag(int index, int value) {
        eventFlags[index] = (byte) value;
    }

    public static byte getEventFlag(int index) {
        return eventFlags[index];
    }

    /**
     * Reads layer 0 of the tile map; tile ids missing from the switch give 0.
     */
    public int getTileFlags(int tileX, int tileY) {
        int flags;
        switch (TileMap.tileAt(0, tileX, tileY)) {
            case 1:
                flags = 280;
                break;
            case 2:
                flags = 16408;
                break;
            case 3:
                flags = 152;
                break;
            case 7:
                flags = 16;
                break;
            case 10:
                flags = 24;
                break;
            case 11:
                flags = 4120;
                break;
            case 14:
                flags = 32792;
                break;
            default:
                flags = 0;
                break;
        }
        return flags;
    }

    /**
     * Only a type-0 unit reports flags, and only against a unit with bit 0x40000 or 0x80000; other
     * must be a BattleUnit or the cast throws.
     */
    public int getCollisionFlags(GameObject other) {
        int flags = 0;
        BattleUnit unit = (BattleUnit) other;
        switch (typeId) {
            case 0:
                if ((unit.interactFlags & 0x40000) == 0 && (unit.interactFlags & 0x80000) == 0) {
                    break;
                }
                flags = 1536;
                break;
            default:
                break;
        }
        return flags;
    }

    public void onContact() {
    }

    /**
     * Party heroes (types 0-3) collide with the map. Every unit uses the NPC tables: the party
     * runs scripts 1 (cast), 6 (back to walking after a battle) and 8 (healed), which only those
     * tables fill. Types 123 and up, and chests (174), can be talked to or opened. An event
     * marker (171) runs the script that its animation id names. A type with a unit template in
     * unitTemplates takes its stats from it.
     */
    public void onInit() {
        isPlayerSide = typeId < 4;
        actionScript = npcActions;
        frameTable = npcFrameTable;
        checksCollisions = isPlayerSide;
        collidesTiles = isPlayerSide;
        collidesObjects = isPlayerSide;
        needsReorder = true;
        // The exclusions keep portals, event markers and the marker itself out of
        // findNearestTarget.
        interactFlags = typeId >= 123 && typeId != 170 && typeId != 171 && typeId != 173 ? 0x40000 : 0;
        // The marker's animation id doubles as its script index here and as its completion bit for
        // hasFlagBit in runEventScript.
        eventScript = typeId == 171 ? getEventScript(animationId) : null;
        behavior = 0;
        scriptRunning = 0;
        scriptPos = 0;
        pendingScript = -1;
        frameDuration = 0;
        hitFrame = false;
        // Records the starting axis of motion; updateIdle does nothing for units that were still
        // when this ran.
        updateMoveAxis();
        // Both checks are needed: types beyond the table, or with a null row, keep whatever stats
        // they had.
        if (typeId < GameTables.unitTemplates.length && GameTables.unitTemplates[typeId] != null) {
            initFromTemplate(typeId, GameTables.unitTemplates[typeId][0]);
        }
    }

    /**
     * Runs once a frame before the unit moves. A timed pose counts down: an attack (behavior 3)
     * lands its hit, and a hurt pose (17) asks for the idle script. A requested script (pendingScript)
     * then runs, and the unit's own update follows.
     */
    public void prepareFrame() {
        // The countdown comes first so that a hurt pose ending this frame queues script 0 and the
        // check below runs it at once. Example: frameDuration 2 reaches 0 on the second call.
        if (frameDuration > 0 && --frameDuration == 0) {
            if (behavior == 3) {
                hitFrame = true;
            } else if (behavior == 17) {
                pendingScript = 0;
            }
        }
        if (pendingScript >= 0) {
            int script = pendingScript;
            // Cleared before the call, because the script itself can queue another one (onOpcode
            // queues script 0) that must survive to the next frame.
            pendingScript = -1;
            runScript(script);
        }
        switch (typeId) {
            case 170:
                checkPortal();
                break;
            case 171:
                runEventScript();
                break;
            default:
                // Non-party types from 123 up, such as chests and the marker, get no per-frame
                // update here.
                if (isPlayerSide) {
                    updatePlayer();
                } else if (typeId < 123) {
                    updateNpc();
                }
                break;
        }
    }

    /**
     * Takes a party member that a level reload returned to the pool back into play, so that it is
     * on the field again with its stats kept. The first unit of a party that has none leads it.
     */
    public void reset() {
        GameObject obj = activeHead;
        // Looks for this unit in the active list; its absence means it sits in the pool or the
        // pending list after a reload.
        while (obj != null && obj != this) {
            obj = obj.next;
        }
        if (obj == null) {
            // When it heads the pending list the head moves on first, so unlinking does not leave
            // pendingHead on an object now in play.
            if (pendingHead == this) {
                pendingHead = next;
            }
            unlink(false);
            ++activeCount;
            setup(typeId, -1);
            attachCell();
            // Only the leader stays visible; other members travel hidden and inactive, as
            // joinTeamSlot also arranges.
            if (this != leader) {
                isShown = false;
                isActive = false;
            }
        }
        // Only an empty party takes this unit, which is how loadGame's first member gets slot 0;
        // later members join explicitly.
        if (teamCounts[0] == 0) {
            joinTeamSlot(0);
        }
        setPersistent();
    }

    /**
     * Mode 15 is also what applyFrame uses unless frame flag 0x4000 asks for 12.
     */
    public void resetAnimation() {
        setAnimation(animationId, 15);
    }

    public void clearEffect() {
        viewVisible = false;
    }

    /** Row 9 lifts the unit above the map for flight; row 1 puts it back on the ground. */
    public void setState(int row) {
        placeInRow(row);
        // Only row 1 turns collision checks and field mode on; any other row turns both off.
        checksCollisions = row == 1;
        BattleScreen.inFieldMode = checksCollisions;
    }

    /** A new game: no party, items, flags or saved progress. */
    public static void resetState() {
        // pendingPortal goes to -1 before clearField so that it takes the branch that drops the
        // party and the item counts.
        pendingPortal = -1;
        clearFlags();
        clearField();
        // A zeroed buffer makes a later loadGame read a party count of 0, which it turns into a
        // single member.
        for (int idx = 0; idx < saveBuffer.length; idx++) {
            saveBuffer[idx] = 0;
        }
        eventRunning = false;
    }

    /** Skill chests can be opened for gold. */
    public static boolean needsGold(int id) {
        return isSkillId(id);
    }

    /** Item chests need the purchase. */
    public static boolean needsPurchase(int id) {
        return isItemId(id);
    }

    /**
     * Index -1 is a no-op, which ends the chain when onOpcode returns its default. Example: script
     * 8 holds 4097, runs onOpcode(1) and gets -1 back.
     */
    public void runScript(int index) {
        if (index == -1) {
            return;
        }
        short code = actionScript[index];
        // codes with bit 0x1000 set go through onOpcode first
        if ((code & 0x1000) != 0) {
            runScript(onOpcode(code & ~0x1000));
        } else {
            runOp(code);
        }
    }

    /**
     * Opcodes -5 to -2 pause or resume the unit; non-negative ones split into a frame entry (low
     * byte) and flags (high byte), so 6 becomes offset 30 with no flags.
     */
    public void runOp(int op) {
        if (op < 0) {
            switch (op) {
                case -5:
                    pauseNow(true);
                    break;
                case -4:
                    pauseNow(false);
                    break;
                case -3:
                    setPaused(true);
                    break;
                case -2:
                    setPaused(false);
                    break;
                default:
                    break;
            }
        } else {
            applyFrame((op & 0xff) * 5, op & 0xff00);
        }
    }

    /**
     * Flags: 0x800 flips mirroring when a new pose starts, or only restarts the current one; 0x400
     * forces a new pose even when action and animation match; 0x4000 plays with mode 12 instead of
     * 15; 0x2000 clears stateTimer. Duration, offset and priority are taken even when the pose is
     * kept.
     */
    public void applyFrame(int offset, int flags) {
        int flip = (flags & 0x800) != 0 ? 1 : 0;
        int act = frameTable[offset] & 0xff;
        short frame = frameTable[offset + 1];
        frameDuration = frameTable[offset + 2];
        priority = frameTable[offset + 4];
        frameOffset = frameTable[offset + 3];
        // Same action and animation without 0x400 leaves the running animation alone, so repeating
        // a script does not restart it.
        if (act == behavior && frame == animationId && (flags & 0x400) == 0) {
            if (flip != 0) {
                resetAnimation();
            }
        } else {
            if (flip != 0) {
                mirrored = !mirrored;
            }
            behavior = act;
            setAnimation(frame, (flags & 0x4000) == 0 ? 15 : 12);
        }
        if ((flags & 0x2000) != 0) {
            stateTimer = 0;
        }
    }

    /**
     * Only opcode 1 does anything: it queues script 0 unless the unit is in behaviour 4. The
     * result is always -1, so runScript stops after it.
     */
    public int onOpcode(int op) {
        int result = -1;
        switch (op) {
            case 1:
                if (behavior != 4) {
                    pendingScript = 0;
                }
                break;
            default:
                break;
        }
        return result;
    }

    public void onAdded() {
        ObjectRegistry.add(this);
    }

    public void onRemoved() {
        ObjectRegistry.remove(this);
    }

    /**
     * The template's first 30 entries overwrite stats 0..29, equipment and base values included,
     * before the level is set. Example without hardMode: level 45 becomes 40, 60 stays 60 and 120
     * becomes 99. recalcStats(false) then fills every group to its new maximum.
     */
    public void initFromTemplate(int template, int level) {
        System.arraycopy(GameTables.unitTemplates[template], 0, stats, 0, 30);
        stats[30] = (short) template;
        if (hardMode) {
            stats[0] = (short) Math.min(level, 99);
        } else if (level > 50) {
            stats[0] = (short) Math.min(level, 99);
        } else {
            stats[0] = (short) Math.min(level, 40);
        }
        recalcStats(false);
    }

    /**
     * Same as initFromTemplate except that any level is capped only at 99.
     */
    public void initAtLevel(int template, int level) {
        System.arraycopy(GameTables.unitTemplates[template], 0, stats, 0, 30);
        stats[30] = (short) template;
        stats[0] = (short) Math.min(level, 99);
        recalcStats(false);
    }

    /**
     * Header: byte 0 party size, 1 progress, 2 current level, 3..6 gold; members follow. Four
     * records are written: the buffer at record, item counts at record + 1, unlock flags at + 2
     * and event flags at + 3. Training goes to the in-memory slot of each member's type id, not
     * into the buffer.
     */
    public static void saveGame(String storeName, int record) {
        int count = teamCounts[0];
        saveBuffer[0] = (byte) count;
        saveBuffer[1] = (byte) BattleScreen.progress;
        saveBuffer[2] = (byte) BattleScreen.currentLevel;
        MathUtil.writeInt(saveBuffer, 3, gold);
        // each party member takes 53 bytes starting at offset 7
        for (int idx = 0; idx < count; idx++) {
            teams[0][idx].writeSave(53 * idx + 7);
            teams[0][idx].saveTrain(teams[0][idx].typeId);
        }
        GameCanvas.accessRecord(storeName, true, record, saveBuffer, 0, saveBuffer.length);
        GameCanvas.accessRecord(storeName, true, record + 1, itemCounts, 0, itemCounts.length);
        GameCanvas.accessRecord(storeName, true, record + 2, unlockFlags, 0, unlockFlags.length);
        GameCanvas.accessRecord(storeName, true, record + 3, eventFlags, 0, eventFlags.length);
    }

    /**
     * With mode 1, only the main record, unlock flags and event flags are read, and the result shows
     * whether the main record holds any data. Any other mode rebuilds the party from the
     * saveBuffer contents already loaded.
     */
    public static boolean loadGame(String storeName, int record, int mode, short[] spawn) {
        if (mode == 1) {
            GameCanvas.accessRecord(storeName, false, record + 2, unlockFlags, 0, unlockFlags.length);
            GameCanvas.accessRecord(storeName, false, record + 3, eventFlags, 0, eventFlags.length);
            return GameCanvas.accessRecord(storeName, false, record, saveBuffer, 0, saveBuffer.length) > 0;
        }
        // A zero party count is read as one so that a new game still creates a leader.
        if (saveBuffer[0] == 0) {
            saveBuffer[0] = 1;
        }
        int offset = 7;
        for (int idx = 0; idx < saveBuffer[0]; idx++) {
            BattleUnit unit;
            // With a spawn entry the first member comes from it rather than from the saved type
            // and position; the others use the saved type and the two four-byte coordinates.
            if (spawn != null && idx == 0) {
                unit = (BattleUnit) create(spawn[1], spawn[2], spawn[3], spawn[4]);
            } else {
                unit = (BattleUnit) create(saveBuffer[offset], -1, MathUtil.readInt(saveBuffer, offset + 1),
                        MathUtil.readInt(saveBuffer, offset + 5));
            }
            unit.reset();
            // On a fresh start (progress 0) with a spawn, only the leader is made; saved stats,
            // later members, gold and items are not read.
            if (spawn != null && BattleScreen.progress == 0) {
                return true;
            }
            // Stats start after the type byte and two coordinates: 1 + 4 + 4 = 9 bytes.
            unit.readSave(offset + 9);
            unit.loadTrain(unit.typeId);
            // The first member joined inside reset because the party was empty; later members must
            // join themselves.
            if (idx != 0) {
                unit.joinTeamSlot(0);
            }
            // Moves to the next 53-byte member slot.
            offset += 53;
        }
        // Gold and item counts are read only after the members, so the early return above leaves
        // both untouched.
        gold = MathUtil.readInt(saveBuffer, 3);
        GameCanvas.accessRecord(storeName, false, record + 1, itemCounts, 0, itemCounts.length);
        return true;
    }

    /**
     * Block layout from pos: type id (1), x (4), y (4), stat 0 (1), stat 1 (4), stats 2..6 (1
     * byte each), stat 10 (4), stat 15 (4), stats 31..55 (1 byte each). That is 52 bytes in a 53-byte
     * slot.
     */
    public void writeSave(int pos) {
        saveBuffer[pos++] = (byte) typeId;
        MathUtil.writeInt(saveBuffer, pos, pixelX);
        pos += 4;
        MathUtil.writeInt(saveBuffer, pos, pixelY);
        pos += 4;
        // Stat 1 takes four bytes; stats 0 and 2..6 take one byte each and come back through
        // readSave as 0..255.
        for (int idx = 0; idx < 7; idx++) {
            if (idx == 1) {
                MathUtil.writeInt(saveBuffer, pos, stats[idx]);
                pos += 4;
            } else {
                saveBuffer[pos++] = (byte) stats[idx];
            }
        }
        MathUtil.writeInt(saveBuffer, pos, stats[10]);
        pos += 4;
        MathUtil.writeInt(saveBuffer, pos, stats[15]);
        pos += 4;
        // Skill count and 24 skill ids, one byte each, so skill ids must stay below 256 to
        // round-trip.
        for (int idx = 0; idx < 25; idx++) {
            saveBuffer[pos++] = (byte) stats[31 + idx];
        }
    }

    /**
     * Starts after the type and coordinates that loadGame already used. recalcStats(true) then
     * rebuilds each maximum and bonus from the restored level and equipment, keeping the restored
     * values of stats 10 and 15 clamped to the new maxima and setting groups 20 and 25 to their
     * maxima.
     */
    public void readSave(int pos) {
        for (int idx = 0; idx < 7; idx++) {
            if (idx == 1) {
                stats[idx] = (short) MathUtil.readInt(saveBuffer, pos);
                pos += 4;
            } else {
                stats[idx] = (short) (saveBuffer[pos++] & 0xff);
            }
        }
        stats[10] = MathUtil.readInt(saveBuffer, pos);
        pos += 4;
        stats[15] = MathUtil.readInt(saveBuffer, pos);
        pos += 4;
        for (int idx = 0; idx < 25; idx++) {
            stats[31 + idx] = (short) (saveBuffer[pos++] & 0xff);
        }
        recalcStats(true);
    }

    /**
     * The store is named after the given name plus "task" and holds one record: a count byte, then
     * one byte per id. An error inside the writing loop still saves the bytes written before it.
     */
    public static void saveTasks(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append(name).append("task").toString(),
                    true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            try {
                out.writeByte(taskList.size());
                for (int idx = 0; idx < taskList.size(); idx++) {
                    out.writeByte(Integer.parseInt(taskList.elementAt(idx).toString()));
                }
            } catch (Exception e) {
                System.out.println("error");
            }
            byte[] bs = stream.toByteArray();
            // An empty store gets its first record added; afterwards record 1 is overwritten.
            if (store.getNumRecords() == 0) {
                store.addRecord(bs, 0, bs.length);
            } else {
                store.setRecord(1, bs, 0, bs.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("savetask error ").append(e.toString()).toString());
        }
    }

    /**
     * The list is replaced first, so a missing store or record leaves it empty, and a read error
     * keeps the ids read before it.
     */
    public static void loadTasks(String name) {
        taskList = new Vector();
        try {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append(name).append("task").toString(),
                    true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
            try {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(stream);
                byte count = in.readByte();
                for (int idx = 0; idx < count; idx++) {
                    byte id = in.readByte();
                    taskList.addElement(new Integer(id));
                }
            } catch (Exception e) {}
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the equipment bonus of each group (bases 10, 15, 20, 25) from item fields 0..3,
     * then each maximum through updateStat. Example: an item in slot 2 whose field 2 is 12 adds 12
     * to stats[24].
     */
    public void recalcStats(boolean full) {
        int base = 10;
        for (int stat = 0; stat < 4; stat++) {
            int bonus = 0;
            // equipment slots 2..6
            for (int slot = 2; slot <= 6; slot++) {
                // Item ids index 13-short records in itemTable; fields 0..3 of a record are its
                // bonuses to the four groups in order.
                int item = stats[slot];
                if (item > 0) {
                    bonus += GameTables.itemTable[item * 13 + stat];
                }
            }
            stats[base + 4] = (short) bonus;
            // full matters only for groups 10 and 15; groups 20 and 25 are always set to their
            // maximum.
            updateStat(base, stat != 0 && stat != 1 ? false : full);
            base += 5;
        }
    }

    /**
     * Same as recalcStats without recomputing the equipment bonuses; gainExperience calls it after
     * a level change.
     */
    protected void refreshStats(boolean full) {
        for (int base = 10; base < 30; base += 5) {
            updateStat(base, full);
        }
    }

    /**
     * Maximum = bonus + base + level * growth shifted right by 3, plus a training percentage.
     * Example: bonus 12, base 50, level 10, growth 16 gives 12 + 50 + 20 = 82; with track 0 at
     * level 2, 82 * 2 * 5 / 100 = 8 more, so the maximum is 90.
     */
    protected void updateStat(int base, boolean full) {
        stats[base + 1] = stats[base + 4] + stats[base + 2] + (stats[0] * stats[base + 3] >> 3);
        switch (base) {
            case 10:
                stats[base + 1] += stats[base + 1] * trainLevels[0] * 5 / 100;
                break;
            case 15:
                stats[base + 1] += stats[base + 1] * trainLevels[2] * 5 / 100;
                break;
            case 20:
                stats[base + 1] += stats[base + 1] * trainLevels[1] * 5 / 100;
                break;
            case 25:
                stats[base + 1] += stats[base + 1] * trainLevels[3] * 3 / 100;
                break;
            default:
                break;
        }
        // full keeps the current value, clamped by setStat to the new maximum; otherwise the
        // current value becomes the maximum.
        setStat(base, stats[base + (full ? 0 : 1)]);
    }

    /**
     * Gold never drops below 0; a loss larger than the purse empties it.
     */
    public void addGold(int amount) {
        gold += amount;
        if (gold < 0) {
            gold = 0;
        }
    }

    /**
     * Indexes from 10 are capped by the entry that follows, which for a current value is its group
     * maximum; every index is floored at 0. Example: HP 30 with maximum 100, addStat(10, -45)
     * gives 0 and addStat(10, 200) gives 100.
     */
    public int setStat(int index, int value) {
        if (index >= 10 && value > stats[index + 1]) {
            value = stats[index + 1];
        } else if (value < 0) {
            value = 0;
        }
        stats[index] = value;
        return value;
    }

    /**
     * Damage arrives here as a negative amount from calcDamage.
     */
    public int addStat(int index, int amount) {
        return setStat(index, stats[index] + amount);
    }

    public int getStat(int index) {
        return stats[index];
    }

    /**
     * Returns -1 at the last table level (nothing changes), 0 when no level is gained, else the
     * new level; stats[1] holds experience into the current level, not a running total.
     */
    public int gainExperience(int amount) {
        int level = stats[0];
        int result;
        if (level == GameTables.levelExp.length - 1) {
            result = -1;
        } else {
            int exp = amount + stats[1];
            if (exp >= GameTables.levelExp[level]) {
                // Several levels can be gained at once. Example: levelExp[5] = 320 and levelExp[6]
                // = 640, so 1000 exp at level 5 gives level 7 with 40 left over.
                while (exp >= GameTables.levelExp[level]) {
                    exp -= GameTables.levelExp[level];
                    // One potential point is earned per level gained; it is saved as the fifth entry
                    // of the training progress slot.
                    potentialPoints++;
                    leveledUp = true;
                    level++;
                    // Experience is zeroed on reaching the last table level, so the loop stops there
                    // instead of reading past the end of levelExp.
                    if (level == GameTables.levelExp.length - 1) {
                        exp = 0;
                    }
                }
                // Example: with maxLevel 40, a gain taking level 39 to 42 stores level 40 with
                // experience levelExp[40].
                if (level > maxLevel) {
                    level = maxLevel;
                    exp = GameTables.levelExp[maxLevel];
                }
                stats[0] = level;
                // refreshStats(false) refills every group to the new maxima.
                refreshStats(false);
                result = level;
            } else {
                result = 0;
            }
            stats[1] = exp;
        }
        return result;
    }

    /**
     * Writes at stats[32 + count] and then counts it; there are 24 slots (32..55), so callers must
     * stop at 24 skills.
     */
    public void addSkill(int id) {
        stats[32 + stats[31]] = (short) id;
        stats[31]++;
    }

    /**
     * Item counts are clamped to 0..99 and stored as bytes in itemCounts.
     */
    public static int addItem(int index, int amount) {
        return setItemCount(index, amount + itemCounts[index]);
    }

    /**
     * Counts of 0 or below store 0 and counts above 99 store 99, so 95 + 10 gives 99.
     */
    public static int setItemCount(int index, int count) {
        if (count <= 0) {
            count = 0;
        } else if (count > 99) {
            count = 99;
        }
        itemCounts[index] = (byte) count;
        return count;
    }

    /**
     * Index 0 reads gold rather than itemCounts[0]; indexes outside the table give 0.
     */
    public static int getItemCount(int index) {
        if (index == 0) {
            return gold;
        }
        if (index > 0 && index < itemCounts.length) {
            return itemCounts[index];
        }
        return 0;
    }

    /**
     * Takes the first empty slot and sets the count to that slot + 1, relying on the packed
     * layout; with all four slots full nothing changes. For the party it also refreshes the
     * leader, hides non-leaders and attaches the unit to a map cell.
     */
    public void joinTeamSlot(int team) {
        BattleUnit[] slots = teams[team];
        int idx;
        for (idx = 0; idx < slots.length; idx++) {
            if (slots[idx] == null) {
                slots[idx] = this;
                teamCounts[team] = idx + 1;
                break;
            }
        }
        if (idx == slots.length) {
            return;
        }
        setPersistent();
        if (team == 0) {
            leader = slots[0];
            TileMap.focusActor = leader;
            if (this != leader) {
                isShown = false;
                isActive = false;
            }
            attachCell();
        }
    }

    /**
     * Slots after this unit shift left by one and the count drops. Example: [A, B, C, null] minus
     * B gives [A, C, null, null] with count 2. A unit not in the team leaves the slots as they
     * are.
     */
    public void leaveTeamSlot(int team) {
        BattleUnit[] slots = teams[team];
        int count = 0;
        boolean found = false;
        for (int idx = 0; idx < slots.length && slots[idx] != null; idx++) {
            count++;
            if (slots[idx] == this) {
                found = true;
                count--;
            }
            if (found) {
                // The last slot has no successor, so it becomes null.
                slots[idx] = idx < slots.length - 1 ? slots[idx + 1] : null;
            }
        }
        teamCounts[team] = count;
        if (team == 0) {
            leader = slots[0];
            TileMap.focusActor = leader;
        }
    }

    /**
     * Foes with a map cell index of 0 or more resume through setPaused(false); every other unit
     * through pauseNow(false). Slots are emptied up to the first null.
     */
    public static void clearTeam(int team) {
        BattleUnit[] slots = teams[team];
        for (int idx = 0; idx < slots.length && slots[idx] != null; idx++) {
            if (team == 1 && slots[idx].cellIndex >= 0) {
                slots[idx].setPaused(false);
            } else {
                slots[idx].pauseNow(false);
            }
            slots[idx] = null;
        }
        teamCounts[team] = 0;
    }

    /**
     * Per-frame handling of a party unit: behaviour 0 reads taps and keys, 3 runs an attack and 4
     * waits out its pose.
     */
    public void updatePlayer() {
        switch (behavior) {
            case 0:
                {
                    boolean moved = false;
                    // While key 63 is held, the pointer in map coordinates becomes key 16388 on
                    // nearestEnemy, or else a direction key chosen by the larger axis. Example: a
                    // tap 40 right of and 10 above the leader gives 1600 > 100 and dx >= 0, so key
                    // 16387.
                    if (GameCanvas.isKeyHeld(63)) {
                        int tapX = GameCanvas.pointerX + TileMap.viewX;
                        int tapY = GameCanvas.pointerY + TileMap.viewY;
                        int key;
                        if (nearestEnemy != null && MathUtil.pointInRect(nearestEnemy.collisionBox, tapX, tapY)) {
                            key = 16388;
                        } else {
                            int dx = tapX - leader.pixelX;
                            int dy = tapY - leader.pixelY;
                            if (dx * dx > dy * dy) {
                                key = dx >= 0 ? 16387 : 16386;
                            } else {
                                key = dy >= 0 ? 16385 : 16384;
                            }
                        }
                        GameCanvas.setKeyState(0, key);
                        GameCanvas.setKeyState(4, key);
                    }
                    if (keyMoveEnabled) {
                        for (int idx = 0; idx < keyCodes.length; idx++) {
                            if (GameCanvas.isKeyHeld(keyCodes[idx])) {
                                // Field mode uses frames 4..7; otherwise frames 20..23, confined
                                // to the scrollable map area.
                                if (BattleScreen.inFieldMode) {
                                    setAnimation(4 + idx, 1039);
                                } else {
                                    setAnimationBounds(20 + idx, 1039, TileMap.maxScrollX + TileMap.viewWidth,
                                            TileMap.maxScrollY + TileMap.viewHeight);
                                }
                                moved = true;
                                break;
                            }
                        }
                    }
                    // Without a held key the unit shows the standing frame of its current
                    // direction (0..3, or 16..19 off the field).
                    if (!moved) {
                        if (BattleScreen.inFieldMode) {
                            setAnimation(frameDirection(animationId), 1039);
                        } else {
                            setAnimationBounds(16 + frameDirection(animationId), 1039, TileMap.maxScrollX + TileMap.viewWidth,
                                    TileMap.maxScrollY + TileMap.viewHeight);
                        }
                    }
                    // Runs on every idle frame so the marker follows the closest target as the
                    // player walks.
                    findNearestTarget();
                    break;
                }
            case 3:
                // A non-zero attrBox[0] offset plays the skill effect on each frame of the attack.
                if (attrBox[0] - pixelX != 0) {
                    playSkillEffect();
                }
                if (hitFrame) {
                    // Cleared before applyHit so the hit lands only once.
                    hitFrame = false;
                    applyHit();
                }
                // isTurnOver decrements the target's waitTicks, and because of the && it is only
                // called once the attack animation has finished.
                if (finished && target.isTurnOver()) {
                    TileMap.stopShakeX();
                    TileMap.stopShakeY();
                    TileMap.stopFlash();
                    pendingScript = 0;
                }
                break;
            case 4:
                // After the animation finishes, waitTicks counts down once per frame before script
                // 0 is queued.
                if (finished && --waitTicks <= 0) {
                    pendingScript = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only units with flag bit 0x40000 are candidates, and they must be within distance 32. The
     * marker is shown on the closest one, except on a chest (174).
     */
    public void findNearestTarget() {
        nearestEnemy = null;
        BattleUnit obj = (BattleUnit) BattleUnit.activeHead;
        // A target must be strictly closer than 32; on equal distance the earlier unit in list
        // order stays.
        int best = 32;
        for (; obj != null; obj = (BattleUnit) obj.next) {
            if ((obj.interactFlags & 0x40000) != 0) {
                int dist = MathUtil.approxHypot(obj.pixelX - pixelX, obj.pixelY - pixelY);
                if (dist < best) {
                    best = dist;
                    nearestEnemy = obj;
                }
            }
        }
        if (nearestEnemy != null) {
            marker.isShown = true;
            int frame;
            // Every type uses frame 0; only a chest hides the marker.
            switch (nearestEnemy.typeId) {
                case 174:
                    frame = 0;
                    marker.isShown = false;
                    break;
                default:
                    frame = 0;
                    break;
            }
            marker.setAnimation(frame, 1024);
            marker.setPixelPosition(nearestEnemy.pixelX, nearestEnemy.pixelY, false);
        } else {
            marker.isShown = false;
        }
    }

    public int getDialogIndex() {
        return dialogIndex;
    }

    /**
     * Behaviour 0 idles and, once the leader's collision box overlaps this unit's bounds within 50
     * in field mode, makes the leader inactive and walks to it (behaviour 1); within 20 it calls
     * selectUnit. Behaviour 3 runs an attack as updatePlayer does, but also clears criticalHit
     * when the turn ends.
     */
    public void updateNpc() {
        switch (behavior) {
            case 0:
                updateIdle(30);
                if (!isPlayerSide && MathUtil.rectsIntersect(bounds, leader.collisionBox)
                        && MathUtil.approxHypot(pixelX - leader.pixelX, pixelY - leader.pixelY) < 50
                        && BattleScreen.inFieldMode) {
                    behavior = 1;
                    leader.isActive = false;
                    walkTowards(leader);
                }
                break;
            case 1:
                if (MathUtil.approxHypot(pixelX - leader.pixelX, pixelY - leader.pixelY) < 20) {
                    selectUnit();
                }
                break;
            case 3:
                if (attrBox[0] - pixelX != 0) {
                    playSkillEffect();
                }
                if (hitFrame) {
                    hitFrame = false;
                    applyHit();
                }
                if (finished && target.isTurnOver()) {
                    TileMap.stopShakeX();
                    TileMap.stopShakeY();
                    TileMap.stopFlash();
                    criticalHit = false;
                    pendingScript = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Walks template pairs from the last down to the one at index 32 and stops at the first hit;
     * rec[idx] is a percent chance and rec[idx + 1] an item record id. Example: chance 25 passes
     * on rolls 0..25, 26 of 100. forceSkill(mode) makes the first pair tried win. With no hit
     * skillOffset stays 0.
     */
    public boolean pickSkill(int mode) {
        int[] rec = GameTables.unitTemplates[stats[30]];
        BattleScreen.skillOffset = 0;
        for (int idx = rec.length - 2; idx > 30; idx -= 2) {
            int roll = randomInt(100);
            if (forceSkill(mode) || roll <= rec[idx]) {
                // skillOffset is a 13-short record offset into itemTable, used by
                // playSkillEffect and applyHit.
                BattleScreen.skillOffset = rec[idx + 1] * 13;
                return true;
            }
        }
        return false;
    }

    /**
     * Forces a skill against a type-0 target when mode is 2, or when mode is 1 and team 1 has two
     * members, or three with the third at 0 HP or below.
     */
    public boolean forceSkill(int mode) {
        if (mode == 2) {
            if (target.typeId == 0) {
                return true;
            }
        } else if (mode == 1) {
            if (teamCounts[1] == 2) {
                if (target.typeId == 0) {
                    return true;
                }
            } else if (teamCounts[1] == 3 && getTeamUnit(1, 2).getStat(10) <= 0 && target.typeId == 0) {
                return true;
            }
        }
        return false;
    }

    public void selectUnit() {
        encounterUnit = this;
        BattleScreen.startTransition();
        BattleScreen.playSound(1, -1);
    }

    /**
     * Needs a qualifying portal around this unit: the leader's spot becomes the rally point, the
     * portal is kept for the return, and the leader is sent to the portal with the paired index
     * from reverseDirection, where startBattle runs. Without either portal the leader is made
     * active again and this unit paused.
     */
    public void startEncounter() {
        BattleUnit portal = findPortal();
        if (portal != null) {
            rallyX = leader.pixelX;
            rallyY = leader.pixelY;
            retreatTarget = portal;
            BattleUnit exit = enterPortal(portal.reverseDirection());
            if (exit != null) {
                startBattle(exit, this);
                return;
            }
        }
        leader.isActive = true;
        pauseNow(false);
    }

    /**
     * Decrements on every call, so callers call it once per frame. True once the count runs out
     * and the unit is in action 2 (script 0's entry) or at 0 HP or below; after applyHit sets 11
     * it can be true no earlier than the 11th call.
     */
    public boolean isTurnOver() {
        return --waitTicks <= 0 && (behavior == 2 || getStat(10) <= 0);
    }

    /**
     * Item fields used: 2 and 3 name the view to show; 6 equal to -2 covers the whole team chosen
     * by BattleScreen.enemySide; 11, 12, 10 and 5 go to tryInflict as kind, ignored value, chance
     * and power. With skillOffset 0 or no view, a single target gets view 158 instead, and a
     * team-wide record shows nothing.
     */
    public void playSkillEffect() {
        waitTicks = 0;
        int skill = BattleScreen.skillOffset;
        boolean hasEffect = skill > 0 && GameTables.itemTable[skill + 2] > 0
                && GameTables.itemTable[skill + 3] >= 0;
        if (GameTables.itemTable[skill + 6] == -2) {
            if (hasEffect) {
                int team = BattleScreen.enemySide ? 1 : 0;
                for (int idx = 0; idx < teamCounts[team]; idx++) {
                    BattleUnit unit = teams[team][idx];
                    if (unit.getStat(10) > 0) {
                        unit.setView(GameTables.itemTable[skill + 2], GameTables.itemTable[skill + 3], false,
                                true);
                        unit.tryInflict(GameTables.itemTable[skill + 11], GameTables.itemTable[skill + 12],
                                GameTables.itemTable[skill + 10], (byte) GameTables.itemTable[skill + 5]);
                    }
                }
            }
        } else if (hasEffect) {
            System.out.println(new StringBuffer().append("技能特效clid:").append(GameTables.itemTable[skill + 2])
                    .append("actionId:").append(GameTables.itemTable[skill + 3]).toString());
            target.setView(GameTables.itemTable[skill + 2], GameTables.itemTable[skill + 3], false, true);
            target.tryInflict(GameTables.itemTable[skill + 11], GameTables.itemTable[skill + 12],
                    GameTables.itemTable[skill + 10], (byte) GameTables.itemTable[skill + 5]);
        } else {
            target.clearEffect();
            target.overlayVisible = false;
            target.setView(158, BattleScreen.enemySide ? 1 : 0, false, true);
        }
    }

    /**
     * A team-wide record strikes every living member of the chosen team and leaves target on the
     * last; otherwise only target is struck. Each unit struck waits 11 frames, keeps its change in
     * hpChange and plays script 5 (at 0 HP or below, statuses cleared), 9 when defending, or 4.
     */
    public void applyHit() {
        waitTicks = 0;
        int skill = BattleScreen.skillOffset;
        if (GameTables.itemTable[skill + 6] == -2) {
            int team = BattleScreen.enemySide ? 1 : 0;
            for (int idx = 0; idx < teamCounts[team]; idx++) {
                BattleUnit unit = teams[team][idx];
                if (unit.getStat(10) > 0) {
                    unit.waitTicks = 11;
                    unit.hpChange = calcDamage(this, unit);
                    unit.lastTickResult = 0;
                    if (unit.addStat(10, unit.hpChange) <= 0) {
                        unit.runScript(5);
                        unit.clearStatus();
                    } else {
                        unit.runScript(unit.defending ? 9 : 4);
                    }
                    target = unit;
                }
            }
        } else {
            target.waitTicks = 11;
            target.hpChange = calcDamage(this, target);
            target.lastTickResult = 0;
            if (target.addStat(10, target.hpChange) <= 0) {
                target.runScript(5);
                target.clearStatus();
            } else {
                target.runScript(target.defending ? 9 : 4);
            }
        }
        // Field 1 bits: 1 flashes (skipped when a critical already flashed), 2 shakes
        // horizontally, 4 vertically. A value with both bits 1 and 2 also passes the third test,
        // so 3 calls startShakeX twice.
        if ((GameTables.itemTable[skill + 1] & 1) == 1 && !criticalHit) {
            TileMap.startFlash(16777215);
        }
        if ((GameTables.itemTable[skill + 1] & 2) == 2) {
            TileMap.startShakeX();
        }
        if ((GameTables.itemTable[skill + 1] & 3) == 3) {
            TileMap.startShakeX();
        }
        if ((GameTables.itemTable[skill + 1] & 4) == 4) {
            TileMap.startShakeY();
        }
    }

    /**
     * addStat with the maximum as the amount fills each group to its cap, since setStat clamps;
     * script 0 resets the pose.
     */
    public static void healParty() {
        int team = 0;
        for (int idx = 0; idx < teamCounts[team]; idx++) {
            BattleUnit unit = teams[team][idx];
            unit.addStat(10, unit.getStat(11));
            unit.addStat(15, unit.getStat(16));
            unit.runScript(0);
        }
    }

    public void heal() {
        addStat(10, getStat(11));
        addStat(15, getStat(16));
        runScript(0);
    }

    /**
     * Chance is the sum of field 10 of the three items in slots 2, 4 and 6. A roll of 0 never
     * crits. The returned bonus is the sum of field 11 of the same items, as the role panel shows.
     */
    public int rollCritical(BattleUnit attacker) {
        int roll = randomInt(100);
        int chance = GameTables.itemTable[attacker.getStat(2) * 13 + 10]
                + GameTables.itemTable[attacker.getStat(4) * 13 + 10]
                + GameTables.itemTable[attacker.getStat(6) * 13 + 10];
        if (roll > 0 && roll <= chance) {
            criticalHit = true;
            TileMap.startFlash(16711680);
            return GameTables.itemTable[attacker.getStat(2) * 13 + 11]
                    + GameTables.itemTable[attacker.getStat(4) * 13 + 11]
                    + GameTables.itemTable[attacker.getStat(6) * 13 + 11];
        }
        criticalHit = false;
        return 0;
    }

    /**
     * Party attackers: (power + critical bonus)^2 * 2 / defence + 1, so power 20 against defence
     * 40 gives 21. Foes: power^2 / defence / 2 + 1, giving 6 for the same numbers, tripled when
     * the roll lands strictly between 20 and 30. Defence is stat 25 and must not be 0.
     */
    public int calcDamage(BattleUnit attacker, BattleUnit defender) {
        int damage;
        if (attacker.isPlayerSide) {
            int crit = rollCritical(attacker);
            int power = attacker.getStat(20) + crit;
            damage = power * power * 2 / defender.getStat(25) + 1;
        } else {
            int power = attacker.getStat(20);
            damage = power * power / defender.getStat(25) / 2 + 1;
            int roll = MathUtil.randomRange(0, 100);
            if (roll > 20 && roll < 30) {
                damage *= 3;
                criticalHit = true;
                TileMap.startFlash(16711680);
            } else {
                criticalHit = false;
            }
        }
        int total;
        if (damage <= 0) {
            // A base of 0 or below becomes 1 before scaling, with no spread and no defending
            // halving.
            total = 1;
        } else {
            // A quarter of the damage sets a random spread centred on zero: 21 gives spread 5 and
            // an offset of -2..+2, then 0 or 1 more.
            int spread = damage >> 2;
            if (spread > 0) {
                damage += randomInt(spread) - (spread >> 1);
            }
            total = damage + randomInt(2);
            // Defending units take half.
            if (defender.defending) {
                total >>= 1;
            }
        }
        // A non-negative hpChange on the attacker yields scale -100, so the result is the
        // negative damage handed to addStat. Example: total 90 gives -90.
        int scale = attacker.hpChange;
        if (scale >= 0) {
            scale = -100;
        }
        // negative result: applied as a stat decrease
        int result = (total <= 0 ? 1 : total) * scale / 100;
        // Attacker poison doubles and defender burn halves the negative result; the shift rounds
        // toward minus infinity, so -23 becomes -12.
        if (attacker.poisoned && attacker.poisonPower >= 0) {
            result <<= 1;
        }
        if (defender.burning && defender.burnPower >= 0) {
            result >>= 1;
        }
        return result;
    }

    /**
     * Horizontal wins when both velocities are non-zero.
     */
    public void updateMoveAxis() {
        if (velX != 0) {
            moveAxis = 1;
        } else if (velY != 0) {
            moveAxis = 2;
        } else {
            moveAxis = 0;
        }
    }

    /**
     * For a unit that was moving at init: after standing still for delay frames it switches to the
     * frame four above its opposite-direction frame, so frame 2 becomes 7; when its next step
     * would leave bounds or it has contact flags, it stops.
     */
    public void updateIdle(int delay) {
        if (moveAxis == 0) {
            return;
        }
        if (velX == 0 && velY == 0) {
            if (++stateTimer >= delay) {
                setAnimation(((animationId & 1) != 0 ? animationId - 1 : animationId + 1) + 4, 15);
            }
        } else if (!MathUtil.pointInRect(bounds, pixelX + velX, pixelY + velY) || contactFlags != 0) {
            stopWalking();
        }
    }

    /**
     * Moving frames sit four above standing ones, so subtracting 4 returns to the standing frame
     * of the same direction; a still unit is left alone.
     */
    public void stopWalking() {
        if (velX != 0 || velY != 0) {
            setAnimation(animationId - 4, 15);
            stateTimer = 0;
        }
    }

    /**
     * Faces the other unit, moves to the frame four higher and aims the speed along the angle;
     * speed is the magnitude of fixedVelX, else of fixedVelY, else 1280.
     */
    public void walkTowards(BattleUnit other) {
        engage(other);
        setAnimation(animationId + 4, 15);
        int speed = fixedVelX != 0 ? fixedVelX : fixedVelY;
        if (speed < 0) {
            speed = -speed;
        } else if (speed == 0) {
            speed = 1280;
        }
        int angle = MathUtil.atanScaled(other.pixelX - pixelX, other.pixelY - pixelY, true);
        setVelX(MathUtil.cosScaled(speed, angle));
        setVelY(MathUtil.sinScaled(speed, angle));
    }

    /**
     * Stops first so that a standing frame, not a moving one, is the base for the new direction.
     */
    public void engage(BattleUnit other) {
        stopWalking();
        setAnimation(directionTo(other, animationId), 15);
    }

    public void engageMutual(BattleUnit other) {
        engage(other);
        other.engage(this);
    }

    /**
     * Within 10 pixels horizontally the vertical direction wins: +2 when the other unit is below,
     * +3 above; otherwise +1 to the right and +0 to the left. Example: dx 5 and dy -30 give base +
     * 3.
     */
    protected int directionTo(BattleUnit other, int current) {
        int base = baseFrame(current);
        int dx = other.pixelX - pixelX;
        int dy = other.pixelY - pixelY;
        int result;
        if (dx < 10 && dx > -10) {
            result = base + (dy > 0 ? 2 : 3);
        } else {
            result = base + (dx > 0 ? 1 : 0);
        }
        return result;
    }

    /**
     * Frames come in groups of four directions with the direction in the low two bits: frame 22
     * has base 20 and direction 2.
     */
    protected static int baseFrame(int frame) {
        return frame & ~3;
    }

    protected static int frameDirection(int frame) {
        return frame & 3;
    }

    /**
     * Portals only react while the leader's collision box overlaps theirs.
     */
    public void checkPortal() {
        if (!MathUtil.rectsIntersect(collisionBox, leader.collisionBox)) {
            return;
        }
        handleTrigger();
    }

    protected void handleTrigger() {
        // attrBox values are stored relative to position, so attrBox[0] - pixelX is the trigger
        // kind: 1 needs a confirm key or a tap inside tapBox; 0 fires on entry.
        switch (attrBox[0] - pixelX) {
            case 1:
                // Without a key or tap the trigger stays armed for a later frame.
                if (!GameCanvas.consumeKey(32772) && !GameCanvas.consumeKey(16389) && !isTapped(tapBox)) {
                    break;
                }
                BattleScreen.promptVisible = false;
                // fall through
            case 0:
                {
                    int fade = attrBox[1] - pixelY;
                    // The exit is the paired portal index from this portal's animationId, for
                    // example 4 and 5.
                    int exitDir = reverseDirection();
                    // A fade index in range defers the move: pendingPortal is picked up by
                    // initField once the fade reloads the field.
                    if (fade >= 0 && fade <= BattleScreen.levelCount - 2) {
                        TileMap.startFade(fade);
                        pendingPortal = exitDir;
                        return;
                    }
                    enterPortal(exitDir);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Moves the leader to the type-170 object with the given index. The camera is bounded to that
     * portal when its attrBox[2] offset is positive, and to portal 0 otherwise.
     */
    protected static BattleUnit enterPortal(int index) {
        BattleUnit portal = (BattleUnit) find(170, index);
        if (portal != null) {
            leader.setPixelPosition(portal.pixelX, portal.pixelY, true);
            if (portal.attrBox[2] - portal.pixelX > 0) {
                focusCamera(portal);
            } else {
                focusCamera(null);
            }
        } else {
            focusCamera(null);
        }
        return portal;
    }

    /**
     * Toggles bit 0 of animationId, so 6 gives 7 and 7 gives 6; used to find the paired portal.
     */
    protected int reverseDirection() {
        return (animationId & 1) == 0 ? animationId + 1 : animationId - 1;
    }

    /**
     * A pending portal index means a field reload after a transition: party members are reset and
     * placed at the portal. Otherwise the party is rebuilt from save record 2, at the map spawn
     * unless BattleScreen.modeCode is -2.
     */
    public static void initField() {
        if (pendingPortal >= 0) {
            // Members kept through the reload are put back in play before the leader moves.
            for (int idx = 0; idx < teamCounts[0]; idx++) {
                teams[0][idx].reset();
            }
            enterPortal(pendingPortal);
            pendingPortal = -1;
        } else {
            focusCamera(null);
            if (BattleScreen.modeCode == -2) {
                // modeCode -2 keeps the saved positions; otherwise the first member starts at the
                // spawn entry for the current progress.
                loadGame(BattleScreen.saveKeys[BattleScreen.saveSlot], 2, 2, null);
            } else {
                loadGame(BattleScreen.saveKeys[BattleScreen.saveSlot], 2, 2, MapData.spawnPoints[BattleScreen.progress]);
            }
        }
        // A new marker each call, hidden until findNearestTarget finds something.
        marker = (BattleUnit) create(173, -1, 0, 0);
        marker.setPersistent();
        marker.isShown = false;
        BattleScreen.refreshParty();
    }

    /**
     * Foes are always cleared; the party, leader and item counts only when no portal reload is
     * pending, so a reload keeps them.
     */
    public static void clearField() {
        nearestEnemy = null;
        if (pendingPortal == -1) {
            leader = null;
            clearTeam(0);
            for (int idx = 0; idx < itemCounts.length; idx++) {
                itemCounts[idx] = 0;
            }
        }
        clearTeam(1);
    }

    /**
     * alignRect snaps the portal's own bounds outward to the 16-pixel grid; bounds already on the
     * grid stay as they are.
     */
    protected static void focusCamera(GameObject obj) {
        if (obj == null) {
            // Without a given portal the camera falls back to portal 0.
            obj = find(170, 0);
        }
        if (obj != null) {
            MathUtil.alignRect(obj.bounds, 15, true);
            TileMap.setBounds(obj.bounds[0], obj.bounds[1], obj.bounds[2], obj.bounds[3], 0);
        } else {
            TileMap.resetBounds();
        }
    }

    /**
     * A portal qualifies when it is type 170, its attrBox[0] offset is 2, it contains this unit's
     * position, and its attrBox[2] offset is 0.
     */
    protected BattleUnit findPortal() {
        for (GameObject obj = GameObject.activeHead; obj != null; obj = obj.next) {
            if (obj.typeId == 170 && obj.attrBox[0] - obj.pixelX == 2 && MathUtil.pointInRect(obj.bounds, pixelX, pixelY)
                    && obj.attrBox[2] - obj.pixelX == 0) {
                return (BattleUnit) obj;
            }
        }
        return null;
    }

    protected static void startBattle(BattleUnit exit, BattleUnit enemy) {
        TileMap.centerOn(TileMap.viewX + GameCanvas.centerX, TileMap.viewY + GameCanvas.centerY);
        clearTeam(1);
        // Template flag bit 1 at entry 30 marks a unit that brings either the forced formation or
        // one foe of its own type.
        if (enemy.hasFlag(0, 1)) {
            if (selectedFormation != -1) {
                // -1 entries in a formation row are empty places.
                if (GameTables.enemyGroups[selectedFormation] != null) {
                    for (int idx = 0; idx < GameTables.enemyGroups[selectedFormation].length; idx++) {
                        if (GameTables.enemyGroups[selectedFormation][idx] != -1) {
                            ((BattleUnit) create(GameTables.enemyGroups[selectedFormation][idx], -1, 0, 0))
                                    .joinTeamSlot(1);
                        }
                    }
                }
            } else {
                ((BattleUnit) create(enemy.typeId, -1, 0, 0)).joinTeamSlot(1);
            }
        } else {
            // Otherwise the row at typeId - enemyTypeBase gives the lowest foe type, the highest
            // and the bound for extra foes.
            int minType = GameTables.enemyGroups[enemy.typeId - enemyTypeBase][0];
            int maxType = GameTables.enemyGroups[enemy.typeId - enemyTypeBase][1];
            int maxExtra = GameTables.enemyGroups[enemy.typeId - enemyTypeBase][2];
            if (selectedFormation != -1) {
                if (GameTables.enemyGroups[selectedFormation] != null) {
                    for (int idx = 0; idx < GameTables.enemyGroups[selectedFormation].length; idx++) {
                        if (GameTables.enemyGroups[selectedFormation][idx] != -1) {
                            ((BattleUnit) create(GameTables.enemyGroups[selectedFormation][idx], -1, 0, 0))
                                    .joinTeamSlot(1);
                        }
                    }
                }
            } else {
                // The foe count is randomInt(maxExtra) + 1, plus one with two or more heroes.
                // Example: maxExtra 3 and two heroes give 2 to 4 foes; joinTeamSlot ignores any
                // beyond four.
                int extra = randomInt(maxExtra);
                if (teamCounts[0] > 1) {
                    extra++;
                }
                for (int idx = 0; idx < extra + 1; idx++) {
                    ((BattleUnit) create(MathUtil.randomRange(minType, maxType), -1, 0, 0)).joinTeamSlot(1);
                }
            }
        }
        leaderFacing = frameDirection(leader.animationId);
        // Row spacing shrinks with team size: a screen 320 high and two heroes give 320 / 12 = 26
        // per step, with the first row at 320 - 160 + 26 - 70 = 116.
        int partyStep = GameCanvas.screenHeight / (4 * (teamCounts[0] + 1));
        int enemyStep = GameCanvas.screenHeight / (4 * (teamCounts[1] + 1));
        int partyY = GameCanvas.screenHeight - GameCanvas.screenHeight / 2 + partyStep - 70;
        int enemyY = GameCanvas.screenHeight - GameCanvas.screenHeight / 2 + enemyStep - 70;
        // Foe columns start at width / 6 + 30 and shift by 30, -20, 20 and 0; heroes use the
        // mirrored position width - column.
        int column = GameCanvas.screenWidth / 6 + 30;
        int[] offsets = {30, -20, 20, 0};
        // The map unit itself goes into the next free foe slot without raising the foe count.
        enemy.addToTeam(1);
        for (int idx = 0; idx < 4; idx++) {
            column -= offsets[idx];
            // Slots past the last counted foe are placed 200 below the screen.
            if (idx > teamCounts[1] - 1) {
                enemyY = GameCanvas.screenHeight + 200;
            }
            // Each side faces the other side's slot 0.
            placeFighter(teams[1][idx], teams[0][0], TileMap.viewX + column, TileMap.viewY + enemyY);
            placeFighter(teams[0][idx], teams[1][0], TileMap.viewX + GameCanvas.screenWidth - column,
                    TileMap.viewY + partyY);
            partyY += partyStep + 15;
            enemyY += enemyStep + 15;
        }
        BattleScreen.setBattleMode(true, 0);
        selectedFormation = -1;
    }

    /**
     * Same as joinTeamSlot except that the team count is left as it is.
     */
    public void addToTeam(int team) {
        BattleUnit[] slots = teams[team];
        int idx;
        for (idx = 0; idx < slots.length; idx++) {
            if (slots[idx] == null) {
                slots[idx] = this;
                break;
            }
        }
        if (idx == slots.length) {
            return;
        }
        setPersistent();
        if (team == 0) {
            leader = slots[0];
            TileMap.focusActor = leader;
            if (this != leader) {
                isShown = false;
                isActive = false;
            }
            attachCell();
        }
    }

    /**
     * Empty slots are skipped; each fighter is shown, activated, taken out of defence and given
     * script 0.
     */
    protected static void placeFighter(BattleUnit unit, BattleUnit foe, int x, int y) {
        if (unit == null) {
            return;
        }
        unit.setPixelPosition(x, y, true);
        if (foe != null) {
            unit.engage(foe);
        }
        unit.isActive = true;
        unit.isShown = true;
        unit.defending = false;
        unit.runScript(0);
    }

    /**
     * After a win, foes are cleared, knocked-out heroes come back with 1 HP, non-leaders hide
     * again, each hero gets script 6, and the leader returns through retreatTarget's portal index
     * to the rally point facing as before. A loss starts fade -2 instead.
     */
    public static void endBattle(boolean won) {
        clearAllStatus();
        BattleScreen.setBattleMode(false, 0);
        if (won) {
            clearTeam(1);
            for (int idx = 0; idx < teamCounts[0]; idx++) {
                BattleUnit unit = teams[0][idx];
                if (idx > 0) {
                    unit.isActive = false;
                    unit.isShown = false;
                }
                if (unit.getStat(10) <= 0) {
                    unit.setStat(10, 1);
                }
                unit.runScript(6);
                unit.overlayVisible = false;
            }
            enterPortal(retreatTarget.animationId);
            leader.setAnimation(baseFrame(leader.animationId) + leaderFacing, 15);
            leader.setPixelPosition(rallyX, rallyY, true);
            TileMap.centerOn(rallyX, rallyY);
        } else {
            TileMap.startFade(-2);
        }
        BattleScreen.playCurrentSound();
        if (won) {
            BattleScreen.refreshParty();
        }
    }

    /**
     * Check 7: every member at 0 HP or below; check 8: every member frozen. An empty team, or any
     * other check, gives true.
     */
    public static boolean teamAll(int team, byte check) {
        BattleUnit[] slots = teams[team];
        switch (check) {
            case 7:
                for (int idx = 0; idx < teamCounts[team]; idx++) {
                    if (slots[idx].getStat(10) > 0) {
                        return false;
                    }
                }
                break;
            case 8:
                for (int idx = 0; idx < teamCounts[team]; idx++) {
                    if (!slots[idx].frozen) {
                        return false;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    public static void clearAllStatus() {
        for (int team = 0; team < 2; team++) {
            for (int idx = 0; idx < teamCounts[team]; idx++) {
                teams[team][idx].frozen = false;
                teams[team][idx].freezePower = 0;
                teams[team][idx].stunned = false;
                teams[team][idx].stunPower = 0;
                teams[team][idx].poisoned = false;
                teams[team][idx].poisonPower = 0;
                teams[team][idx].burning = false;
                teams[team][idx].burnPower = 0;
                teams[team][idx].effectMask = 0;
            }
        }
    }

    public void clearStatus() {
        frozen = false;
        freezePower = 0;
        stunned = false;
        stunPower = 0;
        poisoned = false;
        poisonPower = 0;
        burning = false;
        burnPower = 0;
        effectMask = 0;
    }

    /**
     * Check 0: any member at 0 HP or below; 1: any stunned; 2: any frozen. Other checks give
     * false.
     */
    public static boolean teamAny(int team, byte check) {
        BattleUnit[] slots = teams[team];
        switch (check) {
            case 0:
                for (int idx = 0; idx < teamCounts[team]; idx++) {
                    if (slots[idx].getStat(10) <= 0) {
                        return true;
                    }
                }
                break;
            case 1:
                for (int idx = 0; idx < teamCounts[team]; idx++) {
                    if (slots[idx].stunned) {
                        return true;
                    }
                }
                break;
            case 2:
                for (int idx = 0; idx < teamCounts[team]; idx++) {
                    if (slots[idx].frozen) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * No bounds check: index must be a filled slot.
     */
    public static BattleUnit getTeamUnit(int team, int index) {
        return teams[team][index];
    }

    /**
     * Starts the forward scan of check 5 just before a random slot and retries until a living
     * member follows; at least one living member is required or the loop never ends. Example: with
     * three members and a roll of 1, the scan starts at slot 0 and returns slot 1 or 2 if alive.
     */
    public static BattleUnit randomAlive(int team) {
        int idx;
        for (idx = nextMember(team, randomInt(teamCounts[team]) - 1, (byte) 5, 0); idx == -1;
                idx = nextMember(team, randomInt(teamCounts[team]) - 1, (byte) 5, 0)) {}
        return teams[team][idx];
    }

    /**
     * Returns the first slot passing the check (0 knocked out, 1 stunned, 2 frozen, 4 alive and
     * not frozen, 5 alive) or -1.
     */
    public static int findMember(int team, byte check) {
        BattleUnit[] slots = teams[team];
        switch (check) {
            case 0:
                for (int idx = 0; idx < teamCounts[team]; idx++) {
                    if (slots[idx].getStat(10) <= 0) {
                        return idx;
                    }
                }
                break;
            case 1:
                for (int idx = 0; idx < teamCounts[team]; idx++) {
                    if (slots[idx].stunned) {
                        return idx;
                    }
                }
                break;
            case 2:
                for (int idx = 0; idx < teamCounts[team]; idx++) {
                    if (slots[idx].frozen) {
                        return idx;
                    }
                }
                break;
            case 4:
                for (int idx = 0; idx < teamCounts[team]; idx++) {
                    if (slots[idx].getStat(10) > 0 && !slots[idx].frozen) {
                        return idx;
                    }
                }
                break;
            case 5:
                for (int idx = 0; idx < teamCounts[team]; idx++) {
                    if (slots[idx].getStat(10) > 0) {
                        return idx;
                    }
                }
                break;
            default:
                break;
        }
        return -1;
    }

    /**
     * Moves from index to the next slot passing the same checks as findMember. With step 0 it
     * scans forward and returns -1 past the last member; with another step it wraps through
     * MathUtil.wrapIndex and keeps going, so a match must exist. Check 6 moves one place with no
     * test; unknown checks return index unchanged.
     */
    public static int nextMember(int team, int index, byte check, int step) {
        switch (check) {
            case 0:
                do {
                    if (step != 0) {
                        index = MathUtil.wrapIndex(index + step, teamCounts[team]);
                    } else {
                        index++;
                        if (index >= teamCounts[team]) {
                            return -1;
                        }
                    }
                } while (teams[team][index].getStat(10) > 0);
                break;
            case 1:
                do {
                    if (step != 0) {
                        index = MathUtil.wrapIndex(index + step, teamCounts[team]);
                    } else {
                        index++;
                        if (index >= teamCounts[team]) {
                            return -1;
                        }
                    }
                } while (!teams[team][index].stunned);
                break;
            case 2:
                do {
                    if (step != 0) {
                        index = MathUtil.wrapIndex(index + step, teamCounts[team]);
                    } else {
                        index++;
                        if (index >= teamCounts[team]) {
                            return -1;
                        }
                    }
                } while (!teams[team][index].frozen);
                break;
            case 4:
                do {
                    if (step != 0) {
                        index = MathUtil.wrapIndex(index + step, teamCounts[team]);
                    } else {
                        index++;
                        if (index >= teamCounts[team]) {
                            return -1;
                        }
                    }
                } while (teams[team][index].getStat(10) <= 0 || teams[team][index].frozen);
                break;
            case 5:
                do {
                    if (step != 0) {
                        index = MathUtil.wrapIndex(index + step, teamCounts[team]);
                    } else {
                        index++;
                        if (index >= teamCounts[team]) {
                            return -1;
                        }
                    }
                } while (teams[team][index].getStat(10) <= 0);
                break;
            case 6:
                if (step != 0) {
                    index = MathUtil.wrapIndex(index + step, teamCounts[team]);
                    break;
                }
                index++;
                if (index >= teamCounts[team]) {
                    return -1;
                }
                break;
            default:
                break;
        }
        return index;
    }

    public static void resetGuard(int team) {
        for (int idx = 0; idx < teamCounts[team]; idx++) {
            teams[team][idx].defending = false;
        }
    }

    public static void clearDamage(int team) {
        for (int idx = 0; idx < teamCounts[team]; idx++) {
            teams[team][idx].hpChange = 0;
            teams[team][idx].lastTickResult = 0;
        }
    }

    /**
     * Offsets are in pixels; movePosition takes them shifted left by 8.
     */
    public static void moveTeam(int team, int dx, int dy) {
        for (int idx = 0; idx < teamCounts[team]; idx++) {
            teams[team][idx].movePosition(dx << 8, dy << 8, false);
        }
    }

    /**
     * Knocked-out members keep their pose.
     */
    public static void runTeamScript(int team, int script) {
        for (int idx = 0; idx < teamCounts[team]; idx++) {
            if (teams[team][idx].getStat(10) > 0) {
                teams[team][idx].runScript(script);
            }
        }
    }

    public static void rollDrops() {
        dropCount = 0;
        dropResults[0] = 0;
        dropResults[1] = 0;
        BattleUnit[] foes = teams[1];
        for (int idx = 0; idx < teamCounts[1]; idx++) {
            // For foes, stat 1 selects the drop table; a negative value means none.
            int table = foes[idx].getStat(1);
            int level = foes[idx].getStat(0);
            if (table >= 0) {
                short[] drops = GameTables.dropTables[table];
                dropResults[0] += drops[0] * level;
                dropResults[1] += drops[1] * level / 2;
                // The roll covers one 32-wide band per level: level 3 gives 64..95.
                int roll = randomInt(32) + (level - 1 << 5);
                // entries of three: low, item, high
                for (int pos = drops.length - 3; pos > 1; pos -= 3) {
                    if (drops[pos] <= roll && roll <= drops[pos + 2]) {
                        int end = (dropCount << 1) + 2;
                        int slot;
                        for (slot = 2; slot < end; slot += 2) {
                            if (dropResults[slot] == drops[pos + 1]) {
                                dropResults[slot + 1]++;
                                // A slot of -1 after the break tells the test below that the item
                                // was already listed.
                                slot = -1;
                                break;
                            }
                        }
                        if (slot > 0) {
                            dropResults[end] = drops[pos + 1];
                            dropResults[end + 1] = 1;
                            // Three distinct items end the whole roll, remaining foes included.
                            if (++dropCount >= 3) {
                                return;
                            }
                        }
                    } else if ((roll & ~0x1f) > (drops[pos + 2] & ~0x1f)) {
                        roll -= 32;
                        pos += 3;
                    }
                }
            }
        }
    }

    /**
     * For each template pair from index 30, each level from from + 1 to to equal to its learn
     * level adds the skill and records it at position level - from - 1. Example: from 4, to 6
     * checks levels 5 and 6 into a two-entry array; unmatched positions stay 0. from == to gives
     * an empty array.
     */
    public int[] collectItems(int from, int to) {
        if (from > to) {
            return null;
        }
        int selected = stats[30];
        int[] rec = GameTables.unitTemplates[selected];
        int[] result = new int[to - from];
        for (int idx = 30; idx < rec.length
                && idx + 1 < rec.length; idx += 2) {
            int cur = from + 1;
            int out = 0;
            while (cur <= to) {
                if (rec[idx] == cur) {
                    addSkill(rec[idx + 1]);
                    result[out] = rec[idx + 1];
                }
                cur++;
                out++;
            }
        }
        return result;
    }

    /**
     * Reads template entry 30 + idx; past the end gives false.
     */
    public boolean hasFlag(int idx, int mask) {
        int[] rec = GameTables.unitTemplates[stats[30]];
        idx += 30;
        return idx < rec.length && (rec[idx] & mask) != 0;
    }

    public boolean needsConfirmKey(int id) {
        for (int idx = 0; idx < GameTables.confirmEventIds.length; idx++) {
            if (GameTables.confirmEventIds[idx] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts from start, which itself counts as 0, to the first value equal to target, operands
     * included; returns 0 when target is absent.
     */
    public int stepsTo(short[] values, int start, int target) {
        int pos = start;
        int count = 0;
        while (pos < values.length) {
            if (values[pos] == target) {
                return count;
            }
            pos++;
            count++;
        }
        return 0;
    }

    /**
     * Starts when the leader overlaps this unit and its flag bit (indexed by animationId) is not
     * set. Ids listed in confirmEventIds also need the confirm key outside a running script.
     */
    public void runEventScript() {
        if (scriptRunning == 0) {
            int triggered = 0;
            if (MathUtil.rectsIntersect(bounds, BattleUnit.leader.collisionBox)) {
                // Confirm-key ids consume key 32772 first and then also need no script running;
                // other ids start on overlap alone.
                if (needsConfirmKey(animationId)
                        && GameCanvas.consumeKey(32772) && !eventRunning) {
                    triggered = 1;
                }
                if (!needsConfirmKey(animationId)) {
                    triggered = 1;
                }
            }
            // A set completion bit for this animation id blocks any restart; opcode 25 can set it.
            if (!MathUtil.rectsIntersect(bounds, BattleUnit.leader.collisionBox) || hasFlagBit(animationId)
                    || triggered == 0) {
                return;
            }
            // When the leader was off the field, starting a script puts it back on row 1 with
            // collisions and field mode and switches to scene 6.
            if (!BattleScreen.inFieldMode) {
                BattleUnit.leader.placeInRow(1);
                BattleUnit.leader.checksCollisions = true;
                BattleScreen.inFieldMode = true;
                BattleScreen.setScene(6);
            }
            // lastTickResult -1 makes the first opcode 1 restart its timer.
            scriptRunning = 1;
            lastTickResult = -1;
            eventRunning = true;
            setPersistent();
        }
        // Opcodes run back to back within one frame until one blocks (advance 0) or hands control
        // to a screen (running 0); the latter still move past themselves before the loop exits.
        int running = 1;
        int nextStep = 1;
        while (running != 0) {
            eventRunning = true;
            int advance = 1;
            switch (eventScript[scriptPos]) {
                // Ends the script by calling pauseNow(false) on this marker and clearing
                // eventRunning; scriptPos stays on this opcode.
                case -1:
                    pauseNow(false);
                    eventRunning = false;
                    advance = 0;
                    break;
                case 0: {
                    // Operands: object, script and facing; four shorts in all.
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    // A chest, or a missing object, only gets animation 94 with mode 0.
                    if (unit == null || unit.typeId == 174) {
                        if (unit != null) {
                            unit.setAnimation(94, 0);
                        }
                    } else {
                        int dirOf = frameDirection(unit.animationId);
                        unit.runScript(eventScript[scriptPos + 2]);
                        if (eventScript[scriptPos + 3] >= 0) {
                            // Facing 20..27 for operand 1 of 0 lifts the leader to row 9 without
                            // collisions; any other facing for it puts a leader without collisions
                            // back on row 1.
                            if (eventScript[scriptPos + 1] == 0 && eventScript[scriptPos + 3] >= 20
                                    && eventScript[scriptPos + 3] <= 27) {
                                BattleUnit.leader.placeInRow(9);
                                BattleUnit.leader.checksCollisions = false;
                            } else if (eventScript[scriptPos + 1] == 0 && !BattleUnit.leader.checksCollisions) {
                                BattleUnit.leader.placeInRow(1);
                                BattleUnit.leader.checksCollisions = true;
                            }
                            unit.setAnimation(baseFrame(unit.animationId) + eventScript[scriptPos + 3], 15);
                        } else {
                            // A negative facing restores the direction the unit had before the
                            // script.
                            unit.setAnimation(baseFrame(unit.animationId) + dirOf, 15);
                        }
                    }
                    nextStep = 4;
                    break;
                }
                case 1:
                    // A wait restarts its timer unless the previous pass also ran opcode 1, which
                    // means it is resuming.
                    if (lastTickResult != 1) {
                        stateTimer = 0;
                    }
                    if (stateTimer < eventScript[scriptPos + 1]) {
                        advance = 0;
                    }
                    nextStep = 2;
                    break;
                case 3: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    if (unit != null) {
                        unit.setPixelPosition(eventScript[scriptPos + 2], eventScript[scriptPos + 3], true);
                    }
                    nextStep = 4;
                    break;
                }
                case 5:
                    BattleScreen.openCharPanel(eventScript[scriptPos + 1]);
                    running = 0;
                    nextStep = 2;
                    break;
                case 6:
                    unlockFlags[eventScript[scriptPos + 1]] = (byte) eventScript[scriptPos + 2];
                    nextStep = 3;
                    break;
                case 7: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    if (unit != null) {
                        unit.selectUnit();
                    }
                    selectedFormation = eventScript[scriptPos + 3];
                    nextStep = 4;
                    break;
                }
                case 8:
                    // Blocks while autoMode is on or wipeOffset is 0 or more.
                    if (BattleScreen.autoMode || BattleScreen.wipeOffset >= 0) {
                        advance = 0;
                    }
                    nextStep = 1;
                    break;
                case 9:
                    logEvent(eventScript[scriptPos + 1], true);
                    running = 0;
                    nextStep = 2;
                    break;
                case 10: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    if (unit != null) {
                        // Within one frame's velX of the target x the unit snaps there and the
                        // script moves on. Otherwise, when not yet moving, script 10 sets
                        // animation 4 and 0 or 1 is added to face left or right, and the script
                        // waits.
                        if (Math.abs(unit.pixelX - eventScript[scriptPos + 2]) <= Math.abs(unit.velX)) {
                            unit.setPixelPosition(eventScript[scriptPos + 2], unit.pixelY, true);
                        } else {
                            if (unit.velX == 0) {
                                unit.runScript(10);
                                unit.setAnimation(unit.animationId + (unit.pixelX > eventScript[scriptPos + 2] ? 0 : 1), 15);
                            }
                            advance = 0;
                        }
                    }
                    nextStep = 3;
                    break;
                }
                case 11: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    if (unit != null) {
                        // Same for y: +3 when the target is above, +2 when below.
                        if (Math.abs(unit.pixelY - eventScript[scriptPos + 2]) <= Math.abs(unit.velY)) {
                            unit.setPixelPosition(unit.pixelX, eventScript[scriptPos + 2], true);
                        } else {
                            if (unit.velY == 0) {
                                unit.runScript(10);
                                unit.setAnimation(unit.animationId + (unit.pixelY > eventScript[scriptPos + 2] ? 3 : 2), 15);
                            }
                            advance = 0;
                        }
                    }
                    nextStep = 3;
                    break;
                }
                case 12:
                    TileMap.focusActor = null;
                    // The camera leaves any actor; opcode 13 then waits on panTimer.
                    TileMap.panDuration = eventScript[scriptPos + 1];
                    TileMap.panTimer = eventScript[scriptPos + 1];
                    nextStep = 2;
                    break;
                case 13:
                    TileMap.centerOn(eventScript[scriptPos + 1], eventScript[scriptPos + 2]);
                    if (TileMap.panTimer > 0) {
                        advance = 0;
                    }
                    nextStep = 3;
                    break;
                case 14:
                    TileMap.focusActor = activate(eventScript[scriptPos + 1]);
                    nextStep = 2;
                    break;
                case 15: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    if (eventScript[scriptPos + 2] == 0) {
                        // For the party, under three members the newcomer just joins. Otherwise
                        // members of types other than 0, 1 and the newcomer's own leave, and the
                        // newcomer joins in their place.
                        if (teamCounts[0] < 3) {
                            unit.joinTeamSlot(eventScript[scriptPos + 2]);
                        } else {
                            BattleUnit[] slots = teams[0];
                            for (int idx = 0; idx < teamCounts[0]; idx++) {
                                if (slots[idx].typeId != 0 && slots[idx].typeId != 1
                                        && slots[idx].typeId != unit.typeId) {
                                    slots[idx].leaveTeamSlot(eventScript[scriptPos + 2]);
                                    unit.joinTeamSlot(eventScript[scriptPos + 2]);
                                }
                            }
                        }
                    } else {
                        unit.joinTeamSlot(eventScript[scriptPos + 2]);
                    }
                    nextStep = 3;
                    break;
                }
                case 16:
                    BattleScreen.showMessage(BattleScreen.texts[eventScript[scriptPos + 1]]);
                    running = 0;
                    nextStep = 2;
                    break;
                case 17: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    if (unit != null) {
                        // Runs the given portal's trigger whether or not the leader touches it.
                        unit.handleTrigger();
                    }
                    nextStep = 2;
                    break;
                }
                case 18: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    if (unit != null) {
                        unit.leaveTeamSlot(eventScript[scriptPos + 2]);
                    }
                    nextStep = 3;
                    break;
                }
                case 19:
                    TileMap.startFade(eventScript[scriptPos + 1]);
                    nextStep = 2;
                    break;
                case 21: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    if (unit != null) {
                        TileMap.centerOn(unit.pixelX, unit.pixelY);
                        if (TileMap.panTimer > 0) {
                            advance = 0;
                        }
                    }
                    nextStep = 2;
                    break;
                }
                case 22: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    if (unit != null) {
                        unit.dialogIndex = eventScript[scriptPos + 2];
                    }
                    nextStep = 3;
                    break;
                }
                case 23: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    if (unit != null) {
                        unit.setBox(eventScript[scriptPos + 2], eventScript[scriptPos + 3], eventScript[scriptPos + 4], eventScript[scriptPos + 5]);
                    }
                    nextStep = 6;
                    break;
                }
                case 24:
                    // Operand 1 of 0 means gold, through addGold and floored at 0; otherwise an
                    // item index, clamped to 0..99 by addItem. A message shows the amount, and the
                    // frame ends after it.
                    if (eventScript[scriptPos + 1] == 0) {
                        addGold(eventScript[scriptPos + 2]);
                        if (eventScript[scriptPos + 2] > 0) {
                            BattleScreen.showMessage(new StringBuffer().append("获得").append(eventScript[scriptPos + 2]).append("两").toString());
                        } else if (eventScript[scriptPos + 2] < 0) {
                            BattleScreen.showMessage(new StringBuffer().append("失去").append(-eventScript[scriptPos + 2]).append("两").toString());
                        }
                    } else {
                        addItem(eventScript[scriptPos + 1], eventScript[scriptPos + 2]);
                        if (eventScript[scriptPos + 2] > 0) {
                            BattleScreen.showMessage(new StringBuffer().append("获得").append(BattleScreen.getItemName(eventScript[scriptPos + 1] * 13)).append("*").append(eventScript[scriptPos + 2]).toString());
                        } else if (eventScript[scriptPos + 2] < 0) {
                            BattleScreen.showMessage(new StringBuffer().append("失去").append(BattleScreen.getItemName(eventScript[scriptPos + 1] * 13)).append("*").append(-eventScript[scriptPos + 2]).toString());
                        }
                    }
                    running = 0;
                    nextStep = 3;
                    break;
                case 25:
                    setFlag(eventScript[scriptPos + 1], eventScript[scriptPos + 2]);
                    nextStep = 3;
                    break;
                case 26:
                    // The script starts again from position 0 the next time the leader overlaps,
                    // unless its completion bit is set.
                    scriptRunning = 0;
                    this.scriptPos = 0;
                    eventRunning = false;
                    advance = 0;
                    state = 0;
                    break;
                case 27: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    if (unit != null) {
                        // before keeps the old level for syncSkills; the new level is the
                        // magnitude of operand 2 either way. Example: a hero at level 12 set to 15
                        // gains the skills learned at levels 13 to 15.
                        int before = unit.stats[0];
                        if (eventScript[scriptPos + 2] > 0) {
                            unit.initFromTemplate(unit.stats[30], eventScript[scriptPos + 2]);
                            if (unit.isPlayerSide) {
                                unit.syncSkills(eventScript[scriptPos + 2], before);
                            }
                        } else {
                            int amount = -eventScript[scriptPos + 2];
                            unit.initFromTemplate(unit.stats[30], amount);
                            if (unit.isPlayerSide) {
                                unit.syncSkills(amount, before);
                            }
                        }
                    }
                    nextStep = 3;
                    break;
                }
                case 28: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    if (unit != null && eventScript[scriptPos + 4] > 0) {
                        // First frame: velocity per frame is distance << 8 over the frame count,
                        // so 40 pixels over 8 frames gives 1280; later frames count down and the
                        // last snaps to the target. A count of 0 or below, or no object, skips the
                        // move.
                        if (stepCounter == 0) {
                            stepCounter = eventScript[scriptPos + 4];
                            unit.runScript(10);
                            unit.setAnimation(eventScript[scriptPos + 5], 15);
                            unit.setVelX(((eventScript[scriptPos + 2] - unit.pixelX) << 8) / stepCounter);
                            unit.setVelY(((eventScript[scriptPos + 3] - unit.pixelY) << 8) / stepCounter);
                            advance = 0;
                        } else if (--stepCounter == 0) {
                            unit.setPixelPosition(eventScript[scriptPos + 2], eventScript[scriptPos + 3], true);
                        } else {
                            advance = 0;
                        }
                    }
                    nextStep = 6;
                    break;
                }
                case 29:
                    ((BattleUnit) activate(eventScript[scriptPos + 1])).addSkill(eventScript[scriptPos + 2]);
                    nextStep = 3;
                    break;
                case 30: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    if (unit != null) {
                        // Shown only for a positive operand.
                        unit.isShown = eventScript[scriptPos + 2] > 0;
                    }
                    nextStep = 3;
                    break;
                }
                case 31:
                    if (activate(eventScript[scriptPos + 1]) != null && nearestEnemy != null) {
                        BattleUnit.marker.isShown = true;
                        BattleUnit.marker.setAnimation(eventScript[scriptPos + 2], 1024);
                        BattleUnit.marker.setPixelPosition(nearestEnemy.pixelX, nearestEnemy.pixelY, false);
                    }
                    nextStep = 3;
                    break;
                case 32:
                    BattleScreen.inIntro = true;
                    // -1 clears the background image. The text is split at '+' and wrapped to the
                    // screen width minus 10, and starts from the bottom of the screen.
                    if (eventScript[scriptPos + 1] != -1) {
                        BattleScreen.backgroundImage = GameCanvas.loadImage(GameTables.imagePaths[eventScript[scriptPos + 1]]);
                    } else {
                        BattleScreen.backgroundImage = null;
                    }
                    BattleScreen.storyWrapMode = eventScript[scriptPos + 3];
                    BattleScreen.storyLines = TextUtils.wrapDelimited(GameTables.storyTexts[eventScript[scriptPos + 2]], '+', GameCanvas.screenWidth - 10, GameCanvas.font);
                    BattleScreen.storyScrollY = GameCanvas.screenHeight;
                    BattleScreen.introSkippable = eventScript[scriptPos + 4] > 0;
                    nextStep = 5;
                    break;
                case 34: {
                    for (int idx = 0; idx < 24; idx++) {
                        // Only the first matching slot is cleared and counted.
                        if (eventScript[scriptPos + 1] == BattleUnit.leader.stats[32 + idx]) {
                            BattleUnit.leader.stats[32 + idx] = 0;
                            BattleUnit.leader.stats[31]--;
                            break;
                        }
                    }
                    // compact the remaining skills to the front
                    int[] kept = new int[24];
                    int keptCount = 0;
                    for (int idx = 0; idx < 24; idx++) {
                        if (BattleUnit.leader.stats[32 + idx] != 0) {
                            kept[keptCount++] = BattleUnit.leader.stats[32 + idx];
                            BattleUnit.leader.stats[32 + idx] = 0;
                        }
                    }
                    if (keptCount > 0) {
                        for (int idx = 0; idx < 24; idx++) {
                            BattleUnit.leader.stats[32 + idx] = (short) kept[idx];
                        }
                    }
                    nextStep = 2;
                    break;
                }
                case 36: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    // The target is the other object's y plus an offset; the rest works like
                    // opcode 11.
                    int targetY = activate(eventScript[scriptPos + 2]).pixelY + eventScript[scriptPos + 3];
                    if (unit != null) {
                        if (Math.abs(unit.pixelY - targetY) <= Math.abs(unit.velY)) {
                            unit.setPixelPosition(unit.pixelX, targetY, true);
                        } else {
                            if (unit.velY == 0) {
                                unit.runScript(10);
                                unit.setAnimation(unit.animationId + (unit.pixelY > targetY ? 3 : 2), 15);
                            }
                            advance = 0;
                        }
                    }
                    nextStep = 4;
                    break;
                }
                case 37: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    // The target is the other object's x plus an offset; the rest works like
                    // opcode 10.
                    int targetX = activate(eventScript[scriptPos + 2]).pixelX + eventScript[scriptPos + 3];
                    if (unit != null) {
                        if (Math.abs(unit.pixelX - targetX) <= Math.abs(unit.velX)) {
                            unit.setPixelPosition(targetX, unit.pixelY, true);
                        } else {
                            if (unit.velX == 0) {
                                unit.runScript(10);
                                unit.setAnimation(unit.animationId + (unit.pixelX > targetX ? 0 : 1), 15);
                            }
                            advance = 0;
                        }
                    }
                    nextStep = 4;
                    break;
                }
                case 38: {
                    short red = eventScript[scriptPos + 1];
                    short green = eventScript[scriptPos + 2];
                    short blue = eventScript[scriptPos + 3];
                    // Example: (16, 32, 48) packs to 0x102030.
                    TileMap.flashColor = packColor(red, green, blue);
                    TileMap.startFlash(packColor(red, green, blue));
                    nextStep = 4;
                    break;
                }
                case 39:
                    TileMap.stopFlash();
                    nextStep = 1;
                    break;
                case 40:
                    TileMap.startShakeX();
                    nextStep = 1;
                    break;
                case 41:
                    TileMap.stopShakeX();
                    nextStep = 1;
                    break;
                case 42:
                    BattleScreen.setScene(14);
                    shopIndex = eventScript[scriptPos + 1];
                    nextStep = 2;
                    break;
                case 43:
                    TileMap.startShakeY();
                    nextStep = 1;
                    break;
                case 44:
                    TileMap.stopShakeY();
                    nextStep = 1;
                    break;
                case 1001: {
                    // on a failed check skip ahead to the matching 1003
                    int skip = 0;
                    // Operand 2 picks the test: 61 runs the block when the count equals operand 3,
                    // 62 when it is above, 60 when it is below; index 0 tests gold. A pass steps 4
                    // into the block; a failure lands on the 1003, which steps past itself.
                    if (eventScript[scriptPos + 2] == 61) {
                        if (getItemCount(eventScript[scriptPos + 1]) != eventScript[scriptPos + 3]) {
                            for (int scan = scriptPos; eventScript[scan] != 1003; scan++) {
                                skip++;
                            }
                        } else {
                            skip = 4;
                        }
                    }
                    if (eventScript[scriptPos + 2] == 62) {
                        if (getItemCount(eventScript[scriptPos + 1]) <= eventScript[scriptPos + 3]) {
                            for (int scan = scriptPos; eventScript[scan] != 1003; scan++) {
                                skip++;
                            }
                        } else {
                            skip = 4;
                        }
                    }
                    if (eventScript[scriptPos + 2] == 60) {
                        if (getItemCount(eventScript[scriptPos + 1]) >= eventScript[scriptPos + 3]) {
                            for (int scan = scriptPos; eventScript[scan] != 1003; scan++) {
                                skip++;
                            }
                        } else {
                            skip = 4;
                        }
                    }
                    nextStep = skip;
                    break;
                }
                case 1002: {
                    int skip = 0;
                    // Same pattern for event flags, equality only, with the block ending at 1004.
                    if (eventScript[scriptPos + 2] == 61) {
                        if (eventFlags[eventScript[scriptPos + 1]] != eventScript[scriptPos + 3]) {
                            for (int scan = scriptPos; eventScript[scan] != 1004; scan++) {
                                skip++;
                            }
                        } else {
                            skip = 4;
                        }
                    }
                    nextStep = skip;
                    break;
                }
                case 1003:
                    nextStep = 1;
                    break;
                case 1004:
                    nextStep = 1;
                    break;
                case 1005:
                    BattleScreen.inGame = true;
                    nextStep = 1;
                    break;
                case 1006:
                    BattleScreen.inGame = false;
                    nextStep = 1;
                    break;
                case 1007:
                    setEventFlag(eventScript[scriptPos + 1], (byte) eventScript[scriptPos + 2]);
                    nextStep = 3;
                    break;
                case 1010:
                    // Stops for the frame after showing the three texts.
                    BattleScreen.showChoice(BattleScreen.texts[eventScript[scriptPos + 1]], BattleScreen.texts[eventScript[scriptPos + 2]], BattleScreen.texts[eventScript[scriptPos + 3]]);
                    running = 0;
                    nextStep = 4;
                    break;
                case 1011: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    BattleUnit other = (BattleUnit) activate(eventScript[scriptPos + 2]);
                    if (unit != null && other != null) {
                        unit.engage(other);
                    }
                    nextStep = 3;
                    break;
                }
                case 1012:
                    ((BattleUnit) activate(eventScript[scriptPos + 1])).resetAnimation();
                    nextStep = 2;
                    break;
                case 1013: {
                    nextStep = 0;
                    BattleUnit unit = BattleUnit.leader;
                    BattleUnit actor = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    // Within 50 of the leader the block runs (step 2); otherwise the count reaches
                    // the 1014 that ends it.
                    if (MathUtil.approxHypot(actor.pixelX - unit.pixelX, actor.pixelY - unit.pixelY) < 50) {
                        nextStep = 2;
                        break;
                    }
                    int scan = scriptPos;
                    while (true) {
                        if (eventScript[scan] == 1014) {
                            break;
                        }
                        nextStep++;
                        scan++;
                    }
                    break;
                }
                case 1014:
                    nextStep = 1;
                    break;
                case 1015:
                    removeTask(eventScript[scriptPos + 1]);
                    nextStep = 2;
                    break;
                case 1016:
                    // The first choice runs the block after 1016; any other jumps to the 1026 that
                    // starts the other branch.
                    if (BattleScreen.highlightIndex == 0) {
                        nextStep = 1;
                        choiceBranchTaken = true;
                        break;
                    }
                    nextStep = stepsTo(eventScript, scriptPos, 1026);
                    choiceBranchTaken = false;
                    break;
                case 1017:
                    BattleScreen.fxEnabled = true;
                    nextStep = 1;
                    break;
                case 1018:
                    BattleScreen.fxEnabled = false;
                    nextStep = 1;
                    break;
                case 1019:
                    BattleScreen.blendEnabled = true;
                    nextStep = 1;
                    break;
                case 1020:
                    BattleScreen.overlayPixels = null;
                    BattleScreen.blendEnabled = false;
                    nextStep = 1;
                    break;
                case 1021:
                    BattleScreen.showMessage(new StringBuffer().append("得到经验:").append(eventScript[scriptPos + 1]).toString());
                    // Every filled party slot gains the experience, under a single message.
                    for (int idx = 0; idx < teams[0].length; idx++) {
                        if (teams[0][idx] != null) {
                            teams[0][idx].gainExperience(eventScript[scriptPos + 1]);
                        }
                    }
                    running = 0;
                    nextStep = 2;
                    break;
                case 1022:
                    // Fills HP and stat 15 to their maxima without changing poses.
                    for (int idx = 0; idx < teamCounts[0]; idx++) {
                        BattleUnit unit = teams[0][idx];
                        if (unit != null) {
                            unit.addStat(10, unit.getStat(11));
                            unit.addStat(15, unit.getStat(16));
                        }
                    }
                    nextStep = 1;
                    break;
                case 1023:
                    PurchaseScreen.itemIndex = eventScript[scriptPos + 1];
                    BattleScreen.setScene(18);
                    nextStep = 2;
                    break;
                case 1024:
                    // Waits until purchase scene 18 closes.
                    if (BattleScreen.currentScene == 18) {
                        advance = 0;
                    }
                    nextStep = 1;
                    break;
                case 1025:
                    PurchaseScreen.dialogSource = eventScript[scriptPos + 1];
                    PurchaseScreen.itemIndex = eventScript[scriptPos + 2];
                    BattleScreen.setScene(18);
                    nextStep = 3;
                    break;
                case 1026:
                    if (choiceBranchTaken) {
                        choiceBranchTaken = false;
                        nextStep = stepsTo(eventScript, scriptPos, 1027);
                        break;
                    }
                    nextStep = 1;
                    break;
                case 1027:
                    choiceBranchTaken = false;
                    nextStep = 1;
                    break;
                case 1028:
                    // Sets unlock bits from the first value up to, but not including, the second.
                    for (int idx = eventScript[scriptPos + 1]; idx < eventScript[scriptPos + 2]; idx++) {
                        setFlag(idx, eventScript[scriptPos + 3]);
                    }
                    nextStep = 4;
                    break;
                case 1029:
                    // An open dialog runs the block up to 1030; otherwise the block between 1030
                    // and 1031 runs.
                    if (PurchaseScreen.dialogOpen) {
                        nextStep = 1;
                        break;
                    }
                    nextStep = stepsTo(eventScript, scriptPos, 1030);
                    break;
                case 1030:
                    if (PurchaseScreen.dialogOpen) {
                        nextStep = stepsTo(eventScript, scriptPos, 1031);
                        break;
                    }
                    nextStep = 1;
                    break;
                case 1031:
                    PurchaseScreen.dialogOpen = false;
                    nextStep = 1;
                    break;
                case 1033:
                    // 60 takes the block when gold is below the amount, 61 when it equals it, and
                    // 62 when gold is above it. waitingSkip makes the following 1034 jump to 1035.
                    switch (eventScript[scriptPos + 1]) {
                        case 60:
                            if (gold < eventScript[scriptPos + 2]) {
                                nextStep = 3;
                                waitingSkip = true;
                            } else {
                                nextStep = stepsTo(eventScript, scriptPos, 1034);
                                waitingSkip = false;
                            }
                            break;
                        case 61:
                            if (gold == eventScript[scriptPos + 2]) {
                                nextStep = 3;
                                waitingSkip = true;
                            } else {
                                nextStep = stepsTo(eventScript, scriptPos, 1034);
                                waitingSkip = false;
                            }
                            break;
                        case 62:
                            if (gold > eventScript[scriptPos + 2]) {
                                nextStep = 3;
                                waitingSkip = true;
                            } else {
                                nextStep = stepsTo(eventScript, scriptPos, 1034);
                                waitingSkip = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1034:
                    if (waitingSkip) {
                        nextStep = stepsTo(eventScript, scriptPos, 1035);
                        break;
                    }
                    nextStep = 1;
                    break;
                case 1035:
                    waitingSkip = false;
                    nextStep = 1;
                    break;
                case 1036:
                    // flightState becomes 1 when it was -1 and isEventFlagSet returns false, or
                    // whenever hasShield is set.
                    if (BattleScreen.flightState == -1 && !BattleScreen.isEventFlagSet()) {
                        BattleScreen.flightState = 1;
                    }
                    if (BattleScreen.hasShield) {
                        BattleScreen.flightState = 1;
                    }
                    PurchaseScreen.refreshDialog();
                    nextStep = 1;
                    break;
                case 1037: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    // recalcStats(false) afterwards sets every group's current value to its
                    // maximum.
                    unit.setStat(eventScript[scriptPos + 2], eventScript[scriptPos + 3]);
                    unit.recalcStats(false);
                    nextStep = 4;
                    break;
                }
                case 1038: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    if (unit != null) {
                        // The object id doubles as the 1-based savedStats slot and as the training
                        // slot.
                        unit.storeStats(eventScript[scriptPos + 1], unit.stats);
                        unit.saveTrain(eventScript[scriptPos + 1]);
                    }
                    nextStep = 2;
                    break;
                }
                case 1039: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    if (unit != null) {
                        // Operand 2 is the 1-based stats slot; an unmarked slot leaves the stats
                        // as they are.
                        if (savedStatsSet[eventScript[scriptPos + 2] - 1]) {
                            unit.loadStats(savedStats[eventScript[scriptPos + 2] - 1]);
                            unit.recalcStats(true);
                        }
                        unit.loadTrain(eventScript[scriptPos + 2]);
                    }
                    nextStep = 3;
                    break;
                }
                case 1040:
                    TileMap.startFade(eventScript[scriptPos + 1]);
                    nextStep = 2;
                    break;
                case 1041:
                    // flightState 1 runs the block up to 1042; otherwise the block between 1042
                    // and 1043 runs.
                    if (BattleScreen.flightState == 1) {
                        nextStep = 1;
                        break;
                    }
                    nextStep = stepsTo(eventScript, scriptPos, 1042);
                    break;
                case 1042:
                    if (BattleScreen.flightState == 1) {
                        nextStep = stepsTo(eventScript, scriptPos, 1043);
                        break;
                    }
                    nextStep = 1;
                    break;
                case 1043:
                    nextStep = 1;
                    break;
                case 1044:
                    // Operand 2 of 0 enables the choice.
                    PurchaseScreen.choiceEnabled[eventScript[scriptPos + 1]] = eventScript[scriptPos + 2] == 0;
                    PurchaseScreen.refreshDialog();
                    nextStep = 3;
                    break;
                case 1045:
                    if (PurchaseScreen.choiceEnabled[eventScript[scriptPos + 1]]) {
                        // An enabled choice runs its block; a pending continue request first sets
                        // flightState to 0.
                        if (BattleScreen.continueRequested) {
                            BattleScreen.flightState = 0;
                            BattleScreen.continueRequested = false;
                        }
                        nextStep = 2;
                        break;
                    }
                    nextStep = stepsTo(eventScript, scriptPos, 1046);
                    break;
                case 1046:
                    if (PurchaseScreen.choiceEnabled[eventScript[scriptPos + 1]]) {
                        nextStep = stepsTo(eventScript, scriptPos, 1047);
                        break;
                    }
                    nextStep = 2;
                    break;
                case 1047:
                    nextStep = 1;
                    break;
                case 1048:
                    // Jumps unconditionally to the next value equal to operand 1.
                    nextStep = stepsTo(eventScript, scriptPos, eventScript[scriptPos + 1]);
                    break;
                case 1049:
                    if (BattleScreen.battleFinished) {
                        nextStep = 1;
                        break;
                    }
                    nextStep = stepsTo(eventScript, scriptPos, 1050);
                    break;
                case 1050:
                    nextStep = 1;
                    break;
                case 1051: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    if (unit != null) {
                        unit.selectUnit();
                    }
                    BattleScreen.isDebugDraw = true;
                    selectedFormation = eventScript[scriptPos + 3];
                    nextStep = 4;
                    break;
                }
                case 1052:
                    keyMoveEnabled = true;
                    nextStep = 1;
                    break;
                case 1053:
                    keyMoveEnabled = false;
                    nextStep = 1;
                    break;
                case 1054:
                    BattleScreen.needsRedraw = true;
                    if (eventScript[scriptPos + 3] >= 0) {
                        // A non-negative operand 3 fades from level 0, a negative one from 60,
                        // both in steps of 2.
                        BattleScreen.fadeLevel = 0;
                        BattleScreen.fadeStep = 2;
                    } else {
                        BattleScreen.fadeLevel = 60;
                        BattleScreen.fadeStep = 2;
                    }
                    BattleScreen.storyLines = TextUtils.wrapDelimited(GameTables.storyTexts[eventScript[scriptPos + 1]], '+', GameCanvas.screenWidth - 10, GameCanvas.font);
                    BattleScreen.creditsSpeed = eventScript[scriptPos + 2];
                    nextStep = 4;
                    break;
                case 1055:
                    if (eventScript[scriptPos + 1] >= 0) {
                        // A non-negative operand starts fading back by 2; a negative one resets
                        // the fade and the redraw flag at once.
                        BattleScreen.fadeStep = -2;
                        BattleScreen.fadeLevel -= 2;
                    } else {
                        BattleScreen.fadeLevel = 0;
                        BattleScreen.fadeStep = 2;
                        BattleScreen.needsRedraw = false;
                    }
                    BattleScreen.creditsTick = 0;
                    BattleScreen.creditsSpeed = 1;
                    nextStep = 2;
                    break;
                case 1056:
                    // The object is created from operands 2..5 and given operand 1 as its cell
                    // index; six shorts in all.
                    create(eventScript[scriptPos + 2], eventScript[scriptPos + 3], eventScript[scriptPos + 4], eventScript[scriptPos + 5]).cellIndex = eventScript[scriptPos + 1];
                    nextStep = 6;
                    break;
                case 1057: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    if (unit != null) {
                        unit.pauseNow(false);
                    }
                    nextStep = 2;
                    break;
                }
                case 1058:
                    if (BattleScreen.waitingChoice) {
                        nextStep = 1;
                        break;
                    }
                    nextStep = stepsTo(eventScript, scriptPos, 1059);
                    break;
                case 1059:
                    if (!BattleScreen.waitingChoice) {
                        nextStep = 1;
                        break;
                    }
                    nextStep = stepsTo(eventScript, scriptPos, 1060);
                    break;
                case 1060:
                    BattleScreen.waitingChoice = false;
                    nextStep = 1;
                    break;
                case 1061:
                    nextStep = 1;
                    break;
                case 1062:
                    nextStep = 1;
                    break;
                case 1063: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    // Writes only for tracks 0..3 and levels 0..10.
                    if (unit != null && eventScript[scriptPos + 2] >= 0 && eventScript[scriptPos + 2] <= 3
                            && eventScript[scriptPos + 3] >= 0 && eventScript[scriptPos + 3] <= 10) {
                        unit.trainLevels[eventScript[scriptPos + 2]] = eventScript[scriptPos + 3];
                    }
                    nextStep = 4;
                    break;
                }
                case 1064:
                    // A level above operand 2 runs the block up to 1065; otherwise the block
                    // between 1065 and 1066 runs.
                    if (((BattleUnit) activate(eventScript[scriptPos + 1])).getStat(0) > eventScript[scriptPos + 2]) {
                        nextStep = 3;
                        break;
                    }
                    nextStep = stepsTo(eventScript, scriptPos, 1065);
                    break;
                case 1065:
                    if (((BattleUnit) activate(eventScript[scriptPos + 1])).getStat(0) <= eventScript[scriptPos + 2]) {
                        nextStep = 3;
                        break;
                    }
                    nextStep = stepsTo(eventScript, scriptPos, 1066);
                    break;
                case 1066:
                    nextStep = 1;
                    break;
                case 1067:
                    // allTrained checks only the party's first member.
                    if (allTrained()) {
                        nextStep = 1;
                        break;
                    }
                    nextStep = stepsTo(eventScript, scriptPos, 1068);
                    break;
                case 1068:
                    if (!allTrained()) {
                        nextStep = 1;
                        break;
                    }
                    nextStep = stepsTo(eventScript, scriptPos, 1069);
                    break;
                case 1069:
                    nextStep = 1;
                    break;
                case 1072:
                    BattleScreen.letterboxMode = 1;
                    BattleScreen.columnWidth = eventScript[scriptPos + 1];
                    // The difference is split into 20 equal steps: width 60 from phase 0 gives 3
                    // per step.
                    BattleScreen.tileCount = (BattleScreen.columnWidth - BattleScreen.animPhase) / 20;
                    BattleScreen.bottomBarHeight = eventScript[scriptPos + 2];
                    BattleScreen.bottomStep = (BattleScreen.bottomBarHeight - BattleScreen.animStep) / 20;
                    nextStep = 3;
                    break;
                case 1073:
                    BattleScreen.letterboxMode = 0;
                    BattleScreen.columnWidth = eventScript[scriptPos + 1];
                    BattleScreen.tileCount = (BattleScreen.columnWidth - BattleScreen.animPhase) / 20;
                    BattleScreen.bottomBarHeight = eventScript[scriptPos + 2];
                    BattleScreen.bottomStep = (BattleScreen.bottomBarHeight - BattleScreen.animStep) / 20;
                    nextStep = 3;
                    break;
                case 1074:
                    BattleScreen.letterboxMode = -1;
                    BattleScreen.animStep = 0;
                    BattleScreen.animPhase = 0;
                    nextStep = 1;
                    break;
                case 1075:
                    BattleScreen.needsClear = true;
                    BattleScreen.storyLines = TextUtils.wrapDelimited(GameTables.storyTexts[eventScript[scriptPos + 1]], '+', GameCanvas.screenWidth - 10, GameCanvas.font);
                    BattleScreen.animSpeed = eventScript[scriptPos + 2];
                    nextStep = 3;
                    break;
                case 1076:
                    BattleScreen.needsClear = false;
                    BattleScreen.animTimer = 0;
                    nextStep = 1;
                    break;
                case 1084: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    if (unit != null) {
                        // Example: cost 100 at level 2 and progress 90 + 30 = 120 leaves 20 at
                        // level 3, which is then compared with the level-3 cost.
                        unit.trainProgress[eventScript[scriptPos + 2]] += eventScript[scriptPos + 3];
                        // Progress can raise several levels at once; each level costs costTable
                        // at the current level.
                        while (unit.trainProgress[eventScript[scriptPos + 2]] >= BattleScreen.costTable[unit.trainLevels[eventScript[scriptPos + 2]]]) {
                            unit.trainProgress[eventScript[scriptPos + 2]] -= BattleScreen.costTable[unit.trainLevels[eventScript[scriptPos + 2]]];
                            unit.trainLevels[eventScript[scriptPos + 2]]++;
                        }
                    }
                    nextStep = 4;
                    break;
                }
                case 1085: {
                    BattleUnit unit = (BattleUnit) activate(eventScript[scriptPos + 1]);
                    if (unit != null) {
                        unit.potentialPoints += eventScript[scriptPos + 2];
                    }
                    nextStep = 3;
                    break;
                }
                default:
                    break;
            }
            // Stored after every opcode so that opcode 1 can tell on the next frame that it is
            // resuming.
            lastTickResult = eventScript[scriptPos];
            if (advance != 0) {
                this.scriptPos += nextStep;
                // stepCounter starts fresh for whichever opcode runs next.
                stepCounter = 0;
                continue;
            }
            running = 0;
        }
    }

    /**
     * When the level rose (oldLevel < newLevel), adds each skill learned above oldLevel and at or
     * below newLevel. Otherwise it removes each skill whose learn level is above newLevel, in every
     * slot where it appears; the later skills move up a slot, so the count stays the end of the
     * list.
     */
    public void syncSkills(int newLevel, int oldLevel) {
        int[] rec = GameTables.unitTemplates[stats[30]];
        if (oldLevel < newLevel) {
            for (int idx = 30; idx + 1 < rec.length; idx += 2) {
                if (rec[idx] > oldLevel && rec[idx] <= newLevel) {
                    addSkill(rec[idx + 1]);
                }
            }
        } else {
            for (int idx = 30; idx + 1 < rec.length; idx += 2) {
                if (rec[idx] > newLevel) {
                    for (int slot = 0; slot < stats[31]; slot++) {
                        if (rec[idx + 1] == stats[32 + slot]) {
                            // Shifts entries 33..55 one place left and clears entry 55; slot--
                            // rechecks the entry that moved into this slot.
                            System.arraycopy(stats, 33 + slot, stats, 32 + slot, 23 - slot);
                            stats[55] = 0;
                            stats[31]--;
                            slot--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Treats the listed tables as one concatenated index space in the order shown. Example: with
     * 10 scripts in ScriptTable2 and 5 in OpcodeTable, index 12 is OpcodeTable.scripts[2].
     * Reordering or resizing a table shifts every later index.
     */
    public static short[] getEventScript(int index) {
        if (index < ScriptTable2.scripts.length) {
            return ScriptTable2.scripts[index];
        }
        if (index < ScriptTable2.scripts.length + OpcodeTable.scripts.length) {
            return OpcodeTable.scripts[index - ScriptTable2.scripts.length];
        }
        if (index < ScriptTable2.scripts.length + OpcodeTable.scripts.length
                + ScriptTable3.scripts.length) {
            return ScriptTable3.scripts[index - ScriptTable2.scripts.length - OpcodeTable.scripts.length];
        }
        if (index < ScriptTable2.scripts.length + OpcodeTable.scripts.length
                + ScriptTable3.scripts.length + RuleTable.scripts.length) {
            return RuleTable.scripts[index - ScriptTable2.scripts.length - OpcodeTable.scripts.length
                    - ScriptTable3.scripts.length];
        }
        if (index < ScriptTable2.scripts.length + OpcodeTable.scripts.length
                + ScriptTable3.scripts.length + RuleTable.scripts.length
                + ShortTables2.scripts.length) {
            return ShortTables2.scripts[index - ScriptTable2.scripts.length - OpcodeTable.scripts.length
                    - ScriptTable3.scripts.length - RuleTable.scripts.length];
        }
        if (index < ScriptTable2.scripts.length + OpcodeTable.scripts.length
                + ScriptTable3.scripts.length + RuleTable.scripts.length
                + ShortTables2.scripts.length + ParseTable.scripts.length) {
            return ParseTable.scripts[index - ScriptTable2.scripts.length - OpcodeTable.scripts.length
                    - ScriptTable3.scripts.length - RuleTable.scripts.length - ShortTables2.scripts.length];
        }
        if (index < ScriptTable2.scripts.length + OpcodeTable.scripts.length
                + ScriptTable3.scripts.length + RuleTable.scripts.length
                + ShortTables2.scripts.length + ParseTable.scripts.length
                + ShortTable.scripts.length) {
            return ShortTable.scripts[index - ScriptTable2.scripts.length - OpcodeTable.scripts.length
                    - ScriptTable3.scripts.length - RuleTable.scripts.length - ShortTables2.scripts.length
                    - ParseTable.scripts.length];
        }
        if (index < ScriptTable2.scripts.length + OpcodeTable.scripts.length
                + ScriptTable3.scripts.length + RuleTable.scripts.length
                + ShortTables2.scripts.length + ParseTable.scripts.length
                + ShortTable.scripts.length + ParseTable3.scripts.length) {
            return ParseTable3.scripts[index - ScriptTable2.scripts.length - OpcodeTable.scripts.length
                    - ScriptTable3.scripts.length - RuleTable.scripts.length - ShortTables2.scripts.length
                    - ParseTable.scripts.length - ShortTable.scripts.length];
        }
        if (index < ScriptTable2.scripts.length + OpcodeTable.scripts.length
                + ScriptTable3.scripts.length + RuleTable.scripts.length
                + ShortTables2.scripts.length + ParseTable.scripts.length
                + ShortTable.scripts.length + ParseTable3.scripts.length
                + CodeTable.scripts.length) {
            return CodeTable.scripts[index - ScriptTable2.scripts.length - OpcodeTable.scripts.length
                    - ScriptTable3.scripts.length - RuleTable.scripts.length - ShortTables2.scripts.length
                    - ParseTable.scripts.length - ShortTable.scripts.length - ParseTable3.scripts.length];
        }
        if (index < ScriptTable2.scripts.length + OpcodeTable.scripts.length
                + ScriptTable3.scripts.length + RuleTable.scripts.length
                + ShortTables2.scripts.length + ParseTable.scripts.length
                + ShortTable.scripts.length + ParseTable3.scripts.length
                + CodeTable.scripts.length + ShortTableHolder.scripts.length) {
            return ShortTableHolder.scripts[index - ScriptTable2.scripts.length - OpcodeTable.scripts.length
                    - ScriptTable3.scripts.length - RuleTable.scripts.length - ShortTables2.scripts.length
                    - ParseTable.scripts.length - ShortTable.scripts.length - ParseTable3.scripts.length
                    - CodeTable.scripts.length];
        }
        if (index < ScriptTable2.scripts.length + OpcodeTable.scripts.length
                + ScriptTable3.scripts.length + RuleTable.scripts.length
                + ShortTables2.scripts.length + ParseTable.scripts.length
                + ShortTable.scripts.length + ParseTable3.scripts.length
                + CodeTable.scripts.length + ShortTableHolder.scripts.length
                + ShortTables.scripts.length) {
            return ShortTables.scripts[index - ScriptTable2.scripts.length - OpcodeTable.scripts.length
                    - ScriptTable3.scripts.length - RuleTable.scripts.length - ShortTables2.scripts.length
                    - ParseTable.scripts.length - ShortTable.scripts.length - ParseTable3.scripts.length
                    - CodeTable.scripts.length - ShortTableHolder.scripts.length];
        }
        if (index < ScriptTable2.scripts.length + OpcodeTable.scripts.length
                + ScriptTable3.scripts.length + RuleTable.scripts.length
                + ShortTables2.scripts.length + ParseTable.scripts.length
                + ShortTable.scripts.length + ParseTable3.scripts.length
                + CodeTable.scripts.length + ShortTableHolder.scripts.length
                + ShortTables.scripts.length + CodeTable2.scripts.length) {
            return CodeTable2.scripts[index - ScriptTable2.scripts.length - OpcodeTable.scripts.length
                    - ScriptTable3.scripts.length - RuleTable.scripts.length - ShortTables2.scripts.length
                    - ParseTable.scripts.length - ShortTable.scripts.length - ParseTable3.scripts.length
                    - CodeTable.scripts.length - ShortTableHolder.scripts.length - ShortTables.scripts.length];
        }
        if (index < ScriptTable2.scripts.length + OpcodeTable.scripts.length
                + ScriptTable3.scripts.length + RuleTable.scripts.length
                + ShortTables2.scripts.length + ParseTable.scripts.length
                + ShortTable.scripts.length + ParseTable3.scripts.length
                + CodeTable.scripts.length + ShortTableHolder.scripts.length
                + ShortTables.scripts.length + CodeTable2.scripts.length
                + ScriptTable.scripts.length) {
            return ScriptTable.scripts[index - ScriptTable2.scripts.length - OpcodeTable.scripts.length
                    - ScriptTable3.scripts.length - RuleTable.scripts.length - ShortTables2.scripts.length
                    - ParseTable.scripts.length - ShortTable.scripts.length - ParseTable3.scripts.length
                    - CodeTable.scripts.length - ShortTableHolder.scripts.length - ShortTables.scripts.length
                    - CodeTable2.scripts.length];
        }
        return CodeTable3.scripts[index - ScriptTable2.scripts.length - OpcodeTable.scripts.length
                - ScriptTable3.scripts.length - RuleTable.scripts.length - ShortTables2.scripts.length
                - ParseTable.scripts.length - ShortTable.scripts.length - ParseTable3.scripts.length
                - CodeTable.scripts.length - ShortTableHolder.scripts.length - ShortTables.scripts.length
                - CodeTable2.scripts.length - ScriptTable.scripts.length];
    }

    /**
     * Counts every logged task in unlockFlags[127] and appends the id; notify also shows its text.
     */
    public static void logEvent(int id, boolean notify) {
        unlockFlags[127]++;
        taskList.addElement(new Integer(id));
        if (notify) {
            BattleScreen.showTaskText(id);
        }
    }

    /**
     * Removes every copy of id; the index steps back so the element that shifts into the removed
     * position is checked too.
     */
    public static void removeTask(int id) {
        for (int idx = 0; idx < taskList.size(); idx++) {
            if (id == Integer.parseInt(taskList.elementAt(idx).toString())) {
                taskList.removeElementAt(idx--);
            }
        }
    }

    public static boolean isSkillId(int id) {
        return id > 30 && id <= 56;
    }

    public static boolean isItemId(int id) {
        return id > 56 && id < 91;
    }

    /**
     * animationId - 1 selects the pickup; its unlock byte at 32 + index is set. Negative chestRewards
     * entries give 5 gold per unit, for example -20 gives 100.
     */
    public static void grantItem(BattleUnit unit) {
        int index = unit.animationId - 1;
        unlockFlags[32 + index] = 1;
        short code = GameTables.chestRewards[index];
        // negative codes grant gold instead of an item
        if (code < 0) {
            int amount = -code * 5;
            gold += amount;
            BattleScreen.showMessage(new StringBuffer().append("获得:").append(amount).append("两").toString());
        } else {
            addItem(code, 1);
            BattleScreen.showMessage(new StringBuffer().append("获得:").append(BattleScreen.getItemName(code * 13)).toString());
        }
        // The same frame and mode that opcode 0 gives a chest.
        unit.setAnimation(94, 0);
    }

    public static void clearFlags() {
        for (int idx = 0; idx < unlockFlags.length; idx++) {
            unlockFlags[idx] = 0;
        }
        for (int idx = 0; idx < eventFlags.length; idx++) {
            eventFlags[idx] = 0;
        }
    }

    /**
     * Bit index / 8 picks the byte and index % 8 the bit: 83 is byte 10 with mask 8.
     */
    public static void setFlag(int index, int on) {
        int bit = index & 7;
        int byteIndex = (index - bit) >> 3;
        int mask = 1 << bit;
        if (on == 0) {
            unlockFlags[byteIndex] &= ~mask;
        } else {
            unlockFlags[byteIndex] |= mask;
        }
    }

    public static boolean hasFlagBit(int index) {
        int bit = index & 7;
        return (unlockFlags[(index - bit) >> 3] & (1 << bit)) != 0;
    }

    /**
     * Each channel is expected in 0..255; larger values spill into the next channel.
     */
    public static int packColor(int red, int green, int blue) {
        return red << 16 | green << 8 | blue;
    }

    /**
     * Slots 0..3 keep training levels, progress and, in entry 4 of the progress slot, potentialPoints.
     * Out-of-range slots are ignored.
     */
    public void saveTrain(int slot) {
        if (slot >= 0 && slot < 4) {
            System.arraycopy(trainLevels, 0, savedTrainLevels[slot], 0, 4);
            System.arraycopy(trainProgress, 0, savedTrainProgress[slot], 0, 4);
            savedTrainProgress[slot][4] = potentialPoints;
        }
    }

    /**
     * Mirror of saveTrain; out-of-range slots leave the unit unchanged.
     */
    public void loadTrain(int slot) {
        if (slot >= 0 && slot < 4) {
            System.arraycopy(savedTrainLevels[slot], 0, trainLevels, 0, 4);
            System.arraycopy(savedTrainProgress[slot], 0, trainProgress, 0, 4);
            potentialPoints = savedTrainProgress[slot][4];
        }
    }

    /**
     * True only when party slot 0 has all four tracks at 10 or more; the party must not be empty.
     */
    public static boolean allTrained() {
        for (int idx = 0; idx < 4; idx++) {
            if (getTeamUnit(0, 0).trainLevels[idx] < 10) {
                return false;
            }
        }
        return true;
    }

    public static void resetTraining() {
        trainPoints = 0;
        for (int slot = 0; slot < 4; slot++) {
            for (int idx = 0; idx < 4; idx++) {
                savedTrainLevels[slot][idx] = 0;
            }
            for (int idx = 0; idx < 5; idx++) {
                savedTrainProgress[slot][idx] = 0;
            }
        }
    }

    /**
     * Only the markers are cleared; old snapshots stay but opcode 1039 ignores them until they are
     * stored again.
     */
    public static void resetSavedStats() {
        for (int idx = 0; idx < savedStatsSet.length; idx++) {
            savedStatsSet[idx] = false;
        }
    }
}
