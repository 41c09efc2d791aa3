package unnamed;

import okhttp3.WebSocket;

/** The open WebSocket to the relay; every frame is JSON text. */
public final class RelaySocket {
    public final WebSocket webSocket;

    public RelaySocket(WebSocket webSocket) {
        this.webSocket = webSocket;
    }

    /** Sends message.toString(); false when the socket is closing or its queue is full. */
    public boolean send(Object message) {
        // True only means the frame was queued; when false, nothing is queued.
        return webSocket.send(message.toString());
    }
}
