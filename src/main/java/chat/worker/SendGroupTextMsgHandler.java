/*
 * Sends one chat message to a group's multi-user chat room over XMPP and reports the outcome
 * through the given callback. The constructor resolves the group once. execute() then looks up the
 * room, may pause for the configured forward interval, checks the connection and sensitive words,
 * and builds a Smack Message whose metadata travels as properties. The body is encrypted through
 * AKeyManager when the message is not plain and a key is bound. After the stanza is built, it
 * passes ban, owner-only-speak, blackboard and rate-limit checks before chatRoom.sendMessage runs.
 * Most exits mark the message "error" or "inprogress" before calling the callback; an exception
 * while building or sending queues the stanza offline instead.
 */
package chat.worker;

import ak.im.callback.MessageSendCallback;

import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupSpeakBean;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.uitls.AKCAppConfiguration;
import im.utils.AkeyChatUtils;
import im.utils.EventBusUtils;
import im.utils.Log;
import im.utils.StringUtils;
import im.utils.TimeUtils;

import android.text.TextUtils;

import app.event.GroupSendForbiddenEvent;
import app.event.MessageRemovedEvent;
import event.ToastEventFactory;

import app.ids.AppContextHolder;
import res.StringRes;

import com.alibaba.fastjson.JSON;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class SendGroupTextMsgHandler extends BaseSendMsgHandler {
    private final ChatMessage chatMessage;
    private final MessageSendCallback sendCallback;
    /**
     * Resolved in execute rather than the constructor; it stays null when the group is unknown,
     * which sends control to the same error branch as a lost connection.
     */
    private MultiUserChat chatRoom;
    /**
     * Looked up once at construction; may be null if no group matches the given name.
     */
    private Group group;

    public SendGroupTextMsgHandler(ChatMessage message, boolean waitConnection, MessageSendCallback
            sendCallback, String groupName) {
        // The base class receives the wait flag and the message's unique id, or an empty id when
        // no message was passed.
        super(waitConnection, message != null ? message.getUniqueId() : "");
        this.chatMessage = message;
        this.sendCallback = sendCallback;
        // Two-step lookup: the full group name is first mapped to its simple name, and the group
        // is then fetched by that simple name.
        this.group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(groupName));
    }

    @Override
    public void execute() {
        Log.d("SendGroupTextMsgHandler", "Handler execute");
        if (group != null)
            chatRoom = GroupManager.getInstance().getMUC(group.getName());
        else {
            Log.w("SendGroupTextMsgHandler", "group doesn't exist.");
            chatRoom = null;
        }
        //如果转发间隔大于0的话
        if (AKCAppConfiguration.INSTANCE.forwardInterval() > 0) {
            try {
                Thread.sleep(AKCAppConfiguration.INSTANCE.forwardInterval());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        // All three conditions must hold; otherwise the message is marked "error" in the else
        // branch without any stanza being built.
        if (chatRoom != null && connection != null && connection.isConnected()) {

            //敏感词过滤
            boolean isClose = AccountManager.getInstance().checkSensitive(chatMessage);
            // A message that trips the sensitive-word check is deleted locally, the session's
            // last-message preview is updated, and a removal event is posted; the send callback is
            // not called in this path.
            if (isClose) {
                EventBusUtils.sendEvent(ToastEventFactory.newToastEvent(AppContextHolder.get().getString(StringRes.lng_sensitive_text_fobid_send_info)));
                Log.i("SendGroupTextMsgHandler", "checkSensitive del msg is " + MessageManager.getInstance().delMessageByUniqueId(chatMessage.getUniqueId()));
                SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(chatMessage);
                //通知删除会话 发出广播
                EventBusUtils.sendEvent(new MessageRemovedEvent(chatMessage));
                return;
            }
            //判断连接
            waitForConnection();

            Message message = new Message();
            try {
                //是否加密
                boolean encrypted = (!chatMessage.getSecurity().equals("plain"));
                message.setStanzaId(chatMessage.getUniqueId());
                //设置id
                MessageManager.addProperty(message, "message.prop.id", chatMessage.getUniqueId());
                //设置时间
                String date = chatMessage.getTime();
                // When no formatted time is stored, it is derived from the timestamp string parsed
                // as a long; a non-numeric timestamp throws and lands in the catch block.
                if (TextUtils.isEmpty(date)) {
                    date = TimeUtils.getDate(Long.parseLong(chatMessage.getTimestamp()));
                }
                if (chatMessage.isNewTransform()) {
                    MessageManager.addProperty(message, "message.prop.sign.type", "bulk_forward");
                }
                MessageManager.addProperty(message, "message.prop.time", date);
                MessageManager.addProperty(message, "message.prop.timestamp", chatMessage.getTimestamp());
                //设置接收方
                MessageManager.addProperty(message, "message.prop.with", chatMessage.getWith());
                //设置焚毁时间
                MessageManager.addProperty(message, "message.prop.destroy", chatMessage.getDestroy());
                MessageManager.addProperty(message, "message.prop.attention", chatMessage.getmAttention());

                //设置@
                JSON atIdsList = chatMessage.getmBeAtJidsList();
                // The @ list is serialized with toString; an empty string is sent when it is
                // absent, so the property is always present.
                if(atIdsList != null) {
                    MessageManager.addProperty(message, "message.prop.at", atIdsList.toString());
                } else {
                    MessageManager.addProperty(message, "message.prop.at", "");
                }

                //标志是群聊
                MessageManager.addProperty(message, "message.prop.chattype", "group");
                //标记发送设备
                String fromUser = XMPPConnectionManager.Companion.getInstance().getConnection().getUser().toString();
                // Only a full JID with a resource carries a device. For example,
                // "alice@host/android" yields "android" as the source device; only the segment
                // after the first slash is used.
                if (fromUser.contains("/")) {
                    MessageManager.addProperty(message, "message.prop.source_device", fromUser.split("/")[1]);
                }

                //type
                if ("ak_mcu_call".equals(chatMessage.getType())) {
                    MessageManager.addProperty(message, "message.prop.call_type", chatMessage.getCallInfo().getCallType());
                }

                //attachment
                String ref_id = null;
                String ref_src = null;
                String ref_body = null;
                String ref_original_msg_type = null;
                byte[] ref_original_msg_head = null;
                // Without an attachment, every reference field stays null, and the reference
                // properties below are then skipped.
                if (chatMessage.getAttachment() != null) {
                    ref_id = chatMessage.getAttachment().getRefUid();
                    ref_src = chatMessage.getAttachment().getRefSrc();
                    ref_body = chatMessage.getAttachment().getRefBody();
                    ref_original_msg_type = chatMessage.getAttachment().getRefMsgType();
                    ref_original_msg_head = chatMessage.getAttachment().getRefMsgHead();
                }

                //角色降级相关
                String speakLimitRet = RoleManager.getInstance().judgeSpeakLimitByRole(chatMessage);

                //加密后的引用消息头
                String ref_head = null;

                //判断是否加密
                if (encrypted) {
                    //加密
                    if (AKeyManager.getInstance().getAttachedBindingAKey() != null) {
                        //加密text和attachment
                        String[] results = AKeyManager.getInstance().encryptGroupText(group,
                                chatMessage.getContent(), ref_body, ref_original_msg_head);

                        // A null result reports "error" at once and returns; nothing is queued
                        // offline.
                        if (results == null) {
                            //xmpp error
                            chatMessage.setStatus("error");
                            sendCallback.onSentResult(chatMessage, null);
                            return;
                        }
                        // The result layout is [0] encrypted body, [1] encrypted reference body,
                        // [2] encrypted reference head. Absent entries null the matching field, so
                        // a two-element result keeps ref_body and drops ref_head.
                        message.setBody(results[0]);
                        int len = results.length;
                        if (len > 1) {
                            ref_body = results[1];
                        } else {
                            ref_body = null;
                        }
                        if (len > 2) {
                            ref_head = results[2];
                        } else {
                            ref_head = null;
                        }
                        MessageManager.addProperty(message, "message.prop.akey", AKeyManager.getInstance().getWorkingAKey().getType());
                        MessageManager.addProperty(message, "message.prop.security", chatMessage.getSecurity());
                        MessageManager.addProperty(message, "message.prop.encryptVer", 1L);
                    } else {
                        //不加密情况
                        MessageManager.addProperty(message, "message.prop.security", "plain");
                        message.setBody(chatMessage.getContent());
                        // On the plain path ref_head is never set, so the raw reference head bytes
                        // are not sent; a blank reference body is normalised to null.
                        if (TextUtils.isEmpty(ref_body)) {
                            ref_body = null;
                            ref_head = null;
                        }
                    }
                } else {
                    //不加密
                    MessageManager.addProperty(message, "message.prop.security", "plain");
                    message.setBody(chatMessage.getContent());
                    if (TextUtils.isEmpty(ref_body)) {
                        ref_body = null;
                        ref_head = null;
                    }
                }

                // 设置引用
                if (!TextUtils.isEmpty(ref_id) && !TextUtils.isEmpty(ref_src) && !TextUtils.isEmpty(ref_body)) {
                    MessageManager.addProperty(message, "message.prop.ref_uid", ref_id);

                    MessageManager.addProperty(message, "message.prop.ref_src", ref_src);

                    MessageManager.addProperty(message, "message.prop.ref_body", ref_body);
                    MessageManager.addProperty(message, "message.prop.ref_original_msg_type",
                            ref_original_msg_type);
                }
                if (!TextUtils.isEmpty(ref_head)) {
                    MessageManager.addProperty(message, "message.prop.ref_original_msg_head", ref_head);
                }

                // Non-text types go out as control messages carrying the real type in
                // ctrl.msgtype; plain text goes out as a chat message with im.msgtype.
                if (!"text".equals(chatMessage.getType())) {
                    MessageManager.addProperty(message, "message.prop.type", "message.prop.type.ctrl");
                    MessageManager.addProperty(message, "message.prop.ctrl.msgtype", chatMessage.getType());
                } else {
                    MessageManager.addProperty(message, "message.prop.im.msgtype", chatMessage.getType());
                    MessageManager.addProperty(message, "message.prop.type", "message.prop.type.chat");
                }
                message.setType(Message.Type.groupchat);
                message.setTo(chatMessage.getWith());
                // The sender is set to the bare JID of the logged-in account, so no resource is
                // included here.
                message.setFrom(UserManager.getBareJid(StringUtils.getJidByName(AccountManager.getInstance().getUsername())));


                //如果自己被禁言
                if (group.isMemberBanSpeak(AccountManager.getInstance().getUsername())) {
                    EventBusUtils.sendEvent(new GroupSendForbiddenEvent());

                    //xmpp error
                    chatMessage.setStatus("error");

                    MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()),
                            group.getName(), "group", "recv_message", TimeUtils.getRightTime(),
                            "您已被禁言", true);
                    sendCallback.onSentResult(chatMessage, null);
                    return;
                }

                //群主和管理不需要判断禁言

                if (!group.isOwnerOrManager(UserManager.getInstance().getUserMe().getJID())) {
                    //如果是群主禁言
                    if (group.isOnlyOwnerVoice()) {

                        EventBusUtils.sendEvent(new GroupSendForbiddenEvent());

                        //xmpp error
                        chatMessage.setStatus("error");

                        MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()),
                                group.getName(), "group", "recv_message", TimeUtils.getRightTime(), "该群已被禁言", true);
                        sendCallback.onSentResult(chatMessage, null);
                        return;
                    } else {
                        // Logged when the sender is an ordinary member and the group is not
                        // owner-only-speak, so the send may continue.
                        Log.i("SendGroupTextMsgHandler", "group is no speak," + group.getName() + "version is " + group.getmVersionCode());
                    }
                } else {
                    Log.i("SendGroupTextMsgHandler", "user is manager," + group.getName());
                }
                //禁止发黑板消息

                if (!TextUtils.isEmpty(chatMessage.getmAttention()) && chatMessage.getmAttention().equals("attention")
                        && group.isForbiddenBlackBoard() && !group.isOwnerOrManager(UserManager.getInstance().getUserMe().getJID())) {
                    //xmpp error
                    chatMessage.setStatus("error");

                    MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()),
                            group.getName(), "group", "recv_message", TimeUtils.getRightTime(),
                            StringUtils.getStrByResId(StringRes.group_no_black_board), true);
                    sendCallback.onSentResult(chatMessage, null);
                    return;
                }

                //检测个人限流
                if (!AccountManager.getInstance().CheckGroupSpeakBeans(new GroupSpeakBean(group.getName(), chatMessage.getUniqueId(),
                        TimeUtils.format2ymFormat(date)), true, TextUtils.isEmpty(speakLimitRet))) {
                    Log.d("jdoe", TimeUtils.format2ymFormat(date)+"send time is " +date);
                    String count_str = null;
                    String tips = null;
                    // Frequency mapping: 1 gives a limit of "10"; 0 uses the role's message limit
                    // and drops the first two characters of the tip text; any other value, such as
                    // 2, gives "5".
                    if (group.getSpeakFrenquency() == 1) {
                        count_str = "10";
                    } else if (group.getSpeakFrenquency() == 0) {
                        count_str = RoleManager.getInstance().getUserMeRole().getRole_send_message_limit();
                        tips = AppContextHolder.get().getString(StringRes.tips_group_speak_limite, count_str).substring(2);
                    } else {
                        count_str = "5";
                    }
                    if (tips == null) {
                        tips = AppContextHolder.get().getString(StringRes.tips_group_speak_limite, count_str);
                    }

                    MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()),
                            group.getName(), "group", "recv_message", TimeUtils.getRightTime(),
                            tips, true);
                    chatMessage.setStatus("error");
                    sendCallback.onSentResult(chatMessage, null);
                    return;
                }

                //如果限流了
                if (!TextUtils.isEmpty(speakLimitRet)) {
                    MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()),
                            group.getName(), "group", "recv_message", TimeUtils.getRightTime(),
                            speakLimitRet, true);
                    chatMessage.setStatus("error");
                    sendCallback.onSentResult(chatMessage, null);
                    return;
                }
                // This is reached only after every gate above has passed.
                chatRoom.sendMessage(message);
            } catch (Exception e) {
                AkeyChatUtils.logException(e);
                Log.w("SendGroupTextMsgHandler", "send message failure id is:" + chatMessage.getUniqueId());
                //失败添加到离线队列中
                if (message.getTo() != null) {
                    MessageReliabilityManager.getInstance().addOFFLineMessage(message);
                }
                return;
            }
            // "inprogress" is reported once the stanza has been handed to the room.
            chatMessage.setStatus("inprogress");
            sendCallback.onSentResult(chatMessage, null);

        }  else {
            Log.w("SendGroupTextMsgHandler", "xmpp is disconnected");

            //xmpp error
            chatMessage.setStatus("error");
            sendCallback.onSentResult(chatMessage, null);
        }

    }

    @Override
    protected AKeyManager.AKeyInfo getKeyInfo() {
        // Returns no key info to the base class; the encryption in this handler goes through
        // AKeyManager directly.
        return null;
    }

}
