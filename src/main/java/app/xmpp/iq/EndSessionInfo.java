/*
 * Carries a plain text payload as an "endsessioninfo" extension in the jabber:client namespace,
 * both when reading it from a stanza and when writing it back out. The provider stores the
 * element's text through parseContent, and toXML rebuilds the element from that text.
 */
package app.xmpp.iq;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class EndSessionInfo implements ExtensionElement {

    public  static String elementName = "endsessioninfo";
    public  static String namespace = "jabber:client";
    public  static String httpBindNamespace = "http://jabber.org/protocol/httpbind";
    String content;


    /*
     * Stores the text content of the element.
     */
    protected void parseContent(XmlPullParser parser) throws Exception {
        try {
            // Any exception here is swallowed, so content keeps its previous value.
            content = parser.getText();
        } catch (Exception e) {
        }
    }

    public String getElementName() {
        return this.elementName;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getmContent() {
        return content;
    }

    public CharSequence toXML(String enclosingNamespace) {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName());
        buf.append(" xmlns=\"").append(getNamespace());
        buf.append("\">");
        // Null or empty content gives an element with no text. Otherwise the text is HTML-encoded,
        // so characters such as < and & cannot break the XML.
        if (!TextUtils.isEmpty(content)) {
            buf.append(TextUtils.htmlEncode(content));
        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }




    public static class EndSessionInfoProvider extends ExtensionElementProvider<EndSessionInfo> {
        @Override
        public EndSessionInfo parse(XmlPullParser parser, int depth) throws Exception {
            EndSessionInfo utSecret = new EndSessionInfo();
            boolean done = false;
            // Stops at the closing endsessioninfo tag; when there are several text events, only
            // the last is kept.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    utSecret.parseContent(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(EndSessionInfo.elementName)) {
                    done = true;
                }
            }
            return utSecret;
        }
    }

}
