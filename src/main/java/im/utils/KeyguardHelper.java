package im.utils;

import android.app.KeyguardManager;
import android.content.Context;

/** Lifts the key guard while a screen must show over it, and puts it back. */
@SuppressWarnings("deprecation")
public class KeyguardHelper {

    private final KeyguardManager.KeyguardLock lock;

    private KeyguardHelper(KeyguardManager manager) {
        lock = manager == null ? null : manager.newKeyguardLock("ak:keyguard");
    }

    public static KeyguardHelper getKeyguardManager(Context context) {
        return new KeyguardHelper((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE));
    }

    public void unlock() {
        if (lock != null) {
            lock.disableKeyguard();
        }
    }

    public void lock() {
        if (lock != null) {
            lock.reenableKeyguard();
        }
    }
}
