/*
 * Sends a question and a session id to the server as a get IQ and reads the answer back. On the
 * request side, content and sessionId are packed into a CustomerAskRequest protobuf,
 * Base64-encoded and written as a req child. For each incoming customer_ask element, the nested
 * provider builds an empty instance and feeds every text node to parseResults until the closing
 * customer_ask tag. Callers then read the decoded CustomerAskResponse through getResponse.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import codec.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class CustomerAskIQ extends IQ {
    String content;
    String sessionId;
    private Akeychat.CustomerAskResponse response;
    private final String askTag = "AskAi";


    public CustomerAskIQ(String content, String sessionId) {
        super("customer_ask", "http://akey.im/protocol/xmpp/iq/customer_ask");
        this.setType(Type.get);
        // The IQ goes to the configured XMPP domain, and the sender is the configured user name
        // joined to that same domain with an @.
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(AppConfigManager.getInstance().getUsername()+"@"+ AppConfigManager.getInstance().getServer().getXmppDomain());
        this.content = content;
        this.sessionId = sessionId;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening tag of the child element, so the req element that follows is nested
        // inside it.
        xml.append(">");
        Akeychat.CustomerAskRequest.Builder builder = Akeychat.CustomerAskRequest.newBuilder();
        builder.setContent(content);
        builder.setSessionId(sessionId);

        Akeychat.CustomerAskRequest request = builder.build();
        xml.optElement("req", Base64Codec.encodeBytes(request.toByteArray()));
        return xml;
    }



    /**
     * The provider uses this constructor for replies; content and sessionId stay null, so the
     * instance is only good for reading a response.
     */
    public CustomerAskIQ() {
        super("customer_ask", "http://akey.im/protocol/xmpp/iq/customer_ask");
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        String raw = parser.getText();
        // Failures are not caught here, so invalid Base64 or protobuf text makes the provider's
        // parse throw.
        response = Akeychat.CustomerAskResponse.parseFrom(Base64Codec.decode(raw));
        Log.w(askTag, "response: "+response);
    }

    public static class CustomerAskProvider extends IQProvider {

        public CustomerAskProvider() {
            super();
        }


        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {

            CustomerAskIQ ret = new CustomerAskIQ();


            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    ret.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("customer_ask")) {
                        done = true;
                    }
                }
            }
            return ret;

        }
    }

    /**
     * Null until a reply text has been parsed.
     */
    public Akeychat.CustomerAskResponse getResponse() {
        return response;
    }

}
