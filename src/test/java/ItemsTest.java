/*
 * Drives GameCanvas through the Phone harness with key presses and painted frames, then reads the
 * canvas's public fields to check the status screen tabs, equipping, item use, shops, the fountain
 * save and upgrades. play starts from the title, record builds a save record and walk steps the
 * hero by painting until actions[0] is back to 0. shows compares a window of a frame with a
 * freshly drawn message box. roll pins the game's Random so that every chance() outcome in a test
 * is fixed before the keys that trigger it are pressed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The status screen, equipment, items, shops, fountain save and upgrade. */
public class ItemsTest
{
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    /**
     * Digit and symbol keys use their character codes ('0' is 48, '1' 49, '*' 42, '#' 35), the way
     * MIDP reports them; the negative codes stand for the direction keys, FIRE and BACK.
     */
    private static final int K0 = 48, K1 = 49, STAR = 42, POUND = 35;

    /** Title, then FIRE (New game, or Continue with a record) until the field. */
    private static GameCanvas play(int[] record) throws Exception
    {
        GameCanvas c = Phone.title(record);
        // The do-while presses FIRE at least once, so a null record takes New game and a record
        // takes Continue; it keeps pressing while the story text of a new game is up, until
        // screenState reaches 10.
        do
        {
            Phone.key(c, FIRE);
        } while (c.screenState != 10);
        // One painted frame after reaching the field, so the first field frame has run before a
        // test reads any state.
        Phone.paint(c);
        return c;
    }

    /**
     * A save record as a new game stands (level 1, sword 0 owned and worn, one item 18), with the
     * hero on cell [row][col] of a screen of area 0.
     */
    private static int[] record(int screen, int row, int col, int money)
    {
        int[] r = Phone.record(0, screen, row, col, 1);
        r[3] = money;
        // r[3] is money; r[21] = 1 leaves itemCounts[18] at 1, which the full-restore and
        // boss-stage tests rely on.
        r[21] = 1;
        return r;
    }

    /** The new game's start: screen 36, cell [6][3], money 10. */
    private static GameCanvas start() throws Exception
    {
        return play(record(36, 6, 3, 10));
    }

    /** Holds a direction key in the field for n steps (or faces a feature cell). */
    private static void walk(GameCanvas c, int key, int n) throws Exception
    {
        for (int i = 0; i < n; i++)
        {
            Phone.keyPressed(c, key);
            // The do-while paints at least one frame even when no step starts, which is the frame
            // in which facing a fountain or shop cell opens it.
            do
            {
                Phone.paint(c);
            } while (c.actions[0] > 0);
            Phone.keyReleased(c, key);
        }
    }

    /** From the start cell [6][3] of screen 36 to [4][4], then UP into the fountain: s207. */
    private static void toFountain(GameCanvas c) throws Exception
    {
        // [6][3] up two to [4][3], right one to [4][4]; the last UP faces the fountain, so no step
        // is taken.
        walk(c, UP, 2);
        walk(c, RIGHT, 1);
        walk(c, UP, 1);
        assertEquals(207, c.subState);
    }

    /** Whether the frame's message box (showMessage) holds exactly this text. */
    private static boolean shows(Image frame, GameCanvas c, String text)
    {
        // The reference box is the text drawn in white with the game's font on the same 0x000080
        // background, at the offset showMessage's box is checked against.
        Image expected = Image.createImage(128, 128);
        Graphics g = expected.getGraphics();
        g.setColor(0x000080);
        g.fillRect(0, 0, 128, 128);
        g.setFont(c.font);
        g.setColor(0xffffff);
        g.drawString(text, c.originX + 55, c.originY + 51, Graphics.HCENTER | Graphics.TOP);
        // Only a 50 by 13 pixel window (x from originX + 30, y from originY + 50) is compared, so
        // text that spills past it is not checked; the first differing pixel ends the check.
        for (int y = c.originY + 50; y < c.originY + 63; y++)
        {
            for (int x = c.originX + 30; x < c.originX + 80; x++)
            {
                if (Phone.pixel(frame, x, y) != Phone.pixel(expected, x, y))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /** Makes chance(p) pass exactly when roll < p: the game's Random always gives roll. */
    private static void roll(GameCanvas c, int roll) throws Exception
    {
        // For example roll 0 passes every chance(p) with p above 0, and roll 45 passes chance(60)
        // but not chance(30).
        Phone.rig(c, "random", new Phone.Fixed(roll));
    }

    @Test
    public void statusScreenCyclesStatsItemsAndMapTabs() throws Exception
    {
        GameCanvas c = start();
        Phone.key(c, K0);
        assertEquals(11, c.screenState);
        assertEquals(203, c.subState);
        // FIRE picks nothing on the stats and map tabs, whatever LEFT and RIGHT did there
        Phone.key(c, LEFT);
        Phone.key(c, FIRE);
        assertEquals(203, c.subState);
        Phone.key(c, RIGHT);
        Phone.key(c, RIGHT);
        Phone.key(c, POUND);
        assertEquals(204, c.subState);
        assertArrayEquals(new int[] {0, 0}, c.gridCursor);
        Image map = Phone.key(c, POUND);
        assertEquals(205, c.subState);
        // screen 36 = column 0, row 6 of the map grid: its box is red
        assertEquals(0xff0000, Phone.pixel(map, c.originX + 60, c.originY + c.fontHeight + 17 + 6 * 7));
        Phone.key(c, LEFT);
        Phone.key(c, FIRE);
        assertEquals(205, c.subState);
        // POUND from the map tab wraps to the stats tab, and STAR steps the other way: 203 to 205
        // to 204.
        Phone.key(c, POUND);
        assertEquals(203, c.subState);
        Phone.key(c, STAR);
        assertEquals(205, c.subState);
        Phone.key(c, STAR);
        assertEquals(204, c.subState);
        Phone.key(c, BACK);
        assertEquals(10, c.screenState);
        assertEquals(200, c.subState);
    }

    @Test
    public void equippingSwordBowAndArmourRecomputesAttackAndDefence() throws Exception
    {
        GameCanvas c = start();
        c.itemCounts[1] = 1;
        c.itemCounts[5] = 1;
        c.itemCounts[9] = 2;
        // With only sword 0 worn at level 1, attack starts at 5 and defence at 1.
        assertEquals(5, c.playerStats[2]);
        assertEquals(1, c.playerStats[3]);
        Phone.key(c, K0);
        Phone.key(c, POUND);
        Phone.key(c, RIGHT);
        Phone.key(c, FIRE);
        // Equipment values here are one more than the item's place in its group: item 1 gives 2,
        // item 5 gives bow slot 1 and item 9 gives armour slot 1.
        assertEquals(2, c.equipment[0]);
        assertEquals(1 + 2 + 2 * 2, c.playerStats[2]);
        Phone.key(c, DOWN);
        Phone.key(c, LEFT);
        Phone.key(c, FIRE);
        assertEquals(1, c.equipment[1]);
        Phone.key(c, DOWN);
        Phone.key(c, FIRE);
        assertEquals(1, c.equipment[2]);
        assertEquals(1 + 1 * 2 + 1, c.playerStats[3]);
        Phone.key(c, RIGHT);
        Phone.key(c, FIRE);
        // FIRE on an item not owned changes nothing.
        assertEquals("item 10 is not owned", 1, c.equipment[2]);
    }

    @Test
    public void consumableHealsAndTheQuickSlotUsesItWithKey1() throws Exception
    {
        GameCanvas c = start();
        c.itemCounts[13] = 2;
        c.actors[0].hp = 4;
        Phone.key(c, K0);
        Phone.key(c, POUND);
        Phone.key(c, DOWN);
        Phone.key(c, DOWN);
        Phone.key(c, DOWN);
        Phone.key(c, FIRE);
        // screenState 12 is the prompt for the chosen item; the second FIRE uses it and returns to
        // 11.
        assertEquals(12, c.screenState);
        Image used = Phone.key(c, FIRE);
        assertTrue(shows(used, c, "完成"));
        assertEquals(11, c.screenState);
        // The item heals a quarter of the level-1 maximum, 20 / 4 = 5, so 4 becomes 9 and the
        // quick slot use below gives 14.
        assertEquals(4 + 20 / 4, c.actors[0].hp);
        assertEquals(1, c.itemCounts[13]);
        Phone.key(c, FIRE);
        Phone.key(c, DOWN);
        Phone.key(c, FIRE);
        assertEquals(1, c.equipment[3]);
        Phone.key(c, BACK);
        assertEquals(200, c.subState);
        // K1 in the field uses the item in equipment[3] directly, without opening the status
        // screen.
        Phone.key(c, K1);
        assertEquals(4 + 2 * (20 / 4), c.actors[0].hp);
        assertEquals(0, c.itemCounts[13]);
        assertEquals("the last one empties the slot", 0, c.equipment[3]);
    }

    @Test
    public void cureFailsWithoutItsAilmentButIsUsedUpAnyway() throws Exception
    {
        GameCanvas c = start();
        c.itemCounts[16] = 2;
        Phone.key(c, K0);
        Phone.key(c, POUND);
        Phone.key(c, UP);
        Phone.key(c, UP);
        Phone.key(c, LEFT);
        Phone.key(c, LEFT);
        // UP, UP, LEFT, LEFT from [0, 0] leave gridCursor[0] at 3, which the items tab shows as
        // item 16.
        assertEquals(16, c.gridCursor[0] + 13);
        Phone.key(c, FIRE);
        // With playerStats[11] at 0 there is no ailment to cure, yet the count still drops from 2
        // to 1.
        assertTrue(shows(Phone.key(c, FIRE), c, "失败"));
        assertEquals(1, c.itemCounts[16]);
        c.playerStats[11] = 5;
        Phone.key(c, FIRE);
        assertTrue(shows(Phone.key(c, FIRE), c, "完成"));
        assertEquals(0, c.playerStats[11]);
        assertEquals(0, c.itemCounts[16]);
    }

    @Test
    public void fullRestoreHealsAndSavesThenReturnItemGoesToTown() throws Exception
    {
        GameCanvas c = start();
        c.itemCounts[19] = 1;
        c.actors[0].hp = 3;
        c.playerStats[11] = 5;
        Phone.key(c, K0);
        Phone.key(c, POUND);
        Phone.key(c, UP);
        Phone.key(c, FIRE);
        assertEquals(13, c.screenState);
        assertTrue(shows(Phone.key(c, FIRE), c, "完成"));
        assertEquals(20, c.actors[0].hp);
        assertEquals(0, c.playerStats[11]);
        // The cursor after one UP is on item 18, the one the record gives, and that is the one
        // used up.
        assertEquals(0, c.itemCounts[18]);
        int[] save = Phone.stored();
        assertEquals("save count", 1, save[8]);
        // save[9] keeps the screen above the low four bits that hold the area, and save[10] keeps
        // the row above the low eight bits that hold the column: 36 << 4 and 6 << 8 | 3.
        assertEquals("screen 36, area 0", 36 << 4, save[9]);
        assertEquals("hero cell [6][3]", 6 << 8 | 3, save[10]);
        Phone.key(c, RIGHT);
        Phone.key(c, FIRE);
        Phone.key(c, FIRE);
        assertEquals(14, c.screenState);
        // One paint after screenState 14 finishes the trip to screen 31, cell [6][3]: x = 16 * 3 +
        // 8 = 56, y = 16 * 6 + 8 = 104.
        Phone.paint(c);
        assertEquals(200, c.subState);
        assertEquals(31, c.screenIndex);
        assertEquals(56, c.actors[0].x);
        assertEquals(104, c.actors[0].y);
        assertEquals(0, c.itemCounts[19]);
    }

    @Test
    public void specialItemsFailInABossStageAndAreKept() throws Exception
    {
        GameCanvas c = start();
        c.itemCounts[19] = 1;
        c.actors[0].hp = 3;
        // With specialStage set, both item 18 and item 19 fail, are kept, and neither heals, moves
        // nor saves.
        c.specialStage = 1;
        Phone.key(c, K0);
        Phone.key(c, POUND);
        Phone.key(c, UP);
        for (int item = 18; item <= 19; item++)
        {
            Phone.key(c, FIRE);
            assertTrue(shows(Phone.key(c, FIRE), c, "失败"));
            assertEquals(11, c.screenState);
            assertEquals(1, c.itemCounts[item]);
            Phone.key(c, RIGHT);
        }
        assertEquals(3, c.actors[0].hp);
        assertEquals(36, c.screenIndex);
        assertEquals("nothing saved", 0, c.playerStats[10]);
    }

    @Test
    public void weaponShopRefusesShortMoneyAndBowsGiveArrows() throws Exception
    {
        GameCanvas c = play(record(37, 4, 2, 60));
        walk(c, UP, 1);
        assertEquals(208, c.subState);
        Phone.key(c, DOWN);
        Phone.key(c, DOWN);
        Phone.key(c, DOWN);
        // Three DOWNs put the cursor on item 4, which the 60 money cannot pay for; the refusal
        // leaves money and items as they were.
        Phone.key(c, FIRE);
        assertEquals(209, c.subState);
        assertTrue(shows(Phone.key(c, FIRE), c, "失败"));
        assertEquals(0, c.itemCounts[4]);
        assertEquals(60, c.playerStats[5]);
        Phone.key(c, DOWN);
        Phone.key(c, FIRE);
        assertTrue(shows(Phone.key(c, FIRE), c, "完成"));
        assertEquals(1, c.itemCounts[5]);
        assertEquals(20, c.playerStats[7]);
        // The bow costs 40 and comes with 20 arrows.
        assertEquals(60 - 40, c.playerStats[5]);
        Phone.key(c, FIRE);
        assertEquals("an owned weapon is not offered again", 208, c.subState);
        Phone.key(c, BACK);
        assertEquals(200, c.subState);
    }

    @Test
    public void itemShopStopsStacksAt250() throws Exception
    {
        int[] start = record(30, 4, 2, 10);
        // Shifted left by 5, this record field loads as itemCounts[13] = 250, the stack limit, so
        // buying more shows 已满.
        start[18] = 250 << 5;
        GameCanvas c = play(start);
        walk(c, UP, 1);
        assertEquals(208, c.subState);
        // The shop opens with its cursor on item 13.
        assertEquals(13, c.menuCursor[1]);
        Phone.key(c, FIRE);
        assertTrue(shows(Phone.key(c, FIRE), c, "已满"));
        assertEquals(250, c.itemCounts[13]);
        assertEquals(10, c.playerStats[5]);
        Phone.key(c, DOWN);
        Phone.key(c, FIRE);
        assertTrue(shows(Phone.key(c, FIRE), c, "完成"));
        assertEquals(1, c.itemCounts[14]);
        // Item 14 costs 10, all the money left.
        assertEquals(0, c.playerStats[5]);
    }

    @Test
    public void fountainHealsAndSavesWhatContinueReadsBack() throws Exception
    {
        GameCanvas c = play(null);
        walk(c, UP, 2);
        walk(c, RIGHT, 1);
        int[] stats = {0, 0, 0, 0, 17, 123, 4, 37, 2, 305, 6};
        for (int i = 4; i < stats.length; i++)
        {
            c.playerStats[i] = stats[i];
        }
        c.playerStats[0] = 3;
        for (int i = 0; i < 21; i++)
        {
            // Distinct values per item: 1 to 13 for items 0 to 12, then 20 + 7 * i, e.g. 111 for
            // item 13 and 160 for item 20.
            c.itemCounts[i] = i < 13 ? i + 1 : 20 + i * 7;
        }
        int[] worn = {2, 3, 4, 1, 1, 0, 1, 1};
        System.arraycopy(worn, 0, c.equipment, 0, 8);
        for (int i = 0; i < 12; i++)
        {
            c.storySteps[i] = i + 1;
        }
        int[] bits = {1, 0, 1, 1, 0, 0, 1, 0, 1, 1};
        System.arraycopy(bits, 0, c.openedFlags, 0, 10);
        // Copies are taken before the save so that the reload is compared with the values as set
        // here.
        int[] items = Arrays.copyOf(c.itemCounts, 21);
        int[] story = c.storySteps.clone();
        c.actors[0].hp = 4;
        c.playerStats[11] = 5;
        walk(c, UP, 1);
        assertEquals(207, c.subState);
        assertEquals(20, c.actors[0].hp);
        assertEquals(0, c.playerStats[11]);
        Phone.key(c, FIRE);
        int[] save = Phone.stored();
        assertArrayEquals(c.record, save);

        GameCanvas d = play(save);
        assertEquals(3, d.playerStats[0]);
        // The fountain save raises playerStats[10] from 6 to 7, and the reload keeps the raised
        // count.
        stats[10] = 7;
        assertArrayEquals(Arrays.copyOfRange(stats, 4, 11), Arrays.copyOfRange(d.playerStats, 4, 11));
        assertArrayEquals(items, Arrays.copyOf(d.itemCounts, 21));
        assertArrayEquals(worn, d.equipment);
        assertArrayEquals(story, d.storySteps);
        assertArrayEquals(bits, d.openedFlags);
        assertEquals(36, d.screenIndex);
        assertEquals(0, d.areaIndex);
        // Cell [4][4] gives x = y = 16 * 4 + 8 = 72.
        assertEquals(72, d.actors[0].x);
        assertEquals(72, d.actors[0].y);
        // Reloading at level 3 gives 40 hp, ten per level above 20 at level 1, as level 2 gives 30
        // in the field tests.
        assertEquals(40, d.actors[0].hp);
    }

    @Test
    public void upgradeRaisesTheLevelAndWithoutAStoneCostsNothing() throws Exception
    {
        GameCanvas c = start();
        roll(c, 0);
        toFountain(c);
        Phone.key(c, DOWN);
        Phone.key(c, FIRE);
        assertEquals(211, c.subState);
        Phone.key(c, FIRE);
        assertEquals(213, c.subState);
        // The result message is checked on the second paint after FIRE; afterwards subState is
        // back at 211.
        Phone.paint(c);
        assertTrue(shows(Phone.paint(c), c, "失败"));
        assertEquals(211, c.subState);
        // Even with roll 0 passing chance(), no stone (itemCounts[20] = 0) means the level and the
        // count stay as they were.
        assertEquals(1, c.itemCounts[0]);
        assertEquals(0, c.itemCounts[20]);
        c.itemCounts[20] = 1;
        Phone.key(c, FIRE);
        Phone.paint(c);
        assertTrue(shows(Phone.paint(c), c, "完成"));
        assertEquals(2, c.itemCounts[0]);
        assertEquals(0, c.itemCounts[20]);
        assertEquals(1 + 2 + 1 * (2 + 1), c.playerStats[2]);
        Phone.key(c, BACK);
        assertEquals(207, c.subState);
    }

    @Test
    public void upgradeChanceIsSixtyOverTheLevelAndAFailStillSpendsTheStone() throws Exception
    {
        GameCanvas c = start();
        roll(c, 45);
        c.itemCounts[9] = 1;
        c.itemCounts[20] = 2;
        toFountain(c);
        Phone.key(c, DOWN);
        Phone.key(c, FIRE);
        Phone.key(c, RIGHT);
        // RIGHT from item 0 moves straight to item 9, the next owned one.
        assertEquals("skips the items not owned", 9, c.gridCursor[0]);
        Phone.key(c, FIRE);
        Phone.paint(c);
        assertTrue(shows(Phone.paint(c), c, "完成"));
        assertEquals("45 < 60 / 1", 2, c.itemCounts[9]);
        Phone.key(c, FIRE);
        Phone.paint(c);
        assertTrue(shows(Phone.paint(c), c, "失败"));
        assertEquals("45 >= 60 / 2", 2, c.itemCounts[9]);
        assertEquals(0, c.itemCounts[20]);
    }
}
