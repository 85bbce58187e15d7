/*
 * Drives the game screen through the emulator, with keys and private fields read by name. The
 * class starts the wrapper once, restarts it to bring up the MainScreen, and keeps that screen and
 * the midlet in static fields that every test shares. Each test starts from state 2, the main menu
 * in these tests, with selection at entry 0. States used: 1 logo, 4 loading, 3 board, 6 about, 7
 * in-game menu, 8 sound screen. Sound is also shared, so any test that switches it off switches it
 * on again before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game's jobs, run from Goto Game as the ad wrapper starts it, with keys through the emulator.
 */
public class GameTest
{
    static WRAPPER midlet;
    static MainScreen screen;

    @BeforeClass
    public static void startGame() throws Exception
    {
        // No server is started for this class; the wrapper gets a base address on port 1 of this
        // machine.
        midlet = Emulator.start("http://localhost:1/");
        // The restart is what brings up the MainScreen awaited next.
        midlet.restart();
        Emulator.await("the game", () -> Emulator.current() instanceof MainScreen);
        screen = (MainScreen)Emulator.current();
        // The logo's own move to the menu loads the music first; let it end before any test.
        awaitState(2);
    }

    @Before
    public void toMainMenu() throws Exception
    {
        // Resets the screen so no test depends on where the previous one left it; tests that press
        // keys at once rely on the entry highlighted at the start being 0.
        screen.setState(2);
    }

    static int state() throws Exception
    {
        // Emulator.get reads the field by name and hands back the boxed value, so it is cast and
        // unboxed here.
        return ((Integer)Emulator.get(screen, "state")).intValue();
    }

    static void awaitState(int state) throws Exception
    {
        Emulator.await("state " + state, () -> state() == state);
    }

    static int selection() throws Exception
    {
        return ((Integer)Emulator.get(screen, "selection")).intValue();
    }

    static void play() throws Exception
    {
        // FIRE acts on the highlighted entry, so callers must have entry 0 (Start) selected; the
        // two awaits check that loading (4) comes before the board (3).
        Emulator.key(Emulator.FIRE);
        awaitState(4);
        awaitState(3);
    }

    @Test
    public void logoGivesWayToMenuAfterOneSecondOrAKey() throws Exception
    {
        long start = System.currentTimeMillis();
        screen.setState(1);
        awaitState(2);
        // From setState(1) to the menu must take at least 1000 ms, the logo's timed hold.
        assertTrue(System.currentTimeMillis() - start >= 1000);

        screen.setState(1);
        Emulator.key(Emulator.FIRE);
        // No await here: the key must move the logo to the menu before Emulator.key returns.
        assertEquals(2, state());
    }

    @Test
    public void rightAndLeftCycleFourEntriesAndWrap() throws Exception
    {
        // From entry 0, LEFT wraps to 3; RIGHT then gives 0, 1, 2, 3 and wraps to 0 again: four
        // entries.
        Emulator.key(Emulator.LEFT);
        assertEquals(3, selection());
        Emulator.key(Emulator.RIGHT);
        assertEquals(0, selection());
        for (int i = 1; i <= 3; i++)
        {
            Emulator.key(Emulator.RIGHT);
            assertEquals(i, selection());
        }
        Emulator.key(Emulator.RIGHT);
        assertEquals(0, selection());
    }

    @Test
    public void startShowsLoadingThenBoard() throws Exception
    {
        play();
        assertNotNull(MainScreen.board.pieces);
    }

    @Test
    public void leftSoftKeyOpensInGameMenuWhoseFirstEntryReturnsToBoard() throws Exception
    {
        play();
        GameBoard board = MainScreen.board;
        Emulator.key(Emulator.LEFT_SOFT);
        // The left soft key opens the in-game menu over the board.
        assertEquals(7, state());
        Emulator.key(Emulator.FIRE);
        assertEquals(3, state());
        // The same board object afterwards shows the game resumes rather than starting a new one.
        assertSame(board, MainScreen.board);
    }

    @Test
    public void soundScreenSwitchesSoundOffAndOn() throws Exception
    {
        // RIGHT moves to entry 1, and FIRE opens the sound screen (state 8).
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        assertEquals(8, state());
        Player menuTrack = screen.music.player;

        Emulator.key(Emulator.FIRE);
        // Switching off keeps the same player object but stops it.
        assertSame(menuTrack, screen.music.player);
        assertFalse(menuTrack.getState() == Player.STARTED);

        Emulator.key(Emulator.FIRE);
        // Switching on makes a new player and starts it rather than restarting the old one.
        assertNotSame(menuTrack, screen.music.player);
        assertEquals(Player.STARTED, screen.music.player.getState());

        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(2, state());
    }

    @Test
    public void aboutWrapsTextAndScrollsWithinIt() throws Exception
    {
        // Two LEFT presses from 0 land on entry 2 (0 to 3 to 2), which opens About.
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.FIRE);
        assertEquals(6, state());
        String[] lines = (String[])Emulator.get(screen, "aboutLines");
        for (int i = 0; i < lines.length; i++)
        {
            // Each wrapped line must fit in the screen width less 20 pixels.
            assertTrue(lines[i], screen.font.stringWidth(lines[i]) <= screen.screenWidth - 20);
        }

        int lineHeight = ((Integer)Emulator.get(screen, "lineHeight")).intValue();
        for (int i = 0; i < lines.length; i++) Emulator.key(Emulator.DOWN);
        int offset = ((Integer)Emulator.get(screen, "scrollOffset")).intValue();
        assertTrue(offset > 0);
        assertTrue(20 + (lines.length - offset) * lineHeight <= screen.screenHeight);
        // One DOWN per line pushes the offset as far as it goes: where the lines left just fit
        // under the 20-pixel top. With a height of 320, lineHeight 20 and 30 lines, 15 lines fit,
        // so the offset stops at 15: 20 + 15 × 20 = 320 fits and 20 + 16 × 20 = 340 does not.
        assertTrue(20 + (lines.length - offset + 1) * lineHeight > screen.screenHeight);

        for (int i = 0; i < lines.length; i++) Emulator.key(Emulator.UP);
        // As many UP presses bring the offset back to 0 and no lower.
        assertEquals(0, ((Integer)Emulator.get(screen, "scrollOffset")).intValue());
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(2, state());
    }

    @Test
    public void hidingPausesAndAnyKeyResumes() throws Exception
    {
        Display display = Display.getDisplay(midlet);
        // Showing another displayable hides the canvas, which must stop the music and set paused.
        display.setCurrent(new Form("Call"));
        Emulator.await("music stopped", () -> screen.music.player.getState() != Player.STARTED);
        assertTrue(((Boolean)Emulator.get(screen, "paused")).booleanValue());

        display.setCurrent(screen);
        Emulator.await("shown", () -> Emulator.current() == screen);
        // Any key, UP here, clears paused and starts the music again while sound is on.
        Emulator.key(Emulator.UP);
        assertFalse(((Boolean)Emulator.get(screen, "paused")).booleanValue());
        assertEquals(Player.STARTED, screen.music.player.getState());

        // With sound switched off on its screen, the key that resumes leaves the music stopped.
        screen.setState(8);
        // FIRE on the sound screen switches sound off before the second hide.
        Emulator.key(Emulator.FIRE);
        display.setCurrent(new Form("Call"));
        Emulator.await("paused", () -> ((Boolean)Emulator.get(screen, "paused")).booleanValue());
        display.setCurrent(screen);
        Emulator.await("shown", () -> Emulator.current() == screen);
        Emulator.key(Emulator.UP);
        assertFalse(screen.music.player.getState() == Player.STARTED);
        Emulator.key(Emulator.FIRE);
    }

    @Test
    public void startPlaysWithoutPlayerAfterSoundOffAndLoadsTrackOneWithSoundOn() throws Exception
    {
        Player menuTrack = screen.music.player;
        play();
        // With sound on, starting a game swaps the menu's player for a new, started one.
        assertNotSame(menuTrack, screen.music.player);
        assertEquals(Player.STARTED, screen.music.player.getState());

        screen.setState(2);
        // Entry 1, FIRE to switch off, right soft key back: sound is off for the next play.
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.RIGHT_SOFT);
        play();
        // With sound off, no player is made for the game.
        assertNull(screen.music.player);

        // Sound on again for the other tests.
        screen.setState(8);
        // FIRE on the sound screen switches sound back on.
        Emulator.key(Emulator.FIRE);
    }

    @Test
    public void placingTopShoesAndHairEndsTheRound() throws Exception
    {
        play();
        int[] keys = { Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN,
            Emulator.RIGHT, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE };
        for (int i = 0; i < keys.length; i++) Emulator.key(keys[i]);
        // The last FIRE places the final piece, yet the screen stays on the board (3) to show the
        // prompt.
        assertEquals(3, state());

        Emulator.await("the prompt",
            () -> ((Integer)Emulator.get(MainScreen.board, "animTicks")).intValue() * 5 >= screen.screenHeight);
        Emulator.key(Emulator.UP);
        // UP at the prompt leaves the board for the main menu.
        assertEquals(2, state());
    }

    @Test
    public void aPieceTakenOffTheBoardNoLongerCountsForThePattern() throws Exception
    {
        // A slot 1 piece, shoes and hair, then the top 9, which takes that piece off: pattern 1.
        play();
        int[] keys = { Emulator.DOWN, Emulator.RIGHT, Emulator.UP, Emulator.FIRE, Emulator.DOWN,
            Emulator.FIRE, Emulator.DOWN, Emulator.FIRE, Emulator.LEFT, Emulator.UP, Emulator.UP,
            Emulator.FIRE };
        for (int i = 0; i < keys.length; i++) Emulator.key(keys[i]);
        // pattern reads 1, so the piece that the top took off is no longer counted.
        assertEquals(1, ((Integer)Emulator.get(MainScreen.board, "pattern")).intValue());

        // The top 9, then a slot 1 piece, which takes it off: hair and shoes end no round.
        screen.setState(2);
        play();
        keys = new int[] { Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT,
            Emulator.FIRE, Emulator.FIRE, Emulator.FIRE };
        for (int i = 0; i < keys.length; i++) Emulator.key(keys[i]);
        // The board's own state stays 0 with hair and shoes placed, so no round ended.
        assertEquals(0, ((Integer)Emulator.get(MainScreen.board, "state")).intValue());
    }
}
