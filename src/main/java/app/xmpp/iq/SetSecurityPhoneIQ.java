/*
 * Sets or queries the user's security phone number. In set mode the IQ is of type set and sends
 * the SMS code with its request id. In query mode it is of type get and sends the phone number. In
 * both modes the req child holds JSON object text. The phone number lives in a static field, so
 * every instance shares it, and the most recent five-argument construction decides which number a
 * later parsed reply pairs with its reqid.
 */
package app.xmpp.iq;

import ak.im.module.SecurityPhone;
import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class SetSecurityPhoneIQ extends IQ {
    private boolean queryMode;
    private String rawResult;
    private JSONObject jsonResult;
    private long versionCode;
    private boolean success;
    private String successText = "success";
    private String smsCode;
    private String reqId;
    private static String phoneNum;
    private SecurityPhone securityPhone;

    public SecurityPhone getSecurityPhone() {
        return securityPhone;
    }

    /**
     * Stays 0 unless a set reply was a plain number, and such a numeric reply leaves success
     * false.
     */
    public long getVersionCode() {
        return versionCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public SetSecurityPhoneIQ(String from, String phoneNum, String smscode, String reqid, boolean queryMode) {
        super("securityphone", "http://akey.im/protocol/xmpp/iq/securityphone");
        this.queryMode = queryMode;
        if (queryMode) {
            this.setType(Type.get);
        } else {
            this.setType(Type.set);
            // smsCode and reqId are only filled in set mode; in query mode they stay null and are
            // not sent.
            this.smsCode = smscode;
            this.reqId = reqid;
        }
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(from);
        SetSecurityPhoneIQ.phoneNum = phoneNum;
    }



    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        JSONObject object = new JSONObject();
        // If put throws, the exception is only printed and the partly filled object is still sent
        // as req.
        try {
            if (!queryMode) {
                object.put("smscode", smsCode);
                object.put("reqid", reqId);
            } else {
                object.put("phonenum", phoneNum);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        xml.optElement("req", object.toString());
        return xml;
    }

    /**
     * A set reply is either the text "success" or a number read as the version code. Any other
     * text makes parseLong throw, which leaves success false. A query reply is JSON whose reqid is
     * paired with the phone number held here. Provider-built replies never set queryMode, so a
     * JSON object reply is read as a query reply.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            if (!parser.getText().trim().startsWith("{")) {
                rawResult = parser.getText();
                if (successText.equals(rawResult)) {
                    success = true;
                } else {
                    versionCode = Long.parseLong(rawResult);
                }
            } else {
                jsonResult = new JSONObject(parser.getText());
                securityPhone = new SecurityPhone(phoneNum, jsonResult.getString("reqid"));
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure also clears any success set earlier by a previous text node of the same
            // reply.
            success = false;
        }
    }

    public SetSecurityPhoneIQ() {
        super("securityphone", "http://akey.im/protocol/xmpp/iq/securityphone");
    }

    public static class SetSecurityPhoneProvider extends IQProvider {

        public SetSecurityPhoneProvider() {
            super();
        }


        /**
         * Each text node under securityphone is passed to parseResults until the closing
         * securityphone tag, so the last text node decides the outcome.
         */
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {

            SetSecurityPhoneIQ ret = new SetSecurityPhoneIQ();

            Log.i("SetSecurityPhoneExtension", "parset :" + parser.toString());

            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    ret.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("securityphone")) {
                        done = true;
                    }
                }
            }
            return ret;
        }
    }

    /**
     * setSecurityPhone and setSuccess let callers overwrite what parseResults derived.
     */
    public void setSecurityPhone(SecurityPhone securityPhone) {
        this.securityPhone = securityPhone;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
