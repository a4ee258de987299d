/*
 * Shows the dialog in a Robolectric activity and clicks real button views found by their text in
 * the dialog Robolectric saw shown last. The first dialog checks click order, a handler that
 * leaves the dialog open and one that dismisses it; the second checks a button given no handler.
 */
package ak.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class AKeyDialogTest {

    /**
     * Walks the tree depth first. A Button is a TextView, and contentEquals compares characters,
     * so a label that is not a String still matches.
     */
    private static void collectButtons(View v, String text, List<View> out) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectButtons(((ViewGroup) v).getChildAt(i), text, out);
        }
    }

    private static View button(String text) {
        List<View> found = new ArrayList<>();
        collectButtons(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text, found);
        // A label that appears twice or not at all fails here, before any click could land on the
        // wrong view.
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** Each button runs its own handler; a button without a handler dismisses the dialog. */
    @Test
    public void buttonsRunTheirHandlers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> clicks = new ArrayList<>();
        AKeyDialog dialog = new AKeyDialog(activity);
        dialog.setTip("tip");
        dialog.setNegativeButton("no", v -> clicks.add("no"))
                .setPositiveButton("yes", v -> { clicks.add("yes"); dialog.dismiss(); });
        dialog.show();
        assertTrue(dialog.isShowing());
        button("no").performClick();
        // The "no" handler never calls dismiss, so the dialog staying open shows the click ran
        // that handler alone.
        assertTrue(dialog.isShowing());
        button("yes").performClick();
        assertEquals(List.of("no", "yes"), clicks);
        assertFalse(dialog.isShowing());

        // A null handler is the case where the button closes the dialog by itself.
        AKeyDialog plain = new AKeyDialog(activity).setPositiveButton("ok", null);
        plain.show();
        button("ok").performClick();
        assertFalse(plain.isShowing());
    }
}
