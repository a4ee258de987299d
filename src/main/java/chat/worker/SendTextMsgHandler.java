/*
 * Builds one chat message into an XMPP stanza and sends it, handling the base class's execute step
 * for text and control messages. For feedback chats it first posts analytics entries, then sleeps
 * for a configured interval if one is set, and drops the message if it fails the sensitive-content
 * check. It picks the destination JID, fills stanza properties (timing, chat type, quote fields,
 * source device, message kind), encrypts the body unless security is plain, and sends through the
 * shared connection. Outcomes are written into the message status and reported to the supplied
 * callback, and failed stanzas that were already addressed go to the offline queue.
 */
package chat.worker;

import ak.im.callback.MessageSendCallback;

import ak.im.module.ChatMessage;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import im.utils.AkeyChatUtils;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.TimeUtils;

import android.text.TextUtils;

import app.event.MessageRemovedEvent;
import event.ToastEventFactory;

import app.ids.AppContextHolder;
import ids.StringRes;

import java.util.HashMap;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.BareJid;

public class SendTextMsgHandler extends BaseSendMsgHandler {

    private static final String TAG = "SendTextMsgHandler";

    private final ChatMessage chatMessage;

    /**
     * Destination address, chosen in execute by recipient kind and set on the stanza just before
     * sending.
     */
    BareJid toJid;

    private XMPPConnection connection;

    /**
     * Receives the message after each send attempt, always with a null response; the
     * sensitive-content path returns without calling it.
     */
    private final MessageSendCallback sendResultListener;

    public SendTextMsgHandler(ChatMessage chatMessage_, boolean isWaitToReceive,
                              MessageSendCallback sendResultListener_) {
        // A null message gives the base class an empty id instead of throwing here.
        super(isWaitToReceive, chatMessage_ != null ? chatMessage_.getUniqueId() : "");
        this.chatMessage = chatMessage_;
        this.sendResultListener = sendResultListener_;
    }

    @Override
    public void execute() {

        // Feedback analytics is wrapped in a catch-all, so any failure there (for example a
        // missing first message) is printed and sending continues.
        if (this.chatMessage != null && "feedback".equals(this.chatMessage.getChatType())) {
            try {
                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                    put("t", AccountManager.getInstance().canDealFeedback() ? "1" : "0");
                    // Agents handling feedback log the partner's user name; otherwise the own user
                    // name is used.
                    put("id", "feedback_" + (AccountManager.getInstance().canDealFeedback() ?
                            UserManager.getInstance().getUserNameByJid(chatMessage.getWith()) : AccountManager.getInstance().getUsername()));
                    put("fr", AccountManager.getInstance().isLoginByFeedBack() ? "" + AccountManager.getInstance().getCurrentFeedbackCode() : "0");
                }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FEEDBACK.getValue());

                // Only the first reply to each partner is timed: the name is added to the reply
                // list afterwards, so later messages skip this block.
                if (AccountManager.getInstance().canDealFeedback()) {
                    String fromName = UserManager.getInstance().getUserNameByJid(this.chatMessage.getWith());
                    if (!AccountManager.getInstance().getFeedbackMasterReplyList().contains(fromName)) {
                        ChatMessage minSeqMsg = MessageManager.getMinSeqVisibleMessage(this.chatMessage.getWith());
                        long firstTimestamp = Long.parseLong(minSeqMsg.getTimestamp());
                        // Time from the earliest visible message in the conversation until now,
                        // e.g. first at 1000 and now 61000 gives 60000.
                        long timeInterval = TimeUtils.getRightTime() - firstTimestamp;
                        AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                            put("id", "feedback_" + UserManager.getInstance().getUserNameByJid(chatMessage.getWith()));
                            put("tt", "" + timeInterval);
                        }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FEEDBACK_AVG.getValue());
                        AccountManager.getInstance().addToFeedbackMasterReplyList(fromName);
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        Log.i(TAG, "Handler execute:" + chatMessage.getWith());
        // Thread.sleep takes milliseconds, so a value of 500 delays every send by half a second;
        // zero or a negative value skips the wait.
        if (AKCAppConfiguration.INSTANCE.forwardInterval() > 0) {
            try {
                Thread.sleep(AKCAppConfiguration.INSTANCE.forwardInterval());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String to = chatMessage.getWith();

        // Kept in the field because sendStanza below uses this instance, not the local connection
        // read later for the source device.
        connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();

        // Sensitive messages are never sent: the user is told, the stored copy and session preview
        // are updated, and the UI is notified of the removal.
        if (AccountManager.getInstance().checkSensitive(chatMessage)) {
            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(AppContextHolder.get().
                    getString(StringRes.lng_sensitive_text_fobid_send_info)));
            boolean isRemove = MessageManager.getInstance().delMessageByUniqueId(chatMessage.getUniqueId());
            Log.i(TAG, "checkSensitive del msg is " + isRemove);

            SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(chatMessage);
            EventBusUtils.sendEvent(new MessageRemovedEvent(chatMessage));
            return;
        }

        if (AkeyChatUtils.isAKeyAssistant(to)) {
            to = "customerservice." + chatMessage.getWith().split("@")[1];
            toJid = UserManager.getDomainJid(to);
        } else if (!TextUtils.isEmpty(chatMessage.getMimoTalkChatType())) {
            toJid = UserManager.getEntityJid(chatMessage.getWith().split("@")[0] + "@ptn." + chatMessage.getWith().split("@")[1]);
        } else {
            toJid = UserManager.getEntityJid(to);
        }

        waitForConnection();

        Message msg = new Message();
        try {
            // Any security value other than plain, including null, takes the encryption path.
            boolean needEncrypt = !"plain".equals(chatMessage.getSecurity());

            msg.setType(Message.Type.chat);
            MessageManager.addProperty(msg, "message.prop.id", chatMessage.getUniqueId());

            // Without a formatted time, it is derived from the numeric timestamp; a non-numeric
            // timestamp throws and ends in the failure handling.
            String msgTime = chatMessage.getTime();
            if (TextUtils.isEmpty(msgTime)) {
                msgTime = TimeUtils.getDate(Long.parseLong(chatMessage.getTimestamp()));
            }

            if (chatMessage.isNewTransform()) {
                MessageManager.addProperty(msg, "message.prop.sign.type", "bulk_forward");
            }

            MessageManager.addProperty(msg, "message.prop.time", msgTime);
            MessageManager.addProperty(msg, "message.prop.timestamp", chatMessage.getTimestamp());
            MessageManager.addProperty(msg, "message.prop.chattype", chatMessage.getChatType());
            MessageManager.addProperty(msg, "message.prop.destroy", chatMessage.getDestroy());
            MessageManager.addProperty(msg, "message.prop.with", to);

            String refUid = null;
            String refSrc = null;
            String refBody = null;
            byte[] refMsgHead = null;
            String refMsgType = null;

            // Temporary chats carry their owner and the unstable chat manager's currently active
            // session id.
            if ("unstable".equals(chatMessage.getChatType())) {
                MessageManager.addProperty(msg, "message.prop.unstablechatowner", chatMessage.getUnStableChatOwner());
                MessageManager.addProperty(msg, "message.prop.unstable.sessionid",
                        UnstableChatManager.getIntance().getmActiveUnstableChatID());
            }

            // Quote fields are read only for single and feedback chats that have an attachment;
            // other chats never send quote properties.
            if (("single".equals(chatMessage.getChatType()) || "feedback".equals(chatMessage.getChatType())) && chatMessage.getAttachment() != null) {
                refUid = chatMessage.getAttachment().getRefUid();
                refSrc = chatMessage.getAttachment().getRefSrc();
                refBody = chatMessage.getAttachment().getRefBody();
                refMsgHead = chatMessage.getAttachment().getRefMsgHead();
                refMsgType = chatMessage.getAttachment().getRefMsgType();
            }

            String refHeadStr = null;
            if (needEncrypt) {
                // A message to the own JID uses the own user as the encryption partner; otherwise
                // the contact entry is used.
                User chatPartner = UserManager.getInstance().isUserMebyJID(chatMessage.getWith()) ?
                        UserManager.getInstance().getUserMe() :
                        UserManager.getInstance().getUserIncontacters(chatMessage.getWith());

                MessageManager.addProperty(msg, "message.prop.security", chatMessage.getSecurity());
                // Assistant recipients get the text unencrypted even when the message asks for
                // encryption, and the security property says plain.
                if (!AkeyChatUtils.isAKeyAssistant(chatMessage.getWith())) {
                    MessageManager.addProperty(msg, "message.prop.akey",
                            AKeyManager.getInstance().getWorkingAKey().getType());
                    MessageManager.addProperty(msg, "message.prop.encryptVer", 1L);
                    String[] encryptedData = null;
                    try {
                        encryptedData = AKeyManager.getInstance().encryptSingleText(chatPartner, chatMessage.getContent(),
                                refBody, refMsgHead);
                    } catch (Exception e) {
                        AkeyChatUtils.logException(e);
                    }


                    // A thrown or null encryption result ends the send with status error; unlike
                    // the catch below, nothing is queued offline.
                    if (encryptedData == null) {
                        Log.w(TAG, "get illegal encrypted data cancel send");
                        chatMessage.setStatus("error");
                        sendResultListener.onSentResult(chatMessage, null);
                        return;
                    }

                    msg.setBody(encryptedData[0]);
                    // Result layout: index 0 is the body, 1 the encrypted quote body and 2 the
                    // quote head string; shorter arrays leave the quote fields null.
                    refBody = encryptedData.length > 1 ? encryptedData[1] : null;
                    refHeadStr = encryptedData.length > 2 ? encryptedData[2] : null;
                } else {
                    Log.i(TAG, "send to custom ");
                    MessageManager.addProperty(msg, "message.prop.security", "plain");
                    msg.setBody(chatMessage.getContent());
                    refBody = TextUtils.isEmpty(refBody) ? null : refBody;
                    refHeadStr = null;
                }

            } else {

                MessageManager.addProperty(msg, "message.prop.security", "plain");
                msg.setBody(chatMessage.getContent());
                // Empty quote bodies become null so the quote check below fails.
                refBody = TextUtils.isEmpty(refBody) ? null : refBody;
                refHeadStr = null;
            }

            // Quote properties need uid, source and body all non-empty; in the encrypted path the
            // body checked is the encrypted one.
            if (!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc) && !TextUtils.isEmpty(refBody)) {
                MessageManager.addProperty(msg, "message.prop.ref_uid", refUid);
                MessageManager.addProperty(msg, "message.prop.ref_src", refSrc);
                MessageManager.addProperty(msg, "message.prop.ref_body", refBody);
                MessageManager.addProperty(msg, "message.prop.ref_original_msg_type", refMsgType);
            }

            if ("ak_call".equals(chatMessage.getType())) {
                MessageManager.addProperty(msg, "message.prop.call_type", chatMessage.getCallInfo().getCallType());
            }

            // The quote head is added on its own condition, independent of the other quote
            // properties.
            if (!TextUtils.isEmpty(refHeadStr)) {
                MessageManager.addProperty(msg, "message.prop.ref_original_msg_head", refHeadStr);
            }

            AbstractXMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
            if (null != connection && null != connection.getUser()) {
                String sourceDevice = connection.getUser().toString();
                // full jid like "user@domain/resource"
                if (sourceDevice.contains("/")) {
                    // Only the resource part after the slash is sent, naming the sending device.
                    MessageManager.addProperty(msg, "message.prop.source_device", sourceDevice.split("/")[1]);
                }
            }

            // Any type other than text is sent as a control message carrying its real type;
            // ak_call also got its call type above.
            if (!"text".equals(chatMessage.getType())) {
                MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.ctrl");
                MessageManager.addProperty(msg, "message.prop.ctrl.msgtype", chatMessage.getType());
            } else {
                MessageManager.addProperty(msg, "message.prop.im.msgtype", chatMessage.getType());
                MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.chat");
            }

            // The stanza id equals the unique id already placed in message.prop.id, so both carry
            // the same identifier.
            msg.setStanzaId(chatMessage.getUniqueId());

            msg.setTo(toJid);

            this.connection.sendStanza(msg);
            Log.i(TAG, "end mSendMsg the getTime is " + chatMessage.getTime());
        } catch (Exception e) {
            AkeyChatUtils.logException(e);
            Log.w(TAG, "send message failure id is:" + chatMessage.getUniqueId());
            // Failures mark the message as error before the offline queue and the callback see it.
            chatMessage.setStatus("error");
            // Failed stanzas that were fully built are queued as offline messages. A lost
            // connection also triggers a reconnect, whose own failure is only logged.
            if (msg.getTo() != null) {
                // getTo is set just before sending, so only failures from that point or in
                // sendStanza are queued; earlier build errors are not.
                MessageReliabilityManager.getInstance().addOFFLineMessage(msg);
            }

            if (e instanceof SmackException.NotConnectedException) {
                try {
                    XMPPConnectionManager.ConnectionHolder.getInstance().reconnect(false);
                } catch (Exception ee) {
                    AkeyChatUtils.logException(ee);
                }
            }
            sendResultListener.onSentResult(chatMessage, null);
            return;
        }
        // Reaching here only means the stanza was handed to the connection; the status becomes
        // inprogress and the callback still gets a null response.
        chatMessage.setStatus("inprogress");
        sendResultListener.onSentResult(chatMessage, null);

    }

    /**
     * Supplies no key info to the base class; encryption here takes the working key from
     * AKeyManager directly.
     */
    @Override
    protected AKeyManager.AKeyInfo getKeyInfo() {
        return null;
    }
}
