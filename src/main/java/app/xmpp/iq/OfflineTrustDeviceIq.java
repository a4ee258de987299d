/*
 * Sends a get IQ carrying a Base64-encoded protobuf OfflienTrustDeviceRequest for one device id,
 * and decodes the OfflienTrustDeviceResponse returned in the reply. The one-argument constructor
 * prepares the outgoing request. The no-argument constructor, used by OfflineTrustDeviceProvider,
 * turns off useRequest, so serializing a parsed reply writes back the stored raw text. The
 * provider hands each text node before the closing offlinetrustdevice tag to parseResults, and
 * getmResponse exposes the result.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class OfflineTrustDeviceIq extends IQ {
    private final String logTag= OfflineTrustDeviceIq.class.getSimpleName();
    private Akeychat.OfflienTrustDeviceResponse response;
    private String rawResult;
    /**
     * Selects the req branch when true and the rawResult echo when false.
     */
    private boolean useRequest=true;
    private String deviceId;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if(useRequest){
            Akeychat.OfflienTrustDeviceRequest.Builder builder=Akeychat.OfflienTrustDeviceRequest.newBuilder();
            // A null deviceId makes the generated protobuf setter throw NullPointerException
            // during serialization.
            builder.setDeviceId(deviceId);
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(builder.build().toByteArray()));
        }else{
            xml.optElement("result", rawResult);
        }
        return xml;
    }

    public Akeychat.OfflienTrustDeviceResponse getmResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser)throws Exception{
        try {
            // The text is stored before decoding. On a Base64 or protobuf failure the stack trace
            // is printed and response is left as it was.
            rawResult=parser.getText();
            this.response=Akeychat.OfflienTrustDeviceResponse.parseFrom(Base64Codec.BytesCodec.decode(rawResult));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public OfflineTrustDeviceIq(String deviceId){
        super("offlinetrustdevice", "http://akey.im/protocol/xmpp/iq/offlinetrustdevice");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.deviceId=deviceId;
    }

    public OfflineTrustDeviceIq(){
        super("offlinetrustdevice", "http://akey.im/protocol/xmpp/iq/offlinetrustdevice");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        useRequest=false;
    }

    public static class OfflineTrustDeviceProvider extends IQProvider {

        public OfflineTrustDeviceProvider() {
        }

        @Override
        public IQ parse(XmlPullParser xmlPullParser, int initialDepth) throws Exception {
            boolean done=false;
            OfflineTrustDeviceIq iq=new OfflineTrustDeviceIq();

            while(!done){
                int eventType=xmlPullParser.next();
                // Every text event, at any depth, is decoded, and the last one wins.
                if(eventType== XmlPullParser.TEXT){
                    iq.parseResults(xmlPullParser);
                }else if(eventType== XmlPullParser.END_TAG){
                    if(xmlPullParser.getName().equals("offlinetrustdevice"))
                        done=true;
                }
            }
            return iq;
        }
    }
}
