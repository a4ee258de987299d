/*
 * Builds and parses one IQ exchange that fetches runs of messages from several sessions at once.
 * The list constructor marks the IQ as a request and sends it as a get to the configured XMPP
 * domain. On serialization it packs every {sessionId, seqNo, len} entry into one protobuf bulk
 * request, written as text from Base64Codec in a req element. The nested provider builds the IQ
 * through the no-arg constructor and feeds each text event to parseResults, which decodes the
 * protobuf bulk response that getmResponse then returns.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;
import im.utils.LongUtils;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class BulkFeedbackSessionMessageIQ extends IQ {
    /**
     * Entries are read by position during serialization; the list passed in is kept as is, and an
     * empty list yields a request with no message entries.
     */
    private ArrayList<Object[]> requests = new ArrayList<>();
    private boolean isRequest;
    private Akeychat.ChatSessionMessageGetBulkResponse response;
    private String rawText;

    /**
     * Working fields are overwritten for each entry while serializing, so after a build they hold
     * the last entry's values.
     */
    private String sessionId;
    private long seqNo;
    private long len;

    /**
     * Used by the provider for parsed replies: isRequest stays false and neither type nor
     * recipient is set.
     */
    public BulkFeedbackSessionMessageIQ(){
        super("bulk_feedback_session_message",
                "http://chat.example/protocol/xmpp/iq/bulk_feedback_session_message");
    }

    public BulkFeedbackSessionMessageIQ(ArrayList<Object[]> requests){
        super("bulk_feedback_session_message",
                "http://chat.example/protocol/xmpp/iq/bulk_feedback_session_message");
        isRequest = true;
        this.requests = requests;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder childElement) {
        // Closes the child element's opening tag before the req or result element is written.
        childElement.append(">");
        if(isRequest){
            // each entry is {sessionId, seqNo, len}
            Akeychat.ChatSessionMessageGetBulkRequest.Builder builder = Akeychat.ChatSessionMessageGetBulkRequest.newBuilder();
            for(Object[] objs : requests){
                // The casts need a String, a Long and a Long in that order; a null or differently
                // boxed value throws ClassCastException or NullPointerException and aborts
                // serialization.
                sessionId = (String) objs[0];
                seqNo = LongUtils.cut32Protobuf((Long) objs[1]);
                len = (long) objs[2];
                Akeychat.GetSessionMessage.Builder getMsgBuilder = Akeychat.GetSessionMessage.newBuilder();
                getMsgBuilder.setSessionId(sessionId);
                getMsgBuilder.setMessageSeqNo(seqNo);
                getMsgBuilder.setLen(len);
                builder.addGetMsg(getMsgBuilder);
            }
            Log.debug("PullFeedbackSessionMessage","req "+builder.build());

            childElement.optElement("req", Base64Codec.BytesCodec.encodeBytes(builder.build().toByteArray())) ;
        }else {
            // The reply form writes fixed text here, not the received rawText.
            childElement.optElement("result", "pull some messages ");
        }
        return childElement;
    }

    public static class BulkFeedbackSessionMessageProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser,int depth) throws Exception {
            boolean done = false;
            BulkFeedbackSessionMessageIQ bulkMsgIQ =new BulkFeedbackSessionMessageIQ();
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    bulkMsgIQ.parseResults(parser);
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    if ("bulk_feedback_session_message".equals(parser.getName())) {
                        done = true;
                    }
                }
            }
            return bulkMsgIQ;
        }
    }

    public Akeychat.ChatSessionMessageGetBulkResponse getmResponse() {
        return response;
    }
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            rawText = parser.getText();
            // Decoding or protobuf errors are caught and printed, so response keeps its earlier
            // value (null if no text decoded), while rawText already holds the text that failed.
            response= Akeychat.ChatSessionMessageGetBulkResponse.parseFrom(Base64Codec.BytesCodec.decode(rawText));
            Log.debug("PullFeedbackSessionMessage","rep "+response);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
