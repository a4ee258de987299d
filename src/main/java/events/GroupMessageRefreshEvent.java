/*
 * Asks for one group's messages to be refreshed, carrying the group's simple name and an int event
 * type; the getters return the same final fields as the public ones.
 */
package events;

/**
 * A group's messages are to be refreshed.
 */
public class GroupMessageRefreshEvent {
    public final String mGroupSimpleName;
    public final int mEventType;

    public GroupMessageRefreshEvent(String mGroupSimpleName, int mEventType) {
        this.mGroupSimpleName = mGroupSimpleName;
        this.mEventType = mEventType;
    }

    public String getmGroupSimpleName() {
        return mGroupSimpleName;
    }

    public int getmEventType() {
        return mEventType;
    }
}
