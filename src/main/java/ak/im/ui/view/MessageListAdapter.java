package ak.im.ui.view;

import ak.im.module.AKTopic;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.module.ThumbLoadFailed;
import ak.im.module.User;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.Log;
import im.utils.ScreenUtils2;
import im.utils.StringUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.StringRes;
import app.ids.ViewIds;

import listener.MessageClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
    public int pendingCount = 0;

    private List<ChatMessageItem> messages;
    private IBaseActivity baseActivity;


    private String chatType;
    private Group group;
    private final int avatarWidth;
    private final int leftMargin;
    private final int rightMargin;
    private final int topMargin;

    private LayoutInflater mInflater;
    private int mWidth;
    private RecyclerView mListView;
    Drawable audioPlayAnimDrawable = null;
    Drawable leftAnimationDrawable = null;
    Drawable failedDrawable = null;
    Drawable rightAnimationDrawable = null;
    HashMap<String, Integer> emojiSizes = new HashMap<>();
    private HashMap<String, ThumbLoadFailed> thumbLoadFailedMap = new HashMap<>();
    private AKTopic currentTopic;
    private SparseArray<String> indexedStrings;
    private SparseArray<String> indexedNames;
    private SparseArray<String> indexedLabels;
    private SparseArray<String> indexedTexts;
    private String keyword = "";
    private Set<String> messageIdSet = new HashSet<>();
    private ArrayList<MessageListEntry> listEntries = new ArrayList<>();
    /**
     * mode starts at 0 and is read and written only through these accessors.
     */
    public static class SelectMode {
        private int mode = 0;
        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }
    }

    private HashMap<String, ChatMessage> messageMap;
    SelectMode currentMode = new SelectMode();
    /**
     * Linkify calls this for every candidate match. A match becomes a link only when
     * isValidLinkPrefix accepts the text around start and end.
     */
    Linkify.MatchFilter linkifyFilter = (sender, start, end) -> isValidLinkPrefix(sender, start, end);
    public MessageListAdapter(IBaseActivity activity, List<ChatMessageItem> msgList, String type, Object o, PullDownList list) {
        messages = msgList;
        baseActivity = activity;
        context = baseActivity.getContext();
        chatType = type;
        // group is cast and kept only for group chats. For every other chat type it stays null, so
        // any use of it has to be guarded by the chat type.
        if("group".equals(chatType)) {
            group = (Group) o;
        }
        // Sizes are given in dp and turned into pixels for this screen's density. context must be
        // assigned before this point, because both these calls and the inflater lookup read it.
        avatarWidth = display.DisplayUtil.dipToPx(context, 50);
        leftMargin = display.DisplayUtil.dipToPx(context, 30);
        rightMargin = display.DisplayUtil.dipToPx(context, 0);
        topMargin = display.DisplayUtil.dipToPx(context, 0);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mWidth = ScreenUtils2.screenWidth();
        mListView=list;
    }


    /**
     * get the user according to the message
     *
     * @param msg the message
     */
    @Nullable
    private User getSenderUser(ChatMessage msg) {
        if(msg == null) {
            Log.w("MessageListAdapter", "msg is null,return null:u");
            return null;
        }
        String senderJID = msg.getFrom();
        String senderName = UserManager.getInstance().getUserNameByJid(senderJID);
        //if the chat room and the sender are me,
        //then we think this is myself cloud message
        if (UserManager.getInstance().isUserMebyJID(senderName)
                && UserManager.getInstance().isUserMebyJID(msg.getWith()))
            return UserManager.getInstance().getPrivateCloud();
        else
            return UserManager.getInstance().getUserInfoByName(senderName, false, true);
    }

    /**
     * The view fields stay null until createStickerHolder fills them from the inflated layout.
     */
    class StickerMessageHolder extends MessageViewHolder {
        private ImageView iconImage;
        private TextView messageText;
        private TextView timeText;
        private ImageView securityImage;

        public StickerMessageHolder(View itemView, int type) {
            super(itemView, type);
        }

    }

    class VideoMessageHolder extends BaseMessageHolder {
        private ImageView securityImage;
        private TextView timeText;
        private TextView nameText;
        private View bubbleView;
        private ImageView playIcon;
        private TextView progressText;


        private ImageView iconImage;
        private TextView durationLabel;

        private ImageView attenImage;
        private ImageView avatarImage;

        private ImageView avatarImage2;

        private VideoMessageHolder(View itemView, int type) {
            super(itemView, type);
        }
    }

    class ArticleHolder extends MessageViewHolder {
        ArticleMultiView articleView;

        private ArticleHolder(View itemView, int type) {
            super(itemView, type);
        }

    }

    class ImageMessageHolder extends MessageViewHolder {
        View rootView;
        ImageView articleImage;
        TextView titleText;
        TextView abstractText;
        TextView viewAllText;

        public ImageMessageHolder(View itemView, int type) {
            super(itemView, type);
        }

    }

    private Context context;
    private View.OnLongClickListener itemLongClickListener = null;
    private boolean loadImageWhenListInIdle = false;
    private boolean listInIdle = true;

    private List<ChatMessage> mess = new ArrayList<>();
    private View.OnLongClickListener avatarLongClickListener = null;
    private MessageClickListener textClickListener = null;
    private MessageClickListener imageClickListener = null;
    private MessageClickListener audioClickListener = null;
    private MessageClickListener videoClickListener = null;
    private MessageClickListener fileClickListener = null;
    private MessageClickListener locationClickListener = null;
    private MessageClickListener resendClickListener = null;
    private MessageClickListener receiptClickListener = null;
    private MessageClickListener avatarClickListener = null;
    private MessageClickListener quoteClickListener = null;
    private MessageClickListener voteClickListener = null;
    private MessageClickListener articleLayoutClickListener = null;
    private MessageClickListener articleListener = null;
    private MessageClickListener selectClickListener = null;
    private MessageClickListener urlClickListener = null;
    private MessageClickListener noticeClickListener = null;
    private View.OnLongClickListener textLongClickListener = null;
    private MessageClickListener tipClickListener = null;
    private MessageClickListener replyClickListener = null;
    private MessageClickListener forwardClickListener = null;


    @SuppressLint("ClickableViewAccessibility")
    private ForwardHolder createRightImageHolder(View convertView, int type) {
        // Each field is bound by view id, and some field names do not match the id they are given.
        // The id decides which view a field refers to.
        final ForwardHolder holder = new ForwardHolder(convertView, type);
        holder.contentView = convertView.findViewById(ViewIds.ref_head);
        holder.avatarView = convertView.findViewById(ViewIds.reply_pic);
        holder.nameView = convertView.findViewById(ViewIds.reply_name);
        holder.expandableText = convertView.findViewById(ViewIds.et_expandable_text);       holder.bubbleView = convertView.findViewById(ViewIds.layout_right_image_bg);
        holder.avatarImage = convertView.findViewById(ViewIds.iv_icon);
        holder.fileNameText = convertView.findViewById(ViewIds.receipts_txt);
        holder.imageView = convertView.findViewById(ViewIds.iv_right_image_thumb);
        holder.progressIcon = convertView.findViewById(ViewIds.sent_failed_img);
        holder.playIcon = convertView.findViewById(ViewIds.sending_progress_img);
        holder.attenImage = convertView.findViewById(ViewIds.security_img);
        holder.percentText = convertView.findViewById(ViewIds.progress_txt);
                holder.timeText = convertView.findViewById(ViewIds.btn_right_time);
        holder.avatarImage2 = convertView.findViewById(ViewIds.atten_msg_img);
        holder.contentLayout = convertView.findViewById(ViewIds.ll_msg_time);
        holder.footerLayout = convertView.findViewById(ViewIds.rl_img_root);
        holder.captionText = convertView.findViewById(ViewIds.only_read_status);
        // The holder is stored as the view's tag so it can be looked up from the view itself.
        convertView.setTag(holder);
        return holder;
    }

    class ForwardHolder extends BaseMessageHolder {
        private TextView fileNameText;
        private ImageView imageView;
        private TextView percentText;
        private TextView timeText;
        private ImageView avatarImage2;



        private LinearLayout contentLayout;
        private RelativeLayout footerLayout;
        private TextView captionText;
        private View bubbleView;
        private ImageView avatarImage;
        private ImageView progressIcon;
        private ImageView playIcon;
        private ImageView attenImage;

        private ForwardHolder(View itemView, int type) {
            super(itemView, type);
        }


    }

    /**
     * set message security icon
     *
     * @param imgSecurityIcon the icon view
     * @param type the message type
     * @param msg the message
     */
    private void setEncryptedIcon(ImageView imgSecurityIcon, String type, ChatMessage msg) {
        // Burn-after-read takes precedence over the message type. It shows the no-screenshot icon
        // only when an attachment exists with antiShot equal to 1, and the burn icon otherwise,
        // including when there is no attachment. msg must not be null.
        if ("burn_after_read".equals(msg.getDestroy())) {
            if(msg.getAttachment() != null && msg.getAttachment().getAntiShot() == 1)
                imgSecurityIcon.setImageResource(DrawableRes.ic_encrypted_noshot);
            else
                imgSecurityIcon.setImageResource(DrawableRes.ic_encrypted_burn);
        } else {
            // Any type not listed here, including null, falls back to the text icon.
            if ("video".equals(type))
                imgSecurityIcon.setImageResource(DrawableRes.ic_encrypted_video);
            else if ("audio".equals(type))
                imgSecurityIcon.setImageResource(DrawableRes.ic_encrypted_audio);
            else if ("file".equals(type))
                imgSecurityIcon.setImageResource(DrawableRes.ic_encrypted_file);
            else if ("image".equals(type))
                imgSecurityIcon.setImageResource(DrawableRes.ic_encrypted_img);
            else
                imgSecurityIcon.setImageResource(DrawableRes.ic_encrypted_txt);
        }
    }


    /**
     * Create time Holder
     */
    private SignTextHolder createTimeHolder(View convertView, int type) {
        final SignTextHolder holder = new SignTextHolder(convertView, type);
        holder.timeText = convertView.findViewById(ViewIds.time);
        convertView.setTag(holder);
        return holder;
    }

    class SignTextHolder extends SignHolder {
        private TextView timeText;

        public SignTextHolder(View itemView, int type) {
            super(itemView, type);
        }


    }

    /**
     * apply topic span to text view
     */
    private void applyTopicSpan(SpannableString sp, TextView invoker, ChatMessage msg) {
        // The topic span is never added in channel, bot or unstable chats, in a single chat with
        // the assistant, or while select mode is on. In those cases the text keeps no topic
        // styling at all.
        String chatType = msg.getChatType();
        if("channel".equals(chatType)|| "bot".equals(chatType)|| "unstable".equals(chatType)) return;
        if("single".equals(chatType)) {
            if(AkeyChatUtils.isAKeyAssistant(msg.getWith())) { // assistant
                return;
            }
        }
        if(isSelectMode()) return;
        String content = msg.getContent();
        // The span always starts at offset 0 and runs for the length of the topic name, so the
        // topic is expected to begin the text. For example, a 6-character name styles characters 0
        // to 5.
        String topicName = AKTopic.findTopic(content);
        if (topicName != null) {
            AKTopic topic = MessageManager.getInstance().getTopic(topicName,msg.getWith());

            if (topic != null) {
                TopicSpan cs;
                int color;
                // The tappable TopicSpan is added only when no topic is currently open. The color
                // span below is applied either way, so inside a topic the name is colored but does
                // nothing when tapped.
                if(currentTopic==null){
                 cs = new TopicSpan(topic, baseActivity, msg.getChatType());
                    sp.setSpan(cs, 0, topicName.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // The Theme overload of getColor exists only from API 23 (M). Older releases must
                // use the single-argument form.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    color = baseActivity.getContext().getResources().
                            getColor(ColorRes.topic_color, null);
                else
                    color = baseActivity.getContext().getResources().getColor(ColorRes.topic_color);
                sp.setSpan(new ForegroundColorSpan(color), 0, topicName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Without LinkMovementMethod the TextView does not pass taps to clickable spans,
                // so the topic would look linked but do nothing.
                invoker.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    private LinkCardHolder createTextHolder(View convertView, int type) {
        final LinkCardHolder holder = new LinkCardHolder(convertView, type);
        holder.contentView = convertView.findViewById(ViewIds.ref_head);
        holder.avatarView = convertView.findViewById(ViewIds.reply_pic);
        holder.nameView = convertView.findViewById(ViewIds.reply_name);
        holder.expandableText = convertView.findViewById(ViewIds.et_expandable_text);       holder.avatarImage = convertView.findViewById(ViewIds.iv_icon);
        holder.receiptsText = convertView.findViewById(ViewIds.receipts_txt);
        holder.senderText=convertView.findViewById(ViewIds.mimoSenderTV);
        holder.messageText = convertView.findViewById(ViewIds.btn_right_text);

        holder.sentFailedImage = convertView.findViewById(ViewIds.sent_failed_img);
        holder. sendingProgressImage= convertView.findViewById(ViewIds.sending_progress_img);
        holder.securityImageBottom = convertView.findViewById(ViewIds.security_img_bottom);
        holder.securityImage = convertView.findViewById(ViewIds.security_img);
        holder.attenImage = convertView.findViewById(ViewIds.atten_msg_img);
        holder.typeImage=convertView.findViewById(ViewIds.mimoTypeIV);
        holder.timeRightText = convertView.findViewById(ViewIds.btn_right_time_right);
        holder.timeBottomText = convertView.findViewById(ViewIds.btn_right_time_bottom);
        holder.longClickLayout = convertView.findViewById(ViewIds.btn_right_text_long_click_id);
        convertView.setTag(holder);
        return holder;
    }

    private void bindCardInfo(ChatMessage message, TextView cardTypeText, ImageView avatarImage, TextView nickNameText, TextView akeyIdText) {
        // When there is no card info, no text is changed, but loadCardAvatar is still called, with
        // ci as null.
        IMMessage.CardInfo ci = message.getCardInfo();
        if(ci != null) {
            String cardType = ci.cardType;
            if(!StringUtils.isEmptyString(ci.nickname))
                nickNameText.setText(ci.nickname);
            if("single".equals(cardType)) {
                cardTypeText.setText(context.getString(StringRes.user_card));
                if(!StringUtils.isEmptyString(ci.akeyId))
                    akeyIdText.setText(ci.akeyId);
                else
                    akeyIdText.setText(context.getString(StringRes.not_set_akey_id));
            } else if("group".equals(cardType)) {
                cardTypeText.setText(context.getString(StringRes.group_card));
                // A group card without an id hides the field with INVISIBLE, so the row keeps its
                // space. The other card types show a placeholder string instead.
                if(!StringUtils.isEmptyString(ci.akeyId)) {
                    akeyIdText.setText(ci.akeyId);
                    akeyIdText.setVisibility(View.VISIBLE);
                }
                else {
                    akeyIdText.setVisibility(View.INVISIBLE);
                }
            } else if("channel".equals(cardType)) {
                cardTypeText.setText(context.getString(StringRes.channel_card));
                if(!StringUtils.isEmptyString(ci.akeyId))
                    akeyIdText.setText(ci.akeyId);
                else
                    akeyIdText.setText(context.getString(StringRes.not_set_channel_id));
            } else if("bot".equals(cardType)) {
                cardTypeText.setText(context.getString(StringRes.bot_card));
                if(!StringUtils.isEmptyString(ci.akeyId))
                    akeyIdText.setText(ci.akeyId);
                else
                    akeyIdText.setText(context.getString(StringRes.not_set_akey_id));
            }
        }
        loadCardAvatar(ci,avatarImage);
    }

    private StickerMessageHolder createStickerHolder(View convertView, int type) {
        final StickerMessageHolder holder = new StickerMessageHolder(convertView, type);
        holder.iconImage = convertView.findViewById(ViewIds.iv_icon);
        holder.messageText = convertView.findViewById(ViewIds.btn_right_text);
        holder.timeText = convertView.findViewById(ViewIds.btn_right_time_bottom);
        holder.securityImage = convertView.findViewById(ViewIds.security_img_bottom);
        convertView.setTag(holder);
        return holder;
    }

    /**
     * Holders are recycled, so each branch has to undo what the other sets up: long-click, the
     * select icon and the select-area click. Otherwise a view reused after switching modes would
     * keep the old behaviour.
     */
    private void bindArticleMulti(ChatMessage msg, ArticleHolder holder) {
        holder.articleView.inflateArticles(msg);
        if (isSelectMode()) {
            holder.articleView.setOnLongClickListener(null);
            holder.articleView.setLongClickable(false);
            setSelectedState(holder, isSelected(msg));
            // The message is stored as the select area's tag so that selectClickListener can tell
            // which message was toggled.
            holder.selectArea.setTag(msg);
            holder.articleView.clearListener();
            holder.selectIcon.setVisibility(View.VISIBLE);
            holder.selectArea.setOnClickListener(selectClickListener);
        } else {
            holder.selectArea.setOnClickListener(null);
            holder.selectArea.setClickable(false);
            holder.selectIcon.setVisibility(View.GONE);
            // Listeners are attached only when they have been set. A null listener leaves whatever
            // an earlier bind put on the recycled view.
            if (null != itemLongClickListener) {
                holder.articleView.setOnLongClickListener(itemLongClickListener);
            }
            holder.articleView.setListener();
        }
    }

    class NoteHolder extends MessageViewHolder {


        private NoteHolder(View itemView, int type) {
            super(itemView, type);
        }

        private TextView timeTipText;
    }

    class CardMessageHolder extends BaseMessageHolder {
        private ImageView avatarImage;
        private ImageView iconImage;
        private ImageView securityImage;
        private TextView timestampText;
        private TextView cardTypeText;
        private ImageView attenImage;
        private View cardView;
        private TextView senderNameText;
        private TextView nickNameText;
        private TextView akeyIdText;

        public CardMessageHolder(View itemView, int type) {
            super(itemView, type);
        }

    }

    private VideoMessageHolder createVideoHolder(View convertView, int type) {
        final VideoMessageHolder holder = new VideoMessageHolder(convertView, type);
        holder.contentView = convertView.findViewById(ViewIds.ref_head);
        holder.avatarView = convertView.findViewById(ViewIds.reply_pic);
        holder.nameView = convertView.findViewById(ViewIds.reply_name);
        holder.expandableText = convertView.findViewById(ViewIds.et_expandable_text);       holder.bubbleView = convertView.findViewById(ViewIds.layout_right_video_bg);
        holder.iconImage = convertView.findViewById(ViewIds.iv_icon);
        holder.durationLabel = convertView.findViewById(ViewIds.receipts_txt);
        holder.playIcon = convertView.findViewById(ViewIds.iv_right_video_thumb);
        holder.securityImage = convertView.findViewById(ViewIds.sent_failed_img);
        holder.avatarImage = convertView.findViewById(ViewIds.sending_progress_img);
        holder.progressText = convertView.findViewById(ViewIds.progress_txt);
        holder.attenImage = convertView.findViewById(ViewIds.security_img);
        holder.avatarImage2 = convertView.findViewById(ViewIds.atten_msg_img);
        holder.timeText = convertView.findViewById(ViewIds.btn_right_time);
        holder.nameText = convertView.findViewById(ViewIds.only_read_status);
        convertView.setTag(holder);
        return holder;
    }

    private void bindSingleArticle(ChatMessage msg, ImageMessageHolder holder) {
        bindArticles(msg, holder.titleText, holder.articleImage, holder.abstractText);
        // The tag is set before branching so that both the long-click and the click listener can
        // read the message from the view.
        holder.rootView.setTag(msg);
        if (isSelectMode()) {
            setSelectedState(holder, isSelected(msg));
            holder.rootView.setOnLongClickListener(null);
            holder.rootView.setLongClickable(false);
            holder.rootView.setOnClickListener(null);
            holder.rootView.setClickable(false);
            holder.selectArea.setOnClickListener(selectClickListener);
            holder.selectArea.setTag(msg);
            holder.selectIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectIcon.setVisibility(View.GONE);
            holder.selectArea.setOnClickListener(null);
            holder.selectArea.setClickable(false);
            if (null != itemLongClickListener) {
                holder.rootView.setOnLongClickListener(itemLongClickListener);
            }
            if (articleListener != null) {
                holder.rootView.setOnClickListener(articleListener);
            }
        }
    }

    private NoteHolder createNoteHolder(View convertView, int type) {
        final NoteHolder holder = new NoteHolder(convertView, type);
        holder.timeTipText = convertView.findViewById(ViewIds.tv_time_tip);
        convertView.setTag(holder);
        return holder;
    }

    private RecallHolder createTipHolder(View convertView, int type) {
        final RecallHolder holder = new RecallHolder(convertView, type);
        holder.tipText = convertView.findViewById(ViewIds.tv_tips);
        convertView.setTag(holder);
        return holder;
    }

    private void bindCard(ChatMessage msg, CardMessageHolder holder) {
        User user = getSenderUser(msg);

        bindSenderName(msg, user, holder.senderNameText);
        bindStatusIcons(msg, holder.securityImage, holder.attenImage);
        bindCardInfo(msg, holder.cardTypeText, holder.avatarImage,holder.nickNameText,holder.akeyIdText);
        // The avatar flag is true only when the hosting context is a ChatActivity or a
        // NewUnStableChatActivity.
        bindAvatar(holder.iconImage, user, NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context), holder);
        // The timestamp is parsed as a decimal long. A null or non-numeric value throws
        // NumberFormatException while binding.
        holder.timestampText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));

        holder.cardView.setTag(msg);
        if (isSelectMode()) {
            clearClickListeners(holder.cardView, holder.iconImage);
        } else {
            if (null != itemLongClickListener) {
                holder.cardView.setOnLongClickListener(itemLongClickListener);
            }
            if (null != articleLayoutClickListener) {
                holder.cardView.setOnClickListener(articleLayoutClickListener);
                // The same object is registered as both the click and the touch listener, so a
                // MessageClickListener must implement View.OnTouchListener as well as
                // View.OnClickListener.
                holder.cardView.setOnTouchListener(articleLayoutClickListener);
            }
            if (null != avatarLongClickListener) {
                holder.iconImage.setOnLongClickListener(avatarLongClickListener);
            }
        }
    }

    /**
     * A view holder for multi article message
     */
    private ArticleHolder createArticleMultiHolder(View convertView, int type) {
        final ArticleHolder holder = new ArticleHolder(convertView, type);
        holder.articleView = convertView.findViewById(ViewIds.amv_id);
        // These listeners are read once, when the holder is created. A listener assigned after
        // views have been created does not reach those ArticleMultiView instances.
        holder.articleView.setArticleClickListener(articleListener);
        holder.articleView.setArticleLongClickListener(itemLongClickListener);
        convertView.setTag(holder);
        return holder;
    }

    private void bindMultiText(ChatMessage msg, ArticleViewHolder2 holder2) {
        User user = getSenderUser(msg);
        bindSenderName(msg, user, holder2.nicknameText);
        bindStatusIcons(msg, holder2.securityImage, holder2.attenImage);

        bindArticleContent(msg, holder2.articleTitle, holder2.articleImage, holder2.articleDesc, holder2.articleUrl, holder2.articleFrom);
        bindAvatar(holder2.iconImage, user, NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context), holder2);
        holder2.timestampText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));

        holder2.articleView.setTag(msg);
        // In select mode only the long-click handlers are removed. Plain clicks on the article
        // view are not cleared here.
        if (isSelectMode()) {
            holder2.articleView.setOnLongClickListener(null);
            holder2.articleView.setLongClickable(false);
            holder2.iconImage.setOnLongClickListener(null);
            holder2.iconImage.setLongClickable(false);
        } else {
            // The link text is re-enabled in normal mode, because a recycled view may have been
            // disabled elsewhere.
            holder2.articleUrl.setEnabled(true);
            holder2.articleUrl.setClickable(true);
            if (null != itemLongClickListener) {
                holder2.articleView.setOnLongClickListener(itemLongClickListener);
            }
            if (null != avatarLongClickListener) {
                holder2.iconImage.setOnLongClickListener(avatarLongClickListener);
            }
        }
    }

    class LinkCardHolder extends BaseMessageHolder {
      private ImageView avatarImage;
      private TextView senderText;
      private TextView receiptsText;
      private EmojiconTextView messageText;
      private ImageView sentFailedImage;
      private ImageView sendingProgressImage;
      private ImageView securityImage;
      private ImageView securityImageBottom;
      private TextView timeRightText;
      private TextView timeBottomText;
      private ImageView attenImage;
      private ImageView typeImage;
      private RelativeLayout longClickLayout;

        private LinkCardHolder(View itemView, int type) {
            super(itemView, type);
        }


    }

    class ImageViewHolder extends BaseMessageHolder {
      private ImageView icon;
      private TextView nickname;
      private ImageView securityIcon;
      private ImageView articleImage;
      private TextView timeText;
      private TextView titleText;
      private TextView abstractText;
      private ImageView attenIcon;
      private View articleLayout;

        public ImageViewHolder(View itemView, int type) {
            super(itemView, type);
        }


    }

    private void bindLeftImage(ChatMessage msg, ImageViewHolder holder) {
        User user = getSenderUser(msg);
        bindSenderName(msg, user, holder.nickname);
        bindStatusIcons(msg, holder.securityIcon, holder.attenIcon);
        bindArticles(msg, holder.titleText, holder.articleImage, holder.abstractText);
        bindAvatar(holder.icon, user, NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context), holder);
        holder.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));

        holder.articleLayout.setTag(msg);
        // In select mode the article layout and the avatar lose their listeners through
        // clearClickListeners. Otherwise the long-click, click, touch and avatar long-click
        // listeners are attached, each only if it is non-null.
        if (isSelectMode()) {
            clearClickListeners(holder.articleLayout, holder.icon);
        } else {
            if (null != itemLongClickListener) {
                holder.articleLayout.setOnLongClickListener(itemLongClickListener);
            }
            if (null != articleListener) {
                holder.articleLayout.setOnClickListener(articleListener);
                // articleListener is used for both click and touch, so it must implement both
                // interfaces.
                holder.articleLayout.setOnTouchListener(articleListener);
            }
            if (null != avatarLongClickListener) {
                holder.icon.setOnLongClickListener(avatarLongClickListener);
            }
        }
    }

    class ArticleViewHolder2 extends BaseMessageHolder {
        private ImageView iconImage;
        private TextView nicknameText;
        private ImageView securityImage;
        private TextView timestampText;
        private ImageView articleImage;
        private TextView articleTitle;
        private TextView articleDesc;
        private TextView articleUrl;
        private TextView articleFrom;
        private ImageView attenImage;
        private View articleView;

        public ArticleViewHolder2(View itemView, int type) {
            super(itemView, type);
        }


    }

    private ImageMessageHolder createSingleArticleHolder(View convertView, int type) {
        final ImageMessageHolder holder = new ImageMessageHolder(convertView, type);
        holder.articleImage = convertView.findViewById(ViewIds.iv_single_article_img);
        holder.titleText = convertView.findViewById(ViewIds.tv_single_title);
        holder.viewAllText = convertView.findViewById(ViewIds.tv_view_all);
        holder.abstractText = convertView.findViewById(ViewIds.tv_single_abstract);
        holder.rootView = convertView;
        convertView.setTag(holder);
        return holder;
    }
}
