/*
 * Asks the server for one vote in a group room. The two-argument constructor makes a get IQ to the
 * XMPP domain whose req child is a Base64 MucVoteInfoQueryRequest holding the room name and vote
 * id. The nested provider turns the reply into a blank instance that stores the raw text and its
 * decoded MucVoteInfoQueryResponse.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MucVoteInfoQueryIQ extends IQ {

    /**
     * True only for the request constructor; decides whether serialization writes req or result.
     */
    private boolean request;
    private String roomName;
    private String result;
    private long voteId;
    private Akeychat.MucVoteInfoQueryResponse response;

    public MucVoteInfoQueryIQ(String roomName, long voteId) {
        super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#query");
        this.roomName = roomName;
        this.voteId = voteId;
        this.request = true;
        super.setType(Type.get);
        super.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());

    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the mucvote start tag; in the reply branch, optElement leaves result out while it
        // is null.
        xml.append(">");
        if (request) {
            Akeychat.MucVoteInfoQueryRequest.Builder builder_query = Akeychat.MucVoteInfoQueryRequest.newBuilder();
            builder_query.setMucroomname(roomName);
            builder_query.setMucVoteId(voteId);
            Akeychat.MucVoteInfoQueryRequest mucVoteInfoQueryRequest = builder_query.build();
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(mucVoteInfoQueryRequest.toByteArray()));
        } else
            xml.optElement("result", result);

        return xml;
    }

    /**
     * Provider-only constructor: no type, recipient, room or vote id.
     */
    public MucVoteInfoQueryIQ() {
        super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#query");
    }

    public Akeychat.MucVoteInfoQueryResponse getmResponse() {
        return response;
    }

    public String getmResult() {
        return result;
    }

    /**
     * Stores the text before decoding, so after a failed decode getmResult still returns the raw
     * text while getmResponse keeps its earlier value.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            result = parser.getText();
            response = Akeychat.MucVoteInfoQueryResponse.parseFrom(Base64Codec.BytesCodec.decode(result));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static class MucVoteInfoQueryIQProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucVoteInfoQueryIQ MucMgrIQ = null;
            MucMgrIQ = new MucVoteInfoQueryIQ();
            boolean done = false;

            while (!done) {
                int nextEventType = parser.next();
                if (nextEventType == XmlPullParser.START_TAG) {

                } else if (nextEventType == XmlPullParser.TEXT) {
                    MucMgrIQ.parseResults(parser);
                } else if (nextEventType == XmlPullParser.END_TAG) {
                    // Text events before the closing mucvote tag each rerun parseResults, so the
                    // last one wins.
                    if (parser.getName().equals("mucvote"))
                        done = true;

                }
            }
            return MucMgrIQ;
        }


    }
}
