/*
 * Searches users through a get IQ sent to the akeysearch subdomain of the configured XMPP domain.
 * The reply is collected as a list of strings. The provider logs every parser event and appends
 * the text of each text node inside the query element to userList.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class UserSearchIq2 extends IQ
{
    private ArrayList<String> userList = new ArrayList<String>();
    /**
     * The field is package-private and false by default. When true, each list entry becomes its
     * own name element; otherwise the whole list goes out as one result element.
     */
    boolean useNameElements;

    public static class UserSearchProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception
        {
            UserSearchIq2 iq = new UserSearchIq2();

            boolean done = false;
            while (!done)
            {
                int eventType = parser.next();
                Log.i("xml","event: "+eventType +", parser: "+parser.getName()+", content:"+parser.getText());
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("query")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

    public UserSearchIq2() {
        super("query", "http://akey.im/protocol/xmpp/iq/search");
    }

    public UserSearchIq2(ArrayList<String> userList) {
        super("query", "http://akey.im/protocol/xmpp/iq/search");
        this.setType(Type.get);
        this.setTo("akeysearch." + AppConfigManager.getInstance().getServer().getXmppDomain());
        // The caller's list is kept as is, not copied, so later changes to it show in the packet
        // and in getUserList.
        this.userList = userList;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (useNameElements) {
            for (String user:userList)
                xml.optElement("name", user);
        } else {
            // The list is sent in its toString form, so a list of "a" and "b" gives "[a, b]"; a
            // null list sends "nothing".
            xml.optElement("result", userList != null ? userList.toString() : "nothing");
        }
        return xml;
    }

    public ArrayList<String> getUserList() {
        return userList;
    }

    protected void parseResults(XmlPullParser parser)throws Exception{
        // Each text event adds one entry, in the order the reply delivers them.
        userList.add(parser.getText());
    }

    public void setUserList(ArrayList<String> userList) {
        this.userList = userList;
    }
}
