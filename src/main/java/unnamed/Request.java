package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/** A saved server: where to reach it directly (url, pinned certificate) and through the group (member). */
public final class Request {
    public final String id;
    public final String name;
    /** Direct address, "" when the server is only reachable through its group member. */
    public final String url;
    /** Pinned certificate fingerprint (colon-separated upper-case SHA-256), or null. */
    public final String pin;
    /** Relay instance id of the group member serving this server, or null. */
    public final String member;
    public final long seen;

    public Request(String id, String name, String url, String pin, String member, long seen) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.pin = pin;
        this.member = member;
        this.seen = seen;
    }

    /**
     * A copy of src; each set bit of mask keeps src's field (1 id, 2 name, 4 url, 8 pin, 16 member,
     * 32 seen), each clear bit takes the argument. id and name are always kept.
     */
    public static Request copy(Request src, String url, String pin, String member, long seen, int mask) {
        // For example, mask 12 (4 | 8) keeps src's url and pin and takes member and seen from the
        // arguments. Bits 1 and 2 change nothing.
        return new Request(
                src.id,
                src.name,
                (mask & 4) != 0 ? src.url : url,
                (mask & 8) != 0 ? src.pin : pin,
                (mask & 16) != 0 ? src.member : member,
                (mask & 32) != 0 ? src.seen : seen);
    }

    /** id, name, url and seen always; pin and member only when set. */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("url", url)
                    .put("seen", seen);
            // A null pin or member is left out rather than written as JSON null.
            if (pin != null) json.put("pin", pin);
            if (member != null) json.put("member", member);
            return json;
        } catch (JSONException e) {
            // Rethrown unchecked, so callers need not handle JSONException.
            throw new IllegalStateException(e);
        }
    }
}
