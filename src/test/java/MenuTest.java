/*
 * Checks the Game Menu built from the options the ad server sends, with a server started once for
 * the class. serverMenu launches, lets AdSessionTest start the session and await its first ad,
 * then goes Back to reach the MenuCanvas. Entries are chosen by pressing DOWN from the top row,
 * then FIRE. A request failure that one test injects is cleared after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Game Menu's items, as the server sends them, chosen with keys, and the links of ads.
 */
public class MenuTest
{
    /**
     * The base address returned by startServer; URLs in items and requests are compared with it
     * plus a path.
     */
    static String server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = Emulator.startServer();
    }

    @After
    public void platformWorks()
    {
        // Without this, the injected failure would make later tests' platform requests fail too.
        Emulator.requestFailure = null;
    }

    /** Launches, fetches once with Start and goes Back: the Game Menu then holds the server's items. */
    static MenuCanvas serverMenu() throws Exception
    {
        Emulator.start(server);
        AdSessionTest.startAndAwaitAd();
        Emulator.command("Back");
        Emulator.await("the Game Menu", () -> Emulator.current() instanceof MenuCanvas);
        return (MenuCanvas)Emulator.current();
    }

    static void choose(int row) throws Exception
    {
        // Assumes the highlight starts on row 0; choose(0) is FIRE alone.
        for (int i = 0; i < row; i++) Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
    }

    @Test
    public void menuOptionsAreReadAndUnknownHintDoesNothing() throws Exception
    {
        MenuCanvas menu = serverMenu();
        // Items keep the order the server sent: 1 is Login with the login URL as its description,
        // and 3 carries the hint cmd:community.
        LabeledCommand[] items = (LabeledCommand[])Emulator.get(menu, "items");
        assertEquals("Login", items[1].getLabel());
        assertEquals(server + "login", items[1].getDescription());
        assertEquals("cmd:community", items[3].getHint());

        AdController controller = (AdController)Emulator.get(menu, "controller");
        controller.select(new LabeledCommand("cmd:other", "Other", Command.SCREEN, 1));
        // A hint the controller does not know leaves the Game Menu on screen.
        assertSame(menu, Emulator.current());
    }

    @Test
    public void exitQuits() throws Exception
    {
        Emulator.start(server);
        // Without the fetch, row 1 of the menu at launch is Exit, whereas in the server's menu row
        // 1 is Login.
        choose(1);
        Emulator.await("closed", Emulator::closed);
    }

    @Test
    public void helpShowsDescriptionWithBack() throws Exception
    {
        String help = ((LabeledCommand[])Emulator.get(serverMenu(), "items"))[2].getDescription();
        choose(2);
        Emulator.await("the help", () -> "Help".equals(Emulator.current().getTitle()));
        AdController screen = (AdController)Emulator.current();
        assertEquals(help, ((StringItem)screen.get(0)).getText());
        assertEquals("Back", Emulator.commands());
        Emulator.command("Back");
        Emulator.await("the Game Menu", () -> Emulator.current() instanceof MenuCanvas);
    }

    @Test
    public void communityOpensItsUrlAndShowsFailure() throws Exception
    {
        serverMenu();
        choose(3);
        // Emulator.requests records the URLs passed as platform requests; Community asks for its
        // description.
        assertEquals(server + "community", Emulator.requests.lastElement());

        Emulator.requestFailure = new ConnectionNotFoundException("no browser");
        // The highlight is still on Community, so FIRE repeats the request, which now fails and
        // shows an Alert.
        Emulator.key(Emulator.FIRE);
        Emulator.await("the failure", () -> Emulator.current() instanceof Alert);
    }

    @Test
    public void loginWelcomesNameAndEmptyNameIsRefused() throws Exception
    {
        serverMenu();
        choose(1);
        Emulator.await("the name field", () -> "Login".equals(Emulator.current().getTitle()));
        assertEquals("OK,Back", Emulator.commands());
        Emulator.command("OK");
        Emulator.await("the refusal", () -> Emulator.current() instanceof Alert);
        // An empty name stores nothing: the first field of the stored record stays null.
        assertNull(AdCache.readTocFields()[0]);
        // OK on the Alert goes back to the name field.
        Emulator.command("OK");

        Emulator.await("the name field", () -> Emulator.current() instanceof TextBox);
        ((TextBox)Emulator.current()).setString("Ann");
        Emulator.command("OK");
        Emulator.await("the Game Menu", () -> Emulator.current() instanceof MenuCanvas);
        // The accepted name is stored as the first field of that record.
        assertEquals("Ann", AdCache.readTocFields()[0]);
    }

    @Test
    public void linkOfTextAdOpensItsUrl() throws Exception
    {
        WRAPPER midlet = Emulator.start(server);
        AdSessionTest.startAndAwaitAd();
        // Launching again after the session has an ad shows the end screen with Exit.
        WRAPPER.launch(midlet);
        Emulator.awaitScreen("Thank you for playing", "Exit");
        Emulator.command("Visit the community");
        // The text ad's link command requests the community URL.
        assertEquals(server + "community", Emulator.requests.lastElement());
    }
}
