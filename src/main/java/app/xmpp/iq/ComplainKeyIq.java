/*
 * Sends a complain_key get IQ carrying the key being complained about and decodes the server's
 * ComplainKeyResponse. Both constructors set the type to get and address the configured XMPP
 * domain. Unlike the protobuf-based requests beside it, the key is written into the req element
 * exactly as given. ComplainKeyProvider creates an instance with the no-argument constructor and
 * hands every text node to parseResults. Both response getters return the decoded reply.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 投诉盟友
 */
public class ComplainKeyIq extends IQ {
    private final String tag = ComplainKeyIq.class.getSimpleName();

    private String complainKey;
    private boolean isRequest = true;
    private String resultText;
    private Akeychat.ComplainKeyResponse response;

    public ComplainKeyIq(String complainKey){
        super("complain_key", "http://akey.im/protocol/xmpp/iq/complain_key");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.complainKey = complainKey;

    }

    /**
     * The provider calls this constructor while parsing. It reads AppConfigManager just as the
     * request constructor does, so parsing needs a configured server.
     */
    public ComplainKeyIq(){
        super("complain_key", "http://akey.im/protocol/xmpp/iq/complain_key");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // With a null complainKey, optElement writes no req element, and the child element goes
        // out empty.
        if(this.isRequest){
            // the request element carries the complaint key
            xml.optElement("req", complainKey);
        }else{
            xml.optElement("result",resultText);
        }
        return xml;
    }

    public Akeychat.ComplainKeyResponse getmResponse() {
        return response;
    }

    /** The same response, for the callers that read it as mResponse. */
    public Akeychat.ComplainKeyResponse getMResponse() {
        return getmResponse();
    }

    /**
     * The log line reads the result's description. protobuf returns defaults for unset fields, so
     * it does not fail on a sparse reply. Decode errors are only printed.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            response = Akeychat.ComplainKeyResponse.parseFrom(Base64Codec.BytesCodec.decode(resultText));
            Log.i(tag,"result is "+response.toString()+",des is "+response.getResult().getDescription());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The Class is a provider that parses these IQ
     * responses.
     */
    public static class ComplainKeyProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            ComplainKeyIq res = new ComplainKeyIq();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    res.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("complain_key")) {
                    done = true;
                }
            }
            return res;
        }
    }


}
