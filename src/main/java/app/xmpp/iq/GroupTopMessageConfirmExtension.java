/*
 * Carries the group top-message confirmation presence extension: an x element in its own namespace
 * whose text is a Base64-encoded GroupTopMessageConfirmPresence protobuf. The nested provider
 * walks parser events until the closing x tag. It hands text nodes to parsePresence, which decodes
 * the protobuf or returns null on any failure, and stores the result for getPresenceProtoData.
 * toXML writes the element and namespace around a readable dump of the decoded data, not the
 * original Base64 payload.
 */
package app.xmpp.iq;

import codec.Base64Codec;
import im.utils.Log;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 群的top消息已经置顶之后的确认消息
 * <r>
 * Akeychat.GroupTopMessageConfirmPresence
 * </r>
 */

public class GroupTopMessageConfirmExtension implements ExtensionElement{
    private Akeychat.GroupTopMessageConfirmPresence presenceData;

    /**
     * These two fields are mutable statics. ELEMENT and NAME_SPACE copy their values when the
     * class initialises, so a later reassignment changes getElementName and getNamespace but not
     * the constants.
     */
    public static String elementName="x";
    public static String namespace="http://akey.im/protocol/xmpp/presence/sessiongrouptopmessageconfirm";
    public static final String ELEMENT = elementName;
    public static final String NAME_SPACE = namespace;

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }
    /**
     * Get proto data
     * @return ProtoData;(proto data)
     */
    public Akeychat.GroupTopMessageConfirmPresence getPresenceProtoData(){
        return presenceData;
    }
    @Override
    public String toXML(String enclosingNamespace) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<");
        stringBuilder.append(getElementName());
        stringBuilder.append(" xmlns=\"");
        stringBuilder.append(getNamespace());
        stringBuilder.append("\">");
        // With decoded data the body is "type:" followed by the protobuf's toString form. Without
        // it, the object's default string follows "packet hash:".
        if(presenceData != null) {
            stringBuilder.append("type:" + presenceData.toString());
        }else{
            stringBuilder.append("packet hash:"+this);
        }
        stringBuilder.append("</");
        stringBuilder.append(getElementName());
        stringBuilder.append(">");
        return stringBuilder.toString();
    }
    public static class GroupTopMessageConfirmProvider extends ExtensionElementProvider<GroupTopMessageConfirmExtension>{
        /**
         * parse Status Element Value
         * @param presenceText Akeychat.GroupTopMessageConfirmPresence protobuf data
         * @return protobuf or null
         * @throws Exception exception
         */
        private Akeychat.GroupTopMessageConfirmPresence parsePresence(String presenceText) throws Exception{
                // Returns null when the text is not valid Base64 or not a valid protobuf; the
                // failure is only logged.
                Akeychat.GroupTopMessageConfirmPresence result = null;
                try{
                    result = Akeychat.GroupTopMessageConfirmPresence.parseFrom(Base64Codec.BytesCodec.decode(presenceText));
                }catch(Exception e){
                    e.printStackTrace();
                    Log.w("TopMsgConfirmPresence","parse result excp");
                }
                return result;
        }

        @Override
        public GroupTopMessageConfirmExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            GroupTopMessageConfirmExtension presence = new GroupTopMessageConfirmExtension();
            boolean done = false;
            // Any exception while stepping through events logs and breaks out, returning the
            // extension with whatever data was stored so far.
            while (!done){
                try{
                int eventType = parser.next();
                String tag = parser.getName();
                if (eventType == XmlPullParser.TEXT){
                    // Each text node overwrites presenceData, so the last text inside the element
                    // wins.
                    presence.presenceData = parsePresence(parser.getText());
                }else if (eventType == XmlPullParser.END_TAG
                        && tag.equals("x")){
                    done = true;
                }
                }catch(Exception e){
                    Log.w("TopMsgConfirmPresence","parse excp");
                    e.printStackTrace();
                    break;
                }
            }
            return presence;
        }
    }
}
