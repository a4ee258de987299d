package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ak.im.sdk.manager.StandIn.await;
import static ak.im.sdk.manager.StandIn.signIn;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;

import ak.application.AKApplication;
import ak.db.DbHelper;
import ak.im.module.AKCDiscoverGlobal;
import ak.im.module.ChatMessage;
import ak.im.runner.AppDriver;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.ProfileActivity;
import ak.im.ui.activity.StartActivity;
import ak.db.KeyValueStorage;
import im.utils.HttpURLTools;

/**
 * The app signs in to the server stand-in through its own connection code (XMPPConnectionManager,
 * the ASIM-E mechanism, AKConnectedListener's sync), stores what the sync brings, and exchanges chat
 * messages with a second user through MessageManager and its listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule
    public final StandIn.Running standIn = new StandIn.Running();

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
    public void signingInAgainShowsTheProfile() throws Exception {
        for (int start = 0; start < 2; start++) {
            // a start after signing out: a new process holds no "me" and no database
            XMPPConnectionManager.getInstance().resetConnection();
            AKApplication.setAppHadLogin(false);
            DbHelper.destroy();
            UserManager.getInstance().destroy();
            forget(UserManager.getInstance(), "meUser");
            forget(SyncManager.getSingleton(), "dbHelper");
            // the login screen seals the password before it signs in (IManualLoginPresenterImpl)
            AKeyManager.getInstance().encryptPasswordByPublicKey("alice123");
            signIn("alice", "alice123");
            await("alice's profile", () -> "Alice".equals(UserManager.getInstance().getUserMe().getNickName()));
            assertEquals("alice", UserManager.getInstance().getUserMe().getAkeyId());
        }
    }

    private static void forget(Object manager, String field) throws Exception {
        Field f = manager.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(manager, null);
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
        BlockingQueue<Message> bobInbox = new LinkedBlockingQueue<>();
        XMPPTCPConnection bob = StandIn.connect(standIn.server, "bob", "bob123", bobInbox);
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
            String answerId = "answer-" + m.getUniqueId();
            Message answer = StandIn.answer(got, "alice@standin.local", "alice@standin.local", answerId, "hello alice");
            bob.sendStanza(answer);
            await("bob's answer in alice's store", () -> {
                ChatMessage stored = MessageManager.getInstance().getOneMessageByUniqueId(answerId);
                return stored != null && "hello alice".equals(stored.getContent());
            });
        } finally {
            bob.disconnect();
        }
    }

    /** The runner reaches only the main screen's shown page: the Me page's head (to the profile) not while Messages is up. */
    @Test
    public void theRunnerTapsOnlyTheShownPage() throws Exception {
        signIn("alice", "alice123");
        await("bob among the contacts", () -> UserManager.getInstance().contactersContainsKey("bob"));
        AppDriver app = new AppDriver();
        app.launch(MainActivity.class);
        assertThrows(IllegalArgumentException.class, () -> app.find("ll_head"));
        app.tap("tab_mine");
        app.tap("ll_head");
        assertEquals(ProfileActivity.class, app.current().getClass());
    }

    /** The runner's back is the Back key: it closes Contacts' + menu first, then leaves the main screen in the background, whence the launcher brings it back. */
    @Test
    public void theRunnersBackClosesTheMenuThenLeavesTheAppAsAPhoneDoes() throws Exception {
        signIn("alice", "alice123");
        AppDriver app = new AppDriver();
        Activity main = app.launch(MainActivity.class);
        app.tap("tab_contacts");
        app.tap("more_btn");
        app.find("add_friend");
        app.back();
        assertThrows(IllegalArgumentException.class, () -> app.find("add_friend"));
        assertSame(main, app.current());
        app.back();
        assertFalse(main.isFinishing());
        assertThrows(IllegalArgumentException.class, () -> app.find("tab_contacts"));
        app.open(new Intent(main, StartActivity.class));
        assertSame(main, app.current());
        app.find("tab_contacts");
    }

    /** The app's HTTPS calls check the server's certificate: one that no system or private CA of its host vouches for is refused. */
    @Test
    public void anHttpsCallRefusesACertificateNoCaVouchesFor() {
        String url = "https://localhost:" + standIn.server.httpsPort() + "/app/detect";
        okhttp3.OkHttpClient client = HttpURLTools.getOkHttpClientBuilder(url, null, false).build();
        assertThrows(IOException.class, () -> client.newCall(new okhttp3.Request.Builder().url(url).build()).execute().close());
    }

    /** A discovery call (tls mode 0) checks that the certificate names the address it reached, even when its CA is trusted. */
    @Test
    public void aDiscoveryCallRefusesACertificateForAnotherAddress() throws Exception {
        // 127.1 is 127.0.0.1, which the stand-in's certificate names, but not by this name
        KeyValueStorage.KV().putString("private_ca:127.1",
                new String(Files.readAllBytes(Paths.get("stubs/server/target/standin-tls.pem")), StandardCharsets.US_ASCII));
        okhttp3.Call call = AKCDiscoverGlobal.apiGetCall("https://127.1:" + standIn.server.httpsPort(), "/app/detect", 0, 5,
                Collections.emptyList());
        assertThrows(SSLPeerUnverifiedException.class, () -> call.execute().close());
    }
}
