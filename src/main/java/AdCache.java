/*
 * Caches downloaded ads in MIDP record stores and later picks which cached ads to show. storeAd
 * takes each response: a menu/options response supplies the table-of-contents settings, while each
 * ad response is serialized with its headers and given to an AdLoader. That loader is either
 * queued in memory for placements "mx" and "st" or started once the previous loader has finished.
 * A batch runs beginBatch, then storeAd for each response, then saveCache, which writes the id
 * list and settings into the "AdCacheTOC" store. loadCachedAds, selectAdIds and loadAdRecord then
 * read the TOC and the per-ad stores (or the queued loaders) to choose eligible ads, count down
 * impressions and set the transaction id.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * As an AdTask it reacts to the end of a request: on success it shows cached ads or restarts the
 * game, and on failure it logs the failure and shows an info screen.
 */
public final class AdCache implements AdDataHandler, AdTask
{
    private final AdController controller;
    
    /**
     * Last ad id handed out. Being a byte it runs 1 to 127 and then wraps to -128, and each value
     * names the record store "AdCache" followed by that number.
     */
    private byte adCounter;
    /**
     * Ids of the ads stored in the current batch, in arrival order. It is null until beginBatch
     * and again after saveCache, so storeAd needs beginBatch first.
     */
    private Vector adIds;
    /**
     * The one loader thread running for a non-queued ad; joinLoader waits on it before another
     * starts and before saveCache writes the TOC.
     */
    private AdLoader loader;
    /**
     * Loaders for "mx" and "st" ads, keyed by store name. selectAdIds and loadAdRecord read these
     * instead of a record store, and nothing in this class removes entries.
     */
    private Hashtable pending = new Hashtable();
    /**
     * Headers and body of the menu/options response, kept until saveCache writes them to the TOC
     * and clears them.
     */
    private Hashtable headers;
    private byte[] body;
    /**
     * Taken from the ShowAdsImmediately header in saveCache, defaulting to true; when false,
     * onSuccess skips showing cached ads.
     */
    private boolean showImmediately;
    
    public AdCache(AdController controller)
    {
        this.controller = controller;
    }
    
    /**
     * Types other than the menu/options type, the XHTML type and image types are not read. For an
     * ad, the stored blob is cacheHeader's bytes, each header as a pair of writeUTF strings, an
     * empty terminator string, the content type, the length, and then the body.
     */
    public final void storeAd(Hashtable headers, String type, long length, InputStream is)
        throws IOException
    {
        if (type.equals("application/vnd.hovr.menu+options"))
        {
            this.headers = headers;
            this.body = new byte[(int)length];
            AdController.readFully(is, 0, body);
        }
        else
        {
            if (type.equals("application/vnd.hovr.binary+xhtml") || type.startsWith("image"))
            {
                String count = (String)headers.get("Count");
                String txids = (String)headers.get("TransactionIDs");
                String placement = (String)headers.get("GamePlacement");
                String expiryDate = (String)headers.get("ExpiryDate");

                AdByteStream headBytes = new AdByteStream(headers.size() * 30);
                DataOutputStream head = new DataOutputStream(headBytes);

                for(int i = 0; i < AdController.cacheHeader.length; i++)
                {
                    head.writeByte(AdController.cacheHeader[i]);
                }

                Enumeration keys = headers.keys();
                while (keys.hasMoreElements())
                {
                    String key = (String)keys.nextElement();
                    String value = (String)headers.get(key);
                    head.writeUTF(key);
                    head.writeUTF(value);
                }
                // An empty key ends the header pairs; the type and the length follow it.
                head.writeUTF("");
                head.writeUTF(type);
                head.writeLong(length);

                // Room for the head, the body and 64 spare bytes; the body is read in right after
                // the head, starting at offset headBytes.length().
                byte[] adBytes = new byte[headBytes.length() + (int)length + 64];
                System.arraycopy(headBytes.getBuffer(), 0, adBytes, 0, headBytes.length());
                AdController.readFully(is, headBytes.length(), adBytes);

                // Incremented before use, so a new cache's first ad gets id 1; beginBatch does not
                // reset it, so ids keep rising across batches.
                adCounter++;
                adIds.addElement(new Byte(adCounter));

                AdLoader loader = new AdLoader("AdCache" + adCounter, controller.getContext(),
                    txids, placement, count, expiryDate, type, adBytes);

                // With the literal on the left, a missing GamePlacement (null) simply takes the
                // else branch.
                if ("mx".equals(placement) || "st".equals(placement))
                {
                    // Keep "mx" and "st" ads in memory instead of starting a loader
                    pending.put("AdCache" + adCounter, loader);
                }
                else
                {
                    // Waits for the previous loader and rethrows its error, so at most one loader
                    // thread runs at a time.
                    joinLoader();
                    this.loader = loader;
                    this.loader.start();
                }
            }
        }
    }
    
    /**
     * Needs beginBatch and a menu/options response first: a null headers or adIds throws inside
     * the try and comes out as the "Error encountered caching ads" RuntimeException.
     */
    public final void saveCache()
    {
        joinLoader();
        // Save pertinent information to the table of contents
        RecordStore rs = null;
        try
        {
            // Opened with create set to true, so the first save makes the store; writeRecord pads
            // any missing lower records so that each field lands at its fixed id from 4 to 11.
            rs = RecordStore.openRecordStore("AdCacheTOC", true);

            writeRecord(rs, 4, toByteArray(adIds));
            // Record 5 is reset to an empty log for appendTocEntry to extend.
            writeRecordString(rs, 5, "");
            long now = new Date().getTime();
            // Record 6 holds the save time in milliseconds as a decimal string.
            writeRecordString(rs, 6, Long.toString(now));

            // Records 7 to 9 keep these header values as strings, and a missing header stores an
            // empty record. loadCachedAds later reads record 8 as the number of ads to show at
            // once.
            writeRecordString(rs, 7, (String)headers.get("Interval"));
            writeRecordString(rs, 8, (String)headers.get("ConcurrentAds"));
            writeRecordString(rs, 9, (String)headers.get("MaxReports"));
            writeRecordInt(rs, 10, 0);
            // Record 11 keeps the raw menu/options body, which openTocStream hands out as a
            // stream.
            writeRecord(rs, 11, body);

            showImmediately = AdController.parseBoolean((String)headers.get("ShowAdsImmediately"), true);
        }
        catch (RecordStoreException e)
        {
            throw new RuntimeException("Failed to create record store.\n\n" + e.toString());
        }
        catch (Exception e)
        {
            throw new RuntimeException("Error encountered caching ads.\n\n" + e.toString());
        }
        finally
        {
            // Clearing all three in finally means every later batch, whether this save failed or
            // not, must start again with beginBatch and a new menu/options response.
            body = null; 
            headers = null; 
            adIds = null;
            AdController.close(rs);
        }
    }

    public final void beginBatch()
    {
        // Starts a batch: earlier ids are dropped from this list, but adCounter keeps counting.
        adIds = new Vector();
    }

    /**
     * Calls each queued "mx"/"st" loader's run() on the calling thread, one after another, in the
     * Hashtable's enumeration order; the entries stay in pending afterwards.
     */
    public final void runPendingLoaders()
    {
        Enumeration en = pending.elements();
        while (en.hasMoreElements())
        {
            AdLoader loader = (AdLoader)en.nextElement();
            loader.run();
        }
    }

    /**
     * Tries to show cached ads as a first load. If that is not allowed or nothing is eligible, it
     * logs an "a" entry with family id "0" and restarts the game.
     */
    public final void onSuccess()
    {
        if ((showImmediately == false) || (!loadCachedAds(controller, true)))
        {
            //No more ads to load or showing ads not allowed.
            appendTocEntry('a', "0");
            controller.getGame().restart();
        }
    }

    /**
     * A SecurityException goes to the controller's own handler. Any other error is logged as
     * "a=0", reported, and the screen is replaced by a message with a Goto Game command.
     */
    public final void onError(Exception e)
    {
        if (e instanceof SecurityException)
        {
            controller.onSecurityError();
        }
        else
        {
            appendTocEntry('a', "0");
            controller.reportError(e);
            controller.deleteAll ();
            controller.setTitle("Info");
            controller.append("Please press Goto Game to continue.");
            controller.addCommand (controller.gotoGameCommand);
        }
    }

    public final void onDone()
    {
    }

    /**
     * Blocks until the current loader thread ends, then rethrows its stored error as a
     * RuntimeException. The field is cleared only when there was no error.
     */
    private void joinLoader()
    {
        if (loader != null)
        {
            if (loader.isAlive())
            {
                // Wait for the loader thread to finish
                try
                {
                    loader.join();
                }
                catch (InterruptedException e)
                {
                    throw new RuntimeException(e.toString());
                }
            }
            // If there was an exception we need to rethrow it!
            Throwable t = loader.getError();
            if (t != null)
            {
                throw new RuntimeException(t.toString());
            }
            loader = null;
        }
    }

    /**
     * Appends an entry of the form proposal=familyId@millis to the space-separated log in record
     * 5; an empty log becomes "a=0@" plus the time, and a second call adds " a=0@" plus the time
     * after it. A null familyId or a missing TOC store (it is opened without create) logs nothing,
     * and store errors are swallowed.
     */
    public static void appendTocEntry(char proposal, String familyId)
    {
        if (familyId == null) return;

        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("AdCacheTOC", false);
            StringBuffer log = new StringBuffer(readRecordString(rs, 5, ""));
            if (log.length() > 0) log.append(' ');
            log.append(proposal).append('=').append(familyId).append('@').append(new Date().getTime());
            writeRecordString(rs, 5, log.toString());
        }
        catch (RecordStoreException e)
        {
            // Ignored
        }
        finally
        {
            AdController.close(rs);
        }
    }
    
    /**
     * Writes records 1 to 3 as monetizeinfo, familyId, duration; writes nothing and returns false
     * if any is null.
     */
    public static boolean writeTocFields(String monetizeinfo, String duration, String familyId)
        throws RecordStoreException
    {
        // Should only return true when monetizeinfo, duration and familyId are all proper values
        if ((monetizeinfo == null) || (duration == null) || (familyId == null))
        {
            return false;
        }

        RecordStore rs = null;
        try
        {
            // The store is created if absent; any store error propagates to the caller after the
            // store is closed.
            rs = RecordStore.openRecordStore("AdCacheTOC", true);
            writeRecordString(rs, 1, monetizeinfo);
            writeRecordString(rs, 2, familyId);
            writeRecordString(rs, 3, duration);
        }
        finally
        {
            AdController.close(rs);
        }

        // success
        return true;
    }

    /**
     * Returns {monetizeinfo, familyId, duration} from records 1 to 3, as writeTocFields wrote
     * them. Returns null when the store is missing.
     */
    public static String[] readTocFields()
    {
        String monetizeinfo, duration, familyId;

        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("AdCacheTOC", false);
            // A missing record gives a null element rather than a null array; only a failure to
            // open the store returns null.
            monetizeinfo = readRecordString(rs, 1, null);
            familyId = readRecordString(rs, 2, null);
            duration = readRecordString(rs, 3, null);
        }
        catch (RecordStoreException e)
        {
            return null;
        }
        finally
        {
            AdController.close(rs);
        }

        return new String[] { monetizeinfo, familyId, duration };
    }
    
    /**
     * Converts a vector of Byte into a byte array.
     */
    private static byte[] toByteArray(Vector vector)
    {
        // Every element must be a Byte, or the cast throws ClassCastException.
        byte[] rv = new byte[vector.size()];
        for (int i = 0; i < rv.length; i++)
        {
            rv[i] = ((Byte)vector.elementAt(i)).byteValue();
        }
        return rv;
    }

    /**
     * Takes the ad from a queued loader when one exists, otherwise from its record store: record 4
     * holds impressions, 2 the transaction ids, 6 the content type and 7 the content. Each call
     * uses up one impression and stores the new count back; a store error is reported and gives
     * null.
     */
    public final Object[] loadAdRecord(AdController controller, String rsName)
    {
        String transactionIds;
        byte[] content;
        String contentType;
        AdLoader cachedLoader;
        int impressions;
        if ((cachedLoader = (AdLoader)pending.get(rsName)) == null)
        {
            RecordStore adStore = null;
            try
            {
                adStore = RecordStore.openRecordStore(rsName, false);

                // Get number of reported impressions for current ad ...
                impressions = readRecordInt(adStore, 4, 1);

                // Decrement ...
                impressions--;
                // A missing or non-numeric count reads as 1 and is saved as 0 after the decrement.
                writeRecordInt(adStore, 4, impressions);

                transactionIds = readRecordString(adStore, 2, null);

                contentType = readRecordString(adStore, 6, null);
                content = readRecordBytes(adStore, 7, null);
            }
            catch (RecordStoreException e)
            {
                controller.reportError(e);
                return null;
            }
            finally
            {
                AdController.close(adStore);
            }
        }
        else
        {
            // Get number of reported impressions for current ad ...
            impressions = parseIntOrDefault(cachedLoader.count, 1);

            // Decrement ...
            impressions--;
            // The count is written back to the loader as a string, the same form the store uses.
            cachedLoader.count = Integer.toString(impressions);

            transactionIds = cachedLoader.transactionIds;

            contentType = cachedLoader.contentType;
            content = cachedLoader.content;
        }

        // A null id list leaves the controller's id unchanged.
        if (transactionIds != null)
        {
            // Split on commas, keeping empty tokens
            Vector ids = new Vector();
            StringBuffer sb = new StringBuffer();
            // Keeping empty tokens keeps positions aligned, so "a,,b" gives "a", "" and "b".
            for (int j = 0; j < transactionIds.length(); j++)
            {
                char ch;
                if ((ch = transactionIds.charAt(j)) == ',')
                {
                    ids.addElement(sb.toString());
                    sb.setLength(0); // clear string buffer
                    continue;
                }
                sb.append(ch);
            }
            ids.addElement(sb.toString()); // and the last one...

            // Pick the entry for the remaining impression count, or the first one
            int pos;
            String transactionId;
            // Ids are used front to back as the count falls: with three ids and a count of 3, the
            // decremented 2 picks index 0, then 1 picks index 1, then 0 picks index 2. A count
            // below zero (pos equals size) or at least the number of ids (pos negative) falls back
            // to the first id.
            if ((pos = ids.size() - impressions - 1) < ids.size() && pos >= 0)
            {
                transactionId = ((String)ids.elementAt(pos)).trim();
            }
            else
            {
                transactionId = ((String)ids.elementAt(0)).trim();
            }
            controller.setID(transactionId);
        }

        return new Object[] { contentType, content };
    }

    /**
     * Returns true only when at least one ad was passed to the controller. With nothing eligible,
     * it deletes the record store of every listed ad id and returns false, while the TOC itself
     * stays.
     */
    public final boolean loadCachedAds(AdController controller, boolean firstLoad)
    {
        // Initialize variables used in the finally block
        RecordStore toc = null;
        // RecordStoreFullException and RecordStoreNotFoundException are subclasses of
        // RecordStoreException, so they must be caught before it; a missing TOC is not reported
        // and falls through to return false.
        try
        {
            // The number of ads that it should load simultaneously
            int adsPerBlock;
            
            // The table of contents
            toc = RecordStore.openRecordStore("AdCacheTOC", false);
            
            // How many ads we can have running at a given time.
            adsPerBlock = readRecordInt(toc, 8, 1);

            // Get the array of byteblocks...
            byte[] storedIds = readRecordBytes(toc, 4, null);
            // adsPerBlock falls back to 1 when record 8 is missing or not a number, and a missing
            // record 4 gives an empty selection.
            byte[] adIDs = selectAdIds(storedIds, adsPerBlock, firstLoad);

            if (adIDs.length == 0)
            {
                if (storedIds != null)
                {
                    for (int i = 0; i < storedIds.length; i ++)
                    {
                        // A store that does not exist throws RecordStoreNotFoundException here;
                        // the catch below turns it into a false return, and later ids are not
                        // deleted.
                        RecordStore.deleteRecordStore("AdCache" + storedIds[i]);
                    }
                }
                return false;
            }
            
            // Pass the list of ads to the controller.
            controller.loadAds(adIDs, firstLoad);
            return true;
        }
        catch (RecordStoreFullException e)
        {
            controller.reportError(e);
            return false;
        }
        catch (RecordStoreNotFoundException e)
        {
            // The table of contents does not exist
        }
        catch (RecordStoreException e)
        {
            controller.reportError(e);
            return false;
        }
        finally
        {
            AdController.close(toc);
        }
        return false;
    }

    /**
     * An ad is eligible when it has impressions left, has not expired and suits the load: "st"
     * only on the first load, "en" only on later ones. Expiry is compared with the current time in
     * milliseconds; a missing expiry reads as Long.MAX_VALUE, so that ad never expires.
     */
    private byte[] selectAdIds(byte[] storedIds, int adsPerBlock, boolean firstLoad)
    {
        if (storedIds == null)
        {
            return new byte[0];
        }
        
        String placement, storeName;
        long today = new Date().getTime();

        /**
         * Filter out ineligible ads from the table of contents
         */
        Vector eligibleAds = new Vector();
        for (int i = 0; i < storedIds.length; i++)
        {
            byte id = storedIds[i];
            storeName = "AdCache" + id;
            // Add eligible ads to our list ..
            placement = null;

            AdLoader cachedLoader;
            // Stays 0 if the store cannot be opened, which makes that ad ineligible.
            int impressions = 0;
            long expiryDate = 0;
            if ((cachedLoader = (AdLoader)pending.get(storeName)) == null)
            {
                RecordStore adStore = null;
                try
                {
                    adStore = RecordStore.openRecordStore(storeName, false);
                    impressions = readRecordInt(adStore, 4, 1);
                    placement = readRecordString(adStore, 3, null);
                    expiryDate = readRecordLong(adStore, 5, Long.MAX_VALUE);
                }
                catch (RecordStoreException _)
                {
                }
                finally
                {
                    AdController.close(adStore);
                }
            }
            else
            {
                // Get number of reported impressions for current ad ...
                impressions = parseIntOrDefault(cachedLoader.count, 1);
                expiryDate = parseLongOrDefault(cachedLoader.expiryDate, Long.MAX_VALUE);
                placement = cachedLoader.placement;
            }

            // "st" ads only on the first load, "en" ads only after it
            if (impressions > 0 && expiryDate >= today && (!"st".equals(placement) || firstLoad) && (!"en".equals(placement) || firstLoad == false))
            {
                eligibleAds.addElement(new Byte(id));
            }
        }
        
        /**
         * If there are less remaining ads then is needed, return all the
         * remaining ads.
         */
        if (adsPerBlock >= eligibleAds.size())
        {
            // When the block can hold every eligible ad, all of them are returned in TOC order;
            // otherwise adsPerBlock distinct ads are drawn at random below.
            return toByteArray(eligibleAds);
        }

        /**
         * Randomly pick ads in a given block or thread to run.
         */
        Vector fullList = new Vector();
        // Each pass draws until it finds an id not yet picked; Byte.equals compares values, so
        // contains catches repeats. A ConcurrentAds of 0 or less gives an empty result whenever
        // some ad is eligible.
        Random rand = new Random();
        for (int j = 0; j < adsPerBlock; j++)
        {
            Byte result;
            do
            {
                result = (Byte)eligibleAds.elementAt(AdController.randomInt(rand, eligibleAds.size()));
            }
            while (fullList.contains(result));
            fullList.addElement(result);
        }
        return toByteArray(fullList);
    }

    /**
     * Read byte-blocks out of the database
     */
    private static byte[] readRecordBytes(RecordStore rs, int record, byte[] defaultValue)
    {
        // Any failure, including a missing record id, returns defaultValue.
        try
        {
            return rs.getRecord(record);
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    /**
     *  Read ints out of the database
     */
    private static int readRecordInt(RecordStore rs, int record, int defaultValue)
    {
        // A missing, empty or non-numeric record reads as the default.
        return parseIntOrDefault(readRecordString(rs, record, null), defaultValue);
    }

    /**
     * Both null and non-numeric text throw NumberFormatException, which gives defaultValue.
     */
    private static int parseIntOrDefault(String str, int defaultValue)
    {
        try
        {
            return Integer.parseInt(str);
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    /**
     * Read longs out of the database
     */
    public static long readRecordLong(RecordStore rs, int record, long defaultValue)
    {
        return parseLongOrDefault(readRecordString(rs, record, null), defaultValue);
    }

    private static long parseLongOrDefault(String str, long defaultValue)
    {
        try
        {
            return Long.parseLong(str);
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    /**
     * Read Strings out of the database
     */
    public static String readRecordString(RecordStore rs, int record, String defaultValue)
    {
        try
        {
            // Bytes are decoded with the platform default encoding, matching getBytes in
            // writeRecordString. MIDP's getRecord returns null for a record with no data, so an
            // empty record also ends in the catch and yields defaultValue.
            return new String(rs.getRecord(record));
        }
        catch (Exception e)
        {
            // If there is an exception then the record was not found.
            // Return the default value
            return defaultValue;
        }
    }

    /**
     * Writes a record, adding empty records up to the given index if needed
     */
    public static void writeRecord(RecordStore rs, int record, byte[] buffer)
        throws RecordStoreException
    {
        // A null buffer stores an empty record.
        if (buffer == null)
            buffer = new byte[0];
        
        // Record ids are issued in sequence, so an id below getNextRecordID has already been
        // issued and is overwritten in place. Otherwise empty records are added until the next id
        // equals record; in a new store (next id 1), writing record 4 adds empty records 1 to 3
        // and then 4.
        if (rs.getNextRecordID() > record)
        {
            rs.setRecord(record, buffer, 0, buffer.length);
            return;
        }

        while (rs.getNextRecordID() < record)
        {
            try
            {
                // we must add records in order
                rs.addRecord(new byte[0], 0, 0);
            }
            catch (RecordStoreException e)
            {
                throw new RecordStoreException("Failed at addRecord part 1.\n\n" + e);
            }
        }
        
        try
        {
            // Create the record which we had hoped to add at the record index
            // which was specified above
            rs.addRecord(buffer, 0, buffer.length);
        }
        catch (RecordStoreException e)
        {
            throw new RecordStoreException("Failed at addRecord part 2.\n\n" + e);
        }
    }

    /**
     * Write an int as a String field in the database
     */
    private static void writeRecordInt(RecordStore rs, int record, int value)
        throws RecordStoreException
    {
        writeRecordString(rs, record, Integer.toString(value));
    }

    /**
     * Write String fields in the database
     */
    public static void writeRecordString(RecordStore rs, int record, String value)
        throws RecordStoreException
    {
        byte buffer[] = null;
        // A null value becomes an empty record; getBytes uses the platform default encoding.
        if (value != null)
        {
            buffer = value.getBytes();
        }
        writeRecord(rs, record, buffer);
    }

    /**
     * True only when the TOC store exists and records 1 to 3, written by writeTocFields, all read
     * back as strings; any store error gives false.
     */
    public static boolean isCacheReady()
    {
        // Check for master TOC indicating cache existence
        RecordStore cache = null;
        try
        {
            cache = RecordStore.openRecordStore("AdCacheTOC", false);

            return ((readRecordString(cache, 1, null) != null) &&
                    (readRecordString(cache, 2, null) != null) &&
                    (readRecordString(cache, 3, null) != null));
        }
        catch (RecordStoreException e)
        { }
        finally
        {
            AdController.close(cache);
        }

        return false;
    }

    /**
     * Returns the menu/options body saved in record 11 as a stream, or null when the store or
     * record is missing or any error occurs. The stream reads from the byte array already fetched,
     * so closing the store in finally does not affect it.
     */
    public static DataInputStream openTocStream()
    {
        RecordStore cache = null;
        try
        {
            cache = RecordStore.openRecordStore("AdCacheTOC", false);

            byte[] tocdata = readRecordBytes(cache, 11, null);
            if (tocdata == null) return null;
            return new DataInputStream(new ByteArrayInputStream(tocdata));
        }
        catch (Exception e)
        { return null; }
        finally
        {
            AdController.close(cache);
        }
    }
}
