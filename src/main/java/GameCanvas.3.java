/*
 * Runs one screen of a tile-based game on a playfield of 16-pixel cells, seven to a row: it places
 * enemies, builds object cells, draws the scene from back to front, runs scripted dialogs and
 * advances the player, enemies, their shots and two sliding blocks each frame. Dialog frames go
 * through updateState2 and play frames through updateFrame; both draw the map with drawScreen(10)
 * and the HUD, then work on the same shared arrays. Story progress lives in stats, and the dialog
 * page in actions[2], and each dialog closes through resetState. The fields index, column and
 * barWidths are shared scratch values reused as loop counters by many methods, so a callee that
 * reassigns index also moves the loop of the caller that is iterating on it.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    byte mode = 0;
    int[] slots = new int[4];
    int bottomMargin;
    Font font = Font.getFont(0, 0, 8);
    int timer;
    int[] cells = new int[24];
    /**
     * Scratch slots whose meaning depends on the method: drawDialog uses [0] to [3] for the
     * running position, pen x, pen y and first entry; markTile and the random replies in
     * updateState2 use [4]; updateFrame uses [2] to count finished arms.
     */
    int[] barWidths = new int[5];
    /**
     * Rows are chosen by difficulty, and spawnEnemies picks a column at random, so each row lists
     * the enemy types that level can spawn.
     */
    private final byte[][] patternTable = {{1, 2, 7, 8, 8}, {2, 7, 8, 4, 10}, {3, 8, 5, 14, 14}, {13, 8, 12, 16, 9},
            {10, 11, 9, 6, 15}};
    /**
     * Story progress flags read by markTile and updateState2: stats[0] is the main step, while
     * stats[1] and stats[2] track side steps of single objects.
     */
    int[] stats = new int[12];
    int step = 0;
    /**
     * One Ticker per enemy shot; a kind-3 shot keeps its four arm ends in armX and armY, indexed 0
     * left, 1 right, 2 up, 3 down.
     */
    Ticker[] buffers = new Ticker[5];
    int delay;
    byte[][] map = null;
    int timer2 = 0;
    String title;
    int cachedIndex;
    String cachedResource;
    int lastMode;
    int pending;
    int[] bulletX = new int[2];
    int[] bulletY = new int[2];
    /**
     * Two blocks that moveShots slides one full cell per frame until they leave the field or hit a
     * cell of value 1.
     */
    Cursor[] blocks = new Cursor[2];
    Image background;
    SpriteImage[] bgSprites;
    SpriteImage[] shotSprites;
    SpriteImage[] itemSprites;
    SpriteImage[] effectSprites2;
    SpriteImage[] hudSprites;
    int screenState;
    int subState;
    int defaultTimer;
    int[] menuCursor = new int[5];
    /**
     * While a dialog is open, actions[1] selects the object whose dialog runs and actions[2] is
     * the current page; actions[0] is a frame counter when subState is 206.
     */
    int[] actions = new int[3];
    int index;
    int column;
    /**
     * Every draw call adds originX and originY to playfield coordinates, so the pixel positions
     * held in actors, shots and blocks are relative to the playfield.
     */
    int originX;
    int originY;
    /**
     * counters[0] above zero makes the player walk each frame, counters[1] counts down by one per
     * play frame, and counters[2] is cleared after each dialog frame.
     */
    int[] counters = new int[3];
    int dirtyFlag;
    /**
     * Slot 0 is the player and slots 1 to actorCount[0] are enemies, so this array holds at most
     * six enemies.
     */
    Actor[] actors = new Actor[7];
    /**
     * shots[i - 1] belongs to enemy actors[i]; the loops in updateFrame rely on this offset.
     */
    Marker[] shots = new Marker[6];
    /**
     * Only the first count entries are live; updateState2 changes their type or row in place to
     * remove or move an object on screen.
     */
    EntitySlot[] currentSlots = new EntitySlot[10];
    int[] lastTile = new int[4];
    int count;
    int[] unlocked = new int[8];
    String label;
    int[] playerStats = new int[13];
    int difficulty;
    int cursorIndex;
    /**
     * Indexed [row][col]; the object types markTile writes here are the same values that
     * updateState2 switches on in actions[1].
     */
    int[][] cellTypes = new int[8][7];
    /**
     * actorCount[0] is the number of live enemy slots after the player; updateState2 sets
     * actorCount[1] to 20 while one dialog is shown.
     */
    int[] actorCount = new int[2];
    /**
     * actionTimers[0] selects an effect (1, 2 or 3) drawn above the player, and actionTimers[1] is
     * the number of frames it has left.
     */
    int[] actionTimers = new int[2];
    int frameDelay;
    Graphics graphics;
    private int animPhase;
    private final int lineHeight = font.getHeight();
    /**
     * Every character is laid out in a fixed cell this wide, measured on one full-width character,
     * so narrow characters get the same advance.
     */
    private final int charWidth = font.stringWidth("\u4e00");

    /**
     * Tries each of the six cells in a randomly chosen rangeTable row, where a cell number is row
     * * 7 + col, and fills the next free enemy slot when that cell qualifies.
     */
    final void spawnEnemies(byte[][] difficultyConfig)
    {
        this.barWidths[0] = randomRange(0, 10);
        for (this.index = 0; this.index < 6; this.index++) {
            // An entry is skipped if it is the player's own cell, checkPlayerPath rejects it, the
            // cell is not empty, the enemy cap is reached or the 60 chance fails; e.g. a config
            // value of 5 gives a cap of 4 + 5 / 2 = 6.
            if (((this.actors[0].x >> 4) + (this.actors[0].y >> 4) * 7 == this.rangeTable[this.barWidths[0]][this.index]) || 
                    (checkPlayerPath(this.index) != 1) || 
                    (getCell(this.rangeTable[this.barWidths[0]][this.index] / 7, this.rangeTable[this.barWidths[0]][this.index] % 7) != 0) || 
                    (this.actorCount[0] >= 4 + difficultyConfig[this.difficulty][this.cursorIndex] / 2) || 
                    (!chance(60))) continue;
            // The config value limits how far into the difficulty's patternTable row the random
            // pick can reach.
            this.actors[(1 + this.actorCount[0])].type = this.patternTable[this.difficulty][randomRange(0, difficultyConfig[this.difficulty][this.cursorIndex])];
            this.actors[(1 + this.actorCount[0])].state = 1;
            // Places the enemy at the cell centre: cell 17 is row 2, column 3, giving x = 3 * 16 +
            // 8 = 56 and y = 2 * 16 + 8 = 40.
            this.actors[(1 + this.actorCount[0])].x = (this.rangeTable[this.barWidths[0]][this.index] % 7 * 16 + 8);
            this.actors[(1 + this.actorCount[0])].y = (this.rangeTable[this.barWidths[0]][this.index] / 7 * 16 + 8);
            // Health is half of playerStats[0] plus the type's itemTable base times difficulty +
            // 1; e.g. 40 / 2 + 5 * 2 = 30 at difficulty 1.
            this.actors[(1 + this.actorCount[0])].hp = ((this.playerStats[0] >> 1) + this.itemTable[(this.actors[(1 + this.actorCount[0])].type - 1)][0] * (this.difficulty + 1));
            // Types 4, 12 and 13 draw a direction from the range starting at 4, above the four
            // straight moves 0 left, 1 right, 2 up and 3 down; type 16 gets -1, so it matches none
            // of those moves.
            switch (this.actors[(1 + this.actorCount[0])].type) {
            case 12:
            case 13:
            case 4:
                this.actors[(1 + this.actorCount[0])].direction = randomRange(4, 8);
                break;
            case 16:
                this.actors[(1 + this.actorCount[0])].direction = -1;
                break;
            default:
                this.actors[(1 + this.actorCount[0])].direction = randomRange(0, 4);
                break;
            }

            // Counting only after a spawn keeps slot 1 + actorCount[0] pointing at the next unused
            // enemy.
            this.actorCount[0] += 1;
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
        this.frameDelay = this.defaultTimer;
    }

    /**
     * Draws one dialog box holding resource entry left + messageId, so callers pass the page in
     * left and the first entry in messageId, and each page is the next entry.
     */
    final void drawDialog(int left, int messageId)
    {
        this.barWidths[3] = (left + messageId);
        String text = readUtfEntry(this.barWidths[3], "/d");
        // Characters per line in the 119-pixel text width; with charWidth 12 that is 9.
        int charsPerLine = 119 / this.charWidth;
        // The box grows upward from the bottom margin with the line count; a 20-character text at
        // 9 per line gives 20 / 9 = 2, hence 3 lines, while any text shorter than one line still
        // reserves 2.
        int top = 128 - this.bottomMargin - (text.length() / charsPerLine <= 0 ? 2 : text.length() / charsPerLine + 1) * this.lineHeight - 20;
        drawFrame(-4, top, 115, 128 - this.bottomMargin - 2);
        // The pen starts at the left edge, one pixel below the frame top.
        this.barWidths[1] = 0;
        this.barWidths[2] = (top + 1);
        for (this.index = 0; this.index < text.length(); this.index += 1) {
            // barWidths[0] holds the entry number plus the character offset, and the branch below
            // is chosen on that value.
            this.barWidths[0] = (this.barWidths[3] + this.index);
            if ((this.barWidths[0] < 0) || (this.barWidths[0] > 128))
            {
                // Wraps once the pen passes 119 - charWidth; with charWidth 12 the pen runs 0, 12
                // … 108 and wraps at 108, so 9 characters fit, matching charsPerLine.
                if (this.barWidths[1] > 119 - this.charWidth) {
                    this.barWidths[1] = 0;
                    this.barWidths[2] += this.lineHeight;
                }
                this.label = text.substring(this.index, this.index + 1);
                drawColoredText(this.graphics, this.originX + this.barWidths[1], this.originY + this.barWidths[2], this.label, 16777215, 20);
                this.barWidths[1] += this.charWidth;
            }
            else {
                if (this.barWidths[1] > 119 - this.charWidth) {
                    this.barWidths[1] = 0;
                    this.barWidths[2] += this.lineHeight;
                    // Only this branch drops the character when a wrap happens and barWidths[0]
                    // equals 32, so that position is not drawn at the start of the new line.
                    if (this.barWidths[0] == 32) continue;
                }
                this.label = text.substring(this.index, this.index + 1);
                drawColoredText(this.graphics, this.originX + this.barWidths[1], this.originY + this.barWidths[2], this.label, 16777215, 20);
                this.barWidths[1] += this.charWidth;
            }
        }
    }

    /**
     * Writes an object type into cellTypes for the cell at (col, row) when the level (difficulty),
     * the cursorIndex and the story flags match, then registers it with addEntity.
     */
    final void markTile(int col, int row)
    {
        // Row offset for the registration below; it is zero unless the object is placed one row
        // higher.
        this.barWidths[4] = 0;
        tileSwitch:
        switch (this.difficulty) {
        case 0:
            switch (this.cursorIndex) {
            case 0:
                if (this.stats[0] < 5) {
                    this.cellTypes[row][col] = 63;
                }

                break;
            case 2:
                if (this.stats[0] == 1) {
                    this.cellTypes[row][col] = 67;
                }

                break;
            case 5:
                if (this.stats[0] == 7) {
                    this.cellTypes[row][col] = 60;
                }

                break;
            case 12:
                if (this.stats[0] == 0) {
                    this.cellTypes[row][col] = 64;
                }

                break;
            case 13:
                if (this.stats[0] == 0) {
                    this.cellTypes[row][col] = 60;
                }

                break;
            case 21:
                if (this.stats[0] > 3) {
                    this.cellTypes[row][col] = 62;
                }

                break;
            case 27:
                // Both flags must hold: side step 1 and a main step below 2.
                if ((this.stats[1] == 1) && (this.stats[0] < 2)) {
                    this.cellTypes[row][col] = 62;
                }

                break;
            case 30:
                if (this.stats[0] == 0) {
                    this.cellTypes[row][col] = 62;
                }

                break;
            case 36:
                switch (this.stats[0]) {
                case 3:
                case 4:
                    this.cellTypes[row][col] = 60;
                }
                break;
            case 37:
                switch (this.stats[1]) {
                case 0:
                    if (this.stats[0] < 4) {
                        this.cellTypes[row][col] = 61;
                        break tileSwitch;
                    }
                }
                // the object sits one row above the tile
                this.cellTypes[(row - 1)][col] = 61;
                // With the object one row up, the check and addEntity below read row - 1; this
                // path needs row of at least 1, or the array index goes negative.
                this.barWidths[4] = -1;
                break;
            case 41:
                this.cellTypes[row][col] = 64;
                break;
            default:
                break;
            }

            break;
        case 1:
            switch (this.cursorIndex) {
            case 27:
                if (this.stats[0] < 7) {
                    this.cellTypes[row][col] = 65;
                }
                break;
            }
        }

        // Skips registration when lastTile[0] already equals this cursorIndex or the cell holds no
        // type; a type left from an earlier call also counts, so it is registered even if no case
        // matched this time.
        if ((this.lastTile[0] == this.cursorIndex) || (this.cellTypes[(row + this.barWidths[4])][col] <= 0)) return;
        addEntity(this.cellTypes[(row + this.barWidths[4])][col], col, row + this.barWidths[4]);
    }

    /**
     * Closes the dialog once page actions[2] reaches expected, otherwise shows entry actions[2] +
     * fallback; e.g. waitForKey(2, 28) shows entries 28 and 29, then closes.
     */
    final void waitForKey(int expected, int fallback)
    {
        if (this.actions[2] == expected)
            resetState();
        else
            drawDialog(this.actions[2], fallback);
    }

    // Draws the scene, then shows page actions[2] of the dialog of object actions[1].
    final void updateState2() {
        // Draws back to front so that whatever sits lower on screen overlaps what is above it:
        // enemies at or above the player's y come first, then entities whose row top is above the
        // player, the player, the other entities and the enemies below.
        drawScreen(10);
        for (this.index = 1; this.index <= this.actorCount[0]; this.index += 1) {
            if ((this.actors[this.index].y > this.actors[0].y) || (this.actors[this.index].state <= 0)) continue;
            animateActor(this.index);
        }

        for (this.index = 0; this.index < this.count; this.index += 1) {
            if (this.actors[0].y <= this.currentSlots[this.index].row << 4) continue;
            drawEntity(this.index);
        }

        drawPlayer();

        for (this.index = 0; this.index < this.count; this.index += 1) {
            if (this.actors[0].y > this.currentSlots[this.index].row << 4) continue;
            drawEntity(this.index);
        }

        for (this.index = 1; this.index <= this.actorCount[0]; this.index += 1) {
            if ((this.actors[this.index].y <= this.actors[0].y) || (this.actors[this.index].state <= 0)) continue;
            animateActor(this.index);
        }

        drawHud();
        // Each object case advances stats when its last page is reached, and otherwise keeps
        // showing the current page.
        switch (this.actions[1]) {
        case 20:
            switch (this.stats[0]) {
            case 7:
                if (this.actions[2] == 6) {
                    resetState();
                    this.stats[0] = 8;
                } else {
                    drawDialog(this.actions[2], 94);
                }
                break;
            case 8:
                waitForKey(1, 100);
                break;
            default:
                break;
            }

            break;
        case 60:
        case 67:
            switch (this.stats[0]) {
            case 0:
                if (this.actions[2] == 9) {
                    this.stats[0] = 1;
                    // The player is turned to direction 3, which is the downward move in
                    // updateFrame, before the scene switches to screen 101.
                    this.actors[0].direction = 3;
                    clearTextItems();
                    this.screenState = 101;
                    this.actions[0] = -1;
                    drawScreen(this.screenState);
                    this.frameDelay = 900;
                } else {
                    drawDialog(this.actions[2], 2);
                }
                break;
            case 1:
                if (this.actions[2] == 3) {
                    this.stats[0] = 2;
                    // Starts the stage; pending 1 makes updateFrame handle shots through its
                    // level-specific branch instead of per-shot kinds.
                    setupStage(0);
                    this.pending = 1;
                    this.subState = 150;
                    this.actions[0] = 8;
                    startCountdown();
                    this.frameDelay = 500;
                } else {
                    drawDialog(this.actions[2], 37);
                    // Set on every frame this page is shown, not only once.
                    this.actorCount[1] = 20;
                }
                break;
            case 3:
                if (this.actions[2] == 6) {
                    this.stats[0] = 4;
                    resetState();
                } else {
                    drawDialog(this.actions[2], 45);
                }
                break;
            case 4:
                waitForKey(1, 51);
                break;
            case 7:
                waitForKey(3, 91);
                break;
            case 10:
                if (this.actions[2] == 7) {
                    this.screenState = 20;
                    this.actions[0] = 0;
                    this.frameDelay = 400;
                } else {
                    drawDialog(this.actions[2], 108);
                }
                break;
            default:
                break;
            }

            break;
        case 63:
            // Past step 4 this object has no dialog, so the frame only draws the scene.
            if (this.stats[0] < 5) waitForKey(2, 28);
            break;
        case 64:
            if (this.stats[0] == 0) {
                waitForKey(5, 131);
                break;
            }
            // Three gates in order: a story step of 0, then unlocked[5] still zero, then the
            // object's own side step in stats[2].
            if (this.unlocked[5] == 0) {
                waitForKey(2, 52);
                break;
            }
            switch (this.stats[2]) {
            case 0:
                if (this.actions[2] == 2) {
                    this.stats[2] = 1;
                    this.actions[2] = 0;
                    this.counters[2] = 0;
                    // Restarts at page 0 of the next dialog and redraws the whole frame at once
                    // through a nested call, so the new dialog appears in this same frame.
                    updateState2();
                } else {
                    drawDialog(this.actions[2], 30);
                }

                break;
            case 1:
                // With under 100 in playerStats[5] the dialog only closes at page 1; otherwise
                // page 3 takes 100, e.g. 150 becomes 50, and moves the side step to 2.
                if (this.playerStats[5] < 100) {
                    if (this.actions[2] == 1) {
                        this.stats[2] = 0;
                        resetState();
                    } else {
                        drawDialog(this.actions[2], 32);
                    }
                } else if (this.actions[2] == 3) {
                    this.stats[2] = 2;
                    this.playerStats[5] -= 100;
                    resetState();
                } else {
                    drawDialog(this.actions[2], 33);
                }
                break;
            case 2:
                waitForKey(1, 35);
                break;
            default:
                break;
            }

            break;
        case 100:
            if (this.actions[2] == 5) {
                this.stats[0] = 3;
                this.screenState = 102;
                clearTextItems();
                this.actions[0] = -1;
                drawScreen(this.screenState);
                this.frameDelay = 900;
            } else {
                drawDialog(this.actions[2], 40);
            }
            break;
        case 101:
            switch (this.stats[0]) {
            case 8:
                if (this.actions[2] == 5) {
                    this.stats[0] = 9;
                    this.subState = 200;
                    this.frameDelay = this.defaultTimer;
                } else {
                    drawDialog(this.actions[2], 101);
                }
                break;
            case 9:
                if (this.actions[2] == 2) {
                    this.subState = 152;
                    this.actions[0] = 0;
                    this.frameDelay = 200;
                } else {
                    drawDialog(this.actions[2], 106);
                }
                break;
            default:
                break;
            }

            break;
        case 62:
            switch (this.stats[0]) {
            case 0:
                waitForKey(3, 128);
                break;
            case 1:
                if (this.actions[2] == 6) {
                    this.cellTypes[3][5] = 0;
                    // Clears the object's cell and retypes its live entities to 0, so it is
                    // neither drawn as 62 nor found again; stats[1] = 2 then keeps markTile's case
                    // 27 from recreating it.
                    for (this.index = 0; this.index < this.count; this.index += 1) {
                        if (this.currentSlots[this.index].type != 62) continue;
                        this.currentSlots[this.index].type = 0;
                    }
                    this.stats[1] = 2;
                    resetState();
                } else {
                    drawDialog(this.actions[2], 22); }break;
            case 4:
                waitForKey(2, 54);
                break;
            case 5:
                waitForKey(2, 136);
                break;
            case 6:
                waitForKey(2, 138);
                break;
            default:
                waitForKey(2, 88);
                break;
            }

            break;
        case 65:
            switch (this.stats[0]) {
            case 4:
                if (this.actions[2] == 12) {
                    this.stats[0] = 5;
                    resetState();
                } else {
                    drawDialog(this.actions[2], 56);
                }
                break;
            case 5:
                waitForKey(2, 68);
                break;
            case 6:
                if (this.actions[2] == 18) {
                    this.stats[0] = 7;
                    resetState();
                } else {
                    // Page 16 removes the object from cell (3, 5) and from the entity list while
                    // the dialog goes on to page 18.
                    if (this.actions[2] == 16) {
                        this.cellTypes[3][5] = 0;
                        for (this.index = 0; this.index < this.count; this.index += 1) {
                            if (this.currentSlots[this.index].type != 65) continue;
                            this.currentSlots[this.index].type = 0;
                        }
                    }
                    drawDialog(this.actions[2], 70);
                }
                break;
            default:
                break;
            }

            break;
        case 61:
            switch (this.stats[0]) {
            case 0:
                waitForKey(2, 11);
                break;
            case 1:
                switch (this.stats[1]) {
                case 0:
                    if (this.actions[2] == 3) {
                        // Moves the object from row 3 to row 2 in both the cell grid and the
                        // entity list; with stats[1] now 1, markTile's case 37 places it at row -
                        // 1 from then on.
                        this.cellTypes[2][4] = 61;
                        this.cellTypes[3][4] = 0;
                        this.stats[1] = 1;
                        for (this.index = 0; this.index < this.count; this.index += 1) {
                            if (this.currentSlots[this.index].type != 61) continue;
                            this.currentSlots[this.index].row--;
                        }

                        resetState();
                    } else {
                        drawDialog(this.actions[2], 13); }break;
                case 1:
                    waitForKey(1, 16);
                    break;
                case 2:
                    if (this.actions[2] == 5) {
                        resetState();
                        this.playerStats[5] += 50;
                        // Adds 50 and caps at 999; e.g. 980 becomes 999.
                        if (this.playerStats[5] > 999) this.playerStats[5] = 999;
                        this.stats[1] = 3;
                    } else {
                        drawDialog(this.actions[2], 17);
                    }
                    break;
                case 3:
                    waitForKey(1, 36);
                }

                break;
            case 2:
            default:
                waitForKey(1, 36);
            }

            break;
        case 66:
            switch (this.stats[0]) {
            case 0:
                waitForKey(2, 0);
                break;
            case 1:
                waitForKey(2, 115);
                break;
            case 4:
                waitForKey(3, 117);
                break;
            case 5:
            case 6:
                if (this.actions[2] == 2) {
                    resetState();
                } else {
                    // pick one of the random replies once and keep it while the dialog lasts
                    if (this.barWidths[4] == 0) {
                        this.barWidths[4] = randomRange(1, 4 + this.unlocked[5]);
                    }
                    // Each reply takes two entries and closes on page 2, so choice 3 shows entries
                    // 124 and 125; the choice lasts until barWidths[4] is written again, which
                    // markTile does by zeroing it on entry.
                    drawDialog(this.actions[2], 120 + (this.barWidths[4] - 1) * 2);
                }
                break;
            default:
                waitForKey(1, 90);
                break;
            }

            break;
        }

        // Runs after every dialog frame, including after the nested redraw above.
        this.counters[2] = 0;
    }

    /**
     * One play frame: draws the map and the HUD, moves the player, draws blocks, enemies, entities
     * and the player in depth order, then runs shots, enemy states, player effects and updateHero,
     * unless subState is 206.
     */
    final void updateFrame() {
        drawScreen(10);
        drawHud();
        // While counters[0] is positive the player moves delay pixels in its direction, and step
        // flips between 0 and 1 on each moving frame.
        if (this.counters[0] > 0) {
            switch (this.actors[0].direction) {
            case 0:
                this.actors[0].x -= this.delay;
                break;
            case 1:
                this.actors[0].x += this.delay;
                break;
            case 2:
                this.actors[0].y -= this.delay;
                break;
            case 3:
                this.actors[0].y += this.delay;
            }

            this.step += 1;
            if (this.step > 1) this.step = 0;
        }

        // Each block's sprite is picked by its direction.
        if (this.blocks[0].active > 0) this.bgSprites[this.blocks[0].direction].drawNormal(this.graphics, this.originX + this.blocks[0].x, this.originY + this.blocks[0].y);
        if (this.blocks[1].active > 0) this.bgSprites[this.blocks[1].direction].drawNormal(this.graphics, this.originX + this.blocks[1].x, this.originY + this.blocks[1].y);
        for (this.index = 1; this.index <= this.actorCount[0]; this.index += 1) {
            if ((this.actors[this.index].y > this.actors[0].y) || (this.actors[this.index].state <= 0)) continue;
            animateActor(this.index);
        }

        for (this.index = 0; this.index < this.count; this.index += 1) {
            if (this.actors[0].y <= this.currentSlots[this.index].row << 4) continue;
            drawEntity(this.index);
        }

        // In substate 206 a fixed effect sprite replaces the player, and all shot and enemy logic
        // below is skipped.
        if (this.subState == 206)
            this.effectSprites2[7].drawNormal(this.graphics, this.originX + this.actors[0].x, this.originY + this.actors[0].y);
        else {
            drawPlayer();
        }

        for (this.index = 0; this.index < this.count; this.index += 1) {
            if (this.actors[0].y > this.currentSlots[this.index].row << 4) continue;
            drawEntity(this.index);
        }

        for (this.index = 1; this.index <= this.actorCount[0]; this.index += 1) {
            if ((this.actors[this.index].y > this.actors[0].y) || (this.actors[this.index].state <= 0)) {
            	//no op
            }
            else {
            	animateActor(this.index);
            }
            // The enemy loop also draws and hit-tests that enemy's shot, shots[index - 1],
            // whenever the game is not in substate 206.
            if (this.subState != 206) {
                switch (this.pending) {
                case 0:
                    if (this.shots[(this.index - 1)].active > 0) {
                        switch (this.shots[(this.index - 1)].kind) {
                        case 0:
                        case 1:
                        case 2:
                            if (this.shots[(this.index - 1)].kind < this.shotSprites.length)
                                this.shotSprites[this.shots[(this.index - 1)].kind].drawFlipped(this.graphics, this.originX + this.shots[(this.index - 1)].x, this.originY + this.shots[(this.index - 1)].y, this.animPhase);
                            break;
                        default:
                            break;
                        	
                        case 3:
                            // grow the four arms until each reaches the border
                            this.barWidths[2] = 0;
                            if (this.buffers[(this.index - 1)].armX[0] - 5 < 8) this.barWidths[2] += 1;
                            else {
                                this.buffers[(this.index - 1)].armX[0] -= 5;
                                // Each arm that did grow is tested along its new length with its
                                // own arm index.
                                checkPathHit(0, this.index);
                            }
                            if (this.buffers[(this.index - 1)].armX[1] + 5 > 104) this.barWidths[2] += 1;
                            else {
                                this.buffers[(this.index - 1)].armX[1] += 5;
                                checkPathHit(1, this.index);
                            }
                            if (this.buffers[(this.index - 1)].armY[2] - 5 < 8) this.barWidths[2] += 1;
                            else {
                                this.buffers[(this.index - 1)].armY[2] -= 5;
                                checkPathHit(2, this.index);
                            }
                            if (this.buffers[(this.index - 1)].armY[3] + 5 > 104) this.barWidths[2] += 1;
                            else {
                                this.buffers[(this.index - 1)].armY[3] += 5;
                                checkPathHit(3, this.index);
                            }
                            // The shot ends only when all four arms are stopped in the same frame.
                            if (this.barWidths[2] == 4) this.shots[(this.index - 1)].active = 0;

                        }

                        // Every active shot in this branch gets a hit test, whatever its kind.
                        checkProjectileHit(this.index);
                    }
                    break;
                case 1:
                    if (this.shots[(this.index - 1)].active > 0) {
                        switch (this.difficulty) {
                        case 1:
                            // column is the inner counter because index is the outer enemy loop;
                            // the three shared shots 0 to 2 are drawn only while x is strictly
                            // between 8 and 108, but each is hit-tested either way.
                            for (this.column = 0; this.column < 3; this.column += 1) {
                                if ((this.shots[this.column].x > 8) && (this.shots[this.column].x < 108)) {
                                    this.shotSprites[0].drawFlipped(this.graphics, this.originX + this.shots[this.column].x, this.originY + this.shots[this.column].y, this.animPhase);
                                }
                                checkProjectileHit(this.column + 1);
                            }
                            break;
                        case 2:
                            // Draws the shot three times, 5 pixels above, at and below its point,
                            // with the outer two jittered sideways at random.
                            this.shotSprites[3].drawNormal(this.graphics, this.originX + randomRange(-4, 5) + this.shots[(this.index - 1)].x, this.originY - 5 + this.shots[(this.index - 1)].y);
                            this.shotSprites[3].drawNormal(this.graphics, this.originX + this.shots[(this.index - 1)].x, this.originY + this.shots[(this.index - 1)].y);
                            this.shotSprites[3].drawNormal(this.graphics, this.originX + randomRange(-4, 5) + this.shots[(this.index - 1)].x, this.originY + 5 + this.shots[(this.index - 1)].y);
                            checkProjectileHit(this.index);
                            break;
                        case 3:
                        default:
                            break;
                        	
                        case 4:
                            checkProjectileHit(this.index);
                        }

                    }

                }

            }

        }

        // Blocks move once per frame, after they were drawn at their old spot.
        moveShots();
        if (this.subState != 206) {
            for (this.index = 1; this.index <= this.actorCount[0]; this.index += 1) {
                if (this.shots[(this.index - 1)].active > 0) {
                    switch (this.shots[(this.index - 1)].kind) {
                    // Kind 21 moves the three shared shots together and ends all three once the
                    // first one passes y 120.
                    case 21:
                        for (this.column = 0; this.column < 3; this.column += 1) {
                            this.shots[this.column].x += this.shots[this.column].dx;
                            this.shots[this.column].y += this.shots[this.column].dy;
                        }
                        if (this.shots[0].y > 120) {
                            this.shots[0].active = 0;
                            this.shots[1].active = 0;
                            this.shots[2].active = 0;
                        }
                        break;
                    case 22:
                    case 23:
                        if (isOutOfBounds(this.index) > 0) this.shots[(this.index - 1)].active = 0;
                        else {
                            this.shots[(this.index - 1)].x += this.shots[(this.index - 1)].dx;
                            this.shots[(this.index - 1)].y += this.shots[(this.index - 1)].dy;
                        }
                        break;
                    case 0:
                    case 1:
                    case 2:
                        this.shots[(this.index - 1)].x += this.shots[(this.index - 1)].dx;
                        this.shots[(this.index - 1)].y += this.shots[(this.index - 1)].dy;
                        // Cell lookup is only done for non-negative coordinates, and any exception
                        // from it ends the shot and prints the exception with its position.
                        try {
                            if ((this.shots[(this.index - 1)].x >= 0) && (this.shots[(this.index - 1)].y >= 0) && 
                                    (getCell(this.shots[(this.index - 1)].y >> 4, this.shots[(this.index - 1)].x >> 4) == 1))
                                this.shots[(this.index - 1)].active = 0;
                        }
                        catch (Exception e) {
                            this.shots[(this.index - 1)].active = 0;
                            System.out.println(new StringBuffer().append(e).append(" ").append(this.shots[(this.index - 1)].x).append(" ").append(this.shots[(this.index - 1)].y).toString());
                        }

                        // Shots are also ended at the field bounds even when the cell test passed.
                        if (isOutOfBounds(this.index) > 0) this.shots[(this.index - 1)].active = 0;
                    }

                }

                // State 1 is normal movement; state 2 is a timed phase in which the enemy moves
                // one pixel per frame while waitTicks counts down.
                switch (this.actors[this.index].state) {
                case 1:
                    updateActor(this.index);
                    break;
                case 2:
                    // When the timer runs out the enemy returns to state 1, with types 4, 12 and
                    // 13 rolling a new direction and types 7, 10 and 11 reversing theirs.
                    if (this.actors[this.index].waitTicks == 0) {
                        this.actors[this.index].state = 1;
                        switch (this.actors[this.index].type) {
                        case 13:
                        case 4:
                        case 12:
                            this.actors[this.index].direction = randomRange(4, 8);
                            break;
                        case 10:
                        case 7:
                        case 11:
                            // turn around
                            switch (this.actors[this.index].direction) {
                            case 3:
                                this.actors[this.index].direction = 2;
                                break;
                            case 2:
                                this.actors[this.index].direction = 3;
                                break;
                            case 1:
                                this.actors[this.index].direction = 0;
                                break;
                            case 0:
                                this.actors[this.index].direction = 1;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    else
                    {
                        // The one-pixel move also needs pending 0, so in stage mode the enemy
                        // stays put while its timer runs.
                        if ((canMoveNextStep(this.index) > 0) && (this.pending == 0)) {
                            switch (this.actors[this.index].direction) {
                            case 0:
                                this.actors[this.index].x -= 1;
                                break;
                            case 1:
                                this.actors[this.index].x += 1;
                                break;
                            case 2:
                                this.actors[this.index].y -= 1;
                                break;
                            case 3:
                                this.actors[this.index].y += 1;
                            }

                        }

                        this.actors[this.index].waitTicks--;
                    }
                }

            }

            switch (this.playerStats[11]) {
            case 2:
            case 5:
                // Value 2 gives sprite 2 - 0 = 2 and value 5 gives 2 - 1 = 1, drawn 16 pixels
                // above the player.
                this.hudSprites[(2 - this.playerStats[11] / 5)].drawFlipped(this.graphics, this.originX + this.actors[0].x, this.originY + this.actors[0].y - 16, this.animPhase);
                updateIdle();
                break;
            default:
                break;
            }

            switch (this.actionTimers[0]) {
            case 1:
                if (this.actionTimers[1] > 0) {
                    // The offset shrinks by 2 per frame, so the sprite rises: at 5 frames left it
                    // sits 7 pixels above the player, and at 1 frame left 15.
                    this.hudSprites[0].drawNormal(this.graphics, this.originX + this.actors[0].x, this.originY + this.actors[0].y - 17 + this.actionTimers[1] * 2);
                    this.actionTimers[1]--;
                } else {
                    this.actionTimers[0] = 0;
                }
                break;
            case 3:
                if (this.actionTimers[1] > 0) {
                    // This effect drops 9 pixels per frame, from 22 above the player at 3 frames
                    // left down to 4 above at 1.
                    this.hudSprites[4].drawFlipped(this.graphics, this.originX + this.actors[0].x, this.originY + this.actors[0].y + 5 - this.actionTimers[1] * 9, this.animPhase);
                    this.actionTimers[1]--;
                } else {
                    this.actionTimers[0] = 0;
                }
                break;
            case 2:
                if (this.actionTimers[1] > 0) {
                    this.hudSprites[7].drawNormal(this.graphics, this.originX + this.actors[0].x, this.originY + this.actors[0].y - 19 + this.actionTimers[1] * 2);
                    this.actionTimers[1]--;
                } else {
                    this.actionTimers[0] = 0;
                    // Only effect 2 calls computeLayout when it ends.
                    computeLayout();
                }
            }

            updateHero();
            if (this.counters[1] > 0) {
                this.counters[1]--;
            }
        }
        else {
            // actions[0] counts up only while it is 3 or less, and after that the fixed message is
            // shown each frame; screen 104 follows only once actions[0] is over 15.
            if (this.actions[0] > 3) showMessage("游戏失败");
            else this.actions[0] += 1;
            if (this.actions[0] > 15) {
                this.screenState = 104;
                this.menuCursor[0] = 0;
            }
        }
        // Cleared at the end of every play frame, in either branch.
        this.dirtyFlag = 0;
    }

    /**
     * Slides each active block one full cell per call in its direction and stops it when it leaves
     * the field.
     */
    final void moveShots() {
        for (this.index = 0; this.index < 2; this.index += 1) {
            if (this.blocks[this.index].active <= 0) continue;
            switch (this.blocks[this.index].direction) {
            case 0:
                this.blocks[this.index].x -= 16;
                break;
            case 1:
                this.blocks[this.index].x += 16;
                break;
            case 2:
                this.blocks[this.index].y -= 16;
                break;
            case 3:
                this.blocks[this.index].y += 16;
            }

            // Blocks stop outside x 0 to 112 or y 8 to 112, or on a cell of value 1; the lookup
            // runs only below 112 on both axes, which keeps row and column at 6 or less, so a
            // block at exactly 112 stays active unchecked.
            if ((this.blocks[this.index].x < 0) || (this.blocks[this.index].x > 112) || (this.blocks[this.index].y < 8) || (this.blocks[this.index].y > 112) || (
                    (this.blocks[this.index].y < 112) && (this.blocks[this.index].x < 112) && (getCell(this.blocks[this.index].y >> 4, this.blocks[this.index].x >> 4) == 1)))
                this.blocks[this.index].active = 0;
        }
    }

    /**
     * Takes a 1-based enemy number and returns 1 when its shot lies outside x 4 to 104 or y 4 to
     * 116, both ends included, and 0 otherwise; e.g. x 105 gives 1.
     */
    final int isOutOfBounds(int shot)
    {
        return (this.shots[(shot - 1)].x < 4) | (this.shots[(shot - 1)].x > 104) | (this.shots[(shot - 1)].y < 4) | (this.shots[(shot - 1)].y > 116) ? 1 : 0;
    }
}
