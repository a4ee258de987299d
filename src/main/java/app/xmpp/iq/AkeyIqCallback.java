package app.xmpp.iq;

import org.jxmpp.jid.Jid;

/**
 * The from/to pair that UserManager.getIQFromTo() hands to IQ constructors; the same thing as
 * AccountInfo2, under the name its callers use.
 */
public class AkeyIqCallback extends AccountInfo2 {
    public AkeyIqCallback(Jid from, Jid to) {
        super(from, to);
    }
}
