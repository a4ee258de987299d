package ak.im.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.greenrobot.eventbus.EventBus;

import ak.im.module.AKey;
import ak.im.ui.activity.lock.SetPatternActivity;
import app.ids.ActionRes;
import event.SecurityChangedEvent;

/**
 * The security key (AKey) of the account and the security mode it opens: while the mode runs
 * ("running_switch_on"), messages and files are encrypted with the key; "stop" ends it.
 */
public class AKeyManager {

    public static final String SEC_MODE_ON = "running_switch_on";
    public static final String SEC_MODE_STOP = "stop";

    /** Thrown where the key must encrypt or decrypt but none is attached. */
    public static class NoWorkingAKey extends Exception {
        public NoWorkingAKey() {
            super("no working akey");
        }
    }

    /** Thrown where the key work needs the logged-in user and there is none. */
    public static class NoUser extends Exception {
        public NoUser() {
            super("no user");
        }
    }

    /** The keys of one encryption: the seed the file key is derived from, and the file keys. */
    public static class AKeyInfo {
        public byte[] key;
        public byte[] keyBytes;
        public byte[] hkdfSeed;
        public byte[] fileKey1;
        public byte[] fileKey2;
    }

    private AKey workingAKey;

    private static class Holder {
        static final AKeyManager INSTANCE = new AKeyManager();
    }

    public static AKeyManager getInstance() {
        return Holder.INSTANCE;
    }

    private AKeyManager() {
    }

    /** Whether the security mode runs. */
    public static boolean isSecurity() {
        return SEC_MODE_ON.equals(getInstance().getSecMode());
    }

    private static String secModeKey() {
        return "sec_mode_" + AppConfigManager.getInstance().getUsername();
    }

    public String getSecMode() {
        return AppConfigManager.getInstance().getMMKV().getString(secModeKey(), SEC_MODE_STOP);
    }

    /** Sets the mode ("running_switch_on" or "stop") and tells the screens (event and broadcast). */
    public void setSecMode(Context context, String mode) {
        AppConfigManager.getInstance().getMMKV().putString(secModeKey(), mode);
        EventBus.getDefault().post(new SecurityChangedEvent());
        if (context != null) {
            context.sendBroadcast(new Intent(ActionRes.SECURITY_MODE_CHANGED));
        }
    }

    public void openSecMode(Context context) {
        setSecMode(context, SEC_MODE_ON);
    }

    public AKey getWorkingAKey() {
        return workingAKey;
    }

    public void setWorkingAKey(AKey akey) {
        workingAKey = akey;
    }

    /** The switch of the mode shows unless the user hid it. */
    public static void showSecModeSwitch(View button) {
        if (button != null) {
            button.setVisibility(AppConfigManager.getInstance().isSecModeSwitchHide() ? View.GONE : View.VISIBLE);
        }
    }

    public static void startSetPatternActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SetPatternActivity.class));
    }

    /**
     * The app lock mode between the app's numbering (0 key, 1 pattern, 3 none) and the server's
     * (3 key, 1 pattern, 0 none); the mapping is its own inverse, so it serves both ways.
     */
    public static int appLockModeTransform(int lockMode) {
        if (lockMode == 0) {
            return 3;
        }
        if (lockMode == 3) {
            return 0;
        }
        return lockMode;
    }
}
