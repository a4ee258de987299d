package ak.im.module;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/** Presence extension telling that a session was deleted on another device. The element's text is the Base64 protobuf body, kept as received. */
public class DelSession implements ExtensionElement {
	public static final String ELEMENT = "x";
	public static final String NAME_SPACE = "http://akey.im/protocol/xmpp/presence/session#delsession";
	private String protobuf;

	public DelSession() {
	}

	public DelSession(String protobuf) {
		this.protobuf = protobuf;
	}

	public String getProtobuf() { return protobuf; }

	@Override
	public String getElementName() { return ELEMENT; }

	@Override
	public String getNamespace() { return NAME_SPACE; }

	@Override
	public CharSequence toXML(String enclosingNamespace) {
		StringBuilder buf = new StringBuilder();
		buf.append('<').append(ELEMENT).append(" xmlns=\"").append(NAME_SPACE).append("\">");
		if (protobuf != null) buf.append(protobuf);
		buf.append("</").append(ELEMENT).append('>');
		return buf.toString();
	}

	/** Reads the element's text up to its closing tag. */
	public static class Provider extends ExtensionElementProvider<DelSession> {
		@Override
		public DelSession parse(XmlPullParser parser, int initialDepth) throws Exception {
			DelSession extension = new DelSession();
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.TEXT) {
					extension.protobuf = parser.getText();
				} else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
					return extension;
				}
			}
		}
	}
}
