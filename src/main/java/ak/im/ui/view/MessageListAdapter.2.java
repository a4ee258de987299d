package ak.im.ui.view;
import ak.im.module.AKSessionBean;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import ak.im.modules.dlp.DLPManger;
import ak.im.modules.redpacket.RedPacketMessageBody;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import im.utils.AkeyChatUtils;
import im.utils.Log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import api.BaseObserver;
import api.WealedgerApiProvider;
import listener.MessageClickListener;
import app.ids.DrawableRes;
import app.ids.StringRes;
import app.ids.ViewIds;
import rx.RxSchedulers;
import wealedger.RedPacketTheme;
import wealedger.RedPacketThemeResponse;
import wealedger.RedPacketThemeStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * 消息列表适配器
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
  private HashMap<String, ChatMessage> messageMap;
  private SparseArray<String> deleteProhibitedIds;
  private View.OnLongClickListener itemLongClickListener = null;
  private boolean loadImageWhenListInIdle = false;
  private View.OnLongClickListener avatarLongClickListener = null;
  private MessageClickListener clickListener = null;
  private MessageClickListener onAvatarClickListener = null;
  private MessageClickListener textClickListener = null;
  private MessageClickListener articleLayoutClickListener = null;
  private MessageClickListener selectClickListener = null;
  private MessageClickListener articleClickListener = null;
  private MessageClickListener documentClickListener = null;
  private View.OnLongClickListener avatarClickListener = null;
  private MessageClickListener leftClickListener = null;
  private ArrayList<LoadingDotsDrawable> botCardDrawables = new ArrayList<>();
  Drawable leftAnimationDrawable = null;
  private Context context;
  private Group group;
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

    public MediaViewHolder(View view, int type) {
      super(view, type);
    }
  }

  class DocumentViewHolder extends BaseMessageHolder {
    private ImageView iconImage;
    private TextView nicknameText;
    private ImageView attachmentImage;
    private TextView timestampText;
    private TextView titleText;
    private TextView contentText;
    private TextView sourceText;
    private ImageView securityImage;
    private View contentLayout;

    public DocumentViewHolder(View view, int type) {
      super(view, type);
    }
  }

  class LinkMessageHolder extends BaseMessageHolder {
    private ImageView iconImage;
    private TextView nicknameText;
    private ImageView attenImage;
    private ImageView articleImage;
    private TextView timestampText;
    private TextView titleText;
    private TextView sourceText;
    private ImageView previewImage;
    private TextView abstractText;
    private ImageView securityImage;
    private View linkLayout;

    public LinkMessageHolder(View view, int type) {
      super(view, type);
    }
  }

  class FileMessageHolder extends BaseMessageHolder {
    private View contentLayout;
    private TextView fileNameText;
    private ImageView fileIcon;
    private ImageView sendingProgressImage;
    private ImageView securityImage;
    private TextView fileSizeText;
    private TextView timeText;
    private ImageView attenImage;
    private ImageView readStatusImage;

    public FileMessageHolder(View view, int type) {
      super(view, type);
    }
  }

  class LeftSimpleViewHolder extends MessageViewHolder {
    private TextView messageText;
    private ImageView icon;
    private ImageView securityIcon;
    private TextView timeText;
    private TextView nickname;

    public LeftSimpleViewHolder(View view, int type) {
      super(view, type);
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

    public ArticleMessageHolder(View view, int type) {
      super(view, type);
    }
  }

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

    public ContactMessageHolder(View view, int type) {
      super(view, type);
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

    public GroupCardHolder(View view, int type) {
      super(view, type);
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

    public CallMessageHolder(View view, int type) {
      super(view, type);
    }
  }

  class ImageMessageHolder extends MessageViewHolder {
    ImageView imageView;
    TextView timeText;
    TextView nameText;
    TextView captionText;
    View bubbleView;

    public ImageMessageHolder(View view, int type) {
      super(view, type);
    }
  }

  /**
   * Shared reference header views: contentView is the header, avatarView its thumbnail, nameView
   * the quoted sender and expandableText the quoted summary. Every holder passed to bindReference
   * must fill all four, as the create methods here do.
   */
  class BaseMessageHolder extends MessageViewHolder {
    protected View contentView;
    protected ImageView avatarView;
    protected TextView nameView;
    protected ExpandableTextView expandableText;

    public BaseMessageHolder(View view, int type) {
      super(view, type);
    }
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
    cv.avatarView5 = view.findViewById(ViewIds.iv_icon);
    cv.packetCoverView = view.findViewById(ViewIds.iv_receive_red_package_bg);
    cv.packetBackgroundView = view.findViewById(ViewIds.iv_receive_red_package_foreground);
    cv.packetTitleText = view.findViewById(ViewIds.tv_red_package_title);
    cv.contentView = view.findViewById(ViewIds.ref_head);
    cv.avatarView = view.findViewById(ViewIds.reply_pic);
    cv.nameView = view.findViewById(ViewIds.reply_name);
    cv.expandableText = view.findViewById(ViewIds.et_expandable_text);
    cv.avatarView5 = view.findViewById(ViewIds.iv_icon);
    cv.titleText = view.findViewById(ViewIds.receipts_txt);
    cv.securityIcon = view.findViewById(ViewIds.sent_failed_img);
    cv.attentionIcon = view.findViewById(ViewIds.sending_progress_img);
    cv.avatarFrame = view.findViewById(ViewIds.security_img);
    cv.contentView2 = view.findViewById(ViewIds.ll_red_package);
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
      // The reference long-press handler is the one stored in avatarClickListener; with none set,
      // the tag and listener are not touched.
      if (avatarClickListener != null) {
        holder.contentView.setTag(msg);
        holder.contentView.setOnLongClickListener(avatarClickListener);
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
    showNickname(msg, user, holder.nicknameText);
    bindStatusIcons(msg, holder.attenImage, holder.securityImage);
    bindReviewOptions(msg, holder.reviewSubject, holder.reviewOp1, holder.reviewOp2);
    // The avatar flag is true only when the adapter runs inside ChatActivity or
    // NewUnStableChatActivity.
    displayAvatar(holder.iconImage, user, NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context), holder);
    // The timestamp must be a decimal millisecond string; anything else throws
    // NumberFormatException from Long.parseLong during binding.
    holder.timestampText.setText(im.utils.TimeUtils.getHM(Long.parseLong(msg.getTimestamp())));
    // The message is tagged on the bubble before listeners are attached, so the click and
    // long-press handlers can read it from the view.
    holder.reviewView.setTag(msg);
    if (isSelectMode()) {
      // In select mode bindSelectMode takes over the bubble and avatar, and none of the normal
      // listeners are attached.
      bindSelectMode(holder.reviewView, holder.iconImage);
    } else {
      if (itemLongClickListener != null) {
        holder.reviewView.setOnLongClickListener(itemLongClickListener);
      }
      if (leftClickListener != null) {
        holder.reviewView.setOnClickListener(leftClickListener);
        // The same MessageClickListener serves as both click and touch listener, so it receives
        // raw touches as well as clicks on the bubble.
        holder.reviewView.setOnTouchListener(leftClickListener);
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
    showNickname(msg, user, holder.nicknameText);
    // Tagged before the select-mode branch so both modes can read the message from the link
    // layout.
    holder.linkLayout.setTag(msg);
    bindStatusIcons(msg, holder.attenImage, holder.securityImage);
    // Fills title, image, abstract, source and preview from the message in a single call; the
    // sender and status icons are bound separately just above.
    bindLink(msg, holder.titleText, holder.articleImage, holder.abstractText, holder.sourceText, holder.previewImage);
    displayAvatar(holder.iconImage, user, NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context), holder);
    holder.timestampText.setText(im.utils.TimeUtils.getHM(Long.parseLong(msg.getTimestamp())));
    if (isSelectMode()) {
      bindSelectMode(holder.linkLayout, holder.iconImage);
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
    showNickname(msg, user, holder.nicknameText);
    bindStatusIcons(msg, holder.attachmentImage, holder.securityImage);
    // Document title, content and source come from the message; the attachment image slot carries
    // the attention icon via bindStatusIcons.
    bindDocument(msg, holder.titleText, holder.contentText, holder.sourceText);
    displayAvatar(holder.iconImage, user, NewUnStableChatActivity.class.isInstance(context) || ChatActivity.class.isInstance(context), holder);
    holder.timestampText.setText(im.utils.TimeUtils.getHM(Long.parseLong(msg.getTimestamp())));
    holder.contentLayout.setTag(msg);
    if (isSelectMode()) {
      bindSelectMode(holder.contentLayout, holder.iconImage);
    } else {
      if (itemLongClickListener != null) {
        holder.contentLayout.setOnLongClickListener(itemLongClickListener);
      }
      if (articleLayoutClickListener != null) {
        holder.contentLayout.setOnClickListener(documentClickListener);
        holder.contentLayout.setOnTouchListener(documentClickListener);
      }
      if (avatarLongClickListener != null) {
        holder.iconImage.setOnLongClickListener(avatarLongClickListener);
      }
    }
  }
}
