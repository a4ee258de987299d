/*
 * Sends an attentionmessagemanagement set IQ for a list of message sequence numbers in one
 * session, with a cancel flag, and decodes the server's AttentionMessageManagementResponse. The
 * request constructor stores the three values and addresses the configured XMPP domain.
 * getIQChildElementBuilder packs them into a protobuf request encoded as text in a req element.
 * AttentionMessageManagementProvider builds an empty instance and feeds each text node to
 * parseResults before the closing tag. getmResponse then returns the decoded reply.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 关注消息管理
 *
 */
public class AttentionMessageManagementIq extends IQ {
    private String sessionId;
    private List<Long> seqNos;
    /**
     * Package-private, unlike the other fields; it is sent as the request's cancel field.
     */
    boolean cancel;
    private boolean isRequest;
    private String resultText;
    private Akeychat.AttentionMessageManagementResponse response;

    /**
     * Neither sessionId nor seqNos is checked here. Both are first used when the request is
     * serialized, so a bad value surfaces only at send time.
     */
    public AttentionMessageManagementIq(String sessionId,List<Long> seqNos,boolean cancel){
        super("attentionmessagemanagement","http://akey.im/protocol/xmpp/iq/attentionmessagemanagement"  );
        this.isRequest = true;
        this.sessionId=sessionId;
        this.seqNos=seqNos;
        this.cancel=cancel;
        setType(IQ.Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    /**
     * Used by the provider to hold a parsed reply. It sets no type, destination or request data.
     */
    public AttentionMessageManagementIq(){
        super("attentionmessagemanagement","http://akey.im/protocol/xmpp/iq/attentionmessagemanagement");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if(this.isRequest){
            Akeychat.AttentionMessageManagementRequest.Builder req = Akeychat.AttentionMessageManagementRequest.newBuilder();
            req.setSessionId(sessionId);
            // addAllSeqNos copies the numbers in list order. protobuf rejects a null list element
            // with an exception.
            req.addAllSeqNos(seqNos);
            req.setCancel(cancel);
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(req.build().toByteArray()));
        }else{
            xml.optElement("result","pull some messages "  );
        }
        return xml;
    }

    public Akeychat.AttentionMessageManagementResponse getmResponse() {
        return response;
    }

    /**
     * Decode errors are printed and otherwise ignored, so response stays null unless some text
     * node decoded.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            response = Akeychat.AttentionMessageManagementResponse.parseFrom(Base64Codec.BytesCodec.decode(resultText));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The Class is a provider that parses
     * these IQ responses.
     */
    public static class AttentionMessageManagementProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            AttentionMessageManagementIq res = new AttentionMessageManagementIq();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    res.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("attentionmessagemanagement")) {
                    done = true;
                }
            }
            return res;
        }
    }
}
