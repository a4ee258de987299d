/*
 * Routes every choose or drop into the selected list of the UserManager singleton, which outlives
 * this object and is read by whatever screen takes up the choice.
 * finishActivityAndClearSelectedData empties that list before it closes the activity, so the next
 * picker starts with nothing chosen.
 */
package listener;

import android.app.Activity;

import ak.im.sdk.manager.UserManager;

/**
 * Keeps the chosen items in UserManager's selected list; in radio mode a new choice replaces the
 * previous one.
 */
public class BaseUserSelectListener implements UserSelectListener {

    protected final Activity activity;
    protected final boolean radioMode;

    public BaseUserSelectListener(Activity activity, boolean radioMode) {
        this.activity = activity;
        this.radioMode = radioMode;
    }

    @Override
    public void callback(Object item, boolean selected) {
        UserManager um = UserManager.getInstance();
        if (selected) {
            if (radioMode) {
                // Clearing first leaves at most the new item in the list.
                um.clearAllSelectedUserInList();
            }
            um.addSelectedUserIntoList(item);
        } else {
            um.removeSelectedUser(item);
        }
    }

    @Override
    public void finishActivityAndClearSelectedData() {
        UserManager.getInstance().clearSelectedUserList();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
