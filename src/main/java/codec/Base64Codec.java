/*
 * Base64 for the XMPP code, with every method handing the work to the top-level BytesCodec; the
 * nested class offers the same calls minus decode(byte[]).
 */
package codec;

/** Base64 of the XMPP payloads; also reachable as Base64Codec.BytesCodec. */
public class Base64Codec {

    public static String encodeBytes(byte[] data) {
        // The name is written out in full because inside this class "BytesCodec" means the nested
        // class.
        return codec.BytesCodec.encodeBytes(data);
    }

    public static byte[] decode(String text) {
        return codec.BytesCodec.decode(text);
    }

    public static byte[] decode(String text, int flags) {
        return codec.BytesCodec.decode(text, flags);
    }

    public static byte[] decode(byte[] data) {
        return codec.BytesCodec.decode(data);
    }

    public static class BytesCodec {

        public static String encodeBytes(byte[] data) {
            // Unqualified, this would call the nested method itself and recurse forever.
            return codec.BytesCodec.encodeBytes(data);
        }

        public static byte[] decode(String text) {
            return codec.BytesCodec.decode(text);
        }

        public static byte[] decode(String text, int flags) {
            return codec.BytesCodec.decode(text, flags);
        }
    }
}
