package unnamed;

import java.util.LinkedHashMap;

/** An answer for a page request: status, headers with canonical names, body bytes. */
public final class ResponseData {
    public final int status;
    public final LinkedHashMap<String, String> headers;
    public final byte[] body;

    public ResponseData(int status, LinkedHashMap<String, String> headers, byte[] body) {
        this.status = status;
        // The map is stored, not copied, so later changes by the caller show through.
        this.headers = headers;
        this.body = body;
    }
}
