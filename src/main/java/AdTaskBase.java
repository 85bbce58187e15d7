/**
 * A controller task that runs on a thread of its own and reports to an AdTask callback.
 */
abstract class AdTaskBase
{
    protected final AdController controller;

    protected AdTaskBase(AdController controller)
    {
        this.controller = controller;
    }

    protected abstract void runTask();

    /**
     * Runs the task on a new thread; then onSuccess, or onError with the task's exception, and
     * onDone in both cases.
     */
    public final void start(final AdTask task)
    {
        new Thread()
        {
            public void run()
            {
                Exception error = null;
                try
                {
                    runTask();
                }
                catch (Exception e)
                {
                    error = e;
                }

                try
                {
                    if (error == null) task.onSuccess(); else task.onError(error);
                }
                finally
                {
                    task.onDone();
                }
            }
        }.start();
    }
}
