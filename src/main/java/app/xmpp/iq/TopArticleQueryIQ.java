/*
 * Requests a page of top articles and parses the reply. The two-argument constructor builds a get
 * from the current user to the configured XMPP domain, with a Base64-encoded protobuf holding the
 * index and length under "req". The bare constructor, which the nested provider uses, leaves
 * isRequest false. The provider hands each text node to parseResults, which decodes it into the
 * response returned by getmResponse.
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

public class TopArticleQueryIQ extends IQ {
    private boolean isRequest;
    private Akeychat.TopArticleQueryResponse response;
    private long index;
    private long length;
    private String resultText;
    public TopArticleQueryIQ(){
        super("toparticle", "http://akey.im/protocol/xmpp/iq/toparticle");
    }
    /**
     * Reads the server domain and the current user's JID when the object is built, so both
     * managers must already be set up.
     */
    public TopArticleQueryIQ(long index,long len){
        super("toparticle", "http://akey.im/protocol/xmpp/iq/toparticle");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.index = index;
        this.length = len;
        this.isRequest = true;
    }
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if(isRequest){
            Akeychat.TopArticleQueryRequest.Builder builder = Akeychat.TopArticleQueryRequest.newBuilder();
            builder.setIndex(index);
            builder.setLen(length);
            xml.optElement("req",Base64Codec.BytesCodec.encodeBytes(builder.build().toByteArray()));
        }
        else{
            // A parsed instance with no text yet writes an empty child element.
            if(this.resultText !=null)
                xml.optElement("result",this.resultText);
        }
        return xml;
    }
    public Akeychat.TopArticleQueryResponse getmResponse(){
        return this.response;
    }
    /**
     * Base64-decodes the current text node and parses it as the top-article response. On failure
     * it prints and logs the error and keeps any earlier response, even though resultText already
     * holds the new text.
     */
    protected void parseResults(XmlPullParser parser) throws Exception{
        try{
            this.resultText = parser.getText();
            this.response = Akeychat.TopArticleQueryResponse.parseFrom(Base64Codec.BytesCodec.decode(this.resultText));
        }catch(Exception e){
            e.printStackTrace();
            Log.w("QueryNewsIQ","encounter excp in parse results"+e.getMessage());
            return;
        }
    }
    public static class TopArticleQueryProvider extends IQProvider{
        @Override
        public IQ parse(XmlPullParser parser, int depth) throws Exception {
            boolean done = false;
            TopArticleQueryIQ query = new TopArticleQueryIQ();
            // Loops until the closing toparticle tag, and every text node on the way is parsed.
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT){
                    query.parseResults(parser);
                }else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("toparticle")) {
                    done = true;
                }
            }
            return query;
        }
    }
}
