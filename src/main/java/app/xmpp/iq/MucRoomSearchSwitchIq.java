/*
 * Sends a set request carrying a room name and a switch value under the akeyidsearchswitch key,
 * and reads back whether the server answered with the text success. The two-argument constructor
 * stores both values, marks the instance as a request and addresses it to the server domain.
 * getIQChildElementBuilder writes them as JSON text under req. The provider fills an instance made
 * by the no-argument constructor from each text event and stops at the closing mucroom tag.
 */
package app.xmpp.iq;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import ak.im.sdk.manager.AppConfigManager;

public class MucRoomSearchSwitchIq extends IQ {

    /**
     * Package-private and false by default; only the two-argument constructor sets it to true.
     */
    boolean needRequest;
    private String switchValue;
    private String roomName;
    private String roomNameKey = "mucroomname";
    private String switchKey = "akeyidsearchswitch";
    private String successValue = "success";
    private boolean success;

    public MucRoomSearchSwitchIq(String roomName,String switchValue) {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#akeyidsearchswitch");
        this.roomName =roomName;
        this.switchValue = switchValue;
        this.needRequest = true;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());

    }

    /**
     * Writes the request as a JSON object; returns null when the room name or switch value is missing.
     */
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        if (needRequest) {
            JSONObject request = new JSONObject();
            // This check runs after the opening bracket was appended, so the builder passed in has
            // already been changed by the time null is returned.
            if(roomName == null || switchValue == null) return null;
            try {
                request.put(roomNameKey, roomName);
                request.put(this.switchKey, switchValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            xml.optElement("req", request.toString());

        }
        return xml;
    }


    public boolean isSuccess() {
        return success;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            String resultText = parser.getText();

            // Only the exact text success sets the flag, and nothing clears it; the reply text
            // itself is not kept.
            if (successValue.equals(resultText)) success = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A reply instance built here writes an empty child element, because needRequest keeps its
     * default false.
     */
    public MucRoomSearchSwitchIq() {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#akeyidsearchswitch");
    }

    public static class MucRoomSearchSwitchProvider extends IQProvider {


        public MucRoomSearchSwitchProvider() {
            super();
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucRoomSearchSwitchIq getOfflineMessageExtensionIq = new MucRoomSearchSwitchIq();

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
