package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.asim.protobuf.Akeychat;

import ak.application.AKApplication;
import ak.im.module.ChatMessage;
import ak.im.ui.activity.AttachManageActivity;
import ak.im.ui.activity.MiYunClassifyActivity;
import app.ids.ViewIds;

/**
 * The cloud folders of the chat with oneself: an empty name is refused, a new folder is made on the
 * stand-in, listed, renamed and deleted; a note from one's other device is stored in a folder, which
 * then lists it; the cloud's notes outlive a new start's first sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudClassifyTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    /** The row of the folder listed with this name, or null. */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(ViewIds.miyun_classify_item_title);
            if (title != null && name.equals(title.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** Types the name into the dialog's field and confirms it once the name is checked. */
    private static void confirmName(String text) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ViewIds.miyun_add_name_et)).setText(text);
        await("the name checked", () -> dialog.findViewById(ViewIds.miyun_add_name_btn).isEnabled());
        dialog.findViewById(ViewIds.miyun_add_name_btn).performClick();
    }

    @Test
    public void aFolderIsAddedRenamedAndDeletedAndAnEmptyNameRefused() throws Exception {
        signIn("alice", "alice123");
        MiYunClassifyActivity cloud = Robolectric.buildActivity(MiYunClassifyActivity.class).setup().get();
        ListView list = cloud.findViewById(ViewIds.mi_yun_classify_list);
        await("the starting folders", () -> list.getAdapter().getCount() == 2);
        cloud.findViewById(ViewIds.add_miyun_classify).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(ViewIds.miyun_add_name_et);
        name.setText("");
        assertFalse(dialog.findViewById(ViewIds.miyun_add_name_btn).isEnabled());
        confirmName("Receipts");
        await("the new folder listed", () -> row(list, "Receipts") != null);
        // a new folder's long press offers rename and delete (the starting folders' only a toast)
        row(list, "Receipts").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.miyun_classify_long_click_modify).performClick();
        confirmName("Bills");
        await("the folder renamed", () -> row(list, "Bills") != null && row(list, "Receipts") == null);
        row(list, "Bills").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.miyun_classify_long_click_delete).performClick();
        await("the folder deleted", () -> list.getAdapter().getCount() == 2 && row(list, "Bills") == null);
    }

    @Test
    public void aNoteFromOnesOtherDeviceIsStoredInAFolderThatListsIt() throws Exception {
        signIn("alice", "alice123");
        XMPPTCPConnection desk = StandIn.noteFromOtherDevice(standIn.server, "note-2", "keep this");
        await("the note stored", () -> MessageManager.getInstance().getOneMessageByUniqueId("note-2") != null);
        desk.disconnect();
        // what Store in my cloud sends for the folder chosen (Favorites): the note by its sequence number
        Long seq = MessageManager.getInstance().getOneMessageByUniqueId("note-2").getmSeqNO();
        assertTrue(MessageManager.getInstance().resetMsgsDirectory(1L, Collections.singletonList(seq)).blockingFirst());
        for (Akeychat.MiyunDirectory d : MessageManager.getInstance().queryClassifyFromServer()) {
            assertEquals(d.getDirectoryId() == 1L ? 1L : 0L, d.getCount());
        }
        // the folder, as its row in the cloud's folders opens it (MiYunClassifyActivity.openCloudDriver), lists the note
        AttachManageActivity files = Robolectric.buildActivity(AttachManageActivity.class, new Intent()
                .putExtra("purpose", "ak_cloud_check").putExtra("aim_user", "alice@standin.local").putExtra("size", 1L)).setup().get();
        ListView list = files.findViewById(ViewIds.file_listview);
        await("the note listed in the folder", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("note-2", ((ChatMessage) list.getAdapter().getItem(0)).getUniqueId());
    }

    @Test
    public void aNoteInMyCloudOutlivesTheFirstSignInOfANewStart() throws Exception {
        AKApplication.setAppHadLogin(false); // a start's first sign-in (as in this JVM's earlier tests it was not)
        signIn("alice", "alice123");
        XMPPTCPConnection desk = StandIn.noteFromOtherDevice(standIn.server, "note-3", "keep this too");
        await("the note stored", () -> MessageManager.getInstance().getOneMessageByUniqueId("note-3") != null);
        desk.disconnect();
        // the next start: its first connection checks the cloud's messages (AKConnectedListener)
        XMPPConnectionManager.getInstance().resetConnection();
        AKApplication.setAppHadLogin(false);
        ShadowLog.clear();
        signIn("alice", "alice123");
        await("the check on the first connection", () -> ShadowLog.getLogsForTag("AKConnectedListener").stream()
                .anyMatch(l -> l.msg.startsWith("check time is")));
        assertNotNull(MessageManager.getInstance().getOneMessageByUniqueId("note-3"));
    }
}
