/*
 * Asks the server, with a set IQ, to remove the askey data of one username, and reads back an
 * OpBaseResult. A request puts the username into an OfAskeyDataRequestForQR protobuf, which
 * BytesCodec encodes into a req element. For replies, the provider fills a fresh instance from the
 * reply text and keeps both the raw text and the decoded result.
 */
package app.xmpp.iq;

import com.asim.protobuf.Akeychat;

import codec.BytesCodec;

import ak.im.sdk.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class DeleteAskeyIQ extends IQ {
    private String  username;
    private Akeychat.OpBaseResult response;
    private final String logTag="DeleteAskeyIQ";
    /**
     * False on the no-arg instance the provider creates, so serializing a parsed reply writes the
     * stored raw result text rather than a request.
     */
    private boolean isRequest;
    private String resultText;

    public DeleteAskeyIQ() {
        super("removeaskeydata", "http://akey.im/protocol/xmpp/iq/removeaskeydata");
    }
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if(isRequest) {
            Akeychat.OfAskeyDataRequestForQR.Builder builder = Akeychat.OfAskeyDataRequestForQR.newBuilder();
            // The username must be non-null, since generated protobuf string setters throw on
            // null.
            builder.setUsername(username);
            xml.optElement("req", BytesCodec.encodeBytes(builder.build().toByteArray()));
        }else {
            xml.optElement("result", resultText);
        }
        return xml;
    }

    public Akeychat.OpBaseResult getResponse(){ return this.response;}

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            // The raw text is stored before decoding, so resultText is kept even when decoding or
            // protobuf parsing fails and response stays null.
            response = Akeychat.OpBaseResult.parseFrom(BytesCodec.decode(resultText = parser.getText()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static class DeleteAskeyProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser xmlPullParser, int initialDepth) throws Exception {
            DeleteAskeyIQ iq = new DeleteAskeyIQ();
            boolean done = false;
            // Each text node overwrites the response, and the loop ends at the closing
            // removeaskeydata tag.
            while (!done) {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(xmlPullParser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (xmlPullParser.getName().equals("removeaskeydata")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

    public DeleteAskeyIQ(String username) {
        super("removeaskeydata", "http://akey.im/protocol/xmpp/iq/removeaskeydata");
        isRequest=true;
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // The sender JID joins the configured username to the server's XMPP domain with '@'; this
        // is the same domain the request is sent to.
        this.setFrom(AppConfigManager.getInstance().getUsername() + "@" + AppConfigManager.getInstance().getServer().getXmppDomain());
        this.username = username;
    }
}
