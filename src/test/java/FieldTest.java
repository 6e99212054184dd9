import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The field: walking with the HUD, crossing screens, passages and the portal,
 * warp cells, the sword and the bow. Enemies are placed by spawnEnemies at random, so the tests
 * that fight put their own enemy into actors[1] (with startCell[0] = 1, so it is the only one
 * the frames update); walkers (type 1) step only when the ended thread left animPhase at 1, and
 * every check allows for that.
 */
public class FieldTest
{
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, KEY3 = 51;

    /** New game: title, FIRE on New game, FIRE through the story text, until the field. */
    private static GameCanvas newGame() throws Exception
    {
        GameCanvas c = Phone.title(null);
        Phone.paint(c);
        for(int i = 0; i < 60 && c.screenState != 10; i++)
        {
            Phone.key(c, FIRE);
        }
        Phone.paint(c);
        assertEquals(200, c.subState);
        return c;
    }

    /**
     * Phone.record with story step story0. r[2 + i] is resetGame's saveBlock[i]: r[5] arrows, r[11]
     * storySteps[0..3] (a nibble each, from the top), r[14..15] item levels (5 bits each), r[22]
     * equipment[0..3].
     */
    private static int[] save(int area, int screen, int col, int row, int level, int story0)
    {
        int[] r = Phone.record(area, screen, row, col, level);
        r[11] = story0 << 12;
        return r;
    }

    /** Continue on the title with the record in the store, into the field. */
    private static GameCanvas continued(int[] record) throws Exception
    {
        GameCanvas c = Phone.title(record);
        Phone.paint(c);
        Phone.key(c, FIRE);
        assertEquals(200, c.subState);
        return c;
    }

    /** The new game's spot (screen 36, cell [6][3]) at level 1, through Continue: no story text. */
    private static GameCanvas atStart() throws Exception
    {
        return continued(save(0, 36, 3, 6, 1, 0));
    }

    /** Sends away the enemies that spawnEnemies placed at random on the screen just loaded. */
    private static void noEnemies(GameCanvas c)
    {
        c.startCell[0] = 0;
    }

    /** Paints until subState is reached (at most 40 frames). */
    private static void until(GameCanvas c, int subState) throws Exception
    {
        for(int i = 0; i < 40 && c.subState != subState; i++)
        {
            Phone.paint(c);
        }
        assertEquals(subState, c.subState);
    }

    private static void enemy(GameCanvas c, int kind, int x, int y, int hp)
    {
        GameCanvas.Actor a = c.actors[1];
        a.kind = kind;
        a.x = x;
        a.y = y;
        a.hp = hp;
        a.state = 1;
        a.timer = 0;
        a.direction = kind == 16 ? -1 : 0;
        c.startCell[0] = 1;
    }

    /** FIRE, then the three frames of the swing. */
    private static void swing(GameCanvas c) throws Exception
    {
        Phone.press(c, FIRE);
        Phone.frames(c, 4);
    }

    private static void assertAt(GameCanvas c, int x, int y)
    {
        assertEquals(x, c.actors[0].x);
        assertEquals(y, c.actors[0].y);
    }

    @Test
    public void walkStepsACellAPressStopsAtWallsAndDrawsTheHud() throws Exception
    {
        GameCanvas c = newGame();
        Phone.hold(c, UP, 4);
        assertAt(c, 56, 72);
        assertEquals(2, c.actors[0].direction);
        Phone.hold(c, LEFT, 8);
        // column 0 of screen 36 is wall: two steps, then the hero only faces it
        assertAt(c, 24, 72);
        assertEquals(0, c.actors[0].direction);
        c.actors[0].hp = 10;
        c.playerStats[4] = 5;
        Image hud = Phone.paint(c);
        // hp 10 of 20 and exp 5 of 20: 10 red pixels and 4 blue ones from x 20, grey after
        assertEquals(0xff0000, Phone.pixel(hud, 29, 115));
        assertEquals(0x848284, Phone.pixel(hud, 30, 115));
        assertEquals(0x00a0ff, Phone.pixel(hud, 23, 121));
        assertEquals(0x848284, Phone.pixel(hud, 24, 121));
    }

    @Test
    public void crossingToANeighbourAndBackBringsItsEntitiesBack() throws Exception
    {
        GameCanvas c = atStart();
        Phone.hold(c, RIGHT, 7);
        assertEquals(37, c.screenIndex);
        assertAt(c, 8, 104);
        assertEquals(4, c.slotCount);
        Phone.hold(c, LEFT, 1);
        assertEquals(36, c.screenIndex);
        assertAt(c, 104, 104);
        Phone.hold(c, RIGHT, 1);
        assertEquals(37, c.screenIndex);
        // markTile skips the NPC of a screen met again: only the kept list brings it back
        assertEquals(4, c.slotCount);
        assertEquals(61, c.currentSlots[0].kind);
        // five steps up column 0, then the sixth press crosses (row 0 there is floor)
        Phone.hold(c, UP, 11);
        assertEquals(31, c.screenIndex);
        assertAt(c, 8, 104);
        Phone.hold(c, DOWN, 1);
        assertEquals(37, c.screenIndex);
        assertAt(c, 8, 24);
        assertEquals(4, c.slotCount);
        assertEquals(61, c.currentSlots[0].kind);
    }

    @Test
    public void passageAndPortalCarryTheHeroBetweenAreas() throws Exception
    {
        // map 0 screen 5, below the byte-55 passage, story step 7
        GameCanvas c = continued(save(0, 5, 4, 4, 99, 7));
        noEnemies(c);
        Phone.hold(c, UP, 1);
        assertEquals(110, c.subState);
        until(c, 200);
        assertEquals(3, c.areaIndex);
        assertEquals(5, c.screenIndex);
        assertAt(c, 72, 72);
        assertEquals(3, c.actors[0].direction);
        noEnemies(c);
        Phone.hold(c, LEFT, 4);
        // the portal (byte 56) is below: to the sky city and back, on the same spot
        Phone.hold(c, DOWN, 1);
        assertEquals(112, c.subState);
        until(c, 200);
        assertEquals(4, c.areaIndex);
        assertAt(c, 40, 72);
        noEnemies(c);
        Phone.hold(c, DOWN, 1);
        until(c, 200);
        assertEquals(3, c.areaIndex);
        noEnemies(c);
        Phone.hold(c, RIGHT, 4);
        Phone.hold(c, UP, 1);
        until(c, 200);
        assertEquals(0, c.areaIndex);
        assertEquals(5, c.screenIndex);
        assertAt(c, 72, 72);
    }

    @Test
    public void passagesStayShutUntilTheirStoryStep() throws Exception
    {
        // screen, col, row of the cell below the passage, storySteps[0], storySteps[2], area behind it or
        // -1 for shut (byte 55 open at storySteps[0] 7 is the test above)
        int[][] passages = {{21, 3, 4, 3, 0, -1}, {21, 3, 4, 4, 0, 1}, {41, 2, 6, 0, 1, -1},
                {41, 2, 6, 0, 2, 2}, {5, 4, 4, 6, 0, -1}};
        for(int[] p : passages)
        {
            int[] record = save(0, p[0], p[1], p[2], 99, p[3]);
            record[11] |= p[4] << 4;
            GameCanvas c = continued(record);
            Phone.hold(c, UP, 1);
            if(p[5] < 0)
            {
                Phone.paint(c);
                assertEquals(200, c.subState);
                assertEquals(0, c.areaIndex);
                assertAt(c, p[1] * 16 + 8, p[2] * 16 + 8);
            } else
            {
                until(c, 200);
                assertEquals(p[5], c.areaIndex);
                assertEquals(p[0], c.screenIndex);
            }
        }
    }

    @Test
    public void warpCellWaitsForTheCoolDownThenMovesTheHero() throws Exception
    {
        GameCanvas c = atStart();
        // three steps, the crossing to 37 [6][0], one step to [6][1]
        Phone.hold(c, RIGHT, 9);
        // screen 37 [5][1] holds byte 101: warp 11 of area 0, to screen 21
        Phone.hold(c, UP, 2);
        assertAt(c, 24, 88);
        Phone.paint(c);
        assertTrue(c.startCell[1] > 0);
        assertEquals(200, c.subState);
        until(c, 201);
        until(c, 200);
        assertEquals(21, c.screenIndex);
        assertAt(c, 24, 88);
    }

    @Test
    public void swordKillsAnEnemyForExperienceLevelAndDrops() throws Exception
    {
        GameCanvas c = atStart();
        Phone.hold(c, RIGHT, 2);
        // a type-1 walker with its spawn hp, level/2 + 30, one cell right of the hero
        enemy(c, 1, 88, 104, 30);
        c.playerStats[4] = 18;
        for(int i = 0; i < 6; i++)
        {
            assertEquals(30 - 5 * i, c.actors[1].hp);
            swing(c);
        }
        assertTrue(c.actors[1].hp <= 0);
        assertEquals(1, c.playerStats[9]);
        // 18 + 2 reaches the threshold 20: level 2, hp 30, exp back to 0, next at 21
        assertEquals(2, c.playerStats[0]);
        assertEquals(30, c.actors[0].hp);
        assertEquals(0, c.playerStats[4]);
        assertEquals(21, c.playerStats[12]);
        // half the kills leave a drop on the enemy's cell
        for(int i = 0; i < 40 && c.slotCount == 0; i++)
        {
            enemy(c, 1, 88, 104, 1);
            swing(c);
        }
        int drop = c.currentSlots[0].kind;
        assertTrue(drop == 54 || drop == 70 || drop == 71);
        assertEquals(6, c.currentSlots[0].row);
        assertTrue(c.currentSlots[0].col == 5 || c.currentSlots[0].col == 6);
    }

    @Test
    public void swordHitsAnEnemyBelowTheHero() throws Exception
    {
        GameCanvas c = atStart();
        Phone.hold(c, UP, 4);
        Phone.hold(c, DOWN, 2);
        assertAt(c, 56, 88);
        // updateFrame's second enemy loop is the one that reaches enemies lower than the hero
        enemy(c, 1, 56, 104, 30);
        swing(c);
        assertEquals(25, c.actors[1].hp);
    }

    @Test
    public void killingATypeSixteenEnemyGivesItsExperience() throws Exception
    {
        // area 3, screen 5, level 40: type 16 is worth monsterStatTable[15][1] + area = 8
        GameCanvas c = continued(save(3, 5, 4, 4, 40, 7));
        noEnemies(c);
        Phone.hold(c, LEFT, 2);
        // hp 1, so that one swing kills it
        enemy(c, 16, 40, 72, 1);
        swing(c);
        assertEquals(8, c.playerStats[4]);
        assertEquals(1, c.playerStats[9]);
    }

    @Test
    public void bowShootsWithKeyThreeWhileArrowsLast() throws Exception
    {
        // bow 5 owned (itemCounts[5] = 1) and equipped (equipment[1] = 1), one arrow
        int[] record = save(0, 36, 3, 6, 1, 0);
        record[15] = 1;
        record[22] |= 1 << 8;
        record[5] = 1;
        GameCanvas c = continued(record);
        Phone.hold(c, RIGHT, 2);
        enemy(c, 1, 104, 104, 30);
        Phone.press(c, KEY3);
        assertEquals(0, c.playerStats[7]);
        assertEquals(1, c.heroShots[0].active);
        Phone.frames(c, 2);
        // arrow kind 1 * bow level 1 * 2 + level 1
        assertEquals(27, c.actors[1].hp);
        assertEquals(0, c.heroShots[0].active);
        Phone.key(c, KEY3);
        assertEquals(0, c.heroShots[0].active);
        assertEquals(0, c.playerStats[7]);
    }
}
