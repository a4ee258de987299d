package event;

/**
 * Whether group members may start votes.
 */
public class AllowMembersVoteEvent {
    public final boolean allow;

    public AllowMembersVoteEvent(boolean allow) {
        this.allow = allow;
    }

    public boolean getAllow() {
        return allow;
    }
}
