package ak.im.ui.view;

import ak.im.module.AKTopic;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.module.Role;
import ak.im.module.ThumbLoadFailed;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.UserManager;
import im.utils.AkeyChatUtils;
import im.utils.Log;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.ids.DrawableRes;
import app.ids.ViewIds;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import listener.MessageClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 消息列表的适配器
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
    private static final String TAG = "MessageListAdapter";

    private String chatType;
    private SparseArray<String> deleteProhibitedIds;
    private SparseArray<String> groupReceiptTexts;
    private SparseArray<String> collectProhibitedIds;
    private SparseArray<String> fileNames;

    private String clickAudioMessageId = "";

    private View.OnLongClickListener itemLongClickListener = null;

    private View.OnLongClickListener avatarLongClickListener = null;
    private MessageClickListener leftAvatarClickListener = null;
    private MessageClickListener clickListener = null;
    private MessageClickListener leftAudioClickListener = null;
    private MessageClickListener fileHolderCache = null;
    private MessageClickListener copyClickListener = null;
    private MessageClickListener deleteClickListener = null;
    private MessageClickListener fileClickListener = null;
    private MessageClickListener leftBurnClickListener = null;
    private MessageClickListener burnClickListener = null;
    private MessageClickListener avatarClickListener2 = null;
    private MessageClickListener textClickListener = null;

    private MessageClickListener articleLayoutClickListener = null;
    private MessageClickListener articleListener = null;
    private MessageClickListener selectClickListener = null;
    private MessageClickListener articleClickListener2 = null;
    private MessageClickListener callClickListener = null;
    private MessageClickListener redPacketClickListener = null;

    private ArrayList<LoadingDotsDrawable> botCardDrawables = new ArrayList<>();

    private HashMap<String, ThumbLoadFailed> thumbLoadFailures = new HashMap<>();

    private boolean loadImageWhenListInIdle = false;
    private boolean listInIdle = true;

    private AKTopic currentTopic;

    private List<ChatMessage> messages = new ArrayList<>();

    private List<ChatMessageItem> items;

    private Group group;

    private RecyclerView recyclerView;

    public static class SelectPayload {
        boolean selected;
    }

    /**
     * Mode 0 is normal browsing and mode 1 is multi-select, as set by enterSelectMode and
     * exitSelectMode and checked by isSelectMode.
     */
    public static class SelectMode {
        private int mode = 0;

        public int getMode() {
            return mode;
        }

        public void setMode(int m) {
            mode = m;
        }
    }

    SelectMode currentMode = new SelectMode();

    private HashMap<String, ChatMessage> messageMap;
    public int pendingCount = 0;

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

    private Set<String> selectedIds = new HashSet<>();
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
            notifyItemChanged(((MessageViewHolder) viewHolder).itemKind, payload);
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
            // gets clickListener. If the matching listener is null, the previously set listener is
            // left in place.
            if (!AppConfigManager.getInstance().getUsername().equals(sender.getName()) && leftAvatarClickListener != null) {
                imageView.setOnClickListener(leftAvatarClickListener);
            } else if (AppConfigManager.getInstance().getUsername().equals(sender.getName()) && clickListener != null) {
                if (isSelectMode()) {
                    imageView.setOnClickListener(null);
                } else {
                    imageView.setOnClickListener(clickListener);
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
        this.deleteClickListener = imageClickListener;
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
        this.fileHolderCache = rightAudioClickListener;
    }

    public void setRightAvatarClickListener(MessageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setRightBurnClickListener(MessageClickListener burnClickListener) {
        this.burnClickListener = burnClickListener;
    }

    public void setSelectListener(MessageClickListener selectClickListener) {
        this.selectClickListener = selectClickListener;
    }

    public void setSentFailedClickListener(MessageClickListener sentFailedClickListener) {
        this.avatarClickListener2 = sentFailedClickListener;
    }

    public void setShareWebListener(MessageClickListener articleClickListener) {
        this.articleClickListener2 = articleClickListener;
    }

    public void setTopic(AKTopic topic) {
        currentTopic = topic;
    }

    public void setVideoClickListener(MessageClickListener videoClickListener) {
        this.copyClickListener = videoClickListener;
    }

    public void setmArticleListener(MessageClickListener articleClickListener) {
        this.articleListener = articleClickListener;
    }

    public void setmCallClickListener(MessageClickListener callClickListener) {
        this.callClickListener = callClickListener;
    }

    public void setmCardListener(MessageClickListener cardClickListener) {
        this.articleLayoutClickListener = cardClickListener;
    }

    class BaseMessageHolder extends MessageViewHolder {
        protected View contentView;
        protected ImageView avatarView;
        protected TextView nameView;
        protected ExpandableTextView expandableText;


        public BaseMessageHolder(View itemView, int rightOrLeftMessage) {
            super(itemView, rightOrLeftMessage);
        }
    }

    /**
     * The holder is also stored as the view's tag. Each field's view is looked up by id in this
     * layout, so a missing id leaves that field null.
     */
    private DownloadFileHolder bindRightFileHolder(final View v, int vt) {
        DownloadFileHolder holder=new DownloadFileHolder(v,vt);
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
     * ref-image loads target avatarView and other loads target iconImage; see
     * loadThumbAfterDownloadIt.
     */
    class DownloadFileHolder extends BaseBubbleHolder {
        //基础控件-- 右侧文件消息
        private ImageView rightIcon;
        private TextView titleText;
        private TextView sizeText;
        private ImageView iconImage;
        private TextView hintText;
        private TextView durationText;
        private LinearLayout contentLayout;
        private TextView callTitle;
        private ImageView coverImage;
        private ImageView rightImage ;
        private ImageView avatarImage;
        private ImageView bodyImage;


        private DownloadFileHolder(View itemView, int vt) {
            super(itemView, vt);
        }
    }

    /**
     * ref-image loads target avatarView and other loads target readIcon; see
     * loadThumbAfterDownloadIt.
     */
    public class FileMessageViewHolder extends BaseBubbleHolder {
        private ImageView attenImage;
        private TextView readStatusImage;
        private TextView nameLabel;
        public TextView fileNameText;
        public TextView fileSizeText;
        public ImageView readIcon;
        public ImageView fileIcon;
        public LinearLayout bubbleLayout;
        public ImageView iconImage;
        public TextView summaryText;
        public ImageView thumbnailImage;

        public FileMessageViewHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class FileMessageHolder extends BaseMessageHolder {
        private View bubbleView;
        private ImageView previewView;
        private TextView contentText;
        private TextView titleText;
        private ImageView iconImage;
        private ImageView securityIcon;
        private ImageView sentFailedImage;
        private ImageView attenMsgImage;
        private TextView timeText;

        public FileMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

   class VideoMessageHolder extends BaseMessageHolder {
        private View bubbleView;
        private ImageView previewView;
        private TextView progressText;
        private ImageView iconImage;
        private ImageView avatarImage;
        private TextView durationLabel;
        private TextView nameText;
        private ImageView playIcon;
       private ImageView securityImage;
        private ImageView attenImage;
        private TextView timeText;

       private VideoMessageHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class FileMessageHolder2 extends BaseMessageHolder {
        private View bubble;
        private ImageView previewView;
        private ImageView iconImage;
        private TextView readStatusImage;
        private ImageView securityImage;
        private ImageView attenIcon;
        private TextView nameText;
        private RelativeLayout contentLayout;
        private LinearLayout imageContainer;
        private TextView timeText;

        public FileMessageHolder2(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }

    class ForwardHolder extends BaseMessageHolder {
        private View bubbleView;
        private ImageView previewView;
        private TextView fileNameText;
        private ImageView percentIcon;
        private TextView captionText;
        private ImageView attenImage;
        private ImageView securityImage;
        private ImageView sentFailedImage;
        private TextView percentText;
        private LinearLayout contentLayout;
        private RelativeLayout footerLayout;
        private TextView timeText;
        private ImageView avatarImage2;

        private ForwardHolder(View itemView, int viewType) {
            super(itemView, viewType);
        }
    }




}
