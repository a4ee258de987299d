package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ak.im.module.ChatMessage;
import ak.im.ui.activity.AttachManageActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.SingleChatSettingActivity;
import app.ids.ViewIds;

/**
 * The files of bob's chat (chat settings > Files): Select marks rows and deletes their local copies, a row's long
 * press offers its menu, whose delete removes its local copy; an empty file picked in the chat is refused with a
 * message.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFilesTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();
    private ChatMessage report;
    private ChatMessage notes;

    /** A file sent to bob: its message stored as the chat's send stores it, on a local file. */
    private static ChatMessage fileToBob(String name) throws Exception {
        File file = File.createTempFile(name, ".txt");
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        ChatMessage m = MessageManager.generateOneFileMessage(MessageManager.generateDefaultFileMessageBuilder(
                file.getPath(), false).setWith(UserManager.getJidByName("bob")).setChatType("single"));
        MessageManager.getInstance().saveIMMessage(m);
        return m;
    }

    /** The listed row (its file_view) of this message, or null. */
    private static View row(ListView list, ChatMessage m) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(ViewIds.file_view);
            Object tag = view == null ? null : view.getTag(ak.im.R.id.data_bind);
            if (tag instanceof ChatMessage && m.getUniqueId().equals(((ChatMessage) tag).getUniqueId())) return view;
        }
        return null;
    }

    private static boolean local(ChatMessage m) {
        return new File(m.getAttachment().getSrcUri()).exists();
    }

    @After
    public void dropTheFiles() {
        // bob's chat as the other tests find it
        for (ChatMessage m : new ChatMessage[]{report, notes}) {
            if (m != null) MessageManager.getInstance().delMessageByUniqueId(m.getUniqueId());
        }
    }

    @Test
    public void selectAndALongPressDeleteTheLocalCopies() throws Exception {
        signIn("alice", "alice123");
        await("bob among the contacts", () -> UserManager.getInstance().contactersContainsKey("bob"));
        report = fileToBob("report");
        notes = fileToBob("notes");
        SingleChatSettingActivity settings = Robolectric.buildActivity(SingleChatSettingActivity.class,
                new android.content.Intent().putExtra("aim_user", UserManager.getJidByName("bob"))).setup().get();
        settings.findViewById(ak.im.R.id.single_chat_files).performClick();
        AttachManageActivity files = Robolectric.buildActivity(AttachManageActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView list = files.findViewById(ViewIds.file_listview);
        await("both files listed", () -> row(list, report) != null && row(list, notes) != null);

        TextView select = files.findViewById(ViewIds.select_or_cancel_tv);
        select.performClick();
        await("select mode", () -> "Cancel".equals(select.getText().toString()));
        row(list, report).performClick();
        View delete = files.findViewById(ViewIds.tv_delete_cache);
        await("a row marked", delete::isEnabled);
        delete.performClick();
        await("the marked file's local copy deleted", () -> !local(report));
        assertTrue(local(notes));
        assertEquals("Select", select.getText().toString());

        row(list, notes).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = findList(menu.getWindow().getDecorView());
        View delCopy = null;
        int at = 0;
        for (; at < items.getAdapter().getCount() && delCopy == null; at++) {
            View line = items.getAdapter().getView(at, null, items);
            if ("Delete the local copy".equals(((TextView) line).getText().toString())) delCopy = line;
        }
        assertTrue(delCopy != null);
        items.performItemClick(delCopy, at - 1, items.getItemIdAtPosition(at - 1));
        await("the long-pressed file's local copy deleted", () -> !local(notes));
        assertFalse(menu.isShowing());
        assertEquals("Select", select.getText().toString());
    }

    @Test
    public void anEmptyFileIsRefusedWithAMessage() throws Exception {
        signIn("alice", "alice123");
        await("bob among the contacts", () -> UserManager.getInstance().contactersContainsKey("bob"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new android.content.Intent().putExtra("aim_user", UserManager.getJidByName("bob"))).setup().get();
        int rows = chat.getAdapter() == null ? 0 : chat.getAdapter().getItems().size();
        File empty = File.createTempFile("empty", ".txt");
        // the file picker's answer to the + panel's file item (request 13)
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, android.content.Intent.class);
        result.setAccessible(true);
        result.invoke(chat, 13, Activity.RESULT_OK, new android.content.Intent().setData(Uri.fromFile(empty)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The file does not exist", ShadowToast.getTextOfLatestToast());
        assertEquals(rows, chat.getAdapter() == null ? 0 : chat.getAdapter().getItems().size());
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView found = findList(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
