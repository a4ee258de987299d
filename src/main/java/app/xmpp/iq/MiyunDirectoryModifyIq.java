/*
 * Renames a directory with a set IQ. The request constructor stores the new name and the directory
 * id. Serialization packs both into a MiyunDirectoryModifyRequest and sends it Base64-encoded in a
 * req element. The provider builds an empty instance and decodes the reply's text into a
 * MiyunDirectoryModifyResponse.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MiyunDirectoryModifyIq extends IQ {
    private Akeychat.MiyunDirectoryModifyResponse response;
    private boolean isRequest;
    private final String elementTag = "MiYunDirectoryModify";
    private String directoryName;
    private long directoryId;
    private String resultText;

    public MiyunDirectoryModifyIq(){
        super("miyundirectorymodify","http://akey.im/protocol/xmpp/iq/miyundirectorymodify");
    }

    /**
     * directoryName must be non-null. Protobuf setName throws NullPointerException on null, and it
     * would do so when the IQ is serialized, not here.
     */
    public MiyunDirectoryModifyIq(String directoryName,long directoryId){
        super("miyundirectorymodify","http://akey.im/protocol/xmpp/iq/miyundirectorymodify");
        isRequest=true;
        this.directoryName=directoryName;
        this.directoryId=directoryId;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest){
            Akeychat.MiyunDirectoryModifyRequest.Builder builder=Akeychat.MiyunDirectoryModifyRequest.newBuilder();
            builder.setName(directoryName);
            builder.setDirectoryId(directoryId);
            byte[] reqBytes=builder.build().toByteArray();
            xml.optElement("req",Base64Codec.BytesCodec.encodeBytes(reqBytes));
        }else {
            // optElement writes nothing for a null resultText, which leaves an empty child
            // element.
            xml.optElement("result",resultText);
        }
        return xml;
    }

    public Akeychat.MiyunDirectoryModifyResponse getResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText=parser.getText();
            response=Akeychat.MiyunDirectoryModifyResponse.parseFrom(Base64Codec.BytesCodec.decode(resultText));
        } catch (Exception e) {
            // A decode failure is printed and swallowed, so getResponse returns null.
            e.printStackTrace();
        }
    }

    public static class MiyunDirectoryModifyProvider extends IQProvider{

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MiyunDirectoryModifyIq iq=new MiyunDirectoryModifyIq();
            boolean done=false;
            while (!done){
                int eventType=parser.next();
                if (eventType==XmlPullParser.TEXT){
                    // Each text node overwrites the previous decode, so when there are several,
                    // only the last one's result is kept.
                    iq.parseResults(parser);
                }else if (eventType==XmlPullParser.END_TAG && parser.getName().equals("miyundirectorymodify"))
                    done=true;
            }
            return iq;
        }
    }
}
