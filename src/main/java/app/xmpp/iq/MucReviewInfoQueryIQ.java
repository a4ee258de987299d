/*
 * Builds and reads the mucreview query IQ. The two-argument constructor makes an outgoing get, and
 * its child carries a Base64 protobuf request naming the room and the review id. The nested
 * provider fills a no-argument instance from a reply by passing each text node to parseResults.
 * parseResults keeps the raw text and decodes it into the response that getmResponse returns.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import codec.Base64Codec;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Queries one review (mucReviewId) of a room; the reply holds its MucReviewInfo.
 */
public class MucReviewInfoQueryIQ extends IQ {
    private static final String ELEMENT = "mucreview";
    private static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mucreview#query";
    /**
     * True only for instances made by the request constructor; it picks which branch
     * getIQChildElementBuilder writes.
     */
    private boolean request;
    private String roomName;
    private long reviewId;
    /**
     * Null until a reply's text is decoded and parsed; it stays null for outgoing requests.
     */
    private Akeychat.MucReviewInfoQueryResponse response;
    private String result;

    /** Outgoing request, a get to the server domain. */
    public MucReviewInfoQueryIQ(String roomName, long reviewId) {
        super(ELEMENT, NAMESPACE);
        this.roomName = roomName;
        this.reviewId = reviewId;
        request = true;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    /** Used by the provider for replies. */
    public MucReviewInfoQueryIQ() {
        super(ELEMENT, NAMESPACE);
    }

    public Akeychat.MucReviewInfoQueryResponse getmResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child's opening tag before any inner element is appended.
        xml.append(">");
        if (request) {
            Akeychat.MucReviewInfoQueryRequest.Builder builder = Akeychat.MucReviewInfoQueryRequest.newBuilder();
            builder.setMucroomname(roomName);
            builder.setMucReviewId(reviewId);
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else {
            // optElement writes nothing when result is null, so a reply whose result was never set
            // serializes with an empty child.
            xml.optElement("result", result);
        }
        return xml;
    }

    protected void parseResults(XmlPullParser parser) {
        try {
            // Each text event replaces result, but response changes only when both decoding and
            // parsing succeed, because the assignment comes after them; on failure the earlier
            // response is kept and only a warning is logged.
            result = parser.getText();
            response = Akeychat.MucReviewInfoQueryResponse.parseFrom(Base64Codec.decode(result));
        } catch (Exception e) {
            Log.w("MucReviewInfoQueryIQ", "bad reply:" + e.getMessage());
        }
    }

    public static class MucReviewInfoQueryIQProvider extends IQProvider<MucReviewInfoQueryIQ> {
        @Override
        public MucReviewInfoQueryIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucReviewInfoQueryIQ iq = new MucReviewInfoQueryIQ();
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                }
            }
            return iq;
        }
    }
}
