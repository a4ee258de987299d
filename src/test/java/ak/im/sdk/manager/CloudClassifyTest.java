package ak.im.sdk.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ak.im.ui.activity.MiYunClassifyActivity;
import app.ids.ViewIds;

/** The cloud folders of the chat with oneself: an empty name is refused, a new folder is made on the stand-in and listed. */
@RunWith(RobolectricTestRunner.class)
public class CloudClassifyTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void aFolderIsAddedAndAnEmptyNameRefused() throws Exception {
        signIn("alice", "alice123");
        MiYunClassifyActivity cloud = Robolectric.buildActivity(MiYunClassifyActivity.class).setup().get();
        ListView list = cloud.findViewById(ViewIds.mi_yun_classify_list);
        await("the starting folders", () -> list.getAdapter().getCount() == 2);
        cloud.findViewById(ViewIds.add_miyun_classify).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(ViewIds.miyun_add_name_et);
        name.setText("");
        assertFalse(dialog.findViewById(ViewIds.miyun_add_name_btn).isEnabled());
        name.setText("Receipts");
        await("the name checked", () -> dialog.findViewById(ViewIds.miyun_add_name_btn).isEnabled());
        dialog.findViewById(ViewIds.miyun_add_name_btn).performClick();
        await("the new folder listed", () -> list.getAdapter().getCount() == 3);
        boolean listed = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(ViewIds.miyun_classify_item_title);
            listed |= title != null && "Receipts".equals(title.getText().toString());
        }
        assertTrue(listed);
    }
}
