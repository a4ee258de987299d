/*
 * Sends an activation code to the server in an "activateuser" get IQ and reads back the server's
 * ActivateUserResponse. The public constructor marks the instance as a request and addresses it to
 * the configured XMPP domain. On receipt, the nested provider creates a blank instance and passes
 * each text node to parseResults. parseResults keeps the raw text and decodes it into the response
 * returned by getmResponse.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import codec.Base64Codec;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ActivateUserIQ extends IQ {
    private final String tag = ActivateUserIQ.class.getSimpleName();
    private String activationCode;
    private Akeychat.ActivateUserResponse response;
    private boolean isRequest;
    public Akeychat.ActivateUserResponse getmResponse() {
        return response;
    }

    private String resultText;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening tag so that child elements can follow it.
        xml.append(">");
       if (isRequest){
           Akeychat.ActivateUserRequest.Builder b=Akeychat.ActivateUserRequest.newBuilder();
           b.setActivationCode(this.activationCode);
           xml.optElement("req", Base64Codec.encodeBytes(b.build().toByteArray()));
       }else {
           xml.optElement("result",resultText);
       }
        return xml;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            String txt=parser.getText();
            this.resultText=txt;
            // A Base64 or protobuf failure is caught below. Because resultText is set before
            // decoding, it still holds the raw text while response stays null.
            response = Akeychat.ActivateUserResponse.parseFrom(Base64Codec.decode(txt));
            Log.i(tag,"we activate user result:" + response.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ActivateUserIQ(String activationCode) {
        super("activateuser", "http://akey.im/protocol/xmpp/iq/activateuser");
        isRequest=true;
        this.activationCode=activationCode;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }
    public ActivateUserIQ(){
        super("activateuser", "http://akey.im/protocol/xmpp/iq/activateuser");
    }


    public static class ActivateUserIQProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            ActivateUserIQ msg = new ActivateUserIQ();
            boolean done = false;
            while (!done) {
                // Each text node inside the element is handed to parseResults, so if there is more
                // than one, the last one decides the response.
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    msg.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Stops only at the closing activateuser tag; end tags with other names are
                    // passed over.
                    if (parser.getName().equals("activateuser")) {
                        done = true;
                    }
                }
            }
            return msg;
        }
    }

}
