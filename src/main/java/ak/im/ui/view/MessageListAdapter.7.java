package ak.im.ui.view;

import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.modules.dlp.DLPManger;
import ak.im.sdk.manager.GlideImageManager;
import im.utils.Log;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import res.R;
import listener.MessageClickListener;
import helper.DisplayNameHelper;
import java.util.List;

/**
 * Adapter for the chat message list. Each newXxxHolder factory looks up one layout's child views,
 * stores them in its holder and tags the row view with that holder. group may be null, in which
 * case display names skip the group member lookup.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
    private List<ChatMessageItem> items;
    private Group group;
    private Context context;
    private RecyclerView recyclerView;
    /**
     * All click listeners start as null and stay null until they are assigned.
     */
    private MessageClickListener copyClickListener = null;
    private MessageClickListener fileClickListener = null;
    private MessageClickListener onAvatarClickListener = null;
    private MessageClickListener avatarClickListener2 = null;
    private MessageClickListener textClickListener = null;
    private MessageClickListener articleLayoutClickListener = null;
    private MessageClickListener articleListener = null;
    /**
     * audioPlayAnimDrawable is replaced on every getRightPlayAnimation call. The left and right
     * drawables are filled lazily once and then reused.
     */
    Drawable audioPlayAnimDrawable = null;
    Drawable leftAnimationDrawable = null;
    Drawable rightAnimationDrawable = null;

    /**
     * Selection mode shared by all rows. Change it through setMode so the list is rebound.
     */
    SelectMode currentMode = new SelectMode();

    class LinkMessageHolder extends BaseMessageHolder {
        private TextView titleText;   //图文的标题
        private TextView abstractText;   //图文的摘要
        private ImageView iconImage;     //头像图标
        private ImageView securityImage; //绿色机密的图标
        private ImageView articleImage;   //文章图片
        private TextView nicknameText;   //昵称
        private ImageView attenMsgImage;     //关注消息图标
        private TextView timestampText;   //时间戳
        private TextView appNameText;
        private ImageView appLogoImage;
        private View articleLayout;  //文章布局

        /**
         * Holds no lookups itself. newLinkMessageHolder fills its fields after construction.
         */
        public LinkMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class FileMessageHolder extends BaseMessageHolder {
        private ImageView iconImage;    //头像
        private ImageView thumbnailImage;   //视频缩略图
        private View bubble;    //整个视频的气泡
        private TextView nicknameText;    //昵称
        private ImageView attenImage;   //关注图片
        private ImageView securityImage;    //安全标签
        private TextView timeText;      //时间
        private ImageView unreadIcon;   //未读消息小红点
        private TextView readStatusText;    //只读标语

        public FileMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * 发出的语音消息
     */
    class ReadStatusHolder extends BaseMessageHolder {
        private ImageView attenIcon;        //关注图标
        private ImageView statusIcon;   //发送失败图标
        private ImageView unreadIcon;   //发送中图标
        private ImageView securityIcon; //安全图标
        private ImageView icon;     //头像图像
        private TextView audioButton;   //音频按钮
        private RelativeLayout audioLayout;     //音频布局
        private TextView durationText;      //时间
        private TextView timeText;  //回执文字

        /**
         * The constructor is private, so these holders are built only from inside this adapter,
         * through newRightAudioHolder.
         */
        private ReadStatusHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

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
        private ImageView sendingProgressImage;  //发送中
        private ImageView sentFailedImage;   //发送失败
        private TextView timeText;      //时间label

        /**
         * The constructor is private, so these holders are built only from inside this adapter,
         * through the burn holder factories.
         */
        private AudioHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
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
    }

    class LeftSimpleViewHolder extends MessageViewHolder {
        private ImageView icon;     //头像图标
        private TextView nickname;  //昵称
        private TextView messageText; //消息文字
        private TextView timeText;  //时间
        private ImageView securityIcon; //安全图标

        public LeftSimpleViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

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
    }

    class EmojiMessageHolder extends BaseMessageHolder {
        private TextView nicknameText;   //昵称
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

    }

    class DocumentViewHolder extends BaseMessageHolder {
        private View reviewView;  //投票卡片布局
        private ImageView attenImage;   //关注消息图片
        private TextView reviewSubject, reviewOp1, reviewOp2;
        private TextView nicknameText;   //昵称
        private ImageView securityImage; //安全图标
        private ImageView iconImage;     //头像图标
        private TextView timestampText;   //时间戳

        public DocumentViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

    }

    private LinkMessageHolder newLinkMessageHolder(View view, int viewType) {

        LinkMessageHolder holder = new LinkMessageHolder(view, viewType);

        holder.contentView = view.findViewById(R.id.ref_head);
        holder.avatarView = view.findViewById(R.id.reply_pic);
        holder.nameView = view.findViewById(R.id.reply_name);
        holder.expandableText = view.findViewById(R.id.et_expandable_text);
        holder.iconImage = view.findViewById(R.id.iv_icon);
        holder.securityImage = view.findViewById(R.id.security_img);
        holder.attenMsgImage = view.findViewById(R.id.atten_msg_img);
        holder.articleImage = view.findViewById(R.id.iv_single_article_img);
        holder.nicknameText = view.findViewById(R.id.msg_nickname_txt);
        holder.titleText = view.findViewById(R.id.tv_title);
        holder.abstractText = view.findViewById(R.id.tv_abstract);
        holder.timestampText = view.findViewById(R.id.timestamp_txt);
        holder.appNameText = view.findViewById(R.id.tv_app_name);
        holder.appLogoImage = view.findViewById(R.id.iv_app_logo);
        holder.articleLayout = view.findViewById(R.id.single_article_layout);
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
            if (item.getValue() instanceof ChatMessage && uniqueId.equals(((ChatMessage) (item.getValue())).getUniqueId())) {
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

        EmojiMessageHolder holder = new EmojiMessageHolder(view, vt);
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

        LeftSimpleViewHolder holder = new LeftSimpleViewHolder(view, viewType);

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
        holder.bubble = view.findViewById(R.id.layout_left_video_bg);
        holder.nicknameText = view.findViewById(R.id.msg_nickname_video);
        holder.iconImage = view.findViewById(R.id.iv_icon);
        holder.thumbnailImage = view.findViewById(R.id.iv_left_video_thumb);
        holder.securityImage = view.findViewById(R.id.security_img);
        holder.attenImage = view.findViewById(R.id.atten_msg_img);
        holder.timeText = view.findViewById(R.id.btn_left_time);
        holder.unreadIcon = view.findViewById(R.id.unread_videomsg_img);
        holder.readStatusText = view.findViewById(R.id.only_read_status);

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
        holder.attenImage = view.findViewById(R.id.atten_msg_img);
        holder.nicknameText = view.findViewById(R.id.msg_nickname_txt);
        holder.reviewSubject = view.findViewById(R.id.tv_vote_subject);
        holder.reviewOp1 = view.findViewById(R.id.tv_vote_op1);
        holder.reviewOp2 = view.findViewById(R.id.tv_vote_op2);
        holder.timestampText = view.findViewById(R.id.timestamp_txt);
        holder.reviewView = view.findViewById(R.id.card_view);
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
        ReadStatusHolder holder = new ReadStatusHolder(view, viewType);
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
        AudioHolder holder = new AudioHolder(view, viewType);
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
        ImagePairHolder holder = new ImagePairHolder(view, viewType);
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
        AudioHolder holder = new AudioHolder(view, viewType);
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

}
