/*
 * Shows one stored notice, chosen by the "intent_notice_id" extra, and lets the user answer friend
 * and group requests. refresh() reloads the notice from NoticeManager by that id and sets the
 * title, time, avatar, click target, buttons or status text, and content. Friend answers wait for
 * a CheckNetTask result, then send presence subscriptions and update the notice status. Group
 * answers are posted as a GroupNoticeEvent carrying "allow" or "reject". While the screen is
 * resumed, the registered broadcasts are turned into a ClearNoticeEvent, whose subscriber calls
 * refresh(); a GroupRefreshEvent also refreshes group notices.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.Notice;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.AvatarManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.ReOperationManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.task.CheckNetTask;
import im.utils.AkeyChatUtils;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.event.ClearNoticeEvent;
import app.event.FriendEvent;
import app.event.GroupNoticeEvent;
import app.event.GroupRefreshEvent;
import event.ToastEventFactory;

import app.ids.ActionRes;
import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import res.StringRes;
import app.ids.ViewIds;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.packet.Presence;

/**
 * <p>
 * <b>NoticeDetailActivity</b> is the implementation of showing details of notification
 * to receives. It has a set of basic operations like displays details, accepts requests,
 * rejects requests and navigating to the sender's detail info.
 * </p>
 */
public class NoticeDetailActivity extends SwipeBackActivity {

    private static final String TAG = "NoticeDetailActivity";

    private ImageView avatarView;
    private TextView titleView;
    private TextView contentView;
    private TextView timeView;
    private Button acceptButton;
    private Button rejectButton;
    private TextView additionalView;

    private LinearLayout mainLayout;
    private LinearLayout additionalLayout;
    private LinearLayout buttonLayout;
    /**
     * Status line shown in place of the buttons once a request has been answered or is waiting;
     * refresh() switches between it and buttonLayout.
     */
    private TextView addedView;

    private TextView backTitleView = null;
    protected ProgressDialog progressDialog = null;
    /**
     * Created in init() and registered in onResume(), so it is non-null before onPause()
     * unregisters it.
     */
    private RefreshReceiver refreshReceiver = null;

    /**
     * The content of the notification.
     */
    private Notice notice;

    /**
     * Read from the launching intent before init(), because every refresh() looks the notice up
     * again by this id.
     */
    private String noticeId;
    /**
     * Shared by both buttons: a group accept or reject click within 1000 ms of the last one taken
     * is dropped, so a double tap posts only one GroupNoticeEvent.
     */
    private long lastClickTime;

    /**
     * Must run after setContentView so findViewById can resolve the views. backTitleView must be
     * bound before updateTitleStyle(), which sets its background, and refresh() comes last because
     * it writes into every bound view.
     */
    private void init(){
        refreshReceiver = new RefreshReceiver();
        backTitleView = (TextView) findViewById(ViewIds.tv_title_back);
        backTitleView.setOnClickListener(this::onBackClicked);

        avatarView = (ImageView) findViewById(ViewIds.iv_avatar);
        titleView = (TextView) findViewById(ViewIds.tv_name);
        contentView = (TextView) findViewById(ViewIds.tv_content);
        timeView = (TextView) findViewById(ViewIds.tv_time);
        mainLayout = (LinearLayout) findViewById(ViewIds.ll_main);
        additionalView = (TextView) findViewById(ViewIds.tv_additional);
        additionalLayout = (LinearLayout) findViewById(ViewIds.ll_additional);
        buttonLayout = (LinearLayout) findViewById(ViewIds.ll_button);
        acceptButton = (Button) findViewById(ViewIds.btn_accept);
        rejectButton = (Button) findViewById(ViewIds.btn_reject);
        addedView = (TextView) findViewById(ViewIds.tv_added);
        updateTitleStyle();
        refresh();
    }

    /**
     * Finishes an accepted friend request, as the queued retry. It sends subscribed, then
     * subscribe, reloads the contact and marks the notice "complete". A tip message is written
     * only if the user is then found in contacts. A send exception is printed and stops the
     * remaining steps, so the notice keeps its status.
     */
    private void completeFriendNotice(Notice notice) {
        String userName = notice.getWith();
        try {
            UserManager.getInstance().sendSubscribe(Presence.Type.subscribed, userName);
            UserManager.getInstance().sendSubscribe(Presence.Type.subscribe, userName);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        UserManager.getInstance().loadAndUpdateContacter(userName);
        NoticeManager.getInstance().updateStatusById(notice.getId(), "complete");
        User u = UserManager.getInstance().getUserIncontacters(userName);
        if (u == null) {
            Log.w(TAG, "user in null don not generate notice msg");
            return;
        }
        AKApplication app = (AKApplication) this.getApplication();
        // The application's time value is used as the chat id of the generated tip message.
        long chatid = app.getRightTime();
        // The tip text is built from two string resources placed around the contact's display
        // name.
        String content = context.getString(StringRes.you_had_add_x) + u.getDisplayName() + context.getString(StringRes.x_as_your_friend);
        MessageManager.getInstance().generateOneTipsMessage(notice.getWith(), notice.getWith(), "single", "recv_message", chatid, content, false);
        Log.i(TAG, "start chat aty");

    }

    /**
     * Types not listed here, such as "group_request_notify_2", fall through and return null, so
     * the content view is given null text. Two kicked-type values share the same resource.
     */
    private String getNoticeContent(Notice notice) {
        // figure out the content of the notification to display by type.
        String result = null;
        String type = notice.getType();
        if (type == null) {
            result = context.getString(StringRes.known_notice);
        } else if (type.equals("add_friend_notify")) {
            result = context.getString(StringRes.notice_content_add_request);
        } else if (type.equals("acc_friend_notify")) {
            result = context.getString(StringRes.notice_content_accept_request);
        } else if (type.equals("group_created_notify")) {
            result = context.getString(StringRes.notice_content_create_group);
        } else if (type.equals("destroy_group_notify")) {
            result = context.getString(StringRes.notice_content_destroy_group);
        } else if (type.equals("group_destroyed_notify")) {
            result = context.getString(StringRes.notice_content_group_destroyed);
        } else if (type.equals("group_destroyed_rv_fr_notify")) {
            result = context.getString(StringRes.notice_content_group_kicked_rv_fr);
        } else if (type.equals("group_destroyed_rv_fr_notify_2")) {
            result = context.getString(StringRes.notice_content_group_kicked_rv_fr_2);
        } else if (type.equals("group_destroyed_quit_notify")) {
            result = context.getString(StringRes.notice_content_group_quit_destroyed);
        } else if (type.equals("group_invited_notify")) {
            result = context.getString(StringRes.notice_content_group_invited);
        } else if (type.equals("group_kicked_notify")) {
            result = context.getString(StringRes.notice_content_group_kicked);
        } else if (type.equals("group_kicked_rv_fr_notify")) {
            result = context.getString(StringRes.notice_content_group_kicked_rv_fr);
        } else if (type.equals("group_quit_notify")) {
            result = context.getString(StringRes.notice_content_quit_group);
        } else if (type.equals("group_request_notify_1")) {
            result = context.getString(StringRes.notice_content_group_requested);
        }
        return result;
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Any type without "friend" is handled as a group notice, but only if it contains "group": for
     * example "group_request_notify_2" posts an "allow" event, while a null type does nothing.
     * Only friend types go on to the connection check and the network task.
     */
    private void onAcceptClicked(View view) {
        String type = notice.getType();
        if (type == null || !type.contains("friend")) {
            if (type != null && type.contains("group") && (System.currentTimeMillis() - lastClickTime >1000)) {
                lastClickTime = System.currentTimeMillis();
                Log.i(TAG, "click accpet btn");
                EventBusUtils.sendEvent(new GroupNoticeEvent(notice, "allow"));
            }
            return;
        }
        // With no usable XMPP connection the user gets a toast at once and no network task is
        // started.
        if (!XMPPConnectionManager.ConnectionHolder.getInstance().isEffective()) {
            Toast.makeText(context, getString(StringRes.add_new_user_failure), Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d(TAG, "accept the request of user " + notice.getWith());

        // CheckNetTask runs off the main thread; its Boolean result arrives in onPostExecute,
        // where the rest of the work happens.
        new CheckNetTask(context) {

            @Override
            protected void onPostExecute(Boolean b) {

                // b is the CheckNetTask result. On success, "subscribed" grants the sender's
                // request and "subscribe" asks for the reverse subscription, so the roster link
                // runs both ways. A failed send is printed and the notice keeps its status.
                if (b) {
                    try {
                        UserManager.getInstance().sendSubscribe(Presence.Type.subscribed, notice.getWith());
                        UserManager.getInstance().sendSubscribe(Presence.Type.subscribe, notice.getWith());
                        NoticeManager nm = NoticeManager.getInstance();
                        nm.updateStatusById(notice.getId(), "complete");
                        nm.clearRosterMessageNotify();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // When the network check fails, the accept is queued with ReOperationManager,
                    // so completeFriendNotice runs later instead of being lost.
                    Log.i(TAG, "net err");
                    // retry later
                    ReOperationManager.getIntance().addToReOperationList(this::retry);
                    String text = NoticeDetailActivity.this.context.getString(StringRes.net_err_while_lateradd);
                    Toast.makeText(NoticeDetailActivity.this.context, text, Toast.LENGTH_LONG).show();
                }

                // Runs after both outcomes, so the buttons or status line match whatever status
                // the notice now has in NoticeManager.
                refresh();
            }

            // Reads the activity's notice field when the retry runs, not when it is queued.
            private void retry() {
                completeFriendNotice(notice);
            }
        }.execute();

    }

    /**
     * Friend rejections send only "unsubscribed", and a network failure here is just logged, with
     * nothing queued for a retry.
     */
    private void onRejectClicked(View view) {
        // do the reverse as in 'onAcceptClicked'
        String type = notice.getType();

        if (type == null || !type.contains("friend")) {
            if (type != null && type.contains("group") && (System.currentTimeMillis() - lastClickTime >1000)) {
                lastClickTime = System.currentTimeMillis();
                Log.i(TAG, "click reject btn");
                EventBusUtils.sendEvent(new GroupNoticeEvent(notice, "reject"));
            }
            return;
        }
        // This path reports a lost connection through a toast event on the bus, not through a
        // direct Toast.
        if (!XMPPConnectionManager.ConnectionHolder.getInstance().isEffective()) {
            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes
                    .add_new_user_failure));
            return;
        }
        Log.d(TAG, "reject the request of user " + notice.getWith());

        new CheckNetTask(context) {

            @Override
            protected void onPostExecute(Boolean b) {

                if (b) {
                    try {
                        // A failed send is printed but does not stop the steps below, so the
                        // notice is still marked rejected.
                        UserManager.getInstance().sendSubscribe(Presence.Type.unsubscribed, notice.getWith());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    NoticeManager nm = NoticeManager.getInstance();
                    // This is the same status value that refresh() tests for when it shows the
                    // "rejected" text.
                    nm.updateStatusById(notice.getId(), "UkVKRUNU");
                    nm.clearRosterMessageNotify();
                    // The ClearNoticeEvent subscriber calls refresh(), which redraws the screen
                    // with the new status.
                    EventBusUtils.sendEvent(new ClearNoticeEvent());
                } else {
                    Log.i(TAG, "net err");

                }

            }
        }.execute();

    }

    /**
     * Attached as the main layout's click handler only for notice types containing "friend".
     */
    private void onUserInfoClicked(View view) {
        if (notice == null) {
            return;
        }
        AkeyChatUtils.startUserInfoActivity(this, notice.getWith());
    }

    /**
     * Group notices carry the group name in getWith(). Members open GroupInfoActivity with the
     * full name. Non-members start a server query and open GroupPreviewActivity, and both receive
     * the part before "@": for example "abc@x" becomes "abc".
     */
    private void onGroupClicked(View view) {
        String group = notice.getWith();
        if (group == null) {
            return;
        }

        String selfInfo = AppConfigManager.getInstance().getUsername();
        // 判断是否是群成员
        boolean isGroupMember = GroupManager.getInstance().isMemberInGroupByName(selfInfo, group);
        if (isGroupMember) {
            Intent intent = new Intent(this, GroupInfoActivity.class);
            intent.putExtra("aim_group", notice.getWith());
            startActivity(intent);
        } else {
            GroupManager.getInstance().queryStrangeGroupFromServer(group.split("@")[0]);

            Intent intent = new Intent(NoticeDetailActivity.this, GroupPreviewActivity.class);
            intent.putExtra("aim_group", group.split("@")[0]);
            startActivity(intent);
        }
    }

    /**
     * The header and back-button colours depend on whether the security mode reads
     * "running_switch_on".
     */
    private void updateTitleStyle() {
        View v = findViewById(ViewIds.main_head);
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            v.setBackgroundColor(getResources().getColor(ColorRes.sec_title_unpress));
            backTitleView.setBackgroundResource(DrawableRes.sec_title_selector);
        } else {
            v.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
            backTitleView.setBackgroundResource(DrawableRes.unsec_title_selector);
        }
    }

    /**
     * <p>
     * refreshes the presentation of the incoming notification
     * according to its attributes like avatar, status, type,
     * content and so on.
     * </p>
     */
    private void refresh() {
        // If the id no longer matches a stored notice, the method returns and every view keeps
        // whatever it showed before.
        notice = NoticeManager.getInstance().getNoticeById(noticeId);
        if (notice == null) {
            Log.w(TAG, "mNotice is null");
            return;
        }

        // 1.title
        titleView.setText(notice.getTitle());

        // 2.time
        timeView.setText(notice.getTime().substring(5, notice.getTime().lastIndexOf(":")));

        // The type decides the avatar kind, the back title and the main-layout click handler. A
        // type containing neither "friend" nor "group" sets none of them.
        String type = notice.getType();
        // 3.avatar
        if (type != null && type.contains("friend")) {
            backTitleView.setText(StringUtils.getStrByResId(StringRes.friend_notify));
            // The avatar lookup uses only the part of getWith() before "@".
            AvatarManager.getInstance().displayAvatar("single", notice.getAvatarUrl(), avatarView, notice.getWith().split("@")[0]);
            mainLayout.setOnClickListener(this::onUserInfoClicked);
        } else if (type != null && type.contains("group")) {
            backTitleView.setText(StringUtils.getStrByResId(StringRes.group_notify));
            AvatarManager.getInstance().displayAvatar("group", notice.getAvatarUrl(), avatarView, notice.getWith().split("@")[0]);
            mainLayout.setOnClickListener(this::onGroupClicked);
        }

        // 4.accept & reject
        if (type == null || type.length() == 0
                || type.equals("add_friend_notify")
                || type.equals("acc_friend_notify")
                || type.equals("be_delete_friend_notify")
                || type.equals("delete_friend_notify")) {
            // 4.1 add request
            String status = notice.getStatus();
            // Only a pending "add_request" shows the buttons. acceptListener and rejectListener
            // are field initializers, so they already exist when onCreate reaches this point.
            if ("add_request".equals(status)) {
                addedView.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);
                acceptButton.setOnClickListener(acceptListener);
                rejectButton.setOnClickListener(rejectListener);
            } else if ("UkVKRUNU".equals(status)
                    || "UkVKRUNUED".equals(status)) {
                addedView.setText(StringRes.you_have_rejected_the_request);
                addedView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            }
            // 4.2 wait for accept
            else if ("wait_accept".equals(status)) {
                // Here the two buttons are hidden one by one and buttonLayout keeps its
                // visibility.
                acceptButton.setVisibility(Button.GONE);
                rejectButton.setVisibility(Button.GONE);
                addedView.setText(StringRes.wait_verification);
                addedView.setVisibility(View.VISIBLE);
            }
            // 4.3 both delete_friend_notify
            else if ("be_delete_friend_notify".equals(notice.getType())
                    || "delete_friend_notify".equals(notice.getType())) {
                addedView.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.GONE);
            }
            // 4.4 accepted
            else {
                // Every other status, for example "complete", is shown as accepted.
                Log.i(TAG, "已同意:" + notice.getWith());
                String text = context.getResources().getString(StringRes.you_have_accepted_the_request);
                addedView.setText(text);
                addedView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            }
        }

        // 5.group
        else if ("group_request_notify_1".equals(type)) {
            String status = notice.getStatus();
            // An unknown status for this type leaves the status line and buttons as they were
            // before.
            if ("wait_reply".equals(status)) {
                addedView.setText(StringRes.wait_verification);
                addedView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            } else if ("allow_join_group_1".equals(status)) {
                addedView.setText(StringRes.your_request_has_been_accepted);
                addedView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            } else if ("reject_join_group_1".equals(status)) {
                addedView.setText(StringRes.your_request_has_been_rejected);
                addedView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            }
        } else if ("group_request_notify_2".equals(type)) {
            String status = notice.getStatus();
            // In the "wait_handle" status the buttons go through the group branch of the click
            // handlers and post a GroupNoticeEvent.
            if ("wait_handle".equals(status)) {
                addedView.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);
                acceptButton.setOnClickListener(acceptListener);
                rejectButton.setOnClickListener(rejectListener);
            } else if ("allow_join_group_2".equals(status)) {
                addedView.setText(StringRes.you_have_accepted_the_request);
                addedView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            } else if ("reject_join_group_2".equals(status)) {
                addedView.setText(StringRes.you_have_rejected_the_request);
                addedView.setVisibility(View.VISIBLE);
                buttonLayout.setVisibility(View.GONE);
            }
        } else {
            // Types handled by no branch above show neither a status line nor buttons.
            addedView.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.GONE);
        }

        // 6.content
        String content = getNoticeContent(notice);
        contentView.setText(content);

        String mAdContent = notice.getContent();
        // The extra block appears only when the notice has non-empty content of its own.
        if (mAdContent != null && mAdContent.length() != 0) {
            additionalLayout.setVisibility(View.VISIBLE);
            // 6.additional content
            additionalView.setText(notice.getContent());
        } else {
            additionalLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Android framework needs window features requested before any content is added, so
        // this call comes before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.notice_detail_layout);
        // Registered here and unregistered in onDestroy, so the bus events arrive for the whole
        // life of the activity.
        EventBusUtils.register(this);
        Intent intent = getIntent();
        noticeId = intent.getStringExtra("intent_notice_id");
        init();
    }


    @Override
    protected void onDestroy() {
        EventBusUtils.unregister(this);
        super.onDestroy();
    }

    /**
     * The change applies only to a friend notice from the same sender that is still in
     * "add_request". Only the in-memory status is set, and no refresh() is called here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FriendEvent evt) {
        if (notice == null) {
            return;
        }
        String type = notice.getType();
        if (type != null && type.contains("friend")) {
            String with = evt.getWith();
            if (TextUtils.isEmpty(with)) {
                Log.w(TAG, "with is empty");
                return;
            }
            if (notice != null) {
                if (with.equals(notice.getWith())) {
                    if ("add_request".equals(notice.getStatus())) {
                        notice.setStatus("complete");
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume, so broadcasts reach this screen only while it
        // is in the foreground.
        if (refreshReceiver != null) {
            context.unregisterReceiver(refreshReceiver);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register the broadcasts that refresh this notice.
        IntentFilter intentFilter = new IntentFilter();
        // Each of these four actions ends up as the same refresh, through RefreshReceiver.
        intentFilter.addAction(ActionRes.ACTION_CONTACTER_CHANGED);
        intentFilter.addAction(ActionRes.ACTION_NOTICE_CHANGED);
        intentFilter.addAction(ActionRes.ACTION_GROUP_CHANGED);
        intentFilter.addAction(ActionRes.ACTION_ROSTER_CHANGED);
        context.registerReceiver(refreshReceiver, intentFilter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupRefreshEvent event) {
        if (notice == null) {
            return;
        }
        String type = notice.getType();
        // Group changes redraw the screen only when the notice shown is a group notice.
        if (type != null && type.contains("group")) {
            refresh();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ClearNoticeEvent event) {
        // Posted both by RefreshReceiver and after a friend rejection. It always reloads the
        // notice.
        refresh();
    }

    /**
     * Field initializers run during construction, before onCreate, so refresh() can attach these
     * listeners directly.
     */
    private View.OnClickListener acceptListener = this::onAcceptClicked;
    private View.OnClickListener rejectListener = this::onRejectClicked;

    /**
     * Posts a ClearNoticeEvent for every broadcast it receives, and the main-thread subscriber
     * then runs refresh().
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            EventBusUtils.sendEvent(new ClearNoticeEvent());
        }
    }
}
