/*
 * Requests a group's sign-in ranking from the server and holds the decoded MucSignInRankingResult.
 * The public constructor marks the IQ as a get request and stores the room name and RankingType.
 * getIQChildElementBuilder packs these into a BytesCodec-encoded protobuf under req. The provider
 * builds a blank instance through the private constructor and decodes each text node inside
 * mucsignin into result.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;
import codec.BytesCodec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MucSignInRankingIQ extends IQ {
    private final String roomName;
    private final String logTag = "SignRankExtension";
    /**
     * True only for instances made by the public constructor; it chooses between writing the
     * request and echoing result.
     */
    boolean isRequest;
    private Akeychat.RankingType rankingType;
    private Akeychat.MucSignInRankingResult result;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the half-open mucsignin start tag before any nested element.
        xml.append(">");
        if (isRequest) {
            Akeychat.MucSignInRankingQueryRequest.Builder builder = Akeychat.MucSignInRankingQueryRequest.newBuilder();
            builder.setMucroomname(roomName);
            builder.setRankingType(rankingType);
            xml.optElement("req", BytesCodec.encodeBytes(builder.build().toByteArray()));
        } else {
            // On the reply side, optElement writes result through its string form and omits it
            // while result is null.
            xml.optElement("result", result);
        }
        return xml;
    }


    public Akeychat.MucSignInRankingResult getmResult() {
        return result;
    }

    /**
     * Logs the server return code. A failed decode is logged and keeps the previous result.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            result = Akeychat.MucSignInRankingResult.parseFrom(BytesCodec.decode(parser.getText()));
            Log.i(logTag, "update reuslt:" + result.getResult().getReturnCode());
        } catch (Exception e) {
            Log.w(logTag, "encounter excp in parse results" + e.getMessage());
        }
    }

    /**
     * Leaves type and addresses unset and isRequest false; the provider uses it for replies.
     */
    private MucSignInRankingIQ() {
        super("mucsignin", "http://akey.im/protocol/xmpp/iq/mucsignin#ranking");
        roomName = null;
    }

    public MucSignInRankingIQ(String rName, Akeychat.RankingType rt) {
        super("mucsignin", "http://akey.im/protocol/xmpp/iq/mucsignin#ranking");
        setType(Type.get);
        isRequest = true;
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.roomName = rName;
        rankingType = rt;
    }

    public static class MucSignInRankingProvider extends IQProvider {
        public MucSignInRankingProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucSignInRankingIQ iq = new MucSignInRankingIQ();
            boolean done = false;

            // Each text node replaces result; parsing stops at the closing mucsignin tag.
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("mucsignin")) {
                    done = true;
                }
            }

            return iq;
        }
    }
}
