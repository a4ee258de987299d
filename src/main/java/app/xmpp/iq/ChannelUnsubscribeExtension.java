/*
 * Carries a channel-unsubscribe notice as an extension element x whose text is a Base64 protobuf
 * ChannelUnSubscribePrecense. The nested provider walks the parser to the closing x tag and
 * decodes each text run into the extension's message field, which getSubscribedMessage then
 * exposes. A decoding failure leaves that field null rather than failing the stanza.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

public class ChannelUnsubscribeExtension implements ExtensionElement {

    /**
     * Set only by the provider; null when no text arrived or decoding failed.
     */
    private Akeychat.ChannelUnSubscribePrecense subscribedMessage;

    /**
     * These statics are mutable and shared by all instances; ELEMENT and NAME_SPACE copy their
     * values at class load, so later assignments here would not change those constants.
     */
    public static String namespace = "http://akey.im/protocol/xmpp/iq/unsubscribechannel";
    public static String  elementName ="x";
    public static final String ELEMENT = elementName;
    public static final String NAME_SPACE = namespace;
    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    public Akeychat.ChannelUnSubscribePrecense getSubscribedMessage() {
        return subscribedMessage;
    }

    /**
     * Writes the decoded message's toString text, or the object's default toString when nothing
     * was decoded, rather than the Base64 payload that was received.
     */
    @Override
    public String toXML(String enclosingNamespace) {
        StringBuilder buf = new StringBuilder();
        buf.append('<').append(getElementName());
        buf.append(" xmlns=\"").append(getNamespace()).append("\">");
        if(subscribedMessage!=null){
            buf.append("type:"+subscribedMessage.toString());
        }else
        {
            buf.append("packet hash:"+this);
        }
        buf.append("</").append(getElementName()).append('>');
        return buf.toString();
    }

    public static class  ChannelUnsubscribeExtensionProvider extends ExtensionElementProvider<ChannelUnsubscribeExtension> {

        /**
         * Returns null instead of throwing when Base64 or protobuf decoding fails, so one bad
         * payload yields an extension with no message.
         */
        private Akeychat.ChannelUnSubscribePrecense decodeSubscribedMessage(String protobufBase64) throws Exception {
            Akeychat.ChannelUnSubscribePrecense decodeResult = null;
            try{
                decodeResult = Akeychat.ChannelUnSubscribePrecense.parseFrom(Base64Codec.BytesCodec.decode(protobufBase64));
            }catch (Exception e){
                e.printStackTrace();
                Log.w("UnfollowChannelPresence","parse result excp");
            }
            return decodeResult;
        }

        @Override
        public ChannelUnsubscribeExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            ChannelUnsubscribeExtension extension = new ChannelUnsubscribeExtension();
            boolean done = false;
            while(!done)
            {
                try{
                    // getName is null on TEXT events, which is why the name is compared only on
                    // END_TAG.
                    int event = parser.next();
                    String elemName = parser.getName();
                    if(event==XmlPullParser.TEXT){
                        extension.subscribedMessage = decodeSubscribedMessage(parser.getText());
                    }else if(XmlPullParser.END_TAG==event&&elemName.equals(elementName)){
                        done = true;
                    }
                }catch (Exception e){
                    Log.w("UnfollowChannelPresence","parse excp");
                    e.printStackTrace();
                    break;
                }

            }
            return extension;
        }
    }

}
