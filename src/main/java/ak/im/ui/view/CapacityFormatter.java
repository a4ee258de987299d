package ak.im.ui.view;

import android.app.Activity;
import android.os.Build;

import java.util.Locale;

/**
 * Screen helpers of the cloud-storage and slide-back screens.
 */
public class CapacityFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * A byte count in the largest unit that keeps it at 1 or more, with up to two decimals:
     * 1536 gives "1.5KB".
     */
    public static String getShowCapacity(long bytes) {
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        String text = String.format(Locale.US, "%.2f", value);
        text = text.replaceAll("\\.?0+$", "");
        return text + UNITS[unit];
    }

    /**
     * Lets the screen below show through while an activity is dragged away.
     */
    public static void convertActivityToTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.setTranslucent(true);
        }
    }
}
