/*
 * Builds the mucroom subscribe IQ and reads its reply. The request constructor makes a set to the
 * server domain, and its child holds the room id and an optional note. The nested provider fills a
 * no-argument instance with the text of the reply's result element, which isSuccess compares
 * against "success".
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Asks to join the room with the given id (akeyid), with a note for its admins.
 */
public class MucRoomSubscribeIq extends IQ {
    private static final String ELEMENT = "mucroom";
    private static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mucroom#subscribe";
    private boolean request;
    private String result;
    private String akeyId;
    private String remark;

    public MucRoomSubscribeIq(String akeyId, String remark) {
        super(ELEMENT, NAMESPACE);
        this.akeyId = akeyId;
        this.remark = remark;
        request = true;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    /** Used by the provider for replies. */
    public MucRoomSubscribeIq() {
        super(ELEMENT, NAMESPACE);
    }

    /** The reply's result text ("success" when the server did it). */
    public String getmResult() {
        return result;
    }

    public boolean isSuccess() {
        // Exact, case-sensitive match; a reply without a result element leaves result null, which
        // gives false.
        return "success".equals(result);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (request) {
            xml.element("akeyid", akeyId);
            // optElement leaves remark out when it is null, while akeyid is always written.
            xml.optElement("remark", remark);
        } else {
            xml.optElement("result", result);
        }
        return xml;
    }

    public static class MucRoomSubscribeIqProvider extends IQProvider<MucRoomSubscribeIq> {
        @Override
        public MucRoomSubscribeIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucRoomSubscribeIq iq = new MucRoomSubscribeIq();
            while (true) {
                int eventType = parser.next();
                // Other child elements are skipped; if several result elements arrive, the last
                // one's text wins.
                if (eventType == XmlPullParser.START_TAG && "result".equals(parser.getName())) {
                    iq.result = parser.nextText();
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                }
            }
            Log.d("MucRoomSubscribeIq", "result:" + iq.result);
            return iq;
        }
    }
}
