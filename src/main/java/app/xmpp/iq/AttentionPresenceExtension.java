/*
 * Carries a presence extension whose element text is a Base64-encoded protobuf message, and
 * supplies the provider that reads it. The provider steps through parser events until the closing
 * x tag and hands each text event to parsePresence. It stores each decoded message on a fresh
 * extension, so a later text event replaces an earlier one. toXML writes the message's readable
 * string form between the element tags, or the object's identity string when nothing was decoded.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class AttentionPresenceExtension implements ExtensionElement {
    /**
     * Returns null until the provider stores a decoded message, and also after a text event that
     * failed to decode.
     */
    public Akeychat.AttentionMessageManagementPresence getPresenceProtoData() {
        return presenceProtoData;
    }

    public static class AttentionPresenceProvider extends ExtensionElementProvider<AttentionPresenceExtension> {
        @Override
        public AttentionPresenceExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            AttentionPresenceExtension result = new AttentionPresenceExtension();
            boolean done = false;
            while (!done) {
                // Any exception while stepping the parser only logs and breaks the loop, so a
                // partly filled extension is still returned instead of an error reaching the
                // caller.
                try {
                    int eventType = parser.next();
                    String elementName = parser.getName();
                    if (eventType == XmlPullParser.TEXT) {
                        String resultText = parser.getText();
                        // parsePresence turns a decode failure into null, so parsing goes on to
                        // the closing tag, but the null replaces any message decoded from an
                        // earlier text event.
                        result.presenceProtoData = parsePresence(resultText);
                    } else if (eventType == XmlPullParser.END_TAG && elementName.equals("x")) {
                        // The loop stops at the first end tag named x, so an x element nested
                        // inside would end parsing early.
                        done = true;
                    }

                } catch (Exception e) {
                    Log.w("AttentionModifyPresence", "parse excp");
                    e.printStackTrace();
                    break;
                }
            }
            return result;
        }

        // The element text is a Base64-encoded protobuf message; returns null if it cannot be decoded.
        private Akeychat.AttentionMessageManagementPresence parsePresence(String resultText) throws Exception {
            try {
                return Akeychat.AttentionMessageManagementPresence.parseFrom(Base64Codec.BytesCodec.decode(resultText));
            } catch (Exception e) {
                e.printStackTrace();
                Log.w("AttentionModifyPresence", "parse result excp");
            }
            return null;
        }

    }

    /**
     * ELEMENT_NAME and NAMESPACE are not final, while ELEMENT and NAME_SPACE copy their values
     * once at class initialisation, so reassigning the first pair later leaves the second pair
     * unchanged.
     */
    public static String ELEMENT_NAME = "x";
    public static String NAMESPACE = "http://akey.im/protocol/xmpp/presence/attentionmessagemanagement";
    public static final String ELEMENT = ELEMENT_NAME;
    public static final String NAME_SPACE = NAMESPACE;
    private Akeychat.AttentionMessageManagementPresence presenceProtoData;

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML(String enclosingNamespace) {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
        if (presenceProtoData != null) {
            sb.append("type:" + presenceProtoData.toString());
        } else {
            sb.append("packet hash:" + this);
        }

        sb.append("</").append(getElementName()).append(">");
        return sb.toString();
    }
}
