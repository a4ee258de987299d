package ak.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.InetAddress;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import com.tencent.mmkv.MMKV;

import ak.application.AKApplication;
import ak.db.DbHelper;
import ak.db.KeyValueStorage;
import ak.im.module.AKCDiscoverGlobal;
import ak.im.module.AKCDiscoverNode;
import ak.im.module.User;
import app.crypto.Md5Util;
import app.ids.AppContextHolder;
import standin.StandInServer;

/**
 * The server stand-in in-process on free ports, with the app pointed at it through its own
 * discovery (as the tests that sign in share it).
 */
final class StandIn {
    private StandIn() {
    }

    /** Starts the stand-in with these settings and makes its server the app's. */
    static StandInServer start(Properties settings) throws Exception {
        settings.setProperty("xmpp.port", "0");
        settings.setProperty("http.port", "0");
        settings.setProperty("https.port", "0");
        settings.setProperty("xmpp.starttls", "false"); // this JVM's trust store lacks the stand-in's certificate
        StandInServer server = new StandInServer(settings);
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
        newProcess();
        return server;
    }

    /**
     * What the app finds in a new process, where each test's sign-in begins (a sign-out ends the app's process):
     * no screen of a test before listening to the app's events; EventBus's main-thread poster free (a test before that ended with its message to the main looper pending, the
     * looper being reset between tests, left the poster waiting for it and later main-thread events held); a
     * connection made for this test's server (not one that a thread of the test before made for its own); the first
     * sign-in to come, which opens this test's database and loads the app's data from it; the app in the foreground
     * with no chat open (as a test before may have left it, minimized or in a chat); no sessions of the test before;
     * and no manager holding the database of the test before (the ones that fetch it themselves on first use).
     */
    private static void newProcess() throws Exception {
        // no screens: the activities (and their fragments, views and helpers) that tests before built stay subscribed
        // to the bus; their answers to events (MainActivity's profile set, with the old server's version) reach this test
        EventBus bus = EventBus.getDefault();
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        java.util.List<Object> left;
        synchronized (bus) {
            left = new java.util.ArrayList<>(((java.util.Map<?, ?>) subscribers.get(bus)).keySet());
        }
        for (Object s : left) {
            if (s instanceof android.app.Activity || s instanceof androidx.fragment.app.Fragment || s instanceof android.view.View
                    || s instanceof ak.im.ui.activity.IBaseActivityImpl) bus.unregister(s);
        }
        Field poster = EventBus.class.getDeclaredField("mainThreadPoster");
        poster.setAccessible(true);
        ((Handler) poster.get(EventBus.getDefault())).handleMessage(null);
        XMPPConnectionManager.getInstance().resetConnection();
        AKApplication.setAppHadLogin(false);
        AKApplication.isAppMinimized = false;
        AKApplication.setsCurrentChatUser(null);
        SessionManager.getInstance().destroy(); // as the choice of a server drops them (ChooseEnterpriseActivity)
        for (Object manager : new Object[]{SyncManager.getSingleton(), RoleManager.getInstance(),
                DownloadManager.getInstance(), UpgradeManager.getSingleton(), EmoticonManager.Companion.getInstance()}) {
            Class<?> type = manager.getClass();
            while (!java.util.Arrays.stream(type.getDeclaredFields()).anyMatch(f -> f.getName().equals("dbHelper"))) {
                type = type.getSuperclass();
            }
            Field helper = type.getDeclaredField("dbHelper");
            helper.setAccessible(true);
            helper.set(manager, null);
        }
        // the user me kept in memory has no version from this test's database: an earlier stand-in's version of her
        // would hide this one's pushes of her changes
        Field me = UserManager.class.getDeclaredField("meUser");
        me.setAccessible(true);
        if (me.get(UserManager.getInstance()) != null) ((User) me.get(UserManager.getInstance())).setVersionCode(0);
    }

    /** The groups a test made leave the app's memory, where the app keeps them past the test; team stays. */
    static void forgetGroupsButTeam() {
        for (ak.im.module.Group g : GroupManager.getInstance().getAllGroup()) {
            if (!"team".equals(g.getSimpleName())) GroupManager.getInstance().deleteGroupInRamByGroupSimepleName(g.getSimpleName());
        }
    }

    static void stop(StandInServer server) throws Exception {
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

    /** A size x size PNG in a temporary file, as a picker hands one back. */
    static File picture(String name, int size) throws Exception {
        File picture = File.createTempFile(name, ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    /** Runs the main looper until done holds (10 s at most). */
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

    /** A second user on a plain client of the stand-in; the messages with a body he gets go to inbox. */
    static XMPPTCPConnection connect(StandInServer server, String user, String password, BlockingQueue<Message> inbox)
            throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("standin.local").setHostAddress(InetAddress.getByName("127.0.0.1"))
                .setPort(server.xmpp.port()).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .addEnabledSaslMechanism("PLAIN").build());
        c.addSyncStanzaListener(stanza -> {
            if (((Message) stanza).getBody() != null) inbox.add((Message) stanza);
        }, StanzaTypeFilter.MESSAGE);
        c.connect();
        c.login(user, password);
        return c;
    }

    /** An answer to to in the form the app sent got (its type and properties), with its own id and with. */
    static Message answer(Message got, String to, String with, String id, String body) throws Exception {
        Message answer = new Message(JidCreate.entityBareFrom(to), body);
        answer.setType(got.getType());
        for (String name : JivePropertiesManager.getPropertiesNames(got)) {
            JivePropertiesManager.addProperty(answer, name, JivePropertiesManager.getProperty(got, name));
        }
        JivePropertiesManager.addProperty(answer, "message.prop.id", id);
        JivePropertiesManager.addProperty(answer, "message.prop.with", with);
        return answer;
    }

    /** A note to herself from alice's other device (a second client of her account, returned to be disconnected). */
    static XMPPTCPConnection noteFromOtherDevice(StandInServer server, String id, String text) throws Exception {
        XMPPTCPConnection desk = connect(server, "alice", "alice123", new LinkedBlockingQueue<>());
        desk.sendStanza(textToAlice(id, text));
        return desk;
    }

    /** A one-to-one text to alice as a client sends it (type chat, its id, with alice). */
    static Message textToAlice(String id, String text) throws Exception {
        Message m = new Message(JidCreate.entityBareFrom("alice@standin.local"), text);
        m.setType(Message.Type.chat);
        MessageManager.addProperty(m, "message.prop.type", "message.prop.type.chat");
        MessageManager.addProperty(m, "message.prop.id", id);
        MessageManager.addProperty(m, "message.prop.with", "alice@standin.local");
        return m;
    }

    /** A text to the group room (its full JID) as a member's client sends it (type groupchat, its id, with the room). */
    static Message groupText(String room, String id, String text) throws Exception {
        Message m = new Message(JidCreate.entityBareFrom(room), text);
        m.setType(Message.Type.groupchat);
        MessageManager.addProperty(m, "message.prop.id", id);
        MessageManager.addProperty(m, "message.prop.timestamp", Long.toString(System.currentTimeMillis()));
        MessageManager.addProperty(m, "message.prop.chattype", "group");
        MessageManager.addProperty(m, "message.prop.with", room);
        MessageManager.addProperty(m, "message.prop.type", "message.prop.type.chat");
        MessageManager.addProperty(m, "message.prop.im.msgtype", "text");
        return m;
    }

    /** A friend or group notice to alice as the server sends it (from its notification sender), received by the app. */
    static void receiveNotice(String json, String type, String id) throws Exception {
        String with = NotificationManger.getInstance().getNotificationWith();
        Message notice = new Message(JidCreate.entityBareFrom("alice@standin.local"), json);
        notice.setFrom(JidCreate.from(with));
        JivePropertiesManager.addProperty(notice, "message.prop.type", "message.prop.type.notification");
        JivePropertiesManager.addProperty(notice, "message.prop.ctrl.msgtype", type);
        JivePropertiesManager.addProperty(notice, "message.prop.id", id);
        MessageManager.getInstance().doRecvSingleTxtOrCardMsg(notice, with).execute();
    }

    /** The stand-in of settings.properties around each test, made the app's server (a JUnit rule). */
    static final class Running extends ExternalResource {
        StandInServer server;

        @Override
        protected void before() throws Throwable {
            server = start(StandInServer.load("stubs/server/settings.properties"));
        }

        @Override
        protected void after() {
            try {
                stop(server);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
