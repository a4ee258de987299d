package packet;

import codec.Base64Codec;
import extension.NewSubscribeExtension;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The new-form subscription presence extension as the subscription handler reads it: the Base64
 * SubscribedMessage, decoded. The same element as NewSubscribeExtension, which the filter checks.
 */
public class SubscribeExtension extends NewSubscribeExtension {
    public static final String ELEMENT_NAME = "x";
    public static final String NAMESPACE = NewSubscribeExtension.NAMESPACE;

    private Akeychat.SubscribedMessage subscribedMessage;

    /** Null when the text was missing or did not decode. */
    public Akeychat.SubscribedMessage getSubscribedMessage() {
        return subscribedMessage;
    }

    public static class Provider extends ExtensionElementProvider<SubscribeExtension> {
        @Override
        public SubscribeExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            SubscribeExtension extension = new SubscribeExtension();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.TEXT) {
                    extension.protobuf = parser.getText();
                    try {
                        extension.subscribedMessage = Akeychat.SubscribedMessage.parseFrom(Base64Codec.decode(extension.protobuf));
                    } catch (Exception e) {
                        Log.w("SubscribeExtension", "bad subscribed message:" + e.getMessage());
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                }
            }
            return extension;
        }
    }
}
