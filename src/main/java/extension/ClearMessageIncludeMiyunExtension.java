package extension;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The clear-all-including-cloud presence extension as its handler reads it. Its provider serves
 * the element for all three names (DeleteAllMessagePresence, IncludeCloudPresenceExtension and
 * this one), so each check of the code sees it.
 */
public class ClearMessageIncludeMiyunExtension extends IncludeCloudPresenceExtension {

    public static class Provider extends ExtensionElementProvider<ClearMessageIncludeMiyunExtension> {
        @Override
        public ClearMessageIncludeMiyunExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
                // a marker: nothing inside is kept
            }
            return new ClearMessageIncludeMiyunExtension();
        }
    }
}
