/*
 * Builds a get IQ addressed to the configured XMPP domain and reads back a Base64-encoded protobuf
 * CancelUserApplyCancelResponse. When sent, the child element carries a req element. When a reply
 * arrives, CancelUserApplyCancelProvider creates an instance and passes every text node inside the
 * element to parseResults, which decodes it into the response that getmResponse returns.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class CancelUserApplyCancelIq extends IQ {
    private final String logTag=CancelUserApplyCancelIq.class.getSimpleName();
    private Akeychat.CancelUserApplyCancelResponse response;
    /**
     * Holds the last text node read; it is set before decoding, so it keeps the text even when
     * decoding fails.
     */
    private String rawResult;
    /**
     * Chooses the branch getIQChildElementBuilder writes: the req element when true, the stored
     * rawResult when false.
     */
    private boolean useRequest=true;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening tag of the child element so the elements written next become its
        // content.
        xml.append(">");
        if(useRequest){
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes("".getBytes()));
        }else{
            xml.optElement("result", rawResult);
        }
        return xml;
    }

    public Akeychat.CancelUserApplyCancelResponse getmResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser)throws Exception{
        try {
            rawResult=parser.getText();
            // If Base64 decoding or protobuf parsing throws, the stack trace is printed and
            // response keeps its earlier value, which is null on a fresh instance.
            this.response=Akeychat.CancelUserApplyCancelResponse.parseFrom(Base64Codec.BytesCodec.decode(rawResult));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets type get and the server domain as recipient, the same as the no-argument constructor;
     * the two arguments are not stored.
     */
    public CancelUserApplyCancelIq(String device_id,String apply_to){
        super("canceluserapplycancel", "http://akey.im/protocol/xmpp/iq/canceluserapplycancel");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public CancelUserApplyCancelIq(){
        super("canceluserapplycancel", "http://akey.im/protocol/xmpp/iq/canceluserapplycancel");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    public static class CancelUserApplyCancelProvider extends IQProvider{

        public CancelUserApplyCancelProvider() {
        }

        @Override
        public IQ parse(XmlPullParser xmlPullParser, int initialDepth) throws Exception {
            boolean done=false;
            CancelUserApplyCancelIq iq=new CancelUserApplyCancelIq();

            while(!done){
                // Any text event before the closing canceluserapplycancel tag, at any depth, goes
                // to parseResults, so a later text node overwrites an earlier result.
                int eventType=xmlPullParser.next();
                if(eventType== XmlPullParser.TEXT){
                    iq.parseResults(xmlPullParser);
                }else if(eventType== XmlPullParser.END_TAG){
                    // Only the IQ's own closing tag ends the loop; end tags of nested elements are
                    // skipped.
                    if(xmlPullParser.getName().equals("canceluserapplycancel"))
                        done=true;
                }
            }
            return iq;
        }
    }
}
