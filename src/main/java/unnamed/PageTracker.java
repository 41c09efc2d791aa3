package unnamed;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/** State of member pages served through the relay: the shown host, caches, waiting bodies. */
public final class PageTracker {
    /** Member id of the page now shown; only its requests are served. Written on the UI thread. */
    public volatile String currentHost;
    public final PairingState session;
    public final PeerStore servers;
    /** Per member host: the /api/progress events of the last poll. */
    public final ConcurrentHashMap<String, EventStreamState> eventStates = new ConcurrentHashMap<>();
    /** Request bodies handed over by the page script, by ticket (X-DalvaNor-Body). */
    public final ConcurrentHashMap<String, CompletableFuture<byte[]>> pendingBodies = new ConcurrentHashMap<>();
    /** The last key each member offered while none was pinned (proof checked), until trusted. */
    public final ConcurrentHashMap<String, byte[]> keyErrors = new ConcurrentHashMap<>();
    public final CacheConfig immutableCache;
    public final CacheConfig htmlCache;
    /** Background work (refreshing cached pages); lives as long as the tracker. */
    public final CoroutineScope scope;
    /** Told about relay failures of a main-frame load. */
    public final ActivityListeners discovery;
    /** Told when a main-frame load got no answer at all. */
    public final ActivityListeners unpairer;
    /** Called with (server, offered key) when a member's key is not trusted yet. */
    public final SuspendFunction keyHandler;

    public PageTracker(PairingState session, PeerStore servers, File cacheDir,
            ActivityListeners listeners, SuspendFunction keyHandler) {
        this.session = session;
        this.servers = servers;
        // Separate directories for assets and pages, so clearing one leaves the other.
        this.immutableCache = new CacheConfig(new File(cacheDir, "immutable"));
        this.htmlCache = new CacheConfig(new File(cacheDir, "pages"));
        // SupervisorJob keeps one failed refresh from cancelling the others; IO suits network and
        // disk work.
        this.scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getIO()));
        this.discovery = listeners;
        this.unpairer = listeners;
        this.keyHandler = keyHandler;
    }

    /** Forgets the key a member offered, once the user has trusted (pinned) it. */
    public void clearError(String member) {
        // ConcurrentHashMap rejects null keys, so a null member is skipped.
        if (member != null) keyErrors.remove(member);
    }

    /** An empty answer with this status. */
    public static WebResourceResponse status(int code) {
        // Normalized before the reason phrase is chosen: 304 becomes 502 "Bad Gateway".
        int status = allowed(code);
        return new WebResourceResponse("text/plain", "utf-8", status, reason(status),
                Collections.<String, String>emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * The member's answer for the WebView. Statuses WebResourceResponse refuses (below 100,
     * 3xx, above 599) become 502; headers about the transfer are dropped, the body being decoded.
     */
    public static WebResourceResponse response(ResponseData data) {
        int status = allowed(data.status);
        Map<String, String> headers = new LinkedHashMap<>();
        String mime = null;
        String charset = null;
        for (Map.Entry<String, String> entry : data.headers.entrySet()) {
            String name = entry.getKey().toLowerCase(Locale.ROOT);
            // The body is handed over complete and decoded, so length and encoding headers would
            // no longer match it.
            if (name.equals("content-length") || name.equals("content-encoding")
                    || name.equals("transfer-encoding") || name.equals("connection")) {
                continue;
            }
            // Kept headers keep the name's original case.
            headers.put(entry.getKey(), entry.getValue());
            if (name.equals("content-type")) {
                // "text/html; charset=\"UTF-8\"" gives mime text/html and charset UTF-8.
                String[] parts = entry.getValue().split(";");
                mime = parts[0].trim();
                for (int i = 1; i < parts.length; i++) {
                    String part = parts[i].trim();
                    if (part.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                        // substring(8) skips "charset="; quotes are dropped, and a later charset
                        // overrides an earlier one.
                        charset = part.substring(8).replace("\"", "").trim();
                    }
                }
            }
        }
        // A missing body is sent as an empty stream.
        byte[] body = data.body != null ? data.body : new byte[0];
        // An empty mime is passed as null; charset stays null when none was given.
        return new WebResourceResponse(mime == null || mime.isEmpty() ? null : mime, charset,
                status, reason(status), headers, new ByteArrayInputStream(body));
    }

    private static int allowed(int code) {
        // WebResourceResponse throws for these; both 0 and 304 become 502.
        return code < 100 || code > 599 || (code >= 300 && code < 400) ? 502 : code;
    }

    private static String reason(int status) {
        // Always non-empty, as WebResourceResponse requires: unlisted 202 gives "OK", 418 gives
        // "Error".
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            default: return status < 400 ? "OK" : "Error";
        }
    }
}
