package event;

/**
 * Result of transferring a group: the result and the new owner.
 */
public class TransferOwnerResultEvent {
    public final String message;
    public final String userName;

    public TransferOwnerResultEvent(String message, String userName) {
        this.message = message;
        this.userName = userName;
    }
}
