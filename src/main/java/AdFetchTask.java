/*
 * Background task that fetches a URL with an id through AdController.fetch and hands the response
 * code, content type, hashes and body stream straight back to the controller.
 */
import java.io.InputStream;

final class AdFetchTask extends AdTaskBase implements AdResponseListener
{
    private final String url, id;
    
    public AdFetchTask(AdController controller, String url, String id)
    {
        super(controller);
        this.url = url;
        this.id = id;
    }

    protected final void runTask()
    {
        AdController.fetch(controller, this, url, id);
    }


    public final void handleResponse(int code, String contentType, String hashes, InputStream is)
    {
        controller.onResponse(code, contentType, hashes, is);
    }
}
