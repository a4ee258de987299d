/*
 * Asks the server to revoke a device's authorization and reads the answer, both as protobuf
 * messages carried as encoded text. Both constructors send a get to the configured XMPP domain.
 * The device-id constructor leaves isRequest true, so serialization writes a
 * CancelAuthDeviceRequest in a req element. The no-arg one, used by the provider, writes the
 * received raw text back in a result element. The provider passes every text event to
 * parseResults, and getmResponse exposes the decoded response.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class CancelAuthDeviceIQ extends IQ {
    private final String tag = CancelAuthDeviceIQ.class.getSimpleName();
    private String deviceId;
    /**
     * Defaults to true, so only the no-arg constructor switches to the reply form.
     */
    private boolean isRequest = true;
    private Akeychat.CancelAuthDeviceResponse response;
    private String rawText;

    public CancelAuthDeviceIQ(String deviceId){
        super("cancelauthdevice",
                "http://chat.example/protocol/xmpp/iq/cancelauthdevice");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.deviceId = deviceId;
    }

    public CancelAuthDeviceIQ(){
        super("cancelauthdevice",
                "http://chat.example/protocol/xmpp/iq/cancelauthdevice");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        isRequest = false;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder childElement) {
        childElement.append(">");
        if(isRequest){
            Akeychat.CancelAuthDeviceRequest.Builder requestBuilder =  Akeychat.CancelAuthDeviceRequest.newBuilder();
            // deviceId is whatever the constructor received; a null id makes the protobuf setter
            // throw NullPointerException.
            requestBuilder.setDeviceId(deviceId);
            childElement.optElement("req", Base64Codec.BytesCodec.encodeBytes(requestBuilder.build().toByteArray())) ;
        }else {
            // Smack's optElement omits the element while rawText is still null, that is, before
            // any text was parsed.
            childElement.optElement("result", rawText);
        }
        return childElement;
    }

    public static class CancelAuthDeviceProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser,int depth) throws Exception {
            boolean done = false;
            CancelAuthDeviceIQ iq =new CancelAuthDeviceIQ();
            // Loops until the closing cancelauthdevice tag; each text node met on the way is
            // parsed in turn, so the last one that decodes determines response.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    if ("cancelauthdevice".equals(parser.getName())) {
                        done = true;
                    }
                }
            }
            return iq;
        }

    }
    public Akeychat.CancelAuthDeviceResponse getmResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            rawText = parser.getText();
            // A decode failure is only printed; response then stays as it was while rawText
            // already holds the new text.
            response = Akeychat.CancelAuthDeviceResponse.parseFrom(Base64Codec.BytesCodec.decode(rawText));
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
