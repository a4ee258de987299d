// Stand-in for the VoIP engine's manager (org.pjsip.pjsua2, a native SIP engine not on this host): no call ever starts,
// no MCU is reachable, and VoIP messages are only logged.
package org.pjsip.pjsua2.app;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.Message;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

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

    public SipCall getmCurrentCall() {
        return null;
    }

    /** The running three-party call (the app's ThreeTeeCall); none runs here. */
    public <T> T getCurrentThreeTeeCall() {
        return null;
    }

    /** The members of a conference on the MCU; with no MCU the list is empty. */
    public Observable<ArrayList<String>> queryMCUMember(String callStr) {
        return Observable.just(new ArrayList<>());
    }

    public void startCallActivity(String caller, String callStr, String room, int type) {
        Log.w(TAG, "no VoIP engine: call screen not started");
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
