package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.module.AKSessionBean;
import im.utils.Log;
import im.utils.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Asks the server which chat sessions changed. For each session it reports the client's known
 * sequence range and unread count, as a Base64 protobuf in req.
 */
public class ChangedMessageSyncIQ extends AddressedIQ {

    private boolean hasRequest;
    private ConcurrentMap<String, AKSessionBean> sessions;

    Akeychat.ChangedMessageSyncResponse response;

    private String responseText;
    private final String logTag = "ChangedMessageSyncIQ";

    /**
     * sessions may be null or empty; the request then carries only the enable flags.
     */
    public ChangedMessageSyncIQ(ConcurrentHashMap<String, AKSessionBean> sessions,IQFromTo callback) {
        super("changedmessagesync", "http://akey.im/protocol/xmpp/iq/changedmessagesync", callback);
        this.setType(IQ.Type.get);
        hasRequest = true;
        this.sessions = sessions;
    }


    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder builder) {
        builder.append(">");

        if (hasRequest) {
            Akeychat.ChangedMessageSyncRequest.Builder requestBuilder = Akeychat.ChangedMessageSyncRequest.newBuilder();
            if (sessions != null && sessions.size() > 0) {
                // Iterating a concurrent map's key set tolerates concurrent changes, and sessions
                // changed meanwhile may or may not be included.
                for (String key : sessions.keySet()) {
                    AKSessionBean sessionBean = sessions.get(key);
                    if (StringUtils.isEmptyString(sessionBean.getSessionId())) { // skip sessions without a session id
                        Log.i(logTag, "old session without session id:" + key);
                        continue;
                    }
                    Akeychat.ChangedChatSessionInfo.Builder changedChatSessionInfoBuilder = Akeychat.ChangedChatSessionInfo.newBuilder();
                    changedChatSessionInfoBuilder.setSessionId(sessionBean.getSessionId());
                    changedChatSessionInfoBuilder.setUnReadCount(sessionBean.getUnread());
                    changedChatSessionInfoBuilder.setFirstMessageSeqNo(sessionBean.getFirstMessageSeqNo());
                    changedChatSessionInfoBuilder.setLastMessageSeqNo(sessionBean.getLastMessageSeqNo());
                    // Optional field: seq_no is taken from the first entry of the last message's
                    // "message" array and sent only if positive. Any failure here, including a
                    // null last message, is caught, and the session is still added without it.
                    String aKMessage = sessionBean.getLastMessage();
                    try{
                        // The substring check only skips obviously non-matching text. JSON without
                        // that array still throws and lands in the catch.
                        if(aKMessage.contains("message")){
                            JSONObject aKMessageObject = JSON.parseObject(aKMessage);
                            long seqNo = ((JSONObject) aKMessageObject.getJSONArray("message").get(0)).getLong("seq_no");
                            Log.d(logTag,"seq no is "+seqNo);
                            if(seqNo > 0){
                                changedChatSessionInfoBuilder.setActualMessageSeqNo(seqNo);
                            }
                        }
                    }catch (Exception e){
                        Log.d(logTag,"error is "+e.getMessage());
                        e.printStackTrace();
                    }

                    requestBuilder.addChangedSessionList(changedChatSessionInfoBuilder.build());
                }
            }
            // These flags are sent on every request, regardless of the sessions.
            requestBuilder.setEnableChannel(true);
            requestBuilder.setEnableBot(true);
            requestBuilder.setEnableNotifycation(true);
            Log.debug(logTag, "changedMessageSyncRequestBuilder " + requestBuilder.build());
            builder.optElement("req", Base64Codec.BytesCodec.encodeBytes(requestBuilder.build().toByteArray()));
        }
        return builder;
    }

    public Akeychat.ChangedMessageSyncResponse getmMessageSyncResponse() {
        return response;
    }

    /**
     * Failure sets response to null, and each text event overwrites the previous result.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            responseText = parser.getText();
            response = Akeychat.ChangedMessageSyncResponse.parseFrom(Base64Codec.BytesCodec.decode(responseText));
        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }
    }

    public static class ChangedMessageSyncIQProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            ChangedMessageSyncIQ result = new ChangedMessageSyncIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    result.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("changedmessagesync")) {
                    done = true;
                    break;
                }
            }
            return result;
        }

    }

    /**
     * Provider-side constructor. hasRequest stays false and the callback is null, so no req
     * element is written.
     */
    public ChangedMessageSyncIQ() {
        super("changedmessagesync", "http://akey.im/protocol/xmpp/iq/changedmessagesync",null);
    }

}
