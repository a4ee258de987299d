/*
 * Carries a group member's nickname change as a message extension: toXML writes the protobuf body
 * as Base64 text inside an x element of its namespace, and the nested Provider reverses that,
 * decoding the text back into the protobuf until the closing tag at the starting depth.
 */
package ak.im.module;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;

import codec.Base64Codec;

/** Message extension telling that a group member changed the nickname shown in the group. The element's text is the Base64 protobuf body (MucMemberAliasUpdateInfo). */
public class MUCMemberAliasUpdate implements ExtensionElement {
	public static final String ELEMENT = "x";
	public static final String NAME_SPACE = "http://akey.im/protocol/xmpp/message/mucmember#aliasupdate";
	private Akeychat.MucMemberAliasUpdateInfo memberInfo;

	public MUCMemberAliasUpdate() {
	}

	public MUCMemberAliasUpdate(Akeychat.MucMemberAliasUpdateInfo memberInfo) {
		this.memberInfo = memberInfo;
	}

	public Akeychat.MucMemberAliasUpdateInfo getMemberInfo() { return memberInfo; }

	@Override
	public String getElementName() { return ELEMENT; }

	@Override
	public String getNamespace() { return NAME_SPACE; }

	@Override
	public CharSequence toXML(String enclosingNamespace) {
		StringBuilder buf = new StringBuilder();
		buf.append('<').append(ELEMENT).append(" xmlns=\"").append(NAME_SPACE).append("\">");
		// With no body the element is written empty, so the Provider finds no text and leaves
		// memberInfo null.
		if (memberInfo != null) buf.append(Base64Codec.encodeBytes(memberInfo.toByteArray()));
		buf.append("</").append(ELEMENT).append('>');
		return buf.toString();
	}

	/** Reads and decodes the element's text up to its closing tag. */
	public static class Provider extends ExtensionElementProvider<MUCMemberAliasUpdate> {
		@Override
		public MUCMemberAliasUpdate parse(XmlPullParser parser, int initialDepth) throws Exception {
			MUCMemberAliasUpdate extension = new MUCMemberAliasUpdate();
			// Each TEXT event overwrites memberInfo, so only the last text chunk before the
			// closing tag is kept.
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.TEXT) {
					// trim drops whitespace around the Base64 text; a decode or protobuf parse
					// failure propagates out of parse.
					extension.memberInfo = Akeychat.MucMemberAliasUpdateInfo.parseFrom(Base64Codec.decode(parser.getText().trim()));
				} else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
					return extension;
				}
			}
		}
	}
}
