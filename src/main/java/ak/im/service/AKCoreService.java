package ak.im.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import aidl.ConnectionService;
import ak.im.callback.SecurityExitThread;
import ak.im.callback.UploadGroupAvatarHandler;
import ak.im.sdk.manager.AKCDiscoverManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.smack.AKLoginException;
import app.ids.ActionRes;
import app.ids.AppContextHolder;
import app.event.LoginType;
import app.xmpp.iq.LoginResult;
import event.LoginConnectingEvent;
import im.utils.Log;

/**
 * The core service: it holds the app's XMPP connection to the server. A login event (LoginType)
 * or a start with a stored account connects and logs in; later starts (the keep-alive alarm) only
 * bring a dropped connection back. Screens bind to it for the ConnectionService binder.
 */
public class AKCoreService extends Service {
    private static final String TAG = "AKCoreService";
    private static final String CHANNEL_ID = "core_service";
    private static final int NOTIFICATION_ID = 1;

    /**
     * True from onCreate to onDestroy. The login presenter drops a login while it is false.
     */
    public static volatile boolean isServiceRunning = false;

    /** What the chat screens ask of the service: the unstable chat's end and its burn time. */
    private final ConnectionService.Stub binder = new ConnectionService.Stub() {
        @Override
        public void unstablechat_destroy(String me, String peer, String chatId) {
            UnstableChatManager.getIntance().destroyUnstableChat(me, peer, chatId);
        }

        @Override
        public void unstablechat_config(String me, String peer, String chatId) {
            UnstableChatManager.getIntance().sendUnstableChatConfig(me, peer, chatId);
        }
    };

    private ExecutorService connectExecutor;

    /** A group avatar the details screen cropped (GroupInfoActivity): uploaded and set on the server. */
    private final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MessageManager.addHandlerIntoSender(new UploadGroupAvatarHandler(intent.getStringExtra("immessage.group.key.group.name"),
                    intent.getStringExtra("immessage.group.key.group.info")));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        connectExecutor = Executors.newSingleThreadExecutor();
        isServiceRunning = true;
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        ContextCompat.registerReceiver(this, uploadReceiver, new IntentFilter(ActionRes.ACTION_UPLOAD_GROUP_AVATAR),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        Log.i(TAG, "core service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Started with startForegroundService: it must show its notification at once.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        if (intent != null && AppContextHolder.ACTION_STOP_SERVICE.equals(intent.getAction())) {
            // an exit (SecurityExitThread): clean up as its flags ask, then stop
            SecurityExitThread.stopLocally(intent.getBooleanExtra("clear_name", false),
                    intent.getBooleanExtra("clear_password", false), intent.getBooleanExtra("kill_process", false),
                    intent.getBooleanExtra("clear_data", false), intent.getBooleanExtra("need_restart", false));
            stopSelf();
            return START_NOT_STICKY;
        }
        if (hasAccount()) {
            connectExecutor.execute(this::keepConnection);
        }
        return START_STICKY;
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_MIN));
        }
        int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setOngoing(true)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        isServiceRunning = false;
        EventBus.getDefault().unregister(this);
        unregisterReceiver(uploadReceiver);
        connectExecutor.shutdownNow();
        Log.i(TAG, "core service destroyed");
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEventLogin(LoginType event) {
        if (!LoginType.isBelongLoginType(event.getLoginType())) {
            Log.w(TAG, "unknown login type " + event.getLoginType());
            return;
        }
        connectExecutor.execute(this::keepConnection);
    }

    private boolean hasAccount() {
        AppConfigManager config = AppConfigManager.getInstance();
        return config.getServer() != null && !TextUtils.isEmpty(config.getPassword())
                && (!TextUtils.isEmpty(config.getUsername()) || !TextUtils.isEmpty(config.getLoginKey()));
    }

    /**
     * Connects and logs in unless the connection is already authenticated. Runs on the single
     * connect thread, so two requests never log in at once.
     */
    private void keepConnection() {
        if (!hasAccount()) {
            Log.w(TAG, "no account to log in with");
            return;
        }
        XMPPConnectionManager manager = XMPPConnectionManager.getInstance();
        if (manager.isEffective()) {
            return;
        }
        if (TextUtils.isEmpty(AKCDiscoverManager.getInstance().getLastServerSearchKey())) {
            // a new process signs in with the stored account: the login reads the server's cached
            // discovery under the key of the last lookup, the saved server id (as the login presenter looks it up)
            AKCDiscoverManager.getInstance().setLastServerSearchKey(AppConfigManager.getInstance().getServerId());
        }
        try {
            EventBus.getDefault().post(new LoginConnectingEvent());
            manager.reconnect(false);
            Log.i(TAG, "logged in as " + AppConfigManager.getInstance().getUsername());
            EventBus.getDefault().post(new LoginResult(0, ""));
        } catch (AKLoginException e) {
            Log.e(TAG, "login refused:" + e.errorCode + "," + e.getMessage());
            EventBus.getDefault().post(new LoginResult(e.errorCode, e, e.getMessage()));
        } catch (Exception e) {
            Log.e(TAG, "connect failed:" + e.getMessage());
            EventBus.getDefault().post(new LoginResult(913, e.getMessage())); // the login view's net error
        }
    }
}
