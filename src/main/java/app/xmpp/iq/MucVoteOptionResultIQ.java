/*
 * Asks the server for the result of a single option in one vote of a group chat room, using the
 * "mucvote" element in the optionresult namespace. A request instance packs the room name, vote id
 * and option index into a MucVoteOptionResultRequest. It Base64-encodes that request and sends it
 * as a get to the configured XMPP domain. The nested provider parses replies into a blank
 * instance, whose parseResults keeps both the raw Base64 text (read through getmResult) and the
 * decoded response (read through getmResponse).
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import codec.Base64Codec;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * we use this iq to get vote list option result with specified vote id
 *
 */

public class MucVoteOptionResultIQ extends IQ {

    public Akeychat.MucVoteOptionResultResponse getmResponse() {
        return response;
    }

    public String getmResult() {
        return resultText;
    }

    private Akeychat.MucVoteOptionResultResponse response;
    private String mucRoomName;
    private long voteId;
    private int optionIndex;
    private boolean isRequest;
    private String resultText;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {

            Akeychat.MucVoteOptionResultRequest.Builder builder = Akeychat.MucVoteOptionResultRequest.newBuilder();
            builder.setMucroomname(mucRoomName);
            builder.setMucVoteId(voteId);
            // voteId is a long and optionIndex an int; both are passed on exactly as given, with
            // no range check on this side.
            builder.setOptionIndex(optionIndex);
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else {

            xml.optElement("result", resultText);
        }
        return xml;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            String text = parser.getText();
            this.resultText = text;
            // resultText is set before decoding, so after a failed decode getmResult still returns
            // the text while getmResponse returns null.
            this.response = Akeychat.MucVoteOptionResultResponse.parseFrom(Base64Codec.decode(text));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public MucVoteOptionResultIQ(String mucRoomname, long voteId, int optionIndex) {
        super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#optionresult");
        this.mucRoomName = mucRoomname;
        this.voteId = voteId;
        this.optionIndex = optionIndex;
        this.isRequest = true;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public MucVoteOptionResultIQ() {
        super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#optionresult");
    }

    public static class MucVoteOptionResultIQProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucVoteOptionResultIQ iq = new MucVoteOptionResultIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    // The end tag is matched by local name only, so the #optionresult namespace
                    // fragment plays no part in stopping the loop.
                    if (parser.getName().equals("mucvote")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

}
