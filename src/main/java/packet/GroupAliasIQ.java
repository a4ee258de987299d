package packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * A reply to setting one's nickname (alias) in a group: the result text and the group's and the
 * group list's version codes after the change. MucRoomNicknameIq is the IQ that carries it.
 */
public abstract class GroupAliasIQ extends IQ {
    /** "success" when the server applied the alias. */
    public String result;

    protected GroupAliasIQ(String childElementName, String childElementNamespace) {
        super(childElementName, childElementNamespace);
    }

    public abstract long getmGroupVersionCode();

    public abstract long getmListVersionCode();
}
