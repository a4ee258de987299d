/*
 * Sends a set request that pairs a room name with an akeyId value, and reads back whether the
 * server answered with the text success. The two-argument constructor marks the instance as a
 * request and addresses it to the server domain. getIQChildElementBuilder then writes both values
 * as JSON text under req. The provider builds an instance with the no-argument constructor, where
 * needRequest stays false, passes each text event to parseResults and stops at the closing mucroom
 * tag.
 */
package app.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import ak.im.sdk.manager.AppConfigManager;

public class MucRoomAkeyIdIq extends IQ {
    /**
     * Package-private and false by default; only the two-argument constructor sets it, so reply
     * instances write an empty child element.
     */
    boolean needRequest;
    private String akeyId;
    private String roomName;
    private String akeyIdKey = "akeyid";
    private String roomNameKey = "mucroomname";
    private String successValue = "success";
    private boolean success;
    private String result;

    public MucRoomAkeyIdIq(String roomName, String akeyId) {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#akeyid");
        this.roomName = roomName;
        this.akeyId = akeyId;
        this.needRequest = true;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());

    }

    /**
     * Writes the request as a JSON object holding the room name and the akey id.
     */
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        if (needRequest) {
            JSONObject request = new JSONObject();
            try {
                // If put throws, the error is only printed, and the JSON written below holds just
                // the keys added before the failure.
                request.put(roomNameKey, roomName);
                request.put(akeyIdKey, akeyId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            xml.optElement("req", request.toString());

        }
        return xml;
    }

    public String getmResult() {
        return result;
    }


    public boolean isSuccess() {
        return success;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            result = parser.getText();
            // The comparison is exact and case-sensitive, and nothing clears success, so any
            // matching text event leaves it true, while result keeps only the last text seen.
            if (successValue.equals(result)) success = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves needRequest false and every request field null, which is the state the provider's
     * reply instance starts from.
     */
    public MucRoomAkeyIdIq() {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#akeyid");
    }

    public static class MucRoomAkeyIdProvider extends IQProvider {


        public MucRoomAkeyIdProvider() {
            super();
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucRoomAkeyIdIq getOfflineMessageExtensionIq = new MucRoomAkeyIdIq();

            boolean done = false;
            while (!done) {

                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    getOfflineMessageExtensionIq.parseResults(parser);

                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("mucroom")) {
                    done = true;
                }

            }
            return getOfflineMessageExtensionIq;
        }
    }
}
