/*
 * Models the <x> presence extension in the clean-all-messages namespace, whose text body is kept
 * as an opaque protobuf string. The nested provider reads parser events until the closing x tag
 * and stores the text through parseContent. toXML writes the same element back with that text
 * inside it.
 */
package app.xmpp.iq;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class CleanAllMessageExtension implements ExtensionElement {


    public static String elementName = "x";
    public static String namespace = "http://akey.im/protocol/xmpp/presence/cleanmessage#cleanallmessageforuser";
    /**
     * These constants are copied once when the class loads. Reassigning the non-final elementName
     * or namespace later changes getElementName and getNamespace but not these constants.
     */
    public static final String ELEMENT = elementName;
    public static final String NAME_SPACE = namespace;
    private String protobuf;


    protected void parseContent(XmlPullParser parser) throws Exception {
        try {
            // Any exception here is dropped, which leaves protobuf unchanged.
            this.protobuf = parser.getText();
        } catch (Exception ex) {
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

    public String getProtobuf() {
        return protobuf;
    }

    @Override
    public String toXML(String enclosingNamespace) {
        StringBuilder buf = new StringBuilder();
        buf.append("<");
        buf.append(getElementName());
        buf.append(" xmlns=\"");
        buf.append(getNamespace());
        buf.append("\">");
        // Null or empty text produces an empty <x xmlns="..."></x>.
        if (!TextUtils.isEmpty(protobuf))
            buf.append(protobuf);
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }

    public static class CleanAllMessageExtensionProvider extends ExtensionElementProvider<CleanAllMessageExtension> {

        @Override
        public CleanAllMessageExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            CleanAllMessageExtension extension = new CleanAllMessageExtension();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    extension.parseContent(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Compares against the current value of elementName, not against ELEMENT.
                    if (parser.getName().equals(CleanAllMessageExtension.elementName)) {
                        done = true;
                    }
                }
            }
            return extension;
        }
    }

}
