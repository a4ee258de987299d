package ak.smack;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * The "asim-response" check value that AKSASLMechanism appends to its DIGEST response: the CRC-32
 * of the response text, so that the server can see that the text came through whole.
 */
public class LoginCheck {
    public static int getCheckLabel_(Context context, String response) {
        CRC32 crc = new CRC32();
        crc.update(response.getBytes(StandardCharsets.UTF_8));
        return (int) crc.getValue();
    }
}
