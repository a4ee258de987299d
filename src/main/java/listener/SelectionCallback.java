package listener;

import android.app.Activity;

/** BaseUserSelectListener under the name the group list uses. */
public class SelectionCallback extends BaseUserSelectListener {

    public SelectionCallback(Activity activity, boolean radioMode) {
        super(activity, radioMode);
    }
}
