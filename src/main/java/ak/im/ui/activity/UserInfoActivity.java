/*
 * Shows the profile screen for the account named by the "aim_user" intent extra, in one of three
 * modes: the signed-in account, a contact, or anyone else. The mode decides which fields, buttons
 * and actions appear. init resolves the mode and the User, binds views and click handlers, binds
 * AKCoreService and registers a finish receiver. refreshUserViews and the smaller refresh methods
 * then fill the views from the shared user, mode and role fields; they are re-run by a Handler
 * message, by broadcasts received while the screen is resumed, and by EventBus events. Button
 * handlers start chats, calls, phone, SMS and clipboard actions, remark editing and friend
 * requests, and results come back through onActivityResult; onDestroy undoes what onCreate and
 * init registered.
 */
package ak.im.ui.activity;

import adapter.GroupAdapter;
import adapter.LabelAdapter;

import aidl.ConnectionService;

import ak.im.module.Notice;
import ak.im.module.Role;
import ak.im.module.UnStableCallInfo;
import ak.im.module.User;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import app.task.AddNickNameTask;
import im.utils.AkeyChatUtils;
import im.utils.CallHelper;
import im.utils.ClickUtils;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ids.ActionRes;
import app.ids.AppContextHolder;
import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import app.StringRes;
import app.ids.ViewIds;

import com.asim.protobuf.Akeychat;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.jakewharton.rxbinding2.view.RxView;

import app.event.ActivityCreatedEvent;
import app.event.ForbiddenEvent;
import app.event.QueryStrangerEvent;
import app.event.RefreshEvent;
import app.event.RefreshPhoneEvent;
import app.event.RoleChangedEvent;
import app.event.UserRemovedEvent;
import app.event.UserUpdateEvent;

import flavor.FlavorUtils;

import app.presenter.UserInfoPresenter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import app.xmpp.iq.UserBasicIQ;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import app.rx.RxObserver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.pjsua2.app.VoIpManager;


import app.view.IUserInfoView;

/**
 * Implements IUserInfoView so that UserInfoPresenter can reach this activity, its IBaseActivity
 * and the current user through getActivity, getIBase and getmUser.
 */
public class UserInfoActivity extends SwipeBackActivity implements IUserInfoView {
    private static final String TAG = UserInfoActivity.class.getSimpleName();
    private UserInfoPresenter presenter;
    /**
     * Set once per init: 2 when the jid's user name equals the signed-in account, 0 when it is in
     * the contacts, otherwise defaultMode; the refresh methods branch on it to choose layouts and
     * buttons.
     */
    private int     mode          = 0;
    private User    user          = null;
    /**
     * Read from the "aim_user" extra in init; the receivers, the voip and add-user flows and the
     * stranger query all compare against or send this value.
     */
    private String  jid           = null;
    private Notice  notice        = null;
    /**
     * Read from the "group_name_key" extra and passed to the presenter when stranger details are
     * queried in onEventAsync.
     */
    private String  groupName     = null;
    /**
     * Filled asynchronously once the bind started in init connects; it is handed to
     * createUnstableChat, so a click that comes before the connection passes null.
     */
    protected ConnectionService coreService     = null;
    protected boolean           coreBound       = false;
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.i(TAG, "connect asimcoreservice  OK");
            // Turns the raw binder into the AIDL proxy that createUnstableChat later uses.
            coreService = ConnectionService.Stub.asInterface(binder);
            coreBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            coreService = null;
        }
    };
    /**
     * Becomes true only after init has registered finishReceiver; onDestroy checks it, so an init
     * that finished early (empty jid or no user) skips the dispose, unbind and unregister calls
     * for things that were never set up.
     */
    private boolean    receiverRegistered = false;
    private ImageView  avatarImage;
    private LinearLayout labelContainer;
    private LabelAdapter labelAdapter;
    private RecyclerView labelRecycler;
    private LinearLayout labelLayout;
    private TextView  nicknameText;
    private TextView  remarkNicknameText;
    private View      headLayout;
    private ImageView  sexIcon;
    private ImageView  authImage;
    private ImageView  modIcon;
    private ImageView identificationImage;
    private TextView identificationText;
    private TextView  locationText;
    private TextView cellphoneText;
    private ImageView  otherOptImage;
    private TextView serverIdText;
    private LinearLayout serverLayout;
    private LinearLayout boxLayout;
    private TextView boxIdText;
    private Button    chatButton;
    private Button    videoCallButton;
    private View  bottomView;
    private Button    addUserButton;
    private LinearLayout friendOperLayout;
    private Button    unstableButton;
    private Button    voipButton;
    private Button unstableGrayButton;
    private TextView  accountStatusText;
    private TextView titleText;
    /**
     * Role of the shown user, loaded from RoleManager by role id, or replaced by the presenter's
     * result after a stranger query; it drives the identification badge and presenter.chatByRole.
     */
    private Role role;
    private TextView signatureText;
    private LinearLayout remarkLayout;
    private LinearLayout addressLayout;
    private RecyclerView orgDepRecycler;
    private GroupAdapter groupAdapter;
    private RelativeLayout phoneLayout;
    private RelativeLayout emailLayout;
    private TextView emailText;
    private TextView orgText;
    private LinearLayout orgLayout;
    private TextView asimIdText;
    private LinearLayout asimIdLayout;
    /**
     * 进入用户信息界面的模式，默认为非通讯录用户
     *  0 - 通讯录  1 - 非通讯录的一般用户  2 - 自己
     */
    private final int defaultMode = 1;

    boolean refreshing = false;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (1 == message.what) {
                refreshing = true;
                refreshUserViews();
                refreshing = false;
            }
        }
    };
    /**
     * Registered in init and unregistered in onDestroy, so it stays active even while the screen
     * is paused; it closes the screen only when the broadcast's "aim_user" equals this screen's
     * jid.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ActionRes.i.equals(action)) {
                String aimUser = intent.getStringExtra("aim_user");
                if (aimUser.equals(jid)) {
                    finish();
                }
            }
        }
    };
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts that arrive while the
     * screen is paused are not handled here.
     */
    private BroadcastReceiver userUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ActionRes.j.equals(action)) {
                String jid = intent.getStringExtra("aim_user");
                Log.d(TAG, "modify user key,jid:" + jid);
                // The local jid comes from the broadcast and hides the field; the fresh User is
                // looked up in the contacts under that jid.
                User newUser = UserManager.getInstance().getUserIncontacters(jid);
                if (null == newUser || null == user) {
                    Log.w(TAG, "receive some broadcast action,user is null,so return");
                    return;
                }
                // The field is replaced only when the broadcast is about the same account name;
                // for any other account the current user is kept, yet all the views below are
                // still redrawn from it.
                if (newUser.getName().equals(user.getName())) {
                    user = newUser;
                    Log.i(TAG, "update user info: " + newUser.getName());
                } else {
                    Log.i(TAG, "update other user info: " + newUser.getName());
                }
                refreshUserViews();
                refreshSecurityButtons();
                showAvatar(user);
                refreshPhoneText();
            }
            else if (ActionRes.T.equals(action)) {
                // A call-status broadcast closes the screen only when its call info reports the
                // state "callstate_destroy"; a missing info extra is ignored.
                UnStableCallInfo info = intent.getParcelableExtra(UnStableChatStatusReceiver.EXTRA_CALL_INFO);
                if (info == null) {
                    return;
                }
                if (info.getState().equals("callstate_destroy")) {
                    finish();
                }
            }
        }
    };
    /**
     * One observer is shared by the unstable and gray unstable buttons; init disposes the previous
     * one before it builds a new one, and onDestroy disposes the last.
     */
    private RxObserver clickObserver;
    /**
     * Shows the account-status text when the user's account status equals the CANCELEDUSER enum
     * name, and for a stranger (mode 1) also hides the add button; the not-canceled branch hides
     * only the status text and leaves the add button as it was.
     */
    private void refreshCanceledStatus() {
        if (Akeychat.UserStatusType.CANCELEDUSER.name().equals(user.getAccountStatus())) {
            accountStatusText.setVisibility(View.VISIBLE);
            if (mode == 1) {
                addUserButton.setVisibility(View.GONE);
            }
        }
        else{
            accountStatusText.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a subscription request carrying the user's display name and the optional tips text,
     * then toasts success; any exception from the request becomes the failure toast instead.
     */
    private void addFriendWithTips(String tips, boolean isVerify) {
        try {
            Log.i(TAG, "adduser tips:" + tips);
            UserManager.getInstance().createSubscriber(jid, user.getDisplayName(), tips);
            getIBaseActivity().showToast(getResources().getString(StringRes.add_new_user));
        } catch (Exception e) {
            e.printStackTrace();
            getIBaseActivity().showToast(getResources().getString(StringRes.add_new_user_failure));
        }
    }

    /**
     * Only the first click in each 200 ms window is handled; the text is read from textView when
     * the click happens, so it copies whatever the view shows at that moment.
     */
    private void bindCopyOnClick(View clickView, TextView textView) {
        RxView.clicks(clickView)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .subscribe(new RxObserver<Object>() {
                    @Override
                    public void onNext(@NonNull Object o) {
                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("Label", textView.getText()));
                        getIBaseActivity().showToast(getString(StringRes.copy_to_clipboard));
                    }
                });
    }

    /**
     * Three outcomes: no user only logs; a null or empty label list hides the recycler and shows
     * the "unset" text; a non-empty list shows the recycler and hands the labels to the adapter.
     */
    private void refreshLabels() {
        if (user == null) {
            Log.e(TAG, "user label is not set mUser == null");
            return;
        }
        TextView unSetLabel = findViewById(ViewIds.tv_labels_unset);
        if (user.getLabelArray() == null) {
            labelRecycler.setVisibility(View.GONE);
            unSetLabel.setVisibility(View.VISIBLE);
            Log.w(TAG, "mUser.getLabelArray() == null ");
            return;
        }
        if (!user.getLabelArray().isEmpty()) {
            labelRecycler.setVisibility(View.VISIBLE);
            unSetLabel.setVisibility(View.GONE);
            labelAdapter.addData(user.getLabelArray());
        } else {
            labelRecycler.setVisibility(View.GONE);
            unSetLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A FlexboxLayoutManager with WRAP lets the labels flow onto further lines instead of
     * scrolling in one row.
     */
    private void initLabelList(){
        labelLayout = findViewById(ViewIds.ll_label_layout);
        labelRecycler = findViewById(ViewIds.rv_labels);
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        labelRecycler.setLayoutManager(flexboxLayoutManager);
        labelAdapter = new LabelAdapter(this,false);
        labelRecycler.setAdapter(labelAdapter);

    }

    /**
     * Sets the inherited doNotRefreshTitle flag and wires the translucent title bar's back, title
     * and more views; it runs before the empty-jid check in init, so titleText exists by the time
     * the mode branches set it.
     */
    private void initTitleClicks() {
        doNotRefreshTitle = true;
        ImageView leftView = findViewById(ViewIds.iv_back_translucent);
        leftView.setOnClickListener(this::onBackClick);

        titleText = findViewById(ViewIds.tv_title_main_translucent);
        titleText.setOnClickListener(this::onTitleClick);

        otherOptImage = findViewById(ViewIds.iv_other_opt_translucent);
        otherOptImage.setOnClickListener(this::onMoreClick);
    }

    /**
     * Video is offered only when the VoIP manager reports both MCU video support and a three-tee
     * video server.
     */
    private boolean isVideoSupported(){
        return VoIpManager.getInstance().isSupportVideoMcu() && VoIpManager.getInstance().isThreeTeeVideoServer();
    }

    /**
     * The phone popup needs the system-level switch on, and then either the user-level control
     * off, or the control on with this user allowing their number; with the system switch off, a
     * click does nothing.
     */
    private void onPhoneNumberClick(View view) {
        if (AccountManager.getInstance().isShowNumberToFriendBySystem()) {
            if (AccountManager.getInstance().isAllowShowNumberToFriendByUser())
            {
                if(user.isShowPhoneNumber()){
                    popupWindow();
                }
            }
            else
            {
                popupWindow();
            }
        }
    }

    private void onChatClick(View view){
        startChat(jid);
    }

    private void onVideoCallClick(View view){
        AkeyChatUtils.prepareAVCall(this,user.getName(),true,true);
    }

    private void onDismissDialogClick(View view) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Picks one of three actions. A name with a '#' and text after it shows an alert with the part
     * after the first '#' ("a#b" gives "b"). The assistant or the signed-in account opens
     * WebViewActivity with a fixed purpose extra. Anyone else goes through the permission check
     * and then a call, with fast double clicks ignored.
     */
    private void onVoipClick(View view) {
        if (user == null) {
            return;
        }
        if (user.getName().contains("#") && user.getName().split("#").length > 1) {
            String serverId = user.getName().split("#")[1];
            getIBaseActivity().showAlertDialog(getString(StringRes.box_content_21, serverId),
                    getString(StringRes.submit), this::onDismissDialogClick, true);
        }
        else if (AkeyChatUtils.isAKeyAssistant(jid) || UserManager.getInstance().isUserMebyJID(jid)) {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("purpose", "0a9605c6e4f5d5b4");
            startActivity(intent);
        } else {
                if(!ClickUtils.isFastDoubleClick())
                    checkPermissionThenCall(view);
        }
    }

    /**
     * Runs on the io scheduler from onAddUserClick. Names that contain the splicer use the bulk
     * stranger lookup, others a single UserBasicIQ query; it returns the number of users found, 0
     * when the result is null or empty, and lets exceptions reach the observer's onError.
     */
    private static Integer queryStrangerCount(String hostName) throws Exception{
        if (StringUtils.isContainsSplicer(hostName)) {
            HashMap<String,User> map =
                    UserManager.getInstance().getStrangerFromServer(hostName);
            if(null != map && map.size()>0){
                return map.size();
            }else{
                return 0;
            }
        }
        UserBasicIQ userBasicIQ = UserManager.getInstance().getAStrangerFromServer(hostName);
        if (null != userBasicIQ && null != userBasicIQ.getmQueryedUsers()) {
            Log.d(TAG, "the user size is :" + userBasicIQ.getmQueryedUsers().size());
            return userBasicIQ.getmQueryedUsers().size();
        }
        return 0;
    }

    /**
     * The condition skips the query only when the user is both a friend and the signed-in account.
     * Otherwise the server lookup runs off the main thread and its count picks the outcome: more
     * than 0 hands the role to the presenter and opens a chat if the user is already a friend,
     * while 0 toasts that the account was logged out; network errors toast a failure.
     */
    private void onAddUserClick(View view) {
        if(!UserManager.getInstance().isMyFriend(user.getJID()) || !UserManager.getInstance().isUserMebyJID(user.getJID()))
        {
            Observable.just(StringUtils.getUserNameByJid(jid))
                    .map(hostName-> queryStrangerCount(hostName))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RxObserver<Integer>() {
                        @Override
                        public void onError(Throwable e) {
                            getIBaseActivity().showToast(getString(StringRes.net_err_op_failed));
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(Integer integer) {
                            if(integer > 0){
                                Log.d(TAG, "the stranger is exits");
                                presenter.chatByRole(role,getIBaseActivity());
                                if (UserManager.getInstance().isMyFriend(user.getJID())) {
                                    startChat(user.getJID());
                                }
                            }else{
                                Log.d(TAG, "the stranger is empty");
                                getIBaseActivity().showToast(getString(StringRes.the_account_was_logout));
                            }
                        }
                    });
        }
    }

    /**
     * Builds an ImageActivity intent carrying the full-size avatar URL resolved by
     * GlideImageManager, plus the group name extra when there is one; an empty URL gives the
     * "avatar not set" toast instead.
     */
    private void onAvatarClick(View view) {
        Intent intent = new Intent();
        User tempUser = user;
        String imageUrl = GlideImageManager.getInstance().getRealUrl(tempUser.getHeadImgOrignal());
        if (tempUser != null) {
            intent.putExtra("image_uri", imageUrl);
            final String groupName = getIntent().getStringExtra("group_name_key");
            if (groupName != null) {
                intent.putExtra("group_name_key", groupName);
            }
            if (jid == null || tempUser == null || TextUtils.isEmpty(imageUrl)) {
                getIBaseActivity().showToast(getString(StringRes.not_set_avatar));
            } else {
                intent.setClass(context, ImageActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Request code 8 and the "nicknameremark" extra pair with case 8 in onActivityResult; a
     * missing remark is sent as an empty string, so the editor never gets null.
     */
    private void onRemarkClick(View view) {
        Intent intent = new Intent();
        intent.setClass(context, UserInfoModActivity.class);            // 跳转到修改界面
        if (user != null) {
            intent.putExtra("from_name", user.getName());
        }
        intent.putExtra("mod_type", 8);
        String nicknameremark = user.getRemarkNickName() == null ? "" : user.getRemarkNickName();
        intent.putExtra("nicknameremark", nicknameremark);
        startActivityForResult(intent, 8);
    }

    /**
     * The lookup is skipped for jids that contain "customerservice"; message 1 is sent in every
     * case, so the handler redraws the views either way.
     */
    private void loadUser() {
        if (jid == null || !jid.contains("customerservice"))
            user = UserManager.getInstance().getUserByName(StringUtils.getUserNameByJid(jid), true);
        handler.sendEmptyMessage(1);
    }

    private void onBackClick(View view) {
        finish();
    }
    private void onTitleClick(View view) {
        finish();
    }
    private void onMoreClick(View view) {
        Intent intent = new Intent();
        intent.putExtra("aim_user", jid);
        intent.setClass(this, MoreUserInfoActivity.class);
        startActivity(intent);
    }

    /**
     * Returns Unit because it is the Kotlin callback given to checkBackendPermission. When
     * permission was granted it first dismisses the AKeyDialog stored in the view's tag; then it
     * places the call through CallHelper with mode 1.
     */
    private Unit callUser(View view, Boolean granted){
        if (granted)
            ((AKeyDialog) view.getTag(ViewIds.tv_approval_key)).dismiss();
        new CallHelper(getIBaseActivity(), user, 1).makeCall();
        return null;
    }

    /**
     * Each popup action dismisses the full-window dialog before it acts, so the popup never stays
     * over the dialer, SMS screen or toast.
     */
    private void onCallPhoneClick(View view) {
        getIBaseActivity().dismissFullWindowDialog();
        AkeyChatUtils.startCallPhone(getIBaseActivity(), user.getPhone());
    }

    private void onCopyPhoneClick(View view) {
        getIBaseActivity().dismissFullWindowDialog();
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Copies the displayed text rather than the raw phone, so for a contact with a contact
        // name the clipboard gets "<phone> (<name>)", as built in refreshPhoneText.
        clipboardManager.setPrimaryClip(ClipData.newPlainText("Label", cellphoneText.getText()));
        getIBaseActivity().showToast(getString(StringRes.copy_to_clipboard));
    }

    private void onSendSmsClick(View view) {
        getIBaseActivity().dismissFullWindowDialog();
        AkeyChatUtils.startSendSMS(this, user.getPhone(), null);
    }

    /**
     * The permission result is passed straight to callUser, which dismisses the dialog only when
     * granted but places the call in both cases.
     */
    private void checkPermissionThenCall(View view) {
        AkeyChatUtils.checkBackendPermission(this,view,
                (granted) -> callUser(view,granted));
    }
    private void showAvatar(User user) {
        GlideImageManager.getInstance().displayUserAvatar(user, avatarImage);
    }

    /**
     * In security mode, a non-assistant user gets the full unstable button when video is supported
     * and the gray one when it is not, the assistant loses the video button, and voip is shown.
     * Outside security mode, unstable, gray and video are hidden and voip is left visible only for
     * the assistant. The flavor check runs last, so it overrides both branches for the unstable
     * buttons.
     */
    private void refreshUnstableButtons() {
        if (AKeyManager.isSecurity() ){
                if (!AkeyChatUtils.isAKeyAssistant(jid)) {
                    if (isVideoSupported()) {
                        unstableButton.setVisibility(View.VISIBLE);
                        unstableGrayButton.setVisibility(View.GONE);
                    } else {
                        unstableButton.setVisibility(View.GONE);
                        unstableGrayButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    videoCallButton.setVisibility(View.GONE);
                }

            voipButton.setVisibility(View.VISIBLE);

        } else {
            unstableButton.setVisibility(View.GONE);
            videoCallButton.setVisibility(View.GONE);
            unstableGrayButton.setVisibility(View.GONE);
            if (!AkeyChatUtils.isAKeyAssistant(jid))
                voipButton.setVisibility(View.GONE);
            else {
                voipButton.setVisibility(View.VISIBLE);
            }
        }
        if(FlavorUtils.CantShowUnstable()){
            unstableButton.setVisibility(View.GONE);
            unstableGrayButton.setVisibility(View.GONE);
        }
    }

    /**
     * The mod icon is shown for the signed-in account or a contact with a non-empty binding ID,
     * and hidden for everyone else; for the account or a contact without a binding ID its
     * visibility is left unchanged. The unstable buttons are then recomputed.
     */
    private void refreshSecurityButtons() {
        if ((user != null && AccountManager.getInstance().getUsername().equals(user.getName())) || UserManager.getInstance().contactersContainsKey(jid)) {
            if (user != null && user.getBindingID() != null && user.getBindingID().length() > 0) {
                modIcon.setVisibility(View.VISIBLE);
            }
        }
        else
            modIcon.setVisibility(View.GONE);
        refreshUnstableButtons();
    }

    /**
     * Builds "<phone>" or "<phone> (<contact name>)". Mode 2 always shows it. Other modes show it
     * only when the system allows numbers and the user either allows it or the user-level control
     * is off; otherwise they show the "not set" text.
     */
    private void refreshPhoneText() {
        String username = "";
        if (user != null) {
            username = user.getPhone();
            if (user.getContactName() != null) {
                username += " (" + user.getContactName() + ")";
            }
        }
        if (mode == 2) {
            cellphoneText.setText(username);
        }
        else {
            if (user != null && AccountManager.getInstance().isShowNumberToFriendBySystem() ) {
                if(user.isShowPhoneNumber() || !AccountManager.getInstance().isAllowShowNumberToFriendByUser()){ // 用户允许展示电话，或未启用用户级的展示控制
                    cellphoneText.setText(username);
                }else{
                    cellphoneText.setText(getResources().getString(StringRes.item_info_not_set));
                }
            }
            else {
                cellphoneText.setText(getResources().getString(StringRes.item_info_not_set));
            }
        }
    }

    /**
     * Must run after setContentView. The order matters: read jid, wire the title, pick the mode,
     * load the user (finishing when none), find the views, attach handlers, redraw, bind the
     * service and register the finish receiver. onNewIntent runs it again.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        jid = getIntent().getStringExtra("aim_user");
        initTitleClicks();
        Log.d(TAG, "modify user key,jid:" + jid);
        // An empty jid finishes before any binding or registration, which leaves
        // receiverRegistered false for onDestroy.
        if (TextUtils.isEmpty(jid)) {
            finish();
            return;
        }

        // Own-account mode is checked before contact mode, so the signed-in account is mode 2 even
        // if it also appears in the contacts.
        String userName = UserManager.getInstance().getUserNameByJid(jid);
        if (AccountManager.getInstance().getUsername().equals(userName)) {
            mode = 2;
        }
        else if (UserManager.getInstance().contactersContainsKey(userName)) {
            mode = 0;
        }
        else {
            mode = defaultMode;
        }
        groupName = getIntent().getStringExtra("group_name_key");
        if (mode == 0) {
            // The assistant's contact entry is stored under the fixed key "customerservice", not
            // under its jid.
            if(AkeyChatUtils.isAKeyAssistant(jid)){
                user = UserManager.getInstance().getUserIncontacters("customerservice");
            }else {
                user = UserManager.getInstance().getUserIncontacters(jid);
            }
            titleText.setText(getString(StringRes.friend_profile));
        }
        else if (mode == 1) {
            // A spliced name is looked up whole; otherwise the part of the jid before '@' is used,
            // so "bob@host" is looked up as "bob".
            if(StringUtils.isContainsSplicer(userName)){
                user = UserManager.getInstance().getOneStrangerByName(userName,true);
            }else{
                user = UserManager.getInstance().getOneStrangerByName(jid.split("@")[0],true);
            }
            // Unless "query_his_info" is false, posts a QueryStrangerEvent that onEventAsync
            // handles off the main thread to fetch the role and refresh the status.
            if(getIntent().getBooleanExtra("query_his_info",true)){
                EventBus.getDefault().post(new QueryStrangerEvent(jid));
            }
            titleText.setText(getString(StringRes.users_info));
        }
        else if (mode == 2) {
            titleText.setText(getString(StringRes.users_info));
            user = UserManager.getInstance().getUserMe();
            if(user == null){
                Log.d(TAG, "me mode, user is null .");
            }
        }else{
            Log.i(TAG, "other situation");
            user = UserManager.getInstance().getUserInfoByJid(jid);
        }
        // Every later step dereferences user, so without a user the screen closes here.
        if (user == null) {
            Log.w(TAG, "null user finish activity");
            finish();
            return;
        }


        Log.d(TAG, "user:" + user.toString() + ", mode: " + mode+",role is "+user.getUser_role_id());
        avatarImage = findViewById(ViewIds.user_avatar_img);
        remarkNicknameText = findViewById(ViewIds.nickname_remark_txt);
        headLayout = findViewById(ViewIds.fl_head);
        identificationImage = findViewById(ViewIds.identification_img);
        identificationText = findViewById(ViewIds.identification_txt);
        // role must be set before refreshIdentification, which also needs the identification views
        // found just above.
        if(user!=null)
            role = RoleManager.getInstance().getRoleByIdFromDam(user.getUser_role_id());
        refreshIdentification();
        nicknameText = findViewById(ViewIds.user_nickname_txt);
        nicknameText.setTextIsSelectable(true);

        sexIcon = findViewById(ViewIds.sex_icon);

        modIcon = findViewById(ViewIds.mod_icon);

        signatureText = findViewById(ViewIds.tv_signature);
        serverIdText = findViewById(ViewIds.serverId);
        serverLayout = findViewById(ViewIds.server_layout);
        boxLayout = findViewById(ViewIds.box_layout);
        boxIdText = findViewById(ViewIds.box_id);

        locationText = findViewById(ViewIds.user_location_txt);

        cellphoneText = findViewById(ViewIds.user_cellphone_txt);
        authImage = findViewById(ViewIds.iv_auth);
        remarkLayout = findViewById(ViewIds.ll_remark);
        addressLayout = findViewById(ViewIds.ll_address);
        addressLayout.setVisibility(View.GONE);
        phoneLayout = findViewById(ViewIds.ll_phone);
        cellphoneText.setOnClickListener(this::onPhoneNumberClick);
        orgLayout = findViewById(ViewIds.ll_user_org);
        labelContainer = findViewById(ViewIds.ll_label_layout);
        asimIdLayout = findViewById(ViewIds.layout_asimid);
        emailLayout = findViewById(ViewIds.ll_email_address);
        unstableGrayButton = findViewById(ViewIds.btn_unstable_gray);
        accountStatusText = findViewById(ViewIds.account_status);
        asimIdText = findViewById(ViewIds.tv_asimid);
        friendOperLayout = findViewById(ViewIds.friend_oper_layout);
        addUserButton = findViewById(ViewIds.adduser_btn);
        chatButton = findViewById(ViewIds.btn_chat);
        videoCallButton = findViewById(ViewIds.btn_video_call);
        bottomView = findViewById(ViewIds.ll_view);
        unstableButton = findViewById(ViewIds.btn_unstable);
        voipButton = findViewById(ViewIds.btn_voip);
        orgText = findViewById(ViewIds.user_org_txt);
        emailText = findViewById(ViewIds.user_email_address);
        orgDepRecycler = findViewById(ViewIds.rv_user_org_dep);
        initLabelList();
        // Selection is enabled only in contact mode, which overrides the unconditional
        // setTextIsSelectable(true) on the nickname above.
        boolean isT = mode == 0;
        nicknameText.setTextIsSelectable(isT);
        asimIdText.setTextIsSelectable(isT);
        cellphoneText.setTextIsSelectable(isT);
        // The assistant and the signed-in account get no more-options button, organisation row or
        // label section.
        if (AkeyChatUtils.isAKeyAssistant(jid)  || UserManager.getInstance().isUserMebyJID(jid)) {
            Log.i(TAG, "is CustomerService jid!");
            otherOptImage.setVisibility(View.GONE);
            orgLayout.setVisibility(View.GONE);
            labelLayout.setVisibility(View.GONE);
        }


        chatButton.setOnClickListener(this::onChatClick);
        // Without video support, video and unstable are hidden and the gray unstable button is
        // shown instead, except for the assistant.
        if(isVideoSupported()) {
            videoCallButton.setOnClickListener(this::onVideoCallClick);
        } else {
            videoCallButton.setVisibility(View.GONE);
            unstableButton.setVisibility(View.GONE);
            if (!AkeyChatUtils.isAKeyAssistant(user.getName()))
                unstableGrayButton.setVisibility(View.VISIBLE);
        }
        // Disposes the observer from an earlier init, as when onNewIntent re-runs it, before a
        // replacement is built.
        if(clickObserver != null) clickObserver.dispose();
        clickObserver = new RxObserver() {
            private void dismissAlert(View view){
                getIBaseActivity().dismissAlertDialog();
            }

            @Override
            public void onNext(Object o){
                if (user == null) {
                    return;
                }

                User user = UserInfoActivity.this.user;
                // A spliced name whose box is not online gets an alert naming that box's server
                // id; otherwise an unstable chat is created through UnstableChatManager with the
                // bound coreService.
                if(StringUtils.isContainsSplicer(user.getName()) &&
                        !AccountManager.getInstance().isOnlineBoxByJid(user.getJID())){
                    getIBaseActivity().showAlertDialog(getIBaseActivity().getContext().getString(StringRes.box_content_63,
                            AccountManager.getInstance().getServerIdByJid(user.getJID())), getIBaseActivity().getContext().getString(StringRes
                                    .know),
                            this::dismissAlert, true);
                }else {
                    UnstableChatManager.getIntance().createUnstableChat(user, UserInfoActivity.this, coreService);
                }
            }
        };
        // Both buttons share the same observer, and each handles only the first click in a 500 ms
        // window.
        RxView.clicks(unstableButton).throttleFirst(500,TimeUnit.MILLISECONDS).subscribe(clickObserver);
        RxView.clicks(unstableGrayButton).throttleFirst(500,TimeUnit.MILLISECONDS).subscribe(clickObserver);
        voipButton.setOnClickListener(this::onVoipClick);

        // The chat button and its bottom divider belong only to contact mode.
        if (mode == 1 || mode == 2) {
            chatButton.setVisibility(View.GONE);
            bottomView.setVisibility(View.GONE);
        }
        addUserButton.setOnClickListener(this::onAddUserClick);
        avatarImage.setOnClickListener(this::onAvatarClick);
        remarkLayout.setOnClickListener(this::onRemarkClick);

        // user is non-null here because init returns early otherwise, so the views are redrawn
        // directly.
        if (user == null)
            handler.post(this::loadUser);
        else
            refreshUserViews();
        // An explicit intent limited to this package binds AKCoreService; BIND_AUTO_CREATE starts
        // it if needed, and serviceConnection fills coreService later.
        Intent intent = new Intent();
        intent.setClass(context, AKCoreService.class);
        intent.setPackage(getPackageName());
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionRes.i);
        registerReceiver(finishReceiver, filter);
        // Marks the receiver and service binding as live, so onDestroy knows to release them.
        receiverRegistered = true;
        refreshCanceledStatus();
        // The flavor check is applied after refreshUserViews and refreshCanceledStatus, so it has
        // the last word on the unstable buttons during init.
        if(FlavorUtils.CantShowUnstable()){
            unstableButton.setVisibility(View.GONE);
            unstableGrayButton.setVisibility(View.GONE);
        }
        // Shows the login server's enterprise id when a server is configured, and hides the row
        // otherwise.
        TextView serverId = findViewById(ViewIds.server_id);
        if(AccountManager.getInstance().getServer() != null){
            serverId.setText(getString(StringRes.login_server_id) + " " + AccountManager.getInstance().getServer().getEnterpriseId());
        }else{
            serverId.setVisibility(View.GONE);
        }
    }

    /**
     * A set remark is shown in dark text without the edit arrow; an empty one shows the
     * placeholder in gray with the arrow, inviting an edit.
     */
    private void refreshRemarkNickname(){
        if(user != null){
            ImageView arrowIcon = findViewById(ViewIds.iv_remark_arrow);
            if(!StringUtils.isEmptyString(user.getRemarkNickName())){
                remarkNicknameText.setText(user.getRemarkNickName());
                remarkNicknameText.setTextColor(ContextCompat.getColor(this, ColorRes.black_33));
                arrowIcon.setVisibility(View.GONE);
            }else{
                remarkNicknameText.setText(getResources().getText(StringRes.unset_nickname_remark));
                remarkNicknameText.setTextColor(ContextCompat.getColor(this, ColorRes.gray_99));
                arrowIcon.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * The badge and its caption appear only when a role is known and RoleManager has
     * identification turned on for it; a missing head-shot name gives an empty caption.
     */
    private void refreshIdentification(){
        if(role==null){
            identificationImage.setVisibility(View.GONE);
            identificationText.setVisibility(View.GONE);
        }else if(RoleManager.getInstance().isOpenIdentification(role)){
            identificationText.setVisibility(View.VISIBLE);
            identificationImage.setVisibility(View.VISIBLE);
            GlideImageManager.getInstance().displayUserIdentification(role, identificationImage);
            identificationText.setText(TextUtils.isEmpty(role.getHead_shot_name()) ? "" : role.getHead_shot_name());
        }else{
            identificationImage.setVisibility(View.GONE);
            identificationText.setVisibility(View.GONE);
        }
    }
    /**
     * The popup holds call, SMS, copy and cancel buttons; tapping the background or cancel just
     * dismisses the full-window dialog.
     */
    private void popupWindow() {

        View popupView = getLayoutInflater().inflate(LayoutRes.popup_user_info, null);
        Button callButton = popupView.findViewById(ViewIds.btn_call);
        Button sendSMS = popupView.findViewById(ViewIds.btn_send_sms);
        Button copyButton = popupView.findViewById(ViewIds.btn_copy);
        Button cancelButton = popupView.findViewById(ViewIds.btn_cancel);

        callButton.setOnClickListener(this::onCallPhoneClick);
        copyButton.setOnClickListener(this::onCopyPhoneClick);
        popupView.setOnClickListener((v)->{
            getIBaseActivity().dismissFullWindowDialog();
            });
        sendSMS.setOnClickListener(this::onSendSmsClick);
        cancelButton.setOnClickListener(view -> {
            getIBaseActivity().dismissFullWindowDialog();
        });
        getIBaseActivity().showFullWindowDialog(popupView);
    }



    /**
     * Only contacts get a single chat; for any other jid nothing opens and a warning is logged.
     */
    protected void startChat(String jid) {
        if (UserManager.getInstance().contactersContainsKey(jid)) {
            AkeyChatUtils.startChatActivity(this, jid, null, "single", null);
        } else {
            Log.w(TAG,"create chat with unknow name "+jid);
        }
    }

    @Override
    public IBaseActivity getIBase() {
        return getIBaseActivity();
    }

    @Override
    public User getmUser() {
        return user;
    }

    /**
     * Gender icon: "Female" and "Male" get their drawables, any other non-default value hides the
     * icon, and a null or "default_sex" gender makes it INVISIBLE so it keeps its space. The mod
     * icon drawable comes from getUserAKeyImage when that returns a non-zero resource. The text
     * fields fall back to "not set" strings when empty, and then the mode decides which rows and
     * buttons show.
     */
    protected void refreshUserViews() {
        final Drawable drawableMale = getResources().getDrawable(DrawableRes.ic_male_white);
        drawableMale.setBounds(0, 0, drawableMale.getMinimumWidth(), drawableMale.getMinimumHeight());
        final Drawable drawableFemale = getResources().getDrawable(DrawableRes.ic_female_white);
        drawableFemale.setBounds(0, 0, drawableFemale.getMinimumWidth(), drawableFemale.getMinimumHeight());
        headLayout.setBackgroundResource(DrawableRes.bg_mine);

        if (user.getGender() != null && !"default_sex".equals(user.getGender())) {
            Log.i(TAG,"user gender is :"+user.getGender());
                int akeyRoomType = getIBaseActivity().getUserAKeyImage(user);
                if(akeyRoomType != 0){
                    Drawable drawableKey = context.getResources().getDrawable(akeyRoomType);
                    modIcon.setImageDrawable(drawableKey);
                }
                if (user.getGender().equals(Akeychat.Sex.Female.toString())) {
                    sexIcon.setImageDrawable(drawableFemale);
                }
                else if (user.getGender().equals(Akeychat.Sex.Male.toString())) {
                    sexIcon.setImageDrawable(drawableMale);
                }
                else{
                    sexIcon.setVisibility(View.GONE);
                }

        } else {
            sexIcon.setVisibility(View.INVISIBLE);
        }
        if (user != null) {
            if (!StringUtils.isEmptyString(user.getNickName())) {
                nicknameText.setText(user.getNickName());
                nicknameText.setSelected(true);
            }else{
                nicknameText.setText("");
            }
            if (StringUtils.isEmptyString(user.getRemark())) {
                signatureText.setText(getResources().getText(StringRes.remark_not_set));
            }else{
                signatureText.setText(user.getRemark());
            }
            // For a name such as "a#b", the server id row shows the formatted server/akey id, and
            // the box row shows "b", the part after the first '#'; both rows copy their text when
            // tapped.
            if (user.getName().contains("#") && user.getName().split("#").length > 1) {
                serverIdText.setText(UserManager.getInstance().getShowServerIdWithAkeyIdByUserName(user));
                serverLayout.setVisibility(View.VISIBLE);
                bindCopyOnClick(serverLayout,serverIdText);
                boxLayout.setVisibility(View.VISIBLE);
                boxIdText.setText(user.getName().split("#")[1]);
                bindCopyOnClick(boxLayout,boxIdText);
            } else {
                serverLayout.setVisibility(View.GONE);
                boxLayout.setVisibility(View.GONE);
            }
            if (StringUtils.isEmptyString(user.getRegion())) {
                locationText.setText(getResources().getText(StringRes.item_info_not_set));
            }else{
                locationText.setText(user.getRegion());
            }

            if (StringUtils.isEmptyString(OrgDepartmentManger.getDetailOrgNameWithGroupDuty(user))) {
                orgText.setText(getResources().getText(StringRes.item_info_not_set));
            }else{
                orgText.setText(OrgDepartmentManger.getDetailOrgNameWithGroupDuty(user));
                orgText.setSelected(true);
            }
            if(StringUtils.isEmptyString(user.getEmailAddress())){
                emailText.setText(StringRes.item_info_not_set);
            }else{
                emailText.setText(user.getEmailAddress());
            }
            if (StringUtils.isEmptyString(user.getAkeyId())) {
                asimIdText.setText(StringRes.item_info_not_set);
            }else{
                asimIdText.setText(user.getAkeyId());
            }
            // A new GroupAdapter is created on every refresh, so the groups are not appended to
            // the previous adapter's data; an empty group list hides the recycler.
            groupAdapter = new GroupAdapter(this,false);
            orgDepRecycler.setAdapter(groupAdapter);
            groupAdapter.addData(user.getNewGroup());
            if(user.getNewGroup().isEmpty()){
                orgDepRecycler.setVisibility(View.GONE);
            }else{
                orgDepRecycler.setVisibility(View.VISIBLE);
            }
        }
        refreshPhoneText();
        refreshRemarkNickname();
        showAvatar(user);
        refreshLabels();
        // Contact mode shows the friend actions and remark row. Inside it, the assistant or the
        // signed-in account loses the phone, unstable, akey id, remark and more views, has voip
        // relabelled, and shows the auth image and the address hint.
        if (mode == 0) {
            voipButton.setText(getString(StringRes.voice_call));
            friendOperLayout.setVisibility(View.VISIBLE);
            unstableButton.setVisibility(View.VISIBLE);
            if(FlavorUtils.CantShowUnstable()){
                unstableButton.setVisibility(View.GONE);
            }
            addUserButton.setVisibility(View.GONE);
            remarkLayout.setVisibility(View.VISIBLE);
            otherOptImage.setVisibility(View.VISIBLE);
            asimIdText.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.VISIBLE);
            if (!AkeyChatUtils.isAKeyAssistant(jid) && !UserManager.getInstance().isUserMebyJID(jid)) {
                remarkLayout.setVisibility(View.VISIBLE);
                findViewById(ViewIds.rl_bottom).setBackgroundColor(ContextCompat.getColor(this,ColorRes.white));
            } else {
                phoneLayout.setVisibility(View.GONE);
                unstableButton.setVisibility(View.GONE);
                voipButton.setText(getString(StringRes.wheel_im));
                asimIdLayout.setVisibility(View.GONE);
                remarkLayout.setVisibility(View.GONE);
                otherOptImage.setVisibility(View.GONE);
                findViewById(ViewIds.ll_info_top).setVisibility(View.GONE);
                authImage.setVisibility(View.VISIBLE);
                TextView addressHint = findViewById(ViewIds.tv_hint_address);
                addressHint.setText(getString(StringRes.address));
            }
        } else {
            // Outside contact mode: a stranger loses the label section, and the friend actions and
            // unstable button are hidden. The signed-in account hides the add button. Any other
            // user gets the akey id row only when an id exists, no phone row, a gender icon
            // redrawn with anything not female shown as male, and the add button relabelled as
            // chat.
            if (mode == 1) {
                labelLayout.setVisibility(View.GONE);
            }
            friendOperLayout.setVisibility(View.GONE);
            unstableButton.setVisibility(View.GONE);
            if (user != null && AccountManager.getInstance().getUsername().equals(user.getName())) {
                addUserButton.setVisibility(View.GONE);
            }
            else {
                asimIdLayout.setVisibility(user.getAkeyId() == null ? View.GONE : View.VISIBLE);
                phoneLayout.setVisibility(View.GONE);
                if (user == null || user.getGender() == null || "default_sex".equals(user.getGender())) {
                    sexIcon.setVisibility(View.INVISIBLE);
                }
                else {
                    if (user.getGender().equals(Akeychat.Sex.Female.toString()))
                        sexIcon.setImageDrawable(drawableFemale);
                    else
                        sexIcon.setImageDrawable(drawableMale);
                }
                addUserButton.setVisibility(View.VISIBLE);
                addUserButton.setText(getString(StringRes.chat_btn));
            }
            otherOptImage.setVisibility(View.GONE);
            remarkLayout.setVisibility(View.GONE);
        }
    }
    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; cancelled results leave everything unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // A null or empty result is normalised to "", and the server task runs only when
                // that differs from the current remark. On success the user is updated, saved,
                // broadcast, and a UserUpdateEvent is posted, which makes onEventMainThread redraw
                // this screen.
                case 8:
                    String nicknameremark = data.getStringExtra("nicknameremark");
                    if (StringUtils.empty(nicknameremark))
                        nicknameremark = "";
                    if (!nicknameremark.equals(user.getRemarkNickName())) {                    // 如果被修改才进入这个分支
                        final String finalNicknameremarkKey = nicknameremark;
                        new AddNickNameTask(context, user.getJID(), nicknameremark) {
                            @Override
                            protected void onPostExecute(Boolean isSuccess) {
                                if (!isSuccess) {
                                    getIBaseActivity().showToast(getString(StringRes.nickname_remark_update_err));
                                } else {
                                    user.setRemarkNickName(finalNicknameremarkKey);
                                    UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(user);
                                    AppContextHolder.sendRefreshUserInfo(user, "REQCODE_MOD_NICKNAMEREMARK");
                                    EventBusUtils.sendEvent(new UserUpdateEvent(true, user));
                                }
                            }
                        }.execute();
                    }
                    break;

                // Codes 50 and 51 both send the friend request, with an empty tips text sent as
                // null, then post RefreshEvent and close the screen; they differ only in the
                // isVerify flag and the extra log line.
                case 50:
                    String tips_ad = data.getStringExtra("ver_tips_key");
                    addFriendWithTips(tips_ad == null || tips_ad.length() == 0 ? null : tips_ad, true);
                    EventBus.getDefault().post(new RefreshEvent());
                    finish();
                    break;

                case 51:
                    String tips_is = data.getStringExtra("ver_tips_key");
                    Log.i(TAG, "presence tips :" + tips_is);
                    addFriendWithTips(tips_is == null || tips_is.length() == 0 ? null : tips_is, false);
                    EventBus.getDefault().post(new RefreshEvent());
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and full-screen flags are requested before super.onCreate and
        // setContentView, while they can still take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getIBaseActivity().requestFullScreenAndLayoutStable(false);
        super.onCreate(savedInstanceState);
        // A restored instance closes at once; mAbnormalStart then tells onDestroy that EventBus
        // and the receivers were never registered.
        if (null != savedInstanceState) {
            Log.d(TAG, "savedInstanceState!=null");
            mAbnormalStart = true;
            finish();
        } else {
            presenter = new UserInfoPresenter(this);
            mAbnormalStart = false;
            setContentView(LayoutRes.activity_user_info);
            EventBusUtils.register(this);
            // Posted after registering, so every other live instance of this screen receives it
            // and finishes; this instance ignores its own event because the activity matches.
            EventBusUtils.sendEvent(new ActivityCreatedEvent(this));
            init();
            // When the security state changes, the mod icon and the unstable and voip buttons are
            // recomputed.
            getIBaseActivity().registerSecurityChangedListener(()->{
                refreshSecurityButtons();
            });
        }


    }

    @Override
    public void onDestroy() {
        // Teardown mirrors setup: EventBus only for a normal start; the click observer, service
        // binding and finish receiver only when init got as far as registering them.
        if(!mAbnormalStart) EventBus.getDefault().unregister(this);
        if (!mAbnormalStart && receiverRegistered) {
            clickObserver.dispose();
            unbindService(serviceConnection);
            unregisterReceiver(finishReceiver);
        }
        super.onDestroy();
    }

    /**
     * Runs on an EventBus background thread because the presenter queries the server; the canceled
     * status and badge that depend on its result are then updated on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(QueryStrangerEvent event){
        role = presenter.getStrangerResult(event.jid, user, groupName);
        runOnUiThread(this::refreshCanceledStatus);
        runOnUiThread(this::refreshIdentification);
    }

    /**
     * Ignores updates for other accounts; for the same name it redraws from the current user field
     * and rechecks the canceled status.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserUpdateEvent event) {
        if (user == null || !event.user.getName().equals(user.getName())) {
            return;
        }
        refreshUserViews();
        refreshCanceledStatus();
    }

    /**
     * The new intent replaces the old one before init re-reads "aim_user", so the same screen
     * switches to the new target.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        init();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        unregisterReceiver(userUpdateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActionRes.A);
        filter.addAction(ActionRes.j);
        filter.addAction(ActionRes.T);
        registerReceiver(userUpdateReceiver, filter);
        // Recomputed on every resume because security state may have changed while the screen was
        // in the background.
        refreshSecurityButtons();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshPhoneEvent event){
        // Phone visibility settings may have changed, so the number is formatted again under the
        // current rules.
        refreshPhoneText();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RoleChangedEvent event){
        // Reloads the role by the user's role id and redraws the identification badge.
        role = RoleManager.getInstance().getRoleByIdFromDam(user.getUser_role_id());
        refreshIdentification();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ActivityCreatedEvent event){
        // Keeps a single instance of this screen: any newer one finishes this one.
        if(event.getActivity() != this) finish();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserRemovedEvent event){
        User removedUser = event.user;
        // Closes only when the removed account has the same name as the one shown.
        if(removedUser != null && user!=null && removedUser.getName().equals(user.getName()))
            finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ForbiddenEvent event){
        // Clears the open alert and progress dialogs, then shows the event's tips, or the default
        // forbidden message when the tips are empty.
        getIBaseActivity().dismissAlertDialog();
        getIBaseActivity().dismissPGDialog();
        getIBaseActivity().showToast(TextUtils.isEmpty(event.getTips())?getString(StringRes.forbidden_add_friend)
                : event.getTips());
    }

    @Override
    public UserInfoActivity getActivity() {
        return this;
    }
}
