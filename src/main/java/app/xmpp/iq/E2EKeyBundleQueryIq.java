/*
 * Sends an empty get IQ from the current user to the configured XMPP domain to query an end-to-end
 * key bundle, and decodes the reply. The provider feeds each text node of the keysbundlequery
 * element to parseResults. That method stores the raw text and a protobuf
 * E2EKeyBundleQueryResponse decoded through Base64Codec, which getProtoResponse exposes.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.xmlpull.v1.XmlPullParser;

public class E2EKeyBundleQueryIq extends IQ
{
    private boolean isRequest;
    private String rawResult;
    private Akeychat.E2EKeyBundleQueryResponse response;


    public static class KeyBundleQueryProvider extends IQProvider
    {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception
        {
            E2EKeyBundleQueryIq iq = new E2EKeyBundleQueryIq();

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
                    if (parser.getName().equals("keysbundlequery"))
                    {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

    public E2EKeyBundleQueryIq()
    {
        super("keysbundlequery", "http://akey.im/protocol/xmpp/iq/keysbundlequery");
        setType(Type.get);
        try
        {
            // Both JIDs go through JidCreate, which can throw XmppStringprepException. The
            // exception is only printed, which leaves the packet without to and from but still
            // marked as a request.
            setTo(JidCreate.from(AppConfigManager.getInstance().getServer().getXmppDomain()));
            setFrom(JidCreate.from(UserManager.getInstance().getUserMe().getJID()));
        }
        catch (XmppStringprepException e)
        {
            e.printStackTrace();
        }
        // The flag is set after the try, so it holds even when JID creation fails. The provider
        // also uses this constructor, so parsed replies are marked as requests too.
        isRequest = true;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
    {
        xml.append(">");
        if(isRequest)
        {
            //nothing will be add if cur is req iq,use empty element instead.
        }
        else
        {
            if(rawResult != null)
                xml.optElement("result",rawResult);
        }
        return xml;
    }

    public Akeychat.E2EKeyBundleQueryResponse getProtoResponse(){
        return response;
    }


    protected void parseResults(XmlPullParser parser)throws Exception{
        try{
            rawResult = parser.getText();
            // If decoding fails, the exception is logged under the QueryChannelIQ tag and
            // swallowed. getProtoResponse then returns null, or the response from an earlier text,
            // while rawResult already holds the new text.
            response = Akeychat.E2EKeyBundleQueryResponse.parseFrom(Base64Codec.BytesCodec.decode(rawResult));
        }catch(Exception e){
            e.printStackTrace();
            Log.w("QueryChannelIQ", "encounter excp in parse results"+e.getMessage());
        }
    }
}
