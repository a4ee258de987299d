/*
 * Submits the current user's vote in a group room poll and decodes the server's protobuf answer.
 * The five-argument constructor stores the room, voter, vote id, chosen option indexes and
 * feedback. getIQChildElementBuilder nests voter, options and feedback in a UserMucVoteResult
 * inside a MucVoteRequest, then sends it BytesCodec-encoded as the req element of a set IQ to the
 * server's domain. The nested provider turns each text event of the reply into result and response
 * until the closing mucvote tag.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;

import codec.BytesCodec;

import com.asim.protobuf.Akeychat;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MucVoteIq extends IQ {
    private String roomName;
    private boolean requestMode;
    private long voteId;
    private String voter;
    private String feedback;
    private List<Integer> optionIndexes;
    private Akeychat.MucVoteResponse response;
    private String result;



    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (requestMode) {
            Akeychat.MucVoteRequest.Builder reqBuilder = Akeychat.MucVoteRequest.newBuilder();
            reqBuilder.setMucroomname(roomName);
            reqBuilder.setMucVoteId(voteId);
            // The user's choices travel as a nested result message, with every given option index
            // added in list order.
            Akeychat.UserMucVoteResult.Builder myResultBuilder= Akeychat.UserMucVoteResult.newBuilder();
            myResultBuilder.setVoter(voter);
            myResultBuilder.addAllOptionIndex(optionIndexes);
            myResultBuilder.setFeedback(feedback);
            reqBuilder.setMyVotedResult(myResultBuilder.build());
            xml.optElement("req", BytesCodec.encodeBytes(reqBuilder.build().toByteArray()));
        } else
            xml.optElement("result", result);
        return xml;
    }

    public Akeychat.MucVoteResponse getmResponse() {
        return response;
    }


    public String getmResult() {
        return result;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            result = parser.getText();
            // If decoding fails, result already holds the raw text and response stays at its
            // previous value.
            response = Akeychat.MucVoteResponse.parseFrom(BytesCodec.decode(result));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used by the provider for replies; requestMode stays false and no type or target is set.
     */
    public MucVoteIq() {
        super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#vote");
    }

    public MucVoteIq(String roomName, String voter, long voteId, List<Integer> optionIndexes, String feedback) {
        super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#vote");
        this.roomName = roomName;
        this.voter = voter;
        this.voteId = voteId;
        this.optionIndexes = optionIndexes;
        this.feedback = feedback;
        requestMode = true;
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public static class MucVoteProvider extends IQProvider {
        public MucVoteProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int depth) throws Exception {
            MucVoteIq iq = new MucVoteIq();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("mucvote")) {
                    done = true;
                }
            }
            return iq;
        }
    }


}
