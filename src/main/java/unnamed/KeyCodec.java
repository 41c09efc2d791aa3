package unnamed;

import java.util.Base64;

/** Text form of keys kept in preferences (pinned member keys, the pairing secret). */
public final class KeyCodec {
    private KeyCodec() {
    }

    public static String encode(byte[] key) {
        return Base64.getEncoder().encodeToString(key);
    }

    public static byte[] decode(String text) {
        // Throws IllegalArgumentException on text that is not standard Base64.
        return Base64.getDecoder().decode(text);
    }
}
