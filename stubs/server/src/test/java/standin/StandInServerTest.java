// Stand-in for the app's server: its tests, with a real Smack 4.3 client.
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.UnparsedIQ;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;

public class StandInServerTest {
    private StandInServer server;

    @Before
    public void start() throws Exception {
        Properties p = new Properties();
        p.setProperty("xmpp.port", "0");
        p.setProperty("http.port", "0");
        p.setProperty("domain", "standin.local");
        p.setProperty("account.alice", "alice123,Alice,13800000001");
        p.setProperty("account.bob", "bob123,Bob,13800000002");
        p.setProperty("friends", "alice:bob");
        server = new StandInServer(p);
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** Logs in; messages that arrive from the login on go to inbox (when given). */
    private XMPPTCPConnection connect(String user, String password, BlockingQueue<Message> inbox) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("standin.local")
                .setHostAddress(InetAddress.getLoopbackAddress())
                .setPort(server.xmpp.port())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(user, password)
                .setResource("test")
                .build());
        if (inbox != null) c.addAsyncStanzaListener(s -> inbox.add((Message) s), StanzaTypeFilter.MESSAGE);
        c.connect();
        c.login();
        return c;
    }

    @Test
    public void messageIsStoredForAnOfflineUserThenDeliveredAndAnsweredWithAReceipt() throws Exception {
        BlockingQueue<Message> toAlice = new LinkedBlockingQueue<>();
        XMPPTCPConnection alice = connect("alice", "alice123", toAlice);

        Message hello = new Message(JidCreate.from("bob@standin.local"), "hello bob");
        hello.setType(Message.Type.chat);
        hello.addExtension(StandardExtensionElement.builder("request", "urn:xmpp:receipts").build());
        alice.sendStanza(hello);

        BlockingQueue<Message> toBob = new LinkedBlockingQueue<>();
        XMPPTCPConnection bob = connect("bob", "bob123", toBob);
        Message got = toBob.poll(10, TimeUnit.SECONDS);
        assertNotNull("bob gets the message stored while he was offline", got);
        assertEquals("hello bob", got.getBody());
        assertEquals("alice@standin.local/test", got.getFrom().toString());

        Message receipt = new Message(got.getFrom());
        receipt.addExtension(StandardExtensionElement.builder("received", "urn:xmpp:receipts").addAttribute("id", got.getStanzaId()).build());
        bob.sendStanza(receipt);
        Message back = toAlice.poll(10, TimeUnit.SECONDS);
        assertNotNull("alice gets bob's delivery receipt", back);
        assertEquals(hello.getStanzaId(), ((StandardExtensionElement) back.getExtension("received", "urn:xmpp:receipts")).getAttributeValue("id"));
        assertEquals("bob@standin.local/test", back.getFrom().toString());
        alice.disconnect();
        bob.disconnect();
    }

    @Test
    public void wrongPasswordAndUnknownUserAreRefused() throws Exception {
        for (String[] login : new String[][]{{"alice", "wrong"}, {"nobody", "alice123"}}) {
            try {
                connect(login[0], login[1], null).disconnect();
                fail("logged in as " + login[0] + " with " + login[1]);
            } catch (SASLErrorException e) {
                assertTrue(e.getMessage(), e.getSASLFailure().toString().contains("not-authorized"));
            }
        }
    }

    /** One of the app's IQs: element, namespace http://akey.im/protocol/xmpp/iq/..., a Base64 protobuf in req. */
    private static final class AppIq extends IQ {
        private final byte[] req;

        AppIq(String element, String name, byte[] req) {
            super(element, "http://akey.im/protocol/xmpp/iq/" + name);
            this.req = req;
            setType(Type.get);
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            xml.rightAngleBracket();
            xml.element("req", Base64.getEncoder().encodeToString(req));
            return xml;
        }
    }

    private static byte[] result(XMPPTCPConnection c, AppIq iq) throws Exception {
        String content = ((UnparsedIQ) c.createStanzaCollectorAndSend(iq).nextResultOrThrow()).getContent().toString();
        return Base64.getDecoder().decode(content.replaceAll("(?s).*<result>(.*)</result>.*", "$1"));
    }

    @Test
    public void appIqsAreAnsweredFromStateAndMissingOnesRefused() throws Exception {
        XMPPTCPConnection alice = connect("alice", "alice123", null);
        Akeychat.AllSyncRequest sync = Akeychat.AllSyncRequest.newBuilder()
                .setMyPublicSync(Akeychat.SingleObjectSyncRequest.newBuilder().setVersioncode(0))
                .setFriendsSyncRequest(Akeychat.FriendsSyncRequest.newBuilder().setVersioncode(0)).build();
        Akeychat.AllSyncResponse all = Akeychat.AllSyncResponse.parseFrom(result(alice, new AppIq("allinfosync", "allinfosync", sync.toByteArray())));
        assertEquals("alice", all.getUserPublicSyncResponse().getUsername());
        assertEquals("Alice", all.getUserPublicSyncResponse().getNickname());
        assertEquals(1, all.getFriendsSyncResponse().getAddFriendsCount());
        assertEquals("bob", all.getFriendsSyncResponse().getAddFriends(0).getUsername());

        Akeychat.AddMucRoomSyncRequest rooms = Akeychat.AddMucRoomSyncRequest.newBuilder().addRoomNames("nosuchgroup").build();
        Akeychat.AddMucRoomSyncResponse missing = Akeychat.AddMucRoomSyncResponse.parseFrom(result(alice, new AppIq("mucroomquery", "mucroomquery", rooms.toByteArray())));
        assertTrue("a missing group is refused", missing.getResult().getReturnCode() != 0);
        assertEquals(0, missing.getAddMucRoomsCount());

        try {
            alice.createStanzaCollectorAndSend(new AppIq("nosuchiq", "nosuchiq", new byte[0])).nextResultOrThrow();
            fail("an unknown IQ was answered");
        } catch (XMPPException.XMPPErrorException e) {
            assertEquals(StanzaError.Condition.service_unavailable, e.getStanzaError().getCondition());
        }
        alice.disconnect();
    }
}
