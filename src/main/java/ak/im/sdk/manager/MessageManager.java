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

import ak.application.AKApplication;
import ak.db.DbHelper;
import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.AKTopic;
import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.BroadcastBaseMessage;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.IMMessage;
import ak.im.module.NotificationBean;
import ak.im.module.ReceiveReceiptMessage;
import ak.im.module.ThirdAppInfo;
import ak.im.module.TransmissionBean;
import ak.im.module.User;
import app.ids.StringRes;
import api.ApiProvider;
import app.xmpp.iq.AttentionPresenceExtension;
import app.xmpp.iq.ChatMessageDeleteIq;
import app.xmpp.iq.GroupTopMessageConfirmExtension;
import app.xmpp.iq.MiyunDirectoryQueryIq;
import app.xmpp.iq.MiyunMessageDirectoryQueryIQ;
import app.xmpp.iq.MiyunMessageSetIq;
import app.xmpp.iq.QueryReceiptsIQ;
import app.xmpp.iq.SessionMessageStatusIq;
import callback.ForwardResult;
import codec.Base64Codec;
import chat.worker.MessageReliabilityManager;
import com.alibaba.fastjson.JSON;
import com.asim.protobuf.Akeychat;
import event.SessionRefreshEvent;
import im.utils.DateUtils;
import im.utils.StringUtils;
import java.util.HashMap;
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
        v.put("call_info", m.getCallInfo() == null ? null : JSON.toJSONString(m.getCallInfo()));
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
            String call = column(c, "call_info");
            if (!TextUtils.isEmpty(call)) {
                m.setCallInfo(JSON.parseObject(call, ChatMessage.CallInfo.class));
            }
            if ("session_type_notification".equals(m.getChatType())) {
                m.setNotificationBean(JSON.parseObject(m.getContent(), NotificationBean.class));
            }
            if ("card".equals(m.getType())) {
                m.loadsCardInfo(m.getContent());
            }
            m.setmVoteInfo(voteInfoOf(m));
            m.setmReviewInfo(reviewInfoOf(m));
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

    /** Deletes the messages of the session that others sent (this user's own stay). */
    public void deleteReceivedMessages(String with) {
        if (dbHelper != null && with != null) {
            dbHelper.deleteByCondition(TABLE, "with=? AND dir=?", new String[]{with, "recv_message"});
        }
    }

    /** The visible message of the session with the lowest sequence number (its first one). */
    public static ChatMessage getMinSeqVisibleMessage(String with) {
        DbHelper db = getInstance().dbHelper;
        if (db == null) {
            return null;
        }
        return db.queryForObject(getInstance().getChatMessageRowMapper(),
                "SELECT * FROM " + TABLE + " WHERE with=? AND status!=? ORDER BY seq_no IS NULL, seq_no ASC, timestamp ASC LIMIT 1",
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
        EventBus.getDefault().post(new ChatMessageEvent(tip, true, false));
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

    /** Deletes the message's attachment where the app's own folders hold it: a file sent from elsewhere (picked) stays. */
    public void deleteChatMessageAttachment(ChatMessage message) {
        if (message == null || message.getAttachment() == null || message.getAttachment().getSrcUri() == null) {
            return;
        }
        String path = message.getAttachment().getSrcUri();
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        File file = new File(path);
        boolean own = path.startsWith(AKApplication.getRootPath())
                || path.startsWith(AKApplication.appContext.getCacheDir().getPath() + File.separator);
        if (own && file.isFile() && !file.delete()) {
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
        // a text's attachment is a reply's quote, which the text handlers send with it
        boolean file = m.getAttachment() != null && !"text".equals(m.getType());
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

    /**
     * Stores the message's send status (and the attachment as its upload filled it in: keys, size,
     * width and height) and posts it; a failure is logged with its cause.
     */
    public static synchronized void remindSendEventFinish(ChatMessage message, Exception e) {
        if (message == null) {
            return;
        }
        if (e != null) {
            Log.w(TAG, "send " + message.getUniqueId() + " failed:" + e.getMessage());
        }
        // a stanza handed over whose server's receipt came first (addMessageReliability, under the same lock) stays sent
        ChatMessage stored = "inprogress".equals(message.getStatus()) ? getInstance().getOneMessageByUniqueId(message.getUniqueId()) : null;
        if (stored != null && "success".equals(stored.getStatus())) {
            message.setStatus("success");
            message.setmSeqNO(stored.getmSeqNO());
        }
        getInstance().updateReadStatusByUniqueId(message.getUniqueId(), message.getStatus());
        if (message.getAttachment() != null) {
            getInstance().updateFileSrcUriOrDownloadStatus(message.getUniqueId(), message.getAttachment());
        }
        EventBus.getDefault().post(new MessageStatusChangedEvent(message, false, false));
        // The first message of a broadcast signs the batch: its end lets the rest go.
        if (!TextUtils.isEmpty(message.getBatchSign())) {
            EventBus.getDefault().post(new app.event.BatchSignEvent(message, e));
        }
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

    // ---- builders (the broadcast, card and forward screens) ----

    private static ChatMessageBuilder defaultBuilder(String type) {
        return new ChatMessageBuilder(type).setUniqueId(StringUtils.genMessageUniqueId())
                .setTimestamp(DateUtils.getRightTime()).setDestroy("never_burn");
    }

    public static ChatMessageBuilder generateDefaultTextMessageBuilder(String content) {
        return defaultBuilder("text").setContent(content);
    }

    /** A card of the user (or the group, by cardType) with the given id. */
    public static ChatMessageBuilder generateDefaultCardMessageBuilder(String id, String cardType) {
        return defaultBuilder("card").setContent(id).setCardType(cardType == null ? "single" : cardType);
    }

    public static ChatMessageBuilder generateDefaultFileMessageBuilder(String path, boolean image) {
        return defaultBuilder("file").setFilePath(path).setImage(image);
    }

    public static ChatMessageBuilder generateDefaultImageMessageBuilder(String path) {
        return defaultBuilder("image").setFilePath(path).setImage(true);
    }

    public static ChatMessageBuilder generateDefaultAudioMessageBuilder(String path, long duration) {
        return defaultBuilder("audio").setFilePath(path).setDuration(duration);
    }

    /** A video with its thumbnail (kept as the content until the upload names it). */
    public static ChatMessageBuilder generateDefaultVideoMessageBuilder(String path, String thumbnail) {
        return defaultBuilder("video").setFilePath(path).setContent(thumbnail);
    }

    private static ChatMessage fromBuilder(ChatMessageBuilder b, String type) {
        ChatMessage m = new ChatMessage();
        m.setUniqueId(StringUtils.genMessageUniqueId()); // one builder makes a message for each receiver
        m.setType(type);
        m.setWith(b.getWith());
        m.setChatType(b.getChatType() == null ? "single" : b.getChatType());
        m.setDir("send_message");
        m.setStatus("inprogress");
        m.setReadStatus("read");
        long t = b.getTimestamp() > 0 ? b.getTimestamp() : DateUtils.getRightTime();
        m.setTimestamp(Long.toString(t));
        m.setTime(DateUtils.getDate(t));
        m.setDestroy(b.getDestroy());
        m.setBatchSign(b.getBatchSign());
        m.setSecurity("plain");
        User me = UserManager.getInstance().getUserMe();
        m.setFrom(me == null ? null : me.getJID());
        if (b.getFilePath() != null) {
            File f = new File(b.getFilePath());
            Attachment a = new Attachment();
            a.setSrcUri(b.getFilePath());
            a.setFilename(f.getName());
            a.setSize(Long.toString(f.length()));
            a.setEmoticon(b.isEmoticon());
            if ("video".equals(type) && b.getContent() != null) {
                a.setThumbUri(b.getContent());
            } else if (b.getNoShotLength() > 0) {
                a.setAntiShot(b.getNoShotLength());
            }
            m.setAttachment(a);
        }
        if (b.getFilePath() == null || !"video".equals(type)) {
            m.setContent(b.getCardType() == null ? b.getContent() : cardBody(b.getContent(), b.getCardType()));
        }
        if ("card".equals(type)) {
            m.loadsCardInfo(m.getContent());
        }
        return m;
    }

    /** A card's body, as GroupInfoActivity shares a group: the name, nickname, ID, avatar and card type. */
    private static String cardBody(String name, String cardType) {
        com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject();
        o.put("name", name);
        if ("group".equals(cardType)) {
            Group g = GroupManager.getInstance().getGroupBySimpleName(name);
            if (g != null) {
                o.put("nickname", g.getNickName());
                o.put("akeyid", g.getAkeyId());
                o.put("photo_thumb_url", g.getAvatarUrl());
            }
        } else if ("single".equals(cardType)) {
            User u = UserManager.getInstance().getUserInfoByName(name);
            if (u != null) {
                o.put("nickname", u.getNickName());
                o.put("akeyid", u.getAkeyId());
                o.put("photo_thumb_url", u.getHeadImgThumb());
            }
        }
        o.put("card_type", cardType);
        return o.toJSONString();
    }

    public static ChatMessage generateOneTextMessage(ChatMessageBuilder b) {
        return fromBuilder(b, "text");
    }

    public static ChatMessage generateOneCardMessage(ChatMessageBuilder b) {
        ChatMessage m = fromBuilder(b, "card");
        m.setDestroy("never_burn");
        return m;
    }

    public static ChatMessage generateOneFileMessage(ChatMessageBuilder b) {
        return fromBuilder(b, b.isImage() ? "image" : "file");
    }

    public static ChatMessage generateOneImageMessage(ChatMessageBuilder b) {
        return fromBuilder(b, "image");
    }

    public static ChatMessage generateOneAudioMessage(ChatMessageBuilder b) {
        return fromBuilder(b, "audio");
    }

    public static ChatMessage generateOneVideoMessage(ChatMessageBuilder b) {
        return fromBuilder(b, "video");
    }

    public static ChatMessage generateOneRecordMessage(ChatMessageBuilder b) {
        return fromBuilder(b, "record");
    }

    /** One article of a channel's article message as a message of its own. */
    public static ChatMessage generateOneArticleMessage(IMMessage.ArticleMsgInfo info, String chatType, String with) {
        ChatMessageBuilder b = defaultBuilder("articles").setWith(with).setChatType(chatType)
                .setContent(JSON.toJSONString(info));
        return fromBuilder(b, "articles");
    }

    public static void setSecurity(ChatMessage m, boolean encrypted) {
        m.setSecurity(encrypted ? "encryption" : "plain");
    }

    // ---- broadcasts ----

    private final List<BroadcastBaseMessage> broadcasts = new java.util.concurrent.CopyOnWriteArrayList<>();
    private long broadcastId;

    /** Keeps a sent broadcast in the broadcast list; emits its id. */
    public Observable<Long> saveBroadcastMessageWithRx(BroadcastBaseMessage b) {
        return Observable.fromCallable(() -> {
            synchronized (broadcasts) {
                b.setId(++broadcastId);
            }
            broadcasts.add(b);
            return b.getId();
        });
    }

    /** The broadcasts sent so far, oldest first. */
    public List<BroadcastBaseMessage> getBroadcastMessages() {
        return new ArrayList<>(broadcasts);
    }

    public Observable<Integer> deleteBroadcastMessage(long id) {
        return Observable.fromCallable(() -> {
            int n = 0;
            for (BroadcastBaseMessage b : broadcasts) {
                if (b.getId() == id && broadcasts.remove(b)) {
                    n++;
                }
            }
            return n;
        });
    }

    // ---- forward ----

    private final ArrayList<ChatMessage> oldTransFormMsgs = new ArrayList<>();
    private com.alibaba.fastjson.JSONObject transFormJson;

    /**
     * Forwards copies of the messages to each chosen target (a User, Group, ChatHisBean or jid;
     * null targets: the chooser's selection),
     * or, without messages, the shared content of the launching intent (extras {mime, uri, intent})
     * as one file message each.
     */
    public void newTransform(Context ctx, List<ChatMessage> messages, Object[] extras, ForwardResult listener,
                             ArrayList<Object> targets, boolean multiSelect) {
        addHandlerIntoSender(() -> {
            try {
                List<ChatMessage> out = new ArrayList<>();
                // Without targets, the chats picked in the chooser (users and groups) are the targets.
                for (Object t : targets == null ? UserManager.getInstance().getSelectedUserList() : targets) {
                    String with;
                    String chatType = "single";
                    if (t instanceof User) {
                        with = ((User) t).getJID();
                    } else if (t instanceof Group) {
                        with = ((Group) t).getName();
                        chatType = "group";
                    } else if (t instanceof ChatHisBean) {
                        with = ((ChatHisBean) t).getWith();
                        chatType = ((ChatHisBean) t).getChatType();
                    } else {
                        with = String.valueOf(t);
                    }
                    List<ChatMessage> src = messages;
                    if ((src == null || src.isEmpty()) && extras != null && extras.length > 1 && extras[1] != null) {
                        src = new ArrayList<>();
                        src.add(generateOneFileMessage(generateDefaultFileMessageBuilder(
                                String.valueOf(extras[1]).replace("file://", ""),
                                extras[0] != null && String.valueOf(extras[0]).startsWith("image"))));
                    }
                    for (ChatMessage m : src == null ? new ArrayList<ChatMessage>() : src) {
                        ChatMessage copy = fromBuilder(defaultBuilder(m.getType()).setWith(with).setChatType(chatType)
                                .setContent(m.getContent()), m.getType());
                        copy.setAttachment(m.getAttachment());
                        out.add(copy);
                    }
                }
                saveAndSendMessages(out).blockingFirst();
                if (listener != null) {
                    listener.onSuccess();
                }
            } catch (Exception e) {
                Log.w(TAG, "forward failed:" + e.getMessage());
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
    }

    public ArrayList<ChatMessage> getOldTransFormMsgs() {
        return oldTransFormMsgs;
    }

    /** The forward table (read state of forwarded items) kept in the preferences. */
    public void saveTransformTable(String json) {
        if (context != null) {
            context.getSharedPreferences("transform", Context.MODE_PRIVATE).edit().putString("table", json).apply();
        }
    }

    public void setTransFormTable(com.alibaba.fastjson.JSONObject json) {
        transFormJson = json;
    }

    // ---- classify (the private cloud's folders) ----

    private final ArrayList<AsimMiYunClassifyItem> classifyItems = new ArrayList<>();

    public void clearClassifyItems() {
        synchronized (classifyItems) {
            classifyItems.clear();
        }
    }

    public void addOneClassifyItem(AsimMiYunClassifyItem item) {
        synchronized (classifyItems) {
            classifyItems.add(item);
        }
    }

    public ArrayList<AsimMiYunClassifyItem> getClassifyItemList() {
        synchronized (classifyItems) {
            return new ArrayList<>(classifyItems);
        }
    }

    public AsimMiYunClassifyItem getClassifyItem(long id) {
        for (AsimMiYunClassifyItem item : getClassifyItemList()) {
            if (item.getDirectoryId() == id) {
                return item;
            }
        }
        return null;
    }

    /** The folders the server keeps, or null when it did not answer. */
    public List<Akeychat.MiyunDirectory> queryClassifyFromServer() {
        try {
            Stanza reply = XMPPConnectionManager.getInstance().sendIQDirectly(new MiyunDirectoryQueryIq());
            if (reply instanceof MiyunDirectoryQueryIq && ((MiyunDirectoryQueryIq) reply).getResponse() != null) {
                return ((MiyunDirectoryQueryIq) reply).getResponse().getDirectoriesList();
            }
        } catch (Exception e) {
            Log.w(TAG, "query classify failed:" + e.getMessage());
        }
        return null;
    }

    /**
     * The messages kept in the cloud folder, as stored here, in the server's order: its paged
     * folder query (MiyunMessageDirectoryQueryIQ), page by page, names them by sequence number.
     */
    public List<ChatMessage> queryDirectoryMessages(long directoryId, String filter, Akeychat.ResultSortType sortType) throws Exception {
        List<ChatMessage> out = new ArrayList<>();
        for (long index = 0; ; index += 20) {
            Stanza reply = XMPPConnectionManager.getInstance().sendIQDirectly(
                    new MiyunMessageDirectoryQueryIQ(directoryId, index, 20, filter, sortType));
            Akeychat.MiyunMessageDirectoryQueryResponse r = reply instanceof MiyunMessageDirectoryQueryIQ
                    ? ((MiyunMessageDirectoryQueryIQ) reply).getResponse() : null;
            if (r == null || r.getResult().getReturnCode() != 0) {
                throw new java.io.IOException("folder query failed: " + (r == null ? null : r.getResult().getDescription()));
            }
            for (long seqNo : r.getSeqNosList()) {
                ChatMessage m = dbHelper == null ? null : dbHelper.queryForObject(getChatMessageRowMapper(),
                        "SELECT * FROM " + TABLE + " WHERE seq_no=?", new String[]{Long.toString(seqNo)});
                if (m != null) {
                    out.add(m);
                }
            }
            if (r.getSeqNosCount() < 20) {
                return out;
            }
        }
    }

    /** Moves the messages (by sequence number) into the folder on the server. */
    public Observable<Boolean> resetMsgsDirectory(long directoryId, List<Long> seqNos) {
        return Observable.fromCallable(() -> {
            Stanza reply = XMPPConnectionManager.getInstance().sendIQDirectly(new MiyunMessageSetIq(directoryId, seqNos));
            return reply instanceof MiyunMessageSetIq && ((MiyunMessageSetIq) reply).getResponse() != null
                    && ((MiyunMessageSetIq) reply).getResponse().getResult().getReturnCode() == 0;
        });
    }

    // ---- server-side history ----

    /** Deletes the messages with the sequence numbers on the server; returns the server's description, or null. */
    public String delSingleChatMsgToServer(String sessionId, List<Long> seqNos) {
        try {
            Stanza reply = XMPPConnectionManager.getInstance().sendIQDirectly(new ChatMessageDeleteIq(sessionId, seqNos));
            if (reply instanceof ChatMessageDeleteIq && ((ChatMessageDeleteIq) reply).getmDelSingleMsgResult() != null) {
                Akeychat.OpBaseResult r = ((ChatMessageDeleteIq) reply).getmDelSingleMsgResult().getResult();
                return r.getReturnCode() == 0 ? "success" : r.getDescription();
            }
        } catch (Exception e) {
            Log.w(TAG, "delete on server failed:" + e.getMessage());
        }
        return null;
    }

    /** The stored messages of the session from startSeqNo to endSeqNo after asking the server for their states. */
    public static List<ChatMessage> pullChatMessageStatus(String sessionId, long startSeqNo, long endSeqNo) {
        try {
            XMPPConnectionManager.getInstance().sendIQDirectly(new SessionMessageStatusIq(sessionId, startSeqNo, endSeqNo));
        } catch (Exception e) {
            Log.w(TAG, "pull status failed:" + e.getMessage());
            return null;
        }
        return getInstance().queryForList(getInstance().getChatMessageRowMapper(),
                "SELECT * FROM " + TABLE + " WHERE with=? AND seq_no>=? AND seq_no<=? ORDER BY seq_no",
                new String[]{sessionId, Long.toString(startSeqNo), Long.toString(endSeqNo)});
    }

    /** Up to |count| stored messages of the session before (count < 0) or after seqNo. */
    public static List<ChatMessage> pullSingleChatMessage(String sessionId, long seqNo, int count, String type) {
        boolean before = count < 0;
        return getInstance().queryForList(getInstance().getChatMessageRowMapper(),
                "SELECT * FROM " + TABLE + " WHERE with=? AND seq_no" + (before ? "<" : ">") + "? ORDER BY seq_no "
                        + (before ? "DESC" : "ASC") + " LIMIT " + Math.abs(count),
                new String[]{sessionId, Long.toString(seqNo)});
    }

    // ---- group receipts ----

    private final ConcurrentHashMap<String, HashMap<String, Long>> msgTimestamps = new ConcurrentHashMap<>();

    public void putMsgTimestampData(String uniqueId, HashMap<String, Long> timestamps) {
        msgTimestamps.put(uniqueId, timestamps);
    }

    public HashMap<String, Long> getTimestampData(String uniqueId) {
        return uniqueId == null ? null : msgTimestamps.get(uniqueId);
    }

    public void clearMsgTimestampData() {
        msgTimestamps.clear();
    }

    /** The group members whose state of the message is msgStatus, from the server, or null. */
    public com.alibaba.fastjson.JSONArray queryMsgStatusFromServer(String group, String uniqueId, String msgStatus) {
        try {
            Stanza reply = XMPPConnectionManager.getInstance().sendIQDirectly(
                    new QueryReceiptsIQ(group, uniqueId, msgStatus));
            if (reply instanceof QueryReceiptsIQ && ((QueryReceiptsIQ) reply).isSuccess()) {
                return ((QueryReceiptsIQ) reply).getmArray();
            }
        } catch (Exception e) {
            Log.w(TAG, "query message status failed:" + e.getMessage());
        }
        return null;
    }

    // ---- vote and review attachments ----

    /** Local paths of the files attached to a vote or review, by its id, kept for showing them. */
    private static final ConcurrentHashMap<String, com.alibaba.fastjson.JSONArray> ATTACH_PATHS = new ConcurrentHashMap<>();

    public static void addVoteOrReviewAttachPathList(String id, List<TransmissionBean> attachs) {
        com.alibaba.fastjson.JSONArray paths = new com.alibaba.fastjson.JSONArray();
        if (attachs != null) {
            for (TransmissionBean b : attachs) {
                com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject();
                o.put("fid", b.fid);
                o.put("path", b.localPath);
                paths.add(o);
            }
        }
        ATTACH_PATHS.put(id, paths);
    }

    public static com.alibaba.fastjson.JSONArray getAttachPathList(String id) {
        return id == null ? null : ATTACH_PATHS.get(id);
    }

    /** A group vote or review message as a chat message of the group. */
    public static ChatMessage parseGroupVoteReviewMessage(Message message) {
        ChatMessage m = parseIncoming(message, getStringProperty(message, "message.prop.with"), "group");
        if (UserManager.getInstance().isUserMebyJID(m.getFrom())) { // one's own vote or review, which the room sends its maker too
            m.setDir("send_message");
            m.setReadStatus("read");
        }
        String type = getStringProperty(message, "message.prop.ctrl.msgtype");
        m.setType(type == null ? "muc_vote" : type);
        m.setmVoteInfo(voteInfoOf(m));
        m.setmReviewInfo(reviewInfoOf(m));
        return m;
    }

    /** A vote message's vote: its body is the Base64 MucVoteMessageInfo (options, subject, vote id); null for others. */
    static Akeychat.MucVoteMessageInfo voteInfoOf(ChatMessage m) {
        if (!"muc_vote".equals(m.getType()) || TextUtils.isEmpty(m.getContent())) return null;
        try {
            return Akeychat.MucVoteMessageInfo.parseFrom(Base64Codec.BytesCodec.decode(m.getContent()));
        } catch (Exception e) {
            Log.w(TAG, "not a vote: " + m.getUniqueId());
            return null;
        }
    }

    /** A review message's review: its body is the Base64 MucReviewMessageInfo (subject, attachments, review id); null for others. */
    static Akeychat.MucReviewMessageInfo reviewInfoOf(ChatMessage m) {
        if (!"muc_review".equals(m.getType()) || TextUtils.isEmpty(m.getContent())) return null;
        try {
            return Akeychat.MucReviewMessageInfo.parseFrom(Base64Codec.BytesCodec.decode(m.getContent()));
        } catch (Exception e) {
            Log.w(TAG, "not a review: " + m.getUniqueId());
            return null;
        }
    }

    // ---- receiving ----

    /** Reads an incoming chat message's properties into a ChatMessage (not stored yet). */
    public static ChatMessage parseIncoming(Message message, String with, String chatType) {
        ChatMessage m = new ChatMessage();
        String id = getStringProperty(message, "message.prop.id");
        m.setUniqueId(id == null ? message.getStanzaId() : id);
        m.setWith(with);
        m.setFrom(getJid(message, true));
        m.setChatType(chatType);
        m.setDir("recv_message");
        m.setStatus("success");
        m.setReadStatus("unread");
        m.setType("text");
        m.setContent(message.getBody());
        String ts = getStringProperty(message, "message.prop.timestamp");
        m.setTimestamp(ts == null ? Long.toString(DateUtils.getRightTime()) : ts);
        String time = getStringProperty(message, "message.prop.time");
        m.setTime(time == null ? DateUtils.getDate(parseLong(m.getTimestamp())) : time);
        m.setDestroy(getStringProperty(message, "message.prop.destroy"));
        String security = getStringProperty(message, "message.prop.security");
        m.setSecurity(security == null ? "plain" : security);
        String seq = getStringProperty(message, "message.prop.seqNo");
        if (seq != null) {
            m.setmSeqNO(parseLong(seq));
        }
        // a reply's quote, as the text handlers send it
        String refUid = getStringProperty(message, "message.prop.ref_uid");
        if (refUid != null) {
            Attachment ref = new Attachment();
            ref.setRefUid(refUid);
            ref.setRefSrc(getStringProperty(message, "message.prop.ref_src"));
            ref.setRefBody(getStringProperty(message, "message.prop.ref_body"));
            ref.setRefMsgType(getStringProperty(message, "message.prop.ref_original_msg_type"));
            m.setAttachment(ref);
        }
        if ("card".equals(getStringProperty(message, "message.prop.ctrl.msgtype"))) {
            m.loadsCardInfo(m.getContent());
        }
        return m;
    }

    /**
     * The receiver work for a one-to-one text, card, article, call or web page message, or a
     * friend and group notification (its body the NotificationBean): stores it (once), counts it
     * unread on its session, posts it and notifies.
     */
    public Action doRecvSingleTxtOrCardMsg(Message message, String strJid) {
        return () -> {
            ChatMessage m = parseIncoming(message, strJid, "single");
            String ctrl = getStringProperty(message, "message.prop.ctrl.msgtype");
            if (ctrl != null) {
                m.setType(ctrl);
            }
            boolean notification = strJid.startsWith("notification_friendsandmucrooms");
            if (notification) {
                m.setChatType("session_type_notification");
                m.setNotificationBean(JSON.parseObject(m.getContent(), NotificationBean.class));
            }
            if (getMessageNumberByUniqueId(m.getUniqueId()) > 0) {
                Log.i(TAG, "message already stored:" + m.getUniqueId());
                return;
            }
            if (notification) {
                saveIMMessageWithoutSession(m); // a notice goes to the notices, not to a chat session
            } else {
                saveIMMessage(m);
            }
            EventBus.getDefault().post(new ChatMessageEvent(m, true, false));
            if (notification) {
                NotifyManager.getInstance().dispatchNotificationNotify(m, true);
                return;
            }
            User user = UserManager.getInstance().getUserInfoByName(strJid.split("@")[0]);
            if (user != null) {
                NotifyManager.getInstance().dispatchIMMessageNotify(user, false, false, true);
            }
        };
    }

    /** The server's receipt for a sent message: its send is settled, no resend. */
    public static synchronized void addMessageReliability(ReceiveReceiptMessage receipt) {
        if (receipt == null || receipt.getMessageID() == null) {
            return;
        }
        String id = receipt.getMessageID();
        MessageReliabilityManager.getInstance().cancelReSendMsgById(id);
        String uniqueId = id.contains("_") ? id.substring(id.lastIndexOf('_') + 1) : id;
        ChatMessage m = getInstance().getOneMessageByUniqueId(uniqueId);
        if (m == null) {
            m = UnstableChatManager.getIntance().getUnstableMessageByUniqueID(uniqueId); // a private chat's, kept apart
        }
        if (m != null) {
            m.setStatus("success");
            if (receipt.getmSeqNO() != null && receipt.getmSeqNO() > 0) {
                m.setmSeqNO(receipt.getmSeqNO());
            }
            getInstance().updateIMMessage(m);
            EventBus.getDefault().post(new MessageStatusChangedEvent(m, false, false));
        }
    }

    /** A message that I saved to my cloud from another device: it takes the server's sequence number. */
    public static void handleAKCloudFavoriteEvent(String uniqueId, String seqNo) {
        ChatMessage m = getInstance().getOneMessageByUniqueId(uniqueId);
        if (m != null && seqNo != null) {
            m.setmSeqNO(parseLong(seqNo));
            getInstance().updateIMMessage(m);
        }
    }

    /** Attention set or cancelled on another device: the sessions are redrawn. */
    public void handleAttentionModifyPresence(AttentionPresenceExtension extension) {
        if (extension != null) {
            Log.i(TAG, "attention modified:" + extension.getPresenceProtoData());
            EventBus.getDefault().post(new SessionRefreshEvent(TAG));
        }
    }

    /** A group's top message was confirmed: the sessions are redrawn. */
    public void handleTopMsgConfirmPresence(GroupTopMessageConfirmExtension extension) {
        if (extension != null) {
            EventBus.getDefault().post(new SessionRefreshEvent(TAG));
        }
    }

    /**
     * Confirms to the server that the group's top message seqNo (an @ message) was seen, so other
     * devices stop showing it; emits the session's peer once the server took it.
     */
    public io.reactivex.Observable<String> consumeOneTopMessageWithRX(String sessionId, String with, Long seqNo) {
        return io.reactivex.Observable.fromCallable(() -> {
            Stanza reply = XMPPConnectionManager.getInstance().sendIQDirectly(
                    new app.xmpp.iq.GroupTopMessageConfirmIQ(sessionId, java.util.Collections.singletonList(seqNo)));
            if (!(reply instanceof app.xmpp.iq.GroupTopMessageConfirmIQ) || ((app.xmpp.iq.GroupTopMessageConfirmIQ) reply).getmResponse() == null) {
                throw new IllegalStateException("no answer to the top message confirm");
            }
            Akeychat.OpBaseResult r = ((app.xmpp.iq.GroupTopMessageConfirmIQ) reply).getmResponse().getResult();
            if (r.getReturnCode() != 0) {
                throw new IllegalStateException(r.getDescription());
            }
            return with;
        });
    }

    /** Marks (or unmarks) a stored message as one that asks for attention. */
    public void translateGeneralMsgAttention(String uniqueId, boolean isSetAttention) {
        ContentValues v = new ContentValues();
        v.put("attention", isSetAttention ? "attention" : null);
        updateWhere(v, "unique_id=?", uniqueId);
    }

    // ---- after login ----

    private volatile boolean init;
    private final List<ChatHisBean> chatSessionBeans = new java.util.concurrent.CopyOnWriteArrayList<>();

    public boolean isInit() {
        return init;
    }

    /** Messages left "inprogress" by the last run did not go out: they are marked failed. */
    public void checkLocalMessage() {
        ContentValues v = new ContentValues();
        v.put("status", "error");
        updateWhere(v, "status=? AND dir=?", "inprogress", "send_message");
    }

    /** My cloud's messages (myself as the peer) older than the account's visible days, when those days hold for the cloud too. */
    public List<ChatMessage> checkMessageList(String myJid) {
        int days = AccountManager.getInstance().getUserVisibleDay();
        if (days <= 0 || !AccountManager.getInstance().getUserVisibleForMiyun()) {
            return new ArrayList<>();
        }
        return queryForList(getChatMessageRowMapper(), "SELECT * FROM " + TABLE + " WHERE with=? AND timestamp<?",
                new String[]{myJid, Long.toString(DateUtils.getRightTime() - days * 86400000L)});
    }

    /** Messages whose burn time passed while offline are hidden. */
    public void updateMessagesByLogin() {
        ContentValues v = new ContentValues();
        v.put("status", "hide");
        updateWhere(v, "status=? AND dir=?", "on_destroy", "recv_message");
    }

    /** Builds the session list (one bean a peer, with its last message and unread count). */
    public void initTempSessionData() {
        chatSessionBeans.clear();
        chatSessionBeans.addAll(getRecentContactsWithLastMsg());
        init = true;
    }

    /** Counts each session's unread messages into its session. */
    public void countDataBySession() {
        for (ChatHisBean b : getRecentContactsWithLastMsg()) {
            SessionManager.getInstance().updateSessionUnreadCountByWith(b.getWith(), b.getUnreadCount(), null);
        }
        EventBus.getDefault().post(new SessionRefreshEvent(TAG));
    }

    public List<ChatHisBean> getmChatSessionBeans() {
        return new ArrayList<>(chatSessionBeans);
    }

    /**
     * Every peer with stored messages (the friend and group notices are not a chat session),
     * the pinned first (latest pin first), then newest first, with the last message and unread count.
     */
    public List<ChatHisBean> getRecentContactsWithLastMsg() {
        if (dbHelper == null) {
            return new ArrayList<>();
        }
        List<ChatHisBean> sessions = dbHelper.queryForList((c, row) -> {
                    ChatHisBean b = new ChatHisBean();
                    b.setWith(column(c, "with"));
                    b.setChatType(column(c, "chatType"));
                    b.setFrom(column(c, "from_jid"));
                    b.setContent(rowText(column(c, "type"), column(c, "content"), Attachment.loads(column(c, "attachment"))));
                    String unread = column(c, "unread");
                    b.setUnreadCount(unread == null ? 0 : Integer.parseInt(unread));
                    return b;
                }, "SELECT m.with, m.chatType, m.from_jid, m.content, m.type, m.attachment, (SELECT COUNT(*) FROM " + TABLE
                        + " u WHERE u.with=m.with AND u.readStatus=? AND u.dir=?) AS unread FROM " + TABLE
                        + " m WHERE m._id IN (SELECT MAX(_id) FROM " + TABLE + " WHERE status!=? AND IFNULL(chatType, '')!=? GROUP BY with) ORDER BY m.timestamp DESC",
                new String[]{"unread", "recv_message", "hide", "session_type_notification"});
        sessions.sort((a, b) -> Long.compare(stickTime(b), stickTime(a))); // stable: the unpinned stay newest first
        return sessions;
    }

    /** The time the session was pinned at, as its kind keeps it; 0 when it is not pinned. */
    private static long stickTime(ChatHisBean b) {
        String name = b.getWith().split("@")[0];
        if ("single".equals(b.getChatType())) {
            User u = UserManager.getInstance().getUserIncontacters(b.getWith());
            return u == null ? 0 : u.getStick();
        }
        if ("group".equals(b.getChatType())) {
            Group g = GroupManager.getInstance().getGroupBySimpleName(name);
            return g == null ? 0 : g.getStick();
        }
        if ("channel".equals(b.getChatType())) {
            AKChannel c = ChannelManager.getSingleton().getChannelByName(name);
            return c == null ? 0 : c.stickTime;
        }
        AKBot bot = "bot".equals(b.getChatType()) ? BotManager.getSingleton().getBotByName(name) : null;
        return bot == null ? 0 : bot.stickTime;
    }

    /** A session row's text: a file shows its name (a folder its folder name), a picture, video, voice, vote or review its kind. */
    public String rowText(String type, String content, Attachment a) {
        if ("muc_vote".equals(type)) {
            return context.getString(StringRes.ref_get_a_vote);
        }
        if ("muc_review".equals(type)) {
            return context.getString(StringRes.ref_get_a_review);
        }
        if ("card".equals(type)) {
            return context.getString(StringRes.ref_get_a_card);
        }
        if (a == null || type == null) {
            return content;
        }
        switch (type) {
            case "file": return "directory".equals(a.getAkcType()) ? a.getFolderName() : a.getFilename();
            case "image": return context.getString(StringRes.ref_get_a_picture);
            case "video": return context.getString(StringRes.ref_get_a_video);
            case "audio": return context.getString(StringRes.ref_get_a_voice);
            default: return content;
        }
    }

    public List<ChatHisBean> getRecentChat() {
        return getRecentContactsWithLastMsg();
    }

    /** Unique ids of my messages to the peer that are still being sent. */
    public List<String> getUniqueIdForUnSendDone(String with) {
        return queryForList((c, row) -> column(c, "unique_id"),
                "SELECT unique_id FROM " + TABLE + " WHERE with=? AND dir=? AND status=?",
                new String[]{with, "send_message", "inprogress"});
    }

    /** Deletes all messages but those of my cloud session; returns the rows deleted or -1. */
    public int clearAllMsg() {
        if (dbHelper == null) {
            return -1;
        }
        return dbHelper.deleteByCondition(TABLE, "with!=?", new String[]{UserManager.getInstance().getUserMe().getJID()});
    }

    public void deleteAllMessageExceptAKCloud() {
        clearAllMsg();
    }

    /** An unanswered call invitation that came while the app was away is shown as missed. */
    public void chechkCurrentVoipMessage(Context ctx) {
        List<ChatMessage> calls = queryForList(getChatMessageRowMapper(),
                "SELECT * FROM " + TABLE + " WHERE type=? AND readStatus=? AND dir=?",
                new String[]{"ak_call", "unread", "recv_message"});
        for (ChatMessage m : calls) {
            if (DateUtils.getRightTime() - parseLong(m.getTimestamp()) > 60_000L) {
                updateReadStatus(m.getId(), "read");
                EventBus.getDefault().post(new ChatMessageEvent(m));
            }
        }
    }

    /** The topic (a #name# at the start of a text) of the session, kept per session. */
    private final ConcurrentHashMap<String, AKTopic> topics = new ConcurrentHashMap<>();

    public AKTopic getTopic(String topicName, String with) {
        return topics.computeIfAbsent(with + "#" + topicName, k -> new AKTopic(topicName, with));
    }

    /** The share target app's info (name, package) from the server. */
    public Observable<ThirdAppInfo> queryThirdAppInfo(String appId) {
        return new ApiProvider(AppConfigManager.getInstance().getOssBaseURL(), false, false).getAKAPI(10)
                .getThirdAppInfo(appId);
    }
}
