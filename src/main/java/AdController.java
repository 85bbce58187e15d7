import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One ad session: the Game Menu, the requests to the ad server named by the Ad-Server setting,
 * and the form that shows the loading, info, help, login and ad screens.
 */
public final class AdController extends Form implements CommandListener
{
    /**
     * The fixed leading bytes of a cached ad.
     */
    static final byte[] cacheHeader = { 'A', 'D', 0, 1 };

    final Command gotoGameCommand = new Command("Goto Game", Command.OK, 1);
    private final Command backCommand = new Command("Back", Command.BACK, 1);
    private final Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private final Command okCommand = new Command("OK", Command.OK, 1);

    private final MIDlet midlet;
    private final Display display;
    private final AdCache cache = new AdCache(this);
    private WRAPPER game;
    private String appId;
    /**
     * The transaction id of the ad last loaded, sent with its impression report.
     */
    private String id;
    /**
     * The connection of the request in progress, closed by finishRequest.
     */
    private HttpConnection connection;
    private TextBox nameBox;
    /**
     * The url listener of each link command on the screen.
     */
    private final Hashtable links = new Hashtable();
    private String loginUrl;

    public AdController(MIDlet midlet)
    {
        super("");
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        setCommandListener(this);
    }

    public final void setAppId(String appId)
    {
        this.appId = appId;
    }

    public final String getContext()
    {
        return appId;
    }

    public final void attach(WRAPPER game)
    {
        this.game = game;
    }

    public final WRAPPER getGame()
    {
        return game;
    }

    final void setID(String id)
    {
        this.id = id;
    }

    /**
     * Shows the Game Menu: the menu options of the last fetch, or Start and Exit when none are
     * stored.
     */
    public final void show()
    {
        LabeledCommand[] items = null;
        DataInputStream in = AdCache.openTocStream();
        if (in != null)
        {
            try
            {
                items = new LabeledCommand[in.readInt()];
                for (int i = 0; i < items.length; i++)
                {
                    String hint = in.readUTF();
                    String name = in.readUTF();
                    items[i] = new LabeledCommand(null, Command.SCREEN, i, hint, in.readUTF(), name);
                }
            }
            catch (IOException e)
            {
                reportError(e);
                items = null;
            }
        }
        if (items == null)
        {
            items = new LabeledCommand[] {
                new LabeledCommand("cmd:start", "Start", Command.SCREEN, 1),
                new LabeledCommand("cmd:exit", "Exit", Command.EXIT, 2) };
        }
        display.setCurrent(new MenuCanvas(this, items));
    }

    /**
     * Shows the end ads when any are eligible; otherwise ends the MIDlet.
     */
    public final void start()
    {
        if (!cache.loadCachedAds(this, false))
        {
            game.quit();
        }
    }

    /**
     * Carries out a Game Menu item by its hint; an unknown hint does nothing.
     */
    final void select(LabeledCommand item)
    {
        String hint = item.getHint();
        if ("cmd:start".equals(hint))
        {
            showScreen("Loading");
            append("Loading ads...");
            new AdFetchTask(this, midlet.getAppProperty("Ad-Server") + "ads", appId)
                .start(new ChainedTask(this, cache));
        }
        else if ("cmd:exit".equals(hint))
        {
            game.quit();
        }
        else if ("cmd:help".equals(hint))
        {
            showScreen(item.getLabel());
            append(item.getDescription());
            addCommand(backCommand);
        }
        else if ("cmd:community".equals(hint))
        {
            openUrl(item.getDescription(), item.getLabel());
        }
        else if ("cmd:login".equals(hint))
        {
            // A screen of its own: the emulator's Form focuses a field only on its first showing,
            // and this form has shown the loading screen before.
            loginUrl = item.getDescription();
            nameBox = new TextBox(item.getLabel(), "", 32, TextField.ANY);
            nameBox.addCommand(okCommand);
            nameBox.addCommand(backCommand);
            nameBox.setCommandListener(this);
            display.setCurrent(nameBox);
        }
    }

    /**
     * Clears the form for a new screen with only its own commands, and shows it.
     */
    private void showScreen(String title)
    {
        deleteAll();
        setTitle(title);
        removeCommand(gotoGameCommand);
        removeCommand(backCommand);
        removeCommand(exitCommand);
        for (Enumeration e = links.keys(); e.hasMoreElements(); )
        {
            removeCommand((Command)e.nextElement());
        }
        links.clear();
        display.setCurrent(this);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c == gotoGameCommand)
        {
            game.restart();
        }
        else if (c == exitCommand)
        {
            game.quit();
        }
        else if (c == backCommand)
        {
            show();
        }
        else if (c == okCommand)
        {
            new AdFetchTask(this, loginUrl, nameBox.getString()).start(new ChainedTask(this, null));
        }
        else if (links.containsKey(c))
        {
            ((UrlCommandListener)links.get(c)).commandAction(c, null);
        }
    }

    /**
     * Shows the ads of the given ids on this form and reports the impression. On the first load
     * the screen has Back, and Goto Game once the impression is counted; later it has Exit.
     */
    final void loadAds(byte[] ids, boolean firstLoad)
    {
        showScreen(firstLoad ? "Ad" : "Thank you for playing");
        for (int i = 0; i < ids.length; i++)
        {
            Object[] ad = cache.loadAdRecord(this, "AdCache" + ids[i]);
            if (ad == null) continue;
            try
            {
                // The content is laid out as AdCache.storeAd wrote it.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[])ad[1]));
                in.skip(cacheHeader.length);
                readHead(in, new Hashtable());
                byte[] body = new byte[(int)in.readLong()];
                in.readFully(body);

                String type = (String)ad[0];
                if (type.startsWith("image"))
                {
                    append(Image.createImage(body, 0, body.length));
                }
                else
                {
                    // Pairs of text and url; an empty url is plain text.
                    DataInputStream xhtml = new DataInputStream(new ByteArrayInputStream(body));
                    while (xhtml.available() > 0)
                    {
                        String text = xhtml.readUTF();
                        String url = xhtml.readUTF();
                        if (url.length() == 0)
                        {
                            append(text);
                        }
                        else
                        {
                            // The link's command is one of the screen's too: the emulator's Form
                            // can neither focus a hyperlink nor show the commands of an item.
                            StringItem link = new StringItem(null, text, Item.HYPERLINK);
                            Command open = new Command(text, Command.SCREEN, 2);
                            UrlCommandListener listener = new UrlCommandListener(this, url, text);
                            link.setDefaultCommand(open);
                            link.setItemCommandListener(listener);
                            append(link);
                            addCommand(open);
                            links.put(open, listener);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                reportError(e);
            }
        }

        addCommand(firstLoad ? backCommand : exitCommand);
        new AdFetchTask(this, midlet.getAppProperty("Ad-Server") + "impressions", id).start(
            new ChainedTask(this, firstLoad ? new AddCommandTask(this, gotoGameCommand) : null));
    }

    /**
     * Reads UTF key/value pairs into headers up to an empty key, then returns the UTF type.
     */
    private static String readHead(DataInputStream in, Hashtable headers) throws IOException
    {
        for (String key = in.readUTF(); key.length() > 0; key = in.readUTF())
        {
            headers.put(key, in.readUTF());
        }
        return in.readUTF();
    }

    /**
     * Opens url with a GET that sends id in the Id header, and hands the response to the
     * listener. The connection stays open until finishRequest.
     */
    static void fetch(AdController controller, AdResponseListener listener, String url, String id)
    {
        try
        {
            HttpConnection c = (HttpConnection)Connector.open(url);
            controller.connection = c;
            c.setRequestMethod(HttpConnection.GET);
            c.setRequestProperty("Id", id);
            listener.handleResponse(c.getResponseCode(), c.getType(), c.getHeaderField("Hashes"),
                c.openInputStream());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Stores a bundle in the cache and a login in the table of contents; other responses are only
     * acknowledged. Any code but 200 is a failure.
     */
    final void onResponse(int code, String contentType, String hashes, InputStream is)
    {
        if (code != HttpConnection.HTTP_OK)
        {
            throw new RuntimeException("Server answered " + code);
        }
        try
        {
            DataInputStream in = new DataInputStream(is);
            if ("application/vnd.hovr.bundle".equals(contentType))
            {
                cache.beginBatch();
                AdByteStream bundle = new AdByteStream(1024);
                byte[] chunk = new byte[1024];
                for (int n; (n = in.read(chunk)) > 0; )
                {
                    bundle.write(chunk, 0, n);
                }
                DataInputStream parts = new DataInputStream(
                    new ByteArrayInputStream(bundle.getBuffer(), 0, bundle.length()));
                while (parts.available() > 0)
                {
                    Hashtable headers = new Hashtable();
                    String type = readHead(parts, headers);
                    byte[] part = new byte[(int)parts.readLong()];
                    parts.readFully(part);
                    cache.storeAd(headers, type, part.length, new ByteArrayInputStream(part));
                }
                cache.saveCache();
            }
            else if ("application/vnd.hovr.login".equals(contentType))
            {
                String monetizeinfo = in.readUTF();
                String duration = in.readUTF();
                AdCache.writeTocFields(monetizeinfo, duration, in.readUTF());
                show();
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
        catch (RecordStoreException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    final void finishRequest()
    {
        try
        {
            if (connection != null) connection.close();
        }
        catch (IOException e)
        {
        }
        connection = null;
    }

    /**
     * Ads kept in memory are written once a request is done, by one request at a time.
     */
    final synchronized void requestDone()
    {
        cache.runPendingLoaders();
    }

    final void showError(Exception e)
    {
        display.setCurrent(new Alert("Error", e.toString(), null, AlertType.ERROR), display.getCurrent());
    }

    final void reportError(Exception e)
    {
        System.out.println("Ad error: " + e);
    }

    /**
     * The user refused network use: the game starts without ads.
     */
    final void onSecurityError()
    {
        game.restart();
    }

    final void openUrl(String url, String label)
    {
        try
        {
            midlet.platformRequest(url);
        }
        catch (ConnectionNotFoundException e)
        {
            showError(e);
        }
    }

    /**
     * Fills buf from offset until it is full or the stream ends.
     */
    static void readFully(InputStream is, int offset, byte[] buf) throws IOException
    {
        for (int n; offset < buf.length && (n = is.read(buf, offset, buf.length - offset)) > 0; )
        {
            offset += n;
        }
    }

    static boolean parseBoolean(String s, boolean def)
    {
        if ("true".equalsIgnoreCase(s)) return true;
        if ("false".equalsIgnoreCase(s)) return false;
        return def;
    }

    /**
     * Closes the store quietly; null is allowed.
     */
    static void close(RecordStore rs)
    {
        if (rs == null) return;
        try
        {
            rs.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
    }

    /**
     * A number from 0 to n - 1.
     */
    static int randomInt(Random rand, int n)
    {
        return rand.nextInt(n);
    }
}
