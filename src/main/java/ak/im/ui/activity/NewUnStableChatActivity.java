/*
 * Runs a temporary chat screen whose stored messages are deleted when the user closes it, with a
 * timer value that either side can set. onCreate builds every view and listener in init, starts
 * the manager's timer check, registers a receiver for timer-change broadcasts and binds the core
 * service; the bound ConnectionService later pushes timer configs and destroys the session. Timer
 * changes reach applyTimer either from the wheel picker (onTimerPicked) or from the peer broadcast
 * (UnstableTimeReceiver), and applyTimer hands the seconds to UnstableChatManager. Audio playback
 * state (mMediaPlayer, mIsPlaying, mPlayingAudioPath, audio mode) is shared by the message click
 * listeners, stopPlayAudio and the lifecycle callbacks.
 */
package ak.im.ui.activity;

import aidl.ConnectionService;

import ak.application.AKApplication;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.DownloadManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import app.task.DownloadAudioTask;
import ak.im.ui.view.ChatUtilGridView;
import ak.im.ui.view.FaceRelativeLayout;
import ak.im.ui.view.MessageListAdapter;
import ak.im.ui.view.PullDownList;
import ak.im.ui.view.WheelPickerDialog;
import ak.im.ui.wheelview.WheelView;
import ak.im.uitls.AKCAppConfiguration;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import im.utils.FileTypeUtils;
import im.utils.FileUtil;
import im.utils.KeyguardHelper;
import im.utils.Log;
import im.utils.SoundMeter;
import im.utils.StringUtils;
import im.utils.WakeLock;
import ak.presenter.impl.IRecordAudioViewPresenterImpl;
import ak.view.AKeyDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDiskIOException;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;

import common.StringHelper;

import app.event.AllowStateEvent;
import app.event.CloseChatEvent;
import app.event.DialogDismissEvent;
import app.event.UnreadCountEvent;

import wheel.AbstractWheelAdapter;

import app.ids.ActionRes;
import app.ids.AppContextHolder;
import app.ids.ColorRes;
import app.ids.DrawableRes;
import app.ids.LayoutRes;
import res.StringRes;
import app.ids.StyleRes;
import app.ids.ViewIds;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import listener.MessageClickListener;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.pjsua2.app.VoIpManager;

public class NewUnStableChatActivity extends AChatActivity {
    private final static String tag = "NewUnStableChatActivity";
    /**
     * Last timer in seconds parsed by applyTimer (15 when parsing fails); onDestroy sets it back
     * to 0.
     */
    private int timer_set = 0;
    /**
     * 当前定时器设置
     */
    private String curSelected = null;
    /**
     * Receives UNSTABLE_TIME_CHANGED broadcasts; registered in onCreate and unregistered in
     * onDestroy, so the two calls must stay paired.
     */
    private UnstableTimeReceiver timeReceiver;
    /**
     * 阅后即焚设置view
     */
    private WheelView mSecondsView;
    /**
     * 阅后即焚设置数据
     */
    private ArrayList<String> mNumbers;
    /**
     * Wheel index of the chosen timer entry; 4 matches the fifth entry added to mNumbers in init,
     * the 15-seconds option, which is also the label init shows when the manager has no current
     * time.
     */
    private int current_select = 4;
    private ImageView mOnlineImg;
    private TextView mUnreadTv;

    /**
     * Close button handler; it only asks for confirmation, and the session is torn down in
     * onConfirmClose.
     */
    private void onCloseClick(View v) {
        showCloseConfirmDialog();
    }

    /**
     * Online icon handler; switchChatMode is inherited, and refreshHead redraws the icon via
     * refreshModeImg on the next refresh.
     */
    private void onOnlineImgClick(View v) {
        switchChatMode();
    }

    private void selectPicFromLocal(View v) {
        AkeyChatUtils.startSelectImageActivity(getIBaseActivity(), null);
    }

    private void takePicture(View v) {
        takePicture();
    }

    private void sendVideo(View v) {
        AkeyChatUtils.startVideoRecord(getIBaseActivity());
    }

    /**
     * Passes only the part of the chat JID before the first '@', so "user@host" becomes "user".
     */
    private void sendfile(View v) {
        AkeyChatUtils.handleFileSendAction(getIBaseActivity(), getWith().split("@")[0]);
    }

    /**
     * Touch handler for the input box: on finger up it shows the keyboard and closes the emoji,
     * more-tools and voice panels so only one input surface is open. It returns false so the
     * EditText still handles the touch itself, for example to place the cursor.
     */
    private boolean dispatchEditTextTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.d(tag, "touch message input edit text");
            mim.showSoftInput(mETxtInput, InputMethodManager.SHOW_IMPLICIT);
            onInputTouched();
            mFaceRel.hideFaceView();
            mFaceRel.hideAddMoreView();
            mFaceRel.hideVoiceView();
        }
        return false;
    }


    /**
     * Sends the typed text after cleanup by checkTextBeforeSend; text flagged by checkSensitive is
     * refused with a toast and left in the box. Text longer than contentSizeLimit goes out as
     * several messages in order. The box is cleared only when every piece was sent; on a general
     * failure the unsent remainder is put back into the box, and on a disk IO error only a toast
     * is shown.
     */
    private void sendText(View v) {
        String mContent = mETxtInput.getText().toString();
        mContent = AkeyChatUtils.checkTextBeforeSend(mContent);

        if (!TextUtils.isEmpty(mContent)) {
            try {
                if (AccountManager.getInstance().checkSensitive(mContent)) {
                    getIBaseActivity().showToast(StringRes.lng_sensitive_text_fobid_send_info);
                    return;
                }
                // long text is sent in pieces of at most contentSizeLimit, without splitting a character
                boolean flag = true;
                while (flag) {
                    // The remaining text fits, so it goes out as the last piece and the loop ends.
                    if (mContent.length() <= AccountManager.getInstance().contentSizeLimit()) {
                        sendTextMessage(mContent, mChatType);
                        flag = false;
                    } else {
                        // string2Asii is run on the last four chars of the limit window; its
                        // result decides where this piece is cut.
                        int cInfo = StringUtils
                                .string2Asii(mContent
                                        .substring(
                                                AccountManager.getInstance().contentSizeLimit() - 4,
                                                AccountManager.getInstance().contentSizeLimit()));
                        // 判断是否包含存在超过4个字节的unicode编码
                        if (cInfo == 4) {
                            // Looks at the last char inside the window when string2Asii returned
                            // 4.
                            String lastCharCode = StringUtils.string2Unicode(mContent
                                    .substring(
                                            AccountManager.getInstance().contentSizeLimit() - 1,
                                            AccountManager.getInstance().contentSizeLimit()));
                            // If that char reads as one of the two listed codes, the cut moves
                            // back by one so that char starts the next piece instead of ending
                            // this one; with a limit of 1000 the piece is 999 chars and the rest
                            // starts at index 999.
                            if ("d83d".equals(lastCharCode) || "d83c".equals(lastCharCode)) {
                                sendTextMessage(mContent.substring(0, AccountManager.getInstance()
                                       .contentSizeLimit() - 1), mChatType);
                                mContent = mContent.substring(AccountManager
                                        .getInstance().contentSizeLimit() - 1);
                            } else {
                                // Otherwise the full window is sent and the cut lands exactly at
                                // the limit.
                                sendTextMessage(mContent.substring(0, AccountManager.getInstance()
                                        .contentSizeLimit()), mChatType);
                                mContent = mContent.substring(AccountManager
                                        .getInstance().contentSizeLimit());
                            }

                        } else {
                            // The cut is at limit - 4 + cInfo: with a limit of 1000 and cInfo 2,
                            // the piece holds chars 0..997 and the remainder starts at index 998.
                            sendTextMessage(mContent.substring(0,
                                    (AccountManager.getInstance().contentSizeLimit() - 4 + cInfo)), mChatType);
                            mContent = mContent.substring(AccountManager
                                    .getInstance().contentSizeLimit() - 4 + cInfo);

                        }

                    }

                }
                // Reached only after every piece was sent; an exception skips this and leaves the
                // text for the handlers below.
                mETxtInput.setText("");
            } catch (SQLiteDiskIOException e) {
                e.printStackTrace();
                showToast(getString(StringRes.db_exception_msg_cant_display));
            } catch (Exception e) {
                showToast(getResources().getString(StringRes.send_message_failure));
                e.printStackTrace();
                // Puts back what was still unsent, so pieces that already went out are not typed
                // again.
                mETxtInput.setText(mContent);
            }

        }

    }

    /**
     * Created in init; onPlayAudio arms its screen-off listener for the clip length and the stop
     * paths clear it. Destroyed in onDestroy.
     */
    protected WakeLock mWakeLock;

    /**
     * Stops the player only when it is really playing, but always clears the screen-off listener
     * and resets the audio mode, so it can be called even when playback already ended.
     */
    @Override
    protected void stopPlayAudio() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        mWakeLock.clearScreenOffListener();
        resetMode();
    }

    /**
     * Puts audio back into normal state after playback: normal mode, music volume re-applied,
     * playing flags cleared, audio focus unmuted and the adapter's clicked-audio id emptied so no
     * row stays marked as playing. Errors are only logged so a stop never throws.
     */
    private void resetMode() {
        try {
            mAudioMode = AudioManager.MODE_NORMAL;
            mAudioManager.setMode(mAudioMode);
            resetMusicVolume();
            mIsPlaying = false;
            mIsAKeyMessage = false;
            AkeyChatUtils.muteAudioFocus(context, false);
            mAdapter.setmClickAudioMessageId(StringHelper.getEmptyString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the current music volume back unchanged; flag 0 means no volume UI is shown.
     */
    private void resetMusicVolume() {
        if (mAudioManager == null) {
            Log.w(tag, "audio manager is null");
            return;
        }
        int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * Ends the session: marks the timer as over, deletes every stored unstable message and
     * finishes the screen. finish does not return early, so the remote destroy below still runs,
     * and only when the service is connected and has been bound once.
     */
    private void closeUnstableChat() {
        UnstableChatManager.getIntance().setIsOver(true);
        UnstableChatManager.getIntance().deleteAllUnstableMessage();
        finish();
        if (mService != null && mBound) {
            try {
                mService.unstablechat_destroy(UserManager.getInstance().getUserMe().getJID(), mChatUser.getJID(), UnstableChatManager.getIntance().getmActiveUnstableChatID());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays a voice message: files under the vault path are copied to a temp file first, any
     * running clip is stopped, the screen-off listener is armed for the clip length in
     * milliseconds (a 12 s clip gives 12000), then the player is reset, fed the path, put into the
     * current audio mode, prepared and started. The clicked message id is given to the adapter.
     * Any failure is only logged; mIsPlaying is already true by then.
     */
    private void onPlayAudio(String audioPath, ChatMessage chatMessage) {
        Log.d(tag, "play audio file: " + audioPath);
        try {
            if (FileUtil.isVaultPath(audioPath)) {
                // When going here means the audio is from vault
                audioPath = FileUtil.copyVaultFileToTemp(audioPath).getAbsolutePath();
            }
            mIsPlaying = true; // playing status
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mWakeLock.clearScreenOffListener();
            }
            mWakeLock.setScreenOffListener(chatMessage.getAttachment().getAudioLength() * 1000);
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(audioPath);
            mAudioManager.setMode(mAudioMode);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            // The completion listener restores receiver volume and normal mode when the clip ends
            // by itself.
            mMediaPlayer.setOnCompletionListener(mp -> NewUnStableChatActivity.this.onAudioCompletion(mp));
            mAdapter.setmClickAudioMessageId(chatMessage.getUniqueId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when a clip ends by itself; it undoes what onPlayAudio set up: volume, mode and the
     * screen-off listener.
     */
    private void onAudioCompletion(MediaPlayer mp) {
        resetReceiverVolume();
        resetMode();
        mWakeLock.clearScreenOffListener();

    }

    /**
     * Restores the voice-call stream to the volume captured in init; flag 0 shows no volume UI.
     */
    private void resetReceiverVolume() {
        if (mAudioManager == null) {
            Log.w(tag, "audio manager is null");
            return;
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mCurrentVolume, 0);
        Log.d(tag, "resetReceiverVolume  mCurrentVolume: " + mCurrentVolume);
    }

    /**
     * Shared by the close button, the back key and nothing else: confirm closes the session,
     * cancel only dismisses the dialog.
     */
    private void showCloseConfirmDialog() {
        getIBaseActivity().showAlertDialog(getString(StringRes.des_unstablechat_confim), v -> onConfirmClose(v), v -> onCancelClose(v));
    }

    private void onConfirmClose(View v) {
        getIBaseActivity().dismissAlertDialog();
        closeUnstableChat();
    }

    private void onCancelClose(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Opens the camera so the photo is written to a new temp .jpg held in mCameraFile, passed as a
     * FileProvider uri. With permission it starts at once; otherwise it asks through RxPermissions
     * only when handlePermissionDenied returned true, and starts the camera only if the request is
     * granted. isOpeningExternalApp is set before launching and cleared in onActivityResult when
     * the result is not OK.
     */
    @SuppressLint("CheckResult")
    public void takePicture() {
        boolean executerTheRxPermission = AkeyChatUtils.handlePermissionDenied(getIBaseActivity(),
                getString(StringRes.boxtalk_request_camera, AKApplication.getAppName()),
                Manifest.permission.CAMERA, true);
        if (AkeyChatUtils.judgeThePermission(Manifest.permission.CAMERA)) {
            AKApplication.isOpeningExternalApp = true;
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            mCameraFile = new File(FileUtil.genTempFilePath(".jpg"));
            Uri uri = AkeyChatUtils.getUriByFileProvider(NewUnStableChatActivity.this, mCameraFile);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(captureIntent, AkeyChatUtils.RESULT_TAKE_PHOTO);
        } else if (executerTheRxPermission) {
            getIBaseActivity().getRxPermissions().request(Manifest.permission.CAMERA).subscribe(aBoolean -> {
                if (aBoolean) {
                    AKApplication.isOpeningExternalApp = true;
                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    mCameraFile = new File(FileUtil.genTempFilePath(".jpg"));
                    Uri uri = AkeyChatUtils.getUriByFileProvider(NewUnStableChatActivity.this, mCameraFile);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(captureIntent, AkeyChatUtils.RESULT_TAKE_PHOTO);
                }
            });
        }
    }

    /**
     * Closes the keyboard and the emoji and more-tools panels, then toggles the voice panel; the
     * VOICE_INPUT_OPENED broadcast goes out only when the panel is opened, not when it is hidden.
     */
    private void toggleVoiceView() {
        getIBaseActivity().closeInput();
        mFaceRel.hideFaceView();
        mFaceRel.hideAddMoreView();

        if (mFaceRel.isVoiceViewVisible()) {
            mFaceRel.hideVoiceView();
        } else {
            mFaceRel.displayVoiceView();
            Intent intent = new Intent(ActionRes.VOICE_INPUT_OPENED);
            context.sendBroadcast(intent);
        }

    }

    /**
     * Applies a timer string from the picker or the peer. "0" means off: the timer is marked over
     * and nothing else changes. Otherwise one trailing "s", "S" or "秒" is stripped and the rest
     * parsed, so "30s" gives 30 and an unparsable value falls back to 15. The seconds are stored
     * and the manager's timer check is restarted with the shared player.
     */
    @SuppressLint({"SimpleDateFormat", "HandlerLeak"})
    private void applyTimer(String StringTime) {
        // Cleared first so that any value other than "0" leaves the timer running.
        UnstableChatManager.getIntance().setIsOver(false);
        Log.i(tag, "receive StringTime :" + StringTime);

        if ("0".equals(StringTime)) {
            UnstableChatManager.getIntance().setIsOver(true);
            return;
        }

        try {
            if (StringTime.endsWith("s") || StringTime.endsWith("S") || StringTime.endsWith("秒")) {
                StringTime = StringTime.substring(0, StringTime.length() - 1);
            }
            timer_set = Integer.parseInt(StringTime.trim());
        } catch (NumberFormatException e) {
            timer_set = 15;
        }
        Log.i(tag, "recv StringTime :" + timer_set);
        UnstableChatManager.getIntance().setTimer_set(timer_set);
        UnstableChatManager.getIntance().startmCheckTime(mMediaPlayer);
    }


    /**
     * Shows the timer wheel as a centered dialog sized 60 percent of the display height and 75
     * percent of its width; a 1920 by 1080 display gives 1152 by 810. The wheel is cyclic, shows
     * five rows and starts at the manager's saved index, so the last pick survives reopening the
     * dialog.
     */
    private void showTimerPicker(View v) {
        final WheelPickerDialog dialog = new WheelPickerDialog(getContext(), StyleRes.bolaa_dialog);
        mSecondsView = dialog.getWheelView();
        mSecondsView.setVisibleItems(5);
        mSecondsView.setViewAdapter(new SecondsWheelAdapter(getContext(), mNumbers));
        mSecondsView.setCurrentItem(UnstableChatManager.getIntance().getCurrent_select());
        mSecondsView.setCyclic(true);
        mSecondsView.setWheelBackground(DrawableRes.wheel_bg);
        mSecondsView.setWheelForeground(DrawableRes.wheel_val_holo);
        dialog.setOnNegativeListener(v1 -> {
            dismissPicker(dialog, v1);
        });

        dialog.setOnPositiveListener(v1 -> {
            onTimerPicked(dialog, v1);
        });

        // Tapping a row moves the wheel to it; the value is only applied when the positive button
        // runs onTimerPicked.
        mSecondsView.addClickingListener((wheel, itemIndex) -> onWheelItemClick(wheel, itemIndex));

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        window.setGravity(Gravity.CENTER);
        Display d = getWindowManager().getDefaultDisplay();
        lp.height = (int) (d.getHeight() * 0.6);
        lp.width = (int) (d.getWidth() * 0.75);
        window.setAttributes(lp);
        dialog.show();
    }

    private static void dismissPicker(WheelPickerDialog dialog, View v1) {
        dialog.dismiss();
    }

    /**
     * Set in onTimerPicked when the peer's config time is not older than ours; it suppresses
     * applyTimer once and is then cleared, so it is false again on every later entry.
     */
    private boolean mFollowPeer = false;

    /**
     * Applies the wheel pick: stores the index, turns the entry into a seconds string ("0" for the
     * off entry, else the text before the first space, so an entry reading "30 s" gives "30"),
     * updates the labels and sends the config through the service. When both sides' config times
     * are known, the later one wins; if the peer's is newer or equal, our value is not applied
     * locally.
     */
    private void onTimerPicked(WheelPickerDialog dialog, View v1) {
        current_select = mSecondsView.getCurrentItem();
        UnstableChatManager.getIntance().setCurrent_select(current_select);
        curSelected = mNumbers.get(current_select);
        String Settimer = getString(StringRes.settime_unstablechat_off);
        String mySetID = null;

        if (curSelected.equals(Settimer)) {
            mySetID = getString(StringRes.time_select_time_set_x, Settimer);
            mTimerSetText.setVisibility(View.GONE);
            Settimer = "0";

        } else {
            Settimer = curSelected.split(" ")[0];
            curSelected = Settimer;
            mySetID = getString(StringRes.time_select_time_set_x, Settimer);
            mTimerSetText.setText(Settimer + "s");
            mTimerSetText.setVisibility(View.VISIBLE);
        }
        // Stored before unstablechat_config so the service call can send the new value.
        UnstableChatManager.getIntance().setmSendSetTime(Settimer);
        if (mService != null) {
            try {
                mService.unstablechat_config(UserManager.getInstance().getUserMe().getJID(), mChatUser.getJID(),
                        UnstableChatManager.getIntance().getmActiveUnstableChatID());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Both times are parsed with the same pattern; if either fails to parse the flag stays
        // false and our value is applied.
        if (UnstableChatManager.getIntance().getmRecvConfigTime() != null && UnstableChatManager.getIntance().getmSendConfigTime() != null) {
            // the later of both configurations decides whose timer is used
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS ZZZ");
            try {
                long rst = format.parse(UnstableChatManager.getIntance().getmRecvConfigTime()).getTime();
                long current = format.parse(UnstableChatManager.getIntance().getmSendConfigTime()).getTime();
                // Strictly later own config wins; equal times follow the peer.
                if (current - rst > 0) {
                    Log.i(tag, "对方：" + UnstableChatManager.getIntance().getmRecvConfigTime() + " 己方：" + UnstableChatManager.getIntance().getmSendConfigTime()
                            + " 已己方为准");
                    mFollowPeer = false;
                } else {
                    Log.i(tag, "对方：" + UnstableChatManager.getIntance().getmRecvConfigTime() + " 己方：" + UnstableChatManager.getIntance().getmSendConfigTime()
                            + " 已对方为准");
                    mFollowPeer = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (Settimer.equals("0")) {
            mTimerShowText.setText(mySetID);
        } else {
            mySetID = mySetID + " " + getString(StringRes.settime_unstablechat_setflag);
            mTimerShowText.setText(mySetID);
        }
        // Applies our value only when it won; the else branch resets the flag for the next pick.
        if (!mFollowPeer) {
            applyTimer(Settimer);
        } else {
            mFollowPeer = false;
        }

        dialog.dismiss();
    }

    private void onWheelItemClick(WheelView wheel, int itemIndex) {
        mSecondsView.setCurrentItem(itemIndex);
    }

    /**
     * Wheel adapter over the timer labels; it holds the list passed in, which is mNumbers, so
     * index i in the wheel is index i in mNumbers and in current_select.
     */
    private class SecondsWheelAdapter extends AbstractWheelAdapter {
        ArrayList<String> items;

        /**
         * Each row is inflated from the secondsitem layout, and its text goes into the
         * seconds_item view.
         */
        protected SecondsWheelAdapter(Context context, ArrayList<String> items) {
            super(context, LayoutRes.secondsitem, 0);
            this.items = items;
            setItemTextResource(ViewIds.seconds_item);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return items.get(index);
        }

    }


    /**
     * Builds the screen once from onCreate: audio and proximity services, title bar timer
     * controls, the timer label list, message list and adapter with all click listeners, input
     * tools, and the record presenter. The keyguard is unlocked here and locked again in onStop.
     * mNumbers must be filled before the timer picker can open; the click listener set earlier
     * only reads it on click.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        this.doNotRefreshTitle = true;
        mWakeLock = new WakeLock(this);
        if (this.mKeyguard == null) {
            this.mKeyguard = KeyguardHelper.getKeyguardManager(this);
            this.mKeyguard.unlock();
        } else {
            this.mKeyguard.unlock();
        }

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Saves the starting call volume so resetReceiverVolume can restore it after playback and
        // in onDestroy.
        mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);


        //title相关
        mOnlineImg = (ImageView) findViewById(ViewIds.aukey_online_img);
        // 如果不支持明文模式，隐藏该模式的切换图标
        if (!AccountManager.getInstance().isSupportPlainMode()) {
            mOnlineImg.setVisibility(View.INVISIBLE);
        }
        mUnreadTv = (TextView) findViewById(ViewIds.message_paopao_txt4unstable);

        refreshModeImg(mOnlineImg);
        mOnlineImg.setOnClickListener(v -> onOnlineImgClick(v));

        mTimerSetImg = (ImageView) findViewById(ViewIds.timer_set);
        mTimerSetLayout = (RelativeLayout) findViewById(ViewIds.timer_set_layout);
        mTimerShowText = (TextView) findViewById(ViewIds.timer_show_text);
        mTimerSetText = (TextView) findViewById(ViewIds.timer_set_text);
        findViewById(ViewIds.iv_only_read).setVisibility(View.GONE);
        // Label shows 15 seconds when the manager has no current time, "off" when it is "0",
        // otherwise the stored time followed by the set-flag text.
        if (UnstableChatManager.getIntance().getmCurrSetTime() == null) {
            mTimerShowText.setText(getString(StringRes.time_select_time_set_x, getString(StringRes.settime_unstablechat_15seconds)));
        } else {
            if ("0".equals(UnstableChatManager.getIntance().getmCurrSetTime())) {
                mTimerShowText.setText(getString(StringRes.time_select_time_set_x, getString(StringRes.settime_unstablechat_off)));
                mTimerSetText.setVisibility(View.GONE);
            } else {
                String messageStr = getString(StringRes.settime_unstablechat_setflag);
                String currSetTime = UnstableChatManager.getIntance().getmCurrSetTime() + messageStr;
                mTimerShowText.setText(getString(StringRes.time_select_time_set_x, currSetTime));
                mTimerSetText.setText(currSetTime);
            }
        }
        mTimerSetImg.setOnClickListener(v -> {
            showTimerPicker(v);
        });
        curSelected = getContext().getResources().getString(StringRes.settime_unstablechat_15seconds);

        // Order matters: indexes here are the values kept in current_select and in the manager,
        // and the receiver searches this list by text.
        mNumbers = new ArrayList<>();
        mNumbers.add(getString(StringRes.settime_unstablechat_1seconds));
        mNumbers.add(getString(StringRes.settime_unstablechat_2seconds));
        mNumbers.add(getString(StringRes.settime_unstablechat_5seconds));
        mNumbers.add(getString(StringRes.settime_unstablechat_10seconds));
        mNumbers.add(getString(StringRes.settime_unstablechat_15seconds));
        mNumbers.add(getString(StringRes.settime_unstablechat_30seconds));
        mNumbers.add(getString(StringRes.settime_unstablechat_60seconds));
        mNumbers.add(getString(StringRes.settime_unstablechat_off));
        setTitle();

        mSec = new SoundMeter();
        //body相关
        mFaceRel = (FaceRelativeLayout) findViewById(ViewIds.chat_input_layout);
        mFaceRel.setActivityContext(this);
        mFaceRel.hideEmotionView();

        //List相关
        mList = (PullDownList) findViewById(ViewIds.chat_list);
        mList.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MessageListAdapter(getIBaseActivity(), mChatItems, "unstable", mChatUser, mList);
        mList.setAdapter(mAdapter);

        // 消息发送失败事件
        mAdapter.setSentFailedClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                ChatMessage msg = (ChatMessage) v.getTag();
                if (msg.getStatus().equals("error")) {
                    resendMessage(msg);
                }
            }

        });
        // 文件点击事件
        mAdapter.setFileClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                ChatMessage cMsg = (ChatMessage) v.getTag();
                if ("recv_message".equals(cMsg.getDir())
                        && !cMsg.msgRecvFileisDownloaded()) {
                    if (DownloadManager.getInstance().isDownloading(
                            cMsg.getUniqueId())) {
                        return;
                    }
                    Log.i(tag, "not isDownloading");
                    DownloadManager.getInstance().addDownloadFileRunnable(cMsg, cMsg.getUniqueId(),
                            NewUnStableChatActivity.this);
                    cMsg.setReadStatus("read");
                    UnstableChatManager.getIntance().updateReadStatusByUniqueID(cMsg.getUniqueId(), "read");
                    updateMessage(cMsg);
                    ArrayList<String> list = new ArrayList<>();
                    list.add(cMsg.getUniqueId());
                    MessageManager.setReadToServer(list, mChatUser.getJID(),
                            "unstable");
                    NewUnStableChatActivity.this.refreshUnreadCount();
                } else if ("recv_message".equals(cMsg.getDir())
                        && cMsg.msgRecvFileisDownloaded()) {
                    openFile(cMsg);
                } else if ("send_message".equals(cMsg.getDir())) {
                    openFile(cMsg);
                }

            }

        });
        // Received voice messages: a missing file starts a download and returns. An unread clip is
        // marked read locally and on the server first. If a clip is playing, it is stopped;
        // tapping the same path again only stops it, while another path then starts playing.
        mAdapter.setLeftAudioClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                ChatMessage msg = (ChatMessage) v.getTag();
                Attachment att = msg.getAttachment();
                if (att == null) {
                    return;
                }
                String path = att.getSrcUri();
                if (StringUtils.isEmptyString(path) || !FileUtil.isFileExist(path)){
                    DownloadAudioTask.downloadAudio(msg);
                    android.util.Log.e(tag, "onClick: DOWN LOAD AUDIO ASYNC...");
                    return;
                }
                boolean isReadStatus = "unread".equals(UnstableChatManager.getIntance().getReadStatusByUniqueID(msg.getUniqueId()));
                if (isReadStatus) {
                    msg.setReadStatus("read");
                    UnstableChatManager.getIntance().updateReadStatusByUniqueID(msg.getUniqueId(), "read");
                    ArrayList<String> list = new ArrayList<>();
                    list.add(msg.getUniqueId());
                    MessageManager.setReadToServer(list, mChatUser.getJID(), "unstable");
                    refreshUnreadCount();
                }
                mIsAKeyMessage = msg.getAKeyType() != null && !msg.getAKeyType().isEmpty();
                if (mIsPlaying) {
                    Log.i(tag, "stop the received playing audio");
                    stopPlayAudio();
                    if (path.equals(mPlayingAudioPath)) {
                        return;
                    }
                }
                onPlayAudio(path, msg);
                mPlayingAudioPath = path;
            }

        });

        // Sent voice messages follow the same play and stop toggle as received ones, without any
        // read-status handling.
        mAdapter.setRightAudioClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                ChatMessage msg = (ChatMessage) v.getTag();
                Attachment att = msg.getAttachment();
                if (att == null) {
                    return;
                }
                String path = att.getSrcUri();
                if (StringUtils.isEmptyString(path) || !FileUtil.isFileExist(path)){
                    DownloadAudioTask.downloadAudio(msg);
                    Log.w(tag, "onClick: DOWN LOAD AUDIO ASYNC...");
                    return;
                }
                mIsAKeyMessage = msg.getAKeyType() != null && !msg.getAKeyType().isEmpty();
                if (mIsPlaying) {
                    Log.i(tag, "stop the sent playing audio");
                    stopPlayAudio();
                    if (path.equals(mPlayingAudioPath)) {
                        return;
                    }
                }
                onPlayAudio(path, msg);
                mPlayingAudioPath = path;
            }

        });
        // Images marked "never_burn" open in the gallery preview with the ids of every image
        // message so the user can swipe; other images open alone in the single preview, passed
        // through the manager's temp store.
        mAdapter.setImageClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                // 进入大图预览
                ChatMessage msg = (ChatMessage) v.getTag();
                if("never_burn".equals(msg.getDestroy())){
                    Intent previewIntent = new Intent();
                    List<ChatMessage> imageMessages = getAllImageMessage();
                    ArrayList<String> imageIds = new ArrayList<>();
                    for (ChatMessage message : imageMessages) {
                        String id = message.getUniqueId();
                        imageIds.add(id);
                    }
                    previewIntent.putStringArrayListExtra("message.im.key", imageIds);
                    previewIntent.putExtra("message.im.key.count", msg);
                    previewIntent.putExtra("unstable_chat", true);
                    previewIntent.setClass(NewUnStableChatActivity.this.context, ChatImagePreviewActivity.class);
                    AkeyChatUtils.startActivityWithoutAnimation(NewUnStableChatActivity.this, previewIntent);
                }else{
                    Intent intent = new Intent();
                    MessageManager.addOneMsgIntoTmp(msg);
                    intent.putExtra("message.im.key", msg.getUniqueId());
                    intent.putExtra("start_mode_key", true);
                    intent.setClass(NewUnStableChatActivity.this.context, ImagePreviewActivity.class);
                    startActivity(intent);
                }

            }

        });
        // A video tap marks an unread video read locally and on the server, then opens the video
        // preview with the message put in the manager's temp store.
        mAdapter.setVideoClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                ChatMessage msg = (ChatMessage) v.getTag();
                if (msg == null) {
                    Log.w(tag, "check your code message should be null but null");
                    return;
                }
                boolean isReadStatus = "unread".equals(UnstableChatManager.getIntance().getReadStatusByUniqueID(msg.getUniqueId()));
                if (isReadStatus) {
                    msg.setReadStatus("read");
                    UnstableChatManager.getIntance().updateReadStatusByUniqueID(msg.getUniqueId(), "read");
                    updateMessage(msg);
                    ArrayList<String> list = new ArrayList<>();
                    list.add(msg.getUniqueId());
                    MessageManager.setReadToServer(list, mChatUser.getJID(), "unstable");
                    refreshUnreadCount();
                }

                Intent intent = new Intent();
                MessageManager.addOneMsgIntoTmp(msg);
                intent.putExtra("message.im.key", msg.getUniqueId());
                intent.putExtra("start_mode_key", true);
                intent.setClass(NewUnStableChatActivity.this.context, VideoPreviewActivity.class);
                startActivity(intent);
            }

        });
        // Burn-after-read messages we sent: the scroll position is saved so the list can come back
        // to it, then the viewer is chosen by type. A video whose non-empty source path no longer
        // exists shows a toast and stops; audio with a missing file starts a download instead of
        // opening.
        mAdapter.setRightBurnClickListener(new MessageClickListener(this) {

            @Override
            public void onClick(View v) {
                mSavedPosition = mList.getFirstVisiblePosition();
                ChatMessage msg = (ChatMessage) v.getTag();
                Intent intent = new Intent();
                intent.putExtra("start_mode_key", true);
                if ("image".equals(msg.getType())) {
                    intent.setClass(NewUnStableChatActivity.this.context, ImagePreviewActivity.class);
                    MessageManager.addOneMsgIntoTmp(msg);
                    intent.putExtra("message.im.key", msg.getUniqueId());
                } else if (msg.getType().equals("video")) {
                    if (msg.getAttachment().getSrcUri() != null
                            && msg.getAttachment().getSrcUri().length() > 0
                            && !new File(msg.getAttachment().getSrcUri()).exists()) {
                        getIBaseActivity().showToast(StringRes.broken_media_video_file);
                        return;
                    }
                    intent.setClass(NewUnStableChatActivity.this.context, VideoPreviewActivity.class);
                    MessageManager.addOneMsgIntoTmp(msg);
                    intent.putExtra("message.im.key", msg.getUniqueId());
                } else if ("audio".equals(msg.getType())) {
                    Attachment att = msg.getAttachment();
                    if (att == null) {
                        Log.w(tag, "click burn audio >> attachment=null");
                        return;
                    }
                    String path = att.getSrcUri();
                    if (StringUtils.isEmptyString(path) || !FileUtil.isFileExist(path)) {
                        Log.w(tag, "onClick: no audio file ,download");
                        DownloadAudioTask.downloadAudio(msg);
                        return;
                    }
                    intent.setClass(NewUnStableChatActivity.this.context, BurnMsgViewActivity.class);
                    MessageManager.addOneMsgIntoTmp(msg);
                    intent.putExtra("message.im.key", msg.getUniqueId());
                } else {
                    intent.setClass(NewUnStableChatActivity.this.context, BurnMsgViewActivity.class);
                    MessageManager.addOneMsgIntoTmp(msg);
                    intent.putExtra("message.im.key", msg.getUniqueId());
                }
                startActivity(intent);
            }

        });
        // Burn-after-read messages we received: images and videos open their preview, and every
        // other type goes to the burn viewer after an attachment check, with a download started
        // when the source path is empty.
        mAdapter.setLeftBurnClickListener(new MessageClickListener(this) {

            @Override
            public void onClick(View v) {
                mSavedPosition = mList.getFirstVisiblePosition();
                ChatMessage msg = (ChatMessage) v.getTag();
                Intent intent = new Intent();
                if ("image".equals(msg.getType())) {
                    intent.setClass(NewUnStableChatActivity.this.context, ImagePreviewActivity.class);
                    MessageManager.addOneMsgIntoTmp(msg);
                    intent.putExtra("message.im.key", msg.getUniqueId());
                } else if (msg.getType().equals("video")) {
                    MessageManager.addOneMsgIntoTmp(msg);
                    intent.setClass(NewUnStableChatActivity.this.context, VideoPreviewActivity.class);
                    intent.putExtra("message.im.key", msg.getUniqueId());
                } else {
                    Attachment att = msg.getAttachment();
                    if (att == null) {
                        android.util.Log.e(tag, "click burn audio >> attachment=null");
                        return;
                    }
                    String path = att.getSrcUri();
                    if (StringUtils.isEmptyString(path)) {
                        DownloadAudioTask.downloadAudio(msg);
                        return;
                    }
                    intent.setClass(NewUnStableChatActivity.this.context, BurnMsgViewActivity.class);
                    MessageManager.addOneMsgIntoTmp(msg);
                    intent.putExtra("message.im.key", msg.getUniqueId());
                }
                // ignore repeated clicks within one second
                if (System.currentTimeMillis() - mLastClickTime > 1000) {
                    mLastClickTime = System.currentTimeMillis();
                    startActivity(intent);
                }
            }

        });
        initRecordView();
        //语音按钮相关
        findViewById(ViewIds.voice_record_img).setOnTouchListener((view1, event) -> onVoiceRecordTouch(view1, event));
        // Opens the voice panel at once when record permission is held; otherwise it asks only
        // when handlePermissionDenied allows it and shows a toast if the request is refused.
        findViewById(ViewIds.chat_voice_btn).setOnClickListener(new MessageClickListener(this) {
            @Override
            public void onClick(View v) {
                boolean permissionRequestSecFlag = AkeyChatUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO);
                if (permissionRequestSecFlag) {
                    toggleVoiceView();
                } else {
                    boolean executerTheRxPermission = AkeyChatUtils.handlePermissionDenied(getIBaseActivity(),
                            getString(StringRes.boxtalk_request_audio, AKApplication.getAppName()),
                            Manifest.permission.RECORD_AUDIO, true);
                    if (executerTheRxPermission) {
                        getIBaseActivity().requestPermission(Manifest.permission.RECORD_AUDIO).subscribe(granted -> {
                            if (!granted) {
                                getIBaseActivity().showToast(getString(StringRes.permission_denied_in_media_record2));
                            } else {
                                toggleVoiceView();
                            }
                        });
                    }
                }
            }
        });
        //图片按钮相关
        findViewById(ViewIds.image_sml_btn).setOnClickListener(v -> selectPicFromLocal(v));
        findViewById(ViewIds.photo_sml_btn).setOnClickListener(v -> takePicture(v));
        findViewById(ViewIds.video_sml_btn).setOnClickListener(v -> sendVideo(v));
        findViewById(ViewIds.iv_noshot).setVisibility(View.GONE);

        //文件按钮相关
        mFileBtn = findViewById(ViewIds.iv_tool_file);
        // The file button is hidden when file sending is not supported; AllowStateEvent can show
        // or hide it again later.
        if (!AccountManager.getInstance().isSupportFileSend()) {
            mFileBtn.setVisibility(View.GONE);
        }
        mFileBtn.setOnClickListener(v -> sendfile(v));

        //输入框相关
        mETxtInput = (EditText) findViewById(ViewIds.chat_content);
        String mContent = mETxtInput.getText().toString();
        mim = (InputMethodManager) mETxtInput.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Puts the cursor after any existing text before the touch, send and grid listeners are
        // attached.
        mETxtInput.setSelection(mContent.length(), mContent.length());
        mETxtInput.setText(mContent);
        mETxtInput.setOnTouchListener((view1, event) -> dispatchEditTextTouch(view1, event));
        mSndBtn = (Button) findViewById(ViewIds.chat_normal_sendbtn);
        mSndBtn.setOnClickListener(v -> sendText(v));
        ChatUtilGridView gv = (ChatUtilGridView) findViewById(ViewIds.ll_add_operation);
        gv.prepare(getIBaseActivity(), mChatUser.getName(), mWith, AccountManager.getInstance().isSupportFileSend());
        gv.setChatAllowRedPacket(false);
        // Adds the audio-call and send-card entries to the tools grid through addSomeOP; red
        // packets are turned off for this chat.
        SparseIntArray ls = new SparseIntArray();
        ls.put(ChatUtilGridView.OP_AUDIO_CALL, ChatUtilGridView.OP_AUDIO_CALL);
        ls.put(ChatUtilGridView.OP_SEND_CARD, ChatUtilGridView.OP_SEND_CARD);
        gv.addSomeOP(ls);
        //录音相关
        getRecordAudioView().recordImage().setOnTouchListener((view1, event) -> onRecordImageTouch(view1, event));

        //退出聊天室
        findViewById(ViewIds.chat_close).setOnClickListener(v1 -> {
            onCloseClick(v1);
        });
        // Created last; onPause, onResume and onDestroy call into it, so those callbacks rely on
        // init having run.
        mRecordPresenter = new IRecordAudioViewPresenterImpl(this);
    }

    /**
     * Returns false so the touch continues to the view's own handling.
     */
    private static boolean onRecordImageTouch(View v, MotionEvent event) {
        return false;
    }

    private static boolean onVoiceRecordTouch(View view, MotionEvent event) {
        return false;
    }

    /**
     * Posts an UnreadCountEvent for this chat; the handler below updates the badge on the main
     * thread.
     */
    @Override
    protected void refreshUnreadCount() {
        if (mChatUser != null)
            EventBusUtils.sendEvent(new UnreadCountEvent(mChatUser.getJID()));
    }

    /**
     * Reloads the messages, redraws the header, then calls the onRefreshed hook.
     */
    @Override
    protected void refreshView(boolean fromStart) {
        super.refreshView(fromStart);
        refreshMessages();
        this.refreshHead();
        onRefreshed();
    }

    @Override
    protected void refreshMessages() {
        refreshChatMessageList();
        clearUnreadNotify();

    }

    /**
     * Hides the destroy button and always shows the timer layout; header and divider colors follow
     * AKeyManager.isSecurity.
     */
    @Override
    protected void refreshHead() {
        RelativeLayout main_head = findViewById(ViewIds.newunstable_main_head);
        ImageView signal = findViewById(ViewIds.head_body_divide);
        findViewById(ViewIds.destroy_btn).setVisibility(View.GONE);
        findViewById(ViewIds.timer_set_layout).setVisibility(View.VISIBLE);
        if (AKeyManager.isSecurity()) {
            main_head.setBackgroundColor(this.getResources().getColor(ColorRes.sec_title_unpress));
            signal.setBackgroundResource(ColorRes.grayblack);
        } else {
            main_head.setBackgroundColor(this.getResources().getColor(ColorRes.white));
            signal.setBackgroundResource(ColorRes.linegray);
        }
        refreshModeImg(mOnlineImg);
    }

    /**
     * Clears notifications only when no unstable message is left unread; the combined
     * unstable-and-call notice is cleared only when no VoIP call is active, and a failure there
     * does not stop the plain unstable clear.
     */
    private void clearUnreadNotify() {
        int count = UnstableChatManager.getIntance().getUnStableMsgCountByWithAndReadStatus("unread");
        if (count == 0) {
            Log.i(tag, "no more unread message at all, clean notification");
            try {
                if (VoIpManager.getInstance().getmCurrentCall() == null)
                    NoticeManager.getInstance().clearUnstableAndUCallMessageNotify();
            } catch (Exception e) {
                e.printStackTrace();
            }
            NoticeManager.getInstance().clearUnstableMessageNotify();
        }
    }

    /**
     * Empty hook run after each refreshView; subclasses can override it.
     */
    protected void onRefreshed() {

    }

    /**
     * Rebuilds mChatItems from loadMessages and notifies the adapter; a null result leaves the
     * list as it was. The outer loop starts a day group and the inner loop adds following messages
     * while they fall on the same day, so every message is added exactly once in load order.
     * Timestamps are parsed as longs.
     */
    protected void refreshChatMessageList() {
        Log.i(tag, "refreshChatMessageList start on " + DateUtils.getCurDateStr());
        List<ChatMessage> cms = loadMessages();
        if (cms == null) {
            return;
        }
        if (mChatItems != null) {
            mChatItems.clear();
        } else {
            mChatItems = new ArrayList<>();
        }
        for (int index = 0; index < cms.size(); ) {
            ChatMessage cm = cms.get(index);
            Long lts = Long.parseLong(cm.getTimestamp());
            ChatMessageItem item = buildMessageItem(cm);
            mChatItems.add(item);
            index++;

            for (; index < cms.size(); ) {
                ChatMessage nextCm = cms.get(index);
                Long nextLts = Long.parseLong(nextCm.getTimestamp());
                if (DateUtils.isTheSameDay(lts, nextLts)) {
                    ChatMessageItem nextItem = buildMessageItem(nextCm);
                    mChatItems.add(nextItem);
                    index++;
                } else {
                    break;
                }
            }

        }
        mAdapter.notifyDataSetChanged();
        Log.i(tag, "adapter size:" + mAdapter.getItemCount() + ",chat itmes hash code:" + mChatItems.hashCode());
    }

    /**
     * FLAG_SECURE, which blocks screenshots and screen recording, is set unless the app is a debug
     * build or isSecure returns true for the current server id. init must run before the timer
     * view is shown and before the receiver and service binding below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AKApplication.isAppDebug() && !AKCAppConfiguration.INSTANCE.isSecure(AccountManager.getInstance().getServerId())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(LayoutRes.activity_unstable);
        init();

        mTimerSetImg.setVisibility(View.VISIBLE);
        UnstableChatManager.getIntance().startmCheckTime(mMediaPlayer);
        IntentFilter pollFilter = new IntentFilter();
        pollFilter.addAction(ActionRes.UNSTABLE_TIME_CHANGED);
        timeReceiver = new UnstableTimeReceiver();
        registerReceiver(timeReceiver, pollFilter);

        //绑定service
        Intent intent = new Intent();
        intent.setClass(context, AKCoreService.class);
        intent.setPackage(getPackageName());
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Handles a timer change from the peer: marks the timer over, converts the peer value to wheel
     * text ("0" becomes the off label, otherwise a trailing "s" or "秒" and all spaces are
     * removed), and selects the first entry that equals it or equals it plus " s". A match updates
     * the index, labels and toast; applyTimer then runs with the raw peer value whether or not an
     * entry matched.
     */
    class UnstableTimeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            intent.getAction();
            UnstableChatManager.getIntance().setIsOver(true);
            String myTimerSett = UnstableChatManager.getIntance().getmRecvSetTime();
            if ("0".equals(UnstableChatManager.getIntance().getmRecvSetTime())) {

                myTimerSett = NewUnStableChatActivity.this.getContext().getString(StringRes.settime_unstablechat_off);
            } else {
                if (myTimerSett.endsWith("s") || myTimerSett.endsWith("秒"))
                    myTimerSett = myTimerSett.substring(0, myTimerSett.length() - 1);
                myTimerSett = myTimerSett.replaceAll(" ", "");
            }
            // select the wheel option that matches the peer's timer
            for (int i = 0; i < NewUnStableChatActivity.this.mNumbers.size(); i++) {
                if (NewUnStableChatActivity.this.mNumbers.get(i).equals(myTimerSett) || NewUnStableChatActivity.this.mNumbers.get(i).equals(myTimerSett + " s")) {
                    NewUnStableChatActivity.this.current_select = i;
                    UnstableChatManager.getIntance().setCurrent_select(i);
                    // Off: hide the seconds badge and show the off label; otherwise show the
                    // matched entry and "<n>s" in the badge.
                    if (UnstableChatManager.getIntance().getmRecvSetTime().equals("0")) {
                        getIBaseActivity().showToast(StringRes.settime_unstablechat_off_t);
                        mTimerShowText.setText(getString(StringRes.time_select_time_set_x,
                                getString(StringRes.settime_unstablechat_off)));
                        mTimerSetText.setVisibility(View.GONE);
                    } else {
                        String settime = NewUnStableChatActivity.this.mNumbers.get(NewUnStableChatActivity.this.current_select);
                        mTimerShowText.setText(getString(StringRes.time_select_time_set_x, settime));
                        mTimerSetText.setText(myTimerSett + "s");
                        mTimerSetText.setVisibility(View.VISIBLE);
                        getIBaseActivity().showToast(getString(StringRes.settime_unstablechat) + NewUnStableChatActivity.this.mNumbers.get(NewUnStableChatActivity.this.current_select));
                    }
                    break;

                }

            }
            applyTimer(UnstableChatManager.getIntance().getmRecvSetTime());


        }

    }

    /**
     * Releases in reverse of setup: service binding, record presenter, receiver, audio mode,
     * keyboard, session notice, call volume and wake lock, then the superclass. The timer is not
     * stopped here; only closeUnstableChat marks it over.
     */
    @Override
    public void onDestroy() {

        timer_set = 0;
        unbindService(mConnection);
        mRecordPresenter.destroy();
        unregisterReceiver(timeReceiver);
        mAudioMode = AudioManager.MODE_NORMAL;
        mAudioManager.setMode(mAudioMode);
        if (mim != null) {
            Log.d(tag,
                    "hide soft input in mim is not null");
            mim.hideSoftInputFromWindow(mETxtInput.getWindowToken(),
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        NoticeManager.getInstance().clearSecuritySessionNotify();
        Log.i(tag, "new unstable chat activity is destroy");
        resetReceiverVolume();
        mWakeLock.destroy();
        super.onDestroy();
    }

    /**
     * Dismisses the tracked dialog only when the event's target id matches mDialogId, and
     * refreshes the view for every event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DialogDismissEvent event) {

        if (mDialog != null
                && event.target.getId().equals(mDialogId)) {
            mDialog.dismiss();
            mDialog = null;
            mDialogId = null;
        }
        refreshView(false);
    }

    private AKeyDialog mDialog = null;
    private String mDialogId = null;

    /**
     * Back with no emoji, more-tools or voice panel open asks to close the session and consumes
     * the key; with a panel open the key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !mFaceRel.isFaceViewVisible()
                && !mFaceRel.isAddMoreViewVisible() && !mFaceRel.isVoiceViewVisible()) {
            showCloseConfirmDialog();
            return true;

        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Stops audio and recording while hidden: audio mode back to normal, proximity listener
     * removed, player stopped and the playing flag cleared. Clearing the current chat user lets
     * notifications for this chat show again while the screen is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mRecordPresenter.handleActivityOnPause();
        mAudioMode = AudioManager.MODE_NORMAL;
        mAudioManager.setMode(mAudioMode);
        mSensorManager.unregisterListener(this);
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        if (mIsPlaying) {
            mIsPlaying = false;
        }
        mRecordPresenter.stopRecord(false, false);
        // 清除全局的对方用户类，用于控制通知的显示
        AKApplication.setsCurrentChatUser(null);
    }

    /**
     * Finishes at once when the chat user is missing or no longer a contact. Otherwise it
     * refreshes the badge, re-registers the proximity sensor removed in onPause, marks this chat
     * as current and refreshes; mRefreshFromStart only applies to the first refresh after it is
     * set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mChatUser == null || !UserManager.getInstance().contactersContainsKey(mChatUser.getJID())) {
            Log.w(tag, "user is null or not friend:" + mChatUser);
            this.finish();
            return;
        }
        refreshUnreadCount();
        mSensorManager.registerListener(this, mProximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL);
        AKApplication.setsCurrentChatUser(mChatUser.getJID());
        if (mRefreshFromStart) {
            refreshView(true);
        } else {
            refreshView(false);
        }
        mRefreshFromStart = false;
        mRecordPresenter.handleActivityOnResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        NoticeManager.getInstance().clearSecuritySessionNotify();
    }

    /**
     * Saves the list position, hides the keyboard and locks the keyguard unlocked in init;
     * dispatchSecuritySessionCallNotify gets this chat's JID.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mSavedPosition = mList.getFirstVisiblePosition();
        if (mim != null) {
            Log.d(tag,
                    "hide soft input in mimm is not null");
            mim.hideSoftInputFromWindow(mETxtInput.getWindowToken(),
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        if (mKeyguard != null) {
            mKeyguard.lock();
        }
        NoticeManager.getInstance().dispatchSecuritySessionCallNotify(getWith());

    }

    private KeyguardHelper mKeyguard;

    private InputMethodManager mim;

    /**
     * 当前音量
     */
    private int mCurrentVolume = -1;

    /**
     * Filled by mConnection when the service connects and set back to null on disconnect; every
     * remote call checks it for null first.
     */
    protected ConnectionService mService = null;
    /**
     * Set true on connect and never cleared in this class, so closeUnstableChat depends on
     * mService being null after a disconnect.
     */
    protected boolean mBound = false;

    View mFileBtn;

    /**
     * Updates the badge only for events about this chat's JID; a count above zero shows the
     * number, zero hides it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UnreadCountEvent event) {
        if (mChatUser != null) {
            String chatJid = mChatUser.getJID();
            if (StringUtils.isEmptyString(chatJid)) {
                return;
            }
            if (chatJid.equals(event.jid)) {
                int unread = getUnreadCount();
                if (unread > 0) {
                    mUnreadTv.setVisibility(View.VISIBLE);
                    mUnreadTv.setText(getString(StringRes.number, unread));
                } else {
                    mUnreadTv.setVisibility(View.GONE);
                }
            }
        }
    }

    public int getUnreadCount() {
        return UnstableChatManager.getIntance().getUnreadCount();
    }

    /**
     * Non-OK results only clear isOpeningExternalApp for the camera and file picker and return; OK
     * results close the input panels and are dispatched by request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            if (requestCode == AkeyChatUtils.RESULT_TAKE_PHOTO ||
                    requestCode == AkeyChatUtils.RESULT_CHOOSE_FILE) {
                AKApplication.isOpeningExternalApp = false;
            }
            return;
        }
        mFaceRel.hideFaceView();
        mFaceRel.hideVoiceView();
        mFaceRel.hideAddMoreView();

        switch (requestCode) {

            // Local media picker: images come as an "imageUrl" list, or as one uri from
            // data.getData when the list is missing. Encoded colons are turned into "/" before
            // parsing, invalid images are skipped, and a failure on one image does not stop the
            // rest. Videos are paired with "videoThumbUrl" by index.
            case AkeyChatUtils.RESULT_CHOOSE_MEDIA:
                ArrayList<String> imgUri_comp = data.getStringArrayListExtra(
                        "imageUrl");
                ArrayList<String> videoUri_comp = data.getStringArrayListExtra(
                        "videoUrl");
                // The system picker hands back one uri in place of the list.
                if (imgUri_comp == null && data.getData() != null) {
                    imgUri_comp = new ArrayList<>();
                    imgUri_comp.add(String.valueOf(data.getData()));
                }
                for (String str : imgUri_comp) {
                    sImageUri = Uri.parse(str.replaceAll("%3A", "/"));
                    Log.i(tag, "send image from local: " + sImageUri.toString());
                    if (!isValidImage(sImageUri)) {
                        continue;
                    }
                    try {
                        sendImage(sImageUri);
                    } catch (Exception e) {
                        Log.i(tag, "send image encounter exception");
                        e.printStackTrace();
                    }
                    sImageUri = null;
                }
                if (videoUri_comp != null && videoUri_comp.size() > 0) {
                    ArrayList<String> videoThumbUri_comp = data.getStringArrayListExtra(
                            "videoThumbUrl");
                    for (int i = 0; i < videoUri_comp.size(); i++) {
                        String url = videoUri_comp.get(i);
                        String thumbnail = videoThumbUri_comp.get(i);
                        Log.d(tag, "capture micro video from local: " + url + ", thumb: " + thumbnail);
                        try {
                            sendVideoMessage(url, thumbnail, mChatType, -1);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i(tag, "send video error is " + e.getMessage());
                        }
                    }
                }
                break;

            // When checkMediaFile returns false the photo goes to the image chooser with the
            // camera file; otherwise nothing is sent.
            case AkeyChatUtils.RESULT_TAKE_PHOTO:
                if (!getIBaseActivity().checkMediaFile(mCameraFile)) {
                    AkeyChatUtils.startImageChooseActivity(mCameraFile, getIBaseActivity(), null);
                }
                break;

            // Picked files are refused when file sending is off. On Android 10 and later the
            // content is copied into the app's external files dir as "<time>_<name>", where only
            // the last path segment of the display name is kept ("a/b.pdf" becomes "b.pdf"); if
            // that copy is missing, FileUtil.getPath resolves the uri instead. Images and other
            // files take different sendFile paths.
            case AkeyChatUtils.RESULT_CHOOSE_FILE:
                if (data == null) {
                    return;
                }
                if (!AccountManager.getInstance().isSupportFileSend()) {
                    Log.w(tag, "forbidden send file");
                    getIBaseActivity().showToast(StringRes.forbidden_send_file);
                    return;
                }
                Uri pickedUri = data.getData();
                File outputFile = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        DocumentFile documentFile = DocumentFile.fromSingleUri(this, pickedUri);
                        String displayName = new File(String.valueOf(documentFile.getName())).getName();
                        outputFile = new File(getExternalFilesDir(null).getAbsolutePath()
                                + "/" + DateUtils.getRightTime() + "_" + displayName);
                        Log.i(tag, documentFile.getName() + "***" + documentFile.getType() + "send file from local:***" + outputFile.getAbsolutePath());
                        FileUtil.copyFile(getContentResolver().openInputStream(pickedUri), outputFile.getAbsolutePath());
                        Log.i(tag, outputFile.exists() + "send file from local: " + data.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String filepath = outputFile != null && outputFile.exists() ? outputFile.getAbsolutePath() : FileUtil.getPath(AppContextHolder.get(), pickedUri);
                Log.i(tag, "send file from local: " + filepath);
                if (!new File(filepath).exists()) {
                    getIBaseActivity().showToast(StringRes.media_file_does_not);
                    return;
                }
                Uri fileUri = Uri.fromFile(new File(filepath));
                try {
                    if (isFileSendable(filepath)) {
                        if (FileTypeUtils.isImage(filepath)) {
                            sendFile(fileUri, true);
                        } else {
                            sendFile(fileUri, false);
                        }
                    } else {
                        Log.i(tag, "send  file failed");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Recorded short video: sent with its thumbnail and 0 as the last argument, while
            // picker videos above pass -1.
            case AkeyChatUtils.RESULT_CHOOSE_MICRO_VIDEO:

                String videoUri = data.getStringExtra("video_path_key");
                String videoThumbUri = data.getStringExtra("video_thumb_key");
                Log.d(tag, "capture micro video from local: " + videoUri + ", thumb: "
                        + videoThumbUri);
                try {
                    sendVideoMessage(videoUri, videoThumbUri, mChatType, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                break;
            default:
                break;
        }
    }


    /**
     * 和service建立连接
     */
    protected ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ConnectionService.Stub.asInterface(service);
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

    };

    /**
     * A close request from elsewhere ends the session without asking the user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CloseChatEvent event) {
        closeUnstableChat();
    }

    /**
     * Shows or hides the file button when the server's allow state changes; ignored before init
     * has found the button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AllowStateEvent event) {
        if (mFileBtn != null) {
            if (event.getAllow()) {
                mFileBtn.setVisibility(View.VISIBLE);
            } else {
                mFileBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dialog, context and toast calls are all forwarded to getIBaseActivity, so they share its
     * dialog and toast state.
     */
    @Override
    public void dismissPGDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    public Context getContext() {
        return getIBaseActivity().getContext();
    }

    @Override
    public void showPGDialog(String title, String message) {
        getIBaseActivity().showPGDialog(title, message);
    }

    @Override
    public void showPGDialog(String title, String message, boolean cancelable) {
        getIBaseActivity().showPGDialog(title, message, cancelable);
    }

    @Override
    public void showToast(String message) {
        getIBaseActivity().showToast(message);
    }

    @Override
    public void showToast(int resId) {
        getIBaseActivity().showToast(resId);
    }

}
