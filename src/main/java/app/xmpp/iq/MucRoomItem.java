/*
 * Extends Smack's MUC item with four extra strings (versioncode, mucroomlistversioncode, nickname,
 * content) and supplies a muc#user provider that fills them. The provider lets Smack parse the
 * element as usual, then rereads the same XML to pick out those child tags, and swaps the parsed
 * item for a MucRoomItem that carries them.
 */
package app.xmpp.iq;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MUCRole;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.muc.provider.MUCUserProvider;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.parts.Resourcepart;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class MucRoomItem extends MUCItem {

    /**
     * These four fields are set only through their setters; the constructors leave them null.
     */
    private String versionCode;
    private String mucRoomListVersion;
    private String nickName;
    private String content;

    /**
     * Creates an item indicating an affiliation.
     * @param affiliation the affiliation
     */
    public MucRoomItem(MUCAffiliation affiliation){
        super(affiliation);
    }

    public MucRoomItem(MUCRole role) {
        super(role);
    }

    public MucRoomItem(MUCRole role, Resourcepart nick) {
        super(role, nick);
    }

    public MucRoomItem(MUCAffiliation affiliation, Jid jid, String actor) {
        super(affiliation, jid, actor);
    }

    public MucRoomItem(MUCAffiliation affiliation, Jid jid) {
        super(affiliation, jid);
    }

    public MucRoomItem(MUCRole role, Resourcepart nick, String actor) {
        super(role, nick, actor);
    }

    /**
     * The arguments go to MUCItem in the same positions, so each one means whatever MUCItem gives
     * that slot.
     */
    public MucRoomItem(MUCAffiliation affiliation, MUCRole role, Jid jid, String reason, Jid actor, Resourcepart nick, Resourcepart actorNick) {
        super(affiliation, role, jid, reason, actor, nick, actorNick);

    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getNickName() {
        return nickName;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMucRoomListVersionCode(String mucRoomListVersion) {
        this.mucRoomListVersion = mucRoomListVersion;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getMucRoomListVersionCode() {
        return mucRoomListVersion;
    }

    public String getContent() {
        return content;
    }

    /**
     * Parses a muc#user extension as Smack does, its item made a MucRoomItem (as the group notices read it) with its
     * versioncode, mucroomlistversioncode, nickname and content.
     */
    public static class MucUserProvider extends MUCUserProvider {
        @Override
        public MUCUser parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
            // read twice: once as Smack does, once for the item's own children, which Smack skips
            String xml = PacketParserUtils.parseElement(parser).toString();
            // Buffering the whole element first lets two fresh parsers read it independently while
            // the caller's parser ends past it; depth 1 is the root element in the new parser.
            MUCUser user = super.parse(PacketParserUtils.getParserFor(xml), 1);
            MUCItem mucItem = user.getItem();
            // Without an item, the MUCUser is returned exactly as Smack built it.
            if (mucItem != null) {
                // in MUCItem's order: the actor comes third, the jid fifth
                MucRoomItem item = new MucRoomItem(mucItem.getAffiliation(), mucItem.getRole(), mucItem.getActor(), mucItem.getReason(), mucItem.getJid(), mucItem.getNick(), mucItem.getActorNick());
                XmlPullParser itemParser = PacketParserUtils.getParserFor(xml);
                // Walks every start tag in the whole element, not just those inside item, so a
                // matching tag anywhere counts and a repeated one keeps the last value; nextText
                // moves to that tag's end.
                for (int eventType = itemParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = itemParser.next()) {
                    if (eventType != XmlPullParser.START_TAG) continue;
                    switch (itemParser.getName()) {
                        case "versioncode": item.setVersionCode(itemParser.nextText()); break;
                        case "mucroomlistversioncode": item.setMucRoomListVersionCode(itemParser.nextText()); break;
                        case "nickname": item.setNickName(itemParser.nextText()); break;
                        case "content": item.setContent(itemParser.nextText()); break;
                    }
                }
                // Replacing only the item keeps the rest of the MUCUser Smack parsed, while
                // callers that cast the item can read the extra fields.
                user.setItem(item);
            }
            return user;
        }
    }
}
