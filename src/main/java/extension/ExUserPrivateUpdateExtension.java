/*
 * Models the user-private-update x element. Its Provider reads the element from incoming XML and
 * keeps any text it holds, getProtobuf returns that text, and toXML writes the element back in
 * this namespace with the same text.
 */
package extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Presence x marking an update of the user's private settings (the data rides in the presence properties).
 */
public class ExUserPrivateUpdateExtension implements ExtensionElement {
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/presence/userprivateupdate";
    /**
     * Stays null when the element has no text, as with a pure marker; only the Provider sets it.
     */
    private String protobuf;

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "http://akey.im/protocol/xmpp/presence/userprivateupdate";
    }

    /** The element's text: the Base64 protobuf that the server sent, or null. */
    public String getProtobuf() {
        return protobuf;
    }

    @Override
    public String toXML(String enclosingNamespace) {
        // Writes an empty body for a null protobuf, so the string null never appears in the
        // output.
        return "<x xmlns=\"" + getNamespace() + "\">" + (protobuf == null ? "" : protobuf) + "</x>";
    }

    public static class Provider extends ExtensionElementProvider<ExUserPrivateUpdateExtension> {
        @Override
        public ExUserPrivateUpdateExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            ExUserPrivateUpdateExtension extension = new ExUserPrivateUpdateExtension();
            // Loops until the END_TAG at the depth where parsing began; closing tags of nested
            // children are deeper and are skipped. A later TEXT event overwrites an earlier one,
            // so only the last chunk survives.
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
