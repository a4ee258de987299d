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
import app.ids.ResourceUtils;

import listener.MessageClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ak.im.module.AKSessionBean;
import ak.im.module.Attachment;
import ak.im.module.GroupUser;
import ak.im.modules.dlp.DLPManger;
import ak.im.modules.redpacket.RedPacketMessageBody;
import ak.im.sdk.manager.SessionManager;
import android.text.TextUtils;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import api.BaseObserver;
import api.WealedgerApiProvider;
import app.rx.RxSchedulers;
import wealedger.RedPacketTheme;
import wealedger.RedPacketThemeResponse;
import wealedger.RedPacketThemeStore;
import org.jetbrains.annotations.NotNull;
import ak.im.module.AKBot;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.GlideImageManager;
import im.utils.ConvertUtils;
import app.ids.AppContextHolder;
import app.ids.DimenRes;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import androidx.core.content.ContextCompat;
import com.asim.protobuf.Akeychat;
import ak.im.sdk.manager.AppConfigManager;
import im.utils.EventBusUtils;
import im.utils.ExpressionUtils;
import android.graphics.Paint;
import android.graphics.Rect;
import app.event.ImageScaleRequest;
import common.ByteArrayReverser;
import ak.im.module.DownloadInfo;
import im.utils.ScreenUtils;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ProgressBar;
import receipt.GroupReceiptManager;
import android.view.ViewGroup;
import androidx.recyclerview.widget.LinearLayoutManager;
import res.Dimens;
import res.Drawables;
import res.Ids;
import res.Strings;
import transfer.TransferStatus;
import android.graphics.Bitmap;
import ak.im.R;
import helper.DisplayNameHelper;
import ak.im.module.Role;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.RoleManager;
import java.util.LinkedHashMap;
import java.util.Map;
import ak.im.module.ChatTimeStamp;
import im.utils.SignatureUtils;
import app.event.ReadStatusEvent;
import me.jessyan.autosize.AutoSize;
import me.jessyan.autosize.utils.AutoSizeUtils;
import org.greenrobot.eventbus.EventBus;
import org.pjsip.pjsua2.app.CallLog;
import presenter.BasePresenter;

/**
 * 消息列表适配器
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
    public int pendingCount = 0;
    /**
     * Received unread messages collected as rows bind. Entries are not deduplicated.
     */
    private List<ChatMessage> messages = new ArrayList<>();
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
    /**
     * audioPlayAnimDrawable is replaced on every getRightPlayAnimation call. The left and right
     * drawables are filled lazily once and then reused.
     */
    Drawable audioPlayAnimDrawable = null;                 //红包监听器
    Drawable leftAnimationDrawable = null;
    Drawable failedDrawable = null;
    Drawable rightAnimationDrawable = null;
    /**
     * Maps a message's unique id to the last progress value passed to updateItemWhenSendingFile.
     * It is used to skip repeated positive values.
     */
    HashMap<String, Integer> emojiSizes = new HashMap<>();
    private HashMap<String, ThumbLoadFailed> thumbLoadFailedMap = new HashMap<>();
    private AKTopic currentTopic;
    private SparseArray<String> indexedStrings;
    private SparseArray<String> indexedNames;
    private SparseArray<String> indexedLabels;
    private SparseArray<String> indexedTexts;
    private String keyword = "";
    private Set<String> messageIdSet = new HashSet<>();
    private ArrayList<ChatMessageItem> listEntries = new ArrayList<>();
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

    /**
     * Selection mode shared by all rows. Change it through setMode so the list is rebound.
     */
    SelectMode currentMode = new SelectMode();
    /**
     * Every Linkify match is passed to isValidLinkPrefix; a match it rejects is not turned into a
     * link.
     */
    Linkify.MatchFilter linkifyFilter = (s, start, end) -> {
        return isValidLinkPrefix(s, start, end);
    };
    public MessageListAdapter(IBaseActivity activity, List<ChatMessageItem> msgList, String type, Object o, PullDownList list) {
        items = msgList;
        this.activity = baseActivity = activity;
        context = baseActivity.getContext();
        chatType = type;
        // group is cast and kept only for group chats. For every other chat type it stays null, so
        // any use of it has to be guarded by the chat type.
        if("group".equals(chatType)) {
            group = (Group) o;
        }
        // Sizes are given in dp and turned into pixels for this screen's density. context must be
        // assigned before this point, because both these calls and the inflater lookup read it.
        avatarSizePx = avatarWidth = display.DisplayUtil.dipToPx(context, 50);
        bubbleMarginPx = leftMargin = display.DisplayUtil.dipToPx(context, 30);
        bubbleBaseOffset = rightMargin = display.DisplayUtil.dipToPx(context, 0);
        topMargin = display.DisplayUtil.dipToPx(context, 0);
        articleViewType = 0;
        inflater = mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        screenWidth = mWidth = ScreenUtils2.screenWidth();
        recyclerView = mListView = list;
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
        private ImageView avatarImage;
        private TextView nicknameText;
        private ImageView stickerImage;

    }

    class VideoMessageHolder extends BaseMessageHolder {     //播放按钮
        private ImageView securityImage;   //阅读标签
        private TextView timeText;
        private TextView nameText;
        private View bubbleView;     //视频持续时间
        private ImageView playIcon;  //用户头像
        private TextView progressText;    //视频气泡
        private ImageView iconImage;    //视频缩略图
        private TextView durationLabel;  //发送进度
        private ImageView attenImage; //消息安全模式
        private ImageView avatarImage;          //时间
        private ImageView attenMsgImage;

       private VideoMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
        private ImageView previewView;
        private ImageView coverImage;
        private TextView durationText;
        private TextView percentText;
        private TextView callTitle;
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
    ImageView imageView;
    TextView timeText;
    TextView nameText;
    TextView captionText;
    View bubbleView;

    }

//------------------------------------------------------------类变量

    private Context context;//群聊天室


    private View.OnLongClickListener itemLongClickListener = null;
    private boolean loadImageWhenListInIdle = false;
    private boolean listInIdle = true;

    private List<ChatMessage> mess = new ArrayList<>();                     //每个item长按监听器
    private View.OnLongClickListener avatarLongClickListener = null;                   //发送失败按钮监听器
    private MessageClickListener textClickListener = null;
    private MessageClickListener imageClickListener = null;
    private MessageClickListener audioClickListener = null;
    private MessageClickListener videoClickListener = null;
    private MessageClickListener fileClickListener = null;
    private MessageClickListener locationClickListener = null;
    private MessageClickListener resendClickListener = null;
    private MessageClickListener receiptClickListener = null;
  private View.OnLongClickListener refHeadLongClickListener = null;
    private MessageClickListener quoteClickListener = null;
    private MessageClickListener voteClickListener = null;
    private MessageClickListener cardClickListener = null;
    private MessageClickListener articleListener = null;                      //文字气泡单击监听器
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
        final ForwardHolder holder = new RightImageHolder(convertView, type);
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
        holder.attenMsgImage = convertView.findViewById(ViewIds.atten_msg_img);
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
        private ImageView attenMsgImage;



        private LinearLayout contentLayout;
        private RelativeLayout footerLayout;
        private TextView captionText;
        private View bubbleView;
        private ImageView avatarImage;
        private ImageView progressIcon;
        private ImageView playIcon;
        private ImageView attenImage;

        private ForwardHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
        private ImageView previewView;
        private ImageView percentIcon;
        private ImageView securityImage;
        private ImageView sentFailedImage;
        private ImageView iconImage;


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
        private TextView messageText;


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
        holder.statusText = convertView.findViewById(ViewIds.receipts_txt);
        holder.senderText=convertView.findViewById(ViewIds.mimoSenderTV);
        holder.contentText = convertView.findViewById(ViewIds.btn_right_text);

        holder.errorIcon = convertView.findViewById(ViewIds.sent_failed_img);
        holder. progressIcon= convertView.findViewById(ViewIds.sending_progress_img);
        holder.longSecurityIcon = convertView.findViewById(ViewIds.security_img_bottom);
        holder.shortSecurityIcon = convertView.findViewById(ViewIds.security_img);
        holder.attentionIcon = convertView.findViewById(ViewIds.atten_msg_img);
        holder.mimoIcon=convertView.findViewById(ViewIds.mimoTypeIV);
        holder.shortTimeText = convertView.findViewById(ViewIds.btn_right_time_right);
        holder.longTimeText = convertView.findViewById(ViewIds.btn_right_time_bottom);
        holder.bubbleView = convertView.findViewById(ViewIds.btn_right_text_long_click_id);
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
        final StickerMessageHolder holder = new RightUnsupportedHolder(convertView, type);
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

        private NoteHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

        private TextView timeTipText;
        private TextView noteText;
    }

    class CardMessageHolder extends BaseMessageHolder { //时间
        private ImageView avatarImage;  //类型
        private ImageView iconImage;  //发送失败图标
        private ImageView securityImage;      //名片容器
        private TextView timestampText;  //昵称
        private TextView cardTypeText;
        private ImageView attenImage;
        private View cardView;
        private TextView senderNameText;    //akeyID
        private TextView nickNameText;  //头像
        private TextView akeyIdText;

        public CardMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }    //密语标记
        private TextView nicknameText;
        private ImageView cardAvatar;
        private TextView cardNameText;
        private TextView cardInfoText;
        private TextView timeText;
        private ImageView attentionIcon;    //名片图标
        private ImageView sentFailedImage;

    }

    private VideoMessageHolder createVideoHolder(View convertView, int type) {
        final VideoMessageHolder holder = new RightVideoHolder(convertView, type);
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
        holder.attenMsgImage = convertView.findViewById(ViewIds.atten_msg_img);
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
            if (null != cardClickListener) {
                holder.cardView.setOnClickListener(cardClickListener);
                // The same object is registered as both the click and the touch listener, so a
                // MessageClickListener must implement View.OnTouchListener as well as
                // View.OnClickListener.
                holder.cardView.setOnTouchListener(cardClickListener);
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

    private void bindMultiText(ChatMessage msg, ArticleViewHolder2 holder) {
        User user = getSenderUser(msg);
        bindSenderName(msg, user, holder.nicknameText);
        bindStatusIcons(msg, holder.securityImage, holder.attenImage);

        bindArticleContent(msg, holder.articleTitle, holder.articleImage, holder.articleDesc, holder.articleUrl, holder.articleFrom);
        bindAvatar(holder.iconImage, user, NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context), holder);
        holder.timestampText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));

        holder.articleView.setTag(msg);
        // In select mode only the long-click handlers are removed. Plain clicks on the article
        // view are not cleared here.
        if (isSelectMode()) {
            holder.articleView.setOnLongClickListener(null);
            holder.articleView.setLongClickable(false);
            holder.iconImage.setOnLongClickListener(null);
            holder.iconImage.setLongClickable(false);
        } else {
            // The link text is re-enabled in normal mode, because a recycled view may have been
            // disabled elsewhere.
            holder.articleUrl.setEnabled(true);
            holder.articleUrl.setClickable(true);
            if (null != itemLongClickListener) {
                holder.articleView.setOnLongClickListener(itemLongClickListener);
            }
            if (null != avatarLongClickListener) {
                holder.iconImage.setOnLongClickListener(avatarLongClickListener);
            }
        }
    }

    class LinkCardHolder extends BaseMessageHolder {
      private ImageView avatarImage;
      private TextView senderText;
      private TextView statusText;
      private EmojiconTextView contentText;
      private ImageView errorIcon;
      private ImageView progressIcon;
      private ImageView shortSecurityIcon;
      private ImageView longSecurityIcon;
      private TextView shortTimeText;
      private TextView longTimeText;
      private ImageView attentionIcon;
      private ImageView mimoIcon;
      private RelativeLayout bubbleView;

        private LinkCardHolder(View itemView, int type) {
            super(itemView, type);
        }

        private ImageView iconImage;
        private RelativeLayout cardLayout;
        private ImageView coverImage;
        private TextView titleText;
        private TextView urlText;
        private TextView timeText;
        private TextView nicknameText;
        private ImageView securityIcon;
        private ImageView attenIcon;
        private EmojiconTextView descriptionText;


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

		public ImageViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
		private TextView title;
        private ImageView avatarImage;
        private TextView nicknameText;
        private TextView summaryText;
        private ImageView attentionIcon;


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

        public ArticleViewHolder2(View itemView, int viewType) {
            super(itemView, viewType);
        }
        private ImageView securityIcon;
        private ImageView coverImage;
        private TextView titleText;
        private TextView summaryText;
        private TextView timeText;
        private TextView longTimeText;
        private TextView sourceText;
        private ImageView attentionIcon;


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
  private SparseArray<String> deleteProhibitedIds;
  private MessageClickListener rightAvatarClickListener = null;
  private MessageClickListener onAvatarClickListener = null;
    private MessageClickListener articleClickListener = null;
  private MessageClickListener documentClickListener = null;
    private MessageClickListener reviewClickListener = null;
  private ArrayList<LoadingDotsDrawable> botCardDrawables = new ArrayList<>();

	// bubble size calc
	private final int bubbleBaseOffset;
  private final int bubbleMarginPx;
  private final int avatarSizePx;
  private final int articleViewType;
  private LayoutInflater inflater;

  class MediaViewHolder extends BaseMessageHolder {
    private ImageView iconImage;
    private TextView nicknameText;
    private ImageView attenImage;
    private TextView timestampText;
    private TextView reviewSubject;
    private TextView reviewOp1;
    private TextView reviewOp2;
    private ImageView securityImage;
    private View reviewView;

        public MediaViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
        private ImageView securityIcon;
        private TextView titleText;
        private TextView contentText;
        private TextView timeText;
        private TextView longTimeText;
        private ImageView attentionIcon;
  }

  class DocumentViewHolder extends BaseMessageHolder { //安全图标
        private ImageView iconImage;
    private TextView nicknameText;
    private ImageView attachmentImage;     //头像图标
        private TextView timestampText; //消息泡泡
        private TextView titleText;
    private TextView contentText;
    private TextView sourceText;   //昵称
        private ImageView securityImage;
    private View contentLayout;   //时间戳

        public DocumentViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
        private View reviewView;  //投票卡片布局
        private ImageView attenImage;   //关注消息图片
        private TextView reviewSubject, reviewOp1, reviewOp2;
        private ImageView avatarView;          //时间
        private ImageView securityIcon;    //文件头像
        private TextView timeText;
        private TextView longTimeText;
        private ImageView attentionIcon;
        private View documentView;


        private View bubbleView; //消息标题
        private TextView nameText;  //消息文档名称
        private TextView summaryText;   //消息摘要
        private TextView sizeText;  //消息文件大小
        private ImageView attenIcon;
  }

  class LinkMessageHolder extends BaseMessageHolder {   //图文的摘要
        private ImageView iconImage;   //文章图片
        private TextView nicknameText;
    private ImageView attenImage; //绿色机密的图标
        private ImageView articleImage;     //关注消息图标
        private TextView timestampText;
    private TextView titleText;
    private TextView sourceText;
    private ImageView previewImage;   //图文的标题
        private TextView abstractText;     //头像图标
        private ImageView securityImage;
    private View linkLayout;  //文章布局

        /**
         * Holds no lookups itself. newLinkMessageHolder fills its fields after construction.
         */
        public LinkMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }   //昵称
        private ImageView attenMsgImage;   //时间戳
        private TextView appNameText;
        private ImageView appLogoImage;
        private View articleLayout;
        private ImageView iconView;
        private ImageView securityIcon;
        private ImageView linkImage;
        private TextView descriptionText;
        private TextView timeText;
        private ImageView attentionIcon;
        private TextView urlText;
        private View bubbleView;
        private ImageView sentFailedImage;
        private ImageView sendingProgressImage;
        private ImageView attenIcon;
  }

  class FileMessageHolder extends BaseMessageHolder {
    private View contentLayout;
    private TextView fileNameText;
    private ImageView fileIcon;
    private ImageView sendingProgressImage;   //关注图片
        private ImageView securityImage;
    private TextView fileSizeText;    //安全标签
        private TextView timeText;    //昵称
        private ImageView attenImage;
    private ImageView readStatusImage;    //只读标语

        public FileMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
        private ImageView iconImage;    //头像
        private ImageView thumbnailImage;   //视频缩略图
        private View bubble;    //整个视频的气泡
        private TextView nicknameText;      //时间
        private ImageView unreadIcon;   //未读消息小红点
        private TextView readStatusText;
        private View bubbleView;
        private ImageView previewView;
        private TextView contentText;
        private TextView titleText;
        private ImageView securityIcon;
        private ImageView sentFailedImage;
        private ImageView attenMsgImage;
        private TextView nameText;
        private ImageView avatarImage;
        private ImageView imageView;
        private ImageView readIcon;
        private TextView sizeText;
        private ImageView attenIcon;
        private ImageView videoPlayIcon;
        private ImageView readStatusIcon;
        private TextView summaryText;
  }

  class LeftSimpleViewHolder extends MessageViewHolder {  //昵称
        private TextView messageText;
    private ImageView icon;  //时间
        private ImageView securityIcon; //消息文字
        private TextView timeText;     //头像图标
        private TextView nickname; //安全图标

        public LeftSimpleViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
  }

  class ArticleMessageHolder extends BaseMessageHolder {
    private View contentLayout;
    private ImageView iconView;
    private TextView receiptsText;
    private ImageView sentFailedImage;
    private ImageView sendingProgressImage;
    private ImageView securityImage;
    private ImageView articleImage;
    private TextView timestampText;
    private TextView contentUrlText;
    private TextView urlText;
    private TextView titleText;
    private TextView descriptionText;
    private ImageView attachmentImage;

        public ArticleMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
  }

  class ContactMessageHolder extends BaseMessageHolder {
    private View redPacketLayout;
    private TextView titleText;
    private ImageView securityIcon;
    private ImageView attentionIcon;
    private ImageView avatarFrame;
    private ImageView senderAvatarView;
    private ImageView packetCoverView;
    private ImageView packetBackgroundView;
    private TextView packetTitleText;
    private TextView packetSubtitleText;
    private RelativeLayout bubbleLayout;

        public ContactMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
  }

  class GroupCardHolder extends BaseMessageHolder {
    private View contentLayout;
    private TextView receiptsText;
    private ImageView sentFailedImage;
    private ImageView sendingProgressImage;
    private ImageView securityImage;
    private ImageView avatarImage;
    private ImageView packetIconImage;
    private ImageView packetBgImage;
    private TextView packetTitleText;
    private RelativeLayout packetLayout;

        public GroupCardHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
  }

  class CallMessageHolder extends BaseMessageHolder {
    private ImageView iconView;
    private TextView receiptsText;
    private ImageView sentFailedImage;
    private ImageView sendingProgressImage;
    private ImageView securityImage;
    private ImageView articleImage;
    private TextView timestampText;
    private TextView titleText;
    private TextView abstractText;
    private TextView contentUrlText;
    private ImageView attenMsgImage;
    private View articleLayout;

        public CallMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
        private View contentLayout;
  }

  /**
   * Shared reference header views: contentView is the header, avatarView its thumbnail, nameView
   * the quoted sender and expandableText the quoted summary. Every holder passed to bindReference
   * must fill all four, as the create methods here do.
   */
  class BaseMessageHolder extends MessageViewHolder {
    protected View contentView;
    protected ImageView avatarView;

        /**
         * These four views form the reply preview filled by bindReplyView: sender name, quoted
         * text, the whole reply area and its thumbnail.
         */
        protected TextView nameView;
    protected ExpandableTextView expandableText;


        public BaseMessageHolder(View itemView, int rightOrLeftMessage) {
            super(itemView, rightOrLeftMessage);
        }
        protected ExpandableTextView messageText;
  }

  @SuppressLint("ClickableViewAccessibility")
  private void bindReceivedRedPacket(ChatMessage msg, ContactMessageHolder cv, User sender) {
    // The default cover is set before the body check, so a recycled view never keeps a previous
    // packet's cover.
    ak.im.sdk.manager.GlideImageManager.getInstance().displayImage("", DrawableRes.ic_default_red_packet_message, cv.packetCoverView);
    User user = getSenderUser(msg);
    RedPacketMessageBody body = msg.getRedPacketMessageBody();
    // With no red packet body, only the placeholder cover has been set; the title and theme are
    // left untouched.
    if (body == null) return;
    cv.packetTitleText.setText(body.getTitle());

    List<RedPacketTheme> themeList = RedPacketThemeStore.getRedPackageThemeList();

    List<String> idList = new ArrayList<>();
    for (RedPacketTheme theme : themeList) {
      idList.add("" + theme.getId());
    }
    // Theme ids are compared as strings, so the cached ids are turned into text first. A miss
    // refreshes the whole theme list from the server before binding; a hit binds at once from the
    // cache.
    if (!idList.contains(body.getThemeid())) {
      WealedgerApiProvider.getWealedgerAPI().getPocketTheme()
          .compose(RxSchedulers.applyObservableAsync())
          .subscribe(new BaseObserver<RedPacketThemeResponse>() {

            @Override
            protected void onHandleError(@org.jetbrains.annotations.Nullable String error) {
              // On failure the packet is not bound by bindRedPacket; only the cover placeholder
              // and the title set above remain.
              super.onHandleError(error);
              Log.i("MessageListAdapter", "wealeder load theme failed msg is " + error);
            }

            @Override
            protected void onHandleSuccess(@NotNull RedPacketThemeResponse redPacketThemeListResponse) {
              // The store's list is cleared and refilled in place, so later lookups through
              // RedPacketThemeStore see the fresh themes without a new fetch.
              List<RedPacketTheme> themeList = RedPacketThemeStore.getRedPackageThemeList();
              themeList.clear();
              themeList.addAll(redPacketThemeListResponse.getData());
              // Binding happens in the async callback, after the adapter's own bind call has
              // already returned.
              bindRedPacket(msg, cv, "", "", user, body, themeList);
              Log.i("MessageListAdapter", "wealeder load new theme  success");
            }
          });
    } else {
      bindRedPacket(msg, cv, "", "", user, body, themeList);
    }
  }

  /**
   * Builds the holder for a received red packet and tags the view with it so the holder can be
   * recovered from the item view. Field names do not follow the ids: titleText holds receipts_txt,
   * securityIcon holds sent_failed_img, attentionIcon holds sending_progress_img, avatarFrame
   * holds security_img and packetSubtitleText holds msg_nickname.
   */
  private ContactMessageHolder createReceivedRedPacketHolder(View view, int viewType) {
    ContactMessageHolder cv = new ContactMessageHolder(view, viewType);
    cv.senderAvatarView = view.findViewById(ViewIds.iv_icon);
    cv.packetCoverView = view.findViewById(ViewIds.iv_receive_red_package_bg);
    cv.packetBackgroundView = view.findViewById(ViewIds.iv_receive_red_package_foreground);
    cv.packetTitleText = view.findViewById(ViewIds.tv_red_package_title);
    cv.contentView = view.findViewById(ViewIds.ref_head);
    cv.avatarView = view.findViewById(ViewIds.reply_pic);
    cv.nameView = view.findViewById(ViewIds.reply_name);
    cv.expandableText = view.findViewById(ViewIds.et_expandable_text);
    cv.senderAvatarView = view.findViewById(ViewIds.iv_icon);
    cv.titleText = view.findViewById(ViewIds.receipts_txt);
    cv.securityIcon = view.findViewById(ViewIds.sent_failed_img);
    cv.attentionIcon = view.findViewById(ViewIds.sending_progress_img);
    cv.avatarFrame = view.findViewById(ViewIds.security_img);
    cv.redPacketLayout = view.findViewById(ViewIds.ll_red_package);
    cv.packetSubtitleText = view.findViewById(ViewIds.msg_nickname);
    cv.bubbleLayout = view.findViewById(ViewIds.rl_white_bg);
    view.setTag(cv);
    return cv;
  }

  private void bindReference(BaseMessageHolder holder, ChatMessage msg) {
    if (msg.getAttachment() == null) {
      holder.contentView.setVisibility(View.GONE);
    } else {
      String refUid = msg.getAttachment().getRefUid();
      String refSrc = msg.getAttachment().getRefSrc();
      String refBody = msg.getAttachment().getRefBody();
      String refMsgType = msg.getAttachment().getRefMsgType();

      // The reference header is shown only when uid, source and body are all non-empty; otherwise
      // it is hidden, but the select-mode wiring below still runs.
      if (TextUtils.isEmpty(refUid) || TextUtils.isEmpty(refSrc) || TextUtils.isEmpty(refBody)) {
        holder.contentView.setVisibility(View.GONE);
      } else {
        holder.contentView.setVisibility(View.VISIBLE);
        Attachment attachment = null;
        // Text references are never parsed, so their attachment stays null and they fall through
        // to the label branch below. A non-text body that fails to parse ends up there too, where
        // it only matches card, vote or red packet labels.
        if (!"text".equals(refMsgType)) {
          attachment = Attachment.loads(refBody);
        }
        if (attachment != null) {
          if ("video".equals(refMsgType) || "image".equals(refMsgType)) {
            holder.avatarView.setVisibility(View.VISIBLE);
            // When the DLP rule hides the source, a fixed DLP icon and label replace the thumbnail
            // or file name, so the referenced content is not previewed.
            if (DLPManger.showDLPSourceByAttachment(attachment.getDLPInfo())) {
              AkeyChatUtils.loadChatMessageBitmap(msg, holder.avatarView, getPlaceHolderBitmap(),
                  true, true, null);
              if ("video".equals(refMsgType)) {
                holder.expandableText.setText(context.getString(StringRes.ref_get_a_video));
              } else if ("image".equals(refMsgType)) {
                holder.expandableText.setText(context.getString(StringRes.ref_get_a_picture));
              }
            } else {
              ak.im.sdk.manager.GlideImageManager.getInstance().displayResourceImage(holder.avatarView, DrawableRes.ic_dlp_message);
              holder.expandableText.setText(context.getString(StringRes.dlp_message));
            }
          } else if ("audio".equals(refMsgType) || "file".equals(refMsgType)) {
            if ("audio".equals(refMsgType)) {
              holder.avatarView.setVisibility(View.GONE);
              holder.expandableText.setText(context.getString(StringRes.ref_get_a_voice));
            } else if ("file".equals(refMsgType)) {
              holder.avatarView.setVisibility(View.VISIBLE);
              if (DLPManger.showDLPSourceByAttachment(attachment.getDLPInfo())) {
                holder.expandableText.setText(attachment.getFilename());
                ak.im.sdk.manager.GlideImageManager.getInstance().refreshFileIcon(msg, holder.avatarView, true);
              } else {
                ak.im.sdk.manager.GlideImageManager.getInstance().displayResourceImage(holder.avatarView, DrawableRes.ic_dlp_message);
                holder.expandableText.setText(context.getString(StringRes.dlp_message));
              }
            }
          }
        } else {
          holder.avatarView.setVisibility(View.GONE);
          if ("card".equals(refMsgType)) {
            holder.expandableText.setText(context.getString(StringRes.ref_get_a_card));
          } else if ("muc_vote".equals(refMsgType)) {
            holder.expandableText.setText(context.getString(StringRes.ref_get_a_vote));
          } else if ("text".equals(refMsgType)) {
            SpannableString expressionString = im.utils.ExpressionUtils.getExpressionString(context, refBody, 40);
            holder.expandableText.setText(expressionString);
          }else if("redpocket".equals(refMsgType)){
            holder.expandableText.setText(context.getString(StringRes.ref_get_red_packet));
          }
        }
        if ("single".equals(msg.getChatType())) {
          String account = ak.im.sdk.manager.AppConfigManager.getInstance().getUsername();
          Log.debug("MessageListAdapter", "jdoe is " + account + ",ref " + refSrc);
          User u;
          // A reference written by the signed-in account resolves to the local user; anyone else
          // must be a contact, and an unknown sender leaves the name view as it was and only logs.
          if (account.equals(UserManager.getInstance().getUserNameByJid(refSrc))) {
            u = UserManager.getInstance().getUserMe();
          } else {
            u = UserManager.getInstance().getUserIncontacters(refSrc);
          }
          if (u != null) {
            holder.nameView.setText(u.getDisplayName());
          } else {
            Log.debug("MessageListAdapter", "jdoe is null," + refSrc);
          }
        } else if ("group".equals(msg.getChatType())) {
          // Group chats take the name from the member list, so group must be set before a group
          // message is bound.
          if (group.getMemberByJID(refSrc) != null) {
            GroupUser refUser = group.getMemberByJID(refSrc);
            if (refUser != null) {
              holder.nameView.setText(refUser.getDisplayName());
            }
          }
        } else if("feedback".equals(msg.getChatType())){
          String account = ak.im.sdk.manager.AppConfigManager.getInstance().getUsername();
          Log.debug("MessageListAdapter", "jdoe is " + account + ",ref " + refSrc);
          User u = null;
          if (account.equals(UserManager.getInstance().getUserNameByJid(refSrc))) {
            u = UserManager.getInstance().getUserMe();
          } else {
            // In feedback chats only sources starting with "operator" map to the feedback user;
            // other senders fall back to the nickname stored in the feedback session map.
            if (refSrc.startsWith("operator")) {
              u = UserManager.getInstance().loadFeedBackUser();
            }
          }
          String name = "";
          if (u != null){
            name = u.getDisplayName();
          }else{
            AKSessionBean akSessionBean = SessionManager.getInstance().getFeedbackSessionMap().get(UserManager.getFeedBackWithByJid(refSrc));
            if (akSessionBean != null && akSessionBean.getFeedbackSession() != null){
              name = akSessionBean.getFeedbackSession().getNickName();
            }
          }
          // A found user sets the name even if its display name is empty; without a user, an empty
          // session nickname leaves the name view unchanged.
          if (u != null || !TextUtils.isEmpty(name)) {
            holder.nameView.setText(name);
          } else {
            Log.debug("MessageListAdapter", "jdoe is null," + refSrc);
          }
        } else {
          Log.w("MessageListAdapter", "other chat type:" + msg.getChatType());
        }
      }
    }
    // In select mode the reference header stops reacting to long presses and the select layout
    // carries the message as its tag for selectClickListener.
    if (isSelectMode()) {
      // Same ordering rule as below: clearing the long-click listener makes the view
      // long-clickable again, so setLongClickable(false) must follow it.
      holder.contentView.setOnLongClickListener(null);
      holder.contentView.setLongClickable(false);
      holder.selectLayout.setOnClickListener(selectClickListener);
      holder.selectLayout.setTag(msg);
      setSelectedState(holder, isSelected(msg));
      holder.selectIcon.setVisibility(View.VISIBLE);
    } else {
      holder.selectIcon.setVisibility(View.GONE);
      // The reference long-press handler is the one stored in refHeadLongClickListener; with none
      // set, the tag and listener are not touched.
      if (refHeadLongClickListener != null) {
        holder.contentView.setTag(msg);
        holder.contentView.setOnLongClickListener(refHeadLongClickListener);
      }
      // setOnClickListener turns clickable back on even when given null, so setClickable(false)
      // has to come after it or a recycled row stays tappable.
      holder.selectLayout.setOnClickListener(null);
      holder.selectLayout.setClickable(false);
    }
  }

  /**
   * Builds the holder for a sent red packet; the outer bubble here is rl_green_bg, where the
   * received layout uses rl_white_bg.
   */
  private GroupCardHolder createSentRedPacketHolder(View view, int viewType) {
    GroupCardHolder cv = new GroupCardHolder(view, viewType);
    cv.avatarImage = view.findViewById(ViewIds.iv_icon);
    cv.packetIconImage = view.findViewById(ViewIds.iv_send_red_package_bg);
    cv.packetBgImage = view.findViewById(ViewIds.iv_send_red_package_foreground);
    cv.packetTitleText = view.findViewById(ViewIds.tv_red_package_title);
    cv.contentView = view.findViewById(ViewIds.ref_head);
    cv.avatarView = view.findViewById(ViewIds.reply_pic);
    cv.nameView = view.findViewById(ViewIds.reply_name);
    cv.expandableText = view.findViewById(ViewIds.et_expandable_text);
    cv.avatarImage = view.findViewById(ViewIds.iv_icon);
    cv.receiptsText = view.findViewById(ViewIds.receipts_txt);
    cv.sentFailedImage = view.findViewById(ViewIds.sent_failed_img);
    cv.sendingProgressImage = view.findViewById(ViewIds.sending_progress_img);
    cv.securityImage = view.findViewById(ViewIds.security_img);
    cv.contentLayout = view.findViewById(ViewIds.ll_red_package);
    cv.packetLayout = view.findViewById(ViewIds.rl_green_bg);
    view.setTag(cv);
    return cv;
  }

  private void bindReviewMessage(ChatMessage msg, MediaViewHolder holder) {
    User user = getSenderUser(msg);
    bindSenderName(msg, user, holder.nicknameText);
    bindStatusIcons(msg, holder.securityImage, holder.attenImage);
    bindReviewInfo(msg, holder.reviewSubject, holder.reviewOp1, holder.reviewOp2);
    // The avatar flag is true only when the adapter runs inside ChatActivity or
    // NewUnStableChatActivity.
    bindAvatar(holder.iconImage, user, NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context), holder);
    // The timestamp must be a decimal millisecond string; anything else throws
    // NumberFormatException from Long.parseLong during binding.
    holder.timestampText.setText(im.utils.TimeUtils.getHM(Long.parseLong(msg.getTimestamp())));
    // The message is tagged on the bubble before listeners are attached, so the click and
    // long-press handlers can read it from the view.
    holder.reviewView.setTag(msg);
    if (isSelectMode()) {
      // In select mode bindSelectMode takes over the bubble and avatar, and none of the normal
      // listeners are attached.
      clearClickListeners(holder.reviewView, holder.iconImage);
    } else {
      if (itemLongClickListener != null) {
        holder.reviewView.setOnLongClickListener(itemLongClickListener);
      }
      if (reviewClickListener != null) {
        holder.reviewView.setOnClickListener(reviewClickListener);
        // The same MessageClickListener serves as both click and touch listener, so it receives
        // raw touches as well as clicks on the bubble.
        holder.reviewView.setOnTouchListener(reviewClickListener);
      }
      if (avatarLongClickListener != null) {
        holder.iconImage.setOnLongClickListener(avatarLongClickListener);
      }
    }
  }

  /**
   * Builds the article holder; besides the reference header it keeps send state views (receipts,
   * failed, progress, security) and the article preview fields.
   */
  private ArticleMessageHolder createArticleHolder(View view, int viewType) {
    ArticleMessageHolder articleHolder = new ArticleMessageHolder(view, viewType);
    articleHolder.contentView = view.findViewById(ViewIds.ref_head);
    articleHolder.avatarView = view.findViewById(ViewIds.reply_pic);
    articleHolder.nameView = view.findViewById(ViewIds.reply_name);
    articleHolder.expandableText = view.findViewById(ViewIds.et_expandable_text);
    articleHolder.iconView = view.findViewById(ViewIds.iv_icon);
    articleHolder.receiptsText = view.findViewById(ViewIds.receipts_txt);
    articleHolder.sentFailedImage = view.findViewById(ViewIds.sent_failed_img);
    articleHolder.sendingProgressImage = view.findViewById(ViewIds.sending_progress_img);
    articleHolder.securityImage = view.findViewById(ViewIds.security_img);
    articleHolder.attachmentImage = view.findViewById(ViewIds.atten_msg_img);
    articleHolder.articleImage = view.findViewById(ViewIds.article_img);
    articleHolder.titleText = view.findViewById(ViewIds.article_title);
    articleHolder.contentUrlText = view.findViewById(ViewIds.article_url);
    articleHolder.urlText = view.findViewById(ViewIds.article_from);
    articleHolder.descriptionText = view.findViewById(ViewIds.article_desc);
    articleHolder.timestampText = view.findViewById(ViewIds.timestamp_txt);
    articleHolder.contentLayout = view.findViewById(ViewIds.article_view);
    view.setTag(articleHolder);
    return articleHolder;
  }

  private void bindLinkMessage(ChatMessage msg, LinkMessageHolder holder) {
    User user = getSenderUser(msg);
    bindSenderName(msg, user, holder.nicknameText);
    // Tagged before the select-mode branch so both modes can read the message from the link
    // layout.
    holder.linkLayout.setTag(msg);
    bindStatusIcons(msg, holder.securityImage, holder.attenImage);
    // Fills title, image, abstract, source and preview from the message in a single call; the
    // sender and status icons are bound separately just above.
    bindShareInfo(msg, holder.titleText, holder.articleImage, holder.abstractText, holder.sourceText, holder.previewImage);
    bindAvatar(holder.iconImage, user, NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context), holder);
    holder.timestampText.setText(im.utils.TimeUtils.getHM(Long.parseLong(msg.getTimestamp())));
    if (isSelectMode()) {
      clearClickListeners(holder.linkLayout, holder.iconImage);
    } else {
      if (itemLongClickListener != null) {
        holder.linkLayout.setOnLongClickListener(itemLongClickListener);
      }
      if (articleClickListener != null) {
        holder.linkLayout.setOnClickListener(articleClickListener);
        holder.linkLayout.setOnTouchListener(articleClickListener);
      }
      if (avatarLongClickListener != null) {
        holder.iconImage.setOnLongClickListener(avatarLongClickListener);
      }
    }
  }

  /**
   * Cards reuse CallMessageHolder: articleImage holds the card avatar, titleText the nickname,
   * contentUrlText the card type and abstractText the id text, with card_view as the clickable
   * layout.
   */
  private CallMessageHolder createCardHolder(View view, int viewType) {
    CallMessageHolder cardHolder = new CallMessageHolder(view, viewType);
    cardHolder.contentView = view.findViewById(ViewIds.ref_head);
    cardHolder.avatarView = view.findViewById(ViewIds.reply_pic);
    cardHolder.nameView = view.findViewById(ViewIds.reply_name);
    cardHolder.expandableText = view.findViewById(ViewIds.et_expandable_text);
    cardHolder.iconView = view.findViewById(ViewIds.iv_icon);
    cardHolder.receiptsText = view.findViewById(ViewIds.receipts_txt);
    cardHolder.sentFailedImage = view.findViewById(ViewIds.sent_failed_img);
    cardHolder.sendingProgressImage = view.findViewById(ViewIds.sending_progress_img);
    cardHolder.securityImage = view.findViewById(ViewIds.security_img);
    cardHolder.attenMsgImage = view.findViewById(ViewIds.atten_msg_img);
    cardHolder.articleImage = view.findViewById(ViewIds.avatar_imgview);
    cardHolder.titleText = view.findViewById(ViewIds.nick_name_txt);
    cardHolder.contentUrlText = view.findViewById(ViewIds.card_type_txt);
    cardHolder.abstractText = view.findViewById(ViewIds.akey_id_txt);
    cardHolder.timestampText = view.findViewById(ViewIds.timestamp_txt);
    cardHolder.articleLayout = view.findViewById(ViewIds.card_view);
    view.setTag(cardHolder);
    return cardHolder;
  }

  private void bindDocumentMessage(ChatMessage msg, DocumentViewHolder holder) {
    User user = getSenderUser(msg);
    bindSenderName(msg, user, holder.nicknameText);
    bindStatusIcons(msg, holder.securityImage, holder.attachmentImage);
    // Document title, content and source come from the message; the attachment image slot carries
    // the attention icon via bindStatusIcons.
    updateVoteOptions(msg, holder.titleText, holder.contentText, holder.sourceText);
    bindAvatar(holder.iconImage, user, NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context), holder);
    holder.timestampText.setText(im.utils.TimeUtils.getHM(Long.parseLong(msg.getTimestamp())));
    holder.contentLayout.setTag(msg);
    if (isSelectMode()) {
      clearClickListeners(holder.contentLayout, holder.iconImage);
    } else {
      if (itemLongClickListener != null) {
        holder.contentLayout.setOnLongClickListener(itemLongClickListener);
      }
      if (cardClickListener != null) {
        holder.contentLayout.setOnClickListener(documentClickListener);
        holder.contentLayout.setOnTouchListener(documentClickListener);
      }
      if (avatarLongClickListener != null) {
        holder.iconImage.setOnLongClickListener(avatarLongClickListener);
      }
    }
  }

    // message item 上各组件的点击事件
    private MessageClickListener sentFailedClickListener = null;
    private MessageClickListener shareWebClickListener = null;                          //左侧item单击监听器
    private MessageClickListener redPacketClickListener = null;








    /**
     * Holder for the review card built by createReviewHolder.
     */
    class LeftMessageViewHolder extends BaseMessageHolder {
        private TextView contentText;

        private ImageView securityIcon;

        private ImageView sentFailedImage;

        private ImageView previewView;

        private ImageView senderAvatarView;

        private TextView reviewSubjectText, reviewOp1Text, descriptionText;

        private TextView timeText;

        private ImageView attenMsgImage;

        private View bubbleView;



        public LeftMessageViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }
    /**
     * Holder for the vote card built by createVoteHolder.
     */
    class ArticleViewHolder extends BaseMessageHolder {
        private TextView contentText;

        private ImageView securityIcon;

        private ImageView sentFailedImage;

        private ImageView previewView;

        private ImageView senderAvatarView;
        private TextView titleText;

        private TextView abstractText;

        private TextView sourceText;

        private TextView timeText;

        private ImageView attenMsgImage;

        private View bubbleView;



        public ArticleViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }
    /**
     * Holder for the app article card built by createAppArticleHolder.
     */
    class AppArticleViewHolder extends BaseMessageHolder {
        private TextView contentText;

        private ImageView securityIcon;

        private ImageView sentFailedImage;

        private ImageView previewView;

        private ImageView senderAvatarView;

        private TextView shareTitleText;

        private TextView abstractText;

        private TextView timeText;

        private ImageView shareLogoView;

        private TextView appNameText;

        private ImageView appLogoImage;

        private ImageView attenMsgImage;

        private View bubbleView;



        public AppArticleViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class RightTextHolder extends BaseMessageHolder {
        private TextView messageText;

        private ImageView avatar;        //文字气泡
        private ImageView securityIcon;

        private ImageView sendingProgressImage;

        private ImageView fileIcon; //密语标记
        private ImageView attenIcon;

        private TextView receiptText;

        private TextView abstractText;    //阅读标记
        private TextView timeText;

        private ImageView attenMsgImage;

        private View bubbleView;

        public RightTextHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
		private ImageView articleImage;
		private TextView title;
        private LinearLayout textLayout;
        private RelativeLayout contentLayout;
    }

    /**
     * Review layout: descriptionText holds the second review option. The holder is stored as the
     * view's tag.
     */
    private LeftMessageViewHolder createReviewHolder(View view,int viewType){
        LeftMessageViewHolder holder = new LeftMessageViewHolder(view, viewType);
        holder.contentView = view.findViewById(ViewIds.ref_head);
        holder.avatarView = view.findViewById(ViewIds.reply_pic);
        holder.nameView = view.findViewById(ViewIds.reply_name);
        holder.expandableText = view.findViewById(ViewIds.et_expandable_text);
        holder.senderAvatarView = view.findViewById(ViewIds.iv_icon);
        holder.contentText = view.findViewById(ViewIds.receipts_txt);
        holder.sentFailedImage = view.findViewById(ViewIds.sent_failed_img);
        holder.previewView = view.findViewById(ViewIds.sending_progress_img);
        holder.securityIcon = view.findViewById(ViewIds.security_img);
        holder.attenMsgImage = view.findViewById(ViewIds.atten_msg_img);
        holder.reviewSubjectText = view.findViewById(ViewIds.tv_review_subject);
        holder.reviewOp1Text = view.findViewById(ViewIds.tv_review_op1);
        holder.descriptionText = view.findViewById(ViewIds.tv_review_op2);
        holder.timeText = view.findViewById(ViewIds.timestamp_txt);
        holder.bubbleView = view.findViewById(ViewIds.review_view);
        view.setTag(holder);
        return holder;
    }

    /**
     * Fills the article card from the message attachment. With no attachment nothing is changed,
     * so the views keep what they showed before.
     */
    private void bindArticleContent(ChatMessage message,TextView titleText,ImageView articleImage,TextView descriptionText,TextView contentUrlText,TextView urlText){
        Attachment attachment = message.getAttachment();
        if (attachment != null) {
            String fileUrl = attachment.getArticleContentUrl();
            // With a URL, the link text shows the URL and urlText shows its source name. Without
            // one, the message content is shown and urlText is not set here.
            if (!StringUtils.isEmptyString(fileUrl)) {
                contentUrlText.setText(fileUrl);
                String sourceName = getSourceName(fileUrl);
                urlText.setText(sourceName);
            } else {
                String content = message.getContent();
                contentUrlText.setText(content);
            }
            //select mode
            if (!isSelectMode()) {
                Linkify.addLinks(contentUrlText, Linkify.WEB_URLS);
                contentUrlText.setClickable(true);
                contentUrlText.setLongClickable(true);
                contentUrlText.setEnabled(true);
            } else {
                contentUrlText.setOnClickListener(null);
                contentUrlText.setClickable(false);
                contentUrlText.setOnLongClickListener(null);
                contentUrlText.setLongClickable(false);
                contentUrlText.setEnabled(false);
            }

            String title = attachment.getArticleTitle();
            // An empty title hides the view, so no earlier text shows through.
            if (!StringUtils.isEmptyString(title)) {
                titleText.setText(title);
                titleText.setVisibility(View.VISIBLE);
            } else {
                titleText.setVisibility(View.GONE);
            }

            String desc = attachment.getArticleDescription();
            if (!StringUtils.isEmptyString(desc)) {
                descriptionText.setText(attachment.getArticleDescription());
            }

            String picurl = attachment.getArticleTitleImg();
            // The cover image view is shown only when there is an image URL; loading and failure
            // both show the image_loading color.
            if (!StringUtils.isEmptyString(picurl)) {
                articleImage.setVisibility(View.VISIBLE);

                RequestOptions imageOptions = new RequestOptions();
                imageOptions.diskCacheStrategy(DiskCacheStrategy.DATA);
                imageOptions.error(ColorRes.image_loading);
                imageOptions.placeholder(ColorRes.image_loading);

                Glide.with(AppContextHolder.get()).load(attachment.getArticleTitleImg()).apply(imageOptions).into(articleImage);

            } else {
                articleImage.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Shared app article layout, with the app's name and logo beside the article title and
     * abstract.
     */
    private AppArticleViewHolder createAppArticleHolder(View view,int viewType){
        AppArticleViewHolder holder = new AppArticleViewHolder(view, viewType);
        holder.contentView = view.findViewById(ViewIds.ref_head);
        holder.avatarView = view.findViewById(ViewIds.reply_pic);
        holder.nameView = view.findViewById(ViewIds.reply_name);
        holder.expandableText = view.findViewById(ViewIds.et_expandable_text);
        holder.senderAvatarView = view.findViewById(ViewIds.iv_icon);
        holder.contentText = view.findViewById(ViewIds.receipts_txt);
        holder.sentFailedImage = view.findViewById(ViewIds.sent_failed_img);
        holder.previewView = view.findViewById(ViewIds.sending_progress_img);
        holder.securityIcon = view.findViewById(ViewIds.security_img);
        holder.attenMsgImage = view.findViewById(ViewIds.atten_msg_img);
        holder.shareLogoView = view.findViewById(ViewIds.iv_single_article_img);
        holder.shareTitleText = view.findViewById(ViewIds.tv_title);
        holder.abstractText = view.findViewById(ViewIds.tv_abstract);
        holder.timeText = view.findViewById(ViewIds.timestamp_txt);
        holder.appNameText = view.findViewById(ViewIds.tv_app_name);
        holder.appLogoImage = view.findViewById(ViewIds.iv_app_logo);
        holder.bubbleView = view.findViewById(ViewIds.single_article_layout);
        view.setTag(holder);
        return holder;
    }

    /**
     * Fills the review card's subject and up to two options, then hides options as the subject
     * takes more rows. Without review info nothing is changed.
     */
    private void bindReviewInfo(ChatMessage message,TextView reviewSubjectText,TextView reviewOp1Text,TextView descriptionText){
        Akeychat.MucReviewMessageInfo mucReviewMessageInfo = message.getmReviewInfo();
        if (mucReviewMessageInfo != null) {
            String subject = mucReviewMessageInfo.getSubject();
            reviewSubjectText.setText(subject);

            float paintTxt = reviewSubjectText.getPaint().measureText(mucReviewMessageInfo.getSubject());
            float availableWidth;
            if ("recv_message".equals(message.getDir())) {
                // Received and sent review bubbles use different body widths; 90dp is taken off
                // either one. E.g. a 600px body at density 2 leaves 600 - 180 = 420px.
                availableWidth = context.getResources().getDimension(DimenRes.recv_review_vote_body_width);
                availableWidth = availableWidth - ConvertUtils.dip2px(90f);

            } else {
                availableWidth = context.getResources().getDimension(DimenRes.send_review_vote_body_width);
                availableWidth = availableWidth - ConvertUtils.dip2px(90f);

            }

            // Rows the subject needs at the available width, rounded up; the extra 0.5px makes an
            // exact fit count as the next row only when it truly exceeds the width. E.g. a 300px
            // subject in 420px gives ceil(300.5/420) = 1, and 500px gives ceil(500.5/420) = 2.
            int row = (int) Math.ceil((paintTxt + 0.5f) / availableWidth);
            if (mucReviewMessageInfo.getAttachmentListCount() > 0) {
                // choices
                int i = 0;
                for (Akeychat.AttachmentInfo ai : mucReviewMessageInfo.getAttachmentListList()) {
                    if (i < 2) {
                        if (i == 0) {
                            reviewOp1Text.setText(ai.getAttachmentName());
                        } else {
                            descriptionText.setText(ai.getAttachmentName());
                        }
                        i++;
                    } else {
                        break;
                    }
                }
            }
            // One subject row shows both options, two rows show only the first, three or more hide
            // both.
            if (row <= 1) {
                reviewOp1Text.setVisibility(View.VISIBLE);
                descriptionText.setVisibility(View.VISIBLE);
            } else if (row <= 2) {
                reviewOp1Text.setVisibility(View.VISIBLE);
                descriptionText.setVisibility(View.GONE);
            } else {
                reviewOp1Text.setVisibility(View.GONE);
                descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Vote layout: abstractText and sourceText hold the first and second vote options.
     */
    private ArticleViewHolder createVoteHolder(View view,int viewType){
        ArticleViewHolder holder = new ArticleViewHolder(view, viewType);
        holder.contentView = view.findViewById(ViewIds.ref_head);
        holder.avatarView = view.findViewById(ViewIds.reply_pic);
        holder.nameView = view.findViewById(ViewIds.reply_name);
        holder.expandableText = view.findViewById(ViewIds.et_expandable_text);
        holder.senderAvatarView = view.findViewById(ViewIds.iv_icon);
        holder.contentText = view.findViewById(ViewIds.receipts_txt);
        holder.sentFailedImage = view.findViewById(ViewIds.sent_failed_img);
        holder.previewView = view.findViewById(ViewIds.sending_progress_img);
        holder.securityIcon = view.findViewById(ViewIds.security_img);
        holder.attenMsgImage = view.findViewById(ViewIds.atten_msg_img);
        holder.titleText = view.findViewById(ViewIds.tv_vote_subject);
        holder.abstractText = view.findViewById(ViewIds.tv_vote_op1);
        holder.sourceText = view.findViewById(ViewIds.tv_vote_op2);
        holder.timeText = view.findViewById(ViewIds.timestamp_txt);
        holder.bubbleView = view.findViewById(ViewIds.vote_view);
        view.setTag(holder);
        return holder;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindArticleHolder(ChatMessage message,ArticleMessageHolder holder,User user){
        updateStatusView(message,holder.sendingProgressImage,holder.sentFailedImage,holder.receiptsText);
        bindStatusIcons(message,holder.securityImage,holder.attachmentImage);
        // True only when the context is a NewUnStableChatActivity or a subclass of it.
        boolean isSingleChat = NewUnStableChatActivity.class.isInstance(context);
        bindAvatar(holder.iconView, user,isSingleChat,holder);
        bindArticleContent(message,holder.titleText,holder.articleImage,holder.descriptionText,holder.contentUrlText,holder.urlText);

        // The timestamp must be a decimal string of epoch milliseconds; null or non-numeric text
        // throws NumberFormatException.
        holder.timestampText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
        // The listener objects are shared by every row, so each clickable view carries its own
        // message as its tag. Set the tags before the listeners.
        holder.receiptsText.setTag(message);
        holder.sentFailedImage.setTag(message);
        holder.contentLayout.setTag(message);

        if (isSelectMode()) {
            clearAllListeners(holder.contentLayout, holder.receiptsText, holder.sentFailedImage);
        } else {
            if (textClickListener != null) {
                holder.receiptsText.setOnClickListener(textClickListener);
                holder.receiptsText.setOnTouchListener(textClickListener);
            }
            if (itemLongClickListener != null) {
                holder.contentLayout.setOnLongClickListener(itemLongClickListener);
            }

        }
    }
    /**
     * The same single_article_layout as createAppArticleHolder, mapped onto RightTextHolder;
     * securityIcon here is the sent_failed_img view and fileIcon the security_img view.
     */
    private RightTextHolder createRightSingleArticleHolder(View view,int viewType){
        RightTextHolder holder = new RightTextHolder(view, viewType);
        holder.contentView = view.findViewById(ViewIds.ref_head);
        holder.avatarView = view.findViewById(ViewIds.reply_pic);
        holder.nameView = view.findViewById(ViewIds.reply_name);
        holder.expandableText = view.findViewById(ViewIds.et_expandable_text);
        holder.avatar = view.findViewById(ViewIds.iv_icon);
        holder.messageText = view.findViewById(ViewIds.receipts_txt);
        holder.fileIcon = view.findViewById(ViewIds.sent_failed_img);
        holder.sendingProgressImage = view.findViewById(ViewIds.sending_progress_img);
        holder.attenIcon = view.findViewById(ViewIds.security_img);
        holder.articleImage = view.findViewById(ViewIds.iv_single_article_img);
        holder.attenMsgImage = view.findViewById(ViewIds.atten_msg_img);
        holder.title = view.findViewById(ViewIds.tv_title);
        holder.abstractText = view.findViewById(ViewIds.tv_abstract);
        holder.timeText = view.findViewById(ViewIds.timestamp_txt);
        holder.bubbleView = view.findViewById(ViewIds.single_article_layout);
        view.setTag(holder);
        return holder;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindCallMessage(ChatMessage message,CallMessageHolder holder,User user){
        updateStatusView(message, holder.sendingProgressImage, holder.sentFailedImage,holder.receiptsText);
        bindStatusIcons(message, holder.securityImage, holder.attenMsgImage);
        boolean isSingleChat = NewUnStableChatActivity.class.isInstance(context);

        bindAvatar(holder.iconView, user, isSingleChat,holder);
        bindCardInfo(message, holder.contentUrlText, holder.articleImage, holder.titleText, holder.abstractText);

        holder.timestampText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
        holder.receiptsText.setTag(message);
        holder.sentFailedImage.setTag(message);
        holder.articleLayout.setTag(message);

        if (isSelectMode()) {
            clearAllListeners(holder.articleLayout, holder.receiptsText, holder.sentFailedImage);
        } else {
            if (sentFailedClickListener != null) {
                holder.sentFailedImage.setOnClickListener(sentFailedClickListener);
                holder.sentFailedImage.setOnTouchListener(sentFailedClickListener);
            }

            if (itemLongClickListener != null) {
                holder.articleLayout.setOnLongClickListener(itemLongClickListener);
            }

            if (cardClickListener != null) {
                holder.articleLayout.setOnClickListener(cardClickListener);
                holder.articleLayout.setOnTouchListener(cardClickListener);
            }

            if (textClickListener != null) {
                holder.receiptsText.setOnClickListener(textClickListener);
                holder.receiptsText.setOnTouchListener(textClickListener);
            }
        }
    }

    /**
     * A "bot" message whose bot is custom is never treated as a single message. Any other bot,
     * including one not found by name, falls through to the general content-type check.
     */
    private boolean isSingleMessageNotAiBot(String contentType,String with){
        if("bot".equals(contentType)){
            AKBot bot = BotManager.getSingleton().getBotByName(StringUtils.getUserNameByJid(with));
            Log.debug("MessageListAdapter", "isSingleMessageNotAiBot with is " + with + "," + bot);
            if(bot != null && bot.isCustom){
                Log.debug("MessageListAdapter","isSingleMessageNotAiBot false");
                return false;
            }
        }
        return ChatMessage.isGeneralizedSingleMessage(contentType);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindRedPacketHolder(ChatMessage message,GroupCardHolder holder,User user){
        RedPacketMessageBody redPacketMessageBody = message.getRedPacketMessageBody();
        if (redPacketMessageBody != null) {
            String iconDrawable = "";
            String backgroundDrawable = "";
            List<RedPacketTheme> redPackageThemeList =
                    RedPacketThemeStore.getRedPackageThemeList();
            for (RedPacketTheme redPacketTheme : redPackageThemeList) {
                // Theme ids are compared as strings. If several themes match, the last one wins;
                // if none match, both strings stay empty.
                if (TextUtils.equals(redPacketTheme.getId() + "", redPacketMessageBody.getThemeid())) {
                    // A packet whose status is "aparted" or "expried" takes the X6/X7 images; any
                    // other status, null included, takes X4/X5.
                    if (!"aparted".equals(redPacketMessageBody.getStatus()) &&
                            !"expried".equals(redPacketMessageBody.getStatus())) {
                        iconDrawable = redPacketTheme.getUrl().getX4();
                        backgroundDrawable = redPacketTheme.getUrl().getX5();
                    } else {
                        iconDrawable = redPacketTheme.getUrl().getX6();
                        backgroundDrawable = redPacketTheme.getUrl().getX7();
                    }
                }
            }
            GlideImageManager.getInstance()
                    .displayImage(iconDrawable, DrawableRes.ic_default_red_packet_message, holder.packetIconImage);
            GlideImageManager.getInstance().displayImage(backgroundDrawable, -1, holder.packetBgImage);
            holder.packetTitleText.setText(redPacketMessageBody.getTitle());
        }

        updateStatusView(message, holder.sendingProgressImage, holder.sentFailedImage,holder.receiptsText);

        boolean isSingleChat = NewUnStableChatActivity.class.isInstance(context);
        bindAvatar(holder.avatarImage, user, isSingleChat,holder);

        holder.receiptsText.setTag(message);
        holder.sentFailedImage.setTag(message);
        holder.contentLayout.setTag(message);
        holder.packetIconImage.setTag(message);
        // The item view's tag becomes the message here, replacing whatever tag it held before.
        holder.itemView.setTag(message);

        // In select mode none of the listeners below are attached, so the row's views take no
        // clicks for the message itself.
        if (isSelectMode()) {
            clearAllListeners(holder.itemView, holder.receiptsText, holder.sentFailedImage);
        } else {
            //setted click listener
            if (sentFailedClickListener != null) {
                holder.sentFailedImage.setOnClickListener(sentFailedClickListener);
                holder.sentFailedImage.setOnTouchListener(sentFailedClickListener);
            }

            if (itemLongClickListener != null) {
                holder.contentLayout.setOnLongClickListener(itemLongClickListener);
                holder.packetIconImage.setOnLongClickListener(itemLongClickListener);
            }

            // The red packet listener goes on the content layout, the icon and the whole item, so
            // a tap on any of them reaches it.
            if (redPacketClickListener != null) {
                holder.contentLayout.setOnClickListener(redPacketClickListener);
                holder.contentLayout.setOnTouchListener(redPacketClickListener);

                holder.packetIconImage.setOnClickListener(redPacketClickListener);
                holder.packetIconImage.setOnTouchListener(redPacketClickListener);

                holder.itemView.setOnClickListener(redPacketClickListener);
                holder.itemView.setOnTouchListener(redPacketClickListener);
            }

            if (textClickListener != null) {
                holder.receiptsText.setOnClickListener(textClickListener);
                holder.receiptsText.setOnTouchListener(textClickListener);
            }
        }
        // The green bubble background is used only when the message has an attachment; otherwise
        // the background is cleared.
        if (message.getAttachment() == null) {
            holder.packetLayout.setBackground(null);
        } else {
            Drawable rightPacket =
                    ContextCompat.getDrawable(context, DrawableRes.message_right_green_bg);
            holder.packetLayout.setBackground(rightPacket);
        }
    }

    /**
     * Requires a non-null attachment. True when the attachment is narrower than avatarSizePx or
     * shorter than bubbleMarginPx; e.g. with avatarSizePx 100, a width of 80 gives true whatever
     * the height.
     */
    private boolean isImageTooSmall(ChatMessage message) {
        Log.i("lwxpng","MIN_DISPLAY_IMG_WIDTH is " + avatarSizePx + ",MIN_DISPLAY_IMG_HEIGHT is" + bubbleMarginPx
                +",msg width is " + message.getAttachment().getWidth() + ",msg height is "
                + message.getAttachment().getHeight());
        return avatarSizePx > message.getAttachment().getWidth()
                || bubbleMarginPx > message.getAttachment().getHeight();
    }                   //头像长按监听器
    private MessageClickListener leftAvatarClickListener = null;                    //多选模式下的item点击监听
    private MessageClickListener burnClickListener = null;

    private HashMap<String, ThumbLoadFailed> thumbLoadFailures = new HashMap<>();

    private Set<String> selectedIds = new HashSet<>();
    private SparseArray<String> groupReceiptTexts;

    /**
     * Fills the quoted-message area of a row, then sets up its selection state whether or not a
     * quote is shown.
     */
    private void bindReplyView(BaseMessageHolder baseHolder, ChatMessage chatMessage) {
        if (chatMessage.getAttachment() != null) {
            final String refUid = chatMessage.getAttachment().getRefUid();
            final String jid = chatMessage.getAttachment().getRefSrc();
            final String refBody = chatMessage.getAttachment().getRefBody();
            String refMsg=chatMessage.getAttachment().getRefMsgType();
           // A reply preview is shown only when the referenced uid, source jid and body are all
           // non-empty; otherwise the reply area is hidden.
           if(!TextUtils.isEmpty(refUid)
                    && !TextUtils.isEmpty(jid)
                    && !TextUtils.isEmpty(refBody)){
                Log.i("MessageListAdapter", "this is reply msg, start show reply view. refUid is:" + refUid+"refMsgType is:"+refMsg);
                baseHolder.contentView.setVisibility(View.VISIBLE);
                Attachment attachment=null;
                // Only non-text replies have an attachment encoded in refBody. Text replies skip
                // parsing so their body can be shown as is below.
                if(!"text".equals(refMsg)){
                   attachment=Attachment.loads(refBody);
                }
                if(attachment!=null){
                    if("video".equals(refMsg) ||"image".equals(refMsg)){
                        Log.i("MessageListAdapter", "refMsgType is video or image, show pic.");
                        baseHolder.avatarView.setVisibility(View.VISIBLE);
                        // When the DLP check refuses to show the source, a placeholder icon and
                        // the DLP notice replace the thumbnail and caption.
                        if(!DLPManger.showDLPSourceByAttachment(attachment.getDLPInfo())){
                            GlideImageManager.getInstance().displayResourceImage(baseHolder.avatarView, DrawableRes.ic_dlp_message);
                            baseHolder.expandableText.setText(context.getString(StringRes.dlp_message));
                        }else{
                            AkeyChatUtils.loadChatMessageBitmap(chatMessage,baseHolder.avatarView, getPlaceHolderBitmap(),true,true,null);
                            if("video".equals(refMsg))
                                baseHolder.expandableText.setText(context.getString(StringRes.ref_get_a_video));
                            else if("image".equals(refMsg))
                                baseHolder.expandableText.setText(context.getString(StringRes.ref_get_a_picture));
                        }

                    }else if("audio".equals(refMsg)){
                        baseHolder.expandableText.setText(context.getString(StringRes.ref_get_a_voice));
                        baseHolder.avatarView.setVisibility(View.GONE);
                    }else if("file".equals(refMsg)){
                        baseHolder.avatarView.setVisibility(View.VISIBLE);
                        if(!DLPManger.showDLPSourceByAttachment(attachment.getDLPInfo())){
                            GlideImageManager.getInstance().displayResourceImage(baseHolder.avatarView, DrawableRes.ic_dlp_message);
                            baseHolder.expandableText.setText(context.getString(StringRes.dlp_message));
                        }else{
                            GlideImageManager.getInstance().refreshFileIcon(chatMessage,baseHolder.avatarView,true);
                            baseHolder.expandableText.setText(attachment.getFilename());
                        }
                    }
                }
                else{
                    // Reached for text, card and red packet replies, and also when
                    // Attachment.loads gives null for another type, in which case no preview image
                    // is shown.
                    Log.i("MessageListAdapter", "refMsgType is card or nickname, not show pic.");
                    baseHolder.avatarView.setVisibility(View.GONE);
                    if("card".equals(refMsg))
                        baseHolder.expandableText.setText(context.getString(StringRes.ref_get_a_card));
                    else if("text".equals(refMsg)){
                        SpannableString ss= ExpressionUtils.getExpressionString(context,refBody,40);
                        baseHolder.expandableText.setText(ss);
                    }else if("redpocket".equals(refMsg)){
                        baseHolder.expandableText.setText(context.getString(StringRes.ref_get_red_packet));
                    }
                }
               if ("single".equals(chatMessage.getChatType())) {
                    String lwxu = AppConfigManager.getInstance().getUsername();
                   Log.debug("MessageListAdapter", "lwxu is " + lwxu + ",ref " + jid);
                    User user = null;
                    // The sender is the local account when the user name from the jid equals the
                    // configured username. Otherwise it is looked up among contacts, and the name
                    // view is left unchanged if nothing is found.
                    if (lwxu.equals(UserManager.getInstance().getUserNameByJid(
                            jid))) {
                        user = UserManager.getInstance().getUserMe();
                    } else {
                        user = UserManager.getInstance().getUserIncontacters(jid);
                    }
                    if (user != null) {
                        baseHolder.nameView.setText(user.getDisplayName());
                    } else {
                        Log.debug("MessageListAdapter", "lwxu is null," + jid);
                    }
                } else if ("group".equals(chatMessage.getChatType())) {
                    // group must be set for group chats. A jid that is not a member leaves the
                    // name view as it was.
                    if (group.getMemberByJID(jid) != null) {
                        GroupUser user = group.getMemberByJID(jid);
                        if (user != null)
                            baseHolder.nameView.setText(user.getDisplayName());
                    }
                } else if ("feedback".equals(chatMessage.getChatType())) {
                    String lwxu = AppConfigManager.getInstance().getUsername();
                   Log.debug("MessageListAdapter", "lwxu is " + lwxu + ",ref " + jid);
                   User user = null;
                   if (lwxu.equals(UserManager.getInstance().getUserNameByJid(
                           jid))) {
                        user = UserManager.getInstance().getUserMe();
                    }else if(jid.startsWith("operator")){
                        user = UserManager.getInstance().loadFeedBackUser();
                    }
                    String name = "";
                    if(user != null){
                        name = user.getDisplayName();
                    }else{
                        String feedbackId = UserManager.getFeedBackWithByJid(jid);
                        AKSessionBean session = SessionManager.getInstance().getFeedbackSessionMap().get(feedbackId);
                        if(session != null && session.getFeedbackSession() != null){
                            name = session.getFeedbackSession().getNickName();
                        }
                    }
                   // With a resolved user the name is set even if empty; without one it is set
                   // only when the session nickname is non-empty.
                   if (user != null) {

                        baseHolder.nameView.setText(name);
                    } else {
                       if(!TextUtils.isEmpty(name)){
                           baseHolder.nameView.setText(name);
                       }else{
                           Log.debug("MessageListAdapter", "lwxu is null," + jid);
                       }
                    }
                } else {
                    // Unknown chat types clear the name so a recycled row shows no sender from an
                    // earlier message.
                    baseHolder.nameView.setText(null);
                   Log.w("MessageListAdapter", "ChatTape is error!");
                }
            } else {
                baseHolder.contentView.setVisibility(View.GONE);
            }
        } else {
            baseHolder.contentView.setVisibility(View.GONE);
        }
        // In select mode the reply area cannot be long-pressed, and taps on the select area go to
        // the selection listener. The select area is tagged with the message so that shared
        // listener knows which row was hit.
        if (isSelectMode()) {
            baseHolder.contentView.setOnLongClickListener(null);
            baseHolder.contentView.setLongClickable(false);
            baseHolder.selectArea.setOnClickListener(selectClickListener);
            baseHolder.selectIcon.setVisibility(View.VISIBLE);
            baseHolder.selectArea.setTag(chatMessage);
            setSelectedState(baseHolder,isSelected(chatMessage));
        } else {
            baseHolder.selectIcon.setVisibility(View.GONE);
            baseHolder.selectArea.setOnClickListener(null);
            baseHolder.selectArea.setClickable(false);
            // The long-click listener held in refHeadLongClickListener is attached to the reply
            // area only when it is set.
            if (refHeadLongClickListener != null) {
                baseHolder.contentView.setTag(chatMessage);
                baseHolder.contentView.setOnLongClickListener(refHeadLongClickListener);
            }
        }
    }

    /**
     * Expects an array of at least two ints, with the current count first and the limit second.
     * {3, 3} and {4, 3} give true; {2, 3} gives false.
     */
    private boolean isCountReached(int[] thumbCount) {
        return thumbCount[0] >= thumbCount[1];
    }




    /**
     * 绑定左侧的消息
     *
     * @param chatMessage message
     * @param holder      holder
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindLeftMessage(ChatMessage chatMessage, LeftMessageViewHolder holder, User user) {
        updateStatusView(chatMessage, holder.previewView, holder.sentFailedImage, holder.contentText);
        bindStatusIcons(chatMessage,holder.securityIcon,holder.attenMsgImage);
        // The third argument is true only when the context is a NewUnStableChatActivity; the red
        // packet row also accepts ChatActivity.
        bindAvatar(holder.senderAvatarView,user,NewUnStableChatActivity.class.isInstance(context),holder);
        bindReviewInfo(chatMessage,holder.reviewSubjectText,holder.reviewOp1Text, holder.descriptionText);
        // The timestamp must be a numeric string; Long.parseLong throws NumberFormatException on
        // null or any other text.
        holder.timeText.setText(DateUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));

        // The listeners are shared by all rows. Each view is therefore tagged with its message on
        // every bind so a listener can find the message of the row that was hit.
        holder.contentText.setTag(chatMessage);
        holder.sentFailedImage.setTag(chatMessage);
        holder.bubbleView.setTag(chatMessage);

        if (isSelectMode()) {
            // In select mode every listener is removed so taps do not open or act on the message.
            clearAllListeners(holder.bubbleView, holder.contentText, holder.sentFailedImage);
        } else {
            if (sentFailedClickListener != null) {
                holder.sentFailedImage.setOnClickListener(sentFailedClickListener);
                // One listener object handles both click and touch on the failed-send icon; the
                // same pairing is used for the bubble and the text.
                holder.sentFailedImage.setOnTouchListener(sentFailedClickListener);
            }
            if (itemLongClickListener != null) holder.bubbleView.setOnLongClickListener(itemLongClickListener);
            if (reviewClickListener != null) {
                holder.bubbleView.setOnClickListener(reviewClickListener);
                holder.bubbleView.setOnTouchListener(reviewClickListener);
            }
            if (textClickListener != null) {
                holder.contentText.setOnClickListener(textClickListener);
                holder.contentText.setOnTouchListener(textClickListener);
            }
        }
    }

    /**
     * Requests image scaling by posting an ImageScaleRequest on the event bus; nothing comes back
     * to the caller.
     */
    private static void postMessageEvent(ChatMessage chatMessage,boolean isOrigin,boolean isMissingPart,int [] imgProc){
        EventBusUtils.sendEvent(
                new ImageScaleRequest(chatMessage,isOrigin,isMissingPart,imgProc,true));
    }






    /**
     * 绑定分享消息
     *
     * @param chatMessage message
     * @param holder      holder
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindShareMessage(final ChatMessage chatMessage, AppArticleViewHolder holder, User user) {

        // Same steps as bindLeftMessage, except the bubble is tapped through burnClickListener and
        // the share fields come from bindShareInfo.
        updateStatusView(chatMessage, holder.previewView, holder.sentFailedImage, holder.contentText);
        bindStatusIcons(chatMessage,holder.securityIcon,holder.attenMsgImage);
        bindAvatar(holder.senderAvatarView,user,NewUnStableChatActivity.class.isInstance(context),holder);
        bindShareInfo(chatMessage, holder.shareTitleText, holder.shareLogoView, holder.abstractText, holder.appNameText,holder.appLogoImage);
        holder.timeText.setText(DateUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));

        holder.contentText.setTag(chatMessage);
        holder.sentFailedImage.setTag(chatMessage);
        holder.bubbleView.setTag(chatMessage);

        if (isSelectMode()) {
            clearAllListeners(holder.bubbleView, holder.contentText, holder.sentFailedImage);
        } else {
            if (sentFailedClickListener != null) {
                holder.sentFailedImage.setOnClickListener(sentFailedClickListener);
                holder.sentFailedImage.setOnTouchListener(sentFailedClickListener);
            }
            if (itemLongClickListener != null) holder.bubbleView.setOnLongClickListener(itemLongClickListener);
            if (burnClickListener != null) {
                holder.bubbleView.setOnClickListener(burnClickListener);
                holder.bubbleView.setOnTouchListener(burnClickListener);
            }
            if (textClickListener != null) {
                holder.contentText.setOnClickListener(textClickListener);
                holder.contentText.setOnTouchListener(textClickListener);
            }
        }
    }

    private static boolean isValidLinkPrefix(CharSequence s, int linkStart, int linkEnd) {
        return (linkStart <= 3 || !s.toString().substring(0, linkStart).endsWith("://"));
    }


    /**
     * 绑定文章消息
     *
     * @param chatMessage message
     * @param holder      holder
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindArticleMessage(final ChatMessage chatMessage, ArticleViewHolder holder, User user) {
        // Same steps as bindLeftMessage, except the bubble uses articleClickListener and the
        // title, abstract and source are filled by updateVoteOptions.
        updateStatusView(chatMessage, holder.previewView, holder.sentFailedImage, holder.contentText);
        bindStatusIcons(chatMessage,holder.securityIcon,holder.attenMsgImage);
        bindAvatar(holder.senderAvatarView,user,NewUnStableChatActivity.class.isInstance(context),holder);
        updateVoteOptions(chatMessage, holder.titleText, holder.abstractText, holder.sourceText);
        holder.timeText.setText(DateUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));

        holder.contentText.setTag(chatMessage);
        holder.sentFailedImage.setTag(chatMessage);
        holder.bubbleView.setTag(chatMessage);

        if (isSelectMode()) {
            clearAllListeners(holder.bubbleView, holder.contentText, holder.sentFailedImage);
        } else {
            if (sentFailedClickListener != null) {
                holder.sentFailedImage.setOnClickListener(sentFailedClickListener);
                holder.sentFailedImage.setOnTouchListener(sentFailedClickListener);
            }
            if (itemLongClickListener != null) holder.bubbleView.setOnLongClickListener(itemLongClickListener);
            if (articleClickListener != null) {
                holder.bubbleView.setOnClickListener(articleClickListener);
                holder.bubbleView.setOnTouchListener(articleClickListener);
            }
            if (textClickListener != null) {
                holder.contentText.setOnClickListener(textClickListener);
                holder.contentText.setOnTouchListener(textClickListener);
            }
        }
    }

    /**
     * 加载名片头像
     */
    private void loadCardAvatar(IMMessage.CardInfo cardInfo, ImageView avatarView) {
        // Nothing is loaded when either the view or the card is null; the case is only logged.
        if (avatarView != null && cardInfo != null) {
            if (StringUtils.isEmptyString(cardInfo.avatarUrl)) {
                // With no avatar URL, single cards pick a default by the user's gender ("Female"
                // or "Male", case-sensitive). An unknown user gets the male default, and any other
                // gender the generic avatar.
                if ("single".equals(cardInfo.cardType)) {
                    User user = UserManager.getInstance().getUserInfoByName(cardInfo.name, false, false);
                    if (user == null) avatarView.setImageResource(DrawableRes.ic_default_male);
                    else {
                        if ("Female".equals(user.getGender())) {
                            avatarView.setImageResource(DrawableRes.ic_default_female);
                        } else if ("Male".equals(user.getGender())) {
                            avatarView.setImageResource(DrawableRes.ic_default_male);
                        } else avatarView.setImageResource(DrawableRes.ic_user_avatar);
                    }
                    return;
                } else if ("group".equals(cardInfo.cardType)) {
                    avatarView.setImageResource(DrawableRes.ic_default_group);
                } else if ("channel".equals(cardInfo.cardType)) {
                    avatarView.setImageResource(DrawableRes.ic_default_channel);
                    return;
                }else if ("bot".equals(cardInfo.cardType)) {
                    avatarView.setImageResource(DrawableRes.ic_default_bot);
                    return;
                }
            }
            GlideImageManager.getInstance().displayAvatar(cardInfo.cardType,cardInfo.avatarUrl,avatarView,cardInfo.name);
        } else
            Log.w("MessageListAdapter", "some var is null set card avatarUrl failed,card:" + cardInfo);
    }


    private void bindStatusIcons(ChatMessage chatMessage,ImageView security,ImageView attention){
        // A null message hides both icons instead of throwing.
        if (chatMessage == null) {
            security.setVisibility(View.GONE);
            attention.setVisibility(View.GONE);
            Log.w("MessageListAdapter", "msg is null some err happed,pls fix-br-inflate-s-a");
            return;
        }
        // Each icon is set in both branches so a recycled row never keeps the icon of the previous
        // message.
        if ("encryption".equals(chatMessage.getSecurity())) {
            security.setVisibility(View.VISIBLE);
        } else {
            security.setVisibility(View.GONE);
        }
        if ("attention".equals(chatMessage.getmAttention())) {
            attention.setVisibility(View.VISIBLE);
        } else {
            attention.setVisibility(View.GONE);
        }
    }

    private void bindRedPacket(ChatMessage chatMessage,ContactMessageHolder holder,String coverUrl,String backgroundUrl,User sender,RedPacketMessageBody redPacketMessageBody,List<RedPacketTheme>themes){
        // Picks the theme whose numeric id, as text, equals the body's theme id. If several match,
        // the last one wins. If none match, the coverUrl and backgroundUrl passed in are used
        // unchanged.
        for(RedPacketTheme theme:themes){
            if(TextUtils.equals(""+theme.getId(),redPacketMessageBody.getThemeid())){
                // Statuses "aparted" and "expried" (compared as spelled) use the X6/X7 images;
                // every other status uses X4/X5.
                if("aparted".equals(redPacketMessageBody.getStatus())|| "expried".equals(redPacketMessageBody.getStatus())){
                    coverUrl=theme.getUrl().getX6();backgroundUrl=theme.getUrl().getX7();
                }else{
                    coverUrl=theme.getUrl().getX4();backgroundUrl=theme.getUrl().getX5();
                }
            }
        }
        GlideImageManager.getInstance().displayImage(coverUrl, DrawableRes.ic_default_red_packet_message, holder.packetCoverView);
        GlideImageManager.getInstance().displayImage(backgroundUrl, -1, holder.packetBackgroundView);
        bindAvatar(holder.senderAvatarView, sender, NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context), holder);

        holder.packetCoverView.setTag(chatMessage);
        holder.redPacketLayout.setTag(chatMessage);
        holder.itemView.setTag(chatMessage);

        // In select mode the row and avatar lose their click listeners, so the packet cannot be
        // opened while selecting.
        if (isSelectMode()) {
            clearClickListeners(holder.itemView, holder.senderAvatarView);
        } else {
            if (itemLongClickListener != null) {
                holder.redPacketLayout.setOnLongClickListener(itemLongClickListener);
                holder.packetCoverView.setOnLongClickListener(itemLongClickListener);
            }
            // The same listener takes click and touch on the content, the cover and the whole row,
            // so a tap on any of them reaches it.
            if (redPacketClickListener != null) {
                holder.redPacketLayout.setOnClickListener(redPacketClickListener);
                holder.redPacketLayout.setOnTouchListener(redPacketClickListener);
                holder.packetCoverView.setOnClickListener(redPacketClickListener);
                holder.packetCoverView.setOnTouchListener(redPacketClickListener);
                holder.itemView.setOnClickListener(redPacketClickListener);
                holder.itemView.setOnTouchListener(redPacketClickListener);
            }
            if (avatarLongClickListener != null) holder.senderAvatarView.setOnLongClickListener(avatarLongClickListener);
        }
        // Without an attachment the bubble gets no background; with one it gets the left white
        // bubble drawable.
        if(chatMessage.getAttachment()==null){
            holder.bubbleLayout.setBackground(null);
        }else{
            Drawable  backgroundDrawable = ContextCompat.getDrawable(context, DrawableRes.message_left_white_bg);
            holder.bubbleLayout.setBackground(backgroundDrawable);
        }
    }

    /**
     * 拆分分享
     *
     * @param chatMessage msg
     * @param shareTitle  分享title
     */
    private void bindShareInfo(ChatMessage chatMessage, TextView shareTitle, ImageView shareLogo,TextView abstractText,TextView appNameText,ImageView appLogo) {
        Akeychat.AKWebShare webShare = chatMessage.getShareInfo();
        // When the message has no share info, the views are left as they are.
        if (webShare != null) {
            shareTitle.setText(webShare.getTitle());
            abstractText.setText(webShare.getDescription());
            appNameText.setText(webShare.getAppName());
            GlideImageManager.getInstance().displayImage(webShare.getAppSmallIcon(),ColorRes.image_loading, appLogo);
            GlideImageManager.getInstance().displayImage(webShare.getWebLogoUrl(), ColorRes.image_loading, shareLogo);
        }

    }

    /**
     * Matches by substring in this order, so a URL containing both "sina" and "weixin" maps to the
     * first. Any other URL gets the result of ByteArrayReverser.getEmptyString(). A null url
     * throws NullPointerException.
     */
    private String getSourceName(String url) {
        if(url.contains("sina"))
            return context.getString(StringRes.xinlang);
        if(url.contains("weixin"))
            return context.getString(StringRes.weixin);
        if(url.contains("github.com"))
            return context.getString(StringRes.github);
        return ByteArrayReverser.getEmptyString();
    }

    /**
     * 拆分文章
     */
    private void bindArticles(ChatMessage chatMessage, TextView articleTitle, ImageView articleLogo, TextView abstractText) {
        ArrayList<IMMessage.ArticleMsgInfo> list = chatMessage.getArticlesInfo();
        // Only the first article in the list is shown; a null or empty list is only logged.
        if (list != null && list.size() >= 1) {
            IMMessage.ArticleMsgInfo msgInfo = list.get(0);
            if (msgInfo != null) {
                String title = msgInfo.articleTitle;
                // An empty title or abstract is set to "" so a recycled view does not keep old
                // text.
                if (!StringUtils.isEmptyString(title)) {
                    articleTitle.setText(title);
                    Paint paint = articleTitle.getPaint();
                    Rect bounds = new Rect();
                    articleTitle.getLayoutParams();
                    paint.getTextBounds(title, 0, title.length(), bounds);
                } else articleTitle.setText("");
                GlideImageManager.getInstance().displayImage(msgInfo.articleImgKey, ColorRes.image_loading, articleLogo);
                String desc = msgInfo.articleAbstract;
                if (!StringUtils.isEmptyString(desc)) {
                    abstractText.setText(desc);
                    Paint paint = abstractText.getPaint();
                    Rect bounds = new Rect();
                    abstractText.getLayoutParams();
                    paint.getTextBounds(desc, 0, desc.length(), bounds);
                } else abstractText.setText("");
            }
        } else {
            Log.w("MessageListAdapter", "illegal article msg");
        }

    }
	private SparseArray<String> collectProhibitedIds;
	private SparseArray<String> fileNames;



	class CallRecordViewHolder extends BaseMessageHolder {  //安全模式
        private ImageView icon; //语音通话图标
        private TextView nickname;
		private ImageView securityIcon; //头像
        private TextView timeText;
		private ImageView callBtn;
		private ImageView unreadImg;
		private TextView call_text_none;
		private View timeLayout;

		public CallRecordViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}  //语音通话文本
        private ImageView callIcon;  //时间
        private ImageView unreadHint;  //语音通话气泡
        private TextView callText;   //未读提示
        private View callView;
	}


	class AudioViewHolder extends BaseMessageHolder {

		private TextView nickname;
		private ImageView icon;
		private TextView audioButton;
		private ImageView securityIcon;
		private TextView timeText;
		private RelativeLayout audioLayout;
		private ImageView attenIcon;
		private ImageView unreadImg;

		public AudioViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
        private TextView nicknameAudio;
        private ImageView unreadIcon;
	}


	class FileMessageHolder2 extends BaseMessageHolder {

		private View bubble;
		private TextView receiptText;
		private ImageView fileIcon;
		private ImageView image;
		private ImageView sendingProgressImage;
		private TextView timeText;
		private LinearLayout imageContainer;
		private RelativeLayout contentLayout;
		private ImageView attenIcon;
		private TextView progressText;

		public FileMessageHolder2(View itemView, int viewType) {
			super(itemView, viewType);
		}
        private ImageView iconImage;
        private TextView nickname;
        private ImageView securityImage;
        private TextView readStatusText;
        private ImageView previewView;
        private TextView nameText;
	}


	class BurnLeftViewHolder extends MessageViewHolder {

		private TextView nickname;              //名称
        private ImageView icon;                 //头像
        private ImageView burnButton;           //阅后即焚按钮
        private ImageView securityIcon;               //标题
        private TextView timeText;
		private TextView title;
		private LinearLayout burnLayout;               //时间戳
        private ImageView attenIcon;    //重要消息


        public BurnLeftViewHolder(View view, int i) {
            super(view, i);
        }        //阅后即焚气泡
        private TextView titleText;
	}


	class SimpleMsgTxtViewHolder extends MessageViewHolder {

		private TextView nickname;
		private ImageView icon;
		private ImageView securityIcon;
		private TextView timeText;
		private TextView messageText;

		public SimpleMsgTxtViewHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}


	class ReadStatusHolder extends BaseMessageHolder {

		private ImageView avatar;
		private TextView receiptText;     //头像图像
        private TextView audioButton;
		private ImageView sendingProgressImage;
		private ImageView fileIcon;   //安全模式
        private ImageView attenIcon;      //重要消息标记
        private TextView timeText;      //语音文件时长
        private RelativeLayout audioLayout;
		private ImageView attenMsgImage;  //回执文字

        /**
         * The constructor is private, so these holders are built only from inside this adapter,
         * through newRightAudioHolder.
         */
        private ReadStatusHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }   //发送失败图标
        private ImageView statusIcon;   //发送失败图标
        private ImageView unreadIcon;   //发送中图标
        private ImageView securityIcon; //安全图标
        private ImageView icon;     //音频布局
        private TextView durationText;
        private ImageView sentFailedImage;
	}


	class EmptyHolder extends MessageViewHolder {

		private EmptyHolder(View itemView, int viewType) {
			super(itemView, viewType);
		}
	}

	/**
	 * The order of checks matters. Time, screenshot, tips, history hint and tips_redpocket items
	 * return before the value is cast to ChatMessage, so their values need not be messages.
	 */
	private int getMessageViewType(ChatMessageItem messageItem) {

			String itemTypeStr = messageItem.getType();
			if ("time".equals(itemTypeStr)) {
				return 1;
			}

				if ("screenshot".equals(itemTypeStr)) {
					return 4;
				} else if ("tips".equals(itemTypeStr)) {
					return 5;
				} else if ("history_msg_hint".equals(itemTypeStr)) {
					return 38;
				}

			boolean multiFlag = false;
			// Articles get the article view types 6 or 7 only in channel or bot chats. In other
			// chats they fall through to the per-direction types 44 (sent) or 28 (received).
			if ("articles".equals(itemTypeStr)) {
				multiFlag = true;
			} else if ("tips_redpocket".equals(itemTypeStr)) {
					return 5;
				}

			ChatMessage msg = messageItem.getValue();
			if (multiFlag && ("channel".equals(msg.getChatType()) || "bot".equals(msg.getChatType()))) {
				if (msg.isMultipleArticleMsg()) {
					return 7;//multiple article msg
				} else {
					return 6;//single article msg
				}
			}
			// Any direction other than "send_message", including null, is treated as a received
			// message.
			if ("send_message".equals(msg.getDir())) {
				ChatMessage message = messageItem.getValue();
				// Burn-after-read is checked before content type, so a sent burn message always
				// gets 37, whatever it contains.
				if ("burn_after_read".equals(message.getDestroy())) {
					return 37;
				}

				Log.debug("查询", "1 " + itemTypeStr);
				// Text and mimo_text share view type 32, and all five call kinds share 40. Unknown
				// sent types fall back to 47.
				if ("text".equals(itemTypeStr)) {//文本消息
					StringUtils.ifWebAddress(messageItem.getValue().getContent());
					return 32;
				} else if ("mimo_text".equals(itemTypeStr)) {
					return 32;
				} else if ("image".equals(itemTypeStr)) {//图片消息
					return 33;
				} else if ("audio".equals(itemTypeStr)) {//语音消息
					return 34;
				} else if ("video".equals(itemTypeStr)) {//视频消息
					return 35;
				} else if ("file".equals(itemTypeStr)) {//文件消息
					return 36;
				} else if ("card".equals(itemTypeStr)) {//名片
					return 39;
				} else if ("muc_vote".equals(itemTypeStr)) {//投票消息
					return 42;
				} else if ("call".equals(itemTypeStr)
						|| "sip_call".equals(itemTypeStr)
						|| "ak_call".equals(itemTypeStr)
						|| "ak_mcu_call".equals(itemTypeStr)
						|| "voip_call".equals(itemTypeStr)) {//电话
					return 40;
				} else if ("muc_review".equals(itemTypeStr)) {
					return 43;
				} else if ("articles".equals(itemTypeStr)) { // 图文消息
					return 44;
				} else if ("webpage".equals(itemTypeStr)) {
					return 45;
				} else if ("redpocket".equals(itemTypeStr)) { // 红包消息
					return 49;
				} else if ("sign_in".equals(itemTypeStr)) { // 签到消息
					return 52;
				} else {//other message
					return 47;
				}
			} else {
				ChatMessage message = messageItem.getValue();
				// Received burn, image, video and file types are passed through
				// getDlpAdjustedSize, while received audio and the other types are returned as
				// they are. Unknown received types fall back to 31.
				if ("burn_after_read".equals(message.getDestroy())) {
					return getDlpAdjustedSize(21, messageItem.getValue());
				}else if ("text".equals(itemTypeStr)) {
					StringUtils.ifWebAddress(messageItem.getValue().getContent());
					return 16;
				} else if ("mimo_text".equals(itemTypeStr)) {
					return 16;
				} else if ("image".equals(itemTypeStr)) {
					return getDlpAdjustedSize(17, messageItem.getValue());

				} else if ("audio".equals(itemTypeStr)) {
					return 18;

				} else if ("video".equals(itemTypeStr)) {
					return getDlpAdjustedSize(19, messageItem.getValue());

				} else if ("file".equals(itemTypeStr)) {

					return getDlpAdjustedSize(20, messageItem.getValue());

				} else if ("card".equals(itemTypeStr)) {
					return 23;
				} else if ("muc_vote".equals(itemTypeStr)) {
					return 26;
				} else if ("call".equals(itemTypeStr)
						|| "sip_call".equals(itemTypeStr)
						|| "ak_call".equals(itemTypeStr)
						|| "ak_mcu_call".equals(itemTypeStr)
						|| "voip_call".equals(itemTypeStr)) {
					return 24;
				} else if ("muc_review".equals(itemTypeStr)) {
					return 27;
				} else if ("articles".equals(itemTypeStr)) { // 图文消息
					return 28;
				} else if ("webpage".equals(itemTypeStr)) {
					return 29;
				} else if ("redpocket".equals(itemTypeStr)) { // 红包消息
					return 50;
				} else if ("sign_in".equals(itemTypeStr)) { // 签到消息
					return 51;
				} else {
					return 31;
				}
			}
	}

	/**
	 * Binds a sent text row. Tags are set before the listeners are attached, so handlers can get
	 * the message from the view they receive.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void bindRightTextHolder(ChatMessage msg, RightTextHolder holder, User user) {
		updateStatusView(msg, holder.sendingProgressImage, holder.fileIcon, holder.messageText);
		bindStatusIcons(msg,holder.attenIcon,holder.attenMsgImage);
		bindAvatar(holder.avatar, user, NewUnStableChatActivity.class.isInstance(context), holder);
		bindArticles(msg, holder.title, holder.articleImage, holder.abstractText);
		// The timestamp must be a decimal string; Long.parseLong throws NumberFormatException
		// otherwise.
		holder.timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
		holder.messageText.setTag(msg);
		holder.fileIcon.setTag(msg);
		holder.bubbleView.setTag(msg);
		// In select mode the listeners are removed, so taps on the bubble, text and icon do not
		// start their normal actions.
		if (isSelectMode()) {
			clearAllListeners(holder.bubbleView, holder.messageText, holder.fileIcon);
		} else {
			// Each listener is attached only when it is non-null, and the same object serves as
			// both the click and the touch listener.
			if (sentFailedClickListener != null) {
				holder.fileIcon.setOnClickListener(sentFailedClickListener);
				holder.fileIcon.setOnTouchListener(sentFailedClickListener);
			}
			if (itemLongClickListener != null) {
				holder.bubbleView.setOnLongClickListener(itemLongClickListener);
			}
			if (articleListener != null) {
				holder.bubbleView.setOnClickListener(articleListener);
				holder.bubbleView.setOnTouchListener(articleListener);
			}
			if(textClickListener!=null) {
				holder.messageText.setOnClickListener(textClickListener);
				holder.messageText.setOnTouchListener(textClickListener);
			}
		}
	}

	/**
	 * The animation sits on the left side of a received audio button. setCompoundDrawables does
	 * not set bounds, so the drawables must already have them. The play drawable must be an
	 * AnimationDrawable, or the cast throws.
	 */
	private void setLeftAudioPlaying(boolean isPlaying, AudioViewHolder holder) {
		if (isPlaying) {
			Drawable play = getAudioPlayAnimDrawable();
			holder.audioButton.setCompoundDrawables(play, null, null, null);
			((AnimationDrawable) play).start();
		} else {
			holder.audioButton.setCompoundDrawables(getLeftAnimationDrawable(), null, null, null);
		}
	}

	/**
	 * Shows the sending spinner, the icon for an error state, and the receipt text for a sent
	 * message. The status must be non-null, and the sending view's drawable must be an
	 * AnimationDrawable.
	 */
	private void updateStatusView(ChatMessage msg, ImageView sending, ImageView fileIcon, TextView readStatus) {
		// With a null message only the spinner and icon are hidden; the receipt view keeps its
		// previous state.
		if (msg == null) {
			sending.setVisibility(View.GONE);
			fileIcon.setVisibility(View.GONE);
			Log.w("MessageListAdapter", "msg is null some err happed,pls fix-br-inflate-m-v-c");
			return;
		}
		if (msg.getStatus().equals("error")) {
			AnimationDrawable drawable = (AnimationDrawable) sending.getDrawable();
			drawable.stop();
			sending.setVisibility(View.GONE);
			fileIcon.setVisibility(View.VISIBLE);
			readStatus.setVisibility(View.GONE);
		} else if (msg.getStatus().equals("inprogress")) {
			sending.setVisibility(View.VISIBLE);
			fileIcon.setVisibility(View.GONE);
			readStatus.setVisibility(View.GONE);
			AnimationDrawable drawable = (AnimationDrawable) sending.getDrawable();
			// Start only when it is not already running, so rebinding an in-progress row does not
			// restart the animation.
			if (!drawable.isRunning()) {
				drawable.start();
			}
		} else {
			AnimationDrawable drawable = (AnimationDrawable) sending.getDrawable();
			drawable.stop();
			sending.setVisibility(View.GONE);
			fileIcon.setVisibility(View.GONE);
			// Per-message receipts are shown only when the privacy switch is on and the chat is a
			// single chat that is not an AI bot. Otherwise group receipts are shown if enabled,
			// and if not the receipt view is hidden.
			if (AppConfigManager.getInstance().getPrivacyShowSwitch() && isSingleMessageNotAiBot(chatType, msg.getWith())) {
				readStatus.setVisibility(View.VISIBLE);
				if ("on_destroy".equals(msg.getStatus())&&!"remote_destory_status".equals(msg.getReadStatus())) {
					readStatus.setText(context.getString(StringRes.on_remote_destroy));
				} else if ("peer_received".equals(msg.getReadStatus())) {
					// For an unstable private message that has been received, the text is not
					// updated at all.
					if(!"unstable".equals(msg.getChatType())||!msg.ispPrivacy()){
						readStatus.setText(context.getString(StringRes.recv_receipts));
					}
				} else if ("peer_read".equals(msg.getReadStatus())) {
					readStatus.setText(context.getString(StringRes.read_receipts));
				} else if ("peer_destroyed".equals(msg.getReadStatus())) {
					readStatus.setText(context.getString(StringRes.destroy_receipts));
				} else if ("remote_destory_status".equals(msg.getReadStatus())) {
					readStatus.setText(context.getString(StringRes.remote_destroy_status));
				} else {
					readStatus.setText(context.getString(StringRes.sent_receipts));
				}
			} else if (GroupReceiptManager.isShowGroupReceipt(chatType)) {
				readStatus.setVisibility(View.VISIBLE);
				if ("on_destroy".equals(msg.getStatus())) {
					if ("someone_remote_destroyed".equals(msg.getReadStatus())) {
						readStatus.setText(context.getString(StringRes.someone_destroy));
					} else if ("all_remote_destroyed".equals(msg.getReadStatus())) {
						readStatus.setText(context.getString(StringRes.all_destroy));
					} else {
						readStatus.setText(context.getString(StringRes.all_undestroy));
					}
				} else if ("read".equals(msg.getReadStatus())) {
					readStatus.setText(context.getString(StringRes.all_unread));
				} else if ("unread".equals(msg.getReadStatus())) {
					readStatus.setText(context.getString(StringRes.all_unread));
				} else if ("someone_read".equals(msg.getReadStatus())) {
					readStatus.setText(context.getString(StringRes.someone_read));
				} else if ("all_read".equals(msg.getReadStatus())) {
					readStatus.setText(context.getString(StringRes.all_read));
				} else {
					readStatus.setText(context.getString(StringRes.someone_read));
				}
				// The message is tagged on the receipt view only in the group case.
				readStatus.setTag(msg);
			} else {
				readStatus.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Sent audio rows put the animation on the right side of the button, mirroring the received
	 * rows.
	 */
	private void setRightAudioPlaying(boolean isPlay, ReadStatusHolder holder) {
		if (isPlay) {
			Drawable play = getRightPlayAnimation();
			holder.audioButton.setCompoundDrawables(null, null, play, null);
			((AnimationDrawable) play).start();
		} else {
			Drawable ani = getRightAnimationDrawable();
			holder.audioButton.setCompoundDrawables(null, null, ani, null);
		}
	}

	/**
	 * Shows at most the first two vote options, then hides them according to how many lines the
	 * subject needs.
	 */
	private void updateVoteOptions(ChatMessage msg, TextView content, TextView left, TextView right) {
		Akeychat.MucVoteMessageInfo voteInfo = msg.getmVoteInfo();
		if (voteInfo != null) {
			int opt_size = voteInfo.getOptionListCount();
			if (opt_size > 0) {
				String text = voteInfo.getOptionList(0);
				left.setText(text);
			}
			if (opt_size > 1) {
				String text = voteInfo.getOptionList(1);
				right.setText(text);
			}
			content.setText(voteInfo.getSubject());
			float len = content.getPaint().measureText(voteInfo.getSubject());
			int masLength;
			float max_width;
			if ("recv_message".equals(msg.getDir())) {
				max_width = context.getResources().getDimension(DimenRes.recv_review_vote_body_width);
				masLength = ConvertUtils.dip2px(90.0f);
			} else {
				max_width = context.getResources().getDimension(DimenRes.send_review_vote_body_width);
				masLength = ConvertUtils.dip2px(90.0f);
			}
			// Lines equal ceil((text width + 0.5) / (body width - 90dp)). Example: a 600px body
			// with 90dp = 270px leaves 330px. A 300px subject gives 1 line, so both options show.
			// A 500px subject gives 2 lines, so only the left option shows. Three or more lines
			// hide both.
			int line = (int) Math.ceil((len + 0.5f) / (max_width - masLength));
			if (line <= 1) {
				left.setVisibility(View.VISIBLE);
				right.setVisibility(View.VISIBLE);
			} else if (line <= 2) {
				left.setVisibility(View.VISIBLE);
				right.setVisibility(View.GONE);
			} else {
				left.setVisibility(View.GONE);
				right.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Every state resets the progress bar and percent text, because rows are recycled. The label
	 * color is reset to red first and becomes green only in the downloaded state.
	 */
	private void updateDownloadProgress(ProgressBar progress, TextView percent, TextView download, String
			fileDownloadState, DownloadInfo downloadingInfo, ImageView ivInCircleFrame) {
		download.setTextColor(ContextCompat.getColor(context, ColorRes.red));
		if ("download".equals(fileDownloadState)) {
			Log.i("MessageListAdapter", "set download");
			progress.setProgress(0);
			progress.setVisibility(View.GONE);
			percent.setVisibility(View.GONE);
			download.setText(StringRes.file_downloaded);
			download.setTextColor(ContextCompat.getColor(context, ColorRes.main_green));
			// ivInCircleFrame may be null, and it is hidden only in the downloaded state.
			if (ivInCircleFrame != null) {
				ivInCircleFrame.setVisibility(View.GONE);
			}
		} else if ("undownload".equals(fileDownloadState)) {
			Log.i("MessageListAdapter", "set un-download");
			progress.setProgress(0);
			progress.setVisibility(View.GONE);
			percent.setVisibility(View.GONE);
			download.setText(StringRes.file_undownload);
		} else if ("file_decryping".equals(fileDownloadState)) {
			Log.i("MessageListAdapter", "set dec-file");
			progress.setProgress(0);
			progress.setVisibility(View.GONE);
			percent.setVisibility(View.GONE);
			download.setText(StringRes.decrypting);
		} else if ("inprogress".equals(fileDownloadState)) {
			// An in-progress state with no download info is shown like an undownloaded file.
			if (downloadingInfo != null) {
				progress.setVisibility(View.VISIBLE);
				percent.setVisibility(View.VISIBLE);
				download.setText(context.getString(StringRes.downloading));
				progress.setProgress(downloadingInfo.progress);
				// The percent string is formatted with the integer progress value.
				percent.setText(context.getString(StringRes.default_percent, downloadingInfo.progress));
			} else {
				Log.i("MessageListAdapter", "set downloading-file-2");
				download.setText(StringRes.file_undownload);
				progress.setProgress(0);
				progress.setVisibility(View.GONE);
				percent.setVisibility(View.GONE);
			}
		} else {
			Log.i("MessageListAdapter", "set empty");
			download.setText(ByteArrayReverser.getEmptyString());
			progress.setProgress(0);
			progress.setVisibility(View.GONE);
			percent.setVisibility(View.GONE);
		}
	}

		/**
		 * The second argument is passed to the holder as its view-type argument.
		 */
		private EmptyHolder createEmptyHolder(View convertView, int position) {
			EmptyHolder holder = new EmptyHolder(convertView, position);
			convertView.setTag(holder);
			return holder;

	}

	private void refreshFileIcon(ChatMessage msg, ImageView imageView, boolean isLoading) {
		GlideImageManager.getInstance().refreshFileIcon(msg, imageView, isLoading);
	}


	private ImageViewHolder createLeftArticleHolder(View convertView, int position) {
		ImageViewHolder holder = new ImageViewHolder(convertView, position);
		// The reply-header fields are inherited from the base holder and are filled here, so reply
		// previews can bind in article rows.
		holder.contentView = convertView.findViewById(ViewIds.ref_head);
		holder.avatarView = (ImageView) convertView.findViewById(ViewIds.reply_pic);
		holder.nameView = (TextView) convertView.findViewById(ViewIds.reply_name);
		holder.expandableText = (ExpandableTextView) convertView.findViewById(ViewIds.et_expandable_text);
		holder.icon = (ImageView) convertView.findViewById(ViewIds.iv_icon);
		holder.securityIcon = (ImageView) convertView.findViewById(ViewIds.security_img);	
		holder.attenIcon=(ImageView)convertView.findViewById(ViewIds.atten_msg_img);
		holder.articleImage = (ImageView) convertView.findViewById(ViewIds.iv_single_article_img);
		holder.nickname = (TextView) convertView.findViewById(ViewIds.msg_nickname_txt);
		holder.titleText = (TextView) convertView.findViewById(ViewIds.tv_title);
		holder.abstractText = (TextView) convertView.findViewById(ViewIds.tv_abstract);
		holder.timeText = (TextView) convertView.findViewById(ViewIds.timestamp_txt);
		holder.articleLayout = convertView.findViewById(ViewIds.single_article_layout);
		convertView.setTag(holder);
		return holder;
	}

	/**
	 * Sizes the content layout from imageWid, where index 0 is width and index 1 is height. Small
	 * images are enlarged so the bubble also fits its base offset and timestamp.
	 */
	private void setBubbleSize(View receipt, View hilightLayout, View meLayout, ImageView meIcon, View time, int[]
			imageWid, boolean isLeftMsg, boolean isExpandableTxt, boolean isSmallImage) {
		int[] size = new int[2];
		if (isSmallImage) {
			// isCountReached chooses whether width or height leads. In the width case, imageWid
			// {100,50} with base 20 and offset 30 gives width 150, scale 1.5 and height 75.
			if (isCountReached(imageWid)) {
				int offset_x = context.getResources().getDimensionPixelSize(DimenRes.chat_item_timestamp_offsetX);
				int x_width = bubbleBaseOffset + offset_x + imageWid[0];

				int line_height = imageWid[1];
				// A zero dimension falls back to a scale of 1, which avoids division by zero.
				double scale = imageWid[0] > 0 ? ((double) x_width / imageWid[0]) : 1;
				int new_height = (int) (line_height * scale);
				size[0] = x_width;
				size[1] = new_height;
			} else {
				int offset_y = context.getResources().getDimensionPixelSize(DimenRes.chat_item_timestamp_min_h);
				int y_height = bubbleBaseOffset + offset_y + imageWid[1];
				int line_width = imageWid[0];
				double scale = imageWid[1] > 0 ? ((double) y_height / imageWid[1]) : 1;
				int new_width = (int) (line_width * scale);
				size[0] = new_width;
				size[1] = y_height;
			}
		} else {
			size[0] = imageWid[0];
			size[1] = imageWid[1];
		}

		int height = ScreenUtils.getScreenHeight(context);
		// The height is capped at one third of the screen height; the width is not capped.
		if (size[1] >= height / 3) {
			size[1] = height / 3;
		}
		meLayout.getLayoutParams().width = size[0];
		meLayout.getLayoutParams().height = size[1];
		// Expandable-text rows use applyRightBubble on the left side and applyNoBubble on the
		// right side instead of the plain bubble backgrounds.
		if (isLeftMsg) {
            if (isExpandableTxt) {
                applyRightBubble(meIcon, hilightLayout, imageWid, time, isSmallImage);
            } else {
                setLeftBubbleBackground(meIcon, hilightLayout, imageWid, time, isSmallImage);
            }
        } else {
            if (isExpandableTxt) {
                applyNoBubble(meIcon, hilightLayout, imageWid, time, isSmallImage);
            } else {
                setRightBubbleBackground(meIcon, hilightLayout, imageWid, time, isSmallImage);
            }
        }
		// The receipt view is resized only while it is visible.
		if (receipt.getVisibility() == View.VISIBLE) {
			setViewWidth(receipt, size);
		}

	}

	private AudioViewHolder createLeftAudioHolder(View convertView, int position) {
			AudioViewHolder holder = new AudioViewHolder(convertView, position);
			holder.contentView = convertView.findViewById(ViewIds.ref_head);
			holder.avatarView = (ImageView) convertView.findViewById(ViewIds.reply_pic);
			holder.nameView = (TextView) convertView.findViewById(ViewIds.reply_name);
			holder.expandableText = (ExpandableTextView) convertView.findViewById(ViewIds.et_expandable_text);
			holder.audioLayout = (RelativeLayout) convertView.findViewById(ViewIds.rl_left_audio);
			holder.nicknameAudio = (TextView) convertView.findViewById(ViewIds.msg_nickname_audio);
			holder.icon = (ImageView) convertView.findViewById(ViewIds.iv_icon);
			holder.audioButton = (TextView) convertView.findViewById(ViewIds.btn_left_audio);
			holder.securityIcon = (ImageView) convertView.findViewById(ViewIds.security_img);
			holder.timeText = (TextView) convertView.findViewById(ViewIds.btn_left_time);
			holder.attenIcon=(ImageView)convertView.findViewById(ViewIds.atten_msg_img);
			holder.unreadIcon=(ImageView)convertView.findViewById(ViewIds.unread_msg_img);
			convertView.setTag(holder);
			return holder;

	}

	private void setLeftBubbleBackground(ImageView imageView, View bubble, int[] imageWid, View time, boolean
			isSmallImage) {

		bubble.setBackgroundResource(DrawableRes.message_left_white_bg);
		// Only the left padding is replaced; the top, right and bottom padding are kept. Corner
		// type 1 is used for left bubbles and 2 for right ones.
		int padding = context.getResources().getDimensionPixelOffset(DimenRes.recv_bubble_padding_left2);
		bubble.setPadding(padding, bubble.getPaddingTop(), bubble.getPaddingRight(), bubble.getPaddingBottom());
		if (imageView instanceof RoundImageView) {
			((RoundImageView) imageView).setMCornerType(1);
		}
		setTimeLayoutParams(time, imageWid, true, imageView, isSmallImage, false);
	}

	/**
	 * 阅后即焚
	 */
	private BurnLeftViewHolder createLeftBurnHolder(View convertView, int position) {
			BurnLeftViewHolder holder = new BurnLeftViewHolder(convertView, position);
			holder.nickname = (TextView) convertView.findViewById(ViewIds.msg_nickname_burn);
			holder.icon = (ImageView) convertView.findViewById(ViewIds.iv_icon);
			holder.burnButton = (ImageView) convertView.findViewById(ViewIds.btn_left_burn);
			holder.titleText = (TextView) convertView.findViewById(ViewIds.left_burn_title);			
			holder.burnLayout = (LinearLayout) convertView.findViewById(ViewIds.new_burn_left_view);
			holder.securityIcon = (ImageView) convertView.findViewById(ViewIds.security_img);
			holder.timeText = (TextView) convertView.findViewById(ViewIds.btn_left_time);
			holder.attenIcon=(ImageView)convertView.findViewById(ViewIds.atten_msg_img);
			convertView.setTag(holder);
			return holder;

	}

	private void setRightBubbleBackground(ImageView imageView, View bubble, int[] imageWid, View time, Boolean
			isExpandableTxt) {

		// Resource 0 removes the bubble background, and the left padding is set to zero.
		bubble.setBackgroundResource(0);
		bubble.setPadding(0, bubble.getPaddingTop(), bubble.getPaddingRight(), bubble.getPaddingBottom());
		if (imageView instanceof RoundImageView) {
			((RoundImageView) imageView).setMCornerType(2);
		}
		// setBubbleSize passes its isSmallImage flag in as this Boolean, and it is unboxed here,
		// so a null would throw.
		setTimeLayoutParams(time, imageWid, false, imageView, isExpandableTxt, false);
	}




	private CallRecordViewHolder createLeftCallHolder(View convertView, int position) {
			CallRecordViewHolder holder = new CallRecordViewHolder(convertView, position);
			holder.icon = (ImageView) convertView.findViewById(ViewIds.iv_icon);
			holder.nickname = (TextView) convertView.findViewById(ViewIds.msg_nickname_txt);
			holder.callIcon = (ImageView) convertView.findViewById(ViewIds.btn_left_call);
			holder.callText = (TextView) convertView.findViewById(ViewIds.txt_left_call);
			holder.securityIcon = (ImageView) convertView.findViewById(ViewIds.security_img);
			holder.timeText = (TextView) convertView.findViewById(ViewIds.left_time);
			holder.unreadHint=(ImageView) convertView.findViewById(ViewIds.unreadHintIV);
			holder.callView= convertView.findViewById(ViewIds.left_call_view);
			convertView.setTag(holder);
			return holder;

	}

	private void bindRightImageHolder(FileMessageHolder2 holder, int[] fullSize, ChatMessage msg) {
		ImageView imgView = holder.image;
		View receiptView = holder.contentView;
		View bubbleView = holder.bubble;
		RelativeLayout contentLayout = holder.contentLayout;
		LinearLayout imageContainer = holder.imageContainer;
		// The reply header's visibility must be final before this call, because it decides the
		// layout path.
		boolean hasReceipt = receiptView.getVisibility() == View.VISIBLE;
		boolean isSmall = isImageTooSmall(msg);
		Log.i("lwxpng", "isSmall is " + isSmall);
		// The non-short-circuit OR sends a sent image down the left-bubble path whenever it has a
		// visible reply header or is too small. The expandable flag is always false for images.
		setBubbleSize(receiptView, bubbleView, contentLayout, imgView, imageContainer, fullSize, hasReceipt | isSmall, false, isSmall);
	}
    private RecyclerView recyclerView;
    private IBaseActivity activity;

    /**
     * Progress payload for partial item updates. text holds a TransferStatus value and percent
     * runs 0 to 100, where 100 means that stage has finished.
     */
    private static class ChangePayload {
        String text;
        int percent;
        int progress;

    }
    private MessageClickListener rightAudioClickListener = null;


    private void setSelectedState(MessageViewHolder mvh, boolean bSelected) {
        // A null holder is ignored. A holder without a select icon is logged and skipped, leaving
        // its icon state unchanged.
        if (mvh == null) return;
        if (mvh.selectIcon == null) {
            Log.w("MessageListAdapter", String.format("mvh select icon is null:%s", mvh));
            return;
        }
        if (bSelected)
            mvh.selectIcon.setImageResource(Drawables.ic_user_selected);
        else
            mvh.selectIcon.setImageResource(Drawables.ic_user_unselect);

    }

    // Applies an upload/encrypt progress payload to the matching holder
    private void updateAttachmentView(Object payloadObj, MessageViewHolder mvh) {
        // The cast assumes every payload passed here is a ChangePayload; any other payload type
        // throws ClassCastException instead of being skipped.
        ChangePayload payload = (ChangePayload) payloadObj;
        // Forwarded images react only to upload progress; encryption and other statuses leave the
        // holder untouched. For percent 42 the image is dimmed to alpha 0.2 under a percent label,
        // and at 100 it returns to full opacity.
        if (mvh instanceof ForwardHolder) {
            if (!TransferStatus.UPLOADING.equals(payload.text)) {
                return;
            }
            if (payload.percent == 100) {
                ((ForwardHolder) mvh).percentText.setVisibility(View.GONE);
                ((ForwardHolder) mvh).imageView.setAlpha(1.0f);
            } else {
                ((ForwardHolder) mvh).percentText.setVisibility(View.VISIBLE);
                ((ForwardHolder) mvh).imageView.setAlpha(0.2f);
                ((ForwardHolder) mvh).percentText.setText(context.getString(Strings.default_percent, payload.percent));
            }
        } else if (mvh instanceof VideoMessageHolder) {
            // Video holders also ignore every status except UPLOADING, and they only show or hide
            // the progress label.
            if (!TransferStatus.UPLOADING.equals(payload.text)) {
                return;
            }
            if (payload.percent == 100) {
                ((VideoMessageHolder) mvh).progressText.setVisibility(View.GONE);
            } else {
                ((VideoMessageHolder) mvh).progressText.setVisibility(View.VISIBLE);
                ((VideoMessageHolder) mvh).progressText.setText(context.getString(Strings.default_percent, payload.percent));
            }
        } else if (mvh instanceof DownloadFileHolder) {
            // If the status is neither UPLOADING nor ENCRYPTING, the state label is set to this
            // empty string while the bar and percent still update.
            String progressStr = "";
            // The 100 check comes before the status check, so a finished upload and a finished
            // encryption both hide the bar and only change the state label. fileStateText keeps
            // whatever visibility it had before.
            if (payload.percent == 100) {
                ((DownloadFileHolder) mvh).progressBar.setVisibility(View.GONE);
                ((DownloadFileHolder) mvh).progressTextView.setVisibility(View.GONE);
                if (TransferStatus.UPLOADING.equals(payload.text)) {
                    progressStr = context.getString(Strings.upload_finish_wait_send);
                } else if (TransferStatus.ENCRYPTING.equals(payload.text))
                    progressStr = context.getString(Strings.encrypt_finish_wait_upload);
                ((DownloadFileHolder) mvh).fileStateText.setText(progressStr);
            } else {
                if (TransferStatus.UPLOADING.equals(payload.text))
                    progressStr = context.getString(Strings.uploading);
                else if (TransferStatus.ENCRYPTING.equals(payload.text))
                    progressStr = context.getString(Strings.encrypting);
                ((DownloadFileHolder) mvh).fileStateText.setVisibility(View.VISIBLE);
                ((DownloadFileHolder) mvh).fileStateText.setText(progressStr);
                ((DownloadFileHolder) mvh).progressBar.setVisibility(View.VISIBLE);
                ((DownloadFileHolder) mvh).progressTextView.setVisibility(View.VISIBLE);
                ((DownloadFileHolder) mvh).progressBar.setProgress(payload.percent);
                ((DownloadFileHolder) mvh).progressTextView.setText(context.getString(Strings.default_percent, payload.percent));
            }
        }
    }

    private BurnLeftViewHolder createBurnLeftViewHolder(View burnLeftView, int viewType) {
        BurnLeftViewHolder mvh;
        mvh = new BurnLeftViewHolder(burnLeftView, viewType);
        mvh.nickname = (TextView) burnLeftView.findViewById(Ids.msg_nickname_burn);
        mvh.icon = (ImageView) burnLeftView.findViewById(Ids.iv_icon);
        mvh.burnButton = (ImageView) burnLeftView.findViewById(Ids.btn_left_burn);
        mvh.titleText = (TextView) burnLeftView.findViewById(Ids.left_burn_title);
        mvh.burnLayout = (LinearLayout) burnLeftView.findViewById(Ids.new_burn_left_view);
        mvh.securityIcon = (ImageView) burnLeftView.findViewById(Ids.security_img);
        mvh.timeText = (TextView) burnLeftView.findViewById(Ids.btn_left_time);
        mvh.attenIcon = (ImageView) burnLeftView.findViewById(Ids.atten_msg_img);
        // Tagging the root with its holder lets code that only receives the view recover the
        // holder through getTag. Every create method below does the same.
        burnLeftView.setTag(mvh);
        return mvh;
    }

    private BurnViewHolder createBurnViewHolder(View burnView, int viewType) {
        BurnViewHolder mvh;
        mvh = new BurnViewHolder(burnView, viewType);
        mvh.contentView = burnView.findViewById(Ids.ref_head);
        mvh.avatarView = (ImageView) burnView.findViewById(Ids.reply_pic);
        mvh.nameView = (TextView) burnView.findViewById(Ids.reply_name);
        mvh.expandableText = (ExpandableTextView) burnView.findViewById(Ids.et_expandable_text);
        mvh.nicknameText = (TextView) burnView.findViewById(Ids.msg_nickname_burn);
        mvh.avatarImage = (ImageView) burnView.findViewById(Ids.iv_icon);
        mvh.burnButton = (ImageView) burnView.findViewById(Ids.btn_left_burn);
        mvh.titleText = (TextView) burnView.findViewById(Ids.left_burn_title);
        // The same layout id is cast to RelativeLayout here but to LinearLayout in
        // createBurnLeftViewHolder. Each factory therefore has to be given the layout whose root
        // matches its cast, or it throws ClassCastException.
        mvh.bubbleLayout = (RelativeLayout) burnView.findViewById(Ids.new_burn_left_view);
        mvh.securityIcon = (ImageView) burnView.findViewById(Ids.security_img);
        mvh.timeText = (TextView) burnView.findViewById(Ids.btn_left_time);
        mvh.attenIcon = (ImageView) burnView.findViewById(Ids.atten_msg_img);
        burnView.setTag(mvh);
        return mvh;
    }

    private FileMessageHolder2 createImageHolder(View imgView, int viewType) {
        FileMessageHolder2 mvh;
        mvh = new LeftImageHolder(imgView, viewType);
        mvh.contentView = imgView.findViewById(Ids.ref_head);
        mvh.avatarView = (ImageView) imgView.findViewById(Ids.reply_pic);
        mvh.nameView = (TextView) imgView.findViewById(Ids.reply_name);
        mvh.expandableText = (ExpandableTextView) imgView.findViewById(Ids.et_expandable_text);
        mvh.bubble = imgView.findViewById(Ids.layout_left_image_bg);
        mvh.nickname = (TextView) imgView.findViewById(Ids.msg_nickname_image);
        mvh.iconImage = (ImageView) imgView.findViewById(Ids.iv_icon);
        mvh.image = (ImageView) imgView.findViewById(Ids.iv_left_image_thumb);
        mvh.securityImage = (ImageView) imgView.findViewById(Ids.security_img);
        mvh.timeText = (TextView) imgView.findViewById(Ids.btn_left_time);
        mvh.attenIcon = (ImageView) imgView.findViewById(Ids.atten_msg_img);
        mvh.imageContainer = (LinearLayout) imgView.findViewById(Ids.ll_msg_time);
        mvh.contentLayout = (RelativeLayout) imgView.findViewById(Ids.rl_img_root);
        mvh.readStatusText = (TextView) imgView.findViewById(Ids.only_read_status);
        imgView.setTag(mvh);
        return mvh;
    }

    /**
     * The findViewById casts here and in the other create methods throw ClassCastException if the
     * inflated layout uses a different widget type for that id.
     */
    @SuppressLint("ClickableViewAccessibility")
    private FileMessageViewHolder createLeftFileHolder(View filView, int viewType) {
        FileMessageViewHolder mvh;
        mvh = new FileMessageViewHolder(filView, viewType);
        mvh.contentView = filView.findViewById(Ids.ref_head);
        mvh.avatarView = (ImageView) filView.findViewById(Ids.reply_pic);
        mvh.nameView = (TextView) filView.findViewById(Ids.reply_name);
        mvh.expandableText = (ExpandableTextView) filView.findViewById(Ids.et_expandable_text);
        mvh.bubbleLayout = (LinearLayout) filView.findViewById(Ids.btn_left_file);
        mvh.iconImage = (ImageView) filView.findViewById(Ids.iv_icon);
        mvh.readIcon = (ImageView) filView.findViewById(Ids.left_security_img);
        mvh.attenImage = (ImageView) filView.findViewById(Ids.atten_msg_img);
        // In this holder the time id feeds summaryText rather than a time field.
        mvh.summaryText = (TextView) filView.findViewById(Ids.btn_left_time);
        mvh.fileIcon = (ImageView) filView.findViewById(Ids.left_file_icon);
        mvh.fileNameText = (TextView) filView.findViewById(Ids.left_filename);
        mvh.fileSizeText = (TextView) filView.findViewById(Ids.left_filesize);
        mvh.nameLabel = (TextView) filView.findViewById(Ids.left_msg_nickname_file);
        mvh.fileStateText = (TextView) filView.findViewById(Ids.left_filestate);
        mvh.thumbnailImage = (ImageView) filView.findViewById(Ids.unread_file_img);
        // These two views fill the inherited progress fields, so file items can receive progress
        // updates through the shared bubble holder.
        mvh.progressBar = (ProgressBar) filView.findViewById(Ids.download_progress);
        mvh.progressTextView = (TextView) filView.findViewById(Ids.download_progress_txt);
        mvh.readStatusText = (TextView) filView.findViewById(Ids.only_read_status);
        filView.setTag(mvh);
        return mvh;
    }

    private ArticleViewHolder2 createArticleViewHolder(View articleView, int viewType) {
        ArticleViewHolder2 mvh;
        mvh = new ArticleViewHolder2(articleView, viewType);
        mvh.contentView = articleView.findViewById(Ids.ref_head);
        mvh.avatarView = (ImageView) articleView.findViewById(Ids.reply_pic);
        mvh.nameView = (TextView) articleView.findViewById(Ids.reply_name);
        mvh.expandableText = (ExpandableTextView) articleView.findViewById(Ids.et_expandable_text);
        mvh.iconImage = (ImageView) articleView.findViewById(Ids.iv_icon);
        mvh.nicknameText = (TextView) articleView.findViewById(Ids.msg_nickname_txt);
        mvh.articleTitle = (TextView) articleView.findViewById(Ids.article_title);
        mvh.articleDesc = (TextView) articleView.findViewById(Ids.article_desc);
        mvh.articleImage = (ImageView) articleView.findViewById(Ids.article_img);
        mvh.attenImage = (ImageView) articleView.findViewById(Ids.atten_msg_img);
        mvh.articleFrom = (TextView) articleView.findViewById(Ids.article_from);
        mvh.articleUrl = (TextView) articleView.findViewById(Ids.article_url);
        mvh.securityImage = (ImageView) articleView.findViewById(Ids.security_img);
        mvh.timestampText = (TextView) articleView.findViewById(Ids.timestamp_txt);
        mvh.articleView = articleView.findViewById(Ids.article_view);
        articleView.setTag(mvh);
        return mvh;
    }

    private CardMessageHolder createLeftCardHolder(View cardView, int viewType) {
        CardMessageHolder mvh;
        mvh = new CardMessageHolder(cardView, viewType);
        mvh.contentView = cardView.findViewById(Ids.ref_head);
        mvh.avatarView = (ImageView) cardView.findViewById(Ids.reply_pic);
        mvh.nameView = (TextView) cardView.findViewById(Ids.reply_name);
        mvh.expandableText = (ExpandableTextView) cardView.findViewById(Ids.et_expandable_text);
        mvh.iconImage = (ImageView) cardView.findViewById(Ids.iv_icon);
        mvh.securityImage = (ImageView) cardView.findViewById(Ids.security_img);
        mvh.attenImage = (ImageView) cardView.findViewById(Ids.atten_msg_img);
        mvh.avatarImage = (ImageView) cardView.findViewById(Ids.avatar_imgview);
        mvh.senderNameText = (TextView) cardView.findViewById(Ids.msg_nickname_txt);
        mvh.nickNameText = (TextView) cardView.findViewById(Ids.nick_name_txt);
        mvh.cardTypeText = (TextView) cardView.findViewById(Ids.card_type_txt);
        mvh.akeyIdText = (TextView) cardView.findViewById(Ids.akey_id_txt);
        mvh.timestampText = (TextView) cardView.findViewById(Ids.timestamp_txt);
        mvh.cardView = cardView.findViewById(Ids.card_view);
        // INVISIBLE hides the id text but keeps its space in the card layout, so the other card
        // fields do not shift.
        mvh.akeyIdText.setVisibility(View.INVISIBLE);
        cardView.setTag(mvh);
        return mvh;
    }

    private MediaViewHolder createLeftReviewHolder(View reviewView, int viewType) {
        MediaViewHolder mvh;
        mvh = new MediaViewHolder(reviewView, viewType);
        mvh.contentView = reviewView.findViewById(Ids.ref_head);
        mvh.avatarView = (ImageView) reviewView.findViewById(Ids.reply_pic);
        mvh.nameView = (TextView) reviewView.findViewById(Ids.reply_name);
        mvh.expandableText = (ExpandableTextView) reviewView.findViewById(Ids.et_expandable_text);
        mvh.iconImage = (ImageView) reviewView.findViewById(Ids.iv_icon);
        mvh.securityImage = (ImageView) reviewView.findViewById(Ids.security_img);
        mvh.attenImage = (ImageView) reviewView.findViewById(Ids.atten_msg_img);
        mvh.nicknameText = (TextView) reviewView.findViewById(Ids.msg_nickname_txt);
        mvh.reviewSubject = (TextView) reviewView.findViewById(Ids.tv_review_subject);
        mvh.reviewOp1 = (TextView) reviewView.findViewById(Ids.tv_review_op1);
        mvh.reviewOp2 = (TextView) reviewView.findViewById(Ids.tv_review_op2);
        mvh.timestampText = (TextView) reviewView.findViewById(Ids.timestamp_txt);
        mvh.reviewView = reviewView.findViewById(Ids.review_view);
        reviewView.setTag(mvh);
        return mvh;
    }

    private void bindSignInMessage(SignHolder holder, ChatMessage cm, User user, boolean avatarClickable) {
        bindAvatar(holder.iconImage, user, avatarClickable, holder);
        // In select mode the long-click is dropped so it cannot compete with selection. Otherwise
        // the message is tagged onto the root so the shared long-click listener can read it back
        // from the view.
        if (isSelectMode()) {
            holder.signRoot.setOnLongClickListener(null);
        } else {
            holder.signRoot.setTag(cm);
            holder.signRoot.setOnLongClickListener(refHeadLongClickListener);
        }
        // A holder is reused across rows, so without sign-in info both texts are blanked.
        // Otherwise the previous message's text would stay visible.
        Akeychat.MucSignInInfo signInInfo = cm.getInInfo();
        if (signInInfo != null) {
            holder.passMessageText.setText(signInInfo.getSigninMessage());
            // sign-in counts are shown only for public groups, to the owner, or on one's own message
            if (!group.isPublicOfSign() && !group.isOwner(UserManager.getInstance().getUserMe().getJID())
                    && !cm.getDir().equals("send_message")) {
                // Everyone else sees only the success text, with no counts.
                holder.signTimesText.setText(activity.getContext().getString(Strings.group_sign_in_success));
            } else {
                // The format arguments are the continuous count followed by the total count, in
                // that order.
                holder.signTimesText.setText(activity.getContext()
                        .getString(Strings.group_sign_in_time, signInInfo.getContinuousSigninCount(),
                                signInInfo.getAllSigninCount()));
            }
        } else {
            holder.passMessageText.setText("");
            holder.signTimesText.setText("");
        }
    }

    private void bindImageMessage(ForwardHolder holder, int[] dimes, ChatMessage cm) {
        ImageView iv = holder.imageView;
        View time = holder.contentView;
        View lbg = holder.bubbleView;
        RelativeLayout ll = holder.footerLayout;
        LinearLayout cntLayout = holder.contentLayout;
        boolean hasTime = false;
        if (time.getVisibility() == View.VISIBLE) {
            hasTime = true;
        }
        // A visible time header or an image judged too small both force the bubble treatment;
        // tooSmall is also passed on separately.
        final boolean tooSmall = isImageTooSmall(cm);
        setBubbleSize(time, lbg, ll, iv, cntLayout, dimes, hasTime || tooSmall, true, tooSmall);
    }

    private void clearClickListeners(View bubble, ImageView icon) {
        // Clearing a bubble removes only the bubble's click, touch and long-click handlers and the
        // icon's long-click. A click handler on the icon is kept.
        bubble.setOnClickListener(null);
        bubble.setOnTouchListener(null);
        bubble.setClickable(false);
        bubble.setOnLongClickListener(null);
        bubble.setLongClickable(false);
        icon.setOnLongClickListener(null);
        icon.setLongClickable(false);
    }

    private void clearAllListeners(View view, TextView textView, ImageView imageView) {
        imageView.setOnClickListener(null);
        imageView.setOnTouchListener(null);
        imageView.setClickable(false);
        // setOnLongClickListener likewise turns long-click back on when given null, which is why
        // setLongClickable(false) comes after it here and in clearListeners.
        view.setOnLongClickListener(null);
        view.setLongClickable(false);
        view.setOnTouchListener(null);
        // setOnClickListener marks a view clickable even when given null, so setClickable(false)
        // has to follow it. Swapping the two calls would leave the view clickable.
        view.setOnClickListener(null);
        view.setClickable(false);
        textView.setOnClickListener(null);
        textView.setOnTouchListener(null);
        textView.setClickable(false);
    }

    private void applySendBubble(View time, View lbg, ImageView iv, int[] dimes) {
        ViewGroup.LayoutParams lp = lbg.getLayoutParams();
        // A visible time view gets the green bubble with the wider right padding and the larger
        // top margin. Without it there is no background, no right padding and the smaller margin.
        // Left, top and bottom padding are always preserved.
        if (time.getVisibility() == View.VISIBLE) {
            setViewWidth(time, dimes);
            if (iv instanceof RoundImageView)
                ((RoundImageView) iv).setMCornerType(1);
            lbg.setPadding(lbg.getPaddingLeft(), lbg.getPaddingTop(), context.getResources().getDimensionPixelOffset(Dimens.send_bubble_padding_right2), lbg.getPaddingBottom());
            lbg.setBackgroundResource(Drawables.message_right_green_bg);
            // The margin is only adjusted when the bubble sits in a LinearLayout; other parent
            // types keep their margin unchanged.
            if (lp instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) lp).topMargin = context.getResources().getDimensionPixelOffset(Dimens.send_bubble_margin_top);
            }
        } else {
            lbg.setPadding(lbg.getPaddingLeft(), lbg.getPaddingTop(), 0, lbg.getPaddingBottom());
            if (iv instanceof RoundImageView)
                ((RoundImageView) iv).setMCornerType(3);
            lbg.setBackgroundResource(0);
            if (lp instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) lp).topMargin = context.getResources().getDimensionPixelOffset(Dimens.send_bubble_margin_top2);
            }
        }
    }

    private void applyLeftBubble(View time, View lbg, ImageView iv, int[] dimes) {
        // Received bubbles adjust only the left padding and never touch the top margin, unlike the
        // send side.
        if (time.getVisibility() == View.VISIBLE) {
            setViewWidth(time, dimes);
            lbg.setBackgroundResource(Drawables.message_left_white_bg);
            lbg.setPadding(context.getResources().getDimensionPixelOffset(Dimens.recv_bubble_padding_left2), lbg.getPaddingTop(), lbg.getPaddingRight(), lbg.getPaddingBottom());
            if (iv instanceof RoundImageView)
                ((RoundImageView) iv).setMCornerType(1);
        } else {
            // Clearing by colour 0 removes the drawable just as setBackgroundResource(0) does on
            // the send side.
            lbg.setBackgroundColor(0);
            lbg.setPadding(0, lbg.getPaddingTop(), lbg.getPaddingRight(), lbg.getPaddingBottom());
            if (iv instanceof RoundImageView)
                ((RoundImageView) iv).setMCornerType(2);
        }
    }

    /**
     * Same look as a send bubble without a visible time view, but the time layout is also
     * repositioned. The last flag is passed as false here and true in applyRightBubble.
     */
    private void applyNoBubble(ImageView iv, View lbg, int[] dimes, View time, boolean unknownFriend) {
        if (iv instanceof RoundImageView)
            ((RoundImageView) iv).setMCornerType(3);
        lbg.setPadding(lbg.getPaddingLeft(), lbg.getPaddingTop(), 0, lbg.getPaddingBottom());
        lbg.setBackgroundResource(0);
        ViewGroup.LayoutParams lp = lbg.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) lp).topMargin = context.getResources().getDimensionPixelOffset(Dimens.send_bubble_margin_top2);
        setTimeLayoutParams(time, dimes, false, iv, unknownFriend, true);
    }

    private void applyRightBubble(ImageView iv, View lbg, int[] dimes, View time, boolean canDestroy) {
        if (iv instanceof RoundImageView)
            ((RoundImageView) iv).setMCornerType(1);
        lbg.setPadding(lbg.getPaddingLeft(), lbg.getPaddingTop(), context.getResources().getDimensionPixelOffset(Dimens.send_bubble_padding_right2), lbg.getPaddingBottom());
        lbg.setBackgroundResource(Drawables.message_right_green_bg);
        ViewGroup.LayoutParams lp = lbg.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams) lp).topMargin = context.getResources().getDimensionPixelOffset(Dimens.send_bubble_margin_top);
        setTimeLayoutParams(time, dimes, true, iv, canDestroy, true);
    }

    private int getFirstVisiblePosition() {
        // Stays -1 when the RecyclerView has no layout manager. findFirstVisibleItemPosition also
        // returns -1 when nothing is visible, so callers must treat -1 as no position. The cast
        // requires a LinearLayoutManager or a subclass of it.
        int firstVisibleItemPosition = -1;
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null)
            firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        return firstVisibleItemPosition;
    }

    /**
     * Receives both upload and encryption progress. Its progress views come from BaseBubbleHolder.
     */
    class DownloadFileHolder extends BaseBubbleHolder {
        private ImageView iconImage;
        private TextView hintText;
        //基础控件-- 右侧文件消息
        private ImageView rightIcon;
        private TextView callTitle;
        private ImageView rightImage;
        private ImageView coverImage;
        private TextView sizeText;
        private LinearLayout contentLayout;
        private TextView durationText;
        private TextView titleText;
        private ImageView bodyImage;
        private ImageView avatarImage;


        private DownloadFileHolder(View view, int viewType) {
            super(view, viewType);
        }
        private ImageView statusImage;
        private TextView fileName;
        private TextView fileSize;
        private TextView percentText;
    }

    /**
     * Base for holders that show transfer progress. fileStateText, progressBar and
     * progressTextView are the views that progress payloads update.
     */
    public class BaseBubbleHolder extends BaseMessageHolder {
        public TextView fileStateText;
        public ProgressBar progressBar;
        protected TextView progressTextView;

        /**
         * The download payload handler reads the state and progress views through these getters.
         */
        public TextView getmFilestate() {
            return fileStateText;
        }

        public TextView getmProgressTextView() {
            return progressTextView;
        }

        private BaseBubbleHolder(View mose_cooperation, int viewType) {
            super(mose_cooperation, viewType);
        }
    }

    class SignHolder extends BaseMessageHolder {
        View selectImage;
        View signRoot;
        ImageView iconImage;
        TextView passMessageText;
        TextView signTimesText;

        public SignHolder(View itemView, int viewType) {
            super(itemView, viewType);
            selectImage = itemView.findViewById(Ids.iv_msg_select);
            // Sign-in rows hide their select mark as soon as they are built, so they never show a
            // selection marker.
            selectImage.setVisibility(View.GONE);
            signRoot = itemView.findViewById(Ids.sign_root);
            iconImage = (ImageView) itemView.findViewById(Ids.iv_icon);
            passMessageText = (TextView) itemView.findViewById(Ids.passMessage);
            signTimesText = (TextView) itemView.findViewById(Ids.signTimes);

        }
    }

    public class FileMessageViewHolder extends BaseBubbleHolder {

        public TextView fileNameText;
        private TextView nameLabel;
        public TextView fileSizeText;
        public ImageView iconImage;
        private ImageView attenImage;
        public TextView summaryText;
        public ImageView fileIcon;
        public LinearLayout bubbleLayout;
        public ImageView readIcon;
        private TextView readStatusImage;
        public ImageView thumbnailImage;


        public FileMessageViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
        private TextView readStatusText;
        private TextView timeText;
        private TextView nicknameText;
    }
    private List<ChatMessageItem> items;
    /**
     * All click listeners start as null and stay null until they are assigned.
     */
    private MessageClickListener videoMessageClickListener = null;

    /**
     * 发出的阅后即焚消息
     */
    class AudioHolder extends MessageViewHolder {
        private TextView burnTitle;  //阅后即焚的标题
        private LinearLayout burnLayout;    //焚毁的布局
        private ImageView burnButton;   //阅后即焚按钮
        private TextView receiptsText;  //已读文字
        private ImageView iconImage;    //头像
        private ImageView securityImage; //安全图标
        private ImageView attenImage;   //关注的图标
        private ImageView sendingProgressImage;            //用户头像
        private ImageView sentFailedImage;   //发送失败
        private TextView timeText;      //时间label

        /**
         * The constructor is private, so these holders are built only from inside this adapter,
         * through the burn holder factories.
         */
        private AudioHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }      //发送失败图标
        private ImageView securityIcon;         //安全模式
        private ImageView attenIcon;            //阅读标记
        private ImageView statusIcon;               //时间戳
        private TextView durationText;          //语音预览的文件时长
        private ImageView audioButton;          //播放控制按钮
        private LinearLayout audioLayout;       //语音气泡的容器
        private TextView nicknameText;
    }

    /**
     * 发出的通话记录消息
     */
    class ImagePairHolder extends BaseMessageHolder {

        private ImageView iconImage;    //头像
        private ImageView securityImage;    //安全图标
        private TextView callTitle; //通话记录的标题
        private ImageView callImage;    //通话图标
        private TextView timeText;  //时间
        private View callView;  //整个layout

        public ImagePairHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
        private View contentView;

        private ImageView leftImage;
        private ImageView rightImage;
        private TextView titleText;
    }

    /**
     * Fields are filled by newTimeHeaderHolder, which looks up only the time and name views.
     */
    class SignImageHolder extends SignHolder {
        private TextView timeText;
        private TextView nameText;

        public SignImageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
        private TextView signTitleText;
        private TextView signDetailText;
    }

    class EmojiMessageHolder extends BaseMessageHolder {
        private TextView nicknameText;        //阅读标志
        private EmojiconTextView messageText;   //消息文本
        private TextView timeRightText;  //时间
        private TextView timeText;  //时间
        private RelativeLayout bubbleLayout;    //整个气泡的布局
        private ImageView mimoTypeImage;
        private ImageView iconImage;     //左边头像图标
        private ImageView securityImage; //安全图标  top
        private ImageView bottomSecurityImage; //安全图标  bottom
        private ImageView attenImage;    //关注消息图标
        private ImageView waitingImage; //发送中 图标
        public EmojiMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
        private ImageView sentFailedImage;
        private ImageView sendingProgressImage;
        private TextView receiptText;
        private ImageView avatarImage;
        private ImageView securityIcon;     //安全模式
        private ImageView attenIcon;

    }

    private LinkMessageHolder newLinkMessageHolder(View view, int viewType) {

        LinkMessageHolder holder = new LinkMessageHolder(view, viewType);

        holder.contentView = view.findViewById(R.id.ref_head);
        holder.avatarView = view.findViewById(R.id.reply_pic);
        holder.nameView = view.findViewById(R.id.reply_name);
        holder.expandableText = view.findViewById(R.id.et_expandable_text);
        holder.iconImage = view.findViewById(R.id.iv_icon);
        holder.securityImage = view.findViewById(R.id.security_img);
        holder.attenImage = view.findViewById(R.id.atten_msg_img);
        holder.articleImage = view.findViewById(R.id.iv_single_article_img);
        holder.nicknameText = view.findViewById(R.id.msg_nickname_txt);
        holder.titleText = view.findViewById(R.id.tv_title);
        holder.abstractText = view.findViewById(R.id.tv_abstract);
        holder.timestampText = view.findViewById(R.id.timestamp_txt);
        holder.sourceText = view.findViewById(R.id.tv_app_name);
        holder.previewImage = view.findViewById(R.id.iv_app_logo);
        holder.linkLayout = view.findViewById(R.id.single_article_layout);
        // Tagging the row view with its holder lets code that holds only the View reach the same
        // holder later. Every holder factory in this class does the same.
        view.setTag(holder);
        return holder;
    }

    /**
     * 根据是否有背景、时间是否显示在内容外侧以及内容宽度，调整时间布局相对内容的位置和边距
     */
    private void layoutTimeView(View timeLayout, int[] sizeParams, boolean withBackground, View contentView,
                                boolean outsideContent, boolean isSend) {
        // The time and content params are edited in place on the views' existing LayoutParams.
        // Rows are recycled, so every branch clears each rule and margin it does not set itself;
        // otherwise anchors and margins from an earlier bind would stay in effect. Passing 0 as
        // the anchor to addRule removes that rule.
        RelativeLayout.LayoutParams timeParams = (RelativeLayout.LayoutParams) timeLayout.getLayoutParams();
        RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        if (withBackground) {
            timeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            timeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            if (outsideContent) {
                // When isCountReached(sizeParams) holds, the time sits to the right of the content
                // and both are centered vertically. Otherwise the time drops below the content and
                // both are centered horizontally.
                if (isCountReached(sizeParams)) {
                    timeParams.addRule(RelativeLayout.RIGHT_OF, contentView.getId());
                    timeParams.addRule(RelativeLayout.BELOW, 0);
                    timeParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    timeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                    // Only the gap toward the content is kept. The other three margins are zeroed
                    // so values from the corner placement do not carry over.
                    timeParams.leftMargin = isSend
                            ? context.getResources().getDimensionPixelSize(R.dimen.send_img_time_layout_mr_with_bg_small)
                            : context.getResources().getDimensionPixelSize(R.dimen.rcv_img_time_layout_mr_with_bg_small);
                    timeParams.topMargin = 0;
                    timeParams.rightMargin = 0;
                    timeParams.bottomMargin = 0;
                    contentParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    contentParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                } else {
                    timeParams.addRule(RelativeLayout.RIGHT_OF, 0);
                    timeParams.addRule(RelativeLayout.BELOW, contentView.getId());
                    timeParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                    timeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    timeParams.leftMargin = 0;
                    timeParams.topMargin = isSend
                            ? context.getResources().getDimensionPixelSize(R.dimen.send_img_time_layout_mb_with_bg)
                            : context.getResources().getDimensionPixelSize(R.dimen.rcv_img_time_layout_mb_with_bg);
                    timeParams.rightMargin = 0;
                    timeParams.bottomMargin = 0;
                    contentParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    contentParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                }
                // CENTER_IN_PARENT is cleared here because it would override the one-axis
                // centering chosen above.
                contentParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                timeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                timeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            } else {
                // With the time inside the content, the content is centered in the parent. The
                // time is pinned to the bottom-right corner and offset by the "normal" send or
                // receive margins.
                contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                contentParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                contentParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                timeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                timeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                timeParams.addRule(RelativeLayout.RIGHT_OF, 0);
                timeParams.addRule(RelativeLayout.BELOW, 0);
                timeParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                timeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                timeParams.leftMargin = 0;
                timeParams.topMargin = 0;
                int bottomMargin = isSend ? context.getResources().getDimensionPixelSize(R.dimen.send_img_time_layout_mb_with_bg)
                        : context.getResources().getDimensionPixelSize(R.dimen.rcv_img_time_layout_mb_with_bg);
                timeParams.rightMargin = isSend
                        ? context.getResources().getDimensionPixelSize(R.dimen.send_img_time_layout_mr_with_bg_normal)
                        : context.getResources().getDimensionPixelSize(R.dimen.rcv_img_time_layout_mr_with_bg_normal);
                timeParams.bottomMargin = bottomMargin;
            }
        } else {
            // Without a background the placement matches the inside case but uses the without_bg
            // margins. This branch never reads outsideContent or sizeParams.
            contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            contentParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            contentParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            timeParams.leftMargin = 0;
            timeParams.topMargin = 0;
            int bottomMargin = isSend ? context.getResources().getDimensionPixelSize(R.dimen.send_img_time_layout_mb_without_bg)
                    : context.getResources().getDimensionPixelSize(R.dimen.rcv_img_time_layout_mb_without_bg);
            timeParams.rightMargin = isSend
                    ? context.getResources().getDimensionPixelSize(R.dimen.send_img_time_layout_mr_without_bg)
                    : context.getResources().getDimensionPixelSize(R.dimen.rcv_img_time_layout_mr_without_bg);
            timeParams.bottomMargin = bottomMargin;
            timeParams.addRule(RelativeLayout.RIGHT_OF, 0);
            timeParams.addRule(RelativeLayout.BELOW, 0);
            timeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            timeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            timeParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            timeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        }
    }

    /**
     * Returns -1 when no layout manager is attached. The cast requires a LinearLayoutManager or a
     * subclass; any other manager throws ClassCastException. recyclerView must be set before this
     * is called.
     */
    private int findLastVisiblePosition() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {
            return layoutManager.findLastVisibleItemPosition();
        }
        return -1;
    }

    /**
     * time, name
     */
    private SignImageHolder newTimeHeaderHolder(View view, int viewType) {
        SignImageHolder holder = new SignImageHolder(view, viewType);
        holder.timeText = view.findViewById(R.id.time);
        holder.nameText = view.findViewById(R.id.name);
        view.setTag(holder);
        return holder;
    }

    /**
     * Only a positive first element resizes the view. A width of zero or below leaves the current
     * layout width untouched. The array passed in is returned unchanged.
     */
    private int[] setViewWidth(View targetView, int[] widthParams) {
        if (widthParams[0] > 0) {
            ViewGroup.LayoutParams videoMessageViewParams = targetView.getLayoutParams();
            videoMessageViewParams.width = widthParams[0];
            targetView.setLayoutParams(videoMessageViewParams);
        }
        return widthParams;
    }

    @Nullable
    private ChatMessageItem findMessageItemByUniqueId(String uniqueId) {
        // Returns null without logging for a null or empty list or a null id. A warning is logged
        // only when a full scan finds no match.
        if (items == null || items.isEmpty() || uniqueId == null) {
            return null;
        }
        // Items whose value is not a ChatMessage are skipped. If several messages share the id,
        // the first in list order wins.
        for (ChatMessageItem item : items) {
            if (item.getValue() instanceof ChatMessage && uniqueId.equals(item.getValue().getUniqueId())) {
                return item;
            }
        }
        Log.w("MessageListAdapter", "not found:" + uniqueId);
        return null;
    }

    /**
     * avatar, name, timestamp, security, atten
     * waiting, timestamp-right
     * bubble
     */
    private EmojiMessageHolder newLeftTextHolder(View view, int vt) {

        EmojiMessageHolder holder = new LeftTextHolder(view, vt);
        holder.contentView = view.findViewById(R.id.ref_head);
        holder.avatarView = view.findViewById(R.id.reply_pic);
        holder.nameView = view.findViewById(R.id.reply_name);
        holder.expandableText = view.findViewById(R.id.et_expandable_text);
        holder.iconImage = view.findViewById(R.id.iv_icon);
        holder.nicknameText = view.findViewById(R.id.msg_nickname_txt);
        holder.messageText = view.findViewById(R.id.btn_left_text);
        holder.timeText = view.findViewById(R.id.btn_left_time_bottom);
        holder.timeRightText = view.findViewById(R.id.btn_left_time_right);
        holder.securityImage = view.findViewById(R.id.security_img);
        holder.bottomSecurityImage = view.findViewById(R.id.security_img_bottom);
        holder.attenImage = view.findViewById(R.id.atten_msg_img);
        holder.mimoTypeImage = view.findViewById(R.id.mimoTypeIV);
        holder.bubbleLayout = view.findViewById(R.id.btn_left_text_long_click_id);
        holder.waitingImage = view.findViewById(R.id.waiting_img);//发送中
        view.setTag(holder);
        return holder;
    }

    /**
     * When DLPManger.showDLPSourceFile(message) is false, the fixed value 48 is returned in place
     * of originalSize, whatever originalSize was.
     */
    private int getDlpAdjustedSize(int originalSize, ChatMessage message) {
        if (DLPManger.showDLPSourceFile(message)) {
            return originalSize;
        }
        return 48;
    }

    private LeftSimpleViewHolder newLeftSimpleHolder(View view, int viewType) {

        LeftSimpleViewHolder holder = new LeftUnsupportedHolder(view, viewType);

        holder.icon = view.findViewById(R.id.iv_icon);
        holder.nickname = view.findViewById(R.id.msg_nickname_txt);
        holder.messageText = view.findViewById(R.id.btn_left_text);
        holder.timeText = view.findViewById(R.id.btn_left_time_bottom);
        // This security icon is looked up by security_img_bottom, not security_img.
        holder.securityIcon = view.findViewById(R.id.security_img_bottom);

        view.setTag(holder);
        return holder;
    }


    /**
     * A null attachment counts as not read-only and hides the label.
     */
    private void setReadOnlyVisibility(TextView readStatusText, ChatMessage chatMessage) {
        readStatusText.setVisibility((chatMessage.getAttachment() != null
                && chatMessage.getAttachment().isReadOnly()) ? View.VISIBLE : View.GONE);
    }

    /**
     * The whole list is rebound rather than a range, so every row picks up the new mode.
     */
    private void setMode(int mode) {
        currentMode.setMode(mode);
        notifyDataSetChanged();
    }

    /**
     * ref_head, bubble, thumb, icon, nickname, timestamp, security, atten,
     * unread, read-only status
     */
    private FileMessageHolder newLeftVideoHolder(View view, int vt) {

        FileMessageHolder holder = new FileMessageHolder(view, vt);
        holder.contentView = view.findViewById(R.id.ref_head);
        holder.avatarView = view.findViewById(R.id.reply_pic);
        holder.nameView = view.findViewById(R.id.reply_name);
        holder.expandableText = view.findViewById(R.id.et_expandable_text);
        holder.bubbleView = view.findViewById(R.id.layout_left_video_bg);
        holder.nameText = view.findViewById(R.id.msg_nickname_video);
        holder.avatarImage = view.findViewById(R.id.iv_icon);
        holder.imageView = view.findViewById(R.id.iv_left_video_thumb);
        holder.readIcon = view.findViewById(R.id.security_img);
        holder.attenIcon = view.findViewById(R.id.atten_msg_img);
        holder.timeText = view.findViewById(R.id.btn_left_time);
        holder.videoPlayIcon = view.findViewById(R.id.unread_videomsg_img);
        holder.sizeText = view.findViewById(R.id.only_read_status);

        view.setTag(holder);
        return holder;
    }

    private void bindSenderName(ChatMessage entity, User user, TextView textView) {
        // The sender name is shown only when the sender differs from the conversation partner and
        // the chat type is not "unstable". getFrom() must not be null. A null chat type counts as
        // not "unstable".
        boolean isSenderVisible = !entity.getFrom().equals(entity.getWith()) && !"unstable".equals(entity.getChatType());
        if (isSenderVisible) {
            textView.setText(getUserDisplayName(user));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }


    /**
     * Built once on first use and then cached, so every caller shares one Drawable instance.
     * Bounds are set to the minimum size because a Drawable draws nothing until its bounds are
     * set.
     */
    private Drawable getLeftAnimationDrawable() {
        if (leftAnimationDrawable != null) {
            return leftAnimationDrawable;
        }
        Drawable drawable = context.getResources().getDrawable(R.drawable.audio_animation_list_left_3);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        leftAnimationDrawable = drawable;
        return leftAnimationDrawable;
    }

    private DocumentViewHolder newVoteHolder(View view, int viewType) {
        DocumentViewHolder holder = new DocumentViewHolder(view, viewType);
        holder.contentView = view.findViewById(R.id.ref_head);
        holder.avatarView = view.findViewById(R.id.reply_pic);
        holder.nameView = view.findViewById(R.id.reply_name);
        holder.expandableText = view.findViewById(R.id.et_expandable_text);
        holder.iconImage = view.findViewById(R.id.iv_icon);
        holder.securityImage = view.findViewById(R.id.security_img);
        holder.attachmentImage = view.findViewById(R.id.atten_msg_img);
        holder.nicknameText = view.findViewById(R.id.msg_nickname_txt);
        holder.titleText = view.findViewById(R.id.tv_vote_subject);
        holder.contentText = view.findViewById(R.id.tv_vote_op1);
        holder.sourceText = view.findViewById(R.id.tv_vote_op2);
        holder.timestampText = view.findViewById(R.id.timestamp_txt);
        holder.contentLayout = view.findViewById(R.id.card_view);
        view.setTag(holder);
        return holder;
    }

    /**
     * The constant-first equals makes a null type safe. A null or unlisted type returns -1, so
     * callers must check for -1 before using the result as a drawable id.
     */
    private int getMimoChatIconRes(ChatMessage chatMessage) {
        String mimoTalkChatType = chatMessage.getMimoTalkChatType();
        if ("mimo_wechat".equals(mimoTalkChatType)) {
            return R.drawable.ic_msg_wechat;
        }
        if ("mimo_sms".equals(mimoTalkChatType)) {
            return R.drawable.ic_msg_sms;
        }
        if ("mimo_email".equals(mimoTalkChatType)) {
            return R.drawable.ic_msg_email;
        }
        if ("mimo_thuraya".equals(mimoTalkChatType)) {
            return R.drawable.ic_msg__thuraya;
        }
        if ("mimo_bd".equals(mimoTalkChatType)) {
            return R.drawable.ic_msg_big_dipper;
        }
        if ("mimo_whatsapp".equals(mimoTalkChatType)) {
            return R.drawable.ic_msg_whatsapp;
        }
        return -1;
    }

    /**
     * ref_head,
     * rl_right_audio: avatar, security, atten, receipt, failed, sending, timestamp
     */
    private ReadStatusHolder newRightAudioHolder(View view, int viewType) {
        ReadStatusHolder holder = new RightAudioHolder(view, viewType);
        holder.contentView = view.findViewById(R.id.ref_head);
        holder.avatarView = view.findViewById(R.id.reply_pic);
        holder.nameView = view.findViewById(R.id.reply_name);
        holder.expandableText = view.findViewById(R.id.et_expandable_text);
        holder.audioLayout = view.findViewById(R.id.rl_right_audio);
        holder.icon = view.findViewById(R.id.iv_icon);
        // Go by the ids here, not the field names: timeText holds receipts_txt and durationText
        // holds btn_right_time.
        holder.timeText = view.findViewById(R.id.receipts_txt);
        holder.audioButton = view.findViewById(R.id.btn_right_audio);
        // The status and unread fields hold the failed and sending indicators, in that order.
        holder.statusIcon = view.findViewById(R.id.sent_failed_img);      //发送失败
        holder.unreadIcon = view.findViewById(R.id.sending_progress_img);        //发送中
        holder.securityIcon = view.findViewById(R.id.security_img);  //安全
        holder.attenIcon = view.findViewById(R.id.atten_msg_img);
        holder.durationText = view.findViewById(R.id.btn_right_time);
        view.setTag(holder);
        return holder;
    }

    /**
     * Delegates to the shared GlideImageManager instance. context must be set before this is
     * called.
     */
    private Bitmap getPlaceHolderBitmap() {
        return GlideImageManager.getInstance().getPlaceHolderImg(context);
    }

    /**
     * The burn layout has no reference header, so only the avatar, burn, status and time views are
     * looked up here.
     */
    private AudioHolder newRightBurnHolder(View view, int viewType) {
        AudioHolder holder = new RightBurnHolder(view, viewType);
        holder.iconImage = view.findViewById(R.id.iv_icon);
        holder.receiptsText = view.findViewById(R.id.receipts_txt);
        holder.burnButton = view.findViewById(R.id.btn_right_burn);
        holder.burnTitle = view.findViewById(R.id.right_burn_title);
        holder.burnLayout = view.findViewById(R.id.new_burn_right_view);
        holder.sentFailedImage = view.findViewById(R.id.sent_failed_img);
        holder.sendingProgressImage = view.findViewById(R.id.sending_progress_img);
        holder.securityImage = view.findViewById(R.id.security_img);
        holder.attenImage = view.findViewById(R.id.atten_msg_img);
        holder.timeText = view.findViewById(R.id.btn_right_time);
        view.setTag(holder);
        return holder;
    }

    private SpannableString getUserDisplayName(@Nullable User from) {
        // With both a group and a sender, the name comes from the sender's member entry in that
        // group, looked up by user name. With no group or a null sender, the org-based helper is
        // used and receives from as is.
        if (group != null && from != null) {
            return SpannableString.valueOf(DisplayNameHelper.getUserDisplayNameWithGroupProhibit(group.getMemberByName(from.getName()), group));
        }
        return DisplayNameHelper.getUserDisplayNameWithOrg(from);
    }

    private ImagePairHolder newRightCallHolder(View view, int viewType) {
        ImagePairHolder holder = new RightCallHolder(view, viewType);
        holder.iconImage = view.findViewById(R.id.iv_icon);
        holder.callImage = view.findViewById(R.id.btn_right_call);
        holder.callTitle = view.findViewById(R.id.right_call_title);
        holder.securityImage = view.findViewById(R.id.security_img);
        holder.timeText = view.findViewById(R.id.btn_right_time);

        holder.callView = view.findViewById(R.id.right_call_view);
        view.setTag(holder);
        return holder;
    }

    /**
     * Unlike the cached getters, this loads a new Drawable on every call and overwrites
     * audioPlayAnimDrawable. That field therefore holds whichever instance was returned last.
     */
    private Drawable getRightPlayAnimation() {
        Drawable rightAnimation = context.getResources().getDrawable(R.drawable.audio_play_anim_right);
        rightAnimation.setBounds(0, 0, rightAnimation.getMinimumWidth(), rightAnimation.getMinimumHeight());
        audioPlayAnimDrawable = rightAnimation;
        return audioPlayAnimDrawable;
    }

    /**
     * Performs exactly the same lookups as newRightBurnHolder and returns an AudioHolder.
     */
    private AudioHolder newRightBurnHolderAlt(View view, int viewType) {
        AudioHolder holder = new RightBurnHolder(view, viewType);
        holder.iconImage = view.findViewById(R.id.iv_icon);
        holder.receiptsText = view.findViewById(R.id.receipts_txt);
        holder.burnButton = view.findViewById(R.id.btn_right_burn);
        holder.burnTitle = view.findViewById(R.id.right_burn_title);
        holder.burnLayout = view.findViewById(R.id.new_burn_right_view);
        holder.sentFailedImage = view.findViewById(R.id.sent_failed_img);
        holder.sendingProgressImage = view.findViewById(R.id.sending_progress_img);
        holder.securityImage = view.findViewById(R.id.security_img);
        holder.attenImage = view.findViewById(R.id.atten_msg_img);
        holder.timeText = view.findViewById(R.id.btn_right_time);
        view.setTag(holder);
        return holder;
    }

    /**
     * Cached the same way as getLeftAnimationDrawable: loaded and sized once, then the same
     * instance is returned on every later call.
     */
    private Drawable getRightAnimationDrawable() {
        if (rightAnimationDrawable != null) {
            return rightAnimationDrawable;
        }
        Drawable rightAnimation = context.getResources().getDrawable(R.drawable.audio_animation_list_right_3);      //声音播放动画
        rightAnimation.setBounds(0, 0, rightAnimation.getMinimumWidth(), rightAnimation.getMinimumHeight());
        rightAnimationDrawable = rightAnimation;
        return rightAnimationDrawable;
    }
    private static final String TAG = "MessageListAdapter";
    /**
     * Holds the unique id of the audio message drawn as playing. Cases 18 and 34 compare it with
     * each audio row's id.
     */
    private String clickAudioMessageId = "";
    private MessageClickListener leftAudioClickListener = null;
    private MessageClickListener imageMessageClickListener = null;
    private MessageClickListener leftBurnClickListener = null;
    private MessageClickListener callClickListener = null;

    public static class SelectPayload {
        boolean selected;
    }

    /**
     * Adds a message to the selection, keyed by unique id. The LinkedHashMap keeps selection order
     * for getSelectedMessage. Messages that pass JudgeReadMsgCantSave increase pendingCount, and
     * messages with a non-normal status are also tracked in selectedIds, which
     * hadSelectedSendFailedMsg reads. Null messages and empty ids are ignored.
     */
    public void addASelectedMsgIntoRAM(ChatMessage CM) {
        if (CM == null || TextUtils.isEmpty(CM.getUniqueId())) {
            Log.w(TAG, "illegal msg:" + CM);
            return;
        }
        if (messageMap == null) {
            messageMap = new LinkedHashMap<>();
        }
            messageMap.put(CM.getUniqueId(), CM);
            if (UserManager.getInstance().JudgeReadMsgCantSave(CM))
                pendingCount++;
            if(!IMMessage.isNormalStatus(CM.getStatus())){
                Log.i(TAG,"tempSelectedFailedMsgSet is "+CM.getUniqueId());
                selectedIds.add(CM.getUniqueId());
            }
    }

    public void addCollectProhibitedId(String clid) {
        if (TextUtils.isEmpty(clid)) {
            return;
        }
        if (collectProhibitedIds == null) {
            collectProhibitedIds = new SparseArray<>();
        }
        // All four prohibited-id sets are keyed by String.hashCode(), so two ids with equal hash
        // codes share one slot and removing either one empties it. An action is allowed only while
        // its set is null or empty.
        collectProhibitedIds.put(clid.hashCode(), clid);
    }

    public void addDeleteProhibitedId(String dpId) {
        if (TextUtils.isEmpty(dpId)) {
            return;
        }
        if (deleteProhibitedIds == null) {
            deleteProhibitedIds = new SparseArray<>();
        }
        deleteProhibitedIds.put(dpId.hashCode(), dpId);
    }

    public void addRemoteDestroyProhibitedId(String dpId) {
        if (TextUtils.isEmpty(dpId)) {
            return;
        }
        // fileNames holds the ids passed to addRemoteDestroyProhibitedId and is what
        // isAllowRemoteDestroy checks.
        if (fileNames == null) {
            fileNames = new SparseArray<>();
        }
        fileNames.put(dpId.hashCode(), dpId);
    }

    public void addTransmitProhibitedId(String tpId) {
        if (TextUtils.isEmpty(tpId)) {
            return;
        }
        // groupReceiptTexts holds the ids passed to addTransmitProhibitedId and is what
        // isAllowTransmit checks.
        if (groupReceiptTexts == null) {
            groupReceiptTexts = new SparseArray<>();
        }
        groupReceiptTexts.put(tpId.hashCode(), tpId);
    }

    public void enterSelectMode() {
        setMode(1);
    }

    public void exitSelectMode() {
        setMode(0);
        // pendingCount and selectedIds are only filled after messageMap has been created, so
        // clearing them inside this check is enough. The map is cleared rather than set to null,
        // so after the first selection getSelectedMessage returns an empty list instead of null.
        if (messageMap != null) {
            pendingCount = 0;
            selectedIds.clear();
            messageMap.clear();
        }
        if (deleteProhibitedIds != null) {
            deleteProhibitedIds.clear();
        }
        if (groupReceiptTexts != null) {
            groupReceiptTexts.clear();
        }
        if (collectProhibitedIds != null) {
            collectProhibitedIds.clear();
        }
        if (fileNames != null) {
            fileNames.clear();
        }
    }

    /**
     * Only scans children currently attached to recyclerView, matching on the holder's messageId,
     * so off-screen rows return null. recyclerView must already be set before this is called.
     */
    public MessageViewHolder findVisibleViewHolderByCompareVhId(String vhId) {
        int childCount = recyclerView.getChildCount();
        View child;
        for (int i = 0; i < childCount; i++) {
            child = recyclerView.getChildAt(i);
            if (child != null) {
                RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
                if (vh instanceof MessageViewHolder) {
                    MessageViewHolder mvh = (MessageViewHolder) vh;
                    if (vhId.equals(mvh.messageId)) {
                        return mvh;
                    } else {
                        ChatMessage cm = mvh.message;
                    }
                }
            } else {
                Log.w(TAG, "want find but view is null for:" + vhId);
            }
        }
        return null;
    }

    /**
     * Returns the adapter's own list, so changes made by callers affect the adapter.
     */
    public ArrayList<LoadingDotsDrawable> getChangingDrawables() {
        return botCardDrawables;
    }

    public String getClickAudioMessageId() {
        return clickAudioMessageId;
    }

    public SelectMode getCurrentMode() {
        return currentMode;
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public int getItemCount() {
        // A null item list counts as empty. getItem and getItemViewType have no such guard, so
        // items must be set before they are used.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessageItem msg = items.get(position);
        int type = getMessageViewType(msg);
        if (msg.getValue() instanceof ChatMessage) {
            AKeyManager.isSecurity();
        }
        return type;
    }

    public List<ChatMessageItem> getItems() {
        return items;
    }

    public int getSelectedCount(){
        if(messageMap==null)
            return 0;
        return messageMap.size();
    }

    /**
     * Returns null if nothing was ever selected, and otherwise a new list in selection order.
     * Changing that list does not change the selection.
     */
    public List<ChatMessage> getSelectedMessage(){
        if(messageMap==null)
            return null;
        List<ChatMessage> selectedMesages = new ArrayList<>(getSelectedCount());
        for (Map.Entry<String, ChatMessage> messageEntry : messageMap.entrySet()) {
            selectedMesages.add(messageEntry.getValue());
        }
       return selectedMesages;
   }

    public List<ChatMessage> getUnreadMsgs() {
        return messages;
    }
    public boolean hadSelectedSendFailedMsg(){
        return selectedIds.size()>0;
    }

    /**
     * Toggles the message's selection and rebinds the row with a SelectPayload, so binding can
     * update only the selection state. Returns true when the message is now selected.
     */
    public  boolean handleItemClickInSelectMode(
            ChatMessage msg,
            RecyclerView.ViewHolder viewHolder) {
        SelectPayload payload = new SelectPayload();
        if (isSelected(msg)) {
            removeASelectedMsgIntoRAM(msg);
            payload.selected = false;
        } else {
            addASelectedMsgIntoRAM(msg);
            payload.selected = true;
        }

        if (viewHolder instanceof MessageViewHolder) {
            notifyItemChanged(((MessageViewHolder) viewHolder).position, payload);
        }
        return payload.selected;
    }

    /**
     * Values are copied into a separate list first because a successful reload removes its entry
     * from thumbLoadFailures; removing while iterating the map directly would throw
     * ConcurrentModificationException. Each retry passes isResend=true, so an entry that fails
     * again is recorded again but not rescheduled.
     */
    public void handleLoadFailed() {
        Log.i(TAG, "start handle load failed data:" + thumbLoadFailures.size());
        ArrayList<ThumbLoadFailed> failedList = new ArrayList<>();
        for (Map.Entry<String, ThumbLoadFailed> ft : thumbLoadFailures.entrySet()) {
            failedList.add(ft.getValue());
        }
        for (ThumbLoadFailed lf : failedList) {
            loadThumbAfterDownloadIt(lf.getMsg(), lf.isRef(), lf.getDoNotScale(), lf.getWh(), true);
        }
    }

    /**
     * Uses the same JudgeReadMsgCantSave test that drives pendingCount, and returns true as soon
     * as one selected message passes it.
     */
    public boolean hasOnlyReadMessageInSelectedList(){
        if (messageMap != null) {
            for (Map.Entry<String, ChatMessage> messageEntry : messageMap.entrySet()) {
                ChatMessage message = messageEntry.getValue();
                if (UserManager.getInstance().JudgeReadMsgCantSave(message))
                    return true;
             }
       }
        return false;
    }

    public boolean isAllowCollect() {
        return collectProhibitedIds == null || collectProhibitedIds.size() <= 0;
    }

    public boolean isAllowDelete() {
        return deleteProhibitedIds == null || deleteProhibitedIds.size() <= 0;
    }

    public boolean isAllowRemoteDestroy() {
        return fileNames == null || fileNames.size() <= 0;
    }

    public boolean isAllowTransmit() {
        return groupReceiptTexts == null || groupReceiptTexts.size() <= 0;
    }

    public boolean isListInIdle() {
        return listInIdle;
    }

    public boolean isLoadImageWhenListInIdleMode() {
        return loadImageWhenListInIdle;
    }

    public boolean isSelectMode() {
        return currentMode.getMode() == 1;
    }

    public boolean isSelected(String uniqueId) {
      if(TextUtils.isEmpty(uniqueId))
          return false;
      if(messageMap==null||messageMap.size()==0)
          return false;
     return messageMap.containsKey(uniqueId);
    }

    /**
     * Picks the ImageView for a message whose thumbnail has finished downloading: the
     * quoted-reference image when isRef is true, otherwise the holder's preview or icon. File
     * messages refresh their icon; all other types load a bitmap with the placeholder.
     */
    public void loadThumbAfterDownloadIt(ChatMessage msg, boolean isRef, boolean doNotScale, int[] wh, boolean isResend) {
        ImageView imageView = null;
        RecyclerView.ViewHolder vh = findVisibleViewHolderByCompareVhId(msg.getUniqueId());
        ChatMessageItem item = findMessageItemByUniqueId(msg.getUniqueId());
        // The visible scan only covers attached children. Falling back to the adapter position
        // still yields null for a row that is not laid out; that case is handled by the final else
        // branch below.
        if (vh == null) {
            Log.w(TAG, "find by compare failed and find it again:" + msg.getmSeqNO());
            int index = items.indexOf(item);
            if (index < 0) {
                Log.w(TAG, "illegal index:" + index);
                return;
            }
            Log.i(TAG, "check fp:" + getFirstVisiblePosition() + ",lp:" + findLastVisiblePosition() + ",index:" + index);
            vh = recyclerView.findViewHolderForAdapterPosition(index);
        }

        if (vh instanceof ForwardHolder) {
            if (isRef) {
                imageView = ((ForwardHolder) vh).avatarView;
            } else {
                imageView = ((ForwardHolder) vh).previewView;
            }
        } else if (vh instanceof FileMessageHolder2) {
            if (isRef) {
                imageView = ((FileMessageHolder2) vh).avatarView;
            } else {
                imageView = ((FileMessageHolder2) vh).previewView;
            }
        } else if (vh instanceof FileMessageHolder) {
            if (isRef) {
                imageView = ((FileMessageHolder) vh).avatarView;
            } else {
                imageView = ((FileMessageHolder) vh).previewView;
            }
        } else if (vh instanceof VideoMessageHolder) {
            if (isRef) {
                imageView = ((VideoMessageHolder) vh).avatarView;
            } else {
                imageView = ((VideoMessageHolder) vh).previewView;
            }
        } else if (vh instanceof DownloadFileHolder) {
            if (isRef) {
                imageView = ((DownloadFileHolder) vh).avatarView;
            } else {
                imageView = ((DownloadFileHolder) vh).iconImage;
            }
        } else if (vh instanceof FileMessageViewHolder) {
            if (isRef) {
                imageView = ((FileMessageViewHolder) vh).avatarView;
            } else {
                imageView = ((FileMessageViewHolder) vh).readIcon;
            }
        } else if (vh instanceof BaseMessageHolder) {
            if (!isRef) {
                Log.w(TAG, "illegal state");
                return;
            }
            imageView = ((BaseMessageHolder) vh).avatarView;
        } else {
            // No usable holder was found: the row is off screen, not yet laid out, or of another
            // holder type. The request is kept for handleLoadFailed, and only a first attempt
            // schedules one delayed retry after 200 ms, so a failing retry cannot keep
            // rescheduling itself.
            thumbLoadFailures.put(msg.getUniqueId(), new ThumbLoadFailed(msg, isRef, doNotScale, wh));
            Log.w(TAG, "return other:" + vh + ",id:" + msg.getUniqueId() + ",att:" + msg.getmSeqNO()
                    + ",is resend:" + isResend + ",is ref:" + isRef);
            if (!isResend) {
                recyclerView.postDelayed(() -> postMessageEvent(msg, isRef, doNotScale, wh), 200);
            }
            return;

        }
        // A load that reached a holder cancels any pending retry for the same message id.
        if (thumbLoadFailures.containsKey(msg.getUniqueId())) {
            Log.w(TAG, "we remove failed task:" + msg.getmSeqNO());
            thumbLoadFailures.remove(msg.getUniqueId());
        }

        if ("file".equals(msg.getType())) {
            GlideImageManager.getInstance().refreshFileIcon(msg, imageView, isRef);
        } else {
            AkeyChatUtils.loadChatMessageBitmap(msg, imageView, getPlaceHolderBitmap(), isRef, doNotScale, wh);
        }
    }

    /**
     * Does nothing for a null sender and hides the avatar of left-side messages. In a group chat,
     * a sender who is not a member gets the default avatar with no identification badge. Otherwise
     * the badge icon is shown only when the role exists and identification is open for it, and the
     * badge text only when the role has a head-shot name. Any exception thrown while binding is
     * printed and ignored.
     */
    protected void bindAvatar(ImageView imageView, User sender, boolean isLeft, MessageViewHolder vh) {
        if (sender == null) {
            Log.w(TAG, "user is null some error happened");
            return;
        }
        try {
            if (isLeft) {
                imageView.setVisibility(View.GONE);
                return;
            } else {
                if ("group".equals(chatType) && group != null && !group.isMemberInGroup(sender.getName())) {
                    GlideImageManager.getInstance().displayImage("", DrawableRes.ic_user_avatar,
                            imageView);
                    vh.identificationIcon.setVisibility(View.INVISIBLE);
                    vh.userIdentificationText.setVisibility(View.INVISIBLE);
                } else {
                    GlideImageManager.getInstance().displayUserAvatar(sender, imageView);
                    String roleId = sender.getUser_role_id();
                    if (!TextUtils.isEmpty(roleId)) {
                        Role role = RoleManager.getInstance().getRoleByIdFromDam(roleId);
                        if (role != null) {
                            if (RoleManager.getInstance().isOpenIdentification(role)) {
                                vh.identificationIcon.setVisibility(View.VISIBLE);
                                if (!TextUtils.isEmpty(role.getHead_shot_name())) {
                                    vh.userIdentificationText.setText(role.getHead_shot_name());
                                    vh.userIdentificationText.setVisibility(View.VISIBLE);
                                }
                                if (!TextUtils.isEmpty(role.getHead_shot_url())) {
                                    vh.identificationIcon.setVisibility(View.VISIBLE);
                                    GlideImageManager.getInstance().displayUserIdentification(role, vh.identificationIcon);
                                }
                            } else {
                                vh.identificationIcon.setVisibility(View.INVISIBLE);
                                vh.userIdentificationText.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            vh.identificationIcon.setVisibility(View.INVISIBLE);
                            vh.userIdentificationText.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        vh.identificationIcon.setVisibility(View.INVISIBLE);
                        vh.userIdentificationText.setVisibility(View.INVISIBLE);
                    }
                }
            }

            // The sender is stored under User.userKeyHash before the select-mode check, so the tag
            // is present even when the listeners are cleared.
            imageView.setTag(User.userKeyHash, sender);
            // In select mode the avatar drops its listeners and clickability, so a tap reaches the
            // row's selection handling instead.
            if (isSelectMode()) {
                imageView.setOnLongClickListener(null);
                imageView.setOnClickListener(null);
                imageView.setLongClickable(false);
                imageView.setClickable(false);
                return;
            }

            // Other users' avatars get leftAvatarClickListener and the logged-in user's avatar
            // gets rightAvatarClickListener. If the matching listener is null, the previously set
            // listener is left in place.
            if (!AppConfigManager.getInstance().getUsername().equals(sender.getName()) && leftAvatarClickListener != null) {
                imageView.setOnClickListener(leftAvatarClickListener);
            } else if (AppConfigManager.getInstance().getUsername().equals(sender.getName()) && rightAvatarClickListener != null) {
                if (isSelectMode()) {
                    imageView.setOnClickListener(null);
                } else {
                    imageView.setOnClickListener(rightAvatarClickListener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeASelectedMsgIntoRAM(ChatMessage CM) {
        if (CM == null || TextUtils.isEmpty(CM.getUniqueId())) {
            Log.w(TAG, "illegal msg:" + CM);
            return;
        }
        if (messageMap == null) {
            return;
        }
        messageMap.remove(CM.getUniqueId());
        // The pendingCount > 0 guard keeps the counter from going below zero.
        if (UserManager.getInstance().JudgeReadMsgCantSave(CM)&&pendingCount>0)
            pendingCount--;
        if(!IMMessage.isNormalStatus(CM.getStatus())){
            Log.i(TAG,"tempSelectedFailedMsgSet is "+CM.getUniqueId());
            selectedIds.remove(CM.getUniqueId());
        }
    }


    public void removeCollectProhibitedId(String clid) {
        if (TextUtils.isEmpty(clid) || collectProhibitedIds == null) {
            return;
        }
        collectProhibitedIds.remove(clid.hashCode());
    }

    public void removeDeleteProhibitedId(String rid) {
        if (TextUtils.isEmpty(rid) || deleteProhibitedIds == null) {
            return;
        }
        deleteProhibitedIds.remove(rid.hashCode());
    }

    public void removeRemoteDestroyProhibitedId(String rid) {
        if (TextUtils.isEmpty(rid) || fileNames == null) {
            return;
        }
        fileNames.remove(rid.hashCode());
    }

    public void removeTransmitProhibitedId(String tpId) {
        if (TextUtils.isEmpty(tpId) || groupReceiptTexts == null) {
            return;
        }
        groupReceiptTexts.remove(tpId.hashCode());
    }

    public void setAvatarLongClickListener(View.OnLongClickListener listener) {
        this.avatarLongClickListener = listener;
    }

    public void setFileClickListener(MessageClickListener fileClickListener) {
        this.fileClickListener = fileClickListener;
    }

    public void setImageClickListener(final MessageClickListener imageClickListener) {
        this.imageMessageClickListener = imageClickListener;
    }

    public void setLeftAudioClickListener(MessageClickListener leftAudioClickListener) {
        this.leftAudioClickListener = leftAudioClickListener;
    }

    public void setLeftAvatarClickListener(MessageClickListener listener) {
        this.leftAvatarClickListener = listener;
    }

    public void setLeftBurnClickListener(MessageClickListener listener) {
        this.leftBurnClickListener = listener;
    }

    public void setListInIdle(boolean inIdle) {
        this.listInIdle = inIdle;
    }

    public void setLoadImageWhenListInIdleMode(boolean load) {
        this.loadImageWhenListInIdle = load;
    }

    public void setMessageContentLongClickListener(View.OnLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public void setRedPacketClickListener(MessageClickListener redPacketClickListener) {
        this.redPacketClickListener = redPacketClickListener;
    }

    public void setRightAudioClickListener(MessageClickListener rightAudioClickListener) {
        this.rightAudioClickListener = rightAudioClickListener;
    }

    public void setRightAvatarClickListener(MessageClickListener rightAvatarClickListener) {
        this.rightAvatarClickListener = rightAvatarClickListener;
    }

    public void setRightBurnClickListener(MessageClickListener burnClickListener) {
        this.burnClickListener = burnClickListener;
    }

    public void setSelectListener(MessageClickListener selectClickListener) {
        this.selectClickListener = selectClickListener;
    }

    public void setSentFailedClickListener(MessageClickListener sentFailedClickListener) {
        this.sentFailedClickListener = sentFailedClickListener;
    }

    public void setShareWebListener(MessageClickListener articleClickListener) {
        this.shareWebClickListener = articleClickListener;
    }

    public void setTopic(AKTopic topic) {
        currentTopic = topic;
    }

    public void setVideoClickListener(MessageClickListener videoClickListener) {
        this.videoMessageClickListener = videoClickListener;
    }

    public void setmArticleListener(MessageClickListener articleClickListener) {
        this.articleListener = articleClickListener;
    }

    public void setmCallClickListener(MessageClickListener callClickListener) {
        this.callClickListener = callClickListener;
    }

    public void setmCardListener(MessageClickListener cardClickListener) {
        this.cardClickListener = cardClickListener;
    }

    /**
     * The holder is also stored as the view's tag. Each field's view is looked up by id in this
     * layout, so a missing id leaves that field null.
     */
    private DownloadFileHolder bindRightFileHolder(final View v, int vt) {
        DownloadFileHolder holder=new RightFileHolder(v,vt);
        holder.contentView = v.findViewById(ViewIds.ref_head);
        holder.avatarView= v.findViewById(ViewIds.reply_pic);
        holder.nameView = v.findViewById(ViewIds.reply_name);
        holder.expandableText =  v.findViewById(ViewIds.et_expandable_text);
        holder.rightIcon = v.findViewById(ViewIds.iv_icon);
        holder.iconImage = v.findViewById(ViewIds.right_file_icon);
        holder.titleText= v.findViewById(ViewIds.rightfile_receipts_txt);
        holder.sizeText = v.findViewById(ViewIds.right_filename);
        holder.hintText = v.findViewById(ViewIds.right_filesize);
        holder.contentLayout= v.findViewById(ViewIds.btn_right_file);
        holder.callTitle = v.findViewById(ViewIds.btn_right_time);
        holder.coverImage = v.findViewById(ViewIds.rightfile_sent_failed_img);
        holder.rightImage = v.findViewById(ViewIds.rightfile_sending_progress_img);
        holder.avatarImage = v.findViewById(ViewIds.rightfile_security_img);
        holder.bodyImage = v.findViewById(ViewIds.atten_msg_img);
        holder.fileStateText = v.findViewById(ViewIds.right_filestate);
        holder.progressBar = v.findViewById(ViewIds.right_download_progress);
        holder.progressTextView = v.findViewById(ViewIds.right_download_progress_txt);
        holder.durationText = v.findViewById(ViewIds.only_read_status);


        v.setTag(holder);

        return holder;

    }


    /**
     * Payload telling an audio row whether it is the one marked as playing.
     */
    public static class ClickAudioPayload {
        boolean play;
        boolean playing;
    }


    /**
     * Only one audio message is marked at a time. Only rows whose holders are currently visible
     * get notified; an off-screen row gets no payload here.
     */
    public void setmClickAudioMessageId(String id) {
        String clickId = this.clickAudioMessageId;
        if (!TextUtils.isEmpty(clickId)) {
            // The field is cleared before the old row is notified. If the same id is passed again,
            // its row first gets play=false and then play=true.
            this.clickAudioMessageId = ByteArrayReverser.getEmptyString();
            MessageViewHolder oldHolder = findVisibleViewHolderByCompareVhId(clickId);
            if (oldHolder != null) {
                ClickAudioPayload payload = new ClickAudioPayload();
                payload.play = false;
                // A range of one item with a payload asks RecyclerView for a partial rebind of
                // that row instead of a full rebind.
                notifyItemRangeChanged(oldHolder.position, 1, payload);
                Log.i("MessageListAdapter", "check p-handle-old:" + oldHolder.position + ",total:" + getItemCount());
            }
        }
        // An empty or null id only clears the previous selection; no row is then marked as
        // playing.
        clickAudioMessageId = id;
        if (!TextUtils.isEmpty(clickAudioMessageId)) {
            MessageViewHolder newHolder = findVisibleViewHolderByCompareVhId(clickAudioMessageId);
            if (newHolder != null) {
                ClickAudioPayload payload = new ClickAudioPayload();
                payload.play = true;
                notifyItemRangeChanged(newHolder.position, 1, payload);
                Log.i("MessageListAdapter", "check p-handle-new:" + newHolder.position + ",total:" + getItemCount());
            }
        }
    }

    /**
     * The listener is stored in textClickListener.
     */
    public void setmReceiptClickListener(MessageClickListener textClickListener) {
        this.textClickListener = textClickListener;
    }

    /**
     * The listener is stored in refHeadLongClickListener, not avatarLongClickListener.
     */
    public void setmRefHeadLongClickListener(View.OnLongClickListener refHeadLongClickListener) {
        this.refHeadLongClickListener = refHeadLongClickListener;

    }



    /**
     * The listener is stored in reviewClickListener, not articleClickListener.
     */
    public void setmReviewClickListener(MessageClickListener articleClickListener) {
        this.reviewClickListener = articleClickListener;
    }

    /**
     * The listener of vote rows: sent ones take articleClickListener, received ones documentClickListener.
     */
    public void setmVoteListener(MessageClickListener articleClickListener) {
        this.articleClickListener = articleClickListener;
        this.documentClickListener = articleClickListener;
    }


    /**
     * Each call loads a new drawable and replaces audioPlayAnimDrawable, so the field only ever
     * holds the most recently returned instance.
     */
    Drawable getAudioPlayAnimDrawable() {
        Drawable dr = context.getResources().getDrawable(ResourceUtils.DrawableRes.audio_play_anim_left);
        // A freshly loaded drawable has empty bounds and draws nothing where the host does not set
        // bounds itself. Its minimum size is used instead.
        dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());

        audioPlayAnimDrawable = dr;
        return dr;
    }




    /**
     * Only file holders and download holders take a DownloadInfo payload. If the row is not
     * visible or has another holder type, it is only logged.
     */
    public void updateItemWhenDownloadingFile(DownloadInfo di) {
        MessageViewHolder holder = findVisibleViewHolderByCompareVhId(di.getUniID());
        if (holder instanceof FileMessageViewHolder) {
            FileMessageViewHolder vh = (FileMessageViewHolder) holder;
            notifyItemRangeChanged(vh.position, 1, di);
        } else if (holder instanceof DownloadFileHolder) {
            DownloadFileHolder vh = (DownloadFileHolder) holder;
            notifyItemRangeChanged(vh.position, 1, di);
        } else {
            Log.w("MessageListAdapter", "not found item:" + di);
        }

    }

    /**
     * ms is the progress value and s the text, both carried to the row in a ChangePayload. The
     * value is recorded before the visible holder is looked up. A repeat of the same positive
     * value is skipped even if the row was off screen when that value was first passed.
     */
    public void updateItemWhenSendingFile(int ms, ChatMessage cm, String s) {
        // skip the refresh when the positive progress of this message has not changed
        Integer ss = emojiSizes.get(cm.getUniqueId());
        // Integer is unboxed here, so values are compared, not references. For example, 40 after
        // 40 is skipped, 41 after 40 refreshes, and 0 after 0 or -1 after -1 always refreshes.
        if (ss != null && ms == ss && ms > 0) return;
        emojiSizes.put(cm.getUniqueId(), ms);
        MessageViewHolder holder = findVisibleViewHolderByCompareVhId(cm.getUniqueId());
        ChangePayload payload = new ChangePayload();
        payload.progress = ms;
        payload.text = s;
        // The payload only reaches forward, download and video holders. Any other holder type, or
        // no visible holder, ends in the warning log.
        if (holder instanceof ForwardHolder) {
            ForwardHolder vh = (ForwardHolder) holder;
            notifyItemRangeChanged(vh.position, 1, payload);
        } else if (holder instanceof DownloadFileHolder) {
            DownloadFileHolder vh = (DownloadFileHolder) holder;
            notifyItemRangeChanged(vh.position, 1, payload);
        } else if (holder instanceof VideoMessageHolder) {
            VideoMessageHolder vh = (VideoMessageHolder) holder;
            Log.i("MessageListAdapter", "check right video:" + payload.text + "," + payload.progress);
            notifyItemRangeChanged(vh.position, 1, payload);
        } else {
            Log.w("MessageListAdapter", "not found item:" + payload.progress);
        }
    }

    /**
     * The caller supplies the adapter position. The ChatMessage itself is the payload, so the bind
     * code must recognise it apart from the other payload types.
     */
    public void updateMessageReadStatus(int position, ChatMessage cm) {
        notifyItemRangeChanged(position, 1, cm);
    }


    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 1, 4, 5 and 38 inflate a single layout straight into the parent. Types 6 and 7
        // wrap their content in chat_msg_base without a chat_msg_head. All other types use the
        // base plus a head.
        if (viewType == 1) {
            return createNoteHolder(inflater.inflate(ResourceUtils.LayoutRes.chat_msg_timestamp, parent, false), viewType);
        } else if (viewType == 4 || viewType == 5) {
            return createTipHolder(inflater.inflate(ResourceUtils.LayoutRes.chat_msg_tips, parent, false), viewType);
        } else if (viewType == 6) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.channel_article_single_layout, inner, true);
            return createSingleArticleHolder(inner, viewType);
        } else if (viewType == 7) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.channel_article_multi_layout, inner, true);
            return createArticleMultiHolder(inner, viewType);
        } else if (viewType == 16) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            // For received types the head is inflated into the base before the body. Children are
            // appended in inflation order, so the head comes first here.
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_text, inner, true);
            return newLeftTextHolder(inner, viewType);
        } else if (viewType == 17) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_image, inner, true);
            return createImageHolder(inner, viewType);
        } else if (viewType == 18) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_audio, inner, true);

            return createLeftAudioHolder(inner, viewType);
        } else if (viewType == 19) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_video, inner, true);
            return newLeftVideoHolder(inner, viewType);
        } else if (viewType == 20) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_file, inner, true);
            return createLeftFileHolder(inner, viewType);
        } else if (viewType == 21) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_burn, inner, true);
            return createLeftBurnHolder(inner, viewType);
        } else if (viewType == 23) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_card, inner, true);
            return createLeftCardHolder(inner, viewType);
        } else if (viewType == 24) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_call, inner, true);
            return createLeftCallHolder(inner, viewType);
        } else if (viewType == 25) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_pure_link, inner, true);
            return createArticleViewHolder(inner, viewType);
        } else if (viewType == 26) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_vote, inner, true);
            return newVoteHolder(inner, viewType);
        } else if (viewType == 27) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_review, inner, true);
            return createLeftReviewHolder(inner, viewType);
        } else if (viewType == 28) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_single_article, inner, true);
            return createLeftArticleHolder(inner, viewType);
        } else if (viewType == 29) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_share_web, inner, true);
            return newLinkMessageHolder(inner, viewType);
        } else if (viewType == 30) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_encrypted, inner, true);
            return createBurnLeftViewHolder(inner, viewType);
        } else if (viewType == 31) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_unknown, inner, true);
            return newLeftSimpleHolder(inner, viewType);
        } else if (viewType == 32) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            // For sent types the body is inflated before the head, the reverse of the received
            // types. Swapping the two calls changes the order of the children inside the base
            // container.
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_send_text, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            return createTextHolder(inner, viewType);
        } else if (viewType == 33) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_send_image, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            return createRightImageHolder(inner, viewType);
        } else if (viewType == 34) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_send_audio, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            return newRightAudioHolder(inner, viewType);
        } else if (viewType == 35) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_send_video, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            return createVideoHolder(inner, viewType);
        } else if (viewType == 36) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_send_file, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            return bindRightFileHolder(inner, viewType);
        } else if (viewType == 37) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_send_burn, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            return newRightBurnHolder(inner, viewType);
        } else if (viewType == 38) {
            return createEmptyHolder(inflater.inflate(ResourceUtils.LayoutRes.chat_msg_history_msg_hint, parent, false), viewType);
        } else if (viewType == 39) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_send_card, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            return createCardHolder(inner, viewType);
        } else if (viewType == 40) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_send_call, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            return newRightCallHolder(inner, viewType);
        } else if (viewType == 41) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_send_pure_link, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            return createArticleHolder(inner, viewType);
        } else if (viewType == 42) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_send_vote, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            return createVoteHolder(inner, viewType);
        } else if (viewType == 43) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_send_review, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            return createReviewHolder(inner, viewType);
        } else if (viewType == 44) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_send_single_article, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            return createRightSingleArticleHolder(inner, viewType);
        } else if (viewType == 45) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_send_share_web, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            return createAppArticleHolder(inner, viewType);
        } else if (viewType == 46) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_send_encrypted, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            return newRightBurnHolderAlt(inner, viewType);
        } else if (viewType == 47) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_send_unknown, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            return createStickerHolder(inner, viewType);
        } else if (viewType == 48) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_dlp, inner, true);
            return createBurnViewHolder(inner, viewType);
        } else if (viewType == 49) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_send_red_packet, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            return createSentRedPacketHolder(inner, viewType);
        } else if (viewType == 50) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_red_packet, inner, true);
            return createReceivedRedPacketHolder(inner, viewType);
        } else if (viewType == 51) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_sign, inner, true);
            return newTimeHeaderHolder(inner, viewType);
        } else if (viewType == 52) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_send_sign, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            return createTimeHolder(inner, viewType);
        } else {
            Log.w("MessageListAdapter", "should not be here:" + viewType);
        }
        return null;
    }



    /**
     * A null message counts as not selected. Otherwise the check goes by its unique id.
     */
    public boolean isSelected(ChatMessage cm) {
        if (cm == null) return false;
        return isSelected(cm.getUniqueId());

    }
    /**
     * Gets one new LoadingDotsDrawable for each bind of a bot row still being created.
     */
    private ArrayList<LoadingDotsDrawable> loadingDrawables = new ArrayList<>();
    Drawable primaryDrawable = null;
    Drawable secondaryDrawable = null;
    HashMap<String, Integer> indexMap = new HashMap<>();
    AdapterHelper adapterHelper = new AdapterHelper();

    /** Held by the adapter; nothing reads it yet. */
    static class AdapterHelper {
    }

    public int currentState = 0;
    private Set<String> uniqueIdSet = new HashSet<>();
    private int screenWidth;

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
        int itemKind = messageViewHolder.getItemViewType();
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
            ChatMessage chatMessage = chatMessageItem.getValue();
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
            ChatMessage chatMessage = chatMessageItem.getValue();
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
                ((NoteHolder) messageViewHolder).timeTipText.setText(((ChatTimeStamp) chatMessageItem.getValue()).timeStampStr);
                break;

            //中间系统提示
            case 4:
            // Types 4 and 5 share one holder, and both bind through bindScreenshotTip.
            case 5:
                ((RecallHolder) messageViewHolder).setMessage(chatMessageItem.getValue());
                break;

            case 6: {
                ImageMessageHolder singleArticleHolder = (ImageMessageHolder) messageViewHolder;
                bindSingleArticle(chatMessageItem.getValue(), singleArticleHolder);
                break;
            }

            case 7: {
                ArticleHolder articleMultiHolder = (ArticleHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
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
                ChatMessage message = chatMessageItem.getValue();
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
                bindAvatar(leftTextHolder.avatarImage, sender, isUnstableChat, leftTextHolder);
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
                            leftTextHolder.avatarImage.setVisibility(View.GONE);
                            leftTextHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 260.0F));
                            ((RelativeLayout.LayoutParams) leftTextHolder.contentView.getLayoutParams()).width = AutoSizeUtils.dp2px(context,
                                    240.0F);
                        } else {
                            leftTextHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 230.0F));
                            ((RelativeLayout.LayoutParams) leftTextHolder.contentView.getLayoutParams()).width = AutoSizeUtils.dp2px(context,
                                    220.0F);
                            leftTextHolder.avatarImage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        leftTextHolder.avatarImage.setVisibility(View.GONE);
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
                        leftTextHolder.avatarImage.setOnLongClickListener(avatarLongClickListener);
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
                            leftTextHolder.avatarImage.setVisibility(View.GONE);
                            leftTextHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 270.0F));
                            ((RelativeLayout.LayoutParams) leftTextHolder.contentView.getLayoutParams()).width = AutoSizeUtils.dp2px(context,
                                    250.0F);
                        } else {
                            leftTextHolder.contentText.setMaxWidth(AutoSizeUtils.dp2px(context, 240.0F));
                            ((RelativeLayout.LayoutParams) leftTextHolder.contentView.getLayoutParams()).width = AutoSizeUtils.dp2px(context,
                                    230.0F);
                            leftTextHolder.avatarImage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        leftTextHolder.avatarImage.setVisibility(View.GONE);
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
                    LoadingDotsDrawable loadingDrawable = new LoadingDotsDrawable();
                    loadingDrawables.add(loadingDrawable);
                    leftTextHolder.botLoadingImage.setImageDrawable(loadingDrawable);
                    leftTextHolder.shortTimeText.setVisibility(View.GONE);
                    break;
                }
                // Ordinary rows hide the loader and stop any animation a recycled holder may still
                // be running. The cast requires the image's drawable to be a LoadingDotsDrawable
                // or null.
                leftTextHolder.botLoadingImage.setVisibility(View.GONE);
                LoadingDotsDrawable drawable = (LoadingDotsDrawable) leftTextHolder.botLoadingImage.getDrawable();
                if (drawable != null) {
                    drawable.stopAnimation();
                }
                leftTextHolder.contentText.setVisibility(View.VISIBLE);
                break;
            }

            //接收方图片
            case 17: {
                LeftImageHolder leftImageHolder = (LeftImageHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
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
                    // The same imageMessageClickListener instance acts as click and touch listener
                    // on both the image and its cover, so both areas react the same way.
                    if (imageMessageClickListener != null) {
                        leftImageHolder.imageView.setOnClickListener(imageMessageClickListener);
                        leftImageHolder.imageView.setOnTouchListener(imageMessageClickListener);
                        leftImageHolder.imageCover.setOnClickListener(imageMessageClickListener);
                        leftImageHolder.imageCover.setOnTouchListener(imageMessageClickListener);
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
                ChatMessage message = chatMessageItem.getValue();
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
                ChatMessage message = chatMessageItem.getValue();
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
                    if (videoMessageClickListener != null) {
                        fileMessageHolder.imageView.setOnClickListener(videoMessageClickListener);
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
                ChatMessage message = chatMessageItem.getValue();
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
                    refreshFileIcon(message, fileViewHolder.fileIcon, false);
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
                ChatMessage message = chatMessageItem.getValue();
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
                ChatMessage message = chatMessageItem.getValue();
                bindCard(message, cardViewHolder);
                bindReference(cardViewHolder, message);
                break;
            }

            //左侧通话记录
            case 24: {
                CallRecordViewHolder callRecordHolder = (CallRecordViewHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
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
                    if (shareWebClickListener != null) {
                        callRecordHolder.callView.setOnClickListener(shareWebClickListener);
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
                ChatMessage message = chatMessageItem.getValue();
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
                DocumentViewHolder mediaViewHolder = (DocumentViewHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
                bindDocumentMessage(message, mediaViewHolder);
                bindReference(mediaViewHolder, message);
                break;
            }

            case 27: {
                MediaViewHolder documentViewHolder = (MediaViewHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
                bindReviewMessage(message, documentViewHolder);
                bindReference(documentViewHolder, message);
                break;
            }

            case 28: {
                ImageViewHolder imageViewHolder = (ImageViewHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
                bindLeftImage(message, imageViewHolder);
                bindReference(imageViewHolder, message);
                break;
            }

            case 29: {
                LinkMessageHolder linkMessageHolder = (LinkMessageHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
                bindLinkMessage(message, linkMessageHolder);
                bindReference(linkMessageHolder, message);
                if (!"group".equals(message.getChatType())) {
                    linkMessageHolder.iconImage.setVisibility(View.GONE);
                } else {
                    linkMessageHolder.iconImage.setVisibility(View.VISIBLE);
                }
                linkMessageHolder.linkLayout.setTag(message);
                break;
            }

            case 30: {
                BurnLeftViewHolder burnLeftViewHolder = (BurnLeftViewHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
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
                ChatMessage message = chatMessageItem.getValue();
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
                LinkCardHolder rightTextHolder = (LinkCardHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
                if (!"group".equals(message.getChatType())) {
                    rightTextHolder.avatarImage.setVisibility(View.GONE);
                    // For non-group rows on screens at least 720 wide, the content view is fixed
                    // at 230dp through ConvertUtils rather than AutoSize. Narrower screens keep
                    // the layout's width, and group rows do not change it.
                    if (screenWidth >= 720) {
                        ((RelativeLayout.LayoutParams) rightTextHolder.contentView.getLayoutParams()).width = ConvertUtils.dip2px(230.0F);
                    }
                } else {
                    rightTextHolder.avatarImage.setVisibility(View.VISIBLE);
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
                bindAvatar(rightTextHolder.avatarImage, UserManager.getInstance().getUserMe(), isUnstableChat, rightTextHolder);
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
                    if (sentFailedClickListener != null) {
                        rightTextHolder.errorIcon.setOnClickListener(sentFailedClickListener);
                        rightTextHolder.errorIcon.setOnTouchListener(sentFailedClickListener);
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
                rightTextHolder.senderText.setVisibility(View.GONE);
                break;
            }

            //发送方图片
            case 33: {
                RightImageHolder rightImageHolder = (RightImageHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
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
                    if (sentFailedClickListener != null) {
                        rightImageHolder.errorIcon.setOnClickListener(sentFailedClickListener);
                        rightImageHolder.errorIcon.setOnTouchListener(sentFailedClickListener);
                    }
                    if (imageMessageClickListener != null) {
                        rightImageHolder.imageView.setOnClickListener(imageMessageClickListener);
                        rightImageHolder.imageView.setOnTouchListener(imageMessageClickListener);
                        rightImageHolder.coverImage.setOnClickListener(imageMessageClickListener);
                        rightImageHolder.coverImage.setOnTouchListener(imageMessageClickListener);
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
                ChatMessage message = chatMessageItem.getValue();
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
                    if (sentFailedClickListener != null) {
                        rightAudioHolder.errorIcon.setOnClickListener(sentFailedClickListener);
                        rightAudioHolder.errorIcon.setOnTouchListener(sentFailedClickListener);
                    }
                    // rightAudioClickListener is the click and touch listener for the sent voice
                    // bubble.
                    if (rightAudioClickListener != null) {
                        rightAudioHolder.audioLayout.setOnClickListener(rightAudioClickListener);
                        rightAudioHolder.audioLayout.setOnTouchListener(rightAudioClickListener);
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
                ChatMessage message = chatMessageItem.getValue();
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
                    if (sentFailedClickListener != null) {
                        rightVideoHolder.errorIcon.setOnClickListener(sentFailedClickListener);
                        rightVideoHolder.errorIcon.setOnTouchListener(sentFailedClickListener);
                    }
                    if (videoMessageClickListener != null) {
                        rightVideoHolder.videoImage.setOnClickListener(videoMessageClickListener);
                        rightVideoHolder.videoImage.setOnTouchListener(videoMessageClickListener);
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
                ChatMessage message = chatMessageItem.getValue();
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
                    refreshFileIcon(message, rightFileHolder.fileIcon, false);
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
                    if (sentFailedClickListener != null) {
                        rightFileHolder.errorIcon.setOnClickListener(sentFailedClickListener);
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
                ChatMessage message = chatMessageItem.getValue();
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
                bindStatusIcons(message, rightBurnHolder.securityIcon, rightBurnHolder.attentionIcon);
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
                    if (sentFailedClickListener != null) {
                        rightBurnHolder.errorIcon.setOnClickListener(sentFailedClickListener);
                        rightBurnHolder.errorIcon.setOnTouchListener(sentFailedClickListener);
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
                CallMessageHolder rightCardHolder = (CallMessageHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
                bindCallMessage(message, rightCardHolder, UserManager.getInstance().getUserMe());
                bindReplyView(rightCardHolder, message);
                // The break inside the if ends the case, so the VISIBLE line runs only for group
                // rows.
                if (!"group".equals(message.getChatType())) {
                    rightCardHolder.iconView.setVisibility(View.GONE);
                    break;
                }
                rightCardHolder.iconView.setVisibility(View.VISIBLE);
                break;
            }

            //右侧通话记录
            case 40: {
                RightCallHolder rightCallHolder = (RightCallHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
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
                    if (shareWebClickListener != null) {
                        rightCallHolder.callView.setOnClickListener(shareWebClickListener);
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
                ArticleMessageHolder rightArticleHolder = (ArticleMessageHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
                bindArticleHolder(message, rightArticleHolder, UserManager.getInstance().getUserMe());
                bindReplyView(rightArticleHolder, message);
                if (!"group".equals(message.getChatType())) {
                    rightArticleHolder.iconView.setVisibility(View.GONE);
                } else {
                    rightArticleHolder.iconView.setVisibility(View.VISIBLE);
                }
                rightArticleHolder.contentLayout.setTag(message);
                break;
            }

            case 42: {
                ArticleViewHolder rightMediaHolder = (ArticleViewHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
                bindArticleMessage(message, rightMediaHolder, UserManager.getInstance().getUserMe());
                bindReplyView(rightMediaHolder, message);
                if (!"group".equals(message.getChatType())) {
                    rightMediaHolder.senderAvatarView.setVisibility(View.GONE);
                    break;
                }
                rightMediaHolder.senderAvatarView.setVisibility(View.VISIBLE);
                break;
            }

            case 43: {
                LeftMessageViewHolder rightDocumentHolder = (LeftMessageViewHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
                bindLeftMessage(message, rightDocumentHolder, UserManager.getInstance().getUserMe());
                bindReplyView(rightDocumentHolder, message);
                if (!"group".equals(message.getChatType())) {
                    rightDocumentHolder.senderAvatarView.setVisibility(View.GONE);
                    break;
                }
                rightDocumentHolder.senderAvatarView.setVisibility(View.VISIBLE);
                break;
            }

            case 44: {
                RightTextHolder rightArticleImageHolder = (RightTextHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
                bindRightTextHolder(message, rightArticleImageHolder, UserManager.getInstance().getUserMe());
                bindReplyView(rightArticleImageHolder, message);
                if (!"group".equals(message.getChatType())) {
                    rightArticleImageHolder.avatar.setVisibility(View.GONE);
                    break;
                }
                rightArticleImageHolder.avatar.setVisibility(View.VISIBLE);
                break;
            }

            case 45: {
                AppArticleViewHolder rightLinkHolder = (AppArticleViewHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
                bindShareMessage(message, rightLinkHolder, UserManager.getInstance().getUserMe());
                bindReplyView(rightLinkHolder, message);
                if (!"group".equals(message.getChatType())) {
                    rightLinkHolder.senderAvatarView.setVisibility(View.GONE);
                } else {
                    rightLinkHolder.senderAvatarView.setVisibility(View.VISIBLE);
                }
                rightLinkHolder.bubbleView.setTag(message);
                break;
            }

            case 46: {
                RightBurnHolder rightBurnHolder = (RightBurnHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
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
                bindStatusIcons(message, rightBurnHolder.securityIcon, rightBurnHolder.attentionIcon);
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
                ChatMessage message = chatMessageItem.getValue();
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
                BurnViewHolder dlpMessageHolder = (BurnViewHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
                dlpMessageHolder.bindReceivedMsgDLP(isUnstableChat, message);
                bindReference(dlpMessageHolder, message);
                break;
            }

            case 49: {
                GroupCardHolder groupCardHolder = (GroupCardHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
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
                ChatMessage message = chatMessageItem.getValue();
                bindReceivedRedPacket(message, contactViewHolder, UserManager.getInstance().getUserMe());
                bindSenderName(message, getSenderUser(message), contactViewHolder.packetSubtitleText);
                bindReplyView(contactViewHolder, message);
                if (!"group".equals(message.getChatType())) {
                    contactViewHolder.senderAvatarView.setVisibility(View.GONE);
                    break;
                }
                contactViewHolder.senderAvatarView.setVisibility(View.VISIBLE);
                break;
            }

            case 51: {
                SignImageHolder leftGenericHolder = (SignImageHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
                User sender = getSenderUser(message);
                // getNickName() is called directly, so getSenderUser must return a non-null user
                // here. Other received cases go through bindSenderName.
                leftGenericHolder.nameText.setText(sender.getNickName());
                leftGenericHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                bindSignInMessage(leftGenericHolder, message, sender, isUnstableChat);
                break;
            }

            case 52: {
                SignTextHolder rightGenericHolder = (SignTextHolder) messageViewHolder;
                ChatMessage message = chatMessageItem.getValue();
                rightGenericHolder.timeText.setText(DateUtils.getHM(Long.parseLong(message.getTimestamp())));
                bindSignInMessage(rightGenericHolder, message, UserManager.getInstance().getUserMe(), isUnstableChat);
                break;
            }

            // Unknown view types bind nothing beyond the position and message fields set above.
            default:
                break;
        }
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position, List<Object> payloads) {
        // An absent or empty payload list means a full rebind, and the default adapter method
        // passes it on to the two-argument onBindViewHolder. Non-empty lists are applied here as
        // partial updates to the views already bound.
        if (null == payloads || payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            Log.i("MessageListAdapter", "check payload size:" + payloads.size());
            // This stays true only while every payload is one of the types handled below. A single
            // unrecognised payload turns the whole call into a full rebind once the loop ends.
            boolean totallyHandled = true;
            for (Object obj : payloads) {
                if (obj instanceof ClickAudioPayload) {
                    if (holder instanceof AudioViewHolder) {
                        AudioViewHolder holder2 = (AudioViewHolder) holder;
                        holder2.unreadIcon.setVisibility(View.GONE);
                        setLeftAudioPlaying(((ClickAudioPayload) obj).playing, holder2);
                    } else if (holder instanceof ReadStatusHolder) {
                        setRightAudioPlaying(((ClickAudioPayload) obj).playing, (ReadStatusHolder) holder);
                    } else {
                        // A ClickAudioPayload on any other holder type ends the whole bind here.
                        // Payloads later in the list are then not applied, and no full rebind
                        // follows.
                        return;
                    }
                } else if (obj instanceof DownloadInfo) {
                    ProgressBar bar;
                    TextView progressText, statusText;
                    // Only FileMessageViewHolder supplies a thumbnail. For DownloadFileHolder this
                    // stays null when passed to updateDownloadProgress.
                    ImageView thumbNail = null;
                    DownloadInfo downloadItem = (DownloadInfo) obj;
                    if (holder instanceof FileMessageViewHolder) {
                        FileMessageViewHolder holder2 = (FileMessageViewHolder) holder;
                        bar = holder2.progressBar;
                        progressText = holder2.getmProgressTextView();
                        statusText = holder2.getmFilestate();
                        thumbNail = holder2.thumbnailImage;
                    } else if (holder instanceof DownloadFileHolder) {
                        // Declared as BaseBubbleHolder so the shared progress bar and text
                        // accessors are used. This is the same path as the file holder above,
                        // minus the thumbnail.
                        BaseBubbleHolder holder2 = (DownloadFileHolder) holder;
                        bar = holder2.progressBar;
                        progressText = holder2.getmProgressTextView();
                        statusText = holder2.getmFilestate();
                    } else {
                        Log.w("MessageListAdapter", "not found:" + downloadItem);
                        // A DownloadInfo payload for a holder without a progress bar ends the bind
                        // with no fallback.
                        return;
                    }
                    // Any 'what' value other than 2, 3 or 4 reaches updateDownloadProgress with a
                    // null status.
                    String status = null;
                    int what = downloadItem.what;
                    if (2 == what) {
                        status = "inprogress";
                    } else if (3 == what) {
                        items.get(position).getValue().getAttachment().setSrcUri(downloadItem.srcPath);
                        status = "download";
                    } else if (4 == what) {
                        status = "file_decryping";
                    }
                    updateDownloadProgress(bar, progressText, statusText, status, downloadItem, thumbNail);
                } else if (obj instanceof ChatMessage) {
                    ChatMessage chatItem = (ChatMessage) obj;
                    // Holder types not listed below leave this null. The read-status update then
                    // changes nothing for them.
                    ImageView attentionSignImage = null;
                    if (holder instanceof FileMessageHolder) {
                        FileMessageHolder holder2 = (FileMessageHolder) holder;
                        attentionSignImage = holder2.attenImage;
                    } else if (holder instanceof AudioViewHolder) {
                        AudioViewHolder holder2 = (AudioViewHolder) holder;
                        attentionSignImage = holder2.unreadIcon;
                    } else if (holder instanceof FileMessageViewHolder) {
                        FileMessageViewHolder holder2 = (FileMessageViewHolder) holder;
                        attentionSignImage = holder2.thumbnailImage;
                    }
                    //item 刷新阅读状态
                    if ("unread".equals(chatItem.getReadStatus())) {
                        if (attentionSignImage != null)
                            attentionSignImage.setVisibility(View.VISIBLE);
                    } else {
                        if (attentionSignImage != null)
                            attentionSignImage.setVisibility(View.GONE);
                    }
                } else if (obj instanceof SelectPayload) {
                    // Updates only the selection state, without rebinding the row content.
                    setSelectedState(holder, ((SelectPayload) obj).selected);
                } else if(obj instanceof ChangePayload){
                    updateAttachmentView(obj, holder);
                }else {
                    // Unknown payloads are logged and left to the full rebind below.
                    Log.i("MessageListAdapter", "is other payload:" + obj);
                    totallyHandled = false;
                }
            }
            // Every payload was applied in place, so skip the full rebind and keep the row's
            // current views.
            if (totallyHandled) return;
            // The default implementation ignores the payloads and performs a full bind.
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id equals the adapter position. It shifts when rows are inserted or removed, so it
        // does not follow a particular message.
        return position;
    }

    class RecallHolder extends MessageViewHolder {
        private TextView tipText;

        /**
         * Builds the tip text for a tip row from the message type, direction and content.
         * Combinations not covered below leave tipText as it was.
         */
        private void setMessage(ChatMessage msg) {
            // The timestamp must parse as a long. Otherwise this throws before any text is set.
            String msgTime = DateUtils.getMDHM(Long.parseLong(msg.getTimestamp()));
            // The type must not be null, or this throws.
            if (msg.getType().equals("tips_redpocket")) {
                BasePresenter bp = BasePresenter.newInstance();
                tipText.setText(bp.getTipsContent(msg, group, tipText.getContext()));
            } else if (msg.getContent() != null && "send_message".equals(msg.getDir())) {
                String tipStr = context.getResources().getString(StringRes.you) + " " +
                        context.getResources().getString(StringRes.yu) + " " + msgTime + " " +
                        context.getResources().getString(StringRes.screenshot);
                tipText.setText(tipStr);
            } else if (msg.getContent() != null && "recv_message".equals(msg.getDir())) {
                User user = null;
                GroupUser gu = null;
                // The sender is looked up in contacts for single and unstable chats, and in the
                // group for group chats. Any other chat type leaves both lookups null.
                if ("single".equals(msg.getChatType()) || "unstable".equals(msg.getChatType())) {
                    user = UserManager.getInstance().getUserIncontacters(msg.getFrom());
                } else if ("group".equals(msg.getChatType())) {
                    gu = group.getMemberByJID(msg.getFrom());
                }
                // Content is matched against strings from the current resources. It is recognised
                // only when it equals one of those strings exactly.
                if (context.getResources().getString(StringRes.you_recv_a_screenshot_single).equals(msg.getContent())
                        || context.getResources().getString(StringRes.you_recv_a_screenshot_unstable).equals(msg.getContent())) {//单聊或私密聊天时截屏
                    // Without a contact for the sender, the tip text is left unchanged.
                    if (null != user) {
                        try {
                            String tmpStr = user.getDisplayName() + " " +
                                    context.getResources().getString(StringRes.yu) + " " + msgTime + " " +
                                    context.getResources().getString(StringRes.screenshot);
                            tipText.setText(tmpStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (context.getResources().getString(StringRes.you_recv_a_screenshot_burn).equals(msg.getContent())) { //阅后即焚聊天时截屏（可能是对人聊天，可能是群聊）
                    // A burn tip uses whichever lookup succeeded. With neither a contact nor a
                    // group member, the text is left unchanged.
                    if (null != user) {
                        String tmpStr = user.getDisplayName() + " " +
                                context.getResources().getString(StringRes.yu) + " " + msgTime + " " +
                                context.getResources().getString(StringRes.screenshot_burn);
                        tipText.setText(tmpStr);
                    } else if (null != gu) {
                        String tmpStr = gu.getDisplayName() + context.getResources().getString(StringRes.yu) +
                                msgTime + context.getResources().getString(StringRes.screenshot_burn);
                        tipText.setText(tmpStr);
                    }
                } else if (context.getResources().getString(StringRes.you_recv_a_screenshot_group).equals(msg.getContent())) {//群聊天作出截屏
                    String tmpStr;
                    if (null != gu) {
                        tmpStr = gu.getDisplayName() + " " +
                                context.getResources().getString(StringRes.yu) + " " + msgTime + " " +
                                context.getResources().getString(StringRes.screenshot);
                        tipText.setText(tmpStr);
                    } else {//添加对离开群聊的群成员截屏后的处理
                        try {
                            String tmpStrs[] = msg.getFrom().split("/");
                            int number = tmpStrs.length;
                            String str = tmpStrs[number - 1];
                            String username = StringUtils.getUserNameByJid(str);
                            user = UserManager.getInstance().getUserByNameFromLoacl(username);
                            // A sender that cannot be found locally, like any other failure in
                            // this block, ends in the catch. The tip is then empty.
                            tmpStr = user.getDisplayName() + " " +
                                    context.getResources().getString(StringRes.yu) + " " + msgTime + " " +
                                    context.getResources().getString(StringRes.screenshot);
                            tipText.setText(tmpStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                            tipText.setText("");
                        }
                    }
                } else {
                    // Any other received content is shown exactly as stored.
                    tipText.setText(msg.getContent());
                }

            }
        }

        private RecallHolder(View v, int i) {
            super(v, i);
        }
    }

    class BurnViewHolder extends BaseMessageHolder {

        private RelativeLayout bubbleLayout;
        private ImageView securityIcon;
        private ImageView attenIcon;
        private TextView nicknameText;
        private ImageView avatarImage;
        private ImageView iconImage;
        private TextView timeText;
        private TextView summaryText;
        private ImageView burnButton;
        private TextView titleText;

        public BurnViewHolder(View view, int i) {
            super(view, i);
        }

        /**
         * Binds a received burn row: sender name, avatar, time, selection, security and attention
         * markers, and listeners.
         */
        public void bindReceivedMsgDLP(boolean actlNameMode, ChatMessage msg) {
            User user = getSenderUser(msg);
            bindSenderName(msg, user, nicknameText);
            // The avatar is shown only in group chats.
            if (!"group".equals(msg.getChatType()))
                avatarImage.setVisibility(View.GONE);
            else
                avatarImage.setVisibility(View.VISIBLE);
            bindAvatar(avatarImage, user, actlNameMode, this);
            // The timestamp must parse as a long, or binding stops here.
            timeText.setText(DateUtils.getHM(Long.parseLong(msg.getTimestamp())));
            // 设置选择框
            if (isSelectMode()) {
                setSelectedState(this, isSelected(msg));
                selectIcon.setVisibility(View.VISIBLE);
                // In select mode the whole row carries the message as its tag, so a row tap can
                // resolve it.
                itemView.setTag(msg);
            } else {
                selectIcon.setVisibility(View.GONE);
            }
            //安全模式
            if (msg.getSecurity().equals("encryption")) {
                securityIcon.setVisibility(View.VISIBLE);
            } else {
                securityIcon.setVisibility(View.GONE);
            }

            //阅读标记
            if ("attention".equals(msg.getmAttention())) {//如果是重要消息，则显示
                attenIcon.setVisibility(View.VISIBLE);
            } else {
                attenIcon.setVisibility(View.GONE);
            }

            // In select mode the bubble and avatar click listeners are removed, so taps go to
            // selection instead.
            if (isSelectMode()) {
                clearClickListeners(bubbleLayout, avatarImage);
            } else {
                if (null != itemLongClickListener)
                    bubbleLayout.setOnLongClickListener(itemLongClickListener);
                if (null != avatarLongClickListener)
                    avatarImage.setOnLongClickListener(avatarLongClickListener);
            }
            // The bubble is tagged in both modes, so its listeners can find the message.
            bubbleLayout.setTag(msg);
        }
    }

    class ArticleMultiHolder extends MessageViewHolder {
        ArticleMultiView articleMultiView;

        private ArticleMultiHolder(View view, int i) {
            super(view, i);
        }
    }

    class TextImageHolder extends MessageViewHolder {
        private TextView titleText;
        private ImageView iconImage;
        private ImageView avatarImage;
        private TextView timeText;
        private TextView contentText;

        public TextImageHolder(View view, int i) {
            super(view, i);
        }
    }

    class IconTextHolder extends MessageViewHolder {
        ImageView iconImage;
        TextView titleText;
        TextView contentText;
        TextView timeText;
        View contentView;

        public IconTextHolder(View view, int i) {
            super(view, i);
        }
    }

    public abstract class MessageViewHolder extends RecyclerView.ViewHolder {
        public ChatMessage message;
        public String messageId;
        protected View itemView;
        int position;
        int itemKind;
        protected ImageView identificationIcon;
        TextView userIdentificationText;
        protected ImageView selectIcon;
        /** The area around the select icon that takes taps in select mode (both names are used). */
        protected View selectArea;
        protected View selectLayout;

        /**
         * The int passed by subclasses is stored in the field named position.
         */
        public MessageViewHolder(final View itemView, int position) {
            super(itemView);
            this.itemView = itemView;
            // selectIcon may be null for layouts without the selection view.
            selectIcon = itemView.findViewById(ViewIds.iv_msg_select);
            selectArea = selectLayout = itemView.findViewById(ViewIds.rl_select);
            this.position = position;
            identificationIcon = itemView.findViewById(ViewIds.identification_icon);
            userIdentificationText = itemView.findViewById(ViewIds.user_identification);

            // The head layout is shown only for group chats. chatType is read once here, so a
            // holder keeps this visibility when it is recycled even if chatType changes later.
            View headLayout = itemView.findViewById(ViewIds.head_layout);
            if (headLayout != null) {
                if (!TextUtils.isEmpty(chatType)) {
                    if (chatType.equals("group")) {
                        headLayout.setVisibility(View.VISIBLE);
                    } else {
                        headLayout.setVisibility(View.GONE);
                    }
                } else {
                    headLayout.setVisibility(View.GONE);
                }
            }
            // Both identification views start hidden, but only when the layout has both of them.
            if (identificationIcon != null && userIdentificationText != null) {
                identificationIcon.setVisibility(View.GONE);
                userIdentificationText.setVisibility(View.GONE);
            }
        }

        @Override
        public String toString() {
            // The concrete holder class is appended so log lines, such as the payload logs above,
            // show which row type was bound.
            return super.toString() + ",class:" + this.getClass().getCanonicalName();
        }
    }
    class CallRecordViewHolder2 extends BaseMessageHolder {
        private TextView timeText;
        private ImageView iconImage;
        private TextView nicknameText;
        private View callView;
        private ImageView callIcon;
        private ImageView securityIcon;
        private TextView unreadHint;
        private ImageView attenIcon;
        private TextView callText;
        private TextView durationText;


        public CallRecordViewHolder2(View view, int i) {
            super(view, i);
        }
    }

    /*
     * The holders below are the ones the bind cases cast to. Each extends the holder its factory
     * fills, so the shared helpers still take it, and looks up the views its case reads.
     */
    class LeftTextHolder extends EmojiMessageHolder {
        private TextView nicknameText;
        private TextView contentText;
        private ImageView mimoIcon;
        private View bubbleView;
        private ImageView avatarImage;
        private ImageView shortSecurityIcon;
        private ImageView longSecurityIcon;
        private ImageView attentionIcon;
        private TextView shortTimeText;
        private TextView longTimeText;
        private ImageView botLoadingImage;

        LeftTextHolder(View v, int viewType) {
            super(v, viewType);
            nicknameText = v.findViewById(ViewIds.msg_nickname_txt);
            contentText = v.findViewById(ViewIds.btn_left_text);
            mimoIcon = v.findViewById(ViewIds.mimoTypeIV);
            bubbleView = v.findViewById(ViewIds.btn_left_text_long_click_id);
            avatarImage = v.findViewById(ViewIds.iv_icon);
            shortSecurityIcon = v.findViewById(ViewIds.security_img);
            longSecurityIcon = v.findViewById(ViewIds.security_img_bottom);
            attentionIcon = v.findViewById(ViewIds.atten_msg_img);
            shortTimeText = v.findViewById(ViewIds.btn_left_time_right);
            longTimeText = v.findViewById(ViewIds.btn_left_time_bottom);
            botLoadingImage = v.findViewById(ViewIds.waiting_img);
        }
    }

    class LeftImageHolder extends FileMessageHolder2 {
        private TextView nicknameText;
        private ImageView avatarImage;
        private ImageView imageView;
        private View imageCover;
        private TextView timeText;
        private ImageView securityIcon;
        private ImageView attentionIcon;
        private TextView readStatusView;

        LeftImageHolder(View v, int viewType) {
            super(v, viewType);
            nicknameText = v.findViewById(ViewIds.msg_nickname_image);
            avatarImage = v.findViewById(ViewIds.iv_icon);
            imageView = v.findViewById(ViewIds.iv_left_image_thumb);
            imageCover = v.findViewById(ViewIds.layout_left_image_bg);
            timeText = v.findViewById(ViewIds.btn_left_time);
            securityIcon = v.findViewById(ViewIds.security_img);
            attentionIcon = v.findViewById(ViewIds.atten_msg_img);
            readStatusView = v.findViewById(ViewIds.only_read_status);
        }
    }

    class LeftUnsupportedHolder extends LeftSimpleViewHolder {
        private TextView nicknameText;
        private TextView contentText;
        private ImageView avatarView;
        private ImageView securityIcon;
        private TextView timeText;

        LeftUnsupportedHolder(View v, int viewType) {
            super(v, viewType);
            nicknameText = v.findViewById(ViewIds.msg_nickname_txt);
            contentText = v.findViewById(ViewIds.btn_left_text);
            avatarView = v.findViewById(ViewIds.iv_icon);
            securityIcon = v.findViewById(ViewIds.security_img_bottom);
            timeText = v.findViewById(ViewIds.btn_left_time_bottom);
        }
    }

    class RightImageHolder extends ForwardHolder {
        private ImageView progressIcon;
        private ImageView errorIcon;
        private TextView statusText;
        private ImageView securityIcon;
        private ImageView attentionIcon;
        private TextView timeHintText;
        private ImageView imageView;
        private View coverImage;
        private ImageView avatarImage;
        private TextView timeText;
        private TextView readStatusView;

        RightImageHolder(View v, int viewType) {
            super(v, viewType);
            progressIcon = v.findViewById(ViewIds.sending_progress_img);
            errorIcon = v.findViewById(ViewIds.sent_failed_img);
            statusText = v.findViewById(ViewIds.receipts_txt);
            securityIcon = v.findViewById(ViewIds.security_img);
            attentionIcon = v.findViewById(ViewIds.atten_msg_img);
            timeHintText = v.findViewById(ViewIds.progress_txt);
            imageView = v.findViewById(ViewIds.iv_right_image_thumb);
            coverImage = v.findViewById(ViewIds.layout_right_image_bg);
            avatarImage = v.findViewById(ViewIds.iv_icon);
            timeText = v.findViewById(ViewIds.btn_right_time);
            readStatusView = v.findViewById(ViewIds.only_read_status);
        }
    }

    class RightAudioHolder extends ReadStatusHolder {
        private ImageView progressIcon;
        private ImageView errorIcon;
        private TextView statusText;
        private ImageView securityIcon;
        private ImageView attentionIcon;
        private View audioLayout;
        private ImageView avatarImage;
        private TextView timeText;
        private TextView durationText;

        RightAudioHolder(View v, int viewType) {
            super(v, viewType);
            progressIcon = v.findViewById(ViewIds.sending_progress_img);
            errorIcon = v.findViewById(ViewIds.sent_failed_img);
            statusText = v.findViewById(ViewIds.receipts_txt);
            securityIcon = v.findViewById(ViewIds.security_img);
            attentionIcon = v.findViewById(ViewIds.atten_msg_img);
            audioLayout = v.findViewById(ViewIds.rl_right_audio);
            avatarImage = v.findViewById(ViewIds.iv_icon);
            timeText = v.findViewById(ViewIds.btn_right_time);
            durationText = v.findViewById(ViewIds.btn_right_audio);
        }
    }

    class RightVideoHolder extends VideoMessageHolder {
        private ImageView progressIcon;
        private View loadingMask;
        private ImageView errorIcon;
        private TextView statusText;
        private ImageView securityIcon;
        private ImageView attentionIcon;
        private ImageView videoImage;
        private View bubbleView;
        private ImageView avatarImage;
        private TextView timeText;
        private TextView readStatusView;

        RightVideoHolder(View v, int viewType) {
            super(v, viewType);
            progressIcon = v.findViewById(ViewIds.sending_progress_img);
            loadingMask = v.findViewById(ViewIds.progress_txt);
            errorIcon = v.findViewById(ViewIds.sent_failed_img);
            statusText = v.findViewById(ViewIds.receipts_txt);
            securityIcon = v.findViewById(ViewIds.security_img);
            attentionIcon = v.findViewById(ViewIds.atten_msg_img);
            videoImage = v.findViewById(ViewIds.iv_right_video_thumb);
            bubbleView = v.findViewById(ViewIds.layout_right_video_bg);
            avatarImage = v.findViewById(ViewIds.iv_icon);
            timeText = v.findViewById(ViewIds.btn_right_time);
            readStatusView = v.findViewById(ViewIds.only_read_status);
        }
    }

    class RightFileHolder extends DownloadFileHolder {
        private ImageView progressIcon;
        private ImageView errorIcon;
        private TextView statusText;
        private ImageView securityIcon;
        private ImageView attentionIcon;
        private TextView fileNameText;
        private TextView fileSizeText;
        private ImageView fileIcon;
        private View bubbleLayout;
        private ImageView avatarImage;
        private TextView timeText;
        private TextView readStatusView;

        RightFileHolder(View v, int viewType) {
            super(v, viewType);
            progressIcon = v.findViewById(ViewIds.rightfile_sending_progress_img);
            errorIcon = v.findViewById(ViewIds.rightfile_sent_failed_img);
            statusText = v.findViewById(ViewIds.rightfile_receipts_txt);
            securityIcon = v.findViewById(ViewIds.rightfile_security_img);
            attentionIcon = v.findViewById(ViewIds.atten_msg_img);
            fileNameText = v.findViewById(ViewIds.right_filename);
            fileSizeText = v.findViewById(ViewIds.right_filesize);
            fileIcon = v.findViewById(ViewIds.right_file_icon);
            bubbleLayout = v.findViewById(ViewIds.btn_right_file);
            avatarImage = v.findViewById(ViewIds.iv_icon);
            timeText = v.findViewById(ViewIds.btn_right_time);
            readStatusView = v.findViewById(ViewIds.only_read_status);
        }
    }

    /** Sent burn-after-read and encrypted rows (cases 37 and 46). */
    class RightBurnHolder extends AudioHolder {
        private ImageView progressIcon;
        private TextView statusText;
        private ImageView errorIcon;
        private ImageView burnIcon;
        private TextView burnTitleText;
        private ImageView securityIcon;
        private ImageView attentionIcon;
        private View bubbleView;
        private ImageView avatarImage;
        private TextView timeText;

        RightBurnHolder(View v, int viewType) {
            super(v, viewType);
            progressIcon = v.findViewById(ViewIds.sending_progress_img);
            statusText = v.findViewById(ViewIds.receipts_txt);
            errorIcon = v.findViewById(ViewIds.sent_failed_img);
            burnIcon = v.findViewById(ViewIds.btn_right_burn);
            burnTitleText = v.findViewById(ViewIds.right_burn_title);
            securityIcon = v.findViewById(ViewIds.security_img);
            attentionIcon = v.findViewById(ViewIds.atten_msg_img);
            bubbleView = v.findViewById(ViewIds.new_burn_right_view);
            avatarImage = v.findViewById(ViewIds.iv_icon);
            timeText = v.findViewById(ViewIds.btn_right_time);
        }
    }

    class RightCallHolder extends ImagePairHolder {
        private ImageView avatarImage;
        private TextView callText;
        private ImageView callIcon;
        private ImageView securityIcon;
        private View callView;
        private TextView timeText;

        RightCallHolder(View v, int viewType) {
            super(v, viewType);
            avatarImage = v.findViewById(ViewIds.iv_icon);
            callText = v.findViewById(ViewIds.right_call_title);
            callIcon = v.findViewById(ViewIds.btn_right_call);
            securityIcon = v.findViewById(ViewIds.security_img);
            callView = v.findViewById(ViewIds.right_call_view);
            timeText = v.findViewById(ViewIds.btn_right_time);
        }
    }

    class RightUnsupportedHolder extends StickerMessageHolder {
        private TextView contentText;
        private ImageView avatarImage;
        private ImageView securityIcon;
        private TextView timeText;

        RightUnsupportedHolder(View v, int viewType) {
            super(v, viewType);
            contentText = v.findViewById(ViewIds.btn_right_text);
            avatarImage = v.findViewById(ViewIds.iv_icon);
            securityIcon = v.findViewById(ViewIds.security_img_bottom);
            timeText = v.findViewById(ViewIds.btn_right_time_bottom);
        }
    }

    /**
     * The burn icon and title of an encrypted or burn row. Anti-screenshot messages take the
     * no-shot look; the encrypted message types take the encrypted variants of both icons.
     */
    private void setBurnTypeIcon(ImageView burnIcon, String messageType, ChatMessage message) {
        boolean noShot = message.getAttachment() != null && message.getAttachment().getAntiShot() == 1;
        if ("burn_after_read".equals(message.getDestroy()) || !"encryption".equals(message.getSecurity())) {
            burnIcon.setImageResource(noShot ? DrawableRes.ic_noshot_message : DrawableRes.ic_burn_message);
        } else {
            burnIcon.setImageResource(noShot ? DrawableRes.ic_encrypted_noshot : DrawableRes.ic_encrypted_burn);
        }
    }

    /**
     * Lays the time row out against the image: as wide as the image (dimes[0], when positive)
     * and aligned to the image's side of the bubble. Rows with a bubble or a small image keep the
     * time under the image; otherwise it sits on the image's bottom edge.
     */
    private void setTimeLayoutParams(View time, int[] dimes, boolean isLeft, ImageView iv, boolean outside, boolean hasBubble) {
        ViewGroup.LayoutParams lp = time.getLayoutParams();
        if (dimes[0] > 0) {
            lp.width = dimes[0];
        }
        if (lp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lp;
            rlp.addRule(isLeft ? RelativeLayout.ALIGN_LEFT : RelativeLayout.ALIGN_RIGHT, iv.getId());
            if (outside || hasBubble) {
                rlp.removeRule(RelativeLayout.ALIGN_BOTTOM);
                rlp.addRule(RelativeLayout.BELOW, iv.getId());
            } else {
                rlp.removeRule(RelativeLayout.BELOW);
                rlp.addRule(RelativeLayout.ALIGN_BOTTOM, iv.getId());
            }
        }
        time.setLayoutParams(lp);
    }
}
