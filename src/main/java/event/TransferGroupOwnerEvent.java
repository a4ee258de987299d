package event;

/**
 * Asks to transfer a group to a new owner.
 */
public class TransferGroupOwnerEvent {
    public final String groupSimpleName;
    public final String newOwner;

    public TransferGroupOwnerEvent(String groupSimpleName, String newOwner) {
        this.groupSimpleName = groupSimpleName;
        this.newOwner = newOwner;
    }
}
