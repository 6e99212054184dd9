import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;


import org.junit.Test;

/**
 * Damage and ailments, pickups, treasure spots, doors, switches and gates.
 * Deterministic: the game's Random fields (random for chance, rangeRandom for randomRange) get
 * seeds, or a Phone.Fixed stream; the phases that the ended thread would step start at 0 and
 * frame() steps them as run() does.
 */
public class FieldObjectsTest
{
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, K1 = 49;

    private static Field field(String name) throws Exception
    {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static final String[] PHASES = {"animPhase", "cyclePhase", "blinkPhase"};
    private static final int[] PERIODS = {2, 3, 6};

    /** One frame as the game thread makes it: step the phases, then paint. */
    private static void frame(GameCanvas c) throws Exception
    {
        for(int i = 0; i < 3; i++)
        {
            field(PHASES[i]).setInt(c, (field(PHASES[i]).getInt(c) + 1) % PERIODS[i]);
        }
        Phone.paint(c);
    }

    private static void frames(GameCanvas c, int n) throws Exception
    {
        for(int i = 0; i < n; i++)
        {
            frame(c);
        }
    }

    /** Starts the game and continues the save record, up to the field. */
    private static GameCanvas play(int[] record) throws Exception
    {
        GameCanvas c = Phone.game(record);
        for(int i = 0; i < 3; i++)
        {
            field(PHASES[i]).setInt(c, 0);
        }
        Phone.rig(c, "random", new Random(1));
        Phone.rig(c, "rangeRandom", new Random(2));
        while(c.screenState != 2)
        {
            frame(c);
        }
        Phone.press(c, FIRE); // Continue
        frame(c);
        assertEquals(200, c.subState);
        return c;
    }

    private static boolean at(GameCanvas c, int screen, int row, int col)
    {
        return c.screenIndex == screen && c.actors[0].x == 16 * col + 8 && c.actors[0].y == 16 * row + 8;
    }

    /** Holds the key until the hero stands still in [row][col] of the screen (at most 80 frames). */
    private static void walk(GameCanvas c, int key, int screen, int row, int col) throws Exception
    {
        if(at(c, screen, row, col))
        {
            return;
        }
        int steps = 0;
        Phone.keyPressed(c, key);
        do
        {
            frame(c);
        }
        while(!(at(c, screen, row, col) && c.actions[0] == 0) && ++steps < 80);
        Phone.keyReleased(c, key);
        assertTrue("hero at " + c.screenIndex + " " + c.actors[0].x + "," + c.actors[0].y, at(c, screen, row, col));
    }

    /** Holds the key for n frames. */
    private static void hold(GameCanvas c, int key, int n) throws Exception
    {
        Phone.keyPressed(c, key);
        frames(c, n);
        Phone.keyReleased(c, key);
    }

    // Switches: map 1's switch on screen 8 opens the gate on screen 11, and the save keeps it.
    @Test
    public void switchOpensItsGateAndTheSaveKeepsIt() throws Exception
    {
        int[] record = Phone.record(1, 8, 4, 3, 20);
        record[21] = 1; // one save item (item 5)
        record[22] |= 6; // ... on key 1
        GameCanvas c = play(record);
        Phone.keyPressed(c, UP);
        int box = Phone.pixel(Phone.paint(c), 60, 48);
        Phone.keyReleased(c, UP);
        assertEquals(0xffe000, box); // 已打开 in a frame
        assertEquals(1, c.openedFlags[0]);
        assertEquals(200, c.subState);
        assertEquals(72, c.actors[0].y);
        Phone.press(c, K1);
        frame(c);
        int[] saved = Phone.stored();
        assertEquals(1, saved[24]);

        c = play(saved);
        assertEquals(1, c.openedFlags[0]);
        walk(c, RIGHT, 11, 4, 5);
    }

    // Gates: the gates of maps 2 and 4 open with their own switch's flag; without it a gate
    // blocks.
    @Test
    public void eachGateOpensOnlyWithItsSwitch() throws Exception
    {
        GameCanvas c = play(Phone.record(1, 11, 4, 2, 20));
        hold(c, RIGHT, 4);
        assertTrue(at(c, 11, 4, 2));
        int[][] pairs = {{2, 10, 22}, {4, 17, 23}};
        for(int i = 0; i < 2; i++)
        {
            c = play(Phone.record(pairs[i][0], pairs[i][1], 4, 3, 20));
            hold(c, UP, 1);
            int[] record = Phone.record(pairs[i][0], pairs[i][2], 4, 2, 20);
            for(int k = 0; k < 10; k++)
            {
                record[24] |= c.openedFlags[k] << k;
            }
            assertEquals(i == 0 ? 1 << 2 : 1 << 9, record[24]);
            c = play(record);
            walk(c, RIGHT, pairs[i][2], 4, 4);
        }
    }

    // Damage: an enemy's touch takes hp, gives brief invulnerability and (chance passing) slows
    // the hero: steps take 8 frames until the slow wears off after 200 frames.
    @Test
    public void enemyTouchHurtsAndSlowsUntilItWearsOff() throws Exception
    {
        GameCanvas c = play(Phone.record(0, 37, 6, 6, 1));
        Phone.rig(c, "random", new Phone.Fixed(0)); // every chance() passes
        hold(c, RIGHT, 1);
        for(int i = 0; i < 80 && c.actors[0].hp == 20; i++)
        {
            frame(c);
        }
        int hp = c.actors[0].hp;
        assertTrue("hp " + hp, hp >= 17 && hp <= 19); // 3 - randomRange(0, 3)
        assertTrue(c.actors[0].state > 0);
        assertEquals(2, c.playerStats[11]);
        assertEquals(2, c.heroSpeed);
        frame(c);
        assertEquals(hp, c.actors[0].hp);

        hold(c, LEFT, 1);
        assertTrue(at(c, 37, 6, 6));
        hold(c, LEFT, 8);
        assertTrue(at(c, 37, 6, 5));
        while(c.idleTicks < 200)
        {
            assertEquals(2, c.playerStats[11]);
            frame(c);
        }
        frame(c);
        assertEquals(0, c.playerStats[11]);
        assertEquals(8, c.heroSpeed);
        hold(c, LEFT, 2);
        assertTrue(at(c, 37, 6, 4));
    }

    // Damage: a kind-3 enemy's shot takes two thirds of a touch and poisons; poison drains
    // level / 10 hp every third frame.
    @Test
    public void shotPoisonsAndPoisonDrains() throws Exception
    {
        GameCanvas c = play(Phone.record(2, 41, 3, 0, 10));
        Phone.rig(c, "random", new Phone.Fixed(0)); // the walkers fire
        frame(c);
        Phone.rig(c, "random", new Phone.Fixed(99)); // no more shots, no cure, no spawn
        int hp = c.actors[0].hp;
        for(int i = 0; i < 30 && c.actors[0].hp == hp; i++)
        {
            frame(c);
        }
        int lost = hp - c.actors[0].hp;
        assertTrue("lost " + lost, lost >= 12 && lost <= 16); // (30 - randomRange(5, 12)) * 2 / 3
        assertEquals(5, c.playerStats[11]);
        walk(c, UP, 35, 6, 0);
        assertEquals(0, c.startCell[0]);
        hp = c.actors[0].hp;
        frames(c, 3);
        assertEquals(hp - 1, c.actors[0].hp);
        frames(c, 3);
        assertEquals(hp - 2, c.actors[0].hp);
    }

    // Traps: the spike (cell 27) is harmless until chance() arms it; armed (31..51) it takes
    // 20 hp, and after 51 it is 27 again.
    @Test
    public void armedSpikeTakesTwentyHp() throws Exception
    {
        GameCanvas c = play(Phone.record(0, 31, 6, 1, 3));
        Phone.rig(c, "random", new Phone.Fixed(99)); // chance() fails
        walk(c, UP, 31, 5, 1);
        frames(c, 10);
        assertEquals(40, c.actors[0].hp);
        assertEquals(27, c.cellTypes[5][1]);
        Phone.rig(c, "random", new Phone.Fixed(0));
        frame(c);
        assertEquals(31, c.cellTypes[5][1]);
        Phone.rig(c, "random", new Phone.Fixed(99));
        frame(c);
        assertEquals(20, c.actors[0].hp);
        walk(c, DOWN, 31, 6, 1);
        frames(c, 4);
        assertEquals(27, c.cellTypes[5][1]);
        assertEquals(20, c.actors[0].hp);
    }

    // Pots: three sword swings facing the pot (cell 24) make it a coin (24, 34, 44, 54);
    // walking into the coin gives money + 1 and leaves a solid cell.
    @Test
    public void potBreaksInThreeSwingsIntoACoin() throws Exception
    {
        int[] record = Phone.record(0, 31, 3, 5, 3);
        record[3] = 10; // money
        GameCanvas c = play(record);
        swing(c); // facing down: no effect
        assertEquals(24, c.cellTypes[2][5]);
        hold(c, UP, 1);
        assertTrue(at(c, 31, 3, 5));
        for(int i = 0; i < 3; i++)
        {
            assertEquals(24 + 10 * i, c.cellTypes[2][5]);
            swing(c);
        }
        assertEquals(54, c.cellTypes[2][5]);
        assertEquals(10, c.playerStats[5]);
        hold(c, UP, 4);
        assertEquals(11, c.playerStats[5]);
        assertEquals(1, c.cellTypes[2][5]);
        assertTrue(at(c, 31, 3, 5));
    }

    /** FIRE, then the three frames of the swing. */
    private static void swing(GameCanvas c) throws Exception
    {
        Phone.press(c, FIRE);
        frames(c, 3);
    }

    // Treasure: the spot (cell 23) shows an item from step 13 of the day clock (13 x 30 frames);
    // walking into it takes the item (207: money + 1) and the spot is empty again.
    @Test
    public void treasureSpotGivesItsItemFromStep13() throws Exception
    {
        int[] record = Phone.record(0, 31, 3, 1, 3);
        record[3] = 10;
        GameCanvas c = play(record);
        Phone.rig(c, "rangeRandom", new Phone.Fixed(0)); // randomItemType() gives 207
        hold(c, UP, 1);
        assertEquals(10, c.playerStats[5]);
        while(c.fieldClock[0] < 13)
        {
            frame(c);
        }
        assertEquals(207, c.currentSlots[0].kind);
        hold(c, UP, 1);
        assertEquals(11, c.playerStats[5]);
        assertEquals(23, c.currentSlots[0].kind);
        assertTrue(at(c, 31, 3, 1));
    }

    // Pickups: what each item gives (208 key, 209 arrows + 10 up to 999, 210 stone, 200 item 0),
    // and an item not taken by step 16 is gone.
    @Test
    public void treasureItemsAndTheirEndAtStep16() throws Exception
    {
        int[] record = Phone.record(0, 31, 3, 1, 3);
        record[5] = 995; // arrows
        GameCanvas c = play(record);
        hold(c, UP, 1);
        int[][] rolls = {{8, 208}, {1, 209}, {10, 210}, {22, 200}};
        for(int i = 0; i < 4; i++)
        {
            Phone.rig(c, "rangeRandom", new Phone.Fixed(rolls[i][0]));
            assertEquals(rolls[i][1], clock(c, 13));
            hold(c, UP, 1);
        }
        Phone.rig(c, "rangeRandom", new Phone.Fixed(0));
        assertEquals(207, clock(c, 13));
        assertEquals(23, clock(c, 16));
        hold(c, UP, 1);
        assertEquals(1, c.playerStats[6]);
        assertEquals(999, c.playerStats[7]);
        assertEquals(1, c.itemCounts[20]);
        assertEquals(1, c.itemCounts[13]);
        assertEquals(0, c.playerStats[5]);
    }

    /** Sets the day clock to the last frame before the step, runs it; gives the spot's kind. */
    private static int clock(GameCanvas c, int step) throws Exception
    {
        c.fieldClock[0] = step - 1;
        c.fieldClock[1] = 29;
        frame(c);
        return c.currentSlots[0].kind;
    }

    // Doors: facing the door (cell 25) with a key opens it for one key; the hero walks on.
    // Back on the screen the door is shut again, and without a key it blocks.
    @Test
    public void keyOpensTheDoorUntilTheScreenReloads() throws Exception
    {
        int[] record = Phone.record(0, 31, 6, 5, 3);
        record[4] = 1; // keys
        GameCanvas c = play(record);
        walk(c, UP, 31, 5, 5);
        assertEquals(0, c.playerStats[6]);
        assertEquals(0, c.cellTypes[5][5]);
        walk(c, DOWN, 37, 1, 5);
        walk(c, UP, 31, 6, 5);
        assertEquals(25, c.cellTypes[5][5]);
        hold(c, UP, 4);
        assertTrue(at(c, 31, 6, 5));
    }

    // Drops: killed enemies drop (chance(50)) a key 70, arrows 71 or a coin 54, by
    // randomRange(0, 5); stepping on a drop takes it: keys + 1, arrows + 10, money + 1.
    @Test
    public void enemyDropsAreTakenBySteppingOnThem() throws Exception
    {
        GameCanvas c = play(Phone.record(0, 37, 6, 6, 60)); // one swing kills
        Phone.rig(c, "random", new Phone.Fixed(0));
        Phone.rig(c, "rangeRandom", new Phone.Fixed(0));
        hold(c, RIGHT, 1); // to screen 38, 4 enemies
        killUntil(c, 1); // drop 70
        killUntil(c, 2); // drop 71
        walk(c, UP, 38, 5, 0);
        killUntil(c, 4); // drops 54
        int[] count = new int[3];
        int n = c.slotCount;
        for(int i = 0; i < n; i++)
        {
            int kind = c.currentSlots[i].kind; // only drops on this screen
            count[kind == 54 ? 0 : kind - 69]++;
        }
        for(int i = 0; i < n; i++)
        {
            int row = c.currentSlots[i].row, col = c.currentSlots[i].col;
            if(c.currentSlots[i].kind > 0)
            {
                walk(c, c.actors[0].x >> 4 > col ? LEFT : RIGHT, 38, c.actors[0].y >> 4, col);
                walk(c, c.actors[0].y >> 4 > row ? UP : DOWN, 38, row, col);
                assertEquals(0, c.currentSlots[i].kind);
            }
        }
        assertTrue(count[0] > 0 && count[1] > 0 && count[2] > 0);
        assertEquals(count[0], c.playerStats[5]);
        assertEquals(count[1], c.playerStats[6]);
        assertEquals(10 * count[2], c.playerStats[7]);
    }

    /** Swings until kills enemies are dead; after each kill randomRange gives min + kills - 1. */
    private static void killUntil(GameCanvas c, int kills) throws Exception
    {
        int dead = 0;
        for(int i = 0; i < 100 && dead < kills; i++)
        {
            if(c.actions[1] == 0)
            {
                Phone.press(c, FIRE);
            }
            frame(c);
            dead = 0;
            for(int e = 1; e <= c.startCell[0]; e++)
            {
                dead += c.actors[e].hp <= 0 ? 1 : 0;
            }
            Phone.rig(c, "rangeRandom", new Phone.Fixed(Math.min(dead, 2)));
        }
        assertEquals(kills, dead);
    }
}
