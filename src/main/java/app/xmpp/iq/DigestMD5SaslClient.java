/*
 * A DIGEST-MD5 client that moves through three states: INITIAL, RESPONSE_SENT, COMPLETE. On the
 * first challenge it reads nonce, qop and realm, gets realm, name and password through the
 * handler, and returns the digest response. It also computes the rspauth value it expects back.
 * The next challenge must carry that rspauth: a match sets COMPLETE and returns an empty reply,
 * and a mismatch throws SaslException.
 */
package app.xmpp.iq;

import ak.smack.NameCallback;
import ak.smack.PasswordCallback;
import ak.smack.RealmCallback;
import ak.smack.SaslException;
import ak.smack.UnsupportedCallbackException;

import sasl.SaslAuthClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * DIGEST-MD5 client (RFC 2831, qop=auth): answers the server's nonce challenge with the digest of
 * the name and password that the CallbackHandler2 gives, then checks the server's rspauth.
 */
public class DigestMD5SaslClient implements SaslAuthClient {
    private static final int STATE_INITIAL = 0;
    private static final int STATE_RESPONSE_SENT = 1;
    private static final int STATE_COMPLETE = 2;

    private final String authenticationId;
    private final String digestUri;
    private final CallbackHandler2 handler;
    private int state = STATE_INITIAL;
    private String expectedRspAuth;

    public DigestMD5SaslClient(String authenticationId, String protocol, String serverName,
                               Map<String, ?> props, CallbackHandler2 handler) {
        this.authenticationId = authenticationId;
        // props is not read. The digest URI joins protocol and server name with a slash, so "xmpp"
        // and host "h" give "xmpp/h".
        this.digestUri = protocol + "/" + serverName;
        this.handler = handler;
    }

    @Override
    public String getMechanismName() {
        return "DIGEST-MD5";
    }

    @Override
    public boolean isComplete() {
        return state == STATE_COMPLETE;
    }

    @Override
    public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
        // After a response has been sent, or when a finished client sees rspauth again, the
        // challenge is treated as the server's rspauth reply rather than a new nonce challenge.
        if (state == STATE_RESPONSE_SENT || (state == STATE_COMPLETE && new String(challenge, StandardCharsets.UTF_8).contains("rspauth"))) {
            DigestResponseParser parser = new DigestResponseParser(challenge);
            String rspauth = parser.getResponseValue();
            if (rspauth == null || !rspauth.equals(expectedRspAuth)) {
                throw new SaslException("Server response-auth does not match");
            }
            state = STATE_COMPLETE;
            return new byte[0];
        }
        DigestTokenizer tokenizer = new DigestTokenizer(challenge);
        tokenizer.parse();
        // If a directive repeats, the later value replaces the earlier one in this map.
        Map<String, String> d = new HashMap<>();
        for (Iterator<DigestDirective> it = tokenizer.getDirectives(); it.hasNext(); ) {
            DigestDirective directive = it.next();
            d.put(directive.getName(), directive.getValue());
        }
        String nonce = d.get("nonce");
        if (nonce == null) throw new SaslException("Missing nonce directive.");
        // A missing qop counts as auth. Any qop text containing the substring auth passes, for
        // example "auth,auth-int".
        String qop = d.containsKey("qop") ? d.get("qop") : "auth";
        if (!qop.contains("auth")) throw new SaslException("No supported qop: " + qop);

        // The default realm is the server's realm, or empty when the server offered none.
        RealmCallback realmCallback = new RealmCallback("realm", d.containsKey("realm") ? d.get("realm") : "");
        NameCallback nameCallback = new NameCallback("name", authenticationId);
        PasswordCallback passwordCallback = new PasswordCallback("password", false);
        try {
            handler.handle(new Callback[]{realmCallback, nameCallback, passwordCallback});
        } catch (IOException | UnsupportedCallbackException e) {
            throw new SaslException("Cannot get the login data", e);
        }
        // A realm set by the handler wins over the default, and a missing name falls back to
        // authenticationId.
        String realm = realmCallback.getText() != null ? realmCallback.getText() : realmCallback.getDefaultText();
        String user = nameCallback.getName() != null ? nameCallback.getName() : authenticationId;
        char[] pwd = passwordCallback.getPassword();
        // A null password becomes the empty string before hashing.
        String password = pwd == null ? "" : new String(pwd);
        String cnonce = newCnonce();
        // The nonce count is written as eight hex digits. This client sends one response per
        // nonce, so it stays at 1.
        String nc = "00000001";

        // A1 is the raw 16-byte MD5 of user:realm:password followed by the bytes of :nonce:cnonce.
        // It is joined as bytes, not hex text, and HA1 is the hex MD5 of that.
        byte[] userHash = md5((user + ":" + realm + ":" + password).getBytes(StandardCharsets.UTF_8));
        byte[] a1Tail = (":" + nonce + ":" + cnonce).getBytes(StandardCharsets.UTF_8);
        byte[] a1 = new byte[userHash.length + a1Tail.length];
        System.arraycopy(userHash, 0, a1, 0, userHash.length);
        System.arraycopy(a1Tail, 0, a1, userHash.length, a1Tail.length);
        String ha1 = hex(md5(a1));
        // The response uses A2 = "AUTHENTICATE:" plus the digest URI. The expected rspauth uses
        // ":" plus the digest URI with the same HA1, nonce, nc and cnonce, so it can be compared
        // with the server's reply later.
        String response = kd(ha1, nonce, nc, cnonce, "AUTHENTICATE:" + digestUri);
        expectedRspAuth = kd(ha1, nonce, nc, cnonce, ":" + digestUri);

        // The reply writes username, realm, nonce, cnonce and digest-uri in quotes. nc, qop and
        // response go unquoted, and charset tells the server the strings are UTF-8.
        String out = "username=\"" + user + "\""
                + ",realm=\"" + realm + "\""
                + ",nonce=\"" + nonce + "\""
                + ",cnonce=\"" + cnonce + "\""
                + ",nc=" + nc
                + ",qop=auth"
                + ",digest-uri=\"" + digestUri + "\""
                + ",response=" + response
                + ",charset=utf-8";
        state = STATE_RESPONSE_SENT;
        return out.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * KD returns the hex MD5 of HA1:nonce:nc:cnonce:auth:HA2, where HA2 is the hex MD5 of a2. The
     * qop field here is always auth.
     */
    private static String kd(String ha1, String nonce, String nc, String cnonce, String a2) {
        String ha2 = hex(md5(a2.getBytes(StandardCharsets.UTF_8)));
        return hex(md5((ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2).getBytes(StandardCharsets.UTF_8)));
    }

    private static String newCnonce() {
        // Sixteen random bytes give a 32-character hex cnonce.
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        return hex(b);
    }

    private static byte[] md5(byte[] in) {
        try {
            return MessageDigest.getInstance("MD5").digest(in);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this wrapping is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Masking with 0xff stops negative bytes from sign-extending, so each byte becomes two
        // lowercase hex digits: -1 gives ff.
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
