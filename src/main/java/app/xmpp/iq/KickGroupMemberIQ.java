/*
 * Removes members from a group and reports the result along with the version codes the server
 * returns. The public constructor takes the group name and a JSON array of members and sends a set
 * from the current user's JID to the configured XMPP domain. A non-null group name makes
 * serialization write a JSON object with name and membersToRemove as plain text in a req element.
 * The provider builds a reply through the private constructor, where the group name is null, and
 * routes each result, versioncode and mucroomlistversioncode start tag to its parser. Callers then
 * read the outcome through isKickGroupMemberSuccess and the version getters.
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

public class KickGroupMemberIQ extends IQ {
    private final String groupName;
    private final JSONArray membersToRemove;
    private final String successValue="success";
    private String result;
    /**
     * -1 means no version code was received; serialization skips the element while a code holds
     * this value.
     */
    private long groupVersionCode = -1;
    private long listVersionCode = -1;
    private final String logTag;

    /**
     * nextText reads the element's text and leaves the parser on its end tag; a non-numeric value
     * is logged and the code keeps its current value.
     */
    protected void parseGroupVersionCode(XmlPullParser parser) throws Exception{
        try {
            groupVersionCode = Long.parseLong(parser.nextText());
        }
        catch (Exception e){
            Log.w(logTag,"encounter excp in parse g-v-c:"+e.getMessage());
        }
    }
    protected void parseListVersionCode(XmlPullParser parser) throws Exception{
        try {
            listVersionCode = Long.parseLong(parser.nextText());
        }
        catch (Exception e){
            Log.w(logTag,"encounter excp in parse m-l-v-c:"+e.getMessage());
        }
    }


    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder childElement) {
        childElement.append(">");
        // A null group name marks the parsed reply, so the else branch echoes back only the fields
        // that were received.
        if(groupName!=null){
            JSONObject jKickMember = new JSONObject();
            try {
                jKickMember.put("name", groupName);
                jKickMember.put("membersToRemove", membersToRemove);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w(logTag, "illegal group params,kick group member failed.");
            }

            childElement.optElement("req",jKickMember.toString());
        }
        else{
            if(result != null)
                childElement.optElement("result",result);
            // For example, a reply carrying versioncode 12 but no list code writes only a
            // versioncode element with 12.
            if(groupVersionCode != -1)
                childElement.optElement("versioncode",String.valueOf(groupVersionCode));
            if(listVersionCode != -1)
                childElement.optElement("mucroomlistversioncode",String.valueOf(listVersionCode));
        }

        return childElement;
    }

    public static class KickGroupMemberProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser,int depth) throws Exception {
            boolean done = false;
            KickGroupMemberIQ kickMemberIQ = new KickGroupMemberIQ();
            Log.i("KickGroupMemberExtension", "start parse iq result in KickGroupMemberExtension");
            while (!done) {
                int eventType = parser.next();
                // Only start tags are handled, because each parse method pulls its own text with
                // nextText; text outside those three tags is ignored.
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if ("result".equals(tagName))
                        kickMemberIQ.parseResults(parser);
                    else if("versioncode".equals(tagName))
                        kickMemberIQ.parseGroupVersionCode(parser);
                    else if("mucroomlistversioncode".equals(tagName))
                        kickMemberIQ.parseListVersionCode(parser);
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    // Ends at the closing kickmember tag; the nested end tags, including those
                    // nextText stops on, do not match it.
                    if ("kickmember".equals(parser.getName())) {
                        done = true;
                    }
                }
            }
            return kickMemberIQ;
        }

    }

    public long getmGroupVersionCode() {
        return groupVersionCode;
    }

    public long getmListVersionCode() {
        return listVersionCode;
    }

    public String getmResult() {
        return result;
    }

    /**
     * True only when the result text equals "success" exactly; a missing result gives false.
     */
    public boolean isKickGroupMemberSuccess() {
        return successValue.equals(result);
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            // If reading fails, result stays null and isKickGroupMemberSuccess reports false.
            result = parser.nextText();
        }catch(Exception e){
            Log.w(logTag, "encounter excp in parse results" + e.getMessage());
        }
    }

    /**
     * Setting either code to -1 removes its element from the serialized reply.
     */
    public void setmGroupVersionCode(long groupVersionCode) {
        this.groupVersionCode = groupVersionCode;
    }

    public void setmListVersionCode(long listVersionCode) {
        this.listVersionCode = listVersionCode;
    }

    /**
     * Reply constructor used by the provider; it still sets type, recipient and sender, so
     * getUserMe() must return a user even when parsing.
     */
    private KickGroupMemberIQ() {
        super("kickmember","http://chat.example/protocol/xmpp/iq/mucroom#kickmember");

        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());

        setFrom(UserManager.getInstance().getUserMe().getJID());

        this.groupName = null;
        this.membersToRemove = null;
        logTag = this.getClass().getSimpleName();
    }

    public KickGroupMemberIQ(String groupName,JSONArray membersToRemove){
        super("kickmember","http://chat.example/protocol/xmpp/iq/mucroom#kickmember");

        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());

        setFrom(UserManager.getInstance().getUserMe().getJID());

        this.groupName = groupName;
        this.membersToRemove = membersToRemove;
        logTag = this.getClass().getSimpleName();
    }
}
