package app.event;

/**
 * Dismisses the dialog whose id the target holds.
 */
public class DialogDismissEvent {
    public final IdEvent target;

    public DialogDismissEvent(IdEvent target) {
        this.target = target;
    }
}
