/*
 * Task callback that adds a command to the controller's screen once the request succeeds, reports
 * the exception on failure, and does nothing when done.
 */
import javax.microedition.lcdui.Command;

final class AddCommandTask implements AdTask
{
    private final AdController controller;
    private final Command command;
    
    public AddCommandTask(AdController controller, Command command)
    {
        this.controller = controller;
        this.command = command;
    }

    public final void onSuccess() { controller.addCommand(command); }
    public final void onError(Exception e) { controller.reportError(e); }
    public final void onDone() { }
}
