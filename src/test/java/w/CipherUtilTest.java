/*
 * Encrypts text with the JDK's AES in ECB mode with PKCS5 padding and a 16-byte key, then requires
 * CipherUtil.ecbModeDecryption with the same key to return the text. The Chinese characters check
 * that multi-byte UTF-8 survives.
 */
package w;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtilTest {

    @Test
    public void complaintContentDecrypts() throws Exception {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] encrypted = cipher.doFinal("投诉内容 complaint".getBytes(StandardCharsets.UTF_8));
        assertEquals("投诉内容 complaint", new String(CipherUtil.ecbModeDecryption(encrypted, key), StandardCharsets.UTF_8));
    }
}
