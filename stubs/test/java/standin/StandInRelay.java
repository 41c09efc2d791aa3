// Stand-in for the group relay (test scope): a small working relay on 127.0.0.1 with a random port,
// WebSocket path /relay/connect. It groups sockets into rooms by the hello key, passes the members'
// sealed announcements on, forwards proxy-requests to the named member and routes proxy-responses
// back by requestId. It never holds a key.
package standin;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInRelay extends WebSocketServer {
    /** A socket that said hello: its room, instance id and announce object. */
    private static final class Peer {
        final String room;
        final String instanceId;
        final JSONObject announce;

        Peer(String room, String instanceId, JSONObject announce) {
            this.room = room;
            this.instanceId = instanceId;
            this.announce = announce;
        }
    }

    private final Map<WebSocket, Peer> peers = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> waiting = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    public StandInRelay() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    /** Starts a relay and waits until it listens. */
    public static StandInRelay begin() throws InterruptedException {
        StandInRelay relay = new StandInRelay();
        relay.start();
        if (!relay.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("stand-in relay did not start");
        }
        return relay;
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/relay/connect";
    }

    /** Instance ids in the room with this hello key. */
    public java.util.List<String> room(String key) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (Peer peer : peers.values()) {
            if (peer.room.equals(key)) {
                ids.add(peer.instanceId);
            }
        }
        return ids;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/relay/connect")) {
            conn.close(1008, "unknown path");
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            JSONObject frame = new JSONObject(text);
            switch (frame.optString("type")) {
                case "hello" -> hello(conn, frame);
                case "proxy-request" -> {
                    Peer from = peers.get(conn);
                    WebSocket target = from == null ? null : find(from.room, frame.optString("to"));
                    if (target != null) {
                        waiting.put(frame.optString("requestId"), conn);
                        send(target, new JSONObject().put("type", "proxy-request")
                                .put("requestId", frame.optString("requestId")).put("sealed", frame.optString("sealed")));
                    }
                }
                case "proxy-response" -> {
                    WebSocket requester = waiting.remove(frame.optString("requestId"));
                    if (requester != null) {
                        send(requester, new JSONObject().put("type", "proxy-response")
                                .put("requestId", frame.optString("requestId")).put("sealed", frame.optString("sealed")));
                    }
                }
                default -> { }
            }
        } catch (JSONException e) {
            conn.close(1003, "not JSON");
        }
    }

    private synchronized void hello(WebSocket conn, JSONObject frame) throws JSONException {
        JSONObject announce = frame.optJSONObject("announce");
        String key = frame.optString("key");
        if (announce == null || key.isEmpty()) {
            conn.close(1008, "bad hello");
            return;
        }
        String id = announce.optString("instanceId");
        WebSocket old = find(key, id);
        if (old != null && old != conn) {
            peers.remove(old);
            old.close(1000, "replaced");
        }
        JSONArray others = new JSONArray();
        for (Map.Entry<WebSocket, Peer> entry : peers.entrySet()) {
            Peer peer = entry.getValue();
            if (peer.room.equals(key) && entry.getKey() != conn) {
                others.put(new JSONObject().put("instanceId", peer.instanceId).put("announce", peer.announce));
                send(entry.getKey(), new JSONObject().put("type", "joined").put("instanceId", id).put("announce", announce));
            }
        }
        peers.put(conn, new Peer(key, id, announce));
        send(conn, new JSONObject().put("type", "members").put("members", others));
    }

    private WebSocket find(String room, String instanceId) {
        for (Map.Entry<WebSocket, Peer> entry : peers.entrySet()) {
            if (entry.getValue().room.equals(room) && entry.getValue().instanceId.equals(instanceId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static void send(WebSocket conn, JSONObject frame) {
        if (conn.isOpen()) {
            conn.send(frame.toString());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        waiting.values().removeIf(requester -> requester == conn);
        Peer gone = peers.remove(conn);
        if (gone == null) {
            return;
        }
        for (Map.Entry<WebSocket, Peer> entry : peers.entrySet()) {
            if (entry.getValue().room.equals(gone.room)) {
                try {
                    send(entry.getKey(), new JSONObject().put("type", "left").put("instanceId", gone.instanceId));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            started.countDown();
        }
    }
}
