package app.contract;

import android.view.MotionEvent;

/**
 * The voice message recording of a chat screen: the touches on the record button, the screen's
 * pause and resume, and the stop of a recording with or without sending it.
 */
public interface CallHelper {
    /**
     * 1 when a new recording may start, 0 while one runs.
     */
    int recordFlag();

    void handleRecordDownEvent(MotionEvent event);

    void handleRecordUpEvent(MotionEvent event);

    /**
     * A move while recording; false when no recording runs.
     */
    boolean handleTouchEvent(MotionEvent event);

    void stopRecord(boolean send, boolean touchDown);

    void handleActivityOnPause();

    void handleActivityOnResume();

    void destroy();
}
