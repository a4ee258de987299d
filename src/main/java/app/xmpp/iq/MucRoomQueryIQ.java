/*
 * Sends a list of room names to the server as a protobuf AddMucRoomSyncRequest and reads an
 * AddMucRoomSyncResponse back from the reply. The list constructor sets type get and addresses the
 * IQ from username@domain to the XMPP domain. The no-argument constructor leaves type and
 * addresses unset and serves the provider, which decodes each text node of the mucroomquery
 * element.
 */
package app.xmpp.iq;

import ak.im.sdk.manager.AppConfigManager;
import im.utils.Log;
import codec.BytesCodec;

import com.asim.protobuf.Akeychat;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MucRoomQueryIQ extends IQ {
    private final String logTag = "QueryGroup";
    /**
     * Package-private and may be null; a null list adds no room names to the request.
     */
    List<String> roomNames;
    private Akeychat.AddMucRoomSyncResponse response;

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        // The request is built whether or not roomNames is set; only the room list is optional.
        Akeychat.AddMucRoomSyncRequest.Builder builder = Akeychat.AddMucRoomSyncRequest.newBuilder();
        if (roomNames != null) {
            builder.addAllRoomNames(roomNames);
        }
        xml.optElement("req", BytesCodec.encodeBytes(builder.build().toByteArray()));
        return xml;
    }

    public Akeychat.AddMucRoomSyncResponse getResponse() {
        return response;
    }

    /**
     * Decode and parse errors are not caught here, so they propagate out of the provider's parse
     * call.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        Log.w(logTag, "start parse result in vcard");
        response = Akeychat.AddMucRoomSyncResponse.parseFrom(BytesCodec.decode(parser.getText()));
        Log.w(logTag, "end parse result in vcard");
    }

    public MucRoomQueryIQ(List<String> roomNames) {
        super("mucroomquery", "http://akey.im/protocol/xmpp/iq/mucroomquery");
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // The sender is composed from the configured username and the server domain, not taken
        // from the user manager.
        setFrom(AppConfigManager.getInstance().getUsername() + "@" + AppConfigManager.getInstance().getServer().getXmppDomain());//will xmpp add the username as prefix?
        this.roomNames = roomNames;
    }

    public MucRoomQueryIQ() {
        super("mucroomquery", "http://akey.im/protocol/xmpp/iq/mucroomquery");
    }

    public static class MucRoomQueryProvider extends IQProvider {
        private final String logTag = "QueryUserIQ.Provider";

        public MucRoomQueryProvider() {
        }

        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            MucRoomQueryIQ mucQueryIQ = new MucRoomQueryIQ();
            boolean done = false;
            Log.i(logTag, "start parse io result in vcard");
            // Every text node is decoded in turn, and the latest replaces response. The loop stops
            // at the closing mucroomquery tag.
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    mucQueryIQ.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("mucroomquery")) {
                    done = true;
                }
            }
            return mucQueryIQ;
        }
    }
}
