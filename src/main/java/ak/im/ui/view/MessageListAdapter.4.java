package ak.im.ui.view;

import ak.im.module.AKSessionBean;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IMMessage;
import ak.im.module.ThumbLoadFailed;
import ak.im.module.User;
import ak.im.modules.dlp.DLPManger;
import ak.im.modules.redpacket.RedPacketMessageBody;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import im.utils.ExpressionUtils;
import im.utils.Log;
import im.utils.StringUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import app.event.ImageScaleRequest;
import listener.MessageClickListener;
import model.RedPacketTheme;
import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.StringRes;
import util.ByteArrayReverser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {

//------------------------------------------------------------类变量

    private Context context;
    private Group group;//群聊天室


    private View.OnLongClickListener itemLongClickListener = null;                     //每个item长按监听器
    private View.OnLongClickListener avatarLongClickListener = null;                   //头像长按监听器
    private MessageClickListener leftAvatarClickListener = null;
    private MessageClickListener avatarClickListener2 = null;                   //发送失败按钮监听器
    private MessageClickListener textClickListener = null;                      //文字气泡单击监听器
    private MessageClickListener selectClickListener = null;                    //多选模式下的item点击监听
    private MessageClickListener burnClickListener = null;
    private MessageClickListener articleClickListener = null;
    private View.OnLongClickListener avatarClickListener = null;
    private MessageClickListener leftClickListener = null;                          //左侧item单击监听器
    private MessageClickListener redPacketClickListener = null;                 //红包监听器
    Drawable leftAnimationDrawable = null;

    private HashMap<String, ThumbLoadFailed> thumbLoadFailures = new HashMap<>();

    MessageListAdapter.SelectMode currentMode = new MessageListAdapter.SelectMode();
    public int pendingCount=0;

    private Set<String> selectedIds = new HashSet<>();      //选择的消息Ids

    /**
     * Holder for the red packet row; its views are filled by bindRedPacket.
     */
    class ContactMessageHolder extends BaseMessageHolder {

        private View contentView2;
        private TextView titleText;
        private ImageView securityIcon;
        private ImageView attentionIcon;
        private ImageView avatarFrame;
        private ImageView avatarView5;
        private ImageView packetCoverView;
        private ImageView packetBackgroundView;
        private TextView packetTitleText;
        private TextView packetSubtitleText;
        private RelativeLayout bubbleLayout;

        public ContactMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }



    class LeftMessageViewHolder extends BaseMessageHolder {

        private ImageView previewView;
        private TextView contentText;
        private ImageView sentFailedImage;
        private TextView timeText;
        private ImageView avatarView2;
        private ImageView securityIcon;
        private ImageView attenMsgImage;
        private View bubbleView;
        private TextView reviewSubjectText, reviewOp1Text, descriptionText;


        public LeftMessageViewHolder(View itemView, int viewType) {

            super(itemView, viewType);
        }
    }

    class ArticleViewHolder extends BaseMessageHolder {

        private ImageView previewView;
        private TextView contentText;
        private ImageView sentFailedImage;

        private TextView timeText;
        private TextView titleText;
        private TextView abstractText;
        private TextView sourceText;
        private ImageView avatarView4;
        private ImageView attenMsgImage;
        private ImageView securityIcon;
        private View bubbleView;


        public ArticleViewHolder(View itemView, int viewType) {

            super(itemView, viewType);
        }

    }

    class AppArticleViewHolder extends BaseMessageHolder {

        private View bubbleView;

        private ImageView previewView;
        private TextView contentText;
        private TextView shareTitleText;
        private ImageView shareLogoView;
        private TextView timeText;
        private TextView abstractText;
        private TextView appNameText;
        private ImageView appLogoImage;
        private ImageView avatarView3;
        private ImageView sentFailedImage;
        private ImageView securityIcon;
        private ImageView attenMsgImage;

        public AppArticleViewHolder(View itemView,int viewType) {
            super(itemView, viewType);

        }

    }

    /**
     * 基本消息holder
     */
    class BaseMessageHolder extends MessageViewHolder {

        /**
         * These four views form the reply preview filled by bindReplyView: sender name, quoted
         * text, the whole reply area and its thumbnail.
         */
        protected TextView nameView;
        protected ExpandableTextView expandableText;
        protected View contentView;
        protected ImageView avatarView;

        public BaseMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }

    }

    private SparseArray<String> deleteProhibitedIds;
    private SparseArray<String> groupReceiptTexts;
    private HashMap<String, ChatMessage> messageMap;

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
                        AKSessionBean session = (AKSessionBean) SessionManager.getInstance().getFeedbackSessionMap().get(feedbackId);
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
            // The long-click listener held in avatarClickListener is attached to the reply area
            // only when it is set.
            if (avatarClickListener != null) {
                baseHolder.contentView.setTag(chatMessage);
                baseHolder.contentView.setOnLongClickListener(avatarClickListener);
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
        bindAvatar(holder.avatarView2,user,NewUnStableChatActivity.class.isInstance(context),holder);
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
            if (avatarClickListener2 != null) {
                holder.sentFailedImage.setOnClickListener(avatarClickListener2);
                // One listener object handles both click and touch on the failed-send icon; the
                // same pairing is used for the bubble and the text.
                holder.sentFailedImage.setOnTouchListener(avatarClickListener2);
            }
            if (itemLongClickListener != null) holder.bubbleView.setOnLongClickListener(itemLongClickListener);
            if (leftClickListener != null) {
                holder.bubbleView.setOnClickListener(leftClickListener);
                holder.bubbleView.setOnTouchListener(leftClickListener);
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
        bindAvatar(holder.avatarView3,user,NewUnStableChatActivity.class.isInstance(context),holder);
        bindShareInfo(chatMessage, holder.shareTitleText, holder.shareLogoView, holder.abstractText, holder.appNameText,holder.appLogoImage);
        holder.timeText.setText(DateUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));

        holder.contentText.setTag(chatMessage);
        holder.sentFailedImage.setTag(chatMessage);
        holder.bubbleView.setTag(chatMessage);

        if (isSelectMode()) {
            clearAllListeners(holder.bubbleView, holder.contentText, holder.sentFailedImage);
        } else {
            if (avatarClickListener2 != null) {
                holder.sentFailedImage.setOnClickListener(avatarClickListener2);
                holder.sentFailedImage.setOnTouchListener(avatarClickListener2);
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
        bindAvatar(holder.avatarView4,user,NewUnStableChatActivity.class.isInstance(context),holder);
        updateVoteOptions(chatMessage, holder.titleText, holder.abstractText, holder.sourceText);
        holder.timeText.setText(DateUtils.getHM(Long.parseLong(chatMessage.getTimestamp())));

        holder.contentText.setTag(chatMessage);
        holder.sentFailedImage.setTag(chatMessage);
        holder.bubbleView.setTag(chatMessage);

        if (isSelectMode()) {
            clearAllListeners(holder.bubbleView, holder.contentText, holder.sentFailedImage);
        } else {
            if (avatarClickListener2 != null) {
                holder.sentFailedImage.setOnClickListener(avatarClickListener2);
                holder.sentFailedImage.setOnTouchListener(avatarClickListener2);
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

    private void bindRedPacket(ChatMessage chatMessage,ContactMessageHolder holder,String current5,String current6,User sender,RedPacketMessageBody redPacketMessageBody,List<RedPacketTheme>themes){
        // Picks the theme whose numeric id, as text, equals the body's theme id. If several match,
        // the last one wins. If none match, the current5 and current6 passed in are used
        // unchanged.
        for(RedPacketTheme theme:themes){
            if(TextUtils.equals(""+theme.getId(),redPacketMessageBody.getThemeid())){
                // Statuses "aparted" and "expried" (compared as spelled) use the X6/X7 images;
                // every other status uses X4/X5.
                if("aparted".equals(redPacketMessageBody.getStatus())|| "expried".equals(redPacketMessageBody.getStatus())){
                    current5=theme.getUrl().getX6();current6=theme.getUrl().getX7();
                }else{
                    current5=theme.getUrl().getX4();current6=theme.getUrl().getX5();
                }
            }
        }
        GlideImageManager.getInstance().displayImage(current5, DrawableRes.ic_default_red_packet_message, holder.packetCoverView);
        GlideImageManager.getInstance().displayImage(current6, -1, holder.packetBackgroundView);
        bindAvatar(holder.avatarView5, sender, NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context), holder);

        holder.packetCoverView.setTag(chatMessage);
        holder.contentView2.setTag(chatMessage);
        holder.itemView.setTag(chatMessage);

        // In select mode the row and avatar lose their click listeners, so the packet cannot be
        // opened while selecting.
        if (isSelectMode()) {
            clearClickListeners(holder.itemView, holder.avatarView5);
        } else {
            if (itemLongClickListener != null) {
                holder.contentView2.setOnLongClickListener(itemLongClickListener);
                holder.packetCoverView.setOnLongClickListener(itemLongClickListener);
            }
            // The same listener takes click and touch on the content, the cover and the whole row,
            // so a tap on any of them reaches it.
            if (redPacketClickListener != null) {
                holder.contentView2.setOnClickListener(redPacketClickListener);
                holder.contentView2.setOnTouchListener(redPacketClickListener);
                holder.packetCoverView.setOnClickListener(redPacketClickListener);
                holder.packetCoverView.setOnTouchListener(redPacketClickListener);
                holder.itemView.setOnClickListener(redPacketClickListener);
                holder.itemView.setOnTouchListener(redPacketClickListener);
            }
            if (avatarLongClickListener != null) holder.avatarView5.setOnLongClickListener(avatarLongClickListener);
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


}
