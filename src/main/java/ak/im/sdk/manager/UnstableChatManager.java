package ak.im.sdk.manager;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.impl.JidCreate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import aidl.ConnectionService;
import ak.im.callback.UnstableChatCtrlHandler;
import ak.im.module.ChatMessage;
import ak.im.module.User;
import ak.im.ui.activity.NewUnStableChatActivity;
import im.utils.Log;

/**
 * The unstable (burn-after-the-session) chat: at most one runs at a time, with one peer. Its
 * messages live in memory only and are gone when it ends. The peers agree on it with control
 * messages (invite, ring, accept, busy, cancel, destroy, heartbeat) that carry the chat's id as
 * their body.
 */
public class UnstableChatManager {
    private static final String TAG = "UnstableChatManager";

    /** An invite not answered within this time counts as timed out. */
    private static final long INVITE_TIMEOUT_MS = 60 * 1000L;
    /** The ring stops when nobody answered within this time. */
    private static final long RING_TIMEOUT_MS = 60 * 1000L;

    private String mActiveUnstableChatID;
    private String mActiveUnstableChatJID;
    private final Map<String, ChatMessage> messages = new LinkedHashMap<>();
    private final ConcurrentHashMap<String, Long> recvTimes = new ConcurrentHashMap<>();

    private boolean isOver;
    private boolean accepted;
    private boolean recvHeart;
    private int recvHeartCount;
    private long mInviteTime;
    private long recvRingTime;
    private long mLastActiveMsgTime;
    private String mRecvConfigTime;
    private String mSendConfigTime;
    private String mRecvSetTime;
    private String mSendSetTime;
    private String mCurrSetTime;
    private int timer_set;
    private int current_select;
    private MediaPlayer ringPlayer;
    private Timer ringTimer;

    private static class Holder {
        static final UnstableChatManager INSTANCE = new UnstableChatManager();
    }

    public static UnstableChatManager getIntance() {
        return Holder.INSTANCE;
    }

    private UnstableChatManager() {
    }

    // ---- the running chat ----

    public String getmActiveUnstableChatID() {
        return mActiveUnstableChatID;
    }

    public void setmActiveUnstableChatID(String id) {
        mActiveUnstableChatID = id;
    }

    public String getmActiveUnstableChatJID() {
        return mActiveUnstableChatJID;
    }

    public void setmActiveUnstableChatJID(String jid) {
        mActiveUnstableChatJID = jid;
    }

    /** Whether a chat runs between me and peer. */
    public boolean hasActiveUnstableChat(String me, String peer) {
        return mActiveUnstableChatID != null && peer != null && peer.equals(mActiveUnstableChatJID);
    }

    /** The peer of the running chat when it is with jid, else null. */
    public String getUnstableChatOwner(String me, String jid) {
        return hasActiveUnstableChat(me, jid) ? mActiveUnstableChatJID : null;
    }

    /**
     * Invites user to a new chat: a new id, the invite sent as a control message, and the screen
     * of the chat opened.
     */
    public void createUnstableChat(User user, Activity activity, ConnectionService service) {
        String me = UserManager.getInstance().getUserMe().getJID();
        mActiveUnstableChatID = UUID.randomUUID().toString();
        mActiveUnstableChatJID = user.getJID();
        accepted = false;
        isOver = false;
        mInviteTime = System.currentTimeMillis();
        Message invite = getUnStableChatCtrlMessage(mActiveUnstableChatID, user.getJID(), me, "launch_unstablechat_in");
        if (invite != null) {
            MessageManager.addHandlerIntoSender(new UnstableChatCtrlHandler(invite));
        }
        // the inviter's private chat opens, as the invitee's does when it accepts
        Intent chat = new Intent(activity, NewUnStableChatActivity.class);
        chat.putExtra("message.prop.chattype", "unstable");
        chat.putExtra("unstable.key", getUnstableChatOwner(me, user.getJID()));
        chat.putExtra("aim_user", user.getJID());
        activity.startActivity(chat);
    }

    /**
     * A control message from me to peer: body is the chat's id (or the value the type carries),
     * type one of launch_unstablechat_in/_ring/_accept/_busy/_cancle, unstablechat_heart, ...
     */
    public Message getUnStableChatCtrlMessage(String body, String to, String from, String type) {
        try {
            Message message = new Message(JidCreate.from(to), Message.Type.chat);
            message.setFrom(JidCreate.from(from));
            message.setBody(body);
            message.setStanzaId(UUID.randomUUID().toString());
            MessageManager.addProperty(message, "message.prop.type", "message.prop.type.sys");
            MessageManager.addProperty(message, "message.prop.sys.msgtype", type);
            MessageManager.addProperty(message, "message.prop.timestamp", System.currentTimeMillis());
            return message;
        } catch (Exception e) {
            Log.w(TAG, "bad address for " + type + ":" + e.getMessage());
            return null;
        }
    }

    /** Ends the chat id with peer: the peer is told, and its messages are dropped here. */
    public void destroyUnstableChat(String me, String peer, String id) {
        Message cancel = getUnStableChatCtrlMessage(id, peer, me, "launch_unstablechat_cancle");
        if (cancel != null) {
            MessageManager.addHandlerIntoSender(new UnstableChatCtrlHandler(cancel));
        }
        if (id != null && id.equals(mActiveUnstableChatID)) {
            mActiveUnstableChatID = null;
            mActiveUnstableChatJID = null;
        }
        deleteAllUnstableMessage();
    }

    /** Tells peer the burn time I set (setmSendSetTime) and when I set it. */
    public void sendUnstableChatConfig(String me, String peer, String id) {
        Message config = getUnStableChatCtrlMessage(id, peer, me, "launch_unstablechat_config");
        if (config != null) {
            MessageManager.addProperty(config, "message.unstable.destroytime", mSendSetTime);
            MessageManager.addProperty(config, "message.prop.time", mSendConfigTime);
            MessageManager.addHandlerIntoSender(new UnstableChatCtrlHandler(config));
        }
    }

    /** Whether the answer for the invite id came too late (or is for another invite). */
    public boolean isInviteResponseOutTime(String id) {
        if (id == null || !id.equals(mActiveUnstableChatID)) {
            return true;
        }
        return System.currentTimeMillis() - mInviteTime > INVITE_TIMEOUT_MS;
    }

    /** An invite that came by push while the app was closed: it becomes the running one. */
    public void handleUnstablePushMessage(JSONObject obj) {
        if (obj == null) {
            return;
        }
        String id = obj.getString("unstable_chat_id");
        String from = obj.getString("sender");
        if (id != null && from != null && mActiveUnstableChatID == null) {
            mActiveUnstableChatID = id;
            mActiveUnstableChatJID = from;
            mInviteTime = System.currentTimeMillis();
        }
    }

    /** Plays until answered, at most RING_TIMEOUT_MS. */
    public synchronized void startmCheckTime(MediaPlayer player) {
        stopRing();
        ringPlayer = player;
        ringTimer = new Timer("unstable-ring");
        ringTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopRing();
            }
        }, RING_TIMEOUT_MS);
    }

    public synchronized void stopRing() {
        if (ringTimer != null) {
            ringTimer.cancel();
            ringTimer = null;
        }
        if (ringPlayer != null) {
            try {
                if (ringPlayer.isPlaying()) {
                    ringPlayer.stop();
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "ring already released");
            }
            ringPlayer = null;
        }
    }

    // ---- its messages (memory only) ----

    /** The messages of the unstable chat, in the order they came. */
    public synchronized List<ChatMessage> getUnstableMessages() {
        return new ArrayList<>(messages.values());
    }

    public synchronized long saveUnstableMessage(ChatMessage message) {
        messages.put(message.getUniqueId(), message);
        return messages.size();
    }

    public synchronized ChatMessage getUnstableMessageByUniqueID(String uniqueId) {
        return messages.get(uniqueId);
    }

    public synchronized void updateUnStableIMMessage(ChatMessage message) {
        if (messages.containsKey(message.getUniqueId())) {
            messages.put(message.getUniqueId(), message);
        }
    }

    public synchronized void updateFileMsgStatus(String uniqueId, String status) {
        ChatMessage message = messages.get(uniqueId);
        if (message != null) {
            message.setStatus(status);
        }
    }

    /** Sets the read status of the kept message and hands it back (null when none is kept). */
    public synchronized ChatMessage updateReadStatusByUniqueID(String uniqueId, String readStatus) {
        ChatMessage message = messages.get(uniqueId);
        if (message != null) {
            message.setReadStatus(readStatus);
        }
        return message;
    }

    public synchronized String getReadStatusByUniqueID(String uniqueId) {
        ChatMessage message = messages.get(uniqueId);
        return message == null ? null : message.getReadStatus();
    }

    public synchronized int getUnStableMsgCountByWithAndReadStatus(String readStatus) {
        int count = 0;
        for (ChatMessage message : messages.values()) {
            if (readStatus.equals(message.getReadStatus())) {
                count++;
            }
        }
        return count;
    }

    public int getUnreadCount() {
        return getUnStableMsgCountByWithAndReadStatus("unread");
    }

    public synchronized void deleteAllUnstableMessage() {
        messages.clear();
        recvTimes.clear();
    }

    /** When each received message arrived, by unique id (for its burn timer). */
    public Map<String, Long> getRecvTimes() {
        return recvTimes;
    }

    // ---- state the screen and the listener share ----

    public void setIsOver(boolean over) {
        isOver = over;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public void setRecvHeart(boolean recvHeart) {
        this.recvHeart = recvHeart;
    }

    public void setRecvHeartCount(int count) {
        recvHeartCount = count;
    }

    public void setmInviteTime(long time) {
        mInviteTime = time;
    }

    public void setRecvRingTime(long time) {
        recvRingTime = time;
    }

    public long getmLastActiveMsgTime() {
        return mLastActiveMsgTime;
    }

    public void setmLastActiveMsgTime(long time) {
        mLastActiveMsgTime = time;
    }

    public String getmRecvConfigTime() {
        return mRecvConfigTime;
    }

    public void setmRecvConfigTime(String time) {
        mRecvConfigTime = time;
    }

    public String getmSendConfigTime() {
        return mSendConfigTime;
    }

    public String getmRecvSetTime() {
        return mRecvSetTime;
    }

    public void setmRecvSetTime(String time) {
        mRecvSetTime = time;
        mCurrSetTime = time;
    }

    /** The burn time I set; its setting time is when I set it. */
    public void setmSendSetTime(String time) {
        mSendSetTime = time;
        mCurrSetTime = time;
        mSendConfigTime = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS ZZZ", java.util.Locale.US)
                .format(new java.util.Date());
    }

    public String getmCurrSetTime() {
        return mCurrSetTime;
    }

    public void setTimer_set(int timerSet) {
        timer_set = timerSet;
    }

    public int getCurrent_select() {
        return current_select;
    }

    public void setCurrent_select(int select) {
        current_select = select;
    }
}
