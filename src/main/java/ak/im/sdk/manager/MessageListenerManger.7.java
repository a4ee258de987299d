package ak.im.sdk.manager;
import ak.im.callback.Action;
import action.AttachmentAction;
import action.BulkDestroyAction;
import action.BulkDestroyReceiptAction;
import action.GroupRemovalAction;
import action.JidDestroyAction;
import ak.im.callback.RecvReceiptsHandler;
import action.RoomReceiptAction;
import action.ScreenshotAction;
import action.ScreenshotHandler;
import ak.im.module.AKSessionBean;
import ak.im.module.ChatMessage;
import ak.im.module.CtrlMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IMMessage;
import ak.im.module.MessageInterceptor;
import ak.im.module.ReceiveReceiptMessage;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.uitls.AKCCheckPoint;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.StringUtils;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import app.event.FriendAddedEvent;
import app.event.FriendEvent;
import app.event.MessageBurnEvent;
import event.MessageUpdateEvent;
import event.RemoteDestroyEvent;
import event.GroupMemberEvent;
import event.SelfPresenceEvent;
import app.event.SequencedIdEvent;
import app.event.SyncCheckEvent;
import app.event.TagTypePair;
import app.ids.ActionRes;
import app.ids.AppContextHolder;
import app.StringRes;
import checkpoint.CheckAction;
import common.ByteArrayReverser;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;
import org.jxmpp.jid.Jid;

import app.xmpp.iq.MucRoomItem;
import packet.SubscribeExtension;

public class MessageListenerManger {
    public boolean enabled = false;
    private StanzaListener complaintReadListener = stanza -> {
        handleComplaintReadChange(stanza);
    };
    private StanzaListener groupMessageListener;
    private StanzaListener mucReceiptListener;
    private StanzaListener chatListener;
    private StanzaListener groupReceiptListener;
    private StanzaListener messageListener;
    private StanzaFilter normalMessageFilter;
    private StanzaFilter mucStatusFilter;
    private StanzaListener groupChatListener;
    private StanzaFilter groupChatFilter;
    private StanzaListener mucMessageListener;
    private StanzaListener presenceListener;
    private StanzaListener channelFollowListener;
    private StanzaListener botFollowListener;
    private StanzaListener topMsgListener;
    private StanzaListener attentionListener;
    private StanzaListener groupInfoListener;
    private StanzaListener groupMemberListener;
    private StanzaListener groupManagerListener;
    private StanzaListener subscribeListener;
    private StanzaListener deleteSingleChatListener;
    private StanzaListener favouriteImagesListener;
    private StanzaListener clearExceptCloudListener;
    private StanzaListener clearIncludeCloudListener;
    private StanzaListener userPrivateInfoListener;
    private StanzaListener licenseListener;
    private StanzaListener voipListener;
    private StanzaListener groupInviteListener;
    private StanzaListener rolesUpdateListener;
    private StanzaListener otherServerListener;
    private StanzaListener serverChangedListener;
    private StanzaListener nickNameListener;
    private StanzaListener desktopStatusListener;
    private StanzaListener globalParamsListener;
    private StanzaListener heartbeatListener;
    private StanzaListener mucInviteListener;
    private StanzaFilter mucUserFilter;
    private StanzaFilter messageOrPresenceFilter;
    private StanzaFilter mucRoomRequestFilter;
    private MessageInterceptor messageInterceptor;
    private StanzaFilter processMessageFilter;
    public boolean isReady = false;
    public boolean isSynced = false;
    private StanzaFilter nodeChangedFilter;
    private StanzaFilter mcuChangedFilter;
    private StanzaListener mcuChangedListener;
    private StanzaListener nodeChangedListener;
    private Context context;

    private static class Holder {
        public static MessageListenerManger INSTANCE = new MessageListenerManger();
    }

    private MessageListenerManger(){
        context = AppContextHolder.get();
        groupMessageListener = stanza -> {
            handleGroupMessage(stanza);
        };

        mucReceiptListener = stanza -> {
            handleMucReceipt(stanza);
        };

        chatListener = new StanzaListener() {
            @Override
            public void processStanza(Stanza StanzaChatAction){
                Log.i("MessageListenerManger", "chat message listener in"+ StanzaChatAction.getStanzaId());
                String strStanzaId = StanzaChatAction.getStanzaId();
                final Message mMessage = (Message) StanzaChatAction;
                final String strJid = MessageManager.getJid(mMessage, true);
                if(TextUtils.isEmpty(mMessage.getBody())){
                    Log.i("MessageListenerManger", "chat message listener out");
                    return;
                }
                final String username = AccountManager.getInstance().getUsername();
                String type = MessageManager.getStringProperty(mMessage, "message.prop.type");
                String resource = MessageManager.getResource(mMessage);
                String ctrlmsgType = MessageManager.getStringProperty(mMessage, "message.prop.ctrl.msgtype");
                if("friendsandmucrooms_notification.friend_request".equals(ctrlmsgType)){
                    try {
                        JSONObject obj = JSON.parseObject(mMessage.getBody());
                        String requester = obj.getString("requester");
                        String name = UserManager.getInstance().getUserNameByJid(requester);
                        if(!AccountManager.getInstance().getUsername().equals(name)){
                            AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                                {
                                    put("e", "1");
                                    put("pn", name);
                                    put("res", "0");
                                }
                            }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FRIENDSHIP.getValue());
                        }
                    } catch (Exception e){
                        //ignore
                    }
                }
                boolean deliverRobot = AccountManager.getInstance().canDealFeedback() && strJid.startsWith("operator");
                if((UserManager.getInstance().isUserMebyJID(strJid) || deliverRobot) && (strJid.split("@")[0].equals(username) || deliverRobot) && ("message.prop.type.chat".equals(type) || CtrlMessage.isAttachmentMsg(ctrlmsgType))){
                    Log.i("MessageListenerManger", "receive message from me:" + resource);
                    ReceiveReceiptMessage receiveReceiptMessage = new ReceiveReceiptMessage(mMessage);
                    receiveReceiptMessage.setMessageType("message");
                    String timestamp = MessageManager.getStringProperty(mMessage, "message.prop.timestamp");
                    String with = MessageManager.getStringProperty(mMessage, "message.prop.with");
                    String id = MessageManager.getStringProperty(mMessage, "message.prop.id");
                    String seqNo = MessageManager.getStringProperty(mMessage, "message.prop.seqNo");
                    with = with + "_" + id;
                    receiveReceiptMessage.setMessageID(with);
                    receiveReceiptMessage.setTimestamp(timestamp);
                    if(seqNo != null)
                        receiveReceiptMessage.setmSeqNO(Long.parseLong(seqNo));
                    else
                        receiveReceiptMessage.setmSeqNO(Long.parseLong("-1"));
                    Log.i("MessageListenerManger", "receive message from me ,id:" + with + ",timestamp:" + timestamp);
                    MessageManager.addMessageReliability(receiveReceiptMessage);
                    MessageManager.handleAKCloudFavoriteEvent(id, seqNo);
                }else if(UserManager.getInstance().isUserMebyJID(strJid) || deliverRobot){
                    Log.i("MessageListenerManger", "receive message from  user " + strJid);
                    if(("remote_destroy".equals(ctrlmsgType) | "bulk_remote_destroy".equals(ctrlmsgType) | "jid_remote_destroy".equals(ctrlmsgType)| "destroy_receipts".equals(ctrlmsgType)| "remote_destroy_receipts".equals(ctrlmsgType)|
                            "bulk_remote_destroy_receipts".equals(ctrlmsgType) | "room_remote_destroy_receipts".equals(ctrlmsgType) |"jid_destroy_all_receipts".equals(ctrlmsgType)|
                            "read_receipts".equals(ctrlmsgType) | "feedback_read_receipts".equals(ctrlmsgType)| "recv_receipts".equals(ctrlmsgType)| "muc_confirm_receipts".equals(ctrlmsgType)| "remote_server_connection_status".equals(ctrlmsgType)|
                            "remote_server_unavailable".equals(ctrlmsgType)
                    ) == false
                    ){
                        Log.w("MessageListenerManger", "other chat type ,ignore:" + ctrlmsgType);
                        return;
                    }
                }
                if(AccountManager.getInstance().getResource().equals(resource) && UserManager.getInstance().isUserMebyJID(strJid)){
                    Log.w("MessageListenerManger", "resource is me,ignore this message:"+resource);
                    if("message.prop.type.chat".equals(type) && AccountManager.getInstance().needCheckSensitive()){
                        try {
                            String notificationSeq = MessageManager.getStringProperty(mMessage, "message.prop.seqNo");
                            String notificationId = MessageManager.getStringProperty(mMessage, "message.prop.id");
                            long seq = Long.parseLong(notificationSeq);
                            if(seq > 0) {
                                EventBusUtils.sendEvent(new SequencedIdEvent(notificationId, seq));
                            }
                        } catch (Exception e){
                            //ignore
                        }
                    }
                    return;
                }
                Action action = null;
                boolean singleMsg = ("message.prop.type.chat".equals(type) | "card".equals(ctrlmsgType) | "articles".equals(ctrlmsgType) | "ak_call".equals(ctrlmsgType) | "webpage".equals(ctrlmsgType)|
                        "redpocket".equals(ctrlmsgType) | "tips_redpocket".equals(ctrlmsgType) | ("message.prop.type.notification".equals(type) && strJid.startsWith("notification_workflow"))) | ("message.prop.type.notification".equals(type) && strJid.startsWith("notification_friendsandmucrooms"));
                if(singleMsg){
                    action = MessageManager.getInstance().doRecvSingleTxtOrCardMsg(mMessage, strJid);
                }else {
                    Log.i("MessageListenerManger", "message is control message:"+ctrlmsgType);
                    if ("remote_destroy".equals(ctrlmsgType)) {
                        String messageUniqueKey = mMessage.getBody();
                        Log.i("MessageListenerManger", "REMOTE DESTROY");
                        if (strJid.startsWith("notification_workflow")) {
                            messageUniqueKey = mMessage.getBody();
                        } else {
                            JSONObject responseData = null;
                            try {
                                if (messageUniqueKey.startsWith("{")) {
                                    responseData = JSON.parseObject(messageUniqueKey);
                                }
                            } catch (Exception p) {
                                p.printStackTrace();
                            }
                            if (responseData != null) {
                                messageUniqueKey = responseData.getString("messageid");
                            }
                        }
                        Log.i("MessageListenerManger", "receive remote destroy command for message unique id,single chat:" + messageUniqueKey);
                        IMMessage imMessage = new ChatMessage();
                        imMessage.setUniqueId(messageUniqueKey);
                        imMessage.setWith(MessageManager.getJid(mMessage, true));
                        imMessage.setFromHD(MessageManager.getResource(mMessage));
                        String finalMessageUniqueKey = messageUniqueKey;
                        action = new Action() {
                            @Override
                            public void execute() {
                                ChatMessage msgToBeBurn = MessageManager.getInstance().getOneMessageByUniqueId(finalMessageUniqueKey);
                                Intent intent = new Intent(ActionRes.ACTION_MESSAGE_REMOTE_DESTROY);
                                intent.putExtra("message.prop.type.chat", msgToBeBurn);
                                context.sendBroadcast(intent);
                                if(msgToBeBurn != null && "file".equals(msgToBeBurn.getType())){
                                    if(DownloadManager.getInstance().isDownloading(finalMessageUniqueKey)){
                                        Log.i("MessageListenerManger", "stopDownloadingFile");
                                        DownloadManager.getInstance().stopDownloadingFile( finalMessageUniqueKey);
                                    }else {
                                        Log.i("MessageListenerManger", "deleteFile");
                                        String path = FileUtil.getUserFilePath() + msgToBeBurn.getAttachment().getFilename();
                                        FileUtil.deleteFile(path);
                                    }
                                }
                                int ret = MessageManager.getInstance().delMessageByUniqueId(finalMessageUniqueKey.trim());
                                Log.i("MessageListenerManger","delMessageByUniqueId ret:"+ret);
                                if(ret == 1){
                                    SessionManager.getInstance().updateSessionUnreadCountReduceByDefault(msgToBeBurn.getWith(), msgToBeBurn.getTimestamp(), finalMessageUniqueKey);
                                    EventBusUtils.sendEvent(new MessageUpdateEvent(msgToBeBurn,true));
                                    EventBusUtils.sendEvent(new MessageBurnEvent(msgToBeBurn));
                                }else {
                                    Log.i("MessageListenerManger","new version remote destroy::not really");
                                }
                            }
                        };
                    }else if("bulk_remote_destroy".equals(ctrlmsgType)){
                        Log.i("MessageListenerManger", "receive bulk remote destroy command in single chat.");
                        String cJid = UserManager.getStrJid(XMPPConnectionManager.Companion.getInstance().getConnection().getUser());
                        JSONTokener jsonParser = new JSONTokener(mMessage.getBody());
                        String mTo = MessageManager.getStringProperty(mMessage, "message.prop.to");
                        if(mTo == null){
                            Log.w("MessageListenerManger","BULK REMOTE DESTROY old version");
                            try {
                                org.json.JSONObject obj = (org.json.JSONObject) jsonParser.nextValue();
                                JSONArray bArray = obj.getJSONArray("destroy_msgs_id_list_key");
                                MessageManager.addHandlerIntoRecver(new BulkDestroyAction(bArray, strJid, 0, strStanzaId));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        if(mTo.equals(cJid)){
                            try {
                                org.json.JSONObject obj = (org.json.JSONObject) jsonParser.nextValue();
                                JSONArray bArray = obj.getJSONArray("destroy_msgs_id_list_key");
                                MessageManager.addHandlerIntoRecver(new BulkDestroyAction(bArray, strJid, 1, strStanzaId));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else {
                            try {
                                org.json.JSONObject obj = (org.json.JSONObject) jsonParser.nextValue();
                                JSONArray bArray = obj.getJSONArray("destroy_msgs_id_list_key");
                                MessageManager.addHandlerIntoRecver(new BulkDestroyAction(bArray, strJid, 1, strStanzaId));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        return;
                    } else if("jid_remote_destroy".equals(ctrlmsgType)){
                        String jid = mMessage.getBody();
                        String resource2 = MessageManager.getResource(mMessage);
                        EventBusUtils.sendEvent(new TagTypePair(strJid,1));
                        String timestamp = MessageManager.getStringProperty(mMessage, "message.prop.timestamp");
                        if(timestamp == null){
                            timestamp = "" + DateUtils.str2Long(MessageManager.getStringProperty(mMessage, "message.prop.time"), "yyyy-MM-dd HH:mm:ss");
                        }
                        User user = UserManager.getInstance().getUserIncontacters(jid);
                        if(user != null) {
                            NoticeManager.getInstance().clearIMMessageNotify(user.getName());
                        }
                        NoticeManager.getInstance().delNoticeByWith(jid);
                        Log.i("MessageListenerManger", "receive jid remote destroy command  ,jid:" + jid);
                        MessageManager.addHandlerIntoRecver(new JidDestroyAction(jid, resource2, timestamp));
                        return;
                    } else if("screenshot".equals(ctrlmsgType)){
                        action = new ScreenshotAction(mMessage, new ScreenshotHandler() {
                            @Override
                            public void onMessageSaved(ChatMessage msg) {
                                if(MessageManager.getInstance().getMessageNumberByUniqueId(msg.getUniqueId()) != 0){
                                    return;
                                }
                                long id = -1;
                                if("unstable".equals(msg.getChatType())){
                                    id = UnstableChatManager.getIntance().saveUnstableMessage(msg);
                                }else {
                                    id = MessageManager.getInstance().saveIMMessage(msg);
                                }
                                msg.setId(Long.toString(id));
                                AkeyChatUtils.dispatchSingleMsg(strJid, "unstable".equals(msg.getChatType()), false);
                                EventBusUtils.sendEvent(new MessageUpdateEvent(msg,true, false));
                            }
                        });
                        MessageManager.addHandlerIntoRecver(action);
                    } else if("destroy_receipts".equals(ctrlmsgType)){
                        final String uniqueKey = MessageManager.getStringProperty(mMessage, "message.prop.id");
                        String type2 = MessageManager.getStringProperty(mMessage, "message.prop.type.chat");
                        if (type2 == null || "".equals(type2)) {
                            Log.i("MessageListenerManger", "receive message burn receipts command for message unique id:" + uniqueKey);
                            MessageManager.addHandlerIntoRecver(new Action() {
                                @Override
                                public void execute() {
                                    MessageManager.getInstance().updateReadStatusByUniqueId(uniqueKey, "peer_destroyed");
                                    ChatMessage msgToBeBurn = MessageManager.getInstance().getOneMessageByUniqueId(uniqueKey);
                                    EventBus.getDefault().post(new MessageUpdateEvent(msgToBeBurn,false, false));
                                    MessageManager.getInstance().delMessageByUniqueId(uniqueKey.trim());
                                    SessionManager.getInstance().changeSessionWhenDelete(msgToBeBurn.getWith(), uniqueKey);
                                    EventBusUtils.sendEvent(new MessageBurnEvent(msgToBeBurn));
                                }
                            });
                        }
                        return;
                    }else if("remote_destroy_receipts".equals(ctrlmsgType)){
                        final String uniqueKey = mMessage.getBody().trim();
                        Log.i("MessageListenerManger", "receive message remote destroy receipts command for message unique id:" + uniqueKey);
                        MessageManager.addHandlerIntoRecver(new Action() {
                            @Override
                            public void execute() {
                                ChatMessage msgToBeBurn = MessageManager.getInstance().getOneMessageByUniqueId(uniqueKey);
                                MessageManager.getInstance().delMessageByUniqueId(uniqueKey.trim());
                                SessionManager.getInstance().changeSessionWhenDelete(msgToBeBurn.getWith(), uniqueKey);
                                EventBusUtils.sendEvent(new MessageBurnEvent(msgToBeBurn));
                            }
                        });
                        return;
                    }else if ("bulk_remote_destroy_receipts".equals(ctrlmsgType)) {
                        Log.i("MessageListenerManger", "receive bulk remote destroy receipt in single chat.");
                        JSONTokener jsonParser = new JSONTokener(mMessage.getBody());
                        try {
                            org.json.JSONObject obj = (org.json.JSONObject) jsonParser.nextValue();
                            JSONArray bArray = obj.getJSONArray("destroy_msgs_id_list_key");
                            action = new BulkDestroyReceiptAction(bArray, strJid);
                            MessageManager.addHandlerIntoSender(action);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    }else if ("room_remote_destroy_receipts".equals(ctrlmsgType)) {
                        Log.i("MessageListenerManger", "receive room remote destroy receipt");
                        JSONTokener jsonParser = new JSONTokener(mMessage.getBody());
                        try {
                            org.json.JSONObject obj = (org.json.JSONObject) jsonParser.nextValue();
                            String roomJid = obj.getString("mucroom");
                            String timestamp = MessageManager.getStringProperty(mMessage, "message.prop.timestamp");
                            if(timestamp == null){
                                timestamp = "" + DateUtils.str2Long(MessageManager.getStringProperty(mMessage, "message.prop.time"), "yyyy-MM-dd HH:mm:ss");
                            }
                            action = new RoomReceiptAction(roomJid, timestamp);
                            MessageManager.addHandlerIntoSender(action);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    }else if ("jid_destroy_all_receipts".equals(ctrlmsgType)){
                        Log.i("MessageListenerManger", "receive jid all destroy");
                        action = new Action() {
                            @Override
                            public void execute() {
                                try {
                                    String jid = mMessage.getBody().trim();
                                    String timestamp = MessageManager.getStringProperty(mMessage, "message.prop.timestamp");
                                    if(timestamp == null){
                                        timestamp = "" + DateUtils.str2Long(MessageManager.getStringProperty(mMessage, "message.prop.time"), "yyyy-MM-dd HH:mm:ss");
                                    }
                                    long longTimestamp = -1;
                                    try{
                                        longTimestamp = Long.parseLong(timestamp);
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    String newTimestamp = timestamp;
                                    final String myJid = UserManager.getInstance().getUserMe().getJID();
                                    AKSessionBean akSession = SessionManager.getInstance().getAKSession(jid);
                                    if(akSession == null){
                                        Log.i("MessageListenerManger", "session is not exit");
                                        MessageManager.getInstance().updateReadStatusByUser(jid, myJid, "remote_destory_status", newTimestamp);
                                    }else {
                                        ChatMessage lastMessage = MessageManager.getInstance().getLatestMessageInSession(jid);
                                        MessageManager.getInstance().updateReadStatusByUser(jid, myJid, "remote_destory_status", newTimestamp);
                                        if(lastMessage != null && (lastMessage.getmSeqNO() == akSession.getLastMessageSeqNo() || "call".equals(lastMessage.getType()))){
                                            SessionManager.getInstance().updateSessionUnreadCountReduce(jid, 0, true);
                                        }else{
                                            Log.i("MessageListenerManger", "last seq:"+lastMessage.getmSeqNO() + " session seq:"+akSession.getLastMessageSeqNo());
                                            SessionManager.getInstance().pullOneSessionFromServerByWith(jid);
                                        }
                                    }
                                    EventBusUtils.sendEvent(new RemoteDestroyEvent(AccountManager.getInstance().getUsername(), longTimestamp));
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        };
                        MessageManager.addHandlerIntoSender(action);
                        return;
                    }else if("read_receipts".equals(ctrlmsgType)){
                        final String id = mMessage.getBody();
                        String type2 = MessageManager.getStringProperty(mMessage, "message.prop.type.chat");
                        if (type2 == null || "".equals(type2)) {
                            Log.i("MessageListenerManger", "receive message read receipts command for message unique id:" + id);
                            MessageManager.addHandlerIntoRecver(new Action() {
                                @Override
                                public void execute() {
                                    ChatMessage curMessage = MessageManager.getInstance().getOneMessageByUniqueId(id);
                                    if(curMessage != null){
                                        String myJid = StringUtils.getJidByName(AccountManager.getInstance().getUsername());
                                        if(myJid.equals(curMessage.getWith()) && myJid.equals(curMessage.getFrom())){
                                            Log.w("MessageListenerManger", "akey cloud msg do not need update read status");
                                            return;
                                        }
                                        MessageManager.getInstance().updateReadStatusByUniqueId(id, "peer_read");
                                        curMessage.setReadStatus("peer_read");
                                        curMessage.setStatus("success");
                                    }else {
                                        curMessage = UnstableChatManager.getIntance().updateReadStatusByUniqueID(id, "peer_read");
                                        if(curMessage == null){
                                            return;
                                        }
                                    }
                                    EventBusUtils.sendEvent(new MessageUpdateEvent(curMessage,false, false));
                                }
                            });
                        }
                        return;
                    }else if("feedback_read_receipts".equals(ctrlmsgType)){
                        final String uniqueID = mMessage.getBody();
                        final String fromJid = mMessage.getFrom().toString();
                        final JSONObject jsonObject = JSON.parseObject(uniqueID);
                        try {
                            final Long startSeq = new Long((Integer)jsonObject.get("start_seq"));
                            final Long endSeq = new Long((Integer) jsonObject.get("end_seq"));
                            Log.i("MessageListenerManger", "receive message read receipts command for message unique id:" + startSeq+"-"+endSeq);
                            MessageManager.addHandlerIntoRecver(new Action() {
                                @Override
                                public void execute() {
                                    if(startSeq <= endSeq) {
                                        for(long currentSeqId = startSeq; currentSeqId <= endSeq; currentSeqId++) {
                                            ChatMessage chatMessage = MessageManager.getInstance().getOneMsgByWithAndSeqNo(fromJid, currentSeqId);
                                            if(chatMessage == null)
                                                continue;
                                            MessageManager.getInstance().updateReadStatusByUniqueId(chatMessage.getUniqueId(), "peer_read");
                                            chatMessage.setReadStatus("peer_read");
                                            chatMessage.setStatus("success");
                                            EventBusUtils.sendEvent(new MessageUpdateEvent(chatMessage, false, false));
                                        }
                                    }
                                }
                            });
                        }catch (Exception e){
                            AkeyChatUtils.logException(e);
                        }
                        return;
                    } else if("recv_receipts".equals(ctrlmsgType)){
                        final String uniqueKey = mMessage.getBody();
                        String msgId = MessageManager.getJid(mMessage,true);
                        String msgId2 = null;
                        if(msgId.contains("customerservice")){
                            msgId2 = "";
                        }else if(msgId.contains("/")){
                            msgId2 = MessageManager.getJid(mMessage, true);
                        } else {
                            msgId2 = "";
                        }
                        final String finalMsgId = msgId2;
                        final String recvrecsType = MessageManager.getStringProperty(mMessage,"message.prop.ctrl.recvreceiptstype");
                        Log.i("MessageListenerManger", "receive message receive receipts command for message unique id:" + uniqueKey+"&&:"+finalMsgId+",recvreceiptstype:"+recvrecsType);
                        final Message finalMMessage = mMessage;
                        MessageManager.addHandlerIntoRecver(new Action() {
                            @Override
                            public void execute() {
                                ChatMessage curMessage = MessageManager.getInstance().getOneMessageByUniqueId(uniqueKey);
                                if(curMessage != null) {
                                    if ("recv_message".equals(curMessage.getDir())) {
                                        Log.w("MessageListenerManger", "i'm receive part don't update");
                                        return;
                                    }
                                    // 如果是本人发送的云消息的回执就不需要更新一次了。
                                    String myJid = StringUtils.getJidByName(AccountManager.getInstance().getUsername());
                                    if(myJid.equals(curMessage.getWith()) && myJid.equals(curMessage.getFrom())){
                                        Log.w("MessageListenerManger", "akey cloud msg do not need update read status");
                                        return;
                                    }
                                    if("online".equals(recvrecsType)) {
                                        AKCCheckPoint.actionPointEnd("CHECKPOINT_MESSAGE_SEND2" + uniqueKey, "s3");
                                        CheckAction action = AKCCheckPoint.endCheckAction("CHECKPOINT_MESSAGE_SEND2" + uniqueKey);
                                        if (action != null) {
                                            String key = uniqueKey;
                                            String mt = curMessage.getType();
                                            String chatType = curMessage.getChatType();
                                            String peerName = UserManager.getInstance().getUserNameByJid(curMessage.getWith());
                                            HashMap<String, String> para = new HashMap<String, String>() {
                                                {
                                                    put("res", "1");
                                                    put("pn", peerName);
                                                    put("msgid", key);
                                                    put("mt", mt);
                                                    put("ms", "1");
                                                    put("t", "single".equals(chatType) ? "0" : "1");
                                                }
                                            };
                                            AKCCheckPoint.aliyunLog(action.info(para), AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_MSGSEND.getValue());
                                        } else {
                                            Log.e("MessageListenerManger", "action:" + uniqueKey + ",is null");
                                        }
                                    }
                                    String newStatus = "success";
                                    String responseStatus = "peer_received";
                                    MessageManager.getInstance().updateReadStatusAndFromHDByUniqueId(uniqueKey, newStatus, responseStatus, finalMsgId);
                                    curMessage.setReadStatus("peer_received");
                                    curMessage.setStatus("success");
                                }else {
                                    curMessage = UnstableChatManager.getIntance().updateReadStatusByUniqueID(uniqueKey, "peer_received");
                                    if(curMessage == null){
                                        return;
                                    }
                                    if("unstable".equals(MessageManager.getStringProperty(finalMMessage, "message.prop.chattype")) ){
                                        curMessage.setpPrivacy(true);
                                    }
                                    UnstableChatManager.getIntance().getRecvTimes().put(uniqueKey, DateUtils.getCurDateLong());
                                }
                                EventBusUtils.sendEvent(new MessageUpdateEvent(curMessage,false, false));
                            }
                        });
                        return;
                    }else if(CtrlMessage.isAttachmentMsg(ctrlmsgType)){
                        action = new AttachmentAction(context, mMessage, msg -> {
                            String chatType = msg.getChatType();
                            long id;
                            if(!"single".equals(chatType) && !"channel".equals(chatType) && !"bot".equals(chatType) && !"feedback".equals(chatType)){
                                if("unstable".equals(msg.getChatType())){
                                    String packet = MessageManager.getStringProperty(mMessage, "message.prop.unstable.sessionid");
                                    String activeChatId = UnstableChatManager.getIntance().getmActiveUnstableChatID();
                                    if(activeChatId != null && packet != null && activeChatId.equals(packet)){
                                        id = UnstableChatManager.getIntance().saveUnstableMessage(msg);
                                    }else if(packet != null || UnstableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getName(), strJid) == false){
                                        Log.w("MessageListenerManger", "coming message is not for current session::"+mMessage.getStanzaId());
                                        return;
                                    }else {
                                        id = UnstableChatManager.getIntance().saveUnstableMessage(msg);
                                        UnstableChatManager.getIntance().setRecvHeartCount(0);
                                        UnstableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                                    }
                                }else {
                                    id = -1;
                                }
                            }else if(!UnstableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getName(), strJid)){
                                id = MessageManager.getInstance().saveIMMessageWithoutSession(msg);
                                Log.i("MessageListenerManger", "message is single RECEIVE::"+msg.getId());
                            }else {
                                if(UnstableChatManager.getIntance().getmLastActiveMsgTime() != 0){
                                    Log.w("MessageListenerManger", "a single message coming to a unstable chat with same from and to::"+mMessage.getStanzaId()+"time::"+UnstableChatManager.getIntance().getmLastActiveMsgTime());
                                    return;
                                }
                                id = MessageManager.getInstance().saveIMMessageWithoutSession(msg);
                                Log.i("MessageListenerManger", "message is single RECEIVE when unstable have not been accepted::" + msg.getId());
                            }
                            msg.setId(ByteArrayReverser.getEmptyString() + id);
                            if("channel".equals(chatType)){
                                AkeyChatUtils.dispatchChannelMsg(strJid, true);
                            }else if("bot".equals(chatType)){
                                AkeyChatUtils.dispatchBotMsg(strJid, true);
                            }else if("feedback".equals(chatType)){
                                AkeyChatUtils.dispatchFeedbackMsg(msg.getWith(), true);
                            }else{
                                AkeyChatUtils.dispatchSingleMsg(strJid, "unstable".equals(msg.getChatType()), true);
                            }
                            EventBusUtils.sendEvent(new MessageUpdateEvent(msg,true, false));
                            if((msg.getWith().contains("customerservice") || AccountManager.getInstance().getPrivacyRecvAndReadSwitch() || "unstable".equals(msg.getChatType())) && "recv_message".equals(msg.getDir())) {
                                MessageManager.addHandlerIntoRecver(new RecvReceiptsHandler(msg, Boolean.TRUE));
                            }
                        });
                    }else if("card".equals(ctrlmsgType)){
                        action = MessageManager.getInstance().doRecvSingleTxtOrCardMsg(mMessage, strJid);
                    }else if("remote_server_connection_status".equals(ctrlmsgType)){
                        String body = mMessage.getBody();
                        Log.i("MessageListenerManger", "server status changed:"+body);
                        JSONObject object = JSON.parseObject(body);
                        if(object.containsKey("server_id") && object.containsKey("status")){
                            String server_id = object.getString("server_id");
                            String status = object.getString("status");
                            AccountManager.getInstance().updateServerStatus(server_id, status);
                        }else {
                            Log.w("MessageListenerManger", "illegal body ignore:"+body);
                        }
                    }else if("remote_server_unavailable".equals(ctrlmsgType)){
                    }else {
                        Log.d("MessageListenerManger", "unknown message: " + mMessage.toXML());
                        if(!TextUtils.isEmpty(MessageManager.getStringProperty(mMessage, "message.prop.seqNo"))) {
                            action = createReceiptAction(mMessage);
                        }
                    }
                }
                if(action != null){
                    MessageManager.addHandlerIntoRecver(action);
                }
                Log.i("MessageListenerManger", "chat message listener out");
            }
        };

        groupReceiptListener = stanza -> {
            handleGroupReceipt(stanza);
        };

        messageListener = stanza -> {
            handleMessage(stanza);
        };

        normalMessageFilter = stanza -> {
            return isNormalOrUntypedMessage(stanza);
        };

        mucStatusFilter = stanza -> {
            return isMucStatusMessage(stanza);
        };

        groupChatListener = stanza -> {
            handleGroupChatMessage(stanza);
        };

        groupChatFilter = stanza -> {
            return isGroupChatMessage(stanza);
        };

        mucMessageListener = stanza -> {
            handleMucMessage(stanza);
        };

        presenceListener = new StanzaListener() {
            @Override
            public void processStanza(Stanza StanzaReceiptAction) {
                final Presence mPresence = (Presence)StanzaReceiptAction;
                final String strJid = MessageManager.getJid(StanzaReceiptAction, false);
                final Jid from = mPresence.getFrom();
                final Jid to = mPresence.getTo();
                if(from != null && to != null){
                    final String fromJid = MessageManager.getJid(from, true);
                    final String toJid = MessageManager.getJid(to, true);
                    if(fromJid.equals(toJid) && AccountManager.getInstance().getUsername().equals(from.getLocalpartOrNull().toString())){
                        final String fromRes = from.getResourceOrEmpty().toString();
                        final String toRes = to.getResourceOrEmpty().toString();
                        if(!from.getResourceOrEmpty().equals(to.getResourceOrEmpty())){
                            EventBusUtils.sendEvent(new SelfPresenceEvent());
                        }
                    }
                }
                Log.i("MessageListenerManger", "presence message listener in,presence:"+mPresence.toString() + ",presence ID:"+mPresence.getStanzaId()+", type:"+mPresence.getType()+", content:"+mPresence.getExtensions()+",tips:"+mPresence.getStatus());
                if(mPresence.getType().equals(Presence.Type.unavailable)){
                    try{
                        MUCUser mucUser = (MUCUser)mPresence.getExtension("x", "http://jabber.org/protocol/muc#user");
                        if(mucUser != null){
                            MucRoomItem item = (MucRoomItem) mucUser.getItem();
                            final String reason = item.getReason();
                            String jid2 = item.getJid().toString();
                            final String group = strJid.split("/")[0];
                            final String strGroup = group.split("@")[0];
                            final String jid = jid2.split("/")[0];
                            if("kick".equals(reason) || "quit".equals(reason) || "removefriends".equals(reason) || "delete".equals(reason)){
                                MessageManager.addHandlerIntoRecver(new Action() {
                                    @Override
                                    public void execute() {
                                        long version = Long.parseLong(item.getVersionCode());
                                        long groupListvervode = Long.parseLong(item.getMucRoomListVersionCode());
                                        Group g = GroupManager.getInstance().getGroupBySimpleName(strGroup);
                                        Log.i("MessageListenerManger" , "ak-kick-or-quit-remote ver-code:"+version+",list-ver-code:"+groupListvervode+",local-ver-code:"+g.getmVersionCode()+",g-onwer:"+g.getOwner());
                                        String operator = "";
                                        if(item.getActor().toString().contains("/"))
                                            operator = item.getActor().toString().split("/")[0];
                                        Log.i("MessageListenerManger","user: "+jid+" quit or be kicked from group:"+strJid+",operator:"+operator);
                                        if(("kick".equals(reason) && AccountManager.getInstance().getUsername().equals(jid.split("@")[0])) || ("quit".equals(reason) && AccountManager.getInstance().getUsername().equals(jid.split("@")[0]))){
                                            Log.w("MessageListenerManger","owner kick me or I quit this group ");
                                            MessageManager.addHandlerIntoRecver(new GroupRemovalAction(g,g.getNickName(), reason, groupListvervode, operator));
                                            return;
                                        }
                                        GroupUser gu = g.getMemberByJID(jid);
                                        long currentTime = DateUtils.getRightTime();
                                        String tips = null;
                                        if("kick".equals(reason) || "removefriends".equals(reason)){
                                            tips = StringUtils.generateGroupTipsContent(StringRes.x_removed_group, group, jid,operator);
                                        }else if("quit".equals(reason)){
                                            tips = StringUtils.generateGroupTipsContent(StringRes.x_quit_group, group, jid,operator);
                                        }else if("delete".equals(reason)){
                                            tips = item.getContent();
                                            Log.i("parseXml", "xml is " + tips);
                                            if(TextUtils.isEmpty(tips)){
                                                tips = StringUtils.generateGroupTipsContent(StringRes.x_quit_group_by_system, group, jid,operator);
                                            }
                                        }
                                        User user = g.getUserByJid(jid);
                                        if(user != null && !UserManager.getInstance().isMyFriend(jid)) {
                                            UserManager.getInstance().addOneStrangerOrUpdateInDB(user);
                                        }
                                        EventBusUtils.sendEvent(new SyncCheckEvent());
                                        if(("kick".equals(reason) || "removefriends".equals(reason)) && g.isOwnerOrManager(AccountManager.getInstance().getUsername())){
                                            Log.w("MessageListenerManger","I am the operator to kick group member");
                                            MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(g.getOwner()), group, "group", "recv_message", currentTime, tips, false);
                                        }else if(("quit".equals(reason) || "delete".equals(reason)) && g.isOwnerOrManager(AccountManager.getInstance().getUsername()) && g.isLeaveGroupRemind()){
                                            MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(g.getOwner()), group, "group", "recv_message", currentTime, tips, false);
                                        }
                                        g.removeOneMemberFromMap(gu.getName());
                                        Map managerMap = g.getmGroupManagerMap();
                                        if(managerMap.get(gu.getName()) != null){
                                            managerMap.remove(gu.getName());
                                        }
                                        Log.i("MessageListenerManger","lwxversion is " +version + "***" + g.getmVersionCode() + "***" + groupListvervode + "***"+GroupManager.getInstance().getGroupListVersionCode());
                                        if((version - 1) == g.getmVersionCode() && StringUtils.dontNeedSyncAllGroup(GroupManager.getInstance().getGroupListVersionCode(), groupListvervode, 2)){
                                            g.setmVersionCode(version);
                                            GroupManager.getInstance().updateGroupMembersInfoInDB(g);
                                            GroupManager.getInstance().updateGroupsListSyncInfo(groupListvervode);
                                        }else {
                                            GroupManager.getInstance().syncGroupsListInfo(groupListvervode);
                                        }
                                        NoticeManager.getInstance().clearGroupAtMessageNotify(group, jid.split("@")[0]);
                                        EventBus.getDefault().post(new GroupMemberEvent(jid.split("@")[0], group.split("@")[0]));
                                        AppContextHolder.sendRefreshGroupInfoBrocast(null);
                                        AppContextHolder.sendRefreshGroupListBrocast();
                                        AppContextHolder.sendRefreshMsgBroadcast();
                                    }
                                });
                            }
                            Log.w("MessageListenerManger","recv single unknown in presence");
                        }else {
                            String resource = MessageManager.getResource(mPresence);
                            Akeychat.DesktopStatusInfo dsi = (Akeychat.DesktopStatusInfo) AccountManager.getInstance().getDesktopStatusInfoMap().get(resource);
                            if(dsi != null){
                                AccountManager.getInstance().getDesktopStatusInfos().remove(dsi);
                            }
                            Log.w("MessageListenerManger","recv single unknown in presence,item is null.");
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        return;
                    }
                } else {
                    try{
                        MUCUser mucUser = (MUCUser)mPresence.getExtension("x", "http://jabber.org/protocol/muc#user");
                        if(mucUser == null){
                            Log.w("MessageListenerManger", "some presence ignore");
                            return;
                        }
                        MucRoomItem item = (MucRoomItem) mucUser.getItem();
                        String jid2 = item.getJid().toString();
                        String role = item.getRole().toString();
                        final String group = strJid.split("/")[0];
                        final String strGroup = group.split("@")[0];
                        final String jid = jid2.split("/")[0];
                        if("moderator".equals(role)){
                            Group g = GroupManager.getInstance().getGroupBySimpleName(strGroup);
                            String versionCode = item.getVersionCode();
                            if(TextUtils.isEmpty(versionCode)){
                                Log.w("MessageListenerManger", "group version code is null,can't recognize ignore this presence");
                                return;
                            }
                            long version = Long.parseLong(versionCode);
                            long groupListvervode = Long.parseLong(item.getMucRoomListVersionCode());
                            Log.i("MessageListenerManger" , "local group ver-code:"+g.getmVersionCode()+",remote-ver-code:"+version+",list-ver:"+groupListvervode);
                            User userActor = UserManager.getInstance().getUserInfoByJid(item.getActor().toString().split("/")[0]);
                            long currentTime = DateUtils.getRightTime();
                            String actorName = userActor != null?userActor.getName():g.getOwner();
                            if(g.isOwnerOrManager(AccountManager.getInstance().getUsername()) || !g.isMemberHide()){
                                generateGroupTips(group, jid, currentTime, item.getNickName(), actorName);
                            }
                            MessageManager.addHandlerIntoGroup(strGroup, new long[]{version, groupListvervode});
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        Log.e("MessageListenerManger","presence type is available ,err happen");
                    }
                }
                Log.i("MessageListenerManger", "presence message listener out");
            }

        };

        channelFollowListener = stanza -> {
            handleFollowChannelPresence(stanza);
        };

        botFollowListener = stanza -> {
            handleFollowBotPresence(stanza);
        };

        topMsgListener = stanza -> {
            handleTopMsgChangePresence(stanza);
        };

        attentionListener = stanza -> {
            handleAttentionChangePresence(stanza);
        };

        groupInfoListener = stanza -> {
            handleGroupInfoPresence(stanza);
        };

        groupMemberListener = stanza -> {
            handleGroupMemberPresence(stanza);
        };

        groupManagerListener = stanza -> {
            handleGroupManagerPresence(stanza);
        };

        subscribeListener = new StanzaListener() {
            @Override
            public void processStanza(Stanza StanzaUserAction) {
                Presence mPresence = (Presence)StanzaUserAction;
                final String jid = MessageManager.getJid(mPresence, false);
                Log.i("MessageListenerManger","recv subcribe:"+mPresence.toString() + ",from:"+jid);
                if(mPresence.getType().equals(Presence.Type.subscribe)){
                }else if(mPresence.getType().equals(Presence.Type.subscribed)){
                    final Stanza r = StanzaUserAction;
                    Log.i("MessageListenerManger", "receive subscribed packet from " + r.getFrom());
                }else{
                    String bareJidSelf = UserManager.getInstance().getUserMe().getJID();
                    SubscribeExtension ext = (SubscribeExtension) StanzaUserAction.getExtension(SubscribeExtension.ELEMENT_NAME, SubscribeExtension.NAMESPACE);
                    final Akeychat.SubscribedMessage msg = ext.getSubscribedMessage();
                    final Akeychat.SubscribeType ntfType = msg.getType();
                    final String a = msg.getAuthorizer();
                    final String b = msg.getSubscriber();
                    String aJid = msg.getAuthorizerJID();
                    if(TextUtils.isEmpty(aJid))
                        aJid = UserManager.getJidByName(a);
                    String bJid = msg.getSubscriberJID();
                    if(TextUtils.isEmpty(bJid))
                        bJid = UserManager.getJidByName(b);
                    Log.i("lwxadd","a is " + aJid + "***" + "b is " + bJid);
                    if(Akeychat.SubscribeType.Subscribed == ntfType){
                        Log.i("MessageListenerManger", "receive new-subscribed packet from " + jid);
                        if(bareJidSelf.equals(aJid)){
                            Log.i("MessageListenerManger","i'm authorizer:"+ a);
                            long friendsVersioncode = msg.getFriendsVersioncode();
                            Akeychat.UserPublicSyncResponse bInfoAs = msg.getSubscriberUserinfo();
                            User oU = UserManager.getInstance().generateAFriend(bInfoAs);
                            if(bInfoAs.hasServerId()){
                                Log.i("lwxadd","serverId is " + bInfoAs.getServerId());
                                Log.i("lwxadd","u is " + oU.getName() + "**" + oU.getJID());
                            }
                            oU.setRemarkNickName("");
                            UserManager.getInstance().addOneUserIntoContacters(oU);
                            UserManager.getInstance().saveOrUpdateUserInDBWithoutWorker(oU);
                            SyncManager.getSingleton().updateFriendsListSyncInfo(friendsVersioncode);
                            EventBus.getDefault().post(new FriendAddedEvent(oU, 2));
                            MessageManager.addHandlerIntoRecver(new Action() {
                                @Override
                                public void execute() {
                                    String nickname = oU.getName();
                                    UserManager.getInstance().removeOneStrangerFromRam(nickname);
                                    UserManager.getInstance().deleteOneStrangerFromDB(nickname);
                                    EventBusUtils.sendEvent(new FriendEvent(oU.getJID()));
                                    String other = oU.getDisplayName();
                                    String first = context.getString(StringRes.you_had_add_x);
                                    String end = context.getString(StringRes.x_as_your_friend);
                                    String newFriendTip = first + other + end;
                                    long currentTime = DateUtils.getRightTime();
                                    Role role = RoleManager.getInstance().getRoleById(UserManager.getInstance().getUserMe().getUser_role_id());
                                    if(role != null){
                                        int result = RoleManager.getInstance().getRoleResult(role, oU);
                                        if(result !=1 ) {
                                            MessageManager.getInstance().generateOneTipsMessage(oU.getJID(), oU.getJID(), "single", "recv_message", currentTime, newFriendTip, false);
                                        }
                                        else {
                                            Log.i("MessageListenerManger", "mIsAllowAddFriend, NO TipsMessage ");
                                        }
                                    }else {
                                        if (!AccountManager.getInstance().isAllowAutoAddFriend()) {
                                            MessageManager.getInstance().generateOneTipsMessage(oU.getJID(), oU.getJID(), "single", "recv_message", currentTime, newFriendTip, false);
                                        } else {
                                            Log.i("MessageListenerManger", "mIsAutoAddFriend, NO TipsMessage ");
                                        }
                                    }
                                }
                            });
                        }else if(bareJidSelf.equals(bJid)){
                            Log.i("MessageListenerManger","i'm subscriber:"+ b);
                            long friendsVersioncode = msg.getFriendsVersioncode();
                            Akeychat.UserPublicSyncResponse info = msg.getAuthorizerUserinfo();
                            final User oU = UserManager.getInstance().generateAFriend(info);
                            oU.setRemarkNickName("");
                            Log.i("MessageListenerManger","add one user:"+ oU +",user hash:"+oU.hashCode());
                            UserManager.getInstance().addOneUserIntoContacters(oU);
                            UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(oU);
                            SyncManager.getSingleton().updateFriendsListSyncInfo(friendsVersioncode);
                            EventBus.getDefault().post(new FriendAddedEvent(oU, 1));
                            MessageManager.addHandlerIntoRecver(new Action() {
                                @Override
                                public void execute() {
                                    String nickname = oU.getName();
                                    UserManager.getInstance().removeOneStrangerFromRam(nickname);
                                    UserManager.getInstance().deleteOneStrangerFromDB(nickname);
                                    Log.i("MessageListenerManger","i'm subscriber,generate tips message.");
                                    String other = oU.getDisplayName();
                                    String first = context.getString(StringRes.you_had_add_x);
                                    String end = context.getString(StringRes.x_as_your_friend);
                                    String newFriendTip = first + other + end;
                                    long currentTime = DateUtils.getRightTime();
                                    Role role = RoleManager.getInstance().getRoleById(oU.getUser_role_id());
                                    if(role != null){
                                        int result = RoleManager.getInstance().getRoleResult(role);
                                        if(result !=1 ) {
                                            MessageManager.getInstance().generateOneTipsMessage(oU.getJID(), oU.getJID(), "single", "recv_message", currentTime, newFriendTip, false);
                                        }
                                        else {
                                            Log.i("MessageListenerManger", "mIsAllowAddFriend, NO TipsMessage ");
                                        }
                                    }else {
                                        if (!AccountManager.getInstance().isAllowAutoAddFriend()) {
                                            MessageManager.getInstance().generateOneTipsMessage(oU.getJID(), oU.getJID(), "single", "recv_message", currentTime, newFriendTip, false);
                                        } else {
                                            Log.i("MessageListenerManger", "mIsAutoAddFriend, NO TipsMessage ");
                                        }
                                    }
                                }
                            });
                        }
                    }else if(Akeychat.SubscribeType.UnSubscribed == ntfType){//unscribe type
                        Log.i("MessageListenerManger", "receive new-unsubscribe packet from " + jid);
                        long friendsVersioncode = msg.getFriendsVersioncode();
                        Akeychat.UserPublicSyncResponse info = msg.getSubscriberUserinfo();
                        final User oU = UserManager.getInstance().generateAFriend(info);
                        oU.setRemarkNickName("");
                        // del user from cache & storage.
                        MessageManager.addHandlerIntoRecver(new Action() {
                            @Override
                            public void execute() {
                                removeFriendLocally(oU, friendsVersioncode);
                            }
                        });
                    }
                }
            }

            private void removeFriendLocally(User user, long friendsVersionCode){
                UserManager.getInstance().safeDeleteAFriend(user);
                SyncManager.getSingleton().updateFriendsListSyncInfo(friendsVersionCode);
            }
        };

        deleteSingleChatListener = stanza -> {
            handleDeleteSingleChatPresence(stanza);
        };

        favouriteImagesListener = stanza -> {
            handleFavouriteImagesUpdate(stanza);
        };

        clearExceptCloudListener = stanza -> {
            handleClearExceptCloudPresence(stanza);
        };

        clearIncludeCloudListener = stanza -> {
            handleClearIncludeCloudPresence(stanza);
        };

        userPrivateInfoListener = stanza -> {
            handleUserPrivateInfo(stanza);
        };

        licenseListener = stanza -> {
            handleLicenseInfo(stanza);
        };

        voipListener = stanza -> {
            handleVoipMessage(stanza);
        };

        groupInviteListener = stanza -> {
            handleGroupInviteMessage(stanza);
        };

        rolesUpdateListener = stanza -> {
            handleRolesUpdate(stanza);
        };

        otherServerListener = stanza -> {
            handleOtherServerUpdate(stanza);
        };

        serverChangedListener = stanza -> {
            handleServerChanged(stanza);
        };

        nickNameListener = stanza -> {
            handleNickNameChanged(stanza);
        };

        desktopStatusListener = stanza -> {
            handleDesktopStatusChanged(stanza);
        };

        globalParamsListener = stanza -> {
            handleGlobalParamsUpdated(stanza);
        };

        heartbeatListener = stanza -> {
            handleHeartbeat(stanza);
        };

        mucInviteListener = stanza -> {
            handleMucInvite(stanza);
        };

        mucUserFilter = new StanzaExtensionFilter("x", "http://jabber.org/protocol/muc#user");

        messageOrPresenceFilter = stanza -> {
            return isMessageOrPresence(stanza);
        };

        mucRoomRequestFilter = stanza -> {
            return isMucRoomRequest(stanza);
        };

        messageInterceptor = new MessageInterceptor();

        processMessageFilter = stanza -> {
            return shouldProcessMessage(stanza);
        };

        nodeChangedFilter = stanza -> {
            return isNodeChangedPresence(stanza);
        };

        mcuChangedFilter = stanza -> {
            return isMcuChangedPresence(stanza);
        };

        mcuChangedListener = stanza -> {
            handleMcuChanged(stanza);
        };

        nodeChangedListener = stanza -> {
            handleNodeChanged(stanza);
        };

    }

}
