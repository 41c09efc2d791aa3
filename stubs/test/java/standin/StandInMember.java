// Stand-in for a server that is a group member (test scope): it joins a room of the stand-in relay
// with the group secret, announces itself, and answers sealed proxy-requests: the group peer API
// (/api/group/peer/hello, /key with a signed proof, /members from data a test gives, /session,
// /leave) and every other path through StandInServer.handle. It records the announcements of members
// that join later and answers to requests a test sends through its socket. It uses the app's own wire helpers.
package standin;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CoroutineLauncher;
import unnamed.Proofs;
import unnamed.RelayClient;
import unnamed.Registry;

public final class StandInMember extends WebSocketClient {
    public final String instanceId = RelayClient.hex(RelayClient.randomBytes(16));
    public final byte[] signingKey = RelayClient.randomBytes(32);
    public volatile String name = "Stand-in server";
    public volatile String version = "1.0";
    /** Announced group id; "" makes this member a join candidate and a receiver of leaves. */
    public volatile String groupId = "";
    /** Answer data of /api/group/peer/members: {instanceId, name, url[, lastSeen]} objects. */
    public volatile JSONArray members = new JSONArray();
    public volatile JSONArray away = new JSONArray();
    public volatile String cookie = "session=stand-in";
    /** Every request answered, as "METHOD path". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Bodies of leave notices whose proof checked out against the key they carry. */
    public final List<JSONObject> leaves = new CopyOnWriteArrayList<>();
    /** Opened announcements of members that joined after this one, with their instanceId. */
    public final List<JSONObject> joined = new CopyOnWriteArrayList<>();
    /** proxy-response frames for requests sent through this member's socket. */
    public final List<JSONObject> responses = new CopyOnWriteArrayList<>();

    private final byte[] secret;
    private final StandInServer server;

    public StandInMember(String relayUrl, byte[] secret, StandInServer server) {
        super(URI.create(relayUrl));
        this.secret = secret;
        this.server = server;
    }

    /** Connects and says hello; the relay then passes the announcement on to the room. */
    public void join() throws InterruptedException, JSONException, java.security.GeneralSecurityException {
        if (!connectBlocking()) {
            throw new IllegalStateException("relay refused the stand-in member");
        }
        JSONObject info = new JSONObject().put("name", name).put("version", version).put("groupId", groupId);
        byte[] sealed = CoroutineLauncher.seal(RelayClient.announceKey(secret), "announce\0" + instanceId,
                info.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject announce = new JSONObject().put("instanceId", instanceId).put("sealed", Registry.encode(sealed));
        send(CoroutineLauncher.wrap("hello", new JSONObject()
                .put("key", RelayClient.roomKey(secret)).put("announce", announce)).toString());
    }

    @Override
    public void onMessage(String text) {
        try {
            JSONObject frame = new JSONObject(text);
            switch (frame.optString("type")) {
                case "proxy-request" -> answer(frame.optString("requestId"), frame.optString("sealed"));
                case "proxy-response" -> responses.add(frame);
                case "joined" -> {
                    String id = frame.optString("instanceId");
                    byte[] plain = CoroutineLauncher.open(RelayClient.announceKey(secret), "announce\0" + id,
                            Registry.decode(frame.getJSONObject("announce").optString("sealed")));
                    if (plain != null) {
                        joined.add(new JSONObject(new String(plain, StandardCharsets.UTF_8)).put("instanceId", id));
                    }
                }
                default -> { }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void answer(String id, String sealed) throws Exception {
        byte[] key = RelayClient.proxyKey(secret);
        byte[] plain = CoroutineLauncher.open(key, "proxy-request\0" + id + "\0" + instanceId, Registry.decode(sealed));
        if (plain == null) {
            return;
        }
        JSONObject inner = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        if (!inner.optString("id").equals(id)) {
            return;
        }
        String method = inner.optString("method");
        String path = inner.optString("path");
        String sender = inner.optString("sender");
        byte[] body = Registry.decode(inner.optString("body"));
        requests.add(method + " " + path);
        int status = 200;
        Map<String, String> headers = new LinkedHashMap<>();
        JSONObject json = new JSONObject().put("ok", true);
        byte[] out = null;
        switch (method + " " + path) {
            case "GET /api/group/peer/hello" ->
                    json.put("instanceId", instanceId).put("name", name).put("version", version);
            case "GET /api/group/peer/key" -> json
                    .put("key", Registry.encode(Proofs.publicKey(signingKey)))
                    .put("proof", Registry.encode(Proofs.sign(signingKey,
                            Proofs.message("key", instanceId, sender, 0L, new byte[0]))));
            case "GET /api/group/peer/members" -> json.put("members", members).put("away", away);
            case "GET /api/group/peer/session" -> json.put("cookie", cookie);
            case "POST /api/group/peer/leave" -> {
                JSONObject leave = new JSONObject(new String(body, StandardCharsets.UTF_8));
                boolean valid = Proofs.verify(Registry.decode(leave.optString("key")),
                        Proofs.message("leave", sender, instanceId, leave.optLong("counter"), new byte[0]),
                        Registry.decode(leave.optString("proof")));
                if (valid) {
                    leaves.add(leave.put("sender", sender));
                } else {
                    status = 403;
                    json.put("ok", false);
                }
            }
            default -> {
                Map<String, String> given = new LinkedHashMap<>();
                JSONObject sent = inner.optJSONObject("headers");
                if (sent != null) {
                    for (Iterator<String> names = sent.keys(); names.hasNext(); ) {
                        String header = names.next();
                        given.put(header, sent.optString(header));
                    }
                }
                StandInServer.Reply reply = server.handle(method, path, given, body);
                status = reply.status;
                if (reply.headers != null) {
                    headers.putAll(reply.headers);
                }
                out = reply.body;
            }
        }
        if (out == null) {
            headers.put("Content-Type", "application/json");
            out = json.toString().getBytes(StandardCharsets.UTF_8);
        }
        JSONObject envelope = new JSONObject().put("status", status).put("body", Registry.encode(out))
                .put("headers", new JSONObject(headers));
        byte[] sealedOut = CoroutineLauncher.seal(key, "proxy-response\0" + id,
                envelope.toString().getBytes(StandardCharsets.UTF_8));
        send(CoroutineLauncher.wrap("proxy-response", new JSONObject()
                .put("requestId", id).put("sealed", Registry.encode(sealedOut))).toString());
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
