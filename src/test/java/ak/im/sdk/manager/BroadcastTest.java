/*
 * Sends text broadcasts from alice through the new broadcast screen and checks her local message
 * history. Receivers are passed as JIDs in the aim_user_list extra. After sending, the tests query
 * im_msg_his for rows with each receiver and exact content. The second test sends twice the
 * content size limit plus five characters and expects it stored as two full parts and one
 * remainder.
 */
package ak.im.sdk.manager;

import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ak.im.ui.activity.NewBroadcastActivity;
import app.ids.ViewIds;

/** A text broadcast to bob and carol is kept in alice's chat with each of them; a long text goes in parts. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void eachReceiversChatKeepsTheText() throws Exception {
        signIn("alice", "alice123");
        // The screen is built only once bob is a contact, after the contact sync.
        await("bob among the contacts", () -> UserManager.getInstance().contactersContainsKey("bob"));
        NewBroadcastActivity screen = Robolectric.buildActivity(NewBroadcastActivity.class, new Intent().putExtra("aim_user_list",
                new ArrayList<>(Arrays.asList("bob@standin.local", "carol@standin.local")))).setup().get();
        ((EditText) screen.findViewById(ViewIds.chat_content)).setText("bake sale");
        screen.findViewById(ViewIds.chat_normal_sendbtn).performClick();
        MessageManager mm = MessageManager.getInstance();
        // Each receiver must have exactly one stored row with the text, so a missing row or a
        // duplicate keeps the wait going.
        await("the text in bob's and carol's chats", () -> Arrays.stream(new String[]{"bob@standin.local", "carol@standin.local"})
                .allMatch(with -> mm.queryForList(mm.getChatMessageRowMapper(),
                        "SELECT * FROM im_msg_his WHERE with=? AND content=?", new String[]{with, "bake sale"}).size() == 1));
    }

    @Test
    public void aTextOverTwiceTheLimitGoesInPartsWithinTheLimit() throws Exception {
        signIn("alice", "alice123");
        await("bob among the contacts", () -> UserManager.getInstance().contactersContainsKey("bob"));
        NewBroadcastActivity screen = Robolectric.buildActivity(NewBroadcastActivity.class, new Intent().putExtra("aim_user_list",
                new ArrayList<>(Arrays.asList("bob@standin.local")))).setup().get();
        int limit = AccountManager.getInstance().contentSizeLimit();
        // A new char array is zero-filled, and replacing '\0' with 'a' gives a string of exactly
        // limit characters.
        String part = new String(new char[limit]).replace('\0', 'a');
        ((EditText) screen.findViewById(ViewIds.chat_content)).setText(part + part + "abcde");
        screen.findViewById(ViewIds.chat_normal_sendbtn).performClick();
        MessageManager mm = MessageManager.getInstance();
        // Both queries match whole content, so exactly two rows equal to a full part and one equal
        // to "abcde" are required.
        await("two full parts and the rest in bob's chat", () -> mm.queryForList(mm.getChatMessageRowMapper(),
                "SELECT * FROM im_msg_his WHERE with=? AND content=?", new String[]{"bob@standin.local", part}).size() == 2
                && mm.queryForList(mm.getChatMessageRowMapper(), "SELECT * FROM im_msg_his WHERE with=? AND content=?",
                new String[]{"bob@standin.local", "abcde"}).size() == 1);
    }
}
