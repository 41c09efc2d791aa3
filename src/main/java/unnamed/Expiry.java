package unnamed;

import java.util.Map;

/**
 * Ages out entries of the proxy-request replay set (requestId -> accept time, seconds). Requests
 * are accepted up to 120 s either side of now, so an id is kept for twice that.
 */
public final class Expiry {
    public static final long WINDOW_SECONDS = 240L;

    private final long now;

    public Expiry(long nowSeconds) {
        this.now = nowSeconds;
    }

    public boolean isStale(Map.Entry<String, Long> entry) {
        // Strictly greater: accepted at 1000, an entry is kept through 1240 and stale from 1241.
        return now - entry.getValue() > WINDOW_SECONDS;
    }
}
