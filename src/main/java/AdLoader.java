import javax.microedition.rms.RecordStore;

/**
 * Writes one cached ad to the record store of its name: 1 context, 2 transaction ids, 3
 * placement, 4 count, 5 expiry date, 6 content type, 7 content.
 */
final class AdLoader extends Thread
{
    /**
     * The store's name, kept apart from the thread's name, which the host may change.
     */
    private final String name;
    final String context, transactionIds, placement, expiryDate, contentType;
    final byte[] content;
    /**
     * Impressions left; AdCache writes it back as it uses them up.
     */
    String count;
    private Throwable error;

    public AdLoader(String name, String context, String transactionIds, String placement,
        String count, String expiryDate, String contentType, byte[] content)
    {
        this.name = name;
        this.context = context;
        this.transactionIds = transactionIds;
        this.placement = placement;
        this.count = count;
        this.expiryDate = expiryDate;
        this.contentType = contentType;
        this.content = content;
    }

    /**
     * Any throwable is kept for getError instead of ending the thread.
     */
    public final void run()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(name, true);
            AdCache.writeRecordString(rs, 1, context);
            AdCache.writeRecordString(rs, 2, transactionIds);
            AdCache.writeRecordString(rs, 3, placement);
            AdCache.writeRecordString(rs, 4, count);
            AdCache.writeRecordString(rs, 5, expiryDate);
            AdCache.writeRecordString(rs, 6, contentType);
            AdCache.writeRecord(rs, 7, content);
        }
        catch (Throwable t)
        {
            error = t;
        }
        finally
        {
            AdController.close(rs);
        }
    }

    public final Throwable getError()
    {
        return error;
    }
}
