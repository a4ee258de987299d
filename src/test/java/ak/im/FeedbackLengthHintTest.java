package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ids.AppContextHolder;

/** A feedback longer than its 200 characters is cut, and its limit is told as a toast. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackLengthHintTest {

    @Test
    public void aCutFeedbackTellsItsLimit() {
        AppContextHolder.getInstance().init(RuntimeEnvironment.getApplication()); // as StartActivity does
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        EditText input = feedback.findViewById(R.id.contentInput);
        input.setText("abcde".repeat(41));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, input.length());
        assertEquals("At most 200 characters", ShadowToast.getTextOfLatestToast());
    }

    /** Sending a feedback keeps its waiting dialog up while the log uploads (the upload's answer closes it). */
    @Test
    public void aSentFeedbackWaitsForItsUpload() {
        AppContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.contentInput)).setText("The chat list is slow");
        feedback.findViewById(R.id.btn).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue("the waiting dialog shows while the log uploads", waiting != null && waiting.isShowing());
    }
}
