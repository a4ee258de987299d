/*
 * Alice signs in through the app while bob connects to the same StandIn server as a separate
 * client and sends a group text to team. The test then polls SessionManager until team's session
 * holds that text with an unread count of exactly one.
 */
package ak.im.sdk.manager;

import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ak.im.module.AKSessionBean;

/**
 * A group message bob sends while alice is outside the chat makes the group's session: its row
 * shows the text and one unread.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupSessionTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

    @Test
    public void aGroupMessageUpdatesItsSession() throws Exception {
        signIn("alice", "alice123");
        await("the group team", () -> GroupManager.getInstance().getGroupBySimpleName("team") != null);
        // The session lookup and the stanza both use the full group name, not the simple name
        // "team".
        String team = GroupManager.getInstance().getGroupBySimpleName("team").getName();
        XMPPTCPConnection bob = StandIn.connect(standIn.server, "bob", "bob123", new LinkedBlockingQueue<>());
        Message hello = StandIn.groupText(team, "team-hello-1", "hello");
        bob.sendStanza(hello);
        await("team's session with hello and one unread", () -> {
            AKSessionBean session = SessionManager.getInstance().getAKSession(team);
            // All three conditions are polled together because the session can exist before the
            // message's text and unread count reach it.
            return session != null && "hello".equals(session.getLastMessage()) && session.getUnread() == 1;
        });
        bob.disconnect();
    }
}
