/*
 * Models the clear-presence x element in its own namespace. The Provider builds an instance from
 * incoming XML by keeping the element's text, getProtobuf hands that text to callers, and toXML
 * writes it back between x tags.
 */
package extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Presence x asking to clear the stored presences.
 */
public class ClearPresenceExtension implements ExtensionElement {
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/presence/clearpresence";
    /**
     * Null until the Provider reads a text event; nothing else in this class sets it, so an
     * instance made with new is serialized with an empty body.
     */
    private String protobuf;

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "http://akey.im/protocol/xmpp/presence/clearpresence";
    }

    /** The element's text: the Base64 protobuf that the server sent, or null. */
    public String getProtobuf() {
        return protobuf;
    }

    @Override
    public String toXML(String enclosingNamespace) {
        // A null protobuf is written as an empty body rather than as the word null.
        return "<x xmlns=\"" + getNamespace() + "\">" + (protobuf == null ? "" : protobuf) + "</x>";
    }

    public static class Provider extends ExtensionElementProvider<ClearPresenceExtension> {
        @Override
        public ClearPresenceExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            ClearPresenceExtension extension = new ClearPresenceExtension();
            // Stops only at the END_TAG whose depth equals initialDepth, the element's own closing
            // tag, so end tags of deeper children do not end the loop. Each TEXT event replaces
            // the earlier value, so only the last chunk of text is kept.
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.TEXT) {
                    extension.protobuf = parser.getText();
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                }
            }
            return extension;
        }
    }
}
