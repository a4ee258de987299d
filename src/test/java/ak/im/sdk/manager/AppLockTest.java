package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ak.im.R;
import ak.im.ui.activity.lock.SetPatternActivity;
import ak.im.ui.activity.settings.SecuritySettingActivity;

/** The app lock: a pattern setup that is cancelled leaves the lock as it was (off). */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void aCancelledPatternSetupLeavesTheLockOff() throws Exception {
        StandIn.signIn("alice", "alice123");
        StandIn.await("the sign-in", () -> UserManager.getInstance().getUserMe() != null);
        ActivityController<SecuritySettingActivity> settings = Robolectric.buildActivity(SecuritySettingActivity.class).setup();
        // the pattern picked in the lock mode dialog
        AKeyManager.getInstance().startModifiedLock(1, settings.get());
        // Robolectric records started activities instead of running them, so the test builds the
        // recorded pattern screen itself from the same intent.
        Intent setup = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(SetPatternActivity.class.getName(), setup.getComponent().getClassName());
        SetPatternActivity pattern = Robolectric.buildActivity(SetPatternActivity.class, setup).setup().get();
        // The cancel button leaves pattern setup without saving a pattern.
        pattern.findViewById(R.id.pl_canle_button).performClick();
        // The pause and resume takes the settings back through its resume path, so the text is
        // read as it shows after returning from setup.
        settings.pause().resume();
        TextView mode = settings.get().findViewById(R.id.app_lock_mode_now_text);
        assertEquals(settings.get().getString(R.string.app_lock_close), mode.getText().toString());
    }
}
