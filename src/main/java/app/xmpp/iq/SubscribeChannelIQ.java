/*
 * Subscribes the current user to a channel by inner id. The public constructor builds a set IQ
 * from the user's JID to the server domain, with a Base64 SubscribeChannelRequest in req. Replies
 * go through the nested provider into a private blank instance, whose raw text and decoded
 * SubscribeChannelResponse are read through getResult and getmProtoResponse.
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

public class SubscribeChannelIQ extends IQ {
    private final String logTag = "FollowChannelIQ";

    private boolean request;

    private String result;
    /**
     * Final, so the provider's private constructor must assign null; only the request branch of
     * serialization reads it.
     */
    private final String innerId;

    public Akeychat.SubscribeChannelResponse getmProtoResponse() {
        return protoResponse;
    }

    /**
     * Package-private; null until a reply's text decodes successfully.
     */
    Akeychat.SubscribeChannelResponse protoResponse;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (request) {
            Akeychat.SubscribeChannelRequest.Builder builder = Akeychat.SubscribeChannelRequest.newBuilder();
            builder.setInnerId(innerId);
            Akeychat.SubscribeChannelRequest protobuf = builder.build();
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(protobuf.toByteArray()));
        } else {
            // Reply instances with no text serialize an empty subscribechannel element.
            if (result != null)
                xml.optElement("result", result);
        }

        return xml;
    }


    public SubscribeChannelIQ(String innerId) {
        super("subscribechannel", "http://akey.im/protocol/xmpp/iq/subscribechannel");
        super.setType(Type.set);
        super.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // The sender JID is read from UserManager's current user at the moment the IQ is built.
        super.setFrom(UserManager.getInstance().getUserMe().getJID());
        this.innerId = innerId;
        this.request = true;


    }

    /**
     * Private, so only the nested provider can create reply instances; it sets no type or
     * addresses.
     */
    private SubscribeChannelIQ() {
        super("subscribechannel", "http://akey.im/protocol/xmpp/iq/subscribechannel");
        innerId = null;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            this.result = parser.getText();
            // Logged before decoding, so the raw text appears in the log even if parseFrom then
            // fails.
            Log.i(logTag, "start parse result follow:" + this.result);
            protoResponse = Akeychat.SubscribeChannelResponse.parseFrom(Base64Codec.BytesCodec.decode(result));
        } catch (Exception e) {
            Log.w(logTag, "encounter excp in parse results" + e.getMessage());
        }
    }

    public static class SubscribeChannelIQProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            SubscribeChannelIQ followChannelIQ = null;
            followChannelIQ = new SubscribeChannelIQ();
            boolean done = false;

            while (!done) {
                int nextEventType = parser.next();
                if (nextEventType == XmlPullParser.START_TAG) {

                } else if (nextEventType == XmlPullParser.TEXT) {
                    followChannelIQ.parseResults(parser);
                } else if (nextEventType == XmlPullParser.END_TAG) {
                    // Stops at the closing subscribechannel tag; each earlier text event
                    // overwrites result and protoResponse.
                    if (parser.getName().equals("subscribechannel"))
                        done = true;
                }
            }

            return followChannelIQ;
        }


    }

    public String getResult() {
        return result;
    }
}
