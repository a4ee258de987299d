/*
 * Creates a review in a group chat room. A set IQ packs the room name, subject, visible personnel,
 * optional review items and optional attachments into a MucReviewCreateRequest protobuf, which
 * BytesCodec encodes into a req element. Replies are read by the provider into a fresh no-arg
 * instance. That instance stores both the raw text and the decoded MucReviewCreateResponse,
 * exposed through getmResult and getmResponse.
 */
package app.xmpp.iq;

import com.asim.protobuf.Akeychat;

import codec.BytesCodec;

import ak.im.sdk.manager.AppConfigManager;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MucReviewCreateIQ extends IQ {

    private String mucRoomName;
    private String subject;
    private List<Akeychat.AttachmentInfo> attachments;
    private Akeychat.MucReviewCreateResponse response;
    private boolean isRequest;
    private Akeychat.VisiblePersonnel visiblePersonnel;
    private String resultText;
    /**
     * Package-private list of review items, copied into the request only when not null.
     */
    List<Akeychat.MucReviewItem> reviewItems;
    public MucReviewCreateIQ(String mucRoomName,String subject,List<Akeychat.AttachmentInfo> attachments,Akeychat.VisiblePersonnel visiblePersonnel,List<Akeychat.MucReviewItem> reviewItems) {
        super("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#create");
        this.mucRoomName = mucRoomName;
        this.subject=subject;
        this.attachments=attachments;
        // Marks this instance as an outgoing request, so the serializer builds the protobuf
        // instead of echoing a result.
        isRequest = true;
        this.visiblePersonnel=visiblePersonnel;
        this.reviewItems=reviewItems;
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        //第二部分是body部分
        //具体该Extension的格式
        if (isRequest) {
            Akeychat.MucReviewCreateRequest.Builder builder = Akeychat.MucReviewCreateRequest.newBuilder();
            // mucRoomName and subject must be non-null, because protobuf string setters throw on
            // null.
            builder.setMucroomname(mucRoomName);
            //Subject
            builder.setSubject(subject);
            //ReviewItems
            if(reviewItems != null ){
                // Review items are optional: a null list adds nothing and leaves the repeated
                // field empty.
                builder.addAllMucReviewItemList(reviewItems);
            }
            // visible
            builder.setVisiblePersonnel(visiblePersonnel);
            //附件
            if(attachments != null) {
                builder.addAllAttachmentList(attachments);
            }

            // The whole request message is serialized to bytes, then encoded by BytesCodec as the
            // text content of req.
            xml.optElement("req", BytesCodec.encodeBytes(builder.build().toByteArray()));
        }else{
            xml.optElement("result",resultText);
        }
        return xml;
    }

    public static class MucReviewCreateProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser xmlPullParser, int initialDepth) throws Exception {
            MucReviewCreateIQ iq = new MucReviewCreateIQ();
            boolean done = false;
            while (!done) {
                // Each text node is decoded in turn, so the last one wins; the loop stops at the
                // closing mucreview tag.
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(xmlPullParser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (xmlPullParser.getName().equals("mucreview")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

    public Akeychat.MucReviewCreateResponse getmResponse(){
        return response;
    }

    /**
     * Raw encoded reply text, set even when decoding it failed.
     */
    public String getmResult(){return resultText;}

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            response = Akeychat.MucReviewCreateResponse.parseFrom(BytesCodec.decode(resultText = parser.getText()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Empty instance for the provider. isRequest defaults to false, so this instance serializes
     * its result text.
     */
    public MucReviewCreateIQ() {
        super("mucreview", "http://akey.im/protocol/xmpp/iq/mucreview#create");
    }
}
