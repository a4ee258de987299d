/*
 * Asks the server, in a "cleanallmessageforuser" set IQ, to clear every message for one user, and
 * decodes the OpBaseResult it returns. The public constructor stores the user name, which
 * getIQChildElementBuilder wraps in a CleanAllMessageForUserRequest, Base64-encodes and writes as
 * <req>. The nested provider builds its instance through the private constructor and passes each
 * text node to parseResults to decode the reply.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import codec.Base64Codec;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ClearAllMessageIQ extends IQ {

    public Akeychat.OpBaseResult getmDelSessionResult() {
        return delSessionResult;
    }

    private Akeychat.OpBaseResult delSessionResult;
    private final String userName;

    private final String logTag = "ClearAllMessageIQ";

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // Null only on instances made by the provider; those write nothing but the closing
        // bracket.
        if (userName != null) {
            Akeychat.CleanAllMessageForUserRequest.Builder builder = Akeychat.CleanAllMessageForUserRequest.newBuilder();
            builder.setUsername(userName);
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        }
        return xml;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        String result_str = null;
        try {

            result_str = parser.getText();
            // On a Base64 or protobuf failure, the warning below is logged and delSessionResult
            // stays null, which is then what getmDelSessionResult returns.
            delSessionResult = Akeychat.OpBaseResult.parseFrom(Base64Codec.decode(result_str));
            Log.i(logTag, "parse result text:" + result_str);
        } catch (Exception ex) {
            Log.w(logTag, "encounter excp in parse results" + ex.getMessage());
        }
    }

    private ClearAllMessageIQ() {
        super("cleanallmessageforuser", "http://akey.im/protocol/xmpp/iq/cleanallmessageforuser");
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // The parse path also reads the signed-in user's JID here, so parsing a reply depends on
        // UserManager having a current user.
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.userName = null;

    }

    public ClearAllMessageIQ(String userName) {
        super("cleanallmessageforuser", "http://akey.im/protocol/xmpp/iq/cleanallmessageforuser");
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.userName = userName;

    }

    public static class ClearAllMessageIQProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            ClearAllMessageIQ iq = new ClearAllMessageIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);

                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("cleanallmessageforuser"))
                        done = true;
                }
            }
            return iq;
        }
    }
}
