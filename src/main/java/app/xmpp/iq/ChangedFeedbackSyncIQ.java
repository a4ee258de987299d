/*
 * Builds a get IQ that asks the server for feedback sessions changed since a timestamp, and turns
 * the server's reply back into a protobuf response. The timestamp constructor marks the stanza as
 * a request, so serialization emits a Base64 "req" element that holds the encoded request. The
 * provider builds replies with the no-argument constructor and passes each text event inside the
 * element to parseResults. parseResults Base64-decodes that text into the response that
 * getmMessageSyncResponse returns.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ChangedFeedbackSyncIQ extends AddressedIQ {

    private boolean hasRequest;
    private long lastTimeStamp;

    /**
     * Null until a reply's text has been parsed, and reset to null when decoding fails.
     */
    Akeychat.ChangedFeedbackSessionResponse response;

    private String responseText;
    private final String logTag = "ChangedFeedbackSyncIQ";

    public ChangedFeedbackSyncIQ(long lastTimeStamp) {
        super("changed_feedback_session", "http://akey.im/protocol/xmpp/iq/changed_feedback_session", UserManager.getIQFromTo());
        this.setType(Type.get);
        hasRequest = true;
        this.lastTimeStamp=lastTimeStamp;
    }


    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
        // Closes the opening tag before any child is added; a reply instance has no request and
        // adds nothing more, so its element stays empty.
        builder.append(">");
        if (hasRequest) {
            Akeychat.ChangedFeedbackSessionRequest.Builder changedMessageSyncRequestBuilder = Akeychat.ChangedFeedbackSessionRequest.newBuilder();
            changedMessageSyncRequestBuilder.setLastTimeStamp(lastTimeStamp);
            Log.debug(logTag, "changedMessageSyncRequestBuilder " + changedMessageSyncRequestBuilder.build());
            // The protobuf bytes are Base64-encoded so binary data can travel as XML text.
            builder.optElement("req", Base64Codec.BytesCodec.encodeBytes(changedMessageSyncRequestBuilder.build().toByteArray()));
        }
        return builder;
    }

    public Akeychat.ChangedFeedbackSessionResponse getmMessageSyncResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            responseText = parser.getText();
            // If the text is not valid Base64 or not a valid message, the catch below discards any
            // earlier result.
            response = Akeychat.ChangedFeedbackSessionResponse.parseFrom(Base64Codec.BytesCodec.decode(responseText));
            Log.debug(logTag, "changed_feedback_session:" + response);
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
    }

    public static class ChangedFeedbackSyncIQProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            ChangedFeedbackSyncIQ result = new ChangedFeedbackSyncIQ();
            boolean done = false;
            // Each text event is parsed in turn, so when there are several, the last one decides
            // the response.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    result.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("changed_feedback_session")) {
                    done = true;
                    break;
                }
            }
            return result;
        }

    }

    public ChangedFeedbackSyncIQ() {
        super("changed_feedback_session", "http://akey.im/protocol/xmpp/iq/changed_feedback_session", null);
    }

}
