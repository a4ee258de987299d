package event;

/**
 * The server changed whether group members may start votes (an AllowMembersVoteEvent).
 */
public class GroupAllowMembersVoteEvent extends AllowMembersVoteEvent {
    public GroupAllowMembersVoteEvent(boolean allow) {
        super(allow);
    }
}
