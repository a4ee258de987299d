/*
 * Immutable event naming a group by its simple name, with an int event type; both getters return
 * the fields unchanged.
 */
package event;

/**
 * A group changed.
 */
public class GroupChangeEvent {
    public final String mGroupSimpleName;
    public final int mEventType;

    /**
     * The one-argument form sets the event type to 0.
     */
    public GroupChangeEvent(String mGroupSimpleName) {
        this.mGroupSimpleName = mGroupSimpleName;
        this.mEventType = 0;
    }

    public GroupChangeEvent(String mGroupSimpleName, int mEventType) {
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
