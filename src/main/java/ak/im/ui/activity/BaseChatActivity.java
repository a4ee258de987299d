package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.callback.JidRemoteDestroyHandler;
import ak.im.module.AKTopic;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.module.User;
import ak.im.modules.dlp.DLPManger;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.view.FaceRelativeLayout;
import ak.im.ui.view.MessageListAdapter;
import ak.im.ui.view.MsgLongClickAdapter;
import ak.im.ui.view.PullDownList;
import app.contract.MiyunClassifyPresenter;
import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.ViewIds;
import app.task.DownloadAudioTask;
import app.view.AttachListView;
import contract.CallMessageHandler;
import event.SessionSyncFinishEvent;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.FileTypeUtils;
import im.utils.FileUtil;
import im.utils.MediaTypeUtils;
import im.utils.Log;
import io.github.rockerhieu.emojicon.EmojiconTextView;
import io.reactivex.Observable;
import listener.MessageClickListener;
import res.StringRes;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the single chat (ChatActivity) and the group chat (GroupChatActivity): the views both
 * screens share (title bar, message list, input bar and its buttons, quote bar), audio playing
 * and recording with the proximity sensor, the long-press menu of a message and the actions both
 * offer on it. The message pool is the subclass's presenter (messagePresenter); what differs per
 * chat kind (names, permissions, the menu actions) the subclasses implement.
 */
public abstract class BaseChatActivity extends BaseActivity implements SensorEventListener, AttachListView {
    private static final String TAG = "BaseChatActivity";
    /** The long-press menu codes that onMessageLongClick handles. */
    protected static final int OP_REPLY = 0, OP_COPY = 2, OP_FORWARD = 5, OP_DELETE = 6, OP_REMOTE_REMOVE = 7,
            OP_ATTENTION = 1, OP_ATTENTION_LIST = 9, OP_SAVE_AS = 10, OP_KICK_MEMBER = 11, OP_STORE_CLOUD = 13, OP_QR_CODE = 15,
            OP_MULTI_SELECT = 16, OP_ADD_EMOTICON = 18, OP_WITHDRAW = 19;

    protected String chatType;
    protected Group group;
    protected CallMessageHandler messagePresenter;
    /** The cloud folders of the private cloud chat; null elsewhere. */
    protected MiyunClassifyPresenter chatPresenter;
    protected MessageListAdapter chatAdapter;
    protected PullDownList messageList;
    protected FaceRelativeLayout chatController;
    protected EditText chatInput;
    protected View sendButton;
    protected View mainHeadView;
    protected View titleView;
    protected TextView nameText;
    protected TextView statusText;
    protected TextView countText;
    protected TextView memberCountText;
    protected TextView emojiSubtitleView;
    protected TextView aiHeaderText;
    protected TextView dlpTextView;
    protected View botHintView;
    protected ImageView iconView;
    protected ImageView authImg;
    protected ImageView akeyIcon;
    protected ImageView attachManageImg;
    protected ImageView attentionImage;
    protected ImageView emojiButton;
    protected ImageView imageSmlBtn;
    protected ImageView fileIcon;
    protected ImageView burnImage;
    protected View burnIcon;
    protected View onlyReadIcon;
    protected View allowImage;
    protected View chatBgView;
    /** The quote bar above the input; its tag is the quoted message. */
    protected View tagView;
    /** The blackboard of a group chat (the top @ or attention message). */
    protected View contentLayout;
    protected View listScroll;
    protected TextView headerText;
    protected EmojiconTextView emojiTitleView;
    protected PopupWindow popupWindow;

    /** "never_burn", "burn_after_read" or "antiShot": the destroy mode of what is sent next. */
    protected String burnMode = "never_burn";
    /** "attention" while a group chat writes attention messages, else "". */
    protected String draftText = "";
    /** "spec_attn_on" while a group chat shows only its special attention members. */
    protected String attentionState;
    /** The member whose messages alone a group chat shows, or null. */
    protected String pendingUniqueId;
    protected String pendingSessionId;
    protected ArrayList<User> atUserList;
    protected ArrayList<User> selectedUsers = new ArrayList<>();
    protected AKTopic currentTopic;
    protected boolean isInputEnabled = true;
    protected boolean chatLoaded;
    protected boolean hasPendingSend;
    protected long lastClickTime;
    protected int lastPosition;
    protected File cameraFile;
    /** The handler the presenter runs its database queries on. */
    protected Handler lastQuery;
    private HandlerThread queryThread;

    protected AudioManager audioManager;
    protected SensorManager sensorManager;
    protected Sensor proximitySensor;
    protected InputMethodManager inputMethodManager;
    protected MediaPlayer mediaPlayer = new MediaPlayer();
    protected boolean audioPlaying;
    protected AudioRecorder audioRecorder = new AudioRecorder();
    private ChatMessage playingMessage;
    private boolean playingContinuous;

    /** Shows or hides the voice panel of the input bar. */
    protected View.OnClickListener voiceClickListener = v -> {
        if (!isInputEnabled) {
            return;
        }
        chatController.hideFaceView();
        chatController.hideAddMoreView();
        if (chatController.isVoiceViewVisible()) {
            chatController.hideVoiceView();
        } else {
            getIBaseActivity().closeInput();
            chatController.displayVoiceView();
        }
    };

    /** The voice recorder of the input bar; touchDown while the record button is held. */
    protected static class AudioRecorder {
        private MediaRecorder recorder;
        private File file;
        private long startTime;
        private boolean touchDown;

        public boolean isTouchDown() {
            return touchDown;
        }

        public void setTouchDown(boolean touchDown) {
            this.touchDown = touchDown;
        }

        public boolean isRecording() {
            return recorder != null;
        }

        public void start(File out) throws Exception {
            file = out;
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(out.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            startTime = System.currentTimeMillis();
        }

        /** Stops and returns the length in ms; 0 when nothing usable was recorded. */
        public long stop() {
            if (recorder == null) {
                return 0;
            }
            long duration = System.currentTimeMillis() - startTime;
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                duration = 0;
            } finally {
                recorder.release();
                recorder = null;
            }
            return duration;
        }

        public File getFile() {
            return file;
        }
    }

    // ---------------------------------------------------------------- what the subclasses are

    protected abstract String getName();

    protected abstract String getWith();

    public abstract String getDisplayName();

    public abstract void inflateTitle();

    public abstract void refreshTitle();

    public abstract void inflateAdapter(List<ChatMessageItem> list);

    public abstract boolean isBlackBord();

    /** Handles the "all synced" event: reloads the pool, or closes a chat that no longer exists. */
    protected abstract void initViews();

    /** The status line under the title. */
    protected abstract void initListeners();

    /** Colours and visibility for the current security mode. */
    protected abstract void refreshMessageList();

    /** The info of the user with this JID changed. */
    protected abstract void setTitleText(String with);

    /** Asks whether to destroy the chat's messages on every side (the destroy button). */
    protected abstract void setTitleRes(int resId);

    /** Plays the next unread audio message after one finished. */
    protected abstract void showMessageReply(ChatMessage message);

    protected abstract void onMessageLongClick(ChatMessage message, MsgLongClickMenuItem item, View view);

    /** Whether the user may withdraw what he sent. */
    protected abstract boolean canSendMessage();

    /** Whether the user may remove this message, sent by someone else, on every side. */
    protected abstract boolean canDeleteMessage(ChatMessage message);

    /** True when burn messages are forbidden here, so the burn buttons are hidden. */
    protected abstract boolean shouldShowBurn();

    /** The input bar after the security mode changed; single chats do this in refreshMessageList. */
    protected void resetInput() {
    }

    /** Stops the reply of a custom AI bot; only bot chats have one. */
    public Observable<Akeychat.InterceptBotMsgResponse> stopAi() {
        return Observable.empty();
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatType = getIntent().getStringExtra("message.prop.chattype");
        String aimGroup = getIntent().getStringExtra("aim_group");
        if (aimGroup != null) {
            GroupManager gm = GroupManager.getInstance();
            group = gm.getGroupBySimpleName(gm.getSimpleNameByGroupname(aimGroup));
            if (chatType == null) {
                chatType = "group";
            }
        } else if (chatType == null) {
            chatType = "single";
        }
        queryThread = new HandlerThread("chat-query");
        queryThread.start();
        lastQuery = new Handler(queryThread.getLooper());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        getIBaseActivity().registerSecurityChangedListener(this::onSecurityChanged);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (audioRecorder.isRecording()) {
            stopRecording(false, true);
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        if (queryThread != null) {
            queryThread.quitSafely();
        }
        super.onDestroy();
    }

    /**
     * A card chosen for this chat (request 26 of the operation grid), a picked file (13) and picked
     * images (17, their paths in "imageUrl", or the picker's one uri) are sent here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 26 && resultCode == RESULT_OK && data != null && messagePresenter != null) {
            String name = data.getStringExtra("ucg-n");
            if (!TextUtils.isEmpty(name)) {
                messagePresenter.sendCardMessage(name, data.getStringExtra("select_a_chat"), burnMode);
            }
        } else if ((requestCode == AkeyChatUtils.RESULT_CHOOSE_FILE || requestCode == AkeyChatUtils.RESULT_CHOOSE_MEDIA) && resultCode == RESULT_OK && data != null && messagePresenter != null) {
            ArrayList<String> picked = data.getStringArrayListExtra("imageUrl");
            if (picked == null) {
                picked = new ArrayList<>();
                picked.add(String.valueOf(data.getData()));
            }
            for (String uri : picked) {
                String path = FileUtil.getPath(this, Uri.parse(uri.replaceAll("%3A", "/")));
                int size = AkeyChatUtils.judgeFileSize(path);
                if (size != AkeyChatUtils.FILE_SIZE_OK) {
                    AkeyChatUtils.handleJudgeFileSizeResult(getIBaseActivity(), size);
                } else {
                    messagePresenter.sendFileMessage(path, requestCode == AkeyChatUtils.RESULT_CHOOSE_MEDIA || FileTypeUtils.isImage(path), burnMode);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open panel of the input bar.
        if (keyCode == KeyEvent.KEYCODE_BACK && chatController != null && (chatController.isFaceViewVisible()
                || chatController.isAddMoreViewVisible() || chatController.isVoiceViewVisible())) {
            chatController.hideFaceView();
            chatController.hideAddMoreView();
            chatController.hideVoiceView();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionSyncFinish(SessionSyncFinishEvent event) {
        initViews();
    }

    /**
     * A new message stored for this chat (one received) joins its list; received while the chat is
     * in front, it is read there: the session's unread count is cleared here and on the server.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatMessage(app.event.ChatMessageEvent event) {
        if (event.isAdd() && messagePresenter != null) {
            ChatMessage message = event.getMsg();
            messagePresenter.addMessageIntoMessagePool(message);
            if ("recv_message".equals(message.getDir()) && getWith() != null
                    && getWith().equals(message.getWith()) && getWith().equals(AKApplication.getsCurrentChatUser())) {
                SessionManager.getInstance().cleanUnreadMsgOnRemoteAndLocalByWith(getWith(), 0, Long.toString(DateUtils.getRightTime()));
            }
        }
    }

    /** A received file message (as any changed message) comes as MessageUpdateEvent: it joins or replaces its row. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageUpdate(event.MessageUpdateEvent event) {
        if (messagePresenter != null) {
            messagePresenter.addMessageIntoMessagePool(event.message);
        }
    }

    /** A picture's thumbnail of this chat found or downloaded (BitmapWorkerTask): its row shows it once it is here. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onThumbLoaded(app.event.ImageScaleRequest event) {
        if (getWith() != null && getWith().equals(event.getMsg().getWith()) && FileUtil.checkPathValid(
                ak.im.sdk.manager.GlideImageManager.getInstance().getCachedPath(event.getMsg().getUniqueId(), event.isRef()))) {
            notifyDataChanged();
        }
    }

    /** A message of this chat was sent (the server's receipt) or failed: its row shows the new status. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageStatusChanged(event.MessageStatusChangedEvent event) {
        if (event.message != null && messagePresenter != null) {
            messagePresenter.justReplaceThisMsg(event.message);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoUpdate(app.event.UserUpdateEvent event) {
        if (event.user != null) {
            setTitleText(event.user.getJID());
        }
    }

    private void onSecurityChanged() {
        refreshMessageList();
        resetInput();
    }

    /** The AKey icon: switches the security mode on or off. */
    protected void onFloatActionClicked() {
        getIBaseActivity().openOrCloseSecMode(result -> updateAKeyIcon());
    }

    // ---------------------------------------------------------------- views

    /** Looks up the shared views; called once the layout is set. */
    protected void initViews2() {
        chatController = findViewById(ViewIds.chat_input_layout);
        chatController.setActivityContext(this);
        // a saved emoticon tapped in the face panel is sent from its file in the emoticon folder
        chatController.setOnEmoticonClickListener(e -> {
            if (messagePresenter != null) {
                messagePresenter.sendEmoticonMessage(FileUtil.getEmoticonPath() + MediaTypeUtils.decreaseFileNameLength(e.getUrl()), burnMode);
            }
        });
        chatInput = findViewById(ViewIds.chat_content);
        sendButton = findViewById(ViewIds.chat_normal_sendbtn);
        messageList = findViewById(ViewIds.chat_list);
        messageList.setLayoutManager(new LinearLayoutManager(this));
        mainHeadView = findViewById(ViewIds.mainHeadView);
        titleView = findViewById(ViewIds.title_view);
        nameText = findViewById(ViewIds.name_view);
        statusText = findViewById(ViewIds.back_btn);
        countText = findViewById(ViewIds.tv_status);
        memberCountText = findViewById(ViewIds.tv_member_or_state);
        emojiSubtitleView = findViewById(ViewIds.tv_sub);
        aiHeaderText = findViewById(ViewIds.ai_title);
        dlpTextView = findViewById(ViewIds.ai_content);
        botHintView = findViewById(ViewIds.ai_content_layout);
        iconView = findViewById(ViewIds.head_view);
        authImg = findViewById(ViewIds.iv_auth);
        akeyIcon = findViewById(ViewIds.akey_icon);
        attachManageImg = findViewById(ViewIds.attach_manage_img);
        emojiButton = findViewById(ViewIds.chat_emoji_btn);
        imageSmlBtn = findViewById(ViewIds.image_sml_btn);
        fileIcon = findViewById(ViewIds.iv_tool_file);
        burnImage = findViewById(ViewIds.burn_image);
        burnIcon = findViewById(ViewIds.iv_noshot);
        onlyReadIcon = findViewById(ViewIds.iv_only_read);
        allowImage = findViewById(ViewIds.destroy_btn);
        chatBgView = findViewById(ViewIds.rl_chat_bg);
        tagView = findViewById(ViewIds.reply_layout);
        tagView.setVisibility(View.GONE);
    }

    /** Closes the panels of the input bar and puts the cursor after the restored draft. */
    protected void initChatHelper() {
        chatController.hideFaceView();
        chatController.hideAddMoreView();
        chatController.hideVoiceView();
        chatInput.setSelection(chatInput.getText().length());
    }

    /** Title, status line and the colours of the current security mode. */
    protected void initChatView() {
        inflateTitle();
        initListeners();
        refreshMessageList();
        if (chatAdapter != null) {
            chatAdapter.setTopic(currentTopic);
        }
    }

    /** The list whose rows show the progress of attachment downloads. */
    @Override
    public MessageListAdapter getAdapter() {
        return chatAdapter;
    }

    public void bindListViewAdapter(MessageListAdapter adapter) {
        messageList.setAdapter(adapter);
    }

    public void notifyDataChanged() {
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    protected void updateAKeyIcon() {
        if (akeyIcon != null) {
            akeyIcon.setImageResource(AKeyManager.isSecurity() ? DrawableRes.main_akey_security : DrawableRes.main_akey);
        }
    }

    /** The "+" button of the input bar in the colours of the security mode. */
    protected void updateMoreOptionsIcon() {
        View more = chatController.findViewById(ViewIds.chat_add_more_btn);
        if (more instanceof ImageView) {
            ((ImageView) more).setImageResource(AKeyManager.isSecurity() ? DrawableRes.ic_main_plus : DrawableRes.ic_main_plus_unse);
        }
    }

    /** The secondary texts of the title bar in the plain-mode colour. */
    protected void resetTitleColors() {
        int color = ContextCompat.getColor(this, ColorRes.unsec_title_txt_color);
        for (TextView tv : new TextView[]{memberCountText, emojiSubtitleView, aiHeaderText, dlpTextView}) {
            if (tv != null) {
                tv.setTextColor(color);
            }
        }
    }

    protected void setEmojiVisibility(int visibility) {
        emojiSubtitleView.setVisibility(visibility);
    }

    /** The status line of a group: the hint, or "connecting" while the connection is down. */
    protected String buildTitleText(String hint) {
        return getLoginStatusHint(hint);
    }

    /** The status line, or "connecting" while the connection is down. */
    protected String getLoginStatusHint(String status) {
        return XMPPConnectionManager.getInstance().isEffective() ? status : getString(StringRes.connecting);
    }

    /** The burn buttons, hidden where burning is forbidden. */
    protected void refreshHeaderView() {
        boolean forbidden = shouldShowBurn();
        if (forbidden && !"never_burn".equals(burnMode)) {
            burnMode = "never_burn";
        }
        if (burnImage != null) {
            burnImage.setVisibility(forbidden ? View.GONE : View.VISIBLE);
        }
        setSwitchImg();
        inflateTitle();
    }

    /** A topic chat shows only the messages of the topic named by the intent. */
    protected void initTopic() {
        String topic = getIntent().getStringExtra("topic");
        if (TextUtils.isEmpty(topic)) {
            return;
        }
        currentTopic = MessageManager.getInstance().getTopic(topic, getWith());
        if (currentTopic != null) {
            nameText.setText("#" + currentTopic.topic);
        }
    }

    /** The title and the reply panel of a custom AI bot. */
    protected void updateAiHeader() {
        if (aiHeaderText != null) {
            aiHeaderText.setVisibility("bot".equals(chatType) ? View.VISIBLE : View.GONE);
        }
    }

    protected void initAiPanel() {
        View stop = findViewById(ViewIds.ai_button);
        if (stop != null) {
            stop.setOnClickListener(v -> stopAi().as(bindAutoDispose()).subscribe(r -> hideBotHint(), e -> hideBotHint()));
        }
        View close = findViewById(ViewIds.ai_close);
        if (close != null) {
            close.setOnClickListener(v -> hideBotHint());
        }
    }

    private void hideBotHint() {
        if (botHintView != null) {
            botHintView.setVisibility(View.GONE);
        }
    }

    // ---------------------------------------------------------------- input bar

    protected void bindButtonListeners() {
        if (imageSmlBtn != null) {
            imageSmlBtn.setOnClickListener(v -> AkeyChatUtils.startSelectImageActivity(getIBaseActivity(), null));
        }
        if (fileIcon != null) {
            fileIcon.setOnClickListener(v -> AkeyChatUtils.handleFileSendAction(getIBaseActivity(), getName()));
        }
        View destroy = findViewById(ViewIds.destroy_btn);
        if (destroy != null) {
            destroy.setOnClickListener(v -> setTitleRes(StringRes.dialog_group_destroy_alert));
        }
        View closeQuote = findViewById(ViewIds.reply_delbtn);
        if (closeQuote != null) {
            closeQuote.setOnClickListener(v -> setMessageVisible(false, null));
        }
        View record = findViewById(ViewIds.voice_record_img);
        if (record != null) {
            record.setOnTouchListener(this::onRecordTouch);
        }
    }

    /** Holding the record button records; releasing it sends, sliding off it cancels. */
    private boolean onRecordTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    getIBaseActivity().getRxPermissions().request(Manifest.permission.RECORD_AUDIO)
                            .as(bindAutoDispose()).subscribe(granted -> Log.i(TAG, "record permission:" + granted));
                    return true;
                }
                stopPlayingAudio();
                try {
                    audioRecorder.start(new File(FileUtil.getUserFilePath(), "voice_" + System.currentTimeMillis() + ".amr"));
                    audioRecorder.setTouchDown(true);
                } catch (Exception e) {
                    Log.w(TAG, "start recording failed:" + e.getMessage());
                    stopRecording(false, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
                boolean inside = event.getX() >= 0 && event.getY() >= 0 && event.getX() <= v.getWidth() && event.getY() <= v.getHeight();
                stopRecording(inside, true);
                audioRecorder.setTouchDown(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                stopRecording(false, true);
                audioRecorder.setTouchDown(false);
                return true;
            default:
                return false;
        }
    }

    /**
     * Ends a recording: with send a recording of at least one second is sent as an audio message,
     * anything else is deleted. released says the record button is no longer held.
     */
    protected void stopRecording(boolean send, boolean released) {
        if (released) {
            audioRecorder.setTouchDown(false);
        }
        if (!audioRecorder.isRecording()) {
            return;
        }
        long duration = audioRecorder.stop();
        File file = audioRecorder.getFile();
        if (send && duration >= 1000 && file != null && file.length() > 0) {
            messagePresenter.sendAudioMessage(file.getAbsolutePath(), duration, burnMode);
        } else {
            if (send) {
                getIBaseActivity().showToast(StringRes.speaking_too_short);
            }
            if (file != null) {
                file.delete();
            }
        }
    }

    /** The burn-after-read (burnImage) and no-screenshot (burnIcon) switches. */
    protected void bindBurnModeButtons(View antiShotButton, View burnButton) {
        if (burnButton != null) {
            burnButton.setOnClickListener(v -> switchBurnMode("burn_after_read"));
        }
        if (antiShotButton != null) {
            antiShotButton.setOnClickListener(v -> switchBurnMode("antiShot"));
        }
        setSwitchImg();
    }

    private void switchBurnMode(String mode) {
        if (shouldShowBurn()) {
            getIBaseActivity().showToast(getString(StringRes.burn_not_support_in_session, getDisplayName()));
            return;
        }
        burnMode = mode.equals(burnMode) ? "never_burn" : mode;
        setSwitchImg();
    }

    /** The switch images of the current burn mode. */
    protected void setSwitchImg() {
        if (burnImage != null) {
            burnImage.setImageResource("burn_after_read".equals(burnMode) ? DrawableRes.need_burn_mode : DrawableRes.never_burn_mode);
        }
        if (burnIcon instanceof ImageView) {
            ((ImageView) burnIcon).setImageResource("antiShot".equals(burnMode) ? DrawableRes.need_burn_noshot : DrawableRes.ic_noshot_unselect);
        }
    }

    /** The read-only switch: files sent while it is on can't be forwarded or saved. */
    protected void bindOnlyReadToggle(View toggle) {
        if (toggle == null) {
            return;
        }
        toggle.setOnClickListener(v -> {
            v.setSelected(!v.isSelected());
            if (v.isSelected()) {
                getIBaseActivity().showToast(getString(StringRes.only_read_send_one, getDisplayName()));
            }
        });
    }

    /** The button that scrolls to the newest message, shown while the list is scrolled up. */
    protected void bindFastDownListener() {
        View fastDown = findViewById(ViewIds.fast_down);
        if (fastDown == null) {
            return;
        }
        fastDown.setVisibility(View.GONE);
        fastDown.setOnClickListener(v -> {
            messagePresenter.jumpToMessageListBottom();
            v.setVisibility(View.GONE);
        });
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                fastDown.setVisibility(recyclerView.canScrollVertically(1) ? View.VISIBLE : View.GONE);
            }
        });
    }

    /** Switches a group chat between attention (blackboard) messages and plain ones. */
    protected void setAttentionSelected(boolean selected) {
        draftText = selected ? "attention" : "";
        if (attentionImage != null) {
            attentionImage.setSelected(selected);
        }
    }

    /** Whether a group chat shows only one member's messages. */
    protected boolean isWatchingSomebody() {
        return !TextUtils.isEmpty(pendingUniqueId);
    }

    protected void setInputContent(String content) {
        if (content == null) {
            return;
        }
        chatInput.setText(content);
        chatInput.setSelection(chatInput.getText().length());
        chatInput.requestFocus();
        inputMethodManager.showSoftInput(chatInput, 0);
    }

    /** Shows the quote bar with the message (visible), or clears it. */
    protected void setMessageVisible(boolean visible, ChatMessage message) {
        tagView.setTag(visible ? message : null);
        tagView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            View ai = findViewById(ViewIds.reply_ai_layout);
            if (ai != null) {
                ai.setVisibility(View.GONE);
            }
        }
    }

    /** Quotes the message from the sender name; ai also asks the AI bot to answer it. */
    protected void showMessageWithAiReply(ChatMessage message, String name, boolean ai) {
        TextView title = findViewById(ViewIds.reply_title);
        if (title != null) {
            title.setText(name);
        }
        TextView content = findViewById(ViewIds.reply_content);
        if (content != null) {
            content.setText(message.getContent());
        }
        setMessageVisible(true, message);
        View aiLayout = findViewById(ViewIds.reply_ai_layout);
        if (aiLayout != null) {
            aiLayout.setVisibility(ai ? View.VISIBLE : View.GONE);
        }
    }

    protected void sendTextMessage(String content, ChatMessage quote, String burnMode, boolean fromInput, String attention) {
        messagePresenter.sendTextMessage(content, quote, burnMode, fromInput, attention);
    }

    protected void sendPlainTextMessage(String content, String burnMode, boolean fromInput, String attention) {
        messagePresenter.sendTextMessage(content, null, burnMode, fromInput, attention);
    }

    // ---------------------------------------------------------------- messages

    /** Shows the list after a message was put into the pool; jump scrolls to it. */
    protected void handleMsgPoolAfterSend(ChatMessage message, boolean jump) {
        notifyDataChanged();
        if (jump) {
            messagePresenter.jumpToMessageListBottom();
        }
    }

    protected void resendMessage(ChatMessage message) {
        messagePresenter.resendMessage(message);
    }

    /** Resending needs the connection. */
    protected boolean canResendMessage() {
        return XMPPConnectionManager.getInstance().isEffective();
    }

    protected void showResendConfirm(ChatMessage message) {
        getIBaseActivity().showAlertDialog(getString(StringRes.chat_resend_confirm), v -> {
            getIBaseActivity().dismissAlertDialog();
            resendMessage(message);
        });
    }

    /** A group message can be sent again only while the group is joined; a join is asked for. */
    protected boolean ensureGroupJoined() {
        if (group == null) {
            return false;
        }
        if (!group.isJoined()) {
            GroupManager.getInstance().checkRequestJoinMUC(group.getName());
        }
        return group.isJoined();
    }

    protected void destroyRemoteMessage(ChatMessage message) {
        messagePresenter.destroyRemoteMessage(message);
    }

    protected void showDeleteMessageDialog(ChatMessage message) {
        getIBaseActivity().showAlertDialog(getString(StringRes.chat_delete_message_confirm), v -> {
            getIBaseActivity().dismissAlertDialog();
            messagePresenter.deleteMessage(message);
        });
    }

    /** Destroys all messages of the chat on every side (a single chat by the jid remote destroy). */
    protected void destroyGroupChat() {
        getIBaseActivity().dismissAlertDialog();
        if (group == null) {
            MessageManager.addHandlerIntoSender(new JidRemoteDestroyHandler(getWith()));
            MessageManager.getInstance().deleteSessionMessage(getWith());
            messagePresenter.loadMessageFromDatabase(false);
            return;
        }
        AkeyChatUtils.destroyGroupAllMsgs(getIBaseActivity(), group);
    }

    protected List<ChatMessage> getAllImageMessage() {
        return messagePresenter.getAllImageMessage();
    }

    /** Marks a received message read here and tells the server. */
    protected void markAsRead(ChatMessage message) {
        if (!"read".equals(message.getReadStatus())) {
            message.setReadStatus("read");
            MessageManager.getInstance().updateReadStatus(message.getId(), "read");
        }
        ArrayList<String> ids = new ArrayList<>();
        ids.add(message.getUniqueId());
        MessageManager.setReadToServer(ids, getWith(), chatType);
    }

    protected void copyToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null && text != null) {
            cm.setPrimaryClip(ClipData.newPlainText("message", text));
            getIBaseActivity().showToast(StringRes.copy_success_tips);
        }
    }

    /** The message, or the article of it that was pressed (tag), as a message to pass on. */
    private ChatMessage messageToPass(ChatMessage message, Object tag) {
        if (tag instanceof IMMessage.ArticleMsgInfo) {
            return MessageManager.generateOneArticleMessage((IMMessage.ArticleMsgInfo) tag, chatType, getWith());
        }
        return message;
    }

    /** Forwards one message: the chat to send it to is chosen in the recent chat list. */
    protected void forwardMessage(ChatMessage message, Object tag) {
        ChatMessage m = messageToPass(message, tag);
        MessageManager.addOneMsgIntoTmp(m);
        Intent it = new Intent(this, RecentChatListActivity.class);
        it.putExtra("purpose", "dHJhbnNtaXQtbmV3LW1zZw==");
        it.putExtra("message.im.key", m.getUniqueId());
        startActivity(it);
    }

    /** Passes the message on through the waiting-to-transmit list. */
    protected void transmitMessage(ChatMessage message, Object tag) {
        List<ChatMessage> list = new ArrayList<>();
        list.add(messageToPass(message, tag));
        MessageManager.getInstance().setWaitingForTransmit(list);
        Intent it = new Intent(this, RecentChatListActivity.class);
        it.putExtra("purpose", "dHJhbnNtaXRfbXNncw==");
        startActivity(it);
    }

    /**
     * Starts selecting messages, with this one selected: a tap on a row selects or drops it, and
     * the bar in place of the input forwards or deletes the selection.
     */
    protected void enterMultiSelect(ChatMessage message) {
        if (chatAdapter == null) {
            return;
        }
        chatAdapter.enterSelectMode();
        chatAdapter.addASelectedMsgIntoRAM(message);
        chatAdapter.setSelectListener(messageClick(m -> {
            chatAdapter.handleItemClickInSelectMode(m, null);
            chatAdapter.notifyDataSetChanged();
        }));
        findViewById(ViewIds.chat_input_layout).setVisibility(View.GONE);
        findViewById(ViewIds.ll_multi_op_layout).setVisibility(View.VISIBLE);
        findViewById(ViewIds.tv_multi_transmit).setOnClickListener(v -> {
            MessageManager.getInstance().setWaitingForTransmit(chatAdapter.getSelectedMessage());
            exitMultiSelect();
            Intent it = new Intent(this, RecentChatListActivity.class);
            it.putExtra("purpose", "dHJhbnNtaXRfbXNncw==");
            startActivity(it);
        });
        findViewById(ViewIds.tv_multi_delete).setOnClickListener(v -> {
            for (ChatMessage m : chatAdapter.getSelectedMessage()) {
                messagePresenter.deleteMessage(m);
            }
            exitMultiSelect();
        });
        chatAdapter.notifyDataSetChanged();
    }

    /** Ends selecting: the input comes back. */
    protected void exitMultiSelect() {
        chatAdapter.exitSelectMode();
        findViewById(ViewIds.ll_multi_op_layout).setVisibility(View.GONE);
        findViewById(ViewIds.chat_input_layout).setVisibility(View.VISIBLE);
    }

    /** Back while selecting ends the selection, not the chat. */
    @Override
    public void onBackPressed() {
        if (chatAdapter != null && chatAdapter.isSelectMode()) {
            exitMultiSelect();
            return;
        }
        super.onBackPressed();
    }

    /** Opens a received file in the app that handles its type. */
    protected void openMessageFile(ChatMessage message) {
        if (!DLPManger.showDLPSourceFile(message)) {
            getIBaseActivity().showToast(StringRes.dlp_message);
            return;
        }
        File file = new File(message.getAttachment().getSrcUri());
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext == null ? "" : ext.toLowerCase());
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file), mime == null ? "*/*" : mime);
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(it);
        } catch (ActivityNotFoundException e) {
            getIBaseActivity().showToast(StringRes.chat_no_app_to_open);
        }
    }

    /** A DLP-protected attachment opens only where its policy allows. */
    protected void openDlpViewer(ChatMessage message) {
        openMessageFile(message);
    }

    /** The text of the QR code in an image message, or null. */
    protected String getQRCodeContent(ChatMessage message) {
        if (message.getAttachment() == null) {
            return null;
        }
        String path = message.getAttachment().getSrcUri();
        return im.utils.QrCodeUtils.decode(FileUtil.isFileExist(path) ? BitmapFactory.decodeFile(path) : null);
    }

    /** A card opens the profile of its user, or the info of its group. */
    protected void handleCardClick(ChatMessage message) {
        IMMessage.CardInfo card = message.getCardInfo();
        if (card == null) {
            return;
        }
        if ("group".equals(card.cardType)) {
            Intent it = new Intent(this, GroupInfoActivity.class);
            it.putExtra("aim_group", card.name);
            startActivity(it);
        } else {
            AkeyChatUtils.startUserInfoActivity(this, card.name);
        }
    }

    /** A vote message opens its vote, whose options a member answers there. */
    protected void openVoteInfo(ChatMessage message) {
        Akeychat.MucVoteMessageInfo vote = message.getmVoteInfo();
        if (vote == null) {
            return;
        }
        Intent it = new Intent(this, VoteInfoActivity.class);
        it.putExtra("vote_id", vote.getMucVoteId());
        it.putExtra("aim_group", message.getWith().split("@")[0]);
        it.putStringArrayListExtra("vote_options", new ArrayList<>(vote.getOptionListList()));
        startActivity(it);
    }

    protected void openReviewInfo(ChatMessage message) {
        MessageManager.addOneMsgIntoTmp(message);
        Intent it = new Intent(this, ReviewInfoActivity.class);
        it.putExtra("aim_group", getWith());
        it.putExtra("review_id", message.getmReviewInfo().getMucReviewId());
        it.putExtra("come_from", "chat");
        startActivity(it);
    }

    protected void bindCardListener() {
        chatAdapter.setmCardListener(messageClick(this::handleCardClick));
    }

    protected void bindVoteListener() {
        chatAdapter.setmVoteListener(messageClick(this::openVoteInfo));
    }

    /** A click on a message row (its tag) that is not the end of a long press goes to onMessage. */
    private MessageClickListener messageClick(java.util.function.Consumer<ChatMessage> onMessage) {
        return new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if (!isIgnoreClick()) {
                    onMessage.accept((ChatMessage) v.getTag());
                }
            }
        };
    }

    /** A shared web page opens in the browser. */
    protected void bindShareWebListener() {
        chatAdapter.setShareWebListener(messageClick(m -> AkeyChatUtils.startOutsideWeb(m.getContent(), this)));
    }

    /** An article shows its title and abstract. */
    protected void bindArticleListener() {
        chatAdapter.setmArticleListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                if (!isIgnoreClick() && v.getTag() instanceof IMMessage.ArticleMsgInfo) {
                    IMMessage.ArticleMsgInfo info = (IMMessage.ArticleMsgInfo) v.getTag();
                    getIBaseActivity().showAlertDialog(info.articleTitle + "\n" + info.articleAbstract,
                            view -> getIBaseActivity().dismissAlertDialog());
                }
            }
        });
    }

    // ---------------------------------------------------------------- long-press menu

    /** The menu entries for a message; built off the main thread. */
    protected Observable<ArrayList<MsgLongClickMenuItem>> loadLongClickMenuItems(ChatMessage message) {
        return Observable.fromCallable(() -> {
            ArrayList<MsgLongClickMenuItem> items = new ArrayList<>();
            String type = message.getType();
            boolean burn = "burn_after_read".equals(message.getDestroy());
            boolean sent = "send_message".equals(message.getDir());
            items.add(new MsgLongClickMenuItem(OP_REPLY, getString(StringRes.chat_menu_reply)));
            if ("text".equals(type) && !burn) {
                items.add(new MsgLongClickMenuItem(OP_COPY, getString(StringRes.copy_to_clipboard)));
            }
            if (!burn) {
                items.add(new MsgLongClickMenuItem(OP_FORWARD, getString(StringRes.transmit)));
            }
            if (("file".equals(type) || "image".equals(type) || "video".equals(type)) && !burn) {
                items.add(new MsgLongClickMenuItem(OP_SAVE_AS, getString(StringRes.chat_menu_save_as)));
            }
            if ("image".equals(type) && !burn) {
                items.add(new MsgLongClickMenuItem(OP_QR_CODE, getString(StringRes.chat_menu_qr_code)));
                items.add(new MsgLongClickMenuItem(OP_ADD_EMOTICON, getString(StringRes.chat_menu_add_emoticon)));
            }
            if (chatPresenter != null) {
                items.add(new MsgLongClickMenuItem(OP_STORE_CLOUD, getString(StringRes.chat_menu_store_cloud)));
            }
            if (group != null) {
                // the message marked for attention, or the mark taken back (GroupChatActivity reads the label)
                items.add(new MsgLongClickMenuItem(OP_ATTENTION, getString("attention".equals(message.getmAttention())
                        ? StringRes.cancel_atten_msg : StringRes.set_atten_msg)));
            }
            if (group != null && !sent && message.getFrom() != null) {
                com.alibaba.fastjson.JSONArray attention = group.getmAttentionList();
                String name = message.getFrom().split("@")[0];
                boolean listed = attention != null && attention.contains(name);
                items.add(new MsgLongClickMenuItem(OP_ATTENTION_LIST,
                        getString(listed ? StringRes.cancel_attention_list : StringRes.add_attention_list)));
                if (group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
                    items.add(new MsgLongClickMenuItem(OP_KICK_MEMBER, getString(StringRes.chat_menu_kick_member)));
                }
            }
            items.add(new MsgLongClickMenuItem(OP_MULTI_SELECT, getString(StringRes.multi_select)));
            if (sent && canSendMessage()) {
                items.add(new MsgLongClickMenuItem(OP_WITHDRAW, getString(StringRes.chat_menu_withdraw)));
            } else if (!sent && canDeleteMessage(message)) {
                items.add(new MsgLongClickMenuItem(OP_REMOTE_REMOVE, getString(StringRes.chat_menu_remote_remove)));
            }
            items.add(new MsgLongClickMenuItem(OP_DELETE, getString(StringRes.delete)));
            return items;
        });
    }

    /** Shows the menu at the pressed view; a choice goes to onMessageLongClick. */
    protected void showLongClickMenu(ArrayList<MsgLongClickMenuItem> items, View anchor, ChatMessage message) {
        if (items == null || items.isEmpty() || isFinishing()) {
            return;
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        ListView list = new ListView(this);
        list.setAdapter(new MsgLongClickAdapter(this, items));
        list.setOnItemClickListener((parent, view, position, id) -> {
            popupWindow.dismiss();
            onMessageLongClick(message, items.get(position), anchor);
        });
        popupWindow = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, ColorRes.white)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchor);
    }

    // ---------------------------------------------------------------- audio

    /**
     * Plays an audio message, or stops it when it is the one playing. With continuous the next
     * unread audio message follows when it ends.
     */
    protected void playAudioMessage(ChatMessage message, boolean continuous) {
        if (message == null || message.getAttachment() == null) {
            return;
        }
        boolean same = playingMessage != null && message.getUniqueId().equals(playingMessage.getUniqueId());
        stopPlayingAudio();
        if (same) {
            return;
        }
        String path = message.getAttachment().getSrcUri();
        if (!FileUtil.checkPathValid(path)) {
            DownloadAudioTask.downloadAudio(message);
            return;
        }
        if ("recv_message".equals(message.getDir()) && "unread".equals(message.getReadStatus())) {
            markAsRead(message);
            messagePresenter.refreshMessageReadStatus(message);
        }
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnCompletionListener(mp -> onAudioCompletion());
            mediaPlayer.prepare();
            mediaPlayer.start();
            audioPlaying = true;
            playingMessage = message;
            playingContinuous = continuous;
            if (chatAdapter != null) {
                chatAdapter.setmClickAudioMessageId(message.getUniqueId());
            }
            notifyDataChanged();
        } catch (Exception e) {
            Log.w(TAG, "play audio failed:" + e.getMessage());
            resetAudioState();
        }
    }

    private void onAudioCompletion() {
        ChatMessage finished = playingMessage;
        boolean continuous = playingContinuous;
        resetAudioState();
        if (continuous && finished != null) {
            ChatMessage next = messagePresenter.getNextUnreadAudio(finished);
            if (next != null) {
                showMessageReply(next);
            }
        }
    }

    private void stopPlayingAudio() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (playingMessage != null) {
            resetAudioState();
        }
    }

    /** No audio message playing any more. */
    protected void resetAudioState() {
        audioPlaying = false;
        playingMessage = null;
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if (chatAdapter != null) {
            chatAdapter.setmClickAudioMessageId("");
        }
        notifyDataChanged();
    }

    /** A sent audio message pressed. */
    protected void onAudioItemClick(View view) {
        playAudioMessage((ChatMessage) view.getTag(), false);
    }

    /** Held to the ear, a playing audio message moves to the earpiece. */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!audioPlaying || audioManager == null || proximitySensor == null) {
            return;
        }
        if (AkeyChatUtils.needSpeakerMode(event, proximitySensor.getMaximumRange())) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
