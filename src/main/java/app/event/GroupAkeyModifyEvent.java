package app.event;

/**
 * Asks to set a group's account id.
 */
public class GroupAkeyModifyEvent {
    public final String groupSimpleName;
    public final String akeyId;

    public GroupAkeyModifyEvent(String groupSimpleName, String akeyId) {
        this.groupSimpleName = groupSimpleName;
        this.akeyId = akeyId;
    }
}
