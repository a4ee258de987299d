package hiboard;

import android.content.Intent;

import app.ids.AppContextHolder;

/**
 * Whether the HiBoard launcher is on the phone: something answers its launch action.
 */
public final class HiBoardUtils {

    private HiBoardUtils() {
    }

    public static boolean hiBoardInstalled() {
        Intent launch = new Intent(HiBoardActions.ACTION_LAUNCH);
        return !AppContextHolder.get().getPackageManager().queryIntentActivities(launch, 0).isEmpty();
    }
}
