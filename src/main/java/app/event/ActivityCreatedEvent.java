package app.event;

import android.app.Activity;

/**
 * Posted by a screen once it is created, so that older instances of it can close.
 */
public class ActivityCreatedEvent {
    public final Activity activity;

    public ActivityCreatedEvent(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
