/*
 * Parses the clear-all-but-cloud presence element into this subclass, so its handler gets its own
 * type while the parent's element name, namespace, getProtobuf and toXML still apply.
 */
package extension;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The clear-all-but-cloud presence extension as its handler reads it; the same element as
 * ExceptCloudPresenceExtension, which its filter checks.
 */
public class ClearMessageExceptCloudExtension extends ExceptCloudPresenceExtension {

    public static class Provider extends ExtensionElementProvider<ClearMessageExceptCloudExtension> {
        @Override
        public ClearMessageExceptCloudExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            ClearMessageExceptCloudExtension extension = new ClearMessageExceptCloudExtension();
            // Reads events until the END_TAG at initialDepth, which closes the element itself.
            // Each TEXT event overwrites protobuf, so if the text arrives in several chunks only
            // the last one is kept. An empty element leaves protobuf null.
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
