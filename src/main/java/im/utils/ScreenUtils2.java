package im.utils;

import android.content.Context;
import android.content.res.Resources;

/** Screen width and status bar height where no view is at hand. */
public class ScreenUtils2 {

    public static int screenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getStatusBarHeight(Context context) {
        return StatusBarUtils.getStatusBarHeight(context);
    }
}
