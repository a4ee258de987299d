/*
 * Turns inbound Smack stanzas into local state changes for the chat client. That covers versioned
 * sync of users, groups, roles, emoticons and server lists; message and session deletion; group
 * receipts and membership; VoIP and unstable-chat control; and log-collection commands. The
 * listeners and filters are built at their declarations or in the private constructor as lambdas
 * bound to the one instance, so getInstance must have run before initListeners, initChatListener
 * or addMucInviteListener attach them to the live connection. Predicates named is… or has… decide
 * what each listener sees. Handlers decode the payload, usually Base64 protobuf in a Jive property
 * or extension, and wrap heavy work in an Action for MessageManager's receiver or sender queue.
 * Results leave through manager singletons, EventBus events and Android broadcasts, while the
 * unstable-chat flags and unstableInviteLock are shared between handleMessage and
 * UnstableLaunchThread.
 */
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
import app.event.DesktopStatusEvent;
import app.event.PushEvent;
import event.ToastEventFactory;
import app.event.CloseChatEvent;
import app.event.TagTypePair;
import app.event.ChatMessageEvent;
import app.event.MessagesDeletedEvent;
import app.ids.StringRes;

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
import ak.im.module.ComplaintReadChangePresence;
import ak.im.module.Group;
import ak.im.module.User;
import im.utils.FileUtil;
import im.utils.XmlUtil;
import android.content.Intent;
import android.util.SparseArray;
import com.alibaba.fastjson.JSON;
import event.UserAliasChangedEvent;
import app.event.UserUpdateEvent;
import app.event.LoginType;
import app.event.GroupInfoChangedEvent;
import event.ComplaintReadChangedEvent;
import event.SecModeSwitchEvent;
import app.event.PrivacyOptionEvent;
import app.ids.ActionRes;
import kotlin.Unit;
import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.pjsip.pjsua2.app.AKSipCallEvent;
import org.pjsip.pjsua2.app.CallParty;
import org.pjsip.pjsua2.app.SipCall;
import remote.RemoteDestroyHelper;
import ak.im.module.CtrlMessage;
import ak.im.module.GroupSpeakBean;
import ak.im.module.NotifyLogUploadResultBean;
import ak.im.module.ReceiveReceiptMessage;
import im.utils.HttpURLTools;
import im.utils.DateUtils;
import ak.view.AKeyDialog;
import android.view.View;
import callback.ServerReceiptHandler;
import ak.im.callback.Action;
import action.AttachmentAction;
import action.BulkDestroyAction;
import callback.MessageHandler;
import callback.RoomDestroyAction;
import callback.TipsAction;
import event.GroupReadEvent;
import app.event.MessageBurnEvent;
import event.MessageUpdateEvent;
import app.event.SequencedIdEvent;
import app.xmpp.iq.ServerReceiptExtension;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import io.reactivex.schedulers.Schedulers;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import okhttp3.OkHttpClient;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.json.JSONException;
import org.json.JSONTokener;
import retrofit2.Retrofit;
import network.LogUploadApi;
import network.RetryInterceptor;
import app.rx.RxObserver;
import callback.CiphertextDestroyHandler;
import callback.GroupDestroyHandler;
import ak.im.callback.UnstableChatCtrlHandler;
import ak.application.AKApplication;
import ak.im.module.GroupUser;
import ak.im.module.MUCMemberAliasUpdate;
import ak.im.module.UnStableCallInfo;
import ak.im.receiver.UnStableChatStatusReceiver;
import im.utils.StringUtils;
import chat.worker.MessageReliabilityManager;
import android.app.Activity;
import event.ChatHistoryClearedEvent;
import app.event.GroupBanSpeakEvent;
import app.event.GroupUpdateEvent;
import app.event.ForbiddenEvent;
import app.event.GroupForbiddenBurnEvent;
import app.event.GroupForbiddenCheckMemberInfoEvent;
import app.event.GroupMemberHideEvent;
import app.event.FlagStateEvent;
import app.event.TextValue;
import app.event.BooleanFlag;
import app.event.ToggleState;
import app.event.GroupNameHolder;
import app.event.LevelGroupRemindInfoEvent;
import event.MessageStatusChangedEvent;
import event.GroupInfoProhibitedEvent;
import event.GroupAllowMembersVoteEvent;
import event.GroupNicknameProhibitedEvent;
import event.GroupOwnerChangedEvent;
import event.UnstableChatIntentEvent;
import app.ids.AppContextHolder;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.jiveproperties.packet.JivePropertiesExtension;
import app.xmpp.iq.RoomUpdateExtension;
import app.xmpp.iq.MucRoomItem;
import ak.im.module.OtherBoxNotice;
import im.utils.AkeyChatUtils;
import im.utils.MediaTypeUtils;
import im.utils.XmlUtils;
import com.google.protobuf.InvalidProtocolBufferException;
import callback.GroupMessageAction;
import callback.GroupMessageEventAction;
import callback.MessageAction;
import event.EmoticonChangedEvent;
import app.event.GroupRefreshEvent;
import app.event.ReqCountResetEvent;
import app.event.RoleChangedEvent;
import event.ServerListChangedEvent;
import app.event.SyncCheckEvent;
import java.util.Date;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jxmpp.jid.Jid;
import app.xmpp.iq.AttentionPresenceExtension;
import app.xmpp.iq.BotInfoUpdateExtension;
import app.xmpp.iq.ChannelSubscribeExtension;
import app.xmpp.iq.ChannelUnsubscribeExtension;
import app.xmpp.iq.CleanAllMessageExtension;
import app.xmpp.iq.CleanUnreadExtension;
import app.xmpp.iq.DeleteAllMessagePresence;
import app.xmpp.iq.GroupTopMessageConfirmExtension;
import app.xmpp.iq.LoginResult;
import app.xmpp.iq.SubscribeBotExtension;
import app.xmpp.iq.UnsubscribeBotExtension;
import ak.im.module.OrgDepBean;
import ak.im.module.Server;
import chat.worker.LogUploadTask;
import app.event.OtherServerInfoChangedEvent;
import event.ServerUpdatedEvent;
import event.SessionUnreadClearedEvent;
import app.event.UserQueryStanza;
import java.util.concurrent.ConcurrentHashMap;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import action.AttachmentAction;
import action.BulkDestroyAction;
import action.BulkDestroyReceiptAction;
import action.GroupRemovalAction;
import action.JidDestroyAction;
import ak.im.callback.RecvReceiptsHandler;
import action.RoomReceiptAction;
import action.ScreenshotAction;
import action.ScreenshotHandler;
import ak.im.module.Role;
import ak.im.uitls.AKCCheckPoint;
import app.event.FriendAddedEvent;
import app.event.FriendEvent;
import event.RemoteDestroyEvent;
import event.GroupMemberEvent;
import event.SelfPresenceEvent;
import checkpoint.CheckAction;
import common.ByteArrayReverser;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import packet.SubscribeExtension;
import im.utils.TimeUtils;

/**
 * Registers XMPP stanza listeners for private-info sync, complaint read state, MCU member changes,
 * node switching and message deletion, and holds the handlers they use.
 *
 * Registers the stanza listeners on the XMPP connection, each with its own filter. Most handlers
 * queue their work through MessageManager instead of doing it on the listener thread.
 *
 * Routes incoming stanzas. Messages with a body and a sender address are read as system messages
 * and split by their sys msgtype property. Everything else goes through the ciphertext-destroy,
 * MUC destroy and room-update paths.
 *
 * 该类用于获取会话异步监听事件
 */
public class MessageListenerManger {

    /**
     * Becomes true only as the last statement of a successful initChatListener. An exception while
     * attaching any listener there leaves it false. reset puts it back to false without detaching
     * anything from the connection.
     */
    public boolean enabled = false;
    /**
     * Runs handleComplaintReadChange for every stanza it receives. registerCleanUnreadListener
     * attaches it with isComplaintReadChangePresence, so only presences carrying the
     * complaint-read extension reach the Presence cast inside that handler.
     */
    private StanzaListener defaultListener = stanza -> {
        handleComplaintReadChange(stanza);
    };
    private  StanzaListener messageFilterD;
    /**
     * Assigned in the constructor to a lambda calling onGlobalParamsUpdated. addNodeSwitchListener
     * attaches it with hasGlobalParamsProperty, so it fires only for stanzas carrying the
     * global-params property, and the value read inside the handler is then non-null.
     */
    private StanzaListener globalParamsListener;
    private StanzaListener screenshotListener;
    private StanzaListener groupNoticeListener;
    private StanzaListener kickListener;
    private StanzaFilter memberListener;
    private StanzaFilter interceptorFilter;
    private StanzaListener descverListener;
    private StanzaFilter stanzaFilter;

    private  StanzaListener jidListener;
    /**
     * Runs handleMucReceipt. registerMucReceiptListener attaches it with mucStatusFilter, which
     * matches messages by the prefix of the sender address rather than by an extension. Status and
     * remote-destroy senders therefore both arrive here.
     */
    private StanzaListener mucReceiptListener;

    private  StanzaListener discoverInfoListener;
    /**
     * Set in the constructor to a method reference to handleServerReceipt. initChatListener
     * attaches it for stanzas that carry either the server-receipts received element or the
     * server-receipts request element.
     */
    private StanzaListener deliveryReceiptListener;
    private StanzaListener complaintReadListener = stanza -> {
        handleComplaintReadChange(stanza);
    };//接收消息过滤器
    private StanzaListener callListener;
    /**
     * Runs handleGroupInviteMessage. It is attached only through addMucInviteListener with
     * mucUserFilter, so the muc#user extension is always present when it fires, and the handler
     * only has to reject non-messages, non-invites and error messages.
     */
    private StanzaListener mucInviteListener;
    /**
     * Runs the instance method handleGroupMessage(Stanza). registerGroupMessageListener attaches
     * it with groupChatFilter, so only messages of type groupchat arrive and the Message cast in
     * the handler holds.
     */
    private StanzaListener groupMessageListener;
    private StanzaListener feedbackListener;
    private StanzaListener groupInviteListener;
    private  StanzaListener groupInviteListener2;

    private StanzaListener chatMessageListener;
    private StanzaListener ctrlMessageListener;
    /**
     * Anonymous listener for one-to-one traffic, built in the constructor. initChatListener
     * attaches it with Smack's MessageTypeFilter.CHAT, so it receives only chat-type messages,
     * both from peers and echoes of this account's own messages.
     */
    private StanzaListener chatListener;
    /**
     * Runs onDesktopStatusChanged. addComplaintReadListener attaches it with
     * hasDesktopStatusProperty, so any stanza holding the desktop-status property reaches it,
     * whatever its kind.
     */
    private StanzaListener desktopStatusListener;
    /**
     * Method reference to handleUnfollowChannelPresence. initChatListener attaches it with a
     * StanzaExtensionFilter on the channel-unsubscribe extension, so the extension cast in the
     * handler finds a value.
     */
    private StanzaListener channelMessageListener;
    private StanzaListener deleteSingleMsgListener;
    /**
     * Method reference to handleSessionPresence. registerNewSubscribeListener attaches it for
     * available presences carrying the clean-unread or delete-session extension.
     */
    private StanzaListener cleanUnreadListener;
    private StanzaListener bulkListener;
    private StanzaListener listenerF;
    private StanzaListener feedbackReceiptListener;
    /**
     * Runs handleHeartbeat. registerMucListeners attaches it with isHeartbeatMessage, which
     * accepts only messages whose sys msgtype is the unstable-chat heartbeat. shouldProcessMessage
     * keeps the same messages away from handleMessage.
     */
    private StanzaListener heartbeatListener;
    private StanzaListener mucListenerI;
    private StanzaListener listenerJ;
    private StanzaListener listenerK;
    private StanzaListener listenerL;
    private StanzaFilter messageFilterM;
    private StanzaFilter channelMessageFilter;
    private StanzaFilter messageFilterO;
    /**
     * Created in the constructor and added by initChatListener as a packet interceptor with
     * messageOrPresenceFilter. It therefore sees outgoing messages and presences before Smack
     * sends them, and never IQ stanzas.
     */
    private MessageInterceptor messageInterceptor;
    private StanzaFilter attachmentFilter;
    public boolean flagR;
    public boolean flagS;
    private StanzaFilter desktopStatusFilter;
    private StanzaFilter filterU;
    /**
     * Calls the unfollow-bot handler and then the bot-update handler for every stanza it receives.
     * Its OrFilter passes a stanza that carries either extension, so one of the two handlers may
     * be given a null extension when only the other one is present.
     */
    private StanzaListener botMessageListener;
    private StanzaListener contactListener;

    /**
     * Read for string resources in handleGroupReply and for environment detection, so it must be
     * set before either runs.
     */
    private Context context;

    /**
     * Only the presence of the other-server-info element decides; its content is never read here.
     * registerPrivateMessageListener uses this test to route stanzas to handleOtherServerUpdate,
     * which takes the real payload from the Jive properties in the stanza XML instead.
     */
    private static boolean hasOtherServerInfo(Stanza packet) {
        ExtensionElement extChild = packet.getExtension("x", "http://akey.im/protocol/xmpp/iq/otherserverinfo");
        return extChild != null;
    }

    /**
     * Queued by handleSessionPresence on the receiver handler, so it runs after the listener
     * thread has returned. The session id from the presence is first resolved to a local session;
     * an id that matches no session only logs a warning and touches nothing.
     */
    private static void clearSessionMessages(final String sessionId, final Akeychat.ChatSessionDeletePresence chatSessionDeletePresence) {
        AKSessionBean sessionBean = SessionManager.getInstance().getAKSessionBySessionId(sessionId);
        if (sessionBean == null) {
            Log.w("MessageListenerManger", "session is null:" + sessionId);
            return;
        }
        String with = sessionBean.getWith();
        // A session without a peer address has nothing to clear, so the method stops before
        // touching notifications or stored messages.
        if (TextUtils.isEmpty(with)) return;
        // Single chats clear notifications under the contact object found by that peer address.
        // Every other chat type, such as group, clears them under the peer address string itself.
        if ("single".equals(sessionBean.getChatType()))
            NotifyManager.getInstance().clearIMMessageNotify(UserManager.getInstance().getUserIncontacters(with));
        else NotifyManager.getInstance().clearIMMessageNotify(with);
        // When the protobuf explicitly carries the clear-screen field, its value is passed to
        // deleteSessionMessage. When the field was never set, the one-argument overload is used
        // and MessageManager decides.
        if (chatSessionDeletePresence.hasIsClearScreen())
            MessageManager.getInstance().deleteSessionMessage(with, chatSessionDeletePresence.getIsClearScreen());
        else MessageManager.getInstance().deleteSessionMessage(with);
    }

    /**
     * Tests only for the other-server-info-self element. initChatListener uses it to route stanzas
     * to onOtherServerInfoChanged, which posts an event and reads nothing from the stanza.
     */
    private static boolean hasOtherServerInfoSelf(Stanza packet) {
        ExtensionElement extChild = packet.getExtension("x", "http://akey.im/protocol/xmpp/iq/otherserverinfoself");
        return extChild != null;
    }

    private static void handleSessionPresence(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        Presence presence = (Presence) packet;
        final String from = packet.getFrom().toString();
        // The clean-unread extension is looked up first. The delete-session extension is examined
        // only when clean-unread is absent, so a presence carrying both is handled as clean-unread
        // alone.
        final SessionCleanUnreadExtension ExtSessionCleanUnreadInfo = (SessionCleanUnreadExtension) presence.getExtension(SessionCleanUnreadExtension.ELEMENT, SessionCleanUnreadExtension.NAMESPACE);
        String sessionId = null;
        if (ExtSessionCleanUnreadInfo != null) {
            Log.i("MessageListenerManger", "clean-unread-num presence listener in,presence");
            try {
                // The extension carries Base64 text that decodes to the protobuf message. A bad
                // payload throws from decode or parseFrom here and is only printed by the catch at
                // the end of this branch, so nothing is queued.
                final Akeychat.ChatSessionCleanUnreadPresence chatSessionCleanUnreadPresence = Akeychat.ChatSessionCleanUnreadPresence.parseFrom(Base64Codec.decode(ExtSessionCleanUnreadInfo.getProtobuf()));
                if (chatSessionCleanUnreadPresence != null) {
                    sessionId = chatSessionCleanUnreadPresence.getSessionId();
                    Log.i("MessageListenerManger", "clean-unread-num,sessionId:" + sessionId);
                }
                // A protobuf string field that was never set reads as an empty string, so
                // TextUtils.isEmpty rejects both a missing and a blank session id. The return also
                // skips the own-device check below.
                if (TextUtils.isEmpty(sessionId)) {
                    Log.i("MessageListenerManger", "clean-unread-num,sessionId is null.");
                    return;
                }
                final String myResource = AccountManager.getInstance().getResource();
                // Presences sent by this very device are skipped: the part before '@' must equal
                // our username and the part after '/' must equal our resource. For example, with
                // username u1 and resource r1, 'u1@host/r1' is skipped, while 'u1@host/r2' from
                // another device of the same account is handled.
                if (from.contains("/") && from.split("@")[0].equals(AccountManager.getInstance().getUsername()) &&
                        from.split("/")[1].equals(myResource)) {
                    Log.w("MessageListenerManger", "clean-unread-num,it's me do nothing");
                } else {
                    final String finalSessionId = sessionId;
                    // The session id is copied into a final local so that the lambda can capture
                    // it. The unread reset itself, including the feedback cleanup, runs later on
                    // the receiver handler in cleanUnreadSessionNotification.
                    MessageManager.addHandlerIntoRecver(() -> cleanUnreadSessionNotification(chatSessionCleanUnreadPresence, finalSessionId));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Reached only when the clean-unread extension is absent. A presence carrying neither
            // extension logs a null value and does nothing else.
            DelSession delSession = (DelSession) presence.getExtension(DelSession.ELEMENT, DelSession.NAME_SPACE);
            Log.i("MessageListenerManger", "delete-session presence listener in,presence:" + delSession);
            if (delSession != null) {
                try {
                    final Akeychat.ChatSessionDeletePresence chatSessionDeletePresence = Akeychat.ChatSessionDeletePresence.parseFrom(Base64Codec.decode(delSession.getProtobuf()));
                    if (chatSessionDeletePresence != null) {
                        sessionId = chatSessionDeletePresence.getSessionId();
                        Log.i("MessageListenerManger", "delete-session,sessionId:" + sessionId);
                        // The TagTypePair event is posted as soon as the protobuf parses, before
                        // the empty-id check and before the own-device check. It therefore goes
                        // out even for deletions made on this device and even with an empty
                        // session id.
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
                        // The session id and the parsed protobuf are captured for the receiver
                        // handler, where clearSessionMessages resolves the id to a peer address
                        // and reads the clear-screen flag.
                        MessageManager.addHandlerIntoRecver(() -> clearSessionMessages(finalSessionId1, chatSessionDeletePresence));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The roles-info element alone selects the stanza. registerDeliveryReceiptListener uses this
     * test to route stanzas to handleRolesUpdate, which reads the actual roles payload from the
     * Jive properties.
     */
    private static boolean hasRolesInfo(Stanza packet) {
        ExtensionElement extChild = packet.getExtension("x", "http://akey.im/protocol/xmpp/iq/rolesinfo");
        return extChild != null;
    }

    /**
     * Runs on the receiver handler for a delete-message presence. Each sequence number is looked
     * up under the session's peer address, and numbers that match no local message are skipped.
     * Only messages actually found go into the final event, and each one loses its row, its
     * attachment and, when needed, its unread count and last-message entry.
     */
    private static void deleteChatMessagesBySeqNos(final String sessionId, List seqNos) {
        final AKSessionBean sessionBean = SessionManager.getInstance().getAKSessionBySessionId(sessionId);
        if (sessionBean == null) {
            Log.w("MessageListenerManger", "session is null:" + sessionId);
            return;
        }
        final String targetJid = sessionBean.getWith();
        // The session's last message is read once before the loop. Each deleted message is
        // compared with it by unique id, so the session's last-message entry is updated when one
        // of the deleted messages was the last one.
        IMMessage lastMsg = SessionManager.getInstance().getLastMessage(targetJid);
        List<ChatMessage> deletedMsgs = new ArrayList<>();
        for (int i = 0; i < seqNos.size(); i++) {
            // Each element is unboxed as a Long, matching the 64-bit sequence numbers of the
            // protobuf list passed in as a raw List.
            long nSeqNo = (Long) seqNos.get(i);
            ChatMessage msg = MessageManager.getInstance().getOneMsgByWithAndSeqNo(targetJid, nSeqNo);
            if (msg != null) {
                // The history row is deleted by its database id first and the attachment
                // afterwards, so both the entry and its stored file are removed for each match.
                MessageManager.getInstance().delChatHisById(msg.getId());
                MessageManager.getInstance().deleteChatMessageAttachment(msg);
                // Only a message still marked unread lowers the session's unread count. Deleting
                // messages that were already read leaves the count alone.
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
        // The event is posted even when no sequence number matched, in which case its list is
        // empty and views simply find nothing to remove.
        MessagesDeletedEvent event = new MessagesDeletedEvent();
        event.deletedMessages = deletedMsgs;
        EventBusUtils.sendEvent(event);
    }

    /**
     * Stanzas carrying the discover-info update property are routed by registerChatMessageListener
     * to onServerChanged, which reruns server discovery. Only the existence of the property
     * matters, not its value.
     */
    private static boolean hasDiscoverInfoUpdate(Stanza packet) {
        String propname = "presence.prop.app.update.discoverinfo";
        return (MessageManager.getStringProperty(packet, propname) != null);
    }

    /**
     * Reached through addPrivateInfoListener for available presences with the delete-message
     * extension. The protobuf is parsed on the listener thread, and the deletions themselves are
     * queued on the receiver handler.
     */
    private static void handleDeleteSingleChatPresence(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        Presence presence = (Presence) packet;
        Log.i("MessageListenerManger", "delete-singleChatMsg presence listener in,presence:" + presence.toString() +
                ",presence ID:" + presence.getStanzaId());
        DelMessagePresence delMsgPresence = (DelMessagePresence) presence.getExtension(DelMessagePresence.ELEMENT, DelMessagePresence.NAME_SPACE);
        if (delMsgPresence != null) {
            String sessionId = null;
            try {
                // Starts as an empty list, so the size check below also rejects a presence whose
                // parsed message is null and therefore supplied no sequence numbers.
                List seqNos = new ArrayList();
                Akeychat.ChatMessageDeletePresence chatMessageDeletePresence = Akeychat.ChatMessageDeletePresence.parseFrom(Base64Codec.decode(delMsgPresence.getProtobuf()));
                if (chatMessageDeletePresence != null) {
                    sessionId = chatMessageDeletePresence.getSessionId();
                    seqNos = chatMessageDeletePresence.getSeqNosList();
                    Log.i("MessageListenerManger", "delete-singleChatMsg,sessionId:" + sessionId + ",seqNos sizes:" + seqNos.size());
                }
                // Both a session id and at least one sequence number are required. If either is
                // missing, the handler ends after a log line, and the exit log below is skipped
                // because the return happens inside the try.
                if (TextUtils.isEmpty(sessionId) || seqNos.size() == 0) {
                    Log.i("MessageListenerManger", "delete-singleChatMsg,sessionId or seqNos is null.");
                    return;
                }
                final String finalSessionId = sessionId;
                final List finalSeqNos = seqNos;
                // The final copies let the lambda capture the values. deleteChatMessagesBySeqNos
                // runs later on the receiver handler and resolves the session there.
                MessageManager.addHandlerIntoRecver(() -> deleteChatMessagesBySeqNos(finalSessionId, finalSeqNos));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i("MessageListenerManger", "delete-singleChatMsg presence listener out");
    }

    /**
     * presenceListener is attached with this filter, so it only ever sees available and
     * unavailable presences. Subscription, error and probe presences never reach it, and neither
     * do messages or IQs.
     */
    private static boolean isAvailableOrUnavailable(Stanza packet) {
        if (packet instanceof Presence) {
            Presence presence = (Presence) packet;
            Presence.Type type = presence.getType();
            return Presence.Type.available.equals(type) || Presence.Type.unavailable.equals(type);
        } else {
            return false;
        }
    }

    /**
     * Queued on the receiver handler by handleClearExceptCloudPresence and
     * handleCleanAllMessageForUser. Messages and sessions are cleared before the session event, so
     * views that refresh on that event read the emptied state.
     */
    private void clearAllMessageExceptCloud(String from) {
        Log.i("MessageListenerManger", "receive one delete all message presence so delete all message");
        MessageManager.getInstance().deleteAllMessageExceptAKCloud();
        SessionManager.getInstance().clearAllSessionsExceptAkeyCloud();
        EventBusUtils.sendEvent(new SessionChangedEvent("clear-all-msg-except-akcloud"));
        // Download records are deleted directly after the session event. This step needs the
        // stored context, which the constructor takes from AppContextHolder.
        DownloadManager.getInstance().deleteDownloadRecordDirectly(context);
        // The toast appears only when the sender address does not end with this device's resource,
        // that is, when another device of the account ordered the clear. A clear triggered here
        // stays silent.
        if (!from.endsWith(AccountManager.getInstance().getResource()))
            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.do_clear_all_msg_op_in_other_device));
    }

    /**
     * registerListenerF uses this test to route stanzas to handleClearExceptCloudPresence.
     * instanceof also yields false when the extension is absent, so no separate null check is
     * needed.
     */
    private static boolean isClearExceptCloudPresence(Stanza packet) {
        return packet.getExtension(ExceptCloudPresenceExtension.ELEMENT, ExceptCloudPresenceExtension.NAMESPACE) instanceof ExceptCloudPresenceExtension;
    }

    /**
     * Attached through registerListenerF. The sender is resolved on the listener thread, so the
     * queued lambda captures a plain string and clearAllMessageExceptCloud can later decide
     * whether to show the other-device toast.
     */
    private void handleClearExceptCloudPresence(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        Presence presence = (Presence) packet;
        final String from = UserManager.getStrJid(packet.getFrom());
        ClearMessageExceptCloudExtension elem = (ClearMessageExceptCloudExtension) presence.getExtension(ClearMessageExceptCloudExtension.ELEMENT, ClearMessageExceptCloudExtension.NAMESPACE);
        // Work is queued only when this element is found on the presence. Otherwise the handler
        // only writes its exit log.
        if (elem != null) {
            MessageManager.addHandlerIntoRecver(() -> clearAllMessageExceptCloud(from));
        }
        Log.i("MessageListenerManger", "clear all msg presence listener out");
    }

    private static boolean isClearPresence(Stanza packet) {
        return packet.getExtension(ClearPresenceExtension.ELEMENT, ClearPresenceExtension.NAMESPACE) instanceof ClearPresenceExtension;
    }

    /**
     * Queued by handleClearIncludeCloudPresence on the receiver handler. Unlike the except-cloud
     * clear, it also removes the cloud messages and all sessions, and it shows its toast whichever
     * device or server sent the command.
     */
    private void clearAllMessagesFromOss() {
        Log.i("MessageListenerManger", "receive one delete all message presence so delete all message");
        // The clearing flag on the connection holder is raised before any deletion and lowered in
        // finally. It therefore drops back to false even when one of the steps throws.
        XMPPConnectionManager.holder.setClearAllMessages(true);
        try {
            MessageManager.getInstance().deleteAllMessageIncludeAKCloud();
            SessionManager.getInstance().clearAllSessions();
            EventBusUtils.sendEvent(new SessionChangedEvent("clear-all-msg-include-akcloud"));
            DownloadManager.getInstance().deleteDownloadRecordDirectly(context);
            EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(StringRes.do_clear_all_msg_op_in_oss));
            // CloseChatEvent is the last step in the try block, after the session event and the
            // toast, so an open chat is closed only once its data is gone.
            EventBusUtils.sendEvent(new CloseChatEvent());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            XMPPConnectionManager.holder.setClearAllMessages(false);
        }
        // Posted after the finally block, so the push event goes out whether or not the clearing
        // steps threw.
        EventBusUtils.sendEvent(new PushEvent("after clear all messages cmd which is come from oss"));
    }

    /**
     * Attaches defaultListener, which runs handleComplaintReadChange, for presences carrying the
     * complaint-read extension. initListeners calls this registration last.
     */
    private void registerCleanUnreadListener() {
        StanzaFilter filter = stanza -> isComplaintReadChangePresence(stanza);
        XMPPConnectionManager.holder.getInstance().getConnection()
                .addSyncStanzaListener(defaultListener, filter);
    }

    /**
     * registerListenerH uses this test to route stanzas to handleClearIncludeCloudPresence.
     * instanceof also yields false when the extension is missing.
     */
    private static boolean isClearIncludeCloudPresence(Stanza packet) {
        return packet.getExtension(IncludeCloudPresenceExtension.ELEMENT, IncludeCloudPresenceExtension.NAMESPACE) instanceof IncludeCloudPresenceExtension;
    }

    /**
     * The element is looked up by the literal name 'x' and the cleanmessage namespace rather than
     * by class constants. Without it, nothing is queued and only the exit log is written.
     */
    private void handleClearIncludeCloudPresence(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        Presence presence = (Presence) packet;
        ClearMessageIncludeMiyunExtension elem = (ClearMessageIncludeMiyunExtension) presence.getExtension("x", "http://akey.im/protocol/xmpp/presence/cleanmessage#cleanallmessageincludemiyun");
        if (elem != null) {
            MessageManager.addHandlerIntoRecver(() -> clearAllMessagesFromOss());
        }
        Log.i("MessageListenerManger", "clear all msg presence listener out");
    }

    /**
     * registerListenerI routes stanzas carrying this extension to handleUserPrivateInfo. The
     * extension's own content is not read, because the payload lives in the private-update Jive
     * property.
     */
    private static boolean isUserPrivatePresence(Stanza packet) {
        return packet.getExtension(ExUserPrivateUpdateExtension.ELEMENT, ExUserPrivateUpdateExtension.NAMESPACE) instanceof ExUserPrivateUpdateExtension;
    }

    /**
     * Reached from two registrations: listenerI, keyed on the private-update extension, and
     * userPrivateInfoListener, keyed on the private-update property. A presence matching both
     * filters queues two handlers. When the first applies a delta and advances the stored version,
     * the second is dropped by the version check in handleUserPrivateSync.
     */
    private void handleUserPrivateInfo(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        Log.i("MessageListenerManger", "userExPrivateInfo presence listener in.");
        Presence presence = (Presence) packet;
        String propname = "presence.privateprop.update.info";
        String data = MessageManager.getStringProperty(presence, propname);
        // A missing or empty property ends the handler silently. A Base64 or protobuf failure is
        // an IOException, which is only printed, so no sync handler is queued.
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

    /**
     * Stanzas that are not presences are rejected before the property is read. Only the property's
     * existence matters; an empty value still passes, and handleUserPrivateInfo then ignores it.
     */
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

    /**
     * registerListenerK routes stanzas holding this property to onUserInfoChanged. Any stanza kind
     * qualifies, not only presences.
     */
    private static boolean hasPropUpdateInfo(Stanza packet) {
        String propString = "presence.prop.update.info";
        return (MessageManager.getStringProperty(packet, propString) != null);
    }

    /**
     * Attached through registerListenerM with isVoipMessage, which accepts the same five control
     * types that are dispatched here. Each branch hands the whole Message to VoIpManager on the
     * listener thread.
     */
    private static void handleVoipMessage(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        String propname = "message.prop.ctrl.msgtype";
        String msgType = MessageManager.getStringProperty(packet, propname);
        Message message = (Message) packet;
        // Each type goes to its own VoIpManager handler and returns at once. The order of the
        // checks does not matter because the five values are distinct.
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

    /**
     * The plain subscribe and subscribed types pass whatever extensions they carry. Any other
     * presence type passes only with the new-subscribe extension, and subscribeListener handles
     * all three cases differently.
     */
    private static boolean isSubscribePresence(Stanza packet) {
        if (packet instanceof Presence) {
            Presence presence = (Presence) packet;
            Presence.Type presenceType = presence.getType();
            if ((Presence.Type.subscribe == presenceType) || (Presence.Type.subscribed == presenceType)) {
                Log.i("MessageListenerManger", "is subscribe ,type:" + presenceType);
                return true;
            }
            ExtensionElement extensionElement = packet.getExtension(NewSubscribeExtension.ELEMENT, NewSubscribeExtension.NAMESPACE);
            if (extensionElement instanceof NewSubscribeExtension) {
                Log.i("MessageListenerManger", "is new-subscribe ,type:" + presenceType);
                return true;
            }
        }
        return false;
    }

    /**
     * The joining itself is done by JoinGroupHandler on the receiver handler. Non-message stanzas,
     * which mucUserFilter can also match, return at once.
     */
    private static void handleGroupInviteMessage(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        if (!(packet instanceof Message)) return;
        MUCUser mucUser = (MUCUser) packet.getExtension("x", "http://jabber.org/protocol/muc#user");
        Message message = (Message) packet;
        // Only a muc#user element carrying an invite qualifies. Error-type messages are ignored
        // even when they contain an invite.
        if ((mucUser.getInvite() == null) || message.getType() == Message.Type.error) {
            return;
        }
        // The room address comes from MessageManager.getJid with false. The invite reason is kept
        // both as the forward flag and as plain text for the handler.
        String room = MessageManager.getJid(message, false);
        String reason = mucUser.getInvite().getReason();
        Log.i("MessageListenerManger", "group invite message received room : " + room + ",reason is :" + reason);

        final String timestampstr = MessageManager.getStringProperty(message, "message.prop.timestamp");
        final String mucInviter = MessageManager.getStringProperty(message, "message.prop.mucinviter");
        long timestamp;
        // The timestamp is parsed only when the property is longer than four characters. A
        // 13-digit value such as 1000000000000 is used as is, while '12' or a missing property
        // gives -1. A longer value that is not numeric makes parseLong throw out of the listener.
        if (timestampstr != null && timestampstr.length() > 4) {
            timestamp = Long.parseLong(timestampstr);
        } else {
            timestamp = -1;
        }
        // The second argument is true only when the invite reason is exactly 'forwardmsg'. The
        // inviter from message.prop.mucinviter and the raw reason are passed as well.
        JoinGroupHandler joinGroupHandler = new JoinGroupHandler(room, "forwardmsg".equals(reason), timestamp, mucInviter, reason);
        MessageManager.addHandlerIntoRecver(joinGroupHandler);
    }

    /**
     * Attaches topMsgListener, which runs handleTopMsgConfirmPresence, for presences carrying the
     * group top-message confirm extension.
     */
    private void registerSubscribeListener() {
        StanzaFilter filter = stanza -> isTopMsgConfirmPresence(stanza);
        XMPPConnectionManager.holder.getInstance().getConnection()
                .addSyncStanzaListener(topMsgListener, filter);
    }

    /**
     * Accepts any stanza kind whose ctrl msgtype property is one of the five VoIP values. A stanza
     * without the property yields null and fails every comparison.
     */
    private static boolean isVoipMessage(Stanza packet) {
        String propname = "message.prop.ctrl.msgtype";
        String msgType = MessageManager.getStringProperty(packet, propname);
        return "voip_call".equals(msgType) || "voip_kick".equals(msgType)
                || "voip_audio_status".equals(msgType) || "voip_video_control".equals(msgType)
                || "voip_audio_control".equals(msgType);
    }

    /**
     * Used as the interceptor filter, so outgoing IQ stanzas bypass the message interceptor while
     * messages and presences go through it.
     */
    private static boolean isMessageOrPresence(Stanza packet) {
        return (packet instanceof Message || packet instanceof Presence);
    }

    /**
     * Attaches two unrelated listeners: attentionListener for stanzas carrying the attention
     * extension, and heartbeatListener for unstable-chat heartbeat messages.
     */
    private void registerMucListeners() {
        StanzaFilter filter = stanza -> isAttentionModifyPresence(stanza);
        XMPPConnectionManager.holder.getInstance().getConnection()
                .addSyncStanzaListener(attentionListener, filter);

        StanzaFilter filterClean = stanza -> isHeartbeatMessage(stanza);
        XMPPConnectionManager.holder.getInstance().getConnection()
                .addSyncStanzaListener(heartbeatListener, filterClean);
    }

    /**
     * Used through createGroupRequestAction for group sign-in messages. The ChatMessageEvent at
     * the end is posted even when saving failed, which sets it apart from
     * saveAndDispatchGroupMsgWithEvent.
     */
    private static void saveAndDispatchGroupMsg(String sessionId, String groupJid, ChatMessage chatMessage) {
        long saveId = MessageManager.getInstance().saveIMMessage(chatMessage);
        // A positive row id means the insert worked. It becomes the message id before any
        // notification is dispatched, so later updates can find the row.
        if (saveId > 0) {
            chatMessage.setId(String.valueOf(saveId));
            NotifyManager.getInstance().dispatchGroupMsg(sessionId, groupJid, false);
            // At most one at-notification is dispatched. An attention message received from others
            // is checked first, then a non-empty list of mentioned ids, then a reply aimed at this
            // user.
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

    /**
     * mucMessageListener is attached with this filter. The type is trimmed before the switch, so '
     * mucroom_reply ' with spaces still counts, and handleMucMessage trims it the same way.
     */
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

    /**
     * Attaches cleanUnreadListener for available presences that carry the clean-unread extension
     * or the delete-session extension.
     */
    private void registerNewSubscribeListener() {
        StanzaFilter filter = stanza -> isCleanUnreadOrDelSessionPresence(stanza);
        XMPPConnectionManager.holder.getInstance().getConnection()
                .addSyncStanzaListener(cleanUnreadListener, filter);
    }

    /**
     * Used through createGroupReplyAction for chat, card, article, web page, red pocket and MCU
     * call messages in groups. It matches saveAndDispatchGroupMsg except that the ChatMessageEvent
     * is posted only after a successful save.
     */
    private static void saveAndDispatchGroupMsgWithEvent(String sessionId, String groupJid, ChatMessage chatMessage) {
        long saveId = MessageManager.getInstance().saveIMMessage(chatMessage);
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

    private  StanzaFilter messageFilter;

    private  StanzaListener complaintReadChangeMsgListener;


    /**
     * Decides whether a stanza goes on to message handling. Anything other than a Message or
     * Presence is rejected.
     */
    private static boolean shouldProcessMessage(Stanza stanza) {
        // In initChatListener this filter is ANDed with normalMessageFilter, which admits only
        // messages. There the allowance for presences never applies, and only normal or untyped
        // messages are checked for receipts and heartbeats.
        boolean isMessage = stanza instanceof Message;
        boolean isMessageOrPresence = isMessage || stanza instanceof Presence;

        if (!isMessageOrPresence) {
            return false;
        }

        // JivePropertiesManager returns null for a stanza that has no such property. A null type
        // then fails the heartbeat comparison, so such a message passes.
        String msgType = (String) JivePropertiesManager.getProperty(stanza, "message.prop.sys.msgtype");

        // A message that carries the server-receipts request extension is an acknowledgement, not
        // chat content, so it is filtered out.
        boolean isServerReceipt = isMessage &&
                stanza.getExtension("request", "http://akey.im/protocol/xmpp/extend/server-receipts") != null;

        boolean isUnstableChatHeart = "unstablechat_heart".equals(msgType);

        // 出席消息始终放行，消息需既非服务端回执也非心跳
        return (!isMessage || (!isServerReceipt && !isUnstableChatHeart));
    }

    /**
     * Attaches deleteSingleChatListener, which runs handleDeleteSingleChatPresence, for available
     * presences carrying the delete-message extension.
     */
    private void addPrivateInfoListener(){


        // The anonymous filter only delegates to isDelMessagePresence and returns its result.
        StanzaFilter jidFilter= new StanzaFilter() {

            @Override
            public boolean accept(Stanza stanza) {
                if(isDelMessagePresence(stanza)) return true;
                return false;
            }
        };
        XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().addSyncStanzaListener(deleteSingleChatListener, jidFilter);

    }
    /**
     * Saves without touching the session table, then posts the event so open views refresh.
     */
    private static void saveAndNotifyMessage(ChatMessage chatMessage) {
        // Used through createReceiptAction for control messages of unknown type that still carry a
        // sequence number, so they are stored without changing any session.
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
    /**
     * Attaches desktopStatusListener, so stanzas carrying the desktop-status property are handled
     * by onDesktopStatusChanged.
     */
    private void addComplaintReadListener(){

        StanzaFilter complaintReadChangeMsgFilter =  stanza -> hasDesktopStatusProperty(stanza);
        //在连接上添加监听消息的回调
        XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().addSyncStanzaListener(desktopStatusListener, complaintReadChangeMsgFilter);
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
                            // The group is written with the flipped push status, then a
                            // GroupInfoChangedEvent carries the updated object to open views.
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
                // Focus lists apply only to groups. Every id is cut at '@' and looked up by simple
                // name, without the '_' test used for push status.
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
                        // Only the attention list is written back to the database; other group
                        // fields stay as they were.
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
                                // The deletion branches change only the in-memory user or group.
                                // Unlike the add branches, they call no database update and post
                                // no event.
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
                        // These ids are used as simple names directly, without the split at '@'
                        // that the add branch performs.
                        Group group = GroupManager.getInstance().getGroupBySimpleName(simpleName);
                        if(group!=null){
                            group.setmAttentionList(JSON.parseArray(""));
                            Log.i("MessageListenerManger","delete.group:"+group.getSimpleName()+",focuslist:"+group.getmAttentionList());
                        }
                    }
                }
            }
            // The whole response is handed to SyncManager after the per-id changes and before the
            // privacy events, whatever fields it carries.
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
            // The return value of syncMyPrivateInfo is only logged. This method stores no version
            // on this path.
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
    /**
     * Attaches favouriteImagesListener, which runs handleEmoticonUpdate, for stanzas holding the
     * favourite-images property.
     */
    private void addMcuChangedListener(){
        StanzaFilter mcuChangedFilter =stanza1 ->  hasFavouriteImagesInfo(stanza1);

        XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().addSyncStanzaListener(favouriteImagesListener, mcuChangedFilter);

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
        // The member-change payload is taken out of the serialized XML as the named Jive property.
        // A stanza without it is ignored and only the filter log remains.
        String protobuf = XmlUtil.parseRoleXml(stanza.toXML(null).toString(), "http://www.jivesoftware.com/xmlns/xmpp/properties", "presence.prop.mcu.memberchanged");
        if (!TextUtils.isEmpty(protobuf)) {
            Log.i("MessageListenerManger", "mcuChangedListener is member update");
            try {
                Akeychat.McuMemberChangedPresence presence = Akeychat.McuMemberChangedPresence.parseFrom(Base64Codec.decode(protobuf));
                Log.i("MessageListenerManger", "mcuChangedListener is member update:" + presence);
                List<String> memberList = presence.getMemberList();
                String callid = presence.getCallId();
                // The current call is read from VoIpManager when the stanza is handled. With no
                // call, a call that is not a conference, or a different call id, the push changes
                // nothing.
                SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();
                if (currentCall != null && currentCall.isConference && callid.equals(currentCall.akeyCallId)) {
                    // Collects pushed names not yet among the callees. For example, callees a and
                    // b with a pushed list of b and c append c alone and post one refresh event.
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
    /**
     * Attaches botFollowListener, which runs handleFollowBotPresence, for stanzas carrying the
     * subscribe-bot extension.
     */
    private void addGroupListener(){

        StanzaFilter publicPresenceFilter=stanza -> isPublicPresenceExtension(stanza);

        XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().addSyncStanzaListener(botFollowListener, publicPresenceFilter);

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
    private static Unit handleReconnect(Boolean needReconnect) {
        Log.i("MessageListenerManger", "needreconnect:" + needReconnect);
        if (needReconnect) {
            // When a reconnect is needed, the connection is destroyed first and then a normal
            // automatic login is requested through an EventBus event.
            XMPPConnectionManager.ConnectionHolder.getInstance().destroy(true);
            EventBusUtils.sendEvent(new LoginType("normal_auto_login"));
        }
        return null;
    }

    /**
     * Attaches channelFollowListener, which runs handleFollowChannelPresence, with
     * isDesktopStatusExtension, which tests for the channel-subscribe extension.
     */
    private void addNodeChangedListener(){


        StanzaFilter stanzaFilter=stanza -> isDesktopStatusExtension(stanza);
        XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().addSyncStanzaListener(channelFollowListener, stanzaFilter);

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
                // The destroyed message travels inside the broadcast intent under the chat-type
                // key, so receivers get the whole object.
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
                    // A finished download is stored under the user file path plus the attachment
                    // file name, so that path is deleted.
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
            // The session event names the address passed in by the caller, which
            // handleGroupMessage sets to the group address.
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
        String protobuf0 = XmlUtil.parseRoleXml(packet.toXML(null).toString(), "http://www.jivesoftware.com/xmlns/xmpp/properties", "presence.prop.acc.status");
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
        String protobuf1 = XmlUtil.parseRoleXml(packet.toXML(null).toString(), "http://www.jivesoftware.com/xmlns/xmpp/properties", "presence.prop.acc.nodeswitching");
        if (!TextUtils.isEmpty(protobuf1)) {
            Log.i("MessageListenerManger", "nodeChangedListener is node switch");
            try {
                Akeychat.AccNodeSwitchingPresence presenceNotice = Akeychat.AccNodeSwitchingPresence.parseFrom( Base64Codec.decode(protobuf1));
                Log.i("MessageListenerManger", "nodeChangedListener is node switch:" + presenceNotice);
                // Every id listed by the node-switch payload is appended. The account-status
                // payload adds none.
                jidList.addAll(presenceNotice.getIdList());

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("MessageListenerManger", "nodeChangedListener failed2 ,error is " + e.getMessage());
            }
        }
        AKCDiscoverManager.InstanceHolder.getInstance().checkServer(MessageListenerManger:: handleReconnect, jidList);
    }


    /**
     * Attaches globalParamsListener for stanzas carrying the global-params property.
     */
    private void addNodeSwitchListener(){

        StanzaFilter publicPresenceFilter1 = stanza -> hasGlobalParamsProperty(stanza);
        XMPPConnectionManager.ConnectionHolder.getInstance().getConnection().addSyncStanzaListener(globalParamsListener, publicPresenceFilter1);

     }
    private static final String TAG = "MessageListenerManger";
    private StanzaListener deliveryReceiptListener2;
    private StanzaListener mCCallListener;

    /**
     * Queued by handleGroupMessage for translate_atten_msg commands. The unique id comes from the
     * message.prop.id property of the command.
     */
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
        StanzaFilter filter = groupChatFilter;
        AbstractXMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        Objects.requireNonNull(connection);
        connection.addSyncStanzaListener(groupMessageListener, filter);
    }


    /**
     * A group's file, image, audio or video message is stored like any group message; the group's
     * simple name only names it in the log.
     */
    private static void saveGroupAttachmentMessage(String groupSimpleName, String sender, String with, ChatMessage chatMessage) {
        Log.i(TAG, "group attachment " + chatMessage.getUniqueId() + " in " + groupSimpleName);
        saveGroupMessage(sender, with, chatMessage);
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
        // The client builder gets the base URL and the current access token from AppConfigManager.
        // The false argument is passed through unchanged.
        OkHttpClient.Builder okHttpBuilder =  HttpURLTools.getOkHttpClientBuilder(url, AppConfigManager.getInstance().getAccessToken(), false);
        // Network-level retries are left to RetryInterceptor(3). The return-code handling below is
        // a separate retry.
        okHttpBuilder.addInterceptor(new RetryInterceptor(3));
        OkHttpClient okHttpClient = okHttpBuilder.build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(okHttpClient)
                .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();
        LogUploadApi logUploadApi = retrofit.create(LogUploadApi.class);
        // subscribeOn moves the request to the io scheduler. Nothing moves the callbacks
        // elsewhere, so onNext and onError run on an io thread.
        logUploadApi.notifyResult(params)
                .subscribeOn(Schedulers.io())
                .subscribe(new RxObserver<NotifyLogUploadResultBean>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors that survive the interceptor retries are only printed. Nothing is
                        // stored for a resend on this path.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(NotifyLogUploadResultBean notifyLogUploadResultBean) {
                        // A non-zero return code stores the notice so it can be resent later.
                        // While the connection is not effective, it waits 3000 ms and calls itself
                        // again. A zero code clears the stored notice.
                        if(notifyLogUploadResultBean.returnCode!=0){
                            // The resend record copies the three notice fields. logurl is null for
                            // a 'log lost' notice, which has no URL.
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
        // Also asks UserManager to add its own presence listener, through registerListenerL.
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
        // groupChatFilter guarantees a Message of type groupchat, so this cast holds.
        Message packet = ((Message) stanza);
        String stanzaId = packet.getStanzaId();
        // The message.prop.id value is kept because translate_atten_msg commands further down use
        // it to find the target message.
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
                // The sender address comes from MessageManager.getJid with true. The catch covers
                // an address whose split yields no element, which ends the handler.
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

                // The receipt is handed to MessageManager.addMessageReliability once its id, type,
                // timestamp and sequence number are set.
                MessageManager.addMessageReliability(receiveReceiptMessage);

                String type = MessageManager.getStringProperty(packet, "message.prop.chattype");
                String msgType = MessageManager.getStringProperty(packet, "message.prop.ctrl.msgtype");
                Log.d("lwwx","type is "+type);
                // 群聊消息（签到消息除外）需检查发言记录
                if(!TextUtils.isEmpty(type) && type.equals("group") && !"muc_signin".equals(msgType)){
                    try {
                        // The speak record uses the room address, the stanza id and the timestamp
                        // formatted by long2ymFormat. A missing timestamp makes parseLong throw,
                        // which is only logged.
                        AppConfigManager.getInstance().CheckGroupSpeakBeans(new GroupSpeakBean(withJid,stanzaId,DateUtils.long2ymFormat(Long.parseLong(timestampString))), false,true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG,"parse error is "+e.getMessage());
                    }
                }
            }
            // 判断消息是否是这台设备发出去的
            String webDevice = MessageManager.getStringProperty(packet, "message.prop.source_device");
            // The device test compares this account's configured resource with the source-device
            // property. A message without that property never matches, so it is not treated as
            // coming from this device.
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
                // Reply actions go through GroupMessageEventAction and are saved by
                // saveAndDispatchGroupMsgWithEvent. senderJid and withJid fill its first two
                // parameters.
                action = createGroupReplyAction(senderJid, withJid, packet);
            } else if ("muc_signin".equals(ctrlMsgtype)) {
                Log.i(TAG, "signin in chat");
                // Sign-ins use the request action, whose save posts its event even when the insert
                // fails.
                action = createGroupRequestAction(senderJid, withJid, packet);
            } else if ("muc_vote".equals(ctrlMsgtype)|"muc_review".equals(ctrlMsgtype)) {
                //处理发起投票的
                GroupManager.getInstance().handleMucVoteMessage(packet);
            } else if (CtrlMessage.isAttachmentMsg(ctrlMsgtype)) {
                handler = (msg -> saveGroupAttachmentMessage(withName, senderJid, withJid, msg));
                // Attachment messages are saved through saveGroupAttachmentMessage, which stores
                // them like any group message and skips duplicates by unique id.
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
                    // The delete runs later on the receiver handler, with the room address as the
                    // session to refresh.
                    MessageManager.addHandlerIntoRecver(()->{
                        handleMessageDelete(uid,packet,withJid);
                    });
                    return;
                } else if ("bulk_remote_destroy".equals(ctrlMsgtype)) {
                    Log.i(TAG, "receive bulk remote destroy command for message group chat.");
                    // The bulk action gets the array of destroyed ids, the sender and the room
                    // address read from message.prop.with.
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
                        // TagTypePair is posted with the sender before the room name and the time
                        // are worked out.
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
                        // The stanza id travels with the action, together with the sender, the
                        // room name and the time.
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
                    // Screenshot notices and tips are saved through saveGroupMessage, which drops
                    // duplicates by unique id.
                    handler = (msg -> saveGroupMessage(senderJid, withJid, msg));
                    action = new TipsAction(packet, context, handler);
                } else if("card".equals(ctrlMsgtype)){
                    action = createGroupReplyAction(senderJid, withJid, packet);
                } else {
                    Log.d(TAG, "unknown message: " + packet.toXML(null));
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
        // Stores the start time, end time and collect id as one JSON string so the upload can be
        // retried later. handleLogUploadResult clears it with null after a success.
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
        // Attaches otherServerListener for stanzas carrying the other-server-info element.
        StanzaFilter filter = (stanza -> hasOtherServerInfo(stanza));
        Objects.requireNonNull(XMPPConnectionManager.ConnectionHolder.getInstance().getConnection()).addSyncStanzaListener(otherServerListener, filter);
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
            // The read status is written for every id in both modes; only the per-message lookup
            // and the events depend on the count. For example, 25 ids give 25 updates and one
            // GroupReadEvent, while 5 ids give 5 updates and up to 5 events.
            MessageManager.getInstance().updateReadStatusByUniqueId(updatemessageID, updatetypeForPacket, "group");
            if (!needRefresh) {
                ChatMessage chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(updatemessageID);
                if (chatMessage != null) {
                    group = chatMessage.getWith();
                    // Hidden-message handling runs only for these two update types: the row is
                    // hidden, the session is told of the delete, and a burn event is posted. Every
                    // other type only posts a UI refresh.
                    if ("all_destroyed".equals(updatetypeForPacket)|
                            "all_remote_destroyed".equals(updatetypeForPacket)) {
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
        // mucStatusFilter matches by sender prefix, so both status and remote-destroy senders
        // reach handleMucReceipt.
        StanzaFilter filter = mucStatusFilter;
        Objects.requireNonNull(XMPPConnectionManager.ConnectionHolder.getInstance().getConnection()).addSyncStanzaListener(mucReceiptListener, filter);
    }

    //处理群回执的消息
    private static void handleMucReceipt(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        // Only messages from the muc status or remote-destroy senders arrive, so the cast holds.
        // The body is expected to be JSON.
        Message packet = ((Message) stanza);
        String msgType = MessageManager.getStringProperty(packet, "message.prop.ctrl.msgtype");
        if (msgType == null)
            return;

        String body = packet.getBody();
        JSONObject json = JSON.parseObject(body);
        // mucroom holds the group's simple name, and that group must exist in GroupManager.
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
        // Attaches rolesUpdateListener, which runs handleRolesUpdate, for stanzas carrying the
        // roles-info element.
        StanzaFilter filter = (stanza -> hasRolesInfo(stanza));
        Objects.requireNonNull(XMPPConnectionManager.ConnectionHolder.getInstance().getConnection()).addSyncStanzaListener(rolesUpdateListener, filter);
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
            // Given the registration filter in initChatListener, a stanza that reaches this point
            // carries the server-receipts request element instead, possibly alongside a standard
            // receipt.
            DeliveryReceipt orgReceipt = (DeliveryReceipt) stanza.getExtension("received", "urn:xmpp:receipts");
            if (orgReceipt != null)
                //丢弃
                return;
            else {
                // Any other stanza queues a ServerReceiptHandler on the sender, but only while the
                // connection is effective.
                if (XMPPConnectionManager.ConnectionHolder.getInstance().isEffective())
                    MessageManager.addHandlerIntoSender(new ServerReceiptHandler(stanza.getStanzaId()));
            }
        }
    }

    private void registerChatMessageListener(){
        // Attaches serverChangedListener, which reruns server discovery, for stanzas carrying the
        // discover-info update property.
        StanzaFilter filter =(stanza -> hasDiscoverInfoUpdate(stanza));
        Objects.requireNonNull(XMPPConnectionManager.ConnectionHolder.getInstance().getConnection()).addSyncStanzaListener(serverChangedListener,filter);
    }

    /**
     * Adapter for the dialog button's click lambda; the clicked view is not needed.
     */
    private static void dismissDialog(AKeyDialog dialog, View view){
        dialog.dismiss();
    }



    private void registerCtrlMessageListener() {
        // Attaches presenceListener for available and unavailable presences.
        StanzaFilter filter = (stanza -> isAvailableOrUnavailable(stanza));
        Objects.requireNonNull(XMPPConnectionManager.ConnectionHolder.getInstance().getConnection()).addSyncStanzaListener(presenceListener, filter);
    }


    //收到延迟送达的断密邀请
    public boolean recvOfflineUnstableCancel;
    //收到延迟送达的断密取消
    public boolean recvOfflineUnstableInvite;

    /**
     * The packet is cast to Message, so every stanza passed in must be a Message. Each branch
     * either hands the work to a handler queue or returns; nothing is sent back to the caller.
     */
    private void handleMessage(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        //判断是否是系统消息
        Message message = (Message) packet;
        String remoteAddress = null;
        if (message != null && message.getFrom() != null) {
            try {
                // A sender that cannot be parsed throws StringIndexOutOfBoundsException. It is
                // swallowed, and remoteAddress stays null, which sends the message down the
                // control/MUC branch below.
                remoteAddress = MessageManager.getJid(message, true);
                Log.i(TAG, "server address :" + remoteAddress);
            } catch (StringIndexOutOfBoundsException e) {
                //地址无法解析，按无地址处理
            }
        }
        // A body equal to the literal text "null" counts as no body. Such messages, and those
        // without a parsable sender, skip the system-message handling and fall to the else branch.
        if (message != null && message.getBody() != null && !message.getBody().equals("null") && remoteAddress != null) {

            // A jabber:x:delay extension means the server held the message back, for example
            // offline delivery. Its stamp is used below to judge how stale an invite is.
            DelayInformation delayInfo = (DelayInformation) message.getExtension("x", "jabber:x:delay");

            // message.prop.type tells system messages apart. The system subtype is read from
            // message.prop.sys.msgtype just after.
            String msgtype = MessageManager.getStringProperty(message, "message.prop.type");
            Log.i(TAG, "rev sys Stanza system-message-type :" + msgtype + " message.getType() :" + message.getType());
            String collect = MessageManager.getStringProperty(message, "message.prop.sys.msgtype");
            //延迟送达的消息（日志采集除外）只记录断密邀请/取消状态，不做处理
            if (!"collect_log".equals(collect) && delayInfo != null) {
                if ("launch_unstablechat_in".equals(collect)) {
                    recvOfflineUnstableInvite = true;
                    // Age in whole seconds between corrected local time and the delay stamp. For
                    // example, local 1,000,030,000 ms and stamp 1,000,000,000 ms give 30 s, which
                    // is over the 27 s limit, so no launch.
                    long offset = (DateUtils.getRightTime() - delayInfo.getStamp().getTime()) / 1000;
                    Log.i(TAG, "time offset :" + offset);
                    //偏移量不超过27s才处理这次邀请
                    if (offset <= 27L) {
                        // Started on a separate thread so that the listener is not held up by the
                        // invite launch.
                        UnstableLaunchThread t = new UnstableLaunchThread(remoteAddress, message);
                        t.start();
                    }
                } else if ("launch_unstablechat_cancle".equals(collect)) {
                    recvOfflineUnstableCancel = true;
                }

                Log.w(TAG, "not collect log return:" + collect);
                return;
            }
            // Only system-typed messages go through this collect switch. The forbidden and alert
            // checks further down run whatever the msgtype is.
            if ("message.prop.type.sys".equals(msgtype)) {
                if ("collect_log".equals(collect)) {
                    String collectMsg = message.getBody();
                    Log.i(TAG, "rev sys Stanza body :" + collectMsg);
                    try {
                        org.json.JSONObject body = new org.json.JSONObject(collectMsg);
                        String start = body.getString("start_time");
                        String stop = body.getString("end_time");
                        String id = body.getString("collect_id");
                        // org.json getString throws when a key is missing. A missing field
                        // therefore ends in the JSONException catch, and no log-upload handler is
                        // queued.
                        if (start != null && stop != null && id != null) {
                            //发送log
                            Action handler = sendLogFile(start, stop, id);
                            if (handler != null)
                                MessageManager.addHandlerIntoRecver(handler);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if ("launch_unstablechat_in".equals(collect)) { //收到别人邀请
                    Log.i(TAG, "receive unstable invite msg");
                    String recv_timestamp = MessageManager.getStringProperty(message, "message.prop.timestamp");
                    // 收到邀请的时间，服务器发送时间
                    long recv_time;
                    if (!TextUtils.isEmpty(recv_timestamp)) {
                        recv_time = Long.parseLong(recv_timestamp);
                    } else {
                        recv_time = System.currentTimeMillis();
                    }
                    // 若用户正在登出，返回用户忙
                    if (VoIpManager.getIsWantLogout()) {
                        Log.w(TAG, "Hang UP an unstable call when user is going to logout");
                        // This busy reply is built by hand and executed at once on the listener
                        // thread, while the other replies go through the sender queue.
                        Message refMsg = new Message(UserManager.getJid(remoteAddress));
                        refMsg.setBody(message.getBody());
                        refMsg.setFrom(UserManager.getJid(UserManager.getInstance().getUserMe().getJID()));
                        MessageManager.addProperty(refMsg, "message.prop.type", "message.prop.type.sys");
                        MessageManager.addProperty(refMsg, "message.prop.sys.msgtype", "launch_unstablechat_busy");
                        MessageManager.addProperty(refMsg, "message.prop.time", DateUtils.getFullDate(DateUtils.getRightTime()));
                        new UnstableChatCtrlHandler(refMsg).execute();
                        return;
                    }
                    // 若user信息本地不存在，返回用户忙
                    if (UserManager.getInstance().getUserIncontacters(remoteAddress) == null) {
                        Log.w(TAG, "secure session user is empty");
                        // A sender missing from the contacts gets a busy reply queued on the
                        // sender handler.
                        Message refMsg = UnstableChatManager.getIntance().getUnStableChatCtrlMessage(message.getBody(), remoteAddress, UserManager.getInstance().getUserMe().getJID(), "launch_unstablechat_busy");
                        MessageManager.addHandlerIntoSender(new UnstableChatCtrlHandler(refMsg));
                        return;
                    }
                    // Compares the corrected local time with the invite time. For example,
                    // 1,400,000 ms against 1,000,000 ms differ by 400,000, which is more than the
                    // 300,000 ms limit, so a cancel is sent instead.
                    long localStampMil = DateUtils.getRightTime();
                    // Only one unstable chat can be active. A second invite with a different id
                    // gets busy. A repeat of the active id is ignored silently.
                    synchronized (unstableInviteLock) {
                    if (UnstableChatManager.getIntance().getmActiveUnstableChatID() == null) {
                        //保险,超过5分钟认为是已经超时的断密，立刻取消
                        if (Math.abs(localStampMil - recv_time) > (50000 * 6)) {
                            Log.w(TAG, "we think unstable timeout:" + localStampMil + ",opposite:" + recv_time);
                            //单对单聊天超时情况通知对方
                            Message refMsg = UnstableChatManager.getIntance().getUnStableChatCtrlMessage(message.getBody(), remoteAddress, UserManager.getInstance().getUserMe().getJID(), "launch_unstablechat_cancle");
                            MessageManager.addHandlerIntoSender(new UnstableChatCtrlHandler(refMsg));
                            return;
                        }

                        //处理邀请；已有其他断密时自动返回busy
                        Log.i(TAG, "normal handle unstable chat invite msg");

                        // Session id, peer and invite time are stored before the UI is told.
                        // Receivers of the recvinvite state can then read them, and later
                        // ring/accept/cancel messages are matched against this id.
                        UnstableChatManager.getIntance().setmActiveUnstableChatID(message.getBody());
                        UnstableChatManager.getIntance().setmActiveUnstableChatJID(remoteAddress);
                        UnstableChatManager.getIntance().setmInviteTime(System.currentTimeMillis());
                        // When judgeCalculator is true, the state goes out as an EventBus event
                        // wrapping the intent instead of a broadcast.
                        if (AKApplication.judgeCalculator()) {
                            Intent inviteIntent = new Intent(ActionRes.UNSTABLE_CHAT_STATUS_ACTION);
                            inviteIntent.putExtra(UnStableChatStatusReceiver.EXTRA_CALL_INFO, new UnStableCallInfo(remoteAddress, "callstate_recvinvite", message.getBody()));
                            EventBusUtils.sendEvent(new UnstableChatIntentEvent(inviteIntent));
                        } else {
                            akUnstableChatBroadcast("callstate_recvinvite", remoteAddress, message.getBody());
                        }
                        String myJid = UserManager.getInstance().getUserMe().getJID();
                        //回复客户端开始响铃
                        Message refMessage = UnstableChatManager.getIntance().getUnStableChatCtrlMessage(message.getBody(), remoteAddress, myJid, "launch_unstablechat_ring");
                        MessageManager.addHandlerIntoSender(new UnstableChatCtrlHandler(refMessage));
                    } else {
                        if (!UnstableChatManager.getIntance().getmActiveUnstableChatID().equals(message.getBody())) { //不是同一次
                            String myJid = UserManager.getInstance().getUserMe().getJID();
                            Message refMessage = UnstableChatManager.getIntance().getUnStableChatCtrlMessage(message.getBody(), remoteAddress, myJid, "launch_unstablechat_busy");
                            MessageManager.addHandlerIntoSender(new UnstableChatCtrlHandler(refMessage));
                        }
                    }
                    }
                } else if ("launch_unstablechat_cancle".equals(collect)) { //对方取消断密聊天,自己或者对方都会取消聊天
                    // The body is non-null here because the outer condition required it.
                    String id = message.getBody();
                    // The trimmed body is compared with the active id. The inner check compares
                    // the untrimmed body again, so a body with surrounding spaces passes here but
                    // stops there.
                    if (id.trim().equals(UnstableChatManager.getIntance().getmActiveUnstableChatID())) {
                        Log.i(TAG, "receive cancel :" + remoteAddress + "has un-stable-chat:" + UnstableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), remoteAddress) + "id :" + message.getBody() + "local id :" + UnstableChatManager.getIntance().getmActiveUnstableChatID());
                        if (UnstableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), remoteAddress) && message.getBody() != null && message.getBody().equals(UnstableChatManager.getIntance().getmActiveUnstableChatID())) {
                            UnstableChatManager.getIntance().stopRing(); //将铃声停止

                            //1.找出本次邀请的拥有者，拥有者是自己则为被拒绝
                            if (UserManager.getInstance().getUserMe().getJID().equals(UnstableChatManager.getIntance().getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), remoteAddress))) {
                                akUnstableChatBroadcast("callstate_recvrefuse", remoteAddress, message.getBody());   //VOIP断密拒绝的状态
                            } else {
                                akUnstableChatBroadcast("callstate_recvcancle", remoteAddress, message.getBody());   //VOIP断密即时停止呼叫的状态
                                akUnstableChatBroadcast("callstate_destroy", remoteAddress, message.getBody());
                            }
                            // The active id is cleared only after the broadcasts, so that a new
                            // invite can be accepted.
                            UnstableChatManager.getIntance().setmActiveUnstableChatID(null);//清除当前断密ID

                        }
                    } else {
                        Log.w(TAG, "cancel session is not the current session");
                        Log.i(TAG, "currentId:" + UnstableChatManager.getIntance().getmActiveUnstableChatID() + "receiveId:" + id);
                    }
                } else if ("launch_unstablechat_ring".equals(collect)) {  //只要一发送邀请，对方的状态都应该为显示"对方正在呼叫"的状态,有附带id锁匙，自动忽略历史数据

                    Log.i(TAG, "receive ring :" + remoteAddress + "has un-stable-caht:" + UnstableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), remoteAddress) + "id :" + message.getBody() + "local id :" + UnstableChatManager.getIntance().getmActiveUnstableChatID());

                    // Rings are honoured only for the current session id. Rings from earlier
                    // invites fall through with no effect.
                    if (UnstableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), remoteAddress) && message.getBody() != null && message.getBody().equals(UnstableChatManager.getIntance().getmActiveUnstableChatID())) {
                        // The ring time is refreshed even when the invite response has timed out.
                        // Only the UI broadcast depends on the timeout check.
                        UnstableChatManager.getIntance().setRecvRingTime(System.currentTimeMillis());  //只要收到一次服务器的就激活自己的时间为现在
                        if (!UnstableChatManager.getIntance().isInviteResponseOutTime(message.getBody())) {
                            akUnstableChatBroadcast("callstate_recvring", remoteAddress, message.getBody());   //服务器明确响铃,则显示为真
                        }
                    }
                } else if ("launch_unstablechat_accept".equals(collect)) {

                    Log.i(TAG, "receive accept :" + remoteAddress + "has un-stable-caht:" + UnstableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), remoteAddress) + "id :" + message.getBody() + "local id :" + UnstableChatManager.getIntance().getmActiveUnstableChatID());

                    if (UnstableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), remoteAddress) && message.getBody() != null && message.getBody().equals(UnstableChatManager.getIntance().getmActiveUnstableChatID())) {
                        // Accepted and last-active time are set before the first heartbeat and the
                        // broadcast, so that heartbeat bookkeeping starts from this moment.
                        UnstableChatManager.getIntance().setAccepted(true);
                        UnstableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                        // A heartbeat is sent back right away with this account's address, the
                        // peer and the chat id.
                        unstablechat_heart_(UserManager.getInstance().getUserMe().getJID(), remoteAddress, message.getBody());
                        akUnstableChatBroadcast("callstate_recvaccept", remoteAddress, message.getBody());///服务器回应接受了
                    }
                } else if ("destroy_unstatblechat_in".equals(collect)) { //当前两边均会自动销毁
                    String id = message.getBody();
                    if (id.trim().equals(UnstableChatManager.getIntance().getmActiveUnstableChatID())) {
                        Log.i(TAG, "UN-STABLE-CHAT id:" + UnstableChatManager.getIntance().getmActiveUnstableChatID());
                        if (UnstableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), remoteAddress) && message.getBody() != null && message.getBody().equals(UnstableChatManager.getIntance().getmActiveUnstableChatID())) {
                            Log.i(TAG, "destroy this :" + message.getBody());

                            // Teardown order: mark over, delete messages, clear notifications,
                            // tell the chat view, reset activity time, clear the id, and only then
                            // broadcast destroy. Listeners therefore see an already-empty session.
                            UnstableChatManager.getIntance().setIsOver(true);  //标记断密结束
                            UnstableChatManager.getIntance().deleteAllUnstableMessage();   //清除历史记录
                            NoticeManager.getInstance().clearUnstableMessageNotify();      //清除通知
                            EventBus.getDefault().post(new ChatHistoryClearedEvent(remoteAddress, "unstable"));
                            UnstableChatManager.getIntance().setmLastActiveMsgTime(0);      //重置最后一次活跃时间


                            UnstableChatManager.getIntance().setmActiveUnstableChatID(null); //设置当前断密的唯一ID为空


                            akUnstableChatBroadcast("callstate_destroy", remoteAddress, message.getBody()); ///对方销毁或者自己销毁的逻辑


                        }
                    } else {
                        Log.w(TAG, "destroy session is not the current session");
                        Log.i(TAG, "currentId:" + UnstableChatManager.getIntance().getmActiveUnstableChatID() + "receiveId:" + id);
                    }
                } else if ("launch_unstablechat_busy".equals(collect)) {//对方正忙
                    Log.i(TAG, "receive busy");
                    if (UnstableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), remoteAddress) && message.getBody() != null && message.getBody().equals(UnstableChatManager.getIntance().getmActiveUnstableChatID())) {
                        // Clearing the active id frees this side to take a new invite after the
                        // peer says busy.
                        UnstableChatManager.getIntance().setmActiveUnstableChatID(null); //停止预览
                        akUnstableChatBroadcast("callstate_recvbusy", remoteAddress, message.getBody());
                    }
                } else if ("launch_unstablechat_config".equals(collect)) {
                    String configMsg = MessageManager.getStringProperty(message, "message.unstable.destroytime");
                    Log.i(TAG, "receive timer set :" + configMsg);
                    // Normalises the destroy time. "30 s" becomes "30" by dropping everything
                    // after the first space; "30s", "30S" or "30秒" lose the last character. The
                    // two rules are exclusive.
                    if (configMsg != null && configMsg.contains(" ")) {
                        configMsg = configMsg.split(" ")[0];
                    } else if (configMsg != null && (configMsg.endsWith("S") || configMsg.endsWith("s") || configMsg.endsWith("秒"))) {
                        configMsg = configMsg.substring(0, configMsg.length() - 1);
                    }
                    Log.i(TAG, "receive timer set after modified:" + configMsg);
                    String sendMessTime = MessageManager.getStringProperty(message, "message.prop.time");
                    // Both values are stored even when the normalised time is null. The broadcast
                    // below also waits for the send-side time.
                    UnstableChatManager.getIntance().setmRecvConfigTime(sendMessTime);
                    UnstableChatManager.getIntance().setmRecvSetTime(configMsg);
                    // The config broadcast goes out only once both the received and the sent
                    // config times are known, whichever arrives last.
                    if (UnstableChatManager.getIntance().getmRecvConfigTime() != null && UnstableChatManager.getIntance().getmSendConfigTime() != null) {
                        Intent configIntent = new Intent(ActionRes.UNSTABLE_CHAT_CONFIG_ACTION);
                        context.sendBroadcast(configIntent);
                    }
                } else if ("unstablechat_heart".equals(collect)) {
                    if (UnstableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), remoteAddress) && message.getBody() != null && message.getBody().equals(UnstableChatManager.getIntance().getmActiveUnstableChatID())) {
                        UnstableChatManager.getIntance().setRecvHeart(true);
                        // A heartbeat for the current session resets the missed-heartbeat count to
                        // zero.
                        UnstableChatManager.getIntance().setRecvHeartCount(0);
                    }
                } else if ("voip_notify".equals(collect)) {//收到voip通知消息
                    // VoIP notices inside system messages go straight to VoIpManager on the
                    // listener thread.
                    VoIpManager.getInstance().handleVoIPNotifyMessage(message);
                } else if ("voip_invite_start".equals(collect)) {//收到邀请消息
                    VoIpManager.getInstance().handleVoIPInviteStartMessage(message);
                } else if ("voip_end_notify".equals(collect)) {
                    VoIpManager.getInstance().handleVoIPEndtMessage(message);
                } else if ("tips".equals(collect)) {
                    // The tips body is JSON with messageid, session_id and content. It marks the
                    // referenced message as failed, stops its resend, and adds a tip line in that
                    // chat. Any parse or lookup error is only logged.
                    String tipsMessage = message.getBody();
                    try {
                        JSONObject req = JSON.parseObject(tipsMessage);
                        String ackedMessageId = req.getString("messageid");
                        if (!TextUtils.isEmpty(ackedMessageId)) {
                            ChatMessage ackedMessage = MessageManager.getInstance().getOneMessageByUniqueId(ackedMessageId);
                            String sessionId = req.getString("session_id");
                            String chatType;
                            String with;
                            // If the message is not stored locally, chat type and peer come from
                            // the session. With no session either, the tip is dropped.
                            if (ackedMessage == null) {
                                //此消息不在数据库，从会话获取from,chattype
                                Log.i(TAG, "tips message id is not in db ,chatmessage is null");
                                AKSessionBean akSessionBySessionId = SessionManager.getInstance().getAKSessionBySessionId(sessionId);
                                //收到tips提示又没有生成相应的会话
                                if (akSessionBySessionId == null) {
                                    Log.i(TAG, "session is null,session_id is " + sessionId + ",drop the tips");
                                    return;
                                }
                                chatType = akSessionBySessionId.getChatType();
                                with = akSessionBySessionId.getWith();
                                if ("group".equals(chatType)) {
                                    // Posted sticky so that a subscriber registering later still
                                    // gets the group name.
                                    EventBus.getDefault().postSticky(new GroupNameHolder(with));
                                }
                            } else {
                                // Status is set and announced before it is persisted. The resend
                                // key at the next step is peer + "_" + message id.
                                ackedMessage.setStatus("error");
                                EventBus.getDefault().post(new MessageStatusChangedEvent( ackedMessage, false, false));
                                MessageManager.getInstance().updateIMMessage(ackedMessage);
                                MessageReliabilityManager.getInstance().cancelReSendMsgById(ackedMessage.getWith() + "_" + ackedMessageId);
                                chatType = ackedMessage.getChatType();
                                with = ackedMessage.getWith();
                            }
                            String tipsContent = req.getString("content");
                            // The tip is stored with the peer address as both sender and session,
                            // dated with the corrected local clock.
                            MessageManager.getInstance().generateOneTipsMessage(with, with, chatType, "recv_message", DateUtils.getRightTime(), tipsContent, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "generateOneTipsMessage failed ,error is " + e.getMessage());
                    }
                } else {
                    Log.w(TAG, "recv single unknown ctrl message: " + collect);
                }
            }
            // Handled for any msgtype. A body that fails to parse still posts the event, with
            // empty tips and the flag false.
            if ("forbiddenFrom".equals(collect) || "forbiddenTo".equals(collect)) {
                String body = message.getBody();

                String tips = "";
                String tipsType = "";
                try {
                    JSONObject req = JSON.parseObject(body);
                    tips = req.getString("tips");
                    tipsType = req.getString("tips_type");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, collect + " getbody failed ,reason is " + e.getMessage());
                }
                Log.i(TAG, "add friend is forbidden by sys");
                // The second argument is true only when tips_type is FriendsCountBeyond.
                EventBusUtils.sendEvent(new ForbiddenEvent(tips, "FriendsCountBeyond".equals(tipsType)));
                return;
            }
            if ("alert".equals(collect)) {
                String body = message.getBody();

                String tips = "";
                try {
                    JSONObject req = JSON.parseObject(body);
                    tips = req.getString("tips");
                    req.getString("tips_type");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, collect + " getbody failed ,reason is " + e.getMessage());
                }
                // The alert needs a live top activity. With none, or one finishing, it is dropped.
                // The dialog is shown through runOnUiThread because this runs on the listener
                // thread.
                Activity activity = AKApplication.getTopActivity();
                if (activity == null || activity.isFinishing())
                    return;
                // The AKeyDialog is built on the listener thread; only show is posted to the UI
                // thread.
                AKeyDialog dialog = new AKeyDialog(activity);
                dialog.setTip(tips);
                dialog.setPositiveButton(activity.getString(StringRes.know), view -> dismissDialog(dialog, view));
                activity.runOnUiThread(dialog::show);
                return;
            }
        } else {
            // Reached for messages without a body, with body "null", or without a parsable sender.
            String timestamp = MessageManager.getStringProperty(message, "message.prop.timestamp");
            String ctrlMsgType = MessageManager.getStringProperty(message, "message.prop.ctrl.msgtype");
            String sendTime = MessageManager.getStringProperty(message, "message.prop.time");  //自己发送消息时的本地时间
            if ("ciphertext_destroy".equals(ctrlMsgType)) {
                // With no server timestamp, the sender's local time "yyyy-MM-dd HH:mm:ss" is
                // turned into a long and used instead.
                if (timestamp == null) {
                    timestamp = "" + DateUtils.str2Long(sendTime, "yyyy-MM-dd HH:mm:ss");
                }
                MessageManager.addHandlerIntoRecver(
                        new CiphertextDestroyHandler( message.getStanzaId(), timestamp, context.getApplicationContext()));
                return;
            }
            // A muc#user extension carries group destroy notices. The reason is a JSON string
            // whose "reason" field names the action.
            MUCUser mucUser = (MUCUser) message.getExtension("x", "http://jabber.org/protocol/muc#user");
            if (mucUser != null) {
                // The item is cast to MucRoomItem, which carries the reason JSON and the group
                // list version code.
                MucRoomItem item = (MucRoomItem) mucUser.getItem();
                if (item == null) {
                    Log.w(TAG, "item is null");
                    return;
                }
                String reason = item.getReason();

                try {
                    JSONObject req = JSON.parseObject(reason);
                    String action = req.getString("reason");
                    // The local group list version comes from GroupManager; the remote one is
                    // parsed from the item.
                    long localGroupListVer = GroupManager.getInstance().getGroupListVersionCode();
                    long remoteGroupListVer = Long.parseLong(item.getMucRoomListVersionCode());//xmpp收到消息的服务器群列表version code
                    // This lookup only decides whether the version line is logged; the destroy
                    // handling does not use it.
                    Group g = GroupManager.getInstance().getGroupBySimpleName(remoteAddress.split("@")[0]);
                    if (g != null) {
                        Log.i(TAG, "remote-v-c:" + remoteGroupListVer + ",local-v-c:" + localGroupListVer);
                    }
                    // A group list version older than the local one marks a stale notice, which is
                    // dropped. An equal version still goes through.
                    if (localGroupListVer > remoteGroupListVer) {
                        Log.w(TAG, "illegal version code,r-v-c:" + remoteGroupListVer + ",l-v-c:" + localGroupListVer);
                        return;
                    }
                    if ("destory".equals(action)) {
                        //自己发起的销毁，原因标记为owner_destroy
                        String myJid = AccountManager.getInstance().getUsername();
                        // A destroy whose actor JID starts with our own username is relabelled
                        // owner_destroy.
                        if (UserManager.getStrJid(item.getActor()).startsWith(myJid))
                            action = "owner_destroy";
                        // GroupDestroyHandler gets the room address, the subject from the reason
                        // JSON, the possibly relabelled action and the remote list version. Any
                        // other reason value queues nothing.
                        MessageManager.addHandlerIntoRecver(new GroupDestroyHandler(remoteAddress,
                                req.getString("subject"), action, remoteGroupListVer));
                    }
                } catch (com.alibaba.fastjson.JSONException e) {
                    e.printStackTrace();
                }
                // Logged for every muc#user message, including the handled ones.
                Log.w(TAG, "recv single unknown ctrl message");
            } else {
                try {
                    RoomUpdateExtension update = (RoomUpdateExtension) message.getExtension("x", "http://jabber.org/protocol/muc#roomupdate");
                    // Without a room-update extension the message may be a member alias update for
                    // the group named by the sender's local part. Either way it ends here.
                    if (update == null) {

                        MUCMemberAliasUpdate aliasUpdate = (MUCMemberAliasUpdate) message.getExtension(MUCMemberAliasUpdate.ELEMENT, MUCMemberAliasUpdate.NAME_SPACE);
                        //别名更新
                        if (aliasUpdate != null && remoteAddress != null)
                            GroupManager.getInstance().handleGroupMemberAliasUpdate(aliasUpdate, remoteAddress.split("@")[0]);
                        return;
                    }
                    org.json.JSONObject roomData = update.getRoomInfo().getRoomData();
                    // roomData is org.json, so a missing name throws JSONException, which falls to
                    // the outer catch.
                    String roomName = roomData.getString("name");
                    Group g = GroupManager.getInstance().getGroupBySimpleName(roomName);
                    if (g == null) {
                        Log.w(TAG, "g is null");
                        return;
                    }
                    String owner = null;
                    try {
                        // protoinfo holds a Base64-encoded MucRoomUpdatePresenceMessage, decoded
                        // after the loop.
                        owner = roomData.getString("protoinfo");
                        // Only the first subject or avatarUrl entry produces a tip, because of the
                        // break. The changer is the resource part after "/" of the sender, shown
                        // as "you" when it matches our own name.
                        org.json.JSONArray ary = roomData.getJSONArray("modify_segment");
                        String jid;
                        if (ary != null) {
                            for (int i = 0; i < ary.length(); i++) {
                                if (ary.getString(i) != null) {
                                    if (ary.getString(i).equals("subject")) {
                                        String[] s = UserManager.getStrJid(message.getFrom()).split("/");
                                        // The resource part of the sender address is compared with
                                        // this user's name.
                                        if (UserManager.getInstance().getUserMe().getName().equals(s[1] + "")) {
                                            //自己
                                            jid = AppContextHolder.get().getString(StringRes.you);
                                        } else {
                                            jid = g.getUserByName(s[1]).getNickName();
                                        }
                                        // The subject tip is written as coming from the group
                                        // owner, into this group.
                                        MessageManager.getInstance().generateOneTipsMessage(UserManager.getJidByName(g.getOwner()), g.getName(), "group", "recv_message", DateUtils.getRightTime(), AppContextHolder.get().getString(StringRes.new_transform_9, jid), false);
                                        break;
                                    } else if (ary.getString(i).equals("avatarUrl")) {
                                        String[] s = (UserManager.getStrJid(message.getFrom())).split("/");
                                        if (UserManager.getInstance().getUserMe().getName().equals(s[1] + "")) {
                                            //自己
                                            jid = AppContextHolder.get().getString(StringRes.you);
                                        } else {
                                            jid = g.getUserByName(s[1]).getNickName();
                                        }
                                        MessageManager.getInstance().generateOneTipsMessage(UserManager.getJidByName(g.getOwner()), g.getName(), "group", "recv_message", DateUtils.getRightTime(), AppContextHolder.get().getString(StringRes.new_transform_10, jid), false);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A failure to decode or parse here lands in the outer catch, and the whole
                    // update is ignored.
                    Akeychat.MucRoomUpdatePresenceMessage to
                            = Akeychat.MucRoomUpdatePresenceMessage.parseFrom(Base64Codec.decode(owner));
                    Log.i(TAG, "rcv " + to.toString());
                    // The delay extension marks an offline copy. Group fields are not applied from
                    // it; only a tip is made when ownership moved to us from someone else.
                    DelayInformation packetExtension =
                            (DelayInformation) message.getExtension("x", "jabber:x:delay");
                    //离线消息不处理，只在群主转让给自己时生成提示
                    if (packetExtension != null) {
                        Log.w(TAG, "is off-line message,ignore.Generate tips if it's transfer-Owner-operation to myself.");
                        String myName = AccountManager.getInstance().getUsername();
                        // The sender's simple name is looked up among the group's users, and that
                        // user's name is compared with the new owner.
                        String from = MessageManager.getJid(packet, false).split("@")[0];
                        User fromGroupUser = g.getUserByName(from);
                        String fromName = fromGroupUser.getName();
                        if (to.hasOwner()) {
                            String newOwnerAccountName = to.getOwner();
                            // Sender equal to the new owner means no transfer by another member,
                            // so no tip is made.
                            if (newOwnerAccountName.equals(fromName)) {
                                //主动离开，不用提示
                            } else if (myName.equals(newOwnerAccountName)) {//新的群主是自己本身
                                if (!myName.equals(fromName)) {//不是别人转让本身
                                    GroupManager.getInstance().generateTransferGroupOnwerTipsMessage(fromName, g);
                                }
                            }
                            Log.i(TAG, "transfer-owner-off-line msg：oldOwner:" + fromName + ",newOwner:" + newOwnerAccountName + ",myName:" + myName);
                        }
                        return;
                    }
                    // The update is applied on the receiver queue. Keys of changed fields gather
                    // in arr and are passed to the database update.
                    MessageManager.addHandlerIntoRecver(new Action() {
                        @Override
                        public void execute() {
                            org.json.JSONArray arr = new org.json.JSONArray();
                            // Both version codes are read from the protobuf inside the action,
                            // when it runs.
                            long remoteGroupVerCode = to.getVersioncode();
                            long remoteGroupListVer = to.getListversioncode();
                            Akeychat.MucRoomSetPropertiesRequest request = to.getUpdateFields();

                            Log.i(TAG, "r-g-v-c:" + remoteGroupVerCode + ",list-v-c:" + remoteGroupListVer + ",l-g-v-c:" + g.getmVersionCode());
                            // The group version must be strictly newer than local. Duplicates and
                            // out-of-order updates stop here.
                            if (remoteGroupVerCode <= g.getmVersionCode()) {
                                Log.w(TAG, "illegal version code ignore");
                                return;
                            }
                            // A new akeyid also marks the search-switch field as changed.
                            if (request.hasAkeyid()) {
                                g.setAkeyId(request.getAkeyid());
                                arr.put("akeyid");
                                arr.put("akeyidsearchswitch");
                            }
                            if (to.hasOwner()) {
                                String newOwnerAccountName = to.getOwner();
                                // The owner may arrive as a full JID; only the account name before
                                // "@" is kept.
                                if (newOwnerAccountName.contains("@")) {
                                    newOwnerAccountName = newOwnerAccountName.split("@")[0];
                                }
                                // The resource part of the sender address names the member who
                                // made the change.
                                String from = UserManager.getStrJid(message.getFrom()).split("/")[1];
                                // When the sender is the new owner, the old owner is taken as the
                                // giver. This must be read before setOwner overwrites it.
                                if (newOwnerAccountName.equals(from)) {//发送者就是新群主时，以原群主作为转让方
                                    from = g.getOwner();
                                }
                                User fromGroupUser = g.getUserByName(from);
                                arr.put("owner");
                                // The owner is set before the tip and the event, so both see the
                                // new owner.
                                g.setOwner(newOwnerAccountName);
                                // The new owner is removed from the manager map, since owner and
                                // manager are kept apart.
                                g.getmGroupManagerMap().remove(newOwnerAccountName);
                                GroupManager.getInstance().generateTransferGroupOnwerTipsMessage(from, g);
                                EventBusUtils.sendEvent(new GroupOwnerChangedEvent(fromGroupUser.getName(), newOwnerAccountName, g.getSimpleName(), "core-service-sys-else-br"));
                            }
                            if (request.hasSubject()) {
                                g.setNickName(request.getSubject());
                                arr.put("subject");
                            }
                            if (request.hasAvatarUrl()) {
                                g.setAvatarUrl(request.getAvatarUrl());
                                arr.put("avatarUrl");
                            }
                            if (request.hasSecurity()) {
                                g.setSecurity(request.getSecurity());
                                arr.put("security");
                            }
                            if (request.hasNews()) {
                                g.setNews(request.getNews());
                                arr.put("news");
                            }
                            if (request.hasAkeyidsearch()) {
                                arr.put("akeyidsearchswitch");
                                g.setAllowSearchByAkeyId(request.getAkeyidsearch());
                            }
                            if (request.hasOnlyAudio()) {
                                arr.put("only_audio");
                                g.setOnlyAudio(request.getOnlyAudio());
                            }
                            if (request.hasOnlyOwnerVoice()) {
                                arr.put("only_owner_voice");
                                g.setOnlyOwnerVoice(request.getOnlyOwnerVoice());
                            }
                            if (request.hasScreenshotPunish()) {
                                g.setScreenShotPunish(request.getScreenshotPunish());
                                arr.put("screenshot_punish");
                                // A screenshot-punish change also writes a tip into the group,
                                // built from the group name, the owner and the new setting.
                                String content = StringUtils.generateGroupTipsContentScreenShotPunlish(g.getName(), g.getOwner(), request.getScreenshotPunish());
                                long ts = DateUtils.getRightTime();
                                MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(g.getOwner()), g.getName(), "group", "recv_message", ts, content, false);
                            }
                            if (request.hasReadonlyScreenshotPunish()) {
                                g.setReadScreenShotPunish(request.getReadonlyScreenshotPunish());
                                arr.put("read_screenshot_punish");
                            }
                            //设置群属性
                            if (request.hasIsPublic()) {
                                arr.put("public_group");
                                g.setPubilcGroup(request.getIsPublic());
                            }
                            //是否禁止
                            if (request.hasMemberSendTopMessage()) {
                                arr.put("black_board");
                                // Stored inverted: when members may send top messages, the
                                // blackboard is not forbidden.
                                g.setForbiddenBlackBoard(!request.getMemberSendTopMessage());
                            }
                            //管理员列表
                            if (request.hasEmptyMucroomManagers() || request.getMucroomManagersCount() > 0) {
                                arr.put("group_manager");
                                User myself = UserManager.getInstance().getUserMe();
                                //收到管理员变更消息之前我自己是管理员
                                boolean itsMeBeforeChange = g.isOwnerOrManager(myself.getJID());
                                boolean itsMeOwner = g.isOwner(myself.getJID());
                                //是否应该提示个消息出来
                                boolean needChangeTips = false;
                                //要不要提示出来
                                boolean needTips = false;
                                //提示的消息
                                String tips = "";
                                //如果是群主，他可以取消，他可以添加
                                boolean itsMeNow = false;
                                // The owner rebuilds the list silently. Other members get a tip
                                // when they gain or lose the manager role.
                                if (itsMeOwner) {
                                    try {
                                        g.getmGroupManagerMap().clear();
                                        if (request.getEmptyMucroomManagers()) {
                                            //清空
                                        } else {
                                            for (String member : request.getMucroomManagersList()) {
                                                GroupUser groupUser = g.getMemberByName(member);
                                                if (groupUser != null) {
                                                    g.getmGroupManagerMap().put(member, groupUser);
                                                } else {
                                                    Log.e(TAG, "the manager " + member + " is not the member of the group");
                                                }
                                            }
                                        }
                                        needChangeTips = false;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d(TAG, "set manager tips failed, reason is " + e.getMessage());
                                        needChangeTips = false;
                                        needTips = false;
                                    }
                                } else {
                                    try {
                                        g.getmGroupManagerMap().clear();
                                        if (request.getEmptyMucroomManagers()) {
                                            //清空
                                            if (itsMeBeforeChange) {
                                                //本来你是管理员，但是服务端告知我不是了
                                                needTips = true;
                                                tips = AKApplication.appContext.getString(StringRes.cancle_manager_tips);
                                                needChangeTips = true;
                                            }
                                        } else {
                                            for (String member : request.getMucroomManagersList()) {
                                                GroupUser groupUser = g.getMemberByName(member);
                                                if (groupUser != null) {
                                                    if (myself.getJID().equals(groupUser.getJID())) {
                                                        itsMeNow = true;
                                                        //同步列表中有自己，之前不是管理员，提示被设为管理员
                                                        if (!itsMeBeforeChange) {
                                                            tips = AKApplication.appContext.getString(StringRes.set_manager_tips);
                                                            needChangeTips = true;
                                                            needTips = true;
                                                        }
                                                    }
                                                    g.getmGroupManagerMap().put(member, groupUser);
                                                } else {
                                                    Log.e(TAG, "the manager " + member + " is not the member of the group");
                                                }
                                            }
                                            //同步列表中没有自己
                                            if (!itsMeNow) {
                                                //之前是管理员状态
                                                if (itsMeBeforeChange) {
                                                    tips = AKApplication.appContext.getString(StringRes.cancle_manager_tips);
                                                    needTips = true;
                                                    needChangeTips = true;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d(TAG, "set manager tips failed, reason is " + e.getMessage());
                                        needChangeTips = false;
                                        needTips = false;
                                    }
                                }
                                try {
                                    // The tip is written only when both flags are set. A failure
                                    // while rebuilding resets them and no tip is made.
                                    if (needChangeTips && needTips) {
                                        long msgTime = DateUtils.getRightTime();
                                        MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(g.getOwner()), g.getName(), "group", "recv_message", msgTime, tips, false);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.d(TAG, "set manager tips failed, reason is " + e.getMessage());

                                }
                                // GroupUpdateEvent is posted whenever the manager field was
                                // present, whether or not a tip was made.
                                EventBusUtils.sendEvent(new GroupUpdateEvent(g));
                            }
                            //是否禁止加群直接加入
                            if (request.hasAutoRequestAgree()) {
                                arr.put("join_direct");
                                g.setAllowJoinDirect(request.getAutoRequestAgree());
                            }
                            //设置是否允许成员远程销毁
                            if (request.hasRemoteDestroyAllowed()) {
                                arr.put("remoteDestroyAllowed");
                                g.setAllowRemoteDestroy(request.getRemoteDestroyAllowed());
                            }
                            //设置是否隐藏成员
                            if (request.hasMemberHide()) {
                                arr.put("memberHide");
                                g.setMemberHide(request.getMemberHide());
                                EventBusUtils.sendEvent(new GroupMemberHideEvent(g));
                            }

                            //添加禁止查看成员信息标识
                            if (request.hasBanViewMemberInfo()) {
                                arr.put("forbidden_check_mem_info");
                                g.setForbiddenCheckMemInfo(request.getBanViewMemberInfo());
                                EventBusUtils.sendEvent(new GroupForbiddenCheckMemberInfoEvent(g));
                            }

                            //添加禁止阅后即焚标识
                            if (request.hasForbiddenBurn()) {
                                arr.put("forbidden_burn");
                                g.setForbiddenBurn(request.getForbiddenBurn());
                                EventBusUtils.sendEvent(new GroupForbiddenBurnEvent(g));
                            }

                            // 禁言群成员
                            if (request.hasEmptyBanSpeakMembers() && request.getEmptyBanSpeakMembers()) {
                                arr.put("ban_speak_mems");
                                g.setBanSpeakMembers(new ArrayList<>());
                                EventBusUtils.sendEvent(new GroupBanSpeakEvent(g));
                            } else if (request.getBanSpeakMembersCount() > 0) {
                                arr.put("ban_speak_mems");
                                g.setBanSpeakMembers(request.getBanSpeakMembersList());
                                EventBusUtils.sendEvent(new GroupBanSpeakEvent(g));
                            }
                            //群信息禁止修改
                            if (request.hasGroupInfoProhibited()) {
                                arr.put("group_info_prohibited");
                                g.setProhibitedGroupInfo(request.getGroupInfoProhibited());
                                EventBusUtils.sendEvent(new GroupInfoProhibitedEvent(request.getGroupInfoProhibited()));
                            }
                            //允许所有群成员发起群内投票
                            if (request.hasAllowMembersVote()) {
                                arr.put("group_info_allow_members_vote");
                                g.setAllowMembersVote(request.getAllowMembersVote());
                                EventBusUtils.sendEvent(new GroupAllowMembersVoteEvent(request.getAllowMembersVote()));
                            }
                            //禁止修改群昵称
                            if (request.hasForbidModGroupNickname()) {
                                arr.put("group_nickname_prohibited");
                                g.setProhibitedNickname(request.getForbidModGroupNickname());
                                EventBusUtils.sendEvent(new GroupNicknameProhibitedEvent(request.getForbidModGroupNickname()));
                            }
                            //自动使用签到
                            if (request.hasSignInAuto()) {
                                arr.put("sign_in_auto");
                                g.setAutoOfSign(request.getSignInAuto());
                                EventBusUtils.sendEvent(new FlagStateEvent(request.getSignInAuto()));
                            }
                            //签到内容
                            if (request.hasSignInMessage()) {
                                arr.put("sign_in_message");
                                g.setPasswordOfSign(request.getSignInMessage());
                                EventBusUtils.sendEvent(new TextValue(request.getSignInMessage()));
                            }
                            //签到可见性
                            if (request.hasSignInPublic()) {
                                arr.put("sign_in_public");
                                g.setPublicOfSign(request.getSignInPublic());
                                EventBusUtils.sendEvent(new BooleanFlag(request.getSignInPublic()));
                            }
                            //签到开关状态
                            if (request.hasSignInSwitch()) {
                                arr.put("sign_in_switch");
                                g.setOpenOfSign(request.getSignInSwitch());
                                EventBusUtils.sendEvent(new ToggleState(request.getSignInSwitch()));
                            }

                            //退群提醒状态
                            if (request.hasLeaveGroupRemind()) {
                                arr.put("leave_group_remind");
                                g.setLeaveGroupRemind(request.getLeaveGroupRemind());
                                EventBusUtils.sendEvent(new LevelGroupRemindInfoEvent(g));
                            }
                            //发送名片设置
                            if (request.hasAllowMembersSendCards()) {
                                arr.put("group_allow_send_card");
                                g.setAllowSendCard(request.getAllowMembersSendCards());
                                EventBusUtils.sendEvent(new GroupUpdateEvent(g));
                            }

                            // 群成员发言频率限制
                            if (request.hasSendMessageLimit()) {
                                arr.put("group_speak_frequency");
                                // The limit is stored as the enum's numeric value.
                                g.setSpeakFrenquency(request.getSendMessageLimit().getNumber());
                            }

                            //在server消息保存天数
                            if (request.hasGroupMessageStoreDay()) {
                                arr.put("group_message_store_day");
                                g.setGroupMessageStoreDay(request.getGroupMessageStoreDay());
                            }
                            //是否允许群成员拨号
                            if (request.hasAllowMembersVoip()) {
                                arr.put("allow_group_muc");
                                g.setGroupMuc(request.getAllowMembersVoip());
                            }
                            Log.i(TAG, "local group ver code:" + g.getmVersionCode() + ",remote ver code:" + remoteGroupVerCode + ",list-v-c:" + remoteGroupListVer);
                            //同时更新群列表和群版本号
                            if (g.getmVersionCode() == remoteGroupVerCode - 1 && StringUtils.
                                    dontNeedSyncAllGroup(GroupManager.getInstance().getGroupListVersionCode(), remoteGroupListVer, 1)) {
                                g.setmVersionCode(remoteGroupVerCode);
                                GroupManager.getInstance().updateGroupBasicInfoToDB(g, arr);
                                GroupManager.getInstance().updateGroupsListSyncInfo(remoteGroupListVer);
                            } else {
                                GroupManager.getInstance().syncGroupsListInfo(remoteGroupListVer);
                                Log.w(TAG, "illegal ver-code-update-info,ignore");
                            }
                            // The change events fire whether the update was persisted or a full
                            // sync was requested.
                            EventBusUtils.sendEvent(new GroupInfoChangedEvent(g));
                            AppContextHolder.sendRefreshGroupInfoBrocast(g.getName());
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w(TAG, "error group update g-message ignore," + message.toXML(null));
                }
            }
        }
    }

    /**
     * The holder class is initialized on the first getInstance call. The JVM does this once and
     * thread-safely, so the singleton is created lazily.
     */
    private static class InstanceHolder {

        public static MessageListenerManger INSTANCE = new MessageListenerManger();

    }

    private StanzaListener listenerH;

    /**
     * Returns the single instance created by InstanceHolder. The constructor builds all the
     * listeners, so they exist before any register method runs.
     */
    public static MessageListenerManger getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Smack invokes synchronous stanza listeners one at a time in stanza order, so slow work in a
     * handler delays the stanzas after it.
     */
    private void registerListenerH() {
        // Attaches clearIncludeCloudListener, which queues clearAllMessagesFromOss, for stanzas
        // carrying the include-cloud clear extension.
        StanzaFilter clearIncludeCloudFilter = stanza -> isClearIncludeCloudPresence(stanza);
        XMPPConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(clearIncludeCloudListener, clearIncludeCloudFilter);
    }
    private StanzaListener listenerI;

    private void registerListenerI() {
        // Attaches listenerI, a reference to handleUserPrivateInfo, for stanzas carrying the
        // private-update extension.
        StanzaFilter myFilter = stanza -> isUserPrivatePresence(stanza);
        XMPPConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(listenerI, myFilter);
    }
    private void registerListenerJ() {
        // Attaches userPrivateInfoListener for presences carrying the private-update property. It
        // runs the same handler as listenerI.
        StanzaFilter myFilter = stanza -> hasPrivateUpdateInfo(stanza);
        XMPPConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(userPrivateInfoListener, myFilter);
    }

    private void registerListenerK() {
        // Attaches nickNameListener, which runs onUserInfoChanged, for stanzas carrying the
        // user-info update property.
        StanzaFilter presFilter = stanza -> hasPropUpdateInfo(stanza);
        XMPPConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(nickNameListener, presFilter);
    }

    private void registerListenerL() {
        // subscribeListener receives plain subscribe and subscribed presences and also presences
        // carrying the new-subscribe extension.
        StanzaFilter subscribe = stanza -> isSubscribePresence(stanza);
        XMPPConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(subscribeListener, subscribe);
        // The subscribe listener is registered together with UserManager's presence listener.
        UserManager.getInstance().addPresenceListener();
    }

    private void registerListenerF() {
        // Attaches clearExceptCloudListener for stanzas carrying the except-cloud clear extension.
        StanzaFilter canClearExceptCloud = stanza -> isClearExceptCloudPresence(stanza);
        XMPPConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(clearExceptCloudListener, canClearExceptCloud);
    }
    private static boolean isNormalOrUntypedMessage(Stanza s) {
        if (s == null) {
            return false;
        }
        if (!(s instanceof Message)) {
            return false;
        }
        Message m = (Message) s;
        Message.Type type = m.getType();
        // A missing type counts the same as normal. All other types, and stanzas that are not
        // messages, are rejected.
        return type == null || type == Message.Type.normal;
    }
    private StanzaListener listenerG;

    private void registerListenerG() {
        // Attaches listenerG, which runs handleCleanAllMessageForUser, for available presences
        // carrying the clean-all-message extension.
        StanzaFilter canClear = stanza -> isCleanMessagePresence(stanza);
        XMPPConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(listenerG, canClear);
    }
    private StanzaListener mucListener;
    private StanzaListener messageListener;

    private static boolean isMucStatusMessage(Stanza s) {
        boolean isMucMessage = false;
        if (s instanceof Message) {
            Jid fromJidObj = ((Message) s).getFrom();
            if (fromJidObj == null) {
                return false;
            }
            String jidStr = UserManager.getStrJid(fromJidObj);
            // Matches by prefix of the sender jid string and covers both status and remote-destroy
            // senders. A message without a sender never matches.
            if (jidStr.startsWith("mucmessagestatus") || jidStr.startsWith("gremotedestroy")) {
                isMucMessage = true;
            }
        }
        return isMucMessage;
    }
    private StanzaListener listenerM;

    private void registerListenerM() {
        // Attaches voipListener for stanzas whose ctrl msgtype is one of the five VoIP values.
        StanzaFilter voipFilter = stanza -> isVoipMessage(stanza);
        XMPPConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(voipListener, voipFilter);
    }

    private void handleEnvironmentDetect(Stanza stanza ) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        // The detection result is computed from the stored context.
        LoginResult result = AkeyChatUtils.getEnvironmentDetectResult(context);
        // A null result leaves the connection untouched.
        if (result == null) {
            return;
        }
        // The login code is set before the result event is sent, so subscribers can read it. The
        // connection is torn down last.
        XMPPConnectionManager.Companion.setmLoginCode(result.code);
        EventBusUtils.sendEvent(result);
        XMPPConnectionManager.Companion.getInstance().destroy(false);
    }

    /**
     * Queued on the receiver handler by handleMucMessage for mucroom_request events, so the server
     * lookup here does not block the listener thread.
     */
    private static void handleStrangerRequest(String username, String requestReason) {
        User u = UserManager.getInstance().getUserInfoByName(username, false, false);
        // Unknown requesters are fetched from the server and cached in memory. The request itself
        // is only logged here.
        if (u == null) {
            User stranger = UserManager.getInstance().getOneStrangerFormServer(username);
            UserManager.getInstance().addOneStrangerIntoRam(stranger);
        }
        Log.i("MessageListenerManger", "receive one request from:" + username + ",reason:" + requestReason);
    }
    /**
     * presenceListener calls this with the bare room address, the joining member's bare address,
     * the item nickname and the actor's name, in that order.
     */
    private void generateGroupTips(String groupSimpleName, String username, long time, String description, String nickName) {
        String tipsContent;
        // When username has a pending join request for this group, the tip says the request was
        // agreed. Otherwise a plain join tip built from nickName and description is used. Either
        // way the tip's sender jid is built from nickName.
        if (NotifyManager.getInstance().isSomebodyRequestJoinTheGroup(groupSimpleName, username))
            tipsContent = StringUtils.generateGroupTipsContent(groupSimpleName, username, nickName, StringRes.x_agree_x_join_group);
        else tipsContent = StringUtils.generateGroupTipsContent(groupSimpleName, nickName, description, StringRes.x_enjoin_group);
        MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(nickName), groupSimpleName, "group",
                "recv_message", time, tipsContent, false);

    }
    private void handleGroupReply(String groupSimpleName, String reply, String username, JSONObject ownerJsonObject, JSONObject jsonObject, long time) {
        Log.i("MessageListenerManger", "recv one reply from:" + groupSimpleName + ",reason:" + reply);
        //啥也不干
        if ("ignore".equals(reply)) {
            Log.w("MessageListenerManger", "server must be kidding app");
            return;
        }
        // A locally held group means this account is already in it. The reject and join branches
        // below run only for groups not held locally.
        Group g = GroupManager.getInstance().getGroupBySimpleName(groupSimpleName);
        String groupName = StringUtils.generateGroupNameBySimpleName(groupSimpleName);
        if (g != null) {
            //if group is owned by me, no need to add group,just refresh
            if (g.isOwnerOrManager(AccountManager.getInstance().getUsername())) {
                AppContextHolder.sendRefreshNoticeBroadcast();
                Log.w("MessageListenerManger", "group owner/mgr is me do not generate this tips");
                return;
            }
            Log.w("MessageListenerManger", "had join this group");
            String tipsContent = StringUtils.generateGroupMemberNicknameExceptForMe(groupName);
            tipsContent = String.format(context.getString(StringRes.you_had_join_group), tipsContent);
        } else if ("reject".equals(reply)) {
            // Marks the pending request notification as rejected, storing only the owner jid and
            // nickname collected in handleMucMessage.
            NotifyManager.getInstance().updateStatusByWithAndSrc(groupName, username, "group_request_notify_1", "reject_join_group_1", ownerJsonObject.toString());

            AppContextHolder.sendRefreshNoticeBroadcast();
            // The owner address from the body is cut at '@' to find a contact for its display
            // name. An unknown owner leaves the name empty.
            String jid = jsonObject.getString("ownerjid");
            User contacter = UserManager.getInstance().getContacterByUserName(jid.split("@")[0]);
            String displayName = "";
            if (contacter != null) {
                displayName = contacter.getDisplayName();
            }
            String groupDisplayName = jsonObject.getString("subject");
            String description = jsonObject.getString("description");
            // The description field holds a JSON string of its own, and only its avatarUrl is
            // taken. The image is loaded only when the URL has more than four characters.
            description = JSON.parseObject(description).getString("avatarUrl");
            //set group attr
            Group rejectedGroup = new Group();
            Log.i("MessageListenerManger", "avatarUrl url:" + description);
            if (description != null && description.length() > 4) {
                rejectedGroup.setHeadImg(MediaTypeUtils.getBitmapFromUrl(description, 5000));
            }
            rejectedGroup.setNickName(groupDisplayName);
            Log.w("MessageListenerManger", "reject you join group");
        } else {
            // The group list is synced first so the newly joined group exists locally. Any nonzero
            // code stops here before anything is joined.
            int err = GroupManager.getInstance().startSyncGroupList();
            if (err != 0) {
                Log.w("MessageListenerManger", "some guy invite me into a group but some error happened");
                return;
            }
            // The lookup uses the part before "@" of the full name built from the simple name.
            Group group = GroupManager.getInstance().getGroupBySimpleName(groupName.split("@")[0]);
            if (group == null) {
                Log.w("MessageListenerManger", "group:" + groupName + " not in groups");
                return;
            }
            AppContextHolder.sendRefreshGroupListBrocast();
            // getMUC builds the MultiUserChat from the full group name.
            MultiUserChat muc = GroupManager.getInstance().getMUC(groupName);
            try {
                // A time of -1 means the stanza carried no usable timestamp, so the room is joined
                // without history instead of from that instant.
                if (time != -1) {
                    GroupManager.getInstance().joinWithSince(muc, new Date(time));
                } else {
                    GroupManager.getInstance().joinWithoutHistory(muc);
                }
            } catch (XMPPException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            //attach the member nick name
            group.setJoined(true);
            String tipsContent = StringUtils.generateGroupMemberNicknameExceptForMe(groupName);
            tipsContent = String.format(context.getString(StringRes.you_had_join_group), tipsContent);
            long date = DateUtils.getRightTime();
            // The tip appears as coming from the group owner, with the corrected local clock as
            // its time.
            MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()),
                    groupName, "group", "recv_message", date, tipsContent, false);
            Log.i("MessageListenerManger", "group name:" + groupName + ",requester:" + username);
            // A SyncCheckEvent and a notice refresh finish the join path.
            EventBusUtils.sendEvent(new SyncCheckEvent());
            AppContextHolder.sendRefreshNoticeBroadcast();
        }
    }
    private void handleMucMessage(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) stanza;
        String msgType = MessageManager.getStringProperty(message, "message.prop.ctrl.msgtype");
        if (msgType == null)
            return;
        msgType = msgType.trim();
        // The body must be JSON. Every later field is read from this object.
        JSONObject jsonObject = JSON.parseObject(message.getBody());
        // mucroomname holds the group's simple name for every event type handled here.
        String groupName = jsonObject.getString("mucroomname");
        String timeStr = MessageManager.getStringProperty(message, "message.prop.timestamp");
        long time = -1;
        // Only values longer than four characters are parsed. Shorter or missing ones leave time
        // at -1, which later selects joining without history. A longer value that is not numeric
        // makes Long.parseLong throw NumberFormatException out of this method.
        if (timeStr != null && timeStr.length() > 4)
            time = Long.parseLong(timeStr);
        // Carries only the owner jid and nickname, which the reject path stores with the
        // notification status.
        JSONObject ownerJsonObject = new JSONObject();
        String ownerJid = jsonObject.getString("ownerjid");
        String ownerNickName = jsonObject.getString("ownernickname");
        ownerJsonObject.put("ownerjid", ownerJid);
        ownerJsonObject.put("ownernickname", ownerNickName);
        if ("mucroom_request".equals(msgType)) {
            // Requests for groups not held locally are dropped.
            if (!GroupManager.getInstance().groupExistsInGroupmanagerBySimplename(groupName)) {
                Log.w("MessageListenerManger", "group is not exit,ignore this group-event-msg，+" + groupName);
                return;
            }
            String requester = jsonObject.getString("requester");
            String requestReason = jsonObject.getString("reason");
            // The work is queued through MessageManager.addHandlerIntoRecver instead of running
            // inside this listener.
            MessageManager.addHandlerIntoRecver(() -> handleStrangerRequest(requester, requestReason));
        } else if ("mucroom_reply".equals(msgType)) {
            String reply = jsonObject.getString("reply");
            String requester = jsonObject.getString("requester");
            // Copy into a new local because time is reassigned above, so it is not effectively
            // final and a lambda cannot capture it.
            long replyTime = time;
            MessageManager.addHandlerIntoRecver(() -> {
                handleGroupReply(groupName, reply, requester, ownerJsonObject, jsonObject, replyTime);
            });
        } else if ("mucroomowner_reply".equals(msgType)) {
            String reply = jsonObject.getString("reply");
            String uname = jsonObject.getString("requester_username");
            // Owner replies need a nonempty group name, a local group and a nonempty requester
            // name. If any one is missing, the event is dropped.
            if (TextUtils.isEmpty(groupName)){
                Log.w("MessageListenerManger", "simpleGroupName is null.");
                return;
            }
            Group group = GroupManager.getInstance().getGroupBySimpleName(groupName);
            if(group == null){
                Log.w("MessageListenerManger", "group is null.");
                return;
            }
            if (TextUtils.isEmpty(uname)){
                Log.w("MessageListenerManger", "requester's name is null.");
                return;
            }
            // The refresh event is posted from the receiver handler with the group, the requester
            // and the reply.
            MessageManager.addHandlerIntoRecver(()->{postGroupEvent(groupName,uname,reply);});
        }
    }
    /**
     * Posts GroupRefreshEvent through the default EventBus.
     */
    private static void postGroupEvent(String groupName,String requesterName,String reply){
        EventBus.getDefault().post(new GroupRefreshEvent(groupName,requesterName,reply));
    }

    private static void handleRolesUpdate(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        String xmlns = "http://www.jivesoftware.com/xmlns/xmpp/properties";
        String property = "presence.prop.roles.info";
        Log.w("MessageListenerManger", "capture a role upadte date");
        String content = null;
        try {
            // The roles property is read by parsing the stanza XML against the properties
            // namespace, then base64-decoded into protobuf. Malformed data is only printed and
            // nothing is synced.
            content = XmlUtils.parseRoleXml(stanza.toXML(null).toString(),xmlns,property);
            if (content != null) {
                Akeychat.RolesPresenceMessage rolesPresenceMessage = Akeychat.RolesPresenceMessage.parseFrom(Base64Codec.decode(content));
                //检查版本号 版本号相等就不同步
                ArrayList<String> ids = new ArrayList<>();
                ids.add("global_roles");
                SparseArray<Long> typeAndVersions = SyncManager.getSingleton().getSyncInfoVersionCode(ids);
                long localVersionCode = 0;
                if (typeAndVersions != null) {
                    int serverType = typeAndVersions.keyAt(0);
                    localVersionCode = typeAndVersions.get(serverType);
                }
                long serverVersionCode = rolesPresenceMessage.getVersioncode();
                // The local version defaults to 0 when no sync info exists, so any server version
                // above 0 triggers a sync. An equal or newer local version skips it. Only the
                // first entry of the returned array is read.
                if (localVersionCode >= serverVersionCode) {
                    Log.d("MessageListenerManger", "no sync role \n localVerCode is " + localVersionCode + "  versioncode is " + serverVersionCode);
                } else {
                    // SyncManager receives the local type-to-version map; the server version only
                    // decided whether to call it.
                    SyncManager.getSingleton().syncRoleListInfo(typeAndVersions);
                    EventBusUtils.sendEvent(new RoleChangedEvent());
                }
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    private static void handleEmoticonUpdate(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        String property = "presence.prop.favouriteimages.info";
        Log.w("MessageListenerManger", "tqj capture a emoticon upadte date");
        try {
            // Unlike roles and server info, this property is read directly from the stanza
            // properties.
            String content = MessageManager.getStringProperty(stanza, property);
            if (content != null) {
                Akeychat.FavouriteImagesPresenceMessage favouriteImagesMessage = Akeychat.FavouriteImagesPresenceMessage.parseFrom(Base64Codec.decode(content));
                ArrayList<String> ids = new ArrayList<>();
                ids.add("global_emoticon");
                // The local version of the emoticon list, fetched under its own key.
                SparseArray<Long> typeAndVersions = SyncManager.getSingleton().getSyncInfoVersionCode(ids);
                long localVersionCode = 0;
                if (typeAndVersions != null) {
                    int serverType = typeAndVersions.keyAt(0);
                    localVersionCode = typeAndVersions.get(serverType);
                }
                // Same version rule as for roles: sync only when the server version is strictly
                // higher. The event is sent after the sync call returns.
                if (localVersionCode < favouriteImagesMessage.getVersioncode()) {
                    SyncManager.getSingleton().syncEmoticonListInfo(typeAndVersions);
                    EventBusUtils.sendEvent(new EmoticonChangedEvent());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private static void handleOtherServerUpdate(Stanza t) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        String xmlns = "http://www.jivesoftware.com/xmlns/xmpp/properties";
        String property = "presence.prop.server.info";
        Log.w("MessageListenerManger", "tqj capture a other server upadte date");
        String content = null;
        try {
            content = XmlUtils.parseRoleXml(t.toXML(null).toString(),xmlns,property);
            // The three properties are checked in this order: server list, then notice, then box
            // info. A stanza is handled only for the first one present.
            if (content != null) {
                Akeychat.ServerPresenceMessageV2 otherServerPreMessage = Akeychat.ServerPresenceMessageV2.parseFrom(Base64Codec.decode(content));
                //判断版本号
                ArrayList<String> serverTypeAndCode = new ArrayList<>();
                serverTypeAndCode.add("server_list");
                SparseArray<Long> typeAndVersions = SyncManager.getSingleton().getSyncInfoVersionCode(serverTypeAndCode);
                long localVersionCode = 0;
                if (typeAndVersions != null) {
                    int serverType = typeAndVersions.keyAt(0);
                    localVersionCode = typeAndVersions.get(serverType);
                }
                long serverVersionCode = otherServerPreMessage.getVersioncode();
                if (localVersionCode >= serverVersionCode) {
                    Log.i("MessageListenerManger", "otherServerInfoChangedListener dont update,localVerCode is " + localVersionCode + ",serverCode is " + serverVersionCode);
                } else {
                    // The whole server-list message goes to SyncManager, followed by a
                    // list-changed event.
                    SyncManager.getSingleton().upDateServerSyncResult(otherServerPreMessage);
                    EventBusUtils.sendEvent(new ServerListChangedEvent());
                }
            } else {
                //判断是不是公告通知
                content = XmlUtils.parseRoleXml(t.toXML(null).toString(),"http://www.jivesoftware.com/xmlns/xmpp/properties", "presence.prop.notice.info");
                if (content != null) {
                    Akeychat.NoticeMessage noticeInfo = Akeychat.NoticeMessage.parseFrom(Base64Codec.decode(content));
                    // The stanza id goes with the notice into the dialog.
                    AccountManager.otherBoxNotice = new OtherBoxNotice(noticeInfo, t.getStanzaId());
                    // The dialog is requested directly from this listener call, with a null second
                    // argument.
                    AkeyChatUtils.showDialog(AccountManager.otherBoxNotice, null);
                }else{
                    //检查是否有box信息的更新
                    content = XmlUtils.parseRoleXml(t.toXML(null).toString(),"http://www.jivesoftware.com/xmlns/xmpp/properties","presence.prop.box.info");
                    if (content != null){
                        Akeychat.BoxInfo boxInfo = Akeychat.BoxInfo.parseFrom(Base64Codec.decode(content));
                        int reqCount = boxInfo.getReqCount();
                        // Stored on AccountManager before the event goes out, so subscribers that
                        // read lastConnectReqCount see the new count.
                        AccountManager.lastConnectReqCount = reqCount;
                        Log.i("MessageListenerManger", "last_connect_req_count " + AccountManager.lastConnectReqCount);
                        EventBusUtils.sendEvent(new ReqCountResetEvent(reqCount));
                        Log.i("MessageListenerManger","reqCount is "+reqCount);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private static boolean hasDesktopStatusProperty(Stanza stanza) {
        String desktopstatus = "presence.prop.update.desktopstatus";
        String status = MessageManager.getStringProperty(stanza, desktopstatus);
        // Only whether the property exists matters. Any value, even empty, counts.
        return status != null;
    }
    private static boolean isComplaintReadChangePresence(Stanza t) {
        if (t instanceof Presence) {
            // instanceof also yields false when the extension is absent, so other presences are
            // rejected without a null check.
            return ((Presence) t).getExtension(ComplaintReadChangePresence.ELEMENT, ComplaintReadChangePresence.NAME_SPACE) instanceof ComplaintReadChangePresence;
        }
        return false;
    }
    private static boolean isAttentionModifyPresence(Stanza t) {
        // Accepts any stanza kind, not only presences.
        return t.getExtension(AttentionPresenceExtension.ELEMENT, AttentionPresenceExtension.NAME_SPACE) instanceof AttentionPresenceExtension;
    }
    private static void handleTopMsgConfirmPresence(Stanza t) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        GroupTopMessageConfirmExtension pre = (GroupTopMessageConfirmExtension) t.getExtension(GroupTopMessageConfirmExtension.ELEMENT, GroupTopMessageConfirmExtension.NAME_SPACE);
        // The extension is cast after isTopMsgConfirmPresence has already checked its type, then
        // handed to MessageManager.
        MessageManager.getInstance().handleTopMsgConfirmPresence(pre);
    }
    /**
     * Only available presences carrying the clean-all-message extension pass; registerListenerG
     * uses this test.
     */
    private static boolean isCleanMessagePresence(Stanza t) {
        if (t instanceof Presence) {
            Presence p = (Presence) t;
            return p.getType().equals(Presence.Type.available) &&
                    t.getExtension(CleanAllMessageExtension.ELEMENT, CleanAllMessageExtension.NAME_SPACE) instanceof CleanAllMessageExtension;
        } else {
            return false;
        }
    }
    private static void handleAttentionModifyPresence(Stanza t) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        AttentionPresenceExtension attentionPresenceExtension =
                (AttentionPresenceExtension) t.getExtension(AttentionPresenceExtension.ELEMENT, AttentionPresenceExtension.NAME_SPACE);
        // The filter already checked the extension type, so the cast holds; MessageManager
        // performs the update.
        MessageManager.getInstance().handleAttentionModifyPresence(attentionPresenceExtension);
    }
    private static boolean isCleanAllMessagePresence(Stanza t) {
        if (t instanceof Presence) {
            Presence p = (Presence) t;
            String ns = "http://akey.im/protocol/xmpp/presence/cleanmessage#cleanallmessageincludemiyun";
            // The extension must be the "x" element in this namespace and must parse to
            // DeleteAllMessagePresence. Only available presences qualify.
            return p.getType().equals(Presence.Type.available) && t.getExtension("x", ns) instanceof DeleteAllMessagePresence;
        } else {
            return false;
        }
    }
    private static boolean isCleanUnreadOrDelSessionPresence(Stanza t) {
        // Either extension qualifies. Presences that are not available are ignored.
        if (t instanceof Presence && ((Presence) t).getType().equals(Presence.Type.available)) {
            ExtensionElement cleanUnread = t.getExtension(CleanUnreadExtension.ELEMENT, CleanUnreadExtension.NAME_SPACE);
            ExtensionElement delSession = t.getExtension(DelSession.ELEMENT, DelSession.NAME_SPACE);
            return cleanUnread instanceof CleanUnreadExtension || delSession instanceof DelSession;
        }
        return false;
    }
    private static boolean isDelMessagePresence(Stanza t) {
        // Both the type and the extension must match; an unavailable presence carrying the
        // extension is ignored.
        if (t instanceof Presence && ((Presence) t).getType().equals(Presence.Type.available)) {
            return t.getExtension(DelMessagePresence.ELEMENT, DelMessagePresence.NAME_SPACE) instanceof DelMessagePresence;
        }
        return false;
    }

    /**
     * The MessageAction hands its ChatMessage param to saveAndNotifyMessage.
     */
    private static Action createReceiptAction(final Message message) {
        return new MessageAction(message, param -> saveAndNotifyMessage(param));
    }

    /**
     * Callers pass the sender address as groupSimpleName and the room address as userDisplayName.
     * Both are forwarded unchanged as the session id and the group address.
     */
    private static Action createGroupRequestAction(final String groupSimpleName, final String userDisplayName,
                                                           final Message message) {
        return new GroupMessageAction(message, param -> {
            saveAndDispatchGroupMsg(groupSimpleName, userDisplayName, param);

        });
    }

    /**
     * Same parameter use as createGroupRequestAction: the sender address becomes the session id
     * and the room address the group address.
     */
    private static Action createGroupReplyAction(final String groupSimpleName, final String userDisplayName,
                                                          final Message message) {
        return new GroupMessageEventAction(message, param -> {
            saveAndDispatchGroupMsgWithEvent(groupSimpleName, userDisplayName, param);
        });
    }

    /**
     * channelFollowListener reaches this only through the channel-subscribe filter, so the
     * extension is present.
     */
    private static void handleFollowChannelPresence(Stanza t) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        ChannelSubscribeExtension channelExtension = (ChannelSubscribeExtension) t.getExtension(ChannelSubscribeExtension.ELEMENT, ChannelSubscribeExtension.NAME_SPACE);
        ChannelManager.getSingleton().handleFollowPresence(channelExtension);
    }

    /**
     * Reached through initChatListener's filter on the channel-unsubscribe extension.
     */
    private static void handleUnfollowChannelPresence(Stanza t) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        ChannelUnsubscribeExtension channelExtension = (ChannelUnsubscribeExtension) t.getExtension(ChannelUnsubscribeExtension.ELEMENT, ChannelUnsubscribeExtension.NAME_SPACE);
        ChannelManager.getSingleton().handleUnFollowPresence(channelExtension);
    }

    /**
     * botFollowListener reaches this only through isPublicPresenceExtension, which checks the same
     * subscribe-bot extension.
     */
    private static void handleFollowBotPresence(Stanza t) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        SubscribeBotExtension botExtension = (SubscribeBotExtension) t.getExtension(SubscribeBotExtension.ELEMENT, SubscribeBotExtension.NAME_SPACE);
        BotManager.getSingleton().handleFollowPresence(botExtension);
    }

    /**
     * Called by botMessageListener for every stanza carrying either bot extension, so this lookup
     * can return null.
     */
    private static void handleUnfollowBotPresence(Stanza t) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        UnsubscribeBotExtension botExtension = (UnsubscribeBotExtension) t.getExtension(UnsubscribeBotExtension.ELEMENT, UnsubscribeBotExtension.NAME_SPACE);
        BotManager.getSingleton().handleUnFollowPresence(botExtension);
    }

    private static void handleBotUpdatePresence(Stanza t) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        BotInfoUpdateExtension botExtension = (BotInfoUpdateExtension) t.getExtension(BotInfoUpdateExtension.ELEMENT, BotInfoUpdateExtension.NAME_SPACE);
        BotManager.getSingleton().handleUpdatePresence(botExtension);
    }

    /**
     * Only presences carrying the top-message confirm extension pass; registerSubscribeListener
     * uses this test.
     */
    private static boolean isTopMsgConfirmPresence(Stanza t) {
        return t instanceof Presence && t.getExtension(GroupTopMessageConfirmExtension.ELEMENT, GroupTopMessageConfirmExtension.NAME_SPACE) instanceof GroupTopMessageConfirmExtension;
    }

    /**
     * Used by groupChatFilter: only messages of type groupchat go on to handleGroupMessage.
     */
    private static boolean isGroupChatMessage(Stanza stanza) {
        return stanza instanceof Message && ((Message) stanza).getType() == Message.Type.groupchat;
    }

    /** The unstable chat's heartbeat, which the message filter keeps away from handleMessage. */
    private static boolean isHeartbeatMessage(Stanza stanza) {
        return stanza instanceof Message && "unstablechat_heart".equals(MessageManager.getStringProperty(stanza, "message.prop.sys.msgtype"));
    }

    /** A heartbeat of the active unstable chat resets its missed-heartbeat count. */
    private static void handleHeartbeat(Stanza stanza) {
        Message message = (Message) stanza;
        // The counters are reset only for the active chat's peer with the matching chat id in the
        // body; other heartbeats are ignored.
        String remoteAddress = MessageManager.getJid(message, true);
        UnstableChatManager manager = UnstableChatManager.getIntance();
        if (manager.hasActiveUnstableChat(UserManager.getInstance().getUserMe().getJID(), remoteAddress)
                && message.getBody() != null && message.getBody().equals(manager.getmActiveUnstableChatID())) {
            manager.setRecvHeart(true);
            manager.setRecvHeartCount(0);
        }
    }

    /** The server cleans all messages of this user: the local ones go, the cloud's stay. */
    private void handleCleanAllMessageForUser(Stanza packet) {
        final String from = UserManager.getStrJid(packet.getFrom());
        // The sender is captured as a string for the queued clear. The toast is then shown only
        // when another device sent the command.
        MessageManager.addHandlerIntoRecver(() -> clearAllMessageExceptCloud(from));
    }

    /** A group's presence telling that its info changed: a known group's list is synced again. */
    private static void handleGroupInfoPresence(Stanza stanza) {
        String groupName = UserManager.getStrJid(stanza.getFrom()).split("@")[0];
        if (GroupManager.getInstance().getGroupBySimpleName(groupName) != null) {
            // The no-argument sync is used because no list version comes with this presence.
            MessageManager.addHandlerIntoRecver(() -> GroupManager.getInstance().syncGroupsListInfo());
        }
    }

    /** A group's presence telling that a member changed the nickname shown in the group. */
    private static void handleGroupMemberPresence(Stanza stanza) {
        MUCMemberAliasUpdate aliasUpdate = (MUCMemberAliasUpdate) stanza.getExtension(MUCMemberAliasUpdate.ELEMENT, MUCMemberAliasUpdate.NAME_SPACE);
        String groupName = UserManager.getStrJid(stanza.getFrom()).split("@")[0];
        if (aliasUpdate != null && GroupManager.getInstance().getGroupBySimpleName(groupName) != null) {
            // The alias update runs on the receiver handler with the group's simple name.
            MessageManager.addHandlerIntoRecver(() -> GroupManager.getInstance().handleGroupMemberAliasUpdate(aliasUpdate, groupName));
        }
    }

    /**
     * A group's presence making this account an owner or manager: a known group's list is synced
     * again. Presences about other members are left to the group's own updates.
     */
    private static void handleGroupManagerPresence(Stanza stanza) {
        MUCUser mucUser = (MUCUser) stanza.getExtension("x", "http://jabber.org/protocol/muc#user");
        String groupName = UserManager.getStrJid(stanza.getFrom()).split("@")[0];
        if (mucUser == null || mucUser.getItem() == null || GroupManager.getInstance().getGroupBySimpleName(groupName) == null) {
            return;
        }
        org.jxmpp.jid.Jid itemJid = mucUser.getItem().getJid();
        String me = AppConfigManager.getInstance().getUsername();
        // The item's local part must equal this account's username; items about anyone else stop
        // here.
        if (itemJid == null || itemJid.getLocalpartOrNull() == null || !itemJid.getLocalpartOrNull().toString().equals(me)) {
            return;
        }
        org.jivesoftware.smackx.muc.MUCAffiliation affiliation = mucUser.getItem().getAffiliation();
        // Only the owner and admin affiliations trigger the sync; member or none is ignored.
        if (affiliation == org.jivesoftware.smackx.muc.MUCAffiliation.owner || affiliation == org.jivesoftware.smackx.muc.MUCAffiliation.admin) {
            MessageManager.addHandlerIntoRecver(() -> GroupManager.getInstance().syncGroupsListInfo());
        }
    }
    private StanzaListener stanzaListener;
    private StanzaFilter mucInviteFilter;
    private StanzaFilter screenshotFilter;
    private StanzaFilter globalParamsFilter;

    private static void onOtherServerInfoChanged(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        Log.w("MessageListenerManger", "kmz capture a otherServerInfoSelfChangedListener");
        // Only the event is posted; the presence content is not read.
        EventBusUtils.sendEvent(new OtherServerInfoChangedEvent());
    }

    /**
     * Used by addMcuChangedListener to route emoticon updates to favouriteImagesListener.
     */
    private static boolean hasFavouriteImagesInfo(Stanza packet) {
        return MessageManager.getStringProperty(packet, "presence.prop.favouriteimages.info") != null;
    }

    private void onServerChanged(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        Log.w("MessageListenerManger", "kmz capture server changed " + packet.toXML(null).toString());
        // Discovery runs on the io scheduler and its result is observed on the Android main
        // thread. The stanza content only goes to the log.
        AppConfigManager.getInstance().startDiscover(EnterpriseManager.getInstance().getCurrentEnterpriseInfo().discoverServerIP, false, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Server>() {
                    @Override
                    public void onError(Throwable e) {
                        Log.d("MessageListenerManger", "update server failed ,reason is " + e.getMessage());
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Server server) {
                        EventBusUtils.sendEvent(new ServerUpdatedEvent());
                        Log.d("MessageListenerManger", "update server success");
                    }
                });
    }

    private static boolean isPublicPresenceExtension(Stanza pkt) {
        // Tests for the subscribe-bot extension by its elementName and namespace fields.
        return pkt.getExtension(SubscribeBotExtension.elementName, SubscribeBotExtension.namespace) instanceof SubscribeBotExtension;
    }

    private static void onUserInfoChanged(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        try {
            // The payload is a Base64 protobuf in the user-info update property; without it
            // nothing happens.
            String value = MessageManager.getStringProperty(packet, "presence.prop.update.info");
            if (value != null) {
                // The sender's domain is mapped to a server id, which is used below to qualify
                // other users' names.
                String domainName = packet.getFrom().getDomain().toString();
                String managerId = AppConfigManager.getInstance().getServerIdByDomain(domainName);
                byte[] bytes = Base64Codec.decode(value);
                Akeychat.UserPublicPresenceMessage msg = Akeychat.UserPublicPresenceMessage.parseFrom(bytes);
                Log.i("MessageListenerManger", "mUserInfoChangedListener is " + msg.toString());
                String username = msg.getUsername();
                User user;
                /*
                判断是否当前用户
                 */
                boolean isMe = AppConfigManager.getInstance().getUsername().equals(username);
                boolean updateNickname = false;
                if (isMe) {
                    user = UserManager.getInstance().getUserMe();
                } else {
                    // Other users' names are qualified with '#' and the server id when the name is
                    // not empty, has no '#' yet, and the id is known. For example, 'u1' with
                    // server id 's2' becomes 'u1#s2'.
                    if (!TextUtils.isEmpty(username) && !username.contains("#") && !TextUtils.isEmpty(managerId)) {
                        username = username + "#" + managerId;
                        Log.i("MessageListenerManger", "mUserInfoChangedListener new name is " + username);
                    }
                    user = UserManager.getInstance().getContacterByUserName(username);
                }
                // A user not found among the contacts stops the update; nothing is fetched.
                if (user == null) {
                    Log.w("MessageListenerManger", "old user is null ,some error happened");
                    return;
                }
                Log.i("MessageListenerManger", "old user version :" + user.getVersionCode());
                // A version that is not newer than the stored one is a duplicate or stale push and
                // is dropped.
                if (user.getVersionCode() >= msg.getUserversioncode()) {
                    return;
                }
                // Only fields marked as present in the request are copied onto the cached user.
                Akeychat.UserPublicSetRequest req = msg.getUpdateFields();
                /**nickname*/
                if (req.hasNickname()) {
                    user.setNickName(req.getNickname());
                    updateNickname = true;
                }
                if (req.hasUserRoleId()) {
                    user.setUser_role_id(req.getUserRoleId());
                }
                /**gender 	*/
                if (req.hasSex()) {
                    String gender = req.getSex().name();
                    Log.d("MessageListenerManger", "new gender :" + gender);
                    user.setGender(
                            req.getSex().toString());
                }
                /**remark*/
                if (req.hasRemark()) {
                    user.setRemark(req.getRemark());
                }
                /**region*/
                if (req.hasRegion()) {
                    user.setRegion(req.getRegion());
                }
                /**head img thumb*/
                if (req.hasPhotoThumbUrl()) {
                    user.setHeadImgThumb(req.getPhotoThumbUrl());
                }
                /**head img original*/
                if (req.hasPhotoOriginalUrl()) {
                    user.setHeadImgOrignal(req.getPhotoOriginalUrl());
                }
                /**bindingId*/
                if (req.hasBindingId()) {
                    user.setBindingID(req.getBindingId());
                }
                /**publickey*/
                if (req.hasPublicKey()) {
                    user.setPublicKey(req.getPublicKey());
                }
                /**platform*/
                if (req.hasAppPlt()) {
                    user.setmPlatform(req.getAppPlt().name());
                }
                if (req.hasAppVer()) {
                    user.setAppVer(req.getAppVer());
                }
                /** not show phone number*/
                if (req.hasShowPhoneSwitch()) {
                    // The switch is stored as the string form of the boolean.
                    user.setShowPhoneNumber(req.getShowPhoneSwitch() + "");
                }
                /*akeyid*/
                if (req.hasAkeyid()) {
                    // A new akeyid wins; only without one does the empty flag blank it.
                    user.setAkeyId(req.getAkeyid());
                } else if (req.hasSetAkeyidEmpty()) {
                    user.setAkeyId("");
                }

                /** user passcode switch */
                if (req.hasPasscode()) {
                    user.setPasscodeSwitch(req.getPasscode());
                }

                /** screen shot punish switch*/
                if (req.hasScreenshotPunish()) {
                    user.setScreenShotPunish(req.getScreenshotPunish());
                }

                /**data depart*/
                if (req.hasDepartmentId()) {
                    user.setmDepartment(req.getDepartmentId());
                    // Department details are filled in right after the department id changes.
                    UserManager.getInstance().inflateUserDepartmentInfoAfterSetDepartmentId(user, true);
                }

                if (req.hasGroup()) {
                    user.setmGroup(req.getGroup());
                }

                /** SortNumber */
                if (req.hasSortNumber()) {
                    user.setmSortNumber(req.getSortNumber());
                }
                if (req.hasDuty()) {
                    user.setDuty(req.getDuty());
                }
                if (req.hasLabel()) {
                    user.setLabel(req.getLabel());
                    // formatLabels runs right after the label text changes.
                    user.formatLabels();
                }
                if (req.hasPhonenumber()) {
                    user.setPhone(req.getPhonenumber());
                }
                if (req.hasWeixinNickname()) {
                    user.setWeChatNick(req.getWeixinNickname());
                }
                if (req.hasEmailAddress()) {
                    user.setEmailAddress(req.getEmailAddress());
                }
                if (req.hasThurayaId()) {
                    user.setThurayaId(req.getThurayaId());
                }
                if (req.hasBeidouId()) {
                    user.setBdsId(req.getBeidouId());
                }
                if (req.hasWhatsappId()) {
                    user.setWhatsAppId(req.getWhatsappId());
                }
                if(req.hasUserStatus()){
                    user.setAccountStatus(req.getUserStatus().name());
                }
                // A non-empty new-group list replaces the user's organisation list.
                if (req.getNewGroupList().size() > 0) {
                    List<Akeychat.GroupInfo> newGroupInfoList = req.getNewGroupList();
                    List<OrgDepBean> newOrgDepBeanList = new ArrayList<>();
                    for (Akeychat.GroupInfo groupInfo : newGroupInfoList) {
                        newOrgDepBeanList.add(new OrgDepBean(groupInfo.getDepartmentId(), groupInfo.getDuty()));
                    }
                    user.setNewGroup(newOrgDepBeanList);
                }
                // Checked after the new-group list, so an explicit empty flag wins. It also resets
                // the department to 0 and clears the stored organisation data.
                if (req.hasSetGroupInfoEmpty() && req.getSetGroupInfoEmpty()) {
                    user.setNewGroup(new ArrayList<>());
                    user.setmDepartment(0L);
                    user.clearGroupInfo();
                    UserManager.getInstance().clearUserOrgByUser(user.getName());
                }
                if (isMe) {
                    if (req.getFriendReadonlyScreenshotPunishCount() > 0) {
                        List<Akeychat.FriendReadonlyScreenshotPunish> friendReadonlyScreenshotPunishList
                                = req.getFriendReadonlyScreenshotPunishList();
                        for (Akeychat.FriendReadonlyScreenshotPunish friendReadonlyScreenshotPunish : friendReadonlyScreenshotPunishList) {
                            boolean value_f = friendReadonlyScreenshotPunish.getValue();
                            if (value_f) {
                                //如果为true 则从disable中删除
                                user.getfRFriendList().remove(friendReadonlyScreenshotPunish.getUsername());
                            } else {
                                user.getfRFriendList().add(friendReadonlyScreenshotPunish.getUsername());
                            }
                        }
                    }
                    if (req.getFriendScreenshotPunishCount() > 0) {
                        List<Akeychat.FriendScreenshotPunish> friendScreenshotPunishList
                                = req.getFriendScreenshotPunishList();
                        for (Akeychat.FriendScreenshotPunish friendScreenshotPunish : friendScreenshotPunishList) {
                            boolean value_f = friendScreenshotPunish.getValue();
                            // Works in the opposite sense to the read-only list above: true adds
                            // the name and false removes it.
                            if (value_f) {
                                user.getfFriendList().add(friendScreenshotPunish.getUsername());
                            } else {
                                user.getfFriendList().remove(friendScreenshotPunish.getUsername());
                            }
                        }
                    }
                }
                //update local information
                long friendsversioncode = msg.getFriendsversioncode();
                // The user version is advanced only by exactly one. For example, stored 4 with
                // pushed 5 keeps the edits and stores 5, while stored 4 with pushed 7 triggers a
                // full friends sync and returns before the saves and events below.
                if (msg.getUserversioncode() - 1L == user.getVersionCode()) {
                    user.setVersionCode(msg.getUserversioncode());
                }
                // versions are not consecutive: resync the whole friend list
                else {
                    Log.i("MessageListenerManger", "will sync all");
                    int ret = SyncManager.getSingleton().syncFriendsListInfo(friendsversioncode);
                    Log.i("MessageListenerManger", " sync all ret:" + ret);
                    return;
                }
                if (isMe) {
                    String phone = AppConfigManager.getInstance().getPhone();
                    // The stored phone number is rewritten only when it differs from the user's or
                    // was missing.
                    if (phone == null || !phone.equals(user.getPhone())) {
                        AppConfigManager.getInstance().savePhone(user.getPhone());
                    }
                    // For this account, the user object is stored as the current user and its new
                    // version is recorded under my_public_info.
                    UserManager.getInstance().setUserMe(user);
                    EventBusUtils.sendEvent(new UserQueryStanza(user));
                    SyncManager.getSingleton().updateSyncInfo("my_public_info", user.getVersionCode());
                    if (req.hasShowPhoneSwitch()) {
                        // Privacy events go out only for the switches this push carried.
                        EventBusUtils.sendEvent(new PrivacyOptionEvent(3, req.getShowPhoneSwitch()));
                    }
                    if (req.hasScreenshotPunish()) {
                        EventBusUtils.sendEvent(new PrivacyOptionEvent(7, req.getScreenshotPunish()));
                    }
                } else {
                    Log.d("MessageListenerManger", "post UserInfoChangedEvent");
                    // Other users are saved through the worker and the friends list version is
                    // recorded. The event tells listeners whether the nickname changed.
                    UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(user);
                    UserUpdateEvent userUpdateEvent = new UserUpdateEvent(true, user);
                    SyncManager.getSingleton().updateFriendsListSyncInfo(friendsversioncode);
                    userUpdateEvent.nicknameChanged = updateNickname;
                    EventBus.getDefault().post(userUpdateEvent);
                }
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean isDesktopStatusExtension(Stanza packet) {
        // Tests for the channel-subscribe extension by its elementName and namespace fields;
        // addNodeChangedListener uses this test.
        return packet.getExtension(ChannelSubscribeExtension.elementName, ChannelSubscribeExtension.namespace) instanceof ChannelSubscribeExtension;
    }

    private static void onDesktopStatusChanged(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        try {
            String value = MessageManager.getStringProperty(packet, "presence.prop.update.desktopstatus");
            if (value != null) {
                byte[] bytes = Base64Codec.decode(value);
                Akeychat.DesktopStatusInfo info = Akeychat.DesktopStatusInfo.parseFrom(bytes);
                Log.i("MessageListenerManger", "mDesktopChangeChangedListener is " + info.toString());
                // The list from AppConfigManager is edited in place: the entry with a matching
                // resource is replaced at the same position.
                List<Akeychat.DesktopStatusInfo> list = AppConfigManager.getInstance().getDesktopStatusInfos();
                if (list.size() != 0) {
                    // replace the known entry of the same resource
                    int pos = -1;
                    for (int i = 0; i < list.size(); i++) {
                        Akeychat.DesktopStatusInfo oldInfo = list.get(i);
                        if (oldInfo.getResource().equals(info.getResource())) {
                            pos = i;
                            break;
                        }
                    }
                    // A resource that is not already in the list is neither added nor announced.
                    if (pos >= 0) {
                        list.remove(pos);
                        list.add(pos, info);
                        EventBusUtils.sendEvent(new DesktopStatusEvent());
                    }
                } else {
                    // An empty list triggers a full desktop-status query instead of a partial
                    // update.
                    AppConfigManager.getInstance().queryDesktopStatus();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            AkeyChatUtils.logException(e);
        }
    }

    private static boolean hasGlobalParamsProperty(Stanza packet) {
        return MessageManager.getStringProperty(packet, "presence.prop.update.global.params") != null;
    }

    private static void onGlobalParamsUpdated(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        String value = MessageManager.getStringProperty(packet, "presence.prop.update.global.params");
        try {
            // The property text is turned into UTF-8 bytes before Base64 decoding. Encoding and
            // protobuf errors are IOExceptions and are only printed.
            byte[] bytes = Base64Codec.decode(value.getBytes("utf-8"));
            Akeychat.GlobalParamsSyncResponse response = Akeychat.GlobalParamsSyncResponse.parseFrom(bytes);
            AppConfigManager.getInstance().handleSyncGlobalConfigureResponse(response, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean hasLicenseConfigProperty(Stanza packet) {
        // initChatListener routes stanzas carrying this property to licenseListener.
        return MessageManager.getStringProperty(packet, "presence.prop.update.license.config") != null;
    }

    private static void cleanUnreadSessionNotification(Akeychat.ChatSessionCleanUnreadPresence clean, String sid) {
        // Feedback unread counts are cleared only when this account may handle feedback and the
        // presence asks for it. Each feedback session with unread messages is set to zero and
        // written back.
        if (AppConfigManager.getInstance().canDealFeedback()) {
            if (clean.getCleanFeedbackNotification()) {
                SessionManager manager = SessionManager.getInstance();
                AppConfigManager.getInstance().setFeedbackMapHadUnRead(false);
                ConcurrentHashMap<String, AKSessionBean> feedbackMap = manager.getFeedbackSessionMap();
                if (feedbackMap != null && feedbackMap.size() > 0) {
                    for (AKSessionBean s : feedbackMap.values()) {
                        if (s.getUnread() > 0) {
                            s.setUnread(0);
                            manager.updateOrInsertFeedBackSessionToDb(s, true);
                        }
                    }
                }
            }
        }
        // The session part runs regardless of the feedback part; an unknown session id only logs.
        AKSessionBean session = SessionManager.getInstance().getAKSessionBySessionId(sid);
        if (session == null) {
            Log.w("MessageListenerManger", "session is null:" + sid);
            return;
        }
        String with = session.getWith();
        // Unread is set to 0, with the corrected local time passed as a string.
        SessionManager.getInstance().updateSessionUnreadCountByWith(with, 0, DateUtils.getRightTime() + "");
        EventBus.getDefault().post(new SessionUnreadClearedEvent(session.getWith(), session.getChatType()));
    }

    public void addConnectionListener() {
        // Without a connection, nothing is attached and nothing is logged.
        if (XMPPConnectionManager.ConnectionHolder.getInstance().getConnection() != null) {
            initListeners();
            Log.i("MessageListenerManger", "add xmpp-msg-listener");
        }
    }

    public void addMucInviteListener(XMPPConnection conn) {
        if (conn != null && mucInviteListener != null) {
            Log.i("MessageListenerManger", "add muc invite listener");
            // The muc#user filter matches any stanza kind carrying that element;
            // handleGroupInviteMessage itself discards non-messages and non-invites.
            conn.addSyncStanzaListener(mucInviteListener, mucUserFilter);
        } else {
            Log.i("MessageListenerManger", "addMucInviteListener ;invitationListener is null or conn is null");
        }
    }

    public void akUnstableChatBroadcast(String type, String id, String from) {
        Intent intent = new Intent(ActionRes.UNSTABLE_CHAT_STATUS);
        // Callers pass the state, the peer address and the chat id. UnStableCallInfo is built as
        // (peer, state, chat id), the same order handleMessage uses when it builds one directly.
        intent.putExtra(UnStableChatStatusReceiver.EXTRA_CALL_INFO, new UnStableCallInfo(id, type, from));
        context.sendBroadcast(intent);
    }

    public Action generateExPrivateHandler(Akeychat.UserPrivateSyncResponse response) {
        // The returned Action captures the response and runs handleUserPrivateSync when the
        // receiver handler executes it.
        return () -> handleUserPrivateSync(response);
    }

    public void initChatListener() {
        // Any exception while attaching is printed, and enabled stays false because it is set only
        // at the end.
        try {
            XMPPConnection conn = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
            if (conn != null) {
                // Chat-type messages go to chatListener.
                conn.addSyncStanzaListener(chatListener, MessageTypeFilter.CHAT);
                conn.addSyncStanzaListener(licenseListener, stanza -> hasLicenseConfigProperty(stanza));
                // Normal or untyped messages that shouldProcessMessage accepts go to
                // handleMessage.
                conn.addSyncStanzaListener(messageListener, new AndFilter(normalMessageFilter, processMessageFilter));
                conn.addSyncStanzaListener(mucMessageListener, mucRoomRequestFilter);
                conn.addSyncStanzaListener(nodeChangedListener, nodeChangedFilter);
                conn.addSyncStanzaListener(mcuChangedListener, mcuChangedFilter);
                // Outgoing messages and presences pass through the interceptor.
                conn.addPacketInterceptor(messageInterceptor, messageOrPresenceFilter);
                // Either server-receipts element routes a stanza to handleServerReceipt.
                conn.addSyncStanzaListener(deliveryReceiptListener, new OrFilter(new StanzaExtensionFilter("received", "http://akey.im/protocol/xmpp/extend/server-receipts"), new StanzaExtensionFilter("request", "http://akey.im/protocol/xmpp/extend/server-receipts")));
                conn.addSyncStanzaListener(stanzaListener, stanza -> hasOtherServerInfoSelf(stanza));
                conn.addSyncStanzaListener(channelMessageListener, new StanzaExtensionFilter(ChannelUnsubscribeExtension.ELEMENT, ChannelUnsubscribeExtension.NAME_SPACE));
                conn.addSyncStanzaListener(botMessageListener, new OrFilter(new StanzaExtensionFilter(UnsubscribeBotExtension.ELEMENT, UnsubscribeBotExtension.NAME_SPACE), new StanzaExtensionFilter(BotInfoUpdateExtension.ELEMENT, BotInfoUpdateExtension.NAME_SPACE)));
                // These three group listeners see only presences: room updates, member alias
                // updates, and muc#user items.
                conn.addSyncStanzaListener(groupInfoListener, new AndFilter(StanzaTypeFilter.PRESENCE, new StanzaExtensionFilter(RoomUpdateExtension.ELEMENT, RoomUpdateExtension.NAME_SPACE)));
                conn.addSyncStanzaListener(groupMemberListener, new AndFilter(StanzaTypeFilter.PRESENCE, new StanzaExtensionFilter(MUCMemberAliasUpdate.ELEMENT, MUCMemberAliasUpdate.NAME_SPACE)));
                conn.addSyncStanzaListener(groupManagerListener, new AndFilter(StanzaTypeFilter.PRESENCE, mucUserFilter));
                // The invite listener is added last, on the same connection.
                addMucInviteListener(conn);
                Log.i("MessageListenerManger", "add listener for chat manager");
                enabled = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reset() {
        enabled = false;
    }

    /**
     * handleMessage calls this as (start_time, end_time, collect_id), so type carries the start,
     * id the end and from the collect id. LogUploadTask receives them in its own order, and the
     * callback hands them on as collectId, startTime and endTime.
     */
    public Action sendLogFile(String type, String id, String from) {
        return new LogUploadTask(from, context, type, id, (ret, localPath, url) -> {
            handleLogUploadResult(from, type, id, ret, localPath, url);
        });
    }

    /**
     * handleMessage calls this as (my address, peer, chat id). They reach
     * getUnStableChatCtrlMessage as (chat id, peer, my address), the same order the other control
     * replies use. A null message queues nothing.
     */
    public void unstablechat_heart_(String type, String id, String from) {
        Message ctrlMessage = UnstableChatManager.getIntance().getUnStableChatCtrlMessage(from, id, type, "unstablechat_heart");
        if (ctrlMessage != null) {
            MessageManager.addHandlerIntoSender(new UnstableChatCtrlHandler(ctrlMessage));

        }
    }
    private StanzaListener groupReceiptListener;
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
    private StanzaListener rolesUpdateListener;
    private StanzaListener otherServerListener;
    private StanzaListener serverChangedListener;
    private StanzaListener nickNameListener;
    private StanzaFilter mucUserFilter;
    private StanzaFilter messageOrPresenceFilter;
    private StanzaFilter mucRoomRequestFilter;
    private StanzaFilter processMessageFilter;
    public boolean isReady = false;
    public boolean isSynced = false;
    private StanzaFilter nodeChangedFilter;
    private StanzaFilter mcuChangedFilter;
    private StanzaListener mcuChangedListener;
    private StanzaListener nodeChangedListener;

    private static class Holder {
        public static MessageListenerManger INSTANCE = new MessageListenerManger();
    }

    private MessageListenerManger(){
        // Taken once at construction; broadcasts, string resources and log uploads use it later.
        context = AppContextHolder.get();
        groupMessageListener = stanza -> {
            handleGroupMessage(stanza);
        };

        mucReceiptListener = stanza -> {
            handleMucReceipt(stanza);
        };

        chatListener = new StanzaListener() {
            @Override
            public void processStanza(Stanza stanza){
                Log.i("MessageListenerManger", "chat message listener in"+ stanza.getStanzaId());
                // The stanza id is kept for the bulk destroy actions below.
                String strStanzaId = stanza.getStanzaId();
                final Message mMessage = (Message) stanza;
                final String strJid = MessageManager.getJid(mMessage, true);
                // Messages without a body end here, so every branch below can read the body.
                if(TextUtils.isEmpty(mMessage.getBody())){
                    Log.i("MessageListenerManger", "chat message listener out");
                    return;
                }
                final String username = AccountManager.getInstance().getUsername();
                String type = MessageManager.getStringProperty(mMessage, "message.prop.type");
                String resource = MessageManager.getResource(mMessage);
                String ctrlmsgType = MessageManager.getStringProperty(mMessage, "message.prop.ctrl.msgtype");
                // Friend requests from someone else are recorded as a check point. Parse errors
                // are ignored and processing goes on.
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
                // deliverRobot treats messages from 'operator…' senders like this account's own
                // messages when the account may handle feedback.
                boolean deliverRobot = AccountManager.getInstance().canDealFeedback() && strJid.startsWith("operator");
                // An own chat or attachment message that comes back is a send receipt. Its id is
                // with + '_' + message id; for example, 'u2@host' and 'm7' give 'u2@host_m7'.
                // Processing continues afterwards, so copies from another device are still saved
                // below.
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
                    // Any other own message is let through only for these control types. == false
                    // inverts the list, so anything outside it returns here.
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
                // Messages sent by this very device stop here. With sensitive checking on, the
                // positive sequence number of a chat message is passed on as a SequencedIdEvent.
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
                // Text-like messages are chat type, cards, articles, calls, web pages, red
                // pockets, and notifications from the workflow or friends-and-rooms senders. All
                // of them are handled by doRecvSingleTxtOrCardMsg.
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
                                // Bodies that start with '{' are parsed as JSON and their
                                // messageid is taken. For example, '{"messageid":"m9"}' gives
                                // 'm9', while a plain 'm9' is used as it is.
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
                                // The broadcast is sent even when the message is not found, in
                                // which case it carries null.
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
                                // The trimmed id is deleted. The session unread count and the UI
                                // events follow only when a row was actually removed.
                                boolean ret = MessageManager.getInstance().delMessageByUniqueId(finalMessageUniqueKey.trim());
                                Log.i("MessageListenerManger","delMessageByUniqueId ret:"+ret);
                                if(ret){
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
                        // Without message.prop.to the older format is assumed and
                        // BulkDestroyAction gets 0; with it, the action gets 1.
                        if(mTo == null){
                            Log.w("MessageListenerManger","BULK REMOTE DESTROY old version");
                            try {
                                org.json.JSONObject obj = (org.json.JSONObject) jsonParser.nextValue();
                                org.json.JSONArray bArray = obj.getJSONArray("destroy_msgs_id_list_key");
                                MessageManager.addHandlerIntoRecver(new BulkDestroyAction(bArray, strJid, 0, strStanzaId));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        if(mTo.equals(cJid)){
                            try {
                                org.json.JSONObject obj = (org.json.JSONObject) jsonParser.nextValue();
                                org.json.JSONArray bArray = obj.getJSONArray("destroy_msgs_id_list_key");
                                MessageManager.addHandlerIntoRecver(new BulkDestroyAction(bArray, strJid, 1, strStanzaId));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else {
                            try {
                                org.json.JSONObject obj = (org.json.JSONObject) jsonParser.nextValue();
                                org.json.JSONArray bArray = obj.getJSONArray("destroy_msgs_id_list_key");
                                MessageManager.addHandlerIntoRecver(new BulkDestroyAction(bArray, strJid, 1, strStanzaId));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        return;
                    } else if("jid_remote_destroy".equals(ctrlmsgType)){
                        // The body names the peer whose chat is destroyed. Notifications are
                        // cleared on the listener thread, and JidDestroyAction does the rest on
                        // the receiver handler.
                        String jid = mMessage.getBody();
                        String resource2 = MessageManager.getResource(mMessage);
                        EventBusUtils.sendEvent(new TagTypePair(strJid,1));
                        String timestamp = MessageManager.getStringProperty(mMessage, "message.prop.timestamp");
                        // Without a server timestamp, the sender's 'yyyy-MM-dd HH:mm:ss' time is
                        // converted to milliseconds.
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
                                // A unique id that is already stored means this notice was saved
                                // before, so it is not saved again.
                                if(MessageManager.getInstance().getMessageNumberByUniqueId(msg.getUniqueId()) != 0){
                                    return;
                                }
                                long id = -1;
                                // Unstable-chat notices go to UnstableChatManager's own store; the
                                // others go to the normal message table.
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
                        // The burned message is named by message.prop.id. The receipt is handled
                        // only when no message.prop.type.chat property is set.
                        final String uniqueKey = MessageManager.getStringProperty(mMessage, "message.prop.id");
                        String type2 = MessageManager.getStringProperty(mMessage, "message.prop.type.chat");
                        if (type2 == null || "".equals(type2)) {
                            Log.i("MessageListenerManger", "receive message burn receipts command for message unique id:" + uniqueKey);
                            MessageManager.addHandlerIntoRecver(new Action() {
                                @Override
                                public void execute() {
                                    // Order inside the action: mark as peer_destroyed, look the
                                    // message up, refresh the UI, delete it, update the session,
                                    // then post the burn event.
                                    MessageManager.getInstance().updateReadStatusByUniqueId(uniqueKey, "peer_destroyed");
                                    ChatMessage msgToBeBurn = MessageManager.getInstance().getOneMessageByUniqueId(uniqueKey);
                                    if (msgToBeBurn == null) {
                                        Log.w("MessageListenerManger", "message is not exist:" + uniqueKey);
                                        return;
                                    }
                                    EventBus.getDefault().post(new MessageUpdateEvent(msgToBeBurn,false, false));
                                    MessageManager.getInstance().delMessageByUniqueId(uniqueKey.trim());
                                    SessionManager.getInstance().changeSessionWhenDelete(msgToBeBurn.getWith(), uniqueKey);
                                    EventBusUtils.sendEvent(new MessageBurnEvent(msgToBeBurn));
                                }
                            });
                        }
                        return;
                    }else if("remote_destroy_receipts".equals(ctrlmsgType)){
                        // The body is the unique id. The row is deleted right after the lookup, so
                        // the delete runs even when the lookup found nothing.
                        final String uniqueKey = mMessage.getBody().trim();
                        Log.i("MessageListenerManger", "receive message remote destroy receipts command for message unique id:" + uniqueKey);
                        MessageManager.addHandlerIntoRecver(new Action() {
                            @Override
                            public void execute() {
                                ChatMessage msgToBeBurn = MessageManager.getInstance().getOneMessageByUniqueId(uniqueKey);
                                MessageManager.getInstance().delMessageByUniqueId(uniqueKey.trim());
                                if (msgToBeBurn == null) {
                                    Log.w("MessageListenerManger", "message is not exist:" + uniqueKey);
                                    return;
                                }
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
                            org.json.JSONArray bArray = obj.getJSONArray("destroy_msgs_id_list_key");
                            action = new BulkDestroyReceiptAction(bArray, strJid);
                            // Bulk receipts are queued on the sender handler, not the receiver
                            // handler.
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
                            // Room receipts also go to the sender handler, with the room taken
                            // from the JSON body.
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
                                    // The body is the peer address. The timestamp falls back to
                                    // the time property, and a value that cannot be parsed leaves
                                    // -1 for the event.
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
                                        // When the newest local message matches the session's last
                                        // sequence number, or is a call, unread is reset locally;
                                        // otherwise the session is pulled from the server.
                                        if(lastMessage != null && (lastMessage.getmSeqNO() == akSession.getLastMessageSeqNo() || "call".equals(lastMessage.getType()))){
                                            SessionManager.getInstance().updateSessionUnreadCountReduce(jid, 0, true);
                                        }else{
                                            Log.i("MessageListenerManger", "last seq:"+(lastMessage != null ? lastMessage.getmSeqNO() : "none") + " session seq:"+akSession.getLastMessageSeqNo());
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
                                        // Messages sent to and from this same account are cloud
                                        // notes and keep their status.
                                        if(myJid.equals(curMessage.getWith()) && myJid.equals(curMessage.getFrom())){
                                            Log.w("MessageListenerManger", "akey cloud msg do not need update read status");
                                            return;
                                        }
                                        MessageManager.getInstance().updateReadStatusByUniqueId(id, "peer_read");
                                        curMessage.setReadStatus("peer_read");
                                        curMessage.setStatus("success");
                                    }else {
                                        // When the message is not among the normal messages, the
                                        // unstable-chat store is tried, and a miss there ends
                                        // silently.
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
                            // fastjson yields Integer for numbers within int range, so the seq
                            // fields are cast that way. A larger value fails the cast and ends in
                            // the catch, so nothing is queued.
                            final Long startSeq = new Long((Integer)jsonObject.get("start_seq"));
                            final Long endSeq = new Long((Integer) jsonObject.get("end_seq"));
                            Log.i("MessageListenerManger", "receive message read receipts command for message unique id:" + startSeq+"-"+endSeq);
                            MessageManager.addHandlerIntoRecver(new Action() {
                                @Override
                                public void execute() {
                                    // Every sequence number in the closed range is marked
                                    // peer_read. For example, start 3 and end 5 update 3, 4 and 5,
                                    // while a start above the end updates nothing.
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
                        // The from-device value is empty for customer-service senders and for
                        // addresses without '/'; otherwise the sender address is used.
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
                                    // Receipts about messages this account received are ignored.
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
                                    // Online receipts close the send check point and log it when
                                    // one is open.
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
                                    // Status success and read status peer_received are stored
                                    // together with the from-device value.
                                    MessageManager.getInstance().updateReadStatusAndFromHDByUniqueId(uniqueKey, newStatus, responseStatus, finalMsgId);
                                    curMessage.setReadStatus("peer_received");
                                    curMessage.setStatus("success");
                                }else {
                                    curMessage = UnstableChatManager.getIntance().updateReadStatusByUniqueID(uniqueKey, "peer_received");
                                    if(curMessage == null){
                                        return;
                                    }
                                    // Unstable messages found there are marked private when the
                                    // stanza's chat type says unstable, and their receive time is
                                    // recorded.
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
                            // Chat types other than single, channel, bot and feedback are saved
                            // only when they are unstable; any other type gets id -1 without being
                            // stored.
                            if(!"single".equals(chatType) && !"channel".equals(chatType) && !"bot".equals(chatType) && !"feedback".equals(chatType)){
                                if("unstable".equals(msg.getChatType())){
                                    String packet = MessageManager.getStringProperty(mMessage, "message.prop.unstable.sessionid");
                                    String activeChatId = UnstableChatManager.getIntance().getmActiveUnstableChatID();
                                    // An unstable attachment is saved when its session id matches
                                    // the active chat. A non-matching id, or no active chat with
                                    // this sender, drops it. Without the session property it is
                                    // saved and counts as chat activity.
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
                                id = MessageManager.getInstance().saveIMMessage(msg);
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
                            // The notification dispatch depends on the chat type; single and
                            // unstable messages share the last branch.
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
                            // A receive receipt is queued for customer-service chats, when the
                            // privacy switch allows it, or for unstable chats, and only for
                            // received messages.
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
                        // The body must name both server_id and status; otherwise it is logged and
                        // ignored.
                        if(object.containsKey("server_id") && object.containsKey("status")){
                            String server_id = object.getString("server_id");
                            String status = object.getString("status");
                            AccountManager.getInstance().updateServerStatus(server_id, status);
                        }else {
                            Log.w("MessageListenerManger", "illegal body ignore:"+body);
                        }
                    }else if("remote_server_unavailable".equals(ctrlmsgType)){
                    }else {
                        Log.d("MessageListenerManger", "unknown message: " + mMessage.toXML(null));
                        // Unknown control types are acknowledged only when they carry a sequence
                        // number.
                        if(!TextUtils.isEmpty(MessageManager.getStringProperty(mMessage, "message.prop.seqNo"))) {
                            action = createReceiptAction(mMessage);
                        }
                    }
                }
                // Whatever action is still set at this point is queued on the receiver handler.
                if(action != null){
                    MessageManager.addHandlerIntoRecver(action);
                }
                Log.i("MessageListenerManger", "chat message listener out");
            }
        };

        groupReceiptListener = stanza -> {
            handleMucReceipt(stanza);
        };

        // messageListener runs handleMessage. initChatListener attaches it with the normal-message
        // and shouldProcessMessage filters combined.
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
            handleGroupMessage(stanza);
        };

        groupChatFilter = stanza -> {
            return isGroupChatMessage(stanza);
        };

        // mucMessageListener runs handleMucMessage for muc room requests and replies.
        mucMessageListener = stanza -> {
            handleMucMessage(stanza);
        };

        presenceListener = new StanzaListener() {
            @Override
            public void processStanza(Stanza stanza) {
                final Presence mPresence = (Presence)stanza;
                // The room address with its resource. It is split at '/' below to get the bare
                // room and at '@' for the room's simple name.
                final String strJid = MessageManager.getJid(stanza, false);
                final Jid from = mPresence.getFrom();
                final Jid to = mPresence.getTo();
                // A presence from another resource of this same account to this one posts a
                // SelfPresenceEvent; for example, one from 'u1@host/pc' to 'u1@host/phone'.
                if(from != null && to != null){
                    final String fromJid = MessageManager.getJid(from, true);
                    final String toJid = MessageManager.getJid(to, true);
                    if(fromJid.equals(toJid) && AccountManager.getInstance().getUsername().equals(from.getLocalpartOrNull().toString())){
                        if(!from.getResourceOrEmpty().equals(to.getResourceOrEmpty())){
                            EventBusUtils.sendEvent(new SelfPresenceEvent());
                        }
                    }
                }
                Log.i("MessageListenerManger", "presence message listener in,presence:"+mPresence.toString() + ",presence ID:"+mPresence.getStanzaId()+", type:"+mPresence.getType()+", content:"+mPresence.getExtensions()+",tips:"+mPresence.getStatus());
                // Unavailable presences mean that a member left a room or, without muc#user, that
                // a device went offline.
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
                            // Only the kick, quit, removefriends and delete reasons queue work;
                            // other reasons only log.
                            if("kick".equals(reason) || "quit".equals(reason) || "removefriends".equals(reason) || "delete".equals(reason)){
                                MessageManager.addHandlerIntoRecver(new Action() {
                                    @Override
                                    public void execute() {
                                        long version = Long.parseLong(item.getVersionCode());
                                        long groupListvervode = Long.parseLong(item.getMucRoomListVersionCode());
                                        Group g = GroupManager.getInstance().getGroupBySimpleName(strGroup);
                                        Log.i("MessageListenerManger" , "ak-kick-or-quit-remote ver-code:"+version+",list-ver-code:"+groupListvervode+",local-ver-code:"+g.getmVersionCode()+",g-onwer:"+g.getOwner());
                                        String operator = "";
                                        // The operator is the bare actor address, and stays empty
                                        // when the actor has no '/'.
                                        if(item.getActor().toString().contains("/"))
                                            operator = item.getActor().toString().split("/")[0];
                                        Log.i("MessageListenerManger","user: "+jid+" quit or be kicked from group:"+strJid+",operator:"+operator);
                                        // When this account itself was kicked or quit,
                                        // GroupRemovalAction is queued and nothing else happens
                                        // here.
                                        if(("kick".equals(reason) && AccountManager.getInstance().getUsername().equals(jid.split("@")[0])) || ("quit".equals(reason) && AccountManager.getInstance().getUsername().equals(jid.split("@")[0]))){
                                            Log.w("MessageListenerManger","owner kick me or I quit this group ");
                                            MessageManager.addHandlerIntoRecver(new GroupRemovalAction(g,g.getNickName(), reason, groupListvervode, operator));
                                            return;
                                        }
                                        GroupUser gu = g.getMemberByJID(jid);
                                        long currentTime = DateUtils.getRightTime();
                                        String tips = null;
                                        // kick and removefriends share the removed tip. delete
                                        // prefers the item's own content and falls back to a
                                        // system tip.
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
                                        // A departing member who is not a friend is kept as a
                                        // stranger record.
                                        if(user != null && !UserManager.getInstance().isMyFriend(jid)) {
                                            UserManager.getInstance().addOneStrangerOrUpdateInDB(user);
                                        }
                                        EventBusUtils.sendEvent(new SyncCheckEvent());
                                        // Removal tips are written only for owners or managers.
                                        // Quit and delete tips also need the leave reminder to be
                                        // on.
                                        if(("kick".equals(reason) || "removefriends".equals(reason)) && g.isOwnerOrManager(AccountManager.getInstance().getUsername())){
                                            Log.w("MessageListenerManger","I am the operator to kick group member");
                                            MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(g.getOwner()), group, "group", "recv_message", currentTime, tips, false);
                                        }else if(("quit".equals(reason) || "delete".equals(reason)) && g.isOwnerOrManager(AccountManager.getInstance().getUsername()) && g.isLeaveGroupRemind()){
                                            MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(g.getOwner()), group, "group", "recv_message", currentTime, tips, false);
                                        }
                                        // The member leaves the member map and, if present, the
                                        // manager map.
                                        g.removeOneMemberFromMap(gu.getName());
                                        Map managerMap = g.getmGroupManagerMap();
                                        if(managerMap.get(gu.getName()) != null){
                                            managerMap.remove(gu.getName());
                                        }
                                        Log.i("MessageListenerManger","lwxversion is " +version + "***" + g.getmVersionCode() + "***" + groupListvervode + "***"+GroupManager.getInstance().getGroupListVersionCode());
                                        // Same rule as for room updates: a version exactly one
                                        // ahead and an accepted list version persist the members;
                                        // otherwise a full list sync runs. For example, local 7
                                        // with remote 8 persists, while local 5 with remote 8
                                        // syncs.
                                        if((version - 1) == g.getmVersionCode() && StringUtils.dontNeedSyncAllGroup(GroupManager.getInstance().getGroupListVersionCode(), groupListvervode, 2)){
                                            g.setmVersionCode(version);
                                            GroupManager.getInstance().updateGroupMembersInfoInDB(g);
                                            GroupManager.getInstance().updateGroupsListSyncInfo(groupListvervode);
                                        }else {
                                            GroupManager.getInstance().syncGroupsListInfo(groupListvervode);
                                        }
                                        // At-notifications from the departed member are cleared,
                                        // and the group, list and message views are refreshed.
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
                            // Without muc#user, the resource is matched in the desktop-status map,
                            // removed from the list, and an event is posted.
                            Akeychat.DesktopStatusInfo dsi = AccountManager.getInstance().getDesktopStatusInfoMap().get(resource);
                            if(dsi != null){
                                AccountManager.getInstance().getDesktopStatusInfos().remove(dsi);
                                EventBusUtils.sendEvent(new DesktopStatusEvent());
                            }
                            Log.w("MessageListenerManger","recv single unknown in presence,item is null.");
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                        // An exception ends the listener before the exit log.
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
                        // Only moderator items lead to a join tip and a queued group update; other
                        // roles are ignored.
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
                            // The join tip is written when this account manages the group or when
                            // members are not hidden.
                            if(g.isOwnerOrManager(AccountManager.getInstance().getUsername()) || !g.isMemberHide()){
                                generateGroupTips(group, jid, currentTime, item.getNickName(), actorName);
                            }
                            // The version pair is queued on the group handler under the group's
                            // simple name.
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
            handleTopMsgConfirmPresence(stanza);
        };

        attentionListener = stanza -> {
            handleAttentionModifyPresence(stanza);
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
            public void processStanza(Stanza stanza) {
                Presence mPresence = (Presence)stanza;
                final String jid = MessageManager.getJid(mPresence, false);
                Log.i("MessageListenerManger","recv subcribe:"+mPresence.toString() + ",from:"+jid);
                // Plain subscribe presences do nothing here and subscribed ones only log;
                // everything else is read as a new-subscribe notification.
                if(mPresence.getType().equals(Presence.Type.subscribe)){
                }else if(mPresence.getType().equals(Presence.Type.subscribed)){
                    Log.i("MessageListenerManger", "receive subscribed packet from " + stanza.getFrom());
                }else{
                    String bareJidSelf = UserManager.getInstance().getUserMe().getJID();
                    SubscribeExtension ext = (SubscribeExtension) stanza.getExtension(SubscribeExtension.ELEMENT_NAME, SubscribeExtension.NAMESPACE);
                    final Akeychat.SubscribedMessage msg = ext.getSubscribedMessage();
                    final Akeychat.SubscribeType ntfType = msg.getType();
                    final String authorizer = msg.getAuthorizer();
                    final String subscriber = msg.getSubscriber();
                    String aJid = msg.getAuthorizerJID();
                    // Missing address fields are derived from the account names.
                    if(TextUtils.isEmpty(aJid))
                        aJid = UserManager.getJidByName(authorizer);
                    String bJid = msg.getSubscriberJID();
                    if(TextUtils.isEmpty(bJid))
                        bJid = UserManager.getJidByName(subscriber);
                    Log.i("lwxadd","a is " + aJid + "***" + "b is " + bJid);
                    if(Akeychat.SubscribeType.Subscribed == ntfType){
                        Log.i("MessageListenerManger", "receive new-subscribed packet from " + jid);
                        // When this account is the authorizer, the new friend is built from the
                        // subscriber's info; when it is the subscriber, from the authorizer's.
                        if(bareJidSelf.equals(aJid)){
                            Log.i("MessageListenerManger","i'm authorizer:"+ authorizer);
                            long friendsVersioncode = msg.getFriendsVersioncode();
                            Akeychat.UserPublicSyncResponse subscriberInfo = msg.getSubscriberUserinfo();
                            // The friend is added to the contacts and saved, and the friends list
                            // version is stored before FriendAddedEvent with 2 is posted.
                            User newFriend = UserManager.getInstance().generateAFriend(subscriberInfo);
                            if(subscriberInfo.hasServerId()){
                                Log.i("lwxadd","serverId is " + subscriberInfo.getServerId());
                                Log.i("lwxadd","u is " + newFriend.getName() + "**" + newFriend.getJID());
                            }
                            newFriend.setRemarkNickName("");
                            UserManager.getInstance().addOneUserIntoContacters(newFriend);
                            UserManager.getInstance().saveOrUpdateUserInDBWithoutWorker(newFriend);
                            SyncManager.getSingleton().updateFriendsListSyncInfo(friendsVersioncode);
                            EventBus.getDefault().post(new FriendAddedEvent(newFriend, 2));
                            MessageManager.addHandlerIntoRecver(new Action() {
                                @Override
                                public void execute() {
                                    String nickname = newFriend.getName();
                                    UserManager.getInstance().removeOneStrangerFromRam(nickname);
                                    UserManager.getInstance().deleteOneStrangerFromDB(nickname);
                                    EventBusUtils.sendEvent(new FriendEvent(newFriend.getJID()));
                                    String other = newFriend.getDisplayName();
                                    String first = context.getString(StringRes.you_had_add_x);
                                    String end = context.getString(StringRes.x_as_your_friend);
                                    String newFriendTip = first + other + end;
                                    long currentTime = DateUtils.getRightTime();
                                    // The tip is written unless the role check returns 1. With no
                                    // role, it is written unless auto-add is allowed.
                                    Role role = RoleManager.getInstance().getRoleById(UserManager.getInstance().getUserMe().getUser_role_id());
                                    if(role != null){
                                        int result = RoleManager.getInstance().getRoleResult(role, newFriend);
                                        if(result !=1 ) {
                                            MessageManager.getInstance().generateOneTipsMessage(newFriend.getJID(), newFriend.getJID(), "single", "recv_message", currentTime, newFriendTip, false);
                                        }
                                        else {
                                            Log.i("MessageListenerManger", "mIsAllowAddFriend, NO TipsMessage ");
                                        }
                                    }else {
                                        if (!AccountManager.getInstance().isAllowAutoAddFriend()) {
                                            MessageManager.getInstance().generateOneTipsMessage(newFriend.getJID(), newFriend.getJID(), "single", "recv_message", currentTime, newFriendTip, false);
                                        } else {
                                            Log.i("MessageListenerManger", "mIsAutoAddFriend, NO TipsMessage ");
                                        }
                                    }
                                }
                            });
                        }else if(bareJidSelf.equals(bJid)){
                            Log.i("MessageListenerManger","i'm subscriber:"+ subscriber);
                            long friendsVersioncode = msg.getFriendsVersioncode();
                            Akeychat.UserPublicSyncResponse info = msg.getAuthorizerUserinfo();
                            // Same steps as on the authorizer side, but saved through the worker
                            // and announced with FriendAddedEvent 1. The role comes from the new
                            // friend.
                            final User newFriend = UserManager.getInstance().generateAFriend(info);
                            newFriend.setRemarkNickName("");
                            Log.i("MessageListenerManger","add one user:"+ newFriend +",user hash:"+newFriend.hashCode());
                            UserManager.getInstance().addOneUserIntoContacters(newFriend);
                            UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(newFriend);
                            SyncManager.getSingleton().updateFriendsListSyncInfo(friendsVersioncode);
                            EventBus.getDefault().post(new FriendAddedEvent(newFriend, 1));
                            MessageManager.addHandlerIntoRecver(new Action() {
                                @Override
                                public void execute() {
                                    String nickname = newFriend.getName();
                                    UserManager.getInstance().removeOneStrangerFromRam(nickname);
                                    UserManager.getInstance().deleteOneStrangerFromDB(nickname);
                                    Log.i("MessageListenerManger","i'm subscriber,generate tips message.");
                                    String other = newFriend.getDisplayName();
                                    String first = context.getString(StringRes.you_had_add_x);
                                    String end = context.getString(StringRes.x_as_your_friend);
                                    String newFriendTip = first + other + end;
                                    long currentTime = DateUtils.getRightTime();
                                    Role role = RoleManager.getInstance().getRoleById(newFriend.getUser_role_id());
                                    if(role != null){
                                        int result = RoleManager.getInstance().getRoleResult(role);
                                        if(result !=1 ) {
                                            MessageManager.getInstance().generateOneTipsMessage(newFriend.getJID(), newFriend.getJID(), "single", "recv_message", currentTime, newFriendTip, false);
                                        }
                                        else {
                                            Log.i("MessageListenerManger", "mIsAllowAddFriend, NO TipsMessage ");
                                        }
                                    }else {
                                        if (!AccountManager.getInstance().isAllowAutoAddFriend()) {
                                            MessageManager.getInstance().generateOneTipsMessage(newFriend.getJID(), newFriend.getJID(), "single", "recv_message", currentTime, newFriendTip, false);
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
                        // The removed friend is built from the subscriber info, and the removal
                        // runs on the receiver handler.
                        final User friend = UserManager.getInstance().generateAFriend(info);
                        friend.setRemarkNickName("");
                        // del user from cache & storage.
                        MessageManager.addHandlerIntoRecver(new Action() {
                            @Override
                            public void execute() {
                                removeFriendLocally(friend, friendsVersioncode);
                            }
                        });
                    }
                }
            }

            private void removeFriendLocally(User user, long friendsVersionCode){
                // Deletes the friend through UserManager and records the new friends list version.
                UserManager.getInstance().safeDeleteAFriend(user);
                SyncManager.getSingleton().updateFriendsListSyncInfo(friendsVersionCode);
            }
        };

        deleteSingleChatListener = stanza -> {
            handleDeleteSingleChatPresence(stanza);
        };

        favouriteImagesListener = stanza -> {
            handleEmoticonUpdate(stanza);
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
            onServerChanged(stanza);
        };

        nickNameListener = stanza -> {
            onUserInfoChanged(stanza);
        };

        desktopStatusListener = stanza -> {
            onDesktopStatusChanged(stanza);
        };

        globalParamsListener = stanza -> {
            onGlobalParamsUpdated(stanza);
        };

        heartbeatListener = stanza -> {
            handleHeartbeat(stanza);
        };

        mucInviteListener = stanza -> {
            handleGroupInviteMessage(stanza);
        };

        // Matches any stanza kind carrying the muc#user x element; it is shared by the invite and
        // group-manager registrations.
        mucUserFilter = new StanzaExtensionFilter("x", "http://jabber.org/protocol/muc#user");

        messageOrPresenceFilter = stanza -> {
            return isMessageOrPresence(stanza);
        };

        mucRoomRequestFilter = stanza -> {
            return isMucRoomRequest(stanza);
        };

        messageInterceptor = new MessageInterceptor();

        // processMessageFilter wraps shouldProcessMessage for the handleMessage registration.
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

        // These last listeners are method references or short lambdas bound to this instance.
        cleanUnreadListener = MessageListenerManger::handleSessionPresence;
        deliveryReceiptListener = MessageListenerManger::handleServerReceipt;
        stanzaListener = MessageListenerManger::onOtherServerInfoChanged;
        // listenerI uses the instance method because handleUserPrivateInfo builds its Action with
        // generateExPrivateHandler.
        listenerI = this::handleUserPrivateInfo;
        listenerG = stanza -> handleCleanAllMessageForUser(stanza);
        channelMessageListener = MessageListenerManger::handleUnfollowChannelPresence;
        botMessageListener = stanza -> {
            handleUnfollowBotPresence(stanza);
            handleBotUpdatePresence(stanza);
        };

    }

    /**
     * Reset to false by UnstableLaunchThread once its delay ends without a cancel.
     */
    public boolean isLaunchUnstableIn=false;
    /**
     * Guards the check and set of the active unstable chat id. handleMessage and
     * UnstableLaunchThread both use it, so two invites cannot both claim the free slot.
     */
    private final Object unstableInviteLock = new Object();
    /**
     * Read by the delayed thread after its sleep to decide whether to answer.
     */
    public boolean isUnstableLaunchCancelled=false;

    private static boolean acceptAll(Stanza stanza){
        return true ;
    }


    /*

     *允许一段时间延迟对方才应答
     *@param jid 对方jid
     *@param message Message
     */
    private class UnstableLaunchThread extends Thread{
        private String jid;
        private Message message;
        /**
         * Stores the peer address and the invite message for the delayed run.
         */
        UnstableLaunchThread(String jid,Message message){
            this.jid = jid;
            this.message = message;
        }
        @Override
        public void run() {
            try {
                // The two-second delay gives the other side time to cancel; an interrupt only logs
                // and then carries on as if the delay had run out.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A cancel that arrives during the delay drops this invite with no reply; both flags
            // are cleared only on the path that goes on.
            if(!isUnstableLaunchCancelled){
                Log.i("MessageListenerManger", "isLaunch_unstable_in " + isLaunchUnstableIn);
                isUnstableLaunchCancelled=false;
                isLaunchUnstableIn = false;
                if (!VoIpManager.getIsWantLogout()) {
                    Log.i("MessageListenerManger", "LAUNCH_UNSTABLECHAT_IN le............");
                    // Only one unstable chat can be active: a free slot takes this invite and
                    // answers ring, otherwise the caller gets busy.
                    synchronized (unstableInviteLock) {
                    if (UnstableChatManager.getIntance().getmActiveUnstableChatID() == null) {
                        // The message body serves as the chat ID in both the stored state and the
                        // control replies.
                        UnstableChatManager.getIntance().setmActiveUnstableChatID(message.getBody());
                        UnstableChatManager.getIntance().setmActiveUnstableChatJID(jid);
                        // This path always broadcasts, without the judgeCalculator check that
                        // handleMessage makes.
                        akUnstableChatBroadcast("callstate_recvinvite", jid, message.getBody());
                        MessageManager.addHandlerIntoSender(new UnstableChatCtrlHandler(
                                UnstableChatManager.getIntance().getUnStableChatCtrlMessage(message.getBody(),
                                        jid,UserManager.getInstance().getUserMe().getJID(),
                                        "launch_unstablechat_ring")));
                    } else {
                        // The busy reply goes back with the invite's own chat id.
                        MessageManager.addHandlerIntoSender(new UnstableChatCtrlHandler(
                                UnstableChatManager.getIntance().getUnStableChatCtrlMessage(message.getBody(),
                                        jid,
                                        UserManager.getInstance().getUserMe().getJID(), "launch_unstablechat_busy")));
                    }
                    }
                } else {
                    Log.i("MessageListenerManger", "Hang UP an unstable call when user is going to logout");
                    String curjid = UnstableChatManager.getIntance().getmActiveUnstableChatJID();
                    // During logout the currently active chat is cancelled, not the incoming
                    // invite, and only when both its ID and JID are set.
                    if (UnstableChatManager.getIntance().getmActiveUnstableChatID() != null && curjid != null) {
                        // The cancel is addressed to the active peer and carries the active chat
                        // id as its body.
                        Message umessage = new Message(UserManager.getJid(curjid));
                        umessage.setBody(UnstableChatManager.getIntance().getmActiveUnstableChatID());
                        umessage.setFrom(UserManager.getJid(UserManager.getInstance().getUserMe().getJID()));
                        MessageManager.addProperty(umessage, "message.prop.type",
                                "message.prop.type.sys");
                        MessageManager.addProperty(umessage, "message.prop.sys.msgtype", "launch_unstablechat_cancle");
                        MessageManager.addProperty(umessage, "message.prop.time", TimeUtils.getFullDate(TimeUtils.getCurDateLong()));
                        // Executed at once on this thread instead of being queued.
                        new UnstableChatCtrlHandler(umessage).execute();
                    }
                }
            }
        }
    }
}
