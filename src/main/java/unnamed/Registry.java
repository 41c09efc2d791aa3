package unnamed;

import java.util.Base64;
import java.util.List;

/** Wire conventions of the group peer API: byte encoding and what may be forwarded. */
public final class Registry {
    /** Request headers of a page that are passed on to a member through the relay. */
    public static final List<String> ALLOWED_HEADERS = List.of(
            "Accept",
            "Accept-Language",
            "Cache-Control",
            "Content-Type",
            "If-Modified-Since",
            "If-None-Match",
            "Last-Event-ID",
            "Range");

    private Registry() {
    }

    /** Standard Base64 without line breaks. */
    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Throws IllegalArgumentException on text that is not Base64. */
    public static byte[] decode(String text) {
        // The basic decoder also rejects line breaks and the URL-safe characters '-' and '_'.
        return Base64.getDecoder().decode(text);
    }
}
