package im.utils;

import android.content.Context;
import android.os.PowerManager;

/** Turns the screen off while a voice message plays at the ear (proximity sensor), for its length. */
public class WakeLock {

    private PowerManager.WakeLock lock;

    public WakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            lock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ak:audio");
            lock.setReferenceCounted(false);
        }
    }

    /** Holds the lock for {@code durationMs}. */
    public void setScreenOffListener(long durationMs) {
        if (lock != null) {
            lock.acquire(Math.max(1L, durationMs));
        }
    }

    public void clearScreenOffListener() {
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }

    public void destroy() {
        clearScreenOffListener();
        lock = null;
    }
}
