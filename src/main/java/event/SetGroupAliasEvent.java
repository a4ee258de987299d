package event;

/**
 * Asks to set the own alias in a group.
 */
public class SetGroupAliasEvent {
    public final String simpleName;
    public final String alias;

    public SetGroupAliasEvent(String simpleName, String alias) {
        this.simpleName = simpleName;
        this.alias = alias;
    }
}
