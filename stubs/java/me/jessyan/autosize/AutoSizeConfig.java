// Stand-in for AndroidAutoSize's AutoSizeConfig (me.jessyan:autosize, not served): design width and the system's own metrics.
package me.jessyan.autosize;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import me.jessyan.autosize.unit.UnitsManager;

/**
 * Records the system density, densityDpi and scaledDensity on the first init call and reads
 * design_width_in_dp from the manifest, keeping 360 when it is missing; unlike the library, it
 * reads no design_height_in_dp.
 */
public class AutoSizeConfig {
    private static final String KEY_DESIGN_WIDTH_IN_DP = "design_width_in_dp";
    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();

    private final UnitsManager unitsManager = new UnitsManager();
    private int designWidthInDp = 360;
    private boolean initialized;
    float initDensity;
    int initDensityDpi;
    float initScaledDensity;

    public static AutoSizeConfig getInstance() {
        return INSTANCE;
    }

    public UnitsManager getUnitsManager() {
        return unitsManager;
    }

    /** Records the system metrics and reads design_width_in_dp from the manifest, once. */
    synchronized AutoSizeConfig init(Context context) {
        if (initialized) return this;
        DisplayMetrics system = Resources.getSystem().getDisplayMetrics();
        initDensity = system.density;
        initDensityDpi = system.densityDpi;
        initScaledDensity = system.scaledDensity;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.containsKey(KEY_DESIGN_WIDTH_IN_DP)) {
                designWidthInDp = info.metaData.getInt(KEY_DESIGN_WIDTH_IN_DP, designWidthInDp);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            // default design width
        }
        initialized = true;
        return this;
    }

    int getDesignWidthInDp() {
        return designWidthInDp;
    }
}
