package im.utils;

import android.content.Context;
import android.content.res.Resources;

public class StatusBarUtils {

    /** The system's status bar height in pixels (24dp when the system doesn't say). */
    public static int getStatusBarHeight(Context context) {
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            return res.getDimensionPixelSize(id);
        }
        return (int) (24 * res.getDisplayMetrics().density + 0.5f);
    }
}
