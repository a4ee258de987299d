/*
 * Reads or changes a user's akeyid setting through an akeyid IQ sent to the XMPP domain. A query
 * packet is a get with an empty body; a set packet sends the user name and an enabled flag as
 * JSON. The provider passes each text node of the reply to parseResults. That method turns a JSON
 * array into a name list and a name-to-akeyid map, and keeps any other text as a plain string.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class SetAkeyIdIq extends IQ
{
    private String userName = null;
    private JSONArray resultArray;
    private String resultText;
    private Map<String, String> resultMap;
    private List<String> nameList;
    private String jid = null;
    private boolean isQuery;
    private boolean enabled;


    /**
     * The first argument becomes the sender address. The second is stored as jid and, cut before
     * its first "@", as userName. query chooses get over set and decides whether a body is sent.
     */
    public SetAkeyIdIq(String jid, String userName, boolean query, boolean enabled)
    {
        super("akeyid", "http://akey.im/protocol/xmpp/iq/setakeyid");

        if(query)
            this.setType(Type.get);
        else
            this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(jid);
        this.userName = getUserNameByJid(userName);
        this.jid = userName;
        this.isQuery = query;
        this.enabled = enabled;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
    {
        // A query sends the empty element; a set sends the user name and the enabled flag as JSON.
        xml.append(">");
        if(!isQuery)
        {
            JSONObject json = new JSONObject();
            try {
                json.put("name", userName);
                json.put("enabled", enabled);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            xml.optElement("req", json.toString());
        }
        return xml;
    }

    public List<String> getNamelist() {
        return nameList;
    }

    public Map<String, String> getResult_for_query_map() {
        return resultMap;
    }

    public String getResult_t() {
        return resultText;
    }

    public String getUserNameByJid(String jid)
    {
        if(jid != null && jid.contains("@"))
        {
            // split keeps the text before the first "@", so "user@domain/res" gives "user". Input
            // without "@", or null, comes back unchanged.
            String parts[] = jid.split("@");
            return parts[0];
        }
        else
        {
            return jid;
        }
    }

    protected void parseResults(XmlPullParser parser)throws Exception {
        try {
            // A parsed reply is read by its own text: a JSON array is a query reply, anything
            // else is kept as plain text.
            String text = parser.getText();
            if(text == null || !text.trim().startsWith("[")){
                resultText = text;
            }else{
                resultArray = new JSONArray(text);
                resultMap = new HashMap<String,String>();
                nameList = new ArrayList<String>();
                // Each array element supplies a name and an akeyid; missing keys read as empty
                // strings. A repeated name appears twice in nameList, but the map keeps its last
                // akeyid. An element that is not an object throws, and the catch only prints it,
                // keeping the entries read so far.
                for(int i=0;i<resultArray.length();i++){
                    String name = resultArray.optJSONObject(i).optString("name");
                    String akeyId = resultArray.optJSONObject(i).optString("akeyid");
                    nameList.add(name);
                    resultMap.put(name, akeyId);
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public static class SetAkeyIdProvider extends IQProvider
    {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception
        {
            // The provider builds the packet with the no-argument constructor, so isQuery is false
            // and no type, addresses or user name are set.
            SetAkeyIdIq iq = new SetAkeyIdIq();

            boolean done = false;
            while (!done)
            {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT)
                {
                    iq.parseResults(parser);
                }
                else if (eventType == XmlPullParser.END_TAG)
                {
                    if (parser.getName().equals("akeyid"))
                    {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

    public SetAkeyIdIq()
    {
        super("akeyid", "http://akey.im/protocol/xmpp/iq/setakeyid");
    }
}
