/*
 * Drives whole ad sessions through the emulator, from the Game Menu to the game. The server from
 * stubs/ is started once for the class and logs each request it serves. Each test starts a new
 * emulator with empty record stores, except where relaunch keeps them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;

import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ad session's jobs, from the MIDlet's start against the stand-in ad server.
 */
public class AdSessionTest
{
    static String server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = Emulator.startServer();
    }

    static String hints() throws Exception
    {
        // The Game Menu canvas keeps its items in a private field, so the hints are read by
        // reflection.
        LabeledCommand[] items = (LabeledCommand[])Emulator.get(Emulator.current(), "items");
        StringBuffer hints = new StringBuffer();
        for (int i = 0; i < items.length; i++) hints.append(items[i].getHint()).append(' ');
        return hints.toString().trim();
    }

    /** Chooses Start on the Game Menu and waits for the ad with Goto Game. */
    static AdController startAndAwaitAd() throws Exception
    {
        // FIRE chooses the first item, Start. Back is added with the ad, and Goto Game only after
        // the impression is counted, so waiting for both means the ad is complete.
        Emulator.key(Emulator.FIRE);
        Emulator.await("Goto Game", () -> Emulator.commands().equals("Back,Goto Game"));
        return (AdController)Emulator.current();
    }

    @Test
    public void startsOnGameMenuWithStartAndExit() throws Exception
    {
        Emulator.start(server);
        assertEquals("cmd:start cmd:exit", hints());
    }

    @Test
    public void startStoresBundleShowsImageAdReportsItThenGotoGameStartsGame() throws Exception
    {
        Emulator.start(server);
        AdController ad = startAndAwaitAd();
        assertEquals("Ad", ad.getTitle());
        assertEquals(1, ad.size());
        assertTrue(ad.get(0) instanceof ImageItem);
        // The impression request carries the shown ad's transaction id in its Id header.
        assertTrue(Emulator.served.contains("GET /impressions Id=st-1 -> 200"));
        // The records are written by loaders after the request ends, so the test waits for them.
        Emulator.await("the st ad written", () -> Arrays.asList(RecordStore.listRecordStores())
            .containsAll(Arrays.asList(new String[] { "AdCacheTOC", "AdCache1", "AdCache2" })));

        Emulator.command("Goto Game");
        Emulator.await("the game", () -> Emulator.current() instanceof MainScreen);
    }

    @Test
    public void backReturnsToGameMenu() throws Exception
    {
        Emulator.start(server);
        startAndAwaitAd();
        Emulator.command("Back");
        Emulator.await("the Game Menu", () -> Emulator.current() instanceof MenuCanvas);
    }

    @Test
    public void failedFetchEndsOnInfoWhoseGotoGameStartsGame() throws Exception
    {
        // A server that stops while Start waits for it, then one that answers 404.
        ServerSocket stopping = new ServerSocket(0);
        // The first socket accepts no connections, so Start hangs until the socket is closed. The
        // second URL makes the fetch answer 404.
        String[] servers = { "http://localhost:" + stopping.getLocalPort() + "/", server + "missing/" };
        for (int i = 0; i < servers.length; i++)
        {
            Emulator.start(servers[i]);
            Emulator.key(Emulator.FIRE);
            if (i == 0)
            {
                Emulator.await("Loading", () -> "Loading".equals(Emulator.current().getTitle()));
                stopping.close();
            }
            Emulator.awaitScreen("Info", "Goto Game");
            AdController info = (AdController)Emulator.current();
            assertEquals("Please press Goto Game to continue.", ((StringItem)info.get(0)).getText());
            assertEquals("Goto Game", Emulator.commands());
            Emulator.command("Goto Game");
            Emulator.await("the game", () -> Emulator.current() instanceof MainScreen);
        }
    }

    @Test
    public void gameExitWithNoEligibleAdClosesAtOnce() throws Exception
    {
        // With empty stores, no end ad is eligible, so the MIDlet must close at once and the
        // launcher becomes current.
        WRAPPER.launch(Emulator.start(server));
        assertTrue(Emulator.closed());
    }

    @Test
    public void secondLaunchShowsStoredMenuOptions() throws Exception
    {
        Emulator.start(server);
        startAndAwaitAd();
        Emulator.relaunch();
        // The relaunch keeps the stores, so the menu now comes from the table of contents stored
        // by the first fetch.
        assertEquals("cmd:start cmd:login cmd:help cmd:community cmd:exit", hints());
    }
}
