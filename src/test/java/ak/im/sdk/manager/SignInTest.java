package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.net.InetAddress;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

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
import org.robolectric.RuntimeEnvironment;
import org.jxmpp.jid.impl.JidCreate;

import com.tencent.mmkv.MMKV;

import ak.db.DbHelper;
import ak.db.KeyValueStorage;
import ak.im.module.AKCDiscoverGlobal;
import ak.im.module.AKCDiscoverNode;
import ak.im.module.ChatMessage;
import app.crypto.Md5Util;
import app.ids.AppContextHolder;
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
        Properties settings = StandInServer.load("stubs/server/settings.properties");
        settings.setProperty("xmpp.port", "0");
        settings.setProperty("http.port", "0");
        settings.setProperty("https.port", "0");
        server = new StandInServer(settings);
        server.start();
        // what StartActivity sets up on the way in
        MMKV.initialize(RuntimeEnvironment.getApplication());
        AppContextHolder.getInstance().init(RuntimeEnvironment.getApplication());
        // the app's own discovery, pointed at the stand-in, trusting its certificate as the host's private CA
        KeyValueStorage.KV().putString("private_ca:127.0.0.1",
                new String(Files.readAllBytes(Paths.get("stubs/server/target/standin-tls.pem")), StandardCharsets.US_ASCII));
        AKCDiscoverNode.Companion.saveTestDiscoveryNodeIpForBnet("127.0.0.1:" + server.httpsPort());
        AtomicReference<AKCDiscoverGlobal.DiscoverServerResponse> found = new AtomicReference<>();
        AKCDiscoverManager.Companion.getInstance().getServer("standin", 0, res -> {
            found.set(res);
            return null;
        }, true);
        await("the discovery", () -> found.get() != null);
        assertEquals(-1, found.get().getError().getCode());
        AppConfigManager.getInstance().setAndSaveServerInfo(found.get().getServer());
    }

    @After
    public void stopServer() throws Exception {
        XMPPConnectionManager.getInstance().resetConnection();
        server.stop();
        DbHelper.destroy();
    }

    static void signIn(String key, String password) throws Exception {
        AppConfigManager config = AppConfigManager.getInstance();
        config.setLoginKey(key);
        config.setPassword(Md5Util.MD5Encode(password));
        XMPPConnectionManager.getInstance().reconnect(false);
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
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
