package app.event;

/**
 * An approval's status changed.
 */
public class RefreshApprovalStatusEvent {
    public final String id;

    public RefreshApprovalStatusEvent(String id) {
        this.id = id;
    }
}
