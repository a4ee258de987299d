/*
 * Ends a VoIP session. The request is a get IQ, addressed through the IQFromTo callback passed to
 * AddressedIQ, whose req element holds a VoipEndRequest protobuf with the session id. The provider
 * builds an instance with a null callback, then decodes each text node into a VoipEndResponse
 * until the closing voipend tag.
 */
package app.xmpp.iq;

import im.utils.Log;

import com.asim.protobuf.Akeychat;

import codec.BytesCodec;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class VoipEndIQ extends AddressedIQ {
    private final String logTag = "VoIPEndExtension";
    /**
     * Only the session constructor sets this to true; parsed replies serialize the stored raw
     * result text instead.
     */
    private boolean isRequest =false;
    private Akeychat.VoipEndResponse response;
    private String resultText;
    private String voipSessionId;

    public VoipEndIQ(String  voipSessionId, IQFromTo callback){
        super("voipend", "http://akey.im/protocol/xmpp/iq/voipend",callback);
        isRequest = true;
        this.setType(IQ.Type.get);
        this.voipSessionId = voipSessionId;
    }

    /**
     * This method is used to return the string that will be added to the
     * generated result tag.
     *
     */
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        //第二部分是body部分
        //具体该Extension的格式
        if (isRequest) {
            Akeychat.VoipEndRequest.Builder builder = Akeychat.VoipEndRequest.newBuilder();
            // voipSessionId must be non-null, because the protobuf string setter throws on null.
            builder.setVoipSessionId(this.voipSessionId);
            xml.optElement("req", BytesCodec.encodeBytes(builder.build().toByteArray()));
        }else {
            xml.optElement("result", resultText);
        }
        return xml;
    }

    public static class VoipEndProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser xmlPullParser, int initialDepth) throws Exception {
            VoipEndIQ iq = new VoipEndIQ();
            boolean done = false;
            while (!done) {
                int eventType = xmlPullParser.next();
                // Each text node replaces the previous response, so only the last one is kept.
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(xmlPullParser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (xmlPullParser.getName().equals("voipend")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

    /**
     * Null until a reply text node has been decoded successfully.
     */
    public Akeychat.VoipEndResponse getmResponse(){
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            // The raw text is kept before decoding. A failure prints the stack trace and skips the
            // log line, leaving response null.
            response = Akeychat.VoipEndResponse.parseFrom(BytesCodec.decode(resultText = parser.getText()));
            Log.i(logTag, "we get VoipEndResponse result:" + response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public VoipEndIQ() {
        // Passes null for the callback; this instance only holds a parsed reply.
        super("voipend", "http://akey.im/protocol/xmpp/iq/voipend",null);
        this.isRequest = false;
    }
}
