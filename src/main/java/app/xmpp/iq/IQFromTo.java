package app.xmpp.iq;

import org.jxmpp.jid.Jid;

/**
 * The sender and the addressee of an IQ: AddressedIQ and the IQ constructors copy both onto the
 * stanza.
 */
public class IQFromTo {
    private final Jid from;
    private final Jid to;

    public IQFromTo(Jid from, Jid to) {
        this.from = from;
        this.to = to;
    }

    public Jid getFrom() {
        return from;
    }

    public Jid getTo() {
        return to;
    }
}
