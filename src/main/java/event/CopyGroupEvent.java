package event;

/**
 * A group was copied; with is the new group's jid.
 */
public class CopyGroupEvent {
    public final String type;
    public final String with;

    public CopyGroupEvent(String type, String with) {
        this.type = type;
        this.with = with;
    }
}
