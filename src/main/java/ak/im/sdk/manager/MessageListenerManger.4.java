package ak.im.sdk.manager;

import ak.im.callback.Action;
import callback.CiphertextDestroyHandler;
import callback.GroupDestroyHandler;
import ak.im.callback.UnstableChatCtrlHandler;

import ak.application.AKApplication;
import ak.im.module.AKSessionBean;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.MUCMemberAliasUpdate;
import ak.im.module.UnStableCallInfo;
import ak.im.module.User;
import ak.im.receiver.UnStableChatStatusReceiver;
import im.utils.DateUtils;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;
import ak.view.AKeyDialog;
import chat.worker.MessageReliabilityManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import codec.Base64Codec;
import event.ChatHistoryClearedEvent;
import app.event.GroupBanSpeakEvent;
import app.event.GroupUpdateEvent;
import app.event.ForbiddenEvent;
import app.event.GroupForbiddenBurnEvent;
import app.event.GroupForbiddenCheckMemberInfoEvent;
import app.event.GroupInfoChangedEvent;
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

import app.ids.ActionRes;
import app.StringRes;
import app.ids.AppContextHolder;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.jiveproperties.packet.JivePropertiesExtension;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.json.JSONException;
import org.pjsip.pjsua2.app.VoIpManager;

import app.xmpp.iq.RoomUpdateExtension;
import app.xmpp.iq.MucRoomItem;

/**
 * Routes incoming stanzas. Messages with a body and a sender address are read as system messages
 * and split by their sys msgtype property. Everything else goes through the ciphertext-destroy,
 * MUC destroy and room-update paths.
 */
public class MessageListenerManger {
    private final static String TAG = "MessageListenerManger";

    private Context context;
    public boolean enabled = false;
    private StanzaListener callListener;
    private StanzaFilter stanzaFilter;
    private StanzaFilter attachmentFilter;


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
            DelayInformation inf = (DelayInformation) message.getExtension("x", "jabber:x:delay");

            String msgtype = MessageManager.getStringProperty(message, "message.prop.type");
            Log.i(TAG, "rev sys Stanza system-message-type :" + msgtype + " message.getType() :" + message.getType());
            String collect = MessageManager.getStringProperty(message, "message.prop.sys.msgtype");
            //延迟送达的消息（日志采集除外）只记录断密邀请/取消状态，不做处理
            if (!"collect_log".equals(collect) && inf != null) {
                if ("launch_unstablechat_in".equals(collect)) {
                    recvOfflineUnstableInvite = true;
                    // Age in whole seconds between corrected local time and the delay stamp. For
                    // example, local 1,000,030,000 ms and stamp 1,000,000,000 ms give 30 s, which
                    // is over the 27 s limit, so no launch.
                    long offset = (DateUtils.getRightTime() - inf.getStamp().getTime()) / 1000;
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
                        Message refMsg = UnstableChatManager.getIntance().getUnStableChatCtrlMessage(message.getBody(), remoteAddress, UserManager.getInstance().getUserMe().getJID(), "launch_unstablechat_busy");
                        MessageManager.addHandlerIntoSender(new UnstableChatCtrlHandler(refMsg));
                        return;
                    }
                    long localStampMil = DateUtils.getRightTime();
                    // Only one unstable chat can be active. A second invite with a different id
                    // gets busy. A repeat of the active id is ignored silently.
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
                } else if ("launch_unstablechat_cancle".equals(collect)) { //对方取消断密聊天,自己或者对方都会取消聊天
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
                    } else if (configMsg.endsWith("S") || configMsg.endsWith("s") || configMsg.endsWith("秒")) {
                        configMsg = configMsg.substring(0, configMsg.length() - 1);
                    }
                    Log.i(TAG, "receive timer set after modified:" + configMsg);
                    String sendMessTime = MessageManager.getStringProperty(message, "message.prop.time");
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
                MucRoomItem item = (MucRoomItem) mucUser.getItem();
                if (item == null) {
                    Log.w(TAG, "item is null");
                    return;
                }
                String reason = item.getReason();

                try {
                    JSONObject req = JSON.parseObject(reason);
                    String action = req.getString("reason");
                    long localGroupListVer = GroupManager.getInstance().getGroupListVersionCode();
                    long remoteGroupListVer = Long.parseLong(item.getMucRoomListVersionCode());//xmpp收到消息的服务器群列表version code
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
                                        if (UserManager.getInstance().getUserMe().getName().equals(s[1] + "")) {
                                            //自己
                                            jid = AppContextHolder.get().getString(StringRes.you);
                                        } else {
                                            jid = g.getUserByName(s[1]).getNickName();
                                        }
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
                    JivePropertiesExtension packetExtension =
                            (JivePropertiesExtension) message.getExtension("x", "jabber:x:delay");
                    //离线消息不处理，只在群主转让给自己时生成提示
                    if (packetExtension != null) {
                        Log.w(TAG, "is off-line message,ignore.Generate tips if it's transfer-Owner-operation to myself.");
                        String myName = AccountManager.getInstance().getUsername();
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
                                String from = UserManager.getStrJid(message.getFrom()).split("/")[1];
                                // When the sender is the new owner, the old owner is taken as the
                                // giver. This must be read before setOwner overwrites it.
                                if (newOwnerAccountName.equals(from)) {//发送者就是新群主时，以原群主作为转让方
                                    from = g.getOwner();
                                }
                                User fromGroupUser = g.getUserByName(from);
                                arr.put("owner");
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
                    Log.w(TAG, "error group update g-message ignore," + message.toXML());
                }
            }
        }
    }

}
