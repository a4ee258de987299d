/*
 * Builds a keep-alive get request for one VoIP session and decodes the reply. The public
 * constructor stores the session id and marks the instance as a request. getIQChildElementBuilder
 * writes the id as a Base64-encoded protobuf under req, and otherwise echoes the raw reply under
 * result. The provider makes a reply instance with the no-argument constructor, passes each text
 * event to parseResults and stops at the closing voipkeepalive tag.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Keep-alive get request for one VoIP session. Addressing comes from the IQFromTo passed to
 * AddressedIQ, not from a setTo call here.
 */
public class VoipKeepAliveIq extends AddressedIQ {

    private final String tag = "VoIPKeepAliveExtension";
    private boolean needRequest;
    private String voipSessionId;
    private String result;
    private Akeychat.VoipKeepAliveResponse response;


    public VoipKeepAliveIq(String sessionId, IQFromTo info) {
        super("voipkeepalive", "http://akey.im/protocol/xmpp/iq/voipkeepalive", info);
        this.needRequest = true;
        setType(Type.get);
        this.voipSessionId = sessionId;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        if (needRequest) {
            Akeychat.VoipKeepAliveRequest.Builder builder = Akeychat.VoipKeepAliveRequest.newBuilder();
            // A null session id makes the protobuf builder throw while the packet is being
            // serialised.
            builder.setVoipSessionId(this.voipSessionId);
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(builder.build().toByteArray()));

        } else xml.optElement("result", result);
        return xml;
    }

    public Akeychat.VoipKeepAliveResponse getmResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            result = parser.getText();
            // The raw text is kept in result before decoding, so a failed decode leaves result set
            // and response unchanged, and only a successful decode is logged.
            response = Akeychat.VoipKeepAliveResponse.parseFrom(Base64Codec.BytesCodec.decode(result));
            Log.i(tag, "we get VoipKeepAliveResponse result:" + response);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public VoipKeepAliveIq() {
        super("voipkeepalive", "http://akey.im/protocol/xmpp/iq/voipkeepalive", null);
        // Setting needRequest to false makes this instance write result instead of req when
        // serialised.
        needRequest = false;

    }

    public static class VoipKeepAliveProvider extends IQProvider {


        public VoipKeepAliveProvider() {
            super();
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            VoipKeepAliveIq iq = new VoipKeepAliveIq();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    // Each text event replaces result, so only the last text node of the reply is
                    // kept.
                    iq.parseResults(parser);

                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("voipkeepalive")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
