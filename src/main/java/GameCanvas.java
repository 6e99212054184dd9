/*
 * Drives a full-screen 128x128 game on a Nokia MIDP canvas. A background thread advances three
 * animation phase counters and requests repaints, and paint() passes the current Graphics to
 * runFrame(). Key presses are mapped to game actions and handed to handleKeyEvent, with the byte
 * keyLatch allowing only one press per repaint. init() restores a persisted 32-int record into the record array
 * and unpacks the settings bits, and resetGame() unpacks the 24-int saveBlock into storySteps, score
 * digits, inventory and the player actor. The fields loopIndex and innerIndex serve as loop
 * counters in several methods, so a method called inside such a loop must not change them.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * Set to 0 by paint(). keyPressed ignores input while it is non-zero and sets it to 1 after
	 * handling a key.
	 *
	 * The fields below are shared, mutable game state, read and written by the key handler and by
	 * the update and drawing code that runs between key events.
	 */
	byte keyLatch = 0;
	/**
	 * Last key value seen; the field-movement switch pairs the Canvas game actions UP, LEFT, RIGHT
	 * and DOWN (1, 2, 5, 6) with the key codes KEY_NUM2, KEY_NUM4, KEY_NUM6 and KEY_NUM8 (50, 52,
	 * 54, 56).
	 */
	private int lastKey;
	private boolean moveKeyHeld;
	/**
	 * Unpacked from record[1] in init(). [1] is bit 0 (vibration on/off), [0] is bit 1, [2] is bits
	 * 2-4 (speed) and [3] is bit 5 and above. The default 11 (binary 1011) gives [1]=1, [0]=1,
	 * [2]=2 and [3]=0.
	 *
	 * settings[3] sets how direction keys behave in the field: 0 steps at once, 1 first turns the
	 * hero if he faces elsewhere, and any other value ignores them.
	 *
	 * Settings: settings[2] is a speed step from 0 to 5, settings[1] is a 0/1 toggle and settings[3] is the
	 * movement control mode. buildSaveData(0) packs all four values into record[1].
	 */
	int[] settings = new int[4];
	/**
	 * Vertical HUD shift used by drawHud: it is subtracted from the y of elements near the bottom,
	 * added to those at the top, and is the y of the two bonus sprites.
	 */
	int hudShift;
	/**
	 * This font's height and glyph width set lineHeight, charWidth and fontHeight, so every text
	 * layout below scales with it.
	 *
	 * Small plain system font; fontHeight below is read from it while the fields initialize, so
	 * it must stay declared above that field.
	 */
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	int helpScroll;
	/**
	 * Save block of 24 packed ints, filled by resetGame from record[2..25] when continuing or with
	 * zeros for a new game.
	 */
	int[] saveBlock = new int[24];
	/**
	 * Slots 0 and 1 hold the first text entry and the entry count for drawTextItems; slots 2 and 3
	 * receive the player's tile column and row in checkPlayerPath.
	 *
	 * Scratch slots whose meaning depends on the method: drawDialog uses [0] to [3] for the
	 * running position, pen x, pen y and first entry; markTile and the random replies in
	 * updateDialogFrame use [4]; updateFrame uses [2] to count finished arms.
	 *
	 * Scratch values: index 3 holds the second HUD bar's width and index 2 holds the extra speed of
	 * type 11 bouncers.
	 *
	 * auxValues is scratch storage. Slot 0 holds the tile under the hero and slot 2 a shot's step
	 * count. Slot 3 is reused by several methods for a reach bonus, a stage index or the current
	 * slot type, so its value is only meaningful inside the method that just set it.
	 *
	 * Shared scratch values: [0] and [1] hold the first and last shop entry chosen in tryMove, [3]
	 * is tryMove's slot-scan counter, and [4] is cleared before scene 66 is entered.
	 *
	 * Temporary values shared by several methods: auxValues[2] holds charge step counts and
	 * auxValues[3] loop indexes.
	 */
	int[] auxValues = new int[5];
	/**
	 * Ten opened flags, each set to 1 by markOpenedHere on one screen and read by isOpenedHere
	 * on that screen and by isPairOpened on a paired one.
	 */
	int[] openedFlags = new int[10];

	private final byte[][] enemyLevelTable = new byte[][] {{ 4, 3, 0,
			3, 5, 5, 5, 2, 2, 3, 5, 5, 1, 1,
			2, 4, 5, 4, 1, 1, 3, 4, 4, 5, 1,
			4, 2, 2, 5, 4, 0, 0, 2, 3, 2, 3,
			0, 0, 1, 1, 2, 0 }, { 1, 1, 1, 2, 2,
			2, 2, 2, 3, 2, 2, 2, 4, 4, 3, 2,
			2, 3, 5, 4, 4, 0, 3, 3, 5, 5, 4,
			0, 4, 3, 5, 5, 4, 4, 4, 3, 0, 5,
			5, 4, 4, 3 }, { 4, 4, 5, 5, 2, 2,
			4, 4, 4, 5, 2, 2, 4, 5, 3, 3, 3,
			2, 4, 5, 3, 3, 2, 2, 5, 5, 5, 5,
			2, 4, 5, 5, 5, 5, 1, 1, 0, 4, 5,
			5, 5, 1 }, { 2, 2, 2, 1, 1, 1, 3, 3, 2,
			1, 5, 0, 3, 3, 2, 1, 5, 5, 3, 3, 4, 5,
			5, 5, 4, 4, 4, 4, 5, 5, 4, 4, 4, 4, 5,
			5, 0, 4, 5, 5, 5, 5 }, { 5, 4, 5, 5, 5,
			5, 4, 4, 5, 5, 5, 5, 4, 4, 5, 5, 0, 5,
			4, 4, 3, 3, 3, 3, 2, 2, 0, 3, 3, 4, 2,
			1, 2, 2, 2, 3, 0, 1, 1, 1, 2, 4 }};

	private final int[][] spawnCellTable = new int[][] {{ 15, 19, 24, 31, 36, 40 }, { 10, 22, 26, 38, 42, 48 },
			{ 7, 13, 17, 38, 42, 48 }, { 17, 22, 26, 31, 43, 47 }, { 8, 10, 12, 44, 46, 48 },
			{ 7, 12, 25, 30, 43, 48 }, { 10, 14, 20, 35, 41, 45 }, { 12, 17, 23, 25, 31, 36 },
			{ 15, 17, 19, 36, 38, 40 }, { 10, 17, 22, 26, 31, 38 }};
	/**
	 * Rows are chosen by areaIndex, and spawnEnemies picks a column at random, so each row lists
	 * the enemy types that level can spawn.
	 */
	private final byte[][] enemyKindTable = new byte[][] {{ 1, 2, 7, 8, 8 }, { 2, 7, 8, 4, 10 }, { 3, 8, 5, 14, 14 },
			{ 13, 8, 12, 16, 9 }, { 10, 11, 9, 6, 15 }};
	
	private final short[][] monsterStatTable = new short[][] {{ 30, 2, 3 }, { 40, 2, 6 }, { 80, 3, 10 },
	{ 80, 4, 17 }, { 130, 4, 12 }, { 130, 7, 19 }, { 80, 2, 15 }, { 140, 3, 20 },
			{ 150, 6, 30 }, { 100, 4, 17 }, { 110, 5, 22 }, { 130, 4, 23 }, { 100, 3, 25 }, { 160, 5, 20 },
			{ 180, 8, 34 }, { 90, 5, 25 }};
	/**
	 * Story progress flags read by markTile and updateDialogFrame: storySteps[0] is the main step, while
	 * storySteps[1] and storySteps[2] track side steps of single objects.
	 */
	int[] storySteps = new int[12];
	/**
	 * fieldClock[1] counts field frames up to 30, and each time it wraps fieldClock[0] advances through
	 * 0..17, driving the object changes at steps 13 and 16.
	 */
	int[] fieldClock = new int[3];
	/**
	 * HUD 元素的坐标，按 (x, y) 成对排列
	 */
	private final byte[] hudPositions = new byte[] {
			12, 116, 12, 122, 93, 113,
			22, 1, 105,
			1, 93, 120,
			100, 115
								};

	int walkFrame = 0;
	/**
	 * Horizontal step scratch shared by every movement method; canMoveActor reads it, so it must be
	 * set before that call.
	 */
	int stepX;
	/**
	 * Vertical step scratch, read by canMoveActor; drawPlayer also uses it as the player's upward
	 * draw lift (0 or 6), so its value does not outlive a single call.
	 */
	int stepY;
	/**
	 * One ShotArms per enemy shot; a kind-3 shot keeps its four arm ends in armX and armY, indexed 0
	 * left, 1 right, 2 up, 3 down.
	 *
	 * Arm ends for enemy i are kept at shotArms[i-1]; spawnCrossShot fills them and
	 * checkPathHit reads them.
	 */
	ShotArms[] shotArms = new ShotArms[5];
	int idleTicks;
	/** Ends with the powers of ten 1, 10, 100 and 1000. */
	private final int[] codeTable = new int[] { 5, 15, 9, 207, 200, 208, 203, 209, 204, 201, 206, 202, 205,
			1, 10, 100, 1000 };
	/**
	 * Column ([0]) and row ([1]) of the cell the player faces, rebuilt on every tryMove call.
	 */
	int[] facedCell = { 0, 0 };
	/**
	 * Shop price for each entry, indexed by the same number as itemIconFrames and readUtfEntry in
	 * drawMenu. With 20 entries and five rows shown, the list start menuCursor[1] can be at most
	 * 15.
	 *
	 * Purchase price for each item index. An index is the shop row plus the scroll offset, or the
	 * grid row start plus the column, so it lines up with itemCounts.
	 */
	private final int[] costTable = new int[] {0,50,90,150,300,40,80,150,300,30,60,100,250,5,10,25,
		15,15,30,10};
	/**
	 * Row 0 gives the first item number of each row of the item grid in drawStatusScreen case 204
	 * (0, 5, 9, 13, 18). Row 1 matches the highest column of each row: 5, 4, 4, 5 and 3 cells give
	 * 4, 3, 3, 4 and 2.
	 *
	 * Row 0 holds the first item index of each equipment grid row, and row 1 holds the last column
	 * allowed in that row. This gives the rows items 0–4, 5–8, 9–12, 13–17 and 18–20.
	 */
	private final byte[][] gridLimits = new byte[][] { 	{0,5,9,13,18},{ 4,3,3,4,2               }};

	Image[] logoImages;
	/**
	 * Divisor for the step countdown 16 / heroSpeed, so it must never be zero; clearStatus and
	 * restoreHealth set it back to 8, which gives a two-frame step.
	 */
	int heroSpeed;
	/**
	 * Whole tile map, read through an 8 by 7 window at offsets derived from screenIndex.
	 *
	 * Tile map of 44 rows by 42 columns. It stays null until loadMapTiles first fills it, and later
	 * loads reuse the same array.
	 */
	byte[][] levelData = null;
	/**
	 * Holds the areaIndex whose map is now in the map array, so ensureMapLoaded can tell when a
	 * reload is needed.
	 */
	int loadedArea = 0;
	/**
	 * cachedText, cachedIndex and cachedResource together cache the last string returned by
	 * readUtfEntry.
	 */
	String cachedText;
	int cachedIndex;
	String cachedResource;
	/**
	 * Hit points for the stage actor, indexed by stage number 0 to 3.
	 *
	 * stageHp[3] is the one read here: updateBouncing fires only while 3000 / actors[1].hp is
	 * above 1, which in integer division means hp is 1500 or less.
	 */
	private final int[] stageHp = new int[]{300,500,1000,3000};

	int bossFrame;
	/**
	 * A nonzero specialStage marks the special stage started in updateHero. It widens hit windows by 4
	 * or 2 pixels, switches enemy damage to the fixed getDamageForLevel values and sends deaths
	 * through the stage-ending branch of handleSpriteDeath.
	 */
	int specialStage;
	/**
	 * Per-enemy horizontal charge velocity, paired with chargeDy.
	 */
	int[] chargeDx = new int[2];
	/**
	 * Per-enemy vertical charge velocity, set when a charge starts and flipped on bounces.
	 */
	int[] chargeDy = new int[2];
	/**
	 * Per-enemy mode: 0 follows the path or zig-zag, 1 charges along chargeDx/chargeDy.
	 */
	int[] enemyModes = { 0, 0 };
	/**
	 * Per-enemy position in updateChainedBoss's 16-step path, wrapping to 0.
	 */
	int[] pathSteps = { 0, 0 };
	Bullet[] effects = new Bullet[4];
	/**
	 * Two hero shot slots, filled by spawnHeroShot; tryFire uses both only for weapon type 2.
	 *
	 * Two hero shots that moveHeroShots slides one full cell per frame until they leave the field or hit a
	 * cell of value 1.
	 */
	HeroShot[] heroShots = new HeroShot[2];
	Image[] monsterImages;
	InputStream input;
	Image logoImage;
	Image glyphImage;
	Image itemIconImage;
	Image terrainImage;
	Image dragonImage;
	Image fontImage;
	Image frameImage;
	SpriteImage[] heroShotFrames;
	SpriteImage[] dragonFrames;
	SpriteImage[] heroHeadFrames;
	SpriteImage[] enemyShotFrames;
	SpriteImage[] heroBodyFrames;
	SpriteImage[] monsterSpriteFrames;
	SpriteImage[] characterFrames;
	SpriteImage[] effectFrames;
	SpriteImage[] tileFrames;
	SpriteImage[] doorFrames;
	SpriteImage[] terrainFrames;
	SpriteImage[] itemIconFrames;
	SpriteImage[] digitFrames;
	SpriteImage[] dragonHeartFrames;
	SpriteImage[] uiFrames;
	SpriteImage[] mapPropFrames;
	SpriteImage[] gemFrames;
	/**
	 * Separate from rangeRandom so that calls to chance and to randomRange do not consume values from
	 * each other's sequence.
	 */
	private Random random = new Random();
	private Random rangeRandom = new Random();
	/**
	 * Top-level state read by runFrame, for example 0 intro, 2 and 3 menus, 10 field, 11 to 14
	 * item screens.
	 */
	int screenState;
	/**
	 * Second-level state used while screen is 10; 200 is free walking and the only value where
	 * direction keys move the hero.
	 */
	int subState;
	/**
	 * frameDelay is raised to 500, 600 or 700 while a message shows, and set back to this value on
	 * leaving those states.
	 */
	int baseFrameDelay;
	/**
	 * Same font height as lineHeight, fixed when the canvas is created.
	 *
	 * Height of one text line, used in drawStatusScreen as a top margin so every panel sits one line
	 * below the top edge.
	 *
	 * Same value as lineHeight, held as a short; it relies on font being initialized earlier in
	 * field order.
	 */
	final short fontHeight = (short) font.getHeight();
	/**
	 * [0] is the highlighted row, [1] is the first shop entry shown, and [2] is the choice in the
	 * two-entry confirm box.
	 */
	int[] menuCursor = new int[5];
	/**
	 * While a dialog is open, counters[1] selects the object whose dialog runs and counters[2] is
	 * the current page; counters[0] is a frame counter when subState is 206.
	 *
	 * counters[1] is the countdown runAreaChange steps through, and tryMove loads it with 6 before an
	 * area change.
	 *
	 * counters[0] is the step of the current staged sequence, counters[1] the scene queued by
	 * setNextScene and counters[2] a companion value it resets to 0.
	 */
	int[] counters = new int[3];
	int warpFrame = 0;
	/**
	 * Shared loop counter for most methods here; drawTextItems relies on the value it holds after a
	 * loop ends.
	 *
	 * loopIndex serves both as an actor index read by applyMeleeHit and as the loop counter of
	 * integerSqrt, which leaves it at 20.
	 *
	 * Loop counter kept as a field and reused by several draw loops, so each loop resets it at its
	 * start.
	 *
	 * Loop counter kept as a field, so any method called inside such a loop that also used it
	 * would change the loop's count.
	 */
	int loopIndex;
	int innerIndex;
	/**
	 * Every draw call adds originX and originY to playfield coordinates, so the pixel positions
	 * held in actors, shots and hero shots are relative to the playfield.
	 *
	 * Pixel offsets added to every layout coordinate, so screens designed for a 128-pixel area can
	 * be shifted on the real canvas.
	 */
	int originX;
	int originY;
	/**
	 * Persisted record. [0] must equal saveKey for the record to count as valid, [1] holds the
	 * packed settings and [2..25] hold the saveBlock. selectMainMenuEntry treats record[2] > 0 as an
	 * existing save.
	 *
	 * Save record filled by buildSaveData. Index 1 holds settings and indices 2 to 25 hold game
	 * progress, several values packed per int.
	 */
	int[] record = new int[32];
	/**
	 * actions[0] above zero makes the player walk each frame, actions[1] counts down by one per
	 * play frame, and actions[2] is cleared after each dialog frame.
	 *
	 * actions[0] is a countdown handled at the end of drawPlayer; actions[1] picks the player's
	 * pose, where 2 and 3 choose special sprites and also change collision handling in animateActor.
	 */
	int[] actions = new int[3];
	int hitFlag;
	/**
	 * Slot 0 is the player, placed by moveToAdjacentScreen and startLevel; loadLevel resets the state of slots
	 * 1 to 6.
	 *
	 * Slot 0 is the player and slots 1 to startCell[0] are enemies, so this array holds at most
	 * six enemies.
	 *
	 * Slot 0 is the player; slots 1 to 6 are enemies whose shot and shot arms live at index-1.
	 *
	 * Slot 0 is the hero, and every other slot i fires through shots[i - 1], so the two arrays
	 * stay offset by one.
	 *
	 * Slot 0 is the player, and slots 1 and 2 are the enemies driven by the update methods.
	 *
	 * actors[0] is the hero: direction, x, y and hp are read and written throughout.
	 */
	Actor[] actors = new Actor[7];
	/**
	 * Shot slots: updateChainedBoss uses slot actor - 1, and the boss spread fills slots 0..2.
	 *
	 * Six shots, cleared with actors 1 to 6 in loadLevel, shot i - 1 alongside actor i.
	 *
	 * shots[i - 1] belongs to enemy actors[i]; the loops in updateFrame rely on this offset.
	 */
	Shot[] shots = new Shot[6];
	/**
	 * Only the first slotCount entries are live; updateDialogFrame changes their type or row in place
	 * to remove or move an object on screen.
	 *
	 * Tile entities placed by col and row. handleSpriteDeath fills them using slotCount as a
	 * running count of drops, so at most 10 drops fit.
	 *
	 * Items placed on the map. tryMove scans entries 0 to slotCount-1 and matches them to the
	 * target cell by row and col.
	 *
	 * All ten entries must be non-null before the field clock reaches step 13 or 16, because both
	 * loops read kind on every one.
	 */
	EntitySlot[] currentSlots = new EntitySlot[10];
	/**
	 * Slots of the screen left on the previous move, restored by loadLevel when the player goes
	 * straight back there.
	 */
	EntitySlot[] prevSlots = new EntitySlot[10];
	/**
	 * Copy of the slots of the screen being left, taken in moveToAdjacentScreen before loadLevel clears
	 * currentSlots.
	 */
	EntitySlot[] nextSlots = new EntitySlot[10];
	/**
	 * Slots 1 and 3 take the screen being left and its entity count in moveToAdjacentScreen; loadLevel then
	 * shifts them into slots 0 and 2 and compares slot 0 with the screen it has just loaded.
	 */
	int[] slotHistory = new int[4];
	/**
	 * Number of filled entries in currentSlots; addEntity increments it and then writes index
	 * slotCount - 1.
	 */
	int slotCount;
	/**
	 * Entries 0 to 3 pick the equipped sprite shown in the left column (0 means none), and entries
	 * 4 to 6 enable the hero icons on the item screen.
	 *
	 * Slots hold an item number plus one, so 0 means empty; slot 3 is cleared when the consumable
	 * it holds runs out.
	 *
	 * Entries 0 to 3 hold the chosen column + 1 for grid rows 0 to 3, with 0 meaning nothing
	 * selected. Entries 4 to 7 are saved as single bits.
	 *
	 * equipment[1] is the current weapon type, and equipment[4..6] record which rewards paintStageReward
	 * has granted.
	 */
	int[] equipment = new int[8];
	String statusText;
	/**
	 * Six visible text lines held as entry numbers for readUtfEntry, with -1 meaning a blank line.
	 */
	int[] textLines = new int[6];
	/**
	 * Index 1 and index 12 are the maxima of the two HUD bars, index 4 is the second bar's current
	 * value, indices 0, 5, 6 and 7 are shown as numbers, and index 11 is a mode counter stepped down
	 * by drawPlayer.
	 *
	 * playerStats entries by use: 0 rises each time entry 4 reaches the threshold in 12, 1 caps
	 * hero hp, 2 is melee damage, 5 to 7 are counters capped at 999, 8 and 9 form a two-part
	 * tally, and 11 holds a status code set on hits.
	 *
	 * playerStats[1] is the hp ceiling used by every heal, and playerStats[11] is a status code
	 * that items 3 and 4 clear only when it equals 5 or 2.
	 *
	 * playerStats[7] is the ammo that tryFire checks and spawnHeroShot spends.
	 */
	int[] playerStats = new int[13];
	/**
	 * Decimal digits advanced by advanceCounter, with index 7 the lowest digit and carries moving
	 * toward index 0.
	 *
	 * Each entry is a digitFrames index drawn in a row on the status screen, and a negative value
	 * leaves that slot blank.
	 */
	int[] scoreDigits = new int[8];
	int areaIndex;
	int screenIndex;
	/**
	 * Codes for the current window, indexed [row][column], filled by loadLevel.
	 *
	 * Indexed [row][col]; the object types markTile writes here are the same values that
	 * updateDialogFrame switches on in counters[1].
	 *
	 * Eight rows by seven columns of tile codes; seven 16-pixel columns give the 112-pixel width
	 * that isHeroAtEdge checks.
	 *
	 * Map cells indexed [row][col]. tryMove writes 0 or 1 here to change a cell in place.
	 */
	int[][] cellTypes = new int[8][7];
	int cellCode;
	/**
	 * startCell[0] is the number of live enemy slots after the player; updateDialogFrame sets
	 * startCell[1] to 20 while one dialog is shown.
	 */
	int[] startCell = new int[2];
	/**
	 * [0] is the column and [1] the row of the item-grid cursor.
	 *
	 * gridCursor[0] is the selected item; gridCursor[1] is the highlighted button in the upgrade
	 * panel or the target slot when equipping.
	 */
	int[] gridCursor = new int[2];
	/**
	 * actionTimers[0] selects an effect (1, 2 or 3) drawn above the player, and actionTimers[1] is
	 * the number of frames it has left.
	 *
	 * actionTimers[0] reaching 3 makes screens 12 and 13 carry out the highlighted action once and
	 * then reset it to 0.
	 */
	int[] actionTimers = new int[2];
	/**
	 * Item counts shown on the item grid. Picking items up raises them, capped at 250, and entry
	 * 20 is capped at 100.
	 *
	 * Entries 0..12 are levels shown by the upgrade panel, entries from 13 on are consumable
	 * counts (applyItem uses 13 + item), and entry 20 is spent by each upgrade attempt.
	 *
	 * Count or level held for each item index. Shop items below 13 are bought once, and higher
	 * items stack up to 250.
	 */
	int[] itemCounts = new int[25];
	int saveKey = 1001;
	/**
	 * run() loops only while the current thread is this one, so setting it to null ends the loop.
	 */
	Thread gameThread = null;
	int canvasWidth;
	int screenHeight;
	int centerX;
	int centerY;
	/**
	 * Pause length in milliseconds for pause(), changed by each sequence step.
	 */
	int frameDelay;
	/**
	 * Target of every draw helper in this class, so it must be set before any paint or draw method
	 * runs.
	 */
	Graphics graphics;
	/**
	 * Holds an open record store only while loadRecord or saveRecord runs, and is set back to null
	 * after a successful close.
	 */
	private RecordStore store;
	/**
	 * Added to sprite indices to pick an animation frame; walkers move toward the player only while
	 * it is above zero.
	 *
	 * Added to sprite positions as a small bob offset; any value above 0 also makes the update
	 * methods flip bossFrame between 0 and 1.
	 */
	private int animPhase;
	/**
	 * Chasers move only while this is zero.
	 */
	private int cyclePhase;
	/**
	 * The save message clears state only on frames where this is even.
	 */
	private int blinkPhase;
	private final int lineHeight;
	/**
	 * Every character is laid out in a fixed cell this wide, measured on one full-width character,
	 * so narrow characters get the same advance.
	 *
	 * Width of one CJK glyph, used to size boxes around text made of such characters.
	 *
	 * Width of one full-width glyph, used to widen the upgrade frame by two glyphs on each side.
	 */
	private final int charWidth;

	/**
	 * The logical screen is always 128x128, whatever the device reports. centerX and centerY are
	 * its centre, (64, 64), and serve as anchors for centred text.
	 */
	public GameCanvas() {
		lineHeight = font.getHeight();
		// Width of one CJK glyph in the current font.
		charWidth = font.stringWidth("一");
        canvasWidth = 128;
        screenHeight = 128;
		centerX = canvasWidth >> 1;
		centerY = screenHeight >> 1;
		init();
	}

	/**
	 * The loop runs to 10 because the EntitySlot arrays are the largest pools. The smaller pools
	 * are guarded by their own lengths.
	 */
	final void init() {
        for (int i = 0; i < 10; i++) {
            if (i < shotArms.length)
                shotArms[i] = new ShotArms();
            if (i < actors.length)
                actors[i] = new Actor();
            if (i < shots.length)
                shots[i] = new Shot();
            if (i < heroShots.length)
                heroShots[i] = new HeroShot();
            if (i < effects.length) {
                effects[i] = new Bullet();
            }
            currentSlots[i] = new EntitySlot();
            prevSlots[i] = new EntitySlot();
            nextSlots[i] = new EntitySlot();
        }
		// If the first word is not saveKey, the record is treated as absent and reset: settings
		// become 11 and every other word becomes 0.
		loadRecord(record);
		if (record[0] != saveKey) {
			record[0] = saveKey;
			record[1] = 11;
			for (loopIndex = 2; loopIndex < 32; loopIndex++) {
				record[loopIndex] = 0;
			}
		}
		settings[3] = record[1] >> 5;
		settings[2] = record[1] >> 2 & 7;
		settings[0] = record[1] >> 1 & 1;
		settings[1] = record[1] & 1;
		// Speed times ten, so the default speed 2 gives 20.
		baseFrameDelay = settings[2] * 10;
		// The minus sign binds tighter than the shift, so this is ((128-112)>>1)-1 = 7, which
		// centres the 112-pixel play area. originY works out to 0.
		originX = (canvasWidth - 112 >> 1) - 1;
		originY = screenHeight - 128 >> 1;
		hudShift = 0;
		screenState = 0;
		frameDelay = 150;
		for (int i = 0; i < 5; i++) {
			storySteps[i] = 0;
		}
	}

	/**
	 * Returns 0 outside the 8x7 grid, so callers can probe neighbouring cells without their own
	 * bounds checks.
	 */
	public final int getCell(int row, int col) {
		if ((row < 0) || (row >= 8) || (col < 0) || (col >= 7)) {
			return 0;
		}
		return cellTypes[row][col];
	}
	
	protected final void keyPressed(int keyCode) {
		if (keyLatch != 0) {
			return;
		}
		// Keys 0, 1, 3, * and # keep their raw key codes. Every other code is mapped to a game
		// action, and if getGameAction throws, the raw code is kept.
		int keyAction = keyCode;
		if (keyAction == Canvas.KEY_NUM0 || keyAction == Canvas.KEY_NUM1 || keyAction == Canvas.KEY_NUM3
				|| keyAction == Canvas.KEY_STAR || keyAction == Canvas.KEY_POUND) {
		} else {
			// Soft keys: one confirms (FIRE), the other is passed on as -7; they swap in state 10/200.
			switch (keyAction) {
			 case -22: 
		     case -6:
			 case 22: {
				keyAction = Canvas.FIRE;
				if (screenState == 10 && subState == 200) {
					keyAction = -7;
				}
				break;
			}
			case -21: 
			case -7:
			case 21: {
				keyAction = -7;
				if (screenState == 10 && subState == 200) {
					keyAction = Canvas.FIRE;
				}
				break;
			}
			default:
				try{
					keyAction = getGameAction(keyAction);
				}catch(Exception e){
				}
			}
			
		}
		
		System.out.println("Key = " + keyAction);
		
		moveKeyHeld = false;
		// During state 10/200, directional keys only set moveKeyHeld and never reach
		// handleKeyEvent. Each direction is checked in both its number-key and game-action form.
		if (screenState == 10 && subState == 200
				&& (keyAction == Canvas.KEY_NUM4 || keyAction == Canvas.LEFT || keyAction == Canvas.KEY_NUM6
						|| keyAction == Canvas.RIGHT || keyAction == Canvas.KEY_NUM2 || keyAction == Canvas.UP
						|| keyAction == Canvas.KEY_NUM8 || keyAction == Canvas.DOWN)) {
			moveKeyHeld = true;
		} else {
			handleKeyEvent(keyAction);
		}
		// lastKey keeps the action until keyReleased sets it to -1.
		lastKey = keyAction;
		keyLatch = 1;
	}

	public final void keyReleased(int keyCode) {
		lastKey = -1;
		moveKeyHeld = false;
	}

	/**
	 * The Graphics is stored in a field so that drawScreen, drawInfoPage and the other helpers can
	 * draw. They are valid only while runFrame() runs inside paint().
	 */
	protected final void paint(Graphics graphics) {
		graphics.setFont(font);
		this.graphics = graphics;
		runFrame();
		keyLatch = 0;
	}
	
	/**
	 * Each tick advances three phase counters with periods 2, 3 and 6, then calls pause() and asks
	 * for a repaint. drawInfoPage uses animPhase (0/1) to blink its arrow.
	 */
	public final void run() {
		final Thread thread = Thread.currentThread();
		while (thread == gameThread) {
			animPhase = (animPhase + 1) % 2;
			cyclePhase = (cyclePhase + 1) % 3;
			blinkPhase = (blinkPhase + 1) % 6;
			pause();
			repaint();
		}
	}
	
	/**
	 * Does nothing while a thread is already set, so repeated calls start only one loop.
	 */
	public final void startThread() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}
	
    /**
     * Any change in visibility during state 10/200 moves subState to 212.
     */
    protected final void showNotify() {
        if (screenState == 10 && subState == 200)
            subState = 212;
    }

    protected final void hideNotify() {
        if (screenState == 10 && subState == 200)
            subState = 212;
    }

	/**
	 * Vibrates only when the setting is on (settings[1] == 1). Any exception from DeviceControl is
	 * swallowed so it cannot reach the caller.
	 */
	private void vibrate() {
        if (settings[1] == 1)
            try {
                DeviceControl.startVibra(100, 2000L);
            } catch (Exception _ex) {
            }
	}

	/**
	 * Clears the screen to black, then draws the screen chosen by index. Text is anchored at its top
	 * centre, so it is centred on centerX.
	 */
	final void drawScreen(int index) {
		graphics.setColor(0);
		graphics.fillRect(0,0,canvasWidth,screenHeight);
		switch (index) {
        default:
			break;
		case 2: {
			String[] strings = new String[] { "\u65b0\u6e38\u620f", "\u7ee7\u7eed", "\u5e2e\u52a9", "\u8bbe\u7f6e",
					"\u5173\u4e8e", "\u9000\u51fa", "(C)studio.example" };
            drawFrame(2 - originX, 2 - originY, canvasWidth - originX - 2, screenHeight - originY - 2);
            // Seven lines, each lineHeight+2 apart, are shifted up by hudShift. The entry at
            // menuCursor[0] is drawn in 0xEDFC and the rest in white.
            for (loopIndex = 0; loopIndex < 7; loopIndex++) {
                drawColoredText(graphics, centerX, originY - hudShift + 25 + loopIndex * (lineHeight + 2),
                        strings[loopIndex], menuCursor[0] == loopIndex ? 0xEDFC : 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
            }
			break;
		}
		case 3: {
            drawFrame(2 - originX, 2 - originY, canvasWidth - originX - 2, screenHeight - originY - 2);
			graphics.setColor(16777215);
			graphics.drawString("\u8bb0\u5f55\u5c06\u88ab\u5220\u9664?", centerX, centerY - 30,
					Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("\u8bf7\u9009\u62e9:", centerX, centerY - 30 + lineHeight * 1,
					Graphics.TOP | Graphics.HCENTER);
			String[] strings = new String[] { "\u65b0\u6e38\u620f", "\u7ee7\u7eed" };
            // Two options are highlighted by menuCursor[1], separate from the main menu cursor.
            for (loopIndex = 0; loopIndex < 2; loopIndex++) {
                drawColoredText(graphics, centerX, centerY - 30 + lineHeight * (loopIndex + 2),
                        strings[loopIndex], menuCursor[1] == loopIndex ? 0xEDFC : 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
            }
			break;
		}
		case 10: {
			// Area 4 fills the play area with pure blue (255) before the level is drawn.
			if (areaIndex == 4) {
				graphics.setColor(255);
				graphics.fillRect(originX,originY,112,128);
			}
			drawLevel();
		    drawFrame(41, -10, 41 + 29, 10);
			gemFrames[5].drawNormal(graphics, originX + 75, originY + 120 - hudShift);
			gemFrames[15].drawNormal(graphics, originX + 1, originY + hudShift);
			gemFrames[9].drawNormal(graphics, originX + 86, 
					originY + 1 + hudShift);
			uiFrames[15].drawNormal(graphics, originX + 1, originY + 114 - hudShift);
			uiFrames[16].drawNormal(graphics, originX + 1, originY + 120 - hudShift);
			graphics.setColor(0);
			// Each bar outline is drawn one pixel larger than its 20x2 grey fill, and both rows
			// move with hudShift.
			graphics.drawRect(originX + 12, originY + 114 - hudShift, 20 + 1, 2 + 1);
			graphics.drawRect(originX + 12, originY + 120 - hudShift, 20 + 1, 2 + 1);
			graphics.setColor(8684164);
			graphics.fillRect(originX + 13, originY + 115 - hudShift, 20, 2);
			graphics.fillRect(originX + 13, originY + 121 - hudShift, 20, 2);
		    drawFrame(99, 114 - hudShift, 99 + 11, 114 - hudShift + 11);
			graphics.setColor(16744448);
			// The orange and black vertical lines at originX-3..-1 and originX+113 frame the
			// 112-pixel play area.
			graphics.drawLine(originX - 2,originY - 2 + 2,originX - 2,originY + 129 - 2);
            graphics.drawLine(originX + 112 + 1, originY - 2 + 2, originX + 112 + 1, originY + 129 - 2);
			graphics.setColor(0);
			graphics.drawLine(originX - 3,originY - 1,originX - 3,originY + 129 + 1);
			graphics.drawLine(originX - 1,originY - 1,originX - 1,originY + 129 + 1);
            break;
        }
		case 104: {
		    drawFrame(2 - originX, 2 - originY, canvasWidth - originX - 2, screenHeight - originY - 2);
			String[] strings = new String[] { "\u7ee7\u7eed", "\u9000\u51fa" };
			for (loopIndex = 0; loopIndex < 2; loopIndex++) {
                // The two options are spaced two lines apart and highlighted by menuCursor[0].
                drawColoredText(graphics, centerX, centerY - 30 + (lineHeight << 1) * loopIndex, strings[loopIndex],
						menuCursor[0] == loopIndex ? 0xEDFC : 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
			}
            break;     		
		}
		}
	}

	/**
	 * index selects one of three pages and must be 0 to 2, because it indexes the three-entry
	 * title array.
	 */
	final void drawInfoPage(int index) {
		graphics.setColor(0);
		graphics.fillRect(0,0,canvasWidth,screenHeight);
		byte titleTop = 4;
		int titleHeight = lineHeight + 1;
		int titleLeft = 20;
		int titleWidth = 71;
		
        drawFrame(titleLeft, titleTop, titleLeft + titleWidth, titleTop + titleHeight);
		String[] strings = new String[] {"\u5e2e\u52a9", "\u8bbe\u7f6e", "\u5173\u4e8e" };
		drawColoredText(graphics, originX + 56, originY + 5, strings[index], 16777215, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(16777215);
		switch (index) {
		case 0: {
			String[] helpLines = new String[]{
				"[\u6e38\u620f\u7b80\u4ecb]",
				"\u4e3a\u4e86\u4ece\u89e3\u6551\u4eba\u7c7b",
				"\u52c7\u6562\u7684\u82f1\u96c4\u5728\u9f99",
				"\u5c9b\u5f00\u59cb\u4e86\u5386\u9669.",
				"",
				"",
				"[\u64cd\u4f5c\u65b9\u5f0f]",
				"\u79fb\u52a8 : \u65b9\u5411\u952e",
				"\u653b\u51fb : \u786e\u8ba4\u952e",
				"\u72b6\u6001 : \u96f6\u53f7\u952e",
				"\u5c04\u7bad : \u4e09\u53f7\u952e",
				"\u9053\u5177 : \u4e00\u53f7\u952e",
				"[\u8bf4\u660e]",
				"\u9053\u5177\u8d2d\u4e70\u540e\u9700\u8981",
				"\u5728\u5c5e\u6027\u754c\u9762\u88c5\u5907",
				"\u88c5\u5907\u4e0a\u624d\u80fd\u4f7f\u7528",
				"\u5c5e\u6027\u754c\u9762\u95f4\u5207\u6362",
				"\u4f7f\u7528*\u53f7\u6216#\u53f7\u952e",
				"[\u5ba2\u670d\u7535\u8bdd]",
				"010-00000000",
				"[EMAIL]",
				"support@publisher.example", "", "" };			
			// Shows a six-line window that starts at helpScroll. The array has 24 entries, so helpScroll
			// must stay between 0 and 18, and the two blank entries at the end let the last window
			// end cleanly.
			for (int i = helpScroll, n = 0; i < helpScroll + 6; i++, n++) {
				graphics.drawString(helpLines[i], centerX, (centerY >> 1) + lineHeight * n, Graphics.TOP | Graphics.HCENTER);
			}

			int arrowX = centerX;
			int arrowTop = screenHeight - 6;
			if (animPhase == 0) {
				graphics.setColor(16711680);
			} else {
				graphics.setColor(16601425);
			}

			// Draws a downward triangle from five rows of width 9, 7, 5, 3 and 1, switching
			// between two reds as animPhase changes.
			for (int j = 0; j < 5; j++) {
				graphics.drawLine(arrowX - (4 - j), arrowTop + j, arrowX + (4 - j), arrowTop + j);
			}
			break;		
			}
		case 1: {
            StringBuffer[] setup = { new StringBuffer("1:\u632f\u52a8 "),
                    new StringBuffer("2:\u901f\u5ea6 ") };
            setup[0].append(settings[1] == 0 ? "[\u5173]" : "[\u5f00]");
            // Speed is shown as 6 minus the stored value, so the default 2 appears as 4.
            setup[1].append('[').append(6 - settings[2]).append(']');

            for (int i = 0; i < 2; i++) {
                graphics.drawString(setup[i].toString(), centerX, (centerY >> 1) + (lineHeight << 1) * (i + 1), Graphics.TOP | Graphics.HCENTER);
            }
            break;
			}
		case 2: {
			String[] aboutLines = { "\u793a\u4f8b\u516c\u53f8\u4ee3\u7406\u53d1\u884c", "\u53d1\u884c\u5546\u7f51\u7ad9:",
					"http://publisher.example", "\u5ba2\u670d\u7535\u8bdd:", "010-00000000", "\u5185\u5bb9\u63d0\u4f9b:\u793a\u4f8b\u5de5\u4f5c\u5ba4",
					"\u5f00\u53d1\u8005:\u5f20\u4e09" };
            for (int i = 0; i < aboutLines.length; i++) {
                graphics.drawString(aboutLines[i], originX + 56, originY + 25 + 5 + lineHeight * i, Graphics.TOP | Graphics.HCENTER);
			}
		}
		}
	}

    /**
     * Acts on the main menu choice in menuCursor[0].
     */
    final void selectMainMenuEntry() {
		switch (menuCursor[0]) {
		default:
			break;
		case 0: {
			// A new game over an existing save first goes to the confirmation screen (state 3).
			if (record[2] > 0) {
				screenState = 3;
				menuCursor[1] = 0;
				return;
			} else {
				resetGame();
            }
			break;
		}
		case 1: {
            // Continuing with no save falls back to a new game, because resetGame branches on
            // menuCursor[0].
            if (record[2] == 0) {
				menuCursor[0] = 0;
            }
			resetGame();
			break;
		}
		case 2:
		case 3:
		case 4:
		case 5: {
			// Menu entries 2 to 5 map to screen states 4 to 7. State 7 ends the run loop and
			// quits.
			screenState = menuCursor[0] + 2;
				menuCursor[1] = 0;
				// EXIT
            if (screenState == 7) {
            		gameThread = null;
            		HerosQuest.quit();
				break;
            }
            break;
		}
		}
	}

	/**
	 * scoreDigits[4..7] hold the digits of playerStats[9] and scoreDigits[0..3] hold those of
	 * playerStats[8]. -1 means the digit is blank, and [7] is forced to 0 so the lowest digit
	 * always shows.
	 */
	final void resetGame() {
		for (loopIndex = 0; loopIndex < 4; loopIndex++) {
			scoreDigits[7 - loopIndex] = -1;
		}
		scoreDigits[7] = 0;
		actionTimers[0] = (actionTimers[1] = 0);
		switch (menuCursor[0]) {
        default:
			break;
		case 0: {
			for (int i = 0; i < 24; i++) {
				saveBlock[i] = 0;
			}
			// 256 puts level 1 in the high bits (256>>8) and 0 in the low byte.
			saveBlock[0] = 256;
			break;
		}
		case 1: {
			for (loopIndex = 0; loopIndex < 24; loopIndex++) {
				saveBlock[loopIndex] = record[2 + loopIndex];
			}
			break;
		}
		}
		
		// 属性赋值
		playerStats[0] = saveBlock[0] >> 8;
		playerStats[4] = saveBlock[0] & 255;
		for (loopIndex = 0; loopIndex < 6; loopIndex++) {
			playerStats[5 + loopIndex] = saveBlock[1 + loopIndex];
		}
		
		// The low nibble of saveBlock[7] is the areaIndex and the bits above it give screenIndex when
		// continuing.
		areaIndex = saveBlock[7] & 15;
		for (loopIndex = 0; loopIndex < 4; loopIndex++) {
			// Digit k is value / 10^k % 10. For example, with playerStats[9]=305 and
			// playerStats[8]=0, scoreDigits[7..4] becomes 5, 0, 3, -1.
			if ((playerStats[9] / getScoreStep(loopIndex) > 0) || playerStats[8] > 0) {
				scoreDigits[7 - loopIndex] = playerStats[9] / getScoreStep(loopIndex) % 10;
			}
			if (playerStats[8] / getScoreStep(loopIndex) > 0) {
				scoreDigits[3 - loopIndex] = playerStats[8] / getScoreStep(loopIndex) % 10;
			} else {
				scoreDigits[3 - loopIndex] = -1;
			}
			for (innerIndex = 0; innerIndex < 3; innerIndex++) {
				// Minus binds tighter than the shift, so storySteps[k+4j] is the k-th nibble of
				// saveBlock[9+j], counting from the highest.
				storySteps[loopIndex + innerIndex * 4] = (saveBlock[9 + innerIndex] >> 12 - 4 * loopIndex & 15);
			}
			
			// equipment[0..3] are the nibbles of saveBlock[20] from the highest, and equipment[4..7]
			// are bits 0 to 3 of saveBlock[21].
			equipment[loopIndex] = (saveBlock[20] >> (12 - loopIndex * 4) & 15);
			equipment[4 + loopIndex] = (saveBlock[21] >> loopIndex & 1);
		}

		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			for (innerIndex = 0; innerIndex < 4; innerIndex++) {
				// Each of saveBlock[12..15] packs three 5-bit fields (shifts 10, 5 and 0) into
				// itemCounts[0..11]. saveBlock[17..19] split into low and high bytes for
				// itemCounts[14..19].
				itemCounts[loopIndex + innerIndex * 3] = (saveBlock[12 + innerIndex] >> 10 - 5 * loopIndex & 31);
			}
			itemCounts[14 + loopIndex * 2] = (saveBlock[17 + loopIndex] & 255);
			itemCounts[15 + loopIndex * 2] = (saveBlock[17 + loopIndex] >> 8);
		}

		itemCounts[12] = (saveBlock[16] & 31);
		itemCounts[13] = (saveBlock[16] >> 5);
		// The low byte of saveBlock[8] is the tile x and the high byte is the tile y, each turned into
		// a pixel centre as tile*16+8. For example, 0x0603 gives (56, 104), the same spot as the
		// new-game default.
		if (menuCursor[0] > 0) {
			screenIndex = saveBlock[7] >> 4;
			actors[0].x = ((saveBlock[8] & 255) << 4) + 8;
			actors[0].y = ((saveBlock[8] >> 8) << 4) + 8;
		} else {
			screenIndex = 36;
			actors[0].x = 56;
			actors[0].y = 104;
			itemCounts[0] = 1;
			playerStats[5] = 10;
			equipment[0] = 1;
			itemCounts[18] = 1;
		}
		computeHeroStats();
		
		// openedFlags
		for (loopIndex = 0; loopIndex < 10; loopIndex++) {
			openedFlags[loopIndex] = (saveBlock[22] >> loopIndex & 1);
		}
		
		itemCounts[20] = saveBlock[23];
		actors[0].state = 0;
		actors[0].hp = playerStats[1];
		playerStats[11] = 0;
		heroSpeed = 8;
		actors[0].direction = 3;
		actors[0].timer = 0;
		actions[0] = 0;
		actions[1] = 0;
		// 20 + level²/3, capped at 999. Level 1 gives 20 and level 10 gives 53.
		playerStats[12] = 20 + (playerStats[0] * playerStats[0] / 3);
		if (playerStats[12] > 999) {
			playerStats[12] = 999;
		}
		// Slots are cleared before loadLevel fills the level.
		clearSlots();
		loadLevel();
		specialStage = 0;
        for (loopIndex = 0; loopIndex < 6; loopIndex++) {
            shots[loopIndex].active = 0;
        }
		// Continuing goes straight to enterFieldPlay. A new game enters state 100 with a longer frame
		// delay of 900.
		if (menuCursor[0] > 0) {
			enterFieldPlay();
		} else {
			screenState = 100;
			counters[0] = 0;
			clearTextItems();
			drawTextItems();
			frameDelay = 900;
		}
	}

	/**
	 * Resets the slot cursors and clears the changed flag of current and previous slots, but leaves
	 * nextSlots untouched.
	 */
	final void clearSlots() {
		slotHistory[0] = -1;
		slotHistory[1] = -1;
		slotHistory[2] = 0;
        for (int i = 0; i < 10; i++) {
            currentSlots[i].changed = 0;
            prevSlots[i].changed = 0;
        }
    }

	/**
	 * index must be 0 to 3, which reads the trailing 1, 10, 100 or 1000.
	 */
	final int getScoreStep(int index) {
		return codeTable[index + 13];
	}

	/**
	 * index must be at least 1, since it reads itemCounts[index-1]. Indices 1 and 2 give
	 * index*(level+1+offset), so index 1 with level 1 gives 2. Other indices give index*2 +
	 * (level-1+offset)*3, so index 3 with level 2 gives 9.
	 */
	final int calcWeaponAttack(final int index, final int offset) {
		switch (index) {
		default:
			return index * 2 + (itemCounts[index - 1] - 1 + offset) * 3;
		case 1:
		case 2:
			return index * (itemCounts[index - 1] + 1 + offset);
        }
	}

	/*
	 * Builds and draws one screen of a tile-based game on a Nokia full-screen canvas, and runs the
	 * scrolling text pages for screen states 100 to 102. screenIndex picks an 8-row by 7-column window
	 * of the byte map; loadLevel turns each map code into a collision or entity code in cellTypes plus
	 * a list of up to ten entity slots, while drawLevel reads the same window again to paint it, so
	 * the two switches must be kept in step. moveToAdjacentScreen saves the current slots, steps screenIndex to
	 * a neighbouring screen and calls loadLevel, which restores saved slots when the player goes
	 * straight back. Opened flags in openedFlags are written by markOpenedHere and read while loading
	 * and drawing. The fields loopIndex and innerIndex are shared loop counters, so a method that loops on
	 * them must not run inside another such loop.
	 */

  /**
   * playerStats[1] grows by ten per point of playerStats[0], so 3 gives 40. playerStats[3] is 1 +
   * playerStats[0] / 2, plus equipment[2] * itemCounts[8 + equipment[2]] + 1 only when equipment[2]
   * is positive; with playerStats[0] = 3 and equipment[2] = 0 it is 2, since integer division drops
   * the half.
   */
  final void computeHeroStats() {
    playerStats[1] = 10 + playerStats[0] * 10;
    playerStats[2] = playerStats[0] + 2 + calcWeaponAttack(equipment[0], 0);
    playerStats[3] = 1 + playerStats[0] / 2 + (equipment[2] > 0 ?
        (equipment[2] * itemCounts[8 + equipment[2]] + 1) : 0);
  }

  /**
   * Blanks all six text lines, because drawTextItems skips negative entries.
   */
  final void clearTextItems() {
    for (loopIndex = 0; loopIndex < 6; loopIndex++) {
      textLines[loopIndex] = -1;
    }
  }

  /**
   * The array is indexed by screenState - 100, so this works only in states 100 to 102;
   * counters[0] reaching 29, 17 or 19 ends the page and starts play, any other value draws one
   * more scrolled frame.
   */
  final void advanceScreen() {
    int[] pageEnds = {29, 17, 19};

    if (counters[0] == pageEnds[screenState - 100]) {
      startLevel();
    } else {
      drawTextItems();
    }
  }

  /**
   * Every state first calls restoreHealth; only states 100 to 102 then pick a starting screen (36,
   * 31 or 36) and load it.
   */
  final void startLevel() {
    restoreHealth();
    switch (screenState) {
      case 100:
        screenIndex = 36;
        loadLevel();
        enterFieldPlay();
        break;

      case 101:
        screenIndex = 31;
        loadLevel();
        enterFieldPlay();
        break;

      // State 102 places the player at pixel (56, 24) facing direction 0 and hands over through
      // setNextScene(60) rather than enterFieldPlay.
      case 102:
        screenIndex = 36;
        loadLevel();
        actors[0].x = 56;
        actors[0].y = 24;
        actors[0].direction = 0;
        screenState = 10;
        setNextScene(60);
        break;

    }
  }

  /**
   * Each state owns a range of entries: 100 uses entries 0 to 22, 101 uses 23 to 32, 102 uses 33
   * to 44.
   */
  final void drawTextItems() {
    drawScreen(screenState);

    switch (screenState) {
      case 100:
        auxValues[0] = 0;
        auxValues[1] = 23;
        break;

      case 101:
        auxValues[0] = 23;
        auxValues[1] = 10;
        break;

      case 102:
        auxValues[0] = 33;
        auxValues[1] = 12;
        break;
    }

    // scroll the text lines up by one
    for (loopIndex = 0; loopIndex < 5; loopIndex++) {
      // After this loop loopIndex is 5, so the lines below write the newly revealed bottom line.
      textLines[loopIndex] = textLines[loopIndex + 1];
    }
    // The bottom line is entry auxValues[0] + counters[0] while the counter is below the entry
    // count, e.g. state 101 with counters[0] = 4 shows entry 27; after that blanks scroll in until
    // the page empties.
    if (counters[0] < auxValues[1]) {
      textLines[loopIndex] = auxValues[0] + counters[0];
    } else {
      textLines[loopIndex] = -1;
    }
    for (loopIndex = 0; loopIndex < 6; loopIndex++) {
      if (textLines[loopIndex] >= 0) {
        // Lines are lineHeight apart starting 25 pixels below originY, anchored at the top centre,
        // so centerX is the horizontal centre of each line.
        drawColoredText(graphics, centerX, 25 + originY + loopIndex *
            lineHeight, readUtfEntry(textLines[loopIndex], "/s"), 0xffffff,
            Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  /**
   * Returns to state 10 with subState 200, a heroSpeed of 8 and frameDelay taken from baseFrameDelay.
   */
  final void enterFieldPlay() {
    heroSpeed = 8;
    screenState = 10;
    subState = 200;
    frameDelay = baseFrameDelay;
  }

  /**
   * The screen being left and its slot list are saved before screenIndex changes, because
   * loadLevel clears currentSlots and reads slotHistory.
   */
  final void moveToAdjacentScreen() {

    slotHistory[1] = screenIndex;
    slotHistory[3] = slotCount;

    for (loopIndex = 0; loopIndex < 10; loopIndex++) {
      nextSlots[loopIndex].kind = currentSlots[loopIndex].kind;
      nextSlots[loopIndex].col = currentSlots[loopIndex].col;
      nextSlots[loopIndex].row = currentSlots[loopIndex].row;
      nextSlots[loopIndex].changed = 0;
    }

    // Screens sit six to a row, so left and right step screenIndex by one and up and down by six;
    // the player reappears on the opposite edge, e.g. leaving right (direction 1) sets x to 8,
    // leaving up (2) sets y to 104.
    switch (actors[0].direction) {
      case 0:
        screenIndex--;
        actors[0].x = 104;
        break;

      case 1:
        screenIndex++;
        actors[0].x = 8;
        break;

      case 2:
        screenIndex -= 6;
        actors[0].y = 104;
        break;

      case 3:
        screenIndex += 6;
        actors[0].y = 24;
        break;
    }
    loadLevel();
    actions[0] = 0;
  }

  /**
   * Clears the slot types and count, then classifies every cell of the window into cellTypes,
   * adding entity slots for the codes that need one.
   */
  public final void loadLevel() {

    for (loopIndex = 0; loopIndex < 10; loopIndex++) {
      currentSlots[loopIndex].kind = 0;
    }
    slotCount = 0;

    ensureMapLoaded();

    // With screenIndex 21 the rows start at 21 / 6 * 6 = 18 and the columns at 21 % 6 * 7 = 21, so
    // map rows 18 to 25 and columns 21 to 27 are read.
    int rowOffset = screenIndex / 6 * 6;
    int colOffset = screenIndex % 6 * 7;
    // Recuperation de la carte
    for (loopIndex = 0; loopIndex < 8; loopIndex++) {
      for (innerIndex = 0; innerIndex < 7; innerIndex++) {
        cellCode = levelData[loopIndex + rowOffset][innerIndex + colOffset];
        switch (cellCode) {
          // Code 28 becomes an entity only while isOpenedHere() reports this screen's flag unset;
          // once markOpenedHere sets it, the entity is no longer added.
          case 28:
            cellTypes[loopIndex][innerIndex] = cellCode;
            if (isOpenedHere() == 0) {
              addEntity(28, innerIndex, loopIndex);
            }
            break;

          case 23:
          case 24:
          case 25:
          case 26:
          case 27:
            cellTypes[loopIndex][innerIndex] = cellCode;
            addEntity(cellCode, innerIndex, loopIndex);
            break;

          // Wall codes are solid (1) on every map except areaIndex 4, where they are open.
          case 1:
          case 2:
          case 3:
          case 5:
          case 6:
          case 7:
          case 8:
          case 10:
          case 11:
          case 12:
            if (areaIndex == 4) {
              cellTypes[loopIndex][innerIndex] = 0;
            } else {
              cellTypes[loopIndex][innerIndex] = 1;
            }
            break;

          // 4 and 9 become 98, or solid on map 3.
          case 4:
          case 9:
            cellTypes[loopIndex][innerIndex] = 98;

            switch (areaIndex) {
              case 3:
                cellTypes[loopIndex][innerIndex] = 1;
                break;
            }
            break;

          // These codes take the value of areaIndex itself, so they are open on map 0 and carry 1
          // to 4 elsewhere.
          case 15:
          case 14:
          case 13:
          case 16:
          case 17:
          case 18:
          case 19:
          case 20:
          case 21:
            cellTypes[loopIndex][innerIndex] = areaIndex;
            break;

          // Code 29 also paints two sprites while loading, one three rows up; when isPairOpened()
          // reports the paired flag set, the two cells above are opened too.
          case 29:
            drawSprite(tileFrames[7], originX + innerIndex * 16,
                originY + (loopIndex - 3) * 16);
            drawSprite(tileFrames[7], originX + innerIndex * 16,
                originY + loopIndex * 16);
            cellTypes[loopIndex][innerIndex] = 0;
            if (isPairOpened() > 0) {
              cellTypes[loopIndex - 1][innerIndex] = 0;
              cellTypes[loopIndex - 2][innerIndex] = 0;
            }
            break;

          case 31:
          case 51:
          case 52:
          case 38:
          case 37:
          case 39:
          case 41:
          case 40:
          case 42:
          case 43:
          case 44:
            cellTypes[loopIndex][innerIndex] = 1;
            break;

          case 45:
            cellTypes[loopIndex][innerIndex] = 0;
            break;

          case 46:
            cellTypes[loopIndex][innerIndex] = 0;
            break;

          case 47:
            cellTypes[loopIndex][innerIndex] = 1;
            break;

          // Horizontal form of 29: the two cells to the left open when isPairOpened() is set.
          case 48:
            cellTypes[loopIndex][innerIndex] = 0;
            if (isPairOpened() > 0) {
              cellTypes[loopIndex][innerIndex - 1] = 0;
              cellTypes[loopIndex][innerIndex - 2] = 0;
            }
            break;

          // 49 becomes 2 and 50 becomes 0, and that resulting code is what addEntity stores.
          case 49:
          case 50:
            if (cellCode == 50) {
              cellTypes[loopIndex][innerIndex] = 0;
            } else {
              cellTypes[loopIndex][innerIndex] = cellCode - 47;
            }
            addEntity(cellTypes[loopIndex][innerIndex], innerIndex, loopIndex);
            break;

          // Solid while storySteps[0] < 4 on screen 21 only, otherwise 4; drawLevel draws its overlay
          // under the same test.
          case 53:
            if (storySteps[0] < 4 && screenIndex == 21) {
              cellTypes[loopIndex][innerIndex] = 1;
            } else {
              cellTypes[loopIndex][innerIndex] = 4;
            }
            break;

          case 54:
            cellTypes[loopIndex][innerIndex] = 5;
            break;

          // Solid until storySteps[0] reaches 7, then 6; drawLevel uses the same test.
          case 55:
            if (storySteps[0] < 7) {
              cellTypes[loopIndex][innerIndex] = 1;
            } else {
              cellTypes[loopIndex][innerIndex] = 6;
            }
            break;

          case 56:
            cellTypes[loopIndex][innerIndex] = 7;
            break;

          // Integer division maps 58 to 1 and 0 to 0.
          case 58:
          case 0:
            cellTypes[loopIndex][innerIndex] = cellCode / 55;
            break;

          // Fills the 2-row by 3-column block ending at this cell with 20, so the tile must lie in
          // row 1 or below and column 2 or beyond.
          case 67:
            cellTypes[loopIndex - 1][innerIndex - 2] = 20;
            cellTypes[loopIndex - 1][innerIndex - 1] = 20;
            cellTypes[loopIndex - 1][innerIndex] = 20;
            cellTypes[loopIndex][innerIndex - 2] = 20;
            cellTypes[loopIndex][innerIndex - 1] = 20;
            cellTypes[loopIndex][innerIndex] = 20;
            break;

          case 60:
            cellTypes[loopIndex][innerIndex] = 1;
            break;

          case 33:
          case 35:
            cellTypes[loopIndex][innerIndex] = 1;
            break;

          // 61, 62 and 63 give 11, 12 and 13, and the three cells up and to the left become solid.
          case 61:
          case 63:
          case 62:
            cellTypes[loopIndex][innerIndex] = 12 + cellCode - 62;
            cellTypes[loopIndex - 1][innerIndex - 1] = 1;
            cellTypes[loopIndex - 1][innerIndex] = 1;
            cellTypes[loopIndex][innerIndex - 1] = 1;
            break;

          // Fills the 2 by 2 block ending at this cell with 14.
          case 65:
            cellTypes[loopIndex - 1][innerIndex - 1] = 14;
            cellTypes[loopIndex - 1][innerIndex] = 14;
            cellTypes[loopIndex][innerIndex - 1] = 14;
            cellTypes[loopIndex][innerIndex] = 14;
            break;

          case 66:
            cellTypes[loopIndex][innerIndex] = 10;
            break;

          case 89:
            cellTypes[loopIndex][innerIndex] = 99;
            break;

          case 69:
            cellTypes[loopIndex][innerIndex] = 0;
            markTile(innerIndex, loopIndex);
            break;

          // Codes above 89 become entities shifted by ten (90 gives 100); every other unlisted
          // code, such as 22 or 30, is solid.
          default:
            if (cellCode > 89) {
              cellTypes[loopIndex][innerIndex] = cellCode + 10;
              addEntity(cellTypes[loopIndex][innerIndex], innerIndex, loopIndex);
            } else {
              cellTypes[loopIndex][innerIndex] = 1;
            }
            break;
        }
      }
    }

    // Restoring happens only when the loaded screen equals slotHistory[0], the screen visited before
    // the one just left: moving A to B and straight back to A restores A's slots and, below, its
    // count from slotHistory[2]. The restored list replaces the entities just added from the map.
    for (loopIndex = 0; loopIndex < 10; loopIndex++) {
      if (slotHistory[0] == screenIndex) {
        currentSlots[loopIndex].kind = prevSlots[loopIndex].kind;
        currentSlots[loopIndex].col = prevSlots[loopIndex].col;
        currentSlots[loopIndex].row = prevSlots[loopIndex].row;
        currentSlots[loopIndex].changed = 0;

        // A restored slot of type 54 resting on a cell classified as 24 turns that cell into 54.
        if (currentSlots[loopIndex].kind == 54 &&
            cellTypes[currentSlots[loopIndex].row][currentSlots[loopIndex].col] ==
                24) {
          cellTypes[currentSlots[loopIndex].row][currentSlots[loopIndex].col] = 54;
        }
      }
      // prevSlots always ends up holding the slots of the screen just left, ready for the next
      // move.
      prevSlots[loopIndex].kind = nextSlots[loopIndex].kind;
      prevSlots[loopIndex].col = nextSlots[loopIndex].col;
      prevSlots[loopIndex].row = nextSlots[loopIndex].row;
      prevSlots[loopIndex].changed = 0;
    }

    if (slotHistory[0] == screenIndex) {
      slotCount = slotHistory[2];
    }
    slotHistory[0] = slotHistory[1];
    slotHistory[2] = slotHistory[3];
    startCell[0] = 0;

    for (loopIndex = 1; loopIndex < 7; loopIndex++) {
      actors[loopIndex].state = 0;
      shots[loopIndex - 1].active = 0;
    }

    for (loopIndex = 0; loopIndex < 5; loopIndex++) {
    }

    if (enemyLevelTable[areaIndex][screenIndex] > 0) {
      spawnEnemies(enemyLevelTable);
    }

    // Dropping both image arrays before System.gc() lets the collector reclaim them.
    monsterImages = null;
    monsterSpriteFrames = null;
    System.gc();
    startCell[1] = 20;
  }

  /*
  ==================================================================
  Affichage de la carte
  ================================================================== */
  final void drawLevel() {

    // Every cell gets a background first, then its own sprite chosen by the raw map code; map
    // banks in terrainFrames are found by multiplying areaIndex.
    ensureMapLoaded();

    int rowOffset = screenIndex / 6 * 6;
    int colOffset = screenIndex % 6 * 7;

    for (loopIndex = 0; loopIndex < 8; loopIndex++) {
      for (innerIndex = 0; innerIndex < 7; innerIndex++) {
        cellCode = levelData[loopIndex + rowOffset][innerIndex + colOffset];
        // On maps other than 4 the base is terrainFrames[areaIndex * 8], the first of that map's
        // bank of eight.
        if (areaIndex != 4) {
          terrainFrames[areaIndex * 8].drawNormal(graphics, originX + innerIndex * 16,
              originY + loopIndex * 16);
        }

        switch (cellCode) {
          default:
            if (cellCode > 89) {
              drawSprite(tileFrames[0], originX + innerIndex * 16,
                  originY + loopIndex * 16);
            }
            break;

          // Code 0 falls through into the 58 branch; on map 4 it gets sprite 32 as its base.
          case 0:
            if (areaIndex == 4) {
              terrainFrames[32].drawNormal(graphics, originX + innerIndex * 16,
                  originY + loopIndex * 16);
            }
          case 58:
            if (areaIndex == 2) {
              terrainFrames[areaIndex * 8].drawNormal(graphics, originX + innerIndex * 16,
                  originY + loopIndex * 16);
            }

            break;

          // Black backing on maps 1 and 2. The sprite is cellCode - cellCode / 8 * 5 in the map's
          // bank: codes 1 to 7 use their own number, codes 8 to 12 reuse 3 to 7 with flip argument
          // 1 and a 16-pixel shift, e.g. 10 on map 1 gives 10 - 5 + 8 = 13.
          case 1:
          case 2:
          case 3:
          case 5:
          case 6:
          case 7:
          case 8:
          case 10:
          case 11:
          case 12:
            if (areaIndex == 1 || areaIndex == 2) {
              graphics.setColor(0);
              graphics.fillRect(originX + innerIndex * 16, originY + loopIndex * 16, 16, 16);
            }

            terrainFrames[cellCode - cellCode / 8 * 5 + areaIndex * 8].
                drawFlipped(graphics, originX + innerIndex * 16 + cellCode / 8 * 16,
                originY + loopIndex * 16, cellCode / 8);
            break;

          // cellCode / 9 is 0 for 4 and 1 for 9, so 9 draws the same sprite mirrored and 16 pixels
          // to the right.
          case 9:
          case 4:
            switch (areaIndex) {
              case 1:
              case 2:
                graphics.setColor(0);
                graphics.fillRect(originX + innerIndex * 16, originY + loopIndex * 16, 16, 16);
                break;
            }

            if (cellCode / 9 == 0) {
              terrainFrames[4 + areaIndex * 8].drawNormal(graphics, originX +
                  cellCode / 9 * 16 + innerIndex * 16, originY + loopIndex * 16);
            } else {
              terrainFrames[4 + areaIndex * 8].drawMirrored(graphics, originX +
                  cellCode / 9 * 16 + innerIndex * 16, originY + loopIndex * 16);
            }
            break;

          // cellCode / 19 splits 13 to 18 (normal) from 19 to 21 (mirrored, shifted 16 pixels,
          // index lowered by 3); this bank steps by 6 per map, e.g. 14 on map 1 gives 41 + 6 = 47.
          case 15:
          case 14:
          case 13:
          case 16:
          case 17:
          case 18:
          case 19:
          case 20:
          case 21:
            if (cellCode / 19 == 0) {
              terrainFrames[ (cellCode + 27) - cellCode / 19 * 3 + areaIndex * 6].
                  drawNormal(graphics, originX + cellCode / 19 * 16 +
                  innerIndex * 16, originY + loopIndex * 16);
            } else {
              terrainFrames[ (cellCode + 27) - cellCode / 19 * 3 + areaIndex * 6].
                  drawMirrored(graphics, originX + cellCode / 19 * 16 + innerIndex * 16,
                  originY + loopIndex * 16);
            }
            break;

          case 67:
            drawAt(innerIndex * 16 - 10, loopIndex * 16 + 6, 0);
            break;

          // 24 and 25 get sprite 32 on map 4 and fall through; 23 to 27 use tileFrames[cellCode
          // - 22], i.e. 1 to 5, with 27 drawn by drawNormal.
          case 24:
          case 25:
            if (areaIndex == 4) {
              terrainFrames[32].drawNormal(graphics, originX + innerIndex * 16,
                  originY + loopIndex * 16);
            }
          case 23:
          case 26:
          case 27:
            if (cellCode == 27) {
              tileFrames[cellCode - 22].drawNormal(graphics, originX + innerIndex * 16,
                  originY + loopIndex * 16);
            } else {
              drawSprite(tileFrames[cellCode - 22], originX + innerIndex * 16,
                  originY + loopIndex * 16);
            }
            break;

          case 28:
            drawSprite(mapPropFrames[11], originX + innerIndex * 16,
                originY + loopIndex * 16);
            break;

          // Matches loadLevel's 29: when isPairOpened() is set a grey 12 by 35 bar covers the two
          // opened cells above.
          case 29:
            drawSprite(tileFrames[7], originX + innerIndex * 16,
                originY + (loopIndex - 3) * 16);
            drawSprite(tileFrames[7], originX + innerIndex * 16,
                originY + loopIndex * 16);
            if (isPairOpened() > 0) {
              graphics.setColor(0x808080);
              graphics.fillRect(originX + innerIndex * 16 + 2, originY + loopIndex * 16 - 34,
                  12, 35);
            }
            break;

          // The door sprite is cellCode - 31; offsets 0, 7, 10, 11 and 13 (codes 31, 38, 41, 42,
          // 44) go through drawSprite, offset 20 (code 51) is a black square, and the rest use
          // drawNormal.
          case 31:
          case 51:
          case 52:
          case 38:
          case 37:
          case 39:
          case 41:
          case 40:
          case 42:
          case 43:
          case 44:
            switch (cellCode - 31) {
              default:
                mapPropFrames[cellCode - 31].drawNormal(graphics,
                    originX + innerIndex * 16, originY + loopIndex * 16);
                break;

              case 7:
              case 10:
              case 11:
              case 0:
              case 13:
                drawSprite(mapPropFrames[cellCode - 31], originX + innerIndex * 16,
                    originY + loopIndex * 16);
                break;

              case 20:
                graphics.setColor(0);
                graphics.fillRect(originX + innerIndex * 16, originY + loopIndex * 16, 16, 16);
                break;
            }
            break;

          case 45:
            drawSprite(mapPropFrames[cellCode - 31], originX + innerIndex * 16,
                originY + loopIndex * 16);
            break;

          case 46:
            mapPropFrames[cellCode - 31].drawNormal(graphics,
                originX + innerIndex * 16, originY + loopIndex * 16);
            break;

          // The first switch yields 1 for 33 and 3 for 35 and draws mapPropFrames[1] in the cell
          // above, 16 pixels left for 35; the second yields 2 or 4 and draws mapPropFrames[2] in the
          // cell itself.
          case 33:
          case 35:
            switch (1 + 2 * (cellCode / 35)) {
              default:
                break;

              case 1:
                mapPropFrames[1].drawNormal(graphics,
                    originX + innerIndex * 16, originY + (loopIndex - 1) * 16);
                break;

              case 3:
                mapPropFrames[1].drawTransformed(graphics,
                    originX + innerIndex * 16 - 16, originY + (loopIndex - 1) * 16, 0);
                break;
            }

            switch (cellCode - 31) {
              default:
                break;

              case 2:
                mapPropFrames[2].drawNormal(graphics,
                    originX + innerIndex * 16, originY + loopIndex * 16);
                break;

              case 4:
                mapPropFrames[2].drawTransformed(graphics,
                    originX + innerIndex * 16 - 16, originY + loopIndex * 16, 0);
                break;
            }
            break;

          case 47:
            terrainFrames[27].drawNormal(graphics, originX + innerIndex * 16,
                originY + (loopIndex - 1) * 16);
            terrainFrames[29].drawNormal(graphics, originX + innerIndex * 16,
                originY + loopIndex * 16);
            break;

          // Horizontal match of 48 in loadLevel: the grey bar covers the two cells to the left.
          case 48:
            drawSprite(tileFrames[7], originX + (innerIndex - 3) * 16,
                originY + loopIndex * 16);
            drawSprite(tileFrames[7], originX + innerIndex * 16, originY + loopIndex *
                16);
            if (isPairOpened() > 0) {
              graphics.setColor(0x808080);
              graphics.fillRect(originX + innerIndex * 16 - 34, originY + loopIndex * 16 + 3,
                  35, 12);
            }
            break;

          case 49:
          case 50:
            mapPropFrames[cellCode - 31].drawNormal(graphics,
                originX + innerIndex * 16, originY + loopIndex * 16);
            break;

          // Overlay 5 is drawn under the same test that makes this cell solid in loadLevel.
          case 53:
            terrainFrames[areaIndex * 8 + 1].drawNormal(graphics,
                originX + innerIndex * 16, originY + loopIndex * 16);
            mapPropFrames[22].drawNormal(graphics, originX + innerIndex * 16,
                originY + loopIndex * 16);
            if (storySteps[0] < 4 && screenIndex == 21) {
              mapPropFrames[5].drawNormal(graphics,
                  originX + innerIndex * 16, originY + loopIndex * 16);
            }
            break;

          // tileFrames[10] appears while storySteps[0] < 7, matching the solid cell loadLevel sets.
          case 55:
            terrainFrames[24].drawNormal(graphics,
                originX + innerIndex * 16, originY + (loopIndex - 1) * 16);
            drawSprite(mapPropFrames[24], originX + innerIndex * 16,
                originY + loopIndex * 16);
            if (storySteps[0] < 7) {
              tileFrames[10].drawNormal(graphics, originX + innerIndex * 16,
                  originY + loopIndex * 16);
            }
            break;

          case 54:
            drawSprite(mapPropFrames[23], originX + innerIndex * 16,
                originY + loopIndex * 16);
            break;

          case 56:
            drawSprite(tileFrames[0], originX + innerIndex * 16,
                originY + loopIndex * 16);
            break;

          case 60:
            drawSprite(mapPropFrames[25], originX + innerIndex * 16,
                originY + loopIndex * 16);
            break;

          case 61:
          case 62:
          case 63:
            drawSprite(mapPropFrames[17], originX + innerIndex * 16,
                originY + loopIndex * 16);
            break;

          case 65:
            if (areaIndex == 4) {
              terrainFrames[32].drawNormal(graphics, originX + innerIndex * 16,
                  originY + loopIndex * 16);
            }
            drawSprite(mapPropFrames[13], originX + innerIndex * 16,
                originY + loopIndex * 16);
            break;

          case 66:
            terrainFrames[areaIndex * 8].drawNormal(graphics, originX + innerIndex * 16,
                originY + loopIndex * 16);
            break;

          // Nothing is drawn; loadLevel handles 69 through markTile.
          case 69:
            break;

          case 89:
            if (areaIndex != 4) {
              terrainFrames[areaIndex * 8].drawNormal(graphics, originX + innerIndex * 16,
                  originY + loopIndex * 16);
            }

            drawSprite(tileFrames[11], originX + innerIndex * 16,
                originY + loopIndex * 16);
            break;

        }
      }
    }
  }

  /*
  ==================================================================
  Ajout d'une entité dans la liste des emplacements
  ================================================================== */
  final void addEntity(int type, int column, int row) {
    // Only rows 1 to 6 are recorded, so entities on the top and bottom rows are skipped; slots
    // fill in scan order, and currentSlots holds ten, so a window may add at most ten.
    if (row > 0 && row < 7) {
      slotCount++;
      currentSlots[slotCount - 1].kind = type;
      currentSlots[slotCount - 1].col = column;
      currentSlots[slotCount - 1].row = row;
      currentSlots[slotCount - 1].changed = 0;
    }
  }

  /**
   * Returns 1 when the flag paired with this map and screen is set, else 0. The screens differ
   * from isOpenedHere: on map 1, flag 0 is set on screen 8 and read here on screen 11, which
   * opens codes 29 and 48 there.
   */
  final int isPairOpened() {

    switch (areaIndex) {
      case 1:
        switch (screenIndex) {
          case 11:
            if (openedFlags[0] > 0) {
              return 1;
            }
            break;

          case 25:
            if (openedFlags[1] > 0) {
              return 1;
            }
            break;
        }
        break;

      case 2:
        switch (screenIndex) {
          case 22:
            if (openedFlags[2] > 0) {
              return 1;
            }
            break;

          case 31:
            if (openedFlags[3] > 0) {
              return 1;
            }
            break;
        }
        break;

      case 4:
        switch (screenIndex) {
          case 3:
            if (openedFlags[7] > 0) {
              return 1;
            }
            break;

          case 15:
            if (openedFlags[8] > 0) {
              return 1;
            }
            break;

          case 20:
            if (openedFlags[6] > 0) {
              return 1;
            }
            break;

          case 23:
            if (openedFlags[9] > 0) {
              return 1;
            }
            break;

          case 28:
            if (openedFlags[5] > 0) {
              return 1;
            }
            break;

          case 37:
            if (openedFlags[4] > 0) {
              return 1;
            }
            break;
        }
        break;
    }
    return 0;
  }

  /**
   * Uses the same map and screen pairs as markOpenedHere, so it reports 1 on exactly the screen
   * where the flag was set.
   */
  final int isOpenedHere() {

    switch (areaIndex) {
      case 1:
        switch (screenIndex) {
          case 8:
            if (openedFlags[0] > 0) {
              return 1;
            }
            break;

          case 38:
            if (openedFlags[1] > 0) {
              return 1;
            }
            break;
        }
        break;

      case 2:
        switch (screenIndex) {
          case 10:
            if (openedFlags[2] > 0) {
              return 1;
            }
            break;

          case 13:
            if (openedFlags[3] > 0) {
              return 1;
            }
            break;
        }
        break;

      case 4:
        switch (screenIndex) {
          case 0:
            if (openedFlags[7] > 0) {
              return 1;
            }
            break;

          case 7:
            if (openedFlags[8] > 0) {
              return 1;
            }
            break;

          case 17:
            if (openedFlags[9] > 0) {
              return 1;
            }
            break;

          case 34:
            if (openedFlags[4] > 0) {
              return 1;
            }
            break;

          case 35:
            if (openedFlags[5] > 0) {
              return 1;
            }
            break;

          case 41:
            if (openedFlags[6] > 0) {
              return 1;
            }
            break;
        }
        break;
    }
    return 0;
  }

  /**
   * Sets the flag for the current map and screen, if one is listed; maps 0 and 3 have none. It
   * then always moves subState to 111, shows a message and sets frameDelay to 600, even when no
   * flag matched.
   */
  final void markOpenedHere() {
    switch (areaIndex) {
      default:
        break;
      case 1:
        switch (screenIndex) {
          case 8:
            openedFlags[0] = 1;
            break;

          case 38:
            openedFlags[1] = 1;
            break;
        }
        break;

      case 2:
        switch (screenIndex) {
          case 10:
            openedFlags[2] = 1;
            break;

          case 13:
            openedFlags[3] = 1;
            break;
        }
        break;

      case 4:
        switch (screenIndex) {
          case 0:
            openedFlags[7] = 1;
            break;

          case 7:
            openedFlags[8] = 1;
            break;

          case 17:
            openedFlags[9] = 1;
            break;

          case 34:
            openedFlags[4] = 1;
            break;

          case 35:
            openedFlags[5] = 1;
            break;

          case 41:
            openedFlags[6] = 1;
            break;
        }
        break;
    }

    subState = 111;
    showMessage("\u5df2\u6253\u5f00");

    frameDelay = 600;
  }

  /**
   * Turns the player's pixels into a tile by dividing by 16 and forms row * 7 + column of the
   * neighbouring tile in the facing direction, returning 1 when that differs from
   * spawnCellTable[auxValues[0]][slot] and 0 when it matches or the direction is not 0 to 3.
   * auxValues[0] is the same slot drawTextItems writes. Example: x 40, y 56 is column 2, row 3;
   * facing right gives 3 + 21 = 24.
   */
  final int checkPlayerPath(int slot) {
    auxValues[2] = actors[0].x >> 4;
    auxValues[3] = actors[0].y >> 4;
    switch (actors[0].direction) {
      default:
        break;

      case 0:
      case 1:
        if (auxValues[2] - 1 + actors[0].direction * 2 + auxValues[3] * 7 !=
            spawnCellTable[auxValues[0]][slot]) {
          return 1;
        }
        break;

      case 2:
      case 3:
        // Up and down move the row by -1 or +1, e.g. facing down (3) from row 3, column 2 gives 2
        // + 4 * 7 = 30.
        if (auxValues[2] + (auxValues[3] - 1 + (actors[0].direction - 2) * 2) *
            7 != spawnCellTable[auxValues[0]][slot]) {
          return 1;
        }
        break;
    }
    return 0;
  }

	/*
	 * Runs one screen of a tile-based game on a playfield of 16-pixel cells, seven to a row: it places
	 * enemies, builds object cells, draws the scene from back to front, runs scripted dialogs and
	 * advances the player, enemies, their shots and two hero shots each frame. Dialog frames go
	 * through updateDialogFrame and play frames through updateFrame; both draw the map with drawScreen(10)
	 * and the HUD, then work on the same shared arrays. Story progress lives in storySteps, and the dialog
	 * page in counters[2], and each dialog closes through resetState. The fields loopIndex, innerIndex and
	 * auxValues are shared scratch values reused as loop counters by many methods, so a callee that
	 * reassigns loopIndex also moves the loop of the caller that is iterating on it.
	 */

    /**
     * Tries each of the six cells in a randomly chosen spawnCellTable row, where a cell number is row
     * * 7 + col, and fills the next free enemy slot when that cell qualifies.
     */
    final void spawnEnemies(byte[][] enemyLevels)
    {
        this.auxValues[0] = randomRange(0, 10);
        for (this.loopIndex = 0; this.loopIndex < 6; this.loopIndex++) {
            // An entry is skipped if it is the player's own cell, checkPlayerPath rejects it, the
            // cell is not empty, the enemy cap is reached or the 60 chance fails; e.g. a config
            // value of 5 gives a cap of 4 + 5 / 2 = 6.
            if (((this.actors[0].x >> 4) + (this.actors[0].y >> 4) * 7 == this.spawnCellTable[this.auxValues[0]][this.loopIndex]) || 
                    (checkPlayerPath(this.loopIndex) != 1) || 
                    (getCell(this.spawnCellTable[this.auxValues[0]][this.loopIndex] / 7, this.spawnCellTable[this.auxValues[0]][this.loopIndex] % 7) != 0) || 
                    (this.startCell[0] >= 4 + enemyLevels[this.areaIndex][this.screenIndex] / 2) || 
                    (!chance(60))) continue;
            // The enemyLevels value limits how far into the area's enemyKindTable row the random
            // pick can reach.
            this.actors[(1 + this.startCell[0])].kind = this.enemyKindTable[this.areaIndex][randomRange(0, enemyLevels[this.areaIndex][this.screenIndex])];
            this.actors[(1 + this.startCell[0])].state = 1;
            // Places the enemy at the cell centre: cell 17 is row 2, column 3, giving x = 3 * 16 +
            // 8 = 56 and y = 2 * 16 + 8 = 40.
            this.actors[(1 + this.startCell[0])].x = (this.spawnCellTable[this.auxValues[0]][this.loopIndex] % 7 * 16 + 8);
            this.actors[(1 + this.startCell[0])].y = (this.spawnCellTable[this.auxValues[0]][this.loopIndex] / 7 * 16 + 8);
            // Health is half of playerStats[0] plus the type's monsterStatTable base times areaIndex +
            // 1; e.g. 40 / 2 + 5 * 2 = 30 at areaIndex 1.
            this.actors[(1 + this.startCell[0])].hp = ((this.playerStats[0] >> 1) + this.monsterStatTable[(this.actors[(1 + this.startCell[0])].kind - 1)][0] * (this.areaIndex + 1));
            // Types 4, 12 and 13 draw a direction from the range starting at 4, above the four
            // straight moves 0 left, 1 right, 2 up and 3 down; type 16 gets -1, so it matches none
            // of those moves.
            switch (this.actors[(1 + this.startCell[0])].kind) {
            case 12:
            case 13:
            case 4:
                this.actors[(1 + this.startCell[0])].direction = randomRange(4, 8);
                break;
            case 16:
                this.actors[(1 + this.startCell[0])].direction = -1;
                break;
            default:
                this.actors[(1 + this.startCell[0])].direction = randomRange(0, 4);
                break;
            }

            // Counting only after a spawn keeps slot 1 + startCell[0] pointing at the next unused
            // enemy.
            this.startCell[0] += 1;
        }
    }

    /**
     * Closes the current dialog by returning to screen 10, substate 200 and the default frame
     * delay.
     */
    final void resetState()
    {
        this.screenState = 10;
        this.subState = 200;
        this.frameDelay = this.baseFrameDelay;
    }

    /**
     * Draws one dialog box holding resource entry page + firstEntry, so callers pass the page in
     * page and the first entry in firstEntry, and each page is the next entry.
     */
    final void drawDialog(int page, int firstEntry)
    {
        this.auxValues[3] = (page + firstEntry);
        String text = readUtfEntry(this.auxValues[3], "/d");
        // Characters per line in the 119-pixel text width; with charWidth 12 that is 9.
        int charsPerLine = 119 / this.charWidth;
        // The box grows upward from the bottom margin with the line count; a 20-character text at
        // 9 per line gives 20 / 9 = 2, hence 3 lines, while any text shorter than one line still
        // reserves 2.
        int top = 128 - this.hudShift - (text.length() / charsPerLine <= 0 ? 2 : text.length() / charsPerLine + 1) * this.lineHeight - 20;
        drawFrame(-4, top, 115, 128 - this.hudShift - 2);
        // The pen starts at the left edge, one pixel below the frame top.
        this.auxValues[1] = 0;
        this.auxValues[2] = (top + 1);
        for (this.loopIndex = 0; this.loopIndex < text.length(); this.loopIndex += 1) {
            // auxValues[0] holds the entry number plus the character offset, and the branch below
            // is chosen on that value.
            this.auxValues[0] = (this.auxValues[3] + this.loopIndex);
            if ((this.auxValues[0] < 0) || (this.auxValues[0] > 128))
            {
                // Wraps once the pen passes 119 - charWidth; with charWidth 12 the pen runs 0, 12
                // … 108 and wraps at 108, so 9 characters fit, matching charsPerLine.
                if (this.auxValues[1] > 119 - this.charWidth) {
                    this.auxValues[1] = 0;
                    this.auxValues[2] += this.lineHeight;
                }
                this.statusText = text.substring(this.loopIndex, this.loopIndex + 1);
                drawColoredText(this.graphics, this.originX + this.auxValues[1], this.originY + this.auxValues[2], this.statusText, 16777215, Graphics.TOP | Graphics.LEFT);
                this.auxValues[1] += this.charWidth;
            }
            else {
                if (this.auxValues[1] > 119 - this.charWidth) {
                    this.auxValues[1] = 0;
                    this.auxValues[2] += this.lineHeight;
                    // Only this branch drops the character when a wrap happens and auxValues[0]
                    // equals 32, so that position is not drawn at the start of the new line.
                    if (this.auxValues[0] == 32) continue;
                }
                this.statusText = text.substring(this.loopIndex, this.loopIndex + 1);
                drawColoredText(this.graphics, this.originX + this.auxValues[1], this.originY + this.auxValues[2], this.statusText, 16777215, Graphics.TOP | Graphics.LEFT);
                this.auxValues[1] += this.charWidth;
            }
        }
    }

    /**
     * Writes an object type into cellTypes for the cell at (col, row) when the level (areaIndex),
     * the screenIndex and the story flags match, then registers it with addEntity.
     */
    final void markTile(int col, int row)
    {
        // Row offset for the registration below; it is zero unless the object is placed one row
        // higher.
        this.auxValues[4] = 0;
        tileSwitch:
        switch (this.areaIndex) {
        case 0:
            switch (this.screenIndex) {
            case 0:
                if (this.storySteps[0] < 5) {
                    this.cellTypes[row][col] = 63;
                }

                break;
            case 2:
                if (this.storySteps[0] == 1) {
                    this.cellTypes[row][col] = 67;
                }

                break;
            case 5:
                if (this.storySteps[0] == 7) {
                    this.cellTypes[row][col] = 60;
                }

                break;
            case 12:
                if (this.storySteps[0] == 0) {
                    this.cellTypes[row][col] = 64;
                }

                break;
            case 13:
                if (this.storySteps[0] == 0) {
                    this.cellTypes[row][col] = 60;
                }

                break;
            case 21:
                if (this.storySteps[0] > 3) {
                    this.cellTypes[row][col] = 62;
                }

                break;
            case 27:
                // Both flags must hold: side step 1 and a main step below 2.
                if ((this.storySteps[1] == 1) && (this.storySteps[0] < 2)) {
                    this.cellTypes[row][col] = 62;
                }

                break;
            case 30:
                if (this.storySteps[0] == 0) {
                    this.cellTypes[row][col] = 62;
                }

                break;
            case 36:
                switch (this.storySteps[0]) {
                case 3:
                case 4:
                    this.cellTypes[row][col] = 60;
                }
                break;
            case 37:
                switch (this.storySteps[1]) {
                case 0:
                    if (this.storySteps[0] < 4) {
                        this.cellTypes[row][col] = 61;
                        break tileSwitch;
                    }
                }
                // the object sits one row above the tile
                this.cellTypes[(row - 1)][col] = 61;
                // With the object one row up, the check and addEntity below read row - 1; this
                // path needs row of at least 1, or the array index goes negative.
                this.auxValues[4] = -1;
                break;
            case 41:
                this.cellTypes[row][col] = 64;
                break;
            default:
                break;
            }

            break;
        case 1:
            switch (this.screenIndex) {
            case 27:
                if (this.storySteps[0] < 7) {
                    this.cellTypes[row][col] = 65;
                }
                break;
            }
        }

        // Skips registration when slotHistory[0] already equals this screenIndex or the cell holds no
        // type; a type left from an earlier call also counts, so it is registered even if no case
        // matched this time.
        if ((this.slotHistory[0] == this.screenIndex) || (this.cellTypes[(row + this.auxValues[4])][col] <= 0)) return;
        addEntity(this.cellTypes[(row + this.auxValues[4])][col], col, row + this.auxValues[4]);
    }

    /**
     * Closes the dialog once page counters[2] reaches lastPage, otherwise shows entry counters[2] +
     * firstEntry; e.g. showDialogPage(2, 28) shows entries 28 and 29, then closes.
     */
    final void showDialogPage(int lastPage, int firstEntry)
    {
        if (this.counters[2] == lastPage)
            resetState();
        else
            drawDialog(this.counters[2], firstEntry);
    }

    // Draws the scene, then shows page counters[2] of the dialog of object counters[1].
    final void updateDialogFrame() {
        // Draws back to front so that whatever sits lower on screen overlaps what is above it:
        // enemies at or above the player's y come first, then entities whose row top is above the
        // player, the player, the other entities and the enemies below.
        drawScreen(10);
        for (this.loopIndex = 1; this.loopIndex <= this.startCell[0]; this.loopIndex += 1) {
            if ((this.actors[this.loopIndex].y > this.actors[0].y) || (this.actors[this.loopIndex].state <= 0)) continue;
            animateActor(this.loopIndex);
        }

        for (this.loopIndex = 0; this.loopIndex < this.slotCount; this.loopIndex += 1) {
            if (this.actors[0].y <= this.currentSlots[this.loopIndex].row << 4) continue;
            drawEntity(this.loopIndex);
        }

        drawPlayer();

        for (this.loopIndex = 0; this.loopIndex < this.slotCount; this.loopIndex += 1) {
            if (this.actors[0].y > this.currentSlots[this.loopIndex].row << 4) continue;
            drawEntity(this.loopIndex);
        }

        for (this.loopIndex = 1; this.loopIndex <= this.startCell[0]; this.loopIndex += 1) {
            if ((this.actors[this.loopIndex].y <= this.actors[0].y) || (this.actors[this.loopIndex].state <= 0)) continue;
            animateActor(this.loopIndex);
        }

        drawHud();
        // Each object case advances storySteps when its last page is reached, and otherwise keeps
        // showing the current page.
        switch (this.counters[1]) {
        case 20:
            switch (this.storySteps[0]) {
            case 7:
                if (this.counters[2] == 6) {
                    resetState();
                    this.storySteps[0] = 8;
                } else {
                    drawDialog(this.counters[2], 94);
                }
                break;
            case 8:
                showDialogPage(1, 100);
                break;
            default:
                break;
            }

            break;
        case 60:
        case 67:
            switch (this.storySteps[0]) {
            case 0:
                if (this.counters[2] == 9) {
                    this.storySteps[0] = 1;
                    // The player is turned to direction 3, which is the downward move in
                    // updateFrame, before the scene switches to screen 101.
                    this.actors[0].direction = 3;
                    clearTextItems();
                    this.screenState = 101;
                    this.counters[0] = -1;
                    drawScreen(this.screenState);
                    this.frameDelay = 900;
                } else {
                    drawDialog(this.counters[2], 2);
                }
                break;
            case 1:
                if (this.counters[2] == 3) {
                    this.storySteps[0] = 2;
                    // Starts the stage; specialStage 1 makes updateFrame handle shots through its
                    // level-specific branch instead of per-shot kinds.
                    setupStage(0);
                    this.specialStage = 1;
                    this.subState = 150;
                    this.counters[0] = 8;
                    runStageIntro();
                    this.frameDelay = 500;
                } else {
                    drawDialog(this.counters[2], 37);
                    // Set on every frame this page is shown, not only once.
                    this.startCell[1] = 20;
                }
                break;
            case 3:
                if (this.counters[2] == 6) {
                    this.storySteps[0] = 4;
                    resetState();
                } else {
                    drawDialog(this.counters[2], 45);
                }
                break;
            case 4:
                showDialogPage(1, 51);
                break;
            case 7:
                showDialogPage(3, 91);
                break;
            case 10:
                if (this.counters[2] == 7) {
                    this.screenState = 20;
                    this.counters[0] = 0;
                    this.frameDelay = 400;
                } else {
                    drawDialog(this.counters[2], 108);
                }
                break;
            default:
                break;
            }

            break;
        case 63:
            // Past step 4 this object has no dialog, so the frame only draws the scene.
            if (this.storySteps[0] < 5) showDialogPage(2, 28);
            break;
        case 64:
            if (this.storySteps[0] == 0) {
                showDialogPage(5, 131);
                break;
            }
            // Three gates in order: a story step of 0, then equipment[5] still zero, then the
            // object's own side step in storySteps[2].
            if (this.equipment[5] == 0) {
                showDialogPage(2, 52);
                break;
            }
            switch (this.storySteps[2]) {
            case 0:
                if (this.counters[2] == 2) {
                    this.storySteps[2] = 1;
                    this.counters[2] = 0;
                    this.actions[2] = 0;
                    // Restarts at page 0 of the next dialog and redraws the whole frame at once
                    // through a nested call, so the new dialog appears in this same frame.
                    updateDialogFrame();
                } else {
                    drawDialog(this.counters[2], 30);
                }

                break;
            case 1:
                // With under 100 in playerStats[5] the dialog only closes at page 1; otherwise
                // page 3 takes 100, e.g. 150 becomes 50, and moves the side step to 2.
                if (this.playerStats[5] < 100) {
                    if (this.counters[2] == 1) {
                        this.storySteps[2] = 0;
                        resetState();
                    } else {
                        drawDialog(this.counters[2], 32);
                    }
                } else if (this.counters[2] == 3) {
                    this.storySteps[2] = 2;
                    this.playerStats[5] -= 100;
                    resetState();
                } else {
                    drawDialog(this.counters[2], 33);
                }
                break;
            case 2:
                showDialogPage(1, 35);
                break;
            default:
                break;
            }

            break;
        case 100:
            if (this.counters[2] == 5) {
                this.storySteps[0] = 3;
                this.screenState = 102;
                clearTextItems();
                this.counters[0] = -1;
                drawScreen(this.screenState);
                this.frameDelay = 900;
            } else {
                drawDialog(this.counters[2], 40);
            }
            break;
        case 101:
            switch (this.storySteps[0]) {
            case 8:
                if (this.counters[2] == 5) {
                    this.storySteps[0] = 9;
                    this.subState = 200;
                    this.frameDelay = this.baseFrameDelay;
                } else {
                    drawDialog(this.counters[2], 101);
                }
                break;
            case 9:
                if (this.counters[2] == 2) {
                    this.subState = 152;
                    this.counters[0] = 0;
                    this.frameDelay = 200;
                } else {
                    drawDialog(this.counters[2], 106);
                }
                break;
            default:
                break;
            }

            break;
        case 62:
            switch (this.storySteps[0]) {
            case 0:
                showDialogPage(3, 128);
                break;
            case 1:
                if (this.counters[2] == 6) {
                    this.cellTypes[3][5] = 0;
                    // Clears the object's cell and retypes its live entities to 0, so it is
                    // neither drawn as 62 nor found again; storySteps[1] = 2 then keeps markTile's case
                    // 27 from recreating it.
                    for (this.loopIndex = 0; this.loopIndex < this.slotCount; this.loopIndex += 1) {
                        if (this.currentSlots[this.loopIndex].kind != 62) continue;
                        this.currentSlots[this.loopIndex].kind = 0;
                    }
                    this.storySteps[1] = 2;
                    resetState();
                } else {
                    drawDialog(this.counters[2], 22); }break;
            case 4:
                showDialogPage(2, 54);
                break;
            case 5:
                showDialogPage(2, 136);
                break;
            case 6:
                showDialogPage(2, 138);
                break;
            default:
                showDialogPage(2, 88);
                break;
            }

            break;
        case 65:
            switch (this.storySteps[0]) {
            case 4:
                if (this.counters[2] == 12) {
                    this.storySteps[0] = 5;
                    resetState();
                } else {
                    drawDialog(this.counters[2], 56);
                }
                break;
            case 5:
                showDialogPage(2, 68);
                break;
            case 6:
                if (this.counters[2] == 18) {
                    this.storySteps[0] = 7;
                    resetState();
                } else {
                    // Page 16 removes the object from cell (3, 5) and from the entity list while
                    // the dialog goes on to page 18.
                    if (this.counters[2] == 16) {
                        this.cellTypes[3][5] = 0;
                        for (this.loopIndex = 0; this.loopIndex < this.slotCount; this.loopIndex += 1) {
                            if (this.currentSlots[this.loopIndex].kind != 65) continue;
                            this.currentSlots[this.loopIndex].kind = 0;
                        }
                    }
                    drawDialog(this.counters[2], 70);
                }
                break;
            default:
                break;
            }

            break;
        case 61:
            switch (this.storySteps[0]) {
            case 0:
                showDialogPage(2, 11);
                break;
            case 1:
                switch (this.storySteps[1]) {
                case 0:
                    if (this.counters[2] == 3) {
                        // Moves the object from row 3 to row 2 in both the cell grid and the
                        // entity list; with storySteps[1] now 1, markTile's case 37 places it at row -
                        // 1 from then on.
                        this.cellTypes[2][4] = 61;
                        this.cellTypes[3][4] = 0;
                        this.storySteps[1] = 1;
                        for (this.loopIndex = 0; this.loopIndex < this.slotCount; this.loopIndex += 1) {
                            if (this.currentSlots[this.loopIndex].kind != 61) continue;
                            this.currentSlots[this.loopIndex].row--;
                        }

                        resetState();
                    } else {
                        drawDialog(this.counters[2], 13); }break;
                case 1:
                    showDialogPage(1, 16);
                    break;
                case 2:
                    if (this.counters[2] == 5) {
                        resetState();
                        this.playerStats[5] += 50;
                        // Adds 50 and caps at 999; e.g. 980 becomes 999.
                        if (this.playerStats[5] > 999) this.playerStats[5] = 999;
                        this.storySteps[1] = 3;
                    } else {
                        drawDialog(this.counters[2], 17);
                    }
                    break;
                case 3:
                    showDialogPage(1, 36);
                }

                break;
            case 2:
            default:
                showDialogPage(1, 36);
            }

            break;
        case 66:
            switch (this.storySteps[0]) {
            case 0:
                showDialogPage(2, 0);
                break;
            case 1:
                showDialogPage(2, 115);
                break;
            case 4:
                showDialogPage(3, 117);
                break;
            case 5:
            case 6:
                if (this.counters[2] == 2) {
                    resetState();
                } else {
                    // pick one of the random replies once and keep it while the dialog lasts
                    if (this.auxValues[4] == 0) {
                        this.auxValues[4] = randomRange(1, 4 + this.equipment[5]);
                    }
                    // Each reply takes two entries and closes on page 2, so choice 3 shows entries
                    // 124 and 125; the choice lasts until auxValues[4] is written again, which
                    // markTile does by zeroing it on entry.
                    drawDialog(this.counters[2], 120 + (this.auxValues[4] - 1) * 2);
                }
                break;
            default:
                showDialogPage(1, 90);
                break;
            }

            break;
        }

        // Runs after every dialog frame, including after the nested redraw above.
        this.actions[2] = 0;
    }

    /**
     * One play frame: draws the map and the HUD, moves the player, draws hero shots, enemies, entities
     * and the player in depth order, then runs shots, enemy states, player effects and updateHero,
     * unless subState is 206.
     */
    final void updateFrame() {
        drawScreen(10);
        drawHud();
        // While actions[0] is positive the player moves heroSpeed pixels in its direction, and walkFrame
        // flips between 0 and 1 on each moving frame.
        if (this.actions[0] > 0) {
            switch (this.actors[0].direction) {
            case 0:
                this.actors[0].x -= this.heroSpeed;
                break;
            case 1:
                this.actors[0].x += this.heroSpeed;
                break;
            case 2:
                this.actors[0].y -= this.heroSpeed;
                break;
            case 3:
                this.actors[0].y += this.heroSpeed;
            }

            this.walkFrame += 1;
            if (this.walkFrame > 1) this.walkFrame = 0;
        }

        // Each hero shot's sprite is picked by its direction.
        if (this.heroShots[0].active > 0) this.heroShotFrames[this.heroShots[0].direction].drawNormal(this.graphics, this.originX + this.heroShots[0].x, this.originY + this.heroShots[0].y);
        if (this.heroShots[1].active > 0) this.heroShotFrames[this.heroShots[1].direction].drawNormal(this.graphics, this.originX + this.heroShots[1].x, this.originY + this.heroShots[1].y);
        for (this.loopIndex = 1; this.loopIndex <= this.startCell[0]; this.loopIndex += 1) {
            if ((this.actors[this.loopIndex].y > this.actors[0].y) || (this.actors[this.loopIndex].state <= 0)) continue;
            animateActor(this.loopIndex);
        }

        for (this.loopIndex = 0; this.loopIndex < this.slotCount; this.loopIndex += 1) {
            if (this.actors[0].y <= this.currentSlots[this.loopIndex].row << 4) continue;
            drawEntity(this.loopIndex);
        }

        // In substate 206 a fixed effect sprite replaces the player, and all shot and enemy logic
        // below is skipped.
        if (this.subState == 206)
            this.characterFrames[7].drawNormal(this.graphics, this.originX + this.actors[0].x, this.originY + this.actors[0].y);
        else {
            drawPlayer();
        }

        for (this.loopIndex = 0; this.loopIndex < this.slotCount; this.loopIndex += 1) {
            if (this.actors[0].y > this.currentSlots[this.loopIndex].row << 4) continue;
            drawEntity(this.loopIndex);
        }

        for (this.loopIndex = 1; this.loopIndex <= this.startCell[0]; this.loopIndex += 1) {
            if ((this.actors[this.loopIndex].y <= this.actors[0].y) || (this.actors[this.loopIndex].state <= 0)) {
            	//no op
            }
            else {
            	animateActor(this.loopIndex);
            }
            // The enemy loop also draws and hit-tests that enemy's shot, shots[loopIndex - 1],
            // whenever the game is not in substate 206.
            if (this.subState != 206) {
                switch (this.specialStage) {
                case 0:
                    if (this.shots[(this.loopIndex - 1)].active > 0) {
                        switch (this.shots[(this.loopIndex - 1)].kind) {
                        case 0:
                        case 1:
                        case 2:
                            if (this.shots[(this.loopIndex - 1)].kind < this.enemyShotFrames.length)
                                this.enemyShotFrames[this.shots[(this.loopIndex - 1)].kind].drawFlipped(this.graphics, this.originX + this.shots[(this.loopIndex - 1)].x, this.originY + this.shots[(this.loopIndex - 1)].y, this.animPhase);
                            break;
                        default:
                            break;
                        	
                        case 3:
                            // grow the four arms until each reaches the border
                            this.auxValues[2] = 0;
                            if (this.shotArms[(this.loopIndex - 1)].armX[0] - 5 < 8) this.auxValues[2] += 1;
                            else {
                                this.shotArms[(this.loopIndex - 1)].armX[0] -= 5;
                                // Each arm that did grow is tested along its new length with its
                                // own arm index.
                                checkPathHit(0, this.loopIndex);
                            }
                            if (this.shotArms[(this.loopIndex - 1)].armX[1] + 5 > 104) this.auxValues[2] += 1;
                            else {
                                this.shotArms[(this.loopIndex - 1)].armX[1] += 5;
                                checkPathHit(1, this.loopIndex);
                            }
                            if (this.shotArms[(this.loopIndex - 1)].armY[2] - 5 < 8) this.auxValues[2] += 1;
                            else {
                                this.shotArms[(this.loopIndex - 1)].armY[2] -= 5;
                                checkPathHit(2, this.loopIndex);
                            }
                            if (this.shotArms[(this.loopIndex - 1)].armY[3] + 5 > 104) this.auxValues[2] += 1;
                            else {
                                this.shotArms[(this.loopIndex - 1)].armY[3] += 5;
                                checkPathHit(3, this.loopIndex);
                            }
                            // The shot ends only when all four arms are stopped in the same frame.
                            if (this.auxValues[2] == 4) this.shots[(this.loopIndex - 1)].active = 0;

                        }

                        // Every active shot in this branch gets a hit test, whatever its kind.
                        checkProjectileHit(this.loopIndex);
                    }
                    break;
                case 1:
                    if (this.shots[(this.loopIndex - 1)].active > 0) {
                        switch (this.areaIndex) {
                        case 1:
                            // innerIndex is the inner counter because loopIndex is the outer enemy loop;
                            // the three shared shots 0 to 2 are drawn only while x is strictly
                            // between 8 and 108, but each is hit-tested either way.
                            for (this.innerIndex = 0; this.innerIndex < 3; this.innerIndex += 1) {
                                if ((this.shots[this.innerIndex].x > 8) && (this.shots[this.innerIndex].x < 108)) {
                                    this.enemyShotFrames[0].drawFlipped(this.graphics, this.originX + this.shots[this.innerIndex].x, this.originY + this.shots[this.innerIndex].y, this.animPhase);
                                }
                                checkProjectileHit(this.innerIndex + 1);
                            }
                            break;
                        case 2:
                            // Draws the shot three times, 5 pixels above, at and below its point,
                            // with the outer two jittered sideways at random.
                            this.enemyShotFrames[3].drawNormal(this.graphics, this.originX + randomRange(-4, 5) + this.shots[(this.loopIndex - 1)].x, this.originY - 5 + this.shots[(this.loopIndex - 1)].y);
                            this.enemyShotFrames[3].drawNormal(this.graphics, this.originX + this.shots[(this.loopIndex - 1)].x, this.originY + this.shots[(this.loopIndex - 1)].y);
                            this.enemyShotFrames[3].drawNormal(this.graphics, this.originX + randomRange(-4, 5) + this.shots[(this.loopIndex - 1)].x, this.originY + 5 + this.shots[(this.loopIndex - 1)].y);
                            checkProjectileHit(this.loopIndex);
                            break;
                        case 3:
                        default:
                            break;
                        	
                        case 4:
                            checkProjectileHit(this.loopIndex);
                        }

                    }

                }

            }

        }

        // Hero shots move once per frame, after they were drawn at their old spot.
        moveHeroShots();
        if (this.subState != 206) {
            for (this.loopIndex = 1; this.loopIndex <= this.startCell[0]; this.loopIndex += 1) {
                if (this.shots[(this.loopIndex - 1)].active > 0) {
                    switch (this.shots[(this.loopIndex - 1)].kind) {
                    // Kind 21 moves the three shared shots together and ends all three once the
                    // first one passes y 120.
                    case 21:
                        for (this.innerIndex = 0; this.innerIndex < 3; this.innerIndex += 1) {
                            this.shots[this.innerIndex].x += this.shots[this.innerIndex].dx;
                            this.shots[this.innerIndex].y += this.shots[this.innerIndex].dy;
                        }
                        if (this.shots[0].y > 120) {
                            this.shots[0].active = 0;
                            this.shots[1].active = 0;
                            this.shots[2].active = 0;
                        }
                        break;
                    case 22:
                    case 23:
                        if (isOutOfBounds(this.loopIndex) > 0) this.shots[(this.loopIndex - 1)].active = 0;
                        else {
                            this.shots[(this.loopIndex - 1)].x += this.shots[(this.loopIndex - 1)].dx;
                            this.shots[(this.loopIndex - 1)].y += this.shots[(this.loopIndex - 1)].dy;
                        }
                        break;
                    case 0:
                    case 1:
                    case 2:
                        this.shots[(this.loopIndex - 1)].x += this.shots[(this.loopIndex - 1)].dx;
                        this.shots[(this.loopIndex - 1)].y += this.shots[(this.loopIndex - 1)].dy;
                        // Cell lookup is only done for non-negative coordinates, and any exception
                        // from it ends the shot and prints the exception with its position.
                        try {
                            if ((this.shots[(this.loopIndex - 1)].x >= 0) && (this.shots[(this.loopIndex - 1)].y >= 0) && 
                                    (getCell(this.shots[(this.loopIndex - 1)].y >> 4, this.shots[(this.loopIndex - 1)].x >> 4) == 1))
                                this.shots[(this.loopIndex - 1)].active = 0;
                        }
                        catch (Exception e) {
                            this.shots[(this.loopIndex - 1)].active = 0;
                            System.out.println(new StringBuffer().append(e).append(" ").append(this.shots[(this.loopIndex - 1)].x).append(" ").append(this.shots[(this.loopIndex - 1)].y).toString());
                        }

                        // Shots are also ended at the field bounds even when the cell test passed.
                        if (isOutOfBounds(this.loopIndex) > 0) this.shots[(this.loopIndex - 1)].active = 0;
                    }

                }

                // State 1 is normal movement; state 2 is a timed phase in which the enemy moves
                // one pixel per frame while timer counts down.
                switch (this.actors[this.loopIndex].state) {
                case 1:
                    updateActor(this.loopIndex);
                    break;
                case 2:
                    // When the timer runs out the enemy returns to state 1, with types 4, 12 and
                    // 13 rolling a new direction and types 7, 10 and 11 reversing theirs.
                    if (this.actors[this.loopIndex].timer == 0) {
                        this.actors[this.loopIndex].state = 1;
                        switch (this.actors[this.loopIndex].kind) {
                        case 13:
                        case 4:
                        case 12:
                            this.actors[this.loopIndex].direction = randomRange(4, 8);
                            break;
                        case 10:
                        case 7:
                        case 11:
                            // turn around
                            switch (this.actors[this.loopIndex].direction) {
                            case 3:
                                this.actors[this.loopIndex].direction = 2;
                                break;
                            case 2:
                                this.actors[this.loopIndex].direction = 3;
                                break;
                            case 1:
                                this.actors[this.loopIndex].direction = 0;
                                break;
                            case 0:
                                this.actors[this.loopIndex].direction = 1;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    else
                    {
                        // The one-pixel move also needs specialStage 0, so in stage mode the enemy
                        // stays put while its timer runs.
                        if ((canMoveNextStep(this.loopIndex) > 0) && (this.specialStage == 0)) {
                            switch (this.actors[this.loopIndex].direction) {
                            case 0:
                                this.actors[this.loopIndex].x -= 1;
                                break;
                            case 1:
                                this.actors[this.loopIndex].x += 1;
                                break;
                            case 2:
                                this.actors[this.loopIndex].y -= 1;
                                break;
                            case 3:
                                this.actors[this.loopIndex].y += 1;
                            }

                        }

                        this.actors[this.loopIndex].timer--;
                    }
                }

            }

            switch (this.playerStats[11]) {
            case 2:
            case 5:
                // Value 2 gives sprite 2 - 0 = 2 and value 5 gives 2 - 1 = 1, drawn 16 pixels
                // above the player.
                this.effectFrames[(2 - this.playerStats[11] / 5)].drawFlipped(this.graphics, this.originX + this.actors[0].x, this.originY + this.actors[0].y - 16, this.animPhase);
                updateStatusRecovery();
                break;
            default:
                break;
            }

            switch (this.actionTimers[0]) {
            case 1:
                if (this.actionTimers[1] > 0) {
                    // The offset shrinks by 2 per frame, so the sprite rises: at 5 frames left it
                    // sits 7 pixels above the player, and at 1 frame left 15.
                    this.effectFrames[0].drawNormal(this.graphics, this.originX + this.actors[0].x, this.originY + this.actors[0].y - 17 + this.actionTimers[1] * 2);
                    this.actionTimers[1]--;
                } else {
                    this.actionTimers[0] = 0;
                }
                break;
            case 3:
                if (this.actionTimers[1] > 0) {
                    // This effect drops 9 pixels per frame, from 22 above the player at 3 frames
                    // left down to 4 above at 1.
                    this.effectFrames[4].drawFlipped(this.graphics, this.originX + this.actors[0].x, this.originY + this.actors[0].y + 5 - this.actionTimers[1] * 9, this.animPhase);
                    this.actionTimers[1]--;
                } else {
                    this.actionTimers[0] = 0;
                }
                break;
            case 2:
                if (this.actionTimers[1] > 0) {
                    this.effectFrames[7].drawNormal(this.graphics, this.originX + this.actors[0].x, this.originY + this.actors[0].y - 19 + this.actionTimers[1] * 2);
                    this.actionTimers[1]--;
                } else {
                    this.actionTimers[0] = 0;
                    // Only effect 2 calls computeHeroStats when it ends.
                    computeHeroStats();
                }
            }

            updateHero();
            if (this.actions[1] > 0) {
                this.actions[1]--;
            }
        }
        else {
            // counters[0] counts up only while it is 3 or less, and after that the fixed message is
            // shown each frame; screen 104 follows only once counters[0] is over 15.
            if (this.counters[0] > 3) showMessage("游戏失败");
            else this.counters[0] += 1;
            if (this.counters[0] > 15) {
                this.screenState = 104;
                this.menuCursor[0] = 0;
            }
        }
        // Cleared at the end of every play frame, in either branch.
        this.hitFlag = 0;
    }

    /**
     * Slides each active hero shot one full cell per call in its direction and stops it when it leaves
     * the field.
     */
    final void moveHeroShots() {
        for (this.loopIndex = 0; this.loopIndex < 2; this.loopIndex += 1) {
            if (this.heroShots[this.loopIndex].active <= 0) continue;
            switch (this.heroShots[this.loopIndex].direction) {
            case 0:
                this.heroShots[this.loopIndex].x -= 16;
                break;
            case 1:
                this.heroShots[this.loopIndex].x += 16;
                break;
            case 2:
                this.heroShots[this.loopIndex].y -= 16;
                break;
            case 3:
                this.heroShots[this.loopIndex].y += 16;
            }

            // Hero shots stop outside x 0 to 112 or y 8 to 112, or on a cell of value 1; the lookup
            // runs only below 112 on both axes, which keeps row and column at 6 or less, so a
            // hero shot at exactly 112 stays active unchecked.
            if ((this.heroShots[this.loopIndex].x < 0) || (this.heroShots[this.loopIndex].x > 112) || (this.heroShots[this.loopIndex].y < 8) || (this.heroShots[this.loopIndex].y > 112) || (
                    (this.heroShots[this.loopIndex].y < 112) && (this.heroShots[this.loopIndex].x < 112) && (getCell(this.heroShots[this.loopIndex].y >> 4, this.heroShots[this.loopIndex].x >> 4) == 1)))
                this.heroShots[this.loopIndex].active = 0;
        }
    }

    /**
     * Takes a 1-based enemy number and returns 1 when its shot lies outside x 4 to 104 or y 4 to
     * 116, both ends included, and 0 otherwise; e.g. x 105 gives 1.
     */
    final int isOutOfBounds(int actorIndex)
    {
        return (this.shots[(actorIndex - 1)].x < 4) | (this.shots[(actorIndex - 1)].x > 104) | (this.shots[(actorIndex - 1)].y < 4) | (this.shots[(actorIndex - 1)].y > 116) ? 1 : 0;
    }

	/*
	 * Holds the state and per-tick logic of a small tile-grid action game on a Nokia full-screen
	 * canvas. actors[0] is the player and actors[1..6] are enemies; each enemy i owns shots[i-1] and
	 * shotArms[i-1]. Enemy movement goes in three steps: an update method picks a per-call step into
	 * the shared scratch fields stepX (horizontal) and stepY (vertical), canMoveActor validates that
	 * step against the grid, and then the step is added to x and y. Positions are pixels, and >>4
	 * turns them into 16-pixel cells. The walkable grid spans columns 0 to 6 and rows 1 to 6. Drawing
	 * offsets everything by originX and originY.
	 */

  /**
   * actorIndex is the 1-based actor index, so its arms are shotArms[actorIndex-1]. A hit needs
   * the arm end within 10 pixels of the player on both axes and the player in state 0. The damage is
   * 80 and is clamped at zero, so hp 50 becomes 0 rather than -30. State 3 blocks further hits
   * until animateActor steps it back through 4 and 5 to 0.
   */
  final void checkPathHit(int arm, int actorIndex)       //绘制轨迹点并检查是否碰到英雄
  {
    enemyShotFrames[3].drawNormal(graphics, this.originX + shotArms[actorIndex - 1].armX[arm], this.originY + shotArms[actorIndex - 1].armY[arm]);
     if (this.isWithin(shotArms[actorIndex - 1].armX[arm], this.actors[0].x, 10))
         if (this.isWithin(shotArms[actorIndex - 1].armY[arm], this.actors[0].y, 10))
      if (this.actors[0].state == 0) {
        this.actors[0].state = 3;
        this.actors[0].hp -= 80;
        if (this.actors[0].hp < 0) {
          this.actors[0].hp = 0;
        }
        vibrate();
      }
  }
  /**
   * idleTicks counts calls. Past 200, each call rolls chance(30), but the counter is reset only
   * when actions[0] is also 0; otherwise it keeps climbing and every later call rolls again.
   */
  final void updateStatusRecovery()       //更新空闲状态
  {
    if (++this.idleTicks > 200 && this.chance(30))
      if (this.actions[0] == 0) {
          this.idleTicks = 0;
          this.playerStats[11] = 0;
          this.heroSpeed = 8;
      }
  }

  final void drawHud() {
    // fieldClock[0] from 0 to 8 moves sprite 7 right from 44 and sprite 19 left from 61 by 2 pixels
    // per tick (tick 4 puts them at 52 and 53). From 9 to 17 the two sprites swap and repeat
    // through %9. From 18 on, neither is drawn.
    switch (this.fieldClock[0] / 9) {
      case 0:
        this.gemFrames[7].drawNormal(this.graphics, this.originX + 44 + this.fieldClock[0] * 2, this.originY + this.hudShift);
        this.gemFrames[19].drawNormal(this.graphics, this.originX + 61 - this.fieldClock[0] * 2, this.originY + this.hudShift);
        break;
      case 1:
        this.gemFrames[19].drawNormal(this.graphics, this.originX + 44 + this.fieldClock[0] % 9 * 2, this.originY + this.hudShift);
        this.gemFrames[7].drawNormal(this.graphics, this.originX + 61 - this.fieldClock[0] % 9 * 2, this.originY + this.hudShift);
        break;
    }
    this.graphics.setColor(16711680);
    // Width is 2 * (hp*10/playerStats[1]) with integer division, so full health gives 20 pixels in
    // 2-pixel segments. For example, hp 150 of 300 gives 5 segments, 10 pixels.
    this.graphics.fillRect(this.originX + this.hudPositions[0] + 1, this.originY + this.hudPositions[1] - this.hudShift - 1, 2 * (this.actors[0].hp * 10 / this.playerStats[1]), 2);
    // When health is positive but rounds down to zero segments, one 2-pixel segment is still drawn
    // so a living player never shows an empty bar.
    if (this.actors[0].hp > 0) {
      this.graphics.fillRect(this.originX + this.hudPositions[0] + 1, this.originY + this.hudPositions[1] - this.hudShift - 1, 2, 2);
    }
    if (this.playerStats[4] > 0) {
      // The second bar uses the same 10-segment scale, but here a positive value is clamped up to
      // at least one segment.
      this.auxValues[3] = this.playerStats[4] * 10 / this.playerStats[12];
      if (this.auxValues[3] == 0) {
        this.auxValues[3] = 1;
      }
      this.graphics.setColor(41215);
      this.graphics.fillRect(this.originX + this.hudPositions[2] + 1, this.originY + this.hudPositions[3] - this.hudShift - 1, 2 * this.auxValues[3], 2);
    }
    // Each number is right-aligned at one (x, y) pair of hudPositions. Pairs whose y is near the
    // top add hudShift, and the others subtract it.
    drawNumber(this.hudPositions[4], this.hudPositions[5] - this.hudShift, this.playerStats[0]);
    drawNumber(this.hudPositions[6], this.hudPositions[7] + this.hudShift, this.playerStats[6]);
    drawNumber(this.hudPositions[8], this.hudPositions[9] + this.hudShift, this.playerStats[7]);
    drawNumber(this.hudPositions[10], this.hudPositions[11] - this.hudShift, this.playerStats[5]);
    // equipment[3] picks a HUD icon at itemIconFrames[12 + value]; zero shows nothing.
    if (this.equipment[3] > 0) {
      drawSprite(this.itemIconFrames[12 + this.equipment[3]], this.originX + this.hudPositions[12], this.originY + this.hudPositions[13] - this.hudShift);
    }
  }

  /**
   * Draws right-aligned digit sprites from digitFrames: units at x, then each higher digit 5
   * pixels further left, up to four digits. For example, 347 draws 7 at x, 4 at x-5 and 3 at x-10.
   * Values of 10000 or more show only their low four digits.
   */
  final void drawNumber(int x, int y, int value) {
    this.digitFrames[value % 10].drawNormal(this.graphics, this.originX + x, this.originY + y);
    if (value > 9) {
      this.digitFrames[value / 10 % 10].drawNormal(this.graphics, this.originX + x - 5, this.originY + y);
      if (value > 99) {
        this.digitFrames[value / 100 % 10].drawNormal(this.graphics, this.originX + x - 10, this.originY + y);
        if (value > 999)
          this.digitFrames[value / 1000 % 10].drawNormal(this.graphics, this.originX + x - 15, this.originY + y);
      }
    }
  }

  /**
   * Draws heroBodyFrames[spriteIndex] at actors[0]'s position, lifted by stepY, and passes dir
   * through as the flip argument.
   */
  final void drawHeroPose(int spriteIndex, int dir) {
    this.heroBodyFrames[spriteIndex].drawFlipped(this.graphics, this.originX + this.actors[0].x, this.originY - this.stepY + this.actors[0].y, dir);
  }

  final void drawPlayer()       //绘制英雄
   {
     // A cell value above 98 under the player lifts every player sprite drawn below by 6 pixels,
     // through stepY.
     if (getCell(this.actors[0].y / 16, this.actors[0].x / 16) > 98)
       this.stepY = 6;
     else
       this.stepY = 0;
     
     // break drawing leaves the whole direction switch but still reaches the actions[0] countdown
     // at the end. Directions other than 0 to 3 draw nothing.
     drawing:
     switch (this.actors[0].direction) {
       case 0:
       case 1:
         switch (this.actions[1]) {
           case 2:
             drawHeroPose(7, this.actors[0].direction);
             switch (this.equipment[0]) {
               case 3:
                 // (direction*2-1)*6 moves the overlay 6 pixels toward the facing side: -6 for
                 // direction 0 and +6 for direction 1. This case then falls to the centered sprite
                 // 12 as well, while case 4 skips it.
                 this.heroBodyFrames[12].drawFlipped(this.graphics, this.originX + this.actors[0].x + ((this.actors[0].direction * 2 - 1) * 6), this.originY - this.stepY + this.actors[0].y, this.actors[0].direction);
                 break;
               case 4:
                 this.heroBodyFrames[15].drawFlipped(this.graphics, this.originX + this.actors[0].x, this.originY - this.stepY + this.actors[0].y, this.actors[0].direction);
                 break drawing;
             }
             this.heroBodyFrames[12].drawFlipped(this.graphics, this.originX + this.actors[0].x, this.originY - this.stepY + this.actors[0].y, this.actors[0].direction);
             break;
           case 3:
             drawHeroPose(6, this.actors[0].direction);
             break;
           default:
             this.heroBodyFrames[this.walkFrame].drawFlipped(this.graphics, this.originX + this.actors[0].x, this.originY - this.stepY + this.actors[0].y, this.actors[0].direction);
             this.heroHeadFrames[0].drawFlipped(this.graphics, this.originX + this.actors[0].x, this.originY - this.stepY + this.actors[0].y, this.actors[0].direction);
         }
         break;
       case 2:
       case 3:
         switch (this.actions[1]) {
           case 2:
             // 5+2*direction gives sprite 9 facing up (2) and 11 facing down (3).
             drawHeroPose(5 + 2 * this.actors[0].direction, 0);
             switch (this.equipment[0]) {
               case 3:
                 // (direction*2-5)*6 gives -6 for direction 2 and +6 for direction 3, pushing
                 // sprite 13 or 14 vertically toward the facing side. It then also draws the
                 // rotated sprite below.
                 this.heroBodyFrames[11 + this.actors[0].direction].drawFlipped(this.graphics, this.originX + this.actors[0].x, this.originY - this.stepY + this.actors[0].y + (this.actors[0].direction * 2 - 5) * 6, 1);
                 break;
               case 4:
                 // 14+direction is 16 only for direction 2, which rotates by 90. Direction 3
                 // rotates by 270. Both leave the direction switch.
                 switch (14 + this.actors[0].direction) {
                   case 16:
                     this.heroBodyFrames[14 + this.actors[0].direction].drawTransformed(this.graphics, this.originX + this.actors[0].x, this.originY - this.stepY + this.actors[0].y, 90);
                     break drawing;
                   case 15:
                   default:
                     this.heroBodyFrames[14 + this.actors[0].direction].drawTransformed(this.graphics, this.originX + this.actors[0].x, this.originY - this.stepY + this.actors[0].y, 270);
                     break drawing;
                 }
             }
             // 11+direction is 13 for direction 2, rotated by 90; direction 3 uses sprite 14
             // rotated by 270.
             switch (11 + this.actors[0].direction) {
               case 13:
                 this.heroBodyFrames[11 + this.actors[0].direction].drawTransformed(this.graphics, this.originX + this.actors[0].x, this.originY - this.stepY + this.actors[0].y, 90);
                 break;
               case 12:
               default:
                 this.heroBodyFrames[11 + this.actors[0].direction].drawTransformed(this.graphics, this.originX + this.actors[0].x, this.originY - this.stepY + this.actors[0].y, 270);
             }
             break;
           case 3:
             // 4+2*direction picks sprite 8 facing up and 10 facing down.
             drawHeroPose(4 + 2 * this.actors[0].direction, 0);
             break;
           default:
             // direction + walkFrame*2 gives sprites 2/3 on walkFrame 0 and 4/5 on walkFrame 1, with
             // heroHeadFrames[direction-1] (1 or 2) laid on top.
             this.heroBodyFrames[this.actors[0].direction + this.walkFrame * 2].drawNormal(this.graphics, this.originX + this.actors[0].x, this.originY - this.stepY + this.actors[0].y);
             this.heroHeadFrames[this.actors[0].direction - 1].drawNormal(this.graphics, this.originX + this.actors[0].x, this.originY - this.stepY + this.actors[0].y);
         }
     }
     // Counts actions[0] down only while positive. On the call that reaches zero, mode 1 or 6
     // drops by one with heroSpeed 8, and mode 3 becomes 2 with heroSpeed 2.
     if (this.actions[0] > 0)
       if (--this.actions[0] == 0)
         switch (this.playerStats[11]) {
           case 1:
           case 6:
             this.playerStats[11] -= 1;
             this.heroSpeed = 8;
             return;
           case 3:
             this.playerStats[11] = 2;
             this.heroSpeed = 2;
             break;
         }
   }

  final void animateActor(int index)       //角色动画
   {
    
       // States 3 and 4 are hit recovery: each call adds one, and reaching 5 resets to 0.
       // Execution then falls through to draw like states 1 and 2. State 0 and other values draw
       // nothing and skip collisions.
       switch (this.actors[index].state) {
           case 3:
           case 4:
               if (++this.actors[index].state == 5) {
                   this.actors[index].state = 0;
               }
           case 1:
           case 2:
               switch (this.actors[index].kind) {
                   case 1:
                   case 2:
                   case 3:
                       
                       loadMonsterImage(animPhase);
                       drawSprite(this.monsterSpriteFrames[this.animPhase], this.originX + this.actors[index].x, this.originY + this.actors[index].y);
                       break;
                   case 4:
                   case 5:
                   case 6:
                       // (kind-1)*2 + animPhase gives base frames 6, 8 and 10 for types 4, 5 and
                       // 6.
                       loadMonsterImage((this.actors[index].kind - 1) * 2 + animPhase);
                       drawSprite(this.monsterSpriteFrames[(this.actors[index].kind - 1) * 2 + this.animPhase], this.originX + this.actors[index].x, this.originY + this.actors[index].y);
                       break;
                   case 7:
                       // Type 7 is drawn only when isNear(index, 25) returns 0 or 1.
                       switch (isNear(index, 25)) {
                           case 0:
                           case 1:
                               loadMonsterImage(12);
                               drawSprite(this.monsterSpriteFrames[12], this.originX + this.actors[index].x, this.originY + this.actors[index].y);
                               break;
                       }
                       break;
                   case 8:
                   case 9:
                       loadMonsterImage(13);
                       drawSprite(this.monsterSpriteFrames[13], this.originX + this.actors[index].x, this.originY + this.actors[index].y);
                       break;
                   case 10:
                   case 11:
                   case 12:
                   case 14:
                       // kind+5 maps types 10, 11, 12 and 14 to frames 15, 16, 17 and 19; type 13
                       // reuses frame 17.
                       loadMonsterImage(this.actors[index].kind + 5);
                       drawSprite(this.monsterSpriteFrames[this.actors[index].kind + 5], this.originX + this.actors[index].x, this.originY + this.actors[index].y);
                       break;
                   case 13:
                       loadMonsterImage(17);
                       drawSprite(this.monsterSpriteFrames[17], this.originX + this.actors[index].x, this.originY + this.actors[index].y);
                       break;
                   case 15:
                       // updateShooter starts timer at 3, and each call here counts it down. On
                       // the step from 1 the actor jumps to the centre of shot cell (cell*16+8)
                       // and then falls into the decrement, so the move happens as the timer
                       // reaches 0.
                       switch (this.actors[index].timer) {
                           case 1:
                               this.actors[index].x = ((this.shots[index - 1].x << 4) + 8);
                               this.actors[index].y = ((this.shots[index - 1].y << 4) + 8);
                           case 2:
                           case 3:
                               this.actors[index].timer -= 1;
                       }
                       loadMonsterImage(20);
                       drawSprite(this.monsterSpriteFrames[20], this.originX + this.actors[index].x, this.originY + this.actors[index].y);
                       // Each call lowers the shot's life. With life 5, four calls can hit for 150
                       // while the player is within isNear(index, 24) and in state 0, and the
                       // fifth call deactivates the shot.
                       if (this.shots[index - 1].active > 0)
                           if (--this.shots[index - 1].life > 0) {
                               if ((isNear(index, 24) > 0) && (this.actors[0].state == 0)) {
                                   this.actors[0].state = 3;
                                   this.actors[0].hp -= 150;
                                   if (this.actors[0].hp < 0) {
                                       this.actors[0].hp = 0;
                                   }
                                   vibrate();
                               }
                           } else {
                               this.shots[index - 1].active = 0;
                           }
                       break;
                   case 16:
                       // Direction -1 means the actor is waiting, so it shows the still frame 21
                       // instead of animating.
                       switch (this.actors[index].direction) {
                           case -1:
                               loadMonsterImage(21);
                               drawSprite(this.monsterSpriteFrames[21], this.originX + this.actors[index].x, this.originY + this.actors[index].y);
                               break;
                           default:
                               loadMonsterImage(21 + this.animPhase);
                               drawSprite(this.monsterSpriteFrames[21 + this.animPhase], this.originX + this.actors[index].x, this.originY + this.actors[index].y);
                       }
                       break;
                   case 20:
                   case 21:
                   case 23:
                       if (this.subState == 200) {
                           drawStageActor(this.bossFrame);
                       } else {
                           drawStageActor(0);
                       }
                       break;
                   case 22:
                       drawChain(index);
                       break;
               }
               // Collisions are checked only when subState is 200. In pose 2 against an actor in
               // state 1, checkMeleeHit alone runs and the other checks are skipped.
               if (this.subState == 200) {
                   if ((this.actions[1] == 2) && (this.actors[index].state == 1)) {
                       checkMeleeHit(index);
                       return;
                   }
                   // Any set bit in either player shot's active flag triggers the enemy hit test.
                   if((this.heroShots[0].active | this.heroShots[1].active) > 0)
                       checkEnemyHit(index);
                   checkHeroAttacked(index);
               }
       }
   }

  final void updateActor(int index)       //更新对象
   {
    // Dispatches by actor type. Types without a case, such as 17 to 19, do not move.
    switch (this.actors[index].kind) {
      case 1:
      case 2:
      case 3:
      case 5:
      case 14:
        updateWalker(index);
        return;
      case 4:
        updateDiagonal(index);
        return;
      case 6:
        // Within isNear range 35, type 6 steps 4 pixels along directionTowardPlayer; otherwise it
        // steps 2 pixels along a random direction code.
        if (isNear(index, 35) > 0)
          moveActor(index, 4, directionTowardPlayer(index));
        else
          moveActor(index, 2, randomRange(0, 8));
        return;
      case 7:
        updateRunner(index);
        return;
      case 8:
      case 9:
        updateChaser(index);
        return;
      case 10:
      case 11:
        updateBouncer(index);
        return;
      case 12:
      case 13:
        updateFlyer(index);
        return;
      case 15:
        updateShooter(index);
        return;
      case 16:
        chooseDirection(index);
        return;
      case 20:
        updateChasingBoss();
        return;
      case 21:
        updateBoss();
        return;
      case 22:
        updateChainedBoss(index);
        return;
      case 23:
        updateBouncing();
    }
  }

  final void chooseDirection(int index)       //选择方向，设置角色方向为0-3
   {
    // Direction -1 waits until the player shares its column (picking up 2 or down 3) or its row
    // (picking left 0 or right 1); the column test wins when both match. Otherwise it stays -1.
    if (this.actors[index].direction == -1) {
      if (this.actors[index].x >> 4 == this.actors[0].x >> 4) {
        if (this.actors[index].y > this.actors[0].y)
          this.actors[index].direction = 2;
        else {
          this.actors[index].direction = 3;
        }
        return;
      }if (this.actors[index].y >> 4 == this.actors[0].y >> 4) {
        if (this.actors[index].x > this.actors[0].x) {
          this.actors[index].direction = 0;
        } else
          this.actors[index].direction = 1;
      }
    }
    else {
      // Both steps are reset before one axis is set to 8 pixels. A blocked move returns the actor
      // to waiting.
      this.stepY = (this.stepX = 0);
      switch (this.actors[index].direction) {
        case 0:
          this.stepX = -8;
          break;
        case 1:
          this.stepX = 8;
          break;
        case 2:
          this.stepY = -8;
          break;
        case 3:
          this.stepY = 8;
      }
      if (canMoveActor(index) > 0) {
        this.actors[index].x += this.stepX;
        this.actors[index].y += this.stepY;
      } else
        this.actors[index].direction = -1;
    }
  }

  final void updateShooter(int index) {
    // Nothing happens while a relocation timer is running.
    if (this.actors[index].timer == 0) {
      if ((this.shots[index - 1].active == 0) && (chance(30))) {
        this.shots[index - 1].active = 1;
        this.shots[index - 1].kind = 4;
        this.shots[index - 1].life = 5;
      } else if (chance(20)) {
        this.shots[index - 1].x = randomRange(1, 6);
        this.shots[index - 1].y = randomRange(1, 7);
        if (getCell(this.shots[index - 1].y, this.shots[index - 1].x) == 0)
          this.actors[index].timer = 3;
      }
    }
  }

  final void updateWalker(int index) {
    this.stepY = (this.stepX = 0);
    // Type 1 never fires. Types 2 and 3 roll chance(15 - kind*3), which is 9 and 6, and only in
    // state 1. Type 14 starts a cross shot with chance(25).
    if ((this.shots[index - 1].active == 0) && (this.actors[index].kind != 1)) {
      switch (this.actors[index].kind) {
        case 2:
        case 3:
          if ((this.actors[index].state == 1) && (chance(15 - this.actors[index].kind * 3))) {
            spawnProjectile(index);
          }
          break;
        case 14:
          if ((this.actors[index].state == 1) && (chance(25)))
          {
              spawnCrossShot(index);
          }
          break;
      }
    }
    // The walker re-aims at the player every call, but moves 2 pixels only while animPhase is
    // above zero.
    if (this.animPhase > 0) {
      this.actors[index].direction = directionTowardPlayer(index);
      moveActor(index, 2, this.actors[index].direction);
    }
  }

  /**
   * Marks the enemy's shot as kind 3 at the actor's pixel position. All four arm ends are set
   * to that same spot, so the arms start collapsed on the actor.
   */
  final void spawnCrossShot(int index) {
    this.shots[index - 1].active = 1;
    this.shots[index - 1].x = this.actors[index].x;
    this.shots[index - 1].y = this.actors[index].y;
    this.shots[index - 1].kind = 3;
    for (int part = 0; part < 4; part++) {
      this.shotArms[index - 1].armX[part] = this.actors[index].x;
      this.shotArms[index - 1].armY[part] = this.actors[index].y;
    }
  }

  final void updateBouncer(int index) {
    this.stepY = (this.stepX = 0);
    // Type 11 moves 5 pixels per call and other bouncers move 3.
    if (this.actors[index].kind == 11)
      this.auxValues[2] = 2;
    else {
      this.auxValues[2] = 0;
    }
    switch (this.actors[index].direction) {
      case 0:
        this.stepX = (-3 - this.auxValues[2]);
        break;
      case 1:
        this.stepX = (3 + this.auxValues[2]);
        break;
      case 2:
        this.stepY = (-3 - this.auxValues[2]);
        break;
      case 3:
        this.stepY = (3 + this.auxValues[2]);
    }
    // When the step is free, turnAtWall may change direction instead, and then the actor does not
    // move this call. When blocked, it turns: 0 to 3, 1 to 2, 2 to 0, 3 to 1.
    if (canMoveActor(index) > 0) {
      if (turnAtWall(index) > 0) {
        this.actors[index].x += this.stepX;
        this.actors[index].y += this.stepY;
      }
    } else
      switch (this.actors[index].direction) {
        case 0:
          this.actors[index].direction = 3;
          return;
        case 1:
          this.actors[index].direction = 2;
          return;
        case 2:
          this.actors[index].direction = 0;
          return;
        case 3:
          this.actors[index].direction = 1;
      }
  }

  /**
   * Returns 0 after changing direction and 1 when no turn applies. Each case looks for an empty
   * cell on one side with a value-1 cell diagonally beside it and turns toward that side.
   * Direction 0 also needs row above 1, and direction 1 needs row below 6.
   */
  final int turnAtWall(int index) {
    switch (this.actors[index].direction) {
      case 0:
        if (this.actors[index].y >> 4 > 1)
          if (getCell((this.actors[index].y >> 4) - 1, this.actors[index].x >> 4) == 0)
            if (getCell((this.actors[index].y >> 4) - 1, (this.actors[index].x >> 4) + 1) == 1) {
              this.actors[index].direction = 2;
              return 0;
            }
        break;
      case 1:
        if (this.actors[index].y >> 4 < 6)
          if (getCell((this.actors[index].y >> 4) + 1, this.actors[index].x >> 4) == 0)
            if (getCell((this.actors[index].y >> 4) + 1, (this.actors[index].x >> 4) - 1) == 1) {
              this.actors[index].direction = 3;
              return 0;
            }
        break;
      case 2:
        if (getCell(this.actors[index].y >> 4, (this.actors[index].x >> 4) + 1) == 0)
          if (getCell((this.actors[index].y >> 4) + 1, (this.actors[index].x >> 4) + 1) == 1) {
            this.actors[index].direction = 1;
            return 0;
          }
        break;
      case 3:
        if (getCell(this.actors[index].y >> 4, (this.actors[index].x >> 4) - 1) == 0)
          if (getCell((this.actors[index].y >> 4) - 1, (this.actors[index].x >> 4) - 1) == 1) {
            this.actors[index].direction = 0;
            return 0;
          }
        break;
    }
    return 1;
  }

  final void updateFlyer(int index) {
    this.stepY = (this.stepX = 0);
    // Only diagonal codes 4 to 7 set a step of 3 horizontal and 4 vertical pixels; cardinal codes
    // leave both at zero.
    switch (this.actors[index].direction) {
      case 4:
        this.stepX = -3;
        this.stepY = -4;
        break;
      case 5:
        this.stepX = 3;
        this.stepY = -4;
        break;
      case 6:
        this.stepX = -3;
        this.stepY = 4;
        break;
      case 7:
        this.stepX = 3;
        this.stepY = 4;
    }
    if (this.shots[index - 1].active == 0) {
      // Only type 13 fires, and only when its shot is idle.
      if ((chance(15)) && (this.actors[index].kind == 13)) {
        spawnProjectile(index);
      }
    }
    moveOrRedirect(index);
  }

  final void updateChaser(int index) {
    this.stepY = (this.stepX = 0);
    switch (this.actors[index].direction) {
      case 0:
        this.stepX = -4;
        break;
      case 1:
        this.stepX = 4;
        break;
      case 2:
        this.stepY = -4;
        break;
      case 3:
        this.stepY = 4;
    }
    // Blocked chasers pick a new direction from randomRange(0, 4) instead of moving.
    if (this.cyclePhase == 0) {
      if (canMoveActor(index) > 0) {
        this.actors[index].x += this.stepX;
        this.actors[index].y += this.stepY;
      } else
        this.actors[index].direction = randomRange(0, 4);
    }
  }

  /**
   * direction is a direction code. Only the axes a case names are written, and the other axis keeps
   * what the caller left in stepX or stepY. Codes 4 to 7 randomly pick the diagonal, the
   * vertical part only, or the horizontal part only. The bounds check then uses the actor's stored
   * direction, not this argument.
   */
  final void moveActor(int index, int dist, int direction) {
    switch (direction) {
      case 0:
        this.stepX = -dist;
        break;
      case 1:
        this.stepX = dist;
        break;
      case 2:
        this.stepY = -dist;
        break;
      case 3:
        this.stepY = dist;
        break;
      case 4:
        switch (randomRange(0, 3)) {
          case 0:
            this.stepX = -dist;
            this.stepY = (-dist);
            break;
          case 1:
            this.stepY = (-dist);
            break;
          case 2:
            this.stepX = -dist;
        }
        break;
      case 5:
        switch (randomRange(0, 3)) {
          case 0:
            this.stepX = dist;
            this.stepY = (-dist);
            break;
          case 1:
            this.stepY = (-dist);
            break;
          case 2:
            this.stepX = dist;
        }
        break;
      case 6:
        switch (randomRange(0, 3)) {
          case 0:
            this.stepX = -dist;
            this.stepY = dist;
            break;
          case 1:
            this.stepY = dist;
            break;
          case 2:
            this.stepX = -dist;
        }
        break;
      case 7:
        switch (randomRange(0, 3)) {
          case 0:
            this.stepX = dist;
            this.stepY = dist;
            break;
          case 1:
            this.stepY = dist;
            break;
          case 2:
            this.stepX = dist;
        }
    }
    if (canMoveActor(index) > 0) {
      this.actors[index].x += this.stepX;
      this.actors[index].y += this.stepY;
    } else if (this.actors[index].kind == 6)
      this.actors[index].direction = randomRange(0, 8);
  }

  /**
   * Runners move 6 pixels per call and pick a random cardinal direction when blocked.
   */
  final void updateRunner(int index) {
    this.stepY = (this.stepX = 0);
    switch (this.actors[index].direction) {
      case 0:
        this.stepX = -6;
        break;
      case 1:
        this.stepX = 6;
        break;
      case 2:
        this.stepY = -6;
        break;
      case 3:
        this.stepY = 6;
    }
    if (canMoveActor(index) > 0) {
      this.actors[index].x += this.stepX;
      this.actors[index].y += this.stepY;
    } else
      this.actors[index].direction = randomRange(0, 4);
  }

  final void updateDiagonal(int index) {
    this.stepY = (this.stepX = 0);
    switch (this.actors[index].direction) {
      case 4:
        this.stepX = -3;
        this.stepY = -3;
        break;
      case 5:
        this.stepX = 3;
        this.stepY = -3;
        break;
      case 6:
        this.stepX = -3;
        this.stepY = 3;
        break;
      case 7:
        this.stepX = 3;
        this.stepY = 3;
    }
    moveOrRedirect(index);
  }

  /**
   * A blocked diagonal mover picks a new code from randomRange(4, 8) and stays put this call.
   */
  final void moveOrRedirect(int index) {
    if (canMoveActor(index) > 0) {
      this.actors[index].x += this.stepX;
      this.actors[index].y += this.stepY;
    } else
      this.actors[index].direction = randomRange(4, 8);
  }

  final int directionTowardPlayer(int index)       //求朝向英雄的方向，返回0-8
   {
    int xCode = 0, yCode = 0;
    // The x sign is coded as 1 (equal), 4 (player right) or 5 (player left), and the y sign as 1,
    // 2 (player below) or 3 (player above). Each product is unique.
    switch (((this.actors[0].x - this.actors[index].x) > 0) ? 1 : (this.actors[0].x - this.actors[index].x == 0) ? 0 : -1) {
      case 0:
        xCode = 1;
        break;
      case 1:
        xCode = 4;
        break;
      case -1:
        xCode = 5;
    }
    switch (((this.actors[0].y - this.actors[index].y) > 0) ? 1 : (this.actors[0].y - this.actors[index].y == 0) ? 0 : -1) {
      case 0:
        yCode = 1;
        break;
      case 1:
        yCode = 2;
        break;
      case -1:
        yCode = 3;
    }
    // Example: player at (40,20) and actor at (80,60) give 5*3 = 15, so the result is 4, the
    // up-left code that updateDiagonal steps as (-3,-3). The same position gives 8.
    switch (xCode * yCode) {
      case 15:
        return 4;
      case 12:
        return 5;
      case 10:
        return 6;
      case 8:
        return 7;
      case 5:
        return 0;
      case 4:
        return 1;
      case 3:
        return 2;
      case 2:
        return 3;
      case 1:
        return 8;
    }
    return 0;
  }

  final int canMoveActor(int index){

      // The first check tests the cell one tile beyond the step in the direction of travel. For
      // example, x=10 with stepX -3 gives -9>>4 = -1, which is below column 0, so the move
      // is blocked. Codes outside 0 to 7 skip this check.
      switch (this.actors[index].direction) {
      case 0:
        if (this.actors[index].x + this.stepX - 16 >> 4 < 0)
          return 0;
        break;
      case 1:
        if (this.actors[index].x + this.stepX + 16 >> 4 > 6)
          return 0;
        break;
      case 2:
        if (this.actors[index].y + this.stepY - 16 >> 4 < 1)
          return 0;
        break;
      case 3:
        if (this.actors[index].y + this.stepY + 16 >> 4 > 6)
          return 0;
        break;
      case 4:
        if ((this.actors[index].y + this.stepY - 16) >> 4 < 1 || (this.actors[index].x + this.stepX - 16) >> 4 < 0)
          return 0;
        break;
      case 5:
        if ((this.actors[index].y + this.stepY - 16) >> 4 < 1 || (this.actors[index].x + this.stepX + 16) >> 4 > 6)
          return 0;
        break;
      case 6:
        if ((this.actors[index].y + this.stepY + 16) >> 4 > 6 || (this.actors[index].x + this.stepX - 16) >> 4 < 0)
          return 0;
        break;
      case 7:
        if ((this.actors[index].y + this.stepY + 16) >> 4 > 6 || (this.actors[index].x + this.stepX + 16) >> 4 > 6)
          return 0;
        break;
    }
    // Type 6 ignores tile contents and only requires the double-length step to land inside columns
    // 0 to 6 and rows 1 to 6.
    if (this.actors[index].kind == 6) {
      if ((this.actors[index].x + this.stepX * 2) / 16 < 0 || (this.actors[index].x + this.stepX * 2) / 16 > 6
        || (this.actors[index].y + this.stepY * 2) / 16 < 1 || (this.actors[index].y + this.stepY * 2) / 16 > 6) {
          return 0;
      }
      return 1;
    }

      // The look-ahead cell uses twice the step, so an actor stops one step before a blocking
      // cell. Only values 0, 3 and 27 are passable.
      switch (getCell(this.actors[index].y + this.stepY * 2 >> 4, this.actors[index].x + this.stepX * 2 >> 4)) {
      case 1:
      case 2:
      default:
        return 0;
      case 0:
      case 3:
      case 27:
    }
      
    return 1;
  }

  /**
   * Sets a 3-pixel step on the direction's axis without clearing the other axis, then returns
   * canMoveActor's verdict without moving the actor.
   */
  final int canMoveNextStep(int index) {
    switch (this.actors[index].direction) {
      case 0:
        this.stepX = -3;
        break;
      case 1:
        this.stepX = 3;
        break;
      case 2:
        this.stepY = -3;
        break;
      case 3:
        this.stepY = 3;
    }
    return canMoveActor(index);
  }

	/*
	 * Runs per-actor combat and tile logic for a grid-based game on a Nokia full-screen canvas: melee
	 * and shot collisions, damage and experience, pickups, hazards and room transitions. actors[0] is
	 * the hero, and each actors[i] with i from 1 fires through shots[i - 1]. Positions are pixels, and
	 * shifting right by 4 gives the 16-pixel cells of cellTypes. The hit routines change hp and state
	 * and then hand off to handleSpriteDeath, which awards experience, drops pickups and advances the
	 * decimal counter; scratch results pass through shared fields such as auxValues and loopIndex, so
	 * calls that reuse them must not interleave.
	 */

    /**
     * Applies a melee hit from the hero to actors[actorIndex]. Types 8 and 9 turn opposite the
     * hero (hero direction 0 gives 1, 2 gives 3) and then take the shared hit with timer 1;
     * types 20 to 23 take that hit unchanged. Every other type faces the given direction and gets
     * timer 3. Damage is playerStats[2]. With equipment[0] 4 the target loses half again, so 10
     * becomes 15 in total; with 5 the hero gains half, capped at playerStats[1].
     */
    final void applyMeleeHit(int actorIndex, int direction) {
        switch (actors[actorIndex].kind) {
            case 8:
            case 9:
                switch (actors[0].direction) {
                    case 0:
                        actors[actorIndex].direction = 1;
                        break;
                    case 1:
                        actors[actorIndex].direction = 0;
                        break;
                    case 2:
                        actors[actorIndex].direction = 3;
                        break;
                    case 3:
                        actors[actorIndex].direction = 2;
                }
                break;
            case 20:
            case 21:
            case 22:
            case 23:
                break;
            default:
                actors[actorIndex].direction = direction;
                // The 3-pixel push reads and moves actors[loopIndex], the shared field, and only
                // happens while specialStage is zero.
                if (canMoveNextStep(loopIndex) > 0 && specialStage == 0) {
                    switch (actors[loopIndex].direction) {
                        case 0:
                            actors[loopIndex].x -= 3;
                            break;
                        case 1:
                            actors[loopIndex].x += 3;
                            break;
                        case 2:
                            actors[loopIndex].y -= 3;
                            break;
                        case 3:
                            actors[loopIndex].y += 3;
                    }
                }

                // The default branch returns before the shared code below, so its hit is applied
                // once with timer 3 instead of 1.
                actors[actorIndex].timer = 3;
                actors[actorIndex].state = 2;
                hitFlag = 1;
                actors[actorIndex].hp -= playerStats[2];
                switch (equipment[0]) {
                    case 4:
                        actors[actorIndex].hp -= playerStats[2] / 2;
                        return;
                    case 5:
                        actors[0].hp += playerStats[2] / 2;
                        if (actors[0].hp > playerStats[1])
                            actors[0].hp = playerStats[1];
                }
                return;
        }

        // Reached by types 8, 9 and 20 to 23. State 2 marks a fresh hit, the same value
        // checkEnemyHit sets.
        actors[actorIndex].timer = 1;
        actors[actorIndex].state = 2;
        hitFlag = 1;
        actors[actorIndex].hp -= playerStats[2];
        switch (equipment[0]) {
            case 4:
                actors[actorIndex].hp -= playerStats[2] / 2;
                return;
            case 5:
                actors[0].hp += playerStats[2] / 2;
                if (actors[0].hp > playerStats[1])
                    actors[0].hp = playerStats[1];
        }
    }

    /**
     * Lets one of the two hero shots damage an actor whose state is 1, within 10 pixels on each axis
     * (14 during the special stage). Damage is kind × itemCounts[4 + equipment[1]] × 2 +
     * playerStats[0], so kind 2, table value 3 and playerStats[0] 5 remove 17 hp. A hero shot of
     * kind 3 stays active and any other is spent. Only the first overlapping hero shot counts,
     * because the method returns after it.
     */
    final void checkEnemyHit(int actorIndex) {
        if (actors[actorIndex].state == 1)
            for (int shotIndex = 0; shotIndex < 2; ++shotIndex)
                if (heroShots[shotIndex].active > 0 && isWithin(actors[actorIndex].x, heroShots[shotIndex].x, 10 + specialStage * 4) && isWithin(actors[actorIndex].y, heroShots[shotIndex].y, 10 + specialStage * 4)) {
                    actors[actorIndex].hp -= heroShots[shotIndex].kind * itemCounts[4 + equipment[1]] * 2 + playerStats[0];
                    actors[actorIndex].state = 2;
                    actors[actorIndex].timer = 1;
                    if (heroShots[shotIndex].kind != 3)
                        heroShots[shotIndex].active = 0;

                    handleSpriteDeath(actorIndex);
                    return;
                }

    }

    /**
     * Strikes actors[actorIndex] through applyMeleeHit when it lies in the hero's melee box. Facing
     * left or right, the box centre is 18 pixels to that side and 6 above, with half sizes 26 and
     * 17. Facing up or down, the centre is 14 pixels off, with half sizes 18 and 22. equipment[0] 3
     * lengthens the reach axis by 6, and the special stage adds 4 to every half size.
     * handleSpriteDeath runs whether or not anything was hit.
     */
    final void checkMeleeHit(int actorIndex) {
        int[] reach = new int[]{-18, 18, -14, 14};
        if (equipment[0] == 3)
            auxValues[3] = 6;
        else
            auxValues[3] = 0;

        switch (actors[0].direction) {
            case 0:
            case 1:
                if (isWithin(actors[actorIndex].x, actors[0].x + reach[actors[0].direction], auxValues[3] + 26 + specialStage * 4) && isWithin(actors[actorIndex].y, actors[0].y - 6, 17 + specialStage * 4))
                    applyMeleeHit(actorIndex, actors[0].direction);
                break;
            case 2:
            case 3:
                if (isWithin(actors[actorIndex].x, actors[0].x, 18 + specialStage * 4) && isWithin(actors[actorIndex].y, actors[0].y + reach[actors[0].direction], auxValues[3] + 22 + specialStage * 4))
                    applyMeleeHit(actorIndex, actors[0].direction);
        }

        handleSpriteDeath(actorIndex);
    }

    /**
     * Resolves an actor whose hp is zero or below and does nothing above zero. During the special
     * stage the screen is filled white and the stage ends with subState 152 and frameDelay 200.
     * The exceptions are areaIndex 2 while actors 1 and 2 still hold hp, and areaIndex 4, which
     * switches to scene 101. Otherwise the actor gets state 3, earns experience and may drop a
     * pickup. Both paths advance the decimal counter once.
     */
    final void handleSpriteDeath(int actorIndex) {
        if (actors[actorIndex].hp <= 0) {
            if (specialStage > 0) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, canvasWidth, screenHeight);
                switch (areaIndex) {
                    case 2:
                        if (actors[1].hp + actors[2].hp > 0) {
                            actors[actorIndex].state = 3;
                        } else {
                            subState = 152;
                            counters[0] = 0;
                            frameDelay = 200;
                        }
                        break;
                    case 4:
                        setNextScene(101);
                        break;
                    default:
                        subState = 152;
                        counters[0] = 0;
                        frameDelay = 200;
                }
            } else {
                actors[actorIndex].state = 3;
                // Experience is monsterStatTable[kind - 1][1] plus areaIndex. Reaching playerStats[12]
                // raises p = playerStats[0], sets hp to playerStats[1] after computeHeroStats and
                // sets the next threshold to 20 + p²/3. Thus p 6 needs 32, and from p 55 (20 +
                // 1008) the threshold is cut to 999.
                playerStats[4] += monsterStatTable[actors[actorIndex].kind - 1][1] + areaIndex;
                if (playerStats[4] >= playerStats[12]) {
                    ++playerStats[0];
                    computeHeroStats();
                    actors[0].hp = playerStats[1];
                    playerStats[4] = 0;
                    playerStats[12] = 20 + playerStats[0] * playerStats[0] / 3;
                    if (playerStats[12] > 999)
                        playerStats[12] = 999;

                    // These timer values differ from startPickupEffect's 1 and 4, which pickups use.
                    actionTimers[0] = 2;
                    actionTimers[1] = 5;
                }

                // Drops happen only in subState 200. slotCount is incremented even when the tile
                // is occupied, so a blocked drop still uses one of the ten slots. The random pick
                // gives 70 for 0, 71 for 1 and 54 for 2 to 4.
                if (subState == 200)
                    if (chance(50) && slotCount < 10) {
                        ++slotCount;
                        if (getCell(actors[actorIndex].y >> 4, actors[actorIndex].x >> 4) == 0) {
                            switch (randomRange(0, 5)) {
                                case 0:
                                    currentSlots[slotCount - 1].kind = 70;
                                    break;
                                case 1:
                                    currentSlots[slotCount - 1].kind = 71;
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                    currentSlots[slotCount - 1].kind = 54;
                            }

                            currentSlots[slotCount - 1].col = actors[actorIndex].x >> 4;
                            currentSlots[slotCount - 1].row = actors[actorIndex].y >> 4;
                        }
                    }
            }

            advanceCounter(7);
        }

    }

    /**
     * Increments scoreDigits[digit] and carries into digit - 1 when it reaches 10, so digits 6
     * and 7 holding 3 and 9 become 4 and 0. Calls for digit 7 also bump playerStats[9], which
     * rolls over at 10000 into playerStats[8]. A negative digit is treated as 0 before the
     * increment.
     */
    final void advanceCounter(int digit) {
        if (digit == 7 && ++playerStats[9] >= 10000) {
            ++playerStats[8];
            playerStats[9] = 0;
        }

        if (scoreDigits[digit] < 0)
            scoreDigits[digit] = 0;

        ++scoreDigits[digit];
        if (scoreDigits[digit] == 10) {
            scoreDigits[digit] = 0;
            advanceCounter(digit - 1);
        }

    }

    /**
     * Returns 1 only when isWithin accepts both the x pair and the y pair against the hero with
     * the same range, testing the axes separately.
     */
    final int isNear(int actorIndex, int range) {
        return isWithin(actors[actorIndex].x, actors[0].x, range) && isWithin(actors[actorIndex].y, actors[0].y, range) ? 1 : 0;
    }

    /**
     * Applies contact damage when the actor is within 13 pixels of the hero (15 during the special
     * stage) and the hero's state is 0. Setting state 3 starts the countdown in updateHero that
     * blocks further hits until it reaches 0. computeDamage is called afresh for each deduction,
     * so the extra hit while fieldClock[0] is 3 to 5 and the fifth reflected under equipment[2] 4 can
     * each differ.
     */
    final void checkHeroAttacked(int actorIndex) {
        if (isNear(actorIndex, 13 + specialStage * 2) > 0 && actors[0].state == 0) {
            actors[0].state = 3;
            actors[0].hp -= computeDamage(actorIndex);
            if (fieldClock[0] > 2 && fieldClock[0] < 6)
                actors[0].hp -= computeDamage(actorIndex);

            if (equipment[2] == 4)
                actors[actorIndex].hp -= computeDamage(actorIndex) / 5;

            if (actors[0].hp < 0)
                actors[0].hp = 0;

            vibrate();
            if (actors[0].hp > 0)
                switch (actors[actorIndex].kind) {
                    case 3:
                    case 11:
                    case 12:
                        // Status 6 needs actions[0] above zero and a passing chance(15). Status 2
                        // also sets heroSpeed to 2.
                        if (actions[0] > 0 && chance(15))
                            playerStats[11] = 6;
                        else
                            playerStats[11] = 5;
                        break;
                    default:
                        if (chance(10)) {
                            if (actions[0] > 0)
                                playerStats[11] = 3;
                            else {
                                playerStats[11] = 2;
                                heroSpeed = 2;
                            }
                        }
                }

        }

    }

    /**
     * Tests shots[actorIndex - 1] against the hero. Kind 22 uses an 8 by 17 window, 23 uses 17 by
     * 17, and all others 8 by 8. A hit takes two thirds of computeDamage, so 30 becomes 20 after
     * integer division, and sets the same state 3 as melee. The shot is deactivated only outside
     * the special stage. Kinds 1 and 2 set the same status codes as melee.
     */
    final void checkProjectileHit(int actorIndex) {
        int[] hitSize = new int[2];
        switch (shots[actorIndex - 1].kind) {
            case 22:
                hitSize[0] = 8;
                hitSize[1] = 17;
                break;
            case 23:
                hitSize[0] = 17;
                hitSize[1] = 17;
                break;
            default:
                hitSize[0] = 8;
                hitSize[1] = 8;
        }

        if (isWithin(shots[actorIndex - 1].x, actors[0].x, hitSize[0]) && isWithin(shots[actorIndex - 1].y, actors[0].y, hitSize[1]) && actors[0].state == 0) {
            actors[0].state = 3;
            actors[0].hp -= (computeDamage(actorIndex) << 1) / 3;
            if (actors[0].hp < 0)
                actors[0].hp = 0;

            vibrate();
            if (specialStage == 0)
                shots[actorIndex - 1].active = 0;

            switch (shots[actorIndex - 1].kind) {
                case 1:
                    if (actions[0] > 0 && chance(15))
                        playerStats[11] = 6;
                    else
                        playerStats[11] = 5;
                    break;
                case 2:
                    if (actions[0] > 0 && chance(15))
                        playerStats[11] = 3;
                    else {
                        playerStats[11] = 2;
                        heroSpeed = 2;
                    }
            }
        }

    }

    /**
     * During the special stage damage is a fixed value per areaIndex. Otherwise it is
     * monsterStatTable[kind - 1][2] × (areaIndex + 1) minus randomRange(p / 2, p + 2), where p =
     * playerStats[0]. Base 6 at areaIndex 1 gives 12, and p 8 subtracts randomRange(4, 10). A
     * result of zero or less is replaced by areaIndex + 2, so this path never returns zero or
     * less.
     */
    final int computeDamage(int actorIndex) {
        if (specialStage > 0)
            return getDamageForLevel();
        int damage;
        if ((damage = monsterStatTable[actors[actorIndex].kind - 1][2] * (areaIndex + 1) - randomRange(playerStats[0] >> 1, playerStats[0] + 2)) <= 0)
            return areaIndex + 2;
        return damage;
    }

    /**
     * Area 3 and any value above 4 fall through to 0.
     */
    final int getDamageForLevel() {
        switch (areaIndex) {
            case 0:
                return 25;
            case 1:
                return 40;
            case 2:
                return 80;
            case 4:
                return 130;
            default:
                return 0;
        }
    }

    /**
     * Aims shots[actorIndex - 1] at the hero. The step count is distance / 5, or distance / 8 for
     * areaIndex 2 when specialStage is exactly 1. dx and dy are the offsets divided by that count,
     * truncated, so an offset of (40, 30) gives distance 50, 10 steps and (4, 3). A count of 0
     * fires nothing, which also avoids dividing by zero. Types not listed keep the shot's previous
     * kind.
     */
    final void spawnProjectile(int actorIndex) {
        int distance = integerSqrt((actors[0].x - actors[actorIndex].x) * (actors[0].x - actors[actorIndex].x) + (actors[0].y - actors[actorIndex].y) * (actors[0].y - actors[actorIndex].y));
        if (areaIndex == 2 && specialStage == 1)
            auxValues[2] = distance / 8;
        else
            auxValues[2] = distance / 5;

        if (auxValues[2] > 0) {
            shots[actorIndex - 1].active = 1;
            switch (actors[actorIndex].kind) {
                case 2:
                case 3:
                    shots[actorIndex - 1].kind = actors[actorIndex].kind - 2;
                    break;
                case 13:
                    shots[actorIndex - 1].kind = 2;
                    break;
                case 22:
                case 23:
                    shots[actorIndex - 1].kind = actors[actorIndex].kind;
            }

            shots[actorIndex - 1].x = actors[actorIndex].x;
            shots[actorIndex - 1].y = actors[actorIndex].y;
            shots[actorIndex - 1].dx = (actors[0].x - actors[actorIndex].x) / auxValues[2];
            shots[actorIndex - 1].dy = (actors[0].y - actors[actorIndex].y) / auxValues[2];
        }

    }

    // Newton iteration; the shared field loopIndex serves as the loop counter.
    final int integerSqrt(int value) {
        // Runs 19 fixed rounds from 1 with integer division: 2500 goes 1250, 626, 314, 160, 87,
        // 57, 50 and then stays at 50. Zero returns early, because its first round would set root
        // to 0 and the second would divide by it.
        int root = 1;
        if (value == 0)
            return 0;
        loopIndex = 1;
        while (loopIndex < 20) {
            root = (root + value / root) / 2;
            loopIndex++;
        }

        return root;
    }

    /**
     * Drains playerStats[0] / 10 hp under status 5 whenever cyclePhase is 0, then counts state
     * down toward 0. A hero at 0 hp with state 0 enters subState 206 with status 10. Otherwise the
     * tile under the hero can start the special stage or begin a room change.
     */
    final void updateHero() {
        if (playerStats[11] == 5 && cyclePhase == 0) {
            actors[0].hp -= playerStats[0] / 10;
            if (actors[0].hp < 0)
                actors[0].hp = 0;
        }

        if (actors[0].state > 0)
            --actors[0].state;

        // Death waits for state to reach 0, so the post-hit countdown always ends first.
        if (actors[0].hp <= 0 && actors[0].state == 0) {
            frameDelay = 600;
            playerStats[11] = 10;
            subState = 206;
            actions[0] = 0;
            counters[0] = 0;
        } else {
            auxValues[0] = getCell(actors[0].y >> 4, actors[0].x >> 4);
            switch (auxValues[0]) {
                case 0:
                default:
                    break;
                case 10:
                    if (actions[0] == 0 && !moveKeyHeld) {
                        // The stage index is 4 + areaIndex - areaIndex / 4: areaIndex 1 gives
                        // 5, 2 gives 6 and 4 gives 7, and that is the attributes entry checked
                        // below. setupStage gets 1, 2 or 3 the same way. The stage starts only
                        // while specialStage is 0 and that entry is still 0.
                        auxValues[3] = 4 + areaIndex - areaIndex / 4;
                        switch (areaIndex) {
                            case 1:
                            case 2:
                            case 4:
                                if (areaIndex == 4 && storySteps[0] == 7)
                                    storySteps[0] = 8;

                                if (specialStage == 0)
                                    if (equipment[auxValues[3]] == 0) {
                                        setupStage(areaIndex - areaIndex / 4);
                                        specialStage = 1;
                                        subState = 150;
                                        counters[0] = 8;
                                        runStageIntro();
                                        frameDelay = 500;
                                    }
                        }
                    }
                    break;
            }

            // Tile codes above 99 switch to subState 201 once actions[0], startCell[1] and
            // warpFrame are all zero and moveKeyHeld is false. runWarp indexes its table
            // with the same code minus 100.
            if (auxValues[0] > 99 && actions[0] == 0 && startCell[1] == 0 && warpFrame == 0 && !moveKeyHeld) {
                subState = 201;
                counters[0] = 0;
                warpFrame = 0;
            }

        }
    }

    /**
     * On its first four calls it draws effectFrames[8] above the hero, 5 pixels lower each time. On
     * the fifth call it reads screenIndex from the table, with the row set by areaIndex and the
     * column by the tile code minus 100. It then loads that level and returns to subState 200 with
     * actions[0] cleared. Each row has 22 entries, so the tile code must be 100 to 121.
     */
    final void runWarp() {
        if (warpFrame++ < 4) {
            updateFrame();
            drawSprite(effectFrames[8], originX + actors[0].x, originY + actors[0].y - 27 + warpFrame * 5);
        } else {
            warpFrame = 0;
            screenIndex = new byte[][]{{23, 10, 11, 33, 4, 6, 28, 41, 2, 17, 15, 21, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                    {6, 7, 1, 5, 16, 16, 31, 12, 12, 0, 24, 40, 18, 0, 0, 13, 37, 36, 20, 41, 9, 40},
                    {29, 40, 29, 29, 36, 18, 21, 12, 18, 29, 24, 5, 3, 2, 9, 3, 0, 0, 0, 0, 0, 0},
                    {36, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                    {23, 17, 16, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}}[areaIndex][getCell(actors[0].y >> 4, actors[0].x >> 4) - 100];
            loadLevel();
            actions[0] = 0;
            subState = 200;
        }

    }

    /**
     * Pickups set timers 1 and 4, while level-ups in handleSpriteDeath use 2 and 5.
     */
    final void startPickupEffect() {
        actionTimers[0] = 1;
        actionTimers[1] = 4;
    }

    /**
     * Draws and also updates one tile entity per call, so hazards and pickups advance only as they
     * are drawn. Screen position is column or row times 16 plus the origin. auxValues[3] keeps the
     * type read at entry, even when a case changes the slot type.
     */
    final void drawEntity(int slotIndex) {
        auxValues[3] = currentSlots[slotIndex].kind;
        int slotAhead;
        switch (auxValues[3]) {
            case -1:
                return;
            case 2:
                if (subState == 200)
                    doorFrames[2].drawFlipped(graphics, originX + (currentSlots[slotIndex].col << 4) + animPhase * 16, originY + (currentSlots[slotIndex].row << 4), animPhase);
                else
                    doorFrames[2].drawNormal(graphics, originX + (currentSlots[slotIndex].col << 4), originY + (currentSlots[slotIndex].row << 4));
                return;
            case 5:
                if (animPhase > 0) {
                    tileFrames[10].drawNormal(graphics, originX + (currentSlots[slotIndex].col << 4), originY + (currentSlots[slotIndex].row << 4));
                    return;
                }
                break;
            // Types 24, 34 and 44 rise by 10 in both the slot and cellTypes, so 44 becomes the
            // pickup 54. This needs actions[1] equal to 2, playerStats[5] below 999 and the slot
            // just ahead of the hero. Left and right use column c - 1 + 2·direction, so 0 gives c
            // - 1 and 1 gives c + 1. Up and down use row r - 5 + 2·direction, so 2 gives r - 1 and
            // 3 gives r + 1.
            case 24:
            case 34:
            case 44:
                if (currentSlots[slotIndex].changed > 0) {
                    currentSlots[slotIndex].changed = 0;
                }

                drawSprite(tileFrames[9], originX + (currentSlots[slotIndex].col << 4), originY + (currentSlots[slotIndex].row << 4));
                if (actions[1] == 2) {
                    slotAhead = 0;
                    switch (actors[0].direction) {
                        case 0:
                        case 1:
                            if (currentSlots[slotIndex].row == actors[0].y >> 4 && currentSlots[slotIndex].col == (actors[0].x >> 4) - 1 + 2 * actors[0].direction)
                                slotAhead = 1;
                            break;
                        case 2:
                        case 3:
                            if (currentSlots[slotIndex].row == (actors[0].y >> 4) - 5 + 2 * actors[0].direction && currentSlots[slotIndex].col == actors[0].x >> 4)
                                slotAhead = 1;
                    }

                    if (slotAhead > 0 && playerStats[5] < 999) {
                        currentSlots[slotIndex].kind = cellTypes[currentSlots[slotIndex].row][currentSlots[slotIndex].col] = auxValues[3] + 10;
                        currentSlots[slotIndex].changed = 1;
                        hitFlag = 1;
                        return;
                    }
                }
                break;
            case 25:
                if (cellTypes[currentSlots[slotIndex].row][currentSlots[slotIndex].col] == 25)
                    drawSprite(tileFrames[6], originX + (currentSlots[slotIndex].col << 4), originY + (currentSlots[slotIndex].row << 4));
                break;
            // Type 27 becomes 31 when chance(10) passes during subState 200, which starts the
            // cycle handled below.
            case 27:
                if (chance(10) && subState == 200) {
                    cellTypes[currentSlots[slotIndex].row][currentSlots[slotIndex].col] = 31;
                    currentSlots[slotIndex].kind = 31;
                }
                break;
            case 28:
                if (isOpenedHere() == 0)
                    drawSprite(mapPropFrames[10], originX + (currentSlots[slotIndex].col << 4), originY + (currentSlots[slotIndex].row << 4));
                break;
            // Types 31 to 51 in steps of 4 take 20 hp from a hero in state 0 standing on the tile.
            // They then advance by 4 on every call, and 51 returns to 27, so one cycle runs 31,
            // 35, 39, 43, 47, 51 and back to 27.
            case 31:
            case 35:
            case 39:
            case 43:
            case 47:
            case 51:
                if (actors[0].state == 0 && actors[0].x >> 4 == currentSlots[slotIndex].col && actors[0].y >> 4 == currentSlots[slotIndex].row) {
                    actors[0].state = 3;
                    actors[0].hp -= 20;
                    if (actors[0].hp < 0)
                        actors[0].hp = 0;

                    vibrate();
                }

                if (cellTypes[currentSlots[slotIndex].row][currentSlots[slotIndex].col] == 51) {
                    cellTypes[currentSlots[slotIndex].row][currentSlots[slotIndex].col] = 27;
                    currentSlots[slotIndex].kind = 27;
                } else {
                    cellTypes[currentSlots[slotIndex].row][currentSlots[slotIndex].col] += 4;
                    currentSlots[slotIndex].kind = cellTypes[currentSlots[slotIndex].row][currentSlots[slotIndex].col];
                }
                break;
            // Types 54, 70 and 71 are collected when the hero's tile matches. 54 adds 1 to
            // playerStats[5], 70 adds 1 to playerStats[6] and 71 adds 10 to playerStats[7], each
            // capped at 999, and the slot type becomes 0. Each is drawn offset by the slot index
            // in pixels.
            case 54:
                currentSlots[slotIndex].changed = 0;
                if (subState == 200) {
                    gemFrames[5].drawNormal(graphics, originX + slotIndex + (currentSlots[slotIndex].col << 4) + 4, originY + 2 + slotIndex + (currentSlots[slotIndex].row << 4));
                }

                if (currentSlots[slotIndex].col == actors[0].x >> 4 && currentSlots[slotIndex].row == actors[0].y >> 4) {
                    startPickupEffect();
                    playerStats[5] += 1;
                    if (playerStats[5] > 999) {
                        playerStats[5] = 999;
                    }

                    currentSlots[slotIndex].kind = 0;
                }
                break;
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 67:
                if (specialStage > 0) {
                    currentSlots[slotIndex].kind = 0;
                    cellTypes[currentSlots[slotIndex].row][currentSlots[slotIndex].col] = 0;
                }

                // The sprite index maps 60 to 65 onto 0 to 5 and 67 onto 6, since auxValues[3] /
                // 67 is 1 only for 67.
                characterFrames[auxValues[3] - 60 - auxValues[3] / 67].drawNormal(graphics, originX + currentSlots[slotIndex].col * 16, originY + currentSlots[slotIndex].row * 16);
                break;
            case 70:
                gemFrames[15].drawNormal(graphics, originX + slotIndex + (currentSlots[slotIndex].col << 4), originY + slotIndex + (currentSlots[slotIndex].row << 4));
                if (currentSlots[slotIndex].col == actors[0].x >> 4 && currentSlots[slotIndex].row == actors[0].y >> 4) {
                    startPickupEffect();
                    playerStats[6] += 1;
                    if (playerStats[6] > 999) {
                        playerStats[6] = 999;
                    }

                    currentSlots[slotIndex].kind = 0;
                }
                break;
            case 71:
                gemFrames[9].drawNormal(graphics, originX + slotIndex + (currentSlots[slotIndex].col << 4), originY + slotIndex + (currentSlots[slotIndex].row << 4));
                if (currentSlots[slotIndex].col == actors[0].x >> 4 && currentSlots[slotIndex].row == actors[0].y >> 4) {
                    startPickupEffect();
                    playerStats[7] += 10;
                    if (playerStats[7] > 999) {
                        playerStats[7] = 999;
                    }

                    currentSlots[slotIndex].kind = 0;
                }
                break;
            // Types 207 to 209 use codeTable[0] to codeTable[2], which are 5, 15 and 9, as gemFrames
            // indices.
            case 207:
            case 208:
            case 209:
                gemFrames[codeTable[auxValues[3] - 207]].drawNormal(graphics, originX + (currentSlots[slotIndex].col << 4) + 3, originY + (currentSlots[slotIndex].row << 4));
                break;
            case 210:
                drawSprite(itemIconFrames[20], originX + (currentSlots[slotIndex].col << 4) + 3, originY + (currentSlots[slotIndex].row << 4));
                break;
            default:
                // Codes 200 to 206 map to itemIconFrames 13 to 19. Codes 100 to 199 draw only when
                // startCell[1] is 0, the same condition updateHero requires before acting on
                // them.
                if (auxValues[3] >= 200) {
                    drawSprite(itemIconFrames[13 + auxValues[3] - 200], originX + (currentSlots[slotIndex].col << 4) + 3, originY + (currentSlots[slotIndex].row << 4));
                } else if (auxValues[3] > 99 && startCell[1] == 0) {
                    drawSprite(doorFrames[0], originX + (currentSlots[slotIndex].col << 4), originY + (currentSlots[slotIndex].row << 4));
                }
        }
    }

    /**
     * Returns a drop code. Case values 0, 3, 6 and 8 pick from codeTable[3..6], 1, 5 and 9 from
     * [6..9], 2 and 4 from [9..11], and 7 from [11..13]; 10 gives 210 and anything else 0.
     * Neighbouring groups share end indices, so whether an entry such as codeTable[6] can come from
     * both depends on randomRange's bounds.
     */
    final int randomItemType() {
        switch (randomRange(0, 11)) {
            case 0:
            case 3:
            case 6:
            case 8:
                return codeTable[randomRange(3, 6)];
            case 1:
            case 5:
            case 9:
                return codeTable[randomRange(6, 9)];
            case 2:
            case 4:
                return codeTable[randomRange(9, 11)];
            case 7:
                return codeTable[randomRange(11, 13)];
            case 10:
                return 210;
            default:
                return 0;
        }
    }

    /**
     * Returns 1 when a 16-pixel step in the hero's facing direction would pass x below 0 or above
     * 112, or y below 16 or above 112. Vertical moves also need the cell above or below to hold
     * code 0, while horizontal moves need no cell check.
     */
    final int isHeroAtEdge() {
        switch (actors[0].direction) {
            case 0:
                if (actors[0].x - 16 < 0)
                    return 1;
                break;
            case 1:
                if (actors[0].x + 16 > 112)
                    return 1;
                break;
            case 2:
                if (actors[0].y - 16 < 16 && getCell((actors[0].y >> 4) - 1, actors[0].x >> 4) == 0)
                    return 1;
                break;
            case 3:
                if (actors[0].y + 16 > 112 && getCell((actors[0].y >> 4) + 1, actors[0].x >> 4) == 0)
                    return 1;
        }

        return 0;
    }

	/*
	 * Draws the game's status, shop, save, intro and map screens on a Nokia full-screen canvas, and
	 * decides what happens when the player steps into the map cell in front of them. tryMove reads
	 * actor 0's position and facing, finds the target cell, and either returns 1 (the step may go
	 * ahead) or returns 0 after changing shared fields such as subState, areaIndex, counters,
	 * menuCursor and auxValues. The draw methods later read those same fields. For example, the shop
	 * list drawn by drawMenu relies on tryMove having set menuCursor[1] and auxValues[0] first. Every
	 * draw call goes through the graphics field and is shifted by originX and originY, and drawFrame
	 * is the common bordered-panel routine the screens are built from.
	 */

    /**
     * Returns 1 when the faced cell can be stepped into and 0 otherwise. Some cells instead start
     * an event, open a menu, pick up items or change area, and all of these report 0 so the player
     * does not move.
     */
    final int tryMove() {
        // Cell in front of the player, by facing direction
        facedCell[0] = actors[0].x >> 4;
        // Positions are in pixels and cells are 16 pixels wide, so x = 37 becomes column 37 >> 4 =
        // 2.
        facedCell[1] = actors[0].y >> 4;
        // Directions 0 and 1 move one column left or right, and 2 and 3 move one row up or down.
        // Any other value leaves the player's own cell as the target.
        switch (actors[0].direction) {
            case 0:
                facedCell[0]--;
                break;
            case 1:
                facedCell[0]++;
                break;
            case 2:
                facedCell[1]--;
                break;
            case 3:
                facedCell[1]++;
                break;
        }
        switch (getCell(facedCell[1], facedCell[0])) {
            case 0:
            case 10:
            case 29:
            case 48:
            case 98:
                return 1;
            case 1:
                return 0;
            // Codes 4 and 6 break out of the switch into the area-change code below it.
            case 4:
            case 6:
                break;
            case 5:
                // Code 5 acts like codes 4 and 6 only while storySteps[2] is 2. Otherwise it blocks.
                if (storySteps[2] != 2) {
                    return 0;
                }
                break;
            case 7:
                // Flips between 3 and 4, and any other value becomes 3. The new subState and a 250
                // frameDelay take effect on later frames.
                if (areaIndex == 3) {
                    areaIndex = 4;
                } else {
                    areaIndex = 3;
                }
                subState = 112;
                counters[0] = 0;
                frameDelay = 250;
                return 0;
            case 11:
                // Reacts only when the player faces direction 2. Any other facing simply blocks.
                if (actors[0].direction == 2) {
                    auxValues[4] = 0;
                    setNextScene(66);
                }
                return 0;
            case 12:
            case 13:
                // Also requires direction 2. Code 12 opens the shop on entries 1 to 8 and code 13
                // on entries 13 to 15. drawMenu's scrollbar marker uses auxValues[0] to tell these
                // two ranges apart.
                if (actors[0].direction == 2) {
                    subState = 208;
                    switch (getCell(facedCell[1], facedCell[0])) {
                        case 12:
                            auxValues[0] = 1;
                            auxValues[1] = 8;
                            break;
                        case 13:
                            auxValues[0] = 13;
                            auxValues[1] = 15;
                            break;
                    }
                    // Starts with the first row highlighted and the list beginning at the range's
                    // first entry.
                    menuCursor[0] = 0;
                    menuCursor[1] = auxValues[0];
                }
                return 0;
            case 14:
                subState = 207;
                menuCursor[0] = 0;
                restoreHealth();
                return 0;
            case 20:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 67:
                // The cell code itself is passed on as the scene number.
                setNextScene(getCell(facedCell[1], facedCell[0]));
                return 0;
            case 23:
                // Checks every placed item lying on this cell, so several items on one cell are
                // all collected in one step.
                auxValues[3] = 0;
                while (auxValues[3] < slotCount) {
                    if (facedCell[1] == currentSlots[auxValues[3]].row && facedCell[0] == currentSlots[auxValues[3]].col) {
                        switch (currentSlots[auxValues[3]].kind) {
                            case 23:
                                break;
                            case 207:
                            case 208:
                            case 209:
                                // Type 209 adds 10 to playerStats[7]. Types 207 and 208 add one to
                                // playerStats[5] or playerStats[6]. All are capped at 999.
                                if (currentSlots[auxValues[3]].kind == 209) {
                                    playerStats[7] += 10;
                                    if (playerStats[7] > 999) {
                                        playerStats[7] = 999;
                                    }
                                } else {
                                    // For type 208, the index is 5 + 208 - 207 = 6.
                                    playerStats[5 + currentSlots[auxValues[3]].kind - 207]++;
                                    if (playerStats[5 + currentSlots[auxValues[3]].kind - 207] > 999) {
                                        playerStats[5 + currentSlots[auxValues[3]].kind - 207] = 999;
                                    }
                                }
                                // Marking the slot as 23 makes later scans skip it, so an item
                                // cannot be collected twice.
                                currentSlots[auxValues[3]].kind = 23;
                                startPickupEffect();
                                break;
                            case 210:
                                if (++itemCounts[20] > 100) {
                                    itemCounts[20] = 100;
                                }
                                currentSlots[auxValues[3]].kind = 23;
                                startPickupEffect();
                                break;
                            default:
                                // Item types from 200 up map into itemCounts starting at index
                                // 13, so type 201 raises itemCounts[14].
                                itemCounts[13 + currentSlots[auxValues[3]].kind - 200]++;
                                if (itemCounts[13 + currentSlots[auxValues[3]].kind - 200] > 250) {
                                    itemCounts[13 + currentSlots[auxValues[3]].kind - 200] = 250;
                                }
                                currentSlots[auxValues[3]].kind = 23;
                                startPickupEffect();
                                break;
                        }
                    }
                    auxValues[3]++;
                }
                return 0;
            case 25:
                // Clearing the cell costs one playerStats[6]. With none left, the cell stays and
                // the player is blocked.
                if (playerStats[6] > 0) {
                    cellTypes[facedCell[1]][facedCell[0]] = 0;
                    playerStats[6]--;
                }
                return 0;
            case 27:
            case 31:
            case 35:
            case 39:
            case 43:
            case 47:
            case 51:
                return 1;
            case 28:
                // markOpenedHere runs only when isOpenedHere reports 0.
                if (isOpenedHere() == 0) {
                    markOpenedHere();
                }
                return 0;
            case 54:
                // The cell becomes code 1, which blocks from now on. Every slot on it is set to
                // type 0 and adds one to playerStats[5], up to 999.
                cellTypes[facedCell[1]][facedCell[0]] = 1;
                auxValues[3] = 0;
                while (auxValues[3] < slotCount) {
                    if (facedCell[1] == currentSlots[auxValues[3]].row && facedCell[0] == currentSlots[auxValues[3]].col) {
                        currentSlots[auxValues[3]].kind = 0;
                        if (playerStats[5] < 999) {
                            playerStats[5]++;
                        }
                        startPickupEffect();
                    }
                    auxValues[3]++;
                }
                return 0;
            default:
                // Codes 99 to 199 pass. Any other unlisted code blocks.
                if (getCell(facedCell[1], facedCell[0]) > 98 && getCell(facedCell[1], facedCell[0]) < 200) {
                    return 1;
                }
                return 0;
        }
        // Passage cells: switch area and turn the player around
        if (areaIndex == 0) {
            // Leaving area 0 goes to area (code − 3), so code 4 gives 1, code 5 gives 2 and code 6
            // gives 3. Leaving any other area returns to 0.
            areaIndex = getCell(facedCell[1], facedCell[0]) - 3;
        } else {
            areaIndex = 0;
        }
        // Facing is reversed for the new area. Any direction other than 2 becomes 2.
        if (actors[0].direction == 2) {
            actors[0].direction = 3;
        } else {
            actors[0].direction = 2;
        }
        subState = 110;
        // 6 gives runAreaChange five name frames (6 down to 2), then a level load at 1 and a state
        // reset at 0.
        counters[1] = 6;
        actors[0].timer = 0;
        frameDelay = 300;
        return 0;
    }

    /**
     * Performs one step of the area-change sequence for each call, chosen by counters[1], and then
     * counts it down. This means clearSlots and loadLevel run exactly once, on the call where the
     * counter reads 1.
     */
    final void runAreaChange() {
        String[] placeNames = {"-精灵草丛-", "-火龙洞-", "-海龙洞-", "-魔宫廷-", "-天空之城-"};
        switch (counters[1]) {
            case 0:
                resetState();
                break;
            case 1:
                moveKeyHeld = false;
                clearSlots();
                loadLevel();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                graphics.setColor(0);
                graphics.fillRect(0, 0, canvasWidth, screenHeight);
                // The place name is chosen by areaIndex, so areaIndex must stay between 0 and 4.
                // It is centred in white.
                drawColoredText(graphics, originX + 56, originY + 60, placeNames[areaIndex], 16777215, Graphics.TOP | Graphics.HCENTER);
                break;
        }
        // After the call at 0 the counter goes negative, and further calls draw nothing.
        counters[1]--;
    }

    /**
     * Draws the shop over the map and HUD: a description box, a five-row price list with a
     * scrollbar, and the player's playerStats[5] total. Sub-state 209 replaces the list with a
     * buy/back confirm box.
     */
    final void drawMenu() {
        drawScreen(10);
        drawHud();
        drawFrame(54, 49, 108, 106);
        drawFrame(54, 110, 108, 122);
        switch (subState) {
            case 209:
                // The box is two and a half text lines tall. The highlighted choice uses colour
                // 60924 and the other is white.
                drawFrame(58, 64, 104, 64 + lineHeight * 2 + (lineHeight >> 1));
                drawColoredText(graphics, originX + 82, originY + 70, "买入", menuCursor[2] == 0 ? 60924 : 16777215, Graphics.TOP | Graphics.HCENTER);
                drawColoredText(graphics, originX + 82, originY + 70 + lineHeight, "返回", menuCursor[2] == 1 ? 60924 : 16777215, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                graphics.setColor(128);
                fillRectCorners(graphics, originX + 4, originY + 17, originX + 107, originY + 43);
                fillRectCorners(graphics, originX + 56, originY + 51, originX + 106, originY + 104);
                fillRectCorners(graphics, originX + 56, originY + 112, originX + 106, originY + 120);
                for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                    // Entries below 9 use drawNormal, and the rest go through drawSprite. With a
                    // start of 8, row 0 uses drawNormal and row 1 uses drawSprite.
                    if (menuCursor[1] + loopIndex < 9) {
                        itemIconFrames[menuCursor[1] + loopIndex].drawNormal(graphics, originX + 56, originY + 51 + loopIndex * 11);
                    } else {
                        drawSprite(itemIconFrames[menuCursor[1] + loopIndex], originX + 56, originY + 51 + loopIndex * 11);
                    }
                    // The price for each row comes from costTable at the same index as the sprite.
                    drawNumber(87, 52 + loopIndex * 11, costTable[loopIndex + menuCursor[1]]);
                    gemFrames[5].drawNormal(graphics, originX + 93, originY + 52 + loopIndex * 11);
                }
                // The cursor frame sits over row menuCursor[0], 11 pixels per row.
                drawSprite(uiFrames[12], originX + 56, originY + 51 + menuCursor[0] * 11);
                graphics.setColor(16776704);
                graphics.drawRect(originX + 103, originY + 51 + 1, 2, 51);
                graphics.drawLine(originX + 103 + 1, originY + 51, originX + 103 + 1, originY + 51 + 53);
                graphics.setColor(16752640);
                graphics.drawLine(originX + 103 + 1, originY + 51 + 2, originX + 103 + 1, originY + 51 + 49 + 2);
                graphics.setColor(255);
                // The marker moves 6 pixels per step for the list that starts at 1 and 21 pixels
                // per step for the list that starts at 13. Both put the first position at y offset
                // 55.
                if (auxValues[0] == 1) {
                    graphics.fillRect(originX + 103, originY + 56 + (menuCursor[1] - 1) * 6 - 1, 3, 3);
                } else {
                    graphics.fillRect(originX + 103, originY + 56 + (menuCursor[1] - 13) * 21 - 1, 3, 3);
                }
                drawNumber(93, 113, playerStats[5]);
                gemFrames[5].drawNormal(graphics, originX + 99, originY + 113);
                drawFrame(2, 45 - lineHeight * 2 - 2, 109, 45);
                // The name (key "/n") and the description (key "/i") of the highlighted entry fill
                // the two lines above y 45.
                drawColoredText(graphics, originX + 5, originY + (45 - lineHeight * 2 - 1), readUtfEntry(menuCursor[0] + menuCursor[1], "/n"), 16760832, Graphics.TOP | Graphics.LEFT);
                drawColoredText(graphics, originX + 5, originY + (45 - lineHeight - 1), readUtfEntry(menuCursor[0] + menuCursor[1], "/i"), 16777215, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * Draws the save menu with three choices, the one at menuCursor[0] highlighted.
     */
    final void drawSaveScreen() {
        drawScreen(10);
        drawHud();
        // Shifting charWidth left by 2 and adding charWidth gives five glyphs, so charWidth 12
        // makes a box 60 pixels wide.
        int boxWidth = (charWidth << 2) + charWidth;
        // The frame is centred on centerX. originX is subtracted because drawFrame adds it back.
        drawFrame(centerX - (boxWidth >> 1) - originX - 5, 20, centerX + (boxWidth >> 1) - originX, 20 + lineHeight * 6);
        drawColoredText(graphics, originX + 56, originY + 24, "精灵之泉", 16777215, Graphics.TOP | Graphics.HCENTER);
        String[] menuLabels = {"保存", "升级", "返回"};
        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
            drawColoredText(graphics, originX + 56, originY + 54 + lineHeight * loopIndex, menuLabels[loopIndex], menuCursor[0] == loopIndex ? 60924 : 16777215, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Takes coordinates relative to originX/originY, unlike fillRectCorners, which is given
     * absolute ones. It draws the interior in 128 (0x000080), the corner sprites
     * uiFrames[8..11], two border colours, and then a black outline one pixel outside the
     * edges.
     */
    final void drawFrame(int x1, int y1, int x2, int y2) {
        graphics.setColor(128);
        fillRectCorners(graphics, originX + x1, originY + y1, originX + x2, originY + y2);
        uiFrames[8].drawNormal(graphics, originX + x1, originY + y1);
        uiFrames[9].drawNormal(graphics, originX + x2 - 1, originY + y1);
        uiFrames[10].drawNormal(graphics, originX + x1, originY + y2 - 1);
        uiFrames[11].drawNormal(graphics, originX + x2 - 1, originY + y2 - 1);
        graphics.setColor(16744448);
        graphics.drawLine(originX + x1, originY + y1 + 2, originX + x1, originY + y2 - 2);
        graphics.drawLine(originX + x2, originY + y1 + 2, originX + x2, originY + y2 - 2);
        graphics.drawLine(originX + x1 + 2, originY + y2, originX + x2 - 2, originY + y2);
        graphics.setColor(16769024);
        graphics.drawLine(originX + x1 + 2, originY + y1, originX + x2 - 2, originY + y1);
        graphics.setColor(0);
        // The outline is drawn last, on purpose, so it lies outside the coloured border rather
        // than on top of it.
        graphics.drawLine(originX + x1, originY + y1 - 1, originX + x2, originY + y1 - 1);
        graphics.drawLine(originX + x1, originY + y2 + 1, originX + x2, originY + y2 + 1);
        graphics.drawLine(originX + x1 - 1, originY + y1, originX + x1 - 1, originY + y2);
        graphics.drawLine(originX + x2 + 1, originY + y1, originX + x2 + 1, originY + y2);
    }

    /**
     * Clears the canvas and draws the shared panel layout with the equipped items. It then fills
     * the right-hand panel according to subState: 203 is stats, 204 is the item grid and 205 is
     * the map.
     */
    final void drawStatusScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, screenHeight);
        graphics.setColor(128);
        fillRectCorners(graphics, originX, originY + 9 + fontHeight, originX + 30, originY + 44 + fontHeight);
        drawFrame(-2, 9 + fontHeight, 31, 44 + fontHeight);
        heroHeadFrames[2].drawNormal(graphics, originX + 21, originY + 32 + fontHeight);
        heroBodyFrames[3].drawNormal(graphics, originX + 21, originY + 31 + fontHeight);
        uiFrames[0].drawNormal(graphics, originX + 2, originY + 2 + fontHeight);
        uiFrames[4].drawNormal(graphics, originX, originY + 10 + fontHeight);
        uiFrames[4].drawNormal(graphics, originX, originY + 21 + fontHeight);
        uiFrames[4].drawNormal(graphics, originX, originY + 32 + fontHeight);
        drawFrame(-2, 53 + fontHeight, 31, 66 + fontHeight);
        drawFrame(34, 9 + fontHeight, 112, 66 + fontHeight);
        // The bottom panel is two text lines plus a quarter line plus 10 pixels tall, so it grows
        // with the font.
        drawFrame(-2, 69 + fontHeight, 112, 69 + fontHeight + fontHeight * 2 + (fontHeight >> 2) + 10);
        uiFrames[6].drawNormal(graphics, originX + 34, originY + 3 + fontHeight);
        uiFrames[7].drawNormal(graphics, originX + 106, originY + 3 + fontHeight);
        uiFrames[1].drawNormal(graphics, originX + 42, originY + fontHeight + 2);
        uiFrames[2].drawNormal(graphics, originX + 63, originY + fontHeight + 2);
        uiFrames[3].drawNormal(graphics, originX + 86, originY + fontHeight + 2);
        graphics.setColor(128);
        for (loopIndex = 0; loopIndex < 3; loopIndex++) {
            fillRectCorners(graphics, originX + 1, originY + fontHeight + 11 + loopIndex * 11, originX + 10, originY + fontHeight + 20 + loopIndex * 11);
        }
        drawFrame(-2, 53 + fontHeight, 31, 66 + fontHeight);
        uiFrames[4].drawNormal(graphics, originX, originY + fontHeight + 54);
        // Each equipment slot has its own base in itemIconFrames. For example, equipment[1] = 2 draws
        // itemIconFrames[6].
        if (equipment[0] > 0) {
            itemIconFrames[equipment[0] - 1].drawNormal(graphics, originX + 1, originY + fontHeight + 11);
        }
        if (equipment[1] > 0) {
            itemIconFrames[4 + equipment[1]].drawNormal(graphics, originX + 1, originY + fontHeight + 22);
        }
        if (equipment[2] > 0) {
            drawSprite(itemIconFrames[8 + equipment[2]], originX + 1, originY + fontHeight + 33);
        }
        if (equipment[3] > 0) {
            drawSprite(itemIconFrames[12 + equipment[3]], originX + 1, originY + fontHeight + 55);
            // Shows the count held of the equipped equipment[3] item.
            drawNumber(24, 57 + fontHeight, itemCounts[12 + equipment[3]]);
        }
        byte[][] dots;
        switch (subState) {
            case 203:
                uiFrames[1].drawNormal(graphics, originX + 42, originY + fontHeight + 1);
                uiFrames[14].drawNormal(graphics, originX + 36, originY + fontHeight + 14);
                for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                    uiFrames[17 + loopIndex].drawNormal(graphics, originX + 36, originY + fontHeight + 26 + loopIndex * 10);
                }
                graphics.setColor(16576);
                graphics.drawLine(originX + 37, originY + fontHeight + 23, originX + 111, originY + fontHeight + 23);
                graphics.drawLine(originX + 86, originY + fontHeight + 25, originX + 86, originY + fontHeight + 61);
                gemFrames[5].drawNormal(graphics, originX + 88, originY + fontHeight + 26);
                gemFrames[15].drawNormal(graphics, originX + 87, originY + fontHeight + 35);
                gemFrames[9].drawNormal(graphics, originX + 88, originY + fontHeight + 46);
                drawNumber(55, 14 + fontHeight, playerStats[0]);
                drawNumber(60, 26 + fontHeight, actors[0].hp);
                digitFrames[10].drawNormal(graphics, originX + 65, originY + fontHeight + 26);
                drawNumber(80, 26 + fontHeight, playerStats[1]);
                drawNumber(60, 36 + fontHeight, playerStats[4]);
                digitFrames[10].drawNormal(graphics, originX + 65, originY + fontHeight + 36);
                drawNumber(80, 36 + fontHeight, playerStats[12]);
                drawNumber(60, 46 + fontHeight, playerStats[2]);
                drawNumber(60, 56 + fontHeight, playerStats[3]);
                drawNumber(107, 26 + fontHeight, playerStats[5]);
                drawNumber(107, 36 + fontHeight, playerStats[6]);
                drawNumber(107, 46 + fontHeight, playerStats[7]);
                uiFrames[21].drawNormal(graphics, originX + 4, originY + fontHeight + 81);
                uiFrames[22].drawNormal(graphics, originX + 11, originY + fontHeight + 81);
                uiFrames[24].drawNormal(graphics, originX + 55, originY + fontHeight + 81);
                uiFrames[21].drawNormal(graphics, originX + 4, originY + fontHeight + 92);
                uiFrames[23].drawNormal(graphics, originX + 11, originY + fontHeight + 92);
                uiFrames[24].drawNormal(graphics, originX + 55, originY + fontHeight + 92);
                // Icons are placed 5 pixels apart, starting at x 67.
                for (loopIndex = 0; loopIndex < 8; loopIndex++) {
                    if (scoreDigits[loopIndex] >= 0) {
                        digitFrames[scoreDigits[loopIndex]].drawNormal(graphics, originX + 67 + 5 * loopIndex, originY + fontHeight + 81);
                    }
                }
                drawNumber(102, 92 + fontHeight, playerStats[10]);
                break;
            case 204:
                uiFrames[2].drawNormal(graphics, originX + 63, originY + fontHeight + 1);
                // Row 0 has five cells for itemCounts[0..4]. Rows 1 and 2 have four cells each
                // for [5..8] and [9..12]. An icon appears only when its count is above zero.
                for (loopIndex = 0; loopIndex < 5; loopIndex++) {
                    uiFrames[4].drawNormal(graphics, originX + 36 + loopIndex * 11, originY + fontHeight + 10);
                    if (itemCounts[loopIndex] > 0) {
                        itemIconFrames[loopIndex].drawNormal(graphics, originX + 37 + loopIndex * 11, originY + fontHeight + 11);
                    }
                }
                for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                    uiFrames[4].drawNormal(graphics, originX + 36 + loopIndex * 11, originY + fontHeight + 21);
                    uiFrames[4].drawNormal(graphics, originX + 36 + loopIndex * 11, originY + fontHeight + 32);
                    if (itemCounts[5 + loopIndex] > 0) {
                        itemIconFrames[5 + loopIndex].drawNormal(graphics, originX + 37 + loopIndex * 11, originY + fontHeight + 22);
                    }
                    if (itemCounts[9 + loopIndex] > 0) {
                        drawSprite(itemIconFrames[9 + loopIndex], originX + 37 + loopIndex * 11, originY + fontHeight + 33);
                    }
                }
                // The last eight items wrap after five cells, so item 13 + 7 = 20 lands at column
                // 2 of the second row (7 % 5 = 2, 7 / 5 = 1).
                for (loopIndex = 0; loopIndex < 8; loopIndex++) {
                    uiFrames[4].drawNormal(graphics, originX + 36 + loopIndex % 5 * 11, originY + fontHeight + 43 + loopIndex / 5 * 11);
                    if (itemCounts[13 + loopIndex] > 0) {
                        drawSprite(itemIconFrames[13 + loopIndex], originX + 37 + loopIndex % 5 * 11, originY + fontHeight + 44 + loopIndex / 5 * 11);
                    }
                }
                graphics.setColor(16576);
                graphics.drawLine(originX + 94, originY + fontHeight + 11, originX + 94, originY + fontHeight + 64);
                // Grid cells are 11 pixels apart, with the cursor at column gridCursor[0] and row
                // gridCursor[1].
                drawSprite(uiFrames[12], originX + 37 + gridCursor[0] * 11, originY + fontHeight + 11 + gridCursor[1] * 11);
                // Hero icons are shown only while storySteps[0] is below 7, one for each of
                // equipment[4..6] that is set.
                if (storySteps[0] < 7) {
                    for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                        if (equipment[4 + loopIndex] > 0) {
                            if (loopIndex == 3) {
                                dragonHeartFrames[loopIndex].drawNormal(graphics, originX + 103, originY + fontHeight + 20 + loopIndex * 18);
                            } else {
                                drawSprite(dragonHeartFrames[loopIndex], originX + 103, originY + fontHeight + 20 + loopIndex * 18);
                            }
                        }
                    }
                }
                // The row's first item number plus the column gives the item, so cursor (2, 3)
                // shows item 13 + 2 = 15.
                drawItemInfo(gridLimits[0][gridCursor[1]] + gridCursor[0]);
                break;
            case 205:
                // Map marker positions: row 0 holds x offsets, row 1 y offsets
                dots = new byte[][]{{75, 91, 59, 91, 103, 85, 100, 86, 102, 91, 86, 104, 67, 104, 58, 68, 82, 55, 59, 68, 91, 95, 55, 58, 77, 55, 77, 55, 68, 57, 66, 92, 95, 100, 104, 74, 85, 86, 103, 84, 55, 59, 55, 86, 55, 102, 99, 105, 102, 57, 95, 102, 57, 103, 93, 104, 104, 55, 104, 64, 55, 94, 75, 100, 83, 77}, {16, 16, 23, 23, 22, 30, 29, 38, 37, 43, 51, 57, 15, 15, 22, 24, 22, 30, 30, 29, 30, 30, 36, 38, 36, 45, 43, 51, 51, 59, 59, 57, 59, 57, 59, 16, 15, 18, 15, 25, 31, 36, 38, 36, 43, 42, 44, 44, 46, 59, 58, 24, 59, 17, 31, 31, 38, 15, 38, 59, 15, 31, 38, 29, 38, 57}};
                uiFrames[3].drawNormal(graphics, originX + 86, originY + fontHeight + 1);
                graphics.setColor(16777215);
                fillRectCorners(graphics, originX + 58, originY + fontHeight + 17, originX + 110, originY + fontHeight + 64);
                // Each area draws its own slice of dots: area 0 uses 0–11, area 1 uses 12–34, area
                // 2 uses 35–50, area 3 uses 51–52 and area 4 uses 53–56. Areas 2 to 4 also get
                // three more dots starting at 57 + (area − 2) × 3, which uses all 66 entries.
                switch (areaIndex) {
                    case 0:
                        graphics.setColor(16895);
                        graphics.fillRect(originX + 87, originY + fontHeight + 17 + 1, 2, 2);
                        graphics.fillRect(originX + 69, originY + fontHeight + 52 + 1, 2, 2);
                        graphics.setColor(16753152);
                        graphics.fillRect(originX + 58 + 1, originY + fontHeight + 17 + 1, 2, 2);
                        graphics.fillRect(originX + 85 + 1, originY + fontHeight + 38 + 1, 2, 2);
                        graphics.setColor(33280);
                        graphics.fillRect(originX + 107, originY + fontHeight + 17, 2, 2);
                        graphics.setColor(8684164);
                        graphics.fillRect(originX + 104, originY + fontHeight + 61, 2, 2);
                        graphics.setColor(8651007);
                        for (loopIndex = 0; loopIndex < 12; loopIndex++) {
                            graphics.fillRect(originX + 3 + dots[0][loopIndex], originY + 2 + fontHeight + dots[1][loopIndex], 2, 2);
                        }
                        break;
                    case 1:
                        graphics.setColor(16895);
                        graphics.fillRect(originX + 71, originY + fontHeight + 38 + 1, 2, 2);
                        graphics.fillRect(originX + 95, originY + fontHeight + 61 + 1, 2, 2);
                        graphics.setColor(16753152);
                        graphics.fillRect(originX + 58 + 1, originY + fontHeight + 17 + 1, 2, 2);
                        graphics.fillRect(originX + 85 + 1, originY + fontHeight + 38 + 1, 2, 2);
                        graphics.setColor(8651007);
                        for (loopIndex = 0; loopIndex < 23; loopIndex++) {
                            graphics.fillRect(originX + 3 + dots[0][12 + loopIndex], originY + 2 + fontHeight + dots[1][12 + loopIndex], 2, 2);
                        }
                        break;
                    case 2:
                        graphics.setColor(8684164);
                        graphics.drawRect(originX + 104, originY + fontHeight + 61, 2, 2);
                        graphics.setColor(8651007);
                        for (loopIndex = 0; loopIndex < 16; loopIndex++) {
                            graphics.fillRect(originX + 3 + dots[0][35 + loopIndex], originY + 2 + fontHeight + dots[1][35 + loopIndex], 2, 2);
                        }
                        break;
                    case 3:
                        graphics.setColor(33280);
                        graphics.fillRect(originX + 107, originY + fontHeight + 17, 2, 2);
                        graphics.setColor(8651007);
                        for (loopIndex = 0; loopIndex < 2; loopIndex++) {
                            graphics.fillRect(originX + 3 + dots[0][51 + loopIndex], originY + 2 + fontHeight + dots[1][51 + loopIndex], 2, 2);
                        }
                        break;
                    case 4:
                        graphics.setColor(16895);
                        graphics.fillRect(originX + 77, originY + fontHeight + 25 + 1, 2, 2);
                        graphics.setColor(8651007);
                        for (loopIndex = 0; loopIndex < 4; loopIndex++) {
                            graphics.fillRect(originX + 3 + dots[0][53 + loopIndex], originY + 2 + fontHeight + dots[1][53 + loopIndex], 2, 2);
                        }
                        break;
                }
                // Area 3, for example, draws entries 60 to 62, one pixel lower than the
                // others.
                if (areaIndex > 1) {
                    graphics.setColor(16895);
                    for (loopIndex = 0; loopIndex < 3; loopIndex++) {
                        graphics.fillRect(originX + 3 + dots[0][(areaIndex - 2) * 3 + 57 + loopIndex], originY + 2 + fontHeight + dots[1][(areaIndex - 2) * 3 + 57 + loopIndex] + 1, 2, 2);
                    }
                }
                graphics.setColor(16711680);
                // The red box marks map cell screenIndex on a grid six cells wide with 9×7-pixel
                // cells, so index 8 lands at column 2, row 1.
                graphics.drawRect(originX + 58 + screenIndex % 6 * 9, originY + fontHeight + 17 + screenIndex / 6 * 7, 7, 5);
                graphics.drawString(": 当前位置", originX + 3 + 15, originY + fontHeight + 74, Graphics.TOP | Graphics.LEFT);
                graphics.drawRect(originX + 3 + 5, originY + fontHeight + 74 + 2, 7, 5);
                // Six vertical and six horizontal lines divide the white area into the same 9×7
                // cells that the cursor box uses.
                for (loopIndex = 0; loopIndex < 6; loopIndex++) {
                    graphics.setColor(128);
                    graphics.drawLine(originX + 57 + loopIndex * 9, originY + fontHeight + 17, originX + 57 + loopIndex * 9, originY + fontHeight + 64);
                    graphics.drawLine(originX + 58, originY + fontHeight + 23 + loopIndex * 7, originX + 110, originY + fontHeight + 23 + loopIndex * 7);
                }
                break;
        }
    }

	/*
	 * Runs a phone game as one full-screen canvas whose runFrame call does a whole frame. That
	 * frame applies a held direction key, then updates and paints according to the two-level state
	 * held in screenState and subState. The intro logos lead to the title menus, then to field play (screen
	 * 10, subState 200), with side states for saving, shops, upgrades and item use. Most methods share
	 * fields rather than taking parameters: graphics, the originX/originY offset, counters, loopIndex,
	 * statusText, itemCounts and the hero in actors[0]. Messages stay on screen because callers raise
	 * frameDelay, and baseFrameDelay later restores it.
	 */

    /**
     * Nothing is drawn for an item with a zero count. Items 0..12 get a two-row stat block and
     * items 13..20 get a second text line plus a count; from 21 on only the name line shows.
     */
    final void drawItemInfo(int item) {
        if (itemCounts[item] > 0) {
            drawColoredText(graphics, originX + 2, originY + 73 + fontHeight, readUtfEntry(item, "/n"), 12640511, Graphics.TOP | Graphics.LEFT);
            if (item < 13) {
                uiFrames[14].drawNormal(graphics, originX + 113 - 25 - 3 - 4 - 16 - 2, originY + 73 + 5 + fontHeight);
                uiFrames[24].drawNormal(graphics, originX + 113 - 25 - 3 - 2 - 2, originY + 73 + 5 + fontHeight + 1);
                drawNumber(106, 78 + fontHeight + 1, itemCounts[item]);
                int iconIndex;
                int value;
                // Items 0..4 take attack from calcWeaponAttack, 5..8 use (item - 4) * level, and 9..12
                // use defense (item - 8) * level + 1. For example, item 6 at level 3 shows 6, and
                // item 10 at level 2 shows 5 with icon 20.
                if (item < 5) {
                    iconIndex = 19;
                    value = calcWeaponAttack(item + 1, 0);
                } else if (item < 9) {
                    iconIndex = 19;
                    value = (item - 4) * itemCounts[item];
                } else {
                    iconIndex = 20;
                    value = (item - 8) * itemCounts[item] + 1;
                }
                uiFrames[iconIndex].drawNormal(graphics, originX + 113 - 25 - 3 - 4 - 16 - 2, originY + 73 + 5 + (fontHeight << 1));
                uiFrames[24].drawNormal(graphics, originX + 113 - 25 - 3 - 2 - 2, originY + 73 + 5 + (fontHeight << 1) + 1);
                drawNumber(106, 78 + (fontHeight << 1), value);
                return;
            }
            if (item < 21) {
                drawColoredText(graphics, originX + 2, originY + 73 + fontHeight * 2, readUtfEntry(item, "/i"), 16777215, Graphics.TOP | Graphics.LEFT);
                drawColoredText(graphics, originX + 111, originY + 72 + fontHeight,
                        new StringBuffer().append("x").append(itemCounts[item]).toString(), 16760832, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /**
     * Called once per frame, it both updates and paints, so the order matters: movement from the
     * held key is applied before the current state is drawn.
     */
    final void runFrame() {
        if (moveKeyHeld && screenState == 10 && subState == 200) {
            // The label lets a turn-only press leave the whole key switch without stepping.
            keySwitch: switch (lastKey) {
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    // A nonzero actions[0] means a step is still under way, so the key is ignored
                    // until it reaches zero.
                    if (actions[0] == 0) {
                        switch (settings[3]) {
                            case 0:
                                break;
                            case 1:
                                // first press only turns the hero
                                if (actors[0].direction != 2) {
                                    actors[0].direction = 2;
                                    break keySwitch;
                                }
                                break;
                            default:
                                break keySwitch;
                        }
                        actors[0].direction = 2;
                        // A hero at the map edge is handed to moveToAdjacentScreen and no step timer is set.
                        if (isHeroAtEdge() > 0) {
                            moveToAdjacentScreen();
                            break;
                        }
                        if (tryMove() > 0) {
                            // Step length in frames; with heroSpeed 8 this is 2, with 4 it is 4.
                            actions[0] = 16 / heroSpeed;
                            break;
                        }
                        // A blocked move leaves the timer at zero, so the next frame can try again
                        // at once.
                        actions[0] = 0;
                    }
                    break;
                // Left keys face direction 0, following the same turn-then-step rules as the up
                // case.
                case Canvas.LEFT:
                case Canvas.KEY_NUM4:
                    if (actions[0] == 0) {
                        switch (settings[3]) {
                            case 0:
                                break;
                            case 1:
                                if (actors[0].direction != 0) {
                                    actors[0].direction = 0;
                                    break keySwitch;
                                }
                                break;
                            default:
                                break keySwitch;
                        }
                        actors[0].direction = 0;
                        if (isHeroAtEdge() > 0) {
                            moveToAdjacentScreen();
                            break;
                        }
                        if (tryMove() > 0) {
                            actions[0] = 16 / heroSpeed;
                            break;
                        }
                        actions[0] = 0;
                    }
                    break;
                // Right keys face direction 1.
                case Canvas.RIGHT:
                case Canvas.KEY_NUM6:
                    if (actions[0] == 0) {
                        switch (settings[3]) {
                            case 0:
                                break;
                            case 1:
                                if (actors[0].direction != 1) {
                                    actors[0].direction = 1;
                                    break keySwitch;
                                }
                                break;
                            default:
                                break keySwitch;
                        }
                        actors[0].direction = 1;
                        if (isHeroAtEdge() > 0) {
                            moveToAdjacentScreen();
                            break;
                        }
                        if (tryMove() > 0) {
                            actions[0] = 16 / heroSpeed;
                            break;
                        }
                        actions[0] = 0;
                    }
                    break;
                // Down keys face direction 3.
                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    if (actions[0] == 0) {
                        switch (settings[3]) {
                            case 0:
                                break;
                            case 1:
                                if (actors[0].direction != 3) {
                                    actors[0].direction = 3;
                                    break keySwitch;
                                }
                                break;
                            default:
                                break keySwitch;
                        }
                        actors[0].direction = 3;
                        if (isHeroAtEdge() > 0) {
                            moveToAdjacentScreen();
                            break;
                        }
                        if (tryMove() > 0) {
                            actions[0] = 16 / heroSpeed;
                            break;
                        }
                        actions[0] = 0;
                    }
                    break;
                default:
                    break;
            }
        }

        switch (screenState) {
            case 0:
                // The intro runs on counters[0]: ticks 1..19 reveal the first logo through a growing
                // clip, 20..25 show the second, and at 26 it moves to the menu.
                counters[0]++;
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, canvasWidth, screenHeight);
                if (counters[0] < 20) {
                    if (logoImages == null) {
                        logoImages = new Image[2];
                        try {
                            logoImages[0] = Image.createImage("/logo0.png");
                        } catch (Exception e) {
                            // a missing logo is skipped
                        }
                    }
                    // The clip is centred but grows taller than wide; at tick 10 it is 100 wide
                    // and 110 high, starting 50 left of centre and 40 above it.
                    graphics.setClip((canvasWidth >> 1) - counters[0] * 5, (screenHeight >> 1) - counters[0] * 5 + counters[0],
                            counters[0] * 5 * 2, counters[0] * 5 * 2 + counters[0]);
                    // The logo is centred on the screen.
                    graphics.drawImage(logoImages[0], canvasWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    // The full clip is restored so later drawing is not cut to the reveal box.
                    graphics.setClip(0, 0, canvasWidth, screenHeight);
                    return;
                }
                if (counters[0] < 26) {
                    // The first logo is dropped and collection is requested before the second
                    // loads, so both images are never held together.
                    logoImages[0] = null;
                    System.gc();
                    if (logoImages[1] == null) {
                        try {
                            logoImages[1] = Image.createImage("/logo1.png");
                        } catch (Exception e) {
                            // a missing logo is skipped
                        }
                    }
                    graphics.drawImage(logoImages[1], canvasWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    return;
                }
                logoImages = null;
                System.gc();
                loadSprites();
                counters[0] = 0;
                // A nonzero record[2] starts the title cursor on entry 1 instead of 0.
                if (record[2] > 0) {
                    menuCursor[0] = 1;
                } else {
                    menuCursor[0] = 0;
                }
                screenState = 2;
                return;
            case 2:
                drawScreen(2);
                return;
            case 3:
                drawScreen(3);
                return;
            case 4:
                drawInfoPage(0);
                return;
            case 5:
                drawInfoPage(1);
                return;
            case 6:
                drawInfoPage(2);
                return;
            case 10:
                switch (subState) {
                    case 22:
                        drawInfoPage(0);
                        break;
                    case 23:
                        drawInfoPage(1);
                        break;
                    case 105:
                        drawScreen(10);
                        drawHud();
                        drawFrame(16, 52, 96, 52 + lineHeight + 5);
                        drawColoredText(graphics, originX + 56, originY + 55, "保存成功", 16777215, Graphics.TOP | Graphics.HCENTER);
                        if (blinkPhase % 2 == 0) {
                            resetState();
                        }
                        break;
                    case 110:
                        drawScreen(10);
                        drawHud();
                        runAreaChange();
                        break;
                    case 111:
                        resetState();
                        break;
                    case 112:
                        // For six frames the effect sprite is drawn for the first four, moving
                        // down 5 pixels a frame from 16 above the hero (offsets -16, -11, -6, -1).
                        // The level reloads on the sixth frame.
                        if (counters[0] < 4) {
                            updateFrame();
                            drawSprite(effectFrames[8], originX + actors[0].x, originY + actors[0].y - 16 + counters[0] * 5);
                        }
                        if (++counters[0] == 6) {
                            frameDelay = baseFrameDelay;
                            subState = 200;
                            clearSlots();
                            loadLevel();
                            updateFrame();
                        }
                        break;
                    case 150:
                        runStageIntro();
                        break;
                    case 152:
                        paintStageReward();
                        counters[0]++;
                        break;
                    case 153:
                        paintWaypointScene();
                        counters[0]++;
                        break;
                    case 200:
                        updateFrame();
                        // The recovery countdown runs only while specialStage is zero.
                        if (specialStage == 0 && startCell[1] != 0) {
                            startCell[1]--;
                        }
                        if (++fieldClock[1] == 30) {
                            if (++fieldClock[0] > 17) {
                                fieldClock[0] = 0;
                            }
                            fieldClock[1] = 0;
                            // At step 13 every object of kind 23 gets a random item type; at step
                            // 16 any kind of 200 or more turns back into 23.
                            switch (fieldClock[0]) {
                                case 13:
                                    loopIndex = 0;
                                    while (loopIndex < 10) {
                                        if (currentSlots[loopIndex].kind == 23) {
                                            currentSlots[loopIndex].kind = randomItemType();
                                        }
                                        loopIndex++;
                                    }
                                    break;
                                case 16:
                                    loopIndex = 0;
                                    while (loopIndex < 10) {
                                        if (currentSlots[loopIndex].kind >= 200) {
                                            currentSlots[loopIndex].kind = 23;
                                        }
                                        loopIndex++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 201:
                        runWarp();
                        break;
                    case 202:
                        updateDialogFrame();
                        actions[2] = 0;
                        break;
                    case 206:
                        updateFrame();
                        counters[0]++;
                        break;
                    case 207:
                        drawSaveScreen();
                        break;
                    case 208:
                    case 209:
                        drawMenu();
                        break;
                    case 210:
                        // The state drops back to 208 at once, so a purchase happens only on the
                        // single frame spent in 210.
                        subState = 208;
                        drawMenu();
                        if (menuCursor[2] == 0) {
                            int result = purchaseItem();
                            // The message is picked by purchaseItem's result: one text for 1,
                            // another for 0, a third for any other value.
                            showMessage(result == 1 ? "完成" : result == 0 ? "失败" : "已满");
                        }
                        break;
                    case 211:
                        drawScreen(10);
                        drawHud();
                        drawUpgradePanel();
                        break;
                    case 212:
                        paintPauseMenu();
                        break;
                    case 213:
                        drawScreen(10);
                        drawHud();
                        drawUpgradePanel();
                        // The upgrade resolves on the third frame after startUpgrade, once
                        // counters[1] has counted 0, 1 and reached 2.
                        if (counters[1] == 2) {
                            // Without any of entry 20 the attempt fails and nothing is spent.
                            if (itemCounts[20] == 0) {
                                auxValues[0] = 0;
                            } else {
                                itemCounts[20]--;
                                // chance gets 60 divided by the current level, so level 1 passes
                                // 60, level 3 passes 20, and the argument shrinks as the level
                                // rises.
                                if (chance(60 / itemCounts[gridCursor[0]])) {
                                    itemCounts[gridCursor[0]]++;
                                    computeHeroStats();
                                    auxValues[0] = 1;
                                } else {
                                    auxValues[0] = 0;
                                }
                            }
                            subState = 211;
                            showMessage(auxValues[0] > 0 ? "完成" : "失败");
                            // The frame delay is raised so the result message stays visible.
                            frameDelay = 600;
                            break;
                        }
                        counters[1]++;
                        break;
                    default:
                        break;
                }
                return;
            case 11:
                drawStatusScreen();
                return;
            case 12:
                drawStatusScreen();
                drawItemActionMenu();
                // The chosen action runs once, after which the menu closes back to screen 11:
                // entry 0 uses a consumable, and entry 1 stores item number plus one in the slot
                // at gridCursor[1].
                if (actionTimers[0] == 3) {
                    switch (menuCursor[0]) {
                        case 0:
                            if (applyItem(gridCursor[0]) > 0) {
                                showMessage("完成");
                            } else {
                                showMessage("失败");
                            }
                            frameDelay = 500;
                            break;
                        case 1:
                            equipment[gridCursor[1]] = gridCursor[0] + 1;
                            showMessage("完成");
                            frameDelay = 500;
                            break;
                        default:
                            break;
                    }
                    screenState = 11;
                    actionTimers[0] = 0;
                    return;
                }
                break;
            case 13:
                drawStatusScreen();
                drawItemActionMenu();
                // Only entry 0 acts here, on items 5 and 6 of the consumable range, and not while
                // specialStage is running.
                if (menuCursor[0] == 0 && actionTimers[0] == 3) {
                    actionTimers[0] = 0;
                    screenState = 11;
                    if (specialStage > 0) {
                        showMessage("失败");
                        frameDelay = 700;
                        return;
                    }
                    // A result of 2 comes from item 6 and sends the next frame to screen 14.
                    switch (applyItem(5 + gridCursor[0])) {
                        case 2:
                            screenState = 14;
                            break;
                        default:
                            break;
                    }
                    showMessage("完成");
                    frameDelay = 700;
                    return;
                }
                break;
            case 14:
                // Places the hero on map 0 at spawn 31, pixel 56,104, reloads the level and
                // returns to field walking.
                areaIndex = 0;
                screenIndex = 31;
                actors[0].x = 56;
                actors[0].y = 104;
                clearSlots();
                loadLevel();
                drawScreen(10);
                actionTimers[0] = 0;
                screenState = 10;
                subState = 200;
                frameDelay = baseFrameDelay;
                return;
            case 20:
                paintCredits();
                break;
            case 100:
            case 101:
            case 102:
            case 103:
                // These screens count frames in counters[0] and leave the rest to advanceScreen.
                counters[0]++;
                advanceScreen();
                return;
            case 104:
                drawScreen(104);
                return;
            default:
                break;
        }
    }

    /**
     * Draws one boxed, centred line; it does not wait, so callers raise frameDelay to keep it on
     * screen.
     */
    final void showMessage(String message) {
        drawFrame(22, 48, 86, 48 + lineHeight + (lineHeight >> 1));
        drawColoredText(graphics, originX + 55, originY + 51, message, 16777215, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Returns 1 when the item had an effect, 0 when it had none, and 2 for item 6. The count at 13
     * + item drops by one before the switch, whatever the outcome.
     */
    final int applyItem(int item) {
        if (--itemCounts[13 + item] == 0) {
            // When the last one is used, the equipped slot 3 is emptied if it held this item,
            // stored as item + 1.
            if (equipment[3] == item + 1) {
                equipment[3] = 0;
            }
            itemCounts[13 + item] = 0;
        }
        switch (item) {
            case 0:
                // Heals a quarter of the ceiling, capped; with a ceiling of 40 and hp 35, hp
                // becomes 45 and is cut to 40.
                if (actors[0].hp < playerStats[1]) {
                    actors[0].hp += playerStats[1] / 4;
                    if (actors[0].hp > playerStats[1]) {
                        actors[0].hp = playerStats[1];
                    }
                    return 1;
                }
                return 0;
            case 1:
                if (actors[0].hp < playerStats[1]) {
                    actors[0].hp += playerStats[1] / 2;
                    if (actors[0].hp > playerStats[1]) {
                        actors[0].hp = playerStats[1];
                    }
                    return 1;
                }
                return 0;
            case 2:
                // Works at full hp too when the status is 2 or 5, then both refills hp and clears
                // the status.
                if (actors[0].hp < playerStats[1] | playerStats[11] == 2 | playerStats[11] == 5) {
                    actors[0].hp = playerStats[1];
                    clearStatus();
                    return 1;
                }
                return 0;
            case 3:
                if (playerStats[11] == 5) {
                    clearStatus();
                    return 1;
                }
                return 0;
            case 4:
                if (playerStats[11] == 2) {
                    clearStatus();
                    return 1;
                }
                return 0;
            case 5:
                // Always succeeds: full hp and a cleared status, then a full save (buildSaveData(1)).
                restoreHealth();
                buildSaveData(1);
                return 1;
            case 6:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * While a step is running (actions[0] nonzero) the status becomes 1 instead of 0, and heroSpeed
     * is left unchanged.
     */
    final void clearStatus() {
        if (actions[0] == 0) {
            playerStats[11] = 0;
            heroSpeed = 8;
            return;
        }
        playerStats[11] = 1;
    }

    /**
     * Unconditional: status 0, full hp and the standard speed of 8.
     */
    final void restoreHealth() {
        playerStats[11] = 0;
        actors[0].hp = playerStats[1];
        heroSpeed = 8;
    }

    /**
     * Draws the action popup for the inventory screens, with the entry at menuCursor[0] in 60924
     * and the rest in 16777215. Screen 12 has three entries and screen 13 has two.
     */
    final void drawItemActionMenu() {
        switch (screenState) {
            case 12:
                drawFrame(50, 21 + hudShift, 96, 21 + lineHeight * 3 + (lineHeight >> 1));
                drawColoredText(graphics, originX + 74, originY + 25, "\u4f7f\u7528", menuCursor[0] == 0 ? 60924 : 16777215, Graphics.TOP | Graphics.HCENTER);
                drawColoredText(graphics, originX + 74, originY + lineHeight * 1 + 25, "\u88c5\u5907", menuCursor[0] == 1 ? 60924 : 16777215, Graphics.TOP | Graphics.HCENTER);
                drawColoredText(graphics, originX + 74, originY + lineHeight * 2 + 25, "\u8fd4\u56de", menuCursor[0] == 2 ? 60924 : 16777215, Graphics.TOP | Graphics.HCENTER);
                return;
            case 13:
                drawFrame(50, 21 + hudShift, 96, 21 + lineHeight * 3);
                drawColoredText(graphics, originX + 74, originY + 30, "\u4f7f\u7528", menuCursor[0] == 0 ? 60924 : 16777215, Graphics.TOP | Graphics.HCENTER);
                drawColoredText(graphics, originX + 74, originY + lineHeight + 30, "\u8fd4\u56de", menuCursor[0] == 1 ? 60924 : 16777215, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the selected item with two columns, its current level and stats on the left and the
     * stats it would have one level higher on the right. Upgrade and back buttons follow, picked
     * by gridCursor[1].
     */
    final void drawUpgradePanel() {
        drawFrame(8 - (charWidth << 1), 17, 103 + (charWidth << 1), 17 + lineHeight * 8);
        // Icons below index 9 are drawn directly, and later ones go through drawSprite.
        if (gridCursor[0] < 9) {
            itemIconFrames[gridCursor[0]].drawNormal(graphics, originX + 49, originY + 26 - 5);
        } else {
            drawSprite(itemIconFrames[gridCursor[0]], originX + 49, originY + 26 - 5);
        }
        drawColoredText(graphics, originX + 55, originY + 41 - 9,
                new StringBuffer().append("<< ").append(readUtfEntry(gridCursor[0], "/n")).append(" >>").toString(),
                16760832, Graphics.TOP | Graphics.HCENTER);
        loopIndex = 0;
        // current level on the left, next level on the right
        while (loopIndex < 2) {
            // The columns sit at 6/16 and 10/16 of the canvas width, so 48 and 80 on a 128-pixel
            // canvas.
            int columnX = loopIndex == 0 ? (canvasWidth >> 4) * 6 : (canvasWidth >> 4) * 10;
            drawColoredText(graphics, columnX, originY + 54,
                    new StringBuffer().append(itemCounts[gridCursor[0]] + loopIndex).append("\u7ea7").toString(),
                    16777215, Graphics.TOP | Graphics.HCENTER);
            if (gridCursor[0] < 5) {
                statusText = new StringBuffer().append("\u653b\u51fb:").append(calcWeaponAttack(gridCursor[0] + 1, loopIndex)).toString();
            } else if (gridCursor[0] < 9) {
                // With loopIndex added to the level, item 7 at level 2 shows 6 now and 9 next;
                // item 11 at level 1 shows defense 4 now and 7 next.
                statusText = new StringBuffer().append("\u653b\u51fb:").append((gridCursor[0] - 4) * (itemCounts[gridCursor[0]] + loopIndex)).toString();
            } else {
                statusText = new StringBuffer().append("\u9632\u5b88:").append((gridCursor[0] - 8) * (itemCounts[gridCursor[0]] + loopIndex) + 1).toString();
            }
            drawColoredText(graphics, columnX, originY + 54 + lineHeight, statusText, 16777215, Graphics.TOP | Graphics.HCENTER);
            loopIndex++;
        }
        drawColoredText(graphics, centerX, originY + 58, ">", 16777215, Graphics.TOP | Graphics.HCENTER);
        drawColoredText(graphics, originX + 55, originY + 17 + lineHeight * 6, "\u5347\u7ea7", gridCursor[1] == 0 ? 60924 : 16777215, Graphics.TOP | Graphics.HCENTER);
        drawColoredText(graphics, originX + 55, originY + 17 + lineHeight * 7, "\u8fd4\u56de", gridCursor[1] == 1 ? 60924 : 16777215, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Moves the cursor over items 0..12 with wraparound, so 12 forward becomes 0 and 0 back
     * becomes 12. It then recurses in the same direction past any entry with a zero level. At
     * least one of those thirteen entries must be nonzero for the recursion to stop, and a
     * direction other than 0 or 1 must start on a nonzero entry.
     */
    final void selectItem(int direction) {
        switch (direction) {
            case 0:
                if (--gridCursor[0] < 0) {
                    gridCursor[0] = 12;
                }
                break;
            case 1:
                if (++gridCursor[0] > 12) {
                    gridCursor[0] = 0;
                }
                break;
            default:
                break;
        }
        // skip items the player does not own
        if (itemCounts[gridCursor[0]] == 0) {
            selectItem(direction);
        }
    }

    /**
     * Enters the upgrade state with counters[1] at zero, so runFrame resolves the attempt two
     * frames later; frameDelay 600 holds each of those frames.
     */
    final void startUpgrade() {
        subState = 213;
        counters[1] = 0;
        frameDelay = 600;
    }

	/*
	 * Implements a FullCanvas game screen whose key input, shop, equipment grid, save packing, map
	 * loading and stage setup all share one set of fields. handleKeyEvent routes each key by
	 * screenState, and in screen 10 also by subState, changing cursors, timers and state numbers that
	 * other methods then act on. The shop and equipment grid use one item index into costTable and
	 * itemCounts. buildSaveData packs settings or the whole game into the record array before passing
	 * it to saveRecord. Map tiles and text strings are read from bundled resources on demand, and
	 * setupStage and runStageIntro prepare each stage and its countdown.
	 */


   // Dispatches a key code according to the current screen and sub-screen.
   final void handleKeyEvent(int key) {
      // -7 is FullCanvas's right soft key.
      switch(screenState) {
      // Main menu. The cursor wraps through six entries, 0 to 5, and FIRE lets selectMainMenuEntry act on
      // the current choice.
      case 2:
         switch(key) {
         case Canvas.UP:
            if(--menuCursor[0] < 0) {
               menuCursor[0] = 5;
            }
            break;
         case Canvas.DOWN:
            if(++menuCursor[0] > 5) {
               menuCursor[0] = 0;
            }
            break;
         case Canvas.FIRE:
            selectMainMenuEntry();
            break;
         default:
            break;
         }
         return;
      case 3:
         // This two-entry choice clamps at its ends instead of wrapping. The chosen entry is
         // copied into menuCursor[0] before resetGame so that resetGame can read it.
         switch(key) {
         case Canvas.UP:
            if(--menuCursor[1] < 0) {
               menuCursor[1] = 0;
            }
            break;
         case Canvas.DOWN:
            if(++menuCursor[1] > 1) {
               menuCursor[1] = 1;
            }
            break;
         case Canvas.FIRE:
            menuCursor[0] = menuCursor[1];
            resetGame();
            break;
         default:
            break;
         }
         return;
      case 4:
         switch(key) {
         case -7:
            screenState = 2;
            break;
         case Canvas.UP:
         case Canvas.DOWN:
         case Canvas.KEY_NUM2:
         case Canvas.KEY_NUM8:
            // Steps the page offset through 0, 6, 12 and 18, then back to 0. For example, 12
            // becomes 18 and 18 becomes 0.
            helpScroll = helpScroll < 18?helpScroll + 6:0;
            break;
         default:
            break;
         }
         return;
      case 5:
         switch(key) {
         case -7:
            // The back key stores the settings at once through the settings-only save before
            // leaving.
            buildSaveData(0);
            screenState = 2;
            break;
         case Canvas.UP:
            if(--settings[2] < 0) {
               settings[2] = 5;
            }

            // The frame delay is derived from the speed step, so step 3 gives 30. Step 0 gives 0.
            baseFrameDelay = settings[2] * 10;
            break;
         case Canvas.KEY_NUM1:
            if(++settings[1] > 1) {
               settings[1] = 0;
            }
            break;
         default:
            break;
         }
         return;
      case 6:
         switch(key) {
         case -7:
            screenState = 2;
            break;
         default:
            break;
         }
         return;
      // In-game screen. subStates 200 and 202 fall out of the inner switch to the shared step
      // after it, while every other subState returns early.
      case 10:
         subStateKeys:
         switch(subState) {
         // Help pages opened from the pause menu. Back returns to the pause menu (212), and the
         // direction keys page through the text as on screen 4.
         case 22:
            switch(key) {
            case -7:
               subState = 212;
               return;
            case Canvas.UP:
            case Canvas.DOWN:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM8:
               helpScroll = helpScroll < 18?helpScroll + 6:0;
               return;
            default:
               return;
            }
         case 23:
            switch(key) {
            case -7:
               // Leaving the in-game settings saves them and restores the play frame delay from
               // the speed just chosen.
               buildSaveData(0);
               subState = 212;
               frameDelay = baseFrameDelay;
               return;
            case Canvas.UP:
               // Here UP raises the speed step, wrapping 5 to 0, while on screen 5 it lowers it.
               if(++settings[2] > 5) {
                  settings[2] = 0;
               }

               baseFrameDelay = settings[2] * 10;
               return;
            case Canvas.KEY_NUM1:
               if(++settings[1] > 1) {
                  settings[1] = 0;
               }
               return;
            default:
               return;
            }
         // Normal play. Movement is accepted only while actions[0] is 0, so a step in progress
         // blocks further direction keys until it runs out.
         case 200:
            switch(key) {
            case -7:
               subState = 212;
               menuCursor[0] = 0;
               break;
            case Canvas.UP:
               // settings[3] picks the control mode. Mode 0 always moves. Mode 1 turns the hero on
               // the first press and moves only when already facing that way. Any other mode
               // ignores direction keys, although the shared step after the switch still runs.
               if(actions[0] == 0) {
                  switch(settings[3]) {
                  case 0:
                     break;
                  case 1:
                     // in this control mode the first press only turns the hero
                     if(actors[0].direction != 2) {
                        actors[0].direction = 2;
                        break subStateKeys;
                     }
                     break;
                  default:
                     break subStateKeys;
                  }
                  actors[0].direction = 2;
                  // A step is tried in order: moveToAdjacentScreen when isHeroAtEdge reports an edge,
                  // otherwise tryMove. A successful tryMove sets a step length of 16 / heroSpeed
                  // ticks, for example 4 when heroSpeed is 4. This divides by heroSpeed, so heroSpeed must not
                  // be 0 here.
                  if(isHeroAtEdge() > 0) {
                     moveToAdjacentScreen();
                  } else if(tryMove() > 0) {
                     actions[0] = 16 / heroSpeed;
                  } else {
                     actions[0] = 0;
                  }
               }
               break;
            case Canvas.LEFT:
               if(actions[0] == 0) {
                  switch(settings[3]) {
                  case 0:
                     break;
                  case 1:
                     if(actors[0].direction != 0) {
                        actors[0].direction = 0;
                        break subStateKeys;
                     }
                     break;
                  default:
                     break subStateKeys;
                  }
                  actors[0].direction = 0;
                  if(isHeroAtEdge() > 0) {
                     moveToAdjacentScreen();
                  } else if(tryMove() > 0) {
                     actions[0] = 16 / heroSpeed;
                  } else {
                     actions[0] = 0;
                  }
               }
               break;
            case Canvas.RIGHT:
               if(actions[0] == 0) {
                  switch(settings[3]) {
                  case 0:
                     break;
                  case 1:
                     if(actors[0].direction != 1) {
                        actors[0].direction = 1;
                        break subStateKeys;
                     }
                     break;
                  default:
                     break subStateKeys;
                  }
                  actors[0].direction = 1;
                  if(isHeroAtEdge() > 0) {
                     moveToAdjacentScreen();
                  } else if(tryMove() > 0) {
                     actions[0] = 16 / heroSpeed;
                  } else {
                     actions[0] = 0;
                  }
               }
               break;
            case Canvas.DOWN:
               if(actions[0] == 0) {
                  switch(settings[3]) {
                  case 0:
                     break;
                  case 1:
                     if(actors[0].direction != 3) {
                        actors[0].direction = 3;
                        break subStateKeys;
                     }
                     break;
                  default:
                     break subStateKeys;
                  }
                  actors[0].direction = 3;
                  if(isHeroAtEdge() > 0) {
                     moveToAdjacentScreen();
                  } else if(tryMove() > 0) {
                     actions[0] = 16 / heroSpeed;
                  } else {
                     actions[0] = 0;
                  }
               }
               break;
            case Canvas.FIRE:
               if(actions[1] == 0) {
                  // Fire starts a 3-tick action only when the previous one has finished.
                  actions[1] = 3;
               }
               break;
            case Canvas.KEY_NUM0:
               screenState = 11;
               subState = 203;
               break;
            case Canvas.KEY_NUM1:
               // Uses the item chosen in grid row 3, stored as column + 1, and starts a 3-tick
               // cooldown. The key does nothing while the cooldown is running or when nothing is
               // chosen.
               if(equipment[3] > 0 && actionTimers[0] == 0) {
                  actionTimers[0] = 3;
                  actionTimers[1] = 3;
                  applyItem(equipment[3] - 1);
               }
               break;
            case Canvas.KEY_NUM3:
               tryFire();
               break;
            default:
               break;
            }
            break;
         case 202:
            break;
         case 206:
            // Any key continues, but only after the counter has passed 5.
            if(counters[0] > 5) {
               screenState = 104;
               menuCursor[0] = 0;
            }
            return;
         case 207:
            switch(key) {
            case -7:
               resetState();
               return;
            case Canvas.UP:
               if(--menuCursor[0] < 0) {
                  menuCursor[0] = 2;
               }
               return;
            case Canvas.DOWN:
               if(++menuCursor[0] > 2) {
                  menuCursor[0] = 0;
               }
               return;
            case Canvas.FIRE:
               switch(menuCursor[0]) {
               case 0:
                  // The save entry always reaches subState 105, because buildSaveData returns 1 in
                  // every case.
                  counters[0] = 3;
                  if(buildSaveData(1) > 0) {
                     subState = 105;
                  }
                  return;
               case 1:
                  subState = 211;
                  gridCursor[0] = 0;
                  gridCursor[1] = 0;
                  return;
               case 2:
                  resetState();
                  return;
               default:
                  return;
               }
            default:
               return;
            }
         case 208:
            switch(key) {
            case -7:
               resetState();
               return;
            case Canvas.UP:
               if(--menuCursor[0] < 0) {
                  menuCursor[0] = 0;
                  // Shop list. menuCursor[0] is the visible row from 0 to 4, and menuCursor[1] is
                  // a scroll offset kept between auxValues[0] and auxValues[1]. Moving past the
                  // top or bottom row scrolls instead.
                  if(--menuCursor[1] < auxValues[0]) {
                     menuCursor[1] = auxValues[0];
                     return;
                  }
               }
               return;
            case Canvas.DOWN:
               if(++menuCursor[0] > 4) {
                  menuCursor[0] = 4;
                  if(++menuCursor[1] > auxValues[1]) {
                     menuCursor[1] = auxValues[1];
                     return;
                  }
               }
               return;
            case Canvas.FIRE:
               // The item index is row + offset. The inner test against 13 is always false
               // whenever the outer test holds, so this returns only for an already owned item
               // below index 13. Stackable items from 13 up always go on to the confirmation
               // screen.
               if(menuCursor[0] + menuCursor[1] <= 12 && (menuCursor[0] + menuCursor[1] >= 13 || itemCounts[menuCursor[0] + menuCursor[1]] != 0)) {
                  return;
               }
               subState = 209;
               menuCursor[2] = 0;
               return;
            default:
               return;
            }
         case 209:
            switch(key) {
            case -7:
               subState = 208;
               return;
            case Canvas.UP:
               if(--menuCursor[2] < 0) {
                  menuCursor[2] = 1;
               }
               return;
            case Canvas.DOWN:
               if(++menuCursor[2] > 1) {
                  menuCursor[2] = 0;
               }
               return;
            case Canvas.FIRE:
               // Choosing yes moves to subState 210 with a 500 frame delay. Choosing no returns to
               // the shop list.
               switch(menuCursor[2]) {
               case 0:
                  subState = 210;
                  frameDelay = 500;
                  return;
               case 1:
                  subState = 208;
                  return;
               default:
                  return;
               }
            default:
               return;
            }
         case 211:
            switch(key) {
            case -7:
               subState = 207;
               return;
            case Canvas.UP:
               if(--gridCursor[1] < 0) {
                  gridCursor[1] = 1;
               }
               return;
            case Canvas.LEFT:
               selectItem(0);
               return;
            case Canvas.RIGHT:
               selectItem(1);
               return;
            case Canvas.DOWN:
               if(++gridCursor[1] > 1) {
                  gridCursor[1] = 0;
               }
               return;
            case Canvas.FIRE:
               // Entry 0 opens the upgrade screen, and entry 1 returns to the previous three-entry
               // menu.
               switch(gridCursor[1]) {
               case 0:
                  startUpgrade();
                  return;
               case 1:
                  subState = 207;
                  return;
               default:
                  return;
               }
            default:
               return;
            }
         case 212:
            switch(key) {
            case -7:
               subState = 200;
               return;
            case Canvas.UP:
               if(--menuCursor[0] < 0) {
                  menuCursor[0] = 3;
               }
               return;
            case Canvas.DOWN:
               if(++menuCursor[0] > 3) {
                  menuCursor[0] = 0;
               }
               return;
            case Canvas.FIRE:
               // Pause menu. Its entries are resume, help (22), settings (23) and quit to the main
               // menu with its cursor on entry 1.
               switch(menuCursor[0]) {
               case 0:
                  subState = 200;
                  return;
               case 1:
                  subState = 22;
                  drawInfoPage(0);
                  return;
               case 2:
                  subState = 23;
                  drawInfoPage(1);
                  return;
               case 3:
                  menuCursor[0] = 1;
                  screenState = 2;
                  return;
               default:
                  return;
               }
            default:
               return;
            }
         default:
            return;
         }

         // Reached only from subStates 200 and 202. counters[2] grows by one and actions[2] is set
         // to 1, so later keys add nothing until actions[2] is cleared to 0 again.
         if(actions[2] == 0) {
            actions[2] = 1;
            ++counters[2];
         }
         return;
      case 11:
         switch(key) {
         case -7:
            screenState = 10;
            subState = 200;
            frameDelay = baseFrameDelay;
            break;
         case Canvas.UP:
         case Canvas.DOWN:
            // In grid tab 204, UP and DOWN wrap the row from 0 to 4. The column is then clamped to
            // the new row's last column, so column 4 in row 0 becomes column 3 in row 1.
            if(subState == 204) {
               switch(key) {
               case Canvas.UP:
               case Canvas.KEY_NUM2:
                  if(--gridCursor[1] < 0) {
                     gridCursor[1] = 4;
                  }
                  break;
               case Canvas.DOWN:
               case Canvas.KEY_NUM8:
                  if(++gridCursor[1] > 4) {
                     gridCursor[1] = 0;
                  }
                  break;
               default:
                  break;
               }

               if(gridCursor[0] > gridLimits[1][gridCursor[1]]) {
                  gridCursor[0] = gridLimits[1][gridCursor[1]];
               }
            }
            break;
         case Canvas.LEFT:
            // LEFT and RIGHT wrap the column within the row's limit only on tab 204. On other tabs
            // the column changes with no bound.
            if(--gridCursor[0] < 0 && subState == 204) {
               gridCursor[0] = gridLimits[1][gridCursor[1]];
            }
            break;
         case Canvas.RIGHT:
            if(++gridCursor[0] > gridLimits[1][gridCursor[1]] && subState == 204) {
               gridCursor[0] = 0;
            }
            break;
         case Canvas.FIRE:
            // The grid item index is the row start plus the column, so row 3, column 2 gives 13 +
            // 2 = 15. Only items with a count above 0 can be picked.
            if(subState == 204 && itemCounts[gridCursor[0] + gridLimits[0][gridCursor[1]]] > 0) {
               switch(gridCursor[1]) {
               case 0:
               case 1:
               case 2:
                  // Rows 0 to 2 equip the item as column + 1 and rebuild the layout, but only when
                  // the choice actually changes. Row 3 opens screen 12, and the first two columns
                  // of row 4 open screen 13.
                  if(equipment[gridCursor[1]] != gridCursor[0] + 1) {
                     equipment[gridCursor[1]] = gridCursor[0] + 1;
                     computeHeroStats();
                     frameDelay = 500;
                  }
                  break;
               case 3:
                  screenState = 12;
                  menuCursor[0] = 0;
                  break;
               case 4:
                  if(gridCursor[0] < 2) {
                     screenState = 13;
                     menuCursor[0] = 0;
                  }
                  break;
               default:
                  break;
               }
            }
            break;
         case Canvas.KEY_POUND:
            // Pound and star cycle the tabs 203, 204 and 205 in either direction. Entering the
            // grid tab resets the cursor to the top-left cell.
            if(++subState > 205) {
               subState = 203;
            }

            if(subState == 204) {
               gridCursor[0] = 0;
               gridCursor[1] = 0;
            }
            break;
         case Canvas.KEY_STAR:
            if(--subState < 203) {
               subState = 205;
            }

            if(subState == 204) {
               gridCursor[0] = 0;
               gridCursor[1] = 0;
            }
            break;
         default:
            break;
         }
         return;
      case 12:
         switch(key) {
         case -7:
            screenState = 11;
            break;
         case Canvas.UP:
            if(--menuCursor[0] < 0) {
               menuCursor[0] = 2;
            }
            break;
         case Canvas.DOWN:
            if(++menuCursor[0] > 2) {
               menuCursor[0] = 0;
            }
            break;
         case Canvas.FIRE:
            switch(menuCursor[0]) {
            case 0:
            case 1:
               // Both action entries only start the 3-tick timer. Entry 2 goes back to the grid
               // screen.
               actionTimers[0] = 3;
               return;
            case 2:
               screenState = 11;
               return;
            default:
               return;
            }
         default:
            break;
         }
         return;
      case 13:
         switch(key) {
         case -7:
            screenState = 11;
            break;
         case Canvas.UP:
            if(--menuCursor[0] < 0) {
               menuCursor[0] = 1;
            }
            break;
         case Canvas.DOWN:
            if(++menuCursor[0] > 1) {
               menuCursor[0] = 0;
            }
            break;
         case Canvas.FIRE:
            switch(menuCursor[0]) {
            case 0:
               actionTimers[0] = 3;
               return;
            case 1:
               screenState = 11;
               return;
            default:
               return;
            }
         default:
            break;
         }
         return;
      case 20:
         // Any key returns to the main menu once more than 3 counts have passed. It also clears
         // the packed progress word, so the game-over menu later treats the game as unsaved.
         if(counters[0] > 3) {
            counters[0] = 0;
            menuCursor[0] = 0;
            screenState = 2;
            record[2] = 0;
         }
         break;
      case 100:
      case 101:
      case 102:
      case 103:
         switch(key) {
         case Canvas.FIRE:
            // FIRE bumps the counter before advanceScreen runs, so advanceScreen sees the new
            // count.
            ++counters[0];
            advanceScreen();
            break;
         default:
            break;
         }
         return;
      case 104:
         switch(key) {
         case -7:
            menuCursor[0] = 1;
            screenState = 2;
            break;
         case Canvas.UP:
            if(--menuCursor[0] < 0) {
               menuCursor[0] = 1;
            }
            break;
         case Canvas.DOWN:
            if(++menuCursor[0] > 1) {
               menuCursor[0] = 0;
            }
            break;
         case Canvas.FIRE:
            switch(menuCursor[0]) {
            case 0:
               // record[2] is nonzero only after a full save has packed progress into it. Its value
               // decides which main-menu entry the cursor lands on, both before restarting and
               // when returning.
               if(record[2] == 0) {
                  menuCursor[0] = 0;
               } else {
                  menuCursor[0] = 1;
               }

               resetGame();
               return;
            case 1:
               if(record[2] > 0) {
                  menuCursor[0] = 1;
               } else {
                  menuCursor[0] = 0;
               }

               screenState = 2;
               return;
            default:
               return;
            }
         default:
            break;
         }
         return;
      default:
         break;
      }
   }

   // Returns 0 when money is short, 2 when the item is at its maximum, 1 after a purchase.
   final int purchaseItem() {
      // The item index is the shop row plus the scroll offset. The price is checked first, so a
      // refused purchase changes nothing.
      if(playerStats[5] < this.costTable[menuCursor[0] + menuCursor[1]]) {
         return 0;
      }
      if(menuCursor[0] + menuCursor[1] < 13) {
         // Items 5 to 8 also raise playerStats[7] by 20, capped at 999. For example, buying item 6
         // for 80 with 100 money leaves 20 money and adds 20 to playerStats[7].
         this.itemCounts[menuCursor[0] + menuCursor[1]]++;
         switch(menuCursor[0] + menuCursor[1]) {
         case 5:
         case 6:
         case 7:
         case 8:
            playerStats[7] += 20;
            if(playerStats[7] > 999) {
               playerStats[7] = 999;
            }
            break;
         default:
            break;
         }
      } else {
         // Stackable items stop at a count of 250. The check runs before the increment, so the
         // count never passes 250.
         if(this.itemCounts[menuCursor[0] + menuCursor[1]] == 250) {
            return 2;
         }
         this.itemCounts[menuCursor[0] + menuCursor[1]]++;
      }

      // Money is taken only after the item count has changed.
      playerStats[5] -= this.costTable[menuCursor[0] + menuCursor[1]];
      return 1;
   }

   // Packs settings (0) or the whole game state (1) into record and stores them.
   final int buildSaveData(int type) {
      switch(type) {
      case 0:
         // The settings share one int: settings[1] in bit 0, settings[0] in bit 1, settings[2] in bits 2 to
         // 4 and settings[3] from bit 5. For example, mode 1, step 3 and toggle 1 with settings[0] at 0
         // give 32 + 12 + 1 = 45.
         record[1] = settings[3] << 5 | settings[2] << 2 | settings[0] << 1 | settings[1];
         break;
      case 1:
         // The save counter is raised before it is copied into record[8], so the stored value
         // counts this save too.
         playerStats[10]++;
         record[2] = playerStats[0];
         record[2] = record[2] << 8 | playerStats[4];
         record[6] = playerStats[8];
         record[7] = playerStats[9];
         record[8] = playerStats[10];
         record[9] = screenIndex;
         record[9] = record[9] << 4 | areaIndex;
         // The hero position is stored divided by 16, with y in the upper byte. For example, x 72
         // and y 40 give 2 << 8 | 4 = 516.
         record[10] = actors[0].y >> 4 << 8 | actors[0].x >> 4;

         for(loopIndex = 0; loopIndex < 3; ++loopIndex) {
            record[3 + loopIndex] = playerStats[5 + loopIndex];
            // Each group of four stats is packed into 4-bit fields, so every value must stay in 0
            // to 15 or it spills into its neighbour.
            record[11 + loopIndex] = this.storySteps[0 + loopIndex * 4] << 12 | this.storySteps[1 + loopIndex * 4] << 8 | this.storySteps[2 + loopIndex * 4] << 4 | this.storySteps[3 + loopIndex * 4];
            record[19 + loopIndex] = itemCounts[15 + loopIndex * 2] << 8 | itemCounts[14 + loopIndex * 2];
         }

         for(loopIndex = 0; loopIndex < 4; ++loopIndex) {
            // Items 0 to 11 are packed three per int in 5-bit fields, which holds counts up to 31.
            record[14 + loopIndex] = itemCounts[0 + loopIndex * 3] << 10 | itemCounts[1 + loopIndex * 3] << 5 | itemCounts[2 + loopIndex * 3];
         }

         record[18] = itemCounts[13] << 5 | itemCounts[12];
         record[21] = itemCounts[19] << 8 | itemCounts[18];
         record[22] = equipment[0] << 12 | equipment[1] << 8 | equipment[2] << 4 | equipment[3];
         record[23] = equipment[7] << 3 | equipment[6] << 2 | equipment[5] << 1 | equipment[4];
         // Ten 0/1 values are packed one bit each, openedFlags[0] in bit 0 up to openedFlags[9] in bit
         // 9.
         record[24] = openedFlags[9] << 9
               | openedFlags[8] << 8
               | openedFlags[7] << 7
               | openedFlags[6] << 6
               | openedFlags[5] << 5
               | openedFlags[4] << 4
               | openedFlags[3] << 3
               | openedFlags[2] << 2
               | openedFlags[1] << 1
               | openedFlags[0] << 0;
         record[25] = itemCounts[20];
         break;
      default:
         break;
      }

      // Both save types write the whole record array, so a settings-only save also rewrites the
      // last packed progress values held in it.
      saveRecord(record);
      return 1;
   }

   final void ensureMapLoaded() {
      // A reload happens only when the areaIndex differs from the loaded map's or no map exists
      // yet. The image and sprite arrays are dropped before collecting garbage so that memory is
      // freed before the read.
      if(areaIndex != loadedArea || levelData == null) {
         this.monsterImages = null;
         this.monsterSpriteFrames = null;
         System.gc();
         loadMapTiles(areaIndex);
         loadedArea = areaIndex;
      }
   }

   // Each map in the resource is 44 rows of 42 tile bytes.
   final void loadMapTiles(int mapIndex) {
      int value = 0;
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/map.png"));

      try{
         // Maps are stored back to back, 42 × 44 = 1848 bytes each. Map 2 therefore starts after
         // 3696 skipped bytes.
         for(int skip = 0; skip < 42 * 44 * mapIndex; ++skip) {
            stream.read();
         }

         if(levelData == null) {
            this.levelData = new byte[44][42];
         }

         System.out.print("Start Loading Map ---------------------\n");
         int row = 0;

         while(true) {
            if(row >= 44) {
               System.out.print("Loaded Map ---------------------\n");
               break;
            }

            for(int column = 0; column < 42; ++column) {
               // At end of stream the current row stops early and every later read also returns
               // -1, so the cells not reached keep their previous contents. Any exception is
               // caught and the method returns with the map as far as it was read.
               if((value = stream.read()) == -1) {
                  break;
               }

               this.levelData[row][column] = (byte)value;
            }

            ++row;
         }
      } catch (Exception e) {
         ;
      } finally {
         try {
            stream.close();
         } catch (Exception e) {
            ;
         }
      }

   }

   public final String readUtfEntry(int entryIndex, String resource) {
      String result = "";
      // The cache hit compares the resource with ==, so it holds only when the same String
      // instance is passed again.
      if(this.cachedText != "" && this.cachedResource == resource && entryIndex == this.cachedIndex) {
         return this.cachedText;
      } else {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(resource));
         try {
            // Entries are stored as consecutive readUTF strings. Every entry before the wanted one
            // is read and discarded. If reading fails before the wanted entry, the method returns
            // an empty string.
            for(int entry = 0; entry <= entryIndex; ++entry) {
               if(entry == entryIndex) {
                  result = stream.readUTF();
                  this.cachedText = result;
                  this.cachedResource = resource;
                  this.cachedIndex = entryIndex;
               } else {
                  stream.readUTF();
               }
            }

            System.gc();
         } catch (Exception e) {
            ;
         } finally {
            try {
               stream.close();
            } catch (Exception e) {
               ;
            }
         }

         return result;
      }
   }

   final void setupStage(int stage) {
      // The stage actor's kind is 20 + stage and its hp comes from the stageHp table. For
      // example, stage 1 gives kind 21 and hp 500.
      this.actors[1].kind = 20 + stage;
      this.actors[1].hp = this.stageHp[stage];
      this.actors[1].state = 1;
      this.actors[1].timer = 0;
      this.bossFrame = 0;
      this.enemyModes[0] = 0;
      switch(stage) {
      case 0:
         // Stage 0 clears one map cell and then shares stage 1's setup. The facing becomes stage ×
         // 4, so 0 for stage 0 and 4 for stage 1.
         this.cellTypes[4][3] = 0;
         // falls through
      case 1:
         this.actors[1].direction = 0 + stage * 4;
         break;
      case 2:
         // Stage 2 places two actors with their own positions and returns early, skipping the
         // shared one-actor setup below.
         this.actors[1].x = 36;
         this.actors[1].y = 30;
         this.actors[2].hp = this.stageHp[2];
         this.actors[2].x = 72;
         this.actors[2].y = 40;
         this.actors[2].state = 1;
         this.actors[2].timer = 0;
         this.actors[2].kind = 22;
         this.pathSteps[0] = 0;
         this.pathSteps[1] = 14;
         this.bossFrame = 0;
         this.enemyModes[1] = 0;
         this.startCell[0] = 2;
         return;
      case 3:
         break;
      default:
         return;
      }

      // Stages 0, 1 and 3 place the single stage actor at (56, 39), and stage 3 also sets an
      // offset in chargeDx and chargeDy.
      this.actors[1].x = 56;
      this.actors[1].y = 39;
      if(stage == 3) {
         this.chargeDx[0] = -8;
         this.chargeDy[0] = 4;
      }
      this.startCell[0] = 1;
   }

   final void runStageIntro() {
      // counters[0] counts down once per call. At 0 to 3 a name is shown, and at 4 to 7 the
      // stage's effect is drawn.
      switch(this.counters[0]) {
      case 0:
      case 1:
      case 2:
      case 3:
         // The index subtracts areaIndex / 4, so areaIndex 0 to 3 picks its own entry and
         // areaIndex 4 also picks entry 3.
         showMessage((new String[]{"\u9752\u9f99", "\u706b\u9f99", "\u6d77\u9f99", "\u66b4\u9f99"})[areaIndex - areaIndex / 4]);
         break;
      case 4:
      case 5:
      case 6:
      case 7:
         if(areaIndex == 2) {
            drawChain(1);
            drawChain(2);
            break;
         }
         drawStageActor(0);
         break;
      default:
         break;
      }

      // When the countdown reaches 0, areaIndex 4 moves on to scene 101 and every other
      // areaIndex resumes play with the normal frame delay. The counter then drops to -1, so
      // neither branch repeats on the next call.
      if(this.counters[0] == 0) {
         if(areaIndex == 4) {
            setNextScene(101);
         } else {
            subState = 200;
            this.frameDelay = this.baseFrameDelay;
         }
      }

      --this.counters[0];
   }

   final void drawSpritePair(int x, int y) {
      // Both sprites are drawn at the same point, with the second drawn over the first.
      drawSprite(this.dragonFrames[1], x, y);
      drawSprite(this.dragonFrames[2], x, y);
   }

   final void drawStageActor(int unused) {
      // The argument is not used. Only areas 0, 1 and 4 draw anything, placing the
      // sprite pair at the stage actor's position offset by originX on both axes.
      switch(this.areaIndex) {
      case 0:
         this.drawSpritePair(this.originX + this.actors[1].x, this.originX + this.actors[1].y);
         return;
      case 1:
         this.drawSpritePair(this.originX + this.actors[1].x, this.originX + this.actors[1].y);
         return;
      case 4:
         this.drawSpritePair(this.originX + this.actors[1].x, this.originX + this.actors[1].y);
         break;
      default:
         break;
      }

   }

	/*
	 * Runs per-tick movement, attacks and staged screen painting for a full-screen game canvas, and
	 * loads enemy images on demand from one packed resource. Enemies 1 and 2 each have a mode in
	 * enemyModes: 0 follows a fixed or bouncing diagonal path, and 1 charges along a velocity held in
	 * chargeDx and chargeDy. The paint routines pick what to draw from counters[0]. Helpers such as
	 * setNextScene and pause talk to the main loop through subState, counters and frameDelay. Many
	 * methods share the auxValues array as temporary storage, so no value in it lasts from one call to
	 * the next.
	 */

    /**
     * Draws a jittering chain from a fixed anchor to the actor. actor must be 1 or 2, which picks
     * anchor x 45 or 67 at y 25. delta is a quarter of the anchor-to-actor offset, so the links
     * sit at 0, 1/4, 1/2, 3/4 and the full distance. For example, anchor x 45 and actor x 85 give
     * delta 10 and links at 45, 55, 65 (randomly nudged), 75 and 85. Each link is drawn normal and
     * mirrored.
     */
    final void drawChain(int actor) {
        int[] delta = new int[2];
        int[] base = {45, 67};
        delta[0] = (actors[actor].x - base[actor - 1]) / 4;
        delta[1] = (actors[actor].y - 25) / 4;
        dragonFrames[5].drawNormal(graphics, originX + base[actor - 1], originY + 25);
        dragonFrames[5].drawMirrored(graphics, originX + base[actor - 1], originY + 25);
        dragonFrames[5].drawNormal(graphics, originX + actors[actor].x - delta[0] * 3, originY + actors[actor].y - delta[1] * 3);
        dragonFrames[5].drawMirrored(graphics, originX + actors[actor].x - delta[0] * 3, originY + actors[actor].y - delta[1] * 3);
        dragonFrames[5].drawNormal(graphics, originX + actors[actor].x - delta[0] * 2 + randomRange(-2, 3), originY + actors[actor].y - delta[1] * 2 + randomRange(-2, 3));
        dragonFrames[5].drawMirrored(graphics, originX + actors[actor].x - delta[0] * 2 + randomRange(-2, 3), originY + actors[actor].y - delta[1] * 2 + randomRange(-2, 3));
        dragonFrames[5].drawNormal(graphics, originX + actors[actor].x - delta[0], originY + actors[actor].y - delta[1]);
        dragonFrames[5].drawMirrored(graphics, originX + actors[actor].x - delta[0], originY + actors[actor].y - delta[1]);
        dragonFrames[4].drawNormal(graphics, originX + actors[actor].x, originY + actors[actor].y);
        dragonFrames[4].drawMirrored(graphics, originX + actors[actor].x, originY + actors[actor].y);
    }

    /**
     * Steps actor 1 three units toward the player, then flips bossFrame between 0 and 1 while
     * animPhase is positive. Values of bossFrame other than 0 and 1 are left alone.
     */
    final void updateChasingBoss() {
        moveActor(1, 3, directionTowardPlayer(1));
        if (animPhase > 0) {
            switch (bossFrame) {
                case 0:
                    bossFrame = 1;
                    return;
                case 1:
                    bossFrame = 0;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * In mode 0 the boss zig-zags inside x 16..96, y 20..39 using directions 4 (up-left), 5
     * (up-right), 6 (down-left) and 7 (down-right), each moving 4 across and 6 down or up. Near a
     * wall it turns instead of moving that tick. Turning to a downward direction sets bossFrame 1,
     * and turning upward sets bossFrame 0.
     */
    final void updateBoss() {
        switch (enemyModes[0]) {
            case 0:
                switch (actors[1].direction) {
                    case 4:
                        if (actors[1].x - 4 < 16) {
                            actors[1].direction = 7;
                            bossFrame = 1;
                        } else if (actors[1].y - 6 < 20) {
                            actors[1].direction = 6;
                            bossFrame = 1;
                        } else {
                            actors[1].x -= 4;
                            actors[1].y -= 6;
                        }
                        break;
                    case 5:
                        actors[1].facing = 0;
                        if (actors[1].x + 4 > 96) {
                            actors[1].direction = 6;
                            bossFrame = 1;
                        } else if (actors[1].y - 6 < 20) {
                            actors[1].direction = 7;
                            bossFrame = 1;
                        } else {
                            actors[1].x += 4;
                            actors[1].y -= 6;
                        }
                        break;
                    case 6:
                        actors[1].facing = 1;
                        if (actors[1].x - 4 < 16) {
                            actors[1].direction = 5;
                            bossFrame = 0;
                        } else if (actors[1].y + 6 > 39) {
                            actors[1].direction = 4;
                            bossFrame = 0;
                        } else {
                            actors[1].x -= 4;
                            actors[1].y += 6;
                        }
                        break;
                    case 7:
                        if (actors[1].x + 4 > 96) {
                            actors[1].direction = 4;
                            bossFrame = 0;
                        } else if (actors[1].y + 6 > 39) {
                            actors[1].direction = 5;
                            bossFrame = 0;
                        } else {
                            actors[1].x += 4;
                            actors[1].y += 6;
                        }
                        break;
                }
                // Starts a charge from the upper band when the boss is within 30 of the player on
                // x. auxValues[2] is the distance over 10, so the charge covers the gap in about ten
                // ticks. For example, an offset of (30, 40) gives distance 50, auxValues[2] 5 and
                // velocity (6, 8). A distance under 10 makes auxValues[2] 0, so the boss stays in
                // mode 0 rather than divide by zero.
                if (actors[1].y < 30 && chance(15) && isWithin(actors[0].x, actors[1].x, 30)) {
                    enemyModes[0] = 1;
                    auxValues[2] = integerSqrt((actors[0].x - actors[1].x) * (actors[0].x - actors[1].x) + (actors[0].y - actors[1].y) * (actors[0].y - actors[1].y)) / 10;
                    if (auxValues[2] > 0) {
                        chargeDx[0] = (actors[0].x - actors[1].x) / auxValues[2];
                        chargeDy[0] = (actors[0].y - actors[1].y) / auxValues[2];
                        bossFrame = 1;
                    } else {
                        enemyModes[0] = 0;
                    }
                }
                // Fires a three-way spread of type-21 shots from the boss, with dx 0, -4 and 4 and
                // dy 8. Only shots[0] is checked for being free, but all three slots are
                // overwritten.
                if (shots[0].active == 0 && chance(10)) {
                    auxValues[3] = 0;
                    while (auxValues[3] < 3) {
                        shots[auxValues[3]].kind = 21;
                        shots[auxValues[3]].active = 1;
                        shots[auxValues[3]].x = actors[1].x;
                        shots[auxValues[3]].y = actors[1].y;
                        shots[auxValues[3]].dy = 8;
                        auxValues[3]++;
                    }
                    shots[0].dx = 0;
                    shots[1].dx = -4;
                    shots[2].dx = 4;
                    return;
                }
                return;
            case 1:
                // Charge mode. Going past y 100 reverses the vertical velocity and drops the
                // horizontal one, so the boss climbs straight back. Going above y 20 or outside x
                // 20..90 ends the charge and picks a new upward direction. The velocity is still
                // applied on the tick the charge turns or ends.
                if (actors[1].y + chargeDy[0] > 100) {
                    chargeDy[0] *= -1;
                    chargeDx[0] = 0;
                    bossFrame = 0;
                } else if (actors[1].y + chargeDy[0] < 20 || actors[1].x < 20 || actors[1].x > 90) {
                    bossFrame = 0;
                    enemyModes[0] = 0;
                    actors[1].direction = 4 + randomRange(0, 2);
                }
                actors[1].x += chargeDx[0];
                actors[1].y += chargeDy[0];
                return;
            default:
                return;
        }
    }

    /**
     * Drives enemy 1 or 2. Its enemyModes, pathSteps and chargeDx/chargeDy entries are indexed by actor
     * - 1.
     */
    final void updateChainedBoss(int actor) {
        switch (enemyModes[actor - 1]) {
            case 0:
                // Each row is a 16-step path per enemy, with each direction used twice in a row.
                // Every row holds four of each direction, so the x and y steps cancel and the
                // enemy ends where the loop began.
                int[][] pathDirections = {{6, 6, 4, 4, 5, 5, 7, 7, 7, 7, 5, 5, 4, 4, 6, 6}, {5, 5, 7, 7, 6, 6, 4, 4, 4, 4, 6, 6, 7, 7, 5, 5}};
                actors[actor].direction = pathDirections[actor - 1][pathSteps[actor - 1]];
                switch (actors[actor].direction) {
                    case 4:
                        actors[actor].x -= 4;
                        actors[actor].y -= 6;
                        break;
                    case 5:
                        actors[actor].x += 4;
                        actors[actor].y -= 6;
                        break;
                    case 6:
                        actors[actor].x -= 4;
                        actors[actor].y += 6;
                        break;
                    case 7:
                        actors[actor].x += 4;
                        actors[actor].y += 6;
                        break;
                }
                // At the end of each loop there is a chance(30) of charging at the player. The
                // distance is split into steps of about 8, so the enemy reaches the player in
                // roughly eight ticks. A distance under 8 cancels the charge so it never divides
                // by zero.
                if (++pathSteps[actor - 1] == 16) {
                    pathSteps[actor - 1] = 0;
                    if (chance(30)) {
                        enemyModes[actor - 1] = 1;
                        auxValues[2] = integerSqrt((actors[0].x - actors[actor].x) * (actors[0].x - actors[actor].x) + (actors[0].y - actors[actor].y) * (actors[0].y - actors[actor].y)) / 8;
                        if (auxValues[2] > 0) {
                            chargeDx[actor - 1] = (actors[0].x - actors[actor].x) / auxValues[2];
                            chargeDy[actor - 1] = (actors[0].y - actors[actor].y) / auxValues[2];
                            return;
                        } else {
                            enemyModes[actor - 1] = 0;
                            return;
                        }
                    }
                    return;
                }
                // On every fourth step of the path, the enemy fires if its own shot slot is free.
                if (pathSteps[actor - 1] % 4 == 0 && shots[actor - 1].active == 0) {
                    spawnProjectile(actor);
                    return;
                }
                return;
            case 1:
                // Hitting the bottom or a side while charging reverses both velocity parts,
                // without moving that tick. Crossing above y 30 ends the charge and restarts the
                // path at step 0 from the current spot, so the loop's start point drifts.
                if (actors[actor].y + chargeDy[actor - 1] > 100 || actors[actor].x + chargeDx[actor - 1] < 5 || actors[actor].x + chargeDx[actor - 1] > 107) {
                    chargeDy[actor - 1] *= -1;
                    chargeDx[actor - 1] *= -1;
                    return;
                } else if (actors[actor].y + chargeDy[actor - 1] < 30) {
                    enemyModes[actor - 1] = 0;
                    return;
                } else {
                    actors[actor].x += chargeDx[actor - 1];
                    actors[actor].y += chargeDy[actor - 1];
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Velocity is reflected before the move, so actor 1 bounces inside x 16..108 and y 32..96 as
     * long as one step fits within that margin.
     */
    final void updateBouncing() {
        if (actors[1].x + chargeDx[0] < 16 || actors[1].x + chargeDx[0] > 108) {
            chargeDx[0] *= -1;
        }
        if (actors[1].y + chargeDy[0] < 32 || actors[1].y + chargeDy[0] > 96) {
            chargeDy[0] *= -1;
        }
        actors[1].x += chargeDx[0];
        actors[1].y += chargeDy[0];
        if (animPhase > 0) {
            switch (bossFrame) {
                case 0:
                    bossFrame = 1;
                    break;
                case 1:
                    bossFrame = 0;
                    break;
            }
        }
        if (stageHp[3] / actors[1].hp > 1 && shots[0].active == 0 && chance(10)) {
            spawnProjectile(1);
        }
    }

    /**
     * Paints one step of a reward sequence picked by counters[0] on a white screen (16777215 is
     * 0xFFFFFF). The player is hidden from step 10 onward.
     */
    final void paintStageReward() {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, canvasWidth, screenHeight);
        if (counters[0] < 10) {
            drawPlayer();
        }
        switch (counters[0]) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // areaIndex - areaIndex / 4 equals areaIndex for 0..3 and equals 3 for 4. Index
                // 3 is drawn once, plain, while the others go through drawSprite's
                // normal-plus-transformed pair. Each step lowers the sprite by 2 from 30 above the
                // player.
                if (areaIndex - areaIndex / 4 == 3) {
                    dragonHeartFrames[areaIndex - areaIndex / 4].drawNormal(graphics, originX + actors[0].x - 1 + animPhase, originY + actors[0].y - 30 + counters[0] * 2);
                    return;
                } else {
                    drawSprite(dragonHeartFrames[areaIndex - areaIndex / 4], originX + actors[0].x - 1 + animPhase, originY + actors[0].y - 30 + counters[0] * 2);
                    return;
                }
            case 10:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, canvasWidth, screenHeight);
                // Sets frameDelay, the pause length pause() sleeps for, to 800 for this blank
                // frame.
                frameDelay = 800;
                return;
            case 11:
                frameDelay = 1300;
                drawFrame(-4, 97 - lineHeight, 115, 128 - lineHeight);
                // The caption is picked by areaIndex, and areaIndex 4 or higher also sets
                // storySteps[0] to 10.
                if (areaIndex < 4) {
                    String[] names = {"\u9752\u9f99\u5fc3", "\u706b\u9f99\u5fc3", "\u6d77\u9f99\u5fc3"};
                    drawColoredText(graphics, originX + 56, originY - lineHeight + 107, names[areaIndex], 16777215, Graphics.TOP | Graphics.HCENTER);
                    return;
                } else {
                    drawColoredText(graphics, originX + 56, originY - lineHeight + 107, "\u8bc5\u5492\u89e3\u9664", 16777215, Graphics.TOP | Graphics.HCENTER);
                    storySteps[0] = 10;
                    return;
                }
            case 12:
                specialStage = 0;
                switch (areaIndex) {
                    case 0:
                        // Area 0 marks equipment[4] and hands off to scene 100 through
                        // setNextScene.
                        equipment[4] = 1;
                        setNextScene(100);
                        break;
                    case 1:
                    case 2:
                        equipment[4 + areaIndex] = 1;
                        // When all three entries equipment[4..6] are set, storySteps[0] becomes 6 before
                        // the level reloads.
                        if (equipment[4] > 0 && equipment[5] > 0 && equipment[6] > 0) {
                            storySteps[0] = 6;
                        }
                        loadLevel();
                        resetState();
                        break;
                    // Places the player at (40, 86) facing direction 1, sets subState 153 and
                    // restarts counters[0].
                    case 4:
                        actors[1].state = 0;
                        actors[0].x = 40;
                        actors[0].y = 86;
                        actors[0].direction = 1;
                        subState = 153;
                        counters[0] = 0;
                        frameDelay = 400;
                        break;
                }
                // Snaps the player to the centre of a 16-pixel tile. For example, y 86 gives 86 >>
                // 4 = 5, and 5 * 16 + 8 = 88, while x 40 stays 40.
                actors[0].x = (actors[0].x >> 4) * 16 + 8;
                actors[0].y = (actors[0].y >> 4) * 16 + 8;
                actors[0].state = 0;
                restoreHealth();
                heroSpeed = 8;
                return;
            default:
                return;
        }
    }

    /**
     * Walks a marker through four waypoints: positions[0] holds the x values and positions[1] the
     * y values for counters[0] 1..4. Step 5 parks the marker at the last waypoint, and step 6
     * hands off to scene 60.
     */
    final void paintWaypointScene() {
        drawScreen(10);
        drawHud();
        int[][] positions = {{28, 34, 43, 51}, {17, 25, 34, 41}};
        switch (counters[0]) {
            case 1:
            case 2:
            case 3:
            case 4:
                enemyShotFrames[0].drawNormal(graphics, originX + positions[0][counters[0] - 1] - 6, originY + positions[1][counters[0] - 1] - 23);
                drawAt(positions[0][counters[0] - 1], positions[1][counters[0] - 1], 0);
                break;
            case 5:
                drawAt(positions[0][3], positions[1][3], 0);
                enemyShotFrames[0].drawNormal(graphics, originX + 54, originY + 60);
                break;
            case 6:
                setNextScene(60);
                break;
        }
        drawPlayer();
    }

    /**
     * Draws a bobbing group of sprites and two text lines. Unlike the other paint routines it
     * advances counters[0] itself, and after ten calls it resets the counter, sets screenState 2
     * and clears menuCursor[0] and record[2].
     */
    final void paintCredits() {
        enemyShotFrames[0].drawNormal(graphics, originX + 30, originY + 79 + animPhase * 2);
        heroBodyFrames[3].drawNormal(graphics, originX + 31, originY + 85 + animPhase * 2);
        heroHeadFrames[2].drawNormal(graphics, originX + 31, originY + 85 + animPhase * 2);
        drawAt(32, 103, animPhase);
        drawColoredText(graphics, originX + 56, originY + 12, "\u4f01\u5212:\u5f20\u4e09", 16777215, Graphics.TOP | Graphics.HCENTER);
        drawColoredText(graphics, originX + 56 + 0, originY + 12 + lineHeight + 0, "\u7a0b\u5e8f:\u5f20\u4e09", 16777215, Graphics.TOP | Graphics.HCENTER);
        if (++counters[0] == 10) {
            counters[0] = 0;
            screenState = 2;
            menuCursor[0] = 0;
            record[2] = 0;
        }
    }

    /**
     * Fires by weapon type equipment[1]. Type 2 uses whichever of the two hero shot slots is free.
     * Types 1 and 3 need ammo in playerStats[7] and then fall through to type 4's single slot 0.
     * Type 4 skips the ammo check, and spawnHeroShot does not charge it any ammo.
     */
    final void tryFire() {
        switch (equipment[1]) {
            case 0:
                return;
            case 2:
                if (playerStats[7] > 0) {
                    auxValues[3] = 0;
                    while (auxValues[3] < 2) {
                        if (heroShots[auxValues[3]].active == 0) {
                            spawnHeroShot(auxValues[3]);
                            return;
                        }
                        auxValues[3]++;
                    }
                    return;
                }
                return;
            case 1:
            case 3:
                if (playerStats[7] == 0) {
                    return;
                }
            case 4:
                if (heroShots[0].active == 0) {
                    spawnHeroShot(0);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Starts the effect at the player's position, nudged toward the facing direction: 0 is left 8
     * and up 3, 1 is right 8 and up 3, 2 is up 8 and 3 is down 8.
     */
    final void spawnHeroShot(int slot) {
        heroShots[slot].active = 1;
        heroShots[slot].kind = equipment[1];
        heroShots[slot].x = actors[0].x;
        heroShots[slot].y = actors[0].y;
        heroShots[slot].direction = actors[0].direction;
        switch (heroShots[slot].direction) {
            case 0:
                heroShots[slot].x -= 8;
                heroShots[slot].y -= 3;
                break;
            case 1:
                heroShots[slot].x += 8;
                heroShots[slot].y -= 3;
                break;
            case 2:
                heroShots[slot].y -= 8;
                break;
            case 3:
                heroShots[slot].y += 8;
                break;
        }
        if (equipment[1] != 4) {
            playerStats[7]--;
        }
    }

    final void drawAt(int x, int y, int unused) {
        drawSpritePair(originX + x, originY + y);
    }

    /**
     * Draws the sprite twice at the same point, once as is and once through drawTransformed with
     * argument 0.
     */
    final void drawSprite(SpriteImage s, int x, int y) {
        s.drawNormal(graphics, x, y);
        s.drawTransformed(graphics, x, y, 0);
    }

    /**
     * Sleeps for frameDelay milliseconds and then asks for a garbage collection. Any exception,
     * interruption included, is swallowed, so a frame just ends early.
     */
    private void pause() {
        try {
            Thread.sleep(frameDelay);
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Queues a change of scene by entering subState 202, storing the target in counters[1] and
     * shortening the frame delay to 300.
     */
    final void setNextScene(int scene) {
        subState = 202;
        auxValues[0] = 0;
        actions[2] = 1;
        counters[1] = scene;
        counters[2] = 0;
        frameDelay = 300;
    }

    final void paintPauseMenu() {
        drawScreen(10);
        drawHud();
        // The frame is 4.5 lines tall: (lineHeight << 2) + (lineHeight >> 1). A lineHeight of 12
        // gives 48 + 6 = 54, so the frame spans y 35..89.
        drawFrame(22, 35, 91, 35 + (lineHeight << 2) + (lineHeight >> 1));
        String[] names = {"\u7ee7\u7eed", "\u5e2e\u52a9", "\u8bbe\u7f6e", "\u9000\u51fa"};
        // The loop runs on the shared field loopIndex, which is left at 4 when it ends. The selected
        // entry is drawn in a colour other than white.
        for (loopIndex = 0; loopIndex < 4; loopIndex++) {
            drawColoredText(graphics, originX + 56, originY + 40 + loopIndex * lineHeight, names[loopIndex], menuCursor[0] == loopIndex ? 60924 : 16777215, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * On the first call, both 23-entry arrays are created. Later calls return at once for an index
     * whose image is already loaded.
     */
    final void loadMonsterImage(int index) {
        if (monsterImages == null) {
            monsterImages = new Image[23];
            monsterSpriteFrames = new SpriteImage[23];
        } else {
            if (monsterImages[index] != null) {
                return;
            }
        }
        // Each row gives the two grid values passed to SpriteImage.create and the byte offset of
        // that image inside /m.png. The null rows match the indexes the switch skips.
        int[][] data = new int[][]{{7, 7, 2264}, {7, 9, 2120}, null, null, null, null, {7, 5, 283}, {6, 11, 150}, {7, 11, 0}, {7, 11, 2402}, {11, 12, 1960}, {11, 8, 1803}, {8, 17, 1642}, {10, 15, 1475}, null, {5, 13, 1341}, {5, 13, 1206}, {10, 15, 1048}, null, {7, 19, 893}, {8, 17, 734}, {7, 10, 584}, {7, 15, 414}};
        try {
            switch (index) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 14:
                case 18:
                    break;
                default:
                    if (monsterImages[index] == null) {
                        // each image sits at an offset inside /m.png, preceded by its length as a big-endian int
                        input = getClass().getResourceAsStream("/m.png");
                        // Skips to the offset by reading one byte at a time, because the stream is
                        // opened anew for each image.
                        for (int skip = 0; skip < data[index][2]; skip++) {
                            input.read();
                        }
                        byte[] imageBytes = new byte[(input.read() & 255) << 24 | (input.read() & 255) << 16 | (input.read() & 255) << 8 | input.read() & 255];
                        input.read(imageBytes, 0, imageBytes.length);
                        monsterImages[index] = Image.createImage(imageBytes, 0, imageBytes.length);
                    }
                    monsterSpriteFrames[index] = SpriteImage.create(monsterImages[index], 0, 0, monsterImages[index].getWidth(), monsterImages[index].getHeight(), data[index][0], data[index][1]);
                    break;
            }
            input.close();
            input = null;
        } catch (Exception e) {
            // On failure only a message is printed, and monsterImages[index] stays null, so a later call
            // tries again.
            System.out.println(new StringBuffer().append(e).append(" isMonster").toString());
        }
    }

	/*
	 * Slices seven bundled PNG sheets into many SpriteImage tables, and provides small drawing, range,
	 * random and storage helpers for a full-screen game canvas. loadSprites must run before any sprite
	 * table is read, because every table is built there and unfilled slots stay null. The two Random
	 * objects are separate streams: chance draws from random and randomRange from rangeRandom. loadRecord and
	 * saveRecord both use the store field, opening the "s" record store and closing it within one
	 * call. A matching load needs an array of the same length as the one saved.
	 */
	/**
	 * Loads the sheets, then cuts each table from one sheet by calling SpriteImage.create with the
	 * source image and six ints. Any table index not assigned here keeps Java's default null, so
	 * drawing code must only use the indices filled below.
	 */
	private void loadSprites() {
		try {
			// If any createImage throws, the catch leaves that image field and every later one in
			// this list unassigned. The slicing below still runs with whatever images were set.
			logoImage = Image.createImage("/1_1.png");
			glyphImage = Image.createImage("/1_2.png");
			itemIconImage = Image.createImage("/i.png");
			terrainImage = Image.createImage("/2.png");
			dragonImage = Image.createImage("/4.png");
			fontImage = Image.createImage("/5.png");
			frameImage = Image.createImage("/6.png");
		} catch (Exception ex) {
		}
		// There are 52 slots, but indices 30, 31 and 37 to 39 are never assigned and stay null.
		terrainFrames = new SpriteImage[52];
		terrainFrames[0] = SpriteImage.create(terrainImage, 32, 48, 16, 16, 0, 0);
		terrainFrames[1] = SpriteImage.create(terrainImage, 64, 48, 16, 16, 0, 0);
		terrainFrames[2] = SpriteImage.create(terrainImage, 64, 16, 16, 16, 0, 0);
		terrainFrames[3] = SpriteImage.create(terrainImage, 112, 32, 16, 16, 0, 0);
		terrainFrames[4] = SpriteImage.create(terrainImage, 105, 75, 6, 5, 0, 0);
		terrainFrames[5] = SpriteImage.create(terrainImage, 0, 32, 16, 16, 0, 0);
		terrainFrames[6] = SpriteImage.create(terrainImage, 48, 32, 16, 16, 0, 0);
		terrainFrames[7] = SpriteImage.create(terrainImage, 80, 32, 16, 16, 0, 0);
		terrainFrames[8] = SpriteImage.create(terrainImage, 96, 32, 16, 16, 0, 0);
		terrainFrames[9] = SpriteImage.create(terrainImage, 112, 16, 16, 16, 0, 0);
		terrainFrames[10] = SpriteImage.create(terrainImage, 96, 65, 16, 6, 0, 0);
		terrainFrames[11] = SpriteImage.create(terrainImage, 64, 32, 16, 16, 0, 0);
		terrainFrames[12] = SpriteImage.create(terrainImage, 121, 72, 5, 5, 0, 0);
		terrainFrames[13] = SpriteImage.create(terrainImage, 80, 0, 16, 16, 0, 0);
		terrainFrames[14] = SpriteImage.create(terrainImage, 96, 72, 8, 10, 0, -6);
		terrainFrames[15] = SpriteImage.create(terrainImage, 112, 48, 8, 16, 0, 0);
		terrainFrames[16] = SpriteImage.create(terrainImage, 112, 0, 16, 16, 0, 0);
		terrainFrames[17] = SpriteImage.create(terrainImage, 96, 54, 16, 8, 0, 0);
		terrainFrames[18] = SpriteImage.create(terrainImage, 96, 49, 16, 3, 0, -13);
		terrainFrames[19] = SpriteImage.create(terrainImage, 0, 48, 16, 16, 0, 0);
		terrainFrames[20] = SpriteImage.create(terrainImage, 113, 65, 7, 10, 0, 0);
		terrainFrames[21] = SpriteImage.create(terrainImage, 64, 0, 16, 16, 0, 0);
		terrainFrames[22] = SpriteImage.create(terrainImage, 121, 67, 5, 3, 0, -13);
		terrainFrames[23] = SpriteImage.create(terrainImage, 120, 48, 8, 16, 0, 0);
		terrainFrames[24] = SpriteImage.create(terrainImage, 48, 0, 16, 16, 0, 0);
		terrainFrames[25] = SpriteImage.create(terrainImage, 48, 48, 16, 16, 0, 0);
		terrainFrames[26] = SpriteImage.create(terrainImage, 96, 0, 16, 16, 0, 0);
		terrainFrames[27] = SpriteImage.create(terrainImage, 32, 32, 16, 16, 0, 0);
		terrainFrames[28] = SpriteImage.create(terrainImage, 96, 16, 16, 16, 0, 0);
		terrainFrames[29] = SpriteImage.create(terrainImage, 80, 48, 16, 16, 0, 0);
		// The index jumps from 29 to 32, so slots 30 and 31 remain null.
		terrainFrames[32] = SpriteImage.create(terrainImage, 80, 16, 16, 16, 0, 0);
		terrainFrames[33] = SpriteImage.create(terrainImage, 16, 32, 16, 16, 0, 0);
		terrainFrames[34] = SpriteImage.create(terrainImage, 48, 16, 16, 16, 0, 0);
		terrainFrames[35] = SpriteImage.create(terrainImage, 113, 78, 2, 2, 0, 0);
		terrainFrames[36] = SpriteImage.create(terrainImage, 117, 78, 2, 2, 0, 0);
		// The index jumps from 36 to 40, so slots 37 to 39 remain null.
		terrainFrames[40] = SpriteImage.create(terrainImage, 16, 16, 16, 16, 0, 0);
		terrainFrames[41] = SpriteImage.create(terrainImage, 0, 64, 16, 19, 0, 0);
		terrainFrames[42] = SpriteImage.create(terrainImage, 38, 64, 16, 19, 0, 3);
		terrainFrames[43] = SpriteImage.create(terrainImage, 18, 65, 18, 16, 0, 0);
		terrainFrames[44] = SpriteImage.create(terrainImage, 76, 64, 19, 19, 0, 0);
		terrainFrames[45] = SpriteImage.create(terrainImage, 56, 64, 19, 19, 0, 3);
		terrainFrames[46] = SpriteImage.create(terrainImage, 32, 16, 16, 16, 0, 0);
		terrainFrames[47] = SpriteImage.create(terrainImage, 0, 16, 16, 16, 0, 0);
		terrainFrames[48] = SpriteImage.create(terrainImage, 16, 0, 16, 16, 0, 0);
		terrainFrames[49] = SpriteImage.create(terrainImage, 32, 0, 16, 16, 0, 0);
		terrainFrames[50] = SpriteImage.create(terrainImage, 0, 0, 16, 16, 0, 0);
		terrainFrames[51] = SpriteImage.create(terrainImage, 16, 48, 16, 16, 0, 0);
		// Only indices 1, 2, 4 and 5 are filled, so dragonFrames[0] and dragonFrames[3] are
		// null.
		dragonFrames = new SpriteImage[6];
		dragonFrames[1] = SpriteImage.create(dragonImage, 0, 0, 12, 16, 12, 19);
		dragonFrames[2] = SpriteImage.create(dragonImage, 12, 0, 13, 12, 13, 3);
		dragonFrames[4] = SpriteImage.create(dragonImage, 25, 0, 7, 19, 6, 9);
		dragonFrames[5] = SpriteImage.create(dragonImage, 32, 0, 7, 14, 6, 6);
		// Indices 5 and 13 of the 25 are skipped and stay null. All the other entries are cut from
		// fontImage.
		uiFrames = new SpriteImage[25];
		uiFrames[0] = SpriteImage.create(fontImage, 8, 0, 23, 11, 0, 3);
		uiFrames[1] = SpriteImage.create(fontImage, 52, 0, 19, 12, 0, 3);
		uiFrames[2] = SpriteImage.create(fontImage, 31, 0, 21, 12, 0, 3);
		uiFrames[3] = SpriteImage.create(fontImage, 71, 0, 19, 12, 0, 3);
		uiFrames[4] = SpriteImage.create(fontImage, 90, 0, 12, 12, 0, 0);
		uiFrames[6] = SpriteImage.create(fontImage, 0, 46, 9, 5, 2, 0);
		uiFrames[7] = SpriteImage.create(fontImage, 30, 45, 9, 5, 0, 0);
		uiFrames[8] = SpriteImage.create(fontImage, 104, 2, 2, 2, 0, 0);
		uiFrames[9] = SpriteImage.create(fontImage, 102, 2, 2, 2, 0, 0);
		uiFrames[10] = SpriteImage.create(fontImage, 104, 0, 2, 2, 0, 0);
		uiFrames[11] = SpriteImage.create(fontImage, 102, 0, 2, 2, 0, 0);
		uiFrames[12] = SpriteImage.create(fontImage, 3, 0, 5, 10, 0, 0);
		uiFrames[14] = SpriteImage.create(fontImage, 99, 12, 16, 8, 0, 1);
		uiFrames[15] = SpriteImage.create(fontImage, 126, 14, 5, 5, 0, 0);
		uiFrames[16] = SpriteImage.create(fontImage, 70, 45, 5, 5, 0, 0);
		uiFrames[17] = SpriteImage.create(fontImage, 19, 12, 16, 7, 0, 0);
		uiFrames[18] = SpriteImage.create(fontImage, 67, 12, 16, 8, 0, 1);
		uiFrames[19] = SpriteImage.create(fontImage, 51, 12, 16, 8, 0, 1);
		uiFrames[20] = SpriteImage.create(fontImage, 83, 12, 16, 8, 0, 1);
		uiFrames[21] = SpriteImage.create(fontImage, 9, 46, 5, 5, 0, 0);
		uiFrames[22] = SpriteImage.create(fontImage, 35, 12, 16, 8, 0, 1);
		uiFrames[23] = SpriteImage.create(fontImage, 3, 11, 16, 8, 0, 1);
		uiFrames[24] = SpriteImage.create(fontImage, 111, 41, 3, 7, 0, 0);
		// Indices 3, 4, 16 and 20 of the 26 are never assigned. Some entries here pass negative
		// values in the last two arguments.
		mapPropFrames = new SpriteImage[26];
		mapPropFrames[0] = SpriteImage.create(fontImage, 16, 19, 8, 16, 0, 0);
		mapPropFrames[1] = SpriteImage.create(fontImage, 60, 20, 15, 15, -1, -1);
		mapPropFrames[2] = SpriteImage.create(fontImage, 16, 35, 14, 16, -2, 0);
		mapPropFrames[5] = SpriteImage.create(fontImage, 115, 11, 11, 8, -2, -8);
		mapPropFrames[6] = SpriteImage.create(fontImage, 75, 36, 16, 15, 0, -1);
		mapPropFrames[7] = SpriteImage.create(fontImage, 99, 20, 8, 15, 0, -1);
		mapPropFrames[8] = SpriteImage.create(fontImage, 91, 35, 8, 16, 0, 0);
		mapPropFrames[9] = SpriteImage.create(fontImage, 116, 0, 11, 11, 0, 0);
		mapPropFrames[10] = SpriteImage.create(fontImage, 107, 41, 4, 10, -4, -2);
		mapPropFrames[11] = SpriteImage.create(fontImage, 91, 20, 8, 16, 0, 0);
		mapPropFrames[12] = SpriteImage.create(fontImage, 75, 20, 16, 16, 0, 0);
		mapPropFrames[13] = SpriteImage.create(fontImage, 0, 19, 16, 24, 16, 8);
		mapPropFrames[14] = SpriteImage.create(fontImage, 99, 35, 8, 14, 0, -2);
		mapPropFrames[15] = SpriteImage.create(fontImage, 43, 36, 16, 12, 0, -3);
		mapPropFrames[17] = SpriteImage.create(fontImage, 115, 19, 16, 32, 16, 16);
		mapPropFrames[18] = SpriteImage.create(fontImage, 106, 0, 10, 9, -3, -4);
		mapPropFrames[19] = SpriteImage.create(fontImage, 59, 36, 16, 9, 0, -5);
		mapPropFrames[21] = SpriteImage.create(fontImage, 44, 20, 16, 16, 0, 0);
		mapPropFrames[22] = SpriteImage.create(fontImage, 32, 20, 12, 11, -2, -5);
		mapPropFrames[23] = SpriteImage.create(fontImage, 107, 20, 8, 21, 0, 5);
		mapPropFrames[24] = SpriteImage.create(fontImage, 24, 19, 8, 16, 0, 0);
		mapPropFrames[25] = SpriteImage.create(fontImage, 32, 31, 7, 13, -1, -2);
		// All four slots are filled from fontImage. Unlike the sparse tables, any index 0 to 3 is
		// usable.
		heroShotFrames = new SpriteImage[4];
		heroShotFrames[0] = SpriteImage.create(fontImage, 39, 48, 15, 3, 3, 1);
		heroShotFrames[1] = SpriteImage.create(fontImage, 55, 48, 15, 3, 11, 1);
		heroShotFrames[2] = SpriteImage.create(fontImage, 0, 0, 3, 15, 1, 4);
		heroShotFrames[3] = SpriteImage.create(fontImage, 39, 31, 3, 15, 1, 11);
		// Only 5 of the 20 slots are filled (5, 7, 9, 15 and 19), so any other index yields null.
		gemFrames = new SpriteImage[20];
		gemFrames[5] = SpriteImage.create(glyphImage, 46, 0, 7, 7, 0, 0);
		gemFrames[7] = SpriteImage.create(glyphImage, 58, 0, 7, 7, 1, 1);
		gemFrames[9] = SpriteImage.create(glyphImage, 71, 0, 8, 8, 0, 0);
		gemFrames[15] = SpriteImage.create(glyphImage, 64, 0, 7, 7, -1, 0);
		gemFrames[19] = SpriteImage.create(glyphImage, 52, 0, 7, 7, 1, 1);
		// Slots 4 and 8 are left null. The rest are cut from logoImage (/1_1.png).
		tileFrames = new SpriteImage[12];
		tileFrames[0] = SpriteImage.create(logoImage, 42, 0, 8, 16, 0, 0);
		tileFrames[1] = SpriteImage.create(logoImage, 12, 0, 8, 16, 0, 0);
		tileFrames[2] = SpriteImage.create(logoImage, 48, 16, 6, 8, -2, -4);
		tileFrames[3] = SpriteImage.create(logoImage, 28, 16, 7, 6, -1, -10);
		tileFrames[5] = SpriteImage.create(logoImage, 12, 16, 16, 10, 0, -6);
		tileFrames[6] = SpriteImage.create(logoImage, 28, 0, 7, 16, -1, 0);
		tileFrames[7] = SpriteImage.create(logoImage, 20, 0, 8, 16, 0, 0);
		tileFrames[9] = SpriteImage.create(logoImage, 35, 0, 7, 13, -1, 2);
		tileFrames[10] = SpriteImage.create(logoImage, 42, 17, 6, 6, -5, -2);
		tileFrames[11] = SpriteImage.create(logoImage, 50, 0, 8, 16, 0, 0);
		// Eleven cuts along the top row of glyphImage. Each x advances by 4 while the width
		// argument is 5, so neighbouring regions share one column. The step from 36 to 41 is the
		// only step of 5.
		digitFrames = new SpriteImage[11];
		digitFrames[0] = SpriteImage.create(glyphImage, 0, 0, 5, 7, 0, 0);
		digitFrames[1] = SpriteImage.create(glyphImage, 4, 0, 5, 7, 0, 0);
		digitFrames[2] = SpriteImage.create(glyphImage, 8, 0, 5, 7, 0, 0);
		digitFrames[3] = SpriteImage.create(glyphImage, 12, 0, 5, 7, 0, 0);
		digitFrames[4] = SpriteImage.create(glyphImage, 16, 0, 5, 7, 0, 0);
		digitFrames[5] = SpriteImage.create(glyphImage, 20, 0, 5, 7, 0, 0);
		digitFrames[6] = SpriteImage.create(glyphImage, 24, 0, 5, 7, 0, 0);
		digitFrames[7] = SpriteImage.create(glyphImage, 28, 0, 5, 7, 0, 0);
		digitFrames[8] = SpriteImage.create(glyphImage, 32, 0, 5, 7, 0, 0);
		digitFrames[9] = SpriteImage.create(glyphImage, 36, 0, 5, 7, 0, 0);
		digitFrames[10] = SpriteImage.create(glyphImage, 41, 0, 5, 7, 0, 0);
		// Only even indices 0, 2 and 4 are filled. Slots 1 and 3 are null.
		doorFrames = new SpriteImage[5];
		doorFrames[0] = SpriteImage.create(logoImage, 1, 13, 5, 11, -3, 2);
		doorFrames[2] = SpriteImage.create(logoImage, 54, 17, 8, 9, -4, 2);
		doorFrames[4] = SpriteImage.create(logoImage, 58, 0, 5, 17, -6, 3);
		// The 21 regions run side by side along itemIconImage with no gaps: each x equals the
		// previous x plus the previous width. For example, 72 + 9 = 81, then 81 + 4 = 85, and so
		// on up to 127.
		itemIconFrames = new SpriteImage[21];
		itemIconFrames[0] = SpriteImage.create(itemIconImage, 0, 0, 9, 10, 0, 0);
		itemIconFrames[1] = SpriteImage.create(itemIconImage, 9, 0, 9, 10, 0, 0);
		itemIconFrames[2] = SpriteImage.create(itemIconImage, 18, 0, 9, 10, 0, 0);
		itemIconFrames[3] = SpriteImage.create(itemIconImage, 27, 0, 9, 10, 0, 0);
		itemIconFrames[4] = SpriteImage.create(itemIconImage, 36, 0, 9, 10, 0, 0);
		itemIconFrames[5] = SpriteImage.create(itemIconImage, 45, 0, 9, 10, 0, 0);
		itemIconFrames[6] = SpriteImage.create(itemIconImage, 54, 0, 9, 10, 0, 0);
		itemIconFrames[7] = SpriteImage.create(itemIconImage, 63, 0, 9, 10, 0, 0);
		itemIconFrames[8] = SpriteImage.create(itemIconImage, 72, 0, 9, 10, 0, 0);
		itemIconFrames[9] = SpriteImage.create(itemIconImage, 81, 0, 4, 10, 0, 0);
		itemIconFrames[10] = SpriteImage.create(itemIconImage, 85, 0, 5, 10, 0, 0);
		itemIconFrames[11] = SpriteImage.create(itemIconImage, 90, 0, 5, 10, 0, 0);
		itemIconFrames[12] = SpriteImage.create(itemIconImage, 95, 0, 5, 10, 0, 0);
		itemIconFrames[13] = SpriteImage.create(itemIconImage, 100, 0, 3, 10, -2, 0);
		itemIconFrames[14] = SpriteImage.create(itemIconImage, 103, 0, 4, 10, -1, 0);
		itemIconFrames[15] = SpriteImage.create(itemIconImage, 107, 0, 4, 10, -1, 0);
		itemIconFrames[16] = SpriteImage.create(itemIconImage, 111, 0, 3, 10, -2, 0);
		itemIconFrames[17] = SpriteImage.create(itemIconImage, 114, 0, 3, 10, -2, 0);
		itemIconFrames[18] = SpriteImage.create(itemIconImage, 117, 0, 5, 10, 0, 0);
		itemIconFrames[19] = SpriteImage.create(itemIconImage, 122, 0, 5, 10, 0, 0);
		itemIconFrames[20] = SpriteImage.create(itemIconImage, 127, 0, 5, 10, 0, 0);
		// All four slots are filled from logoImage (/1_1.png), each with non-zero values in the last two
		// arguments.
		dragonHeartFrames = new SpriteImage[4];
		dragonHeartFrames[0] = SpriteImage.create(logoImage, 6, 0, 6, 13, 7, 7);
		dragonHeartFrames[1] = SpriteImage.create(logoImage, 6, 13, 6, 11, 6, 7);
		dragonHeartFrames[2] = SpriteImage.create(logoImage, 0, 0, 6, 13, 6, 7);
		dragonHeartFrames[3] = SpriteImage.create(logoImage, 35, 13, 7, 12, 3, 7);
		// Entries 12 to 14 reuse the same region (0, 76, 25, 27) and differ only in the last two
		// arguments. Entries 15 to 17 do the same with region (0, 50, 23, 26).
		heroBodyFrames = new SpriteImage[18];
		heroBodyFrames[0] = SpriteImage.create(frameImage, 47, 24, 17, 16, 8, 8);
		heroBodyFrames[1] = SpriteImage.create(frameImage, 44, 81, 17, 16, 8, 8);
		heroBodyFrames[2] = SpriteImage.create(frameImage, 26, 82, 18, 16, 9, 8);
		heroBodyFrames[3] = SpriteImage.create(frameImage, 91, 24, 17, 16, 9, 8);
		heroBodyFrames[4] = SpriteImage.create(frameImage, 29, 26, 18, 16, 9, 8);
		heroBodyFrames[5] = SpriteImage.create(frameImage, 90, 40, 17, 16, 9, 8);
		heroBodyFrames[6] = SpriteImage.create(frameImage, 0, 0, 21, 28, 7, 20);
		heroBodyFrames[7] = SpriteImage.create(frameImage, 46, 0, 23, 24, 21, 16);
		heroBodyFrames[8] = SpriteImage.create(frameImage, 21, 0, 25, 26, 12, 17);
		heroBodyFrames[9] = SpriteImage.create(frameImage, 90, 0, 31, 24, 17, 21);
		heroBodyFrames[10] = SpriteImage.create(frameImage, 69, 0, 21, 31, 7, 26);
		heroBodyFrames[11] = SpriteImage.create(frameImage, 0, 28, 29, 22, 14, 6);
		heroBodyFrames[12] = SpriteImage.create(frameImage, 0, 76, 25, 27, 37, 17);
		heroBodyFrames[13] = SpriteImage.create(frameImage, 0, 76, 25, 27, 16, 32);
		heroBodyFrames[14] = SpriteImage.create(frameImage, 0, 76, 25, 27, 12, -3);
		heroBodyFrames[15] = SpriteImage.create(frameImage, 0, 50, 23, 26, 33, 18);
		heroBodyFrames[16] = SpriteImage.create(frameImage, 0, 50, 23, 26, 12, 30);
		heroBodyFrames[17] = SpriteImage.create(frameImage, 0, 50, 23, 26, 13, -3);
		// All eight slots are filled from frameImage.
		characterFrames = new SpriteImage[8];
		characterFrames[0] = SpriteImage.create(frameImage, 100, 56, 16, 25, 0, 10);
		characterFrames[1] = SpriteImage.create(frameImage, 65, 57, 17, 24, 1, 9);
		characterFrames[2] = SpriteImage.create(frameImage, 83, 57, 16, 24, 0, 8);
		characterFrames[3] = SpriteImage.create(frameImage, 74, 31, 16, 24, 0, 9);
		characterFrames[4] = SpriteImage.create(frameImage, 47, 57, 18, 24, 0, 7);
		characterFrames[5] = SpriteImage.create(frameImage, 27, 57, 20, 25, 0, 10);
		characterFrames[6] = SpriteImage.create(frameImage, 29, 42, 22, 15, 3, 1);
		characterFrames[7] = SpriteImage.create(frameImage, 51, 41, 23, 16, 11, 11);
		heroHeadFrames = new SpriteImage[3];
		heroHeadFrames[0] = SpriteImage.create(frameImage, 61, 81, 14, 13, 8, 18);
		heroHeadFrames[1] = SpriteImage.create(frameImage, 88, 81, 13, 15, 6, 18);
		heroHeadFrames[2] = SpriteImage.create(frameImage, 75, 81, 13, 12, 8, 18);
		// Slots 3, 5 and 6 of the 9 are never assigned and stay null.
		effectFrames = new SpriteImage[9];
		effectFrames[0] = SpriteImage.create(frameImage, 102, 90, 16, 8, 8, 4);
		effectFrames[1] = SpriteImage.create(frameImage, 26, 98, 16, 11, 8, 8);
		effectFrames[2] = SpriteImage.create(frameImage, 60, 94, 17, 15, 8, 8);
		effectFrames[4] = SpriteImage.create(frameImage, 76, 96, 19, 13, 9, 4);
		effectFrames[7] = SpriteImage.create(frameImage, 102, 81, 19, 9, 9, 5);
		effectFrames[8] = SpriteImage.create(frameImage, 95, 98, 15, 8, 14, 3);
		// All four slots are filled from frameImage.
		enemyShotFrames = new SpriteImage[4];
		enemyShotFrames[0] = SpriteImage.create(frameImage, 107, 42, 8, 12, 3, 8);
		enemyShotFrames[1] = SpriteImage.create(frameImage, 108, 28, 8, 14, 4, 9);
		enemyShotFrames[2] = SpriteImage.create(frameImage, 42, 97, 13, 13, 6, 6);
		enemyShotFrames[3] = SpriteImage.create(frameImage, 64, 32, 8, 8, 3, 4);
	}
	// Fills the rectangle spanned by the corners (x1, y1) and (x2, y2).
	private void fillRectCorners(Graphics g, int x1, int y1, int x2, int y2) {
		// The width and height come from the corner differences, so (x2, y2) lies just outside the
		// fill. For example, corners (10, 5) and (30, 20) fill a 20 by 15 area. If x2 ≤ x1 or y2 ≤
		// y1, the width or height is zero or negative, and MIDP's fillRect draws nothing.
		g.fillRect(x1, y1, x2 - x1, y2 - y1);
	}
	final void drawColoredText(Graphics g, int x, int y, String text, int color, int anchor) {
		// The colour is left set on g after the call, so later drawing with the same Graphics uses
		// this colour unless the caller changes it.
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
	// True when value lies strictly within range of center.
	private boolean isWithin(int center, int value, int range) {
		// Both bounds are exclusive. With center 10 and range 3, the values 8 to 12 pass, while 7
		// and 13 fail. A range of 0 or less never passes.
		if (center - range < value && value < center + range) {
			return true;
		}
		return false;
	}
	private boolean chance(int percent) {
		// The remainder of nextInt() by 100 lies from -99 to 99, and abs maps it to 0 to 99.
		// Percent 0 therefore never succeeds and percent 100 always does. With percent 30, the
		// result is true when the abs value is 0 to 29.
		if (Math.abs(random.nextInt() % 100) < percent) {
			return true;
		}
		return false;
	}
	// Returns a value from min (inclusive) to max (exclusive).
	private int randomRange(int min, int max) {
		// The span is max - min, so max must exceed min: an equal pair divides by zero and throws
		// ArithmeticException. For example, min 5 and max 8 give a span of 3 and a result of 5, 6
		// or 7.
		return (Math.abs(rangeRandom.nextInt())) % (max - min) + min;
	}
	// Reads the ints back from the last record of the "s" record store.
	public final void loadRecord(int[] values) {
		try {
			// Passing false means the store is not created. If it does not exist, the exception is
			// swallowed and values stays unchanged.
			store = RecordStore.openRecordStore("s", false);
			// Record IDs start at 1, so the count doubles as the ID of the last record while no
			// records have been deleted. With zero records, getRecord(0) throws and values is left
			// as passed.
			int recordCount = store.getNumRecords();
			byte[] bytes = store.getRecord(recordCount);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
			DataInputStream dataStream = new DataInputStream(byteStream);
			byteStream.close();
			// Reads exactly values.length big-endian ints. If the record is shorter, readInt
			// throws partway, so the earlier entries are overwritten and the later ones keep their
			// old contents.
			for (int j = 0; j < values.length; j++) {
				values[j] = dataStream.readInt();
			}
			dataStream.close();
			store.closeRecordStore();
			store = null;
		} catch (Exception ex) {
		}
	}
	// Writes the ints to the "s" record store, adding the first record or overwriting the last one.
	public final void saveRecord(int[] values) {
		try {
			// Passing true creates the store on first use, so saving works even before any load
			// has succeeded.
			store = RecordStore.openRecordStore("s", true);
			int recordCount = store.getNumRecords();
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			// DataOutputStream writes each int as 4 bytes. An array of 12 ints therefore becomes a
			// 48-byte record.
			for (int j = 0; j < values.length; j++) {
				dataStream.writeInt(values[j]);
			}
			// The flush makes sure every written byte reaches stream1 before toByteArray copies
			// its buffer.
			dataStream.flush();
			byte[] bytes = byteStream.toByteArray();
			byteStream.close();
			dataStream.close();
			// An empty store gets its first record, which receives ID 1. Otherwise the record
			// whose ID equals the current count is overwritten in place, so repeated saves keep a
			// single record and do not grow the store.
			if (recordCount == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(recordCount, bytes, 0, bytes.length);
			}
			// Closing on success releases the store. Any exception before this point skips the
			// close and the reset of store to null, and is swallowed silently.
			store.closeRecordStore();
			store = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * armX and armY are the four arm ends of a cross shot (0 left, 1 right, 2 up, 3 down).
	 */
	static final class ShotArms {
		int[] armX = new int[4];
		int[] armY = new int[4];
	}

	/**
	 * x and y are pixel centres, set in resetGame as tile*16+8. kind is the type code 1-23 (20-23
	 * are bosses); direction is 0 left, 1 right, 2 up, 3 down, 4-7 diagonal, -1 waiting.
	 */
	static final class Actor {
		int state;
		int hp;
		int x;
		int y;
		int direction;
		int timer;
		int kind;
		int facing;
	}

	/**
	 * active 0 means the shot is unused, and resetGame clears all six.
	 */
	static final class Shot {
		int active;
		int x;
		int y;
		int dx;
		int dy;
		int kind;
		int life;
	}

	static final class HeroShot {
		int x;
		int y;
		int direction;
		int kind;
		int active;
	}

	static final class Bullet {
	}

	static final class EntitySlot {
		int changed;
		int col;
		int row;
		int kind;
	}
}
