package ak.im.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.ChatTimeStamp;
import ak.im.module.Group;
import ak.im.module.ThumbLoadFailed;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import im.utils.AkeyChatUtils;
import im.utils.ConvertUtils;
import im.utils.DateUtils;
import im.utils.ExpressionUtils;
import im.utils.Log;
import im.utils.SignatureUtils;
import app.event.ReadStatusEvent;
import listener.MessageClickListener;
import me.jessyan.autosize.AutoSize;
import me.jessyan.autosize.utils.AutoSizeUtils;
import org.greenrobot.eventbus.EventBus;
import org.pjsip.pjsua2.app.CallLog;
import receipt.GroupReceiptManager;
import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.StringRes;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
    private HashMap<String, ChatMessage> messageMap;
    /**
     * Holds the unique id of the audio message drawn as playing. Cases 18 and 34 compare it with
     * each audio row's id.
     */
    private String clickAudioMessageId = "";
    private View.OnLongClickListener itemLongClickListener = null;
    /**
     * Received unread messages collected as rows bind. Entries are not deduplicated.
     */
    private List<ChatMessage> messages = new ArrayList<>();
    private View.OnLongClickListener avatarLongClickListener = null;
    private MessageClickListener leftAvatarClickListener = null;
    private MessageClickListener clickListener = null;
    private MessageClickListener leftAudioClickListener = null;
    private MessageClickListener fileHolderCache = null;
    private MessageClickListener copyClickListener = null;
    private MessageClickListener deleteClickListener = null;
    private MessageClickListener fileClickListener = null;
    private MessageClickListener leftBurnClickListener = null;
    private MessageClickListener onAvatarClickListener = null;
    private MessageClickListener avatarClickListener2 = null;
    private MessageClickListener textClickListener = null;
    private MessageClickListener selectClickListener = null;
    private MessageClickListener burnClickListener = null;
    private MessageClickListener articleClickListener = null;
    private View.OnLongClickListener avatarClickListener = null;
    private MessageClickListener articleClickListener2 = null;
    private MessageClickListener leftClickListener = null;
    private MessageClickListener redPacketClickListener = null;
    /**
     * Gets one new LoadingAnimDrawable for each bind of a bot row still being created.
     */
    private ArrayList<LoadingAnimDrawable> loadingDrawables = new ArrayList<>();
    Drawable primaryDrawable = null;
    Drawable secondaryDrawable = null;
    HashMap<String, Integer> indexMap = new HashMap<>();
    private HashMap<String, ThumbLoadFailed> thumbLoadFailedMap = new HashMap<>();
    AdapterHelper adapterHelper = new AdapterHelper();
    public int currentState = 0;
    private Set<String> uniqueIdSet = new HashSet<>();
    /**
     * Filters WEB_URL_PATTERN matches during Linkify. acceptUrlMatch decides for each match
     * whether it becomes a link.
     */
    Linkify.MatchFilter linkifyFilter = (sequence, start, end) -> acceptUrlMatch(sequence, start, end);
    private List<ChatMessageItem> items;
    private IBaseActivity activity;
    private Context context;
    private String chatType;
    private Group group;
    private final int avatarSizePx;
    private final int bubbleMarginPx;
    private final int bubbleBaseOffset;
    private final int articleViewType;
    private int screenWidth;
    private RecyclerView recyclerView;

    /**
     * View references for the rows bound in case 25 through bindMultiText.
     */
    class ArticleViewHolder2 extends BaseMessageHolder {
        private ImageView iconImage;
        private TextView nicknameText;
        private ImageView securityIcon;
        private ImageView coverImage;
        private TextView titleText;
        private TextView summaryText;
        private TextView timeText;
        private TextView longTimeText;
        private TextView sourceText;
        private ImageView attentionIcon;
        private View articleView;

        public ArticleViewHolder2(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * View references for received call rows, bound in case 24.
     */
    class CallRecordViewHolder extends BaseMessageHolder {
        private ImageView icon;
        private TextView nickname;
        private ImageView securityIcon;
        private TextView timeText;
        private ImageView callIcon;
        private ImageView unreadHint;
        private TextView callText;
        private View callView;

        public CallRecordViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * View references for the rows bound in case 27 through bindReplyMessage.
     */
    class DocumentViewHolder extends BaseMessageHolder {
        private ImageView avatarView;
        private TextView nicknameText;
        private ImageView securityIcon;
        private TextView titleText;
        private TextView contentText;
        private TextView timeText;
        private TextView longTimeText;
        private ImageView attentionIcon;
        private View documentView;

        public DocumentViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * View references for the rows bound in case 26 through bindTextMessage.
     */
    class MediaViewHolder extends BaseMessageHolder {
        private ImageView iconImage;
        private TextView nicknameText;
        private ImageView securityIcon;
        private TextView titleText;
        private TextView contentText;
        private TextView timeText;
        private TextView longTimeText;
        private ImageView attentionIcon;
        private View reviewView;

        public MediaViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * View references for the rows bound in case 29 through bindVoiceMessage.
     */
    class LinkMessageHolder extends BaseMessageHolder {
        private ImageView iconView;
        private TextView nicknameText;
        private ImageView securityIcon;
        private ImageView linkImage;
        private TextView titleText;
        private TextView descriptionText;
        private TextView timeText;
        private ImageView attentionIcon;
        private TextView urlText;
        private ImageView previewImage;
        private View bubbleView;

        public LinkMessageHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * View references for the rows bound in case 28 through bindLeftImage.
     */
    class ImageViewHolder extends BaseMessageHolder {
        private ImageView avatarImage;
        private TextView nicknameText;
        private ImageView securityIcon;
        private ImageView articleImage;
        private TextView titleText;
        private TextView summaryText;
        private TextView timeText;
        private ImageView attentionIcon;
        private View articleLayout;

        public ImageViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * View references for the rows bound in case 23 through bindCard.
     */
    class CardMessageHolder extends BaseMessageHolder {
        private ImageView iconImage;
        private TextView nicknameText;
        private ImageView securityImage;
        private ImageView cardAvatar;
        private TextView cardNameText;
        private TextView cardInfoText;
        private TextView timeText;
        private TextView cardTypeText;
        private ImageView attentionIcon;
        private View cardView;

        public CardMessageHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * View references for received file rows in case 20. It extends BaseBubbleHolder, and its
     * fields are public.
     */
    public class FileMessageViewHolder extends BaseBubbleHolder {
        private ImageView attenImage;
        private TextView nameLabel;
        private TextView readStatusText;
        public TextView fileNameText;
        public TextView fileSizeText;
        public ImageView fileIcon;
        public ImageView iconImage;
        public LinearLayout bubbleLayout;
        public ImageView readIcon;
        public TextView summaryText;
        public ImageView thumbnailImage;

        public FileMessageViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * View references for received video rows in case 19. readIcon shows encryption, and sizeText
     * takes the read-only visibility.
     */
    class FileMessageHolder extends BaseMessageHolder {
        private View bubbleView;
        private TextView nameText;
        private ImageView avatarImage;
        private ImageView imageView;
        private ImageView readIcon;
        private TextView timeText;
        private TextView sizeText;
        private ImageView attenIcon;
        private ImageView videoPlayIcon;

        public FileMessageHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * View references for received voice rows in case 18.
     */
    class AudioViewHolder extends BaseMessageHolder {
        private TextView nicknameAudio;
        private ImageView icon;
        private TextView audioButton;
        private ImageView securityIcon;
        private TextView timeText;
        private RelativeLayout audioLayout;
        private ImageView attenIcon;
        private ImageView unreadIcon;

        public AudioViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * View references for received burn rows in cases 21 and 30. It extends MessageViewHolder
     * directly rather than BaseMessageHolder.
     */
    class BurnLeftViewHolder extends MessageViewHolder {
        private TextView nickname;
        private ImageView icon;
        private ImageView burnButton;
        private ImageView securityIcon;
        private TextView timeText;
        private TextView titleText;
        private LinearLayout burnLayout;
        private ImageView attenIcon;

        public BurnLeftViewHolder(View view, int viewType) {
            super(view, viewType);
        }
    }

    /**
     * Binds one row. The switch uses the holder's own viewType, not the item's type, so the holder
     * passed in must have been created for the item at this index; otherwise the casts in the
     * cases throw ClassCastException. Holders are recycled between rows, so a case must set every
     * view state it depends on: anything it leaves alone keeps the value from the row the holder
     * showed before. The lint suppression covers the many setOnTouchListener calls below, which
     * the ClickableViewAccessibility check flags.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(MessageViewHolder messageViewHolder, int index) {
        // Whether this is an unstable chat is decided by the type of context, and the result feeds
        // every bindAvatar call.
        boolean isUnstableChat = NewUnStableChatActivity.class.isInstance(context);
        int itemKind = messageViewHolder.viewType;
        ChatMessageItem chatMessageItem = this.items.get(index);
        String messageType = chatMessageItem.getType();
        String with;
        boolean isUnread;
        // Only these item types carry a ChatMessage value, and only they are cast. Any other item
        // gets an empty with and isUnread false. The holder's messageId and message fields are
        // then not reassigned and keep what the previous bind stored.
        if (!"text".equals(messageType) && !"image".equals(messageType) && !"card".equals(messageType)
                && !"muc_vote".equals(messageType) && !"articles".equals(messageType)
                && !"webpage".equals(messageType) && !"muc_review".equals(messageType)
                && !"audio".equals(messageType) && !"ak_call".equals(messageType)
                && !"ak_mcu_call".equals(messageType) && !"video".equals(messageType)
                && !"file".equals(messageType) && !"screenshot".equals(messageType)
                && !"tips".equals(messageType) && !"tips_redpocket".equals(messageType)
                && !"mimo_text".equals(messageType) && !"redpocket".equals(messageType)
                && !ChatMessage.isCallType(messageType) && !"unknown".equals(messageType)) {
            with = "";
            isUnread = false;
        } else {
            ChatMessage chatMessage = (ChatMessage) chatMessageItem.getValue();
            // A row counts as unread only when it was received and its read status is "unread" or
            // "peer_received". Sent messages never count, whatever their read status.
            isUnread = "recv_message".equals(chatMessage.getDir())
                    && ("unread".equals(chatMessage.getReadStatus())
                    || "peer_received".equals(chatMessage.getReadStatus()));
            // Each bind of an unread message appends it to messages. Nothing checks for an
            // existing entry, so scrolling a row away and back adds the same message again.
            if (isUnread) {
                messages.add(chatMessage);
            }
            messageViewHolder.messageId = chatMessage.getUniqueId();
            messageViewHolder.message = chatMessage;
            with = chatMessage.getWith();
        }
        // position stores the adapter index at bind time. It is not updated when rows move without
        // a rebind.
        messageViewHolder.position = index;
        // Read events are posted only while the activity is not stopped, and only for this subset
        // of types. Audio, video, file, call, mimo_text and unknown rows are never reported here,
        // even when unread. Burn-after-read messages are excluded by the check below.
        if (!activity.isStoped() && ("text".equals(messageType) || "image".equals(messageType)
                || "card".equals(messageType) || "muc_vote".equals(messageType)
                || "articles".equals(messageType) || "webpage".equals(messageType)
                || "muc_review".equals(messageType) || "screenshot".equals(messageType)
                || "tips".equals(messageType) || "redpocket".equals(messageType)
                || "tips_redpocket".equals(messageType))) {
            ChatMessage chatMessage = (ChatMessage) chatMessageItem.getValue();
            // isUnread is only ever true for received messages, so sent rows never post. Binding
            // the same unread row twice posts the event twice, because nothing here remembers that
            // it was already sent.
            if (isUnread && !"burn_after_read".equals(chatMessage.getDestroy())) {
                EventBus.getDefault().post(new ReadStatusEvent(chatMessage));
            }
        }
        switch (itemKind) {
            //时间
            case 1:
                ((NoteHolder) messageViewHolder).timeText.setText(((ChatTimeStamp) chatMessageItem.getValue()).timeStampStr);
                break;

            //中间系统提示
            case 4:
            // Types 4 and 5 share one holder, and both bind through bindScreenshotTip.
            case 5:
                ((RecallHolder) messageViewHolder).bindScreenshotTip((ChatMessage) chatMessageItem.getValue());
                break;

            case 6: {
                SingleArticleHolder singleArticleHolder = (SingleArticleHolder) messageViewHolder;
                bindSingleArticle((ChatMessage) chatMessageItem.getValue(), singleArticleHolder);
                break;
            }

            case 7: {
                ArticleMultiHolder articleMultiHolder = (ArticleMultiHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                bindArticleMulti(message, articleMultiHolder);
                // The message is set as the tag after bindArticleMulti. The shared listeners get
                // no other per-row data, so each bind sets the tag again and a recycled view never
                // points at an old message.
                articleMultiHolder.articleView.setTag(message);
                break;
            }

            //接收方文本
            case 16: {
                LeftTextHolder leftTextHolder = (LeftTextHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                User sender = getSenderUser(message);
                bindSenderName(message, sender, leftTextHolder.nicknameText);
                bindReference(leftTextHolder, message);
                SpannableString expressionString;
                if (message.getContent() != null) {
                    // Expression images are sized 80 when screenWidth is at least 1080 and 60
                    // below it. For example, 1080 gives 80 and 1079 gives 60.
                    if (screenWidth >= 1080) {
                        expressionString = ExpressionUtils.getExpressionString(context, message.getContent(), 80);
                    } else {
                        expressionString = ExpressionUtils.getExpressionString(context, message.getContent(), 60);
                    }
                    // applyTopicSpan works on the spannable before setText, so its spans are part
                    // of the text the view shows.
                    applyTopicSpan(expressionString, leftTextHolder.contentText, message);
                    leftTextHolder.contentText.setText(expressionString);
                } else {
                    // A null content shows empty text and leaves expressionString null. That later
                    // forces the short time layout.
                    leftTextHolder.contentText.setText("");
                    expressionString = null;
                }
                leftTextHolder.contentText.setTag(message);
                // getMimoChatIconRes returns -1 when no icon applies. Any other value is used as a
                // drawable resource.
                int iconRes = getMimoChatIconRes(message);
                if (iconRes != -1) {
                    leftTextHolder.mimoIcon.setVisibility(View.VISIBLE);
                    leftTextHolder.mimoIcon.setImageResource(iconRes);
                } else {
                    leftTextHolder.mimoIcon.setVisibility(View.GONE);
                }
                leftTextHolder.bubbleView.setTag(message);
                bindAvatar(leftTextHolder.avatarView, sender, isUnstableChat, leftTextHolder);
                // getSecurity() is dereferenced directly, so received text messages need a
                // non-null security value. The long/short branch further down overrides this
                // shortSecurityIcon visibility.
                if (message.getSecurity().equals("encryption")) {
                    leftTextHolder.shortSecurityIcon.setVisibility(View.VISIBLE);
                } else {
                    leftTextHolder.shortSecurityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(message.getmAttention())) {
                    leftTextHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    leftTextHolder.attentionIcon.setVisibility(View.GONE);
                }
                // 长文本时间显示在气泡下方
                if (expressionString != null && expressionString.length() > 10) {
                    leftTextHolder.shortTimeText.setVisibility(View.GONE);
                    leftTextHolder.longTimeText.setVisibility(View.VISIBLE);
                    if (message.getSecurity().equals("encryption")) {
                        leftTextHolder.longSecurityIcon.setVisibility(View.VISIBLE);
                    } else {
                        leftTextHolder.longSecurityIcon.setVisibility(View.GONE);
                    }
                    leftTextHolder.shortSecurityIcon.setVisibility(View.GONE);
                    // Each case parses the timestamp with Long.parseLong. A null or non-numeric
                    // timestamp throws NumberFormatException out of onBindViewHolder.
                    leftTextHolder.longTimeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                } else {
                    leftTextHolder.longTimeText.setVisibility(View.GONE);
                    leftTextHolder.shortTimeText.setVisibility(View.VISIBLE);
                    leftTextHolder.longSecurityIcon.setVisibility(View.GONE);
                    if (message.getSecurity().equals("encryption")) {
                        leftTextHolder.shortSecurityIcon.setVisibility(View.VISIBLE);
                    } else {
                        leftTextHolder.shortSecurityIcon.setVisibility(View.GONE);
                    }
                    leftTextHolder.shortTimeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                }
                String messageChatType = message.getChatType();
                // Select mode clears every tap and long-press target on the bubble and text,
                // disables the text and adds no links. Leaving select mode restores clicks only
                // where a non-null listener is set again: setOnClickListener and
                // setOnLongClickListener make a view clickable again, and a null listener field
                // leaves the cleared state in place.
                if (isSelectMode()) {
                    leftTextHolder.bubbleView.setOnLongClickListener(null);
                    leftTextHolder.bubbleView.setLongClickable(false);
                    leftTextHolder.bubbleView.setOnClickListener(null);
                    leftTextHolder.bubbleView.setClickable(false);
                    leftTextHolder.contentText.setOnLongClickListener(null);
                    leftTextHolder.contentText.setLongClickable(false);
                    leftTextHolder.contentText.setOnClickListener(null);
                    leftTextHolder.contentText.setClickable(false);
                    leftTextHolder.contentText.setEnabled(false);
                    leftTextHolder.contentText.setFocusable(false);
                    // AutoSize recomputes the global density from the activity before the dp2px
                    // calls below. That makes the widths follow AutoSize's scaled density. Both
                    // branches do this before converting.
                    AutoSize.autoConvertDensityOfGlobal(activity.getActivity());
                    // Width table in select mode versus normal mode, in dp. Group rows get a text
                    // max of 230/240 and a content width of 220/230. Other chat types except
                    // single and unstable get 260/270 and 240/250. Single and unstable get only a
                    // text max of 270/280. Select mode is always 10dp narrower. For single and
                    // unstable the contentView width is not set, so it keeps the value last set on
                    // this holder.
                    if (!"single".equals(messageChatType) && !"unstable".equals(messageChatType)) {
                        if (!"group".equals(message.getChatType())) {
                            // Only group rows show the avatar, and every other chat type hides it.
                            leftTextHolder.avatarView.setVisibility(View.GONE);
                            leftTextHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 260.0F));
                            ((RelativeLayout.LayoutParams) leftTextHolder.contentView.getLayoutParams()).width = AutoSizeUtils.dp2px(context,
                                    240.0F);
                        } else {
                            leftTextHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 230.0F));
                            ((RelativeLayout.LayoutParams) leftTextHolder.contentView.getLayoutParams()).width = AutoSizeUtils.dp2px(context,
                                    220.0F);
                            leftTextHolder.avatarView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        leftTextHolder.avatarView.setVisibility(View.GONE);
                        leftTextHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 270.0F));
                    }
                } else {
                    // Listeners are attached only when the field is non-null. A null field leaves
                    // whatever the last bind put on the view.
                    if (itemLongClickListener != null) {
                        leftTextHolder.bubbleView.setOnLongClickListener(itemLongClickListener);
                        leftTextHolder.contentText.setOnLongClickListener(itemLongClickListener);
                    }
                    if (avatarLongClickListener != null) {
                        leftTextHolder.avatarView.setOnLongClickListener(avatarLongClickListener);
                    }
                    Linkify.addLinks(leftTextHolder.contentText, SignatureUtils.LINK_PATTERN, "");
                    Linkify.addLinks(leftTextHolder.contentText, SignatureUtils.WEB_URL_PATTERN, "http://", linkifyFilter, null);
                    Linkify.addLinks(leftTextHolder.contentText, SignatureUtils.getPattern(), "tel:");
                    leftTextHolder.contentText.setLinkTextColor(context.getResources().getColor(ColorRes.title_bg));
                    leftTextHolder.contentText.setEnabled(true);
                    leftTextHolder.contentText.setFocusable(true);
                    AutoSize.autoConvertDensityOfGlobal(activity.getActivity());
                    if (!"single".equals(messageChatType) && !"unstable".equals(messageChatType)) {
                        if (!"group".equals(message.getChatType())) {
                            leftTextHolder.avatarView.setVisibility(View.GONE);
                            leftTextHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 270.0F));
                            ((RelativeLayout.LayoutParams) leftTextHolder.contentView.getLayoutParams()).width = AutoSizeUtils.dp2px(context,
                                    250.0F);
                        } else {
                            leftTextHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 240.0F));
                            ((RelativeLayout.LayoutParams) leftTextHolder.contentView.getLayoutParams()).width = AutoSizeUtils.dp2px(context,
                                    230.0F);
                            leftTextHolder.avatarView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        leftTextHolder.avatarView.setVisibility(View.GONE);
                        leftTextHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 280.0F));
                    }
                }
                leftTextHolder.bubbleView.setTag(message);
                leftTextHolder.contentText.setTag(message);
                // The asterisks mark where the bot_type value starts and ends in the log line.
                Log.debug("MessageListAdapter", "bot_type is *" + message.getBot_type() + "*");
                // 机器人创建中显示加载动画
                if ("bot".equals(messageChatType) && "create".equals(message.getBot_type())) {
                    leftTextHolder.contentText.setVisibility(View.GONE);
                    leftTextHolder.botLoadingImage.setVisibility(View.VISIBLE);
                    leftTextHolder.longTimeText.setVisibility(View.GONE);
                    leftTextHolder.contentView.setVisibility(View.GONE);
                    LoadingAnimDrawable loadingDrawable = new LoadingAnimDrawable();
                    loadingDrawables.add(loadingDrawable);
                    leftTextHolder.botLoadingImage.setImageDrawable(loadingDrawable);
                    leftTextHolder.shortTimeText.setVisibility(View.GONE);
                    break;
                }
                // Ordinary rows hide the loader and stop any animation a recycled holder may still
                // be running. The cast requires the image's drawable to be a LoadingAnimDrawable
                // or null.
                leftTextHolder.botLoadingImage.setVisibility(View.GONE);
                LoadingAnimDrawable drawable = (LoadingAnimDrawable) leftTextHolder.botLoadingImage.getDrawable();
                if (drawable != null) {
                    drawable.stopAnimation();
                }
                leftTextHolder.contentText.setVisibility(View.VISIBLE);
                break;
            }

            //接收方图片
            case 17: {
                LeftImageHolder leftImageHolder = (LeftImageHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                User sender = getSenderUser(message);
                bindSenderName(message, sender, leftImageHolder.nicknameText);
                //左头像
                if (!"group".equals(message.getChatType())) {
                    leftImageHolder.avatarImage.setVisibility(View.GONE);
                } else {
                    leftImageHolder.avatarImage.setVisibility(View.VISIBLE);
                }
                bindAvatar(leftImageHolder.avatarImage, sender, isUnstableChat, leftImageHolder);
                bindReference(leftImageHolder, message);
                if (isSelectMode()) {
                    leftImageHolder.imageView.setOnClickListener(null);
                    leftImageHolder.imageView.setOnTouchListener(null);
                    leftImageHolder.imageView.setClickable(false);
                    leftImageHolder.imageView.setOnLongClickListener(null);
                    leftImageHolder.imageView.setLongClickable(false);
                    leftImageHolder.imageCover.setOnClickListener(null);
                    leftImageHolder.imageCover.setOnTouchListener(null);
                    leftImageHolder.imageCover.setClickable(false);
                    leftImageHolder.imageCover.setOnLongClickListener(null);
                    leftImageHolder.imageCover.setLongClickable(false);
                    leftImageHolder.avatarImage.setOnLongClickListener(null);
                    leftImageHolder.avatarImage.setLongClickable(false);
                } else {
                    // The same deleteClickListener instance acts as click and touch listener on
                    // both the image and its cover, so both areas react the same way.
                    if (deleteClickListener != null) {
                        leftImageHolder.imageView.setOnClickListener(deleteClickListener);
                        leftImageHolder.imageView.setOnTouchListener(deleteClickListener);
                        leftImageHolder.imageCover.setOnClickListener(deleteClickListener);
                        leftImageHolder.imageCover.setOnTouchListener(deleteClickListener);
                    }
                    if (itemLongClickListener != null) {
                        leftImageHolder.imageView.setOnLongClickListener(itemLongClickListener);
                        leftImageHolder.imageCover.setOnLongClickListener(itemLongClickListener);
                    }
                    if (avatarLongClickListener != null) {
                        leftImageHolder.avatarImage.setOnLongClickListener(avatarLongClickListener);
                    }
                }
                leftImageHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                //是否加密显示UI
                if ("encryption".equals(message.getSecurity())) {
                    leftImageHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    leftImageHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(message.getmAttention())) {
                    leftImageHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    leftImageHolder.attentionIcon.setVisibility(View.GONE);
                }
                // The scaled size is computed once and passed both to bindRightImageHolder for
                // layout and to loadBitmap. That way the bitmap is requested at the size the view
                // is given. bindRightImageHolder serves this received image as well.
                int[] imageSize = AkeyChatUtils.calculateScaledSize(message);
                bindRightImageHolder(leftImageHolder, imageSize, message);
                AkeyChatUtils.loadBitmap(message, leftImageHolder.imageView, getPlaceHolderBitmap(), false, imageSize);
                leftImageHolder.imageView.setTag(message);
                leftImageHolder.imageCover.setTag(message);
                setReadOnlyVisibility(leftImageHolder.readStatusView, message);
                break;
            }

            //左侧语音气泡
            case 18: {
                AudioViewHolder leftAudioHolder = (AudioViewHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                User sender = getSenderUser(message);
                bindSenderName(message, sender, leftAudioHolder.nicknameAudio);
                if (!"group".equals(message.getChatType())) {
                    leftAudioHolder.icon.setVisibility(View.GONE);
                } else {
                    leftAudioHolder.icon.setVisibility(View.VISIBLE);
                }
                bindReference(leftAudioHolder, message);
                if (isSelectMode()) {
                    clearClickListeners(leftAudioHolder.audioLayout, leftAudioHolder.icon);
                } else {
                    if (leftAudioClickListener != null) {
                        leftAudioHolder.audioLayout.setOnClickListener(leftAudioClickListener);
                        leftAudioHolder.audioLayout.setOnTouchListener(leftAudioClickListener);
                    }
                    if (itemLongClickListener != null) {
                        leftAudioHolder.audioLayout.setOnLongClickListener(itemLongClickListener);
                    }
                    if (avatarLongClickListener != null) {
                        leftAudioHolder.icon.setOnLongClickListener(avatarLongClickListener);
                    }
                }
                bindAvatar(leftAudioHolder.icon, sender, isUnstableChat, leftAudioHolder);
                leftAudioHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                // Audio rows need a non-null attachment, and its audio length is formatted by
                // getAudioDur.
                leftAudioHolder.audioButton.setText(DateUtils.getAudioDur(message.getAttachment().getAudioLength()));
                //设置播放控制
                setLeftAudioPlaying(message.getUniqueId().equals(clickAudioMessageId), leftAudioHolder);
                if (message.getSecurity().equals("encryption")) {
                    leftAudioHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    leftAudioHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(message.getmAttention())) {
                    leftAudioHolder.attenIcon.setVisibility(View.VISIBLE);
                } else {
                    leftAudioHolder.attenIcon.setVisibility(View.GONE);
                }
                // The unread dot checks only "unread". A "peer_received" message counts as unread
                // at the top of this method but shows no dot here.
                if ("unread".equals(message.getReadStatus())) {
                    leftAudioHolder.unreadIcon.setVisibility(View.VISIBLE);
                } else {
                    leftAudioHolder.unreadIcon.setVisibility(View.GONE);
                }
                leftAudioHolder.audioLayout.setTag(message);
                break;
            }

            //左侧视频
            case 19: {
                FileMessageHolder fileMessageHolder = (FileMessageHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                User sender = getSenderUser(message);
                bindSenderName(message, sender, fileMessageHolder.nameText);
                if (!"group".equals(message.getChatType())) {
                    fileMessageHolder.avatarImage.setVisibility(View.GONE);
                } else {
                    fileMessageHolder.avatarImage.setVisibility(View.VISIBLE);
                }
                bindReference(fileMessageHolder, message);
                if (isSelectMode()) {
                    clearClickListeners(fileMessageHolder.imageView, fileMessageHolder.avatarImage);
                } else {
                    if (copyClickListener != null) {
                        fileMessageHolder.imageView.setOnClickListener(copyClickListener);
                    }
                    if (itemLongClickListener != null) {
                        fileMessageHolder.imageView.setOnLongClickListener(itemLongClickListener);
                    }
                    if (avatarLongClickListener != null) {
                        fileMessageHolder.avatarImage.setOnLongClickListener(avatarLongClickListener);
                    }
                }
                int[] imageSize = AkeyChatUtils.calculateScaledSize(message);
                ImageView imvContent = fileMessageHolder.imageView;
                // applyLeftBubble sizes the content, bubble and image from the same scaled size
                // that loadBitmap receives below.
                applyLeftBubble(fileMessageHolder.contentView, fileMessageHolder.bubbleView, imvContent, imageSize);
                bindAvatar(fileMessageHolder.avatarImage, sender, isUnstableChat, fileMessageHolder);
                fileMessageHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                AkeyChatUtils.loadBitmap(message, imvContent, getPlaceHolderBitmap(), false, imageSize);
                // In this holder readIcon follows the encryption flag.
                if ("encryption".equals(message.getSecurity())) {
                    fileMessageHolder.readIcon.setVisibility(View.VISIBLE);
                } else {
                    fileMessageHolder.readIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(message.getmAttention())) {
                    fileMessageHolder.attenIcon.setVisibility(View.VISIBLE);
                } else {
                    fileMessageHolder.attenIcon.setVisibility(View.GONE);
                }
                // The play icon marks an unread video, and any other type hides it. Any exception
                // here is logged and swallowed, so the remaining bind steps still run.
                try {
                    if ("video".equals(message.getType())) {
                        if ("unread".equals(message.getReadStatus())) {
                            fileMessageHolder.videoPlayIcon.setVisibility(View.VISIBLE);
                        } else {
                            fileMessageHolder.videoPlayIcon.setVisibility(View.GONE);
                        }
                    } else {
                        fileMessageHolder.videoPlayIcon.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w("MessageListAdapter", "err happen video :" + e);
                }
                fileMessageHolder.imageView.setTag(message);
                // setReadOnlyVisibility drives sizeText in this holder.
                setReadOnlyVisibility(fileMessageHolder.sizeText, message);
                break;
            }

            //左侧文件
            case 20: {
                FileMessageViewHolder fileViewHolder = (FileMessageViewHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                User sender = getSenderUser(message);
                bindReference(fileViewHolder, message);
                bindSenderName(message, sender, fileViewHolder.nameLabel);
                if (!"group".equals(message.getChatType())) {
                    fileViewHolder.iconImage.setVisibility(View.GONE);
                } else {
                    fileViewHolder.iconImage.setVisibility(View.VISIBLE);
                }
                bindAvatar(fileViewHolder.iconImage, sender, isUnstableChat, fileViewHolder);
                fileViewHolder.summaryText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                if (message.getSecurity().equals("encryption")) {
                    fileViewHolder.readIcon.setVisibility(View.VISIBLE);
                } else {
                    fileViewHolder.readIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(message.getmAttention())) {
                    fileViewHolder.attenImage.setVisibility(View.VISIBLE);
                } else {
                    fileViewHolder.attenImage.setVisibility(View.GONE);
                }
                // With no attachment, the name, size, file icon and progress views are not touched
                // and keep the previous row's values. A directory shows its folder name. A null
                // file name or null size both show the cant_get_file_name text.
                Attachment att = message.getAttachment();
                if (att != null) {
                    //获取文件名称
                    if (message.isDirectory()) {
                        fileViewHolder.fileNameText.setText(att.getFolderName());
                    } else {
                        String fileName = message.getAttachment().getFilename();
                        if (fileName != null) {
                            fileViewHolder.fileNameText.setText(fileName);
                        } else {
                            fileViewHolder.fileNameText.setText(context.getString(StringRes.cant_get_file_name));
                        }
                    }
                    //文件大小
                    if (att.getFileSize() != null) {
                        fileViewHolder.fileSizeText.setText(att.getFileSize());
                    } else {
                        fileViewHolder.fileSizeText.setText(context.getString(StringRes.cant_get_file_name));
                    }
                    refreshFileIcon2(message, fileViewHolder.fileIcon, false);
                    String state = message.getAttachment().getFileStatus();
                    updateDownloadProgress(fileViewHolder.progressBar, fileViewHolder.progressTextView,
                            fileViewHolder.fileStateText, state, null, null);
                }
                if (isSelectMode()) {
                    clearClickListeners(fileViewHolder.bubbleLayout, fileViewHolder.iconImage);
                } else {
                    if (itemLongClickListener != null) {
                        fileViewHolder.bubbleLayout.setOnLongClickListener(itemLongClickListener);
                    }
                    if (fileClickListener != null) {
                        fileViewHolder.bubbleLayout.setOnClickListener(fileClickListener);
                        fileViewHolder.bubbleLayout.setOnTouchListener(fileClickListener);
                    }
                    if (avatarLongClickListener != null) {
                        fileViewHolder.iconImage.setOnLongClickListener(avatarLongClickListener);
                    }
                }
                // thumbnailImage shows only while the message is "unread".
                if ("unread".equals(message.getReadStatus())) {
                    fileViewHolder.thumbnailImage.setVisibility(View.VISIBLE);
                } else {
                    fileViewHolder.thumbnailImage.setVisibility(View.GONE);
                }
                fileViewHolder.bubbleLayout.setTag(message);
                setReadOnlyVisibility(fileViewHolder.readStatusText, message);
                break;
            }

            //左侧阅后即焚
            case 21: {
                BurnLeftViewHolder burnLeftViewHolder = (BurnLeftViewHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                User sender = getSenderUser(message);
                bindSenderName(message, sender, burnLeftViewHolder.nickname);
                if (!"group".equals(message.getChatType())) {
                    burnLeftViewHolder.icon.setVisibility(View.GONE);
                } else {
                    burnLeftViewHolder.icon.setVisibility(View.VISIBLE);
                }
                bindAvatar(burnLeftViewHolder.icon, sender, isUnstableChat, burnLeftViewHolder);
                burnLeftViewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                //如果是防截屏的消息
                if (message.getAttachment() != null && message.getAttachment().getAntiShot() == 1) {
                    burnLeftViewHolder.burnButton.setImageResource(DrawableRes.ic_noshot_message);
                    burnLeftViewHolder.titleText.setText(StringRes.no_shot_msg_title);
                } else {
                    burnLeftViewHolder.burnButton.setImageResource(DrawableRes.ic_burn_message);
                    burnLeftViewHolder.titleText.setText(StringRes.burn_after_read_msg_title);
                }
                // In select mode the row shows its selection state. The select layout takes taps
                // through selectClickListener, attached even when that field is null, and the
                // bubble and avatar listeners are cleared.
                if (isSelectMode()) {
                    setSelectedState(burnLeftViewHolder, isSelected(message));
                    burnLeftViewHolder.selectIcon.setVisibility(View.VISIBLE);
                    burnLeftViewHolder.selectLayout.setTag(message);
                    burnLeftViewHolder.selectLayout.setOnClickListener(selectClickListener);
                    clearClickListeners(burnLeftViewHolder.burnLayout, burnLeftViewHolder.icon);
                } else {
                    burnLeftViewHolder.selectIcon.setVisibility(View.GONE);
                    if (leftBurnClickListener != null) {
                        burnLeftViewHolder.burnLayout.setOnClickListener(leftBurnClickListener);
                        burnLeftViewHolder.burnLayout.setOnTouchListener(leftBurnClickListener);
                    }
                    if (itemLongClickListener != null) {
                        burnLeftViewHolder.burnLayout.setOnLongClickListener(itemLongClickListener);
                    }
                    if (avatarLongClickListener != null) {
                        burnLeftViewHolder.icon.setOnLongClickListener(avatarLongClickListener);
                    }
                }
                //是否加密显示UI
                if (message.getSecurity().equals("encryption")) {
                    burnLeftViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    burnLeftViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(message.getmAttention())) {
                    burnLeftViewHolder.attenIcon.setVisibility(View.VISIBLE);
                } else {
                    burnLeftViewHolder.attenIcon.setVisibility(View.GONE);
                }
                burnLeftViewHolder.burnLayout.setTag(message);
                break;
            }

            case 23: {
                CardMessageHolder cardViewHolder = (CardMessageHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                bindCard(message, cardViewHolder);
                bindReference(cardViewHolder, message);
                break;
            }

            //左侧通话记录
            case 24: {
                CallRecordViewHolder callRecordHolder = (CallRecordViewHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                User sender = getSenderUser(message);
                bindSenderName(message, sender, callRecordHolder.nickname);
                callRecordHolder.callIcon.setVisibility(View.VISIBLE);
                // For call rows the avatar flag is also true when the context is a ChatActivity,
                // not only inside NewUnStableChatActivity.
                bindAvatar(callRecordHolder.icon, sender, isUnstableChat || ChatActivity.class.isInstance(context), messageViewHolder);
                callRecordHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                callRecordHolder.callText.setSelected(false);
                // In select mode the select layout takes taps and the call bubble and avatar are
                // cleared. In normal mode the select layout's click is removed instead.
                if (isSelectMode()) {
                    setSelectedState(callRecordHolder, isSelected(message));
                    callRecordHolder.selectLayout.setTag(message);
                    callRecordHolder.selectLayout.setOnClickListener(selectClickListener);
                    callRecordHolder.selectIcon.setVisibility(View.VISIBLE);
                    clearClickListeners(callRecordHolder.callView, callRecordHolder.icon);
                } else {
                    callRecordHolder.selectIcon.setVisibility(View.GONE);
                    callRecordHolder.selectLayout.setOnClickListener(null);
                    callRecordHolder.selectLayout.setClickable(false);
                    if (articleClickListener2 != null) {
                        callRecordHolder.callView.setOnClickListener(articleClickListener2);
                    }
                    if (itemLongClickListener != null) {
                        callRecordHolder.callView.setOnLongClickListener(itemLongClickListener);
                    }
                }
                // Call rows draw from three sources, in this priority: a CallLog with a numeric
                // status code, then a CallInfo with a string status, then plain incoming_call
                // text. In the CallLog branch, a positive duration on a connected call wins over
                // any status code. Codes 8, 7 and 4 pick their own texts, and every other code
                // shows in_call_not_get.
                if (message.getCallLog() != null) {
                    CallLog callLog = message.getCallLog();
                    int statusCode = callLog.getStatusCode();
                    Log.i("MessageListAdapter", "left status code:" + statusCode);
                    callRecordHolder.callIcon.setImageResource(DrawableRes.ic_audio_call);
                    if (callLog.getDuration() > 0L && callLog.isGoThrough()) {
                        callRecordHolder.callText.setText(context.getString(StringRes.call_duration_x,
                                DateUtils.getCallDurHms(callLog.getDuration())));
                    } else if (statusCode == 8) {
                        callRecordHolder.callText.setText(context.getString(StringRes.call_not_accept));
                    } else if (callLog.getStatusCode() == 7) {
                        callRecordHolder.callText.setText(context.getString(StringRes.passitive_cancel));
                    } else if (callLog.getStatusCode() == 4) {
                        callRecordHolder.callText.setText(context.getString(StringRes.initiative_refuse));
                    } else {
                        callRecordHolder.callText.setText(context.getString(StringRes.in_call_not_get));
                    }
                    callRecordHolder.unreadHint.setVisibility(View.GONE);
                } else if (message.getCallInfo() != null) {
                    // Only a callType of "video_p2p" counts as video. It changes both the icon and
                    // the timeout text; every other call type is drawn as audio.
                    boolean isVideoCall = "video_p2p".equals(message.getCallInfo().getCallType());
                    if (isVideoCall) {
                        callRecordHolder.callIcon.setImageResource(DrawableRes.ic_video_call);
                    } else {
                        callRecordHolder.callIcon.setImageResource(DrawableRes.ic_audio_call);
                    }
                    if ("accepted".equals(message.getCallInfo().getCallStatus())) {
                        callRecordHolder.callText.setText(context.getString(StringRes.call_duration_x,
                                DateUtils.getCallDurHms(message.getCallInfo().getLength())));
                    } else if ("cancel".equals(message.getCallInfo().getCallStatus())) {
                        callRecordHolder.callText.setText(context.getString(StringRes.passitive_cancel));
                    } else if ("reject".equals(message.getCallInfo().getCallStatus())) {
                        callRecordHolder.callText.setText(context.getString(StringRes.initiative_refuse));
                    } else if ("timeout".equals(message.getCallInfo().getCallStatus())) {
                        if (isVideoCall) {
                            callRecordHolder.callText.setText(context.getString(StringRes.video_call_not_accept));
                        } else {
                            callRecordHolder.callText.setText(context.getString(StringRes.call_not_accept));
                        }
                    } else if ("mcu_audio_create".equals(message.getCallInfo().getCallStatus())) {
                        callRecordHolder.callText.setText(context.getString(StringRes.lng_sipmcu_created));
                    } else {
                        callRecordHolder.callText.setText(StringRes.call_opposite);
                    }
                    // The missed-call hint appears only for an unread CallInfo whose status is
                    // "timeout". CallLog rows and rows with no call data always hide it.
                    if ("unread".equals(message.getReadStatus())
                            && "timeout".equals(message.getCallInfo().getCallStatus())) {
                        callRecordHolder.unreadHint.setVisibility(View.VISIBLE);
                    } else {
                        callRecordHolder.unreadHint.setVisibility(View.GONE);
                    }
                } else {
                    callRecordHolder.unreadHint.setVisibility(View.GONE);
                    callRecordHolder.callIcon.setImageResource(DrawableRes.ic_audio_call);
                    callRecordHolder.callText.setText(StringRes.incoming_call);
                }
                if ("encryption".equals(message.getSecurity())) {
                    callRecordHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    callRecordHolder.securityIcon.setVisibility(View.GONE);
                }
                callRecordHolder.callView.setTag(message);
                break;
            }

            case 25: {
                ArticleViewHolder2 articleMultiHolder = (ArticleViewHolder2) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                bindMultiText(message, articleMultiHolder);
                bindReference(articleMultiHolder, message);
                if (!"group".equals(message.getChatType())) {
                    articleMultiHolder.iconImage.setVisibility(View.GONE);
                } else {
                    articleMultiHolder.iconImage.setVisibility(View.VISIBLE);
                }
                articleMultiHolder.articleView.setTag(message);
                break;
            }

            case 26: {
                MediaViewHolder mediaViewHolder = (MediaViewHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                bindTextMessage(message, mediaViewHolder);
                bindReference(mediaViewHolder, message);
                break;
            }

            case 27: {
                DocumentViewHolder documentViewHolder = (DocumentViewHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                bindReplyMessage(message, documentViewHolder);
                bindReference(documentViewHolder, message);
                break;
            }

            case 28: {
                ImageViewHolder imageViewHolder = (ImageViewHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                bindLeftImage(message, imageViewHolder);
                bindReference(imageViewHolder, message);
                break;
            }

            case 29: {
                LinkMessageHolder linkMessageHolder = (LinkMessageHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                bindVoiceMessage(message, linkMessageHolder);
                bindReference(linkMessageHolder, message);
                if (!"group".equals(message.getChatType())) {
                    linkMessageHolder.iconView.setVisibility(View.GONE);
                } else {
                    linkMessageHolder.iconView.setVisibility(View.VISIBLE);
                }
                linkMessageHolder.bubbleView.setTag(message);
                break;
            }

            case 30: {
                BurnLeftViewHolder burnLeftViewHolder = (BurnLeftViewHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                User sender = getSenderUser(message);
                bindSenderName(message, sender, burnLeftViewHolder.nickname);
                if (!"group".equals(message.getChatType())) {
                    burnLeftViewHolder.icon.setVisibility(View.GONE);
                } else {
                    burnLeftViewHolder.icon.setVisibility(View.VISIBLE);
                }
                bindAvatar(burnLeftViewHolder.icon, sender, isUnstableChat, burnLeftViewHolder);
                burnLeftViewHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                setBurnTypeIcon(burnLeftViewHolder.burnButton, messageType, message);
                // This burn variant sets the selection state but attaches no listeners in either
                // mode. setBurnTypeIcon picks the icon from messageType instead of antiShot.
                if (isSelectMode()) {
                    setSelectedState(burnLeftViewHolder, isSelected(message));
                    burnLeftViewHolder.selectIcon.setVisibility(View.VISIBLE);
                    burnLeftViewHolder.selectLayout.setTag(message);
                } else {
                    burnLeftViewHolder.selectIcon.setVisibility(View.GONE);
                }
                if (message.getSecurity().equals("encryption")) {
                    burnLeftViewHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    burnLeftViewHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(message.getmAttention())) {
                    burnLeftViewHolder.attenIcon.setVisibility(View.VISIBLE);
                } else {
                    burnLeftViewHolder.attenIcon.setVisibility(View.GONE);
                }
                burnLeftViewHolder.burnLayout.setTag(message);
                break;
            }

            case 31: {
                LeftUnsupportedHolder unsupportedHolder = (LeftUnsupportedHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                User sender = getSenderUser(message);
                // The select icon is always hidden and there is no select-mode handling. Listeners
                // are attached whenever the fields are non-null.
                unsupportedHolder.selectIcon.setVisibility(View.GONE);
                bindSenderName(message, sender, unsupportedHolder.nicknameText);
                unsupportedHolder.contentText.setText(message.getContent());
                unsupportedHolder.contentText.setTextColor(ContextCompat.getColor(context, ColorRes.gray_99));
                unsupportedHolder.contentText.setTag(message);
                bindAvatar(unsupportedHolder.avatarView, sender, isUnstableChat, unsupportedHolder);
                if (avatarLongClickListener != null) {
                    unsupportedHolder.avatarView.setOnLongClickListener(avatarLongClickListener);
                }
                if (itemLongClickListener != null) {
                    unsupportedHolder.contentText.setOnLongClickListener(itemLongClickListener);
                }
                if (message.getSecurity().equals("encryption")) {
                    unsupportedHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    unsupportedHolder.securityIcon.setVisibility(View.GONE);
                }
                unsupportedHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                break;
            }

            //发送方文本
            case 32: {
                RightTextHolder rightTextHolder = (RightTextHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                if (!"group".equals(message.getChatType())) {
                    rightTextHolder.avatarView.setVisibility(View.GONE);
                    // For non-group rows on screens at least 720 wide, the content view is fixed
                    // at 230dp through ConvertUtils rather than AutoSize. Narrower screens keep
                    // the layout's width, and group rows do not change it.
                    if (screenWidth >= 720) {
                        ((RelativeLayout.LayoutParams) rightTextHolder.contentView.getLayoutParams()).width = ConvertUtils.dip2px(230.0F);
                    }
                } else {
                    rightTextHolder.avatarView.setVisibility(View.VISIBLE);
                }
                bindReplyView(rightTextHolder, message);
                // Send status drives three views. "error" shows the error icon. "inprogress" shows
                // the progress icon and starts its animation. Anything else stops the animation
                // and shows a receipt text. The progress icon's drawable is cast to
                // AnimationDrawable without a check, so the layout must supply one. The stop calls
                // keep a recycled holder from animating after the send finished.
                if ("error".equals(message.getStatus())) {
                    ((AnimationDrawable) rightTextHolder.progressIcon.getDrawable()).stop();
                    rightTextHolder.progressIcon.setVisibility(View.GONE);
                    rightTextHolder.errorIcon.setVisibility(View.VISIBLE);
                    rightTextHolder.statusText.setVisibility(View.GONE);
                } else if ("inprogress".equals(message.getStatus())) {
                    rightTextHolder.errorIcon.setVisibility(View.GONE);
                    rightTextHolder.progressIcon.setVisibility(View.VISIBLE);
                    rightTextHolder.statusText.setVisibility(View.GONE);
                    AnimationDrawable progressAnimation = (AnimationDrawable) rightTextHolder.progressIcon.getDrawable();
                    if (!progressAnimation.isRunning()) {
                        progressAnimation.start();
                    }
                } else {
                    ((AnimationDrawable) rightTextHolder.progressIcon.getDrawable()).stop();
                    rightTextHolder.errorIcon.setVisibility(View.GONE);
                    rightTextHolder.progressIcon.setVisibility(View.GONE);
                    // Which receipt text a sent row shows depends on two checks. Single-chat
                    // receipts apply when the privacy switch is on and isSingleMessageNotAiBot
                    // accepts the adapter's chatType together with this message's with. Otherwise
                    // group receipts apply when GroupReceiptManager allows them for chatType. In
                    // all other cases statusText is hidden. Both checks use the adapter's chatType
                    // field, not the message's own chat type.
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch()
                            && isSingleMessageNotAiBot(chatType, with)) {
                        rightTextHolder.statusText.setVisibility(View.VISIBLE);
                        // The single-chat checks run in this order. A message in "on_destroy"
                        // shows on_remote_destroy unless its read status is already
                        // remote_destory_status. After that come peer_received, peer_read,
                        // peer_destroyed and remote_destory_status, and any other read status
                        // falls through to sent_receipts.
                        if ("on_destroy".equals(message.getStatus())
                                && !"remote_destory_status".equals(message.getReadStatus())) {
                            rightTextHolder.statusText.setText(context.getString(StringRes.on_remote_destroy));
                        } else if ("peer_received".equals(message.getReadStatus())) {
                            // In an unstable chat with privacy set, a peer_received message gets
                            // no new text. statusText is still made visible and keeps whatever
                            // text this holder showed before.
                            if (!"unstable".equals(message.getChatType()) || !message.ispPrivacy()) {
                                rightTextHolder.statusText.setText(context.getString(StringRes.recv_receipts));
                            }
                        } else if ("peer_read".equals(message.getReadStatus())) {
                            rightTextHolder.statusText.setText(context.getString(StringRes.read_receipts));
                        } else if ("peer_destroyed".equals(message.getReadStatus())) {
                            rightTextHolder.statusText.setText(context.getString(StringRes.destroy_receipts));
                        } else if ("remote_destory_status".equals(message.getReadStatus())) {
                            rightTextHolder.statusText.setText(context.getString(StringRes.remote_destroy_status));
                        } else {
                            rightTextHolder.statusText.setText(context.getString(StringRes.sent_receipts));
                        }
                    } else if (GroupReceiptManager.isShowGroupReceipt(chatType)) {
                        rightTextHolder.statusText.setVisibility(View.VISIBLE);
                        // Group receipts while the message is "on_destroy":
                        // someone_remote_destroyed and all_remote_destroyed pick their own texts,
                        // and any other read status shows all_undestroy. Outside "on_destroy",
                        // "read" maps to all_unread, "all_read" to all_read, and both
                        // "someone_read" and unknown statuses map to someone_read.
                        if ("on_destroy".equals(message.getStatus())) {
                            if ("someone_remote_destroyed".equals(message.getReadStatus())) {
                                rightTextHolder.statusText.setText(context.getString(StringRes.someone_destroy));
                            } else if ("all_remote_destroyed".equals(message.getReadStatus())) {
                                rightTextHolder.statusText.setText(context.getString(StringRes.all_destroy));
                            } else {
                                rightTextHolder.statusText.setText(context.getString(StringRes.all_undestroy));
                            }
                        } else if ("read".equals(message.getReadStatus())) {
                            rightTextHolder.statusText.setText(context.getString(StringRes.all_unread));
                        } else if ("someone_read".equals(message.getReadStatus())) {
                            rightTextHolder.statusText.setText(context.getString(StringRes.someone_read));
                        } else if ("all_read".equals(message.getReadStatus())) {
                            rightTextHolder.statusText.setText(context.getString(StringRes.all_read));
                        } else {
                            rightTextHolder.statusText.setText(context.getString(StringRes.someone_read));
                        }
                        // Only the group branch tags statusText with the message. In the
                        // single-chat branch the tag is not reassigned.
                        rightTextHolder.statusText.setTag(message);
                    } else {
                        rightTextHolder.statusText.setVisibility(View.GONE);
                    }
                }
                //是否加密显示UI
                if ("encryption".equals(message.getSecurity())) {
                    rightTextHolder.shortSecurityIcon.setVisibility(View.VISIBLE);
                } else {
                    rightTextHolder.shortSecurityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(message.getmAttention())) {
                    rightTextHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    rightTextHolder.attentionIcon.setVisibility(View.GONE);
                }
                SpannableString expressionString;
                if (message.getContent() != null) {
                    if (screenWidth >= 1080) {
                        expressionString = ExpressionUtils.getExpressionString(context, message.getContent(), 80);
                    } else {
                        expressionString = ExpressionUtils.getExpressionString(context, message.getContent(), 60);
                    }
                    applyTopicSpan(expressionString, rightTextHolder.contentText, message);
                    rightTextHolder.contentText.setText(expressionString);
                } else {
                    rightTextHolder.contentText.setText("");
                    expressionString = null;
                }
                int iconRes = getMimoChatIconRes(message);
                if (iconRes != -1) {
                    rightTextHolder.mimoIcon.setVisibility(View.VISIBLE);
                    rightTextHolder.mimoIcon.setImageResource(iconRes);
                } else {
                    rightTextHolder.mimoIcon.setVisibility(View.GONE);
                }
                rightTextHolder.contentText.setTag(message);
                rightTextHolder.bubbleView.setTag(message);
                bindAvatar(rightTextHolder.avatarView, UserManager.getInstance().getUserMe(), isUnstableChat, rightTextHolder);
                // Sent text longer than 8 characters takes the long layout. For example, 9
                // characters use longTimeText while 8 stay on shortTimeText, whereas received text
                // switches only above 10. A null content always takes the short branch.
                if (expressionString != null && expressionString.length() > 8) {
                    rightTextHolder.shortTimeText.setVisibility(View.GONE);
                    rightTextHolder.shortSecurityIcon.setVisibility(View.GONE);
                    if ("encryption".equals(message.getSecurity())) {
                        rightTextHolder.longSecurityIcon.setVisibility(View.VISIBLE);
                    } else {
                        rightTextHolder.longSecurityIcon.setVisibility(View.GONE);
                    }
                    rightTextHolder.longTimeText.setVisibility(View.VISIBLE);
                    rightTextHolder.longTimeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                } else {
                    rightTextHolder.longTimeText.setVisibility(View.GONE);
                    rightTextHolder.shortTimeText.setVisibility(View.VISIBLE);
                    if ("encryption".equals(message.getSecurity())) {
                        rightTextHolder.shortSecurityIcon.setVisibility(View.VISIBLE);
                    } else {
                        rightTextHolder.shortSecurityIcon.setVisibility(View.GONE);
                    }
                    rightTextHolder.longSecurityIcon.setVisibility(View.GONE);
                    rightTextHolder.shortTimeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                }
                // Select mode clears the error icon, bubble, text and status listeners. Max text
                // width is 290dp for non-group rows and 190dp for group rows, versus 300 and 200
                // in normal mode.
                if (isSelectMode()) {
                    rightTextHolder.errorIcon.setOnClickListener(null);
                    rightTextHolder.errorIcon.setOnTouchListener(null);
                    rightTextHolder.errorIcon.setClickable(false);
                    rightTextHolder.bubbleView.setOnLongClickListener(null);
                    rightTextHolder.bubbleView.setLongClickable(false);
                    rightTextHolder.bubbleView.setOnClickListener(null);
                    rightTextHolder.bubbleView.setClickable(false);
                    rightTextHolder.contentText.setOnClickListener(null);
                    rightTextHolder.contentText.setClickable(false);
                    rightTextHolder.contentText.setEnabled(false);
                    rightTextHolder.contentText.setOnLongClickListener(null);
                    rightTextHolder.contentText.setLongClickable(false);
                    rightTextHolder.statusText.setOnClickListener(null);
                    rightTextHolder.statusText.setOnTouchListener(null);
                    rightTextHolder.statusText.setClickable(false);
                    AutoSize.autoConvertDensityOfGlobal(activity.getActivity());
                    if (!"group".equals(message.getChatType())) {
                        rightTextHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 290.0F));
                    } else {
                        rightTextHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 190.0F));
                    }
                } else {
                    AutoSize.autoConvertDensityOfGlobal(activity.getActivity());
                    if (!"group".equals(message.getChatType())) {
                        rightTextHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 300.0F));
                    } else {
                        rightTextHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 200.0F));
                    }
                    rightTextHolder.contentText.setEnabled(true);
                    if (avatarClickListener2 != null) {
                        rightTextHolder.errorIcon.setOnClickListener(avatarClickListener2);
                        rightTextHolder.errorIcon.setOnTouchListener(avatarClickListener2);
                    }
                    if (itemLongClickListener != null) {
                        rightTextHolder.bubbleView.setOnLongClickListener(itemLongClickListener);
                        rightTextHolder.contentText.setOnLongClickListener(itemLongClickListener);
                    }
                    if (textClickListener != null) {
                        rightTextHolder.statusText.setOnClickListener(textClickListener);
                        rightTextHolder.statusText.setOnTouchListener(textClickListener);
                    }
                    // Links are added only outside select mode. The link colour below is set in
                    // both modes.
                    Linkify.addLinks(rightTextHolder.contentText, SignatureUtils.LINK_PATTERN, "");
                    Linkify.addLinks(rightTextHolder.contentText, SignatureUtils.WEB_URL_PATTERN, "http://", linkifyFilter, null);
                    Linkify.addLinks(rightTextHolder.contentText, SignatureUtils.getPattern(), "tel:");
                }
                // Sent rows use login_anim_color for links, while received rows use title_bg.
                rightTextHolder.contentText.setLinkTextColor(context.getResources().getColor(ColorRes.login_anim_color));
                rightTextHolder.bubbleView.setTag(message);
                rightTextHolder.contentText.setTag(message);
                rightTextHolder.errorIcon.setTag(message);
                // The footer is always hidden for sent text.
                rightTextHolder.footerLayout.setVisibility(View.GONE);
                break;
            }

            //发送方图片
            case 33: {
                RightImageHolder rightImageHolder = (RightImageHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                if ("error".equals(message.getStatus())) {
                    ((AnimationDrawable) rightImageHolder.progressIcon.getDrawable()).stop();
                    rightImageHolder.progressIcon.setVisibility(View.GONE);
                    rightImageHolder.errorIcon.setVisibility(View.VISIBLE);
                    rightImageHolder.statusText.setVisibility(View.GONE);
                } else if (message.getStatus().equals("inprogress")) {
                    rightImageHolder.errorIcon.setVisibility(View.GONE);
                    rightImageHolder.progressIcon.setVisibility(View.VISIBLE);
                    rightImageHolder.statusText.setVisibility(View.GONE);
                    AnimationDrawable progressAnimation = (AnimationDrawable) rightImageHolder.progressIcon.getDrawable();
                    if (!progressAnimation.isRunning()) {
                        progressAnimation.start();
                    }
                } else {
                    ((AnimationDrawable) rightImageHolder.progressIcon.getDrawable()).stop();
                    rightImageHolder.errorIcon.setVisibility(View.GONE);
                    rightImageHolder.progressIcon.setVisibility(View.GONE);
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch()
                            && isSingleMessageNotAiBot(chatType, with)) {
                        rightImageHolder.statusText.setVisibility(View.VISIBLE);
                        if ("on_destroy".equals(message.getStatus())
                                && !"remote_destory_status".equals(message.getReadStatus())) {
                            rightImageHolder.statusText.setText(context.getString(StringRes.on_remote_destroy));
                        } else if ("peer_received".equals(message.getReadStatus())) {
                            if (!"unstable".equals(message.getChatType()) || !message.ispPrivacy()) {
                                rightImageHolder.statusText.setText(context.getString(StringRes.recv_receipts));
                            }
                        } else if (message.getReadStatus().equals("peer_read")) {
                            rightImageHolder.statusText.setText(context.getString(StringRes.read_receipts));
                        } else if (message.getReadStatus().equals("peer_destroyed")) {
                            rightImageHolder.statusText.setText(context.getString(StringRes.destroy_receipts));
                        } else if (message.getReadStatus().equals("remote_destory_status")) {
                            rightImageHolder.statusText.setText(context.getString(StringRes.remote_destroy_status));
                        } else {
                            rightImageHolder.statusText.setText(context.getString(StringRes.sent_receipts));
                        }
                    } else if (GroupReceiptManager.isShowGroupReceipt(chatType)) {
                        rightImageHolder.statusText.setVisibility(View.VISIBLE);
                        if (message.getStatus().equals("on_destroy")) {
                            if (message.getReadStatus().equals("someone_remote_destroyed")) {
                                rightImageHolder.statusText.setText(context.getString(StringRes.someone_destroy));
                            } else if (message.getReadStatus().equals("all_remote_destroyed")) {
                                rightImageHolder.statusText.setText(context.getString(StringRes.all_destroy));
                            } else {
                                rightImageHolder.statusText.setText(context.getString(StringRes.all_undestroy));
                            }
                        } else if (message.getReadStatus().equals("read")) {
                            rightImageHolder.statusText.setText(context.getString(StringRes.all_unread));
                        } else if (message.getReadStatus().equals("someone_read")) {
                            rightImageHolder.statusText.setText(context.getString(StringRes.someone_read));
                        } else if (message.getReadStatus().equals("all_read")) {
                            rightImageHolder.statusText.setText(context.getString(StringRes.all_read));
                        } else {
                            rightImageHolder.statusText.setText(context.getString(StringRes.someone_read));
                        }
                        rightImageHolder.statusText.setTag(message);
                    } else {
                        rightImageHolder.statusText.setVisibility(View.GONE);
                    }
                }
                if ("encryption".equals(message.getSecurity())) {
                    rightImageHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    rightImageHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(message.getmAttention())) {
                    rightImageHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    rightImageHolder.attentionIcon.setVisibility(View.GONE);
                }
                // The time hint is always hidden for sent images.
                rightImageHolder.timeHintText.setVisibility(View.GONE);
                bindReplyView(rightImageHolder, message);
                if (isSelectMode()) {
                    rightImageHolder.errorIcon.setOnTouchListener(null);
                    rightImageHolder.errorIcon.setOnClickListener(null);
                    rightImageHolder.errorIcon.setClickable(false);
                    rightImageHolder.imageView.setOnClickListener(null);
                    rightImageHolder.imageView.setOnTouchListener(null);
                    rightImageHolder.imageView.setClickable(false);
                    rightImageHolder.imageView.setOnLongClickListener(null);
                    rightImageHolder.imageView.setLongClickable(false);
                    rightImageHolder.coverImage.setOnClickListener(null);
                    rightImageHolder.coverImage.setOnTouchListener(null);
                    rightImageHolder.coverImage.setClickable(false);
                    rightImageHolder.coverImage.setOnLongClickListener(null);
                    rightImageHolder.coverImage.setLongClickable(false);
                    rightImageHolder.statusText.setOnClickListener(null);
                    rightImageHolder.statusText.setOnTouchListener(null);
                    rightImageHolder.statusText.setClickable(false);
                } else {
                    if (avatarClickListener2 != null) {
                        rightImageHolder.errorIcon.setOnClickListener(avatarClickListener2);
                        rightImageHolder.errorIcon.setOnTouchListener(avatarClickListener2);
                    }
                    if (deleteClickListener != null) {
                        rightImageHolder.imageView.setOnClickListener(deleteClickListener);
                        rightImageHolder.imageView.setOnTouchListener(deleteClickListener);
                        rightImageHolder.coverImage.setOnClickListener(deleteClickListener);
                        rightImageHolder.coverImage.setOnTouchListener(deleteClickListener);
                    }
                    if (itemLongClickListener != null) {
                        rightImageHolder.imageView.setOnLongClickListener(itemLongClickListener);
                        rightImageHolder.coverImage.setOnLongClickListener(itemLongClickListener);
                    }
                    if (textClickListener != null) {
                        rightImageHolder.statusText.setOnClickListener(textClickListener);
                        rightImageHolder.statusText.setOnTouchListener(textClickListener);
                    }
                }
                bindAvatar(rightImageHolder.avatarImage, UserManager.getInstance().getUserMe(), isUnstableChat, rightImageHolder);
                rightImageHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                //右头像
                if (!"group".equals(message.getChatType())) {
                    rightImageHolder.avatarImage.setVisibility(View.GONE);
                } else {
                    rightImageHolder.avatarImage.setVisibility(View.VISIBLE);
                }
                // Sent images load the bitmap before bindImageMessage, and both use the same
                // scaled size.
                int[] sizeOfImage = AkeyChatUtils.calculateScaledSize(message);
                AkeyChatUtils.loadBitmap(message, rightImageHolder.imageView, getPlaceHolderBitmap(), false, sizeOfImage);
                bindImageMessage(rightImageHolder, sizeOfImage, message);
                rightImageHolder.imageView.setTag(message);
                rightImageHolder.coverImage.setTag(message);
                rightImageHolder.errorIcon.setTag(message);
                setReadOnlyVisibility(rightImageHolder.readStatusView, message);
                // Resets alpha to fully opaque, so a recycled holder does not keep a faded image.
                rightImageHolder.imageView.setAlpha(1.0F);
                break;
            }

            //右侧语音
            case 34: {
                RightAudioHolder rightAudioHolder = (RightAudioHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                if ("error".equals(message.getStatus())) {
                    ((AnimationDrawable) rightAudioHolder.progressIcon.getDrawable()).stop();
                    rightAudioHolder.progressIcon.setVisibility(View.GONE);
                    rightAudioHolder.errorIcon.setVisibility(View.VISIBLE);
                    rightAudioHolder.statusText.setVisibility(View.GONE);
                } else if (message.getStatus().equals("inprogress")) {
                    rightAudioHolder.errorIcon.setVisibility(View.GONE);
                    rightAudioHolder.progressIcon.setVisibility(View.VISIBLE);
                    rightAudioHolder.statusText.setVisibility(View.GONE);
                    AnimationDrawable progressAnimation = (AnimationDrawable) rightAudioHolder.progressIcon.getDrawable();
                    if (!progressAnimation.isRunning()) {
                        progressAnimation.start();
                    }
                } else {
                    ((AnimationDrawable) rightAudioHolder.progressIcon.getDrawable()).stop();
                    rightAudioHolder.errorIcon.setVisibility(View.GONE);
                    rightAudioHolder.progressIcon.setVisibility(View.GONE);
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch()
                            && isSingleMessageNotAiBot(chatType, with)) {
                        rightAudioHolder.statusText.setVisibility(View.VISIBLE);
                        if (message.getStatus().equals("on_destroy")
                                && !message.getReadStatus().equals("remote_destory_status")) {
                            rightAudioHolder.statusText.setText(context.getString(StringRes.on_remote_destroy));
                        } else if (message.getReadStatus().equals("peer_received")) {
                            if (!"unstable".equals(message.getChatType()) || !message.ispPrivacy()) {
                                rightAudioHolder.statusText.setText(context.getString(StringRes.recv_receipts));
                            }
                        } else if (message.getReadStatus().equals("peer_read")) {
                            rightAudioHolder.statusText.setText(context.getString(StringRes.read_receipts));
                        } else if (message.getReadStatus().equals("peer_destroyed")) {
                            rightAudioHolder.statusText.setText(context.getString(StringRes.destroy_receipts));
                        } else if (message.getReadStatus().equals("remote_destory_status")) {
                            rightAudioHolder.statusText.setText(context.getString(StringRes.remote_destroy_status));
                        } else {
                            rightAudioHolder.statusText.setText(context.getString(StringRes.sent_receipts));
                        }
                    } else if (GroupReceiptManager.isShowGroupReceipt(chatType)) {
                        rightAudioHolder.statusText.setVisibility(View.VISIBLE);
                        if (message.getStatus().equals("on_destroy")) {
                            if (message.getReadStatus().equals("someone_remote_destroyed")) {
                                rightAudioHolder.statusText.setText(context.getString(StringRes.someone_destroy));
                            } else if (message.getReadStatus().equals("all_remote_destroyed")) {
                                rightAudioHolder.statusText.setText(context.getString(StringRes.all_destroy));
                            } else {
                                rightAudioHolder.statusText.setText(context.getString(StringRes.all_undestroy));
                            }
                        } else if (message.getReadStatus().equals("read")) {
                            rightAudioHolder.statusText.setText(context.getString(StringRes.all_unread));
                        } else if (message.getReadStatus().equals("someone_read")) {
                            rightAudioHolder.statusText.setText(context.getString(StringRes.someone_read));
                        } else if (message.getReadStatus().equals("all_read")) {
                            rightAudioHolder.statusText.setText(context.getString(StringRes.all_read));
                        } else {
                            rightAudioHolder.statusText.setText(context.getString(StringRes.someone_read));
                        }
                        rightAudioHolder.statusText.setTag(message);
                    } else {
                        rightAudioHolder.statusText.setVisibility(View.GONE);
                    }
                }
                //是否加密显示UI
                if ("encryption".equals(message.getSecurity())) {
                    rightAudioHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    rightAudioHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(message.getmAttention())) {
                    rightAudioHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    rightAudioHolder.attentionIcon.setVisibility(View.GONE);
                }
                bindReplyView(rightAudioHolder, message);
                if (isSelectMode()) {
                    clearAllListeners(rightAudioHolder.audioLayout, rightAudioHolder.statusText, rightAudioHolder.errorIcon);
                } else {
                    if (avatarClickListener2 != null) {
                        rightAudioHolder.errorIcon.setOnClickListener(avatarClickListener2);
                        rightAudioHolder.errorIcon.setOnTouchListener(avatarClickListener2);
                    }
                    // fileHolderCache is the click and touch listener for the sent voice bubble.
                    if (fileHolderCache != null) {
                        rightAudioHolder.audioLayout.setOnClickListener(fileHolderCache);
                        rightAudioHolder.audioLayout.setOnTouchListener(fileHolderCache);
                    }
                    if (itemLongClickListener != null) {
                        rightAudioHolder.audioLayout.setOnLongClickListener(itemLongClickListener);
                    }
                    if (textClickListener != null) {
                        rightAudioHolder.statusText.setOnClickListener(textClickListener);
                        rightAudioHolder.statusText.setOnTouchListener(textClickListener);
                    }
                }
                bindAvatar(rightAudioHolder.avatarImage, UserManager.getInstance().getUserMe(), isUnstableChat, messageViewHolder);
                rightAudioHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                // Sent voice rows also need a non-null attachment for the duration.
                rightAudioHolder.durationText.setText(DateUtils.getAudioDur(message.getAttachment()
                        .getAudioLength()));
                // Uses the same playing rule as received audio: only the message whose id equals
                // clickAudioMessageId is drawn as playing.
                setRightAudioPlaying(message.getUniqueId().equals(clickAudioMessageId), rightAudioHolder);
                //右头像
                if (!"group".equals(message.getChatType())) {
                    rightAudioHolder.avatarImage.setVisibility(View.GONE);
                } else {
                    rightAudioHolder.avatarImage.setVisibility(View.VISIBLE);
                }
                rightAudioHolder.audioLayout.setTag(message);
                rightAudioHolder.errorIcon.setTag(message);
                break;
            }

            //右侧视频
            case 35: {
                RightVideoHolder rightVideoHolder = (RightVideoHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                if ("error".equals(message.getStatus())) {
                    ((AnimationDrawable) rightVideoHolder.progressIcon.getDrawable()).stop();
                    rightVideoHolder.progressIcon.setVisibility(View.GONE);
                    // loadingMask is hidden on error and when done, and is left as is while in
                    // progress.
                    rightVideoHolder.loadingMask.setVisibility(View.GONE);
                    rightVideoHolder.errorIcon.setVisibility(View.VISIBLE);
                    rightVideoHolder.statusText.setVisibility(View.GONE);
                } else if ("inprogress".equals(message.getStatus())) {
                    rightVideoHolder.errorIcon.setVisibility(View.GONE);
                    rightVideoHolder.progressIcon.setVisibility(View.VISIBLE);
                    rightVideoHolder.statusText.setVisibility(View.GONE);
                    AnimationDrawable progressAnimation = (AnimationDrawable) rightVideoHolder.progressIcon.getDrawable();
                    if (!progressAnimation.isRunning()) {
                        progressAnimation.start();
                    }
                } else {
                    ((AnimationDrawable) rightVideoHolder.progressIcon.getDrawable()).stop();
                    rightVideoHolder.errorIcon.setVisibility(View.GONE);
                    rightVideoHolder.progressIcon.setVisibility(View.GONE);
                    rightVideoHolder.loadingMask.setVisibility(View.GONE);
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch()
                            && isSingleMessageNotAiBot(chatType, with)) {
                        rightVideoHolder.statusText.setVisibility(View.VISIBLE);
                        if (message.getStatus().equals("on_destroy")
                                && !message.getReadStatus().equals("remote_destory_status")) {
                            rightVideoHolder.statusText.setText(context.getString(StringRes.on_remote_destroy));
                        } else if (message.getReadStatus().equals("peer_received")) {
                            if (!"unstable".equals(message.getChatType()) || !message.ispPrivacy()) {
                                rightVideoHolder.statusText.setText(context.getString(StringRes.recv_receipts));
                            }
                        } else if (message.getReadStatus().equals("peer_read")) {
                            rightVideoHolder.statusText.setText(context.getString(StringRes.read_receipts));
                        } else if (message.getReadStatus().equals("peer_destroyed")) {
                            rightVideoHolder.statusText.setText(context.getString(StringRes.destroy_receipts));
                        } else if (message.getReadStatus().equals("remote_destory_status")) {
                            rightVideoHolder.statusText.setText(context.getString(StringRes.remote_destroy_status));
                        } else {
                            rightVideoHolder.statusText.setText(context.getString(StringRes.sent_receipts));
                        }
                    } else if (GroupReceiptManager.isShowGroupReceipt(chatType)) {
                        rightVideoHolder.statusText.setVisibility(View.VISIBLE);
                        if (message.getStatus().equals("on_destroy")) {
                            if (message.getReadStatus().equals("someone_remote_destroyed")) {
                                rightVideoHolder.statusText.setText(context.getString(StringRes.someone_destroy));
                            } else if (message.getReadStatus().equals("all_remote_destroyed")) {
                                rightVideoHolder.statusText.setText(context.getString(StringRes.all_destroy));
                            } else {
                                rightVideoHolder.statusText.setText(context.getString(StringRes.all_undestroy));
                            }
                        } else if (message.getReadStatus().equals("read")) {
                            rightVideoHolder.statusText.setText(context.getString(StringRes.all_unread));
                        } else if (message.getReadStatus().equals("someone_read")) {
                            rightVideoHolder.statusText.setText(context.getString(StringRes.someone_read));
                        } else if (message.getReadStatus().equals("all_read")) {
                            rightVideoHolder.statusText.setText(context.getString(StringRes.all_read));
                        } else {
                            rightVideoHolder.statusText.setText(context.getString(StringRes.someone_read));
                        }
                        rightVideoHolder.statusText.setTag(message);
                    } else {
                        rightVideoHolder.statusText.setVisibility(View.GONE);
                    }
                }
                //是否加密
                if ("encryption".equals(message.getSecurity())) {
                    rightVideoHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    rightVideoHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(message.getmAttention())) {
                    rightVideoHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    rightVideoHolder.attentionIcon.setVisibility(View.GONE);
                }
                bindReplyView(rightVideoHolder, message);
                if (isSelectMode()) {
                    clearAllListeners(rightVideoHolder.videoImage, rightVideoHolder.statusText, rightVideoHolder.errorIcon);
                } else {
                    if (avatarClickListener2 != null) {
                        rightVideoHolder.errorIcon.setOnClickListener(avatarClickListener2);
                        rightVideoHolder.errorIcon.setOnTouchListener(avatarClickListener2);
                    }
                    if (copyClickListener != null) {
                        rightVideoHolder.videoImage.setOnClickListener(copyClickListener);
                        rightVideoHolder.videoImage.setOnTouchListener(copyClickListener);
                    }
                    if (itemLongClickListener != null) {
                        rightVideoHolder.videoImage.setOnLongClickListener(itemLongClickListener);
                    }
                    if (textClickListener != null) {
                        rightVideoHolder.statusText.setOnClickListener(textClickListener);
                        rightVideoHolder.statusText.setOnTouchListener(textClickListener);
                    }
                }
                int[] videoImgSize = AkeyChatUtils.calculateScaledSize(message);
                ImageView videoView = rightVideoHolder.videoImage;
                // applySendBubble sizes the content, bubble and preview from the same scaled size
                // that loadBitmap uses two lines later.
                applySendBubble(rightVideoHolder.contentView, rightVideoHolder.bubbleView, videoView, videoImgSize);
                bindAvatar(rightVideoHolder.avatarImage, UserManager.getInstance().getUserMe(), isUnstableChat, rightVideoHolder);
                rightVideoHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                AkeyChatUtils.loadBitmap(message, videoView, getPlaceHolderBitmap(), false, videoImgSize);
                //右头像
                if (!"group".equals(message.getChatType())) {
                    rightVideoHolder.avatarImage.setVisibility(View.GONE);
                } else {
                    rightVideoHolder.avatarImage.setVisibility(View.VISIBLE);
                }
                rightVideoHolder.videoImage.setTag(message);
                rightVideoHolder.errorIcon.setTag(message);
                setReadOnlyVisibility(rightVideoHolder.readStatusView, message);
                break;
            }

            //右侧文件
            case 36: {
                RightFileHolder rightFileHolder = (RightFileHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                if ("error".equals(message.getStatus())) {
                    ((AnimationDrawable) rightFileHolder.progressIcon.getDrawable()).stop();
                    rightFileHolder.progressIcon.setVisibility(View.GONE);
                    rightFileHolder.errorIcon.setVisibility(View.VISIBLE);
                    rightFileHolder.statusText.setVisibility(View.GONE);
                } else if ("inprogress".equals(message.getStatus())) {
                    rightFileHolder.errorIcon.setVisibility(View.GONE);
                    rightFileHolder.progressIcon.setVisibility(View.VISIBLE);
                    rightFileHolder.statusText.setVisibility(View.GONE);
                    AnimationDrawable progressAnimation = (AnimationDrawable) rightFileHolder.progressIcon.getDrawable();
                    if (!progressAnimation.isRunning()) {
                        progressAnimation.start();
                    }
                } else {
                    ((AnimationDrawable) rightFileHolder.progressIcon.getDrawable()).stop();
                    rightFileHolder.errorIcon.setVisibility(View.GONE);
                    rightFileHolder.progressIcon.setVisibility(View.GONE);
                    if (AppConfigManager.getInstance().getPrivacyShowSwitch()
                            && isSingleMessageNotAiBot(chatType, with)) {
                        rightFileHolder.statusText.setVisibility(View.VISIBLE);
                        if ("on_destroy".equals(message.getStatus())
                                && !"remote_destory_status".equals(message.getReadStatus())) {
                            rightFileHolder.statusText.setText(context.getString(StringRes.on_remote_destroy));
                        } else if ("peer_received".equals(message.getReadStatus())) {
                            if (!"unstable".equals(message.getChatType()) || !message.ispPrivacy()) {
                                rightFileHolder.statusText.setText(context.getString(StringRes.recv_receipts));
                            }
                        } else if (message.getReadStatus().equals("peer_read")) {
                            rightFileHolder.statusText.setText(context.getResources().getString(StringRes.read_receipts));
                        } else if (message.getReadStatus().equals("peer_destroyed")) {
                            rightFileHolder.statusText.setText(context.getResources()
                                    .getString(StringRes.destroy_receipts));
                        } else if (message.getReadStatus().equals("remote_destory_status")) {
                            rightFileHolder.statusText.setText(context.getResources()
                                    .getString(StringRes.remote_destroy_status));
                        } else {
                            rightFileHolder.statusText.setText(context.getResources().getString(StringRes.sent_receipts));
                        }
                    } else if (GroupReceiptManager.isShowGroupReceipt(chatType)) {
                        rightFileHolder.statusText.setVisibility(View.VISIBLE);
                        if (message.getStatus().equals("on_destroy")) {
                            if (message.getReadStatus().equals("someone_remote_destroyed")) {
                                rightFileHolder.statusText.setText(context.getString(StringRes.someone_destroy));
                            } else if (message.getReadStatus().equals("all_remote_destroyed")) {
                                rightFileHolder.statusText.setText(context.getString(StringRes.all_destroy));
                            } else {
                                rightFileHolder.statusText.setText(context.getString(StringRes.all_undestroy));
                            }
                        } else if (message.getReadStatus().equals("read")) {
                            rightFileHolder.statusText.setText(context.getString(StringRes.all_unread));
                        } else if (message.getReadStatus().equals("someone_read")) {
                            rightFileHolder.statusText.setText(context.getString(StringRes.someone_read));
                        } else if (message.getReadStatus().equals("all_read")) {
                            rightFileHolder.statusText.setText(context.getString(StringRes.all_read));
                        } else {
                            rightFileHolder.statusText.setText(context.getString(StringRes.someone_read));
                        }
                        rightFileHolder.statusText.setTag(message);
                    } else {
                        rightFileHolder.statusText.setVisibility(View.GONE);
                    }
                }
                if (message.getSecurity().equals("encryption")) {
                    rightFileHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    rightFileHolder.securityIcon.setVisibility(View.GONE);
                }
                if ("attention".equals(message.getmAttention())) {
                    rightFileHolder.attentionIcon.setVisibility(View.VISIBLE);
                } else {
                    rightFileHolder.attentionIcon.setVisibility(View.GONE);
                }
                Attachment attachment = message.getAttachment();
                if (attachment != null) {
                    if (message.isDirectory()) {
                        rightFileHolder.fileNameText.setText(attachment.getFolderName());
                    } else {
                        String fileName = attachment.getFilename();
                        if (fileName != null) {
                            rightFileHolder.fileNameText.setText(fileName);
                        } else {
                            rightFileHolder.fileNameText.setText(context.getString(StringRes.cant_get_file_name));
                        }
                    }
                    // A null size shows empty text here, whereas received files show
                    // cant_get_file_name.
                    if (message.getAttachment().getFileSize() != null) {
                        rightFileHolder.fileSizeText.setText(message.getAttachment().getFileSize());
                    } else {
                        rightFileHolder.fileSizeText.setText("");
                    }
                    refreshFileIcon2(message, rightFileHolder.fileIcon, false);
                }
                bindReplyView(rightFileHolder, message);
                if (isSelectMode()) {
                    rightFileHolder.errorIcon.setOnClickListener(null);
                    rightFileHolder.errorIcon.setClickable(false);
                    rightFileHolder.bubbleLayout.setOnLongClickListener(null);
                    rightFileHolder.bubbleLayout.setLongClickable(false);
                    rightFileHolder.bubbleLayout.setOnTouchListener(null);
                    rightFileHolder.bubbleLayout.setOnClickListener(null);
                    rightFileHolder.bubbleLayout.setClickable(false);
                    rightFileHolder.statusText.setOnClickListener(textClickListener);
                    rightFileHolder.statusText.setOnTouchListener(null);
                    rightFileHolder.statusText.setClickable(false);
                } else {
                    if (avatarClickListener2 != null) {
                        rightFileHolder.errorIcon.setOnClickListener(avatarClickListener2);
                    }
                    if (itemLongClickListener != null) {
                        rightFileHolder.bubbleLayout.setOnLongClickListener(itemLongClickListener);
                    }
                    if (fileClickListener != null) {
                        rightFileHolder.bubbleLayout.setOnClickListener(fileClickListener);
                        rightFileHolder.bubbleLayout.setOnTouchListener(fileClickListener);
                    }
                    if (textClickListener != null) {
                        rightFileHolder.statusText.setOnClickListener(textClickListener);
                        rightFileHolder.statusText.setOnTouchListener(textClickListener);
                    }
                }
                bindAvatar(rightFileHolder.avatarImage, UserManager.getInstance().getUserMe(), isUnstableChat, rightFileHolder);
                // Unlike the block above, this reads the attachment without a null check, so a
                // sent file message must carry one.
                String fileStatus = message.getAttachment().getFileStatus();
                updateDownloadProgress(rightFileHolder.progressBar, rightFileHolder.progressTextView,
                        rightFileHolder.fileStateText, fileStatus, null, null);
                if (!"group".equals(message.getChatType())) {
                    rightFileHolder.avatarImage.setVisibility(View.GONE);
                } else {
                    rightFileHolder.avatarImage.setVisibility(View.VISIBLE);
                }
                rightFileHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                rightFileHolder.bubbleLayout.setTag(message);
                rightFileHolder.errorIcon.setTag(message);
                setReadOnlyVisibility(rightFileHolder.readStatusView, message);
                break;
            }

            //右侧阅后即焚
            case 37: {
                RightBurnHolder rightBurnHolder = (RightBurnHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                if ("error".equals(message.getStatus())) {
                    ((AnimationDrawable) rightBurnHolder.progressIcon.getDrawable()).stop();
                    rightBurnHolder.progressIcon.setVisibility(View.GONE);
                    rightBurnHolder.statusText.setVisibility(View.GONE);
                    rightBurnHolder.errorIcon.setVisibility(View.VISIBLE);
                    // The burn icon and title are chosen from antiShot in the error and
                    // in-progress paths. In the done path they are chosen only under
                    // burn_after_read. A sent message whose destroy value is anything else keeps
                    // the icon and title already on the holder.
                    if (message.getAttachment() != null && message.getAttachment().getAntiShot() == 1) {
                        rightBurnHolder.burnIcon.setImageResource(DrawableRes.ic_noshot_message);
                        rightBurnHolder.burnTitleText.setText(StringRes.no_shot_msg_title);
                    } else {
                        rightBurnHolder.burnIcon.setImageResource(DrawableRes.ic_burn_message);
                        rightBurnHolder.burnTitleText.setText(StringRes.burn_after_read_msg_title);
                    }
                } else if ("inprogress".equals(message.getStatus())) {
                    rightBurnHolder.errorIcon.setVisibility(View.GONE);
                    rightBurnHolder.progressIcon.setVisibility(View.VISIBLE);
                    rightBurnHolder.statusText.setVisibility(View.GONE);
                    if (message.getAttachment() != null && message.getAttachment().getAntiShot() == 1) {
                        rightBurnHolder.burnIcon.setImageResource(DrawableRes.ic_noshot_message);
                        rightBurnHolder.burnTitleText.setText(StringRes.no_shot_msg_title);
                    } else {
                        rightBurnHolder.burnIcon.setImageResource(DrawableRes.ic_burn_message);
                        rightBurnHolder.burnTitleText.setText(StringRes.burn_after_read_msg_title);
                    }
                    AnimationDrawable progressAnimation = (AnimationDrawable) rightBurnHolder.progressIcon.getDrawable();
                    if (!progressAnimation.isRunning()) {
                        progressAnimation.start();
                    }
                } else {
                    ((AnimationDrawable) rightBurnHolder.progressIcon.getDrawable()).stop();
                    rightBurnHolder.errorIcon.setVisibility(View.GONE);
                    rightBurnHolder.progressIcon.setVisibility(View.GONE);
                    // Burn-after-read messages use their own receipt rules. The single-chat branch
                    // has no on_destroy check and no unstable-privacy exception. In the group
                    // branch outside "on_destroy", "read" maps to all_unburn, "all_destroyed" to
                    // all_burn, and "someone_destroyed" and unknown statuses to someone_burn.
                    if ("burn_after_read".equals(message.getDestroy())) {
                        if (AppConfigManager.getInstance().getPrivacyShowSwitch()
                                && isSingleMessageNotAiBot(chatType, with)) {
                            rightBurnHolder.statusText.setVisibility(View.VISIBLE);
                            if ("peer_received".equals(message.getReadStatus())) {
                                rightBurnHolder.statusText.setText(context.getString(StringRes.recv_receipts));
                            } else if ("peer_read".equals(message.getReadStatus())) {
                                rightBurnHolder.statusText.setText(context.getString(StringRes.read_receipts));
                            } else if ("peer_destroyed".equals(message.getReadStatus())) {
                                rightBurnHolder.statusText.setText(context.getString(StringRes.destroy_receipts));
                            } else if ("remote_destory_status".equals(message.getReadStatus())) {
                                rightBurnHolder.statusText.setText(context.getString(StringRes.remote_destroy_status));
                            } else {
                                rightBurnHolder.statusText.setText(context.getString(StringRes.sent_receipts));
                            }
                            if (message.getAttachment() != null && message.getAttachment().getAntiShot() == 1) {
                                rightBurnHolder.burnIcon.setImageResource(DrawableRes.ic_noshot_message);
                                rightBurnHolder.burnTitleText.setText(StringRes.no_shot_msg_title);
                            } else {
                                rightBurnHolder.burnIcon.setImageResource(DrawableRes.ic_burn_message);
                                rightBurnHolder.burnTitleText.setText(StringRes.burn_after_read_msg_title);
                            }
                        } else if (GroupReceiptManager.isShowGroupReceipt(chatType)) {
                            rightBurnHolder.statusText.setVisibility(View.VISIBLE);
                            if ("on_destroy".equals(message.getStatus())) {
                                if ("someone_remote_destroyed".equals(message.getReadStatus())) {
                                    rightBurnHolder.statusText.setText(context.getString(StringRes.someone_destroy));
                                } else if ("all_remote_destroyed".equals(message.getReadStatus())) {
                                    rightBurnHolder.statusText.setText(context.getString(StringRes.all_destroy));
                                } else {
                                    rightBurnHolder.statusText.setText(context.getString(StringRes.all_undestroy));
                                }
                            } else {
                                if ("read".equals(message.getReadStatus())) {
                                    rightBurnHolder.statusText.setText(context.getString(StringRes.all_unburn));
                                } else if ("someone_destroyed".equals(message.getReadStatus())) {
                                    rightBurnHolder.statusText.setText(context.getString(StringRes.someone_burn));
                                } else if ("all_destroyed".equals(message.getReadStatus())) {
                                    rightBurnHolder.statusText.setText(context.getString(StringRes.all_burn));
                                } else {
                                    rightBurnHolder.statusText.setText(context.getString(StringRes.someone_burn));
                                }
                                if (message.getAttachment() != null && message.getAttachment().getAntiShot() == 1) {
                                    rightBurnHolder.burnIcon.setImageResource(DrawableRes.ic_noshot_message);
                                    rightBurnHolder.burnTitleText.setText(StringRes.no_shot_msg_title);
                                } else {
                                    rightBurnHolder.burnIcon.setImageResource(DrawableRes.ic_burn_message);
                                    rightBurnHolder.burnTitleText.setText(StringRes.burn_after_read_msg_title);
                                }
                            }
                            rightBurnHolder.statusText.setTag(message);
                        } else {
                            rightBurnHolder.statusText.setVisibility(View.GONE);
                            if (message.getAttachment() != null && message.getAttachment().getAntiShot() == 1) {
                                rightBurnHolder.burnIcon.setImageResource(DrawableRes.ic_noshot_message);
                                rightBurnHolder.burnTitleText.setText(StringRes.no_shot_msg_title);
                            } else {
                                rightBurnHolder.burnIcon.setImageResource(DrawableRes.ic_burn_message);
                                rightBurnHolder.burnTitleText.setText(StringRes.burn_after_read_msg_title);
                            }
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch()
                            && isSingleMessageNotAiBot(chatType, with)) {
                        rightBurnHolder.statusText.setVisibility(View.VISIBLE);
                        if (message.getStatus().equals("on_destroy")
                                && !message.getReadStatus().equals("remote_destory_status")) {
                            rightBurnHolder.statusText.setText(context.getString(StringRes.on_remote_destroy));
                        } else if (message.getReadStatus().equals("peer_received")) {
                            if (!"unstable".equals(message.getChatType()) || !message.ispPrivacy()) {
                                rightBurnHolder.statusText.setText(context.getString(StringRes.recv_receipts));
                            }
                        } else if (message.getReadStatus().equals("peer_read")) {
                            rightBurnHolder.statusText.setText(context.getString(StringRes.read_receipts));
                        } else if (message.getReadStatus().equals("peer_destroyed")) {
                            rightBurnHolder.statusText.setText(context.getString(StringRes.destroy_receipts));
                        } else if (message.getReadStatus().equals("remote_destory_status")) {
                            rightBurnHolder.statusText.setText(context.getString(StringRes.remote_destroy_status));
                        } else {
                            rightBurnHolder.statusText.setText(context.getString(StringRes.sent_receipts));
                        }
                    } else if (GroupReceiptManager.isShowGroupReceipt(chatType)) {
                        rightBurnHolder.statusText.setVisibility(View.VISIBLE);
                        if (message.getStatus().equals("on_destroy")) {
                            if (message.getReadStatus().equals("someone_remote_destroyed")) {
                                rightBurnHolder.statusText.setText(context.getString(StringRes.someone_destroy));
                            } else if (message.getReadStatus().equals("all_remote_destroyed")) {
                                rightBurnHolder.statusText.setText(context.getString(StringRes.all_destroy));
                            } else {
                                rightBurnHolder.statusText.setText(context.getString(StringRes.all_undestroy));
                            }
                        } else if (message.getReadStatus().equals("read")) {
                            rightBurnHolder.statusText.setText(context.getString(StringRes.all_unread));
                        } else if (message.getReadStatus().equals("someone_read")) {
                            rightBurnHolder.statusText.setText(context.getString(StringRes.someone_read));
                        } else if (message.getReadStatus().equals("all_read")) {
                            rightBurnHolder.statusText.setText(context.getString(StringRes.all_read));
                        } else {
                            rightBurnHolder.statusText.setText(context.getString(StringRes.someone_read));
                        }
                        rightBurnHolder.statusText.setTag(message);
                    } else {
                        rightBurnHolder.statusText.setVisibility(View.GONE);
                    }
                }
                // bindSecurityAndAttention takes the place of the inline security and attention
                // checks used in the other sent cases.
                bindSecurityAndAttention(message, rightBurnHolder.securityIcon, rightBurnHolder.attentionIcon);
                if (isSelectMode()) {
                    setSelectedState(rightBurnHolder, isSelected(message));
                    rightBurnHolder.selectLayout.setOnClickListener(selectClickListener);
                    rightBurnHolder.selectLayout.setTag(message);
                    rightBurnHolder.selectIcon.setVisibility(View.VISIBLE);
                    clearAllListeners(rightBurnHolder.bubbleView, rightBurnHolder.statusText, rightBurnHolder.errorIcon);
                } else {
                    rightBurnHolder.selectLayout.setOnClickListener(null);
                    rightBurnHolder.selectLayout.setClickable(false);
                    rightBurnHolder.selectIcon.setVisibility(View.GONE);
                    if (avatarClickListener2 != null) {
                        rightBurnHolder.errorIcon.setOnClickListener(avatarClickListener2);
                        rightBurnHolder.errorIcon.setOnTouchListener(avatarClickListener2);
                    }
                    // Outside select mode, taps on the sent burn bubble go to
                    // onAvatarClickListener.
                    if (onAvatarClickListener != null) {
                        rightBurnHolder.bubbleView.setOnClickListener(onAvatarClickListener);
                        rightBurnHolder.bubbleView.setOnTouchListener(onAvatarClickListener);
                    }
                    if (itemLongClickListener != null) {
                        rightBurnHolder.bubbleView.setOnLongClickListener(itemLongClickListener);
                    }
                    if (textClickListener != null) {
                        rightBurnHolder.statusText.setOnClickListener(textClickListener);
                        rightBurnHolder.statusText.setOnTouchListener(textClickListener);
                    }
                }
                bindAvatar(rightBurnHolder.avatarImage, UserManager.getInstance().getUserMe(), isUnstableChat, messageViewHolder);
                if (!"group".equals(message.getChatType())) {
                    rightBurnHolder.avatarImage.setVisibility(View.GONE);
                } else {
                    rightBurnHolder.avatarImage.setVisibility(View.VISIBLE);
                }
                rightBurnHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                rightBurnHolder.bubbleView.setTag(message);
                rightBurnHolder.errorIcon.setTag(message);
                break;
            }

            case 39: {
                RightCardHolder rightCardHolder = (RightCardHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                bindRightCard(message, rightCardHolder, UserManager.getInstance().getUserMe());
                bindReplyView(rightCardHolder, message);
                // The break inside the if ends the case, so the VISIBLE line runs only for group
                // rows.
                if (!"group".equals(message.getChatType())) {
                    rightCardHolder.avatarImage.setVisibility(View.GONE);
                    break;
                }
                rightCardHolder.avatarImage.setVisibility(View.VISIBLE);
                break;
            }

            //右侧通话记录
            case 40: {
                RightCallHolder rightCallHolder = (RightCallHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                bindAvatar(rightCallHolder.avatarImage, UserManager.getInstance().getUserMe(), isUnstableChat, rightCallHolder);
                rightCallHolder.callText.setSelected(false);
                // Sent call rows map status codes differently from received ones in case 24. Code
                // 3 shows passitive_refuse, 6 shows initiative_cancel and 8 shows call_stop, while
                // the same 8 shows call_not_accept on a received row. Any other code shows
                // void_cancle.
                if (message != null && message.getCallLog() != null) {
                    CallLog callLog = message.getCallLog();
                    rightCallHolder.callIcon.setImageResource(DrawableRes.ic_audio_call);
                    if (callLog.getDuration() > 0L && callLog.isGoThrough()) {
                        rightCallHolder.callText.setText(context.getString(StringRes.call_duration_x,
                                DateUtils.getCallDurHms(callLog.getDuration())));
                    } else if (callLog.getStatusCode() == 3) {
                        rightCallHolder.callText.setText(context.getString(StringRes.passitive_refuse));
                    } else if (callLog.getStatusCode() == 6) {
                        rightCallHolder.callText.setText(context.getString(StringRes.initiative_cancel));
                    } else if (callLog.getStatusCode() == 8) {
                        rightCallHolder.callText.setText(context.getString(StringRes.call_stop));
                    } else {
                        rightCallHolder.callText.setText(context.getString(StringRes.void_cancle));
                    }
                } else if (message != null && message.getCallInfo() != null) {
                    boolean isVideoCall = "video_p2p".equals(message.getCallInfo().getCallType());
                    if (isVideoCall) {
                        rightCallHolder.callIcon.setImageResource(DrawableRes.ic_video_call);
                    } else {
                        rightCallHolder.callIcon.setImageResource(DrawableRes.ic_audio_call);
                    }
                    if ("accepted".equals(message.getCallInfo().getCallStatus())) {
                        rightCallHolder.callText.setText(context.getString(StringRes.call_duration_x,
                                DateUtils.getCallDurHms(message.getCallInfo().getLength())));
                    } else if ("cancel".equals(message.getCallInfo().getCallStatus())) {
                        rightCallHolder.callText.setText(context.getString(StringRes.initiative_cancel));
                    } else if ("reject".equals(message.getCallInfo().getCallStatus())) {
                        rightCallHolder.callText.setText(context.getString(StringRes.passitive_refuse));
                    } else if ("timeout".equals(message.getCallInfo().getCallStatus())) {
                        if (isVideoCall) {
                            rightCallHolder.callText.setText(context.getString(StringRes.video_call_not_accept));
                        } else {
                            rightCallHolder.callText.setText(context.getString(StringRes.initiative_cancel));
                        }
                    } else if ("mcu_audio_create".equals(message.getCallInfo().getCallStatus())) {
                        rightCallHolder.callText.setText(context.getString(StringRes.lng_sipmcu_created));
                    } else {
                        rightCallHolder.callText.setText(StringRes.call_opposite);
                    }
                } else {
                    rightCallHolder.callIcon.setImageResource(DrawableRes.ic_audio_call);
                    rightCallHolder.callText.setText(StringRes.call_opposite);
                }
                if ("encryption".equals(message.getSecurity())) {
                    rightCallHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    rightCallHolder.securityIcon.setVisibility(View.GONE);
                }
                if (isSelectMode()) {
                    setSelectedState(rightCallHolder, isSelected(message));
                    rightCallHolder.selectLayout.setOnClickListener(selectClickListener);
                    rightCallHolder.selectLayout.setTag(message);
                    rightCallHolder.selectIcon.setVisibility(View.VISIBLE);
                    rightCallHolder.callView.setOnClickListener(null);
                    rightCallHolder.callView.setClickable(false);
                    rightCallHolder.callView.setOnLongClickListener(null);
                    rightCallHolder.callView.setLongClickable(false);
                } else {
                    rightCallHolder.selectIcon.setVisibility(View.GONE);
                    rightCallHolder.selectLayout.setOnClickListener(null);
                    rightCallHolder.selectLayout.setLongClickable(false);
                    if (articleClickListener2 != null) {
                        rightCallHolder.callView.setOnClickListener(articleClickListener2);
                    }
                    if (itemLongClickListener != null) {
                        rightCallHolder.callView.setOnLongClickListener(itemLongClickListener);
                    }
                }
                rightCallHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                if (!"group".equals(message.getChatType())) {
                    rightCallHolder.avatarImage.setVisibility(View.GONE);
                } else {
                    rightCallHolder.avatarImage.setVisibility(View.VISIBLE);
                }
                rightCallHolder.callView.setTag(message);
                break;
            }

            case 41: {
                RightArticleHolder rightArticleHolder = (RightArticleHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                bindRightArticle(message, rightArticleHolder, UserManager.getInstance().getUserMe());
                bindReplyView(rightArticleHolder, message);
                if (!"group".equals(message.getChatType())) {
                    rightArticleHolder.avatarImage.setVisibility(View.GONE);
                } else {
                    rightArticleHolder.avatarImage.setVisibility(View.VISIBLE);
                }
                rightArticleHolder.articleView.setTag(message);
                break;
            }

            case 42: {
                RightMediaHolder rightMediaHolder = (RightMediaHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                bindRightMedia(message, rightMediaHolder, UserManager.getInstance().getUserMe());
                bindReplyView(rightMediaHolder, message);
                if (!"group".equals(message.getChatType())) {
                    rightMediaHolder.avatarImage.setVisibility(View.GONE);
                    break;
                }
                rightMediaHolder.avatarImage.setVisibility(View.VISIBLE);
                break;
            }

            case 43: {
                RightDocumentHolder rightDocumentHolder = (RightDocumentHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                bindRightDocument(message, rightDocumentHolder, UserManager.getInstance().getUserMe());
                bindReplyView(rightDocumentHolder, message);
                if (!"group".equals(message.getChatType())) {
                    rightDocumentHolder.avatarImage.setVisibility(View.GONE);
                    break;
                }
                rightDocumentHolder.avatarImage.setVisibility(View.VISIBLE);
                break;
            }

            case 44: {
                RightArticleImageHolder rightArticleImageHolder = (RightArticleImageHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                bindRightArticleImage(message, rightArticleImageHolder, UserManager.getInstance().getUserMe());
                bindReplyView(rightArticleImageHolder, message);
                if (!"group".equals(message.getChatType())) {
                    rightArticleImageHolder.avatarImage.setVisibility(View.GONE);
                    break;
                }
                rightArticleImageHolder.avatarImage.setVisibility(View.VISIBLE);
                break;
            }

            case 45: {
                RightLinkHolder rightLinkHolder = (RightLinkHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                bindRightLink(message, rightLinkHolder, UserManager.getInstance().getUserMe());
                bindReplyView(rightLinkHolder, message);
                if (!"group".equals(message.getChatType())) {
                    rightLinkHolder.avatarImage.setVisibility(View.GONE);
                } else {
                    rightLinkHolder.avatarImage.setVisibility(View.VISIBLE);
                }
                rightLinkHolder.bubbleView.setTag(message);
                break;
            }

            case 46: {
                RightBurnHolder rightBurnHolder = (RightBurnHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                if ("error".equals(message.getStatus())) {
                    ((AnimationDrawable) rightBurnHolder.progressIcon.getDrawable()).stop();
                    rightBurnHolder.progressIcon.setVisibility(View.GONE);
                    rightBurnHolder.statusText.setVisibility(View.GONE);
                    rightBurnHolder.errorIcon.setVisibility(View.VISIBLE);
                    // setBurnTypeIcon picks the icon from messageType and the message, in place of
                    // the antiShot checks in case 37.
                    setBurnTypeIcon(rightBurnHolder.burnIcon, messageType, message);
                } else if ("inprogress".equals(message.getStatus())) {
                    rightBurnHolder.errorIcon.setVisibility(View.GONE);
                    rightBurnHolder.progressIcon.setVisibility(View.VISIBLE);
                    rightBurnHolder.statusText.setVisibility(View.GONE);
                    setBurnTypeIcon(rightBurnHolder.burnIcon, messageType, message);
                    AnimationDrawable progressAnimation = (AnimationDrawable) rightBurnHolder.progressIcon.getDrawable();
                    if (!progressAnimation.isRunning()) {
                        progressAnimation.start();
                    }
                } else {
                    ((AnimationDrawable) rightBurnHolder.progressIcon.getDrawable()).stop();
                    rightBurnHolder.errorIcon.setVisibility(View.GONE);
                    rightBurnHolder.progressIcon.setVisibility(View.GONE);
                    if ("burn_after_read".equals(message.getDestroy())) {
                        if (AppConfigManager.getInstance().getPrivacyShowSwitch()
                                && isSingleMessageNotAiBot(chatType, with)) {
                            rightBurnHolder.statusText.setVisibility(View.VISIBLE);
                            if ("peer_received".equals(message.getReadStatus())) {
                                rightBurnHolder.statusText.setText(context.getString(StringRes.recv_receipts));
                            } else if ("peer_read".equals(message.getReadStatus())) {
                                rightBurnHolder.statusText.setText(context.getString(StringRes.read_receipts));
                            } else if ("peer_destroyed".equals(message.getReadStatus())) {
                                rightBurnHolder.statusText.setText(context.getString(StringRes.destroy_receipts));
                            } else if ("remote_destory_status".equals(message.getReadStatus())) {
                                rightBurnHolder.statusText.setText(context.getString(StringRes.remote_destroy_status));
                            } else {
                                rightBurnHolder.statusText.setText(context.getString(StringRes.sent_receipts));
                            }
                            setBurnTypeIcon(rightBurnHolder.burnIcon, messageType, message);
                        } else if (GroupReceiptManager.isShowGroupReceipt(chatType)) {
                            rightBurnHolder.statusText.setVisibility(View.VISIBLE);
                            if ("on_destroy".equals(message.getStatus())) {
                                if ("someone_remote_destroyed".equals(message.getReadStatus())) {
                                    rightBurnHolder.statusText.setText(context.getString(StringRes.someone_destroy));
                                } else if ("all_remote_destroyed".equals(message.getReadStatus())) {
                                    rightBurnHolder.statusText.setText(context.getString(StringRes.all_destroy));
                                } else {
                                    rightBurnHolder.statusText.setText(context.getString(StringRes.all_undestroy));
                                }
                            } else {
                                if ("read".equals(message.getReadStatus())) {
                                    rightBurnHolder.statusText.setText(context.getString(StringRes.all_unburn));
                                } else if ("someone_destroyed".equals(message.getReadStatus())) {
                                    rightBurnHolder.statusText.setText(context.getString(StringRes.someone_burn));
                                } else if ("all_destroyed".equals(message.getReadStatus())) {
                                    rightBurnHolder.statusText.setText(context.getString(StringRes.all_burn));
                                } else {
                                    rightBurnHolder.statusText.setText(context.getString(StringRes.someone_burn));
                                }
                                setBurnTypeIcon(rightBurnHolder.burnIcon, messageType, message);
                            }
                            rightBurnHolder.statusText.setTag(message);
                        } else {
                            rightBurnHolder.statusText.setVisibility(View.GONE);
                        }
                    } else if (AppConfigManager.getInstance().getPrivacyShowSwitch()
                            && isSingleMessageNotAiBot(chatType, with)) {
                        rightBurnHolder.statusText.setVisibility(View.VISIBLE);
                        if (message.getStatus().equals("on_destroy")
                                && !message.getReadStatus().equals("remote_destory_status")) {
                            rightBurnHolder.statusText.setText(context.getString(StringRes.on_remote_destroy));
                        } else if (message.getReadStatus().equals("peer_received")) {
                            if (!"unstable".equals(message.getChatType()) || !message.ispPrivacy()) {
                                rightBurnHolder.statusText.setText(context.getString(StringRes.recv_receipts));
                            }
                        } else if (message.getReadStatus().equals("peer_read")) {
                            rightBurnHolder.statusText.setText(context.getString(StringRes.read_receipts));
                        } else if (message.getReadStatus().equals("peer_destroyed")) {
                            rightBurnHolder.statusText.setText(context.getString(StringRes.destroy_receipts));
                        } else if (message.getReadStatus().equals("remote_destory_status")) {
                            rightBurnHolder.statusText.setText(context.getString(StringRes.remote_destroy_status));
                        } else {
                            rightBurnHolder.statusText.setText(context.getString(StringRes.sent_receipts));
                        }
                    } else if (GroupReceiptManager.isShowGroupReceipt(chatType)) {
                        rightBurnHolder.statusText.setVisibility(View.VISIBLE);
                        if (message.getStatus().equals("on_destroy")) {
                            if (message.getReadStatus().equals("someone_remote_destroyed")) {
                                rightBurnHolder.statusText.setText(context.getString(StringRes.someone_destroy));
                            } else if (message.getReadStatus().equals("all_remote_destroyed")) {
                                rightBurnHolder.statusText.setText(context.getString(StringRes.all_destroy));
                            } else {
                                rightBurnHolder.statusText.setText(context.getString(StringRes.all_undestroy));
                            }
                        } else if (message.getReadStatus().equals("read")) {
                            rightBurnHolder.statusText.setText(context.getString(StringRes.all_unread));
                        } else if (message.getReadStatus().equals("someone_read")) {
                            rightBurnHolder.statusText.setText(context.getString(StringRes.someone_read));
                        } else if (message.getReadStatus().equals("all_read")) {
                            rightBurnHolder.statusText.setText(context.getString(StringRes.all_read));
                        } else {
                            rightBurnHolder.statusText.setText(context.getString(StringRes.someone_read));
                        }
                        rightBurnHolder.statusText.setTag(message);
                    } else {
                        rightBurnHolder.statusText.setVisibility(View.GONE);
                    }
                }
                bindSecurityAndAttention(message, rightBurnHolder.securityIcon, rightBurnHolder.attentionIcon);
                if (isSelectMode()) {
                    setSelectedState(rightBurnHolder, isSelected(message));
                    rightBurnHolder.selectLayout.setOnClickListener(selectClickListener);
                    rightBurnHolder.selectLayout.setTag(message);
                    rightBurnHolder.selectIcon.setVisibility(View.VISIBLE);
                    clearAllListeners(rightBurnHolder.bubbleView, rightBurnHolder.statusText, rightBurnHolder.errorIcon);
                } else {
                    rightBurnHolder.selectLayout.setOnClickListener(null);
                    rightBurnHolder.selectLayout.setClickable(false);
                    rightBurnHolder.selectIcon.setVisibility(View.GONE);
                    // Outside select mode only statusText gets a listener here. The bubble and
                    // error icon get none in this case.
                    if (textClickListener != null) {
                        rightBurnHolder.statusText.setOnClickListener(textClickListener);
                        rightBurnHolder.statusText.setOnTouchListener(textClickListener);
                    }
                }
                bindAvatar(rightBurnHolder.avatarImage, UserManager.getInstance().getUserMe(), isUnstableChat, messageViewHolder);
                if (!"group".equals(message.getChatType())) {
                    rightBurnHolder.avatarImage.setVisibility(View.GONE);
                } else {
                    rightBurnHolder.avatarImage.setVisibility(View.VISIBLE);
                }
                rightBurnHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                rightBurnHolder.bubbleView.setTag(message);
                rightBurnHolder.errorIcon.setTag(message);
                break;
            }

            case 47: {
                RightUnsupportedHolder unsupportedHolder = (RightUnsupportedHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                User sender = getSenderUser(message);
                unsupportedHolder.selectIcon.setVisibility(View.GONE);
                unsupportedHolder.contentText.setText(message.getContent());
                unsupportedHolder.contentText.setTextColor(ContextCompat.getColor(context, ColorRes.gray_99));
                unsupportedHolder.contentText.setTag(message);
                // The avatar comes from getSenderUser, not from getUserMe as in the other sent
                // cases. This case has no select-mode handling, so listeners are attached whenever
                // the fields are set.
                bindAvatar(unsupportedHolder.avatarImage, sender, isUnstableChat, unsupportedHolder);
                if (itemLongClickListener != null) {
                    unsupportedHolder.contentText.setOnLongClickListener(itemLongClickListener);
                }
                if (avatarLongClickListener != null) {
                    unsupportedHolder.avatarImage.setOnLongClickListener(avatarLongClickListener);
                }
                if (message.getSecurity().equals("encryption")) {
                    unsupportedHolder.securityIcon.setVisibility(View.VISIBLE);
                } else {
                    unsupportedHolder.securityIcon.setVisibility(View.GONE);
                }
                unsupportedHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                break;
            }

            case 48: {
                DlpMessageHolder dlpMessageHolder = (DlpMessageHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                dlpMessageHolder.bindReceivedMsgDLP(isUnstableChat, message);
                bindReference(dlpMessageHolder, message);
                break;
            }

            case 49: {
                GroupCardHolder groupCardHolder = (GroupCardHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                bindRedPacketHolder(message, groupCardHolder, UserManager.getInstance().getUserMe());
                bindReplyView(groupCardHolder, message);
                //右头像
                if (!"group".equals(message.getChatType())) {
                    groupCardHolder.avatarImage.setVisibility(View.GONE);
                    break;
                }
                groupCardHolder.avatarImage.setVisibility(View.VISIBLE);
                break;
            }

            case 50: {
                ContactMessageHolder contactViewHolder = (ContactMessageHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                bindReceivedRedPacket(message, contactViewHolder, UserManager.getInstance().getUserMe());
                bindSenderName(message, getSenderUser(message), contactViewHolder.nicknameText);
                bindReplyView(contactViewHolder, message);
                if (!"group".equals(message.getChatType())) {
                    contactViewHolder.avatarImage.setVisibility(View.GONE);
                    break;
                }
                contactViewHolder.avatarImage.setVisibility(View.VISIBLE);
                break;
            }

            case 51: {
                LeftGenericHolder leftGenericHolder = (LeftGenericHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                User sender = getSenderUser(message);
                // getNickName() is called directly, so getSenderUser must return a non-null user
                // here. Other received cases go through bindSenderName.
                leftGenericHolder.nicknameText.setText(sender.getNickName());
                leftGenericHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                bindGenericMessage(leftGenericHolder, message, sender, isUnstableChat);
                break;
            }

            case 52: {
                RightGenericHolder rightGenericHolder = (RightGenericHolder) messageViewHolder;
                ChatMessage message = (ChatMessage) chatMessageItem.getValue();
                rightGenericHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                bindGenericMessage(rightGenericHolder, message, UserManager.getInstance().getUserMe(), isUnstableChat);
                break;
            }

            // Unknown view types bind nothing beyond the position and message fields set above.
            default:
                break;
        }
    }
}
