package im.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import me.jessyan.autosize.AutoSize;

/** Screen size and the auto-size scaling of screens. */
public class ScreenUtils {

    /** Puts the system's own density back on the activity (before a system dialog is built). */
    public static void cancelAutoSize(Activity activity) {
        if (activity != null) {
            AutoSize.cancelAdapt(activity);
        }
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Size and density, for the log. */
    public static String getScreenInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return "width:" + dm.widthPixels + ",height:" + dm.heightPixels + ",density:" + dm.density
                + ",densityDpi:" + dm.densityDpi + ",scaledDensity:" + dm.scaledDensity;
    }
}
