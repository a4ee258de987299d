/*
 * Fetches one chat session by id with a getchatsession get IQ and decodes the ChatSessionResponse.
 * The request constructor addresses the IQ from the configured user's bare address to the server
 * domain and marks it as a request. getIQChildElementBuilder then encodes a ChatSessionRequest
 * holding the session id inside a req element. GetChatSessionProvider builds an empty instance and
 * passes each text node to parseResults until the closing getchatsession tag, and getResponse
 * exposes the result.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class GetChatSessionIq extends IQ {
    private final String tag = "GetOneChatSession";

    private boolean isRequest;
    private String sessionId;
    private String resultText;
    private Akeychat.ChatSessionResponse response;

    public GetChatSessionIq(String sessionId){
        super("getchatsession","http://akey.im/protocol/xmpp/iq/getchatsession"  );
        setType(IQ.Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(AppConfigManager.getInstance().getUsername()+"@"+AppConfigManager.getInstance().getServer().getXmppDomain());
        this.isRequest = true;
        this.sessionId = sessionId;
    }

    public GetChatSessionIq(){
        super("getchatsession","http://akey.im/protocol/xmpp/iq/getchatsession");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // A non-request instance writes no result element, so its child element stays empty.
        if(this.isRequest){
            Akeychat.ChatSessionRequest.Builder req = Akeychat.ChatSessionRequest.newBuilder();
            // protobuf string setters reject null, so sessionId must be non-null by the time the
            // IQ is serialized.
            req.setSessionId(this.sessionId);
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(req.build().toByteArray()));
        }
        return xml;
    }

    public Akeychat.ChatSessionResponse getResponse() {
        return response;
    }

    /**
     * A failed decode clears response here. Whichever text node is handled last therefore decides
     * whether getResponse returns a value or null.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            response = Akeychat.ChatSessionResponse.parseFrom(Base64Codec.BytesCodec.decode(resultText));
            Log.i(tag,"we get result:"+ resultText+",response;"+response.getChatSession().toString());
        } catch (Exception e) {
            response = null;
            e.printStackTrace();
        }

    }

    /**
     * The Class is a provider that parses these IQ
     * responses.
     */
    public static class GetChatSessionProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            GetChatSessionIq res = new GetChatSessionIq();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    res.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("getchatsession")) {
                    done = true;
                }
            }
            return res;
        }
    }
}
