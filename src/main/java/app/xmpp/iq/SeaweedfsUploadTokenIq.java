/*
 * Requests an upload token for a file. It sends a get IQ to the XMPP domain with a protobuf
 * GetSeaweedfsUploadTokenRequest encoded through Base64Codec, built from a session id, file size,
 * chat type and attachment type. The provider passes text nodes of the reply to parseResults,
 * which decodes a GetSeaweedfsUploadTokenResponse for getmResponse.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SeaweedfsUploadTokenIq extends IQ
{
    private String sessionId;
    private long fileSize;
    private boolean isRequest;
    private Akeychat.ChatType chatType;
    private int attType;
    private String rawResult;
    private Akeychat.GetSeaweedfsUploadTokenResponse tokenResponse;

    public static class SeaweedfsUploadTokenProvider extends IQProvider
    {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception
        {
            SeaweedfsUploadTokenIq iq = new SeaweedfsUploadTokenIq();

            boolean done = false;
            while (!done)
            {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT)
                {
                    iq.parseResults(parser);
                }
                else if (eventType == XmlPullParser.END_TAG)
                {
                    if (parser.getName().equals("seaweedfschunksuploadtoken"))
                    {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

    /**
     * attType is the number of an AttType enum value; a negative number leaves the attachment type
     * out of the request.
     */
    public SeaweedfsUploadTokenIq(String sessionId, long fileSize, Akeychat.ChatType type, int attType)
    {
        super("seaweedfschunksuploadtoken", "http://akey.im/protocol/xmpp/iq/seaweedfschunksuploadtoken");
        this.sessionId = sessionId;
        this.fileSize = fileSize;
        isRequest = true;
        this.chatType = type;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.attType = attType;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
    {
        xml.append(">");
        if(isRequest)
        {
            Akeychat.GetSeaweedfsUploadTokenRequest.Builder builder = Akeychat.GetSeaweedfsUploadTokenRequest.newBuilder();
            // Session id, size and chat type are sent together or not at all. With a null or empty
            // sessionId, for example "" with size 1024, none of the three is set.
            if(!TextUtils.isEmpty(sessionId))
            {
                builder.setSessionId(sessionId);
                builder.setSize(fileSize);
                builder.setType(chatType);
            }
            if(attType >= 0)
            builder.setAttType(Akeychat.AttType.valueOf(attType));
            Log.debug("GetSeaweedUploadTokenIQ","req "+builder.build());
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(builder.build().toByteArray()));
        }
        else
        {
            xml.optElement("result", rawResult);
        }

        return xml;
    }

    public Akeychat.GetSeaweedfsUploadTokenResponse getmResponse(){
        return tokenResponse;
    }

    protected void parseResults(XmlPullParser parser) throws Exception
    {
        try
        {
            rawResult = parser.getText();
            // On a bad payload the exception is only printed. tokenResponse stays null unless an
            // earlier text had decoded, while rawResult already holds the new text.
            tokenResponse = Akeychat.GetSeaweedfsUploadTokenResponse.parseFrom(Base64Codec.BytesCodec.decode(rawResult));
            Log.debug("GetSeaweedUploadTokenIQ","we get token result:"+tokenResponse);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The provider uses this constructor. isRequest stays false, so serialising a parsed reply
     * writes its raw result, and no type or address is set.
     */
    public SeaweedfsUploadTokenIq()
    {
        super("seaweedfschunksuploadtoken", "http://akey.im/protocol/xmpp/iq/seaweedfschunksuploadtoken");
    }
}
