package event;

/**
 * Result of uploading a group avatar: the group's simple name and "success" or "failed".
 */
public class GroupAvatarUpdateEvent {
    public String to;
    public String result;

    public GroupAvatarUpdateEvent() {
    }
}
