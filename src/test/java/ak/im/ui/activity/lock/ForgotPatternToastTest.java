/*
 * Checks the pattern lock screen, after the lock is switched on with a pattern. Pressing the
 * forgot-pattern button and then confirm, with no password typed, must show pwd_error_hint_2 as
 * the latest toast.
 */
package ak.im.ui.activity.lock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ak.im.R;
import ak.im.sdk.manager.AppConfigManager;

/** The lock screen's "Forgot the pattern": an empty password is told as a toast on the screen in front. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPatternToastTest {

    @Test
    public void anEmptyPasswordShowsItsMessage() {
        AppConfigManager.getInstance().openPatternLockSwitch("12369");
        PatternLockActivity lock = Robolectric.buildActivity(PatternLockActivity.class).setup().get();
        lock.findViewById(R.id.pl_canle_button).performClick();
        // Runs the work the first click posted to the main looper before confirm is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        lock.findViewById(R.id.confirm_btn).performClick();
        assertEquals(lock.getString(R.string.pwd_error_hint_2), ShadowToast.getTextOfLatestToast());
    }
}
