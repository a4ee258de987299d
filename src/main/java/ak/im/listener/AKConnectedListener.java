/*
 * Drives login and data loading each time an XMPP connection is established. newConnection logs
 * the login type, opens the databases on the first login, and then does one of two things. If the
 * app is minimized and allowed to stay in the background, it only schedules a keep-alive alarm and
 * push registration. Otherwise it queries the key bundle, may upload the sign-up avatar, and runs
 * loadDataAndSync. That method runs blocking XmppExecutor sync steps, stops at the first failed
 * required step, then posts EventBus events, registers push, starts VoIP and ping, and finally
 * fetchAuthInfo runs. The AKApplication flags appHadLogin, isSyncDropped and isForceRestart are
 * shared state; loadLocalData sets appHadLogin, so later connections skip database setup and the
 * local load.
 */
package ak.im.listener;

import ak.im.callback.FileUploader;
import ak.im.callback.UploadCallback;
import ak.im.callback.XmppExecutor;

import ak.application.AKApplication;
import ak.db.DbHelper;
import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.module.RestfulResult;
import ak.im.module.User;
import ak.im.receiver.KeepLiveReceiver;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.MessageListenerManger;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.EmoticonManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.IntentManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.PrivacyInfoManager;
import ak.im.sdk.manager.ReOperationManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.WorkflowManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.UserConflictActivity;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import im.utils.AkeyChatUtils;
import im.utils.EventBusUtils;
import im.utils.ExpressionUtils;
import im.utils.FileUtil;
import im.utils.HttpURLTools;
import im.utils.Log;
import im.utils.StringUtils;
import ak.push.AKPushManager;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import io.reactivex.Observable;

import app.event.AppBackEvent;
import app.event.GroupListChangedEvent;
import app.event.LocalDataLoadedEvent;
import app.event.MarkerEventG;
import app.event.OldVersionCheckEvent;
import app.event.OnlineStatusEvent;
import app.event.ReportBeanEvent;
import app.event.SpareMarker;
import app.event.SyncCheckEvent;
import app.event.LoginStatusEvent;
import app.event.FeedbackEvent;

import io.reactivex.schedulers.Schedulers;

import app.ids.ActionRes;
import app.ids.AppContextHolder;
import base.StringRes;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import connection.ConnectionListenerBase;

import io.reactivex.functions.Function;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.XMPPConnection;
import org.pjsip.pjsua2.app.VoIpManager;

import retrofit2.Retrofit;

import api.AuthInfoService;

import app.xmpp.iq.LoginResult;
import app.xmpp.iq.ReliabilityRegisterIQ;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.rx.RxObserver;

public class AKConnectedListener extends ConnectionListenerBase {
    /**
     * Log tag shared by every log call in this class, including those made from the anonymous
     * observers and callbacks.
     */
    private String tag = "AKConnectedListener";
    /**
     * Context passed in by the creator; it is used for database setup, MessageManager init and
     * workflow init, while the other calls use AppContextHolder.get().
     */
    private Context context;

    public AKConnectedListener(Context context) {
        this.context = context;
    }

    /**
     * Sends the auth-info request at most once while the AKApplication checked flag stays true.
     * The flag is set before the request goes out, so a failed request is not retried by this
     * method.
     */
    private void fetchAuthInfo() {
        boolean checked = AKApplication.getCheckedAuthInfo();
        if (checked) {
            return;
        }
        AKApplication.setCheckedAuthInfo(true);
        String url = "https://" + AccountManager.getInstance().getOssCenterHost();
        // The OkHttp client is built for the same https base URL as Retrofit and carries the
        // account's access token.
        OkHttpClient client = HttpURLTools.getOkHttpClientBuilder(url, AccountManager.getInstance().getAccessToken(), false).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        AuthInfoService infoService =
                retrofit.create(AuthInfoService.class);

        String enterpriseId = AccountManager.getInstance().getServer().getEnterpriseId();
        // The server's XMPP IP is sent in the user-id slot and also appears in the illegal-server
        // log line.
        String userId = AccountManager.getInstance().getServer().getXmppIP();
        // Discovery URL is the current enterprise's discover server IP plus a fixed path, passed
        // to the server as a request parameter.
        String discoveryUrl = "https://" + EnterpriseManager.getInstance().getCurrentEnterpriseInfo().discoverServerIP + "/app/get_server_https";
        String resource = AccountManager.getInstance().getResource();
        String appVer = AccountManager.getInstance().getVersion();
        // The request runs on the io scheduler and its result is observed on the main thread, so
        // the activity start below happens on the main thread.
        infoService.getAuthInfo(enterpriseId, userId, discoveryUrl, resource, appVer).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new RxObserver<RestfulResult>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Failures are only logged; no conflict screen is shown and the checked
                        // flag stays set.
                        AkeyChatUtils.logException(t);
                        Log.w(tag, "get_auth_info url request failed");
                    }

                    @Override
                    public void onNext(RestfulResult bean) {
                        // Only this exact return code reacts; any other code, including success
                        // codes, is ignored.
                        if (bean.getReturnCode() == 133137) {
                            Log.w(tag, "illegal server " + userId);
                            Intent intent = new Intent();
                            // The top activity only supplies the package for the explicit intent,
                            // while the start goes through the application context.
                            intent.setClass(AKApplication.getTopActivity(), UserConflictActivity.class);
                            intent.putExtra("reason", 901);
                            // Uses the server's description when it is non-empty and falls back to
                            // the local illegal-server string otherwise.
                            intent.putExtra("description", TextUtils.isEmpty(bean.getDescription()) ? StringUtils.getStrByResId(StringRes.illegal_server_warnning) : bean.getDescription());
                            // NEW_TASK is required because the activity is started from a
                            // non-activity context; SINGLE_TOP reuses an instance already on top
                            // instead of stacking a second one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            AppContextHolder.get().startActivity(intent);
                        }
                    }
                });
    }

    /**
     * do login, load local data and sync all data from server
     *
     * @param connection the xmpp connection
     * @param hadLogin   whether the app had logged in when the connection was created
     */
    private void loadDataAndSync(XMPPConnection connection, boolean hadLogin) {
        // Start time for the "after sync-all" duration log.
        long s = System.currentTimeMillis();
        // Read before loadLocalData sets the flag, so on the first connection of the process this
        // stays false for the rest of the method.
        boolean appHadLogin = AKApplication.isAppHadLogin();
        // Becomes true only when the pending chat intent is a feedback chat; it forces the
        // feedback screen to open below.
        boolean HadClick = false;
        AKApplication.setBnOffLine(false);
        // Local data and channel articles load only when newConnection saw no earlier login;
        // reconnects reuse what is already in memory.
        if (!hadLogin) {
            loadLocalData();
            //load lwxq articles
            ChannelManager.getSingleton().loadArticlesFromServer();
        }
        AccountManager.getInstance().setLoginByFeedBack(AccountManager.getInstance().isLoginByFeedBack(), true);
        AccountManager accountManager = AccountManager.getInstance();
        // Listeners and login backups are set up before the blocking sync starts, and
        // organizations are initialized before sync as the next comment notes.
        accountManager.queryMasterDevice();
        UserManager.getInstance().addPresenceListener();
        MessageListenerManger.getInstance().addConnectionListener();
        MessageListenerManger.getInstance().initChatListener();
        accountManager.saveLoginConfig();
        accountManager.backUpLoginInfo();
        accountManager.backUpDeviceInfo();
        accountManager.getUserHadOpenReadStatus();

        //init the organization before sync
        EnterpriseManager.getInstance().initOrganizations();

        // XmppExecutor runs syncAll with the caller's login flag; execute is called first and
        // isSuccess is read afterwards.
        XmppExecutor xe = new XmppExecutor(() -> {
            return syncAll2(hadLogin);

        }, "sync-all");
        xe.execute();
        // A failed full sync ends the method here, so login status, push registration, VoIP init
        // and ping are all skipped for this connection.
        if (!xe.isSuccess()) {
            Log.w(tag, "sync-all-failed");
            return;
        }

        UserManager.getInstance().processCustomerServiceSwitch();
        UserManager.getInstance().checkRequestAddFriend();

        long e = System.currentTimeMillis();
        Log.i(tag, "after sync-all,time diff:" + (e - s));
        EventBusUtils.sendEvent(new GroupListChangedEvent());
        // Login status 2 and its event are set only on a reconnect, because appHadLogin was read
        // before the local load.
        if (appHadLogin) {
            AccountManager.getInstance().setLoginStatus(2);
            EventBusUtils.sendEvent(new LoginStatusEvent());
        }

        WorkflowManager.Companion.getInstance().initWorkflowData(context);
        // feedback users skip the message sync
        boolean isFeedbackLogin = AccountManager.getInstance().isLoginByFeedBack();
        if (!isFeedbackLogin) {
            XmppExecutor xem = new XmppExecutor(() -> {
                return syncSession2();

            }, "sync-all-message");
            xem.execute();
            // A failed message sync also aborts the rest of the method, while the feedback sync
            // result below is never checked.
            if (!xem.isSuccess()) {
                Log.w(tag, "sync message failed");
                return;
            }
        }
        //if app support feedback, sync feedback session
        if (AccountManager.getInstance().supportFeedback()) {
            XmppExecutor xen = new XmppExecutor(() -> {
                return syncFeedbackSession2();

            }, "sync-all-feedback");
            xen.execute();
        }
        long e2 = System.currentTimeMillis();
        Log.i(tag, "after sync-all-msg,time diff:" + (e2 - e));
        Log.i(tag, "send session sync finish event");
        //send finish data sync event
        AccountManager.getInstance().setLoginStatus(0);
        //if is feedback status and the app supports feedback
        if (AccountManager.getInstance().isLoginByFeedBack() && AccountManager.getInstance().supportFeedback()) {
            EventBus.getDefault().post(new FeedbackEvent("feedback"));
            AccountManager.getInstance().setOnline(true);
            User intent_user = UserManager.getInstance().loadFeedBackUser();
            UserManager.getInstance().addOneUserIntoContacters(intent_user);

            // Reads the pending chat intent's "message.prop.chattype" entry; only the value
            // "feedback" sets HadClick.
            if (IntentManager.getSingleton().getCurrentChatIntent() != null && "feedback"
                    .equals(IntentManager.getSingleton().getCurrentChatIntent().data.get("message.prop.chattype"))) {
                HadClick = true;
            }

            Log.i(tag, "doLoadDataAndSyncAndOther isFeedback " + AccountManager.getInstance().isFeedbackModel() + ",isClick:" + HadClick);
            // && binds tighter than ||, so this is (feedback model && first login) || HadClick.
            // For example, a reconnect with a pending feedback chat intent still opens the
            // feedback screen.
            if (AccountManager.getInstance().isFeedbackModel() && !appHadLogin || HadClick) {
                // The pending intent is cleared before the screen starts, so a later connection
                // does not reopen it.
                IntentManager.getSingleton().setCurrentChatIntent(null);
                AkeyChatUtils.startFeedBackActivity(AKApplication.getTopActivity(), intent_user.getName(), "", null);
            }
            EventBusUtils.sendEvent(new MarkerEventG());
            // The feedback path registers push with the feedback flag set, then returns and skips
            // report, online, VoIP, ping and version-check steps.
            registerPushToServer(connection, true);
            return;
        } else if (AccountManager.getInstance().supportFeedback()
                && !AccountManager.getInstance().isFeedBackMaster()) {
            User intent_user = UserManager.getInstance().loadFeedBackUser();
            UserManager.getInstance().addOneUserIntoContacters(intent_user);
        } else {
            UserManager.getInstance().removeFeedbackUser();
        }
        AccountManager.getInstance().updateAndInitReportBean();
        EventBusUtils.sendEvent(new ReportBeanEvent());

        // When the core service is not running, the same event goes through sendEventStick
        // instead, the variant also used for OldVersionCheckEvent at the end.
        if (AKApplication.isCoreServiceRunning()) {
            EventBusUtils.sendEvent(new OnlineStatusEvent("start_online"));
        } else {
            EventBusUtils.sendEventStick(new OnlineStatusEvent("start_online"));
        }
        ActionRes.enterpriseId = AccountManager.getInstance().getServer().getEnterpriseId();
        //从分享中添加好友
        try {
            // A zero-delay timer on the io scheduler moves the share-based friend add off this
            // thread. Its errors go to the error consumer, and the try block covers only the
            // subscription setup.
            Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io()).
                    subscribe((v) -> {
                        addFriendFromShare(v);
                    }, (t) -> AkeyChatUtils.logException(t));
        } catch (Exception e3) {
            AkeyChatUtils.logException(e3);
        }
        //实例化PJSIP 通讯模块
        initPjsip(0);
        Log.i(tag, "callback running in thread:" + Thread.currentThread().getName());
        MessageManager.getInstance().checkLocalMessage();
        // Runs only on the first login. The timer is created without a scheduler, so RxJava runs
        // it on its computation scheduler, and each message that checkMessageList returns for the
        // user's own JID is deleted.
        if (!appHadLogin) {
            Observable.timer(0, TimeUnit.MILLISECONDS)
                    .subscribe(new RxObserver<Long>() {
                        @Override
                        public void onNext(Long aLong) {
                            long ctime = System.currentTimeMillis();
                            List<ChatMessage> messageList = (MessageManager.getInstance().checkMessageList(
                                    UserManager.getInstance().getUserMe().getJID()));
                            for (IMMessage m : messageList) {
                                MessageManager.getInstance().delMessageByUniqueId(m.getUniqueId());
                            }
                            Log.i(tag, "check time is " + (System.currentTimeMillis() - ctime));
                        }
                    });

        }
        // The normal path registers push with the feedback flag false.
        registerPush(connection);

        if (appHadLogin) {
            EventBusUtils.sendEvent(new SpareMarker());
        }

        ReOperationManager.getIntance().startReOperationList();
        SyncManager.getSingleton().prepareForSyncCheck();
        EventBusUtils.sendEvent(new SyncCheckEvent());
        // Ping starts only after sync and push registration have been done for this connection.
        XMPPConnectionManager.ConnectionHolder.getInstance().startPing(30);

        // The stored version code defaults to 0 when missing, so on a first run any real version
        // code counts as newer.
        int oldAppVersion = accountManager.getMMKV().getInt(ActionRes.appVersionKey, 0);
        Log.i(tag, "lwxq app old version is " + oldAppVersion);
        if (AccountManager.getInstance().isAllowShowNumberToFriendByUser() && (accountManager.isSign()
                || (oldAppVersion < AKApplication.getAppVersionCode() && accountManager.getVersion().startsWith("2.6.3")))) {
            Log.i(tag, "update UPDATE_SHOW_PHONE_SWITCH ,reason is " + AccountManager.getInstance().isAllowShowNumberToFriendByUser() + "," + accountManager.isSign() + "," + accountManager.getVersion());
            User meUser = UserManager.getInstance().getUserMe();
            meUser.setShowPhoneNumber("false");
            UserManager.getInstance().updateUserPublicInfo(meUser, 16, null);
        }

        // The current version code is stored only after the check, so the upgrade part of the
        // condition can hold only on the first connection after a version change.
        accountManager.getMMKV().putInt(ActionRes.appVersionKey, AKApplication.getAppVersionCode());
        EventBusUtils.sendEventStick(new OldVersionCheckEvent());
    }


    /**
     * Schedules KeepLiveReceiver broadcasts on the elapsed-realtime wakeup clock, starting 5
     * seconds from now and repeating every 5 seconds. Any error is logged and swallowed.
     */
    private void initKeepAliveAlarm() {
        try {
            AlarmManager alarmMgr = (AlarmManager) AppContextHolder.get().getSystemService(Context.ALARM_SERVICE);
            if (alarmMgr == null) {
                Log.w(tag, "alar mgr is null");
                return;
            }
            Intent intent2Receiver = new Intent(AppContextHolder.get(), KeepLiveReceiver.class);

            // The fixed request code 0 and the same explicit intent give the same PendingIntent
            // identity on every call, which lets cancel remove an earlier schedule. FLAG_IMMUTABLE
            // is added only from API 23, where it exists.
            PendingIntent pendingIntent = PendingIntent
                    .getBroadcast(
                            AppContextHolder.get(),
                            0,
                            intent2Receiver,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                                    PendingIntent.FLAG_UPDATE_CURRENT);
            // 5 * 1000 = 5000 ms after the current elapsed realtime.
            long triggerAtMillis = SystemClock.elapsedRealtime() + 5 * 1000;
            // Cancelling first keeps repeated connections from leaving older schedules behind for
            // this PendingIntent.
            alarmMgr.cancel(pendingIntent);
            // setAndAllowWhileIdle exists only from API 23, so older devices get just the
            // repeating alarm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmMgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pendingIntent);
            }
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAtMillis, 5 * 1000, pendingIntent);

        } catch (Exception e) {
            Log.e(tag, "initKeepAliveAlarm alarmMgr set error , " + e.getMessage());
        }
        Log.debug(tag, "initKeepAliveAlarm success");
    }

    /**
     * load local data
     */
    private void loadLocalData() {
        // Loads in a fixed order: account configs and servers first, then friends, keys, roles and
        // emoticons, and groups last. Temp sessions, strangers and groups are skipped for a
        // feedback login.
        long time1 = System.currentTimeMillis();
        AccountManager.getInstance().loadPrivacyConfig();
        AccountManager.getInstance().loadSecurityConfig();
        AccountManager.getInstance().loadServersFromDB();
        // The AB-key scan runs only when the account both supports AB keys and has scanning
        // enabled.
        if (AccountManager.getInstance().isSupportABKey() && AccountManager.getInstance().isScanABKey()) {
            AKeyManager.getInstance().scanABKeyTest();
        }
        UserManager.getInstance().initLocalFriends();

        //获取设备公钥认证相关信息
        long time2 = System.currentTimeMillis();
        Log.i(tag, "load local contacters ,time diff:" + (time2 - time1));

        AKeyManager.getInstance().matchASKey();
        if (!AccountManager.getInstance().isLoginByFeedBack()) {
            MessageManager.getInstance().initTempSessionData();
            UserManager.getInstance().initLocalStrangers();
        }
        RoleManager.getInstance().initLocalRoles();
        EmoticonManager.Companion.getInstance().initlize();
        long time3 = System.currentTimeMillis();
        Log.i(tag, "load local strangers ,time diff:" + (time3 - time2));
        if (!AccountManager.getInstance().isLoginByFeedBack()) {
            GroupManager.getInstance().initGroupLocal();
        }
        long time4 = System.currentTimeMillis();
        Log.i(tag, "init local groups ,time diff:" + (time4 - time3));
        Log.i(tag, "load local data ,time diff:" + (time4 - time1));
        // The event is posted before the appHadLogin flag is set and before channel, bot and
        // expression data load.
        EventBusUtils.sendEvent(new LocalDataLoadedEvent());
        // From here on, newConnection skips initDatabases and loadDataAndSync skips this method
        // for the rest of the process.
        AKApplication.setAppHadLogin(true);
        ChannelManager.getSingleton().init();
        BotManager.getSingleton().init();
        ExpressionUtils.initAKEmotionData();
        AccountManager.getInstance().loadSimpleData();
        // Updating messages and counting per session run on the io scheduler after the method
        // returns, so callers cannot assume the counts are ready.
        Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io()).
                subscribe(new RxObserver<Long>() {
                    @Override
                    public void onNext(Long value) {
                        MessageManager.getInstance().updateMessagesByLogin();
                        MessageManager.getInstance().countDataBySession();
                    }
                });
    }

    /**
     * Returns SyncManager's int status so XmppExecutor can decide success; isLogin is the
     * appHadLogin value that newConnection saw.
     */
    private static int syncAll2(boolean isLogin) {
        return SyncManager.getSingleton().syncAll(isLogin);
    }

    private static int syncSession2() {
        return SessionManager.getInstance().syncSession(true);
    }

    /**
     * Unlike syncSession2, which passes true, the feedback sync passes false.
     */
    private static int syncFeedbackSession2() {
        return SessionManager.getInstance().syncFeedbackSession(false);
    }

    /**
     * The timer value is ignored; the parameter exists only so the method fits the timer
     * subscription's consumer.
     */
    private static void addFriendFromShare(Long v) throws Exception {
        AkeyChatUtils.addFriendFromShareInfo();
    }

    /**
     * Status from the key-bundle query, checked by newConnection before any sync.
     */
    private static int queryKeyBundle() {
        return AKeyManager.getInstance().queryMyKeyBundle();
    }

    @Override
    public void newConnection(XMPPConnection connection) {
        // Clears the box-offline flag before anything else, including the early return taken when
        // sync is dropped.
        AccountManager.getInstance().setBoxOffLine(false);
        // Read once, and used for login-type logging, database setup, avatar upload,
        // loadDataAndSync and the VoIP check.
        boolean appHadLogin = AKApplication.isAppHadLogin();
        try {
            // Runs only on the first login and logs one login type, checked in order: feedback,
            // then one-key (non-empty token and flag), then categories 1, 2 and 3. Any other
            // category logs nothing, and "res" is "0" in every branch.
            if (!appHadLogin) {
                if (AccountManager.getInstance().isLoginByFeedBack()) {
                    AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                        {
                            put("e", "7");
                            put("res", "0");
                        }
                    }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.getValue());
                } else if (!TextUtils.isEmpty(AccountManager.getInstance().oneKeyLoginToken) && AccountManager.getInstance().isOneKeyLogin()) {
                    AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                        {
                            put("e", "1");
                            put("res", "0");
                        }
                    }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.getValue());
                } else if (AccountManager.getInstance().getLoginCategory() == 1) {
                    AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                        {
                            put("e", "5");
                            put("res", "0");
                        }
                    }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.getValue());
                } else if (AccountManager.getInstance().getLoginCategory() == 2) {
                    AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                        {
                            put("e", "6");
                            put("res", "0");
                        }
                    }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.getValue());
                } else if (AccountManager.getInstance().getLoginCategory() == 3) {
                    AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                        {
                            put("e", "3");
                            put("res", "0");
                        }
                    }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.getValue());
                }
            }
        } catch (Exception e) {
            // A logging failure is printed and does not stop connection handling.
            e.printStackTrace();
        }
        SessionManager.getInstance().clearTipsMap();
        // The one-key token is cleared after the check above, so a later connection logs a one-key
        // login only if the token is set again.
        AccountManager.getInstance().oneKeyLoginToken = "";
        // Databases are opened only before the first login; a SQLiteFullException thrown there
        // ends newConnection.
        if (!appHadLogin) {
            //init all db helpers
            initDatabases();
        }

        //if app had minimized and not did fully exist or force restart , then drop out sync
        if (AKApplication.isAppMinimized && !AKApplication.isForceRestart && AKCAppConfiguration.Companion.canLeave () && !AccountManager.getInstance().isIgnoreCanLeave ()) {
            initKeepAliveAlarm();
            AKApplication.isSyncDropped = true;
            AKPushManager.Companion.getInstance().maybeRegisterPushToServer();
            Log.i(tag, "back connect,drop sync");
            return;
        } else {
            // Clears the force-restart and dropped flags so the next connection decides afresh; if
            // the app is still minimized, AppBackEvent carries the configured leave time.
            AKApplication.isForceRestart = false;
            AKApplication.isSyncDropped = false;
            if (AKApplication.isAppMinimized) {
                EventBusUtils.sendEvent(new AppBackEvent(false, AKCAppConfiguration.Companion.leaveTime()));
            }
        }
        //unique relogin check point
        if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
            AKCCheckPoint.actionPointStart("CHECKPOINT_LOGIN", "per");
        }
        // Blocking key-bundle query; on failure the method returns before license loading, avatar
        // upload and all sync.
        XmppExecutor xe = new XmppExecutor(() -> {
            return queryKeyBundle();

        }, "query-key-bundle");
        xe.execute();
        if (!xe.isSuccess()) {
            Log.w(tag, "query-key-bundle failed");
            return;
        }
        AccountManager.getInstance().loadLicenseInfoFromServer();
        if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
            AKCCheckPoint.actionPointEnd("CHECKPOINT_LOGIN", "per");
        }
        //if user had register, upload self avatar
        if (AccountManager.getInstance().isSignUp()) {
            uploadAvatar(connection, appHadLogin);
        }
        loadDataAndSync(connection, appHadLogin);
        // Parsed as isStartFromVoip || (appHadLogin && main activity exists), so a VoIP start
        // checks the current VoIP message even on the first login.
        if (AKApplication.isStartFromVoip ||
                appHadLogin && AKApplication.isMainActivityExist()) {
            MessageManager.getInstance().chechkCurrentVoipMessage(AppContextHolder.get());
        }
        AccountManager.getInstance().queryRemoteServerStatus();
        // The verify code is reset to an empty string once the connection has been handled.
        XMPPConnectionManager.ConnectionHolder.setmVerifyCode("");

        //获取企业 oss head 等信息
        fetchAuthInfo();
        AccountManager.getInstance().uploadBlackListToServer(null);
    }

    /**
     * Opens the helper for the current username, passing the old username too, and then hands the
     * same helper instance to each manager.
     */
    private void initDatabases() {
        String username = AccountManager.getInstance().getUsername();
        String oldUsername = AccountManager.getInstance().getOldUsername();
        DbHelper.initDBHelper(context, oldUsername, username, 99);
        DbHelper mDbHelper = DbHelper.getDataBaseHelper();
        try {
            UserManager.getInstance().initDbhelper(mDbHelper);
            GroupManager.getInstance().initDbHelper(mDbHelper);
            NoticeManager.getInstance().init(mDbHelper);
            MessageManager.getInstance().init(context, mDbHelper);
            SessionManager.getInstance().init(mDbHelper);
            AccountManager.getInstance().initDBHelper(mDbHelper);
            PrivacyInfoManager.PrivacySwitchManager.getInstance().initDbhelper(mDbHelper);

        } catch (SQLiteFullException e) {
            XMPPConnectionManager.ConnectionHolder.getInstance().setDoLogin(false);
            String tips = StringUtils.getStrByResId(StringRes.sdcard_no_enough_space);
            EventBusUtils.sendEvent(new LoginResult(910, tips));
            throw e;
        }

    }

    private void registerPush(XMPPConnection connection) {
        registerPushToServer(connection, false);
    }

    /**
     * Registers with the push manager and then sends a ReliabilityRegisterIQ "add" on this
     * connection; any exception is printed and logged, not passed on.
     */
    private void registerPushToServer(XMPPConnection conn, boolean isFeedback) {
        try {
            AKPushManager.Companion.getInstance().maybeRegisterPushToServer(isFeedback);
            ReliabilityRegisterIQ register = new ReliabilityRegisterIQ("add");
            conn.sendStanza(register);
        } catch (Exception e1) {
            e1.printStackTrace();
            Log.d(tag, "add push error");
        }
    }

    @SuppressLint("CheckResult")
    private void initPjsip(int attempt) {
        Log.i(tag, "start pjsip");
        try {
            Observable.just(attempt).map(new Function<Integer, Integer>() {
                @Override
                public Integer apply(Integer attempt) throws Exception {
                    // The mapping parameter shadows the method's attempt but passes the same value
                    // through to onNext.
                    VoIpManager.getInstance().init(AppContextHolder.get());
                    return attempt;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Integer>() {
                @Override
                public void onError(Throwable e) {
                    Log.i(tag, "init pjsip failed ,error is " + e.getMessage());
                    if (attempt == 0) {
                        initPjsip(1);
                    }
                }

                @Override
                public void onNext(Integer attempt) {
                    Log.i(tag, "init pjsip end " + attempt);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * upload avatar
     *
     * @param connection  the xmpp connection
     * @param appHadLogin is app had login to server
     */
    private void uploadAvatar(final XMPPConnection connection, final boolean appHadLogin) {
        // Uses the temporary avatar and thumbnail saved before sign-up and returns quietly if
        // either path is invalid.
        final User me = UserManager.getInstance().getUserMe();
        final String avatarPath = FileUtil.getAvatarTempImageNameBeforeSignUp();
        final String thumbPath = FileUtil.getAvatarTempImageNameForThumbBeforeSignUp();
        if (!FileUtil.checkPathValid(avatarPath)
                || !FileUtil.checkPathValid(thumbPath)) {
            return;
        }
        // Index 0 holds the original image and index 1 the thumbnail.
        Uri[] uris = new Uri[2];
        uris[0] = Uri.fromFile(new File(avatarPath));
        uris[1] = Uri.fromFile(new File(thumbPath));
        //上传用户的头像
        FileUploader fileUploader = new FileUploader(AppContextHolder.get(), uris, new UploadCallback() {
            @Override
            public void onFailure(Exception e) {
                // Failure is only logged; the temp files are kept because they are deleted only in
                // the thumbnail branch of onSuccess.
                if (e != null) {
                    e.printStackTrace();
                }
                Log.w(tag, "oops terrible");
            }

            @Override
            public void onProcess(long current, long total) {
                Log.i(tag, "onProgress......");
            }


            @Override
            public void onSuccess(String filekey, String filUrl) {
                // A null file key is ignored, and so is any key other than the two handled here.
                if (filekey != null) {
                    // "numorder_1" carries the original image and "numorder_2" the thumbnail. The
                    // temp files are deleted and public info is updated only on the "numorder_2"
                    // callback; newConnection runs loadDataAndSync itself.
                    if (filekey.equals("numorder_1")) {
                        me.setHeadImgOrignal(filUrl);
                        Log.i(tag, "get uplaod avatarUrl origin url:" + filUrl);
                    } else if (filekey.equals("numorder_2")) {
                        Log.i(tag, "get uplaod avatarUrl thumb url:" + filUrl);
                        me.setHeadImgThumb(filUrl);
                        FileUtil.deleteFile(avatarPath);
                        FileUtil.deleteFile(thumbPath);
                        UserManager.getInstance().updateUserPublicInfo(me, 1, null);
                    }
                }
            }

        });
        fileUploader.exec();

    }
}
