/*
 * Drives the recent-conversation list of the main screen. Rows come from MessageManager, either
 * synchronously when the view is built or through prepareSessionData on an io thread with the
 * result handled on the main thread. Each load passes through filterHiddenSessions and
 * sumUnreadAndPinSelf in tempSessionData and is then copied into sessionList, the list the adapter
 * shows. The visible flag, set in onResume and cleared in onPause, gates both new loads and UI
 * refreshes. A long press opens a menu for deleting, pinning, marking read or destroying group
 * messages, and banners report network loss, desktop clients and a configured system notice.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.FindBoxFailedEvent;
import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.AKSessionBean;
import ak.im.module.AppAction;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.Role;
import ak.im.module.SystemFraudTipData;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.SystemTipManger;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.WorkflowManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.view.ChatSessionAdapter;
import ak.im.ui.view.RecyclerViewItemDecoration;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.event.AKChannelEvent;
import app.event.BotEvent;
import event.LicenseChangedEvent;
import app.event.ClearNoticeEvent;
import app.event.ComposedGroupAvatarEvent;
import app.event.DesktopStatusEvent;
import app.event.NetChangeEvent;
import app.event.SessionDeleteEvent;
import app.event.SetAllMessageEvent;
import app.event.SystemFraudTipEvent;

import app.ids.ActionRes;
import app.ids.ColorRes;
import app.ids.DimenRes;
import app.ids.LayoutRes;
import res.StringRes;
import app.ids.ViewIds;

import com.asim.protobuf.Akeychat;
import com.baoyz.widget.PullRefreshLayout;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.rx.RxObserver;

public class SessionFragment extends BaseFragment {
    private RecyclerView recyclerView = null;
    private ChatSessionAdapter sessionAdapter = null;
    /**
     * The list instance handed to ChatSessionAdapter; refreshes clear and refill it in place
     * instead of replacing it, so the adapter, which holds this same instance, sees the new rows.
     */
    private List<ChatHisBean> sessionList = null;
    /**
     * Working copy of the latest load, filtered and reordered before it is copied into
     * sessionList; filterHiddenSessions and sumUnreadAndPinSelf both tolerate it being null.
     */
    private List<ChatHisBean> tempSessionData;
    private PullRefreshLayout refreshLayout;
    /**
     * Observer of the current async load; prepareSessionData ends the previous one before creating
     * the next, so only the latest load writes tempSessionData.
     */
    private RxObserver<List<ChatHisBean>> sessionSubscriber;
    private SessionActionReceiver sessionReceiver = null;
    /**
     * True between onResume and onPause; while false, prepareSessionData returns at once and
     * refreshSessionUi skips the UI update.
     */
    private boolean visible = true;
    /**
     * Sum of unread counts over the filtered rows; sumUnreadAndPinSelf adds to it, and
     * refreshSessionUi pushes it to MainActivity's badge.
     */
    private int totalUnread = 0;
    /**
     * The long-press menu dialog; several click handlers dismiss it, so they rely on
     * showSessionMenu having created it.
     */
    private AKeyDialog dialog;
    /**
     * Holds the last unsent message looked up by performSessionDelete.
     */
    private ChatMessage message;
    /**
     * The host's dialog helper, taken in onCreate from the activity as an IBaseActivityHolder.
     */
    private IBaseActivity baseActivityHost;
    /**
     * Kept after the first inflation and returned again by later onCreateView calls.
     */
    private View rootView;
    private TextView netErrorText;
    View errorNetView;
    /**
     * Set once from getActivity() in onCreateView and used for dialogs, receiver registration and
     * broadcasts.
     */
    private Context activityContext;
    /**
     * Pending 15-second recheck after a lost connection; each new loss replaces it, and onPause
     * disposes it.
     */
    private Disposable netCheckDisposable;

    /**
     * The configured notice banner; its visibility also depends on the two notice flags kept in
     * AccountManager.
     */
    private View systemNotifyView;

    public void handleGroupAvatarComposeCompleteEvent(ComposedGroupAvatarEvent e) {
        // Events arriving before onCreateView has built the adapter are ignored.
        if (sessionAdapter != null) {
            sessionAdapter.notifyGroupAvatarChanged(e.getG());
        }
    }

    public void onRefreshDeskTopStatusEvent(DesktopStatusEvent evt) {
        refreshDesktopStatus();
    }

    // 要显示时，只有存在系统通知且用户未关闭过才真正显示
    private void updateSystemNotifyVisibility(int visible) {
        if (visible == View.VISIBLE && (AccountManager.getInstance().isHadClosedSysTemNotify()
                || !AccountManager.getInstance().isHadSysTemNotify())) {
            systemNotifyView.setVisibility(View.GONE);
            return;
        }
        // Any request other than VISIBLE, GONE included, is applied without consulting the flags.
        systemNotifyView.setVisibility(visible);
    }

    /**
     * Ends the previous load's observer before a new one replaces it: its onComplete only logs,
     * and dispose stops its onNext from writing tempSessionData. For a pull-refresh caller the
     * spinner is stopped here as well as in the new load's callbacks.
     */
    private void disposeSubscriber(RxObserver pop, String source) {
        if ("pull-refresh".equals(source)) {
            refreshLayout.setRefreshing(false);
        }
        if (pop != null && !pop.isDisposed()) {
            Log.i("SessionFragment", "subscriber exited,so unsubscribe:" + source);
            pop.onComplete();
            pop.dispose();
        } else {
            Log.i("SessionFragment", "go to subscribe:" + source);
        }
    }

    /**
     * Removes from tempSessionData, in place, the rows not to be listed. Null rows always go.
     * Without security mode, every row of the six listed types except the assistant goes. With it,
     * removed rows are groups that no longer exist, the notice service and non-contacts, channels
     * and bots not followed or not licensed, and approval rows before the workflow has loaded.
     */
    private synchronized void filterHiddenSessions() {
        List<Integer> hiddenSessions = new ArrayList<>();
        if (tempSessionData == null) {
            Log.w("SessionFragment", "mTempSessionData is null,return some error.");
            return;
        }
        boolean isSecurity = AKeyManager.isSecurity();
        for (int i = 0; i < tempSessionData.size(); i++) {
            ChatHisBean bean = tempSessionData.get(i);
            // Null rows are collected here, before getWith is called on them.
            if (bean == null) {
                hiddenSessions.add(i);
                continue;
            }
            String type = bean.getChatType();
            String with = bean.getWith();
            // Keeps the part before the first '@', e.g. "u1@host" gives "u1"; a with without '@'
            // stays whole.
            String simpleWith = with.split("@")[0];
            // The assistant is kept whatever its type and the security state.
            if (AkeyChatUtils.isAKeyAssistant(simpleWith)) {
                continue;
            }
            // Without security mode each of these types is hidden outright, before the per-type
            // checks below.
            if (!isSecurity && "group".equals(type)) {
                hiddenSessions.add(i);
                continue;
            }
            if (!isSecurity && "channel".equals(type)) {
                hiddenSessions.add(i);
                continue;
            }
            if (!isSecurity && "bot".equals(type)) {
                hiddenSessions.add(i);
                continue;
            }
            if (!isSecurity && "single".equals(type)) {
                hiddenSessions.add(i);
                continue;
            }
            if (!isSecurity && "approval_notice".equals(type)) {
                hiddenSessions.add(i);
                continue;
            }
            if (!isSecurity && "session_type_notification".equals(type)) {
                hiddenSessions.add(i);
            } else if ("group".equals(type)) {
                if (!GroupManager.getInstance().isGroupExist(simpleWith)) {
                    Log.w("SessionFragment", "group :" + with + " doesn't exist so we need to hide its session.");
                    hiddenSessions.add(i);
                }
            } else if ("single".equals(type)) {
                if ("notice_service".equals(simpleWith)) {
                    Log.w("SessionFragment", "hide NOTICE_SERVICE" + with);
                    hiddenSessions.add(i);
                } else if (!UserManager.getInstance().contactersContainsKey(with) && !UserManager.getInstance().isUserMebyJID(simpleWith)) {
                    Log.w("SessionFragment", "hide his session:" + with);
                    hiddenSessions.add(i);
                }
            } else if ("channel".equals(type)) {
                // Hidden when not followed or when the license does not allow channels; bots below
                // follow the same rule.
                if (!ChannelManager.getSingleton().isFollowChannel(simpleWith) || !AccountManager.isSupportChannel()) {
                    Log.w("SessionFragment", "hide channel session:" + with);
                    hiddenSessions.add(i);
                }
            } else if ("bot".equals(type)) {
                if (!BotManager.getSingleton().isFollowBot(simpleWith) || !AccountManager.isSupportBot()) {
                    Log.w("SessionFragment", "hide bot session:" + with);
                    hiddenSessions.add(i);
                }
            } else if ("approval_notice".equals(type)) {
                // Approval rows stay hidden until WorkflowManager reports a successful load.
                if (!WorkflowManager.Companion.getInstance().getLoadSuccess()) {
                    Log.w("SessionFragment", "hide Approval notification  session:" + with);
                    hiddenSessions.add(i);
                }
            }
        }
        // Indices were gathered in ascending order, and each earlier removal shifts later rows
        // left by one, so the i-th index is lowered by i: hidden [1, 3] removes index 1, then
        // index 3 - 1 = 2, which is the row that was at 3.
        for (int i = 0; i < hiddenSessions.size(); i++) {
            tempSessionData.remove(hiddenSessions.get(i) - i);
        }
    }

    /**
     * Picks the delete path by type. Most rows get a confirmation that deletes the session through
     * SessionManager. Single rows from the notice service get the clear-notice dialog. Anything
     * else, such as the assistant's single chat or an unlisted type, is cleared locally at once
     * without asking.
     */
    private void showDeleteSessionDialog(ChatHisBean bean, String type) {
        if (("single".equals(type) && (!AkeyChatUtils.isAKeyAssistant(bean.getWith())
                && !"notice_service".equals(bean.getFrom())))
                || "channel".equals(type)
                || "bot".equals(type)
                || "group".equals(type)
                || "approval_notice".equals(type)
                || "session_type_notification".equals(type)) {
            baseActivityHost.showTIPAlertDialog(getString(StringRes.dialog_delete_local_msg), (View v) -> confirmDeleteSession(bean, type, v));
            dialog.dismiss();
        } else if ("single".equals(type) && "notice_service".equals(bean.getFrom())) {
            Log.i("SessionFragment", "delete all notice");
            showClearNoticeDialog();
            dialog.dismiss();
        } else {
            // Clears the current chat user, this peer's notices and notification, then its
            // messages; single chats look the peer up in contacts to clear the notification, other
            // types pass the raw with.
            AKApplication.setsCurrentChatUser(null);
            NoticeManager.getInstance().delNoticeByWith(bean.getWith());
            if ("single".equals(type))
                NoticeManager.getInstance().clearIMMessageNotify(UserManager.getInstance().getUserIncontacters(bean.getWith()));
            else
                NoticeManager.getInstance().clearIMMessageNotify(bean.getWith());
            MessageManager.getInstance().deleteSessionMessage(bean.getWith());
            dialog.dismiss();
        }
    }

    /**
     * Updates the network banner from the connection holder's current state rather than from the
     * event, which is only logged and may be null. A live connection hides the banner at once. A
     * lost one is checked again after the delay, and the banner appears only if the connection is
     * still down and the app is in the foreground, with the desktop banner hidden meanwhile. In
     * the background nothing is scheduled.
     */
    @SuppressLint("CheckResult")
    public void handleNetChangeEvent(NetChangeEvent evt) {
        boolean eff = XMPPConnectionManager.ConnectionHolder.getInstance().isEffective();
        if (evt != null)
            Log.i("SessionFragment", "check event src:" + evt.source + ",eff:" + eff + ",resume " + isResumed());
        if (eff) {
            errorNetView.setVisibility(View.GONE);
            // Restores the generic text in case the box-offline hint was showing.
            netErrorText.setText(getString(StringRes.net_error_hint));
            updateSystemNotifyVisibility(View.VISIBLE);
            refreshDesktopStatus();
        } else {
            if (AKApplication.isBackground) {
                Log.w("SessionFragment", "app run bg do not display error net hint");
            } else {
                // 延迟 15 秒后再确认网络状态，避免短暂断网时提示条闪现
                if (netCheckDisposable != null) {
                    netCheckDisposable.dispose();
                }
                // The timer fires on the io scheduler and its result is delivered on the main
                // thread, where the views are touched.
                netCheckDisposable = Observable.timer(15000L, TimeUnit.MILLISECONDS, Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(aLong -> {
                            Log.i("SessionFragment", "check current thread:" + Thread.currentThread().getName());
                            boolean isConnected = XMPPConnectionManager.ConnectionHolder.getInstance().isEffective();
                            if (isConnected) {
                                errorNetView.setVisibility(View.GONE);
                                netErrorText.setText(getString(StringRes.net_error_hint));
                                updateSystemNotifyVisibility(View.VISIBLE);
                                refreshDesktopStatus();
                                Log.w("SessionFragment", "we delay it and it's good");
                            } else if (!AKApplication.isBackground) {
                                updateSystemNotifyVisibility(View.VISIBLE);
                                errorNetView.setVisibility(View.VISIBLE);
                                // With the network banner up, the system notice is hidden.
                                updateSystemNotifyVisibility(View.GONE);
                                desktopAlertView.setVisibility(View.GONE);
                                Log.w("SessionFragment", "we show net error hint bar");
                            } else {
                                Log.w("SessionFragment", "run bg do not display it");
                            }
                        });
            }
        }
    }

    private View desktopAlertView;
    private TextView desktopHintText;

    /**
     * 刷新桌面端状态提示
     */
    private void refreshDesktopStatus() {
        // Returns until onCreateView has looked up the desktop views.
        if (desktopAlertView == null) {
            return;
        }
        //没有桌面端状态时，不显示。
        if (AccountManager.getInstance().getDesktopStatusInfos().size() == 0) {
            desktopAlertView.setVisibility(View.GONE);
            return;
        }

        boolean hasOnlineDesktop = false;
        for (Akeychat.DesktopStatusInfo desktopStatusInfo : AccountManager.getInstance().getDesktopStatusInfos()) {
            // A device status numbered 0 sets hasOnlineDesktop; the first match ends the scan.
            if (desktopStatusInfo.getDeviceStatus().getNumber() == 0) {
                hasOnlineDesktop = true;
                break;
            }
        }
        desktopAlertView.setVisibility(View.VISIBLE);
        desktopAlertView.setOnClickListener(this::openDesktopList);
        String hint;
        // Three hints: when push is closed while a desktop is active, the text depends on whether
        // any desktop has status 0; otherwise one fixed hint is shown.
        if (AccountManager.getInstance().isClosePushWhenDesktopActive()) {
            if (hasOnlineDesktop) {
                hint = getString(StringRes.desktop_hint_11);
            } else {
                hint = getString(StringRes.desktop_hint_12);
            }
        } else {
            hint = getString(StringRes.desktop_hint_13);
        }
        desktopHintText.setText(hint);
    }

    public void handleSatelliteDeviceConnectStateEvent(String state) {
        // Redraws every row, then runs the network check again with the state string as the event
        // source.
        sessionAdapter.notifyDataSetChanged();
        handleNetChangeEvent(NetChangeEvent.getInstance(state));
    }

    /**
     * Drops channel or bot rows at once when the license no longer allows them, and reloads when
     * either is allowed, so newly allowed rows can come back through filterHiddenSessions.
     */
    public void handleLicenseChanged(LicenseChangedEvent channelSupportChangedEvent){
        boolean channelSupport = AccountManager.isSupportChannel();
        boolean botSupport = AccountManager.isSupportBot();
        //取消了频道支持权限，会话页隐藏频道
        if (!channelSupport) {
            sessionAdapter.removeSessionByType("channel");
        }
        if (!botSupport) {
            sessionAdapter.removeSessionByType("bot");
        }
        if (channelSupport || botSupport) {
            prepareSessionData("license info changed need add bot and channel session");
        }
    }

    private void confirmDeleteSession(ChatHisBean bean, String type, View view) {
        // Deletion goes through SessionManager with the host passed along; the confirmation alert
        // is closed afterwards.
        SessionManager.getInstance().deleteSession(bean.getWith(), type, baseActivityHost, true);
        baseActivityHost.dismissAlertDialog();
    }

    private void openDesktopList(View v) {
        startActivity(new Intent(getActivity(), DeskTopListActivity.class));
    }

    private void onPullRefresh() {
        // The "pull-refresh" caller string is what lets the load's callbacks and disposeSubscriber
        // stop the spinner.
        prepareSessionData("pull-refresh");
    }

    private void openNetErrorWeb(View v) {
        AkeyChatUtils.startWebActivity(AccountManager.getInstance().NetErrorHintWeb(), getActivity());
    }

    /**
     * Styles the link part of the system-notice title: its own colour, a transparent background
     * and no underline; its onClick does nothing.
     */
    class ClickableColorSpan extends ClickableSpan {
        int color;
        View.OnClickListener listener;

        public ClickableColorSpan(int color, View.OnClickListener l) {
            this.color = color;
            this.listener = l;
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(color);
            ds.bgColor = Color.TRANSPARENT;
            ds.linkColor = color;
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(@NonNull View view) {

        }
    }

    private void closeSystemNotify(View v) {
        // The flag is stored in AccountManager, so updateSystemNotifyVisibility and later
        // onCreateView runs keep the notice hidden.
        AccountManager.getInstance().setHadClosedSysTemNotify(true);
        systemNotifyView.setVisibility(View.GONE);
    }

    /**
     * Opens the configured notice link. An action value of 1 opens it in WebViewActivity with
     * purpose "ak-url", and any other value hands it to the system as an ACTION_VIEW intent. The
     * "t"="1" event is logged first only when the notice type was 0. Any failure, such as a null
     * url hint, is caught and logged.
     */
    private void openSystemNotifyLink(boolean needAliyunLog, View view) {
        try {
            HashMap<String, String> map = new HashMap<>();
            map.put("t", "1");
            if (needAliyunLog) {
                AKCCheckPoint.aliyunLog(map, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_ASM.getValue());
            }
            AKCAppConfiguration hints = AKCAppConfiguration.INSTANCE;
            Object url = hints.getFromHint("url", false);
            String theUrl = url.toString();
            Object action = hints.getFromHint("action", false);
            // The hint is cast to double, so only a Double hint of 1.0 picks the in-app web view;
            // a hint of another type throws into the catch below.
            if (action != null && ((double) action) == 1) {
                Intent intent = new Intent(activityContext, WebViewActivity.class);
                intent.putExtra("purpose", "ak-url");
                intent.putExtra("ak-url-k", theUrl);
                activityContext.startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(theUrl);
                intent.setData(content_url);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SessionFragment", "title_link failed ,e is " + e.getMessage());
        }
    }

    /**
     * Time of the last tap on a row, for the one-second guard in onSessionClick.
     */
    long lastClickTime;

    private void onSessionClick(View v) {
        long start = System.currentTimeMillis();
        // Taps within 1000 ms of the previous one are ignored, and each ignored tap also restarts
        // the window: taps at 0, 800 and 1600 ms open only the first, since 1600 - 800 is under
        // 1000.
        if ((start - lastClickTime) < 1000) {
            lastClickTime = start;
            return;
        }
        lastClickTime = start;
        Log.i("ChatActivity", "start create chat activity,start time:" + start);
        View text = v.findViewById(ViewIds.contact_name_txt);
        // The adapter keeps the row's ChatHisBean as the tag of the name view; a row without one
        // does nothing.
        ChatHisBean bean = (ChatHisBean) text.getTag();
        if (bean != null) {
            // Rows whose with is "notice_service" only log, "feedback" rows open the feedback
            // list, and any other row opens its chat.
            if ("notice_service".equals(bean.getWith())) {
                Log.w("SessionFragment", "deprecated");
            } else if ("feedback".equals(bean.getChatType())) {
                Intent intent = new Intent(getActivity(), FeedSessionListActivity.class);
                startActivity(intent);
            } else
                AkeyChatUtils.startChatActivity(getActivity(), bean.getWith(), null, bean.getChatType(), null);
        }
    }

    private boolean onSessionLongClick(View v) {
        View text = v.findViewById(ViewIds.contact_name_txt);
        ChatHisBean bean = (ChatHisBean) text.getTag();
        if (bean != null)
            showSessionMenu(bean);
        // Returning false reports the long press as not consumed, after the menu is already open.
        return false;
    }

    private void onDeleteClick(ChatHisBean bean, String type, View v) {
        showDeleteSessionDialog(bean, type);
    }

    private void onDeleteConfirm(ChatHisBean bean, String type, View v) {
        // Confirmation action of the delete-all button: performSessionDelete broadcasts the remote
        // destroys and the deletion, then the alert is closed.
        performSessionDelete(bean, type);
        baseActivityHost.dismissAlertDialog();
    }

    private void onDestroyGroupClick(ChatHisBean bean, String type, View v) {
        baseActivityHost.showTIPAlertDialog(getString(StringRes.dialog_group_destroy_alert),
                (View v1) -> onDeleteConfirm(bean, type, v1));
        dialog.dismiss();
    }

    /**
     * Pins or unpins by writing a stick time: 0 removes the pin and the current time sets it, so
     * stick=true means the row is already pinned. The int parameters are the codes that
     * sessionType is compared against. User, channel and bot pins pass the simple name before '@',
     * while groups pass the full with.
     */
    private void onStickClick(boolean stick, int sessionType, int user, ChatHisBean bean,
                              int channel, int bot, int group, View v) {
        dialog.dismiss();
        long now;
        if (stick) {
            now = 0;
        } else {
            now = System.currentTimeMillis();
        }
        if (sessionType == user) {
            //置顶会话
            UserManager.getInstance().stickFriendSessionAsync(bean.getWith().split("@")[0], now);
        } else if (sessionType == channel) {
            ChannelManager.getSingleton().stickChannel(bean.getWith().split("@")[0], now);
        } else if (sessionType == bot) {
            BotManager.getSingleton().stickBot(bean.getWith().split("@")[0], now);
        } else if (sessionType == group) {
            GroupManager.getInstance().stickGroupSessionAsync(bean.getWith(), now);
        }
        // the pins above are queued on the DB worker: the list is read again after them
        MessageManager.getInstance().addDBHandler(() -> AndroidSchedulers.mainThread().scheduleDirect(() -> prepareSessionData("stick")));
    }

    private void destroyGroupMessages(Group group, View v) {
        // The menu is closed first, and a second alert must be confirmed before
        // AkeyChatUtils.destroyGroupAllMsgs runs.
        dialog.dismiss();
        baseActivityHost.showAlertDialog(getString(StringRes.dialog_group_destroy_alert), v1 -> {
            baseActivityHost.dismissAlertDialog();
            AkeyChatUtils.destroyGroupAllMsgs(baseActivityHost, group);
        });
    }

    private void onReadAllClick(ChatHisBean bean, String type, View v) {
        // The notice service is marked read through NoticeManager, and the list reloads once that
        // finishes on io; other rows clear their unread messages locally and remotely through
        // SessionManager.
        if ("notice_service".equals(bean.getWith())) {
            NoticeManager.getInstance().setAllReadWithRX()
                    .subscribeOn(Schedulers.io())
                    .subscribe(new RxObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean res) {
                            prepareSessionData("set all read notice");
                        }
                    });
        } else {
            SessionManager.getInstance().cleanAllUnreadMsgRemoteAndLocalByWith(bean, type);
        }
        dialog.dismiss();
    }

    // 加载最近会话并发射给订阅者
    private void loadSessionData(ObservableEmitter observableEmitter) throws Exception {
        // Runs on prepareSessionData's io thread, so the feedback flags are refreshed off the main
        // thread before the rows are emitted.
        updateFeedbackState();
        observableEmitter.onNext(MessageManager.getInstance().getRecentContactsWithLastMsg());
        observableEmitter.onComplete();
    }

    private void updateFeedbackState() {
        // Runs only for accounts that can handle feedback and only when the feedback map has
        // entries. It stores whether any feedback session is unread and the latest feedback
        // timestamp, e.g. timestamps 5 and 9 store 9. A null or empty map leaves the stored values
        // as they were.
        if (AccountManager.getInstance().canDealFeedback()) {
            ConcurrentHashMap<String, AKSessionBean> feedbackInfo =
                    SessionManager.getInstance().getFeedbackSessionMap();
            boolean anyUnRead = false;
            long lastTime = 0;
            if (feedbackInfo != null && feedbackInfo.size() > 0) {
                Collection<AKSessionBean> all = feedbackInfo.values();
                for (AKSessionBean b : all) {
                    if (!anyUnRead) {
                        if (b.getUnread() > 0) {
                            anyUnRead = true;
                        } else {
                            anyUnRead = false;
                        }
                    }
                    long current = b.getFeedbackSession().getTimestamp();
                    lastTime = Math.max(current, lastTime);
                    Log.debug("SessionFragment", "feedbackPopAndTime session " + current + ",lastmax " + lastTime);
                }
                AccountManager.getInstance().setFeedbackMapHadUnRead(anyUnRead);
                AccountManager.getInstance().setFeedbackMapLastTime(lastTime);
            }
        }
    }

    // 清除系统提示集中条目
    private void onClearNoticeConfirm(IBaseActivity act, View v) {
        // Deletes friend and group notices, clears the notice session, redraws its row and posts
        // ClearNoticeEvent on the event bus.
        act.dismissAlertDialog();
        NoticeManager.getInstance().delNoticeByType("friend");
        NoticeManager.getInstance().delNoticeByType("group");
        SessionManager.getInstance().clearNoticeSession();
        sessionAdapter.refreshSessionViewByWith("notice_service");
        EventBusUtils.sendEvent(new ClearNoticeEvent());
    }

    private void openSystemWebLink(AKeyDialog dialog, String url, View v) {
        dialog.dismiss();
        AkeyChatUtils.startWebActivity(url, getActivity());
    }

    private static void dismissDialog(AKeyDialog dialog, View v) {
        dialog.dismiss();
    }

    private static void onSystemTipDismissed(DialogInterface dialog) {
        // Any dismissal, by either button, records the tips as closed, so onSystemFraudTipEvent
        // stops showing them.
        AccountManager.getInstance().setHadClosedSysTemTips(true);
    }

    /**
     * Builds the long-press menu for one row. Type flags set below decide which buttons show, the
     * title comes from the matching user, group, channel or bot, and the row's stick time picks
     * pin or unpin. The dialog is shown before the delete and delete-all listeners are attached
     * and before the role checks adjust delete-all.
     */
    private void showSessionMenu(ChatHisBean bean) {
        boolean isSingleChat = false;
        boolean isPrivateCloud = false;
        boolean isNoticeService = false;
        boolean isGroupChat = false;
        boolean isChannel = false;
        boolean isBot = false;
        boolean isApprovalNotice = false;
        boolean isSystemNotice = false;
        boolean isStick = true;

        String currentSessionChatType = bean.getChatType();

        View view = LayoutInflater.from(activityContext).inflate(LayoutRes.delview, null);
        TextView tvTitle = view.findViewById(ViewIds.tv_title);
        Button delBtn = view.findViewById(ViewIds.del_btn);
        Role currentUserRole = RoleManager.getInstance().getUserMeRole();
        // A role that forbids deleting messages hides the delete button; with no role known, the
        // button stays.
        if (currentUserRole != null && !currentUserRole.isAllow_delete_message()) {
            delBtn.setVisibility(View.GONE);
        }
        long stickTime = 0;
        Group g = null;
        boolean groupOwnerOrManager = false;
        if ("single".equals(currentSessionChatType)) {
            isSingleChat = true;
            User user = null;

            // A with and a from that are both this account mark the chat with the account's own
            // private cloud.
            if (UserManager.getInstance().isUserMebyJID(bean.getWith()) &&
                    UserManager.getInstance().isUserMebyJID(bean.getFrom())) {
                //和自己的私有云之间的单聊
                user = UserManager.getInstance().getPrivateCloud();
                isPrivateCloud = true;
                isNoticeService = false;
            } else if (!"notice_service".equals(bean.getFrom())) {
                user = UserManager.getInstance().getUserIncontacters(bean.getWith());
                isNoticeService = false;
            } else {
                isNoticeService = true;
            }

            if (user != null) {
                // The assistant and this account use the nickname; other contacts use the display
                // name.
                if (AkeyChatUtils.isAKeyAssistant(bean.getWith())||UserManager.getInstance().isUserMebyJID(bean.getWith())) {
                    tvTitle.setText(user.getNickName());
                } else {
                    tvTitle.setText(user.getDisplayName());
                }
                stickTime = user.getStick();
            } else {
                if (isNoticeService) {
                    tvTitle.setText(StringUtils.getStrByResId(StringRes.user_notify));
                } else {
                    tvTitle.setVisibility(View.GONE);
                    Log.w("SessionFragment", "user is null so nick name title may error");
                }
            }
        } else if ("group".equals(currentSessionChatType)) {
            // The with is reduced to the group's simple name for the lookup; an unknown group
            // keeps the layout's title and a stick time of 0.
            g = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(bean.getWith()));
            isGroupChat = true;
            if (g != null) {
                stickTime = g.getStick();
                tvTitle.setText(g.getNickName());
                if (g.isOwnerOrManager(AccountManager.getInstance().getUsername())) {
                    groupOwnerOrManager = true;
                }
            }
        } else if ("channel".equals(currentSessionChatType)) {
            AKChannel channel = ChannelManager.getSingleton().getChannelByName(bean.getWith().split("@")[0]);
            isChannel = true;
            if (channel == null) {
                tvTitle.setVisibility(View.GONE);
            } else {
                stickTime = channel.stickTime;
                tvTitle.setText(channel.nick);
            }

        } else if ("bot".equals(currentSessionChatType)) {
            AKBot bot = BotManager.getSingleton().getBotByName(bean.getWith().split("@")[0]);
            isBot = true;
            if (bot == null) {
                tvTitle.setVisibility(View.GONE);
            } else {
                stickTime = bot.stickTime;
                tvTitle.setText(bot.nick);
                // Custom bots lose the delete button.
                if (bot.isCustom){
                    delBtn.setVisibility(View.GONE);
                }
            }
        } else if ("approval_notice".equals(currentSessionChatType)) {
            isApprovalNotice = true;
            tvTitle.setText(StringRes.title_approval_notice);
        } else if ("session_type_notification".equals(currentSessionChatType)) {
            isSystemNotice = true;
            tvTitle.setText(StringUtils.getStrByResId(StringRes.user_notify));
        }
        Button delAll = view.findViewById(ViewIds.del_session_all_msg_btn);
        // Delete is relabelled for the private cloud and the assistant, and for system notices.
        if (isPrivateCloud || AkeyChatUtils.isAKeyAssistant(bean.getWith())) {
            delBtn.setText(StringUtils.getStrByResId(StringRes.delete_record));
        } else if (isSystemNotice) {
            delBtn.setText(StringUtils.getStrByResId(StringRes.clear_all_notice));
        }
        // Delete-all starts hidden for the notice service, channels, the assistant, this account,
        // bots, approval and system notices, and groups where this account may not destroy
        // remotely; the role check below decides again when a role is found.
        boolean toHidedForDelAllBtn = isNoticeService | isChannel;
        toHidedForDelAllBtn = toHidedForDelAllBtn | AkeyChatUtils.isAKeyAssistant(bean.getWith());
        toHidedForDelAllBtn = toHidedForDelAllBtn | UserManager.getInstance().isUserMebyJID(bean.getWith());
        toHidedForDelAllBtn = toHidedForDelAllBtn | isBot;
        toHidedForDelAllBtn = toHidedForDelAllBtn | isApprovalNotice;
        toHidedForDelAllBtn = toHidedForDelAllBtn | isSystemNotice;
        toHidedForDelAllBtn = toHidedForDelAllBtn | (isGroupChat && !GroupManager.getInstance().isAllowRemoteDestroy(bean.getWith(), AccountManager.getInstance().getUsername()));
        if (toHidedForDelAllBtn) {
            delAll.setVisibility(View.GONE);
        }
        View readAll = view.findViewById(ViewIds.all_msg_read_btn);
        // Mark-all-read appears only when the row has unread messages.
        if (bean.getUnreadCount() == 0) {
            readAll.setVisibility(View.GONE);
        } else {
            readAll.setOnClickListener(v -> onReadAllClick(bean, currentSessionChatType, v));
        }

        dialog = new AKeyDialog(activityContext);
        dialog.setView(view).setViewWidth(236)
                .setCanceledOnTouchOutside(true).show();
        delBtn.setOnClickListener(v -> onDeleteClick(bean, currentSessionChatType, v));
        delAll.setOnClickListener(v -> onDestroyGroupClick(bean, currentSessionChatType, v));
        User usr = UserManager.getInstance().getUserMe();
        if (usr != null) {
            String id = usr.getUser_role_id();
            if (TextUtils.isEmpty(id)) {
                Log.d("SessionFragment", "user_role_id is null1");
            } else {
                Role role = RoleManager.getInstance().getRoleByIdFromDam(id);
                if (role != null) {
                    // With a role found, delete-all shows if the role allows remote destroy and no
                    // rule above hid it, or if this account owns or manages the group; otherwise
                    // it is hidden. Without a user, role id or role, the earlier decision stands.
                    if ((role.isAllow_remote_destroy() && !toHidedForDelAllBtn) ||
                            ((g != null) && (g.isOwnerOrManager(usr.getName())))) {
                        delAll.setVisibility(View.VISIBLE);
                    } else {
                        delAll.setVisibility(View.GONE);
                    }
                } else {
                    Log.d("SessionFragment", "user_role is null");
                }
            }
        } else {
            Log.d("SessionFragment", "user is null");
        }
        Button stickSession = view.findViewById(ViewIds.btn_stick);
        // Notice service, private cloud, approval and system rows cannot be pinned; the
        // destroy-group button is only set up in the other branch, so for these rows it keeps its
        // layout state.
        if (isNoticeService || isPrivateCloud || isApprovalNotice || isSystemNotice) {
            stickSession.setVisibility(View.GONE);
        } else {
            // A positive stick time means pinned, so the button offers unpinning, and isStick=true
            // makes onStickClick write 0.
            if (stickTime > 0) {
                stickSession.setText(getString(StringRes.cancel_stick));
                isStick = true;
            } else {
                stickSession.setText(getString(StringRes.session_stick));
                isStick = false;
            }
            //判断置顶会话类型：单聊 1、频道 2、群组 3、机器人 4
            boolean finalIsStick = isStick; //是否取消置顶
            Group finalG = g;
            // Stays 0 when no flag matches, and 0 then matches no branch in onStickClick.
            int finalSessionType = 0;
            if (isSingleChat) {
                finalSessionType = 1;
            } else if (isChannel) {
                finalSessionType = 2;
            } else if (isGroupChat) {
                finalSessionType = 3;
            } else if (isBot){
                finalSessionType = 4;
            }
            int finalSessionType1 = finalSessionType;
            stickSession.setOnClickListener(v -> onStickClick(finalIsStick, finalSessionType1,
                    1, bean,
                    2, 4, 3, v));
            View destroyGroupAllMsg = view.findViewById(ViewIds.destroy_group_all_msg_btn);
            // Group owners and managers get the destroy-all-messages entry.
            if (finalG != null && groupOwnerOrManager) {
                destroyGroupAllMsg.setVisibility(View.VISIBLE);
                destroyGroupAllMsg.setOnClickListener(v -> destroyGroupMessages(finalG, v));
            } else {
                destroyGroupAllMsg.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds each row's unread count to totalUnread without resetting it first; prepareSessionData
     * zeroes it beforehand. The private-cloud row, whose with and from are both this account,
     * moves to the top. With several such rows the last one found moves; e.g. a row found at index
     * 4 becomes index 0 and rows 0 to 3 shift down one.
     */
    private void sumUnreadAndPinSelf() {
        if (tempSessionData != null && tempSessionData.size() > 0) {
            int selfIndex = -1;
            for (int i = 0; i < tempSessionData.size(); i++) {
                ChatHisBean bean = tempSessionData.get(i);
                int unread = bean.getUnreadCount();
                totalUnread = totalUnread + unread;
                if (UserManager.getInstance().isUserMebyJID(bean.getWith())
                        && UserManager.getInstance().isUserMebyJID(bean.getFrom())) {
                    selfIndex = i;
                }
            }
            // 交换私云会话位置，将其置顶
            if (selfIndex != -1) {
                ChatHisBean bean = tempSessionData.get(selfIndex);
                tempSessionData.remove(selfIndex);
                tempSessionData.add(0, bean);
            }
        }
    }

    /**
     * Copies tempSessionData into the adapter's list, redraws, then pushes totalUnread to
     * MainActivity's badge; if getActivity is not a MainActivity the exception is caught and only
     * printed, after the list is already updated. While invisible nothing is copied, so the old
     * rows stay until the next resume starts a load.
     */
    private void refreshSessionUi() {
        if (visible) {
            if (sessionList == null) {
                sessionList = new ArrayList<>();
            } else {
                sessionList.clear();
            }
            if (tempSessionData != null) {
                sessionList.addAll(tempSessionData);
            }
            Log.debug("SessionFragment", "refreshSession " + this.hashCode());
            try {
                sessionAdapter.notifyDataSetChanged();
                // update total unread counter
                MainActivity haptr = (MainActivity) getActivity();
                haptr.setMessagePaoPao(totalUnread);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.w("SessionFragment", "fragment is invisible,give up fresh ui");
        }
    }

    /**
     * Each of the three registered actions starts a reload; the caller string only goes to the
     * log.
     */
    private class SessionActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null)
                Log.i("SessionFragment", "action:" + action);
            if (ActionRes.AKEY_STATUS_UPDATE.equals(action)) {
                prepareSessionData("AKEY_STATUS_UPDATE");
            } else if (ActionRes.REFRESH_MSG.equals(action)) {
                prepareSessionData("reques-refresh-msg");
            } else if (ActionRes.GROUP_INFO_REFRESH.equals(action)) {
                prepareSessionData("group-info-refresh");
            }
        }
    }

    private void registerReceiverIfNeeded() {
        // The null check stops a second registration; onPause unregisters the receiver and clears
        // it, so the next resume registers again.
        if (sessionReceiver == null) {
            sessionReceiver = new SessionActionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ActionRes.AKEY_STATUS_UPDATE);
            filter.addAction(ActionRes.REFRESH_MSG);
            filter.addAction(ActionRes.GROUP_INFO_REFRESH);
            activityContext.registerReceiver(sessionReceiver, filter);
        }
    }

    /**
     * For the assistant only a toast explains it cannot be deleted. Single, channel and bot rows
     * first broadcast REMOTE_DESTROY for each message whose unique id getUniqueIdForUnSendDone
     * returns, then reload and broadcast DELETE_CONTACT_MSG. Other types broadcast DELETE_SESSION
     * only and are logged as a local-only delete.
     */
    private void performSessionDelete(ChatHisBean bean, String type) {
        boolean isOnlyLocal = false;
        if (AkeyChatUtils.isAKeyAssistant(bean.getWith())) {
            showToast(String.format(getString(StringRes.dest_customerservice_hint),
                    UserManager.getInstance().getUserIncontacters(bean.getWith()).getNickName()));
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } else {
            if ("single".equals(type) || "channel".equals(type)
                    || "bot".equals(type)) {
                ArrayList<String> unSendUniqName = (ArrayList<String>) MessageManager.getInstance().getUniqueIdForUnSendDone(bean.getWith());
                if (unSendUniqName.size() > 0) {
                    for (int i = 0; i < unSendUniqName.size(); i++) {
                        // Each found message goes out on its own broadcast; ids without a stored
                        // message are logged and skipped.
                        message = MessageManager.getInstance().getOneMessageByUniqueId(unSendUniqName.get(i));
                        if (message == null) {
                            Log.w("SessionFragment", "unsend done:" + unSendUniqName.get(i) + ",error");
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ActionRes.REMOTE_DESTROY);
                            broadcastIntent.putExtra("immessage.remotedestroy.key.message", message);
                            sendBroadcastIntent(broadcastIntent);
                        }
                    }
                }
                Log.i("SessionFragment", "DELETE SESSION");
                Intent broadcastIntent = new Intent(ActionRes.DELETE_CONTACT_MSG);
                broadcastIntent.putExtra("delete_contact_msg_key", bean.getWith());
                dialog.dismiss();
                prepareSessionData("remote destroy");
                activityContext.sendBroadcast(broadcastIntent);
            } else {
                Intent broadcastIntent = new Intent(ActionRes.DELETE_SESSION);
                broadcastIntent.putExtra("delete_session_key", bean.getWith());
                dialog.dismiss();
                activityContext.sendBroadcast(broadcastIntent);
                isOnlyLocal = true;
                Log.i("SessionFragment", "DELETE HOME SESSION");
            }
            // isOnlyLocal is true only on the DELETE_SESSION path.
            AkeyChatUtils.logRemoteDestroyAction(isOnlyLocal, bean.getWith(), AppAction.APP_ACTION_3);
        }
    }

    private void showClearNoticeDialog() {
        FragmentActivity act = getActivity();
        // The host must implement IBaseActivityHolder; otherwise no dialog appears.
        if (act instanceof IBaseActivityHolder) {
            IBaseActivity host = ((IBaseActivityHolder) act).getIBaseActivity();
            host.showAlertDialog(host.getString(StringRes.clear_all_notice_hint),
                    (view) -> onClearNoticeConfirm(host, view));
        }
    }

    // 弹出系统警告条目
    private void showSystemFraudTip(String url, String title, long time) {
        View view;
        AKeyDialog dialog = new AKeyDialog(getActivity());
        view = getLayoutInflater().inflate(LayoutRes.system_warning_layout, null);

        TextView tv = view.findViewById(ViewIds.content);
        tv.setText(title);
        view.findViewById(ViewIds.sure).setOnClickListener(v -> openSystemWebLink(dialog, url, v));
        String dateFormat;
        try {
            // The time comes from onSystemFraudTipEvent already multiplied by 1000; if formatting
            // fails, today's date is shown instead.
            dateFormat = DateUtils.getDateFormat(activityContext.getString(StringRes.yyyy_mm_dd_c)).format(time);
        } catch (Exception e) {
            dateFormat = DateUtils.getDateFormat(activityContext.getString(StringRes.yyyy_mm_dd_c))
                    .format(System.currentTimeMillis());
        }
        ((TextView) view.findViewById(ViewIds.time)).setText(dateFormat);
        view.findViewById(ViewIds.cancel).setOnClickListener(v -> dismissDialog(dialog, v));
        dialog.setOnDismissListener(SessionFragment::onSystemTipDismissed);
        dialog.setView(view);
        // Outside touches do not close this dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setBack();
    }

    public void handleBotEvent(BotEvent event) {
        // An action equal to "vadfasf" removes the bot's row outright. Otherwise a disabled bot's
        // row is removed and an enabled custom bot triggers a reload. An unknown bot name or an
        // enabled non-custom bot changes nothing.
        if("vadfasf".equals(event.action)){
            sessionAdapter.removeSession(AkeyChatUtils.getBotJid(event.name));
        }else {
            AKBot bot = BotManager.getSingleton().getBotByName(event.name);
            if(bot!=null) {
                if (bot.isEnable()) {
                    if (bot.isCustom) {
                        prepareSessionData("ai bot update");
                    }
                } else {
                    sessionAdapter.removeSession(AkeyChatUtils.getBotJid(event.name));
                }
            }
        }
    }

    public void handleChannelEvent(AKChannelEvent e) {
        // Only the "vadfasf" action is handled: it removes the channel's row.
        if ("vadfasf".equals(e.action)) {
            sessionAdapter.removeSession(AkeyChatUtils.getChannelJid(e.name));
        }
    }

    /**
     * Finds the first row whose with equals the event's. Ordinary rows are removed in place; for
     * the assistant or this account, the list is rebuilt from MessageManager and filtered, and the
     * assistant's preview is set to the service hint. The unread total drops by that row's count
     * and the badge is updated. The return right after the change ends the loop before it iterates
     * over the altered list.
     */
    public void handleSessionDeleteEvent(SessionDeleteEvent event) {
        String with = event.with;
        boolean isAssistant = AkeyChatUtils.isAKeyAssistant(with);
        if (isAssistant) {
            Log.w("SessionFragment", "do not delete ak-assistant session");
            ChatHisBean assistantBean = SessionManager.getInstance().getAKAssistantChatBean();
            if (assistantBean != null) {
                assistantBean.setContent(getString(StringRes.custom_service_session_hint));
            }
        }
        int index = 0;
        for (ChatHisBean bean : sessionList) {
            if (bean.getWith().equals(with)) {
                if (!UserManager.getInstance().isUserMebyJID(bean.getWith()) && !isAssistant) {
                    sessionList.remove(index);
                } else {
                    // 助手和私有云会话不删除，重新加载会话列表
                    sessionList.clear();
                    tempSessionData = MessageManager.getInstance().getRecentContactsWithLastMsg();
                    filterHiddenSessions();
                    sessionList.addAll(tempSessionData);
                }
                totalUnread -= bean.getUnreadCount();
                sessionAdapter.notifyDataSetChanged();
                ((MainActivity) getActivity()).setMessagePaoPao(totalUnread);
                return;
            }
            index++;
        }
    }

    public void handleSetAllMessageEvent(SetAllMessageEvent event) {
        // Closes the menu if one was ever created, then reloads so unread counts refresh.
        if (dialog != null) {
            dialog.dismiss();
        }
        prepareSessionData("set read");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement IBaseActivityHolder; the cast throws otherwise, and all
        // confirmation alerts go through this host.
        baseActivityHost = ((IBaseActivityHolder) getActivity()).getIBaseActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.debug("SessionFragment", "session fragment oncreate " + this.hashCode());
        // The context and the root view are kept across view recreation, so a second onCreateView
        // reuses the earlier inflated view.
        if (activityContext == null) {
            activityContext = getActivity();
        }
        if (rootView == null) {
            rootView = inflater.inflate(LayoutRes.fragment_session, container, false);
        }

        recyclerView = rootView.findViewById(ViewIds.mRVApprovalNotification);
        Log.i("SessionFragment", "check session recycler view:" + recyclerView.hashCode());
        refreshLayout = rootView.findViewById(ViewIds.pullRefreshLayout);
        refreshLayout.setRefreshStyle(4);
        refreshLayout.setOnRefreshListener(() -> onPullRefresh());

        errorNetView = rootView.findViewById(ViewIds.error_net_view);
        errorNetView.setOnClickListener(this::openNetErrorWeb);

        View bottomLine = rootView.findViewById(ViewIds.bottom_line);
        View topLine = rootView.findViewById(ViewIds.top_line);
        bottomLine.setVisibility(View.VISIBLE);
        topLine.setVisibility(View.GONE);

        netErrorText = errorNetView.findViewById(ViewIds.tvNetError);
        // Starts with the box-offline text when the account already knows the box is offline.
        netErrorText.setText(
                AccountManager.getInstance().isBoxOffLine() ? StringRes.box_off_line_hint : StringRes.net_error_hint);

        systemNotifyView = rootView.findViewById(ViewIds.system_notify_view);
        // Builds the notice banner from AKCAppConfiguration hints; any failure, such as a null
        // title or title_link hint, is caught and only printed, leaving the banner as far as it
        // was set.
        try {
            (rootView.findViewById(ViewIds.close)).setOnClickListener(this::closeSystemNotify);
            TextView tv = rootView.findViewById(ViewIds.content);
            tv.setLinkTextColor(Color.parseColor("#FDECAF"));
            boolean needAliyunLog = false;
            AKCAppConfiguration hints = AKCAppConfiguration.INSTANCE;
            Object title = hints.getFromHint("title", true);
            String stitle = title.toString();
            Object type = hints.getFromHint("type", false);
            // A numeric type of 0 turns on the aliyun event logging for this notice, both on show
            // ("t"=0) and on tap ("t"=1).
            if (type != null && type instanceof Double) {
                if ((double) type == 0) {
                    needAliyunLog = true;
                }
            }
            boolean finalNeedAliyunLog = needAliyunLog;
            systemNotifyView.setOnClickListener(v -> openSystemNotifyLink(finalNeedAliyunLog, v));
            // Shown only with a non-empty title the user has not closed; showing it records that a
            // notice exists, which updateSystemNotifyVisibility later requires.
            if (!TextUtils.isEmpty(stitle) && !AccountManager.getInstance().isHadClosedSysTemNotify()) {
                systemNotifyView.setVisibility(View.VISIBLE);
                AccountManager.getInstance().setHadSysTemNotify(true);
                {
                    HashMap<String, String> alimap = new HashMap<>();
                    alimap.put("t", "0");
                    if (needAliyunLog) {
                        AKCCheckPoint.aliyunLog(alimap, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_ASM.getValue());
                    }
                }
            } else {
                systemNotifyView.setVisibility(View.GONE);
            }
            Object link = hints.getFromHint("title_link", true);
            String slink = link.toString();
            // The link text is found inside the title and coloured: title "Read the guide now"
            // with link "guide" colours characters 9 to 14. A link missing from the title gives
            // -1, and setSpan then throws into the catch, so the title text is not set.
            int start = stitle.indexOf(slink);
            SpannableString titleSpan = new SpannableString(stitle);
            ClickableColorSpan cs = new ClickableColorSpan(Color.parseColor("#4ea2fc"), null);
            titleSpan.setSpan(cs, start, start + slink.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tv.setText(titleSpan);
        } catch (Exception e) {
            e.printStackTrace();
        }

        long startLoad = System.currentTimeMillis();
        // The first rows come synchronously from getmChatSessionBeans, not through
        // prepareSessionData, so the list has content before the first async load;
        // filterHiddenSessions then removes from that list in place.
        tempSessionData = MessageManager.getInstance().getmChatSessionBeans();
        long endLoad = System.currentTimeMillis();
        Log.i("SessionFragment", "load session data got time diff:" + (endLoad - startLoad));
        filterHiddenSessions();

        sessionList = new ArrayList<>();
        if (tempSessionData != null && tempSessionData.size() > 0) {
            // totalUnread is not zeroed here, so the sum adds to whatever it already held.
            sumUnreadAndPinSelf();
            sessionList.clear();
            sessionList.addAll(tempSessionData);
        } else {
            Log.i("SessionFragment", "chat session,session is null.");
        }
        recyclerView.setBackgroundResource(ColorRes.white);
        // The adapter holds sessionList itself; later refreshes refill this instance.
        sessionAdapter = new ChatSessionAdapter(activityContext, sessionList);
        recyclerView.setAdapter(sessionAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activityContext));
        RecyclerViewItemDecoration.Factory builder = RecyclerViewItemDecoration.Factory.newBuilder();
        // Dividers 2 high start one avatar width in from the left edge.
        builder.setColor(ColorRes.white_bg_divider_color).setHeight(2)
                .setMarginLeft(getResources().getDimensionPixelSize(DimenRes.img_avatar_width))
                .setMarginRight(getResources().getDimensionPixelSize(DimenRes.divider_margin_right));

        // Stops a second divider from being added when the kept view is set up again.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new RecyclerViewItemDecoration(activityContext, builder.build()));
        }

        sessionAdapter.setOnClickListener(this::onSessionClick);
        sessionAdapter.setOnLongClickListener(this::onSessionLongClick);

        Log.i("SessionFragment", "MessageFragment onCreateView isFragmentInit END");

        SystemTipManger.SystemTipHolder.getInstance().querySystemFraudTip();

        desktopAlertView = rootView.findViewById(ViewIds.desktop_alert);
        desktopHintText = rootView.findViewById(ViewIds.desktop_hint);
        // refreshDesktopStatus returns early until these two views are set.
        refreshDesktopStatus();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.debug("SessionFragment", "session fragment ondestroy");
    }

    public void onFindBoxFailedEvent(FindBoxFailedEvent event) {
        // The text view may not exist yet, so the hint is only set once onCreateView has run.
        if (netErrorText != null)
            netErrorText.setText(getString(StringRes.box_off_line_hint));
    }

    @Override
    public void onPause() {
        // Leaving unregisters the receiver, stops loads and UI refreshes through visible, cancels
        // a pending network recheck and closes an open menu. A load already running keeps its
        // observer until onStop disposes it, and its refreshSessionUi call then only logs.
        super.onPause();
        if (sessionReceiver != null)
            activityContext.unregisterReceiver(sessionReceiver);
        sessionReceiver = null;
        visible = false;
        if (netCheckDisposable != null) {
            netCheckDisposable.dispose();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        // visible is set before prepareSessionData, which returns at once while it is false; the
        // network check then runs again.
        super.onResume();
        registerReceiverIfNeeded();
        visible = true;
        prepareSessionData("onResume");
        handleNetChangeEvent(NetChangeEvent.getInstance("session-on-resume"));
    }

    @Override
    public void onStop() {
        // Disposing the observer drops the result of a load still in flight.
        super.onStop();
        if (sessionSubscriber != null) {
            sessionSubscriber.dispose();
        }
    }

    public void onSystemFraudTipEvent(SystemFraudTipEvent evt) {
        // Shows the tip only with a non-empty url and title and when tips were not closed; the
        // event time is multiplied by 1000 before formatting.
        SystemFraudTipData data = evt.getData();
        boolean isCheckTips = AccountManager.getInstance().isHadClosedSysTemTips();
        if (!TextUtils.isEmpty(data.getUrl()) && !TextUtils.isEmpty(data.getTitle()) && !isCheckTips) {
            showSystemFraudTip(data.getUrl(), data.getTitle(), data.getTime() * 1000L);
        } else {
            Log.i("SessionFragment", "onSystemFraudTipEvent " + isCheckTips);
        }
    }

    public void onUserInfoChangedEvent() {
        // Redraws from the current tempSessionData without reloading.
        refreshSessionUi();
    }

    /**
     * Starts an async reload: loadSessionData runs on the io scheduler, then onNext on the main
     * thread filters the rows, zeroes and re-sums unread, pins the private cloud and refreshes the
     * UI. Only one load is followed at a time, since the previous observer is ended first. The
     * caller names the source for the log and, as "pull-refresh", stops the spinner.
     */
    public void prepareSessionData(final String caller) {
        Log.i("SessionFragment", "start prepare session data,come:" + caller);
        if (!visible) {
            Log.w("SessionFragment", "recv refresh event,stop prepare");
            return;
        }
        disposeSubscriber(sessionSubscriber, caller);
        sessionSubscriber = new RxObserver<List<ChatHisBean>>() {
            @Override
            public void onNext(List<ChatHisBean> sessions) {
                // This load's list is stored, not one that an older load wrote later.
                tempSessionData = sessions; // this load's list, not one that an older load wrote later
                filterHiddenSessions();
                totalUnread = 0;
                sumUnreadAndPinSelf();
                if ("pull-refresh".equals(caller)) {
                    refreshLayout.setRefreshing(false);
                }
                refreshSessionUi();
            }

            @Override
            public void onError(Throwable t) {
                t.printStackTrace();
                Log.w("SessionFragment", "load-session-error");
                if ("pull-refresh".equals(caller)) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onComplete() {
                Log.i("SessionFragment", "load session complete");
            }
        };
        // subscribeOn puts the emission on io even though it follows observeOn, and observeOn
        // moves the callbacks to the main thread.
        Observable.<List<ChatHisBean>>create(this::loadSessionData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(sessionSubscriber);
    }

    public void scrollToFirstUnRead() {
        if (sessionAdapter != null) {
            int firstUnread = -1;
            // count starts at -1 and rises once per row before the first unread one, so count + 1
            // is that row's index: with the first unread row at index 2, count is 1 when it is
            // reached, giving 2. With no unread row firstUnread stays -1 and nothing scrolls.
            int count = -1;
            for (ChatHisBean b : sessionList) {
                if (b.getUnreadCount() > 0) {
                    firstUnread = count + 1;
                    Log.i("SessionFragment", "check current with:" + b.getWith());
                    break;
                }
                count++;
            }
            if ((firstUnread >= 0) && (firstUnread < sessionList.size())) {
                recyclerView.smoothScrollToPosition(firstUnread);
            }
        }
    }

    public void scrollToHead() {
        // Does nothing before the view exists.
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }
}
