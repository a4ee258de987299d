/*
 * Sends an acknowledgement for a VoIP invite and carries the server's answer. The six-argument
 * constructor stores the peer JID, call type, session id, SIP user name and ack type, and passes
 * the IQFromTo callback to AddressedIQ. This class sets only the get type itself, not a sender or
 * recipient. Serialisation packs the stored values into a Base64 VoipInviteAckRequest. The
 * provider instead builds an instance with a null callback and isRequest false, and feeds each
 * text node under voipinviteack to parseResults.
 */
package app.xmpp.iq;

import im.utils.Log;

import codec.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class VoipInviteAckIQ extends AddressedIQ {
    private String rawResponse;
    private Akeychat.VoipInviteAckResponse response;
    private Akeychat.VoipInviteAckType ackType;
    private final String logTag = "VoIPInviteAckExtension";
    private String peerJid;
    private Akeychat.VoIPType voipType;
    private String voipSessionId;
    private String sipUsername;

    /**
     * Defaults to true; only the no-argument constructor clears it, so that instance serialises
     * rawResponse instead of a request.
     */
    private boolean isRequest = true;
    public VoipInviteAckIQ(String peerJid, Akeychat.VoIPType voIPType, String voIPSessionId, String sip, Akeychat.VoipInviteAckType voipInviteAckType, IQFromTo akeyIqCallback) {
        super("voipinviteack", "http://akey.im/protocol/xmpp/iq/voipinviteack", akeyIqCallback);
        this.peerJid = peerJid;
        this.voipType = voIPType;
        this.voipSessionId = voIPSessionId;
        this.sipUsername = sip;
        this.ackType = voipInviteAckType;
        this.setType(Type.get);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            // Generated protobuf setters reject null, so all five stored values must be non-null
            // by the time the IQ is serialised.
            Akeychat.VoipInviteAckRequest.Builder builder = Akeychat.VoipInviteAckRequest.newBuilder();
            builder.setPeerJid(peerJid);
            builder.setVoipSessionId(voipSessionId);
            builder.setType(voipType);
            builder.setSipUsername(sipUsername);
            builder.setAckType(ackType);
            Akeychat.VoipInviteAckRequest request = builder.build();
            xml.optElement("req", Base64Codec.encodeBytes(request.toByteArray()));
        } else {
            // rawResponse is null until a reply text has arrived.
            xml.optElement("result", rawResponse);
        }
        return xml;
    }

    /**
     * Null until a reply text decodes.
     */
    public Akeychat.VoipInviteAckResponse getmResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            // rawResponse keeps the text even if decoding throws. The failure is only printed, and
            // response stays null on a fresh reply.
            rawResponse = parser.getText();
            response = Akeychat.VoipInviteAckResponse.parseFrom(Base64Codec.decode(rawResponse));
            Log.i(logTag, "we get VoipInviteAckResponse result:" + response);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The callback handed to AddressedIQ is null here, and no request field is set.
     */
    public VoipInviteAckIQ() {
        super("voipinviteack", "http://akey.im/protocol/xmpp/iq/voipinviteack", null);
        isRequest = false;
    }

    public static class VoipInviteAckProvider extends IQProvider {


        public VoipInviteAckProvider() {
            super();
        }


        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {

            VoipInviteAckIQ ret = new VoipInviteAckIQ();


            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    ret.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("voipinviteack")) {
                        done = true;
                    }
                }
            }
            return ret;
        }
    }

}
