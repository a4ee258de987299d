package extension;

import app.xmpp.iq.DeleteAllMessagePresence;

/**
 * The clear-all-including-cloud presence extension (the DeleteAllMessagePresence element) under
 * the name its filter checks.
 */
public class IncludeCloudPresenceExtension extends DeleteAllMessagePresence {
    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/presence/cleanmessage#cleanallmessageincludemiyun";
}
