package ak.smack;

import app.xmpp.iq.Callback;

/**
 * Thrown by a CallbackHandler2 that meets a Callback it cannot fill in.
 */
public class UnsupportedCallbackException extends Exception {
    private final Callback callback;

    public UnsupportedCallbackException(Callback callback) {
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }
}
