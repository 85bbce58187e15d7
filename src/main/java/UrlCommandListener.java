import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * UrlCommandListener listens for user to select a web link,
 * and then passes the link to the controller.
 */
public final class UrlCommandListener implements ItemCommandListener {

    /**
     * The controller.
     */
    private final AdController controller;

    /**
     * The url.
     */
    private final String url;

    /**
     * The label.
     */
    private final String label;

    /**
     * Constructs a new web link listener.
     *
     * @param controller the parent controller.
     * @param url a web URL.
     * @param label a short message identifying the web link.
     */
    public UrlCommandListener(AdController controller, String url, String label) {
        // One listener is bound to one link; url and label are fixed for its lifetime.
        this.controller = controller;
        this.url = url;
        this.label = label;
    }

    /**
     * Pass the link and its label to the controller.
     */
    public final void commandAction(Command command, Item item) {
        // The command and item are ignored, so every command attached to the item opens the same
        // url and label.
        controller.openUrl(url, label);
    }
}
