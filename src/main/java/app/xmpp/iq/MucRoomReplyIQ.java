package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * An admin's answers to requests to join rooms: item i answers the request of akeyIds[i] for room simpleNames[i] with actions[i]. The reply's result becomes remark.
 */
public class MucRoomReplyIQ extends IQ {
    private static final String ELEMENT = "mucroom";
    private static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mucroom#reply";
    private boolean request;
    private String result;
    private String[] simpleNames;
    private String[] akeyIds;
    private String[] actions;
    /** What became of the answer; set by GroupManager from the reply. */
    public String remark;
    /** Each answered room's version code after the answer, and the room list's, as the reply gives them (-1 when absent). */
    private final Map<String, Long> groupVersionCodes = new HashMap<>();
    private long listVersionCode = -1;

    public MucRoomReplyIQ(String[] simpleNames, String[] akeyIds, String[] actions) {
        super(ELEMENT, NAMESPACE);
        this.simpleNames = simpleNames;
        this.akeyIds = akeyIds;
        this.actions = actions;
        request = true;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    /** Used by the provider for replies. */
    public MucRoomReplyIQ() {
        super(ELEMENT, NAMESPACE);
    }

    /** The reply's result text ("success" when the server did it). */
    public String getmResult() {
        return result;
    }

    public long getmGroupVersionCode(String simpleName) {
        Long code = groupVersionCodes.get(simpleName);
        return code == null ? -1 : code;
    }

    public long getmListVersionCode() {
        return listVersionCode;
    }

    public boolean isSuccess() {
        return "success".equals(result);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (request) {
            for (int i = 0; i < simpleNames.length; i++) {
                xml.halfOpenElement("item").attribute("mucroom", simpleNames[i])
                        .attribute("akeyid", akeyIds[i]).attribute("action", actions[i]).closeEmptyElement();
            }
        } else {
            xml.optElement("result", result);
        }
        return xml;
    }

    public static class MucRoomReplyIQProvider extends IQProvider<MucRoomReplyIQ> {
        @Override
        public MucRoomReplyIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucRoomReplyIQ iq = new MucRoomReplyIQ();
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && "result".equals(parser.getName())) {
                    iq.result = parser.nextText();
                } else if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    // <item mucroom="simple name" versioncode="N"/>: the room's version after the answer
                    String versionCode = parser.getAttributeValue(null, "versioncode");
                    if (versionCode != null) iq.groupVersionCodes.put(parser.getAttributeValue(null, "mucroom"), parseCode(versionCode));
                } else if (eventType == XmlPullParser.START_TAG && "mucroomlistversioncode".equals(parser.getName())) {
                    iq.listVersionCode = parseCode(parser.nextText());
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                }
            }
            Log.d("MucRoomReplyIQ", "result:" + iq.result);
            return iq;
        }

        private static long parseCode(String text) {
            try {
                return Long.parseLong(text.trim());
            } catch (Exception e) {
                Log.w("MucRoomReplyIQ", "bad version code:" + text);
                return -1;
            }
        }
    }
}
