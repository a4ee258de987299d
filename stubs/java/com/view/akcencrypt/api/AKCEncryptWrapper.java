// Stand-in for the maker's native crypto library (com.view.akcencrypt, a native library not to be had): HKDF with the JDK's HMAC-SHA256.
package com.view.akcencrypt.api;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AKCEncryptWrapper {
    private static final AKCEncryptWrapper INSTANCE = new AKCEncryptWrapper();

    public static AKCEncryptWrapper getInstance() {
        return INSTANCE;
    }

    /** HKDF (RFC 5869) over SHA-256 with an empty salt and info: length bytes derived from the input key. */
    public byte[] NativeHKDF(byte[] inputKey, long length) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
            byte[] prk = mac.doFinal(inputKey);
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] t = new byte[0];
            for (int i = 1; out.size() < length; i++) {
                mac.update(t);
                mac.update((byte) i);
                t = mac.doFinal();
                out.write(t, 0, t.length);
            }
            byte[] okm = new byte[(int) length];
            System.arraycopy(out.toByteArray(), 0, okm, 0, okm.length);
            return okm;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
