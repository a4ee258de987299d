/*
 * Immutable pair of a group's simple name and an int event type; the single constructor requires
 * both, and the getters return them unchanged.
 */
package event;

/**
 * A group's status changed.
 */
public class GroupStatusEvent {
    public final String mGroupSimpleName;
    public final int mEventType;

    public GroupStatusEvent(String mGroupSimpleName, int mEventType) {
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
