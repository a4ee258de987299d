package app.xmpp.iq;

import org.jxmpp.jid.Jid;

/**
 * The from/to pair that UserManager.getIQFromTo() hands to IQ constructors; the same thing as
 * IQFromTo, under the name its callers use.
 */
public class AkeyIqCallback extends IQFromTo {
    public AkeyIqCallback(Jid from, Jid to) {
        super(from, to);
    }
}
