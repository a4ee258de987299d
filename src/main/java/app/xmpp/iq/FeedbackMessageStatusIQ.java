/*
 * Asks the server for the status of messages in one chat session, bounded by a first and last
 * sequence number, and decodes the reply. The three-argument constructor trims both sequence
 * numbers through LongUtils.cut32Protobuf, addresses a get IQ to the server domain, and logs the
 * requested range. getIQChildElementBuilder packs the session ID and trimmed range into a
 * Base64-encoded protobuf. The nested provider parses the answer by feeding text nodes to
 * parseResults until the feedback_message_status end tag, and getmResponse then returns the
 * decoded ChatSessionMessageStatusGetResponse.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.LongUtils;

/**
 * chatsession message pull feedback message iq
 * just provide session get and response feedback-messages object
 */
public class FeedbackMessageStatusIQ extends IQ {
    private boolean isRequest;
    private Akeychat.ChatSessionMessageStatusGetResponse response;
    private String resultText;
    private String sessionId;
    private long firstSeqNo;
    private long lastSeqNo;

    public FeedbackMessageStatusIQ(String sessionId,long firstSeqNo,long lastSeqNo) {
        super("feedback_message_status", "http://akey.im/protocol/xmpp/iq/feedback_message_status");
        isRequest = true;
        this.sessionId = sessionId;
        // Both bounds are stored after LongUtils.cut32Protobuf, so the request carries the
        // adjusted values.
        this.firstSeqNo = LongUtils.cut32Protobuf(firstSeqNo);
        this.lastSeqNo = LongUtils.cut32Protobuf(lastSeqNo);
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // The log uses the constructor parameters, which shadow the fields, so it shows the
        // untrimmed numbers. For session "s1" and range 5 to 9 it prints "s1|{5,9}".
        Log.d("PullFeedbackSessionMessageStatus","PullSessionMessageStatus Rang:"+String.format("%s|{%d,%d}",sessionId,firstSeqNo,lastSeqNo));
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.ChatSessionMessageStatusGetRequest.Builder req = Akeychat.ChatSessionMessageStatusGetRequest.newBuilder();
            req.setSessionId(sessionId);
            req.setFirstMessageSeqNo(firstSeqNo);
            req.setLastMessageSeqNo(lastSeqNo);
            // The protobuf bytes are Base64-encoded so they can sit as text inside the req
            // element.
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(req.build().toByteArray()));
        } else {
            xml.optElement("result", resultText);
        }
        return xml;
    }

    public Akeychat.ChatSessionMessageStatusGetResponse getmResponse() {
        return response;
    }

    /**
     * Every text event replaces resultText and response. A decode failure is printed only, so
     * response may stay null.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            response = Akeychat.ChatSessionMessageStatusGetResponse.parseFrom(Base64Codec.BytesCodec.decode(resultText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by the provider; leaves isRequest false and the request fields empty.
     */
    public FeedbackMessageStatusIQ() {
        super("feedback_message_status", "http://akey.im/protocol/xmpp/iq/feedback_message_status");
    }

    public static class FeedbackMessageStatusProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            // Parsing ends only at a feedback_message_status end tag, so every text node inside
            // the element is decoded along the way.
            FeedbackMessageStatusIQ iq = new FeedbackMessageStatusIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("feedback_message_status")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
