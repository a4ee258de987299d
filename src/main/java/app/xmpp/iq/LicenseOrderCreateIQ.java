/*
 * Requests creation of a license order. The request constructor fills in order type, pay type and
 * count, and serialization packs them into a Base64 LicenseOrderCreateRequest inside a req element
 * addressed to the server's XMPP domain. The nested provider builds a blank instance for replies,
 * storing the licensepay text and its decoded LicenseOrderCreateResponse, which getmResponse
 * returns.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class LicenseOrderCreateIQ extends IQ {

    private final String logTag = LicenseOrderCreateIQ.class.getSimpleName();
    private Akeychat.LicenseOrderCreateResponse response;
    private long count;
    private String result;
    private Akeychat.OrderType orderType;
    private Akeychat.PayType payType;
    /**
     * True only for instances from the three-argument constructor; it chooses between writing req
     * and writing result.
     */
    private boolean request;

    public LicenseOrderCreateIQ() {
        super("licensepay", "http://akey.im/protocol/xmpp/iq/licenseorder");
    }

    public LicenseOrderCreateIQ(Akeychat.OrderType orderType, Akeychat.PayType payType, long count) {
        super("licensepay", "http://akey.im/protocol/xmpp/iq/licenseorder");
        this.request = true;
        this.orderType = orderType;
        this.payType = payType;
        this.count = count;
        super.setType(Type.get);
        super.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());

    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the licensepay start tag before the child elements are appended.
        xml.append(">");
        if (request) {
            Akeychat.LicenseOrderCreateRequest.Builder builder_query = Akeychat.LicenseOrderCreateRequest.newBuilder();
            builder_query.setOrderType(orderType);
            builder_query.setPayType(payType);
            builder_query.setCount(count);
            Akeychat.LicenseOrderCreateRequest mLicenseOrderCreateRequest = builder_query.build();
            String pbStr = Base64Codec.BytesCodec.encodeBytes(mLicenseOrderCreateRequest.toByteArray());
            xml.optElement("req", pbStr);
        } else
            xml.optElement("result", result);

        return xml;
    }

    public Akeychat.LicenseOrderCreateResponse getmResponse() {
        return response;
    }

    /**
     * The raw text is stored before decoding, so a failed decode leaves result set and response at
     * its previous value, which is null on a fresh reply.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            result = parser.getText();
            response = Akeychat.LicenseOrderCreateResponse.parseFrom(Base64Codec.BytesCodec.decode(result));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static class LicenseOrderCreateIQProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            LicenseOrderCreateIQ LicenseOrderCreateIQ = null;
            LicenseOrderCreateIQ = new LicenseOrderCreateIQ();
            boolean done = false;

            while (!done) {
                int nextEventType = parser.next();
                if (nextEventType == XmlPullParser.START_TAG) {

                } else if (nextEventType == XmlPullParser.TEXT) {
                    LicenseOrderCreateIQ.parseResults(parser);
                } else if (nextEventType == XmlPullParser.END_TAG) {
                    // Reading stops at the closing licensepay tag; each text event before it
                    // reruns parseResults, and the last one wins.
                    if (parser.getName().equals("licensepay"))
                        done = true;

                }
            }
            return LicenseOrderCreateIQ;
        }


    }
}
