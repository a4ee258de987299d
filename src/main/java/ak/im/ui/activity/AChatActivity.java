package ak.im.ui.activity;

import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.ChatMessageItem;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.view.FaceRelativeLayout;
import ak.im.ui.view.MessageListAdapter;
import ak.im.ui.view.PullDownList;
import im.utils.AkeyChatUtils;
import im.utils.EventBusUtils;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.SoundMeter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.contract.CallHelper;
import app.ids.DrawableRes;
import app.ids.StringRes;
import app.view.AttachListView;
import app.view.BaseView;
import app.view.ChatStateListener;
import app.view.RecordAudioHolder;
import app.view.RecordAudioView;
import approval.RecordPopupPresenter;
import event.MessageStatusChangedEvent;
import event.MessageUpdateEvent;

/**
 * Base of a chat screen with one peer that keeps its rows in a message list
 * (NewUnStableChatActivity). It reads the peer ("aim_user") and the chat type
 * ("message.prop.chattype") from the intent, holds the list, the input, the audio player and the
 * proximity sensor, builds and sends text, image, video, file and voice messages, and follows the
 * message events of its peer. Messages of the "unstable" chat are kept by UnstableChatManager
 * (memory only); the others by MessageManager.
 */
public abstract class AChatActivity extends BaseActivity implements SensorEventListener,
        RecordAudioHolder, ChatStateListener, BaseView, AttachListView {
    private static final String TAG = "AChatActivity";

    protected String mWith;
    protected User mChatUser;
    protected String mChatType;

    protected PullDownList mList;
    protected MessageListAdapter mAdapter;
    protected List<ChatMessageItem> mChatItems = new ArrayList<>();
    protected FaceRelativeLayout mFaceRel;
    protected EditText mETxtInput;
    protected Button mSndBtn;

    /** The burn timer of the chat: its button, the row that holds it and its two texts. */
    protected ImageView mTimerSetImg;
    protected RelativeLayout mTimerSetLayout;
    protected TextView mTimerShowText;
    protected TextView mTimerSetText;

    protected MediaPlayer mMediaPlayer;
    protected AudioManager mAudioManager;
    protected int mAudioMode = AudioManager.MODE_NORMAL;
    protected SensorManager mSensorManager;
    protected Sensor mProximitySensor;
    protected SoundMeter mSec;
    protected boolean mIsPlaying = false;
    /** Whether the clip that plays belongs to an AKey (secure) message. */
    protected boolean mIsAKeyMessage = false;
    protected String mPlayingAudioPath;
    protected CallHelper mRecordPresenter;
    private RecordAudioView recordAudioView;

    protected File mCameraFile;
    protected Uri sImageUri;

    /** The next onResume refreshes from the start (the list goes to its end). */
    protected boolean mRefreshFromStart = true;
    /** The first visible row when the screen went away; -1 for none. */
    protected int mSavedPosition = -1;
    protected long mLastClickTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWith = getIntent().getStringExtra("aim_user");
        mChatType = getIntent().getStringExtra("message.prop.chattype");
        if (mChatType == null) {
            mChatType = "single";
        }
        mChatUser = mWith == null ? null : UserManager.getInstance().getUserIncontacters(mWith);
        mMediaPlayer = new MediaPlayer();
        EventBusUtils.register(this);
    }

    @Override
    protected void onDestroy() {
        EventBusUtils.unregister(this);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    public String getWith() {
        return mWith;
    }

    public Context getContext() {
        return this;
    }

    @Override
    public MessageListAdapter getAdapter() {
        return mAdapter;
    }

    // ---- what each chat screen shows in its own way ----

    protected abstract void refreshMessages();

    protected abstract void refreshHead();

    protected abstract void refreshUnreadCount();

    protected abstract void stopPlayAudio();

    /**
     * Sets the title unless doNotRefreshTitle (BaseActivity's), then, once the subclass has loaded
     * the rows, puts the list at its end (fromStart) or back at the row saved when the screen went
     * away.
     */
    protected void refreshView(boolean fromStart) {
        if (!doNotRefreshTitle) {
            setTitle();
        }
        if (mList == null) {
            return;
        }
        mList.post(() -> {
            if (mAdapter == null || mAdapter.getItemCount() == 0) {
                return;
            }
            if (fromStart || mSavedPosition < 0) {
                mList.scrollToPosition(mAdapter.getItemCount() - 1);
            } else {
                mList.scrollToPosition(Math.min(mSavedPosition, mAdapter.getItemCount() - 1));
            }
        });
    }

    /** The peer's name as the screen's title. */
    protected void setTitle() {
        setTitle(mChatUser != null ? mChatUser.getDisplayName() : mWith);
    }

    /** The switch of the security mode shows the mode that runs. */
    protected void refreshModeImg(ImageView img) {
        if (img == null) {
            return;
        }
        img.setImageResource(AKeyManager.isSecurity() ? DrawableRes.main_akey_security : DrawableRes.main_akey);
    }

    /** Opens or closes the security mode; the head shows the outcome. */
    protected void switchChatMode() {
        getIBaseActivity().openOrCloseSecMode(result -> refreshHead());
    }

    /** The input was touched: the last rows come into view above the keyboard. */
    protected void onInputTouched() {
        if (mList != null && mAdapter != null && mAdapter.getItemCount() > 0) {
            mList.scrollToPosition(mAdapter.getItemCount() - 1);
        }
    }

    // ---- the rows ----

    private boolean isUnstable() {
        return "unstable".equals(mChatType);
    }

    /** The messages of this chat, oldest first. */
    protected List<ChatMessage> loadMessages() {
        return new ArrayList<>(UnstableChatManager.getIntance().getUnstableMessages());
    }

    protected ChatMessageItem buildMessageItem(ChatMessage cm) {
        return new ChatMessageItem(cm.getType(), cm);
    }

    private int indexOfMessage(String uniqueId) {
        for (int i = 0; i < mChatItems.size(); i++) {
            ChatMessage value = mChatItems.get(i).getValue();
            if (value != null && uniqueId != null && uniqueId.equals(value.getUniqueId())) {
                return i;
            }
        }
        return -1;
    }

    /** The image messages among the rows, in their order (for the gallery preview). */
    protected List<ChatMessage> getAllImageMessage() {
        List<ChatMessage> images = new ArrayList<>();
        for (ChatMessageItem item : mChatItems) {
            ChatMessage value = item.getValue();
            if (value != null && "image".equals(value.getType())) {
                images.add(value);
            }
        }
        return images;
    }

    /** Stores the changed message and redraws its row. */
    protected void updateMessage(ChatMessage msg) {
        if (isUnstable()) {
            UnstableChatManager.getIntance().updateUnStableIMMessage(msg);
        } else {
            MessageManager.getInstance().updateIMMessage(msg);
        }
        int index = indexOfMessage(msg.getUniqueId());
        if (index >= 0) {
            mChatItems.set(index, buildMessageItem(msg));
            if (mAdapter != null) {
                mAdapter.notifyItemChanged(index);
            }
        }
    }

    private void addRow(ChatMessage msg) {
        mChatItems.add(buildMessageItem(msg));
        if (mAdapter != null) {
            mAdapter.notifyItemInserted(mChatItems.size() - 1);
            mList.scrollToPosition(mChatItems.size() - 1);
        }
    }

    // ---- sending ----

    /** The message goes to the peer in this chat's type, marked secure while the mode runs. */
    private ChatMessageBuilder toPeer(ChatMessageBuilder b, String chatType) {
        return b.setWith(mWith).setChatType(chatType == null ? mChatType : chatType);
    }

    /** Stores the new message, shows its row and queues it for sending. */
    private void send(ChatMessage msg) {
        MessageManager.setSecurity(msg, AKeyManager.isSecurity());
        long id = "unstable".equals(msg.getChatType())
                ? UnstableChatManager.getIntance().saveUnstableMessage(msg)
                : MessageManager.getInstance().saveIMMessage(msg);
        msg.setId(Long.toString(id));
        addRow(msg);
        MessageManager.getInstance().sendMessage(msg);
    }

    protected void sendTextMessage(String content, String chatType) {
        send(MessageManager.generateOneTextMessage(
                toPeer(MessageManager.generateDefaultTextMessageBuilder(content), chatType)));
    }

    protected void sendImage(Uri uri) {
        String path = pathOf(uri);
        if (path == null) {
            showToast(StringRes.media_file_does_not);
            return;
        }
        send(MessageManager.generateOneImageMessage(
                toPeer(MessageManager.generateDefaultImageMessageBuilder(path), mChatType)));
    }

    /** A video with its thumbnail; noShotLength above 0 lets it be seen only that long. */
    protected void sendVideoMessage(String path, String thumbnail, String chatType, int noShotLength) {
        ChatMessageBuilder b = toPeer(MessageManager.generateDefaultVideoMessageBuilder(path, thumbnail), chatType);
        if (noShotLength > 0) {
            b.setNoShotLength(noShotLength);
        }
        send(MessageManager.generateOneVideoMessage(b));
    }

    /** A file, sent as an image message when image is set. */
    protected void sendFile(Uri uri, boolean image) {
        String path = pathOf(uri);
        if (path == null) {
            showToast(StringRes.media_file_does_not);
            return;
        }
        send(MessageManager.generateOneFileMessage(
                toPeer(MessageManager.generateDefaultFileMessageBuilder(path, image), mChatType)));
    }

    /** A finished voice recording of voice_length seconds. */
    @Override
    public void sendAudioMessage(@NonNull String rafPath, int voice_length) {
        ChatMessage msg = MessageManager.generateOneAudioMessage(
                toPeer(MessageManager.generateDefaultAudioMessageBuilder(rafPath, voice_length), mChatType));
        if (msg.getAttachment() != null) {
            msg.getAttachment().setAudioLength(voice_length);
        }
        send(msg);
    }

    protected void resendMessage(ChatMessage msg) {
        msg.setStatus("inprogress");
        updateMessage(msg);
        MessageManager.getInstance().sendMessage(msg);
    }

    /** A file that exists and holds something; otherwise the user is told. */
    protected boolean isFileSendable(String path) {
        if (!FileUtil.isFileExist(path) || new File(path).length() == 0) {
            showToast(StringRes.media_file_does_not);
            return false;
        }
        return true;
    }

    /** Whether the picture under uri can be decoded. */
    protected boolean isValidImage(Uri uri) {
        String path = pathOf(uri);
        if (path == null) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * The local path of uri: a file uri (or a bare path) as it is, content copied into a temporary
     * file; null when there is nothing to read.
     */
    private String pathOf(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            String path = uri.getPath();
            return FileUtil.isFileExist(path) ? path : null;
        }
        String temp = FileUtil.genTempFilePath("");
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return FileUtil.copyFile(in, temp) ? temp : null;
        } catch (Exception e) {
            Log.w(TAG, "read " + uri + " failed:" + e.getMessage());
            return null;
        }
    }

    /** Opens the file of a file message with the app that handles its type. */
    protected void openFile(ChatMessage msg) {
        if (msg.getAttachment() == null || !FileUtil.isFileExist(msg.getAttachment().getSrcUri())) {
            showToast(StringRes.media_file_does_not);
            return;
        }
        AkeyChatUtils.openFile(this, msg.getAttachment().getSrcUri());
    }

    // ---- voice recording ----

    protected void initRecordView() {
        recordAudioView = new RecordPopupPresenter(getIBaseActivity());
    }

    @NonNull
    @Override
    public RecordAudioView getRecordAudioView() {
        if (recordAudioView == null) {
            initRecordView();
        }
        return recordAudioView;
    }

    @NonNull
    @Override
    public ChatStateListener getAudioSend() {
        return this;
    }

    // ---- the proximity sensor: near the ear a clip plays through the earpiece ----

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mAudioManager == null || mProximitySensor == null || !mIsPlaying) {
            return;
        }
        boolean near = event.values[0] < mProximitySensor.getMaximumRange();
        mAudioMode = near ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL;
        mAudioManager.setSpeakerphoneOn(!near);
        mAudioManager.setMode(mAudioMode);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // ---- the peer's messages ----

    private boolean isOfThisChat(ChatMessage msg) {
        return msg != null && mWith != null && mWith.equals(msg.getWith());
    }

    /** A message of this chat arrived or changed: the rows are loaded again. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageUpdateEvent event) {
        if (isOfThisChat(event.message)) {
            refreshView(false);
        }
    }

    /** A message of this chat was sent or failed: its row shows the new status. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageStatusChangedEvent event) {
        if (!isOfThisChat(event.message)) {
            return;
        }
        int index = indexOfMessage(event.message.getUniqueId());
        if (index >= 0 && mAdapter != null) {
            mAdapter.notifyItemChanged(index);
        }
    }
}
