/*
 * Resends outgoing messages that failed until the server acknowledges them. Each message is stored
 * under the key of its bare recipient, "_" and its stanza id. The first message added starts a
 * single background thread that resends every stored message ten seconds apart while the
 * connection is effective. A message stays stored after any number of sends until
 * cancelReSendMsgById receives that same key.
 */
package chat.worker;

import ak.im.sdk.manager.XMPPConnectionManager;
import im.utils.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * Keeps the messages that could not be sent and sends them again every few seconds while the
 * connection is logged in, until the server's receipt for one cancels it (cancelReSendMsgById with
 * the key peer + "_" + message id).
 */
public class MessageReliabilityManager {
    private static final String TAG = "MessageReliability";
    private static final long RESEND_INTERVAL_SECONDS = 10;
    private static final MessageReliabilityManager INSTANCE = new MessageReliabilityManager();

    /**
     * A concurrent map lets the resend thread iterate while other threads add or cancel; adding a
     * message with the same key replaces the earlier one.
     */
    private final Map<String, Message> pending = new ConcurrentHashMap<>();
    private ScheduledExecutorService resender;

    public static MessageReliabilityManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addOFFLineMessage(Message message) {
        if (message == null) {
            return;
        }
        pending.put(keyOf(message), message);
        // The scheduler is created once, under this method's lock, and runs from then on even when
        // nothing is pending.
        if (resender == null) {
            resender = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "message-resend"));
            resender.scheduleWithFixedDelay(this::resendAll, RESEND_INTERVAL_SECONDS, RESEND_INTERVAL_SECONDS, TimeUnit.SECONDS);
        }
    }

    public void cancelReSendMsgById(String id) {
        pending.remove(id);
    }

    private void resendAll() {
        XMPPConnectionManager manager = XMPPConnectionManager.ConnectionHolder.getInstance();
        if (pending.isEmpty() || !manager.isEffective()) {
            return;
        }
        XMPPConnection connection = manager.getConnection();
        for (Map.Entry<String, Message> entry : pending.entrySet()) {
            try {
                connection.sendStanza(entry.getValue());
            } catch (Exception e) {
                Log.w(TAG, "resend " + entry.getKey() + " failed:" + e.getMessage());
                // The first failed send ends this round; the messages not yet tried wait for the
                // next one.
                return;
            }
        }
    }

    /**
     * For example, a message to "bob@host/phone" with stanza id "abc" gets the key "bob@host_abc";
     * one with no recipient gets "_abc".
     */
    private static String keyOf(Message message) {
        String peer = message.getTo() == null ? "" : message.getTo().asBareJid().toString();
        return peer + "_" + message.getStanzaId();
    }
}
