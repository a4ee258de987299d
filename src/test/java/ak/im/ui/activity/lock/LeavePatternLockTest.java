/*
 * Checks that turning off the pattern lock goes through ModifyPatternToOtherLockActivity. With
 * pattern 123 set, startModifiedLock(3) opens that screen while the lock mode stays 1. Drawing 1-2
 * keeps mode 1; drawing 1-2-3 sets mode 3 and finishes the screen. drawTopRow plays synthetic
 * touches into the pattern view.
 */
package ak.im.ui.activity.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ak.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;

/** Turning the pattern lock off asks for the pattern: a wrong one changes nothing, the right one turns it off. */
@RunWith(RobolectricTestRunner.class)
public class LeavePatternLockTest {

    /** A finger over the dots of the top row, from the first to the last. */
    private static void drawTopRow(View pattern, int from, int to) {
        // The view is split into three equal cells along its shorter side, and dot n is touched at
        // the centre of top cell n. For a 300-pixel view the cell is 100, so dot 1 is at (50, 50)
        // and dot 3 is at (250, 50).
        float cell = Math.min(pattern.getWidth(), pattern.getHeight()) / 3f;
        long down = SystemClock.uptimeMillis();
        for (int dot = from; dot <= to; dot++) {
            // The first dot starts the gesture and each later dot extends it.
            int action = dot == from ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            pattern.dispatchTouchEvent(MotionEvent.obtain(down, down, action, cell * (dot - 0.5f), cell / 2, 0));
        }
        // Lifting on the last dot ends the drawing.
        pattern.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, cell * (to - 0.5f), cell / 2, 0));
    }

    @Test
    public void offAsksForThePattern() {
        AppConfigManager.getInstance().openPatternLockSwitch("123");
        FragmentActivity settings = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AKeyManager.getInstance().startModifiedLock(3, settings);
        Intent ask = shadowOf(settings).getNextStartedActivity();
        assertEquals(ModifyPatternToOtherLockActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(1, AppConfigManager.getInstance().getLockMode());

        ModifyPatternToOtherLockActivity lock = Robolectric.buildActivity(ModifyPatternToOtherLockActivity.class, ask).setup().get();
        drawTopRow(lock.findViewById(R.id.pl_pattern), 1, 2);
        assertEquals(1, AppConfigManager.getInstance().getLockMode());
        drawTopRow(lock.findViewById(R.id.pl_pattern), 1, 3);
        assertEquals(3, AppConfigManager.getInstance().getLockMode());
        assertTrue(lock.isFinishing());
    }
}
