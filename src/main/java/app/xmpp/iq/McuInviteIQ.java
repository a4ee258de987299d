/*
 * Sends a multi-party call invitation as a get IQ to the XMPP domain and decodes the server's
 * answer. The full constructor records the call id, subject, call type, the invited members, the
 * members to push to and an optional group name. Serialization packs these into a protobuf
 * McuInviteRequest, sent Base64-encoded in "req". The no-argument constructor marks an instance as
 * a reply; the provider fills it by decoding each text event into an McuInviteResponse, which
 * getmResponse returns.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;
import im.utils.StringUtils;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class McuInviteIQ extends IQ {

    /**
     * True only for instances made by the full constructor; reply instances serialize their raw
     * resultText under "result" instead.
     */
    private boolean isRequest;
    private String callId;
    private ArrayList<String> memberList;//邀请成员列表
    private ArrayList<String> pushList;//推送成员列表

    private String subject;
    private Akeychat.McuType type;

    private Akeychat.McuInviteResponse response;

    private String resultText;
    private final String logTag = "MCUPushRequestExtension";
    private String groupName;

    public McuInviteIQ(String callId, String subject, ArrayList<String> memberList, Akeychat.McuType type, ArrayList<String> pushList,String groupName) {
        super("mcuinviterequest","http://akey.im/protocol/xmpp/iq/mcuinviterequest");
        this.isRequest = true;
        this.callId = callId;
        this.memberList = memberList;
        this.pushList = pushList;
        this.type = type;
        this.subject = subject;
        this.groupName = groupName;

        this.setType(IQ.Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // The sender is the JID derived from the configured username.
        this.setFrom(StringUtils.getJidByName(AppConfigManager.getInstance().getUsername()));
        Log.i("mcutest","name is "+groupName);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
        builder.append(">");
        if (isRequest) {
            Akeychat.McuInviteRequest.Builder pushRequest = Akeychat.McuInviteRequest.newBuilder();
            pushRequest.setCallId(this.callId);
            pushRequest.setSubject(subject);
            pushRequest.addAllMemberlist(memberList);
            pushRequest.addAllPushlist(pushList);
            pushRequest.setType(this.type);
            // The group name is set only when it is non-empty, so null never reaches the protobuf
            // setter, which rejects null, and an empty name leaves the field unset.
            if(!TextUtils.isEmpty(groupName))pushRequest.setGroupname(this.groupName);
            builder.optElement("req", Base64Codec.BytesCodec.encodeBytes(pushRequest.build().toByteArray()));
        } else
            builder.optElement("result", resultText);
        return builder;
    }

    public Akeychat.McuInviteResponse getmResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            // On a decoding failure only the stack trace is printed, and response keeps any
            // earlier value.
            response = Akeychat.McuInviteResponse.parseFrom(Base64Codec.BytesCodec.decode(resultText));
            Log.i(logTag, "we get VoIP invite request result:" + response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class McuInviteIQProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            McuInviteIQ result = new McuInviteIQ();
            boolean done = false;
            // Ends at the closing mcuinviterequest tag; each text event before it is decoded in
            // turn.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    result.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("mcuinviterequest")) {
                    done = true;
                    break;
                }
            }
            return result;
        }

    }

    public McuInviteIQ() {
        super("mcuinviterequest","http://akey.im/protocol/xmpp/iq/mcuinviterequest");
        isRequest = false;
    }

}
