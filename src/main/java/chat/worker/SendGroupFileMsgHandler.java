/*
 * Sends a file message into a group chat over XMPP multi-user chat, after uploading the file
 * unless the message is a forward. execute resolves the group chat for the group found by the
 * constructor, waits for a connection and caches the key. It then either calls onUploadSuccess
 * directly for a forward or hands the file to the base class upload for a known cloud store;
 * onPreUpload fetches a token first for seaweedfs and qiniu. onUploadSuccess runs sendOnTimer on
 * the io scheduler, which calls sendFileMessage to build, encrypt, check and send the stanza, and
 * onSendError or onSendDone close the send. The instance fields and the base class fields
 * attachment, xmppMessage, keyInfo and uniqueId carry state between these steps.
 */
package chat.worker;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupSpeakBean;
import ak.im.module.Server;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.TokenManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.uitls.AKCAppConfiguration;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.StringUtils;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.asim.protobuf.Akeychat;
import com.view.akcencrypt.api.AKCEncryptWrapper;

import io.reactivex.Observable;

import app.event.GroupSendForbiddenEvent;
import app.event.MessageBurnEvent;
import app.event.MessageRemovedEvent;
import event.ToastEventFactory;

import app.ids.AppContextHolder;
import app.StringRes;

import codec.Base64Codec;

import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * 本类表示群组文件类型消息的发送handler
 *
 * */
public class SendGroupFileMsgHandler extends BaseSendMsgHandler {
    private static final String TAG = "SendGroupFileMsgHandler";
    /**
     * Looked up once in the constructor and may be null when no group matches; execute checks it
     * before any other method uses it.
     */
    private final Group group;
    /**
     * Set in execute; a null value ends the send there with an error result.
     */
    private MultiUserChat muc;
    /**
     * True when the message already carries storage data, which execute treats as a forward: the
     * upload is skipped and sendFileMessage does not require the local file to exist.
     */
    private boolean transmit;
    public SendGroupFileMsgHandler(boolean needEnrypt, ChatMessage msg, AbstractSendProgressListener listener, String with) {
        super(needEnrypt,msg,listener);
        GroupManager groupManager = GroupManager.getInstance();
        // The "with" address is first reduced to a simple name, and that name is used for the
        // lookup.
        group = groupManager.getGroupBySimpleName(groupManager.getSimpleNameByGroupname(with));
    }

    /**
     * 发送群文件消息，在文件上传完成后被调用
     *
     * @return 发送成功返回success，否则返回finish
     * @throws Exception 出现的异常。在主流程对应的地方catch异常就处理逻辑
     */
    private String sendFileMessage() throws Exception {
        String uuid = message.getUniqueId();
        // A message destroyed while its upload ran is burned and deleted here, and no send result
        // is reported for it.
        if (MessageManager.isInDestroy(uuid)) {
            EventBusUtils.sendEvent(new MessageBurnEvent(message));
            MessageManager.getInstance().delMessageByUniqueId(uuid);
            Log.w(TAG, "you destroy msg so we burn it and del it in db:" + uuid);
            return "finish";
        }
        // Falls back to the message's own attachment when the base class has not set one; without
        // either there is nothing to send.
        if (this.attachment == null) {
            this.attachment = message.getAttachment();
        }
        Attachment attachment = this.attachment;
        if (null == attachment) {
            Log.i(TAG, "error msg do not continue");
            return "finish";
        }
        // A sensitive file is removed from the database, the session's last message is updated and
        // a removal event is posted; no send result is reported.
        if (AccountManager.getInstance().checkSensitive(message)) {
            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(AppContextHolder.get().getString(StringRes.lng_sensitive_file_fobid_send_info)));
            Log.i(TAG, "checkSensitive del msg is " + MessageManager.getInstance().delMessageByUniqueId(message.getUniqueId()));
            SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(message);
            EventBusUtils.sendEvent(new MessageRemovedEvent(message));
            return "finish";
        }
        // Also stored in the field so that sendOnTimer's catch block can queue the stanza for an
        // offline resend if a later step throws.
        Message xmpp = xmppMessage = new Message();
        MessageManager.addProperty(xmpp, "message.prop.id", uuid);
        MessageManager.addProperty(xmpp, "message.prop.type", "message.prop.type.ctrl");
        MessageManager.addProperty(xmpp, "message.prop.time", message.getTime());
        MessageManager.addProperty(xmpp, "message.prop.timestamp", message.getTimestamp());
        MessageManager.addProperty(xmpp,"message.prop.with",message.getWith());
        MessageManager.addProperty(xmpp, "message.prop.destroy", message.getDestroy());
        MessageManager.addProperty(xmpp, "message.prop.attention", message.getmAttention());
        MessageManager.addProperty(xmpp, "message.prop.chattype", "group");
        if (message.getmBeAtJidsList() != null) {
            MessageManager.addProperty(xmpp, "message.prop.at", message.getmBeAtJidsList().toString());
        }
        if (message.isNewTransform()) {
            MessageManager.addProperty(xmpp, "message.prop.sign.type", "bulk_forward");
        }
        String localResource = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection()
                .getUser().toString();
        // For a full address such as "me@host/phone" this adds "phone", the text after the first
        // slash, as the source device; a bare address adds nothing.
        if (localResource.contains("/")) {
            String resource = localResource.split("/")[1];
            MessageManager.addProperty(xmpp, "message.prop.source_device", resource);
        }
        xmpp.setStanzaId(message.getUniqueId());
        xmpp.setType(Message.Type.groupchat);
        xmpp.setTo(message.getWith());

        markGifType();
        // Any security value other than "plain" takes the encrypted branch below.
        boolean enc = !message.getSecurity().equals("plain");
        String ref_uid = attachment.getRefUid();
        String ref_src = attachment.getRefSrc();
        String ref_body = attachment.getRefBody();
        byte[] ref_msgHead = attachment.getRefMsgHead();
        String ref_original_msg_type = attachment.getRefMsgType();
        AKeyManager.AKeyInfo akInfo;
        String body_ref = null;
        String limitTip = "";
        // An empty limitTip means the role allows this attachment's text length and row count; a
        // non-empty tip later blocks the send.
        if (message.getAttachment() != null) {
            Attachment attch = message.getAttachment();
            limitTip = RoleManager.getInstance().judgeSpeakLimitByRole(attch.getOriginTextLen(), attch.getOriginTextRow());
        }
        if (enc) {
            akInfo = getKeyInfo();
            if(AccountManager.getInstance().isUseNewEncryptFile()){
                // The 32-byte file key is derived only when the attachment has none yet, so a
                // repeated send keeps the key it already has.
                if(TextUtils.isEmpty(attachment.getFileKeyBase64())){
                    attachment.setFileKeyBase64(Base64Codec.encodeBytes(AKCEncryptWrapper.getInstance().NativeHKDF(getKeyInfo().key,32L)));
                }
                attachment.setVerson(1);
            }
            // The read-only flag and version must be set before attachment.dumps runs below,
            // because that dump is the text that gets encrypted.
            boolean is_encrypt_new = canSendMessage(attachment,message);
            MessageManager.addProperty(xmpp, "message.prop.encryptVer", is_encrypt_new? 2L :1L);
            attachment.setReadOnly(is_encrypt_new);
            String[] encData ;
            // With the server's file encryption version at 1 the attachment is encrypted against
            // the group; with any other value it uses the key info cached by getKeyInfo.
            boolean is_new_file = AccountManager.getInstance().getServer().getFile_encrypt_ver()==1;
            Log.i(TAG,"test attachment is "+attachment.toString());
            if (is_new_file) {
                encData = AKeyManager.getInstance().encryptAttachment(group, attachment.dumps(false), ref_body, ref_msgHead, message);
            } else {
                encData = AKeyManager.getInstance().encryptAttachment(akInfo, attachment.dumps(false), ref_body, ref_msgHead, message);
            }
            // A null result is reported at once as an error, and no stanza is sent.
            if (encData == null) {
                message.setStatus("error");
                resultCallback.onSentResult(message,null);
                Log.w(TAG, "encrypted data is null");
                return "finish";
            } else {
                //  {body, ref};
                xmpp.setBody(encData[0]);
                MessageManager.addProperty(xmpp, "message.prop.security", message.getSecurity());
                String akeyType = message.getAKeyType();
                // Messages without a key type are labelled "akey.sw".
                if (TextUtils.isEmpty(akeyType)) {
                    akeyType = "akey.sw";
                }
                MessageManager.addProperty(xmpp, "message.prop.akey", akeyType);
                // When encData has no second element, body_ref stays null, even when the
                // attachment carries a reference body.
                if (encData.length > 1) {
                    body_ref = encData[1];
                }
            }
        } else {
            // Without encryption the body is the plain attachment dump, and a reference body is
            // forwarded as it is.
            MessageManager.addProperty(xmpp, "message.prop.security", "plain");
            xmpp.setBody(attachment.dumps(false));
            if (!TextUtils.isEmpty(ref_body)) {
                body_ref = ref_body;
            }
        }
        // Reference properties are added only when the reference id, source and body are all
        // non-empty.
        if (!TextUtils.isEmpty(ref_uid)
                && !TextUtils.isEmpty(ref_src)
                && !TextUtils.isEmpty(ref_body)) {
            MessageManager.addProperty(xmpp, "message.prop.ref_uid", ref_uid);
            MessageManager.addProperty(xmpp, "message.prop.ref_src", ref_src);
            MessageManager.addProperty(xmpp, "message.prop.ref_body", body_ref);
            MessageManager.addProperty(xmpp, "message.prop.ref_original_msg_type", ref_original_msg_type);
        }
        Log.i(TAG, "send file with attachment: " + xmpp.getBody());
        String msgtype = message.getType();
        MessageManager.addProperty(xmpp, "message.prop.ctrl.msgtype", msgtype);
        // 非转发时本地文件必须存在，且消息仍在库中
        if ((transmit || FileUtil.isFileExist(message.getAttachment().getSrcUri())) &&
                MessageManager.getInstance().getOneMessageByUniqueId(message.getUniqueId()) != null) {
            //黑板校验
            if ("attention".equals(message.getmAttention())) {
                // The blackboard check applies only to messages whose attention value is
                // "attention".
                if (group.isForbiddenBlackBoard()) {
                    if (!group.isOwnerOrManager(UserManager.getInstance().getUserMe().getJID())) {
                        message.setStatus("error");
                        MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()), group.getName(),
                                "group", "recv_message", DateUtils
                                        .getRightTime(), StringUtils.getStrByResId(StringRes.group_no_black_board), true);
                        // Each rejection inserts a local tip into the group and ends the send as
                        // failed, without queueing the stanza for a resend.
                        resultCallback.onSentResult(message, null);
                        return "finish";
                    }
                }
            }

            group.isMemberBanSpeak(AccountManager.getInstance().getUsername());
            // A muted member is blocked even when they are an owner or manager; the group-wide
            // mute below applies only to members who are neither.
            if(group.isMemberBanSpeak(AccountManager.getInstance().getUsername())){
                EventBusUtils.sendEvent(new GroupSendForbiddenEvent());
                message.setStatus("error");
                MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()), group.getName(),
                        "group", "recv_message", DateUtils.getRightTime(), "您已被禁言", true);
                resultCallback.onSentResult(message, null);
                return "finish";

            }else if(!group.isOwnerOrManager(UserManager.getInstance().getUserMe().getJID())){
                // When only the owner may speak, an ordinary member gets a forbidden event and a
                // local tip instead of a send.
                if(group.isOnlyOwnerVoice()){
                    EventBusUtils.sendEvent(new GroupSendForbiddenEvent());
                    message.setStatus("error");
                    MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()), group.getName(),
                            "group", "recv_message", DateUtils.getRightTime(), "该群已被禁言", true);
                    resultCallback.onSentResult(message, null);
                    return "finish";
                }else{
                    Log.i(TAG,"group is no speak,"+group.getName()+"version is "+group.getmVersionCode());
                }
            }else{
                Log.i(TAG,"user is manager,"+group.getName());
            }

            //频率检验
            GroupSpeakBean speakBean = new GroupSpeakBean(group.getName(), message.getUniqueId(), DateUtils.format2ymFormat(message
                    .getTime()));
            // A false result means the frequency check failed; the third argument is true only
            // when no per-message limit tip is pending.
            boolean speak = AccountManager.getInstance().CheckGroupSpeakBeans(speakBean, true, TextUtils.isEmpty(limitTip));
            if (!speak) {
                Log.d("jdoe", DateUtils.format2ymFormat(message.getTime()) + "send time is " + message.getTime());
                String messageLimit;
                String tip;
                // Frequency 1 uses a limit of "10"; frequency 0 uses the role's limit and drops
                // the first two characters of the formatted tip; any other value, for example 2,
                // uses "5" with the full formatted tip.
                if (group.getSpeakFrenquency() == 1) {
                    messageLimit = "10";
                    tip = null;
                } else if (group.getSpeakFrenquency() == 0) {
                    messageLimit = RoleManager.getInstance().getUserMeRole().getRole_send_message_limit();
                    tip = AppContextHolder.get().getString(StringRes.tips_group_speak_limite, messageLimit).substring(2);
                } else {
                    messageLimit = "5";
                    tip = null;
                }
                if (tip == null) {
                    tip = AppContextHolder.get().getString(StringRes.tips_group_speak_limite, messageLimit);
                }
                MessageManager.getInstance().generateOneTipsMessage(
                        StringUtils.getJidByName(group.getOwner()), group.getName(),
                        "group", "recv_message", DateUtils
                                .getRightTime(), tip, true);
                message.setStatus("error");
                resultCallback.onSentResult(message, null);
                return "finish";
            } else if(!TextUtils.isEmpty(limitTip)){
                //单条消息超过限制一样不能发送
                MessageManager.getInstance().generateOneTipsMessage(
                        StringUtils.getJidByName(group.getOwner()), group.getName(),
                        "group", "recv_message", DateUtils
                                .getRightTime(), limitTip, true);
                message.setStatus("error");
                resultCallback.onSentResult(message, null);
                return "finish";
            }
            // The storage data is written to the database before the stanza is sent; an exception
            // from sendMessage reaches the catch block in sendOnTimer.
            buildMessageStorage(xmpp,msgtype,transmit);
            MessageManager.getInstance().updateMsgStorage(message.getUniqueId(),message.getMsgStorage());
            muc.sendMessage(xmpp);
            return "success";
        }
        // Reached when a message that is not a forward has lost its local file, or when the
        // message is no longer in the database.
        message.setStatus("error");
        resultCallback.onSentResult(message,null);
        return "finish";
    }

    /**
     * 定时器触发后发送群文件消息给服务器
     *
     * @param tick Timer
     * @throws Exception 出现的异常
     */
    private void sendOnTimer(Long tick) throws Exception {
        // The tick value from the timer is not used.
        try{
            String result = sendFileMessage();
            Log.i(TAG,"sendXMPPMessage "+ result);
            // The transform-table entry is removed on both the normal and the failing path. Only a
            // "success" result is reported as success.
            MessageManager.getInstance().removeFromTransformTable(uniqueId);
            // Any result other than "success" has already reported its own outcome, or reported
            // none, inside sendFileMessage, so nothing more is reported here.
            if (!"success".equals(result)) {
                return;
            }
        }catch(Exception e) {
            e.printStackTrace();
            Log.w(TAG,"send group file excp");
            // Only a stanza that got as far as having a body is queued for an offline resend; an
            // exception thrown before the body was set queues nothing.
            if (xmppMessage != null && xmppMessage.getBody() != null) {
                MessageReliabilityManager.getInstance().addOFFLineMessage(xmppMessage);
            }
            MessageManager.getInstance().removeFromTransformTable(uniqueId);
            return;
        }
        // Success is reported only after sendFileMessage returns "success".
        message.setStatus("success");
        resultCallback.onSentResult(message,null);
    }

    /**
     * 错误的时候进行处理
     */
    private void onSendError(Throwable throwable) throws Exception{
        // Runs only when sendOnTimer lets a throwable escape its own catch; it ends the send event
        // without reporting a result.
        throwable.printStackTrace();
        Log.d("jdoe", "mSendMsg is " + message.getMsgStorage());
        MessageManager.remindSendEventFinish(message);
        MessageManager.getInstance().removeFromTransformTable(uniqueId);
    }

    /**
     * 发送完毕进行处理
     */
    private void onSendDone() throws Exception{
        // Runs after sendOnTimer completes normally, whatever result it reported, and marks the
        // send event as finished.
        Log.d("jdoe", "mSendMsg is " + message.getMsgStorage());
        MessageManager.remindSendEventFinish(message);
        MessageManager.getInstance().removeFromTransformTable(uniqueId);
    }

    /**
     * 文件上传前的准备
     *
     * @param attType 文件类型
     * @param size    文件大小
     */
    @Override
    protected void onPreUpload(String attType, long size) {
        // Stays -1 when the attachment is missing or its type cannot be read; the token requests
        // below receive that value.
        int part = -1;
        try{
            part = message.getAttachment().getAttType();
        }catch (Exception e){
        }
        Server server = AccountManager.getInstance().getServer();
        // seaweedfs fills tokenResponse; qiniu fills uploadKey, keyed by the group's simple name;
        // aliyun and aws need no token; any other store only logs a warning.
        if("seaweedfs".equals(server.getCloudFS())) {
            tokenResponse = TokenManager.getSingleton().getSeaweedUploadTokenFromServer(attType, size, Akeychat.ChatType.GroupChat, part);
        }else if("qiniu".equals(server.getCloudFS())) {
            uploadKey = TokenManager.getSingleton().getUploadToken(group.getSimpleName(), Akeychat.ChatType.GroupChat, size, part);
        }else if("aliyun".equals(server.getCloudFS()) || "aws".equals(server.getCloudFS())) {
            // 这两种存储在此无需预先获取token
        }else {
            Log.w(TAG, "unknown cloudfs type:" + server.getCloudFS());
        }
    }

    /**
     * 文件上传成功之后，在io线程上发送消息
     */
    @SuppressLint("CheckResult")
    @Override
    protected void onUploadSuccess() {
        // The base class runs first; the zero-delay timer then moves the send onto an io thread,
        // so the upload's calling thread does not block on encryption and the network.
        super.onUploadSuccess();
        // The subscription is not kept, so this send cannot be cancelled once it is scheduled.
        Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io())
            .subscribe(this::sendOnTimer, this::onSendError, this::onSendDone);
    }

    @Override
    public void execute() {
        Log.d(TAG, "Handler execute");
        if (group != null) {
            muc = GroupManager.getInstance().getMUC(group.getName());
        }else{
            Log.w(TAG,"group doesn't exist.");
            muc = null;
        }

        // When a forward interval is configured, the calling thread sleeps that many milliseconds
        // before sending; an interrupt is logged and the send goes on.
        if (AKCAppConfiguration.INSTANCE.forwardInterval() > 0) {//增加转发文件延时
            try {
                Thread.sleep(AKCAppConfiguration.INSTANCE.forwardInterval());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Computed before the group chat check so that the log below shows it on every path.
        transmit = !TextUtils.isEmpty(message.getMsgStorage());
        Log.d(TAG, "is transmit " + transmit);
        // Without a group chat the send ends here: an error is reported, the send event finishes
        // and the transform table entry is removed.
        if (muc == null) {
            Log.w(TAG,"muc is null");
            message.setStatus("error");
            resultCallback.onSentResult(message,null);
            MessageManager.remindSendEventFinish(message);
            MessageManager.getInstance().removeFromTransformTable(uniqueId);
            return;
        }
        Log.i(TAG, "mGroup :" + group.getName());
        Log.i(TAG, "mGroup.isjion :" + group.isJoined());
        //确保与服务器连接
        waitForConnection();
        getKeyInfo();

        attType = 4;
        Server v = AccountManager.getInstance().getServer();
        // A forward goes straight to sending. Any other message is uploaded for the four known
        // stores; with an unknown store or no server the method only logs, and no result is
        // reported.
        if (transmit) {
            onUploadSuccess();
        }else if(v != null){
            if("seaweedfs".equals(v.getCloudFS())||"aliyun".equals(v.getCloudFS())||"aws".equals(v.getCloudFS())||"qiniu".equals(v.getCloudFS())){
                handleAllAttachUpload("groupchat",Akeychat.ChatType.GroupChat,v.getCloudFS());
            }else{
                Log.w(TAG, "unknown cloudfs type:" + v.getCloudFS());
            }
        } else {
            Log.i(TAG, "server is null");
        }
    }

    @Override
    protected AKeyManager.AKeyInfo getKeyInfo(){
        // The key info is built once from the group and the attachment's local path and then
        // reused, including by sendFileMessage.
        if(keyInfo == null) {
            String path = message.getAttachment().getSrcUri();
            keyInfo = AKeyManager.getInstance().getGroupAttachEncryptInfo(group,path);
        }
        return keyInfo;
    }
}
