package app.xmpp.iq;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.jid.Jid;

/**
 * Accepts the reply with the given stanza id that comes from the server or from the named group
 * (a sender with another local part is not it).
 */
public class GroupStanzaIdFilter implements StanzaFilter {
    private final String stanzaId;
    private final String groupName;

    public GroupStanzaIdFilter(String stanzaId, String groupName) {
        this.stanzaId = stanzaId;
        this.groupName = groupName;
    }

    @Override
    public boolean accept(Stanza stanza) {
        if (!stanzaId.equals(stanza.getStanzaId())) {
            return false;
        }
        Jid from = stanza.getFrom();
        if (from == null || from.getLocalpartOrNull() == null) {
            return true;
        }
        return from.getLocalpartOrNull().toString().equals(groupName);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": id=" + stanzaId + ", group=" + groupName;
    }
}
