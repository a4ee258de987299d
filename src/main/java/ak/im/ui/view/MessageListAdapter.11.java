package ak.im.ui.view;

import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.DownloadInfo;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import im.utils.DateUtils;
import im.utils.Log;
import im.utils.StringUtils;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import io.github.rockerhieu.emojicon.EmojiconTextView;
import java.util.List;
import listener.MessageClickListener;
import presenter.BasePresenter;
import app.ids.StringRes;
import app.ids.ViewIds;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
    private View.OnLongClickListener itemLongClickListener = null;
    private View.OnLongClickListener avatarLongClickListener = null;
    private MessageClickListener clickListener = null;
    private MessageClickListener burnClickListener = null;

    private String chatType;
    private Group group;
    private List<ChatMessageItem> items;
    private Context context;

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
                        ((ChatMessage) items.get(position).getValue()).getAttachment().setSrcUri(downloadItem.srcPath);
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

    /**
     * Payload that carries only the new selection flag for a row.
     */
    public static class SelectPayload {
        boolean selected;
    }

    /**
     * Holds an int mode that starts at 0. This class sets no other range on it.
     */
    public static class SelectMode{
        private int mode = 0;

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }
    }

    class NoteHolder extends MessageViewHolder {
        private TextView noteText;

        private NoteHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ImagePairHolder extends BaseMessageHolder {
        private View contentView;

        private ImageView leftImage;
        private ImageView rightImage;
        private TextView timeText;
        private TextView titleText;
        private ImageView iconImage;

        public ImagePairHolder(View view, int i) {
            super(view, i);
        }
    }

    class ContactMessageHolder extends BaseMessageHolder {
        private View contentView2;

        private RelativeLayout bubbleLayout;
        private TextView titleText;
        private ImageView avatarView5;
        private ImageView avatarFrame;
        private TextView packetTitleText;
        private TextView packetSubtitleText;
        private ImageView packetCoverView;
        private ImageView packetBackgroundView;
        private ImageView securityIcon;
        private ImageView attentionIcon;

        public ContactMessageHolder(View view, int i) {
            super(view, i);
        }
    }

    class GroupCardHolder extends BaseMessageHolder {
        private View contentLayout;

        private ImageView sentFailedImage;
        private ImageView avatarImage;
        private TextView receiptsText;
        private TextView packetTitleText;
        private ImageView packetIconImage;
        private ImageView packetBgImage;
        private RelativeLayout packetLayout;
        private ImageView securityImage;
        private ImageView sendingProgressImage;

        public GroupCardHolder(View view, int i) {
            super(view, i);
        }
    }

    class CallMessageHolder extends BaseMessageHolder {
        private View contentLayout;
        private TextView timestampText;
        private TextView titleText;
        private TextView abstractText;
        private ImageView articleImage;
        private TextView receiptsText;
        private TextView contentUrlText;
        private ImageView iconView;
        private ImageView sentFailedImage;
        private ImageView securityImage;
        private ImageView sendingProgressImage;
        private ImageView attenMsgImage;

        public CallMessageHolder(View view, int i) {
            super(view, i);
        }
    }

    class DownloadFileHolder extends BaseBubbleHolder {
        private ImageView rightIcon;
        private LinearLayout contentLayout;
        private ImageView rightImage;
        private ImageView bodyImage;
        private ImageView iconImage;
        private ImageView avatarImage;
        private TextView titleText;
        private TextView sizeText;
        private TextView hintText;
        private TextView callTitle;
        private TextView durationText;
        private ImageView coverImage;


        private DownloadFileHolder(View view, int i) {
            super(view, i);
        }
    }

    class VideoMessageHolder extends BaseMessageHolder {
        private View bubbleView;    //视频气泡
        private ImageView iconImage;    //视频缩略图
        private TextView durationLabel;     //视频持续时间
        private ImageView playIcon;     //播放按钮
        private ImageView securityImage; //消息安全模式
        private ImageView avatarImage;  //用户头像
        private TextView progressText;  //发送进度
        private ImageView attenImage;   //阅读标签
        private TextView timeText;          //时间
        private ImageView avatarImage2;
        private TextView nameText;


        private VideoMessageHolder(View view, int i) {
            super(view, i);
        }
    }

    class ReadStatusHolder extends BaseMessageHolder {
        private ImageView sentFailedImage;   //发送失败图标
        private ImageView statusIcon; //阅读状态
        private ImageView securityIcon;   //安全模式
        private ImageView attenIcon;      //重要消息标记
        private TextView timeText;          //时间
        private TextView durationText;      //语音文件时长
        private RelativeLayout audioLayout;     //语音气泡
        private ImageView unreadIcon;       //未读标签
        private TextView audioButton;       //语音播放


        private ReadStatusHolder(View view, int i) {
            super(view, i);
        }
    }


    /**
     * Payload that carries the play state of an audio row. It also hides the unread marker on
     * received audio rows.
     */
    public static class ClickAudioPayload {
        boolean playing;
    }

    class AudioHolder extends MessageViewHolder {
        private ImageView iconImage;            //用户头像
        private ImageView sentFailedImage;      //发送失败图标
        private ImageView securityIcon;         //安全模式
        private ImageView attenIcon;            //阅读标记
        private ImageView statusIcon;           //阅读状态
        private TextView timeText;               //时间戳
        private TextView durationText;          //语音预览的文件时长
        private ImageView audioButton;          //播放控制按钮
        private LinearLayout audioLayout;       //语音气泡的容器
        private TextView nicknameText;


        private AudioHolder(View view, int i) {
            super(view, i);
        }

    }

    class AudioViewHolder extends BaseMessageHolder {
        private TextView nicknameAudio;
        private ImageView icon;
        private TextView timeText;
        private RelativeLayout audioLayout;
        private ImageView unreadIcon;
        private TextView audioButton;
        private ImageView securityIcon;
        private ImageView attenIcon;


        public AudioViewHolder(View view, int i) {
            super(view, i);
        }
    }

    class ForwardHolder extends BaseMessageHolder {
        private View bubbleView;
        private ImageView iconImage;
        private TextView captionText;
        private TextView timeText;
        private ImageView playIcon;
        private ImageView attenImage;
        private TextView fileNameText;
        private TextView percentText;
        private LinearLayout contentLayout;
        private RelativeLayout footerLayout;
        private ImageView imageView;
        private ImageView avatarImage;
        private ImageView progressIcon;


        private ForwardHolder(View view, int i) {
            super(view, i);
        }
    }

    class CardMessageHolder extends BaseMessageHolder {
        private View cardView;      //名片容器
        private TextView timestampText; //时间
        private ImageView avatarImage;  //头像
        private TextView akeyIdText;    //akeyID
        private TextView nickNameText;  //昵称
        private TextView cardTypeText;  //类型
        private ImageView iconImage;    //名片图标
        private ImageView sentFailedImage;  //发送失败图标
        private ImageView securityImage;    //密语标记
        private TextView nicknameText;
        private ImageView attenImage;


        public CardMessageHolder(View view, int i) {
            super(view, i);
        }
    }

    class SignImageHolder extends SignHolder {
        private TextView signTitleText;
        private TextView signDetailText;

        public SignImageHolder(View view, int i) {
            super(view, i);
        }
    }

    class SignTextHolder extends SignHolder {
        private TextView messageText;

        public SignTextHolder(View view, int i) {
            super(view, i);
        }
    }

    class ImageViewHolder extends BaseMessageHolder {
        private View articleLayout;
        private TextView timeText;
        private TextView titleText;
        private TextView abstractText;
        private ImageView articleImage;
        private ImageView icon;
        private ImageView securityIcon;
        private ImageView attenIcon;
        private TextView nickname;

        public ImageViewHolder(View view, int i) {
            super(view, i);
        }
    }

    /**
     * Private, so only this adapter can create it. It carries a percent value and a text for
     * updateAttachmentView.
     */
    private static class ChangePayload {
        int percent;
        String text;
    }

    class SignHolder extends BaseMessageHolder {
        ImageView iconImage;
        View signRoot;
        TextView signTimesText;
        TextView passMessageText;
        View selectImage;

        public SignHolder(View view, int i) {
            super(view, i);
            // Sign rows start with the selection view hidden. The superclass constructor has
            // already looked up the same id into selectIcon.
            view.findViewById(ViewIds.iv_msg_select).setVisibility(View.GONE);
            selectImage = view.findViewById(ViewIds.iv_msg_select);
            signRoot = view.findViewById(ViewIds.sign_root);
            iconImage = view.findViewById(ViewIds.iv_icon);
            passMessageText = view.findViewById(ViewIds.passMessage);
            signTimesText = view.findViewById(ViewIds.signTimes);
        }
    }

    class ArticleMessageHolder extends BaseMessageHolder {
        private View contentLayout;
        private TextView receiptsText;
        private TextView titleText;
        private TextView contentUrlText;
        private TextView descriptionText;
        private TextView timestampText;
        private TextView urlText;
        private ImageView securityImage;
        private ImageView articleImage;
        private ImageView iconView;
        private ImageView sentFailedImage;
        private ImageView sendingProgressImage;
        private ImageView attachmentImage;


        public ArticleMessageHolder(View view, int i) {
            super(view, i);
        }
    }

    /**
     * Shared base for rows that show a progress bar, progress text and file state. Download
     * payloads use it for both file holder types.
     */
    public class BaseBubbleHolder extends BaseMessageHolder {

        protected TextView progressTextView;
        public ProgressBar progressBar;
        public TextView fileStateText;

        /**
         * The download payload handler reads the state and progress views through these getters.
         */
        public TextView getmFilestate() {
            return fileStateText;
        }

        public TextView getmProgressTextView() {
            return progressTextView;
        }

        private BaseBubbleHolder(View view, int i) {
            super(view, i);
        }
    }


    class LinkMessageHolder extends BaseMessageHolder {

        private View bubbleView;
        private ImageView securityIcon;
        private ImageView sentFailedImage;
        private ImageView sendingProgressImage;
        private ImageView attenIcon;
        private TextView timeText;
        private TextView nicknameText;
        private TextView titleText;
        private TextView abstractText;
        private ImageView articleImage;
        private ImageView iconImage;


        public LinkMessageHolder(View view, int i) {
            super(view, i);
        }
    }

    class EmojiMessageHolder extends BaseMessageHolder {

        private TextView timeText;
        private ImageView sentFailedImage;
        private ImageView sendingProgressImage;
        private TextView receiptText;
        private TextView nicknameText;
        private ImageView avatarImage;
        private ImageView securityIcon;     //安全模式
        private ImageView attenIcon;        //阅读标志
        private EmojiconTextView messageText;
        private RelativeLayout bubbleLayout;
        private ImageView iconImage;


        public EmojiMessageHolder(View view, int i) {
            super(view, i);
        }
    }

    class LinkCardHolder extends BaseMessageHolder {

        private ImageView iconImage;
        private RelativeLayout cardLayout;
        private ImageView coverImage;
        private TextView titleText;
        private TextView urlText;
        private TextView timeText;
        private TextView nicknameText;
        private ImageView securityIcon;
        private ImageView sentFailedImage;
        private ImageView sendingProgressImage;
        private ImageView attenIcon;
        private EmojiconTextView descriptionText;
        private ImageView avatarImage;


        private LinkCardHolder(View view, int i) {
            super(view, i);
        }

    }

    class StickerMessageHolder extends MessageViewHolder {

        private TextView timeText;
        private ImageView avatarImage;
        private TextView nicknameText;
        private ImageView stickerImage;


        public StickerMessageHolder(View view, int i) {
            super(view, i);
        }
    }

    public class FileMessageViewHolder extends BaseBubbleHolder {
        private ImageView attenImage;
        private TextView timeText;
        private TextView nicknameText;
        public ImageView readIcon;
        public LinearLayout bubbleLayout;
        public ImageView thumbnailImage;
        public TextView fileSizeText;

        public ImageView fileIcon;
        public TextView fileNameText;
        public TextView summaryText;
        public ImageView iconImage;


        public FileMessageViewHolder(View view, int i) {
            super(view, i);
        }

    }

    class FileMessageHolder extends BaseMessageHolder {
        private View bubbleView;
        private ImageView iconImage;
        private ImageView securityIcon;
        private ImageView attenImage;
        private ImageView readStatusIcon;
        private TextView nicknameText;
        private TextView timeText;
        private TextView summaryText;
        private ImageView thumbnailImage;


        public FileMessageHolder(View view, int i) {
            super(view, i);
        }

    }

    class ArticleViewHolder extends BaseMessageHolder {

        private ImageView previewView;
        private TextView titleText;
        private TextView abstractText;
        private TextView sourceText;
        private TextView timeText;
        private TextView contentText;
        private View bubbleView;
        private ImageView securityIcon;
        private ImageView sentFailedImage;
        private ImageView attenMsgImage;
        private ImageView avatarView4;


        public ArticleViewHolder(View view, int i) {
            super(view, i);
        }

    }

    class AppArticleViewHolder extends BaseMessageHolder {

        private View bubbleView;
        private ImageView avatarView3;
        private ImageView securityIcon;
        private TextView timeText;
        private ImageView sentFailedImage;
        private TextView contentText;

        private ImageView shareLogoView;
        private ImageView previewView;
        private ImageView appLogoImage;
        private TextView shareTitleText;
        private TextView abstractText;
        private TextView appNameText;
        private ImageView attenMsgImage;


        public AppArticleViewHolder(View view, int i) {
            super(view, i);
        }

    }

    class EmptyHolder extends MessageViewHolder {
        private EmptyHolder(View v, int i) {
            super(v, i);

        }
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

    class ArticleViewHolder2 extends BaseMessageHolder {

        private View articleView;
        private TextView timestampText;
        private TextView articleTitle;
        private TextView articleDesc;
        private ImageView articleImage;
        private TextView articleFrom;
        private TextView articleUrl;
        private ImageView iconImage;
        private TextView nicknameText;
        private ImageView securityImage;
        private ImageView attenImage;

        public ArticleViewHolder2(View view, int i) {
            super(view, i);
        }
    }

    class ArticleMultiHolder extends MessageViewHolder {
        ArticleMultiView articleMultiView;

        private ArticleMultiHolder(View view, int i) {
            super(view, i);
        }
    }

    class BurnLeftViewHolder extends MessageViewHolder {

        private TextView nickname;              //名称
        private ImageView icon;                 //头像
        private ImageView burnButton;           //阅后即焚按钮
        private ImageView securityIcon;
        private LinearLayout burnLayout;        //阅后即焚气泡
        private TextView titleText;               //标题
        private TextView timeText;               //时间戳
        private ImageView attenIcon;    //重要消息


        public BurnLeftViewHolder(View view, int i) {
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

    class RightTextHolder extends BaseMessageHolder {
        private View bubbleView;        //文字气泡
        private ImageView securityIcon; //密语标记
        private ImageView attenIcon;    //阅读标记
        private TextView timeText;
        private TextView receiptText;
        private ImageView avatar;
        private ImageView sendingProgressImage;
        private TextView abstractText;
        private LinearLayout textLayout;
        private RelativeLayout contentLayout;

        public RightTextHolder(View view, int i) {
            super(view, i);
        }
    }

    class LeftMessageViewHolder extends BaseMessageHolder {


        private View bubbleView;
        private ImageView previewView;
        private TextView reviewSubjectText;
        private TextView reviewOp1Text;
        private TextView descriptionText;
        private TextView timeText;
        private ImageView securityIcon;
        private ImageView sentFailedImage;
        private ImageView attenMsgImage;
        private ImageView avatarView2;
        private TextView contentText;

        public LeftMessageViewHolder(View view, int i) {
            super(view, i);
        }

    }

    class MediaViewHolder extends BaseMessageHolder {


        private View reviewView;
        private TextView reviewSubject;
        private TextView timestampText;
        private TextView reviewOp1;
        private TextView reviewOp2;
        private ImageView securityImage;
        private ImageView iconImage;
        private TextView nicknameText;
        private ImageView attenImage;

        public MediaViewHolder(View view, int i) {
            super(view, i);
        }
    }

    class DocumentViewHolder extends BaseMessageHolder {


        private View bubbleView; //消息泡泡
        private TextView titleText; //消息标题
        private TextView nameText;  //消息文档名称
        private TextView summaryText;   //消息摘要
        private TextView sizeText;  //消息文件大小
        private ImageView attenIcon;    //阅读标记
        private ImageView iconImage;    //文件头像
        private TextView timeText;          //时间
        private ImageView securityIcon; //密语标记


        public DocumentViewHolder(View view, int i) {
            super(view, i);
        }
    }

    class BaseMessageHolder extends MessageViewHolder {
        protected ImageView avatarView;
        protected TextView nameView;
        protected ExpandableTextView messageText;
        protected View contentView;

        public BaseMessageHolder(View view, int i) {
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

        /**
         * The int passed by subclasses is stored in the field named position.
         */
        public MessageViewHolder(final View itemView, int position) {
            super(itemView);
            this.itemView = itemView;
            // selectIcon may be null for layouts without the selection view.
            selectIcon = itemView.findViewById(ViewIds.iv_msg_select);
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
    class CallRecordViewHolder extends BaseMessageHolder {
        private ImageView securityIcon;  //安全模式
        private ImageView icon; //头像
        private TextView timeText;  //时间
        private ImageView unreadHint;   //未读提示
        private View callView;  //语音通话气泡
        private TextView callText;  //语音通话文本
        private ImageView callIcon; //语音通话图标
        private TextView nickname;

        public CallRecordViewHolder(View view, int i) {
            super(view, i);
        }
    }

}
