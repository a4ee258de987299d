/*
 * Builds the cancelusersmscoderequest get IQ, addressed to the server's XMPP domain, and decodes
 * the server's reply. The request carries only an empty child element. The provider passes every
 * text node of the reply to parseResults, which Base64-decodes it into a
 * CancelUserSmscodeResponse, and it stops at the closing cancelusersmscoderequest tag.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class CancelUserSmsCodeIq extends IQ {
    private final String tag= CancelUserSmsCodeIq.class.getSimpleName();

    private Akeychat.CancelUserSmscodeResponse response;

    private boolean isRequest=true;

    private String resultText;

    public CancelUserSmsCodeIq(){
        super("cancelusersmscoderequest","http://akey.im/protocol/xmpp/iq/cancelusersmscoderequest");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // This closes the half-open child tag. With isRequest true nothing else follows, so the
        // element that is sent has no children.
        xml.append(">");
        if (!isRequest){
            xml.optElement("result",resultText);
        }
        return xml;
    }

    public Akeychat.CancelUserSmscodeResponse getmResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText=parser.getText();
            // A Base64 or protobuf failure is only printed and leaves response null, so callers of
            // getmResponse must handle null.
            response=Akeychat.CancelUserSmscodeResponse.parseFrom(Base64Codec.BytesCodec.decode(resultText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class CancelUserSmsCodeProvider extends IQProvider{

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            CancelUserSmsCodeIq iq=new CancelUserSmsCodeIq();
            boolean done=false;
            while (!done){
                int eventType=parser.next();
                if (eventType==XmlPullParser.TEXT){
                    iq.parseResults(parser);
                }else if (eventType==XmlPullParser.END_TAG && parser.getName().equals("cancelusersmscoderequest"))
                    done=true;
            }
            return iq;
        }
    }

}
