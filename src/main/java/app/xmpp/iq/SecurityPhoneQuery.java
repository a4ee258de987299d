/*
 * Queries the server for the account's security phone number using JSON rather than protobuf. The
 * request is an empty securityphone get IQ, sent from the given JID to the server domain. The
 * provider passes each text node of the reply to parseResults. parseResults reads the phonenum
 * field and records in success whether that worked.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class SecurityPhoneQuery extends IQ {
    private String phoneNumKey = "phonenum";
    /**
     * Empty string until a reply with a phonenum field is parsed.
     */
    private String phoneNum = "";
    private JSONObject json;
    private boolean success;

    public SecurityPhoneQuery(String from) {
        super("securityphone", "http://akey.im/protocol/xmpp/iq/securityphone#query");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(from);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // No payload: the start tag is closed and the element is left with no content.
        xml.append(">");
        return xml;
    }

    public String getmPhoneNum() {
        return phoneNum;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * For text {"phonenum":"123"}, phoneNum becomes "123" and success becomes true. Bad JSON or a
     * missing key sets success to false and keeps the old phoneNum.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            json = new JSONObject(parser.getText());
            phoneNum = json.getString(phoneNumKey);
            success = true;
        }catch (Exception e){
            e.printStackTrace();
            success = false;
        }
    }

    /**
     * Lets callers override the flag that parseResults otherwise sets.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Used by the provider; leaves type and addresses unset.
     */
    public SecurityPhoneQuery() {
        super("securityphone", "http://akey.im/protocol/xmpp/iq/securityphone#query");
    }

    public static class SecurityPhoneProvider extends IQProvider {
        public SecurityPhoneProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            SecurityPhoneQuery securityPhoneQuery = new SecurityPhoneQuery();
            boolean done = false;
            Log.i("QuerySecurityPhoneExtension", "parset :" + parser.toString());
            // A later text node can overwrite phoneNum, or reset success to false. The closing
            // securityphone tag stops the loop.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    securityPhoneQuery.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("securityphone")) {
                    done = true;
                }
            }

            return securityPhoneQuery;
        }
    }
}
