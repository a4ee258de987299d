// Stand-in for the VoIP engine's manager (org.pjsip.pjsua2, a native SIP engine not on this host): a one-to-one call
// shows the call screen but is never answered (no engine connects it); hanging up ends it with the app's call record
// in the chat. No MCU is reachable, and VoIP messages are only logged.
package org.pjsip.pjsua2.app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.Message;

import java.util.ArrayList;
import java.util.List;

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import event.RefreshSipCallMsgEvent;
import im.utils.StringUtils;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class VoIpManager {
    private static final String TAG = "VoIpManager";
    private static final VoIpManager INSTANCE = new VoIpManager();

    public static VoIpManager getInstance() {
        return INSTANCE;
    }

    /** Whether a logout is waiting for a call to end; no call runs here. */
    public static boolean getIsWantLogout() {
        return false;
    }

    public void init(Context context) {
        Log.i(TAG, "VoIP engine is not available on this host");
    }

    public boolean isSupportVideoMcu() {
        return false;
    }

    public boolean isThreeTeeVideoServer() {
        return false;
    }

    private SipCall currentCall;

    public SipCall getmCurrentCall() {
        return currentCall;
    }

    /** The running three-party call (the app's ThreeTeeCall); none runs here. */
    public <T> T getCurrentThreeTeeCall() {
        return null;
    }

    /** The members of a conference on the MCU; with no MCU the list is empty. */
    public Observable<ArrayList<String>> queryMCUMember(String callStr) {
        return Observable.just(new ArrayList<>());
    }

    /** Calls {@code callStr} (a user name; {@code type} 1 is video): the call screen shows it until hung up. */
    public void startCallActivity(String caller, String callStr, String room, int type) {
        SipCall call = new SipCall();
        CallParty callee = new CallParty();
        callee.name = callStr;
        call.callees.add(callee);
        call.isVideo = type == 1;
        currentCall = call;
        Context context = app.ids.AppContextHolder.get();
        context.startActivity(new Intent(context, CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The caller hangs up before an answer: the call's record (status 6, canceled by the caller) is stored and sent in
     * the chat with the callee, and an open chat shows it.
     */
    public void hangUp() {
        SipCall call = currentCall;
        currentCall = null;
        if (call == null) {
            return;
        }
        ChatMessage m = MessageManager.generateOneTextMessage(MessageManager.generateDefaultTextMessageBuilder(
                app.ids.AppContextHolder.get().getString(ak.im.R.string.initiative_cancel))
                .setWith(StringUtils.getJidByName(call.callees.get(0).name)).setChatType("single"));
        m.setType("ak_call");
        m.setCallLog(new CallLog(6, 0L, false));
        ChatMessage.CallInfo info = new ChatMessage.CallInfo();
        info.setCallType(call.isVideo ? "video_p2p" : "audio_p2p");
        info.setCallStatus("cancel");
        m.setCallInfo(info);
        List<ChatMessage> out = new ArrayList<>();
        out.add(m);
        MessageManager.saveAndSendMessages(out).subscribeOn(Schedulers.io())
                .subscribe(ok -> Log.i(TAG, "call record sent"), e -> Log.w(TAG, "call record not sent: " + e));
        org.greenrobot.eventbus.EventBus.getDefault().post(new RefreshSipCallMsgEvent(m));
    }

    public void launchAVConference(List<String> userNames, String groupName, boolean isVideo, boolean fromMcu) {
        Log.w(TAG, "no VoIP engine: conference not launched");
    }

    public void inviteNewMemberIntoSipCallConference(List<String> userNames, String groupName) {
        Log.w(TAG, "no VoIP engine: nobody invited");
    }

    public void handleUserDelete(Object user) {
    }

    public void checkMCUPush() {
    }

    public void handleVoIPPushMessage(JSONObject push) {
        Log.i(TAG, "VoIP push ignored");
    }

    public void handleMCUPushMessage(JSONObject push) {
        Log.i(TAG, "MCU push ignored");
    }

    public void handleVoIpInviteCallMessage(Message message) {
        log(message);
    }

    public void handleVoIPKickMessage(Message message) {
        log(message);
    }

    public void handleVoIPAudioCtrlMessage(Message message) {
        log(message);
    }

    public void handleVoIPVideoCtrlMessage(Message message) {
        log(message);
    }

    public void handleAudioConferenceUpdateStatus(Message message) {
        log(message);
    }

    public void handleVoIPNotifyMessage(Message message) {
        log(message);
    }

    public void handleVoIPInviteStartMessage(Message message) {
        log(message);
    }

    public void handleVoIPEndtMessage(Message message) {
        log(message);
    }

    private static void log(Message message) {
        Log.i(TAG, "VoIP message ignored: " + (message == null ? null : message.getStanzaId()));
    }
}
