/*
 * Sends a set request that closes a vote in a room, identified by room name and vote id, and
 * decodes the server's reply. The request form packs both values into a Base64-encoded protobuf
 * under req. The provider's instance, made without arguments, keeps the raw reply text in result
 * and the decoded protobuf in response. It fills both from each text event up to the closing
 * mucvote tag.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import ak.im.sdk.manager.AppConfigManager;

public class MucVoteCloseIq extends IQ {
    private boolean needRequest;

    private String mucRoomName;
    /**
     * Any long is passed on unchecked, zero and negative ids included.
     */
    private long voteId;
    private String result;

    private Akeychat.MucVoteCloseResponse response;

    public MucVoteCloseIq(String mucRoomName, long voteId) {
        super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#close");
        this.mucRoomName = mucRoomName;
        this.voteId = voteId;
        this.needRequest = true;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());

    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        // needRequest is false only on reply instances from the no-arg constructor. Those echo the
        // raw reply text under "result".
        if (needRequest) {
            Akeychat.MucVoteCloseRequest.Builder builder = Akeychat.MucVoteCloseRequest.newBuilder();
            // The protobuf builder throws NullPointerException for a null string, so mucRoomName
            // must be non-null when a request is written.
            builder.setMucroomname(mucRoomName);

            builder.setMucVoteId(voteId);

            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(builder.build().toByteArray()));

        } else {
            xml.optElement("result", result);
        }
        return xml;
    }

    public Akeychat.MucVoteCloseResponse getmResponse() {
        return response;
    }

    public String getmResult() {
        return result;
    }


    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            // result is stored before decoding, so a reply that fails to decode still leaves its
            // raw text readable through getmResult, while response keeps its previous value.
            result = parser.getText();

            response = Akeychat.MucVoteCloseResponse.parseFrom(Base64Codec.BytesCodec.decode(result));


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * needRequest keeps its default false, so this instance writes result instead of req.
     */
    public MucVoteCloseIq() {
        super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#close");
    }

    public static class MucVoteCloseProvider extends IQProvider {


        public MucVoteCloseProvider() {
            super();
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            // Each text event overwrites result, so with several text nodes only the last raw text
            // remains.
            MucVoteCloseIq iq = new MucVoteCloseIq();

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
