package ak.im.module;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

/** Message extension telling that a group member changed the nickname shown in the group. The element's text is the Base64 protobuf body, kept as received. */
public class MUCMemberAliasUpdate implements ExtensionElement {
	public static final String ELEMENT = "x";
	public static final String NAME_SPACE = "http://akey.im/protocol/xmpp/message/mucmember#aliasupdate";
	private String memberInfo;

	public MUCMemberAliasUpdate() {
	}

	public MUCMemberAliasUpdate(String memberInfo) {
		this.memberInfo = memberInfo;
	}

	public String getMemberInfo() { return memberInfo; }

	@Override
	public String getElementName() { return ELEMENT; }

	@Override
	public String getNamespace() { return NAME_SPACE; }

	@Override
	public CharSequence toXML(String enclosingNamespace) {
		StringBuilder buf = new StringBuilder();
		buf.append('<').append(ELEMENT).append(" xmlns=\"").append(NAME_SPACE).append("\">");
		if (memberInfo != null) buf.append(memberInfo);
		buf.append("</").append(ELEMENT).append('>');
		return buf.toString();
	}

	/** Reads the element's text up to its closing tag. */
	public static class Provider extends ExtensionElementProvider<MUCMemberAliasUpdate> {
		@Override
		public MUCMemberAliasUpdate parse(XmlPullParser parser, int initialDepth) throws Exception {
			MUCMemberAliasUpdate extension = new MUCMemberAliasUpdate();
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.TEXT) {
					extension.memberInfo = parser.getText();
				} else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
					return extension;
				}
			}
		}
	}
}
