package ak.im.sdk.manager;

import ak.im.module.ComplaintReadChangePresence;
import ak.im.module.DelMessagePresence;
import ak.im.module.DelSession;
import ak.im.module.Group;
import ak.im.module.OtherBoxNotice;
import ak.im.module.User;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.MediaTypeUtils;
import im.utils.StringUtils;
import im.utils.XmlUtils;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.InvalidProtocolBufferException;

import app.ids.AppContextHolder;
import app.StringRes;

import ak.im.callback.Action;
import callback.GroupMessageAction;
import callback.GroupMessageEventAction;
import callback.MessageAction;

import codec.Base64Codec;

import event.EmoticonChangedEvent;
import app.event.GroupRefreshEvent;
import app.event.ReqCountResetEvent;
import app.event.RoleChangedEvent;
import event.ServerListChangedEvent;
import app.event.SyncCheckEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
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

public class MessageListenerManger {

    /**
     * The holder class is initialized on the first getInstance call. The JVM does this once and
     * thread-safely, so the singleton is created lazily.
     */
    private static class InstanceHolder {

        public static MessageListenerManger INSTANCE = new MessageListenerManger();

    }

    private StanzaListener listenerH;

    /**
     * Read for string resources in handleGroupReply and for environment detection, so it must be
     * set before either runs.
     */
    private Context context;

    public static MessageListenerManger getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Smack invokes synchronous stanza listeners one at a time in stanza order, so slow work in a
     * handler delays the stanzas after it.
     */
    private void registerListenerH() {
        StanzaFilter clearIncludeCloudFilter = stanza -> isClearIncludeCloudPresence(stanza);
        XMPPConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(listenerH, clearIncludeCloudFilter);
    }
    private StanzaListener listenerI;
    private StanzaListener listenerJ;

    private void registerListenerI() {
        StanzaFilter myFilter = stanza -> isUserPrivatePresence(stanza);
        XMPPConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(listenerI, myFilter);
    }
    private void registerListenerJ() {
        StanzaFilter myFilter = stanza -> hasPrivateUpdateInfo(stanza);
        XMPPConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(listenerJ, myFilter);
    }
    private StanzaListener listenerK;

    private void registerListenerK() {
        StanzaFilter presFilter = stanza -> hasPropUpdateInfo(stanza);
        XMPPConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(listenerK, presFilter);
    }
    private StanzaListener listenerL;

    private void registerListenerL() {
        StanzaFilter subscribe = stanza -> isSubscribePresence(stanza);
        XMPPConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(listenerL, subscribe);
        // The subscribe listener is registered together with UserManager's presence listener.
        UserManager.getInstance().addPresenceListener();
    }
    private StanzaListener listenerF;

    private void registerListenerF() {
        StanzaFilter canClearExceptCloud = stanza -> isClearExceptCloudPresence(stanza);
        XMPPConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(listenerF, canClearExceptCloud);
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
        StanzaFilter canClear = stanza -> isClearMessagePresence(stanza);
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
    private StanzaFilter attachmentFilter;
    private StanzaListener listenerM;

    private void registerListenerM() {
        StanzaFilter voipFilter = stanza -> isVoipMessage(stanza);
        XMPPConnectionManager.Companion.getInstance().getConnection().addSyncStanzaListener(listenerM, voipFilter);
    }

    private void handleEnvironmentDetect(Stanza stanza ) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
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
            String nickName = jsonObject.getString("ownernickname");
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
            Group gg = new Group();
            Log.i("MessageListenerManger", "avatarUrl url:" + description);
            if (description != null && description.length() > 4) {
                gg.setHeadImg(MediaTypeUtils.getBitmapFromUrl(description, 5000));
            }
            gg.setNickName(groupDisplayName);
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
            MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()),
                    groupName, "group", "recv_message", date, tipsContent, false);
            Log.i("MessageListenerManger", "group name:" + groupName + ",requester:" + username);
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
            String direction = jsonObject.getString("direction");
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
            String gName = group.getName();
            if (TextUtils.isEmpty(uname)){
                Log.w("MessageListenerManger", "requester's name is null.");
                return;
            }
            MessageManager.addHandlerIntoRecver(()->{postGroupEvent(groupName,uname,reply);});
        }
    }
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
            content = XmlUtils.parseRoleXml(stanza.toXML().toString(),xmlns,property);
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
            content = XmlUtils.parseRoleXml(t.toXML().toString(),xmlns,property);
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
                    SyncManager.getSingleton().upDateServerSyncResult(otherServerPreMessage);
                    EventBusUtils.sendEvent(new ServerListChangedEvent());
                }
            } else {
                //判断是不是公告通知
                content = XmlUtils.parseRoleXml(t.toXML().toString(),"http://www.jivesoftware.com/xmlns/xmpp/properties", "presence.prop.notice.info");
                if (content != null) {
                    Akeychat.NoticeMessage noticeInfo = Akeychat.NoticeMessage.parseFrom(Base64Codec.decode(content));
                    // The stanza id goes with the notice into the dialog.
                    AkeyChatUtils.showDialog(new OtherBoxNotice(noticeInfo, t.getStanzaId()), null);
                }else{
                    //检查是否有box信息的更新
                    content = XmlUtils.parseRoleXml(t.toXML().toString(),"http://www.jivesoftware.com/xmlns/xmpp/properties","presence.prop.box.info");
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
        MessageManager.getInstance().handleTopMsgConfirmPresence(pre);
    }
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
        if (t instanceof Presence && ((Presence) t).getType().equals(Presence.Type.available)) {
            return t.getExtension(DelMessagePresence.ELEMENT, DelMessagePresence.NAME_SPACE) instanceof DelMessagePresence;
        }
        return false;
    }

    private static Action createReceiptAction(final Message message) {
        return new MessageAction(message, param -> saveAndNotifyMessage(param));
    }

    private static Action createGroupRequestAction(final String groupSimpleName, final String userDisplayName,
                                                           final Message message) {
        return new GroupMessageAction(message, param -> {
            saveAndDispatchGroupMsg(groupSimpleName, userDisplayName, param);

        });
    }

    private static Action createGroupReplyAction(final String groupSimpleName, final String userDisplayName,
                                                          final Message message) {
        return new GroupMessageEventAction(message, param -> {
            saveAndDispatchGroupMsgWithEvent(groupSimpleName, userDisplayName, param);
        });
    }

    private static void handleFollowChannelPresence(Stanza t) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        ChannelSubscribeExtension channelExtension = (ChannelSubscribeExtension) t.getExtension(ChannelSubscribeExtension.ELEMENT, ChannelSubscribeExtension.NAME_SPACE);
        ChannelManager.getSingleton().handleFollowPresence(channelExtension);
    }

    private static void handleUnfollowChannelPresence(Stanza t) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        ChannelUnsubscribeExtension channelExtension = (ChannelUnsubscribeExtension) t.getExtension(ChannelUnsubscribeExtension.ELEMENT, ChannelUnsubscribeExtension.NAME_SPACE);
        ChannelManager.getSingleton().handleUnFollowPresence(channelExtension);
    }

    private static void handleFollowBotPresence(Stanza t) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        SubscribeBotExtension botExtension = (SubscribeBotExtension) t.getExtension(SubscribeBotExtension.ELEMENT, SubscribeBotExtension.NAME_SPACE);
        BotManager.getSingleton().handleFollowPresence(botExtension);
    }

    private static void handleUnfollowBotPresence(Stanza t) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        UnsubscribeBotExtension botExtension = (UnsubscribeBotExtension) t.getExtension(UnsubscribeBotExtension.ELEMENT, UnsubscribeBotExtension.NAME_SPACE);
        BotManager.getSingleton().handleUnFollowPresence(botExtension);
    }

    private static void handleBotUpdatePresence(Stanza t) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        BotInfoUpdateExtension botExtension = (BotInfoUpdateExtension) t.getExtension(BotInfoUpdateExtension.ELEMENT, BotInfoUpdateExtension.NAME_SPACE);
        BotManager.getSingleton().handleUpdatePresence(botExtension);
    }

}
