package sasl;

import ak.smack.SaslException;

/**
 * The client side of one SASL exchange: each server challenge in, the next response out.
 */
public interface SaslAuthClient {
    String getMechanismName();

    byte[] evaluateChallenge(byte[] challenge) throws SaslException;

    boolean isComplete();
}
