import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The intro, the title menu and what its entries lead to. */
public class TitleTest
{
    static final int UP = -1;
    static final int DOWN = -2;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int BACK = -7;
    static final int KEY_NUM1 = 49;

    /** A save of a level-3 hero on area 1, screen 21, tile (3,4), with story, items and gear. */
    static int[] save()
    {
        int[] record = new int[32];
        record[0] = 1001;
        record[1] = 11;
        record[2] = 3 << 8 | 40;      // level 3, exp 40
        record[3] = 123;              // money
        record[4] = 2;                // keys
        record[5] = 7;                // arrows
        record[6] = 5;                // kills
        record[8] = 1;                // saves
        record[9] = 21 << 4 | 1;      // screen 21, area 1
        record[10] = 4 << 8 | 3;      // tile row 4, column 3
        record[11] = 0x4100;          // storySteps[0] 4, storySteps[1] 1
        record[14] = 2 << 10 | 1 << 5; // swords 1 and 2
        record[18] = 5;               // item 12: 5
        record[19] = 3 << 8 | 7;      // items 14, 15: 7, 3
        record[22] = 0x2103;          // sword 2, bow 1, quick slot 3
        record[23] = 1;               // equipment[4]
        record[24] = 5;               // switches 0 and 2
        record[25] = 4;               // upgrade stones
        return record;
    }

    /** FIRE on the title's New game, then FIRE through the story until the field. */
    static void newGame(GameCanvas c) throws Exception
    {
        Phone.key(c, FIRE);
        assertEquals(100, c.screenState);
        for(int i = 0; i < 40 && c.screenState != 10; i++)
        {
            Phone.key(c, FIRE);
        }
        assertEquals(10, c.screenState);
        assertEquals(200, c.subState);
    }

    /**
     * The first row with a pixel of the title's highlight (0xEDFC: green well above red), or with
     * a light one (white text), or -1. Text edges are blended, so the test is on the hue.
     */
    static int firstRow(Image image, boolean highlight)
    {
        for(int y = 0; y < 128; y++)
        {
            for(int x = 0; x < 128; x++)
            {
                int p = Phone.pixel(image, x, y);
                int red = p >> 16;
                int green = p >> 8 & 255;
                if(highlight ? green - red > 0x60 : red > 0xC0 && green > 0xC0)
                {
                    return y;
                }
            }
        }
        return -1;
    }

    /** The intro; also the check that the canvas reaches the title with its sprites. */
    @Test
    public void introShowsTheLogosThenTheTitleWithTheCursorOnContinue() throws Exception
    {
        GameCanvas c = Phone.game(save());
        Image logo = Phone.paint(c);
        assertEquals(0, c.screenState);
        assertEquals(0xFFFFFF, Phone.pixel(logo, 0, 0));
        assertNotEquals(0xFFFFFF, Phone.pixel(logo, 64, 64));
        // The intro has no key: FIRE does not skip it.
        Phone.key(c, FIRE);
        assertEquals(0, c.screenState);
        for(int i = 0; i < 30 && c.screenState == 0; i++)
        {
            Phone.paint(c);
        }
        assertEquals(2, c.screenState);
        assertEquals(1, c.menuCursor[0]);
        // The title's frame takes its corners from the sprites that loadSprites cut.
        Image menu = Phone.paint(c);
        assertEquals(0x000080, Phone.pixel(menu, 64, 64));
        int line = c.fontHeight + 2;
        int highlight = firstRow(menu, true);
        assertTrue("highlight at row " + highlight, highlight >= 25 + line && highlight < 25 + 2 * line);
        Phone.key(c, UP);
        assertEquals(0, c.menuCursor[0]);
        Phone.key(c, UP);
        assertEquals(5, c.menuCursor[0]);
        Phone.key(c, DOWN);
        assertEquals(0, c.menuCursor[0]);
    }

    /** New game. */
    @Test
    public void newGameOverASaveAsksFirstThenTellsTheStoryIntoTheField() throws Exception
    {
        GameCanvas c = Phone.title(save());
        Phone.key(c, UP);
        Phone.key(c, FIRE);
        assertEquals(3, c.screenState);
        Phone.key(c, UP);
        assertEquals(0, c.menuCursor[1]);
        Phone.key(c, FIRE);
        assertEquals(100, c.screenState);
        Image story = Phone.paint(c);
        assertTrue(firstRow(story, false) >= 0);
        for(int i = 0; i < 40 && c.screenState != 10; i++)
        {
            Phone.key(c, FIRE);
        }
        assertEquals(200, c.subState);
        assertEquals(0, c.areaIndex);
        assertEquals(36, c.screenIndex);
        assertEquals(56, c.actors[0].x);
        assertEquals(104, c.actors[0].y);
        assertEquals(20, c.actors[0].hp);
        assertEquals(1, c.playerStats[0]);
        assertEquals(10, c.playerStats[5]);
        assertEquals(1, c.itemCounts[0]);
        assertEquals(1, c.equipment[0]);
        assertEquals(0, c.storySteps[0]);
        // A new game writes nothing: the old save is still there.
        assertArrayEquals(save(), Phone.stored());
    }

    /** Continue. */
    @Test
    public void continueBringsBackTheSaveWithFullHp() throws Exception
    {
        GameCanvas c = Phone.title(save());
        Phone.key(c, FIRE);
        assertEquals(10, c.screenState);
        assertEquals(200, c.subState);
        assertEquals(40, c.actors[0].hp);
        assertEquals(3, c.playerStats[0]);
        assertEquals(40, c.playerStats[4]);
        assertEquals(123, c.playerStats[5]);
        assertEquals(2, c.playerStats[6]);
        assertEquals(7, c.playerStats[7]);
        assertEquals(5, c.playerStats[8]);
        assertEquals(1, c.playerStats[10]);
        assertEquals(1, c.areaIndex);
        assertEquals(21, c.screenIndex);
        assertEquals(56, c.actors[0].x);
        assertEquals(72, c.actors[0].y);
        assertEquals(4, c.storySteps[0]);
        assertEquals(1, c.storySteps[1]);
        assertEquals(2, c.itemCounts[0]);
        assertEquals(1, c.itemCounts[1]);
        assertEquals(5, c.itemCounts[12]);
        assertEquals(7, c.itemCounts[14]);
        assertEquals(3, c.itemCounts[15]);
        assertEquals(4, c.itemCounts[20]);
        assertArrayEquals(new int[] {2, 1, 0, 3, 1, 0, 0, 0}, c.equipment);
        assertEquals(1, c.openedFlags[0]);
        assertEquals(0, c.openedFlags[1]);
        assertEquals(1, c.openedFlags[2]);
        Phone.frames(c, 3);
        assertEquals(200, c.subState);
        assertEquals(40, c.actors[0].hp);
    }

    /** Continue, without a save. */
    @Test
    public void continueWithoutASaveStartsANewGame() throws Exception
    {
        GameCanvas c = Phone.title(null);
        assertEquals(0, c.menuCursor[0]);
        Phone.key(c, DOWN);
        Phone.key(c, FIRE);
        assertEquals(100, c.screenState);
    }

    /** Help. */
    @Test
    public void helpPagesScrollAndBackReturnsToTheTitle() throws Exception
    {
        GameCanvas c = Phone.title(null);
        Phone.key(c, DOWN);
        Phone.key(c, DOWN);
        Phone.key(c, FIRE);
        assertEquals(4, c.screenState);
        assertEquals(0, c.helpScroll);
        int[] pages = {6, 12, 18, 0};
        int[] keys = {DOWN, UP, DOWN, DOWN};
        for(int i = 0; i < 4; i++)
        {
            Phone.key(c, keys[i]);
            assertEquals(pages[i], c.helpScroll);
        }
        Phone.key(c, FIRE);
        assertEquals(4, c.screenState);
        Phone.key(c, BACK);
        assertEquals(2, c.screenState);
    }

    /** Settings. */
    @Test
    public void settingsAreSavedAndReadBackByTheNextGame() throws Exception
    {
        GameCanvas c = Phone.title(null);
        for(int i = 0; i < 3; i++)
        {
            Phone.key(c, DOWN);
        }
        Phone.key(c, FIRE);
        assertEquals(5, c.screenState);
        assertEquals(1, c.settings[1]);
        assertEquals(2, c.settings[2]);
        Phone.key(c, KEY_NUM1);
        assertEquals(0, c.settings[1]);
        // UP lowers the stored step (the shown speed 6 - step rises): 2, 1, 0, then 5.
        Phone.key(c, UP);
        Phone.key(c, UP);
        Phone.key(c, UP);
        assertEquals(5, c.settings[2]);
        assertEquals(50, c.baseFrameDelay);
        Phone.key(c, BACK);
        assertEquals(2, c.screenState);
        int[] record = Phone.stored();
        assertEquals(1001, record[0]);
        assertEquals(5 << 2 | 1 << 1, record[1]);
        GameCanvas next = Phone.game(record);
        assertEquals(0, next.settings[1]);
        assertEquals(5, next.settings[2]);
        assertEquals(50, next.baseFrameDelay);
    }

    /** About. */
    @Test
    public void aboutShowsAndBackReturnsToTheTitle() throws Exception
    {
        GameCanvas c = Phone.title(null);
        for(int i = 0; i < 4; i++)
        {
            Phone.key(c, DOWN);
        }
        Image about = Phone.key(c, FIRE);
        assertEquals(6, c.screenState);
        assertTrue(firstRow(about, false) >= 0);
        Phone.key(c, FIRE);
        assertEquals(6, c.screenState);
        Phone.key(c, BACK);
        assertEquals(2, c.screenState);
    }

    /** Exit. */
    @Test
    public void exitEndsTheThreadAndDestroysTheMidlet() throws Exception
    {
        GameCanvas c = Phone.title(null);
        HerosQuest midlet = HerosQuest.instance;
        c.startThread();
        Thread thread = c.gameThread;
        Phone.key(c, UP);
        assertEquals(5, c.menuCursor[0]);
        // Only the press: once the MIDlet is destroyed the phone has no display to send a release.
        Phone.keyPressed(c, FIRE);
        assertEquals(7, c.screenState);
        assertNull(c.gameThread);
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertNull(HerosQuest.instance);
        Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(midlet));
    }
}
