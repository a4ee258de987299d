/*
 * Holds a join-group result built in one of two ways; both constructors put the same string into
 * status and result.
 */
package app.event;

/**
 * Result of a join-group request.
 */
public class JoinGroupResultEvent {
    public final long requestTime;
    public final String status;
    public final String aimUser;
    public final String result;
    public final String groupName;

    /**
     * This form has no group name, so groupName stays null.
     */
    public JoinGroupResultEvent(long requestTime, String status, String aimUser) {
        this.requestTime = requestTime;
        this.status = status;
        this.aimUser = aimUser;
        this.result = status;
        this.groupName = null;
    }

    /**
     * This form has no request time or target user, so requestTime is 0 and aimUser is null.
     */
    public JoinGroupResultEvent(String result, String groupName) {
        this.requestTime = 0;
        this.status = result;
        this.aimUser = null;
        this.result = result;
        this.groupName = groupName;
    }
}
