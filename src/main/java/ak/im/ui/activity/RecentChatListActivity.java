/*
 * Shows the user's recent conversations as targets for forwarding messages, sharing content from
 * other apps, or picking a card recipient, and the `purpose` extra read in `init` decides which of
 * these it does. `loadRecentChats` builds the list on an io thread. It drops entries that are
 * null, of an unsupported type, no longer a contact or group, or not matching the search key. On
 * the main thread the result is copied into `chatList`, and a recent feedback session may be
 * spliced in. In single-select mode a tap runs `transformOrSend`, which may warn about read-only
 * sessions or files that cannot be previewed before `dispatchToChat` routes the target by chat
 * type and purpose. In multi-select mode taps toggle selections kept in UserManager, and the
 * confirm button hands the messages to `MessageManager.newTransform` with the multi-select flag.
 * Targets picked in UserListActivity or FeedSessionListActivity come back through
 * `onActivityResult`, keyed by request code.
 */
package ak.im.ui.activity;

import ak.im.module.AKSessionBean;
import ak.im.module.Attachment;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.ForwardHelper;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import app.task.CreateGroupTask;
import ak.im.ui.view.HorizontalListView;
import ak.im.ui.view.RecentChatListAdapter;
import ak.im.ui.view.SelectedUserAdapter;
import im.utils.AkeyChatUtils;
import im.utils.EventBusUtils;
import im.utils.FileUtil;
import im.utils.Log;
import ak.view.AKeyDialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;

import app.event.NoOpEvent;

import io.reactivex.schedulers.Schedulers;

import com.jakewharton.rxbinding2.widget.RxTextView;

import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.ViewIds;
import app.ids.LayoutRes;
import app.ids.StringRes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import listener.GroupCreateListener;
import callback.TransformResult;

import kotlin.Unit;

import listener.BaseUserSelectListener;
import listener.UserSelectListener;

import helper.DisplayNameHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.rx.RxObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class RecentChatListActivity extends SwipeBackActivity {
    private TextView titleBackView;
    private RecentChatListAdapter adapter;
    /**
     * Backing list shared by reference with `adapter`. It is only ever cleared and refilled in
     * place so the adapter keeps seeing the same instance.
     */
    private List<ChatHisBean> chatList;
    /**
     * Mode string taken from the "purpose" extra, or from the launch intent's MIME type when that
     * extra is empty. Almost every branch in this class compares against it.
     */
    private String purpose;
    /**
     * The intent this activity was started with. `chooseUserOrGoupToSend` later retargets and
     * reuses this same object.
     */
    private Intent launchIntent;
    /**
     * Only set for outside-send purposes: the `EXTRA_STREAM` URI of shared content, which
     * `transformOrSend` treats like a single pending file.
     */
    private Uri streamUri;
    private String mimeType;
    /**
     * Message looked up by the "message.im.key" extra in `initData`. It is null when no message
     * was passed, and `transformOrSend` then falls back to the waiting-for-transmit list.
     */
    @Nullable
    private ChatMessage tmpMessage;
    private ListView recentChatListView;
    private TextView selectUserOrGroupView;
    /**
     * True while the list is in multi-select mode. It is toggled only by `chooseMode` and passed
     * to `newTransform` and UserListActivity.
     */
    boolean multiSelect = false;
    private UserSelectListener userSelectListener;
    private SelectedUserAdapter selectedUserAdapter;
    private HorizontalListView selectedUserListView;
    private View ensureButtonLayout;
    private TextView chooseStyleView;
    private TextView confirmButton;
    /**
     * Subscriber of the current load. It is disposed before each new load so a slower, older query
     * cannot overwrite newer search results.
     */
    private RxObserver<List<ChatHisBean>> loadObserver;
    /**
     * Current search filter, written on the main thread by the search box and read by
     * `loadRecentChats`. Null or empty disables filtering.
     */
    String searchKey;
    private AtomicInteger counter = new AtomicInteger(0);

    /**
     * 切换单选/多选模式
     *
     * @param view 当前界面控件view
     */
    private void chooseMode(View view) {
        // Branches on the old value, which is flipped at the end. Leaving multi-select hides the
        // confirm bar and restores single choice; entering it shows the bar and relabels the
        // header and mode buttons.
        if (multiSelect) {
            chooseStyleView.setText(this.getString(StringRes.multi_select));
            ensureButtonLayout.setVisibility(View.GONE);
            adapter.setSingleChoose(true);
            selectUserOrGroupView.setText(this.getString(StringRes.create_new_chat));
        } else {
            selectUserOrGroupView.setText(this.getString(StringRes.more_contacts));
            chooseStyleView.setText(this.getString(StringRes.vote_type_single));
            ensureButtonLayout.setVisibility(View.VISIBLE);
            adapter.setSingleChoose(false);
        }
        multiSelect = !multiSelect;
        //需要修改模式 刷新列表
        List<ChatHisBean> tmp = new ArrayList<>(chatList);
        chatList.clear();
        chatList.addAll(tmp);
        adapter.notifyDataSetChanged();
    }

    /**
     * 单选/多选模式下的列表项点击事件
     *
     * @param parent   Can be ListView
     * @param view     The view container the avatar and name
     * @param position The position of the selected item in the adapter
     * @param id       The row id
     */
    private void onRecentSelected(AdapterView<?> parent, View view, int position, long id) {
        // `position` indexes `chatList` directly because the ListView has no header rows and the
        // adapter wraps this same list.
        ChatHisBean bean = chatList.get(position);
        if (adapter.isSingleChoose()) {
            //单选模式处理
            if ("feedback".equals(bean.getChatType()) && AccountManager.getInstance().canDealFeedback()) {
                Intent intent = new Intent(RecentChatListActivity.this, FeedSessionListActivity.class);
                intent.putExtra("me.carrot.ak_share_action", true);
                startActivityForResult(intent, 27);
            } else {
                // The adapter stores a per-row string under the `transform_view` tag. It is passed
                // on as the display name shown in confirmation and read-only prompts.
                String scopeInfo = (String) view.getTag(ViewIds.transform_view);
                transformOrSend(bean, scopeInfo);
            }
        } else {
            //多选模式处理
            if (!adapter.updateSelection(bean)) {
                if (selectedUserAdapter.getCount() >= 50) {
                    //当多选的数量达到阈值之后Toast提示
                    getIBaseActivity().showToast(getString(StringRes.new_transform_1));
                }
                return;
            }
            //通知适配器数据改变
            List<ChatHisBean> tmp = new ArrayList<>(chatList);
            chatList.clear();
            chatList.addAll(tmp);
            adapter.notifyDataSetChanged();
            //选择的适配器数据
            refreshSelectedUsers();
        }
    }

    //查询用于展示的最近聊天Bean列表,根据展示需求处理数据
    private void loadRecentChats(ObservableEmitter<List<ChatHisBean>> emitter) throws Exception {
        List<ChatHisBean> dataList = MessageManager.getInstance().getRecentChat();
        int size = dataList.size();
        //记录删除的列表项
        int[] removed = new int[size];
        int removedCount = 0;
        for (int i = 0; i < size; i++) {
            removed[i] = -1;
        }
        for (int i = 0; i < dataList.size(); i++) {
            ChatHisBean bean = dataList.get(i);
            if (bean == null) {
                Log.w("RecentChatListActivity", "chat his bean is null" + i);
                removed[removedCount++] = i;
                continue;
            }
            String with = bean.getWith();
            String chatType = bean.getChatType();
            String displayName = null;
            String destroyType = null;
            String messageType = "";
            // The message being forwarded, if any, supplies the message type used by the card
            // filter below.
            if (tmpMessage != null) {
                destroyType = tmpMessage.getDestroy();
                messageType = tmpMessage.getType();
            }
            if (TextUtils.isEmpty(destroyType) || !"never_burn".equals(destroyType)) {
                if ("select_a_target_send_card".equals(purpose)) {
                }
            }
            // When forwarding a card message under this purpose, assistant conversations are
            // hidden from the targets.
            if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose) && "card".equals(messageType) && AkeyChatUtils.isAKeyAssistant(with)) {
                //名片消息时不展示客服
                Log.w("RecentChatListActivity", "filter customer service:" + with);
                removed[removedCount++] = i;
                continue;
            }
            if ("single".equals(chatType)) {
                //单聊
                if (!UserManager.getInstance().contactersContainsKey(with) && !UserManager.getInstance().isUserMebyJID(with)) {
                    Log.w("RecentChatListActivity", "filter not in friends list user:" + with);
                    removed[removedCount++] = i;
                    continue;
                }
                String userName = UserManager.getInstance().getUserNameByJid(with);
                // Self-chat. Under the two forwarding purposes it is dropped when the first
                // message to transmit was sent by the user to the user. Otherwise the `continue`
                // keeps it and skips the display-name and search filtering below.
                if (AccountManager.getInstance().getUsername().equals(userName)) {
                    //会话对象为当前用户自己
                    if (getTransmitMessages().size() > 0) {
                        IMMessage msg = getTransmitMessages().get(0);
                        User me = UserManager.getInstance().getUserMe();
                        if (msg != null && ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose) || "dHJhbnNtaXRfbXNncw==".equals(purpose))) {
                            if (me.getJID().equals(msg.getFrom()) && me.getJID().equals(msg.getWith())) {
                                removed[removedCount++] = i;
                                continue;
                            }
                        }
                    }
                    continue;
                }
                User user = UserManager.getInstance().getContacterByUserName(userName);
                if (user != null) {
                    displayName = DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(user);
                }
            } else if ("group".equals(chatType)) {
                //群聊
                if (!GroupManager.getInstance().groupExists(with)) {
                    Log.w("RecentChatListActivity", "filter not in groups list group:" + with);
                    removed[removedCount++] = i;
                    continue;
                }
                // Groups are looked up by simple name, the part of the JID before '@'. For example
                // "g1@x" gives "g1".
                Group group = GroupManager.getInstance().getGroupBySimpleName(with.split("@")[0]);
                if (group != null) {
                    displayName = group.getNickName();
                }
            } else if ("channel".equals(chatType)) {
                removed[removedCount++] = i;
                continue;
            } else if ("bot".equals(chatType)) {
                removed[removedCount++] = i;
                continue;
            } else {
                //其它类型此处不展示
                Log.w("RecentChatListActivity", "other type remove it:" + chatType);
                removed[removedCount++] = i;
                continue;
            }
            // Outside security mode every entry reaching this point is dropped except assistant
            // chats. A kept entry also needs a non-empty display name, and when `searchKey` is set
            // that name must contain it case-insensitively.
            if (AKeyManager.isSecurity() || AkeyChatUtils.isAKeyAssistant(with)) {
                if (TextUtils.isEmpty(displayName)) {
                    Log.w("RecentChatListActivity", "display name is empty so remove it:" + with);
                    removed[removedCount++] = i;
                } else if (!TextUtils.isEmpty(searchKey)) {
                    //按搜索关键字过滤
                    if (!displayName.toLowerCase().contains(searchKey.toLowerCase())) {
                        removed[removedCount++] = i;
                    }
                }
            } else {
                removed[removedCount++] = i;
            }
        }
        // Removes marked indexes in ascending order, shifting each by the number already removed.
        // For example, with 5 entries and removed = [1,3,-1,-1,-1], index 1 is removed first and
        // original index 3 is then at 3-1=2.
        int offset = 0;
        for (int i = 0; i < size; i++) {
            int index = removed[i];
            if (-1 != index) {
                dataList.remove(index - offset);
                offset++;
            }
        }
        //移除完后更新一次UI与数据
        emitter.onNext(dataList);
        emitter.onComplete();
    }

    /**
     * 获取最近会话列表，更新RecentChatListAdapter数据并展示。
     */
    private void refreshRecentChats() {
        // Cancels an earlier load still in flight so that only the latest search result reaches
        // `chatList`.
        if (loadObserver != null) {
            loadObserver.dispose();
        }
        loadObserver = new RxObserver<List<ChatHisBean>>() {
            @Override
            public void onNext(List<ChatHisBean> chatHisBeans) {
                chatList.clear();
                //将最近的反馈会话加入列表
                if (AkeyChatUtils.isOutsideSend(purpose) && AccountManager.getInstance().supportFeedback()) {
                    List feedList = SessionManager.getInstance().getRecentFeedbackChatHisBean();
                    Log.i("RecentChatListActivity", "recentFeedbackChatHisBean size is " + feedList.size());
                    if (AccountManager.getInstance().isLoginByFeedBack()) {
                        chatHisBeans.clear();
                    }
                    if (feedList.size() > 0) {
                        if (chatHisBeans.size() > 0) {
                            chatHisBeans.add(1, (ChatHisBean) feedList.get(0));
                        } else {
                            chatHisBeans.add((ChatHisBean) feedList.get(0));
                        }
                    }
                }
                // Runs on the main thread via `observeOn`, so mutating the adapter's list here is
                // on the UI thread.
                chatList.addAll(chatHisBeans);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Log.w("RecentChatListActivity", "load recent chat session error:" + e.getMessage());
            }

            @Override
            public void onComplete() {
                Log.i("RecentChatListActivity", "load chat session complete");
            }
        };
        // The query runs on the io scheduler and results are delivered on the Android main thread.
        Observable.create(this::loadRecentChats)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loadObserver);
    }

    //转发对话
    private void transformOrSend(final ChatHisBean chatHisBean, final String displayName) {
        Intent intentt = launchIntent;
        String messageType = null;
        if (intentt != null) {
            // The "message_type" extra of the launch intent. In `dispatchToChat` it decides
            // whether audio-only groups accept the pick.
            messageType = intentt.getStringExtra("message_type");
        }
        final String type = messageType;
        final Intent returnIntent = new Intent();
        final String chatType = chatHisBean.getChatType();
        final AKSessionBean akSession = SessionManager.getInstance().getAKSession(chatHisBean.getWith());
        final boolean isMe = UserManager.getInstance().isUserMebyJID(chatHisBean.getWith());
        final boolean isMeAssistant = UserManager.getInstance().isMeOrAssistant(chatHisBean.getWith());
        try {
            // With neither a passed message nor a shared stream, the pending multi-message forward
            // is checked. This only happens when the target is the user or a read-status session.
            if (tmpMessage == null && streamUri == null) {
                if (isMe || (akSession != null && akSession.isReadStatus())) {
                    final List<ChatMessage> messageModles = MessageManager.getInstance().getWaitingForTransmit();
                    if (messageModles != null) {
                        //记录不可预览的文件消息
                        final List<ChatMessage> unreviewable = new ArrayList<>();
                        boolean hasAttachment = false;
                        boolean allReadOnly = true;
                        // Image and video attachments get ".jpg" or ".mp4" appended before the
                        // preview check, for example "abc" becomes "abc.jpg". `allReadOnly` stays
                        // true only if every named attachment can be previewed and is marked
                        // send-read-only.
                        for (ChatMessage message : messageModles) {
                            Attachment attachment = message.getAttachment();
                            if (attachment != null) {
                                String fileName = attachment.getFilename();
                                if (!TextUtils.isEmpty(fileName)) {
                                    if ("image".equals(message.getType())) {
                                        fileName += ".jpg";
                                    } else if ("video".equals(message.getType())) {
                                        fileName += ".mp4";
                                    }
                                    boolean canReview = FileUtil.judgeCanReviewByFileName(fileName,
                                            "directory".equals(attachment.getAkcType()));
                                    if (!canReview) {
                                        unreviewable.add(message);
                                    }
                                    allReadOnly = allReadOnly && canReview && attachment.isSendReadOnly();
                                }
                                hasAttachment = true;
                            }
                        }
                        // In a read-only-only session, files that cannot be previewed cannot be
                        // forwarded. If only some are affected, the user may forward the rest; if
                        // all are affected, only an OK button is offered and nothing is sent.
                        if (AccountManager.getInstance().isOnlyReadSession() && !unreviewable.isEmpty()) {
                            //只读会话时提示不可预览的消息
                            final AKeyDialog dialog = new AKeyDialog(this);
                            //部分消息不可预览时
                            if (unreviewable.size() != messageModles.size()) {
                                dialog.setTitle(getString(StringRes.transForm_dialog_hint_title));
                                dialog.setMessage(getString(StringRes.transForm_dialog_hint_content2));
                                dialog.setPositiveButton(getString(StringRes.cancel), view -> dialog.dismiss());
                                dialog.setNegativeButton(getString(StringRes.transmit), view -> {
                                    dialog.dismiss();
                                    //只转发可预览的消息
                                    messageModles.removeAll(unreviewable);
                                    ForwardHelper.forwardConfirm(getIBaseActivity(), displayName, purpose, tmpMessage,
                                            () -> dispatchToChat(chatHisBean, type, returnIntent, chatType));
                                });
                            } else {
                                dialog.setTitle(getString(StringRes.transForm_dialog_hint_title));
                                dialog.setMessage(getString(StringRes.transForm_dialog_hint_content1));
                                dialog.setPositiveButton(getString(StringRes.ok), view -> {
                                    dialog.dismiss();
                                });
                            }
                            dialog.show();
                            return;
                        }
                        // Forwarding attachments to another read-status session asks for
                        // confirmation first. The wording names the target when every file is
                        // previewable and read-only, and uses a generic text otherwise. Self and
                        // assistant targets skip this.
                        if (hasAttachment && akSession != null && akSession.isReadStatus() && !isMeAssistant) {
                            String alertText;
                            if (allReadOnly) {
                                alertText = getString(StringRes.only_read_send_one, displayName);
                            } else {
                                alertText = getString(StringRes.only_read_send_two);
                            }
                            showReadOnlyAlert(alertText, chatHisBean, type, returnIntent, chatType);
                            return;
                        }
                    }
                }
            } else if (akSession != null && akSession.isReadStatus()) {
                String fileName = null;
                Attachment ment = null;
                if (streamUri != null) {
                    // A shared stream is judged by its resolved path. A passed message is judged
                    // by its attachment name with the same image and video suffix rule.
                    fileName = FileUtil.getPath(this, streamUri);
                } else {
                    ment = tmpMessage.getAttachment();
                    if (ment != null) {
                        fileName = ment.getFilename();
                        if ("image".equals(tmpMessage.getType())) {
                            fileName += ".jpg";
                        } else if ("video".equals(tmpMessage.getType())) {
                            fileName += ".mp4";
                        }
                    }
                }
                if (!TextUtils.isEmpty(fileName)) {
                    boolean isDirectory = ment != null && "directory".equals(ment.getAkcType());
                    boolean canReview = FileUtil.judgeCanReviewByFileName(fileName, isDirectory);
                    // A read-only-only session blocks a file that cannot be previewed outright.
                    // The dialog text differs for an external share and for an in-app forward.
                    if (AccountManager.getInstance().isOnlyReadSession()) {
                        if (!canReview) {
                            final AKeyDialog dialog = new AKeyDialog(this);
                            dialog.setTitle(getString(StringRes.transForm_dialog_hint_title));
                            dialog.setMessage(streamUri != null ? getString(StringRes.send_dialog_hint_content1)
                                    : getString(StringRes.transForm_dialog_hint_content1));
                            dialog.setPositiveButton(getString(StringRes.ok), view -> dialog.dismiss());
                            dialog.show();
                            return;
                        }
                    }
                    String alertText;
                    //非只读会话时，当前文件可不可预览的区别
                    if (!canReview && (ment == null || !ment.isSendReadOnly())) {
                        alertText = getString(StringRes.only_read_send_two);
                    } else {
                        alertText = getString(StringRes.only_read_send_one, displayName);
                    }
                    showReadOnlyAlert(alertText, chatHisBean, type, returnIntent, chatType);
                    return;
                } else {
                    // No usable file name means no read-only check applies, and execution
                    // continues to the normal confirmation.
                    Log.i("RecentChatListActivity", "readstatus filename is null or " + fileName);
                }
            }
        } catch (Exception e) {
            AkeyChatUtils.logException(e);
        }
        // Reached when no warning was needed. The lambda's Unit return lets `dispatchToChat` serve
        // as the confirmation callback.
        ForwardHelper.forwardConfirm(getIBaseActivity(), displayName, purpose, tmpMessage,
                () -> dispatchToChat(chatHisBean, type, returnIntent, chatType));

    }

    /**
     * Transmits whatever `getTransmitMessages` resolves for the current purpose to the given
     * targets, without feedback handling.
     */
    private void transmit(View view, ArrayList<Object> result) {
        transmitWithMessages(view, result, getTransmitMessages());
    }

    private void transmitWithMessages(View view, ArrayList<Object> result, List<ChatMessage> messages) {
        doTransmit(view, result, messages, false);
    }

    /**
     * Hands messages, targets and share data to `MessageManager.newTransform`. The result
     * callbacks may arrive off the main thread, so both post their UI work through
     * `runOnUiThread`.
     */
    private void doTransmit(
            View view, final ArrayList<Object> result, final List<ChatMessage> messages, final boolean isFeedBack) {
        TransformResult listener = new TransformResult() {

            @Override
            public void onSuccess() {
                // On success a toast is shown, a NoOpEvent is broadcast, and the activity normally
                // finishes.
                runOnUiThread(() -> showTransmitSuccess(isFeedBack, result));
            }

            private void showTransmitSuccess(boolean isFeedBack, ArrayList<Object> result) {
                getIBaseActivity().showToast(getString(StringRes.new_transform_8));
                EventBusUtils.sendEvent(new NoOpEvent());
                // For a feedback forward whose first target is the "operator" user, the feedback
                // conversation is opened and this screen stays open. Only feedback calls set
                // `isFeedBack`, and they always pass a non-empty result, so `result.get(0)` is
                // reached only then.
                if (isFeedBack) {
                    Object object = result.get(0);
                    if (object instanceof User) {
                        User user = (User) object;
                        if ("operator".equals(user.getName())) {
                            //跳转到反馈会话
                            AkeyChatUtils.startFeedBackActivity(RecentChatListActivity.this, user.getName(), "", null);
                            return;
                        }
                    }
                }
                finish();
            }

            @Override
            public void onFailed() {
                runOnUiThread(() -> showTransmitFailed());
            }

            private void showTransmitFailed() {
                getIBaseActivity().showToast("转发失败");
            }
        };
        // The array carries the MIME type, stream URI and launch intent for outside shares, in
        // that order. `multiSelect` tells the transform whether it is a multi-target send.
        MessageManager.getInstance().newTransform(this, messages, new Object[]{mimeType, streamUri, launchIntent}, listener, result, multiSelect);
    }

    private void transmitWithFeedback(View view, ArrayList<Object> result, boolean isFeedBack) {
        doTransmit(view, result, getTransmitMessages(), isFeedBack);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before content is added, which is why this call
        // comes before `setContentView`.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.recent_chat_list);
        // `init` depends on the layout being set, since it looks up views by id.
        init();
    }

    private void refreshSelectedUsers() {
        // Reloads the strip from UserManager's shared selected list. The confirm label then shows
        // the count, for example "confirm (3)" style text for 3 selected targets.
        selectedUserAdapter.setmTargets(UserManager.getInstance().getSelectedUserList());
        int count = selectedUserAdapter.getCount();
        if (count > 0) {
            confirmButton.setText(String.format(getString(StringRes.confirm_x), count));
        } else {
            confirmButton.setText(getResources().getString(StringRes.confirm));
        }
        // The "create_group" purpose keeps confirm enabled even with zero selections. Other
        // purposes disable it and dim it to 0.7 alpha until something is selected.
        if ("create_group".equals(purpose)) {
            confirmButton.setClickable(true);
            confirmButton.setAlpha(1.0f);
        } else {
            if (count == 0) {
                confirmButton.setClickable(false);
                confirmButton.setAlpha(0.7f);
            } else {
                confirmButton.setClickable(true);
                confirmButton.setAlpha(1.0f);
            }
        }
        selectedUserAdapter.notifyDataSetChanged();
    }

    private void initData() {
        Intent intent = getIntent();
        // The key may be absent, in which case `tmpMessage` depends on what `getTmpMsg` returns
        // for null.
        tmpMessage = MessageManager.getTmpMsg(intent
                .getStringExtra("message.im.key"));
    }

    /**
     * Resolves the messages for the current purpose. It is a freshly built list holding one cached
     * message, the manager's waiting-for-transmit list itself, a share message built from the
     * launch intent as a single chat from the user, or an empty list for any other purpose.
     */
    private List<ChatMessage> getTransmitMessages() {
        List<ChatMessage> messages = new ArrayList<>();
        if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
            String imKey = getIntent().getStringExtra("message.im.key");
            messages.add(MessageManager.getTmpMsg(imKey));
            return messages;
        } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
            messages = MessageManager.getInstance().getWaitingForTransmit();
            return messages;
        } else if ("me.carrot.ak_share_action".equals(purpose)) {
            messages.add(AkeyChatUtils.generateAKShareMsgByIntent(UserManager.getInstance().getUserMe().getJID(),
                    "single", launchIntent));
        }
        return messages;
    }

    /**
     * 点击空白返回
     *
     * @param view 点击事件界面
     */
    private void goBack(View view) {
        finish();
    }

    /**
     * Completes a group pick. For transmit and share purposes it forwards to the group, adding it
     * only if found. For the two card purposes it returns the group's simple name and JID.
     * Otherwise it returns the group JID with the "message_forwarding" flag set.
     */
    private void selectGroup(ChatHisBean chatHisBean) {
        final Intent intent = new Intent();
        final String with = chatHisBean.getWith();
        final Group group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(chatHisBean.getWith()));
        final ArrayList<Object> result = new ArrayList<>();
        if (AkeyChatUtils.isOutsideSend(purpose) || "me.carrot.ak_share_action".equals(purpose)
                || "dHJhbnNtaXQtYQ==".equals(purpose)
                || "dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)
                || "dHJhbnNtaXRfbXNncw==".equals(purpose)) {
            if (group != null) {
                result.add(group);
            }
            transmit(new View(RecentChatListActivity.this), result);
            return;
        } else if ("select_a_target_send_card".equals(purpose)) {
            // Both card-selection purposes return the same extras for a group: simple name under
            // "ucg-n", "group" as the chat kind, and the full JID.
            intent.putExtra("ucg-n", with.split("@")[0]);
            intent.putExtra("select_a_chat", "group");
            intent.putExtra("aim_group", with);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if ("send_card_select_a_target".equals(purpose)) {
            intent.putExtra("ucg-n", with.split("@")[0]);
            intent.putExtra("select_a_chat", "group");
            intent.putExtra("aim_group", with);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            intent.putExtra("message_forwarding", true);
            intent.putExtra("aim_group", with);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    private boolean isSelectTargetSendCard() {
        return "select_a_target_send_card".equals(purpose);
    }

    /**
     * Must run before `initData` and the view setup in `init`, because those read `purpose`,
     * `streamUri` and `mimeType`.
     */
    private void handleIntent(Intent intent) {
        launchIntent = intent;
        if (intent != null) {
            purpose = intent.getStringExtra("purpose");
            if (TextUtils.isEmpty(purpose)) {
                // With no "purpose" extra, the intent's MIME type is used as the purpose, so
                // outside-send detection sees it.
                purpose = launchIntent.getType();
            }
        }
        Log.i("RecentChatListActivity", AkeyChatUtils.isOutsideSend(purpose) + " pur is:" + purpose);
        if (AkeyChatUtils.isOutsideSend(purpose)) {
            // Only outside-send purposes read the shared stream and MIME type. For every other
            // purpose both stay null.
            streamUri = (Uri) launchIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            mimeType = launchIntent.getType();
        }
        if ("select_a_target_send_card".equals(purpose)) {
            // Card selection starts with an empty waiting-for-transmit list, so the no-message
            // branch of `transformOrSend` finds no leftover messages.
            MessageManager.getInstance().clearWaitingTransmitList();
        }
    }

    /**
     * Routes a confirmed pick by chat type and purpose: it either starts a transmit, returns a
     * result and finishes, opens the feedback list, or shows a toast explaining why the target is
     * refused. It returns Unit so it can be the body of the Kotlin callback given to
     * `forwardConfirm`.
     */
    private Unit dispatchToChat(ChatHisBean bean, String myType, Intent intent, String chatType) {
        ArrayList<Object> result = new ArrayList<>();
        if ("group".equals(chatType)) {
            String groupName = GroupManager.getInstance().getSimpleNameByGroupname(bean.getWith());
            Group group = GroupManager.getInstance().getGroupBySimpleName(groupName);
            result.add(group);
            if ("select_a_target_send_card".equals(purpose)) {
                selectGroup(bean);
            } else if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
                transmit(new View(RecentChatListActivity.this), result);
            } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                // A single forwarded message is refused for a group that forbids burn-after-read
                // when the message is burn-after-read. A card message is refused for a group that
                // disallows cards, unless the user is its owner or a manager.
                ChatMessage tMessage = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
                String tempDe = tMessage.getDestroy() == null ? "" : tMessage.getDestroy();
                if (tempDe.equals("burn_after_read")) {
                    if (group != null && group.isForbiddenBurn()) {
                        getIBaseActivity().showToast(String.format(getString(StringRes.unsupport_burn_msg), group.getNickName()));
                        return Unit.INSTANCE;
                    }
                }
                if (group != null && !group.isAllowSendCard() && tMessage.getType().equals("card")) {
                    if (!group.isOwnerOrManager(UserManager.getInstance().getUserMe().getName())) {
                        getIBaseActivity().showToast(getString(StringRes.forbidden_send_card));
                        return Unit.INSTANCE;
                    }
                }
                transmit(new View(this), result);
            } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                List<ChatMessage> waitingForTransmit = MessageManager.getInstance().getWaitingForTransmit();
                // The same two rules are applied to every pending message, and the first violation
                // stops the whole forward.
                for (ChatMessage item : waitingForTransmit) {
                    if ("burn_after_read".equals(item.getDestroy())) {
                        if (group != null && group.isForbiddenBurn()) {
                            getIBaseActivity().showToast(String.format(getString(StringRes.unsupport_burn_msg), group.getNickName()));
                            return Unit.INSTANCE;
                        }
                    }
                    if (group != null && !group.isAllowSendCard() && item.getType().equals("card")) {
                        if (!group.isOwnerOrManager(UserManager.getInstance().getUserMe().getName())) {
                            getIBaseActivity().showToast(getString(StringRes.forbidden_send_card));
                            return Unit.INSTANCE;
                        }
                    }
                }

                transmit(new View(this), result);
            } else {
                // The default group path, such as picking a chat to open, requires the group to
                // exist locally. An owner-voice-only group accepts only its owner or managers, and
                // an audio-only group accepts only the "audio" message type.
                if (group == null) {
                    getIBaseActivity().showToast(getResources().getString(StringRes.not_in_this_chat));
                    return Unit.INSTANCE;
                }
                if (group.isOnlyOwnerVoice()) {
                    if (!group.isOwnerOrManager(AccountManager.getInstance().getUsername())) {
                        getIBaseActivity().showToast(getString(StringRes.group_banned_select_mode));
                    } else {
                        if (group.isOnlyAudio()) {
                            if (!"audio".equals(myType)) {
                                getIBaseActivity().showToast(getString(StringRes.group_audio_select_mode));
                            } else {
                                selectGroup(bean);
                            }
                        } else {
                            selectGroup(bean);
                        }
                    }
                } else {
                    if (group.isOnlyAudio()) {
                        if (!"audio".equals(myType)) {
                            getIBaseActivity().showToast(getString(StringRes.group_audio_select_mode));
                        } else {
                            selectGroup(bean);
                        }
                    } else {
                        selectGroup(bean);
                    }
                }
            }
        } else if ("single".equals(bean.getChatType())) {
            String userName = UserManager.getInstance().getUserNameByJid(bean.getWith());
            User person = UserManager.getInstance().getUserInfoByName(userName);
            if ("select_a_target_send_card".equals(purpose)) {
                // Assistant contacts cannot be chosen as a card target: the tap is ignored without
                // a result.
                User user = UserManager.getInstance().getUserIncontacters(userName);
                if (AkeyChatUtils.isAKeyAssistant(userName) && user != null) {
                    return Unit.INSTANCE;
                }
                intent.putExtra("ucg-n", userName);
                intent.putExtra("select_a_chat", "single");
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else if ("send_card_select_a_target".equals(purpose)) {
                User user = UserManager.getInstance().getUserIncontacters(userName);
                if (AkeyChatUtils.isAKeyAssistant(userName) && user != null) {
                    return Unit.INSTANCE;
                }
                // Unlike the other card purpose, which returns the bare user name, this purpose
                // returns the full JID under "ucg-n".
                intent.putExtra("ucg-n", bean.getWith());
                intent.putExtra("select_a_chat", "single");
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else if (AkeyChatUtils.isOutsideSend(purpose) || "me.carrot.ak_share_action".equals(purpose)
                    || "dHJhbnNtaXQtYQ==".equals(purpose)
                    || "dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)
                    || "dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                result.add(person);
                transmit(new View(RecentChatListActivity.this), result);
            } else {
                // Outside the transmit purposes, a single-chat pick is returned as a one-element
                // "aim_user_list". A JID that is neither a contact nor the user instead cancels
                // with a toast, and both cases finish.
                if (!UserManager.getInstance().contactersContainsKey(bean.getWith()) && !UserManager.getInstance().isUserMebyJID(bean.getWith())) {
                    getIBaseActivity().showToast(getResources().getString(StringRes.not_in_this_chat));
                    setResult(Activity.RESULT_CANCELED);
                } else {
                    ArrayList<String> usersList = new ArrayList<>();
                    usersList.add(bean.getWith());
                    intent.putExtra("aim_user_list", usersList);
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
        } else if ("feedback".equals(bean.getChatType())) {
            // Feedback masters choose a specific feedback session in FeedSessionListActivity.
            // Others forward to the operator user, but only for outside-send or share purposes.
            if (AccountManager.getInstance().isFeedBackMaster()) {
                Intent sessionListIntent = new Intent(this, FeedSessionListActivity.class);
                sessionListIntent.putExtra("me.carrot.ak_share_action", true);
                startActivityForResult(sessionListIntent, 27);
            } else {
                User operatorUser = UserManager.getInstance().loadFeedBackUser();
                if (AkeyChatUtils.isOutsideSend(purpose) || "me.carrot.ak_share_action".equals(purpose)) {
                    result.add(operatorUser);
                    transmitWithFeedback(new View(RecentChatListActivity.this), result, true);
                }
            }
        } else if ("channel".equals(chatType)) {
            // Channel and bot targets are forwarded directly through AkeyChatUtils for the three
            // forward purposes. Any other purpose does nothing for them.
            if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
                IMMessage.ArticleMsgInfo articleMsentaInfo = getIntent().getParcelableExtra("a-m-k");
                AkeyChatUtils.doTransmitArticle(articleMsentaInfo, bean.getWith(), this, chatType);
            } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                ChatMessage temp = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
                AkeyChatUtils.doTransmitMsg(temp, bean.getWith(), this, chatType, false);
            } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                AkeyChatUtils.doTransmitMessages(MessageManager.getInstance().getWaitingForTransmit(), bean.getWith(), getIBaseActivity(), chatType);
            }
        } else if ("bot".equals(chatType)) {
            if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
                IMMessage.ArticleMsgInfo articleMsentaInfo = getIntent().getParcelableExtra("a-m-k");
                AkeyChatUtils.doTransmitArticle(articleMsentaInfo, bean.getWith(), this, chatType);
            } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                ChatMessage temp = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
                AkeyChatUtils.doTransmitMsg(temp, bean.getWith(), this, chatType, false);
            } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                AkeyChatUtils.doTransmitMessages(MessageManager.getInstance().getWaitingForTransmit(), bean.getWith(), getIBaseActivity(), chatType);
            }
        } else {
            Log.w("RecentChatListActivity", "not supported chat type");
        }
        return Unit.INSTANCE;
    }

    private void init() {
        // Order matters: the intent must be parsed and the passed message loaded before the views
        // that depend on `purpose` are configured.
        handleIntent(getIntent());
        initData();
        titleBackView = (TextView) findViewById(ViewIds.tv_title_back);
        titleBackView.setOnClickListener(this::goBack);
        selectUserOrGroupView = (TextView) findViewById(ViewIds.select_a_user_or_group);
        // Accounts logged in through feedback get no new-chat button, no search box and no mode
        // toggle.
        if (AccountManager.getInstance().isLoginByFeedBack()) {
            selectUserOrGroupView.setVisibility(View.GONE);
        }
        if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose) || AkeyChatUtils.isOutsideSend(purpose)
                || "dHJhbnNtaXRfbXNncw==".equals(purpose)) {
            selectUserOrGroupView.setText(getString(StringRes.create_new_chat));
        } else if (isSelectTargetSendCard()) {
            selectUserOrGroupView.setText(getString(StringRes.more_contacts));
        }
        selectUserOrGroupView.setOnClickListener(this::chooseUserOrGoupToSend);
        final EditText editText = (EditText) findViewById(ViewIds.et_search);
        if (AccountManager.getInstance().isLoginByFeedBack()) {
            findViewById(ViewIds.search_layout).setVisibility(View.GONE);
        }
        // Pressing Enter applies the trimmed search text immediately. Returning false leaves the
        // key event for the EditText to handle as well.
        editText.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        searchKey = editText.getText().toString().trim();
                        refreshRecentChats();
                        break;
                    default:
                        break;
                }
            }
            return false;
        });
        // Text changes are collapsed to the last value in each 300 ms window. Each emission
        // replaces `searchKey` and reloads the list, and `bindAutoDispose` ties the subscription
        // to this screen's lifecycle.
        RxTextView.textChanges(editText)
                .throttleLast(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindAutoDispose())
                .subscribe(new RxObserver<CharSequence>() {
                    @Override
                    public void onNext(CharSequence charSequence) {
                        if (charSequence == null) {
                            searchKey = null;
                        } else {
                            searchKey = charSequence.toString();
                        }
                        refreshRecentChats();
                    }
                });
        ensureButtonLayout = findViewById(ViewIds.ensure_btn_layout);
        // Every selection change reported through UserManager, including those from other screens,
        // refreshes the strip and the confirm button.
        userSelectListener = new BaseUserSelectListener(this, false) {
            @Override
            public void callback(Object object, boolean selected) {
                super.callback(object, selected);
                refreshSelectedUsers();
            }
        };
        confirmButton = (TextView) findViewById(ViewIds.confirm_btn);
        confirmButton.setOnClickListener(this::confirm);
        confirmButton.setClickable(false);
        confirmButton.setAlpha(0.7f);
        selectedUserListView = (HorizontalListView) findViewById(ViewIds.selected_user_list);
        selectedUserAdapter = new SelectedUserAdapter(this, UserManager.getInstance().getSelectedUserList());
        selectedUserListView.setAdapter(selectedUserAdapter);
        // Tapping a selected avatar deselects it. The avatar view's tag holds the selected object
        // that is passed to the listener.
        selectedUserListView.setOnItemClickListener((parent, view, position, id) -> {
            View iconView = view.findViewById(ViewIds.avatar_img);
            Object tag = iconView.getTag();
            userSelectListener.callback(tag, false);
        });
        // Registered here and unregistered in `onDestroy`. UserManager calls it for selection
        // changes.
        UserManager.getInstance().registerUserSelectListener(userSelectListener);
        chooseStyleView = (TextView) findViewById(ViewIds.choose_style);
        // The single/multi toggle is offered only for forwarding, article and outside-send
        // purposes.
        if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose) || "dHJhbnNtaXRfbXNncw==".equals(purpose)
                || AkeyChatUtils.isOutsideSend(purpose) || "dHJhbnNtaXQtYQ==".equals(purpose)) {
            chooseStyleView.setVisibility(View.VISIBLE);
        } else {
            chooseStyleView.setVisibility(View.GONE);
        }
        if (AccountManager.getInstance().isLoginByFeedBack()) {
            chooseStyleView.setVisibility(View.GONE);
        }
        chooseStyleView.setOnClickListener(this::chooseMode);
        //加载最近会话列表
        recentChatListView = (ListView) findViewById(ViewIds.recent_chat_list);
        // Reuses an existing list if there is one, clearing it so the new adapter starts empty
        // until the first load arrives.
        if (null == chatList) {
            chatList = new ArrayList<ChatHisBean>();
        } else {
            chatList.clear();
        }
        adapter = new RecentChatListAdapter(context, chatList);
        // Card-target selection hides the read-only marker on rows.
        adapter.setNeedHideOnlyReadIcon(isSelectTargetSendCard());
        recentChatListView.setAdapter(adapter);
        recentChatListView.setOnItemClickListener((parent, view, position, id) -> {
            onRecentSelected(parent, view, position, id);
        });
        // First load of the list. Later loads are triggered by search input.
        refreshRecentChats();
    }

    //多选模式下确认发送
    private void confirm(View view) {
        // Passes no explicit target list and `isFeedBack` false, so the success handler never
        // reads `result`.
        transmit(view, null);
    }

    /**
     * Opens UserListActivity for a wider choice of targets. The launch intent itself is retargeted
     * and given new extras, so later reads of `launchIntent` see those changes. Each purpose uses
     * its own request code, which `onActivityResult` dispatches on.
     */
    private void chooseUserOrGoupToSend(View view) {
        Intent goToChooseNewActivity = launchIntent;
        goToChooseNewActivity.setClass(context, UserListActivity.class);
        goToChooseNewActivity.putExtra("is_from_recent", true);
        goToChooseNewActivity.putExtra("is_choose_more", multiSelect);
        if ("select_a_target_send_card".equals(purpose)) {
            goToChooseNewActivity.putExtra("purpose", "select_a_target_send_card");
            startActivityForResult(goToChooseNewActivity, 26);
        } else if (AkeyChatUtils.isOutsideSend(purpose)) {
            goToChooseNewActivity.putExtra("purpose", "outside_send");
            startActivityForResult(goToChooseNewActivity, 27);
        } else if ("me.carrot.ak_share_action".equals(purpose)) {
            goToChooseNewActivity.putExtra("purpose", purpose);
            // Share and forward purposes copy the extras that identify their payload, so the
            // picker can send on its own.
            goToChooseNewActivity.putExtra("ak-data", getIntent().getStringExtra("ak-data"));
            startActivityForResult(goToChooseNewActivity, 30);
        } else if ("send_card_select_a_target".equals(purpose)) {
            goToChooseNewActivity.putExtra("purpose", "send_card_select_a_target");
            startActivityForResult(goToChooseNewActivity, 54);
        } else if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
            goToChooseNewActivity.putExtra("purpose", purpose);
            goToChooseNewActivity.putExtra("a-m-k", (IMMessage.ArticleMsgInfo) getIntent().getParcelableExtra("a-m-k"));
            startActivityForResult(goToChooseNewActivity, 29);
        } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
            goToChooseNewActivity.putExtra("purpose", purpose);
            goToChooseNewActivity.putExtra("message.im.key", getIntent().getStringExtra("message.im.key"));
            startActivityForResult(goToChooseNewActivity, 31);
        } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
            goToChooseNewActivity.putExtra("purpose", purpose);
            startActivityForResult(goToChooseNewActivity, 19);
        } else {
            // Any other purpose falls back to request code 31 with the message key.
            goToChooseNewActivity.putExtra("purpose", purpose);
            goToChooseNewActivity.putExtra("message.im.key", getIntent().getStringExtra("message.im.key"));
            startActivityForResult(goToChooseNewActivity, 31);
        }
    }

    /**
     * 群聊创建成功监听
     */
    private GroupCreateListener groupCreateSuccessListener = new GroupCreateListener() {
        @Override
        public void onSuccess(@NotNull final Group group2Show) {
        }

        @Override
        public void onSuccess(@NotNull final Group group, @NotNull final ChatMessage notifyMsg) {
            final ArrayList<Object> result = new ArrayList<>();
            result.add(group);
            List<ChatMessage> messages = new ArrayList<>();
            transmitWithMessages(new View(RecentChatListActivity.this), result, messages);
        }

        @Override
        public void onFailed() {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored, except -2, which also closes this screen.
        if (resultCode == Activity.RESULT_OK) {
            // A card target chosen in UserListActivity (request 26) is returned unchanged, and the
            // shared selection is cleared. Without a "ucg-n" value, the generic handling below
            // runs instead.
            if (26 == requestCode && data != null) {
                String userJid = data.getStringExtra("ucg-n");
                if (!TextUtils.isEmpty(userJid)) {
                    Intent intent = new Intent();
                    intent.putExtra("ucg-n", userJid);
                    intent.putExtra("select_a_chat", data.getStringExtra("select_a_chat"));
                    setResult(Activity.RESULT_OK, intent);
                    finishAndClearSelectedData();
                    return;
                }
            }
            ArrayList<String> userList = null;
            String groupJid = null;
            if (data != null) {
                userList = data.getStringArrayListExtra("aim_user_list");
            }
            if (data != null) {
                groupJid = data.getStringExtra("aim_group");
            }
            // Request 27 comes from outside sends and from the feedback list. Outside security
            // mode, a send is refused unless its first target is an assistant.
            if (27 == requestCode) {
                if (userList != null) {
                    int targetSize = userList.size();
                    if (!AKeyManager.isSecurity() && targetSize > 0) {
                        Log.w("RecentChatListActivity", "plain mode forbidden send chat message");
                        if (!AkeyChatUtils.isAKeyAssistant(userList.get(0))) {
                            getIBaseActivity().showToast(getString(StringRes.no_sec_mode_forbidden_send_msg));
                            return;
                        }
                    }
                    // Exactly one user is messaged directly, as a feedback chat if the name
                    // contains "feedback" and as a single chat otherwise. Any other count,
                    // including zero, goes to group creation.
                    if (targetSize == 1) {
                        String userName = userList.get(0);
                        AkeyChatUtils.sendAkeyIMMessage(RecentChatListActivity.this, userName, streamUri, mimeType,
                                userName.contains("feedback") ? "feedback" : "single", launchIntent,
                                AccountManager.getInstance().isSupportFileSend());
                    } else {
                        CreateGroupTask createGroupTask = new CreateGroupTask(getIBaseActivity(),
                                userList, streamUri, mimeType, false, launchIntent);
                        // `setDontGo` and the listener keep this screen in charge after the group
                        // is made, so `groupCreateSuccessListener` performs the forward.
                        createGroupTask.setDontGo(true);
                        createGroupTask.setListener(groupCreateSuccessListener);
                        createGroupTask.execute(new String[]{"outside-send-file"});
                    }
                } else if (!TextUtils.isEmpty(groupJid)) {
                    // Sending to a group always requires security mode, with no assistant
                    // exception.
                    if (!AKeyManager.isSecurity()) {
                        getIBaseActivity().showToast(getString(StringRes.no_sec_mode_forbidden_send_msg));
                        return;
                    }
                    AkeyChatUtils.sendAkeyIMMessage(RecentChatListActivity.this, groupJid,
                            streamUri, mimeType, "group", launchIntent, AccountManager.getInstance().isSupportFileSend());
                }
            } else if (30 == requestCode) {
                if (userList != null) {
                    int targetSize = userList.size();
                    if (!AKeyManager.isSecurity() && targetSize > 0) {
                        Log.w("RecentChatListActivity", "plain mode forbidden send chat message1");
                        if (!AkeyChatUtils.isAKeyAssistant(userList.get(0))) {
                            getIBaseActivity().showToast(getString(StringRes.no_sec_mode_forbidden_send_msg));
                            return;
                        }
                    }
                    if (targetSize == 1) {
                        String userName = userList.get(0);
                        AkeyChatUtils.sendAKShareContent(RecentChatListActivity.this,
                                userName, userName.contains("feedback") ? "feedback" : "single", launchIntent);
                    } else {
                        CreateGroupTask createGroupTask = new CreateGroupTask(getIBaseActivity(),
                                userList, "me.carrot.ak_share_action", false, launchIntent);
                        createGroupTask.setDontGo(true);
                        createGroupTask.setListener(groupCreateSuccessListener);
                        createGroupTask.execute(new String[]{"ak-share"});
                    }
                } else if (!TextUtils.isEmpty(groupJid)) {
                    if (!AKeyManager.isSecurity()) {
                        getIBaseActivity().showToast(getString(StringRes.no_sec_mode_forbidden_send_msg));
                        return;
                    }
                    AkeyChatUtils.sendAKShareContent(RecentChatListActivity.this, groupJid, "group", launchIntent);
                }
            } else {
                // Every other request code passes the picker's data through as this activity's own
                // result.
                Intent intent = data;
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } else if (resultCode == -2) {
            finish();
        }
    }

    /**
     * 清除数据
     */
    public void finishAndClearSelectedData() {
        getIBaseActivity().closeInput();
        List<UserSelectListener> listeners = UserManager.getInstance().getUserSelectListeners();
        if (listeners != null) {
            for (UserSelectListener listener : listeners) {
                listener.finishActivityAndClearSelectedData();
            }
        }
    }

    private void updateTitleStyle() {
        View titleView = findViewById(ViewIds.main_head);
        // Title colors follow the current security mode. This runs from `onResume`, so a mode
        // change made elsewhere is reflected on return.
        if (AKeyManager.isSecurity()) {
            titleView.setBackgroundResource(DrawableRes.sec_title_selector);
            titleBackView.setBackgroundResource(DrawableRes.sec_title_selector);
        } else {
            titleView.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
            titleBackView.setBackgroundResource(DrawableRes.unsec_title_selector);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getIBaseActivity().closeInput();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTitleStyle();
        // The selected list may have changed on another screen, such as UserListActivity, while
        // this one was paused.
        if (multiSelect) {
            selectedUserAdapter.notifyDataSetChanged();
            refreshSelectedUsers();
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before clearing, so clearing the shared selected list does not
        // call back into this activity.
        UserManager.getInstance().unregisterUserSelectListener(userSelectListener);
        UserManager.getInstance().clearSelectedUserList();
        super.onDestroy();
    }

    /**
     * Shows a two-button alert. `nagativeClick` sends by calling `dispatchToChat` and then
     * dismissing the alert; `posiClick` only dismisses it.
     */
    private void showReadOnlyAlert(String content, final ChatHisBean bean, final String messageType,
                   final Intent intent, final String chatType) {
        View.OnClickListener nagativeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchToChat(bean, messageType, intent, chatType);
                getIBaseActivity().dismissAlertDialog();
            }
        };
        View.OnClickListener posiClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getIBaseActivity().dismissAlertDialog();
            }
        };
        getIBaseActivity().showAlertDialog(content, getString(StringRes.send), getString(StringRes.cancel), nagativeClick, posiClick);
    }

}
