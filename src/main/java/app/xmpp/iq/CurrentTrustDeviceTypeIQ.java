/*
 * Asks the server which device type is currently trusted, using a get IQ addressed to the XMPP
 * domain, and decodes the reply. Both constructors address the stanza the same way. Serialization
 * sends a Base64 "req" element built from an empty byte array. The provider fills a fresh instance
 * by decoding each text event into a protobuf response, which getmResponse returns.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import ak.im.sdk.manager.AppConfigManager;

/**
 * 当前信任设备类型
 */
public class CurrentTrustDeviceTypeIQ extends IQ {

    private final String tag = CurrentTrustDeviceTypeIQ.class.getSimpleName();

    /**
     * Neither constructor clears this flag, so every instance serializes as a request.
     */
    private boolean isRequest = true;

    private Akeychat.CurrentTrustDeviceTypeResponse response;

    private String resultText;

    public CurrentTrustDeviceTypeIQ(String subject, String description) {
        super("currentrustdevicetype", "http://akey.im/protocol/xmpp/iq/currentrustdevicetype");

        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
        builder.append(">");
        if (isRequest) {
            builder.optElement("req", Base64Codec.BytesCodec.encodeBytes("".getBytes()));
        } else
            builder.optElement("result", resultText);
        return builder;
    }

    public Akeychat.CurrentTrustDeviceTypeResponse getmResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            // On a decoding failure the exception is only printed, so response keeps its earlier
            // value, which is null if no text has decoded yet.
            response = Akeychat.CurrentTrustDeviceTypeResponse.parseFrom(Base64Codec.BytesCodec.decode(resultText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class CurrentTrustDeviceTypeIQProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            CurrentTrustDeviceTypeIQ result = new CurrentTrustDeviceTypeIQ();
            boolean done = false;
            // Reads events until the closing currentrustdevicetype tag and hands every text event
            // to parseResults.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    result.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("currentrustdevicetype")) {
                    done = true;
                    break;
                }
            }
            return result;
        }

    }

    public CurrentTrustDeviceTypeIQ() {
        super("currentrustdevicetype", "http://akey.im/protocol/xmpp/iq/currentrustdevicetype");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

}
