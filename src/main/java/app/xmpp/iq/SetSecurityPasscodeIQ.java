/*
 * Sends a set IQ that updates a user's security passcode settings. The username, switch value, sn,
 * passcode and key data go into a SetSecurityPasscode protobuf, which BytesCodec encodes into a
 * req element. The provider reads the reply into a no-arg instance, decodes it as a
 * UserPublicSetResponse and keeps the raw text as well.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import codec.BytesCodec;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SetSecurityPasscodeIQ extends IQ {
    private String username;
    private String securitySwitch;
    private String sn;
    private String passcode;
    private String keyData;
    private Akeychat.UserPublicSetResponse response;
    private final String logTag="SetSecurityPasscodeIQ";
    /**
     * Only the five-argument constructor sets this. The provider's instance leaves it false and
     * serializes resultText instead.
     */
    private boolean isRequest;

    public SetSecurityPasscodeIQ() {
        super("setsecuritypasscode", "http://akey.im/protocol/xmpp/iq/setsecuritypasscode");
    }
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if(isRequest) {
            Akeychat.SetSecurityPasscode.Builder builder = Akeychat.SetSecurityPasscode.newBuilder();
            // All five values go through protobuf string setters, which throw on null, so the
            // constructor's arguments must be non-null.
            builder.setUsername(username);
            builder.setSecuritySwitch(securitySwitch);
            builder.setSn(sn);
            builder.setPasscode(passcode);
            builder.setKeydata(keyData);
            // The built message is turned into bytes, then encoded by BytesCodec as the text of
            // req.
            xml.optElement("req", BytesCodec.encodeBytes(builder.build().toByteArray()));
        }else {
            xml.optElement("result", resultText);
        }
        return xml;
    }

    public static class SetSecurityPasscodeProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser xmlPullParser, int initialDepth) throws Exception {
            SetSecurityPasscodeIQ iq = new SetSecurityPasscodeIQ();
            boolean done = false;
            // Each text node is decoded in turn, with the last one winning, until the closing
            // setsecuritypasscode tag.
            while (!done) {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(xmlPullParser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (xmlPullParser.getName().equals("setsecuritypasscode")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }
    /**
     * Raw encoded reply text; it is declared here but also used by the serializer above.
     */
    private String resultText;
    public Akeychat.UserPublicSetResponse getResponse(){ return this.response;}

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            // resultText is assigned before decoding, so it survives a failed decode while
            // response stays null.
            response = Akeychat.UserPublicSetResponse.parseFrom(BytesCodec.decode(resultText = parser.getText()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SetSecurityPasscodeIQ(String username, String securitySwitch, String sn, String passcode, String keyData) {
     super("setsecuritypasscode", "http://akey.im/protocol/xmpp/iq/setsecuritypasscode");
     isRequest=true;
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // The sender is built as username@domain from the app configuration, not from the username
        // argument.
        this.setFrom(AppConfigManager.getInstance().getUsername() + "@" + AppConfigManager.getInstance().getServer().getXmppDomain());
        // These fields are per instance, so each request serializes the values it was
        // constructed with.
        this.username = username;
        this.securitySwitch = securitySwitch;
        this.sn = sn;
        this.passcode = passcode;
        this.keyData = keyData;
    }
}
