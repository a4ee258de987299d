/*
 * Fetches friend profiles for a list of usernames and turns the reply into User objects. The list
 * constructor addresses a get IQ from the logged-in user's JID to the server domain.
 * getIQChildElementBuilder sends the names as a Base64-encoded FriendsGetRequest. The nested
 * provider passes each reply text node to parseResults, which decodes a FriendsGetResponse and
 * asks UserManager to build a User for each entry. Results are then looked up by name through
 * getUser or taken as a whole map.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class GetFriendsIQ extends IQ {
    private final String tag = "QueryUserIQ";

    /**
     * Keyed by User.getName(); a later entry with the same name replaces the earlier one.
     */
    private Map<String, User> userMap = new HashMap<>();
    private ArrayList<String> usernames;

    public GetFriendsIQ(ArrayList<String> usernames){
        super("getfriends", "http://akey.im/protocol/xmpp/iq/getfriends");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // The sender is built as username@domain from the stored configuration.
        setFrom(AppConfigManager.getInstance().getUsername() +
                "@" + AppConfigManager.getInstance().getServer().getXmppDomain());
        this.usernames = usernames;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // With a null list no req element is written, and the payload holds only the closing
        // bracket of the opening tag.
        if(usernames != null){
            Akeychat.FriendsGetRequest.Builder req = Akeychat.FriendsGetRequest.newBuilder();
            req.addAllUsername(usernames);
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(req.build().toByteArray()));
        }
        return xml;
    }
    public User getUser(String userName){
        return userMap.get(userName);
    }
    public Map<String,User> getmUserMap(){
        return userMap;
    }

    /**
     * There is no catch here, so a Base64 or protobuf failure propagates out of the provider's
     * parse.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        Log.w(tag, "start parse result in vcard");
        Akeychat.FriendsGetResponse resp = Akeychat.FriendsGetResponse.parseFrom(Base64Codec.BytesCodec.decode(parser.getText()));
        for(Akeychat.UserPublicSyncResponse item :resp.getFriendsList()){
            // Entries for which UserManager returns null are skipped and never reach the map.
            User friend = UserManager.getInstance().generateAFriend(item);
            if(friend == null) continue;
            userMap.put(friend.getName(),friend);
        }
        Log.w(tag, "end parse result in vcard");
    }

    public static class GetFriendsProvider extends IQProvider {
        private final String tag = "QueryUserIQ.Provider";
        public GetFriendsProvider() {
            super();
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            // The no-argument constructor leaves usernames null, so serialising a parsed reply
            // writes no req element.
            GetFriendsIQ iq = new GetFriendsIQ();
            boolean done = false;

            Log.i(tag, "start parse io result in vcard");
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("getfriends")) {
                    done = true;
                }
            }
            return iq;
        }
    }
    public GetFriendsIQ() {
        super("getfriends", "http://akey.im/protocol/xmpp/iq/getfriends");
    }
}
