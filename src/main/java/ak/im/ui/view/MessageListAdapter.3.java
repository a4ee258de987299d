package ak.im.ui.view;

import ak.im.module.AKBot;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.User;
import ak.im.modules.redpacket.RedPacketMessageBody;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.ui.activity.NewUnStableChatActivity;
import im.utils.ConvertUtils;
import im.utils.DateUtils;
import im.utils.Log;
import im.utils.StringUtils;
import app.ids.AppContextHolder;
import app.ids.ColorRes;
import app.ids.DimenRes;
import app.ids.DrawableRes;
import app.ids.ViewIds;
import c2.f_2;
import h1.c_2;
import listener.MessageClickListener;
import resource.a_2;
import theme.RedPacketTheme;
import theme.RedPacketThemeManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import java.util.HashMap;
import java.util.List;

/**
 * RecyclerView adapter for chat rows. Each holder type looks its views up once when created, and
 * the bind methods refill them for every message.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
    private HashMap<String, ChatMessage> messageMap;

    private final int bubbleMarginPx;

    private final int avatarSizePx;

    private Context context;
    private View.OnLongClickListener itemLongClickListener = null;

    // message item 上各组件的点击事件
    private MessageClickListener avatarClickListener2 = null;
    private MessageClickListener textClickListener = null;
    private MessageClickListener articleLayoutClickListener = null;
    private MessageClickListener articleClickListener2 = null;
    private MessageClickListener redPacketClickListener = null;




    Drawable audioPlayAnimDrawable = null;

    Drawable leftAnimationDrawable = null;
    Drawable failedDrawable = null;

    Drawable rightAnimationDrawable = null;

    HashMap<String, Integer> emojiSizes = new HashMap<>();








    /**
     * Holder for the review card built by createReviewHolder.
     */
    class LeftMessageViewHolder extends BaseMessageHolder {
        private TextView contentText;

        private ImageView securityIcon;

        private ImageView sentFailedImage;

        private ImageView previewView;

        private ImageView avatarView2;

        private TextView reviewSubjectText;

        private TextView reviewOp1Text;

        private TextView descriptionText;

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

        private ImageView avatarView4;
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

        private ImageView avatarView3;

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

        private ImageView avatar;

        private ImageView securityIcon;

        private ImageView sendingProgressImage;

        private ImageView fileIcon;

        private ImageView attenIcon;

        private TextView receiptText;

        private TextView abstractText;

        private TextView timeText;

        private ImageView attenMsgImage;

        private View bubbleView;

        public RightTextHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * Holder used by bindRedPacketHolder.
     */
    class GroupCardHolder extends BaseMessageHolder {
        private TextView receiptsText;

        private ImageView sentFailedImage;

        private ImageView sendingProgressImage;

        private View contentLayout;

        private ImageView avatarImage;

        private RelativeLayout packetLayout;

        private ImageView packetIconImage;

        private TextView packetTitleText;

        private ImageView securityImage;

        private ImageView packetBgImage;

        public GroupCardHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * Holder used by bindArticleHolder.
     */
    class ArticleMessageHolder extends BaseMessageHolder {
        private TextView timestampText;

        private TextView receiptsText;

        private ImageView sentFailedImage;

        private ImageView sendingProgressImage;

        private View contentLayout;

        private ImageView iconView;

        private TextView titleText;

        private TextView urlText;

        private TextView contentUrlText;

        private ImageView articleImage;

        private ImageView securityImage;

        private TextView descriptionText;

        private ImageView attachmentImage;

        public ArticleMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    /**
     * Holder used by bindCallMessage.
     */
    class CallMessageHolder extends BaseMessageHolder {
        private TextView receiptsText;

        private ImageView sentFailedImage;

        private ImageView sendingProgressImage;

        private TextView titleText;

        private ImageView securityImage;

        private TextView abstractText;

        private TextView contentUrlText;

        private ImageView articleImage;

        private View articleLayout;

        private TextView timestampText;

        private ImageView iconView;

        private ImageView attenMsgImage;

        public CallMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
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
        holder.avatarView2 = view.findViewById(ViewIds.iv_icon);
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

                f_2 imageOptions = new f_2();
                imageOptions.diskCacheStrategy(a_2.c);
                imageOptions.error(ColorRes.image_loading);
                imageOptions.placeholder(ColorRes.image_loading);

                c_2.with(AppContextHolder.get()).load(attachment.getArticleTitleImg()).apply(imageOptions).into(articleImage);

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
        holder.avatarView3 = view.findViewById(ViewIds.iv_icon);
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
        holder.avatarView4 = view.findViewById(ViewIds.iv_icon);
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
    private RightTextHolder createSingleArticleHolder2(View view,int viewType){
        RightTextHolder holder = new RightTextHolder(view, viewType);
        holder.contentView = view.findViewById(ViewIds.ref_head);
        holder.avatarView = view.findViewById(ViewIds.reply_pic);
        holder.nameView = view.findViewById(ViewIds.reply_name);
        holder.expandableText = view.findViewById(ViewIds.et_expandable_text);
        holder.avatar = view.findViewById(ViewIds.iv_icon);
        holder.messageText = view.findViewById(ViewIds.receipts_txt);
        holder.securityIcon = view.findViewById(ViewIds.sent_failed_img);
        holder.sendingProgressImage = view.findViewById(ViewIds.sending_progress_img);
        holder.fileIcon = view.findViewById(ViewIds.security_img);
        holder.attenIcon = view.findViewById(ViewIds.iv_single_article_img);
        holder.attenMsgImage = view.findViewById(ViewIds.atten_msg_img);
        holder.receiptText = view.findViewById(ViewIds.tv_title);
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
            if (avatarClickListener2 != null) {
                holder.sentFailedImage.setOnClickListener(avatarClickListener2);
                holder.sentFailedImage.setOnTouchListener(avatarClickListener2);
            }

            if (itemLongClickListener != null) {
                holder.articleLayout.setOnLongClickListener(itemLongClickListener);
            }

            if (articleLayoutClickListener != null) {
                holder.articleLayout.setOnClickListener(articleLayoutClickListener);
                holder.articleLayout.setOnTouchListener(articleLayoutClickListener);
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
                    RedPacketThemeManager.getRedPackageThemeList();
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
            if (avatarClickListener2 != null) {
                holder.sentFailedImage.setOnClickListener(avatarClickListener2);
                holder.sentFailedImage.setOnTouchListener(avatarClickListener2);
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
    }

}
