/*
 * Registers a soft-shield setting for the user with the server and carries the answer. The
 * six-argument constructor makes a set request from the configured user to the server domain.
 * Serialisation packs the user name, security switch, sn, passcode, key data and public key into a
 * SetSoftShield protobuf and sends it Base64-encoded as req. The provider builds replies with the
 * no-argument constructor and passes each text node under setsoftshield to parseResults, which
 * decodes a UserPublicSetResponse for getResponse.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;

import codec.Base64Codec;

import com.asim.protobuf.Akeychat;
import com.asim.protobuf.Akeychat.SetSoftShield;
import com.asim.protobuf.Akeychat.UserPublicSetResponse;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SetSoftShieldIQ extends IQ {
    private String keyData;
    private String username;
    private String sn;
    private String passcode;
    private String publicKey;
    private String securitySwitch;
    private final String logTag = "SetSoftShieldIQ";
    private boolean isRequest;
    private String result;
    private UserPublicSetResponse response;

    public UserPublicSetResponse getResponse() {
        return response;
    }

    public SetSoftShieldIQ(String publicKey, String username, String autopresence, String sn, String passcode, String keyData) {
        super("setsoftshield", "http://akey.im/protocol/xmpp/iq/setsoftshield");
        isRequest = true;
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(AppConfigManager.getInstance().getUsername()+"@"+ AppConfigManager.getInstance().getServer().getXmppDomain());
        this.publicKey = publicKey;
        this.username = username;
        // The autopresence argument is stored as securitySwitch and sent in that protobuf field.
        this.securitySwitch = autopresence;
        this.sn = sn;
        this.passcode = passcode;
        this.keyData = keyData;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            // Generated protobuf setters reject null, so all six strings must be non-null when the
            // request is serialised.
            SetSoftShield.Builder builder = SetSoftShield.newBuilder();
            builder.setUsername(username);
            builder.setSecuritySwitch(securitySwitch);
            builder.setSn(sn);
            builder.setPasscode(passcode);
            builder.setKeydata(keyData);
            builder.setPublicKey(publicKey);

            SetSoftShield softShield = builder.build();
            xml.optElement("req", Base64Codec.encodeBytes(softShield.toByteArray()));
        } else {
            // Reached only on replies, whose result is the raw text from parseResults, or null
            // before any text arrived.
            xml.optElement("result", result);
        }
        return xml;
    }

    /**
     * Leaves isRequest false and every request field null, so this instance is only fit for
     * holding a parsed reply.
     */
    public SetSoftShieldIQ() {
        super("setsoftshield", "http://akey.im/protocol/xmpp/iq/setsoftshield");
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            result = parser.getText();
            // A decode error is only printed. response stays null on a fresh reply, while result
            // keeps the raw text.
            response = Akeychat.UserPublicSetResponse.parseFrom(Base64Codec.decode(result));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static class SetSoftShieldProvider extends IQProvider {

        public SetSoftShieldProvider() {
            super();
        }


        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {

            SetSoftShieldIQ ret = new SetSoftShieldIQ();


            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    ret.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("setsoftshield")) {
                        done = true;
                    }
                }
            }
            return ret;

        }
    }

}
