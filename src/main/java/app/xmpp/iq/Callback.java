package app.xmpp.iq;

/**
 * A request for one piece of login data (name, password, realm) that a CallbackHandler2 fills in.
 */
public interface Callback {
}
