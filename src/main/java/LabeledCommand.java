import javax.microedition.lcdui.Command;

final class LabeledCommand extends Command
{
    private final String key, description, hint;

    public LabeledCommand(String label, String name, int type, int priority)
    {
        // Arguments are reordered: name becomes the Command label, label is kept as the hint, and
        // description is null.
        this(null, type, priority, label, null, name);
    }
    
    public LabeledCommand(
        String key, int type, int priority,
        String label,
        String description, String name)
    {
        // name, not label, is the text the Command itself carries.
        super(name, type, priority);
        this.key = key;
        this.description = description;
        this.hint = label;
    }

    public final String getKey() { return key; }
    public final String getDescription() { return description; }
    public final String getHint() { return hint; }
}
