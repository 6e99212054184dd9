/*
 * Runs a phone game as one full-screen canvas whose handleInput call does a whole frame. That
 * frame applies a held direction key, then updates and paints according to the two-level state
 * held in screen and subState. The intro logos lead to the title menus, then to field play (screen
 * 10, subState 200), with side states for saving, shops, upgrades and item use. Most methods share
 * fields rather than taking parameters: graphics, the originX/originY offset, ticks, loopIndex,
 * text, inventory and the hero in actors[0]. Messages stay on screen because callers raise
 * frameDelay, and baseFrameDelay later restores it.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    byte stateFlag = 0;
    /**
     * Last key value seen; the field-movement switch pairs the Canvas game actions UP, LEFT, RIGHT
     * and DOWN (1, 2, 5, 6) with the key codes KEY_NUM2, KEY_NUM4, KEY_NUM6 and KEY_NUM8 (50, 52,
     * 54, 56).
     */
    private int keyState;
    private boolean keyChanged;
    /**
     * options[3] sets how direction keys behave in the field: 0 steps at once, 1 first turns the
     * hero if he faces elsewhere, and any other value ignores them.
     */
    int[] options = new int[4];
    int menuOffsetY;
    /**
     * Small plain system font; rowHeight, lineHeight and charWidth below are read from it while
     * the fields initialize, so it must stay declared above them.
     */
    Font font = Font.getFont(0, 0, 8);
    int selection;
    int[] progressFlags = new int[24];
    int[] results = new int[5];
    int[] counters = new int[12];
    /**
     * clock[1] counts field frames up to 30, and each time it wraps clock[0] advances through
     * 0..17, driving the object changes at steps 13 and 16.
     */
    int[] clock = new int[3];
    int level;
    int stage;
    Image[] introFrames;
    /**
     * Divisor for the step countdown 16 / moveSpeed, so it must never be zero; clearStatus and
     * restoreHealth set it back to 8, which gives a two-frame step.
     */
    int moveSpeed;
    byte[][] mapData = (byte[][]) null;
    int cursorAnimFrame = 0;
    String infoText;
    int battleTimer;
    int[] effectOffsetY = new int[2];
    int[] effectFrame = {0, 0};
    Bullet[] bullets = new Bullet[4];
    Cursor[] cursors = new Cursor[2];
    Image[] imgs;
    InputStream inp;
    Image bg;
    Image hero;
    Image heroIcon;
    Image cursorIcon;
    Image titleBg;
    Image hudBg;
    Image hudBar;
    SpriteImage[] heroFrames;
    SpriteImage[] bulletFrames;
    SpriteImage[] cursorFrames;
    SpriteImage[] hudIcons;
    SpriteImage[] effectFrames;
    SpriteImage[] tileFrames;
    SpriteImage[] commonFrames;
    SpriteImage[] itemIcons;
    SpriteImage[] uiIcons;
    /**
     * Top-level state read by handleInput, for example 0 intro, 2 and 3 menus, 10 field, 11 to 14
     * item screens.
     */
    int screen;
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
     * Same value as lineHeight, held as a short; it relies on font being initialized earlier in
     * field order.
     */
    final short rowHeight = (short) font.getHeight();
    int[] menuCursor = new int[5];
    int[] ticks = new int[3];
    /**
     * Loop counter kept as a field, so any method called inside such a loop that also used it
     * would change the loop's count.
     */
    int loopIndex;
    int originX;
    int originY;
    int[] saveData = new int[32];
    int[] timers = new int[3];
    /**
     * actors[0] is the hero: direction, x, y and hp are read and written throughout.
     */
    Actor[] actors = new Actor[7];
    /**
     * All ten entries must be non-null before the field clock reaches step 13 or 16, because both
     * loops read kind on every one.
     */
    MapObject[] objects = new MapObject[10];
    /**
     * Slots hold an item number plus one, so 0 means empty; slot 3 is cleared when the consumable
     * it holds runs out.
     */
    int[] equipment = new int[8];
    String text;
    /**
     * playerStats[1] is the hp ceiling used by every heal, and playerStats[11] is a status code
     * that items 3 and 4 clear only when it equals 5 or 2.
     */
    int[] playerStats = new int[13];
    int mapId;
    int spawnPoint;
    int[] recoveryTimer = new int[2];
    /**
     * itemCursor[0] is the selected item; itemCursor[1] is the highlighted button in the upgrade
     * panel or the target slot when equipping.
     */
    int[] itemCursor = new int[2];
    /**
     * confirmState[0] reaching 3 makes screens 12 and 13 carry out the highlighted action once and
     * then reset it to 0.
     */
    int[] confirmState = new int[2];
    /**
     * Entries 0..12 are levels shown by the upgrade panel, entries from 13 on are consumable
     * counts (applyItem uses 13 + item), and entry 20 is spent by each upgrade attempt.
     */
    int[] inventory = new int[25];
    int canvasWidth;
    int screenHeight;
    int arrowX;
    int frameDelay;
    Graphics graphics;
    /**
     * The save message clears state only on frames where this is even.
     */
    private int blinkCounter;
    private final int lineHeight = font.getHeight();
    /**
     * Width of one full-width glyph, used to widen the upgrade frame by two glyphs on each side.
     */
    private final int charWidth = font.stringWidth("\u4e00");

    /**
     * Nothing is drawn for an item with a zero count. Items 0..12 get a two-row stat block and
     * items 13..20 get a second text line plus a count; from 21 on only the name line shows.
     */
    final void drawItemInfo(int item) {
        if (inventory[item] > 0) {
            drawColoredText(graphics, originX + 2, originY + 73 + rowHeight, getText(item, "/n"), 12640511, 20);
            if (item < 13) {
                uiIcons[14].draw(graphics, originX + 113 - 25 - 3 - 4 - 16 - 2, originY + 73 + 5 + rowHeight);
                uiIcons[24].draw(graphics, originX + 113 - 25 - 3 - 2 - 2, originY + 73 + 5 + rowHeight + 1);
                drawNumber(106, 78 + rowHeight + 1, inventory[item]);
                int extraX = 0;
                int extraY = 0;
                int iconIndex;
                int value;
                // Items 0..4 take attack from weaponAttack, 5..8 use (item - 4) * level, and 9..12
                // use defense (item - 8) * level + 1. For example, item 6 at level 3 shows 6, and
                // item 10 at level 2 shows 5 with icon 20.
                if (item < 5) {
                    iconIndex = 19;
                    value = weaponAttack(item + 1, 0);
                } else if (item < 9) {
                    iconIndex = 19;
                    value = (item - 4) * inventory[item];
                } else {
                    iconIndex = 20;
                    value = (item - 8) * inventory[item] + 1;
                }
                uiIcons[iconIndex].draw(graphics, originX + 113 - 25 - 3 - 4 - 16 - 2, originY + 73 + 5 + (rowHeight << 1));
                uiIcons[24].draw(graphics, originX + 113 - 25 - 3 - 2 - 2, originY + 73 + 5 + (rowHeight << 1) + 1);
                drawNumber(106, 78 + (rowHeight << 1), value);
                return;
            }
            if (item < 21) {
                drawColoredText(graphics, originX + 2, originY + 73 + rowHeight * 2, getText(item, "/i"), 16777215, 20);
                drawColoredText(graphics, originX + 111, originY + 72 + rowHeight,
                        new StringBuffer().append("x").append(inventory[item]).toString(), 16760832, 24);
            }
        }
    }

    /**
     * Called once per frame, it both updates and paints, so the order matters: movement from the
     * held key is applied before the current state is drawn.
     */
    final void handleInput() {
        if (keyChanged && screen == 10 && subState == 200) {
            // The label lets a turn-only press leave the whole key switch without stepping.
            keySwitch: switch (keyState) {
                case 1:
                case 50:
                    // A nonzero timers[0] means a step is still under way, so the key is ignored
                    // until it reaches zero.
                    if (timers[0] == 0) {
                        switch (options[3]) {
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
                        // A hero at the map edge is handed to movePlayer and no step timer is set.
                        if (isHeroAtEdge() > 0) {
                            movePlayer();
                            break;
                        }
                        if (tryMove() > 0) {
                            // Step length in frames; with moveSpeed 8 this is 2, with 4 it is 4.
                            timers[0] = 16 / moveSpeed;
                            break;
                        }
                        // A blocked move leaves the timer at zero, so the next frame can try again
                        // at once.
                        timers[0] = 0;
                    }
                    break;
                // Left keys face direction 0, following the same turn-then-step rules as the up
                // case.
                case 2:
                case 52:
                    if (timers[0] == 0) {
                        switch (options[3]) {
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
                            movePlayer();
                            break;
                        }
                        if (tryMove() > 0) {
                            timers[0] = 16 / moveSpeed;
                            break;
                        }
                        timers[0] = 0;
                    }
                    break;
                // Right keys face direction 1.
                case 5:
                case 54:
                    if (timers[0] == 0) {
                        switch (options[3]) {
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
                            movePlayer();
                            break;
                        }
                        if (tryMove() > 0) {
                            timers[0] = 16 / moveSpeed;
                            break;
                        }
                        timers[0] = 0;
                    }
                    break;
                // Down keys face direction 3.
                case 6:
                case 56:
                    if (timers[0] == 0) {
                        switch (options[3]) {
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
                            movePlayer();
                            break;
                        }
                        if (tryMove() > 0) {
                            timers[0] = 16 / moveSpeed;
                            break;
                        }
                        timers[0] = 0;
                    }
                    break;
                default:
                    break;
            }
        }

        switch (screen) {
            case 0:
                // The intro runs on ticks[0]: ticks 1..19 reveal the first logo through a growing
                // clip, 20..25 show the second, and at 26 it moves to the menu.
                ticks[0]++;
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, canvasWidth, screenHeight);
                if (ticks[0] < 20) {
                    if (introFrames == null) {
                        introFrames = new Image[2];
                        try {
                            introFrames[0] = Image.createImage("/logo0.png");
                        } catch (Exception e) {
                            // a missing logo is skipped
                        }
                    }
                    // The clip is centred but grows taller than wide; at tick 10 it is 100 wide
                    // and 110 high, starting 50 left of centre and 40 above it.
                    graphics.setClip((canvasWidth >> 1) - ticks[0] * 5, (screenHeight >> 1) - ticks[0] * 5 + ticks[0],
                            ticks[0] * 5 * 2, ticks[0] * 5 * 2 + ticks[0]);
                    // Anchor 3 is HCENTER | VCENTER, so the logo is centred on the screen.
                    graphics.drawImage(introFrames[0], canvasWidth >> 1, screenHeight >> 1, 3);
                    // The full clip is restored so later drawing is not cut to the reveal box.
                    graphics.setClip(0, 0, canvasWidth, screenHeight);
                    return;
                }
                if (ticks[0] < 26) {
                    // The first logo is dropped and collection is requested before the second
                    // loads, so both images are never held together.
                    introFrames[0] = null;
                    System.gc();
                    if (introFrames[1] == null) {
                        try {
                            introFrames[1] = Image.createImage("/logo1.png");
                        } catch (Exception e) {
                            // a missing logo is skipped
                        }
                    }
                    graphics.drawImage(introFrames[1], canvasWidth >> 1, screenHeight >> 1, 3);
                    return;
                }
                introFrames = null;
                System.gc();
                loadSprites();
                ticks[0] = 0;
                // A nonzero saveData[2] starts the title cursor on entry 1 instead of 0.
                if (saveData[2] > 0) {
                    menuCursor[0] = 1;
                } else {
                    menuCursor[0] = 0;
                }
                screen = 2;
                return;
            case 2:
                drawScreen(2);
                return;
            case 3:
                drawScreen(3);
                return;
            case 4:
                drawHelp(0);
                return;
            case 5:
                drawHelp(1);
                return;
            case 6:
                drawHelp(2);
                return;
            case 10:
                switch (subState) {
                    case 22:
                        drawHelp(0);
                        break;
                    case 23:
                        drawHelp(1);
                        break;
                    case 105:
                        drawScreen(10);
                        drawHud();
                        drawFrame(16, 52, 96, 52 + lineHeight + 5);
                        drawColoredText(graphics, originX + 56, originY + 55, "保存成功", 16777215, 17);
                        if (blinkCounter % 2 == 0) {
                            resetState();
                        }
                        break;
                    case 110:
                        drawScreen(10);
                        drawHud();
                        drawIntro();
                        break;
                    case 111:
                        resetState();
                        break;
                    case 112:
                        // For six frames the effect sprite is drawn for the first four, moving
                        // down 5 pixels a frame from 16 above the hero (offsets -16, -11, -6, -1).
                        // The level reloads on the sixth frame.
                        if (ticks[0] < 4) {
                            updateFrame();
                            drawSprite(effectFrames[8], originX + actors[0].x, originY + actors[0].y - 16 + ticks[0] * 5);
                        }
                        if (++ticks[0] == 6) {
                            frameDelay = baseFrameDelay;
                            subState = 200;
                            clearSlots();
                            loadLevel();
                            updateFrame();
                        }
                        break;
                    case 150:
                        refreshRecords();
                        break;
                    case 152:
                        paintState();
                        ticks[0]++;
                        break;
                    case 153:
                        paintStatus();
                        ticks[0]++;
                        break;
                    case 200:
                        updateFrame();
                        // The recovery countdown runs only while battleTimer is zero.
                        if (battleTimer == 0 && recoveryTimer[1] != 0) {
                            recoveryTimer[1]--;
                        }
                        if (++clock[1] == 30) {
                            if (++clock[0] > 17) {
                                clock[0] = 0;
                            }
                            clock[1] = 0;
                            // At step 13 every object of kind 23 gets a random item type; at step
                            // 16 any kind of 200 or more turns back into 23.
                            switch (clock[0]) {
                                case 13:
                                    loopIndex = 0;
                                    while (loopIndex < 10) {
                                        if (objects[loopIndex].kind == 23) {
                                            objects[loopIndex].kind = randomItemType();
                                        }
                                        loopIndex++;
                                    }
                                    break;
                                case 16:
                                    loopIndex = 0;
                                    while (loopIndex < 10) {
                                        if (objects[loopIndex].kind >= 200) {
                                            objects[loopIndex].kind = 23;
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
                        pickRandomTile();
                        break;
                    case 202:
                        initGame();
                        timers[2] = 0;
                        break;
                    case 206:
                        updateFrame();
                        ticks[0]++;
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
                            int result = purchaseUnit();
                            // The message is picked by purchaseUnit's result: one text for 1,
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
                        paintOptions();
                        break;
                    case 213:
                        drawScreen(10);
                        drawHud();
                        drawUpgradePanel();
                        // The upgrade resolves on the third frame after startUpgrade, once
                        // ticks[1] has counted 0, 1 and reached 2.
                        if (ticks[1] == 2) {
                            // Without any of entry 20 the attempt fails and nothing is spent.
                            if (inventory[20] == 0) {
                                results[0] = 0;
                            } else {
                                inventory[20]--;
                                // chance gets 60 divided by the current level, so level 1 passes
                                // 60, level 3 passes 20, and the argument shrinks as the level
                                // rises.
                                if (chance(60 / inventory[itemCursor[0]])) {
                                    inventory[itemCursor[0]]++;
                                    computeLayout();
                                    results[0] = 1;
                                } else {
                                    results[0] = 0;
                                }
                            }
                            subState = 211;
                            showMessage(results[0] > 0 ? "完成" : "失败");
                            // The frame delay is raised so the result message stays visible.
                            frameDelay = 600;
                            break;
                        }
                        ticks[1]++;
                        break;
                    default:
                        break;
                }
                return;
            case 11:
                drawGameScreen();
                return;
            case 12:
                drawGameScreen();
                drawTabs();
                // The chosen action runs once, after which the menu closes back to screen 11:
                // entry 0 uses a consumable, and entry 1 stores item number plus one in the slot
                // at itemCursor[1].
                if (confirmState[0] == 3) {
                    switch (menuCursor[0]) {
                        case 0:
                            if (applyItem(itemCursor[0]) > 0) {
                                showMessage("完成");
                            } else {
                                showMessage("失败");
                            }
                            frameDelay = 500;
                            break;
                        case 1:
                            equipment[itemCursor[1]] = itemCursor[0] + 1;
                            showMessage("完成");
                            frameDelay = 500;
                            break;
                        default:
                            break;
                    }
                    screen = 11;
                    confirmState[0] = 0;
                    return;
                }
                break;
            case 13:
                drawGameScreen();
                drawTabs();
                // Only entry 0 acts here, on items 5 and 6 of the consumable range, and not while
                // battleTimer is running.
                if (menuCursor[0] == 0 && confirmState[0] == 3) {
                    confirmState[0] = 0;
                    screen = 11;
                    if (battleTimer > 0) {
                        showMessage("失败");
                        frameDelay = 700;
                        return;
                    }
                    // A result of 2 comes from item 6 and sends the next frame to screen 14.
                    switch (applyItem(5 + itemCursor[0])) {
                        case 2:
                            screen = 14;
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
                mapId = 0;
                spawnPoint = 31;
                actors[0].x = 56;
                actors[0].y = 104;
                clearSlots();
                loadLevel();
                drawScreen(10);
                confirmState[0] = 0;
                screen = 10;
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
                // These screens count frames in ticks[0] and leave the rest to advanceScreen.
                ticks[0]++;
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
        drawColoredText(graphics, originX + 55, originY + 51, message, 16777215, 17);
    }

    /**
     * Returns 1 when the item had an effect, 0 when it had none, and 2 for item 6. The count at 13
     * + item drops by one before the switch, whatever the outcome.
     */
    final int applyItem(int item) {
        if (--inventory[13 + item] == 0) {
            // When the last one is used, the equipped slot 3 is emptied if it held this item,
            // stored as item + 1.
            if (equipment[3] == item + 1) {
                equipment[3] = 0;
            }
            inventory[13 + item] = 0;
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
                // Always succeeds: full hp and a cleared status, then event 1 is triggered.
                restoreHealth();
                triggerEvent(1);
                return 1;
            case 6:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * While a step is running (timers[0] nonzero) the status becomes 1 instead of 0, and moveSpeed
     * is left unchanged.
     */
    final void clearStatus() {
        if (timers[0] == 0) {
            playerStats[11] = 0;
            moveSpeed = 8;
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
        moveSpeed = 8;
    }

    /**
     * Draws the action popup for the inventory screens, with the entry at menuCursor[0] in 60924
     * and the rest in 16777215. Screen 12 has three entries and screen 13 has two.
     */
    final void drawTabs() {
        switch (screen) {
            case 12:
                drawFrame(50, 21 + menuOffsetY, 96, 21 + lineHeight * 3 + (lineHeight >> 1));
                drawColoredText(graphics, originX + 74, originY + 25, "\u4f7f\u7528", menuCursor[0] == 0 ? 60924 : 16777215, 17);
                drawColoredText(graphics, originX + 74, originY + lineHeight * 1 + 25, "\u88c5\u5907", menuCursor[0] == 1 ? 60924 : 16777215, 17);
                drawColoredText(graphics, originX + 74, originY + lineHeight * 2 + 25, "\u8fd4\u56de", menuCursor[0] == 2 ? 60924 : 16777215, 17);
                return;
            case 13:
                drawFrame(50, 21 + menuOffsetY, 96, 21 + lineHeight * 3);
                drawColoredText(graphics, originX + 74, originY + 30, "\u4f7f\u7528", menuCursor[0] == 0 ? 60924 : 16777215, 17);
                drawColoredText(graphics, originX + 74, originY + lineHeight + 30, "\u8fd4\u56de", menuCursor[0] == 1 ? 60924 : 16777215, 17);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the selected item with two columns, its current level and stats on the left and the
     * stats it would have one level higher on the right. Upgrade and back buttons follow, picked
     * by itemCursor[1].
     */
    final void drawUpgradePanel() {
        drawFrame(8 - (charWidth << 1), 17, 103 + (charWidth << 1), 17 + lineHeight * 8);
        // Icons below index 9 are drawn directly, and later ones go through drawSprite.
        if (itemCursor[0] < 9) {
            itemIcons[itemCursor[0]].draw(graphics, originX + 49, originY + 26 - 5);
        } else {
            drawSprite(itemIcons[itemCursor[0]], originX + 49, originY + 26 - 5);
        }
        drawColoredText(graphics, originX + 55, originY + 41 - 9,
                new StringBuffer().append("<< ").append(getText(itemCursor[0], "/n")).append(" >>").toString(),
                16760832, 17);
        loopIndex = 0;
        // current level on the left, next level on the right
        while (loopIndex < 2) {
            // The columns sit at 6/16 and 10/16 of the canvas width, so 48 and 80 on a 128-pixel
            // canvas.
            int columnX = loopIndex == 0 ? (canvasWidth >> 4) * 6 : (canvasWidth >> 4) * 10;
            drawColoredText(graphics, columnX, originY + 54,
                    new StringBuffer().append("").append(inventory[itemCursor[0]] + loopIndex).append("\u7ea7").toString(),
                    16777215, 17);
            if (itemCursor[0] < 5) {
                text = new StringBuffer().append("\u653b\u51fb:").append(weaponAttack(itemCursor[0] + 1, loopIndex)).toString();
            } else if (itemCursor[0] < 9) {
                // With loopIndex added to the level, item 7 at level 2 shows 6 now and 9 next;
                // item 11 at level 1 shows defense 4 now and 7 next.
                text = new StringBuffer().append("\u653b\u51fb:").append((itemCursor[0] - 4) * (inventory[itemCursor[0]] + loopIndex)).toString();
            } else {
                text = new StringBuffer().append("\u9632\u5b88:").append((itemCursor[0] - 8) * (inventory[itemCursor[0]] + loopIndex) + 1).toString();
            }
            drawColoredText(graphics, columnX, originY + 54 + lineHeight, text, 16777215, 17);
            loopIndex++;
        }
        drawColoredText(graphics, arrowX, originY + 58, ">", 16777215, 17);
        drawColoredText(graphics, originX + 55, originY + 17 + lineHeight * 6, "\u5347\u7ea7", itemCursor[1] == 0 ? 60924 : 16777215, 17);
        drawColoredText(graphics, originX + 55, originY + 17 + lineHeight * 7, "\u8fd4\u56de", itemCursor[1] == 1 ? 60924 : 16777215, 17);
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
                if (--itemCursor[0] < 0) {
                    itemCursor[0] = 12;
                }
                break;
            case 1:
                if (++itemCursor[0] > 12) {
                    itemCursor[0] = 0;
                }
                break;
            default:
                break;
        }
        // skip items the player does not own
        if (inventory[itemCursor[0]] == 0) {
            selectItem(direction);
        }
    }

    /**
     * Enters the upgrade state with ticks[1] at zero, so handleInput resolves the attempt two
     * frames later; frameDelay 600 holds each of those frames.
     */
    final void startUpgrade() {
        subState = 213;
        ticks[1] = 0;
        frameDelay = 600;
    }
}
