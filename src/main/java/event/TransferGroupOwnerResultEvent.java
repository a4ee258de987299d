package event;

/**
 * Posted when a group transfer finished (a TransferOwnerResultEvent).
 */
public class TransferGroupOwnerResultEvent extends TransferOwnerResultEvent {
    public TransferGroupOwnerResultEvent(String result, String newOwner) {
        super(result, newOwner);
    }
}
