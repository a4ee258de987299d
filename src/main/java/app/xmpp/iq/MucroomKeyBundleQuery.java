/*
 * Sends the mucroomkeysbundlequery get for one room and decodes the answer. On the request side, a
 * protobuf naming the room is encoded as Base64 inside a req element. On the reply side, the
 * nested provider forwards each text node to parseResults. There the text is Base64-decoded and
 * parsed into the E2E key bundle response that getProtoResponse exposes.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import codec.Base64Codec;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Queries the end-to-end key bundle of a room (its private bundle, for members).
 */
public class MucroomKeyBundleQuery extends IQ {
    private static final String ELEMENT = "mucroomkeysbundlequery";
    private static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mucroomkeysbundlequery";
    private boolean request;
    private String roomName;
    /**
     * Null for requests and for replies whose text never decoded and parsed.
     */
    private Akeychat.MucroomE2EKeyBundleQueryResponse response;
    private String result;

    /** Outgoing request, a get to the server domain. */
    public MucroomKeyBundleQuery(String roomName) {
        super(ELEMENT, NAMESPACE);
        this.roomName = roomName;
        request = true;
        setType(Type.get);
        // Addressed to the configured server's XMPP domain, not to the room itself.
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    /** Used by the provider for replies. */
    public MucroomKeyBundleQuery() {
        super(ELEMENT, NAMESPACE);
    }

    public Akeychat.MucroomE2EKeyBundleQueryResponse getProtoResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (request) {
            Akeychat.MucroomE2EKeyBundleQueryRequest.Builder builder = Akeychat.MucroomE2EKeyBundleQueryRequest.newBuilder();
            builder.setMucroomname(roomName);
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else {
            xml.optElement("result", result);
        }
        return xml;
    }

    protected void parseResults(XmlPullParser parser) {
        try {
            result = parser.getText();
            // Any failure, in Base64 decoding or in protobuf parsing, is caught and logged, so the
            // provider still returns the IQ with a null or earlier response.
            response = Akeychat.MucroomE2EKeyBundleQueryResponse.parseFrom(Base64Codec.decode(result));
        } catch (Exception e) {
            Log.w("MucroomKeyBundleQuery", "bad reply:" + e.getMessage());
        }
    }

    public static class MucroomKeyBundleQueryProvider extends IQProvider<MucroomKeyBundleQuery> {
        @Override
        public MucroomKeyBundleQuery parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucroomKeyBundleQuery iq = new MucroomKeyBundleQuery();
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    // Depth equals initialDepth only at the end tag of this IQ's child element,
                    // which ends the loop.
                    break;
                }
            }
            return iq;
        }
    }
}
