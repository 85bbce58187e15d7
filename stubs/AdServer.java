// Stand-in for the ad and sign-in service that the game's ad wrapper talks to; the real service
// cannot be had here. It serves a fixed bundle of menu options and two ads, counts impression
// reports and signs users in, over plain HTTP on a port of this machine.
//
// Run: java stubs/AdServer.java PORT   (the image ad is ad.png beside this file)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdServer
{
    private static final Map<String, Integer> impressions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        String base = "http://localhost:" + port + "/";
        byte[] image = Files.readAllBytes(Path.of(AdServer.class.getProtectionDomain().getCodeSource()
            .getLocation().getPath()).resolveSibling("ad.png"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ads", ex -> answer(ex, 200, "application/vnd.hovr.bundle", bundle(base, image)));
        server.createContext("/impressions", ex ->
        {
            int n = impressions.merge(String.valueOf(id(ex)), 1, Integer::sum);
            answer(ex, 200, "text/plain", ("impressions " + n).getBytes());
        });
        server.createContext("/login", ex ->
        {
            String name = id(ex);
            if (name == null || name.isEmpty())
            {
                answer(ex, 403, "text/plain", "A name is needed".getBytes());
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            out.writeUTF(name);
            out.writeUTF("30");
            out.writeUTF("family-" + name);
            answer(ex, 200, "application/vnd.hovr.login", body.toByteArray());
        });
        server.createContext("/community", ex -> answer(ex, 200, "text/plain", "Community".getBytes()));
        server.start();
        System.out.println("Ad server stand-in on " + base);
    }

    private static String id(HttpExchange ex)
    {
        return ex.getRequestHeaders().getFirst("Id");
    }

    private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException
    {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " Id=" + id(ex) + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(body);
        }
    }

    /**
     * The menu options, an image ad placed st and a text ad with a link placed en, each part laid
     * out as UTF key/value pairs, an empty key, the UTF type, the length as a long, the bytes.
     */
    private static byte[] bundle(String base, byte[] image) throws IOException
    {
        ByteArrayOutputStream menu = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(menu);
        String[][] items = {
            { "cmd:start", "Start", "" },
            { "cmd:login", "Login", base + "login" },
            { "cmd:help", "Help", "Dress the doll: pick a piece with the keys and place it with Fire." },
            { "cmd:community", "Community", base + "community" },
            { "cmd:exit", "Exit", "" } };
        m.writeInt(items.length);
        for (String[] item : items)
        {
            m.writeUTF(item[0]);
            m.writeUTF(item[1]);
            m.writeUTF(item[2]);
        }

        ByteArrayOutputStream text = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(text);
        t.writeUTF("Thanks for playing!");
        t.writeUTF("");
        t.writeUTF("Visit the community");
        t.writeUTF(base + "community");

        String expiry = Long.toString(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bundle);
        part(out, headers("Interval", "60", "ConcurrentAds", "1", "MaxReports", "10", "ShowAdsImmediately", "true"),
            "application/vnd.hovr.menu+options", menu.toByteArray());
        part(out, headers("Count", "3", "TransactionIDs", "st-1,st-2,st-3", "GamePlacement", "st", "ExpiryDate", expiry),
            "image/png", image);
        part(out, headers("Count", "3", "TransactionIDs", "en-1,en-2,en-3", "GamePlacement", "en", "ExpiryDate", expiry),
            "application/vnd.hovr.binary+xhtml", text.toByteArray());
        return bundle.toByteArray();
    }

    private static Map<String, String> headers(String... pairs)
    {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
        {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static void part(DataOutputStream out, Map<String, String> headers, String type, byte[] body)
        throws IOException
    {
        for (Map.Entry<String, String> header : headers.entrySet())
        {
            out.writeUTF(header.getKey());
            out.writeUTF(header.getValue());
        }
        out.writeUTF("");
        out.writeUTF(type);
        out.writeLong(body.length);
        out.write(body);
    }
}
