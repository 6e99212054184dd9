/*
 * Drives a full-screen 128x128 game on a Nokia MIDP canvas. A background thread advances three
 * animation phase counters and requests repaints, and paint() passes the current Graphics to
 * update(). Key presses are mapped to game actions and handed to handleKeyEvent, with the byte
 * mode allowing only one press per repaint. init() restores a persisted 32-int record into flags
 * and unpacks the settings bits, and resetGame() unpacks the 24-int cells block into stats, score
 * digits, inventory and the player actor. The fields loopIndex and innerIndex serve as loop
 * counters in several methods, so a method called inside such a loop must not change them.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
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
	 */
	byte mode = 0;
	private int lastKey;
	private boolean continueKey;
	/**
	 * Unpacked from flags[1] in init(). [1] is bit 0 (vibration on/off), [0] is bit 1, [2] is bits
	 * 2-4 (speed) and [3] is bit 5 and above. The default 11 (binary 1011) gives [1]=1, [0]=1,
	 * [2]=2 and [3]=0.
	 */
	int[] slots = new int[4];
	int count;
	Font font = Font.getFont(0, 0, 8);
	int timer;
	/**
	 * Save block of 24 packed ints, filled by resetGame from flags[2..25] when continuing or with
	 * zeros for a new game.
	 */
	int[] cells = new int[24];
	int[] auxValues = new int[5];
	int[] bitFlags = new int[10];

	private final byte[][] tileTable = new byte[][] {{ 4, 3, 0,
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

	private final int[][] rangeTable = new int[][] {{ 15, 19, 24, 31, 36, 40 }, { 10, 22, 26, 38, 42, 48 },
			{ 7, 13, 17, 38, 42, 48 }, { 17, 22, 26, 31, 43, 47 }, { 8, 10, 12, 44, 46, 48 },
			{ 7, 12, 25, 30, 43, 48 }, { 10, 14, 20, 35, 41, 45 }, { 12, 17, 23, 25, 31, 36 },
			{ 15, 17, 19, 36, 38, 40 }, { 10, 17, 22, 26, 31, 38 }};
	
	private final byte[][] patternTable = new byte[][] {{ 1, 2, 7, 8, 8 }, { 2, 7, 8, 4, 10 }, { 3, 8, 5, 14, 14 },
			{ 13, 8, 12, 16, 9 }, { 10, 11, 9, 6, 15 }};
	
	private final short[][] itemTable = new short[][] {{ 30, 2, 3 }, { 40, 2, 6 }, { 80, 3, 10 },
	{ 80, 4, 17 }, { 130, 4, 12 }, { 130, 7, 19 }, { 80, 2, 15 }, { 140, 3, 20 },
			{ 150, 6, 30 }, { 100, 4, 17 }, { 110, 5, 22 }, { 130, 4, 23 }, { 100, 3, 25 }, { 160, 5, 20 },
			{ 180, 8, 34 }, { 90, 5, 25 }};

	int[] stats = new int[12];
	int[] smallCounters = new int[3];
	
	private final byte[] barPositions = new byte[] {
			12, 116, 12, 122, 93, 113,
			22, 1, 105,
			1, 93, 120,
			100, 115
								};

	int step = 0;
	int sceneIndex;
	int sceneCount;
	Ticker[] buffers = new Ticker[5];
	int itemIndex;
	/** Ends with the powers of ten 1, 10, 100 and 1000. */
	private final int[] codeTable = new int[] { 5, 15, 9, 207, 200, 208, 203, 209, 204, 201, 206, 202, 205,
			1, 10, 100, 1000 };
	int[] offsets = { 0, 0 };
	
	private final int[] costTable = new int[] {0,50,90,150,300,40,80,150,300,30,60,100,250,5,10,25,
		15,15,30,10};
	private final byte[][] gridLimits = new byte[][] { 	{0,5,9,13,18},{ 4,3,3,4,2               }};

	Image[] images;
	int delay;
	byte[][] levelData = null;
	int frameCount = 0;
	String message;
	int messageIndex;
	String caption;
	
	private final int[] steps = new int[]{300,500,1000,3000};

	int offsetX;
	int dirtyFlag;
	int[] startPoint = new int[2];
	int[] endPoint = new int[2];
	int[] totals = { 0, 0 };
	int[] bonuses = { 0, 0 };
	Bullet[] effects = new Bullet[4];
	Cursor[] blocks = new Cursor[2];
	Image[] imageSet;
	InputStream input;
	Image logoImage;
	Image titleImage;
	Image mapImage;
	Image panelImage;
	Image iconImage;
	Image fontImage;
	Image frameImage;
	Sprite[] heroFrames;
	Sprite[] swordFrames;
	Sprite[] arrowFrames;
	Sprite[] monsterFrames;
	Sprite[] bossFrames;
	Sprite[] npcFrames;
	Sprite[] itemFrames;
	Sprite[] effectFrames;
	Sprite[] tileFrames;
	Sprite[] doorFrames;
	Sprite[] chestFrames;
	Sprite[] fontFrames;
	Sprite[] iconFrames;
	Sprite[] menuFrames;
	Sprite[] enemyFrames;
	Sprite[] hudFrames;
	Sprite[] gemFrames;
	private Random random = new Random();
	private Random mapRandom = new Random();
	int screenState;
	int subState;
	int defaultTimer;
	/**
	 * Same font height as lineHeight, fixed when the canvas is created.
	 */
	final short fontHeight = (short) font.getHeight();
	int[] menuCursor = new int[5];
	int[] counters = new int[3];
	int menuOffset = 0;
	int loopIndex;
	int innerIndex;
	int originX;
	int originY;
	/**
	 * Persisted record. [0] must equal saveKey for the record to count as valid, [1] holds the
	 * packed settings and [2..25] hold the cells block. updateState treats flags[2] > 0 as an
	 * existing save.
	 */
	int[] flags = new int[32];
	int[] actions = new int[3];
	int activeCount;
	Actor[] actors = new Actor[7];
	Marker[] shots = new Marker[6];
	EntitySlot[] currentSlots = new EntitySlot[10];
	EntitySlot[] prevSlots = new EntitySlot[10];
	EntitySlot[] nextSlots = new EntitySlot[10];
	int[] slotCursor = new int[4];
	int pickupCount;
	int[] attributes = new int[8];
	String statusText;
	int[] selection = new int[6];
	int[] playerStats = new int[13];
	int[] animCounters = new int[8];
	int difficulty;
	int cursorIndex;
	int[][] cellTypes = new int[8][7];
	int cellCount;
	int[] startCell = new int[2];
	int[] endCell = new int[2];
	int[] actionTimers = new int[2];
	int[] damageTable = new int[25];
	int saveKey = 1001;
	/**
	 * run() loops only while the current thread is this one, so setting it to null ends the loop.
	 */
	Thread gameThread = null;
	int canvasWidth;
	int screenHeight;
	int arrowX;
	int centerY;
	int frameDelay;
	Graphics graphics;

	private RecordStore store;

	private int animPhase;
	private int cyclePhase;
	private int animPhase2;
	private final int lineHeight;
	private final int charWidth;

	/**
	 * The logical screen is always 128x128, whatever the device reports. arrowX and centerY are
	 * its centre, (64, 64), and serve as anchors for centred text.
	 */
	public GameCanvas() {
		lineHeight = font.getHeight();
		// Width of one CJK glyph in the current font.
		charWidth = font.stringWidth("一");
        canvasWidth = 128;
        screenHeight = 128;
		arrowX = canvasWidth >> 1;
		centerY = screenHeight >> 1;
		init();
	}

	/**
	 * The loop runs to 10 because the EntitySlot arrays are the largest pools. The smaller pools
	 * are guarded by their own lengths.
	 */
	final void init() {
        for (int i = 0; i < 10; i++) {
            if (i < buffers.length)
                buffers[i] = new Ticker();
            if (i < actors.length)
                actors[i] = new Actor();
            if (i < shots.length)
                shots[i] = new Marker();
            if (i < blocks.length)
                blocks[i] = new Cursor();
            if (i < effects.length) {
                effects[i] = new Bullet();
            }
            currentSlots[i] = new EntitySlot();
            prevSlots[i] = new EntitySlot();
            nextSlots[i] = new EntitySlot();
        }
		// If the first word is not saveKey, the record is treated as absent and reset: settings
		// become 11 and every other word becomes 0.
		loadScores(flags);
		if (flags[0] != saveKey) {
			flags[0] = saveKey;
			flags[1] = 11;
			for (loopIndex = 2; loopIndex < 32; loopIndex++) {
				flags[loopIndex] = 0;
			}
		}
		slots[3] = flags[1] >> 5;
		slots[2] = flags[1] >> 2 & 7;
		slots[0] = flags[1] >> 1 & 1;
		slots[1] = flags[1] & 1;
		// Speed times ten, so the default speed 2 gives 20.
		defaultTimer = slots[2] * 10;
		// The minus sign binds tighter than the shift, so this is ((128-112)>>1)-1 = 7, which
		// centres the 112-pixel play area. originY works out to 0.
		originX = (canvasWidth - 112 >> 1) - 1;
		originY = screenHeight - 128 >> 1;
		count = 0;
		screenState = 0;
		frameDelay = 150;
		for (int i = 0; i < 5; i++) {
			stats[i] = 0;
		}
	}

	/**
	 * Returns 0 outside the 8x7 grid, so callers can probe neighbouring cells without their own
	 * bounds checks.
	 */
	public final int getCell(int x, int y) {
		if ((x < 0) || (x >= 8) || (y < 0) || (y >= 7)) {
			return 0;
		}
		return cellTypes[x][y];
	}
	
	protected final void keyPressed(int keyCode) {
		if (mode != 0) {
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
		
		continueKey = false;
		// During state 10/200, directional keys only set continueKey and never reach
		// handleKeyEvent. Each direction is checked in both its number-key and game-action form.
		if (screenState == 10 && subState == 200
				&& (keyAction == Canvas.KEY_NUM4 || keyAction == Canvas.LEFT || keyAction == Canvas.KEY_NUM6
						|| keyAction == Canvas.RIGHT || keyAction == Canvas.KEY_NUM2 || keyAction == Canvas.UP
						|| keyAction == Canvas.KEY_NUM8 || keyAction == Canvas.DOWN)) {
			continueKey = true;
		} else {
			handleKeyEvent(keyAction);
		}
		// lastKey keeps the action until keyReleased sets it to -1.
		lastKey = keyAction;
		mode = 1;
	}

	public final void keyReleased(int keyCode) {
		lastKey = -1;
		continueKey = false;
	}

	/**
	 * The Graphics is stored in a field so that drawScreen, drawHelp and the other helpers can
	 * draw. They are valid only while update() runs inside paint().
	 */
	protected final void paint(Graphics graphics) {
		graphics.setFont(font);
		this.graphics = graphics;
		update();
		mode = 0;
	}
	
	/**
	 * Each tick advances three phase counters with periods 2, 3 and 6, then calls pause() and asks
	 * for a repaint. drawHelp uses animPhase (0/1) to blink its arrow.
	 */
	public final void run() {
		final Thread thread = Thread.currentThread();
		while (thread == gameThread) {
			animPhase = (animPhase + 1) % 2;
			cyclePhase = (cyclePhase + 1) % 3;
			animPhase2 = (animPhase2 + 1) % 6;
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
	 * Vibrates only when the setting is on (slots[1] == 1). Any exception from DeviceControl is
	 * swallowed so it cannot reach the caller.
	 */
	private void vibrate() {
        if (slots[1] == 1)
            try {
                DeviceControl.startVibra(100, 2000L);
            } catch (Exception _ex) {
            }
	}

	/**
	 * Clears the screen to black, then draws the screen chosen by index. Anchor 17 is TOP|HCENTER,
	 * so text is centred on arrowX.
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
            fillRectCorners(2 - originX, 2 - originY, 128 - originX - 2, 128 - originY - 2);
            // Seven lines, each lineHeight+2 apart, are shifted up by count. The entry at
            // menuCursor[0] is drawn in 0xEDFC and the rest in white.
            for (loopIndex = 0; loopIndex < 7; loopIndex++) {
                drawColoredText(graphics, arrowX, originY - count + 25 + loopIndex * (lineHeight + 2),
                        strings[loopIndex], menuCursor[0] == loopIndex ? 0xEDFC : 0xFFFFFF, 17);
            }
			break;
		}
		case 3: {
            fillRectCorners(2 - originX, 2 - originY, 128 - originX - 2, 128 - originY - 2);
			graphics.setColor(16777215);
			graphics.drawString("\u8bb0\u5f55\u5c06\u88ab\u5220\u9664?", arrowX, centerY - 30,
					17);
			graphics.drawString("\u8bf7\u9009\u62e9:", arrowX, centerY - 30 + lineHeight * 1,
					17);
			String[] strings = new String[] { "\u65b0\u6e38\u620f", "\u7ee7\u7eed" };
            // Two options are highlighted by menuCursor[1], separate from the main menu cursor.
            for (loopIndex = 0; loopIndex < 2; loopIndex++) {
                drawColoredText(graphics, arrowX, centerY - 30 + lineHeight * (loopIndex + 2),
                        strings[loopIndex], menuCursor[1] == loopIndex ? 0xEDFC : 0xFFFFFF, 17);
            }
			break;
		}
		case 10: {
			// Difficulty 4 fills the play area with pure blue (255) before the level is drawn.
			if (difficulty == 4) {
				graphics.setColor(255);
				graphics.fillRect(originX,originY,112,128);
			}
			drawLevel();
		    fillRectCorners(41, -10, 41 + 29, 10);
			gemFrames[5].drawNormal(graphics, originX + 75, originY + 120 - count);
			gemFrames[15].drawNormal(graphics, originX + 1, originY + count);
			gemFrames[9].drawNormal(graphics, originX + 86, 
					originY + 1 + count);
			enemyFrames[15].drawNormal(graphics, originX + 1, originY + 114 - count);
			enemyFrames[16].drawNormal(graphics, originX + 1, originY + 120 - count);
			graphics.setColor(0);
			// Each bar outline is drawn one pixel larger than its 20x2 grey fill, and both rows
			// move with count.
			graphics.drawRect(originX + 12, originY + 114 - count, 20 + 1, 2 + 1);
			graphics.drawRect(originX + 12, originY + 120 - count, 20 + 1, 2 + 1);
			graphics.setColor(8684164);
			graphics.fillRect(originX + 13, originY + 115 - count, 20, 2);
		    int mh;
		    int mw;
		    int ms;
		    int mk;
			graphics.fillRect(originX + 13, originY + 121 - count, 20, 2);
		    fillRectCorners(99, 114 - count, 99 + 11, 114 - count + 11);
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
		    fillRectCorners(2 - originX, 2 - originY, 128 - originX - 2, 128 - originY - 2);
			String[] strings = new String[] { "\u7ee7\u7eed", "\u9000\u51fa" };
			for (loopIndex = 0; loopIndex < 2; loopIndex++) {
                // The two options are spaced two lines apart and highlighted by menuCursor[0].
                drawColoredText(graphics, arrowX, centerY - 30 + (lineHeight << 1) * loopIndex, strings[loopIndex],
						menuCursor[0] == loopIndex ? 0xEDFC : 0xFFFFFF, 17);
			}
            break;     		
		}
		}
	}

	/**
	 * index selects one of three pages and must be 0 to 2, because it indexes the three-entry
	 * title array.
	 */
	final void drawHelp(int index) {
		graphics.setColor(0);
		graphics.fillRect(0,0,canvasWidth,screenHeight);
		byte margin = 4;
		int mh = lineHeight + 1;
		int mw = 20;
		int ms = 71;
		
        fillRectCorners(mw, margin, mw + ms, margin + mh);
		String[] strings = new String[] {"\u5e2e\u52a9", "\u8bbe\u7f6e", "\u5173\u4e8e" };
		drawColoredText(graphics, originX + 56, originY + 5, strings[index], 16777215, 17);
		graphics.setColor(16777215);
		switch (index) {
		case 0: {
			String[] strings2 = new String[]{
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
			// Shows a six-line window that starts at timer. The array has 24 entries, so timer
			// must stay between 0 and 18, and the two blank entries at the end let the last window
			// end cleanly.
			for (int i = timer, n = 0; i < timer + 6; i++, n++) {
				graphics.drawString(strings2[i], arrowX, (centerY >> 1) + lineHeight * n, 17);
			}

			int tx = arrowX;
			int ty2 = screenHeight - 6;
			if (animPhase == 0) {
				graphics.setColor(16711680);
			} else {
				graphics.setColor(16601425);
			}

			// Draws a downward triangle from five rows of width 9, 7, 5, 3 and 1, switching
			// between two reds as animPhase changes.
			for (int j = 0; j < 5; j++) {
				graphics.drawLine(tx - (4 - j), ty2 + j, tx + (4 - j), ty2 + j);
			}
			break;		
			}
		case 1: {
            StringBuffer[] setup = { new StringBuffer("1:\u632f\u52a8 "),
                    new StringBuffer("2:\u901f\u5ea6 ") };
            setup[0].append(slots[1] == 0 ? "[\u5173]" : "[\u5f00]");
            // Speed is shown as 6 minus the stored value, so the default 2 appears as 4.
            setup[1].append('[').append(6 - slots[2]).append(']');

            for (int i = 0; i < 2; i++) {
                graphics.drawString(setup[i].toString(), arrowX, (centerY >> 1) + (lineHeight << 1) * (i + 1), 17);
            }
            break;
			}
		case 2: {
			String[] command = { "\u793a\u4f8b\u516c\u53f8\u4ee3\u7406\u53d1\u884c", "\u53d1\u884c\u5546\u7f51\u7ad9:",
					"http://publisher.example", "\u5ba2\u670d\u7535\u8bdd:", "010-00000000", "\u5185\u5bb9\u63d0\u4f9b:\u793a\u4f8b\u5de5\u4f5c\u5ba4",
					"\u5f00\u53d1\u8005:\u5f20\u4e09" };
            for (int i = 0; i < command.length; i++) {
                graphics.drawString(command[i], originX + 56, originY + 25 + 5 + lineHeight * i, 17);
			}
		}
		}
	}

    /**
     * Acts on the main menu choice in menuCursor[0].
     */
    final void updateState() {
		switch (menuCursor[0]) {
		default:
			break;
		case 0: {
			// A new game over an existing save first goes to the confirmation screen (state 3).
			if (flags[2] > 0) {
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
            if (flags[2] == 0) {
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
	 * animCounters[4..7] hold the digits of playerStats[9] and animCounters[0..3] hold those of
	 * playerStats[8]. -1 means the digit is blank, and [7] is forced to 0 so the lowest digit
	 * always shows.
	 */
	final void resetGame() {
		for (loopIndex = 0; loopIndex < 4; loopIndex++) {
			animCounters[7 - loopIndex] = -1;
		}
		animCounters[7] = 0;
		actionTimers[0] = (actionTimers[1] = 0);
		switch (menuCursor[0]) {
        default:
			break;
		case 0: {
			for (int i = 0; i < 24; i++) {
				cells[i] = 0;
			}
			// 256 puts level 1 in the high bits (256>>8) and 0 in the low byte.
			cells[0] = 256;
			break;
		}
		case 1: {
			for (loopIndex = 0; loopIndex < 24; loopIndex++) {
				cells[loopIndex] = flags[2 + loopIndex];
			}
			break;
		}
		}
		
		// 属性赋值
		playerStats[0] = cells[0] >> 8;
		playerStats[4] = cells[0] & 255;
		for (loopIndex = 0; loopIndex < 6; loopIndex++) {
			playerStats[5 + loopIndex] = cells[1 + loopIndex];
		}
		
		// The low nibble of cells[7] is the difficulty and the bits above it give cursorIndex when
		// continuing.
		difficulty = cells[7] & 15;
		for (loopIndex = 0; loopIndex < 4; loopIndex++) {
			// Digit k is value / 10^k % 10. For example, with playerStats[9]=305 and
			// playerStats[8]=0, animCounters[7..4] becomes 5, 0, 3, -1.
			if ((playerStats[9] / getScoreStep(loopIndex) > 0) || playerStats[8] > 0) {
				animCounters[7 - loopIndex] = playerStats[9] / getScoreStep(loopIndex) % 10;
			}
			if (playerStats[8] / getScoreStep(loopIndex) > 0) {
				animCounters[3 - loopIndex] = playerStats[8] / getScoreStep(loopIndex) % 10;
			} else {
				animCounters[3 - loopIndex] = -1;
			}
			for (innerIndex = 0; innerIndex < 3; innerIndex++) {
				// Minus binds tighter than the shift, so stats[k+4j] is the k-th nibble of
				// cells[9+j], counting from the highest.
				stats[loopIndex + innerIndex * 4] = (cells[9 + innerIndex] >> 12 - 4 * loopIndex & 15);
			}
			
			// attributes[0..3] are the nibbles of cells[20] from the highest, and attributes[4..7]
			// are bits 0 to 3 of cells[21].
			attributes[loopIndex] = (cells[20] >> (12 - loopIndex * 4) & 15);
			attributes[4 + loopIndex] = (cells[21] >> loopIndex & 1);
		}

		for (loopIndex = 0; loopIndex < 3; loopIndex++) {
			for (innerIndex = 0; innerIndex < 4; innerIndex++) {
				// Each of cells[12..15] packs three 5-bit fields (shifts 10, 5 and 0) into
				// damageTable[0..11]. cells[17..19] split into low and high bytes for
				// damageTable[14..19].
				damageTable[loopIndex + innerIndex * 3] = (cells[12 + innerIndex] >> 10 - 5 * loopIndex & 31);
			}
			damageTable[14 + loopIndex * 2] = (cells[17 + loopIndex] & 255);
			damageTable[15 + loopIndex * 2] = (cells[17 + loopIndex] >> 8);
		}

		damageTable[12] = (cells[16] & 31);
		damageTable[13] = (cells[16] >> 5);
		// The low byte of cells[8] is the tile x and the high byte is the tile y, each turned into
		// a pixel centre as tile*16+8. For example, 0x0603 gives (56, 104), the same spot as the
		// new-game default.
		if (menuCursor[0] > 0) {
			cursorIndex = cells[7] >> 4;
			actors[0].x = ((cells[8] & 255) << 4) + 8;
			actors[0].y = ((cells[8] >> 8) << 4) + 8;
		} else {
			cursorIndex = 36;
			actors[0].x = 56;
			actors[0].y = 104;
			damageTable[0] = 1;
			playerStats[5] = 10;
			attributes[0] = 1;
			damageTable[18] = 1;
		}
		computeLayout();
		
		// bitmapFlag
		for (loopIndex = 0; loopIndex < 10; loopIndex++) {
			bitFlags[loopIndex] = (cells[22] >> loopIndex & 1);
		}
		
		damageTable[20] = cells[23];
		actors[0].state = 0;
		actors[0].direction = playerStats[1];
		playerStats[11] = 0;
		delay = 8;
		actors[0].speed = 3;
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
		dirtyFlag = 0;
        for (loopIndex = 0; loopIndex < 6; loopIndex++) {
            shots[loopIndex].active = 0;
        }
		// Continuing goes straight to resetScreen. A new game enters state 100 with a longer frame
		// delay of 900.
		if (menuCursor[0] > 0) {
			resetScreen();
		} else {
			screenState = 100;
			counters[0] = 0;
			clearTextItems();
			drawTextItems();
			frameDelay = 900;
		}
	}

	/**
	 * Resets the slot cursors and deactivates current and previous slots, but leaves nextSlots
	 * untouched.
	 */
	final void clearSlots() {
		slotCursor[0] = -1;
		slotCursor[1] = -1;
		slotCursor[2] = 0;
        for (int i = 0; i < 10; i++) {
            currentSlots[i].active = 0;
            prevSlots[i].active = 0;
        }
    }

	/**
	 * index must be 0 to 3, which reads the trailing 1, 10, 100 or 1000.
	 */
	final int getScoreStep(int index) {
		return codeTable[index + 13];
	}

	/**
	 * index must be at least 1, since it reads damageTable[index-1]. Indices 1 and 2 give
	 * index*(level+1+offset), so index 1 with level 1 gives 2. Other indices give index*2 +
	 * (level-1+offset)*3, so index 3 with level 2 gives 9.
	 */
	final int calcValue(final int index, final int offset) {
		switch (index) {
		default:
			return index * 2 + (damageTable[index - 1] - 1 + offset) * 3;
		case 1:
		case 2:
			return index * (damageTable[index - 1] + 1 + offset);
        }
	}

	static final class Ticker {
		int[] values = new int[4];
		int[] limits = new int[4];
	}

	/**
	 * x and y are pixel centres, set in resetGame as tile*16+8.
	 */
	static final class Actor {
		int state;
		int direction;
		int x;
		int y;
		int speed;
		int timer;
		int frame;
	}

	/**
	 * active 0 means the marker is unused, and resetGame clears all six.
	 */
	static final class Marker {
		int active;
		int x;
		int y;
		int w;
		int h;
		int kind;
	}

	static final class Cursor {
		int x;
		int y;
		int dx;
		int dy;
		int state;
	}

	static final class Bullet {
	}

	static final class EntitySlot {
		int active;
		int x;
		int y;
		int kind;
	}
}
