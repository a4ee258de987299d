/*
 * Pulls a batch of messages from one chat session and decodes the server's
 * ChatSessionMessageGetResponse. The three-argument constructor stores the session ID, a starting
 * sequence number trimmed through LongUtils.cut32Protobuf, and a batch length, and addresses a get
 * IQ to the server domain. getIQChildElementBuilder packs these values into a Base64-encoded
 * protobuf. The nested provider feeds reply text to parseResults until the sessionmessage end tag,
 * and getmResponse returns the decoded messages.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.LongUtils;

/**
 * chatSession Message Iq
 * provide pull session messages ,and response chatsessionMessages
 */
public class SessionMessageIQ extends IQ {
    private boolean isRequest;
    private Akeychat.ChatSessionMessageGetResponse response;
    private String resultText;
    private String sessionId;
    private long seqNo;
    private long length;

    public SessionMessageIQ(String sessionId, long seqNo, long length) {
        super("sessionmessage", "http://akey.im/protocol/xmpp/iq/sessionmessage");
        isRequest = true;
        this.sessionId = sessionId;
        // Only the starting sequence number goes through cut32Protobuf; length is stored as
        // passed.
        this.seqNo = LongUtils.cut32Protobuf(seqNo);
        this.length = length;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.ChatSessionMessageGetRequest.Builder req = Akeychat.ChatSessionMessageGetRequest.newBuilder();
            req.setSessionId(sessionId);
            req.setMessageSeqNo(seqNo);
            // The request asks for length messages beginning at seqNo.
            req.setLen(length);
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(req.build().toByteArray()));
        } else {
            // A parsed reply does not echo resultText here; it writes a fixed text in the result
            // element.
            xml.optElement("result", "pull some messages ");
        }
        return xml;
    }

    public Akeychat.ChatSessionMessageGetResponse getmResponse() {
        return response;
    }

    /**
     * Each text event replaces the response; a failed decode is printed only, so getmResponse may
     * return null.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            response = Akeychat.ChatSessionMessageGetResponse.parseFrom(Base64Codec.BytesCodec.decode(resultText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class SessionMessageProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            // The no-argument constructor leaves isRequest false, so this instance only ever holds
            // a reply.
            SessionMessageIQ iq = new SessionMessageIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("sessionmessage")) {
                    done = true;
                }
            }
            return iq;
        }
    }

    /**
     * Sets only the element name and namespace; type, recipient and request fields stay unset.
     */
    public SessionMessageIQ() {
        super("sessionmessage", "http://akey.im/protocol/xmpp/iq/sessionmessage");
    }
}
