/*
 * Carries a room's changed info as JSON text inside a muc#roomupdate x element. The provider
 * gathers all the text inside the element, trims it and parses it into the JSONObject held by the
 * nested RoomInfo. toXML writes that object back as XML-escaped text.
 */
package app.xmpp.iq;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Message x telling that a group's info changed: its text is the room's JSON (name, protoinfo,
 * modify_segment, ...).
 */
public class RoomUpdateExtension implements ExtensionElement {
    public static final String ELEMENT = "x";
    public static final String NAME_SPACE = "http://jabber.org/protocol/muc#roomupdate";
    private final RoomInfo roomInfo = new RoomInfo();

    /** The updated room. */
    public static class RoomInfo {
        /**
         * Starts as an empty object, so getRoomData never returns null; the provider replaces it
         * only when the text parses.
         */
        private JSONObject roomData = new JSONObject();

        public JSONObject getRoomData() {
            return roomData;
        }
    }

    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAME_SPACE;
    }

    @Override
    public String toXML(String enclosingNamespace) {
        // Escaping keeps quotes, ampersands and angle brackets in the JSON from breaking the XML;
        // the enclosing namespace is not used.
        return "<x xmlns=\"" + NAME_SPACE + "\">" + StringUtils.escapeForXml(roomInfo.roomData.toString()) + "</x>";
    }

    public static class Provider extends ExtensionElementProvider<RoomUpdateExtension> {
        @Override
        public RoomUpdateExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            RoomUpdateExtension extension = new RoomUpdateExtension();
            StringBuilder text = new StringBuilder();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.TEXT) {
                    // Text may arrive in several events, so chunks are appended rather than
                    // replaced.
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                }
            }
            try {
                // Trimming drops whitespace around the JSON before parsing.
                extension.roomInfo.roomData = new JSONObject(text.toString().trim());
            } catch (JSONException e) {
                // An empty or malformed update leaves no room data.
            }
            return extension;
        }
    }
}
