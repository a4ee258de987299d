/*
 * Runs a user search over an XMPP IQ. A request carries the search key as a one-field JSON object
 * inside a req element, and the reply carries a JSON array of matches as text. The nested provider
 * builds an empty instance and walks the reply until the closing user tag. It hands each text node
 * to parseResults, which turns the array into FriendInfo items that callers read through
 * getAsimIdAndPhoneNumbers. The list stays null until a text node has been parsed.
 */
package app.xmpp.iq;

import im.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import ak.im.sdk.manager.AppConfigManager;

public class AsimIdSearchIQ extends IQ {
    private String searchKey=null;
    private List<FriendInfo> asimIdsAndPhoneNumbers=null;


    /**
     * Returns null when the reply held no text node; otherwise returns the list built from the
     * last text node parsed.
     */
    public List<FriendInfo> getAsimIdAndPhoneNumbers(){
        return asimIdsAndPhoneNumbers;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before the req element is appended.
        xml.append(">");
        JSONObject object = new JSONObject();
        try {
            // With org.json, putting a null value removes the mapping, so a null searchKey is sent
            // as an empty object {}.
            object.put("key",searchKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        xml.optElement("req",object.toString());
        return xml;
    }

    public static class AsimIdSearchProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser xmlPullParser, int initialDepth) throws Exception {
            AsimIdSearchIQ iq = new AsimIdSearchIQ();
            Log.i("AsimIDForSearchExtension","parset :"+xmlPullParser.toString());
            boolean done = false;
            while (!done) {
                // Every text event inside the IQ goes to parseResults, and other tags are skipped
                // until the closing user tag ends the loop.
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(xmlPullParser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (xmlPullParser.getName().equals("user")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }
    private JSONArray results;
    public String getUserNameByJid(String jid) {
        // Splits at '@', so bob@host/res gives bob, and a string with no '@' comes back whole.
        String[] names = jid.split("@");
        return names[0];
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            results = new JSONArray(parser.getText());
            Log.i("AsimIDForSearchExtension", "result_for_query:" + results.toString());
            // A new list replaces any earlier one, so only the entries from the last text node
            // survive.
            asimIdsAndPhoneNumbers = new ArrayList<FriendInfo>();
            int len = results.length();
            Log.d("AsimIDForSearchExtension","length :"+len);
            for(int i=0;i<len;i++){
                Log.d("AsimIDForSearchExtension","1");
                // optString yields an empty string for a missing field. An entry that is not a
                // JSON object makes optJSONObject return null and throws here; the catch below
                // then keeps the entries added before it.
                FriendInfo friendInfo = new FriendInfo(results.optJSONObject(i).optString("name"),results.optJSONObject(i).optString("akeyid"),
                        results.optJSONObject(i).optString("nick"),results.optJSONObject(i).optString("friend"));
                asimIdsAndPhoneNumbers.add(friendInfo);
                Log.d("AsimIDForSearchExtension","2");
            }
            len = asimIdsAndPhoneNumbers.size();
            for(int i=0;i<len;i++){
                Log.d("AsimIDForSearchExtension","3");
                Log.d("AsimIDForSearchExtension",asimIdsAndPhoneNumbers.get(i).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            }
        }

    /**
     * Builds an outgoing get request addressed to the configured XMPP domain, with an explicit
     * sender JID.
     */
    public AsimIdSearchIQ(String from, String searchKey) {
        super("user", "http://akey.im/protocol/xmpp/iq/user#search");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(from);
        this.searchKey=searchKey;

    }


    public AsimIdSearchIQ(String searchKey) {
        super("user", "http://akey.im/protocol/xmpp/iq/user#search");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());


        this.searchKey=searchKey;
    }

    /**
     * Used by the provider as an empty holder for a parsed reply; type, addresses and search key
     * stay unset.
     */
    public AsimIdSearchIQ() {
        super("user", "http://akey.im/protocol/xmpp/iq/user#search");


    }
}
