/**
 * Task callback that first tells the controller the request finished, then forwards the same
 * callback to the next task. With no next task, errors go to controller.showError, and the done
 * step only calls requestDone.
 */
final class ChainedTask implements AdTask
{
    private final AdController controller;
    private final AdTask next;
    
    public ChainedTask(AdController controller, AdTask next)
    {
        this.controller = controller;
        this.next = next;
    }

    public final void onSuccess()
    {
        controller.finishRequest();
        if (next != null) next.onSuccess();
    }
    
    public final void onError(Exception e)
    {
        controller.finishRequest();
        if (next != null) next.onError(e); else controller.showError(e);
    }
    
    public final void onDone()
    {
        controller.requestDone();
        if (next != null) next.onDone();
    }
}
