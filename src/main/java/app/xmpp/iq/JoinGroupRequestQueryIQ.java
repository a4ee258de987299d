/*
 * Queries the server for pending group join requests and parses the JSON reply into
 * JoinGroupRequestModel objects. The IQ sends a bare req element in the mucroom request namespace.
 * The nested provider feeds each text node to parseResults, which reads the text as a JSON array.
 * Each array item is turned into a model by the provider's static createRequestResultFormJson and
 * stored in a SparseArray keyed by a hash of room name and requester. Items with direction "to"
 * also carry group details parsed from an embedded description JSON string, and may trigger a
 * blocking avatar download during parsing.
 */
package app.xmpp.iq;

import ak.im.module.JoinGroupRequestModel;
import im.utils.Log;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import im.utils.MediaTypeUtils;

/**
 * 服务器群组请求查询信息包
 */
public class JoinGroupRequestQueryIQ extends IQ {
    /**
     * JSON field names shared by the static factory in the nested provider.
     */
    private static String roomNameKey = "mucroomname";
    private static String reasonKey = "reason";
    private static String directionKey = "direction";
    private static String requesterKey = "requester";
    private final String tag = "QueryJoinGroupRequestExtension";
    /**
     * Keyed by the hash of room name plus requester, or the next free key on a clash; see parseResults.
     */
    private SparseArray<JoinGroupRequestModel> requests;

    /**
     * Neither type nor recipient is set here. The SparseArray starts with room for 10 entries and
     * grows as needed.
     */
    public JoinGroupRequestQueryIQ() {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#request_new");
        requests = new SparseArray<>(10);

    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // The query takes no parameters; only the req child is sent.
        xml.optElement("req", "");
        return xml;
    }

    public SparseArray<JoinGroupRequestModel> getmRequests() {
        return requests;
    }

    /**
     * If the text is not a JSON array, the array constructor throws and nothing is added. A bad
     * item only skips itself, because each item has its own catch.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            String resultText = parser.getText();
            JSONArray jsonArray = new JSONArray(resultText);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject requestJSONObject = jsonArray.getJSONObject(i);
                    // Throws a RuntimeException for an item that lacks a required field, and the
                    // inner catch then skips that item.
                    JoinGroupRequestModel request = JoinGroupRequestProvider.createRequestResultFormJson(requestJSONObject);
                    if (request != null) {
                        String roomName = request.getmSimpleName();
                        String requester = request.getmRequester();
                        // Room and requester are joined without a separator, so "ab"+"c" and
                        // "a"+"bc" give the same hash, as do distinct strings with equal hashes. A
                        // key held by a different room or requester moves on to the next free key,
                        // and a repeated request replaces its earlier entry, so it keeps the last.
                        int key = (roomName + requester).hashCode();
                        JoinGroupRequestModel old;
                        // Example: if key 7 already holds room "g1" from requester "u1" and a
                        // request for "g2" from "u2" also hashes to 7, key 8 is tried next. If 8
                        // is empty, the new request goes there. Incrementing past
                        // Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
                        while ((old = requests.get(key)) != null
                                && !(TextUtils.equals(roomName, old.getmSimpleName())
                                && TextUtils.equals(requester, old.getmRequester()))) {
                            key++;
                        }
                        requests.put(key, request);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w(tag, "encounter excp in parse results" + e.getMessage());
        } catch (Exception e1) {
            Log.w(tag, "encounter excp in parse results" + e1.getMessage());
        }
    }

    public static class JoinGroupRequestProvider extends IQProvider {
        /**
         * 生成请求结果从json
         */
        public static JoinGroupRequestModel createRequestResultFormJson(JSONObject requestJSONObject) throws Exception {
            try {
                String requestGroupName = requestJSONObject.getString(roomNameKey);
                String requestRequester = requestJSONObject.getString(requesterKey);
                String requestReason = requestJSONObject.getString(reasonKey);
                String requestDirection = requestJSONObject.getString(directionKey);
                JoinGroupRequestModel joinRequest;
                // Only direction "to" needs the group description and subject. Every other
                // direction keeps the four basic fields.
                if("to".equals(requestDirection)){
                    String desc = requestJSONObject.getString("description");
                    String subject = requestJSONObject.getString("subject");
                    JSONObject descJson = new JSONObject(desc);
                    // Boolean.parseBoolean yields true only for "true" in any letter case; any
                    // other text gives false.
                    boolean security = Boolean.parseBoolean(descJson.getString("security"));
                    String news = descJson.getString("news");
                    String avatarUrl = descJson.getString("avatarUrl");
                    String akeyID = "";
                    boolean banned=false;
                    boolean audioFlag = false;
                    // only_owner_voice, only_audio and akeyid are optional. When they are absent
                    // the values stay false, false and empty.
                    try {
                        banned = Boolean.parseBoolean(descJson.getString("only_owner_voice"));
                    }catch (JSONException ignore){}
                    try {
                        audioFlag = Boolean.parseBoolean(descJson.getString("only_audio"));
                    }catch (JSONException ignore){}
                    try {
                        akeyID = requestJSONObject.getString("akeyid");
                    }catch (JSONException ignore){}
                    joinRequest = new JoinGroupRequestModel(requestGroupName,requestRequester,requestReason,requestDirection);
                    joinRequest.setSecurity(security);
                    joinRequest.setNews(news);
                    joinRequest.setAvatarUrl(avatarUrl);
                    // The push status is always cleared for these entries.
                    joinRequest.setPushStatus(null);
                    joinRequest.setBannedStatus(banned);
                    joinRequest.setAudioStatus(audioFlag);
                    joinRequest.setmAkeyId(akeyID);
                    // A URL of four characters or fewer is treated as no avatar. A longer one is
                    // fetched synchronously with a 5000 timeout, so parsing waits on the network
                    // for each such request.
                    if(avatarUrl!=null&&avatarUrl.length()>4) {
                        try {
                            Bitmap groupAvatar = MediaTypeUtils.getBitmapFromUrl(avatarUrl, 5000);
                            joinRequest.setmAvatar(groupAvatar);
                        }catch (Exception e){
                            Log.w("QueryJoinGroupRequestExtension","group avatarUrl download failed");
                        }
                    }else{
                        joinRequest.setmAvatar(null);
                    }
                    joinRequest.setmGroupNickname(subject);
                }else{
                    joinRequest = new JoinGroupRequestModel(requestGroupName,requestRequester,requestReason,requestDirection);
                }
                return joinRequest;
            } catch (Exception e1) {
                e1.printStackTrace();
                Log.w("QueryJoinGroupRequestExtension","encounter excp,data maybe error."+e1.getMessage());
                throw new RuntimeException("get join-group-request info excp");
            }
        }


        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            // Parsing continues until the mucroom end tag. Every text node inside is read as a
            // separate JSON array, and all of them feed the same SparseArray.
            JoinGroupRequestQueryIQ request = new JoinGroupRequestQueryIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    request.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("mucroom")) {
                    done = true;
                }
            }
            return request;
        }
    }
}
