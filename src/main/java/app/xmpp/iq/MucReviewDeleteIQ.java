/*
 * Requests deletion of one review entry in a group chat room and carries the server's answer. The
 * request constructor builds a set IQ to the server domain without setting a sender. Serialisation
 * packs the room name and review id into a Base64 MucReviewDeleteRequest. The provider builds
 * replies with the no-argument constructor, which leaves isRequest false, and passes each text
 * node under mucreview to parseResults.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;

import codec.Base64Codec;

import com.asim.protobuf.Akeychat.MucReviewDeleteRequest;
import com.asim.protobuf.Akeychat.MucReviewDeleteResponse;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MucReviewDeleteIQ extends IQ {
    private String mucRoomName;
    private long mucReviewId;
    /**
     * False by default, so only the two-argument constructor produces a request; replies serialise
     * their stored result instead.
     */
    private boolean isRequest;
    private MucReviewDeleteResponse response;
    private String result;

    public MucReviewDeleteIQ(String roomName, long mucReviewId) {
        super("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#delete");
        this.mucRoomName = roomName;
        this.mucReviewId = mucReviewId;
        isRequest = true;
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }


    public MucReviewDeleteIQ() {
        super("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#delete");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            MucReviewDeleteRequest.Builder builder = MucReviewDeleteRequest.newBuilder();
            builder.setMucroomname(mucRoomName);
            builder.setMucReviewId(mucReviewId);
            MucReviewDeleteRequest request = builder.build();
            xml.optElement("req", Base64Codec.encodeBytes(request.toByteArray()));

        } else {
            xml.optElement("result", result);
        }
        return xml;
    }

    public MucReviewDeleteResponse getmResponse() {
        return response;
    }

    /**
     * The raw Base64 text of the last parsed reply, kept even if decoding failed.
     */
    public String getmResult() {
        return result;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            result = parser.getText();
            // On a decode error the exception is only printed. response stays null on a fresh
            // reply, while result still holds the text.
            response = MucReviewDeleteResponse.parseFrom(Base64Codec.decode(result));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class MucReviewDeleteProvider extends IQProvider {

        public MucReviewDeleteProvider() {
            super();
        }


        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {

            MucReviewDeleteIQ ret = new MucReviewDeleteIQ();


            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    ret.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("mucreview")) {
                        done = true;
                    }
                }
            }
            return ret;
        }
    }
}
