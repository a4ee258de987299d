/*
 * Sends a set IQ asking the server to destroy a group chat room, and reads back a result string
 * plus two version counters. The public constructor stores a group name, so
 * getIQChildElementBuilder writes a JSON req element. The private constructor, used only by
 * DestroyGroupProvider, leaves the name null, so the same builder writes the parsed versioncode,
 * mucroomlistversioncode and result values instead. The provider walks the reply's start tags and
 * sends each known tag to its parse method. isDestroyGroupSuccess then compares the result with
 * "success".
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class DestroyGroupIq extends IQ {
    /**
     * -1 means the counter was not received; while the value is -1 the builder leaves the element
     * out.
     */
    private long groupVersionCode=-1;
    private long listVersionCode=-1;
    private String result;
    private final String groupName;
    private final boolean notifyingGroupMembers;
    private final String logTag;
    private final String successValue="success";
    /**
     * nextText reads the element's text and leaves the parser on its end tag, so the provider loop
     * resumes after the element. A non-numeric value is logged and the field keeps its value: "12"
     * gives 12, while "x" leaves -1.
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

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // A non-null groupName marks an outgoing request; parsed replies take the else branch.
        if(groupName!=null){
            // The req body is JSON, for example {"name":"room1","notifying_group_members":true}.
            JSONObject request=new JSONObject();
            try {
                request.put("name",groupName);
                request.put("notifying_group_members",notifyingGroupMembers);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w(logTag,"illegal group params,destroy group failed.");
            }
            xml.optElement("req",request.toString());

        }else{
            if(groupVersionCode!=-1)
                xml.optElement("versioncode",groupVersionCode);
            if(listVersionCode!=-1)
                xml.optElement("mucroomlistversioncode",listVersionCode);
            if(result!=null){
                xml.optElement("result",result);
            }
        }
        return xml;
    }

    public long getmGroupVersionCode() {
        return groupVersionCode;
    }

    public long getmListVersionCode() {
        return listVersionCode;
    }

    /**
     * True only when the parsed result text is exactly "success"; null or any other text gives
     * false.
     */
    public boolean isDestroyGroupSuccess() {
        return successValue.equals(result);
    }

    /**
     * An empty result element yields an empty string, which isDestroyGroupSuccess treats as
     * failure.
     */
    protected void parseResults(XmlPullParser parser)throws Exception{
        try{
            result=parser.nextText();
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
     * Reply-side instance created by the provider; a null groupName selects the response branch
     * when the packet is serialized.
     */
    private DestroyGroupIq(){
        super("roomdestroy","http://akey.im/protocol/xmpp/iq/mucroom#roomdestroy");
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        groupName=null;
        logTag=getClass().getSimpleName();
        notifyingGroupMembers=false;
    }

    public DestroyGroupIq(String groupName, boolean notifyingGroupMembers){
        super("roomdestroy","http://akey.im/protocol/xmpp/iq/mucroom#roomdestroy");
        setType(IQ.Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.groupName=groupName;
        this.logTag=getClass().getSimpleName();
        this.notifyingGroupMembers=notifyingGroupMembers;

    }

    public static class DestroyGroupProvider extends IQProvider{
        public DestroyGroupProvider(){}

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            boolean done=false;
            DestroyGroupIq iq=new DestroyGroupIq();
            Log.i("DestroyGroupExtension","start parse iq result in DestroyGroupExtension");
            // Unknown start tags are ignored; the loop ends at the closing roomdestroy tag.
            while(!done){
                int eventType=parser.next();
                if(eventType==XmlPullParser.START_TAG){
                    String tagName=parser.getName();
                    if("result".equals(tagName)){
                        iq.parseResults(parser);
                    }else if("versioncode".equals(tagName)){
                        iq.parseGroupVersionCode(parser);
                    }else if("mucroomlistversioncode".equals(tagName)){
                        iq.parseListVersionCode(parser);
                    }
                }else if(eventType==XmlPullParser.END_TAG){
                    if(parser.getName().equals("roomdestroy"))
                        done=true;
                }
            }
            // Logs the child XML that getIQChildElementBuilder rebuilds from the parsed fields.
            Log.i("DestroyGroupExtension","end parse iq result in destroy group ext:"+iq.getChildElementXML());
            return iq;
        }
    }
}
