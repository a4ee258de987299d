package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ak.im.module.ChatMessageItem;
import ak.im.module.OrgNode;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import app.ids.ViewIds;

/**
 * Alice's contacts after the sync, and her one-to-one and group chats with bob (a second client of
 * the stand-in) as the chat screens show them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();
    private final BlockingQueue<Message> bobInbox = new LinkedBlockingQueue<>();
    private XMPPTCPConnection bob;

    @Before
    public void startServer() throws Exception {
        signIn("alice", "alice123");
        await("bob among the contacts", () -> UserManager.getInstance().contactersContainsKey("bob"));
        await("the group team", () -> GroupManager.getInstance().getGroupBySimpleName("team") != null);
        bob = StandIn.connect(standIn.server, "bob", "bob123", bobInbox);
    }

    @After
    public void stopServer() throws Exception {
        bob.disconnect();
    }

    /** The texts of the rows the chat's list shows. */
    private static List<String> rows(BaseChatActivity chat) {
        List<String> texts = new ArrayList<>();
        if (chat.getAdapter() != null) {
            for (ChatMessageItem row : chat.getAdapter().getItems()) {
                if (!"time".equals(row.getType())) texts.add(row.getValue().getContent());
            }
        }
        return texts;
    }

    private static void send(BaseChatActivity chat, String text) {
        ((EditText) chat.findViewById(ViewIds.chat_content)).setText(text);
        chat.findViewById(ViewIds.chat_normal_sendbtn).performClick();
    }

    @Test
    public void contactsListBobWithTheRightCount() {
        List<String> friends = new ArrayList<>();
        for (OrgNode node : UserManager.getInstance().getAllOrgList()) {
            if (node.getmUser() != null) friends.add(node.getmUser().getName());
        }
        assertTrue(friends.contains("bob"));
        // bob and carol (settings: friends); the feedback operator is never listed, so not counted
        assertEquals(2, UserManager.getInstance().getContactCount());
        assertEquals("bob@standin.local", UserManager.getJidByName("bob"));
    }

    @Test
    public void oneToOneTextsAndTheAnswerShowInTheChat() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("aim_user", UserManager.getJidByName("bob"))).setup().get();
        send(chat, "hello bob");
        Message got = bobInbox.poll(10, TimeUnit.SECONDS);
        assertEquals("hello bob", got.getBody());
        bob.sendStanza(StandIn.answer(got, "alice@standin.local", "alice@standin.local", "answer-1", "hello alice"));
        await("both texts in the chat", () -> rows(chat).contains("hello bob") && rows(chat).contains("hello alice"));
        await("the server's receipt ends the send of hello bob", () -> chat.getAdapter().getItems().stream().anyMatch(r ->
                r.getValue() != null && "hello bob".equals(r.getValue().getContent()) && "success".equals(r.getValue().getStatus())));
        // read in the open chat: the conversations page shows no unread count for bob
        assertEquals(0, MessageManager.getInstance().getRecentContactsWithLastMsg().get(0).getUnreadCount());
    }

    @Test
    public void groupMessagesShowInTheGroupChat() throws Exception {
        // the group chat sends in security mode only (its akey_icon opens it)
        AKeyManager.getInstance().openSecMode(null);
        String team = GroupManager.getInstance().getGroupBySimpleName("team").getName();
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class,
                new Intent().putExtra("aim_group", team).putExtra("message.prop.chattype", "group")).setup().get();
        send(chat, "hello team");
        Message got = bobInbox.poll(10, TimeUnit.SECONDS);
        assertEquals("hello team", got.getBody());
        bob.sendStanza(StandIn.answer(got, team, team, "team-answer-1", "hello from bob"));
        await("both messages in the group chat", () -> rows(chat).contains("hello team") && rows(chat).contains("hello from bob"));
    }
}
