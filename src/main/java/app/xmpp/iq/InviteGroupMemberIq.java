/*
 * Sends a set IQ asking the server to add members to a group chat room, and reads back a result
 * string plus group and room-list version counters. The public constructor stores the room name
 * and a JSON array of members, so getIQChildElementBuilder writes a JSON req element. The private
 * constructor, used by InviteGroupMemberProvider, leaves members null, so the builder writes the
 * parsed result and counters instead. The provider sends result, versioncode and
 * mucroomlistversioncode start tags to their parse methods until the closing invitemember tag.
 * isCreateGroupSuccess compares the parsed result with "success".
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class InviteGroupMemberIq extends IQ {
    /**
     * -1 marks a counter that was not received; the builder writes the element only when the value
     * differs from -1.
     */
    private long groupVersionCode =-1;
    private long listVersionCode=-1;

    /**
     * nextText consumes the element through its end tag. An unparsable number is logged and the
     * field keeps -1: "7" gives 7, while an empty element leaves -1.
     */
    protected void parseGroupVersionCode(XmlPullParser parser) throws Exception{
        try{
            groupVersionCode=Long.parseLong(parser.nextText());
        }catch(Exception e){
            Log.w(logTag,"encounter excp in parse g-v-c:"+e.getMessage());
        }
    }

    protected void parseListVersionCode(XmlPullParser parser)throws Exception{
        try{
            listVersionCode=Long.parseLong(parser.nextText());
        }catch(Exception e){
            Log.w(logTag,"encounter excp in parse m-l-v-c:"+e.getMessage());
        }
    }

    private final String logTag="InviteGroupMemberExtension";
    private final String groupName;
    private final JSONArray members;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // members decides the branch, so a request built with a null member array is serialized
        // like a parsed reply.
        if(members!=null){
            // The body is JSON such as {"name":"room1","members":[...]}, with the array written as
            // passed in.
            JSONObject request=new JSONObject();
            try {
                request.put("name",groupName);
                request.put("members",members);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w(logTag,"illegal group params,create group failed.");
            }
            xml.optElement("req",request.toString());
        }else{
            if(inviteResult!=null)
                xml.optElement("result",inviteResult);
            if(groupVersionCode!=-1)
                xml.optElement("versioncode", groupVersionCode);
            if(listVersionCode!=-1)
                xml.optElement("mucroomlistversioncode",listVersionCode);
        }
        return xml;
    }

    private String inviteResult;

    public long getmGroupVersionCode() {
        return groupVersionCode;
    }

    public String getmInviteResult() {
        return inviteResult;
    }

    public long getmListVersionCode() {
        return listVersionCode;
    }

    /**
     * True only for the exact text "success"; the result is null when no result tag arrived.
     */
    public boolean isCreateGroupSuccess() {
        return successValue.equals(inviteResult);
    }

    private final String successValue="success";

    /**
     * Stores the text of the result element as given; an empty element yields an empty string.
     */
    protected void parseResults(XmlPullParser parser)throws Exception{
        try{
            inviteResult=parser.nextText();
        }catch(Exception e){
            Log.w(logTag,"encounter excp in parse results"+e.getMessage());
        }
    }

    public void setmGroupVersionCode(long groupVersionCode) {
        this.groupVersionCode = groupVersionCode;
    }

    public void setmListVersionCode(long listVersionCode) {
        this.listVersionCode = listVersionCode;
    }

    /**
     * Only the provider uses this constructor, and it still reads the current user's JID from
     * UserManager while parsing.
     */
    private InviteGroupMemberIq(){
        super("invitemember","http://akey.im/protocol/xmpp/iq/mucroom#invitemember");
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        members=null;
        groupName=null;
    }

    public InviteGroupMemberIq(String groupName,JSONArray members){
        super("invitemember","http://akey.im/protocol/xmpp/iq/mucroom#invitemember");
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.members=members;
        this.groupName=groupName;
    }

    public static class InviteGroupMemberProvider extends IQProvider{
        public InviteGroupMemberProvider(){}

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            boolean done=false;
            InviteGroupMemberIq iq=new InviteGroupMemberIq();
            // Uses the instance's private logTag, which is reachable because the provider is
            // nested in the class.
            Log.i(iq.logTag,"start parse iq result in InviteGroupMemberExtension");
            while(!done){
                int eventType=parser.next();
                if(eventType== XmlPullParser.START_TAG){
                    String tagName=parser.getName();
                    if("result".equals(tagName)){
                        iq.parseResults(parser);
                    }else if("versioncode".equals(tagName)){
                        iq.parseGroupVersionCode(parser);
                    }else if("mucroomlistversioncode".equals(tagName)){
                        iq.parseListVersionCode(parser);
                    }
                }else if(eventType== XmlPullParser.END_TAG){
                    // End tags of nested elements are skipped; only invitemember ends the loop.
                    if(parser.getName().equals("invitemember"))
                        done=true;
                }
            }
            return iq;
        }
    }
}
