/*
 * Holds a depth-first search for a view by its text, and a test of the sign-out question. The
 * question is opened by handleExitProgress on a plain FragmentActivity, with the stock
 * Application. Pressing Cancel must close it without any other dialog being shown.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import im.utils.AkeyChatUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SignOutQuestionTest {

    /** The view under v that shows text, or null (SessionDeleteTest finds its dialog's button with it too). */
    public static View find(View v, String text) {
        // contentEquals compares characters only, so styled text matches the plain string. The
        // text argument itself must not be null.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            // Children are searched in order and the first match returns at once, so when two
            // views show the same text, the earlier one in the tree wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Cancel on the sign-out question closes it and starts no signing out (no progress dialog). */
    @Test
    public void cancelKeepsTheUserSignedIn() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AkeyChatUtils.handleExitProgress(activity, new IBaseActivityImpl(activity), "Sign out?", false);
        Dialog question = ShadowDialog.getLatestDialog();
        find(question.getWindow().getDecorView(), "Cancel").performClick();
        assertFalse(question.isShowing());
        // Only the question was ever shown; a progress dialog for signing out would make this 2.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
