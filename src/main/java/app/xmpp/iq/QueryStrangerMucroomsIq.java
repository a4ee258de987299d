/*
 * Queries basic information about group chat rooms matching a filter string. A get IQ carries a
 * Base64-encoded protobuf MucroomBasicGetRequest, and the reply's text is decoded into a
 * MucroomBasicGetResponse. The filter constructor prepares the request; the no-argument
 * constructor, used by QueryStrangerMucroomsProvider, leaves the filter null. The provider passes
 * each text node before the closing mucroombasic tag to parseResults, and
 * getStrangerMucroomsResponse returns the decoded response.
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

public class QueryStrangerMucroomsIq extends IQ {
    private Akeychat.MucroomBasicGetResponse response;
    private final String filter;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // A null filter, as on parsed replies, writes the child element with no req inside.
        if(filter!=null){
            Akeychat.MucroomBasicGetRequest.Builder request=Akeychat.MucroomBasicGetRequest.newBuilder();
            request.setFilter(filter);
            xml.optElement("req",Base64Codec.BytesCodec.encodeBytes(request.build().toByteArray()));
        }
        return xml;
    }

    public Akeychat.MucroomBasicGetResponse getStrangerMucroomsResponse() {
        return response;
    }

    /**
     * Holds the last text node read; getIQChildElementBuilder does not write it back.
     */
    private String rawResult;

    protected void parseResults(XmlPullParser parser) throws Exception{
        try {
            rawResult=parser.getText();
            this.response=Akeychat.MucroomBasicGetResponse.parseFrom(Base64Codec.BytesCodec.decode(rawResult));
            // Runs only after a successful decode, logging the result and the room list.
            Log.i("QueryStrangeMucrooms","result:"+response.getResult()+" userList:"+response.getMucroomsList().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public QueryStrangerMucroomsIq(String filter){
        super("mucroombasic","http://akey.im/protocol/xmpp/iq/mucroombasic");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.filter=filter;
    }

    /**
     * Still sets type, recipient and sender, so it reads the current user's JID even while
     * parsing.
     */
    public QueryStrangerMucroomsIq(){
        super("mucroombasic","http://akey.im/protocol/xmpp/iq/mucroombasic");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        filter=null;
    }


    public static class QueryStrangerMucroomsProvider extends IQProvider{
        public QueryStrangerMucroomsProvider(){}

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            boolean done=false;
            QueryStrangerMucroomsIq iq=new QueryStrangerMucroomsIq();

            while(!done){
                int eventType=parser.next();
                if(eventType== XmlPullParser.TEXT){
                    iq.parseResults(parser);
                }else if(eventType== XmlPullParser.END_TAG){
                    if(parser.getName().equals("mucroombasic"))
                        done=true;
                }
            }
            return iq;
        }
    }
}
