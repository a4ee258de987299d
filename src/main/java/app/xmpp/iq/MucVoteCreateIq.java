/*
 * Sends a set request that creates a vote in a room and decodes the server's reply. The request
 * carries a subject, a list of options, a maxUserOptionCount value, optional attachments and a
 * visibility setting. The six-argument constructor stores these and marks the instance as a
 * request. getIQChildElementBuilder copies them into a protobuf builder and writes the result
 * Base64-encoded under req. The provider builds an instance with the no-argument constructor and
 * decodes each text event through parseResults, which puts the decoded message into response and
 * keeps the raw text in result. It stops at the closing mucvote tag.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import com.asim.protobuf.Akeychat;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import ak.im.sdk.manager.AppConfigManager;

public class MucVoteCreateIq extends IQ {
    private boolean needRequest;

    private String mucRoomName;
    private String subject;
    private List<String> optionList;
    /**
     * The six-argument constructor always overwrites this, so the default of 1 only remains on
     * reply instances.
     */
    private int maxUserOptionCount = 1;
    private List<Akeychat.AttachmentInfo> attachmentList;
    private Akeychat.VisiblePersonnel visiblePersonnel;


    private boolean success;
    private String result;

    public MucVoteCreateIq(String mucroomName, String subject, List<String> optionList, int maxUserOptionCount,
                           List<Akeychat.AttachmentInfo> attachmentList, Akeychat.VisiblePersonnel visiblePersonnel) {
        super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#create");
        this.mucRoomName = mucroomName;
        this.subject = subject;
        this.optionList = optionList;
        this.maxUserOptionCount = maxUserOptionCount;
        this.attachmentList = attachmentList;
        this.visiblePersonnel = visiblePersonnel;

        this.needRequest = true;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());

    }

    /**
     * Writes the request as a Base64-encoded protobuf message.
     */
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        if (needRequest) {
            Akeychat.MucVoteCreateRequest.Builder builder = Akeychat.MucVoteCreateRequest.newBuilder();
            // Protobuf builders throw NullPointerException for null strings, lists or messages, so
            // mucRoomName, subject, optionList and visiblePersonnel must be non-null here; only
            // attachmentList is checked.
            builder.setMucroomname(mucRoomName);

            builder.setSubject(this.subject);

            // Options are appended in list order, so the order the caller gives is the order in
            // the request.
            builder.addAllOptionList(optionList);

            builder.setMaxUserOptionCount(maxUserOptionCount);

            builder.setVisiblePersonnel(visiblePersonnel);

            // A null attachment list is treated as no attachments instead of failing the build.
            if (attachmentList != null) {
                builder.addAllAttachmentList(attachmentList);
            }
            xml.optElement("req", Base64Codec.BytesCodec.encodeBytes(builder.build().toByteArray()));

        } else {
            // Reply instances echo the raw reply text under "result".
            xml.optElement("result", result);
        }
        return xml;
    }

    private Akeychat.MucVoteCreateResponse response;

    public Akeychat.MucVoteCreateResponse getmResponse() {
        return response;
    }

    public String getmResult() {
        return result;
    }


    public boolean isSuccess() {
        return success;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            result = parser.getText();

            // result is assigned first, so text that does not decode stays readable through
            // getmResult, while response keeps any earlier value.
            response = Akeychat.MucVoteCreateResponse.parseFrom(Base64Codec.BytesCodec.decode(result));


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MucVoteCreateIq() {
        super("mucvote", "http://akey.im/protocol/xmpp/iq/mucvote#create");
    }

    public static class MucVoteCreateProvider extends IQProvider {


        public MucVoteCreateProvider() {
            super();
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            // Each text event inside the reply overwrites result, and response changes only when
            // that text decodes.
            MucVoteCreateIq iq = new MucVoteCreateIq();

            boolean done = false;
            while (!done) {

                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(parser);

                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("mucvote")) {
                    done = true;
                }

            }
            return iq;
        }
    }
}
