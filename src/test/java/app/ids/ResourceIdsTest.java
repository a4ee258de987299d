/*
 * Checks the generated resources from two sides. By reflection, each static int in ViewIds is
 * compared with the R.id field of the same name. Then a layout is inflated and a formatted string
 * resource is filled in, showing that the resources resolve under Robolectric.
 */
package app.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    /** Every number that ViewIds carries is the id that aapt gave the view of that name. */
    @Test
    public void viewIdsNumbersAreTheLinkedIds() throws Exception {
        List<String> wrong = new ArrayList<>();
        int checked = 0;
        for (Field f : ViewIds.class.getDeclaredFields()) {
            // Only static int fields hold ids; anything else the class declares is skipped and not
            // counted.
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
            // getField throws if R.id has no field of that name, which fails the test outright
            // instead of adding the name to the list.
            int linked = ak.im.R.id.class.getField(f.getName()).getInt(null);
            if (f.getInt(null) != linked) wrong.add(f.getName());
            checked++;
        }
        // The floor on the count stops the test from passing when the scan finds almost nothing,
        // for example if the fields stop being static ints.
        assertTrue(checked > 2900);
        // Comparing with an empty list makes a failure print every mismatched name at once.
        assertEquals("ViewIds numbers that differ from R.id", new ArrayList<String>(), wrong);
    }

    /** The start screen's privacy prompt inflates with its views and formats its guide. */
    @Test
    public void privacyPromptInflatesAndFormatsItsGuide() {
        Context context = RuntimeEnvironment.getApplication();
        // Inflating with a null root returns the layout's own root view, which is then searched by
        // id for the three views.
        View v = LayoutInflater.from(context).inflate(ak.im.R.layout.pop_privacy, null);
        TextView guide = (TextView) v.findViewById(ak.im.R.id.tvPrivacyGuide);
        assertTrue(v.findViewById(ak.im.R.id.tvCancel) instanceof TextView);
        assertTrue(v.findViewById(ak.im.R.id.tvAgree) instanceof TextView);
        String agreement = context.getString(ak.im.R.string.privacy_user_agreement);
        // The guide is formatted with five arguments, and the checks below require the agreement
        // text and the second information text to appear in the result.
        String text = context.getString(ak.im.R.string.new_privacy_guide, "App", agreement,
                context.getString(ak.im.R.string.privacy_privacy),
                context.getString(ak.im.R.string.information_self),
                context.getString(ak.im.R.string.information_other));
        guide.setText(text);
        assertTrue(text.contains(agreement));
        assertTrue(text.contains(context.getString(ak.im.R.string.information_other)));
    }
}
