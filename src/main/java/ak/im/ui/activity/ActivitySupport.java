package ak.im.ui.activity;

import android.content.Context;

/**
 * Base of the app's screens. context is the activity itself; a subclass sets mAbnormalStart when
 * it closes a restored instance at once, so that its onDestroy skips the clean-up of what it never
 * set up.
 */
public class ActivitySupport extends OldActivity {
    protected Context context = this;
    protected boolean mAbnormalStart = false;

    public Context getContext() {
        return context;
    }
}
