/*
 * Shows a pickable list of contacts or group members and acts on the picks according to the
 * "purpose" extra of the launching Intent. init reads the extras and wires the views; reloadData
 * then fills displayList for the purpose, filters it by searchKeyword and builds a
 * ContactListAdapter, and sortAndRefresh sorts a copy on an io thread for that adapter. Picks live
 * in UserManager's shared selected-user list, which selectedUserAdapter displays and onDestroy
 * clears. The confirm button runs read-only checks and ForwardHelper.forwardConfirm, which calls
 * back into confirmSelection to forward, create a group, start or extend a call, transfer
 * ownership or return JIDs.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IMMessage;
import ak.im.module.Role;
import ak.im.module.ThreeTeeCall;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.ForwardHelper;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.PrivacyInfoManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import app.task.CreateGroupTask;
import app.task.RunActionTask;
import ak.im.ui.view.ContactListAdapter;
import ak.im.ui.view.HorizontalListView;
import ak.im.ui.view.SelectedUserAdapter;
import ak.im.ui.view.SideBar;
import im.utils.AkeyChatUtils;
import im.utils.EventBusUtils;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.PinyinComparator;
import im.utils.StringUtils;
import ak.view.AKeyDialog;
import callback.ForwardResult;
import listener.GroupCreateListener;
import event.GroupChangeEvent;
import app.event.GroupInfoChangedEvent;
import app.event.MarkerEventI;
import app.event.NameHolder;
import app.event.NoOpEvent;
import app.event.RoleChangedEvent;
import event.SelectFinishEvent;
import app.event.SyncCheckEvent;
import event.ToastEventFactory;
import event.TransferOwnerEvent;
import event.TransferOwnerResultEvent;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import com.jakewharton.rxbinding2.view.RxView;
import helper.DisplayNameHelper;
import com.jakewharton.rxbinding2.widget.RxTextView;
import io.reactivex.android.schedulers.AndroidSchedulers;
import kotlin.Unit;
import listener.BaseUserSelectListener;
import listener.GroupMemberClickListener;
import listener.UserSelectListener;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import app.ids.ActionRes;
import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import res.StringRes;
import app.ids.ViewIds;
import app.rx.RxObserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.asim.protobuf.Akeychat;

import io.reactivex.BackpressureStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.pjsip.pjsua2.app.CallParty;
import org.pjsip.pjsua2.app.SipCall;
import org.pjsip.pjsua2.app.VoIpManager;

/**
 * Selection state is split between fields here and UserManager's shared selected-user list. Exits
 * that should drop the picks go through finishAndClearSelectedData, and onDestroy clears the
 * shared list as a last step. EventBus handlers and updateReceiver keep the list, the title and
 * the open state in step with group, role and security changes made elsewhere.
 */
@SuppressWarnings("unchecked")
public class UserListActivity extends SwipeBackActivity {

    private static final String TAG = "UserListActivity";
    /**
     * Maximum length of the nickname tip in the read-only confirm dialog. A longer tip keeps its
     * first 12 characters plus "...", so a 20-character tip "abcdefghijklmnopqrst" becomes
     * "abcdefghijkl..." with exactly 15 characters.
     */
    private static final int min_nick_lenth = 15;
    private TextView titleBackView = null;
    private TextView confirmButton = null;
    private TextView goToOtherView = null;
    private View readLayout;
    private ImageView selectAllReadIcon;
    private TextView selectAllText = null;
    private ListView contactsList = null;
    private ContactListAdapter contactAdapter = null;
    private SelectedUserAdapter selectedUserAdapter = null;
    /**
     * Working source list filled by the loaders and then filtered in place by the search step. It
     * holds User or GroupUser entries in every path shown; the search, selection and removeSelf
     * code skips entries of any other type. onDestroy clears it and sets it to null.
     */
    private List<Object> displayList = new ArrayList<>();
    private SideBar sideBar = null;
    /**
     * Read from the "purpose" extra in init and compared against string constants throughout. A
     * null value makes reloadData show the plain friend list.
     */
    private String purpose;
    /**
     * group object
     */
    private Group currentGroup;
    private UserSelectListener selectCallback;
    /**
     * Replaced in init by the "extra_data_source" extra, which may be null; loadFriendOrMembers
     * then falls back to "ds_friend_list".
     */
    private String dataSource = "ds_friend_list";

    private PinyinComparator memberComparator;
    /**
     * When true, loadFriendOrMembers drops the current user from the loaded list through
     * removeSelf.
     */
    private boolean removeMe = false;
    /**
     * When false, updateAddressVisibility hides goToOtherView regardless of purpose.
     */
    private boolean selectMore = true;
    /**
     * Set from "select_a_group_from_more". It makes confirmation create a new group, and a group
     * picked through request code 22 opens that group's chat instead of returning a result.
     */
    private boolean selectGroupFromMore = false;
    /**
     * Whether the read-only option is ticked. It drives the dialog shown by the confirm button and
     * createReadOnlySession.
     */
    private boolean onlyReadSelected = false;
    /**
     * When true, a tap on the title only finishes this screen; it does not ask the select
     * listeners to clear the shared selection.
     */
    private boolean fromRecent = false;
    /**
     * Multi-target forwarding mode. It caps picks at 50 in onItemClick, hides the read-only row,
     * makes the confirm button forward straight through MessageManager.newTransform, and is passed
     * negated to CreateGroupTask.
     */
    private boolean chooseMore;
    /**
     * Toggled only by onSelectAllClick. It chooses between selectAll and deselectAll on the next
     * tap.
     */
    boolean allSelected = false;
    /**
     * JID whose read status was set for creation but not applied at once. The newTransForm
     * callbacks reset it to false and empty this field on success or failure.
     */
    public String pendingReadSessionJid = "";
    /**
     * Set at the start of confirmSelection and consumed by createReadOnlySession, so a single
     * NameHolder event after a confirmation marks its session read-only.
     */
    boolean needReadOnlySession = false;
    /**
     * Keeps the first onResume from re-sorting a list init has just loaded. It is also passed to
     * sortAndRefresh so the loading dialog appears only for loads started before that first
     * resume.
     */
    private boolean firstResume = true;
    /**
     * Single-choice mode. Every tap first clears all selected users in UserManager and is also
     * passed to BaseUserSelectListener.
     */
    private boolean radioMode;
    /**
     * When set, the list comes from UserManager.queryApprovalList for level61CurUser instead of
     * friends or group members. Selection is also capped by a quota derived from the privacy
     * switch value, and chip taps are ignored.
     */
    private boolean is61Suo;
    /**
     * Level string compared against Akeychat.Level names. It picks the title in init and the next
     * level that onItemClick stores on a picked user.
     */
    private String level61SuoLevel;
    private String level61CurUser;
    @Nullable
    private ChatMessage tmpMessage;
    /**
     * Registered in onResume and unregistered in onStop, so it reacts only while this screen is
     * started. Security changes repaint the title bar, user-list changes reload the data, and
     * group-member changes re-fetch the group first.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ActionRes.SECURITY_CHANGED.equals(action)) {
                updateTitleBar();
            } else if (ActionRes.USER_LIST_CHANGED.equals(action)) {
                refreshList();
            } else if (ActionRes.GROUP_MEMBER_CHANGED.equals(action)) {
                if (currentGroup != null) {
                    // The group is looked up again by simple name because membership may have
                    // changed. A null result means the current user is no longer a member, so the
                    // screen closes after a toast instead of reloading.
                    currentGroup = GroupManager.getInstance().getGroupBySimpleName(currentGroup.getSimpleName());
                    if (currentGroup == null) {
                        getIBaseActivity().showToast(getString(StringRes.you_not_in_group));
                        finishAndClearSelectedData();
                    } else {
                        refreshList();
                    }
                }
            }
        }
    };

    /**
     * Set in the default branch of onActivityResult once another screen has returned a choice.
     * From then on, taps on list items and on selected chips are ignored.
     */
    private boolean hasChosen = false;

    /**
     * Replaces displayList with the values of the member map in key order. Members with an empty
     * display name are only logged, not skipped. A null map returns early and leaves the previous
     * content in place.
     */
    private void loadGroupUsers(ConcurrentMap<String, GroupUser> userMap) {
        if (userMap == null)
            return;
        displayList.clear();
        Collection<String> collection = userMap.keySet();
        for (String key : collection) {
            GroupUser u = userMap.get(key);
            if (StringUtils.isEmptyString(u.getDisplayName())) {
                Log.w(TAG, "the user display name is empty:" + u.getUser().hashCode() + ",u:" + u);
            }
            displayList.add(u);
        }
    }

    /**
     * Replaces displayList with the given users. A null list returns early and keeps the previous
     * content.
     */
    private void setDisplayUsers(List<User> userMap) {
        if (userMap == null)
            return;
        displayList.clear();
        displayList.addAll(userMap);
    }

    /**
     * Returns the shared selection's JIDs under "aim_user_list" with RESULT_OK, then closes
     * through the select listeners with no transition animation. It is used by the broadcast
     * purpose on confirm and by request code 6.
     */
    private void sendBackResult() {
        Intent i = new Intent();
        ArrayList<String> jids = selectedUserAdapter.getSelectedJids();
        i.putExtra("aim_user_list", jids);
        setResult(RESULT_OK, i);

        finishAndClearSelectedData();
        UserListActivity.this.overridePendingTransition(0, 0);
    }

    /**
     * Builds the messages to forward for the current purpose. It takes the single temporary
     * message stored under "message.im.key", the MessageManager waiting list, a generated article
     * message, or a share message built from the Intent. A purpose outside these four returns an
     * empty list.
     */
    private List<ChatMessage> buildTmpMessages() {
        List<ChatMessage> msgCache = new ArrayList<>();
        if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
            String messageKey = getIntent().getStringExtra("message.im.key");
            ChatMessage msg = MessageManager.getTmpMsg(messageKey);
            msgCache.add(msg);
        } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
            msgCache = MessageManager.getInstance().getWaitingForTransmit();
        } else if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
            IMMessage.ArticleMsgInfo articleMsgInfo = getIntent().getParcelableExtra("a-m-k");
            msgCache.add(MessageManager.generateOneArticleMessage(articleMsgInfo, "group", "tmp-g"));
        } else if ("me.carrot.ak_share_action".equals(purpose)) {
            ChatMessage chatMessage = AkeyChatUtils.generateAKShareMsgByIntent(UserManager.getInstance().getUserMe()
                    .getJID(), "single", getIntent());
            msgCache.add(chatMessage);
        }
        return msgCache;
    }

    /**
     * confirm selection of data
     */
    private Unit confirmSelection(int count) {
        // Arms createReadOnlySession, so the NameHolder event that follows this confirmation can
        // mark the new session read-only.
        needReadOnlySession = true;
        if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
            IMMessage.ArticleMsgInfo articleMsgInfo = getIntent().getParcelableExtra("a-m-k");
            // With exactly one pick the article is forwarded straight to that target. The cast
            // assumes the chip holds a User; two or more picks instead go into a new temporary
            // group with the article as its first message.
            if (count == 1) {
                Object tmpObj = selectedUserAdapter.getItem(0);
                newTransForm(((User) tmpObj));
            } else {
                ArrayList<String> userJids = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    Object tmpObj = selectedUserAdapter.getItem(i);
                    User tmpUser;
                    if (tmpObj instanceof User) {
                        tmpUser = ((User) tmpObj);
                    } else if (tmpObj instanceof GroupUser) {
                        tmpUser = ((GroupUser) tmpObj).getUser();
                    } else {
                        Log.w(TAG, "illegal state");
                        continue;
                    }
                    // One assistant or feedback account among several picks aborts the whole
                    // confirmation after a toast naming it. No group is created and no message is
                    // sent.
                    if (AkeyChatUtils.isAKeyAssistant(tmpUser.getName()) || tmpUser
                            .isFeedBackMaster()) {
                        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(String.format(getString(StringRes
                                        .x_exclude_group_member),
                                DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(tmpUser))));
                        return Unit.INSTANCE;
                    }
                    userJids.add(tmpUser.getJID());
                }
                ChatMessage msg = MessageManager.generateOneArticleMessage(articleMsgInfo, "group", "tmp-g");
                // groupCreateListener receives the created group and forwards the messages from
                // buildTmpMessages into it through newTransForm.
                CreateGroupTask createGroupTask = new CreateGroupTask(getIBaseActivity(), userJids, msg,
                        !chooseMore, groupCreateListener);
                createGroupTask.execute("createGroup");
            }
        } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
            // Same flow as the article branch, but the message is the temporary one stored under
            // "message.im.key".
            String msgKey = getIntent().getStringExtra("message.im.key");
            ChatMessage msg = MessageManager.getTmpMsg(msgKey);
            if (count == 1) {
                Object tmpObj = selectedUserAdapter.getItem(0);
                newTransForm(((User) tmpObj));
            } else {
                ArrayList<String> userJids = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    Object tmpObj = selectedUserAdapter.getItem(i);
                    User tmpUser;
                    if (tmpObj instanceof User) {
                        tmpUser = ((User) tmpObj);
                    } else if (tmpObj instanceof GroupUser) {
                        tmpUser = ((GroupUser) tmpObj).getUser();
                    } else {
                        Log.w(TAG, "illegal state");
                        continue;
                    }
                    if (AkeyChatUtils.isAKeyAssistant(tmpUser.getName()) || tmpUser
                            .isFeedBackMaster()) {
                        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(getString(StringRes.x_exclude_group_member,
                                DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(tmpUser))));
                        return Unit.INSTANCE;
                    }
                    userJids.add(tmpUser.getJID());
                }

                CreateGroupTask createGroupTask = new CreateGroupTask(getIBaseActivity(), userJids, msg,
                        !chooseMore, groupCreateListener);
                createGroupTask.execute("createGroup");
            }
        } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
            if (count == 1) {
                Object tmpObj = selectedUserAdapter.getItem(0);
                newTransForm(((User) tmpObj));
            } else {
                ArrayList<String> userJids = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    Object tmpObj = selectedUserAdapter.getItem(i);
                    User tmpUser;
                    if (tmpObj instanceof User) {
                        tmpUser = ((User) tmpObj);
                    } else if (tmpObj instanceof GroupUser) {
                        tmpUser = ((GroupUser) tmpObj).getUser();
                    } else {
                        Log.w(TAG, "illegal state");
                        continue;
                    }
                    if (AkeyChatUtils.isAKeyAssistant(tmpUser.getName()) || tmpUser
                            .isFeedBackMaster()) {
                        EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(getString(StringRes.x_exclude_group_member,
                                DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(tmpUser))));
                        return Unit.INSTANCE;
                    }
                    userJids.add(tmpUser.getJID());
                }

                // For the waiting-list purpose the task gets no message, only the purpose string
                // and its own task name. The group creation path is left to CreateGroupTask.
                CreateGroupTask createGroupTask = new CreateGroupTask(getIBaseActivity(), userJids, null,
                        !chooseMore, groupCreateListener);
                createGroupTask.setPurpose("dHJhbnNtaXRfbXNncw==");
                createGroupTask.execute("createGroup-for-transmit-more");
            }
        } else if ("select_a_user_transfer".equals(purpose)) {
            // Ownership goes to exactly one member. Two or more picks only show a toast, and zero
            // picks does nothing; a single pick is mapped back to its GroupUser by name before
            // transferTo.
            if (count > 1) {
                getIBaseActivity().showToast(getString(StringRes.transfer_target_too_much));
            } else if (count == 1) {
                Object tmpObj = selectedUserAdapter.getItem(0);
                User tmpUser;
                if (tmpObj instanceof User) {
                    tmpUser = ((User) tmpObj);
                } else if (tmpObj instanceof GroupUser) {
                    tmpUser = ((GroupUser) tmpObj).getUser();
                } else {
                    Log.w(TAG, "illegal state");
                    return Unit.INSTANCE;
                }
                transferTo(currentGroup.getMemberByName(tmpUser.getName()));
            }
        } else if ("voip_call".equals(purpose)) {
            ArrayList<String> userNames = new ArrayList<>();
            boolean isVideo = getIntent().getBooleanExtra("is_video", false);
            // A conference takes at most 31 picked users. For example, 32 picks show the limit
            // toast, filled with the video or audio label from the "is_video" extra, and nothing
            // is launched.
            if (count > 31) {
                String x = "";
                if (isVideo) {
                    x = getString(StringRes.video_conf);
                } else {
                    x = getString(StringRes.audio_conf);
                }
                getIBaseActivity().showToast(String.format(getString(StringRes.video_conf_people_count_limit_hint),
                        x));
                return Unit.INSTANCE;
            }
            for (int i = 0; i < count; i++) {
                Object tmpObj = selectedUserAdapter.getItem(i);
                if (tmpObj instanceof User)
                    userNames.add(((User) tmpObj).getName());
                else if (tmpObj instanceof GroupUser)
                    userNames.add(((GroupUser) tmpObj).getName());
            }

            // The group simple name from "aim_group" is passed along with the picked user names.
            // The screen closes once the conference has been requested.
            String groupName = getIntent().getStringExtra("aim_group");

            VoIpManager.getInstance().launchAVConference(userNames, groupName, isVideo, false);
            finishAndClearSelectedData();
        } else if ("voip_invite".equals(purpose)) {
            SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();
            ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
            // Inviting needs a call in progress, either a SIP call or a three-way call; with
            // neither, a toast is shown and the screen closes.
            if (threeTeeCall == null && currentCall == null) {
                getIBaseActivity().showToast(getString(StringRes.voip_conf_gone));
                finishAndClearSelectedData();
                return Unit.INSTANCE;
            }
            // Existing participants count toward the same limit of 31, taken from the SIP call's
            // callees when present, otherwise from the three-way call's joined users. For example,
            // 28 callees plus 4 picks make 32, which shows the toast.
            int currentJoinMemberCount = 0;
            if (currentCall != null) {
                currentJoinMemberCount = currentCall.callees.size();
            } else {
                currentJoinMemberCount = threeTeeCall.getJoinedUser().size();
            }
            ArrayList<String> userNames = new ArrayList<>();
            if (currentJoinMemberCount + count > 31) {
                String x = "";
                if (currentCall != null && currentCall.isVideo) {
                    x = getString(StringRes.video_conf);
                } else if (threeTeeCall != null && threeTeeCall.isVideo()) {
                    x = getString(StringRes.video_conf);
                } else {
                    x = getString(StringRes.audio_conf);
                }
                getIBaseActivity().showToast(String.format(getString(StringRes.video_conf_people_count_limit_hint),
                        x));
                return Unit.INSTANCE;
            }
            for (int i = 0; i < count; i++) {
                Object tmpObj = selectedUserAdapter.getItem(i);
                User user;
                if (tmpObj instanceof User)
                    user = ((User) tmpObj);
                else if (tmpObj instanceof GroupUser)
                    user = ((GroupUser) tmpObj).getUser();
                else
                    continue;
                userNames.add(user.getName());
            }
            // When both call objects exist, the same names are invited into both conferences, each
            // keyed by its own group simple name.
            if (currentCall != null) {
                VoIpManager.getInstance().inviteNewMemberIntoSipCallConference(userNames, currentCall
                        .simpleGroupName);
            }
            if (threeTeeCall != null) {
                VoIpManager.getInstance().inviteNewMemberIntoSipCallConference(userNames, threeTeeCall.getSimpleName());
            }
            finishAndClearSelectedData();
        } else if ("broadcast".equals(purpose)) {
            sendBackResult();
        } else {
            // Default purposes collect JIDs from User or GroupUser picks. The assistant and
            // feedback check applies only when more than one user is picked, so a lone pick of
            // such an account passes.
            ArrayList<String> userJids = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                Object tmpObj = selectedUserAdapter.getItem(i);
                User tmpUser;
                if (tmpObj instanceof User) {
                    tmpUser = ((User) tmpObj);
                } else if (tmpObj instanceof GroupUser) {
                    tmpUser = ((GroupUser) tmpObj).getUser();
                } else {
                    continue;
                }
                if ((AkeyChatUtils.isAKeyAssistant(tmpUser.getName()) || tmpUser.isFeedBackMaster())
                        && count > 1) {
                    EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(getString(StringRes.x_exclude_group_member,
                            DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(tmpUser))));
                    return Unit.INSTANCE;
                }
                userJids.add(tmpUser.getJID());
            }
            if (selectGroupFromMore) {
                new CreateGroupTask(getIBaseActivity(), userJids, (ChatMessage) null,
                        true).execute("createGroup");
            } else {
                // The result is set before the branches below, so whichever of them closes the
                // screen returns these JIDs under "aim_user_list".
                Intent i = new Intent();
                i.putExtra("aim_user_list", userJids);
                setResult(RESULT_OK, i);
                // For outside sends, the "customerservice" contact may not be one of several
                // targets. When it is the only target it passes; otherwise a toast is shown and
                // the method returns. On success the shared selection is cleared and finish() is
                // called directly.
                if (AkeyChatUtils.isOutsideSend(purpose)) {
                    User akeyAssis = UserManager.getInstance().getContacterByUserName
                            ("customerservice");
                    if (userJids.size() > 1 && akeyAssis != null && userJids.contains(akeyAssis
                            .getJID())) {
                        //outsideSend can't contain xiaomi
                        getIBaseActivity().showToast(getString(StringRes.multiple_forward_exclude_xiaomi));
                        Log.w(TAG, "can't contain akey assistant in multiple user transform");
                        return Unit.INSTANCE;
                    }

                    UserManager.getInstance().clearSelectedUserList();

                    finish();
                } else if (is61Suo) {
                    UserManager.getInstance().clearSelectedUserList();
                    finish();
                } else {
                    // Adding members runs inviteMembers inside RunActionTask with the inviting
                    // text. inviteMembers posts its hint through runOnUiThread and does not touch
                    // views directly.
                    if ("add_group_member".equals(purpose)) {
                        new RunActionTask(() -> {
                            inviteMembers(userJids);
                        }, StringRes.inviteing_group, false, getIBaseActivity()).execute("invite-member");
                    } else {
                        finishAndClearSelectedData();
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * True only when a group is loaded, the current user is neither its owner nor a manager, and
     * the group hides its member list. reloadData uses it to keep hidden members out of voice and
     * video pickers unless the user searches.
     */
    private boolean isGroupMemberHidden() {
        return (null != currentGroup && !currentGroup.isOwnerOrManager(UserManager.getInstance().getUserMe().getName()) && this.currentGroup.isMemberHide());
    }

    private void showHint(String hint) {
        this.getIBaseActivity().showHintDialog(hint);
    }

    /**
     * A null or "success" reply closes the screen. Any other reply is shown as a hint, and the
     * overflow above the configured maximum is trimmed from the end of the selection; for example,
     * 195 members plus 10 invited with a maximum of 200 drops the last 5 picks. Exceptions are
     * only printed.
     */
    private void inviteMembers(ArrayList<String> jids) {
        try {
            String result = GroupManager.getInstance().inviteMemberIntoExistGroup(currentGroup.getName(), jids);
            if (result != null && !"success".equals(result)) {
                runOnUiThread(() -> showHint(result));
                int getmMaxMemberCount = AppConfigManager.getInstance().getmMaxMemberCount();
                resetSelectedData(currentGroup.getMemberMap().size() + jids.size() - getmMaxMemberCount);
            } else {
                finishAndClearSelectedData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * onclick the title to back.
     */
    private void onTitleClick(View View) {
        if (fromRecent) {
            finish();
        } else {
            finishAndClearSelectedData();
        }
    }

    /**
     * onclick select all
     */
    private void onSelectAllClick(View View) {
        if (!allSelected) {
            allSelected = true;
            selectAllText.setText(getResources().getString(StringRes.deselect_all));
            contactAdapter.selectAll(false);
        } else {
            allSelected = false;
            selectAllText.setText(getResources().getString(StringRes.select_all));
            contactAdapter.deselectAll(false);
        }
        refreshConfirmButton();
    }

    /**
     * Current filter text, written by the Enter key handler and by the throttled text stream. Null
     * or empty disables filtering in reloadData.
     */
    private String searchKeyword;

    /**
     * onclick search
     */
    private boolean onSearchKey(EditText et_search, View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            String keyWord = et_search.getText().toString().trim();
            searchKeyword = keyWord;
            reloadData(true);
        }
        return false;
    }

    /**
     * when click contact items
     */
    private void onItemClick(AdapterView<?> arg0, View itemView, int pos, long arg3) {
        int count = selectedUserAdapter.getCount();
        // In the transfer purpose one pick already opens the transfer dialog, so further taps are
        // ignored until the selection is cleared.
        if ("select_a_user_transfer".equals(purpose) && count >= 1) {
            Log.w(TAG, "is fast click");
            return;
        }
        Log.i(TAG, "item click");
        Object listObj = contactAdapter.getItem(pos);
        User selectedUser = null;
        if (listObj instanceof User) {
            selectedUser = ((User) listObj);
        } else if (listObj instanceof GroupUser) {
            selectedUser = ((GroupUser) listObj).getUser();
        } else {
            selectedUser = null;
        }
        // A name with text after '#' belongs to another server and cannot be picked, except when
        // broadcasting. For example, "bob#srv2" splits into two parts and is ignored, while "bob#"
        // splits into one part and passes.
        if (selectedUser != null && !"broadcast".equals(purpose) && selectedUser.getName().contains
                ("#")) {
            if (selectedUser.getName().split("#").length > 1) {
                //can't choose other server user
                Log.i(TAG, "is other server user,can't choose");
                return;
            }
        }
        if (hasChosen) {
            Log.w(TAG, "has choose");
            return;
        }
        // Clearing before the toggle below means at most one user stays selected in single-choice
        // mode.
        if (radioMode) {
            UserManager.getInstance().clearAllSelectedUserInList();
        }
        View iv = itemView.findViewById(ViewIds.is_select_img);
        // The select-state view's tag carries a status; "forbidden" is checked only when adding,
        // so a forbidden entry can still be deselected.
        String status = (String) iv.getTag();
        // Tapping an already-selected user deselects it. All quota and purpose checks below apply
        // only when adding a pick.
        if (UserManager.getInstance().isUserSelected(selectedUser)) {
            contactAdapter.updateSelection(pos, false);
        } else {
            if (chooseMore) {
                int selectedCount = selectedUserAdapter.getCount();
                // In multi-target mode the 51st pick is refused with a toast; selectedCount is
                // taken before this tap.
                if (selectedCount >= 50) {
                    getIBaseActivity().showToast(getString(StringRes.new_transform_1));
                    return;
                }
            }
            String sValue = PrivacyInfoManager.PrivacySwitchManager.getInstance().getLevel61Suo();
            // Quota from the privacy switch value: NO_OFFICIAL_POST and ROOM_DIRECTOR allow 3,
            // CHIEF_STAFF 2, CHARGE_DIRECTOR and INSTITUTE_DIRECTOR 1, and any other value keeps
            // the default of 3.
            int levelQuota = 3;
            if (Akeychat.Level.NO_OFFICIAL_POST.name().equals(sValue)) {
                levelQuota = 3;
            } else if (Akeychat.Level.ROOM_DIRECTOR.name().equals(sValue)) {
                levelQuota = 3;
            } else if (Akeychat.Level.CHIEF_STAFF.name().equals(sValue)) {
                levelQuota = 2;
            } else if (Akeychat.Level.CHARGE_DIRECTOR.name().equals(sValue)) {
                levelQuota = 1;
            } else if (Akeychat.Level.INSTITUTE_DIRECTOR.name().equals(sValue)) {
                levelQuota = 1;
            }
            String nextLevel61Suo = null;
            // Maps this screen's level to the next one up the chain. INSTITUTE_DIRECTOR and
            // unknown values leave it null, which ends the chain.
            if (Akeychat.Level.NO_OFFICIAL_POST.name().equals(level61SuoLevel)) {
                nextLevel61Suo = Akeychat.Level.ROOM_DIRECTOR.name();
            } else if (Akeychat.Level.ROOM_DIRECTOR.name().equals(level61SuoLevel)) {
                nextLevel61Suo = Akeychat.Level.CHIEF_STAFF.name();
            } else if (Akeychat.Level.CHIEF_STAFF.name().equals(level61SuoLevel)) {
                nextLevel61Suo = Akeychat.Level.CHARGE_DIRECTOR.name();
            } else if (Akeychat.Level.CHARGE_DIRECTOR.name().equals(level61SuoLevel)) {
                nextLevel61Suo = Akeychat.Level.INSTITUTE_DIRECTOR.name();
            } else {
                Log.w(TAG, "other level ignore it");
            }
            // count is the number of picks before this tap. With a quota of 2 and two picks
            // already made, the third tap is refused.
            if (is61Suo && count >= levelQuota) {
                Log.w(TAG, "61 suo select only 3 people can choose");
                return;
            }
            if ("forbidden".equals(status)) {
                Log.i(TAG, "status is:" + status);
                return;
            }

            contactAdapter.updateSelection(pos, true);
            if (is61Suo) {
                if (selectedUser != null) {
                    selectedUser.setLevel61Suo(nextLevel61Suo);
                    // Another selection screen for the next level opens only while at least two
                    // slots remain before this pick. With a quota of 3, count 0 or 1 opens it and
                    // count 2 does not.
                    if (nextLevel61Suo != null && count < levelQuota - 1) {
                        AkeyChatUtils.start61SuoSelectUserActivity(getIBaseActivity(), null, 1, false,
                                nextLevel61Suo, selectedUser.getName());
                    }
                }
            }
            // Single-target purposes act on the first pick at once (count was 0 before the tap),
            // so their confirm layout stays hidden in init.
            if ("select_a_user_transfer".equals(purpose) && count == 0) {
                transferTo(listObj);
            } else if ("select_a_target_send_card".equals(purpose) && count == 0) {
                sendCardResult(selectedUser);
            } else if ("send_card_select_a_target".equals(purpose) && count == 0) {
                sendCardResult(selectedUser);
            }
        }
        refreshConfirmButton();
    }

    /**
     * on selected item click
     */
    private void onSelectedItemClick(AdapterView<?> arg0, View itemView, int pos, long id) {
        // Chip taps are ignored after a result has been returned, and while is61Suo is set.
        // Otherwise the avatar's tagged object goes to selectCallback, whose override also
        // refreshes the confirm button.
        if (hasChosen) {
            Log.w(TAG, "has choose");
            return;
        }
        if (is61Suo) {
            return;
        }
        View img = itemView.findViewById(ViewIds.avatar_img);
        Object object = img.getTag();
        selectCallback.callback(object, false);
    }

    /**
     * 动态显示或隐藏SideBar
     */
    private void updateSideBarVisibility() {
        // Hides the index bar when the visible frame ends above two-thirds of the window height,
        // which happens when the soft keyboard is up. For example, with a height of 1800 and
        // r.bottom of 1000, 1000 is below 1200, so the bar is hidden.
        final View decorView = getWindow().getDecorView();
        int screenHeight = decorView.getHeight(); // 屏幕高度
        //判断窗口可见区域大小
        Rect r = new Rect();
        decorView.getWindowVisibleDisplayFrame(r);
        if (screenHeight * 2 / 3 > r.bottom)
            sideBar.setVisibility(View.GONE);
        else
            sideBar.setVisibility(View.VISIBLE);
    }

    private boolean onMemberLongClick(View view) {
        TextView nickView = view.findViewById(ViewIds.contact_name_txt);
        // The long-press handling is delegated to AkeyChatUtils with the member's name view and
        // the loaded group.
        return AkeyChatUtils.handleGroupMemberLongClick(nickView, currentGroup, getIBaseActivity());
    }

    private void scrollToSection(String letter) {
        // Only the first character of the touched letter is used. -1 means the adapter has no
        // section for it, so the list does not move.
        final int position = contactAdapter.getPositionForSection(letter.charAt(0));
        if (position != -1) {
            contactsList.setSelection(position);
        }
    }

    private void onTransferConfirm(final AKeyDialog dialog, final String nickname, GroupUser
            u, View button) {
        int count = selectedUserAdapter.getCount();
        // Several picks cannot receive ownership: each is deselected by its group-member entry,
        // the shared selection is emptied and a toast is shown, leaving the dialog open. This loop
        // casts every chip to User.
        if (count > 1) {
            for (int i = 0; i < count; i++) {
                User pickedUser = ((User) selectedUserAdapter.getItem(i));
                contactAdapter.updateSelection(currentGroup.getMemberByName(pickedUser.getName()), false);
            }
            selectedUserAdapter.clear();
            refreshConfirmButton();
            getIBaseActivity().showToast(getString(StringRes.transfer_target_too_much));
            return;
        }
        dialog.dismiss();
        if (currentGroup != null) {
            getIBaseActivity().showPGDialog(getResources().getString(StringRes.transfering_group_owner)
                    + nickname);
            // The transfer itself is requested over EventBus. Its outcome arrives as a
            // TransferOwnerResultEvent, whose handler closes the progress dialog shown here.
            EventBus.getDefault().post(new TransferOwnerEvent(currentGroup.getSimpleName(),
                    u.getName()));
        } else {
            getIBaseActivity().showToast(getString(StringRes.group_not_exist_transfer_failed));
        }
    }

    /**
     * Cancelling undoes every pick, both in the contact list and in the shared selection, so
     * another member can be chosen.
     */
    private void onTransferCancel(final AKeyDialog dialog, View button) {
        dialog.dismiss();
        int count = selectedUserAdapter.getCount();
        for (int i = 0; i < count; i++) {
            Object listObj = selectedUserAdapter.getItem(i);
            User pickedUser;
            if (listObj instanceof User) {
                pickedUser = ((User) listObj);
            } else if (listObj instanceof GroupUser) {
                pickedUser = ((GroupUser) listObj).getUser();
            } else {
                Log.w(TAG, "error object:" + listObj);
                continue;
            }

            contactAdapter.updateSelection(currentGroup.getMemberByName(pickedUser.getName()), false);
        }
        selectedUserAdapter.clear();
        refreshConfirmButton();
    }


    /**
     * Order matters here. Extras are read first because every later step branches on purpose, and
     * refreshList needs confirmButton, contactsList, selectedUserAdapter and goToOtherView already
     * assigned. setNeedShowOnlyRead comes last because the adapter is created inside refreshList.
     */
    private void init() {
        Intent intent = getIntent();
        String title = "";
        if (null != intent) {
            fromRecent = intent.getBooleanExtra("is_from_recent", false);
            purpose = intent.getStringExtra("purpose");
            selectGroupFromMore = intent.getBooleanExtra("select_a_group_from_more", false);
            radioMode = intent.getBooleanExtra("radioMode", false);
            is61Suo = intent.getBooleanExtra("is_61_suo", false);
            level61SuoLevel = intent.getStringExtra("key_61_suo_level");
            level61CurUser = intent.getStringExtra("key_61_suo_cur_user");
            title = intent.getStringExtra("extra_back_text");
            currentGroup = GroupManager.getInstance().getGroupBySimpleName(intent.getStringExtra("aim_group"));
            removeMe = intent.getBooleanExtra("extra_remove_me", false);
            dataSource = intent.getStringExtra("extra_data_source");
            selectMore = intent.getBooleanExtra("extra_select_more", true);
            chooseMore = intent.getBooleanExtra("is_choose_more", false);
            initData();
        }
        Log.i(TAG, "mperpose is " + purpose);
        // Broadcasting starts from an empty waiting-to-transmit list.
        if ("broadcast".equals(purpose)) {
            MessageManager.getInstance().clearWaitingTransmitList();
        }
        // Each selection change reported to this listener also refreshes the confirm label and the
        // checkmarks.
        selectCallback = new BaseUserSelectListener(this, radioMode) {

            @Override
            public void callback(Object obj, boolean isRemove) {
                super.callback(obj, isRemove);
                refreshConfirmButton();
            }

        };
        // Paired with the unregister in onDestroy. The @Subscribe handlers below receive events
        // only between those two calls.
        EventBus.getDefault().register(this);
        titleBackView = findViewById(ViewIds.tv_title_back);
        selectAllText = findViewById(ViewIds.tvSelectAll);
        readLayout = findViewById(ViewIds.read_layout);
        // The read-only row shows only when the feature is enabled, the session manager allows it
        // for this purpose, and the purpose is neither broadcast nor multi-target forwarding.
        boolean showRead = AppConfigManager.getInstance().readOnlyFuncIsOpean() && SessionManager.getInstance().isShowOnlyReadIconByPurpose(purpose);
        showRead = showRead && !"broadcast".equals(purpose)&&!chooseMore;
        readLayout.setVisibility(showRead ? View.VISIBLE : View.GONE);
        selectAllReadIcon = findViewById(ViewIds.select_all_read);
        selectAllReadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When read-only sessions are switched on globally, the box is forced on and
                // cannot be unticked.
                if (AppConfigManager.getInstance().isOnlyReadSession()) {
                    selectAllReadIcon.setImageResource(DrawableRes.ic_user_selected);
                    onlyReadSelected = true;
                    return;
                }
                if (onlyReadSelected) {
                    selectAllReadIcon.setImageResource(DrawableRes.ic_user_unselect);
                } else {
                    selectAllReadIcon.setImageResource(DrawableRes.ic_user_selected);
                }
                onlyReadSelected = !onlyReadSelected;
            }
        });
        if (showRead) {
            // The box starts from the global read-only setting, so a user with that setting sees
            // it already ticked.
            onlyReadSelected = AppConfigManager.getInstance().isOnlyReadSession();
            if (onlyReadSelected) {
                selectAllReadIcon.setImageResource(DrawableRes.ic_user_selected);
            } else {
                selectAllReadIcon.setImageResource(DrawableRes.ic_user_unselect);
            }
        }
        titleBackView.setText(getString(StringRes.select_user));
        titleBackView.setOnClickListener(this::onTitleClick);

        if (is61Suo) {
            // For is61Suo the title names the level being picked; any other level keeps the
            // generic select_user title. Otherwise a non-empty "extra_back_text" replaces that
            // title.
            if (Akeychat.Level.NO_OFFICIAL_POST.name().equals(level61SuoLevel)) {
                titleBackView.setText(getString(StringRes.select_room_director));
            } else if (Akeychat.Level.ROOM_DIRECTOR.name().equals(level61SuoLevel)) {
                titleBackView.setText(getString(StringRes.select_chief_staff));
            } else if (Akeychat.Level.CHIEF_STAFF.name().equals(level61SuoLevel)) {
                titleBackView.setText(getString(StringRes.select_charge_director));
            } else if (Akeychat.Level.CHARGE_DIRECTOR.name().equals(level61SuoLevel)) {
                titleBackView.setText(getString(StringRes.select_institute_director));
            }
        } else {
            if (!TextUtils.isEmpty(title)) {
                titleBackView.setText(title);
            }
        }
        if ("broadcast".equals(purpose)) {
            selectAllText.setVisibility(View.VISIBLE);
            selectAllText.setOnClickListener(this::onSelectAllClick);
        }
        LinearLayout confirmLayout = findViewById(ViewIds.ensure_btn_layout);
        // These purposes either act on a single tap or only display members, so the confirm bar is
        // hidden.
        if ("select_a_target_send_card".equals(purpose) || "display_whole_group_member".equals(purpose)
                || "display_unread_member".equals(purpose)
                || "display_read_member".equals(purpose)
                || "display_burn_member".equals(purpose)
                || "select_a_user_transfer".equals(purpose)
                || "display_unburn_member".equals(purpose)) {
            confirmLayout.setVisibility(View.GONE);
        } else {
            confirmLayout.setVisibility(View.VISIBLE);
        }
        EditText et_search = findViewById(ViewIds.et_search);
        et_search.setOnKeyListener(
                (View v, int keyCode, KeyEvent event) ->
                        onSearchKey(et_search, v, keyCode, event)
        );

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String search = et_search.getText().toString();
                // Input is capped at 128 characters. A pasted 150-character string shows the
                // toast, is cut to its first 128 characters, and the cursor moves to the end; the
                // second pass through this method then sees 128 characters and does nothing.
                if (search != null && search.length() > 128) {
                    getIBaseActivity().showToast(getString(StringRes.code_login_10, 128));
                    et_search.setText(search.substring(0, 128));
                    et_search.setSelection(et_search.getText().length());
                }
            }
        });

        // textChanges emits the current text on subscribe, which skipFirst drops. throttleLast
        // then passes the newest text once per 300 ms window, and refreshList runs on the main
        // thread. The LATEST strategy keeps only the newest text when the consumer lags.
        clickDispoable = RxTextView.textChanges(et_search).toFlowable(BackpressureStrategy.LATEST).throttleLast(300, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<CharSequence>() {
            boolean skipFirst = true;

            @Override
            public void accept(CharSequence charSequence) throws Exception {
                if (skipFirst) {
                    skipFirst = false;
                    return;
                }
                if (charSequence == null) {
                    searchKeyword = null;
                } else {
                    searchKeyword = charSequence.toString();
                }
                refreshList();
            }
        });

        goToOtherView = findViewById(ViewIds.go_to_other);
        TextView goToAddressView = findViewById(ViewIds.go_to_address);
        ImageView goToAddressLineView = findViewById(ViewIds.go_to_address_line);
        // The address book shortcut is wired only when a group is being built from the "more"
        // entry. throttleFirst(500 ms) drops repeated taps.
        if (("create_group".equals(purpose) | "select_any_users".equals(purpose)) && selectGroupFromMore) {
            addressBookObserver = new RxObserver<Object>() {
                @Override
                public void onNext(Object o) {
                    Intent intent_other = new Intent(context, AddressBookActivity.class);
                    intent_other.putExtra("purpose", purpose);
                    startActivity(intent_other);
                }
            };
            RxView.clicks(goToAddressView).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(addressBookObserver);
        }
        // For adding members and free selection, goToOtherView opens the address book. Request
        // codes 16 and 24 both fall into the default branch of onActivityResult, which passes the
        // returned data straight back to this screen's caller.
        if ("add_group_member".equals(purpose) || "select_any_users".equals(purpose)) {
            if (!is61Suo) {
                goToOtherView.setText(getString(StringRes.select_from_address));
            }
            boolean isShowAdd = AppConfigManager.getInstance().isShowAddress();
            if (!isShowAdd) {
                goToOtherView.setVisibility(View.GONE);
            }
            goToAddressObserver = new RxObserver<Object>() {
                @Override
                public void onNext(Object o) {
                    String key = "";
                    if (currentGroup == null) {
                        Log.w(TAG, "group is null");
                    }
                    Intent intent_other = new Intent(UserListActivity.this, AddressBookActivity.class);
                    intent_other.putExtra("purpose",
                            purpose);
                    // Free selection forwards the forbidden list and single-choice flag. The group
                    // branch needs currentGroup for its simple name.
                    if ("select_any_users".equals(purpose)) {
                        ArrayList<String> forbiddenList = intent.getStringArrayListExtra("forbidden_list");
                        intent_other.putExtra("forbidden_list", forbiddenList);
                        intent_other.putExtra("radioMode", radioMode);
                        startActivityForResult(intent_other, 16);
                    } else {
                        key = currentGroup.getSimpleName();
                        intent_other.putExtra("group_simplename", key);
                        startActivityForResult(intent_other, 24);
                    }

                }
            };
            RxView.clicks(goToOtherView).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(goToAddressObserver);
        } else {
            // Other purposes re-target this screen's own Intent at GroupListActivity, so every
            // original extra travels along. Request code 22 returns a group target, 6 triggers
            // sendBackResult, and the remaining codes pass the data through unchanged.
            goToAddressObserver = new RxObserver<Object>() {
                @Override
                public void onNext(Object o) {
                    String msgType = getIntent().getStringExtra("message_type");
                    Intent intent_other = getIntent();
                    intent_other.setClass(context, GroupListActivity.class);
                    intent_other.putExtra("is_choose_more", chooseMore);
                    if (getIntent().getBooleanExtra("message_forwarding", false)) {
                        intent_other.putExtra("message_forwarding", true);
                        intent_other.putExtra("message_type", msgType);
                        startActivityForResult(intent_other, 22);
                    } else if ("select_a_target_send_card".equals(purpose)) {
                        intent_other.putExtra("purpose", "select_a_target_send_card");
                        startActivityForResult(intent_other, 22);
                    } else if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
                        intent_other.putExtra("purpose", purpose);
                        IMMessage.ArticleMsgInfo articleMsgInfo = getIntent().getParcelableExtra("a-m-k");
                        intent_other.putExtra("a-m-k", articleMsgInfo);
                        startActivityForResult(intent_other, 29);
                    } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                        intent_other.putExtra("purpose", purpose);
                        String msgKey = getIntent().getStringExtra("message.im.key");
                        intent_other.putExtra("message.im.key", msgKey);
                        startActivityForResult(intent_other, 31);
                    } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                        intent_other.putExtra("purpose", purpose);
                        startActivityForResult(intent_other, 19);
                    } else if ("send_card_select_a_target".equals(purpose)) {
                        intent_other.putExtra("purpose", "send_card_select_a_target");
                        startActivityForResult(intent_other, 22);
                    } else if ("broadcast".equals(purpose)) {
                        intent_other.putExtra("purpose", purpose);
                        startActivityForResult(intent_other, 6);
                    } else if ("outside_send".equals(purpose)) {
                        intent_other.putExtra("purpose", purpose);
                        startActivityForResult(intent_other, 27);
                    } else if ("me.carrot.ak_share_action".equals(purpose)) {
                        intent_other.putExtra("purpose", purpose);
                        String jsonStr = getIntent().getStringExtra("ak-data");
                        intent_other.putExtra("ak-data", jsonStr);
                        startActivityForResult(intent_other, 30);
                    } else {
                        // The fallback opens the group list and also closes this screen at once,
                        // unless a group is being created from the "more" entry.
                        startActivityForResult(intent_other, 22);
                        if (!selectGroupFromMore)
                            finishAndClearSelectedData();
                    }
                }
            };
            RxView.clicks(goToOtherView).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(goToAddressObserver);
        }
        confirmButton = findViewById(ViewIds.confirm_btn);
        // Disabled and dimmed until refreshConfirmButton sees a pick, or sees the create_group
        // purpose.
        confirmButton.setClickable(false);
        confirmButton.setAlpha(0.7f);
        confirmObserver = new RxObserver<Object>() {
            @Override
            public void onNext(Object o) {
                int count = selectedUserAdapter.getCount();
                // create_group may confirm with nothing picked. All other purposes need at least
                // one pick and a live connection; the click is dropped without feedback otherwise.
                if ("create_group".equals(purpose) || count != 0) {
                    if (AkeyChatUtils.checkIsConnected()) {
                        //检查网络连接
                        if (chooseMore) {
                            // Multi-target forwarding skips the dialog flow and hands the built
                            // messages plus the share type, stream and Intent to
                            // MessageManager.newTransform. Success closes the choose-member
                            // screens and shows a toast; failure shows a toast.
                            MessageManager.getInstance().newTransform(UserListActivity.this, buildTmpMessages()
                                    , new Object[]{getIntent().getType(),
                                            (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM), getIntent()},
                                    new ForwardResult() {
                                        @Override
                                        public void onSuccess() {
                                            runOnUiThread(() -> showSuccessToast());
                                        }

                                        private void showSuccessToast() {
                                            AKApplication.closeChooseMemberActivity();
                                            getIBaseActivity().showToast(getString(StringRes.new_transform_8));
                                        }

                                        @Override
                                        public void onFailed() {
                                            runOnUiThread(() -> showFailedToast());
                                        }

                                        private void showFailedToast() {
                                            getIBaseActivity()
                                                    .showToast("转发失败");
                                        }
                                    }, null, chooseMore);
                        } else {
                            String msgKey = getIntent().getStringExtra("message.im.key");
                            ChatMessage msg = MessageManager.getTmpMsg(msgKey);
                            // The broadcast name is derived from the picked JIDs and reused for
                            // the confirm tip.
                            String broadcastName = ForwardHelper.getBroadcastName(selectedUserAdapter.getSelectedJids());
                            Log.i(TAG, "will do call back");
                            try {
                                // With read-only sessions switched on globally, anything that
                                // cannot be previewed is stopped before sending. This covers a
                                // single message's attachment, the waiting list, or a shared
                                // stream.
                                if (AppConfigManager.getInstance().isOnlyReadSession()) {
                                    try {
                                        if (null != msg) {
                                            Attachment pFile = msg.getAttachment();
                                            if (null != pFile) {
                                                String ext = pFile.getFilename();
                                                if (!TextUtils.isEmpty(ext)) {
                                                    // Images and videos get an extension before the
                                                    // preview check, so an image file named "photo" is
                                                    // checked as "photo.jpg". Attachments of the
                                                    // "directory" type are checked as zip files.
                                                    if ("image".equals(msg.getType())) {
                                                        ext += ".jpg";
                                                    } else if ("video".equals(msg.getType())) {
                                                        ext += ".mp4";
                                                    }
                                                    boolean isZipFile = "directory".equals(pFile.getAkcType());
                                                    if (!FileUtil.judgeCanReviewByFileName(ext, isZipFile)) {
                                                        AKeyDialog tipDialog = new AKeyDialog(UserListActivity.this);
                                                        tipDialog.setTitle(getString(StringRes.transForm_dialog_hint_title));
                                                        tipDialog.setMessage(getString(StringRes.transForm_dialog_hint_content1));
                                                        tipDialog.setPositiveButton(getString(StringRes.ok),
                                                                view -> {
                                                                    tipDialog.dismiss();
                                                                });
                                                        tipDialog.show();
                                                        return;
                                                    }
                                                } else {
                                                    Log.i(TAG, "readstatus filename is null or " + ext);
                                                }
                                            } else {
                                                Log.i(TAG, "readstatus attachment is null or " + pFile);
                                            }
                                        } else {
                                            List<ChatMessage> waitingForTransmit = MessageManager.getInstance().getWaitingForTransmit();
                                            List<ChatMessage> tempList = new ArrayList<>();
                                            if (null != waitingForTransmit && waitingForTransmit.size() > 0) {
                                                for (ChatMessage chatMessage : waitingForTransmit) {
                                                    Attachment pFile = chatMessage.getAttachment();
                                                    if (null != pFile) {
                                                        String fileName = pFile.getFilename();
                                                        if (!TextUtils.isEmpty(fileName)) {
                                                            if ("image".equals(chatMessage.getType())) {
                                                                fileName += ".jpg";
                                                            } else if ("video".equals(chatMessage.getType())) {
                                                                fileName += ".mp4";
                                                            }
                                                            boolean isZipFile = "directory".equals(pFile.getAkcType());
                                                            if (!FileUtil.judgeCanReviewByFileName(fileName, isZipFile)) {
                                                                tempList.add(chatMessage);
                                                            }
                                                        }
                                                    }
                                                }
                                                // If every waiting message is blocked, only a notice
                                                // is shown. If some are, the user may drop the
                                                // blocked ones and forward the rest, which continues
                                                // into forwardConfirm.
                                                if (tempList.size() > 0) {
                                                    AKeyDialog tipDialog = new AKeyDialog(UserListActivity.this);
                                                    if (tempList.size() == waitingForTransmit.size()) {
                                                        tipDialog.setTitle(getString(StringRes.transForm_dialog_hint_title));
                                                        tipDialog.setMessage(getString(StringRes.transForm_dialog_hint_content1));
                                                        tipDialog.setPositiveButton(getString(StringRes.ok),
                                                                view -> {
                                                                    tipDialog.dismiss();
                                                                });
                                                        tipDialog.show();
                                                    } else {
                                                        tipDialog.setTitle(getString(StringRes.transForm_dialog_hint_title));
                                                        tipDialog.setMessage(getString(StringRes.transForm_dialog_hint_content2));
                                                        tipDialog.setPositiveButton(getString(StringRes.cancel),
                                                                view -> {
                                                                    tipDialog.dismiss();
                                                                });
                                                        tipDialog.setNegativeButton(getString(StringRes.transmit),
                                                                view -> {
                                                                    tipDialog.dismiss();
                                                                    // Blocked messages are removed from the list
                                                                    // returned by getWaitingForTransmit before
                                                                    // forwarding starts.
                                                                    waitingForTransmit.removeAll(tempList);
                                                                    ForwardHelper.forwardConfirm(getIBaseActivity(), broadcastName, purpose, msg,
                                                                            () -> {
                                                                                return confirmSelection(count);
                                                                            });
                                                                });
                                                        tipDialog.show();
                                                    }
                                                    return;
                                                }
                                            } else {
                                                // With neither a temporary message nor waiting
                                                // messages, the shared file from EXTRA_STREAM is
                                                // checked through its resolved path.
                                                Uri stream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                                                if (null != stream) {
                                                    String filePath = FileUtil.getPath(UserListActivity.this, stream);
                                                    boolean isZipFile = false;
                                                    if (!FileUtil.judgeCanReviewByFileName(filePath, isZipFile)) {
                                                        AKeyDialog tipDialog = new AKeyDialog(UserListActivity.this);
                                                        tipDialog.setTitle(getString(StringRes.transForm_dialog_hint_title));
                                                        tipDialog.setMessage(getString(StringRes.send_dialog_hint_content1));
                                                        tipDialog.setPositiveButton(getString(StringRes.ok),
                                                                view -> {
                                                                    tipDialog.dismiss();
                                                                });
                                                        tipDialog.show();
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Errors inside the preview check are logged and the flow
                                        // continues to the read-only step. Errors caught by the
                                        // outer block stop the confirmation.
                                        AkeyChatUtils.logException(e);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                            try {
                                if (onlyReadSelected) {
                                    String tip = ForwardHelper.getConfirmTip(UserListActivity.this, purpose, msg, broadcastName, true);
                                    String showTip = "";
                                    // A tip without the "、" separator names a single target.
                                    // Otherwise the user's own nickname is prefixed with that
                                    // separator. Either way the tip is truncated to min_nick_lenth
                                    // before it is formatted into the dialog text.
                                    if (!TextUtils.isEmpty(tip) && !tip.contains("、")) {
                                        if (tip.length() > min_nick_lenth) {
                                            tip = tip.substring(0, min_nick_lenth - 3) + "...";
                                        }
                                        showTip = getString(StringRes.only_read_send_one, tip);
                                    } else {
                                        tip = UserManager.getInstance().getUserMe().getNickName() + "、" + tip;
                                        if (tip.length() > min_nick_lenth) {
                                            tip = tip.substring(0, min_nick_lenth - 3) + "...";
                                        }
                                        showTip = getString(StringRes.new_transform_4, tip);
                                    }
                                    // A null message makes showConfirmDialog show the text as a
                                    // tip; its send button calls confirmSelection with the count
                                    // taken at click time.
                                    showConfirmDialog(showTip, null, count);
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                            // Normal path: ForwardHelper shows its own confirmation and calls
                            // confirmSelection with the count captured when the button was tapped.
                            ForwardHelper.forwardConfirm(getIBaseActivity(), broadcastName, purpose, msg,
                                    () -> {
                                        return confirmSelection(count);
                                    });
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                Log.w(TAG, "check error");
            }
        };
        // throttleFirst(2000 ms) keeps a double tap from starting two forwards or two group
        // creations.
        RxView.clicks(confirmButton).throttleFirst(2000, TimeUnit.MILLISECONDS).subscribe(confirmObserver);
        contactsList = findViewById(ViewIds.contacts_list);
        contactsList.setOnItemClickListener(this::onItemClick);


        // Paired with the unregister in onDestroy, so this screen's listener is among those that
        // finishAndClearSelectedData iterates.
        UserManager.getInstance().registerUserSelectListener(selectCallback);
        HorizontalListView selectedUserList = findViewById(ViewIds.selected_user_list);
        // The chip strip shows UserManager's shared selected list, so picks made by onItemClick
        // through the contact adapter show up here after each refresh.
        selectedUserAdapter = new SelectedUserAdapter(this, UserManager.getInstance().getSelectedUserList());
        selectedUserList.setAdapter(selectedUserAdapter);
        selectedUserList.setOnItemClickListener(this::onSelectedItemClick);

        memberComparator = new PinyinComparator(true);

        refreshList();

        // Runs on every layout pass, so keyboard changes re-evaluate the index bar after
        // reloadData has set its visibility.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this::updateSideBarVisibility);

        contactAdapter.setNeedShowOnlyRead(SessionManager.getInstance().isShowOnlyReadIconByPurpose(purpose));
    }


    /**
     * The three click observers are disposed in onDestroy; addressBookObserver stays null for
     * purposes that do not wire it.
     */
    private RxObserver<Object> addressBookObserver;
    private RxObserver<Object> goToAddressObserver;
    private RxObserver<Object> confirmObserver;
    /**
     * The dialog from showConfirmDialog, kept in a field so its own button handlers can dismiss
     * it.
     */
    AKeyDialog tipDialog;

    private void initData() {
        String messageKey = getIntent().getStringExtra("message.im.key");
        // Runs only when init has an Intent, before reloadData reads tmpMessage.
        tmpMessage = MessageManager.getTmpMsg(messageKey);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and unregistered in onStop, so broadcasts are received only
        // while the screen is visible.
        IntentFilter ifIntent = new IntentFilter();
        ifIntent.addAction(ActionRes.SECURITY_CHANGED);
        ifIntent.addAction(ActionRes.USER_LIST_CHANGED);
        ifIntent.addAction(ActionRes.GROUP_MEMBER_CHANGED);
        registerReceiver(updateReceiver, ifIntent);
        updateTitleBar();
        // Later resumes re-sort the existing list and refresh the confirm button, picking up
        // changes made in screens opened from here. The first resume skips this because init just
        // loaded everything.
        if (!firstResume) {
            sortAndRefresh(false);
            refreshConfirmButton();
        }
        firstResume = false;
    }

    /**
     * Runs as an Observable source on an io thread. It sorts a copy of displayList with the pinyin
     * comparator, then, for a group, moves the owner to the front followed by managers in sorted
     * order and stamps their role strings. For example, sorted [A manager, B, C owner, D manager]
     * becomes [C, A, D, B].
     */
    private void sortMembers(ObservableEmitter<ArrayList<Object>> e) throws Exception {
        ArrayList<Object> sortList = new ArrayList<>(displayList);
        //排序
        Collections.sort(sortList, memberComparator);
        //排序结束
        List<Object> owners = null;
        if (currentGroup != null) {
            owners = null;
            Iterator it = sortList.iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                if (obj instanceof GroupUser) {
                    if (currentGroup.isOwner(((GroupUser) obj).getName())) {
                        if (owners == null) {
                            owners = new ArrayList<>();
                        }
                        ((GroupUser) obj).setGroupRole("group_owner");
                        owners.add(0, ((GroupUser) obj));
                    } else if (currentGroup.isOwnerOrManager(((GroupUser) obj).getName())) {
                        if (owners == null) {
                            owners = new ArrayList<>();
                        }
                        ((GroupUser) obj).setGroupRole("group_manager");
                        owners.add((GroupUser) obj);
                    }
                }
            }
        }
        if (owners != null) {
            // Removing and re-inserting at index 0 keeps each owner or manager from appearing
            // twice.
            sortList.removeAll(owners);
            sortList.addAll(0, owners);
        }
        e.onNext(sortList);
        e.onComplete();
    }

    /**
     * load friend list or group members.
     */
    private void loadFriendOrMembers() {
        if (is61Suo) {
            return;
        }
        if (TextUtils.isEmpty(dataSource)) {
            dataSource = "ds_friend_list";
        }

        switch (dataSource) {

            case "ds_friend_list"://显示的是联系人列表
                setDisplayUsers(UserManager.getInstance().getFriendListExceptAKAssistantAndFeedBack());
                break;
            case "ds_group_members":
                if (null == currentGroup) {
                    Log.e(TAG, "the group is null groupkey is " + getIntent().getStringExtra("aim_group"));
                    return;
                }
                loadGroupUsers(currentGroup.getMemberMap());
                break;
        }
        if (removeMe) {
            removeSelf();
        }

    }

    /**
     * refresh the confirm button state.
     */
    private void refreshConfirmButton() {
        int count = selectedUserAdapter.getCount();
        if (count > 0) {
            confirmButton.setText(String.format(getString(StringRes.confirm_x), count));
        } else {
            confirmButton.setText(getResources().getString(StringRes.confirm));
        }
        if ("create_group".equals(purpose)) {
            confirmButton.setClickable(true);
            confirmButton.setAlpha(1.0f);
        } else if (count == 0) {
            confirmButton.setClickable(false);
            confirmButton.setAlpha(0.7f);
        } else {
            confirmButton.setClickable(true);
            confirmButton.setAlpha(1.0f);
        }
        contactAdapter.notifyDataSetChanged();
        selectedUserAdapter.notifyDataSetChanged();
    }

    /**
     * refresh list data.
     */
    private void refreshList() {
        // Plain reloads pass false, so hidden-member call pickers stay unloaded until an Enter
        // search.
        reloadData(false);
    }


    private void reloadData(boolean shouldRemove) {
        // Extra adapter flag for the read, unread, burn and unburn views, OR'd with 1 when the
        // adapter is built. For example, 768 becomes 769, while the whole-member view ends up with
        // 0 | 1 = 1.
        int jumpInfoFlag = 0;
        boolean voipCall = "voip_call".equals(purpose);
        if (purpose == null) {
            setDisplayUsers(UserManager.getInstance().getFriendList());
        } else if ("select_a_user_at".equals(purpose) || "select_a_user_transfer".equals(purpose)) {
            // Mention and transfer pickers always reload the group and drop the current user, who
            // cannot be their own target.
            currentGroup = GroupManager.getInstance().getGroupBySimpleName(getIntent().getStringExtra("aim_group"));
            loadGroupUsers(currentGroup.getMemberMap());
            removeSelf();
        } else if ("display_whole_group_member".equals(purpose)) {
            currentGroup = GroupManager.getInstance().getGroupBySimpleName(getIntent().getStringExtra("aim_group"));
            if (currentGroup != null) {
                loadGroupUsers(currentGroup.getMemberMap());
            }
            // With public counts enabled, the title shows the loaded count against the configured
            // maximum, for example 37 of 500; otherwise it shows the title without counts.
            int maxMemberCount = AppConfigManager.getInstance().getmMaxMemberCount();
            if (AppConfigManager.getInstance().isPublicDisplayMucroomCount())
                titleBackView.setText(String.format(getString(StringRes.all_group_member), displayList.size(),
                        maxMemberCount));
            else
                titleBackView.setText(getString(StringRes
                        .all_group_member_no));
        } else if ("display_read_member".equals(purpose)) {
            currentGroup = GroupManager.getInstance().getGroupBySimpleName(getIntent().getStringExtra("aim_group"));
            displayList.clear();
            // These four display purposes show lists GroupManager prepared beforehand, not live
            // group members.
            jumpInfoFlag = 768;
            displayList.addAll(GroupManager.getInstance().getTmepList1());
            titleBackView.setText(String.format(context.getString(StringRes.unread_preson_counts),
                    displayList.size()));
        } else if ("display_unread_member".equals(purpose)) {
            currentGroup = GroupManager.getInstance().getGroupBySimpleName(getIntent().getStringExtra("aim_group"));
            displayList.clear();
            jumpInfoFlag = 256;
            displayList.addAll(GroupManager.getInstance().getTmepList2());
            titleBackView.setText(String.format(context.getString(StringRes.read_preson_counts), displayList.size()));
        } else if ("display_unburn_member".equals(purpose)) {
            currentGroup = GroupManager.getInstance().getGroupBySimpleName(getIntent().getStringExtra("aim_group"));
            displayList.clear();
            jumpInfoFlag = 1024;
            displayList.addAll(GroupManager.getInstance().getTmepList1());
            titleBackView.setText(String.format(context.getString(StringRes.unburn_preson_counts),
                    displayList.size()));
        } else if ("display_burn_member".equals(purpose)) {
            currentGroup = GroupManager.getInstance().getGroupBySimpleName(getIntent().getStringExtra("aim_group"));
            displayList.clear();
            displayList.addAll(GroupManager.getInstance().getTmepList2());
            titleBackView.setText(String.format(context.getString(StringRes.burn_preson_counts), displayList.size()));
            jumpInfoFlag = 512;
        } else if ("for_expedite".equals(purpose)) {
            currentGroup = GroupManager.getInstance().getGroupBySimpleName(getIntent().getStringExtra("aim_group"));
            displayList.clear();
            // The expedite purpose shows exactly the users named in the "names_key" extra.
            ArrayList<String> nameList = getIntent().getStringArrayListExtra("names_key");
            displayList.addAll(UserManager.getInstance().getUserListByNameList(nameList));
            titleBackView.setText(context.getString(StringRes.select_user));
        } else if ("select_a_target_send_card".equals(purpose)) {
            setDisplayUsers(UserManager.getInstance().getFriendListExceptAKAssistantAndFeedBack());
        } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
            setDisplayUsers(UserManager.getInstance().getFriendListExceptAKAssistantAndFeedBack());
        } else if ("broadcast".equals(purpose)) {
            setDisplayUsers(UserManager.getInstance().getFriendListExceptAKAssistantAndFeedBack());
        } else if ("send_card_select_a_target".equals(purpose)) {
            setDisplayUsers(UserManager.getInstance().getFriendListExceptAKAssistantAndFeedBack());
        } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose) && null != tmpMessage && "card".equals(tmpMessage
                        .getType())) {
            setDisplayUsers(UserManager.getInstance().getFriendListExceptAKAssistantAndFeedBack());
        } else if ("outside_send".equals(purpose)) {
            setDisplayUsers(UserManager.getInstance().getFriendList());
        } else if (voipCall) {//群内语音视频通话选择 删除自己
            String groupKey = getIntent().getStringExtra("aim_group");
            if (!TextUtils.isEmpty(groupKey)) {
                currentGroup = GroupManager.getInstance().getGroupBySimpleName(groupKey);
                // Members load only when the group does not hide them, or when the call comes from
                // an Enter search. The current user is then removed, since one cannot call
                // oneself; for a hidden group a plain refresh leaves displayList unchanged.
                if (shouldRemove || !isGroupMemberHidden()) {
                    loadGroupUsers(currentGroup.getMemberMap());
                    GroupUser u = currentGroup.getMemberByName(AppConfigManager.getInstance().getUsername());
                    displayList.remove(u);
                }
            } else {
                setDisplayUsers(UserManager.getInstance().getFriendListExceptAKAssistantAndFeedBack());
            }
        } else if ("voip_invite".equals(purpose)) {//当前通话中添加群成员，删除自己
            String groupKey = getIntent().getStringExtra("aim_group");
            if (!TextUtils.isEmpty(groupKey)) {
                currentGroup = GroupManager.getInstance().getGroupBySimpleName(groupKey);
                if (shouldRemove || !isGroupMemberHidden()) {
                    loadGroupUsers(currentGroup.getMemberMap());
                    GroupUser u = currentGroup.getMemberByName(AppConfigManager.getInstance().getUsername());
                    displayList.remove(u);
                }
            } else {
                setDisplayUsers(UserManager.getInstance().getFriendListExceptAKAssistantAndFeedBack());
            }
        } else {
            if ("add_group_member".equals(purpose)) {
                String key = getIntent().getStringExtra("aim_group");
                currentGroup = GroupManager.getInstance().getGroupBySimpleName(key);
            }
            loadFriendOrMembers();
        }

        // Looked up on every reload and set before the first use below.
        sideBar = findViewById(ViewIds.sidebar_view);
        //搜索
        if (!TextUtils.isEmpty(searchKeyword)) {
            Iterator<Object> it = displayList.iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                String name;
                if (obj instanceof GroupUser) {
                    name = ((GroupUser) obj).getDisplayName();
                } else if (obj instanceof User) {
                    // 支持用手机号搜索
                    if (((User) obj).getPhone() != null) {
                        // A user whose phone number contains the lowercased keyword is kept
                        // regardless of the name check.
                        if (((User) obj).getPhone().contains(searchKeyword.toLowerCase())) {
                            continue;
                        }
                    }
                    name = ((User) obj).getDisplayName();
                } else {
                    continue;
                }
                //如果是在线视频通话，隐藏群成员列表，但支持搜索
                if (isGroupMemberHidden()) {
                    if (voipCall && shouldRemove) {
                        if (obj instanceof GroupUser) {
                            GroupUser tmpUser = (GroupUser) obj;
                            String remarkName = tmpUser.getUser().getRemarkNickName();
                            String roomNickName = tmpUser.getmNickname();
                            String miChatName = tmpUser.getUser().getNickName();
                            if (!searchKeyword.equalsIgnoreCase(remarkName)
                                    && !searchKeyword.equalsIgnoreCase(roomNickName)
                                    && !searchKeyword.equalsIgnoreCase(miChatName)) {
                                it.remove();
                            }
                        } else {
                            Log.debug(TAG, "obj is not GroupUser");
                        }
                        continue;
                    }
                }

                // All other entries stay when their display name contains the keyword, ignoring
                // case.
                if (!name.toLowerCase().contains(searchKeyword.toLowerCase())) {
                    it.remove();
                }
            }
        }
        // A new adapter is built on every reload. The purposes below differ in the names they mark
        // as unavailable, such as existing members, the caller's forbidden list or users already
        // in the call.
        if (currentGroup != null && "add_group_member".equals(purpose)) {
            ArrayList<String> names = currentGroup.getMemberListName();
            contactAdapter = new ContactListAdapter(this, displayList, 2, null, names,
                    currentGroup);
        } else if ("select_any_users".equals(purpose)) {
            ArrayList<String> forbiddenList = getIntent().getStringArrayListExtra("forbidden_list");
            contactAdapter = new ContactListAdapter(this, displayList, 2, null, forbiddenList,
                    currentGroup);
        } else if ("for_expedite".equals(purpose)) {
            ArrayList<String> forbiddenList = getIntent().getStringArrayListExtra("forbidden_list");
            contactAdapter = new ContactListAdapter(this, displayList, 2, null, forbiddenList,
                    currentGroup);
        } else if ("select_a_user_at".equals(purpose)) {
            ArrayList<String> forbiddenList = getIntent().getStringArrayListExtra("forbidden_list");
            contactAdapter = new ContactListAdapter(this, displayList, 2, null, forbiddenList,
                    currentGroup);
        } else if ("voip_invite".equals(purpose)) {
            SipCall currentSipCall = VoIpManager.getInstance().getmCurrentCall();
            ThreeTeeCall currentCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
            // For SIP calls only callees currently in the room are blocked; for three-way calls
            // every joined user is blocked.
            ArrayList<String> forbiddenList = new ArrayList<>();
            if (currentSipCall != null && currentSipCall.callees != null) {
                for (CallParty callParty : currentSipCall.callees) {
                    if (callParty.isInRoom()) {
                        forbiddenList.add(callParty.name);
                    }
                }
            } else if (currentCall != null && currentCall.getJoinedUser() != null) {
                for (CallParty callParty : currentCall.getJoinedUser()) {
                    forbiddenList.add(callParty.name);
                }
            }
            contactAdapter = new ContactListAdapter(this, displayList, 2, null, forbiddenList,
                    currentGroup);
        } else if (currentGroup != null && ("display_whole_group_member".equals(purpose)
                || "display_read_member".equals(purpose)
                || "display_unread_member".equals(purpose)
                || "display_unburn_member".equals(purpose)
                || "display_burn_member".equals(purpose))) {
            String msgKey = getIntent().getStringExtra("msg_key");
            // Display-only views mark the group's ban-speak members, load per-member timestamps
            // for the "msg_key" message, split owners and managers, and open member details on
            // tap.
            contactAdapter = new ContactListAdapter(this, displayList, jumpInfoFlag | 1, null,
                    currentGroup.getBanSpeakMembers(), currentGroup);
            contactAdapter.initTimeMap(MessageManager.getInstance().getTimestampData(msgKey));
            contactAdapter.setSplitGroupOwnerAndManager(true);
            contactAdapter.setGroupMemberLongClickListener(this::onMemberLongClick);
            contactAdapter.setOnClickListener(new GroupMemberClickListener(UserListActivity.this, currentGroup.getName()));
        } else {
            contactAdapter = new ContactListAdapter(this, displayList, 2, null,
                    null, currentGroup);
            if ("broadcast".equals(purpose)) {
                contactAdapter.setBroadCast(true);
            }
        }
        LinearLayout noContacts = findViewById(ViewIds.no_contacts_layout);

        if (getIntent().getBooleanExtra("select_a_group", false)
                || getIntent().getBooleanExtra("message_forwarding", false)
                || "outside_send".equals(purpose)
                || "broadcast".equals(purpose)
                || "select_a_target_send_card".equals(purpose)) {
            // Forwarding-style screens hide the index bar only when exactly one entry remains;
            // this branch does not switch the empty-list layout.
            if (displayList.size() == 1) {
                sideBar.setVisibility(View.GONE);
            } else {
                sideBar.setVisibility(View.VISIBLE);
            }

            updateAddressVisibility();
        } else {
            // An empty list swaps the list and index bar for the no-contacts layout.
            if (displayList.size() == 0) {
                noContacts.setVisibility(View.VISIBLE);
                sideBar.setVisibility(View.GONE);
                contactsList.setVisibility(View.GONE);
            } else {
                noContacts.setVisibility(View.GONE);
                sideBar.setVisibility(View.VISIBLE);
                contactsList.setVisibility(View.VISIBLE);
            }

            if (selectGroupFromMore || "send_card_select_a_target".equals(purpose) ||
                    "dHJhbnNtaXQtYQ==".equals(purpose) || "dHJhbnNtaXRfbXNncw==".equals(purpose) ||
                    "dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                updateAddressVisibility();
            } else {
                if ("add_group_member".equals(purpose) || "select_any_users".equals(purpose)) {
                    if (is61Suo) {
                        goToOtherView.setVisibility(View.GONE);
                    } else {
                        updateAddressVisibility();
                    }
                } else {
                    goToOtherView.setVisibility(View.GONE);
                }
            }
        }
        // Outside is61Suo the fresh adapter is attached at once and sorted asynchronously. In the
        // is61Suo branch the approval list is fetched on an io thread, the adapter is rebuilt on
        // the main thread, and the progress dialog closes on completion.
        if (!is61Suo) {
            contactAdapter.setNeedShowOnlyRead(SessionManager.getInstance().isShowOnlyReadIconByPurpose(purpose));
            contactsList.setAdapter(contactAdapter);
            sortAndRefresh(firstResume);
        } else {
            getIBaseActivity().showPGDialog(StringRes.waiting);
            UserManager.getInstance().queryApprovalList(level61CurUser).
                    subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<List<User>>() {


                @Override
                public void onNext(List<User> users) {
                    displayList.clear();
                    displayList.addAll(users);
                    ArrayList<String> forbiddenList = getIntent().getStringArrayListExtra("forbidden_list");
                    contactAdapter = new ContactListAdapter(UserListActivity.this, displayList, 2, null, forbiddenList,
                            currentGroup);
                    contactAdapter.setNeedShowOnlyRead(SessionManager.getInstance().isShowOnlyReadIconByPurpose(purpose));
                    contactsList.setAdapter(contactAdapter);

                    contactsList.setVisibility(View.VISIBLE);
                    noContacts.setVisibility(View.GONE);
                    sideBar.setVisibility(View.VISIBLE);

                    sortAndRefresh(firstResume);
                }

                @Override
                public void onComplete() {
                    super.onComplete();
                    getIBaseActivity().dismissPGDialog();
                }
            });
        }
        TextView tvDialog = findViewById(ViewIds.alphabetic_txt);
        sideBar.setTextView(tvDialog);
        sideBar.setOnTouchingLetterChangedListener(this::scrollToSection);
        // Runs before an is61Suo query returns, using the adapter built earlier in this method.
        refreshConfirmButton();
    }

    private void updateAddressVisibility() {
        // goToOtherView shows only when its label is not the address-book text and is61Suo is off.
        // selectGroupFromMore, a false selectMore, or a disabled address-book config then hide it
        // again.
        if (!getString(StringRes.select_from_address).equals(goToOtherView.getText().toString()) && !is61Suo) {
            goToOtherView.setVisibility(View.VISIBLE);
        } else {
            goToOtherView.setVisibility(View.GONE);
        }
        if (selectGroupFromMore) {
            goToOtherView.setVisibility(View.GONE);
        }
        if (!selectMore) {
            goToOtherView.setVisibility(View.GONE);
        }
        boolean isShowAdd = AppConfigManager.getInstance().isShowAddress();
        if (!isShowAdd && getString(StringRes.select_from_address).equals(goToOtherView.getText().toString())) {
            goToOtherView.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty message turns the title into a tip; otherwise both are shown. The dialog is
     * kept in tipDialog so its handlers can dismiss it.
     */
    private void showConfirmDialog(String title, String message, int count) {
        tipDialog = new AKeyDialog(this);
        if (TextUtils.isEmpty(message)) {
            tipDialog.setTip(title);
        } else {
            tipDialog.setTitle(title);
            tipDialog.setMessage(message);
        }
        tipDialog.setPositiveButton(getString(StringRes.send), new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // For a single read-only target, the session is flagged read-only before
                    // sending. If the flag cannot be applied at once, the JID is kept so the
                    // forward callbacks can reset it. The cast assumes the chip holds a User.
                    if (onlyReadSelected && count == 1) {
                        User selectedUser = (User) selectedUserAdapter.getItem(0);
                        boolean ret = SessionManager.getInstance().updateSessionReadStatusForCreate(selectedUser
                                .getJID(), true);
                        if (!ret) {
                            pendingReadSessionJid = selectedUser.getJID();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "updateSessionReadStatusForCreate error is " + e.getMessage());
                }

                confirmSelection(count);
                tipDialog.dismiss();
            }
        });
        tipDialog.setNegativeButton(getString(StringRes.cancel), new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
            }
        });
        tipDialog.show();
    }

    private void updateTitleBar() {
        View titleview = findViewById(ViewIds.main_head);
        // The title bar's colours follow the security state. The two-argument getColor is used on
        // N and later, the one-argument form below that.
        if (AKeyManager.isSecurity()) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                titleview.setBackgroundColor(getResources().getColor(ColorRes.sec_title_unpress, null));
            } else {
                titleview.setBackgroundColor(getResources().getColor(ColorRes.sec_title_unpress));
            }
            titleBackView.setBackgroundResource(DrawableRes.sec_title_selector);
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                titleview.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress, null));
            } else {
                titleview.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
            }
            titleBackView.setBackgroundResource(DrawableRes.unsec_title_selector);
        }
    }

    /**
     * Removes the first entry whose user name equals the logged-in username; any later duplicates
     * stay.
     */
    private void removeSelf() {
        String selfUsername = null;
        User u = null;
        int position = -1;
        for (int i = 0; i < displayList.size(); i++) {
            Object listObj = displayList.get(i);
            if (listObj instanceof User) {
                u = (User) listObj;
            } else if (listObj instanceof GroupUser) {
                u = ((GroupUser) listObj).getUser();
            }
            if (u == null)
                continue;
            selfUsername = u.getName();
            if (selfUsername.equals(AppConfigManager.getInstance().getUsername())) {
                position = i;
                break;
            }
        }
        if (-1 != position)
            displayList.remove(position);
    }

    private void sendCardResult(User selectedUser) {
        if (null != selectedUser) {
            // An assistant pick returns no data. The screen still finishes, so the caller gets
            // Android's default RESULT_CANCELED.
            if (!AkeyChatUtils.isAKeyAssistant(selectedUser.getName())) {
                Intent intent = new Intent();
                intent.putExtra("ucg-n", selectedUser.getName());
                intent.putExtra("select_a_chat", "single");
                setResult(RESULT_OK, intent);
            }
        }
        finish();
    }

    /**
     * show transfer dialog
     */
    private void showTransferDialog(final GroupUser
                                            u) {
        final String nickname = u.getDisplayName();
        final AKeyDialog dialog = new AKeyDialog(this);
        dialog.setTip(getString(StringRes.ensure_transfer_to_x) + nickname + "?");
        dialog.setCanceledOnTouchOutside(false)
                .setPositiveButton(getString(StringRes.yes), button -> {
                    onTransferConfirm(dialog, nickname, u, button);
                })
                .setNegativeButton(getString(StringRes.no), button -> {
                    onTransferCancel(dialog, button);
                });
        dialog.show();
    }


    /**
     * transfer group object
     */
    private void transferTo(final Object listObj) {
        GroupUser u = ((GroupUser) listObj);
        if (u != null) {
            if (UserManager.getInstance().isMyFriend(u.getName())) {
                User tmpFUser = UserManager.getInstance().getUserInfoByJid(u.getJID());
                if (null != tmpFUser && Akeychat.UserStatusType.CANCELEDUSER.name().equals(tmpFUser
                        .getAccountStatus())) {
                    showLoggedOffDialog();
                } else {
                    showTransferDialog(u);
                }
            } else {
                getIBaseActivity().showPGDialog(getString(StringRes.please_wait));
                Observable.just(u.getName()).map(new Function<String, User>() {
                    @Override
                    public User apply(String s) throws Exception {
                        return UserManager.getInstance().getUserByName(s, false);
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new RxObserver<User>() {
                            @Override
                            public void onNext(User user) {
                                getIBaseActivity().dismissPGDialog();
                                if (null != user && Akeychat.UserStatusType.CANCELEDUSER.name()
                                        .equals(user.getAccountStatus())) {
                                    showLoggedOffDialog();
                                } else {
                                    showTransferDialog(u);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                getIBaseActivity().dismissPGDialog();
                                e.printStackTrace();
                                Log.e(TAG, "getUserByName failed ,message is " + e.getMessage());
                                showTransferDialog(u);
                            }
                        });
            }
        } else {
            Log.w(TAG, "transfer error with unknow name ");
            getIBaseActivity().showToast(getString(StringRes.mem_not_in_group_transfer_forbiden));
            finishAndClearSelectedData();
            setResult(RESULT_CANCELED, null);
        }
    }

    /**
     * The notice dialog is created once and reused. Showing it also empties the shared selection,
     * so another member can be picked.
     */
    private void showLoggedOffDialog() {
        if (logoffDialog == null) {
            logoffDialog = new AKeyDialog(this);
            logoffDialog.setTip(getString(StringRes.logged_off));
            logoffDialog.setCanceledOnTouchOutside(true)
                    .setPositiveButton(getString(StringRes.cancel), view -> {
                        dismissLogoffDialog(view);
                    });
        }
        selectedUserAdapter.clear();
        refreshConfirmButton();
        logoffDialog.show();
    }

    AKeyDialog logoffDialog;

    private void dismissLogoffDialog(View v) {
        logoffDialog.dismiss();
    }

    /**
     * sort and refresh.
     */
    private void sortAndRefresh(boolean shouldShow) {
        if (shouldShow) {
            getIBaseActivity().showPGDialog(getString(StringRes.loading));
        }
        Observable.create(this::sortMembers).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<ArrayList<Object>>() {
                    @Override
                    public void onNext(ArrayList<Object> sortList) {
                        getIBaseActivity().dismissPGDialog();
                        if (contactAdapter != null) {
                            contactAdapter.refreshList(sortList);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        getIBaseActivity().dismissPGDialog();
                        Log.w(TAG, "sort error");
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "check activity result:" + data);
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled. Code 22 carries a picked group, 6 is the broadcast group
        // list, and every other code passes the child's data straight back.
        if (resultCode == RESULT_OK) {
            Intent intent;
            switch (requestCode) {
                case 22:
                    intent = new Intent();
                    // Card purposes return the picked group as a "group" chat target. Otherwise
                    // the group either opens as a chat, when creating from "more", or is returned
                    // for forwarding.
                    if ("select_a_target_send_card".equals(purpose)) {
                        intent.putExtra("ucg-n", data.getStringExtra("aim_group"));
                        intent.putExtra("select_a_chat", "group");
                        intent.putExtra("aim_group", data.getStringExtra("aim_group"));
                        setResult(RESULT_OK, intent);
                        finish();
                    } else if ("send_card_select_a_target".equals(purpose)) {

                        intent.putExtra("ucg-n", data.getStringExtra("aim_group"));
                        intent.putExtra("select_a_chat", "group");
                        intent.putExtra("aim_group", data.getStringExtra("aim_group"));
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        if (selectGroupFromMore) {
                            AkeyChatUtils.startChatActivity(this, data.getStringExtra("aim_group"), null,
                                    "group",
                                    null);
                        } else {
                            intent.putExtra("message_forwarding", true);
                            intent.putExtra("aim_group", data.getStringExtra("aim_group"));
                            setResult(RESULT_OK, intent);
                        }
                        finishAndClearSelectedData();
                    }
                    break;
                case 6:
                    sendBackResult();
                    break;
                default:
                    // hasChosen blocks further taps while closing. is61Suo uses a plain finish(),
                    // which leaves the shared selection to onDestroy.
                    hasChosen = true;
                    setResult(RESULT_OK, data);
                    if (is61Suo) {
                        finish();
                    } else {
                        finishAndClearSelectedData();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes super.onCreate
        // and setContentView. init follows setContentView because it looks up views.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.user_list_layout);
        init();
    }

    @Override
    protected void onDestroy() {
        if (null != displayList) {
            displayList.clear();
            displayList = null;
        }

        // Disposing the click observers stops their subscriptions from firing against a destroyed
        // screen.
        if (null != confirmObserver && !confirmObserver.isDisposed()) {
            confirmObserver.dispose();
        }
        if (null != goToAddressObserver && !goToAddressObserver.isDisposed()) {
            goToAddressObserver.dispose();
        }
        if (null != addressBookObserver && !addressBookObserver.isDisposed()) {
            addressBookObserver.dispose();
        }

        // Unregistering first means clearing the shared list no longer calls back into this
        // screen.
        UserManager.getInstance().unregisterUserSelectListener(selectCallback);
        UserManager.getInstance().clearSelectedUserList();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupInfoChangedEvent event) {
        // Only changes to the loaded group count. The member map of currentGroup is reloaded and
        // re-sorted into the existing adapter without re-running the search filter.
        if (null != event && null != event.group && null != currentGroup) {
            if (event.group.getSimpleName().equals(currentGroup.getSimpleName())) {
                loadGroupUsers(currentGroup.getMemberMap());
                sortAndRefresh(false);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // unregisterReceiver throws when the receiver is not registered, so the failure is
            // caught and printed.
            unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not call finish() itself. Every registered UserSelectListener, including selectCallback
     * from init, is asked to finish its screen and clear the selection.
     */
    public void finishAndClearSelectedData() {
        getIBaseActivity().closeInput();
        ArrayList<UserSelectListener> listeners = UserManager.getInstance().getUserSelectListeners();
        if (listeners != null) {
            for (UserSelectListener l : listeners) {
                l.finishActivityAndClearSelectedData();
            }
        }
    }

    /**
     * Removes the last count picks from the shared list and broadcasts GROUP_MEMBER_CHANGED so
     * updateReceiver reloads. For example, with 8 picks and count 3, indexes 7, 6 and 5 go. A
     * count above the list size removes nothing and sends nothing; a count of zero or less removes
     * nothing but still broadcasts.
     */
    public void resetSelectedData(int count) {
        getIBaseActivity().closeInput();
        ArrayList<Object> removeList = UserManager.getInstance().getSelectedUserList();
        if (removeList.size() >= count) {
            for (int n = 0; n < count; n++) {
                removeList.remove(removeList.size() - 1);
            }
            Intent refresh = new Intent(ActionRes.GROUP_MEMBER_CHANGED);
            sendBroadcast(refresh);
        }
    }

    GroupCreateListener groupCreateListener = new GroupCreateListener() {
        @Override
        public void onSuccess(@NotNull Group group) {
            ArrayList<Object> sp = new ArrayList<>();
            sp.add(group);
            newTransForm(sp);
        }

        @Override
        public void onFailed() {

        }

        @Override
        public void onSuccess(@NotNull Group group, @NotNull ChatMessage msg) {

        }
    };

    public void newTransForm(Object o) {
        ArrayList<Object> sp = new ArrayList<>();
        sp.add(o);
        newTransForm(sp);
    }

    /**
     * Runs when a NameHolder event names a session after a confirmation with read-only ticked. A
     * missing session is recorded in the temporary map; an existing one is updated at once.
     * Clearing needReadOnlySession limits this to one session per confirmation.
     */
    public void createReadOnlySession(String jid) {
        if (onlyReadSelected && needReadOnlySession) {
            if (null == SessionManager.getInstance().getAKSession(jid)) {
                SessionManager.getInstance().getTempSessionWithMap().put(jid, true);
            } else {
                SessionManager.getInstance().updateSessionReadStatus(jid, true);
            }
            needReadOnlySession = false;
        }
    }

    /**
     * Forwards the messages from buildTmpMessages, plus the Intent's share type, stream and the
     * Intent itself, to the given targets. Both callbacks undo a pending read-only flag before
     * showing their toast on the main thread.
     */
    public void newTransForm(ArrayList<Object> sp) {
        MessageManager.getInstance().newTransform(UserListActivity.this, buildTmpMessages()
                , new Object[]{getIntent().getType(),
                        (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM), getIntent()},
                new ForwardResult() {
                    @Override
                    public void onSuccess() {
                        if (!TextUtils.isEmpty(pendingReadSessionJid)) {
                            SessionManager.getInstance().updateSessionReadStatusForCreate(pendingReadSessionJid, false);
                            pendingReadSessionJid = "";
                        }
                        runOnUiThread(() -> showSuccessToast());
                    }

                    private void showSuccessToast() {
                        EventBusUtils.sendEvent(new NoOpEvent());
                        AKApplication.closeChooseMemberActivity();
                        getIBaseActivity().showToast(getString(StringRes.new_transform_8));
                    }

                    @Override
                    public void onFailed() {
                        if (!TextUtils.isEmpty(pendingReadSessionJid)) {
                            SessionManager.getInstance().updateSessionReadStatusForCreate(pendingReadSessionJid, false);
                            pendingReadSessionJid = "";
                        }
                        runOnUiThread(() -> showFailedToast());
                    }

                    private void showFailedToast() {
                        getIBaseActivity()
                                .showToast("转发失败");
                    }
                }, sp, chooseMore);
    }

    @Override
    public void finish() {
        // Closes the soft keyboard before every finish, including those reached through
        // finishAndClearSelectedData.
        getIBaseActivity().closeInput();
        super.finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TransferOwnerResultEvent result) {
        // The reply text decides the outcome: "success" syncs, toasts and closes; another non-null
        // text is shown as is; null gets a generic failure toast. The target is deselected either
        // way, and the progress dialog from onTransferConfirm is always dismissed.
        String error = result.message;
        GroupUser newOwner = currentGroup.getMemberByName(result.userName);
        if (newOwner != null) {
            User user = newOwner.getUser();
            if (user != null) {
                if ("success".equals(error)) {
                    EventBusUtils.sendEvent(new SyncCheckEvent());
                    getIBaseActivity().showToast(getString(StringRes.transfer_success) + newOwner.getDisplayName());
                    finishAndClearSelectedData();
                } else if (error != null) {
                    getIBaseActivity().showToast(error);
                } else {
                    getIBaseActivity().showToast(getString(StringRes.unknow_err_transfer_failed));
                }
                if (selectedUserAdapter.contains(user)) {
                    selectedUserAdapter.remove(user);
                    contactAdapter.updateSelection(user, false);
                }
            } else {
                Log.w(TAG, " user is null,transfer exception," + result.userName + ",result:" + result.message);
            }
        } else {
            Log.w(TAG, "g user is null,transfer excp:" + result.userName + ",result:" + result.message);
        }
        refreshConfirmButton();
        getIBaseActivity().dismissPGDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SelectFinishEvent result) {
        // Another screen reported the selection done, so this one closes with RESULT_OK and no
        // data.
        setResult(RESULT_OK, null);
        finishAndClearSelectedData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupChangeEvent result) {
        if (currentGroup != null && null != result) {
            int type = result.getmEventType();
            String groupSimpleName = result.getmGroupSimpleName();
            // Event types 1, 2 and 3 for the loaded group close this screen; other types and other
            // groups are ignored.
            if (currentGroup.getSimpleName().equals(groupSimpleName) && (2 == type || 1 == type ||
                    3 == type))
                finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RoleChangedEvent event) {
        // Redraws the list for the new role. A broadcast screen closes when the role forbids group
        // sending; a role that cannot be found leaves it open.
        contactAdapter.notifyDataSetChanged();
        if ("broadcast".equals(purpose)) {
            Role role = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance()
                    .getUserMe().getUser_role_id());
            if (role != null) {
                if (!role.isAllow_group_send()) {
                    finish();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NameHolder event) {
        // The event's name is used as the JID for createReadOnlySession.
        String name = event.getName();
        createReadOnlySession(name);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MarkerEventI event) {
        // Refreshes the whole-member title with the current displayList size, the same format
        // reloadData uses.
        if ("display_whole_group_member".equals(purpose)) {
            if (AppConfigManager.getInstance().isPublicDisplayMucroomCount())
                titleBackView.setText(String.format(getString(StringRes.all_group_member), displayList.size(),
                        AppConfigManager.getInstance().getmMaxMemberCount()));
            else
                titleBackView.setText(getString(StringRes
                        .all_group_member_no));
        }
    }
}
