package event;

/**
 * Asks the contacts to refresh; type 0 refreshes the list, 1 reloads it.
 */
public class ContactRefreshEvent {
    public final int type;

    public ContactRefreshEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
