/*
 * Builds and reads the cancelsecurityphone IQ addressed to the server's XMPP domain. A query-mode
 * request goes out as a get with an empty child, while a set-mode request carries a JSON req
 * element with the SMS code and request id. Replies come through the nested provider, which makes
 * a blank instance and hands each text event to parseResults. That method fills success and either
 * the raw text or the returned request id.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class CancelSecurityPhoneIq extends IQ {
    private  String successValue="success";
    private  String smsCode;
    private  String reqId;
    private JSONObject responseJson;
    private String resultReqId;
    private String rawResult;
    boolean requestMode;
    private boolean success;
    /**
     * Mode of this request. Provider-built replies never set it, so they tell the mode from the
     * reply text.
     */
    private boolean queryMode;

    /**
     * Writes only ">" and, in set mode, one req element; in query mode the child stays empty.
     */
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        JSONObject requestJson=new JSONObject();
        try{
            if(!queryMode) {
                requestJson.put("smscode", smsCode);
                requestJson.put("reqid", reqId);
            }
        }catch (JSONException ex){
            ex.printStackTrace();
        }
        if(!queryMode)
            xml.optElement("req", requestJson.toString());
        return xml;
    }


    /**
     * Holds the reqid from a JSON reply. It stays null after a plain-text reply, or after a JSON
     * reply that lacks that key.
     */
    public String getResult_reqId() {
        return resultReqId;
    }


    public boolean isSuccess() {
        return success;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            // A JSON object reply is read as a query-mode reply; other text as a set-mode reply.
            if (!parser.getText().trim().startsWith("{")) {
                rawResult = parser.getText();
                // Only the exact text "success" sets the flag. Any other text, including
                // whitespace from a later text event, leaves the flag unchanged but replaces
                // rawResult.
                if (successValue.equals(rawResult))
                    success = true;
            }
            else {
                responseJson=new JSONObject(parser.getText());
                // getString throws when reqid is absent, so the catch below turns such a reply
                // into a failure. Example: {"reqid":"r1"} gives success with "r1"; {} gives
                // success false.
                resultReqId=responseJson.getString("reqid");
                success=true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            success=false;
        }
    }

    public void setSuccess(boolean bl){
        this.success=bl;
    }

    /**
     * In query mode the SMS code and request id are dropped, so those arguments may be null.
     */
    public CancelSecurityPhoneIq(String fromName,String smsCode ,String reqId,boolean queryMode) {
        super("cancelsecurityphone", "http://akey.im/protocol/xmpp/iq/cancelsecurityphone");
        this.queryMode=queryMode;
        requestMode = true;
        if(queryMode)
            this.setType(Type.get);
        else{
            this.setType(Type.set);
            this.smsCode=smsCode;
            this.reqId=reqId;
        }
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(fromName);
    }

    public CancelSecurityPhoneIq() {
        super("cancelsecurityphone", "http://akey.im/protocol/xmpp/iq/cancelsecurityphone");
    }

    public static class CancelSecurityPhoneProvider extends IQProvider {
        public CancelSecurityPhoneProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int depth) throws Exception {
            // Built with the no-arg constructor, so queryMode is false and the mode is told only
            // from the reply text.
            CancelSecurityPhoneIq iq = new CancelSecurityPhoneIq();
            boolean done = false;
            Log.i("UnBindSecurityPhoneExtension", "parset :" + parser.toString());
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("cancelsecurityphone")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
