/*
 * Holds a clean-unread session presence extension, an element x whose text is kept verbatim as a
 * protobuf string. The provider collects text until the closing x tag, and toXML writes the same
 * text back, so parsing and then serializing round-trips the payload.
 */
package app.xmpp.iq;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class CleanUnreadExtension implements ExtensionElement {
    public static String namespace = "http://akey.im/protocol/xmpp/presence/session#cleanunread";
    public static String  elementName ="x";
    public static final String ELEMENT = elementName;
    public static final String NAME_SPACE = namespace;
    /**
     * Raw element text, not decoded here; null when the element was empty.
     */
    private String protobuf;

    /**
     * Each text event replaces the value, so when there are several text runs only the last
     * survives.
     */
    protected void parseResults(XmlPullParser parser)throws Exception
    {
        try
        {
            this.protobuf = parser.getText();
        } catch (Exception e)
        {
        }
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toXML(String enclosingNamespace) {
        StringBuilder buf = new StringBuilder();
        buf.append('<').append(getElementName());
        buf.append(" xmlns=\"").append(getNamespace()).append("\">");
        // An empty or null payload yields just the empty x element.
        if(!TextUtils.isEmpty(protobuf)){
            buf.append(protobuf);
        }
        buf.append("</").append(getElementName()).append('>');
        return buf.toString();
    }

    public String getProtobuf() {
        return protobuf;
    }

    public static class CleanUnreadExtensionProvider extends ExtensionElementProvider<CleanUnreadExtension> {

        public CleanUnreadExtensionProvider() {
            super();
        }

        @Override
        public CleanUnreadExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            CleanUnreadExtension extension = null;
            extension = new CleanUnreadExtension();
            boolean done = false;

            while (!done) {
                int nextEventType = parser.next();
                if (nextEventType == XmlPullParser.START_TAG) {

                } else if (nextEventType == XmlPullParser.TEXT) {
                    extension.parseResults(parser);
                } else if (nextEventType == XmlPullParser.END_TAG) {
                    // Ends at the first end tag named x; other end tags are passed by.
                    if (parser.getName().equals(elementName))
                        done = true;
                }
            }

            return extension;
        }
    }

}
