package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import java.util.Collections;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.jxmpp.jid.impl.JidCreate;

import ak.im.module.ChatMessage;
import standin.StandInServer;

/**
 * The app signs in to the server stand-in through its own connection code (XMPPConnectionManager,
 * the ASIM-E mechanism, AKConnectedListener's sync), stores what the sync brings, and exchanges chat
 * messages with a second user through MessageManager and its listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandIn.start(StandInServer.load("stubs/server/settings.properties"));
    }

    @After
    public void stopServer() throws Exception {
        StandIn.stop(server);
    }

    @Test
    public void signsInAndSyncsContactsAndGroups() throws Exception {
        signIn("alice", "alice123");
        assertTrue(XMPPConnectionManager.getInstance().isEffective());
        assertEquals("alice", AppConfigManager.getInstance().getUsername());
        // a friend on the own server is named without a server suffix
        await("bob among the contacts", () -> UserManager.getInstance().isMyFriend("bob"));
        await("the group team", () -> GroupManager.getInstance().getGroupBySimpleName("team") != null);
        // both were stored: read back through the managers' own database code, as on the next start
        UserManager.getInstance().initLocalFriends();
        assertTrue(UserManager.getInstance().isMyFriend("bob"));
        assertTrue(GroupManager.getInstance().isGroupExitsInDbBySimpleName("team"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try {
            signIn("alice", "wrong");
            fail("signed in with a wrong password");
        } catch (Exception expected) {
            assertFalse(XMPPConnectionManager.getInstance().isEffective());
        }
    }

    @Test
    public void twoUsersExchangeMessages() throws Exception {
        signIn("alice", "alice123");
        await("the message store", () -> MessageManager.getInstance().getChatMessageRowMapper() != null);
        // bob on a second client of the stand-in
        XMPPTCPConnection bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("standin.local").setHostAddress(InetAddress.getByName("127.0.0.1"))
                .setPort(server.xmpp.port()).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .addEnabledSaslMechanism("PLAIN").build());
        BlockingQueue<Message> bobInbox = new LinkedBlockingQueue<>();
        bob.addSyncStanzaListener(stanza -> {
            if (((Message) stanza).getBody() != null) bobInbox.add((Message) stanza);
        }, StanzaTypeFilter.MESSAGE);
        bob.connect();
        bob.login("bob", "bob123");
        try {
            ChatMessage m = MessageManager.generateOneTextMessage(
                    MessageManager.generateDefaultTextMessageBuilder("hello bob").setWith("bob@standin.local"));
            MessageManager.saveAndSendMessages(Collections.singletonList(m)).blockingFirst();
            await("the sent status", () -> {
                ChatMessage stored = MessageManager.getInstance().getOneMessageByUniqueId(m.getUniqueId());
                return stored != null && "success".equals(stored.getStatus());
            });
            Message got = bobInbox.poll(10, TimeUnit.SECONDS);
            assertEquals("hello bob", got.getBody());

            // bob answers in the form the app sent, with his own id
            Message answer = new Message(JidCreate.entityBareFrom("alice@standin.local"), "hello alice");
            answer.setType(got.getType());
            for (String name : JivePropertiesManager.getPropertiesNames(got)) {
                JivePropertiesManager.addProperty(answer, name, JivePropertiesManager.getProperty(got, name));
            }
            String answerId = "answer-" + m.getUniqueId();
            JivePropertiesManager.addProperty(answer, "message.prop.id", answerId);
            JivePropertiesManager.addProperty(answer, "message.prop.with", "alice@standin.local");
            bob.sendStanza(answer);
            await("bob's answer in alice's store", () -> {
                ChatMessage stored = MessageManager.getInstance().getOneMessageByUniqueId(answerId);
                return stored != null && "hello alice".equals(stored.getContent());
            });
        } finally {
            bob.disconnect();
        }
    }
}
