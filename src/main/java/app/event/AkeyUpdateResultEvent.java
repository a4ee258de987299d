package app.event;

/**
 * Result of a group account-id update; result is the server's result code.
 */
public class AkeyUpdateResultEvent {
    public final String result;
    public final String akeyId;
    public final String groupSimpleName;

    public AkeyUpdateResultEvent(String result, String akeyId, String groupSimpleName) {
        this.result = result;
        this.akeyId = akeyId;
        this.groupSimpleName = groupSimpleName;
    }
}
