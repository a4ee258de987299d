/*
 * Carries the bare JID whose presence changed, readable through the field or getBareJid.
 */
package app.event;

import org.jxmpp.jid.BareJid;

/**
 * A user's presence changed.
 */
public class PresenceChangedEvent {
    public final BareJid bareJid;

    public PresenceChangedEvent(BareJid bareJid) {
        this.bareJid = bareJid;
    }

    public BareJid getBareJid() {
        return bareJid;
    }
}
