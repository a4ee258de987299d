/*
 * Builds and reads a get IQ, addressed to the configured XMPP domain, that asks for a device
 * status list. Outgoing, it sends a req element. Incoming, the nested provider walks the reply and
 * hands each text node to parseResults. That method keeps the raw text and decodes it through
 * Base64Codec into a protobuf DesktopStatusListResponse, which getmResponse returns.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class DeviceStatusListIq extends IQ {

    private final String logTag = DeviceStatusListIq.class.getSimpleName();
    /**
     * Nothing in this class sets the flag to false, so every instance serialises the req branch,
     * including one built by the provider.
     */
    private boolean isRequest = true;
    private String rawResult;
    private Akeychat.DesktopStatusListResponse response;

    public static class DeviceStatusListProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            DeviceStatusListIq iq = new DeviceStatusListIq();

            boolean done = false;
            // Events are read until the closing device_status_list tag. Each text event overwrites
            // the previous result, so the last one before that tag wins.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("device_status_list")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

    public DeviceStatusListIq() {
        super("device_status_list", "http://akey.im/protocol/xmpp/iq/device_status_list");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            // No request fields are set; the element carries only the encoded form of an empty
            // byte array.
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes("".getBytes()));
        } else {
            xml.optElement("result", rawResult);
        }
        return xml;
    }

    public Akeychat.DesktopStatusListResponse getmResponse(){
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            rawResult = parser.getText();
            // A decode or protobuf failure is caught below and only printed, so response can stay
            // null and callers of getmResponse must check for it.
            response = Akeychat.DesktopStatusListResponse.parseFrom(Base64Codec.BytesCodec.decode(rawResult));
            Log.debug(logTag,"we get token result:"+response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DeviceStatusListIq(String ownJid, String friendJid) {
        super("device_status_list", "http://akey.im/protocol/xmpp/iq/device_status_list");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }
}
