/*
 * Asks the server to delete a desktop session and carries its reply. The public constructor makes
 * a set request whose req child is a Base64 SessionID protobuf. Only the nested provider uses the
 * private constructor, to build the reply, which re-serialises the raw reply text as result.
 * isDeleteRequest picks between these two shapes. The provider hands each text node under
 * desktopsession to parseResults, which decodes an OpBaseResult that callers read through
 * getmResponse.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;

import android.text.TextUtils;

import codec.Base64Codec;

import com.asim.protobuf.Akeychat;
import com.asim.protobuf.Akeychat.OpBaseResult;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class DeleteDesktopSessionIQ extends IQ {
    private final String sessionId;
    private final String logTag = "DeleteDesktopSessionIQ";
    private String result;
    private OpBaseResult baseResult;

    /**
     * True only for the public constructor; it decides whether serialisation writes the request or
     * the stored result.
     */
    private boolean isDeleteRequest;

    public DeleteDesktopSessionIQ(String sessionId) {
        super("desktopsession", "http://akey.im/protocol/xmpp/iq/deletedesktopsession");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());
        this.sessionId = sessionId;
        isDeleteRequest = true;
    }


    /**
     * This constructor reads the current user's JID just as the request constructor does, so
     * building a reply also depends on UserManager's current user.
     */
    private DeleteDesktopSessionIQ() {
        super("desktopsession", "http://akey.im/protocol/xmpp/iq/deletedesktopsession");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());
        sessionId = null;
        isDeleteRequest = false;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isDeleteRequest) {
            String sessionId = this.sessionId;
            //build request
            if (!TextUtils.isEmpty(sessionId)) {
                Akeychat.SessionID.Builder builder = Akeychat.SessionID.newBuilder();
                builder.setSessionid(sessionId);
                Akeychat.SessionID request = builder.build();
                xml.optElement("req", Base64Codec.encodeBytes(request.toByteArray()));
            } else {
                Log.i(logTag, "we set null sessionid");
            }
        } else {
            // result is null until a reply text has been parsed; until then the element is
            // skipped.
            if (result != null) {
                xml.optElement("result", result);
            }
        }
        return xml;
    }

    public OpBaseResult getmResponse() {
        return baseResult;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            // result keeps the raw text even when decoding then fails. In that case baseResult
            // keeps its earlier value, which is null on a fresh reply, and the error is only
            // logged.
            result = parser.getText();
            baseResult = OpBaseResult.parseFrom(Base64Codec.decode(result));
            Log.i(logTag, "parse response response:" + baseResult.toString());

        } catch (Exception e) {
            e.printStackTrace();
            Log.w(logTag, "encounter excp in parse results:" + e.getMessage());
        }
    }

    public static class DeleteDesktopSessionProvider extends IQProvider {

        public DeleteDesktopSessionProvider() {
            super();
        }


        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {

            DeleteDesktopSessionIQ ret = new DeleteDesktopSessionIQ();


            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    ret.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("desktopsession")) {
                        done = true;
                    }
                }
            }
            return ret;
        }
    }

}
