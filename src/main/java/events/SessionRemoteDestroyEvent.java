package events;

/**
 * A group session was destroyed remotely.
 */
public class SessionRemoteDestroyEvent {
    public final String groupSimpleName;

    public SessionRemoteDestroyEvent(String groupSimpleName) {
        this.groupSimpleName = groupSimpleName;
    }
}
