package sasl;

import app.xmpp.iq.CallbackHandler2;
import app.xmpp.iq.DigestMD5SaslClient;

import java.util.Map;

/**
 * Makes the SASL client that AKSASLMechanism runs: DIGEST-MD5 (RFC 2831), the digest that the
 * ASIM-E mechanism carries before it adds its own login fields.
 */
public class SaslProvider {
    public static SaslAuthClient getClient(String authenticationId, String protocol, String serverName,
                                           Map<String, ?> props, CallbackHandler2 handler) {
        return new DigestMD5SaslClient(authenticationId, protocol, serverName, props, handler);
    }
}
