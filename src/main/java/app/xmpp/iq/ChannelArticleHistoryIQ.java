/*
 * Requests one page of a channel's article history and decodes the reply. The three-argument
 * constructor records the channel inner id, start index and page length. It then addresses a get
 * from the current user's JID to the configured XMPP domain and marks the IQ as a request, so
 * serialization emits a protobuf ChannelArticleHistoryQueryRequest in a req element. The provider
 * uses the bare constructor instead and hands each text event to parseResults; the decoded
 * ChannelArticleHistoryQueryResponse is read through getmResponse.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ChannelArticleHistoryIQ extends IQ {
    private Akeychat.ChannelArticleHistoryQueryResponse response;
    private boolean isRequest;
    private String channelInnerId;
    private long index;
    private long len;
    /**
     * Holds the raw encoded reply text, which is echoed back in the result element when the reply
     * form is serialized.
     */
    private String result;

    public ChannelArticleHistoryIQ(String channelInnerId, long index, long len) {
        super("channelarticlehistory","http://chat.example/protocol/xmpp/iq/channelarticlehistory");

        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());

        // getUserMe() must already return a user here, otherwise the constructor fails before any
        // field is stored.
        setFrom(UserManager.getInstance().getUserMe().getJID());

        this.channelInnerId = channelInnerId;
        this.index = index;
        this.len = len;
        isRequest = true;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder childElement) {
        childElement.append(">");
        if(isRequest){
            Akeychat.ChannelArticleHistoryQueryRequest.Builder builder = Akeychat.ChannelArticleHistoryQueryRequest.newBuilder();
            builder.setChannelInnerId(channelInnerId);
            // index and len go into the request unchanged with no range check; for example, index
            // 20 with len 10 is sent as exactly those two numbers.
            builder.setIndex(index);
            builder.setLen(len);
            childElement.optElement("req", Base64Codec.BytesCodec.encodeBytes(builder.build().toByteArray())) ;
        }else {
            // Nothing is written inside the element until a reply text has been parsed.
            if(result !=null)
                childElement.optElement("result", result);
        }
        return childElement;
    }

    public static class ChannelArticleHistoryProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser,int depth) throws Exception {
            boolean done = false;
            ChannelArticleHistoryIQ iq =new ChannelArticleHistoryIQ();
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    if ("channelarticlehistory".equals(parser.getName())) {
                        done = true;
                    }
                }
            }
            return iq;
        }

    }
    public Akeychat.ChannelArticleHistoryQueryResponse getmResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            result = parser.getText();
            response = Akeychat.ChannelArticleHistoryQueryResponse.parseFrom(Base64Codec.BytesCodec.decode(result));
        }catch(Exception e){
            e.printStackTrace();
            // Failures are printed and logged with their message; response keeps its earlier
            // value, while result already holds the text that failed.
            Log.w("QueryNewsIQ", "encounter excp in parse results" + e.getMessage());
        }
    }
    /**
     * Bare form used by the provider: no type, recipient or sender is set and isRequest stays
     * false.
     */
    public ChannelArticleHistoryIQ() {
        super("channelarticlehistory", "http://chat.example/protocol/xmpp/iq/channelarticlehistory");
    }
}
