/*
 * Queries the device authorization list with a get IQ whose req element carries only an encoded
 * empty payload. The reply is decoded into a DeviceAuthListResponse. The provider reuses the
 * no-arg constructor, then passes each text node to parseResults until the closing deviceauthlist
 * tag.
 */
package app.xmpp.iq;

import com.asim.protobuf.Akeychat;

import codec.BytesCodec;

import ak.im.sdk.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

//    设备授权列表信息查询
public class DeviceAuthListIQ extends IQ {
    private final String logTag = DeviceAuthListIQ.class.getSimpleName();
    private boolean isRequest = true;
    private Akeychat.DeviceAuthListResponse response;
    private String resultText;

    //createIQ
    public DeviceAuthListIQ() {
        // Both constructors set a get type and address the configured XMPP domain, so the
        // provider's instance carries the same addressing as a request.
        super("deviceauthlist", "http://akey.im/protocol/xmpp/iq/deviceauthlist");
        this.setType(IQ.Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            // The request carries no parameters; only the encoded form of zero bytes goes into
            // req.
            xml.optElement("req", BytesCodec.encodeBytes("".getBytes()));
        } else {
            xml.optElement("result", resultText);
        }
        return xml;
    }

    public static class DeviceAuthListProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser xmlPullParser, int initialDepth) throws Exception {
            DeviceAuthListIQ iq = new DeviceAuthListIQ();
            boolean done = false;
            while (!done) {
                // Each text node is decoded in turn, so the last one decides the response.
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(xmlPullParser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (xmlPullParser.getName().equals("deviceauthlist")) {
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
    public Akeychat.DeviceAuthListResponse getmResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            // The raw text is kept in resultText before decoding. On any failure the exception is
            // printed and response keeps its earlier value.
            response = Akeychat.DeviceAuthListResponse.parseFrom(BytesCodec.decode(resultText = parser.getText()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //IqCreate
    public DeviceAuthListIQ(String from, String to) {
        super("deviceauthlist", "http://akey.im/protocol/xmpp/iq/deviceauthlist");
        this.setType(IQ.Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }
}
