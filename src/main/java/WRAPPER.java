import javax.microedition.midlet.MIDlet;

/**
 * WRAPPER is a wrapper class for GameMIDlet that adds advertisement
 * functionality.
 */
public class WRAPPER extends GameMIDlet {

    /**
     * Whether startApp has already been called once.
     */
    private boolean started;

    /**
     * Static flag indicating whether the ad controller is active.
     */
    private static boolean running;

    /**
     * Starts the ad controller for the given MIDlet if it is a WRAPPER,
     * otherwise destroys the MIDlet.
     */
    public static void launch(MIDlet midlet) {
        if (midlet instanceof WRAPPER) {
            running = true;

            AdController ad = new AdController(midlet);
            ad.setAppId("YOUR_APP_ID");
            ad.attach((WRAPPER) midlet);
            ad.start();
            return;
        }
        midlet.notifyDestroyed();
   }

    /**
     * Ends the ad session and destroys the MIDlet.
     */
    public final void quit() {
        running = false;
        notifyDestroyed();
    }

    /**
     * On the first call shows the ad controller; later calls start the
     * game once the ad controller is no longer active.
     */
    public void startApp() {
        // The first call shows the ad and never starts the game. Later calls start it only once
        // quit or restart has cleared the static running flag.
        if (!started) {
            running = true;
            started = true;

            AdController ad = new AdController(this);
            ad.setAppId("YOUR_APP_ID");
            ad.attach(this);
            ad.show();
        } else if (!running) {
            super.startApp();
        }
    }

    /**
     * Ends the ad session and starts the game.
     */
    public final void restart() {
        // Clearing running first is what lets the startApp call below take the game branch, since
        // started is already true by then.
        running = false;

        try {
            // The instance must be set before startApp, because GameMIDlet.startApp reads it to
            // find the Display.
            setInstance();
            
        } catch (Exception e) {
            throw new Error(e.toString());
        }

        try {
            startApp();
        } catch (Exception e) {
            throw new Error(e.getMessage());
        }
    }
}
