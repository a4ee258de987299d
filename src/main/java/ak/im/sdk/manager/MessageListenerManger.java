package ak.im.sdk.manager;

import ak.im.callback.JoinGroupHandler;
import ak.im.module.AKSessionBean;
import ak.im.module.ChatMessage;
import ak.im.module.DelMessagePresence;
import ak.im.module.DelSession;
import ak.im.module.IMMessage;
import ak.im.module.MessageInterceptor;
import im.utils.Log;
import im.utils.EventBusUtils;
import android.content.Context;
import android.text.TextUtils;
import com.asim.protobuf.Akeychat;

import codec.Base64Codec;
import app.event.SessionChangedEvent;
import app.event.PushEvent;
import event.ToastEventFactory;
import app.event.CloseChatEvent;
import app.event.TagTypePair;
import event.ChatMessageEvent;
import event.MessagesDeletedEvent;
import res.StringRes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.pjsip.pjsua2.app.VoIpManager;

import extension.ClearPresenceExtension;
import extension.SessionCleanUnreadExtension;
import extension.IncludeCloudPresenceExtension;
import extension.ClearMessageExceptCloudExtension;
import extension.ClearMessageIncludeMiyunExtension;
import extension.NewSubscribeExtension;
import extension.ExceptCloudPresenceExtension;
import extension.ExUserPrivateUpdateExtension;

public class MessageListenerManger {

    public boolean enabled = false;
    private StanzaListener defaultListener = stanza -> {
        handleComplaintReadChange(stanza);
    };
    private StanzaListener messageFilterD;
    private StanzaListener globalParamsListener;
    private StanzaListener screenshotListener;
    private StanzaListener groupNoticeListener;
    private StanzaListener kickListener;
    private StanzaFilter memberListener;
    private StanzaFilter interceptorFilter;
    private StanzaListener descverListener;
    private StanzaFilter stanzaFilter;
    private StanzaListener jidListener;
    private StanzaListener mucReceiptListener;
    private StanzaListener discoverInfoListener;
    private StanzaListener deliveryReceiptListener;
    private StanzaListener complaintReadListener;
    private StanzaListener callListener;
    private StanzaListener mucInviteListener;
    private StanzaListener groupMessageListener;
    private StanzaListener feedbackListener;
    private StanzaListener groupInviteListener;
    private StanzaListener groupInviteListener2;
    private StanzaListener chatMessageListener;
    private StanzaListener ctrlMessageListener;
    private StanzaListener chatListener;
    private StanzaListener desktopStatusListener;
    private StanzaListener channelMessageListener;
    private StanzaListener deleteSingleMsgListener;
    private StanzaListener cleanUnreadListener;
    private StanzaListener bulkListener;
    private StanzaListener listenerF;
    private StanzaListener feedbackReceiptListener;
    private StanzaListener heartbeatListener;
    private StanzaListener mucListenerI;
    private StanzaListener listenerJ;
    private StanzaListener listenerK;
    private StanzaListener listenerL;
    private StanzaFilter messageFilterM;
    private StanzaFilter channelMessageFilter;
    private StanzaFilter messageFilterO;
    private MessageInterceptor messageInterceptor;
    private StanzaFilter attachmentFilter;
    public boolean flagR;
    public boolean flagS;
    private StanzaFilter desktopStatusFilter;
    private StanzaFilter filterU;
    private StanzaListener botMessageListener;
    private StanzaListener contactListener;
    private Context context;

    private static boolean hasOtherServerInfo(Stanza packet) {
        ExtensionElement extChild = packet.getExtension("x", "http://akey.im/protocol/xmpp/iq/otherserverinfo");
        return extChild != null;
    }

    private static void clearSessionMessages(final String sessionId, final Akeychat.ChatSessionDeletePresence chatSessionDeletePresence) {
        AKSessionBean sessionBean = SessionManager.getInstance().getAKSessionBySessionId(sessionId);
        if (sessionBean == null) {
            Log.w("MessageListenerManger", "session is null:" + sessionId);
            return;
        }
        String with = sessionBean.getWith();
        if (TextUtils.isEmpty(with)) return;
        if ("single".equals(sessionBean.getChatType()))
            NotifyManager.getInstance().clearIMMessageNotify(UserManager.getInstance().getUserIncontacters(with));
        else NotifyManager.getInstance().clearIMMessageNotify(with);
        if (chatSessionDeletePresence.hasIsClearScreen())
            MessageManager.getInstance().deleteSessionMessage(with, chatSessionDeletePresence.getIsClearScreen());
        else MessageManager.getInstance().deleteSessionMessage(with);
    }

    private static boolean hasOtherServerInfoSelf(Stanza packet) {
        ExtensionElement extChild = packet.getExtension("x", "http://akey.im/protocol/xmpp/iq/otherserverinfoself");
        return extChild != null;
    }

    private static void handleSessionPresence(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        Presence presence = (Presence) packet;
        final String from = packet.getFrom().toString();
        final SessionCleanUnreadExtension ExtSessionCleanUnreadInfo = (SessionCleanUnreadExtension) presence.getExtension(SessionCleanUnreadExtension.ELEMENT, SessionCleanUnreadExtension.NAMESPACE);
        String sessionId = null;
        if (ExtSessionCleanUnreadInfo != null) {
            Log.i("MessageListenerManger", "clean-unread-num presence listener in,presence");
            try {
                final Akeychat.ChatSessionCleanUnreadPresence chatSessionCleanUnreadPresence = Akeychat.ChatSessionCleanUnreadPresence.parseFrom(Base64Codec.decode(ExtSessionCleanUnreadInfo.getProtobuf()));
                if (chatSessionCleanUnreadPresence != null) {
                    sessionId = chatSessionCleanUnreadPresence.getSessionId();
                    Log.i("MessageListenerManger", "clean-unread-num,sessionId:" + sessionId);
                }
                if (TextUtils.isEmpty(sessionId)) {
                    Log.i("MessageListenerManger", "clean-unread-num,sessionId is null.");
                    return;
                }
                final String myResource = AccountManager.getInstance().getResource();
                if (from.contains("/") && from.split("@")[0].equals(AccountManager.getInstance().getUsername()) &&
                        from.split("/")[1].equals(myResource)) {
                    Log.w("MessageListenerManger", "clean-unread-num,it's me do nothing");
                } else {
                    final String finalSessionId = sessionId;
                    MessageManager.addHandlerIntoRecver(() -> cleanUnreadSessionNotification(chatSessionCleanUnreadPresence, finalSessionId));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            DelSession delSession = (DelSession) presence.getExtension(DelSession.ELEMENT, DelSession.NAME_SPACE);
            Log.i("MessageListenerManger", "delete-session presence listener in,presence:" + delSession);
            if (delSession != null) {
                try {
                    final Akeychat.ChatSessionDeletePresence chatSessionDeletePresence = Akeychat.ChatSessionDeletePresence.parseFrom(Base64Codec.decode(delSession.getProtobuf()));
                    if (chatSessionDeletePresence != null) {
                        sessionId = chatSessionDeletePresence.getSessionId();
                        Log.i("MessageListenerManger", "delete-session,sessionId:" + sessionId);
                        EventBusUtils.sendEvent(new TagTypePair(sessionId,2));
                    }
                    if (TextUtils.isEmpty(sessionId)) {
                        Log.i("MessageListenerManger", "delete-session,sessionId is null.");
                        return;
                    }
                    final String myResourceDelSession = AccountManager.getInstance().getResource();
                    if (from.contains("/") && from.split("@")[0].equals(AccountManager.getInstance().getUsername()) &&
                            from.split("/")[1].equals(myResourceDelSession)) {
                        Log.w("MessageListenerManger", "delete-session,it's me do nothing");
                    } else {
                        final String finalSessionId1 = sessionId;
                        MessageManager.addHandlerIntoRecver(() -> clearSessionMessages(finalSessionId1, chatSessionDeletePresence));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean hasRolesInfo(Stanza packet) {
        ExtensionElement extChild = packet.getExtension("x", "http://akey.im/protocol/xmpp/iq/rolesinfo");
        return extChild != null;
    }

    private static void deleteChatMessagesBySeqNos(final String sessionId, List seqNos) {
        final AKSessionBean sessionBean = SessionManager.getInstance().getAKSessionBySessionId(sessionId);
        if (sessionBean == null) {
            Log.w("MessageListenerManger", "session is null:" + sessionId);
            return;
        }
        final String targetJid = sessionBean.getWith();
        IMMessage lastMsg = SessionManager.getInstance().getLastMessage(targetJid);
        List<ChatMessage> deletedMsgs = new ArrayList<>();
        for (int i = 0; i < seqNos.size(); i++) {
            long nSeqNo = (Long) seqNos.get(i);
            ChatMessage msg = MessageManager.getInstance().getOneMsgByWithAndSeqNo(targetJid, nSeqNo);
            if (msg != null) {
                MessageManager.getInstance().delChatHisById(msg.getId());
                MessageManager.getInstance().deleteChatMessageAttachment(msg);
                if ("unread".equals(msg.getReadStatus())) {
                    SessionManager.getInstance().updateSessionUnreadWhenDelUnreadMsg(targetJid);
                }
                //删除会话lastmessage
                if (msg.getUniqueId().equals(lastMsg.getUniqueId())) {
                    SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(msg);
                }
                deletedMsgs.add(msg);
            }
        }
        MessagesDeletedEvent event = new MessagesDeletedEvent();
        event.deletedMessages = deletedMsgs;
        EventBusUtils.sendEvent(event);
    }

    private static boolean hasDiscoverInfoUpdate(Stanza packet) {
        String propname = "presence.prop.app.update.discoverinfo";
        return (MessageManager.getStringProperty(packet, propname) != null);
    }

    private static void handleDeleteSingleChatPresence(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        Presence presence = (Presence) packet;
        Log.i("MessageListenerManger", "delete-singleChatMsg presence listener in,presence:" + presence.toString() +
                ",presence ID:" + presence.getStanzaId());
        DelMessagePresence delMsgPresence = (DelMessagePresence) presence.getExtension(DelMessagePresence.ELEMENT, DelMessagePresence.NAME_SPACE);
        if (delMsgPresence != null) {
            String sessionId = null;
            try {
                List seqNos = new ArrayList();
                Akeychat.ChatMessageDeletePresence chatMessageDeletePresence = Akeychat.ChatMessageDeletePresence.parseFrom(Base64Codec.decode(delMsgPresence.getProtobuf()));
                if (chatMessageDeletePresence != null) {
                    sessionId = chatMessageDeletePresence.getSessionId();
                    seqNos = chatMessageDeletePresence.getSeqNosList();
                    Log.i("MessageListenerManger", "delete-singleChatMsg,sessionId:" + sessionId + ",seqNos sizes:" + seqNos.size());
                }
                if (TextUtils.isEmpty(sessionId) || seqNos.size() == 0) {
                    Log.i("MessageListenerManger", "delete-singleChatMsg,sessionId or seqNos is null.");
                    return;
                }
                final String finalSessionId = sessionId;
                final List finalSeqNos = seqNos;
                MessageManager.addHandlerIntoRecver(() -> deleteChatMessagesBySeqNos(finalSessionId, finalSeqNos));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i("MessageListenerManger", "delete-singleChatMsg presence listener out");
    }

    private static boolean isAvailableOrUnavailable(Stanza packet) {
        if (packet instanceof Presence) {
            Presence presence = (Presence) packet;
            Presence.Type type = presence.getType();
            return Presence.Type.available.equals(type) || Presence.Type.unavailable.equals(type);
        } else {
            return false;
        }
    }

    private void clearAllMessageExceptCloud(String from) {
        Log.i("MessageListenerManger", "receive one delete all message presence so delete all message");
        MessageManager.getInstance().deleteAllMessageExceptAKCloud();
        SessionManager.getInstance().clearAllSessionsExceptAkeyCloud();
        EventBusUtils.sendEvent(new SessionChangedEvent("clear-all-msg-except-akcloud"));
        DownloadManager.getInstance().deleteDownloadRecordDirectly(context);
        if (!from.endsWith(AccountManager.getInstance().getResource()))
            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.do_clear_all_msg_op_in_other_device));
    }

    private static boolean isClearExceptCloudPresence(Stanza packet) {
        return packet.getExtension(ExceptCloudPresenceExtension.ELEMENT, ExceptCloudPresenceExtension.NAMESPACE) instanceof ExceptCloudPresenceExtension;
    }

    private void handleClearExceptCloudPresence(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        Presence presence = (Presence) packet;
        final String from = UserManager.getStrJid(packet.getFrom());
        ClearMessageExceptCloudExtension elem = (ClearMessageExceptCloudExtension) presence.getExtension(ClearMessageExceptCloudExtension.ELEMENT, ClearMessageExceptCloudExtension.NAMESPACE);
        if (elem != null) {
            MessageManager.addHandlerIntoRecver(() -> clearAllMessageExceptCloud(from));
        }
        Log.i("MessageListenerManger", "clear all msg presence listener out");
    }

    private static boolean isClearPresence(Stanza packet) {
        return packet.getExtension(ClearPresenceExtension.ELEMENT, ClearPresenceExtension.NAMESPACE) instanceof ClearPresenceExtension;
    }

    private void clearAllMessagesFromOss() {
        Log.i("MessageListenerManger", "receive one delete all message presence so delete all message");
        XMPPConnectionManager.holder.setClearAllMessages(true);
        try {
            MessageManager.getInstance().deleteAllMessageIncludeAKCloud();
            SessionManager.getInstance().clearAllSessions();
            EventBusUtils.sendEvent(new SessionChangedEvent("clear-all-msg-include-akcloud"));
            DownloadManager.getInstance().deleteDownloadRecordDirectly(context);
            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.do_clear_all_msg_op_in_oss));
            EventBusUtils.sendEvent(new CloseChatEvent());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            XMPPConnectionManager.holder.setClearAllMessages(false);
        }
        EventBusUtils.sendEvent(new PushEvent("after clear all messages cmd which is come from oss"));
    }

    private void registerCleanUnreadListener() {
        StanzaFilter filter = stanza -> isComplaintReadChangePresence(stanza);
        XMPPConnectionManager.holder.getInstance().getConnection()
                .addSyncStanzaListener(defaultListener, filter);
    }

    private static boolean isClearIncludeCloudPresence(Stanza packet) {
        return packet.getExtension(IncludeCloudPresenceExtension.ELEMENT, IncludeCloudPresenceExtension.NAMESPACE) instanceof IncludeCloudPresenceExtension;
    }

    private void handleClearIncludeCloudPresence(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        Presence presence = (Presence) packet;
        ClearMessageIncludeMiyunExtension elem = (ClearMessageIncludeMiyunExtension) presence.getExtension("x", "http://akey.im/protocol/xmpp/presence/cleanmessage#cleanallmessageincludemiyun");
        if (elem != null) {
            MessageManager.addHandlerIntoRecver(() -> clearAllMessagesFromOss());
        }
        Log.i("MessageListenerManger", "clear all msg presence listener out");
    }

    private static boolean isUserPrivatePresence(Stanza packet) {
        return packet.getExtension(ExUserPrivateUpdateExtension.ELEMENT, ExUserPrivateUpdateExtension.NAMESPACE) instanceof ExUserPrivateUpdateExtension;
    }

    private void handleUserPrivateInfo(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        Log.i("MessageListenerManger", "userExPrivateInfo presence listener in.");
        Presence presence = (Presence) packet;
        String propname = "presence.privateprop.update.info";
        String data = MessageManager.getStringProperty(presence, propname);
        if (!TextUtils.isEmpty(data)) {
            try {
                Akeychat.UserPrivateSyncResponse exPrivateInfo = Akeychat.UserPrivateSyncResponse.parseFrom(Base64Codec.decode(data));
                if (exPrivateInfo != null) {
                    MessageManager.addHandlerIntoRecver(generateExPrivateHandler(exPrivateInfo));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean hasPrivateUpdateInfo(Stanza packet) {
        if (packet instanceof Presence) {
            String propname = "presence.privateprop.update.info";
            String data = MessageManager.getStringProperty((Presence) packet, propname);
            return data != null;
        } else {
            return false;
        }
    }

    private static void handleLicenseInfo(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        String propname = "presence.prop.update.license.config";
        String data = MessageManager.getStringProperty(packet, propname);
        Log.i("MessageListenerManger", "license info changed:" + data);
        try {
            Akeychat.LicensePresenceInfo.parseFrom(Base64Codec.decode(data));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean hasPropUpdateInfo(Stanza packet) {
        String propString = "presence.prop.update.info";
        return (MessageManager.getStringProperty(packet, propString) != null);
    }

    private static void handleVoipMessage(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        String propname = "message.prop.ctrl.msgtype";
        String msgType = MessageManager.getStringProperty(packet, propname);
        Message message = (Message) packet;
        if ("voip_call".equals(msgType)) {
            VoIpManager.getInstance().handleVoIpInviteCallMessage(message);
            return;
        }
        if ("voip_kick".equals(msgType)) {
            VoIpManager.getInstance().handleVoIPKickMessage(message);
            return;
        }
        if ("voip_audio_control".equals(msgType)) {
            VoIpManager.getInstance().handleVoIPAudioCtrlMessage(message);
            return;
        }
        if ("voip_video_control".equals(msgType)) {
            VoIpManager.getInstance().handleVoIPVideoCtrlMessage(message);
            return;
        }
        if ("voip_audio_status".equals(msgType)) {
            VoIpManager.getInstance().handleAudioConferenceUpdateStatus(message);
            return;
        }
    }

    private static boolean isSubscribePresence(Stanza packet) {
        if (packet instanceof Presence) {
            Presence pre = (Presence) packet;
            Presence.Type tp = pre.getType();
            if ((Presence.Type.subscribe == tp) || (Presence.Type.subscribed == tp)) {
                Log.i("MessageListenerManger", "is subscribe ,type:" + tp);
                return true;
            }
            ExtensionElement extensionElement = packet.getExtension(NewSubscribeExtension.ELEMENT, NewSubscribeExtension.NAMESPACE);
            if (extensionElement instanceof NewSubscribeExtension) {
                Log.i("MessageListenerManger", "is new-subscribe ,type:" + tp);
                return true;
            }
        }
        return false;
    }

    private static void handleGroupInviteMessage(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        if (!(packet instanceof Message)) return;
        MUCUser mucUser = (MUCUser) packet.getExtension("x", "http://jabber.org/protocol/muc#user");
        Message message = (Message) packet;
        if ((mucUser.getInvite() == null) || message.getType() == Message.Type.error) {
            return;
        }
        String room = MessageManager.getJid(message, false);
        String reason = mucUser.getInvite().getReason();
        Log.i("MessageListenerManger", "group invite message received room : " + room + ",reason is :" + reason);

        final String timestampstr = MessageManager.getStringProperty(message, "message.prop.timestamp");
        final String mucInviter = MessageManager.getStringProperty(message, "message.prop.mucinviter");
        long timestamp;
        if (timestampstr != null && timestampstr.length() > 4) {
            timestamp = Long.parseLong(timestampstr);
        } else {
            timestamp = -1;
        }
        JoinGroupHandler joinGroupHandler = new JoinGroupHandler(room, "forwardmsg".equals(reason), timestamp, mucInviter, reason);
        MessageManager.addHandlerIntoRecver(joinGroupHandler);
    }

    private void registerSubscribeListener() {
        StanzaFilter filter = stanza -> isTopMsgConfirmPresence(stanza);
        XMPPConnectionManager.holder.getInstance().getConnection()
                .addSyncStanzaListener(feedbackListener, filter);
    }

    private static boolean isVoipMessage(Stanza packet) {
        String propname = "message.prop.ctrl.msgtype";
        String msgType = MessageManager.getStringProperty(packet, propname);
        return "voip_call".equals(msgType) || "voip_kick".equals(msgType)
                || "voip_audio_status".equals(msgType) || "voip_video_control".equals(msgType)
                || "voip_audio_control".equals(msgType);
    }

    private static boolean isMessageOrPresence(Stanza packet) {
        return (packet instanceof Message || packet instanceof Presence);
    }

    private void registerMucListeners() {
        StanzaFilter filter = stanza -> isAttentionAddPresence(stanza);
        XMPPConnectionManager.holder.getInstance().getConnection()
                .addSyncStanzaListener(feedbackReceiptListener, filter);

        StanzaFilter filterClean = stanza -> isCleanAllMessagePresence(stanza);
        XMPPConnectionManager.holder.getInstance().getConnection()
                .addSyncStanzaListener(heartbeatListener, filterClean);
    }

    private static void saveAndDispatchGroupMsg(String sessionId, String groupJid, ChatMessage chatMessage) {
        long saveId = MessageManager.getInstance().saveIMMessageWithoutSession(chatMessage);
        if (saveId > 0) {
            chatMessage.setId(String.valueOf(saveId));
            NotifyManager.getInstance().dispatchGroupMsg(sessionId, groupJid, false);
            if ("attention".equals(chatMessage.getmAttention()) && "recv_message".equals(chatMessage.getDir())) {
                NotifyManager.getInstance().dispatchGroupAtMsg(sessionId, groupJid, chatMessage);
            } else if (null != chatMessage.getmBeAtJidsList() && chatMessage.getmBeAtJidsList().size() > 0) {
                NotifyManager.getInstance().dispatchGroupAtMsg(sessionId, groupJid, chatMessage);
            } else if ("replyMe".equals(chatMessage.getReplyInfo())) {
                NotifyManager.getInstance().dispatchGroupAtMsg(sessionId, groupJid, chatMessage);
            }
        } else {
            Log.w("MessageListenerManger", "save message error,save id is :" + saveId);
        }
        EventBusUtils.sendEvent(new ChatMessageEvent(chatMessage, true, false));
    }

    private static boolean isMucRoomRequest(Stanza packet) {
        if (packet instanceof Message) {
            Message message = (Message) packet;
            String mType = MessageManager.getStringProperty(message, "message.prop.ctrl.msgtype");
            if (mType == null) return false;
            mType = mType.trim();
            switch (mType) {
                case "mucroom_request":
                case "mucroom_reply":
                case "mucroomowner_reply":
                    return true;
                default:
                    return false;

            }
        }
        return false;
    }

    private void registerNewSubscribeListener() {
        StanzaFilter filter = stanza -> isDelSessionPresence(stanza);
        XMPPConnectionManager.holder.getInstance().getConnection()
                .addSyncStanzaListener(bulkListener, filter);
    }

    private static void saveAndDispatchGroupMsgWithEvent(String sessionId, String groupJid, ChatMessage chatMessage) {
        long saveId = MessageManager.getInstance().saveIMMessageWithoutSession(chatMessage);
        if (saveId > 0) {
            chatMessage.setId(String.valueOf(saveId));
            NotifyManager.getInstance().dispatchGroupMsg(sessionId, groupJid, false);
            if ("attention".equals(chatMessage.getmAttention()) && "recv_message".equals(chatMessage.getDir())) {
                NotifyManager.getInstance().dispatchGroupAtMsg(sessionId, groupJid, chatMessage);
            } else if (null != chatMessage.getmBeAtJidsList() && chatMessage.getmBeAtJidsList().size() > 0) {
                NotifyManager.getInstance().dispatchGroupAtMsg(sessionId, groupJid, chatMessage);
            } else if ("replyMe".equals(chatMessage.getReplyInfo())) {
                NotifyManager.getInstance().dispatchGroupAtMsg(sessionId, groupJid, chatMessage);
            }
            EventBusUtils.sendEvent(new ChatMessageEvent(chatMessage, true, false));
        } else {
            Log.w("MessageListenerManger", "save message error,save id is :" + saveId);
        }
    }
}
