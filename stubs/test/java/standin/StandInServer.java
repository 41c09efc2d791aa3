// Stand-in for a server the launcher opens: a small HTTP server on loopback (com.sun.net.httpserver)
// answering the endpoints the app calls from data a test gives it. handle() is also what the group
// member stand-in answers relay requests with.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInServer implements AutoCloseable {
    /** An answer: status, headers, body. */
    public static final class Reply {
        public final int status;
        public final Map<String, String> headers;
        public final byte[] body;

        public Reply(int status, Map<String, String> headers, byte[] body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }
    }

    /** Body of GET /api/runs. */
    public volatile String runsJson = "{\"runs\":[]}";
    /** Events of GET /api/progress, each a JSON object with a "key", sent as "data: ..." lines. */
    public final List<String> progressEvents = new CopyOnWriteArrayList<>();
    /** Body of GET /api/schedule/next. */
    public volatile String scheduleJson = "{\"runs\":[]}";
    /** The page at "/". */
    public volatile String page = "<!doctype html><html><head><title>Stand-in</title></head><body>stand-in</body></html>";
    /** Files under /assets/, served as immutable, by path ("/assets/app.js"). */
    public final Map<String, String> assets = new ConcurrentHashMap<>();
    /** Paths answered with a 302 to the given location. */
    public final Map<String, String> redirects = new ConcurrentHashMap<>();
    /** Cookie handed out by the web-session call (GET /api/group/peer/session). */
    public volatile String cookie = "session=stand-in";
    /** "METHOD path" of every request handled, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Body of the last POST to /api/echo (answered with the same body). */
    public volatile byte[] lastBody;

    private final HttpServer http;

    public StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** "http://127.0.0.1:port", the url to save for this server. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public Reply handle(String method, String path, Map<String, String> headers, byte[] body) {
        requests.add(method + " " + path);
        Map<String, String> named = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) named.putAll(headers);
        int query = path.indexOf('?');
        String route = query < 0 ? path : path.substring(0, query);
        if (redirects.containsKey(route)) {
            return new Reply(302, Map.of("Location", redirects.get(route)), new byte[0]);
        }
        if (method.equals("POST") && route.equals("/api/echo")) {
            lastBody = body;
            String type = named.getOrDefault("Content-Type", "application/octet-stream");
            return new Reply(200, Map.of("Content-Type", type), body == null ? new byte[0] : body);
        }
        if (!method.equals("GET")) return text(405, "text/plain", "method not allowed");
        switch (route) {
            case "/":
                return text(200, "text/html; charset=utf-8", page);
            case "/api/runs":
                return text(200, "application/json", runsJson);
            case "/api/schedule/next":
                return text(200, "application/json", scheduleJson);
            case "/api/progress":
                StringBuilder events = new StringBuilder();
                for (String event : progressEvents) events.append("data: ").append(event).append("\n\n");
                return text(200, "text/event-stream", events.toString());
            case "/api/group/peer/session":
                return text(200, "application/json", "{\"ok\":true,\"cookie\":\"" + cookie + "\"}");
            default:
                String asset = assets.get(route);
                if (asset == null) return text(404, "text/plain", "not found");
                String type = route.endsWith(".css") ? "text/css" : route.endsWith(".js") ? "text/javascript" : "application/octet-stream";
                return new Reply(200, Map.of("Content-Type", type, "Cache-Control", "public, max-age=31536000, immutable"),
                        asset.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Reply text(int status, String type, String body) {
        return new Reply(status, Map.of("Content-Type", type), body.getBytes(StandardCharsets.UTF_8));
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            Reply reply = handle(exchange.getRequestMethod(), query == null ? path : path + "?" + query, headers, body);
            reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
