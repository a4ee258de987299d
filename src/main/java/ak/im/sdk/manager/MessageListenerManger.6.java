package ak.im.sdk.manager;

import ak.im.module.AKSessionBean;
import ak.im.module.MessageInterceptor;
import ak.im.module.OrgDepBean;
import ak.im.module.Server;
import ak.im.module.UnStableCallInfo;
import ak.im.module.User;
import ak.im.receiver.UnStableChatStatusReceiver;
import im.utils.AkeyChatUtils;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import im.utils.Log;
import chat.worker.LogUploadTask;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import codec.Base64Codec;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.InvalidProtocolBufferException;
import app.ids.ActionRes;
import app.event.EmptyEventTwo;
import app.event.PrivacyOptionEvent;
import event.ServerUpdatedEvent;
import event.SessionUnreadClearedEvent;
import event.UserQueryStanza;
import app.event.UserUpdateEvent;
import app.xmpp.iq.ChannelSubscribeExtension;
import app.xmpp.iq.SubscribeBotExtension;
import ak.im.callback.Action;
import ak.im.callback.UnstableChatCtrlHandler;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import observer.RxObserver;
import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import rx.Schedulers;
import rxandroid.AndroidSchedulers;

public class MessageListenerManger {
    public boolean enabled = false;
    private StanzaListener cleanUnreadListener;
    private StanzaListener channelMessageListener;
    private StanzaListener chatListener;
    private StanzaListener botMessageListener;
    private StanzaListener deleteSingleMsgListener;
    private StanzaFilter stanzaFilter;
    private StanzaFilter channelMessageFilter;
    private StanzaListener screenshotListener;
    private StanzaFilter attachmentFilter;
    private StanzaListener contactListener;
    private StanzaListener stanzaListener;
    private StanzaListener mucInviteListener;
    private StanzaFilter mucInviteFilter;
    private StanzaFilter memberListener;
    private StanzaFilter screenshotFilter;
    private MessageInterceptor messageInterceptor;
    private StanzaFilter interceptorFilter;
    private StanzaFilter desktopStatusFilter;
    private StanzaFilter globalParamsFilter;
    private StanzaListener globalParamsListener;
    private StanzaListener desktopStatusListener;
    private Context context;

    private static void onOtherServerInfoChanged(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        Log.w("MessageListenerManger", "kmz capture a otherServerInfoSelfChangedListener");
        EventBusUtils.sendEvent(new EmptyEventTwo());
    }

    private static boolean hasFavouriteImagesInfo(Stanza packet) {
        return MessageManager.getStringProperty(packet, "presence.prop.favouriteimages.info") != null;
    }

    private void onServerChanged(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        Log.w("MessageListenerManger", "kmz capture server changed " + packet.toXML().toString());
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
        return pkt.getExtension(SubscribeBotExtension.elementName, SubscribeBotExtension.namespace) instanceof SubscribeBotExtension;
    }

    private static void onUserInfoChanged(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        try {
            String value = MessageManager.getStringProperty(packet, "presence.prop.update.info");
            if (value != null) {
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
                    if (!TextUtils.isEmpty(username) && !username.contains("#") && !TextUtils.isEmpty(managerId)) {
                        username = username + "#" + managerId;
                        Log.i("MessageListenerManger", "mUserInfoChangedListener new name is " + username);
                    }
                    user = UserManager.getInstance().getContacterByUserName(username);
                }
                if (user == null) {
                    Log.w("MessageListenerManger", "old user is null ,some error happened");
                    return;
                }
                Log.i("MessageListenerManger", "old user version :" + user.getVersionCode());
                if (user.getVersionCode() >= msg.getUserversioncode()) {
                    return;
                }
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
                    user.setShowPhoneNumber(req.getShowPhoneSwitch() + "");
                }
                /*akeyid*/
                if (req.hasAkeyid()) {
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
                if (req.getNewGroupList().size() > 0) {
                    List<Akeychat.GroupInfo> newGroupInfoList = req.getNewGroupList();
                    List<OrgDepBean> newOrgDepBeanList = new ArrayList<>();
                    for (Akeychat.GroupInfo groupInfo : newGroupInfoList) {
                        newOrgDepBeanList.add(new OrgDepBean(groupInfo.getDepartmentId(), groupInfo.getDuty()));
                    }
                    user.setNewGroup(newOrgDepBeanList);
                }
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
                if (msg.getUserversioncode() - 1L == user.getVersionCode()) {
                    user.setVersionCode(msg.getUserversioncode());
                }
                // versions are not consecutive: resync the whole friend list
                else {
                    Log.i("MessageListenerManger", "will sync all");
                    boolean ret = SyncManager.getSingleton().syncFriendsListInfo(friendsversioncode);
                    Log.i("MessageListenerManger", " sync all ret:" + ret);
                    return;
                }
                if (isMe) {
                    String phone = AppConfigManager.getInstance().getPhone();
                    if (phone == null || !phone.equals(user.getPhone())) {
                        AppConfigManager.getInstance().savePhone(user.getPhone());
                    }
                    UserManager.getInstance().setUserMe(user);
                    EventBusUtils.sendEvent(new UserQueryStanza(user));
                    SyncManager.getSingleton().updateSyncInfo("my_public_info", user.getVersionCode());
                    if (req.hasShowPhoneSwitch()) {
                        EventBusUtils.sendEvent(new PrivacyOptionEvent(3, req.getShowPhoneSwitch()));
                    }
                    if (req.hasScreenshotPunish()) {
                        EventBusUtils.sendEvent(new PrivacyOptionEvent(7, req.getScreenshotPunish()));
                    }
                } else {
                    Log.d("MessageListenerManger", "post UserInfoChangedEvent");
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
        return packet.getExtension(ChannelSubscribeExtension.elementName, ChannelSubscribeExtension.namespace) instanceof ChannelSubscribeExtension;
    }

    private static void onDesktopStatusChanged(Stanza packet) throws SmackException.NotConnectedException, InterruptedException, SmackException.NotLoggedInException {
        try {
            String value = MessageManager.getStringProperty(packet, "presence.prop.update.desktopstatus");
            if (value != null) {
                byte[] bytes = Base64Codec.decode(value);
                Akeychat.DesktopStatusInfo info = Akeychat.DesktopStatusInfo.parseFrom(bytes);
                Log.i("MessageListenerManger", "mDesktopChangeChangedListener is " + info.toString());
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
                    if (pos >= 0) {
                        list.remove(pos);
                        list.add(pos, info);
                    }
                } else {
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
            byte[] bytes = Base64Codec.decode(value.getBytes("utf-8"));
            Akeychat.GlobalParamsSyncResponse response = Akeychat.GlobalParamsSyncResponse.parseFrom(bytes);
            AppConfigManager.getInstance().handleSyncGlobalConfigureResponse(response, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean hasLicenseConfigProperty(Stanza packet) {
        return MessageManager.getStringProperty(packet, "presence.prop.update.license.config") != null;
    }

    private static void cleanUnreadSessionNotification(Akeychat.ChatSessionCleanUnreadPresence clean, String sid) {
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
        AKSessionBean session = SessionManager.getInstance().getAKSessionBySessionId(sid);
        if (session == null) {
            Log.w("MessageListenerManger", "session is null:" + sid);
            return;
        }
        String with = session.getWith();
        SessionManager.getInstance().updateSessionUnreadCountByWith(with, 0, DateUtils.getRightTime() + "");
        EventBus.getDefault().post(new SessionUnreadClearedEvent(session.getWith(), session.getChatType()));
    }

    public void addConnectionListener() {
        if (XMPPConnectionManager.ConnectionHolder.getInstance().getConnection() != null) {
            initListeners();
            Log.i("MessageListenerManger", "add xmpp-msg-listener");
        }
    }

    public void addMucInviteListener(XMPPConnection conn) {
        if (conn != null && mucInviteListener != null) {
            Log.i("MessageListenerManger", "add muc invite listener");
            conn.addSyncStanzaListener(mucInviteListener, mucInviteFilter);
        } else {
            Log.i("MessageListenerManger", "addMucInviteListener ;invitationListener is null or conn is null");
        }
    }

    public void akUnstableChatBroadcast(String type, String id, String from) {
        Intent intent = new Intent(ActionRes.UNSTABLE_CHAT_STATUS);
        intent.putExtra(UnStableChatStatusReceiver.EXTRA_CALL_INFO, new UnStableCallInfo(id, type, from));
        context.sendBroadcast(intent);
    }

    public Action generateExPrivateHandler(Akeychat.UserPrivateSyncResponse response) {
        return () -> handleUserPrivateSync(response);
    }

    public void initChatListener() {
        try {
            XMPPConnection conn = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
            if (conn != null) {
                conn.addSyncStanzaListener(chatListener, MessageTypeFilter.CHAT);
                conn.addSyncStanzaListener(cleanUnreadListener, MessageTypeFilter.GROUPCHAT);
                conn.addSyncStanzaListener(deleteSingleMsgListener, stanzaFilter);
                conn.addSyncStanzaListener(botMessageListener, memberListener);
                conn.addSyncStanzaListener(channelMessageListener, channelMessageFilter);
                conn.addSyncStanzaListener(screenshotListener, screenshotFilter);
                conn.addSyncStanzaListener(contactListener, attachmentFilter);
                conn.addPacketInterceptor(messageInterceptor, interceptorFilter);
                conn.addSyncStanzaListener(desktopStatusListener, desktopStatusFilter);
                conn.addSyncStanzaListener(globalParamsListener, globalParamsFilter);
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

    public Action sendLogFile(String type, String id, String from) {
        return new LogUploadTask(from, context, type, id, (ret, localPath, url) -> {
            handleLogUploadResult(from, type, id, ret, localPath, url);
        });
    }

    public void unstablechat_heart_(String type, String id, String from) {
        Message mes = UnstableChatManager.getIntance().getUnStableChatCtrlMessage(from, id, type, "unstablechat_heart");
        if (mes != null) {
            MessageManager.addHandlerIntoSender(new UnstableChatCtrlHandler(mes));

        }
    }
}
