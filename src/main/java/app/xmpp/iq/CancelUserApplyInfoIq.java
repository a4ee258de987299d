/*
 * Builds the canceluserapplyinfo get IQ, addressed to the server's XMPP domain, and decodes the
 * server's reply. A request instance writes a req element. The provider creates a fresh instance
 * and passes each text node to parseResults, which Base64-decodes it into a
 * CancelUserApplyInfoResponse. The provider also records an error code when the reply holds an
 * error element. A failed decode is only printed, so getmResponse returns null afterwards.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class CancelUserApplyInfoIq extends IQ {
    private final String tag=CancelUserApplyInfoIq.class.getSimpleName();

    private Akeychat.CancelUserApplyInfoResponse response;

    private boolean isRequest=true;

    private String resultText;

    public String errorCode="";//取消请求有异常返回,需要根据此得到是哪个异常

    public CancelUserApplyInfoIq(){
        super("canceluserapplyinfo","http://akey.im/protocol/xmpp/iq/canceluserapplyinfo");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Smack leaves the child element's opening tag half open, so this ">" must be appended
        // before any child element.
        xml.append(">");
        if (isRequest){
            byte[] phoneBytes="".getBytes();
            xml.optElement("req",Base64Codec.BytesCodec.encodeBytes(phoneBytes));
        }else {
            xml.optElement("result",resultText);
        }
        return xml;
    }

    public Akeychat.CancelUserApplyInfoResponse getmResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText=parser.getText();
            response=Akeychat.CancelUserApplyInfoResponse.parseFrom(Base64Codec.BytesCodec.decode(resultText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CancelUserApplyInfoIq(String phone,String item){
        super("canceluserapplyinfo","http://akey.im/protocol/xmpp/iq/canceluserapplyinfo");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public static class CancelUserApplyInfoProvider extends IQProvider{

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            CancelUserApplyInfoIq iq=new CancelUserApplyInfoIq();
            boolean done=false;
            // isTextLegal turns false once a text node has been seen, and only after that does the
            // closing canceluserapplyinfo tag end the loop.
            boolean isTextLegal=true;
            while (!done){
                int eventType=parser.next();
                if (eventType==XmlPullParser.TEXT){
                    iq.parseResults(parser);
                    isTextLegal=false;
                }else if (parser.getName().equals("error")){
                    String errorCode=parser.getAttributeValue(null,"code");
                    if (!TextUtils.isEmpty(errorCode)){
                        iq.errorCode=errorCode;
                    }
                    done=true;
                }else if (eventType== XmlPullParser.END_TAG && !isTextLegal && parser.getName().equals("canceluserapplyinfo")){
                    done=true;
                }

            }
            return iq;
        }
    }

}
