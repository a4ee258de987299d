/*
 * Shows and edits the settings of one group chat, which it looks up from the "aim_group" intent
 * extra, and finishes itself when that group cannot be resolved or no longer exists. init builds
 * views and listeners once. refreshViews, refreshGroupInfo and the smaller refresh helpers copy
 * currentGroup's state into switches, texts and two member grids; they run on resume, on
 * registered broadcasts and on many EventBus events. Switch changes go through
 * updateGroupAttribute, which sends one key/value pair to the server and resets the switch when
 * the reply is not "success". The shared flags ignoreCheckEvents, isOwner and isManager decide
 * which switch callbacks are acted on. An avatar change passes through onActivityResult,
 * cropAvatar, saveAvatarFromPath, an upload and onAvatarCropped.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.AKSessionBean;
import ak.im.module.AKeyMenuOperation;
import ak.im.module.AppAction;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.ImageTokenResult;
import ak.im.module.Role;
import ak.im.module.UnStableCallInfo;
import ak.im.module.User;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GlobalValueProvider;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import app.task.RunActionTask;
import ak.im.ui.view.CapacityFormatter;
import ak.im.ui.view.GroupMemberGridAdapter;
import ak.im.uitls.AKCAppConfiguration;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.MediaTypeUtils;
import im.utils.PinyinComparator;
import im.utils.StringUtils;
import ak.view.AKSwitchBtn;
import ak.view.AKeyDialog;
import ak.view.CircleImageView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import event.AddGroupMemberResultEvent;
import app.event.AddressBookChangedEvent;
import app.event.AkeyUpdateResultEvent;
import event.AllowMembersVoteEvent;
import event.ChatLongTimeChangedEvent;
import app.event.ComposedGroupAvatarEvent;
import event.CopyGroupFailedEvent;
import event.CopyGroupSuccessEvent;
import event.GroupAvatarChangedEvent;
import app.event.GroupCountChangeEvent;
import app.event.GroupForbiddenBurnEvent;
import app.event.GroupForbiddenCheckMemberInfoEvent;
import app.event.GroupInfoChangedEvent;
import event.GroupInfoProhibitedEvent;
import app.event.GroupListChangedEvent;
import app.event.GroupMemberHideEvent;
import event.GroupMemberNicknameChangedEvent;
import event.GroupMembersChangedEvent;
import event.GroupNicknameProhibitedEvent;
import event.GroupOperationResultEvent;
import event.GroupStatusEvent;
import app.event.GroupUpdateEvent;
import app.event.LevelGroupRemindInfoEvent;
import event.MemberCountChangedEvent;
import event.MucAudioStateEvent;
import app.event.RoleChangedEvent;
import event.SetGroupAliasEvent;
import app.event.SupportStateEvent;
import app.event.ToggleState;
import event.UserInfoChangedEvent;
import app.ids.ActionRes;
import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import ids.StringRes;
import app.ids.ViewIds;
import packet.GroupAliasIQ;
import app.xmpp.iq.PushStatusIq;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import helper.DisplayNameHelper;

import kotlin.jvm.functions.Function1;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;

import app.rx.RxObserver;

import view.GroupMemberMoreView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public class GroupInfoActivity extends SwipeBackActivity {
    private final static String TAG = "GroupInfoActivity";
    /**
     * Request code for the multi-select add-member list opened from the grid's invite cell.
     * onActivityResult checks it in its own branch.
     */
    private static final int REQUEST_INVITE_ALL_USER = 20;

    // top view

    private TextView titleBackView;
    /**
     * The group this screen shows. init sets it and the ACTION_GROUP_CHANGED broadcast replaces
     * it. Many methods dereference it without a null check. They depend on init and onResume
     * finishing the activity when no group is found.
     */
    private Group currentGroup;
    /**
     * True only for the group owner. init and refreshViews recompute it. The screenshot handlers,
     * the transfer, copy, destroy-all and sign entries, and the exit/dissolve choice read it.
     */
    private boolean isOwner;
    /**
     * True for the owner and for managers, because it comes from isOwnerOrManager. Most switch
     * handlers and the name, notice, avatar and akey id clicks return early when it is false.
     */
    private boolean isManager;
    /**
     * 群头像显示
     */
    private CircleImageView avatarView;

    private TextView ownerText;
    private TextView memberCountText;
    private View memberDividerView;
    private TextView nickText;

    /**
     * 群头像临时文件
     */
    private File tempAvatarFile;
    private AKSwitchBtn onlyOwnerVoiceSwitch;
    private AKSwitchBtn msgPushSwitch;
    /**
     * While this switch is on, readScreenshotSwitch is forced on and disabled. init, refreshViews
     * and the success path of updateGroupAttribute keep this pairing.
     */
    private AKSwitchBtn screenshotSwitch;
    private AKSwitchBtn readScreenshotSwitch;
    private TextView descriptionText;
    private TextView akeyIdText;
    private TextView myNickText;

    /**
     * Backing list of memberAdapter, rebuilt in place by updateDisplayedMembers. It holds
     * GroupUser entries and, for owners and managers, a trailing "invite_member" String that the
     * click listener treats as the invite cell.
     */
    private ArrayList<Object> displayedMembers = new ArrayList<>();
    /**
     * Backing list of attentionAdapter. refreshAttentionMembers rebuilds it from the group's
     * attention jids and keeps only those that still map to a member.
     */
    private ArrayList<Object> attentionMembers = new ArrayList<>();
    private GridView memberGrid;
    private GridView attentionGrid;
    private GroupMemberGridAdapter memberAdapter;
    private GroupMemberGridAdapter attentionAdapter;

    /**
     * When true, every switch handler returns without sending anything. The broadcast receiver
     * sets it around its refresh. The nickname-prohibit and members-vote events set it around
     * setChecked. Those two handlers also clear it themselves when they swallow a callback.
     */
    boolean ignoreCheckEvents = false;

    private View transferOwnerLayout;

    //menu layout
    private View setNicknameLayout;
    private TextView exitGroupBtn;
    private TextView copyGroupView;
    private TextView destroyAllMsgsView;
    private TextView groupChatBtn;

    private AKSwitchBtn sendCardSwitch;

    private AKSwitchBtn searchByAkeyIdSwitch;
    private AKSwitchBtn publicGroupSwitch;
    private AKSwitchBtn joinDirectSwitch;
    private AKSwitchBtn forbidCheckMemInfoSwitch;
    private AKSwitchBtn blackBoardSwitch;
    private View publicGroupLayout;
    private View forbidCheckLayout;
    private AKSwitchBtn memberHideSwitch;
    //提醒成员离群
    private AKSwitchBtn leaveRemindSwitch;
    private AKSwitchBtn remoteDestroySwitch;
    private AKSwitchBtn burnSwitch;
    private View burnLayout;
    /**
     * Created on the first tap on the visible-days text and reused afterwards, so the tip is
     * configured only once.
     */
    private AKeyDialog tipDialog = null;
    private AKSwitchBtn mucMemberSwitch;
    private View mucMemberLayout;

    //miyun capacity
    private TextView capacityText;
    /**
     * Observer for the cloud capacity query. Each queryMiyunCapacity call replaces it. It receives
     * an entry whose key showCapacity treats as the used amount and whose value as the total.
     */
    private RxObserver<Map.Entry<Long, Long>> capacityObserver;

    /**
     * Session id passed to the capacity query in queryCapacity. init takes it from the existing
     * session, or derives it from the group and user names when no session exists.
     */
    private String sessionId;

    private AKSwitchBtn infoProhibitedSwitch;

    private AKSwitchBtn nickProhibitSwitch;

    private AKSwitchBtn allowMembersVoteSwitch;

    //group sign feature
    private View signLayout;
    private TextView signStatusText;
    private View speakLayout;
    private TextView speakText;

    //muc visible day
    private View chatVisibleLayout;
    private TextView visibleDayText;

    private View speakSizeLayout;
    private View speakLinesLayout;

    /**
     * Returns true only when the current user owns the group and their role allows group creation.
     * When the role is not loaded yet it answers true, after logging an error. It decides whether
     * the copy-group entry is shown, and it guards the copy dialog.
     */
    private boolean allowCreateGroup() {
        if (currentGroup == null) {
            Log.i(TAG, "allowCreateGroup group is null");
            return false;
        }
        if (!currentGroup.isOwner(AppConfigManager.getInstance().getUsername())) {
            return false;
        }
        //是群主的情况下
        Role userMeRole = RoleManager.getInstance().getUserMeRole();
        if (userMeRole != null) {
            boolean isAllowCreateGroup = userMeRole.isAllow_create_group();
            if (!isAllowCreateGroup) {
                Log.i(TAG, "my role is forbidden create group," + userMeRole.getId());
            }
            return isAllowCreateGroup;
        } else {
            Log.e(TAG, "my role is null");
            return true;
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the activity is
     * in front. An unstable-call status whose state is "callstate_destroy" finishes the activity,
     * and one without info is ignored. Every other action, including unstable statuses in other
     * states, leads to a full refresh with switch callbacks suppressed.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ActionRes.ACTION_UNSTABLE_CHAT_STATUS)) {
                UnStableCallInfo info = (UnStableCallInfo) intent.getParcelableExtra(UnStableChatStatusReceiver.KEY_UNSTABLE_INFO);
                if (info == null) {
                    return;
                }
                if ("callstate_destroy".equals(info.getState())) {
                    GroupInfoActivity.this.finish();
                    return;
                }

            }
            // Set before the refresh so that state changes refreshViews makes on the switches do
            // not reach the handlers, which would send them back to the server. It is cleared
            // again at the end.
            ignoreCheckEvents = true;
            if (action.equals(ActionRes.ACTION_GROUP_CHANGED)) {
                // Re-reads the group through the same extra and lookup that init uses. The refresh
                // below then works on the object GroupManager currently holds.
                String simpleName = getIntent().getStringExtra("aim_group");
                currentGroup = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(simpleName));
                if (currentGroup == null) {
                    GroupInfoActivity.this.finish();
                    return;
                }
                isManager = currentGroup.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
            }
            refreshTitleStyle();
            refreshViews();
            hideNicknameDrawable();
            ignoreCheckEvents = false;
        }
    };


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CopyGroupFailedEvent event) {
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * Applies an akey id change reported for this group. It stores the id on the group, persists
     * the group through GroupManager, updates the text and shows a toast. Results other than
     * "success" and events for other groups are ignored without a message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AkeyUpdateResultEvent event) {
        if (currentGroup != null) {
            if (currentGroup.getSimpleName().equals(event.groupSimpleName)) {
                if ("success".equals(event.result)) {
                    currentGroup.setAkeyId(event.akeyId);
                    GroupManager.getInstance().addGroupIntoRamAndDB(currentGroup);
                    akeyIdText.setText(event.akeyId);
                    getIBaseActivity().showToast(getResources().getString(StringRes.group_akey_id_modify_success));
                }
            }
        }
    }

    /**
     * Hides the member count, its divider and both grids when GroupManager says the member-hide
     * property limits this group for the current user, and shows them otherwise. refreshViews
     * calls it, and so do the member-hide and forbidden-check-member-info events.
     */
    private void updateMemberVisibility() {
        if (GroupManager.getInstance().isLimitedByMemberHideProperty(currentGroup.getSimpleName())) {
            memberCountText.setVisibility(View.GONE);
            memberDividerView.setVisibility(View.GONE);
            memberGrid.setVisibility(View.GONE);
            attentionGrid.setVisibility(View.GONE);
        } else {
            memberCountText.setVisibility(View.VISIBLE);
            memberDividerView.setVisibility(View.VISIBLE);
            memberGrid.setVisibility(View.VISIBLE);
            attentionGrid.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupMemberNicknameChangedEvent event) {
        Log.i(TAG, "member g-nick changed:" + event.groupSimpleName + "," + event.userName);
        if (currentGroup != null && (currentGroup.getSimpleName().equals(event.groupSimpleName))) {
            if (memberAdapter != null) {
                memberAdapter.notifyDataSetChanged();
            }
            if (attentionAdapter != null) {
                attentionAdapter.notifyDataSetChanged();
            }
            if (currentGroup.isOwner(event.userName)) {
                ownerText.setText(currentGroup.getMemberByName(event.userName).getDisplayName());
            }
        } else {
            if (currentGroup != null) {
                Log.w(TAG, "other:" + currentGroup.getName() + "," + currentGroup.getMemberByName(event.userName));
            } else {
                Log.w(TAG, "group is null ");
            }
        }
    }

    /**
     * Rebuilds attentionMembers from the group's attention jid list and skips jids that no longer
     * belong to a member. When the list is null, the previous contents stay and the adapter is not
     * notified.
     */
    private void refreshAttentionMembers() {
        JSONArray attentionList = currentGroup.getmAttentionList();
        if (null != attentionList) {
            attentionMembers.clear();
            for (int i = 0; i < attentionList.size(); i++) {
                String jid = attentionList.getString(i);
                GroupUser m_user = currentGroup.getMemberByName(jid);
                if (null != m_user) {
                    attentionMembers.add(m_user);
                }
            }
            attentionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Chooses where the crop output is written, then starts the crop. Above API 28 the output goes
     * to FileUtil's shared crop path, otherwise to the per-group avatar path. The REQUEST_CROP
     * branch of onActivityResult derives the same path again to find the result.
     */
    private void cropAvatar(Uri uri) {
        String groupAvatarsSavePath;
        if (android.os.Build.VERSION.SDK_INT > 28) {
            groupAvatarsSavePath = FileUtil.getImagePickCropAndroidR();
        } else {
            groupAvatarsSavePath = MediaTypeUtils.generateGroupAvatarAbsolutePath(currentGroup.getSimpleName());
        }

        AkeyChatUtils.crop(uri, Uri.fromFile(new File(groupAvatarsSavePath)), this);
    }

    /**
     * Called on every onResume and paired with unregisterReceiver in onPause.
     * ACTION_REFRESH_GROUP_INFO and ACTION_REFRESH_GROUP_VIEWS have no branch of their own in the
     * receiver, so they fall through to its generic refresh.
     */
    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActionRes.ACTION_REFRESH_GROUP_INFO);
        intentFilter.addAction(ActionRes.ACTION_REFRESH_GROUP_VIEWS);
        intentFilter.addAction(ActionRes.ACTION_GROUP_CHANGED);
        intentFilter.addAction(ActionRes.ACTION_UNSTABLE_CHAT_STATUS);
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Copies the cropped image to a new file, named after the group avatar path plus the current
     * time, and deletes the crop output. It then decodes the copy to a bitmap and uploads it. The
     * copy runs when the crop file exists, and always above API 28, where the bytes come through
     * the Uri when one is given. A null bitmap ends the method before any upload. The flag
     * argument is only logged.
     */
    private void saveAvatarFromPath(String d_avatarPath, final Uri uri, final boolean flag) {
        String avatarPath = d_avatarPath;
        String copyPath = MediaTypeUtils.generateGroupAvatarAbsolutePath(currentGroup.getSimpleName()) + DateUtils.getRightTime();
        if (FileUtil.isFileExist(d_avatarPath) || android.os.Build.VERSION.SDK_INT > 28) {
            try {
                if (uri != null) {
                    FileUtil.copyFile(getContentResolver().openInputStream(uri), copyPath);
                } else {
                    FileUtil.copyFile(new File(d_avatarPath), copyPath);
                }
                // Reached only after copyFile succeeded. If the copy throws, this delete and the
                // path switch are skipped, and the original crop file is decoded instead.
                FileUtil.deleteFile(d_avatarPath);
                avatarPath = copyPath;
            } catch (IOException e) {
                Log.e(TAG, "copy avatarPath failed , reason is " + e.getMessage());
                e.printStackTrace();
            }
        }
        final Bitmap currentBitmap = FileUtil.readBitmapFromLocalFile(avatarPath);
        Log.w(TAG, "group avatarUrl path is :" + avatarPath + ",flag:" + flag);
        if (currentBitmap == null) {
            Log.w(TAG, "set group avatarUrl get null bitmap so return:" + avatarPath);
            return;
        }

        // Callback handed to uploadGroupAvatar. When it is called with a path, it applies the
        // decoded bitmap through onAvatarCropped and returns that path.
        Function1<String, String> unStableRxAction = (path) -> onAvatarCropped(currentBitmap, path);

        final String uploadPath = avatarPath;
        File file = new File(uploadPath);

        Observable<ImageTokenResult> observable = AkeyChatUtils.getCheckApiToken("image");
        // On the main thread the token request is moved to the io scheduler. The chain below also
        // calls subscribeOn(io), and RxJava uses the subscribeOn nearest the source, so both
        // routes end on io.
        boolean isMainThread = Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId();

        if (isMainThread) observable = observable.subscribeOn(Schedulers.io());

        observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<ImageTokenResult>() {
                    // Runs on the main thread with the checked image token. It uploads the saved
                    // avatar file, passing the callback and the same path that was decoded above.
                    @Override
                    public void onNext(ImageTokenResult result) {
                        // upload the avatar with the checked token, the action runs with the uploaded path
                        AkeyChatUtils.uploadGroupAvatar(result, file, unStableRxAction, uploadPath, GroupInfoActivity.this);
                    }
                });
    }

    /**
     * Keeps only the right-hand compound drawable of the group-name text and drops the left, top
     * and bottom ones. getCompoundDrawables returns left, top, right, bottom, so index 2 is the
     * right side.
     */
    private void hideNicknameDrawable() {
        Drawable[] drawables = nickText.getCompoundDrawables();
        nickText.setCompoundDrawables(null, null, drawables[2], null);
    }

    /**
     * Refreshes only the member-related parts: the manager flag, the capped member grid, the
     * attention grid, the avatar and the count. Member and count events call it in place of the
     * full refreshViews. updateDisplayedMembers must run before refreshList so the adapter
     * receives the rebuilt list.
     */
    private void refreshGroupInfo() {
        isManager = currentGroup.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
        updateDisplayedMembers(currentGroup.getMemberMap());
        memberAdapter.refreshList(displayedMembers);
        refreshAttentionMembers();
        GlideImageManager.getInstance().displayGroupAvatar(currentGroup, avatarView);
        refreshMemberCount();
    }

    /**
     * Colours the header and the back button by the security mode string from AKeyManager. Exactly
     * "running_switch_on" selects the sec colours; anything else, null included, selects the unsec
     * ones.
     */
    private void refreshTitleStyle() {
        View layout = findViewById(ViewIds.main_head);
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            layout.setBackgroundColor(getResources().getColor(ColorRes.sec_title_unpress));
            titleBackView.setBackgroundResource(DrawableRes.sec_title_selector);
        } else {
            layout.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
            titleBackView.setBackgroundResource(DrawableRes.unsec_title_selector);
        }
    }

    /**
     * Shows the new bitmap on the group right away and persists the group. It then shows an
     * uploading dialog and broadcasts ACTION_UPLOAD_GROUP_AVATAR with the group name and the path.
     * The GroupAvatarChangedEvent handler is where this screen dismisses that dialog.
     */
    private String onAvatarCropped(Bitmap currentBitmap, String path) {

        currentGroup.setHeadImg(currentBitmap);
        GroupManager.getInstance().addGroupIntoRamAndDB(currentGroup);
        refreshViews();
        getIBaseActivity().showPGDialog(null, getString(StringRes.uploading_avatar_pls_wait));
        Log.i(TAG, "crop new group avatarUrl for " + currentGroup.getName() + " , save on " + path);

        // save to server
        Intent intent = new Intent();
        intent.setAction(ActionRes.ACTION_UPLOAD_GROUP_AVATAR);
        intent.putExtra("immessage.group.key.group.name", currentGroup.getName());
        intent.putExtra("immessage.group.key.group.info", path);
        sendBroadcast(intent);
        return path;
    }

    /**
     * Opens the alias editor with mod_type 25 and request code 25, prefilled with the user's
     * current in-group nickname. The matching onActivityResult branch posts SetGroupAliasEvent.
     * This method requires the current user to be present in the member map.
     */
    private void openModifyAlias() {
        if (currentGroup == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, UserInfoModActivity.class);
        if (currentGroup != null) {
            intent.putExtra("from_name", currentGroup.getSimpleName());
        }
        intent.putExtra("mod_type", 25);
        String myNickName = currentGroup.getMemberByName(AppConfigManager.getInstance().getUsername()).getmNickname();
        intent.putExtra("group_alias", myNickName);
        startActivityForResult(intent, 25);
    }

    private void onBackClicked(View v){
        finish();
    }

    /**
     * Writes the user's in-group nickname into myNickText. A missing member entry or a null
     * nickname leaves the previous text in place.
     */
    private void refreshMyNickname() {
        Group group = currentGroup;
        if (group != null) {
            GroupUser g = group.getMemberByName(AppConfigManager.getInstance().getUsername());
            if (g == null) {
                Log.w(TAG, "g is null ,may be group is not init finish,ignore");
                return;
            }
            String nickName = g.getmNickname();
            if (nickName != null) {
                myNickText.setText(nickName);
            }
        }

    }

    /**
     * Refreshes every member's pinyin on an io thread, then opens the whole member list on the
     * main thread. Both onNext and onError open the list, so a failure in refreshPY still
     * navigates.
     */
    private void onMemberCountClicked(View v){
        if (currentGroup != null) {
            // The wait dialog appears only for large groups. With 201 members it shows; with 200
            // it does not. Both result callbacks dismiss it.
            if (currentGroup.getMemberMap() != null && currentGroup.getMemberMap().keySet().size() > 200) {//如果大于200成员显示等待框
                getIBaseActivity().showPGDialog(getString(StringRes.waiting));
            }
            Observable
                    .just("")
                    .map(new Function<String, Object>() {
                        @Override
                        public Object apply(String s) throws Exception {
                            Set<String> members = currentGroup.getMemberMap().keySet();
                            for (String aim_user : members) {
                                currentGroup.getMemberMap().get(aim_user).refreshPY();
                            }
                            return s;
                        }
                    }).subscribeOn(Schedulers.io()).
                    observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Object>() {
                @Override
                public void onError(Throwable e) {
                    getIBaseActivity().dismissPGDialog();
                    Intent intent = new Intent();
                    intent.setClass(context, UserListActivity.class);
                    intent.putExtra("purpose", "display_whole_group_member");
                    intent.putExtra("purpose", "display_whole_group_member");
                    intent.putExtra("aim_group", currentGroup.getSimpleName());
                    startActivity(intent);
                }

                @Override
                public void onNext(Object o) {
                    getIBaseActivity().dismissPGDialog();
                    Intent intent = new Intent();
                    intent.setClass(context, UserListActivity.class);
                    intent.putExtra("purpose", "display_whole_group_member");
                    intent.putExtra("aim_group", currentGroup.getSimpleName());
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Owner-only: managers who are not the owner are ignored here. On success,
     * updateGroupAttribute then locks the read-screenshot switch on whenever this one is on.
     */
    private void onScreenshotPunishChecked(CompoundButton buttonView, boolean isChecked ){
        if (ignoreCheckEvents) {
            return;
        }
        if (!isOwner) {
            return;
        }
        boolean isSPChecked = screenshotSwitch.isChecked();
        updateGroupAttribute("screenshot_punish", "" + isSPChecked);
        AkeyChatUtils.logNormalAppAction(true, currentGroup.getSimpleName(), AppAction.APP_ACTION_9, "" + isSPChecked, 0);
    }

    /**
     * Hides the visible-days row when the configured chat long time is empty or contains the
     * group_speak_no text. This method only ever hides the row, and it sets the text in both
     * cases.
     */
    private void refreshChatLongTime() {
        String long_time = AppConfigManager.getInstance().getChatLongTime(false, true,currentGroup);
        if (TextUtils.isEmpty(long_time) || long_time.contains(getString(StringRes.group_speak_no))) {
            chatVisibleLayout.setVisibility(View.GONE);
        }
        visibleDayText.setText(long_time);
    }

    /**
     * Maps the speak frequency code to a label: 0 gives group_speak_no, 1 group_speak_ten, 2
     * group_speak_five and 3 no_limit. Any other code clears the text.
     */
    private void refreshSpeakFrequency() {
        int frequency = currentGroup.getSpeakFrenquency();
        String frequencyText;
        switch (frequency) {
            case 0:
                frequencyText = getString(StringRes.group_speak_no);
                break;
            case 1:
                frequencyText = getString(StringRes.group_speak_ten);
                break;
            case 2:
                frequencyText = getString(StringRes.group_speak_five);
                break;
            case 3:
                frequencyText = getString(StringRes.no_limit);
                break;
            default:
                frequencyText = "";
                break;
        }
        speakText.setText(frequencyText);
    }

    /**
     * Owner-only. While screenshot punishment is on, the read variant cannot be changed on its
     * own: the handler disables the switch and returns without sending anything.
     */
    private void onReadScreenshotChecked(CompoundButton buttonView, boolean isChecked ){
        if (ignoreCheckEvents) {
            return;
        }
        if (!isOwner) {
            return;
        }
        if (screenshotSwitch.isChecked()) {
            readScreenshotSwitch.setEnabled(false);
            return;
        }
        boolean isSPChecked = readScreenshotSwitch.isChecked();
        updateGroupAttribute("read_screenshot_punish", "" + isSPChecked);

    }

    /**
     * Any manager, the owner included, may change this. A rejected update resets
     * onlyOwnerVoiceSwitch in updateGroupAttribute's only_owner_voice branch.
     */
    private void onOnlyOwnerVoiceChecked(CompoundButton buttonView, boolean isChecked ){
        if (ignoreCheckEvents) {
            return;
        }
        if (!isManager) {
            return;
        }
        boolean isOnlyMgr = onlyOwnerVoiceSwitch.isChecked();
        updateGroupAttribute("only_owner_voice", "" + isOnlyMgr);
        AkeyChatUtils.logNormalAppAction(true, currentGroup.getSimpleName(), AppAction.APP_ACTION_11, "" + isChecked, 0);
    }

    /**
     * Hides the public-group row when config does not show the address book or the group has its
     * info prohibited. A null group checks only the config. While publicGroupLayout is still null,
     * nothing is changed.
     */
    private void refreshPublicGroupVisibility() {
        boolean notShow = !AppConfigManager.getInstance().isShowAddress();
        if (currentGroup != null) {
            notShow = notShow || currentGroup.isProhibitedGroupInfo();
        }
        if (publicGroupLayout != null) {
            publicGroupLayout.setVisibility(notShow ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The switch shows the inverse of isForbiddenBlackBoard, in init and in refreshViews, so
     * checked means the black board is not forbidden. The checked state is what gets sent under
     * "black_board".
     */
    private void onBlackBoardChecked(CompoundButton buttonView, boolean isChecked ){
        if (ignoreCheckEvents) {
            return;
        }
        if (!isManager) {
            return;
        }

        boolean isBlackBoard = blackBoardSwitch.isChecked();
        updateGroupAttribute("black_board", "" + isBlackBoard);
        AkeyChatUtils.logNormalAppAction(true, currentGroup.getSimpleName(), AppAction.APP_ACTION_18, "" + isChecked, 0);
    }

    /**
     * Uses the callback's isChecked directly rather than re-reading the switch. A rejected update
     * resets sendCardSwitch through the group_allow_send_card branch.
     */
    private void onSendCardChecked(CompoundButton buttonView, boolean isChecked ){
        if (ignoreCheckEvents) {
            return;
        }
        if (!isManager) {
            return;
        }
        updateGroupAttribute("group_allow_send_card", "" + isChecked);
        AkeyChatUtils.logNormalAppAction(true, currentGroup.getSimpleName(), AppAction.APP_ACTION_16, "" + isChecked, 0);
    }


    /**
     * Sends one key/value change for the current group through GroupManager on an io thread and
     * handles the reply on the main thread. The progress text depends on the key: subject, news,
     * akeyid, screenshot_punish and black_board have their own texts, and every other key uses a
     * generic one. Switch values are the strings "true" or "false", so a failure restores the
     * previous state with !Boolean.parseBoolean(value), without firing the listener.
     */
    private void updateGroupAttribute(final String key, final String value) {
        String info = "subject".equals(key) ? getString(StringRes.updateing_group)
                : "news".equals(key) ? getString(StringRes.updateing_group_description)
                : "akeyid".equals(key) ? getString(StringRes.setting_akey_id)
                : "screenshot_punish".equals(key) ? getString(StringRes.setting_screenshot_punish) :
                "black_board".equals(key) ? getString(StringRes.setting_group_black_board) : getString(StringRes.changeing_group);
        getIBaseActivity().showPGDialog(null, info, true);
        // The manager takes parallel key and value arrays. Only one pair is sent per call here.
        GroupManager.getInstance().updateGroupInfoToServerWithRx(currentGroup, new String[]{key}, new String[]{value})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<String>() {
                    @Override
                    public void onComplete() {
                        getIBaseActivity().dismissPGDialog();
                        Log.i(TAG, "update group info finish");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.w(TAG, "update group info error");
                        getIBaseActivity().dismissPGDialog();
                        // Errors reuse the failure path by calling onNext("failed"). The failure
                        // toast and the switch rollback then happen exactly as for a rejected
                        // reply.
                        onNext("failed");
                    }


                    @Override
                    public void onNext(String result) {
                        // Example: turning blackBoardSwitch on sends ("black_board", "true"). Any
                        // reply other than "success" calls setCheckedImmediatelyNoEvent(!true) and
                        // turns it back off. A key with no branch below, such as akeyid, only gets
                        // the toast.
                        if (!"success".equals(result)) {
                            getIBaseActivity().showToast(getString(StringRes.modify_failed));
                            // Name and notice have no switch to roll back. Their texts are only
                            // written on success, so on failure they keep the old values.
                            if ("subject".equals(key) || "news".equals(key)) {
                                // name and notice keep their current text
                            } else if ("only_owner_voice".equals(key)) {
                                onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("akeyidsearchswitch".equals(key)) {
                                searchByAkeyIdSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("screenshot_punish".equals(key)) {
                                screenshotSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("read_screenshot_punish".equals(key)) {
                                readScreenshotSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("public_group".equals(key)) {
                                publicGroupSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("black_board".equals(key)) {
                                blackBoardSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("join_direct".equals(key)) {
                                joinDirectSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("remoteDestroyAllowed".equals(key)) {
                                remoteDestroySwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("memberHide".equals(key)) {
                                memberHideSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("forbidden_check_mem_info".equals(key)) {
                                forbidCheckMemInfoSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("forbidden_burn".equals(key)) {
                                burnSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("group_info_prohibited".equals(key)) {
                                infoProhibitedSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("group_info_allow_members_vote".equals(key)) {
                                allowMembersVoteSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("group_nickname_prohibited".equals(key)) {
                                nickProhibitSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("leave_group_remind".equals(key)) {
                                leaveRemindSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("group_allow_send_card".equals(key)) {
                                sendCardSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            } else if ("allow_group_muc".equals(key)) {
                                mucMemberSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                            }

                        } else {
                            if ("subject".equals(key)) {
                                nickText.setText(value);
                            } else if ("news".equals(key)) {
                                descriptionText.setText(value);
                            } else if ("screenshot_punish".equals(key)) {
                                // Turning screenshot punishment on also forces the read variant on
                                // and locks it. Turning it off only unlocks the read variant and
                                // keeps its last checked state.
                                if (screenshotSwitch.isChecked()) {
                                    readScreenshotSwitch.setEnabled(false);
                                    readScreenshotSwitch.setCheckedImmediatelyNoEvent(true);
                                } else {
                                    readScreenshotSwitch.setEnabled(true);
                                }
                            }
                            getIBaseActivity().showToast(getString(StringRes.modify_success));
                        }
                    }
                });
    }

    /**
     * Manager-only. A rejected update resets searchByAkeyIdSwitch in the akeyidsearchswitch branch
     * of updateGroupAttribute.
     */
    private void onSearchByAkeyIdChecked(CompoundButton buttonView, boolean isChecked ){
        if (ignoreCheckEvents) {
            return;
        }
        if (!isManager) {
            return;
        }
        boolean isAkeyIdSearchly = searchByAkeyIdSwitch.isChecked();
        updateGroupAttribute("akeyidsearchswitch", "" + isAkeyIdSearchly);
        AkeyChatUtils.logNormalAppAction(true, currentGroup.getSimpleName(), AppAction.APP_ACTION_20, "" + isChecked, 0);
    }

    /**
     * Manager-only, and not logged as an app action, unlike most of the neighbouring handlers. A
     * failure resets publicGroupSwitch.
     */
    private void onPublicGroupChecked(CompoundButton buttonView, boolean isChecked ){
        if (ignoreCheckEvents) {
            return;
        }
        if (!isManager) {
            return;
        }
        boolean isPublicGroup = publicGroupSwitch.isChecked();
        updateGroupAttribute("public_group", "" + isPublicGroup);
    }

    /**
     * Manager-only. A rejected join_direct update restores joinDirectSwitch to its previous state.
     */
    private void onJoinDirectChecked(CompoundButton buttonView, boolean isChecked ){
        if (ignoreCheckEvents) {
            return;
        }
        if (!isManager) {
            return;
        }
        boolean isJoinDirect = joinDirectSwitch.isChecked();
        updateGroupAttribute("join_direct", "" + isJoinDirect);
        AkeyChatUtils.logNormalAppAction(true, currentGroup.getSimpleName(), AppAction.APP_ACTION_13, "" + isChecked, 0);
    }


    /**
     * Manager-only. Whether plain members can open member info depends on isForbiddenCheckMemInfo,
     * which the grid click listener checks.
     */
    private void onForbidCheckInfoChecked(CompoundButton buttonView, boolean isChecked ){
        if (ignoreCheckEvents) {
            return;
        }
        if (!isManager) {
            return;
        }
        boolean isCheckInfo = forbidCheckMemInfoSwitch.isChecked();
        updateGroupAttribute("forbidden_check_mem_info", "" + isCheckInfo);
        AkeyChatUtils.logNormalAppAction(true, currentGroup.getSimpleName(), AppAction.APP_ACTION_14, "" + isChecked, 0);
    }

    /**
     * Manager-only. The group info prohibited flag also drives the row visibility in the
     * GroupInfoProhibitedEvent handler and in refreshPublicGroupVisibility.
     */
    private void onInfoProhibitedChecked(CompoundButton buttonView, boolean isChecked ){
        if (ignoreCheckEvents) {
            return;
        }
        if (!isManager) {
            return;
        }
        boolean isInfoProhibited = infoProhibitedSwitch.isChecked();
        updateGroupAttribute("group_info_prohibited", "" + isInfoProhibited);
        AkeyChatUtils.logNormalAppAction(true, currentGroup.getSimpleName(), AppAction.APP_ACTION_21, "" + isChecked, 0);
    }

    /**
     * Opens the special-attention messages only when the group's attention list has at least one
     * jid; otherwise it shows a toast. Unlike refreshAttentionMembers, it does not check whether
     * those jids are still members.
     */
    private void onSpecialAttentionClicked(View v){
        JSONArray list = currentGroup.getmAttentionList();
        if (list != null && list.size() != 0) {
            AkeyChatUtils.watchSpecialAttentionMsg(this, currentGroup.getName());
        } else {
            getIBaseActivity().showToast(getString(StringRes.no_special_atten_mem));
        }
    }

    /**
     * This handler and onMembersVoteChecked clear ignoreCheckEvents themselves when they swallow a
     * callback, which the other switch handlers do not. At most one callback is swallowed per
     * setting of the flag.
     */
    private void onNicknameProhibitedChecked(CompoundButton buttonView, boolean isChecked ){
        if (ignoreCheckEvents) {
            ignoreCheckEvents = false;
            return;
        }
        if (!isManager) {
            return;
        }
        boolean isNicknameProhibited = nickProhibitSwitch.isChecked();
        updateGroupAttribute("group_nickname_prohibited", "" + isNicknameProhibited);
        AkeyChatUtils.logNormalAppAction(true, currentGroup.getSimpleName(), AppAction.APP_ACTION_22, "" + isChecked, 0);

    }

    /**
     * Same suppression rule as onNicknameProhibitedChecked. A rejected update resets
     * allowMembersVoteSwitch in the group_info_allow_members_vote branch.
     */
    private void onMembersVoteChecked(CompoundButton buttonView, boolean isChecked ){
        if (ignoreCheckEvents) {
            ignoreCheckEvents = false;
            return;
        }
        if (!isManager) {
            return;
        }
        boolean isAllowMembersVote = allowMembersVoteSwitch.isChecked();
        updateGroupAttribute("group_info_allow_members_vote", "" + isAllowMembersVote);
        AkeyChatUtils.logNormalAppAction(true, currentGroup.getSimpleName(), AppAction.APP_ACTION_17, "" + isChecked, 0);
    }

    /**
     * Manager-only. After a successful change the grids' visibility follows the member-hide rule
     * in updateMemberVisibility, but only once a GroupMemberHideEvent arrives.
     */
    private void onMemberHideChecked(CompoundButton buttonView, boolean isChecked ){
        if (ignoreCheckEvents) {
            return;
        }
        if (!isManager) {
            return;
        }
        boolean isMemberHide = memberHideSwitch.isChecked();
        updateGroupAttribute("memberHide", "" + isMemberHide);
        AkeyChatUtils.logNormalAppAction(true, currentGroup.getSimpleName(), AppAction.APP_ACTION_23, "" + isChecked, 0);
    }

    private void onLeaveRemindChecked(CompoundButton buttonView, boolean isChecked ){
        if (ignoreCheckEvents) {
            return;
        }
        if (!isManager) {
            return;
        }
        boolean isLeaveGroupRemind = leaveRemindSwitch.isChecked();
        updateGroupAttribute("leave_group_remind", "" + isLeaveGroupRemind);
        AkeyChatUtils.logNormalAppAction(true, currentGroup.getSimpleName(), AppAction.APP_ACTION_24, "" + isChecked, 0);
    }

    /**
     * Manager-only. A rejected remoteDestroyAllowed update resets remoteDestroySwitch.
     */
    private void onRemoteDestroyChecked(CompoundButton buttonView, boolean isChecked ){
        if (ignoreCheckEvents) {
            return;
        }
        if (!isManager) {
            return;
        }
        boolean isRemoteDestroy = remoteDestroySwitch.isChecked();
        updateGroupAttribute("remoteDestroyAllowed", "" + isRemoteDestroy);
        AkeyChatUtils.logNormalAppAction(true, currentGroup.getSimpleName(), AppAction.APP_ACTION_19, "" + isChecked, 0);
    }

    /**
     * Manager-only. The burn row is hidden when the burn feature is not supported, and
     * SupportStateEvent can show it again.
     */
    private void onBurnChecked(CompoundButton buttonView, boolean isChecked ){
        if (ignoreCheckEvents) {
            return;
        }
        if (!isManager) {
            return;
        }
        boolean isBurnForbidden = burnSwitch.isChecked();
        updateGroupAttribute("forbidden_burn", "" + isBurnForbidden);
        AkeyChatUtils.logNormalAppAction(true, currentGroup.getSimpleName(), AppAction.APP_ACTION_15, "" + isChecked, 0);
    }

    /**
     * Managers only. Request code 6 matches mod_type 6, and onActivityResult sends "subject" only
     * when the returned name differs from the current one.
     */
    private void onNicknameClicked(View v){
        if (!isManager) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, UserInfoModActivity.class);
        if (currentGroup != null) {
            intent.putExtra("from_name", currentGroup.getSimpleName());
        }
        intent.putExtra("mod_type", 6);
        intent.putExtra("group_name", currentGroup.getNickName());
        startActivityForResult(intent, 6);
    }

    /**
     * Managers only. Request code 7 matches mod_type 7, and onActivityResult sends "news" when the
     * returned text differs or the current notice is null.
     */
    private void onNoticeClicked(View v){
        if (!isManager) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, UserInfoModActivity.class);
        if (currentGroup != null) {
            intent.putExtra("from_name", currentGroup.getSimpleName());
        }
        intent.putExtra("mod_type", 7);
        intent.putExtra("group_description", currentGroup.getNews());
        startActivityForResult(intent, 7);
    }

    /**
     * Non-managers get no reaction. The editor is started without a result code; this screen
     * applies a changed id in the AkeyUpdateResultEvent handler.
     */
    private void onAkeyIdClicked(View v){
        if (currentGroup != null) {
            currentGroup.getAkeyId();
            if (!isManager) return;
            Intent intent = new Intent();
            intent.setClass(context, ModifyAsimIdActivity.class);
            intent.putExtra("set_akey_id_type_key", 1);
            intent.putExtra("set_akey_id_group_key", currentGroup.getSimpleName());
            startActivity(intent);
        }
    }

    /**
     * Only managers open the cloud drive in "group_ak_cloud_manage" mode from the capacity row.
     * The group-file entry opens "group_ak_cloud_check" mode instead, and only in security mode.
     */
    private void onCloudDriverClicked(View v){
        if (!isManager) {
            Log.w(TAG, "you are not mgr");
            return;
        }
        AkeyChatUtils.startCloudDriverActivity(getIBaseActivity(), "group_ak_cloud_manage", currentGroup.getName(), 0, false);
    }

    private void onNicknameLayoutClicked(View v){
        openModifyAlias();
    }

    /**
     * Passes the raw "aim_group" extra on unchanged, not the resolved simple name.
     */
    private void onSignClicked(View v){
        Intent intent = new Intent(this, SignRankListActivity.class);
        intent.putExtra("aim_group", getIntent().getStringExtra("aim_group"));
        startActivity(intent);
    }

    /**
     * The speak-frequency screen receives the group's simple name under the
     * "group_speak_frequency" key. onResume calls refreshSpeakFrequency, so the label is updated
     * when this screen returns.
     */
    private void onSpeakFrequencyClicked(View v){
        Intent intent = new Intent(this, SetSpeakFrequencyActivity.class);
        intent.putExtra("group_speak_frequency", currentGroup.getSimpleName());
        startActivity(intent);
    }

    private void onComplainClicked(View v){
        Intent intent = new Intent();
        intent.putExtra("target", "mucroom");
        intent.putExtra("id", currentGroup.getName());
        intent.setClass(this, ComplainActivity.class);
        startActivity(intent);
    }

    /**
     * Builds the tip dialog on the first tap only. Later taps show the same instance again.
     */
    private void onVisibleDayClicked(View v){
        if (tipDialog == null) {
            tipDialog = new AKeyDialog(this);
            tipDialog.setPositiveButton(getString(StringRes.know), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipDialog.dismiss();
                }
            });
            tipDialog.setTip(getString(StringRes.chat_set_5));
        }
        tipDialog.show();
    }

    /**
     * Manager-only. refreshViews sets the switch from isGroupMuc, and MucAudioStateEvent and the
     * config checks decide whether its row is shown at all.
     */
    private void onMucMemberChecked(CompoundButton buttonView, boolean isChecked ){
        if (ignoreCheckEvents) {
            return;
        }
        if (!isManager) {
            return;
        }
        boolean isMucMember = mucMemberSwitch.isChecked();
        updateGroupAttribute("allow_group_muc", "" + isMucMember);
        AkeyChatUtils.logNormalAppAction(true, currentGroup.getSimpleName(), AppAction.APP_ACTION_27, "" + isChecked, 0);
    }

    /**
     * Registers with EventBus before anything can call finish. The unregister in onDestroy
     * therefore always has a matching register, even when the group is missing.
     */
    private void init() {
        EventBus.getDefault().register(this);

        String simpleName = getIntent().getStringExtra("aim_group");
        // The extra is normalised with getSimpleNameByGroupname before the lookup. The same steps
        // are repeated in the ACTION_GROUP_CHANGED branch of the receiver.
        currentGroup = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(simpleName));
        if (currentGroup == null) {
            Log.w(TAG, "group is null");
            GroupInfoActivity.this.finish();
            return;
        }
        isManager = currentGroup.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
        isOwner = currentGroup != null && currentGroup.isOwner(AppConfigManager.getInstance().getUsername());

        // The session is looked up by the raw extra. Without a session, the id is derived from the
        // group's simple name and the user's name.
        AKSessionBean akSessionBean = SessionManager.getInstance().getAKSession(simpleName);
        if (akSessionBean != null) {
            sessionId = akSessionBean.getSessionId();
        } else {
            String userName = AppConfigManager.getInstance().getUsername();
            sessionId = StringUtils.getSessionIdByName(currentGroup.getSimpleName(), userName);
        }
        // top view
        titleBackView = ((TextView) findViewById(ViewIds.tv_title_back));
        titleBackView.setOnClickListener(this::onBackClicked);
        //群头像显示
        avatarView = ((CircleImageView) findViewById(ViewIds.group_avatar_img));
        nickText = ((TextView) findViewById(ViewIds.group_nick_text));
        nickText.setSelected(true);
        memberCountText = ((TextView) findViewById(ViewIds.group_member_count));
        memberDividerView = findViewById(ViewIds.v_member_divider);
        memberCountText.setOnClickListener(this::onMemberCountClicked);
        ownerText = ((TextView) findViewById(ViewIds.group_owner_text));
        ownerText.setSelected(true);
        descriptionText = ((TextView) findViewById(ViewIds.group_description_text));
        akeyIdText = ((TextView) findViewById(ViewIds.group_akey_id));
        attentionGrid = ((GridView) findViewById(ViewIds.special_attn_list_g_view));
        msgPushSwitch = ((AKSwitchBtn) findViewById(ViewIds.groupchat_msg_push_toggle_btn));
        screenshotSwitch = ((AKSwitchBtn) findViewById(ViewIds.groupchat_screenshotpunish_toggle_btn));
        readScreenshotSwitch = ((AKSwitchBtn) findViewById(ViewIds.groupchat_screenshotpunish_read_toggle_btn));
        onlyOwnerVoiceSwitch = ((AKSwitchBtn) findViewById(ViewIds.groupchat_msg_banned_toggle_btn));
        blackBoardSwitch = ((AKSwitchBtn) findViewById(ViewIds.groupchat_msg_black_board_toggle_btn));
        searchByAkeyIdSwitch = ((AKSwitchBtn) findViewById(ViewIds.allow_search_by_akey_id));
        publicGroupSwitch = ((AKSwitchBtn) findViewById(ViewIds.groupchat_public_group_toggle_btn));
        joinDirectSwitch = ((AKSwitchBtn) findViewById(ViewIds.tb_join_direct));
        infoProhibitedSwitch = ((AKSwitchBtn) findViewById(ViewIds.groupchat_info_prohibited));
        nickProhibitSwitch = ((AKSwitchBtn) findViewById(ViewIds.groupchat_nickname_prohibited));
        allowMembersVoteSwitch = ((AKSwitchBtn) findViewById(ViewIds.tb_allow_members_vote));
        forbidCheckMemInfoSwitch = ((AKSwitchBtn) findViewById(ViewIds.tbForbiddenCheckMemInfo));
        forbidCheckLayout = findViewById(ViewIds.llForbiddenCheckGroupMemInfo);
        forbidCheckLayout.setVisibility(View.VISIBLE);
        memberHideSwitch = ((AKSwitchBtn) findViewById(ViewIds.switch_btn_mem_hide));
        leaveRemindSwitch = ((AKSwitchBtn) findViewById(ViewIds.switch_btn_leave_group_remind));
        remoteDestroySwitch = ((AKSwitchBtn) findViewById(ViewIds.tb_allow_remote_destroy));
        burnSwitch = ((AKSwitchBtn) findViewById(ViewIds.tbBurn));
        burnLayout = ((LinearLayout) findViewById(ViewIds.llForbiddenBurn));

        findViewById(ViewIds.tv_special_att).setOnClickListener(this::onSpecialAttentionClicked);

        publicGroupLayout = findViewById(ViewIds.public_group_layout);
        // Needs publicGroupLayout, which is found just above. The manager config decides the row's
        // visibility before refreshViews runs.
        refreshPublicGroupVisibility();

        findViewById(ViewIds.qr_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentGroup != null) {
                    AkeyChatUtils.startQRCodeActivity(GroupInfoActivity.this, "groupinfo", currentGroup.getSimpleName(), null);
                }
            }
        });

        //分享群名片
        findViewById(ViewIds.share_group_card).setOnClickListener(new View.OnClickListener() {
            // Builds an outgoing, already-read card message that describes this group: simple
            // name, nickname, akey id, avatar url and card_type "group". It is marked never_burn
            // and encrypted, then handed to the forward flow.
            @Override
            public void onClick(View v) {
                if (currentGroup != null) {
                    ChatMessage chatMessage = new ChatMessage();
                    JSONObject contentJson = new JSONObject();
                    chatMessage.setReadStatus("read");
                    chatMessage.setDir("send_message");
                    chatMessage.setFrom(UserManager.getInstance().getUserMe().getJID());
                    chatMessage.setType("card");
                    chatMessage.setDestroy("never_burn");//forbidden burn
                    chatMessage.setmAttention(null);
                    chatMessage.setTime(DateUtils.getDate(DateUtils.getRightTime()));
                    chatMessage.setTimestamp("" + DateUtils.getRightTime());
                    chatMessage.setSecurity("encryption");
                    MessageManager.setSecurity(chatMessage, true);
                    chatMessage.setUniqueId(StringUtils.genMessageUniqueId());
                    contentJson.put("name", currentGroup.getSimpleName());
                    contentJson.put("nickname", currentGroup.getNickName());
                    contentJson.put("akeyid", currentGroup.getAkeyId());
                    contentJson.put("photo_thumb_url", currentGroup.getAvatarUrl());
                    contentJson.put("card_type", "group");
                    chatMessage.setContent(contentJson.toString());
                    chatMessage.loadsCardInfo(contentJson.toString());
                    // The share-card tip is keyed by the message's unique id, so setUniqueId must
                    // run before this line.
                    GlobalValueProvider.setForwardTip(chatMessage.getUniqueId(), StringRes.dialog_share_card);
                    AkeyChatUtils.prepareTransmitMsg(chatMessage, GroupInfoActivity.this);
                }
            }
        });

        // menu list
        //转让群主
        transferOwnerLayout = findViewById(ViewIds.transfer_group_owner_layout);
        // Does nothing for non-owners. refreshViews also hides this row for anyone but the owner.
        transferOwnerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentGroup == null) {
                    return;
                }
                //只有群主可以转让
                if (isOwner) {
                    Intent intent = new Intent();
                    intent.setClass(context, UserListActivity.class);
                    intent.putExtra("purpose", "select_a_user_transfer");
                    intent.putExtra("aim_group", currentGroup.getSimpleName());
                    startActivity(intent);
                }
            }
        });

        setNicknameLayout = findViewById(ViewIds.set_group_nickname_layout);
        myNickText = ((TextView) findViewById(ViewIds.my_group_nick_txt));

        // Plain members lose the in-group nickname row when nickname changes are prohibited;
        // owners and managers keep it. GroupNicknameProhibitedEvent changes the row later.
        if (currentGroup != null) {
            if (currentGroup.isProhibitedNickname()) {
                if (!currentGroup.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
                    setNicknameLayout.setVisibility(View.GONE);
                }
            }
        }


        refreshMyNickname();
        setNicknameLayout.setOnClickListener(this::onNicknameLayoutClicked);

        // The owner gets the dissolve label, everyone else the exit label. onExitClicked chooses
        // between the two dialogs by the same isOwner flag.
        exitGroupBtn = (TextView) findViewById(ViewIds.exit_group_btn);
        if (isOwner) {
            exitGroupBtn.setText(getString(StringRes.dissolution_group_btn));
        } else {
            exitGroupBtn.setText(getString(StringRes.exit_group_btn));
        }

        exitGroupBtn.setOnClickListener(this::onExitClicked);
        copyGroupView = (TextView) findViewById(ViewIds.copy_group);
        // The copy entry appears only for owners whose role allows group creation. refreshViews
        // and RoleChangedEvent re-evaluate it.
        if (isOwner) {
            copyGroupView.setVisibility(allowCreateGroup() ? View.VISIBLE : View.GONE);
            copyGroupView.setOnClickListener(this::onCopyGroupClicked);


        } else {
            copyGroupView.setVisibility(View.GONE);
        }

        destroyAllMsgsView = (TextView) findViewById(ViewIds.destroy_group_all_messages);
        if (isOwner) {
            destroyAllMsgsView.setVisibility(View.VISIBLE);
            destroyAllMsgsView.setOnClickListener(this::onDestroyAllClicked);
        } else {
            destroyAllMsgsView.setVisibility(View.GONE);
        }
        groupChatBtn = (TextView) findViewById(ViewIds.group_chat_btn);
        groupChatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, GroupChatActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("message.prop.chattype", "group");
                intent.putExtra("aim_group", currentGroup.getName());
                intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                startActivity(intent);
            }
        });
        // Only screenshot, read screenshot, black board and send card get their first state here.
        // The other switches are filled by refreshViews in onResume, which runs after onCreate.
        if (currentGroup != null) {
            // 群推送开关
            msgPushSwitch.setOnCheckedChangeListener(this::onPushChecked);
            //截屏惩罚开关
            screenshotSwitch.setCheckedImmediatelyNoEvent(currentGroup.isScreenShotPunish());
            screenshotSwitch.setOnCheckedChangeListener(this::onScreenshotPunishChecked);
            if (screenshotSwitch.isChecked()) {
                readScreenshotSwitch.setEnabled(false);
            }
            readScreenshotSwitch.setCheckedImmediatelyNoEvent(currentGroup.isReadScreenShotPunish());
            readScreenshotSwitch.setOnCheckedChangeListener(this::onReadScreenshotChecked);

            // Hides the read-screenshot row when the server is older than
            // READ_SCREENSHOT_SERVER_VERSION or when config does not show the read icon.
            if (AppConfigManager.getInstance().isOldServer(ActionRes.READ_SCREENSHOT_SERVER_VERSION) || !AppConfigManager.getInstance().isShowOnlyReadIcon()) {
                findViewById(ViewIds.ll_group_info_publish_read).setVisibility(View.GONE);
            }

            //仅群主发言开关
            onlyOwnerVoiceSwitch.setOnCheckedChangeListener(this::onOnlyOwnerVoiceChecked);

            blackBoardSwitch.setCheckedImmediatelyNoEvent(!currentGroup.isForbiddenBlackBoard());
            blackBoardSwitch.setOnCheckedChangeListener(this::onBlackBoardChecked);

            sendCardSwitch = ((AKSwitchBtn) findViewById(ViewIds.tbCard));
            Log.d(TAG, "value is " + currentGroup.isAllowSendCard());
            sendCardSwitch.setCheckedImmediatelyNoEvent(currentGroup.isAllowSendCard());
            sendCardSwitch.setOnCheckedChangeListener(this::onSendCardChecked);


            searchByAkeyIdSwitch.setOnCheckedChangeListener(this::onSearchByAkeyIdChecked);

            publicGroupSwitch.setOnCheckedChangeListener(this::onPublicGroupChecked);
            joinDirectSwitch.setOnCheckedChangeListener(this::onJoinDirectChecked);
            forbidCheckMemInfoSwitch.setOnCheckedChangeListener(this::onForbidCheckInfoChecked);

            infoProhibitedSwitch.setOnCheckedChangeListener(this::onInfoProhibitedChecked);

            nickProhibitSwitch.setOnCheckedChangeListener(this::onNicknameProhibitedChecked);

            allowMembersVoteSwitch.setOnCheckedChangeListener(this::onMembersVoteChecked);

            memberHideSwitch.setOnCheckedChangeListener(this::onMemberHideChecked);

            leaveRemindSwitch.setOnCheckedChangeListener(this::onLeaveRemindChecked);

            remoteDestroySwitch.setOnCheckedChangeListener(this::onRemoteDestroyChecked);

            burnSwitch.setOnCheckedChangeListener(this::onBurnChecked);

            // The akey id text is only filled when one has been set. For non-managers,
            // refreshViews later writes getAkeyId unconditionally.
            if (currentGroup.hadSetAkeyId()) {
                akeyIdText.setText(currentGroup.getAkeyId());
            }
        }

        // member grid view
        memberGrid = (GridView) findViewById(ViewIds.group_element_grid);
        memberAdapter = new GroupMemberGridAdapter(displayedMembers, currentGroup);
        memberGrid.setAdapter(memberAdapter);
        // A ColorDrawable with colour 0 is fully transparent, so grid cells show no selection
        // highlight.
        memberGrid.setSelector(new ColorDrawable(0));
        //att grid view
        attentionAdapter = new GroupMemberGridAdapter(attentionMembers, currentGroup);
        attentionGrid.setAdapter(attentionAdapter);
        attentionGrid.setSelector(new ColorDrawable(0));
        // Long-pressing a special-attention member offers to add or cancel special attention for
        // that user. The member comes from the tag on the cell's avatar image. It returns true in
        // every case, which consumes the long press.
        attentionGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                GroupUser groupUser = (GroupUser) view.findViewById(ViewIds.group_element_avatar_img).getTag(-835572091);

                if (groupUser == null) {
                    Log.w(TAG, "group user is null");
                    return true;
                }

                User user = groupUser.getUser();
                if (user == null) {
                    Log.w(TAG, "group user is null");
                    return true;
                }

                ArrayList<AKeyMenuOperation> menuOperations = new ArrayList<AKeyMenuOperation>();
                AkeyChatUtils.doAddOrCancelSpecialAttentionOperation(menuOperations, user, GroupInfoActivity.this, currentGroup);

                return true;
            }
        });
        memberAdapter.moreAdapterView = new GroupMemberMoreView(getIBaseActivity(), currentGroup);
        // A GroupUser tag opens ProfileActivity for the user themself, or the member's info page
        // for anyone else. When member info is forbidden and the user is neither owner nor
        // manager, nothing opens. A String tag, the invite entry, opens the multi-select add list
        // for a result.
        memberAdapter.onItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent memberIntent = new Intent();
                Object obj = view.findViewById(ViewIds.group_element_avatar_img).getTag(-835572091);
                if (obj instanceof GroupUser) {
                    User u = ((GroupUser) obj).getUser();
                    if (u == null) {
                        Log.w(TAG, "null user");
                        return;
                    }
                    if (currentGroup.isForbiddenCheckMemInfo() && !currentGroup.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
                        Log.w(TAG, "is not owner or manager and forbidden check member info");
                        return;
                    }

                    User userMe = UserManager.getInstance().getUserMe();
                    if (userMe != null && userMe.getJID().equals(u.getJID())) {
                        startActivity(new Intent(context, ProfileActivity.class));
                    } else {
                        memberIntent.putExtra("aim_user", u.getJID());
                        memberIntent.putExtra("group_mode", 1);
                        memberIntent.putExtra("group_name_key", currentGroup.getSimpleName());
                        memberIntent.setClass(GroupInfoActivity.this, UserInfoActivity.class);
                        startActivity(memberIntent);
                    }
                } else if (obj instanceof String) {
                    memberIntent.setClass(context, UserListActivity.class);
                    memberIntent.putExtra("purpose", "add_group_member");
                    memberIntent.putExtra("aim_group", currentGroup.getSimpleName());
                    memberIntent.putExtra("radioMode", false);
                    startActivityForResult(memberIntent, REQUEST_INVITE_ALL_USER);
                }
            }
        };
        // Managers only. The chosen image comes back through onActivityResult with request codes 3
        // or 4, and then goes through the crop.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isManager) return;
                AkeyChatUtils.showDialogChooseImage(getIBaseActivity());
            }
        });
        nickText.setOnClickListener(this::onNicknameClicked);
        descriptionText.setOnClickListener(this::onNoticeClicked);
        akeyIdText.setOnClickListener(this::onAkeyIdClicked);

        capacityText = (TextView) findViewById(ViewIds.group_cap_tv);
        capacityText.setSelected(true);
        findViewById(ViewIds.group_cap_layout).setOnClickListener(this::onCloudDriverClicked);
        // Hidden when config lacks the burn feature. SupportStateEvent can show the row again
        // later.
        if (!AppConfigManager.getInstance().isSupportBurnFeature()) {
            burnLayout.setVisibility(View.GONE);
        }
        // Non-managers send a GroupInfoProhibitedEvent carrying the group's prohibit flag. This
        // activity's handler for that event hides the info rows when the flag is true.
        if (!isManager) {
            EventBusUtils.sendEvent(new GroupInfoProhibitedEvent(currentGroup.isProhibitedGroupInfo()));
        }
        signLayout = findViewById(ViewIds.sign_group_layout);
        signStatusText = ((TextView) findViewById(ViewIds.group_sign_status));
        // The sign status text starts from isOpenOfSign, and ToggleState events update it later.
        // The row is shown to the owner only.
        updateSignStatus(currentGroup.isOpenOfSign());
        signLayout.setOnClickListener(this::onSignClicked);
        if (isOwner) {
            signLayout.setVisibility(View.VISIBLE);
        } else {
            signLayout.setVisibility(View.GONE);
        }
        speakLayout = findViewById(ViewIds.set_group_speak_layout);
        speakSizeLayout = findViewById(ViewIds.set_group_speak_size_layout);
        speakLinesLayout = findViewById(ViewIds.set_group_speak_lines_layout);
        speakText = ((TextView) findViewById(ViewIds.group_speak_txt));
        speakLayout.setOnClickListener(this::onSpeakFrequencyClicked);
        // Group files open only in security mode. Outside it, the user gets a toast and no screen.
        findViewById(ViewIds.group_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //下载之前先检查密聊模下才可以查看云盘文件
                if (!AKeyManager.isSecurity()) {
                    getIBaseActivity().showToast(getString(StringRes.no_sec_mode_forbidden_check_attach));
                } else {
                    AkeyChatUtils.startCloudDriverActivity(getIBaseActivity(), "group_ak_cloud_check", currentGroup.getName(), 0, false);
                }
            }
        });


        View complainView = findViewById(ViewIds.complain);
        if (AppConfigManager.getInstance().needHideComplain()) {
            complainView.setVisibility(View.GONE);
        }
        complainView.setOnClickListener(this::onComplainClicked);
        visibleDayText = (TextView) findViewById(ViewIds.visible_day);
        visibleDayText.setOnClickListener(this::onVisibleDayClicked);

        chatVisibleLayout = findViewById(ViewIds.group_chat_visible);
        mucMemberSwitch = ((AKSwitchBtn) findViewById(ViewIds.switch_btn_muc_member));
        mucMemberSwitch.setOnCheckedChangeListener(this::onMucMemberChecked);
        mucMemberLayout = findViewById((ViewIds.ll_muc_member));
        // Called last because it uses chatVisibleLayout and visibleDayText, which are found just
        // above.
        refreshChatLongTime();
    }

    /**
     * Does nothing without a connection. The owner gets the dissolve dialog, everyone else the
     * exit dialog.
     */
    private void onExitClicked(View v){
        if (!AkeyChatUtils.checkIsConnected()) {
            return;
        }
        if (isOwner) {
            showDissolveDialog();
        } else {
            showExitDialog();
        }
    }

    /**
     * Checks the connection again when the user confirms, since it may have dropped while the
     * dialog was open. The copy events later dismiss the progress dialog.
     */
    private void onCopyConfirmed(AKeyDialog dialog, View view) {
        dialog.dismiss();
        if (AkeyChatUtils.checkIsConnected()) {
            IBaseActivity baseActivity = getIBaseActivity();
            AkeyChatUtils.handleCopyGroupClick(currentGroup, baseActivity);
        } else {
            AkeyChatUtils.showToast(StringRes.message_server_unavailable);
            Log.w("GroupInfoActivity", "The client is disconnected, can not send packet");
        }
    }

    private static void onCopyCancelled(AKeyDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Re-checks the role rule before showing the dialog, because the entry may still be visible
     * after the role changed. Touching outside the dialog does not close it.
     */
    private void onCopyGroupClicked(View v){
        if (!allowCreateGroup()) {
            return;
        }

        final AKeyDialog dialog = new AKeyDialog(getIBaseActivity().getContext());
        dialog.setTitle(getIBaseActivity().getContext().getString(StringRes.copy_group));
        dialog.setMessage(getIBaseActivity().getContext().getString(StringRes.copy_group_dialog_messag));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton(getIBaseActivity().getContext().getString(StringRes.ok), dialog1 -> onCopyConfirmed(dialog, dialog1));
        dialog.setNegativeButton(getIBaseActivity().getContext().getString(StringRes.cancel), dialog1 -> onCopyCancelled(dialog, dialog1));
        dialog.show();
    }

    /**
     * Needs a connection. The alert's confirm action dismisses the alert and asks AkeyChatUtils to
     * destroy all messages of this group.
     */
    private void onDestroyAllClicked(View v){
        if (AkeyChatUtils.checkIsConnected()) {
            getIBaseActivity().showAlertDialog(getString(StringRes.dialog_group_destroy_alert), v1 -> {
                getIBaseActivity().dismissAlertDialog();
                AkeyChatUtils.destroyGroupAllMsgs(getIBaseActivity(), currentGroup);
            });
        } else {
            AkeyChatUtils.showToast(StringRes.message_server_unavailable);
            Log.w("GroupInfoActivity", "The client is disconnected, can not send packet");
        }
    }

    /**
     * Sends the group's stored push status, "open" or "close", as a PushStatusIq and waits up to
     * Smack's default reply timeout for the reply with the same stanza id. It returns "success" or
     * "failed", and null on timeout or exception. "failed" covers both a dead connection and a
     * rejected reply.
     */
    public class PushStatusTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String result = null;
            if (!XMPPConnectionManager.ConnectionHolder.getInstance().isEffective()) {
                result = "failed";
                return result;
            }
            XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
            String groupName = currentGroup.getName();
            String pushStatus = null;
            if (currentGroup.getPushStatus()) {
                pushStatus = "open";
            } else {
                pushStatus = "close";
            }
            StanzaCollector collector = null;
            try {
                Stanza iq = new PushStatusIq(groupName, pushStatus);
                // The collector is created before the stanza is sent, so a fast reply cannot be
                // missed. It is cancelled on both the normal path and the exception path.
                collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
                connection.sendStanza(iq);
                PushStatusIq returnIq = (PushStatusIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                collector.cancel();
                if (returnIq == null) {
                    result = null;
                    Log.i(TAG, "server_unavaiable");
                    return null;
                }
                if (returnIq.isSuccess()) {
                    result = "success";
                } else {
                    result = "failed";
                }
            } catch (Exception e) {
                if (collector != null) {
                    collector.cancel();
                }
                e.printStackTrace();
                Log.i(TAG, "exception");
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            if ("success".equals(s)) {
                Log.i(TAG, "result is success");
            } else {
                Log.i(TAG, "result is " + s);
                // Any result other than "success" undoes the change made in onPushChecked.
                // Example: the user turns push on and the group is set to true; on failure the
                // switch becomes false and that false value is written back to the group.
                msgPushSwitch.setCheckedImmediatelyNoEvent(!currentGroup.getPushStatus());
                currentGroup.setPushStatus(msgPushSwitch.isChecked());
            }
            super.onPostExecute(s);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }
    }

    /**
     * Push status is stored on the group before sending, and it is sent by PushStatusTask rather
     * than updateGroupAttribute. There is no isManager check, so every member can change it.
     */
    private void onPushChecked(CompoundButton buttonView, boolean isChecked ){
        if (ignoreCheckEvents) {
            return;
        }
        currentGroup.setPushStatus(isChecked);
        new PushStatusTask().execute();
        AkeyChatUtils.logNormalAppAction(true, currentGroup.getSimpleName(), AppAction.APP_ACTION_10, "" + isChecked, 0);
    }



    private void dismissDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * 获取云盘的容量
     *
     * @throws Exception
     */
    private void queryCapacity(ObservableEmitter<Map.Entry<Long, Long>> emitter) throws Exception {
        emitter.onNext(SyncManager.getSingleton().queryAkeyCloudCapacity(sessionId));

        emitter.onComplete();
    }

    /**
     * 退群
     */
    private void quitGroup() {
        Group g = currentGroup;
        String result = null;
        String groupName = g.getName();
        try {
            result = GroupManager.getInstance().quitFromExistGroup(groupName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        GroupManager.getInstance().handleExitGroupResult(g, result);
    }

    private void onQuitConfirmed(AKeyDialog dialog, View view) {
        dialog.dismiss();
        new RunActionTask(() -> quitGroup(), StringRes.quiting_group, true, getIBaseActivity())
                .execute(new String[]{"quitgroup"});
    }

    private static void onQuitCancelled(AKeyDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * isNotify comes from the check box of the dissolve dialog and is passed through unchanged.
     */
    private void destroyGroup(Boolean isNotify) {
        AkeyChatUtils.destroyGroup(currentGroup.getName(), isNotify);
    }

    private void onDestroyConfirmed(AKeyDialog dialog, View view) {
        dialog.dismiss();
        // The check box, unchecked by default in showDissolveDialog, decides whether members are
        // notified. Its value is read after dismiss and captured for the background task.
        Boolean isNotifyMem = dialog.getChecked();
        new RunActionTask(() -> destroyGroup(isNotifyMem), StringRes.desing_group, true, getIBaseActivity())
                .execute(new String[]{"desgroup"});
    }

    private static void onDestroyCancelled(AKeyDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * 更新显示成员：最多显示8个成员，成员分为三部分，1.群主 2.管理员， 3.群组成员
     *
     * @param memberMap
     */
    private void updateDisplayedMembers(ConcurrentMap<String, GroupUser> memberMap) {
        String myJid = AppConfigManager.getInstance().getUsername();
        boolean isCtrl = currentGroup.isOwnerOrManager(myJid);
        displayedMembers.clear();
        int count = 0;
        //将群主信息加入到displayedMembers数组中
        GroupUser ownerGUser = currentGroup.getMemberByName(currentGroup.getOwner());
        if (ownerGUser != null) {
            displayedMembers.add(ownerGUser);
            count++;
        }
        // Owners and managers stop at 7 people, which leaves a place for the invite entry; plain
        // members stop at 8.
        int maxCount = isCtrl ? 7 : 8;
        //将群管理员信息加入到displayedMembers数组中
        Map mMembers = currentGroup.getmGroupManagerMap();
        if (null != mMembers && mMembers.size() > 0) {
            ArrayList mgrList = new ArrayList<>();
            for (String key : (Set<String>) mMembers.keySet()) {
                if (count >= maxCount) {
                    break;
                }
                if (currentGroup.isOwner(key)) {
                    continue;
                }
                mgrList.add(mMembers.get(key));
                count++;
            }
            // Only the managers already picked are sorted. Which ones get picked once the cap is
            // reached follows the map's iteration order.
            Collections.sort(mgrList, new PinyinComparator());
            displayedMembers.addAll(mgrList);
        }
        //非管理者时将自己加入到displayedMembers
        if (!isCtrl) {
            // The user's own entry is added whenever it exists. The count is increased but not
            // compared with maxCount first.
            GroupUser me = currentGroup.getMemberByName(AppConfigManager.getInstance().getUsername());
            if (me != null) {
                displayedMembers.add(me);
                count++;
            }
        }

        JSONArray jids = currentGroup.getmAttentionList();
        //特别关注成员
        if (null != jids && jids.size() > 0) {
            int i = 0;
            while (i < jids.size() && count < maxCount) {
                GroupUser m_user = currentGroup.getMemberByName(jids.getString(i));
                // Skips jids already shown, such as the owner, a manager or the user, and jids
                // that no longer map to a member.
                if (!displayedMembers.contains(m_user) && null != m_user) {
                    displayedMembers.add(m_user);
                    count++;
                }
                i++;
            }
        }

        //将群成员信息加入到displayedMembers中
        for (String key : memberMap.keySet()) {
            GroupUser user = memberMap.get(key);
            if (displayedMembers.contains(user)) {
                continue;
            }
            if (count >= maxCount) {
                break;
            }
            // Members on the attention list are left to the loop above. Any that loop did not add
            // because of the cap are not added here either.
            if (currentGroup.isMemberInAttentionList(user.getUser().getName())) {
                continue;
            }
            displayedMembers.add(user);
            count++;
        }

        //将邀请选项也加入到displayedMembers
        if (isCtrl) {
            displayedMembers.add("invite_member");
        }

    }

    /**
     * The key is treated as the used size and the value as the total, and both are formatted by
     * CapacityFormatter. Example: (-1, -1) shows no_limit; (1024, 2048) fills
     * total_capacity_x_used_x with the total first, then the used size.
     */
    private void showCapacity(Map.Entry<Long, Long> capacity) {
        Log.i(TAG, "curr capacity:" + capacity + " max cap:" + capacity.getValue());
        if (capacity.getKey() < 0 && capacity.getValue() < 0) {
            capacityText.setText(getString(StringRes.no_limit));
            return;
        }

        String currCapStr = CapacityFormatter.getShowCapacity(capacity.getKey());
        String totalCapStr = CapacityFormatter.getShowCapacity(capacity.getValue());

        capacityText.setText(getString(StringRes.total_capacity_x_used_x, totalCapStr, currCapStr));
    }

    /**
     * Plain members see all_group_member_no instead of numbers when config turns off public
     * counts. Otherwise the member map size and the configured maximum fill all_group_member, e.g.
     * 35 and 500.
     */
    private void refreshMemberCount() {
        String memberCountStr;
        if (!AppConfigManager.getInstance().isPublicDisplayMucroomCount() &&
                !currentGroup.isOwnerOrManager(UserManager.getInstance().getUserMe().getJID())) {
            memberCountStr = getString(StringRes.all_group_member_no);
        } else {
            memberCountStr = String.format(getString(StringRes.all_group_member), currentGroup.getMemberMap().size(), AppConfigManager.getInstance().getmMaxMemberCount());
        }
        memberCountText.setText(memberCountStr);
    }

    /**
     * 根据group信息刷新界面
     */
    protected void refreshViews() {
        refreshGroupInfo();
        // Recomputed after refreshGroupInfo, which updates isManager but not isOwner.
        isOwner = currentGroup != null && currentGroup.isOwner(AppConfigManager.getInstance().getUsername());
        isManager = currentGroup != null && currentGroup.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
        GlideImageManager.getInstance().displayGroupAvatar(currentGroup, avatarView);
        if (currentGroup.isOnlyOwnerVoice()) {
            onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(false);
        }

        if (currentGroup.isScreenShotPunish()) {
            screenshotSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            screenshotSwitch.setCheckedImmediatelyNoEvent(false);
        }
        if (currentGroup.getAllowSearchByAkeyId()) {
            searchByAkeyIdSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            searchByAkeyIdSwitch.setCheckedImmediatelyNoEvent(false);
        }
        if (currentGroup.isPubilcGroup()) {
            publicGroupSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            publicGroupSwitch.setCheckedImmediatelyNoEvent(false);
        }

        if (currentGroup.isAllowJoinDirect()) {
            joinDirectSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            joinDirectSwitch.setCheckedImmediatelyNoEvent(false);
        }
        if (currentGroup.isForbiddenCheckMemInfo()) {
            forbidCheckMemInfoSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            forbidCheckMemInfoSwitch.setCheckedImmediatelyNoEvent(false);
        }
        burnSwitch.setCheckedImmediatelyNoEvent(currentGroup.isForbiddenBurn());
        sendCardSwitch.setCheckedImmediatelyNoEvent(currentGroup.isAllowSendCard());
        infoProhibitedSwitch.setCheckedImmediatelyNoEvent(currentGroup.isProhibitedGroupInfo());
        nickProhibitSwitch.setCheckedImmediatelyNoEvent(currentGroup.isProhibitedNickname());
        allowMembersVoteSwitch.setCheckedImmediatelyNoEvent(currentGroup.getAllowMembersVote());
        if (currentGroup.isMemberHide()) {
            memberHideSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            memberHideSwitch.setCheckedImmediatelyNoEvent(false);
        }
        if (currentGroup.isLeaveGroupRemind()) {
            leaveRemindSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            leaveRemindSwitch.setCheckedImmediatelyNoEvent(false);
        }
        if (currentGroup.isAllowRemoteDestroy()) {
            remoteDestroySwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            remoteDestroySwitch.setCheckedImmediatelyNoEvent(false);
        }

        if (!currentGroup.isForbiddenBlackBoard()) {
            blackBoardSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            blackBoardSwitch.setCheckedImmediatelyNoEvent(false);
        }
        msgPushSwitch.setCheckedImmediatelyNoEvent(currentGroup.getPushStatus());
        // Managers may edit most switches. Screenshot, read screenshot, owner transfer and sign
        // stay enabled or visible for the owner only.
        if (isManager) {
            int shadColor = ColorRes.darkgray;
            nickText.setTextColor(getResources().getColor(shadColor));
            descriptionText.setTextColor(getResources().getColor(shadColor));
            onlyOwnerVoiceSwitch.setEnabled(true);
            if (currentGroup.isOwner(AppConfigManager.getInstance().getUsername())) {
                screenshotSwitch.setEnabled(true);
                transferOwnerLayout.setVisibility(View.VISIBLE);
                signLayout.setVisibility(View.VISIBLE);
                if (screenshotSwitch.isChecked()) {
                    readScreenshotSwitch.setCheckedImmediatelyNoEvent(true);
                    readScreenshotSwitch.setEnabled(false);
                } else {
                    readScreenshotSwitch.setEnabled(true);
                }
            } else {
                screenshotSwitch.setEnabled(false);
                readScreenshotSwitch.setEnabled(false);
                transferOwnerLayout.setVisibility(View.GONE);
                signLayout.setVisibility(View.GONE);
            }
            searchByAkeyIdSwitch.setEnabled(true);
            publicGroupSwitch.setEnabled(true);
            joinDirectSwitch.setEnabled(true);
            forbidCheckMemInfoSwitch.setEnabled(true);
            infoProhibitedSwitch.setEnabled(true);
            nickProhibitSwitch.setEnabled(true);
            allowMembersVoteSwitch.setEnabled(true);
            burnSwitch.setEnabled(true);
            sendCardSwitch.setEnabled(true);
            memberHideSwitch.setEnabled(true);
            leaveRemindSwitch.setEnabled(true);
            remoteDestroySwitch.setEnabled(true);
            blackBoardSwitch.setEnabled(true);
            mucMemberLayout.setVisibility(View.VISIBLE);
            mucMemberSwitch.setEnabled(true);
        } else {
            if (currentGroup != null) {
                mucMemberLayout.setVisibility(currentGroup.isGroupMuc() ? View.VISIBLE : View.GONE);
            }
            mucMemberSwitch.setEnabled(false);

            akeyIdText.setText(currentGroup.getAkeyId());
            transferOwnerLayout.setVisibility(View.GONE);
            onlyOwnerVoiceSwitch.setEnabled(false);
            screenshotSwitch.setEnabled(false);
            readScreenshotSwitch.setEnabled(false);
            searchByAkeyIdSwitch.setEnabled(false);
            publicGroupSwitch.setEnabled(false);
            blackBoardSwitch.setEnabled(false);
            joinDirectSwitch.setEnabled(false);
            forbidCheckMemInfoSwitch.setEnabled(false);
            infoProhibitedSwitch.setEnabled(false);
            nickProhibitSwitch.setEnabled(false);
            allowMembersVoteSwitch.setEnabled(false);
            burnSwitch.setEnabled(false);
            sendCardSwitch.setEnabled(false);
            memberHideSwitch.setEnabled(false);
            leaveRemindSwitch.setEnabled(false);
            remoteDestroySwitch.setEnabled(false);
            // Removes a trailing String entry from the member list and redraws the grid when one
            // is there. Plain members never see an invite cell.
            int index = displayedMembers.size() - 1;
            Object obj = displayedMembers.get(index);
            if (obj instanceof String) {
                displayedMembers.remove(obj);
                memberAdapter.notifyDataSetChanged();
            }
            signLayout.setVisibility(View.GONE);
        }

        // Config checks override the role-based choice above. Either flag being false hides the
        // muc row for everyone.
        if (!AppConfigManager.getInstance().isCanMucAudio() || !AKCAppConfiguration.INSTANCE.canGroupMuc()) {
            mucMemberLayout.setVisibility(View.GONE);
        }

        nickText.setText(currentGroup.getNickName());
        descriptionText.setText(currentGroup.getNews());
        GroupUser ownerObj = null;
        if (currentGroup.getOwner() != null) {
            ownerObj = currentGroup.getMemberByName(currentGroup.getOwner());
            Group g = currentGroup;
            // The owner label is filled only when the group is complete and the owner is found
            // among the members. Otherwise it is cleared.
            if (g != null && g.isComplete() && ownerObj != null) {
                ownerText.setText(DisplayNameHelper.getUserDisplayNameWithGroupProhibit(ownerObj, currentGroup));
            } else {
                ownerText.setText("");
            }

        }
        // Sets onlyOwnerVoiceSwitch from isOnlyOwnerVoice a second time. Both isOnlyAudio branches
        // set the same value, so only isOnlyOwnerVoice decides the state.
        if (currentGroup != null) {
            Log.d(TAG, "audio banned status 3 :" + currentGroup.isOnlyOwnerVoice() + " " + currentGroup.isOnlyAudio());
            if (currentGroup.isOnlyOwnerVoice()) {
                if (currentGroup.isOnlyAudio()) {
                    onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(true);
                } else {
                    onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(true);
                }
            } else {
                if (currentGroup.isOnlyAudio()) {
                    onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(false);
                } else {
                    onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(false);
                }
            }
        }


        if (currentGroup.isOwner(AppConfigManager.getInstance().getUsername())) {
            copyGroupView.setVisibility(allowCreateGroup() ? View.VISIBLE : View.GONE);
        } else {
            copyGroupView.setVisibility(View.GONE);
        }

        if (currentGroup.isOwner(AppConfigManager.getInstance().getUsername())) {
            destroyAllMsgsView.setVisibility(View.VISIBLE);
        } else {
            destroyAllMsgsView.setVisibility(View.GONE);
        }
        if (isOwner) {
            exitGroupBtn.setText(getString(StringRes.dissolution_group_btn));
        } else {
            exitGroupBtn.setText(getString(StringRes.exit_group_btn));
        }
        //是否显示成员

        updateMemberVisibility();

        if (isManager) {
            speakLayout.setVisibility(View.VISIBLE);
            speakSizeLayout.setVisibility(View.VISIBLE);
            speakLinesLayout.setVisibility(View.VISIBLE);
        } else {
            speakLayout.setVisibility(View.GONE);
            speakSizeLayout.setVisibility(View.GONE);
            speakLinesLayout.setVisibility(View.GONE);
        }
        // Updates the muc switch state last, without an event, after the role block has settled
        // its visibility and enabled state.
        mucMemberSwitch.setCheckedImmediatelyNoEvent(currentGroup.isGroupMuc());
    }

    /**
     * 是否退出群
     */
    protected void showExitDialog() {
        AKeyDialog dialog = new AKeyDialog(this);
        dialog.setTip(getString(StringRes.group_exit));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton(getString(StringRes.yes), dialog1 -> onQuitConfirmed(dialog, dialog1));
        dialog.setNegativeButton(getString(StringRes.no), dialog1 -> onQuitCancelled(dialog, dialog1));
        dialog.show();
    }

    /**
     * 是否解散群
     */
    protected void showDissolveDialog() {
        final AKeyDialog dialog = new AKeyDialog(this);
        dialog.setTip(getString(StringRes.dissolution_group, currentGroup.getNickName()));
        dialog.setCheck(false);
        dialog.setJournal(getString(StringRes.notify_group_members));
        dialog.setPositiveButton(getResources().getString(StringRes.dissolution), dialog1 -> onDestroyConfirmed(dialog, dialog1))
                .setNegativeButton(getResources().getString(StringRes.cancel), dialog1 -> onDestroyCancelled(dialog, dialog1));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    /**
     * Any result other than RESULT_OK ends here. For the image request codes 3, 4 and REQUEST_CROP
     * it also clears AKApplication.isSelectingImage.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            if (requestCode == 3 || requestCode == 4 || requestCode == AkeyChatUtils.REQUEST_CROP) {
                AKApplication.isSelectingImage = false;
            }
            return;
        }

        if (requestCode == 6) {
            String name = data.getStringExtra("group_name");

            // Sends "subject" only when the returned name differs from the current nickname.
            // Returning the same name sends nothing and shows no toast.
            if (!currentGroup.getNickName().equals(name)) {
                updateGroupAttribute("subject", name);
            }
        } else if (requestCode == 7) {
            String description = data.getStringExtra("group_description");

            // A null current notice always counts as changed, so any returned description is sent.
            if (currentGroup.getNews() == null || !currentGroup.getNews().equals(description)) {
                updateGroupAttribute("news", description);
            }
        } else if (requestCode == 3) {
            // A returned content Uri is resolved to a file path and rewrapped as a FileProvider
            // Uri. When no path can be resolved, the original Uri is cropped as it is.
            if (data != null) {

                Uri uri = data.getData();
                if (uri == null) {
                    Log.e(TAG, "uri is null");
                    return;
                }
                String path = FileUtil.getPath(this, uri);
                if (!TextUtils.isEmpty(path)) {
                    uri = AkeyChatUtils.getUriByFileProvider(this, new File(path));
                }
                cropAvatar(uri);
            }
        } else if (requestCode == 4) {
            // Uses the temp picture path from config and stores the File in tempAvatarFile, then
            // starts the crop on its FileProvider Uri.
            Uri uri = AkeyChatUtils.getUriByFileProvider(this, tempAvatarFile = new File(AppConfigManager.getInstance().getTempPic()));
            cropAvatar(uri);
        } else if (requestCode == AkeyChatUtils.REQUEST_CROP) {
            AKApplication.isSelectingImage = false;
            if (XMPPConnectionManager.ConnectionHolder.getInstance().isEffective()) {
                if (data != null) {
                    String d_path;
                    Uri uri = null;
                    boolean flag = data.getBooleanExtra("FLAG", false);
                    if (flag) {
                        d_path = data.getStringExtra("data");
                        Log.i(TAG, "avatarUrl path:" + d_path);
                    } else {
                        if (android.os.Build.VERSION.SDK_INT > 28) {
                            d_path = FileUtil.getImagePickCropAndroidR();
                            uri = data.getData();
                            if (uri == null) {
                                uri = Uri.fromFile(new File(FileUtil.getImagePickCropAndroidR()));
                            }
                        } else {
                            d_path = MediaTypeUtils.generateGroupAvatarAbsolutePath(currentGroup.getSimpleName());
                        }
                    }
                    saveAvatarFromPath(d_path, uri, flag);
                }
            } else {
                Toast.makeText(context, context.getString(StringRes.update_avatar_fail), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_INVITE_ALL_USER) {
            data.getStringArrayListExtra("aim_user_list").size();
        } else if (requestCode == 25) {
            // Shows the progress dialog and posts SetGroupAliasEvent, which this activity handles
            // on an EventBus background thread. That handler dismisses the dialog.
            String name = data.getStringExtra("group_alias");
            Group g = currentGroup;
            if (g != null) {
                getIBaseActivity().showPGDialog(null, getString(StringRes.setting_group_alias));
                EventBus.getDefault().post(new SetGroupAliasEvent(currentGroup.getSimpleName(), name));
            }
        }

    }

    /**
     * Sends the alias on an EventBus background thread and dismisses the progress dialog on the UI
     * thread as soon as the call returns. On success it sets the local nickname and then either
     * applies the version step locally or resyncs the group list. A null reply stops after the
     * dialog is dismissed.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(SetGroupAliasEvent event) {
        String nickName = event.alias;
        if (currentGroup != null && currentGroup.getSimpleName().equals(event.simpleName)) {
            GroupAliasIQ iq = GroupManager.getInstance().setGroupAlias(currentGroup.getSimpleName(), nickName);
            runOnUiThread(() -> dismissDialog());
            if (iq == null) {
                Log.w(TAG, "iq ext is null");
                return;
            }
            String result = iq.result;
            long groupVersionCode = iq.getmGroupVersionCode();
            long listVersionCode = iq.getmListVersionCode();
            Log.i(TAG, "local g-ver-code:" + currentGroup.getmVersionCode() + ",remote-ver-code:" + groupVersionCode
                    + ",list-ver-code:" + listVersionCode + ",result:" + result);
            if ("success".equals(result)) {
                currentGroup.getMemberByName(AppConfigManager.getInstance().getUsername()).setmNickname(nickName);
                // The update is applied locally only when the remote group version is exactly one
                // above the local one and dontNeedSyncAllGroup accepts the list version. Example:
                // local 41 and remote 42 store 42 and write the members to the database. Local 40
                // and remote 42 trigger syncGroupsListInfo instead.
                if (groupVersionCode - 1 == currentGroup.getmVersionCode() && StringUtils.dontNeedSyncAllGroup(
                        GroupManager.getInstance().getGroupListVersionCode(), listVersionCode, 1)) {
                    currentGroup.setmVersionCode(groupVersionCode);
                    GroupManager.getInstance().updateGroupMembersInfoInDB(currentGroup);
                    GroupManager.getInstance().updateGroupsListSyncInfo(listVersionCode);
                } else {
                    GroupManager.getInstance().syncGroupsListInfo(listVersionCode);
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On success it redraws the grid and the user's nickname, and for the owner
                    // also the owner label, which falls back to the display name when the alias is
                    // empty. Any other result string is shown as a toast.
                    if ("success".equals(result)) {
                        memberAdapter.notifyDataSetChanged();
                        refreshMyNickname();
                        if (currentGroup.isOwner(AppConfigManager.getInstance().getUsername())) {
                            if (!TextUtils.isEmpty(nickName)) {
                                ownerText.setText(nickName);
                            } else {
                                GroupUser owner = currentGroup.getMemberByName(currentGroup.getOwner());
                                if (currentGroup != null && currentGroup.isComplete() && owner != null) {
                                    ownerText.setText(owner.getDisplayName());
                                } else {
                                    ownerText.setText("");
                                }
                            }
                        }
                    } else {
                        getIBaseActivity().showToast(result);
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, since a window feature cannot be
        // requested after content is added. init then looks up views from this layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.group_info);
        init();
    }

    @Override
    public void onDestroy() {
        // Dismisses any progress dialog still open. It unregisters from EventBus to match the
        // register that init performs before any early finish.
        getIBaseActivity().dismissPGDialog();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CopyGroupSuccessEvent event) {
        getIBaseActivity().dismissPGDialog();
        getIBaseActivity().showToast(getResources().getString(StringRes.copy_success_tips));
        if (!TextUtils.isEmpty(event.getWith())) {
            AkeyChatUtils.startChatActivity(this, event.getWith(), null, event.getType(), null);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MemberCountChangedEvent event) {
        refreshMemberCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupMembersChangedEvent event) {
        if (event.simpleName == null) {
            Log.w(TAG, "simple is null,ignore this event");
            return;
        }
        if (currentGroup != null && currentGroup.getSimpleName().equals(event.simpleName)) {
            refreshGroupInfo();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupCountChangeEvent event) {
        if (event.getCount() <= 0) {
            Log.w(TAG, "simple maxCount is error,ignore this event");
            return;
        }
        if (currentGroup != null) {
            refreshGroupInfo();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AddGroupMemberResultEvent event) {
        String addResult = event.getmAddResult();
        String hint = event.getmResultHintConet();
        String comes = event.getComes();
        if (hint != null && "GroupInfoActivity".equals(comes)) {
            getIBaseActivity().showToast(hint);
        }
        if ("success".equals(addResult)) {
            refreshGroupInfo();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupOperationResultEvent event) {
        String result = event.result;
        String hint = event.hint;
        if (hint != null) {
            getIBaseActivity().showToast(hint);
        }
        if ("success".equals(result)) {
            refreshGroupInfo();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserInfoChangedEvent event) {
        String userName = event.userName;
        if (currentGroup != null && userName != null && GroupManager.getInstance().isMemberInGroupByName(userName, currentGroup.getName())) {
            if (memberAdapter != null) {
                memberAdapter.notifyDataSetChanged();
            }
            if (attentionAdapter != null) {
                attentionAdapter.notifyDataSetChanged();
            }
            if (currentGroup.isOwner(userName)) {
                ownerText.setText(currentGroup.getMemberByName(userName).getDisplayName());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupAvatarChangedEvent event) {
        GlideImageManager.getInstance().displayGroupAvatar(currentGroup, avatarView);
        getIBaseActivity().dismissPGDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChatLongTimeChangedEvent event) {
        refreshChatLongTime();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupListChangedEvent event) {
        refreshViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupStatusEvent event) {
        if (currentGroup == null || event == null) {
            return;
        }
        int mode = event.getmEventType();
        if (currentGroup.getSimpleName().equals(event.getmGroupSimpleName()) && (
                1 == mode || 3 == mode || 2 == mode)) {
            finish();
            return;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupInfoChangedEvent event) {
        if (event.group == null) {
            return;
        }
        if (event.group.getSimpleName().equals(currentGroup.getSimpleName())) {
            refreshViews();
        }
        refreshSpeakFrequency();
        refreshChatLongTime();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ComposedGroupAvatarEvent event) {
        if (event.getG().getName().equals(currentGroup.getName())) {
            GlideImageManager.getInstance().displayGroupAvatar(currentGroup, avatarView);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AddressBookChangedEvent event) {
        refreshPublicGroupVisibility();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupInfoProhibitedEvent event) {
        boolean prohibitedGroupInfo = event.getProhibit();
        int visibility = View.VISIBLE;
        if (!isManager) {
            visibility = prohibitedGroupInfo ? View.GONE : View.VISIBLE;
        }
        refreshPublicGroupVisibility();
        findViewById(ViewIds.qr_code).setVisibility(visibility);
        findViewById(ViewIds.ll_group_info_all).setVisibility(visibility);
        findViewById(ViewIds.ll_group_info_owner).setVisibility(visibility);
        findViewById(ViewIds.asim_id_layout).setVisibility(visibility);
        findViewById(ViewIds.ll_group_info_publish).setVisibility(visibility);
        findViewById(ViewIds.chat_msg_banned_layout).setVisibility(visibility);
        findViewById(ViewIds.ll_member_hide).setVisibility(visibility);
        findViewById(ViewIds.ll_group_info_enter).setVisibility(visibility);
        findViewById(ViewIds.ll_group_info_prohibited).setVisibility(visibility);
        findViewById(ViewIds.ll_group_nickname_prohibited).setVisibility(visibility);
        findViewById(ViewIds.llForbiddenCheckGroupMemInfo).setVisibility(visibility);
        findViewById(ViewIds.llForbiddenBurn).setVisibility(visibility);

        findViewById(ViewIds.chat_msg_black_board_layout).setVisibility(visibility);
        findViewById(ViewIds.ll_group_info_remote_burn).setVisibility(visibility);
        findViewById(ViewIds.ll_group_info_search_by_asid).setVisibility(visibility);

        findViewById(ViewIds.share_group_card).setVisibility(visibility);
        findViewById(ViewIds.group_cap_layout).setVisibility(visibility);
        findViewById(ViewIds.transfer_group_owner_layout).setVisibility(visibility);
        findViewById(ViewIds.llAllowMembersVote).setVisibility(visibility);
        findViewById(ViewIds.ll_leave_group_remind).setVisibility(visibility);

        findViewById(ViewIds.llAllSendCard).setVisibility(visibility);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupMemberHideEvent event) {
        Group group = event.getG();
        if (currentGroup == group || currentGroup.getName().equals(group.getName())) {
            updateMemberVisibility();
        } else {
            Log.w(TAG, "not this group");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LevelGroupRemindInfoEvent event) {
        Group group = event.getG();
        if (currentGroup == group || currentGroup.getName().equals(group.getName())) {
            leaveRemindSwitch.setCheckedImmediatelyNoEvent(group.isLeaveGroupRemind());
        } else {
            Log.w(TAG, "not this group");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RoleChangedEvent event) {
        copyGroupView.setVisibility(allowCreateGroup() ? View.VISIBLE : View.GONE);
        memberAdapter.notifyDataSetChanged();
        refreshChatLongTime();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupNicknameProhibitedEvent event) {
        int visibility = View.VISIBLE;
        if (!isManager) {
            visibility = event.getProhibit() ? View.GONE : View.VISIBLE;
        }
        // The flag must be set before setChecked so onNicknameProhibitedChecked swallows the
        // resulting callback instead of sending it back to the server. It is cleared after, as an
        // unchanged value fires no callback.
        ignoreCheckEvents = true;
        nickProhibitSwitch.setChecked(event.getProhibit());
        ignoreCheckEvents = false;

        // Unlike init, which only hides the row when nicknames are prohibited, this handler also
        // shows the row again once the prohibition is lifted.
        setNicknameLayout.setVisibility(visibility);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AllowMembersVoteEvent event) {
        // Same suppression as the nickname event, cleared after setChecked.
        ignoreCheckEvents = true;
        allowMembersVoteSwitch.setChecked(event.getAllow());
        ignoreCheckEvents = false;
    }

    /**
     * Starts one capacity query per call; onResume calls it each time. The query runs on io and
     * the result is shown on the main thread. Only onNext is overridden here.
     */
    public void queryMiyunCapacity() {
        capacityObserver = new RxObserver<Map.Entry<Long, Long>>() {
            @Override
            public void onNext(Map.Entry<Long, Long> longLongEntry) {
                showCapacity(longLongEntry);
            }
        };
        Observable.<Map.Entry<Long, Long>>create(emitter -> queryCapacity(emitter)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(capacityObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException. This
        // happens when onResume finished early, before initBroadcastReceiver ran, so the exception
        // is caught here.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks the group first and finishes before registering the receiver when the group is
        // null or GroupManager no longer knows it. The pause that follows then hits the caught
        // unregister exception.
        if (currentGroup == null) {
            Log.w(TAG, "object group is null");
            finish();
            return;
        }

        if (!GroupManager.getInstance().isGroupExist(currentGroup.getSimpleName())) {
            Log.w(TAG, " group is destroyed:" + currentGroup.getSimpleName());
            finish();
            return;
        }
        // The receiver is registered here and unregistered in onPause, so broadcasts are only
        // handled while the screen is in front. The redraw and the capacity query repeat on every
        // resume.
        initBroadcastReceiver();
        refreshViews();

        queryMiyunCapacity();

        refreshTitleStyle();
        hideNicknameDrawable();

        refreshSpeakFrequency();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SupportStateEvent event) {
        if (event.getSupport()) {
            burnLayout.setVisibility(View.VISIBLE);
        } else {
            burnLayout.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupForbiddenCheckMemberInfoEvent event) {
        Group group = event.getG();
        if (currentGroup == group || currentGroup.getName().equals(group.getName())) {
            updateMemberVisibility();
        } else {
            Log.w(TAG, "not this group");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupForbiddenBurnEvent event) {
        Group group = event.getG();
        if (currentGroup == group || currentGroup.getName().equals(group.getName())) {
            burnSwitch.setCheckedImmediatelyNoEvent(currentGroup.isForbiddenBurn());
        } else {
            Log.w(TAG, "not this group");
        }
    }

    /**
     * Switches the sign status text between the open and close labels.
     */
    private void updateSignStatus(boolean on) {
        if (!on) {
            signStatusText.setText(getString(StringRes.group_sign_close));
        } else {
            signStatusText.setText(getString(StringRes.group_sign_open));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ToggleState event) {
        updateSignStatus(event.getOpen());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupUpdateEvent event) {
        Group group = event.getG();
        if (currentGroup == group || currentGroup.getName().equals(group.getName())) {
            sendCardSwitch.setCheckedImmediatelyNoEvent(group.isAllowSendCard());
        } else {
            Log.w(TAG, "not this group");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MucAudioStateEvent event) {
        if (!AppConfigManager.getInstance().isCanMucAudio()) {
            mucMemberLayout.setVisibility(View.GONE);
        } else {
            if (isManager) {
                mucMemberLayout.setVisibility(View.VISIBLE);
                mucMemberSwitch.setEnabled(true);
            } else {
                if (currentGroup != null) {
                    mucMemberLayout.setVisibility(currentGroup.isGroupMuc() ? View.VISIBLE : View.GONE);
                }
                mucMemberSwitch.setEnabled(false);
            }
        }
    }


}
