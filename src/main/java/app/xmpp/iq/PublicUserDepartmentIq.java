/*
 * Queries one page of a public department. It sends a get IQ from the current user to the XMPP
 * domain with a protobuf PublicUserDepartmentRequest encoded through Base64Codec. The request
 * carries the department id, start index, page length and whether department ids should be
 * included. The provider builds an instance with the private constructor and passes each text node
 * of the publicuserdepartment reply to parseResults. That method decodes a
 * PublicUserDepartmentResponse for getmResponse.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PublicUserDepartmentIq extends IQ
{
    private int start;
    private int length;
    private boolean isDepartmentQuery;
    private boolean needDepartmentId;
    /**
     * Parsing does not fill totalCount; it changes only through setmTotalCount.
     */
    public long totalCount;
    public int pageCount;
    public List<Object> departments;
    private Akeychat.PublicUserDepartmentResponse response;
    private String rawResult;
    private final long departmentId;



    public static class PublicUserDepartmentProvider extends IQProvider
    {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception
        {
            PublicUserDepartmentIq iq = new PublicUserDepartmentIq();

            boolean done = false;
            while (!done)
            {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT)
                {
                    iq.parseResults(parser);
                }
                else if (eventType == XmlPullParser.END_TAG)
                {
                    if (parser.getName().equals("publicuserdepartment"))
                    {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

    /**
     * skipCount and pageSize map straight to index and len, so skipCount 20 and pageSize 10 send
     * index 20, len 10. AppConfigManager and UserManager must return a server and a current user
     * when this runs.
     */
    public PublicUserDepartmentIq(long depId,int skipCount,int pageSize,boolean needDepartmentIdIncluded)
    {
        super("publicuserdepartment", "http://akey.im/protocol/xmpp/iq/publicuserdepartment");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());
        departmentId = depId;
        start = skipCount;
        length = pageSize;
        isDepartmentQuery = true;
        needDepartmentId = needDepartmentIdIncluded;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
    {
        xml.append(">");
        // The flag is true only for the public constructor, so a parsed reply re-serialises its
        // raw result text rather than a request.
        if(isDepartmentQuery)
        {
            Akeychat.PublicUserDepartmentRequest.Builder builder = Akeychat.PublicUserDepartmentRequest.newBuilder();
            builder.setNeedDepartmentId(needDepartmentId);
            builder.setIndex(start);
            builder.setLen(length);
            builder.setDepartmentId(departmentId);
            Log.i("QueryDepartment","search id:"+departmentId+",start:"+start+",offset:"+length+",isNeedDep:"+needDepartmentId);
            xml.optElement("req",Base64Codec.BytesCodec.encodeBytes(builder.build().toByteArray()));
        }else
        {
            if(rawResult != null)
            xml.optElement("result",rawResult);
        }
        return xml;
    }




    public long getTotalCount() {
        return totalCount;
    }

    public Akeychat.PublicUserDepartmentResponse getmResponse() {
        return response;
    }

    protected void parseResults(XmlPullParser parser) throws Exception
    {
        try
        {
            rawResult = parser.getText();
            // A failed decode is only printed; response stays null while rawResult keeps the text.
            response = Akeychat.PublicUserDepartmentResponse.parseFrom(Base64Codec.BytesCodec.decode(rawResult));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setmTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Only the provider reaches this constructor. It still reads the server and current user, so
     * those must be available while replies are parsed. departmentId is set to 0 here because the
     * field is final and must be assigned.
     */
    private PublicUserDepartmentIq()
    {
        super("publicuserdepartment", "http://akey.im/protocol/xmpp/iq/publicuserdepartment");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());
        departmentId = 0;
        isDepartmentQuery = false;
    }
}
