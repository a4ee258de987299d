/*
 * Builds a get request that asks the server to delete messages from one chat session by sequence
 * number, and parses the reply. The public constructor fixes the session id and the sequence list
 * and addresses the packet from the current user to the server domain. getIQChildElementBuilder
 * packs both into a Base64-encoded protobuf under req. For replies, the provider creates an empty
 * instance through the private constructor, feeds each text event to parseResults and stops at the
 * closing singlechatmessage tag; the decoded response is read through getmDelSingleMsgResult.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ChatMessageDeleteIq extends IQ {

    private final String tag = "DelSingleChatMsgExtension";
    private final String sessionId;
    private List<Long> seqNos;

    /**
     * Writes the request only when a session id and at least one sequence number are set.
     */
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // The opening bracket is written before the check, so an early return still leaves a
        // closed start tag and an empty child element.
        xml.append(">");
        if (sessionId == null || seqNos == null || seqNos.size() <= 0) return xml;
        Akeychat.ChatMessageDeleteRequest.Builder builder = Akeychat.ChatMessageDeleteRequest.newBuilder();
        builder.setSessionId(sessionId);
        // Sequence numbers go into the request in list order, duplicates included.
        for (int i = 0; i < seqNos.size(); i++) {
            builder.addSeqNos(seqNos.get(i));
        }
        xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(builder.build().toByteArray()));
        return xml;
    }


    /**
     * Null until parseResults decodes a reply, and it stays null when decoding throws, because
     * that exception is only logged.
     */
    private Akeychat.ChatMessageDeleteResponse response;

    public Akeychat.ChatMessageDeleteResponse getmDelSingleMsgResult() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            String resultText = parser.getText();
            // Assignment happens only after parseFrom returns, so with several text events the
            // last one that decodes wins, and the log line runs only on success.
            response = Akeychat.ChatMessageDeleteResponse.parseFrom(Base64Codec.BytesCodec.decode(resultText));
            Log.i(tag, "parse result text:" + resultText);
        } catch (Exception e) {
            Log.w(tag, "encounter excp in parse results" + e.getMessage());
        }
    }

    /**
     * Used only by the provider; it still reads the configured server and the current user, so
     * both must be available whenever a reply is parsed.
     */
    private ChatMessageDeleteIq() {
        super("singlechatmessage", "http://akey.im/protocol/xmpp/iq/singlechatmessage#delete");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.sessionId = null;
        this.seqNos = null;
    }

    public ChatMessageDeleteIq(String sessionId, List<Long> seqs) {
        super("singlechatmessage", "http://akey.im/protocol/xmpp/iq/singlechatmessage#delete");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.sessionId = sessionId;
        seqNos = seqs;
    }

    public static class ChatMessageDeleteProvider extends IQProvider {


        public ChatMessageDeleteProvider() {
            super();
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            ChatMessageDeleteIq iq = new ChatMessageDeleteIq();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);

                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("singlechatmessage")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
