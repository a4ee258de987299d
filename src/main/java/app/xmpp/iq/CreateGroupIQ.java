/*
 * Sends a group-creation set request and reads the server's reply. The Group constructor
 * serialises the group's settings as a JSON object under "req". The private no-argument
 * constructor serves the nested provider, which walks the reply and fills in the result text, the
 * group and room-list version codes, and a Base64-decoded protobuf key bundle from their named
 * child elements. Every constructor reads the configured XMPP domain and the current user's JID,
 * so those managers must be ready before any instance is built. Instances without a group
 * serialise only the reply fields that have been set.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.module.Group;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class CreateGroupIQ extends IQ {
    private final String logTag = "CreateGroupextension";
    private final String successText = "success";
    private String createResult ;
    private final String reason;
    /**
     * -1 means the value has not been received, and serialisation skips the element while it is
     * still -1.
     */
    private long groupVersionCode = -1;
    /**
     * Uses the same -1 convention as groupVersionCode, for the room-list version code element.
     */
    private long roomListVersionCode = -1;
    private final Group group;
    /**
     * Filled only from a muckeybundle element or through setKeyBundle.
     */
    private Akeychat.E2EKeysPrivateBundle keyBundle;


    private CreateGroupIQ(){
        super("create", "http://akey.im/protocol/xmpp/iq/mucroom");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());

        group = null;
        this.reason = null;
    }

    /**
     * Builds a reply-shaped instance that holds only a result text. With no group set,
     * serialisation writes just that result.
     */
    public CreateGroupIQ(String result){
        super("create", "http://akey.im/protocol/xmpp/iq/mucroom");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());

        group = null;
        this.reason = null;
        createResult = result;
    }

    public CreateGroupIQ(Group group,String reason){
        super("create", "http://akey.im/protocol/xmpp/iq/mucroom");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());

        this.group = group;
        this.reason = reason;
    }
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        // A non-null group switches the output to the JSON request. Otherwise each reply field is
        // written only when it has been set.
        if(group!=null){
            JSONObject param = new JSONObject();
            try {
                param.put("reason",this.reason);
                // The description goes into the outer parameters as a JSON string, not a nested
                // object. The voice, audio and public flags are sent as the strings "true" or
                // "false".
                JSONObject description = new JSONObject();
                description.put("news",group.getNews());
                description.put("avatarUrl",group.getAvatarUrl());
                if(group.isSecurity()) {
                    description.put("security", "security_group");
                }
                else
                    description.put("security", "plain_group");
                description.put("only_owner_voice",""+group.isOnlyOwnerVoice());
                description.put("only_audio",""+group.isOnlyAudio());
                param.put("description",description.toString());
                param.put("name",group.getSimpleName());
                // Member names become a JSON array. remoteDestroyAllowed and sendMessageLimit get
                // the same fixed values for every group created here.
                param.put("members",new JSONArray(group.getMemberListName()));
                param.put("subject",group.getNickName());
                param.put("remoteDestroyAllowed",true);
                param.put("isPublic",""+group.isPubilcGroup());
                param.put("sendMessageLimit",3);

            }catch (JSONException e){
                e.printStackTrace();
                Log.w(logTag,"illegal group params,create group failed.");
            }
            xml.optElement("req",param.toString());
        }
        else {
            // For example, after a reply with versioncode 12 and no room-list code, only
            // versioncode 12 and any result are written.
            if(this.groupVersionCode !=-1)
                xml.optElement("versioncode", this.groupVersionCode);
            if(this.roomListVersionCode !=-1)
                xml.optElement("mucroomlistversioncode", this.roomListVersionCode);
            if (this.createResult != null)
                xml.optElement("result", this.createResult);
        }
        return xml;
    }

    public Akeychat.E2EKeysPrivateBundle getKeyBundle(){
        return this.keyBundle;
    }
    public String getmCreateResult(){
        return this.createResult;
    }
    public long getmGroupVersionCode(){
        return this.groupVersionCode;
    }
    public long getmListVersionCode(){
        return this.roomListVersionCode;
    }
    /**
     * Reads the element's whole text with nextText, which leaves the parser on the end tag, then
     * Base64-decodes it and parses it as the private key bundle. Failures are printed and leave
     * the bundle unchanged.
     */
    protected void parseKeyBundle(XmlPullParser parser){
        try{
            String text = parser.nextText();
            this.keyBundle = Akeychat.E2EKeysPrivateBundle.parseFrom(Base64Codec.BytesCodec.decode(text));
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Text that is not a long, such as an empty element, is logged. The code then keeps -1 or the
     * last value parsed.
     */
    protected void parseGroupVersionCode(XmlPullParser parser) throws Exception{
        try{
            this.groupVersionCode = Long.parseLong(parser.nextText());
        }catch(Exception e){
            Log.w(logTag,"encounter excp in parse g-v-c:"+e.getMessage());
            return;
        }
    }
    /**
     * Works like parseGroupVersionCode, but for the mucroomlistversioncode element.
     */
    protected void parseRoomListVersionCode(XmlPullParser parser) throws Exception{
        try{
            this.roomListVersionCode = Long.parseLong(parser.nextText());
        }catch(Exception e){
            Log.w(logTag,"encounter excp in parse m-l-v-c:"+e.getMessage());
            return;
        }
    }
    /**
     * nextText consumes the text and the result end tag. If it fails, a warning is logged and
     * createResult keeps its earlier value.
     */
    protected void parseResults(XmlPullParser parser) throws Exception{
        String text = null;
        try{
            text = parser.nextText();
        }catch (Exception e){
            Log.w(logTag,"encounter excp in parse results"+e.getMessage());
            return;
        }
        this.createResult = text;
    }
    public void setKeyBundle(Akeychat.E2EKeysPrivateBundle bundle){
        this.keyBundle = bundle;
    }
    public void setmGroupVersionCode(long versionCode){
        this.groupVersionCode = versionCode;
    }
    public void setmListVersionCode(long versionCode){
        this.roomListVersionCode = versionCode;
    }
    public static class CreateGroupProvider extends IQProvider{
        @Override
        public IQ parse(XmlPullParser parser, int depth) throws Exception {
            boolean done = false;
            CreateGroupIQ createIQ = new CreateGroupIQ();
            Log.i(createIQ.logTag,"start parse iq result in "+createIQ.logTag);
            while(!done){
                int eventType = parser.next();
                // Dispatch is by start-tag name, and unknown elements are passed over event by
                // event. Each helper calls nextText, so when control returns here the parser is on
                // the matching end tag.
                if(eventType == XmlPullParser.START_TAG){
                    String ele_name = parser.getName();

                    if("result".equals(ele_name))
                        createIQ.parseResults(parser);
                    else if("versioncode".equals(ele_name))
                        createIQ.parseGroupVersionCode(parser);
                    else if("mucroomlistversioncode".equals(ele_name))
                        createIQ.parseRoomListVersionCode(parser);
                    else if("muckeybundle".equals(ele_name))
                        createIQ.parseKeyBundle(parser);
                }
                else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("create")) {
                    done = true;
                }
            }
            // getChildElementXML serialises the parsed fields again through the no-group branch,
            // so the log shows what was read.
            Log.i(createIQ.logTag,"end parse iq result in create group ext:"+createIQ.getChildElementXML());
            return createIQ;
        }
    }
}
