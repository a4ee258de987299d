/*
 * Names the removed member and the group's simple name; the two getters return the same final
 * fields as the public ones.
 */
package events;

/**
 * A member was removed from a group.
 */
public class GroupMemberRemovedEvent {
    public final String mName;
    public final String mGroupSimpleName;

    public GroupMemberRemovedEvent(String mName, String mGroupSimpleName) {
        this.mName = mName;
        this.mGroupSimpleName = mGroupSimpleName;
    }

    public String getmName() {
        return mName;
    }

    public String getmGroupSimpleName() {
        return mGroupSimpleName;
    }
}
