import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class HerosQuest extends MIDlet
{
    private static boolean isMasTrialStarted = false;
    Display         display;
    GameCanvas      gameScreen   = null;
    static HerosQuest instance   = null;


    protected void startApp() throws MIDletStateChangeException
    {
        // Static, so the launch check runs at most once per VM even when startApp is called again
        // on resume.
        if(!isMasTrialStarted)
        {
            // When this returns true, startApp returns without starting the game and the flag
            // stays false.
            if(TrialOnLaunches.expirationOnLaunches(this))
            {
                return;
            }
            isMasTrialStarted = true;
            TrialOnLaunches.setIsCheckedExpiration();
        }
        startGame();
    }

    public static final void quit() {
        instance.notifyDestroyed();
        instance = null;
    }

    public final void destroyApp(boolean unconditional) {}
    
    public final void pauseApp() {}

    public final void startGame() {
        // The canvas is built only on first start; later resumes reuse it but start its thread
        // again.
        if(gameScreen == null)
        {
            gameScreen = new GameCanvas();
            display    = Display.getDisplay(this);
        }
        display.setCurrent(gameScreen);
        gameScreen.startThread();
    }

    public HerosQuest() {
        display    = null;
        instance   = this;
    }
}
