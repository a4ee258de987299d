/*
 * Asks the server for the per-member delivery status of one message in a group chat room and
 * exposes the answer as a JSON array. The req child carries JSON-like text built by string
 * concatenation rather than a protobuf. The provider creates an empty instance and hands each text
 * node under mucmessagestatus to parseResults. parseResults sets success only when the reply's
 * return_code is 0. getmArray then yields the mucmemstatus array, or null when the query did not
 * succeed.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class QueryReceiptsIQ extends IQ {
    private final String logTag = "QueryReceiptsExtension";
    private final String mucRoom;
    private final String messageId;
    private final String messageType;

    private JSONArray memberStatus;
    private boolean success = false;

    public QueryReceiptsIQ(String mucRoom,String msgId,String type) {
        super("mucmessagestatus", "http://akey.im/protocol/xmpp/iq/mucmessagestatus");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());
        this.mucRoom = mucRoom;
        this.messageId = msgId;
        this.messageType = type;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // Without both a room and a message id no req is written. The reply instance built by the
        // provider has all three fields null, so it writes an empty child.
        if (mucRoom!=null && messageId!=null) {
            // Each value is wrapped in double quotes while the keys stay bare. For example, room
            // r1, id m9 and type t give {mucroom:"r1",messageid:"m9",messagetype:"t"}.
            String quotedRoom = "\""+ mucRoom +"\"";
            String quotedMessageId = "\""+messageId+"\"";
            String quotedType = "\""+messageType+"\"";
            xml.optElement("req", "{mucroom:"+quotedRoom+",messageid:"+quotedMessageId+",messagetype:"+quotedType+"}");
        }
        return xml;
    }

    public JSONArray getmArray() {
        if (!success) {
            Log.w(logTag, "qurey failed return null");
            return null;
        }
        if (memberStatus!=null)
            Log.w(logTag,"query result:"+memberStatus.toJSONString());
        else
            Log.w(logTag,"query result is empty.");
        return memberStatus;
    }

    public boolean isSuccess() {
        return success;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            String raw = parser.getText();
            JSONObject reply = JSON.parseObject(raw);
            // fastjson's getIntValue yields 0 when return_code is absent, so a reply without that
            // key counts as success.
            int returnCode = reply.getIntValue("return_code");
            String des = reply.getString("description");
            if (returnCode==0) {
                success =true;
                // This may be null even on success if the reply has no mucmemstatus array;
                // getmArray passes that null on.
                memberStatus = reply.getJSONArray("mucmemstatus");
            } else {
                Log.w(logTag,"return code is :"+returnCode+",des:"+des);
            }

        } catch (Exception e) {
            // Text that cannot be read as a JSON object ends up here and leaves success false;
            // only a log line records it.
            Log.w(logTag, "encounter excp in parse results" + e.getMessage());
        }
    }

    public QueryReceiptsIQ() {
        super("mucmessagestatus", "http://akey.im/protocol/xmpp/iq/mucmessagestatus");
        mucRoom = null;
        messageId = null;
        messageType = null;
    }

    public static class QueryReceiptsProvider extends IQProvider {

        public QueryReceiptsProvider() {
            super();
        }


        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {

            QueryReceiptsIQ ret = new QueryReceiptsIQ();


            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    ret.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("mucmessagestatus")) {
                        done = true;
                    }
                }
            }
            return ret;
        }
    }
}
