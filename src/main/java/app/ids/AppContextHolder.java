package app.ids;

import android.content.ComponentName;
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

    /** Tells the screens that a group's details changed (simpleName may be null: any group). */
    public static void sendRefreshGroupInfoBrocast(String simpleName) {
        Intent intent = new Intent(ActionRes.ACTION_REFRESH_GROUP_INFO);
        intent.putExtra("aim_group", simpleName);
        sendInApp(intent);
    }

    /** Tells the screens that the list of groups changed. */
    public static void sendRefreshGroupListBrocast() {
        sendInApp(new Intent(ActionRes.ACTION_GROUP_CHANGED));
    }

    /** Tells the session list to reload its messages. */
    public static void sendRefreshMsgBroadcast() {
        sendInApp(new Intent(ActionRes.REFRESH_MSG));
    }

    /** Tells the notice screens that the notices changed. */
    public static void sendRefreshNoticeBroadcast() {
        sendInApp(new Intent(ActionRes.ACTION_NOTICE_CHANGED));
    }

    /** The start action that asks the running core service to stop and clean up. */
    public static final String ACTION_STOP_SERVICE = "ak.im.action.STOP_CORE_SERVICE";

    /**
     * Asks the running core service (AKCoreService) to stop; the flags say what it clears on the
     * way (account name, password, the account's data), whether it restarts the app, and whether
     * it ends the process.
     */
    public static void sendStopService(boolean clearName, boolean clearPassword, boolean killProcess,
                                       boolean clearData, boolean needRestart) {
        Context context = INSTANCE.context;
        if (context == null) {
            return;
        }
        Intent intent = new Intent(ACTION_STOP_SERVICE);
        intent.setComponent(new ComponentName(context.getPackageName(), "ak.im.service.AKCoreService"));
        intent.putExtra("clear_name", clearName);
        intent.putExtra("clear_password", clearPassword);
        intent.putExtra("kill_process", killProcess);
        intent.putExtra("clear_data", clearData);
        intent.putExtra("need_restart", needRestart);
        context.startService(intent);
    }

    public static void sendStopService(boolean clearName, boolean clearPassword, boolean killProcess) {
        sendStopService(clearName, clearPassword, killProcess, false, false);
    }

    private static void sendInApp(Intent intent) {
        Context context = INSTANCE.context;
        if (context == null) {
            return;
        }
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
