package app.ids;

import android.content.Context;
import android.content.Intent;

import ak.im.module.User;

/**
 * Holds the application context for code that has none at hand. StartActivity calls init once
 * the privacy prompt is accepted.
 */
public final class AppContextHolder {
    /** The broadcast that tells screens a user's details changed. */
    public static final String ACTION_REFRESH_USER_INFO = "ak.im.action.REFRESH_USER_INFO";

    private static final AppContextHolder INSTANCE = new AppContextHolder();
    private Context context;

    private AppContextHolder() {
    }

    public static AppContextHolder getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Context get() {
        return INSTANCE.context;
    }

    /** Broadcasts inside the app that the user changed, with the request that changed it. */
    public static void sendRefreshUserInfo(User user, String requestCode) {
        Intent intent = new Intent(ACTION_REFRESH_USER_INFO);
        intent.setPackage(INSTANCE.context.getPackageName());
        intent.putExtra("jid", user.getJID());
        intent.putExtra("request_code", requestCode);
        INSTANCE.context.sendBroadcast(intent);
    }
}
