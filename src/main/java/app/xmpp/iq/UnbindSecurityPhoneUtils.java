/*
 * Requests an SMS code for unbinding the current user's security phone by sending a
 * CancelSecurityPhoneIq and waiting synchronously for the matching reply. The result comes back as
 * a string: "success" when the server accepts the request. A send failure or a server error it can
 * describe returns a message to show the user, and other failures return null. On success the
 * server's request id is kept in a static field, which getResult_reqId returns later.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import im.utils.Log;

import android.text.TextUtils;

import app.ids.AppContextHolder;
import app.ids.StringRes;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.StanzaError;

public class UnbindSecurityPhoneUtils {

    private static String tag = UnbindSecurityPhoneUtils.class.getSimpleName();

    /**
     * Shared by all callers and overwritten by each successful request; a failed request leaves
     * the old value in place.
     */
    private static String resultReqId;

    public UnbindSecurityPhoneUtils() {

    }

    public static String getResult_reqId() {
        return resultReqId;
    }

    public static String getSmsCodeForUnBindSecurityPhone() {
        CancelSecurityPhoneIq cancelSecurityPhoneIq = new CancelSecurityPhoneIq(UserManager.getInstance().getUserMe().getJID(), null,null,true);
        XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
        if (connection == null) {
            Log.w(tag, "connection is null get sms code failed");
            return null;
        } else {
            // The collector is registered before sending, so a fast reply that matches the stanza
            // id cannot be missed; every exit path cancels it.
            StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(cancelSecurityPhoneIq.getStanzaId()));
            IQ response = null;
            try {
                connection.sendStanza(cancelSecurityPhoneIq);
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(tag, "encounter excp(fail) when  get sms code");
                collector.cancel();
                // A send failure returns the localized network error text rather than null, so the
                // caller can show it.
                return AppContextHolder.get().getString(StringRes.net_err_op_failed);
            }
            try {
                // Waits up to Smack's default reply timeout; a timeout yields null, which is
                // reported as a null result below.
                response = (IQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                CancelSecurityPhoneIq smsRes = (CancelSecurityPhoneIq)response;
                collector.cancel();
                if (smsRes == null) {
                    Log.w(tag, "response is null when  get sms code");
                    return null;
                }
                if (!smsRes.isSuccess())
                    return null;
                else {
                    resultReqId = smsRes.getResult_reqId();
                    return "success";
                }

            } catch (Exception e) {
                e.printStackTrace();
                collector.cancel();
                // an error reply is not a CancelSecurityPhoneIq, so the cast above fails
                if (e instanceof ClassCastException) {
                    try {
                        // For an internal server error, the error generator text is parsed as JSON
                        // and its "description" is returned.
                        if (response.getError().getCondition() == StanzaError.Condition.internal_server_error) {
                            String errorMsg = response.getError().getErrorGenerator();
                            Log.w(tag, "get sms code error text:" + errorMsg);
                            JSONObject jsonObject = JSON.parseObject(errorMsg);
                            return jsonObject.getString("description");
                        } else {
                            // For other conditions, the description is returned only when the
                            // descriptive text is a JSON object with both keys and return_code
                            // 100112. In every other case the raw error generator text is
                            // returned.
                            String errorGenerator = response.getError().getDescriptiveText();
                            if (!TextUtils.isEmpty(errorGenerator) && JSON.isValidObject(errorGenerator)) {
                                JSONObject errorInfo = JSON.parseObject(errorGenerator);
                                if (errorInfo.containsKey("description") && errorInfo.containsKey("return_code")) {
                                    long errorCode = errorInfo.getLong("return_code");
                                    if (errorCode == 100112) {
                                        return errorInfo.getString("description");
                                    }
                                }
                            }
                            return response.getError().getErrorGenerator();
                        }
                    } catch (Exception e1) {
                        // An internal server error text that is not JSON, or a reply without an
                        // error, is a generic failure.
                        e1.printStackTrace();
                        return null;
                    }
                } else {
                    Log.w(tag, "encounter excp(fail) when get sms code result");
                    return null;
                }
            }
        }
    }

}
