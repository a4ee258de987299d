/*
 * Leaves a group room and reports the outcome. A request built with a room name is a set IQ from
 * the current user to the server's domain, carrying JSON with that name in a req element. The
 * nested provider builds a nameless instance and reads two children of the reply: the result text
 * and a room list version code. isQuitGroupSuccess accepts either a "success" result or any parsed
 * version code.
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

public class QuitGroupIq extends IQ {
    private final String tag;
    /**
     * -1 means no version code was received. Any parsed number counts as success, and a
     * non-numeric value leaves -1 in place.
     */
    private long listVersionCode = -1;
    private final String name;
    private String result;
    private final String successValue = "success";

    public long getmListVersionCode() {
        return listVersionCode;
    }

    public String getmquitResult() {
        return result;
    }

    public boolean isQuitGroupSuccess() {
        // Example: a reply with version code 42 and no result element succeeds; a reply with
        // result "fail" and no code does not.
        return successValue.equals(result) || listVersionCode != -1;
    }

    protected void parseListVersionCode(XmlPullParser parser) throws Exception {
        try {
            // nextText consumes the text and leaves the parser on the child's end tag, so the
            // provider loop resumes after this element.
            String value = parser.nextText();
            listVersionCode = Long.parseLong(value);
        } catch (Exception ex) {
            Log.w(tag, "encounter excp in parse m-l-v-c:" + ex.getMessage());
        }
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            result = parser.nextText();
            Log.i(tag, "start parse result in quit group:" + result);
        } catch (Exception ex) {
            Log.w(tag, "encounter excp in parse results" + ex.getMessage());
            // On failure result keeps its earlier value, so a bad result element cannot clear one
            // already read.
            return;
        }
        Log.i(tag, "after parse result:" + result);
    }

    public void setmListVersionCode(long listVersionCode) {
        this.listVersionCode = listVersionCode;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // A non-null name marks an outgoing request. The provider's instance has no name and
        // instead echoes whatever result and version code it parsed.
        if (name != null) {
            JSONObject requestJson = new JSONObject();
            try {
                requestJson.put("name", name);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w(tag, "illegal group params,quit group failed.");
            }
            xml.optElement("req", requestJson.toString());
        } else {
            if (result != null)
                xml.optElement("result", result);
            if (listVersionCode != -1)
                xml.optElement("mucroomlistversioncode", listVersionCode);
        }
        return xml;
    }

    /**
     * Reserved for the provider. Like the public constructor it still sets the type and addresses,
     * but it leaves name null.
     */
    private QuitGroupIq() {
        super("quit", "http://akey.im/protocol/xmpp/iq/mucroom#quit");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());
        this.name = null;
        this.tag = this.getClass().getSimpleName();
    }

    public QuitGroupIq(String name) {
        super("quit", "http://akey.im/protocol/xmpp/iq/mucroom#quit");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());
        this.name = name;
        this.tag = this.getClass().getSimpleName();
    }

    public static class QuitGroupProvider extends IQProvider {
        public QuitGroupProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int depth) throws Exception {
            QuitGroupIq iq = new QuitGroupIq();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                // Children are dispatched by name, and other elements are passed over.
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("result".equals(name)) {
                        iq.parseResults(parser);
                    } else if ("mucroomlistversioncode".equals(name))
                        iq.parseListVersionCode(parser);

                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("quit")) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
