/**
 * Callback of an AdTaskBase: onSuccess or onError once the task has run, then onDone in both
 * cases.
 */
interface AdTask
{
    public void onSuccess();
    public void onError(Exception e);
    public void onDone();
}
