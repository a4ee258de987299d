package ak.im.sdk.manager;

import im.utils.EventBusUtils;
import app.event.SessionChangedEvent;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import ak.db.DbHelper;
import ak.im.module.ChatHisBean;
import ak.im.module.Group;
import ak.im.ui.activity.IBaseActivity;
import app.xmpp.iq.DeleteSessionIQ;
import app.xmpp.iq.GetChatSessionIq;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import ak.im.module.AKSessionBean;
import ak.im.module.ChatMessage;
import event.SessionRefreshEvent;
import im.utils.Log;

/**
 * The chat sessions: one per peer, group, bot or channel, keyed by its JID, with the last
 * message, the unread count and the read-only status. Sessions are kept in memory for the
 * logged-in account and follow the messages MessageManager stores.
 */
public class SessionManager {
    private static final String TAG = "SessionManager";

    private final ConcurrentHashMap<String, AKSessionBean> sessions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AKSessionBean> feedbackSessions = new ConcurrentHashMap<>();
    /** Sessions created from the contact picker but not yet holding a message. */
    private final ConcurrentHashMap<String, Boolean> tempSessionWith = new ConcurrentHashMap<>();
    private DbHelper dbHelper;

    private static class Holder {
        static final SessionManager INSTANCE = new SessionManager();
    }

    public static SessionManager getInstance() {
        return Holder.INSTANCE;
    }

    private SessionManager() {
    }

    public void init(DbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /** Forgets the sessions of the account (logout or account switch). */
    public void destroy() {
        clearAllSessions();
        feedbackSessions.clear();
        dbHelper = null;
    }

    public AKSessionBean getAKSession(String with) {
        return with == null ? null : sessions.get(with);
    }

    public AKSessionBean getAKSessionBySessionId(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        for (AKSessionBean bean : sessions.values()) {
            if (sessionId.equals(bean.getSessionId())) {
                return bean;
            }
        }
        return null;
    }

    /** A new session id for a session that the server has not named yet. */
    public String generateSessionID(String with) {
        return UUID.nameUUIDFromBytes((AppConfigManager.getInstance().getUsername() + "|" + with).getBytes()).toString();
    }

    public ConcurrentHashMap<String, AKSessionBean> getFeedbackSessionMap() {
        return feedbackSessions;
    }

    public Map<String, Boolean> getTempSessionWithMap() {
        return tempSessionWith;
    }

    public int getUnread(String with) {
        AKSessionBean bean = getAKSession(with);
        return bean == null ? 0 : bean.getUnread();
    }

    /** Whether the session with this peer is read-only. */
    public boolean getReadStatusByWith(String with) {
        AKSessionBean bean = getAKSession(with);
        return bean != null && bean.isReadStatus();
    }

    private AKSessionBean obtain(String with, String chatType) {
        AKSessionBean bean = sessions.get(with);
        if (bean == null) {
            bean = new AKSessionBean();
            bean.setWith(with);
            bean.setChatType(chatType);
            bean.setSessionId(generateSessionID(with));
            sessions.put(with, bean);
            tempSessionWith.remove(with);
        }
        return bean;
    }

    /**
     * Makes the message the session's last one; a received unread message adds one to the unread
     * count.
     */
    public void updateSessionByMessage(ChatMessage message) {
        if (message == null || TextUtils.isEmpty(message.getWith())) {
            return;
        }
        AKSessionBean bean = obtain(message.getWith(), message.getChatType());
        bean.setLastMessage(rowText(message));
        try {
            bean.setPremierTime(Long.parseLong(message.getTimestamp()));
        } catch (NumberFormatException e) {
            bean.setPremierTime(System.currentTimeMillis());
        }
        if (message.getmSeqNO() != null) {
            bean.setLastMessageSeqNo(message.getmSeqNO());
        }
        if ("recv_message".equals(message.getDir()) && !"read".equals(message.getReadStatus())) {
            bean.setUnread(bean.getUnread() + 1);
        }
        EventBus.getDefault().post(new SessionRefreshEvent(TAG));
    }

    public void updateSessionUnreadCountByWith(String with, int unread, String timestamp) {
        AKSessionBean bean = getAKSession(with);
        if (bean == null) {
            return;
        }
        bean.setUnread(unread);
        EventBus.getDefault().post(new SessionRefreshEvent(TAG));
    }

    /** After a message is deleted, its session shows the newest message that is left. */
    public void updateSessionLastMsgWhenDelLastMsg(ChatMessage deleted) {
        if (deleted == null) {
            return;
        }
        AKSessionBean bean = getAKSession(deleted.getWith());
        if (bean == null) {
            return;
        }
        ChatMessage last = getLastMessage(deleted.getWith());
        bean.setLastMessage(rowText(last));
        EventBus.getDefault().post(new SessionRefreshEvent(TAG));
    }

    public void changeSessionWhenDelete(String with, String uniqueId) {
        AKSessionBean bean = getAKSession(with);
        if (bean == null) {
            return;
        }
        ChatMessage last = getLastMessage(with);
        bean.setLastMessage(rowText(last));
        EventBus.getDefault().post(new SessionRefreshEvent(TAG));
    }

    /** A session row's text for its last message (MessageManager.rowText), empty without one. */
    private static String rowText(ChatMessage last) {
        return last == null ? "" : MessageManager.getInstance().rowText(last.getType(), last.getContent(), last.getAttachment());
    }

    /** The newest stored message of the session, or null. */
    public ChatMessage getLastMessage(String with) {
        return MessageManager.getInstance().getLatestMessageInSession(with);
    }

    public boolean isAttentionMsg(ChatMessage message) {
        return message != null && !TextUtils.isEmpty(message.getmAttention());
    }

    public void updateSessionReadStatus(String with, boolean readOnly) {
        AKSessionBean bean = getAKSession(with);
        if (bean != null) {
            bean.setReadStatus(readOnly);
        }
    }

    /**
     * Sets the read-only status of a session that the picker is creating; returns false when the
     * session does not exist yet.
     */
    public boolean updateSessionReadStatusForCreate(String with, boolean readOnly) {
        AKSessionBean bean = getAKSession(with);
        if (bean == null) {
            tempSessionWith.put(with, readOnly);
            return false;
        }
        bean.setReadStatus(readOnly);
        return true;
    }

    /** One unread message fewer (floor 0). */
    private void reduceUnread(String with) {
        AKSessionBean bean = getAKSession(with);
        if (bean != null && bean.getUnread() > 0) {
            bean.setUnread(bean.getUnread() - 1);
            EventBus.getDefault().post(new SessionRefreshEvent(TAG));
        }
    }

    /** An unread message of the session was deleted. */
    public void updateSessionUnreadWhenDelUnreadMsg(String with) {
        reduceUnread(with);
    }

    /** An unread message (uniqueId, sent at timestamp) was destroyed or read elsewhere. */
    public void updateSessionUnreadCountReduceByDefault(String with, String timestamp, String uniqueId) {
        reduceUnread(with);
    }

    /** As above, for an attention (at-me) message. */
    public void updateSessionUnreadCountReduceOtherByDefault(String with, String timestamp, String uniqueId) {
        reduceUnread(with);
    }

    /** Sets the unread count; notify false leaves the screens as they are. */
    public void updateSessionUnreadCountReduce(String with, int unread, boolean notify) {
        AKSessionBean bean = getAKSession(with);
        if (bean == null) {
            return;
        }
        bean.setUnread(unread);
        if (notify) {
            EventBus.getDefault().post(new SessionRefreshEvent(TAG));
        }
    }

    /** A message that arrived as another (reason) counts once more as unread. */
    public void updateSessionUnreadCountByDefaultAddCome(ChatMessage message, String reason) {
        AKSessionBean bean = obtain(message.getWith(), message.getChatType());
        bean.setUnread(bean.getUnread() + 1);
        EventBus.getDefault().post(new SessionRefreshEvent(reason));
    }

    /** The receipt of my message seqNo: if it is the session's last, the session shows it again. */
    public void updateSessionLastMessageContentByReceipt(String with, Long seqNo) {
        AKSessionBean bean = getAKSession(with);
        if (bean != null && seqNo != null && seqNo == bean.getLastMessageSeqNo()) {
            EventBus.getDefault().post(new SessionRefreshEvent(TAG));
        }
    }

    public void clearAllSessions() {
        sessions.clear();
        tempSessionWith.clear();
        EventBus.getDefault().post(new SessionRefreshEvent(TAG));
    }

    public void clearTipsMap() {
        Log.i(TAG, "tips map cleared");
    }

    // ---- unread, delete, sync ----

    /** Unique ids of the session's received messages not read yet. */
    private static List<String> unreadIds(String with) {
        MessageManager mm = MessageManager.getInstance();
        return mm.queryForList((c, row) -> c.getString(0),
                "SELECT unique_id FROM im_msg_his WHERE with=? AND dir=? AND readStatus=?",
                new String[]{with, "recv_message", "unread"});
    }

    /** Reads the session here and tells the senders (read receipts); the unread count becomes unread. */
    public void cleanUnreadMsgOnRemoteAndLocalByWith(String with, int unread, String timestamp) {
        AKSessionBean bean = getAKSession(with);
        MessageManager.setReadToServer(unreadIds(with), with, bean == null ? "single" : bean.getChatType());
        updateSessionUnreadCountByWith(with, unread, timestamp);
    }

    public void cleanAllUnreadMsgRemoteAndLocalByWith(ChatHisBean bean, String type) {
        if (bean != null) {
            cleanUnreadMsgOnRemoteAndLocalByWith(bean.getWith(), 0, Long.toString(DateUtils.getRightTime()));
        }
    }

    /**
     * Deletes the session on the server and here; deleteMessages deletes its stored messages too.
     * The host shows a progress dialog meanwhile.
     */
    public void deleteSession(String with, String type, IBaseActivity host, boolean deleteMessages) {
        AKSessionBean bean = getAKSession(with);
        String sessionId = bean == null ? generateSessionID(with) : bean.getSessionId();
        if (host != null) {
            host.showPGDialog(null);
        }
        MessageManager.addHandlerIntoSender(() -> {
            try {
                XMPPConnectionManager.getInstance().sendIQDirectly(new DeleteSessionIQ(sessionId));
            } catch (Exception e) {
                Log.w(TAG, "delete session on server failed:" + e.getMessage());
            }
            sessions.remove(with);
            if (deleteMessages) {
                MessageManager.getInstance().deleteSessionMessage(with);
            }
            EventBus.getDefault().post(new SessionRefreshEvent(type));
            if (host != null) {
                host.dismissPGDialog();
            }
        });
    }

    public void clearAllSessionsExceptAkeyCloud() {
        for (String with : sessions.keySet()) {
            if (!UserManager.getInstance().isUserMebyJID(with)) {
                sessions.remove(with);
            }
        }
        EventBus.getDefault().post(new SessionRefreshEvent(TAG));
    }

    public void clearNoticeSession() {
        sessions.remove("notice_service");
        EventBus.getDefault().post(new SessionRefreshEvent(TAG));
    }

    /** Sessions of groups that were imported again are dropped, to be rebuilt from their messages. */
    public void removeSessionByGroupAndSync(List<Group> groups) {
        for (Group g : groups) {
            sessions.remove(g.getName());
        }
        syncSession(false);
    }

    /** The assistant's session as a list item, or null when it has none. */
    public ChatHisBean getAKAssistantChatBean() {
        for (ChatHisBean b : MessageManager.getInstance().getRecentContactsWithLastMsg()) {
            if (AkeyChatUtils.isAKeyAssistant(b.getWith())) {
                return b;
            }
        }
        return null;
    }

    public List<ChatHisBean> getRecentFeedbackChatHisBean() {
        List<ChatHisBean> list = new ArrayList<>();
        for (AKSessionBean s : feedbackSessions.values()) {
            ChatHisBean b = new ChatHisBean();
            b.setWith(s.getWith());
            b.setChatType(s.getChatType());
            b.setContent(s.getLastMessage());
            b.setUnreadCount(s.getUnread());
            list.add(b);
        }
        return list;
    }

    /** Forwarding and sharing may mark a new session read-only. */
    public boolean isShowOnlyReadIconByPurpose(String purpose) {
        return "select_a_user_transfer".equals(purpose) || "outside_send".equals(purpose)
                || "broadcast".equals(purpose) || "select_a_target_send_card".equals(purpose)
                || "send_card_select_a_target".equals(purpose);
    }

    /** Asks the server for the session of the peer and rebuilds it from the stored messages. */
    public void pullOneSessionFromServerByWith(String with) {
        AKSessionBean bean = getAKSession(with);
        if (bean == null) {
            return;
        }
        try {
            XMPPConnectionManager.getInstance().sendIQDirectly(new GetChatSessionIq(bean.getSessionId()));
        } catch (Exception e) {
            Log.w(TAG, "pull session failed:" + e.getMessage());
        }
        ChatMessage last = getLastMessage(with);
        bean.setLastMessage(rowText(last));
        bean.setUnread(MessageManager.getInstance().queryForList((c, row) -> 1,
                "SELECT _id FROM im_msg_his WHERE with=? AND dir=? AND readStatus=?",
                new String[]{with, "recv_message", "unread"}).size());
        EventBus.getDefault().post(new SessionRefreshEvent(TAG));
    }

    /** Rebuilds the sessions from the stored messages and checks each with the server; 0 done, -1 failed. */
    public int syncSession(boolean isLogin) {
        try {
            for (ChatHisBean b : MessageManager.getInstance().getRecentContactsWithLastMsg()) {
                AKSessionBean bean = obtain(b.getWith(), b.getChatType());
                bean.setLastMessage(b.getContent());
                bean.setUnread(b.getUnreadCount());
                XMPPConnectionManager.getInstance().sendIQDirectly(new GetChatSessionIq(bean.getSessionId()));
            }
        } catch (Exception e) {
            Log.w(TAG, "sync session failed:" + e.getMessage());
            return -1;
        }
        EventBus.getDefault().post(new SessionRefreshEvent(isLogin ? "login" : TAG));
        return 0;
    }

    /** Checks each feedback session with the server; 0 done, -1 failed. */
    public int syncFeedbackSession(boolean notify) {
        try {
            for (AKSessionBean bean : feedbackSessions.values()) {
                XMPPConnectionManager.getInstance().sendIQDirectly(new GetChatSessionIq(bean.getSessionId()));
            }
        } catch (Exception e) {
            Log.w(TAG, "sync feedback session failed:" + e.getMessage());
            return -1;
        }
        if (notify) {
            EventBus.getDefault().post(new SessionRefreshEvent(TAG));
        }
        return 0;
    }

    /**
     * Keeps a feedback session (its unread count cleared or changed); notify tells the session
     * list to refresh.
     */
    public void updateOrInsertFeedBackSessionToDb(AKSessionBean session, boolean notify) {
        if (session == null || session.getWith() == null) {
            return;
        }
        feedbackSessions.put(session.getWith(), session);
        if (notify) {
            EventBusUtils.sendEvent(new SessionChangedEvent(session.getWith()));
        }
    }
}
