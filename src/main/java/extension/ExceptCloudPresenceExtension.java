/*
 * Models the clear-all-but-cloud presence x element. The Provider turns incoming XML into an
 * instance holding the element's text, getProtobuf exposes that text, and toXML rebuilds the
 * element from it. ClearMessageExceptCloudExtension extends this class and fills the same field
 * from its own provider.
 */
package extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Presence x telling the other devices that all messages but the cloud ones were cleared.
 */
public class ExceptCloudPresenceExtension implements ExtensionElement {
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/presence/cleanmessage#cleanallmessageexceptcloud";
    /**
     * Protected rather than private, so the provider in ClearMessageExceptCloudExtension can set
     * it directly; it stays null until a text event is read.
     */
    protected String protobuf;

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "http://akey.im/protocol/xmpp/presence/cleanmessage#cleanallmessageexceptcloud";
    }

    /** The element's text: the Base64 protobuf that the server sent, or null. */
    public String getProtobuf() {
        return protobuf;
    }

    @Override
    public String toXML(String enclosingNamespace) {
        // A null protobuf becomes an empty body.
        return "<x xmlns=\"" + getNamespace() + "\">" + (protobuf == null ? "" : protobuf) + "</x>";
    }

    public static class Provider extends ExtensionElementProvider<ExceptCloudPresenceExtension> {
        @Override
        public ExceptCloudPresenceExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            ExceptCloudPresenceExtension extension = new ExceptCloudPresenceExtension();
            // Ends at the END_TAG at initialDepth, the element's own close; each TEXT event
            // replaces the earlier value.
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
