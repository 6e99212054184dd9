/*
 * Checks that HerosQuest.startApp shows the game canvas and starts its thread only when
 * TrialOnLaunches reports paid. Static flags are flipped by reflection before each start, and the
 * cleanup resets them so that the next test starts unpaid.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

import com.fourthpass.billing.midp.TrialOnLaunches;

/** The start: HerosQuest.startApp behind the billing stand-in's trial check. */
public class StartTest
{
    private HerosQuest game;

    /** Sets the stand-in's answer and lets HerosQuest's once-per-VM check run again. */
    private static void setPaid(boolean paid) throws Exception
    {
        set(TrialOnLaunches.class, "paid", paid);
        set(HerosQuest.class, "isMasTrialStarted", false);
    }

    /**
     * Only static fields work here, since setBoolean gets a null instance.
     */
    private static void set(Class<?> type, String name, boolean value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.setBoolean(null, value);
    }

    @After
    public void stop() throws Exception
    {
        // Nulling gameThread, as Phone.game does before its join, lets the running thread end; the
        // unpaid test leaves gameScreen null.
        if(game != null && game.gameScreen != null)
        {
            game.gameScreen.gameThread = null;
        }
        setPaid(false);
    }

    @Test
    public void unpaidStopsAtTheTrialCheck() throws Exception
    {
        setPaid(false);
        game = Phone.create(HerosQuest.class);
        Phone.start(game);
        // current() lets the setCurrent that startApp queued run before the display is read.
        assertFalse(Phone.current() instanceof GameCanvas);
        assertNull(game.gameScreen);
    }

    @Test
    public void paidShowsTheGameAndRunsItsThread() throws Exception
    {
        setPaid(true);
        game = Phone.create(HerosQuest.class);
        Phone.start(game);
        assertTrue(Phone.current() instanceof GameCanvas);
        // The thread startApp started is still running, since this test never clears gameThread.
        assertTrue(game.gameScreen.gameThread.isAlive());
    }
}
