/*
 * Batch-fetches public user info. The list constructor makes a get to the server domain, and
 * getIQChildElementBuilder strips any "#serverId" suffix from each name before sending the names
 * as a Base64 protobuf request. The nested provider fills a no-argument instance from each text
 * node of the reply via parseResults. getPublicUsers then turns the decoded stranger entries into
 * Users through UserManager, passing the domain of the reply's sender.
 */
package app.xmpp.iq;

import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import codec.Base64Codec;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Fetches the public info of the named users (names of this server, or "name#serverId" of
 * another); the reply's users come back as Users, like PublicUserQueryIQ's.
 */
public class PublicUserIq extends IQ {
    private static final String ELEMENT = "publicuserbatch";
    private static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/publicuserbatch";
    private boolean request;
    private List<String> usernames;
    private Akeychat.PublicUserBatchGetResponse response;
    private String result;

    public PublicUserIq(List<String> usernames) {
        super(ELEMENT, NAMESPACE);
        this.usernames = usernames;
        request = true;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    /**
     * Used by the provider to hold a reply; usernames stays null, so only the result branch is
     * serialized.
     */
    public PublicUserIq() {
        super(ELEMENT, NAMESPACE);
    }

    public Akeychat.PublicUserBatchGetResponse getmResponse() {
        return response;
    }

    /** The users of the reply, each tagged with the domain the reply came from. */
    public List<User> getPublicUsers() {
        List<User> users = new ArrayList<>();
        // A reply that was never decoded yields an empty list rather than null.
        if (response == null) {
            return users;
        }
        // Null when the reply carries no from address.
        String domain = getFrom() == null ? null : getFrom().getDomain().toString();
        for (Akeychat.StrangerInfo info : response.getPublicUserListList()) {
            User user = UserManager.getInstance().generateAStranger(info, domain);
            // Entries that generateAStranger does not turn into a User are skipped.
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (request) {
            Akeychat.PublicUserBatchGetRequest.Builder builder = Akeychat.PublicUserBatchGetRequest.newBuilder();
            for (String name : usernames) {
                // Keeps the text before the first "#": "alice#s2" sends "alice", a plain "bob" is
                // sent as is, and "#s2" sends an empty name.
                builder.addUsernames(name.contains("#") ? name.split("#")[0] : name);
            }
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else {
            xml.optElement("result", result);
        }
        return xml;
    }

    protected void parseResults(XmlPullParser parser) {
        try {
            result = parser.getText();
            // response is replaced only after both decoding and parsing succeed; failures are just
            // logged.
            response = Akeychat.PublicUserBatchGetResponse.parseFrom(Base64Codec.decode(result));
        } catch (Exception e) {
            Log.w("PublicUserIq", "bad reply:" + e.getMessage());
        }
    }

    public static class PublicUserIqProvider extends IQProvider<PublicUserIq> {
        @Override
        public PublicUserIq parse(XmlPullParser parser, int initialDepth) throws Exception {
            PublicUserIq iq = new PublicUserIq();
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                }
            }
            return iq;
        }
    }
}
