/*
 * Submits a group member's review result and decodes the server's MucReviewResponse. The
 * five-argument constructor stores the room, reviewer, review ID, feedback and optional item list,
 * and makes this a set IQ to the server domain. getIQChildElementBuilder nests reviewer, feedback
 * and items in a UserMucReviewResult inside the MucReviewRequest, then Base64-encodes it into a
 * req element. The nested provider feeds reply text to parseResults until the mucreview end tag.
 * Callers then read the decoded protobuf or the raw Base64 text.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import com.asim.protobuf.Akeychat;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import ak.im.sdk.manager.AppConfigManager;

public class MucReviewIQ extends IQ {
    private boolean isRequest;
    private String resultText;
    private String roomName;
    private String reviewer;
    private long reviewId;
    private String feedback;
    private Akeychat.MucReviewResponse response;
    /**
     * Package-private, unlike the other fields; it may be null, in which case the result carries
     * no items.
     */
    List<Akeychat.MucReviewItem> reviewItems;

    public MucReviewIQ(String roomName, String reviewer, long reviewId, String feedback,List<Akeychat.MucReviewItem> reviewItems) {
        super("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#review");
        this.roomName = roomName;
        this.reviewer = reviewer;
        this.reviewId = reviewId;
        this.feedback = feedback;
        this.isRequest = true;
        this.reviewItems = reviewItems;
        // Unlike the query IQs in this package, this one is sent as a set.
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.MucReviewRequest.Builder req = Akeychat.MucReviewRequest.newBuilder();
            req.setMucroomname(roomName);
            req.setMucReviewId(reviewId);
            // Reviewer, feedback and items travel in this nested result; the room and review ID
            // sit on the outer request.
            Akeychat.UserMucReviewResult.Builder result = Akeychat.UserMucReviewResult.newBuilder();
            result.setReviewer(reviewer);
            result.setFeedback(feedback);
            if(reviewItems != null) {
                result.addAllMucReviewItemList(reviewItems);
            }
            req.setMyReviewedResult(result.build());
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(req.build().toByteArray()));
        } else {
            xml.optElement("result", resultText);
        }
        return xml;
    }

    public Akeychat.MucReviewResponse getmResponse() {
        return response;
    }

    /**
     * Returns the raw Base64 text of the last text node, even when decoding it failed.
     */
    public String getmResult(){
        return resultText;
    }

    /**
     * Each text event overwrites both fields. A failed decode is printed only, so getmResponse may
     * be null while getmResult still holds the text.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            response = Akeychat.MucReviewResponse.parseFrom(Base64Codec.BytesCodec.decode(resultText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class MucReviewProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            // Built with the no-argument constructor, so isRequest is false and a parsed reply
            // serialises as a result echo.
            MucReviewIQ iq = new MucReviewIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("mucreview")) {
                    done = true;
                }
            }
            return iq;
        }
    }

    public MucReviewIQ() {
        super("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#review");
    }
}
