/*
 * Asks the server to copy a group chat room with a set IQ in the mucroom#copy namespace. The
 * request carries a plain JSON req with roomname and type, while the reply text is Base64-decoded
 * into an OpBaseResult. The provider builds through the private constructor, whose null roomName
 * makes serialization write the result text instead. Both constructors read the current user's JID
 * from UserManager.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class CopyGroupIq extends IQ{

    private final String roomName;
    private final String type;
    private Akeychat.OpBaseResult response;
    private String resultText;
    private final String tag;

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // roomName selects the mode. A non-null value means an outgoing request, and null means a
        // parsed reply.
        if (roomName != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("roomname",roomName);
                // org.json removes a key whose value is null, so a null type yields JSON holding
                // only roomname.
                json.put("type",type);
            } catch (JSONException e) {
                e.printStackTrace();
                // Even after a JSON error, the req is still written with whatever keys were put.
                Log.w(tag,"illegal group params,copy group failed.");
            }
            xml.optElement("req",json.toString());
        }else if (resultText != null) {
            xml.optElement("result", resultText);
        }
        return xml;
    }

    public Akeychat.OpBaseResult getmResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            response = Akeychat.OpBaseResult.parseFrom(Base64Codec.BytesCodec.decode(resultText));
        } catch (Exception e) {
            // Failures are logged, not rethrown, so response stays null.
            Log.w(tag,"encounter excp in parse results"+e.getMessage());
        }
    }

    private CopyGroupIq(){
        super("mucroom","http://akey.im/protocol/xmpp/iq/mucroom#copy");
        tag = getClass().getSimpleName();
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        roomName = null;
        type = null;
    }
    public CopyGroupIq(String roomName, String type){
        super("mucroom","http://akey.im/protocol/xmpp/iq/mucroom#copy");
        tag = getClass().getSimpleName();
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.roomName = roomName;
        this.type = type;
    }

    public static class CopyGroupProvider extends IQProvider{


        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            CopyGroupIq iq = new CopyGroupIq();
            Log.i("CopuGroupExtension","start parse iq result in CopuGroupExtension");
            boolean done = false;
            while (!done){
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT){
                    iq.parseResults(parser);
                }else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("mucroom"))
                    done = true;
            }
            // getChildElementXML serializes the parsed instance, so this log shows the result
            // element built from resultText.
            Log.i("CopuGroupExtension","end parse iq result in copy group ext:"+iq.getChildElementXML());
            return iq;
        }
    }
}
