/*
 * Plays audio files through one reused MediaPlayer and moves the sound between loudspeaker,
 * earpiece and wired headset while a file plays. onCreate registers a headset-plug receiver and a
 * proximity-sensor listener, records the voice-call volume and creates the wake lock; onDestroy
 * undoes each of these. Subclasses start sound with playAudioFile and end it with stopAudio. The
 * shared playing flag gates all three route switches, so sensor and headset events change nothing
 * while idle. Each switch pauses the player, changes speakerphone and mode, then restarts it after
 * a delay posted to the handler.
 */
package ak.im.ui.activity;

import im.utils.AkeyChatUtils;
import im.utils.Log;
import im.utils.WakeLock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.Nullable;

import app.ids.AppContextHolder;

public class BaseAudioFragment extends BaseFragment implements SensorEventListener {

    /**
     * One player serves every file: playAudioFile resets it before each new source, and onDestroy
     * releases it, after which it cannot be used.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Carries the delayed restarts posted by the route switches; stopAudio and onDestroy clear
     * every pending post.
     */
    private Handler handler = new Handler();
    /**
     * True from the start of playAudioFile until the file completes, fails to load or stopAudio
     * runs.
     */
    private boolean playing = false;
    private AudioManager audioManager;
    /**
     * Voice-call stream volume captured in onCreate and written back by resetReceiverVolume; -1
     * only before onCreate.
     */
    private int originalVolume = -1;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    protected WakeLock wakeLock;


    private void adjustReceiverVolumeMax() {
        if (audioManager == null) {
            Log.w("BaseFragmentWithAudio", "audio manager is null");
            return;
        }
        // The music stream's maximum is used as the index for the voice-call stream.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        Log.d("BaseFragmentWithAudio", "adjustReceiverVolume STREAM_VOICE_CALL  " + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }
    private void restoreVoiceVolume() {
        if (audioManager == null) {
            Log.w("BaseFragmentWithAudio", "audio manager is null");
            return;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
    }

    private void switchToEarpiece() {
        // Pause before changing mode and speakerphone, then restart 100 ms later on the handler; a
        // stopAudio in between removes that pending restart.
        if (playing) {
            mediaPlayer.pause();
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            adjustReceiverVolumeMax();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.start();
                }
            }, 100);
        }
    }

    private void switchToSpeaker() {
        // Same pause-switch-restart sequence as the earpiece path, but it returns to MODE_NORMAL
        // with speakerphone on and waits 500 ms before restarting.
        if (playing) {
            mediaPlayer.pause();
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            restoreVoiceVolume();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.start();
                }
            }, 500);
        }
    }

    /**
     * Runs through the default completion listener when a file ends on its own; it undoes what
     * playAudioFile set up: flag, audio-focus mute, voice-call volume and the screen-off listener.
     */
    private void onPlayCompleted(MediaPlayer mp) {
        playing = false;
        AkeyChatUtils.muteAudioFocus(getActivity(), playing);
        resetReceiverVolume();
        wakeLock.clearScreenOffListener();
    }

    private void resetReceiverVolume() {
        if (audioManager == null) {
            Log.w("BaseFragmentWithAudio", "audio manager is null");
            return;
        }
        // audioManager is assigned in the same onCreate that records originalVolume, so the null
        // check above also keeps the -1 placeholder from being written.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, originalVolume, 0);
        Log.d("BaseFragmentWithAudio", "resetReceiverVolume  mCurrentVolume: " + originalVolume);
    }

    /**
     * Only speakerphone is switched off here; the audio mode stays as it was. The player restarts
     * after 500 ms.
     */
    public void audioPlayChangeToHeadset() {
        if (playing) {
            mediaPlayer.pause();
            audioManager.setSpeakerphoneOn(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.start();
                }
            }, 500);
        }
    }

    private class HeadsetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The standard headset-plug broadcast reports 1 for plugged and 0 for unplugged in
            // "state"; other values and intents without the extra are ignored.
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                if (intent.hasExtra("state")) {
                    int state = intent.getIntExtra("state", 0);
                    if (state == 1) {
                        //连接耳机
                        audioPlayChangeToHeadset();
                    } else if (state == 0) {
                        switchToSpeaker();
                    }
                }
            }
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // The receiver is registered on the host activity and must be unregistered there in
        // onDestroy. The headset-plug broadcast is sticky, so its last value is delivered at once;
        // with playing still false it changes nothing.
        getActivity().registerReceiver(headsetReceiver, intentFilter);

        audioManager = (AudioManager) AppContextHolder.get().getSystemService(Context.AUDIO_SERVICE);
        // Recorded before any route switch alters the voice-call stream, so it is the level to
        // restore later.
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        sensorManager = (SensorManager) AppContextHolder.get().getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        wakeLock = new WakeLock(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(headsetReceiver);
        // Order matters: stopAudio resets the mode, then pending restarts are removed so none
        // calls start on the player after it is released.
        if (playing) {
            stopAudio();
        }
        handler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
        resetReceiverVolume();
        sensorManager.unregisterListener(this);
        wakeLock.destroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A wired headset takes priority, so proximity readings are ignored while one is plugged
        // in.
        if (audioManager.isWiredHeadsetOn()) return;
        if(AkeyChatUtils.needSpeakerMode(event,proximitySensor.getMaximumRange())) {
            // The mode checks skip a switch that is already in effect, so repeated sensor events
            // do not pause and restart playback again.
            if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
                switchToSpeaker();
            }
        }else {
            if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION)
                switchToEarpiece();
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * Held once so that playAudioFile can reinstall the same default listener on every play.
     */
    private MediaPlayer.OnCompletionListener listener = player -> onPlayCompleted(player);

    private BroadcastReceiver headsetReceiver = new HeadsetBroadcastReceiver();

    protected void playAudioFile(String filePath) {
        Log.d("BaseFragmentWithAudio", "play audio file: " + filePath);
        try {
            // The flag is set before loading so focus is muted during preparation; the catch block
            // below clears it again if loading fails.
            playing = true;
            AkeyChatUtils.muteAudioFocus(getActivity(), playing);
            // Stopping and then resetting returns the player to its idle state, which MediaPlayer
            // requires before setDataSource can be called again.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                wakeLock.clearScreenOffListener();
            }
            wakeLock.clearScreenOffListener();
            mediaPlayer.reset();
            mediaPlayer.setDataSource(filePath);
            // prepare is synchronous and blocks the calling thread until the file is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();

            // This replaces any listener set through setCompletionListener, so a custom listener
            // lasts only until the next playAudioFile call.
            mediaPlayer.setOnCompletionListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
            playing = false;
            AkeyChatUtils.muteAudioFocus(getActivity(), playing);
        }
    }

    /**
     * Hands back the shared player so subclasses can query it; release in onDestroy still belongs
     * to this class.
     */
    protected MediaPlayer setCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener);
        return mediaPlayer;
    }

    protected void stopAudio() {
        // Removing pending posts first keeps a delayed restart from starting the player again
        // after it has been stopped.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // Earpiece mode is undone only if playback was active and in communication mode, which
        // puts the route back on the loudspeaker.
        if (playing && audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
        playing = false;
        wakeLock.clearScreenOffListener();
        AkeyChatUtils.muteAudioFocus(getActivity(), playing);
    }
}
