/*
 * Runs the signed-in main screen: a non-swipeable ViewPager of tab pages built by setupViewPager,
 * a title bar styled for secure or plain mode, and a popup of quick actions. onCreate checks
 * login, routes the launch intent through handleIntentAction, then initView wires the views and
 * builds the pages before the activity registers with EventBus, so event handlers and sticky
 * events find the adapter, presenter and views in place. Most EventBus handlers forward to the
 * sessions, contacts, workspace or Mine page, looked up by type in the adapter's list, or rebuild
 * the page list when a feature flag changes. Around that it runs FCM registration, login-result
 * dialogs, recovery of a stored message transform table, and broadcasts that may end secure mode
 * when the app leaves the foreground.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.FindBoxFailedEvent;
import ak.im.module.AKCDiscoverInstance;
import ak.im.module.AKSessionBean;
import ak.im.module.AppAction;
import ak.im.module.ChatMessage;
import ak.im.module.EnterpriseInfo;
import ak.im.module.IMMessage;
import ak.im.module.OnlineSession;
import ak.im.module.Role;
import ak.im.module.Server;
import ak.im.module.ThirdAppInfo;
import ak.im.module.UpdateBean;
import ak.im.module.User;
import ak.im.modules.dlp.DLPManger;
import ak.im.sdk.manager.AKCDiscoverManager;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.AvatarManager;
import ak.im.sdk.manager.BadgeManager;
import ak.im.sdk.manager.DailyReportManager;
import ak.im.sdk.manager.DesktopSessionManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.IntentManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UpdateManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.task.DeactivateAKeyPasscodeTask;
import ak.im.ui.activity.settings.MessageNoticeSettingActivity;
import ak.im.ui.view.AutoDisposeView;
import ak.im.ui.view.BadgeRadioButton;
import ak.im.ui.view.FloatActionButton;
import ak.im.ui.view.MainTabAdapter;
import ak.im.ui.view.NonSwipeableViewPager;
import ak.im.ui.view.SlidingMenu;
import ak.im.ui.view.UpdateDialog;
import ak.im.uitls.AKCAppConfiguration;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.DeviceUtils;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.ScreenUtils;
import im.utils.ScreenUtils2;
import im.utils.StringUtils;
import im.utils.WeChatShareHelper;
import ak.push.AKPushManager;
import ak.smack.AKLoginException;
import ak.view.AKeyDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import notification.DialogHostFragment;
import notification.FortuneFragment;
import notification.SecurityChangeHandler;
import notification.ShoppingMallFragment;
import notification.WorkspaceFragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.github.ybq.android.spinkit.SpinKitView;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import app.event.FriendAddedEvent;
import app.event.BotEvent;
import event.BulkDestroyFinishEvent;
import event.ChangeFeedbackMasterEvent;
import event.ChangeSupportFeedbackEvent;
import app.event.AKChannelEvent;
import app.event.ComposedGroupAvatarEvent;
import event.ContactRefreshEvent;
import event.DesktopSessionsRefreshEvent;
import app.event.DesktopStatusEvent;
import event.EnterpriseForbiddenEvent;
import event.FriendSyncFinishEvent;
import event.GlobalRefreshEvent;
import app.event.GroupInfoChangedEvent;
import app.event.GroupRefreshEvent;
import event.GroupRemoteDestroyEvent;
import event.GroupSyncEvent;
import event.LauncherRedirectEvent;
import event.LicenseChangedEvent;
import event.LoginConnectingEvent;
import app.event.MessageBurnEvent;
import event.MineInfoEvent;
import event.MineRefreshEvent;
import event.MineStatusEvent;
import app.event.FeedbackEvent;
import event.MyInfoUpdateEvent;
import app.event.NetChangeEvent;
import app.event.OldVersionCheckEvent;
import event.OpenContactsFragmentEvent;
import event.OrgChangedEvent;
import event.OtherBoxRequestCountEvent;
import event.PatchCheckEvent;
import event.PrepareEvent;
import event.PullFeedbackSessionFinishEvent;
import app.event.PushEvent;
import event.RefreshMessageEvent;
import event.RefreshNoticeEvent;
import event.RegisterGooglePushEvent;
import app.event.RoleChangedEvent;
import event.SatelliteConnectedEvent;
import event.SatelliteDisconnectedEvent;
import event.SecurityChangedEvent;
import app.event.SessionChangedEvent;
import app.event.SessionDeleteEvent;
import event.SessionPullingEvent;
import event.SessionRefreshEvent;
import event.SessionSyncFinishEvent;
import app.event.SetAllMessageEvent;
import event.ShowContactsEvent;
import event.SingleSessionRemoteDestroyEvent;
import event.SlideMenuCaEvent;
import event.SlidingMenuEnableEvent;
import app.event.SupportCustomServiceChangeEvent;
import event.SupportDlpChangeEvent;
import event.SupportNewsChangeEvent;
import app.event.SystemFraudTipEvent;
import app.event.TextCodePair;
import event.ThemeChangeEvent;
import event.ToastEventFactory;
import event.UnhandledEvent;
import event.UpdateInfoEvent;
import app.event.UserRemovedEvent;
import app.event.UserUpdateEvent;
import event.UserInfoRefreshEvent;
import event.UserMeChangedEvent;
import event.UserPublicInfoUpdateEvent;
import event.WorkflowChangedEvent;
import app.event.WorkspaceChangedEvent;

import ak.im.ui.activity.IBaseActivityHolder;

import app.ids.ActionRes;
import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import res.StringRes;
import app.ids.ViewIds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

import listener.SecModeCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.pjsua2.app.CallActivity;
import org.pjsip.pjsua2.app.VoIpManager;

import hiboard.HiBoardActions;
import hiboard.HiBoardUtils;

import app.contract.LoginPresenter;

import app.presenter.LoginPresenterImpl;
import app.view.LoginView;

import app.rx.RxObserver;

import app.xmpp.iq.LoginResult;

import pushcommon.TokenCallback;

import flavor.FlavorUtils;

import push.PushHelper;

import ak.im.callback.SecurityExitThread;

import codec.ByteUtil;

/**
 * LoginView callbacks such as showLoginResultDialog and showUpgradeHintDialog are the view side of
 * hiBoardPresenter, which initView creates, the login-result event handlers feed and onDestroy
 * destroys. Fields are used on the main thread except inside ThreadMode.ASYNC handlers and work
 * scheduled on the Rx io scheduler.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends OldActivity
        implements AutoDisposeView, View.OnClickListener, IBaseActivityHolder, LoginView {

    private static final String TAG = "MainActivity";

    /**
     * Static handle to the live instance, set at the start of onCreate and cleared and nulled in
     * onDestroy. The WeakReference keeps the static field from holding a destroyed activity in
     * memory, so readers must check both the reference and get() for null.
     */
    public static WeakReference<MainActivity> instanceRef;
    /**
     * Set in onCreate once login is confirmed; initView logs the time elapsed since it to measure
     * how long the main screen takes to appear.
     */
    public static long startTimeMillis;

    private TextView tabMessageText;
    private TextView tabContactsText;
    private TextView tabNewsText;
    private TextView tabMineText;
    private TextView tabFortuneText;
    private TextView tabMallText;
    private TextView tabAppText;
    private TextView updatePaoPaoView;
    private TextView messagePaoPaoText;
    private TextView tabMeText;
    private TextView topRightText;
    private SlidingMenu slidingMenu;
    private View slideMenuCaView;
    private View broadcastMessageView;
    private View tabMessageLayout;
    private View tabContactsLayout;
    private View tabNewsLayout;
    private View tabMineLayout;
    private View tabMeLayout;
    private View tabFortuneLayout;
    private View tabMallLayout;
    private View tabAppLayout;
    private View titleBar;
    private View fakeStatusBar;
    private NonSwipeableViewPager viewPager;
    /**
     * When true, the next time doChange lands on the contacts page it asks that page to refresh
     * with a ContactRefreshEvent(0) and then clears the flag; nothing in this class sets it back
     * to true, so that refresh happens on the first visit only.
     */
    boolean needRefreshContacts = true;
    /**
     * Pager position last passed to selectTab, or -1 before any tab is chosen. The session-status
     * handlers treat 0 as the sessions page, and the workspace and news handlers read it to
     * restore a position after rebuilding the pages.
     */
    private int currentTabIndex = -1;
    private ImageView searchIcon;
    private ImageView menuIcon;
    private FloatActionButton akeyFloatButton;
    private TextView searchBeepView;
    private Context appContext;
    private ImageView plusIcon = null;
    private PopupWindow morePopupWindow = null;
    private View morePopupView = null;
    /**
     * Created during construction on the main thread, so it posts to the main Looper; used to
     * delay dismissing the more-actions popup and to post refreshMineInfo to a later pass of the
     * main loop.
     */
    private Handler handler = new Handler();
    private TextView titleText;
    private LinearLayout titleLayout;
    private SpinKitView loadingSpinner;
    /**
     * Lets the first onResume skip refreshTheme, since onCreate has just styled the views; later
     * resumes restyle in case secure mode changed while the screen was hidden.
     */
    boolean firstResume = true;
    private LinearLayout fcmTipsLayout;
    /**
     * Snapshots of the persisted "closed by user" flags for the FCM tip and the auto-start tip,
     * read in initLoginSuccessView. closeFcmTips writes only the stored values, so these fields
     * keep their start-up state until the views are set up again.
     */
    private boolean hadCloseFcmTips;
    private boolean hadCloseAutoTips;
    private TextView fcmTipText;
    View myInfoView;
    private ListView listView = null;
    private List<OnlineSession> onlineSessions = new ArrayList<>();
    private LinearLayout extraLayout = null;
    private LinearLayout masterDeviceLayout = null;
    private ImageView avatarView = null;
    private ImageView genderIcon = null;
    private TextView nickNameView = null;
    private TextView asimIdView = null;
    private TextView titleRightView = null;
    private TextView secondaryTitleView = null;
    private LinearLayout enterpriseLayout = null;
    private TextView enterpriseNameView = null;
    private UpdateDialog updateDialog;
    private boolean updateAvailable = false;
    @Nullable
    private ImageView dlpIcon;
    /**
     * Profile last shown by refreshMyInfoView, taken from memory or from the local database;
     * refreshAsimIdView reads it, and onActivityResult works on a clone of it.
     */
    private User currentUser = null;
    private String asimId = null;
    private LoginPresenter hiBoardPresenter;
    /**
     * Guard for deleteDesktopSessions: set before the request and reset by every terminal callback
     * of its observer, so a second delete while one is pending is dropped with a warning.
     */
    private boolean loadingDesktopSessions;
    private RxObserver<String> desktopSessionObserver;
    /**
     * The intent this activity should act on: the Intent stored under the
     * "enter_main_activity_purpose_key" extra, or the launch intent itself when that extra is
     * absent. handleIntentAction nulls it once a share or view intent has been handled so later
     * calls do not repeat it; a share refused for lack of secure mode stays pending.
     */
    private Intent enterIntent;
    /**
     * Launch intent captured at the start of onCreate; applyJwmxIntentExtras reads its page, start
     * index and badge extras.
     */
    private Intent startIntent;
    /**
     * Login-result dialog reused across calls; it stays null until one of the two show methods
     * first needs it, and dismissLoginResultDialog lets the presenter close it.
     */
    private AKeyDialog loginResultDialog;
    private BadgeRadioButton jwmxTabA;
    private BadgeRadioButton jwmxTabMsg;
    private BadgeRadioButton jwmxTabContacts;
    private BadgeRadioButton jwmxTabE;
    private BadgeRadioButton jwmxTabF;

    /**
     * Set by the finish override before the framework call, so onCreate and onResume can stop
     * early once handleIntentAction has decided to leave this screen.
     */
    private boolean finishing;
    /**
     * Latest total passed to setMessagePaoPao; it is what the jwmx message tab badge shows and
     * what the HiBoardActions broadcasts and launch intents carry as "unreadmsg".
     */
    private int unreadMessageCount = 0;

    final String reasonKey = "reason";
    final String globalActionsReason = "globalactions";

    // Reacts to the app going to background, screen changes, AKey status changes and HiBoard broadcasts
    private BroadcastReceiver systemEventReceiver = new BroadcastReceiver() {
        // Result callback for DeactivateAKeyPasscodeTask; shows a toast only when the task reports
        // that secure mode stopped.
        private void showSecModeStopToast(boolean isStop) {
            if (isStop) MainActivity.this.getIBaseActivity().showToast(StringRes.sec_mode_stop);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent yields a null action, which matches no branch below.
            String action = intent != null ? intent.getAction() : null;
            Log.i(TAG, "BroadcastReceiver rcv :" + action);
            // Closing the system dialogs and turning the screen off are both handled as leaving
            // the app, the point where secure mode may be switched off automatically.
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)
                    || Intent.ACTION_SCREEN_OFF.equals(action)) {
                // reason is null when the broadcast carries no such extra, as with screen-off,
                // which lets the power-menu check below pass.
                String reason = intent.getStringExtra("reason");
                Log.i(TAG, "run in bg!  " + reason);
                // Secure mode is left alone while a normal or three-way VoIP call is in progress.
                if (VoIpManager.getInstance().getmCurrentCall() != null
                        || VoIpManager.getInstance().getCurrentThreeTeeCall() != null) {
                    Log.w(TAG, "there is a user is callling.");
                    return;
                }
                //如果当前用户是akey类型，不用锁定密码
                if (UserManager.getInstance().getCurrentUserMeObject() != null && AKeyManager.getInstance().isBindABKey()) {
                    Log.i(TAG, "run in background," + "akey the type is abkey");
                    return;
                }
                if ("globalactions".equals(reason)) { //长按电源键
                    Log.w(TAG, "SYSTEM_DIALOG_REASON_LONG_POWER_KEY");
                    return;
                }
                // Nothing is done unless auto-close is configured and secure mode is currently on;
                // builds without plain mode keep secure mode, otherwise the task ends it and
                // showSecModeStopToast reports the result.
                if (AppConfigManager.getInstance().isSecurityAutoClose() && AKeyManager.isSecurity()) {
                    if (!AppConfigManager.getInstance().isSupportPlainMode()) {
                        Log.w(TAG, "this ver do not support plain mode");
                        return;
                    }
                    new DeactivateAKeyPasscodeTask(context, isStop -> showSecModeStopToast(isStop), false).exec();
                }
            } else if (ActionRes.AKEY_STATUS_UPDATE.equals(action)
                    || ActionRes.AKEY_STATUS_CHANGED.equals(action)) {
                Log.i(TAG, "AKEY_STATUS_UPDATE:" + action);
                MainActivity.this.refreshTheme();
                if (myInfoView != null) {
                    if (isMineTabEnabled()) {
                        MainActivity.this.refreshMineInfo();
                    } else {
                        refreshMyInfoView();
                    }
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Log.i(TAG, "ACTION_SCREEN_ON");
            } else if (HiBoardActions.ACTION_REQUEST_UNREAD_MESSAGES.equals(action)) {
                MainActivity.this.updateJwmxUnreadMessages();
            } else if (HiBoardActions.ACTION_UPDATE_TIMELINE.equals(action)) {
                MainActivity.this.updateJwmxUnread(intent);
            }
        }
    };
    /**
     * Tracks registration so registerBroadcastReceivers and unregisterBroadcastReceivers can each
     * be called more than once; the platform throws IllegalArgumentException when unregistering a
     * receiver that is not registered.
     */
    private boolean receiverRegistered = false;

    {
        // Instance initializer: runs during construction, before onCreate, so this single
        // updateDialog exists for both onUpdateBean and showUpgradeHintDialog, which call init on
        // it.
        updateDialog = new UpdateDialog(getIBaseActivity());
    }

    /**
     * Shared result callback for openOrCloseSecMode from the float button and the title
     * long-press; onSecModeResult interprets the state code.
     */
    SecModeCallback secModeCallback = (stateInt) -> MainActivity.this.onSecModeResult(stateInt);

    View.OnClickListener akeyIdClickListener = (v) -> MainActivity.this.onAkeyIdClick(v);

    /**
     * Reads the stored transform table from MMKV, cleans it with parseTransformTable on the io
     * scheduler, and on the main thread either asks whether to resume the pending transforms or
     * clears the stored table. Nothing happens unless AKCAppConfiguration.forwardResume() is true;
     * the sticky OldVersionCheckEvent handler is what calls it.
     */
    public void checkTransFormDialog() {
        if (!AKCAppConfiguration.INSTANCE.forwardResume()) return;
        String all = AppConfigManager.getInstance().getMMKV().getString(AppConfigManager.getInstance().transFormTableKey(), "");
        Log.i(TAG, "lwxt all is " + all);
        Observable.just(all).map((res) -> parseTransformTable(res)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Pair<Boolean, JSONObject>>() {

            private void confirmRecovery(JSONObject json, View view) {
                MainActivity.this.getIBaseActivity().dismissAlertDialog();
                // Continue starts recovery with the last key of the table. Copying the key set
                // into an ArrayList fixes the order, and TransformTaskObserver receives that same
                // list, the table and the index after each task.
                MainActivity.this.recoverSingleTransform(json, new ArrayList<>(json.keySet()), json.keySet().size() - 1);
            }

            private void discardRecovery(View view) {
                // Cancel discards the whole stored table, so the prompt is not offered again.
                AppConfigManager.getInstance().getMMKV().putString(AppConfigManager.getInstance().transFormTableKey(), "");
                MainActivity.this.getIBaseActivity().dismissAlertDialog();
            }

            @Override
            public void onError(Throwable e) {
                // Any failure while parsing, such as a cast error from an unexpected table shape,
                // clears the stored table so the same data does not raise this prompt on every
                // start.
                super.onError(e);
                Log.e(TAG, "checkTransFormDialog failed ,e is " + e.getMessage());
                AkeyChatUtils.logException(e);
                AppConfigManager.getInstance().getMMKV().putString(AppConfigManager.getInstance().transFormTableKey(), "");
            }

            @Override
            public void onNext(Pair<Boolean, JSONObject> value) {
                // First is true when parseTransformTable found an entry that is still pending; the
                // table it cleaned is passed on for recovery.
                if (value.getFirst()) {
                    JSONObject json = value.getSecond();
                    MainActivity.this.getIBaseActivity().showAlertDialog(MainActivity.this.getString(StringRes.recovery_transform_hint), MainActivity.this.getString(StringRes.continue_btn), MainActivity.this.getString(StringRes.cancel),
                            (v) -> confirmRecovery(json, v), (v) -> discardRecovery(v), false);
                } else {
                    // Nothing is left to transform, so the stored table is cleared.
                    Log.i(TAG, "max transForm msgs is zero");
                    AppConfigManager.getInstance().getMMKV().putString(AppConfigManager.getInstance().transFormTableKey(), "");
                }
            }
        });
    }

    // Cleans up the stored transform table and reports whether some messages still need transforming
    private static Pair<Boolean, JSONObject> parseTransformTable(String res) throws Exception {
        // Expected shape: task key, then participant name, then an object with an "index" array
        // whose first element is the participant's position as a string, plus one entry per old
        // unique id whose array holds the new unique id at 0 and a read flag string at 1. A
        // different shape throws a parse or cast exception, which the caller's onError handles.
        JSONObject json = JSON.parseObject(res);
        List<String[]> removesIndex = new ArrayList<>();
        List<String[]> needFormTrans = new ArrayList<>();
        Set<String> keysset = json.keySet();
        for (String key : keysset) {
            JSONObject fromsub = (JSONObject) json.get(key);
            JSONObject firstMsg = null;
            Iterator<String> keys = fromsub.keySet().iterator();
            // Finds the participant at position 0; a task without one is skipped and left
            // unchanged.
            while (keys.hasNext()) {
                JSONObject candidate = (JSONObject) fromsub.get(keys.next());
                if (Integer.parseInt(((JSONArray) candidate.get("index")).getString(0)) == 0) {
                    firstMsg = candidate;
                    break;
                }
            }
            if (firstMsg == null) continue;
            // Each position-0 mapping key1 -> X names X as a later hop: in every participant,
            // including position 0, the entry keyed by X is removed, and if it was read, that
            // participant's key1 entry takes over X's target and is marked "true". Example:
            // participant P has a -> [b, false] and b -> [c, true], and position 0 maps a to b;
            // afterwards P has a -> [c, true] and no b.
            keys = firstMsg.keySet().iterator();
            while (keys.hasNext()) {
                String key1 = keys.next();
                String oldUniqueId = ((JSONArray) firstMsg.get(key1)).getString(0);
                if (TextUtils.isEmpty(oldUniqueId)) {
                    continue;
                }
                for (String key2 : fromsub.keySet()) {
                    JSONObject msg = (JSONObject) fromsub.get(key2);
                    Iterator<String> keys1 = msg.keySet().iterator();
                    while (keys1.hasNext()) {
                        String key0 = keys1.next();
                        if (key0.equals("index")) continue;
                        if (key0.equals(oldUniqueId)) {
                            JSONArray vals = (JSONArray) msg.get(key0);
                            // An unread hop still counts as read when the message stored under X
                            // exists locally with a sequence number of 0 or less.
                            boolean isRead = Boolean.parseBoolean(vals.getString(1));
                            if (!isRead) {
                                ChatMessage news = MessageManager.getInstance().getOneMessageByUniqueId(oldUniqueId);
                                if (news != null && news.getmSeqNO() <= 0) {
                                    isRead = true;
                                }
                            }
                            removesIndex.add(new String[]{key, key2, key0});
                            if (isRead) {
                                needFormTrans.add(new String[]{key, key2, key1, vals.getString(0)});
                            }
                        }
                    }
                }
            }
        }
        // Removals and rewrites are collected first and applied here, after the scan, because
        // changing a map while iterating its key set would throw ConcurrentModificationException.
        for (String[] index : removesIndex) {
            ((JSONObject) ((JSONObject) json.get(index[0])).get(index[1])).remove(index[2]);
        }
        for (String[] need : needFormTrans) {
            ((JSONArray) ((JSONObject) ((JSONObject) json.get(need[0])).get(need[1])).get(need[2])).set(0, need[3]);
            ((JSONArray) ((JSONObject) ((JSONObject) json.get(need[0])).get(need[1])).get(need[2])).set(1, "true");
        }
        // The compacted table is saved and installed in MessageManager before the pending check,
        // so the cleanup persists whether or not anything is left to do.
        String cleanedTable = JSON.toJSONString(json);
        Log.i(TAG, "lwxt after all is " + cleanedTable);
        MessageManager.getInstance().saveTransformTable(cleanedTable);
        MessageManager.getInstance().setTransFormTable(json);
        // Second pass: returns (true, table) at the first entry whose flag is not "true" and whose
        // new unique id does not resolve to a local message with a positive sequence number;
        // returns (false, table) when every entry is settled or there are none.
        for (String key : keysset) {
            JSONObject fromsub = (JSONObject) json.get(key);
            for (String key1 : fromsub.keySet()) {
                JSONObject msg = (JSONObject) fromsub.get(key1);
                Iterator<String> keys1 = msg.keySet().iterator();
                while (keys1.hasNext()) {
                    String key0 = keys1.next();
                    if (key0.equals("index")) continue;
                    JSONArray vals = (JSONArray) msg.get(key0);
                    String uniqueId = vals.getString(0);
                    boolean isRead = Boolean.parseBoolean(vals.getString(1));
                    if (!isRead) {
                        ChatMessage oldmsg = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
                        if (!TextUtils.isEmpty(uniqueId) && oldmsg != null && oldmsg.getmSeqNO() > 0) {
                            isRead = true;
                        }
                    }
                    if (!isRead) {
                        return new Pair<>(true, json);
                    }
                }
            }
        }
        return new Pair<>(false, json);
    }

    /**
     * Runs the task at keys[index] through recoverTransformTask on the io scheduler and hands the
     * outcome to TransformTaskObserver with the same index, table and key list. A missing or
     * out-of-range index is caught and logged and nothing is scheduled; with an empty table the
     * caller passes size - 1 = -1, keys.get(-1) throws, and recovery stops there.
     */
    final void recoverSingleTransform(JSONObject json, ArrayList<String> keys, int index) {
        JSONObject value = null;
        String error = "";
        String task = "";
        try {
            task = keys.get(index);
            value = (JSONObject) json.get(keys.get(index));
        } catch (Exception e) {
            error = ",error is " + e.getMessage();
            e.printStackTrace();
        }
        Log.i(TAG, "lwxt dealSingleRecoveryTransformTask start" + error);
        if (value != null) {
            final JSONObject jsv = value;
            final String logtask = task;
            Observable.just(new Pair(logtask, jsv)).map((data) -> recoverTransformTask(index, data)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new TransformTaskObserver(this, index, json, keys));
        }
    }

    /**
     * For one task, rebuilds the ordered message list in MessageManager's shared
     * getOldTransFormMsgs list, clearing it first so each task replaces the previous one's, and
     * resolves each participant name to a user or group. Returns {position-0 participant's old
     * messages, peers by position, task key}, or a one-element array holding null when either list
     * is empty, so the observer can tell the cases apart by length.
     */
    private Object[] recoverTransformTask(int index, Pair pair) throws Exception {
        String task = (String) pair.getFirst();
        JSONObject value = (JSONObject) pair.getSecond();
        Log.i(TAG, "lwxt index:" + index + "," + value.toJSONString() + ",task name is " + task);
        Map<Integer, Object> oldPeerAttribute = new HashMap<>();
        List<Object> newPeerList = new ArrayList<>();

        HashMap<Long, ChatMessage> seqMessageMap = new HashMap<Long, ChatMessage>();
        ArrayList<ChatMessage> oldTransFormMsgs = MessageManager.getInstance().getOldTransFormMsgs();
        List<ChatMessage> firstPeerOldMsgs = new ArrayList<>();
        oldTransFormMsgs.clear();

        // The participant whose mappings set the order is the one at position 1 when the current
        // username is one of the participants, otherwise the one at position 0.
        int wantedIndex = value.containsKey(AppConfigManager.getInstance().getUsername()) ? 1 : 0;
        for (String key : value.keySet()) {
            Log.debug(TAG, "lwxt for name is " + key);
            JSONObject phoneTransForm = (JSONObject) value.get(key);
            boolean isMiyun = AppConfigManager.getInstance().getUsername().equals(key);
            Integer participantIndex = Integer.valueOf(((JSONArray) phoneTransForm.get("index")).getString(0));
            boolean isFirstOne = participantIndex.intValue() == wantedIndex;
            Log.debug(TAG, "lwxt firstOne:" + isFirstOne + ",index:" + participantIndex + ",isMiyun " + isMiyun + ",contains miyun:" + (wantedIndex != 0));
            boolean needTransform = false;
            for (String key0 : phoneTransForm.keySet()) {
                if (key0.equals("index")) continue;
                String real = ((JSONArray) phoneTransForm.get(key0)).getString(0);
                ChatMessage oldmsg = MessageManager.getInstance().getOneMessageByUniqueId(key0);
                // Mappings whose old message is no longer stored are skipped entirely.
                if (oldmsg == null) continue;
                ChatMessage newmsg = MessageManager.getInstance().getOneMessageByUniqueId(real);
                Log.debug(TAG, "lwxt old " + key0 + ",new " + real + ",oldmsg " + oldmsg.getmSeqNO() + "new " + (newmsg == null ? "null" : newmsg.getmSeqNO()));
                if (participantIndex.intValue() == 0) {
                    firstPeerOldMsgs.add(oldmsg);
                }
                // For each old message, the chosen participant adds the new message when it exists
                // with a positive sequence number; otherwise a stored new copy without one is
                // deleted and the old message is used. Either way the key is the old message's
                // sequence number, so two old messages with the same number keep only the later
                // one.
                if (newmsg != null && newmsg.getmSeqNO() > 0) {
                    if (isFirstOne) {
                        seqMessageMap.put(oldmsg.getmSeqNO(), newmsg);
                    }
                } else {
                    if (newmsg != null) {
                        MessageManager.getInstance().delMessageByUniqueId(real);
                        needTransform = true;
                    }
                    if (newmsg == null) {
                        needTransform = true;
                    }
                    if (isFirstOne) {
                        seqMessageMap.put(oldmsg.getmSeqNO(), oldmsg);
                    }
                }
            }
            Log.i(TAG, "lwxt needTransform " + needTransform);
            // Names are resolved in this order: the current user, then a contact, then a group; an
            // unknown name leaves that position out of oldPeerAttribute.
            User userMe = UserManager.getInstance().getUserMe();
            if (userMe.getName().equals(key)) {
                oldPeerAttribute.put(participantIndex, userMe);
            } else if (UserManager.getInstance().getContacterByUserName(key) != null) {
                oldPeerAttribute.put(participantIndex, UserManager.getInstance().getContacterByUserName(key));
            } else if (GroupManager.getInstance().getGroupBySimpleName(key) != null) {
                oldPeerAttribute.put(participantIndex, GroupManager.getInstance().getGroupBySimpleName(key));
            } else {
                Log.i(TAG, "cant find the name " + key);
            }
        }
        sortAndAppendMessages(seqMessageMap, oldTransFormMsgs);

        // Reads positions 0 up to the number of resolved peers minus one, so newPeerList follows
        // the stored index values.
        for (int i = 0; i < oldPeerAttribute.keySet().size(); i++) {
            newPeerList.add(oldPeerAttribute.get(Integer.valueOf(i)));
        }
        if (firstPeerOldMsgs.size() > 0 && newPeerList.size() > 0) {
            return new Object[]{firstPeerOldMsgs, newPeerList, task};
        }
        Log.debug(TAG, "lwxt some error " + firstPeerOldMsgs.size() + ",peers size :" + newPeerList.size());
        return new Object[1];
    }

    /**
     * Sorts the old sequence numbers ascending and appends the mapped messages in that order.
     * Example: keys 30, 10 and 20 append the messages for 10, 20, then 30.
     */
    private void sortAndAppendMessages(HashMap<Long, ChatMessage> seqMessageMap, List<ChatMessage> oldTransFormMsgs) {
        Log.debug(TAG, "lwxt keyset " + seqMessageMap.keySet().size());
        List<Long> longs = new ArrayList<Long>(seqMessageMap.keySet());
        Log.debug(TAG, "lwxt longs " + longs.size());
        Collections.sort(longs, (l1, l2) -> compareSeqNo(l1, l2));
        for (int i = 0; i < longs.size(); i++) {
            Log.debug(TAG, "lwxt old seq " + longs.get(i) + ",uniq:" + seqMessageMap.get(longs.get(i)).getUniqueId() + ",seq " + seqMessageMap.get(longs.get(i)).getmSeqNO());
            oldTransFormMsgs.add(seqMessageMap.get(longs.get(i)));
        }
    }

    /**
     * Comparator on the difference narrowed to int: 10 against 30 gives -20, so 10 sorts first.
     */
    private static int compareSeqNo(Long l1, Long l2) {
        return (int) (l1 - l2);
    }

    /**
     * Deletes desktop sessions for `with` on the io scheduler and reports the outcome by toast;
     * the result string "success" is the only one treated as success, and then the session list is
     * queried again. Any previous observer is disposed before the new request is subscribed.
     */
    public void deleteDesktopSessions(String with) {
        if (loadingDesktopSessions) {
            Log.w(TAG, "is loading.");
            return;
        }
        loadingDesktopSessions = true;
        if (desktopSessionObserver != null) {
            desktopSessionObserver.dispose();
        }
        desktopSessionObserver = new RxObserver<String>() {
            @Override
            public void onComplete() {
                Log.i(TAG, "onCompleted");
                MainActivity.this.loadingDesktopSessions = false;
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                MainActivity.this.loadingDesktopSessions = false;
            }

            @Override
            public void onNext(String result) {
                Log.i(TAG, "onNext");
                MainActivity.this.loadingDesktopSessions = false;
                if ("success".equals(result)) {
                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.delete_success));
                    MainActivity.this.queryOnlineDesktopSessions();
                } else {
                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.delete_failed));
                }
            }
        };
        // Observable.create routes an exception thrown inside emitDeleteDesktopSessions to
        // onError, which also resets loadingDesktopSessions.
        Observable.<String>create(emitter -> emitDeleteDesktopSessions(with, emitter)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(desktopSessionObserver);
    }

    private static void emitDeleteDesktopSessions(String with, ObservableEmitter<String> emitter) throws Exception {
        emitter.onNext(DesktopSessionManager.getInstance().deleteDesktopSessions(with));
        emitter.onComplete();
    }

    /**
     * Maps each tab to the position of the first page of the matching class in the adapter's list
     * and selects it. Tabs match by layout reference or by the id of their label, except the
     * workspace tab, which only matches its layout. If no page of that class exists, the loop runs
     * to the end and the index equals the list size.
     */
    @Override
    public void onClick(View v) {
        // Clicks that arrive before setupViewPager has attached an adapter are ignored.
        MainTabAdapter adapter = getTabAdapter();
        if (adapter == null) {
            Log.w(TAG, "adapter is null do not response for click");
            return;
        }
        List<Fragment> fragList = adapter.getFragmentList();
        if (v == tabMessageLayout || v.getId() == ViewIds.tab_message) {
            //选中消息
            int i = 0;
            for (Fragment fragment : fragList) {
                if (fragment instanceof SessionFragment) {
                    break;
                }
                i++;
            }
            selectTab(i);
        } else if (v == tabContactsLayout || v.getId() == ViewIds.tab_contacts) {
            //选中联系人
            int i = 0;
            for (Fragment fragment : fragList) {
                if (fragment instanceof ContactOrgArchFragment) {
                    break;
                }
                i++;
            }
            selectTab(i);
        } else if (v == tabNewsLayout || v.getId() == ViewIds.tab_news) {
            //选中资讯
            int i = 0;
            for (Fragment fragment : fragList) {
                if (fragment instanceof DialogHostFragment) {
                    break;
                }
                i++;
            }
            selectTab(i);
        } else if (v == tabAppLayout) {
            //工作圈-待办
            int i = 0;
            for (Fragment fragment : fragList) {
                if (fragment instanceof WorkspaceFragment) {
                    break;
                }
                i++;
            }
            selectTab(i);
        } else if (v == tabFortuneLayout || v.getId() == ViewIds.tab_fortune) {
            //我的财富
            int i = 0;
            for (Fragment fragment : fragList) {
                if (fragment instanceof FortuneFragment) {
                    break;
                }
                i++;
            }
            selectTab(i);
        } else if (v == tabMallLayout || v.getId() == ViewIds.tab_mall) {
            // 积分商城
            int i = 0;
            for (Fragment fragment : fragList) {
                if (fragment instanceof ShoppingMallFragment) {
                    break;
                }
                i++;
            }
            selectTab(i);
        } else if (v == tabMineLayout || v.getId() == ViewIds.tab_mine) {
            //我
            int i = 0;
            for (Fragment fragment : fragList) {
                if (fragment instanceof MineFragment) {
                    break;
                }
                i++;
            }
            selectTab(i);
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // startIntent and instanceRef are set before super.onCreate, so they exist even when the
        // login check below sends the user to the launcher and finishes.
        appContext = this;
        startIntent = getIntent();
        instanceRef = new WeakReference<>(this);
        Log.i(TAG, "before " + ScreenUtils.getScreenInfo(this));
        super.onCreate(savedInstanceState);
        Log.i(TAG, "after " + ScreenUtils.getScreenInfo(this));
        // Without a completed login, the purpose intent, possibly null, is forwarded to the
        // launcher and this activity finishes before any layout is set, so no view field is
        // initialized in that case.
        if (!AKApplication.isAppHadLogin()) {
            enterIntent = startIntent.getParcelableExtra("enter_main_activity_purpose_key");
            AkeyChatUtils.startLauncherActivityIntent(enterIntent, this);
            finish();
            return;
        }
        if (DeviceUtils.isMeizuFlymeOS()) {
            getIBaseActivity().translucentStatusBar();
        }
        // FLAG_SECURE blocks screenshots and screen recording of this window; it is not added in
        // debug builds or when AKCAppConfiguration.isSecure returns true for the current server
        // id.
        if (!AKApplication.isAppDebug() && !AKCAppConfiguration.INSTANCE.isSecure(AppConfigManager.getInstance().getServerId())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(LayoutRes.activity_main);

        searchBeepView = findViewById(ViewIds.beepSearch);
        try {
            // setCompoundDrawables uses the drawable's current bounds, so they are set to its
            // minimum size first; a failure here only costs the search icon.
            Drawable drawable = getDrawable(DrawableRes.ic_gray_search);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            searchBeepView.setCompoundDrawables(drawable, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        searchBeepView.setVisibility(View.VISIBLE);
        searchBeepView.setOnClickListener(this::onSearchClick);

        setupStatusBar();

        // The purpose extra is read again now that login is confirmed; falling back to the launch
        // intent lets a plain launch go through the same handling.
        enterIntent = startIntent.getParcelableExtra("enter_main_activity_purpose_key");
        Log.i(TAG, "check start intent:" + startIntent + ",purpose:" + enterIntent);
        if (enterIntent == null) {
            enterIntent = startIntent;
        }

        // handleIntentAction can call finish(), which sets finishing; the check below stops setup
        // in that case.
        handleIntentAction();

        if (finishing) {
            Log.i(TAG, "we will finish main activity so return");
            return;
        }

        // A second login check: if it fails now, every fragment the FragmentManager holds is
        // removed before returning.
        if (!AKApplication.isAppHadLogin()) {
            clearFragments();
            Log.w(TAG, "is not login do not here");
            return;
        }

        AkeyChatUtils.checkTimeDiff(System.currentTimeMillis() - AKApplication.appCreateTime, "from application init and main activity create start");

        startTimeMillis = System.currentTimeMillis();
        // Receivers are registered before initView, so an AKey status broadcast can reach
        // refreshTheme before titleText is found; refreshTheme returns early in that case.
        registerBroadcastReceivers();

        initView();

        // Registering after initView matters: EventBus delivers sticky events such as TextCodePair
        // and OldVersionCheckEvent during registration, and their handlers use hiBoardPresenter
        // and views that initView sets up.
        EventBus.getDefault().register(this);

        IntentManager.getSingleton().handleChatIntent();

        AKeyManager.getInstance().startNowLock(this);
        final AppConfigManager appConfig = AppConfigManager.getInstance();

        // After 15 ms on the io scheduler, FCM registration and the seaweed login download run off
        // the main thread; this subscription has no error consumer, so an uncaught error would go
        // to RxJavaPlugins' global handler.
        Observable.timer(15, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe((tick) -> initGoogleFcmIfNeeded(appConfig, tick));
        saveFlutterCalculatorName();
        // The LiveData observer is bound to this activity's lifecycle, so onUpdateBean runs on the
        // main thread while the activity is started and is removed at destroy.
        UpdateManager.Companion.getInstance().getUpdateBeanLiveData().observe(this, (bean) -> onUpdateBean(bean));
        Log.i(TAG, "current patch is " + getSharedPreferences("hotFixTime", 0).getInt("hotFixPatch", 0));
        checkHotFixPatch();
        refreshTheme();
        AKApplication.initRootPath();
        // initView has already read isFirstLogin for its automatic secure-mode check, so clearing
        // it here limits that check to the first main screen after login.
        AKApplication.setFirstLogin(false);
        checkNotificationPermission();
        Log.debug(TAG, "supportFeedback " + AppConfigManager.getInstance().supportNormalFeedback());
        Log.debug(TAG, "server version is " + AppConfigManager.getInstance().getServerVersion());
    }

    /**
     * Runs on the io scheduler. Every push type except the one string compared here tries FCM; the
     * download that follows is wrapped so its failure is only logged and does not reach the
     * subscription.
     */
    private void initGoogleFcmIfNeeded(AppConfigManager appConfig, Long tick) throws Exception {
        if (!"huawei".equals(AKApplication.getPushType())) {
            Log.i(TAG, "start get fcm token");
            registerForGooglePush();
        }

        try {
            appConfig.downLoadSeaweedLogin();
        } catch (Exception e) {
            Log.i(TAG, "downLoadSeaweedLogin failed ,reason is " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Records an available upgrade as the mine_pop_one tag on the badge view and opens the update
     * dialog automatically once, guarded by UpdateManager's hasShownAuto flag; a null bean or an
     * upgrade of 0 clears the tag. updateMineBadge then recomputes the badge from all three tags.
     */
    private void onUpdateBean(UpdateBean u) {
        if (u != null && u.getUpgrade() != 0) {
            updateAvailable = true;
            updatePaoPaoView.setTag(ViewIds.mine_pop_one, Boolean.TRUE);
            if (!UpdateManager.Companion.getInstance().getHasShownAuto()) {
                updateDialog.init();
                UpdateManager.Companion.getInstance().setHasShownAuto(true);
            }
        } else {
            updatePaoPaoView.setTag(ViewIds.mine_pop_one, Boolean.FALSE);
        }
        updateMineBadge();
    }

    private void checkHotFixPatch() {
    }

    //获取当前发布版本的 对应的计算器的包名
    private void saveFlutterCalculatorName() {
        // Writes the current user's JID into the file and "flutter."-prefixed key that Flutter's
        // shared_preferences plugin reads, so the Flutter side finds it under
        // "axt_calculator_name".
        SharedPreferences sp = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
        sp.edit().putString("flutter.axt_calculator_name", UserManager.getMyStrJid()).apply();
    }

    /**
     * 检查通知权限的打开情况
     * 每天检查一次通知权限，如果未打开权限，则弹窗确认
     */
    private void checkNotificationPermission() {
        if (!getIBaseActivity().isAllowSendNotification()) {
            // The day marker is saved before the dialog shows, so cancelling also counts as
            // today's check; with no stored time the first check always shows the dialog.
            long dayFlag = DateUtils.getRightTime();
            if (DateUtils.isTheSameDay(dayFlag, AppConfigManager.getInstance().getMMKV().getLong("checkNotificationPermission_time", 0L))) return;
            AppConfigManager.getInstance().getMMKV().putLong("checkNotificationPermission_time", dayFlag);
            getIBaseActivity().showAlertDialog(getString(StringRes.check_notify_hint),
                    getString(StringRes.go_setting),
                    getString(StringRes.cancel), this::openMessageNoticeSettings,
                    this::dismissNotifyDialog);
        }
    }

    private void dismissNotifyDialog(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Closes the alert first, then opens the notification settings screen.
     */
    private void openMessageNoticeSettings(View v) {
        getIBaseActivity().dismissAlertDialog();
        Intent intent = new Intent(MainActivity.this, MessageNoticeSettingActivity.class);
        startActivity(intent);
    }

    /**
     * setPriority only affects ordered broadcasts; the receiver is registered on this activity and
     * removed in onDestroy.
     */
    private void registerBroadcastReceivers() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(ActionRes.AKEY_STATUS_UPDATE);
            filter.addAction(ActionRes.AKEY_STATUS_CHANGED);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(HiBoardActions.ACTION_REQUEST_UNREAD_MESSAGES);
            filter.addAction(HiBoardActions.ACTION_UPDATE_TIMELINE);
            filter.setPriority(Integer.MAX_VALUE);
            registerReceiver(systemEventReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * Creates hiBoardPresenter and the tab views and pages, then decides on automatic secure mode:
     * only on the first main screen after login, with a float button present and both secure mode
     * and auto-close off, a 300 ms timer clicks the float button on the main thread. A user with
     * the passcode switch on is locked at once. jwmx tabs are set up last because they select
     * pages in the adapter built here.
     */
    @SuppressLint("CheckResult")
    private void initView() {
        if (!AKApplication.isAppHadLogin()) {
            Log.w(TAG, "is not login do not here");
            return;
        }

        final long initViewStart = System.currentTimeMillis();

        hiBoardPresenter = new LoginPresenterImpl(this);
        initLoginSuccessView();
        AKeyManager.showSecModeSwitch(akeyFloatButton);
        AKeyManager.getInstance().noWorkAKeySendScanMessage();

        final boolean autoCloseSec = AppConfigManager.getInstance().isSecurityAutoClose();
        final boolean secMode = AKeyManager.isSecurity();
        final boolean hadLogin = AKApplication.isAppHadLogin();
        Log.i(TAG, "check flag value,is-auto-close:" + autoCloseSec + ",is-security-mode:" + secMode + ",is login :" + hadLogin);
        if (akeyFloatButton != null && !secMode && !autoCloseSec && hadLogin) {
            if (AKApplication.isFirstLogin()) {
                Observable.timer(300, TimeUnit.MILLISECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((tick) -> autoEnableSecMode(tick));
            }
        }

        Log.i(TAG, "enter main inter face,time diff:" + (System.currentTimeMillis() - startTimeMillis));
        User mMyself = UserManager.getInstance().getUserMe();
        if (mMyself != null && mMyself.getPasscodeSwitch()) {
            AKeyManager.getInstance().startNowLock();
        }
        setupJwmxTabs();
        Log.i(TAG, "check init view time diff:" + (System.currentTimeMillis() - initViewStart));
    }

    private void unregisterBroadcastReceivers() {
        if (receiverRegistered) {
            unregisterReceiver(systemEventReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Checks again after the 300 ms delay, since secure mode may have turned on meanwhile, and
     * skips users with the passcode switch on; the "auto" tag tells onFloatButtonClick not to log
     * this as a user action.
     */
    private void autoEnableSecMode(Long aLong) throws Exception {
        if (AKeyManager.isSecurity()) return;
        User myself = UserManager.getInstance().getUserMe();
        if (myself != null && !myself.getPasscodeSwitch()) {
            akeyFloatButton.setTag("auto");
            akeyFloatButton.performClick();
        }
    }

    public void showBindDialog(String msg) {
    }

    public void showVerifyDialog(String dialogTip, boolean isFromInstall, String base64_image) {
    }

    /**
     * Called by the presenter; does nothing until a login-result dialog exists.
     */
    @Override
    public void dismissLoginResultDialog() {
        if (loginResultDialog != null) loginResultDialog.dismiss();
    }

    public void queryOnlineDesktopSessions() {}

    /**
     * Redraws the side-menu profile; returns at once when slidingMenu is null. Falls back to the
     * locally stored user when none is in memory, and when that is also missing posts
     * MineInfoEvent instead of drawing.
     */
    public void refreshMyInfoView() {
        if (slidingMenu == null) {
            Log.w(TAG, "menu is null,give up refresh my info view");
            return;
        }

        broadcastMessageView = myInfoView.findViewById(ViewIds.tv_broadcast_message);
        findViewById(ViewIds.tvVipSatellite).setVisibility(View.GONE);
        findViewById(ViewIds.tvCheckMyPosition).setVisibility(View.GONE);

        currentUser = UserManager.getInstance().getUserMe();
        if (currentUser == null) {
            Log.w(TAG, "getUserMe is null so need not update my info.");
            currentUser = UserManager.getInstance().getLocalUserMe(AppConfigManager.getInstance().getUsername());
            if (currentUser == null) {
                Log.w(TAG, " dbUser is null so need not update my info.");
                EventBusUtils.sendEvent(new MineInfoEvent());
                return;
            }
        }
        Log.i(TAG, "check my binding id:" + currentUser.getBindingID());
        refreshAsimIdView();
        if (currentUser.getNickName() == null) {
            nickNameView.setVisibility(View.GONE);
        } else {
            String nickName = currentUser.getNickName();
            if (nickNameView != null) {
                nickNameView.setText(nickName);
            } else {
                Log.w(TAG, "my nick name txt is null ,so pls check your code");
            }
            nickNameView.setTextColor(this.getResources().getColor(ColorRes.white));
        }
        // Any gender string other than Akeychat.Sex.Female's name gets the male icon and
        // background; a null gender leaves both unchanged.
        if (currentUser.getGender() != null) {
            int genderResId = DrawableRes.ic_male_white;
            if (currentUser.getGender().equals(Akeychat.Sex.Female.toString())) {
                genderResId = DrawableRes.ic_female_white;
                findViewById(ViewIds.rl_bg).setBackgroundResource(DrawableRes.bg_menu_female);
            } else {
                findViewById(ViewIds.rl_bg).setBackgroundResource(DrawableRes.bg_menu_male);
            }
            genderIcon.setImageResource(genderResId);
        }

        EnterpriseInfo ei = EnterpriseManager.getInstance().getCurrentEnterpriseInfo();
        if (ei != null && !StringUtils.isEmptyString(ei.enterpriseName)) {
            enterpriseNameView.setText(ei.enterpriseName);
            enterpriseNameView.setOnClickListener((v) -> openEnterpriseQr(ei, v));
        }
        // Without a role the invite-code entry stays enabled; with one, isShare_invitation_code
        // enables or greys it out. The same role decides the group-send entry below.
        Role r = RoleManager.getInstance().getRoleByIdFromDam(currentUser.getUser_role_id());
        TextView shareCode = (TextView) findViewById(ViewIds.tv_share_invite_code);
        if (r != null) {
            if (r.isShare_invitation_code()) {
                shareCode.setEnabled(true);
                shareCode.setTextColor(this.getResources().getColor(ColorRes.slide_menu_light_txt_color));
            } else {
                shareCode.setEnabled(false);
                shareCode.setTextColor(this.getResources().getColor(ColorRes.grey));
            }
        } else {
            shareCode.setTextColor(this.getResources().getColor(ColorRes.slide_menu_light_txt_color));
            shareCode.setEnabled(true);
        }
        if (!isMineTabEnabled()) {
            shareCode.setVisibility(View.VISIBLE);
        }
        shareCode.setOnClickListener((v) -> openInviteCode(v));
        updateGroupSendVisibility(r);
        updateMasterDeviceView();
        enterpriseLayout.setVisibility(View.GONE);
        AvatarManager.getInstance().displayUserAvatar(currentUser, avatarView);
        setDlpIcon(isSupportDlp());
    }

    private boolean isSupportDlp() {
        return AppConfigManager.getInstance().isSupportDLP();
    }

    private void openInviteCode(View v) {
        Intent intent = new Intent();
        intent.setClass(appContext, InviteCodeActivity.class);
        startActivity(intent);
    }

    /**
     * In the "boxtalk" flavor the QR code carries the discovery id; in any other flavor it carries
     * the enterprise's discover server IP.
     */
    private void openEnterpriseQr(EnterpriseInfo ei, View v) {
        String name;
        if (FlavorUtils.isFlavor("boxtalk")) {
            name = AppConfigManager.getInstance().getDiscoveryId();
        } else {
            name = ei.discoverServerIP;
        }
        Log.i("testname", "name is " + name);
        AkeyChatUtils.startQRCodeActivity(this, "server", name, null);
    }

    /**
     * A null role leaves the broadcast entry as it was.
     */
    private void updateGroupSendVisibility(Role r) {
        if (r != null) {
            if (r.isAllow_group_send()) {
                broadcastMessageView.setVisibility(View.VISIBLE);
            } else {
                broadcastMessageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the page list from the current flags and selects page 0. The order is sessions,
     * contacts, news if supported, Mine if enabled, with the workspace inserted at position 2
     * afterwards. Example: news, Mine and workspace all on give [sessions, contacts, workspace,
     * news, Mine]; with only Mine on, [sessions, contacts, Mine]. clearFragments runs first so no
     * page or page listener from an earlier build survives.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupViewPager() {
        clearFragments();
        final List<Fragment> fragments = new ArrayList<>();
        Log.debug(TAG, "new list " + fragments.hashCode());
        fragments.add(BaseFragment.newInstance(SessionFragment.class.getSimpleName()));
        fragments.add(new ContactOrgArchFragment());
        if (AppConfigManager.getInstance().isSupportNews()) {
            fragments.add(new DialogHostFragment());
            tabNewsLayout.setVisibility(View.VISIBLE);
        } else {
            tabNewsLayout.setVisibility(View.GONE);
        }
        if (isMineTabEnabled()) {
            fragments.add(new MineFragment());
        }
        if (AppConfigManager.getInstance().isWorkspaceOpen()) {
            fragments.add(2, new WorkspaceFragment());
            refreshWorkspaceName();
            ViewGroup layout = (ViewGroup) findViewById(ViewIds.main_navigator_bottom_bar);
            tabAppLayout.setVisibility(View.VISIBLE);
        } else {
            tabAppLayout.setVisibility(View.GONE);
        }

        viewPager = (NonSwipeableViewPager) findViewById(ViewIds.fragment_container);
        // With at most five pages, a limit of 10 keeps every page attached, so switching tabs
        // never destroys a page's view.
        viewPager.setOffscreenPageLimit(10);
        viewPager.setSwipe(false);
        MainTabAdapter adapter = new MainTabAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The search box shows only on the sessions and contacts pages; an out-of-range
                // position hides it.
                if (fragments.size() <= position) {
                    Log.e(TAG, "out of bounds,index is " + position + ",size is " + fragments.size());
                    searchBeepView.setVisibility(View.GONE);
                } else if (fragments.get(position) instanceof SessionFragment ||
                        fragments.get(position) instanceof ContactOrgArchFragment) {
                    searchBeepView.setVisibility(View.VISIBLE);
                } else {
                    searchBeepView.setVisibility(View.GONE);
                }
                // Keeps the title and tab state in step with the pager. When selectTab changes the
                // page, setCurrentItem fires this listener synchronously and the nested
                // selectTab's setCurrentItem on the same item does not fire it again, so doChange
                // runs twice, the second time from the outer selectTab.
                selectTab(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        if (adapter.getCount() > 0) {
            selectTab(0);
        }
    }

    private void toggleSlidingMenu(View v) {
        if (slidingMenu != null) {
            slidingMenu.toggle(true);
        } else {
            Log.w(TAG, "menu is null");
        }
    }

    /**
     * Logs the toggle as APP_ACTION_62 with source "long" and returns true to consume the long
     * press.
     */
    private boolean onSecModeLongClick(View v) {
        AkeyChatUtils.logNormalAppAction(AKeyManager.isSecurity(), "", AppAction.APP_ACTION_62, "long", 0L);
        getIBaseActivity().openOrCloseSecMode(this.secModeCallback);
        return true;
    }

    /**
     * Handles only RESULT_OK and only when a user object is available. Request 40 verifies the
     * returned passcode to turn secure mode on, with onPasscodeResult receiving the outcome;
     * request 52 comes back from ModifyAsimIdActivity, started by onAkeyIdClick, and redraws the
     * ID, then shares the new ID when the result asks for it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            User myself = null;
            if (currentUser != null) {
                myself = currentUser.clone();
            } else if (UserManager.getInstance().getUserMe() != null) {
                myself = UserManager.getInstance().getUserMe().clone();
            }

            if (myself == null) return;

            switch (requestCode) {

                // 进入密码模式
                case 40: {
                    final String passcode = data.getStringExtra("passcode");
                    AKeyManager.getInstance().verifySecurityCode(getIBaseActivity(), "akey.passcode.secmode",
                            passcode,
                            Akeychat.SecurityOperate.OpenSafeMode,
                            res -> MainActivity.this.onPasscodeResult(res)
                    );
                }
                break;
                case 52: {
                    refreshAsimIdView();

                    if (data != null && data.getExtras().getBoolean("share_asim_id")) {
                        new WeChatShareHelper(this, appContext).startShare(true, data.getExtras().getString("modify_asim_id"));
                    }
                }
                break;
            }
        }
    }

    /**
     * 1 and 2 are failures reported by toast; 3 means secure mode is on, so handleIntentAction
     * runs again and a share it refused earlier for lack of secure mode goes through. Other codes
     * are ignored.
     */
    private void onPasscodeResult(int resultCode) {
        switch (resultCode) {
            case 1:
                getIBaseActivity().showToast(getString(StringRes.setup_passcode_failed));
                break;

            case 2: {
                getIBaseActivity().showToast(getString(StringRes.security_switch_fail_for_net_err));
            }
            break;

            case 3: {
                handleIntentAction();
                getIBaseActivity().showToast(getString(StringRes.sec_mode_running));
            }
            break;
        }
    }

    /**
     * Acts only where plain mode is supported; 3 re-runs the pending intent handling, and any
     * other code shows the network failure toast.
     */
    private void onSecModeResult(int res) {
        if (AppConfigManager.getInstance().isSupportPlainMode()) {
            switch (res) {
                case 3:
                    handleIntentAction();
                    break;
                default:
                    getIBaseActivity().showToast(getString(StringRes.security_switch_fail_for_net_err));
                    break;
            }
        }
    }

    /**
     * The tip bar shows one of two texts, so the text on screen decides which flag is persisted:
     * the FCM tip or the auto-start tip.
     */
    private void closeFcmTips(View v) {
        if (getString(StringRes.fire_base_tips).equals(fcmTipText.getText().toString())) {
            AppConfigManager.getInstance().getMMKV().putBoolean("had_close_fcm_tips", true);
        } else {
            AppConfigManager.getInstance().getMMKV().putBoolean("had_close_auto_tips", true);
        }
        fcmTipsLayout.setVisibility(View.GONE);
    }

    //google fcm推送图标点击跳转到说明书
    private void openFcmGuideClick(View view) {
        openFcmGuide();
    }

    /**
     * A saved language of "zh-CN" opens the Chinese guide page; any other value opens the English
     * one.
     */
    private void openFcmGuide() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse("zh-CN".equals(AppConfigManager.getInstance().getLanguage()) ?
                "https://guide.example/fcm-guide/cn/fcm-guide-cn.html" : "https://guide.example/fcm-guide/en/fcm-guide-en.html");
        intent.setData(content_url);
        startActivity(intent);
    }

    private void openFcmGuideAndDismiss(AKeyDialog dialog, View view) {
        openFcmGuide();
        dialog.dismiss();
    }

    private static void dismissDialogClick(AKeyDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Inflates the popup content without a parent, since the PopupWindow hosts it. The video call
     * entry is hidden unless MCU video is supported, two entries are hidden outright, the
     * enterprise entry opens a web page with throttled clicks, and a tap on the root dismisses
     * after a delay.
     */
    private void initMorePopupView() {
        morePopupView = getLayoutInflater().inflate(LayoutRes.more_popup_win_layout,
                null, false);
        ViewCompat.setElevation(morePopupView, 20);
        morePopupView.findViewById(ViewIds.group_chat).setOnClickListener(this::openCreateGroup);
        morePopupView.findViewById(ViewIds.scan).setOnClickListener(this::scanQr);
        morePopupView.findViewById(ViewIds.add_friend).setOnClickListener(this::addFriend);
        View videoButton = morePopupView.findViewById(ViewIds.video_call);
        if (!VoIpManager.getInstance().isSupportVideoMcu()) {
            videoButton.setVisibility(View.GONE);
        }
        videoButton.setOnClickListener(this::startVoipAvCall);
        morePopupView.findViewById(ViewIds.akey_team).setVisibility(View.GONE);
        morePopupView.findViewById(ViewIds.popu_line1).setVisibility(View.GONE);
        LinearLayout enterprise = (LinearLayout) morePopupView.findViewById(ViewIds.ll_buy_enterprise);
        morePopupView.findViewById(ViewIds.view_line_fourth);
        bindLinkClick(enterprise, "https://store.example/app/top");
        morePopupView.findViewById(ViewIds.root_view).setOnClickListener(this::dismissMorePopupClick);
    }

    private void dismissMorePopupClick(View v) {
        dismissMorePopupDelayed();
    }

    /**
     * Lets the layout run under the status bar and sizes the fake status bar view to the real
     * status bar height, so its colour shows through the transparent status bar. On API 23 and up
     * in secure mode, SYSTEM_UI_FLAG_LIGHT_STATUS_BAR switches the status bar icons to dark.
     * refreshTitleBarStyle runs this again on every theme refresh.
     */
    private void setupStatusBar() {
        findFakeStatusBar();
        final ViewGroup.LayoutParams layoutParams = fakeStatusBar.getLayoutParams();
        int sdkVersion = Build.VERSION.SDK_INT;
        getWindow().getDecorView().setSystemUiVisibility(sdkVersion >= Build.VERSION_CODES.M && AKeyManager.isSecurity()
                ? (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                : (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE));
        getWindow().setStatusBarColor(getResources().getColor(ColorRes.transparent_absolute));
        layoutParams.height = ScreenUtils2.getStatusBarHeight(this);
        fakeStatusBar.setLayoutParams(layoutParams);
    }

    private void findFakeStatusBar() {
        if (fakeStatusBar == null) {
            fakeStatusBar = findViewById(ViewIds.v_fake_status_bar);
        }
    }

    /**
     * Finds and wires the tab and title views before setupViewPager, because selecting page 0
     * there calls doChange, which uses the title text, spinner, plus icon, top-right text and
     * search icon. The FCM tip views follow and are in place before registerForGooglePush runs
     * from onCreate's timer.
     */
    public void initLoginSuccessView() {
        if (isMineTabEnabled()) {
            tabMineLayout = findViewById(ViewIds.tab_mine_layout);
            tabMineLayout.setVisibility(View.VISIBLE);
            tabMineText = (TextView) findViewById(ViewIds.tab_mine);
        }
        updatePaoPaoView = (TextView) findViewById(ViewIds.update_paopao_txt);
        tabMessageLayout = findViewById(ViewIds.tab_message_layout);
        tabFortuneLayout = findViewById(ViewIds.tab_fortune_layout);
        tabMallLayout = findViewById(ViewIds.tab_mall_layout);
        tabAppLayout = findViewById(ViewIds.tab_app_layout);
        tabContactsLayout = findViewById(ViewIds.tab_contacts_layout);
        tabNewsLayout = findViewById(ViewIds.tab_news_layout);
        tabMeLayout = findViewById(ViewIds.tab_me_layout);
        tabMessageText = (TextView) findViewById(ViewIds.tab_message);
        tabContactsText = (TextView) findViewById(ViewIds.tab_contacts);
        tabNewsText = (TextView) findViewById(ViewIds.tab_news);

        tabFortuneText = (TextView) findViewById(ViewIds.tab_fortune);
        tabMallText = (TextView) findViewById(ViewIds.tab_mall);
        tabMeText = (TextView) findViewById(ViewIds.tab_me);

        topRightText = findViewById(ViewIds.topRightTV);
        topRightText.setOnClickListener(this::openFortuneDetail);

        tabAppText = (TextView) findViewById(ViewIds.tab_app);
        messagePaoPaoText = (TextView) findViewById(ViewIds.message_paopao_txt);
        messagePaoPaoText.setOnClickListener(this::scrollSessionToUnread);
        plusIcon = (ImageView) findViewById(ViewIds.more_btn);
        plusIcon.setOnClickListener(this::onMoreClick);
        menuIcon = (ImageView) findViewById(ViewIds.ivTitleName);
        if (isMineTabEnabled()) {
            menuIcon.setVisibility(View.GONE);
        }
        titleText = (TextView) findViewById(ViewIds.tv_main_title);
        titleLayout = (LinearLayout) findViewById(ViewIds.main_title_layout);
        loadingSpinner = (SpinKitView) findViewById(ViewIds.circle_progress);
        loadingSpinner.setVisibility(View.GONE);
        searchIcon = (ImageView) findViewById(ViewIds.iv_search);
        akeyFloatButton = (FloatActionButton) findViewById(ViewIds.aukey_online_img);
        titleBar = findViewById(ViewIds.rl_title_bar);
        searchIcon.setOnClickListener(this::openGlobalSearch);
        menuIcon.setOnClickListener(this::toggleSlidingMenu);
        menuIcon.setOnLongClickListener(this::onTitleLongClick);
        // The title long-press toggles secure mode only in builds that support plain mode.
        if (AppConfigManager.getInstance().isSupportPlainMode()) {
            titleLayout.setOnLongClickListener(this::onSecModeLongClick);
        }
        akeyFloatButton.setOnClickListener(this::onFloatButtonClick);
        setupViewPager();

        fcmTipsLayout = (LinearLayout) findViewById(ViewIds.fcm_tips);
        fcmTipText = (TextView) findViewById(ViewIds.fcm_tip_text);
        hadCloseFcmTips = AppConfigManager.getInstance().getMMKV().getBoolean("had_close_fcm_tips", false);
        hadCloseAutoTips = AppConfigManager.getInstance().getMMKV().getBoolean("had_close_auto_tips", false);
        fcmTipsLayout.setVisibility(View.GONE);
        findViewById(ViewIds.fcm_tip_close_button).setOnClickListener(this::closeFcmTips);
        findViewById(ViewIds.fcm_tips_btn).setOnClickListener(this::openFcmGuideClick);
    }

    private void setDlpIcon(boolean isOpen) {
        if (dlpIcon != null) {
            DLPManger.setUserDLPIcon(dlpIcon, isOpen);
        }
    }

    /**
     * Clears the request flag, mine_pop_two; the badge stays visible if the update or feedback
     * flag is still set.
     */
    private void clearMineBadge() {
        updatePaoPaoView.setTag(ViewIds.mine_pop_two, Boolean.FALSE);
        updateMineBadge();
    }

    /**
     * The text is set after updateMineBadge because that call blanks it.
     */
    private void showMineBadge(int count) {
        updatePaoPaoView.setTag(ViewIds.mine_pop_two, Boolean.TRUE);
        updateMineBadge();
        updatePaoPaoView.setText(String.valueOf(count));
    }

    // Shows the badge on the mine tab when any of the update, request or feedback flags is set
    private void updateMineBadge() {
        Object updateFlag = updatePaoPaoView.getTag(ViewIds.mine_pop_one);
        Object requestFlag = updatePaoPaoView.getTag(ViewIds.mine_pop_two);
        Object feedbackFlag = updatePaoPaoView.getTag(ViewIds.mine_pop_three);
        // && binds tighter than ||, so each tag counts only when present and TRUE; a missing tag
        // reads as false.
        boolean show = updateFlag != null && ((Boolean) updateFlag).booleanValue() || requestFlag != null && ((Boolean) requestFlag).booleanValue()
                || feedbackFlag != null && ((Boolean) feedbackFlag).booleanValue();
        updatePaoPaoView.setVisibility(show ? View.VISIBLE : View.GONE);
        updatePaoPaoView.setText("");
    }

    /**
     * An empty or null ID shows the "not set" text; a null currentUser leaves the view as it is.
     */
    private void refreshAsimIdView() {
        if (currentUser != null) {
            asimId = currentUser.getAkeyId();
            if (!TextUtils.isEmpty(asimId)) {
                if (asimId.length() > 0) {
                    asimIdView.setText(asimId);
                }
            } else {
                asimIdView.setText(getString(StringRes.asimid_not_set));
            }
        }
    }

    /**
     * Opens the ID editor only when the user has no ID yet; the result comes back to
     * onActivityResult as request 52.
     */
    private void onAkeyIdClick(View v) {
        User myself = UserManager.getInstance().getUserMe();
        String akeyId;
        if (myself != null) {
            akeyId = myself.getAkeyId();
        } else {
            Log.e(TAG, "click my AK id but me is null");
            akeyId = null;
        }
        if (akeyId == null || akeyId.length() <= 0) {
            Intent intent = new Intent(appContext, ModifyAsimIdActivity.class);
            intent.putExtra("user_jid", UserManager.getInstance().getUserMe().getJID());
            startActivityForResult(intent, 52);
        }
    }

    /**
     * Scrolls to the first unread session only when the sessions page is the one showing;
     * otherwise the tap is ignored.
     */
    private void scrollSessionToUnread(View v) {
        SessionFragment sessionFragment = getSessionFragment();
        int cur = viewPager.getCurrentItem();
        MainTabAdapter adapter = getTabAdapter();
        if (adapter != null) {
            int index = adapter.getFragmentList().indexOf(sessionFragment);
            if (sessionFragment != null && index == cur) {
                sessionFragment.scrollToFirstUnRead();
            }
        }
    }

    /**
     * Dismisses the popup so its window does not outlive the activity, then undoes the
     * registrations made in onCreate and initView and clears the static instance handle.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (morePopupWindow != null) morePopupWindow.dismiss();
        unregisterBroadcastReceivers();
        if (hiBoardPresenter != null) {
            hiBoardPresenter.destroy();
        }
        if (instanceRef != null) {
            instanceRef.clear();
        }
        instanceRef = null;
        EventBusUtils.unregister(this);
    }

    /**
     * A tag of "auto" marks the click made by autoEnableSecMode: the tag is reset to empty and
     * nothing is logged. Every other click is logged as APP_ACTION_62 with source "float".
     */
    private void onFloatButtonClick(View v) {
        Object tag = akeyFloatButton.getTag();
        boolean is_auto = tag != null && "auto".equals((String) tag);
        if (!is_auto) {
            AkeyChatUtils.logNormalAppAction(AKeyManager.isSecurity(), "", AppAction.APP_ACTION_62, "float", 0L);
        } else {
            akeyFloatButton.setTag("");
        }

        getIBaseActivity().openOrCloseSecMode(this.secModeCallback);
    }

    /**
     * Scrolls the current page to its top when it is the sessions, news or contacts page; returns
     * true so the long press is consumed.
     */
    private boolean onTitleLongClick(View v) {
        MainTabAdapter adapter = getTabAdapter();
        if (adapter != null && currentTabIndex >= 0 && currentTabIndex < adapter.getCount()) {
            final Fragment fragment = adapter.getItem(currentTabIndex);
            if (fragment instanceof SessionFragment) {
                ((SessionFragment) fragment).scrollToHead();
            } else if (fragment instanceof DialogHostFragment) {
                ((DialogHostFragment) fragment).scrollToHead();
            } else if (fragment instanceof ContactOrgArchFragment) {
                ((ContactOrgArchFragment) fragment).scrollToHead();
            }
        }
        return true;
    }

    /**
     * A denial is stored as false under the CAMERA permission name; a grant opens the scanner and
     * closes the popup.
     */
    private void onCameraPermission(Boolean granted) throws Exception {
        if (granted) {
            AkeyChatUtils.startQRCodeScanActivity(getIBaseActivity(), "scan_from_main_activity");
            dismissMorePopupDelayed();
        } else {
            AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.CAMERA, false);
        }
    }

    /**
     * handlePermissionDenied reports whether a request may be made now; the runtime request is
     * bound to this view's auto-dispose scope, so its result is dropped once that scope is
     * disposed.
     */
    private void scanQr(View v) {
        boolean permissionDeialogDismiss = AkeyChatUtils.handlePermissionDenied(getIBaseActivity(), getString(StringRes.boxtalk_request_camera, AKApplication.getAppName()), Manifest.permission.CAMERA, true);
        boolean hasPermission = AkeyChatUtils.judgeThePermission(Manifest.permission.CAMERA);
        if (hasPermission) {
            AkeyChatUtils.startQRCodeScanActivity(getIBaseActivity(), "scan_from_main_activity");
            dismissMorePopupDelayed();
        } else {
            if (permissionDeialogDismiss) {
                getIBaseActivity().getRxPermissions().request(Manifest.permission.CAMERA).
                        as(this.bindAutoDispose()).
                        subscribe(this::onCameraPermission);
            }
        }
    }

    /**
     * throttleFirst passes the first click and drops the rest for 2 seconds: taps at 0 s, 1 s and
     * 2.5 s open the page at 0 s and 2.5 s.
     */
    private void bindLinkClick(View view, final String url) {
        RxView
                .clicks(view).throttleFirst(2L, TimeUnit.SECONDS).as(this.bindAutoDispose())
                .subscribe((value) -> openWebPage(url, value));
    }

    private void openWebPage(String url, Object v) throws Exception {
        AkeyChatUtils.startWebActivity(url, this);
    }

    /**
     * On a device that is not the master, the master-device row is hidden and the device activity
     * is finished.
     */
    private void updateMasterDeviceView() {
        if (!AppConfigManager.getInstance().isMasterDevice()) {
            masterDeviceLayout.setVisibility(View.GONE);
            AKApplication.finishDeviceActivity();
        } else {
            masterDeviceLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideSlideMenuCa() {
        slideMenuCaView.setVisibility(View.GONE);
    }

    private void showTitleBar() {
        titleBar.setVisibility(View.VISIBLE);
    }

    private void hideTitleBar() {
        titleBar.setVisibility(View.GONE);
    }

    private void hideSearchIcon() {
        searchIcon.setVisibility(View.INVISIBLE);
    }

    private void openGlobalSearch(View v) {
        AkeyChatUtils.startSearchActivity(this, "global_search", false);
    }

    /**
     * The tag is a reason label passed through to prepareSessionData; without a sessions page the
     * request is only logged.
     */
    final void refreshSessionFragment(final String tag) {
        SessionFragment sf = getSessionFragment();
        if (sf != null) {
            sf.prepareSessionData(tag);
        } else {
            Log.w(TAG, "sf is null:" + tag);
        }
    }

    /**
     * isMineTabEnabled returns true, so the Mine page redraws the profile; refreshMyInfoView is
     * the side-menu path used when it is false.
     */
    private void refreshMineInfo() {
        if (!isMineTabEnabled()) {
            refreshMyInfoView();
            return;
        }
        MineFragment mineFragment = getMineFragment();
        if (mineFragment != null) {
            mineFragment.refreshMyInfoView();
        }
    }

    private void addFriend(View v) {
        appContext.startActivity(new Intent(this, AddUserActivity.class));
        dismissMorePopupDelayed();
    }

    private void startVoipAvCall(View v) {
        AkeyChatUtils.prepareAVCall(this, null, true, false);
        dismissMorePopupDelayed();
    }

    /**
     * Waits 200 ms on the main handler before dismissing, after the chosen action has been
     * started.
     */
    private void dismissMorePopupDelayed() {
        handler.postDelayed(this::dismissMorePopup, 200L);
    }

    private void dismissMorePopup() {
        if (morePopupWindow != null) {
            morePopupWindow.dismiss();
        }
    }

    /**
     * Builds the popup on first use and toggles it afterwards: a tap while it shows only dismisses
     * it. The create-group entry follows the role: shown when there is no role or the role allows
     * group creation, otherwise hidden and the add-friend entry narrowed to wrap its content. The
     * popup sits at the top end of the window, 20 px in and level with the top of the search box.
     */
    private void showMorePopup() {
        if (morePopupWindow == null) {
            initMorePopupView();
            morePopupWindow = new PopupWindow(morePopupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            morePopupWindow.setTouchable(true);
            morePopupWindow.setOutsideTouchable(true);
            // Focusable with an empty BitmapDrawable background so back presses and outside taps
            // dismiss it; on older Android versions outside touches only dismiss a popup that has
            // a background.
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources());
            morePopupWindow.setBackgroundDrawable(bitmapDrawable);
            morePopupWindow.setElevation(20.0F);
            morePopupWindow.setOnDismissListener(() -> onMorePopupDismiss());
        } else if (morePopupWindow.isShowing()) {
            morePopupWindow.dismiss();
            return;
        }

        Role r = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance().getUserMe().getUser_role_id());
        if (r == null) {
            morePopupWindow.getContentView().findViewById(ViewIds.group_chat).setVisibility(View.VISIBLE);
        } else if (r.isAllow_create_group()) {
            morePopupWindow.getContentView().findViewById(ViewIds.group_chat).setVisibility(View.VISIBLE);
        } else {
            morePopupWindow.getContentView().findViewById(ViewIds.group_chat).setVisibility(View.GONE);
            LinearLayout layout = (LinearLayout) morePopupWindow.getContentView().findViewById(ViewIds.add_friend);
            ViewGroup.LayoutParams lPara = layout.getLayoutParams();
            lPara.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layout.setLayoutParams(lPara);
        }
        morePopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.END, 20, searchBeepView.getTop());
        morePopupWindow.setAnimationStyle(0); //取消动画
    }

    private static void onMorePopupDismiss() {}

    private void onMoreClick(View v) {
        showMorePopup();
    }

    private void openCreateGroup(View v) {
        Intent intent = new Intent();
        intent.setClass(appContext, UserListActivity.class);
        intent.putExtra("purpose", "create_group");
        intent.putExtra("select_a_group_from_more", true);
        startActivity(intent);
        dismissMorePopupDelayed();
    }

    /**
     * Restyles the title bar and float button for secure or plain mode, and returns early until
     * initLoginSuccessView has found the views. The float button is hidden when the AKey status is
     * "detached" or no working key exists; otherwise its background follows the mode before it is
     * passed to showSecModeSwitch.
     */
    protected void refreshTheme() {
        if (titleText == null) {
            Log.w(TAG, "view is empty--search");
            return;
        }

        final boolean isAccountSec = AKeyManager.isSecurity();

        if ("detached".equals(AKeyManager.getInstance().getAKeyStatus())) {
            akeyFloatButton.setVisibility(View.GONE);
        } else {
            if (AKeyManager.getInstance().getWorkingAKey() == null) {
                Log.w(TAG, "working key is null");
                akeyFloatButton.setVisibility(View.GONE);
            } else {
                if (isAccountSec) {
                    akeyFloatButton.setBackgroundResource(DrawableRes.main_akey_security);
                } else {
                    akeyFloatButton.setBackgroundResource(DrawableRes.main_akey);
                }
            }

            AKeyManager.showSecModeSwitch(akeyFloatButton);
        }
        if (isAccountSec) {
            plusIcon.setBackgroundResource(DrawableRes.sec_title_selector);
            menuIcon.setBackgroundResource(DrawableRes.sec_title_selector);
            titleText.setBackgroundResource(DrawableRes.sec_title_unpress);
            titleLayout.setBackgroundResource(DrawableRes.sec_title_unpress);
            titleText.setTextColor(ContextCompat.getColor(this, ColorRes.sec_title_txt_color));
            searchIcon.setBackgroundResource(DrawableRes.sec_title_selector);
            topRightText.setTextColor(ContextCompat.getColor(this, ColorRes.sec_title_txt_color));
            topRightText.setBackgroundResource(DrawableRes.sec_title_selector);
            searchIcon.setImageResource(DrawableRes.ic_search);
            menuIcon.setImageResource(DrawableRes.ic_menu);
            plusIcon.setImageResource(DrawableRes.ic_main_plus);
        } else {
            menuIcon.setBackgroundResource(DrawableRes.unsec_title_selector);
            plusIcon.setBackgroundResource(DrawableRes.unsec_title_selector);
            titleText.setTextColor(ContextCompat.getColor(this, ColorRes.unsec_title_txt_color));
            topRightText.setBackgroundResource(DrawableRes.unsec_title_selector);
            topRightText.setTextColor(ContextCompat.getColor(this, ColorRes.unsec_title_txt_color));
            titleText.setBackgroundResource(DrawableRes.unsec_title_unpress);
            titleLayout.setBackgroundResource(DrawableRes.unsec_title_unpress);
            searchIcon.setBackgroundResource(DrawableRes.unsec_title_selector);
            searchIcon.setImageResource(DrawableRes.ic_search_unse);
            menuIcon.setImageResource(DrawableRes.ic_menu_unse);
            plusIcon.setImageResource(DrawableRes.ic_main_plus_unse);
        }

        refreshTitleBarStyle();
    }

    /**
     * Colours the fake status bar like the title background for the current mode, then reapplies
     * the system UI flags, which also depend on the mode.
     */
    private void refreshTitleBarStyle() {
        findFakeStatusBar();
        boolean isAccountSec = AKeyManager.isSecurity();
        if (isAccountSec) {
            fakeStatusBar.setBackgroundColor(getResources().getColor(ColorRes.sec_title_unpress));
        } else {
            fakeStatusBar.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
        }
        setupStatusBar();
    }

    private void selectFirstTab(View v) {
        selectTab(0);
    }

    private void selectContactsTab(View v) {
        selectTab(1);
    }

    /**
     * Used by the OpenContactsFragmentEvent handler through runOnUiThread.
     */
    private void selectTabIndex(int index) {
        selectTab(index);
    }

    /**
     * Order matters: the pager switches first, doChange then styles the title from the page now at
     * index, and only after that is currentTabIndex updated.
     */
    private void selectTab(int index) {
        viewPager.setCurrentItem(index, false);
        doChange(currentTabIndex, index);
        currentTabIndex = index;
    }

    /**
     * First contacts page in the adapter's list, or null before setupViewPager or when none
     * exists; the other page getters below work the same way.
     */
    public ContactOrgArchFragment getContactFragment() {
        MainTabAdapter adapter = getTabAdapter();
        if (adapter != null) {
            final List<Fragment> fragList = adapter.getFragmentList();
            for (Fragment fragment : fragList) {
                if (fragment instanceof ContactOrgArchFragment) {
                    return (ContactOrgArchFragment) fragment;
                }
            }
        }
        return null;
    }

    public WorkspaceFragment getWorkspaceFragment() {
        MainTabAdapter adapter = getTabAdapter();
        if (adapter != null) {
            final List<Fragment> fragList = adapter.getFragmentList();
            for (Fragment fragment : fragList) {
                if (fragment instanceof WorkspaceFragment) {
                    return (WorkspaceFragment) fragment;
                }
            }
        }
        return null;
    }

    public MineFragment getMineFragment() {
        MainTabAdapter adapter = getTabAdapter();
        if (adapter != null) {
            final List<Fragment> fragList = adapter.getFragmentList();
            for (Fragment fragment : fragList) {
                if (fragment instanceof MineFragment) {
                    return (MineFragment) fragment;
                }
            }
        }
        return null;
    }

    public SessionFragment getSessionFragment() {
        MainTabAdapter adapter = getTabAdapter();
        if (adapter != null) {
            final List<Fragment> fragList = adapter.getFragmentList();
            for (Fragment fragment : fragList) {
                if (fragment instanceof SessionFragment) {
                    return (SessionFragment) fragment;
                }
            }
        }
        return null;
    }

    /**
     * Decides whether FCM should be used from the device locale and a ROM version property,
     * setting AppConfigManager's fcmAutoTip and dontUseFcm along the way. Both values are read by
     * running getprop and taking the first line of output; an IOException is logged and yields
     * false.
     */
    public boolean getSystemProperty() {
        AppConfigManager instance = AppConfigManager.getInstance();
        boolean isDefaultGoogle = false;
        String KEY_CURRENT_FALG = "";
        String rom = null;
        // Most listed push types name the system property that holds their ROM version; two set
        // rom directly and read no property, and any other type is the default FCM case.
        switch (AKApplication.getRealPushType()) {
            case "xiaomi":
                KEY_CURRENT_FALG = "ro.miui.ui.version.name";
                break;
            case "meizu":
                rom = "flyme";
                break;
            case "vivo":
                KEY_CURRENT_FALG = "ro.vivo.os.version";
                break;
            case "oppo":
                if (android.os.Build.BRAND.toLowerCase().contains("oneplus")) {
                    KEY_CURRENT_FALG = "ro.build.version.oplusrom";
                } else {
                    KEY_CURRENT_FALG = "ro.build.version.opporom";
                }
                break;
            case "huawei":
                rom = "hw";
                break;
            default:
                isDefaultGoogle = true;
        }
        Log.i(TAG, "KEY_CURRENT_FALG is " + KEY_CURRENT_FALG);
        BufferedReader bufferedReader = null;
        boolean result = false;
        try {
            Process process = Runtime.getRuntime().exec("getprop "
                    + "ro.product.locale");
            bufferedReader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()), 1024);
            String location = bufferedReader.readLine();
            if (KEY_CURRENT_FALG.length() > 0) {
                bufferedReader.close();
                process.destroy();
                process = Runtime.getRuntime().exec("getprop "
                        + KEY_CURRENT_FALG);
                bufferedReader = new BufferedReader(new InputStreamReader(
                        process.getInputStream()), 1024);
                rom = bufferedReader.readLine();
            }
            boolean isChinese = false;
            if (location != null) {
                location = location.toLowerCase();
                Log.i(TAG, "rom is " + rom + ",location is " + location + "," + isDefaultGoogle);
                // A lowercased locale that starts with "zh" and ends with "cn" counts as Chinese,
                // e.g. "zh-CN" becomes "zh-cn".
                if (location.startsWith("zh") && location.endsWith("cn")) {
                    isChinese = true;
                }
            }
            boolean useGoogle = true;
            // Outside that locale FCM is not chosen, and fcmAutoTip is cleared unless a ROM value
            // was found and the push type matches the string tested in the else-if. In that
            // locale, or with no locale, dontUseFcm is set when a locale and ROM value exist for a
            // non-default type, and the result is true only with a locale and the default push
            // type. Example: "zh-CN" with an unlisted push type returns true; "en-US" returns
            // false.
            if (location != null && !isChinese) {
                if (TextUtils.isEmpty(rom)) {
                    instance.fcmAutoTip = false;
                } else if (!"vivo".equals(AKApplication.getPushType())) {
                    instance.fcmAutoTip = false;
                }
                useGoogle = false;
            } else {
                if (location != null && !TextUtils.isEmpty(rom) && !isDefaultGoogle) {
                    instance.dontUseFcm = true;
                }
                if (location == null || !isDefaultGoogle) {
                    useGoogle = false;
                }
            }
            result = useGoogle;
            bufferedReader.close();
            process.destroy();
        } catch (IOException e) {
            Log.e(TAG, "Unable to read sysprop " + KEY_CURRENT_FALG, e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception while closing InputStream", e);
                }
            }
        }
        return result;
    }

    /**
     * Null until setupViewPager has found the pager; callers treat null as "no pages yet".
     */
    public @Nullable
    MainTabAdapter getTabAdapter() {
        if (viewPager == null) {
            Log.w(TAG, "view pager is null");
            return null;
        }
        return (MainTabAdapter) viewPager.getAdapter();
    }

    /**
     * Restyles the title bar and tab labels for the page now at currentIndex; lastIndex is not
     * used. The title bar is shown first because only the mall page hides it, so leaving that page
     * brings it back. On the sessions page the title follows login status: 1 shows "connecting"
     * with the spinner, 2 shows "pulling", anything else the plain title. With no adapter or an
     * unmatched page type only the title bar is shown and the spinner hidden.
     */
    public void doChange(int lastIndex, int currentIndex) {
        showTitleBar();
        MainTabAdapter adapter = getTabAdapter();
        Fragment fragment = adapter != null ? adapter.getItem(currentIndex) : null;
        loadingSpinner.setVisibility(View.GONE);
        if (fragment instanceof SessionFragment) {
            selectTabView(tabMessageText);
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(StringRes.session_title);
            plusIcon.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
            hideSearchIcon();
            int loginStatus = AppConfigManager.getInstance().getLoginStatus();
            if (loginStatus == 1) {
                loadingSpinner.setVisibility(View.VISIBLE);
                titleText.setText(getString(StringRes.connecting));
            } else if (loginStatus == 2) {
                loadingSpinner.setVisibility(View.VISIBLE);
                titleText.setText(getString(StringRes.pulling));
            } else {
                loadingSpinner.setVisibility(View.GONE);
                titleText.setText(StringRes.session_title);
            }
        } else if (fragment instanceof ContactOrgArchFragment) {
            selectTabView(tabContactsText);
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(StringRes.navi_contacts);
            plusIcon.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
            hideSearchIcon();
            if (needRefreshContacts) {
                ((ContactOrgArchFragment) fragment).refreshContact(new ContactRefreshEvent(0));
                needRefreshContacts = false;
            }
        } else if (fragment instanceof MineFragment) {
            selectTabView(tabMineText);
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(StringRes.text_slide_menu_my);
            plusIcon.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
        } else if (fragment instanceof DialogHostFragment) {
            selectTabView(tabNewsText);
            hideSearchIcon();
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(StringRes.news);
            plusIcon.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
        } else if (fragment instanceof WorkspaceFragment) {
            selectTabView(tabAppText);
            hideSearchIcon();
            titleText.setGravity(Gravity.CENTER);
            String newName = AppConfigManager.getInstance().getWorkspaceName(this);
            titleText.setText(newName);
            plusIcon.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
        } else if (fragment instanceof FortuneFragment) {
            selectTabView(tabFortuneText);
            hideSearchIcon();
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(StringRes.my_fortune);
            // INVISIBLE hides the plus icon but keeps its space in the layout while the
            // points-details link shows.
            plusIcon.setVisibility(View.INVISIBLE);
            topRightText.setText(StringRes.points_details);
            topRightText.setVisibility(View.VISIBLE);
        } else if (fragment instanceof ShoppingMallFragment) {
            selectTabView(tabMallText);
            hideSearchIcon();
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(StringRes.points_mall);
            plusIcon.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
            hideTitleBar();
        }
    }

    private void openFortuneDetail(View v) {
        startActivity(new Intent(MainActivity.this, FortuneDetailActivity.class));
    }

    /**
     * Marks only the given label as selected and clears the rest; the Mine label is in the list
     * only when the Mine tab is enabled.
     */
    private void selectTabView(TextView selector) {
        TextView[] texts;
        if (isMineTabEnabled()) {
            texts = new TextView[]{tabMessageText, tabFortuneText, tabMallText, tabContactsText, tabNewsText, tabAppText, tabMeText, tabMineText};
        } else {
            texts = new TextView[]{tabMessageText, tabFortuneText, tabMallText, tabContactsText, tabNewsText, tabAppText, tabMeText};
        }
        for (TextView view : new ArrayList<TextView>(Arrays.asList(texts))) {
            if (view == selector) {
                selector.setSelected(true);
            } else {
                view.setSelected(false);
            }
        }
    }

    /**
     * Empties the current adapter's list, drops the pager's page listeners so the one added for
     * the old list cannot fire, and removes every fragment the FragmentManager holds, each with
     * commitNow so the removal is done before setupViewPager adds new pages.
     */
    private void clearFragments() {
        if (getTabAdapter() != null && getTabAdapter().getFragmentList() != null) {
            getTabAdapter().getFragmentList().clear();
        }
        if (viewPager != null) {
            viewPager.clearOnPageChangeListeners();
        }
        List<Fragment> fs = getSupportFragmentManager().getFragments();
        if (fs != null) {
            for (Fragment f : fs) {
                Log.w(TAG, "we will remove old fragment:" + f);
                getSupportFragmentManager().beginTransaction().remove(f).commitNow();
            }
            Log.i(TAG, "this for check whether fragment count is 0");
        } else {
            Log.w(TAG, "there is nothing old fragment");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stops early when not logged in or when finish has already been called.
        if (!AKApplication.isAppHadLogin()) {
            Log.w(TAG, "is not login");
            return;
        }

        if (finishing) {
            Log.i(TAG, "we will finish main activity so return");
            return;
        }

        String language = ByteUtil.getLanguage();
        String savedLanguage = AppConfigManager.getInstance().getLanguage();
        Log.i(TAG, "language is " + language + ",current is " + savedLanguage);
        // When the stored language differs from ByteUtil's and getChooseLan() is 0, a hint that
        // outside taps do not close is shown; 2 s later on the io scheduler the launch activity is
        // started with FLAG_ACTIVITY_CLEAR_TOP, the launcher badge is cleared and the process is
        // killed, so the app starts again in the new language.
        if (!TextUtils.isEmpty(savedLanguage) && !savedLanguage.equals(language)) {
            if (AppConfigManager.getInstance().getChooseLan() == 0) {
                AKeyDialog dialog = new AKeyDialog(MainActivity.this);
                dialog.setTip(getString(StringRes.quit_hint));
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                Observable.timer(2, TimeUnit.SECONDS, Schedulers.io()).subscribe(new RxObserver<Long>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    @Override
                    public void onNext(Long aLong) {
                        Log.d("lwx", "restart");
                        Intent mStartActivity = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
                        if (mStartActivity != null) {
                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            appContext.startActivity(mStartActivity);
                        } else {
                            Log.e(TAG, "restart failed");
                        }
                        BadgeManager.getSingleton().clearBadge(appContext);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
            }
        }

        if (firstResume) {
            firstResume = false;
        } else {
            refreshTheme();
        }

        if (hiBoardPresenter != null) {
            hiBoardPresenter.checkLoginStatusAndHintIfNecessary();
        }
        //上报状态
        long now = DateUtils.getRightTime();
        // At most one statistics post per day: the report time is saved before posting, so later
        // resumes on the same day skip it whatever the post's outcome.
        if (!DateUtils.isTheSameDay(now, DailyReportManager.Companion.getInstance().getReportTime())) {
            Log.d(TAG, "today may not count report, we start report");
            DailyReportManager.Companion.getInstance().setReportTime(DateUtils.getRightTime());
            DailyReportManager.Companion.getInstance().postStatistics();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void handleOutsideIntent(Intent intent) {
        if (intent != null) {
            Log.i(TAG, "handle other intent:" + intent);
            AkeyChatUtils.handleOutsideIntent(intent, this);
        } else {
            Log.i(TAG, "outside action is null");
        }
    }

    /**
     * Acts on enterIntent. Without login it posts LauncherRedirectEvent with the intent, starts
     * the launcher and finishes. Otherwise the action decides: ACTION_SEND needs secure mode,
     * ACTION_VIEW goes to the link handler, the custom share action first queries the sending
     * app's info, a "voip_group" purpose joins a conference if it still has members, and anything
     * else checks for pending call intents. Actions are tested before the purpose extra, so an
     * ACTION_VIEW intent never reaches the conference branch.
     */
    public void handleIntentAction() {
        final boolean hadLogin = AKApplication.isAppHadLogin();
        if (enterIntent != null) {
            String action = enterIntent.getAction();
            if (!hadLogin) {
                LauncherRedirectEvent event = new LauncherRedirectEvent();
                event.intent = this.enterIntent;
                event.targetClass = AKeyLauncherActivity.class;
                EventBusUtils.sendEvent(event);
                AkeyChatUtils.startLauncherActivityIntent(enterIntent, this);
                finish();
                return;
            }
            Log.i(TAG, "action is:" + action);
            if (Intent.ACTION_SEND.equals(action)) {
                // Without secure mode the share is refused and enterIntent is kept, so
                // onPasscodeResult or onSecModeResult can run this again once secure mode is on.
                if (AKeyManager.isSecurity()) {
                    handleOutsideIntent(enterIntent);
                    enterIntent = null;
                } else {
                    getIBaseActivity().showToast(getString(StringRes.before_share_you_should_open_sec_mode));
                    return;
                }
            } else if (Intent.ACTION_VIEW.equals(action)) {
                // The link handler is told to show a hint whenever any lock mode is set.
                boolean hintOpen = AppConfigManager.getInstance().getLockMode() != AppConfigManager.LOCK_MODE_NONE;
                AkeyChatUtils.handleBrowserOpenEvent(enterIntent, hintOpen, this);
                enterIntent = null;
            } else if ("me.carrot.ak_share_action".equals(action)) {
                String data = AkeyChatUtils.parseOuterActionData(enterIntent);
                JSONObject json = null;

                try {
                    // Unparseable data leaves json null and the share is dropped.
                    json = JSON.parseObject(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (json != null) {
                    String appId = json.getString("ak_share_app_id");
                    MessageManager.getInstance().queryThirdAppInfo(appId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<ThirdAppInfo>() {
                        // Handles the share on the first emission only; later emissions from the
                        // same query are logged and ignored.
                        boolean neverRun = true;

                        @Override
                        public void onNext(ThirdAppInfo info) {
                            Log.i(TAG, "check app info:" + info);
                            if (neverRun) {
                                AkeyChatUtils.handleAKShareIntent(enterIntent, MainActivity.this);
                                neverRun = false;
                            } else {
                                Log.w(TAG, "ignore this");
                            }
                        }
                    });
                }
            } else if ("voip_group".equals(enterIntent.getStringExtra("purpose"))) {
                String caller = enterIntent.getStringExtra("caller");
                final String callStr = enterIntent.getStringExtra("callStr");
                String room = enterIntent.getStringExtra("callPurpose");
                final int type = enterIntent.getIntExtra("type", -1);
                VoIpManager.getInstance().queryMCUMember(callStr).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<ArrayList<String>>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.i(TAG, "queryMCUMember failed,e is " + e.getMessage());
                    }

                    @Override
                    public void onNext(ArrayList<String> members) {
                        // An empty member list means the conference has ended, shown as a toast
                        // instead of opening the call screen.
                        if (members.size() > 0) {
                            Log.i(TAG, "queryMCUMember is " + members);
                            VoIpManager.getInstance().startCallActivity(caller, callStr, room, type);
                        } else {
                            showToast(getString(StringRes.voip_conf_gone));
                            Log.i(TAG, "queryMCUMember is empty");
                        }
                    }
                });
            } else {
                Log.i(TAG, "no voip_group");
                IntentManager.getSingleton().checkAVPushIntent();
                // The current VoIP message is checked only when the call screen is not already on
                // top.
                if (!(AKApplication.getTopActivity() instanceof CallActivity)) {
                    MessageManager.getInstance().chechkCurrentVoipMessage(this);
                }
            }
        } else {
            // With no intent at all, this leaves for the launcher only when there is neither a
            // login nor an XMPP connection.
            if (!hadLogin && XMPPConnectionManager.ConnectionHolder
                    .getInstance().getConnection() == null) {
                AkeyChatUtils.startLauncherActivityIntent(enterIntent, this);
                finish();
                return;
            }
            Log.w(TAG, "main intent is null1");
        }
    }

    public void handleLicenseChangedForSessionFragment(LicenseChangedEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleLicenseChanged(event);
        }
    }

    public void handleWorkspaceChangedEvent(WorkspaceChangedEvent event) {
        WorkspaceFragment workspaceFragment = getWorkspaceFragment();
        if (workspaceFragment != null) {
            workspaceFragment.handleWorkspaceChangedEvent(event);
        }
    }

    /**
     * The "start_index_extra" extra is read only by applyJwmxIntentExtras, so it takes effect in
     * the jwmx flavor.
     */
    public static void startFragment(Activity activity, int index) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("start_index_extra", index);
        activity.startActivity(intent);
    }

    /**
     * Sets finishing before the framework call so onCreate and onResume, which run in this same
     * instance, see it.
     */
    @Override
    public void finish() {
        finishing = true;
        super.finish();
    }

    /**
     * msg is not used: the dialog opens only if the latest UpdateBean in UpdateManager's LiveData
     * still offers an upgrade.
     */
    @Override
    public void showUpgradeHintDialog(String msg) {
        UpdateBean u = UpdateManager.Companion.getInstance().getUpdateBeanLiveData().getValue();
        if (u != null && u.getUpgrade() != 0) {
            updateDialog.init();
        }
    }

    public void showToast(String msg) {
        getIBaseActivity().showToast(msg);
    }

    /**
     * Three types get their own alert: 1001 offers the phone settings, 1004 retries login after a
     * certificate error, and 62 offers account recovery, where confirm sets recoverAccount and
     * posts the log-out restart event while cancel restarts through SecurityExitThread. Every
     * other type uses loginResultDialog, and every activity but this one is finished.
     */
    @Override
    public void showLoginResultDialog(final String msg, int type) {
        if (type == 1001) {
            getIBaseActivity().showAlertDialog(msg, getString(StringRes.go_setting), getString(StringRes.cancel), this::gotoPhoneSettingsAndDismiss, this::dismissAlertClick);
            return;
        } else if (1004 == type) {
            getIBaseActivity().showAlertDialog(msg, getString(StringRes.search_again), getString(StringRes.cancel),
                    (view) -> MainActivity.this.restartForCertifyError(view), this::dismissAlertClick2);
            return;
        } else if (62 == type) {
            getIBaseActivity().showAlertDialog(msg, getString(StringRes.recover_account), getString(StringRes.cancel),
                    (view) -> MainActivity.this.logOutAndRestart(view), this::recoverAccount);
            return;
        }
        // The dialog and its dismiss listener are created on the first call only; every call sets
        // the confirm button, title and message. showLoginResultDialogHasDetailErrorInfo shares the same field.
        if (loginResultDialog == null) {
            loginResultDialog = new AKeyDialog(this);
            loginResultDialog.setCanceledOnTouchOutside(false);
            loginResultDialog.setOnDismissListener((dialog) -> MainActivity.this.restartOnDismiss(dialog));
        }
        // The confirm action captures this call's type, so confirming a type 28 result deletes the
        // stored account before the restart thread starts.
        loginResultDialog.setPositiveButton(getString(StringRes.ensure), (view) -> MainActivity.this.deleteAccountAndRestart(type, view));
        loginResultDialog.setTitle(AKApplication.getAppName());
        loginResultDialog.setMessage(msg);
        loginResultDialog.show();
        AKApplication.finishOtherActivityExceptMain();
    }

    private void deleteAccountAndRestart(int type, View v) {
        if (type == 28) {
            AppConfigManager.getInstance().deleteAccount(AppConfigManager.getInstance().accountInfo);
        }
        SecurityExitThread thread = new SecurityExitThread(MainActivity.this, 8, false, true, true);
        thread.setNeedRestart(true);
        thread.start();
    }

    /**
     * Posts the restart event that checks login again after the certificate error, then closes the
     * alert.
     */
    private void restartForCertifyError(View v) {
        EventBusUtils.sendEvent(new PushEvent("restart-check-login-for-XMPP_CERTIFY_ERROR"));
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Sets AppConfigManager.recoverAccount before posting the restart event that carries the
     * log-out reason.
     */
    private void logOutAndRestart(View v) {
        AppConfigManager.getInstance().recoverAccount = true;
        EventBusUtils.sendEvent(new PushEvent("restart-check-login-for-log-out"));
        getIBaseActivity().dismissAlertDialog();
    }

    private void recoverAccount(View v) {
        getIBaseActivity().dismissAlertDialog();
        SecurityExitThread thread = new SecurityExitThread(MainActivity.this, 8, false, false, true);
        thread.setNeedRestart(true);
        thread.start();
    }

    /**
     * Any dismissal of the login-result dialog starts SecurityExitThread with the same arguments
     * as the confirm path, but without setNeedRestart(true).
     */
    private void restartOnDismiss(DialogInterface dialog) {
        new SecurityExitThread(MainActivity.this, 8, false, true, true).start();
    }

    private void restartOnDismissDetail(DialogInterface dialog) {
        new SecurityExitThread(MainActivity.this, 8, false, true, true).start();
    }

    private void gotoPhoneSettingsAndDismiss(View v) {
        AkeyChatUtils.gotoPhoneSetting();
        getIBaseActivity().dismissAlertDialog();
    }

    private void dismissAlertClick(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    private void dismissAlertClick2(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * The button and dismiss listener are attached only when this method creates the dialog. With
     * a non-empty detail string from AKLoginException.getStr, the exception's des becomes the
     * title and the detail the message; otherwise des alone is shown as a tip.
     */
    @Override
    public void showLoginResultDialogHasDetailErrorInfo(AKLoginException e, int type) {
        if (loginResultDialog == null) {
            loginResultDialog = new AKeyDialog(this);
            loginResultDialog.setCanceledOnTouchOutside(false);
            loginResultDialog.setOnDismissListener((dialog) -> MainActivity.this.restartOnDismissDetail(dialog));
            loginResultDialog.setPositiveButton(getString(StringRes.know), (view) -> MainActivity.this.restartApp(view));
        }
        if (!TextUtils.isEmpty(AKLoginException.getStr(e))) {
            loginResultDialog.setTitle(e.des);
            loginResultDialog.setMessage(AKLoginException.getStr(e));
        } else {
            loginResultDialog.setTip(e.des);
        }
        loginResultDialog.show();
        AKApplication.finishOtherActivityExceptMain();
    }

    private void restartApp(View v) {
        SecurityExitThread thread = new SecurityExitThread(MainActivity.this, 8, false, true, true);
        thread.setNeedRestart(true);
        thread.start();
    }

    /**
     * Saves the server carried by the event as the current server before restarting through
     * SecurityExitThread.
     */
    private void onForbiddenEnterpriseConfirm(EnterpriseForbiddenEvent event, View view) {
        Server server = event.getS();
        AppConfigManager.getInstance().setAndSaveServerInfo(server);
        new SecurityExitThread(this, 8, false, true, true).start();
    }

    /**
     * Only with normal feedback supported: the feedback session's unread count sets the
     * mine_pop_three flag, the badge is recomputed and the Mine page redraws its feedback entry.
     */
    private void refreshFeedbackBadge() {
        if (AppConfigManager.getInstance().supportNormalFeedback()) {
            String jid = UserManager.getInstance().loadFeedBackUser().getJID();
            AKSessionBean bean = SessionManager.getInstance().getFeedbackSessionMap().get(jid);
            if (bean != null && bean.getUnread() > 0) {
                updatePaoPaoView.setTag(ViewIds.mine_pop_three, Boolean.TRUE);
            } else {
                updatePaoPaoView.setTag(ViewIds.mine_pop_three, Boolean.FALSE);
            }
            updateMineBadge();
            if (getMineFragment() != null) {
                getMineFragment().refreshFeedbackUi();
            }
        }
    }

    public boolean isLoginSuccessViewVisible() {
        return true;
    }

    /**
     * ThreadMode.ASYNC runs this on EventBus's background pool, so the blocking server update
     * stays off the main thread. A null response rolls the in-memory user back to event.oldUser
     * and reports failure; either way UserInfoRefreshEvent carries the outcome to the main-thread
     * handler, and UpdateInfoEvent follows.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(UserPublicInfoUpdateEvent event) {
        User oldUser = event.oldUser;
        User userMe = UserManager.getInstance().getUserMe();
        if (oldUser != null && userMe != null) {
            Akeychat.UserPublicSetResponse response = UserManager.getInstance().updateUserPublicInfo(userMe, event.type, null);
            if (response == null) {
                UserManager.getInstance().setUserMe(oldUser);
                EventBusUtils.sendEvent(new UserInfoRefreshEvent(false, event.type, null));
            } else {
                EventBusUtils.sendEvent(new UserInfoRefreshEvent(true, event.type, response));
            }
            try {
                EventBusUtils.sendEvent(new UpdateInfoEvent("update.info"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "a user is null,old:" + oldUser + ",new :" + userMe);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SupportDlpChangeEvent event) {
        setDlpIcon(event.getSupport());
    }

    /**
     * Back with the side menu closed never finishes this activity: during a call it is consumed,
     * otherwise the task moves to the background without animation and, with auto-close on in
     * secure mode, secure mode is ended. Back with the menu open toggles the menu closed. Other
     * keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && (slidingMenu == null || !slidingMenu.isMenuShowing())) {
            Log.i("TAG", "key code back");
            if (NoticeManager.getInstance().getmCurrentCallUser() != null) {
                Log.w(TAG, "there is a user is callling.");
                return true;
            }
            this.moveTaskToBack(true);
            overridePendingTransition(0, 0);
            if (AppConfigManager.getInstance().isSecurityAutoClose() && AKeyManager.isSecurity()) {
                new DeactivateAKeyPasscodeTask(appContext, this::showSecModeStop, false).exec();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (slidingMenu != null) {
                slidingMenu.toggle();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void refreshWorkspaceName() {
        String newName = AppConfigManager.getInstance().getWorkspaceName(this);
        tabAppText.setText(newName);
    }

    private void showSecModeStop(boolean result) {
        if (result) getIBaseActivity().showToast(StringRes.sec_mode_stop);
    }

    /**
     * Only the jwmx flavor swaps in its own tab bar.
     */
    private void setupJwmxTabs() {
        if (!FlavorUtils.isFlavor("jwmx")) return;
        initJwmxTabButtons();
        applyJwmxIntentExtras();
    }

    /**
     * The message and contacts buttons select pages 0 and 1 of the adapter directly; the other
     * three launch HiBoardActions screens.
     */
    private void initJwmxTabButtons() {
        findViewById(ViewIds.tab_layout_normal).setVisibility(View.GONE);
        findViewById(ViewIds.layout_tab_jwmx).setVisibility(View.VISIBLE);
        jwmxTabA = (BadgeRadioButton) findViewById(ViewIds.top_rg_a);
        jwmxTabA.setOnClickListener(this::openJwmxHome);

        jwmxTabMsg = (BadgeRadioButton) findViewById(ViewIds.xinyuan_tab_msg);
        jwmxTabMsg.setOnClickListener(this::selectFirstTab);

        jwmxTabContacts = (BadgeRadioButton) findViewById(ViewIds.xinyuan_tab_ct);
        jwmxTabContacts.setOnClickListener(this::selectContactsTab);

        jwmxTabE = (BadgeRadioButton) findViewById(ViewIds.top_rg_e);
        jwmxTabE.setOnClickListener(this::openJwmxDynamic);

        jwmxTabF = (BadgeRadioButton) findViewById(ViewIds.top_rg_f);
        jwmxTabF.setOnClickListener(this::openJwmxMine);
    }

    /**
     * "page" 2 selects tab 0 and "page" 3 selects tab 1, each also checking its button. The
     * default of 1 keeps the tab chosen from "start_index_extra". "unreadmsg" is shown on the E
     * button.
     */
    private void applyJwmxIntentExtras() {
        if (startIntent != null) {
            // Runs after setupViewPager, so these positions index the freshly built pages.
            selectTab(startIntent.getIntExtra("start_index_extra", 0));
            int pageIndex = startIntent.getIntExtra("page", 1);
            if (pageIndex == 2) {
                selectTab(0);
                jwmxTabMsg.setChecked(true);
            } else if (pageIndex == 3) {
                selectTab(1);
                jwmxTabContacts.setChecked(true);
            }
            int unreadMsg = startIntent.getIntExtra("unreadmsg", 0);
            jwmxTabE.setBadgeNumber(unreadMsg);
        }
    }

    /**
     * Each launch button passes a jumpType and the current unread count; when
     * HiBoardUtils.hiBoardInstalled() is false only a toast is shown.
     */
    private void openJwmxHome(View v) {
        if (!HiBoardUtils.hiBoardInstalled()) {
            showToast(getString(StringRes.jwmx_not_installed));
            return;
        }
        Intent launchIntent = new Intent(HiBoardActions.ACTION_LAUNCH);
        launchIntent.putExtra("jumpType", "home");
        launchIntent.putExtra("unreadmsg", unreadMessageCount);
        startActivity(launchIntent);
    }

    private void openJwmxDynamic(View v) {
        if (!HiBoardUtils.hiBoardInstalled()) {
            showToast(getString(StringRes.jwmx_not_installed));
            return;
        }
        Intent launchIntent = new Intent(HiBoardActions.ACTION_LAUNCH);
        launchIntent.putExtra("jumpType", "dynamic");
        launchIntent.putExtra("unreadmsg", unreadMessageCount);
        startActivity(launchIntent);
    }

    private void openJwmxMine(View v) {
        if (!HiBoardUtils.hiBoardInstalled()) {
            showToast(getString(StringRes.jwmx_not_installed));
            return;
        }
        Intent launchIntent = new Intent(HiBoardActions.ACTION_LAUNCH);
        launchIntent.putExtra("jumpType", "mine");
        launchIntent.putExtra("unreadmsg", unreadMessageCount);
        startActivity(launchIntent);
    }

    /**
     * A missing "fc_unreadmsg" extra reads as 0 and clears the badge; jwmxTabE exists only in the
     * jwmx flavor, hence the null check.
     */
    private void updateJwmxUnread(Intent intent) {
        int unRead = intent.getIntExtra("fc_unreadmsg", 0);
        Log.i(TAG, "jwmx updateJWMXTimeLine" + " unRead " + unRead);
        if (jwmxTabE != null) {
            jwmxTabE.setBadgeNumber(unRead);
        }
    }

    /**
     * Updates the jwmx message badge when it exists and always broadcasts the count, so the
     * HiBoardActions side stays in step in any flavor.
     */
    private void updateJwmxUnreadMessages() {
        if (jwmxTabMsg != null) {
            jwmxTabMsg.setBadgeNumber(unreadMessageCount);
        }
        Intent unreadBroadcast = new Intent(HiBoardActions.ACTION_UNREAD_MESSAGES);
        unreadBroadcast.putExtra("unreadmsg", unreadMessageCount);
        this.sendBroadcast(unreadBroadcast);
        Log.i(TAG, "jwmx updateJWMXUnReadMessages" + " unreadMsgNum " + unreadMessageCount);
    }

    /**
     * Returns true, so setupViewPager always adds the Mine page and initLoginSuccessView always
     * finds the Mine tab views.
     */
    private boolean isMineTabEnabled() {
        return true;
    }

    /**
     * Registers with FCM unless FCM is already ruled out, and drives the tip bar and an
     * explanatory dialog from the outcome. It stops early when dontUseFcm is set and another push
     * already succeeded, or when the last discovery instance is unknown or located in "cn". Each
     * outcome (failed result, success with auto tip, empty token, onFailed) has its own persisted
     * "had_close_fcm_dialog_" key, set before the dialog shows, so each dialog appears at most
     * once while that key stays stored.
     */
    public void registerForGooglePush() {
        if (AppConfigManager.getInstance().dontUseFcm && AppConfigManager.getInstance().isSuccessForPush()) {
            Log.i(TAG, "dontUseFcm is true,drop fcm");
            return;
        }

        AKCDiscoverInstance lsi = AKCDiscoverInstance.Companion.queryDiscoverInstanceBy(
                AKCDiscoverManager.Holder.getInstance().getLastServerSearchKey());
        if (lsi == null || "cn".equalsIgnoreCase(lsi.getLocation())) {
            Log.i(TAG, "phone is cn,ip is cn,drop registerForGooglePush");
            return;
        }

        final AKeyDialog dialog = new AKeyDialog(this);
        dialog.setNegativeButton(getString(StringRes.cancel), (view) -> dismissDialogClick(dialog, view));
        dialog.setPositiveButton(getString(StringRes.know_detail), (view) -> this.openFcmGuideAndDismiss(dialog, view));
        Log.i(TAG, "google " + AppConfigManager.getInstance().isSuccessForPush());
        fcmTipText.setText(getString(StringRes.fire_base_tips));

        Function1<Pair<Boolean, String>, String> onResult = new Function1<Pair<Boolean, String>, String>() {
            @Override
            public String invoke(Pair<Boolean, String> data) {
                Boolean v = data.getFirst();
                // Registration reported failure: the tip bar shows unless the user closed it, and
                // the dialog appears the first time only.
                if (!v) {
                    Log.i(TAG, "registerForGooglePush failed,reason is " + data.getSecond());

                    if (!hadCloseFcmTips) {
                        fcmTipsLayout.setVisibility(View.VISIBLE);
                    }
                    if (AppConfigManager.getInstance().getMMKV().getBoolean("had_close_fcm_dialog_two", false)) {
                        return "";
                    }

                    AppConfigManager.getInstance().fcmTipShown = true;
                    AppConfigManager.getInstance().getMMKV().putBoolean("had_close_fcm_dialog_two", true);
                    dialog.setTip(getString(StringRes.tips_for_fcm));
                    // show is posted with runOnUiThread so it runs on the main thread whatever
                    // thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    });
                    return "";
                } else {
                    String token = data.getSecond();
                    Log.i(TAG, "google register success");
                    if (!TextUtils.isEmpty(token)) {
                        if (AppConfigManager.getInstance().fcmAutoTip) {
                            fcmTipText.setText(getString(StringRes.fire_base_tip_one));
                            if (!hadCloseAutoTips) {
                                AppConfigManager.getInstance().fcmTipShown = true;
                                fcmTipsLayout.setVisibility(View.VISIBLE);
                            }
                            if (!AppConfigManager.getInstance().getMMKV().getBoolean("had_close_fcm_dialog_one", false)) {
                                AppConfigManager.getInstance().getMMKV().putBoolean("had_close_fcm_dialog_one", true);
                                AppConfigManager.getInstance().fcmTipShown = true;
                                dialog.setTip(getString(StringRes.tips_for_auto));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.show();
                                    }
                                });
                            }
                        }

                        // A token is handed to AKPushManager as an "fcm" registration and FCM is
                        // remembered as enabled; on API 26 and up the notification channel is
                        // created, and re-creating an existing channel does not change its
                        // importance.
                        AppConfigManager.getInstance().fcmPushEnabled = true;
                        AppConfigManager.getInstance().getMMKV().putBoolean("is_fcm_push", true);
                        AKPushManager.Companion.getInstance().registerSuccess(token, "fcm");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            String id = getString(StringRes.fire_base_channel_id);
                            NotificationChannel channel = new NotificationChannel(id, "Google push", NotificationManager.IMPORTANCE_HIGH);
                            NotificationManager notificationManager =
                                    MainActivity.this.getSystemService(NotificationManager.class);
                            notificationManager.createNotificationChannel(channel);
                        }

                    } else {
                        // Success without a token is treated like a failure, with its own
                        // once-only dialog key.
                        if (!hadCloseFcmTips) {
                            fcmTipsLayout.setVisibility(View.VISIBLE);
                        }
                        if (AppConfigManager.getInstance().getMMKV().getBoolean("had_close_fcm_dialog_three", false)) {
                            return "";
                        }
                        AppConfigManager.getInstance().getMMKV().putBoolean("had_close_fcm_dialog_three", true);
                        AppConfigManager.getInstance().fcmTipShown = true;

                        dialog.setTip(getString(StringRes.tips_for_fcm));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.show();
                            }
                        });
                    }
                    return "";
                }
            }
        };

        // onFailed calls this with an empty reason; the callback does not use the returned value.
        Function1<String, String> onFailure = new Function1<String, String>() {
            @Override
            public String invoke(final String failure) {
                if (!hadCloseFcmTips) {
                    fcmTipsLayout.setVisibility(View.VISIBLE);
                }
                if (AppConfigManager.getInstance().getMMKV().getBoolean("had_close_fcm_dialog_four", false)) {
                    return failure;
                }
                AppConfigManager.getInstance().getMMKV().putBoolean("had_close_fcm_dialog_four", true);
                AppConfigManager.getInstance().fcmTipShown = true;

                dialog.setTip(getString(StringRes.tips_for_fcm));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });
                return failure;
            }
        };

        PushHelper.getInstance().registerFcm(new TokenCallback() {
            @Override
            public void onComplete(boolean b, String s) {
                onResult.invoke(new Pair<Boolean, String>(b, s));
            }

            @Override
            public void onFailed() {
                onFailure.invoke("");
            }
        });
    }

    /**
     * Shows the unread total on the message tab badge: above 99 reads "99+", 1 to 99 the number, 0
     * or less hides it. Example: 150 shows "99+", 7 shows "7". Without the badge view it logs a
     * stack trace and returns before storing the count; otherwise the count is stored and pushed
     * to the jwmx badge and the HiBoardActions broadcast.
     */
    public void setMessagePaoPao(int size) {
        if (messagePaoPaoText == null) {
            new Exception("check-your-code-pls").printStackTrace();
            return;
        }
        if (size > 0) {
            Log.d(TAG, "total unread message " + size);
            if (size > 99) {
                messagePaoPaoText.setText("99+");
            } else {
                messagePaoPaoText.setText(size + StringUtils.getEmptyStr());
            }
            messagePaoPaoText.setVisibility(View.VISIBLE);
        } else {
            messagePaoPaoText.setVisibility(View.GONE);
        }
        this.unreadMessageCount = size;
        updateJwmxUnreadMessages();
    }

    private void onSearchClick(View v) {
        AkeyChatUtils.startSearchActivity(this, "global_search", false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SlidingMenuEnableEvent event) {
        // Does nothing while no side menu exists.
        if (slidingMenu == null) {
            Log.w(TAG, "menu is null");
            return;
        }
        if (event.enabled) {
            slidingMenu.setSlidingEnabled(true);
        } else {
            slidingMenu.setSlidingEnabled(false);
        }
    }

    /**
     * Sticky, so a post made before this activity registered still arrives; removing it afterwards
     * keeps a later registration from running the recovery check again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OldVersionCheckEvent event) {
        checkTransFormDialog();
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * On success the version code from event.info, the avatar map entry and the sync version are
     * updated before the profile redraws; only this branch reads event.info, which the failure
     * event from onEventAsync leaves null. Failures toast by code, 1 meaning the avatar update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserInfoRefreshEvent event) {
        if (event == null) return;
        int code = event.code;
        if (event.success) {
            User user = UserManager.getInstance().getUserMe();
            if (user == null) {
                Log.w(TAG, "user is null cancel");
                return;
            }
            user.setVersionCode(event.info.getVersioncode());
            AvatarManager.getInstance().addIntoMap(user.getHeadImgThumb(), user.getHeadImg());
            UserManager.getInstance().setUserMe(user);
            SyncManager.getSingleton().updateSyncInfo("my_public_info", user.getVersionCode());
            refreshMineInfo();
        } else if (code == 1) {
            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(getString(StringRes.update_avatar_fail)));
        } else {
            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(getString(StringRes.update_user_me_fail)));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ThemeChangeEvent event) {
        refreshTheme();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MyInfoUpdateEvent event) {
        refreshMineInfo();
    }

    /** The profile's own info changed (its ID, "update.akeyid"): the Me tab shows it once the poster has kept it. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FeedbackEvent event) {
        // Posted rather than called, so the refresh runs after the current event dispatch has
        // finished.
        handler.post(this::refreshMineInfo);
    }

    /**
     * Hands the login outcome to hiBoardPresenter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginResult loginResult) {
        hiBoardPresenter.handleLoginResult(loginResult);
    }

    /**
     * The sticky pair is converted to a LoginResult and then removed, so it is handled once even
     * if it was posted before registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TextCodePair loginResult) {
        hiBoardPresenter.handleLoginResult(new LoginResult(loginResult.getCode(), loginResult.getStr()));
        EventBus.getDefault().removeStickyEvent(loginResult);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EnterpriseForbiddenEvent event) {
        Log.d(TAG, "lwx enterprise type is forbidden");
        // Only the confirm button is offered, and outside taps do not close the dialog.
        AKeyDialog dialog = new AKeyDialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(getString(StringRes.forbidden_enterprise));
        dialog.setTitle(getString(StringRes.warning));
        dialog.setPositiveButton(getString(StringRes.cfm_btn), (view) -> onForbiddenEnterpriseConfirm(event, view));
        dialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OrgChangedEvent event) {
        if (event.bean == null) {
            Log.w(TAG, "illegal org bean");
            return;
        }
        if (event.target != OrgChangedEvent.MAIN_TARGET) {
            Log.w(TAG, "not my event");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DesktopSessionsRefreshEvent event) {
        queryOnlineDesktopSessions();
    }

    /**
     * Opening the workspace rebuilds the pages only if no workspace page exists yet. Closing it
     * rebuilds only if a workspace page exists, then steps the selection back by one for any index
     * above 2, because pages after position 2 move down; index 1 or 2 selects contacts. Example:
     * News at 3 before is at 2 after.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WorkspaceChangedEvent event) {
        boolean workspaceOpen = AppConfigManager.getInstance().isWorkspaceOpen();
        MainTabAdapter adapter = getTabAdapter();
        if (adapter == null) {
            Log.i(TAG, "WorkspaceChangedEvent failed,adapter is null");
            return;
        }
        List<Fragment> fragList = adapter.getFragmentList();
        if (fragList == null) {
            return;
        }
        if (workspaceOpen) {
            boolean found = false;
            for (Fragment fragment : fragList) {
                if (fragment instanceof WorkspaceFragment) {
                    found = true;
                }
            }
            if (!found) {
                // setupViewPager selects page 0, so opening the workspace returns to the sessions
                // page.
                setupViewPager();
            }
        } else {
            boolean found = false;
            for (Fragment fragment : fragList) {
                boolean isWorkspace = fragment instanceof WorkspaceFragment;
                if (isWorkspace) {
                    found = true;
                }
            }
            int lastIndex = currentTabIndex;
            if (found) {
                setupViewPager();
                tabAppLayout.setVisibility(View.GONE);
                if (lastIndex > 2) {
                    selectTab(lastIndex - 1);
                } else if (lastIndex >= 1) {
                    selectTab(1);
                }
            }
        }
        // Forwarded after any rebuild, so it reaches the new workspace page; with the workspace
        // closed there is none and nothing happens.
        handleWorkspaceChangedEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserMeChangedEvent event) {
        refreshMineInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SlideMenuCaEvent event) {
        if (slideMenuCaView == null) {
            Log.w(TAG, "Slide Menu CA Item mMenuCA is null");
            return;
        }
        hideSlideMenuCa();
    }

    /**
     * Calls the workspace and news handlers directly with fresh events, so both page sets are
     * re-evaluated against the new license before the sessions and contacts pages are updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LicenseChangedEvent event) {
        onEventMainThread(new WorkspaceChangedEvent());
        onEventMainThread(new SupportNewsChangeEvent());
        handleLicenseChangedForSessionFragment(event);
        ContactOrgArchFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.refreshHead();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShowContactsEvent event) {
        ContactOrgArchFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.showContactsView();
        }
    }

    /**
     * Adding news rebuilds and restores the previous index number when it was 1 or more; the page
     * at that number can now be a different one, since news is inserted before Mine. Removing news
     * always rebuilds, which selects page 0, and only an index past the new last page moves to
     * that last page. Example: four pages at index 3 become three pages at index 2, while index 1
     * stays on page 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SupportNewsChangeEvent event) {
        boolean supportNews = AppConfigManager.getInstance().isSupportNews();
        MainTabAdapter adapter = getTabAdapter();
        if (adapter == null) {
            Log.w(TAG, "adapter is null in support news event");
            return;
        }
        List<Fragment> fragList = adapter.getFragmentList();
        if (fragList == null) {
            Log.w(TAG, "adapter is null in support news event");
            return;
        }
        if (supportNews) {
            boolean found = false;
            for (Fragment fragment : fragList) {
                if (fragment instanceof DialogHostFragment) {
                    found = true;
                }
            }
            if (!found) {
                int lastIndex = currentTabIndex;
                setupViewPager();
                if (lastIndex >= 1) {
                    selectTab(lastIndex);
                }
            }
        } else {
            int lastIndex = currentTabIndex;
            setupViewPager();
            MainTabAdapter newAdapter = getTabAdapter();
            if (newAdapter == null) {
                Log.w(TAG, "adapter is null in support news event");
                return;
            }
            List<Fragment> newFragList = newAdapter.getFragmentList();
            if (newFragList == null) {
                Log.w(TAG, "adapter is null in support news event");
                return;
            }
            if (lastIndex >= newFragList.size()) {
                selectTab(newFragList.size() - 1);
            }
        }
    }

    /**
     * This and the following session handlers refresh the sessions page with a reason label naming
     * what changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SingleSessionRemoteDestroyEvent event) {
        refreshSessionFragment("single-session-remote-destroy-" + event.with);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionRefreshEvent event) {
        refreshSessionFragment(event.reason);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionSyncFinishEvent event) {
        // On the sessions page the title returns to the normal session title and the spinner hides
        // once sync finishes.
        refreshSessionFragment("session-sync-finish");
        if (currentTabIndex == 0) {
            if (titleText != null) {
                titleText.setText(getString(StringRes.session_title));
                loadingSpinner.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BulkDestroyFinishEvent event) {
        refreshSessionFragment("bulk remote DestroyEvent finish");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshNoticeEvent event) {
        refreshSessionFragment("refresh-notice");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionChangedEvent event) {
        refreshSessionFragment("session-changed:" + event.getWith());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageBurnEvent event) {
        refreshSessionFragment("burn after all read");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GlobalRefreshEvent event) {
        refreshSessionFragment("global-refresh-event,with:" + event.with + ",type" + event.type);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChangeFeedbackMasterEvent event) {
        refreshSessionFragment("ChangeFeedbackMasterEvent");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChangeSupportFeedbackEvent event) {
        refreshSessionFragment("ChangeSupportFeedbackEvent");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SetAllMessageEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleSetAllMessageEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshMessageEvent event) {
        Log.debug(TAG, "feedbackpop RefreshMessageEvent");
        refreshSessionFragment("receive-msg");
        IMMessage message = event.message;
        // Feedback-type messages also refresh the Mine badge's feedback flag.
        if (message != null && "feedback".equals(message.getChatType())) {
            refreshFeedbackBadge();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PullFeedbackSessionFinishEvent event) {
        Log.debug(TAG, "feedbackpop PullFeedbackSessionFinishEvent " + event.getCome());
        // Refreshes the feedback badge, then the session list with the same "prepare" reason that
        // PrepareEvent uses.
        refreshFeedbackBadge();
        refreshSessionFragment("prepare");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PrepareEvent event) {
        refreshSessionFragment("prepare");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupRemoteDestroyEvent event) {
        // A destroyed group also reloads the contacts page's group list.
        refreshSessionFragment("group-remote-destroy-" + event.groupName + "-" + event.reason);
        ContactOrgArchFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.handleGroupRefreshEvent(new GroupRefreshEvent());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SupportCustomServiceChangeEvent event) {
        refreshSessionFragment("custrom-service-changed");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NetChangeEvent event) {
        // These handlers pass the event, or a label for it, to the sessions page when that page
        // exists.
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleNetChangeEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SatelliteConnectedEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleSatelliteDeviceConnectStateEvent("satellite-connect");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SatelliteDisconnectedEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleSatelliteDeviceConnectStateEvent("satellite-disconnect");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ComposedGroupAvatarEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleGroupAvatarComposeCompleteEvent(event);
        }
        ContactOrgArchFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.handleComposedGroupAvatarEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionDeleteEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleSessionDeleteEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AKChannelEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleChannelEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BotEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleBotEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupInfoChangedEvent event) {
        // Group and user events go to the contacts page; user updates also reach the sessions
        // page.
        ContactOrgArchFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.handleGroupInfoChanged(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupRefreshEvent event) {
        ContactOrgArchFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.handleGroupRefreshEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupSyncEvent event) {
        ContactOrgArchFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.handleGroupRefreshEvent(new GroupRefreshEvent());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserUpdateEvent event) {
        ContactOrgArchFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.handleUserInfoChangedEvent(event);
        }
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.onUserInfoChangedEvent();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FriendAddedEvent event) {
        ContactOrgArchFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.handleAddUserEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserRemovedEvent event) {
        ContactOrgArchFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.handleUserDeleteEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FriendSyncFinishEvent event) {
        ContactOrgArchFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.handleFriendSyncFinishEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ContactRefreshEvent event) {
        ContactOrgArchFragment contactFragment = getContactFragment();
        if (contactFragment != null) {
            contactFragment.refreshContact(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SecurityChangedEvent event) {
        refreshSessionFragment("security-changed"); // the sessions it hides depend on the mode, and the badge counts the rest
        // The workspace page is held through the SecurityChangeHandler interface it implements.
        SecurityChangeHandler workspaceFragment = getWorkspaceFragment();
        if (workspaceFragment != null) {
            workspaceFragment.handleSecurityChangedEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WorkflowChangedEvent event) {
        WorkspaceFragment workspaceFragment = getWorkspaceFragment();
        if (workspaceFragment != null) {
            workspaceFragment.handleWorkflowChangedEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MineRefreshEvent event) {
        refreshMineInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MineStatusEvent event) {
        refreshMineInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OtherBoxRequestCountEvent event) {
        // A positive count sets the request flag and shows the count, and zero or less clears it;
        // either way the Mine page redraws its request entry.
        if (event.getCount() > 0) {
            showMineBadge(event.getCount());
        } else {
            clearMineBadge();
        }
        MineFragment mineFragment = getMineFragment();
        if (mineFragment != null) {
            mineFragment.showReqFromOtherBox();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PatchCheckEvent event) {
        checkHotFixPatch();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RegisterGooglePushEvent event) {
        // Same push-type exclusion as initGoogleFcmIfNeeded, but here registration starts on the
        // main thread.
        if (!"huawei".equals(AKApplication.getPushType())) {
            registerForGooglePush();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionPullingEvent event) {
        // Only the sessions page, index 0, shows sync and connection state in the title.
        if (currentTabIndex == 0) {
            if (titleText != null) {
                titleText.setText(getString(StringRes.pulling));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginConnectingEvent event) {
        if (currentTabIndex == 0 && titleText != null) {
            loadingSpinner.setVisibility(View.VISIBLE);
            titleText.setText(getString(StringRes.connecting));
        }
    }

    /**
     * ThreadMode.ASYNC runs this on a background thread despite the method name; the adapter's
     * list is only read here, and the page switch is posted with runOnUiThread. Without a contacts
     * page the index stays 0.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventMainThread(OpenContactsFragmentEvent event) {
        Log.i(TAG, "OpenContactsFragmentEvent");
        MainTabAdapter adapter = getTabAdapter();
        if (adapter == null) {
            Log.w(TAG,
                    "OpenContactsFragmentEvent adapter is null do not response for OpenContactsFragmentEvent");
            return;
        }
        List<Fragment> fragList = adapter.getFragmentList();
        Log.i(TAG, "OpenContactsFragmentEvent " + fragList.size());
        int index = 0;
        for (int i = 0; i < fragList.size(); i++) {
            if (fragList.get(i) instanceof ContactOrgArchFragment) {
                Log.i(TAG, "OpenContactsFragmentEvent " + i);
                index = i;
                break;
            }
        }
        Log.i(TAG, "OpenContactsFragmentEvent " + index);
        final int target = index;
        runOnUiThread(() -> selectTabIndex(target));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SystemFraudTipEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.onSystemFraudTipEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FindBoxFailedEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.onFindBoxFailedEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DesktopStatusEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.onRefreshDeskTopStatusEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RoleChangedEvent event) {
        MineFragment mineFragment = getMineFragment();
        if (mineFragment != null) {
            mineFragment.onRoleChangedEvent();
        }
    }

    /**
     * Accepts UnhandledEvent and does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UnhandledEvent event) {}
}
