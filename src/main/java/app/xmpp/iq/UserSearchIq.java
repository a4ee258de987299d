/*
 * Searches for users, possibly on another server, with a get IQ that Base64-encodes a
 * UserSearchGetRequest of keyword, server id and search type. The provider builds a reply instance
 * whose text decodes into a UserSearchGetResponse. parseResults turns each stranger into a User
 * through UserManager and keeps the result code and description. getPublicUser then qualifies
 * those users when the reply came from a domain other than the one it was addressed to.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class UserSearchIq extends IQ {
    private Akeychat.UserSearchGetResponse response;
    private final String keyword;
    private boolean isRequest;
    private String serverId;
    private String resultText;
    private ArrayList<User> users;
    private String description="";
    private int returnCode=0;
    /**
     * This default is used when the constructor is given a null searchType.
     */
    private Akeychat.UserSearchType searchType= Akeychat.UserSearchType.COMMON_SEARCH;
    public String getDes(){
        return description;
    }
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest){
            Akeychat.UserSearchGetRequest.Builder builder= Akeychat.UserSearchGetRequest.newBuilder();

            Log.i("SearchUserFromOtherServer","search key is "+keyword);
            // keyword and serverId must be non-null, because protobuf setters throw
            // NullPointerException on null, here at serialization time.
            builder.setFilter(keyword);
            builder.setServerId(serverId);
            builder.setType(searchType);
            Log.i("SearchUserFromOtherServer","userSearchType is "+searchType.toString());
            byte[] reqBytes=builder.build().toByteArray();
            xml.optElement("req",Base64Codec.BytesCodec.encodeBytes(reqBytes));
        }else {
            if (resultText != null) {
                xml.optElement("result",resultText);
            }
        }
        return xml;
    }
    public ArrayList<User> getPublicUser(){
        // This reads the reply's from and to domains, so it needs an instance whose from and to
        // are both set.
        String targetServer = getFrom().getDomain().toString();
        String currentServerDomain = getTo().getDomain().toString();
        if(!targetServer.equals(currentServerDomain)&&users!=null){
            String serverDomain = getFrom().getDomain().toString();
            for(User stranger:users){
                // The JID is built from the unchanged name first. For example, user "bob" in a
                // reply from domain D gets JID "bob@D" and name "bob#" plus the server id mapped
                // to D.
                stranger.setJID(stranger.getName()+"@"+serverDomain);
                stranger.setName(stranger.getName()+"#"+AppConfigManager.getInstance().getServerIdByDomain(serverDomain));
            }
        }
        return users;
    }
    public int getReturnCode(){
        return returnCode;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText=parser.getText();
            response=Akeychat.UserSearchGetResponse.parseFrom(Base64Codec.BytesCodec.decode(resultText));
            Log.i("SearchUserFromOtherServer","parse public user :"+response.toString());
            // If decoding throws before this line, users stays null, and returnCode and
            // description keep 0 and empty.
            users=new ArrayList<>();
            returnCode=response.getResult().getReturnCode();
            description=response.getResult().getDescription();
            for(Akeychat.StrangerInfo stranger:response.getUsersList()){
                User user=UserManager.getInstance().generateAStranger(stranger,"");
                // Strangers that UserManager cannot turn into a User are skipped, so users can be
                // shorter than the response's list.
                if (user == null) continue;
                users.add(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets no recipient, unlike the parsing constructor. A null searchType keeps COMMON_SEARCH.
     */
    public UserSearchIq(String keyword,String serverId,Akeychat.UserSearchType searchType){
        super("usersearch","http://akey.im/protocol/xmpp/iq/usersearch");
        setType(Type.get);
        this.keyword=keyword;
        isRequest=true;
        if(searchType!=null)
            this.searchType=searchType;
        this.serverId=serverId;
    }
    /**
     * Private and called only by the provider. It needs a signed-in user for setFrom, and its null
     * keyword with isRequest false means it serializes the result text.
     */
    private UserSearchIq(){
        super("usersearch","http://akey.im/protocol/xmpp/iq/usersearch");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        keyword = null;
        isRequest=false;
    }

    public static class UserSearchProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            UserSearchIq iq = new UserSearchIq();
            boolean done = false;
            while (!done){
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT){
                    iq.parseResults(parser);
                }else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("usersearch"))
                    done = true;
            }
            return iq;
        }
    }

}
