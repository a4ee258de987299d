/*
 * Builds the join-all request as a set IQ to the configured XMPP domain and parses the server's
 * reply through the nested provider. request marks outgoing instances; replies leave it false, so
 * only they write a result child when serialized. isSuccess compares that result with "success".
 */
package xmpp;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Asks the server to join the user to all of the user's rooms at once; a result reply means done.
 */
public class JoinAllMucRoomIQ extends IQ {
    private static final String ELEMENT = "mucroom";
    private static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mucroom#joinall";
    private boolean request;
    private String result;

    public JoinAllMucRoomIQ() {
        super(ELEMENT, NAMESPACE);
        request = true;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    /** Used by the provider for replies. */
    private JoinAllMucRoomIQ(boolean reply) {
        super(ELEMENT, NAMESPACE);
    }

    /** The reply's result text ("success" when the server did it). */
    public String getmResult() {
        return result;
    }

    public boolean isSuccess() {
        return "success".equals(result);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening tag even when nothing follows, so a request is an empty child
        // element.
        xml.rightAngleBracket();
        if (!request) {
            xml.optElement("result", result);
        }
        return xml;
    }

    public static class JoinAllMucRoomIQProvider extends IQProvider<JoinAllMucRoomIQ> {
        @Override
        public JoinAllMucRoomIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            JoinAllMucRoomIQ iq = new JoinAllMucRoomIQ(true);
            // Reads events until the end tag at the starting depth, taking the text of any result
            // element on the way; a reply without one leaves result null and isSuccess false.
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && "result".equals(parser.getName())) {
                    iq.result = parser.nextText();
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                }
            }
            Log.d("JoinAllMucRoomIQ", "result:" + iq.result);
            return iq;
        }
    }
}
