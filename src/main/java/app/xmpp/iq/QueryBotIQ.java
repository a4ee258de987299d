/*
 * Asks the server for bots that match a filter string and a query type, and decodes the
 * BotQueryResponse it returns. Addressing is handed to AddressedIQ through the IQFromTo passed in,
 * and the request constructor sets type get and the request flag. getIQChildElementBuilder wraps
 * the filter and type in a BotQueryRequest and writes it Base64-encoded as <req>. The nested
 * provider builds a blank instance and decodes each text node through parseResults.
 */
package app.xmpp.iq;

import im.utils.Log;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import codec.Base64Codec;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class QueryBotIQ extends AddressedIQ {


    private boolean isRequest;
    private String searchKey;
    Akeychat.BotQueryRequestType queryType;

    public Akeychat.BotQueryResponse getmResponse() {
        return response;
    }

    private Akeychat.BotQueryResponse response;
    private String resultText;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {

            Akeychat.BotQueryRequest.Builder builder = Akeychat.BotQueryRequest.newBuilder();
            String searchStr = searchKey;
            // A null or empty key becomes "", because protobuf setters reject null. An empty
            // filter is therefore sent rather than no filter.
            if (TextUtils.isEmpty(searchStr)) {
                Log.i("QueryBotIQ", "we set null search key");
                searchStr = "";
            }
            builder.setFilter(searchStr);
            builder.setQueryType(this.queryType);
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else {
            // Parsed instances that saw no text node write only the closing bracket.
            if (resultText != null) {
                xml.optElement("result", resultText);
            }
        }
        return xml;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            String text = parser.getText();
            this.resultText = text;
            // On failure, response stays null and the warning carries the exception message.
            this.response = Akeychat.BotQueryResponse.parseFrom(Base64Codec.decode(text));
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("QueryBotIQ", "encounter excp in parse results" + e.getMessage());
        }
    }


    public QueryBotIQ(String searchKey, Akeychat.BotQueryRequestType queryAllBots, IQFromTo forOwner) {
        super("querybot", "http://akey.im/protocol/xmpp/iq/querybot", forOwner);
        this.setType(Type.get);
        this.searchKey = searchKey;
        this.queryType = queryAllBots;
        this.isRequest = true;
    }

    public QueryBotIQ() {
        // Passes null addressing; the provider uses this constructor to hold decoded replies.
        super("querybot", "http://akey.im/protocol/xmpp/iq/querybot", null);
    }

    public static class QueryBotIQProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            QueryBotIQ iq = new QueryBotIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("querybot"))
                        done = true;
                }
            }
            return iq;
        }
    }
}
