/*
 * Sends a miyunmessageset set IQ that submits a directory id with a list of message sequence
 * numbers and decodes the server's MiyunMessageSetResponse. The request constructor stores both
 * values and addresses the configured XMPP domain. getIQChildElementBuilder packs them into a
 * protobuf request encoded as text in a req element. MiyunMessageSetProvider creates an empty
 * instance and feeds each text node to parseResults up to the closing tag. getResponse then
 * returns what was decoded.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MiyunMessageSetIq extends IQ {
    private final String label = "MiYunMessageSet";
    private long directoryId;
    private String resultText;
    private Akeychat.MiyunMessageSetResponse response;
    /**
     * Held by reference and read only when the IQ is serialized, so changes made to the list
     * before sending are included.
     */
    private List<Long> seqNos;
    private boolean isRequest;

    public MiyunMessageSetIq(long directoryId, List<Long> seqNo){
        super("miyunmessageset","http://akey.im/protocol/xmpp/iq/miyunmessageset"  );
        this.directoryId = directoryId;
        this.seqNos=seqNo;
        this.isRequest = true;
        setType(IQ.Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    /**
     * Used by the provider to hold a parsed reply. isRequest stays false and no destination is
     * set.
     */
    public MiyunMessageSetIq(){
        super("miyunmessageset","http://akey.im/protocol/xmpp/iq/miyunmessageset");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if(this.isRequest){
            Akeychat.MiyunMessageSetRequest.Builder req = Akeychat.MiyunMessageSetRequest.newBuilder();
            req.setDirectoryId(directoryId);
            // The numbers are added in list order. The list must be non-null and contain no null
            // elements for protobuf to accept it.
            req.addAllSeqNos(seqNos);
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(req.build().toByteArray()));
        }else{
            // Nothing is written when resultText is null, leaving the child element empty.
            xml.optElement("result",resultText);
        }
        return xml;
    }

    public Akeychat.MiyunMessageSetResponse getResponse() {
        return response;
    }

    /**
     * On a decode failure the stack trace is printed and response keeps its previous value.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            response = Akeychat.MiyunMessageSetResponse.parseFrom(Base64Codec.BytesCodec.decode(resultText));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The Class is a provider that parses these IQ
     * responses.
     */
    public static class MiyunMessageSetProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MiyunMessageSetIq res = new MiyunMessageSetIq();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    res.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("miyunmessageset")) {
                    done = true;
                }
            }
            return res;
        }
    }

}
