/*
 * Implements a FullCanvas game screen whose key input, shop, equipment grid, save packing, map
 * loading and stage setup all share one set of fields. handleKeyEvent routes each key by
 * screenState, and in screen 10 also by subState, changing cursors, timers and state numbers that
 * other methods then act on. The shop and equipment grid use one item index into costTable and
 * damageTable. buildSaveData packs settings or the whole game into the flags array before passing
 * it to saveScores. Map tiles and text strings are read from bundled resources on demand, and
 * setupStage and advanceCounters prepare each stage and its countdown.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
   /**
    * The fields below are shared, mutable game state, read and written by the key handler and by
    * the update and drawing code that runs between key events.
    */
   byte mode = 0;
   /**
    * Settings: slots[2] is a speed step from 0 to 5, slots[1] is a 0/1 toggle and slots[3] is the
    * movement control mode. buildSaveData(0) packs all four values into flags[1].
    */
   int[] slots = new int[4];
   int count;
   Font font = Font.getFont(0, 0, 8);
   int timer;
   /**
    * Purchase price for each item index. An index is the shop row plus the scroll offset, or the
    * grid row start plus the column, so it lines up with damageTable.
    */
   int[] cells = new int[24];
   int[] barWidths = new int[5];
   int[] bitFlags = new int[10];
   int[] stats = new int[12];
   int[] timers = new int[3];
   int cursor;
   private final int[] costTable = new int[]{0, 50, 90, 150, 300, 40, 80, 150, 300, 30, 60, 100, 250, 5, 10, 25, 15, 15, 30, 10};
   /**
    * Row 0 holds the first item index of each equipment grid row, and row 1 holds the last column
    * allowed in that row. This gives the rows items 0–4, 5–8, 9–12, 13–17 and 18–20.
    */
   private final byte[][] gridLimits = new byte[][]{{0, 5, 9, 13, 18}, {4, 3, 3, 4, 2}};
   int delay;
   /**
    * Tile map of 44 rows by 42 columns. It stays null until loadMapTiles first fills it, and later
    * loads reuse the same array.
    */
   byte[][] map = (byte[][])null;
   /**
    * Holds the difficulty whose map is now in the map array, so ensureMapLoaded can tell when a
    * reload is needed.
    */
   int timer2 = 0;
   /**
    * title, cachedIndex and cachedResource together cache the last string returned by
    * readUtfEntry.
    */
   String title;
   int cachedIndex;
   String cachedResource;
   /**
    * Speed for the stage actor, indexed by stage number 0 to 3.
    */
   private final int[] speeds = new int[]{300, 500, 1000, 3000};
   int lastMode;
   int[] bulletX = new int[2];
   int[] bulletY = new int[2];
   int[] bounds = new int[]{0, 0};
   int[] frameIndex = new int[]{0, 0};
   Bullet[] effects = new Bullet[4];
   Cursor[] blocks = new Cursor[2];
   Image[] images;
   InputStream resourceStream;
   Image background;
   Image heroImage;
   Image cursorImage;
   Image bannerImage;
   Image background2;
   Image barImage;
   Image backImage;
   SpriteImage[] bgSprites;
   SpriteImage[] effectSprites;
   SpriteImage[] bulletSprites;
   SpriteImage[] otherSprites;
   SpriteImage[] animSprites;
   SpriteImage[] ammoSprites;
   int screenState;
   int subState;
   int defaultTimer;
   int[] menuCursor = new int[5];
   int[] counters = new int[3];
   int index;
   int originX;
   /**
    * Save record filled by buildSaveData. Index 1 holds settings and indices 2 to 25 hold game
    * progress, several values packed per int.
    */
   int[] flags = new int[32];
   int[] actions = new int[3];
   Actor[] actors = new Actor[7];
   /**
    * Entries 0 to 3 hold the chosen column + 1 for grid rows 0 to 3, with 0 meaning nothing
    * selected. Entries 4 to 7 are saved as single bits.
    */
   int[] unlocked = new int[8];
   int[] playerStats = new int[13];
   int difficulty;
   int cursorIndex;
   int[][] cellTypes = new int[8][7];
   int[] actorCount = new int[2];
   int[] cursorCell = new int[2];
   int[] actionTimers = new int[2];
   /**
    * Count or level held for each item index. Shop items below 13 are bought once, and higher
    * items stack up to 250.
    */
   int[] damageTable = new int[25];
   int frameDelay;


   // Dispatches a key code according to the current screen and sub-screen.
   final void handleKeyEvent(int key) {
      // Key values 1, 6, 2, 5 and 8 match the Canvas UP, DOWN, LEFT, RIGHT and FIRE game actions.
      // Values 35, 42 and 48 to 57 match the pound, star and digit key codes, and -7 is
      // FullCanvas's right soft key.
      switch(screenState) {
      // Main menu. The cursor wraps through six entries, 0 to 5, and FIRE lets updateState act on
      // the current choice.
      case 2:
         switch(key) {
         case 1:
            if(--menuCursor[0] < 0) {
               menuCursor[0] = 5;
            }
            break;
         case 6:
            if(++menuCursor[0] > 5) {
               menuCursor[0] = 0;
            }
            break;
         case 8:
            updateState();
            break;
         default:
            break;
         }
         return;
      case 3:
         // This two-entry choice clamps at its ends instead of wrapping. The chosen entry is
         // copied into menuCursor[0] before resetGame so that resetGame can read it.
         switch(key) {
         case 1:
            if(--menuCursor[1] < 0) {
               menuCursor[1] = 0;
            }
            break;
         case 6:
            if(++menuCursor[1] > 1) {
               menuCursor[1] = 1;
            }
            break;
         case 8:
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
         case 1:
         case 6:
         case 50:
         case 56:
            // Steps the page offset through 0, 6, 12 and 18, then back to 0. For example, 12
            // becomes 18 and 18 becomes 0.
            timer = timer < 18?timer + 6:0;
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
         case 1:
            if(--slots[2] < 0) {
               slots[2] = 5;
            }

            // The frame delay is derived from the speed step, so step 3 gives 30. Step 0 gives 0.
            defaultTimer = slots[2] * 10;
            break;
         case 49:
            if(++slots[1] > 1) {
               slots[1] = 0;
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
            case 1:
            case 6:
            case 50:
            case 56:
               timer = timer < 18?timer + 6:0;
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
               frameDelay = defaultTimer;
               return;
            case 1:
               // Here UP raises the speed step, wrapping 5 to 0, while on screen 5 it lowers it.
               if(++slots[2] > 5) {
                  slots[2] = 0;
               }

               defaultTimer = slots[2] * 10;
               return;
            case 49:
               if(++slots[1] > 1) {
                  slots[1] = 0;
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
            case 1:
               // slots[3] picks the control mode. Mode 0 always moves. Mode 1 turns the hero on
               // the first press and moves only when already facing that way. Any other mode
               // ignores direction keys, although the shared step after the switch still runs.
               if(actions[0] == 0) {
                  switch(slots[3]) {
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
                  // A step is tried in order: movePlayer when isHeroAtEdge reports an edge,
                  // otherwise tryMove. A successful tryMove sets a step length of 16 / delay
                  // ticks, for example 4 when delay is 4. This divides by delay, so delay must not
                  // be 0 here.
                  if(isHeroAtEdge() > 0) {
                     movePlayer();
                  } else if(tryMove() > 0) {
                     actions[0] = 16 / delay;
                  } else {
                     actions[0] = 0;
                  }
               }
               break;
            case 2:
               if(actions[0] == 0) {
                  switch(slots[3]) {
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
                     movePlayer();
                  } else if(tryMove() > 0) {
                     actions[0] = 16 / delay;
                  } else {
                     actions[0] = 0;
                  }
               }
               break;
            case 5:
               if(actions[0] == 0) {
                  switch(slots[3]) {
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
                     movePlayer();
                  } else if(tryMove() > 0) {
                     actions[0] = 16 / delay;
                  } else {
                     actions[0] = 0;
                  }
               }
               break;
            case 6:
               if(actions[0] == 0) {
                  switch(slots[3]) {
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
                     movePlayer();
                  } else if(tryMove() > 0) {
                     actions[0] = 16 / delay;
                  } else {
                     actions[0] = 0;
                  }
               }
               break;
            case 8:
               if(actions[1] == 0) {
                  // Fire starts a 3-tick action only when the previous one has finished.
                  actions[1] = 3;
               }
               break;
            case 48:
               screenState = 11;
               subState = 203;
               break;
            case 49:
               // Uses the item chosen in grid row 3, stored as column + 1, and starts a 3-tick
               // cooldown. The key does nothing while the cooldown is running or when nothing is
               // chosen.
               if(unlocked[3] > 0 && actionTimers[0] == 0) {
                  actionTimers[0] = 3;
                  actionTimers[1] = 3;
                  applyItem(unlocked[3] - 1);
               }
               break;
            case 51:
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
            case 1:
               if(--menuCursor[0] < 0) {
                  menuCursor[0] = 2;
               }
               return;
            case 6:
               if(++menuCursor[0] > 2) {
                  menuCursor[0] = 0;
               }
               return;
            case 8:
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
                  cursorCell[0] = 0;
                  cursorCell[1] = 0;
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
            case 1:
               if(--menuCursor[0] < 0) {
                  menuCursor[0] = 0;
                  // Shop list. menuCursor[0] is the visible row from 0 to 4, and menuCursor[1] is
                  // a scroll offset kept between barWidths[0] and barWidths[1]. Moving past the
                  // top or bottom row scrolls instead.
                  if(--menuCursor[1] < barWidths[0]) {
                     menuCursor[1] = barWidths[0];
                     return;
                  }
               }
               return;
            case 6:
               if(++menuCursor[0] > 4) {
                  menuCursor[0] = 4;
                  if(++menuCursor[1] > barWidths[1]) {
                     menuCursor[1] = barWidths[1];
                     return;
                  }
               }
               return;
            case 8:
               // The item index is row + offset. The inner test against 13 is always false
               // whenever the outer test holds, so this returns only for an already owned item
               // below index 13. Stackable items from 13 up always go on to the confirmation
               // screen.
               if(menuCursor[0] + menuCursor[1] <= 12 && (menuCursor[0] + menuCursor[1] >= 13 || damageTable[menuCursor[0] + menuCursor[1]] != 0)) {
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
            case 1:
               if(--menuCursor[2] < 0) {
                  menuCursor[2] = 1;
               }
               return;
            case 6:
               if(++menuCursor[2] > 1) {
                  menuCursor[2] = 0;
               }
               return;
            case 8:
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
            case 1:
               if(--cursorCell[1] < 0) {
                  cursorCell[1] = 1;
               }
               return;
            case 2:
               buildSaveDataCheck2(0);
               return;
            case 5:
               buildSaveDataCheck2(1);
               return;
            case 6:
               if(++cursorCell[1] > 1) {
                  cursorCell[1] = 0;
               }
               return;
            case 8:
               // Entry 0 opens the upgrade screen, and entry 1 returns to the previous three-entry
               // menu.
               switch(cursorCell[1]) {
               case 0:
                  openUpgradeScreen();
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
            case 1:
               if(--menuCursor[0] < 0) {
                  menuCursor[0] = 3;
               }
               return;
            case 6:
               if(++menuCursor[0] > 3) {
                  menuCursor[0] = 0;
               }
               return;
            case 8:
               // Pause menu. Its entries are resume, help (22), settings (23) and quit to the main
               // menu with its cursor on entry 1.
               switch(menuCursor[0]) {
               case 0:
                  subState = 200;
                  return;
               case 1:
                  subState = 22;
                  drawHelp(0);
                  return;
               case 2:
                  subState = 23;
                  drawHelp(1);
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
            frameDelay = defaultTimer;
            break;
         case 1:
         case 6:
            // In grid tab 204, UP and DOWN wrap the row from 0 to 4. The column is then clamped to
            // the new row's last column, so column 4 in row 0 becomes column 3 in row 1.
            if(subState == 204) {
               switch(key) {
               case 1:
               case 50:
                  if(--cursorCell[1] < 0) {
                     cursorCell[1] = 4;
                  }
                  break;
               case 6:
               case 56:
                  if(++cursorCell[1] > 4) {
                     cursorCell[1] = 0;
                  }
                  break;
               default:
                  break;
               }

               if(cursorCell[0] > gridLimits[1][cursorCell[1]]) {
                  cursorCell[0] = gridLimits[1][cursorCell[1]];
               }
            }
            break;
         case 2:
            // LEFT and RIGHT wrap the column within the row's limit only on tab 204. On other tabs
            // the column changes with no bound.
            if(--cursorCell[0] < 0 && subState == 204) {
               cursorCell[0] = gridLimits[1][cursorCell[1]];
            }
            break;
         case 5:
            if(++cursorCell[0] > gridLimits[1][cursorCell[1]] && subState == 204) {
               cursorCell[0] = 0;
            }
            break;
         case 8:
            // The grid item index is the row start plus the column, so row 3, column 2 gives 13 +
            // 2 = 15. Only items with a count above 0 can be picked.
            if(damageTable[cursorCell[0] + gridLimits[0][cursorCell[1]]] > 0 && subState == 204) {
               switch(cursorCell[1]) {
               case 0:
               case 1:
               case 2:
                  // Rows 0 to 2 equip the item as column + 1 and rebuild the layout, but only when
                  // the choice actually changes. Row 3 opens screen 12, and the first two columns
                  // of row 4 open screen 13.
                  if(unlocked[cursorCell[1]] != cursorCell[0] + 1) {
                     unlocked[cursorCell[1]] = cursorCell[0] + 1;
                     computeLayout();
                     frameDelay = 500;
                  }
                  break;
               case 3:
                  screenState = 12;
                  menuCursor[0] = 0;
                  break;
               case 4:
                  if(cursorCell[0] < 2) {
                     screenState = 13;
                     menuCursor[0] = 0;
                  }
                  break;
               default:
                  break;
               }
            }
            break;
         case 35:
            // Pound and star cycle the tabs 203, 204 and 205 in either direction. Entering the
            // grid tab resets the cursor to the top-left cell.
            if(++subState > 205) {
               subState = 203;
            }

            if(subState == 204) {
               cursorCell[0] = 0;
               cursorCell[1] = 0;
            }
            break;
         case 42:
            if(--subState < 203) {
               subState = 205;
            }

            if(subState == 204) {
               cursorCell[0] = 0;
               cursorCell[1] = 0;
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
         case 1:
            if(--menuCursor[0] < 0) {
               menuCursor[0] = 2;
            }
            break;
         case 6:
            if(++menuCursor[0] > 2) {
               menuCursor[0] = 0;
            }
            break;
         case 8:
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
         case 1:
            if(--menuCursor[0] < 0) {
               menuCursor[0] = 1;
            }
            break;
         case 6:
            if(++menuCursor[0] > 1) {
               menuCursor[0] = 0;
            }
            break;
         case 8:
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
            flags[2] = 0;
         }
         break;
      case 100:
      case 101:
      case 102:
      case 103:
         switch(key) {
         case 8:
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
         case 1:
            if(--menuCursor[0] < 0) {
               menuCursor[0] = 1;
            }
            break;
         case 6:
            if(++menuCursor[0] > 1) {
               menuCursor[0] = 0;
            }
            break;
         case 8:
            switch(menuCursor[0]) {
            case 0:
               // flags[2] is nonzero only after a full save has packed progress into it. Its value
               // decides which main-menu entry the cursor lands on, both before restarting and
               // when returning.
               if(flags[2] == 0) {
                  menuCursor[0] = 0;
               } else {
                  menuCursor[0] = 1;
               }

               resetGame();
               return;
            case 1:
               if(flags[2] > 0) {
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
   final int purchaseUnit() {
      // The item index is the shop row plus the scroll offset. The price is checked first, so a
      // refused purchase changes nothing.
      if(playerStats[5] < this.costTable[menuCursor[0] + menuCursor[1]]) {
         return 0;
      }
      if(menuCursor[0] + menuCursor[1] < 13) {
         // Items 5 to 8 also raise playerStats[7] by 20, capped at 999. For example, buying item 6
         // for 80 with 100 money leaves 20 money and adds 20 to playerStats[7].
         this.damageTable[menuCursor[0] + menuCursor[1]]++;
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
         if(this.damageTable[menuCursor[0] + menuCursor[1]] == 250) {
            return 2;
         }
         this.damageTable[menuCursor[0] + menuCursor[1]]++;
      }

      // Money is taken only after the item count has changed.
      playerStats[5] -= this.costTable[menuCursor[0] + menuCursor[1]];
      return 1;
   }

   // Packs settings (0) or the whole game state (1) into flags and stores them.
   final int buildSaveData(int type) {
      switch(type) {
      case 0:
         // The settings share one int: slots[1] in bit 0, slots[0] in bit 1, slots[2] in bits 2 to
         // 4 and slots[3] from bit 5. For example, mode 1, step 3 and toggle 1 with slots[0] at 0
         // give 32 + 12 + 1 = 45.
         flags[1] = slots[3] << 5 | slots[2] << 2 | slots[0] << 1 | slots[1];
         break;
      case 1:
         // The save counter is raised before it is copied into flags[8], so the stored value
         // counts this save too.
         playerStats[10]++;
         flags[2] = playerStats[0];
         flags[2] = flags[2] << 8 | playerStats[4];
         flags[6] = playerStats[8];
         flags[7] = playerStats[9];
         flags[8] = playerStats[10];
         flags[9] = cursorIndex;
         flags[9] = flags[9] << 4 | difficulty;
         // The hero position is stored divided by 16, with y in the upper byte. For example, x 72
         // and y 40 give 2 << 8 | 4 = 516.
         flags[10] = actors[0].y >> 4 << 8 | actors[0].x >> 4;

         for(index = 0; index < 3; ++index) {
            flags[3 + index] = playerStats[5 + index];
            // Each group of four stats is packed into 4-bit fields, so every value must stay in 0
            // to 15 or it spills into its neighbour.
            flags[11 + index] = this.stats[0 + index * 4] << 12 | this.stats[1 + index * 4] << 8 | this.stats[2 + index * 4] << 4 | this.stats[3 + index * 4];
            flags[19 + index] = damageTable[15 + index * 2] << 8 | damageTable[14 + index * 2];
         }

         for(index = 0; index < 4; ++index) {
            // Items 0 to 11 are packed three per int in 5-bit fields, which holds counts up to 31.
            flags[14 + index] = damageTable[0 + index * 3] << 10 | damageTable[1 + index * 3] << 5 | damageTable[2 + index * 3];
         }

         flags[18] = damageTable[13] << 5 | damageTable[12];
         flags[21] = damageTable[19] << 8 | damageTable[18];
         flags[22] = unlocked[0] << 12 | unlocked[1] << 8 | unlocked[2] << 4 | unlocked[3];
         flags[23] = unlocked[7] << 3 | unlocked[6] << 2 | unlocked[5] << 1 | unlocked[4];
         // Ten 0/1 values are packed one bit each, bitFlags[0] in bit 0 up to bitFlags[9] in bit
         // 9.
         flags[24] = bitFlags[9] << 9
               | bitFlags[8] << 8
               | bitFlags[7] << 7
               | bitFlags[6] << 6
               | bitFlags[5] << 5
               | bitFlags[4] << 4
               | bitFlags[3] << 3
               | bitFlags[2] << 2
               | bitFlags[1] << 1
               | bitFlags[0] << 0;
         flags[25] = damageTable[20];
         break;
      default:
         break;
      }

      // Both save types write the whole flags array, so a settings-only save also rewrites the
      // last packed progress values held in it.
      saveScores(flags);
      return 1;
   }

   final void ensureMapLoaded() {
      // A reload happens only when the difficulty differs from the loaded map's or no map exists
      // yet. The image and sprite arrays are dropped before collecting garbage so that memory is
      // freed before the read.
      if(difficulty != timer2 || map == null) {
         this.images = null;
         this.animSprites = null;
         System.gc();
         loadMapTiles(difficulty);
         timer2 = difficulty;
      }
   }

   // Each map in the resource is 44 rows of 42 tile bytes.
   final void loadMapTiles(int mapIndex) {
      int value = 0;

      try{
         InputStream input = this.getClass().getResourceAsStream("/map.png");
         DataInputStream stream = new DataInputStream(input);

         // Maps are stored back to back, 42 × 44 = 1848 bytes each. Map 2 therefore starts after
         // 3696 skipped bytes.
         for(int skip = 0; skip < 42 * 44 * mapIndex; ++skip) {
            stream.read();
         }

         if(map == null) {
            this.map = new byte[44][42];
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

               this.map[row][column] = (byte)value;
            }

            ++row;
         }
      } catch (Exception e) {
         ;
      }

   }

   public final String readUtfEntry(int entryIndex, String resource) {
      String result = "";
      // The cache hit compares the resource with ==, so it holds only when the same String
      // instance is passed again.
      if(this.title != "" && this.cachedResource == resource && entryIndex == this.cachedIndex) {
         return this.title;
      } else {
         try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(resource));

            // Entries are stored as consecutive readUTF strings. Every entry before the wanted one
            // is read and discarded. If reading fails before the wanted entry, the method returns
            // an empty string.
            for(int entry = 0; entry <= entryIndex; ++entry) {
               if(entry == entryIndex) {
                  result = stream.readUTF();
                  this.title = result;
                  this.cachedResource = resource;
                  this.cachedIndex = entryIndex;
               } else {
                  stream.readUTF();
               }
            }

            stream.close();
            System.gc();
         } catch (Exception e) {
            ;
         }

         return result;
      }
   }

   final void setupStage(int stage) {
      // The stage actor's kind is 20 + stage and its speed comes from the speeds table. For
      // example, stage 1 gives kind 21 and speed 500.
      this.actors[1].kind = 20 + stage;
      this.actors[1].speed = this.speeds[stage];
      this.actors[1].frame = 1;
      this.actors[1].tick = 0;
      this.lastMode = 0;
      this.bounds[0] = 0;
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
         this.actors[2].speed = this.speeds[2];
         this.actors[2].x = 72;
         this.actors[2].y = 40;
         this.actors[2].frame = 1;
         this.actors[2].tick = 0;
         this.actors[2].kind = 22;
         this.frameIndex[0] = 0;
         this.frameIndex[1] = 14;
         this.lastMode = 0;
         this.bounds[1] = 0;
         this.actorCount[0] = 2;
         return;
      case 3:
         break;
      default:
         return;
      }

      // Stages 0, 1 and 3 place the single stage actor at (56, 39), and stage 3 also sets an
      // offset in bulletX and bulletY.
      this.actors[1].x = 56;
      this.actors[1].y = 39;
      if(stage == 3) {
         this.bulletX[0] = -8;
         this.bulletY[0] = 4;
      }
      this.actorCount[0] = 1;
   }

   final void advanceCounters() {
      // counters[0] counts down once per call. At 0 to 3 a name is shown, and at 4 to 7 the
      // stage's effect is drawn.
      switch(this.counters[0]) {
      case 0:
      case 1:
      case 2:
      case 3:
         // The index subtracts difficulty / 4, so difficulty 0 to 3 picks its own entry and
         // difficulty 4 also picks entry 3.
         showMessage((new String[]{"\u9752\u9f99", "\u706b\u9f99", "\u6d77\u9f99", "\u66b4\u9f99"})[difficulty - difficulty / 4]);
         break;
      case 4:
      case 5:
      case 6:
      case 7:
         if(difficulty == 2) {
            drawSpark(1);
            drawSpark(2);
            break;
         }
         drawCurrentFrame(0);
         break;
      default:
         break;
      }

      // When the countdown reaches 0, difficulty 4 moves on to scene 101 and every other
      // difficulty resumes play with the normal frame delay. The counter then drops to -1, so
      // neither branch repeats on the next call.
      if(this.counters[0] == 0) {
         if(difficulty == 4) {
            setNextScene(101);
         } else {
            subState = 200;
            this.frameDelay = this.defaultTimer;
         }
      }

      --this.counters[0];
   }

   final void drawSpritePair(int x, int y) {
      // Both sprites are drawn at the same point, with the second drawn over the first.
      drawSprite(this.effectSprites[1], x, y);
      drawSprite(this.effectSprites[2], x, y);
   }

   final void drawCurrentFrame(int frame) {
      // The frame argument is not used. Only difficulties 0, 1 and 4 draw anything, placing the
      // sprite pair at the stage actor's position offset by originX on both axes.
      switch(this.difficulty) {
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
}
