package app.event;

/**
 * A group changed; after a join-group reply it names the group, the requester and the reply.
 */
public class GroupRefreshEvent {
    public final String groupName;
    public final String requesterName;
    public final String reply;

    public GroupRefreshEvent() {
        this.groupName = null;
        this.requesterName = null;
        this.reply = null;
    }

    public GroupRefreshEvent(String groupName, String requesterName, String reply) {
        this.groupName = groupName;
        this.requesterName = requesterName;
        this.reply = reply;
    }
}
