/*
 * Asks the server for basic information about one user by username and decodes the reply. Both
 * constructors address the packet as a get from the current user to the server domain. The public
 * one marks it as a request, and getIQChildElementBuilder writes the username as a Base64-encoded
 * protobuf under req. The provider uses the private constructor, feeds each text event to
 * parseResults and stops at the closing get_feedback_user_info tag.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SimpleUserInfoIq extends IQ {

    private boolean needRequest;

    private String username;

    private String result;

    public SimpleUserInfoIq(String username) {
        super("get_feedback_user_info", "http://akey.im/protocol/xmpp/iq/get_feedback_user_info");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.needRequest = true;
        this.username = username;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        if (needRequest) {
            Akeychat.SimpleUserInfoResquest.Builder builder = Akeychat.SimpleUserInfoResquest.newBuilder();

            // A null username makes the protobuf builder throw, so callers must pass one.
            builder.setUsername(username);

            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(builder.build().toByteArray()));

        } else {
            // Reply instances write result only once parseResults has stored some text; before
            // that the child element stays empty.
            if (result != null) xml.optElement("result", result);
        }
        return xml;
    }

    private Akeychat.SimpleUserInfoResponse response;

    public Akeychat.SimpleUserInfoResponse getmResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            // result is set before decoding, so it keeps the raw text even when parseFrom fails
            // and response stays as it was.
            result = parser.getText();

            response = Akeychat.SimpleUserInfoResponse.parseFrom(Base64Codec.BytesCodec.decode(result));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads both the server configuration and the current user, so these must be loaded before the
     * provider parses any reply.
     */
    private SimpleUserInfoIq() {
        super("get_feedback_user_info", "http://akey.im/protocol/xmpp/iq/get_feedback_user_info");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.needRequest = false;// 此时没有请求内容
    }

    public static class SimpleUserInfoProvider extends IQProvider {


        public SimpleUserInfoProvider() {
            super();
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            SimpleUserInfoIq simpleUserInfoIq = new SimpleUserInfoIq();

            boolean done = false;
            while (!done) {

                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    simpleUserInfoIq.parseResults(parser);

                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("get_feedback_user_info")) {
                    done = true;
                }

            }
            return simpleUserInfoIq;
        }
    }
}
