/*
 * Requests the details of one complaint by id and parses the reply. The id constructor leaves the
 * IQ marked as a request, so its child element carries a Base64-encoded protobuf request under
 * "req". The no-argument constructor, which the nested provider uses, clears that flag, and
 * serialising it then writes the raw reply text under "result". Both constructors address a get to
 * the configured XMPP domain, which is read when the object is built. The provider passes each
 * text node to parseResults, which decodes it into the response returned by getmResponse.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import im.utils.Log;

import ak.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ComplainDetailsIQ2 extends IQ{
    private final String logTag = ComplainDetailsIQ2.class.getSimpleName();
    /**
     * Starts as true so the id constructor needs no assignment. Only the no-argument constructor
     * sets it to false.
     */
    private boolean isRequest = true;
    private String id;
    private String resultText;
    private Akeychat.ComplainDetailsResponse response;
    public ComplainDetailsIQ2(){
        super("complain_details","http://akey.im/protocol/xmpp/iq/complain_details");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        isRequest = false;
    }
    public ComplainDetailsIQ2(String id){
        super("complain_details","http://akey.im/protocol/xmpp/iq/complain_details");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.id = id;
    }
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // The request branch serialises the id. A parsed reply instead writes its raw result text
        // again, and optElement leaves that element out while the text is still null.
        if(isRequest){
            Akeychat.ComplainDetailsRequest.Builder builder = Akeychat.ComplainDetailsRequest.newBuilder();
            builder.setId(this.id);
            xml.optElement("req",Base64Codec.BytesCodec.encodeBytes(builder.build().toByteArray()));
        }
        else
            xml.optElement("result",this.resultText);
        return xml;
    }
    public Akeychat.ComplainDetailsResponse getmResponse(){
        return this.response;
    }

    /** The same response, for the callers that read it as mResponse. */
    public Akeychat.ComplainDetailsResponse getMResponse() {
        return getmResponse();
    }
    /**
     * Decodes the current text node from Base64 and parses it as the complaint-details response.
     * On failure the error is printed and any response already held stays in place.
     */
    protected void parseResults(XmlPullParser parser) throws Exception{
        try{
            this.resultText = parser.getText();
            this.response = Akeychat.ComplainDetailsResponse.parseFrom(Base64Codec.BytesCodec.decode(this.resultText));
            Log.i(logTag,"result is "+this.response.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public static class ComplainDetailsProvider extends IQProvider{
        @Override
        public IQ parse(XmlPullParser parser, int depth) throws Exception {
            boolean done = false;
            ComplainDetailsIQ2 iq = new ComplainDetailsIQ2();
            while(!done){
                int eventType = parser.next();
                // Any text node, whitespace included, reaches parseResults. The loop ends only at
                // the closing complain_details tag.
                if(eventType == XmlPullParser.TEXT)
                    iq.parseResults(parser);
                else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("complain_details")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
