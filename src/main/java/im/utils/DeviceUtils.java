/*
 * Checks, case ignored, whether the build's display string or its manufacturer contains the
 * marker, treating a null field as empty.
 */
package im.utils;

import android.os.Build;

public class DeviceUtils {

    /** True on Meizu's Flyme system. */
    public static boolean isMeizuFlymeOS() {
        String display = Build.DISPLAY == null ? "" : Build.DISPLAY.toLowerCase();
        String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        return display.contains("flyme") || brand.contains("meizu");
    }
}
