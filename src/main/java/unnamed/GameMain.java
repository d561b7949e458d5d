/*
 * Runs a small-screen game as one static state machine: runFrame calls tick, which advances the
 * current numbered screen (start-up loading, logos, menus, room loading, play and fades), and then
 * paint draws that screen into a 128 by 128 area. A level is made of rooms. Each room load reads a
 * tile map, a collision grid of 6-pixel cells and up to 128 actors, while a 7 by 6 ring of tiles
 * in an offscreen image scrolls behind the camera and the actors are depth-sorted on top. Overlays
 * such as the dialogs, the pause menu, the item screen and the results are bits of overlayFlags,
 * and handleInput and paint both run them lowest bit first. A script engine calls back into
 * handleCommand, an objective tree in actionBuffer tracks goals, and options and progress persist
 * in two record stores. Keys arrive through keyDown, keyRepeat and keyUp, and their per-frame
 * edges are cleared after each frame.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameMain implements Commandable, Updatable {
    /**
     * Milliseconds of the frame being run, as runFrame received them. Screens 1, 2, 3 and 22 count
     * screenTimer down by it, and updateTimer adds it to elapsedMillis.
     */
    private static int elapsedTicks;
    /**
     * The single instance made by create(). Load stage 1 attaches it to settings, and
     * handleCommand, getLimit and readResource run on it.
     */
    private static GameMain instance;
    /**
     * Key bits held down. A key released in the frame it was pressed in stays set until that frame
     * has run, and resetInput clears it while the key is still down.
     */
    static int heldKeys;
    /** Key bits pressed, released and pressed or auto-repeated since the last frame. */
    private static int pressedKeys;
    private static int releasedKeys;
    private static int repeatedKeys;
    /** Key bits whose press answered hasFlag or hasPressedFlag: their release is not reported. */
    private static int usedKeys;
    /** The screen to return to when the suspended game (screen 25) resumes. */
    private static int resumeScreen;
    static long startTime = 0L;
    /**
     * Counts every tick() call and is never reset. drawPagedText takes it modulo the frame count
     * to animate the current-page dot.
     */
    private static int tickCount;
    /**
     * Ticks spent in the current screen. Screen 11 reads it as the stage number of its room load,
     * so each stage runs in its own frame.
     */
    private static int stateTicks;
    private static int currentScreen;
    /**
     * The screen a room load (11) hands over to when it finishes. Only 13 makes the load restore
     * saved room state, add the player, HUD and marker actors, and save progress. beginMove sets
     * 13 and screen 23 sets 7.
     */
    private static int pendingScreen;
    /**
     * Milliseconds left on the timed screens: 2000 for each logo, 10000 for the title and 5000 for
     * screen 22, all set in setScene.
     */
    private static int screenTimer;
    private static boolean needsRedraw = false;
    /**
     * Holds the splash art on screens 1 to 3. During play it is the 168 by 144 ring of 7 by 6
     * tiles of 24 pixels that updateScroll keeps filled and paint copies into the 128 by 108 view.
     */
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
	/**
	 * Set by runFrame and cleared by paint, so the screen is drawn at most once per runFrame.
	 */
	private static boolean needsRender;
    private static boolean resourcesLoaded = false;
    /**
     * Names of the two record stores, opened by index in accessRecord. deleteSaveStore deletes the
     * second.
     */
    private static final String[] optionKeys = {"HPDH_OPTIONS", "HPDH_SAVE"};
	/**
	 * Top-left corner of the visible 128 by 108 map area, in map pixels. drawTileBlock moves it
	 * for a moment so that actors draw into the background buffer.
	 */
	static int offsetX;
	static int offsetY;
    /**
     * Camera step of the previous frame. updateCamera compares the new step with it to decide
     * whether to restart its ease-in ramp.
     */
    private static int lastStepX;
    private static int lastStepY;
    private static int easeSteps;
    /**
     * Makes updateScroll redraw the whole 7 by 6 ring from offsetX and offsetY. Paint draws
     * neither the map nor the actors while it is set.
     */
    private static boolean backgroundDirty;
	/**
	 * Map column and row of the tiles at the logical left and top of the ring. subX and subY are
	 * the buffer column and row that hold them, so buffer column c shows map column tileX + ((c -
	 * subX) mod 7).
	 */
	private static int tileX;
	private static int tileY;
	private static int subX;
	private static int subY;
    /**
     * Camera behaviour in updateCamera. 0 follows the player with a look-ahead, 3 follows
     * focusActor plus focusOffsetX and focusOffsetY, and 5 centres between the player and
     * selectedActor. Any other value, such as 2 from centerOn, leaves the camera where it is.
     */
    private static int cameraMode = 0;
    private static int cameraSpeed;
    /**
     * Largest view origin: the map size minus the 128 by 108 view. setViewOrigin clamps to the
     * range 0 through these.
     */
    private static int maxScrollX;
    private static int maxScrollY;
    /**
     * Clamped view origin that updateCamera eases offsetX and offsetY towards. setViewOrigin
     * writes it together with scrollX and scrollY.
     */
    private static int targetScrollX = 0;
    private static int targetScrollY = 0;
    private static int focusX = 0;
    private static int focusY = 0;
    private static Actor focusActor;
    private static int focusOffsetX;
    private static int focusOffsetY;
    private static int scrollX;
    private static int scrollY;
    /**
     * Room actor list of up to 128 entries. addSprite fills it in order, and removeSprite moves
     * the last entry into a freed slot. Index order decides update order and the draw order within
     * a layer.
     */
    static Actor[] actors = null;
    static int actorCount = 0;
    /**
     * Index of the first room actor whose kind is not 3, 7, 14 or 53. Collision and hit tests
     * start here. While a room loads, 0 also means not yet found.
     */
    static int firstInteractiveActor = 0;
    /**
     * Index of the first room actor whose kind is not 3, 14 or 53. Play updates actors from here
     * on. As with firstInteractiveActor, 0 doubles as not yet found.
     */
    private static int firstActiveActor = 0;
    /**
     * One more than the highest actor id added, so createSprite can hand out a fresh id.
     */
    private static int maxSpriteId = 0;
    /**
     * Actors that handleCommand 11 carries over to the next room. The room load adds them after
     * the room's own actors and then drops the array.
     */
    private static Actor[] deferredActors = null;
    private static int deferredActorCount = 0;
    /**
     * The player actor, which findSpriteById also returns for id 16000. loadLevel clears it, so
     * the first player record of the next room file becomes the player.
     */
    static Actor player;
    /**
     * The actor the player is dealing with. removeSprite clears it, and several checks test its
     * kind (12, 19 or 32).
     */
    static Actor selectedActor;
    /**
     * HUD and marker actors, of kinds 201 and 202. They are added after the player at the end of a
     * room load into play.
     */
    static Actor hudActor;
    static Actor markerActor;
    /**
     * Triggered by the player actor each time it loses health.
     */
    static final DamageEffect damageEffect = new DamageEffect();
    /**
     * Where the player is placed on room entry and on respawn (screen 12). It comes from the
     * room's player record, a spawn actor or the save.
     */
    private static int playerStartX;
    private static int playerStartY;
    private static int playerStartDir;
    /**
     * Actor ids of spawn points, set by handleCommand 11. Entry 0 places the player in the next
     * room, and entries 1 and 2 place carried actors of kind 9. Entry 0 is set to -1 once used.
     */
    private static int[] spawnPointIds = new int[3];
	/**
	 * One bit per overlay layer, run lowest bit first by handleInput and paint. Setting any bit in
	 * 0x1FD (bits 0 and 2 to 8) switches to screen 14. Bit 1, the bottom status strip, and bit 9,
	 * the banner, do not.
	 */
	private static int overlayFlags;
    /**
     * Layer that confirmSelection opens after closing dialog layer 0. Each setFlag call puts it
     * back to 1.
     */
    private static int nextMenuIndex = -1;
    /**
     * Screen that clearFlag returns to when the last layer in 0x1FD is cleared. setFlag records
     * it, storing 13 when called from screen 11 and keeping the old value on screen 14.
     */
    private static int prevScreen;
	/**
	 * Text of the single-box dialog. lineBuf holds its wrapped lines, with the line count in
	 * element 0 and line i at index i; every wrapLines result is read this way here.
	 */
	private static Prompt scratchText = new Prompt();
	private static short[] lineBuf = new short[150];
	/**
	 * Goal text state, saved with the game. Element 0 is 1 once command 10 has put text ids in
	 * elements 1 and 2, 2 after the current node completes, and 0 when a node starts or a level
	 * loads. The first tab of the item layer shows the text in element 1.
	 */
	private static short[] choiceValues = new short[3];
    /**
     * Count of each of the 8 item kinds, saved with the game. Item i's name is text 194 + i and
     * its description is text 202 + i.
     */
    static byte[] itemCounts = new byte[8];
	/**
	 * Text id drawn above the single-box dialog, or Integer.MIN_VALUE for none. openMenu sets it
	 * from its meter argument.
	 */
	private static int meterValue = Integer.MIN_VALUE;
	/**
	 * Paging of the single-box dialog: cellWidth is lines per page, cellIndex the page shown and
	 * cellCount the number of pages.
	 */
	private static int cellWidth;
	private static int cellIndex;
	private static int cellCount;
	/**
	 * Item id whose heading text (from itemTextId) is drawn in the top panel of the two-panel
	 * dialog. lowerItemId does the same for the bottom panel, and command 13 sets both.
	 */
	private static int upperItemId;
	/**
	 * Paging of the top panel: lines per page, page shown and page count. altPerRow, altIndex and
	 * altCount do the same for the bottom panel.
	 */
	private static int menuPerPage;
	private static int menuIndex;
    private static int menuCount;
	private static Prompt listText = new Prompt();
	private static short[] listValues = new short[150];
	private static int lowerItemId;
	private static int altPerRow;
	private static int altIndex;
    private static int altCount;
	private static Prompt listText2 = new Prompt();
	private static short[] listValues2 = new short[150];
	/**
	 * Which dialog layout paint draws and input drives. 1 is the single box, 0 and 2 are the two
	 * panels with the top or the bottom one active, and Integer.MIN_VALUE follows command 13.
	 */
	private static int lastLayer;
	/**
	 * 0 for a plain message, 1 for a question whose answer setChoice stores in choiceResult (1
	 * confirm, 0 cancel). The two masks are the keys that confirm and cancel in the open dialog.
	 */
	private static int choiceMode;
    private static int choiceResult;
    private static int confirmMask;
    private static int cancelMask;
    private static boolean overlayVisible = false;
    /**
     * Dialog mode from openMenuWithValue. With 1 and a question (choiceMode 1), confirmSelection
     * reloads the level on confirm and goes to screen 23 on cancel.
     */
    private static int subMode = 0;
	/**
	 * Banner of layer 9: the text, its slide offset from -17 (hidden) to 0 (shown), a frame
	 * counter for the hold, and the state: 0 idle, 1 sliding in, 2 holding, 3 sliding out.
	 */
	private static Prompt titleText = null;
	private static int animOffset = -17;
    private static int animTick = 0;
	private static int animState = 0;
	/**
	 * Action bits of the hint line. The lowest set bit picks the text of the second line and the
	 * action that performAction runs.
	 */
	private static int hintActions = 9;
	private static Prompt hintText = null;
    private static Prompt hintText2 = new Prompt();
    /**
     * Makes paint redraw the status strip of layer 1 once. It is cleared after drawing and set
     * again by anything that changes the strip.
     */
    private static boolean hudDirty = true;
    /**
     * Action strip on the status bar. menuChoice is the action shown (0 or 1, -1 for none),
     * pendingMenuItem the one waiting to slide in, and menuItemPriority the priority of the one
     * shown. menuState is 0 hidden, 1 sliding in, 2 shown, 3 used or 4 sliding out, and menuTimer
     * is its x, from -29 to 0.
     */
    private static int menuChoice = -1;
    private static int menuItemPriority = 0;
    private static int pendingMenuItem = -1;
	private static int menuState = 0;
	private static int menuTimer = -29;
    public static int selectedWeapon = 0;
    /**
     * Weapon bits allowed in the level. loadLevel sets them from levelWeapons, and they are saved
     * with the game.
     */
    public static int weaponMask;
    private static boolean paused = false;
	/**
	 * Row of the pause layer (2). optionIds are the text ids of its rows, and handleInput switches
	 * on the id, not on the row number.
	 */
	private static int optionIndex;
	private static short[] optionIds = { 123, 117, 118, 129 };
	/**
	 * Tab of the item layer (3): 1 lists the items and 0 shows the goal text. sliderPrev is the
	 * tab before the last switch.
	 */
	private static int sliderValue;
    private static int sliderPrev;
	/**
	 * Item list state: cursor, number of items listed, first row shown, rows that fit and total
	 * rows. textX and textY are the pen position while the list is drawn.
	 */
	private static int itemCursor;
	private static int itemCount;
	private static int textX;
	private static int textY;
	private static int itemScroll;
	private static int visibleItems;
	private static int totalItems;
    /**
     * Marquee offsets used by drawLabel: two copies of a long label scroll left, and panelShift
     * holds minus the text width.
     */
    private static int panelScrollA = 0;
    private static int panelShift = 0;
    private static int panelScrollB = 0;
    /**
     * True while the item layer shows the description box of the item under the cursor.
     */
    private static boolean itemDetailShown;
	private static int[] itemIds;
    private static int frameTick;
	private static int lineHeight;
    /**
     * Extra starting items per level, as (item, amount) pairs with -1 for none. loadSetup adds
     * them.
     */
    private static byte[][] startItems = { { 5, 1 }, { 5, 1 }, { -1, -1 }, { 4, 1 } };
    /**
     * Fade state of screen 26. The counter runs from 0 to 10 on a fade out (mode 1) and from 10 to
     * 0 on a fade in (mode 2), and the target is the screen entered at the end. Layer 7 reuses the
     * counter for its own fade.
     */
    private static int transitionCounter;
    private static int transitionTarget;
    private static int transitionMode;
    /**
     * Set by every startFade. drawFade then tints black instead of white.
     */
    private static boolean overlayActive = false;
    /**
     * Highest row number passed to drawTextRow since command 17 reset it.
     */
    private static int eventCount = 0;
	/**
	 * Depth-sorting scratch for paint. drawOrderShort lists the indices of actors in draw layer 1,
	 * drawOrderKeys holds the sort key under each actor index, and lateDrawIndices lists the
	 * actors of draw layer 2.
	 */
	private static short[] drawOrderShort = new short[128];
	private static int[] drawOrderKeys = new int[128];
	private static short[] lateDrawIndices = new short[128];
    /**
     * Loading progress for the bar in drawHud, as loadStep out of loadTotal.
     */
    private static int loadStep = 0;
    private static int loadTotal = 0;
    /**
     * Cleared before the play actors update. A value above itemCounts[2] afterwards opens dialog
     * 152.
     */
    public static int hitCount = 0;
    /**
     * Next command for the back keys of the main menu, two entries per menu kind. The index is
     * kind*2 when key 32 was released and kind*2 + 1 when a key in 8912960 was. 135 activates the
     * selected row, 125 goes up a level, and any other positive value runs as a command.
     */
    private static short[] menuNextTable = {135, 121, 135, 125, 135, 125, 210, 125};
	/**
	 * Title text id of each main menu kind, drawn above its rows.
	 */
	private static short[] iconIds = { 133, 151, 153 };
	/**
	 * Soft-key icon frames per menu kind. Paint reads entry kind*2 and draws that frame on the
	 * left and the next frame number on the right.
	 */
	private static short[] frameCounts = { 4, 5, 4, 3, 4, 3, 2, 3 };
    /**
     * Command ids of the main menu rows, one array per menu kind: kind 0 is the top menu; kind 1
     * holds 122, which resumes the saved level, 115, a new game, and 153, which opens kind 2; kind
     * 2 holds 154 to 157, which start levels 0 to 3. The ids are also the text ids drawn for the
     * rows.
     */
    private static short[][] actionTable = {{151, 120, 117, 118, 119, 121}, {122, 115, 153}, {154, 155, 156, 157}};
    /**
     * Depth of the main menu stack. actionKind holds the menu kind and actionTarget the selected
     * row at each depth.
     */
    private static int menuLevel;
    /**
     * actionKind and actionTarget hold three entries, so menuLevel must stay between 0 and 2.
     */
    private static int[] actionKind = new int[3];
    private static int[] actionTarget = new int[3];
    /**
     * Reused buffer for measuring menu texts in maxTextWidth.
     */
    private static Prompt textBuf = new Prompt("");
	/**
	 * One row of 128 ARGB pixels that drawPanel fills with its colour and blits row by row.
	 */
	private static int[] rowBuf = new int[128];
	static int[] scratchRect = new int[4];
    /**
     * Cosine of 0 to 90 degrees, one int per degree, read from archive entry 0. 65536 stands for
     * 1, as acosDegrees assumes. sin and cos fold every angle into this quarter.
     */
    private static int[] cosTable = new int[91];
	static Random random = new Random();
	/**
	 * Only row 4 is read, by directionOf. Its values are the tangents of 22.5, 45 and 67.5 degrees
	 * times 10000, the borders between its half-sectors.
	 */
	private static int[][] angleTable = new int[][]{null, null, {10000}, null, { 4142, 10000, 24142}, null, { 2679, 5773, 10000, 17320, 37320}};
	/**
	 * State of the 48-bit generator in nextRandomBits. It starts at 0 and nothing here reseeds it,
	 * so the sequence repeats from each start.
	 */
	private static long seed = 0L;
	/**
	 * Result of the last movement or collision query. hitX and hitY are where resolveMove lets the
	 * mover go, and hitIndex is the actor hit, or -1 for a tile or nothing.
	 */
	public static int hitX;
	public static int hitY;
	/**
	 * Points either at the shared scratchRect, for a tile hit, or at an actor's own bounds array.
	 * Copy it before the next query if it must be kept.
	 */
	private static int[] hitBounds;
	public static int hitIndex;
    /**
     * Value from TextRenderer.allocate, kept in the options record and passed to
     * TextRenderer.prepare when loading starts.
     */
    private static int resourceHandle = -1;
    /**
     * Buffer reused by drawGlyph and drawMeter to fetch texts.
     */
    private static Prompt emptyCursor;
    /**
     * The main font. highlightFont is built from the same image header; activeFont and
     * activeHighlightFont, used for titles and selected rows, start as the same two objects.
     */
    public static Object mainFont;
    private static Object highlightFont;
    private static Object activeFont;
    private static Object activeHighlightFont;
    /**
     * Constructor argument of each of the 32 sprite sets, in index order.
     */
    private static short[] spriteTypes = {80, 80, 80, 80, 1648, 80, 1616, 80, 80, 80, 80, 112, 112, 80, 80, 80, 80, 80, 80, 80,
            80, 80, 1616, 80, 80, 112, 80, 80, 80, 1648, 1648, 1648};
    /**
     * True on screens 10 to 14, 19 and 26. setScene recomputes it on every screen change.
     */
    private static boolean gameStarted = false;
    /**
     * Sprite sets a room map can use as its tileset. The first byte of the map indexes this array.
     */
    private static byte[] tilesetSprites = {29, 30, 31};
    /**
     * All 32 sprite sets. Sets 0 and 1 load at start-up; the rest load through spriteLoadList when
     * resetTasks marks them needed.
     */
    static Sprite[] sprites = new Sprite[32];
    /**
     * Number of sprite sets that resetTasks found needed but not loaded. taskCursor is the pair
     * index from which runNextTask resumes its scan.
     */
    private static int loadTaskCount;
	private static int taskCursor;
    /**
     * Pairs of (archive entry, sprite set index): sprite set k (2 to 31) lives in entry 30 + k. Sets 0
     * and 1 are loaded at start-up and are not listed.
     */
    private static final short[] spriteLoadList = {32, 2, 33, 3, 34, 4, 35, 5, 36, 6, 37, 7, 38, 8, 39, 9, 40, 10,
            41, 11, 42, 12, 43, 13, 44, 14, 45, 15, 46, 16, 47, 17, 48, 18, 49, 19, 50, 20, 51, 21, 52, 22, 53, 23,
            54, 24, 55, 25, 56, 26, 57, 27, 58, 28, 59, 29, 60, 30, 61, 31};
    private static short[] levelTable = {-1, 24, 25, 0, 2401, 111, 4, 0, 1, -1, 26, 27, 0, 2601, 112, 30, 0, 2, -1, 28, 29, 1,
            2701, 113, 63, 0, 3, -1, 30, 31, 0, 2801, 114, 78, 0, 4};
    /**
     * weaponMask for each level, set by loadLevel.
     */
    private static int[] levelWeapons = {3825, 4091, 4095, 4095};
    /**
     * Archive entries loaded as script banks. Row 0 is the base set every level uses
     * (loadBaseTiles), and row level + 1 is the level's own. The end is exclusive, so row 0 loads
     * entries 90 to 102.
     */
    private static short[][] layerRanges= {
        {90, 103}, 
        {103, 117}, 
        {117, 128}, 
        {128, 132}, 
        {132, 143}
    };
    /**
     * The level being played, or -1.
     */
    private static int selectedLevel = -1;
    /**
     * Level with a saved game, or -1 for none. It decides whether the continue rows show.
     */
    private static int savedLevel = -1;
    /**
     * Bit set of cleared levels: command 17 sets bit selectedLevel when modeFlag is 0, and
     * isEnabled tests the bits. Some menu checks compare the whole value; the level-select row,
     * for instance, needs it above 0.
     */
    private static int unlockedCount = 0;
    /**
     * Rooms of each level, as triples of node id, map archive and object archive. A room's number
     * is its triple's index, so in level 0 node 1 is room 1, read from archives 7 and 16.
     */
    private static byte[][] pathSteps = new byte[][] {
            new byte[] { 0, 8, 17, 1, 7, 16, 2, 6, 15 },
            new byte[] { 0, 9, 18, 1, 10, 19 },
            new byte[] { 0, 11, 20, 1, 12, 21 },
            new byte[] { 0, 13, 22, 1, 14, 23 }
    };
    /**
     * Node id a resumed game starts in, read as the first byte of a save. It is Integer.MIN_VALUE
     * after resetSession and -1 after deleteSaveStore.
     */
    private static int pendingStep = Integer.MIN_VALUE;
    /**
     * Number of the room being played, indexing roomStates and the pathSteps triples, or
     * Integer.MIN_VALUE before the first room of a level.
     */
    private static int currentRoom = Integer.MIN_VALUE;
    /**
     * Room the pending load enters, and the two archives beginMove took from its triple.
     */
    private static int nextRoom;
    private static int roomMapResource;
    private static int roomObjectResource;
    /**
     * Room map data: tileTypes maps tile types to frame numbers of the tileset, and tileMap holds
     * two bytes per cell, row by row.
     */
    private static int tileTypeCount;
    private static short[] tileTypes;
    private static byte[] tileMap;
    /**
     * Map size in 24-pixel tiles, in cells and in pixels.
     */
    private static int mapColumns;
    private static int mapRows;
    private static int mapCellCount;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    /**
     * Collision grid of 6-pixel cells, four per tile each way. 0 is free, and the room's
     * rectangles store their value plus 1.
     */
    private static byte[] collisionMap;
    private static int collisionWidth;
    private static int collisionHeight;
    /**
     * Index into sprites of the room's tileset, or -1 before any room.
     */
    private static int tilesetSprite = -1;
    public static Stage scriptEngine;
    /**
     * Step of updatePhase: 0 makes the pickup popup, 1 pulls the item to the player and 2 collects
     * it.
     */
    private static int phase;
    /**
     * Weapon type last passed to setWeaponType. fireWeapon picks the shot type and the popup text
     * from it.
     */
    private static int weaponType;
    /**
     * Scratch buffer that saveSpriteState writes a room's state into before copying the used part
     * to roomStates.
     */
    private static byte[] roomStateBuffer = new byte[1280];
    /**
     * Saved actor state of each of the 10 rooms of a level. roomVisited marks the rooms left with
     * their state saved. Both are cleared between levels and are saved with the game when modeFlag
     * is 0.
     */
    private static byte[][] roomStates = new byte[10][];
    private static byte[] roomVisited = new byte[10];
    /**
     * Number of persistent actors in the current room. Each gets a roomSlot from 1 to this count,
     * in file order.
     */
    private static short roomSlotCount;
    /**
     * Holds 12 records of 5 bytes.
     */
    // Entries of 5 bytes: node id followed by up to 4 linked node ids (-1 for none)
    private static byte[] linkTable = new byte[60];
    /**
     * Next free byte in linkTable, advanced by 5 for each command 18.
     */
    private static int linkTableLength = 0;
    /**
     * Number of rows in targetTable, filled by loadLevel.
     */
    private static short targetCount = 0;
    private static byte[] saveBuffer = new byte[512];
    private static short[] targetTable = new short[80];
    /**
     * Goal id chosen by setTarget, or Integer.MIN_VALUE. targetRow is the short index of its
     * targetTable row, and targetX and targetY are the point updateTarget aims at.
     */
    public static int targetId = Integer.MIN_VALUE;
    private static int targetRow = Integer.MIN_VALUE;
    public static int targetX = Integer.MIN_VALUE;
    public static int targetY = Integer.MIN_VALUE;
    /**
     * 0 for a game started from new or continue, saved to record store 1. 1 for a level-select
     * game, saved only to saveBuffer and without room states. handleMenuCommand sets it.
     */
    private static int modeFlag = 0;
    /**
     * Play mode: 0 and 1 are settled modes and 2 is a change in progress. modeResult is the mode
     * requested by setMode, and modeTimer counts ticks since the last applyMode.
     */
    static int currentMode = 0;
    private static int modeResult = 0;
    private static int modeTimer = 0;
	/**
	 * Set by command 52 while the script has more to read. While it is set, the status strip skips
	 * its soft keys, the status-strip keys and the hint action are ignored, triggerEvent shows
	 * nothing and the extra player drawAt is skipped.
	 */
	static boolean keepRunning = false;
    /**
     * Set by confirmSelection just before a resume. Room loads clear it.
     */
    static boolean levelLoaded = false;
    /**
     * Objective tree of the level, as shorts. A node holds its id at +0, its state at +1, a
     * parameter at +2, the offset of its action blocks at +3, of its first child at +4 and of its
     * counters at +5, the counter count at +6 and the offset of its next sibling at +8. Offsets
     * are relative to the node, and 0 means none.
     */
    private static short[] actionBuffer;
    /**
     * Active objective node, or -1. stepType is its state (1 active) and stepParam its completion
     * rule. nodeCounters holds four ints per counter: kind, id, target and progress.
     */
    private static int currentNode = 0;
    private static int stepType = 0;
    private static int stepParam = 0;
    private static int[] nodeCounters = null;
    /**
     * Last event passed to handleEvent; it clears them again before returning.
     */
    private static int eventType = 0;
    private static int eventId;
    private static int eventArg;
    /**
     * Ticks left before a completed objective node is closed with state 2.
     */
    private static int waitCountdown = 0;
    /**
     * Play ticks, used to animate the cursor sprite.
     */
    static int frameCount = 0;
    /**
     * Option bits: 1 for sound, 2 for vibration. Vibration starts on, and the options record may
     * overwrite both.
     */
    private static byte optionFlags = 2;
    private static Settings settings = Settings.getInstance();
    /**
     * Sound ids that playSound plays for types 0, 1 and 2.
     */
    private static int[] soundIds = new int[]{143, 144, 145};
    /**
     * Time the last sound started, for the 1500 ms throttle.
     */
    private static long lastSoundTime = -1;
    /**
     * Row of the options menu: 0 sound, 1 vibration, 2 inputEnabled and 3 deletion of the saved
     * game.
     */
    private static int menuCursor;
    /**
     * Paged text: title id (-1 for none), page shown, first line shown (1-based), index of the
     * last page, the text, its wrapped lines, font height, line count and lines on the page shown.
     */
    private static int pagedTitleId = -1;
    private static int pageIndex = 0;
    private static int firstVisible = 0;
    private static int pageCount = 0;
    private static Prompt pagedText = new Prompt();
    private static short[] pageLengths = null;
    private static int itemHeight = 0;
    private static int itemTotal = 0;
    private static int itemsPerPage = 0;
    /**
     * Option stored in the options record. When false, the hint bits of screen 13 are not checked
     * and triggerEvent shows nothing.
     */
    private static boolean inputEnabled = true;
    /**
     * Bit sets of hints. flagSet holds hints waiting to be shown (queued by command 49) and
     * doneFlags those shown or marked done; both are saved with the game.
     */
    private static int flagSet = 0;
    private static int doneFlags = 0;
    /**
     * Scrolling text list of screens 20 and 24 and of layer 4: the text, its wrapped lines, the
     * first line shown, the line count and the lines per page.
     */
    private static Prompt listBuffer;
    private static short[] listLengths;
    private static int listFirst;
    private static int listTotal;
    private static int listVisible;
    /**
     * Cleared by command 17, so elapsedMillis stops at the end of the level.
     */
    private static boolean timerEnabled = true;
	/**
	 * Text ids measured to size the options panel.
	 */
	private static short[] helpIds = { 137, 136, 140, 139, 217, 218, 126 };
	/**
	 * Level statistics shown by layer 7: play time in milliseconds, shots fired and shots that
	 * hit. They are saved with the game.
	 */
	private static int elapsedMillis;
	private static int shotsFired;
	public static int shotsHit;
    private static MoreGamesScreen currentMenu;
    /** Panel colours and captions of the placeholder logos (screens 1 and 2) and title (3). */
    private static int[] splashColors = {0x203060, 0x602020, 0x204020};
    private static String[] splashCaptions = {"Logo 1", "Logo 2", "Title"};

    /**
     * Runs one frame of the current screen, and only through runFrame. Screens that return handle
     * their own keys. Screens 16 and 19 break out of the switch into the options code at the end,
     * which saves options and goes to the main menu on a key in 8912960.
     */
    private static synchronized void tick() {
        needsRedraw = false;
        tickCount++;
        stateTicks++;
        // Outside a game this asks every tick for sound 0 to loop. playSound drops requests that
        // come within 1500 ms of the last sound or while sound is off.
        if (isBonusState()) {
            settings.setState(1);
            playSound(0, true);
            settings.setState(0);
        }
        switch (currentScreen) {
            case 0:
                {
                    // Screen 0 runs once: it builds the fonts, the sprite set objects and the
                    // cosine table, reads the options record and moves on to the first logo.
                    resourcesLoaded = false;
                    // The offscreen buffer is 168 by 144, larger than the 128 by 128 area
                    // clearOffscreen paints.
                    offscreenGraphics = (offscreenImage = TextRenderer.createImage(168, 144)).getGraphics();
                    for (int index = 0; index < 32; index++) {
                        sprites[index] = new Sprite(spriteTypes[index]);
                    }
                    byte[] frameBytes = Archive.loadBytes(0);
                    int index = 0;
                    int offset = 0;
                    // frame data is stored as little-endian 32-bit values
                    while (index < cosTable.length) {
                        cosTable[index] = frameBytes[offset] & 0xff | (frameBytes[offset + 1] & 0xff) << 8
                                | (frameBytes[offset + 2] & 0xff) << 16 | (frameBytes[offset + 3] & 0xff) << 24;
                        index++;
                        offset += 4;
                    }
                    TextRenderer.register(Resources.get("/hdr"));
                    emptyCursor = new Prompt("");
                    // Archive entry 2 supplies the font image and entry 1 its palette.
                    byte[] fontData = Archive.loadBytes(2);
                    byte[] fontPalette = Archive.loadBytes(1);
                    activeFont = mainFont = TextRenderer.createFont(TextRenderer.decodeImage(fontData, fontData.length), fontPalette);
                    TextRenderer.register(mainFont);
                    // loadBitmap copies entry 3 into fontData from byte 41, so mainFont must be
                    // built from fontData before this line.
                    activeHighlightFont = highlightFont = TextRenderer.register(loadBitmap(fontData, Archive.loadBytes(3)));
                    // The menu's font list reads activeFont and activeHighlightFont, so it is
                    // built after the fonts.
                    createMoreGamesMenu();
                    try {
                        // Sets 0 and 1 come from entries 4 and 5. A failure leaves them unloaded
                        // and start-up goes on.
                        Archive first = new Archive(4);
                        sprites[0].load(first);
                        first.close();
                        Archive second = new Archive(5);
                        sprites[1].load(second);
                        second.close();
                        sprites[13].setAnimation(58);
                    } catch (Exception ignored) {}
                    // Vibration is switched on before the options record is read, so it stays on
                    // when no record exists.
                    optionFlags |= 2;
                    accessRecord(0, false);
                    // The handle read from the options record, or -1, goes into allocate and is
                    // replaced by its result, which load stage 0 passes to prepare.
                    resourceHandle = TextRenderer.allocate(resourceHandle);
                    setScene(1);
                    return;
                }
            case 1:
                // Each logo stays until screenTimer, 2000 ms, runs out and then hands over to the
                // next screen.
                if ((screenTimer -= elapsedTicks) <= 0) {
                    setScene(2);
                    return;
                }
                return;
            case 2:
                if ((screenTimer -= elapsedTicks) <= 0) {
                    setScene(5);
                    return;
                }
                return;
            case 3:
                screenTimer -= elapsedTicks;
                // The title leaves after 10000 ms, or earlier when a key of 4112 is released, for
                // screen 6.
                if (!hasReleasedFlag(4112) && screenTimer > 0) {
                    return;
                }
                setScene(6);
                return;
            // One loading stage runs per tick, so the progress bar can be drawn between stages.
            case 5:
                System.gc();
                try {
                    if (loadStep == 0) {
                        TextRenderer.prepare(resourceHandle);
                        TextRenderer.loadChunk(5);
                    } else if (loadStep == 1) {
                        settings.attach(instance);
                    } else if (loadStep != 2) {
                        // Stage 2 does nothing; stage 3 builds the script engine, later stages run one
                        // task each until loadTotal, which marks resources loaded and opens screen
                        // 3.
                        if (loadStep == 3) {
                            (scriptEngine = new Stage()).setHost(Levels.scriptHost);
                            scriptEngine.flush();
                            scriptEngine.reset();
                            scriptEngine.unloadBanks();
                        } else if (loadStep < loadTotal) {
                            runNextTask();
                        } else if (loadStep == loadTotal) {
                            resourcesLoaded = true;
                            accessRecord(0, true);
                            setScene(3);
                        }
                    }
                    // An exception skips this increment, so the same stage is tried again on the
                    // next tick.
                    loadStep++;
                } catch (Exception ignored) {}
                System.gc();
                return;
            case 6:
                // Any released key in 8912992 answers. Sound turns on only when key 32 was among
                // them; then screen 23 loads the sprite sets of menu mode 1.
                if (hasReleasedFlag(8912992)) {
                    setSoundOn(hasReleasedFlag(32));
                    resetInput(0);
                    setScene(23);
                }
                return;
            case 7:
                // A held key of 4112 activates the selected row at once. hasFlag marks it used, so
                // its release is not reported.
                if (hasFlag(4112)) {
                    resetInput(0);
                    handleMenuCommand(actionTable[actionKind[menuLevel]][actionTarget[menuLevel]]);
                } else if (hasReleasedFlag(33283)) {
                    // With one cleared level or none, the level select does not move its cursor.
                    if (actionKind[menuLevel] == 2 && unlockedCount <= 1) {
                        return;
                    }
                    // Wraps the row index: with 6 rows, row 5 and step 1 give (1 + 5 + 6) % 6 = 0,
                    // and row 0 with step -1 gives 5.
                    int length = actionTable[actionKind[menuLevel]].length;
                    int step = hasReleasedFlag(513) ? -1 : 1;
                    actionTarget[menuLevel] = (step + actionTarget[menuLevel] + length) % length;
                    // skip entries that are hidden or not available
                    for (short item = actionTable[actionKind[menuLevel]][actionTarget[menuLevel]]; item < 0
                            || item == 120 && !currentMenu.isAvailable() || item == 122 && savedLevel == -1
                            || item == 153 && unlockedCount <= 0
                            || actionKind[menuLevel] == 2 && isEnabled(item - 154);
                            item = actionTable[actionKind[menuLevel]][actionTarget[menuLevel]]) {
                        actionTarget[menuLevel] = (step + actionTarget[menuLevel] + length) % length;
                    }
                    resetInput(0);
                } else if (hasReleasedFlag(8912992)) {
                    // Kind 1 with a key of 8912960 reads index 3, which is 125, so the menu goes
                    // up a level. Key 32 on kind 1 reads index 2, 135, and activates the row.
                    short command = menuNextTable[(actionKind[menuLevel] << 1) + (hasReleasedFlag(8912960) ? 1 : 0)];
                    resetInput(0);
                    if (command == 135) {
                        handleMenuCommand(actionTable[actionKind[menuLevel]][actionTarget[menuLevel]]);
                    } else if (command > 0) {
                        handleMenuCommand(command);
                    }
                }
                // The keys are forgotten on every tick, so a key still held must be pressed again
                // to act.
                resetInput(0);
                return;
            case 8:
                // A pressed key in 4144 confirms: the session is cleared and level 0 starts fresh.
                // Any other key in 8917104 returns to the menu.
                if (hasPressedFlag(8917104)) {
                    if (hasPressedFlag(4144)) {
                        stopSound();
                        resetSession();
                        prepareNewGame();
                        loadSetup(0);
                        startLevel(0);
                        return;
                    }
                    setScene(7);
                    resetInput(0);
                }
                return;
            case 9:
                // Released keys in 4144 go on to screen 22; keys in 8912960 go back to the menu.
                if (hasReleasedFlag(4144)) {
                    setScene(22);
                    return;
                }
                if (hasReleasedFlag(8912960)) {
                    setScene(7);
                    resetInput(0);
                }
                return;
            case 10:
                // Releasing key 32 ends the level intro and enters the level's first node, field 3
                // of its levelTable row, without a fade.
                if (hasReleasedFlag(32)) {
                    resetInput(0);
                    settings.reset();
                    beginMove(levelTable[selectedLevel * 9 + 3], false);
                }
                updatePagedText();
                return;
            case 11:
                // Screen 11 loads a room over several ticks, one stage per value of stateTicks,
                // and moves loadStep along for the progress bar.
                try {
                    if (stateTicks == 0) {
                        if (currentRoom != Integer.MIN_VALUE) {
                            // The carried actors are taken out of the old room first, so they are
                            // not saved into its state; true marks the room visited.
                            removeAllSprites();
                            saveSpriteState(true);
                        }
                        currentRoom = nextRoom;
                        releaseSprites();
                        loadStep = 5;
                        return;
                    }
                    if (stateTicks == 1) {
                        try {
                            // Map archive: a tileset index, a tile type count and that many
                            // shorts, the column and row counts, then two bytes per cell. The view
                            // is 128 by 108 pixels, which sets the scroll limits.
                            Archive in = new Archive(roomMapResource);
                            tilesetSprite = tilesetSprites[in.read()];
                            tileTypes = new short[tileTypeCount = in.read() & 0xff];
                            for (int index = 0; index < tileTypeCount; index++) {
                                tileTypes[index] = in.readShort();
                            }
                            mapColumns = in.read() & 0xff;
                            mapRows = in.read() & 0xff;
                            mapCellCount = mapColumns * mapRows;
                            mapPixelWidth = mapColumns * 24;
                            mapPixelHeight = mapRows * 24;
                            maxScrollX = mapPixelWidth - 128;
                            maxScrollY = mapPixelHeight - 108;
                            tileMap = Resources.readInto(in, mapCellCount << 1, new byte[mapCellCount << 1]);
                            collisionWidth = mapColumns << 2;
                            collisionHeight = mapRows << 2;
                            clearBytes(collisionMap = new byte[collisionWidth * collisionHeight]);
                            in.close();
                        } catch (Exception ignored) {}
                        loadStep = 10;
                        return;
                    }
                    if (stateTicks == 2) {
                        try {
                            int playerLoaded = 0;
                            Archive in = new Archive(roomObjectResource);
                            DataStream saved = new DataStream();
                            int restore;
                            // Saved actor state is restored only when entering gameplay screen 13
                            // and this room already has a cached entry; currentRoom must index
                            // roomStates, so it has to be 0 to 9.
                            if ((restore = pendingScreen == 13 && roomStates[currentRoom] != null ? 1 : 0) != 0) {
                                saved.setBuffer(roomStates[currentRoom]);
                            }
                            // Persistent ids restart at 1 for each room in file order, so saved
                            // state in roomStates only lines up if the room's object file keeps
                            // the same order.
                            roomSlotCount = 0;
                            // Object records run until the archive ends. Type 0 is the player, 1 a
                            // collision rectangle, 50 a script trigger, and any other type is an
                            // actor of that type.
                            while (in.available() > 0) {
                                int type;
                                switch (type = in.read() & 0xff) {
                                    case 0:
                                        {
                                            // The record is always read so the stream stays in
                                            // step; the actor becomes the player only while no
                                            // player exists.
                                            Actor actor = newSprite(0).loadFromStream(in);
                                            if (player == null) {
                                                playerLoaded = 1;
                                                player = actor;
                                                playerStartX = actor.posX;
                                                playerStartY = player.posY;
                                                playerStartDir = player.byteData[0];
                                            }
                                            continue;
                                        }
                                    case 1:
                                        {
                                            // A rectangle is left, top, a value byte, width and
                                            // height in pixels. The cells store value + 1, so a
                                            // value of 0 still marks them.
                                            short left = in.readShort();
                                            short top = in.readShort();
                                            int value = 1 + in.read();
                                            short width = in.readShort();
                                            short height = in.readShort();
                                            byte cell = (byte) value;
                                            int bottom = top + height;
                                            int right = left + width;
                                            // round pixel edges to 6-pixel collision cells
                                            int startColumn;
                                            // Edges round to the nearest cell line, remainders
                                            // above 3 rounding up: left 10 (remainder 4) starts at
                                            // column 2, and left 9 (remainder 3) at column 1.
                                            if (left % 6 > 3) {
                                                startColumn = left / 6 + 1;
                                            } else {
                                                startColumn = left / 6;
                                            }
                                            int endColumn;
                                            if (right % 6 > 3) {
                                                endColumn = right / 6 + 1;
                                            } else {
                                                endColumn = right / 6;
                                            }
                                            int startRow;
                                            if (top % 6 > 3) {
                                                startRow = top / 6 + 1;
                                            } else {
                                                startRow = top / 6;
                                            }
                                            int endRow;
                                            if (bottom % 6 > 3) {
                                                endRow = bottom / 6 + 1;
                                            } else {
                                                endRow = bottom / 6;
                                            }
                                            // Clamping to the grid keeps a rectangle that reaches
                                            // past the map from writing outside collisionMap.
                                            if (startColumn < 0) {
                                                startColumn = 0;
                                            }
                                            if (endColumn < 0) {
                                                endColumn = 0;
                                            }
                                            if (startColumn > collisionWidth) {
                                                startColumn = collisionWidth;
                                            }
                                            if (endColumn > collisionWidth) {
                                                endColumn = collisionWidth;
                                            }
                                            if (startRow < 0) {
                                                startRow = 0;
                                            }
                                            if (endRow < 0) {
                                                endRow = 0;
                                            }
                                            if (startRow > collisionHeight) {
                                                startRow = collisionHeight;
                                            }
                                            if (endRow > collisionHeight) {
                                                endRow = collisionHeight;
                                            }
                                            int cellIndex = startRow * collisionWidth + startColumn;
                                            // After a row is filled from startColumn to endColumn,
                                            // this jumps to startColumn of the next row. With 40
                                            // columns and a span of 2 to 5, three cells are filled
                                            // and 37 skipped.
                                            int rowSkip = collisionWidth + startColumn - endColumn;
                                            while (startRow < endRow) {
                                                int column = startColumn;
                                                while (column < endColumn) {
                                                    collisionMap[cellIndex] = cell;
                                                    column++;
                                                    cellIndex++;
                                                }
                                                startRow++;
                                                cellIndex += rowSkip;
                                            }
                                            continue;
                                        }
                                    case 50:
                                        {
                                            // A trigger record is a key, a trigger code, a mode
                                            // byte, an argument count and that many short
                                            // arguments.
                                            short key = in.readShort();
                                            int trigger = in.readShort();
                                            int mode = in.read();
                                            int argCount = in.read();
                                            int[] args = null;
                                            if (argCount > 0) {
                                                args = new int[argCount];
                                                for (int index = 0; index < argCount; index++) {
                                                    args[index] = in.readShort();
                                                }
                                            }
                                            int found;
                                            // A positive key is looked up as action type 5 in the
                                            // current states of the objective tree. A hit replaces
                                            // the trigger code, so the tree can change what a room
                                            // starts.
                                            if (key > 0 && (found = actionBuffer == null ? Integer.MIN_VALUE
                                                    : findTreeValue(0, actionBuffer.length, 5, key)) != Integer.MIN_VALUE) {
                                                trigger = found;
                                            }
                                            // Mode 0 triggers are skipped when restoring a room
                                            // whose roomVisited flag is set; mode 1 triggers are
                                            // always added, and any other mode adds nothing.
                                            if (mode == 0) {
                                                if (restore != 0 && roomVisited[currentRoom] != 0) {
                                                    continue;
                                                }
                                                scriptEngine.addTrigger(trigger, args, argCount);
                                                continue;
                                            }
                                            if (mode == 1) {
                                                scriptEngine.addTrigger(trigger, args, argCount);
                                            }
                                            continue;
                                        }
                                    default:
                                        {
                                            Actor actor;
                                            // Only tangible actors get persistent slots and
                                            // restored state. firstInteractiveActor and
                                            // firstActiveActor take the index of the first actor
                                            // outside the kinds they skip.
                                            addSprite(actor = newSprite(type).loadFromStream(in));
                                            if (actor.isTangible()) {
                                                actor.roomSlot = ++roomSlotCount;
                                                if (restore != 0) {
                                                    actor.loadFromBuffer(saved);
                                                }
                                            }
                                            if (firstInteractiveActor == 0 && type != 3 && type != 7 && type != 14 && type != 53) {
                                                firstInteractiveActor = actorCount - 1;
                                            }
                                            if (firstActiveActor == 0 && type != 3 && type != 14 && type != 53) {
                                                firstActiveActor = actorCount - 1;
                                            }
                                            continue;
                                        }
                                }
                            }
                            in.close();
                            System.gc();
                            player.setPlayerState(0);
                            if (restore != 0) {
                                // Appended actors follow the slot records: a count, then a kind
                                // byte and a state for each, as saveSpriteState writes them.
                                short count = saved.readShort();
                                for (int index = 0; index < count; index++) {
                                    addSprite(newSprite(saved.readByte()).loadFromBuffer(saved));
                                }
                                saved.reset();
                            }
                            // Without a player record, the player goes to spawn point entry 0 when
                            // one was given, or else to the stored start. A spawn id that names no
                            // actor leaves the player where it was.
                            if (playerLoaded == 0) {
                                if (spawnPointIds[0] > 0) {
                                    Actor spawn;
                                    if ((spawn = findSpriteById(spawnPointIds[0])) != null) {
                                        playerStartX = spawn.posX;
                                        playerStartY = spawn.posY;
                                        playerStartDir = spawn.byteData[0];
                                        player.placeAt(playerStartX, playerStartY, playerStartDir);
                                    }
                                    spawnPointIds[0] = -1;
                                } else {
                                    player.placeAt(playerStartX, playerStartY, playerStartDir);
                                }
                            } else {
                                player.placeAt(playerStartX, playerStartY, playerStartDir);
                            }
                            // Carried-over actors are added after the room's own; kind 9 goes to
                            // spawn slot 1 or 2 by byteData[2], or to the player when that spawn
                            // is not found.
                            for (int index = 0; index < deferredActorCount; index++) {
                                if (deferredActors[index] != null) {
                                    Actor actor;
                                    if ((actor = deferredActors[index]).kind == 9) {
                                        int spawnSlot;
                                        if (actor.byteData[2] == 0) {
                                            spawnSlot = 1;
                                        } else {
                                            spawnSlot = 2;
                                        }
                                        Actor spawn;
                                        if ((spawn = findSpriteById(spawnPointIds[spawnSlot])) != null) {
                                            actor.setPosition(spawn.posX, spawn.posY);
                                            actor.setDirection(spawn.byteData[0]);
                                        } else {
                                            actor.setPosition(player.posX, player.posY);
                                        }
                                    }
                                    addSprite(actor);
                                }
                            }
                            deferredActors = null;
                            deferredActorCount = 0;
                            backgroundDirty = true;
                        } catch (Exception ignored) {}
                        // The sprite sets for play are marked, and those no longer needed
                        // unloaded, before the task stages load the rest.
                        resetTasks(2);
                        loadStep = 15;
                        return;
                    }
                    // One sprite set loads per tick, and loadStep moves from 15 towards 95: with 4
                    // tasks, stateTicks 5 gives 15 + 80 * 2 / 4 = 55. With no tasks this stage is
                    // skipped.
                    if (stateTicks < 3 + loadTaskCount) {
                        runNextTask();
                        loadStep = 15 + 80 * (stateTicks - 3) / loadTaskCount;
                        return;
                    }
                    if (stateTicks == 3 + loadTaskCount) {
                        // Every actor ticks once before the first frame of the room is shown.
                        for (int index = 0; index < actorCount; index++) {
                            actors[index].tick();
                        }
                        if (pendingScreen == 13) {
                            // Player, HUD and marker are added last, so they come after every room
                            // actor in the list.
                            addSprite(player);
                            addSprite(hudActor = newSprite(201));
                            addSprite(markerActor = newSprite(202));
                            centerCamera(true);
                            if (currentRoom != Integer.MIN_VALUE) {
                                // Stores the fresh state of the room at once, without marking it
                                // visited.
                                saveSpriteState(false);
                            }
                            // The game record is written before the options record because writing
                            // it sets savedLevel, which the options record then stores.
                            if (modeFlag == 0) {
                                accessRecord(1, true);
                            } else {
                                saveOrLoad(true);
                            }
                            accessRecord(0, true);
                            scriptEngine.update();
                            clearTarget();
                            updateTarget();
                        } else {
                            centerOn(64, 64);
                        }
                        loadStep = 100;
                        levelLoaded = false;
                        return;
                    }
                    // The load ends one tick later with a fade in to pendingScreen.
                    if (stateTicks == 4 + loadTaskCount) {
                        startFade(false, pendingScreen);
                    }
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 12:
                // Screen 12 puts the player back at its start point and fades the room in again.
                // beginMove uses it when the target node is the current room.
                player.placeAt(playerStartX, playerStartY, playerStartDir);
                startFade(false, 13);
                return;
            case 13:
                // Bits 0 to 22 of the hint sets. A bit waiting in flagSet and not in doneFlags
                // shows its text once its condition holds. The conditions read player.byteData[2],
                // the action strip, itemCounts[1] and the selected actor.
                for (int bit = 0; bit < 23; bit++) {
                    int flag;
                    int mask = flag = 1 << bit;
                    if (inputEnabled & (flagSet & ~doneFlags & mask) != 0) {
                        switch (flag) {
                            case 32:
                                if (currentMode == 1 && player.byteData[2] <= 62) {
                                    triggerEvent(32, 212);
                                }
                                break;
                            case 64:
                                if (currentMode == 0 && player.byteData[2] <= 62 && menuChoice == 0) {
                                    triggerEvent(64, 213);
                                }
                                break;
                            case 256:
                                if (currentMode == 1 && player.byteData[2] <= 62 && itemCounts[1] > 0) {
                                    triggerEvent(256, 214);
                                }
                                break;
                            case 2048:
                                if (currentMode == 1 && selectedActor != null && selectedActor.kind == 12) {
                                    triggerEvent(2048, 215);
                                }
                                break;
                            case 65536:
                                if (currentMode == 0) {
                                    triggerEvent(65536, 216);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                hitCount = 0;
                // Actors before firstActiveActor are not updated during play.
                for (int index = firstActiveActor; index < actorCount; index++) {
                    actors[index].update();
                }
                // A question (answer mode 1, dialog mode 1) opens when more hits came this tick
                // than itemCounts[2] holds. confirmSelection then reloads the level or leaves for
                // screen 23.
                if (hitCount > 0 && itemCounts[2] < hitCount) {
                    openMenuWithValue(152, 1, 127, 1, 1);
                }
                // The script runs after the actors. Then the camera moves and the ring is scrolled
                // to the new offset before keys are handled.
                scriptEngine.update();
                updateCamera();
                updateScroll();
                handleInput();
                switch (currentMode) {
                    case 0:
                        // Strip choice 0 shows at priority 3 while player.byteData[2] is 31 or
                        // less and an item 0 is left; otherwise it is hidden.
                        if (player.byteData[2] <= 31 && itemCounts[0] > 0) {
                            updateMenuSelection(0, 1, 3);
                            break;
                        }
                        updateMenuSelection(0, 2, 3);
                        break;
                    case 1:
                    case 2:
                        if (player.byteData[2] <= 31 && itemCounts[0] > 0) {
                            updateMenuSelection(0, 1, 3);
                        } else if (!player.isShieldUp() && (player.intData[10] & 0x40) != 0) {
                            updateMenuSelection(1, 1, 2);
                        }
                        // Mode 2 resolves after 10 ticks: result 1 applies mode 1 and sets
                        // cameraMode to 5, anything else applies mode 0.
                        if (currentMode == 2 && modeTimer >= 10) {
                            if (modeResult == 1) {
                                applyMode(1);
                                cameraMode = 5;
                                break;
                            }
                            applyMode(0);
                        }
                        break;
                    default:
                        break;
                }
                modeTimer++;
                // A node in state 1 with rule 1, 13 or 17 is checked every tick until complete.
                // waitCountdown then gives 10 more ticks before setTreeState closes it with state
                // 2.
                if (currentNode != -1 && stepType == 1) {
                    if (stepType == 1) {
                        int complete = 1;
                        if (waitCountdown <= 0) {
                            if (stepParam == 1 || stepParam == 13 || stepParam == 17) {
                                // counters hold groups of four values; only groups of type 4 are checked
                                for (int index = 0; index < nodeCounters.length; index += 4) {
                                    if (nodeCounters[index] == 4) {
                                        switch (stepParam) {
                                            case 1:
                                                // Rules 1 and 17 need each group's progress to reach
                                                // its target. Rule 13 needs each progress to be
                                                // exactly 1.
                                                if (nodeCounters[index + 3] < nodeCounters[index + 2]) {
                                                    complete = 0;
                                                }
                                                break;
                                            case 13:
                                                if (nodeCounters[index + 3] != 1) {
                                                    complete = 0;
                                                }
                                                break;
                                            case 17:
                                                if (nodeCounters[index + 3] < nodeCounters[index + 2]) {
                                                    complete = 0;
                                                }
                                                break;
                                            default:
                                                complete = 0;
                                                break;
                                        }
                                        if (complete == 0) {
                                            break;
                                        }
                                    }
                                }
                                if (complete != 0) {
                                    waitCountdown = 10;
                                }
                            }
                        } else if (--waitCountdown <= 0) {
                            setTreeState(currentNode, 2);
                        }
                    }
                }
                frameCount++;
                updateTimer();
                return;
            case 14:
                // Screen 14 runs only the camera, the scroll, the keys and the timer. The actors
                // and the script wait while a full-screen layer is open.
                updateCamera();
                updateScroll();
                handleInput();
                updateTimer();
                return;
            case 16:
                break;
            case 18:
                // Released keys in 8912992 answer. With key 32 among them, the session is wiped
                // and the saved game deleted; either way the options screen comes back.
                if (hasReleasedFlag(8912992)) {
                    if (hasReleasedFlag(32)) {
                        resetSession();
                        deleteSaveStore();
                        menuCursor = 0;
                    }
                    resetInput(0);
                    setScene(16);
                }
                return;
            case 19:
                // Runs the more-games menu until it closes, then returns to the main menu.
                if (currentMenu.isOpen()) {
                    currentMenu.update();
                    break;
                }
                setScene(7);
                break;
            case 20:
                if (hasReleasedFlag(8912960)) {
                    resetInput(0);
                    setScene(7);
                }
                scrollList();
                return;
            case 22:
                // After 5000 ms or a released key in 4144, the script engine is flushed, reset and
                // its banks unloaded before SDKMIDlet.c() is called.
                if ((screenTimer = Math.max(screenTimer - elapsedTicks, 0)) == 0 || hasReleasedFlag(4144)) {
                    scriptEngine.flush();
                    scriptEngine.reset();
                    scriptEngine.unloadBanks();
                    SDKMIDlet.c();
                    resetInput(0);
                }
                updatePagedText();
                return;
            case 23:
                // Screen 23 reloads the sprite sets marked by resetTasks(1), one per tick, then
                // opens the main menu with no current room.
                if (currentMenu == null) {
                    createMoreGamesMenu();
                }
                try {
                    runNextTask();
                    loadStep++;
                } catch (Exception ignored) {}
                // loadStep counts calls, not loads. runNextTask may find nothing to load, and the
                // screen still leaves once loadStep reaches loadTotal.
                if (loadStep >= loadTotal) {
                    loadStep = loadTotal;
                    setScene(7);
                    currentRoom = Integer.MIN_VALUE;
                    pendingScreen = 7;
                }
                return;
            case 24:
                if (hasReleasedFlag(8912960)) {
                    resetInput(0);
                    setScene(7);
                    return;
                }
                scrollList();
                return;
            case 25:
                return;
            case 26:
                // The camera and the ring keep moving during fades.
                updateCamera();
                updateScroll();
                updateTimer();
                // A fade out counts past 10 and then enters the target. One into 13 keeps
                // transitionMode 1, so the room stays covered until a later fade in, such as
                // command 28.
                if (transitionMode == 1) {
                    if (++transitionCounter > 10) {
                        if (transitionTarget != 13) {
                            transitionMode = 0;
                        }
                        setScene(transitionTarget);
                    }
                    return;
                }
                // A fade in counts down to 0 before switching. Entering 13 this way brings back
                // the status strip layer.
                if (transitionMode == 2 && --transitionCounter <= 0) {
                    transitionMode = 0;
                    if (transitionTarget == 13) {
                        setFlag(1);
                    }
                    setScene(transitionTarget);
                }
                return;
            default:
                return;
        }
        // Only screens 16 and 19 reach this point.
        if (hasReleasedFlag(8912960)) {
            accessRecord(0, true);
            resetInput(0);
            menuCursor = 0;
            setScene(7);
        }
        updateOptionsMenu();
        resetInput(0);
    }

    private static void clearOffscreen() {
        offscreenGraphics.setClip(0, 0, 128, 128);
        offscreenGraphics.setColor(0);
        offscreenGraphics.fillRect(0, 0, 128, 128);
    }

	/**
	 * Draws the screen that tick left, at most once per runFrame. Menus and notices draw straight
	 * into graphics. The map screens copy the ring buffer, draw sorted actors and then run each
	 * overlay layer in bit order.
	 */
	public static void paint(Graphics graphics) {
		if (!needsRender) {
			return;
		}
		needsRender = false;
		// Text and sprites draw into graphics from here on. drawTileBlock points Sprite at the
		// buffer during ticks, so this has to be repeated on every frame.
		TextRenderer.setGraphics(graphics);
		Sprite.setGraphics(graphics);
		try {
			switch (currentScreen) {
			case 0:
				clearScreen(graphics);
				return;
			case 22:
				clearScreen(graphics);
				drawPagedText();
				break;
			case 10:
				clearScreen(graphics);
				drawPagedText();
				return;
			case 24:
				clearScreen(graphics);
				drawFrame(graphics, 119, -1, 3);
				drawListArrows();
				drawListText();
				return;
			case 8:
				drawNotice(graphics, 116);
				return;
			case 9:
				drawNotice(graphics, 124);
				return;
			case 11:
				drawHud(graphics);
				return;
			case 6:
				clearScreen(graphics);
				TextRenderer.setFont(activeFont);
				drawGlyph(128, 64, 64, 3);
				drawStatusIcons(4, 5);
				return;
			case 18:
				clearScreen(graphics);
				TextRenderer.setFont(activeFont);
				drawGlyph(126, 64, 20, 1);
				TextRenderer.setFont(mainFont);
				drawGlyph(124, 64, 64, 3);
				drawStatusIcons(4, 5);
				return;
			case 20:
				clearScreen(graphics);
				drawTextList(graphics);
				return;
			case 7:
				clearScreen(graphics);
				TextRenderer.setFont(mainFont);
				short[] row;
				// The panel is as wide as the widest row text but at least 128 pixels, and half is
				// its centre.
				int width = maxTextWidth(row = actionTable[actionKind[menuLevel]]);
				TextRenderer.setFont(activeFont);
				int half = width >> 1;
				int textRow = 12;
				Sprite layer = sprites[2];
				int count;
				int countTotal = count = row.length;
				for (int idx = 0; idx < count; idx++) {
					short code;
					// Counts only the entries that the drawing loop below will show. Negative
					// codes, 120 while the menu is unavailable, 122 while savedLevel is -1 and 153
					// while unlockedCount is 0 or less are left out.
					if ((code = row[idx]) < 0 || code == 120 && !currentMenu.isAvailable() || code == 122 && savedLevel == -1
							|| code == 153 && unlockedCount <= 0) {
						countTotal--;
					}
				}
				// The body has one 14-pixel row per entry shown, plus one spare row.
				int rowsH = (countTotal + 1) * 14;
				drawPanel(graphics, -436207616, 0, 12, width, 12);
				drawPanel(graphics, -1442840576, 0, 24, width, rowsH);
				layer.drawFrame(0, 64, 12, 1);
				layer.drawFrame(0, 64, 24, 1);
				layer.drawFrame(0, 64, rowsH + 24, 1);
				drawGlyph(iconIds[actionKind[menuLevel]], half, 14, 1);
				textRow += 16;
				TextRenderer.setFont(mainFont);
				int selected = actionTarget[menuLevel];
				textRow += 4;
				// Entries shown are drawn 14 pixels apart from y 32 (12 + 16 + 4). The selected
				// one gets a highlight bar and the highlight font.
				for (int idx = 0; idx < count; idx++) {
					short code;
					if ((code = row[idx]) >= 0 && (code != 120 || currentMenu.isAvailable()) && (code != 122 || savedLevel != -1)
							&& (code != 153 || unlockedCount > 0)) {
						if (idx == selected) {
							TextRenderer.setFont(activeHighlightFont);
							drawPanel(graphics, -1435340174, half - 64, textRow - 1, 128, 14);
							drawGlyph(code, half, textRow, 1);
							TextRenderer.setFont(mainFont);
						} else {
							if (code == 120) {
								TextRenderer.setFont(highlightFont);
							} else {
								TextRenderer.setFont(mainFont);
							}
							drawGlyph(code, half, textRow, 1);
							// In the level select, a level whose bit is not set in unlockedCount
							// gets a dark cover over its row.
							if (actionKind[menuLevel] == 2 && isEnabled(code - 154)) {
								drawPanel(graphics, -2113929216, 0, textRow - (TextRenderer.getFontHeight() >> 3), width, 14);
							}
						}
						textRow += 14;
					}
				}
				short first = frameCounts[actionKind[menuLevel] << 1];
				drawStatusIcons(first, first + 1);
				return;
			case 16:
				clearScreen(graphics);
				graphics.setColor(0);
				graphics.fillRect(0, 108, 128, 20);
				TextRenderer.setFont(mainFont);
				width = maxTextWidth(helpIds);
				int bottomY = 56;
				if (savedLevel != -1 && currentScreen != 14) {
					bottomY += 14;
				}
				layer = sprites[2];
				half = width >> 1;
				layer.drawFrame(0, 64, 12, 1);
				layer.drawFrame(0, 64, 24, 1);
				layer.drawFrame(0, 64, bottomY + 24, 1);
				TextRenderer.setFont(activeFont);
				drawGlyph(117, half, 14, 1);
				drawOptionsMenu(graphics, half);
				return;
			case 19:
				currentMenu.paint(graphics);
				return;
			case 25:
				return;
			case 1:
			case 2:
			case 3:
				// The splash screens show what setScene drew into the offscreen image.
				graphics.drawImage(offscreenImage, 0, 0, 0);
				return;
			case 5:
			case 23:
				// drawHud divides by loadTotal, and with loadStep at 0 the bar would be empty.
				if (loadStep > 0) {
					drawHud(graphics);
				}
				return;
			case 26:
			case 13:
			case 14:
				if (!backgroundDirty) {
					graphics.setClip(0, 0, 128, 108);
					// dx is how far the view starts past the buffer's left edge. With tileX 10,
					// subX 2 and offsetX 250, dx is 250 - 8 * 24 = 58, so the buffer goes at x -58
					// and covers up to x 110 (leftW). The last 18 pixels (rightW) are the buffer's
					// own first columns, drawn again at x 110, which hold map column 15.
					int dx = offsetX - (tileX - subX) * 24;
					int dy = offsetY - (tileY - subY) * 24;
					int ox = 0 - dx;
					int oy = 0 - dy;
					int rightW;
					int bottomH;
					if ((rightW = -40 - ox) > 0) {
						int leftW = ox + 168;
						// The same split is made vertically with the 144-pixel height: screen rows
						// below oy + 144 come from the buffer's top rows, drawn again there.
						if ((bottomH = -36 - oy) > 0) {
							int topH = oy + 144;
							graphics.setClip(0, 0, leftW, topH);
							graphics.drawImage(offscreenImage, ox, oy, 0);
							graphics.setClip(0, topH, leftW, bottomH);
							graphics.drawImage(offscreenImage, ox, topH, 0);
							graphics.setClip(leftW, 0, rightW, 108);
							graphics.drawImage(offscreenImage, leftW, oy, 0);
							graphics.setClip(leftW, topH, rightW, bottomH);
							graphics.drawImage(offscreenImage, leftW, topH, 0);
						} else {
							graphics.setClip(0, 0, leftW, 108);
							graphics.drawImage(offscreenImage, ox, oy, 0);
							graphics.setClip(leftW, 0, rightW, 108);
							graphics.drawImage(offscreenImage, leftW, oy, 0);
						}
					} else if ((bottomH = -36 - oy) > 0) {
						int topH = oy + 144;
						graphics.setClip(0, 0, 128, topH);
						graphics.drawImage(offscreenImage, ox, oy, 0);
						graphics.setClip(0, topH, 128, bottomH);
						graphics.drawImage(offscreenImage, ox, topH, 0);
					} else {
						graphics.setClip(0, 0, 128, 108);
						graphics.drawImage(offscreenImage, ox, oy, 0);
					}
					graphics.setClip(0, 0, 128, 108);
					int visibleCount = 0;
					int lateCount = 0;
					// Draw layer 0 actors draw now in list order, except kind 3, which
					// drawTileBlock has already put into the buffer. Layer 1 actors in view are
					// collected for sorting, and layer 2 actors for later.
					for (short idx = 0; idx < actorCount; idx++) {
						Actor actor;
						int drawPhase;
						if ((drawPhase = (actor = actors[idx]).drawLayer) == 0) {
							if (actor.kind != 3) {
								int[] bounds = actor.getAreaRect();
								// An actor draws when its area overlaps the square from offsetX to
								// offsetX + 128 and offsetY to offsetY + 128, edges included.
								if (offsetX + 128 >= bounds[0] && offsetX <= bounds[2] && offsetY + 128 >= bounds[1]
										&& offsetY <= bounds[3]) {
									actor.draw(graphics);
								}
							}
						} else if (drawPhase == 1) {
							int[] bounds = actor.getAreaRect();
							// Kind 0 actors, such as the player, are always sorted and drawn, even
							// with no area rectangle.
							if (actor.kind == 0 || bounds != null && offsetX + 128 >= bounds[0] && offsetX <= bounds[2]
									&& offsetY + 128 >= bounds[1] && offsetY <= bounds[3]) {
								// pack both coordinates into one sort key
								drawOrderKeys[idx] = (actor.posY & 0xffff) << 16 | actor.posX & 0xffff;
								drawOrderShort[visibleCount++] = idx;
							}
						} else if (drawPhase == 2) {
							lateDrawIndices[lateCount++] = idx;
						}
					}
					// Sorts the collected indices by the key stored in drawOrderKeys under each sprite
					// index, with y in the high half and x in the low half. For y = 10, x = 3 the
					// key is 0x000A0003. For y in 0..32767 this orders by y first, then x.
					sortByDepth(0, visibleCount - 1);
					int playerDrawn = 0;
					for (int i = 0; i < visibleCount; i++) {
						Actor actor;
						(actor = actors[drawOrderShort[i]]).draw(graphics);
						if (actor.equals(player)) {
							playerDrawn = 1;
						}
					}
					// Layer 2 actors follow, holding back kind 13. After them come the selection
					// marks of kind 12 actors without flag 0x10, outside mode 0, and last the kind
					// 13 actors.
					for (int i = 0; i < lateCount; i++) {
						Actor actor;
						if ((actor = actors[lateDrawIndices[i]]).kind != 13) {
							actor.draw(graphics);
						}
					}
					if (currentMode != 0) {
						for (int i = 0; i < visibleCount; i++) {
							Actor actor;
							if ((actor = actors[drawOrderShort[i]]).kind == 12 && (actor.flags & 0x10) == 0) {
								actor.drawSelection(graphics);
							}
						}
					}
					for (int i = 0; i < lateCount; i++) {
						Actor actor;
						if ((actor = actors[lateDrawIndices[i]]).kind == 13) {
							actor.draw(graphics);
						}
					}
					// A player drawn in the sorted pass gets a second drawAt on top of everything,
					// unless keepRunning is set.
					if (playerDrawn != 0 && !keepRunning) {
						player.drawAt(graphics);
					}
					graphics.setClip(0, 0, 128, 128);
					if (currentScreen != 7 && currentScreen != 16) {
						int bits = overlayFlags;
						int bitIndex = 0;
						// Bit 0 also darkens the strip under the soft keys.
						if ((overlayFlags & 1) != 0) {
							drawPanel(graphics, -1610612736, 0, 108, 128, 20);
						}
						// each set bit of overlayFlags selects one overlay to draw
						for (; bits != 0; bits >>= 1) {
							if ((bits & 1) != 0) {
								switch (bitIndex) {
								case 0:
									layer = sprites[2];
									// The single box lies between y 33 and 90. The meter text, if
									// any, takes its top lines, and the page text is centred in
									// what is left.
									if (lastLayer == 1) {
										drawPanel(graphics, -1610612736, 0, 33, 128, 57);
										layer.drawFrame(0, 64, 90, 0);
										layer.drawFrame(0, 64, 33, 0);
										int meterLineHeight = 0;
										int meterLines = 0;
										// Integer.MIN_VALUE means no meter. Then meterLineHeight * meterLines
										// is 0 and the text block uses the whole 57-pixel box.
										if (meterValue != Integer.MIN_VALUE) {
											meterLineHeight = TextRenderer.getFontHeight();
											TextRenderer.setFont(activeFont);
											meterLines = drawMeter(meterValue, 64, 36, 128, 1);
											layer.drawFrame(0, 64, 38 + TextRenderer.getFontHeight() * meterLines, 0);
										}
										TextRenderer.setFont(mainFont);
										short firstLine = lineBuf[0];
										int shown = Math.min(cellWidth,
												firstLine - cellIndex * cellWidth);
										int lineY = 33 + meterLineHeight * meterLines
												+ (57 - meterLineHeight * meterLines - shown * TextRenderer.getFontHeight() >> 1);
										TextRenderer.drawLines(scratchText, lineBuf, 1 + cellIndex * cellWidth, shown, 64,
												lineY, 1);
										TextRenderer.setFont(mainFont);
										// A question on its last page shows both soft-key icons (4
										// and 5); other pages and plain messages show icon 10.
										if (choiceMode == 1 && cellIndex >= cellCount - 1) {
											drawStatusIcons(4, 5);
										} else {
											drawStatusIcons(10, -1);
										}
									} else {
										// Two panels, from y 0 to 57 and from 71 to 128. The one
										// lastLayer does not name gets a translucent cover, and
										// each panel's heading comes from itemTextId of its item.
										drawPanel(graphics, -1879048192, 0, 0, 128, 57);
										short firstRow = 0;
										if (listValues != null) {
											firstRow = listValues[0];
										}
										if (firstRow > 0) {
											int shown = Math.min(menuPerPage,
													firstRow - menuIndex * menuPerPage);
											TextRenderer.setFont(activeFont);
											int headerHeight = TextRenderer.getFontHeight();
											TextRenderer.setFont(mainFont);
											int lineY = headerHeight + (57 - headerHeight - shown * TextRenderer.getFontHeight() >> 1) - 4;
											TextRenderer.drawLines(listText, listValues, 1 + menuIndex * menuPerPage,
													shown, 2, lineY, 4);
										}
										if (lastLayer == 2) {
											drawPanel(graphics, 1342177280, 0, 0, 128, 57);
										}
										layer.drawFrame(0, 64, 57, 0);
										TextRenderer.setFont(activeFont);
										int upperTextId = itemTextId(upperItemId);
										int upperLines = 1;
										if (upperTextId >= 0) {
											upperLines = drawMeter(upperTextId, 124, 2, 123, 8);
										}
										layer.drawFrame(0, 128, 0 + TextRenderer.getFontHeight() * upperLines + 1, 0);
										drawPanel(graphics, -1879048192, 0, 71, 128, 57);
										short secondRow = 0;
										if (listValues2 != null) {
											secondRow = listValues2[0];
										}
										if (secondRow > 0) {
											int shown = Math.min(altPerRow,
													secondRow - altIndex * altPerRow);
											TextRenderer.setFont(activeFont);
											int headerHeight = TextRenderer.getFontHeight();
											TextRenderer.setFont(mainFont);
											int lineY = headerHeight + 71 + (57 - headerHeight - shown * TextRenderer.getFontHeight() >> 1)
													- 4;
											TextRenderer.drawLines(listText2, listValues2, 1 + altIndex * altPerRow,
													shown, 2, lineY, 4);
										}
										if (lastLayer == 0) {
											drawPanel(graphics, 1342177280, 0, 71, 128, 57);
										}
										layer.drawFrame(0, 64, 71, 0);
										TextRenderer.setFont(activeFont);
										int lowerTextId = itemTextId(lowerItemId);
										int lowerLines = 1;
										if (lowerTextId >= 0) {
											lowerLines = drawMeter(lowerTextId, 2, 73, 123, 4);
										}
										layer.drawFrame(0, 0, 71 + TextRenderer.getFontHeight() * lowerLines + 1, 0);
										drawStatusIcons(10, -1);
									}
									break;
								case 1:
									layer = sprites[2];
									// The status strip and hint are drawn once, then hudDirty is
									// cleared. They are redrawn only after hudDirty is set again.
									if (hudDirty) {
										graphics.setColor(0);
										graphics.fillRect(0, 108, 128, 20);
										layer.drawFrame(0, 64, 108, 0);
										if (!keepRunning) {
											drawStatusIcons(0, 1);
										}
										if (hintText != null) {
											TextRenderer.setFont(mainFont);
											int hintY = TextRenderer.getFontHeight() - 2;
											TextRenderer.drawString(hintText, 64, 127 - hintY, 33);
											if (hintActions != 0) {
												TextRenderer.drawString(hintText2, 64, 127, 33);
											}
										}
										hudDirty = false;
									}
									// The strip icon frame is menuChoice * 2, plus 1 while the
									// action is used (state 3). It is drawn at x menuTimer, which
									// slides from -29 to 0.
									int choiceRow = Integer.MIN_VALUE;
									switch (menuState) {
									case 1:
									case 2:
									case 4:
										choiceRow = 0 + (menuChoice << 1);
										break;
									case 3:
										choiceRow = 0 + (menuChoice << 1) + 1;
										break;
									}
									if (choiceRow != Integer.MIN_VALUE) {
										Sprite menuStrip = sprites[9];
										menuStrip.drawFrame(choiceRow, menuTimer, 108, 0);
									}
									break;
								case 2:
									// The pause rows are 14 pixels apart from y 39, the selected
									// one on a highlight bar.
									drawFrame(graphics, 131, 4, 3);
									int optY = 39;
									for (int optIdx = 0; optIdx < optionIds.length; optIdx++) {
										if (optionIndex == optIdx) {
											drawPanel(graphics, -1435340174, 0, optY - 1, 128, 14);
										}
										TextRenderer.setFont(optionIndex == optIdx ? highlightFont : mainFont);
										drawGlyph(optionIds[optIdx], 64, optY, 1);
										optY += 14;
									}
									break;
								case 3:
									drawPanel(graphics, -16777216, 0, 0, 128, 128);
									layer = sprites[11];
									// Frame 2 is the tab background, and frame sliderValue marks
									// the tab shown.
									layer.drawFrame(2, 2, 23, 0);
									layer.drawFrame(sliderValue, 2, 23, 0);
									if (sliderValue == 1) {
										TextRenderer.setFont(activeFont);
										textX = 64;
										textY = 23;
										textY = 24;
										drawGlyph(143, textX, textY, 1);
										int listY = textY + 10;
										textY += 20;
										TextRenderer.setFont(highlightFont);
										lineHeight = 16;
										// Item rows are 12 pixels high and must end above y 98:
										// from y 44 that is (98 - 44) / 12 = 4 rows, fewer when
										// there are fewer items.
										visibleItems = (98 - textY) / 12;
										if (visibleItems >= totalItems) {
											visibleItems = totalItems;
										}
										if (itemCursor < totalItems) {
											for (int itemIndex = itemScroll; itemIndex < itemScroll
													+ visibleItems; itemIndex++) {
												// Each row reads the count, "X " and the item name,
												// text 194 plus the id.
												scratchText = TextRenderer.getString((itemIds[itemIndex]) + 194, null);
												int nameLength = 0 + scratchText.length();
												Prompt label;
												label = new Prompt(nameLength + 10);
												label.append(itemCounts[itemIds[itemIndex]]);
												label.append("X ");
												label.append(scratchText);
												// The cursor row gets a bar and a scrolling label;
												// the other rows are clipped to 108 pixels from x
												// 14.
												if (itemIndex == itemCursor) {
													graphics.setColor(1846318);
													graphics.fillRect(5, textY - 3, 115,
															lineHeight - 3);
													TextRenderer.setFont(activeFont);
													drawLabel(graphics, label, 14, textY - 1 + 1);
												} else {
													drawPanel(graphics, 855638016, 5, textY - 3, 115,
															lineHeight - 3);
													TextRenderer.setFont(highlightFont);
													int[] bounds = getBounds(graphics);
													graphics.setClip(14, textY, 108, 10);
													TextRenderer.drawString(label, 14, textY - 1 + 1, 4);
													graphics.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
												}
												textY += 12;
											}
										}
										// Arrows show while rows are hidden: up unless the cursor
										// is on the first item, down unless it is on the last.
										if (visibleItems < itemCount) {
											if (visibleItems < itemCount) {
												Sprite arrows = sprites[11];
												if (itemCursor > 0) {
													arrows.drawFrame(5, 115, listY, 0);
												}
												if (itemCursor < itemCount - 1) {
													arrows.drawFrame(6, 115, 98, 0);
												}
											}
										}
										TextRenderer.setFont(activeFont);
										// A usable item gets a prompt made of texts 160 and 222.
										if (canUseItem(itemIds[itemCursor])) {
											TextRenderer
													.drawString(TextRenderer
															.getString(160, null).concat(TextRenderer.getString(222, null)),
															textX, 101, 3);
										}
										// The description box shows the item's name (194 + id) and
										// its description (202 + id) wrapped to 98 pixels.
										if (itemDetailShown) {
											int itemA;
											int nameId = (itemA = itemIds[itemCursor]) + 194;
											int itemB;
											int infoId = (itemB = itemIds[itemCursor]) + 202;
											TextRenderer.setFont(activeFont);
											textX = 64;
											textY = 26;
											graphics.setColor(1846318);
											graphics.fillRect(2, textY - 3, 122, 64);
											graphics.setColor(0);
											graphics.drawRect(2, textY - 3, 122, 64);
											TextRenderer.setFont(mainFont);
											lineHeight = 13;
											if (nameId != -1) {
												textY += 3;
												drawLabel(graphics, TextRenderer.getString(nameId, null), 8, textY);
												TextRenderer.setFont(highlightFont);
											}
											textY += lineHeight;
											if (infoId != -1) {
												short[] iconRows = TextRenderer
														.wrapLines(scratchText = TextRenderer.getString(infoId, null),
																98);
												TextRenderer.drawLines(scratchText, iconRows, 1, iconRows[0], 14,
														textY, 0);
											}
											drawStatusIcons(-1, 3);
										} else if (itemIds[itemCursor] <= 2) {
											drawStatusIcons(2, 3);
										} else {
											drawStatusIcons(-1, 3);
										}
									} else {
										// The goal tab shows text 142 and, when command 10 gave
										// one, the goal text in choiceValues[1].
										TextRenderer.setFont(activeFont);
										textX = 64;
										textY = 23;
										textY = 24;
										drawGlyph(142, textX, textY, 1);
										textY += 20;
										lineHeight = 16;
										if (choiceValues[0] == 1 && choiceValues[1] != -1) {
											drawGlyph(150, 8, textY, 4);
											TextRenderer.setFont(highlightFont);
											textY += lineHeight;
											lineBuf = TextRenderer
													.wrapLines(scratchText = TextRenderer
															.getString(choiceValues[1], null), 108);
											TextRenderer.drawLines(scratchText, lineBuf, 1, lineBuf[0], 14, textY, 0);
										}
										drawStatusIcons(-1, 3);
									}
									break;
								case 5:
									drawFrame(graphics, 117, -1, 3);
									drawOptionsMenu(graphics, 64);
									break;
								case 6:
									drawFrame(graphics, 129, 4, 5);
									drawGlyph(124, 64, 64, 1);
									break;
								case 4:
									drawTextList(graphics);
									break;
								case 7:
									// Layer 7 fades over the map for 10 frames, counted in
									// handleInput, then shows the results: level name, time and
									// hit percentage.
									if (transitionCounter < 10) {
										drawFade(graphics);
									} else {
										clearScreen(graphics);
										TextRenderer.setFont(activeFont);
										// levelTable has rows of 9 shorts, and slot 5 of each
										// row is a text id. Row 1 reads index 14, which is 112.
										scratchText = TextRenderer
												.getString(levelTable[selectedLevel * 9 + 5], null);
										TextRenderer.setFont(activeFont);
										lineBuf = TextRenderer.wrapLines(scratchText, 128);
										TextRenderer.drawLines(scratchText, lineBuf, 1, lineBuf[0], 64, 6, 1);
										drawGlyph(206, 64, 35, 1);
										TextRenderer.setFont(mainFont);
										// format elapsed time as [hh:]mm:ss
										StringBuffer buffer = new StringBuffer();
										int hours;
										// Time as [hh:]mm:ss: 3725000 ms gives hours 1, minutes 2
										// and seconds 5, drawn as 01:02:05. Hours show only when
										// not 0.
										if ((hours = elapsedMillis / 3600000) != 0) {
											if (hours < 10) {
												buffer.append('0').append(hours).append(':');
											} else {
												buffer.append(hours).append(':');
											}
										}
										int minutes;
										if ((minutes = (elapsedMillis - hours * 3600000) / 60000) >= 0) {
											if (minutes < 10) {
												buffer.append('0').append(minutes).append(':');
											} else {
												buffer.append(minutes).append(':');
											}
										}
										int seconds;
										if ((seconds = (elapsedMillis - hours * 3600000 - minutes * 60000)
												/ 1000) < 10) {
											buffer.append('0').append(seconds);
										} else {
											buffer.append(seconds);
										}
										// The first row starts at y 66, and drawTextRow returns
										// the y of the next row.
										int nextY = drawTextRow(66, 138, new Prompt(buffer.toString()), 0);
										int pct = 0;
										// A shotsFired of zero leaves the percentage at 0 rather
										// than dividing. The result is then clamped to 0..100.
										if (shotsFired > 0) {
											pct = shotsHit * 100 / shotsFired;
										}
										if (pct >= 100) {
											pct = 100;
										} else if (pct <= 0) {
											pct = 0;
										}
										drawTextRow(nextY, 207, new Prompt(String.valueOf(pct)), 1);
										drawStatusIcons(10, -1);
									}
									break;
								case 8:
									clearScreen(graphics);
									drawPagedText();
									break;
								case 9:
									// The banner box is as wide as the text plus 8 and 17 +
									// animOffset high, so it grows down from the top as the offset
									// rises from -17 to 0.
									if (animState != 0) {
										int boxW = TextRenderer.stringWidth(titleText) + 8;
										drawPanel(graphics, -1610612736, 128 - boxW >> 1, 0, boxW,
												17 + animOffset);
										graphics.setColor(0);
										graphics.drawRect(128 - boxW >> 1, 0, boxW, 17 + animOffset);
										TextRenderer.drawString(titleText, 64, 3 + animOffset + TextRenderer.getFontHeight(),
												33);
									}
									break;
								}
							}
							bitIndex++;
						}
					}
				}
				// The damage flash covers the map area after the overlays.
				damageEffect.draw(graphics);
				// Reached by the map screens even when backgroundDirty skips the map, so the fade is always
				// drawn last.
				drawFade(graphics);
				return;
			}
		} catch (Exception ex) {
			// a failed frame is skipped
		}
	}

    /**
     * Writes the game state in the order readSaveData reads it: the room's node id, hint bits,
     * timer, objective tree, goal texts, target, items, weapons, the player's state and position,
     * visited rooms and, outside mode 1, each room's state.
     */
    private static void writeSaveData(DataStream dataStream) {
        // This is the node id from the room's triple, not the room number, because beginMove
        // searches node ids.
        dataStream.writeByte(pathSteps[selectedLevel][currentRoom * 3]);

        dataStream.writeInt(doneFlags);
        dataStream.writeInt(flagSet);
        syncTimer(dataStream, true);
        syncState(dataStream, true);
        syncChoices(dataStream, true);
        dataStream.writeInt(targetId);
        dataStream.writeBytes(itemCounts, itemCounts.length);
        dataStream.writeInt(weaponMask);
        dataStream.writeInt(player.state);
        dataStream.writeInt(player.posX);
        dataStream.writeInt(player.posY);
        dataStream.writeByte(player.byteData[0]);
        dataStream.writeBytes(roomVisited, roomVisited.length);

        // Both writer and reader skip the room states when modeFlag is 1, so modeFlag must be the
        // same at save and load time.
        if (modeFlag != 1) {
            for (int i = 0; i < 10; i++) {
                if (roomStates[i] == null) {
                    dataStream.writeShort((short) 0);
                    continue;
                }

                byte[] binary = roomStates[i];

                // Each room state is a length short followed by that many bytes, with length 0 for
                // a room never saved.
                dataStream.writeShort((short) binary.length);
                dataStream.writeBytes(binary, binary.length);
            }
        }
    }

    /**
     * Reads a save in writeSaveData's order. The stored position becomes the player's start point,
     * which the next room load uses to place the player.
     */
    private static void readSaveData(DataStream dataStream) {
        pendingStep = dataStream.readByte();

        doneFlags = dataStream.readInt();
        flagSet = dataStream.readInt();
        syncTimer(dataStream, false);
        syncState(dataStream, false);
        syncChoices(dataStream, false);
        // setTarget searches targetTable, so loadLevel must have filled it first, as resumeLevel
        // does.
        setTarget(dataStream.readInt());
        dataStream.readBytes(itemCounts.length, itemCounts);
        weaponMask = dataStream.readInt();

        // A resumed level has no player yet, so one is made to take the saved state; the room load
        // keeps it because a player then exists.
        if (player == null) {
            player = newSprite(0);
        }

        player.setPlayerState(dataStream.readInt());
        playerStartX = dataStream.readInt();
        playerStartY = dataStream.readInt();
        playerStartDir = dataStream.readByte();
        roomVisited = dataStream.readBytes(10, new byte[10]);

        if (modeFlag != 1) {
            for (int i = 0; i < 10; i++) {
                short length = dataStream.readShort();

                if (length == 0) {
                    roomStates[i] = null;
                    continue;
                }

                roomStates[i] = dataStream.readBytes(length, new byte[length]);
            }
        }
    }

    /**
     * Forgets the saved level, the cleared levels and the resume node as well as all per-game
     * progress.
     */
    private static void resetSession() {
        savedLevel = -1;
        unlockedCount = 0;
        pendingStep = Integer.MIN_VALUE;

        resetDefaults();
    }

    /**
     * Clears per-game progress: hints, statistics, target, items, weapons, start point and room
     * states. savedLevel and the cleared-level bits stay.
     */
    private static void resetDefaults() {
        doneFlags = 0;
        flagSet = 0;
        elapsedMillis = 0;
        shotsFired = 0;
        shotsHit = 0;
        targetId = Integer.MIN_VALUE;
        targetRow = Integer.MIN_VALUE;
        targetX = Integer.MIN_VALUE;
        targetY = Integer.MIN_VALUE;

        clearBytes(itemCounts);

        weaponMask = 0;

        playerStartX = 0;
        playerStartY = 0;
        playerStartDir = 0;

        clearBytes(roomVisited);

        for (int i = 0; i < 10; i++) {
            roomStates[i] = null;
        }
    }

    /**
     * Writes the options record first, with savedLevel -1, so the continue rows disappear even if
     * deleting the store fails. Failures are ignored.
     */
    private static void deleteSaveStore() {
        try {
            savedLevel = -1;
            pendingStep = -1;

            accessRecord(0, true);
            RecordStore.deleteRecordStore(optionKeys[1]);
        }
        catch (Exception e) {
        }
    }

    // Record 0 holds the options, the other one the saved game.
    private static void accessRecord(int recordIndex, boolean isWrite) {
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore(optionKeys[recordIndex], true);

            // Each store keeps one record: a write replaces the first record found or adds one,
            // and a read takes the first.
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);

            if (isWrite) {
                DataStream dataStream = new DataStream();

                dataStream.setBuffer(new byte[6144]);
                // record format version
                dataStream.writeByte((byte) 2);

                switch (recordIndex) {
                    case 0:
                        // Options record after the version byte: the handle, the option bits,
                        // savedLevel, unlockedCount as a short and inputEnabled as 1 or 0. The
                        // handle and savedLevel are cut to a byte.
                        dataStream.writeByte((byte) resourceHandle);
                        dataStream.writeByte(optionFlags);
                        dataStream.writeByte((byte) savedLevel);
                        dataStream.writeShort((short) unlockedCount);

                        if (inputEnabled) {
                            dataStream.writeByte((byte) 1);
                        }
                        else {
                            dataStream.writeByte((byte) 0);
                        }
                        break;
                    default:
                        writeSaveData(dataStream);

                        // Writing the game record sets savedLevel to the current level, which
                        // makes the continue rows appear.
                        savedLevel = selectedLevel;
                        pendingStep = currentRoom;
                        break;
                }

                if (recordEnumeration.hasNextElement()) {
                    recordStore.setRecord(recordEnumeration.nextRecordId(), dataStream.buffer, 0, dataStream.length);
                }
                else {
                    recordStore.addRecord(dataStream.buffer, 0, dataStream.length);
                }

                dataStream.reset();

                System.gc();
            }
            else {
                // resourcesLoaded ends up true whether or not a record exists. It is false only while a
                // record is being decoded.
                resourcesLoaded = true;

                if (recordEnumeration.hasNextElement()) {
                    resourcesLoaded = false;

                    int nextRecordId = recordEnumeration.nextRecordId();
                    DataStream dataStream = new DataStream();

                    dataStream.setBuffer(recordStore.getRecord(nextRecordId));

                    // A record of another version is ignored, leaving the fields as they were.
                    if (dataStream.readByte() == 2) {
                        switch (recordIndex) {
                            case 0:
                                resourceHandle = dataStream.readByte();
                                optionFlags = dataStream.readByte();
                                savedLevel = dataStream.readByte();
                                unlockedCount = dataStream.readShort();

                                if (dataStream.readByte() == 1) {
                                    inputEnabled = true;
                                }
                                else {
                                    inputEnabled = false;
                                }
                                break;
                            default:
                                readSaveData(dataStream);
                                break;
                        }

                    }

                    dataStream.reset();

                    System.gc();

                    resourcesLoaded = true;
                }
            }

            recordEnumeration.destroy();
        }
        catch (Exception e) {
            // A read that throws resets the whole session, dropping any saved level; a failed
            // write changes nothing further.
            if (!isWrite) {
                resetSession();
            }
        }

        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Level-select games (modeFlag 1) keep their progress only in the 512-byte saveBuffer in
     * memory; writeSaveData leaves out the room states in that mode.
     */
    private static void saveOrLoad(boolean isSave) {
        if (isSave) {
            DataStream dataStream = new DataStream();

            dataStream.setBuffer(saveBuffer);

            writeSaveData(dataStream);

            dataStream.reset();
            System.gc();
        }
        else {
            DataStream dataStream = new DataStream();

            dataStream.setBuffer(saveBuffer);
            readSaveData(dataStream);
            System.gc();
        }
    }

    // Scrolls the 7x6 tile ring buffer, redrawing only the rows and columns that came into view.
    private static void updateScroll() {
        int delta;
        int count;
        int right;

        if (!backgroundDirty) {
            // A negative delta means the view now starts left of the ring's first column.
            if ((delta = offsetX - tileX * 24) < 0) {
                // Rounds up to whole columns: delta -5 gives 1 column and -25 gives 2. Seven or
                // more means the whole ring is stale, so it is rebuilt once instead.
                if ((count = (23 - delta) / 24) >= 7) {
                    backgroundDirty = true;
                }
                else {
                    // Columns step back. With subX 1 and count 2, subX becomes -1: buffer column 0
                    // gets map column tileX + 1, column 6 gets tileX, and subX wraps to 6.
                    tileX -= count;
                    subX -= count;

                    if (subX < 0) {
                        if ((right = count + subX) != 0) {
                            redrawColumns(0, right, tileX - subX);
                        }

                        redrawColumns(subX += 7, count - right, tileX);
                    }
                    else {
                        redrawColumns(subX, count, tileX);
                    }
                }
            }
            else if (delta > 40) {
                // The buffer is 7*24 = 168 pixels wide, so offsetX may run 40 pixels past its
                // first column before new columns are needed. delta 41 gives 1 column and 65
                // gives 2.
                if ((count = (delta - 40 + 23) / 24) >= 7) {
                    backgroundDirty = true;
                }
                else {
                    // Moving right past the buffer's last column wraps. With subX 5 and count 3,
                    // columns 5 and 6 get map columns tileX + 7 and tileX + 8, column 0 gets tileX
                    // + 9, and subX becomes 1.
                    if ((right = subX + count - 7) >= 0) {
                        redrawColumns(subX, 7 - subX, tileX + 7);

                        if (right != 0) {
                            redrawColumns(0, right, tileX + 7 + 7 - subX);
                        }

                        subX = right;
                    }
                    else {
                        redrawColumns(subX, count, tileX + 7);
                        subX += count;
                    }

                    tileX += count;
                }
            }
        }

        if (!backgroundDirty) {
            if ((delta = offsetY - tileY * 24) < 0) {
                // Rows work the same way, with 6 rows and 36 spare pixels (144 - 108).
                if ((count = (23 - delta) / 24) >= 6) {
                    backgroundDirty = true;
                }
                else {
                    tileY -= count;
                    subY -= count;

                    if (subY < 0) {
                        if ((right = count + subY) != 0) {
                            redrawRows(0, right, tileY - subY);
                        }

                        redrawRows(subY += 6, count - right, tileY);
                    }
                    else {
                        redrawRows(subY, count, tileY);
                    }
                }
            }
            else if (delta > 36) {
                if ((count = (delta - 36 + 23) / 24) >= 6) {
                    backgroundDirty = true;
                }
                else {
                    if ((right = subY + count - 6) >= 0) {
                        redrawRows(subY, 6 - subY, tileY + 6);

                        if (right != 0) {
                            redrawRows(0, right, tileY + 6 + 6 - subY);
                        }

                        subY = right;
                    }
                    else {
                        redrawRows(subY, count, tileY + 6);
                        subY += count;
                    }

                    tileY += count;
                }
            }
        }

        if (backgroundDirty) {
            backgroundDirty = false;

            // A rebuild keeps the 7 by 6 block inside the map: with 20 columns, tileX is at most
            // 13.
            if ((tileX = offsetX / 24) > mapColumns - 7) {
                tileX = mapColumns - 7;
            }

            if ((tileY = offsetY / 24) > mapRows - 6) {
                tileY = mapRows - 6;
            }

            subX = 0;
            subY = 0;

            drawTileBlock(0, 0, 7, 6, tileX, tileY);
        }
    }

    /**
     * Draws columnCount buffer columns from map column sourceColumn over the whole ring height.
     * When the ring wraps vertically (subY > 0), buffer rows 0 to subY - 1 hold map rows from
     * tileY + 6 - subY on, so the strip is drawn as two blocks.
     */
    private static void redrawColumns(final int bufferColumn, final int columnCount, final int sourceColumn) {
        if (subY <= 0) {
            drawTileBlock(bufferColumn, 0, columnCount, 6, sourceColumn, tileY);

            return;
        }

        drawTileBlock(bufferColumn, 0, columnCount, subY, sourceColumn, tileY + 6 - subY);
        drawTileBlock(bufferColumn, subY, columnCount, 6 - subY, sourceColumn, tileY);
    }

    /**
     * Row counterpart of redrawColumns: when subX > 0 the strip is split at buffer column subX,
     * and the left part holds map columns from tileX + 7 - subX on.
     */
    private static void redrawRows(final int bufferRow, final int rowCount, final int sourceRow) {
        if (subX <= 0) {
            drawTileBlock(0, bufferRow, 7, rowCount, tileX, sourceRow);

            return;
        }

        drawTileBlock(0, bufferRow, subX, rowCount, tileX + 7 - subX, sourceRow);
        drawTileBlock(subX, bufferRow, 7 - subX, rowCount, tileX, sourceRow);
    }

    /**
     * Draws a block of map tiles into the ring at a buffer cell, then draws into it the kind 3,
     * layer 0 actors that overlap the block, so they scroll with the map.
     */
    private static void drawTileBlock(final int bufferColumn, final int bufferRow, final int columnCount, final int rowCount, final int sourceColumn, final int sourceRow) {
        int bufferX = bufferColumn * 24;
        int bufferY = bufferRow * 24;
        int width = columnCount * 24;
        int height = rowCount * 24;
        int mapX = sourceColumn * 24;
        int mapY = sourceRow * 24;

        offscreenGraphics.setClip(bufferX, bufferY, width, height);

        Sprite.setGraphics(offscreenGraphics);

        // Single columns and single rows take simpler loops.
        if (columnCount == 1) {
            int bottom = bufferY + height;
            // Map tiles are row-major, so moving down one buffer row adds mapColumns to the index
            // and moving right adds 1.
            int tileIndex = sourceColumn + sourceRow * mapColumns;

            for (int y = bufferY; y < bottom; y += 24, tileIndex += mapColumns) {
                drawTile(tileIndex, bufferX, y);
            }
        }
        else if (rowCount == 1) {
            int right = bufferX + width;
            int tileIndex = sourceColumn + sourceRow * mapColumns;

            for (int x = bufferX; x < right; x += 24, ++tileIndex) {
                drawTile(tileIndex, x, bufferY);
            }
        }
        else {
            int right = bufferX + width;
            int bottom = bufferY + height;
            int rowStart = sourceColumn + sourceRow * mapColumns;

            for (int y = bufferY; y < bottom; y += 24, rowStart += mapColumns) {
                int tileIndex = rowStart;

                for (int x = bufferX; x < right; x += 24, ++tileIndex) {
                    drawTile(tileIndex, x, y);
                }
            }
        }

        final int savedOffsetX = offsetX;
        final int savedOffsetY = offsetY;

        // With offsetX set to the block's map x minus its buffer x, an actor drawn at map
        // coordinates lands at buffer coordinates. The real offsets come back below.
        offsetX = mapX - bufferX;
        offsetY = mapY - bufferY;

        for (int index = 0; index < actorCount; ++index) {
            Actor actor;

            if ((actor = actors[index]).drawLayer == 0 && actor.kind == 3) {
                final int[] hitBox = actor.getAreaRect();

                // Only actors with drawLayer 0 and kind 3 whose hit box overlaps the block's map
                // rectangle are drawn into the background buffer.
                if (mapX + width >= hitBox[0] && mapX <= hitBox[2] && mapY + height >= hitBox[1] && mapY <= hitBox[3]) {
                    actor.draw(offscreenGraphics);
                }
            }
        }

        offsetX = savedOffsetX;
        offsetY = savedOffsetY;
    }

    /**
     * Draws one map cell at buffer pixel x, y.
     */
    private static void drawTile(final int tileIndex, final int x, final int y) {
        int offset;

        // tileMap holds two bytes per tile: a frame index, then flag bits. Indexes outside it
        // draw nothing.
        if ((offset = tileIndex << 1) < 0 || offset >= tileMap.length) {
            return;
        }

        int type;

        if ((type = (tileMap[offset] & 0xFF)) == 255) {
            return;
        }

        short frame;

        if ((frame = tileTypes[type]) < 0) {
            offscreenGraphics.setColor(0);
            offscreenGraphics.fillRect(x, y, 24, 24);
            return;
        }

        // Bit 2 of the tile flags swaps which of bits 0 and 1 shifts the tile horizontally.
        final int tileFlags = tileMap[offset + 1] & 0xFF;
        int dy = 0;
        int dx = 0;

        // Flags 5 (bits 0 and 2) give dy 24 and dx 24; flags 1 give only dx 24. The shifts come
        // with the same flags passed to drawFrame.
        if ((tileFlags & 0x4) != 0x0) {
            if ((tileFlags & 0x1) != 0x0) {
                dy = 24;
            }

            if ((tileFlags & 0x2) == 0x0) {
                dx = 24;
            }
        }
        else {
            if ((tileFlags & 0x1) != 0x0) {
                dx = 24;
            }

            if ((tileFlags & 0x2) != 0x0) {
                dy = 24;
            }
        }

        sprites[tilesetSprite].drawFrame(frame, x + dx, y + dy, tileFlags);
    }

    /**
     * Moves the view to x, y, but by at most 24 pixels per axis per call.
     */
    private static void clampCamera(int x, int y) {
        if (x > offsetX + 24) {
            x = offsetX + 24;
        }

        if (x < offsetX - 24) {
            x = offsetX - 24;
        }

        if (y > offsetY + 24) {
            y = offsetY + 24;
        }

        if (y < offsetY - 24) {
            y = offsetY - 24;
        }

        offsetX = x;
        offsetY = y;
    }

    /**
     * Clamps the view origin to 0 through maxScrollX and maxScrollY. The result is kept both as the
     * scroll position and as the easing target.
     */
    private static void setViewOrigin(final int x, final int y) {
        int clampedX;

        if ((clampedX = x) < 0) {
            clampedX = 0;
        }

        if (clampedX > maxScrollX) {
            clampedX = maxScrollX;
        }

        int clampedY;

        if ((clampedY = y) < 0) {
            clampedY = 0;
        }

        if (clampedY > maxScrollY) {
            clampedY = maxScrollY;
        }

        targetScrollX = (scrollX = clampedX);
        targetScrollY = (scrollY = clampedY);
    }

    /**
     * With followPlayer, snaps the view to the point updateCamera mode 0 aims at: 24 pixels above
     * the player plus 32 pixels times DIRECTION_DX and 18 times DIRECTION_DY, centred at (64, 54)
     * of the view. Either way it picks camera mode 5 in play mode 1, and 0 otherwise.
     */
    private static void centerCamera(final boolean followPlayer) {
        if (followPlayer) {
            final byte direction = player.byteData[0];

            focusX = player.posX;
            focusY = player.posY - 24;
            setViewOrigin(focusX + (Actor.DIRECTION_DX[direction] << 5) - 64, focusY + Actor.DIRECTION_DY[direction] * 18 - 54);
            offsetX = targetScrollX;
            offsetY = targetScrollY;
        }

        if (currentMode == 1) {
            cameraMode = 5;
        }
        else {
            cameraMode = 0;
        }
    }

    /**
     * Snaps the view centre to x, y and selects camera mode 2, which updateCamera leaves alone, so
     * the view stays there.
     */
    private static void centerOn(final int x, final int y) {
        focusX = 0;
        focusY = 0;

        setViewOrigin(x - 64, y - 54);
        offsetX = targetScrollX;
        offsetY = targetScrollY;
        cameraMode = 2;
    }

    private static void updateCamera() {
        switch (cameraMode) {
            case 0:
                if (player != null) {
                    final byte direction = player.byteData[0];

                    focusX = player.posX;
                    focusY = player.posY - 24;

                    setViewOrigin(focusX + (Actor.DIRECTION_DX[direction] << 5) - 64, focusY + Actor.DIRECTION_DY[direction] * 18 - 54);

                    // The camera eases a quarter of the way toward its target each frame. stepX and stepY
                    // are the step for this frame.
                    final int stepX = (3 * offsetX + targetScrollX >> 2) - offsetX;
                    final int stepY = (3 * offsetY + targetScrollY >> 2) - offsetY;

                    // A step more than twice the last one restarts the ramp. easeSteps counts up
                    // to 10 and the move is stepX * easeSteps / 10, so a step of 20 moves 6 pixels
                    // on the third frame.
                    if (Math.abs(lastStepX) << 1 < Math.abs(stepX) || Math.abs(lastStepY) << 1 < Math.abs(stepY)) {
                        easeSteps = 0;
                    }

                    if (easeSteps < 10) {
                        ++easeSteps;
                    }

                    int nextX;
                    int nextY;

                    if (easeSteps >= 10) {
                        nextX = offsetX + stepX;
                        nextY = offsetY + stepY;
                    }
                    else {
                        nextX = offsetX + stepX * easeSteps / 10;
                        nextY = offsetY + stepY * easeSteps / 10;
                    }

                    lastStepX = stepX;
                    lastStepY = stepY;

                    clampCamera(nextX, nextY);
                }
                break;
            case 3:
                // Mode 3 eases a quarter of the way each frame towards a point 24 pixels above
                // focusActor, plus the script's offsets.
                focusX = focusActor.posX;
                focusY = focusActor.posY - 24;

                setViewOrigin(focusX + focusOffsetX - 64, focusY + focusOffsetY - 54);
                clampCamera(3 * offsetX + targetScrollX >> 2, 3 * offsetY + targetScrollY >> 2);
                break;
            case 5:
                if (player != null) {
                    // Mode 5 aims at the midpoint of the player and the selected actor while that
                    // actor is in view in mode 1, and at the player otherwise, with the view
                    // centre at (64, 48).
                    if (currentMode == 1 && selectedActor != null && selectedActor.isInView()) {
                        focusX = player.posX + selectedActor.posX >> 1;
                        focusY = player.posY + selectedActor.posY >> 1;

                        final Sprite sprite = sprites[player.spriteSet];

                        int sequence;

                        if ((sequence = player.animSequence) <= 0) {
                            sequence = 4;
                        }

                        final short firstFrame = sprite.sequenceStarts[sequence];

                        sprite.computeBounds(sprite.sequenceFrames[firstFrame] & 0xFF, player.posX, player.posY, player.flags);


                        // When the player is above the partner, the vertical focus uses the
                        // player's frame top from bounds, which is read after the computeBounds
                        // call just above.
                        if (player.posY < selectedActor.posY) {
                            focusY = Sprite.bounds[1] - 11 + selectedActor.posY >> 1;
                        }
                    }
                    else {
                        focusX = player.posX;
                        focusY = player.posY;
                    }

                    setViewOrigin(focusX - 64, focusY - 48);
                    clampCamera(3 * offsetX + targetScrollX >> 2, 3 * offsetY + targetScrollY >> 2);
                }
                break;
        }
    }

    /**
     * Gives a new level an empty list of 128 entries.
     */
    private static void initSprites() {
        actors = new Actor[128];
        actorCount = (firstInteractiveActor = (firstActiveActor = 0));
    }

    /**
     * Drops the list and every actor reference. addSprite cannot be used until initSprites runs
     * again.
     */
    private static void clearSprites() {
        actors = null;
        player = (selectedActor = (hudActor = (markerActor = null)));
        actorCount = (firstInteractiveActor = (firstActiveActor = 0));
    }

    static Actor newSprite(final int type) {
        return new Actor(type);
    }

    /**
     * Appends actor and returns its index, or returns -1 and drops the actor when 128 are already
     * present.
     */
    static int addSprite(final Actor actor) {
        if (actorCount >= 128) {
            return -1;
        }

        final int index;

        actors[index = GameMain.actorCount] = actor;
        ++GameMain.actorCount;

        if (maxSpriteId <= actor.id) {
            maxSpriteId = actor.id + 1;
        }

        return index;
    }

    static void removeSprite(final Actor actor) {
        for (int i = 0; i < actorCount; ++i) {
            if (actors[i].target != null && actors[i].target == actor) {
                actors[i].target = null;
            }

            if (actors[i] == actor) {
                if (selectedActor == actors[i]) {
                    actors[i].showInteraction(false);
                    selectedActor = null;
                }

                actors[i] = null;

                // Removal moves the last actor into the freed slot, so list order is not
                // preserved. i steps back so the moved actor's target is checked too.
                --actorCount;
                actors[i] = actors[actorCount];
                actors[actorCount] = null;
                --i;
            }
        }
    }

    /**
     * Id 16000 names the player, even when the player is not in the list, and negative ids find
     * nothing. The search runs from the end, so when ids repeat the newest actor wins.
     */
    public static Actor findSpriteById(final int id) {
        if (id == 16000) {
            return player;
        }

        if (id < 0) {
            return null;
        }

        for (int i = actorCount - 1; i >= 0; --i) {
            if (actors[i].id == id) {
                return actors[i];
            }
        }

        return null;
    }

    /**
     * Adds an actor of type with a fresh id in draw layer 0 and returns the id, or -1 when the
     * list is full. addSprite raises maxSpriteId past the new id, so the next id differs.
     */
    static int createSprite(final int type) {
        final int id = maxSpriteId;
        final Actor actor;

        (actor = newSprite(type)).id = id;
        actor.drawLayer = 0;

        if (addSprite(actor) >= 0) {
            return id;
        }

        return -1;
    }

    /**
     * Takes the carried-over actors out of the list. The room load does this before saving a room,
     * so they are not stored in it.
     */
    private static void removeAllSprites() {
        for (int i = 0; i < deferredActorCount; ++i) {
            if (deferredActors[i] != null) {
                removeSprite(deferredActors[i]);
            }
        }
    }

    /**
     * Draws the full-screen frame: black bands at top and bottom, a translucent middle, separator
     * lines at y 28 and 118, the title unless it is Integer.MIN_VALUE, and the soft-key icons.
     */
    private static void drawFrame(final Graphics graphics, final int titleId, final int leftIcon, final int rightIcon) {
        drawPanel(graphics, -16777216, 0, 0, 128, 28);
        drawPanel(graphics, -1610612736, 0, 28, 128, 90);
        drawPanel(graphics, -16777216, 0, 118, 128, 28);

        sprites[2].drawFrame(0, 64, 28, 0);
        sprites[2].drawFrame(0, 64, 118, 0);

        if (titleId != Integer.MIN_VALUE) {
            TextRenderer.setFont(activeFont);
            drawGlyph(titleId, 64, 15, 1);
        }

        drawStatusIcons(leftIcon, rightIcon);
    }

    /**
     * Draws frames of sprite set 13 at y 114: leftIcon at x 0 and rightIcon at x 113. -1 skips
     * that side.
     */
    private static void drawStatusIcons(final int leftIcon, final int rightIcon) {
        final Sprite sprite = sprites[13];
        int rightX = 0;

        if (rightIcon != -1) {
            rightX = 113;
        }

        if (leftIcon != -1) {
            sprite.drawFrame(leftIcon, 0, 114, 0);
        }

        if (rightIcon != -1) {
            sprite.drawFrame(rightIcon, rightX, 114, 0);
        }
    }

    /**
     * Turns on overlay layer bit. On screen 14 a second layer from 0x1FD is refused, so handlers
     * clear their own bit first, which returns to prevScreen and lets the new bit in. Layer 2
     * starts on its first row, and layer 3 resets its tab and rebuilds its item list.
     */
    private static void setFlag(final int bit) {
        int mask = 0;

        // Bit -1 gives an empty mask: the call then only marks the strip dirty and records
        // prevScreen.
        if (bit != -1) {
            mask = 1 << bit;
        }

        if ((overlayFlags & mask) != 0x0) {
            return;
        }

        hudDirty = true;

        if (currentScreen == 14) {
            if ((mask & 0x1FD) != 0x0) {
                return;
            }
        }
        else if (currentScreen == 11) {
            prevScreen = 13;
        }
        else {
            prevScreen = currentScreen;
        }

        overlayFlags |= mask;

        if ((mask & 0x1FD) != 0x0) {
            setScene(14);
        }

        if (bit == 2) {
            optionIndex = 0;
        }

        if (bit == 3) {
            sliderValue = (sliderPrev = 0);
            itemCount = (itemScroll = visibleItems = (frameTick = (itemCursor = 0)));

            resetItemSelection();
        }

        nextMenuIndex = 1;
    }

    /**
     * Turns off layer bit. Clearing the banner resets its slide, and clearing the last layer in
     * 0x1FD goes back to prevScreen.
     */
    private static void clearFlag(final int bit) {
        final int mask = 1 << bit;

        if ((overlayFlags & mask) == 0x0) {
            return;
        }

        overlayFlags &= ~mask;

        if (bit == 9) {
            animOffset = -17;
            animState = 0;
        }

        if ((mask & 0x1FD) != 0x0 && (overlayFlags & 0x1FD) == 0x0) {
            setScene(prevScreen);
        }
    }

    // Each set bit of overlayFlags is an active layer; the bit index selects its handler.
    private static void handleInput() {
        int bits = GameMain.overlayFlags;
        int bitIndex = 0;
        if (bits == 0 && GameMain.currentScreen == 13) {
            handleHudInput();
            return;
        }
        // bits is a local copy, so layers set or cleared by a handler during this pass are only
        // seen on the next call. Layers run lowest bit first, and bitIndex must advance in step
        // with the shift so that case N handles bit N.
        for (; bits != 0; bits >>= 1) {
            if ((bits & 0x1) != 0x0) {
                switch (bitIndex) {
                    case 0: {
                        GameMain.hudDirty = true;
                        // The single box pages forward on confirm and closes through
                        // confirmSelection on its last page. A question's cancel pages back, or
                        // answers on the last page. Clearing the held bit keeps a held key from
                        // turning a page on every frame.
                        if (lastLayer == 1) {
                            if (GameMain.hasFlag(GameMain.confirmMask)) {
                                setChoice(1);
                                GameMain.heldKeys &= ~GameMain.confirmMask;
                                if (cellIndex < cellCount - 1) {
                                    ++cellIndex;
                                    break;
                                }
                                GameMain.confirmSelection();
                                break;
                            }
                            if (GameMain.hasFlag(GameMain.cancelMask) && choiceMode == 1) {
                                setChoice(0);
                                GameMain.heldKeys &= ~GameMain.cancelMask;
                                if (cellIndex >= cellCount - 1) {
                                    GameMain.confirmSelection();
                                    break;
                                }
                                if (cellIndex > 0) {
                                    --cellIndex;
                                }
                            }
                            break;
                        }
                        int cur;
                        int total;
                        // The two-panel dialog pages its active panel the same way.
                        if (lastLayer == 0) {
                            cur = menuIndex;
                            total = menuCount;
                        }
                        else {
                            cur = altIndex;
                            total = altCount;
                        }
                        if (GameMain.hasFlag(GameMain.confirmMask)) {
                            GameMain.resetInput(0);
                            setChoice(1);
                            if (cur < total - 1) {
                                ++cur;
                            }
                            else {
                                GameMain.confirmSelection();
                                GameMain.needsRedraw = true;
                            }
                        }
                        else if (GameMain.hasFlag(GameMain.cancelMask)) {
                            setChoice(0);
                            GameMain.heldKeys &= ~GameMain.cancelMask;
                            if (choiceMode == 1 && cur >= total - 1) {
                                GameMain.confirmSelection();
                            }
                            else if (cur > 0) {
                                --cur;
                            }
                        }
                        if (lastLayer == 0) {
                            menuIndex = cur;
                            break;
                        }
                        altIndex = cur;
                        break;
                    }
                    case 1: {
                        handleHudInput();
                        break;
                    }
                    case 2: {
                        GameMain.paused = true;
                        // Keys in 33283 move the row, those also in 513 upwards, wrapping through
                        // the four rows.
                        if (GameMain.hasReleasedFlag(33283)) {
                            GameMain.optionIndex = (GameMain.optionIndex + (GameMain.hasReleasedFlag(513) ? -1 : 1) + GameMain.optionIds.length) % GameMain.optionIds.length;
                            break;
                        }
                        // Backing out of the pause layer brings the status strip back when play
                        // was paused.
                        if (GameMain.hasPressedFlag(8912960)) {
                            GameMain.clearFlag(2);
                            if (GameMain.prevScreen == 13) {
                                GameMain.setFlag(1);
                            }
                            GameMain.paused = false;
                            break;
                        }
                        // Each row swaps the pause layer for another: 117 opens layer 5, 118 layer
                        // 4 with the info text and 129 layer 6, while 123 resumes play.
                        if (GameMain.hasPressedFlag(32) || GameMain.hasFlag(4112)) {
                            GameMain.resetInput(0);
                            switch (GameMain.optionIds[GameMain.optionIndex]) {
                                case 117: {
                                    GameMain.clearFlag(2);
                                    GameMain.setFlag(5);
                                    break;
                                }
                                case 118: {
                                    GameMain.clearFlag(2);
                                    GameMain.setFlag(4);
                                    GameMain.showGameInfo();
                                    break;
                                }
                                case 123: {
                                    GameMain.clearFlag(2);
                                    if (GameMain.prevScreen == 13) {
                                        GameMain.setFlag(1);
                                    }
                                    GameMain.paused = false;
                                    break;
                                }
                                case 129: {
                                    GameMain.clearFlag(2);
                                    GameMain.setFlag(6);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Keys in 2052 and keys in 8200 both toggle the tab between 1 and 0, and
                        // the item list is rebuilt when tab 1 is chosen.
                        if (GameMain.hasPressedFlag(2052)) {
                            GameMain.resetInput(0);
                            if (GameMain.sliderValue > 0) {
                                GameMain.sliderValue = GameMain.sliderPrev - 1;
                            }
                            else if (GameMain.sliderValue == 0) {
                                GameMain.sliderValue = 1;
                            }
                            GameMain.sliderPrev = GameMain.sliderValue;
                            GameMain.resetItemSelection();
                        }
                        else if (GameMain.hasPressedFlag(8200)) {
                            GameMain.resetInput(0);
                            if (GameMain.sliderValue <= 0) {
                                GameMain.sliderValue = GameMain.sliderPrev + 1;
                            }
                            else if (GameMain.sliderValue == 1) {
                                GameMain.sliderValue = 0;
                            }
                            GameMain.sliderPrev = GameMain.sliderValue;
                            GameMain.resetItemSelection();
                        }
                        if (GameMain.sliderValue == 1) {
                            if (GameMain.itemDetailShown) {
                                if (GameMain.hasPressedFlag(8912960)) {
                                    GameMain.itemDetailShown = false;
                                }
                            }
                            else if (GameMain.itemCount > 0) {
                                if (GameMain.hasPressedFlag(4112)) {
                                    if (canUseItem(GameMain.itemIds[GameMain.itemCursor])) {
                                        applyItemEffect(GameMain.itemIds[GameMain.itemCursor]);
                                        // Once that item's count reaches 0 it is removed from the
                                        // list by rebuilding itemIds, and the cursor and the
                                        // window go back to the top.
                                        if (GameMain.itemCounts[GameMain.itemIds[GameMain.itemCursor]] <= 0) {
                                            resetItemSelection();
                                        }
                                    }
                                }
                                else if (GameMain.hasPressedFlag(32770)) {
                                    // The cursor stops at the last item. The visible window
                                    // scrolls down once the cursor reaches itemScroll +
                                    // visibleItems.
                                    if (GameMain.itemCursor < GameMain.itemCount - 1 && ++GameMain.itemCursor >= GameMain.visibleItems && GameMain.itemCursor == GameMain.itemScroll + GameMain.visibleItems) {
                                        ++GameMain.itemScroll;
                                    }
                                }
                                else if (GameMain.hasPressedFlag(513)) {
                                    if (GameMain.itemCursor > 0 && --GameMain.itemCursor < GameMain.itemScroll) {
                                        --GameMain.itemScroll;
                                    }
                                }
                                else if (GameMain.hasPressedFlag(8912960)) {
                                    GameMain.clearFlag(3);
                                    GameMain.setFlag(1);
                                }
                                else if (GameMain.hasPressedFlag(32) && GameMain.itemIds[GameMain.itemCursor] <= 2) {
                                    GameMain.itemDetailShown = true;
                                }
                            }
                        }
                        else if (GameMain.hasPressedFlag(32770)) {
                            // On the goal tab the cursor only stays within the item count.
                            if (GameMain.itemCursor >= GameMain.itemCount - 1) {
                                GameMain.itemCursor = GameMain.itemCount - 1;
                            }
                            else {
                                ++GameMain.itemCursor;
                            }
                        }
                        else if (GameMain.hasPressedFlag(513)) {
                            if (GameMain.itemCursor > 0) {
                                --GameMain.itemCursor;
                            }
                            else {
                                GameMain.itemCursor = 0;
                            }
                        }
                        else if (GameMain.hasPressedFlag(8912960)) {
                            GameMain.clearFlag(3);
                            GameMain.setFlag(1);
                        }
                        // Cycles frameTick over the frame count of animation 0 of sprite set 11.
                        ++GameMain.frameTick;
                        GameMain.frameTick %= GameMain.sprites[11].getFrameCount(0);
                        break;
                    }
                    case 4: {
                        if (GameMain.hasReleasedFlag(8912960)) {
                            GameMain.resetInput(0);
                            GameMain.clearFlag(4);
                            GameMain.setFlag(2);
                        }
                        scrollList();
                        break;
                    }
                    case 5: {
                        if (GameMain.hasReleasedFlag(8912960)) {
                            accessRecord(0, true);
                            GameMain.resetInput(0);
                            GameMain.menuCursor = 0;
                            GameMain.clearFlag(5);
                            GameMain.setFlag(2);
                        }
                        GameMain.updateOptionsMenu();
                        break;
                    }
                    case 6: {
                        // Key 32 leaves the game for the main menu, with its top menu selected;
                        // screen 23 reloads the menu's sprite sets first.
                        if (GameMain.hasReleasedFlag(32)) {
                            GameMain.setScene(23);
                            GameMain.paused = false;
                            GameMain.menuLevel = -1;
                            GameMain.actionKind[++GameMain.menuLevel] = 0;
                        }
                        else if (GameMain.hasReleasedFlag(8912960)) {
                            GameMain.resetInput(0);
                            GameMain.menuCursor = 0;
                            GameMain.clearFlag(6);
                            GameMain.setFlag(2);
                        }
                        break;
                    }
                    case 7: {
                        // transitionCounter counts the fade up to 10 frames before a key can end it.
                        if (GameMain.transitionCounter < 10) {
                            ++GameMain.transitionCounter;
                        }
                        else if (GameMain.hasFlag(4144)) {
                            GameMain.clearFlag(7);
                            if (GameMain.modeFlag == 0) {
                                // Finishing level 3 deletes the saved game and opens menu kind 1
                                // on row 1. Other levels free the room data and start the next
                                // level.
                                if (GameMain.selectedLevel == 3) {
                                    deleteSaveStore();
                                    GameMain.setScene(23);
                                    GameMain.menuLevel = 0;
                                    GameMain.actionKind[++GameMain.menuLevel] = 1;
                                    GameMain.actionTarget[GameMain.menuLevel] = 1;
                                }
                                else {
                                    clearFrameCache();
                                    clearTree();
                                    GameMain.clearSprites();
                                    GameMain.tileMap = null;
                                    GameMain.tileTypes = null;
                                    GameMain.collisionMap = null;
                                    System.gc();
                                    GameMain.startLevel(GameMain.selectedLevel + 1);
                                }
                            }
                            else {
                                // A level-select game returns to the level select.
                                GameMain.setScene(23);
                                GameMain.menuLevel = 0;
                                GameMain.actionKind[++GameMain.menuLevel] = 2;
                                GameMain.actionTarget[GameMain.menuLevel] = 0;
                            }
                        }
                        break;
                    }
                    case 8: {
                        if (GameMain.hasReleasedFlag(32)) {
                            GameMain.clearFlag(8);
                            startFade(false, 13);
                        }
                        updatePagedText();
                        break;
                    }
                    case 9: {
                        // The banner slides 4 pixels a frame: -17, -13, -9, -5, -1, 3, then it is
                        // set to 0 and held for 30 frames, then slid back up to -17, where bit 9
                        // is cleared.
                        switch (GameMain.animState) {
                            case 1: {
                                if (GameMain.animOffset < 0) {
                                    GameMain.animOffset += 4;
                                }
                                else {
                                    GameMain.animOffset = 0;
                                    GameMain.animState = 2;
                                    GameMain.animTick = 0;
                                }
                                break;
                            }
                            case 2: {
                                if (GameMain.animTick >= 30) {
                                    GameMain.animState = 3;
                                }
                                break;
                            }
                            case 3: {
                                if (GameMain.animOffset > -17) {
                                    GameMain.animOffset -= 4;
                                }
                                else {
                                    GameMain.animOffset = -17;
                                    GameMain.animState = 0;
                                    GameMain.clearFlag(9);
                                }
                                break;
                            }
                        }
                        ++GameMain.animTick;
                        break;
                    }
                }
            }
            ++bitIndex;
        }
    }

    /**
     * Writes or reads the three goal-text values in order.
     */
    private static void syncChoices(final DataStream stream, final boolean save) {
        for (int i = 0; i < GameMain.choiceValues.length; ++i) {
            if (save) {
                stream.writeShort(GameMain.choiceValues[i]);
            }
            else {
                GameMain.choiceValues[i] = stream.readShort();
            }
        }
    }

    static int itemNameId(final int item) {
        return item + 194;
    }

    /**
     * itemCounts is byte-typed, so a sum above 127 wraps negative and is then clamped to 0. Only
     * increases raise event type 1.
     */
    static void addItems(final int item, final int delta) {
        GameMain.itemCounts[item] += delta;
        if (GameMain.itemCounts[item] < 0) {
            GameMain.itemCounts[item] = 0;
        }
        if (delta > 0) {
            GameMain.eventType = 1;
            GameMain.eventId = item;
            handleEvent(1, item, -1);
        }
    }

    /**
     * Heading text of an item id for the two-panel dialog, or Integer.MIN_VALUE when it has none,
     * which paint skips.
     */
    private static int itemTextId(final int item) {
        switch (item) {
            case -1: {
                return Integer.MIN_VALUE;
            }
            case 1: {
                return 99;
            }
            case 2: {
                return 101;
            }
            case 3: {
                return 100;
            }
            case 5: {
                return 102;
            }
            case 7: {
                return 103;
            }
            case 12: {
                return 106;
            }
            case 13: {
                return 107;
            }
            case 17: {
                return 108;
            }
            case 20: {
                return 109;
            }
            case 21: {
                return 110;
            }
            case 22: {
                return 104;
            }
            default: {
                return Integer.MIN_VALUE;
            }
        }
    }

    /**
     * Closes the dialog and opens nextMenuIndex. For a question in dialog mode 1 it then either
     * reloads the level on confirm or goes to screen 23.
     */
    private static void confirmSelection() {
        clearFlag(0);
        setFlag(GameMain.nextMenuIndex);
        if (choiceMode == 1 && subMode == 1) {
            if (choiceResult == 1) {
                stopSound();
                GameMain.levelLoaded = true;
                resumeLevel(GameMain.selectedLevel);
                return;
            }
            GameMain.setScene(23);
        }
    }

    /**
     * Opens a dialog showing text textId. dialogMode stays in subMode for confirmSelection to
     * read.
     */
    static void openMenuWithValue(final int textId, final int layer, final int meter, final int answerMode, final int dialogMode) {
        subMode = dialogMode;
        openMenu(TextRenderer.getString(textId, null), layer, meter, answerMode);
    }

    /**
     * Opens a plain single-box dialog: layer 1 with answer mode 0.
     */
    static void openMenu(final Prompt text, final int layer, final int meter) {
        openMenu(text, 1, meter, 0);
    }

    /**
     * Sets up a dialog. Layer 1 is the single box, paged by the lines that fit under the meter;
     * layers 0 and 2 are the two panels, each paged on its own.
     */
    private static void openMenu(final Prompt text, final int layer, final int meter, final int choiceMode) {
        resetInput(0);
        overlayVisible = false;
        clearFlag(1);
        setFlag(0);
        GameMain.choiceMode = choiceMode;
        // Plain messages confirm with key 32 in the box and with 4144 in the panels, and cancel
        // with 2048. Questions confirm with 32 and cancel with 8912960.
        switch (GameMain.choiceMode) {
            case 0: {
                if (layer == 1) {
                    GameMain.confirmMask = 32;
                    GameMain.cancelMask = 2048;
                    break;
                }
                GameMain.confirmMask = 4144;
                GameMain.cancelMask = 2048;
                break;
            }
            case 1: {
                GameMain.confirmMask = 32;
                GameMain.cancelMask = 8912960;
                break;
            }
        }
        if (layer == 1) {
            GameMain.meterValue = meter;
            int areaHeight = 57;
            // A meter line takes one font height plus 5 pixels from the box.
            if (GameMain.meterValue != Integer.MIN_VALUE) {
                TextRenderer.setFont(GameMain.activeFont);
                areaHeight = 57 - (TextRenderer.getFontHeight() + 5);
            }
            TextRenderer.setFont(GameMain.mainFont);
            final int fontHeight = TextRenderer.getFontHeight();
            GameMain.scratchText = text;
            final short lineCount;
            // Lines per page is the number of font rows that fit in 57 px, minus one row, and
            // cellCount rounds up. For example, with 12 px rows: (57 - 12) / 12 = 3 per page, and 7
            // lines give (7 + 2) / 3 = 3 pages.
            GameMain.cellWidth = Math.min(lineCount = (GameMain.lineBuf = TextRenderer.wrapLines(text, 128))[0], (areaHeight - fontHeight) / fontHeight);
            GameMain.cellCount = (lineCount + GameMain.cellWidth - 1) / GameMain.cellWidth;
            GameMain.cellIndex = 0;
            GameMain.lastLayer = 1;
            return;
        }
        if (layer == 0) {
            GameMain.listText = text;
        }
        else {
            GameMain.listText2 = text;
        }
        TextRenderer.setFont(GameMain.mainFont);
        final int fontHeight = TextRenderer.getFontHeight();
        final short[] lines = TextRenderer.wrapLines(text, 124);
        if (layer == 0) {
            GameMain.listValues = lines;
        }
        else {
            GameMain.listValues2 = lines;
        }
        final short lineCount = lines[0];
        int perPage = 0;
        int pages = 0;
        if (lineCount > 0) {
            // Two-panel pages hold (41 - font height) / font height lines: with 12-pixel rows that
            // is 2, and 5 lines make 3 pages.
            perPage = Math.min(lineCount, (41 - fontHeight) / fontHeight);
            pages = (lineCount + perPage - 1) / perPage;
        }
        if (layer == 0) {
            GameMain.menuPerPage = perPage;
            GameMain.menuIndex = 0;
            GameMain.menuCount = pages;
        }
        else if (layer == 2) {
            GameMain.altPerRow = perPage;
            GameMain.altIndex = 0;
            GameMain.altCount = pages;
        }
        GameMain.lastLayer = layer;
    }

    private static void setChoice(final int choiceResult) {
        if (choiceMode == 1) {
            GameMain.choiceResult = choiceResult;
        }
    }

    /**
     * Shows "label count / total" in the banner (layer 9) and starts it sliding in.
     */
    private static void showCounter(final int textId, final int count, final int total) {
        final Prompt label = new Prompt();
        TextRenderer.getString(textId, label);
        final Prompt title = new Prompt(label.length() + 10);
        title.append(label);
        title.append(" ");
        title.append(count);
        title.append(" / ");
        title.append(total);
        setFlag(9);
        GameMain.titleText = title;
        GameMain.animState = 1;
    }

    /**
     * Replaces the hint with text textId, or clears it for -1.
     */
    static void showHintById(final int textId, final int actionBits) {
        GameMain.hudDirty = true;
        GameMain.hintText = null;
        if (textId != -1) {
            showHint(TextRenderer.getString(textId, null), actionBits);
        }
    }

    static void showHint(final Prompt text, final int actionBits) {
        GameMain.hintText = null;
        GameMain.hudDirty = true;
        if (text != null) {
            GameMain.hintText = text;
            hintActions = actionBits;
            // The hint's second text is string 169 plus the lowest set bit of actionBits.
            TextRenderer.getString(169 + lowestSetBit(GameMain.hintActions), GameMain.hintText2);
        }
    }

    /**
     * Keys of the status strip: 8912960 opens the pause layer, 32 the item layer, and releasing
     * 4112 performs the hint action. Then the action strip slides.
     */
    private static void handleHudInput() {
        if (!GameMain.keepRunning) {
            if (GameMain.hasPressedFlag(8912960)) {
                GameMain.clearFlag(1);
                GameMain.setFlag(2);
            }
            else if (GameMain.hasPressedFlag(32)) {
                GameMain.clearFlag(1);
                GameMain.setFlag(3);
            }
            else if (GameMain.hintText != null && GameMain.hintActions != 0 && GameMain.hasReleasedFlag(4112) && GameMain.selectedActor != null && GameMain.selectedActor.kind != 12 && GameMain.player.state != 3 && GameMain.player.state != 6 && GameMain.player.state != 4 && GameMain.player.state != 5 && GameMain.player.state != 7) {
                GameMain.player.performAction(lowestSetBit(GameMain.hintActions));
            }
            switch (GameMain.menuState) {
                case 1: {
                    // Sliding in moves 9 pixels a frame: -29, -20, -11, -2, 7, then it is set to 0
                    // and shown.
                    if (GameMain.menuTimer < 0) {
                        GameMain.menuTimer += 9;
                    }
                    else {
                        GameMain.menuTimer = 0;
                        setMenuState(2);
                    }
                    // Releasing key 131072 uses the action shown. State 3 lasts one frame.
                    if (GameMain.hasReleasedFlag(131072)) {
                        setMenuState(3);
                        return;
                    }
                    break;
                }
                case 2: {
                    if (GameMain.hasReleasedFlag(131072)) {
                        setMenuState(3);
                        return;
                    }
                    break;
                }
                case 3: {
                    setMenuState(2);
                    break;
                }
                case 4: {
                    // Sliding out ends at -29, and a waiting choice then slides in.
                    if (GameMain.menuTimer > -29) {
                        GameMain.menuTimer -= 9;
                        return;
                    }
                    GameMain.menuTimer = -29;
                    setMenuState(0);
                    if (GameMain.pendingMenuItem != -1) {
                        setMenuState(1);
                        GameMain.menuChoice = GameMain.pendingMenuItem;
                        GameMain.pendingMenuItem = -1;
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Empties the action strip.
     */
    private static void resetMenu() {
        GameMain.menuChoice = -1;
        GameMain.menuItemPriority = 0;
        GameMain.pendingMenuItem = -1;
        GameMain.menuState = 0;
        GameMain.menuTimer = -29;
    }

    /**
     * Shows (show 1) or hides a strip action. A different action replaces the one shown only with
     * a priority at least as high: the old one slides out (state 4) and the new one waits in
     * pendingMenuItem.
     */
    private static void updateMenuSelection(final int choice, final int show, final int priority) {
        if (show == 1) {
            if (GameMain.menuState == 0) {
                setMenuState(1);
                GameMain.menuChoice = choice;
                GameMain.pendingMenuItem = -1;
                GameMain.menuItemPriority = priority;
                return;
            }
            if (GameMain.menuChoice != choice && GameMain.pendingMenuItem != choice && GameMain.menuItemPriority <= priority) {
                setMenuState(4);
                GameMain.pendingMenuItem = choice;
                GameMain.menuItemPriority = priority;
            }
        }
        else {
            // Any value of show other than 1 hides choice, either by closing it if it is shown or by
            // dropping it if it is queued.
            if (GameMain.menuChoice == choice && GameMain.menuState != 0) {
                GameMain.menuItemPriority = 0;
                setMenuState(4);
            }
            if (GameMain.pendingMenuItem == choice) {
                GameMain.pendingMenuItem = -1;
            }
        }
    }

    /**
     * Entering state 3 performs the action shown: choice 0 uses item 0, and choice 1 raises the
     * shield if it is down.
     */
    private static void setMenuState(final int menuState) {
        GameMain.menuState = menuState;
        if (GameMain.menuState == 3) {
            switch (GameMain.menuChoice) {
                case 0: {
                    markHintShown(64);
                    applyItemEffect(0);
                    // Choice 0 is used up at once, so it is hidden again with show = 2.
                    updateMenuSelection(0, 2, 3);
                    break;
                }
                case 1: {
                    if (!GameMain.player.isShieldUp()) {
                        GameMain.player.raiseShield();
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Only bits 0 to 11 are checked. Integer.MIN_VALUE means none of them is set, and bitMask
     * returns it for bit ≥ 12.
     */
    static int lowestSetBit(final int bits) {
        for (int i = 0; i < 12; ++i) {
            if ((bits & 1 << i) != 0x0) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Inverse of lowestSetBit for bits 0 to 11.
     */
    static int bitMask(final int bit) {
        if (bit < 12) {
            return 1 << bit;
        }
        return Integer.MIN_VALUE;
    }

    // Text wider than the panel scrolls as two copies spaced 32 pixels apart.
    private static void drawLabel(final Graphics graphics, final Prompt text, final int x, final int y) {
        GameMain.panelShift = -TextRenderer.stringWidth(text);
        if (TextRenderer.stringWidth(text) < 108) {
            TextRenderer.drawString(text, x, y, 4);
            return;
        }
        if (GameMain.panelScrollA == 0) {
            // When A starts, B is placed one text width plus 32 pixels behind it.
            GameMain.panelScrollB = GameMain.panelScrollA - GameMain.panelShift + 32;
        }
        // Each copy moves 4 pixels left per frame, and a copy that has fully left jumps to 32
        // pixels after the other. With width 150, a copy at -150 jumps to the other copy's x plus
        // 182.
        if (GameMain.panelScrollA > GameMain.panelShift) {
            GameMain.panelScrollA -= 4;
        }
        else {
            GameMain.panelScrollA = GameMain.panelScrollB - GameMain.panelShift + 32;
        }
        if (GameMain.panelScrollB > GameMain.panelShift) {
            GameMain.panelScrollB -= 4;
        }
        else {
            GameMain.panelScrollB = GameMain.panelScrollA - GameMain.panelShift + 32;
        }
        final int[] bounds = getBounds(graphics);
        graphics.setClip(x, 0, 108 - x, 128);
        TextRenderer.drawString(text, x + GameMain.panelScrollA, y, 4);
        TextRenderer.drawString(text, x + GameMain.panelScrollB, y, 4);
        graphics.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    /**
     * Returns the clip as x, y, width and height so it can be restored.
     */
    private static int[] getBounds(final Graphics graphics) {
        final int[] clip = new int[4];
        clip[0] = graphics.getClipX();
        clip[1] = graphics.getClipY();
        clip[2] = graphics.getClipWidth();
        clip[3] = graphics.getClipHeight();
        return clip;
    }

    /**
     * On the item tab, closes the description, returns the cursor and window to the top and
     * rebuilds the list.
     */
    private static void resetItemSelection() {
        if (GameMain.sliderValue == 1) {
            GameMain.itemDetailShown = false;
            GameMain.itemCursor = 0;
            GameMain.itemScroll = 0;
            buildItemList();
        }
    }

    /**
     * Item effects: 0 sets player.byteData[2] to 125, 1 sets player.intData[11] to 300 and marks
     * hint 256 done, and 3 adds 10 to byteData[2].
     */
    private static void applyItemEffect(final int item) {
        boolean closeList = false;
        switch (item) {
            case 0: {
                GameMain.player.byteData[2] = 125;
                closeList = true;
                break;
            }
            case 1: {
                markHintShown(256);
                GameMain.player.intData[11] = 300;
                closeList = true;
                break;
            }
            case 3: {
                // The masked compare reads byteData[2] as 0 to 255, so the result is capped at 125.
                // closeList is true only when the cap was applied.
                GameMain.player.byteData[2] += (byte)10;
                if ((GameMain.player.byteData[2] & 0xFF) > 125) {
                    GameMain.player.byteData[2] = 125;
                    closeList = true;
                    break;
                }
                break;
            }
        }
        // Every use costs one unit of the item, whether or not the effect applied. The item screen,
        // 14, closes only when closeList is true.
        addItems(item, -1);
        if (closeList && GameMain.currentScreen == 14) {
            GameMain.clearFlag(3);
            if (GameMain.prevScreen == 13) {
                GameMain.setFlag(1);
            }
        }
    }

    /**
     * Item 0 needs byteData[2] not at 125, item 1 a player that is not protected, and item 3
     * byteData[2] under 125. Item 2 and ids above 3 are never usable here.
     */
    private static boolean canUseItem(final int item) {
        switch (item) {
            case 0: {
                if (GameMain.player.byteData[2] == 125) {
                    return false;
                }
                break;
            }
            case 1: {
                if (GameMain.player.isProtected()) {
                    return false;
                }
                break;
            }
            case 2: {
                return false;
            }
            case 3: {
                if (GameMain.player.byteData[2] >= 125) {
                    return false;
                }
                break;
            }
        }
        return item <= 3;
    }

    private static void buildItemList() {
        int count = 0;
        // itemIds holds the ids of items with a positive count, in ascending order, and itemCount
        // and totalItems are set to match.
        final int[] ids = new int[8];
        for (int i = 0; i < 8; ++i) {
            if (GameMain.itemCounts[i] > 0) {
                if (i + 194 != -1) {
                    ids[count] = i;
                    ++count;
                }
            }
        }
        totalItems = count;
        GameMain.itemCount = count;
        GameMain.itemIds = new int[totalItems];
        for (int j = 0; j < totalItems; ++j) {
            GameMain.itemIds[j] = ids[j];
        }
    }

    private static void loadSetup(final int level) {
        // Starting stock is set first. The row of startItems for the level then adds (id, amount)
        // pairs, skipping ids of -1. For example, row 0 adds 1 to item 5.
        clearBytes(GameMain.itemCounts);
        GameMain.itemCounts[0] = 1;
        GameMain.itemCounts[1] = 1;
        GameMain.itemCounts[2] = 2;
        GameMain.itemCounts[7] = 1;
        final byte[] entries = GameMain.startItems[level];
        for (int j = 0; j < entries.length; j += 2) {
            if (entries[j] != -1) {
                GameMain.itemCounts[entries[j]] += entries[j + 1];
            }
        }
    }

    /**
     * true starts the count at 0 and closes layer 1. false starts at the full value of 10. Both go
     * to scene 26 and later to transitionTarget.
     */
    private static void startFade(final boolean fadeOut, final int transitionTarget) {
        GameMain.transitionTarget = transitionTarget;
        GameMain.overlayActive = true;
        if (fadeOut) {
            GameMain.transitionCounter = 0;
            GameMain.clearFlag(1);
            GameMain.transitionMode = 1;
        }
        else {
            GameMain.transitionCounter = 10;
            GameMain.backgroundDirty = true;
            GameMain.transitionMode = 2;
        }
        GameMain.setScene(26);
    }

    private static void drawFade(final Graphics graphics) {
        if (GameMain.transitionMode != 0) {
            int alpha;
            // Alpha is transitionCounter out of 10, capped at 255. For example, 4 gives 255*4/10 = 102.
            // overlayActive selects a black tint; otherwise the low 24 bits are set, giving white.
            if ((alpha = 255 * GameMain.transitionCounter / 10) > 255) {
                alpha = 255;
            }
            drawPanel(graphics, GameMain.overlayActive ? (alpha << 24) : (alpha << 24 | 0xFFFFFF), 0, 0, 128, 128);
        }
    }

    /**
     * Draws a label wrapped to 30 pixels at x 9 and its value at x 108 with anchor 8, centred on
     * the label's lines.
     */
    private static int drawTextRow(int y, final int labelId, final Prompt value, final int eventCount) {
        if (GameMain.eventCount < eventCount) {
            GameMain.eventCount = eventCount;
        }
        if (eventCount < 0) {
            return y;
        }
        final int rowHeight = (GameMain.lineBuf = TextRenderer.wrapLines(GameMain.scratchText = TextRenderer.getString(labelId, null), 30))[0] * TextRenderer.getFontHeight();
        // A row is lines × font height tall, with 11 px after it. A row that would pass y = 114 (the
        // soft-key icons) is skipped, and y is returned unchanged.
        if (y + rowHeight + 11 > 114) {
            return y;
        }
        TextRenderer.drawLines(GameMain.scratchText, GameMain.lineBuf, 1, GameMain.lineBuf[0], 9, y, 4);
        TextRenderer.drawString(value, 108, y + (rowHeight - TextRenderer.getFontHeight() >> 1), 8);
        return y + rowHeight + 11;
    }

    /**
     * Draws the loading screen: the offscreen image, a caption strip with text 132, and a bar 119
     * pixels wide when full, so loadStep 50 of 100 fills 59.
     */
    private static void drawHud(final Graphics graphics) {
        graphics.drawImage(GameMain.offscreenImage, 0, 0, 0);
        TextRenderer.setFont(GameMain.activeFont);
        drawPanel(graphics, -1610612736, 2, 118 - TextRenderer.getFontHeight(), 128, TextRenderer.getFontHeight());
        drawGlyph(132, 2, 118 - TextRenderer.getFontHeight(), 4);
        graphics.setColor(-1);
        graphics.drawRect(2, 118, 123, 7);
        graphics.setColor(-5592406);
        graphics.fillRect(4, 120, 119 * GameMain.loadStep / GameMain.loadTotal, 4);
    }

    static void clearScreen(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
    }

    // Quicksort of drawOrderShort by the keys in drawOrderKeys.
    private static void sortByDepth(int low, final int high) {
        // Quicksort of drawOrderShort by drawOrderKeys, ascending. The first element is swapped to
        // the end as the pivot, and entries with keys less than or equal to it are moved before
        // split. The left part is sorted by recursion, and the right part by looping
        // with low = split + 1, so only one side uses stack depth.
        while (high > low) {
            final int pivotKey = GameMain.drawOrderKeys[GameMain.drawOrderShort[low]];
            final short pivot = GameMain.drawOrderShort[low];
            GameMain.drawOrderShort[low] = drawOrderShort[high];
            GameMain.drawOrderShort[high] = pivot;
            int split = low;
            for (int j = low; j < high; ++j) {
                if (GameMain.drawOrderKeys[GameMain.drawOrderShort[j]] <= pivotKey) {
                    final short swap = GameMain.drawOrderShort[split];
                    GameMain.drawOrderShort[split] = GameMain.drawOrderShort[j];
                    GameMain.drawOrderShort[j] = swap;
                    ++split;
                }
            }
            final short swap = GameMain.drawOrderShort[split];
            GameMain.drawOrderShort[split] = GameMain.drawOrderShort[high];
            GameMain.drawOrderShort[high] = swap;
            sortByDepth(low, split - 1);
            low = split + 1;
        }
    }

    /**
     * Runs a main menu command id.
     */
    private static void handleMenuCommand(final int command) {
        switch (command) {
            case 115: {
                modeFlag = 0;
                // With no saved level and no cleared level, a new game starts at once; otherwise
                // screen 8 asks first.
                if (savedLevel < 0 && unlockedCount <= 0) {
                    stopSound();
                    prepareNewGame();
                    loadSetup(0);
                    startLevel(0);
                    return;
                }
                setScene(8);
                return;
            }
            case 117: {
                setScene(16);
                return;
            }
            case 118: {
                setScene(20);
                return;
            }
            case 119: {
                String version;
                try {
                    // The trimmed result of SDKMIDlet.a for "MIDlet-Version" is appended to text
                    // 141 and shown on screen 24; a failure leaves an empty string.
                    version = SDKMIDlet.a("MIDlet-Version").trim();
                }
                catch (Exception ex) {
                    System.out.println(new StringBuffer().append("Initwrap:").append(ex).toString());
                    ex.printStackTrace();
                    version = "";
                }
                setListText(TextRenderer.getString(141, null).concat(version));
                setScene(24);
                return;
            }
            case 121: {
                setScene(9);
                return;
            }
            case 120: {
                stopSound();
                TextRenderer.loadChunk(6);
                currentMenu.open("mnu");
                setScene(19);
                return;
            }
            case 122: {
                modeFlag = 0;
                stopSound();
                prepareNewGame();
                // Continue clears progress, loads the base banks and resumes savedLevel from its
                // record.
                resumeLevel(savedLevel);
                return;
            }
            case 151: {
                GameMain.actionKind[++GameMain.menuLevel] = 1;
                // Without a save the cursor starts on row 1 (115), because row 0 (122) is hidden.
                GameMain.actionTarget[GameMain.menuLevel] = ((savedLevel == -1) ? 1 : 0);
                return;
            }
            case 153: {
                GameMain.actionKind[++GameMain.menuLevel] = 2;
                GameMain.actionTarget[GameMain.menuLevel] = 0;
                return;
            }
            case 125: {
                --GameMain.menuLevel;
                return;
            }
            default: {
                // Commands 154 to 157 start levels 0 to 3 in mode 1, with the matching row of
                // startItems.
                if (command < 154 || command > 157) {
                    break;
                }
                modeFlag = 1;
                loadBaseTiles();
                prepareNewGame();
                final int level = 0 + (command - 154);
                loadSetup(level);
                startLevel(level);
            }
        }
    }

    /**
     * Width of the widest text among the ids that are not negative, but never less than 128.
     */
    private static int maxTextWidth(final short[] ids) {
        int maxWidth = 128;
        for (int i = 0; i < ids.length; ++i) {
            final short id;
            if ((id = ids[i]) >= 0) {
                final int textWidth;
                if (maxWidth < (textWidth = TextRenderer.stringWidth(TextRenderer.getString(id, GameMain.textBuf)))) {
                    maxWidth = textWidth;
                }
            }
        }
        return maxWidth;
    }

	/**
	 * Clears the screen, draws text textId wrapped to 124 pixels at the centre and shows soft keys
	 * 4 and 5.
	 */
	private static void drawNotice(Graphics graphics, int textId)
	{
		clearScreen(graphics);
		TextRenderer.setFont(mainFont);
		drawMeter(textId, 64, 64, 124, 3);
		drawStatusIcons(4, 5);
	}

	/**
	 * Fills a rectangle with an ARGB colour, blending alpha, by blitting one prepared row rows
	 * times. Width is cut to 128, and a negative x shortens it.
	 */
	static void drawPanel(Graphics graphics, int color, int x, int y, int width, int rows)
	{
		if (width > 128) {
			width = 128;
		}

		if (x < 0) {
			width += x;
			x = 0;
		}

		if (y < 0) {
			// Likewise a negative y drops the rows above row 0.
			rows += y;
			y = 0;
		}

		int length = rowBuf.length;
		if (length > 0) {
			rowBuf[0] = color;
		}

		// fill the row by doubling the copied span
		for (int index = 1; index < length; index += index)
		{
			System.arraycopy(rowBuf, 0, rowBuf, index, length - index < index ? length - index : index);
		}

		for (int index = 0; index < rows; ++index)
		{
			graphics.drawRGB(rowBuf, 0, 128, x, y + index, width, 1, true);
		}

	}

	/**
	 * Stores a rectangle as left, top, right and bottom and returns the array.
	 */
	public static int[] setRect(int[] rect, int left, int top, int width, int height)
	{
		rect[0] = left;
		rect[1] = top;
		rect[2] = left + width;
		rect[3] = top + height;
		return rect;
	}

	/**
	 * Smallest rectangle holding both a and b, in left, top, right, bottom form.
	 */
	public static void unionRect(int[] out, int[] a, int[] b)
	{
		out[0] = Math.min(a[0], b[0]);
		out[1] = Math.min(a[1], b[1]);
		out[2] = Math.max(a[2], b[2]);
		out[3] = Math.max(a[3], b[3]);
	}

	/**
	 * True when rect reaches less than 10 pixels into the 128 by 108 view from any side.
	 */
	public static boolean isOffscreen(int[] rect)
	{
		return rect[2] - offsetX < 10 || rect[0] - offsetX > 118 || rect[3] - offsetY < 10 || rect[1] - offsetY > 98;
	}

	/**
	 * Edges that touch count as overlapping.
	 */
	public static boolean rectsOverlap(int[] a, int[] b)
	{
		return a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1];
	}

	/**
	 * Zeroes the array with the same doubling copies as drawPanel.
	 */
	private static void clearBytes(byte[] bytes)
	{
		int length = bytes.length;
		if (length > 0) {
			bytes[0] = 0;
		}

		for (int index = 1; index < length; index += index)
		{
			System.arraycopy(bytes, 0, bytes, index, length - index < index ? length - index : index);
		}

	}

	private static Image loadBitmap(byte[] buffer, byte[] data) {
		Image font = null;
		// the data goes after the 41-byte header already held in buffer
		System.arraycopy(data, 0, buffer, 41, data.length);

		try {
			font = TextRenderer.decodeImage(buffer, buffer.length);
		} catch (Exception ignored) {
		}

		return font;
	}

	// reverse lookup of a 16.16 sine value in the table
	private static int acosDegrees(long value)
	{
		// Values at or above 65536 give 0 degrees, and values at or below 0 give 90.
		if (value >= 65536L) {
			return 0;
		} else if (value <= 0L) {
			return 90;
		} else {
			int low = 1;
			int high = cosTable.length - 1;

			// The table falls as the angle rises, so when the entry at mid is below value the
			// search moves down. A value strictly between the neighbours of mid returns mid, one
			// of the two entries nearest value; -1 means no bracket was found.
			while (low <= high) {
				int mid = (low + high) / 2;
				if (cosTable[mid - 1] > value && cosTable[mid + 1] < value) {
					return mid;
				}

				if (cosTable[mid] < value) {
					high = mid - 1;
				} else {
					low = mid + 1;
				}
			}

			return -1;
		}
	}

	/**
	 * Cosine of a whole-degree angle, scaled like cosTable. Negative angles are first folded into
	 * 0 to 359, and cos(120) is -cosTable[60].
	 */
	public static int cos(int angle)
	{
		int normalized;
		if (angle < 0) {
			normalized = angle % 360 + 360;
		} else {
			normalized = angle % 360;
		}

		if (normalized <= 90) {
			return cosTable[normalized];
		} else if (normalized <= 180) {
			return -cosTable[180 - normalized];
		} else if (normalized <= 270) {
			return -cosTable[normalized - 180];
		} else {
			return cosTable[360 - normalized];
		}
	}

	/**
	 * Sine from the same table: sin(30) is cosTable[60] and sin(200) is -cosTable[70].
	 */
	public static int sin(int angle)
	{
		int normalized;
		if (angle < 0) {
			normalized = angle % 360 + 360;
		} else {
			normalized = angle % 360;
		}

		if (normalized <= 90) {
			return cosTable[90 - normalized];
		} else if (normalized <= 180) {
			return cosTable[normalized - 90];
		} else if (normalized <= 270) {
			return -cosTable[270 - normalized];
		} else {
			return -cosTable[normalized - 270];
		}
	}

	/**
	 * Angle of (dx, dy) in degrees, 0 to 359, with 0 along positive dx and 90 along positive dy,
	 * from acosDegrees of |dx| divided by the length.
	 */
	public static int atan2Degrees(long dy, long dx)
	{
		long hyp;
		int angle;
		if (dy == 0L) {
			// A purely horizontal vector needs no square root, and this also keeps hyp away from
			// zero below.
			if (dx >= 0L) {
				angle = 0;
			} else {
				angle = 180;
			}
		} else {
			long sumSq;
			if ((sumSq = dx * dx + dy * dy) != 0L) {
				long guess;
				long delta = guess = sumSq + 1L >> 1;

				long next;
				// integer square root by Newton's method
				while (true) {
					long step = Math.abs((next = guess + sumSq / guess >> 1) - guess);

					// Iteration stops once the change no longer shrinks.
					if (step >= delta) {
						break;
					}

					delta = step;
					guess = next;
				}
				hyp = guess;
			} else {
				hyp = 0L;
			}

			// Example: dx 0 and dy -5 give a ratio of 0, acosDegrees 90 and an angle of -90,
			// returned as 270.
			if (dy > 0L) {
				if (dx >= 0L) {
					// dx << 16 divided by hyp gives the ratio in 16.16 form, which is the scale
					// acosDegrees expects.
					angle = acosDegrees(Math.abs((dx << 16) / hyp));
				} else {
					angle = 180 - acosDegrees(Math.abs((dx << 16) / hyp));
				}
			} else if (dx >= 0L) {
				angle = -acosDegrees(Math.abs((dx << 16) / hyp));
			} else {
				angle = acosDegrees(Math.abs((dx << 16) / hyp)) - 180;
			}
		}

		if (angle < 0) {
			angle += 360;
		}

		return angle;
	}

	/**
	 * Integer square root by Newton's method, stopping when the step stops shrinking: 160000 gives
	 * 400.
	 */
	public static int sqrtInt(int value)
	{
		if (value == 0) {
			return 0;
		} else {
			int guess;
			int next;
			int step;
			for (long delta = guess = value + 1 >> 1; (step = Math.abs((next = guess + value / guess >> 1) - guess)) < delta; delta = step, guess = next) {
			}

			return guess;
		}
	}

	// maps a vector to one of eight directions
	public static int directionOf(int x, int y)
	{
		// y is negated, so screen up counts as positive.
		y = -y;
		int[] table = angleTable[4];
		int sector;
		int absX;
		int absY;
		int base;
		int index;
		if (x >= 0 && y >= 0 || x <= 0 && y <= 0) {
			base = x >= 0 && y >= 0 ? 0 : 8;
			absX = Math.abs(x);
			absY = Math.abs(y);

			for (index = 0; index < table.length; ++index) {
				if (table[index] * absX >= absY * 10000) {
					break;
				}
			}
			sector = base + index;
		} else {
			base = x <= 0 && y >= 0 ? 4 : 12;
			absX = Math.abs(x);
			absY = Math.abs(y);

			for (index = table.length - 1; index >= 0; --index) {
				if (table[index] * absX <= absY * 10000) {
					break;
				}
			}
			sector = base + table.length - 1 - index;
		}

		// The 16 half-sectors pair into 8 directions, counter-clockwise from +x: (10, 0) gives 0,
		// (0, -10), which is screen up, gives 2, and (-10, 0) gives 4.
		return (sector + 1) % 16 >> 1;
	}

	// approximate length of the vector using shifts only
	public static int approxDistance(int a, int b)
	{
		if (a < 0) {
			a = -a;
		}

		if (b < 0) {
			b = -b;
		}

		int small;
		if (a < b) {
			small = a;
			a = b;
		} else {
			small = b;
		}

		// The larger value is scaled by 246/256 and the smaller by 102/256: for (3, 4) that is
		// (984 + 306) >> 8 = 5.
		a = (a << 8) + (a << 3) - (a << 4) - (a << 1);
		small = (small << 7) - (small << 5) + (small << 3) - (small << 1);
		return a + small >> 8;
	}

	// 48-bit linear congruential generator
	private static int nextRandomBits() {
		// The multiplier and increment are those of java.util.Random. The top 32 of the 48 bits
		// are returned.
		seed = seed * 25214903917L + 11L & 0xffffffffffffL;
		return (int) (seed >>> 16);
	}

	/**
	 * Value from nextRandomBits reduced modulo bound.
	 */
	public static final int randomBelow(int bound)
	{
		return Math.abs(nextRandomBits()) % bound;
	}

	public static final int randomBit()
	{
		return randomBelow(2);
	}

	/**
	 * True when point x, y lies in a blocked collision cell or inside the attack rectangle of an
	 * actor from firstInteractiveActor on without flag 128. hitBounds and hitIndex tell which.
	 */
	public static boolean isBlocked(int x, int y)
	{
		if (isTileBlocked(x, y)) {
			return true;
		} else {
			boolean hit = false;

			for (int index = firstInteractiveActor; index < actorCount; ++index) {
				int[] bounds;
				if ((actors[index].flags & 128) == 0 && matchesFilter(actors[index], 0) && (bounds = actors[index].getAttackRect()) != null && x >= bounds[0] && x < bounds[2] && y >= bounds[1] && y < bounds[3]) {
					hitBounds = bounds;
					hitIndex = index;
					hit = true;
					break;
				}
			}

			if (hit) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Any non-zero cell blocks, and so does a point outside the map. Point (13, 7) tests cell
	 * column 2, row 1.
	 */
	public static boolean isTileBlocked(int x, int y)
	{
		int tx = x / 6;
		int ty = y / 6;
		int tileIndex = collisionWidth * ty + tx;
		// Points outside the map count as blocked. Because of the short-circuit, collisionMap is read
		// only after the bounds checks pass.
		if (x >= 0 && y >= 0 && x < mapPixelWidth && y < mapPixelHeight && collisionMap[tileIndex] == 0) {
			return false;
		} else {
			setRect(hitBounds = scratchRect, tx * 6, ty * 6, 6, 6);
			hitIndex = -1;
			return true;
		}
	}

	/**
	 * Tests the box from x1 up to x2 and y1 up to y2 against cells with bit 0 or 1 set, then
	 * against actor attack rectangles. x1 6 and x2 13 cover cell columns 1 and 2.
	 */
	private static boolean hasBlockedTile(int x1, int y1, int x2, int y2)
	{
		int tx0 = x1 / 6;
		int tx1 = (x2 - 1) / 6 + 1;
		int ty0 = y1 / 6;
		int ty1 = (y2 - 1) / 6 + 1;
		if (tx0 < 0) {
			tx0 = 0;
		}

		if (tx1 < 0) {
			tx1 = 0;
		}

		if (tx0 > collisionWidth) {
			tx0 = collisionWidth;
		}

		if (tx1 > collisionWidth) {
			tx1 = collisionWidth;
		}

		if (ty0 < 0) {
			ty0 = 0;
		}

		if (ty1 < 0) {
			ty1 = 0;
		}

		if (ty0 > collisionHeight) {
			ty0 = collisionHeight;
		}

		if (ty1 > collisionHeight) {
			ty1 = collisionHeight;
		}

		int index = ty0 * collisionWidth + tx0;
		int rowSkip = collisionWidth + tx0 - tx1;
		boolean blocked = false;

		for (int ty = ty0; ty < ty1; ty++) {
			for (int tx = tx0; tx < tx1; tx++) {
				if ((collisionMap[index] & 0x3) != 0) {
					setRect(hitBounds = scratchRect, tx * 6, ty * 6, 6, 6);
					hitIndex = -1;
					blocked = true;
					break;
				}
				index++;
			}
			if (blocked) break;
			index += rowSkip;
		}

		if (blocked) {
			return true;
		} else {
			blocked = false;
			for (int actorIndex = firstInteractiveActor; actorIndex < actorCount; actorIndex++) {
				int[] bounds;
				if (matchesFilter(actors[actorIndex], 0) && (bounds = actors[actorIndex].getAttackRect()) != null && x2 > bounds[0] && x1 < bounds[2] && y2 > bounds[1] && y1 < bounds[3]) {
					hitBounds = bounds;
					hitIndex = actorIndex;
					blocked = true;
					break;
				}
			}
			return blocked;
		}
	}

	// moves towards the target, sliding past obstacles where possible;
	// returns the index of the actor hit, or -1
	public static int resolveMove(int fromX, int fromY, int toX, int toY) {
		// Coordinates are shifted right by 6 before the tests, and the test box reaches 160 units
		// either side of each point before that shift.
		int tileFromX = fromX >> 6;
		int tileFromY = fromY >> 6;
		int tileToX = toX >> 6;
		int tileToY = toY >> 6;
		int minTx = toX - 160 >> 6;
		int minTy = toY - 160 >> 6;
		int maxTx = toX + 160 >> 6;
		int maxTy = toY + 160 >> 6;
		int fromMinTx = fromX - 160 >> 6;
		int fromMinTy = fromY - 160 >> 6;
		int fromMaxTx = fromX + 160 >> 6;
		int fromMaxTy = fromY + 160 >> 6;

		// When the destination box is clear, the whole move is taken.
		if (!hasBlockedTile(minTx, minTy, maxTx, maxTy)) {
			hitX = toX;
			hitY = toY;
			return -1;
		}

		int hit = hitIndex;
		hitX = fromX;
		hitY = fromY;

		// Within one column, a mover beside the obstacle steps 2 aside when both boxes are clear.
		// The shift binds after the minus, so the result is (tileFromX - 2) << 6.
		if (tileFromX == tileToX) {
			int edgeLeft = hitBounds[0];
			int edgeRight = hitBounds[2];
			if (fromMaxTx - 8 < edgeLeft && !hasBlockedTile(fromMinTx - 2, fromMinTy, fromMaxTx - 2, fromMaxTy) && !hasBlockedTile(edgeLeft - 1 - 5, minTy, edgeLeft - 1, maxTy)) {
				hitX = tileFromX - 2 << 6;
				return hit;
			}
			if (fromMinTx + 8 > edgeRight && !hasBlockedTile(fromMinTx + 2, fromMinTy, fromMaxTx + 2, fromMaxTy) && !hasBlockedTile(edgeRight + 1, minTy, edgeRight + 1 + 5, maxTy)) {
				hitX = tileFromX + 2 << 6;
				return hit;
			}
		} else if (tileFromY == tileToY) {
			int edgeTop = hitBounds[1];
			int edgeBottom = hitBounds[3];
			if (fromMaxTy - 8 < edgeTop && !hasBlockedTile(fromMinTx, fromMinTy - 2, fromMaxTx, fromMaxTy - 2) && !hasBlockedTile(minTx, edgeTop - 1 - 5, maxTx, edgeTop - 1)) {
				hitY = tileFromY - 2 << 6;
				return hit;
			}
			if (fromMinTy + 8 > edgeBottom && !hasBlockedTile(fromMinTx, fromMinTy + 2, fromMaxTx, fromMaxTy + 2) && !hasBlockedTile(minTx, edgeBottom + 1, maxTx, edgeBottom + 1 + 5)) {
				hitY = tileFromY + 2 << 6;
				return hit;
			}
		} else {
			// Diagonal moves try keeping only the y part, then only the x part.
			if (!hasBlockedTile(fromMinTx, minTy, fromMaxTx, maxTy)) {
				hitY = toY;
				return hit;
			}
			if (!hasBlockedTile(minTx, fromMinTy, maxTx, fromMaxTy)) {
				hitX = toX;
				return hit;
			}
		}

		return hit;
	}

	/**
	 * A line is blocked by a cell with bit 0 set or by an actor of kind 2 whose attack rectangle
	 * it crosses.
	 */
	public static boolean isPathBlocked(int x0, int y0, int x1, int y1)
	{
		if (traceTiles(x0, y0, x1, y1, 1)) {
			return true;
		} else if (findHit(x0, y0, x1, y1, 1)) {
			return true;
		} else {
			return false;
		}
	}

	// walks the tiles crossed by the line and tests them against mask
	public static boolean traceTiles(int x0, int y0, int x1, int y1, int mask)
	{
		// A line with an end outside the map counts as blocked.
		if (x0 >= 0 && x0 < mapPixelWidth && x1 >= 0 && x1 < mapPixelWidth && y0 >= 0 && y0 < mapPixelHeight && y1 >= 0 && y1 < mapPixelHeight) {
			int dx = x1 - x0;
			int dy = y1 - y0;
			int subX = x0 % 6;
			int subY = y0 % 6;
			int rowTiles = mapPixelWidth / 6;
			int index = rowTiles * (y0 / 6) + x0 / 6;
			int stepA = 1;
			int stepB = rowTiles;

			if (dx < 0) {
				stepA = -1;
				dx = -dx;
				subX = 5 - subX;
			}

			if (dy < 0) {
				stepB = -rowTiles;
				dy = -dy;
				subY = 5 - subY;
			}

			// The walk runs along the longer axis one cell at a time, and err tracks when the line
			// enters the next cell on the shorter axis, scaled by 6 and doubled so it stays an
			// integer.
			int err = subY * dx - subX * dy << 1;
			int count;
			int errInc;
			int errDec;
			int stepC;

			if (dx > dy) {
				count = dx + subX;
				errInc = dy * 6 << 1;
				errDec = dx * 6 << 1;
				dy = dx;
				stepC = stepA;
				stepA = stepB;
			} else {
				err = -err;
				count = dy + subY;
				errInc = dx * 6 << 1;
				errDec = dy * 6 << 1;
				stepC = stepB;
			}

			int errLimit = errDec - dy;

			while (count >= 6) {
				if ((collisionMap[index] & mask) != 0) {
					return true;
				}

				err += errInc;
				if (err >= errLimit) {
					err -= errDec;
					index += stepA;
					if (Math.abs(err) >= dy && (collisionMap[index] & mask) != 0) {
						return true;
					}
				}

				index += stepC;
				count -= 6;
			}

			return false;
		} else {
			return true;
		}
	}

	// finds an actor whose box the line crosses
	public static boolean findHit(int x1, int y1, int x2, int y2, int mask) {
		// The line is the set of points where c + x * dy + y * dx is 0. A box edge whose two
		// corners give opposite signs is crossed by it.
		int dy = y2 - y1;
		int dx = x1 - x2;
		int c = -y1 * dx - x1 * dy;

		int minX = x1;
		int maxX = x2;
		if (x1 > x2) {
			minX = x2;
			maxX = x1;
		}
		int minY = y1;
		int maxY = y2;
		if (y1 > y2) {
			minY = y2;
			maxY = y1;
		}

		hitBounds = null;
		hitIndex = -1;

		for (int i = firstInteractiveActor; i < actorCount; i++) {
			Actor actor = actors[i];
			if (actor == null || !matchesFilter(actor, mask)) {
				continue;
			}
			int[] bounds;
			if (mask == 2 || mask == 3 || mask == 4 || mask == 5) {
				bounds = actor.getCollisionRect();
			} else {
				bounds = actor.getAttackRect();
			}
			if (bounds == null) {
				continue;
			}
			int bx0 = bounds[0];
			int by0 = bounds[1];
			int bx1 = bounds[2];
			int by1 = bounds[3];
			if (bx0 > maxX || bx1 < minX || by0 > maxY || by1 < minY) {
				continue;
			}
			int ax = bx0 * dy;
			int ay = by0 * dx;
			int bx = bx1 * dy;
			int by = by1 * dx;
			int leftTerm = c + ax;
			int rightTerm = c + bx;
			int topLeft = leftTerm + ay;
			int topRight = rightTerm + ay;
			int bottomRight = rightTerm + by;
			int bottomLeft = leftTerm + by;
			int bestDist = Integer.MAX_VALUE;
			if ((topLeft ^ topRight) < 0) {
				int crossX = (ay + c) / dy - x1;
				int offsetToEdge = by0 - y1;
				bestDist = Math.min(bestDist, Math.abs(crossX) + Math.abs(offsetToEdge));
			}
			if ((bottomRight ^ bottomLeft) < 0) {
				int crossX = (by + c) / dy - x1;
				int offsetToEdge = by1 - y1;
				bestDist = Math.min(bestDist, Math.abs(crossX) + Math.abs(offsetToEdge));
			}
			if ((topRight ^ bottomRight) < 0) {
				int offsetToEdge = bx1 - x1;
				int crossY = rightTerm / dx - y1;
				bestDist = Math.min(bestDist, Math.abs(offsetToEdge) + Math.abs(crossY));
			}
			if ((topLeft ^ bottomLeft) < 0) {
				int offsetToEdge = bx0 - x1;
				int crossY = leftTerm / dx - y1;
				bestDist = Math.min(bestDist, Math.abs(offsetToEdge) + Math.abs(crossY));
			}
			// Each crossed box replaces the last, so the result is the last matching actor in list
			// order; bestDist only records that an edge was crossed.
			if (bestDist < Integer.MAX_VALUE) {
				hitBounds = bounds;
				hitIndex = i;
			}
		}
		if (hitBounds != null) {
			return true;
		}
		return false;
	}

	/**
	 * Filter 0 takes any actor; 1, 2, 4 and 7 take only kind 2; 3 takes kinds 0, 9, 12, 32, 33 and
	 * 40; and 5 takes kinds 0, 9 and 12.
	 */
	private static boolean matchesFilter(Actor actor, int filter)
	{
		boolean result = false;

		switch (filter) {
			case 0:
				result = true;
				break;
			case 1:
				if (actor.kind == 2) {
					result = true;
				}

				return result;
			case 2:
				result = actor.kind == 2;
				break;
			case 3:
				result = (((((actor.kind == 12 ? 1 : 0) == 0 && actor.kind != 0 ? 0 : 1) == 0 && actor.kind != 33 ? 0 : 1) == 0 && actor.kind != 32 ? 0 : 1) == 0 && actor.kind != 40 ? 0 : 1) != 0 || actor.kind == 9;
				break;
			case 4:
				result = actor.kind == 2;
				break;
			case 5:
				result = ((actor.kind == 12 ? 1 : 0) == 0 && actor.kind != 0 ? 0 : 1) != 0 || actor.kind == 9;
				break;
			case 6:
				// Type 40, or type 2 whose byteData[3] is 0.
				result = (actor.kind == 40 ? 1 : 0) != 0 || actor.kind == 2 && actor.byteData[3] == 0;
				break;
			case 7:
				result = actor.kind == 2;
		}

		return result;
	}

	private static void drawGlyph(int textId, int x, int y, int anchor)
	{
		TextRenderer.drawString(TextRenderer.getString(textId, emptyCursor), x, y, anchor);
	}

	/**
	 * Draws text textId wrapped to width and returns its line count.
	 */
	private static int drawMeter(int textId, int x, int y, int width, int anchor)
	{
		short[] lines = TextRenderer.wrapLines(TextRenderer.getString(textId, emptyCursor), width);
		TextRenderer.drawLines(TextRenderer.getString(textId, emptyCursor), lines, 1, lines[0], x, y, anchor);
		return lines[0];
	}

	// 2048 marks a sprite as needed, 4096 as loaded
	private static void resetTasks(int mode)
	{
		taskCursor = 0;
		loadTaskCount = 0;

		int i;
		for (i = 0; i < 32; ++i) {
			Sprite sprite;
			if ((sprite = sprites[i]) != null) {
				sprite.flags &= -2049;
			}
		}

		// Sets 2 and 13 are needed on every screen. Modes 0 and 1 add set 25, and mode 2 adds the
		// play sets, those each actor asks for and the tileset.
		sprites[2].flags |= 2048;
		sprites[13].flags |= 2048;
		if (mode == 0) {
			sprites[25].flags |= 2048;
		} else if (mode == 1) {
			sprites[25].flags |= 2048;
		} else if (mode == 2) {
			sprites[0].flags |= 2048;
			sprites[10].flags |= 2048;
			sprites[3].flags |= 2048;
			sprites[1].flags |= 2048;
			sprites[7].flags |= 2048;
			sprites[20].flags |= 2048;
			sprites[11].flags |= 2048;
			sprites[9].flags |= 2048;
			sprites[5].flags |= 2048;
			if (actors != null) {
				for (i = 0; i < actorCount; ++i) {
					actors[i].markSpritesNeeded();
				}
			}

			if (tilesetSprite >= 0) {
				sprites[tilesetSprite].flags |= 2048;
			}
		}

		// Only sets listed in spriteLoadList are handled here: loaded ones no longer needed are
		// unloaded now, and needed ones not yet loaded are counted for runNextTask.
		for (i = 0; i < spriteLoadList.length; i += 2) {
			Sprite sprite = sprites[spriteLoadList[i + 1]];
			if ((sprite.flags & 2048) == 0) {
				if ((sprite.flags & 4096) != 0) {
					sprite.unload();
				}
			} else if ((sprite.flags & 4096) == 0) {
				++loadTaskCount;
			}
		}

	}

	/**
	 * Loads the next needed, unloaded set from spriteLoadList and returns. Once the list is
	 * passed, it does nothing.
	 */
	private static void runNextTask() {
		while (taskCursor < spriteLoadList.length) {
			Sprite sprite = sprites[spriteLoadList[taskCursor + 1]];

			if ((sprite.flags & 2048) != 0 && (sprite.flags & 4096) == 0) {
				sprite.load(spriteLoadList[taskCursor]);
				taskCursor += 2;
				break;
			}
			taskCursor += 2;
		}

		System.gc();
	}

	// true while the bit for this level is not set
	private static boolean isEnabled(int level) {
		return (unlockedCount & (1 << level)) == 0;
	}

    /** Load a stage and its resources */
    private static int loadLevel(int level) {
        // reset variables; the scripts of the level left behind stop
        scriptEngine.reset();
        choiceValues[0] = 0;
        overlayFlags = 0;
        player = null;
        selectedActor = null;
        hudActor = null;
        markerActor = null;
        currentMode = 0;
        modeResult = 0;
        // With currentRoom cleared, the next beginMove never finds its step equal to the current
        // one and always runs the full move.
        currentRoom = Integer.MIN_VALUE;
        weaponMask = levelWeapons[level];
        targetId = Integer.MIN_VALUE;
        selectedLevel = level;
        try {
            // levelTable holds 9 shorts per level, so level 2 starts at 18. Fields used: +1 anim
            // archive, +2 action archive, +4 script trigger code, +5 and +6 pager arguments, +8
            // song; -1 in fields 1, 2 and 8 skips that step.
            final int base = (selectedLevel * 9); // stage record index in the table
            short[] ranges = layerRanges[selectedLevel + 1];
            // The level's script banks come after the base banks that loadBaseTiles loads.
            for (int tile = ranges[0]; tile < ranges[1]; tile++) {
                loadBlock(tile);
            }
            short animArchive;
            if ((animArchive = levelTable[base + 1]) != -1) {
                Archive archive = new Archive(animArchive);
                final int length = archive.length();
                linkTableLength = 0;
                targetCount = 0;
                // Each archive record is 7 bytes: a short id, one slot byte and two more shorts.
                // It becomes a 4-short row in targetTable whose second value is the target id from
                // pathSteps at slot*3, so slot 1 on row 0 gives 1. targetTable holds 80 shorts,
                // which caps this at 20 records.
                for (int i = 0; i < length; i += 7) {
                    short id = archive.readShort();
                    int slot = archive.read();
                    short fallbackX = archive.readShort();
                    short fallbackY = archive.readShort();
                    int entry = targetCount << 2;
                    targetTable[entry] = id;
                    targetTable[entry + 1] = (short) pathSteps[selectedLevel][slot * 3];
                    targetTable[entry + 2] = fallbackX;
                    targetTable[entry + 3] = fallbackY;
                    targetCount++;
                }
                archive.close();
            }
            if (levelTable[base + 2] != -1) {
                short actionArchive = levelTable[base + 2];
                Archive archive = new Archive(actionArchive);
                // The action archive becomes the objective tree, one short per two bytes.
                actionBuffer = new short[archive.length() >> 1];
                for (int i = 0; i < actionBuffer.length; i++) {
                    actionBuffer[i] = (archive.readShort());
                }
                archive.close();
            }
            short song;
            if ((song = levelTable[base + 8]) != -1) {
                TextRenderer.loadChunk(song);
            }
            short propertyCode;
            // A positive trigger code starts the level script with flags 0.
            if ((propertyCode = levelTable[base + 4]) > 0) {
                sendFlags(propertyCode, 0); // send flags to the script engine
                scriptEngine.flush();
            }
            System.gc();
            // Returns the row start for the caller's pager fields, or -1 after a failure.
            return base;
        } catch (Exception ex) {
        }
        return -1;
    }

    /** Start a level */
    private static void startLevel(int level) {
        currentMenu = null;
        resetMenu();
        initSprites();
        timerEnabled = true;
        elapsedMillis = 0;
        shotsFired = 0;
        shotsHit = 0;
        int setupIndex = loadLevel(level);
        // The intro text (field 6) with its title (field 5) fills screen 10 until key 32 is
        // released.
        openPagedText(levelTable[setupIndex + 5], levelTable[setupIndex + 6]);
        setScene(10);
    }

    /** Reload a level and restore its saved state */
    private static void resumeLevel(int level) {
        currentMenu = null;
        targetId = Integer.MIN_VALUE;
        resetMenu();
        initSprites();
        loadLevel(level);
        // The save comes from record store 1 in games started from the menu and from saveBuffer in
        // level-select games. beginMove then enters the saved node.
        if (modeFlag == 0) {
            accessRecord(1, false);
        } else {
            saveOrLoad(false);
        }
        beginMove(pendingStep, false);
    }

    /** Save the sprite state */
    private static void saveSpriteState(boolean keepFrame) {
        int deferredCount = 0;
        // actors must have at least 128 entries; the first 128 are copied so their order can be
        // restored afterwards.
        Actor[] saved = new Actor[128]; // original order, restored at the end
        for (int i = 0; i < 128; i++) {
            saved[i] = actors[i];
        }
        // move each active sprite to its slot; sprites without a slot go to the end
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if ((actor = actors[i]) != null && actor.isTangible()) {
                int slot;
                // A tangible actor with slot k goes to index k - 1, and one without a slot to 127,
                // 126 and so on. Stepping i back checks the swapped-in actor too.
                if ((slot = actor.roomSlot - 1) < 0) {
                    slot = 127 - deferredCount++;
                }
                if (slot != i) {
                    actors[i] = actors[slot];
                    actors[slot] = actor;
                    i--;
                }
            }
        }
        DataStream writer;
        (writer = new DataStream()).setBuffer(roomStateBuffer);
        // true marks the room visited, which later skips its mode 0 triggers when it is restored.
        if (keepFrame) {
            roomVisited[currentRoom] = 1;
        }
        // Record layout: one entry per index below roomSlotCount, either the sprite's state or a
        // single -1 byte, then a short count and, for each slot-less sprite, its kind byte
        // followed by its state.
        for (int i = 0; i < roomSlotCount; i++) {
            Actor actor;
            if ((actor = actors[i]) != null && actor.isTangible()) {
                actor.saveToBuffer(writer);
            } else {
                writer.writeByte((byte) -1); // inactive sprites
            }
        }
        writer.writeShort((short) deferredCount); // write deferred count
        for (int i = 128 - deferredCount; i < 128; i++) { // write deferred sprites
            writer.writeByte((byte) actors[i].kind);
            actors[i].saveToBuffer(writer);
        }
        // The layer's record array is reused when the new record has the same size and replaced
        // otherwise; currentRoom must be 0 to 9 here.
        if (roomStates[currentRoom] == null || roomStates[currentRoom].length != writer.length) {
            roomStates[currentRoom] = new byte[writer.length];
        }
        System.arraycopy(writer.buffer, 0, roomStates[currentRoom], 0, writer.length);
        writer.reset();
        for (int i = 0; i < 128; i++) { // restore the original order
            actors[i] = saved[i];
        }
    }

    /** Free sprite data and release resources */
    private static void releaseSprites() {
        tileTypes = null;
        tileMap = null;
        collisionMap = null;
        System.gc();
        // Sprite references below actorCount are dropped before all counters return to 0.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i] = null;
            }
        }
        System.gc(); // force gc
        actorCount = firstInteractiveActor = firstActiveActor = cameraSpeed = maxScrollX = 0;
    }

    /** Find the target stage and jump to it */
    private static void beginMove(int target, boolean deferred) {
        byte[] path = pathSteps[selectedLevel];
        int offset = 0;
        int step;
        // Triples are searched by node id, and the index of the matching triple is the room
        // number.
        while (true) {
            if (offset >= path.length) {
                step = Integer.MIN_VALUE; // no candidates
                break;
            }
            if (path[offset] == target) {
                step = offset / 3;
                break;
            }
            offset += 3;
        }
        // nextRoom is overwritten even when no triple matches; the method then returns without
        // changing mode or scene.
        nextRoom = step;
        if (step == Integer.MIN_VALUE) {
            return;
        }
        byte[] steps = pathSteps[selectedLevel];
        // Returning to the current room needs no reload: it fades out to screen 12, which puts the
        // player back at its start.
        if (nextRoom == currentRoom) {
            pendingScreen = 13;
            startFade(true, 12);
            return;
        }
        int stepBase = nextRoom * 3;
        byte mapResource = steps[stepBase + 1];
        byte objectResource = steps[stepBase + 2];
        roomMapResource = mapResource;
        roomObjectResource = objectResource;
        pendingScreen = 13;
        currentMode = 0;
        modeResult = 0;
        if (player != null) {
            player.setPlayerState(0);
        }
        showHintById(-1, 0);
        if (selectedActor != null) {
            selectedActor = null;
        }
        // Deferred moves go through startFade(true, 11); the others switch directly with
        // setScene(11).
        if (deferred) {
            startFade(true, 11);
            return;
        }
        setScene(11);
    }

    /** Load the base tiles */
    private static void loadBaseTiles() {
        short[] ranges = layerRanges[0];
        for (int tile = ranges[0]; tile < ranges[1]; tile++) {
            loadBlock(tile);
        }
    }

    /** Read a script bank entry and load it into the script engine */
    private static void loadBlock(int index) {
        byte[] data = Archive.loadBytes(index);
        scriptEngine.loadBank(data);
    }

    /** Send a game value to the script engine */
    public static int sendValue(int code, int value) {
        int[] values;
        (values = new int[1])[0] = value;
        scriptEngine.addTrigger(code, values, 1);
        return 0;
    }

    /** Send a game flags to the script engine */
    public static int sendFlags(int code, int flags) {
        int[] values;
        (values = new int[4])[0] = 0;
        values[1] = flags;
        values[2] = 0;
        values[3] = 0;
        scriptEngine.addTrigger(code, values, 4);
        return 0;
    }

    /** Handle a command read from the script engine */
    public final void handleCommand(int code, Stage reader) {
        switch (code) {
            case 1:
                {
                    // Reads an id, x and y and moves that actor; the id must exist.
                    int id = reader.readInt();
                    int x = reader.readInt();
                    int y = reader.readInt();
                    findSpriteById(id).setPosition(x, y);
                    return;
                }
            case 2:
                {
                    Actor actor;
                    if ((actor = findSpriteById(reader.readInt())) != null) {
                        removeSprite(actor);
                        return;
                    }
                    break;
                }
            case 3:
                {
                    // Id 16000 snaps the camera to the player when value is not 0, and only resets
                    // the camera mode when it is. Any other id makes the camera follow that actor
                    // with offsets x, y.
                    int id = reader.readInt();
                    int x = reader.readInt();
                    int y = reader.readInt();
                    int value = reader.readInt();
                    Actor actor = findSpriteById(id);
                    if (id == 16000) {
                        if (value == 0) {
                            centerCamera(false);
                            return;
                        }
                        centerCamera(true);
                        return;
                    }
                    focusActor = actor;
                    focusOffsetX = x;
                    focusOffsetY = y;
                    cameraMode = 3;
                    return;
                }
            case 4:
                {
                    int id = reader.readInt();
                    int flags = reader.readInt();
                    Actor actor;
                    if ((actor = findSpriteById(id)) != null) {
                        actor.flags |= flags;
                        return;
                    }
                    break;
                }
            case 5:
                {
                    int id = reader.readInt();
                    int flags = reader.readInt();
                    Actor actor;
                    if ((actor = findSpriteById(id)) != null) {
                        actor.flags &= ~flags;
                        return;
                    }
                    break;
                }
            case 6:
                // Java evaluates arguments left to right, so these are id, kind and value in
                // stream order.
                applyCommand(reader.readInt(), reader.readInt(), reader.readInt());
                return;
            case 8:
                // Command 8 sets an actor's state, kind 1 of applyCommand.
                applyCommand(reader.readInt(), 1, reader.readInt());
                return;
            case 9:
                {
                    int meter = reader.readInt();
                    int textId = reader.readInt();
                    int layer = reader.readInt();
                    int answerMode = reader.readInt();
                    // -1 from the script engine becomes Integer.MIN_VALUE before it reaches
                    // openMenuWithValue.
                    if (meter == -1) {
                        meter = Integer.MIN_VALUE;
                    }
                    openMenuWithValue(textId, layer, meter, answerMode, 0);
                    return;
                }
            case 10:
                {
                    // Of five values only the second and third are kept, as goal text ids.
                    reader.readInt();
                    int first = reader.readInt();
                    int second = reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    choiceValues[0] = 1;
                    choiceValues[1] = (short) first;
                    choiceValues[2] = (short) second;
                    return;
                }
            case 11:
                {
                    int id = reader.readInt();
                    int playerSpawnId = reader.readInt();
                    int firstSpawnId = reader.readInt();
                    int secondSpawnId = reader.readInt();
                    // Scans from firstInteractiveActor for any alive sprite that is not yet done; the move
                    // only proceeds when none is found.
                    int idx = firstInteractiveActor;
                    int allDone;
                    while (true) {
                        if (idx >= actorCount) {
                            allDone = 1;
                            break;
                        }
                        Actor actor;
                        if (actors[idx] != null && (actor = actors[idx]).hasProximityTrigger() && !actor.isNearPlayer()) {
                            allDone = 0;
                            break;
                        }
                        idx++;
                    }
                    if (allDone != 0) {
                        spawnPointIds[0] = playerSpawnId;
                        spawnPointIds[1] = firstSpawnId;
                        spawnPointIds[2] = secondSpawnId;
                        resetInput(1);
                        player.setPlayerState(0);
                        deferredActorCount = 0;
                        // Living sprites from firstInteractiveActor on are kept in a 5-slot array, so at
                        // most five may be alive at this point.
                        deferredActors = new Actor[5];
                        for (int i = firstInteractiveActor; i < actorCount; i++) {
                            // reset the living sprites and keep them
                            Actor actor;
                            if (actors[i] != null && (actor = actors[i]).hasProximityTrigger()) {
                                actor.state = 1;
                                actor.byteData[0] = 0;
                                actor.clearLinks();
                                actor.roomSlot = 0;
                                actor.target = null;
                                deferredActors[deferredActorCount] = actor;
                                deferredActorCount++;
                            }
                        }
                        beginMove(id, true);
                        return;
                    }
                    // While an actor with a proximity trigger is not near the player, the move is
                    // refused and text 205 shows with meter 147.
                    Prompt text = TextRenderer.getString(205, null);
                    int meter = 147;
                    int layer = 1;
                    openMenu(text, 1, meter, 0);
                    return;
                }
            case 12:
                addItems(reader.readInt(), reader.readInt());
                return;
            case 13:
                {
                    int id = reader.readInt();
                    int layer = reader.readInt();
                    // Flag 0 sets upperItemId, flag 2 sets lowerItemId, and any other value only clears
                    // lastLayer.
                    if (layer == 0) {
                        upperItemId = id;
                        // Zeroing the line count empties the panel's text.
                        listValues[0] = 0;
                    }
                    if (layer == 2) {
                        lowerItemId = id;
                        listValues2[0] = 0;
                    }
                    lastLayer = Integer.MIN_VALUE;
                    return;
                }
            case 15:
                {
                    // The bit is read as a byte and shifted into a mask.
                    int bit = reader.readByte();
                    player.learnSpell(1 << bit);
                    return;
                }
            case 16:
                {
                    int bit = reader.readByte();
                    player.clearFlags(1 << bit);
                    return;
                }
            case 17:
                // Level end: with modeFlag 0 the level is marked cleared, the timer stops, and the
                // results layer (7) opens with its fade counter at 0.
                if (modeFlag == 0) {
                    unlockedCount |= 1 << selectedLevel; // set level cleared flag
                }
                eventCount = 0;
                timerEnabled = false;
                clearFlag(9);
                clearFlag(1);
                setFlag(7);
                transitionCounter = 0;
                return;
            case 18:
                {
                    // Each command is a kind byte plus count bytes, but linkTableLength always
                    // advances by 5, so count must be at most 4; the 60-byte buffer fits 12
                    // records.
                    int pos = linkTableLength;
                    linkTable[pos] = (byte) reader.readInt();
                    pos++;
                    int count = reader.readInt();
                    for (int i = 0; i < count; i++) {
                        linkTable[pos + i] = (byte) reader.readInt();
                    }
                    linkTableLength += 5;
                    return;
                }
            case 19:
                setTarget(reader.readInt());
                return;
            case 21:
                setTreeState(reader.readInt(), reader.readInt());
                return;
            case 24:
                {
                    int type = reader.readInt();
                    int posX = reader.readInt();
                    int posY = reader.readInt();
                    Actor actor;
                    (actor = new Actor(19)).initItem((short) type, (short) posX, (short) posY, -1);
                    actor.tick();
                    addSprite(actor);
                    return;
                }
            case 25:
                {
                    int bit = reader.readInt();
                    int textId = reader.readInt();
                    reader.readInt();
                    // The bit and text go to triggerEvent; the third value is read and dropped.
                    triggerEvent(1 << bit, textId);
                    return;
                }
            case 27:
                startFade(true, 13);
                return;
            case 28:
                startFade(false, 13);
                return;
            case 32:
                {
                    int x = reader.readInt();
                    int y = reader.readInt();
                    reader.readInt();
                    centerOn(x, y);
                    return;
                }
            case 33:
                {
                    // Opens layer 8 with paged text value and no title, over a fade in to screen
                    // 14.
                    int value = reader.readInt();
                    clearFlag(1);
                    setFlag(8);
                    startFade(false, 14);
                    openPagedText(-1, value);
                    return;
                }
            case 36:
                {
                    int id = reader.readInt();
                    int value = reader.readInt();
                    findSpriteById(id).setFlag(value);
                    return;
                }
            case 37:
                {
                    int id = reader.readInt();
                    int value = reader.readInt();
                    findSpriteById(id).clearFlag(value);
                    return;
                }
            case 38:
                {
                    int id = reader.readInt();
                    int value = reader.readInt();
                    findSpriteById(id).setLinkedId(value);
                    return;
                }
            case 43:
                {
                    int bit = reader.readByte();
                    player.performAction(bit);
                    return;
                }
            case 44:
                {
                    int id1 = reader.readInt();
                    int id2 = reader.readInt();
                    int id3 = reader.readInt(); // sprite id to apply
                    Actor first = findSpriteById(id1);
                    Actor second = findSpriteById(id2);
                    findSpriteById(id3).linkPair(first, second);
                    return;
                }
            case 45:
                setMode(reader.readInt());
                return;
            case 49:
                {
                    // A hint bit is queued unless it is already done.
                    int mask = 1 << reader.readInt();
                    if ((doneFlags & mask) == 0) {
                        flagSet |= mask;
                    }
                    return;
                }
            case 52:
                // While the script has more data, keepRunning stays set. At its end the camera
                // goes back to following the player.
                if (reader.remaining() > 0) {
                    hudDirty = true;
                    keepRunning = true;
                    return;
                }
                hudDirty = true;
                keepRunning = false;
                cameraMode = 0;
                return;
            case 53:
                return;
            case 54:
                {
                    int id1 = reader.readInt();
                    int id2 = reader.readInt();
                    Actor actor = findSpriteById(id1);
                    Actor other = findSpriteById(id2);
                    if (actor != null && other != null) {
                        // Kind 9 follows other; kind 0 jumps to other's position and picks animation 36
                        // or 4 plus its first arg, depending on currentMode; other kinds are left
                        // unchanged.
                        if (actor.kind == 9) {
                            actor.setUnitState(1);
                            actor.chase(other);
                            return;
                        } else if (actor.kind == 0) {
                            actor.setPosition(other.posX, other.posY);
                            actor.setPlayerState(0);
                            if (currentMode != 0) {
                                actor.startSequence(36 + actor.byteData[0]);
                                return;
                            }
                            actor.startSequence(4 + actor.byteData[0]);
                            return;
                        } else {
                            return;
                        }
                    }
                    break;
                }
            case 56:
                {
                    int id = reader.readInt(); // sprite id
                    int value = reader.readInt();
                    Actor actor;
                    if ((actor = findSpriteById(id)) != null) {
                        actor.shortData[15] = (short) value;
                    }
                    break;
                }
        }
    }

    /** Get a limit value */
    public final int getLimit(int which) {
        int limit = 0;
        switch (which) {
            case 1:
                limit = transitionCounter <= 0 ? 1 : 0;
                break;
            case 2:
                limit = 128;
                break;
            case 3:
                limit = 128;
                break;
        }
        return limit;
    }

    /** Apply a command to a sprite */
    private static void applyCommand(int id, int kind, int value) {
        switch (kind) {
            case 1:
                {
                    Actor actor;
                    if ((actor = findSpriteById(id)) != null) {
                        if (actor.kind == 0) {
                            actor.setPlayerState(value);
                            return;
                        }
                        if (actor.kind == 2) {
                            actor.setStateFromTable(value);
                            return;
                        }
                        if (actor.kind == 12) {
                            actor.setState(value);
                            return;
                        }
                        if (actor.kind == 9) {
                            actor.setUnitState(value);
                            return;
                        }
                        actor.state = value;
                        return;
                    }
                    break;
                }
            case 4:
                {
                    Actor actor;
                    if ((actor = findSpriteById(id)) != null) {
                        if (id == 16000) {
                            player.placeAt(player.posX, player.posY, value);
                            return;
                        }
                        actor.setDirection(value);
                    }
                    break;
                }
        }
    }

    /** Reset phase */
    public static void resetPhase() {
        phase = 0;
    }

    /** Move the partner sprite towards the player and collect it */
    public static void updatePhase() {
        switch (phase) {
            case 0:
                // Phase 0 shows a popup with the item name (194 + id) and amount above the player.
                // Without a kind 19 selected actor, the sequence ends and the player gets state 7.
                if (selectedActor != null && selectedActor.kind == 19) {
                    Actor popup = newSprite(13);
                    if (selectedActor.kind == 19) {
                        popup.init(player.posX, player.posY - 20, 176);
                        byte item;
                        popup.setParams((item = selectedActor.byteData[0]) + 194, 1, selectedActor.byteData[3]);
                    } else {
                        popup.init(player.posX, player.posY - 20, 176);
                    }
                    addSprite(popup);
                    phase = 1;
                    return;
                } else {
                    centerCamera(false);
                    player.setPlayerState(7);
                }
                return;
            case 1:
                if (selectedActor != null && selectedActor.kind == 19) {
                    // move to player
                    int cell = sprites[player.spriteSet].getFrameId(player.animSequence, player.animIndex);
                    int[] pos;
                    int dx = (pos = sprites[player.spriteSet].screenPos(cell, player.posX, player.posY))[0] - selectedActor.posX;
                    int dy = pos[1] - selectedActor.posY;
                    if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {
                        phase = 2;
                        return;
                    }
                    // approximate distance
                    int step = 40960 / (sqrtInt(dx * dx + dy * dy << 6) << 3);
                    selectedActor.posX += dx * step >> 6;
                    selectedActor.posY += dy * step >> 6;
                    return;
                } else {
                    centerCamera(false);
                    player.setPlayerState(7);
                }
                return;
            case 2:
                if (selectedActor != null && selectedActor.kind == 19) {
                    byte[] args;
                    // A non-negative item id adds its amount (byteData[3]) and removes the pickup.
                    if ((args = selectedActor.byteData)[0] >= 0) {
                        addItems(args[0], args[3]);
                        removeSprite(selectedActor);
                    }
                    centerCamera(false);
                    player.setPlayerState(7);
                    break;
                } else {
                    centerCamera(false);
                    player.setPlayerState(7);
                }
                return;
            default:
                break;
        }
    }

    /** Set the type of weapon */
    public static void setWeaponType(int type) {
        weaponType = type;
        player.byteData[4] = 0;
        switch (type) {
            case 1:
                player.byteData[4] = 1;
                return;
            case 2:
                player.byteData[4] = 8;
                return;
            case 4:
                player.byteData[4] = 20;
                return;
            case 8:
                player.byteData[4] = 12;
                return;
        }
    }

    /** Fire weapon from player position */
    public static void fireWeapon() {
        Actor shot = newSprite(11);
        // The shot starts at the player's frame position, 23 pixels lower, with a type code from
        // weaponType; unknown types use 2.
        int cell = sprites[player.spriteSet].getFrameId(player.animSequence, player.animIndex);
        int[] pos;
        int screenX = (pos = sprites[player.spriteSet].screenPos(cell, player.posX, player.posY))[0];
        int screenY = pos[1] + 23;
        int typeCode;
        switch (weaponType) {
            case 1:
                typeCode = 4;
                break;
            case 2:
                typeCode = 3;
                break;
            case 4:
                typeCode = 6;
                break;
            case 8:
                typeCode = 5;
                break;
            case 16:
                typeCode = 1;
                break;
            case 32:
                typeCode = 2;
                break;
            case 256:
                typeCode = 8;
                break;
            default:
                typeCode = 2;
                break;
        }
        int yOffset = (selectedActor != null && selectedActor.kind == 32) ? 0 : 23;
        shot.setupMove(typeCode, screenX, screenY, 23, player.intData[4], player.intData[5], yOffset, 16000);
        addSprite(shot);
        // shotsFired counts shots fired; startLevel clears it.
        shotsFired++;
        if ((selectedActor != null) && (selectedActor.kind == 12)) {
            selectedActor.reactToShot(shot);
        }
        int textId;
        // A popup names the weapon (169 + bit). Near the top of the view it goes beside the player
        // instead, on the side of the view centre.
        if ((textId = 169 + lowestSetBit(weaponType)) != -1) {
            Actor popup = newSprite(13);
            int popupY = player.posY - 20; // y position
            int popupX = player.posX;
            if (popupY - offsetY - 20 < 0) {
                popupY = player.posY;
                if (popupX - offsetX > 64) {
                    popupX -= 23;
                } else {
                    popupX += 23;
                }
            }
            popup.init(popupX, popupY, textId);
            addSprite(popup);
        }
    }

    /** Unload used frame data */
    private static void clearFrameCache() {
        // Forgets the saved state and visited mark of every room between levels.
        for (int i = 0; i < 10; i++) {
            roomStates[i] = null;
            roomVisited[i] = 0;
        }
        System.gc();
    }

    /** Look up the target id in the layer entries */
    private static void setTarget(int id) {
        targetId = Integer.MIN_VALUE;
        targetRow = Integer.MIN_VALUE;
        int end = targetCount << 2;
        // Rows are 4 shorts; targetRow holds the short index of the matching row, so the third row
        // gives 8. Both stay Integer.MIN_VALUE when no row matches.
        for (int offset = 0; offset < end; offset += 4) {
            if (targetTable[offset] == id) {
                targetId = id;
                targetRow = offset;
                break;
            }
        }
        clearTarget();
        updateTarget();
    }

    private static void clearTarget() {
        targetX = Integer.MIN_VALUE;
        targetY = Integer.MIN_VALUE;
    }

    /**
     * Aims the target at the next node on the shortest link path from the layer's start node to
     * the targetTable goal. If no path exists, the target stays unset and the search reruns on the
     * next call.
     */
    private static void updateTarget() {
        if (targetX != Integer.MIN_VALUE && targetY != Integer.MIN_VALUE || currentRoom == Integer.MIN_VALUE) {
            return;
        }
        targetX = Integer.MIN_VALUE;
        targetY = Integer.MIN_VALUE;
        if (targetRow >= 0 && actors != null) {
            byte start = pathSteps[selectedLevel][currentRoom * 3];
            // An targetTable entry holds the goal node at +1 and the fallback target x and y at +2
            // and +3.
            short goal = targetTable[targetRow + 1];
            if (start != goal) {
                // Breadth-first search through the link table from start towards goal
                int[] queue = new int[100];
                int head = 0;
                int tail = 0;
                int[] parent = new int[128];
                for (int n = 0; n < 128; n++) {
                    parent[n] = Integer.MIN_VALUE;
                }
                tail++;
                queue[0] = start;
                boolean found = false;
                while (!found && head < tail) {
                    int node = queue[head++];
                    int entry = -1;
                    for (int e = 0; e < linkTableLength; e += 5) {
                        if (linkTable[e] == node) {
                            entry = e;
                            break;
                        }
                    }
                    if (entry != -1) {
                        entry++;
                        for (int k = 0; k < 4; k++) {
                            byte next = linkTable[entry + k];
                            if (next != -1 && parent[next] == Integer.MIN_VALUE) {
                                queue[tail++] = next;
                                parent[next] = node;
                                if (next == goal) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Walk back from goal to the first step after start
                int step = goal;
                int firstStep;
                while (true) {
                    int prev = parent[step];
                    if (prev == Integer.MIN_VALUE) {
                        firstStep = Integer.MIN_VALUE;
                        break;
                    }
                    if (prev == start) {
                        firstStep = step;
                        break;
                    }
                    step = prev;
                }
                // The first step is reached through an actor of kind 7 with shortData[4] 2011
                // whose intData[0] names that node, and the target is that actor's centre.
                if (firstStep != Integer.MIN_VALUE) {
                    for (int index = firstActiveActor; index < actorCount; index++) {
                        Actor actor = actors[index];
                        if (actor.kind == 7 && actor.shortData[4] == 2011 && actor.intData[0] == firstStep) {
                            // Aims at the sprite's centre: x 40 with shortData[1] 16 gives 48.
                            targetX = actor.posX + (actor.shortData[1] >> 1);
                            targetY = actor.posY + (actor.shortData[2] >> 1);
                            return;
                        }
                    }
                }
                return;
            }
            // In the goal's own room, the row's fixed point is the target.
            targetX = targetTable[targetRow + 2];
            targetY = targetTable[targetRow + 3];
        }
    }

    /**
     * Asks for mode. A change starts the transitional mode 2, which tick resolves after 10 ticks.
     */
    public static void setMode(int mode) {
        if (modeResult != mode) {
            modeResult = mode;
            applyMode(2);
        }
    }

    /**
     * Sets the play mode and clears bit 1024 of the player's flags. Mode 0 also hides strip choice
     * 1, and mode 2 makes the player look for a target.
     */
    private static void applyMode(int mode) {
        modeTimer = 0;
        currentMode = mode;
        switch (mode) {
            case 0:
                modeResult = currentMode;
                player.flags &= -1025;
                updateMenuSelection(1, 2, 0);
                break;
            case 1:
                modeResult = currentMode;
                player.flags &= -1025;
                break;
            case 2:
                player.flags &= -1025;
                player.findTarget(true, false);
                break;
        }
    }

    /**
     * Asks for mode 0 and puts the camera back to following the player.
     */
    public static void resetMode() {
        setMode(0);
        cameraMode = 0;
    }

    private static void clearTree() {
        actionBuffer = null;
        currentNode = -1;
    }

    // Sets the state of the node with the given id and runs its actions for that state
    private static boolean walkTreeNodes(int node, int id, int state, int end) {
        while (true) {
            // A node is changed only when its state differs. Its action blocks are a state, a size
            // and then triples, and each type 3 triple in the block of the new state sends a value
            // to the script.
            if (id == actionBuffer[node] && actionBuffer[node + 1] != state) {
                actionBuffer[node + 1] = (short) state;
                short childOffset = actionBuffer[node + 4];
                short nextOffset = actionBuffer[node + 8];
                int siblingEnd = nextOffset == 0 ? end : node + nextOffset;
                int actionsEnd = childOffset == 0 ? siblingEnd : node + childOffset;
                int blockEnd;
                for (int block = node + actionBuffer[node + 3]; block < actionsEnd; block = blockEnd) {
                    short blockSize = actionBuffer[block + 1];
                    blockEnd = blockSize == 0 ? actionsEnd : block + blockSize;
                    if (actionBuffer[block] == state) {
                        block += 2;
                        for (; block < blockEnd; block += 3) {
                            if (actionBuffer[block] == 3) {
                                sendValue(actionBuffer[block + 1], actionBuffer[block + 2]);
                            }
                        }
                    }
                }
                return true;
            }
            short nextOffset = actionBuffer[node + 8];
            short childOffset = actionBuffer[node + 4];
            // Otherwise the children are searched before the next sibling.
            if (childOffset != 0 && walkTreeNodes(node + childOffset, id, state, nextOffset == 0 ? end : node + nextOffset)) {
                return true;
            }
            if (nextOffset == 0) {
                return false;
            }
            node += nextOffset;
        }
    }

    /**
     * Target amount of counter id while the active node uses rule 1, otherwise Integer.MIN_VALUE.
     */
    public static int getNodeValue(int id) {
        if (currentNode == -1 || stepType != 1) return Integer.MIN_VALUE;

        int result = Integer.MIN_VALUE;
        if (stepParam == 1) {
            for (int i = 0; i < nodeCounters.length; i += 4) {
                if (nodeCounters[i] == 4 && nodeCounters[i + 1] == id) {
                    result = nodeCounters[i + 2];
                    break;
                }
            }
        }

        return result;
    }

    public static void handleEvent(int type, int id, int user) {
        eventType = type;
        eventArg = user;
        eventId = id;
        if (currentNode != -1 && stepType == 1) {
            // stepType was already checked to be 1, so the switch below always runs.
            boolean found = false;

            if (stepType == 1) {
                switch (stepParam) {
                    // Rule 1 counts collected items: a type 1 event for a counter's id adds 1, and
                    // the banner shows the count while it is at most the target.
                    case 1:
                        for (int i = 0; i < nodeCounters.length; i += 4) {
                            if (nodeCounters[i] == 4) {
                                int amount = nodeCounters[i + 2];

                                if (eventType == 1 && nodeCounters[i + 1] == eventId) {
                                    nodeCounters[i + 3]++;

                                    if (nodeCounters[i + 3] <= amount)
                                        showCounter(eventId + 194, nodeCounters[i + 3], amount);
                                    break;
                                }
                            }
                        }
                        break;
                    // Rule 13 marks counters: a type 3 event for a counter's id sets it to 1, and
                    // the banner shows how many are done.
                    case 13:
                        int total = 0, doneCount = 0;
                        for (int i = 0; i < nodeCounters.length; i += 4) {
                            if (nodeCounters[i] == 4) {
                                total++;

                                int counterId = nodeCounters[i + 1];
                                if (eventType == 3 && counterId == eventId) {
                                    nodeCounters[i + 3] = 1;
                                    found = true;
                                }

                                if (nodeCounters[i + 3] == 1) doneCount++;
                            }
                        }

                        if (found) showCounter(166, doneCount, total);
                        break;
                    // Rule 17 counts type 3 events by their user argument.
                    case 17:
                        for (int i = 0; i < nodeCounters.length; i += 4) {
                            if (nodeCounters[i] == 4) {
                                int amount = nodeCounters[i + 2];
                                if (eventType == 3 && nodeCounters[i + 1] == eventArg) {
                                    nodeCounters[i + 3]++;
                                    found = true;
                                }

                                if (found) {
                                    showCounter(165, nodeCounters[i + 3], amount);
                                    break;
                                }

                            }
                        }
                        break;
                }
            }
        }

        eventType = 0;

        eventArg = -1;
        eventId = -1;
    }

    /**
     * State 1 makes node id current, loads its counters and sends each kind 6 counter as a value;
     * state 2 ends the current node. The node's actions for the state then run, and stepType takes
     * the state.
     */
    private static void setTreeState(int id, int state) {
        switch (state) {
            case 1:
                choiceValues[0] = 0;

                loadTreeCounters(0, id);

                currentNode = id;
                if (nodeCounters != null) {
                    for (int i = 0; i < nodeCounters.length; i += 4) {
                        int kind = nodeCounters[i];
                        int code = nodeCounters[i + 1];
                        int value = nodeCounters[i + 2];
                        switch (kind) {
                            case 6:
                                sendValue(code, value);
                                break;
                        }
                    }
                }
                break;
            case 2:
                currentNode = -1;
                choiceValues[0] = 2;
                break;
        }

        walkTreeNodes(0, id, state, actionBuffer.length);
        stepType = state;
    }

    /**
     * Finds node id in the tree and sets stepType, stepParam and nodeCounters from it, copying
     * each stored triple into a group of four whose progress starts at 0.
     */
    private static void loadTreeCounters(int node, int id) {
        while (true) {
            if (id == actionBuffer[node]) {
                stepType = actionBuffer[node + 1];
                stepParam = actionBuffer[node + 2];
                if (actionBuffer[node + 6] > 0) {
                    nodeCounters = new int[actionBuffer[node + 6] << 2];
                    for (int n = 0; n < actionBuffer[node + 6]; n++) {
                        int src = n * 3;
                        int dst = n << 2;
                        nodeCounters[dst] = actionBuffer[node + actionBuffer[node + 5] + src];
                        nodeCounters[dst + 1] = actionBuffer[node + actionBuffer[node + 5] + src + 1];
                        nodeCounters[dst + 2] = actionBuffer[node + actionBuffer[node + 5] + src + 2];
                    }
                } else {
                    nodeCounters = null;
                }
            } else {
                short childOffset = actionBuffer[node + 4];
                if (childOffset != 0) {
                    loadTreeCounters(node + childOffset, id);
                }
            }
            short nextOffset = actionBuffer[node + 8];
            if (nextOffset == 0) {
                return;
            }
            node += nextOffset;
        }
    }

    // Looks up the value of the action (key, arg) in the current state of any node
    private static int findTreeValue(int node, int end, int key, int arg) {
        int next;
        for (; node < end; node = next) {
            short actionsOffset = actionBuffer[node + 3];
            short childOffset = actionBuffer[node + 4];
            short nextOffset = actionBuffer[node + 8];
            next = nextOffset == 0 ? end : node + nextOffset;
            int found;
            if (childOffset != 0 && (found = findTreeValue(node + childOffset, next, key, arg)) != Integer.MIN_VALUE) {
                return found;
            }
            if (actionsOffset != 0) {
                short state = actionBuffer[node + 1];
                int actionsEnd = childOffset == 0 ? next : node + childOffset;
                int block = node + actionsOffset;
                int value;
                search:
                while (true) {
                    if (block >= actionsEnd) {
                        value = Integer.MIN_VALUE;
                        break;
                    }
                    short blockSize = actionBuffer[block + 1];
                    int blockEnd = blockSize == 0 ? actionsEnd : block + blockSize;
                    if (actionBuffer[block] == state) {
                        block += 2;
                        for (; block < blockEnd; block += 3) {
                            if (actionBuffer[block] == key && actionBuffer[block + 1] == arg) {
                                value = actionBuffer[block + 2];
                                break search;
                            }
                        }
                    }
                    block = blockEnd;
                }
                if (value != Integer.MIN_VALUE) {
                    return value;
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Writes or reads the state of each node in tree order, depth first. Save and load rely on the
     * same tree.
     */
    private static void syncTree(DataStream stream, int node, int end, boolean save) {
        int next;
        for (; node < end; node = next) {
            if (save) {
                stream.writeShort(actionBuffer[node + 1]);
            } else {
                actionBuffer[node + 1] = stream.readShort();
            }
            short childOffset = actionBuffer[node + 4];
            short nextOffset = actionBuffer[node + 8];
            next = nextOffset == 0 ? end : node + nextOffset;
            if (childOffset != 0) {
                syncTree(stream, node + childOffset, next, save);
            }
        }
    }

    private static void syncState(DataStream stream, boolean save) {
        syncTree(stream, 0, actionBuffer.length, save);

        if (save) {
            stream.writeShort((short) currentNode);
            stream.writeShort((short) stepType);

            if (currentNode != -1 && nodeCounters != null) {
                stream.writeShort((short) (nodeCounters.length / 4));
                for (int i = 0; i < nodeCounters.length; i += 4)
                    stream.writeShort((short) nodeCounters[i + 3]);
            } else {
                stream.writeShort((short) 0);
            }
        } else {
            // On load the counters are rebuilt from the node before their saved progress values
            // are put back.
            currentNode = stream.readShort();

            stepType = stream.readShort();
            if (currentNode != -1) loadTreeCounters(0, currentNode);

            int size = stream.readShort();
            int offset = 0;
            for (int i = 0; i < size; i++, offset += 4) {
                nodeCounters[offset + 3] = stream.readShort();
            }
        }
    }

    /**
     * Draws animation 0 of sprite set 11 at map point x, y, animated by frameCount.
     */
    public static void drawCursor(int x, int y) {
        Sprite cursor = sprites[11];
        cursor.drawAnimFrame(0, frameCount % cursor.getFrameCount(0), x - offsetX, y - offsetY, 0);
    }

    public final byte[] readResource(int fileIdx) {
        return Archive.loadBytes(fileIdx);
    }

    public static void playTone(int tone) {
        playSound(1, false);
    }

    /**
     * Plays soundIds[type], looping when loop is set, if sound is on and 1500 ms have passed since
     * the last sound.
     */
    private static void playSound(int type, boolean loop) {
        if (type < 0 || soundIds[type] < 0) return;
        if ((optionFlags & 1) == 0) return;

        if (System.currentTimeMillis() - lastSoundTime < 1500) return;
        lastSoundTime = System.currentTimeMillis();

        settings.setLoopCount(loop ? -1 : 1);
        settings.play(soundIds[type]);
    }

    private static void stopSound() {
        if ((optionFlags & 1) == 0) return;

        settings.stop();
    }

    public static void vibrate(int duration) {
        if ((optionFlags & 2) == 0) return;

        settings.vibrate(duration);
    }

    private static boolean isSoundOn() {
        if ((optionFlags & 1) == 0) return false;
        return true;
    }

    private static void setSoundOn(boolean value) {
        if (value) {
            optionFlags |= 1;
        } else {
            optionFlags &= -2;
            settings.stop();
        }
    }

    private static boolean isVibrateOn() {
        if ((optionFlags & 2) != 0)
            return true;
        return false;
    }

    /**
     * Keys in 513 move up and keys in 32770 down through four rows, skipping row 3 without a save
     * or on screen 14. Releasing a key of 4144 changes the option of the row.
     */
    private static void updateOptionsMenu() {
        if (hasPressedFlag(513)) {
            menuCursor = (menuCursor - 1 + 4) % 4;
            if (menuCursor == 3 && (savedLevel == -1 || currentScreen == 14)) {
                menuCursor = (menuCursor - 1 + 4) % 4;
            }
            resetInput(0);
            return;
        }
        if (hasPressedFlag(32770)) {
            menuCursor = (menuCursor + 1 + 4) % 4;
            if (menuCursor == 3 && (savedLevel == -1 || currentScreen == 14)) {
                menuCursor = (menuCursor + 1 + 4) % 4;
            }
            resetInput(0);
            return;
        }
        if (hasReleasedFlag(4144)) {
            resetInput(0);
            switch (menuCursor) {
                case 0:
                    // Turning sound on plays a test sound: sound 2 during a game, the looping
                    // sound 0 otherwise.
                    setSoundOn(!isSoundOn());
                    if (gameStarted) {
                        playSound(2, false);
                        return;
                    }
                    playSound(0, true);
                    return;
                case 1:
                    if (!isVibrateOn()) {
                        optionFlags |= 2;
                    } else {
                        optionFlags &= ~2;
                    }
                    vibrate(500);
                    return;
                case 2:
                    // inputEnabled also gates triggerEvent.
                    inputEnabled = !inputEnabled;
                    return;
                case 3:
                    setScene(18);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rows 14 pixels apart from y 33, centred on x. The cursor row gets a bar and the active font.
     */
    private static void drawOptionsMenu(Graphics graphics, int x) {
        TextRenderer.setFont(mainFont);
        drawPanel(graphics, -1435340174, x - 64, 33 + 14 * menuCursor - 1, 128, 14);
        TextRenderer.setFont(menuCursor == 0 ? activeFont : mainFont);
        drawGlyph(isSoundOn() ? 137 : 136, x, 33, 1);
        TextRenderer.setFont(menuCursor == 1 ? activeFont : mainFont);
        drawGlyph(isVibrateOn() ? 140 : 139, x, 47, 1);
        TextRenderer.setFont(menuCursor == 2 ? activeFont : mainFont);
        drawGlyph(inputEnabled ? 217 : 218, x, 61, 1);
        if (savedLevel != -1 && currentScreen != 14) {
            TextRenderer.setFont(menuCursor == 3 ? activeFont : mainFont);
            drawGlyph(126, x, 75, 1);
        }
        drawStatusIcons(4, 3);
    }

    /**
     * Joins texts 219, 220 and 161 with "||" between them and puts the result into the scrolling
     * list.
     */
    private static void showGameInfo() {
        int size = TextRenderer.getString(219, null).length() + TextRenderer.getString(220, null).length()
                + TextRenderer.getString(161, null).length() + 4;
        Prompt text = new Prompt(size);
        text.append(TextRenderer.getString(219, null));
        text.append("||");
        text.append(TextRenderer.getString(220, null));
        text.append("||");
        text.append(TextRenderer.getString(161, null));
        setListText(text);
    }

    private static void drawTextList(Graphics graphics) {
        drawFrame(graphics, 118, -1, 3);
        drawListArrows();
        drawListText();
    }

    /**
     * Wraps textId to 118 pixels into pages of 76 / font height lines. pageCount is the index of
     * the last page: 20 lines at 6 per page give 20 / 6 - 1 = 2, plus 1 for the remainder, so
     * pages 0 to 3.
     */
    private static void openPagedText(int titleId, int textId) {
        pagedTitleId = titleId;
        TextRenderer.getString(textId, pagedText);
        TextRenderer.setFont(mainFont);
        itemHeight = TextRenderer.getFontHeight();
        pageLengths = TextRenderer.wrapLines(pagedText, 118);
        itemTotal = pageLengths[0];
        itemsPerPage = 76 / itemHeight;
        pageIndex = 0;
        firstVisible = 1;
        pageCount = itemTotal / itemsPerPage - 1;
        if (itemTotal % itemsPerPage != 0) {
            pageCount++;
        }
        // Text shorter than a page shows all of its lines: 4 lines give 4 % 6 = 4.
        if (firstVisible + (itemsPerPage - 1) > itemTotal) {
            itemsPerPage = itemTotal % itemsPerPage;
        }
    }

    private static void updatePagedText() {
        if (isKeyRepeated(2052)) {
            if (--pageIndex < 0) {
                pageIndex = 0;
            }
            itemsPerPage = 76 / itemHeight;
            firstVisible = pageIndex * itemsPerPage + 1;
            if (firstVisible + (itemsPerPage - 1) > itemTotal) {
                itemsPerPage = itemTotal % itemsPerPage;
            }
        }
        if (isKeyRepeated(8200)) {
            if (++pageIndex > pageCount) {
                pageIndex = pageCount;
            }
            itemsPerPage = 76 / itemHeight;
            firstVisible = pageIndex * itemsPerPage + 1;
            if (firstVisible + (itemsPerPage - 1) > itemTotal) {
                itemsPerPage = itemTotal % itemsPerPage;
            }
        }
    }

    private static void drawPagedText() {
        sprites[2].drawFrame(0, 64, 25, 0);
        sprites[2].drawFrame(0, 64, 103 + (itemHeight >> 1), 0);
        if (pagedTitleId != -1) {
            TextRenderer.setFont(activeFont);
            drawMeter(pagedTitleId, 64, 6, 128, 1);
        }
        TextRenderer.setFont(mainFont);
        // A single short page is centred vertically; otherwise the text starts below the top line.
        if (pageCount == 0 && itemsPerPage <= 76 / itemHeight >> 1) {
            textY = 64 - itemHeight * (itemsPerPage >> 1);
        } else {
            textY = 25 + itemHeight;
        }
        TextRenderer.drawLines(pagedText, pageLengths, firstVisible, itemsPerPage, 64, textY - 8, 1);
        if (pageCount > 0) {
            // One dot per page, 7 pixels apart around x 64, with arrows when pages come before or
            // after.
            for (int n = 0; n <= pageCount; n++) {
                int dotX = 64 - (pageCount * 7 >> 1) + n * 7;
                sprites[2].drawAnimFrame(1, 0, dotX, 116, 0);
            }
            int currentX = 64 - (pageCount * 7 >> 1) + 7 * pageIndex;
            int frames = sprites[2].getFrameCount(0);
            sprites[2].drawAnimFrame(0, tickCount % frames, currentX, 116, 0);
        }
        if (pageCount > 0) {
            if (pageIndex != 0) {
                sprites[2].drawFrame(9, 64 - (pageCount * 7 >> 1) - 9, 116, 0);
            }
            if (pageIndex != pageCount) {
                sprites[2].drawFrame(5, 64 - (pageCount * 7 >> 1) + 9 + 7 * pageCount, 116, 0);
            }
        }
        drawStatusIcons(11, -1);
    }

    public static void markHintShown(int flag) {
        doneFlags |= flag;
    }

    private static void triggerEvent(int flag, int textId) {
        if (!keepRunning && inputEnabled && (doneFlags & flag) == 0) {
            if ((flagSet & flag) != 0) {
                Prompt text = null;
                if (textId != -1) {
                    // Some texts get a second text appended: 215 with 226, 211 with 224, 212 and
                    // 213 with 225, and 216 with 223.
                    int suffixId = -1;
                    if (textId == 215) {
                        suffixId = 226;
                    } else if (textId == 211) {
                        suffixId = 224;
                    } else if (textId == 212 || textId == 213) {
                        suffixId = 225;
                    } else if (textId == 216) {
                        suffixId = 223;
                    }
                    if (suffixId != -1) {
                        text = TextRenderer.getString(textId, null).concat(TextRenderer.getString(suffixId, null));
                    } else {
                        text = TextRenderer.getString(textId, null);
                    }
                }
                // Showing the text dequeues the bit and marks it done, so each hint shows once per
                // game.
                if (flag != 0 && text != null) {
                    openMenu(text, 1, Integer.MIN_VALUE, 0);
                    heldKeys = 0;
                    flagSet &= ~flag;
                    doneFlags |= flag;
                }
            }
        }
    }

    private static void setListText(Prompt text) {
        listBuffer = text;
        listLengths = TextRenderer.wrapLines(text, 112);
        listTotal = listLengths[0];
        TextRenderer.setFont(mainFont);
        listVisible = 84 / TextRenderer.getFontHeight();
        if (listVisible > listTotal) {
            listVisible = listTotal;
        }
        listFirst = 1;
    }

    /**
     * Pages up or down by listVisible lines. Paging down stops where the last page ends on the
     * last line: 20 lines at 7 per page go 1, 8, then 14.
     */
    private static void scrollList() {
        if (hasPressedFlag(513)) {
            resetInput(0);
            if (listFirst > listVisible) {
                listFirst -= listVisible;
            } else {
                listFirst = 1;
            }
        }
        if (hasPressedFlag(32770)) {
            resetInput(0);
            if (listFirst + 2 * listVisible - 1 < listTotal) {
                listFirst += listVisible;
                return;
            }
            listFirst = listTotal - listVisible + 1;
        }
    }

    private static void drawListText() {
        if (listBuffer != null) {
            TextRenderer.setFont(mainFont);
            TextRenderer.drawLines(listBuffer, listLengths, listFirst, listVisible, 64, 31, 1);
        }
    }

    private static void drawListArrows() {
        Sprite arrows = sprites[2];
        if (listFirst > 1) {
            arrows.drawFrame(3, 64, 30, 0);
        }
        if (listFirst + listVisible - 1 < listTotal) {
            arrows.drawFrame(7, 64, 116, 0);
        }
    }

    private static void updateTimer() {
        if (!timerEnabled) {
            return;
        }
        elapsedMillis += elapsedTicks;
    }

    private static void syncTimer(DataStream stream, boolean save) {
        if (save) {
            stream.writeInt(elapsedMillis);
            stream.writeInt(shotsFired);
            stream.writeInt(shotsHit);
            return;
        }
        elapsedMillis = stream.readInt();
        shotsFired = stream.readInt();
        shotsHit = stream.readInt();
    }

    /**
     * Builds the menu screen from resource /moregames and gives it five fonts: slots 2 and 4 the
     * highlight font, the others the active font.
     */
    private static void createMoreGamesMenu() {
        currentMenu = new MoreGamesScreen();
        currentMenu.load(Resources.get("/moregames"));
        Object[] fonts = new Object[5];
        fonts[0] = activeFont;
        fonts[2] = activeHighlightFont;
        fonts[3] = activeFont;
        fonts[4] = activeHighlightFont;
        fonts[1] = activeFont;
        currentMenu.setFonts(fonts);
    }

    /**
     * True while no game is running, the same test the options screen makes before it loops sound 0.
     */
    private static boolean isBonusState() {
        return !gameStarted;
    }

    /**
     * Clears the progress of the previous game before a new game, a continue or a level-select
     * start, and loads the script banks every level uses.
     */
    private static void prepareNewGame() {
        resetDefaults();
        loadBaseTiles();
    }

    /** The type of damageEffect: when the player is hit, the room flashes red for two frames. */
    static final class DamageEffect {
        private int frames;

        void trigger() {
            frames = 2;
        }

        /**
         * Each draw uses up one frame of the flash, a translucent red over the 128 by 108 map
         * area.
         */
        void draw(Graphics graphics) {
            if (frames > 0) {
                frames--;
                drawPanel(graphics, 0x60ff0000, 0, 0, 128, 108);
            }
        }
    }

    /**
     * Creates the instance. The sound manager reads its data through it, and the script engine
     * gets it as its command host through Levels.scriptHost.
     */
    static void create() {
        Levels.scriptHost = instance = new GameMain();
    }

    /**
     * One frame: runs the current screen for ms milliseconds and draws it into the top-left 128 by
     * 128 area of graphics. The suspended game (screen 25) is not run. The key edges of the frame are
     * cleared afterwards.
     */
    static synchronized void runFrame(int ms, Graphics graphics) {
        elapsedTicks = ms;
        if (currentScreen != 25) {
            tick();
        }
        needsRender = true;
        graphics.setClip(0, 0, 128, 128);
        paint(graphics);
        // Keys released in the frame they were pressed were kept held through this frame and are
        // let go now.
        heldKeys &= ~releasedKeys;
        pressedKeys = releasedKeys = repeatedKeys = 0;
    }

    static synchronized void keyDown(int key) {
        heldKeys |= key;
        pressedKeys |= key;
        repeatedKeys |= key;
        // A new press has not been used yet, so its release will be reported unless a check uses
        // it first.
        usedKeys &= ~key;
    }

    static synchronized void keyRepeat(int key) {
        repeatedKeys |= key;
    }

    static synchronized void keyUp(int key) {
        // A press that a screen acted on gives no release, so one press does not act twice.
        if ((usedKeys & key) == 0) {
            releasedKeys |= key;
        }
        usedKeys &= ~key;
        // A key pressed since the last frame stays held until that frame has run.
        if ((pressedKeys & key) == 0) {
            heldKeys &= ~key;
        }
    }

    /**
     * Suspends the game (a call, another application): the sound stops and screen 25 stands in
     * until resume.
     */
    static synchronized void suspend() {
        if (currentScreen != 25) {
            resumeScreen = currentScreen;
            currentScreen = 25;
            stopSound();
        }
    }

    /** Goes back to the suspended screen; a game in play resumes in the pause menu. */
    static synchronized void resume() {
        if (currentScreen == 25) {
            currentScreen = resumeScreen;
            resetInput(0);
            // A game in play comes back paused, with the status strip swapped for the pause layer.
            if (currentScreen == 13 && !keepRunning) {
                clearFlag(1);
                setFlag(2);
            }
        }
    }

    /** Enters a screen and sets up what its tick and paint use. */
    private static void setScene(int screen) {
        currentScreen = screen;
        // tick() counts stateTicks up before it runs the screen, so the first run sees 0.
        stateTicks = -1;
        // isBonusState loops the title music on the menus: not in a game (the level intro 10 to
        // play 14, and the fades 26), nor on More Games (19). Both are entered after stopSound.
        gameStarted = screen >= 10 && screen <= 14 || screen == 19 || screen == 26;
        switch (screen) {
            case 1:
            case 2:
            case 3:
                screenTimer = screen == 3 ? 10000 : 2000;
                // The logo and title art is missing: each is a plain panel with a caption.
                clearOffscreen();
                offscreenGraphics.setColor(splashColors[screen - 1]);
                offscreenGraphics.fillRect(4, 4, 120, 120);
                TextRenderer.setGraphics(offscreenGraphics);
                TextRenderer.setFont(activeFont);
                TextRenderer.drawString(new Prompt(splashCaptions[screen - 1]), 64, 64, 3);
                if (screen == 3) {
                    drawGlyph(160, 64, 100, 3);
                }
                return;
            case 5:
                // Start-up loading runs four fixed stages and then one stage per sprite set
                // needed.
                resetTasks(0);
                loadStep = 0;
                // Load stages 0 to 3 come before the tasks.
                loadTotal = 4 + loadTaskCount;
                return;
            case 11:
                loadStep = 0;
                loadTotal = 100;
                return;
            case 20:
                showGameInfo();
                return;
            case 22:
                screenTimer = 5000;
                openPagedText(121, 130);
                return;
            case 23:
                // Screen 23 reloads the sets mode 1 needs, one per tick.
                resetTasks(1);
                loadStep = 0;
                loadTotal = loadTaskCount;
                return;
            default:
                return;
        }
    }

    /** A key of mask is held. The keys found count as used. */
    static boolean hasFlag(int mask) {
        return use(heldKeys & mask);
    }

    /** A key of mask was pressed since the last frame. The keys found count as used. */
    static boolean hasPressedFlag(int mask) {
        return use(pressedKeys & mask);
    }

    private static boolean use(int keys) {
        usedKeys |= keys;
        return keys != 0;
    }

    /** A key of mask was released since the last frame, and its press was not used. */
    static boolean hasReleasedFlag(int mask) {
        return (releasedKeys & mask) != 0;
    }

    /** A key of mask was pressed or repeated (held down) since the last frame. */
    static boolean isKeyRepeated(int mask) {
        return (repeatedKeys & mask) != 0;
    }

    /** Forgets every key, held ones too, until they are pressed again. The mode is not used. */
    static void resetInput(int mode) {
        heldKeys = pressedKeys = releasedKeys = repeatedKeys = 0;
    }
}
