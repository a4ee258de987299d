/*
 * Deletes a directory by id with a set IQ. The request constructor stores the id, and
 * serialization Base64-encodes a MiyunDirectoryDeleteRequest into a req element. The provider
 * turns the reply's text into a MiyunDirectoryDeleteResponse. The no-argument constructor leaves
 * isRequest false and sets neither type nor recipient, so it only serves parsing.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MiyunDirectoryDeleteIq extends IQ {
    private Akeychat.MiyunDirectoryDeleteResponse response;
    private boolean isRequest;
    private final String elementTag = "MiYunDirectoryDelete";
    private long directoryId;
    private String resultText;

    public MiyunDirectoryDeleteIq(){
        super("miyundirectorydelete","http://akey.im/protocol/xmpp/iq/miyundirectorydelete");
    }

    /**
     * directoryId goes into the protobuf unchecked, so any long is sent as given, including 0 or a
     * negative value.
     */
    public MiyunDirectoryDeleteIq(long directoryId){
        super("miyundirectorydelete","http://akey.im/protocol/xmpp/iq/miyundirectorydelete");
        isRequest=true;
        this.directoryId=directoryId;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest){
            Akeychat.MiyunDirectoryDeleteRequest.Builder builder=Akeychat.MiyunDirectoryDeleteRequest.newBuilder();
            builder.setDirectoryId(directoryId);
            byte[] reqBytes=builder.build().toByteArray();
            xml.optElement("req",Base64Codec.BytesCodec.encodeBytes(reqBytes));
        }else {
            // optElement skips a null resultText, so a reply that had no text serializes an empty
            // child element.
            xml.optElement("result",resultText);
        }
        return xml;
    }

    public Akeychat.MiyunDirectoryDeleteResponse getResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText=parser.getText();
            response=Akeychat.MiyunDirectoryDeleteResponse.parseFrom(Base64Codec.BytesCodec.decode(resultText));
        } catch (Exception e) {
            // A malformed payload is only printed, and getResponse then returns null.
            e.printStackTrace();
        }
    }

    public static class MiyunDirectoryDeleteProvider extends IQProvider{

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MiyunDirectoryDeleteIq iq=new MiyunDirectoryDeleteIq();
            boolean done=false;
            while (!done){
                int eventType=parser.next();
                if (eventType==XmlPullParser.TEXT){
                    iq.parseResults(parser);
                }else if (eventType==XmlPullParser.END_TAG && parser.getName().equals("miyundirectorydelete"))
                    done=true;
            }
            // The loop ends only at the closing miyundirectorydelete tag. Each text node before it
            // overwrites resultText and response.
            return iq;
        }
    }
}
