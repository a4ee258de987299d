/*
 * Fetches the invite list of one call from the server and decodes the protobuf reply. An outgoing
 * request is a get IQ addressed to the server's XMPP domain and sent from the JID built from the
 * configured username. The call id is packed into an McuInviteListRequest and BytesCodec-encoded
 * as the req element. The nested provider creates a reply instance, hands every text event to
 * parseResults and stops at the closing mcuinvitelistrequest tag.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;
import im.utils.StringUtils;

import codec.BytesCodec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class McuInviteListIq extends IQ {
    private final String queryTag="MCUMemberQueryExtension";
    private String result;
    private Akeychat.McuInviteListResponse response;
    private boolean requestMode;
    private String callId;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // Requests write the encoded req; parsed replies write back their raw result text.
        if(requestMode){
            Akeychat.McuInviteListRequest.Builder builder= Akeychat.McuInviteListRequest.newBuilder();
            builder.setCallId(callId);
            xml.optElement("req", BytesCodec.encodeBytes(builder.build().toByteArray()));
        }else
            xml.optElement("result", result);
        return xml;
    }

    public Akeychat.McuInviteListResponse getmResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            result = parser.getText();
            // result is kept even if decoding throws. In that case response keeps its previous
            // value and only a stack trace is printed.
            response = Akeychat.McuInviteListResponse.parseFrom(BytesCodec.decode(result));
            Log.i(queryTag, "we get voip invite request result:" + response);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public McuInviteListIq(String callId) {
        super("mcuinvitelistrequest", "http://akey.im/protocol/xmpp/iq/mcuinvitelistrequest");
        requestMode=true;
        this.callId=callId;
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(StringUtils.getJidByName(AppConfigManager.getInstance().getUsername()));
    }

    /**
     * Used by the provider; it leaves requestMode off and sets no type or addresses.
     */
    public McuInviteListIq() {
        super("mcuinvitelistrequest", "http://akey.im/protocol/xmpp/iq/mcuinvitelistrequest");
        requestMode=false;
    }

    public static class McuInviteListProvider extends IQProvider {
        public McuInviteListProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int depth) throws Exception {
            McuInviteListIq iq = new McuInviteListIq();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("mcuinvitelistrequest")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
