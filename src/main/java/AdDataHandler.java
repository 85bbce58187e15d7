import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Receives each part of an ad bundle: its headers, type, length and a stream of its bytes.
 */
interface AdDataHandler
{
    public void storeAd(Hashtable headers, String type, long length, InputStream is)
        throws IOException;
}
