/*
 * Sets the user's push sound switch. The two-argument constructor makes a set IQ from the given
 * JID to the server domain whose req child is JSON with a pushsoundswitch value. The provider
 * reads the reply text: the word success marks success, and anything else is tried as a long
 * version code.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class PushSoundSwitchIQ extends IQ
{
    /**
     * Raw reply text from the last parsed text event.
     */
    private String result;

    private String fromJid;

    private long versionCode;
    private boolean success;
    private String soundSwitch;
    /**
     * Package-private and set only by the request constructor; replies leave it false and
     * serialize an empty child.
     */
    boolean request;

    public long getVersionCode()
    {
        return versionCode;
    }

    public String getmSetResult() {
        return result;
    }

    public boolean isSuccess()
    {
        return success;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (request) {
            JSONObject jsonObject = new JSONObject();
            try {
                // With Android's JSONObject, a null soundSwitch removes the key, so req then
                // carries an empty object.
                jsonObject.put("pushsoundswitch", soundSwitch);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            xml.optElement("req", jsonObject.toString());
        }

        return xml;
    }

    protected void parseResults(XmlPullParser parser)
    {
        Log.d("MessageNoticeVoiceExtension", "parser.getText() :" + parser.getText());
        try
        {
            this.result = parser.getText();
            if ("success".equals(result))
                success = true;
            else
                versionCode = Long.parseLong(result);
        } catch (Exception e)
        {
            Log.e("MessageNoticeVoiceExtension", "Exception :", e);
        }
    }

    /**
     * Used by the provider; request stays false.
     */
    public PushSoundSwitchIQ(){
        super("pushsoundswitch", "http://akey.im/protocol/xmpp/iq/userprop#setpushsoundswitch");
    }

    public PushSoundSwitchIQ(String fromJid, String soundSwitch){
        super("pushsoundswitch", "http://akey.im/protocol/xmpp/iq/userprop#setpushsoundswitch");
        this.fromJid = fromJid;
        this.request = true;
        this.soundSwitch = soundSwitch;
        super.setType(Type.set);
        super.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        super.setFrom(fromJid);
    }



    public static class PushSoundSwitchIQProvider extends IQProvider
    {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception
        {
            PushSoundSwitchIQ messageNoticeVoiceExtension = null;
            messageNoticeVoiceExtension = new PushSoundSwitchIQ();
            boolean done = false;
            // Name of the last start tag seen; it is not cleared at an end tag, so text after a
            // closed req is also skipped until another element starts.
            String element = null;

            Log.i("MessageNoticeVoiceExtension", "parset :" + parser.toString());
            // Stops at the closing pushsoundswitch tag. With several text events, success stays
            // true once set, while versionCode takes the last number parsed. The request that a
            // refusal sends back (its req element) is no result.
            while (!done) {
                int nextEventType = parser.next();
                if (nextEventType == XmlPullParser.START_TAG)
                {
                    element = parser.getName();
                }
                else if (nextEventType == XmlPullParser.TEXT && !"req".equals(element))
                {
                    messageNoticeVoiceExtension.parseResults(parser);
                }
                else if (nextEventType == XmlPullParser.END_TAG)
                {
                    if (parser.getName().equals("pushsoundswitch"))
                        done = true;
                }
            }
            return messageNoticeVoiceExtension;
        }
    }
}
