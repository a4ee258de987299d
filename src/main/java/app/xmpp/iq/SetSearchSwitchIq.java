/*
 * Sets or reads the user's search-visibility switches with one IQ class. In set mode the request
 * sends JSON carrying a phone or ID search value. In query mode it sends an empty get. The reply
 * text takes one of two forms: plain text meaning success or a version number, or JSON whose two
 * switch values are stored in a map and a key list. Serialization follows the static mode flag, so
 * the latest four-argument construction decides how every instance serializes.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 *set search switch: type=set; query the search config: type=get
 **/
public class SetSearchSwitchIq extends IQ {
    private boolean success;
    private String searchValue;
    private JSONObject resultJson;
    private long versionCode;
    /**
     * Static, so every instance shares it. It decides whether serialization writes the req
     * payload; the reply text is parsed by its own form.
     */
    private static boolean isQueryMode =false;
    private boolean searchByPhone;
    private String resultText;
    private Map<String,String> resultMap;
    private List<String> nameList;
    /**
     * isQueryMode chooses the IQ type, get to query and set to change, and it is also written into
     * the static flag that serialization reads.
     */
    public SetSearchSwitchIq(String from, String searchValue, boolean searchByPhone, boolean isQueryMode){
        super("user","http://akey.im/protocol/xmpp/iq/user#setsearchswitch");
        if(isQueryMode)setType(Type.get);
        else setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(from);
        this.searchValue=searchValue;
        this.searchByPhone=searchByPhone;
        SetSearchSwitchIq.isQueryMode =isQueryMode;
    }
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if(!isQueryMode) {
            JSONObject json = new JSONObject();
            // Exactly one key carries searchValue and the other is empty. For example,
            // searchByPhone false with value v gives phonesearch empty and akeyidsearch v.
            if (searchByPhone) {
                json.put("phonesearch", searchValue);
                json.put("akeyidsearch", "");
            } else {
                json.put("phonesearch", "");
                json.put("akeyidsearch", searchValue);
            }
            xml.optElement("req", json.toString());
        }else{
            // Query mode writes no req, so the child element is sent empty.
            Log.i("GetAndSetSearchMeWithAsimIdExtension","Query");
        }
        return xml;
    }
    public List<String> getNamelist(){
        return nameList;
    }
    public Map<String,String> getResult_for_query_map(){
        return resultMap;
    }
    public String getResult_t(){
        return resultText;
    }
    public String getUserNameByJid(String jid){
        // For example, "alice@host" gives "alice". A string without '@' comes back whole.
        String[] parts=jid.split("@");
        return parts[0];
    }
    public long getVersionCode(){
        return versionCode;
    }
    public boolean isSuccess(){
        return success;
    }
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            // The text is trimmed only for this test, and the stored text keeps any whitespace.
            if(!parser.getText().trim().startsWith("{")) {
                resultText = parser.getText();
                Log.d("GetAndSetSearchMeWithAsimIdExtension","mResult:"+resultText);
                if ("success".equals(resultText)) {
                    success = true;
                } else {
                    // Any other non-JSON text must be a decimal long, e.g. "42" sets versionCode
                    // 42. Non-numeric text throws NumberFormatException, which the catch prints,
                    // leaving versionCode at 0.
                    versionCode = Long.parseLong(resultText);
                }
            }else{
                resultJson=JSON.parseObject(parser.getText());
                resultMap=new HashMap<>();
                nameList=new ArrayList<>();
                String qResult_phone=resultJson.getString("phonesearch");
                String qResult_id=resultJson.getString("akeyidsearch");
                // nameList fixes the key order, phonesearch then akeyidsearch, for callers walking
                // resultMap. A key missing from the JSON maps to null.
                nameList.add("phonesearch");nameList.add("akeyidsearch");
                resultMap.put("phonesearch",qResult_phone);
                resultMap.put("akeyidsearch",qResult_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * This constructor leaves isQueryMode untouched and sets no type, so the provider's instance
     * serializes in whichever mode the other constructor set last.
     */
    public SetSearchSwitchIq(){
        super("user","http://akey.im/protocol/xmpp/iq/user#setsearchswitch");
    }
    public static class SetSearchSwitchProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            SetSearchSwitchIq iq = new SetSearchSwitchIq();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("user"))
                    done = true;
            }
            return iq;
        }
    }

}
