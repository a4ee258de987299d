package event;

/**
 * The login is to be repeated; reason is the server's error text.
 */
public class ReloginEvent {
    public final String reason;

    public ReloginEvent(String reason) {
        this.reason = reason;
    }
}
