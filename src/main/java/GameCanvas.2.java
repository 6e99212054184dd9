/*
 * Builds and draws one screen of a tile-based game on a Nokia full-screen canvas, and runs the
 * scrolling text pages for screen states 100 to 102. cursorIndex picks an 8-row by 7-column window
 * of the byte map; loadLevel turns each map code into a collision or entity code in cellTypes plus
 * a list of up to ten entity slots, while drawLevel reads the same window again to paint it, so
 * the two switches must be kept in step. movePlayer saves the current slots, steps cursorIndex to
 * a neighbouring screen and calls loadLevel, which restores saved slots when the player goes
 * straight back. Opened flags in bitFlags are written by markItemCollected and read while loading
 * and drawing. The fields index and column are shared loop counters, so a method that loops on
 * them must not run inside another such loop.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
  Graphics g;
  /**
   * Font.getFont(0, 0, 8) asks for the system face, plain style, small size; lineHeight below
   * reads this field, so it must stay declared first.
   */
  Font font = Font.getFont(0, 0, 8);
  private final int lineHeight = font.getHeight();

  /**
   * Ten opened flags, each set to 1 by markItemCollected on one screen and read by hasItemBefore
   * on that screen and by hasItemAfter on a paired one.
   */
  int[] bitFlags = new int[10];

  int timer;
  int cursorIndex;
  int count;
  int slots[] = new int[4];
  int stats[] = new int[12];
  int playerStats[] = new int[13];
  byte mode = 0;
  int timers[] = new int[3];
  int counters[] = new int[3];
  int actions[] = new int[3];
  int actorCount[] = new int[2];
  /**
   * Slot 0 is the player, placed by movePlayer and startLevel; loadLevel resets the frame of slots
   * 1 to 6.
   */
  Actor[] actors = new Actor[7];
  Ticker[] buffers = new Ticker[5];
  int[] values = new int[24];
  /**
   * Slots 0 and 1 hold the first text entry and the entry count for drawTextItems; slots 2 and 3
   * receive the player's tile column and row in checkPlayerPath.
   */
  int[] barWidths = new int[5];

  int screenState;

  int[] offsets = {0, 0};
  int timerMax;

  /**
   * Shared loop counter for most methods here; drawTextItems relies on the value it holds after a
   * loop ends.
   */
  int index;

  Image[] iconImages;
  Image bufferImage;
  SpriteImage[] effectSprites;
  SpriteImage[] animSprites;
  SpriteImage[] itemSprites2;
  SpriteImage[] ammoSprites;
  SpriteImage[] doorSprites;

  int originX;
  int originY;
  int defaultTimer, tileX;

  /**
   * Six shots, cleared with actors 1 to 6 in loadLevel, shot i - 1 alongside actor i.
   */
  Marker[] shots = new Marker[6];
  int frame;

  int delay;
  /**
   * Slots 1 and 3 take the screen being left and its entity count in movePlayer; loadLevel then
   * shifts them into slots 0 and 2 and compares slot 0 with the screen it has just loaded.
   */
  int[] lastTile = new int[4];
  /**
   * Copy of the slots of the screen being left, taken in movePlayer before loadLevel clears
   * currentSlots.
   */
  EntitySlot[] nextSlots = new EntitySlot[10];
  /**
   * Number of filled entries in currentSlots; addEntity increments it and then writes index
   * bestScore - 1.
   */
  int bestScore;
  Image[] images;
  /**
   * Whole tile map, read through an 8 by 7 window at offsets derived from cursorIndex.
   */
  byte[][] map = null;
  int subState;
  int[] unlocked = new int[8];
  /**
   * Six visible text lines held as entry numbers for readUtfEntry, with -1 meaning a blank line.
   */
  int[] attributes = new int[6];
  int step = 0;

  int difficulty;
  EntitySlot[] currentSlots = new EntitySlot[10];
  /**
   * Slots of the screen left on the previous move, restored by loadLevel when the player goes
   * straight back there.
   */
  EntitySlot[] prevSlots = new EntitySlot[10];
  /**
   * Codes for the current window, indexed [row][column], filled by loadLevel.
   */
  int[][] cellTypes = new int[8][7];
  int cellType;
  int column;
  int[] damageTable = new int[25];
  int arrowX;
  int frameDelay;

  /**
   * playerStats[1] grows by ten per point of playerStats[0], so 3 gives 40. playerStats[3] is 1 +
   * playerStats[0] / 2, plus unlocked[2] * damageTable[8 + unlocked[2]] + 1 only when unlocked[2]
   * is positive; with playerStats[0] = 3 and unlocked[2] = 0 it is 2, since integer division drops
   * the half.
   */
  final void computeLayout() {
    playerStats[1] = 10 + playerStats[0] * 10;
    playerStats[2] = playerStats[0] + 2 + calcValue(unlocked[0], 0);
    playerStats[3] = 1 + playerStats[0] / 2 + (unlocked[2] > 0 ?
        (unlocked[2] * damageTable[8 + unlocked[2]] + 1) : 0);
  }

  /**
   * Blanks all six text lines, because drawTextItems skips negative entries.
   */
  final void clearTextItems() {
    for (index = 0; index < 6; index++) {
      attributes[index] = -1;
    }
  }

  /**
   * The array is indexed by screenState - 100, so this works only in states 100 to 102;
   * counters[0] reaching 29, 17 or 19 ends the page and starts play, any other value draws one
   * more scrolled frame.
   */
  final void advanceScreen() {
    int[] levelComplete = {29, 17, 19};

    if (counters[0] == levelComplete[screenState - 100]) {
      startLevel();
    } else {
      drawTextItems();
    }
  }

  /**
   * Every state first calls resetPlayer; only states 100 to 102 then pick a starting screen (36,
   * 31 or 36) and load it.
   */
  final void startLevel() {
    resetPlayer();
    switch (screenState) {
      case 100:
        cursorIndex = 36;
        loadLevel();
        resetScreen();
        break;

      case 101:
        cursorIndex = 31;
        loadLevel();
        resetScreen();
        break;

      // State 102 places the player at pixel (56, 24) facing direction 0 and hands over through
      // setNextScene(60) rather than resetScreen.
      case 102:
        cursorIndex = 36;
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
        barWidths[0] = 0;
        barWidths[1] = 23;
        break;

      case 101:
        barWidths[0] = 23;
        barWidths[1] = 10;
        break;

      case 102:
        barWidths[0] = 33;
        barWidths[1] = 12;
        break;
    }

    // scroll the text lines up by one
    for (index = 0; index < 5; index++) {
      // After this loop index is 5, so the lines below write the newly revealed bottom line.
      attributes[index] = attributes[index + 1];
    }
    // The bottom line is entry barWidths[0] + counters[0] while the counter is below the entry
    // count, e.g. state 101 with counters[0] = 4 shows entry 27; after that blanks scroll in until
    // the page empties.
    if (counters[0] < barWidths[1]) {
      attributes[index] = barWidths[0] + counters[0];
    } else {
      attributes[index] = -1;
    }
    for (index = 0; index < 6; index++) {
      if (attributes[index] >= 0) {
        // Lines are lineHeight apart starting 25 pixels below originY; anchor 17 is HCENTER | TOP,
        // so arrowX is the horizontal centre of each line.
        drawColoredText(g, arrowX, 25 + originY + index *
            lineHeight, readUtfEntry(attributes[index], "/s"), 0xffffff,
            17);
      }
    }
  }

  /**
   * Returns to state 10 with subState 200, a delay of 8 and frameDelay taken from defaultTimer.
   */
  final void resetScreen() {
    delay = 8;
    screenState = 10;
    subState = 200;
    frameDelay = defaultTimer;
  }

  /**
   * The screen being left and its slot list are saved before cursorIndex changes, because
   * loadLevel clears currentSlots and reads lastTile.
   */
  final void movePlayer() {

    lastTile[1] = cursorIndex;
    lastTile[3] = bestScore;

    for (index = 0; index < 10; index++) {
      nextSlots[index].type = currentSlots[index].type;
      nextSlots[index].column = currentSlots[index].column;
      nextSlots[index].row = currentSlots[index].row;
      nextSlots[index].state = 0;
    }

    // Screens sit six to a row, so left and right step cursorIndex by one and up and down by six;
    // the player reappears on the opposite edge, e.g. leaving right (direction 1) sets x to 8,
    // leaving up (2) sets y to 104.
    switch (actors[0].direction) {
      case 0:
        cursorIndex--;
        actors[0].x = 104;
        break;

      case 1:
        cursorIndex++;
        actors[0].x = 8;
        break;

      case 2:
        cursorIndex -= 6;
        actors[0].y = 104;
        break;

      case 3:
        cursorIndex += 6;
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

    for (index = 0; index < 10; index++) {
      currentSlots[index].type = 0;
    }
    bestScore = 0;

    ensureMapLoaded();

    // With cursorIndex 21 the rows start at 21 / 6 * 6 = 18 and the columns at 21 % 6 * 7 = 21, so
    // map rows 18 to 25 and columns 21 to 27 are read.
    int rowOffset = cursorIndex / 6 * 6;
    int colOffset = cursorIndex % 6 * 7;
    // Recuperation de la carte
    for (index = 0; index < 8; index++) {
      for (column = 0; column < 7; column++) {
        cellType = map[index + rowOffset][column + colOffset];
        switch (cellType) {
          // Code 28 becomes an entity only while hasItemBefore() reports this screen's flag unset;
          // once markItemCollected sets it, the entity is no longer added.
          case 28:
            cellTypes[index][column] = cellType;
            if (hasItemBefore() == 0) {
              addEntity(28, column, index);
            }
            break;

          case 23:
          case 24:
          case 25:
          case 26:
          case 27:
            cellTypes[index][column] = cellType;
            addEntity(cellType, column, index);
            break;

          // Wall codes are solid (1) on every map except difficulty 4, where they are open.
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
            if (difficulty == 4) {
              cellTypes[index][column] = 0;
            } else {
              cellTypes[index][column] = 1;
            }
            break;

          // 4 and 9 become 98, or solid on map 3.
          case 4:
          case 9:
            cellTypes[index][column] = 98;

            switch (difficulty) {
              case 3:
                cellTypes[index][column] = 1;
                break;
            }
            break;

          // These codes take the value of difficulty itself, so they are open on map 0 and carry 1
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
            cellTypes[index][column] = difficulty;
            break;

          // Code 29 also paints two sprites while loading, one three rows up; when hasItemAfter()
          // reports the paired flag set, the two cells above are opened too.
          case 29:
            drawSprite(itemSprites2[7], originX + column * 16,
                originY + (index - 3) * 16);
            drawSprite(itemSprites2[7], originX + column * 16,
                originY + index * 16);
            cellTypes[index][column] = 0;
            if (hasItemAfter() > 0) {
              cellTypes[index - 1][column] = 0;
              cellTypes[index - 2][column] = 0;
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
            cellTypes[index][column] = 1;
            break;

          case 45:
            cellTypes[index][column] = 0;
            break;

          case 46:
            cellTypes[index][column] = 0;
            break;

          case 47:
            cellTypes[index][column] = 1;
            break;

          // Horizontal form of 29: the two cells to the left open when hasItemAfter() is set.
          case 48:
            cellTypes[index][column] = 0;
            if (hasItemAfter() > 0) {
              cellTypes[index][column - 1] = 0;
              cellTypes[index][column - 2] = 0;
            }
            break;

          // 49 becomes 2 and 50 becomes 0, and that resulting code is what addEntity stores.
          case 49:
          case 50:
            if (cellType == 50) {
              cellTypes[index][column] = 0;
            } else {
              cellTypes[index][column] = cellType - 47;
            }
            addEntity(cellTypes[index][column], column, index);
            break;

          // Solid while stats[0] < 4 on screen 21 only, otherwise 4; drawLevel draws its overlay
          // under the same test.
          case 53:
            if (stats[0] < 4 && cursorIndex == 21) {
              cellTypes[index][column] = 1;
            } else {
              cellTypes[index][column] = 4;
            }
            break;

          case 54:
            cellTypes[index][column] = 5;
            break;

          // Solid until stats[0] reaches 7, then 6; drawLevel uses the same test.
          case 55:
            if (stats[0] < 7) {
              cellTypes[index][column] = 1;
            } else {
              cellTypes[index][column] = 6;
            }
            break;

          case 56:
            cellTypes[index][column] = 7;
            break;

          // Integer division maps 58 to 1 and 0 to 0.
          case 58:
          case 0:
            cellTypes[index][column] = cellType / 55;
            break;

          // Fills the 2-row by 3-column block ending at this cell with 20, so the tile must lie in
          // row 1 or below and column 2 or beyond.
          case 67:
            cellTypes[index - 1][column - 2] = 20;
            cellTypes[index - 1][column - 1] = 20;
            cellTypes[index - 1][column] = 20;
            cellTypes[index][column - 2] = 20;
            cellTypes[index][column - 1] = 20;
            cellTypes[index][column] = 20;
            break;

          case 60:
            cellTypes[index][column] = 1;
            break;

          case 33:
          case 35:
            cellTypes[index][column] = 1;
            break;

          // 61, 62 and 63 give 11, 12 and 13, and the three cells up and to the left become solid.
          case 61:
          case 63:
          case 62:
            cellTypes[index][column] = 12 + cellType - 62;
            cellTypes[index - 1][column - 1] = 1;
            cellTypes[index - 1][column] = 1;
            cellTypes[index][column - 1] = 1;
            break;

          // Fills the 2 by 2 block ending at this cell with 14.
          case 65:
            cellTypes[index - 1][column - 1] = 14;
            cellTypes[index - 1][column] = 14;
            cellTypes[index][column - 1] = 14;
            cellTypes[index][column] = 14;
            break;

          case 66:
            cellTypes[index][column] = 10;
            break;

          case 89:
            cellTypes[index][column] = 99;
            break;

          case 69:
            cellTypes[index][column] = 0;
            markTile(column, index);
            break;

          // Codes above 89 become entities shifted by ten (90 gives 100); every other unlisted
          // code, such as 22 or 30, is solid.
          default:
            if (cellType > 89) {
              cellTypes[index][column] = cellType + 10;
              addEntity(cellTypes[index][column], column, index);
            } else {
              cellTypes[index][column] = 1;
            }
            break;
        }
      }
    }

    // Restoring happens only when the loaded screen equals lastTile[0], the screen visited before
    // the one just left: moving A to B and straight back to A restores A's slots and, below, its
    // count from lastTile[2]. The restored list replaces the entities just added from the map.
    for (index = 0; index < 10; index++) {
      if (lastTile[0] == cursorIndex) {
        currentSlots[index].type = prevSlots[index].type;
        currentSlots[index].column = prevSlots[index].column;
        currentSlots[index].row = prevSlots[index].row;
        currentSlots[index].state = 0;

        // A restored slot of type 54 resting on a cell classified as 24 turns that cell into 54.
        if (currentSlots[index].type == 54 &&
            cellTypes[currentSlots[index].row][currentSlots[index].column] ==
                24) {
          cellTypes[currentSlots[index].row][currentSlots[index].column] = 54;
        }
      }
      // prevSlots always ends up holding the slots of the screen just left, ready for the next
      // move.
      prevSlots[index].type = nextSlots[index].type;
      prevSlots[index].column = nextSlots[index].column;
      prevSlots[index].row = nextSlots[index].row;
      prevSlots[index].state = 0;
    }

    if (lastTile[0] == cursorIndex) {
      bestScore = lastTile[2];
    }
    lastTile[0] = lastTile[1];
    lastTile[2] = lastTile[3];
    actorCount[0] = 0;

    for (index = 1; index < 7; index++) {
      actors[index].frame = 0;
      shots[index - 1].active = 0;
    }

    for (index = 0; index < 5; index++) {
    }

    if (tileTable[difficulty][cursorIndex] > 0) {
      spawnEnemies(tileTable);
    }

    // Dropping both image arrays before System.gc() lets the collector reclaim them.
    images = null;
    animSprites = null;
    System.gc();
    actorCount[1] = 20;
  }

  /*
  ==================================================================
  Affichage de la carte
  ================================================================== */
  final void drawLevel() {

    // Every cell gets a background first, then its own sprite chosen by the raw map code; map
    // banks in ammoSprites are found by multiplying difficulty.
    ensureMapLoaded();

    int rowOffset = cursorIndex / 6 * 6;
    int colOffset = cursorIndex % 6 * 7;

    for (index = 0; index < 8; index++) {
      for (column = 0; column < 7; column++) {
        cellType = map[index + rowOffset][column + colOffset];
        // On maps other than 4 the base is ammoSprites[difficulty * 8], the first of that map's
        // bank of eight.
        if (difficulty != 4) {
          ammoSprites[difficulty * 8].drawNormal(g, originX + column * 16,
              originY + index * 16);
        }

        switch (cellType) {
          default:
            if (cellType > 89) {
              drawSprite(itemSprites2[0], originX + column * 16,
                  originY + index * 16);
            }
            break;

          // Code 0 falls through into the 58 branch; on map 4 it gets sprite 32 as its base.
          case 0:
            if (difficulty == 4) {
              ammoSprites[32].drawNormal(g, originX + column * 16,
                  originY + index * 16);
            }
          case 58:
            if (difficulty == 2) {
              ammoSprites[difficulty * 8].drawNormal(g, originX + column * 16,
                  originY + index * 16);
            }

            break;

          // Black backing on maps 1 and 2. The sprite is cellType - cellType / 8 * 5 in the map's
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
            if (difficulty == 1 || difficulty == 2) {
              g.setColor(0);
              g.fillRect(originX + column * 16, originY + index * 16, 16, 16);
            }

            ammoSprites[cellType - cellType / 8 * 5 + difficulty * 8].
                drawFlipped(g, originX + column * 16 + cellType / 8 * 16,
                originY + index * 16, cellType / 8);
            break;

          // cellType / 9 is 0 for 4 and 1 for 9, so 9 draws the same sprite mirrored and 16 pixels
          // to the right.
          case 9:
          case 4:
            switch (difficulty) {
              case 1:
              case 2:
                g.setColor(0);
                g.fillRect(originX + column * 16, originY + index * 16, 16, 16);
                break;
            }

            if (cellType / 9 == 0) {
              ammoSprites[4 + difficulty * 8].drawNormal(g, originX +
                  cellType / 9 * 16 + column * 16, originY + index * 16);
            } else {
              ammoSprites[4 + difficulty * 8].drawMirrored(g, originX +
                  cellType / 9 * 16 + column * 16, originY + index * 16);
            }
            break;

          // cellType / 19 splits 13 to 18 (normal) from 19 to 21 (mirrored, shifted 16 pixels,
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
            if (cellType / 19 == 0) {
              ammoSprites[ (cellType + 27) - cellType / 19 * 3 + difficulty * 6].
                  drawNormal(g, originX + cellType / 19 * 16 +
                  column * 16, originY + index * 16);
            } else {
              ammoSprites[ (cellType + 27) - cellType / 19 * 3 + difficulty * 6].
                  drawMirrored(g, originX + cellType / 19 * 16 + column * 16,
                  originY + index * 16);
            }
            break;

          case 67:
            drawAt(column * 16 - 10, index * 16 + 6, 0);
            break;

          // 24 and 25 get sprite 32 on map 4 and fall through; 23 to 27 use itemSprites2[cellType
          // - 22], i.e. 1 to 5, with 27 drawn by drawNormal.
          case 24:
          case 25:
            if (difficulty == 4) {
              ammoSprites[32].drawNormal(g, originX + column * 16,
                  originY + index * 16);
            }
          case 23:
          case 26:
          case 27:
            if (cellType == 27) {
              itemSprites2[cellType - 22].drawNormal(g, originX + column * 16,
                  originY + index * 16);
            } else {
              drawSprite(itemSprites2[cellType - 22], originX + column * 16,
                  originY + index * 16);
            }
            break;

          case 28:
            drawSprite(doorSprites[11], originX + column * 16,
                originY + index * 16);
            break;

          // Matches loadLevel's 29: when hasItemAfter() is set a grey 12 by 35 bar covers the two
          // opened cells above.
          case 29:
            drawSprite(itemSprites2[7], originX + column * 16,
                originY + (index - 3) * 16);
            drawSprite(itemSprites2[7], originX + column * 16,
                originY + index * 16);
            if (hasItemAfter() > 0) {
              g.setColor(0x808080);
              g.fillRect(originX + column * 16 + 2, originY + index * 16 - 34,
                  12, 35);
            }
            break;

          // The door sprite is cellType - 31; offsets 0, 7, 10, 11 and 13 (codes 31, 38, 41, 42,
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
            switch (cellType - 31) {
              default:
                doorSprites[cellType - 31].drawNormal(g,
                    originX + column * 16, originY + index * 16);
                break;

              case 7:
              case 10:
              case 11:
              case 0:
              case 13:
                drawSprite(doorSprites[cellType - 31], originX + column * 16,
                    originY + index * 16);
                break;

              case 20:
                g.setColor(0);
                g.fillRect(originX + column * 16, originY + index * 16, 16, 16);
                break;
            }
            break;

          case 45:
            drawSprite(doorSprites[cellType - 31], originX + column * 16,
                originY + index * 16);
            break;

          case 46:
            doorSprites[cellType - 31].drawNormal(g,
                originX + column * 16, originY + index * 16);
            break;

          // The first switch yields 1 for 33 and 3 for 35 and draws doorSprites[1] in the cell
          // above, 16 pixels left for 35; the second yields 2 or 4 and draws doorSprites[2] in the
          // cell itself.
          case 33:
          case 35:
            switch (1 + 2 * (cellType / 35)) {
              default:
                break;

              case 1:
                doorSprites[1].drawNormal(g,
                    originX + column * 16, originY + (index - 1) * 16);
                break;

              case 3:
                doorSprites[1].drawTransformed(g,
                    originX + column * 16 - 16, originY + (index - 1) * 16, 0);
                break;
            }

            switch (cellType - 31) {
              default:
                break;

              case 2:
                doorSprites[2].drawNormal(g,
                    originX + column * 16, originY + index * 16);
                break;

              case 4:
                doorSprites[2].drawTransformed(g,
                    originX + column * 16 - 16, originY + index * 16, 0);
                break;
            }
            break;

          case 47:
            ammoSprites[27].drawNormal(g, originX + column * 16,
                originY + (index - 1) * 16);
            ammoSprites[29].drawNormal(g, originX + column * 16,
                originY + index * 16);
            break;

          // Horizontal match of 48 in loadLevel: the grey bar covers the two cells to the left.
          case 48:
            drawSprite(itemSprites2[7], originX + (column - 3) * 16,
                originY + index * 16);
            drawSprite(itemSprites2[7], originX + column * 16, originY + index *
                16);
            if (hasItemAfter() > 0) {
              g.setColor(0x808080);
              g.fillRect(originX + column * 16 - 34, originY + index * 16 + 3,
                  35, 12);
            }
            break;

          case 49:
          case 50:
            doorSprites[cellType - 31].drawNormal(g,
                originX + column * 16, originY + index * 16);
            break;

          // Overlay 5 is drawn under the same test that makes this cell solid in loadLevel.
          case 53:
            ammoSprites[difficulty * 8 + 1].drawNormal(g,
                originX + column * 16, originY + index * 16);
            doorSprites[22].drawNormal(g, originX + column * 16,
                originY + index * 16);
            if (stats[0] < 4 && cursorIndex == 21) {
              doorSprites[5].drawNormal(g,
                  originX + column * 16, originY + index * 16);
            }
            break;

          // itemSprites2[10] appears while stats[0] < 7, matching the solid cell loadLevel sets.
          case 55:
            ammoSprites[24].drawNormal(g,
                originX + column * 16, originY + (index - 1) * 16);
            drawSprite(doorSprites[24], originX + column * 16,
                originY + index * 16);
            if (stats[0] < 7) {
              itemSprites2[10].drawNormal(g, originX + column * 16,
                  originY + index * 16);
            }
            break;

          case 54:
            drawSprite(doorSprites[23], originX + column * 16,
                originY + index * 16);
            break;

          case 56:
            drawSprite(itemSprites2[0], originX + column * 16,
                originY + index * 16);
            break;

          case 60:
            drawSprite(doorSprites[25], originX + column * 16,
                originY + index * 16);
            break;

          case 61:
          case 62:
          case 63:
            drawSprite(doorSprites[17], originX + column * 16,
                originY + index * 16);
            break;

          case 65:
            if (difficulty == 4) {
              ammoSprites[32].drawNormal(g, originX + column * 16,
                  originY + index * 16);
            }
            drawSprite(doorSprites[13], originX + column * 16,
                originY + index * 16);
            break;

          case 66:
            ammoSprites[difficulty * 8].drawNormal(g, originX + column * 16,
                originY + index * 16);
            break;

          // Nothing is drawn; loadLevel handles 69 through markTile.
          case 69:
            break;

          case 89:
            if (difficulty != 4) {
              ammoSprites[difficulty * 8].drawNormal(g, originX + column * 16,
                  originY + index * 16);
            }

            drawSprite(itemSprites2[11], originX + column * 16,
                originY + index * 16);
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
      bestScore++;
      currentSlots[bestScore - 1].type = type;
      currentSlots[bestScore - 1].column = column;
      currentSlots[bestScore - 1].row = row;
      currentSlots[bestScore - 1].state = 0;
    }
  }

  /**
   * Returns 1 when the flag paired with this map and screen is set, else 0. The screens differ
   * from hasItemBefore: on map 1, flag 0 is set on screen 8 and read here on screen 11, which
   * opens codes 29 and 48 there.
   */
  final int hasItemAfter() {

    switch (difficulty) {
      case 1:
        switch (cursorIndex) {
          case 11:
            if (bitFlags[0] > 0) {
              return 1;
            }
            break;

          case 25:
            if (bitFlags[1] > 0) {
              return 1;
            }
            break;
        }
        break;

      case 2:
        switch (cursorIndex) {
          case 22:
            if (bitFlags[2] > 0) {
              return 1;
            }
            break;

          case 31:
            if (bitFlags[3] > 0) {
              return 1;
            }
            break;
        }
        break;

      case 4:
        switch (cursorIndex) {
          case 3:
            if (bitFlags[7] > 0) {
              return 1;
            }
            break;

          case 15:
            if (bitFlags[8] > 0) {
              return 1;
            }
            break;

          case 20:
            if (bitFlags[6] > 0) {
              return 1;
            }
            break;

          case 23:
            if (bitFlags[9] > 0) {
              return 1;
            }
            break;

          case 28:
            if (bitFlags[5] > 0) {
              return 1;
            }
            break;

          case 37:
            if (bitFlags[4] > 0) {
              return 1;
            }
            break;
        }
        break;
    }
    return 0;
  }

  /**
   * Uses the same map and screen pairs as markItemCollected, so it reports 1 on exactly the screen
   * where the flag was set.
   */
  final int hasItemBefore() {

    switch (difficulty) {
      case 1:
        switch (cursorIndex) {
          case 8:
            if (bitFlags[0] > 0) {
              return 1;
            }
            break;

          case 38:
            if (bitFlags[1] > 0) {
              return 1;
            }
            break;
        }
        break;

      case 2:
        switch (cursorIndex) {
          case 10:
            if (bitFlags[2] > 0) {
              return 1;
            }
            break;

          case 13:
            if (bitFlags[3] > 0) {
              return 1;
            }
            break;
        }
        break;

      case 4:
        switch (cursorIndex) {
          case 0:
            if (bitFlags[7] > 0) {
              return 1;
            }
            break;

          case 7:
            if (bitFlags[8] > 0) {
              return 1;
            }
            break;

          case 17:
            if (bitFlags[9] > 0) {
              return 1;
            }
            break;

          case 34:
            if (bitFlags[4] > 0) {
              return 1;
            }
            break;

          case 35:
            if (bitFlags[5] > 0) {
              return 1;
            }
            break;

          case 41:
            if (bitFlags[6] > 0) {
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
  final void markItemCollected() {
    switch (difficulty) {
      default:
        break;
      case 1:
        switch (cursorIndex) {
          case 8:
            bitFlags[0] = 1;
            break;

          case 38:
            bitFlags[1] = 1;
            break;
        }
        break;

      case 2:
        switch (cursorIndex) {
          case 10:
            bitFlags[2] = 1;
            break;

          case 13:
            bitFlags[3] = 1;
            break;
        }
        break;

      case 4:
        switch (cursorIndex) {
          case 0:
            bitFlags[7] = 1;
            break;

          case 7:
            bitFlags[8] = 1;
            break;

          case 17:
            bitFlags[9] = 1;
            break;

          case 34:
            bitFlags[4] = 1;
            break;

          case 35:
            bitFlags[5] = 1;
            break;

          case 41:
            bitFlags[6] = 1;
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
   * rangeTable[barWidths[0]][slot] and 0 when it matches or the direction is not 0 to 3.
   * barWidths[0] is the same slot drawTextItems writes. Example: x 40, y 56 is column 2, row 3;
   * facing right gives 3 + 21 = 24.
   */
  final int checkPlayerPath(int slot) {
    barWidths[2] = actors[0].x >> 4;
    barWidths[3] = actors[0].y >> 4;
    switch (actors[0].direction) {
      default:
        break;

      case 0:
      case 1:
        if (barWidths[2] - 1 + actors[0].direction * 2 + barWidths[3] * 7 !=
            rangeTable[barWidths[0]][slot]) {
          return 1;
        }
        break;

      case 2:
      case 3:
        // Up and down move the row by -1 or +1, e.g. facing down (3) from row 3, column 2 gives 2
        // + 4 * 7 = 30.
        if (barWidths[2] + (barWidths[3] - 1 + (actors[0].direction - 2) * 2) *
            7 != rangeTable[barWidths[0]][slot]) {
          return 1;
        }
        break;
    }
    return 0;
  }
}
