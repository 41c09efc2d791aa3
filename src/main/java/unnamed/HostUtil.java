package unnamed;

import java.util.Locale;

/**
 * Group members' pages are shown under a virtual host per member: "<member id>." + RELAY_HOST_SUFFIX.
 * WebView lower-cases hosts, so member ids must be lower-case DNS labels (relay instance ids are).
 */
public final class HostUtil {
    /** Under the reserved ".invalid" top-level domain, so it never resolves to a real host. */
    public static final String RELAY_HOST_SUFFIX = "peer.dalvanor.invalid";

    private HostUtil() {}

    /** The member id for a member's virtual host, null for any other host (or null). */
    public static String hostOf(String host) {
        if (host == null) return null;
        // Lower-cased so a mixed-case host still matches.
        String lower = host.toLowerCase(Locale.ROOT);
        String suffix = "." + RELAY_HOST_SUFFIX;
        if (!lower.endsWith(suffix)) return null;
        String id = lower.substring(0, lower.length() - suffix.length());
        // Only a single label is an id: "ab12." + suffix gives "ab12"; "a.b." + suffix or "." +
        // suffix give null.
        return id.isEmpty() || id.indexOf('.') >= 0 ? null : id;
    }

    /** The origin of a member's pages, without a trailing slash. */
    public static String originFor(String member) {
        // member is not lower-cased here; hostOf gives back only lower-case ids.
        return "https://" + member + "." + RELAY_HOST_SUFFIX;
    }
}
