package event;

/**
 * A receipt changed; message is its key.
 */
public class ReceiptRefreshEvent {
    public final String message;

    public ReceiptRefreshEvent(String message) {
        this.message = message;
    }
}
