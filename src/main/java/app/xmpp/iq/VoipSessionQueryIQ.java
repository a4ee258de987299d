/*
 * Builds a get IQ whose req element holds a BytesCodec-encoded VoipSessionQueryRequest carrying
 * the session id. The reply text of voipsessionquery is kept raw and also decoded into a
 * VoipSessionQueryResponse. Outgoing instances receive their addressing as an IQFromTo. The
 * provider's blank instance passes null to AddressedIQ.
 */
package app.xmpp.iq;

import im.utils.Log;
import codec.BytesCodec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Queries a VoIP session by id. It passes the IQFromTo on to AddressedIQ and sets no sender or
 * recipient itself.
 */
public class VoipSessionQueryIQ extends AddressedIQ {
    private final String logTag = "VoIPSessionQueryExtension";
    /**
     * True only for the two-argument constructor; it switches between writing req and echoing
     * result.
     */
    private boolean isRequest;
    private String sessionId;
    private String resultText;

    private Akeychat.VoipSessionQueryResponse response;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the half-open voipsessionquery start tag so the nested element sits inside it.
        xml.append(">");
        if (isRequest) {
            Akeychat.VoipSessionQueryRequest.Builder builder = Akeychat.VoipSessionQueryRequest.newBuilder();
            builder.setVoipSessionId(sessionId);
            xml.optElement("req", BytesCodec.encodeBytes(builder.build().toByteArray()));
        } else xml.optElement("result", resultText);
        return xml;
    }

    /**
     * The IQFromTo goes to AddressedIQ unchanged; only the type and session id are set here.
     */
    public VoipSessionQueryIQ(String sId,IQFromTo ai) {
        super("voipsessionquery", "http://akey.im/protocol/xmpp/iq/voipsessionquery",ai);
        isRequest = true;
        sessionId = sId;
        setType(Type.get);
    }

    public Akeychat.VoipSessionQueryResponse getmResponse() {
        return response;
    }

    /**
     * resultText is set before decoding, so it survives a decode failure, which only prints a
     * stack trace.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            response = Akeychat.VoipSessionQueryResponse.parseFrom(BytesCodec.decode(resultText));
            Log.i(logTag, "we get VoipSessionQueryResponse result:" + response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes a null IQFromTo and leaves the type unset; only the provider builds replies this way.
     */
    public VoipSessionQueryIQ() {
        super("voipsessionquery", "http://akey.im/protocol/xmpp/iq/voipsessionquery",null);
        isRequest = false;
    }

    public static class VoipSessionQueryProvider extends IQProvider {
        public VoipSessionQueryProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            VoipSessionQueryIQ iq = new VoipSessionQueryIQ();
            boolean done = false;
            // The last text node before the closing voipsessionquery tag decides resultText and
            // response.
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("voipsessionquery")) {
                    done = true;
                }
            }

            return iq;
        }
    }
}
