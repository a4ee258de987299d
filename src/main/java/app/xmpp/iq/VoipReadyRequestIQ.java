/*
 * Sends a VoIP ready request naming a peer JID, session id and VoIPType as a get IQ to the server
 * domain. The sender JID is derived from the configured username. The request is a
 * BytesCodec-encoded VoipReadyRequest under req. On replies the provider stores only the raw text
 * of voipreadyrequest, with no protobuf decoding.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;
import im.utils.StringUtils;
import codec.BytesCodec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class VoipReadyRequestIQ extends IQ {
    private final String logTag = "VoIPReadyRequestExtension";
    private String peerJid;
    private String voipSessionId;
    /**
     * Set by the request constructor; the provider's instance leaves it false and echoes
     * resultText instead.
     */
    private boolean isRequest;
    private Akeychat.VoIPType voipType;

    private String resultText;

    public VoipReadyRequestIQ(String peerJid, Akeychat.VoIPType voipType, String vid) {
        super("voipreadyrequest", "http://akey.im/protocol/xmpp/iq/voipreadyrequest");
        isRequest = true;
        this.peerJid = peerJid;
        voipSessionId = vid;
        this.voipType = voipType;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // StringUtils.getJidByName turns the configured username into the sender JID.
        setFrom(StringUtils.getJidByName(AppConfigManager.getInstance().getUsername()));
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the half-open voipreadyrequest start tag before the nested element.
        xml.append(">");
        if (isRequest) {
            Akeychat.VoipReadyRequest.Builder builder = Akeychat.VoipReadyRequest.newBuilder();
            builder.setPeerJid(peerJid);
            builder.setVoipSessionId(voipSessionId);
            builder.setType(voipType);
            xml.optElement("req", BytesCodec.encodeBytes(builder.build().toByteArray()));
        } else xml.optElement("result", resultText);
        return xml;
    }


    /**
     * Stores and logs the raw reply text; nothing here decodes it into a protobuf message.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            Log.i(logTag, "we get voip invite request result:" + resultText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Provider form: type and addresses stay unset and isRequest is false.
     */
    public VoipReadyRequestIQ() {
        super("voipreadyrequest", "http://akey.im/protocol/xmpp/iq/voipreadyrequest");
        isRequest = false;
    }

    public static class VoipReadyRequestProvider extends IQProvider {
        public VoipReadyRequestProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            VoipReadyRequestIQ iq = new VoipReadyRequestIQ();
            boolean done = false;
            // Each text node replaces resultText; the closing voipreadyrequest tag ends the loop.
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("voipreadyrequest")) {
                    done = true;
                }
            }

            return iq;
        }
    }
}
