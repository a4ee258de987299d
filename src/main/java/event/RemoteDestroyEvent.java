package event;

/**
 * Messages were destroyed remotely up to the timestamp.
 */
public class RemoteDestroyEvent {
    public final String username;
    public final long timestamp;

    public RemoteDestroyEvent(String username, long timestamp) {
        this.username = username;
        this.timestamp = timestamp;
    }
}
