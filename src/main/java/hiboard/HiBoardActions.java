package hiboard;

/**
 * The broadcasts exchanged with the HiBoard launcher: it asks for the unread count and for a
 * timeline update; the app answers with the count and launches it.
 */
public final class HiBoardActions {
    private static final String P = "hiboard.intent.action.";

    public static final String ACTION_REQUEST_UNREAD_MESSAGES = P + "REQUEST_UNREAD_MESSAGES";
    public static final String ACTION_UPDATE_TIMELINE = P + "UPDATE_TIMELINE";
    public static final String ACTION_UNREAD_MESSAGES = P + "UNREAD_MESSAGES";
    public static final String ACTION_LAUNCH = P + "LAUNCH";

    private HiBoardActions() {
    }
}
