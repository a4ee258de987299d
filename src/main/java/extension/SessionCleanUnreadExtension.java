/*
 * Reuses CleanUnreadExtension's element and parsing under the name the session handler reads. The
 * Provider creates this subclass and hands the parser to the inherited parseResults to read the
 * content.
 */
package extension;

import app.xmpp.iq.CleanUnreadExtension;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * The session clean-unread presence extension (CleanUnreadExtension's element) under the name the
 * session handler reads; its provider serves both names.
 */
public class SessionCleanUnreadExtension extends CleanUnreadExtension {
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/presence/session#cleanunread";

    public static class Provider extends ExtensionElementProvider<SessionCleanUnreadExtension> {
        @Override
        public SessionCleanUnreadExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            SessionCleanUnreadExtension extension = new SessionCleanUnreadExtension();
            // parseResults is called on every TEXT event, so text that arrives in several chunks
            // means several calls. After each call the loop resumes from wherever the parser then
            // stands, and it stops only at the END_TAG at initialDepth.
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.TEXT) {
                    extension.parseResults(parser);
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                }
            }
            return extension;
        }
    }
}
