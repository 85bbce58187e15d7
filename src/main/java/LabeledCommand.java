/*
 * An LCDUI Command that also carries a key, a description and a hint, each returned unchanged by
 * its getter, while the label, type and priority go to Command itself.
 */
import javax.microedition.lcdui.Command;

final class LabeledCommand extends Command
{
    private final String key, description, hint;

    /**
     * The key is null as well.
     */
    public LabeledCommand(String hint, String label, int type, int priority)
    {
        // The hint comes before the label here, and description is null.
        this(null, type, priority, hint, null, label);
    }
    
    public LabeledCommand(
        String key, int type, int priority,
        String hint,
        String description, String label)
    {
        super(label, type, priority);
        this.key = key;
        this.description = description;
        this.hint = hint;
    }

    public final String getKey() { return key; }
    public final String getDescription() { return description; }
    public final String getHint() { return hint; }
}
