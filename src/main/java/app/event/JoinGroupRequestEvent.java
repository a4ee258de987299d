/*
 * Bundles a join-group request's time as a long, the target user name and the tip text, all final
 * and set once.
 */
package app.event;

/**
 * Asks to send a join-group request.
 */
public class JoinGroupRequestEvent {
    public final long requestTime;
    public final String aimUser;
    public final String tips;

    public JoinGroupRequestEvent(long requestTime, String aimUser, String tips) {
        this.requestTime = requestTime;
        this.aimUser = aimUser;
        this.tips = tips;
    }
}
