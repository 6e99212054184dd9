import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * NPC dialogs and side quests, the main quest, the dragon stages and the ending.
 * Each test continues a save record (layout of buildSaveData(1)) and plays with keys and paints.
 * Both Random fields get fixed seeds before the game leaves the title.
 */
public class StoryTest
{
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** A save record: steps = saveBlock[9], storySteps[0..3] one nibble each from the top. */
    private static int[] record(int area, int screen, int row, int col, int steps, int hearts, int level,
            int money)
    {
        int[] r = Phone.record(area, screen, row, col, level);
        r[3] = money;
        r[11] = steps;
        r[23] = hearts; // equipment[4..6] in bits 0..2
        return r;
    }

    /** Continues the record from the title, with seeded randomness, up to the first field frame. */
    private static GameCanvas play(int[] record) throws Exception
    {
        GameCanvas c = Phone.title(record);
        Phone.rig(c, "random", new Random(1));
        Phone.rig(c, "rangeRandom", new Random(2));
        Phone.key(c, FIRE);
        assertEquals(10, c.screenState);
        assertEquals(200, c.subState);
        return c;
    }

    /** Holds the key for the given number of cells (a screen crossing counts as one). */
    private static void walk(GameCanvas c, int key, int cells) throws Exception
    {
        Phone.keyPressed(c, key);
        for (int i = 0; i < cells; i++)
        {
            Phone.paint(c);
            for (int j = 0; j < 8 && c.actions[0] > 0; j++)
            {
                Phone.paint(c);
            }
        }
        Phone.keyReleased(c, key);
    }

    /** One press toward a cell and one frame: an NPC there opens its dialog. */
    private static void face(GameCanvas c, int key) throws Exception
    {
        Phone.hold(c, key, 1);
    }

    /** Checks n dialog pages, /d entries first.., each turned by one key press and a frame. */
    private static void pages(GameCanvas c, int first, int n, int key) throws Exception
    {
        for (int page = 0; page < n; page++)
        {
            assertEquals(202, c.subState);
            assertEquals("d" + (first + page), c.cachedText);
            Phone.key(c, key);
        }
    }

    /** Paints a story text screen to its end and checks it showed /s entries first..last. */
    private static void story(GameCanvas c, int state, int first, int last) throws Exception
    {
        assertEquals(state, c.screenState);
        int next = first;
        for (int i = 0; i < 30 && c.screenState == state; i++)
        {
            Phone.paint(c);
            next += c.cachedText.equals("s" + next) ? 1 : 0;
        }
        assertEquals(last + 1, next);
        assertEquals(10, c.screenState);
    }

    /** Paints the boss countdown: the boss at counts 7..4, its name box at 3..0, then the fight. */
    private static void countdown(GameCanvas c, int kind) throws Exception
    {
        assertEquals(150, c.subState);
        assertEquals(kind, c.actors[1].kind);
        assertEquals(1, c.specialStage);
        for (int count = 7; count >= 0; count--)
        {
            assertEquals(count, c.counters[0]);
            int box = Phone.pixel(Phone.paint(c), c.originX + 30, c.originY + 55);
            assertEquals(count < 4, box == 0x000080);
        }
    }

    /** FIRE each frame until the stage flashes white into the heart (or a dialog). */
    private static void fight(GameCanvas c) throws Exception
    {
        for (int i = 0; i < 300 && c.subState == 200; i++)
        {
            Phone.key(c, FIRE);
        }
        assertTrue(c.actors[0].hp > 0);
    }

    /** The heart: white frames, the caption box at step 11, the reward at step 12. */
    private static void heart(GameCanvas c) throws Exception
    {
        assertEquals(152, c.subState);
        for (int step = 1; step <= 11; step++)
        {
            int white = Phone.pixel(Phone.paint(c), 2, 2);
            assertEquals(0xffffff, white);
        }
        assertEquals(0x000080, Phone.pixel(Phone.paint(c), 20, 90));
        Phone.paint(c);
        assertEquals(0, c.specialStage);
        assertEquals(c.playerStats[1], c.actors[0].hp);
    }

    @Test
    public void npcPagesTurnByKeysAndSideQuestBChargesForTheSeaPassage() throws Exception
    {
        // Screen 41 of area 0, below NPC 64, story step 4, the fire heart kept, 150 money.
        GameCanvas c = play(record(0, 41, 6, 4, 0x4000, 2, 1, 150));
        face(c, UP);
        pages(c, 30, 1, FIRE);
        pages(c, 31, 1, 49);
        assertEquals(1, c.storySteps[2]);
        pages(c, 33, 3, UP);
        assertEquals(200, c.subState);
        assertEquals(2, c.storySteps[2]);
        assertEquals(50, c.playerStats[5]);
        walk(c, LEFT, 2);
        face(c, UP);
        assertEquals(110, c.subState);
        Phone.frames(c, 7);
        assertEquals(200, c.subState);
        assertEquals(2, c.areaIndex);
    }

    @Test
    public void sideQuestBWithoutTheMoneyKeepsThePassageShut() throws Exception
    {
        GameCanvas c = play(record(0, 41, 6, 4, 0x4000, 2, 1, 99));
        face(c, UP);
        pages(c, 30, 2, FIRE);
        pages(c, 32, 1, FIRE);
        assertEquals(0, c.storySteps[2]);
        assertEquals(99, c.playerStats[5]);
        walk(c, LEFT, 2);
        face(c, UP);
        assertEquals(200, c.subState);
        assertEquals(0, c.areaIndex);
    }

    @Test
    public void sideQuestAMovesTheNpcSendsTheStrangerAwayAndPaysFifty() throws Exception
    {
        // Screen 37, below NPC 61, story step 1.
        GameCanvas c = play(record(0, 37, 4, 4, 0x1000, 0, 20, 10));
        face(c, UP);
        pages(c, 13, 3, FIRE);
        assertEquals(1, c.storySteps[1]);
        assertEquals(61, c.cellTypes[2][4]);
        assertEquals(0, c.cellTypes[3][4]);
        // Up through 31 to 25, then right through 26 to the stranger on 27.
        walk(c, LEFT, 1);
        walk(c, UP, 13);
        walk(c, RIGHT, 15);
        assertEquals(27, c.screenIndex);
        face(c, RIGHT);
        pages(c, 22, 6, FIRE);
        assertEquals(2, c.storySteps[1]);
        assertEquals(0, c.cellTypes[3][5]);
        walk(c, LEFT, 15);
        walk(c, DOWN, 12);
        walk(c, RIGHT, 1);
        assertEquals(37, c.screenIndex);
        face(c, UP);
        pages(c, 17, 5, FIRE);
        assertEquals(3, c.storySteps[1]);
        assertEquals(60, c.playerStats[5]);
    }

    @Test
    public void scene66PicksOneOfFourReplyPairsPerTalk() throws Exception
    {
        // Screen 30 below the scene cell (byte 61), step 5, the fire heart kept: four replies.
        GameCanvas c = play(record(0, 30, 4, 5, 0x5000, 2, 1, 0));
        int seen = 0;
        for (int talk = 0; talk < 4; talk++)
        {
            face(c, UP);
            int first = Integer.parseInt(c.cachedText.substring(1));
            assertTrue(first >= 120 && first <= 126 && first % 2 == 0);
            pages(c, first, 2, FIRE);
            assertEquals(200, c.subState);
            seen |= 1 << (first - 120) / 2;
        }
        assertTrue(Integer.bitCount(seen) > 1);
    }

    @Test
    public void mainQuestRunsFromTheFirstNpcThroughTheGreenDragonToStepFour() throws Exception
    {
        // Screen 13, below NPC 60, story step 0.
        GameCanvas c = play(record(0, 13, 4, 3, 0x0000, 0, 200, 0));
        face(c, UP);
        pages(c, 2, 9, FIRE);
        assertEquals(1, c.storySteps[0]);
        story(c, 101, 23, 32);
        assertEquals(31, c.screenIndex);
        // Down into 37 onto the warp to screen 2, below NPC 67.
        walk(c, DOWN, 7);
        Phone.frames(c, 30);
        assertEquals(2, c.screenIndex);
        face(c, UP);
        pages(c, 37, 3, FIRE);
        assertEquals(2, c.storySteps[0]);
        countdown(c, 20);
        fight(c);
        heart(c);
        assertEquals(1, c.equipment[4]);
        Phone.paint(c);
        pages(c, 40, 5, FIRE);
        assertEquals(3, c.storySteps[0]);
        story(c, 102, 33, 44);
        assertEquals(36, c.screenIndex);
        assertEquals(56, c.actors[0].x);
        assertEquals(24, c.actors[0].y);
        Phone.paint(c);
        pages(c, 45, 6, FIRE);
        assertEquals(4, c.storySteps[0]);
        assertEquals(200, c.subState);
    }

    @Test
    public void fireDragonGivesTheLastHeartAndNpc65TakesTheStoryToSeven() throws Exception
    {
        // Screen 21 of area 0 below the passage, step 4, the green and sea hearts kept.
        GameCanvas c = play(record(0, 21, 4, 3, 0x4000, 5, 200, 0));
        face(c, UP);
        Phone.frames(c, 7);
        assertEquals(1, c.areaIndex);
        walk(c, DOWN, 5);
        walk(c, RIGHT, 1);
        face(c, RIGHT);
        pages(c, 56, 12, FIRE);
        assertEquals(5, c.storySteps[0]);
        // Back up to 21 and right onto the trigger on 22.
        walk(c, LEFT, 1);
        walk(c, UP, 5);
        walk(c, RIGHT, 7);
        Phone.paint(c);
        countdown(c, 21);
        walk(c, UP, 1);
        fight(c);
        heart(c);
        assertEquals(1, c.equipment[5]);
        assertEquals(6, c.storySteps[0]);
        assertEquals(200, c.subState);
        // Left along row 3 to 21 (past the passage's column), then down to 27.
        walk(c, LEFT, 6);
        walk(c, DOWN, 6);
        assertEquals(27, c.screenIndex);
        face(c, RIGHT);
        pages(c, 70, 16, FIRE);
        assertEquals(0, c.cellTypes[3][5]);
        pages(c, 86, 2, FIRE);
        assertEquals(7, c.storySteps[0]);
    }

    @Test
    public void seaDragonStageEndsOnlyWhenBothDragonsAreDown() throws Exception
    {
        GameCanvas c = play(record(2, 41, 6, 2, 0x5000, 3, 200, 0));
        walk(c, LEFT, 3);
        walk(c, UP, 2);
        walk(c, LEFT, 3);
        Phone.paint(c);
        countdown(c, 22);
        assertEquals(22, c.actors[2].kind);
        walk(c, UP, 1);
        boolean oneLeft = false;
        for (int i = 0; i < 300 && c.subState == 200; i++)
        {
            Phone.key(c, FIRE);
            oneLeft |= c.subState == 200 && (c.actors[1].hp <= 0) != (c.actors[2].hp <= 0);
        }
        assertTrue(oneLeft);
        heart(c);
        assertEquals(1, c.equipment[6]);
        assertEquals(6, c.storySteps[0]);
    }

    @Test
    public void npc20AlsoTakesTheStoryFromSevenToEight() throws Exception
    {
        // The sky city's portal screen: the figure stands in rows 1-2, columns 3-5.
        GameCanvas c = play(record(4, 5, 3, 4, 0x7000, 7, 1, 0));
        face(c, UP);
        pages(c, 94, 6, FIRE);
        assertEquals(8, c.storySteps[0]);
        face(c, UP);
        pages(c, 100, 1, FIRE);
        assertEquals(200, c.subState);
    }

    @Test
    public void finalBossEndsTheCurseThenCreditsReturnToTheTitle() throws Exception
    {
        // Area 4, screen 5, step 7, all hearts kept.
        GameCanvas c = play(record(4, 5, 4, 2, 0x7000, 7, 500, 0));
        walk(c, LEFT, 6);
        Phone.paint(c);
        assertEquals(8, c.storySteps[0]);
        countdown(c, 23);
        Phone.paint(c);
        pages(c, 101, 5, FIRE);
        assertEquals(9, c.storySteps[0]);
        walk(c, UP, 1);
        fight(c);
        Phone.paint(c);
        pages(c, 106, 2, FIRE);
        heart(c);
        assertEquals(10, c.storySteps[0]);
        assertEquals(153, c.subState);
        assertEquals(40, c.actors[0].x);
        assertEquals(88, c.actors[0].y);
        Phone.frames(c, 7);
        pages(c, 108, 7, FIRE);
        assertEquals(20, c.screenState);
        Phone.frames(c, 4);
        Phone.press(c, FIRE);
        assertEquals(2, c.screenState);
        assertEquals(0, c.record[2]);
        int[] stored = new int[32];
        c.loadRecord(stored);
        assertEquals(500 << 8, stored[2]);
    }
}
