/*
 * Asks the server to close a review in a group room. It sends a set IQ to the XMPP domain with a
 * req element holding a protobuf MucReviewCloseRequest (room name and review id), encoded through
 * Base64Codec. Replies come back through the provider, which passes text nodes of the mucreview
 * element to parseResults. That method keeps the raw text for getmResult and decodes a
 * MucReviewCloseResponse for getmResponse.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MucReviewCloseIq extends IQ
{
    private boolean isRequest;
    private String roomName;
    private long reviewId;
    private String rawResult;
    private Akeychat.MucReviewCloseResponse response;

    public static class MucReviewCloseProvider extends IQProvider
    {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception
        {
            MucReviewCloseIq iq = new MucReviewCloseIq();

            boolean done = false;
            while (!done)
            {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT)
                {
                    iq.parseResults(parser);
                }
                else if (eventType == XmlPullParser.END_TAG)
                {
                    if (parser.getName().equals("mucreview"))
                    {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }



    /**
     * Marks the packet as a request; getIQChildElementBuilder builds the req payload from roomName
     * and reviewId when the packet is serialised, not here.
     */
    public MucReviewCloseIq(String roomName, long reviewId)
    {
        super("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#close");
        this.roomName = roomName;
        this.reviewId = reviewId;
        isRequest = true;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
    {
        xml.append(">");
        if(isRequest)
        {
            Akeychat.MucReviewCloseRequest.Builder builder = Akeychat.MucReviewCloseRequest.newBuilder();
            builder.setMucroomname(roomName);
            builder.setMucReviewId(reviewId);
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(builder.build().toByteArray()));
        }
        else
        {
            xml.optElement("result",rawResult);
        }
        return xml;
    }

    public Akeychat.MucReviewCloseResponse getmResponse() {
        return response;
    }

    public String getmResult() {
        return rawResult;
    }

    protected void parseResults(XmlPullParser parser) throws Exception
    {
        try
        {
            rawResult = parser.getText();
            // rawResult is stored before decoding, so after a bad payload getmResult has the text
            // while getmResponse may still be null.
            response = Akeychat.MucReviewCloseResponse.parseFrom(Base64Codec.BytesCodec.decode(rawResult));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The provider uses this constructor. isRequest stays false and no type or address is set, so
     * serialising this instance writes the result element instead of req.
     */
    public MucReviewCloseIq()
    {
        super("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#close");
    }
}
