/*
 * Asks the server to delete one vote in a group, identified by room name and numeric vote id, as a
 * set IQ sent to the server domain. No sender is set here. The request is a BytesCodec-encoded
 * MucVoteDeleteRequest under req. The provider keeps both the raw reply text and its decoded
 * MucVoteDeleteResponse.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import codec.BytesCodec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MucVoteDeleteIQ extends IQ {
    private String roomName;
    private long voteId;
    private boolean isRequest;
    private Akeychat.MucVoteDeleteResponse response;
    /**
     * Raw reply text, kept alongside the decoded response and echoed back as result on the reply
     * side.
     */
    private String resultText;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the half-open mucvote start tag before the nested element.
        xml.append(">");
        if (isRequest) {
            Akeychat.MucVoteDeleteRequest.Builder builder = Akeychat.MucVoteDeleteRequest.newBuilder();
            builder.setMucroomname(roomName);
            builder.setMucVoteId(voteId);
            xml.optElement("req", BytesCodec.encodeBytes(builder.build().toByteArray()));
        } else {
            // For a reply with no captured text, optElement writes nothing.
            xml.optElement("result", resultText);
        }
        return xml;
    }

    public MucVoteDeleteIQ(String roomName, long vid) {
        super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#delete");
        isRequest = true;
        this.roomName = roomName;
        this.voteId = vid;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public Akeychat.MucVoteDeleteResponse getmResponse() {
        return response;
    }

    public String getmResult() {
        return resultText;
    }

    /**
     * resultText is assigned before decoding, so it stays set even if decoding fails. The error
     * only prints a stack trace.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            response = Akeychat.MucVoteDeleteResponse.parseFrom(BytesCodec.decode(resultText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public no-argument form used by the provider; isRequest stays false, so serialising it
     * echoes resultText.
     */
    public MucVoteDeleteIQ() {
        super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#delete");
    }

    public static class MucVoteDeleteProvider extends IQProvider {
        public MucVoteDeleteProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucVoteDeleteIQ iq = new MucVoteDeleteIQ();
            boolean done = false;

            // Each text node resets both resultText and response; the closing mucvote tag ends
            // parsing.
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("mucvote")) {
                    done = true;
                }
            }
            return iq;
        }
    }

}
