import java.io.InputStream;

/**
 * Receives the response of a fetch: its code, content type, Hashes header and body.
 */
interface AdResponseListener
{
    public void handleResponse(int code, String contentType, String hashes, InputStream is);
}
