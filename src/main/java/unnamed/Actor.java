/*
 * One class models every object in the game area, and the integer kind given to the constructor
 * decides which per-kind arrays exist and what each slot of byteData, shortData and intData means.
 * A level loader fills an actor through loadFromStream, and tick then replays the loaded state
 * through that kind's state setter. Each frame, update runs behaviour and draw renders, while
 * saveToBuffer and loadFromBuffer write and read a subset of fields in matching order. Animation
 * runs through startSequence, advanceFrame and isReady, which share frameTicks and the flag bits
 * 0x200 and 0x1000. Actors work together through static GameMain state such as the player, the
 * selected actor, the actor array and the view offset, and they create shots, labels, markers and
 * effects as further Actor instances.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Actor {

    /** The type of Actor. Depending on the type, the content of its arrays will vary. */
    int     kind;
    /** Passed on to the missiles this Actor fires. */
    int     id;
    /** Bit flags of this Actor. */
    int     flags;
    /** Current location of the Actor on the in-game area. */
    int     posX;
    /**
     * World pixel coordinates. The player also keeps a 1/64-pixel copy in intData[0] and
     * intData[1], and shots in intData[5] and intData[6]; for those kinds the copies drive
     * movement and posX and posY are derived by shifting right 6. Kinds 201, 202 and 204 start at
     * Integer.MIN_VALUE to mean no position yet.
     */
    int     posY;
    /**
     * Set to 0, 1 or 2 by the constructor, the loaders and the state setters; a kind 9 actor with
     * byteData[2] equal to 3 is raised to 2 on load.
     */
    int     drawLayer;
    /** Current state (or animation state) of this Actor. */
    int     state;
    /**
     * Per-kind counter: kind 9 counts up each update and reads it in states 0, 6 and 10, kind 2
     * counts down the time in state 2, kind 33 counts its waits, and kind 13 uses it to pace its
     * rise. setUnitState resets it to 0 on every change.
     */
    private int stateTimer;
    /** Byte-sized data of this Actor; its meaning depends on the kind. */
    byte[]  byteData;
    /** Short-sized data of this Actor; its meaning depends on the kind. */
    short[] shortData;
    /** Int-sized data of this Actor; its meaning depends on the kind. */
    int[]   intData;
    /** Cached frame bounds, relative to the actor's position. */
    private int[] cachedBounds;
    /**
     * Key of the bounds cache kept by computeRect; -1 in cachedFrame means nothing is cached yet,
     * so the first call always computes bounds.
     */
    private short cachedFrame = -1;
    private short cachedSprite  = -1;
    private int   cachedTransform = 0;
    /** The Actor this one currently acts on (its target). */
    Actor target;
    /**
     * Hysteresis state for updateOnScreen, which kinds 32, 33 and 40 consult while they wait in
     * state 1.
     */
    private boolean onScreen;
    private short  onScreenTicks;
    short  roomSlot;
    /** Information about the current animation sequence for this Actor. */
    int    spriteSet;
    /**
     * Sequence, frame within it, and ticks left on that frame: startSequence resets all three and
     * advanceFrame steps them. Kinds 3 and 16 use animSequence directly as a frame id.
     */
    int    animSequence;
    int    animIndex;
    private int frameTicks;

    /**
     * Indexed by a kind 9 actor's byteData[3] (0 to 3): the sprite set it uses and the palette set
     * while it is drawn. A palette of -1 is the same value draw restores afterwards.
     */
    private static int[] unitSprites = {20, 1, 19, 23};
    private static int[] unitPalettes = {-1,  0,  -1, -1};
    /**
     * Palette per kind 12 byteData[11], set on the shared sprite only for the duration of
     * drawFrame.
     */
    private static int[] wizardPalettes;
    // direction key masks, indexed by direction
    private static int[] directionKeyMasks;
    /** Horizontal step for each of the four directions and the "no direction" entry 4. */
    public static final int[] DIRECTION_DX;
    /** Vertical step for each of the four directions and the "no direction" entry 4. */
    public static final int[] DIRECTION_DY;
    /** Per animation set ('{@code byteData[7]}'): values picked by {@link #attackColumn(int)}. */
    private static int[][] kindParameters;
    /** Animation sequences, by animation set, sequence and step. */
    private static byte[][][] attackPatterns;
    /** Horizontal offset of a missile's start point, by direction. */
    private static byte[] wizardShotOffsetX;
    /** Vertical offset of a missile's start point, by direction. */
    private static byte[] wizardShotOffsetY;
    private static int[] unitShotKinds;
    private static byte[] unitShotWaits;
    private static byte[] innerExtents;
    private static byte[] middleExtents;
    private static byte[] outerExtents;
    private static byte[][] unitShotOffsetX;
    private static byte[][] unitShotOffsetY;
    private static byte[][] containerFrames;
    private static byte[] arcFrames;

    static {
        wizardPalettes = new int[]{-1, -1, -1};
        // Each entry is tested against GameMain.heldKeys, and a direction counts as pressed when
        // any bit of its mask is held. The index order matches DIRECTION_DX and DIRECTION_DY: up,
        // right, down, left.
        directionKeyMasks = new int[]{513, 8200, 32770, 2052};
        // Index 0 is up, 1 right, 2 down and 3 left, the numbering directionOf returns; entry 4 is
        // the zero step moveBy uses when there is no side direction.
        DIRECTION_DX = new int[]{0, 1, 0, -1, 0};
        DIRECTION_DY = new int[]{-1, 0, 1, 0, 0};
        // Row chosen by a kind 12 byteData[7] (0 to 2). Column 0 is the walk speed in pixels per
        // tick, column 1 the shield timer loaded by startShield, column 2 the length of the
        // shield's blocking window, and columns 3 to 6 the wait chosen through attackColumn.
        // Example: row 1 walks 6 pixels, or 9 in a fast approach, and its shield blocks while the
        // timer is above 15.
        kindParameters = new int[][]{{6, 100, 30, 6, 8, 20, 0}, {6, 100, 27, 5, 15, 25, 0}, {9, 30, 22, 5, 7, 10, 19}};
        // Indexed [byteData[7]][byteData[0]][byteData[1]]: each of the ten sequences lists attack
        // types 0 to 3 step by step. The choose methods pick sequences 0 to 7 from byteData[8],
        // the selection test and the range; sequence 8 follows a shield or the byteData[4]
        // countdown, and sequence 9 is used against targets with flag 0x4000.
        attackPatterns = new byte[][][]{{{1}, {1, 1}, {0}, {2}, {1, 1}, {1, 1, 1}, {1, 2}, {2}, {2}, {0}},
                {{0, 0}, {1, 1, 1}, {0}, {2}, {0, 0, 0}, {1, 1}, {1}, {2}, {2}, {0}},
                {{1, 1}, {1, 1}, {0, 0}, {1, 1}, {0, 0}, {0, 1}, {1, 1}, {3}, {3}, {0}}};
        // Indexed by getDirection; attackTarget adds 32 to the vertical offset, the same height it
        // passes as the shot's start height.
        wizardShotOffsetX = new byte[]{-10, 31, 0, -31};
        wizardShotOffsetY = new byte[]{-62, -37, -13, -37};
        // Shot type passed to setupMove for a kind 9 actor's shot index byteData[1]; unitShotWaits
        // gives the wait in state 6 before that shot. Example: index 2 fires type 7 after 25
        // ticks.
        unitShotKinds = new int[]{1, 2, 7, 4, 5};
        unitShotWaits = new byte[]{10, 15, 25, 30, 40, 30};
        // Three radii per kind 9 byteData[2] (0 to 4): innerExtents is the stop distance in state
        // 2, middleExtents the distance of the point placed beside the player, and outerExtents
        // the distance beyond which a follower starts moving again.
        innerExtents = new byte[]{6, 11, 11, 6, 6};
        middleExtents = new byte[]{25, 32, 42, 25, 25};
        outerExtents = new byte[]{39, 56, 56, 39, 39};
        // Start offsets of a kind 9 shot by [byteData[2]][direction]; there are two rows, so a
        // unit that fires through state 7 must have byteData[2] of 0 or 1.
        unitShotOffsetX = new byte[][]{{-3, 24, -2, -24}, {3, 21, -1, -21}};
        unitShotOffsetY = new byte[][]{{-30, -16, -5, -15}, {-36, -17, 3, -26}};
        // One row per container byteData[3]; the only row is 0. Each four-byte group belongs to
        // one state from 0 to 6, and slot 1 is the base sequence to which setStateFromTable adds
        // byteData[2]. The groups for states 3, 4 and 5 are all -1, so setStateFromTable refuses
        // those states.
        containerFrames = new byte[][]{{8, 0, 8, 8, 8, 1, 8, 8, 8, 2, 8, 8, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 8, 3, 8,
                8}};
        // Maps the leap angle step of a kind 33 piece to its frame; steps 5 to 8 all show frame 5.
        arcFrames = new byte[]{0, 1, 2, 3, 4, 5, 5, 5, 5, 6, 7, 8};
    }

    // constructor; Integer.MIN_VALUE leaves the actor blank
    Actor(int actorKind) {
        // Kinds without an allocating case keep all three arrays null, so code that reads them
        // must not run for those kinds; kind 5 effects, for example, use only the animation
        // fields.
        intData = null;
        shortData = null;
        byteData = null;
        // Integer.MIN_VALUE skips every assignment, leaving kind 0 and every other field at its
        // Java default.
        if (actorKind != Integer.MIN_VALUE) {
            kind = actorKind;
            // state always starts at Integer.MIN_VALUE; spriteSet does too, except for kinds 0, 204
            // and 202, which overwrite it below.
            state = Integer.MIN_VALUE;
            spriteSet = Integer.MIN_VALUE;
            // Default drawLayer; kinds 53, 10, 7, 201 and 204 reset it to 0, and kinds 13 and 202 set
            // it to 2.
            drawLayer = 1;
            switch (actorKind) {
                // Spawner: byteData[5] = -1 makes setShooterState start sequence 0, and takeHit
                // counts it up with each type 5 hit; shortData[1] becomes the rest countdown.
                case 40:
                    flags |= 0x80000;
                    byteData = new byte[8];
                    byteData[5] = -1; byteData[6] = -1; byteData[7] = -1;
                    shortData = new short[2];
                    shortData[0] = -1; shortData[1] = -1;
                    break;
                // Debris piece: ints 0 to 12 hold position, height, motion and start delay, and 13
                // to 16 describe the hit effect that draw plays.
                case 33:
                    byteData = new byte[4];
                    shortData = new short[0];
                    intData = new int[17];
                    flags |= 0x4000;
                    break;
                // Player: byteData[2] is health, starting at 0x7D; intData[8] at 42 is the full
                // shield cooldown raiseShield needs; intData[9] = -1 means no glow sprite.
                // intData[10] is the learned-ability mask tested by canInteract and
                // showInteraction, intData[11] protection time, intData[12] the trail counter and
                // intData[13] the charge counter.
                case 0:
                    byteData = new byte[6];
                    intData = new int[14];
                    spriteSet = 1;
                    byteData[2] = 0x7D;
                    intData[8]  = 42;
                    // Copies the weapon mask as it is now; later changes to GameMain.weaponMask do not
                    // reach this slot.
                    intData[10] = GameMain.weaponMask;
                    flags |= 0x10000;
                    intData[9]  = -1;
                    break;
                // Container: byteData[2] is the sequence offset and byteData[3] the
                // containerFrames row, byteData[5] the debris chance, shortData[0] the time spent
                // in state 2 and intData[0] the item drop bits.
                case 2:
                    byteData = new byte[6];
                    shortData = new short[3];
                    intData = new int[1];
                    break;
                // Item: byteData[0] is the variant, [1] a timeout, [2] the phase and [3] the
                // count; shortData[0] is a script value sent on pickup.
                case 19:
                    byteData = new byte[4];
                    shortData = new short[1];
                    intData = new int[1];
                    break;
                case 32:
                    initDefaults();
                    break;
                case 53:
                    byteData = new byte[1];
                    drawLayer = 0;
                    break;
                // Text label: the seven shorts hold a counter, the lifetime, two text ids, a
                // number, the number mode and anchor bits, filled by init and setParams.
                case 13:
                    shortData = new short[7];
                    drawLayer = 2;
                    break;
                // Shot: setupMove fills all twelve ints.
                case 11:
                    intData = new int[12];
                    break;
                // Caster: byteData[0] and [1] = -1 mean no attack sequence and no step, [5] and
                // [6] = -1 no linked partners, and shortData[6] = -1 no shield sprite. 0x2000 is
                // its side group in shot collisions.
                case 12:
                    flags |= 0x2000;
                    byteData = new byte[24];
                    shortData = new short[9];
                    intData = new int[1];
                    byteData[12] = 0;
                    byteData[0] = -1;
                    byteData[1] = -1;
                    byteData[5] = -1;
                    byteData[6] = -1;
                    shortData[6] = -1;
                    break;
                // Path marker: shortData[1] and [2] = -1 mean no script id and no next marker;
                // followLink reads shortData[0] as the dwell time.
                case 10:
                    byteData = new byte[1];
                    shortData = new short[3];
                    intData = new int[0];
                    stateTimer = 0;
                    shortData[1] = -1;
                    shortData[2] = -1;
                    drawLayer = 0;
                    break;
                // Unit: -1 marks the link ids shortData[12] and [13], the remembered player
                // position [7] and [8], the overlay id [17] and the other listed slots as unset.
                // 0x20000 is its side group.
                case 9:
                    byteData = new byte[11];
                    shortData = new short[21];
                    shortData[4] = 0;
                    shortData[18] = -1;
                    shortData[12] = -1;
                    shortData[13] = -1;
                    shortData[7] = -1;
                    shortData[8] = -1;
                    shortData[14] = -1;
                    shortData[17] = -1;
                    flags |= 0x20000;
                    break;
                // Trigger area; loadFromStream replaces intData with the script values it reads.
                case 7:
                    shortData = new short[7];
                    drawLayer = 0;
                    stateTimer = 0;
                    break;
                // Highlight box; Integer.MIN_VALUE in posX tells update to jump straight to the
                // target instead of easing toward it. Kinds 204 and 202 below use the same marker.
                case 201:
                    byteData = new byte[3];
                    drawLayer = 0;
                    posX = Integer.MIN_VALUE;
                    posY = Integer.MIN_VALUE;
                    break;
                case 204:
                    spriteSet = 12;
                    drawLayer = 0;
                    posX = Integer.MIN_VALUE;
                    posY = Integer.MIN_VALUE;
                    break;
                case 202:
                    shortData = new short[2];
                    spriteSet = 7;
                    drawLayer = 2;
                    posX = Integer.MIN_VALUE;
                    posY = Integer.MIN_VALUE;
                    break;
                default:
                    break;
            }
        }
    }

    /** Per-frame update, dispatched on the actor kind. */
    final void update() {
        // Flag 8 freezes the actor entirely, animation included; draw still runs unless 0x10 is
        // set.
        if ((this.flags & 8) != 0) {
            return;
        }
        switch (kind) {
            case 0:
                {
                    // The animation advances even while flag 0x40 pauses the rest of the player's
                    // behaviour.
                    advanceFrame();
                    if ((flags & 0x40) == 0) {
                        int pressedDirs = 0;
                        int lastDir = 4;
                        // Flag 0x100 blocks key input; the facing scan, state machine and timers
                        // below still run.
                        if ((flags & 0x100) == 0) {
                            // pressedDirs gets one bit per held direction and lastDir ends as the
                            // highest-numbered one; moveBy uses lastDir only when a single bit is
                            // set.
                            for (int dir = 0; dir < 4; dir++) {
                                if ((GameMain.heldKeys & directionKeyMasks[dir]) != 0) {
                                    pressedDirs |= 1 << dir;
                                    lastDir = dir;
                                }
                            }
                            // This press re-chooses the target with force set, except while dying
                            // in state 9 or 10.
                            if (GameMain.hasPressedFlag(262144) && (state != 10 && state != 9)) {
                                findTarget(true, false);
                            }
                            // cycle to the next available weapon
                            if (GameMain.hasPressedFlag(128) && GameMain.selectedActor != null && GameMain.selectedActor.kind == 12) {
                                // Tries the slots one, two and three after selectedWeapon, modulo
                                // 3, and takes the first whose bit is in GameMain.weaponMask.
                                // Example: selectedWeapon 2 with mask 0b011 gives slot 0 on the
                                // first step; with an empty mask the selection stays as it was.
                                for (int step = 1; step <= 3; step++) {
                                    int weapon = (GameMain.selectedWeapon + step) % 3;
                                    if ((GameMain.weaponMask & 1 << weapon) != 0) {
                                        GameMain.selectedWeapon = weapon;
                                        break;
                                    }
                                }
                                // The chosen weapon's bit is sent to the selected caster's id.
                                if (GameMain.selectedWeapon != -1) {
                                    GameMain.sendFlags(GameMain.selectedActor.getId(), 1 << GameMain.selectedWeapon);
                                }
                            }
                        }
                        // look for an enemy in the facing direction with a clear line
                        int facingEnemy = 0;
                        // facingEnemy is reset per candidate and stays 1 only on break, that is
                        // for the first side-group actor (0x8e000) that can interact, overlaps the
                        // view, lies on the facing side and has an unblocked path.
                        for (int index = GameMain.firstInteractiveActor; index < GameMain.actorCount; index++) {
                            facingEnemy = 0;
                            Actor other = GameMain.actors[index];
                            if (other != null && (other.flags & 0x8e000) != 0 && other.canInteract() && other.overlapsView()) {
                                // side uses the same quadrant code as isFacing: bit 0 is set when
                                // the other actor is right of this one and bit 1 when it is above.
                                int side = posX - other.posX >> 31 & 1 | other.posY - posY >> 30 & 2;
                                byte facing = byteData[0];
                                // Inline form of isFacing's test on byteData[0]; 1 means the
                                // quadrant is one of the two on the facing side.
                                facingEnemy = 2 - ((facing ^ facing >> 1) & 1) != side && (facing - 2 >> 31 & 3) != side ? 0 : 1;
                                if (facingEnemy != 0) {
                                    if (!GameMain.isPathBlocked(posX, posY, other.posX, other.posY)) {
                                        break;
                                    }
                                    facingEnemy = 0;
                                }
                            }
                        }
                        // A visible enemy switches the game from mode 0 to mode 1 and clears the
                        // charge counter; losing it returns through GameMain.resetMode. Both
                        // changes re-run target selection with force.
                        if (facingEnemy != 0) {
                            if (GameMain.currentMode == 0) {
                                intData[13] = 0;
                                GameMain.setMode(1);
                                findTarget(true, false);
                            }
                        } else if (GameMain.currentMode == 1) {
                            GameMain.resetMode();
                            findTarget(true, false);
                        }
                        switch (state) {
                            case 0:
                                {
                                    // Any held direction starts walking: state 2 keeps facing the
                                    // target while aiming, state 1 walks freely.
                                    if (pressedDirs != 0) {
                                        if (GameMain.currentMode != 0) {
                                            setPlayerState(2);
                                        } else {
                                            setPlayerState(1);
                                        }
                                        moveBy(pressedDirs, lastDir);
                                        break;
                                    }
                                    byte facing = byteData[0];
                                    if (GameMain.currentMode != 0) {
                                        if (GameMain.selectedActor != null) {
                                            updateFacing(GameMain.selectedActor.posX, GameMain.selectedActor.posY);
                                        }
                                        // The standing animation is facing+36 while aiming and
                                        // facing+4 otherwise, and it is set only when it differs
                                        // from animSequence.
                                        if (animSequence != facing + 36) {
                                            startSequence(facing + 36);
                                        }
                                    } else if (animSequence != facing + 4) {
                                        startSequence(facing + 4);
                                    }
                                    // trail of markers towards the pointer
                                    if (GameMain.currentMode != 1 && GameMain.targetId != Integer.MIN_VALUE && GameMain.targetX >= 0 && GameMain.targetY >= 0
                                            && (GameMain.targetX != posX || GameMain.targetY != posY)) {
                                        int trailTick = intData[12];
                                        if (++trailTick > 0 && trailTick % 3 == 0) {
                                            int step = trailTick / 3;
                                            if (step < 5) {
                                                int parity = step % 2;
                                                int dx = GameMain.targetX - posX;
                                                int dy = GameMain.targetY - posY;
                                                // Provided sqrtInt is an integer square root, shifting
                                                // the sum left by 6 and the root left by 3 makes
                                                // length 64 times the distance. For dx=30 and dy=40,
                                                // sqrtInt(160000)=400 and 400<<3=3200. The sum
                                                // overflows int once the distance passes about 5792.
                                                int length = GameMain.sqrtInt(dx * dx + dy * dy << 6) << 3;
                                                // length is 64 times the distance, so unitX and
                                                // unitY are the direction scaled to 64; length
                                                // cannot be zero because the condition above
                                                // excludes dx and dy both being zero. Example:
                                                // dx=30, dy=40 gives unitX 38 and unitY 51, so step
                                                // 2 places the marker 17 pixels right and 23 down.
                                                int unitX = (dx << 6 << 6) / length;
                                                int unitY = (dy << 6 << 6) / length;
                                                int markX = posX + (unitX * 15 * step >> 6);
                                                int markY = posY + (unitY * 15 * step >> 6);
                                                if (!GameMain.isTileBlocked(markX, markY)) {
                                                    // Flag 0x800 makes update remove a kind 5 sprite
                                                    // when its sequence finishes and 0x1000 holds the
                                                    // last frame, so each marker plays once. The
                                                    // sequence is twice the direction plus the step's
                                                    // parity, alternating two frames along the trail.
                                                    Actor mark = GameMain.newSprite(5);
                                                    mark.spriteSet = 5;
                                                    mark.startSequence((GameMain.directionOf(dx, dy) << 1) + parity);
                                                    mark.flags |= 0x1800;
                                                    mark.posX = markX;
                                                    mark.posY = markY;
                                                    GameMain.addSprite(mark);
                                                }
                                            } else if (step >= 10) {
                                                trailTick = 0;
                                            }
                                        }
                                        intData[12] = trailTick;
                                    }
                                    break;
                                }
                            case 1:
                            case 2:
                                moveBy(pressedDirs, lastDir);
                                break;
                            // Wind-up: when the animation ends, a side-group target while aiming
                            // leads to the hold state 4, and anything else fires through state 6.
                            case 3:
                                if (isReady()) {
                                    if (GameMain.currentMode != 0 && GameMain.selectedActor != null && (GameMain.selectedActor.flags & 0x8a000) != 0) {
                                        setPlayerState(4);
                                        break;
                                    }
                                    setPlayerState(6);
                                }
                                break;
                            case 4:
                                // byteData[4] is a minimum hold; once it runs out the player stays
                                // in state 4 until every 0x1010 key is released, then fires. The
                                // counter is kept at 0 after that.
                                byteData[4]--;
                                if (byteData[4] < 0) {
                                    if ((GameMain.heldKeys & 0x1010) == 0) {
                                        setPlayerState(6);
                                    }
                                    byteData[4] = 0;
                                }
                                break;
                            case 5:
                                if (isReady()) {
                                    setPlayerState(6);
                                }
                                break;
                            case 6:
                                // Option 7 set by performAction never fires a weapon; the phase
                                // advances on each tick instead and the player stays in state 6.
                                if (intData[2] == 7) {
                                    GameMain.updatePhase();
                                    break;
                                }
                                // fireWeapon runs once, then the recovery state 7 waits for its
                                // animation.
                                GameMain.fireWeapon();
                                setPlayerState(7);
                                break;
                            case 7:
                                if (isReady()) {
                                    setPlayerState(0);
                                }
                                break;
                            // States 8 and 11 return to idle when their animation finishes; state
                            // 9 goes on to 10, which opens a menu through setPlayerState.
                            case 8:
                                if (isReady()) {
                                    setPlayerState(0);
                                }
                                break;
                            case 9:
                                if (isReady()) {
                                    setPlayerState(10);
                                }
                                break;
                            case 11:
                                if (isReady()) {
                                    setPlayerState(0);
                                }
                                break;
                            default:
                                break;
                        }
                        // intData[8] counts up to the cap of 42 that raiseShield needs. isShieldUp
                        // holds while it is below 40, so a raised shield lasts 40 ticks unless
                        // dropped earlier.
                        intData[8]++;
                        if (intData[8] > 42) {
                            intData[8] = 42;
                        }
                        // carried object follows the player until released
                        if (intData[9] != -1) {
                            // The glow actor sits one unit below the player. It is removed as
                            // soon as carrying stops or any 0x1010 key is down.
                            if (isShieldUp() && (GameMain.heldKeys & 0x1010) == 0) {
                                Actor glow = GameMain.findSpriteById(intData[9]);
                                if (glow != null) {
                                    glow.posX = posX;
                                    glow.posY = posY + 1;
                                }
                            } else {
                                // Dropping the shield sets the cooldown to 40, which ends
                                // isShieldUp at once; the cap of 42 is reached two ticks later.
                                intData[8] = 40;
                                Actor glow = GameMain.findSpriteById(intData[9]);
                                if (glow != null) {
                                    GameMain.removeSprite(glow);
                                }
                                intData[9] = -1;
                            }
                        }
                        // intData[11] is the protection time that halves damage in takeHit and
                        // tints the health bar in drawAt.
                        if (intData[11] > 0) {
                            intData[11]--;
                        }
                        if (GameMain.currentMode != 0) {
                            // byteData[3] is the delay set to 6 by performAction for options 4 and
                            // 5; a new charge can start only when it is 0 again.
                            byteData[3]--;
                            if (byteData[3] < 0) {
                                byteData[3] = 0;
                            }
                            if (state != 8 && state != 9 && state != 10) {
                                if (GameMain.selectedActor != null && (GameMain.selectedActor.flags & 0xa000) != 0 && (flags & 0x100) == 0) {
                                    if (intData[13] > 0) {
                                        // charge while held, fire on release or at full charge
                                        boolean released = false;
                                        // intData[13] rises by one per held tick from its starting
                                        // 1. A release below 3 fires option 4, a release from 3 to
                                        // 6 fires option 5, and reaching 7 fires the selected
                                        // weapon without a release. Example: a charge released
                                        // while the counter stands at 5 fires option 5.
                                        if ((GameMain.heldKeys & 0x1010) == 0) {
                                            if (intData[13] < 7) {
                                                released = true;
                                            }
                                        } else {
                                            intData[13]++;
                                        }
                                        if (intData[13] == 7 || released) {
                                            // The shot is made only when the selected actor is in
                                            // side group 0x2000; otherwise the charge is dropped
                                            // and the counter cleared.
                                            if (GameMain.selectedActor != null && (GameMain.selectedActor.flags & 0x2000) != 0) {
                                                if (intData[13] < 3) {
                                                    performAction(4);
                                                } else if (intData[13] < 7) {
                                                    performAction(5);
                                                } else {
                                                    performAction(GameMain.selectedWeapon);
                                                }
                                            }
                                            intData[13] = 0;
                                        }
                                    } else if ((GameMain.heldKeys & 0x1010) != 0 && byteData[3] <= 0 && GameMain.selectedActor != null
                                            && GameMain.selectedActor.kind == 12 && state != 3 && state != 4 && state != 5 && state != 7) {
                                        // Starting a charge needs a 0x1010 key, no delay left, a
                                        // selected kind 12 and a state that is not already winding
                                        // up, holding, waiting or recovering.
                                        setPlayerState(3);
                                        intData[13]++;
                                        // Reticle countdown of 7 ticks, the same length as a full
                                        // charge, after which the reticle plays its burst.
                                        GameMain.markerActor.shortData[1] = 7;
                                        GameMain.markerActor.setStateInternal(4);
                                    }
                                }
                                // While aiming, a selection that can no longer interact is
                                // replaced; otherwise it is kept.
                                if (GameMain.selectedActor != null && GameMain.selectedActor.canInteract()) {
                                    return;
                                }
                                findTarget(false, false);
                                return;
                            }
                            return;
                        }
                        // In mode 0, idle and walking players re-check their target every tenth
                        // frame.
                        if (state == 0) {
                            if (GameMain.frameCount % 10L == 0L) {
                                findTarget(false, false);
                                return;
                            }
                            return;
                        }
                        if (state == 1 && GameMain.frameCount % 10L == 0L) {
                            findTarget(false, false);
                        }
                        return;
                    }
                    return;
                }
            case 2:
                {
                    advanceFrame();
                    // Containers act only with mode byteData[0] 0 and without flag 0x40. State 1
                    // plays through to 2, state 2 waits stateTimer ticks (loaded from shortData[0]
                    // by setStateFromTable) before 6, and state 6 plays through back to 0.
                    if ((flags & 0x40) == 0 && byteData[0] == 0) {
                        switch (state) {
                            case 1:
                                if (isReady()) {
                                    setStateFromTable(2);
                                    return;
                                }
                                break;
                            case 2:
                                // A stateTimer of 0 on entry never expires, so the object stays in
                                // state 2.
                                if (stateTimer > 0) {
                                    stateTimer--;
                                    if (stateTimer == 0) {
                                        setStateFromTable(6);
                                        return;
                                    }
                                }
                                break;
                            case 6:
                                if (isReady()) {
                                    setStateFromTable(0);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
            case 5:
                advanceFrame();
                // Flag 0x800 makes a kind 5 effect remove itself after one play; without it the
                // sequence loops.
                if ((this.flags & 0x800) != 0 && isReady()) {
                    GameMain.removeSprite(this);
                    return;
                }
                break;
            case 7:
                {
                    // Trigger areas rest while flag 8 is set (loaded state 1) and in game modes 1
                    // and 2. shortData[3] picks the behaviour: 0 fires the enter batch on the
                    // first entry and the exit batch on leaving, then stays in state 4 and ignores
                    // later entries; 1 fires on every entry and exit; 2 also repeats the enter
                    // batch every tick inside.
                    if ((this.flags & 8) == 0 && GameMain.currentMode != 1 && GameMain.currentMode != 2 && (shortData[3] != 0 || state != 3)) {
                        // The player must lie inside the inclusive rectangle from (posX, posY)
                        // spanning shortData[1] by shortData[2] pixels.
                        boolean outside = !(GameMain.player.posX >= posX && GameMain.player.posX <= posX + shortData[1] && GameMain.player.posY >= posY
                                && GameMain.player.posY <= posY + shortData[2]);
                        if (outside) {
                            if (state == 2) {
                                if (shortData[3] == 0) {
                                    setStateQuiet(4);
                                } else {
                                    setStateQuiet(3);
                                }
                                dispatch(false);
                                return;
                            }
                        } else if (state != 2) {
                            if (shortData[3] == 2 || shortData[3] == 1 || shortData[3] == 0 && state != 4) {
                                setStateQuiet(2);
                                dispatch(true);
                                return;
                            }
                        } else if (shortData[3] == 2) {
                            dispatch(true);
                        }
                    }
                    return;
                }
            case 9:
                {
                    advanceFrame();
                    // Units act while in view, and also off view in any state other than 0 and 1.
                    if ((flags & 0x40) == 0 && (state != 1 && state != 0 || isInView())) {
                        stateTimer++;
                        // byteData[8] is the shot reload and byteData[9] the protective overlay
                        // time set to 50 by attackTarget; takeHit ignores hits while it is above
                        // 20, and the overlay sprite follows the unit only during that window.
                        if (byteData[8] > 0) {
                            byteData[8]--;
                        }
                        if (byteData[9] > 0) {
                            byteData[9]--;
                        }
                        if (shortData[17] != -1) {
                            if (byteData[9] > 20) {
                                Actor overlay = GameMain.findSpriteById(shortData[17]);
                                if (overlay != null) {
                                    overlay.posX = posX;
                                    overlay.posY = posY;
                                }
                            } else {
                                Actor overlay = GameMain.findSpriteById(shortData[17]);
                                if (overlay != null) {
                                    GameMain.removeSprite(overlay);
                                }
                                shortData[17] = -1;
                            }
                        }
                        // When stateTimer passes Integer.MAX_VALUE it wraps to Integer.MIN_VALUE, and
                        // the mask turns that into 0. This keeps stateTimer comparisons such as
                        // stateTimer >= 35 meaningful.
                        stateTimer &= 0x7fffffff;
                        switch (state) {
                            case 0:
                                updateIdle();
                                return;
                            case 1:
                                // State 1 records the state in shortData[4] and lets updateAi
                                // decide; state 2 below walks to the waypoint in shortData[0] and
                                // shortData[1].
                                syncState();
                                updateAi();
                                return;
                            case 2:
                                {
                                    // A follower (mode 1) stops walking when the player is
                                    // reachable and inside the inner radius for its type.
                                    if (byteData[0] == 1) {
                                        int dx = GameMain.player.posX - posX;
                                        int dy = GameMain.player.posY - posY;
                                        // The squared distance is compared with the squared radius
                                        // taken from innerExtents, so no square root is needed.
                                        if (isInReach(GameMain.player) && dx * dx + dy * dy < Actor.innerExtents[byteData[2]] * Actor.innerExtents[byteData[2]]) {
                                            setUnitState(1);
                                            return;
                                        }
                                    }
                                    // updateAi returns -1 when it has already changed the state or
                                    // waypoint this tick, so the walk step is skipped.
                                    if (updateAi() != -1) {
                                        syncState();
                                        // Negative coordinates mark an unset waypoint;
                                        // followLink(false) moves it on to the next link at once.
                                        if (shortData[0] < 0 || shortData[1] < 0) {
                                            followLink(false);
                                        }
                                        int dx = shortData[0] - posX;
                                        int dy = shortData[1] - posY;
                                        int distance = GameMain.approxDistance(dx, dy);
                                        setDirection(directionOf(dx, dy));
                                        boolean moving;
                                        // Within 4 pixels the unit snaps onto the waypoint;
                                        // otherwise it moves about 4 pixels along the line.
                                        // Example: dx=30 and dy=40 with approxDistance returning
                                        // 50 give steps of 153 and 204 sixty-fourths, which land 2
                                        // and 3 pixels on because positions stay whole pixels.
                                        if (distance <= 4) {
                                            posX = shortData[0];
                                            posY = shortData[1];
                                            moving = false;
                                        } else {
                                            int stepX = (dx << 2 << 6) / distance;
                                            int stepY = (dy << 2 << 6) / distance;
                                            int nextX = (posX << 6) + stepX >> 6;
                                            int nextY = (posY << 6) + stepY >> 6;
                                            // A follower blocked by another body drops its whole
                                            // marker chain and stands.
                                            if (byteData[0] == 1 && GameMain.findHit(posX, posY, nextX, nextY, 6)) {
                                                clearLinks();
                                                setUnitState(1);
                                                moving = true;
                                            } else {
                                                posX = nextX;
                                                posY = nextY;
                                                moving = true;
                                            }
                                        }
                                        if (!moving) {
                                            // waypoint reached
                                            if (animSequence != 4 + getDirection() && byteData[2] != 3) {
                                                startSequence(4 + getDirection());
                                            }
                                            // Mode 1 consumes the marker chain: the reached marker
                                            // is removed and the waypoint moves to the next one,
                                            // and with no next marker the unit drops to mode 0.
                                            // With no chain at all it stands facing the player and
                                            // stays in mode 1.
                                            if (byteData[0] == 1) {
                                                if (shortData[12] != -1) {
                                                    Actor node = GameMain.findSpriteById(shortData[12]);
                                                    shortData[12] = node.shortData[2];
                                                    GameMain.removeSprite(node);
                                                    if (shortData[12] > 0) {
                                                        Actor next = GameMain.findSpriteById(shortData[12]);
                                                        if (next != null) {
                                                            shortData[0] = (short) next.posX;
                                                            shortData[1] = (short) next.posY;
                                                            shortData[3] = 0;
                                                        }
                                                        return;
                                                    }
                                                    byteData[0] = 0;
                                                    setUnitState(1);
                                                    return;
                                                }
                                                setUnitState(1);
                                                chase(GameMain.player);
                                                return;
                                            }
                                            // Mode 2 steps along the link list in shortData[2]
                                            // without removing links; the next link, if any,
                                            // becomes the waypoint, and without one the unit
                                            // returns to mode 0.
                                            if (byteData[0] == 2) {
                                                Actor node = GameMain.findSpriteById(shortData[2]);
                                                shortData[2] = node.shortData[2];
                                                if (shortData[2] > 0) {
                                                    Actor next = GameMain.findSpriteById(shortData[2]);
                                                    if (next != null) {
                                                        shortData[0] = (short) next.posX;
                                                        shortData[1] = (short) next.posY;
                                                        shortData[3] = 0;
                                                    }
                                                } else {
                                                    byteData[0] = 0;
                                                }
                                                setUnitState(1);
                                                chase(GameMain.player);
                                                return;
                                            }
                                            // Other modes dwell on each link through followLink
                                            // and stop, back in mode 0, when the list ends.
                                            followLink(true);
                                            if (shortData[2] <= 0) {
                                                shortData[0] = (short) posX;
                                                shortData[1] = (short) posY;
                                                setUnitState(1);
                                                byteData[0] = 0;
                                                return;
                                            }
                                            return;
                                        }
                                        if (state == 2 && animSequence != getDirection()) {
                                            if (byteData[2] == 3) {
                                                startSequence(0);
                                            } else {
                                                startSequence(getDirection());
                                            }
                                        }
                                        // shortData[3] counts dwell ticks at a link, so it
                                        // restarts while the unit is still moving.
                                        shortData[3] = 0;
                                        return;
                                    }
                                    setUnitState(1);
                                    return;
                                }
                            case 3:
                                // State 3 only turns toward the player and restarts the standing
                                // sequence each tick; it does not move.
                                chase(GameMain.player);
                                return;
                            case 4:
                                if (isReady()) {
                                    setUnitState(5);
                                }
                                return;
                            case 5:
                                // State 5 follows the end of state 4's sequence, and every tick
                                // spent in it adds one to GameMain.hitCount.
                                GameMain.hitCount++;
                                return;
                            case 6:
                                // The unit waits until stateTimer reaches the per-step length for the
                                // current shot index and the overlay timer has dropped to 20 or
                                // less.
                                if (stateTimer >= unitShotWaits[byteData[1]] && byteData[9] <= 20) {
                                    if (target != null) {
                                        faceToward(target);
                                    }
                                    setUnitState(7);
                                }
                                return;
                            case 7:
                                if (isReady()) {
                                    Actor shot = GameMain.newSprite(11);
                                    int direction = getDirection();
                                    int shotX = posX + unitShotOffsetX[byteData[2]][direction];
                                    int shotY = posY + Actor.unitShotOffsetY[byteData[2]][direction] + 24;
                                    if (target != null) {
                                        faceToward(target);
                                        // Shots start and aim at height 24, the same 24 added to
                                        // the start y above.
                                        shot.setupMove(unitShotKinds[byteData[1]], shotX, shotY, 24, target.posX, target.posY, 24, id);
                                        GameMain.addSprite(shot);
                                        if (target.kind == 12) {
                                            target.reactToShot(shot);
                                        }
                                        // The reload cooldown is 30 frames against a kind 12
                                        // target with byteData[7]==2 and 25 otherwise, plus 10
                                        // when byteData[2] is 1, giving a maximum of 40.
                                        if (target.kind == 12 && target.byteData[7] == 2) {
                                            byteData[8] = 30;
                                        } else {
                                            byteData[8] = 25;
                                        }
                                        if (byteData[2] == 1) {
                                            byteData[8] += 10;
                                        }
                                        // advance the shot sequence
                                        byteData[1]++;
                                        if (byteData[1] == 2) {
                                            if (target.kind == 12 && target.byteData[7] == 2) {
                                                byteData[1] = 0;
                                            }
                                        } else if (byteData[1] == 3) {
                                            if (byteData[4] != -1) {
                                                byteData[1] = (byte) (3 + byteData[4]);
                                            } else {
                                                byteData[1] = 0;
                                            }
                                        } else if (byteData[1] > 3) {
                                            byteData[1] = 0;
                                        }
                                    }
                                    setUnitState(1);
                                }
                                return;
                            case 8:
                                if (isReady()) {
                                    setUnitState(1);
                                }
                                return;
                            case 9:
                                // Stun: byteData[10] counts down while flag 0x20 is clear, then
                                // state 11 plays a recovery.
                                if ((flags & 0x20) == 0) {
                                    byteData[10]--;
                                    if (byteData[10] <= 0) {
                                        setUnitState(11);
                                    }
                                }
                                return;
                            case 10:
                                // The unit leaves state 10 once stateTimer reaches 35.
                                if (stateTimer >= 35) {
                                    setUnitState(1);
                                }
                                return;
                            case 11:
                                if (isReady()) {
                                    setUnitState(1);
                                }
                                return;
                            case 12:
                                // State 12 raises current health by 2 per tick up to 100 and then
                                // ends in state 11; shortData[14] counts the ticks and becomes -1
                                // at the end.
                                if (shortData[6] < 100) {
                                    shortData[14]++;
                                    shortData[6] += 2;
                                    if (shortData[6] >= 100) {
                                        shortData[6] = 100;
                                        setUnitState(11);
                                        shortData[14] = -1;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
            case 11:
                {
                    advanceFrame();
                    if ((flags & 0x40) == 0) {
                        // Positions are kept in 1/64 pixels in intData[5] to [7] and moved by the
                        // velocities in intData[8] to [10]; intData[7] is the height. intData[11]
                        // counts the shot's age.
                        intData[5] += intData[8];
                        intData[6] += intData[9];
                        intData[7] += intData[10];
                        int oldX = posX;
                        int oldY = posY;
                        posX = intData[5] >> 6;
                        posY = intData[6] >> 6;
                        intData[11]++;
                        boolean remove = false;
                        // the shooter is marked so the shot does not hit it
                        Actor shooter = GameMain.findSpriteById(intData[1]);
                        int shooterFlags = 0;
                        if (shooter != null) {
                            shooterFlags = shooter.flags;
                            shooter.flags |= 0x80;
                        }
                        // intData[4] is the hit size from setupMove; actor hits are tested before
                        // terrain along the segment from the old to the new position.
                        int size = intData[4];
                        int collision = GameMain.findHit(oldX, oldY, posX, posY, size) ? 2
                                : GameMain.traceTiles(oldX, oldY, posX, posY, 1) ? 1 : 0;
                        if (shooter != null) {
                            shooter.flags = shooterFlags;
                        }
                        if (collision != 0 || intData[7] < 0) {
                            // Shots pass through actors of a friendly group pair: 0x2000 with
                            // 0x2000 or 0x8000 in either order, and 0x10000 and 0x20000 with each
                            // other or themselves. Such a shot is not removed and keeps flying.
                            if (collision == 2) {
                                Actor hit = GameMain.actors[GameMain.hitIndex];
                                Actor owner = GameMain.findSpriteById(intData[1]);
                                boolean sameSide = (owner.flags & 0x2000) != 0 && (hit.flags & 0x2000) != 0
                                        || (owner.flags & 0x2000) != 0 && (hit.flags & 0x8000) != 0
                                        || (owner.flags & 0x8000) != 0 && (hit.flags & 0x2000) != 0
                                        || (owner.flags & 0x20000) != 0 && (hit.flags & 0x20000) != 0
                                        || (owner.flags & 0x20000) != 0 && (hit.flags & 0x10000) != 0
                                        || (owner.flags & 0x10000) != 0 && (hit.flags & 0x20000) != 0
                                        || (owner.flags & 0x10000) != 0 && (hit.flags & 0x10000) != 0;
                                if (!sameSide) {
                                    // The shot is put back at its position from before this
                                    // frame's move before takeHit receives it.
                                    posX = oldX;
                                    posY = oldY;
                                    hit.takeHit(intData[0], intData[2], this);
                                    remove = true;
                                }
                            } else {
                                // Terrain hits and shots with intData[7] below 0 are removed
                                // without calling takeHit.
                                remove = true;
                            }
                        }
                        if (remove) {
                            GameMain.removeSprite(this);
                        }
                    }
                    return;
                }
            case 12:
                {
                    if ((this.flags & 0x40) == 0) {
                        // shortData[8] is stun time and shortData[7] knockback time; while
                        // stunned, the animation runs only in states 1, 8 and 10.
                        if (shortData[8] > 0) {
                            shortData[8]--;
                        }
                        if (shortData[7] > 0) {
                            shortData[7]--;
                        }
                        if (shortData[8] <= 0 || shortData[8] > 0 && (state == 1 || state == 8 || state == 10)) {
                            advanceFrame();
                        }
                        if (state != 0 && state != 3) {
                            boolean active = canInteract();
                            if (active) {
                                // A target other than the player (kind 0) is dropped in favour of
                                // the player when computeRange(player) is 0, and both cooldowns are
                                // cleared.
                                if (target != null && target.kind != 0 && computeRange(GameMain.player) == 0) {
                                    target = GameMain.player;
                                    byteData[17] = 0;
                                    byteData[19] = 0;
                                }
                                // A target that is hidden, out of view or without power is dropped
                                // and a new one searched for.
                                if (target != null && !canTarget(target)) {
                                    target = null;
                                    acquireTarget();
                                }
                            }
                            // byteData[2] is alertness: 0 calm, 1 alert. byteData[23] is a 30-tick
                            // memory, so an alert caster with no target calms down after 31 ticks,
                            // and an inactive player target is forgotten after the same time.
                            if (byteData[2] == 0) {
                                if (target != null) {
                                    byteData[2] = 1;
                                    byteData[23] = 30;
                                }
                            } else if (byteData[2] == 1) {
                                byteData[23]--;
                                if (target != null && target.kind == 0 && !active && state != 0 && state != 3) {
                                    if (byteData[23] < 0) {
                                        target = null;
                                    }
                                } else if (target == null) {
                                    if (byteData[23] < 0) {
                                        byteData[2] = 0;
                                    }
                                } else {
                                    byteData[23] = 30;
                                }
                            }
                            // Cooldowns in ticks: byteData[14] the shield, byteData[17] attacks,
                            // byteData[19] repositioning and byteData[4] the class 2 special
                            // sequence; the last three count only while alert.
                            if (byteData[14] > 0) {
                                byteData[14]--;
                            }
                            if (byteData[2] == 1) {
                                if (byteData[17] > 0) {
                                    byteData[17]--;
                                }
                                if (byteData[19] > 0) {
                                    byteData[19]--;
                                }
                                if (byteData[4] > 0) {
                                    byteData[4]--;
                                }
                            }
                            // The shield sprite in shortData[6] follows the caster while
                            // isShielded holds and is removed once the window closes.
                            if (isShielded()) {
                                Actor shield = GameMain.findSpriteById(shortData[6]);
                                if (shield != null) {
                                    shield.posX = posX;
                                    shield.posY = posY + 1;
                                }
                            } else {
                                Actor shield = GameMain.findSpriteById(shortData[6]);
                                if (shield != null) {
                                    GameMain.removeSprite(shield);
                                }
                                shortData[6] = -1;
                            }
                        }
                        // Active states run regardless of view; states 0, 1 and 3 run only while
                        // the caster is in view.
                        if (state != 1 && state != 0 && state != 3 || isInView()) {
                            switch (state) {
                                case 1:
                                    {
                                        if (target == null && canInteract()) {
                                            acquireTarget();
                                        }
                                        // State 1 decides: attack when alert, off cooldown, able
                                        // to follow and 40 to 95 pixels away; a target out of that
                                        // band makes an alert caster move to a spot around it.
                                        if (target != null && isPathClear(target, posX, posY)) {
                                            boolean targetInRange = isCloseTo(target);
                                            if (!isShielded()) {
                                                if (byteData[2] == 1 && byteData[17] <= 0 && canFollow(target) && targetInRange) {
                                                    startAttack();
                                                    return;
                                                }
                                                if (!targetInRange) {
                                                    if (byteData[2] == 1) {
                                                        // The search radius is 96 when computeRange is 0 and 40
                                                        // otherwise. byteData[12]=1 marks the fast approach,
                                                        // which state 2 moves at speed+3 with animations 48
                                                        // and up.
                                                        short[] spot = findPositionAround(computeRange(target) == 0 ? 96 : 40, target, true);
                                                        if (spot != null) {
                                                            setWaypoint(spot[0], spot[1]);
                                                            if (computeRange(target) == 0) {
                                                                byteData[12] = 1;
                                                            } else {
                                                                byteData[12] = 0;
                                                            }
                                                            setState(2);
                                                            return;
                                                        }
                                                        startAttack();
                                                        return;
                                                    }
                                                } else {
                                                    short[] spot;
                                                    // byteData[22] bit 8 allows repositioning while in
                                                    // range, limited by byteData[19]; afterwards class 2
                                                    // waits the full byteData[10] and other classes a
                                                    // quarter. Example: byteData[10] = 40 gives 40 or 10
                                                    // ticks.
                                                    if ((byteData[22] & 8) != 0 && byteData[19] <= 0
                                                            && (spot = findPositionAround(72, target, true)) != null) {
                                                        setWaypoint(spot[0], spot[1]);
                                                        if (computeRange(target) == 0) {
                                                            byteData[12] = 1;
                                                        } else {
                                                            byteData[12] = 0;
                                                        }
                                                        setState(2);
                                                        if (byteData[7] == 2) {
                                                            byteData[19] = byteData[10];
                                                            return;
                                                        }
                                                        byteData[19] = (byte) (byteData[10] >> 2);
                                                    }
                                                }
                                            }
                                            return;
                                        }
                                        target = null;
                                        return;
                                    }
                                case 2:
                                    {
                                        // Moving: a target under 40 pixels clears both cooldowns;
                                        // once in range the caster attacks if allowed, or turns
                                        // and waits three quarters of byteData[10] in state 1, 30
                                        // ticks for a base of 40.
                                        if (target != null && isPathClear(target, posX, posY)) {
                                            int range = computeRange(target);
                                            if (range == 0) {
                                                byteData[19] = 0;
                                                byteData[17] = 0;
                                            }
                                            if (byteData[19] <= 0 && (isCloseTo(target) || range == 0)) {
                                                if (byteData[17] <= 0 && byteData[2] == 1) {
                                                    startAttack();
                                                    return;
                                                }
                                                faceToward(target);
                                                byteData[19] = (byte) (byteData[10] - (byteData[10] >> 2));
                                                setState(1);
                                                return;
                                            }
                                            int speed = Actor.kindParameters[byteData[7]][0];
                                            // When moveTowardWaypoint fails, the destination is reset to the
                                            // current position before attacking, so no stale
                                            // destination remains.
                                            if (!moveTowardWaypoint(byteData[12] == 1 ? speed + 3 : speed, true)) {
                                                if (byteData[17] <= 0 && byteData[2] == 1) {
                                                    setWaypoint((short) posX, (short) posY);
                                                    startAttack();
                                                    return;
                                                }
                                                faceToward(target);
                                                byteData[19] = (byte) (byteData[10] - (byteData[10] >> 2));
                                                setState(1);
                                                return;
                                            }
                                            if (byteData[12] == 1) {
                                                // The fast approach uses sequences 48 to 51 and the
                                                // normal walk 0 to 3, restarted only when the
                                                // direction changes.
                                                if (animSequence != 48 + getDirection()) {
                                                    startSequence(48 + getDirection());
                                                    return;
                                                }
                                            } else if (animSequence != getDirection()) {
                                                startSequence(getDirection());
                                            }
                                            return;
                                        }
                                        target = null;
                                        setState(1);
                                        setWaypoint((short) posX, (short) posY);
                                        return;
                                    }
                                case 3:
                                    // A caster waits hidden in state 3 until the target is in
                                    // follow range with a clear line, then state 15 plays its
                                    // appearance.
                                    if (target != null && canFollow(target) && isPathClear(target, posX, posY)) {
                                        setState(15);
                                    }
                                    return;
                                case 4:
                                    {
                                        // The wind-up waits for stun to end. Types 0 and 1 wait
                                        // for the animation to finish, while types 2 and 3, and
                                        // -1, count byteData[13] down instead.
                                        if (target != null && shortData[8] <= 0) {
                                            int oldDirection = getDirection();
                                            faceToward(target);
                                            if (oldDirection != getDirection()) {
                                                // keep the animation position when turning
                                                int savedIndex = animIndex;
                                                startSequence(8 + getDirection());
                                                animIndex = savedIndex;
                                            }
                                            int aim = currentAttackType();
                                            if (aim != 0 && aim != 1) {
                                                byteData[13]--;
                                                if (byteData[13] <= 0) {
                                                    setState(5);
                                                    return;
                                                }
                                            } else if (isReady()) {
                                                setState(5);
                                            }
                                            return;
                                        }
                                        return;
                                    }
                                case 5:
                                    {
                                        // The cast tracks the target while the animation plays and
                                        // fires at its end; if attackTarget refuses, the caster
                                        // goes back to state 1.
                                        if (shortData[8] <= 0) {
                                            if (target != null) {
                                                refreshAnimation(12);
                                            }
                                            if (isReady()) {
                                                int aim = currentAttackType();
                                                if (attackTarget(target, aim)) {
                                                    int newAim = currentAttackType();
                                                    // Types 0 and 1 continue the pattern in state 6;
                                                    // other types recover in state 7.
                                                    if (newAim != 0 && newAim != 1) {
                                                        setState(7);
                                                        return;
                                                    }
                                                    setState(6);
                                                    return;
                                                }
                                                setState(1);
                                            }
                                        }
                                        return;
                                    }
                                case 6:
                                    {
                                        if (target == null) {
                                            setState(1);
                                            return;
                                        }
                                        // Between steps byteData[13] is a delay. When it ends, the
                                        // next pattern step is looked up: types 0 and 1 fire at
                                        // once and advance, while a type 2 or 3 step or the end of
                                        // the pattern finishes the attack.
                                        if (shortData[8] <= 0) {
                                            refreshAnimation(36);
                                            byteData[13]--;
                                            if (byteData[13] <= 0) {
                                                int aim = currentAttackType();
                                                // next step of the current attack sequence, -1 at its end
                                                byte nextMove = -1;
                                                if (byteData[0] != -1 && byteData[1] != -1) {
                                                    short nextStep = (short) ((short) byteData[1] + 1);
                                                    if (nextStep < attackPatterns[byteData[7]][byteData[0]].length) {
                                                        nextMove = attackPatterns[byteData[7]][byteData[0]][nextStep];
                                                    }
                                                }
                                                if (nextMove == 0 || nextMove == 1) {
                                                    if (attackTarget(target, aim)) {
                                                        // Class 2 picks steps through chooseNextSequence and
                                                        // the other classes through chooseAnimationSequence.
                                                        if (byteData[7] == 2) {
                                                            chooseNextSequence();
                                                            return;
                                                        }
                                                        chooseAnimationSequence();
                                                        return;
                                                    }
                                                    setState(1);
                                                    return;
                                                }
                                                endAttack();
                                            }
                                        }
                                        return;
                                    }
                                case 7:
                                    if (isReady()) {
                                        endAttack();
                                    }
                                    return;
                                case 8:
                                    {
                                        // After the hurt animation a dead caster moves to state 12
                                        // through checkDeath. A living one carries stun time into
                                        // the reposition cooldown; without stun, more than two
                                        // consecutive light hits raise a shield and start pattern
                                        // 8, unless the target has flag 0x4000.
                                        if (isReady() && !checkDeath()) {
                                            byteData[17] = 0;
                                            if (shortData[8] > 0) {
                                                byteData[19] = (byte) shortData[8];
                                            } else {
                                                if (byteData[16] > 2 && startShield() && target != null
                                                        && (target.flags & 0x4000) == 0) {
                                                    byteData[16] = 0;
                                                    byteData[0] = 8;
                                                    byteData[1] = 0;
                                                    int aim = currentAttackType();
                                                    byteData[13] = (byte) Actor.kindParameters[byteData[7]][attackColumn(aim)];
                                                    setState(4);
                                                    return;
                                                }
                                                // An alert caster answers the player, and any caster
                                                // answers another attacker.
                                                if (byteData[2] == 1 && target == GameMain.player
                                                        || target != null && target != GameMain.player) {
                                                    startAttack();
                                                    return;
                                                }
                                            }
                                            setState(1);
                                        }
                                        return;
                                    }
                                case 10:
                                    // Knockback lasts shortData[7] ticks; the step speed in
                                    // byteData[3] halves after each successful move, so the push
                                    // slows down.
                                    if (shortData[7] <= 0) {
                                        setState(11);
                                        return;
                                    }
                                    if (moveTowardWaypoint(byteData[3], false)) {
                                        byteData[3] >>= 1;
                                    }
                                    return;
                                case 11:
                                    if (isReady()) {
                                        if (target != null) {
                                            faceToward(target);
                                        }
                                        setState(1);
                                    }
                                    return;
                                case 12:
                                    {
                                        Actor shield = GameMain.findSpriteById(shortData[6]);
                                        if (shield != null) {
                                            GameMain.removeSprite(shield);
                                        }
                                        if (isReady()) {
                                            // Class 2 sends its script value once and then stays
                                            // in state 12; other classes vanish through state 16.
                                            if (byteData[7] == 2) {
                                                if (shortData[5] != -1) {
                                                    GameMain.sendValue(shortData[5], 0);
                                                    shortData[5] = -1;
                                                    return;
                                                }
                                            } else {
                                                setState(16);
                                            }
                                        }
                                        return;
                                    }
                                case 15:
                                    if (isReady()) {
                                        setState(1);
                                    }
                                    return;
                                case 16:
                                    {
                                        if (isReady()) {
                                            if (shortData[5] != -1) {
                                                GameMain.sendValue(shortData[5], 0);
                                            }
                                            // drop one item per set bit
                                            int drops = intData[0];
                                            if (drops > 0) {
                                                // Bits 0 to 3 each give an item of that variant at
                                                // the caster's position; initItem's -1 timeout keeps
                                                // them until picked up.
                                                for (int item = 0; item < 4; item++) {
                                                    if ((drops & 1 << item) != 0) {
                                                        Actor pickup = new Actor(19);
                                                        pickup.initItem((short) item, posX, posY, -1);
                                                        pickup.tick();
                                                        GameMain.addSprite(pickup);
                                                    }
                                                }
                                            }
                                            GameMain.removeSprite(this);
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                    }
                    return;
                }
            case 13:
                updateEffect();
                return;
            case 19:
                {
                    advanceFrame();
                    if ((flags & 0x40) == 0) {
                        // byteData[2] 0 is an item on the ground; a positive byteData[1] counts
                        // down and removes the item at 0, while -1 or 0 never expires.
                        if (byteData[2] == 0) {
                            if (byteData[1] > 0) {
                                byteData[1]--;
                                if (byteData[1] == 0) {
                                    GameMain.removeSprite(this);
                                    return;
                                }
                            }
                            // Pickup needs the item's frame rectangle to overlap a 3 by 3 box
                            // around the player, and the player not to be in state 6.
                            if (GameMain.player.state != 6) {
                                int[] pickupRect = new int[4];
                                GameMain.setRect(pickupRect, GameMain.player.posX - 1, GameMain.player.posY - 1, 3, 3);
                                if (GameMain.rectsOverlap(getFrameRect(), pickupRect)) {
                                    Actor label = GameMain.newSprite(13);
                                    // The label appears 41 units above the player.
                                    label.init(GameMain.player.posX, GameMain.player.posY - 41, GameMain.itemNameId(byteData[0]));
                                    // The label shows the item name followed by " + " and the
                                    // count in byteData[3].
                                    label.setParams(-1, 1, byteData[3]);
                                    GameMain.addSprite(label);
                                    if (shortData[0] != -1) {
                                        GameMain.sendValue(shortData[0], 0);
                                    }
                                    // Negative variants are removed without adding to the
                                    // inventory.
                                    if (byteData[0] >= 0) {
                                        GameMain.addItems(byteData[0], byteData[3]);
                                    }
                                    GameMain.removeSprite(this);
                                }
                                return;
                            }
                        } else if (byteData[2] == 1 && isReady()) {
                            GameMain.removeSprite(this);
                        }
                    }
                    return;
                }
            case 32:
                updateCreature();
                return;
            case 33:
                updatePiece();
                return;
            case 40:
                updateShooter();
                break;
            case 201:
                {
                    // follows the centre and half size of the locked actor's bounds
                    Actor locked = GameMain.selectedActor;
                    if (locked != null) {
                        int halfWidth = 0;
                        int halfHeight = 0;
                        int centerX = locked.posX;
                        int centerY = locked.posY;
                        int[] rect;
                        // Hidden or suspended targets (0x18) give no rectangle, so the box centres
                        // on the position with zero size.
                        if ((locked.flags & 0x18) != 0) {
                            rect = null;
                        } else {
                            switch (locked.kind) {
                                case 2:
                                    {
                                        Sprite sprite = GameMain.sprites[locked.spriteSet];
                                        rect = locked.computeRect(locked.spriteSet, sprite.getFrameId(locked.animSequence, locked.animIndex), 0, locked.posX, locked.posY);
                                        break;
                                    }
                                case 9:
                                case 12:
                                    rect = GameMain.setRect(GameMain.scratchRect, locked.posX - 6, locked.posY - 6, 12, 12);
                                    break;
                                case 19:
                                    {
                                        Sprite sprite = GameMain.sprites[locked.spriteSet];
                                        rect = locked.computeRect(locked.spriteSet, sprite.getFrameId(locked.animSequence, locked.animIndex), 0, locked.posX, locked.posY);
                                        break;
                                    }
                                case 32:
                                    rect = locked.getFrameRect();
                                    break;
                                case 40:
                                    rect = locked.getFrameRect();
                                    break;
                                default:
                                    rect = locked.getFrameRect();
                                    break;
                            }
                        }
                        if (rect != null) {
                            // Rectangles are ordered left, top, right, bottom, so these give the
                            // centre and the half extents.
                            centerX = rect[2] + rect[0] >> 1;
                            centerY = rect[3] + rect[1] >> 1;
                            halfWidth = Math.max(centerX - rect[0], 0);
                            halfHeight = Math.max(centerY - rect[1], 0);
                        }
                        if (posX == Integer.MIN_VALUE) {
                            posX = centerX;
                            posY = centerY;
                            byteData[0] = (byte) halfWidth;
                            byteData[1] = (byte) halfHeight;
                        } else {
                            // Each frame moves halfway toward the new values. Example: posX 100
                            // with centre 120 gives 110, then 115, then 117.
                            posX = (posX + centerX) / 2;
                            posY = (posY + centerY) / 2;
                            byteData[0] = (byte) ((byteData[0] + halfWidth) / 2);
                            byteData[1] = (byte) ((byteData[1] + halfHeight) / 2);
                        }
                        // byteData[2] cycles from 0 to 8 and drives the pulse draw applies to the
                        // box.
                        byteData[2]++;
                        if (byteData[2] > 8) {
                            byteData[2] = 0;
                        }
                    }
                    return;
                }
            case 202:
                {
                    Actor locked = GameMain.selectedActor;
                    if (locked != null) {
                        // The reticle shows only for a side-group target (0x8e000) that overlaps
                        // the view, and showing it resets its counter shortData[0]. State 1 waits,
                        // state 4 counts up to shortData[1] before the burst in state 5, and state
                        // 6 keeps animating.
                        if ((locked.flags & 0x8e000) != 0) {
                            if (locked.overlapsView()) {
                                if (state == 0) {
                                    shortData[0] = 0;
                                    state = 1;
                                }
                            } else {
                                state = 0;
                            }
                        } else {
                            state = 0;
                        }
                        if (state != 0) {
                            int centerX = locked.posX;
                            int centerY = locked.posY;
                            int[] rect;
                            if ((locked.flags & 0x18) != 0) {
                                rect = null;
                            } else {
                                switch (locked.kind) {
                                    case 12:
                                        // Casters in states 10 and 11 are aimed at their position;
                                        // in other states the point is 32 pixels higher.
                                        rect = locked.state != 10 && locked.state != 11
                                                ? GameMain.setRect(GameMain.scratchRect, locked.posX, locked.posY - 32, 12, 12)
                                                : GameMain.setRect(GameMain.scratchRect, locked.posX, locked.posY, 12, 12);
                                        break;
                                    case 32:
                                        rect = GameMain.setRect(GameMain.scratchRect, locked.posX - 3, locked.posY - 3, 6, 6);
                                        break;
                                    case 33:
                                        rect = GameMain.setRect(GameMain.scratchRect, locked.posX - 4, locked.posY - 4 - locked.intData[0], 8, 8);
                                        break;
                                    case 40:
                                        rect = GameMain.setRect(GameMain.scratchRect, locked.posX, locked.posY + 3, 6, 6);
                                        break;
                                    default:
                                        rect = locked.getFrameRect();
                                        break;
                                }
                            }
                            if (rect != null) {
                                centerX = rect[2] + rect[0] >> 1;
                                centerY = rect[3] + rect[1] >> 1;
                            }
                            if (posX == Integer.MIN_VALUE) {
                                posX = centerX;
                                posY = centerY;
                            } else {
                                // Halfway easing as in kind 201, using a shift instead of a
                                // division, so odd negative sums round down.
                                posX = posX + centerX >> 1;
                                posY = posY + centerY >> 1;
                            }
                            // shortData[0] counts ticks in every state except 2.
                            if (state != 2) {
                                shortData[0]++;
                            }
                            switch (state) {
                                case 4:
                                    if (shortData[0] >= shortData[1]) {
                                        setStateInternal(5);
                                        return;
                                    }
                                    break;
                                case 5:
                                    advanceFrame();
                                    if (isReady()) {
                                        setStateInternal(6);
                                        return;
                                    }
                                    break;
                                case 6:
                                    advanceFrame();
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        posX = Integer.MIN_VALUE;
                        return;
                    }
                    posX = Integer.MIN_VALUE;
                    return;
                }
            case 204:
                updateOneShot();
                return;
            default:
                break;
        }
    }

   final void draw(Graphics g) {
      // Flag 0x10 hides the actor from drawing without stopping its update.
      if((this.flags & 16) != 0) {
         return;
      } else {
         Sprite sprite;
         switch(this.kind) {
         case 0:
         case 2:
         case 5:
            this.drawFrame(g);
            break;
         case 1:
         case 4:
         case 6:
         case 7:
         case 8:
         case 10:
         case 14:
         case 15:
         case 17:
         case 18:
         case 20:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         default:
            break;
         case 3:
         case 16:
            // Kinds 3 and 16 draw only from sprite sets with flag 4096, passing animSequence to
            // Sprite.drawFrame.
            if((GameMain.sprites[this.spriteSet].flags & 4096) != 0) {
               GameMain.sprites[this.spriteSet].drawFrame(this.animSequence, this.posX - GameMain.offsetX, this.posY - GameMain.offsetY, this.flags & 7);
            }
            break;
         case 9:
            // The bar shows for attackable units (shortData[5] bit 8) of types other than 3 while
            // GameMain.keepRunning is false. Its width is shortData[6] * 15 / shortData[9];
            // example: 50 of 100 gives 7 pixels.
            if(this.byteData[2] != 3 && !GameMain.keepRunning && (this.shortData[5] & 8) != 0) {
               this.drawBar(g, this.posX - 8 - GameMain.offsetX, this.posY - 44 - GameMain.offsetY, this.shortData[6] * 15 / this.shortData[9], 65280);
            }

            sprite = GameMain.sprites[this.spriteSet];
            // paletteIndex lives on the shared sprites entry and is put back to -1 right after
            // drawFrame, so the change affects only this actor's drawing.
            sprite.paletteIndex = unitPalettes[this.byteData[3]];
            this.drawFrame(g);
            sprite.paletteIndex = -1;
            // A talkable unit (shortData[15] 0 or more) outside mode 3 shows frame 0 of sprite set
            // 3, 43 pixels above it, while in state 1 or 2.
            if(this.byteData[0] != 3 && (this.state == 1 || this.state == 2)) {
               int marker = -1;
               if(this.shortData[15] >= 0) {
                  marker = 0;
               }

               if(marker != -1) {
                  GameMain.sprites[3].drawFrame(0, this.posX - GameMain.offsetX, this.posY - GameMain.offsetY - 43, 0);
               }
            }
            break;
         case 11:
            // intData[7] has 64 units per pixel, so 320 lifts the sprite 5 pixels. posY is put
            // back after drawFrame, so only the drawing moves.
            this.posY -= this.intData[7] >> 6;
            this.drawFrame(g);
            this.posY += this.intData[7] >> 6;
            break;
         case 12:
            // Casters are invisible while in states 0 and 3.
            if((this.flags & 16) == 0 && this.state != 3 && this.state != 0) {
               sprite = GameMain.sprites[this.spriteSet];
               sprite.paletteIndex = wizardPalettes[this.byteData[11]];
               this.drawFrame(g);
               sprite.paletteIndex = -1;
            }
            break;
         case 13:
            short secondTextId = this.shortData[3];
            TextRenderer.setFont(GameMain.mainFont);
            int fontHeight = TextRenderer.getFontHeight();
            Prompt label;
            Prompt text;
            // Without a second text, number mode 0 shows only the text, while other modes append
            // the number after " + " (1), " - " (2) or a space. A second text is appended directly
            // and is always followed by the number. The separator appears only for a positive
            // number.
            if(secondTextId == -1) {
               if(this.shortData[5] == 0) {
                  label = TextRenderer.getString(this.shortData[2], null);
               } else {
                  text = new Prompt(100);
                  text.append(TextRenderer.getString(this.shortData[2], null));
                  if(this.shortData[4] > 0) {
                     if(this.shortData[5] == 1) {
                        text.append(" + ");
                     } else if(this.shortData[5] == 2) {
                        text.append(" - ");
                     } else {
                        text.append(" ");
                     }
                  }

                  text.append(new Prompt("" + this.shortData[4]));
                  label = text;
               }
            } else {
               text = TextRenderer.getString(this.shortData[2], null);
               label = new Prompt(100);
               label.append(text);
               label.append(TextRenderer.getString(this.shortData[3], null));
               if(this.shortData[4] > 0) {
                  if(this.shortData[5] == 1) {
                     label.append(" + ");
                  } else if(this.shortData[5] == 2) {
                     label.append(" - ");
                  } else {
                     label.append(" ");
                  }
               }

               label.append(new Prompt("" + this.shortData[4]));
            }

            text = label;
            // The panel is 4 pixels wider than the text and 2 pixels taller than the font.
            int width = TextRenderer.stringWidth(text) + 4;
            int panelHeight = fontHeight + 2;
            int x = this.posX - GameMain.offsetX;
            int y = this.posY - GameMain.offsetY;
            // keep the label inside the 128 pixel wide view, depending on its anchor
            if((this.shortData[6] & 4) != 0) {
               if(x <= 0) {
                  if(x + width / 2 >= 0) {
                     x = 1;
                  } else {
                     x = -width - 4;
                  }
               } else if(x + width + 2 >= 128) {
                  if(x + width / 2 + 2 <= 128) {
                     x = 128 - width - 2;
                  } else {
                     x = 128;
                  }
               }
            } else if((this.shortData[6] & 1) != 0) {
               if(x - width / 2 < 0) {
                  if(x >= 0) {
                     x = width / 2;
                  } else {
                     x = -width - 4;
                  }
               } else if(x + width / 2 > 128) {
                  if(x <= 128 + width / 2) {
                     x = 128 - width / 2;
                  } else {
                     x = 128 + width;
                  }
               }
            } else if((this.shortData[6] & 8) != 0) {
               if(x + width < 0) {
                  if(x + width + width / 2 > 0) {
                     x = -width;
                  } else {
                     x = -2 * width - 4;
                  }
               } else if(x > 128) {
                  if(x - width / 2 < 128) {
                     x = 128;
                  } else {
                     x = 128 + width + 2;
                  }
               }
            }

            // The panel is centred on x and ends at y.
            GameMain.drawPanel(g, -1610612736, x - (width >> 1), y - (panelHeight - 1), width, panelHeight);
            TextRenderer.drawString(text, x, y, this.shortData[6]);
            break;
         case 19:
            this.drawFrame(g);
            // Items with a node value get a cursor 12 pixels above them, the same test hasAction
            // uses.
            if(GameMain.getNodeValue(this.byteData[0]) != Integer.MIN_VALUE) {
               GameMain.drawCursor(this.posX, this.posY - 12);
            }
            break;
         case 32:
            this.drawFrame(g);
            break;
         case 33:
            sprite = GameMain.sprites[this.spriteSet];
            // A hit effect set by updatePiece plays one frame per draw: intData[14] counts down
            // through sequence intData[13] at the stored position, and intData[13] returns to -1
            // at the end.
            if(this.intData[13] != -1 && this.intData[14] > 0) {
               this.intData[14]--;
               sprite.drawAnimFrame(this.intData[13], this.intData[14], this.intData[15] - GameMain.offsetX, this.intData[16] - GameMain.offsetY, 0);
               if(this.intData[14] == 0) {
                  this.intData[13] = -1;
               }
            }

            // The piece is drawn raised by its height in intData[0].
            sprite.drawAnimFrame(this.animSequence, this.animIndex, this.posX - GameMain.offsetX, this.posY - GameMain.offsetY - this.intData[0], this.flags & 7);
            g.setColor(275726);
            break;
         case 40:
            // Spawners draw only outside state 0 and when byteData[0] is 0.
            if(this.state != 0 && this.byteData[0] == 0) {
               this.drawFrame(g);
            }
            break;
         case 53:
            break;
         case 201:
            if(GameMain.selectedActor != null) {
               // 0: no highlight, 1: filled rectangle, 2: corner sprites
               int highlightMode = 1;
               // The HUD actor's drawLayer is set to 0 on every draw while something is selected.
               GameMain.hudActor.drawLayer = 0;
               switch(GameMain.selectedActor.kind) {
               case 2:
               case 9:
               case 12:
               case 19:
                  highlightMode = 1;
                  break;
               case 32:
               case 33:
                  highlightMode = 0;
               }

               if(highlightMode != 0) {
                  int color = 9408399;
                  // Kind 12 takes this colour even when hasAction would give the other.
                  if(GameMain.selectedActor.kind == 12) {
                     color = 12124160;
                  } else if(GameMain.selectedActor.hasAction()) {
                     color = 9895680;
                  }

                  g.setColor(color);
                  int sizeX = this.byteData[0];
                  int sizeY = this.byteData[1];
                  // Half extents are at least 10; the filled box uses half the larger size as its
                  // half height, so it is about twice as wide as tall.
                  int maxSize = Math.max(Math.max(sizeX, sizeY), 10);
                  if(highlightMode == 1) {
                     sizeY = maxSize >> 1;
                  }

                  int halfWidth;
                  int halfHeight;
                  // byteData[2] from 0 to 8 grows the box by 0 up to 4 pixels and back. Example:
                  // size 10 at step 4 gives a half width of 14 and a half height of 9.
                  if(this.byteData[2] < 4) {
                     halfWidth = maxSize + this.byteData[2];
                     halfHeight = sizeY + this.byteData[2];
                  } else {
                     halfWidth = maxSize + (8 - this.byteData[2]);
                     halfHeight = sizeY + (8 - this.byteData[2]);
                  }

                  if(highlightMode == 1) {
                     g.fillRect(this.posX - GameMain.offsetX - halfWidth, this.posY - GameMain.offsetY - halfHeight, halfWidth << 1, halfHeight << 1);
                     break;
                  }

                  if(highlightMode == 2) {
                     Sprite corners = GameMain.sprites[7];
                     int index = GameMain.selectedActor.hasAction()?13:12;
                     corners.drawFrame(index, this.posX - halfWidth - GameMain.offsetX, this.posY - halfHeight - GameMain.offsetY, 0);
                     corners.drawFrame(index, this.posX + halfWidth - GameMain.offsetX, this.posY - halfHeight - GameMain.offsetY, 4);
                     corners.drawFrame(index, this.posX - halfWidth - GameMain.offsetX, this.posY + halfHeight - GameMain.offsetY, 2);
                     corners.drawFrame(index, this.posX + halfWidth - GameMain.offsetX, this.posY + halfHeight - GameMain.offsetY, 3);
                  }
               }
            }
            break;
         case 202:
            if(this.state != 0 && this.posX != Integer.MIN_VALUE) {
               sprite = GameMain.sprites[7];
               switch(this.state) {
               case 1:
               case 4:
                  int armX = 8;
                  int armY = 8;
                  // During the countdown the arms close in from 8 to 2 pixels. Example:
                  // shortData[1] = 7 gives 8 at tick 0 and 2 at tick 7.
                  if(this.state == 4 && this.shortData[1] != 0) {
                     armX = 2 + 6 * (this.shortData[1] - this.shortData[0]) / this.shortData[1];
                     armY = 2 + 6 * (this.shortData[1] - this.shortData[0]) / this.shortData[1];
                  }

                  int armFrame = 0;
                  // Odd ticks use the second frame of each arm pair.
                  if(this.shortData[0] % 2 == 1) {
                     ++armFrame;
                  }

                  sprite.drawFrame(2 + armFrame, this.posX - armX - GameMain.offsetX, this.posY - armY - GameMain.offsetY, 0);
                  sprite.drawFrame(4 + armFrame, this.posX + armX - GameMain.offsetX, this.posY - armY - GameMain.offsetY, 0);
                  sprite.drawFrame(0 + armFrame, this.posX - GameMain.offsetX, this.posY + armY - GameMain.offsetY, 0);
               case 2:
               case 3:
               default:
                  break;
               case 5:
               case 6:
                  this.drawFrame(g);
               }
            }
            break;
         case 204:
            this.drawFrame(g);
         }

      }
   }

   final boolean isTangible() {
      return this.kind == 2 || this.kind == 7 || this.kind == 9 || this.kind == 19 || this.kind == 12 || this.kind == 16 || this.kind == 32 || this.kind == 40;
   }

   final Actor loadFromStream(Archive r) {
      // Each record starts with id, x and y as shorts, and the remaining fields depend on kind and
      // must match the level data order. Any read failure is swallowed and the partly filled actor
      // is still returned. The arrays written here come from the constructor, so the actor must
      // have been built with the same kind.
      try {
         this.id = r.readShort();
         this.posX = r.readShort();
         this.posY = r.readShort();
         switch(this.kind) {
         case 0:
            byte facing = (byte)r.read();
            this.state = Integer.MIN_VALUE;
            this.stateTimer = 0;
            this.flags |= 65536;
            // placeAt also fills the 1/64-pixel copies moveBy works from.
            this.placeAt(this.posX, this.posY, facing);
            break;
         case 2:
            this.byteData[0] = (byte)r.read();
            this.state = (byte)r.read();
            this.byteData[1] = (byte)r.read();
            this.byteData[2] = (byte)r.read();
            this.byteData[3] = (byte)r.read();
            this.intData[0] = r.readInt();
            this.byteData[5] = (byte)r.read();
            this.shortData[0] = r.readShort();
            this.shortData[1] = r.readShort();
            this.shortData[2] = r.readShort();
            // A state of -1 loads a hidden container in state 0.
            if(this.state == -1) {
               this.flags |= 16;
               this.state = 0;
            }

            this.drawLayer = 1;
            break;
         case 3:
         case 16:
            this.spriteSet = r.read();
            this.animSequence = r.read();
            this.flags |= r.read();
            this.drawLayer = r.read();
            break;
         case 5:
            this.spriteSet = r.read();
            this.animSequence = r.read();
            this.flags |= r.read();
            this.drawLayer = r.read();
            break;
         case 7:
            // shortData[0] is the number of script values, shortData[5] how many go with the enter
            // trigger shortData[4], and shortData[6] the exit trigger; without an exit trigger,
            // every value goes with entry.
            this.shortData[0] = (short)r.read();
            this.shortData[1] = r.readShort();
            this.shortData[2] = r.readShort();
            this.state = r.read();
            // A loaded state of 1 disables the area through flag 8.
            if(this.state == 1) {
               this.flags |= 8;
            }

            this.shortData[3] = (short)r.read();
            this.shortData[4] = r.readShort();
            this.shortData[5] = (short)r.read();
            this.shortData[6] = r.readShort();
            if(this.shortData[6] == -1) {
               this.shortData[5] = this.shortData[0];
            }

            this.intData = new int[this.shortData[0]];

            for(int i = 0; i < this.shortData[0]; ++i) {
               this.intData[i] = r.readShort();
            }
            break;
         case 9:
            // Fields: direction, type byteData[2], look byteData[3], health shortData[6], option
            // bits shortData[5], first link shortData[2], shot offset byteData[4], reaction
            // percent byteData[5] and script id shortData[15].
            int unitDirection = r.read();
            this.setDirection(unitDirection);
            this.byteData[2] = (byte)r.read();
            this.byteData[3] = (byte)r.read();
            this.shortData[6] = r.readShort();
            this.shortData[5] = (short)(r.read() & 255);
            this.shortData[2] = r.readShort();
            this.byteData[4] = (byte)r.read();
            this.byteData[5] = (byte)r.read();
            this.shortData[15] = r.readShort();
            // byteData[3] indexes unitSprites and unitPalettes, both of length 4, so it must be 0 to
            // 3.
            this.spriteSet = unitSprites[this.byteData[3]];
            // The loaded health is also the maximum, and the start position becomes the base point
            // that dodges are measured from.
            this.shortData[9] = this.shortData[6];
            this.flags |= 131072;
            this.shortData[10] = (short)this.posX;
            this.shortData[11] = (short)this.posY;
            // With a first link the waypoint is that link's position, otherwise the unit's own.
            if(this.shortData[2] > 0) {
               Actor linked = GameMain.findSpriteById(this.shortData[2]);
               if(linked != null) {
                  this.shortData[0] = (short)linked.posX;
                  this.shortData[1] = (short)linked.posY;
               }
            } else {
               this.shortData[0] = (short)this.posX;
               this.shortData[1] = (short)this.posY;
            }

            this.shortData[19] = 0;
            // shortData[19] gets byteData[5] / 10 of its ten low bits, chosen by shuffling the
            // slot numbers; attackTarget reacts only to shots whose turn falls on a set bit.
            // Example: 30 sets three bits.
            if(this.byteData[5] >= 10) {
               // mark a random set of byteData[5] / 10 of the ten slots
               int[] slots = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

               int j;
               for(int last = slots.length - 1; last > 1; --last) {
                  j = Math.abs(GameMain.random.nextInt()) % last;
                  int swap = slots[last];
                  slots[last] = slots[j];
                  slots[j] = swap;
               }

               int chosen = this.byteData[5] / 10;

               for(j = 0; j < 10; ++j) {
                  if(slots[j] < chosen) {
                     this.shortData[19] |= 1 << j;
                  }
               }
            }

            if(this.byteData[2] == 3) {
               this.drawLayer = 2;
            }

            // state is still Integer.MIN_VALUE here, so setUnitState always applies state 1.
            this.setUnitState(1);
            break;
         case 10:
            this.byteData[0] = (byte)r.read();
            this.shortData[0] = r.readShort();
            this.shortData[1] = r.readShort();
            this.shortData[2] = r.readShort();
            break;
         case 12:
            // Fields: direction, class byteData[7], palette byteData[11], sequence group
            // byteData[8], start state (0 hides the caster), miss rate byteData[18] capped at 10,
            // reaction percent byteData[9], cooldown base byteData[10], health shortData[2],
            // behaviour bits byteData[22], target bits byteData[21], script id shortData[5] and
            // drop bits intData[0].
            int enemyDirection = r.read();
            this.setDirection(enemyDirection);
            this.byteData[7] = (byte)r.read();
            this.byteData[11] = (byte)r.read();
            this.spriteSet = 16;
            this.byteData[8] = (byte)r.read();
            this.state = r.read() & 255;
            if(this.state == 0) {
               this.flags |= 16;
            }

            this.byteData[18] = (byte)r.read();
            if(this.byteData[18] > 10) {
               this.byteData[18] = 10;
            }

            this.byteData[9] = (byte)r.read();
            this.byteData[10] = (byte)r.read();
            // The first cooldowns are half and a quarter of the base: 40 gives 20 for attacks and
            // 10 for repositioning.
            this.byteData[17] = (byte)(this.byteData[10] >> 1);
            this.byteData[19] = (byte)(this.byteData[10] >> 2);
            this.shortData[2] = r.readShort();
            this.shortData[4] = this.shortData[2];
            this.byteData[22] = (byte)r.read();
            this.byteData[21] = (byte)r.read();
            this.shortData[5] = r.readShort();
            this.intData[0] = r.readInt();
            this.shortData[0] = (short)this.posX;
            this.shortData[1] = (short)this.posY;
            // Class 2 starts its special-sequence countdown at 30.
            if(this.byteData[7] == 2) {
               this.byteData[4] = 30;
            }
            break;
         case 19:
            this.byteData[0] = (byte)r.read();
            // The stream's flag byte lands in bits 22 and up.
            this.flags |= r.read() << 22;
            this.shortData[0] = r.readShort();
            this.initItem((short)this.byteData[0], this.posX, this.posY, -1);
            this.byteData[2] = 0;
            break;
         case 32:
            int hopperDirection = r.read();
            this.setDirection(hopperDirection);
            this.state = 3;
            this.shortData[0] = (short)this.posX;
            this.shortData[1] = (short)this.posY;
            break;
         case 40:
            // Fields: byteData[0] (non-zero stops drawing and collision), start selector
            // byteData[1], bursts byteData[4], byteData[2], creatures per burst byteData[3] and
            // rest time shortData[0]. A selector of 0 starts waiting in state 1; any other value
            // loads the spawner in the inactive state 5.
            this.byteData[0] = (byte)r.read();
            this.byteData[1] = (byte)r.read();
            this.byteData[4] = (byte)r.read();
            this.byteData[2] = (byte)r.read();
            this.byteData[3] = (byte)r.read();
            this.shortData[0] = r.readShort();
            this.stateTimer = 0;
            if(this.byteData[1] == 0) {
               this.state = 1;
            } else {
               this.state = 5;
            }

            this.spriteSet = 18;
            break;
         case 53:
            this.byteData[0] = (byte)r.read();
         }
      } catch (Exception ignored) {
      }

      return this;
   }

   final void tick() {
      // Applies the state stored by loadFromStream: the value is set aside and state cleared to
      // Integer.MIN_VALUE so the setter's same-state check cannot skip it, which also starts the
      // matching animation.
      switch(this.kind) {
      case 0:
         this.setPlayerState(0);
         break;
      case 2: {
         int savedState = this.state;
         this.state = Integer.MIN_VALUE;
         this.setStateFromTable(savedState);
         break;
      }
      case 5:
      case 19:
         // Items and effects restart their loaded sequence so frameTicks gets its first value.
         this.startSequence(this.animSequence);
         break;
      case 9: {
         int savedState = this.state;
         this.state = Integer.MIN_VALUE;
         this.setUnitState(savedState);
      }
      case 1:
      case 4:
      case 6:
      case 7:
      case 8:
      case 10:
      case 11:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      default:
         break;
      case 12: {
         // Casters start the standing sequence first, and setState may then replace it.
         this.startSequence(this.getDirection() + 4);
         int savedState = this.state;
         this.state = Integer.MIN_VALUE;
         this.setState(savedState);
         break;
      }
      case 32: {
         this.startSequence(this.getDirection() + 0);
         int savedState = this.state;
         this.state = Integer.MIN_VALUE;
         this.changeState(savedState);
         break;
      }
      case 33: {
         int savedState = this.state;
         this.state = Integer.MIN_VALUE;
         this.enterMode(savedState);
         break;
      }
      case 40: {
         int savedState = this.state;
         this.state = Integer.MIN_VALUE;
         this.setShooterState(savedState);
      }
      }

   }

   /**
    * Reads what saveToBuffer wrote, in the same order. A leading state byte of -1 removes this
    * actor from the game and returns null, so callers must handle a null result. Kinds with no
    * branch restore only state, id and flags.
    */
   final Actor loadFromBuffer(DataStream b) {
      byte savedState = b.readByte();
      if(savedState == -1) {
         GameMain.removeSprite(this);
         return null;
      } else {
         this.id = b.readShort();
         this.flags = b.readInt();
         // Containers get their state back directly, so the table's sprite set and sequence are
         // not reapplied.
         if(this.kind == 2) {
            this.posX = b.readShort();
            this.posY = b.readShort();
            this.state = savedState;

            int i;
            for(i = 0; i < 5; ++i) {
               this.byteData[i] = b.readByte();
            }

            for(i = 0; i <= 0; ++i) {
               this.shortData[0] = b.readShort();
            }
         } else if(this.kind == 32) {
            this.posX = b.readShort();
            this.posY = b.readShort();
            this.state = savedState;

            int i;
            for(i = 0; i <= 0; ++i) {
               this.byteData[0] = b.readByte();
            }

            for(i = 0; i < 2; ++i) {
               this.shortData[i] = b.readShort();
            }
         } else if(this.kind == 19) {
            this.posX = b.readShort();
            this.posY = b.readShort();
            this.spriteSet = b.readShort();
            // The saved animSequence goes through startSequence rather than straight into animSequence, so
            // restoring also restarts that sequence.
            this.startSequence(b.readShort());
            this.state = savedState;

            for(int i = 0; i < 4; ++i) {
               this.byteData[i] = b.readByte();
            }
         } else if(this.kind == 9) {
            this.state = savedState;
            this.posX = b.readShort();
            this.posY = b.readShort();
            this.spriteSet = b.readShort();

            int i;
            for(i = 0; i < 11; ++i) {
               this.byteData[i] = b.readByte();
            }

            for(i = 0; i < 21; ++i) {
               this.shortData[i] = b.readShort();
            }

            // A unit's current health is reset to the saved maximum in shortData[9].
            this.shortData[6] = this.shortData[9];
         } else if(this.kind == 12) {
            this.posX = b.readShort();
            this.posY = b.readShort();
            this.spriteSet = b.readShort();

            int i;
            for(i = 0; i < 7; ++i) {
               this.byteData[i] = b.readByte();
            }

            for(i = 0; i < 3; ++i) {
               this.shortData[i] = b.readShort();
            }

            // After a level load a living caster gets its health back to the maximum in
            // shortData[4].
            if(GameMain.levelLoaded && this.shortData[2] > 0) {
               this.shortData[2] = this.shortData[4];
            }

            // setState is used instead of a direct store, so flags and animation follow the
            // restored state; a stun or a state equal to the current one makes it do nothing.
            this.setState(savedState);
         } else {
            this.state = savedState;
         }

         return this;
      }
   }

   final Actor saveToBuffer(DataStream b) {
      // state is written as one byte, so only values from -128 to 127 survive, and -1 reads back
      // as a removed actor. id and coordinates are cut to shorts. The per-kind fields must stay in
      // the order loadFromBuffer reads them.
      b.writeByte((byte)this.state);
      b.writeShort((short)this.id);
      b.writeInt(this.flags);
      if(this.kind == 2) {
         b.writeShort((short)this.posX);
         b.writeShort((short)this.posY);

         int i;
         for(i = 0; i < 5; ++i) {
            b.writeByte(this.byteData[i]);
         }

         for(i = 0; i <= 0; ++i) {
            b.writeShort(this.shortData[0]);
         }
      } else if(this.kind == 32) {
         b.writeShort((short)this.posX);
         b.writeShort((short)this.posY);

         int i;
         for(i = 0; i <= 0; ++i) {
            b.writeByte(this.byteData[0]);
         }

         for(i = 0; i < 2; ++i) {
            b.writeShort(this.shortData[i]);
         }
      } else if(this.kind == 19) {
         b.writeShort((short)this.posX);
         b.writeShort((short)this.posY);
         b.writeShort((short)this.spriteSet);
         b.writeShort((short)this.animSequence);

         for(int i = 0; i < 4; ++i) {
            b.writeByte(this.byteData[i]);
         }
      } else if(this.kind == 9) {
         b.writeShort((short)this.posX);
         b.writeShort((short)this.posY);
         b.writeShort((short)this.spriteSet);

         int i;
         for(i = 0; i < 11; ++i) {
            b.writeByte(this.byteData[i]);
         }

         for(i = 0; i < 21; ++i) {
            b.writeShort(this.shortData[i]);
         }
      } else if(this.kind == 12) {
         b.writeShort((short)this.posX);
         b.writeShort((short)this.posY);
         b.writeShort((short)this.spriteSet);

         int i;
         for(i = 0; i < 7; ++i) {
            b.writeByte(this.byteData[i]);
         }

         for(i = 0; i < 3; ++i) {
            b.writeShort(this.shortData[i]);
         }
      }

      return this;
   }

  /**
   * Starts the given animation sequence from its first frame and clears the
   * "sequence finished" flag (0x200).
   */
  public final void startSequence(int sequence) {
    animSequence = sequence;
    animIndex = 0;
    // spriteSet must be a valid index. Sprites without flag 0x1000 show the first frame for one
    // tick, and later frames use their stored durations.
    Sprite sprite = GameMain.sprites[spriteSet];
    frameTicks = (sprite.flags & 0x1000) != 0 ? sprite.getDuration(animSequence, animIndex) : 1;
    flags &= ~0x200;
  }

  /**
   * Advances the animation tick. Nothing happens while the counter is zero or
   * while both 0x1000 and 0x200 are set. At the end of a sequence it stays on the
   * last frame when 0x1000 is set, otherwise it wraps to 0; either way 0x200 is set.
   */
  private void advanceFrame() {
    if (frameTicks != 0 && (flags & 0x1200) != 4608) {
      // 0x200 is cleared on each advancing tick, so for a looping sequence isReady is true only on
      // the tick that wraps; with 0x1000 set the guard stops advancing and the flag stays set.
      flags &= ~0x200;
      frameTicks--;
      if (frameTicks <= 0) {
        Sprite sprite = GameMain.sprites[spriteSet];
        animIndex++;
        if (animIndex >= sprite.getFrameCount(animSequence)) {
          if ((flags & 0x1000) != 0) {
            animIndex--;
          } else {
            animIndex = 0;
          }
          flags |= 0x200;
        }
        // A zero duration stops the animation here, because the guard skips a zero counter.
        frameTicks = sprite.getDuration(animSequence, animIndex);
      }
    }
  }

  /**
   * Returns whether the counter is zero or the current sequence has finished.
   */
  private boolean isReady() {
    return frameTicks == 0 || (flags & 0x200) != 0;
  }

  private void drawFrame(Graphics g) {
    Sprite sprite = GameMain.sprites[spriteSet];
    Sprite.setGraphics(g);
    sprite.drawAnimFrame(animSequence, animIndex, posX - GameMain.offsetX, posY - GameMain.offsetY, flags & 7);
  }

  private int[] getFrameRect() {
    // Bounds of the current frame in world coordinates, through the cache in computeRect.
    Sprite sprite = GameMain.sprites[spriteSet];
    return computeRect(spriteSet, sprite.getFrameId(animSequence, animIndex), 0, posX, posY);
  }

  /**
   * Returns the bounds of a frame moved to (x, y); the relative bounds are
   * recomputed only when the sprite, frame or transform changes.
   */
  private int[] computeRect(int spriteIndex, int frameId, int transform, int x, int y) {
    if (cachedBounds == null || cachedFrame == -1 || frameId != cachedFrame || spriteIndex != cachedSprite
        || transform != cachedTransform) {
      GameMain.sprites[spriteIndex].computeBounds(frameId, 0, 0, transform);
      cachedFrame = (short) frameId;
      cachedSprite = (short) spriteIndex;
      cachedTransform = transform;
      if (cachedBounds == null) {
        cachedBounds = new int[4];
      }
      // computeBounds leaves its result in the shared Sprite.bounds, which the next
      // computeBounds call overwrites, so it is copied; that array must hold no more than four
      // entries.
      System.arraycopy(Sprite.bounds, 0, cachedBounds, 0, Sprite.bounds.length);
    }
    // A new array on each call, ordered left, top, right, bottom, as overlapsView and the
    // highlight code read it.
    int[] rect = new int[4];
    rect[1] = cachedBounds[1] + y;
    rect[3] = cachedBounds[3] + y;
    rect[0] = cachedBounds[0] + x;
    rect[2] = cachedBounds[2] + x;
    return rect;
  }

  /** Shows or clears the interaction hint for this actor. */
  public final void showInteraction(boolean show) {
    // Hint masks are single bits: 256 is bit 8, 2048 bit 11, 512 bit 9, 1024 bit 10 and 128 bit 7,
    // the numbers performAction treats as options. showHintById(-1, 0) clears the hint.
    switch (kind) {
      case 2:
        if (show) {
          GameMain.showHintById(192, 256);
          return;
        }
        GameMain.showHintById(-1, 0);
        return;
      case 9:
        {
          if (show) {
            // The prompt text depends on the unit type byteData[2]; types 1 and 3 share one text.
            byte promptType = byteData[2];
            short options = shortData[5];
            Prompt prompt = null;
            switch (promptType) {
              case 0:
                prompt = TextRenderer.getString(100, null);
                break;
              case 1:
                prompt = TextRenderer.getString(101, null);
                break;
              case 2:
                prompt = TextRenderer.getString(103, null);
                break;
              case 3:
                prompt = TextRenderer.getString(101, null);
                break;
              default:
                break;
            }
            boolean shown = false;
            // In state 5 the 2048 hint needs a positive itemCounts[2] and player bit 0x800.
            // This branch excludes the 512 prompt.
            if (state == 5 && GameMain.itemCounts[2] > 0) {
              if ((GameMain.player.intData[10] & 0x800) != 0) {
                GameMain.showHint(prompt, 2048);
                shown = true;
              }
            } else if ((options & 1) != 0 && isTalkable()) {
              shown = true;
              GameMain.showHint(prompt, 512);
            }
            // The 1024 hint needs health below half the maximum, a positive itemCounts[0] and
            // player bit 0x400, the same test as canPlayerHelp.
            if (!shown && state != 5 && state != 12 && shortData[6] < shortData[9] >> 1
                && GameMain.itemCounts[0] > 0
                && (GameMain.player.intData[10] & 0x400) != 0) {
              GameMain.showHint(prompt, 1024);
            }
            return;
          }
          GameMain.showHintById(-1, 0);
          return;
        }
      case 12:
        if (show) {
          // The hint mask is the single bit selected by GameMain.selectedWeapon.
          GameMain.showHint(chooseName(), 1 << GameMain.selectedWeapon);
          return;
        }
        GameMain.showHintById(-1, 0);
        return;
      case 19:
        if (show) {
          GameMain.showHintById(GameMain.itemNameId(byteData[0]), 128);
          return;
        }
        GameMain.showHintById(-1, 0);
        return;
      case 32:
        if (show) {
          GameMain.showHintById(165, 32);
          return;
        }
        GameMain.showHintById(-1, 0);
        return;
      case 33:
        showPieceHint(show);
        break;
      case 40:
        if (show) {
          GameMain.showHintById(166, 8);
          return;
        }
        GameMain.showHintById(-1, 0);
        return;
      default:
        break;
    }
  }

  public final int[] getCollisionRect() {
    // Flags 0x80, 0x10 and 0x08 each remove the rectangle. The boxes for kinds 0, 9 and 12 are
    // written into GameMain.scratchRect.
    if ((flags & 0x98) != 0) {
      return null;
    }
    switch (kind) {
      case 0:
      case 9:
      case 12:
        return GameMain.setRect(GameMain.scratchRect, posX - 6, posY - 6, 12, 12);
      case 2:
        {
          // Each row of containerFrames holds four bytes per state: slot 0 is a sprite set index,
          // slot 2 the attack frame and slot 3 the collision frame. For example, state 2 reads
          // index 11 here. A negative entry means no rectangle.
          byte frameId = containerFrames[byteData[3]][(state << 2) + 3];
          if (frameId < 0) {
            return null;
          }
          return computeRect(spriteSet, frameId, 0, posX, posY);
        }
      case 32:
        return getFrameRect();
      case 33:
        {
          Sprite sprite = GameMain.sprites[spriteSet];
          int index = sprite.sequenceStarts[animSequence] + animIndex;
          int frameId = sprite.sequenceFrames[index] & 0xff;
          return computeRect(spriteSet, frameId, flags & 7, posX, posY);
        }
      case 40:
        if (byteData[0] == 0) {
          return getFrameRect();
        }
        return null;
      default:
        return getAttackRect();
    }
  }

  public final int[] getAttackRect() {
    // The player's attack box is 5 by 5 around its position and a caster's 12 by 12.
    if ((flags & 0x98) != 0) {
      return null;
    }
    switch (kind) {
      case 0:
        return GameMain.setRect(GameMain.scratchRect, posX - 2, posY - 2, 5, 5);
      case 2:
        {
          byte frameId = containerFrames[byteData[3]][(state << 2) + 2];
          if (frameId < 0) {
            return null;
          }
          return computeRect(spriteSet, frameId, 0, posX, posY);
        }
      case 12:
        return GameMain.setRect(GameMain.scratchRect, posX - 6, posY - 6, 12, 12);
      case 40:
        if (byteData[0] == 0) {
          return getFrameRect();
        }
        break;
      default:
        break;
    }
    return null;
  }

  public final int[] getAreaRect() {
    // Kinds without their own case use a 100-pixel square centred on the position, which
    // overlapsView and scoreTarget test.
    if (kind == 2) {
      return GameMain.setRect(GameMain.scratchRect, posX - 50, posY - 50, 100, 100);
    }
    if (kind != 3 && kind != 16) {
      if (kind != 12 && kind != 9 && kind != 0 && kind != 32 && kind != 33) {
        return GameMain.setRect(GameMain.scratchRect, posX - 50, posY - 50, 100, 100);
      }
      return getFrameRect();
    }
    // Kinds 3 and 16 use animSequence directly as the frame id, not the current animation frame.
    return computeRect(spriteSet, animSequence, 0, posX, posY);
  }

  /** Applies a hit of the given type and damage, optionally caused by another actor. */
  private void takeHit(int hitType, int damage, Actor source) {
    if (source != null && source.kind == 11 && source.intData[1] == 16000 && kind != 0 && kind != 9) {
      GameMain.shotsHit++;
    }
    switch (kind) {
      case 0:
        {
          // Protection halves damage and a raised shield blocks it entirely. Example: health 125
          // hit for 10 while protected drops to 120. Damage above 3 staggers, and reaching 0
          // starts dying in state 9.
          if (intData[11] > 0) {
            damage >>= 1;
          }
          byte health = byteData[2];
          if (!isShieldUp()) {
            GameMain.damageEffect.trigger();
            int remaining = health - damage;
            if (remaining < 0) {
              remaining = 0;
            }
            byteData[2] = (byte) remaining;
            if (GameMain.currentMode != 0) {
              // While aiming, a hit forces a fresh nearest-target choice.
              findTarget(true, true);
            }
            if (remaining > 0) {
              if (damage > 3) {
                setPlayerState(8);
              }
              GameMain.vibrate(100);
              return;
            }
            setPlayerState(9);
          }
          return;
        }
      case 2:
        {
          // Containers react only to hit type 8 while in mode 0 and state 0.
          if (byteData[0] == 0 && hitType == 8 && state == 0) {
            short[] chances = new short[3];
            // chances[0] is the debris chance byteData[5] and chances[2] becomes 100 when drop
            // bits exist; one roll is compared inclusively against both, debris first.
            if (byteData[5] > 0) {
              chances[0] = (short) byteData[5];
            }
            if (intData[0] > 0) {
              chances[2] = 100;
            }
            int roll = GameMain.randomBelow(100);
            if (roll <= chances[0] && chances[0] > 0) {
              // Scatter a few pieces around the container.
              int count = 3 + Math.abs(GameMain.random.nextInt()) % 2;
              for (int n = 0; n < count; n++) {
                Actor piece = new Actor(33);
                piece.byteData[2] = (byte) count;
                piece.byteData[1] = (byte) n;
                // Staggers the pieces: intData[12] is a start offset for the 23-tick wait in state
                // 1. With count 3 the offsets 17, 1 and 9 make the pieces leap after 6, 22 and 14
                // ticks.
                piece.intData[12] = (17 + piece.byteData[1] * 23 / piece.byteData[2]) % 23;
                piece.byteData[3] = 0;
                // nextInt() % 30 can be negative, so pieces scatter up to 29 pixels either side;
                // their height is 0 to 29.
                piece.posX = posX + GameMain.random.nextInt() % 30;
                piece.posY = posY;
                piece.intData[0] = Math.abs(GameMain.random.nextInt() % 30);
                piece.state = 0;
                piece.target = null;
                piece.intData[1] = piece.posX;
                piece.intData[2] = piece.posY;
                piece.intData[3] = piece.intData[0];
                piece.spriteSet = 15;
                piece.flags |= 0x4000;
                piece.tick();
                GameMain.addSprite(piece);
              }
            } else if (chances[2] > 0 && roll <= chances[2]) {
              // Pick one of the item types whose bit is set and drop it towards the player.
              int mask = intData[0];
              int[] types = new int[1];
              int found = 0;
              for (int bit = 0; bit < 4; bit++) {
                if ((mask & 1 << bit) != 0) {
                  if (found > 0) {
                    int[] old = types;
                    types = new int[found + 1];
                    System.arraycopy(old, 0, types, 0, old.length);
                    types[types.length - 1] = bit;
                  } else {
                    types[found] = bit;
                  }
                  found++;
                }
              }
              int pick = GameMain.randomBelow(types.length);
              int dx = GameMain.player.posX - posX;
              int angle = GameMain.atan2Degrees((long) (GameMain.player.posY - posY), (long) dx);
              // sin and cos are 16.16 fixed point. The multiply binds before the shift,
              // so the item lands on an ellipse of 32 by 20 pixels around the container, towards
              // the player.
              int x = posX + (32 * GameMain.cos(angle) >> 16);
              int y = posY + (20 * GameMain.sin(angle) >> 16);
              Actor item = new Actor(19);
              item.initItem((short) types[pick], x, y, 100);
              item.tick();
              GameMain.addSprite(item);
            }
            // The container changes to state 1 whatever the roll produced.
            setStateFromTable(1);
          }
          return;
        }
      case 9:
        {
          if ((shortData[5] & 8) != 0) {
            // Units are hit only with shortData[5] bit 8 and outside states 0, 4 and 5.
            if (state == 4 || state == 0 || state == 5) {
              return;
            }
            if (source != null) {
              // A unit whose overlay time is above 20 ignores hits that have a source.
              if (byteData[9] > 20) {
                return;
              }
              // The attacker becomes the target: 0x4000 actors directly, shots through the owner
              // id in intData[1].
              if ((source.flags & 0x4000) != 0) {
                target = source;
              } else {
                int ownerId = source.intData[1];
                Actor owner;
                if (ownerId > 0 && (owner = GameMain.findSpriteById(ownerId)) != null) {
                  target = owner;
                }
              }
            }
            if (shortData[6] > 0) {
              shortData[6] -= damage;
            }
            // Shot types 1 and 2 flinch in state 8; other types stun in state 9 for the shot's
            // stun time, or go to state 10 once below half health. Health at 0 starts dying in
            // state 4.
            if (shortData[6] > 0) {
              if (hitType != 1 && hitType != 2) {
                if (shortData[6] < shortData[9] >> 1) {
                  setUnitState(10);
                  return;
                }
                if (state != 9) {
                  setUnitState(9);
                  // source must be non-null here; its intData[3] is the stun time set by
                  // setupMove.
                  byteData[10] = (byte) source.intData[3];
                  return;
                }
              } else if (state != 9) {
                setUnitState(8);
                return;
              }
            } else {
              shortData[6] = 0;
              setUnitState(4);
            }
          }
          return;
        }
      case 12:
        {
          if (source != null) {
            if (state == 12 || state == 0 || state == 3 || state == 16) {
              return;
            }
            // A caster hit with a source ignores it while appearing, at zero health or shielded; a
            // hit without a source changes nothing.
            if (state == 15 || shortData[2] <= 0 || isShielded()) {
              return;
            }
            if ((source.flags & 0x4000) != 0) {
              target = source;
            } else {
              int ownerId = source.intData[1];
              Actor owner;
              // Owners in group 0x2000 or 0x40000 do not become the target, so shots from them do
              // not redirect the caster.
              if (ownerId > 0 && (owner = GameMain.findSpriteById(ownerId)) != null
                  && (owner.flags & 0x42000) == 0) {
                target = owner;
              }
            }
            shortData[2] -= damage;
            if (shortData[2] < 0) {
              shortData[2] = 0;
            }
            // byteData[16] counts consecutive type 1 hits, and type 2 hits for class 2; any other
            // type resets it. State 8 raises a shield after more than two.
            if (hitType != 1 && (byteData[7] != 2 || hitType != 2)) {
              byteData[16] = 0;
            } else {
              byteData[16]++;
            }
            // Type 4 stuns for the shot's stun time, 50 for type 4 shots, and raises the attack
            // cooldown to at least that.
            if (hitType == 4) {
              if (state == 2) {
                setState(1);
              }
              shortData[8] = (short) source.intData[3];
              if (byteData[17] < shortData[8]) {
                byteData[17] = (byte) shortData[8];
              }
              knockBack();
              return;
            }
            if (hitType != 1 && hitType != 2) {
              // Types 3, 6 and 7 add their stun time to the knockback time and push the caster in
              // state 10; types 1 and 2 flinch in state 8 for 5 ticks from 0x4000 attackers, or
              // for the stun time.
              if (hitType == 3 || hitType == 7 || hitType == 6) {
                shortData[7] += (short) source.intData[3];
                setState(10);
              }
            } else if (state != 10) {
              setState(8);
              byteData[15] |= 0x40;
              if ((source.flags & 0x4000) != 0) {
                shortData[7] = 5;
                return;
              }
              shortData[7] = (short) source.intData[3];
              return;
            }
          }
          return;
        }
      case 32:
        // A kind 32 creature dies on any hit unless in state 3 or already dying in state 7.
        if (state != 7 && state != 3) {
          changeState(7);
          return;
        }
        return;
      case 33:
        // A piece shatters on its first hit, and a selected piece clears its hint.
        if (state != 3) {
          enterMode(3);
          if (GameMain.selectedActor != null && GameMain.selectedActor == this) {
            showPieceHint(false);
          }
        }
        return;
      case 40:
        // A spawner counts only type 5 hits with a source. byteData[5] starts at -1, so three hits
        // take it through 0 and 1 to 2, each starting sequence 1 + byteData[5]; updateShooter then
        // retires it when sequence 3 ends.
        if (state != 5 && state != 0) {
          if (source != null && hitType == 5) {
            byteData[5]++;
            if (byteData[5] < 3) {
              startSequence(1 + byteData[5]);
            }
            break;
          }
          return;
        }
        return;
      default:
        break;
    }
  }

  public final void setPosition(int x, int y) {
    // The player also updates its 1/64 copies, and a unit its waypoint and base point, so neither
    // heads back to the old spot.
    switch (kind) {
      case 0:
        placeAt(x, y, byteData[0]);
        return;
      case 2:
        posX = x;
        posY = y;
        return;
      case 9:
        posX = x;
        posY = y;
        shortData[0] = (short) x;
        shortData[1] = (short) y;
        updateAnchor();
        return;
      default:
        posX = x;
        posY = y;
        return;
    }
  }

  /** Returns whether this actor has a proximity trigger and the player is within 150 pixels. */
  public final boolean isNearPlayer() {
    if (kind == 9 && (shortData[5] & 0x30) != 0) {
      // Units in states 4, 5, 10 and 12 never count.
      if (state == 4 || state == 5 || state == 10 || state == 12) {
        return false;
      }
      int dx = GameMain.player.posX - posX;
      int dy = GameMain.player.posY - posY;
      if (dx * dx + dy * dy <= 22500) {
        if ((shortData[5] & 0x10) != 0) {
          return true;
        }
        if ((shortData[5] & 0x20) != 0) {
          return true;
        }
      }
    }
    return false;
  }

  public final boolean hasProximityTrigger() {
    return kind == 9 && (shortData[5] & 0x30) != 0;
  }

  private boolean canInteract() {
    // Each kind has its own test. Units defer to canPlayerHelp; casters and creatures need only
    // flag 0x400 clear; pieces must be chasing; items need player bit 0x80 and a distance under
    // 45; spawners need player bit 8 and a distance under 62; containers in state 0 and mode 0
    // need player bit 0x100 and at most 45.
    if (kind == 9 && canPlayerHelp()) {
      return true;
    }
    if (kind == 12 && (flags & 0x400) == 0) {
      return true;
    }
    if (kind == 33 && isChasing()) {
      return true;
    }
    if (kind == 19 && (GameMain.player.intData[10] & 0x80) != 0) {
      int dx = GameMain.player.posX - posX;
      int dy = GameMain.player.posY - posY;
      if (GameMain.sqrtInt(dx * dx + dy * dy) < 45) {
        return true;
      }
    }
    if (kind == 32 && (flags & 0x400) == 0) {
      return true;
    }
    if (kind == 40 && (flags & 0x400) == 0 && (flags & 0x20) == 0
        && (GameMain.player.intData[10] & 8) != 0 && state != 5 && byteData[0] != 2) {
      int dx = GameMain.player.posX - posX;
      int dy = GameMain.player.posY - posY;
      if (dx * dx + dy * dy < 3844) {
        return true;
      }
    }
    if (kind == 2 && (flags & 0x10) == 0 && (flags & 0x400) == 0 && GameMain.currentMode == 0
        && state == 0 && (GameMain.player.intData[10] & 0x100) != 0) {
      int dx = GameMain.player.posX - posX;
      int dy = GameMain.player.posY - posY;
      if (dx * dx + dy * dy <= 2025) {
        return true;
      }
    }
    return false;
  }

  private boolean hasAction() {
    // True for a talkable unit outside state 3 and for an item with a node value; draw uses it to
    // choose the highlight colour.
    switch (kind) {
      case 9:
        if (state != 3 && shortData[15] >= 0) {
          return true;
        }
        break;
      case 19:
        if (GameMain.getNodeValue(byteData[0]) != Integer.MIN_VALUE) {
          return true;
        }
        break;
      default:
        break;
    }
    return false;
  }

  /** Marks the sprite sets this actor needs (flag 0x800). */
  public final void markSpritesNeeded() {
    switch (kind) {
      case 2:
        {
          // Slot 0 of each four-byte group is a sprite set; groups of -1 are skipped.
          byte[] frames = containerFrames[byteData[3]];
          for (int n = 0; n < frames.length; n += 4) {
            if (frames[n] >= 0) {
              GameMain.sprites[frames[n]].flags |= 0x800;
            }
          }
          GameMain.sprites[10].flags |= 0x800;
          if (byteData[3] == 0) {
            GameMain.sprites[15].flags |= 0x800;
            return;
          }
          break;
        }
      case 3:
      case 5:
      case 11:
      case 16:
      case 19:
      case 32:
      case 201:
      case 204:
        // A negative spriteSet, such as the constructor's Integer.MIN_VALUE, marks nothing.
        if (spriteSet >= 0) {
          GameMain.sprites[spriteSet].flags |= 0x800;
          return;
        }
        break;
      case 9:
        // unitSprites serves here as the sprite set index for each value of byteData[3] (0..3).
        GameMain.sprites[unitSprites[byteData[3]]].flags |= 0x800;
        break;
      case 12:
        GameMain.sprites[16].flags |= 0x800;
        GameMain.sprites[12].flags |= 0x800;
        return;
      case 33:
        GameMain.sprites[15].flags |= 0x800;
        return;
      case 40:
        GameMain.sprites[18].flags |= 0x800;
        GameMain.sprites[14].flags |= 0x800;
        return;
      default:
        break;
    }
  }

  private int getDirection() {
    // The direction occupies bits 20 and 21, so it ranges from 0 to 3.
    return (flags & 0x300000) >> 20;
  }

  /** Returns 0 (up), 1 (right), 2 (down) or 3 (left) for the dominant axis of (dx, dy). */
  private static int directionOf(int dx, int dy) {
    // Ties go to the horizontal axis, so (3, -3) gives 1.
    if (Math.abs(dx) >= Math.abs(dy)) {
      if (dx >= 0) {
        return 1;
      }
      return 3;
    }
    if (dy >= 0) {
      return 2;
    }
    return 0;
  }

  public final void setDirection(int direction) {
    // direction must be 0 to 3; larger values would spill into bit 22, where kind 19 keeps loaded
    // flags.
    flags = flags & ~0x300000 | direction << 20;
  }

  /**
   * Looks for a point at the given radius around another actor, trying angles
   * near the line from that actor to this one. Returns {x, y} or null.
   */
  private short[] findPositionAround(int radius, Actor other, boolean checkSpot) {
    if (other == null) {
      return null;
    }
    int[] offsets = {60, 40, 20, 0, -20, -40, -60};
    short[] result = new short[2];
    // Swaps entries 6 down to 2 with a random earlier index, then tries each offset from the
    // bearing of this actor as seen from the other one, so small offsets keep the spot on this
    // actor's side.
    for (int n = offsets.length - 1; n > 1; n--) {
      int pick = Math.abs(GameMain.random.nextInt()) % n;
      int swap = offsets[pick];
      offsets[pick] = offsets[n];
      offsets[n] = swap;
    }
    int dx = posX - other.posX;
    int baseAngle = GameMain.atan2Degrees((long) (posY - other.posY), (long) dx);
    boolean found = false;
    int x = posX;
    int y = posY;
    for (int n = 0; !found && n < offsets.length; n++) {
      // Adding 360 keeps the angle positive for negative offsets.
      int angle = (baseAngle + offsets[n] + 360) % 360;
      // Dividing by 65536 converts the 16.16 fixed-point sine and cosine back to pixels.
      x = other.posX + radius * GameMain.cos(angle) / 65536;
      y = other.posY + radius * GameMain.sin(angle) / 65536;
      // A spot needs a clear line to the other actor and must be in view; with checkSpot it also
      // needs a free line back to this actor.
      found = isPathClear(other, x, y) && isPointInView(x, y);
      if (checkSpot) {
        found &= isSpotFree(this, x, y);
      }
    }
    if (found) {
      result[0] = (short) x;
      result[1] = (short) y;
    } else {
      result = null;
    }
    return result;
  }

  /** Checks the line from (x, y) to the other actor while both actors are excluded (0x80). */
  private boolean isPathClear(Actor other, int x, int y) {
    flags |= 0x80;
    other.flags |= 0x80;
    boolean clear = !GameMain.isPathBlocked(x, y, other.posX, other.posY);
    // Both actors lose flag 0x80 afterwards, whatever they had before.
    flags &= ~0x80;
    other.flags &= ~0x80;
    return clear;
  }

  /**
   * Returns whether the actor's position lies in the 128x128 view that starts at
   * the current scroll offset.
   */
  public final boolean isInView() {
    // Bounds are inclusive, so positions from offset to offset + 128 on each axis count as in
    // view.
    if (posX < GameMain.offsetX || posX > GameMain.offsetX + 128
        || posY < GameMain.offsetY || posY > GameMain.offsetY + 128) {
      return false;
    }
    return true;
  }

  /**
   * Returns whether the point lies in the 128x128 view that starts at the current
   * scroll offset.
   */
  private static boolean isPointInView(int x, int y) {

    if (x < GameMain.offsetX || x > GameMain.offsetX + 128
        || y < GameMain.offsetY || y > GameMain.offsetY + 128) {
      return false;
    }
    return true;
  }

  /**
   * Tracks whether the actor is on screen. It becomes active as soon as its area
   * overlaps the view and is dropped only after at least 100 calls without overlap.
   */
  private boolean updateOnScreen() {
    // onScreenTicks counts calls since the last change of onScreen. Once the actor is on screen,
    // it leaves only after at least 100 calls and an out-of-view check.
    onScreenTicks++;
    if (!onScreen) {
      if (overlapsView()) {
        onScreen = true;
        onScreenTicks = 0;
      }
    } else if (onScreenTicks >= 100 && !overlapsView()) {
      onScreen = false;
      onScreenTicks = 0;
    }
    return onScreen;
  }

  /**
   * Returns whether the actor's area overlaps the view widened by 5 pixels.
   */
  private boolean overlapsView() {
    int[] rect;
    // A null area rectangle counts as outside.
    if ((rect = getAreaRect()) != null
        && GameMain.offsetX + 5 + 128 >= rect[0]
        && GameMain.offsetX - 5 <= rect[2]
        && GameMain.offsetY + 5 + 128 >= rect[1]
        && GameMain.offsetY - 5 <= rect[3]) {
      return true;
    }
    return false;
  }

  /**
     * Returns -1 when there is no other actor or this one is out of view; otherwise
     * 0 when closer than near, 1 when closer than mid, 2 when closer than far, else 3.
     */
  private int getDistanceBand(Actor other, int near, int mid, int far) {
    if (other == null || !isInView()) {
      return -1;
    }
    int dx = this.posX - other.posX;
    int dy = this.posY - other.posY;
    // Squared distances are compared, so no root is taken. Example with 40, 72 and 96: a distance
    // of 50 gives band 1.
    int dist = dx * dx + dy * dy;
    if (dist < near * near) {
        return 0;
    }
    if (dist < mid * mid) {
        return 1;
    }
    if (dist < far * far) {
        return 2;
    }
    return 3;
}

  private void reset() {
    // Prepares a freshly created kind 5 sprite for the glow, shield and overlay effects: sprite
    // set 0, sequence 0 and layer 2.
    spriteSet = 0;
    animSequence = 0;
    drawLayer = 2;
  }

	/**
	 * Draws a bar: a black background, a dark grey frame and a filled part
	 * of the given width and colour.
	 */
	private static void drawBar(Graphics g, int x, int y, int value, int color) {


		g.setColor(0);
		// value is the filled width in pixels and is not clamped; callers scale it to the 0 to 15
		// range.
		g.fillRect(x - 1, y, 16, 4);



		g.setColor(1973790);
		g.drawRect(x - 1, y - 1, 16, 4);


		g.setColor(color);
		g.fillRect(x, y, value, 3);
	}


	public final void placeAt(int x, int y, int facing) {
		int[] data = this.intData;
		// intData[0] and intData[1] hold the position in 1/64 pixels for moveBy; writing them with
		// posX and posY keeps both in step.
		data[0] = (this.posX = x) << 6;
		data = this.intData;
		data[1] = (this.posY = y) << 6;
		this.byteData[0] = (byte) facing;
	}


	/**
	 * Set the correct directional heading for the current sprite
	 * based on the given position.
	 *
	 * @return     {@code true} if the sprite direction has changed,
	 *            &nbsp;{@code false} if not.
	 */
	public final boolean updateFacing(int x, int y) {
		// deltaY is positive when the point is above. Vertical wins ties, unlike directionOf.
		// Example: a point 10 to the left and 4 above gives facing 3.
		final int facing, deltaX = x - this.posX,  deltaY = this.posY - y;

		if (Math.abs(deltaX) > Math.abs(deltaY))		// Mostly horizontal
			facing = ((deltaX >> 30) & 0x2) + 1;
		else
			facing = (deltaY >> 30) & 0x2;

		final boolean changed = (facing != this.byteData[0]);
		this.byteData[0] = (byte) facing;
		return changed;
	}


	/**
	 * -----------------------------------------
	 * Switch to a new state and start the animation sequence that belongs to it.
	 * @param newState:  the new state
	 * -----------------------------------------
	 */
	public final void setPlayerState(int newState) {
		if (newState == this.state) return;			// Already in this state
		// Clearing 0x1000 lets the new sequence loop unless the case sets it again, as states 9
		// and 12 do.
		this.flags &= 0xffffefff;

		int animType = -1;
		final int facing = this.byteData[0];


		// Sequence bases come in steps of four and the facing 0 to 3 is added. State 10 starts no
		// sequence and opens a menu instead.
		switch (newState) {
		case 0 : 	if (GameMain.currentMode != 0) animType = 36; else
			animType = 4;
			this.intData[12] = 0;
			break;
		case 1 : 	animType = 0;
			break;

		case 2 : 	animType = 0;
			break;
		case 3 : 	if (GameMain.currentMode != 0) 	 if (GameMain.selectedActor == null || (GameMain.selectedActor.flags & 0x8a000) == 0) 	animType = 8;
											 else   			animType = 40;
					else						 animType = 8;
			break;

		case 4 : 	animType = 44;
			break;
		case 5 : 	animType = 48;
			break;
		case 6 : 	if (GameMain.currentMode != 0) animType = 52;
					else if (this.intData[2] != 8) animType = 12;
			// In mode 0, option 8 keeps the current sequence. The target's position is stored in
			// intData[4] and intData[5].
			if (GameMain.selectedActor != null) {
				this.intData[4] = GameMain.selectedActor.posX;
					this.intData[5] = GameMain.selectedActor.posY;
			}
			break;
		// Recovery resets the reticle; in mode 0, and for options 4 and 5 while aiming, the target
		// is chosen afresh.
		case 7 : 	GameMain.markerActor.resetMarker();
			if (GameMain.currentMode != 0) {
				animType = 36;
				if (this.intData[2] == 4 || this.intData[2] == 5) this.findTarget(true, true);
			} else {	animType = 16;
				this.findTarget(true, true);
			}
			break;

		case 8 : 	animType = 20;
			break;
		case 9 : 	animType = 24;
			this.flags |= 0x1000;
			break;
		case 10 :  GameMain.openMenuWithValue(152, 1, 127, 1, 1);
			break;
		case 11 :  animType = 28;
		break;
		case 12 :  animType = 24;
			this.flags |= 0x1000;
			break;
		}
		if (animType != -1) this.startSequence(animType + facing);

		this.state = newState;
	}


	/**
	 * Move the Actor one step in the directions set in {@code pressedDirs}
	 * (one bit per direction) and turn it accordingly.
	 *
	 * @param pressedDirs:  bit set of the directions to move in.
	 * @param lastDir:    the direction used when only one bit is set.
	 */
	private void moveBy(int pressedDirs, int lastDir) {
		int moveX = 0, moveY = 0;
		final int facing = this.byteData[0];
		int moveDir = lastDir;

		if (pressedDirs != 0) {
			int sideDir = 4;

			// With several directions held, the main direction is the facing if held, else the
			// next one clockwise, else the one counter-clockwise; the side direction is a held
			// neighbour of it, clockwise first, or 4 for none. Example: facing up with up and
			// right held moves 4 pixels up and 2 right.
			if ((pressedDirs & (pressedDirs - 1)) != 0) { // More than one direction bit set
				moveDir = facing;
				if ((pressedDirs & (1 << moveDir)) == 0) {
					moveDir = moveDir + 1 & 3;
					if ((pressedDirs & (1 << moveDir)) == 0) moveDir = moveDir - 2 + 4 & 3;
				}

				sideDir = moveDir + 1 & 3;
				if ((pressedDirs & (1 << sideDir)) == 0) {
					sideDir = moveDir - 1 + 4 & 3;
					if ((pressedDirs & (1 << sideDir)) == 0) sideDir = 4;
				}
			}


			// While aiming (state 2) the facing follows the target and the sequence restarts when
			// the move direction or facing changes; otherwise it restarts only on a turn.
			if (this.state == 2) {						// Keep facing the selected sprite
				if (GameMain.selectedActor != null) {

					boolean hasChanged = this.updateFacing(GameMain.selectedActor.posX, GameMain.selectedActor.posY);
					if (this.byteData[1] != moveDir || hasChanged) {
						this.startSequence(this.byteData[0]);
						this.byteData[1] = (byte) moveDir; }
				}
			} else if (facing != moveDir) {						// Don't reset frame-sequence if moving the same way
				this.startSequence(moveDir);
				this.byteData[0] = (byte) moveDir; }

			// The shifts are in 1/64 pixels, so a table value of 1 moves 4 pixels along moveDir and
			// 2 along sideDir.
			moveX = (DIRECTION_DX[moveDir] << 8) + (DIRECTION_DX[sideDir] << 7);
			moveY = (DIRECTION_DY[moveDir] << 8) + (DIRECTION_DY[sideDir] << 7);
		}


		if (moveX != 0 || moveY != 0) {				// Resume with sprite movement.
			// Flag 0x80 keeps the player from blocking its own move; resolveMove leaves the
			// reachable point in GameMain.hitX and hitY.
			this.flags |= 0x80;

			final int startX = this.intData[0], startY = this.intData[1];
			GameMain.resolveMove(startX, startY, startX + moveX, startY + moveY);

			this.intData[0] = GameMain.hitX;
			this.intData[1] = GameMain.hitY;

			this.posX = GameMain.hitX >> 6;
			this.posY = GameMain.hitY >> 6;

			this.flags &= 0xffffff7f;

			// Walking switches between state 1 and the aimed state 2 as the game mode changes.
			if (this.state == 2) {
				if (GameMain.currentMode == 0) this.setPlayerState(1);
			} else if (GameMain.currentMode == 1) this.setPlayerState(2);
			return;
		}
		this.setPlayerState(0);
	}


	/**
	 * Check whether the given sprite lies in the direction this sprite is facing,
	 * seen from the given position.
	 * @param   sprite the sprite to check
	 */
	private boolean isFacing(Actor sprite, int x, int y) {
        final int bothBits = 0x3,
                highBit = 0x2, lowBit = 0x1;
		// side: bit 0 when the sprite is right of x, bit 1 when it is above y.
		final int side = ((x - sprite.posX)) >> 31 & lowBit | ((sprite.posY - y)) >> 30 & highBit;
		final int facing = this.byteData[0];
		// firstSide and secondSide are the two quadrants on the side the heading points to. Heading 0 gives
		// 2 and 3, heading 1 gives 1 and 3, heading 2 gives 1 and 0, and heading 3 gives 2 and 0,
		// matching the headings updateFacing assigns.
		final int firstSide = highBit - (((facing) ^ (facing >> 1)) & lowBit);
		final int secondSide = (facing - highBit >> 31) & bothBits;

		if (firstSide == side || secondSide == side) return true;
		return false;
	}

	/**
	 * ---------------------------------------------
	 * Squared distance to the given sprite, or {@code Integer.MIN_VALUE}
	 * if it cannot be targeted.
	 * ----------------------------------------------
	 */
	private int scoreTarget(Actor other) {
		final int dx = this.posX - other.posX;

		final int dy = other.posY - this.posY;
		int result = dx * dx + dy * dy;

		// Lower scores are nearer; Integer.MIN_VALUE marks a candidate that is off screen, behind
		// a wall or unable to interact.
		if (GameMain.isOffscreen(other.getAreaRect())) result = Integer.MIN_VALUE;

		else {
			// The candidate's flags are saved and restored, so only the trace sees 0x80.
			final int savedFlags = other.flags;
			other.flags |= 0x80;	// Temporarily set while checking the path

			if (GameMain.isPathBlocked(this.posX, this.posY, other.posX, other.posY)) result = Integer.MIN_VALUE;
			else if (!other.canInteract())  result = Integer.MIN_VALUE;

			other.flags = savedFlags;
		}
		return result;
	}


	/**
	 * Select a target sprite for the current sprite object.
	 *
	 * @param     force      Whether to search even when a target is already selected
	 * @param     fromNearest  Whether to ignore the current target's distance as lower bound
	 *                           and so prefer the nearest sprite.
	 */
	public final void findTarget(boolean force, boolean fromNearest) {
		Actor selected = GameMain.selectedActor;
		int      selectedScore = Integer.MIN_VALUE;
		
		if (selected != null) {									// Drop the current target if it can no longer be targeted
			// A selection that fails scoring or lies outside the facing side is dropped and its
			// hint cleared.
			if ((selectedScore = this.scoreTarget(selected)) == Integer.MIN_VALUE
			|| !(this.isFacing(selected, this.posX, this.posY))) {
				selected.showInteraction(false);
				selected = null;
				GameMain.selectedActor = null;
				selectedScore = Integer.MIN_VALUE;
			}
		}

		if (force || (selected == null)) {
			// minScore is the current target's score, so the search moves to the next farther
			// candidate; with fromNearest any candidate qualifies.
			int minScore = fromNearest ? Integer.MIN_VALUE : selectedScore;

			Actor nearest     = null;
			Actor outward   = null;
			int      nearestScore = Integer.MIN_VALUE;
			int      outwardScore = Integer.MIN_VALUE;

			for (int index = GameMain.firstInteractiveActor; index < GameMain.actorCount; ++index) {
				final Actor other = GameMain.actors[index];

				// In mode 0 any interactable actor qualifies; in other modes only side-group
				// actors (0x8e000).
				if ((GameMain.currentMode == 0 ||
					(other.flags & 0x8e000) != 0)
				&&	other.canInteract() ) {

					int score = Integer.MIN_VALUE;
					if (this.isFacing(other, this.posX, this.posY)) {

						score    = this.scoreTarget(other);
					}
					if (score != Integer.MIN_VALUE) {
						if (nearestScore == Integer.MIN_VALUE || nearestScore > score) {
							nearestScore = score;
							nearest       = other;
						}
						// Lower scores are nearer. outward is the nearest candidate strictly
						// farther than the current target, or the nearest of all when
						// fromNearest is set. nearest is the nearest overall. Preferring the
						// first and falling back to the second makes repeated calls step outward
						// by distance and then wrap back to the nearest.
						if (score > minScore && (outwardScore == Integer.MIN_VALUE
								|| outwardScore            > score)) {
							outward    = other;
							outwardScore = score;
						}
					}
				}
			}

			Actor candidate;
			Actor chosen;
			// A change of selection swaps the hints and resets the reticle; with no candidate the
			// existing selection is kept.
			if ((candidate = (outward != null ? outward : nearest)) != null) {
				if (selected != null) selected.showInteraction(false);		// Unselect the old target

				candidate.showInteraction(true);		// Select the new target
				chosen = candidate;
				GameMain.markerActor.resetMarker();
			} else chosen = selected;

			GameMain.selectedActor = chosen;
		}
	}


	/**
	 * ---------------------------------------------
	 * Carry out the chosen battle option against the selected target.
	 * ---------------------------------------------
	 */
	public final void performAction(int option) {

		if (GameMain.selectedActor == null) { GameMain.showHintById(-1, 0);
			return;
		}

		// Options: 9 sends a unit's script value, 11 starts a unit's state 12 and spends one item
		// 2, 10 refills a unit's health to 100 and spends one item 0, 7 picks up, 4 and 5 fire the
		// charged shots, and other options with a bitMask bit in the low nine fire that weapon.
		this.updateFacing(GameMain.selectedActor.posX, GameMain.selectedActor.posY);  // Turn to face the selected target

		if (option == 9) {
			// The script value in shortData[15] is sent once and then cleared, so the unit stops
			// being talkable.
			if (GameMain.selectedActor.state != 3)
				if (GameMain.selectedActor.shortData[15] >= 0) {
					GameMain.sendValue(GameMain.selectedActor.shortData[15], 0);
					GameMain.selectedActor.chase(GameMain.player);
					GameMain.selectedActor.shortData[15] = -1;
				}
			if (GameMain.selectedActor != null) {
				GameMain.selectedActor.showInteraction(false);
				GameMain.selectedActor   = null;
			}
		} else if (option == 11) {
			GameMain.selectedActor.setUnitState(12);
			GameMain.selectedActor.shortData[9] = 100;
			GameMain.selectedActor.showInteraction(false);
			GameMain.selectedActor   = null;
			// Text 196 appears 20 pixels above the player followed by " - 1".
			GameMain.addItems(2, -1);

			Actor label;
			(label = GameMain.newSprite(13)).init(GameMain.player.posX, GameMain.player.posY - 20, 196);
			label.setParams(-1, 2, 1);
			GameMain.addSprite(label);

		} else if (option == 10) {
			if (GameMain.selectedActor.kind == 9) {
				GameMain.selectedActor.shortData[9] = 100;
				GameMain.selectedActor.shortData[6] = GameMain.selectedActor.shortData[9];
				GameMain.addItems(0, -1);

				Actor label;
				(label = GameMain.newSprite(13)).init(GameMain.player.posX, GameMain.player.posY - 41, 194);
				label.setParams(-1, 2, 1);
				GameMain.addSprite(label);
			}
			if (GameMain.selectedActor != null) {
				GameMain.selectedActor.showInteraction(false);
				GameMain.selectedActor   = null;
			}
		} else if (option == 7) {
			this.setPlayerState(3);
			// intData[2] remembers the option; state 6 reads it to advance the phase instead of
			// firing.
			this.intData[2] = option;
			GameMain.selectedActor.showInteraction(false);
			GameMain.resetPhase();

			if (GameMain.selectedActor.kind == 19) if (GameMain.selectedActor.shortData[0] != -1) {
				GameMain.sendValue(GameMain.selectedActor.shortData[0], 0);
			}
		} else if (option == 4 || option == 5) {

			// byteData[3] = 6 delays the next charge by six aiming ticks. A caster target skips
			// the wind-up and fires at once.
			this.byteData[3] = 6;

			if (GameMain.selectedActor.kind == 12) this.setPlayerState(6); else if (this.state != 6 && this.state != 3) this.setPlayerState(3);

			this.intData[2] = option;
			this.intData[4] = GameMain.selectedActor.posX; this.intData[5] = GameMain.selectedActor.posY;
			this.intData[3] = 0xffffff;

            GameMain.setWeaponType(GameMain.bitMask(option));
		} else {

				// Check to see if weapon option has been set
			if ((GameMain.bitMask(option) & 0x1ff) != 0) {

				// Reached only for options whose bitMask has a bit in the low nine; other options
				// do nothing.
				if (this.state != 6 && this.state != 3) this.setPlayerState(3);

            	this.intData[2] = option;
            	this.intData[4] = GameMain.selectedActor.posX; this.intData[5] = GameMain.selectedActor.posY;
            	this.intData[3] = 0xffffff;

            	GameMain.setWeaponType(GameMain.bitMask(option));
			}
		}
	}

	/**
	 * Draw this Actor's health bar on the screen.
	 *
	 * @param   g: Graphics object to draw with
	 */
	public final void drawAt(Graphics g) {
		// The bar sits 8 pixels left of the position and 40 above it.
		final int x = this.posX - (     8) - GameMain.offsetX;
		final int y = this.posY - (32 + 8) - GameMain.offsetY;

		// A value of 125 fills all 15 pixels inside the 16-pixel background drawn by drawBar; 60
		// gives 7.
		int length = this.byteData[2] * 15 / 125;					// Length of the bar from the current health

		int color = 0x00ff00;									// Health bar is green...
		if (this.intData[11] > 0) if (this.intData[11] >= 50 || this.intData[11] % 6 < 4) {
			color = 0xffffff;							// ...or white while protected, flashing when
		}                                                   // fewer than 50 ticks remain
		drawBar(g, x, y, length, color);
	}


	/**
	 * Check to see if this actor is protected (damage halved) or not.
	 *
	 * @return  true if protected, and false if not.
	 */
	public final boolean isProtected() {
		if (this.intData[11] > 0) return true;
		return false;
	}


	public final void raiseShield() {
		// Works only with the cooldown full at 42. The new kind 5 sprite's id goes to intData[9];
		// update keeps it on the player and removes it when the shield drops. Text 175 appears 20
		// pixels above.
		if (this.intData[8] != 42) return;

		GameMain.markHintShown(32);
		this.intData[8] = 0;

		int glowId;

		GameMain.findSpriteById(glowId = GameMain.createSprite(5)).reset();

		this.intData[9] = glowId;

		Actor label;
		(label = GameMain.newSprite(13)).init(this.posX, this.posY - 20, 175);
		GameMain.addSprite(label);
	}


	public final boolean isShieldUp() {
		// Needs the learned bit 0x40 in intData[10] and a cooldown below 40.
		if (this.intData[8] < 40 && (this.intData[10] & 0x40) != 0) return true;
		return false;
	}


	/**
	 * ---------------------------------------------
	 * Add the given flag values to the actor's flags and to the game's,
	 * and show a notice with the texts that belong to the lowest flag.
	 * ----------------------------------------------
	 */
	public final void learnSpell(int flagValue) {
		// Bits go into both GameMain.weaponMask and this actor's mask. The notice joins texts 169
		// and 181 offset by the lowest set bit's position; when lowestSetBit returns
		// Integer.MIN_VALUE no notice appears.
		GameMain.weaponMask |= flagValue;

		this.intData[10] |= flagValue;

		Prompt sb = new Prompt(250);		// Create text value.

		final int position;
		if ((position = GameMain.lowestSetBit(flagValue)) != Integer.MIN_VALUE) {
			final Prompt group = TextRenderer.getString(169 + position, null);

			sb.append(group);
			sb.append(" : ");
			sb.append(TextRenderer.getString(181 + position, group));

			GameMain.openMenu(sb, 1, 209);
		}
	}


	public final void addFlags(int newFlags) {
		// Unlike learnSpell, GameMain.weaponMask is left alone and no notice appears.
		this.intData[10] |= newFlags;
	}


	public final void clearFlags(int clearedFlags) {
		this.intData[10] &= ~clearedFlags;
	}


	/**
	 * If health has run out, reset the related values and switch to state 12.
	 */
	private boolean checkDeath() {
		if (this.shortData[2] <= 0) {

			// Stun is cleared first because setState refuses state 12 while shortData[8] is
			// positive.
			this.shortData[2] = 0;
			this.shortData[8] = 0;
			this.shortData[7] = 75;
			this.byteData[15] = 0;
			this.setState(12);
			return true;
		}
		return false;
	}


	/**
	 * Update the state of the current AI sprite.
	 *
	 * <p>This function also updates the flags, the target and the animation
	 * sequence depending on the new state.
	 */
	public final void setState(int newState) {
		// A stunned caster accepts only states 1, 8 and 10; leaving state 8 or 10 runs checkDeath,
		// which diverts a dead caster to state 12.
		if (this.state == newState
		||  this.shortData[8] > 0 && newState != 1 && newState != 8 && newState != 10) return;

		if ((this.state == 8 || this.state == 10)
		&& newState != 12 && this.checkDeath()) return;

		this.state = newState;
		this.flags &= 0xffffefff;
		// Flag 0x10 is cleared in every state except 0 and 3; 0x400 marks states 0, 3, 15 and 16
		// as non-interactive.
		if (this.state != 0 && this.state != 3) this.flags &= 0xffffffef;

		if (this.state == 0 || this.state == 3 || this.state == 15 || this.state == 16)	this.flags |= 0x400;
		else		             												this.flags &= 0xfffffbff;
		switch (newState) {
		case 3 :

			if (this.target == null) this.target = GameMain.player;
			break;
		case 4 :
		case 5 :
		case 6 : 			if (this.target != null) this.faceToward(this.target);
			break;

		// Appearing and vanishing each spawn a kind 204 effect at the caster with sequence 0 or 1;
		// a vanishing caster also gets 0x80.
		case 15 :	if (this.target != null) this.faceToward(this.target);
			this.flags &= 0xffffffef;

			Actor appearEffect;
			(appearEffect = GameMain.newSprite(204)).posX = this.posX;
			appearEffect.posY = this.posY;
			appearEffect.startSequence(0);

			GameMain.addSprite(appearEffect);
			break;

		case 16 :  Actor vanishEffect;
			(vanishEffect = GameMain.newSprite(204)).posX = this.posX;
			vanishEffect.posY = this.posY;
			vanishEffect.startSequence(1);

			GameMain.addSprite(vanishEffect);
			this.flags |= 0x80;
			break;
		}
		int animType = -1;

		// Sequence bases step by four per direction; 0x1000 holds the last frame in states 4 to 7,
		// 10 and 12 so isReady marks their end.
		switch (newState) {
		case 0	:
		case 1	: animType = 4;
			break;

		case 2	: animType = 0;
			break;
		case 3	: animType = 4;
			break;
		case 4	: animType = 8; this.flags |= 0x1000;
			break;
		case 5	: animType = 12; this.flags |= 0x1000;
			break;
		case 6	: animType = 36; this.flags |= 0x1000;
			break;
		case 7	: animType = 16; this.flags |= 0x1000;
			break;

		case 8 	: animType = 20;
			break;
		case 10 	: animType = 24; this.flags |= 0x1000;
			break;
		case 11 	: animType = 28;
			break;
		case 12 	: this.flags |= 0x1000;
			// Sequence 24 is started only when animSequence is not already 24 plus the level, so
			// re-entering state 12 does not restart it.
			if (this.animSequence != 24 + this.getDirection()) animType = 24;
			break;
		case 15 	: animType = 40;
			break;
		case 16 	: animType = 44;
			break;
		}
		if (animType != -1) this.startSequence(animType + this.getDirection());
	}


	private void refreshAnimation(int seq) {
		// target must be non-null. On a turn, the new direction's sequence keeps the current frame
		// index.
		final int oldDirection = this.getDirection();

		this.faceToward(this.target);
		if (oldDirection != this.getDirection()) {
			final int savedIndex = this.animIndex;

			this.startSequence(seq + this.getDirection());
			this.animIndex = savedIndex;
		}
	}


	/**
	 * Move the Actor towards its waypoint ({@code shortData[0]}, {@code shortData[1]}).
	 */
	private boolean moveTowardWaypoint(int speed, boolean turn) {
		final int dx = this.shortData[0] - this.posX;
		final int dy = this.shortData[1] - this.posY;
		final int absX = Math.abs(dx), absY = Math.abs(dy);
		int destX, destY;
		final int distance = absX + absY;


		if (turn) this.setDirection(directionOf(dx, dy));

		// distance is the sum of both axes. Within one step the sprite snaps onto the waypoint and
		// returns true without the isSpotFree check.
		if (distance <= speed) {
			destX = this.shortData[0];
			destY = this.shortData[1];
			this.posX = destX;
			this.posY = destY;

			return true;
		}
		final int maxDist = absX > absY ? absX : absY;
		// The steps are scaled by the larger axis distance, so that axis moves exactly speed
		// pixels. Toward (30, 10) at speed 3, stepX is 192 (3 pixels) and stepY is 64 (1 pixel).
		final int stepX = (dx * speed << 6) / maxDist;		// Steps in X and Y, in 1/64 pixels
        final int stepY = (dy * speed << 6) / maxDist;
		final int nextX = (this.posX << 6) + stepX >> 6;
		final int nextY = (this.posY << 6) + stepY >> 6;		// So long as path is clear, move sprite.

		// A blocked step leaves the position unchanged and returns false.
		if (this.isSpotFree(this, nextX, nextY)) {
			this.posX = nextX;
		    this.posY = nextY;
			return true;
		}
		return false;
	}


	/**
	 * Draw the health bar of this Actor unless it is in state 0, 3, 15 or 16.
	 */
	public final void drawSelection(Graphics g) {
		if (this.state != 0 && this.state != 3 && this.state != 15 && this.state != 16) {
			
			final int x = this.posX - (           7) - GameMain.offsetX;
			int y   = this.posY - 48 - GameMain.offsetY;

			final boolean raised = (this.state == 10 | this.state == 11);

			if  (raised)       y = this.posY - (48 - 16) - GameMain.offsetY;
			// Width is health * 15 / maximum, so shortData[4] must be non-zero. States 10 and 11
			// lower the bar by 16 pixels.
			drawBar(g, x, y, this.shortData[2] * 15 / this.shortData[4], 0xff2222);
		}
	}


	private void endAttack() {
		// Example: byteData[10] = 40 gives an attack cooldown of 40 for the selected caster and 80
		// for others.
		this.byteData[17] = this.byteData[10];
		// Sprites other than GameMain.selectedActor get twice the value of byteData[10].
		if (this != GameMain.selectedActor) this.byteData[17] <<= 1;
		this.setState(1);
	}


	private void chooseAnimationSequence() {
		final byte step  = this.byteData[1];
		byte sequence = this.byteData[0];
		byte nextStep;

		// target must be non-null. Targets with flag 0x4000 get sequence 9; otherwise the sequence
		// runs to its last step and a new one is then chosen.
		if ((this.target.flags & 0x4000) != 0) {
			sequence = 9;
			nextStep = 0;
		} else if (sequence != -1 && step != -1) {
			if ((nextStep = (byte) (step + 1)) >= attackPatterns    [this.byteData[7]][sequence].length) {
				// The sequence is byteData[8] * 4, plus 2 unless this is GameMain.selectedActor, plus
				// 1 unless computeRange returns 1. For example, byteData[8] = 1, not the partner,
				// range 1 gives 6.
				sequence = (byte) ((this.byteData[8] << 2) + ((this == GameMain.selectedActor) ? 0 : 2) + ((this.computeRange(this.target) == 1) ? 0 : 1));
				nextStep = 0;
			}
		} else {
			sequence = (byte) ((this.byteData[8] << 2) + ((this == GameMain.selectedActor) ? 0 : 2) + ((this.computeRange(this.target) == 1) ? 0 : 1));
			nextStep = 0;
		}

		this.byteData[0] = sequence;
		this.byteData[1] = nextStep;

		// byteData[13] is loaded with the wait for the new step's type.
		final int aim = this.currentAttackType();
		this.byteData[13]   = (byte) kindParameters[this.byteData[7]][attackColumn(aim)];
	}


	private void chooseNextSequence() {
		final byte step  = this.byteData[1];
		byte sequence = this.byteData[0];
		// At the start of a sequence, with the caster in view and a target without 0x4000, a
		// randomBelow(100) under 40 lets it pick a new target.
		if (step == 0 && this.isInView() && (this.target.flags & 0x4000) == 0) {
			if (GameMain.randomBelow(100) < 40) {
				final Actor firstLinked     = GameMain.findSpriteById( this.byteData[5]);
				final Actor secondLinked = GameMain.findSpriteById(this.byteData[6]);

				final boolean firstValid = isPointInView(firstLinked.posX, firstLinked.posY) && firstLinked.shortData[6] > 0;
				final boolean secondValid = isPointInView(secondLinked.posX, secondLinked.posY) && secondLinked.shortData[6] > 0;
				final boolean playerValid   = isPointInView(GameMain.player.posX,      GameMain.player.posY) && GameMain.player.byteData[2] > 0;
				int roll;

				// One roll picks the player, firstLinked or secondLinked. The pick is taken only if that
				// sprite is in view and has shortData[6] above zero (byteData[2] for the player);
				// otherwise the current target stays.
				if ((roll = GameMain.randomBelow(3)) == 1 && firstValid) this.target = firstLinked;
				if (roll == 2 && secondValid) this.target = secondLinked;
				if (roll == 0 || this.target == null) if (playerValid) this.target = GameMain.player;
			}
		}

		byte nextStep       = (byte) (step  != -1 ? step + 1 : step);
		// When the byteData[4] countdown has run out, sequence 8 starts and the countdown restarts
		// at 30.
		if (this.byteData[4]     <= 0) {
			sequence = 8;
			nextStep = 0;
			this.byteData[4] = 30;
		} else if (sequence == -1 || step == -1 || nextStep >= attackPatterns [this.byteData[7]][sequence].length) {

			// Below half health byteData[8] switches to 1, moving the choice to sequences 4 to 7.
			// Example: byteData[8] = 1, the player as target and range 1 give sequence 4.
			if (this.byteData[8] == 0 && this.shortData[2] < (this.shortData[4] / 2)) this.byteData[8] = 1;

			final int rangeOffset = (this.computeRange(this.target) == 1) ? 0 : 1;

			sequence = (byte) ((this.byteData[8] << 2) + ((this.target != GameMain.player) ? 2 : 0) + rangeOffset);
			nextStep = 0;
		}
		this.byteData[0] = sequence;
		this.byteData[1] = nextStep;

		final int aim = this.currentAttackType();
		this.byteData[13]   = (byte) kindParameters[this.byteData[7]][attackColumn(aim)];
	}


	private int currentAttackType() {
		// -1 when there is no target or no sequence, otherwise the type of the current step.
		return  this.target != null && this.byteData[0] != -1
		 &&    this.byteData[1] != -1
		? attackPatterns[this.byteData[7]][this.byteData[0]][this.byteData[1]] : -1;
	}


	/**
	 * Map a frame value to its column in {@code kindParameters}.
	 */
	private static int attackColumn(int attackType) {
		// The -1 from currentAttackType, meaning no target or no sequence, and any value above 2 map to
		// column 6.
		if (attackType == 0) return 3; else if (attackType == 1) return 4; else if (attackType == 2) return 5; return 6;
	}


	/**
	 * Choose the next animation sequence for the current target and switch to state 4,
	 * or to state 1 if there is no target.
	 */
	private void startAttack() {
		if (this.target == null) 				{ this.setState(1);
			return; }

		if (this.byteData[7] == 2) this.chooseNextSequence();
		else 						 this.chooseAnimationSequence();
												this.setState(4);
	}


	/**
	 * Fire a missile of the given attack type at the enemy.
	 * <br>Returns {@code false} if no attack was made.
	 */
	private boolean attackTarget(Actor enemy, int attackType) {
		// No shot is made for type -1, a null enemy or a stunned caster. The wait in byteData[13]
		// is set for the type before the shot is built.
		if (attackType != -1 && enemy != null) {

			if (this.shortData[8] > 0)  return false;
			this.byteData[13]   = (byte) kindParameters[this.byteData[7]][attackColumn(attackType)];

			this.faceToward(enemy);

			final Actor shot = GameMain.newSprite(11);

			final int direction = this.getDirection();

			final int startX = this.posX + wizardShotOffsetX[direction];
			final int startY   = this.posY + wizardShotOffsetY[direction] + 32;
			int aimX = enemy.posX;
			int aimY   = enemy.posY;
			int shotType;

			// Type 3 fires shot 7 at the player and shot 3 at others.
			switch (attackType) {
				case 0 		: shotType = 1; break;
				case 1 		: shotType = 2; break;
				case 2 		: shotType = 7; break;
				case 3 		: shotType = this.target.kind == 0 ? 7 : 3; break;
				default 		: shotType = 1;
			}

			if (this.byteData[18] > 0) if (shotType == 1 || shotType == 2) {
				final int dx = this.posX - enemy.posX;
				final int dy = this.posY - enemy.posY;
				if (dx * dx + dy * dy > 10000) {	// Far away: some shots miss
					this.byteData[20]++;																// Shot counter runs from 0 to 9
					if (this.byteData[20] >= 10) { this.byteData[20] = 0;  }
					// byteData[20] cycles 0 to 9 per far shot. With byteData[18] = 2 the test
					// holds for counts 0 and 5, so two in ten far shots aim off; with 10 every far
					// shot does.
					if ((this.byteData[20] * 10) % (100 / this.byteData[18]) < 10) {			// Aim 30 degrees off to one side
						int sideAngle;
						if ((sideAngle = 30 * GameMain.randomBit()) == 0) sideAngle = -30;
						int angle;
						angle = (GameMain.atan2Degrees(dy, dx) + sideAngle + 360) % 360;
						// GameMain.sin and GameMain.cos are divided by 65536, so the aim point lies 20
						// pixels from the enemy.
						aimX = enemy.posX + 20 * GameMain.cos(angle) / 65536;
						aimY   = enemy.posY + 20 * GameMain.sin(angle) / 65536;
					}
				}
			}

			shot.setupMove(shotType, startX, startY, 32, aimX, aimY, 32, this.id);

			GameMain.addSprite(shot);

			if (enemy.kind == 9) {
				// Units react only outside their busy states and while their overlay time is 20 or
				// less; the reaction bits are consumed one shot at a time as shortData[20] cycles
				// 0 to 9.
				if (shot != null && enemy.byteData[9] <= 20
						&& (enemy.state != 9 && enemy.state != 11 && enemy.state != 10 && enemy.state != 4
						&& enemy.state != 5 && enemy.state != 6 && enemy.state != 7)) {
					// Bit pattern in shortData[19] decides which of ten shots the enemy reacts to
					final boolean react = (enemy.shortData[19] & 1 << enemy.shortData[20]) != 0;
					enemy.shortData[20]++;
					enemy.shortData[20] %= 10;

					if (react) {
						// A reacting unit with no overlay and without option 0x100 raises an
						// overlay for 50 ticks; takeHit ignores shots while it stays above 20.
						if (enemy.byteData[9] <= 0 && (enemy.shortData[5] & 0x100) == 0) {
							enemy.setUnitState(1);
							if (enemy.byteData[9] <= 0) {
								enemy.byteData[9] = 50;
								int overlayId;
								GameMain.findSpriteById(overlayId = GameMain.createSprite(5)).reset();
								enemy.shortData[17] = (short) overlayId;
							}
						} else if ((enemy.shortData[5] & 0x80) == 0) {
							// Try positions around the enemy's base point, sideways to the missile
							final int[] angles = {60, 240, 75, 255, 90, 270, 105, 285, 120, 300};
							// Otherwise, unless option 0x80 is set, the unit tries ten points 60
							// pixels from its base point at angles sideways to the shot,
							// alternating sides, and walks to the first one with a clear line and
							// a free spot.
							final Actor shooter = GameMain.findSpriteById(shot.intData[1]);
							final int baseAngle = GameMain.atan2Degrees(shot.posY - enemy.posY, shot.posX - enemy.posX);
							int index = 0;
							int newX = 0;
							int newY = 0;
							boolean found;
							// found is evaluated after each body run, so it tests the point just
							// computed, and index has then moved one past that point.
							for (found = false; index < angles.length && !found;
									found = enemy.isPathClear(shooter, newX, newY) & enemy.isSpotFree(enemy, newX, newY), index++) {
								final int angle = (baseAngle + angles[index]) % 360;
								newX = enemy.shortData[10] + 60 * GameMain.cos(angle) / 65536;
								newY = enemy.shortData[11] + 60 * GameMain.sin(angle) / 65536;
							}
							if (found) {
								enemy.shortData[0] = (short) newX;
								enemy.shortData[1] = (short) newY;
								enemy.setUnitState(2);
							}
						}
					}
				}
			}
			return true;
		}
		return false;
	}

    private boolean canFollow(Actor other) {
        // True when in view and the other actor is under 96 pixels away.
        if (!isInView()) return false;
        if (computeRange(other) != 3) return true;
        return false;
    }

    private int computeRange(Actor other) {
        if (other == null || !isInView()) return -1;
        return getDistanceBand(other, 40, 72, 96);
    }

    private boolean isCloseTo(Actor other) {
        // Only the middle bands, 40 to 95 pixels; a target under 40 pixels does not count.
        int range;
        if ((range = computeRange(other)) == 1 || range == 2) return true;
        return false;
    }

    private boolean isSpotFree(Actor other, int x, int y) {
        // temporarily mark this actor so the trace ignores it
        int ignoreFlag = 0x80;
        flags |= ignoreFlag;
        // Traces from (x, y) to the other actor's position, tiles with mode 3 and bodies with size
        // 6; the non-short-circuit & runs both.
        boolean clear = !GameMain.traceTiles(x, y, other.posX, other.posY, 3) & !GameMain.findHit(x, y, other.posX, other.posY, 6);
        flags &= ~ignoreFlag;
        return clear;
    }

    private boolean isShielded() {
        // startShield loads byteData[14] with kindParameters row[1]. This stays true while the value
        // is above row[1] - row[2]. With row[1]=30 and row[2]=10, attacks are blocked for values
        // 21 to 30.
        if (byteData[14] > kindParameters[byteData[7]][1] - kindParameters[byteData[7]][2]) return true;
        return false;
    }

    private boolean startShield() {
        if (byteData[14] > 0) return false;
        // Sets the shield timer from column 1 and creates a kind 5 sprite whose id goes to
        // shortData[6]; while the timer is positive a new shield is refused.
        byteData[14] = (byte) kindParameters[byteData[7]][1];
        if (target != null) faceToward(target);
        int shieldId;
        GameMain.findSpriteById(shieldId = GameMain.createSprite(5)).reset();
        shortData[6] = (short) shieldId;
        return true;
    }

    public final void reactToShot(Actor other) {
        int acted = 0;
        if (other == null) return;
        // Only alert casters with byteData[22] bit 1 or 2, not shielded, in states 1, 2, 6 or a
        // living 8, and not stunned react; byteData[9] is the percent chance.
        if (byteData[2] != 1) return;
        if ((byteData[22] & 3) == 0) return;
        if (isShielded()) return;
        if (state != 1 && state != 2 && state != 6 && state != 8) return;
        if (state == 8 && shortData[2] <= 0) return;
        if (shortData[8] > 0) return;

        int found;
        if (GameMain.randomBelow(100) < byteData[9]) {
            // The shot's intData[0] is its type; only types 1 and 2 can be sidestepped.
            boolean isAllied = (found = other.intData[0]) == 1 || found == 2;
            if ((byteData[22] & 1) != 0 && isAllied) {
                if (target != null) {
                    // sidestep 26 units perpendicular to the line towards the target
                    int dx = target.posX - this.posX;
                    int dy = target.posY - this.posY;
                    int absX = Math.abs(dx);
                    int absY = Math.abs(dy);
                    int len;
                    int stepX, stepY;
                    if ((len = absX > absY ? absX : absY) != 0) {
                        // The step is 26 pixels along the larger axis toward the target, in 1/64
                        // units, and the two candidates are that vector turned to either side.
                        // Example: a target 10 pixels right gives points 26 below and 26 above.
                        stepX = (dx*26 << 6) / len;
                        stepY = (dy*26 << 6) / len;
                    } else {
                        stepX = (dx*26 << 6);
                        stepY = (dy*26 << 6);
                    }
                    final int offX = stepX >> 6;
                    final int offY = stepY >> 6;

                    final int lateralAX, lateralAY, lateralBX, lateralBY;
                    if (GameMain.randomBelow(2) == 0) {
                        lateralAX = this.posX - offY;
                        lateralAY = this.posY + offX;
                        lateralBX = this.posX + offY;
                        lateralBY = this.posY - offX;
                    } else {
                        lateralBX = this.posX - offY;
                        lateralBY = this.posY + offX;
                        lateralAX = this.posX + offY;
                        lateralAY = this.posY - offX;
                    }
                    if (this.isSpotFree(this, lateralAX, lateralAY)) {
                        this.shortData[0] = (short) lateralAX;
                        this.shortData[1] = (short) lateralAY;
                        found = 1;
                    } else if (this.isSpotFree(this, lateralBX, lateralBY)) {
                        this.shortData[0] = (short) lateralBX;
                        this.shortData[1] = (short) lateralBY;
                        found = 1;
                    } else {
                        found = 0;
                    }
                } else {
                    found = 0;
                }
                if (found != 0) {
                    byteData[12] = 0;
                    byteData[19] = 10;
                    // Clearing state to Integer.MIN_VALUE forces setState(2) to run even when
                    // already walking.
                    state = 0x80000000;
                    setState(2);
                    acted = 1;
                }
            }
            // This is the fallback when no sidestep was taken. It only starts a recovery when
            // byteData[14] is no longer positive, because startShield refuses otherwise.
            if ((byteData[22] & 2) != 0 && acted == 0 && byteData[14] <= 0) {
                setState(1);
                startShield();
            }
        }
    }

    private boolean canTarget(Actor other) {
        if ((other.flags & 0x10) != 0) return false;
        if (!isInView()) return false;
        return hasPower(other);
    }

    private static boolean hasPower(Actor other) {
        // Only the player (health byteData[2]) and units (health shortData[6], outside state 12)
        // can have power, so only they can be targeted.
        short power = 0;
        if (other.kind == 0) { power = other.byteData[2]; }
        else if (other.kind == 9) {
            power = other.shortData[6];
            if (other.state == 12) return false;
        }
        if (power > 0) return true;
        return false;
    }

    /**
     * Bit 1 of byteData[21] picks the player. Otherwise the scan from firstInteractiveActor stops at the
     * first kind-9 sprite that matches bit 4 (byteData[2]==1) or bit 2 (byteData[2]==0). If that
     * sprite fails canTarget, nothing further is searched.
     */
    private boolean acquireTarget() {
        Actor candidate = null;
        boolean found = false;
        int i = GameMain.firstInteractiveActor;
        if ((byteData[21] & 1) != 0) {
            candidate = GameMain.player;
        } else {
            while (i < GameMain.actorCount) {
                if (GameMain.actors[i] != null && GameMain.actors[i].kind == 9) {
                    if ((byteData[21] & 4) != 0 && GameMain.actors[i].byteData[2] == 1) {
                        candidate = GameMain.actors[i];
                        break;
                    }
                    if ((byteData[21] & 2) != 0 && GameMain.actors[i].byteData[2] == 0) {
                        candidate = GameMain.actors[i];
                        break;
                    }
                    i++;
                } else i++;
            }
        }
        if (candidate == null) return false;
        else if (canTarget(candidate)) { found = true; target = candidate; }
        return found;
    }

    public final void linkPair(Actor first, Actor second) {
        // Partner ids are stored as bytes, and chooseNextSequence looks the partners up from these
        // bytes. Both partners get options 0x100, 0x10, 0x8 and 0x4 through setFlag.
        byteData[5] = (byte) first.id;
        byteData[6] = (byte) second.id;
        GameMain.showHint(chooseName(), 1 << GameMain.selectedWeapon);
        first.setFlag(0x11c);
        second.setFlag(0x11c);
    }

    private Prompt chooseName() {
        Prompt prompt;
        // Any value other than 0 or 2 falls back to prompt 106.
        switch (byteData[11]) {
        case 0:
            prompt = TextRenderer.getString(102, null);
            break;
        case 2:
            prompt = TextRenderer.getString(108, null);
            break;
        default:
            prompt = TextRenderer.getString(106, null);
            break;
        }
        return prompt;
    }

    private void updateIdle() {
        // Types 2 and 3 have no idle variation. At tick 24 a roll above 80 plays sequence 32 plus
        // direction, otherwise the count restarts; after that sequence ends the standing sequence
        // resumes.
        if (byteData[2] == 3 || byteData[2] == 2) return;
        else if (stateTimer == 24) {
            if (GameMain.randomBelow(100) > 80)
                startSequence(32 + getDirection());
            else stateTimer = 0;
        } else {
            if (stateTimer > 24 && isReady()) {
                startSequence(4 + getDirection());
                stateTimer = 0;
            }
        }
    }

    public final void setFlag(int flag) {
        // 0 clears every option. Flag 32 resets the mode, flag 2 starts walking the link list, and
        // while option 0x10 is set the marker ids are reset without removing markers.
        if (flag == 0) shortData[5] = (short) flag;
        else shortData[5] = (short) (flag | shortData[5]);
        if (flag == 32) byteData[0] = 0;
        else if (flag == 2) {
            stateTimer = 0;
            setUnitState(2);
        } else if ((shortData[5] & 0x10) != 0) {
            shortData[12] = (short) 0xffffffff;
            shortData[13] = (short) 0xffffffff;
            byteData[7] = 0;
        }
    }

    public final void clearFlag(int flag) {
        // Clearing any option also resets the mode to 0.
        shortData[5] = (short) (~flag & shortData[5]);
        byteData[0] = 0;
    }

    public final void setLinkedId(int id) {
        // The waypoint moves to the linked actor when it exists.
        shortData[2] = (short) id;
        Actor linked;
        if ((linked = GameMain.findSpriteById(shortData[2])) != null) {
            shortData[0] = (short) linked.posX;
            shortData[1] = (short) linked.posY;
        }
    }

    // removes the chain of path markers starting at shortData[12]
    public final void clearLinks() {
        for (short linkId = shortData[12]; linkId != -1; ) {
            Actor linked;
            if ((linked = GameMain.findSpriteById(linkId)) == null) {
                break;
            } else {
                linkId = linked.shortData[2];
                GameMain.removeSprite(linked);
            }
        }
        shortData[12] = (short) 0xffffffff;
        shortData[13] = (short) 0xffffffff;
        shortData[7] = (short) 0xffffffff;
        shortData[8] = (short) 0xffffffff;
        byteData[7] = 0;
    }

    private static int createMarker(Actor owner, int x, int y) {
        // A new kind 10 sprite at (x, y) whose byteData[0] is the direction from owner to the
        // point; its id is returned and flag 0x10 cleared.
        int markerId;
        Actor marker;
        (marker = GameMain.findSpriteById(markerId = GameMain.createSprite(10)))
            .byteData[0] = (byte) directionOf(x - owner.posX, y - owner.posY);
        marker.posX = x;
        marker.posY = y;
        marker.flags &= ~0x10;
        return markerId;
    }

    // AI step driven by the mode in byteData[0]: 0 idle, 1 following the player, 2 returning, 3 engaging a target
    private int updateAi() {
        Actor linked;
        // -1 means this call decided the tick; 0 lets state 2 walk. distSq is the squared distance
        // to the player, and 4096 is 64 squared.
        int dx = GameMain.player.posX - posX;
        int dy = GameMain.player.posY - posY;
        final int distSq = dx * dx + dy * dy;
        if (byteData[0] == 0) {
            final int options = shortData[5];
            if ((options & 0x10) != 0) {
                if (shortData[12] != -1) {
                    linked = GameMain.findSpriteById(shortData[12]);
                    if (isInReach(linked)) {
                        shortData[0] = (short) linked.posX;
                        shortData[1] = (short) linked.posY;
                        byteData[0] = 1;
                        setUnitState(2);
                        return -1;
                    } else {
                        clearLinks();
                    }
                }
                if (isInReach(GameMain.player)) {
                    setUnitState(1);
                    chase(GameMain.player);
                    byteData[0] = 1;
                    return -1;
                }
            } else if ((options & 0x20) != 0) {
                if (distSq <= 4096)
                    if (shortData[2] > 0 || shortData[0] != posX || shortData[1] != posY) {
                        setUnitState(2);
                        byteData[0] = 2;
                        return -1;
                    }
            }
            if ((shortData[5] & 4) != 0)
                if (findNearbyTarget()) {
                    chase(target);
                    stateTimer = 0;
                    shortData[10] = (short) posX;
                    shortData[11] = (short) posY;
                    byteData[0] = 3;
                    return -1;
                }
            if ((shortData[5] & 1) != 0 && distSq <= 4096)
                if (canPlayerHelp()) {
                    chase(GameMain.player);
                    return -1;
                }
            if ((shortData[5] & 2) != 0 && state != 2 && stateTimer == 0) {
                setUnitState(2);
                return -1;
            }
            if (state == 1) {
                updateIdle();
                return -1;
            }
        } else if (byteData[0] == 1) {
            if ((shortData[5] & 0x10) != 0) {
                if (!isInReach(GameMain.player)) {
                    if (shortData[12] != -1 && shortData[13] != (short) 0xffffffff) {
                        if ((linked = GameMain.findSpriteById(shortData[13])) == null || (linked.flags & 0x10) != 0) {
                            if (linked == null) {
                                clearLinks();
                                return -1;
                            }

                        } else {
                            if (!linked.isInReach(GameMain.player)) {
                                if (linked.posX != shortData[7] || linked.posY != shortData[8]) {
                                    final short newLink = (short) createMarker(linked, shortData[7], shortData[8]);
                                    linked.shortData[2] = newLink;
                                    shortData[13] = newLink;
                                }
                            } else {
                                dx = linked.posX - GameMain.player.posX;
                                dy = linked.posY - GameMain.player.posY;
                                // outerExtents, indexed by byteData[2], is the follow radius;
                                // middleExtents is the distance of the placed point from the player.
                                // sin and cos results are divided by 65536, as 16.16 fixed point.
                                // A radius of 40 with sin = 32768 gives an offset of 20.
                                if (dx*dx+dy*dy > outerExtents[byteData[2]] * outerExtents[byteData[2]]) {
                                    final int angle =
                                        GameMain.atan2Degrees(dy, dx);
                                    final short newLink = (short) createMarker(linked, (short) (
                                        GameMain.player.posX + middleExtents[byteData[2]] * GameMain
                                        .cos(angle) / 65536), (short) (
                                        GameMain.player.posY + middleExtents[byteData[2]] * GameMain
                                        .sin(angle) / 65536));
                                    linked.shortData[2] = newLink;
                                    shortData[13] = newLink;
                                }
                                shortData[7] = (short) GameMain.player.posX;
                                shortData[8] = (short) GameMain.player.posY;
                            }
                        }
                    } else if (shortData[7] != (short) 0xffffffff && shortData[8] != (short) 0xffffffff) {
                        final short marker = (short) createMarker(this, shortData[7], shortData[8]);
                        shortData[0] = shortData[7];
                        shortData[1] = shortData[8];
                        shortData[12] = marker;
                        shortData[13] = marker;
                    } else return -1;
                    if (this.state != 2) setUnitState(2);
                    return 0;
                }
                if (shortData[12] != -1) clearLinks();
                shortData[7] = (short) GameMain.player.posX;
                shortData[8] = (short) GameMain.player.posY;
                if (distSq > outerExtents[byteData[2]] * outerExtents[byteData[2]]) {
                    aimAtTarget();
                    if (this.state != 2) setUnitState(2);
                    return 0;
                } else if (this.state == 2) {
                    return 0;
                }
            }
            if ((shortData[5] & 4) != 0)
                if (findNearbyTarget()) {
                    chase(target);
                    stateTimer = 0;
                    shortData[10] = (short) posX;
                    shortData[11] = (short) posY;
                    byteData[0] = 3;
                    return -1;
                }
        } else if (byteData[0] == 2) {
            if ((shortData[5] & 0x20) != 0) {
                if (distSq < 0x1000)
                    if (shortData[2] > 0 || shortData[0] != posX || shortData[1] != posY) {
                        if (this.state != 2) setUnitState(2);
                    }
            }

            if ((shortData[5] & 4) != 0)
                if (findNearbyTarget()) {
                    chase(target);
                    stateTimer = 0;
                    shortData[10] = (short) posX;
                    shortData[11] = (short) posY;
                    byteData[0] = 3;
                    return -1;
                }
        } else if (byteData[0] == 3) {
            if ((shortData[5] & 0x10) != 0 && distSq > outerExtents[byteData[2]] * outerExtents[byteData[2]])
                if (isInReach(GameMain.player)) {
                    byteData[0] = 1;
                    this.target = null;
                    shortData[7] = (short) GameMain.player.posX;
                    shortData[8] = (short) GameMain.player.posY;
                    aimAtTarget();

                    if (this.state != 2)
                        setUnitState(2);
                    return 0;
                }
            if ((shortData[5] & 0x20) != 0 && distSq < 0x1000) {
                shortData[0] = shortData[1] = (short) 0xffffffff;
                byteData[0] = 2;
                this.target = null;
                if (this.state != 2) setUnitState(2);
                return 0;
            }
            if (this.state == 1) {
                if (this.target != null) {
                    boolean ok = (target.flags & 0x400) == 0;
                    if (target.kind == 0xc) {
                        ok = ok & !(target.state == 0 || target.state == 0x10 || target.state == 3 || target.state == 0xc);
                    }
                    else {
                        ok = ok & ((target.kind == 0x21 && (target.isChasing())) ||
                            target.kind == 0x20);
                    }
                    if (ok) {
                        if (hasClearLine(target)) {
                            if (byteData[8] <= 0) {
                                this.faceToward(this.target);
                                this.setUnitState(6);
                            }
                            return -1;
                        }
                    }
                }
                this.target = null;
                if (findNearbyTarget()) {
                    chase(this.target);
                    stateTimer = 0;
                    byteData[8] = 0;
                } else {
                    byteData[0] = 0;
                }
                return -1;
            }
        }
        return 0;
    }

    private boolean isInReach(Actor other) {

        return !GameMain.traceTiles(this.posX, this.posY,
            other.posX, other.posY, 3) & !GameMain.findHit(this.posX, this.posY,
            other.posX, other.posY, 6);
    }

    // moves the destination onto the follow radius around the player
    private void aimAtTarget() {
        int dx = posX - GameMain.player.posX;
        final int angle =
            GameMain.atan2Degrees(posY - GameMain.player.posY, dx);
        final int destX =
            (GameMain.player.posX + middleExtents[byteData[2]] * GameMain.cos(
            angle) / 65536);
        final int destY =
            (GameMain.player.posY + middleExtents[byteData[2]] * GameMain.sin(
            angle) / 65536);
        shortData[0] = (short) destX;
        shortData[1] = (short) destY;
    }

    private void faceToward(Actor other) {
        setDirection(directionOf(other.posX - posX, other.posY - posY));
    }

    public final void chase(
        Actor other
    ) {
        if (byteData[2] != 3 && byteData[2] != 2) {
            faceToward(other);
            startSequence(4 + getDirection());
        }
    }

    private boolean findNearbyTarget() {
        if (target != null) return true;
        int bestDist = -1;
        Actor best = null;
        for (int i = GameMain.firstInteractiveActor; i < GameMain.actorCount; i++) {
            Actor cand;
            if ((cand = GameMain.actors[i]) == null) continue;
            else if ((cand.flags & 0xe000) != 0 && ((cand.flags & 0x4000) == 0 || cand.target == null || (cand.target.flags & 0x30000) != 0) && (cand.flags & 0x10) == 0 && (cand.flags & 0x400) == 0) {
                if (isPointInView(cand.posX, cand.posY)) {
                    int dx = cand.posX - posX;
                    int dy = cand.posY - posY;
                    int dist = dx * dx + dy * dy;
                    if ((best == null || dist < bestDist) && dist < 10000) {
                        if (hasClearLine(cand)) {
                            best = cand;
                            bestDist = dist;
                        }
                    }
                }
            }
        }
        target = best;
        if (target != null) return true;
        else return false;
    }

    private boolean hasClearLine(Actor other) {
        if (
            !GameMain
                .traceTiles(posX, posY,
                                                                      other.posX, other.posY, 1))
            return true;
        return false;
    }

    private void syncState() {
        shortData[4] = (short) state;
    }

    private void followLink(boolean active) {
        Actor link;
        if (shortData[2] > 0) {
            if ((link = GameMain.findSpriteById(shortData[2])) != null) {
                if (link.shortData[0] > 0) {
                    shortData[0] = (short) link.posX;
                    shortData[1] = (short) link.posY;
                    setDirection(link.byteData[0]);
                }
                if (shortData[3] == 0 && link.shortData[1] >= 0 && active)
                    GameMain.sendFlags(link.shortData[1],
                                                          id);
                shortData[3]++;
                if (shortData[3] > link.shortData[0] || !active) {
                    shortData[2] = link.shortData[2];
                    Actor next;
                    if (shortData[2] > 0) {
                        if ((next = GameMain.findSpriteById(shortData[2])) != null) {
                            shortData[0] = (short) next.posX;
                            shortData[1] = (short) next.posY;
                            shortData[3] = 0;
                        }

                    }
                }
            }
        }

    }

    private boolean isTalkable() {
        return ((shortData[5] & 1) != 0 &&
            shortData[15] >= 0);
    }

    public final void setUnitState(int newState) {
        if (state == newState)
            return;
        stateTimer = 0;
        flags |= 0x1000;
        this.state = newState;
        if (byteData[2] == 3 || byteData[2] == 2) {
            startSequence(0);
            return;
        }
        int animType = -1;
        switch (this.state) {

        case 0:
        case 1:
        case 2:
        case 3:
            animType = 4;
            flags &= ~0x1000;
            break;
        case 4:
            animType = 24;
            break;
        case 6:
            animType = 8;
            break;
        case 7:
            animType = 12;
            break;
        case 8:
            animType = 20;
            flags &= ~0x1000;
            break;
        case 9:
            animType = 24;
            break;
        case 10:
            animType = 24;
            break;
        case 11:
            animType = 28;
            break;
        case 12:
            shortData[14] = 0;
            break;
        }
        if (animType != -1)
            startSequence(animType + getDirection());
    }

    private boolean canPlayerHelp() {
        if ((flags & 0x418) != 0) return false;
        if (state == 0) return false;
        int dx = GameMain.player.posX - posX;
        int dy = GameMain.player.posY - posY;
        if (dx * dx + dy * dy <= 0xC40) {
            if (this.state == 5 && GameMain.itemCounts[2] > 0 &&
                (GameMain.player.intData[10] & 0x800) != 0) return true;
            if (this.state != 5 && this.state != 12 &&
                shortData[6] < (shortData[9] >> 1) && GameMain.itemCounts[0] > 0 &&
                (GameMain.player.intData[10] & 0x400) != 0) return true;
            if (this.shortData[5] == 0) return false;
            return this.isTalkable();
        }
        return false;
    }

    public final void setStateFromTable(
        int newState
    ) {
        if (state == newState) return;
        final byte[] row = containerFrames[byteData[3]];
        final int idx = newState << 2;
        if (row[idx] == -1 || row[idx + 1] == -1) return;
        spriteSet = row[idx];
        startSequence(
            row[idx + 1] +
            byteData[
                2]
        );
        // Only in idle mode does entering state 2 load stateTimer from shortData[0].
        if (byteData[0] == 0 && newState == 2)
            stateTimer = shortData[0];
        state = newState;

    }

    public final void init(int x, int y, int textId) {
        posX = x;
        posY = (y - GameMain.offsetY > 0xa ? y : GameMain.offsetY + 0x14);
        (this.shortData)[0] = 0;
        (this.shortData)[1] = 0xa;
        (this.shortData)[2] = (short) textId;
        (this.shortData)[3] = (short) 0xffffffff;
        (this.shortData)[6] = (short) 0x21;
        this.shortData[4] = 0;
        stateTimer = 0;
    }

    public final void setParams(
        int secondTextId,
        int numberMode,
        int number
    ) {
        shortData[3] = (short) secondTextId;
        shortData[5] = (short) numberMode;
        shortData[4] = (short) number;
    }

    private void updateEffect() {
        int life;
        if ((life = shortData[1]) != 0x7FF8) life--;
        if (life <= 0) {
            GameMain.removeSprite(this);
        } else {
            // stateTimer is set back to 1, so from the second tick on the actor rises 3 units
            // every tick.
            if (--stateTimer <= 0) {
                posY -= 3;
                stateTimer = 1;
            }
            shortData[1] = (short) life;
        }
    }

    private void resetMarker() {
        this.state = 0;
        this.shortData[0] = 0;
    }

    private void setStateInternal(
        int newState
    ) {
        this.state = newState;
        this.shortData[0] = 0;
        switch (this.state) {
        case 5: {
            this.startSequence(0);
            this.flags |= 0x1000;
            break;
        }
        case 6: {
            this.startSequence(1);
            this.flags &= 0xffffefff;
            break;
        }
        }
    }

    // submits either the leading shortData[5] values or the remaining ones of intData
    private void dispatch(boolean firstPart) {
        if (firstPart)
        {
            short count;
            if ((count = shortData[4]) > 0) {
                int[] values = null;
                if (shortData[5] > 0) {
                    values = new int[shortData[5]];
                    for (int i = 0; i < shortData[5]; i++)
                        values[i] = this.intData[i];
                }

                GameMain.scriptEngine.addTrigger(count, values, shortData[5]);
            }
        } else
        {
            short id;
            if ((id = shortData[6]) > 0) {
                int[] values = null;
                int n = 0;
                if (shortData[0] > 0) {
                    if ((n = shortData[0] - shortData[5]) > 0) {
                        values = new int[n];
                        for (int i = 0; i < n; i++)
                            values[i] = this.intData[i + shortData[5]];
                    }

                }

                GameMain.scriptEngine.addTrigger(id, values, n);
            }
        }
    }

    private void setStateQuiet(
        int newState
    ) {
        if (state == newState) return;
        state = newState;
    }


    /**
     * Initializes this actor as a shot travelling from the source towards the destination
     */
    public final void setupMove(int shotType, int srcX, int srcY, int srcZ, int destX, int destY, int destZ, int ownerId) {
        int speed = 0;
        int damage = 0;
        int stunTime = 0;
        int dirX = destX - srcX;
        int dirY = destY - srcY;
        int dirZ = destZ - srcZ;
        // Kinds not listed leave speed 0, so the velocity is zero and no sequence is started
        // below.
        switch (shotType) {
            case 1:
                speed = 6;
                damage = 5;
                stunTime = 5;
                break;
            case 2:
                speed = 9;
                damage = 10;
                stunTime = 5;
                break;
            case 3:
                speed = 20;
                damage = 30;
                stunTime = 10;
                break;
            case 4:
                speed = 20;
                damage = 0;
                stunTime = 50;
                break;
            case 5:
                speed = 20;
                break;
            case 6:
                speed = 20;
                damage = 100;
                stunTime = 8;
                break;
            case 7:
                speed = 20;
                damage = 15;
                stunTime = 15;
                break;
            case 8:
                speed = 20;
                break;
        }
        if (dirX == 0 && dirY == 0) {
            dirX = GameMain.randomBelow(2) > 0 ? 1 : -1;
            int roll;
            if ((roll = GameMain.randomBelow(2)) > 0) {
                dirY = 1;
            }
            if (roll == 0) {
                dirY = -1;
            }
        }
        // Scale the direction so that its length matches the speed
        int scale = (speed << 6 << 6) / (GameMain.sqrtInt(dirX * dirX + dirY * dirY << 6) << 3);
        dirX *= scale;
        dirY *= scale;
        int scaledZ = dirZ * scale;

        intData[0] = (short) shotType;
        state = 0;
        intData[1] = ownerId;
        intData[5] = srcX << 6;
        intData[6] = srcY << 6;
        intData[7] = srcZ << 6;
        posX = srcX;
        posY = srcY;
        intData[11] = 0;
        intData[8] = (short) dirX;
        intData[9] = (short) dirY;
        intData[10] = (short) scaledZ;
        spriteSet = 0;
        intData[2] = damage;
        intData[3] = stunTime;
        switch (shotType) {
            case 1:
            case 2:
                startSequence(1);
                intData[4] = 3;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                startSequence(1);
                intData[4] = 3;
                if (ownerId != 7) {
                    GameMain.playTone(1);
                }
                break;
            case 8:
                startSequence(2);
                intData[4] = 2;
                break;
        }
    }

    /**
     * Resets this actor
     */
    public final void initItem(short variant, int x, int y, int timeout) {
        spriteSet = 10;
        byteData[0] = (byte) variant;
        byteData[1] = (byte) timeout;
        byteData[2] = 0;
        byteData[3] = 1;
        intData[0] = 0;
        // Other variants keep the current animSequence.
        switch (variant) {
            case 0:
                animSequence = 2;
                break;
            case 1:
                animSequence = 3;
                break;
            case 2:
                animSequence = 4;
                break;
            case 3:
                animSequence = 0;
                break;
        }
        this.posX = x;
        this.posY = y;
        kind = 19;
        drawLayer = 1;
    }

    /**
     * Updates this actor
     */
    private void updateOneShot() {
        advanceFrame();
        if ((flags & 0x40) != 0) {
            return;
        }
        if (isReady()) {
            GameMain.removeSprite(this);
        }
    }

    /**
     * Updates this actor
     */
    private void updatePiece() {
        advanceFrame();
        if ((flags & 0x40) != 0) {
            return;
        }
        if (state == 1 && !updateOnScreen()) {
            return;
        }
        switch (state) {
            case 0:
                stateTimer++;
                intData[9] = 5 * stateTimer;
                int span = 44 - intData[3];
                if (intData[9] > span) {
                    intData[9] = span;
                    // The state changes, but the rest of this case still runs with intData[9]
                    // equal to span, so the last step lands at the full distance intData[8].
                    enterMode(1);
                }
                intData[0] = intData[3] + intData[9];
                int progress = intData[8] * intData[9] / span;
                posX = intData[1] + (progress * GameMain.cos(intData[7]) / 65536);
                posY = intData[2] + (progress * GameMain.sin(intData[7]) / 65536);
                break;
            case 1:
                stateTimer++;
                if (stateTimer >= 23) {
                    stateTimer = 0;
                    // Falls back to the player. If there is still no target, stateTimer was
                    // already reset and the wait starts over.
                    if (target == null) {
                        target = GameMain.player;
                    }
                    if (target != null) {
                        enterMode(2);
                        break;
                    }
                }
                break;
            case 2:
                if (intData[3] != 44) {
                    span = 44 - intData[0];
                    intData[3] += (span < 0 ? -2 : 2);
                }
                if (intData[10] == 180) {
                    enterMode(1);
                    break;
                }
                if ((intData[10] += 16) > 180) {
                    intData[10] = 180;
                }
                intData[11] = 180 + (intData[10] << 1);
                span = intData[4] - intData[1];
                int spanY = intData[5] - intData[2];
                progress = (65536 - GameMain.cos(intData[10])) >> 1;
                int lift = -(40 * GameMain.sin(intData[11]) / 65536);
                posX = intData[1] + (span * progress / 65536);
                posY = intData[2] + (spanY * progress / 65536);
                intData[0] = intData[3] + lift;
                // intData[10] >> 4 ranges from 0 to 11, so arcFrames needs at least 12 entries.
                animIndex = arcFrames[intData[10] >> 4];

                if (byteData[0] == 0) {
                    if (intData[0] <= 48 && posX >= target.posX - 16 && posX <= target.posX + 16 && posY >= target.posY - 8 && posY <= target.posY + 8) {
                        byteData[0] = 1;
                        if ((target.kind != 0 || !target.isShieldUp()) && (target.kind != 12 || target.byteData[14] <= kindParameters[target.byteData[7]][1] - kindParameters[target.byteData[7]][2])) {
                            intData[13] = 10;
                            intData[14] = GameMain.sprites[spriteSet].getFrameCount(intData[13]);
                            intData[15] = target.posX;
                            intData[16] = posY - intData[0];
                        }
                        target.takeHit(1, 6, this);
                    }
                }
                break;
            case 3:
                if (isReady()) {
                    GameMain.removeSprite(this);
                }
                break;
        }
    }

    /**
     * Enters a movement state
     */
    private void enterMode(int newState) {
        state = newState;
        switch (state) {
            case 0:
                int degrees = Math.abs(GameMain.random.nextInt() % 360);
                int span = 40;
                intData[4] = posX + (span * GameMain.cos(degrees) / 65536);
                span = 32;
                intData[5] = posY + (span * GameMain.sin(degrees) / 65536);
                intData[6] = 44;
                span = intData[5] - intData[2];
                int span2 = intData[4] - intData[1];
                intData[7] = GameMain.atan2Degrees(span, span2);
                intData[8] = GameMain.approxDistance(span2, span);
                intData[9] = 0;
                stateTimer = 0;
                if (posY < GameMain.player.posY) {
                    startSequence(0);
                    break;
                }
                startSequence(1);
                break;
            case 1:
                degrees = GameMain.atan2Degrees(GameMain.player.posY - posY, GameMain.player.posX - posX);
                if (byteData[3] == 0) {
                    stateTimer = intData[12];
                    byteData[3] = 1;
                } else {
                    stateTimer = 0;
                }
                startSequence(2 + degrees / 90);
                flags &= -4097;
                break;
            case 2:
                intData[1] = posX;
                intData[2] = posY;
                intData[3] = intData[0];
                span = target.posX;
                span2 = target.posY;
                int offsetX = span - intData[1];
                int offsetY = (span2 - intData[2]) * 45 / 37;
                intData[7] = GameMain.atan2Degrees(offsetY, offsetX);
                intData[7] += GameMain.random.nextInt() % 30;
                intData[4] = span + (45 * GameMain.cos(intData[7]) / 65536);
                intData[5] = span2 + (37 * GameMain.sin(intData[7]) / 65536);
                intData[10] = 0;
                intData[11] = 180;
                degrees = intData[7];
                startSequence(6 + degrees / 90);
                flags |= 0x1000;
                byteData[0] = 0;
                break;
            case 3:
                if (posY < GameMain.player.posY) {
                    startSequence(2);
                } else {
                    startSequence(5);
                }
                flags |= 0x1000;
                flags |= 0x80;
                break;
        }
    }

    /**
     * Returns true if the state is 1 or 2
     */
    private boolean isChasing() {

        return (state == 2 || state == 1);
    }

    /**
     * Shows or clears the pieces' hint
     */
    private static void showPieceHint(boolean show) {
        if (show) {
            GameMain.showHintById(164, 16);
        } else {
            GameMain.showHintById(-1, 0);
        }
    }

    /**
     * Initializes this actor
     */
    private void initDefaults() {
        flags |= 0x4000;
        byteData = new byte[4];
        shortData = new short[2];
        // Nine ints cover indices 0..8, which the leap in updateCreature uses.
        intData = new int[9];
        shortData[0] = -1;
        shortData[1] = -1;
        byteData[1] = 120;
        byteData[2] = (byte) (50 + GameMain.random.nextInt() % 10);
        byteData[3] = (byte) (10 + GameMain.random.nextInt() % 10);
        drawLayer = 1;
        state = 2;
        spriteSet = 14;
        target = null;
    }

    /**
     * Updates the behaviour of this actor
     */
    private void updateCreature() {
        advanceFrame();
        if ((flags & 0x40) != 0) {
            return;
        }
        if (!isInView()) {
            if (byteData[0] == 1) {
                if (byteData[1] <= 0) {
                    GameMain.removeSprite(this);
                    return;
                }
                --byteData[1];
            }
        } else {
            byteData[1] = 120;
            if (byteData[2] > 0) {
                --byteData[2];
            }
        }
        if (state == 1 && !updateOnScreen()) {
            return;
        }
        if (state != 3 && state != 7 && target != null && overlapsTarget()) {
            if (target.kind != 0 || !target.isShieldUp()) {
                if (target.kind == 9 && target.byteData[9] > 20) {
                    short[] spot;
                    if ((spot = findPositionAround(15, target, false)) != null) {
                        setWaypoint(spot[0], spot[1]);
                        posX = spot[0];
                        posY = spot[1];
                    }
                    byteData[3] = 15;
                    changeState(6);
                } else if (state == 5 && (target.kind == 0 && target.state != 8 || target.kind == 9 && target.state != 8 && (target.byteData[2] != 3 && (target.shortData[5] & 8) != 0 ? target.shortData[6] > 0 && target.state != 12 : false))) {
                    if (target == null) {
                        changeState(1);
                    } else {
                        target.takeHit(1, 5, this);
                    }
                }
            } else {
                short[] spot;
                if ((spot = findPositionAround(15, target, false)) != null) {
                    setWaypoint(spot[0], spot[1]);
                    posX = spot[0];
                    posY = spot[1];
                }
                byteData[3] = 15;
                changeState(6);
            }
        }
        switch (state) {
            case 1:
                if (byteData[3] > 0) {
                    --byteData[3];
                }
                if (target == GameMain.player || isInView()) {
                    if (target == null) {
                        target = GameMain.player;
                    }
                    if (isPathClear(target, posX, posY)) {
                        seekTarget();
                    }
                }
                break;
            case 2:
                if (target != null && canTarget(target)) {
                    seekTarget();
                    if (state == 2) {
                        if (!moveToward(2)) {
                            changeState(1);
                        } else if (animSequence != 4 + getDirection()) {
                            startSequence(4 + getDirection());
                        }
                    }
                    break;
                }
                changeState(1);
                setWaypoint((short) posX, (short) posY);
                break;
            case 3:
                if (isInView()) {
                    changeState(1);
                }
                break;
            case 4:
                if (isReady()) {
                    if (target == null) {
                        changeState(1);
                        break;
                    }
                    changeState(5);
                }
                break;
            case 5:
                if (target != null) {
                    if (overlapsTarget()) {
                        changeState(1);
                    } else {
                        boolean moved = false;
                        if (intData[2] + intData[5] >> 6 > 6) {
                            intData[0] += intData[3];
                            intData[1] += intData[4];
                            intData[2] += intData[5];
                            if (intData[8] == 1) {
                                intData[7] -= intData[6];
                                intData[2] += intData[7];
                                if (intData[2] >> 6 > 24) {
                                    intData[8] = 0;
                                    intData[5] = -intData[5];
                                }
                            } else {
                                intData[7] += intData[6];
                                intData[2] += intData[7];
                            }
                            int tileX = intData[0] >> 6;
                            int tileY = intData[1] >> 6;
                            if (GameMain.isTileBlocked(tileX, tileY)) {
                                setDirection((getDirection() + 2) % 4);
                            } else {
                                posX = tileX;
                                posY = tileY;
                                moved = true;
                            }
                        }
                        if (moved) {
                            if (animSequence != 0 + getDirection()) {
                                startSequence(0 + getDirection());
                            }
                        } else {
                            changeState(1);
                        }
                    }
                    if (state == 1) {
                        byteData[3] += 10;
                        byteData[2] += 10;
                    }
                    break;
                }
                break;
            case 6:
                if (byteData[3] > 0) {
                    --byteData[3];
                }
                if (!isReady() || byteData[3] > 0) {
                    moveToward(8);
                    break;
                }
                changeState(1);
                break;
            case 7:
                if (isReady()) {
                    GameMain.removeSprite(this);
                    break;
                }
                break;
        }
    }

    /**
     * Decides whether to attack the target or to pick a new position near it
     */
    private void seekTarget() {
        int band = getDistanceBand(target, 12, 51, 64);
        boolean close = band <= 1;
        if (close && !GameMain.isBlocked(posX, posY) && isPathClear(target, posX, posY)) {
            if (byteData[2] <= 0) {
                changeState(4);
            }
        } else {
            short[] spot;
            if (byteData[2] <= 0 && (spot = findPositionAround(close ? 12 : 51, target, false)) != null) {
                byteData[2] = (byte) (10 + GameMain.random.nextInt() % 10);
                setWaypoint(spot[0], spot[1]);
                state = Integer.MIN_VALUE;
                changeState(2);
            }
        }
    }

    /**
     * Changes the behaviour state of this actor
     */
    private void changeState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        flags &= -4097;
        flags &= -129;
        if (state == 3 || state == 7) {
            flags |= 0x400;
        } else {
            flags &= -1025;
        }
        switch (state) {
            case 1:
                if (target != null) {
                    faceToward(target);
                }
                byteData[3] = (byte) (10 + GameMain.random.nextInt() % 10);
                byteData[2] = (byte) (10 + GameMain.random.nextInt() % 10);
                startSequence(0 + getDirection());
                break;
            case 2:
                startSequence(4 + getDirection());
                break;
            case 3:
                startSequence(4 + getDirection());
                break;
            case 4:
                if (target != null) {
                    faceToward(target);
                    int deltaX = target.posX - posX, deltaY = target.posY - posY;
                    if (deltaX == 0 && deltaY == 0) {
                        deltaX = deltaY = 1;
                    }
                    int step = 32768 / (GameMain.sqrtInt(deltaX * deltaX + deltaY * deltaY << 6) << 3);
                    intData[0] = posX << 6;
                    intData[1] = posY << 6;
                    intData[2] = 384;
                    intData[3] = (short) (deltaX * step);
                    intData[4] = (short) (deltaY * step);
                    intData[5] = (short) (step * 24);
                    intData[6] = -6;
                    intData[8] = 1;
                    intData[7] = -1;
                }
                startSequence(0 + getDirection());
                break;
            case 5:
                faceToward(target);
                startSequence(4 + getDirection());
                break;
            case 6:
                startSequence(8 + getDirection());
                break;
            case 7:
                startSequence(8 + getDirection());
                Actor effect = GameMain.findSpriteById(GameMain.createSprite(5));
                effect.posX = posX;
                effect.posY = posY;
                effect.spriteSet = 0;
                effect.flags |= 0x800;
                effect.drawLayer = 1;
                effect.startSequence(7);
                GameMain.handleEvent(3, id, 32);
        }
    }

    /**
     * Returns true if the bounding box of this actor overlaps the bounding box of the target
     */
    private boolean overlapsTarget() {
        int[] targetRect;
        GameMain.setRect(targetRect = new int[4], target.posX - 5, target.posY - 5, 10, 10);
        int[] ownRect;
        GameMain.setRect(ownRect = new int[4], posX - 3, posY - 3, 6, 6);
        return GameMain.rectsOverlap(ownRect, targetRect);
    }

    /**
     * Moves this actor towards its waypoint by up to the given step;
     * returns true only if it moved without reaching the waypoint
     */
    private boolean moveToward(int step) {
        int dx = shortData[0] - posX;
        int dy = shortData[1] - posY;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int distance = absX + absY;
        int direction = directionOf(dx, dy);
        setDirection(direction);
        if (distance <= step && !GameMain.isPathBlocked(shortData[0], shortData[1], posX, posY)) {
            posX = shortData[0];
            posY = shortData[1];
            return false;
        }
        int maxDist = (absX > absY ? absX : absY);
        // The larger axis moves exactly step units and the other moves in proportion. For a delta
        // of (10, 5) with step 2, this gives 128 and 64, that is 2 and 1 units.
        int stepX = (dx * step << 6) / maxDist;
        int stepY = (dy * step << 6) / maxDist;
        int nextX = (posX << 6) + stepX >> 6;
        int nextY = (posY << 6) + stepY >> 6;
        if (!GameMain.isPathBlocked(nextX, nextY, posX, posY)) {
            posX = nextX;
            posY = nextY;
            return true;
        }
        return false;
    }

    /**
     * Sets the position this actor is moving towards
     */
    private void setWaypoint(short x, short y) {
        shortData[0] = x;
        shortData[1] = y;
    }

    /**
     * Updates this actor
     */
    private void updateShooter() {
        if ((flags & 0x10) != 0) {
            return;
        }
        if (!isInView()) {
            return;
        }
        advanceFrame();
        if ((flags & 0x40) != 0) {
            return;
        }
        if (isReady() && byteData[5] == 2) {
            byteData[5]++;
            setShooterState(5);
            if (this == GameMain.selectedActor) {
                GameMain.selectedActor = null;
                GameMain.showHintById(-1, 0);
            }
        }
        if (state == 1 && !updateOnScreen()) {
            return;
        }
        switch (state) {
            case 1:
                if (byteData[4] > 0) {
                    if (isPlayerNear()) {
                        setShooterState(4);
                    }
                }
                break;
            case 2:
                shortData[1]--;
                if (shortData[1] >= 0) {
                    break;
                }
                if (isPlayerNear() && byteData[4] != 0) {
                    setShooterState(4);
                } else {
                    setShooterState(1);
                }
                break;
            case 4:
                --byteData[6];
                if (byteData[6] < 0 && byteData[7] > 0) {
                    Actor spawned = new Actor(32);
                    spawned.initDefaults();
                    spawned.state = 2;
                    spawned.spriteSet = 14;
                    spawned.posX = posX;
                    spawned.posY = posY;
                    spawned.shortData[0] = (short) spawned.posX;
                    spawned.shortData[1] = (short) spawned.posY;
                    // Marks the spawned actor for off-screen expiry in updateCreature.
                    spawned.byteData[0] = 1;
                    GameMain.addSprite(spawned);
                    --byteData[7];
                    byteData[6] = 10;
                } else if (byteData[7] <= 0) {
                    if (byteData[4] > 0) {
                        --byteData[4];
                    }
                    setShooterState(2);
                }
                if (this == GameMain.selectedActor) {
                    GameMain.selectedActor = null;
                }
                break;
        }
    }

    /**
     * Enters an actor state
     */
    private void setShooterState(int newState) {
        state = newState;
        flags &= -4097;
        flags &= -129;
        drawLayer = 1;
        switch (state) {
            case 1:
            case 2:
                shortData[1] = shortData[0];
                if (byteData[5] == -1) {
                    startSequence(0);
                    break;
                }
                startSequence(1 + byteData[5]);
                break;
            case 4:
                if (byteData[5] == -1) {
                    startSequence(0);
                } else {
                    startSequence(1 + byteData[5]);
                }
                byteData[6] = -1;
                byteData[7] = byteData[3];
                break;
            case 5:
                flags |= 0x400;
                GameMain.handleEvent(3, id, 40);
                startSequence(4);
                break;
        }
        byteData[1] = (byte) state;
    }

    /**
     * Returns true if the player is nearby this actor
     */
    private boolean isPlayerNear() {
        int band = getDistanceBand(GameMain.player, 120, 120, 140);
        boolean close = (band <= 1);
        return close;
    }

    /** Returns the actor's id. */
    private int getId() {
        return id;
    }

    /**
     * Kind 12 after a type 4 hit: the waypoint is set to the current position, so the actor does
     * not walk on toward an old destination.
     */
    private void knockBack() {
        setWaypoint((short) posX, (short) posY);
    }

    /** Kind 9 after a move: the base point in shortData[10] and [11] takes the new position. */
    private void updateAnchor() {
        shortData[10] = (short) posX;
        shortData[11] = (short) posY;
    }
}
