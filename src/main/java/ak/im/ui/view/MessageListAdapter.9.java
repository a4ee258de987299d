package ak.im.ui.view;

import ak.im.module.ChatMessage;
import ak.im.module.DownloadInfo;
import im.utils.Log;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.HashMap;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {

    private Context context;
    private LayoutInflater inflater;

    /**
     * Holds the unique id of the audio message currently marked as playing. It starts empty,
     * meaning none.
     */
    private String clickAudioMessageId = "";


    /**
     * Payload for sending-progress updates. It carries the progress value and the text given to
     * updateItemWhenSendingFile.
     */
    private static class ChangePayload {
        int progress;
        String text;//change text
    }


    /**
     * Payload telling an audio row whether it is the one marked as playing.
     */
    public static class ClickAudioPayload {
        boolean play;
    }


    private View.OnLongClickListener avatarLongClickListener = null;

    private MessageListeners.MessageClickListener textClickListener = null;
    private MessageListeners.MessageClickListener articleClickListener = null;
    private View.OnLongClickListener avatarClickListener = null;
    private MessageListeners.MessageClickListener leftClickListener = null;
    Drawable audioPlayAnimDrawable = null;
    /**
     * Maps a message's unique id to the last progress value passed to updateItemWhenSendingFile.
     * It is used to skip repeated positive values.
     */
    HashMap<String, Integer> emojiSizes = new HashMap<>();
    /**
     * Every Linkify match is passed to isValidLinkPrefix; a match it rejects is not turned into a
     * link.
     */
    Linkify.MatchFilter linkifyFilter = (s, start, end) -> {
        return isValidLinkPrefix(s, start, end);
    };
    private SparseArray<String> fileNames;
    private SparseArray<String> collectProhibitedIds;


    /**
     * Only one audio message is marked at a time. Only rows whose holders are currently visible
     * get notified; an off-screen row gets no payload here.
     */
    public void setmClickAudioMessageId(String id) {
        String clickId = this.clickAudioMessageId;
        if (!TextUtils.isEmpty(clickId)) {
            // The field is cleared before the old row is notified. If the same id is passed again,
            // its row first gets play=false and then play=true.
            this.clickAudioMessageId = CommonUtils.ByteArrayReverser.getEmptyString();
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
    public void setmReceiptClickListener(MessageListeners.MessageClickListener textClickListener) {
        this.textClickListener = textClickListener;
    }

    /**
     * The listener is stored in avatarClickListener, not avatarLongClickListener.
     */
    public void setmRefHeadLongClickListener(View.OnLongClickListener avatarClickListener) {
        this.avatarClickListener = avatarClickListener;

    }



    /**
     * The listener is stored in leftClickListener, not articleClickListener.
     */
    public void setmReviewClickListener(MessageListeners.MessageClickListener articleClickListener) {
        this.leftClickListener = articleClickListener;
    }

    /**
     * The listener is stored in articleClickListener.
     */
    public void setmVoteListener(MessageListeners.MessageClickListener articleClickListener) {
        this.articleClickListener = articleClickListener;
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
            return createTimeTipHolder(inflater.inflate(ResourceUtils.LayoutRes.chat_msg_timestamp, parent, false), viewType);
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
            return createFileHolder(inner, viewType);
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
            return createArticleHolder2(inner, viewType);
        } else if (viewType == 26) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_vote, inner, true);
            return newVoteHolder(inner, viewType);
        } else if (viewType == 27) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_review, inner, true);
            return createReviewHolder2(inner, viewType);
        } else if (viewType == 28) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_single_article, inner, true);
            return createLeftArticleHolder(inner, viewType);
        } else if (viewType == 29) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_share_web, inner, true);
            return newSingleArticleHolder(inner, viewType);
        } else if (viewType == 30) {
            ViewGroup inner = (ViewGroup) inflater.inflate(ResourceUtils.LayoutRes.chat_msg_base, parent, false);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_head, inner, true);
            inflater.inflate(ResourceUtils.LayoutRes.chat_msg_recv_encrypted, inner, true);
            return createBurnLeftHolder(inner, viewType);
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
            return createSingleArticleHolder2(inner, viewType);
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
            return createBurnHolder(inner, viewType);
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
     * One of the holder types that updateItemWhenSendingFile sends a ChangePayload to.
     */
    class ForwardHolder extends BaseMessageHolder {
        private ImageView imageView;
        private TextView captionText;
        private View bubbleView;
        private ImageView playIcon;
        private LinearLayout contentLayout;
        private ImageView progressIcon;
        private ImageView attenImage;
        private ImageView avatarImage;
        private TextView timeText;
        private TextView percentText;
        private TextView fileNameText;
        private RelativeLayout footerLayout;
        private ImageView avatarImage2;

        private ForwardHolder(View view, int rvid) {
            super(view, rvid);
        }
    }


    /**
     * The holder type that updateItemWhenDownloadingFile passes a DownloadInfo payload to.
     */
    public class FileMessageViewHolder extends BaseBubbleHolder {
        private ImageView attenImage;
        private TextView nameLabel;
        private TextView readStatusImage;
        public LinearLayout bubbleLayout;
        public TextView fileNameText;
        public TextView summaryText;
        public ImageView fileIcon;
        public TextView fileSizeText;

        public ImageView iconImage;
        public ImageView readIcon;
        public ImageView thumbnailImage;

        public FileMessageViewHolder(View v, int rvid) {
            super(v, rvid);
        }
    }

    /**
     * Receives both DownloadInfo payloads from updateItemWhenDownloadingFile and ChangePayload
     * payloads from updateItemWhenSendingFile. Its bind code must tell the two apart.
     */
    class DownloadFileHolder extends BaseBubbleHolder {
        private ImageView statusImage;
        private TextView callTitle;
        private ImageView iconImage;
        private TextView fileName;
        private TextView fileSize;
        private TextView percentText;
        private ImageView coverImage;
        private LinearLayout contentLayout;
        private ImageView rightImage;
        private TextView titleText;
        private ImageView rightIcon;
        private ImageView bodyImage;


        private DownloadFileHolder(View view, int rvid) {
            super(view, rvid);
        }
    }

    /**
     * Receives ChangePayload progress updates from updateItemWhenSendingFile, which also logs the
     * text and progress for this type.
     */
    class VideoMessageHolder extends BaseMessageHolder {
        private ImageView securityImage;
        private ImageView coverImage;
        private TextView durationText;
        private ImageView playIcon;
        private TextView percentText;
        private ImageView attenImage;
        private ImageView avatarImage;
        private TextView timeText;
        private View bubbleView;
        private TextView callTitle;
        private ImageView avatarImage2;

        private VideoMessageHolder(View view, int rvid) {
            super(view, rvid);
        }
    }


}
