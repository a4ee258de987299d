/*
 * Queries channels on the server. A request instance Base64-encodes a ChannelQueryRequest, holding
 * a filter and a query type, into a req element. The provider rebuilds a reply instance whose text
 * is decoded into a ChannelQueryResponse. The request constructor reads the signed-in user's JID
 * from UserManager, so a current user must exist. The no-argument constructor leaves isRequest
 * false and sets neither type nor recipient.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ChannelQueryIq extends IQ {
    private String filterKey;
    private String resultText;
    private Akeychat.ChannelQueryResponse response;
    private boolean isRequest;
    /**
     * Package-private, and copied straight into the protobuf builder at serialization.
     */
    Akeychat.ChannelQueryRequestType queryType;
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest){
            Akeychat.ChannelQueryRequest.Builder builder=Akeychat.ChannelQueryRequest.newBuilder();
            String filter = filterKey;
            // Protobuf builder setters throw NullPointerException on null, so a null or empty
            // filter becomes an empty string before setFilter.
            if (TextUtils.isEmpty(filter)){
                Log.i("QueryChannelIQ","we set null search key");
                filter = "";
            }
            builder.setFilter(filter);
            // queryType must not be null for the same reason, and no default is substituted here.
            builder.setQueryType(queryType);
            byte[] reqBytes=builder.build().toByteArray();
            xml.optElement("req",Base64Codec.BytesCodec.encodeBytes(reqBytes));
        }else {
            // A parsed instance that saw no text node writes nothing here, which leaves an empty
            // child element.
            if (resultText != null) {
                xml.optElement("result",resultText);
            }
        }
        return xml;
    }

    public ChannelQueryIq(String filterKey,Akeychat.ChannelQueryRequestType queryType){
        super("querychannel","http://akey.im/protocol/xmpp/iq/querychannel");
        setType(IQ.Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.filterKey = filterKey;
        this.queryType = queryType;
        isRequest=true;
    }
    public Akeychat.ChannelQueryResponse getmResponse() {
        return response;
    }

    public ChannelQueryIq(){
        super("querychannel","http://akey.im/protocol/xmpp/iq/querychannel");
    }
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText=parser.getText();
            response=Akeychat.ChannelQueryResponse.parseFrom(Base64Codec.BytesCodec.decode(resultText));
        } catch (Exception e) {
            e.printStackTrace();
            // On failure response stays null, while resultText keeps whatever text was read.
            Log.w("QueryChannelIQ","encounter excp in parse results"+e.getMessage());
        }
    }

    public static class ChannelQueryProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            ChannelQueryIq iq = new ChannelQueryIq();
            boolean done = false;
            while (!done){
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT){
                    iq.parseResults(parser);
                }else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("querychannel"))
                    done = true;
            }
            return iq;
        }
    }
}
