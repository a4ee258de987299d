package ak.im.sdk.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jxmpp.jid.Jid;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ak.db.DbHelper;
import ak.im.callback.Action;
import ak.im.module.Group;
import ak.im.callback.ReadReceiptsHandler;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import app.event.ChatMessageEvent;
import chat.worker.AbstractSendProgressListener;
import chat.worker.SendFileMsgHandler;
import chat.worker.SendGroupFileMsgHandler;
import chat.worker.SendGroupTextMsgHandler;
import chat.worker.SendTextMsgHandler;
import event.MessageStatusChangedEvent;
import event.SentResponse;
import im.utils.Log;
import io.reactivex.Observable;

/**
 * Keeps the chat messages: stores them in the im_msg_his table, hands outgoing ones to the send
 * handlers on the sender thread and incoming work to the receiver thread, and tells the screens
 * about changes through EventBus. Also holds the stanza property helpers the protocol code uses.
 */
public class MessageManager {
    private static final String TAG = "MessageManager";
    private static final String TABLE = "im_msg_his";

    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();
    private static final ExecutorService RECEIVER = Executors.newSingleThreadExecutor();
    private static final ExecutorService GROUP = Executors.newSingleThreadExecutor();
    private static final ExecutorService DB = Executors.newSingleThreadExecutor();

    /** Messages handed between screens by unique id (forward, preview). */
    private static final ConcurrentHashMap<String, ChatMessage> TMP_MESSAGES = new ConcurrentHashMap<>();

    /** Unique ids of messages being destroyed; their uploads stop. */
    private static final ConcurrentHashMap<String, Boolean> IN_DESTROY = new ConcurrentHashMap<>();

    private Context context;
    private DbHelper dbHelper;
    private final List<ChatMessage> waitingForTransmit = new ArrayList<>();
    private final ConcurrentHashMap<String, Boolean> transformTable = new ConcurrentHashMap<>();

    private static class Holder {
        static final MessageManager INSTANCE = new MessageManager();
    }

    public static MessageManager getInstance() {
        return Holder.INSTANCE;
    }

    private MessageManager() {
    }

    public void init(Context context, DbHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
    }

    // ---- threads ----

    private static void run(ExecutorService executor, Action action) {
        executor.execute(() -> {
            try {
                action.execute();
            } catch (Exception e) {
                Log.e(TAG, "handler failed:" + e.getMessage());
            }
        });
    }

    public static void addHandlerIntoSender(Action action) {
        run(SENDER, action);
    }

    public static void addHandlerIntoRecver(Action action) {
        run(RECEIVER, action);
    }

    public static void addHandlerIntoGroup(Action action) {
        run(GROUP, action);
    }

    /**
     * Queues a version check of one group (given by its simple name) after a change that the
     * server announced with versions {group version, group-list version}: when the group is
     * unknown or the server's version is ahead of the local one, the group list is synced.
     */
    public static void addHandlerIntoGroup(String groupName, long[] versions) {
        GROUP.execute(() -> {
            Group group = GroupManager.getInstance().getGroupBySimpleName(groupName);
            if (group == null || versions[0] > group.getmVersionCode()) {
                GroupManager.getInstance().syncGroupsListInfo(versions[1]);
            }
        });
    }

    public void addDBHandler(Action action) {
        run(DB, action);
    }

    public void executeHandler(Action action) {
        run(DB, action);
    }

    // ---- stanza helpers ----

    public static void addProperty(Stanza stanza, String name, Object value) {
        if (value == null) {
            return;
        }
        JivePropertiesManager.addProperty(stanza, name, value);
    }

    public static String getStringProperty(Stanza stanza, String name) {
        Object value = JivePropertiesManager.getProperty(stanza, name);
        return value == null ? null : String.valueOf(value);
    }

    /** The sender's JID: bare when bare is true, else with its resource. */
    public static String getJid(Stanza stanza, boolean bare) {
        Jid from = stanza.getFrom();
        if (from == null) {
            return null;
        }
        return bare ? from.asBareJid().toString() : from.toString();
    }

    /** The given address as text: bare when bare is true, else with its resource. */
    public static String getJid(Jid jid, boolean bare) {
        if (jid == null) {
            return null;
        }
        return bare ? jid.asBareJid().toString() : jid.toString();
    }

    /** The sender's resource (its device), or "" when the address has none. */
    public static String getResource(Stanza stanza) {
        Jid from = stanza.getFrom();
        if (from == null || from.getResourceOrNull() == null) {
            return "";
        }
        return from.getResourceOrNull().toString();
    }

    // ---- messages between screens ----

    public static void addOneMsgIntoTmp(ChatMessage message) {
        if (message != null && message.getUniqueId() != null) {
            TMP_MESSAGES.put(message.getUniqueId(), message);
        }
    }

    public static ChatMessage getTmpMsg(String uniqueId) {
        return uniqueId == null ? null : TMP_MESSAGES.get(uniqueId);
    }

    public List<ChatMessage> getWaitingForTransmit() {
        synchronized (waitingForTransmit) {
            return new ArrayList<>(waitingForTransmit);
        }
    }

    public void setWaitingForTransmit(List<ChatMessage> messages) {
        synchronized (waitingForTransmit) {
            waitingForTransmit.clear();
            if (messages != null) {
                waitingForTransmit.addAll(messages);
            }
        }
    }

    public void clearWaitingTransmitList() {
        synchronized (waitingForTransmit) {
            waitingForTransmit.clear();
        }
    }

    public void removeFromTransformTable(String uniqueId) {
        if (uniqueId != null) {
            transformTable.remove(uniqueId);
        }
    }

    public static boolean isInDestroy(String uniqueId) {
        return uniqueId != null && IN_DESTROY.containsKey(uniqueId);
    }

    // ---- storage ----

    private ContentValues toValues(ChatMessage m) {
        ContentValues v = new ContentValues();
        v.put("unique_id", m.getUniqueId());
        v.put("with", m.getWith());
        v.put("from_jid", m.getFrom());
        v.put("chatType", m.getChatType());
        v.put("type", m.getType());
        v.put("dir", m.getDir());
        v.put("status", m.getStatus());
        v.put("readStatus", m.getReadStatus());
        v.put("content", m.getContent());
        v.put("time", m.getTime());
        v.put("timestamp", parseLong(m.getTimestamp()));
        v.put("security", m.getSecurity());
        v.put("destroy", m.getDestroy());
        v.put("seq_no", m.getmSeqNO());
        v.put("attachment", m.getAttachment() == null ? null : m.getAttachment().dumps(true));
        v.put("attention", m.getmAttention());
        v.put("at_jids", m.getmBeAtJidsList() == null ? null : m.getmBeAtJidsList().toString());
        v.put("msg_storage", m.getMsgStorage());
        v.put("batch_sign", m.getBatchSign());
        return v;
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0L : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String column(Cursor c, String name) {
        int i = c.getColumnIndex(name);
        return i < 0 || c.isNull(i) ? null : c.getString(i);
    }

    /** Turns an im_msg_his row back into a ChatMessage. */
    public DbHelper.RowMapper<ChatMessage> getChatMessageRowMapper() {
        return (c, rowNum) -> {
            ChatMessage m = new ChatMessage();
            m.setId(column(c, "_id"));
            m.setUniqueId(column(c, "unique_id"));
            m.setWith(column(c, "with"));
            m.setFrom(column(c, "from_jid"));
            m.setChatType(column(c, "chatType"));
            m.setType(column(c, "type"));
            m.setDir(column(c, "dir"));
            m.setStatus(column(c, "status"));
            m.setReadStatus(column(c, "readStatus"));
            m.setContent(column(c, "content"));
            m.setTime(column(c, "time"));
            m.setTimestamp(column(c, "timestamp"));
            m.setSecurity(column(c, "security"));
            m.setDestroy(column(c, "destroy"));
            String seq = column(c, "seq_no");
            m.setmSeqNO(seq == null ? null : Long.valueOf(seq));
            String attach = column(c, "attachment");
            if (!TextUtils.isEmpty(attach)) {
                m.setAttachment(Attachment.loads(attach));
            }
            m.setmAttention(column(c, "attention"));
            m.setMsgStorage(column(c, "msg_storage"));
            m.setBatchSign(column(c, "batch_sign"));
            return m;
        };
    }

    /** Rows of the message table mapped by mapper; empty without a database. */
    public <T> List<T> queryForList(DbHelper.RowMapper<T> mapper, String sql, String[] args) {
        if (dbHelper == null) {
            return new ArrayList<>();
        }
        return dbHelper.queryForList(mapper, sql, args);
    }

    /** Stores the message (or replaces the one with its unique id); returns its row id or -1. */
    public long saveIMMessage(ChatMessage message) {
        long id = saveIMMessageWithoutSession(message);
        if (id >= 0) {
            SessionManager.getInstance().updateSessionByMessage(message);
        }
        return id;
    }

    public long saveIMMessageWithoutSession(ChatMessage message) {
        if (dbHelper == null || message == null) {
            Log.w(TAG, "no db or message, save dropped");
            return -1;
        }
        if (TextUtils.isEmpty(message.getUniqueId())) {
            message.setUniqueId(UUID.randomUUID().toString());
        }
        ContentValues values = toValues(message);
        if (dbHelper.isExistsByField(TABLE, "unique_id", message.getUniqueId())) {
            dbHelper.update(TABLE, values, "unique_id=?", new String[]{message.getUniqueId()});
            ChatMessage stored = getOneMessageByUniqueId(message.getUniqueId());
            return stored == null ? -1 : parseLong(stored.getId());
        }
        long id = dbHelper.insert(TABLE, values);
        if (id >= 0) {
            message.setId(Long.toString(id));
        }
        return id;
    }

    public ChatMessage getOneMessageByUniqueId(String uniqueId) {
        if (dbHelper == null || uniqueId == null) {
            return null;
        }
        return dbHelper.queryForObject(getChatMessageRowMapper(),
                "SELECT * FROM " + TABLE + " WHERE unique_id=?", new String[]{uniqueId});
    }

    public void updateIMMessage(ChatMessage message) {
        if (dbHelper == null || message == null || message.getUniqueId() == null) {
            return;
        }
        dbHelper.update(TABLE, toValues(message), "unique_id=?", new String[]{message.getUniqueId()});
    }

    /** Sets the send status ("inprogress", "success", "error", ...) of a stored message. */
    public void updateReadStatusByUniqueId(String uniqueId, String status) {
        if (dbHelper == null || uniqueId == null) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("status", status);
        dbHelper.update(TABLE, v, "unique_id=?", new String[]{uniqueId});
    }

    /** As above, for the read status of a group message when chatType is "group". */
    public void updateReadStatusByUniqueId(String uniqueId, String status, String chatType) {
        if (dbHelper == null || uniqueId == null) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("group".equals(chatType) ? "readStatus" : "status", status);
        dbHelper.update(TABLE, v, "unique_id=?", new String[]{uniqueId});
    }

    public void updateMsgStorage(String uniqueId, String msgStorage) {
        if (dbHelper == null || uniqueId == null) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("msg_storage", msgStorage);
        dbHelper.update(TABLE, v, "unique_id=?", new String[]{uniqueId});
    }

    public boolean delMessageByUniqueId(String uniqueId) {
        if (dbHelper == null || uniqueId == null) {
            return false;
        }
        return dbHelper.deleteByField(TABLE, "unique_id", uniqueId) > 0;
    }

    public void delChatHisById(String id) {
        if (dbHelper != null && id != null) {
            dbHelper.deleteByField(TABLE, "_id", id);
        }
    }

    /** A session deleted on another device: its messages go too when that device cleared them. */
    public void deleteSessionMessage(String with, boolean isClearScreen) {
        if (isClearScreen) {
            deleteSessionMessage(with);
        }
    }

    /** Deletes every message of the session with the given peer or group. */
    public void deleteSessionMessage(String with) {
        if (dbHelper != null && with != null) {
            dbHelper.deleteByField(TABLE, "with", with);
        }
    }

    /** The visible message of the session with the lowest sequence number (its first one). */
    public static ChatMessage getMinSeqVisibleMessage(String with) {
        DbHelper db = getInstance().dbHelper;
        if (db == null) {
            return null;
        }
        return db.queryForObject(getInstance().getChatMessageRowMapper(),
                "SELECT * FROM " + TABLE + " WHERE with=? AND status!=? ORDER BY seq_no ASC, timestamp ASC LIMIT 1",
                new String[]{with, "hide"});
    }

    /** The newest stored message of the session, or null. */
    public ChatMessage getLatestMessageInSession(String with) {
        if (dbHelper == null || with == null) {
            return null;
        }
        return dbHelper.queryForObject(getChatMessageRowMapper(),
                "SELECT * FROM " + TABLE + " WHERE with=? AND status!=? ORDER BY timestamp DESC, _id DESC LIMIT 1",
                new String[]{with, "hide"});
    }

    /**
     * Stores a tip (a line of the app's own, shown in the chat like a message) and shows it.
     * unread counts it on the session like a received message.
     */
    public ChatMessage generateOneTipsMessage(String from, String with, String chatType, String dir,
                                              long timestamp, String content, boolean unread) {
        ChatMessage tip = new ChatMessage();
        tip.setUniqueId(UUID.randomUUID().toString());
        tip.setFrom(from);
        tip.setWith(with);
        tip.setChatType(chatType);
        tip.setDir(dir);
        tip.setType("tips");
        tip.setContent(content);
        tip.setStatus("success");
        tip.setReadStatus(unread ? "unread" : "read");
        tip.setTimestamp(Long.toString(timestamp));
        tip.setTime(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                .format(new java.util.Date(timestamp)));
        saveIMMessage(tip);
        EventBus.getDefault().post(new ChatMessageEvent(tip));
        return tip;
    }

    private void updateWhere(ContentValues values, String where, String... args) {
        if (dbHelper != null) {
            dbHelper.update(TABLE, values, where, args);
        }
    }

    /** The server's receipt: the message is sent (status) and its peer state (readStatus). */
    public void updateReadStatusAndFromHDByUniqueId(String uniqueId, String status, String readStatus, String fromMsgId) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        v.put("readStatus", readStatus);
        updateWhere(v, "unique_id=?", uniqueId);
    }

    /** The peer destroyed my messages to it up to timestamp: they get readStatus. */
    public void updateReadStatusByUser(String with, String myJid, String readStatus, String timestamp) {
        ContentValues v = new ContentValues();
        v.put("readStatus", readStatus);
        updateWhere(v, "with=? AND dir=? AND timestamp<=?", with, "send_message", timestamp);
    }

    public void updateFileSrcUriOrDownloadStatus(String uniqueId, Attachment attachment) {
        ContentValues v = new ContentValues();
        v.put("attachment", attachment == null ? null : attachment.dumps(true));
        updateWhere(v, "unique_id=?", uniqueId);
    }

    public int getMessageNumberByUniqueId(String uniqueId) {
        if (dbHelper == null) {
            return 0;
        }
        return dbHelper.getCount("SELECT _id FROM " + TABLE + " WHERE unique_id=?", new String[]{uniqueId});
    }

    public ChatMessage getOneMsgByWithAndSeqNo(String with, long seqNo) {
        if (dbHelper == null) {
            return null;
        }
        return dbHelper.queryForObject(getChatMessageRowMapper(),
                "SELECT * FROM " + TABLE + " WHERE with=? AND seq_no=?", new String[]{with, Long.toString(seqNo)});
    }

    /** Hidden messages stay stored but are no longer listed. */
    public void hideMessageByUniqueId(String uniqueId) {
        ContentValues v = new ContentValues();
        v.put("status", "hide");
        updateWhere(v, "unique_id=?", uniqueId);
    }

    /** Sets the status of every stored message of the session with the given peer or group. */
    public void updateMessagesBySession(String with, String status) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        updateWhere(v, "with=?", with);
    }

    public void hideAllMessagesByGroup(String group) {
        ContentValues v = new ContentValues();
        v.put("status", "hide");
        updateWhere(v, "with=?", group);
    }

    /** Hides what a member who was removed from the group had sent there. */
    public void hideAllMessagesByGroupAndMember(String group, String member) {
        ContentValues v = new ContentValues();
        v.put("status", "hide");
        updateWhere(v, "with=? AND (from_jid=? OR from_jid LIKE ?)", group, member, member.split("@")[0] + "@%");
    }

    public void delChatHisByName(String with) {
        deleteSessionMessage(with);
    }

    public void deleteAllMessageIncludeAKCloud() {
        if (dbHelper != null) {
            dbHelper.deleteAllDataInTable(TABLE);
        }
    }

    /** Deletes the local copy of the message's attachment. */
    public void deleteChatMessageAttachment(ChatMessage message) {
        if (message == null || message.getAttachment() == null || message.getAttachment().getSrcUri() == null) {
            return;
        }
        String path = message.getAttachment().getSrcUri();
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        File file = new File(path);
        if (file.isFile() && !file.delete()) {
            Log.w(TAG, "attachment not deleted:" + path);
        }
    }

    /**
     * Marks the received messages read here and tells their sender (a read receipt each).
     */
    public static void setReadToServer(List<String> uniqueIds, String with, String chatType) {
        if (uniqueIds == null || uniqueIds.isEmpty()) {
            return;
        }
        MessageManager mm = getInstance();
        for (String id : uniqueIds) {
            ContentValues v = new ContentValues();
            v.put("readStatus", "read");
            mm.updateWhere(v, "unique_id=?", id);
        }
        addHandlerIntoSender(new ReadReceiptsHandler(with, new ArrayList<>(uniqueIds)));
    }

    /** Sets the read status of the message with row id. */
    public void updateReadStatus(String id, String readStatus) {
        ContentValues v = new ContentValues();
        v.put("readStatus", readStatus);
        updateWhere(v, "_id=?", id);
    }

    // ---- sending ----

    /**
     * Stores each message as "inprogress" and queues its send handler: text or file, one-to-one
     * or group. The handlers report back through a listener that stores the outcome.
     */
    public static Observable<Boolean> saveAndSendMessages(List<ChatMessage> messages) {
        return Observable.fromCallable(() -> {
            MessageManager mm = getInstance();
            for (ChatMessage m : messages) {
                m.setStatus("inprogress");
                mm.saveIMMessage(m);
                EventBus.getDefault().post(new ChatMessageEvent(m));
                mm.sendMessage(m);
            }
            return true;
        });
    }

    /** Queues the send handler for a stored message. */
    public void sendMessage(ChatMessage m) {
        boolean group = "group".equals(m.getChatType());
        boolean file = m.getAttachment() != null;
        Listener listener = new Listener();
        if (group && file) {
            addHandlerIntoSender(new SendGroupFileMsgHandler(true, m, listener, m.getWith()));
        } else if (group) {
            addHandlerIntoSender(new SendGroupTextMsgHandler(m, true, listener, m.getWith()));
        } else if (file) {
            addHandlerIntoSender(new SendFileMsgHandler(true, false, m, listener));
        } else {
            addHandlerIntoSender(new SendTextMsgHandler(m, true, listener));
        }
    }

    /** Stores what a send handler reports and tells the screens. */
    private static class Listener extends AbstractSendProgressListener {
        @Override
        public void onSentResult(ChatMessage chatMessage, SentResponse response) {
            remindSendEventFinish(chatMessage);
        }
    }

    public static void remindSendEventFinish(ChatMessage message) {
        remindSendEventFinish(message, null);
    }

    /** Stores the message's send status and posts it; a failure is logged with its cause. */
    public static void remindSendEventFinish(ChatMessage message, Exception e) {
        if (message == null) {
            return;
        }
        if (e != null) {
            Log.w(TAG, "send " + message.getUniqueId() + " failed:" + e.getMessage());
        }
        getInstance().updateReadStatusByUniqueId(message.getUniqueId(), message.getStatus());
        EventBus.getDefault().post(new MessageStatusChangedEvent(message, false, false));
    }

    // ---- files ----

    /** Bytes under path, leaving out the folders (absolute paths) in skipFolders. */
    public static long calculateFolderSize(String path, List<String> skipFolders) {
        if (path == null) {
            return 0L;
        }
        File file = new File(path);
        if (!file.exists()) {
            return 0L;
        }
        if (file.isFile()) {
            return file.length();
        }
        if (skipFolders != null && skipFolders.contains(file.getAbsolutePath())) {
            return 0L;
        }
        long size = 0L;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += calculateFolderSize(child.getAbsolutePath(), skipFolders);
            }
        }
        return size;
    }
}
