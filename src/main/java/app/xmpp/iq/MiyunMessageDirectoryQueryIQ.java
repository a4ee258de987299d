/*
 * Queries one page of a message directory and parses the reply. The five-argument constructor
 * builds a get to the configured XMPP domain. Its child element carries a Base64-encoded protobuf
 * with the directory id, start index, length, optional filter and sort type. The no-argument
 * constructor, which the nested provider uses, leaves isRequest false, so serialising it writes
 * the raw reply text instead. The provider passes each text node to parseResults, which decodes
 * the response that getResponse returns.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MiyunMessageDirectoryQueryIQ extends IQ {
    private final String logTag = "MiYunMessageDirectoryQuery";
    private long directoryId;
    /**
     * Start position and page size of the requested slice. Both go into the protobuf unchanged,
     * with no range check here.
     */
    private long index;
    private long length;
    private Akeychat.ResultSortType sortType;
    private boolean isRequest;
    String filter;
    private String resultText;
    private Akeychat.MiyunMessageDirectoryQueryResponse response;
    public MiyunMessageDirectoryQueryIQ(){
        super("miyunmessagedirectoryquery","http://akey.im/protocol/xmpp/iq/miyunmessagedirectoryquery");
    }
    public MiyunMessageDirectoryQueryIQ(long directoryId,long index,long len,String filter, Akeychat.ResultSortType sortType){
        super("miyunmessagedirectoryquery","http://akey.im/protocol/xmpp/iq/miyunmessagedirectoryquery");
        this.directoryId = directoryId;
        this.index = index;
        this.length = len;
        this.sortType = sortType;
        this.filter = filter;
        this.isRequest  =true;
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if(isRequest){
            Akeychat.MiyunMessageDirectoryQueryRequest.Builder builder = Akeychat.MiyunMessageDirectoryQueryRequest.newBuilder();
            builder.setDirectoryId(this.directoryId);
            builder.setIndex(this.index);
            builder.setLen(this.length);
           // TextUtils.isEmpty covers both null and "", so such a filter is left out of the
           // protobuf and only a warning is logged.
           if(!TextUtils.isEmpty(filter))
               builder.setFilter(filter);
           else
               Log.w(logTag,"filer is null");
            builder.setSortType(this.sortType);

            xml.optElement("req",Base64Codec.BytesCodec.encodeBytes(builder.build().toByteArray()));
        }
        else
            xml.optElement("result",this.resultText);
        return xml;
    }
    public Akeychat.MiyunMessageDirectoryQueryResponse getResponse(){
        return this.response;
    }
    /**
     * Decodes the current text node from Base64 into the directory response. A failure is printed,
     * and the previous response stays in place.
     */
    protected void parseResults(XmlPullParser parser) throws Exception{
        try{
            this.resultText = parser.getText();
            this.response = Akeychat.MiyunMessageDirectoryQueryResponse.parseFrom(Base64Codec.BytesCodec.decode(this.resultText));
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public static class MiyunMessageDirectoryQueryProvider extends IQProvider{
        @Override
        public IQ parse(XmlPullParser parser, int depth) throws Exception {
            boolean done = false;
            MiyunMessageDirectoryQueryIQ directoryQueryIQ = new MiyunMessageDirectoryQueryIQ();
            // Each text node before the closing miyunmessagedirectoryquery tag replaces resultText
            // and response, so the last one wins.
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT)
                    directoryQueryIQ.parseResults(parser);
                else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("miyunmessagedirectoryquery")) {
                    done = true;
                }
            }
            return directoryQueryIQ;
        }
    }
}
