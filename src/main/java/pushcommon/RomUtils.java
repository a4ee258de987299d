/*
 * Lowercases the build's manufacturer and brand and looks for each maker's names in them as
 * substrings, with every public check handing its own names to one shared helper.
 */
package pushcommon;

import android.os.Build;

/**
 * Tells the phone maker's ROM from the build's manufacturer and brand.
 */
public class RomUtils {

    /**
     * A null field becomes empty so contains() cannot throw, and a hit in either field counts; a
     * brand "Redmi" thus makes isXiaomi() true whatever the manufacturer says.
     */
    private static boolean is(String... names) {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
        for (String name : names) {
            if (manufacturer.contains(name) || brand.contains(name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isXiaomi() {
        return is("xiaomi", "redmi");
    }

    public static boolean isHuawei() {
        return is("huawei", "honor");
    }

    public static boolean isVivo() {
        return is("vivo");
    }

    /**
     * Realme and OnePlus devices also count as Oppo here.
     */
    public static boolean isOppo() {
        return is("oppo", "realme", "oneplus");
    }

    public static boolean isMeizu() {
        return is("meizu");
    }
}
