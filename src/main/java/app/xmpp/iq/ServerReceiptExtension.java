/*
 * Represents the server receipt extension element "received", which carries an id, a type and a
 * timestamp. The nested provider builds it from the element's id, type and timestamp attributes.
 * toXML writes back only the id, so the type and timestamp exist only on parsed instances.
 */
package app.xmpp.iq;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

public class ServerReceiptExtension implements ExtensionElement{
    /**
     * Package-visible, and the only field that setId can change after construction.
     */
    String id;

    private String type,timestamp;
    public ServerReceiptExtension(String id,String type,String timestamp){
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
    }
    public String getId(){
        return this.id;
    }
    public String getTimestamp(){
        return  this.timestamp;
    }
    public String getType(){
        return type;
    }
    public void setId(String id){
        this.id  = id;
    }
    @Override
    public String toXML(String enclosingNamespace){
        return "<received xmlns='http://akey.im/protocol/xmpp/extend/server-receipts' id='"+this.id+"'/>";
    }
    @Override
    public String getElementName() {
        return "received";
    }
    public static class ServerReceiptProvider extends EmbeddedExtensionProvider<ServerReceiptExtension> {
        @Override
        protected ServerReceiptExtension createReturnExtension(String currentElement, String currentNamespace, Map<String, String> attributeMap, List<? extends ExtensionElement> content) {

            // A missing attribute gives null from the map, so any of the three fields can be null.
            return new ServerReceiptExtension(
                    attributeMap.get("id"),attributeMap.get("type"),attributeMap.get("timestamp"));
        }
    }
    @Override
    public String getNamespace() {
        return "http://akey.im/protocol/xmpp/extend/server-receipts";
    }
}
