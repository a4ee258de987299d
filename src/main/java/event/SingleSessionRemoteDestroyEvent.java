package event;

/**
 * A single session was destroyed remotely.
 */
public class SingleSessionRemoteDestroyEvent {
    public final String with;

    public SingleSessionRemoteDestroyEvent(String with) {
        this.with = with;
    }
}
