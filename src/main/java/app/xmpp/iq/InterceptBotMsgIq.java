/*
 * Sends a set IQ carrying a Base64-encoded protobuf InterceptBotMsgRequest built from a bot id and
 * a message id, and decodes the matching InterceptBotMsgResponse from the reply. The two-argument
 * constructor prepares an outgoing request. The no-argument constructor, used by
 * InterceptBotMsgProvider, turns off useRequest, so serializing a parsed reply writes the raw
 * result text instead. The provider feeds each text node before the closing intercept_bot_msg tag
 * to parseResults.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class InterceptBotMsgIq extends IQ {
    private final String logTag=InterceptBotMsgIq.class.getSimpleName();
    private Akeychat.InterceptBotMsgResponse response;
    private String rawResult;
    /**
     * True for outgoing requests. It is false on parsed replies, where getIQChildElementBuilder
     * echoes rawResult.
     */
    private boolean useRequest=true;
    String botId;
    String msgId;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if(useRequest){
            Akeychat.InterceptBotMsgRequest.Builder request=Akeychat.InterceptBotMsgRequest.newBuilder();
            // Generated protobuf setters throw NullPointerException on null, so both ids must be
            // non-null before the packet is serialized.
            request.setBotId(botId);
            request.setMsgId(msgId);
            // Logs the builder's text form, including both ids, at debug level.
            Log.debug(logTag,"req is "+request.toString());
            xml.optElement("req",Base64Codec.BytesCodec.encodeBytes(request.build().toByteArray()));
        }else{
            xml.optElement("result", rawResult);
        }
        return xml;
    }

    public Akeychat.InterceptBotMsgResponse getmResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser)throws Exception{
        try {
            rawResult=parser.getText();
            // rawResult is set before decoding, so it survives a failed parse, while response
            // keeps its previous value.
            this.response=Akeychat.InterceptBotMsgResponse.parseFrom(Base64Codec.BytesCodec.decode(rawResult));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public InterceptBotMsgIq(String botId,String msgId){
        super("intercept_bot_msg", "http://akey.im/protocol/xmpp/iq/intercept_bot_msg");
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.botId=botId;
        this.msgId=msgId;
    }

    public InterceptBotMsgIq(){
        super("intercept_bot_msg", "http://akey.im/protocol/xmpp/iq/intercept_bot_msg");
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        useRequest=false;
    }

    public static class InterceptBotMsgProvider extends IQProvider{

        public InterceptBotMsgProvider() {
        }

        @Override
        public IQ parse(XmlPullParser xmlPullParser, int initialDepth) throws Exception {
            boolean done=false;
            InterceptBotMsgIq iq=new InterceptBotMsgIq();

            while(!done){
                int eventType=xmlPullParser.next();
                // Text at any depth counts, and a later text node overwrites both rawResult and
                // response.
                if(eventType== XmlPullParser.TEXT){
                    iq.parseResults(xmlPullParser);
                }else if(eventType== XmlPullParser.END_TAG){
                    if(xmlPullParser.getName().equals("intercept_bot_msg"))
                        done=true;
                }
            }
            return iq;
        }
    }
}
