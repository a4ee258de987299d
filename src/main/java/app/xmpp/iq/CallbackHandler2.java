/*
 * Handles an array of Callback objects in one call; may throw IOException or
 * UnsupportedCallbackException.
 */
package app.xmpp.iq;

import ak.smack.UnsupportedCallbackException;

import java.io.IOException;

public interface CallbackHandler2 {
    void handle(Callback[] callbacks)
            throws IOException, UnsupportedCallbackException;
}
