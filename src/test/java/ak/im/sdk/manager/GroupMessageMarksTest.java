/*
 * Checks two marks on a group message. Bob's own connection sends a message into team, alice's
 * store is awaited until the message has a sequence number, and then her group chat opens. The
 * helper waits until the server lists alice among the message's readers. The mark test then
 * reaches the chat's private menu loader and long-click handler by reflection and awaits the
 * sequence number in the group's attention set on the server.
 */
package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import android.content.Intent;
import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ak.im.module.ChatMessage;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.GroupChatActivity;

/**
 * Bob's message in team, opened by alice in the group chat: her read receipt reaches the server (the sender's
 * read list), and her message menu marks it for attention on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMessageMarksTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();
    /**
     * Set by the helper so closeTheChat can finish the chat's lifecycle after each test.
     */
    private org.robolectric.android.controller.ActivityController<GroupChatActivity> chat;

    @org.junit.After
    public void closeTheChat() {
        // the chat leaves the event bus: no later test's events reach it
        if (chat != null) chat.pause().stop().destroy();
    }

    @Test
    public void aGroupMessageOpenedIsRead() throws Exception {
        // The read receipt is checked inside the helper, so opening the chat is the whole test.
        openWithBobsMessage("team-read-1");
    }

    @Test
    public void aGroupMessageIsMarkedForAttention() throws Exception {
        GroupChatActivity chat = openWithBobsMessage("team-mark-1");
        ChatMessage look = MessageManager.getInstance().getOneMessageByUniqueId("team-mark-1");
        // Private on BaseChatActivity, so it is reached by reflection; it returns an Observable,
        // and blockingFirst waits for its first list.
        Method items = BaseChatActivity.class.getDeclaredMethod("loadLongClickMenuItems", ChatMessage.class);
        items.setAccessible(true);
        MsgLongClickMenuItem mark = null;
        for (MsgLongClickMenuItem item : ((io.reactivex.Observable<ArrayList<MsgLongClickMenuItem>>) items.invoke(chat, look)).blockingFirst()) {
            // Keeps the item whose op type is 1; the label check below confirms it is the
            // attention entry.
            if (item.getmOpType() == 1) mark = item;
        }
        assertEquals("Mark as attention message", mark.getContent());
        // A plain view tagged with the message serves as the pressed row passed to the handler.
        View row = new View(chat);
        row.setTag(look);
        Method choose = GroupChatActivity.class.getDeclaredMethod("onMessageLongClick", ChatMessage.class, MsgLongClickMenuItem.class, View.class);
        choose.setAccessible(true);
        choose.invoke(chat, look, mark, row);
        // The server keeps attention marks by sequence number, which is why the helper waits for
        // one.
        await("the mark on the server", () -> standIn.server.state.groups.get("team").attention.contains(look.getmSeqNO()));
    }

    /** Bob's message (id) in team, stored by alice's app, then her group chat opened; waits for her read receipt. */
    private GroupChatActivity openWithBobsMessage(String id) throws Exception {
        signIn("alice", "alice123");
        // Waits both for team and for alice as the current user before anything is sent.
        await("alice signed in with the group team", () -> GroupManager.getInstance().getGroupBySimpleName("team") != null
                && "alice".equals(UserManager.getInstance().getUserMe().getName()));
        String team = GroupManager.getInstance().getGroupBySimpleName("team").getName();
        XMPPTCPConnection bob = StandIn.connect(standIn.server, "bob", "bob123", new LinkedBlockingQueue<>());
        Message look = StandIn.groupText(team, id, "look at this");
        // The stanza id is set to the same id, so the server's read list and the app's store share
        // one key.
        look.setStanzaId(id);
        bob.sendStanza(look);
        // Only a stored message with a positive sequence number counts, since the attention mark
        // is matched by that number.
        await("bob's message stored with its number", () -> {
            ChatMessage m = MessageManager.getInstance().getOneMessageByUniqueId(id);
            return m != null && m.getmSeqNO() != null && m.getmSeqNO() > 0;
        });
        // Kept in the field so closeTheChat can tear the chat down even if a later assertion
        // fails.
        chat = Robolectric.buildActivity(GroupChatActivity.class,
                new Intent().putExtra("aim_group", team).putExtra("message.prop.chattype", "group")).setup();
        // Readers are keyed by message id and then by reader; getOrDefault covers the time before
        // any read is recorded.
        await("alice's read receipt on the server", () -> standIn.server.state.groups.get("team").readers
                .getOrDefault(id, java.util.Collections.emptyMap()).containsKey("alice"));
        bob.disconnect();
        return chat.get();
    }
}
