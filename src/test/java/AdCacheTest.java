/*
 * Checks the cache rules by feeding bundles straight to AdController.onResponse and then reading
 * what the cache shows, reports and writes. Each test gets a new emulator with empty in-memory
 * record stores. The cache is private to the controller, so it is read by reflection. Ads are
 * built as text parts, so every item they put on the form is a StringItem whose text is the ad's
 * name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.RecordStoreManager;

/**
 * The rules that the ad jobs rest on: which stored ads are shown, which transaction id is
 * reported, and how a bundle is stored.
 */
public class AdCacheTest
{
    /**
     * One day of milliseconds ahead of and behind the clock when the class loads, written as the
     * decimal strings an ExpiryDate header carries.
     */
    static final String FUTURE = Long.toString(System.currentTimeMillis() + 86400000L);
    static final String PAST = Long.toString(System.currentTimeMillis() - 86400000L);

    AdController controller;
    AdCache cache;

    @Before
    public void launch() throws Exception
    {
        controller = new AdController(Emulator.start("http://localhost:1/"));
        cache = (AdCache)Emulator.get(controller, "cache");
    }

    /** A text ad whose one line is its name. */
    static String[] ad(String name, String placement, String count, String expiry, String txids)
    {
        return new String[] { name, placement, count, expiry, txids };
    }

    /**
     * Writes one bundle part as readHead in AdController reads it: alternating header keys and
     * values, an empty key to end them, the type, then the body's length as a long and the body
     * itself.
     */
    static void part(DataOutputStream out, String[] headers, String type, byte[] body) throws Exception
    {
        for (int i = 0; i < headers.length; i++) out.writeUTF(headers[i]);
        out.writeUTF("");
        out.writeUTF(type);
        out.writeLong(body.length);
        out.write(body);
    }

    /** Stores a bundle of these ads, as a fetch does, and writes the ones kept in memory. */
    void store(String[][] ads) throws Exception
    {
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bundle);
        // The bundle opens with a menu-options part before the ads. In the tests, the first ad
        // ends up in AdCache1, so this part takes no AdCache number.
        part(out, new String[] { "ConcurrentAds", "10" }, "application/vnd.hovr.menu+options", new byte[4]);
        for (int i = 0; i < ads.length; i++)
        {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            new DataOutputStream(text).writeUTF(ads[i][0]);
            new DataOutputStream(text).writeUTF("");
            part(out, new String[] { "GamePlacement", ads[i][1], "Count", ads[i][2], "ExpiryDate", ads[i][3],
                "TransactionIDs", ads[i][4] }, "application/vnd.hovr.binary+xhtml", text.toByteArray());
        }
        controller.onResponse(200, "application/vnd.hovr.bundle", null, new ByteArrayInputStream(bundle.toByteArray()));
        // requestDone runs the loaders that storeAd left pending, as a finished request would, so
        // the records exist before a test reads them.
        controller.requestDone();
    }

    String shown()
    {
        StringBuffer names = new StringBuffer();
        // The text of every form item, joined by spaces, which gives the ad names in the order
        // they were appended.
        for (int i = 0; i < controller.size(); i++) names.append(((StringItem)controller.get(i)).getText()).append(' ');
        return names.toString().trim();
    }

    @Test
    public void eligibleAdsHaveImpressionsLeftAnExpiryAheadAndTheirPlacement() throws Exception
    {
        // The start-only and end-only ads show on their own load, and the ad with placement mx
        // shows on both. The expired ad and the ad with a count of 0 never show.
        store(new String[][] { ad("start", "st", "1", FUTURE, "s"), ad("end", "en", "1", FUTURE, "e"),
            ad("any", "mx", "2", FUTURE, "m"), ad("expired", "st", "1", PAST, "x"), ad("used", "en", "0", FUTURE, "u") });

        assertTrue(cache.loadCachedAds(controller, true));
        assertEquals("start any", shown());
        assertTrue(cache.loadCachedAds(controller, false));
        assertEquals("end any", shown());
        // The mx ad began with two impressions and used one on each load, and the end ad used its
        // only one. Nothing is left, so the call returns false.
        assertFalse(cache.loadCachedAds(controller, false));
    }

    @Test
    public void transactionIdsAreReportedInTurnAsImpressionsRunOut() throws Exception
    {
        // Three impressions and three ids with stray spaces. Each load must set the controller's
        // id to the next id, trimmed, so a, b and then c.
        store(new String[][] { ad("end", "en", "3", FUTURE, "a, b ,c") });
        String[] expected = { "a", "b", "c" };
        for (int i = 0; i < expected.length; i++)
        {
            cache.loadAdRecord(controller, "AdCache1");
            assertEquals(expected[i], Emulator.get(controller, "id"));
        }
    }

    @Test
    public void eachPartOfBundleIsStoredFromItsOwnBytes() throws Exception
    {
        store(new String[][] { ad("first", "en", "1", FUTURE, "f"), ad("second", "en", "1", FUTURE, "s") });
        for (int id = 1; id <= 2; id++)
        {
            RecordStore store = RecordStore.openRecordStore("AdCache" + id, false);
            byte[] content = store.getRecord(7);
            store.closeRecordStore();
            // The last 64 bytes of each ad's content record must all be zero.
            for (int i = content.length - 64; i < content.length; i++) assertEquals(0, content[i]);
        }
        // Both records must still parse, and they are shown in bundle order.
        cache.loadCachedAds(controller, false);
        assertEquals("first second", shown());
    }

    @Test
    public void loaderFailureSurfacesFromSaveCache() throws Exception
    {
        // Every call on this store manager throws, so the loader that saveCache waits on ends with
        // that error.
        RecordStoreManager failing = (RecordStoreManager)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { RecordStoreManager.class }, (proxy, method, args) ->
            {
                throw new RecordStoreException("full");
            });
        Emulator.common.setRecordStoreManager(failing);
        cache.beginBatch();
        Hashtable headers = new Hashtable();
        headers.put("GamePlacement", "en");
        cache.storeAd(headers, "image/png", 1, new ByteArrayInputStream(new byte[1]));
        try
        {
            cache.saveCache();
            fail();
        }
        catch (RuntimeException e)
        {
            // The loader's failure must reach the caller through the RuntimeException's message.
            assertTrue(e.getMessage(), e.getMessage().indexOf("full") >= 0);
        }
    }
}
