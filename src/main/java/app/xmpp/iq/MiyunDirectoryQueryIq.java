/*
 * Fetches the directory list with a get IQ addressed to the server's XMPP domain. The request
 * sends a req element with no encoded payload. The provider decodes the reply's text into a
 * MiyunDirectoryQueryResponse, which getResponse returns.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MiyunDirectoryQueryIq extends IQ {
    private Akeychat.MiyunDirectoryQueryResponse response;
    private boolean isRequest;
    private final String elementTag = "MiYunDirectoryQuery";
    private String resultText;

    public MiyunDirectoryQueryIq(){
        super("miyundirectoryquery","http://akey.im/protocol/xmpp/iq/miyundirectoryquery");
    }

    /**
     * Only this constructor sets the type, the recipient and request mode, while the no-argument
     * form serves the provider.
     */
    public MiyunDirectoryQueryIq(String query){
        super("miyundirectoryquery","http://akey.im/protocol/xmpp/iq/miyundirectoryquery");
        isRequest=true;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest){
            // Unlike the delete and modify IQs, this request carries no Base64 protobuf body.
            xml.optElement("req","");
        }else {
            xml.optElement("result",resultText);
        }
        return xml;
    }

    public Akeychat.MiyunDirectoryQueryResponse getResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText=parser.getText();
            response=Akeychat.MiyunDirectoryQueryResponse.parseFrom(Base64Codec.BytesCodec.decode(resultText));
        } catch (Exception e) {
            // A bad payload is only printed, and the response stays null.
            e.printStackTrace();
        }
    }

    public static class MiyunDirectoryQueryProvider extends IQProvider{

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MiyunDirectoryQueryIq iq=new MiyunDirectoryQueryIq();
            boolean done=false;
            while (!done){
                int eventType=parser.next();
                if (eventType==XmlPullParser.TEXT){
                    // Each text node inside the reply is decoded in turn, and the closing
                    // miyundirectoryquery tag ends the loop.
                    iq.parseResults(parser);
                }else if (eventType==XmlPullParser.END_TAG && parser.getName().equals("miyundirectoryquery"))
                    done=true;
            }
            return iq;
        }
    }
}
