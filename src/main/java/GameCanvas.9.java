/*
 * Runs per-tick movement, attacks and staged screen painting for a full-screen game canvas, and
 * loads enemy images on demand from one packed resource. Enemies 1 and 2 each have a mode in
 * bounds: 0 follows a fixed or bouncing diagonal path, and 1 charges along a velocity held in
 * bulletX and bulletY. The paint routines pick what to draw from counters[0]. Helpers such as
 * setNextScene and pause talk to the main loop through subState, counters and frameDelay. Many
 * methods share the scratch array as temporary storage, so no value in it lasts from one call to
 * the next.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Target of every draw helper in this class, so it must be set before any paint or draw method
     * runs.
     */
    Graphics graphics;

    Image background;
    Image background2;
    /**
     * speeds[3] is the one read here: updateBouncing fires only while 3000 / actors[1].health is
     * above 1, which in integer division means health is 1500 or less.
     */
    private final int[] speeds = new int[]{300, 500, 1000, 3000};

    SpriteImage[] bgSprites;
    int index;
    int[] flags = new int[32];
    SpriteImage[] hudSprites;

    SpriteImage[] heroSprites;

    /**
     * Added to sprite positions as a small bob offset; any value above 0 also makes the update
     * methods flip lastMode between 0 and 1.
     */
    private int animPhase;

    /**
     * Draws a jittering chain from a fixed anchor to the actor. actor must be 1 or 2, which picks
     * anchor x 45 or 67 at y 25. delta is a quarter of the anchor-to-actor offset, so the links
     * sit at 0, 1/4, 1/2, 3/4 and the full distance. For example, anchor x 45 and actor x 85 give
     * delta 10 and links at 45, 55, 65 (randomly nudged), 75 and 85. Each link is drawn normal and
     * mirrored.
     */
    final void drawSpark(int actor) {
        int[] delta = new int[2];
        int[] base = {45, 67};
        delta[0] = (actors[actor].x - base[actor - 1]) / 4;
        delta[1] = (actors[actor].y - 25) / 4;
        heroSprites[5].drawNormal(graphics, originX + base[actor - 1], originY + 25);
        heroSprites[5].drawMirrored(graphics, originX + base[actor - 1], originY + 25);
        heroSprites[5].drawNormal(graphics, originX + actors[actor].x - delta[0] * 3, originY + actors[actor].y - delta[1] * 3);
        heroSprites[5].drawMirrored(graphics, originX + actors[actor].x - delta[0] * 3, originY + actors[actor].y - delta[1] * 3);
        heroSprites[5].drawNormal(graphics, originX + actors[actor].x - delta[0] * 2 + randomRange(-2, 3), originY + actors[actor].y - delta[1] * 2 + randomRange(-2, 3));
        heroSprites[5].drawMirrored(graphics, originX + actors[actor].x - delta[0] * 2 + randomRange(-2, 3), originY + actors[actor].y - delta[1] * 2 + randomRange(-2, 3));
        heroSprites[5].drawNormal(graphics, originX + actors[actor].x - delta[0], originY + actors[actor].y - delta[1]);
        heroSprites[5].drawMirrored(graphics, originX + actors[actor].x - delta[0], originY + actors[actor].y - delta[1]);
        heroSprites[4].drawNormal(graphics, originX + actors[actor].x, originY + actors[actor].y);
        heroSprites[4].drawMirrored(graphics, originX + actors[actor].x, originY + actors[actor].y);
    }

    /**
     * Steps actor 1 three units toward the player, then flips lastMode between 0 and 1 while
     * animPhase is positive. Values of lastMode other than 0 and 1 are left alone.
     */
    final void updateSequence() {
        moveActor(1, 3, directionTowardPlayer(1));
        if (animPhase > 0) {
            switch (lastMode) {
                case 0:
                    lastMode = 1;
                    return;
                case 1:
                    lastMode = 0;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * In mode 0 the boss zig-zags inside x 16..96, y 20..39 using directions 4 (up-left), 5
     * (up-right), 6 (down-left) and 7 (down-right), each moving 4 across and 6 down or up. Near a
     * wall it turns instead of moving that tick. Turning to a downward direction sets lastMode 1,
     * and turning upward sets lastMode 0.
     */
    final void updateBoss() {
        switch (bounds[0]) {
            case 0:
                switch (actors[1].direction) {
                    case 4:
                        if (actors[1].x - 4 < 16) {
                            actors[1].direction = 7;
                            lastMode = 1;
                        } else if (actors[1].y - 6 < 20) {
                            actors[1].direction = 6;
                            lastMode = 1;
                        } else {
                            actors[1].x -= 4;
                            actors[1].y -= 6;
                        }
                        break;
                    case 5:
                        actors[1].facing = 0;
                        if (actors[1].x + 4 > 96) {
                            actors[1].direction = 6;
                            lastMode = 1;
                        } else if (actors[1].y - 6 < 20) {
                            actors[1].direction = 7;
                            lastMode = 1;
                        } else {
                            actors[1].x += 4;
                            actors[1].y -= 6;
                        }
                        break;
                    case 6:
                        actors[1].facing = 1;
                        if (actors[1].x - 4 < 16) {
                            actors[1].direction = 5;
                            lastMode = 0;
                        } else if (actors[1].y + 6 > 39) {
                            actors[1].direction = 4;
                            lastMode = 0;
                        } else {
                            actors[1].x -= 4;
                            actors[1].y += 6;
                        }
                        break;
                    case 7:
                        if (actors[1].x + 4 > 96) {
                            actors[1].direction = 4;
                            lastMode = 0;
                        } else if (actors[1].y + 6 > 39) {
                            actors[1].direction = 5;
                            lastMode = 0;
                        } else {
                            actors[1].x += 4;
                            actors[1].y += 6;
                        }
                        break;
                }
                // Starts a charge from the upper band when the boss is within 30 of the player on
                // x. scratch[2] is the distance over 10, so the charge covers the gap in about ten
                // ticks. For example, an offset of (30, 40) gives distance 50, scratch[2] 5 and
                // velocity (6, 8). A distance under 10 makes scratch[2] 0, so the boss stays in
                // mode 0 rather than divide by zero.
                if (actors[1].y < 30 && chance(15) && isWithin(actors[0].x, actors[1].x, 30)) {
                    bounds[0] = 1;
                    scratch[2] = integerSqrt((actors[0].x - actors[1].x) * (actors[0].x - actors[1].x) + (actors[0].y - actors[1].y) * (actors[0].y - actors[1].y)) / 10;
                    if (scratch[2] > 0) {
                        bulletX[0] = (actors[0].x - actors[1].x) / scratch[2];
                        bulletY[0] = (actors[0].y - actors[1].y) / scratch[2];
                        lastMode = 1;
                    } else {
                        bounds[0] = 0;
                    }
                }
                // Fires a three-way spread of type-21 shots from the boss, with dx 0, -4 and 4 at
                // speed 8. Only shots[0] is checked for being free, but all three slots are
                // overwritten.
                if (shots[0].active == 0 && chance(10)) {
                    scratch[3] = 0;
                    while (scratch[3] < 3) {
                        shots[scratch[3]].type = 21;
                        shots[scratch[3]].active = 1;
                        shots[scratch[3]].x = actors[1].x;
                        shots[scratch[3]].y = actors[1].y;
                        shots[scratch[3]].speed = 8;
                        scratch[3]++;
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
                if (actors[1].y + bulletY[0] > 100) {
                    bulletY[0] *= -1;
                    bulletX[0] = 0;
                    lastMode = 0;
                } else if (actors[1].y + bulletY[0] < 20 || actors[1].x < 20 || actors[1].x > 90) {
                    lastMode = 0;
                    bounds[0] = 0;
                    actors[1].direction = 4 + randomRange(0, 2);
                }
                actors[1].x += bulletX[0];
                actors[1].y += bulletY[0];
                return;
            default:
                return;
        }
    }

    /**
     * Drives enemy 1 or 2. Its bounds, frameIndex and bulletX/bulletY entries are indexed by actor
     * - 1.
     */
    final void updateEnemy(int actor) {
        switch (bounds[actor - 1]) {
            case 0:
                // Each row is a 16-step path per enemy, with each direction used twice in a row.
                // Every row holds four of each direction, so the x and y steps cancel and the
                // enemy ends where the loop began.
                int[][] offsets = {{6, 6, 4, 4, 5, 5, 7, 7, 7, 7, 5, 5, 4, 4, 6, 6}, {5, 5, 7, 7, 6, 6, 4, 4, 4, 4, 6, 6, 7, 7, 5, 5}};
                actors[actor].direction = offsets[actor - 1][frameIndex[actor - 1]];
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
                if (++frameIndex[actor - 1] == 16) {
                    frameIndex[actor - 1] = 0;
                    if (chance(30)) {
                        bounds[actor - 1] = 1;
                        scratch[2] = integerSqrt((actors[0].x - actors[actor].x) * (actors[0].x - actors[actor].x) + (actors[0].y - actors[actor].y) * (actors[0].y - actors[actor].y)) / 8;
                        if (scratch[2] > 0) {
                            bulletX[actor - 1] = (actors[0].x - actors[actor].x) / scratch[2];
                            bulletY[actor - 1] = (actors[0].y - actors[actor].y) / scratch[2];
                            return;
                        } else {
                            bounds[actor - 1] = 0;
                            return;
                        }
                    }
                    return;
                }
                // On every fourth step of the path, the enemy fires if its own shot slot is free.
                if (frameIndex[actor - 1] % 4 == 0 && shots[actor - 1].active == 0) {
                    spawnProjectile(actor);
                    return;
                }
                return;
            case 1:
                // Hitting the bottom or a side while charging reverses both velocity parts,
                // without moving that tick. Crossing above y 30 ends the charge and restarts the
                // path at step 0 from the current spot, so the loop's start point drifts.
                if (actors[actor].y + bulletY[actor - 1] > 100 || actors[actor].x + bulletX[actor - 1] < 5 || actors[actor].x + bulletX[actor - 1] > 107) {
                    bulletY[actor - 1] *= -1;
                    bulletX[actor - 1] *= -1;
                    return;
                } else if (actors[actor].y + bulletY[actor - 1] < 30) {
                    bounds[actor - 1] = 0;
                    return;
                } else {
                    actors[actor].x += bulletX[actor - 1];
                    actors[actor].y += bulletY[actor - 1];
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
        if (actors[1].x + bulletX[0] < 16 || actors[1].x + bulletX[0] > 108) {
            bulletX[0] *= -1;
        }
        if (actors[1].y + bulletY[0] < 32 || actors[1].y + bulletY[0] > 96) {
            bulletY[0] *= -1;
        }
        actors[1].x += bulletX[0];
        actors[1].y += bulletY[0];
        if (animPhase > 0) {
            switch (lastMode) {
                case 0:
                    lastMode = 1;
                    break;
                case 1:
                    lastMode = 0;
                    break;
            }
        }
        if (speeds[3] / actors[1].health > 1 && shots[0].active == 0 && chance(10)) {
            spawnProjectile(1);
        }
    }

    /**
     * Paints one step of a reward sequence picked by counters[0] on a white screen (16777215 is
     * 0xFFFFFF). The player is hidden from step 10 onward.
     */
    final void paintState() {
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
                // difficulty - difficulty / 4 equals difficulty for 0..3 and equals 3 for 4. Index
                // 3 is drawn once, plain, while the others go through drawSprite's
                // normal-plus-transformed pair. Each step lowers the sprite by 2 from 30 above the
                // player.
                if (difficulty - difficulty / 4 == 3) {
                    heartSprites[difficulty - difficulty / 4].drawNormal(graphics, originX + actors[0].x - 1 + animPhase, originY + actors[0].y - 30 + counters[0] * 2);
                    return;
                } else {
                    drawSprite(heartSprites[difficulty - difficulty / 4], originX + actors[0].x - 1 + animPhase, originY + actors[0].y - 30 + counters[0] * 2);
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
                // The caption is picked by difficulty, and difficulty 4 or higher also sets
                // stats[0] to 10.
                if (difficulty < 4) {
                    String[] names = {"\u9752\u9f99\u5fc3", "\u706b\u9f99\u5fc3", "\u6d77\u9f99\u5fc3"};
                    drawColoredText(graphics, originX + 56, originY - lineHeight + 107, names[difficulty], 16777215, 17);
                    return;
                } else {
                    drawColoredText(graphics, originX + 56, originY - lineHeight + 107, "\u8bc5\u5492\u89e3\u9664", 16777215, 17);
                    stats[0] = 10;
                    return;
                }
            case 12:
                pending = 0;
                switch (difficulty) {
                    case 0:
                        // Difficulty 0 marks unlocked[4] and hands off to scene 100 through
                        // setNextScene.
                        unlocked[4] = 1;
                        setNextScene(100);
                        break;
                    case 1:
                    case 2:
                        unlocked[4 + difficulty] = 1;
                        // When all three entries unlocked[4..6] are set, stats[0] becomes 6 before
                        // the level reloads.
                        if (unlocked[4] > 0 && unlocked[5] > 0 && unlocked[6] > 0) {
                            stats[0] = 6;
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
                resetPlayer();
                delay = 8;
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
    final void paintStatus() {
        drawScreen(10);
        drawHud();
        int[][] positions = {{28, 34, 43, 51}, {17, 25, 34, 41}};
        switch (counters[0]) {
            case 1:
            case 2:
            case 3:
            case 4:
                extraSprites[0].drawNormal(graphics, originX + positions[0][counters[0] - 1] - 6, originY + positions[1][counters[0] - 1] - 23);
                drawAt(positions[0][counters[0] - 1], positions[1][counters[0] - 1], 0);
                break;
            case 5:
                drawAt(positions[0][3], positions[1][3], 0);
                extraSprites[0].drawNormal(graphics, originX + 54, originY + 60);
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
     * and clears menuCursor[0] and flags[2].
     */
    final void paintCredits() {
        extraSprites[0].drawNormal(graphics, originX + 30, originY + 79 + animPhase * 2);
        itemSprites[3].drawNormal(graphics, originX + 31, originY + 85 + animPhase * 2);
        bulletSprites[2].drawNormal(graphics, originX + 31, originY + 85 + animPhase * 2);
        drawAt(32, 103, animPhase);
        drawColoredText(graphics, originX + 56, originY + 12, "\u4f01\u5212:\u5f20\u4e09", 16777215, 17);
        drawColoredText(graphics, originX + 56 + 0, originY + 12 + lineHeight + 0, "\u7a0b\u5e8f:\u5f20\u4e09", 16777215, 17);
        if (++counters[0] == 10) {
            counters[0] = 0;
            screenState = 2;
            menuCursor[0] = 0;
            flags[2] = 0;
        }
    }

    /**
     * Fires by weapon type unlocked[1]. Type 2 uses whichever of the two cursor slots is free.
     * Types 1 and 3 need ammo in playerStats[7] and then fall through to type 4's single slot 0.
     * Type 4 skips the ammo check, and spawnEffect does not charge it any ammo.
     */
    final void tryFire() {
        switch (unlocked[1]) {
            case 0:
                return;
            case 2:
                if (playerStats[7] > 0) {
                    scratch[3] = 0;
                    while (scratch[3] < 2) {
                        if (cursors[scratch[3]].active == 0) {
                            spawnEffect(scratch[3]);
                            return;
                        }
                        scratch[3]++;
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
                if (cursors[0].active == 0) {
                    spawnEffect(0);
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
    final void spawnEffect(int slot) {
        cursors[slot].active = 1;
        cursors[slot].type = unlocked[1];
        cursors[slot].x = actors[0].x;
        cursors[slot].y = actors[0].y;
        cursors[slot].direction = actors[0].direction;
        switch (cursors[slot].direction) {
            case 0:
                cursors[slot].x -= 8;
                cursors[slot].y -= 3;
                break;
            case 1:
                cursors[slot].x += 8;
                cursors[slot].y -= 3;
                break;
            case 2:
                cursors[slot].y -= 8;
                break;
            case 3:
                cursors[slot].y += 8;
                break;
        }
        if (unlocked[1] != 4) {
            playerStats[7]--;
        }
    }

    final void drawAt(int x, int y, int unused) {
        drawSpritePair(originX + x, originY + y);
    }

    byte mode = 0;
    /**
     * counters[0] is the step of the current staged sequence, counters[1] the scene queued by
     * setNextScene and counters[2] a companion value it resets to 0.
     */
    int counters[] = new int[3];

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
        scratch[0] = 0;
        actions[2] = 1;
        counters[1] = scene;
        counters[2] = 0;
        frameDelay = 300;
    }

    final void paintOptions() {
        drawScreen(10);
        drawHud();
        // The frame is 4.5 lines tall: (lineHeight << 2) + (lineHeight >> 1). A lineHeight of 12
        // gives 48 + 6 = 54, so the frame spans y 35..89.
        drawFrame(22, 35, 91, 35 + (lineHeight << 2) + (lineHeight >> 1));
        String[] names = {"\u7ee7\u7eed", "\u5e2e\u52a9", "\u8bbe\u7f6e", "\u9000\u51fa"};
        // The loop runs on the shared field index, which is left at 4 when it ends. The selected
        // entry is drawn in a colour other than white.
        for (index = 0; index < 4; index++) {
            drawColoredText(graphics, originX + 56, originY + 40 + index * lineHeight, names[index], menuCursor[0] == index ? 60924 : 16777215, 17);
        }
    }

    int step = 0;
    int slots[] = new int[4];
    int delay;
    Image[] images;

    Axis[] axes = new Axis[4];

    int score;
    int originY;

    SpriteImage[] ammoSprites;

    int difficulty;
    /**
     * Slot 0 is the player, and slots 1 and 2 are the enemies driven by the update methods.
     */
    Actor[] actors = new Actor[7];

    int timer;

    /**
     * On the first call, both 23-entry arrays are created. Later calls return at once for an index
     * whose image is already loaded.
     */
    final void loadMonsterImage(int index) {
        if (images == null) {
            images = new Image[23];
            animSprites = new SpriteImage[23];
        } else {
            if (images[index] != null) {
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
                    if (images[index] == null) {
                        // each image sits at an offset inside /m.png, preceded by its length as a big-endian int
                        resourceStream = getClass().getResourceAsStream("/m.png");
                        // Skips to the offset by reading one byte at a time, because the stream is
                        // opened anew for each image.
                        for (int skip = 0; skip < data[index][2]; skip++) {
                            resourceStream.read();
                        }
                        int b0 = resourceStream.read() & 255;
                        int b1 = (b0 << 24) | (resourceStream.read() & 255) << 16;
                        int b2 = b1 | (resourceStream.read() & 255) << 8;
                        int b3 = b2 | resourceStream.read() & 255;
                        byte[] data3 = new byte[b3];
                        resourceStream.read(data3, 0, data3.length);
                        images[index] = Image.createImage(data3, 0, data3.length);
                    }
                    animSprites[index] = SpriteImage.create(images[index], 0, 0, images[index].getWidth(), images[index].getHeight(), data[index][0], data[index][1]);
                    break;
            }
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
            // On failure only a message is printed, and images[index] stays null, so a later call
            // tries again.
            System.out.println(new StringBuffer().append(e).append(" isMonster").toString());
        }
    }

    SpriteImage[] bulletSprites;

    /**
     * Two effect slots, filled by spawnEffect; tryFire uses both only for weapon type 2.
     */
    Cursor[] cursors = new Cursor[2];

    byte matrix[][] = null;

    int originX;

    SpriteImage[] effectSprites;

    SpriteImage[] itemSprites;

    int pending;
    InputStream resourceStream;

    int lastMode;

    int timers[] = new int[3];

    int frame;

    /**
     * Shot slots: updateEnemy uses slot actor - 1, and the boss spread fills slots 0..2.
     */
    Marker[] shots = new Marker[6];

    SpriteImage[] animSprites;

    int screenState;

    int canvasWidth;

    /**
     * unlocked[1] is the current weapon type, and unlocked[4..6] record which rewards paintState
     * has granted.
     */
    int unlocked[] = new int[8];

    int[] stats = new int[12];

    SpriteImage[] arrowFrames;
    /**
     * Temporary values shared by several methods: scratch[2] holds charge step counts and
     * scratch[3] loop indexes.
     */
    int[] scratch = new int[5];

    SpriteImage[] bonusSprites;

    SpriteImage[] miscSprites;

    SpriteImage[] heartSprites;

    int actions[] = new int[3];

    SpriteImage[] extraSprites;

    int subState;

    String temp;

    /**
     * In MIDP the arguments are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    Font font = Font.getFont(0, 0, 8);

    /**
     * Field initializers run in the order they are written, so font must stay declared above this
     * line or getHeight would be called on null.
     */
    private final int lineHeight = font.getHeight();

    /**
     * Per-enemy mode: 0 follows the path or zig-zag, 1 charges along bulletX/bulletY.
     */
    int bounds[] = new int[]{0, 0};

    /**
     * Per-enemy position in updateEnemy's 16-step path, wrapping to 0.
     */
    int frameIndex[] = new int[]{0, 0};

    /**
     * playerStats[7] is the ammo that tryFire checks and spawnEffect spends.
     */
    int playerStats[] = new int[13];

    int menuCursor[] = new int[5];

    /**
     * Per-enemy vertical charge velocity, set when a charge starts and flipped on bounces.
     */
    int bulletY[] = new int[2];
    int screenHeight;
    /**
     * Pause length in milliseconds for pause(), changed by each sequence step.
     */
    int frameDelay;
    /**
     * Per-enemy horizontal charge velocity, paired with bulletY.
     */
    int bulletX[] = new int[2];
}
