/*
 * Builds and parses the XMPP IQ exchange for the cancelusersubrequest element. The three-argument
 * constructor prepares a get IQ addressed to the configured server domain.
 * getIQChildElementBuilder then packs the request ID, SMS code and reason into a protobuf, which
 * travels Base64-encoded inside a req child. The nested provider handles the reply: it creates an
 * instance marked as a non-request, feeds each text node to parseResults, and stops at the closing
 * cancelusersubrequest tag. The decoded response is read through getmResponse, which stays null if
 * no text arrived or decoding failed.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import ak.im.sdk.manager.AppConfigManager;

public class CancelUserSubIQ extends IQ {
    private final String tag = CancelUserSubIQ.class.getSimpleName();
    private String resultText;
    /**
     * Starts true for every instance, so only the provider's explicit reset makes an IQ echo
     * resultText instead of building a request.
     */
    private boolean isRequest = true;
    private Akeychat.CancelUserSubResponse response;
    private String requestId;
    private String smsCode;
    private String reason;
    public CancelUserSubIQ() {
        super("cancelusersubrequest", "http://akey.im/protocol/xmpp/iq/cancelusersubrequest");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain() );
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening tag written by the IQ base class before any child element is
        // appended.
        xml.append(">");
        if (isRequest) {
            Akeychat.CancelUserSubRequest.Builder req = Akeychat.CancelUserSubRequest.newBuilder();
            req.setReqid(requestId);
            req.setSmscode(smsCode);
            req.setReason(reason);
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(req.build().toByteArray()));
        } else {
            xml.optElement("result", resultText);
        }
        return xml;
    }

    public Akeychat.CancelUserSubResponse getmResponse() {
        return response;
    }

    /**
     * Called once per text event; a decode or protobuf failure is only printed, leaving response
     * as it was.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            response = Akeychat.CancelUserSubResponse.parseFrom(Base64Codec.BytesCodec.decode(resultText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class CancelUserSubProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            CancelUserSubIQ iq = new CancelUserSubIQ();
            // Marks the parsed reply so that serialising it writes the result element rather than
            // a fresh request.
            iq.isRequest = false;
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("cancelusersubrequest")) {
                    done = true;
                }
            }
            return iq;
        }
    }

    /**
     * The only constructor that fills the three request fields that getIQChildElementBuilder
     * packs.
     */
    public CancelUserSubIQ(String requestId, String smsCode, String reason) {
        super("cancelusersubrequest", "http://akey.im/protocol/xmpp/iq/cancelusersubrequest");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.requestId = requestId;
        this.smsCode = smsCode;
        this.reason = reason;
    }
}
