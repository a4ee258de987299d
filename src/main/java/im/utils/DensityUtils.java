package im.utils;

import android.content.Context;
import android.content.res.Resources;

/** Density-independent pixels to pixels. */
public class DensityUtils {

    public static int dipToPx(Context context, float dip) {
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return (int) (dip * res.getDisplayMetrics().density + 0.5f);
    }

    /** By the screen's density, for code that has no context at hand. */
    public static int dip2px(float dip) {
        return dipToPx(null, dip);
    }
}
