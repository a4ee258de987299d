package event;

/**
 * A session's unread count was cleared.
 */
public class SessionUnreadClearedEvent {
    public final String with;
    public final String chatType;

    public SessionUnreadClearedEvent(String with, String chatType) {
        this.with = with;
        this.chatType = chatType;
    }
}
