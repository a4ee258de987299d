package event;

/**
 * The sync state; old when the state is outdated.
 */
public class SyncStateEvent {
    public final boolean old;

    public SyncStateEvent(boolean old) {
        this.old = old;
    }

    public boolean isOld() {
        return old;
    }
}
