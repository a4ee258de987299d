/*
 * Sets a nickname for a group room and reads the server's answer. A packet built with a room name
 * and nickname serialises as a set IQ whose req element holds JSON with mucroom and nickname keys.
 * A packet without a room name serialises its received state instead. The provider scans the
 * reply's start tags until the mucroom element closes: result goes to parseResults and the two
 * version-code tags go to their own parsers.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import org.jivesoftware.smack.packet.IQ;
import packet.GroupAliasIQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MucRoomNicknameIq extends GroupAliasIQ {
    private final static String TAG = "k5";

    private String mucroomKey = "mucroom";
    private String mucroomName;

    private String nicknameKey = "nickname";
    private String nickname;
    /**
     * -1 means no value was received or set; getIQChildElementBuilder leaves such a code out of
     * the output.
     */
    private long groupVersionCode = -1;
    private long listVersionCode = -1;

    public String note; //非xmpp中的下标。仅用于通信过程中记录用。

    private boolean success;


    public static class MucRoomNicknameProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucRoomNicknameIq iq = new MucRoomNicknameIq();
            boolean hasEnded = false;
            while (!hasEnded) {
                int event = parser.next();
                // This provider acts on start tags rather than text events. nextText in the called
                // parsers then consumes the element's text and leaves the parser on its end tag.
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("result".equals(tag))
                        iq.parseResults(parser);
                    else if ("versioncode".equals(tag))
                        iq.parseGroupVersionCode(parser);
                    else if ("mucroomlistversioncode".equals(tag))
                        iq.parseListVersionCode(parser);
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("mucroom"))
                        hasEnded = true;
            }
            return iq;
        }
    }

    public MucRoomNicknameIq() {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#nickname");
    }

    public MucRoomNicknameIq(String mucRoomName, String nickname) {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#nickname");
        this.mucroomName = mucRoomName;
        this.nickname = nickname;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    protected void parseGroupVersionCode(XmlPullParser parser) throws Exception {
        try {
            // nextText reads the element's text, so "42" gives 42. Empty or non-numeric text
            // throws, is logged, and leaves the previous value, which is -1 if none was set.
            groupVersionCode = Long.parseLong(parser.nextText());
        } catch (Exception e) {
            Log.w(TAG, "encounter excp in parse g-v-c:" + e.getMessage());
        }

    }

    protected void parseListVersionCode(XmlPullParser parser) throws Exception {
        try {
            listVersionCode = Long.parseLong(parser.nextText());
        } catch (Exception e) {
            Log.w(TAG, "encounter excp in parse m-l-v-c:" + e.getMessage());
        }

    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // The room name decides the mode: the two-argument constructor sets it, but the
        // no-argument constructor used by the provider does not.
        if (mucroomName != null) {
            JSONObject json = new JSONObject();
            try {
                json.put(mucroomKey, mucroomName);
                json.put(nicknameKey, nickname);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            xml.optElement("req", json.toString());
            return xml;
        } else {
            if (groupVersionCode != -1)
                xml.optElement("versioncode", groupVersionCode);
            if (listVersionCode != -1)
                xml.optElement("mucroomlistversioncode", listVersionCode);
            // result is inherited from GroupAliasIQ; parseResults fills it from the reply's result
            // element.
            if (result != null)
                xml.optElement("result", result);
        }
        return xml;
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

    public boolean isSuccess() {
        return success;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            result = parser.nextText();
            // success is true only for the exact text "success"; any other text, including a
            // different case, leaves it false.
            success = "success".equals(result);
        } catch (Exception e) {
            Log.w(TAG, "encounter excp in parse results" + e.getMessage());
        }
    }

    public void setmGroupVersionCode(long groupVersionCode) {
        this.groupVersionCode = groupVersionCode;
    }

    public void setmListVersionCode(long listVersionCode) {
        this.listVersionCode = listVersionCode;
    }


}
