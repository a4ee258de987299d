/*
 * Sends a set request carrying user properties as JSON and reads the server's answer. The JSON
 * constructor addresses the configured XMPP domain and writes the object's text under "req". The
 * nested provider builds a bare instance and hands each text node to parseResults. A reply of
 * exactly "success" sets isSuccess, and any other text is read as a version code.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class UserExpPropertiesSetIQ extends IQ {
    private static final String TAG = "h6";
    private String result ;
    private String successText = "success";
    private boolean success;
    private long versionCode;
    /**
     * True only for the JSON constructor. It selects whether params or the stored reply text is
     * written.
     */
    boolean useParams;
    private JSONObject params;
    public UserExpPropertiesSetIQ(){
        super("userexproperties", "http://akey.im/protocol/xmpp/iq/userexpropertiesset");
    }

    public UserExpPropertiesSetIQ(JSONObject params){
        super("userexproperties", "http://akey.im/protocol/xmpp/iq/userexpropertiesset");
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
            xml.optElement("req",this.result);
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
     * For example, "success" sets success and leaves versionCode at 0, while "42" keeps success
     * false and sets versionCode to 42. Text that is neither, such as whitespace, makes parseLong
     * throw, which is printed. result still holds the last text read.
     */
    protected void parseResults(XmlPullParser parser) throws Exception{
        try{
            this.result=parser.getText();
            Log.d(TAG, "mResult :" + this.result);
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
    public static class UserExpPropertiesProvider extends IQProvider{
        @Override
        public IQ parse(XmlPullParser parser, int depth) throws Exception {
            boolean done = false;
            UserExpPropertiesSetIQ iq = new UserExpPropertiesSetIQ();
            // Every text node before the closing userexproperties tag is passed on, so a later
            // node can overwrite result.
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT){
                    iq.parseResults(parser);
                }
                else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("userexproperties")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
