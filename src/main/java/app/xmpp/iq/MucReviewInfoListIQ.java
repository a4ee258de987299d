/*
 * Queries the review list of a group room. The roomName constructor builds a get IQ to the server
 * domain that carries a Base64 MucReviewInfoListRequest in req. The nested provider parses replies
 * into a blank instance whose text is kept as result and decoded into a MucReviewInfoListResponse.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MucReviewInfoListIQ extends IQ {
    /**
     * Set only by the roomName constructor; replies built by the provider keep false and so
     * serialize the result element instead.
     */
    private boolean request;
    private String roomName;
    private Akeychat.MucReviewInfoListResponse response;
    private  String result;

    public Akeychat.MucReviewInfoListResponse getResponse() {
        return response;
    }


    public MucReviewInfoListIQ(String roomName)
    {
        super("mucreview","http://akey.im/protocol/xmpp/iq/mucreview#list") ;
        this.roomName = roomName;
        request = true;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the mucreview start tag so that req or result becomes its child.
        xml.append(">");
        if (request) {
            Akeychat.MucReviewInfoListRequest.Builder builder_query = Akeychat.MucReviewInfoListRequest.newBuilder();
            builder_query.setMucroomname(roomName);
            Akeychat.MucReviewInfoListRequest MucReviewInfoRequest = builder_query.build();
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(MucReviewInfoRequest.toByteArray()));
        }else
            xml.optElement("result", result);

        return xml;
    }

    /**
     * Used by the provider; leaves type, addresses and roomName unset.
     */
    public  MucReviewInfoListIQ()
    {
        super("mucreview","http://akey.im/protocol/xmpp/iq/mucreview#list") ;
    }
    public static class MucReviewInfoListIQProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucReviewInfoListIQ MucReviewInfoListIQ = null;
            MucReviewInfoListIQ = new MucReviewInfoListIQ();

            boolean done = false;
            while (!done) {
                int nextEventType = parser.next();

                if (nextEventType == XmlPullParser.START_TAG){

                } else if (nextEventType == XmlPullParser.TEXT) {
                    MucReviewInfoListIQ.parseResults(parser);

                } else if (nextEventType == XmlPullParser.END_TAG) {
                    // Each text event before the closing mucreview tag overwrites the stored
                    // result and response.
                    if (parser.getName().equals("mucreview"))
                        done = true;
                }
            }
            return MucReviewInfoListIQ;
        }


    }

    /**
     * A failed decode is only printed, leaving result holding the raw text and response at its
     * previous value.
     */
    protected void parseResults(XmlPullParser parser)throws Exception
    {
        try
        {
            result= parser.getText();
            response = Akeychat.MucReviewInfoListResponse.parseFrom(Base64Codec.BytesCodec.decode(result));

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String getmResult() {
        return result;
    }
}
