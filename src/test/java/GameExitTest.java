import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * The game's Exit and the end ad. Alone in its JVM, since the game's screen and loop are static
 * and end with it.
 */
public class GameExitTest
{
    @Test
    public void gameExitShowsEndAdWhoseExitClosesMidlet() throws Exception
    {
        Emulator.start(Emulator.startServer());
        AdSessionTest.startAndAwaitAd();
        Emulator.command("Goto Game");
        Emulator.await("the game", () -> Emulator.current() instanceof MainScreen);
        Emulator.await("the main menu", () -> ((Integer)Emulator.get(Emulator.current(), "state")).intValue() == 2);
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.FIRE);

        Emulator.awaitScreen("Thank you for playing", "Exit");
        assertEquals("Thanks for playing!", ((StringItem)((AdController)Emulator.current()).get(0)).getText());
        assertEquals("Exit,Visit the community", Emulator.commands());
        Emulator.await("its impression", () -> Emulator.served.contains("GET /impressions Id=en-1 -> 200"));
        Emulator.command("Exit");
        Emulator.await("closed", Emulator::closed);
    }
}
