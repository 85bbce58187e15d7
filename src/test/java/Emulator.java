import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet in MicroEmulator's 240x320 resizable device without a window, set up as
 * org.microemu.app.Headless sets up its own, with the record stores in memory.
 */
final class Emulator
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The lines that the stand-in ad server printed, one per request. */
    static final Vector served = new Vector();
    /** The URLs that the MIDlet handed to platformRequest. */
    static final Vector requests = new Vector();
    /** When set, platformRequest fails with it. */
    static Exception requestFailure;
    static Common common;

    /** Starts the MIDlet on a new emulator, with empty record stores and the given Ad-Server. */
    static WRAPPER start(String adServer) throws Exception
    {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Game, /logo.png, WRAPPER\nMIDlet-Name: Game\nMIDlet-Vendor: Test\n"
            + "MIDlet-Version: 1.0\nAd-Server: " + adServer + "\n");
        out.close();
        EmulatorContext context = new EmulatorContext()
        {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }

            public InputStream getResourceAsStream(String name)
            {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url)
            {
                requests.addElement(url);
                if (requestFailure != null) Emulator.<RuntimeException>sneakyThrow(requestFailure);
                return false;
            }
        };
        common = new Common(context);
        common.initParams(new Vector(Arrays.asList(new String[] { "--rms", "memory",
            "--resizableDevice", "240", "320", "--appclassloader", "system",
            "--propertiesjad", jad.getPath(), "WRAPPER" })),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
        return relaunch();
    }

    /** Starts the MIDlet again on the same emulator, which keeps its record stores. */
    static WRAPPER relaunch() throws Exception
    {
        common.initMIDlet(true);
        await("the Game Menu", () -> current() instanceof MenuCanvas);
        return (WRAPPER)MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Starts the stand-in ad server from stubs/ on a free port of this machine and returns its
     * base URL, the Ad-Server setting.
     */
    static String startServer() throws Exception
    {
        ServerSocket socket = new ServerSocket(0);
        String port = Integer.toString(socket.getLocalPort());
        socket.close();
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/AdServer.java", port).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        out.readLine();
        new Thread(() ->
        {
            try
            {
                for (String line; (line = out.readLine()) != null; ) served.addElement(line);
            }
            catch (IOException e)
            {
            }
        }).start();
        return "http://localhost:" + port + "/";
    }

    private static <E extends Exception> void sneakyThrow(Exception e) throws E
    {
        throw (E)e;
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current()
    {
        return display().getCurrent();
    }

    static boolean closed()
    {
        return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
    }

    /** Presses and releases a key, and waits until the display has handled both. */
    static void key(int code) throws InterruptedException
    {
        DisplayAccess display = display();
        display.keyPressed(code);
        display.keyReleased(code);
        Object done = new Object();
        synchronized (done)
        {
            display.getDisplay().callSerially(() ->
            {
                synchronized (done) { done.notify(); }
            });
            done.wait(5000);
        }
    }

    /**
     * The labels of the current screen's commands, in order, joined by commas. The list is read
     * under its own lock, since the program's threads add and remove commands while tests wait.
     */
    static String commands()
    {
        StringBuffer labels = new StringBuffer();
        Vector commands = display().getCurrentUI().getCommandsUI();
        synchronized (commands)
        {
            for (int i = 0; i < commands.size(); i++)
            {
                if (i > 0) labels.append(',');
                labels.append(((CommandUI)commands.elementAt(i)).getCommand().getLabel());
            }
        }
        return labels.toString();
    }

    /** Chooses the current screen's command of that label. */
    static void command(String label)
    {
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++)
        {
            Command command = ((CommandUI)commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) display().commandAction(command, current());
        }
    }

    /** A field of the program's object, read as the test sees it. */
    static Object get(Object object, String name) throws Exception
    {
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Waits until the current screen has that title and a command of that label, the one that is
     * added last, so that the screen is complete.
     */
    static void awaitScreen(String title, String lastCommand) throws Exception
    {
        await(title + " with " + lastCommand, () -> title.equals(current().getTitle())
            && Arrays.asList(commands().split(",")).contains(lastCommand));
    }

    interface Condition { boolean holds() throws Exception; }

    /** Waits up to ten seconds for the condition; fails when it never holds. */
    static void await(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("never: " + what);
            Thread.sleep(20);
        }
    }
}
