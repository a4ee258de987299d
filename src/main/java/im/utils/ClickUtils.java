package im.utils;

import android.os.SystemClock;

/** Drops a second tap that comes right after the first. */
public class ClickUtils {

    public static final long MIN_INTERVAL_MS = 500L;
    private static long lastClickTime;

    /** True when the previous tap was less than MIN_INTERVAL_MS ago; the tap is recorded either way. */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL_MS;
        lastClickTime = now;
        return fast;
    }
}
