/*
 * Queries askey data for a username. The one-argument constructor builds a get IQ from the
 * logged-in user's bare JID to the server domain, with a Base64 OfAskeyDataRequestForQR in req.
 * The provider fills a blank instance from the queryaskeydata reply, keeping the raw text and the
 * decoded OfAskeyDataResponse.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class QueryAskeyDataIQ extends IQ {
    private final String logTag = "QueryAskeyDataIQ";
    /**
     * Set only by the username constructor; replies from the provider serialize result instead of
     * req.
     */
    private boolean request;
    /**
     * Held per instance. Every request serializes the username passed to its own constructor.
     */
    private String username;

    public Akeychat.OfAskeyDataResponse getResponse() {
        return response;
    }

    private Akeychat.OfAskeyDataResponse response;
    private String result;




    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the queryaskeydata start tag; in the reply branch, optElement writes nothing
        // while result is null.
        xml.append(">");
        Akeychat.OfAskeyDataRequestForQR.Builder builder_query = Akeychat.OfAskeyDataRequestForQR.newBuilder();
        if (request) {
            builder_query.setUsername(username);
            Akeychat.OfAskeyDataRequestForQR ofAskeyDataRequest = builder_query.build();

            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(ofAskeyDataRequest.toByteArray()));
        }else{
            xml.optElement("result", this.result);
        }

        return xml;
    }


    public QueryAskeyDataIQ(String username) {
        super("queryaskeydata", "http://akey.im/protocol/xmpp/iq/queryaskeydata");
        this.request = true;
        super.setType(Type.get);
        super.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // The from address is composed as username@domain from AppConfigManager at construction,
        // so it reflects the login state at that moment, not at send time.
        super.setFrom(AppConfigManager.getInstance().getUsername()+
                "@"+AppConfigManager.getInstance().getServer().getXmppDomain());

        this.username = username;
    }

    /**
     * Provider-only constructor: no type, addresses or username.
     */
    public QueryAskeyDataIQ() {
        super("queryaskeydata", "http://akey.im/protocol/xmpp/iq/queryaskeydata");

    }

    /**
     * The raw text is kept even when decoding fails; response then stays at its prior value.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try
        {
            this.result = parser.getText();
            this.response = Akeychat.OfAskeyDataResponse.parseFrom(Base64Codec.BytesCodec.decode(result));
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static class QueryAskeyDataIQProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            QueryAskeyDataIQ queryAskeyDataIQ = null;
            queryAskeyDataIQ = new QueryAskeyDataIQ();
            boolean done = false;
            while (!done) {
                int nextEventType = parser.next();
                if (nextEventType == XmlPullParser.START_TAG) {

                }
                else if (nextEventType == XmlPullParser.TEXT) {
                    queryAskeyDataIQ.parseResults(parser);
                }
                else if (nextEventType == XmlPullParser.END_TAG) {
                    // Each text event before the closing queryaskeydata tag reruns parseResults,
                    // so the last text wins.
                    if (parser.getName().equals("queryaskeydata"))
                        done = true;
                }
            }
            return queryAskeyDataIQ;
        }


    }

}
