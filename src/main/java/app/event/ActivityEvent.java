package app.event;

import android.app.Activity;

/**
 * Posted by a lock screen with itself.
 */
public class ActivityEvent {
    public final Activity activity;

    public ActivityEvent(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
