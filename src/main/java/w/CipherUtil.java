package w;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES in ECB mode (PKCS#5 padding), as the complaint contents are encrypted. */
public class CipherUtil {

    public static byte[] ecbModeDecryption(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

}
