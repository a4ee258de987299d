/*
 * Looks up basic user information by a filter string and turns the protobuf reply into User
 * objects keyed by name. Three constructors decide where the query goes. The filter-only one sends
 * a "filter#serverId" value to that server's domain and any other filter to the configured XMPP
 * domain. Another takes the recipient from an IQFromTo, and the no-arg one, used by the provider,
 * leaves filter null so serialization writes the raw reply instead of a request. The provider
 * hands each text event to parseResults, which decodes the UserBasicGetResponse and fills
 * usersByName through toUser. getUser and getmQueryedUsers then read that map, and
 * getmQueryedUsers rewrites names for users from another server.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;
import im.utils.StringUtils;

import com.asim.protobuf.Akeychat;

import java.util.HashMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class UserBasicIQ extends IQ {

    private String rawText;
    private Akeychat.UserBasicGetResponse response;
    /**
     * Created only during parsing; stays null when the reply lists no users or decoding fails
     * before the loop.
     */
    private HashMap<String,User> usersByName;
    /**
     * null marks the reply form; any non-null value makes serialization write a request.
     */
    private final String filter;

    public UserBasicIQ(){
        super("userbasic", "http://chat.example/protocol/xmpp/iq/userbasic");

        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());

        setFrom(UserManager.getInstance().getUserMe().getJID());

        filter = null;
    }

    /**
     * Takes the recipient from acinfo and does not split the filter.
     */
    public UserBasicIQ(String filter, IQFromTo acinfo){
        super("userbasic", "http://chat.example/protocol/xmpp/iq/userbasic");
        setType(Type.get);
        setTo(acinfo.getTo());

        setFrom(UserManager.getInstance().getUserMe().getJID());

        this.filter = filter;
    }
    public UserBasicIQ(String filter){
        super("userbasic", "http://chat.example/protocol/xmpp/iq/userbasic");
        setType(Type.get);
        setFrom(UserManager.getInstance().getUserMe().getJID());
        // "filter#serverId" targets the user on another server
        if(StringUtils.isContainsSplicer(filter)){
            // For example, "abc#7" becomes filter "abc" and server id "7"; parts[1] must exist,
            // and any text after a second '#' is dropped.
            String [] parts = filter.split("#");
            this.filter = parts[0];
            Akeychat.ServerSyncResponseV2 serverById = AppConfigManager.getInstance().getServerById(parts[1]);
            if (serverById != null) {
                setTo(serverById.getDomain());
            } else {
                // With no matching server the recipient stays unset, and only this log records it.
                Log.i("QueryUserBasicStranger", "serverById is null");
            }
        }else{
            this.filter = filter;
            setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        }
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder childElement) {
        childElement.append(">");

        // A parsed reply echoes rawText in a result element; with neither filter nor text the
        // child element is left empty.
        if(filter != null){
            Akeychat.UserBasicGetRequest.Builder builder = Akeychat.UserBasicGetRequest.newBuilder();
            builder.setFilter(filter);
            childElement.optElement("req", Base64Codec.BytesCodec.encodeBytes(builder.build().toByteArray())) ;
        }else if(rawText != null)
            childElement.optElement("result",rawText);

        return childElement;
    }

    public static class UserBasicProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser,int depth) throws Exception {
            boolean done = false;
            UserBasicIQ iq =new UserBasicIQ();
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    if ("userbasic".equals(parser.getName())) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

    /**
     * Null or empty names, and lookups before any reply was parsed, return null.
     */
    public User getUser(String userName) {
        User user = null;
        if (!StringUtils.isEmptyString(userName))
        {
            if (usersByName != null)
                user = usersByName.get(userName);
        }
        return user;
    }

    public Akeychat.UserBasicGetResponse getStrangersResponse(){
        return response;
    }

    public HashMap<String, User> getmQueryedUsers() {
        // users from another server are re-keyed by their full name
        if(usersByName != null && !getTo().getDomain().toString().equals(AppConfigManager.getInstance().getCurrentServerDomain())){
            HashMap<String,User> tempUsersByName = null;
            for(String key : usersByName.keySet()) {
                User queryedUser = usersByName.get(key);
                if (queryedUser != null){
                    // Names without '#' get the JID name@domain; for example, abc on domain d
                    // becomes abc@d, and the name is then replaced by the one UserManager derives
                    // from that JID.
                    if(!queryedUser.getName().contains("#")){

                        Log.i("usertest","user is "+queryedUser.getJID()+"\n"+queryedUser.getName());
                        // These setters change the User objects shared with usersByName, so the
                        // original map sees the new JIDs and names too.
                        queryedUser.setJID(queryedUser.getName() + "@" + getTo().getDomain().toString());
                        queryedUser.setName(UserManager.getInstance().getUserNameByJid(queryedUser.getJID()));
                    }
                    Log.i("usertest","user1 is "+queryedUser.getJID()+"\n"+queryedUser.getName());
                    if (tempUsersByName == null)
                        tempUsersByName = new HashMap<>();
                    // Entries are keyed by the possibly rewritten name, so when two users map to
                    // the same name only the last is kept.
                    tempUsersByName.put(queryedUser.getName(), queryedUser);
                }
            }
            // If every entry was null, no new map exists and the original map is returned.
            if(tempUsersByName != null)
                return tempUsersByName;
        }

       return usersByName;
    }

    /**
     * Returns null when the search info carries no user; the akey id is copied only onto a user
     * that was built.
     */
    private User toUser(Akeychat.UserBasicSearchInfo usi) {
        User user = null;
        if (usi.hasUser())
        {
            Akeychat.StrangerInfo stranger = usi.getUser();
            user = UserManager.getInstance().generateAStranger(stranger,null);
        }
        usi.hasIsFriend();
        if (usi.hasAkeyid() && user != null){
            String akeyid = usi.getAkeyid();
            user.setAkeyId(akeyid);
        }
        return user;
    }
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            rawText = parser.getText();
            response = Akeychat.UserBasicGetResponse.parseFrom(Base64Codec.BytesCodec.decode(rawText));
            for (Akeychat.UserBasicSearchInfo usi : response.getUsersList()
                 )
            {
                if (usi.getUser() != null) {
                    User user = toUser(usi);
                    // The map exists once any entry is seen, even if toUser then returns null for
                    // it, so a non-null but empty map is possible.
                    if (usersByName == null)
                        usersByName = new HashMap<String,User>();
                    // Users are keyed by name; a later user with the same name replaces an earlier
                    // one.
                    if(user != null)
                        usersByName.put(user.getName(), user);
                }
            }
            if (usersByName != null)
                Log.i("QueryUserBasicStranger", "result:" + response.getResult() + " userList size:" + usersByName.size());
            else
            {
                Log.w("QueryUserBasicStranger","emtpy result or some err");
            }

        }catch(Exception e){
            // Errors are only printed; users added before a failure stay in the map.
            e.printStackTrace();
        }
    }
}
