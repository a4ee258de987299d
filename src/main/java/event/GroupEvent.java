package event;

/**
 * A group changed; type names how.
 */
public class GroupEvent {
    public final String simpleName;
    public final int type;

    public GroupEvent(String simpleName, int type) {
        this.simpleName = simpleName;
        this.type = type;
    }
}
