/*
 * Unsubscribes the current user from a channel by inner id. The public constructor makes a set IQ
 * from the user's JID to the server domain that carries a Base64 UnSubscribeChannelRequest in req.
 * The nested provider builds reply instances through a private constructor and stores the raw text
 * and the decoded UnSubscribeChannelResponse.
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

public class UnsubscribeChannelIQ extends IQ {

    private final String logTag = "UnfollowChannelIQ";

    /**
     * Set only by the public constructor; reply instances serialize result instead.
     */
    private boolean request;

    private String result;
    private final String innerId;

    public Akeychat.UnSubscribeChannelResponse getmProtoResponse() {
        return protoResponse;
    }

    /**
     * Package-private; stays null until a reply decodes.
     */
    Akeychat.UnSubscribeChannelResponse protoResponse;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if(request){
            Akeychat.UnSubscribeChannelRequest.Builder builder = Akeychat.UnSubscribeChannelRequest.newBuilder();
            builder.setInnerId(innerId);
            Akeychat.UnSubscribeChannelRequest protobuf = builder.build();
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(protobuf.toByteArray()));
        }else{
            // optElement writes no result element while result is null, which leaves an empty
            // unsubscribechannel element.
            xml.optElement("result", result);
        }

        return xml;
    }

    public UnsubscribeChannelIQ(String inner_id) {
        super("unsubscribechannel", "http://akey.im/protocol/xmpp/iq/unsubscribechannel");
        super.setType(Type.set);
        super.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        super.setFrom(UserManager.getInstance().getUserMe().getJID());
        this.innerId = inner_id;
        this.request = true;


    }

    /**
     * The reply constructor also sets type set and the to and from addresses, reading
     * UserManager's current user, so parsing a reply depends on that user being available.
     */
    private UnsubscribeChannelIQ() {
        super("unsubscribechannel", "http://akey.im/protocol/xmpp/iq/unsubscribechannel");
        super.setType(Type.set);
        super.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        super.setFrom(UserManager.getInstance().getUserMe().getJID());
        innerId = null;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try
        {
            this.result = parser.getText();
            // Base64 is decoded to bytes before parseFrom; a failure at either step skips the info
            // log below and logs a warning instead, while result keeps the raw text.
            byte [] responseBytes = Base64Codec.BytesCodec.decode(result);
            protoResponse = Akeychat.UnSubscribeChannelResponse.parseFrom(responseBytes);
            Log.i(logTag, "start parse result unfollow:" + this.result);
        }catch (Exception e)
        {
            Log.w(logTag, "encounter excp in parse results" + e.getMessage());
        }
    }

    public static class UnsubscribeChannelIQProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            UnsubscribeChannelIQ unfollowChannelIQ = null;
            unfollowChannelIQ = new UnsubscribeChannelIQ();
            boolean done = false;

            while (!done) {
                int nextEventType = parser.next();
                if (nextEventType == XmlPullParser.START_TAG) {

                } else if (nextEventType == XmlPullParser.TEXT) {
                    unfollowChannelIQ.parseResults(parser);
                } else if (nextEventType == XmlPullParser.END_TAG) {
                    // Reading ends at the closing unsubscribechannel tag; every earlier text event
                    // reruns parseResults, so the last one wins.
                    if (parser.getName().equals("unsubscribechannel"))
                        done = true;
                }
            }

            return unfollowChannelIQ;
        }


    }

    /**
     * Raw Base64 reply text, or null when no text was parsed.
     */
    public String getResult() {
        return result;
    }
}
