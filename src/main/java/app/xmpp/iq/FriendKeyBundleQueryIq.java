/*
 * Requests a friend's end-to-end key bundle from the server and decodes the protobuf reply. The
 * constructor turns the given name into a username and an optional domain.
 * getIQChildElementBuilder packs these into a FriendE2EKeyBundleQueryRequest, encodes it with
 * BytesCodec and sends it as the req element of a get IQ. The nested provider makes a reply
 * instance, feeds each text event to parseResults and stops at the closing friendkeysbundlequery
 * tag, after which getProtoResponse returns the decoded message.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;
import im.utils.StringUtils;

import android.text.TextUtils;

import codec.BytesCodec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.xmlpull.v1.XmlPullParser;

public class FriendKeyBundleQueryIq extends IQ {
    private boolean requestMode;
    private String result;
    private Akeychat.FriendE2EKeyBundleQueryResponse response;
    String username;
    String domain;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // Reply instances write their raw result only when one was parsed, so an empty reply
        // serializes as a bare child.
        if (!requestMode) {
            if (result != null)
                xml.optElement("result", result);
        } else {
            Akeychat.FriendE2EKeyBundleQueryRequest.Builder reqBuilder = Akeychat.FriendE2EKeyBundleQueryRequest.newBuilder();
            reqBuilder.setUsername(username);
            // Left unset for a plain username, so the request carries a domain only for names that
            // pointed to a known server.
            if (!TextUtils.isEmpty(domain))
                reqBuilder.setDomain(domain);
            xml.optElement("req", BytesCodec.encodeBytes(reqBuilder.build().toByteArray()));
        }
        return xml;
    }

    public Akeychat.FriendE2EKeyBundleQueryResponse getProtoResponse() {
        return response;
    }


    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            result = parser.getText();

            // If decoding fails, result still holds the raw text and response stays as it was.
            response = Akeychat.FriendE2EKeyBundleQueryResponse.parseFrom(BytesCodec.decode(result));
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.w("QueryUGKeyBundleIQ", "encounter excp in parse results" + ex.getMessage());

        }
    }

    public FriendKeyBundleQueryIq(String username) {
        super("friendkeysbundlequery", "http://akey.im/protocol/xmpp/iq/friendkeysbundlequery");
        this.setType(Type.get);
        try {
            // If either JID fails stringprep, the exception is only printed and construction goes
            // on. A failure in setTo also skips setFrom.
            this.setTo(JidCreate.from(AppConfigManager.getInstance().getServer().getXmppDomain()));
            this.setFrom(JidCreate.from(UserManager.getInstance().getUserMe().getJID()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        if (StringUtils.isContainsSplicer(username)) {
            Log.i("QueryUGKeyBundleIQ", "# username is " + username);
            // Example: "alice#s1" splits into "alice" and "s1". If s1 names a known server, the
            // request asks for alice at that server's domain; otherwise the username becomes empty
            // and no domain is set.
            String[] parts = username.split("#");
            Akeychat.ServerSyncResponseV2 server = AppConfigManager.getInstance().getServerById(parts[1]);
            if (server != null) {
                this.username = parts[0];
                domain = server.getDomain();
            } else {
                this.username = "";
                Log.i("QueryUGKeyBundleIQ", "serverById is null");
            }
        } else
            this.username = username;
        requestMode = true;
    }

    public FriendKeyBundleQueryIq() {
        super("friendkeysbundlequery", "http://akey.im/protocol/xmpp/iq/friendkeysbundlequery");
        this.setType(Type.get);
        requestMode = false;
    }

    public static class FriendKeyBundleQueryProvider extends IQProvider {
        public FriendKeyBundleQueryProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int depth) throws Exception {
            FriendKeyBundleQueryIq iq = new FriendKeyBundleQueryIq();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("friendkeysbundlequery")) {
                    done = true;
                }
            }
            return iq;
        }
    }

}
