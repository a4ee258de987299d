/*
 * Sends one file message over XMPP, either after its attachment has been uploaded or at once when
 * the message already has stored upload data. execute resolves the connection, the recipient JID
 * and a protobuf chat type. It then either calls onUploadSuccess directly or passes the upload to
 * handleAllAttachUpload, and onPreUpload fetches the cloud-storage token that upload needs.
 * onUploadSuccess runs handleTimerNext on the io scheduler, and that method calls sendFileMessage
 * to build the stanza, encrypt the attachment unless security is "plain", and send it. The fields
 * set in execute (recipientJid, connection, chatType, transmitted) are read by the later
 * callbacks, so execute must run first.
 */
package chat.worker;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Server;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.TokenManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.StringUtils;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.asim.protobuf.Akeychat;
import com.view.akcencrypt.api.AKCEncryptWrapper;

import codec.Base64Codec;

import io.reactivex.Observable;

import app.event.MessageBurnEvent;
import app.event.MessageRemovedEvent;
import event.ToastEventFactory;

import app.ids.AppContextHolder;
import app.StringRes;

import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.BareJid;

public class SendFileMsgHandler extends BaseSendMsgHandler {

    private static final String TAG = "SendFileMsgHandler";

    /**
     * Set in execute and used as the stanza's to-address just before sending.
     */
    private BareJid recipientJid;
    /**
     * Captured in execute; sendFileMessage sends through it, but reads the local user JID from a
     * fresh ConnectionHolder lookup.
     */
    private org.jivesoftware.smack.XMPPConnection connection;
    /**
     * Mapped from the message chat type in execute and passed to the token requests in
     * onPreUpload.
     */
    private Akeychat.ChatType chatType;
    /**
     * When true, execute marks the message as an error after the chat type is resolved and before
     * waiting for a connection.
     */
    private final boolean forceError;
    /**
     * True when the message already has msg storage; the upload is skipped, and sendFileMessage
     * sends even if the local source path is no longer valid.
     */
    private boolean transmitted;

    public SendFileMsgHandler(boolean waitConn, boolean forceError, ChatMessage cm, AbstractSendProgressListener listener) {
        super(waitConn, cm, listener);
        this.forceError = forceError;
    }

    /**
     * Returns "success" only after the stanza has been handed to the connection; "finish" means
     * the message was dropped or failed and that case was already handled here. Exceptions go up
     * to handleTimerNext.
     */
    private String sendFileMessage() throws Exception {
        String messageID = message.getUniqueId();
        //determine if it is burned out
        if (MessageManager.isInDestroy(messageID)) {
            //locally burned out
            EventBusUtils.sendEvent(new MessageBurnEvent(message));
            //delete the message in the database
            MessageManager.getInstance().delMessageByUniqueId(messageID);
            Log.w(TAG, "you destroy msg so we burn it and del it in db:" + messageID);
            return "finish";
        }

        // The attachment field is used when already set; otherwise it is taken from the message,
        // and with neither the send stops.
        if (attachment == null) {
            attachment = message.getAttachment();
        }
        if (attachment == null) {
            Log.i(TAG, "error msg do not continue");
            return "finish";
        }

        // A sensitive file is deleted, the session's last message is updated, and listeners get a
        // removal event, so nothing reaches the network.
        if (AccountManager.getInstance().checkSensitive(message)) {
            String ss = AppContextHolder.get().getString(StringRes.lng_sensitive_file_fobid_send_info);
            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(ss));
            boolean delMsg = MessageManager.getInstance().delMessageByUniqueId(message.getUniqueId());
            Log.i(TAG, "checkSensitive del msg is " + delMsg);

            SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(message);
            MessageRemovedEvent mre = new MessageRemovedEvent(message);
            EventBusUtils.sendEvent(mre);
            return "finish";
        }

        // The stanza is a chat message carrying a ctrl type; the file body and metadata travel as
        // properties and body.
        xmppMessage = new Message();
        xmppMessage.setType(Message.Type.chat);
        MessageManager.addProperty(xmppMessage, "message.prop.id", messageID);
        MessageManager.addProperty(xmppMessage,
                "message.prop.type", "message.prop.type.ctrl");
        MessageManager.addProperty(xmppMessage, "message.prop.time", message.getTime());
        MessageManager.addProperty(xmppMessage, "message.prop.timestamp", message.getTimestamp());

        String withJid = message.getWith();
        if (AkeyChatUtils.isAKeyAssistant(withJid)) {
            withJid = "customerservice." + withJid.split("@")[1];
        }

        if (message.isNewTransform()) {
            MessageManager.addProperty(xmppMessage,
                    "message.prop.sign.type", "bulk_forward");
        }
        MessageManager.addProperty(xmppMessage, "message.prop.with", withJid);
        MessageManager.addProperty(xmppMessage, "message.prop.destroy", message.getDestroy());
        // The resource part of the full JID names the sending device, e.g. "u@d/phone" gives
        // "phone"; a JID without "/" adds no such property.
        String userJidWithResource = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().getUser().toString();
        if (userJidWithResource.contains("/")) {
            MessageManager.addProperty(xmppMessage, "message.prop.source_device",
                    userJidWithResource.split("/")[1]);
        }
        MessageManager.addProperty(xmppMessage, "message.prop.chattype", message.getChatType());

        markGifType();

        String refUid = attachment.getRefUid();
        String refSrc = attachment.getRefSrc();
        String refBody = attachment.getRefBody();
        String refMsgType = attachment.getRefMsgType();
        byte[] refMsgHead = attachment.getRefMsgHead();

        // Any security value other than "plain", null included, takes the encrypted path.
        boolean needEncrypt = !"plain".equals(message.getSecurity());
        MessageManager.addProperty(xmppMessage, "message.prop.security", message.getSecurity());

        boolean isUnStable = "unstable".equals(message.getChatType());
        // In a read-only session, non-audio messages to an assistant, bot or channel are replaced
        // by a local tips message and removed, and the send ends.
        if (AccountManager.getInstance().isOnlyReadSession() && (AkeyChatUtils.isAKeyAssistant(withJid) || "bot".equals(message.getChatType())
                || "channel".equals(message.getChatType())) && !"audio".equals(message.getType())) {
            MessageManager.getInstance().delMessageByUniqueId(message.getUniqueId());
            MessageManager.getInstance().generateOneTipsMessage(message.getWith(), message.getWith(), message.getChatType(), "recv_message",
                    DateUtils.getRightTime(), AppContextHolder.get().getString(StringRes.send_hint_content1), false);
            SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(message);
            MessageRemovedEvent mre = new MessageRemovedEvent(message);
            EventBusUtils.sendEvent(mre);
            return "finish";
        }

        String encryptedRefBody = null;//encoded reference-message body
        String encryptedOriginMsgBody = null;//encoded original-message head

        if (needEncrypt) {
            String akeyType = message.getAKeyType();
            // An empty akey type falls back to "akey.sw".
            if (TextUtils.isEmpty(akeyType)) {
                akeyType = "akey.sw";
            }
            MessageManager.addProperty(xmppMessage, "message.prop.akey", akeyType);

            // With new file encryption, a 32-byte key is derived once via HKDF from the key info
            // bytes and stored Base64 on the attachment. A key that is already present is kept, so
            // a second pass reuses it.
            if (AccountManager.getInstance().isUseNewEncryptFile()) {
                if (TextUtils.isEmpty(attachment.getFileKeyBase64())) {
                    byte[] newkey = AKCEncryptWrapper.getInstance().NativeHKDF(getKeyInfo().keyBytes, 32L);
                    String contentKey = Base64Codec.encodeBytes(newkey);
                    attachment.setFileKeyBase64(contentKey);
                }
                Log.d("devlog", "new file key is ready");
                attachment.setVerson(1);
            }


            // Read-only is allowed only when canSendMessage agrees and the chat is not unstable;
            // it also selects encryptVer 2, against 1 otherwise.
            boolean canReadOnly = canSendMessage(attachment, message) && !isUnStable;

            MessageManager.addProperty(xmppMessage, "message.prop.encryptVer",
                    canReadOnly ? 2L : 1L);
            attachment.setReadOnly(canReadOnly);
            // The attachment is dumped after setReadOnly so the serialized body carries the flag.
            String fileBody = attachment.dumps(false);
            Log.i(TAG, "before sending size:" + fileBody.length());
            AKeyManager.AKeyInfo encryptKey = getKeyInfo();

            // A server file_encrypt_ver of 1 encrypts against the recipient's user info for
            // withJid; any other value uses the key from getKeyInfo.
            boolean hasServerEnc = AccountManager.getInstance().getServer().getFile_encrypt_ver() == 1;
            String[] encryptedBody;
            if (hasServerEnc) {
                encryptedBody = AKeyManager.getInstance().encryptAttachment(UserManager.getInstance().getUserInfoByJid(withJid), fileBody, refBody, refMsgHead, message);
            } else {
                encryptedBody = AKeyManager.getInstance().encryptAttachment(encryptKey, fileBody, refBody, refMsgHead, message);
            }

            // A null encryption result ends the send with an error status reported through the
            // callback.
            if (encryptedBody == null) {
                message.setStatus("error");
                resultCallback.onSentResult(message, null);
                Log.w(TAG, "encrypted data is null");
                return "finish";
            }
            // Index 0 is the stanza body, index 1 the encrypted reference body and index 2 the
            // encrypted original head; a shorter array leaves the missing ones null.
            xmppMessage.setBody(encryptedBody[0]);
            int len = encryptedBody.length;
            if (len > 1) {
                encryptedRefBody = encryptedBody[1];
            }
            if (len > 2) {
                encryptedOriginMsgBody = encryptedBody[2];
            }
        } else {
            // On the plain path, feedback chats copy the session's read-only flag onto the
            // attachment.
            if ("feedback".equals(message.getChatType())) {
                boolean isOnlyRead = AccountManager.getInstance().isOnlyReadSession();
                attachment.setReadOnly(isOnlyRead);
            }
            xmppMessage.setBody(message.getAttachment().dumps(false));

            // Without encryption the reference body is sent unchanged.
            if (!TextUtils.isEmpty(refBody)) encryptedRefBody = refBody;
        }

        // Reference properties are added only when uid, source and body are all non-empty; the
        // original head is added only if encryption produced one, so the plain path never sends
        // it.
        if (!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc) && !TextUtils.isEmpty(refBody)) {
            MessageManager.addProperty(xmppMessage, "message.prop.ref_uid", refUid);
            MessageManager.addProperty(xmppMessage, "message.prop.ref_src", refSrc);
            MessageManager.addProperty(xmppMessage, "message.prop.ref_body", encryptedRefBody);
            MessageManager.addProperty(xmppMessage, "message.prop.ref_original_msg_type", refMsgType);
            if (!TextUtils.isEmpty(encryptedOriginMsgBody)) {
                MessageManager.addProperty(xmppMessage, "message.prop.ref_original_msg_head", encryptedOriginMsgBody);
            }
        }

        Log.w(TAG, "mSendMsg the getTime is " + message.getTime());
        String ctrlType = message.getType();
        MessageManager.addProperty(xmppMessage, "message.prop.ctrl.msgtype", ctrlType);
        // The stanza id equals the message unique id.
        xmppMessage.setStanzaId(message.getUniqueId());

        // Unstable chats also carry the owner and the currently active unstable session id.
        if (isUnStable) {//if it is un_stable chat set unstable owner
            Log.i(TAG, "is unstable msg");
            MessageManager.addProperty(xmppMessage,
                    "message.prop.unstablechatowner", message.getUnStableChatOwner());
            MessageManager.addProperty(xmppMessage,
                    "message.prop.unstable.sessionid", UnstableChatManager.getIntance().getmActiveUnstableChatID());
        }
        // The stanza is sent only if the source file path is valid or the upload data already
        // exists. Storage is built and persisted before the send.
        if (FileUtil.checkPathValid(message.getAttachment().getSrcUri())
                ||
                transmitted) {
            buildMessageStorage(xmppMessage, ctrlType, transmitted);
            MessageManager.getInstance().updateMsgStorage(message.getUniqueId(), message.getMsgStorage());
            xmppMessage.setTo(recipientJid);
            connection.sendStanza(xmppMessage);
            return "success";
        } else {

            // A missing source file triggers a toast and an error status instead of a send.
            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(StringRes.media_file_does_not)));
            message.setStatus("error");
            resultCallback.onSentResult(message, null);
            return "finish";
        }

    }

    /**
     * Runs on an io thread once the timer fires. On an exception, a stanza that already has a
     * recipient (setTo runs just before sendStanza) goes to MessageReliabilityManager as an
     * offline message; a failure during encryption leaves getTo null and queues nothing. Only
     * "success" moves the status to "inprogress" and notifies the callback.
     */
    private void handleTimerNext(Long aLong) throws Exception {
        String result;
        try {

            result = sendFileMessage();
            Log.i(TAG, "sendXMPPMessage " + result);
            MessageManager.getInstance().removeFromTransformTable(uniqueId);


        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "send file msg error");
            if (xmppMessage != null && xmppMessage.getTo() != null) {
                MessageReliabilityManager.getInstance().addOFFLineMessage(xmppMessage);
            }
            MessageManager.getInstance().removeFromTransformTable(uniqueId);


            return;
        }
        if (!"success".equals(result)) {
            return;
        }
        message.setStatus("inprogress");
        resultCallback.onSentResult(message, null);
    }


    /**
     * Reached only for throwables that are not Exceptions, because handleTimerNext catches those
     * itself; it ends the send event and clears the transform-table entry.
     */
    private void handleSendError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
        Log.d("devlog", "mSendMsg is " + message.getMsgStorage());
        MessageManager.remindSendEventFinish(message);
        MessageManager.getInstance().removeFromTransformTable(uniqueId);
    }

    /**
     * Called after the single timer emission has been handled; it ends the send event and clears
     * the transform-table entry again.
     */
    private void handleSendComplete() throws Exception {
        Log.d("devlog", "mSendMsg is " + message.getMsgStorage());
        MessageManager.remindSendEventFinish(message);
        MessageManager.getInstance().removeFromTransformTable(uniqueId);
    }


    /**
     * Prepares the upload credential for the configured cloud FS. seaweedfs stores a token
     * response, qiniu stores an upload key built from the peer's local part, and aliyun and aws
     * need none. attType stays -1 when the message has no attachment.
     */
    @Override
    protected void onPreUpload(String token, long fi) {
        String withJid = message.getWith();
        String name = withJid.split("@")[0];
        Log.i(TAG, "init token " + token + "," + name);
        int attType = -1;
        Attachment att = message.getAttachment();
        if (att != null) {
            attType = att.getAttType();
        }
        if ("seaweedfs".equals(AccountManager.getInstance().getServer().getCloudFS())) {
            tokenResponse = (TokenManager.getSingleton().getSeaweedUploadTokenFromServer(token, fi, chatType, attType));
        } else if ("qiniu".equals(AccountManager.getInstance().getServer().getCloudFS())) {
            uploadKey = TokenManager.getSingleton().getUploadToken(name, chatType, fi, attType);
        } else if ("aliyun".equals(AccountManager.getInstance().getServer().getCloudFS())
                ||
                "aws".equals(AccountManager.getInstance().getServer().getCloudFS())) {
            // nothing to prepare for aliyun or aws
        } else {
            Log.w(TAG, "unknown cloudfs type:" + AccountManager.getInstance().getServer().getCloudFS());
        }
    }


    @SuppressLint("CheckResult")
    @Override
    protected void onUploadSuccess() {
        // A zero-delay timer on the io scheduler moves the send off the caller's thread; it emits
        // once and then completes, so handleTimerNext runs once followed by handleSendComplete.
        Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe(this::handleTimerNext,
                        this::handleSendError,
                        this::handleSendComplete);
    }

    /**
     * For the local user, returns the user me. Otherwise it looks up the local part qualified by
     * the server id mapped from the domain, e.g. "alice@d" with server id "s1" looks up
     * "alice#s1". It falls back to "alice" when there is no domain or server id, or the name comes
     * back empty.
     */
    protected User getRecipientUser() {
        String info = message.getWith();
        User user;
        if (UserManager.getInstance().isUserMebyJID(info)) {
            user = UserManager.getInstance().getUserMe();

        } else {
            String[] jidInfo = message.getWith().split("@");
            String name = "";
            //如果包含domain，则替换服务器ID
            if (jidInfo.length > 1) {
                String serverID = AccountManager.getInstance().getServerIdByDomain(jidInfo[1]);
                if (serverID != null) {
                    name = UserManager.getInstance().getUserNameByJid(jidInfo[0] + "#" + serverID);
                }
            }

            if (TextUtils.isEmpty(name)) {
                name = jidInfo[0];
            }
            user = UserManager.getInstance().getUserInfoByName(name);
        }
        return user;
    }

    /**
     * Order matters: fields are resolved first, then the optional pause, chat-type mapping, the
     * forceError check, the connection wait and session classification, and only then the upload
     * or a direct send.
     */
    @Override
    public void execute() {

        // Feedback chats log analytics; any exception there is printed and swallowed so sending
        // still goes on.
        if (message != null && "feedback".equals(message.getChatType())) {
            try {
                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                    {
                        put("t", AccountManager.getInstance().canDealFeedback() ? "1" : "0");
                        put("id", "feedback_" + (AccountManager.getInstance().canDealFeedback() ? UserManager.getInstance().getUserNameByJid(message.getWith()) : AccountManager.getInstance().getUsername()));
                        put("fr", AccountManager.getInstance().isLoginByFeedBack() ? (AccountManager.getInstance().getCurrentFeedbackCode() + "") : "0");
                    }
                }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FEEDBACK.getValue());

                if (AccountManager.getInstance().canDealFeedback()) {
                    String userName = UserManager.getInstance().getUserNameByJid(message.getWith());
                    // users already in the master reply list are left out of the average reply tracking
                    if (!AccountManager.getInstance().getFeedbackMasterReplyList().contains(userName)) {
                        // Elapsed time since the earliest visible message, e.g. cur 10000 and old
                        // 4000 give tt 6000. The user is then added to the master reply list, so
                        // later sends skip this block.
                        long oldTimeStamp = Long.parseLong(MessageManager.getMinSeqVisibleMessage(message.getWith()).getTimestamp());
                        final long cur = DateUtils.getRightTime();
                        final long tt = (cur - oldTimeStamp);
                        AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                            {

                                put("id", "feedback_" + UserManager.getInstance().getUserNameByJid(message.getWith()));
                                put("tt", tt + "");
                            }
                        }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FEEDBACK_AVG.getValue());
                        AccountManager.getInstance().addToFeedbackMasterReplyList(userName);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "Handler execute");
        // Non-empty msg storage means the file was already uploaded, which lets this send skip the
        // upload.
        transmitted = !TextUtils.isEmpty(message.getMsgStorage());
        Log.d(TAG, message.getMsgStorage() + "is transmit " + transmitted);

        String withJid = message.getWith();
        connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        // Assistant peers resolve to a domain JID; the null-connection check runs only in the
        // other branch.
        if (AkeyChatUtils.isAKeyAssistant(withJid)) {
            recipientJid = UserManager.getDomainJid("customerservice." + message.getWith().split("@")[1]);
        } else {
            recipientJid = UserManager.getEntityJid(withJid);
            if (connection == null) {
                message.setStatus("error");
                resultCallback.onSentResult(message, null);
                Log.w(TAG, "chat is null");
                MessageManager.remindSendEventFinish(message);
                MessageManager.getInstance().removeFromTransformTable(uniqueId);
                return;
            }
        }
        AKCAppConfiguration config = AKCAppConfiguration.INSTANCE;

        // A positive forward interval blocks the current thread before sending.
        long sendInterval = config.forwardInterval();
        if (sendInterval > 0) {
            try {
                Thread.sleep(sendInterval);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Defaults used when no later branch overrides them; channel chats keep "channel".
        String sessionType = "channel";
        int sessionKind = 0;
        // Only channel, bot and feedback have their own chat types; everything else, single and
        // unstable included, maps to SingleChat.
        if ("channel".equals(message.getChatType())) {
            chatType = Akeychat.ChatType.ChannelChat;
        } else if ("bot".equals(message.getChatType())) {
            chatType = Akeychat.ChatType.BotChat;
        } else if ("feedback".equals(message.getChatType())) {
            chatType = Akeychat.ChatType.FeedbackChat;
        } else {
            chatType = Akeychat.ChatType.SingleChat;
        }

        if (forceError) {
            message.setStatus("error");
            resultCallback.onSentResult(message, null);
            Log.w(TAG, "is error");
            MessageManager.remindSendEventFinish(message);
            MessageManager.getInstance().removeFromTransformTable(uniqueId);
            return;
        }

        waitForConnection();
        Server localServer = AccountManager.getInstance().getServer();
        // Self-chat gives kind 1 "miyun"; feedback, single and unstable give 2 "chat"; channel
        // gives 3; bot gives 5 "bot". Any other chat type is reported as an error and ends the
        // send.
        if (UserManager.getInstance().isUserMebyJID(message.getWith())) {
            sessionKind = 1;
            sessionType = "miyun";
        } else if ("feedback".equals(message.getChatType())
                ||
                "single".equals(message.getChatType())
                ||
                "unstable".equals(message.getChatType())) {
            sessionKind = 2;
            sessionType = "chat";
        } else if ("channel".equals(message.getChatType())) {
            sessionKind = 3;
        } else if ("bot".equals(message.getChatType())) {
            sessionKind = 5;
            sessionType = "bot";
        } else {
            Log.w(TAG, "illegal session");
            sendErrorStatus();
            MessageManager.remindSendEventFinish(message, null);
            MessageManager.getInstance().removeFromTransformTable(uniqueId);
            return;
        }

        // Already-stored attachments go straight to the send path without an upload.
        if (transmitted) {
            onUploadSuccess();
        } else {
            // Only the four listed cloud FS values start an upload; other values and a null server
            // are only logged.
            if (localServer != null) {
                if ("seaweedfs".equals(localServer.getCloudFS())
                        ||
                        "aliyun".equals(localServer.getCloudFS())
                        ||
                        "aws".equals(localServer.getCloudFS())
                        ||
                        "qiniu".equals(localServer.getCloudFS())) {
                    handleAllAttachUpload(sessionType, chatType, localServer.getCloudFS());

                } else {
                    Log.w(TAG, "unknown cloudfs type:" + localServer.getCloudFS());
                }
            } else {
                Log.i(TAG, "server is null");
            }
        }
    }

    /**
     * Lazily computes the attachment key from the recipient user and the source path on the first
     * call, and returns the cached value afterwards.
     */
    @Override
    protected AKeyManager.AKeyInfo getKeyInfo() {
        if (keyInfo == null) {
            String filPath = message.getAttachment().getSrcUri();
            keyInfo = AKeyManager.getInstance().getSingleAttachEncryptInfo(getRecipientUser(), filPath);
        }
        return keyInfo;
    }

}
