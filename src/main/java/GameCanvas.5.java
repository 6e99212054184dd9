/*
 * Runs per-actor combat and tile logic for a grid-based game on a Nokia full-screen canvas: melee
 * and shot collisions, damage and experience, pickups, hazards and room transitions. actors[0] is
 * the hero, and each actors[i] with i from 1 fires through shots[i - 1]. Positions are pixels, and
 * shifting right by 4 gives the 16-pixel cells of cellTypes. The hit routines change hp and state
 * and then hand off to handleSpriteDeath, which awards experience, drops pickups and advances the
 * decimal counter; scratch results pass through shared fields such as barWidths and index, so
 * calls that reuse them must not interleave.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    byte mode = 0;
    private boolean paused;
    Font font = Font.getFont(0, 0, 8);
    int timer;
    /**
     * barWidths is scratch storage. Slot 0 holds the tile under the hero and slot 2 a shot's step
     * count. Slot 3 is reused by several methods for a reach bonus, a stage index or the current
     * slot type, so its value is only meaningful inside the method that just set it.
     */
    int[] cells = new int[24], barWidths = new int[5];
    int[] stats = new int[12];
    int[] timers = new int[3];
    int step = 0, frame, idleTicks;
    private final int[] itemIds = new int[]{5, 15, 9, 207, 200, 208, 203, 209, 204, 201, 206, 202, 205, 1, 10, 100, 1000};
    int[] offsets = new int[]{0, 0};
    int delay, timer2 = 0;
    String title;
    int cachedIndex;
    String cachedResource;
    int lastMode;
    /**
     * A nonzero pending marks the special stage started in updateHero. It widens hit windows by 4
     * or 2 pixels, switches enemy damage to the fixed getDamageForLevel values and sends deaths
     * through the stage-ending branch of handleSpriteDeath.
     */
    int pending;
    int[] bulletX = new int[2];
    int[] bulletY = new int[2];
    int[] bounds = new int[]{0, 0};
    int[] frameIndex = new int[]{0, 0};
    Bullet[] effects = new Bullet[4];
    Cursor[] blocks = new Cursor[2];
    Image image;
    SpriteImage[] bulletSprites, enemySprites, itemSprites, effectSprites2, hudSprites;
    SpriteImage[] itemSprites2, arrowFrames, bonusSprites, bossSprites, doorSprites, gemFrames;
    int subState;
    int[] counters = new int[3];
    /**
     * index serves both as an actor index read by steerSprite and as the loop counter of
     * integerSqrt, which leaves it at 20.
     */
    int frameCount = 0, index;
    int originX, originY;
    int[] actions = new int[3];
    int dirtyFlag;
    /**
     * Slot 0 is the hero, and every other slot i fires through shots[i - 1], so the two arrays
     * stay offset by one.
     */
    Actor[] actors = new Actor[7];
    Marker[] shots = new Marker[6];
    /**
     * Tile entities placed by col and row. handleSpriteDeath fills them using bestScore as a
     * running count of drops, so at most 10 drops fit.
     */
    EntitySlot[] currentSlots = new EntitySlot[10];
    int bestScore;
    int[] unlocked = new int[8];
    /**
     * playerStats entries by use: 0 rises each time entry 4 reaches the threshold in 12, 1 caps
     * hero hp, 2 is melee damage, 5 to 7 are counters capped at 999, 8 and 9 form a two-part
     * tally, and 11 holds a status code set on hits.
     */
    int[] playerStats = new int[13];
    /**
     * Decimal digits advanced by advanceCounter, with index 7 the lowest digit and carries moving
     * toward index 0.
     */
    int[] animCounters = new int[8];
    int difficulty;
    int cursorIndex;
    /**
     * Eight rows by seven columns of tile codes; seven 16-pixel columns give the 112-pixel width
     * that isHeroAtEdge checks.
     */
    int[][] cellTypes = new int[8][7];
    int[] actorCount = new int[2];
    int[] actionTimers = new int[2];
    int[] damageTable = new int[25];
    int canvasWidth, screenHeight;
    int frameDelay;
    Graphics graphics;
    private int animPhase;
    private int cyclePhase;

    /**
     * Applies a melee hit from the hero to actors[actorIndex]. Types 8 and 9 turn opposite the
     * hero (hero direction 0 gives 1, 2 gives 3) and then take the shared hit with hitAnim 1;
     * types 20 to 23 take that hit unchanged. Every other type faces the given direction and gets
     * hitAnim 3. Damage is playerStats[2]. With unlocked[0] 4 the target loses half again, so 10
     * becomes 15 in total; with 5 the hero gains half, capped at playerStats[1].
     */
    final void steerSprite(int actorIndex, int direction) {
        switch (actors[actorIndex].type) {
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
                // The 3-pixel push reads and moves actors[index], the shared field, and only
                // happens while pending is zero.
                if (canMoveNextStep(index) > 0 && pending == 0) {
                    switch (actors[index].direction) {
                        case 0:
                            actors[index].x -= 3;
                            break;
                        case 1:
                            actors[index].x += 3;
                            break;
                        case 2:
                            actors[index].y -= 3;
                            break;
                        case 3:
                            actors[index].y += 3;
                    }
                }

                // The default branch returns before the shared code below, so its hit is applied
                // once with hitAnim 3 instead of 1.
                actors[actorIndex].hitAnim = 3;
                actors[actorIndex].state = 2;
                dirtyFlag = 1;
                actors[actorIndex].hp -= playerStats[2];
                switch (unlocked[0]) {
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
        actors[actorIndex].hitAnim = 1;
        actors[actorIndex].state = 2;
        dirtyFlag = 1;
        actors[actorIndex].hp -= playerStats[2];
        switch (unlocked[0]) {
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
     * Lets one of the two blocks damage an actor whose state is 1, within 10 pixels on each axis
     * (14 during the special stage). Damage is power × damageTable[4 + unlocked[1]] × 2 +
     * playerStats[0], so power 2, table value 3 and playerStats[0] 5 remove 17 hp. A block of
     * power 3 stays active and any other is spent. Only the first overlapping block counts,
     * because the method returns after it.
     */
    final void checkEnemyHit(int actorIndex) {
        if (actors[actorIndex].state == 1)
            for (int shotIndex = 0; shotIndex < 2; ++shotIndex)
                if (blocks[shotIndex].active > 0 && isWithin(actors[actorIndex].x, blocks[shotIndex].x, 10 + pending * 4) && isWithin(actors[actorIndex].y, blocks[shotIndex].y, 10 + pending * 4)) {
                    actors[actorIndex].hp -= blocks[shotIndex].power * damageTable[4 + unlocked[1]] * 2 + playerStats[0];
                    actors[actorIndex].state = 2;
                    actors[actorIndex].hitAnim = 1;
                    if (blocks[shotIndex].power != 3)
                        blocks[shotIndex].active = 0;

                    handleSpriteDeath(actorIndex);
                    return;
                }

    }

    /**
     * Strikes actors[actorIndex] through steerSprite when it lies in the hero's melee box. Facing
     * left or right, the box centre is 18 pixels to that side and 6 above, with half sizes 26 and
     * 17. Facing up or down, the centre is 14 pixels off, with half sizes 18 and 22. unlocked[0] 3
     * lengthens the reach axis by 6, and the special stage adds 4 to every half size.
     * handleSpriteDeath runs whether or not anything was hit.
     */
    final void checkHeroCollision(int actorIndex) {
        int[] reach = new int[]{-18, 18, -14, 14};
        if (unlocked[0] == 3)
            barWidths[3] = 6;
        else
            barWidths[3] = 0;

        switch (actors[0].direction) {
            case 0:
            case 1:
                if (isWithin(actors[actorIndex].x, actors[0].x + reach[actors[0].direction], barWidths[3] + 26 + pending * 4) && isWithin(actors[actorIndex].y, actors[0].y - 6, 17 + pending * 4))
                    steerSprite(actorIndex, actors[0].direction);
                break;
            case 2:
            case 3:
                if (isWithin(actors[actorIndex].x, actors[0].x, 18 + pending * 4) && isWithin(actors[actorIndex].y, actors[0].y + reach[actors[0].direction], barWidths[3] + 22 + pending * 4))
                    steerSprite(actorIndex, actors[0].direction);
        }

        handleSpriteDeath(actorIndex);
    }

    /**
     * Resolves an actor whose hp is zero or below and does nothing above zero. During the special
     * stage the screen is filled white and the stage ends with subState 152 and frameDelay 200.
     * The exceptions are difficulty 2 while actors 1 and 2 still hold hp, and difficulty 4, which
     * switches to scene 101. Otherwise the actor gets state 3, earns experience and may drop a
     * pickup. Both paths advance the decimal counter once.
     */
    final void handleSpriteDeath(int actorIndex) {
        if (actors[actorIndex].hp <= 0) {
            if (pending > 0) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, canvasWidth, screenHeight);
                switch (difficulty) {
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
                // Experience is itemTable[type][1] plus difficulty. Reaching playerStats[12]
                // raises p = playerStats[0], sets hp to playerStats[1] after computeLayout and
                // sets the next threshold to 20 + p²/3. Thus p 6 needs 32, and from p 55 (20 +
                // 1008) the threshold is cut to 999.
                playerStats[4] += itemTable[actors[actorIndex].type][1] + difficulty;
                if (playerStats[4] >= playerStats[12]) {
                    ++playerStats[0];
                    computeLayout();
                    actors[0].hp = playerStats[1];
                    playerStats[4] = 0;
                    playerStats[12] = 20 + playerStats[0] * playerStats[0] / 3;
                    if (playerStats[12] > 999)
                        playerStats[12] = 999;

                    // These timer values differ from setPopupState's 1 and 4, which pickups use.
                    actionTimers[0] = 2;
                    actionTimers[1] = 5;
                }

                // Drops happen only in subState 200. bestScore is incremented even when the tile
                // is occupied, so a blocked drop still uses one of the ten slots. The random pick
                // gives 70 for 0, 71 for 1 and 54 for 2 to 4.
                if (subState == 200)
                    if (chance(50) && bestScore < 10) {
                        ++bestScore;
                        if (getCell(actors[actorIndex].y >> 4, actors[actorIndex].x >> 4) == 0) {
                            switch (randomRange(0, 5)) {
                                case 0:
                                    currentSlots[bestScore - 1].type = 70;
                                    break;
                                case 1:
                                    currentSlots[bestScore - 1].type = 71;
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                    currentSlots[bestScore - 1].type = 54;
                            }

                            currentSlots[bestScore - 1].col = actors[actorIndex].x >> 4;
                            currentSlots[bestScore - 1].row = actors[actorIndex].y >> 4;
                        }
                    }
            }

            advanceCounter(7);
        }

    }

    /**
     * Increments animCounters[digit] and carries into digit - 1 when it reaches 10, so digits 6
     * and 7 holding 3 and 9 become 4 and 0. Calls for digit 7 also bump playerStats[9], which
     * rolls over at 10000 into playerStats[8]. A negative digit is treated as 0 before the
     * increment.
     */
    final void advanceCounter(int digit) {
        if (digit == 7 && ++playerStats[9] >= 10000) {
            ++playerStats[8];
            playerStats[9] = 0;
        }

        if (animCounters[digit] < 0)
            animCounters[digit] = 0;

        ++animCounters[digit];
        if (animCounters[digit] == 10) {
            animCounters[digit] = 0;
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
     * so the extra hit while timers[0] is 3 to 5 and the fifth reflected under unlocked[2] 4 can
     * each differ.
     */
    final void checkHeroAttacked(int actorIndex) {
        if (isNear(actorIndex, 13 + pending * 2) > 0 && actors[0].state == 0) {
            actors[0].state = 3;
            actors[0].hp -= computeDamage(actorIndex);
            if (timers[0] > 2 && timers[0] < 6)
                actors[0].hp -= computeDamage(actorIndex);

            if (unlocked[2] == 4)
                actors[actorIndex].hp -= computeDamage(actorIndex) / 5;

            if (actors[0].hp < 0)
                actors[0].hp = 0;

            vibrate();
            if (actors[0].hp > 0)
                switch (actors[actorIndex].type) {
                    case 3:
                    case 11:
                    case 12:
                        // Status 6 needs actions[0] above zero and a passing chance(15). Status 2
                        // also sets delay to 2.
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
                                delay = 2;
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
            if (pending == 0)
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
                        delay = 2;
                    }
            }
        }

    }

    /**
     * During the special stage damage is a fixed value per difficulty. Otherwise it is
     * itemTable[type - 1][2] × (difficulty + 1) minus randomRange(p / 2, p + 2), where p =
     * playerStats[0]. Base 6 at difficulty 1 gives 12, and p 8 subtracts randomRange(4, 10). A
     * result of zero or less is replaced by difficulty + 2, so this path never returns zero or
     * less.
     */
    final int computeDamage(int actorIndex) {
        if (pending > 0)
            return getDamageForLevel();
        int damage;
        if ((damage = itemTable[actors[actorIndex].type - 1][2] * (difficulty + 1) - randomRange(playerStats[0] >> 1, playerStats[0] + 2)) <= 0)
            return difficulty + 2;
        return damage;
    }

    /**
     * Difficulty 3 and any value above 4 fall through to 0.
     */
    final int getDamageForLevel() {
        switch (difficulty) {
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
     * difficulty 2 when pending is exactly 1. dx and dy are the offsets divided by that count,
     * truncated, so an offset of (40, 30) gives distance 50, 10 steps and (4, 3). A count of 0
     * fires nothing, which also avoids dividing by zero. Types not listed keep the shot's previous
     * kind.
     */
    final void spawnProjectile(int actorIndex) {
        int distance = integerSqrt((actors[0].x - actors[actorIndex].x) * (actors[0].x - actors[actorIndex].x) + (actors[0].y - actors[actorIndex].y) * (actors[0].y - actors[actorIndex].y));
        if (difficulty == 2 && pending == 1)
            barWidths[2] = distance / 8;
        else
            barWidths[2] = distance / 5;

        if (barWidths[2] > 0) {
            shots[actorIndex - 1].active = 1;
            switch (actors[actorIndex].type) {
                case 2:
                case 3:
                    shots[actorIndex - 1].kind = actors[actorIndex].type - 2;
                    break;
                case 13:
                    shots[actorIndex - 1].kind = 2;
                    break;
                case 22:
                case 23:
                    shots[actorIndex - 1].kind = actors[actorIndex].type;
            }

            shots[actorIndex - 1].x = actors[actorIndex].x;
            shots[actorIndex - 1].y = actors[actorIndex].y;
            shots[actorIndex - 1].dx = (actors[0].x - actors[actorIndex].x) / barWidths[2];
            shots[actorIndex - 1].dy = (actors[0].y - actors[actorIndex].y) / barWidths[2];
        }

    }

    // Newton iteration; the shared index field serves as the loop counter.
    final int integerSqrt(int value) {
        // Runs 19 fixed rounds from 1 with integer division: 2500 goes 1250, 626, 314, 160, 87,
        // 57, 50 and then stays at 50. Zero returns early, because its first round would set root
        // to 0 and the second would divide by it.
        int root = 1;
        if (value == 0)
            return 0;
        index = 1;
        while (index < 20) {
            root = (root + value / root) / 2;
            index++;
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
            barWidths[0] = getCell(actors[0].y >> 4, actors[0].x >> 4);
            switch (barWidths[0]) {
                case 0:
                default:
                    break;
                case 10:
                    if (actions[0] == 0 && !paused) {
                        // The stage index is 4 + difficulty - difficulty / 4: difficulty 1 gives
                        // 5, 2 gives 6 and 4 gives 7, and that is the unlocked entry checked
                        // below. setupStage gets 1, 2 or 3 the same way. The stage starts only
                        // while pending is 0 and that entry is still 0.
                        barWidths[3] = 4 + difficulty - difficulty / 4;
                        switch (difficulty) {
                            case 1:
                            case 2:
                            case 4:
                                if (difficulty == 4 && stats[0] == 7)
                                    stats[0] = 8;

                                if (pending == 0)
                                    if (unlocked[barWidths[3]] == 0) {
                                        setupStage(difficulty - difficulty / 4);
                                        pending = 1;
                                        subState = 150;
                                        counters[0] = 8;
                                        resetLevel();
                                        frameDelay = 500;
                                    }
                        }
                    }
                    break;
            }

            // Tile codes above 99 switch to subState 201 once actions[0], actorCount[1] and
            // frameCount are all zero and the game is not paused. pickRandomTile indexes its table
            // with the same code minus 100.
            if (barWidths[0] > 99 && actions[0] == 0 && actorCount[1] == 0 && frameCount == 0 && !paused) {
                subState = 201;
                counters[0] = 0;
                frameCount = 0;
            }

        }
    }

    /**
     * On its first four calls it draws hudSprites[8] above the hero, 5 pixels lower each time. On
     * the fifth call it reads cursorIndex from the table, with the row set by difficulty and the
     * column by the tile code minus 100. It then loads that level and returns to subState 200 with
     * actions[0] cleared. Each row has 22 entries, so the tile code must be 100 to 121.
     */
    final void pickRandomTile() {
        if (frameCount++ < 4) {
            updateFrame();
            drawSprite(hudSprites[8], originX + actors[0].x, originY + actors[0].y - 27 + frameCount * 5);
        } else {
            frameCount = 0;
            cursorIndex = new byte[][]{{23, 10, 11, 33, 4, 6, 28, 41, 2, 17, 15, 21, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                    {6, 7, 1, 5, 16, 16, 31, 12, 12, 0, 24, 40, 18, 0, 0, 13, 37, 36, 20, 41, 9, 40},
                    {29, 40, 29, 29, 36, 18, 21, 12, 18, 29, 24, 5, 3, 2, 9, 3, 0, 0, 0, 0, 0, 0},
                    {36, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                    {23, 17, 16, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}}[difficulty][getCell(actors[0].y >> 4, actors[0].x >> 4) - 100];
            loadLevel();
            actions[0] = 0;
            subState = 200;
        }

    }

    /**
     * Pickups set timers 1 and 4, while level-ups in handleSpriteDeath use 2 and 5.
     */
    final void setPopupState() {
        actionTimers[0] = 1;
        actionTimers[1] = 4;
    }

    /**
     * Draws and also updates one tile entity per call, so hazards and pickups advance only as they
     * are drawn. Screen position is column or row times 16 plus the origin. barWidths[3] keeps the
     * type read at entry, even when a case changes the slot type.
     */
    final void drawEntity(int slotIndex) {
        barWidths[3] = currentSlots[slotIndex].type;
        int facing;
        switch (barWidths[3]) {
            case -1:
                return;
            case 2:
                if (subState == 200)
                    arrowFrames[2].drawFrame(graphics, originX + (currentSlots[slotIndex].col << 4) + animPhase * 16, originY + (currentSlots[slotIndex].row << 4), animPhase);
                else
                    arrowFrames[2].draw(graphics, originX + (currentSlots[slotIndex].col << 4), originY + (currentSlots[slotIndex].row << 4));
                return;
            case 5:
                if (animPhase > 0) {
                    itemSprites2[10].draw(graphics, originX + (currentSlots[slotIndex].col << 4), originY + (currentSlots[slotIndex].row << 4));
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

                drawSprite(itemSprites2[9], originX + (currentSlots[slotIndex].col << 4), originY + (currentSlots[slotIndex].row << 4));
                if (actions[1] == 2) {
                    facing = 0;
                    switch (actors[0].direction) {
                        case 0:
                        case 1:
                            if (currentSlots[slotIndex].row == actors[0].y >> 4 && currentSlots[slotIndex].col == (actors[0].x >> 4) - 1 + 2 * actors[0].direction)
                                facing = 1;
                            break;
                        case 2:
                        case 3:
                            if (currentSlots[slotIndex].row == (actors[0].y >> 4) - 5 + 2 * actors[0].direction && currentSlots[slotIndex].col == actors[0].x >> 4)
                                facing = 1;
                    }

                    if (facing > 0 && playerStats[5] < 999) {
                        currentSlots[slotIndex].type = cellTypes[currentSlots[slotIndex].row][currentSlots[slotIndex].col] = barWidths[3] + 10;
                        currentSlots[slotIndex].changed = 1;
                        dirtyFlag = 1;
                        return;
                    }
                }
                break;
            case 25:
                if (cellTypes[currentSlots[slotIndex].row][currentSlots[slotIndex].col] == 25)
                    drawSprite(itemSprites2[6], originX + (currentSlots[slotIndex].col << 4), originY + (currentSlots[slotIndex].row << 4));
                break;
            // Type 27 becomes 31 when chance(10) passes during subState 200, which starts the
            // cycle handled below.
            case 27:
                if (chance(10) && subState == 200) {
                    EntitySlot slot = currentSlots[slotIndex];
                    cellTypes[currentSlots[slotIndex].row][currentSlots[slotIndex].col] = 31;
                    slot.type = 31;
                }
                break;
            case 28:
                if (hasItemBefore() == 0)
                    drawSprite(doorSprites[10], originX + (currentSlots[slotIndex].col << 4), originY + (currentSlots[slotIndex].row << 4));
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
                    EntitySlot slot = currentSlots[slotIndex];
                    cellTypes[currentSlots[slotIndex].row][currentSlots[slotIndex].col] = 27;
                    slot.type = 27;
                } else {
                    cellTypes[currentSlots[slotIndex].row][currentSlots[slotIndex].col] += 4;
                    currentSlots[slotIndex].type = cellTypes[currentSlots[slotIndex].row][currentSlots[slotIndex].col];
                }
                break;
            // Types 54, 70 and 71 are collected when the hero's tile matches. 54 adds 1 to
            // playerStats[5], 70 adds 1 to playerStats[6] and 71 adds 10 to playerStats[7], each
            // capped at 999, and the slot type becomes 0. Each is drawn offset by the slot index
            // in pixels.
            case 54:
                currentSlots[slotIndex].changed = 0;
                if (subState == 200) {
                    gemFrames[5].draw(graphics, originX + slotIndex + (currentSlots[slotIndex].col << 4) + 4, originY + 2 + slotIndex + (currentSlots[slotIndex].row << 4));
                }

                if (currentSlots[slotIndex].col == actors[0].x >> 4 && currentSlots[slotIndex].row == actors[0].y >> 4) {
                    setPopupState();
                    playerStats[5] += 1;
                    if (playerStats[5] > 999) {
                        playerStats[5] = 999;
                    }

                    currentSlots[slotIndex].type = 0;
                }
                break;
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 67:
                if (pending > 0) {
                    currentSlots[slotIndex].type = 0;
                    cellTypes[currentSlots[slotIndex].row][currentSlots[slotIndex].col] = 0;
                }

                // The sprite index maps 60 to 65 onto 0 to 5 and 67 onto 6, since barWidths[3] /
                // 67 is 1 only for 67.
                effectSprites2[barWidths[3] - 60 - barWidths[3] / 67].draw(graphics, originX + currentSlots[slotIndex].col * 16, originY + currentSlots[slotIndex].row * 16);
                break;
            case 70:
                gemFrames[15].draw(graphics, originX + slotIndex + (currentSlots[slotIndex].col << 4), originY + slotIndex + (currentSlots[slotIndex].row << 4));
                if (currentSlots[slotIndex].col == actors[0].x >> 4 && currentSlots[slotIndex].row == actors[0].y >> 4) {
                    setPopupState();
                    playerStats[6] += 1;
                    if (playerStats[6] > 999) {
                        playerStats[6] = 999;
                    }

                    currentSlots[slotIndex].type = 0;
                }
                break;
            case 71:
                gemFrames[9].draw(graphics, originX + slotIndex + (currentSlots[slotIndex].col << 4), originY + slotIndex + (currentSlots[slotIndex].row << 4));
                if (currentSlots[slotIndex].col == actors[0].x >> 4 && currentSlots[slotIndex].row == actors[0].y >> 4) {
                    setPopupState();
                    playerStats[7] += 10;
                    if (playerStats[7] > 999) {
                        playerStats[7] = 999;
                    }

                    currentSlots[slotIndex].type = 0;
                }
                break;
            // Types 207 to 209 use itemIds[0] to itemIds[2], which are 5, 15 and 9, as gemFrames
            // indices.
            case 207:
            case 208:
            case 209:
                gemFrames[itemIds[barWidths[3] - 207]].draw(graphics, originX + (currentSlots[slotIndex].col << 4) + 3, originY + (currentSlots[slotIndex].row << 4));
                break;
            case 210:
                drawSprite(bonusSprites[20], originX + (currentSlots[slotIndex].col << 4) + 3, originY + (currentSlots[slotIndex].row << 4));
                break;
            default:
                // Codes 200 to 206 map to bonusSprites 13 to 19. Codes 100 to 199 draw only when
                // actorCount[1] is 0, the same condition updateHero requires before acting on
                // them.
                if (barWidths[3] >= 200) {
                    drawSprite(bonusSprites[13 + barWidths[3] - 200], originX + (currentSlots[slotIndex].col << 4) + 3, originY + (currentSlots[slotIndex].row << 4));
                } else if (barWidths[3] > 99 && actorCount[1] == 0) {
                    drawSprite(arrowFrames[0], originX + (currentSlots[slotIndex].col << 4), originY + (currentSlots[slotIndex].row << 4));
                }
        }
    }

    /**
     * Returns a drop code. Case values 0, 3, 6 and 8 pick from itemIds[3..6], 1, 5 and 9 from
     * [6..9], 2 and 4 from [9..11], and 7 from [11..13]; 10 gives 210 and anything else 0.
     * Neighbouring groups share end indices, so whether an entry such as itemIds[6] can come from
     * both depends on randomRange's bounds.
     */
    final int randomItemType() {
        switch (randomRange(0, 11)) {
            case 0:
            case 3:
            case 6:
            case 8:
                return itemIds[randomRange(3, 6)];
            case 1:
            case 5:
            case 9:
                return itemIds[randomRange(6, 9)];
            case 2:
            case 4:
                return itemIds[randomRange(9, 11)];
            case 7:
                return itemIds[randomRange(11, 13)];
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

}
