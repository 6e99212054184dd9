import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Game over, the pause menu in the field, and the pause when the canvas is hidden. */
public class PauseTest
{
    static final int UP = TitleTest.UP;
    static final int DOWN = TitleTest.DOWN;
    static final int RIGHT = TitleTest.RIGHT;
    static final int FIRE = TitleTest.FIRE;
    /** The left soft key: BACK in the field, FIRE elsewhere. */
    static final int LEFT_SOFT = -6;
    /** The right soft key: BACK outside the field. */
    static final int BACK = TitleTest.BACK;

    /** The hero falls (as an enemy's last hit leaves him) and the game-over screen runs out. */
    static void die(GameCanvas c) throws Exception
    {
        c.actors[0].hp = 0;
        Phone.paint(c);
        assertEquals(206, c.subState);
        for(int i = 0; i < 20 && c.screenState == 10; i++)
        {
            Phone.paint(c);
        }
        assertEquals(104, c.screenState);
        assertEquals(0, c.menuCursor[0]);
    }

    /** Holds RIGHT for one 16-pixel step. */
    static void stepRight(GameCanvas c) throws Exception
    {
        Phone.hold(c, RIGHT, 2);
        Phone.paint(c);
    }

    /** Game over: Continue reloads the save; Exit and BACK go to the title, on Continue. */
    @Test
    public void gameOverContinueReloadsTheSave() throws Exception
    {
        GameCanvas c = Phone.title(TitleTest.save());
        Phone.key(c, FIRE);
        stepRight(c);
        assertEquals(72, c.actors[0].x);
        c.actors[0].hp = 0;
        Phone.paint(c);
        assertEquals(206, c.subState);
        // Any key once the fall has shown for more than five frames.
        Phone.frames(c, 3);
        Phone.key(c, FIRE);
        for(int i = 0; i < 10 && c.screenState == 10; i++)
        {
            Phone.key(c, FIRE);
        }
        assertEquals(104, c.screenState);
        assertEquals(0, c.menuCursor[0]);
        Phone.key(c, FIRE);
        assertEquals(10, c.screenState);
        assertEquals(200, c.subState);
        assertEquals(21, c.screenIndex);
        assertEquals(56, c.actors[0].x);
        assertEquals(72, c.actors[0].y);
        assertEquals(40, c.actors[0].hp);
        assertEquals(123, c.playerStats[5]);
        die(c);
        Phone.key(c, DOWN);
        Phone.key(c, FIRE);
        assertEquals(2, c.screenState);
        assertEquals(1, c.menuCursor[0]);
        Phone.key(c, FIRE);
        die(c);
        Phone.key(c, BACK);
        assertEquals(2, c.screenState);
        assertEquals(1, c.menuCursor[0]);
    }

    /** Game over, without a save. */
    @Test
    public void gameOverWithoutASaveContinueStartsANewGame() throws Exception
    {
        GameCanvas c = Phone.title(null);
        TitleTest.newGame(c);
        die(c);
        Phone.key(c, FIRE);
        assertEquals(100, c.screenState);
    }

    /** The pause menu. */
    @Test
    public void pauseMenuResumesShowsHelpAndSettingsAndQuitsToTheTitle() throws Exception
    {
        GameCanvas c = Phone.title(null);
        TitleTest.newGame(c);
        Phone.key(c, LEFT_SOFT);
        assertEquals(212, c.subState);
        assertEquals(0, c.menuCursor[0]);
        Phone.key(c, FIRE);
        assertEquals(200, c.subState);

        Phone.key(c, LEFT_SOFT);
        Phone.key(c, DOWN);
        Phone.key(c, FIRE);
        assertEquals(22, c.subState);
        Phone.key(c, DOWN);
        assertEquals(6, c.helpScroll);
        Phone.key(c, BACK);
        assertEquals(212, c.subState);

        Phone.key(c, DOWN);
        Phone.key(c, FIRE);
        assertEquals(23, c.subState);
        Phone.key(c, TitleTest.KEY_NUM1);
        assertEquals(0, c.settings[1]);
        // Here UP raises the stored speed step, the opposite of the title's settings.
        Phone.key(c, UP);
        Phone.key(c, UP);
        assertEquals(4, c.settings[2]);
        Phone.key(c, UP);
        Phone.key(c, UP);
        assertEquals(0, c.settings[2]);
        Phone.key(c, UP);
        Phone.key(c, BACK);
        assertEquals(212, c.subState);
        assertEquals(10, c.frameDelay);
        int[] record = Phone.stored();
        assertEquals(1 << 2 | 1 << 1, record[1]);
        assertEquals(0, record[2]);

        Phone.key(c, BACK);
        assertEquals(200, c.subState);
        Phone.key(c, LEFT_SOFT);
        Phone.key(c, UP);
        assertEquals(3, c.menuCursor[0]);
        Phone.key(c, FIRE);
        assertEquals(2, c.screenState);
        assertEquals(1, c.menuCursor[0]);
    }

    /** The pause when hidden. */
    @Test
    public void hidingTheFieldPausesItAndResumeGoesOn() throws Exception
    {
        GameCanvas c = Phone.title(null);
        HerosQuest midlet = HerosQuest.instance;
        Display display = Display.getDisplay(midlet);
        // Away from the field, hiding pauses nothing.
        display.setCurrent(new Form("call"));
        Phone.current();
        assertEquals(2, c.screenState);
        display.setCurrent(c);
        Phone.current();
        TitleTest.newGame(c);

        display.setCurrent(new Form("call"));
        Phone.current();
        assertEquals(212, c.subState);
        // The phone starts the MIDlet again: the canvas shows and a new game thread runs.
        Phone.start(midlet);
        Thread thread = c.gameThread;
        c.gameThread = null;
        thread.join();
        assertEquals(c, Phone.current());
        assertEquals(212, c.subState);
        Phone.key(c, FIRE);
        assertEquals(200, c.subState);
        stepRight(c);
        assertEquals(72, c.actors[0].x);
    }
}
