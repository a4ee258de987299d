/*
 * Shows a list of sent broadcast messages in a RecyclerView, one row per message. Each row's
 * holder is chosen by the message's destroy mode first and its class second, and timestamp entries
 * are drawn as separator rows. onBindViewHolder lets each holder fill its content and tag its
 * views with the message, then attaches shared click and long-click listeners. onItemClick and
 * onItemLongClick read the message back from the tapped view's tag and branch on the view id,
 * while audio playback goes through one lazily created MediaPlayer whose state is mirrored in each
 * audio message's playing flag. The context must be an Activity (a BroadcastMessageActivity for
 * the empty-list callback), and destroy() closes the menu and releases the player.
 */
package ak.im.ui.view;

import ak.im.module.Attachment;
import ak.im.module.BroadcastAudioMessage;
import ak.im.module.BroadcastBaseMessage;
import ak.im.module.BroadcastCardMessage;
import ak.im.module.BroadcastFileMessage;
import ak.im.module.BroadcastImageMessage;
import ak.im.module.BroadcastTimestampMessage;
import ak.im.module.BroadcastTxtMessage;
import ak.im.module.BroadcastVideoMessage;
import ak.im.module.ChatMessage;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.BroadcastMessageActivity;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.StringUtils;
import ak.view.AKeyDialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;

import io.reactivex.schedulers.Schedulers;

import com.bumptech.glide.Glide;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import app.ids.AppContextHolder;
import ak.im.R;

import app.rx.RxObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are typed by the ints from getItemViewType, which onCreateViewHolder maps one to one: 1 to
 * 6 for content kinds, 7 for burn-after-read, 8 for anti-shot, 9 for timestamps, and anything else
 * for the unknown row.
 */
public class BroadcastMessageAdapter extends RecyclerView.Adapter<BroadcastMessageAdapter.BaseViewHolder>{
    private String tag = BroadcastMessageAdapter.class.getSimpleName();
    /**
     * A separate ArrayList filled in the constructor and in refreshData, so deletes here do not
     * shrink the caller's list. Its order is the display order, with timestamp entries placed
     * between content entries.
     */
    private ArrayList<BroadcastBaseMessage> messages;//保存的msg,要显示的数据内容
    /**
     * Cast to Activity for window flags and for launching screens, and to BroadcastMessageActivity
     * when the list empties, so it must be such an activity.
     */
    private Context context;
    /**
     * The long-press menu most recently shown; it is replaced on each long press.
     */
    private AKeyDialog dialog;
    /**
     * Created on the first playAudio, reused through reset for each clip, and released and nulled
     * by destroy.
     */
    protected MediaPlayer mediaPlayer;

    /**
     * The given list must be non-null; its entries are copied into the adapter's own list.
     */
    public BroadcastMessageAdapter(Context context , List<BroadcastBaseMessage> list) {
        this.context = context;
        messages = new ArrayList<>();
        messages.addAll(list);
    }

    /**
     * Safe to call with no menu open. It is called before a new menu is shown, after a delete
     * finishes or fails, from Cancel, and from destroy.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        // Closing the menu also stops any audio and clears the playing message's flag.
        stopAudio(getPlayingAudioMessage());
    }

    private void onCancelClick(View v) {
        dismissDialog();
    }

    /**
     * Only the delete entry (op type 6) acts. The delete runs on the io scheduler and its result
     * is handled on the main thread, so list edits and notify calls happen on the UI thread as
     * RecyclerView needs. The menu closes on completion or error.
     */
    private void onDeleteMenuItemClick(final BroadcastBaseMessage msg , AdapterView<?> parent, View view,
                                       int position, long id) {
        // The cast assumes the tapped menu row is tagged with its MsgLongClickMenuItem.
        MsgLongClickMenuItem menuItem = (MsgLongClickMenuItem) view.getTag();
        if (menuItem.getmOpType() == 6) {
            MessageManager.getInstance().deleteBroadcastMessage(msg.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RxObserver<Integer>() {
                        @Override
                        public void onError(Throwable e) {
                            dismissDialog();
                        }

                        @Override
                        public void onComplete() {
                            dismissDialog();

                        }

                        @Override
                        public void onNext(Integer integer) {
                            // A positive count means storage deleted something; zero or less only
                            // logs.
                            if (integer > 0) {
                                // The index is taken before the row is removed. Afterwards it
                                // points at the entry that followed the deleted one, or equals the
                                // new size when the deleted row was last.
                                int currentMsgIndex = getIndex(msg);
                                notifySpecificIdChanged(msg.getId());
                                // Last-row example: in [T0, A, T1, B], deleting B at index 3
                                // leaves size 3. The index equals the size and the trailing T1 is
                                // a timestamp, so it is removed, giving [T0, A].
                                int curSize = messages.size();
                                //最后一条聊天记录
                                if (currentMsgIndex == curSize && curSize > 1) {
                                    if (messages.get(curSize - 1) instanceof BroadcastTimestampMessage) {
                                        messages.remove(curSize - 1);
                                        notifyItemRemoved(curSize - 1);
                                    }
                                } else if (currentMsgIndex == 1) { //第一条聊天记录
                                    // Example: in [T0, A], deleting A at 1 leaves size 1. The
                                    // index equals the size, but the size-above-one guard failed,
                                    // so this branch drops T0 and tells the activity the list is
                                    // empty.
                                    if (curSize == 1) { //只有一条聊天记录
                                        messages.remove(0);
                                        notifyDataSetChanged();
                                        ((BroadcastMessageActivity) context).notifyEmpty();
                                    } else {
                                        // With a leading timestamp at 0, index 1 now holds what
                                        // followed the deleted row. Example: [T0, A, T1, B] minus
                                        // A gives [T0, T1, B]; the follower T1 is a timestamp, so
                                        // T0 is removed. If the follower is content instead, T0
                                        // takes its time.
                                        BroadcastBaseMessage topMsg = messages.get(0);
                                        BroadcastBaseMessage afterMsg = messages.get(currentMsgIndex);
                                        if (afterMsg instanceof BroadcastTimestampMessage) {
                                            messages.remove(0);
                                            notifyItemRemoved(0);
                                        } else {
                                            topMsg.setTimestamp(afterMsg.getTimestamp());
                                            notifyItemChanged(0);
                                        }
                                    }
                                } else if (currentMsgIndex == -1) { // 这条消息根本不存在
                                    // The message was not found by identity, though the id-based
                                    // removal above has already run.
                                    Log.w(tag, "illegal index:" + currentMsgIndex);
                                } else {
                                    // preMsg is the entry above the gap and afterMsg the one that
                                    // moved up into it. Example: [T0, A, T1, B, T2, C] minus B
                                    // gives [T0, A, T1, T2, C], where T1 and T2 are adjacent, so
                                    // T1 is removed. With [T0, A, T1, B, C], T1 instead takes C's
                                    // timestamp. A content row above the gap changes nothing.
                                    BroadcastBaseMessage preMsg = messages.get(currentMsgIndex - 1);
                                    BroadcastBaseMessage afterMsg = messages.get(currentMsgIndex);
                                    if (preMsg instanceof BroadcastTimestampMessage && afterMsg instanceof BroadcastTimestampMessage) {
                                        messages.remove(currentMsgIndex - 1);
                                        notifyItemRemoved(currentMsgIndex - 1);
                                    } else if (preMsg instanceof BroadcastTimestampMessage && !(afterMsg instanceof BroadcastTimestampMessage)) {
                                        preMsg.setTimestamp(afterMsg.getTimestamp());
                                        notifyItemChanged(currentMsgIndex - 1);
                                    } else {
                                        // 什么都不干。
                                    }
                                }
                            } else {
                                Log.w(tag, "what ghost");
                            }
                        }
                    });

        }
    }

    /**
     * Acts only on views whose tag is a message; untagged views just log. Returning true consumes
     * the long press, so the click listener does not also fire.
     */
    private boolean onItemLongClick(View v) {
        Object o = v.getTag();
        if (o instanceof BroadcastBaseMessage) {
            final BroadcastBaseMessage msg = (BroadcastBaseMessage) o;
            ListView listView = new ListView(context);
            // Closes any earlier menu first, which also stops playback, so only one menu is open
            // at a time.
            dismissDialog();
            dialog = new AKeyDialog(context)
                    .setContentView(listView)
                    .setCanceledOnTouchOutside(true)
                    .setPositiveButton(context.getString(R.string.cancel), (view) -> onCancelClick(view));
            // A single delete entry with op type 6, the value onDeleteMenuItemClick checks for.
            List<MsgLongClickMenuItem> objects = new ArrayList<>(1);
            objects.add(new MsgLongClickMenuItem(6, StringUtils.getStrByResId(R.string.delete)));
            listView.setAdapter(new MsgLongClickAdapter(context, objects));
            dialog.setContentView(listView);
            listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
                    onDeleteMenuItemClick(msg, parent, view, position, id));
            dialog.show();
        } else {
            Log.w(tag, "unknown -long-object type ignore");
        }

        return true;
    }

    private View.OnLongClickListener longClickListener = (View v) -> onItemLongClick(v);

    /**
     * Branches on the tapped view's id. The same message can arrive from the row, its content view
     * or a layout view, and ids that match no branch do nothing.
     */
    private void onItemClick(View v) {
        Object o = v.getTag();
        if (o instanceof BroadcastBaseMessage) {
            BroadcastBaseMessage msg = (BroadcastBaseMessage) o;
            int vid = v.getId();
            if (vid == R.id.tv_new_broadcast) {
                // Keeps only targets that are still friends or existing groups; a null target list
                // counts as empty.
                ArrayList<String> forwardTargets = new ArrayList<>();
                if (msg.getSendTargets() != null) {
                    for (String jid : msg.getSendTargets()) {
                        Log.debug(tag, "send to " + jid);
                        if (UserManager.getInstance().isMyFriend(jid) || GroupManager.getInstance().groupExists(jid)) {
                            forwardTargets.add(jid);
                        }
                    }
                }


                // With no reachable target, the new-broadcast screen is not opened.
                if (forwardTargets.size() == 0) {
                    Log.debug(tag, "send to size is 0");
                    return;
                }
                Log.i(tag, "click new broadcast");
                AkeyChatUtils.startNewBroadcastActivity((Activity) context, forwardTargets);
            } else if (vid == R.id.ll_file_view) {
                if (msg instanceof BroadcastFileMessage) {
                    BroadcastFileMessage fileMessage = (BroadcastFileMessage) msg;
                    AkeyChatUtils.openFile((Activity) context, fileMessage.getSrcPath());
                }
            } else if (vid == R.id.ll_card_view) {
                if (msg instanceof BroadcastCardMessage) {
                    BroadcastCardMessage cardMessage = (BroadcastCardMessage) msg;
                    if ("single".equals(cardMessage.getCardType())) {//如果打开的是单人名片,则跳转到用户详情页面。
                        AkeyChatUtils.startUserInfoActivity((Activity) context, StringUtils.getJidByName(cardMessage.getName()));
                    } else if ("group".equals(cardMessage.getCardType())) {
                        //如果是群名片，则跳转到群详情或群预览页面。
                        AkeyChatUtils.startGroupInfoOrGroupPreviewActivity((Activity) context, cardMessage.getName());
                    }
                }
            } else if (vid == R.id.iv_broadcast_content) {
                if (msg instanceof BroadcastImageMessage) {
                    AkeyChatUtils.startImageActivityOpenFile((Activity) context, ((BroadcastImageMessage) msg).getSrcPath());
                } else if (msg instanceof BroadcastVideoMessage) {
                    // The preview screen takes a ChatMessage, so the video is wrapped in one with
                    // a fresh unique id and an attachment holding the source path.
                    BroadcastVideoMessage videoMsg = (BroadcastVideoMessage) msg;
                    Attachment videoAttachMessage = new Attachment();
                    videoAttachMessage.setSrcUri(videoMsg.getSrcPath());
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setAttachment(videoAttachMessage);
                    chatMessage.setUniqueId(StringUtils.genMessageUniqueId());
                    AkeyChatUtils.startVideoPreviewActivity((Activity) context, chatMessage);
                }
            } else if (vid == R.id.tv_broadcast_content) {
                // Files open directly. Every other kind reaching this id, including plain text
                // rows and burn and anti-shot rows, is shown as a one-shot burn-after-read
                // message.
                if (msg instanceof BroadcastFileMessage) {
                    BroadcastFileMessage fileMessage = (BroadcastFileMessage) msg;
                    AkeyChatUtils.openFile((Activity) context, fileMessage.getSrcPath());
                } else {
                    // Builds a throwaway outgoing single-chat message marked burn_after_read with
                    // the broadcast's content type. Only the attachment fields that match the
                    // message class are filled.
                    ChatMessage message = new ChatMessage();
                    message.setUniqueId(StringUtils.genMessageUniqueId());
                    message.setChatType("single");
                    message.setDir("send_message");
                    message.setDestroy("burn_after_read");
                    message.setType(msg.getContentType());
                    Attachment attachment = new Attachment();
                    if (msg instanceof BroadcastAudioMessage) {
                        BroadcastAudioMessage audioMsg = (BroadcastAudioMessage) msg;
                        attachment.setSrcUri(audioMsg.getSrcPath());
                        attachment.setAudioLength(audioMsg.getTimeLen());
                    } else if (msg instanceof BroadcastImageMessage) {
                        BroadcastImageMessage imageMessage = (BroadcastImageMessage) msg;
                        attachment.setSrcUri(imageMessage.getSrcPath());
                        // Anti-shot is flagged only for a non-empty no-shot type, while the effect
                        // string is copied either way.
                        if (!TextUtils.isEmpty(msg.getNoShotType()))
                            attachment.setAntiShot(1);
                        attachment.setNoshotEffect(msg.getNoShotType());
                    } else if (msg instanceof BroadcastVideoMessage) {
                        BroadcastVideoMessage videoMessage = (BroadcastVideoMessage) msg;
                        attachment.setSrcUri(videoMessage.getSrcPath());
                        attachment.setThumbUri(videoMessage.getThumbPath());
                    } else if (msg instanceof BroadcastTxtMessage) {
                        // A text message marked never_burn opens nothing.
                        if ("never_burn".equals(msg.getDestroy())) {
                            return;
                        }
                        message.setContent(((BroadcastTxtMessage) msg).getContent());
                    }
                    message.setAttachment(attachment);
                    AkeyChatUtils.openBurnMessage((Activity) context, message);
                }
            } else if (vid == R.id.rl_audio_view) {
                // Tapping the row that is playing stops it and returns, acting as a toggle.
                // Tapping another row stops the current clip and plays the new one.
                BroadcastAudioMessage current;
                if ((current = getPlayingAudioMessage()) != null) {
                    stopAudio(current);
                    if (current == msg) {
                        Log.i(tag, "stop current msg audio return");
                        return;
                    }
                }
                if (msg instanceof BroadcastAudioMessage) {
                    BroadcastAudioMessage audioMessage = (BroadcastAudioMessage) msg;
                    // After the stop above, this message's flag is normally false; the else runs
                    // only if it is still flagged.
                    if (!audioMessage.isPlaying()) {
                        playAudio(audioMessage);
                    } else {
                        stopAudio(audioMessage);
                    }
                }
            }
        } else {
            Log.w(tag, "unknown object type ignore");
        }
    }

    private View.OnClickListener clickListener = (View v) -> onItemClick(v);

    /**
     * Called by MediaPlayer when the clip ends. It drops keep-screen-on, then resets the message's
     * flag and redraws its row.
     */
    private void onPlaybackCompleted(BroadcastAudioMessage audioMsg,MediaPlayer mp) {
        ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        stopAudio(audioMsg);
    }

    /**
     * Order matters: stop and reset return the shared player to its idle state, which
     * setDataSource requires, and prepare blocks until the clip is ready for start.
     */
    private void playAudio(BroadcastAudioMessage audioMsg) {
        Log.d(tag, "play audio file: " + audioMsg.getSrcPath());
        try {
            if (mediaPlayer==null){
                mediaPlayer=new MediaPlayer();
            }
            AkeyChatUtils.muteAudioFocus(context, true);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // Keep-screen-on is held during playback and cleared on completion, on stop, or on
            // failure.
            mediaPlayer.reset();
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mediaPlayer.setDataSource(audioMsg.getSrcPath());
            mediaPlayer.prepare();
            mediaPlayer.start();
            // The flag drives the row's icon animation, so the row is rebound after the flag is
            // set.
            audioMsg.setPlaying(true);
            notifyItemChanged(getIndex(audioMsg));
            mediaPlayer.setOnCompletionListener(mp -> onPlaybackCompleted(audioMsg,mp));
        } catch (Exception e) {
            // If anything above fails, the flag was never set; the screen flag is cleared and
            // muteAudioFocus is called again with false.
            e.printStackTrace();
            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            AkeyChatUtils.muteAudioFocus(context, false);
        }
    }

    /**
     * Accepts null to stop the player without touching any row. The screen flag is cleared even
     * when nothing was playing.
     */
    private void stopAudio(BroadcastAudioMessage audioMsg) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        }
        ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (audioMsg!=null) {
            audioMsg.setPlaying(false);
            notifyItemChanged(getIndex(audioMsg));
        }
    }

    /**
     * dismissDialog stops audio first, then the player is released and nulled, so a later
     * playAudio would create a new one.
     */
    public void destroy() {
        dismissDialog();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 查找msg的index
     *
     * @param msg
     * @return 返回-1表示没有找到传入的msg。
     */
    public int getIndex(BroadcastBaseMessage msg) {
        // Null input returns -1 without scanning.
        if (msg == null) {
            Log.w(tag, "empty msg");
            return -1;
        }
        int index = 0;
        // Matches by identity (==), not equals, so an equal but separate instance is not found;
        // the first match wins.
        for (BroadcastBaseMessage candidate : messages) {
            if (candidate == msg)
                return index;
            index++;
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Destroy mode is tested before class, so a burn_after_read or antiShot message of any
        // class gets type 7 or 8, whose holders never cast to a content class.
        BroadcastBaseMessage message = messages.get(position);
        if ("burn_after_read".equals(message.getDestroy()))
            return 7;
        else if ("antiShot".equals(message.getDestroy())) {
            return  8;
        }
        if (message instanceof BroadcastTxtMessage) {
            return 1;
        } else if (message instanceof BroadcastImageMessage) {
            return 2;
        } else if (message instanceof BroadcastVideoMessage) {
            return 3;
        } else if (message instanceof BroadcastAudioMessage) {
            return 4;
        } else if (message instanceof BroadcastFileMessage) {
            return 5;
        } if (message instanceof BroadcastCardMessage) {
            return 6;
        }else if (message instanceof BroadcastTimestampMessage) {
            return 9;
        } else return 10;
    }

    /**
     * Returns the first flagged audio message in list order, or null when none is flagged.
     */
    public BroadcastAudioMessage getPlayingAudioMessage() {
        for (BroadcastBaseMessage msg : messages) {
            if (msg instanceof BroadcastAudioMessage) {
                if (((BroadcastAudioMessage) msg).isPlaying()) {
                    return (BroadcastAudioMessage) msg;
                }
            }
        }
        return null;
    }

    /**
     * Removes the first message with this id and notifies its removal; with no match, nothing
     * changes. It matches by id, unlike getIndex.
     */
    public void notifySpecificIdChanged(long id) {
        int size = messages.size();
        for(int i=0;i<size;i++) {
            BroadcastBaseMessage message = messages.get(i);
            if(message.getId() == id) {
                messages.remove(message);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    /**
     * Replaces every entry with the given ones and redraws all rows.
     */
    public void refreshData(List<BroadcastBaseMessage> messages) {
        this.messages.clear();
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        BroadcastBaseMessage msg = messages.get(position);

        Context context = this.context;
        ArrayList<String> sendTargets = msg.getSendTargets();
        // Content is filled first, so the views carry the message tag before listeners are
        // attached.
        holder.inflateContentView(msg);
        // Timestamp rows have no header views, so only other rows get count, time, targets and
        // listeners, and their sendTargets must be non-null.
        if (!(holder instanceof TimestampViewHolder)) {
            // x_recipient is formatted with the target count, for example 3 targets give the
            // string with 3 filled in.
            holder.recipientCountView.setText(String.format(context.getString(R.string.x_recipient), sendTargets.size()));
            holder.timeView.setText(DateUtils.getMDHM(msg.getTimestamp()));
            holder.targetsView.setText(AkeyChatUtils.getBroadcastTargetName(sendTargets));
            holder.newBroadcastView.setTag(msg);
            // Listeners are set on every bind because holders are recycled; the message is read
            // from the tags, not captured by the listener.
            holder.setClickListener(clickListener);
            holder.setLongClickListener(longClickListener);
        }
    }

    /**
     * Unmapped view types fall back to the unknown row, matching getItemViewType's default of 10.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        /*
         * 接收到的消息分为img,video,audio,card,file，text消息。
         */
        if (1 == viewType) {
            return new TextViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_txt_item, parent, false));
        } else if (2 == viewType) {
            return new ImageViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_image_item, parent, false));
        } else if (3 == viewType) {
            return new VideoViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_video_item, parent, false));
        } else if (4 == viewType) {
            return new AudioViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_audio_item, parent, false));
        } else if (5 == viewType) {
            return new FileViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_file_item, parent, false));
        }  else if(6 == viewType){
            return new CardViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_card_item,parent,false));
        } else if (7 == viewType) {
            return new BurnViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_burn_item, parent, false));
        } else if (8 == viewType) {
            return new NoShotViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_noshot_item, parent, false));
        } else if (9 == viewType) {
            return new TimestampViewHolder(LayoutInflater.from(context).inflate(R.layout.chat_msg_timestamp, parent, false));
        } else return new UnknownViewHolder(LayoutInflater.from(context).inflate(R.layout.broadcast_msg_unknown_item, parent, false));
    }

    /**
     * Looks up the shared header views. Subclasses set contentView after super returns, and a
     * layout lacking one of these ids leaves that field null.
     */
    public abstract static class BaseViewHolder extends RecyclerView.ViewHolder {
        protected TextView recipientCountView;
        protected TextView timeView;
        protected TextView targetsView;
        protected TextView newBroadcastView;
        /**
         * This itemView hides the inherited field but holds the same view.
         */
        protected View itemView, contentView;

        public BaseViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            recipientCountView = (TextView) itemView.findViewById(R.id.tv_recipient_count);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            targetsView = (TextView) itemView.findViewById(R.id.tv_broadcast_targets);
            newBroadcastView = (TextView) itemView.findViewById(R.id.tv_new_broadcast);
        }

        /**
         * contentView may be null, but newBroadcastView is assumed present in every layout that
         * receives listeners.
         */
        protected void setClickListener(View.OnClickListener l) {
            if (contentView != null) {
                contentView.setOnClickListener(l);
            }
            itemView.setOnClickListener(l);
            newBroadcastView.setOnClickListener(l);
        }

        public void setLongClickListener(View.OnLongClickListener l) {
            itemView.setOnLongClickListener(l);
        }

        /**
         * Must tag the clickable views with the message, since the adapter's listeners read the
         * message back from the tag.
         */
        public abstract void inflateContentView(BroadcastBaseMessage msg);
    }

    public static class TextViewHolder extends BaseViewHolder {
        public TextViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
        }

        @Override
        public void inflateContentView(BroadcastBaseMessage msg) {
            // Reached only for type 1 rows, so the cast holds.
            BroadcastTxtMessage txtMsg = (BroadcastTxtMessage) msg;
            itemView.setTag(txtMsg);
            contentView.setTag(txtMsg);
            ((EmojiconTextView) contentView).setText(txtMsg.getContent());
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener l) {
            super.setLongClickListener(l);
            contentView.setOnLongClickListener(l);
        }
    }

    public static class ImageViewHolder extends BaseViewHolder {
        public ImageViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.iv_broadcast_content);
        }

        @Override
        public void inflateContentView(BroadcastBaseMessage msg) {
            BroadcastImageMessage imageMsg = (BroadcastImageMessage) msg;
            contentView.setTag(imageMsg);
            itemView.setTag(imageMsg);
            // Glide is given the application context and the source path; a failed load shows a
            // light gray fill.
            Glide.with(AppContextHolder.get()).load(imageMsg.getSrcPath())
                    .apply(new RequestOptions().error(R.color.lightgray))
                    .into((ImageView )contentView);
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener l) {
            super.setLongClickListener(l);
            contentView.setOnLongClickListener(l);
        }
    }

    public static class VideoViewHolder extends BaseViewHolder {
        public VideoViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.iv_broadcast_content);
        }

        @Override
        public void inflateContentView(BroadcastBaseMessage msg) {
            BroadcastVideoMessage videoMsg = (BroadcastVideoMessage) msg;
            itemView.setTag(videoMsg);
            contentView.setTag(videoMsg);
            // Glide gets the video's source path, not its thumbnail path.
            Glide.with(AppContextHolder.get()).load(videoMsg.getSrcPath())
                    .apply(new RequestOptions().error(R.color.lightgray))
                    .into((ImageView )contentView);
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener l) {
            super.setLongClickListener(l);
            contentView.setOnLongClickListener(l);
        }
    }

    public static class AudioViewHolder extends BaseViewHolder {
        private View audioLayout;
        private ImageView audioIcon;

        public AudioViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
            audioLayout = itemView.findViewById(R.id.rl_audio_view);
            audioIcon = (ImageView) itemView.findViewById(R.id.iv_audio);
        }

        @Override
        protected void setClickListener(View.OnClickListener l) {
            super.setClickListener(l);
            audioLayout.setOnClickListener(l);
            contentView.setOnClickListener(null);
        }

        @Override
        public void inflateContentView(BroadcastBaseMessage msg) {
            BroadcastAudioMessage audioMsg = (BroadcastAudioMessage) msg;
            itemView.setTag(audioMsg);
            contentView.setTag(audioMsg);
            audioLayout.setTag(audioMsg);
            // The icon's drawable must be an AnimationDrawable. It runs while the playing flag is
            // set, which is why play and stop rebind the row.
            AnimationDrawable drawable = (AnimationDrawable) audioIcon.getDrawable();
            if (audioMsg.isPlaying()) {
                drawable.start();
            } else {
                drawable.stop();
            }
            ((TextView) contentView).setText(DateUtils.getAudioDur(audioMsg.getTimeLen()));
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener l) {
            super.setLongClickListener(l);
            audioLayout.setOnLongClickListener(l);
        }
    }

    public static class FileViewHolder extends BaseViewHolder {
        private View fileLayout;
        private ImageView fileTypeIcon;

        public FileViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
            fileLayout = itemView.findViewById(R.id.ll_file_view);
            fileTypeIcon = (ImageView) itemView.findViewById(R.id.iv_file_type);
        }

        @Override
        protected void setClickListener(View.OnClickListener l) {
            // Both the file layout and the name text open the file, through the ll_file_view and
            // tv_broadcast_content branches.
            super.setClickListener(l);
            fileLayout.setOnClickListener(l);
            contentView.setOnClickListener(l);
        }

        @Override
        public void inflateContentView(BroadcastBaseMessage msg) {
            BroadcastFileMessage fileMessage = (BroadcastFileMessage) msg;
            itemView.setTag(fileMessage);
            fileLayout.setTag(fileMessage);
            contentView.setTag(fileMessage);
            ((TextView) contentView).setText(fileMessage.getFileName());
            // The icon is picked from the type derived from the file name.
            String fileType = FileUtil.getFileType(fileMessage.getFileName(),false);
            int resId = FileUtil.getImageResId(fileType);
            fileTypeIcon.setImageResource(resId);
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener l) {
            super.setLongClickListener(l);
            contentView.setOnLongClickListener(l);
        }
    }

    /**
     * Shows only the formatted time. It sets no tags, and onBindViewHolder gives it no listeners,
     * so its header fields stay unused.
     */
    public static class TimestampViewHolder extends BaseViewHolder {
        public TimestampViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_time_tip);
        }

        @Override
        public void inflateContentView(BroadcastBaseMessage msg) {
            BroadcastTimestampMessage tmsg = (BroadcastTimestampMessage)msg;
            ((TextView) contentView).setText(DateUtils.getMDHM(tmsg.getTimestamp()));
        }
    }

    /**
     * Used for any message marked burn_after_read. It only tags its views, so the layout's own
     * text shows, and a tap on the content goes to the burn viewer branch in onItemClick.
     */
    public static class BurnViewHolder extends BaseViewHolder {
        public BurnViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
        }

        @Override
        public void inflateContentView(BroadcastBaseMessage msg) {
            itemView.setTag(msg);
            contentView.setTag(msg);
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener l) {
            super.setLongClickListener(l);
            contentView.setOnLongClickListener(l);
        }
    }

    /**
     * Used for antiShot messages. Like the burn row it only tags its views, so a tap on its
     * content also reaches the tv_broadcast_content branch.
     */
    public static class NoShotViewHolder extends BaseViewHolder {
        public NoShotViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
        }

        @Override
        public void inflateContentView(BroadcastBaseMessage msg) {
            itemView.setTag(msg);
            contentView.setTag(msg);
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener l) {
            super.setLongClickListener(l);
            contentView.setOnLongClickListener(l);
        }
    }

    /**
     * Sets no tags, so its taps and long presses only log. The new-broadcast button still works
     * through the tag set in onBindViewHolder.
     */
    public static class UnknownViewHolder extends BaseViewHolder {
        public UnknownViewHolder(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.tv_broadcast_content);
        }

        @Override
        public void inflateContentView(BroadcastBaseMessage msg) {
            ((TextView) contentView).setText(StringUtils.getStrByResId(R.string.unknown_msg_type));
        }
    }
    public static class CardViewHolder extends BaseViewHolder {
        private ImageView avatarView;
        private TextView nickNameView;
        private TextView akeyIdView;
        private TextView cardTypeView;

        public CardViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.avatar_imgview);
            nickNameView = (TextView) itemView.findViewById(R.id.nick_name_txt);
            akeyIdView =  (TextView) itemView.findViewById(R.id.akey_id_txt);
            cardTypeView = (TextView) itemView.findViewById(R.id.card_type_txt);
            contentView = itemView.findViewById(R.id.ll_card_view);
        }

        /**
         * Only delegates, so the card layout, as contentView, opens the card through the
         * ll_card_view branch.
         */
        @Override
        protected void setClickListener(View.OnClickListener l) {
            super.setClickListener(l);
        }

        @Override
        public void inflateContentView(BroadcastBaseMessage msg) {
            BroadcastCardMessage cardMsg = (BroadcastCardMessage) msg;
            itemView.setTag(cardMsg);
            contentView.setTag(cardMsg);
            String cardType = cardMsg.getCardType();
            // Avatar loading is passed the card type, avatar url, target view and name.
            GlideImageManager.getInstance().displayAvatar(cardType,cardMsg.getAvatarUrl(),avatarView,cardMsg.getName());
            // The id field is always cleared. An empty nickname or a type other than single or
            // group clears the nickname or the card label.
            akeyIdView.setText("");
            if(!StringUtils.isEmptyString(cardMsg.getNickname()))
                nickNameView.setText(cardMsg.getNickname());
            else
                nickNameView.setText("");
            if ("single".equals(cardType)) {
                cardTypeView.setText(StringUtils.getStrByResId(R.string.user_card));
            } else if ("group".equals(cardType)) {
                cardTypeView.setText(StringUtils.getStrByResId(R.string.group_card));
            } else {
                cardTypeView.setText("");
            }
        }

        @Override
        public void setLongClickListener(View.OnLongClickListener l) {
            // The card layout takes long presses as well as the row.
            super.setLongClickListener(l);
            contentView.setOnLongClickListener(l);
        }
    }
}
