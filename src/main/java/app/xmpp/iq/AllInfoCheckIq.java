/*
 * Builds and parses the allinfocheck IQ, which asks the server about categories of account
 * information keyed 1 to 5 and decodes its protobuf reply. A request starts from a
 * SparseBooleanArray of those keys. It is serialized as an AllInfoCheckRequest, encoded as text by
 * Base64Codec and sent inside a req element. Replies arrive through AllInfoCheckProvider, which
 * creates an empty instance and feeds each text node to parseResults. getmAllCheckResponse then
 * returns the decoded AllInfoCheckResponse.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import im.utils.Log;

import android.util.SparseBooleanArray;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class AllInfoCheckIq extends AddressedIQ {
    private static final String TAG = "i";
    private boolean isRequest;
    /**
     * Maps category keys 1 to 5 to the flag sent for each. Only the public constructor sets it, so
     * instances built by the provider keep it null.
     */
    private SparseBooleanArray infoFlags;
    private String resultText;
    private Akeychat.AllInfoCheckResponse response;

    /**
     * Only the provider uses this constructor. It leaves isRequest false and infoFlags null, so
     * serializing such an instance writes the result element instead of a request.
     */
    private AllInfoCheckIq() {
        super("allinfocheck", "http://akey.im/protocol/xmpp/iq/allinfocheck", null);
    }

    /**
     * A null map is rejected here, so serialization of a request always has flags to copy.
     */
    public AllInfoCheckIq(SparseBooleanArray flags, IQFromTo account) {
        super("allinfocheck", "http://akey.im/protocol/xmpp/iq/allinfocheck", account);
        if (flags == null) {
            throw new IllegalArgumentException("sync info shouldnot be null");
        }
        this.isRequest = true;
        this.infoFlags = flags;
        setType(Type.get);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening tag that Smack has already half-written with the element name and
        // namespace, so the children that follow land inside it.
        xml.append(">");
        Akeychat.AllInfoCheckRequest.Builder req = Akeychat.AllInfoCheckRequest.newBuilder();
        if (this.infoFlags != null) {
            // Whenever flags are present, the request also carries the whole Akeychat file
            // descriptor as serialized bytes.
            req.setFileDescriptorProto(Akeychat.getDescriptor().toProto().toByteString());
            for (int i = 0; i < this.infoFlags.size(); i++) {
                int type = this.infoFlags.keyAt(i);
                // Keys outside 1 to 5 are skipped. For example, flags {1: true, 4: false} set
                // publicInfo to true and friends to false and leave the other fields unset.
                switch (type) {
                    case 1:
                        req.setPublicInfo(this.infoFlags.get(type));
                        break;
                    case 2:
                        req.setPrivateInfo(this.infoFlags.get(type));
                        break;
                    case 3:
                        req.setAkeyXiaomiInfo(this.infoFlags.get(type));
                        break;
                    case 4:
                        req.setFriends(this.infoFlags.get(type));
                        break;
                    case 5:
                        req.setMucrooms(this.infoFlags.get(type));
                        break;
                }
            }
        }
        if (this.isRequest) {
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(req.build().toByteArray()));
        } else {
            // optElement writes nothing when resultText is null, so the child element is then left
            // empty.
            xml.optElement("result", this.resultText);
        }
        return xml;
    }

    public Akeychat.AllInfoCheckResponse getmAllCheckResponse() {
        return this.response;
    }

    /**
     * A decode failure is logged and swallowed, so response keeps its earlier value, which is null
     * if no text node has decoded yet.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            this.resultText = parser.getText();
            this.response = Akeychat.AllInfoCheckResponse.parseFrom(Base64Codec.BytesCodec.decode(this.resultText));
            Log.i(TAG, "we get result:" + this.response.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter exception when parse result:" + this.resultText);
        }
    }

    public static class AllInfoCheckProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            AllInfoCheckIq result = new AllInfoCheckIq();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                // Each text node is decoded in turn, so the last successful one wins.
                if (eventType == XmlPullParser.TEXT) {
                    result.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("allinfocheck")) {
                    done = true;
                }
            }
            return result;
        }
    }
}
