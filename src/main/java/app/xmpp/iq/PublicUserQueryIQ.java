/*
 * Pages through public users, possibly on another server. The request is a get IQ whose target
 * comes from an IQFromTo callback; its req element holds a PublicUserGetRequest protobuf with
 * filter, index, length and a public-switch flag. The provider fills a private no-arg instance,
 * and parseResults turns each StrangerInfo into a User through UserManager, using the domain of
 * the IQ's from address. getPublicUsers rewrites those users once when the from and to domains
 * differ, adding a server id to each name.
 */
package app.xmpp.iq;

import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import codec.BytesCodec;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PublicUserQueryIQ extends IQ {
    private final String searchKey;
    private int index;
    private int length;
    private Akeychat.PublicUserGetResponse response;
    private List<User> publicUsers;
    private long totalCount;
    private boolean  isRequest;
    private String resultText;
    private boolean checkPublic;
    /**
     * Guards getPublicUsers so the JID and name rewrite runs at most once per instance; a second
     * run would add a second suffix.
     */
    private boolean foreignUsersMapped;
    private User toUser(Akeychat.StrangerInfo stranger){
        if(null==stranger){
            Log.w("QueryPublicUser","info is null");
            return null;
        }
        // Uses the from domain at the moment of parsing; in the parse constructor, from is set to
        // the current user's JID.
        return UserManager.getInstance().generateAStranger(stranger,this.getFrom().getDomain().toString());
    }
    /**
     * 创建一个请求包
     *
     * @param searchKey 搜索内容
     * @param index  开始位置
     * @param length  长度
     *
     * @param callback 用于获取发送目标
     */

    public PublicUserQueryIQ(String searchKey, int index, int length,Boolean checkPublic, IQFromTo callback) {
        super("publicuser", "http://akey.im/protocol/xmpp/iq/publicuser");
        this.setType(Type.get);
        // The target address comes from the callback, so a request can go to a domain other than
        // the configured one.
        this.setTo(callback.getTo());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());
        this.searchKey = searchKey;
        this.index=index;
        this.length=length;
        // checkPublic is a boxed Boolean unboxed into a primitive field, so passing null throws a
        // NullPointerException.
        this.checkPublic = checkPublic;
        isRequest = true;
    }

    /**
     * 创建一个IQ，用来parse返回结果
     */
    private PublicUserQueryIQ() {
        super("publicuser", "http://akey.im/protocol/xmpp/iq/publicuser");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());
        this.searchKey=null;
        isRequest = false;
    }
    public List<User> getPublicUsers(){
        // Rewrites only when not done yet, the from and to domains differ, and a list exists.
        if(!foreignUsersMapped && !this.getFrom().getDomain().toString().equals(this.getTo().getDomain().toString()) && null != publicUsers) {
            foreignUsersMapped = true;
            String serverDomain = this.getFrom().getDomain().toString();
            for(User user:publicUsers) {
                // The name is read before it is changed. For a user named n, from domain d and
                // server id 7, the JID becomes n@d and the name becomes n#7.
                user.setJID(user.getName() + "@" + serverDomain);
                user.setName(user.getName() + "#" + AppConfigManager.getInstance().getServerIdByDomain(serverDomain));
            }
        }
        return publicUsers;
    }
    public long getTotalCount(){
        return  totalCount;
    }
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            String key;
            //第二部分是body部分
            //具体该Extension的格式
            Akeychat.PublicUserGetRequest.Builder builder = Akeychat.PublicUserGetRequest.newBuilder();
            // A null or empty key becomes an empty filter; unlike the group query, the key is not
            // trimmed.
            if(TextUtils.isEmpty(searchKey)){
                Log.i("QueryPublicUser","we set null search key");
                key = "";
            }else{
                key=searchKey;
            }
            builder.setFilter(key);
            builder.setIndex(index);
            builder.setLen(length);
            builder.setCheckPublicSwitch(checkPublic);
            Log.i("QueryPublicUser","search key:"+key+",start:"+index+",offset:"+length+
                    ",isCheckPublic:"+checkPublic+",is null:"+ TextUtils.isEmpty(searchKey));

            xml.optElement("req", BytesCodec.encodeBytes(builder.build().toByteArray()));
        } else {
            // A parsed reply writes its raw text only when a text node was read.
            if(null!=resultText)
                xml.optElement("result", resultText);
        }
        return xml;
    }

    public static class PublicUserQueryProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser xmlPullParser, int initialDepth) throws Exception {
            PublicUserQueryIQ iq = new PublicUserQueryIQ();
            boolean done = false;
            while (!done) {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(xmlPullParser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (xmlPullParser.getName().equals("publicuser")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            // The raw text is saved before decoding; if decoding throws, the catch skips
            // everything after it.
            response = Akeychat.PublicUserGetResponse.parseFrom(BytesCodec.decode(resultText = parser.getText()));
            Log.i("QueryPublicUser","parse public user :"+response.toString());
            List<Akeychat.StrangerInfo> list = response.getPublicUserListList();
            // Overwritten by each decoded reply; no return code is checked before the list is
            // read.
            totalCount = response.getTotalCount();
            for (Akeychat.StrangerInfo info : list) {
                if(null!=info) {
                    User user = toUser(info);
                    // Created lazily on the first non-null entry and then reused, so a reply with
                    // an empty list leaves getPublicUsers returning null.
                    if (null== publicUsers )
                        publicUsers = new ArrayList<>();
                    // toUser returns null for null input, which the check above already excludes;
                    // a null from generateAStranger is logged and skipped.
                    if(null != user) {
                        publicUsers.add(user);
                    }else{
                        Log.w("QueryPublicUser","user is null:"+info.toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
