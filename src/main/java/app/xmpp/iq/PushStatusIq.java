/*
 * Builds the pushstatus set IQ and reads its reply. The request constructor addresses the server
 * domain and writes the chat and the new status as with and status elements. The provider fills a
 * no-argument instance from the reply's result element, and isSuccess reports whether that text is
 * exactly "success".
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Turns push notifications for one chat (user JID or group name) on ("open") or off ("close").
 */
public class PushStatusIq extends IQ {
    private static final String ELEMENT = "pushstatus";
    private static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/pushstatus";
    /**
     * True only on instances from the request constructor; replies built by the provider keep
     * false and serialize their result.
     */
    private boolean request;
    private String result;
    private String with;
    private String status;

    public PushStatusIq(String with, String status) {
        super(ELEMENT, NAMESPACE);
        this.with = with;
        this.status = status;
        request = true;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    /** Used by the provider for replies. */
    public PushStatusIq() {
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
        xml.rightAngleBracket();
        if (request) {
            // Written with element rather than optElement, unlike the reply's result.
            xml.element("with", with);
            xml.element("status", status);
        } else {
            xml.optElement("result", result);
        }
        return xml;
    }

    public static class PushStatusIqProvider extends IQProvider<PushStatusIq> {
        @Override
        public PushStatusIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            PushStatusIq iq = new PushStatusIq();
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && "result".equals(parser.getName())) {
                    // nextText reads the element's text and moves to its end tag; other elements
                    // in the reply are passed over.
                    iq.result = parser.nextText();
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                }
            }
            Log.d("PushStatusIq", "result:" + iq.result);
            return iq;
        }
    }
}
