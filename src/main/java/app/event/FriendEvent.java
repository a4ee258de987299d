package app.event;

/**
 * A friend relation changed with the given jid.
 */
public class FriendEvent {
    public final String with;

    public FriendEvent(String with) {
        this.with = with;
    }

    public String getWith() {
        return with;
    }
}
