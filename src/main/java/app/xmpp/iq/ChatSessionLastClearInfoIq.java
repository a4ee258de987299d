/*
 * Asks the server's XMPP domain for the last-clear information of one chat session and decodes the
 * answer. The request is a protobuf message holding the session id, encoded by BytesCodec into a
 * req element of a get IQ. The nested provider builds a reply instance with requestMode off and
 * passes each text event to parseResults. That method keeps the raw text and decodes it into the
 * response that getmResponse returns.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import codec.BytesCodec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ChatSessionLastClearInfoIq extends IQ {
    private final String tag = ChatSessionLastClearInfoIq.class.getSimpleName();
    /**
     * True for outgoing requests; the no-arg constructor clears it so a parsed reply serializes
     * its raw result instead of a req.
     */
    private boolean requestMode = true;
    private String sessionId;
    private String result;

    private Akeychat.ChatSessionLastClearInfoGetResponse response;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (requestMode) {
            Akeychat.ChatSessionLastClearInfoGetRequest.Builder reqBuilder = Akeychat.ChatSessionLastClearInfoGetRequest.newBuilder();
            // sessionId comes only from the one-argument constructor; the reply instance never
            // sets it and never takes this branch.
            reqBuilder.setSessionId(sessionId);
            Log.debug(tag, "外显 we get req:" + reqBuilder.build());
            xml.optElement("req", BytesCodec.encodeBytes(reqBuilder.build().toByteArray()));
        } else
            xml.optElement("result", result);
        return xml;
    }


    public Akeychat.ChatSessionLastClearInfoGetResponse getmResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            // result is stored before decoding. If decoding fails it keeps the raw text, while
            // response keeps its earlier value, or null if nothing has been decoded yet.
            result = parser.getText();
            response = Akeychat.ChatSessionLastClearInfoGetResponse.parseFrom(BytesCodec.decode(result));
            Log.debug(tag, "外显 we get token result:" + response);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ChatSessionLastClearInfoIq(String sessionId) {
        super("chatsessionlastclearinfo", "http://akey.im/protocol/xmpp/iq/chatsessionlastclearinfo");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.sessionId=sessionId;
    }

    /**
     * Used by the provider for replies; it turns requestMode off so serialization emits the result
     * element.
     */
    public ChatSessionLastClearInfoIq() {
        super("chatsessionlastclearinfo", "http://akey.im/protocol/xmpp/iq/chatsessionlastclearinfo");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.requestMode = false;
    }

    public static class ChatSessionLastClearInfoProvider extends IQProvider {
        public ChatSessionLastClearInfoProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int depth) throws Exception {
            ChatSessionLastClearInfoIq iq = new ChatSessionLastClearInfoIq();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                // Every text event goes to parseResults, and the loop stops at the closing child
                // element.
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("chatsessionlastclearinfo")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
