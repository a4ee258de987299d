package ak.smack;

import java.io.IOException;

/**
 * A SASL exchange that cannot go on: a malformed challenge or a failed server check.
 */
public class SaslException extends IOException {
    public SaslException(String message) {
        super(message);
    }

    public SaslException(String message, Throwable cause) {
        super(message, cause);
    }
}
