/*
 * Sends a get request for the capacity tied to a session id and decodes the reply. The constructor
 * that takes a session id marks the instance as a request and addresses it to the server domain.
 * getIQChildElementBuilder writes the id as a Base64-encoded protobuf under req. The provider
 * builds an empty instance and passes each text event to parseResults, which keeps the raw text in
 * result and the decoded message in response. It stops at the closing seaweedfscapacity tag.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import ak.im.sdk.manager.AppConfigManager;

public class SeaweedfsCapacityIq extends IQ {

    private boolean needRequest;
    private final String tag = SeaweedfsCapacityIq.class.getSimpleName();
    private String sessionId;
    private String result;

    public SeaweedfsCapacityIq(String sessionId) {
        super("seaweedfscapacity", "http://akey.im/protocol/xmpp/iq/seaweedfscapacity");
        this.needRequest = true;
        setType(Type.get);
        this.sessionId = sessionId;
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    /**
     * Writes the request as a Base64-encoded protobuf message.
     */
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        if (needRequest) {
            Akeychat.GetSeaweedfsCapacityRequest.Builder builder = Akeychat.GetSeaweedfsCapacityRequest.newBuilder();

            // The protobuf builder throws on a null string, so a request must be created with a
            // non-null session id.
            builder.setSessionId(sessionId);

            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(builder.build().toByteArray()));
        } else {
            // Reply instances write the raw reply text back under result.
            xml.optElement("result", result);
        }
        return xml;
    }

    private Akeychat.GetSeaweedfsCapacityResponse response;

    public Akeychat.GetSeaweedfsCapacityResponse getmResponse() {
        return response;
    }


    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            result = parser.getText();

            // If decoding throws, result already holds the text, response keeps its prior value
            // and the log line is skipped.
            response = Akeychat.GetSeaweedfsCapacityResponse.parseFrom(Base64Codec.BytesCodec.decode(result));
            Log.i(tag, "we get token result:" + response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * needRequest keeps its default false, so an instance built here serialises as a reply, and it
     * is not addressed to the server domain.
     */
    public SeaweedfsCapacityIq() {
        super("seaweedfscapacity", "http://akey.im/protocol/xmpp/iq/seaweedfscapacity");
    }

    public static class SeaweedfsCapacityProvider extends IQProvider {


        public SeaweedfsCapacityProvider() {
            super();
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            SeaweedfsCapacityIq seaweedfsCapacityIq = new SeaweedfsCapacityIq();

            boolean done = false;
            while (!done) {

                int eventType = parser.next();

                // Every text event inside the element is decoded, so a later text node replaces
                // the raw text from an earlier one.
                if (eventType == XmlPullParser.TEXT) {
                    seaweedfsCapacityIq.parseResults(parser);

                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("seaweedfscapacity")) {
                    done = true;
                }

            }
            return seaweedfsCapacityIq;
        }
    }
}
