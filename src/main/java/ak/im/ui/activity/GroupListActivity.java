/*
 * Shows the user's groups in two sections, those the user owns or manages and those the user is
 * only a member of, and lets the user either pick one group (returned as a result or used as a
 * forward target) or, in broadcast mode, pick several targets at once. init reads the intent's
 * purpose and multi-choose flag, wires the views and chooses the adapter mode. onResume registers
 * a change receiver and calls refreshGroups, which reloads the groups, applies the search keyword
 * and rebuilds the sectioned list. A group tap goes through onGroupItemClick, which may show
 * read-only warnings, then through ForwardHelper.forwardConfirm, whose callback reaches
 * handleGroupChosen to branch on purpose. Selection state lives in UserManager;
 * notifySelectionChanged and updateConfirmButton keep both adapters and the confirm button in step
 * with it.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.AKSessionBean;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.ForwardHelper;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import app.task.CreateGroupTask;
import ak.im.ui.view.GroupListAdapter2;
import ak.im.ui.view.HorizontalListView;
import ak.im.ui.view.SelectedUserAdapter;
import im.utils.AkeyChatUtils;
import im.utils.EventBusUtils;
import im.utils.FileUtil;
import im.utils.GroupComparator;
import im.utils.Log;
import ak.view.AKeyDialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;

import app.event.NoOpEvent;

import io.reactivex.BackpressureStrategy;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import callback.ForwardResult;

import kotlin.Unit;

import listener.SelectionCallback;
import listener.UserSelectListener;

import app.ids.ActionRes;
import ak.im.R;

/**
 * The purpose string drives most behaviour here, so a new purpose value needs checking in init,
 * handleGroupChosen and getMessagesToTransmit alike.
 */
public class GroupListActivity extends SwipeBackActivity {
    private ListView groupListView;
    TextView emptyText;
    private LinearLayout noGroupsLayout = null;
    private GroupListAdapter2 groupAdapter;
    /**
     * Read from the intent's "purpose" extra in init and forced to "broadcast" when multi-choose
     * is on. It can be null when the extra is absent; every comparison puts the literal first, so
     * null simply matches no branch.
     */
    private String purpose;
    /**
     * When true, only groups the user owns or manages react to taps, at most 50 targets can be
     * chosen, and confirm forwards to the selection instead of returning it to the caller.
     */
    private boolean isChooseMore;
    private Context activityContext;
    /**
     * Null or empty means no filtering. The text watcher stores it untrimmed, while the Enter key
     * stores it trimmed.
     */
    String searchKeyword;
    private TextView confirmButton;
    private SelectedUserAdapter selectedUserAdapter;
    /**
     * Kept so onDestroy can unregister the same instance that init registered; it stays null
     * unless purpose is broadcast.
     */
    UserSelectListener selectListener;

    /**
     * Starts empty, so the adapter built in init shows no rows until refreshGroups replaces this
     * list from GroupManager in onResume. Select-all also iterates this list.
     */
    private ArrayList<Group> groups = new ArrayList<>();
    private HorizontalListView selectedUserList;
    private EditText searchEdit;
    private TextView titleBackText = null;
    private TextView searchText = null;
    private View headerView;
    private TextView selectAllText;
    private View.OnClickListener itemClickListener;
    // 是否全选
    boolean allSelected = false;
    /**
     * Any contact or group change broadcast received while the screen is resumed triggers a full
     * reload. It is registered in onResume and unregistered in onPause; changes made while paused
     * are picked up by the refresh in the next onResume.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshGroups();
        }
    };

    /**
     * 标题栏返回按钮的点击监听器
     *
     * @param view 被点击的View
     */
    private void onBackClick(View view) {
        finish();
        setResult(Activity.RESULT_CANCELED);
    }

    /**
     * Closes the informational dialog shown when the single message cannot be forwarded; nothing
     * else happens.
     */
    private static void dismissDialogFirst(final AKeyDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Opens the group search screen. The header holding this view is added only for the full group
     * list preview purpose.
     */
    private void onSearchClick(final View view) {
        AkeyChatUtils.startSearchActivity(this, "group_search", true);
    }

    /**
     * Same target as onSearchClick, so tapping the hint text or its surrounding view behaves
     * identically.
     */
    private void onSearchViewClick(final View view) {
        AkeyChatUtils.startSearchActivity(this, "group_search", true);
    }

    /**
     * 选择好目标列表后，点击完成
     */
    private void onConfirmClick(View view) {

        // In multi-choose mode the selection is forwarded at once, and newTransForm receives null
        // as its object list. Otherwise the selected jids are returned to the caller and the
        // activity closes with no transition animation.
        if (isChooseMore) {
            newTransForm(null);
        } else {
            Intent intent = new Intent();
            intent.putExtra("aim_user_list", selectedUserAdapter.getSelectedJids());
            setResult(Activity.RESULT_OK, intent);
            finish();
            overridePendingTransition(0, 0);
        }

    }

    private void onSelectedItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped chip's avatar view carries its data object as a tag. Only a Group flips the
        // group adapter's state; any other tag leaves selected false, so listeners receive a
        // deselection for that object.
        Object o = view.findViewById(R.id.avatar_img).getTag();
        boolean selected = false;
        if (o instanceof Group) {
            selected = groupAdapter.switchSelectedState((Group) o);
        }
        notifySelectionChanged(o, selected);
    }

    /**
     * 监听searchEdit中键盘输入的按键
     */
    private boolean onSearchKey(View view, int i, KeyEvent keyEvent) {
        // Only the key-down event of Enter applies the trimmed text immediately. Returning false
        // lets the EditText still handle the key normally.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
            searchKeyword = searchEdit.getText().toString().trim();
            refreshGroups();
        }
        return false;
    }

    /**
     * 检查searchEdit编辑框中是否有变化
     *
     * @param charSequence 键入的内容
     * @throws Exception 有异常
     */
    private void onSearchTextChanged(CharSequence charSequence) throws Exception {
        // Called from the throttled text stream. Unlike the Enter path the text is not trimmed, so
        // a trailing space becomes part of the substring that nicknames must contain.
        if (charSequence == null) {
            searchKeyword = null;
        } else {
            searchKeyword = charSequence.toString();
        }
        refreshGroups();
    }

    /**
     * Wraps one target in a list so a single pick uses the same forwarding path as multi-choose.
     */
    public void newTransFormSingle(Object object) {
        ArrayList<Object> oArray = new ArrayList<Object>();
        oArray.add(object);
        newTransForm(oArray);
    }

    private static void dismissDialogSecond(final AKeyDialog dialog, View view) {
        dialog.dismiss();
    }

    private static void dismissDialogThird(final AKeyDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Returns Unit so it can be handed to forwardConfirm as its callback.
     */
    private Unit forwardToGroup(Group group, String targetType) {
        return handleGroupChosen(group, targetType);
    }

    private void forwardAfterConfirm(final AKeyDialog dialog, List<ChatMessage> msgs, List<ChatMessage> readMsgs,
                                     final Group group, ChatMessage tmpMsg, String targetType, View view) {
        // Runs when the user chooses to forward anyway. The unreviewable messages are removed from
        // the list obtained from getWaitingForTransmit, then the normal confirm flow continues.
        // Example: 3 waiting messages with 1 unreviewable leaves 2 in that list.
        dialog.dismiss();
        msgs.removeAll(readMsgs);
        ForwardHelper.forwardConfirm(getIBaseActivity(), group.getNickName(), purpose, tmpMsg,
                () -> forwardToGroup(group, targetType));
    }

    private static void dismissDialogFourth(final AKeyDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * 群列表选项点击监听器
     *
     * @param v 当前可见那个View对象
     */
    private void onGroupItemClick(final View v) {
        // The group comes from the tag on the name view of the tapped row.
        View chosenView = v.findViewById(R.id.group_name);
        final Group g = (Group) chosenView.getTag();

        // In multi-choose mode, groups the user neither owns nor manages ignore taps entirely.
        if (!g.isOwnerOrManager(AppConfigManager.getInstance().getUsername()) && isChooseMore) {
            return;
        }

        // In multi-choose mode, tapping a group that is not yet selected while 50 or more targets
        // are chosen shows a limit toast and stops.
        if (!UserManager.getInstance().isUserSelected(g) && selectedUserAdapter.getCount()
                >= 50 && isChooseMore) {
            getIBaseActivity().showToast(getString(R.string.new_transform_1));
            return;
        }
        // Both extras may be absent. A null tmpMsg means either a batch of waiting messages or a
        // shared stream is being forwarded instead of one message.
        final String forwardType = getIntent().getStringExtra("message_type");
        final ChatMessage tmpMsg = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
        // The read-only checks below run only when the target's session has read status and only
        // in single-choose mode; every other case falls through to the normal confirm at the end.
        AKSessionBean akSessionBean = SessionManager.getInstance().getAKSession(g.getName());
        if (akSessionBean != null && akSessionBean.isReadStatus()) {
            if (!isChooseMore) {
                try {
                    //是已读会话，检测attachment中的directory是否是文件夹，如果是的话就过
                    if (tmpMsg != null) {
                        Attachment attachment = tmpMsg.getAttachment();
                        if (attachment != null) {
                            String filename = attachment.getFilename();
                            if (!TextUtils.isEmpty(filename)) {
                                // Images and videos get an extension appended so the filename
                                // check can judge them by type; for example "pic" of type image is
                                // checked as "pic.jpg". Directories are flagged through the second
                                // argument instead.
                                if ("image".equals(tmpMsg
                                        .getType())) {
                                    filename += ".jpg";
                                } else if ("video".equals(tmpMsg
                                        .getType())) {
                                    filename += ".mp4";
                                }
                                boolean canNotReview = !FileUtil.judgeCanReviewByFileName
                                        (filename, "directory".equals(attachment.getAkcType()));
                                // With the only-read-session setting on, an unreviewable
                                // attachment cannot be sent and only an OK dialog appears.
                                // Otherwise a send confirmation appears, naming the group only
                                // when the attachment is reviewable and marked send-read-only.
                                if (AppConfigManager.getInstance().isOnlyReadSession() &&
                                        canNotReview) {
                                    AKeyDialog akeyDialog = new AKeyDialog(this);
                                    akeyDialog.setTitle(getString(R.string.transForm_dialog_hint_title));
                                    akeyDialog.setMessage(getString(R.string.transForm_dialog_hint_content1));
                                    akeyDialog.setPositiveButton(getString(R.string.ok),
                                            view -> dismissDialogFirst(akeyDialog, view));
                                    akeyDialog.show();
                                } else {
                                    String hintMsg;
                                    if (!canNotReview && attachment.isSendReadOnly()) {
                                        hintMsg = getString(R.string.only_read_send_one, g
                                                .getNickName());
                                    } else {
                                        hintMsg = getString(R.string.only_read_send_two);
                                    }
                                    showSendConfirmDialog(hintMsg, g, forwardType);
                                }
                                // Returning here skips the normal forwardConfirm; any send happens
                                // from showSendConfirmDialog. A message with no attachment or an
                                // empty filename only logs and falls through to the normal path.
                                return;
                            } else {
                                Log.i("GroupListActivity", "readstatus filename is null or "
                                        + filename);
                            }
                        } else {
                            Log.i("GroupListActivity", "readstatus attachment is null or "
                                    + attachment);
                        }
                    } else {
                        // Batch case: every waiting message that has a filename is checked the
                        // same way. Messages without an attachment or filename neither join
                        // notReadMsgs nor change readOnly.
                        List<ChatMessage> msgs = MessageManager.getInstance()
                                .getWaitingForTransmit();
                        if (msgs != null) {
                            boolean readOnly = true;
                            List<ChatMessage> notReadMsgs = new ArrayList<>();
                            for (ChatMessage msg : msgs) {
                                Attachment attachment = msg.getAttachment();
                                if (attachment != null) {
                                    String filename = attachment.getFilename();
                                    if (!TextUtils.isEmpty(filename)) {
                                        if ("image".equals(msg.getType())) {
                                            filename += ".jpg";
                                        } else if ("video".equals(msg.getType())) {
                                            filename += ".mp4";
                                        }
                                        boolean canNotReview = !FileUtil.judgeCanReviewByFileName
                                                (filename, "directory".equals(attachment
                                                        .getAkcType()));
                                        if (canNotReview) {
                                            notReadMsgs.add(msg);
                                        }
                                        // readOnly stays true only while every checked message is
                                        // reviewable and send-read-only; one failing message
                                        // switches the hint to the generic text. If no message has
                                        // a filename, it stays true.
                                        readOnly = readOnly
                                                && !canNotReview && attachment.isSendReadOnly();
                                    }
                                }
                            }

                            // Example: 4 waiting and all 4 unreviewable gives an OK-only dialog; 4
                            // waiting with 1 unreviewable gives a dialog offering to cancel or to
                            // forward the other 3 via forwardAfterConfirm.
                            if (AppConfigManager.getInstance().isOnlyReadSession() && !notReadMsgs.isEmpty()) {
                                AKeyDialog akeyDialog = new AKeyDialog(this);
                                if (notReadMsgs.size() == msgs.size()) {
                                    akeyDialog.setTitle(getString(R.string
                                            .transForm_dialog_hint_title));
                                    akeyDialog.setMessage(getString(R.string
                                            .transForm_dialog_hint_content1));
                                    akeyDialog.setPositiveButton(getString(R.string.ok),
                                            view -> dismissDialogSecond(akeyDialog, view));
                                } else {
                                    akeyDialog.setTitle(getString(R.string
                                            .transForm_dialog_hint_title));
                                    akeyDialog.setMessage(getString(R.string
                                            .transForm_dialog_hint_content2));
                                    // Here the positive button cancels and the negative button
                                    // forwards.
                                    akeyDialog.setPositiveButton(getString(R.string.cancel),
                                            view -> dismissDialogThird(akeyDialog, view));
                                    akeyDialog.setNegativeButton(getString(R.string
                                                    .transmit),
                                            view -> forwardAfterConfirm(akeyDialog, msgs,
                                                    notReadMsgs, g, tmpMsg, forwardType,
                                                    view));
                                }
                                akeyDialog.show();
                            } else {
                                String hintMsg;
                                if (readOnly) {
                                    hintMsg = getString(R.string.only_read_send_one,
                                            g.getNickName());
                                } else {
                                    hintMsg = getString(R.string.only_read_send_two);
                                }
                                showSendConfirmDialog(hintMsg, g, forwardType);
                            }
                            // Returns whether a dialog or a confirm was shown, so the default path
                            // never runs in the batch case.
                            return;
                        } else {
                            // No tmp message and no waiting list: a shared file stream is checked
                            // instead, always treated as not a directory. An unreviewable file
                            // shows a dialog and stops; a reviewable file, or no stream at all,
                            // continues to the normal confirm.
                            Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                            if (uri != null) {
                                String uriStr = FileUtil.getPath(this, uri);
                                boolean isDirectory = false;
                                if (!FileUtil.judgeCanReviewByFileName(uriStr,
                                        isDirectory)) {
                                    AKeyDialog akeyDialog = new AKeyDialog(this);
                                    akeyDialog.setTitle(getString(R.string
                                            .transForm_dialog_hint_title));
                                    akeyDialog.setMessage(getString(R.string
                                            .send_dialog_hint_content1));
                                    akeyDialog.setPositiveButton(getString(R.string.ok),
                                            view -> dismissDialogFourth(akeyDialog, view));
                                    akeyDialog.show();
                                    return;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in these checks is logged, and the tap continues to the normal
                    // confirm instead of being dropped.
                    AkeyChatUtils.logException(e);
                }
            }
        }

        // Shows the forward confirmation for this group; sendToGroup runs only after the user
        // confirms.
        ForwardHelper.forwardConfirm(getIBaseActivity(), g.getNickName(), purpose, tmpMsg, () -> sendToGroup(g, forwardType));
    }

    /**
     * Same as forwardToGroup; both return Unit for use as the confirm callback.
     */
    private Unit sendToGroup(Group g, String forwardType) {
        return handleGroupChosen(g, forwardType);
    }

    /**
     * 全选按钮点击
     *
     * @param view 被点击的全选按钮
     */
    private void onSelectAllClick(View view) {
        // Toggles between selecting and deselecting every listed group. When selecting, listeners
        // are notified only for groups the user may speak in: groups where the user is banned, and
        // owner-only-voice groups the user neither owns nor manages, are skipped, while the
        // adapter's selectAll is still called. When deselecting, every group is notified.
        if (!allSelected) {
            allSelected = true;
            selectAllText.setText(R.string.deselect_all);
            // 执行全选操作
            for (Object data : groups) {
                // The cast holds because groups only ever holds Group objects.
                Group g = (Group) data;
                if (g.isMemberBanSpeak(AppConfigManager.getInstance().getUsername())) {
                    continue;
                }
                if (!g.isOwnerOrManager(AppConfigManager.getInstance().getUsername())
                        && g.isOnlyOwnerVoice()) {
                    continue;
                }
                notifySelectionChanged(data, true);
            }
            groupAdapter.selectAll();
        } else {
            allSelected = false;
            selectAllText.setText(R.string.select_all);
            // 反选操作
            for (Object data : groups) {
                notifySelectionChanged(data, false);
            }
            groupAdapter.deselectAll();
        }
    }

    /**
     * 重新获取群列表数据并刷新界面
     */
    private void refreshGroups() {
        // Reloads from GroupManager on every call, so the filter always starts from the full set
        // rather than narrowing the previous result.
        groups = GroupManager.getInstance().getAllGroup();
        boolean filteredByName = false;
        // Keeps groups whose nickname contains the keyword, matching case exactly. Example:
        // keyword "ab" keeps "abc" and "xab" but not "ABc". filteredByName records that at least
        // one group was removed.
        if (!TextUtils.isEmpty(searchKeyword)) {
            Iterator<Group> iterator = groups.iterator();
            while (iterator.hasNext()) {
                Group g = iterator.next();
                if (!g.getNickName().contains(searchKeyword)) {
                    iterator.remove();
                    filteredByName = true;
                }
            }
        }

        // When the filter empties the list, the message names the keyword; when there were no
        // groups at all, the generic tip appears. In the empty case the adapter keeps its previous
        // rows, but the list view is hidden.
        if (!groups.isEmpty()) {
            groupAdapter.refreshList(buildGroupSections(groups));
            noGroupsLayout.setVisibility(View.GONE);
            groupListView.setVisibility(View.VISIBLE);
        } else {
            noGroupsLayout.setVisibility(View.VISIBLE);
            groupListView.setVisibility(View.GONE);
            if (filteredByName) {
                emptyText.setText(getString(R.string.not_find_specified_nickname_s_group,
                        searchKeyword));
            } else {
                emptyText.setText(getString(R.string.no_group_tips));
            }
            Log.i("GroupListActivity", "groupList is emp1ty.");
        }
        // Reapplied on every refresh because the security mode can change while the screen is
        // open.
        updateTitleTheme();
    }

    /**
     * 更新确定按钮的提示消息，根据所选内容对象的个数进行改变
     */
    private void updateConfirmButton() {
        // Example: 3 selected shows confirm_x formatted with 3. The create-group purpose keeps the
        // button enabled even with nothing selected; otherwise zero selections dim it to 0.7 alpha
        // and make it unclickable. Both adapters are notified because each draws selection state.
        int selectedCount = selectedUserAdapter.getCount();
        if (selectedCount > 0) {
            confirmButton.setText(String.format(getString(R.string.confirm_x), selectedCount));
        } else {
            confirmButton.setText(getResources().getString(R.string.confirm));
        }
        if ("create_group".equals(purpose)) {
            confirmButton.setClickable(true);
            confirmButton.setAlpha(1f);
        } else if (selectedCount == 0) {
            confirmButton.setClickable(false);
            confirmButton.setAlpha(0.7f);
        } else {
            confirmButton.setClickable(true);
            confirmButton.setAlpha(1f);
        }
        selectedUserAdapter.notifyDataSetChanged();
        groupAdapter.notifyDataSetChanged();
    }

    /**
     * 刷新界面主题，根据安全通信或者普通通信来调整显示的主题
     */
    private void updateTitleTheme() {
        View head = findViewById(R.id.main_head);
        // Secure mode uses the secure title color and selector; otherwise the normal ones are
        // used.
        if (AKeyManager.isSecurity()) {
            head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackText.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackText.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * 显示发送确认消息，在只读的前提下选择发送只读会话给某一用户或其它联系人
     *
     * @param action 提示内容
     * @param g      目标群组
     * @param type   消息类型
     */
    private void showSendConfirmDialog(String action, final Group g, final String type) {
        // Send calls handleGroupChosen directly, without another forwardConfirm step; Cancel only
        // dismisses the dialog.
        getIBaseActivity().showAlertDialog(action, getString(R.string.send),
                getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleGroupChosen(g, type);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getIBaseActivity().dismissAlertDialog();
                    }
                });
    }

    private void init() {
        //从intent中获取本次打开本界面的时候被赋予的purpose字段
        Intent intent = getIntent();
        // Multi-choose overrides any given purpose with broadcast, so all broadcast wiring below
        // also applies in multi-choose mode.
        if (intent != null) {
            this.purpose = intent.getStringExtra("purpose");

            isChooseMore = intent.getBooleanExtra("is_choose_more", false);
            if (isChooseMore) {
                this.purpose = "broadcast";
            }
        }

        getIBaseActivity().setBackText(R.string.user_group);
        noGroupsLayout = (LinearLayout) findViewById(R.id.no_groups_layout);
        emptyText = (TextView) findViewById(R.id.mTVEmpty);
        noGroupsLayout.setBackgroundColor(getResources().getColor(R.color.white6));

        titleBackText = (TextView) findViewById(R.id.tv_title_back);
        selectAllText = (TextView) findViewById(R.id.tvSelectAll);

        titleBackText.setOnClickListener(this::onBackClick);
        itemClickListener = this::onGroupItemClick;
        // Select-all is shown only in broadcast mode.
        if ("broadcast".equals(purpose)) {
            selectAllText.setVisibility(View.VISIBLE);
            selectAllText.setOnClickListener(this::onSelectAllClick);
        }

        groupListView = (ListView) findViewById(R.id.groups_list);
        // The search header is always inflated but added to the list only for the full group list
        // preview purpose.
        headerView = LayoutInflater.from(context).inflate(R.layout.search_header, null);

        if ("normal_group_list_preview".equals(purpose)) {
            // 仅当选择完整的群列表时，才显示搜索框对象
            groupListView.addHeaderView(headerView);
            searchText = (TextView) headerView.findViewById(R.id.search_txt);
            searchText.setHint(getString(R.string.search_group));
            searchText.setOnClickListener(this::onSearchClick);
            View v = headerView.findViewById(R.id.search_view);
            v.setOnClickListener(this::onSearchViewClick);
        }

        // Broadcast mode uses the selectable adapter variant plus a bottom bar of chosen targets
        // and a confirm button. The chip bar's data is the selected list held by UserManager.
        if ("broadcast".equals(purpose)) {
            groupAdapter = new GroupListAdapter2(
                    activityContext, buildGroupSections(groups), (short) 1,
                    isChooseMore);

            selectedUserList = (HorizontalListView) findViewById(R.id.selected_user_list);
            confirmButton = (TextView) findViewById(R.id.confirm_btn);
            confirmButton.setOnClickListener(this::onConfirmClick);
            findViewById(R.id.view_select_targets).setVisibility(View.VISIBLE);
            selectedUserAdapter = new SelectedUserAdapter(
                    this, UserManager.getInstance().getSelectedUserList());
            selectedUserList.setAdapter(selectedUserAdapter);
            updateConfirmButton();
            // Adds a chip bar refresh on top of SelectionCallback's handling. It is registered
            // with UserManager so that notifySelectionChanged reaches it.
            selectListener = new SelectionCallback(this, false) {
                @Override
                public void callback(Object data, boolean selected) {
                    super.callback(data, selected);
                    selectedUserAdapter.notifyDataSetChanged();
                }
            };
            UserManager.getInstance().registerUserSelectListener(selectListener);
            selectedUserList.setOnItemClickListener(this::onSelectedItemClick);
        } else {
            // Other purposes use the plain adapter, built from the still-empty groups list and
            // filled later by refreshGroups.
            groupAdapter = new GroupListAdapter2(activityContext,
                    buildGroupSections(groups));
        }
        groupAdapter.setOnClickListener(itemClickListener);
        groupListView.setAdapter(groupAdapter);

        searchEdit = (EditText) findViewById(R.id.et_search);
        // 设置输入过滤器，限制搜索内容的长度
        searchEdit.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                CharSequence oldStr = searchEdit.getText();

                // The length after the edit is the old length, minus the replaced characters, plus
                // the inserted ones. Example: 120 characters with 10 inserted and none replaced
                // gives 130, which is over 128, so a toast appears and only the first 8 inserted
                // characters are kept. Math.max prevents a negative end index.
                if ((oldStr.length() - (dend - dstart) + source.length()) > 128) {
                    getIBaseActivity().showToast(
                            getString(R.string.code_login_10, 128));
                    // 只插入剩余长度允许的部分
                    return source.subSequence(0, Math.max(0, 128 - (oldStr.length() - (dend - dstart))));
                }
                return source;
            }
        }});

        searchEdit.setOnKeyListener(this::onSearchKey);
        // Text changes are reduced to the last value in each 300 ms window and handled on the main
        // thread, so fast typing does not refresh the list on every keystroke. The subscription is
        // stored in clickDispoable.
        clickDispoable = RxTextView.textChanges(searchEdit).toFlowable(BackpressureStrategy
                .LATEST).throttleLast(300, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(this::onSearchTextChanged);
        // SessionManager decides from the purpose whether rows show the only-read icon.
        groupAdapter.setNeedShowOnlyRead(SessionManager.getInstance()
                .isShowOnlyReadIconByPurpose(purpose));
    }

    private ArrayList<Object> buildGroupSections(ArrayList<Group> allGroup) {
        // Example: owned or managed groups A and C plus member-only group B give [own header, A,
        // C, in header, B], each section sorted by GroupComparator. A header string is added only
        // when its section has groups, and the capacity of size + 2 fits both headers.
        final GroupComparator comparator = new GroupComparator();
        final String userMe = AppConfigManager.getInstance().getUsername();
        ArrayList<Group> ownGroup = null;
        ArrayList<Group> inGroup = null;
        ArrayList<Object> listItem = new ArrayList(allGroup.size() + 2);

        // groups are divided into two groups according to the ownership of the groups
        // belonging to user.
        // 1.separate ownGroup and inGroup into different lists base on ownership
        // 2.sort every list separately by comparator
        // 3.put the two list in listItem, each list follow a section header which can be
        //   recognized by the latter step.
        for (Group foo : allGroup) {
            // Groups the user manages count as owned here, so they land in the first section.
            if (foo.isOwnerOrManager(userMe)) {
                if (ownGroup == null) {
                    ownGroup = new ArrayList<>();
                }
                ownGroup.add(foo);
            } else {
                if (inGroup == null) {
                    inGroup = new ArrayList<>();
                }
                inGroup.add(foo);
            }
        }
        if (ownGroup != null) {
            Collections.sort(ownGroup, comparator);
            listItem.add(getString(R.string.contacts_groups_own));
            listItem.addAll(ownGroup);
        }
        if (inGroup != null) {
            Collections.sort(inGroup, comparator);
            listItem.add(getString(R.string.contacts_groups_in));
            listItem.addAll(inGroup);
        }
        return listItem;
    }

    private List<ChatMessage> getMessagesToTransmit() {
        // Builds the message list that newTransForm sends. Multi-choose prefers the single tmp
        // message and falls back to the waiting list; a purpose matching no branch yields an empty
        // list.
        List<ChatMessage> msgs = new ArrayList<>();
        if (isChooseMore) {
            ChatMessage tmpMsg = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
            if (tmpMsg != null) {
                msgs.add(tmpMsg);
            } else {
                msgs = MessageManager.getInstance().getWaitingForTransmit();
            }
        } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
            msgs.add(MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key")));
        } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
            msgs = MessageManager.getInstance().getWaitingForTransmit();
        } else if ("me.carrot.ak_share_action".equals(purpose)) {
            // The share purpose turns the incoming intent into one message from the current user.
            ChatMessage chatMessage = AkeyChatUtils.generateAKShareMsgByIntent(
                    UserManager.getInstance().getUserMe().getJID(),
                    "single", getIntent());

            msgs.add(chatMessage);
        }
        return msgs;
    }

    private void notifySelectionChanged(Object obj, boolean selected) {
        // Notifies every registered listener, including this screen's own, then refreshes the
        // confirm button and both adapters.
        for (UserSelectListener listener : UserManager.getInstance().getUserSelectListeners()) {
            listener.callback(obj, selected);
        }
        updateConfirmButton();
    }

    private Unit handleGroupChosen(Group g, String forwardType) {
        Intent result;
        // Card target purposes return the chosen group and finish. The "ucg-n" extra is the name
        // before the first '@'; for example "team@x" gives "team".
        if ("select_a_target_send_card".equals(purpose) || "send_card_select_a_target".equals(purpose)) {
            result = new Intent();
            result.putExtra("aim_group", g.getName());
            result.putExtra("ucg-n", g.getName().split("@")[0]);
            result.putExtra("select_a_chat", "group");
            setResult(Activity.RESULT_OK, result);
            finish();
        } else if ("broadcast".equals(purpose)) {
            // Broadcast mode only toggles the group's selection; nothing is sent here.
            notifySelectionChanged(g, groupAdapter.switchSelectedState(g));
        } else {
            if (getIntent().getBooleanExtra("message_forwarding", false) ||
                    "outside_send".equals(purpose)) {
                // Forwarding and outside-send first check speaking rules. In owner-only-voice
                // groups, users who neither own nor manage the group are refused. Owners and
                // managers there, like every user in other groups, are refused only when the group
                // is audio-only and the type is not "audio".
                boolean send = true;
                if (g.isOnlyOwnerVoice()) {
                    Log.i("GroupListActivity", "group owner is:"
                            + g.getOwner() + ",is owner:"
                            + g.isOwner(AppConfigManager.getInstance().getUsername()));
                    if (!g.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
                        send = false;
                        getIBaseActivity().showToast(getString(R.string.group_banned_select_mode));
                    } else if (g.isOnlyAudio() && !"audio".equals(forwardType)) {
                        send = false;
                        getIBaseActivity().showToast(getString(R.string.group_audio_select_mode));
                    }
                } else if (g.isOnlyAudio() && !"audio".equals(forwardType)) {
                    send = false;
                    getIBaseActivity().showToast(getString(R.string.group_audio_select_mode));
                }
                if (send) {
                    newTransFormSingle(g);
                }
            } else if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
                newTransFormSingle(g);
            } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                IMMessage im = MessageManager
                        .getTmpMsg(getIntent().getStringExtra("message.im.key"));
                // A burn-after-read message cannot go to a group that forbids burning, and a null
                // destroy value counts as not burn. A card is refused when the group disallows
                // cards, unless the user owns or manages the group.
                if (((im.getDestroy() == null ? "" : im.getDestroy()).equals("burn_after_read"))
                        && g.isForbiddenBurn()) {
                    getIBaseActivity().showToast(String.format(
                            getString(R.string.unsupport_burn_msg), g.getNickName()));
                } else {
                    if (im.getType().equals("card") && !g.isAllowSendCard()
                            && !g.isOwnerOrManager(
                            UserManager.getInstance().getUserMe().getName())) {
                        getIBaseActivity().showToast(getString(R.string.forbidden_send_card));
                    } else {
                        newTransFormSingle(g);
                    }
                }
            } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                // A single burn-after-read message among those waiting blocks the whole batch for
                // a group that forbids burning.
                List<ChatMessage> msgs = MessageManager.getInstance().getWaitingForTransmit();
                for (ChatMessage msg : msgs) {
                    if ("burn_after_read".equals(msg.getDestroy()) && g.isForbiddenBurn()) {
                        getIBaseActivity().showToast(String.format(
                                getString(R.string.unsupport_burn_msg), g.getNickName()));
                        return Unit.INSTANCE;
                    }
                }
                newTransFormSingle(g);
            } else {
                newTransFormSingle(g);
            }
        }
        // Returns Unit on every path so the method can serve as a callback.
        return Unit.INSTANCE;
    }

    /**
     * 将待转发的消息转发给所选目标
     */
    public void newTransForm(ArrayList<Object> objects) {
        // Passes the intent's type, its stream and the intent itself, along with the chosen
        // targets (null when called from confirm in multi-choose mode) and the multi-choose flag.
        // Both result callbacks post their work through runOnUiThread, so toasts and events run on
        // the main thread whichever thread reports the result.
        MessageManager.getInstance().newTransform(this, getMessagesToTransmit(),
                new Object[]{
                        getIntent().getType(),
                        getIntent().getParcelableExtra(Intent.EXTRA_STREAM),
                        getIntent()
                }, new ForwardResult() {
                    @Override
                    public void onFailed() {
                        runOnUiThread(this::showForwardFailure);
                    }

                    @Override
                    public void onSuccess() {
                        runOnUiThread(this::onForwardSucceeded);
                    }

                    private void onForwardSucceeded() {
                        // Posts a NoOpEvent and closes the choose-member activity before showing
                        // the success toast.
                        EventBusUtils.sendEvent(new NoOpEvent());
                        AKApplication.closeChooseMemberActivity();
                        getIBaseActivity().showToast(getString(R.string.new_transform_8));
                    }

                    private void showForwardFailure() {
                        getIBaseActivity().showToast("转发失败");
                    }
                }, objects, isChooseMore);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 20 is handled; its returned jid list starts
        // CreateGroupTask with no message.
        if (resultCode == RESULT_OK && requestCode == 20) {
            ArrayList<String> jids = data.getStringArrayListExtra("aim_user_list");
            new CreateGroupTask(getIBaseActivity(), jids, (ChatMessage) null, true).execute("CreateGroup");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView, and init must run after it
        // because it looks up views.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupslist);
        activityContext = GroupListActivity.this;
        init();
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops UserManager from calling into a destroyed activity.
        if (selectListener != null) {
            UserManager.getInstance().unregisterUserSelectListener(selectListener);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        unregisterReceiver(refreshReceiver);
    }

    /**
     * 刷新群列表界面，本函数在界面初次出现或返回本界面时调用
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (noGroupsLayout != null) {
            Log.d("GroupListActivity", "noGroupsLayout visibility:" + (noGroupsLayout
                    .getVisibility() == View.VISIBLE) + ",noGroupsLayout.getVisibility():" +
                    noGroupsLayout.getVisibility());
        }
        if (groupListView != null) {
            Log.d("GroupListActivity", "groupList visibility:" + (groupListView
                    .getVisibility() == View.VISIBLE) + ",groupList.getVisibility():" +
                    groupListView.getVisibility());
        }
        // Registers the receiver and then refreshes, so the list is current every time the screen
        // returns.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActionRes.ACTION_CONTACT_CHANGED);
        intentFilter.addAction(ActionRes.ACTION_GROUP_CHANGED);
        registerReceiver(refreshReceiver, intentFilter);
        refreshGroups();
    }
}
