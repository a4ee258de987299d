/*
 * Runs one group conversation screen on top of the shared chat activity, applying group rules read
 * from the `group` object: who may speak, whether only audio is allowed, who may delete, whether
 * mentions are allowed and whether member info is visible. onCreate runs initVariables and then
 * initData, which builds the GroupMessagePresenter and wires the input, buttons, drafts and
 * message list. After that, EventBus subscribers and a broadcast receiver re-read the group and
 * call refreshMode, refreshOperationGrid, initListeners or reloadChatMessages to keep the input
 * bar, tool grid, title and list in step. A pinned panel shows one @ or attention message,
 * collapsed to one or two lines and expandable to five. Typed or long-pressed mentions become
 * ImageSpan chips whose users are tracked in atUserList.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.AKSessionBean;
import ak.im.module.AppAction;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IMMessage;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.module.Server;
import ak.im.module.TempSaveMessage;
import ak.im.module.User;
import ak.im.modules.dlp.DLPManger;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.DownloadFileManager;
import ak.im.sdk.manager.EmoticonManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import app.task.DownloadAudioTask;
import ak.im.ui.view.ChatUtilGridView;
import ak.im.ui.view.MessageListAdapter;
import ak.im.ui.view.TextDrawable;
import ak.im.uitls.AKCAppConfiguration;
import im.utils.AkeyChatUtils;
import im.utils.ConvertUtils;
import im.utils.DateUtils;
import im.utils.ExpressionUtils;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.StringUtils;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.tbruyelle.rxpermissions2.RxPermissions;

import codec.ByteUtil;
import helper.DisplayUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import events.AtMessageReadEvent;
import events.AttentionMessageEvent;
import app.event.ComposedGroupAvatarEvent;
import app.event.DescriptionHolder;
import app.event.GroupForbiddenBurnEvent;
import app.event.GroupForbiddenCheckMemberInfoEvent;
import app.event.GroupInfoChangedEvent;
import events.GroupMemberCountEvent;
import event.GroupMemberEvent;
import events.GroupMemberRemovedEvent;
import events.GroupMessageChangedEvent;
import events.GroupMessageRefreshEvent;
import app.event.GroupReceiptEvent;
import app.event.GroupUpdateEvent;
import events.MessageForwardEvent;
import events.MessageRemoveEvent;
import app.event.MessageRemovedEvent;
import events.ModifyResultEvent;
import events.OperationRefreshEvent;
import events.OperationResultEvent;
import events.RefreshBanSpeakEvent;
import events.ResultHintEvent;
import app.event.RoleChangedEvent;
import app.event.SessionDeleteEvent;
import event.SessionRefreshEvent;
import events.SessionRemoteDestroyEvent;
import app.event.ToggleState;
import events.ToolbarRefreshEvent;
import app.event.UserUpdateEvent;
import events.WatermarkChangedEvent;

import io.reactivex.schedulers.Schedulers;

import callback.ChatViewCallback;

import com.jakewharton.rxbinding2.view.RxView;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import app.ids.ActionRes;
import app.ids.AppContextHolder;
import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import res.StringRes;
import app.ids.ViewIds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import listener.MessageClickListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.pjsua2.app.VoIpManager;

import contract.CallMessageHandler;

import presenter.GroupMessagePresenter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.rx.RxObserver;

import flavor.FlavorUtils;

import helper.DisplayNameHelper;

import drawable.ChatBackgroundDrawable;

public class GroupChatActivity extends BaseChatActivity implements ChatViewCallback {
    /**
     * Snapshot of the group mode last pushed to the input bar by refreshMode; isModeChanged
     * compares these three flags with the live group so the bar is rebuilt only on a real change.
     * They start false, so a group with none of the modes set makes the first refreshMode return
     * early.
     */
    private boolean lastOnlyOwnerVoice = false;
    private boolean lastMemberBanSpeak = false;
    private boolean lastOnlyAudio = false;
    private boolean destroyed = false;
    private GroupMessagePresenter groupPresenter;
    /**
     * Also true while the member picker started with request code 23 is open, so a second typed
     * '@' does not launch another picker; onActivityResult clears it for both OK and cancelled
     * results.
     */
    private boolean atSelecting = false;//@功能是否正在选择中
    private AtTextWatcher atTextWatcher = new AtTextWatcher();
    protected RxObserver<String> atMessageObserver;
    /**
     * Debounce timestamp for opening a video preview, kept apart from lastClickTime so a video tap
     * is not blocked by a recent receipt or burn tap.
     */
    long lastVideoClickTime = 0;
    private View closeBlackboardView;
    /**
     * Number of body lines the pinned panel shows when collapsed: trimAtMention sets it to 1 when
     * the header wraps and to 2 otherwise, and measureCollapsedText cuts the body to this many
     * lines.
     */
    private int collapsedLines = 2;
    /**
     * collapsedText is the body cut to collapsedLines plus "...", fullLineCount the body's
     * laid-out line count, and fullText the whole body with expression images; all three are set
     * by generateAtTextView and measureCollapsedText and read by collapseText, showFullText and
     * expandText.
     */
    private CharSequence collapsedText;
    private int fullLineCount;
    private SpannableString fullText;
    /**
     * Built in the constructor, registered in onResume for GROUP_CHANGED_ACTION and unregistered
     * in onDestroy.
     */
    private BroadcastReceiver groupChangeReceiver;

    /**
     * Shows the per-message popup menu. Long presses within 500 ms of lastClickTime are swallowed;
     * otherwise the keyboard closes, the menu items are built on the io scheduler, and the popup
     * is shown on the main thread. bindAutoDispose drops the result if the activity goes away
     * first, and returning true keeps the press from also counting as a click.
     */
    View.OnLongClickListener messageLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            long now = System.currentTimeMillis();
            if (now - lastClickTime < 500L) {
                Log.w("GroupChatActivity", "frenquently long click ignore");
                return true;
            }
            getIBaseActivity().closeInput();
            Object tag = v.getTag();
            // 文章消息的tag在父视图上
            Object msgTag = tag instanceof IMMessage.ArticleMsgInfo ? ((View) v.getParent()).getTag() : tag;
            long start = System.currentTimeMillis();
            // The tag, or for article views the parent's tag, is expected to be the ChatMessage
            // the adapter bound to the bubble.
            ChatMessage message = (ChatMessage) msgTag;
            loadLongClickMenuItems(message).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .as(bindAutoDispose())
                    .subscribe(new RxObserver<ArrayList<MsgLongClickMenuItem>>() {
                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(ArrayList<MsgLongClickMenuItem> items) {
                            Log.i("GroupChatActivity", "check time:" + (System.currentTimeMillis() - start));
                            showLongClickMenu(items, v, message);
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
            return true;
        }
    };

    @Override
    public void dismissPGDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * Long press on an avatar inserts an @ chip for that user; see onAvatarLongClick for the cases
     * that refuse.
     */
    View.OnLongClickListener avatarLongClickListener =
            this::onAvatarLongClick;

    //用于@
    class NameTextDrawable extends TextDrawable {
        /**
         * Login name of the mentioned user, carried by the chip drawable so syncAtUsers can map
         * each ImageSpan back to a group member with group.getUserByName.
         */
        String userName;

        public NameTextDrawable(Context context, String userName) {
            super(context);
            this.userName = userName;
        }
    }

    /**
     * Watches the chat input for a freshly typed '@' to open the member picker, and keeps
     * atUserList matching the chips still in the text.
     */
    private class AtTextWatcher implements TextWatcher {
        /**
         * Set when the text holds an '@', or by insertAtSpan just before it replaces the text, so
         * that the next onTextChanged rebuilds atUserList from the spans. It is cleared once no
         * '@' remains, and that same edit runs one last sync.
         */
        boolean pendingAtSync;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Mentions are refused only when the group hides members and the current user is
            // neither owner nor manager; every other combination allows them.
            boolean atAllowed = !group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())
                    && group.isMemberHide() ? false : true;
            // Fires only when exactly one '@' character was inserted, no picker is already open
            // and mentions are allowed. Example: typing '@' after "hi " opens the picker, while
            // typing it after "name" is taken as part of an email address and does nothing.
            if (start < s.length() && s.charAt(start) == '@' && count == 1 &&
                    !atSelecting && atAllowed) {
                if (start > 0) {
                    char precedingChar = s.charAt(start - 1);
                    if ((precedingChar >= 'A' && precedingChar <= 'Z')
                            || (precedingChar >= 'a' && precedingChar <= 'z') ||
                            (precedingChar >= '0' && precedingChar <= '9')) {
                        Log.w("GroupChatActivity", "maybe email do not trigger @ action");
                        return;
                    }
                }
                atSelecting = true;
                Intent it = new Intent();
                it.setClass(context, UserListActivity.class);
                it.putExtra("purpose", "select_a_user_at");
                it.putExtra("aim_group", group.getSimpleName());
                // Request code 23 is matched in onActivityResult, which inserts the chosen members
                // where the '@' was typed.
                startActivityForResult(it, 23);
            }

            // pendingAtSync holds the value from the previous afterTextChanged, so the span scan
            // runs on the edit that follows the one that introduced an '@'.
            if (pendingAtSync) {
                syncAtUsers(s);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().contains("@")) {
                pendingAtSync = true;
            } else {
                pendingAtSync = false;
                syncAtUsers(s);
            }
        }

    }

    /**
     * Rebuilds atUserList from the NameTextDrawable chips still present, so deleting a chip drops
     * that user. A null list means no mention was ever started and nothing happens; null text
     * empties the list; text that is not a SpannableStringBuilder leaves the list unchanged.
     * Members no longer found give null, which addAtUser skips, and duplicates are added once.
     */
    private void syncAtUsers(CharSequence s) {
        if (atUserList == null) {
            return;
        }
        if (s == null) {
            atUserList.clear();
            return;
        }

        if (s instanceof SpannableStringBuilder) {
            atUserList.clear();
            SpannableStringBuilder sb = (SpannableStringBuilder) s;
            ImageSpan[] imageSpans = sb.getSpans(0, s.length(), ImageSpan.class);
            for (int i = 0; i < imageSpans.length; i++) {
                ImageSpan span = imageSpans[i];
                Drawable dr = span.getDrawable();
                if (dr instanceof NameTextDrawable) {
                    NameTextDrawable ntdr = (NameTextDrawable) dr;
                    //从群组中得到user对象，刷新user列表
                    User u = group.getUserByName(ntdr.userName);
                    addAtUser(u);
                }
            }
        }
    }

    /**
     * The receiver acts only on GROUP_CHANGED_ACTION broadcasts whose "aim_group" extra equals
     * this chat's full group name. It re-fetches the group and closes the screen when the group is
     * gone or the user was removed. Otherwise it drops a "watch one member" filter whose member
     * left, then refreshes top messages, the title, the tool grid and the input mode.
     */
    public GroupChatActivity() {
        groupChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ActionRes.GROUP_CHANGED_ACTION.equals(action)) {
                    String groupName = intent.getStringExtra("aim_group");
                    if (groupName == null || !groupName.equals(getWith())) {
                        Log.w("GroupChatActivity", "rabbish ignore,groupName:" + groupName);
                        return;
                    }
                    // getWith still reads the old group object here, so its name is used to look
                    // up the fresh one before the field is replaced.
                    group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(getWith()));
                    if (group == null) {
                        Log.i("GroupChatActivity", "group is destroyed or I have been kicked, so close the chat view");
                        finish();
                        return;
                    }
                    Log.d("GroupChatActivity", "mGroup changed :" + group.isPublicOfSign());

                    if(group.getMemberByJID(pendingUniqueId) == null){//要查看的人已经退群，重置只看这个人
                        pendingUniqueId = null;
                        applyWatchSomebody(pendingUniqueId);
                        refreshWatchTitle();
                    }
                    Log.w("GroupChatActivity", "refresh msg list for kicking something");
                    refreshTopMessages(false);
                    String groupNickName = group.getNickName();
                    if (!nameText.getText().equals(groupNickName)) {
                        String muCname = groupNickName;
                        // Same rule as inflateTitle: a 15-character name becomes its first 10
                        // characters plus "...", while 12 characters or fewer are shown whole.
                        if (groupNickName != null && groupNickName.length() > 12) {
                            muCname = groupNickName.substring(0, 10) + "...";
                        }
                        nameText.setText(muCname);
                    }
                    refreshOperationGrid();
                    refreshMode();
                }
            }
        };
    }

    /**
     * Fills the pinned panel with a header such as "[name @ you]" and a body built from the
     * message. Nothing happens inside a topic or for a null message. The name is the member's main
     * name, then the user's display name, then the generic "somebody" string. Wording depends on
     * whether the message replies to the user, is an attention message or is an @, and on its
     * type. The body's tabs become spaces, and the close button is tagged with the message so
     * closing can consume it.
     */
    @Override
    public void generateAtTextView(ChatMessage message) {
        if (currentTopic != null) {
            return;
        }
        if (message == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(getString(StringRes.left_rect_quote));
        String userJid = message.getFrom();
        GroupUser gu = group.getMemberByJID(userJid);
        String showName = "";
        if (gu == null) {
            Log.w("GroupChatActivity", "user not in group:" + userJid);
            User user = UserManager.getInstance().getUserInfoByJid(userJid);
            if (user != null) {
                showName = DisplayNameHelper.getUserDisplayNameWithoutOrgGroup(user);
            }
            showName = StringUtils.isEmptyString(showName) ? getString(StringRes.somebody) : showName;
            sb.append(showName);
        } else {
            showName = gu.getMainName();
            sb.append(showName);
        }

        String message_content = message.getContent();
        String type = message.getType();

        // With empty content the header stops after the name, without the @ or reply wording or
        // the closing quote, and the body keeps the empty text.
        if (!StringUtils.empty(message_content)) {
            // A reply to the current user reads "[name ... ref you]"; cards, articles, web shares
            // and red packets get a fixed hint instead of the raw content.
            if ("replyMe".equals(message.getReplyInfo())) { // 回复
                sb.append(getString(StringRes.x_at_ref_you));
                sb.append(getString(StringRes.right_rect_quote));
                if ("card".equals(type)) {
                    message_content = getString(StringRes.you_recv_a_card_msg);
                } else if ("articles".equals(type)) {
                    message_content = String.format(getString(StringRes.atten_msg_article_hint),
                            message.getArticleTitle());
                } else if ("webpage".equals(type)) {
                    Akeychat.AKWebShare shareInfo = message.getShareInfo();
                    message_content = String.format(getString(StringRes.session_share_web_hint),
                            shareInfo.getTitle());
                } else if ("redpocket".equals(type)) {
                    message_content = getString(StringRes.ref_get_red_packet);
                } else {
                    message_content = message_content.replaceAll("\\t", " ");
                }
            } else {
                // Attention messages and plain @ messages differ only in header wording;
                // burn-after-read content is then replaced by a placeholder so the panel never
                // shows it.
                if ("attention".equals(message.getmAttention())) {
                    sb.append(" ");
                    sb.append(getString(StringRes.send_a_attention_msg));
                    sb.append(getString(StringRes.right_rect_quote));
                } else {
                    sb.append(" @ ");
                    sb.append(getString(StringRes.x_at_you));
                    sb.append(getString(StringRes.right_rect_quote));
                }
                if ("burn_after_read".equals(message.getDestroy())) {
                    message_content = getString(StringRes.this_is_should_burn_msg);
                } else if ("card".equals(type)) {
                    message_content = getString(StringRes.get_a_card);
                } else if ("articles".equals(type)) {
                    message_content = String.format(getString(StringRes.atten_msg_article_hint),
                            message.getArticleTitle());
                } else if ("webpage".equals(type)) {
                    Akeychat.AKWebShare shareInfo = message.getShareInfo();
                    message_content = String.format(getString(StringRes.session_share_web_hint),
                            shareInfo.getTitle());
                } else {
                    message_content = message_content.replaceAll("\\t", " ");
                }
            }
        }

        // Both views are looked up lazily and kept in fields for later calls.
        if (listScroll == null) {
            listScroll = findViewById(ViewIds.scrollview_content);
        }
        contentLayout.setVisibility(View.VISIBLE);
        if (headerText == null) {
            headerText = findViewById(ViewIds.tv_msg_sender);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            headerText.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        }
        headerText.setText(sb.toString());
        final String showNameFinal = showName;
        // Posted so the header has a layout and line count when measured. It is queued before the
        // body's measureCollapsedText, so collapsedLines is already chosen when the body is cut.
        headerText.post(() -> trimAtMention(sb, showNameFinal));
        fullText = ExpressionUtils.getExpressionString(AppContextHolder.get(), message_content, 0, 50);
        emojiTitleView.setText(fullText);
        // Caps the body at two lines until measureCollapsedText, run after layout, measures the
        // full count and switches to the collapsed form.
        emojiTitleView.setMaxLines(2);
        emojiTitleView.post(this::measureCollapsedText);
        headerText.setSelected(false);
        contentLayout.setOnClickListener(v -> onBlackboardContentClick(message, v));
        headerText.setOnClickListener(v -> onBlackboardHeaderClick(message, v));
        emojiTitleView.setOnClickListener(v -> onBlackboardTextClick(message, v));
        findViewById(ViewIds.iv_close_blackboard).setTag(message);
    }

    /**
     * headerText's selected state doubles as the expanded flag: expandText sets it and
     * collapseText clears it. A tap on the body expands a collapsed panel and then opens the
     * message.
     */
    private void onBlackboardTextClick(ChatMessage message, View v) {
        if (!headerText.isSelected()) {
            showFullText();
        }
        handleMessageClick(message);
    }

    /**
     * A tap on the header toggles between collapsed and expanded and then opens the message.
     */
    private void onBlackboardHeaderClick(ChatMessage message, View view) {
        if (headerText.isSelected()) {
            collapseText();
        } else {
            showFullText();
        }
        handleMessageClick(message);
    }

    /**
     * Shows the whole body and, once laid out, sizes the panel through expandText. For bodies over
     * five lines the scroll view gets a listener that does not consume touches, so the overflow
     * can be scrolled.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showFullText() {
        if (fullLineCount > 5) {
            listScroll.setOnTouchListener((v, event) -> onCollapsedTouch(v, event));
        }
        emojiTitleView.setText(fullText);
        emojiTitleView.setLines(fullLineCount);
        emojiTitleView.post(this::expandText);
    }

    /**
     * Returning false leaves the touch to the scroll view, so it scrolls normally.
     */
    private static boolean onCollapsedTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Puts back the cut text and blocks scrolling. The panel height is one line plus paddings,
     * header height and 10 px. Example: line height 40, top and bottom padding 8 each and a 50 px
     * header give 40 + 8 + 8 + 50 + 10 = 116.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void collapseText() {
        listScroll.setOnTouchListener((v, event) -> onExpandedTouch(v, event));
        emojiTitleView.setText(collapsedText);
        emojiTitleView.setLines(collapsedLines);
        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        int paddingTop = contentLayout.getPaddingTop();
        int textPaddingTop = headerText.getHeight();

        int paddingBottom = contentLayout.getPaddingBottom();
        int lineheight = emojiTitleView.getLineHeight();
        int height = lineheight + paddingTop + paddingBottom + textPaddingTop + 10;
        params.height = height;
        contentLayout.setLayoutParams(params);
        headerText.setSelected(false);

    }

    /**
     * Returning true consumes every touch, so the collapsed panel's scroll view cannot scroll.
     */
    private static boolean onExpandedTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Sizes the panel for at most five body lines; longer bodies scroll inside it. Example: 8
     * lines of height 40, paddings 8 and 8 and a 50 px header give 5 × 40 + 66 = 266 px. It then
     * marks the header selected as the expanded flag.
     */
    private void expandText() {
        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        int maxLines = fullLineCount > 5 ?
                5 : fullLineCount;
        int lineHeight = emojiTitleView.getLineHeight();
        int paddingTop = contentLayout.getPaddingTop();
        int textPaddingTop = headerText.getHeight();

        int paddingBottom = contentLayout.getPaddingBottom();

        int height = maxLines * lineHeight + paddingTop + paddingBottom + textPaddingTop;
        params.height = height;
        contentLayout.setLayoutParams(params);
        headerText.setSelected(true);

    }

    // 发送者名字超过两行时截断并加省略号
    private void trimAtMention(StringBuilder sb, final String showName) {
        headerText.getLayout();
        // getLineCount is read after the post in generateAtTextView, so the header already has a
        // layout.
        int lineNumber = headerText.getLineCount();
        Log.i("GroupChatActivity", "check lint count:" + lineNumber);
        // When the header wraps, the sender name is cut near the end of the second line and given
        // "...", and the body is left one collapsed line instead of two. Example: a one-character
        // prefix, a name of 20 and a second line ending at 16 give preStringLength 1 and
        // dropIndex 15, so the name from its 12th character on becomes "...".
        if (lineNumber > 1) {
            int lineIndex = 1;
            int lineEnd = headerText.getLayout().getLineEnd(lineIndex);

            int preStringLength = getString(StringRes.left_rect_quote).length();
            int dropIndex = lineEnd - preStringLength;
            if (showName.length() > dropIndex) {
                // The name is cut only when more than three of its characters fit; text after the
                // name, such as the "@ you" wording, is kept because the replace ends at the
                // name's end.
                if (dropIndex > 3) {
                    sb.replace(preStringLength + dropIndex - 3 - 1, preStringLength + showName.length(), "...");
                    SpannableString ss = new SpannableString(sb.toString());
                    headerText.setText(ss);
                }
            }
            collapsedLines = 1;
        } else {
            collapsedLines = 2;
        }
    }

    /**
     * Removes the two-line cap so the full line count can be measured. When the body is longer
     * than collapsedLines it keeps the text up to the end of the last visible line minus two
     * characters and adds "...". Example: collapsedLines 2 and line index 1 ending at 38 keep 36
     * characters. Shorter bodies are kept whole, and collapseText always runs afterwards.
     */
    private void measureCollapsedText() {
        emojiTitleView.setMaxLines(Integer.MAX_VALUE);
        fullLineCount = emojiTitleView.getLineCount();
        if (fullLineCount > collapsedLines) {
            int lastIndex = collapsedLines - 1;
            int lineEnd = emojiTitleView.getLayout().getLineEnd(lastIndex);
            // An end offset of 2 or less keeps no characters, so the collapsed text is just "...".
            int sub = lineEnd > 2 ? lineEnd - 2 : 0;
            collapsedText = fullText.subSequence(0, sub) + "...";
        } else {
            collapsedText = fullText;
        }
        collapseText();
    }

    /**
     * A tap anywhere on the panel expands it when collapsed and then opens the message, like a tap
     * on the body.
     */
    private void onBlackboardContentClick(ChatMessage message, View view) {
        if (!headerText.isSelected()) {
            showFullText();
        }
        handleMessageClick(message);
    }

    @Override
    protected void resetInput() {
        refreshMode();
    }

    /**
     * If the group is missing or no longer known to GroupManager the screen closes; otherwise the
     * presenter handles the finished sync.
     */
    @Override
    protected void initViews() {
        if (group == null) {
            Log.w("GroupChatActivity", "sync all finish mgroup is null finish group chat");
            finish();
        } else if (!GroupManager.getInstance().isGroupExist(group.getSimpleName())) {
            Log.w("GroupChatActivity", "group is not exist:" + group.getSimpleName() + ",finish g-c-a");
            finish();
        } else {
            Log.i("GroupChatActivity", "handle all sync finish event in group-chat");
            messagePresenter.handleSyncAllFinishEvent();
        }
    }

    /**
     * The background bitmap is fetched on the io scheduler. On the main thread it is filled with
     * the chat background colour and wrapped in a ChatBackgroundDrawable that draws the watermark
     * text.
     */
    private void setBackgroundWithWatermark(String watermark) {
        Observable.create(this::captureBackground)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawColor(getResources().getColor(ColorRes.chat_bg));
                        ChatBackgroundDrawable chatBackgroundDrawable = new ChatBackgroundDrawable(GroupChatActivity.this, bitmap, watermark);
                        chatBgView.setBackground(chatBackgroundDrawable);
                    }
                });
    }

    /**
     * Reuses the bitmap of a BitmapDrawable background, or else makes a blank ARGB_4444 bitmap of
     * the view's size. It runs after chatBgView.post, so the view has been laid out, since
     * Bitmap.createBitmap rejects a zero width or height.
     */
    private void captureBackground(ObservableEmitter<Bitmap> e) throws Exception {
        Drawable background = chatBgView.getBackground();
        Bitmap originalBitmap;
        if (background instanceof BitmapDrawable) {
            originalBitmap = ((BitmapDrawable) background).getBitmap();
        } else {
            // 背景不是位图时，按视图尺寸建立一个空白的Bitmap
            originalBitmap = Bitmap.createBitmap(chatBgView.getWidth(), chatBgView.getHeight(),
                    Bitmap.Config.ARGB_4444);
        }
        e.onNext(originalBitmap);
        e.onComplete();
    }

    void setPlainBackground() {
        chatBgView.setBackgroundColor(getResources().getColor(ColorRes.chat_bg));
    }

    /**
     * Builds "display name - last four phone digits" from the user's group member entry, falling
     * back to the own user record. Example: phone "13800001234" gives "1234"; a phone of 2 digits
     * is used whole; with no user record the text is the empty name, " - " and nothing. Drawing is
     * posted to chatBgView so its size is known.
     */
    void loadWatermarkBackground() {

        String myName = AppConfigManager.getInstance().getUsername();

        GroupUser me = group.getMemberByName(myName);
        String userName = "";
        String phone;
        if (me != null) {
            userName = DisplayNameHelper.getWatermarkName(me);
            phone = me.getUser().getPhone();
        } else {
            User user = UserManager.getInstance().getUserMe();
            if (user != null) {
                phone = user.getPhone();
                userName = DisplayNameHelper.getWatermarkName(user);
            } else {
                phone = "";
            }
        }
        String watermark = userName + " - " + phone.substring(Math.max(phone.length() - 4, 0));
        chatBgView.post(() -> setBackgroundWithWatermark(watermark));

    }

    /**
     * Restyles the header for security or normal mode. In security mode the list is shown and the
     * title counters refreshed. In normal mode the list is hidden, and for members who are not
     * owner or manager any recording is stopped before the input bar is rebuilt from
     * buildInputFlags. Both paths then update the more-options and key icons.
     */
    @Override
    protected void refreshMessageList() {
        if (group == null) {
            Log.w("GroupChatActivity", "sorry group is null do not update view");
            return;
        }

        updateAKeyIconVisibility();

        updateAttentionIcon();

        Log.w("GroupChatActivity", "group is security:" + group.isSecurity() +
                ",app sec:" + AKeyManager.isSecurity());
        // setCompoundDrawables uses the drawable's own bounds, so each back icon gets explicit 25
        // × 23 dp bounds first.
        int left_icon_width = DisplayUtils.dipToPx(this, 25f);
        int left_icon_height = DisplayUtils.dipToPx(this, 23f);
        if (AKeyManager.isSecurity()) {
            mainHeadView.setBackgroundColor(getResources().getColor(ColorRes.sec_title_unpress));
            statusText.setBackgroundResource(DrawableRes.sec_title_selector);
            Drawable left_icon = ContextCompat.getDrawable(this, DrawableRes.btn_title_back_selector);
            left_icon.setBounds(0, 0, left_icon_width, left_icon_height);
            statusText.setCompoundDrawables(left_icon, null, null, null);
            //帐号名
            nameText.setTextColor(ContextCompat.getColor(this, ColorRes.sec_title_txt_color));
            initListeners();
            attachManageImg.setImageResource(DrawableRes.group_more);
            messageList.setVisibility(View.VISIBLE);
            attentionImage.setBackgroundResource(DrawableRes.sec_title_selector);
            attachManageImg.setBackgroundResource(DrawableRes.sec_title_selector);
        } else {
            mainHeadView.setBackgroundColor(getResources().getColor(ColorRes.unsec_title_unpress));
            statusText.setBackgroundResource(DrawableRes.unsec_title_selector);
            Drawable left_icon = ContextCompat.getDrawable(this, DrawableRes.ic_back_white);
            left_icon.setBounds(0, 0, left_icon_width, left_icon_height);
            statusText.setCompoundDrawables(left_icon, null, null, null);
            nameText.setTextColor(ContextCompat.getColor(this, ColorRes.unsec_title_txt_color));
            countText.setTextColor(ContextCompat.getColor(this, ColorRes.unsec_title_txt_color));
            attachManageImg.setImageResource(DrawableRes.group_more);
            messageList.setVisibility(View.GONE);
            attentionImage.setBackgroundResource(DrawableRes.unsec_title_selector);
            attachManageImg.setBackgroundResource(DrawableRes.unsec_title_selector);

            //group status
            boolean bIsOwnerOrManager = group.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
            boolean isOwner = group.isOwner(AppConfigManager.getInstance().getUsername());
            int flags = buildInputFlags();
            if (!bIsOwnerOrManager) {
                try {
                    stopRecording(false, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            chatController.refreshInputBar(flags, bIsOwnerOrManager, isOwner);
            resetTitleColors();
        }
        updateMoreOptionsIcon();
        updateAKeyIcon();
    }

    /**
     * Delegates to GroupManager with this group's full name and the current user name.
     */
    @Override
    protected boolean canSendMessage() {
        return GroupManager.getInstance().isAllowRemoteDestroy(getWith(), AppConfigManager.getInstance().getUsername());
    }

    /**
     * Checks run in order. Null group or message gives false, owner or manager gives true, and a
     * blackboard ban or owner-only speaking gives false. In an audio-only group only audio
     * messages qualify; otherwise only the user's own messages do, compared by the part of the
     * sender JID before '@'. Example: sender "alice@host" matches user "alice".
     */
    @Override
    protected boolean canDeleteMessage(ChatMessage message) {
        if (group == null || message == null) {
            return false;
        }
        String currUserJid = AppConfigManager.getInstance().getUsername();
        if (group.isOwnerOrManager(currUserJid)) {
            return true;
        }
        if (group.isForbiddenBlackBoard()) {
            return false;
        }
        if (group.isOnlyOwnerVoice()) {
            return false;
        }
        if (group.isOnlyAudio()) {
            return "audio".equals(message.getType());
        } else {
            return message.getFrom().split("@")[0].equals(currUserJid);
        }
    }

    /**
     * True only when the group forbids burn-after-read and the current user is neither owner nor
     * manager.
     */
    @Override
    protected boolean shouldShowBurn() {
        return group != null && group.isForbiddenBurn() && !group.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
    }

    @Override
    public void bindListViewAdapter(MessageListAdapter adapter) {
        super.bindListViewAdapter(adapter);
        bindMessageListeners(adapter);
    }

    /**
     * Long-press handlers are attached only outside a topic. Every click listener is wrapped in a
     * MessageClickListener and does nothing when isIgnoreClick reports the click should be
     * skipped. The review listener goes on chatAdapter, which inflateAdapter assigns before
     * calling bindListViewAdapter, so it is the same adapter.
     */
    private void bindMessageListeners(MessageListAdapter adapter) {
        if (adapter == null) {
            Log.w("GroupChatActivity", "mAdapter is null implement listener failed");
            return;
        }
        if (currentTopic == null) {
            adapter.setmRefHeadLongClickListener(messageLongClickListener);//长按文字的回调
            adapter.setMessageContentLongClickListener(messageLongClickListener);//长按文字的回调
            adapter.setAvatarLongClickListener(avatarLongClickListener);//长按头像的回调
        }
        adapter.setLeftAvatarClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View view) {
                if (!isIgnoreClick()) {
                    onLeftAvatarClick(view);
                }
            }
        });
        adapter.setRightAvatarClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View view) {
                if (!isIgnoreClick()) {
                    onRightAvatarClick(view);
                }
            }
        });
        adapter.setSentFailedClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View view) {
                if (!isIgnoreClick()) {
                    onSentFailedClick(view);
                }
            }
        });
        adapter.setFileClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View view) {
                if (!isIgnoreClick()) {
                    onFileClick(view);
                }
            }
        });
        adapter.setLeftAudioClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View view) {
                if (!isIgnoreClick()) {
                    onLeftAudioClick(view);
                }
            }
        });
        adapter.setRightAudioClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View view) {
                if (!isIgnoreClick()) {
                    onAudioItemClick(view);
                }
            }
        });
        adapter.setImageClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View view) {
                if (!isIgnoreClick()) {
                    onImageClick(view);
                }
            }
        });
        adapter.setVideoClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View view) {
                if (!isIgnoreClick()) {
                    onVideoClick(view);
                }
            }
        });
        adapter.setRightBurnClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View view) {
                if (!isIgnoreClick()) {
                    onRightBurnClick(view);
                }
            }
        });
        adapter.setLeftBurnClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View view) {
                if (!isIgnoreClick()) {
                    onLeftBurnClick(view);
                }
            }
        });
        adapter.setmReceiptClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View view) {
                if (!isIgnoreClick()) {
                    onReceiptClick(view);
                }
            }
        });
        bindCardListener();
        bindShareWebListener();
        bindArticleListener();
        bindVoteListener();
        chatAdapter.setmReviewClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                ChatMessage msg = (ChatMessage) view.getTag();
                openReviewInfo(msg);
            }
        });
    }

    /**
     * Refused in audio-only groups, and for members who are not owner or manager in
     * owner-only-voice groups. Otherwise the user stored on the avatar view under the given tag
     * key becomes an @ chip. Returning true consumes the press in every case.
     */
    private boolean onAvatarLongClick(View view) {

        if (group.isOnlyAudio()) {
            Log.w("GroupChatActivity", "had only audio,what do you at?");
            return true;
        }

        if (group.isOnlyOwnerVoice()) {
            if (!group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
                Log.w("GroupChatActivity", "had only owner voice,what do you at?");
                return true;
            }
        }

        User user = (User) view.getTag(-835572091);
        insertAtUserSpan(user.getJID(), user);
        return true;
    }

    private int insertAtUserSpan(String jid, User user) {
        if (!group.isMemberInGroup(user.getName())) {
            Log.w("GroupChatActivity", "user had leave group:" + jid);
            return -1;
        }
        GroupUser gu = group.getMemberByJID(jid);
        StringBuilder sb = new StringBuilder();
        sb.append("@");
        if (gu != null && !TextUtils.isEmpty(gu.getmNickname())) {
            sb.append(gu.getmNickname());
        } else {
            sb.append(user.getNickName());
        }
        String nickName = sb.append(' ').toString();
        if (nickName.length() >= AppConfigManager.getInstance().contentSizeLimit() * 5) {
            Log.w("GroupChatActivity", "too much content,at cancel");
            return -2;
        }
        if (atUserList == null) {
            atUserList = new ArrayList<>();
        }
        insertAtSpan(user, nickName, -1);
        chatInput.setSelection(chatInput.getText().length());
        addAtUser(user);
        return 0;
    }

    /**
     * A null observable from GroupManager means there is nothing to send and no dialog is shown.
     * Otherwise a progress dialog covers the request: onNext and onError close it, and onComplete
     * closes the alert dialog.
     */
    private void modifyAttention(ChatMessage message, boolean attention) {
        Observable<Integer> obs = GroupManager.getInstance().modifyAttentionMsg(message, attention);
        if (obs == null) {
            Log.w("GroupChatActivity", "obs is null do not continue");
            return;
        }
        getIBaseActivity().showPGDialog(null, getString(StringRes.please_wait), true);
        obs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Integer>() {
                    @Override
                    public void onComplete() {
                        getIBaseActivity().dismissAlertDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        super.onError(e);
                    }

                    @Override
                    public void onNext(Integer integer) {
                        getIBaseActivity().dismissPGDialog();
                    }
                });

    }

    /**
     * Opens another member's profile, with three paths. When member info is hidden from a
     * non-admin, a logged-out non-member only gets a toast; anyone else is re-queried, stored and
     * announced with a UserUpdateEvent, and no profile opens. A member opens the profile in the
     * group's context. A non-member is checked for "logout", then queried under a progress dialog
     * and opened only if the server still knows them.
     */
    private void onLeftAvatarClick(View view) {
        final User user = (User) view.getTag(User.userKeyHash);
        if (user == null) {
            Log.w("GroupChatActivity", "user is null some error happened");
            return;
        }

        if (group.isForbiddenCheckMemInfo() && !group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
            Log.w("GroupChatActivity", "is not owner or manager and forbidden check member info");
            if (!group.isMemberInGroup(user.getName()) &&
                    "logout".equals(user.getUserStatus())) {
                Log.w("GroupChatActivity", "status is logout");
                getIBaseActivity().showToast(StringRes.the_account_was_logout);
                return;
            }
            List<String> usernames = new ArrayList<>();
            usernames.add(user.getName());
            // Starts from a single-name list; an empty reply means the account no longer exists
            // and is shown as logged out.
            UserManager.getInstance().queryStrangerUser(usernames)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(bindAutoDispose())
                    .subscribe(new RxObserver<List<User>>() {
                        @Override
                        public void onNext(List<User> newUsers) {
                            if (newUsers.isEmpty()) {
                                getIBaseActivity().showToast(StringRes.the_account_was_logout);
                            } else {
                                Log.i("GroupChatActivity", "queryStrangerUser success user name u.getName()");
                                UserManager.getInstance().addOrUpdateStrangerInRamAndDB(newUsers.get(0));
                                UserUpdateEvent updateEvent = new UserUpdateEvent(false, newUsers.get(0));
                                updateEvent.refreshOnly = false;
                                EventBus.getDefault().post(updateEvent);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            Log.e("GroupChatActivity", "queryStrangerUser failed user name u.getName()");
                        }
                    });
            return;
        }

        if (group.isMemberInGroup(user.getName())) {
            AkeyChatUtils.startUserInfoActivity(this, user.getJID(),
                    1, group.getSimpleName());
        } else {
            if ("logout".equals(user.getUserStatus())) {
                Log.w("GroupChatActivity", "status is logout");
                getIBaseActivity().showToast(StringRes.the_account_was_logout);
                return;
            }
            ArrayList<String> usernames = new ArrayList<>();
            usernames.add(user.getName());
            getIBaseActivity().showPGDialog(StringRes.please_wait);
            // markStrangerLogout runs on the io thread before results reach the main thread, so
            // the logout status is stored before the toast.
            UserManager.getInstance().queryStrangerUser(usernames)
                    .subscribeOn(Schedulers.io())
                    .map(newUsers -> markStrangerLogout(user, newUsers))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RxObserver<List<User>>() {
                        @Override
                        public void onNext(List<User> foundUsers) {
                            getIBaseActivity().dismissPGDialog();
                            if (foundUsers.isEmpty()) {
                                getIBaseActivity().showToast(StringRes.the_account_was_logout);
                            } else {
                                AkeyChatUtils.startUserInfoActivity(
                                        GroupChatActivity.this, user.getJID());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            getIBaseActivity().dismissPGDialog();
                            Log.w("GroupChatActivity", "query user error:" + user.getName());
                        }
                    });

        }
    }

    /**
     * Stores "logout" on the user when the server returned nothing, so the next tap stops at the
     * status check without a network query. The list is passed on unchanged.
     */
    private static List<User> markStrangerLogout(User user, List<User> newLists) throws Exception {
        if (newLists.isEmpty()) {
            user.setUserStatus("logout");
            UserManager.getInstance().addOneStrangerOrUpdateInDB(user);
        }
        return newLists;
    }

    /**
     * Member details are hidden when the group forbids checking member info and the current user,
     * taken from UserManager's own user record, is neither owner nor manager.
     */
    private boolean shouldHideMemberInfo() {
        return group.isForbiddenCheckMemInfo() &&
                !isCurrentUserOwnerOrManager();
    }

    private boolean isCurrentUserOwnerOrManager() {
        return group.isOwnerOrManager(UserManager.getInstance().getUserMe().getName());
    }

    /**
     * Under the member-info ban even a non-admin's own avatar opens nothing.
     */
    private void onRightAvatarClick(View view) {
        if (group.isForbiddenCheckMemInfo() && !group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
            Log.w("GroupChatActivity", "is not owner or manager and forbidden check my info");
            return;
        }
        AkeyChatUtils.startUserInfoActivity(this, ((User) view.getTag(-835572091)).getJID(), 1, group.getSimpleName());
    }

    /**
     * Only messages in "error" status are resent, and only after ensureGroupJoined succeeds. With
     * owner-only voice, only the account equal to group.getOwner may resend, and in audio-only
     * mode only audio. Without it, audio-only allows only audio and otherwise anything is resent.
     * Example: a manager's failed text in an owner-only-voice group gets the banned-mode toast.
     */
    private void onSentFailedClick(View view) {
        final ChatMessage tgt = (ChatMessage) view.getTag();
        if (tgt.getStatus().equals("error")) {
            Log.i("GroupChatActivity", "group get with :" + tgt.getWith());
            Log.i("GroupChatActivity", "group  :" + group.getNickName());
            Log.i("GroupChatActivity", "group isJoin before:" + group.isJoined());
            if (!ensureGroupJoined()) {
                showToast(StringRes.send_file_failure);
                return;
            }
            Log.i("GroupChatActivity", "group isJoin after:" + group.isJoined());
            if (group.isOnlyOwnerVoice()) {
                if (group.isOnlyAudio()) {
                    if (AppConfigManager.getInstance().getUsername().equals(group.getOwner())) {
                        if (!"audio".equals(tgt.getType())) {
                            getIBaseActivity().showToast(StringRes.group_audio_select_mode_resend);
                        } else {
                            resendMessage(tgt);
                        }
                    } else {
                        getIBaseActivity().showToast(StringRes.group_banned_select_mode);
                    }
                } else {
                    if (AppConfigManager.getInstance().getUsername().equals(group.getOwner())) {
                        resendMessage(tgt);
                    } else {
                        getIBaseActivity().showToast(StringRes.group_banned_select_mode);
                    }
                }
            } else {
                if (group.isOnlyAudio()) {
                    if (!"audio".equals(tgt.getType())) {
                        getIBaseActivity().showToast(StringRes.group_audio_select_mode_resend);
                    } else {
                        resendMessage(tgt);
                    }
                } else {
                    resendMessage(tgt);
                }
            }
        }
    }

    /**
     * Rebuilds the tool grid's item list. Video calls need MCU support, visible member info and
     * the server check. Audio calls need visible member info and either no server config or an
     * audio MCU, and are then dropped for non-MUC groups or when the app disallows MUC audio. Vote
     * and review, sign-in and card items follow group settings; cards are also allowed for owners
     * and managers.
     */
    private void refreshOperationGrid() {
        ChatUtilGridView op_grid_view = findViewById(ViewIds.ll_add_operation);
        op_grid_view.setGroup(true);//为群类型
        op_grid_view.prepare(getIBaseActivity(), getName(), chatType, AppConfigManager.getInstance().isSupportFileSend());
        op_grid_view.setChatAllowRedPacket(true);
        ArrayList<Integer> items = new ArrayList<Integer>();

        if (VoIpManager.getInstance().isSupportVideoMcu() && !shouldHideMemberInfo()&&VoIpManager.getInstance().isThreeTeeVideoServer()) {
            items.add(ChatUtilGridView.OP_VIDEO_CALL);
        }
        if (!shouldHideMemberInfo()) {
            Server server = AppConfigManager.getInstance().getServer();
            if (server != null) {
                if (server.isAudioMcu()) {
                    items.add(ChatUtilGridView.OP_AUDIO_CALL);
                }
            } else {
                items.add(ChatUtilGridView.OP_AUDIO_CALL);
            }
        }

        // Grouped as (group not null and not MUC) or (MUC audio disallowed), so the second
        // condition alone removes the audio item.
        if (group != null && !group.isGroupMuc() || !AppConfigManager.getInstance().isCanMucAudio()) {
            items.remove(Integer.valueOf(ChatUtilGridView.OP_AUDIO_CALL));
        }

        if (group.getAllowMembersVote()) {
            items.add(ChatUtilGridView.OP_GROUP_VOTE);
            items.add(ChatUtilGridView.OP_GROUP_REVIEW);
        }
        if (group.isOpenOfSign()) {
            items.add(ChatUtilGridView.OP_GROUP_SIGN);
        }
        if (group.isAllowSendCard() || isCurrentUserOwnerOrManager()) {
            items.add(ChatUtilGridView.OP_SEND_CARD);
        }
        op_grid_view.refreshOP(items);
    }

    @Override
    protected String getName() {
        // Returns the group's simple name, the key GroupManager uses for lookups, while getWith
        // returns the full name used for sessions, drafts and broadcasts; both return null without
        // a group.
        if (group == null) {
            Log.e("GroupChatActivity", "mGroup is null \uff01");
            return null;
        }
        return group.getSimpleName();
    }

    @Override
    protected String getWith() {
        if (group == null) {
            Log.e("GroupChatActivity", "mGroup is null \uff01");
            return null;
        }
        return group.getName();
    }

    /**
     * A receipt opens only while the message is not fully read and is not being destroyed.
     */
    private boolean canShowReceipt(ChatMessage message) {

        return !message.getReadStatus().equals("read") &&
                !message.getStatus().equals("on_destroy");
    }

    /**
     * The message is put into MessageManager's temporary store so the receipt screen can fetch it
     * by unique id. Starts within 1000 ms of lastClickTime are dropped, a window shared with burn
     * taps.
     */
    private void onReceiptClick(View view) {
        final ChatMessage tgt = (ChatMessage) view.getTag();
        if (canShowReceipt(tgt)) {
            Intent it = new Intent(context, GroupReceiptDetailsActivity.class);
            MessageManager.addOneMsgIntoTmp(tgt);
            it.putExtra("message.im.key", tgt.getUniqueId());
            it.putExtra("aim_group", getWith());
            if (System.currentTimeMillis() - lastClickTime > 1000) {
                lastClickTime = System.currentTimeMillis();
                startActivity(it);
            }
        }
    }

    @Override
    protected void setTitleText(String mstatus) {
    }

    @Override
    public String getDisplayName() {
        if (group == null) {
            return "";
        }
        return group.getNickName();
    }

    @Override
    public void showPGDialog(String title, String msgTxt) {
        getIBaseActivity().showPGDialog(title, msgTxt);
    }

    @Override
    public void showToast(int error) {
        getIBaseActivity().showToast(error);
    }

    /**
     * 重新获得群对象，并且重新刷新操作区域
     */
    private void reloadGroup() {
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(getWith()));
        //refresh operation grid
        refreshOperationGrid();
    }

    /**
     * Finds the panel and attention views, applies the watermark when the feature is on, and
     * builds the presenter. The presenter is stored both as groupPresenter and as the shared
     * messagePresenter so base-class code reaches the same object; lastQuery is handed over to it.
     */
    private void initVariables() {
        initViews2();
        if (AppConfigManager.getInstance().isSupportGroupWatermark()) {
            refreshWatermark();
        }
        attentionImage = findViewById(ViewIds.blackboard_switch_img);
        emojiTitleView = (EmojiconTextView) findViewById(ViewIds.somebody_at_you);
        contentLayout = findViewById(ViewIds.rl_blackboard);
        closeBlackboardView = findViewById(ViewIds.iv_close_blackboard);
        if (group == null) {
            Log.w("GroupChatActivity", "group is null finish activity");
            finish();
            return;
        }
        groupPresenter = new GroupMessagePresenter(this, this, getIBaseActivity(), group);
        messagePresenter = groupPresenter;
        groupPresenter.lastQuery = lastQuery;
    }

    /**
     * Runs after initVariables. It wires the chat view, toggles, header buttons and send button,
     * then restores any draft, attaches the @ watcher and finally loads messages. The "watch" and
     * attention filters come from the intent before reloadChatMessages applies them.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initData() {
        initChatView();
        String text = chatInput.getText().toString();
        chatInput.setSelection(text.length(), text.length());
        chatInput.setText(text);
        bindBurnModeButtons(burnIcon, burnImage);
        bindOnlyReadToggle(onlyReadIcon);
        attentionImage.setVisibility(View.VISIBLE);
        // Clicks are delayed 200 ms, which moves them off the main thread, hence observeOn. An
        // empty draftText switches attention mode on and "attention" switches it off; other values
        // leave it unchanged. The input bar and message list are reloaded either way.
        RxView.clicks(attentionImage).delay(200, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Object>() {
            @Override
            public void onNext(Object o) {
                if ("".equals(draftText)) {
                    setAttentionSelected(true);
                    getIBaseActivity().showToast(getResources().getString(StringRes.attention_msg_mode));
                } else if ("attention".equals(draftText)) {
                    setAttentionSelected(false);
                    getIBaseActivity().showToast(getResources().getString(StringRes.general_msg_mode));
                }
                //刷新输入框区域
                boolean isOwnerOrManager = group.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
                boolean isOwner = group.isOwner(AppConfigManager.getInstance().getUsername());
                chatController.refreshInputBar(buildInputFlags(), isOwnerOrManager, isOwner);
                reloadChatMessages();

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }
        });
        attachManageImg.setVisibility(View.VISIBLE);
        attachManageImg.setOnClickListener(this::onMoreClick);
        akeyIcon.setOnClickListener(this::onAkeyIconClick);
        statusText.setOnClickListener(this::onBackClick);
        iconView.setOnClickListener(this::onIconClick);
        findViewById(ViewIds.chat_voice_btn).setOnClickListener(voiceClickListener);
        bindButtonListeners();
        closeBlackboardView.setOnClickListener(this::onCloseBlackboardClick);
        // Sending is refused outside security mode and for empty or sensitive text. Attention
        // sends and sends starting with '@' are logged as app actions. The text is then sent in
        // chunks of at most contentSizeLimit characters, each quoting the message held by tagView
        // when there is one.
        sendButton.setOnClickListener(new View.OnClickListener() {// 发送按钮

            @Override
            public void onClick(View v) {
                if (!AKeyManager.isSecurity()) {
                    Log.w("GroupChatActivity", "normal mode ,forbidden send msg");
                    getIBaseActivity().showToast(getString(StringRes.no_sec_mode_forbidden_send_msg));
                    return;
                }
                String content = AkeyChatUtils.checkTextBeforeSend(chatInput.getText().toString());
                Log.debug("GroupChatActivity", "send nessage is " + content);
                if (!TextUtils.isEmpty(content)) {
                    try {
                        if (AppConfigManager.getInstance().checkSensitive(content)) {
                            getIBaseActivity().showToast(StringRes.lng_sensitive_text_fobid_send_info);
                            return;
                        }
                        hasPendingSend = true;
                        String oldAttMode = draftText;
                        if ("attention".equals(oldAttMode)) {
                            AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_70, "", 0);
                        }
                        if (content != null && content.startsWith("@")) {
                            AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_71, "", 0);
                        }
                        // Each pass sends one chunk and keeps the rest in content; hasPendingSend
                        // turns false once the remainder fits in one message.
                        while (hasPendingSend) {
                            ChatMessage quoteMsg = null;
                            if (tagView.getTag() != null) {
                                quoteMsg = (ChatMessage) tagView.getTag();
                            }
                            // 超长文本分段发送，避免把表情的代理对拆开
                            if (content.length() > AppConfigManager.getInstance().contentSizeLimit()) {
                                // When string2Asii of the chunk's last four characters returns 4
                                // and the final character is one of the two listed high
                                // surrogates, the cut moves back one character so the pair stays
                                // whole; otherwise the cut is at the limit. Any other value cuts
                                // at limit - 4 + value; example: limit 1000 and value 2 give a
                                // 998-character chunk.
                                int asii = StringUtils.string2Asii((content.substring(AppConfigManager.getInstance().contentSizeLimit() - 4, AppConfigManager.getInstance().contentSizeLimit())));
                                if (asii == 4) {
                                    String hex = StringUtils.string2Unicode(content.substring(AppConfigManager.getInstance().contentSizeLimit() - 1, AppConfigManager.getInstance().contentSizeLimit()));
                                    if ("d83d".equals(hex) || "d83c".equals(hex)) {
                                        if (quoteMsg != null) {
                                            sendTextMessage(content.substring(0, AppConfigManager.getInstance().contentSizeLimit() - 1), quoteMsg, burnMode, true, oldAttMode);
                                            content = content.substring(AppConfigManager.getInstance().contentSizeLimit() - 1, content.length());
                                        } else {
                                            sendPlainTextMessage(content.substring(0, AppConfigManager.getInstance().contentSizeLimit() - 1), burnMode, true, oldAttMode);
                                            content = content.substring(AppConfigManager.getInstance().contentSizeLimit() - 1, content.length());
                                        }
                                    } else {
                                        if (quoteMsg != null) {
                                            sendTextMessage(content.substring(0, AppConfigManager.getInstance().contentSizeLimit()), quoteMsg, burnMode, true, oldAttMode);
                                            content = content.substring(AppConfigManager.getInstance().contentSizeLimit(), content.length());
                                        } else {
                                            sendPlainTextMessage(content.substring(0, AppConfigManager.getInstance().contentSizeLimit()), burnMode, true, oldAttMode);
                                            content = content.substring(AppConfigManager.getInstance().contentSizeLimit(), content.length());
                                        }
                                    }
                                } else {
                                    if (quoteMsg != null) {
                                        sendTextMessage(content.substring(0, AppConfigManager.getInstance().contentSizeLimit() - 4 + asii), quoteMsg, burnMode, true, oldAttMode);
                                        content = content.substring(AppConfigManager.getInstance().contentSizeLimit() - 4 + asii, content.length());
                                    } else {
                                        sendPlainTextMessage(content.substring(0, AppConfigManager.getInstance().contentSizeLimit() - 4 + asii), burnMode, true, oldAttMode);
                                        content = content.substring(AppConfigManager.getInstance().contentSizeLimit() - 4 + asii, content.length());
                                    }
                                }

                                // In antiShot burn mode only the first chunk is sent, with a toast
                                // about the length limit; the rest is dropped from the loop.
                                if ("antiShot".equals(burnMode)) {
                                    getIBaseActivity().showToast(StringRes.noshot_limit4words);
                                    hasPendingSend = false;
                                }
                            } else {//不大于相应的字符串长度
                                hasPendingSend = false;
                                String finalContent = content;
                                if (quoteMsg != null) {
                                    sendTextMessage(finalContent, quoteMsg, burnMode, true, oldAttMode);
                                } else {
                                    sendPlainTextMessage(finalContent, burnMode, true, oldAttMode);
                                }
                            }
                        }

                        // After a full send the input and all three saved draft maps for this chat
                        // are cleared, and an open quote bar is closed.
                        chatInput.setText("");
                        TempSaveMessage.getInstance().getTempSaveMapList().remove(getWith());
                        TempSaveMessage.getInstance().getTempSaveForBurnList().remove(getWith());
                        TempSaveMessage.getInstance().getTempSaveForAtMessageUserList().remove(getWith());
                        if (tagView.getTag() != null) {
                            setMessageVisible(false, null);
                        }

                    } catch (Exception e) {
                        getIBaseActivity().showToast(getResources().getString(StringRes.send_message_failure));
                        e.printStackTrace();
                        chatInput.setText(content);
                        if (tagView.getTag() != null) {
                            setMessageVisible(false, null);
                        }
                    }
                } else {
                    getIBaseActivity().showToast(getString(StringRes.can_not_send_empty));
                }
            }
        });
        //更新操作区域
        refreshOperationGrid();


        refreshHeaderView();

        pendingUniqueId = getIntent().getStringExtra("watch_sb_msg_key");
        attentionState = getIntent().getStringExtra("watch_special_attention_key");

        //加载之前保存过的草稿
        CharSequence draft = TempSaveMessage.getInstance().getTempSaveMapList().get(getWith());
        // A saved draft restores the text with the cursor at its end, the burn mode and the @ user
        // list; missing burn or @ entries are removed from their maps.
        if (draft != null) {
            chatInput.setText(draft);
            chatInput.setSelection(draft.length(), draft.length());
            String draftBurnMode = TempSaveMessage.getInstance().getTempSaveForBurnList().get(getWith());
            if (draftBurnMode != null) {
                burnMode = draftBurnMode;
                setSwitchImg();
            } else {
                TempSaveMessage.getInstance().getTempSaveForBurnList().remove(getWith());
            }
            List<User> draftAtUsers = TempSaveMessage.getInstance().getTempSaveForAtMessageUserList().get(getWith());
            if (draftAtUsers != null) {
                atUserList = (ArrayList<User>) draftAtUsers;
            } else {
                TempSaveMessage.getInstance().getTempSaveForAtMessageUserList().remove(getWith());
            }
        } else {
            TempSaveMessage.getInstance().getTempSaveMapList().remove(getWith());
        }

        initChatHelper();
        //添加@用户的监听器
        chatInput.addTextChangedListener(atTextWatcher);
        //implement fast down
        bindFastDownListener();

        initTopic();

        reloadChatMessages();
        chatController.handleSecondLineToolIcon("group");
    }

    @Override
    public void inflateAdapter(List<ChatMessageItem> msgs) {
        // The first call creates the adapter and binds every click listener. Later calls refresh
        // the list. Each call jumps to the bottom.
        if (chatAdapter == null) {
            // The assignment inside the argument runs before bindListViewAdapter, so chatAdapter
            // already refers to the new adapter while listeners are bound.
            bindListViewAdapter(chatAdapter = new MessageListAdapter(this.getIBaseActivity(), msgs, "group", group, messageList));
            Log.i("GroupChatActivity", "bind list and mAdapter,count:" + chatAdapter.getItemCount());
        } else {
            Log.i("GroupChatActivity", "mAdapter is not null notify:" + chatAdapter.getItemCount());
            chatAdapter.notifyDataSetChanged();// 消息列表变更
        }
        ((LinearLayoutManager) messageList.getLayoutManager()).scrollToPositionWithOffset(chatAdapter.getItemCount() - 1, 0);//跳转到底部
    }

    @Override
    public void inflateTitle() {
        if (group != null) {
            GlideImageManager.getInstance().displayGroupAvatar(group, iconView);
            // 群名若大于12个字符，截取前10个字符+...
            String muCname = group.getNickName();
            if (muCname != null && muCname.length() > 12) {
                muCname = muCname.substring(0, 10) + "...";
            }
            nameText.setText(muCname);
        }
    }

    @Override
    public boolean isBlackBord() {
        return "attention".equals(draftText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            chatController.hideFaceView();
            chatController.hideVoiceView();
            chatController.hideAddMoreView();
            ChatMessage quoteMsg = null;
            if (tagView.getTag() != null) {
                quoteMsg = (ChatMessage) tagView.getTag();
            }
            switch (requestCode) {
                case 20:
                    AkeyChatUtils.handleSelectUsers(getIBaseActivity(), data, selectedUsers);//获取传递过来的用户列表
                    break;
                case 23:
                    ArrayList<String> jids = data.getStringArrayListExtra("aim_user_list");
                    // An empty pick only clears atSelecting, leaving the typed '@' in place.
                    if (jids.size() == 0) {
                        Log.w("GroupChatActivity", "select user count is 0");
                        atSelecting = false;
                        break;
                    }
                    int index = removeAtCharBeforeCursor();
                    int position = index - 1;
                    for (int i = 0; i < jids.size(); i++) {
                        String jid = jids.get(i);
                        int count = insertAtMention(jid, false, null, true, false, position);
                        if (count < 0) {
                            break;
                        }
                        position += count;
                    }

                    atSelecting = false;
                    break;
            }

        } else {
            //For @
            switch (requestCode) {
                case 23:
                    atSelecting = false;
                    break;
            }
        }
    }

    private int insertAtMention(String jid, boolean removeLast, User u, boolean active, boolean space, int start) {
        GroupUser gu = group.getMemberByJID(jid);
        User finalUser = removeLast ? u : group.getUserByJid(jid);
        if (finalUser != null) {
            StringBuilder sb = new StringBuilder();
            if (removeLast) {
                sb.append("@");
            }
            if (active) {
                sb.append("@");
            }
            if (space) {
                sb.append(" ");
            }
            if (gu != null && !TextUtils.isEmpty(gu.getmNickname())) {
                sb.append(gu.getmNickname());
            } else {
                sb.append(finalUser.getNickName());
            }
            sb.append(' ');
            String nickName = sb.toString();
            if (nickName.length() >= AppConfigManager.getInstance().contentSizeLimit() * 5) {
                Log.w("GroupChatActivity", "too much content,at cancel");
                return -2;
            }
            if (atUserList == null) {
                atUserList = new ArrayList<User>();
            }
            insertAtSpan(finalUser, nickName, start);
            addAtUser(finalUser);
            return sb.length();
        } else {
            Log.w("GroupChatActivity", "cant find user in contacters");
        }
        return -3;
    }


    /**
     * Hides the pinned panel; the group @ notification for the sender is cleared only when the
     * body view carries a ChatMessage tag.
     */
    @Override
    public void clearAtMessageHint() {
        contentLayout.setVisibility(View.GONE);
        ChatMessage m = (ChatMessage) emojiTitleView.getTag();
        if (m != null) {
            NoticeManager.getInstance().clearGroupAtMessageNotify(group.getName(), m.getFrom().split("@")[0]);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged and the screen closes, so a broken group never
        // shows a half-built chat.
        try {
            super.onCreate(savedInstanceState);
            setContentView(LayoutRes.chat);
            init();
        } catch (Exception e) {
            Log.i("GroupChatActivity", "GroupChatActivity onCreate");
            AkeyChatUtils.logException(e);
            finish();
        }
    }

    private void init() {
        initVariables();
        initData();
    }

    /**
     * Resets audio routing and hides the keyboard. unregisterReceiver throws if onResume never
     * registered the receiver, for example when it closed the screen early, and the catch absorbs
     * that. super.onDestroy always runs from the finally block.
     */
    @Override
    public void onDestroy() {
        try {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            if (inputMethodManager != null) {
                Log.d("GroupChatActivity", "hide soft input in mimm is not null");
                inputMethodManager.hideSoftInputFromWindow(chatInput.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }

            destroyed = true;
            unregisterReceiver(groupChangeReceiver);
            if (atMessageObserver != null) {
                atMessageObserver.dispose();
                atMessageObserver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.onDestroy();
        }
    }

    private boolean isModeChanged() {
        // True when owner-only voice, audio-only or the current user's speaking ban differs from
        // the snapshot.
        return this.lastOnlyOwnerVoice != group.isOnlyOwnerVoice() ||
                this.lastOnlyAudio != group.isOnlyAudio() ||
                this.lastMemberBanSpeak != group.isMemberBanSpeak(AppConfigManager.getInstance().getUsername());
    }

    /**
     * Stores the new snapshot, stops recording for members who are not owner or manager, and
     * rebuilds the input bar from buildInputFlags. Nothing happens when the three mode flags are
     * unchanged.
     */
    public void refreshMode() {
        Log.d("GroupChatActivity", "refresh banned :" + group.isOnlyOwnerVoice() + " audio :" + group.isOnlyAudio()
                + ",group name is " + group.getName());
        if (!isModeChanged()) {
            Log.w("GroupChatActivity", "mode is not changed");
            return;
        }
        lastOnlyOwnerVoice = group.isOnlyOwnerVoice();
        lastOnlyAudio = group.isOnlyAudio();
        lastMemberBanSpeak = group.isMemberBanSpeak(AppConfigManager.getInstance().getUsername());
        Log.i("GroupChatActivity", "status_banned is " + lastOnlyOwnerVoice + ",status_audio is " + lastOnlyAudio
                + ",statusBanMe is " + lastMemberBanSpeak);
        int flags = buildInputFlags();
        boolean bIsOwnerOrManager = group.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
        boolean isOwner = group.isOwner(AppConfigManager.getInstance().getUsername());
        if (!bIsOwnerOrManager) {
            try {
                stopRecording(false, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        chatController.refreshInputBar(flags, bIsOwnerOrManager, isOwner);
    }

    @Override
    public void refreshTitle() {
        // Inside a topic the title is left alone.
        if (currentTopic != null) {
            return;
        }
        refreshWatchTitle();
    }

    /**
     * Updates the title counters. The member count in brackets is shown only outside a topic and
     * only to owners or managers or when the app allows public room counts. Example: 37 members
     * show "(37)".
     */
    @Override
    protected void initListeners() {
        boolean inTopic = currentTopic != null;
        boolean hideCount = !((isCurrentUserOwnerOrManager()
                || AppConfigManager.getInstance().isPublicDisplayMucroomCount()) && !inTopic);
        countText.setVisibility(View.VISIBLE);
        if (hideCount) {
            memberCountText.setVisibility(View.GONE);
        } else {
            memberCountText.setVisibility(View.VISIBLE);
            memberCountText.setText("(" + group.getMemberMap().size() + ")");
        }
        countText.setText(buildTitleText(getString(StringRes.chat_set_6)));
    }

    /**
     * Runs on an EventBus background thread; refreshChatListSafely moves the adapter refresh to
     * the UI thread. Only updates about members of this group trigger it.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(UserUpdateEvent cle) {
        if (group != null && group.getMemberByName(cle.user.getName()) != null) {
            refreshChatListSafely();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshBanSpeakEvent event) {
        Log.i("GroupChatActivity", "receive RefreshBanSpeakEvent");
        refreshMode();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupMessageRefreshEvent event) {
        if (group == null || event == null) {
            return;
        }
        int type = event.getmEventType();
        // Event types 1, 2 and 3 for this group close the screen, as the log text says for being
        // removed or leaving.
        boolean bNeedEdit = group.getSimpleName().equals(event.getmGroupSimpleName()) &&
                (1 == type || 3 == type || 2 == type);
        if (bNeedEdit) {
            Log.w("GroupChatActivity", "be kicked or exit it finish activity");
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupInfoChangedEvent event) {
        // Input mode is rechecked only while attention mode is selected; the input bar and avatar
        // refresh for any change to this group, and the header and counters refresh for every
        // event.
        if (event.group != null && group.getSimpleName().equals(event.group.getSimpleName())) {
            if ("attention".equals(draftText)) {
                refreshMode();
            }
        }
        if (event.group != null && group.getSimpleName().equals(event.group.getSimpleName())) {
            //刷新输入框
            chatController.refreshInputBar(buildInputFlags(),
                    group.isOwnerOrManager(AppConfigManager.getInstance().getUsername()),
                    group.isOwner(AppConfigManager.getInstance().getUsername()));
            GlideImageManager.getInstance().displayGroupAvatar(group, iconView);
        }
        refreshHeaderView();
        initListeners();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupMemberEvent customEvent) {
        if (group != null && customEvent != null && group.getSimpleName().equals(customEvent.groupSimpleName)) {
            String mUserName = AppConfigManager.getInstance().getUsername();
            // The mode is rechecked only when someone else acted on the current user; the group is
            // reloaded for every member event, including other groups'.
            if (!customEvent.operator.equals(mUserName) && customEvent.target.equals(mUserName)) {
                //刷新输入框
                refreshMode();
            }
            initListeners();
        }
        reloadGroup();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupMessageChangedEvent event) {
        if (group != null && group.getSimpleName().equals(event.groupSimpleName)) {
            // Event for another group or before the adapter exists is ignored.
            RecyclerView.Adapter adapter = chatAdapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RoleChangedEvent event) {
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * 收到 modify result event
     *
     * @param event --- event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ModifyResultEvent event) {
        if ("success".equals(event.result)) {
            refreshMode();
        }
    }

    /**
     * 收到 at message read event
     *
     * @param event --- event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AtMessageReadEvent event) {
        if (event == null) {
            Log.w("GroupChatActivity", "empty event");
            return;
        }
        String sessionId = event.sessionId;
        long seqNo = event.seqNo;
        AKSessionBean akb = SessionManager.getInstance().getAKSessionBySessionId(sessionId);
        if (akb == null) {
            Log.w("GroupChatActivity", "akb is null do not handle it");
            return;
        }
        // Acts only while the pinned panel is showing a ChatMessage from the same chat with the
        // same sequence number; then the presenter looks for the next @ message to pin.
        if (closeBlackboardView == null || closeBlackboardView.getVisibility() == View.GONE) {
            return;
        }
        Object tag = closeBlackboardView.getTag();
        if (tag instanceof ChatMessage) {
            ChatMessage message = (ChatMessage) tag;
            if (!message.getWith().equals(akb.getWith())) {
                return;
            }
            if (message.getmSeqNO() == seqNo) {
                groupPresenter.checkAtMessage(Boolean.FALSE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AttentionMessageEvent event) {
        if (event == null) {
            Log.w("GroupChatActivity", "empty event");
            return;
        }
        String with = event.with;
        long seqNo = event.seqNo;
        boolean isModifyAttention = event.attention;
        // Events for other chats are ignored; the presenter updates the matching message by
        // sequence number.
        if (!getWith().equals(with)) {
            Log.w("GroupChatActivity", "akb is null do not handle it");
            return;
        }
        groupPresenter.modifyAttentionMsg(seqNo, with, isModifyAttention);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WatermarkChangedEvent event) {
        refreshWatermark();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupMemberCountEvent event) {
        initListeners();
    }

    /**
     * 群用户被移除事件,所以次处的逻辑是---如果是自己,则需要finish当前的群聊,否则,刷新显示就可以
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupMemberRemovedEvent event) {
        String name = event.getmName();
        String groupName = event.getmGroupSimpleName();
        if (group != null && name != null && groupName != null &&
                groupName.equals(group.getSimpleName())) {
            // Removal of the current user closes the chat; removal of anyone else just redraws the
            // list.
            if (AppConfigManager.getInstance().getUsername().equals(name)) {
                Log.w("GroupChatActivity", "kicked me finish current chat activity");
                finish();
            } else {
                notifyDataChanged();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ResultHintEvent event) {
        String tip = event.getmResultHintConet();
        String ifrom = event.getComes();
        String from = "GroupChatActivity";
        // Only hints addressed to this activity's tag are shown.
        if (tip != null && from.equals(ifrom)) {
            getIBaseActivity().showToast(tip);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ToolbarRefreshEvent event) {
        initListeners();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupForbiddenCheckMemberInfoEvent event) {
        refreshOperationGrid();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OperationRefreshEvent event) {
        refreshOperationGrid();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ToggleState event) {
        // Same as reloadGroup: re-fetches the group by name and rebuilds the tool grid.
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(getWith()));
        //refresh operation grid
        refreshOperationGrid();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupForbiddenBurnEvent event) {
        // Compares object identity, so only the exact group instance this screen holds matches.
        if (group == event.getG()) {
            refreshHeaderView();
        }
    }

    /**
     * 接收移除消息的通知
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageRemovedEvent event) {
        if (event.message == null) {
            return;
        }
        // Closes the quote bar when the quoted message was removed.
        if (tagView.getTag() != null) {
            ChatMessage chatMessage = (ChatMessage) tagView.getTag();
            if (event.message.getUniqueId().equals(chatMessage.getUniqueId())) {
                setMessageVisible(false, null);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionDeleteEvent event) {
        String with = event.with;
        // Acts only when this chat's session is gone: with refresh set the presenter reloads,
        // otherwise the screen closes.
        if (getWith().equals(with) && SessionManager.getInstance().getAKSession(getWith()) == null) {
            if (event.refresh) {
                CallMessageHandler presenter = this.messagePresenter;
                if (presenter != null) {
                    presenter.handleRefreshEvent(new SessionRefreshEvent(null, false));
                }
            } else {
                finish();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OperationResultEvent event) {

        if ("GroupChatActivity".equals(event.getComes()) && event.hint != null) {
            getIBaseActivity().showToast(event.hint);
        }

        // After a successful attention-list change while the attention filter is on, an empty list
        // turns the filter off. The watched member is dropped and messages reload.
        if ("success".equals(event.status) && "spec_attn_on".equals(attentionState)) {
            JSONArray attentionList = group.getmAttentionList();
            if (attentionList == null || attentionList.size() == 0) {
                attentionState = "spec_attn_off";
            }
            pendingUniqueId = null;
            reloadChatMessages();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionRemoteDestroyEvent event) {
        messagePresenter.handleSessionRemoteDestroy(event);
        String groupName = event.groupSimpleName;
        if (group != null && groupName != null && group.getSimpleName().equals(groupName)) {
            clearAtMessageHint();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ComposedGroupAvatarEvent event) {
        if (event.getG() == group) {
            GlideImageManager.getInstance().displayGroupAvatar(group, iconView);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageRemoveEvent event) {
        ChatMessage chatMessage = event.getChatMessage();
        messagePresenter.removeMessage(chatMessage);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DescriptionHolder event) {
        getIBaseActivity().showAlertDialog(event.getDes(), getString(StringRes.know), this::dismissNoticeDialog, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupUpdateEvent event) {
        reloadGroup();
    }

    private void dismissNoticeDialog(View view) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Filters are pushed to the presenter before loading, so the reload reflects the current
     * attention and watch settings; the list then jumps to the bottom.
     */
    protected void reloadChatMessages() {
        Log.i("GroupChatActivity", "new message action refresh message list in g-chat,att:" + draftText);
        if (group != null) {
            applyAttentionSwitch(attentionState);
            applyWatchSomebody(pendingUniqueId);
            refreshWatchTitle();
            messagePresenter.loadMessageFromDatabase(true, true);
            groupPresenter.jumpToMessageListBottom();
        } else {
            Log.w("GroupChatActivity", "error status,do not refresh");
        }
    }

    protected void refreshTopMessages(boolean force) {
        // The force argument is not consulted; the pooled messages are shown and the presenter
        // rechecks which @ message to pin.
        messagePresenter.displayAllMessageInPool();
        Log.i("TOP MESSAGE", "b refresh");
        groupPresenter.checkAtMessage(Boolean.TRUE);
    }

    private void applyAttentionSwitch(String attentionState) {
        ((GroupMessagePresenter) messagePresenter).setmSpecialAttentionSwitch(attentionState);
    }

    protected void applyWatchSomebody(String uniqueId) {
        ((GroupMessagePresenter) messagePresenter).setOnlyWatchSomebody(uniqueId);
    }

    protected void refreshWatchTitle() {
        // A topic keeps its "#topic" title, as in refreshTitle.
        if (group == null || currentTopic != null) {
            return;
        }
        String title = "";
        // While watching one member the title reads "only check x msg" with that member's name; if
        // the member is gone the title is empty.
        if (isWatchingSomebody()) {
            if (group.getMemberByJID(pendingUniqueId) != null) {
                GroupUser gu = group.getMemberByJID(pendingUniqueId);
                if (gu != null) {
                    title = getString(StringRes.only_check_x_msg, gu.getDisplayName());
                }
            }
        } else {
            title = group.getNickName();
            // Same rule as inflateTitle: over 12 characters shows the first 10 plus "...".
            if (title != null && title.length() > 12) {
                title = title.substring(0, 10) + "...";
            }
        }
        nameText.setText(title);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupReceiptEvent event) {
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Back first leaves "watch one member" mode, reloading and pushing up the records, then leaves
     * the special-attention filter; only with neither active does the default back run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isWatchingSomebody()) {
            pendingUniqueId = null;
            applyWatchSomebody(null);
            refreshWatchTitle();
            messagePresenter.loadMessageFromDatabase(true);
            messagePresenter.pushUpChatRecord();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && TextUtils.equals("spec_attn_on", attentionState)) {
            attentionState = "spec_attn_off";
            reloadChatMessages();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops audio routing, the proximity sensor, playback and recording. A held record button is
     * stopped with its second flag true and released. A non-blank input is saved as a draft with
     * burn mode and @ users; a blank input removes any saved draft for this chat.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);//注销传感器
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (audioPlaying) {
            audioPlaying = false;
        }
        updateAKeyIcon();

        if (chatAdapter != null && !TextUtils.isEmpty(chatAdapter.getClickAudioMessageId())) {
            resetAudioState();
        }
        try {
            if (audioRecorder.isTouchDown()) {
                stopRecording(false, true);
                audioRecorder.setTouchDown(false);
            } else {
                stopRecording(false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AKApplication.setsCurrentChatUser(null);
        CharSequence cs = chatInput.getText();
        if (!cs.toString().trim().isEmpty()) {
            TempSaveMessage.getInstance().saveMessage(getWith(), cs, burnMode, atUserList, true);
        } else if (cs.toString().trim().isEmpty() && TempSaveMessage.getInstance().getTempSaveMapList().containsKey(getWith())) {
            TempSaveMessage.getInstance().removeList(getWith());
        } else if (cs.toString().trim().isEmpty() && TempSaveMessage.getInstance().getTempSaveForAtMessageUserList().containsKey(getWith())) {
            TempSaveMessage.getInstance().removeList(getWith());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen runs only while the group still exists; otherwise it closes.
        boolean groupExists = group != null && GroupManager.getInstance().groupExists(group.getName());
        boolean notExists = !groupExists;
        if (group != null && !notExists) {
            Log.d("GroupChatActivity", "mGroup changed :" + group.isPublicOfSign());
            // Sign-in is sent automatically when the group has both auto sign and sign-in enabled.
            if (group.isAutoOfSign() && group.isOpenOfSign()) {
                groupPresenter.autoSign();
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(ActionRes.GROUP_CHANGED_ACTION);
            // The receiver is registered on each resume and removed in onDestroy.
            registerReceiver(groupChangeReceiver, filter);

            refreshMode();
            updateAKeyIconVisibility();
            refreshWatchTitle();
            updateAKeyIcon();
            // Marks this group as the open chat; onPause resets it to null.
            AKApplication.setsCurrentChatUser(group.getName());
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);//注册传感器
            refreshChatListSafely();
            initChatView();
            return;
        }
        finish();
        Log.w("GroupChatActivity", "group is null?" + (group == null) + ",group doesn't exist:" + notExists);
    }

    /**
     * Safe to call from background threads such as the async user-update handler; before the
     * adapter exists it only logs.
     */
    private void refreshChatListSafely() {
        if (chatAdapter != null) {
            runOnUiThread(this::notifyAdapterChanged);
        } else {
            Log.w("GroupChatActivity", "error staus,give up refresh");
        }

    }

    private void notifyAdapterChanged() {
        chatAdapter.notifyDataSetChanged();
    }

    void refreshWatermark() {
        // Draws the watermark background when the group watermark feature is on, else a plain
        // colour.
        if (AppConfigManager.getInstance().isSupportGroupWatermark()) {
            loadWatermarkBackground();
        } else {
            setPlainBackground();
        }
    }

    @Override
    public void updateUIAttentionAfterModifiedIt(int position) {
        chatAdapter.notifyItemRangeChanged(position, 1);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (inputMethodManager != null && chatInput != null) {
            inputMethodManager.hideSoftInputFromWindow(chatInput.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Dispatches the chosen popup item by its op type; -1 does nothing, and the popup is closed
     * first. Type 0 quotes the message for a reply and opens the keyboard, and type 21 quotes it
     * through the AI flag without the keyboard; both are refused for members who are not owner or
     * manager under owner-only voice.
     */
    @Override
    protected void onMessageLongClick(ChatMessage cm, MsgLongClickMenuItem item, View v) {
        int type = item.getmOpType();
        Log.i("GroupChatActivity", "getmOpType is " + type);
        if (type == -1) {
            return;
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
        }


        String from = "";
        if (type == 0) {
            if (group.isOnlyOwnerVoice() && !group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
                Log.i("GroupChatActivity", "reply msg,but only owner voice");
                return;
            }
            messagePresenter.jumpToMessageListBottom();
            if (group.getMemberByJID(cm.getFrom()) != null) {
                GroupUser gu = group.getMemberByJID(cm.getFrom());
                if (gu != null) {
                    from = gu.getDisplayName();
                }
            }
            showMessageWithAiReply(cm, from, false);
            chatInput.requestFocus();
            inputMethodManager.showSoftInput(chatInput, 0);
        } else if (21 == type) {
            if (group.isOnlyOwnerVoice() && !group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
                Log.i("GroupChatActivity", "reply msg,but only owner voice");
                return;
            }
            messagePresenter.jumpToMessageListBottom();
            if (group.getMemberByJID(cm.getFrom()) != null) {
                GroupUser gu = group.getMemberByJID(cm.getFrom());
                if (gu != null) {
                    from = gu.getDisplayName();
                }
            }
            showMessageWithAiReply(cm, from, true);
        } else if (2 == type) {
            copyToClipboard(cm.getContent());
        } else if (5 == type) {
            forwardMessage(cm, v.getTag());
        } else if (6 == type) {
            showDeleteMessageDialog(cm);
        } else if (19 == type || 7 == type) {
            Log.d("GroupChatActivity", "destroy,hide message id " + cm.getUniqueId());
            long timeDiff = DateUtils.getRightTime() - Long.parseLong(cm.getTimestamp());
            if (19 == type && timeDiff > 5 * 60 * 1000) {
                getIBaseActivity().showToast(getString(StringRes.five_withdraw_hint));
                return;
            }
            destroyRemoteMessage(cm);
            if (19 == type) {
                getIBaseActivity().showAlertDialog(getString(StringRes.withdraw_alart_content),
                        dialogView -> onWithdrawDialogClick(cm, dialogView));
            }
        } else if (20 == type) {
            String attachInfo = cm.getAttachment() != null ? cm.getAttachment().dumps(true) : "";
            getIBaseActivity().showAlertDialog(cm.getUniqueId() + " " + cm.getMsgStorage() + attachInfo,
                    this::dismissInfoDialog);
        } else if (1 == type) {
            Log.i("GroupChatActivity", "translate general msg to attention msg");
            // The second argument is whether the item text equals the cancel-attention string.
            modifyAttention((ChatMessage) v.getTag(), item.getContent().equals(getString(StringRes.cancel_atten_msg)));
        } else if (8 == type) {
            Log.i("GroupChatActivity", "only sb  msg");
            // Shows only this sender's messages; the attention filter is turned off first so the
            // two filters do not combine.
            pendingUniqueId = cm.getFrom();
            attentionState = "spec_attn_off";
            reloadChatMessages();
        } else if (9 == type) {
            Log.i("GroupChatActivity", "special attention");
            if (getString(StringRes.add_attention_list).equals(item.getContent())) {
                GroupManager.getInstance().addGroupMemebrIntoSpecialAttentionList(group, cm.getFrom().split("@")[0], "GroupChatActivity");
            } else if (getString(StringRes.cancel_attention_list).equals(item.getContent())) {
                GroupManager.getInstance().cancelGroupMemebrIntoSpecialAttentionList(group, cm.getFrom().split("@")[0], "GroupChatActivity");
            }
        } else if (10 == type) {
            Log.i("GroupChatActivity", "save as");
            // Saving needs a usable attachment. Without write permission the user is asked, using
            // media permissions on API 33 and above and storage permissions below, and the file is
            // saved only if granted.
            if (!messagePresenter.beforeOpCheckMessageAttach(cm, true)) {
                return;
            }
            if (!AkeyChatUtils.judgeThePermission("android.permission.WRITE_EXTERNAL_STORAGE")) {

                if (AkeyChatUtils.handlePermissionDenied(getIBaseActivity(),
                        getString(StringRes.boxtalk_request_store, AKApplication.getAppName()),
                        "android.permission.WRITE_EXTERNAL_STORAGE", true)) {

                    RxPermissions rxPermissions = getIBaseActivity().getRxPermissions();
                    Observable<Boolean> obs;
                    if (Build.VERSION.SDK_INT >= 33) {
                        obs = rxPermissions.request(
                                "android.permission.READ_MEDIA_IMAGES",
                                "android.permission.READ_MEDIA_VIDEO",
                                "android.permission.READ_MEDIA_AUDIO"
                        );
                    } else {
                        obs = rxPermissions.request("android.permission.READ_EXTERNAL_STORAGE",
                                "android.permission.WRITE_EXTERNAL_STORAGE");
                    }
                    obs.as(bindAutoDispose())
                            .subscribe(granted -> saveAttachmentIfGranted(cm, granted));
                }
            } else {
                AkeyChatUtils.saveAsMsgAttachment(cm);
            }
        } else if (11 == type) {
            if (group != null) {
                // Only current members can be removed; choosing one's own message opens the owner
                // dialog rather than the member dialog.
                String userJid = cm.getFrom().split("@")[0];
                GroupUser gu = group.getMemberByName(userJid);
                if (gu == null) {
                    getIBaseActivity().showToast(getString(StringRes.not_in_group));
                    return;
                }
                if (AppConfigManager.getInstance().getUsername().equals(userJid)) {
                    AkeyChatUtils.showKickOwnerDialog(gu, getIBaseActivity(), group.getName());
                } else {
                    AkeyChatUtils.showKickMemberDialog(gu, group, getIBaseActivity());
                }
            }
        } else if (15 == type) {
            String text = getQRCodeContent(cm);
            if (text == null) {
                Log.w("GroupChatActivity", "check failed");
            }
            AkeyChatUtils.recogniseQRCode(text, getIBaseActivity(), this);
        } else if (12 == type) {
            // Files must be downloaded and audio listened to before forwarding.
            if ("file".equals(cm.getType()) && !"download".equals(cm.getStatus())) {
                getIBaseActivity().showToast(StringRes.first_download);
                return;
            }
            if ("audio".equals(cm.getType())) {
                if ("unread".equals(cm.getReadStatus())) {
                    getIBaseActivity().showToast(getResources().getString(StringRes.first_listen));
                    return;
                }
            }
            EventBus.getDefault().post(new MessageForwardEvent(this, cm, group));
        } else if (14 == type) {
            transmitMessage(cm, v.getTag());
        } else if (16 == type) {
            enterMultiSelect(cm);
        } else if (18 == type) {
            // Adding as an emoticon needs an attachment whose size parses and is at most
            // MAX_EMOTICON_SIZE. The upload runs on the io scheduler and a false or failed result
            // shows a toast.
            if (cm.getAttachment() == null) {
                Log.d("GroupChatActivity", "download img failed,img getAttachment is empty");
                getIBaseActivity().showToast(getString(StringRes.emoticon_add_failed));
                return;
            }
            if (TextUtils.isEmpty(cm.getAttachment().getSize())) {
                Log.d("GroupChatActivity", "download img failed,img size is empty");
                getIBaseActivity().showToast(getString(StringRes.emoticon_add_failed));
                return;
            }
            try {
                long size = Long.parseLong(cm.getAttachment().getSize());
                if (size > ActionRes.MAX_EMOTICON_SIZE) {
                    getIBaseActivity().showToast(getString(StringRes.emoticon_choose_out));
                    return;
                }
            } catch (NumberFormatException e) {
                getIBaseActivity().showToast(getString(StringRes.emoticon_add_failed));
                e.printStackTrace();
                Log.d("GroupChatActivity", "download img failed,size is ilg");
                return;
            }
            Observable.just("").observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
                    .map(s -> addEmoticonFromMessage(cm, s))
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(bindAutoDispose())
                    .subscribe(new RxObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean aBoolean) {
                            if (!aBoolean) {
                                getIBaseActivity().showToast(getString(StringRes.emoticon_add_failed));
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            Log.d("GroupChatActivity", " failed " + e.getMessage());
                            getIBaseActivity().showToast(getString(StringRes.emoticon_add_failed));
                        }
                    });
        } else if (17 == type) {
            openDlpViewer(cm);
        }
    }

    /**
     * Closes the dialog and puts the withdrawn text back in the input for editing.
     */
    private void onWithdrawDialogClick(ChatMessage message, View view) {
        getIBaseActivity().dismissAlertDialog();
        setInputContent(message.getContent());
    }

    private void dismissInfoDialog(View view) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Runs from the permission result; nothing is saved when permission is denied.
     */
    private static void saveAttachmentIfGranted(ChatMessage message, Boolean granted) throws Exception {
        if (granted) {
            AkeyChatUtils.saveAsMsgAttachment(message);
        }
    }

    /**
     * A sent image whose local file still exists is uploaded directly. Otherwise the source is
     * downloaded, and a ".encr" suffix of 5 characters is stripped: "a.jpg.encr" becomes "a.jpg".
     * If that plain file is missing the attachment's source path is used. It returns false when
     * download fails or no path is found.
     */
    private static Boolean addEmoticonFromMessage(ChatMessage cm, String s) throws Exception {
        String path;
        if (cm.getDir().equals("send_message")) {
            String uri = cm.getAttachment().getSrcUri();
            if (FileUtil.isFileExist(uri)) {
                Log.d("GroupChatActivity", "add local ,img is exist");
                EmoticonManager.Companion.getInstance().upLoadToServer(uri);
                return true;
            } else {
                Log.d("GroupChatActivity", "add local ,img is not exist");
            }
        }
        if (FileUtil.downloadImageSource(cm)) {
            path = FileUtil.getImgPath(cm);
            if (TextUtils.isEmpty(path)) {
                Log.d("GroupChatActivity", "img path is empty");
                return false;
            } else {
                Log.d("GroupChatActivity", "start add emoticon ");
                //如果是加密文件，需要去掉加密后缀
                if (path.endsWith(".encr")) {
                    path = path.substring(0, path.length() - 5);
                }

                if (!FileUtil.isFileExist(path) && cm.getAttachment() != null) {
                    path = cm.getAttachment().getSrcUri();
                    Log.d("GroupChatActivity", "abc new path is " + path);
                }
                EmoticonManager.Companion.getInstance().upLoadToServer(path);
                return true;
            }
        } else {
            Log.d("GroupChatActivity", "download img failed");
        }
        return false;
    }

    @Override
    protected void setTitleRes(int status) {
        getIBaseActivity().showTIPAlertDialogReverseColor(
                getString(StringRes.dialog_group_destroy_alert),
                null,
                this::onDestroyGroupClick);
    }

    private void onDestroyGroupClick(View view) {
        destroyGroupChat();
    }

    @Override
    public void showPGDialog(String title, String content, boolean showPB) {
        getIBaseActivity().showPGDialog(title, content, showPB);
    }

    @Override
    protected void showMessageReply(ChatMessage message) {
        // Plays the audio message with the second flag set to true.
        playAudioMessage(message, true);
    }

    /**
     * Opens the group info screen for this group, as a tap on the avatar does.
     */
    private void onMoreClick(View view) {
        FlavorUtils.isFlavor("boxtalk");
        Intent it = new Intent();
        it.putExtra("aim_group", getWith());
        it.setClass(this, GroupInfoActivity.class);
        startActivity(it);
    }

    private void onAkeyIconClick(View view) {
        onFloatActionClicked();
    }

    /**
     * The title's back button mirrors hardware back: it leaves "watch one member" mode, then the
     * attention filter, and only then closes the chat.
     */
    private void onBackClick(View view) {
        if (isWatchingSomebody()) {
            pendingUniqueId = null;
            refreshWatchTitle();
            reloadChatMessages();
        } else if (TextUtils.equals(attentionState, "spec_attn_on")) {
            attentionState = "spec_attn_off";
            reloadChatMessages();
        } else {
            getIBaseActivity().closeInput();
            finish();
        }
    }

    private void onIconClick(View v) {
        Intent it = new Intent();
        it.putExtra("aim_group", getWith());
        it.setClass(this, GroupInfoActivity.class);
        startActivity(it);
    }

    private void onCloseBlackboardClick(View v) {
        this.handleSendCloseEvent((ChatMessage) v.getTag());
    }

    // 关闭黑板报时消费掉该条置顶@消息
    private void handleSendCloseEvent(ChatMessage message) {
        // Any earlier consume request is disposed so only the latest close reports back. The
        // observer is kept in a field so onDestroy can dispose it. On success, notifications are
        // cleared, the next @ message is checked unless the new top-message provider is on, and
        // the action is logged.
        if (atMessageObserver != null) {
            atMessageObserver.dispose();
        }
        atMessageObserver = new RxObserver<String>() {
            @Override
            public void onComplete() {
                Log.i("GroupChatActivity", "consume at message complete");
            }

            @Override
            public void onError(Throwable e) {
                Log.w("GroupChatActivity", "consume at message error");
                e.printStackTrace();
            }

            @Override
            public void onNext(String s) {
                NoticeManager.getInstance().clearMessageNotify();
                if (!AKCAppConfiguration.INSTANCE.newTopMessageProvider()) {
                    groupPresenter.checkAtMessage(Boolean.FALSE);
                }
                AkeyChatUtils.logNormalAppAction(true, group.getSimpleName(), AppAction.APP_ACTION_72, "", 0L);
            }
        };
        // Without a session for this chat nothing is consumed and the panel state is left as is.
        AKSessionBean akb = SessionManager.getInstance().getAKSession(getWith());
        if (akb == null) {
            Log.w("GroupChatActivity", "akb is null do not consume check top msg");
            return;
        }
        MessageManager.getInstance()
                .consumeOneTopMessageWithRX(akb.getSessionId(), akb.getWith(), message.getmSeqNO())
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(atMessageObserver);
    }

    /**
     * No owner hides the key icon; owners see it, and others see it only in security groups;
     * otherwise its visibility is left unchanged.
     */
    private void updateAKeyIconVisibility() {
        String owner = group.getOwner();
        if (owner != null) {
            if (AppConfigManager.getInstance().getUsername().equals(owner)) {
                akeyIcon.setVisibility(View.VISIBLE);
            } else {
                if (group.isSecurity()) {
                    akeyIcon.setVisibility(View.VISIBLE);
                }
            }
        } else {
            akeyIcon.setVisibility(View.GONE);
        }
    }

    /**
     * The icon changes only while attention mode is off, choosing the secure or normal unselected
     * image.
     */
    private void updateAttentionIcon() {
        if (!TextUtils.equals(draftText, "attention") && AKeyManager.isSecurity()) {
            attentionImage.setImageResource(DrawableRes.attention_msg_img_unchose);
        } else if (!TextUtils.equals(draftText, "attention") && !AKeyManager.isSecurity()) {
            attentionImage.setImageResource(DrawableRes.ic_attention_unchose_unse);
        }
    }

    /**
     * Received files are marked read first. A missing local file starts one download per message
     * id and redraws that row. A present file is recorded as downloaded in the background; folders
     * open in the folder preview and other files open directly.
     */
    private void handleFileMessage(ChatMessage chatMessage) {
        if (chatMessage == null) {
            Log.w("GroupChatActivity", "message is null do not handle file click");
            return;
        }

        if ("recv_message".equals(chatMessage.getDir())) {
            markAsRead(chatMessage);
        }
        String mVur = chatMessage.getAttachment().getSrcUri();
        if (!FileUtil.checkPathValid(mVur)) {
            if (!DownloadFileManager.getInstance().isDownloading(chatMessage.getUniqueId())) {
                Log.i("GroupChatActivity", "not isDownloading");
                DownloadFileManager.getInstance().addDownloadFileRunnable(chatMessage, chatMessage.getUniqueId(), this);
                messagePresenter.justReplaceThisMsg(chatMessage);
            } else {
                Log.i("GroupChatActivity", "isDownloading");
            }
        } else {
            Log.i("GroupChatActivity", "downloaded and open file");
            chatMessage.getAttachment().setFileStatus("download");
            MessageManager.getInstance().executeHandler(() -> updateFileSrcUri(chatMessage));
            notifyDataChanged();
            if ("directory".equals(chatMessage.getAttachment().getAkcType())) {
                //加入临时存储管理
                MessageManager.addOneMsgIntoTmp(chatMessage);
                AkeyChatUtils.startFolderPreviewActivity(getIBaseActivity(), chatMessage.getUniqueId(), null, chatMessage.getAttachment().isReadOnly());
            } else {
                openMessageFile(chatMessage);
            }
        }
    }

    private static void updateFileSrcUri(ChatMessage m) {
        MessageManager.getInstance().updateFileSrcUriOrDownloadStatus(m.getUniqueId(), m.getAttachment());
    }

    private void onFileClick(View v) {
        ChatMessage chatMessage = (ChatMessage) v.getTag();
        handleFileMessage(chatMessage);
    }

    /**
     * Deletes the single character before the cursor, the '@' just typed, and returns the cursor
     * position from before the deletion. It expects a cursor of at least 1.
     */
    private int removeAtCharBeforeCursor() {
        int index = chatInput.getSelectionStart();
        CharSequence s = chatInput.getText();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(s.subSequence(0, index - 1));
        spannableStringBuilder.append(s.subSequence(index, s.length()));
        chatInput.setText(spannableStringBuilder);
        chatInput.setSelection(index - 1);
        return index;
    }

    /**
     * Packs group and user state into input-bar flags: 0x1 audio only, 0x10 owner-only voice,
     * 0x100 not in security mode, 0x1000 blackboard banned while attention mode is on, 0x10000
     * current user banned from speaking. Example: audio-only plus a speaking ban gives 0x10001.
     */
    private int buildInputFlags() {
        int result = 0;
        if (group.isOnlyAudio()) {
            result |= 0x1;
        }
        if (group.isOnlyOwnerVoice()) {
            result |= 0x10;
        }

        if (!AKeyManager.isSecurity()) {
            result |= 0x100;
        }

        if (group.isForbiddenBlackBoard()) {
            if ("attention".equals(draftText)) {
                result |= 0x1000;
            }
        }

        String currUserName = AppConfigManager.getInstance().getUsername();
        if (group.isMemberBanSpeak(currUserName)) {
            result |= 0x10000;
        }

        return result;
    }

    /**
     * Does nothing until atUserList has been created, which the insert methods do first; each user
     * is listed once.
     */
    private void addAtUser(User u) {
        if (u == null) {
            return;
        }
        if (atUserList == null) {
            return;
        }
        if (!atUserList.contains(u)) {
            atUserList.add(u);
        }
    }

    private ImageSpan insertAtSpan(User u, String name, int start) {
        CharSequence cs = chatInput.getText();
        String text = cs.toString();
        Paint paint = chatInput.getPaint();
        int startSelection = start >= 0 ? start : chatInput.getSelectionStart();
        float diffLen = ConvertUtils.dip2px(paint.measureText("@  "));
        boolean ellapsed = false, newLine = false;
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, startSelection, bounds);
        int width = chatInput.getWidth();
        String newName = name, finalName;
        // Bounds are re-measured each pass, so the loop ends once the trimmed name's width fits or
        // the name is empty.
        do {
            paint.getTextBounds(newName, 0, newName.length(), bounds);
            if (paint.measureText(newName) >= (width - diffLen)) {
                 newName = newName.substring(0, Math.max(newName.length() - 1, 0));
                 if (!ellapsed)       {
                    ellapsed = true;
                 }
                 // The first cut with text before the cursor also puts the chip on a new line.
                 if (startSelection > 0 && !newLine) {
                     width = chatInput.getWidth();
                     newLine = true;
                 }

            }
        } while ((width - diffLen) < bounds.width());
        NameTextDrawable textDr = new NameTextDrawable(this, u.getName());
        finalName = ellapsed? newName + "\u2026" : newName;
        SpannableString tempSpan = new SpannableString(finalName);
        //前面的名字中可能有emoji 进行处理
        ByteUtil.handleEmoji(this, tempSpan, chatInput);
        textDr.setText(tempSpan);
        Rect textBounds = new Rect();
        chatInput.getLineBounds(0, textBounds);
        textDr.setTextSize(ConvertUtils.px2dip(paint.getTextSize()));
        textDr.setTextColor(getResources().getColor(ColorRes.black_33));
        // The drawable is as wide as its text needs and as tall as the last measured name bounds.
        textDr.setBounds(0, 0, textDr.getMinimumWidth(), bounds.height());
        textDr.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        ImageSpan span = new ImageSpan(textDr, ImageSpan.ALIGN_BASELINE);
        SpannableString ss = new SpannableString(name);
        ss.setSpan(span, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (newLine) {
            chatInput.append("\n");
        }
        SpannableStringBuilder tempBuilder;
        if (cs.length() > 0) {
            if (start > cs.length()) {
                tempBuilder = new SpannableStringBuilder(cs);
                tempBuilder.append(ss);
            } else if (start == -1) {
                tempBuilder = new SpannableStringBuilder(cs);
                tempBuilder.append(ss);
            } else {
                CharSequence front = cs.subSequence(0, start);
                tempBuilder = new SpannableStringBuilder(front);
                tempBuilder.append(ss);
                CharSequence after = cs.subSequence(start, cs.length());
                tempBuilder.append(after);
            }
        } else {
            tempBuilder = new SpannableStringBuilder(ss);
        }
        // The watcher is detached while the text is replaced so the inserted '@' does not open the
        // picker. pendingAtSync is set so the next edit rebuilds atUserList from the chips.
        // Example: start 3 and "@Bob " put the cursor at 8.
        chatInput.removeTextChangedListener(atTextWatcher);
        atTextWatcher.pendingAtSync = true;
        chatInput.setText(tempBuilder);
        int newSelection = startSelection + ss.length();
        chatInput.addTextChangedListener(atTextWatcher);
        chatInput.setSelection(newSelection);
        return span;
    }

    /**
     * 视频消息
     */
    private void onVideoClick(View view) {
        ChatMessage chatMessage = (ChatMessage) view.getTag();
        handleVideoMessage(chatMessage);
    }

    /**
     * Unread videos are marked read in memory, in storage, in the row and on the server before
     * opening. The preview fetches the message by id from the temporary store and opens at most
     * once per 1000 ms.
     */
    private void handleVideoMessage(ChatMessage message) {
        if (message == null) {
            Log.w("GroupChatActivity", "msg is null do not handle video click");
            return;
        }
        if ("unread".equals(message.getReadStatus())) {
            message.setReadStatus("read");
            MessageManager.getInstance().updateReadStatus(message.getId(), "read");
            messagePresenter.justReplaceThisMsg(message);
            ArrayList<String> ids = new ArrayList<>();
            ids.add(message.getUniqueId());
            MessageManager.setReadToServer(ids, group.getName(), "group");
        }
        MessageManager.addOneMsgIntoTmp(message);
        Intent it = new Intent(context, VideoPreviewActivity.class);
        it.putExtra("message.im.key", message.getUniqueId());
        if (System.currentTimeMillis() - lastVideoClickTime > 1000) {
            lastVideoClickTime = System.currentTimeMillis();
            startActivity(it);
        }
    }

    /**
     * 图片消息
     */
    private void onImageClick(View view) {
        ChatMessage chatMessage = (ChatMessage) view.getTag();
        handleImageMessage(chatMessage);
    }

    /**
     * 右侧阅后即焚消息点击
     *
     * @param view 视图view
     */
    private void onRightBurnClick(View view) {
        // Burn messages the user sent open in the image, video or burn viewer with "right", group
        // and chat name extras. Audio without a local file is downloaded instead of opened.
        // Launches within 1000 ms of lastClickTime are dropped.
        ChatMessage message = (ChatMessage) view.getTag();
        String tag = "right";
        String groupChatTag = "group";
        String groupName = getWith();
        Intent it = new Intent();
        it.putExtra("start_mode_key", true);
        if (message.getType().equals("image")) {
            it.setClass(context, ImagePreviewActivity.class);
            it.putExtra("burn_message_left_or_right_tag", tag);
            it.putExtra("burn_message_single_or_group_tag", groupChatTag);
            it.putExtra("burn_message_group_tag", groupName);
            MessageManager.addOneMsgIntoTmp(message);
            it.putExtra("message.im.key", message.getUniqueId());
        } else if (message.getType().equals("video")) {
            it.setClass(context, VideoPreviewActivity.class);
            it.putExtra("burn_message_left_or_right_tag", tag);
            it.putExtra("burn_message_single_or_group_tag", groupChatTag);
            it.putExtra("burn_message_group_tag", groupName);
            MessageManager.addOneMsgIntoTmp(message);
            it.putExtra("message.im.key", message.getUniqueId());
        } else {
            if ("audio".equals(message.getType())) {
                Attachment attachment = message.getAttachment();
                if (attachment == null) {
                    android.util.Log.e("GroupChatActivity", "click burn audio >> attachment=null");
                    return;
                }
                String uri = attachment.getSrcUri();
                if (StringUtils.isEmptyString(uri) || !FileUtil.isFileExist(uri)) {
                    Log.w("GroupChatActivity", "rightBurnClickImpl: no audio file , download...");
                    DownloadAudioTask.downloadAudio(message);

                    return;
                }
            }
            it.setClass(context, BurnMsgViewActivity.class);
            it.putExtra("burn_message_left_or_right_tag", tag);
            it.putExtra("burn_message_single_or_group_tag", groupChatTag);
            it.putExtra("burn_message_group_tag", groupName);
            MessageManager.addOneMsgIntoTmp(message);
            it.putExtra("message.im.key", message.getUniqueId());
        }
        if (System.currentTimeMillis() - lastClickTime > 1000) {
            lastClickTime = System.currentTimeMillis();
            startActivity(it);
        }
    }

    private void onLeftBurnClick(View view) {
        handleLeftBurnMessage((ChatMessage) view.getTag());
    }

    /**
     * Same as the right-side handler for received burn messages, tagged "left". The audio path is
     * checked with checkPathValid, and the message is put into the temporary store once after the
     * type branch.
     */
    private void handleLeftBurnMessage(ChatMessage message) {
        if (message == null) {
            Log.w("GroupChatActivity", "msg is null do not handle left burn click ");
            return;
        }
        String tag = "left";//左边气泡
        String singleGroupTag = "group";

        String groupName = getWith();//获取聊天内容的jid
        Intent it = new Intent();
        it.putExtra("start_mode_key", true);
        String messageType = message.getType();
        if ("image".equals(messageType)) {
            it.setClass(context, ImagePreviewActivity.class);
            it.putExtra("burn_message_left_or_right_tag", tag);//左边
            it.putExtra("burn_message_single_or_group_tag", singleGroupTag);
            it.putExtra("burn_message_group_tag", groupName);
            it.putExtra("message.im.key", message.getUniqueId());
        } else if ("video".equals(messageType)) {
            it.setClass(context, VideoPreviewActivity.class);
            it.putExtra("burn_message_left_or_right_tag", tag);//左边
            it.putExtra("burn_message_single_or_group_tag", singleGroupTag);
            it.putExtra("burn_message_group_tag", groupName);
            it.putExtra("message.im.key", message.getUniqueId());
        } else {
            if ("audio".equals(messageType)) {
                Attachment attachment = message.getAttachment();
                if (attachment == null) {
                    Log.e("GroupChatActivity", "click burn audio >> attachment=null");
                    return;
                }
                if (!FileUtil.checkPathValid(attachment.getSrcUri())) {
                    DownloadAudioTask.downloadAudio(message);
                    return;
                }
            }
            it.setClass(context, BurnMsgViewActivity.class);
            it.putExtra("burn_message_left_or_right_tag", tag);//左边
            it.putExtra("burn_message_single_or_group_tag", singleGroupTag);
            Log.d("GroupChatActivity", "groupId :" + getWith());
            it.putExtra("burn_message_group_tag", groupName);
            it.putExtra("message.im.key", message.getUniqueId());
        }
        MessageManager.addOneMsgIntoTmp(message);
        if (System.currentTimeMillis() - lastClickTime > 1000) {
            lastClickTime = System.currentTimeMillis();
            startActivity(it);
        }
    }

    /**
     * Opens the pinned message by type. DLP rules run first and show a toast when the source may
     * not be shown. Burn-after-read messages open their viewer and then click the close button,
     * which consumes the pinned message. Types not listed do nothing.
     */
    private void handleMessageClick(@Nullable ChatMessage message) {
        if (message == null) {
            Log.w("GroupChatActivity", "message is null");
            return;
        }

        String messageType = message.getType();
        if (!DLPManger.showDLPSourceFile(message)) {
            showToast(StringRes.dlp_message);
        } else {
            if ("burn_after_read".equals(message.getDestroy())) {
                handleLeftBurnMessage(message);
                closeBlackboardView.performClick();
            } else if ("image".equals(messageType)) {
                handleImageMessage(message);
            } else if ("audio".equals(messageType)) {
                playAudioMessage(message, false);
            } else if ("video".equals(messageType)) {
                handleVideoMessage(message);
            } else if ("file".equals(messageType)) {
                handleFileMessage(message);
            } else if ("card".equals(messageType)) {
                handleCardClick(message);
            } else if ("muc_vote".equals(messageType)) {
                openVoteInfo(message);
            }
        }
    }

    /**
     * Normal images open a gallery over the ids of all image messages with the tapped one passed
     * in; burnable images open the single preview from the temporary store.
     */
    private void handleImageMessage(ChatMessage message) {
        if (message == null) {
            Log.w("GroupChatActivity", "message is null");
            return;
        }
        if ("never_burn".equals(message.getDestroy())) {
            Intent intent = new Intent();
            ArrayList<String> ids = new ArrayList<>();
            for (ChatMessage chatMessage : getAllImageMessage()) {
                ids.add(chatMessage.getUniqueId());
            }
            intent.putStringArrayListExtra("message.im.key", ids);
            intent.putExtra("message.im.key.count", message);
            intent.putExtra("unstable_chat", false);
            intent.setClass(context, ChatImagePreviewActivity.class);
            AkeyChatUtils.startActivityWithoutAnimation(this, intent);

        } else {
            Intent it = new Intent();
            MessageManager.addOneMsgIntoTmp(message);
            it.putExtra("message.im.key", message.getUniqueId());
            it.setClass(context, ImagePreviewActivity.class);
            startActivity(it);
        }
    }

    private void onLeftAudioClick(View view) {
        ChatMessage chatMessageLeft = (ChatMessage) view.getTag();
        // The second argument is true when the received audio is still unread.
        playAudioMessage(chatMessageLeft, "unread".equals(chatMessageLeft.getReadStatus()));
    }

    @Override
    public Context getContext() {
        return this;
    }
}
