/*
 * Asks the server for one user's status. The public constructor flags a request and stores the
 * user name. That name is sent as a BytesCodec-encoded UserStatusResquest under req, in a get IQ
 * from the current user's JID to the server domain. The private constructor builds the reply form
 * for the provider, which decodes each text node of get_user_status into a UserStatusResponse.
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

public class UserStatusQuery extends IQ {
    private String userName;
    private Akeychat.UserStatusResponse response;
    private String resultText;
    /**
     * True for outgoing queries, false for provider-built replies; it decides what the child
     * element holds.
     */
    private boolean isRequest;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the half-open get_user_status start tag before the nested element.
        xml.append(">");
        if (isRequest) {
            Akeychat.UserStatusResquest.Builder builder = Akeychat.UserStatusResquest.newBuilder();
            builder.setUsername(userName);
            xml.optElement("req", BytesCodec.encodeBytes(builder.build().toByteArray()));
        } else if (resultText != null) {
            xml.optElement("result", resultText);
        }
        return xml;
    }

    public Akeychat.UserStatusResponse getmResponse() {
        return response;
    }

    /**
     * Keeps the raw text even when decoding fails; on failure only a stack trace is printed and
     * response keeps its previous value.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            response = Akeychat.UserStatusResponse.parseFrom(BytesCodec.decode(resultText));
            Log.debug("QueryFeedbackUserStatus", "resp " + response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public UserStatusQuery(String userName) {
        super("get_user_status", "http://akey.im/protocol/xmpp/iq/get_user_status");
        setType(IQ.Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        isRequest = true;
        this.userName = userName;
    }

    /**
     * Reply form for the provider. It still sets type and both addresses from the managers, but
     * leaves isRequest false.
     */
    private UserStatusQuery() {
        super("get_user_status", "http://akey.im/protocol/xmpp/iq/get_user_status");
        setType(IQ.Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        isRequest = false;
    }

    public static class UserStatusProvider extends IQProvider {
        public UserStatusProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            UserStatusQuery mucQueryIQ = new UserStatusQuery();
            boolean done = false;
            // The last text node decoded before the closing get_user_status tag determines
            // response.
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    mucQueryIQ.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("get_user_status")) {
                    done = true;
                }
            }

            return mucQueryIQ;
        }
    }
}
