/*
 * Holds the text of an unsubscribebot x element from a presence. The provider keeps the element's
 * text, which getProtobuf returns and toXML writes back inside an x of the same namespace.
 */
package app.xmpp.iq;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Presence x carrying a Base64 protobuf about a bot unsubscription.
 */
public class UnsubscribeBotExtension implements ExtensionElement {
    public static final String ELEMENT = "x";
    public static final String NAME_SPACE = "http://akey.im/protocol/xmpp/iq/unsubscribebot";
    private String protobuf;

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        // Literal equal to NAME_SPACE; the two must stay in step.
        return "http://akey.im/protocol/xmpp/iq/unsubscribebot";
    }

    /** The element's text: the Base64 protobuf that the server sent, or null. */
    public String getProtobuf() {
        return protobuf;
    }

    @Override
    public String toXML(String enclosingNamespace) {
        // Null becomes an empty element body, and the text goes out unescaped.
        return "<x xmlns=\"" + getNamespace() + "\">" + (protobuf == null ? "" : protobuf) + "</x>";
    }

    public static class Provider extends ExtensionElementProvider<UnsubscribeBotExtension> {
        @Override
        public UnsubscribeBotExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            UnsubscribeBotExtension extension = new UnsubscribeBotExtension();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.TEXT) {
                    // Overwrites on each text event, keeping only the last chunk; with no text the
                    // value stays null.
                    extension.protobuf = parser.getText();
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                }
            }
            return extension;
        }
    }
}
