/*
 * Queries the status of messages within a sequence range of one chat session and decodes the
 * protobuf answer. The three-argument constructor stores the session id and both bounds after
 * passing them through LongUtils.cut32Protobuf. getIQChildElementBuilder packs these into a
 * ChatSessionMessageStatusGetRequest and sends it BytesCodec-encoded as the req element of a get
 * IQ. The nested provider fills a reply instance from each text event until the closing
 * sessionmessagestatus tag.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;
import im.utils.LongUtils;

import codec.BytesCodec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SessionMessageStatusIq extends IQ {
    private String sessionId;
    private long firstSeqNo;
    private long lastSeqNo;
    private boolean requestMode;
    private String result;
    private Akeychat.ChatSessionMessageStatusGetResponse response;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (requestMode) {
            Akeychat.ChatSessionMessageStatusGetRequest.Builder reqBuilder = Akeychat.ChatSessionMessageStatusGetRequest.newBuilder();
            reqBuilder.setSessionId(sessionId);
            reqBuilder.setFirstMessageSeqNo(firstSeqNo);
            reqBuilder.setLastMessageSeqNo(lastSeqNo);
            xml.optElement("req", BytesCodec.encodeBytes(reqBuilder.build().toByteArray()));
        } else
            xml.optElement("result", result);
        return xml;
    }

    public Akeychat.ChatSessionMessageStatusGetResponse getmResponse() {
        return response;
    }


    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            result = parser.getText();
            // result is set before decoding, so a failed decode leaves the raw text in place and
            // response unchanged.
            response = Akeychat.ChatSessionMessageStatusGetResponse.parseFrom(BytesCodec.decode(result));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public SessionMessageStatusIq(String sessionId, long firstSeqNo, long lastSeqNo) {
        super("sessionmessagestatus", "http://akey.im/protocol/xmpp/iq/sessionmessagestatus");
        requestMode = true;
        this.sessionId = sessionId;
        // The bounds sent are the converted values, while the log line below prints the arguments
        // as given.
        this.firstSeqNo = LongUtils.cut32Protobuf(firstSeqNo);
        this.lastSeqNo = LongUtils.cut32Protobuf(lastSeqNo);
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        Log.d("PullSessionMessageStatus", "PullSessionMessageStatus Rang:" + String.format("%s|{%d,%d}", sessionId, firstSeqNo, lastSeqNo));
    }


    /**
     * Used by the provider; requestMode stays false, so serializing a reply writes its raw result.
     */
    public SessionMessageStatusIq() {
        super("sessionmessagestatus", "http://akey.im/protocol/xmpp/iq/sessionmessagestatus");
    }

    public static class SessionMessageStatusProvider extends IQProvider {
        public SessionMessageStatusProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int depth) throws Exception {
            SessionMessageStatusIq iq = new SessionMessageStatusIq();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("sessionmessagestatus")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
