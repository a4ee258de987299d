/*
 * Asks the server to hand a group room to a new owner and reports whether it agreed. The request
 * is a set IQ whose mucroom child holds a req element with JSON naming the room and the new owner.
 * The nested provider fills a blank instance from every text event until the closing mucroom tag.
 * isSuccess then tells whether any reply text was exactly "success".
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MucRoomOwnerChangeIq extends IQ {
    private String roomField = "mucroom";
    private String successValue = "success";
    private boolean requestMode;
    private String owner;
    private String ownerField="owner";
    private String roomName;
    private String result;
    private boolean success;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // Reply instances have requestMode off and serialize as an empty child, because the
        // received result is not written back.
        if (requestMode) {
            JSONObject request=new JSONObject();
            try {
                // Example: room "r1" and owner "bob" give a JSON object whose mucroom key is "r1"
                // and whose owner key is "bob".
                request.put(roomField, roomName);
                request.put(ownerField, owner);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            xml.optElement("req", request.toString());
        }
        return xml;
    }

    public MucRoomOwnerChangeIq(String roomName, String owner) {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroomownerchange");
        this.roomName = roomName;
        requestMode = true;
        this.owner = owner;
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public String getmResult() {
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            // Each text event replaces result, but success is only ever set to true. One "success"
            // event therefore keeps it true even if later text differs.
            result = parser.getText();
            if (successValue.equals(result))
                success = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public MucRoomOwnerChangeIq() {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroomownerchange");
    }

    public static class MucRoomOwnerChangeProvider extends IQProvider {
        public MucRoomOwnerChangeProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int depth) throws Exception {
            MucRoomOwnerChangeIq iq = new MucRoomOwnerChangeIq();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("mucroom")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
