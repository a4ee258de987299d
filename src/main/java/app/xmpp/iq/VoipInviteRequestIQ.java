/*
 * Starts a VoIP call by sending an invite for a peer to the server and carries the server's
 * response. The request constructor addresses the IQ from the configured user to the server domain
 * and creates a call id. Serialisation builds a VoipInviteRequest from the peer, call id and type,
 * with desktop support flagged, stores it in inviteRequest and sends it Base64-encoded. The
 * provider builds replies with the no-argument constructor and passes each text node under
 * voipinviterequest to parseResults, which decodes the VoipInviteResponse.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;
import im.utils.StringUtils;

import android.text.TextUtils;

import codec.Base64Codec;

import com.asim.protobuf.Akeychat;
import com.asim.protobuf.Akeychat.VoipInviteRequest;
import com.asim.protobuf.Akeychat.VoipInviteResponse;

import java.util.UUID;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class VoipInviteRequestIQ extends IQ {
    private final String logTag = "VoIPInviteRequestExtension";
    private String currentCallId;
    private VoipInviteRequest inviteRequest;
    private VoipInviteResponse response;

    private String peerJid;
    private Akeychat.VoIPType voipType;
    private String rawResult;
    private boolean isRequest = true;

    public VoipInviteRequestIQ(String peerJid, Akeychat.VoIPType voIPType) {
        super("voipinviterequest", "http://akey.im/protocol/xmpp/iq/voipinviterequest");
        this.peerJid = peerJid;
        this.voipType = voIPType;
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(StringUtils.getJidByName(AppConfigManager.getInstance().getUsername()));
        // The id joins four parts with underscores: the configured user name, the peer's name as
        // StringUtils derives it from the JID, a random UUID and the current time in milliseconds.
        // The result has the form user_peer_uuid_millis, so each new request gets its own id.
        if (TextUtils.isEmpty(currentCallId)) {
            currentCallId = AppConfigManager.getInstance().getUsername() + "_" + StringUtils.getUserNameByJid(this.peerJid) + "_" + UUID.randomUUID() + "_" + System.currentTimeMillis();
            Log.debug(logTag, "voip session id is " + currentCallId);
        }
    }

    /**
     * Set as soon as the request constructor returns, so it can be read before sending; replies
     * built by the provider have none.
     */
    public String getCurrentCallId() {
        return currentCallId;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            VoipInviteRequest.Builder builder = VoipInviteRequest.newBuilder();
            builder.setPeerJid(peerJid);
            builder.setVoipSessionId(currentCallId);
            builder.setType(voipType);
            builder.setSupportDestkop(true);
            // inviteRequest is rebuilt on every serialisation, so getmInviteRequest returns null
            // until the IQ has been serialised once, unless setmInviteRequest supplied one.
            inviteRequest = builder.build();
            xml.optElement("req", Base64Codec.encodeBytes(inviteRequest.toByteArray()));
        } else {
            xml.optElement("result", rawResult);
        }
        return xml;
    }

    public VoipInviteRequest getmInviteRequest() {
        return inviteRequest;
    }

    public VoipInviteResponse getmResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            rawResult = parser.getText();
            // Decode errors are only printed; rawResult still holds the text, and response stays
            // null on a fresh reply.
            response = VoipInviteResponse.parseFrom(Base64Codec.decode(rawResult));
            Log.i(logTag, "we get voip invite request result:" + response);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setmInviteRequest(VoipInviteRequest inviteRequest) {
        this.inviteRequest = inviteRequest;
    }

    /**
     * Leaves the peer, type and call id unset; the instance only holds a parsed reply, and
     * serialising it writes rawResult.
     */
    public VoipInviteRequestIQ() {
        super("voipinviterequest", "http://akey.im/protocol/xmpp/iq/voipinviterequest");
        isRequest = false;
    }

    public static class VoipInviteRequestProvider extends IQProvider {


        public VoipInviteRequestProvider() {
            super();
        }


        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {

            VoipInviteRequestIQ ret = new VoipInviteRequestIQ();


            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    ret.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("voipinviterequest")) {
                        done = true;
                    }
                }
            }
            return ret;
        }
    }

}
