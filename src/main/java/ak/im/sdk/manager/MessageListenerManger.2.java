package ak.im.sdk.manager;

import ak.im.module.ChatMessage;
import ak.im.module.ComplaintReadChangePresence;
import ak.im.module.Group;
import ak.im.module.User;
import im.utils.FileUtil;
import im.utils.Log;
import im.utils.XmlUtil;
import im.utils.EventBusUtils;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.asim.protobuf.Akeychat;

import codec.Base64Codec;

import event.UserAliasChangedEvent;
import app.event.UserUpdateEvent;
import app.event.SessionChangedEvent;
import app.event.LoginType;
import app.event.GroupInfoChangedEvent;
import event.ComplaintReadChangedEvent;
import event.ChatMessageEvent;
import event.SecModeSwitchEvent;
import app.event.PrivacyOptionEvent;

import app.ids.ActionRes;
import java.util.ArrayList;
import java.util.List;

import kd.s_2;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.pjsip.pjsua2.app.AKSipCallEvent;
import org.pjsip.pjsua2.app.CallParty;
import org.pjsip.pjsua2.app.SipCall;
import org.pjsip.pjsua2.app.VoIpManager;

import remote.RemoteDestroyHelper;

/**
 * Registers XMPP stanza listeners for private-info sync, complaint read state, MCU member changes,
 * node switching and message deletion, and holds the handlers they use.
 */
public class MessageListenerManger {

    private  StanzaListener jidListener;
    private Context context;

    private  StanzaFilter messageFilter;
    private  StanzaListener messageFilterD;

    private  StanzaListener complaintReadChangeMsgListener;

    private  StanzaListener discoverInfoListener;
    private  StanzaListener groupInviteListener2;
    private  StanzaListener callListener;


    /**
     * Decides whether a stanza goes on to message handling. Anything other than a Message or
     * Presence is rejected.
     */
    private static boolean shouldProcessMessage(Stanza stanza) {
        boolean isMessage = stanza instanceof Message;
        boolean isMessageOrPresence = isMessage || stanza instanceof Presence;

        if (!isMessageOrPresence) {
            return false;
        }

        String msgType = (String) JivePropertiesManager.getProperty(stanza, "message.prop.sys.msgtype");

        // A message that carries the server-receipts request extension is an acknowledgement, not
        // chat content, so it is filtered out.
        boolean isServerReceipt = isMessage &&
                stanza.getExtension("request", "http://akey.im/protocol/xmpp/extend/server-receipts") != null;

        boolean isUnstableChatHeart = "unstablechat_heart".equals(msgType);

        // 出席消息始终放行，消息需既非服务端回执也非心跳
        return (!isMessage || (!isServerReceipt && !isUnstableChatHeart));
    }

    private void addPrivateInfoListener(){


        StanzaFilter jidFilter= new StanzaFilter() {

            @Override
            public boolean accept(Stanza stanza) {
                if(isDelMessagePresence(stanza)) return true;
                return false;
            }
        };
        XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().addSyncStanzaListener(jidListener, jidFilter);

    }
    /**
     * Saves without touching the session table, then posts the event so open views refresh.
     */
    private static void saveAndNotifyMessage(ChatMessage chatMessage) {
        MessageManager.getInstance().saveIMMessageWithoutSession(chatMessage);
        EventBusUtils.sendEvent(new ChatMessageEvent(chatMessage, true, false));
    }

    /**
     * True for a presence that carries either the account-status or the node-switching extension.
     * Both are handled by handleNodeChanged.
     */
    private static boolean isNodeChangedPresence(Stanza stanza) {
        if (!(stanza instanceof Presence)) {
            return false;
        }

        ExtensionElement x = stanza.getExtension("x", "http://akey.im/protocol/xmpp/iq/accstatus");
        Log.i("MessageListenerManger", "nodeChangedFilter x1 is " + x);

        if (x != null) {
            return true;
        }

        ExtensionElement x1 = stanza.getExtension("x", "http://akey.im/protocol/xmpp/iq/accnodeswitching");
        Log.i("MessageListenerManger", "nodeChangedFilter x is " + x1);

        return x1 != null;
    }
    private void addComplaintReadListener(){

        StanzaFilter complaintReadChangeMsgFilter =  stanza -> hasDesktopStatusProperty(stanza);
        //在连接上添加监听消息的回调
        XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().addSyncStanzaListener(complaintReadChangeMsgListener, complaintReadChangeMsgFilter);
    }

    /**
     * Applies a private-info sync push against the locally stored version of "my_private_info". If
     * the remote version is not newer, the push is stale or a duplicate and is ignored. If it is
     * exactly one ahead, the delta is applied in place. Any larger gap means intermediate pushes
     * were missed, so a full sync is requested instead. For example, with a local version of 5, a
     * remote 6 is applied as a delta, a remote 8 triggers a full sync, and a remote 5 is dropped.
     */
    private static void handleUserPrivateSync(Akeychat.UserPrivateSyncResponse userExPrivateInfo) {
        long responseVersionCode;
        List<String> userList = new ArrayList<>();
        userList.add("my_private_info");
        SparseArray<Long> infoVersionCode = SyncManager.getSingleton().getSyncInfoVersionCode(userList);
        // Only one key was requested, so the result is read from index 0.
        long localVersionCode = infoVersionCode.get(infoVersionCode.keyAt(0));
        Log.i("MessageListenerManger", "userExPrivateInfo.local ver code:" + localVersionCode + ",remote ver code:" + userExPrivateInfo.getVersioncode());
        if (localVersionCode >= userExPrivateInfo.getVersioncode()) {
            Log.w("MessageListenerManger", "userExPrivateInfo.versioncode error,ignore.");
            return;
        }

        // The stored version is advanced only at the end of this branch. If a step throws, the
        // version stays put and the same delta can be applied again later.
        if (localVersionCode == (userExPrivateInfo.getVersioncode() - 1)) {
            if (userExPrivateInfo.hasWithProperties()) {
                Log.w("MessageListenerManger", "presence modify：" + userExPrivateInfo.getWithProperties().toString());
                if(userExPrivateInfo.getWithProperties().getPushstatusCount()>0)
                {
                    for(int i=0;i<userExPrivateInfo.getWithProperties().getPushstatusCount();i++)
                    {
                        Akeychat.UserPrivateWithBoolean pushstatus= userExPrivateInfo.getWithProperties().getPushstatus(i);
                        String with = pushstatus.getWithId();
                        Boolean value = pushstatus.getValue();
                        // An id containing "_" is treated as a group, and its simple name is the
                        // part before "@". Any other id is treated as a contact.
                        if (!with.contains("_")) {
                            if(UserManager.getInstance().contactersContainsKey(with)){
                                User user = UserManager.getInstance().getContacterByUserName(UserManager.getInstance().getUserNameByJid(with));
                                if(user==null) continue;
                                // The pushed value is stored inverted: a value of true sets
                                // pushStatus to false.
                                Log.i("MessageListenerManger","modify.user:"+user.getName()+",pushStatus:"+!value);
                                user.setPushStatus(!value);
                                UserManager.getInstance().updateContactPushStatus(user);
                                EventBusUtils.sendEvent(new UserUpdateEvent(true, user));
                            }
                        }else {
                            Group simpleNameCache = GroupManager.getInstance().getGroupBySimpleName(with.split("@")[0]);

                            if (simpleNameCache==null) continue;

                            Log.i("MessageListenerManger","modify.group:"+simpleNameCache.getSimpleName()+",pushStatus:"+!value);

                            simpleNameCache.setPushStatus(!value);
                            GroupManager.getInstance().updateGroupPushStatus(simpleNameCache.getPushStatus(),simpleNameCache);
                            EventBusUtils.sendEvent(new GroupInfoChangedEvent(simpleNameCache));

                        }
                    }
                }
                if(userExPrivateInfo.getWithProperties().getAliasCount()>0){
                    for(int i=0;i<userExPrivateInfo.getWithProperties().getAliasCount();i++)
                    {
                        Akeychat.UserPrivateWithString alias= userExPrivateInfo.getWithProperties().getAlias(i);
                        String with = alias.getWithId();
                        String value = alias.getValue();
                        // Aliases only apply to ids already in the contact list. Unknown ids are
                        // skipped.
                        if(UserManager.getInstance().contactersContainsKey(with)){
                            User user = UserManager.getInstance().getContacterByUserName(UserManager.getInstance().getUserNameByJid(with));
                            if(user==null) continue;
                            Log.i("MessageListenerManger","modify.user:"+user.getName()+",alias:"+value);
                            user.setRemarkNickName(value);
                            UserManager.getInstance().updateContactAlias(user);
                            EventBus.getDefault().post(new UserAliasChangedEvent(user.getName(), user));
                        }
                    }
                }
                if(userExPrivateInfo.getWithProperties().getFocusListCount()>0)
                {
                    for(int i=0;i<userExPrivateInfo.getWithProperties().getFocusListCount();i++)
                    {
                        Akeychat.UserPrivateWithString focuslist= userExPrivateInfo.getWithProperties().getFocusList(i);
                        String with = focuslist.getWithId();
                        String value = focuslist.getValue();
                        Group simpleNameCache = GroupManager.getInstance().getGroupBySimpleName(with.split("@")[0]);
                        if (simpleNameCache==null) continue;
                        Log.i("MessageListenerManger","modify.group:"+simpleNameCache.getSimpleName()+",focus list:"+value);
                        // The focus-list value is expected to be a JSON array string.
                        simpleNameCache.setmAttentionList(JSON.parseArray(value));
                        GroupManager.getInstance().updateGroupAttentionListInDB(simpleNameCache);
                    }
                }
            }
            // Deletions reset the property on the in-memory user or group when it can be found.
            // Ids that resolve to nothing are skipped.
            if (userExPrivateInfo.hasDelwithproperties()) {
                Log.w("MessageListenerManger", "presence delete：" + userExPrivateInfo.getDelwithproperties().toString());
                if(userExPrivateInfo.getDelwithproperties().getDelpushstatuswithCount()>0){
                    for(int i=0;i<userExPrivateInfo.getDelwithproperties().getDelpushstatuswithCount();i++)
                    {
                        String with = userExPrivateInfo.getDelwithproperties().getDelpushstatuswith(i);
                        if(!with.contains("_")){
                            User user = UserManager.getInstance().getUserInfoByName(UserManager.getInstance().getUserNameByJid(with),false,false);
                            if(user!=null){
                                user.setPushStatus(false);
                                Log.i("MessageListenerManger","delete.user:"+user.getName()+",pushStatus:"+user.getPushStatus());
                            }
                        }
                        else {
                            Group simpleNameCache = GroupManager.getInstance().getGroupBySimpleName(with.split("@")[0]);
                            if (simpleNameCache != null) {
                                simpleNameCache.setPushStatus(false);
                                Log.i("MessageListenerManger","delete.group:"+simpleNameCache.getSimpleName()+",pushStatus:"+simpleNameCache.getPushStatus());
                            }
                        }
                    }
                }

                if(userExPrivateInfo.getDelwithproperties().getDelaliaswithCount()>0){
                    for(int i=0;i<userExPrivateInfo.getDelwithproperties().getDelaliaswithCount();i++)
                    {
                        String with = userExPrivateInfo.getDelwithproperties().getDelaliaswith(i);
                        // Unlike the push-status deletions above, this id is passed to the lookup
                        // as it is, without converting it from a jid to a user name.
                        User user = UserManager.getInstance().getUserInfoByName(with,false,false);
                        if(user!=null){
                            user.setRemarkNickName("");
                            Log.i("MessageListenerManger","delete.user:"+user.getName()+",alias:"+user.getRemarkNickName());
                        }
                    }

                }

                if(userExPrivateInfo.getDelwithproperties().getDelfocusListwithCount() > 0){
                    for(int i=0;i<userExPrivateInfo.getDelwithproperties().getDelfocusListwithCount();i++)
                    {
                        String simpleName = userExPrivateInfo.getDelwithproperties().getDelfocusListwith(i);
                        Group group = GroupManager.getInstance().getGroupBySimpleName(simpleName);
                        if(group!=null){
                            group.setmAttentionList(JSON.parseArray(""));
                            Log.i("MessageListenerManger","delete.group:"+group.getSimpleName()+",focuslist:"+group.getmAttentionList());
                        }
                    }
                }
            }
            SyncManager.getSingleton().generateUserMePrivateInfoSyncResponse(userExPrivateInfo);
            // Each option is posted only when the response explicitly carries it. Absent fields
            // leave the current setting unchanged.
            if(userExPrivateInfo.hasSecModeSwitchHidden()){
                EventBusUtils.sendEvent(new SecModeSwitchEvent(1,userExPrivateInfo.getSecModeSwitchHidden()));
            }
            if(userExPrivateInfo.hasSendRecvReadReceipts()){
                EventBusUtils.sendEvent(new PrivacyOptionEvent(1,userExPrivateInfo.getSendRecvReadReceipts()));
            }
            if(userExPrivateInfo.hasSendDestroyReceipts()){
                EventBusUtils.sendEvent(new PrivacyOptionEvent(2,userExPrivateInfo.getSendDestroyReceipts()));
            }
            if(userExPrivateInfo.hasShowReceiptsLabel()){
                EventBusUtils.sendEvent(new PrivacyOptionEvent(4,userExPrivateInfo.getShowReceiptsLabel()));
            }
            if(userExPrivateInfo.hasAkeyidsearch()){
                EventBusUtils.sendEvent(new PrivacyOptionEvent(5,userExPrivateInfo.getAkeyidsearch()));
            }
            if(userExPrivateInfo.hasPhonesearch()){
                EventBusUtils.sendEvent(new PrivacyOptionEvent(6,userExPrivateInfo.getPhonesearch()));
            }
            // The new version is recorded last, so it reflects a delta that has already been
            // applied.
            SyncManager.getSingleton().updateSyncInfo("my_private_info", userExPrivateInfo.getVersioncode());
        }
        else{
            Log.i("MessageListenerManger", "sync my pri all");
            // The full sync targets the remote version, so the local version catches up even
            // across a gap.
            responseVersionCode = userExPrivateInfo.getVersioncode();
            Log.i("MessageListenerManger", "sync my info ret:" + SyncManager.getSingleton().syncMyPrivateInfo(responseVersionCode));
        }
    }


    /**
     * True only for a presence that carries the MCU extension.
     */
    private static boolean isMcuChangedPresence(Stanza stanza) {
        if (!(stanza instanceof Presence)) {
            return false;
        }

        ExtensionElement x = stanza.getExtension("x", "http://akey.im/protocol/xmpp/iq/mcu");
        Log.i("MessageListenerManger", "mcuChangedFilter x1 is " + x);
        return x != null;
    }
    private void addMcuChangedListener(){
        StanzaFilter mcuChangedFilter =stanza1 ->  hasFavouriteImagesInfo(stanza1);

        XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().addSyncStanzaListener(groupInviteListener2, mcuChangedFilter);

    }

    /**
     * Publishes the ids of complaints marked as read. The cast assumes the filter passes only
     * presences. A missing extension or a bad payload is caught below and only printed, so no
     * event is sent.
     */
    private static void handleComplaintReadChange(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {

        Presence presence=(Presence)packet;
        Log.i("MessageListenerManger","complaintReadChangeMsgListener presence listener in,presence:"+presence.toString()+",presence ID:"+presence.getStanzaId());
        ComplaintReadChangePresence readChangePresence=(ComplaintReadChangePresence)presence.getExtension(ComplaintReadChangePresence.ELEMENT,ComplaintReadChangePresence.NAME_SPACE);

        try {
            // The payload is Base64 inside the extension element and decodes to a protobuf
            // message.
            com.asim.protobuf.Akeychat.ComplainSetReadedPresence complainSetReaded=com.asim.protobuf.Akeychat.ComplainSetReadedPresence.parseFrom(Base64Codec.decode(readChangePresence.getProtobuf(), 0));
            EventBusUtils.sendEvent(new ComplaintReadChangedEvent(complainSetReaded.getIdList()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges MCU member-list changes into the ongoing call. It only acts when the current call is
     * a conference with the same call id. Members are matched by name, and any name not already
     * among the callees is appended as a non-caller that is not yet in the room. Existing callees
     * are never removed here.
     */
    private static void handleMcuChanged(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        String protobuf = XmlUtil.parseRoleXml(stanza.toXML().toString(), "http://www.jivesoftware.com/xmlns/xmpp/properties", "presence.prop.mcu.memberchanged");
        if (!TextUtils.isEmpty(protobuf)) {
            Log.i("MessageListenerManger", "mcuChangedListener is member update");
            try {
                Akeychat.McuMemberChangedPresence presence = Akeychat.McuMemberChangedPresence.parseFrom(Base64Codec.decode(protobuf));
                Log.i("MessageListenerManger", "mcuChangedListener is member update:" + presence);
                List<String> memberList = presence.getMemberList();
                String callid = presence.getCallId();
                SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();
                if (currentCall != null && currentCall.isConference && callid.equals(currentCall.akeyCallId)) {
                    ArrayList<String> newOrInCurr = new ArrayList<>();
                    for (String newmember : memberList) {
                        boolean isNew = true;
                        for (CallParty member : currentCall.callees) {
                            if (member.name.equals(newmember)) {
                                isNew = false;
                                break;
                            }
                        }
                        if (isNew) {
                            newOrInCurr.add(newmember);
                        }
                    }
                    for (String newOr : newOrInCurr) {
                        CallParty party = new CallParty();
                        party.name = newOr;
                        party.setCaller(false);
                        party.setInRoom(false);
                        currentCall.callees.add(party);
                    }
                    // The refresh event is sent only when at least one member was added, so a push
                    // that changes nothing does not redraw the UI.
                    if (newOrInCurr.size() > 0) {
                        EventBusUtils.sendEvent(new AKSipCallEvent(101, null, "presence-refresh-members"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("MessageListenerManger", "nodeChangedListener failed1 ,error is " + e.getMessage());
            }
        }
    }
    private void addGroupListener(){

        StanzaFilter publicPresenceFilter=stanza -> isPublicPresenceExtension(stanza);

        XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().addSyncStanzaListener(callListener, publicPresenceFilter);

    }


    /**
     * Messages for a group that the group manager cannot find by simple name are dropped and only
     * logged. Otherwise the database row id becomes the message id before notification and the
     * event are sent.
     */
    private static void handleGroupMessage(String userName, String from, String body, ChatMessage chatMessage) {
        if (!GroupManager.getInstance().groupExistsInGroupmanagerBySimplename(userName)) {
            Log.d("MessageListenerManger", "receive message from unknown group " + chatMessage.getWith());
        } else {
            long id1 = MessageManager.getInstance().saveIMMessageWithoutSession(chatMessage);
            chatMessage.setId("" + id1);
            NotifyManager.getInstance().dispatchGroupMsg(from, body, false);
            EventBusUtils.sendEvent(new ChatMessageEvent(chatMessage, true, false));
        }
    }

    // 处理服务器检查返回的重连标志位
    private static s_2 handleReconnect(Boolean needReconnect) {
        Log.i("MessageListenerManger", "needreconnect:" + needReconnect);
        if (needReconnect) {
            XMPPConnectionManager.ConnectionHolder.getInstance().destroy(true);
            EventBusUtils.sendEvent(new LoginType("normal_auto_login"));
        }
        return null;
    }

    private void addNodeChangedListener(){


        StanzaFilter stanzaFilter=stanza -> isDesktopStatusExtension(stanza);
        XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().addSyncStanzaListener(discoverInfoListener, stanzaFilter);

    }

    /**
     * Handles a remote destroy of one message. The broadcast is sent only if the message is not
     * already hidden. For file messages, an active download is stopped; otherwise the downloaded
     * local copy is deleted.
     */
    private void handleMessageDelete(String msgUniqueId, Message stanza, String with) {
        ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(msgUniqueId);
        if (chatMessage != null) {
            if (!"hide".equals(chatMessage.getStatus())) {
                Intent intent = new Intent(ActionRes.ACTION_MESSAGE_DESTROYED);
                intent.putExtra("message.prop.type.chat", chatMessage);
                context.sendBroadcast(intent);
            }
            if ("file".equals(chatMessage.getType())) {
                if (DownloadManager.getInstance().isDownloading(msgUniqueId)) {
                    Log.i("MessageListenerManger", "stopDownloadingFile");
                    DownloadManager.getInstance().stopDownloadingFile(msgUniqueId);
                } else {
                    Log.i("MessageListenerManger", "deleteFile");
                    FileUtil.deleteFile(FileUtil.getUserFilePath() + chatMessage.getAttachment().getFilename());
                }
            }
        }
        // The destroy event is sent even when no local message was found, in which case it
        // receives null.
        AccountManager.getInstance().setIsstopdownloadover(false);
        RemoteDestroyHelper.sendRemoteDestroyEvent(chatMessage);
        // 自己发送的表情附件不删除
        try {
            if (chatMessage != null && "send_message".equals(chatMessage.getDir()) && FileUtil.getEmoticonPath() != null && chatMessage.getAttachment() != null && chatMessage.getAttachment().getSrcUri() != null) {
                if (!chatMessage.getAttachment().getSrcUri().contains(FileUtil.getEmoticonPath())) {
                    MessageManager.getInstance().deleteChatMessageAttachment(chatMessage);
                }
            } else {
                MessageManager.getInstance().deleteChatMessageAttachment(chatMessage);
            }
        }catch (Exception e){
            e.printStackTrace();
            MessageManager.getInstance().deleteChatMessageAttachment(chatMessage);
        }
        // The message is hidden after its attachment is handled, whether or not a local copy
        // existed.
        MessageManager.getInstance().hideMessageByUniqueId(msgUniqueId);

        // Session unread counts are adjusted only for a local message with a non-empty unique id.
        // Attention messages use the "reduce other" variant of the update.
        if ((chatMessage != null) && (chatMessage.getUniqueId() != null) && (chatMessage.getUniqueId().length() > 0)) {
            // 更新会话表
            if (SessionManager.getInstance().isAttentionMsg(chatMessage)) {
                SessionManager.getInstance().updateSessionUnreadCountReduceOtherByDefault(chatMessage.getWith(), chatMessage.getTimestamp(), msgUniqueId);
            } else {
                SessionManager.getInstance().updateSessionUnreadCountReduceByDefault(chatMessage.getWith(), chatMessage.getTimestamp(), msgUniqueId);
            }
            EventBusUtils.sendEvent(new ChatMessageEvent(chatMessage, true));
            EventBusUtils.sendEvent(new SessionChangedEvent(with));
        } else {
            if (chatMessage == null) {
                chatMessage = new ChatMessage();
            }
            chatMessage.setUniqueId(msgUniqueId);
            chatMessage.setWith(MessageManager.getStringProperty(stanza, "message.prop.with"));
        }
    }




    /**
     * Handles account-status and node-switching presences. The account-status payload is only
     * parsed and logged. Node-switching ids are collected into jidList. Each payload is parsed
     * separately, so a failure in one does not stop the other. The server check always runs, even
     * with an empty list, and its result goes to handleReconnect.
     */
    private static void handleNodeChanged(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        Log.i("MessageListenerManger", "nodeChangedListener");
        List<String> jidList = new ArrayList<>();
        String protobuf0 = XmlUtil.parseRoleXml(packet.toXML().toString(), "http://www.jivesoftware.com/xmlns/xmpp/properties", "presence.prop.acc.status");
        if (!TextUtils.isEmpty(protobuf0)) {
            Log.i("MessageListenerManger", "nodeChangedListener is node update");
            try {
                Akeychat.UpdateAccStatusPresence presenceNotice = Akeychat.UpdateAccStatusPresence.parseFrom( Base64Codec.decode(protobuf0));
                Log.i("MessageListenerManger", "nodeChangedListener is node update:" + presenceNotice);

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("MessageListenerManger", "nodeChangedListener failed1 ,error is " + e.getMessage());

            }
        }
        String protobuf1 = XmlUtil.parseRoleXml(packet.toXML().toString(), "http://www.jivesoftware.com/xmlns/xmpp/properties", "presence.prop.acc.nodeswitching");
        if (!TextUtils.isEmpty(protobuf1)) {
            Log.i("MessageListenerManger", "nodeChangedListener is node switch");
            try {
                Akeychat.AccNodeSwitchingPresence presenceNotice = Akeychat.AccNodeSwitchingPresence.parseFrom( Base64Codec.decode(protobuf1));
                Log.i("MessageListenerManger", "nodeChangedListener is node switch:" + presenceNotice);
                jidList.addAll(presenceNotice.getIdList());

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("MessageListenerManger", "nodeChangedListener failed2 ,error is " + e.getMessage());
            }
        }
        AKCDiscoverManager.InstanceHolder.getInstance().checkServer(MessageListenerManger:: handleReconnect, jidList);
    }


    private void addNodeSwitchListener(){

        StanzaFilter publicPresenceFilter1 = stanza -> hasGlobalParamsProperty(stanza);
        XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().addSyncStanzaListener(messageFilterD, publicPresenceFilter1);

     }

}
