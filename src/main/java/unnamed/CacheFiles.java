package unnamed;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** File layout and rules of the page caches. */
public final class CacheFiles {
    /**
     * Hashed build assets a cached page refers to, root-relative (group 1), e.g.
     * src="/assets/index-3f2a.js". Only these are required to be in the immutable cache before a
     * cached page is served, so the pattern must match nothing the server does not mark immutable.
     */
    public static final Pattern ASSET_PATTERN =
            Pattern.compile("(?:src|href)=[\"'](/assets/[^\"'#\\s]+)[\"']");

    private CacheFiles() {}

    /**
     * dir/&lt;host&gt;-&lt;first 16 hex digits of sha256(key)&gt;/&lt;hex sha256(path)&gt;: one folder per
     * host and member key, so a new key never reads entries stored under the old one.
     */
    public static File fileFor(File dir, String host, byte[] key, String path) {
        // 16 hex digits are the first 8 bytes of the key's hash.
        String folder = host + "-" + hex(sha256(key)).substring(0, 16);
        // The path is hashed, so any path gives a 64-character name with no separators.
        return new File(new File(dir, folder), hex(sha256(path.getBytes(StandardCharsets.UTF_8))));
    }

    /** A page worth keeping: a 200 HTML answer the server does not mark no-store. */
    public static boolean isCacheable(ResponseData response) {
        if (response.status != 200) return false;
        // Header names may arrive in any case; the lookup ignores it.
        String type = header(response.headers, "Content-Type");
        String control = header(response.headers, "Cache-Control");
        return type != null
                && type.toLowerCase(Locale.ROOT).startsWith("text/html")
                && (control == null || !control.toLowerCase(Locale.ROOT).contains("no-store"));
    }

    /** The value of a header, its name compared without case. */
    public static String header(Map<String, String> headers, String name) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // When names differ only by case, the first one met wins.
            if (entry.getKey().equalsIgnoreCase(name)) return entry.getValue();
        }
        return null;
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        // Lower-case hex, two digits per byte with a leading zero: 0x0A gives "0a", unlike the
        // upper-case fingerprints.
        for (byte b : data) sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return sb.toString();
    }
}
