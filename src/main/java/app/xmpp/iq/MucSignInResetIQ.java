/*
 * Asks the server to reset sign-in data for one group, sent as a set IQ from the current user's
 * JID to the server domain. The public constructor flags the IQ as a request.
 * getIQChildElementBuilder then writes a BytesCodec-encoded MucSignInResetRequest under req. The
 * provider fills a blank instance by decoding each text node of the mucsignin reply into
 * resetResponse, which callers read through getmUpdateResult.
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

public class MucSignInResetIQ extends IQ {
    private final String mucRoomName;
    private final String logTag = "SignInfoExtension";
    /**
     * Set only by the public constructor; false selects the reply form, which echoes
     * resetResponse.
     */
    boolean isRequest;
    private Akeychat.MucSignInResetResponse resetResponse;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the half-open mucsignin start tag so the nested element follows inside it.
        xml.append(">");
        if (isRequest) {
            Akeychat.MucSignInResetRequest.Builder builder = Akeychat.MucSignInResetRequest.newBuilder();
            builder.setMucroomname(mucRoomName);
            xml.optElement("req", BytesCodec.encodeBytes(builder.build().toByteArray()));
        } else xml.optElement("result", resetResponse);
        return xml;
    }

    public Akeychat.MucSignInResetResponse getmUpdateResult() {
        return resetResponse;
    }

    /**
     * Logs the decoded return code. On any exception it only logs, so resetResponse keeps its last
     * value.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resetResponse = Akeychat.MucSignInResetResponse.parseFrom(BytesCodec.decode(parser.getText()));
            Log.i(logTag, "update reuslt:" + resetResponse.getResult().getReturnCode());
        } catch (Exception e) {
            Log.w(logTag, "encounter excp in parse results" + e.getMessage());
        }
    }

    /**
     * Used by the provider; type, addresses and isRequest stay at their defaults.
     */
    private MucSignInResetIQ() {
        super("mucsignin", "http://akey.im/protocol/xmpp/iq/mucsignin#reset");
        mucRoomName = null;
    }

    public MucSignInResetIQ(String roomName) {
        super("mucsignin", "http://akey.im/protocol/xmpp/iq/mucsignin#reset");
        setType(Type.set);
        isRequest = true;
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        mucRoomName = roomName;
    }

    public static class MucSignInResetProvider extends IQProvider {
        public MucSignInResetProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucSignInResetIQ iq = new MucSignInResetIQ();
            boolean done = false;

            // Later text nodes overwrite earlier ones; the closing mucsignin tag ends the loop.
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
