/**
 * HerosQuest behind the trial check, for a try in MicroEmulator's window and for tests that play:
 * its startApp starts the game as HerosQuest's does once the check has passed.
 */
public class TryHerosQuest extends HerosQuest
{
    protected void startApp()
    {
        startGame();
    }
}
