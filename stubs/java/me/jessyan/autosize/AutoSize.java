// Stand-in for AndroidAutoSize's AutoSize (me.jessyan:autosize, not served): scales density so the design width fills the screen.
package me.jessyan.autosize;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public final class AutoSize {
    private AutoSize() {
    }

    /** For a second process, where no start-up hook set the config up. */
    public static void initCompatMultiProcess(Context context) {
        AutoSizeConfig.getInstance().init(context.getApplicationContext());
    }

    /** Sets the activity's and the application's density from the screen width and the design width. */
    public static void autoConvertDensityOfGlobal(Activity activity) {
        AutoSizeConfig config = AutoSizeConfig.getInstance().init(activity.getApplicationContext());
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int screenWidth = Math.min(dm.widthPixels, dm.heightPixels);
        float density = screenWidth * 1.0f / config.getDesignWidthInDp();
        float scaledDensity = config.getUnitsManager().isSupportSP()
                ? density * (config.initScaledDensity / config.initDensity) : dm.scaledDensity;
        apply(activity, density, (int) (density * 160), scaledDensity);
    }

    /** Puts the system's own metrics back on the activity. */
    public static void cancelAdapt(Activity activity) {
        AutoSizeConfig config = AutoSizeConfig.getInstance().init(activity.getApplicationContext());
        apply(activity, config.initDensity, config.initDensityDpi, config.initScaledDensity);
    }

    private static void apply(Activity activity, float density, int densityDpi, float scaledDensity) {
        for (DisplayMetrics dm : new DisplayMetrics[]{activity.getResources().getDisplayMetrics(),
                activity.getApplication().getResources().getDisplayMetrics()}) {
            dm.density = density;
            dm.densityDpi = densityDpi;
            dm.scaledDensity = scaledDensity;
        }
    }
}
