package ak.im.runner;

import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.packet.MUCInitialPresence;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Server;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import app.xmpp.iq.MucVoteCreateIq;
import app.xmpp.iq.QuitGroupIq;
import app.xmpp.iq.SeaweedfsUploadTokenIq;
import im.utils.FileUtil;
import im.utils.SessionIdHelper;
import im.utils.StringUtils;
import io.reactivex.Observable;

/**
 * The second user of the runner's `bob` commands: a client of the server stand-in beside the app,
 * on the server the app has saved (or -Dstart.xmpp=HOST:PORT), sending text messages as the app
 * sends them: the message made by MessageManager's builders, the stanza with the properties that
 * SendTextMsgHandler and SendGroupTextMsgHandler put on a plain text message (a folder as
 * SendFileMsgHandler sends a plain file message).
 */
class SecondUser {
    private static final String RESOURCE = "runner";

    private final PrintStream out;
    private final List<String> inbox = new ArrayList<>();
    private final Set<String> rooms = new HashSet<>();
    private XMPPTCPConnection connection;
    private String name;

    SecondUser(PrintStream out) {
        this.out = out;
    }

    void login(String name, String password) throws Exception {
        logout();
        Server server = AppConfigManager.getInstance().getServer();
        if (server == null) {
            throw new IllegalStateException("the app has no server yet: discover the stand-in first");
        }
        String[] hostPort = System.getProperty("start.xmpp", server.getXmppIP() + ":" + server.getXmppPort()).split(":");
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(server.getXmppDomain()).setHostAddress(InetAddress.getByName(hostPort[0]))
                .setPort(Integer.parseInt(hostPort[1])).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .addEnabledSaslMechanism("PLAIN").build());
        c.addSyncStanzaListener(stanza -> {
            Message m = (Message) stanza;
            if (m.getBody() != null) {
                synchronized (inbox) {
                    inbox.add(m.getType() + " from " + m.getFrom() + ": " + m.getBody()
                            + " (" + MessageManager.getStringProperty(m, "message.prop.type")
                            + ("burn_after_read".equals(MessageManager.getStringProperty(m, "message.prop.destroy")) ? ", burn after reading" : "") + ")");
                }
            }
        }, StanzaTypeFilter.MESSAGE);
        c.connect();
        c.login(name, password, Resourcepart.from(RESOURCE));
        connection = c;
        this.name = name;
        out.println(name + " signed in as " + c.getUser());
    }

    /** A one-to-one text message to USER (a name, or a JID). */
    void send(String user, String text) throws Exception {
        ChatMessage m = MessageManager.generateOneTextMessage(MessageManager.generateDefaultTextMessageBuilder(text)
                .setWith(StringUtils.getJidByName(user)));
        Message msg = textStanza(m);
        msg.setType(Message.Type.chat);
        msg.setTo(JidCreate.entityBareFrom(m.getWith()));
        signedIn().sendStanza(msg);
    }

    /** A text message to the group ROOM (its simple name, or its JID), joining its room first. */
    void group(String room, String text) throws Exception {
        String roomJid = StringUtils.getGroupNameBySimpleName(room);
        if (rooms.add(roomJid)) {
            Presence join = new Presence(Presence.Type.available);
            join.setTo(JidCreate.fullFrom(roomJid + "/" + name));
            join.addExtension(new MUCInitialPresence(null, -1, -1, -1, null));
            signedIn().sendStanza(join);
        }
        ChatMessage m = MessageManager.generateOneTextMessage(MessageManager.generateDefaultTextMessageBuilder(text)
                .setWith(roomJid).setChatType("group"));
        Message msg = textStanza(m);
        MessageManager.addProperty(msg, "message.prop.attention", m.getmAttention());
        MessageManager.addProperty(msg, "message.prop.at", "");
        msg.setType(Message.Type.groupchat);
        msg.setTo(JidCreate.entityBareFrom(roomJid));
        signedIn().sendStanza(msg);
    }

    /**
     * A folder NAME to USER (a name, or a JID), as a file message whose attachment is a folder: a
     * small folder (two text files and a sub-folder) zipped, uploaded with the app's upload token
     * and upload, and sent with the properties SendFileMsgHandler puts on a plain file message.
     */
    void folder(String user, String folderName) throws Exception {
        java.io.File dir = java.nio.file.Files.createTempDirectory("folder").toFile();
        java.io.File zip = new java.io.File(dir, folderName + ".zip");
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            String[][] files = {{"readme.txt", "What is in " + folderName}, {"notes.txt", "Notes from " + name},
                    {"sub/", null}, {"sub/todo.txt", "Things to do"}};
            for (String[] f : files) {
                z.putNextEntry(new java.util.zip.ZipEntry(f[0]));
                if (f[1] != null) z.write(f[1].getBytes(java.nio.charset.StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        ChatMessage m = MessageManager.generateOneFileMessage(MessageManager.generateDefaultFileMessageBuilder(zip.getPath(), false)
                .setWith(StringUtils.getJidByName(user)));
        Attachment a = m.getAttachment();
        a.setAkcType("directory");
        a.setFolderName(folderName);
        SeaweedfsUploadTokenIq token = signedIn().createStanzaCollectorAndSend(new SeaweedfsUploadTokenIq(
                SessionIdHelper.getSessionIdByName(user, name), zip.length(), Akeychat.ChatType.SingleChat, a.getAttType()))
                .nextResultOrThrow();
        Observable.wrap(FileUtil.uploadFileToSeaweedSF(token.getmResponse(), zip, null, null)).blockingFirst();
        a.setKey(token.getmResponse().getFid());

        Message msg = stanza(m);
        msg.setType(Message.Type.chat);
        MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.ctrl");
        MessageManager.addProperty(msg, "message.prop.ctrl.msgtype", m.getType());
        JSONObject storage = new JSONObject();
        storage.put("keys", new JSONArray().fluentAdd(a.getKey()));
        storage.put("files", new JSONArray().fluentAdd(zip.getName()));
        storage.put("size", zip.length());
        storage.put("chattype", m.getChatType());
        storage.put("with", m.getWith());
        storage.put("src", signedIn().getUser().asBareJid().toString());
        storage.put("orig_msg_id", m.getUniqueId());
        storage.put("pre_msg_id", "");
        storage.put("file_encrypt_ver", AppConfigManager.getInstance().getServer().getFile_encrypt_ver());
        MessageManager.addProperty(msg, "message.prop.storage", storage.toJSONString());
        msg.setBody(a.dumps(false));
        msg.setTo(JidCreate.entityBareFrom(m.getWith()));
        signedIn().sendStanza(msg);
        out.println(name + " sent the folder " + folderName + " (" + zip.length() + " bytes, file " + a.getKey() + ")");
    }

    /** Removes USER (a name, or a JID) from the roster, as a client removes a friend; the server tells USER. */
    void unfriend(String user) throws Exception {
        RosterPacket remove = new RosterPacket();
        remove.setType(IQ.Type.set);
        RosterPacket.Item item = new RosterPacket.Item(JidCreate.bareFrom(StringUtils.getJidByName(user)), null);
        item.setItemType(RosterPacket.ItemType.remove);
        remove.addRosterItem(item);
        signedIn().createStanzaCollectorAndSend(remove).nextResultOrThrow();
        out.println(name + " removed " + user + " from the friends");
    }

    /** Leaves the group ROOM (its simple name, or its JID) with the app's own quit request; the server tells its owner. */
    void quit(String room) throws Exception {
        String roomJid = StringUtils.getGroupNameBySimpleName(room);
        QuitGroupIq quit = new QuitGroupIq(roomJid.split("@")[0]);
        quit.setFrom(signedIn().getUser());
        QuitGroupIq answer = signedIn().createStanzaCollectorAndSend(quit).nextResultOrThrow();
        out.println(name + " left " + roomJid + ": " + answer.getmquitResult());
        rooms.remove(roomJid);
    }

    /** Starts a vote in group ROOM with the app's own create request; SPEC is its subject and options, split by "|". */
    void vote(String room, String spec) throws Exception {
        String[] parts = spec.split("\\|");
        MucVoteCreateIq create = new MucVoteCreateIq(room, parts[0], java.util.Arrays.asList(parts).subList(1, parts.length), 1,
                null, Akeychat.VisiblePersonnel.ALL);
        create.setFrom(signedIn().getUser());
        MucVoteCreateIq answer = signedIn().createStanzaCollectorAndSend(create).nextResultOrThrow();
        out.println(name + " started a vote in " + room + ": " + answer.getmResponse().getResult().getDescription()
                + " (id " + answer.getmResponse().getMucVoteId() + ")");
    }

    /** The properties the send handlers put on every plain message. */
    private Message stanza(ChatMessage m) {
        Message msg = new Message();
        msg.setStanzaId(m.getUniqueId());
        MessageManager.addProperty(msg, "message.prop.id", m.getUniqueId());
        MessageManager.addProperty(msg, "message.prop.time", m.getTime());
        MessageManager.addProperty(msg, "message.prop.timestamp", m.getTimestamp());
        MessageManager.addProperty(msg, "message.prop.chattype", m.getChatType());
        MessageManager.addProperty(msg, "message.prop.destroy", m.getDestroy());
        MessageManager.addProperty(msg, "message.prop.with", m.getWith());
        MessageManager.addProperty(msg, "message.prop.security", "plain");
        MessageManager.addProperty(msg, "message.prop.source_device", RESOURCE);
        return msg;
    }

    /** The properties both text send handlers put on a plain text message. */
    private Message textStanza(ChatMessage m) {
        Message msg = stanza(m);
        MessageManager.addProperty(msg, "message.prop.im.msgtype", m.getType());
        MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.chat");
        msg.setBody(m.getContent());
        return msg;
    }

    /** Prints what the second user received since the last look. */
    void log() {
        synchronized (inbox) {
            if (inbox.isEmpty()) {
                out.println(name + " received nothing new");
            }
            for (String line : inbox) {
                out.println(name + " got " + line);
            }
            inbox.clear();
        }
    }

    void logout() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
            rooms.clear();
        }
    }

    private XMPPTCPConnection signedIn() {
        if (connection == null || !connection.isAuthenticated()) {
            throw new IllegalStateException("no second user signed in: bob login NAME PASSWORD");
        }
        return connection;
    }
}
