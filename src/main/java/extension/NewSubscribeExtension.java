/*
 * Models the new-subscribe presence x element. Its Provider reads the element's text, getProtobuf
 * returns that text to the caller that decodes it, and toXML writes the element back in the same
 * namespace with the same text.
 */
package extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Presence x marking a friend subscription in the new form (a SubscribedMessage protobuf).
 */
public class NewSubscribeExtension implements ExtensionElement {
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/presence/newsubscribe";
    /**
     * Protected, so a subclass or another class in this package can set it; null until the
     * Provider reads text.
     */
    protected String protobuf;

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "http://akey.im/protocol/xmpp/presence/newsubscribe";
    }

    /** The element's text: the Base64 protobuf that the server sent, or null. */
    public String getProtobuf() {
        return protobuf;
    }

    @Override
    public String toXML(String enclosingNamespace) {
        // A null protobuf is written as an empty body.
        return "<x xmlns=\"" + getNamespace() + "\">" + (protobuf == null ? "" : protobuf) + "</x>";
    }

    public static class Provider extends ExtensionElementProvider<NewSubscribeExtension> {
        @Override
        public NewSubscribeExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            NewSubscribeExtension extension = new NewSubscribeExtension();
            // Loops until the END_TAG at initialDepth closes the element; each TEXT event
            // overwrites protobuf, so only the last chunk of text is kept.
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
