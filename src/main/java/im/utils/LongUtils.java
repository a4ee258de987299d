package im.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class LongUtils {

    /** A sequence number as the protobuf field takes it: its low 32 bits, unsigned. */
    public static long cut32Protobuf(long value) {
        return value & 0xFFFFFFFFL;
    }

    /** The screen's width to height ratio (of the activity's screen, or the device's). */
    public static double getRatioPixel(Activity activity) {
        DisplayMetrics dm = activity != null ? activity.getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
        if (dm.heightPixels == 0) {
            return 0;
        }
        return (double) dm.widthPixels / dm.heightPixels;
    }
}
