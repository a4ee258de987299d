package ak.im.sdk.manager;

import ak.im.module.ChatMessage;
import ak.im.module.CtrlMessage;
import ak.im.module.GroupSpeakBean;
import ak.im.module.NotifyLogUploadResultBean;
import ak.im.module.ReceiveReceiptMessage;
import im.utils.FileUtil;
import im.utils.HttpURLTools;
import im.utils.Log;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import ak.view.AKeyDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import callback.AccountInfo2;
import ak.im.callback.Action;
import callback.AttachmentAction;
import callback.BulkDestroyAction;
import callback.MessageHandler;
import callback.RoomDestroyAction;
import callback.TipsAction;

import event.GroupReadEvent;
import app.event.MessageBurnEvent;
import event.MessageUpdateEvent;
import app.event.SequencedIdEvent;
import app.event.TagTypePair;

import app.xmpp.iq.ServerReceiptExtension;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import gd.b_2;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.json.JSONException;
import org.json.JSONTokener;

import retrofit2.Retrofit;

import network.LogUploadApi;
import network.RetryInterceptor;

import observer.RxObserver;

/**
 * Registers the stanza listeners on the XMPP connection, each with its own filter. Most handlers
 * queue their work through MessageManager instead of doing it on the listener thread.
 */
public class MessageListenerManger {
    private static final String TAG = "MessageListenerManger";

    private StanzaListener chatMessageListener;
    private StanzaListener ctrlMessageListener;
    private StanzaListener deliveryReceiptListener2;
    private StanzaListener mucReceiptListener;
    private StanzaListener groupMessageListener;
    private StanzaListener groupNoticeListener;
    private StanzaListener mCCallListener;
    private StanzaListener groupInviteListener;
    private StanzaListener cleanUnreadListener;
    private StanzaFilter stanzaFilter;
    private Context context;

    private static void refreshTranslateAttentionMessage(String uniqueId, boolean isSetAttention){
        MessageManager.getInstance().translateGeneralMsgAttention(uniqueId,isSetAttention);
        ChatMessage msg = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
        if(msg!=null) {
            // The attention flag is already changed in storage at this point. A hidden message
            // only skips the unread count and the UI event.
            if("hide".equals(msg.getStatus())) {
                Log.w(TAG,"this message had delete,so don't update ui");
                return;
            }
            // The unread count grows only when attention is being set, never when it is cleared.
            if(isSetAttention)
                SessionManager.getInstance().updateSessionUnreadCountByDefaultAddCome(msg, "translate_atten_msg");
            EventBus.getDefault().post(new MessageUpdateEvent(msg, false, false));
        }
    }


    /**
     * There are three outcomes. On success, the saved command is cleared, the file deleted and a
     * notice sent with the URL. On a failed upload with a file, the command is saved for a retry
     * and the file deleted, and no notice is sent. With no file at all, a "log lost" notice is
     * sent.
     */
    private void handleLogUploadResult(String collectId, String startTime, String endTime, boolean uploadSuccess, String logPathOrNull, String logUrl){
        Map<String,String> params = new HashMap<>();
        if(uploadSuccess){
            Log.i(TAG,"upload ok resUrl success :"+logUrl);
            AppConfigManager.getInstance().saveCollect_log(null);
            FileUtil.deleteFile(logPathOrNull);
            params.put("collect_id",collectId);
            params.put("status","success");
            params.put("logurl",logUrl);
        }else if(logPathOrNull!=null){
            Log.i(TAG,"upload log to qi niu failed");
            saveCollectLog(collectId,startTime,endTime);
            FileUtil.deleteFile(logPathOrNull);
            return;
        }else {
            Log.i(TAG,"no log to upload");
            params.put("collect_id",collectId);
            params.put("status","log lost");
        }
        sendLogUploadNotice(params);
    }

    /**
     * 注册群消息监听
     */
    private void registerGroupMessageListener() {
        // requireNonNull throws NullPointerException if no connection exists yet. The same holds
        // for every register method below.
        StanzaFilter filter = stanza -> hasLicenseConfigProperty(stanza);
        AbstractXMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        Objects.requireNonNull(connection);
        connection.addSyncStanzaListener(groupMessageListener, filter);
    }


    /**
     * 保存群消息
     */
    private static void saveGroupMessage(String sender, String with, ChatMessage chatMessage) {
        // A unique id already in the table means a duplicate delivery. Only the first copy is
        // saved, announced to NoticeManager and posted to the UI.
        if (MessageManager.getInstance().getMessageNumberByUniqueId(chatMessage.getUniqueId()) == 0) {
            long insertID = MessageManager.getInstance().saveIMMessage(chatMessage);
            // The row id returned by the insert is written back as a string so later updates can
            // find the row.
            chatMessage.setId(insertID + "");// record table id
            NoticeManager.getInstance().dispatchGroupMsg(sender, with, false);
            EventBus.getDefault().post(new MessageUpdateEvent(chatMessage, true, false));
        }
    }

    /**
     * 发送日志采集通知
     */
    private void sendLogUploadNotice(Map<String, String> params) {
        String url = "https://" + AppConfigManager.getInstance().getServer().getAppSrvHost() + ":" + AppConfigManager.getInstance().getServer().getAppSrvPort() + "/";
        OkHttpClient.Builder okHttpBuilder =  HttpURLTools.getOkHttpClientBuilder(url, AppConfigManager.getInstance().getAccessToken(), false);
        // Network-level retries are left to RetryInterceptor(3). The return-code handling below is
        // a separate retry.
        okHttpBuilder.addInterceptor(new RetryInterceptor(3));
        OkHttpClient okHttpClient = okHttpBuilder.build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(okHttpClient)
                .addCallAdapterFactory(mf.g_2.create())
                .addConverterFactory(nf.a_2.create())
                .build();
        LogUploadApi logUploadApi = retrofit.create(LogUploadApi.class);
        logUploadApi.notifyResult(params)
                .subscribeOn(b_2.io())
                .subscribe(new RxObserver<NotifyLogUploadResultBean>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(NotifyLogUploadResultBean notifyLogUploadResultBean) {
                        // A non-zero return code stores the notice so it can be resent later.
                        // While the connection is not effective, it waits 3000 ms and calls itself
                        // again. A zero code clears the stored notice.
                        if(notifyLogUploadResultBean.returnCode!=0){
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("collect_id",params.get("collect_id"));
                            jsonObject.put("status",params.get("status"));
                            jsonObject.put("logurl", params.get("logurl"));
                            AppConfigManager.getInstance().saveReSendCollectLogNotice(jsonObject.toJSONString());
                            if (!XMPPConnectionManager.ConnectionHolder.getInstance().isEffective()) {
                                try {
                                    Log.i(TAG, "notify log upload , connection retry");
                                    // The 3000 ms sleep blocks the subscriber's thread before the
                                    // next attempt.
                                    Thread.sleep(3000L);
                                    sendLogUploadNotice(params);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Log.i(TAG, "notify log upload, disconnection break");
                            }
                        }else{
                            AppConfigManager.getInstance().saveReSendCollectLogNotice(null);
                        }

                    }
                });
    }

    /**
     * 初始化需要用到的stanza监听器
     */
    private void initListeners() {
        registerListenerL();
        addNodeChangedListener();
        registerListenerH();
        registerListenerK();
        addComplaintReadListener();
        addNodeSwitchListener();
        registerDeliveryReceiptListener();
        registerCtrlMessageListener();
        registerNewSubscribeListener();
        addPrivateInfoListener();
        registerMucListeners();
        registerListenerJ();
        registerGroupMessageListener();
        registerListenerM();
        registerSubscribeListener();
        registerListenerF();
        addGroupListener();
        registerListenerG();
        registerListenerI();
        addMcuChangedListener();
        registerChatMessageListener();
        registerPrivateMessageListener();
        registerMucReceiptListener();
        registerCleanUnreadListener();
    }

    /**
     * 处理群消息的stanza的包.
     */
    private void handleGroupMessage(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        MessageHandler handler;
        Action action = null;
        Message packet = ((Message) stanza);
        String stanzaId = packet.getStanzaId();
        String idFromExtension = MessageManager.getStringProperty(packet, "message.prop.id");
        Log.d(TAG, "group packet: " + stanza + "with :" + MessageManager.getStringProperty(packet, "message.prop.with")
                + "from ：" + packet.getFrom());
        Log.d(TAG, "message type: " + MessageManager.getStringProperty(packet, "message.prop.type") + "type 2 :"
                + MessageManager.getStringProperty(packet, "message.prop.ctrl.msgtype"));
        Log.i(TAG,"get one group message,id:"+idFromExtension+",msg-id:"+stanzaId);
        /************************************* 群消息处理*******************************************/
        String withJid = MessageManager.getStringProperty(packet, "message.prop.with");
        // Group packets without a with property are dropped before any other check.
        if (withJid == null) {
            Log.w(TAG, "with is null return");
            return;
        }
        String me = AppConfigManager.getInstance().getUsername();
        // withName is the part before "@", for example "g1@host" gives "g1". It is used for the
        // group existence check.
        String withName = withJid.split("@")[0];
        // Only stanzas with a non-empty body are processed, and the rest just reach the exit log.
        if (!TextUtils.isEmpty(packet.getBody())) {
            String senderJid;
            String sender;
            try {
                senderJid = MessageManager.getJid(packet, true);
                sender = senderJid.split("@")[0];
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                return;
            }
            // Messages for a group unknown to GroupManager are ignored before any receipt work.
            if(!GroupManager.getInstance().isGroupExist(withName)){
                Log.d(TAG,"receive message from unknown group "+withJid);
                return;
            }
            // Own messages echoed back by the server act as a send receipt. The receipt id is
            // withJid + "_" + stanzaId, for example "g1@host" and "a9" give "g1@host_a9".
            if (me.equals(sender)) {
                /**
                 * 处理自己发送的群消息
                 */
                ReceiveReceiptMessage receiveReceiptMessage = new ReceiveReceiptMessage(packet);
                String mid = withJid + "_" + stanzaId;
                receiveReceiptMessage.setMessageID(mid);
                receiveReceiptMessage.setMessageType("message");
                String timestampString = MessageManager.getStringProperty(packet, "message.prop.timestamp");
                String seqNo = MessageManager.getStringProperty(packet, "message.prop.seqNo");
                receiveReceiptMessage.setTimestamp(timestampString);

                Log.i(TAG, "receive message from me ,id:" + mid + ",timestamp:" + timestampString+",seqno:"+seqNo);
                // A missing seqNo is stored as -1. The session's last-message content is then
                // updated with whichever value was set.
                if (seqNo != null) {
                    receiveReceiptMessage.setmSeqNO(Long.parseLong(seqNo));
                } else {
                    receiveReceiptMessage.setmSeqNO(Long.parseLong("-1"));
                }
                SessionManager.getInstance().updateSessionLastMessageContentByReceipt(withJid, receiveReceiptMessage.getmSeqNO());

                MessageManager.addMessageReliability(receiveReceiptMessage);

                String type = MessageManager.getStringProperty(packet, "message.prop.chattype");
                String msgType = MessageManager.getStringProperty(packet, "message.prop.ctrl.msgtype");
                Log.d("lwwx","type is "+type);
                // 群聊消息（签到消息除外）需检查发言记录
                if(!TextUtils.isEmpty(type) && type.equals("group") && !"muc_signin".equals(msgType)){
                    try {
                        AppConfigManager.getInstance().CheckGroupSpeakBeans(new GroupSpeakBean(withJid,stanzaId,DateUtils.long2ymFormat(Long.parseLong(timestampString))), false,true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG,"parse error is "+e.getMessage());
                    }
                }
            }
            // 判断消息是否是这台设备发出去的
            String webDevice = MessageManager.getStringProperty(packet, "message.prop.source_device");
            String localDevice = AppConfigManager.getInstance().getResource();
            String messageType = MessageManager.getStringProperty(packet, "message.prop.type");
            String ctrlMsgtype = MessageManager.getStringProperty(packet, "message.prop.ctrl.msgtype");
            // A copy sent from this same resource by this same user is not saved again. For chat
            // messages under sensitive checking, a positive seqNo is passed on as a
            // SequencedIdEvent. Parse failures there are ignored.
            if (localDevice.equals(webDevice) && me.equals(sender)) {
                Log.w(TAG, "this message is from this device,ignore it");
                if("message.prop.type.chat".equals(messageType)){
                    if(AppConfigManager.getInstance().needCheckSensitive()){
                        try {
                            String s = MessageManager.getStringProperty(packet, "message.prop.seqNo");
                            String id = MessageManager.getStringProperty(packet, "message.prop.id");
                            long seqno = Long.parseLong(s);
                            if(seqno>0)
                                EventBusUtils.sendEvent(new SequencedIdEvent(id,seqno));
                        }catch (Exception e){

                        }
                    }

                }
                return;
            }

            // 如果不是自己发的消息, 判断是否是群里的人
            if (!GroupManager.getInstance().userIsInGroup(withJid, senderJid)) {
                Log.d(TAG, "recv message from user " + senderJid + " is not in a group: " + withJid);
                return;
            }
            // These comparisons use | rather than ||, so every one of them runs. The result is the
            // same as with ||.
            if ("message.prop.type.chat".equals(messageType)| "card".equals(ctrlMsgtype)
                    |"articles".equals(ctrlMsgtype)
                    |"webpage".equals(ctrlMsgtype)
                    |"redpocket".equals(ctrlMsgtype)
                    |"tips_redpocket".equals(ctrlMsgtype)
                    |"ak_mcu_call".equals(ctrlMsgtype)) {
                Log.i(TAG, "msgType in chat,:");
                action = createGroupReplyAction(senderJid, withJid, packet);
            } else if ("muc_signin".equals(ctrlMsgtype)) {
                Log.i(TAG, "signin in chat");
                action = createGroupRequestAction(senderJid, withJid, packet);
            } else if ("muc_vote".equals(ctrlMsgtype)|"muc_review".equals(ctrlMsgtype)) {
                //处理发起投票的
                GroupManager.getInstance().handleMucVoteMessage(packet);
            } else if (CtrlMessage.isAttachmentMsg(ctrlMsgtype)) {
                handler = (msg -> saveGroupAttachmentMessage(withName, senderJid, withJid, msg));
                action = new AttachmentAction(context, packet, handler);
            } else {
                Log.i(TAG, "msgType in not chat,:" + ctrlMsgtype);
                // Key-exchange messages are dropped here without queuing anything.
                if ("sek_exchange".equals(ctrlMsgtype)) {
                    return;
                } else if ("remote_destroy".equals(ctrlMsgtype)) {
                    String msgBody = packet.getBody();
                    JSONObject msgObject = null;
                    try {
                        msgObject = JSON.parseObject(msgBody);
                    } catch (Exception e) {
                        Log.w(TAG, "error json:" + msgBody);
                    }
                    // The body may be JSON carrying "messageid" or the bare unique id itself. If
                    // parsing fails or yields null, the whole body is used as the id.
                    String removeMessageID = msgBody;
                    if (msgObject != null) {
                        removeMessageID = msgObject.getString("messageid");
                    }
                    Log.i(TAG, "recevie remote destroy command for message unique id:" + removeMessageID);
                    final String uid = removeMessageID;
                    MessageManager.addHandlerIntoRecver(()->{
                        handleMessageDelete(uid,packet,withJid);
                    });
                    return;
                } else if ("bulk_remote_destroy".equals(ctrlMsgtype)) {
                    Log.i(TAG, "receive bulk remote destroy command for message group chat.");
                    String account = MessageManager.getStringProperty(packet, "message.prop.with");
                    String strReceiveBulkJson = packet.getBody();
                    JSONTokener jsonTokener = new JSONTokener(strReceiveBulkJson);
                    try {
                        org.json.JSONObject jsonObject = (org.json.JSONObject) jsonTokener.nextValue();
                        // Malformed JSON is only logged, and no bulk destroy is queued.
                        MessageManager.addHandlerIntoRecver(new BulkDestroyAction(jsonObject.getJSONArray("destroy_msgs_id_list_key"), senderJid, account));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("room_remote_destroy".equals(ctrlMsgtype)) {
                    Log.i(TAG, "receive room remote destroy command for message group chat." + withName);
                    String msgTimestamp = MessageManager.getStringProperty(packet, "message.prop.timestamp");
                    try {
                        EventBusUtils.sendEvent(new TagTypePair(senderJid, 1));
                        String muc = null;
                        // The room name comes from the with property. Only when it is null is
                        // "mucroom" read from the JSON body.
                        if (withName == null) {
                            String strRoomRemoteJson = packet.getBody();
                            JSONTokener jsonTokener = new JSONTokener(strRoomRemoteJson);
                            org.json.JSONObject jsonObject = (org.json.JSONObject) jsonTokener.nextValue();
                            muc = jsonObject.getString("mucroom");
                        } else {
                            muc = withName;
                        }
                        String timestamp = null;
                        // Without message.prop.timestamp, the "yyyy-MM-dd HH:mm:ss" time property
                        // is converted to milliseconds and used as a string.
                        if (msgTimestamp == null) {
                            // 没有时间戳时取消息自带的时间
                            timestamp = DateUtils.str2Long(MessageManager.getStringProperty(packet, "message.prop.time"), "yyyy-MM-dd HH:mm:ss") + "";
                        } else {
                            timestamp = msgTimestamp;
                        }
                        MessageManager.addHandlerIntoRecver( new RoomDestroyAction(senderJid, muc, timestamp, packet.getStanzaId()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else if("translate_atten_msg".equals(ctrlMsgtype)){
                    Log.i(TAG,"recv command of translating general msg to attention message .");
                    // Attention is forced only when someone else sent the command. The user's own
                    // command changes the flag without adding to the unread count.
                    boolean isForceSetAttention = !me.equals(sender);
                    MessageManager.addHandlerIntoRecver(()->{
                        refreshTranslateAttentionMessage(idFromExtension,isForceSetAttention);
                    });
                } else if ("screenshot".equals(ctrlMsgtype) || "tips".equals(ctrlMsgtype)) {
                    handler = (msg -> saveGroupMessage(senderJid, withJid, msg));
                    action = new TipsAction(packet, context, handler);
                } else if("card".equals(ctrlMsgtype)){
                    action = createGroupReplyAction(senderJid, withJid, packet);
                } else {
                    Log.d(TAG, "unknown message: " + packet.toXML());
                    // Unknown control types are acknowledged only when they carry a seqNo,
                    // otherwise nothing is queued.
                    if (!TextUtils.isEmpty(MessageManager.getStringProperty(packet, "message.prop.seqNo"))) {
                        action = createReceiptAction(packet);
                    }
                }
            }
            // Work is queued once, here. Branches that return early or handle the packet directly
            // leave action null.
            if (action != null){
                MessageManager.addHandlerIntoRecver(action);
            }
        }
        Log.i(TAG, "group message listener out");
    }

    /**
     * 保存日志采集命令
     */
    private void saveCollectLog(String collectId, String start, String end) {
        org.json.JSONObject jsonObject = new org.json.JSONObject();
        try {
            jsonObject.put("start_time", start);
            jsonObject.put("end_time", end);
            jsonObject.put("collect_id", collectId);
            AppConfigManager.getInstance().saveCollect_log(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册其他消息监听.
     */
    private void registerPrivateMessageListener() {
        StanzaFilter filter = (stanza -> hasOtherServerInfo(stanza));
        Objects.requireNonNull(XMPPConnectionManager.ConnectionHolder.getInstance().getConnection()).addSyncStanzaListener(groupNoticeListener, filter);
    }



    /**
     * 更新群消息的状态
     */
    private static void updateGroupReceiptStatus(JSONArray updateArrays, String updatetypeForPacket) {
        boolean needRefresh = false;
        // Twenty or more ids switch to bulk mode. Per-message lookups and events are skipped and
        // one GroupReadEvent is posted at the end. In that mode group is never assigned, so the
        // event carries null.
        if (updateArrays.size() >= 20) {
            needRefresh = true;
        }
        String group = null;
        for (int i = 0; i < updateArrays.size(); i++) {
            String updatemessageID = updateArrays.getString(i);
            MessageManager.getInstance().updateReadStatusByUniqueId(updatemessageID, updatetypeForPacket, "group");
            if (!needRefresh) {
                ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(updatemessageID);
                if (chatMessage != null) {
                    group = chatMessage.getWith();
                    // Hidden-message handling runs only for these two update types: the row is
                    // hidden, the session is told of the delete, and a burn event is posted. Every
                    // other type only posts a UI refresh.
                    if ("all_destroyed".equals(updatetypeForPacket)|
                            "muc_all_destroyed_receipts".equals(updatetypeForPacket)) {
                        MessageManager.getInstance().hideMessageByUniqueId(updatemessageID);
                        SessionManager.getInstance().changeSessionWhenDelete(chatMessage.getWith(), updatemessageID);
                        EventBusUtils.sendEvent(new MessageBurnEvent(chatMessage));
                    } else {
                        EventBusUtils.sendEvent(new MessageUpdateEvent(chatMessage, false,false));
                    }
                } else {
                    Log.w(TAG, "message is null need not to refresh ui: " + updatemessageID);
                }
            }
        }
        if (needRefresh) {
            EventBusUtils.sendEvent(new GroupReadEvent(group, "group"));
        }
    }

    /**
     * 群回执消息
     */
    private void registerMucReceiptListener() {
        StanzaFilter filter = (stanza -> hasOtherServerInfoSelf(stanza));
        Objects.requireNonNull(XMPPConnectionManager.ConnectionHolder.getInstance().getConnection()).addSyncStanzaListener(mucReceiptListener, filter);
    }

    //处理群回执的消息
    private static void handleMucReceipt(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        Message packet = ((Message) stanza);
        String msgType = MessageManager.getStringProperty(packet, "message.prop.ctrl.msgtype");
        if (msgType == null)
            return;

        String body = packet.getBody();
        JSONObject json = JSON.parseObject(body);
        String muc = json.getString("mucroom");
        if (!GroupManager.getInstance().groupExistsInGroupmanagerBySimplename(muc)) {
            Log.w(TAG, "group is not exit,ignore this msg");
            return;
        }

        JSONArray updateArrays;
        String updatetypeForPacket;
        // The messageid field may hold an array or a single string. If reading it as an array
        // throws, the single value is wrapped in a one-element array, so the steps below always
        // see an array.
        try {
            updateArrays = json.getJSONArray("messageid");
        } catch (Exception e) {
            Log.w(TAG, "parse json failed");
            updateArrays = new JSONArray();
            updateArrays.add(json.getString("messageid"));
        }
        // A missing or empty id list ends here, before the type mapping, so nothing is queued.
        if (updateArrays == null || updateArrays.size() <= 0) {
            Log.w(TAG, "empty ids,ignore");
            return;
        }
        // Maps the control type to the read status that gets stored. Any type not listed is
        // dropped before any database work.
        switch (msgType) {
            case "muc_all_destroy_receipts":
                updatetypeForPacket = "all_destroyed";
                break;
            case "muc_someone_destroy_receipts":
                updatetypeForPacket = "someone_destroyed";
                break;
            case "muc_all_destroyed_receipts":
                updatetypeForPacket = "all_remote_destroyed";
                break;
            case "muc_someone_destroyed_receipts":
                updatetypeForPacket = "someone_remote_destroyed";
                break;
            case "muc_all_read_receipts":
                updatetypeForPacket = "all_read";
                break;
            case "muc_someone_read_receipts":
                updatetypeForPacket = "someone_read";
                break;
            default:
                Log.w(TAG, "invalide receipt ignore,type:" + msgType);
                return;
        }
        Log.i(TAG, "recv group message someone burn receipts command for message body:" + body + ",type:" + msgType);
        // 更新消息状态
        final JSONArray updateArraysInner = updateArrays;
        final String updatetypeForPacketInner = updatetypeForPacket;
        // The update is queued on the receiver handler, so the listener thread returns without
        // touching the database.
        MessageManager.addHandlerIntoRecver(()->{
            updateGroupReceiptStatus(updateArraysInner,updatetypeForPacketInner);
        });
    }

    /**
     * 注册回执消息监听
     */
    private void registerDeliveryReceiptListener() {
        StanzaFilter filter = (stanza -> hasRolesInfo(stanza));
        Objects.requireNonNull(XMPPConnectionManager.ConnectionHolder.getInstance().getConnection()).addSyncStanzaListener(deliveryReceiptListener2, filter);
    }

    /**
     * 处理回执消息
     */
    private static void handleServerReceipt(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        // Receipts in the server-receipt namespace feed the reliability tracker with the id, type
        // and timestamp. Standard XEP-0184 receipts are dropped.
        ServerReceiptExtension serverReceiptExtension = (ServerReceiptExtension) stanza.getExtension("received", "http://akey.im/protocol/xmpp/extend/server-receipts");
        if (serverReceiptExtension != null) {
            ReceiveReceiptMessage receiveReceiptMessage = new ReceiveReceiptMessage(stanza);
            receiveReceiptMessage.setMessageID(serverReceiptExtension.getId());
            receiveReceiptMessage.setMessageType(serverReceiptExtension.getType());
            receiveReceiptMessage.setTimestamp(serverReceiptExtension.getTimestamp());
            MessageManager.addMessageReliability(receiveReceiptMessage);
        } else {
            DeliveryReceipt orgReceipt = (DeliveryReceipt) stanza.getExtension("received", "urn:xmpp:receipts");
            if (orgReceipt != null)
                //丢弃
                return;
            else {
                // Any other stanza queues an AccountInfo2 on the sender, but only while the
                // connection is effective.
                if (XMPPConnectionManager.ConnectionHolder.getInstance().isEffective())
                    MessageManager.addHandlerIntoSender(new AccountInfo2(stanza.getStanzaId()));
            }
        }
    }

    private void registerChatMessageListener(){
        StanzaFilter filter =(stanza -> hasDiscoverInfoUpdate(stanza));
        Objects.requireNonNull(XMPPConnectionManager.ConnectionHolder.getInstance().getConnection()).addSyncStanzaListener(chatMessageListener,filter);
    }

    private static void dismissDialog(AKeyDialog dialog, View view){
        dialog.dismiss();
    }



    private void registerCtrlMessageListener() {
        StanzaFilter filter = (stanza -> isAvailableOrUnavailable(stanza));
        Objects.requireNonNull(XMPPConnectionManager.ConnectionHolder.getInstance().getConnection()).addSyncStanzaListener(ctrlMessageListener, filter);
    }


}
