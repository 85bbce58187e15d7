import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * GameMIDlet is the main entry point for the game application.
 * It initializes the game and manages its lifecycle.
 */
public class GameMIDlet extends MIDlet {
    protected static GameMIDlet instance;
    protected static MainScreen currentScreen = null;

    /**
     * Set the MIDlet instance to this object.
     */
    public final void setInstance() {
        // Subclasses call this before startApp, because startApp reads the static field.
        instance = this;
    }

    /**
     * pauseApp, do nothing.
     */
    protected void pauseApp() {
    }

    /**
     * Get the main screen and set it as the current screen.
     */
    protected void startApp() {
        // Display is looked up through the static instance, not this, so setInstance must run
        // before startApp or the lookup gets null.
        currentScreen = BaseCanvas.getScreen();
        Display.getDisplay(instance).setCurrent(currentScreen);
    }

    /**
     * destroyApp, do nothing.
     */
    protected void destroyApp(boolean unconditional) {
    }
}
