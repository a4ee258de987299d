/*
 * Pages through public group chat rooms. The request is a get IQ to the configured domain; its req
 * element holds a PublicMucGetRequest protobuf with a trimmed filter, a start index, a page length
 * and whether the public switch is checked. The provider parses the reply into a no-arg instance.
 * There, parseResults converts each returned room into a Group with its owner and membership flag,
 * but only when the reply's return code is 0. Callers read the page with getmPublicGroups and the
 * server's overall count with getTotalCount.
 */
package app.xmpp.iq;

import ak.im.module.Group;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import im.utils.Log;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import codec.BytesCodec;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PublicGroupQueryIQ extends IQ {
    private final String searchKey;
    private int index;
    private int length;
    private Akeychat.PublicMucGetResponse response;
    private List<Group> publicGroups;
    private long totalCount;
    private boolean isRequest;
    private String resultText;

    /**
     * Final, so each constructor must assign it; the parse constructor sets false because a reply
     * never sends it.
     */
    private final boolean checkPublic;

    /**
     * 创建一个请求包
     *
     * @param searchKey   搜索内容
     * @param index       开始位置
     * @param length      长度
     * @param checkPublic 是否检查公开开关
     */

    public PublicGroupQueryIQ(String searchKey, int index, int length, boolean checkPublic) {
        super("publicmuc", "http://akey.im/protocol/xmpp/iq/publicmuc");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());
        this.searchKey = searchKey;
        this.index = index;
        this.length = length;
        isRequest = true;
        this.checkPublic = checkPublic;
    }

    /**
     * 创建一个IQ，用来parse返回结果
     */
    public PublicGroupQueryIQ() {
        super("publicmuc", "http://akey.im/protocol/xmpp/iq/publicmuc");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());
        this.searchKey = null;
        // Marks the instance as a reply holder, so serializing it echoes the stored result text
        // instead of building a request.
        isRequest = false;
        checkPublic = false;
    }
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            //第二部分是body部分
            //具体该Extension的格式
            String queryKey;
            Akeychat.PublicMucGetRequest.Builder builder = Akeychat.PublicMucGetRequest.newBuilder();
            // A null or empty key becomes an empty filter. trim also drops surrounding spaces, so
            // a key of only spaces is sent empty as well.
            if (TextUtils.isEmpty(searchKey)) {
                Log.i("QueryPublicGroupExtension", "we set null search key");
                queryKey = "";
            } else {
                queryKey = searchKey;
            }
            builder.setFilter(queryKey.trim());
            builder.setCheckPublicSwitch(checkPublic);
            // index and length pass through unchecked; for example, index 20 with length 10 asks
            // for the third page of ten.
            builder.setIndex(index);
            builder.setLen(length);
            xml.optElement("req", BytesCodec.encodeBytes(builder.build().toByteArray()));
        } else {
            // A parsed reply echoes its raw text only when a text node was read.
            if (resultText != null)
                xml.optElement("result", resultText);
        }
        return xml;
    }

    public static class PublicGroupQueryProvider extends IQProvider {

        @Override
        public IQ parse(XmlPullParser xmlPullParser, int initialDepth) throws Exception {
            PublicGroupQueryIQ iq = new PublicGroupQueryIQ();
            boolean done = false;
            while (!done) {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResults(xmlPullParser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (xmlPullParser.getName().equals("publicmuc")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

    public long getTotalCount() {
        return totalCount;
    }

    public List<Group> getmPublicGroups() {
        return publicGroups;
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            response = Akeychat.PublicMucGetResponse.parseFrom(BytesCodec.decode(resultText = parser.getText()));
            // Groups are built only for return code 0. Otherwise the list and totalCount keep
            // whatever they held before, which is null and 0 for a fresh instance.
            if (null != response && response.getResult().getReturnCode() == 0) {
                // The list is created once and reused, so several text nodes in one reply append
                // to the same list.
                if (publicGroups == null) {
                    publicGroups = new ArrayList<>();
                }
                List<Akeychat.MucroomBasicSearchInfo> list = response.getPublicMucListList();
                totalCount = response.getTotalCount();
                for (Akeychat.MucroomBasicSearchInfo info : list) {
                    if (null != info)
                        try {
                            // Each room is converted on its own: a failure for one room is printed
                            // and skipped, and the remaining rooms are still added.
                            Group group = GroupManager.getInstance().generateAGroup(info.getMucroom());
                            group.setmOwner(UserManager.getInstance().generateAStranger(info.getOwner(),null));
                            group.setMember(info.getIsMember());
                            publicGroups.add(group);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("QueryPublicGroupExtension", "encounter excp in parse results" + e.getMessage());
        }

    }
}
