/*
 * Builds and parses the IQ that syncs bot information with the server. The two-argument
 * constructor makes an outgoing get request, and its child element carries the supplied bot list
 * as a Base64-encoded protobuf under "req". The nested provider builds a bare instance and passes
 * each text node it meets to parseResults. That method decodes the text into the response that
 * getSyncResponse returns.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import com.asim.protobuf.Akeychat;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class AllBotsInfoSyncIQ extends AddressedIQ {
    private final String logTag = "AllBotSyncIQ";
    private boolean isRequest;
    /**
     * Set only by the request constructor, and serialised only while isRequest is true.
     */
    private List<Akeychat.BotSyncInfo> bots;
    private String responseText;
    /**
     * Null until a text node decodes successfully, and set back to null when a later decode fails.
     */
    Akeychat.AllBotsInfoSyncResponse syncResponse;
    public AllBotsInfoSyncIQ(){
        super("allbotsinfosync", "http://akey.im/protocol/xmpp/iq/allbotsinfosync",null);
    }
    public AllBotsInfoSyncIQ(List<Akeychat.BotSyncInfo>botSyncInfos, IQFromTo serverInfo){
        super("allbotsinfosync", "http://akey.im/protocol/xmpp/iq/allbotsinfosync",serverInfo);
        this.setType(Type.get);
        this.isRequest =true;
        bots = botSyncInfos;
    }
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag so that the nested req element can follow it.
        xml.append(">");
        if(isRequest){
            Akeychat.AllBotsInfoSyncRequest.Builder  reqBiu = Akeychat.AllBotsInfoSyncRequest.newBuilder();
            reqBiu.addAllMyBot(bots);
            xml.optElement("req",
                    Base64Codec.BytesCodec.encodeBytes(
                            reqBiu.build().toByteArray()));
        }
        return xml;
    }
    public Akeychat.AllBotsInfoSyncResponse getSyncResponse(){
        return this.syncResponse;
    }
    /**
     * Takes the current text node, Base64-decodes it and parses the bytes as the sync response.
     * Any failure is printed and leaves the response null.
     */
    protected void parseResults(XmlPullParser parser) throws Exception{
        try{
            this.responseText = parser.getText();
            this.syncResponse = Akeychat.AllBotsInfoSyncResponse.parseFrom(Base64Codec.BytesCodec.decode(this.responseText));
        }catch(Exception e){
            this.syncResponse =null;
            e.printStackTrace();
        }
    }
    public static class AllBotsInfoSyncProvider extends IQProvider{
        @Override
        public IQ parse(XmlPullParser parser, int depth) throws Exception {
            boolean done = false;
            AllBotsInfoSyncIQ iq = new AllBotsInfoSyncIQ();
            // Every TEXT event before the closing allbotsinfosync tag goes to parseResults, so the
            // last text node read decides syncResponse.
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT){
                    iq.parseResults(parser);
                }
                else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("allbotsinfosync")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
