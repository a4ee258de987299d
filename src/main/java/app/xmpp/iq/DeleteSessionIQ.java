/*
 * Builds the XMPP IQ that asks the server to delete one chat session, and parses the server's
 * reply. A request carries a protobuf ChatSessionDeleteRequest, encoded to text with BytesCodec,
 * in a req element inside session. The nested provider decodes the reply text into a
 * ChatSessionDeleteResponse. Both constructors address the IQ from the current user's JID to the
 * server's XMPP domain.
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

public class DeleteSessionIQ extends IQ {
    private final String logTag = "DeleteSessionExtension";
    private final String sessionId;
    /**
     * Stays null until parseResults decodes a reply; callers read it through getmDelSessionResult.
     */
    private Akeychat.ChatSessionDeleteResponse response;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the half-open session start tag so that req nests inside it.
        xml.append(">");
        // The provider's instance has a null id, so a parsed reply serialises as an empty session
        // element.
        if (sessionId != null) {
            Akeychat.ChatSessionDeleteRequest.Builder builder = Akeychat.ChatSessionDeleteRequest.newBuilder();
            builder.setSessionId(sessionId);
            xml.optElement("req", BytesCodec.encodeBytes(builder.build().toByteArray()));
        }
        return xml;
    }

    public Akeychat.ChatSessionDeleteResponse getmDelSessionResult() {
        return response;
    }

    /**
     * Decodes the current TEXT event. A decode or protobuf error is only logged and leaves
     * response unchanged.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            String text = parser.getText();
            response = Akeychat.ChatSessionDeleteResponse.parseFrom(BytesCodec.decode(text));
            Log.i(logTag, "parse result text:" + text);
        } catch (Exception e) {
            Log.w(logTag, "encounter excp in parse results" + e.getMessage());
        }
    }

    /**
     * Used only by the provider, but it still reads the user's JID and the server domain from the
     * managers.
     */
    private DeleteSessionIQ() {
        super("session", "http://akey.im/protocol/xmpp/iq/session#delete");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        sessionId = null;
    }

    public DeleteSessionIQ(String sessionId) {
        super("session", "http://akey.im/protocol/xmpp/iq/session#delete");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.sessionId = sessionId;
    }

    public static class DeleteSessionProvider extends IQProvider {
        public DeleteSessionProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            DeleteSessionIQ iq = new DeleteSessionIQ();
            boolean done = false;
            // Each text node overwrites response, so the last decoded node wins. The loop ends at
            // the closing session tag.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("session"))
                    done = true;
            }
            return iq;
        }
    }
}
