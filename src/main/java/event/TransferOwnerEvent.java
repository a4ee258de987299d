package event;

/**
 * Posted by the member list to transfer the group (a TransferGroupOwnerEvent).
 */
public class TransferOwnerEvent extends TransferGroupOwnerEvent {
    public TransferOwnerEvent(String groupSimpleName, String newOwner) {
        super(groupSimpleName, newOwner);
    }
}
