/*
 * Sends group sign-in requests as IQ stanzas over the shared XMPP connection and waits
 * synchronously for the reply matched by stanza id. baseIQRequest is the common send-and-wait path
 * for the ranking, record and sign-in queries, and each of those accepts the reply only if it
 * parsed as the request's own IQ class. Resetting takes its own path: handleResetSignData asks for
 * confirmation, then resetSignInfoToServer runs on a new thread and its result is shown as a toast
 * on the main thread. The request methods block for up to the default reply timeout, so they need
 * to be called off the main thread.
 */
package ak.im.sdk.manager;

import ak.im.module.UserSignInfo;
import ak.im.ui.activity.BaseActivity;
import im.utils.Log;
import ak.view.AKeyDialog;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import app.StringRes;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.StanzaError;

import app.xmpp.iq.ErrorTextParser;
import app.xmpp.iq.MucSignInIQ;
import app.xmpp.iq.MucSignInRankingIQ;
import app.xmpp.iq.MucSignInRecordIQ;
import app.xmpp.iq.MucSignInResetIQ;

public class SignManager {

    private static class InstanceHolder{
        final static SignManager INSTANCE = new SignManager();
    }

    public static SignManager getInstance(){
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns the reply IQ, or null when the connection is missing or unauthenticated, sending
     * fails, no reply arrives within the timeout, or waiting throws; the collector is cancelled on
     * every path that created it.
     */
    public Object baseIQRequest(IQ iq){
        IQ response = null;
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if(connection != null && connection.isAuthenticated())  {
            // The collector is created before sending so a reply that arrives immediately is still
            // captured.
            StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
            try {
                connection.sendStanza(iq);
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("SignManager","encounter excp(fail) when reset group sign .");
                collector.cancel();
                return null;
            }
            try {
                response = (IQ)collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                collector.cancel();
                return response;
            } catch (Exception e) {
                e.printStackTrace();
                collector.cancel();
            }
        }else{
            Log.w("SignManager","connection is null or not authenticated sign failed");
        }
        return null;
    }

    /**
     * Ranks follow the server's list order starting at 1, so the third entry becomes rank 3; an
     * empty ranking yields null, not an empty list.
     */
    public List<UserSignInfo> getGroupSignInfoFromServer(String roomNam, Akeychat.RankingType rankingType){
        MucSignInRankingIQ iq = new MucSignInRankingIQ(roomNam,rankingType);
        // The reply is used only when it was parsed as the same IQ class as the request.
        Object reply = baseIQRequest(iq);
        iq = reply instanceof MucSignInRankingIQ ? (MucSignInRankingIQ)reply : null;
        if(iq == null) {
            return null;
        }
        Akeychat.MucSignInRankingResult result = iq.getmResult();
        if(result.getUserRankingListCount() == 0){
            return null;
        }
        List<Akeychat.UserMucSignInInfo> usrSignInfoList = result.getUserRankingListList();
        List<UserSignInfo> signedUserInfoList = new ArrayList<>();
        for(int i = 0; i < usrSignInfoList.size(); i++){
            UserSignInfo signInfo = new UserSignInfo(usrSignInfoList.get(i),i+1);
            signedUserInfoList.add(signInfo);
        }
        return signedUserInfoList;
    }
    public Akeychat.MucSignInRecordResponse getSingleSignDataFromServer(String userId,String nickname){
        MucSignInRecordIQ iq = new MucSignInRecordIQ(userId,nickname);
        Object reply = baseIQRequest(iq);
        iq = reply instanceof MucSignInRecordIQ ? (MucSignInRecordIQ)reply : null;
        if(iq == null) {
            return null;
        }
        return iq.getMResponse();
    }

    public void resetGroupSignData(){
    }

    /**
     * The reset path hands back these exact instances, and the confirm handler compares by
     * reference, so only these objects, not equal strings, select the localized messages.
     */
    public static String SUCCESS = "success";
    public static String FAILED = "failed";
    public static int ERROR_CODE = 20500;

    /**
     * resetSignInfoToServer blocks on the network, so it runs on a new thread and the toast and
     * dismissal are posted to the main looper. A reply other than SUCCESS or FAILED, such as a
     * server description, is shown as the toast text unchanged.
     */
    private void onResetSignConfirm(String time ,BaseActivity activity, AKeyDialog dialog, View view) {
        new Thread(() -> {
            String reply = resetSignInfoToServer(time);
            new Handler(Looper.getMainLooper()).post(() -> {
                String retStr = reply;
                if(retStr == SUCCESS){
                    retStr = activity.getString(StringRes.reset_sign_success);
                    resetGroupSignData();
                }else if(retStr == FAILED){
                    retStr = activity.getString(StringRes.reset_sign_failed);
                }
                activity.getIBaseActivity().showToast(retStr);
                dialog.dismiss();
            });
        }).start();
    }

    private static void dismissDialog(AKeyDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Confirming starts the reset; cancelling or touching outside only closes the dialog.
     */
    public void handleResetSignData(BaseActivity activity,String resetTip, String time) {
        AKeyDialog dlg = new AKeyDialog(activity);
        dlg.setTip(resetTip)
                .setPositiveButton(activity.getString(StringRes.confirm), v -> onResetSignConfirm(time,activity, dlg, v))
                .setNegativeButton(activity.getString(StringRes.cancel), v -> dismissDialog(dlg, v))
                .setCanceledOnTouchOutside(true)
                .show();
    }

    /**
     * Returns SUCCESS, FAILED, or a description text from the server, taken either from a failed
     * operation result or from an error reply.
     */
    public String resetSignInfoToServer(String time) {
        String retStr = FAILED;
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            return retStr;
        }
        MucSignInResetIQ iq = new MucSignInResetIQ(time);
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        try {
            connection.sendStanza(iq);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("SignManager","encounter excp(fail) when reset group sign .");
            collector.cancel();
            return retStr;
        }
        IQ response = null;
        try {
            response = (IQ)collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            // A reply of another IQ class makes this cast throw ClassCastException, which leads to
            // the error-text parsing below; response is assigned first so the catch block can read
            // its error. On timeout response is null, the cast succeeds and iq becomes null.
            iq = (MucSignInResetIQ)response;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("SignManager","encounter excp(fail) when parse reset sign info result");
            collector.cancel();
            StanzaError error  = null;
            if(response != null){
                error = response.getError();
            }
            // 服务器返回错误IQ时，从错误文本中解析描述信息
            if(e instanceof ClassCastException){
                if(error != null){
                    String errText = null;
                    try{
                        errText = ErrorTextParser.parseErrorText(response.getChildElementXML().toString());
                    }catch (Exception e1){
                        e1.printStackTrace();
                    }
                    if(!TextUtils.isEmpty(errText)){
                        try{
                            // The error text is expected to be JSON whose description field is
                            // returned; text that fails to parse as JSON is returned as it is.
                            JSONObject jObj = JSON.parseObject(errText);
                            if(jObj!=null){
                                return jObj.getString("description");
                            }
                        }catch (Exception e1){
                            e1.printStackTrace();
                            return errText;
                        }
                    }
                }else{
                    Log.w("SignManager","unknown error happened-reset-sign");
                }
            }
            return retStr;
        }
        // 超时未收到回复
        if(iq == null){
            return retStr;
        }
        Akeychat.OpBaseResult result = iq.getmUpdateResult().getResult();
        // Return code 0 means success; any other code returns the server's description instead of
        // FAILED.
        if(result.getReturnCode() == 0){
            retStr = SUCCESS;
        }else {
            retStr = result.getDescription();
        }
        return retStr;
    }

    public Akeychat.MucSignInResponse signIn(String multicastId,boolean signAuto){
        MucSignInIQ iq = new MucSignInIQ(multicastId,signAuto);
        Object reply = baseIQRequest(iq);
        iq = reply instanceof MucSignInIQ ? (MucSignInIQ)reply : null;
        if(iq == null) {
            return null;
        }
        return iq.getMResponse();
    }
}
