/*
 * Requests details of group chat rooms by name with a get IQ whose req element holds a
 * Base64-encoded protobuf MucRoomsGetRequest, and decodes the Base64 protobuf MucRoomsGetResponse
 * from the reply. One constructor takes a single room name and another takes a list of names. The
 * no-argument constructor, used by GetMucRoomListProvider, sets neither and also leaves type,
 * recipient and sender unset. The provider passes every text node inside the reply to
 * parseResults, and getmResponse returns the decoded response.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class GetMucRoomListIq extends IQ {





    private Akeychat.MucRoomsGetResponse response;
    private final String roomName;
    /**
     * Only the list constructor sets this; otherwise it stays null.
     */
    private ArrayList<String> roomList;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // Without a room name or list, the child element is written empty.
        if(roomName!=null || roomList!=null){
            // Each name becomes one repeated mucroomname entry, in list order: ["a","b"] adds a,
            // then b. An empty list still writes a req element with no names.
            Akeychat.MucRoomsGetRequest.Builder request=Akeychat.MucRoomsGetRequest.newBuilder();
            if(roomName!=null) request.addMucroomname(roomName);
            if(roomList!=null) for(String name:roomList) request.addMucroomname(name);
            xml.optElement("req",Base64Codec.BytesCodec.encodeBytes(request.build().toByteArray()));
        }

        return xml;
    }

    public Akeychat.MucRoomsGetResponse getmResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception{
        try {
            String raw=parser.getText();
            // A failed decode is logged and response keeps its previous value, which is null on a
            // fresh instance.
            response=Akeychat.MucRoomsGetResponse.parseFrom(Base64Codec.BytesCodec.decode(raw));

        } catch (Exception e) {
            Log.w("QueryGroupExtension","encounter excp in parse results" + e.getMessage());
        }
    }



    public GetMucRoomListIq(ArrayList<String> list){
        super("getmucroomlist","http://akey.im/protocol/xmpp/iq/getmucroomlist#new");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        roomName =null;
        roomList =list;
    }

    public GetMucRoomListIq(String roomName){
        super("getmucroomlist","http://akey.im/protocol/xmpp/iq/getmucroomlist#new");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.roomName =roomName;
    }

    /**
     * Parse-side instance: type, recipient and sender are left unset and both name fields are
     * null, so serializing it writes an empty child element.
     */
    public GetMucRoomListIq(){
        super("getmucroomlist","http://akey.im/protocol/xmpp/iq/getmucroomlist#new");
        roomName =null;
    }



    public static class GetMucRoomListProvider extends IQProvider{
        public GetMucRoomListProvider(){}

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            boolean done=false;
            GetMucRoomListIq iq=new GetMucRoomListIq();

            while(!done){
                int eventType=parser.next();
                // Each text event before the closing getmucroomlist tag is decoded, and a later
                // one replaces the earlier response.
                if(eventType== XmlPullParser.TEXT){
                    iq.parseResults(parser);
                }else if(eventType== XmlPullParser.END_TAG){
                    if(parser.getName().equals("getmucroomlist"))
                        done=true;
                }
            }
            return iq;
        }
    }
}
