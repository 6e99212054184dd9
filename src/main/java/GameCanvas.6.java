/*
 * Draws the game's status, shop, save, intro and map screens on a Nokia full-screen canvas, and
 * decides what happens when the player steps into the map cell in front of them. tryMove reads
 * actor 0's position and facing, finds the target cell, and either returns 1 (the step may go
 * ahead) or returns 0 after changing shared fields such as subState, difficulty, counters,
 * menuCursor and barWidths. The draw methods later read those same fields. For example, the shop
 * list drawn by drawMenu relies on tryMove having set menuCursor[1] and barWidths[0] first. Every
 * draw call goes through the graphics field and is shifted by originX and originY, and drawFrame
 * is the common bordered-panel routine the screens are built from.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas lets the game draw over the whole screen. All game state is kept in fields that the
 * methods read and write directly, rather than in parameters or return values.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    byte mode = 0;
    private boolean paused;
    int[] params = new int[4];
    /**
     * Face 0, style 0 and size 8 are the MIDP system face, plain style and small size. This font's
     * height and glyph width set lineHeight, charWidth and screenHeight2, so every text layout
     * below scales with it.
     */
    Font font = Font.getFont(0, 0, 8);
    int tick;
    /**
     * Shared scratch values: [0] and [1] hold the first and last shop entry chosen in tryMove, [3]
     * is tryMove's slot-scan counter, and [4] is cleared before scene 66 is entered.
     */
    int[] barWidths = new int[5];
    int[] stats = new int[12];
    int step;
    /**
     * Column ([0]) and row ([1]) of the cell the player faces, rebuilt on every tryMove call.
     */
    int[] offsets = {0, 0};
    /**
     * Shop price for each entry, indexed by the same number as bonusSprites and readUtfEntry in
     * drawMenu. With 20 entries and five rows shown, the list start menuCursor[1] can be at most
     * 15.
     */
    private final int[] costTable = {0, 50, 90, 150, 300, 40, 80, 150, 300, 30, 60, 100, 250, 5, 10, 25, 15, 15, 30, 10};
    /**
     * Row 0 gives the first item number of each row of the item grid in drawGameScreen case 204
     * (0, 5, 9, 13, 18). Row 1 matches the highest column of each row: 5, 4, 4, 5 and 3 cells give
     * 4, 3, 3, 4 and 2.
     */
    private final byte[][] gridLimits = {{0, 5, 9, 13, 18}, {4, 3, 3, 4, 2}};
    Image[] images;
    int selected;
    String message;
    int[] position = {0, 0};
    Effect[] effects = new Effect[2];
    Image[] tiles;
    InputStream resourceStream;
    Image bufferImage;
    Image backgroundImage;
    Image logoImage;
    Sprite[] portraitSprites;
    Sprite[] itemSprites;
    Sprite[] bonusSprites;
    Sprite[] bossSprites;
    Sprite[] heroSprites;
    Sprite[] frameImages;
    Sprite[] gemFrames;
    int subState;
    /**
     * Height of one text line, used in drawGameScreen as a top margin so every panel sits one line
     * below the top edge.
     */
    final short screenHeight2 = (short) font.getHeight();
    /**
     * [0] is the highlighted row, [1] is the first shop entry shown, and [2] is the choice in the
     * two-entry confirm box.
     */
    int[] menuCursor = new int[5];
    /**
     * counters[1] is the countdown drawIntro steps through, and tryMove loads it with 6 before an
     * area change.
     */
    int[] counters = new int[3];
    /**
     * Loop counter kept as a field and reused by several draw loops, so each loop resets it at its
     * start.
     */
    int index;
    /**
     * Pixel offsets added to every layout coordinate, so screens designed for a 128-pixel area can
     * be shifted on the real canvas.
     */
    int originX;
    int originY;
    Actor[] actors = new Actor[7];
    /**
     * Items placed on the map. tryMove scans entries 0 to bestScore-1 and matches them to the
     * target cell by row and col.
     */
    EntitySlot[] currentSlots = new EntitySlot[10];
    int bestScore;
    /**
     * Entries 0 to 3 pick the equipped sprite shown in the left column (0 means none), and entries
     * 4 to 6 enable the hero icons on the item screen.
     */
    int[] unlocked = new int[8];
    int[] playerStats = new int[13];
    /**
     * Each entry is a bossSprites index drawn in a row on the status screen, and a negative value
     * leaves that slot blank.
     */
    int[] animCounters = new int[8];
    int difficulty;
    int cursorIndex;
    /**
     * Map cells indexed [row][col]. tryMove writes 0 or 1 here to change a cell in place.
     */
    int[][] cellTypes = new int[8][7];
    /**
     * [0] is the column and [1] the row of the item-grid cursor.
     */
    int[] cursorCell = new int[2];
    /**
     * Item counts shown on the item grid. Picking items up raises them, capped at 250, and entry
     * 20 is capped at 100.
     */
    int[] damageTable = new int[25];
    int canvasWidth;
    int screenHeight;
    int arrowX;
    int frameDelay;
    Graphics graphics;
    private final int lineHeight = font.getHeight();
    /**
     * Width of one CJK glyph, used to size boxes around text made of such characters.
     */
    private final int charWidth = font.stringWidth("一");

    /**
     * Returns 1 when the faced cell can be stepped into and 0 otherwise. Some cells instead start
     * an event, open a menu, pick up items or change area, and all of these report 0 so the player
     * does not move.
     */
    final int tryMove() {
        // Cell in front of the player, by facing direction
        offsets[0] = actors[0].x >> 4;
        // Positions are in pixels and cells are 16 pixels wide, so x = 37 becomes column 37 >> 4 =
        // 2.
        offsets[1] = actors[0].y >> 4;
        // Directions 0 and 1 move one column left or right, and 2 and 3 move one row up or down.
        // Any other value leaves the player's own cell as the target.
        switch (actors[0].direction) {
            case 0:
                offsets[0]--;
                break;
            case 1:
                offsets[0]++;
                break;
            case 2:
                offsets[1]--;
                break;
            case 3:
                offsets[1]++;
                break;
        }
        switch (getCell(offsets[1], offsets[0])) {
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
                // Code 5 acts like codes 4 and 6 only while stats[2] is 2. Otherwise it blocks.
                if (stats[2] != 2) {
                    return 0;
                }
                break;
            case 7:
                // Flips between 3 and 4, and any other value becomes 3. The new subState and a 250
                // frameDelay take effect on later frames.
                if (difficulty == 3) {
                    difficulty = 4;
                } else {
                    difficulty = 3;
                }
                subState = 112;
                counters[0] = 0;
                frameDelay = 250;
                return 0;
            case 11:
                // Reacts only when the player faces direction 2. Any other facing simply blocks.
                if (actors[0].direction == 2) {
                    barWidths[4] = 0;
                    setNextScene(66);
                }
                return 0;
            case 12:
            case 13:
                // Also requires direction 2. Code 12 opens the shop on entries 1 to 8 and code 13
                // on entries 13 to 15. drawMenu's scrollbar marker uses barWidths[0] to tell these
                // two ranges apart.
                if (actors[0].direction == 2) {
                    subState = 208;
                    switch (getCell(offsets[1], offsets[0])) {
                        case 12:
                            barWidths[0] = 1;
                            barWidths[1] = 8;
                            break;
                        case 13:
                            barWidths[0] = 13;
                            barWidths[1] = 15;
                            break;
                    }
                    // Starts with the first row highlighted and the list beginning at the range's
                    // first entry.
                    menuCursor[0] = 0;
                    menuCursor[1] = barWidths[0];
                }
                return 0;
            case 14:
                subState = 207;
                menuCursor[0] = 0;
                resetPlayer();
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
                setNextScene(getCell(offsets[1], offsets[0]));
                return 0;
            case 23:
                // Checks every placed item lying on this cell, so several items on one cell are
                // all collected in one step.
                barWidths[3] = 0;
                while (barWidths[3] < bestScore) {
                    if (offsets[1] == currentSlots[barWidths[3]].row && offsets[0] == currentSlots[barWidths[3]].col) {
                        switch (currentSlots[barWidths[3]].type) {
                            case 23:
                                break;
                            case 207:
                            case 208:
                            case 209:
                                // Type 209 adds 10 to playerStats[7]. Types 207 and 208 add one to
                                // playerStats[5] or playerStats[6]. All are capped at 999.
                                if (currentSlots[barWidths[3]].type == 209) {
                                    playerStats[7] += 10;
                                    if (playerStats[7] > 999) {
                                        playerStats[7] = 999;
                                    }
                                } else {
                                    // For type 208, the index is 5 + 208 - 207 = 6.
                                    playerStats[5 + currentSlots[barWidths[3]].type - 207]++;
                                    if (playerStats[5 + currentSlots[barWidths[3]].type - 207] > 999) {
                                        playerStats[5 + currentSlots[barWidths[3]].type - 207] = 999;
                                    }
                                }
                                // Marking the slot as 23 makes later scans skip it, so an item
                                // cannot be collected twice.
                                currentSlots[barWidths[3]].type = 23;
                                setPopupState();
                                break;
                            case 210:
                                if (++damageTable[20] > 100) {
                                    damageTable[20] = 100;
                                }
                                currentSlots[barWidths[3]].type = 23;
                                setPopupState();
                                break;
                            default:
                                // Item types from 200 up map into damageTable starting at index
                                // 13, so type 201 raises damageTable[14].
                                damageTable[13 + currentSlots[barWidths[3]].type - 200]++;
                                if (damageTable[13 + currentSlots[barWidths[3]].type - 200] > 250) {
                                    damageTable[13 + currentSlots[barWidths[3]].type - 200] = 250;
                                }
                                currentSlots[barWidths[3]].type = 23;
                                setPopupState();
                                break;
                        }
                    }
                    barWidths[3]++;
                }
                return 0;
            case 25:
                // Clearing the cell costs one playerStats[6]. With none left, the cell stays and
                // the player is blocked.
                if (playerStats[6] > 0) {
                    cellTypes[offsets[1]][offsets[0]] = 0;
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
                // markItemCollected runs only when hasItemBefore reports 0.
                if (hasItemBefore() == 0) {
                    markItemCollected();
                }
                return 0;
            case 54:
                // The cell becomes code 1, which blocks from now on. Every slot on it is set to
                // type 0 and adds one to playerStats[5], up to 999.
                cellTypes[offsets[1]][offsets[0]] = 1;
                barWidths[3] = 0;
                while (barWidths[3] < bestScore) {
                    if (offsets[1] == currentSlots[barWidths[3]].row && offsets[0] == currentSlots[barWidths[3]].col) {
                        currentSlots[barWidths[3]].type = 0;
                        if (playerStats[5] < 999) {
                            playerStats[5]++;
                        }
                        setPopupState();
                    }
                    barWidths[3]++;
                }
                return 0;
            default:
                // Codes 99 to 199 pass. Any other unlisted code blocks.
                if (getCell(offsets[1], offsets[0]) > 98 && getCell(offsets[1], offsets[0]) < 200) {
                    return 1;
                }
                return 0;
        }
        // Passage cells: switch area and turn the player around
        if (difficulty == 0) {
            // Leaving area 0 goes to area (code − 3), so code 4 gives 1, code 5 gives 2 and code 6
            // gives 3. Leaving any other area returns to 0.
            difficulty = getCell(offsets[1], offsets[0]) - 3;
        } else {
            difficulty = 0;
        }
        // Facing is reversed for the new area. Any direction other than 2 becomes 2.
        if (actors[0].direction == 2) {
            actors[0].direction = 3;
        } else {
            actors[0].direction = 2;
        }
        subState = 110;
        // 6 gives drawIntro five name frames (6 down to 2), then a level load at 1 and a state
        // reset at 0.
        counters[1] = 6;
        actors[0].moveStep = 0;
        frameDelay = 300;
        return 0;
    }

    /**
     * Performs one step of the area-change sequence for each call, chosen by counters[1], and then
     * counts it down. This means clearSlots and loadLevel run exactly once, on the call where the
     * counter reads 1.
     */
    final void drawIntro() {
        String[] placeNames = {"-精灵草丛-", "-火龙洞-", "-海龙洞-", "-魔宫廷-", "-天空之城-"};
        switch (counters[1]) {
            case 0:
                resetState();
                break;
            case 1:
                paused = false;
                clearSlots();
                loadLevel();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                // The place name is chosen by difficulty, so difficulty must stay between 0 and 4.
                // It is centred (anchor 17 = HCENTER | TOP) in white.
                drawColoredText(graphics, originX + 56, originY + 60, placeNames[difficulty], 16777215, 17);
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
                drawColoredText(graphics, originX + 82, originY + 70, "买入", menuCursor[2] == 0 ? 60924 : 16777215, 17);
                drawColoredText(graphics, originX + 82, originY + 70 + lineHeight, "返回", menuCursor[2] == 1 ? 60924 : 16777215, 17);
                break;
            default:
                graphics.setColor(128);
                fillRectCorners(graphics, originX + 4, originY + 17, originX + 107, originY + 43);
                fillRectCorners(graphics, originX + 56, originY + 51, originX + 106, originY + 104);
                fillRectCorners(graphics, originX + 56, originY + 112, originX + 106, originY + 120);
                for (index = 0; index < 5; index++) {
                    // Entries below 9 use drawNormal, and the rest go through drawSprite. With a
                    // start of 8, row 0 uses drawNormal and row 1 uses drawSprite.
                    if (menuCursor[1] + index < 9) {
                        bonusSprites[menuCursor[1] + index].drawNormal(graphics, originX + 56, originY + 51 + index * 11);
                    } else {
                        drawSprite(bonusSprites[menuCursor[1] + index], originX + 56, originY + 51 + index * 11);
                    }
                    // The price for each row comes from costTable at the same index as the sprite.
                    drawNumber(87, 52 + index * 11, costTable[index + menuCursor[1]]);
                    gemFrames[5].drawNormal(graphics, originX + 93, originY + 52 + index * 11);
                }
                // The cursor frame sits over row menuCursor[0], 11 pixels per row.
                drawSprite(frameImages[12], originX + 56, originY + 51 + menuCursor[0] * 11);
                graphics.setColor(16776704);
                graphics.drawRect(originX + 103, originY + 51 + 1, 2, 51);
                graphics.drawLine(originX + 103 + 1, originY + 51, originX + 103 + 1, originY + 51 + 53);
                graphics.setColor(16752640);
                graphics.drawLine(originX + 103 + 1, originY + 51 + 2, originX + 103 + 1, originY + 51 + 49 + 2);
                graphics.setColor(255);
                // The marker moves 6 pixels per step for the list that starts at 1 and 21 pixels
                // per step for the list that starts at 13. Both put the first position at y offset
                // 55.
                if (barWidths[0] == 1) {
                    graphics.fillRect(originX + 103, originY + 56 + (menuCursor[1] - 1) * 6 - 1, 3, 3);
                } else {
                    graphics.fillRect(originX + 103, originY + 56 + (menuCursor[1] - 13) * 21 - 1, 3, 3);
                }
                drawNumber(93, 113, playerStats[5]);
                gemFrames[5].drawNormal(graphics, originX + 99, originY + 113);
                drawFrame(2, 45 - lineHeight * 2 - 2, 109, 45);
                // The name (key "/n") and the description (key "/i") of the highlighted entry fill
                // the two lines above y 45.
                drawColoredText(graphics, originX + 5, originY + (45 - lineHeight * 2 - 1), readUtfEntry(menuCursor[0] + menuCursor[1], "/n"), 16760832, 20);
                drawColoredText(graphics, originX + 5, originY + (45 - lineHeight - 1), readUtfEntry(menuCursor[0] + menuCursor[1], "/i"), 16777215, 20);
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
        // The frame is centred on arrowX. originX is subtracted because drawFrame adds it back.
        drawFrame(arrowX - (boxWidth >> 1) - originX - 5, 20, arrowX + (boxWidth >> 1) - originX, 20 + lineHeight * 6);
        drawColoredText(graphics, originX + 56, originY + 24, "精灵之泉", 16777215, 17);
        String[] menuLabels = {"保存", "升级", "返回"};
        for (index = 0; index < 3; index++) {
            drawColoredText(graphics, originX + 56, originY + 54 + lineHeight * index, menuLabels[index], menuCursor[0] == index ? 60924 : 16777215, 17);
        }
    }

    /**
     * Takes coordinates relative to originX/originY, unlike fillRectCorners, which is given
     * absolute ones. It draws the interior in 128 (0x000080), the corner sprites
     * frameImages[8..11], two border colours, and then a black outline one pixel outside the
     * edges.
     */
    final void drawFrame(int x1, int y1, int x2, int y2) {
        graphics.setColor(128);
        fillRectCorners(graphics, originX + x1, originY + y1, originX + x2, originY + y2);
        frameImages[8].drawNormal(graphics, originX + x1, originY + y1);
        frameImages[9].drawNormal(graphics, originX + x2 - 1, originY + y1);
        frameImages[10].drawNormal(graphics, originX + x1, originY + y2 - 1);
        frameImages[11].drawNormal(graphics, originX + x2 - 1, originY + y2 - 1);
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
    final void drawGameScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, canvasWidth, screenHeight);
        graphics.setColor(128);
        fillRectCorners(graphics, originX, originY + 9 + screenHeight2, originX + 30, originY + 44 + screenHeight2);
        drawFrame(-2, 9 + screenHeight2, 31, 44 + screenHeight2);
        portraitSprites[2].drawNormal(graphics, originX + 21, originY + 32 + screenHeight2);
        itemSprites[3].drawNormal(graphics, originX + 21, originY + 31 + screenHeight2);
        frameImages[0].drawNormal(graphics, originX + 2, originY + 2 + screenHeight2);
        frameImages[4].drawNormal(graphics, originX, originY + 10 + screenHeight2);
        frameImages[4].drawNormal(graphics, originX, originY + 21 + screenHeight2);
        frameImages[4].drawNormal(graphics, originX, originY + 32 + screenHeight2);
        drawFrame(-2, 53 + screenHeight2, 31, 66 + screenHeight2);
        drawFrame(34, 9 + screenHeight2, 112, 66 + screenHeight2);
        // The bottom panel is two text lines plus a quarter line plus 10 pixels tall, so it grows
        // with the font.
        drawFrame(-2, 69 + screenHeight2, 112, 69 + screenHeight2 + screenHeight2 * 2 + (screenHeight2 >> 2) + 10);
        frameImages[6].drawNormal(graphics, originX + 34, originY + 3 + screenHeight2);
        frameImages[7].drawNormal(graphics, originX + 106, originY + 3 + screenHeight2);
        frameImages[1].drawNormal(graphics, originX + 42, originY + screenHeight2 + 2);
        frameImages[2].drawNormal(graphics, originX + 63, originY + screenHeight2 + 2);
        frameImages[3].drawNormal(graphics, originX + 86, originY + screenHeight2 + 2);
        graphics.setColor(128);
        for (index = 0; index < 3; index++) {
            fillRectCorners(graphics, originX + 1, originY + screenHeight2 + 11 + index * 11, originX + 10, originY + screenHeight2 + 20 + index * 11);
        }
        drawFrame(-2, 53 + screenHeight2, 31, 66 + screenHeight2);
        frameImages[4].drawNormal(graphics, originX, originY + screenHeight2 + 54);
        // Each equipment slot has its own base in bonusSprites. For example, unlocked[1] = 2 draws
        // bonusSprites[6].
        if (unlocked[0] > 0) {
            bonusSprites[unlocked[0] - 1].drawNormal(graphics, originX + 1, originY + screenHeight2 + 11);
        }
        if (unlocked[1] > 0) {
            bonusSprites[4 + unlocked[1]].drawNormal(graphics, originX + 1, originY + screenHeight2 + 22);
        }
        if (unlocked[2] > 0) {
            drawSprite(bonusSprites[8 + unlocked[2]], originX + 1, originY + screenHeight2 + 33);
        }
        if (unlocked[3] > 0) {
            drawSprite(bonusSprites[12 + unlocked[3]], originX + 1, originY + screenHeight2 + 55);
            // Shows the count held of the equipped unlocked[3] item.
            drawNumber(24, 57 + screenHeight2, damageTable[12 + unlocked[3]]);
        }
        byte[][] dots;
        switch (subState) {
            case 203:
                frameImages[1].drawNormal(graphics, originX + 42, originY + screenHeight2 + 1);
                frameImages[14].drawNormal(graphics, originX + 36, originY + screenHeight2 + 14);
                for (index = 0; index < 4; index++) {
                    frameImages[17 + index].drawNormal(graphics, originX + 36, originY + screenHeight2 + 26 + index * 10);
                }
                graphics.setColor(16576);
                graphics.drawLine(originX + 37, originY + screenHeight2 + 23, originX + 111, originY + screenHeight2 + 23);
                graphics.drawLine(originX + 86, originY + screenHeight2 + 25, originX + 86, originY + screenHeight2 + 61);
                gemFrames[5].drawNormal(graphics, originX + 88, originY + screenHeight2 + 26);
                gemFrames[15].drawNormal(graphics, originX + 87, originY + screenHeight2 + 35);
                gemFrames[9].drawNormal(graphics, originX + 88, originY + screenHeight2 + 46);
                drawNumber(55, 14 + screenHeight2, playerStats[0]);
                drawNumber(60, 26 + screenHeight2, actors[0].hp);
                bossSprites[10].drawNormal(graphics, originX + 65, originY + screenHeight2 + 26);
                drawNumber(80, 26 + screenHeight2, playerStats[1]);
                drawNumber(60, 36 + screenHeight2, playerStats[4]);
                bossSprites[10].drawNormal(graphics, originX + 65, originY + screenHeight2 + 36);
                drawNumber(80, 36 + screenHeight2, playerStats[12]);
                drawNumber(60, 46 + screenHeight2, playerStats[2]);
                drawNumber(60, 56 + screenHeight2, playerStats[3]);
                drawNumber(107, 26 + screenHeight2, playerStats[5]);
                drawNumber(107, 36 + screenHeight2, playerStats[6]);
                drawNumber(107, 46 + screenHeight2, playerStats[7]);
                frameImages[21].drawNormal(graphics, originX + 4, originY + screenHeight2 + 81);
                frameImages[22].drawNormal(graphics, originX + 11, originY + screenHeight2 + 81);
                frameImages[24].drawNormal(graphics, originX + 55, originY + screenHeight2 + 81);
                frameImages[21].drawNormal(graphics, originX + 4, originY + screenHeight2 + 92);
                frameImages[23].drawNormal(graphics, originX + 11, originY + screenHeight2 + 92);
                frameImages[24].drawNormal(graphics, originX + 55, originY + screenHeight2 + 92);
                // Icons are placed 5 pixels apart, starting at x 67.
                for (index = 0; index < 8; index++) {
                    if (animCounters[index] >= 0) {
                        bossSprites[animCounters[index]].drawNormal(graphics, originX + 67 + 5 * index, originY + screenHeight2 + 81);
                    }
                }
                drawNumber(102, 92 + screenHeight2, playerStats[10]);
                break;
            case 204:
                frameImages[2].drawNormal(graphics, originX + 63, originY + screenHeight2 + 1);
                // Row 0 has five cells for damageTable[0..4]. Rows 1 and 2 have four cells each
                // for [5..8] and [9..12]. An icon appears only when its count is above zero.
                for (index = 0; index < 5; index++) {
                    frameImages[4].drawNormal(graphics, originX + 36 + index * 11, originY + screenHeight2 + 10);
                    if (damageTable[index] > 0) {
                        bonusSprites[index].drawNormal(graphics, originX + 37 + index * 11, originY + screenHeight2 + 11);
                    }
                }
                for (index = 0; index < 4; index++) {
                    frameImages[4].drawNormal(graphics, originX + 36 + index * 11, originY + screenHeight2 + 21);
                    frameImages[4].drawNormal(graphics, originX + 36 + index * 11, originY + screenHeight2 + 32);
                    if (damageTable[5 + index] > 0) {
                        bonusSprites[5 + index].drawNormal(graphics, originX + 37 + index * 11, originY + screenHeight2 + 22);
                    }
                    if (damageTable[9 + index] > 0) {
                        drawSprite(bonusSprites[9 + index], originX + 37 + index * 11, originY + screenHeight2 + 33);
                    }
                }
                // The last eight items wrap after five cells, so item 13 + 7 = 20 lands at column
                // 2 of the second row (7 % 5 = 2, 7 / 5 = 1).
                for (index = 0; index < 8; index++) {
                    frameImages[4].drawNormal(graphics, originX + 36 + index % 5 * 11, originY + screenHeight2 + 43 + index / 5 * 11);
                    if (damageTable[13 + index] > 0) {
                        drawSprite(bonusSprites[13 + index], originX + 37 + index % 5 * 11, originY + screenHeight2 + 44 + index / 5 * 11);
                    }
                }
                graphics.setColor(16576);
                graphics.drawLine(originX + 94, originY + screenHeight2 + 11, originX + 94, originY + screenHeight2 + 64);
                // Grid cells are 11 pixels apart, with the cursor at column cursorCell[0] and row
                // cursorCell[1].
                drawSprite(frameImages[12], originX + 37 + cursorCell[0] * 11, originY + screenHeight2 + 11 + cursorCell[1] * 11);
                // Hero icons are shown only while stats[0] is below 7, one for each of
                // unlocked[4..6] that is set.
                if (stats[0] < 7) {
                    for (index = 0; index < 3; index++) {
                        if (unlocked[4 + index] > 0) {
                            if (index == 3) {
                                heroSprites[index].drawNormal(graphics, originX + 103, originY + screenHeight2 + 20 + index * 18);
                            } else {
                                drawSprite(heroSprites[index], originX + 103, originY + screenHeight2 + 20 + index * 18);
                            }
                        }
                    }
                }
                // The row's first item number plus the column gives the item, so cursor (2, 3)
                // shows item 13 + 2 = 15.
                drawUnitInfo(gridLimits[0][cursorCell[1]] + cursorCell[0]);
                break;
            case 205:
                // Map marker positions: row 0 holds x offsets, row 1 y offsets
                dots = new byte[][]{{75, 91, 59, 91, 103, 85, 100, 86, 102, 91, 86, 104, 67, 104, 58, 68, 82, 55, 59, 68, 91, 95, 55, 58, 77, 55, 77, 55, 68, 57, 66, 92, 95, 100, 104, 74, 85, 86, 103, 84, 55, 59, 55, 86, 55, 102, 99, 105, 102, 57, 95, 102, 57, 103, 93, 104, 104, 55, 104, 64, 55, 94, 75, 100, 83, 77}, {16, 16, 23, 23, 22, 30, 29, 38, 37, 43, 51, 57, 15, 15, 22, 24, 22, 30, 30, 29, 30, 30, 36, 38, 36, 45, 43, 51, 51, 59, 59, 57, 59, 57, 59, 16, 15, 18, 15, 25, 31, 36, 38, 36, 43, 42, 44, 44, 46, 59, 58, 24, 59, 17, 31, 31, 38, 15, 38, 59, 15, 31, 38, 29, 38, 57}};
                frameImages[3].drawNormal(graphics, originX + 86, originY + screenHeight2 + 1);
                graphics.setColor(16777215);
                fillRectCorners(graphics, originX + 58, originY + screenHeight2 + 17, originX + 110, originY + screenHeight2 + 64);
                // Each area draws its own slice of dots: area 0 uses 0–11, area 1 uses 12–34, area
                // 2 uses 35–50, area 3 uses 51–52 and area 4 uses 53–56. Areas 2 to 4 also get
                // three more dots starting at 57 + (area − 2) × 3, which uses all 66 entries.
                switch (difficulty) {
                    case 0:
                        graphics.setColor(16895);
                        graphics.fillRect(originX + 87, originY + screenHeight2 + 17 + 1, 2, 2);
                        graphics.fillRect(originX + 69, originY + screenHeight2 + 52 + 1, 2, 2);
                        graphics.setColor(16753152);
                        graphics.fillRect(originX + 58 + 1, originY + screenHeight2 + 17 + 1, 2, 2);
                        graphics.fillRect(originX + 85 + 1, originY + screenHeight2 + 38 + 1, 2, 2);
                        graphics.setColor(33280);
                        graphics.fillRect(originX + 107, originY + screenHeight2 + 17, 2, 2);
                        graphics.setColor(8684164);
                        graphics.fillRect(originX + 104, originY + screenHeight2 + 61, 2, 2);
                        graphics.setColor(8651007);
                        for (index = 0; index < 12; index++) {
                            graphics.fillRect(originX + 3 + dots[0][index], originY + 2 + screenHeight2 + dots[1][index], 2, 2);
                        }
                        break;
                    case 1:
                        graphics.setColor(16895);
                        graphics.fillRect(originX + 71, originY + screenHeight2 + 38 + 1, 2, 2);
                        graphics.fillRect(originX + 95, originY + screenHeight2 + 61 + 1, 2, 2);
                        graphics.setColor(16753152);
                        graphics.fillRect(originX + 58 + 1, originY + screenHeight2 + 17 + 1, 2, 2);
                        graphics.fillRect(originX + 85 + 1, originY + screenHeight2 + 38 + 1, 2, 2);
                        graphics.setColor(8651007);
                        for (index = 0; index < 23; index++) {
                            graphics.fillRect(originX + 3 + dots[0][12 + index], originY + 2 + screenHeight2 + dots[1][12 + index], 2, 2);
                        }
                        break;
                    case 2:
                        graphics.setColor(8684164);
                        graphics.drawRect(originX + 104, originY + screenHeight2 + 61, 2, 2);
                        graphics.setColor(8651007);
                        for (index = 0; index < 16; index++) {
                            graphics.fillRect(originX + 3 + dots[0][35 + index], originY + 2 + screenHeight2 + dots[1][35 + index], 2, 2);
                        }
                        break;
                    case 3:
                        graphics.setColor(33280);
                        graphics.fillRect(originX + 107, originY + screenHeight2 + 17, 2, 2);
                        graphics.setColor(8651007);
                        for (index = 0; index < 2; index++) {
                            graphics.fillRect(originX + 3 + dots[0][51 + index], originY + 2 + screenHeight2 + dots[1][51 + index], 2, 2);
                        }
                        break;
                    case 4:
                        graphics.setColor(16895);
                        graphics.fillRect(originX + 77, originY + screenHeight2 + 25 + 1, 2, 2);
                        graphics.setColor(8651007);
                        for (index = 0; index < 4; index++) {
                            graphics.fillRect(originX + 3 + dots[0][53 + index], originY + 2 + screenHeight2 + dots[1][53 + index], 2, 2);
                        }
                        break;
                }
                // Difficulty 3, for example, draws entries 60 to 62, one pixel lower than the
                // others.
                if (difficulty > 1) {
                    graphics.setColor(16895);
                    for (index = 0; index < 3; index++) {
                        graphics.fillRect(originX + 3 + dots[0][(difficulty - 2) * 3 + 57 + index], originY + 2 + screenHeight2 + dots[1][(difficulty - 2) * 3 + 57 + index] + 1, 2, 2);
                    }
                }
                graphics.setColor(16711680);
                // The red box marks map cell cursorIndex on a grid six cells wide with 9×7-pixel
                // cells, so index 8 lands at column 2, row 1.
                graphics.drawRect(originX + 58 + cursorIndex % 6 * 9, originY + screenHeight2 + 17 + cursorIndex / 6 * 7, 7, 5);
                graphics.drawString(": 当前位置", originX + 3 + 15, originY + screenHeight2 + 74, 20);
                graphics.drawRect(originX + 3 + 5, originY + screenHeight2 + 74 + 2, 7, 5);
                // Six vertical and six horizontal lines divide the white area into the same 9×7
                // cells that the cursor box uses.
                for (index = 0; index < 6; index++) {
                    graphics.setColor(128);
                    graphics.drawLine(originX + 57 + index * 9, originY + screenHeight2 + 17, originX + 57 + index * 9, originY + screenHeight2 + 64);
                    graphics.drawLine(originX + 58, originY + screenHeight2 + 23 + index * 7, originX + 110, originY + screenHeight2 + 23 + index * 7);
                }
                break;
        }
    }
}
