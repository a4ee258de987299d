/*
 * Checks that the Base64 helpers round-trip arbitrary bytes on one line, and that ByteUtil prints
 * bytes as eight-digit binary groups.
 */
package codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Base64CodecTest {

    @Test
    public void payloadBytesRoundTripOnOneLine() {
        byte[] payload = new byte[300];
        for (int i = 0; i < payload.length; i++) {
            // i * 7 wraps when cast to byte, so the 300 bytes include negative values as well as
            // positive ones.
            payload[i] = (byte) (i * 7);
        }
        // 300 bytes encode to 400 characters, long enough that an encoder that wraps lines would
        // have inserted a break.
        String text = Base64Codec.BytesCodec.encodeBytes(payload);
        assertFalse(text.contains("\n"));
        assertArrayEquals(payload, Base64Codec.decode(text));
        assertArrayEquals(payload, BytesCodec.decode(Base64Codec.encodeBytes(payload)));
        // The bytes 00 FF split into the six-bit groups 000000, 001111 and 1111 padded to 111100,
        // which give A, P and 8; one = marks the missing third byte.
        assertEquals("AP8=", BytesCodec.encodeBytes(new byte[]{0, (byte) 0xff}));
    }

    @Test
    public void bytesAsBinaryDigits() {
        byte[] bytes = {(byte) 0xff, 0x30, 0x4F, (byte) 0xF0};
        // Each byte gives exactly eight digits with no sign extension, so 0xff prints as 11111111;
        // passing true puts a space between the groups.
        assertEquals("11111111 00110000 01001111 11110000", ByteUtil.bytesToBinaryString(bytes, true));
        assertEquals("0000000110000000", ByteUtil.bytesToBinaryString(new byte[]{1, (byte) 0x80}, false));
    }
}
