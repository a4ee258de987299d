/*
 * Round-trips a random file through ATKey's file encryption and decryption with the key card
 * replaced by a shadow, and expects the original bytes back. The shadow only adds and strips an
 * IV-length prefix, so the test checks how ATKey handles lengths and blocks, not any cipher.
 */
package ak.im.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.view.askey.api.ASKeyWrapper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = ATKeyTest.ShadowKeyCard.class,
        instrumentedPackages = "com.view.askey.api")
public class ATKeyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A file whose length is no multiple of the 512-byte block comes back from the key card as it was. */
    @Test
    public void aFileOfAnyLengthDecryptsToItself() throws Exception {
        // 700 is one 512-byte block plus 188 bytes, so a short last block is exercised.
        byte[] plain = new byte[700];
        // A fixed seed gives the same bytes on each run, so a failure repeats.
        new Random(1).nextBytes(plain);
        File in = tmp.newFile("plain"), enc = tmp.newFile("enc"), out = tmp.newFile("out");
        Files.write(in.toPath(), plain);
        ATKey key = new ATKey("/dev/null");
        assertTrue(key.fileEncrypt(in.getPath(), enc.getPath()));
        assertTrue(key.fileDecrypt(enc.getPath(), out.getPath()));
        assertArrayEquals(plain, Files.readAllBytes(out.toPath()));
    }

    /** A key card that puts a 16-byte IV before each block's data (its cipher left out). */
    @Implements(ASKeyWrapper.class)
    public static class ShadowKeyCard {
        @Implementation
        public byte[] EncryptData(int handle, byte[] data) {
            // The handle is ignored; the output is the data shifted right by the IV length, with
            // zero bytes in front.
            byte[] out = new byte[ATKey.ATKEY_IV_LEN + data.length];
            System.arraycopy(data, 0, out, ATKey.ATKEY_IV_LEN, data.length);
            return out;
        }

        @Implementation
        public byte[] DecryptData(int handle, byte[] data) {
            // Drops exactly the prefix EncryptData added, so decrypting undoes encrypting for each
            // block.
            return Arrays.copyOfRange(data, ATKey.ATKEY_IV_LEN, data.length);
        }
    }
}
