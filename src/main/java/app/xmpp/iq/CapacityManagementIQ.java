/*
 * Requests one page of capacity-management data for a named chat and decodes the server's answer.
 * The six-argument constructor stores the query and marks the IQ as a get request to the server
 * domain. getIQChildElementBuilder turns that query into a Base64-encoded
 * CapacityManagementGetRequest protobuf inside a req element. The nested provider builds a bare
 * instance, passes each text node to parseResults until the capacitymanagement end tag, and
 * exposes the decoded response through getResponse.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import ak.im.sdk.manager.AppConfigManager;

public class CapacityManagementIQ extends IQ {
    private final String tag = "CapacityManageAttachQuery";
    /**
     * Defaults to false. Only the six-argument constructor sets it, so instances built by the
     * provider serialise as a result echo.
     */
    private boolean isRequest;
    private String resultText;
    private Akeychat.CapacityManagementGetResponse response;

    private String name,type,filter;
    private long index,length;
    private Akeychat.ResultSortType sortType;

    public CapacityManagementIQ(String name,String type,long index,long length,String filter,Akeychat.ResultSortType sortType) {
        super("capacitymanagement", "http://akey.im/protocol/xmpp/iq/capacitymanagement");
        this.name = name;
        this.type = type;
        this.index = index;
        this.length = length;
        this.filter = filter;
        this.sortType = sortType;
        isRequest = true;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain() );
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.CapacityManagementGetRequest.Builder req = Akeychat.CapacityManagementGetRequest.newBuilder();
            req.setName(name);
            // Only the two session strings map to a ChatType. Any other value, including null,
            // leaves the protobuf type field at its default.
            if("session_groupchat".equals(type)){
                req.setType(Akeychat.ChatType.GroupChat);
            }else if("session_singlechat".equals(type)){
                req.setType(Akeychat.ChatType.SingleChat);
            }
            req.setIndex(index);
            // index and length are passed unchanged, for example index 0 with length 20 for a
            // first page.
            req.setLen(length);
            // A null filter is skipped rather than written into the builder.
            if(filter!=null) {
                req.setFilter(filter);
            }
            req.setSortType(sortType);
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(req.build().toByteArray()));
        } else {
            xml.optElement("result", resultText);
        }
        return xml;
    }

    public Akeychat.CapacityManagementGetResponse getResponse() {
        return response;
    }

    /**
     * Each text event overwrites resultText and response; a failed decode is printed and the
     * previous response is kept.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            response = Akeychat.CapacityManagementGetResponse.parseFrom(Base64Codec.BytesCodec.decode(resultText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class CapacityManagementProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            // Uses the no-argument constructor, so isRequest stays false and no type or recipient
            // is set on the parsed packet.
            CapacityManagementIQ iq = new CapacityManagementIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("capacitymanagement")) {
                    done = true;
                }
            }
            return iq;
        }
    }

    /**
     * Leaves every query field unset; only suitable for holding a parsed reply.
     */
    public CapacityManagementIQ() {
        super("capacitymanagement", "http://akey.im/protocol/xmpp/iq/capacitymanagement");
    }
}
