/*
 * Represents a received element in the server-receipts namespace with a single id attribute, which
 * callers set through setId and toXML writes verbatim between single quotes.
 */
package app.xmpp.iq;

import org.jivesoftware.smack.packet.ExtensionElement;

public class ServerReceiptExtension2 implements ExtensionElement {
	String receiptId =null;
	public String getId() {
		return receiptId;
	}

	public void setId(String mid) {
		this.receiptId= mid;
	}

	@Override
	public String toXML(String enclosingNamespace) {
		return "<received xmlns='http://akey.im/protocol/xmpp/extend/server-receipts' id='" + this.receiptId + "'/>";
	}

	@Override
	public String getElementName() {
		return "received";
	}

	@Override
	public String getNamespace() {
		return "http://akey.im/protocol/xmpp/extend/server-receipts";
	}
}
