/*
 * A down on the record image starts a MediaRecorder writing an AMR file under the cache's audio
 * folder, then two main-thread timers run: one each second for the time, the countdown and the
 * stop at 60 seconds, one every 100 ms for the sound level. handleTouchEvent flips the cancel
 * state as the finger crosses the top edge of the image, and the up event either shows the
 * too-short state or ends the recording. Every ending goes through stopRecord, which clears the
 * timers and releases the recorder, then sends or deletes the file; the recording flag makes a
 * second call do nothing.
 */
package ak.presenter.impl;

import android.graphics.Rect;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.contract.CallHelper;
import app.ids.AppContextHolder;
import app.view.RecordAudioHolder;
import app.view.RecordAudioView;
import im.utils.Log;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Records a voice message while the record button is held: the popup shows the time, the
 * countdown of the last ten seconds and the sound level; moving the finger up above the button
 * turns releasing into a cancel. A recording of at least one second is handed to the holder's
 * send listener with its length in seconds.
 */
public class IRecordAudioViewPresenterImpl implements CallHelper {
    private static final String TAG = "IRecordAudioViewPresenterImpl";
    private static final int MAX_SECONDS = 60;
    private static final int COUNTDOWN_SECONDS = 10;
    /**
     * Measured from startTime when the finger is lifted.
     */
    private static final int MIN_MILLIS = 1000;
    private static final int MAX_LEVEL = 7;

    // popup states of RecordAudioView.refreshView
    private static final int STATE_RECORDING = 1;
    private static final int STATE_RELEASE_TO_CANCEL = 2;
    private static final int STATE_TOO_SHORT = 3;
    private static final int STATE_COUNTDOWN = 4;

    private final RecordAudioHolder holder;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private MediaRecorder recorder;
    private File audioFile;
    private long startTime;
    /**
     * Counted by the one-second ticks; the length sent is measured from the clock instead.
     */
    private int seconds;
    private boolean recording;
    private boolean cancelling;

    public IRecordAudioViewPresenterImpl(RecordAudioHolder holder) {
        this.holder = holder;
    }

    private RecordAudioView view() {
        return holder.getRecordAudioView();
    }

    @Override
    public int recordFlag() {
        // 0 while a recording runs, 1 otherwise.
        return recording ? 0 : 1;
    }

    @Override
    public void handleRecordDownEvent(MotionEvent event) {
        // Downs outside the record image, or during a recording, start nothing.
        if (recording || !isOnRecordImage(event)) return;
        audioFile = new File(AppContextHolder.get().getCacheDir(), "audio/" + System.currentTimeMillis() + ".amr");
        File dir = audioFile.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(audioFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.w(TAG, "start record failed:" + e.getMessage());
            releaseRecorder();
            audioFile.delete();
            return;
        }
        // Clears what is left from before, such as the hide timer of a too-short popup.
        disposables.clear();
        recording = true;
        cancelling = false;
        seconds = 0;
        startTime = System.currentTimeMillis();
        view().setTime(MAX_SECONDS, 0);
        view().refreshView(STATE_RECORDING);
        view().displayRecordPopView();
        disposables.add(Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> onSecond()));
        disposables.add(Observable.interval(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> onLevel()));
    }

    private void onSecond() {
        if (!recording) return;
        seconds++;
        int remain = MAX_SECONDS - seconds;
        // Example: at seconds 50 the remainder is 10 and the popup turns to the countdown; at 60
        // the recording is stopped and sent unless the finger is in the cancel area.
        if (remain <= 0) {
            stopRecord(!cancelling, true);
            return;
        }
        view().setTime(remain, seconds);
        // While cancelling, the cancel popup stays until the finger moves back down.
        if (!cancelling) view().refreshView(remain <= COUNTDOWN_SECONDS ? STATE_COUNTDOWN : STATE_RECORDING);
    }

    private void onLevel() {
        if (!recording || recorder == null) return;
        int amplitude = recorder.getMaxAmplitude();
        // The amplitude, up to 32767, is scaled to 0..7: 16384 * 8 / 32768 gives 4 and 32767 gives
        // 7.
        view().levelChanged(Math.min(MAX_LEVEL, amplitude * (MAX_LEVEL + 1) / 32768));
    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        if (!recording) return false;
        // Only the top edge counts, so moving sideways or below the image keeps recording.
        boolean above = event.getRawY() < recordImageRect().top;
        if (above != cancelling) {
            cancelling = above;
            int remain = MAX_SECONDS - seconds;
            view().refreshView(cancelling ? STATE_RELEASE_TO_CANCEL
                    : remain <= COUNTDOWN_SECONDS ? STATE_COUNTDOWN : STATE_RECORDING);
        }
        return true;
    }

    @Override
    public void handleRecordUpEvent(MotionEvent event) {
        if (!recording) return;
        // A cancelling release skips the length check and stops without sending.
        if (!cancelling && System.currentTimeMillis() - startTime < MIN_MILLIS) {
            stopRecord(false, true);
            view().refreshView(STATE_TOO_SHORT);
            view().displayRecordPopView();
            // Added after stopRecord cleared the timers, so it runs; a new down clears it.
            disposables.add(Observable.timer(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(t -> view().hideRecordPopView()));
            return;
        }
        stopRecord(!cancelling, true);
    }

    /**
     * Stops a running recording; with send the file goes to the send listener, otherwise it is
     * deleted. touchDown tells whether the finger was still on the button, which only the log
     * keeps.
     */
    @Override
    public void stopRecord(boolean send, boolean touchDown) {
        if (!recording) return;
        recording = false;
        disposables.clear();
        boolean stopped = releaseRecorder();
        view().hideRecordPopView();
        // Rounded to the nearest second, at least 1: 1499 ms gives 1, 1500 ms gives 2; the length
        // sent is capped at 60.
        int length = Math.max(1, (int) ((System.currentTimeMillis() - startTime + 500) / 1000));
        Log.i(TAG, "stop record,send:" + send + ",touch down:" + touchDown + ",length:" + length);
        // The file goes out only when the stop succeeded and something was written.
        if (send && stopped && audioFile != null && audioFile.length() > 0) {
            holder.getAudioSend().sendAudioMessage(audioFile.getAbsolutePath(), Math.min(length, MAX_SECONDS));
        } else if (audioFile != null) {
            audioFile.delete();
        }
        audioFile = null;
    }

    private boolean releaseRecorder() {
        if (recorder == null) return false;
        boolean stopped = true;
        try {
            recorder.stop();
        } catch (Exception e) {
            // a recorder stopped right after its start has no data
            stopped = false;
        }
        // Released even when stop failed, so the recorder is freed either way.
        recorder.release();
        recorder = null;
        return stopped;
    }

    private Rect recordImageRect() {
        ImageView image = view().recordImage();
        int[] location = new int[2];
        image.getLocationOnScreen(location);
        // Screen coordinates, to compare with getRawX and getRawY.
        return new Rect(location[0], location[1], location[0] + image.getWidth(), location[1] + image.getHeight());
    }

    private boolean isOnRecordImage(MotionEvent event) {
        return recordImageRect().contains((int) event.getRawX(), (int) event.getRawY());
    }

    @Override
    public void handleActivityOnPause() {
        // Leaving the screen discards a running recording.
        stopRecord(false, false);
    }

    @Override
    public void handleActivityOnResume() {
        // Hides a popup left showing, such as the too-short one whose timer may have been cleared.
        if (!recording) view().hideRecordPopView();
    }

    @Override
    public void destroy() {
        stopRecord(false, false);
        disposables.dispose();
    }
}
