/*
 * Confirms a set of top-message sequence numbers for one group session to the server and decodes
 * its acknowledgement. The two-argument constructor stores the session id and number list, marks
 * the IQ as a request, and sends it as a set to the configured XMPP domain. Serialization then
 * packs both into a protobuf GroupTopMessageConfirmRequest, written as encoded text in a req
 * element. The provider builds replies through the no-arg constructor and sends each text event to
 * parseResults, whose decoded response getmResponse returns.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class GroupTopMessageConfirmIQ extends IQ {
    private Akeychat.GroupTopMessageConfirmResponse response;
    private boolean isRequest;
    /**
     * The list reference is stored and only copied into the builder at serialization, so changes
     * to it before sending alter what goes out.
     */
    private List<Long> seqNos;
    private String sessionId;
    private String rawText;

    /**
     * Bare form for parsed replies: isRequest stays false and no type or recipient is set.
     */
    public GroupTopMessageConfirmIQ(){
        super("sessiongrouptopmessageconfirm",
              "http://chat.example/protocol/xmpp/iq/sessiongrouptopmessageconfirm");
    }

    public GroupTopMessageConfirmIQ(String sessionId, List<Long>seqNos){
        super("sessiongrouptopmessageconfirm",
                "http://chat.example/protocol/xmpp/iq/sessiongrouptopmessageconfirm");
        isRequest = true;
        this.sessionId = sessionId;
        this.seqNos = seqNos;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder childElement) {
        childElement.append(">");
        if(isRequest){
            Akeychat.GroupTopMessageConfirmRequest.Builder bulider = Akeychat.GroupTopMessageConfirmRequest.newBuilder();
            bulider.setSessionId(sessionId);
            bulider.addAllSeqNos(seqNos);
            childElement.optElement("req", Base64Codec.BytesCodec.encodeBytes(bulider.build().toByteArray())) ;
        }else {
            // The reply form writes fixed text, not the received rawText.
            childElement.optElement("result", "pull some messages ");
        }
        return childElement;
    }

    public static class GroupTopMessageConfirmProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser,int depth) throws Exception {
            boolean done = false;
            GroupTopMessageConfirmIQ iq =new GroupTopMessageConfirmIQ();
            // Parsing stops at the closing sessiongrouptopmessageconfirm tag; every text node
            // before it is decoded in turn.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    if ("sessiongrouptopmessageconfirm".equals(parser.getName())) {
                        done = true;
                    }
                }
            }
            return iq;
        }

    }
    public Akeychat.GroupTopMessageConfirmResponse getmResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            rawText = parser.getText();
            // Errors are only printed, so a text that fails to decode leaves response unchanged,
            // which is null for a fresh IQ whose text never decoded.
            response = Akeychat.GroupTopMessageConfirmResponse.parseFrom(Base64Codec.BytesCodec.decode(rawText));
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
