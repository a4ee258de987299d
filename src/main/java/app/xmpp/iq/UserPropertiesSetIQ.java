/*
 * Sends a set request carrying user properties as JSON and reads the server's answer. The JSON
 * constructor addresses the configured XMPP domain and writes the object's text under "req". The
 * nested provider builds a bare instance and hands each text node to parseResults. That method
 * sets isSuccess for exactly "success" and otherwise reads the text as a version code. A parsed
 * instance serialises the reply text and the version code as two separate elements.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class UserPropertiesSetIQ extends IQ {
    private static final String TAG = "i6";
    private String result ;
    private String successText = "success";
    private boolean success;
    private long versionCode;
    /**
     * True only for the JSON constructor. It selects between the request element and the two reply
     * elements.
     */
    boolean useParams;
    private JSONObject params;
    public UserPropertiesSetIQ(){
        super("userproperties", "http://akey.im/protocol/xmpp/iq/userpropertiesset");
    }

    public UserPropertiesSetIQ(JSONObject params){
        super("userproperties", "http://akey.im/protocol/xmpp/iq/userpropertiesset");
        this.params = params;
        this.setType(Type.set);
        this.useParams = true;
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        return;
    }
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if(useParams){
            xml.optElement("req",this.params.toString());
        }else{
            // versionCode is 0 here when the reply was "success", since only a numeric reply sets
            // it.
            xml.optElement("app-result",this.result);
            xml.optElement("app-version",this.versionCode);
        }
        return xml;
    }
    public  long getVersionCode() {
        return this.versionCode;
    }
    public String getmResult(){
        return this.result;
    }
    public boolean isSuccess() {
        return success;
    }
    /**
     * For example, "success" sets success and keeps versionCode at 0, while "7" sets versionCode
     * to 7. Non-numeric text makes parseLong throw, which is printed, and leaves both unchanged
     * while result keeps the text.
     */
    protected void parseResults(XmlPullParser parser) throws Exception{
        try{
            this.result=parser.getText();
            Log.d(TAG, "mResult:" + this.result);
            if(this.successText.equals(this.result)){
                this.success = true;
            }
            else{
                this.versionCode = Long.parseLong(this.result);
            }
        }catch(Exception e){
            e.printStackTrace();
            return;
        }
    }
    public static class UserPropertiesProvider extends IQProvider{

        @Override
        public IQ parse(XmlPullParser parser, int depth) throws Exception {
            boolean done = false;
            UserPropertiesSetIQ iq = new UserPropertiesSetIQ();
            // Each text node up to the closing userproperties tag reaches parseResults, so the
            // last one decides the stored values.
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT){
                    iq.parseResults(parser);
                }
                else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("userproperties")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
