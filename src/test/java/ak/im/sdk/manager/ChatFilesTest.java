package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ak.im.module.ChatMessage;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.ui.activity.AttachManageActivity;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.SignOutQuestionTest;
import ak.im.ui.activity.SingleChatSettingActivity;
import app.ids.ViewIds;
import io.reactivex.Observable;

/**
 * The files of bob's chat (chat settings > Files): Select marks rows and clears them, a row's long press offers its
 * menu, whose Clear does the same: deleted on the server, so they stay gone, and on the phone (the picked originals
 * stay where they were picked from); an empty file picked in the chat is refused with a message; a file's Save as
 * in the chat copies it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFilesTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    /** Alice signed in, with bob (a contact once synced) and his chat open. */
    private static ChatActivity chatWithBob() throws Exception {
        signIn("alice", "alice123");
        await("bob among the contacts", () -> UserManager.getInstance().contactersContainsKey("bob"));
        return Robolectric.buildActivity(ChatActivity.class,
                new android.content.Intent().putExtra("aim_user", UserManager.getJidByName("bob"))).setup().get();
    }

    /** A file sent in bob's chat as the + panel's file item sends it (the picker's answer, request 13), once the server numbered it. */
    private static ChatMessage fileToBob(ChatActivity chat, String name) throws Exception {
        File file = File.createTempFile(name, ".txt");
        // The file's content is its name, so a later copy can be compared against "report".
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        pick(chat, file);
        ChatMessage[] sent = new ChatMessage[1];
        await(name + " sent", () -> {
            for (ChatMessage m : MessageManager.getInstance().queryForList(MessageManager.getInstance().getChatMessageRowMapper(),
                    "SELECT * FROM im_msg_his WHERE with=?", new String[]{UserManager.getJidByName("bob")})) {
                // Matching is on the temp file's real name, which includes the random part
                // createTempFile adds. A sequence number of null or 0 keeps the wait going,
                // because awaitGone needs the server's number.
                if (m.getAttachment() != null && file.getName().equals(m.getAttachment().getFilename())
                        && m.getmSeqNO() != null && m.getmSeqNO() > 0) sent[0] = m;
            }
            return sent[0] != null;
        });
        return sent[0];
    }

    /** The file picker's answer to the chat's + panel file item (request 13). */
    private static void pick(ChatActivity chat, File file) throws Exception {
        // onActivityResult is looked up on Activity. Invoking it on the chat still runs the chat's
        // own override by normal dispatch.
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, android.content.Intent.class);
        result.setAccessible(true);
        result.invoke(chat, 13, Activity.RESULT_OK, new android.content.Intent().setData(Uri.fromFile(file)));
    }

    /** The listed row (its file_view) of this message, or null. */
    private static View row(ListView list, ChatMessage m) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(ViewIds.file_view);
            // The row's ChatMessage is kept as a tag under data_bind. Children without a file_view
            // give a null tag and are skipped.
            Object tag = view == null ? null : view.getTag(ak.im.R.id.data_bind);
            // Messages are compared by unique id, so a different ChatMessage instance for the same
            // message still matches.
            if (tag instanceof ChatMessage && m.getUniqueId().equals(((ChatMessage) tag).getUniqueId())) return view;
        }
        return null;
    }

    /** A finger's tap on the view (a row's file name), dispatched through the list as a touch: the view under it that takes taps gets it. */
    private static void tap(ListView list, View v) {
        int[] at = new int[2], in = new int[2];
        v.getLocationInWindow(at);
        list.getLocationInWindow(in);
        // This gives the view's centre in the list's coordinates. For example, a view at (100,
        // 300) in the window, a list at (0, 200) and an 80 by 40 view give x 140 and y 120.
        float x = at[0] - in[0] + v.getWidth() / 2f, y = at[1] - in[1] + v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // A down event and an up event 100 ms later at the same point make a tap. The list routes
        // it to the child under the point.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Deleted on the server (no longer alice's) and on the phone (its row and stored message gone). */
    private void awaitGone(ListView list, ChatMessage m) throws InterruptedException {
        // The wait ends only when all three hold: the sequence is gone from alice's server
        // account, the row is gone, and the stored message is gone.
        await(m.getAttachment().getFilename() + " deleted", () -> !standIn.server.state.accounts.get("alice").messageSeqs.contains(m.getmSeqNO())
                && row(list, m) == null && MessageManager.getInstance().getOneMessageByUniqueId(m.getUniqueId()) == null);
    }

    @Test
    public void selectAndALongPressDeleteTheFilesOnTheServer() throws Exception {
        ChatActivity chat = chatWithBob();
        ChatMessage report = fileToBob(chat, "report");
        ChatMessage notes = fileToBob(chat, "notes");
        SingleChatSettingActivity settings = Robolectric.buildActivity(SingleChatSettingActivity.class,
                new android.content.Intent().putExtra("aim_user", UserManager.getJidByName("bob"))).setup().get();
        settings.findViewById(ak.im.R.id.single_chat_files).performClick();
        AttachManageActivity files = Robolectric.buildActivity(AttachManageActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView list = files.findViewById(ViewIds.file_listview);
        await("both files listed", () -> row(list, report) != null && row(list, notes) != null);

        TextView select = files.findViewById(ViewIds.select_or_cancel_tv);
        select.performClick();
        // In select mode the button's text changes to "Cancel".
        await("select mode", () -> "Cancel".equals(select.getText().toString()));
        tap(list, row(list, report).findViewById(ViewIds.expandable_text));
        View clear = files.findViewById(ViewIds.tv_clear);
        // Clear is enabled only once a row is marked.
        await("a row marked", clear::isEnabled);
        clear.performClick();
        // The confirmation dialog's "Clear" button is found by its text.
        SignOutQuestionTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Clear").performClick();
        awaitGone(list, report);
        // Deleting removes the message but not the temp file it was picked from.
        assertTrue("the picked original stays", new File(report.getAttachment().getSrcUri()).isFile());
        assertTrue(row(list, notes) != null);
        // Clearing ends select mode, so the button reads "Select" again.
        assertEquals("Select", select.getText().toString());

        row(list, notes).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = findList(menu.getWindow().getDecorView());
        View line = null;
        int at = 0;
        // at is incremented after the match is found, so the matched item is at at - 1. For
        // example, "Clear" at index 2 leaves at at 3.
        for (; at < items.getAdapter().getCount() && line == null; at++) {
            View v = items.getAdapter().getView(at, null, items);
            if ("Clear".equals(((TextView) v).getText().toString())) line = v;
        }
        items.performItemClick(line, at - 1, items.getItemIdAtPosition(at - 1));
        // Choosing the menu item closes the menu before the confirmation is shown.
        assertFalse(menu.isShowing());
        SignOutQuestionTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Clear").performClick();
        awaitGone(list, notes);
        assertEquals("Select", select.getText().toString());
    }

    @Test
    public void anEmptyFileIsRefusedWithAMessage() throws Exception {
        ChatActivity chat = chatWithBob();
        // The adapter may still be null in a chat with no messages, which counts as 0 rows.
        int rows = chat.getAdapter() == null ? 0 : chat.getAdapter().getItems().size();
        pick(chat, File.createTempFile("empty", ".txt"));
        // Running the main looper's pending tasks lets the refusal's toast appear before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The file is empty", ShadowToast.getTextOfLatestToast());
        // An unchanged row count shows that the empty file was not added to the chat.
        assertEquals(rows, chat.getAdapter() == null ? 0 : chat.getAdapter().getItems().size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void saveAsCopiesTheFileWithTheMediaPermissions() throws Exception {
        ChatActivity chat = chatWithBob();
        ChatMessage report = fileToBob(chat, "report");
        // what a phone grants from Android 13 on (the tests run on 35); the write permission is granted no more
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        // loadLongClickMenuItems is private on BaseChatActivity and returns an Observable.
        // blockingFirst takes its first list of menu items.
        Method menu = BaseChatActivity.class.getDeclaredMethod("loadLongClickMenuItems", ChatMessage.class);
        menu.setAccessible(true);
        MsgLongClickMenuItem saveAs = null;
        for (MsgLongClickMenuItem item : ((Observable<ArrayList<MsgLongClickMenuItem>>) menu.invoke(chat, report)).blockingFirst()) {
            // If no item reads "Save as", saveAs stays null.
            if ("Save as".equals(item.getContent())) saveAs = item;
        }
        Method choose = ChatActivity.class.getDeclaredMethod("onMessageLongClick", ChatMessage.class, MsgLongClickMenuItem.class, View.class);
        choose.setAccessible(true);
        // The decor view is passed as the view the menu was opened from.
        choose.invoke(chat, report, saveAs, chat.getWindow().getDecorView());
        await("the copy", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Saved to "));
        // The toast text after "Saved to " is taken as the copy's path.
        File copy = new File(ShadowToast.getTextOfLatestToast().substring("Saved to ".length()));
        assertEquals("report", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * A depth-first search for the first ListView in a view tree. It returns null if there is
     * none.
     */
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
