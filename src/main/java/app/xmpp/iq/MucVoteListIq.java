/*
 * Builds the mucvote list query and decodes its reply. An outgoing instance is a get to the server
 * domain carrying a Base64 protobuf request that holds only the room name. The provider passes
 * each text node of the reply to parseResults, which decodes it into the vote list response that
 * getmResponse returns.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import codec.Base64Codec;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Requests the vote list of one room.
 */
public class MucVoteListIq extends IQ {
    private static final String ELEMENT = "mucvote";
    private static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mucvote#list";
    /**
     * Set only by the request constructor, so replies built by the provider serialize their result
     * instead of a request.
     */
    private boolean request;
    private String roomName;
    private Akeychat.MucVoteInfoListResponse response;
    private String result;

    /** Outgoing request, a get to the server domain. */
    public MucVoteListIq(String roomName) {
        super(ELEMENT, NAMESPACE);
        this.roomName = roomName;
        request = true;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    /** Used by the provider for replies. */
    public MucVoteListIq() {
        super(ELEMENT, NAMESPACE);
    }

    public Akeychat.MucVoteInfoListResponse getmResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Ends the child's start tag; both branches then append inner elements.
        xml.append(">");
        if (request) {
            Akeychat.MucVoteInfoListRequest.Builder builder = Akeychat.MucVoteInfoListRequest.newBuilder();
            builder.setMucroomname(roomName);
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else {
            xml.optElement("result", result);
        }
        return xml;
    }

    protected void parseResults(XmlPullParser parser) {
        try {
            result = parser.getText();
            // Decoding and parsing must both succeed before response is replaced; result is
            // already overwritten by then, and any failure is only logged, leaving getmResponse
            // with its earlier value or null.
            response = Akeychat.MucVoteInfoListResponse.parseFrom(Base64Codec.decode(result));
        } catch (Exception e) {
            Log.w("MucVoteListIq", "bad reply:" + e.getMessage());
        }
    }

    public static class MucVoteListIqProvider extends IQProvider<MucVoteListIq> {
        @Override
        public MucVoteListIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucVoteListIq iq = new MucVoteListIq();
            while (true) {
                int eventType = parser.next();
                // Every text event inside the child goes to parseResults, so the last text node
                // that parses successfully decides the response.
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                }
            }
            return iq;
        }
    }
}
