package unnamed

import android.util.Log
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.json.JSONException
import org.json.JSONObject
import okhttp3.Request as HttpRequest
import okhttp3.Response as HttpResponse

/**
 * One connection to the group relay for one group secret. The relay groups sockets into rooms by
 * the hello key and only ever sees sealed bytes: announcements are sealed with the announce key,
 * requests and answers between members with the proxy key, all derived from the secret.
 * Every frame is JSON text {"type": ..., ...}; see [CoroutineLauncher.wrap].
 */
class RelayClient(private val session: PairingState, secret: ByteArray, private val url: String) {
    /** first: the room key sent in hello (hex); second: the announcement key. */
    @JvmField val identity = Response(roomKey(secret), announceKey(secret))
    /** The key sealing proxy requests and answers. */
    @JvmField val sealKey = Key(proxyKey(secret))
    /**
     * Read once. It is sent as "sender" and used to leave this install out of the member list.
     */
    @JvmField val instanceId: String = session.instanceId()
    @JvmField val announcement: JSONObject = session.info()
    /** Set once hello is sent, null while not connected. */
    @JvmField @Volatile var socket: RelaySocket? = null
    /**
     * Each drop waits this long, then doubles it up to 60 s: 1 s, 2 s, 4 s, 8 s, 16 s, 32 s, then
     * 60 s.
     */
    @JvmField @Volatile var reconnectDelay = 1000L
    @JvmField val keepAlive = KeepAlive()
    /** Replay set of answered proxy requests: requestId -> accept time (s). */
    @JvmField val outbox = ConcurrentHashMap<String, Long>()
    @JvmField val connector = Handlers(session)
    /** The other members in the room, by instance id. */
    @JvmField val members: MutableMap<String, GroupMember> = ConcurrentHashMap()

    /**
     * Proxy requests waiting for their answer, by request id. request() removes each entry
     * whatever the outcome.
     */
    private val waiting = ConcurrentHashMap<String, CompletableDeferred<ByteArray>>()
    /** The connection being made or in use; callbacks of older ones are ignored. */
    @Volatile private var attempt: Listener? = null
    /**
     * Once set, open() and reconnects do nothing; nothing here clears it.
     */
    @Volatile private var closed = false

    class Key(@JvmField val value: ByteArray)

    /** Sends a small "ping" frame every 25 s while connected, so idle connections stay open. */
    inner class KeepAlive {
        private var job: Job? = null

        @Synchronized
        fun schedule() {
            // The previous loop is cancelled first, so at most one ping loop runs.
            job?.cancel()
            job = session.scope.launch {
                while (true) {
                    delay(PING_MS)
                    // The loop ends by itself once the socket is cleared.
                    val open = socket ?: break
                    open.send(CoroutineLauncher.wrap("ping", JSONObject()))
                }
            }
        }

        @Synchronized
        fun cancel() {
            job?.cancel()
            job = null
        }
    }

    fun open() {
        if (closed) return
        val next = Listener()
        // Set before newWebSocket, so the new listener's callbacks already match attempt.
        attempt = next
        try {
            next.webSocket = http.newWebSocket(HttpRequest.Builder().url(url).build(), next)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "bad relay address $url", e)
            // A malformed address leaves no attempt, and no reconnect is scheduled.
            attempt = null
        }
    }

    /** Stops reconnecting, closes the connection and tells the listener (the launcher shows it). */
    fun close() {
        closed = true
        keepAlive.cancel()
        val open = attempt
        // Cleared before closing, so the listener's own closed callback is ignored by dropped().
        attempt = null
        socket = null
        open?.webSocket?.close(1000, null)
        // Pending requests fail now instead of waiting out their 15 s.
        failWaiting()
        session.listener.onChanged()
    }

    suspend fun requestGet(memberId: String, path: String) = request(memberId, "GET", path, emptyMap(), null)

    /**
     * Asks a member through the relay; the answer is (headers, status, body). Throws IOException
     * when not connected, when the member is not in the room or when no answer comes in 15 s.
     */
    suspend fun request(
        memberId: String,
        method: String,
        path: String,
        headers: Map<String, String>,
        body: ByteArray?,
    ): Triple<Map<String, String>, Int, ByteArray> {
        val open = socket ?: throw IOException("not connected to the relay")
        if (memberId !in members) throw IOException("$memberId is not in the group")
        // 16 random bytes, so 32 hex characters; answers are matched to requests by this id.
        val id = hex(randomBytes(16))
        val inner = JSONObject().put("id", id).put("sent", System.currentTimeMillis() / 1000)
            .put("method", method).put("path", path).put("sender", instanceId)
            .put("headers", JSONObject(headers)).put("body", Registry.encode(body ?: ByteArray(0)))
        // The label names the request id and the target member; answered() opens replies with
        // "proxy-response" and the same id.
        val sealed = CoroutineLauncher.seal(sealKey.value, "proxy-request\u0000$id\u0000$memberId", inner.toString().toByteArray())
        val answer = CompletableDeferred<ByteArray>()
        // Registered before sending, so an answer that arrives at once still finds its waiter.
        waiting[id] = answer
        try {
            val frame = JSONObject().put("to", memberId).put("requestId", id).put("sealed", Registry.encode(sealed))
            // send returns false when the socket is closing or its queue is full.
            if (!open.send(CoroutineLauncher.wrap("proxy-request", frame))) throw IOException("relay connection closing")
            // Also ends early with IOException when failWaiting runs on close or drop.
            val plain = withTimeoutOrNull(ANSWER_MS) { answer.await() } ?: throw IOException("no answer from $memberId")
            val reply = try {
                JSONObject(String(plain))
            } catch (e: JSONException) {
                throw IOException("bad answer from $memberId", e)
            }
            val replyHeaders = LinkedHashMap<String, String>()
            reply.optJSONObject("headers")?.let { h -> h.keys().forEach { replyHeaders[it] = h.optString(it) } }
            // The status is 0 when the answer has none.
            return Triple(replyHeaders, reply.optInt("status"), CoroutineLauncher.decodeBase64(reply.optString("body")))
        } finally {
            // Removed on every path, so a late answer finds no waiter and is dropped.
            waiting.remove(id)
        }
    }

    /** Sends a leave notice signed with this install's key; the member's status, or null when it failed. */
    suspend fun deliver(member: GroupMember, signingKey: ByteArray, ownId: String): Int? {
        // A fresh counter for each notice. The member's id is the audience, so the proof is bound
        // to that recipient.
        val counter = session.nonces.next()
        val proof = Proofs.sign(signingKey, Proofs.message("leave", ownId, member.id, counter, ByteArray(0)))
        val body = JSONObject().put("counter", counter)
            .put("key", Registry.encode(Proofs.publicKey(signingKey))).put("proof", Registry.encode(proof))
        return try {
            request(member.id, "POST", "/api/group/peer/leave", JSON_HEADERS, body.toString().toByteArray()).second
        } catch (e: IOException) {
            null
        }
    }

    private inner class Listener : WebSocketListener() {
        @Volatile var webSocket: WebSocket? = null

        override fun onOpen(webSocket: WebSocket, response: HttpResponse) {
            // A late open from a connection that has been replaced is closed at once.
            if (this !== attempt) {
                webSocket.close(1000, null)
                return
            }
            try {
                PeerStore(this@RelayClient, 13).onOpen(RelaySocket(webSocket), RelayResponse(response))
            } catch (e: Exception) {
                Log.w(TAG, "relay hello failed", e)
                // cancel() drops the socket without a close handshake.
                webSocket.cancel()
                return
            }
            session.listener.onChanged()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames from a connection that has been replaced are ignored.
            if (this !== attempt) return
            val frame = try {
                JSONObject(text)
            } catch (e: JSONException) {
                // Non-JSON frames are ignored, and unknown types fall through the when.
                return
            }
            when (frame.optString("type")) {
                "members" -> {
                    val list = frame.optJSONArray("members")
                    // A members frame replaces the whole set. Entries whose announcement does not
                    // open are left out.
                    members.clear()
                    for (i in 0 until (list?.length() ?: 0)) add(list!!.optJSONObject(i))
                    session.membersChanged(this@RelayClient)
                }
                "joined" -> {
                    add(frame)
                    session.membersChanged(this@RelayClient)
                }
                "left" -> if (members.remove(frame.optString("instanceId")) != null) session.membersChanged(this@RelayClient)
                "proxy-request" -> {
                    // Requests that arrive before hello sets the socket are dropped.
                    val open = socket ?: return
                    CoroutineLauncher.launch(session.scope, null, ProxyRequestJob(this@RelayClient, open, frame, null), 3)
                }
                "proxy-response" -> answered(frame)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Replies to the relay's close so that onClosed follows.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(this)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: HttpResponse?) = dropped(this)
    }

    /** Adds a member from {instanceId, announce: {sealed}} when its announcement opens. */
    private fun add(entry: JSONObject?) {
        val id = entry?.optString("instanceId") ?: return
        // Entries with an empty id or this install's own id are skipped.
        if (id.isEmpty() || id == instanceId) return
        val sealed = entry.optJSONObject("announce")?.optString("sealed") ?: return
        // A member is added only when its announcement opens with the announce key; otherwise it
        // is dropped silently.
        val plain = CoroutineLauncher.open(identity.second as ByteArray, "announce\u0000$id", CoroutineLauncher.decodeBase64(sealed)) ?: return
        val info = try {
            JSONObject(String(plain))
        } catch (e: JSONException) {
            return
        }
        // A repeated join with the same id replaces the earlier entry.
        members[id] = GroupMember(id, info.optString("name"), info.optString("version"), info.optString("groupId"))
    }

    private fun answered(frame: JSONObject) {
        val id = frame.optString("requestId")
        // Unknown or finished request ids are ignored.
        val waiter = waiting[id] ?: return
        val plain = CoroutineLauncher.open(sealKey.value, "proxy-response\u0000$id", CoroutineLauncher.decodeBase64(frame.optString("sealed")))
        // An answer that does not open leaves the waiter to time out.
        if (plain != null) waiter.complete(plain)
    }

    /** The connection ended: forget it and, unless closed, reconnect after a doubling delay. */
    private fun dropped(ended: Listener) {
        // Only the end of the current attempt counts; an older connection ending changes nothing.
        if (ended !== attempt) return
        attempt = null
        socket = null
        keepAlive.cancel()
        // Members and pending requests belong to the lost connection, so they are cleared with it.
        members.clear()
        failWaiting()
        session.listener.onChanged()
        // After close(), state is still cleared but no reconnect is scheduled.
        if (closed) return
        val wait = reconnectDelay
        reconnectDelay = minOf(wait * 2, MAX_DELAY_MS)
        session.scope.launch {
            delay(wait)
            // Skipped if another connection was opened during the wait.
            if (attempt == null) open()
        }
    }

    private fun failWaiting() {
        // Entries stay in the map; request() removes them in its finally.
        for (waiter in waiting.values) waiter.completeExceptionally(IOException("relay connection closed"))
    }

    companion object {
        @JvmField val random = SecureRandom()
        private const val TAG = "RelayClient"
        private const val PING_MS = 25_000L
        private const val ANSWER_MS = 15_000L
        private const val MAX_DELAY_MS = 60_000L
        private val JSON_HEADERS = mapOf("Content-Type" to "application/json")
        private val http by lazy { OkHttpClient() }

        /**
         * Each label gives a separate key from the same secret. The room key is 16 bytes, so 32
         * hex characters.
         */
        @JvmStatic fun roomKey(secret: ByteArray): String = hex(derive(secret, "group room", 16))

        @JvmStatic fun announceKey(secret: ByteArray): ByteArray = derive(secret, "group announce", 32)

        @JvmStatic fun proxyKey(secret: ByteArray): ByteArray = derive(secret, "group proxy", 32)

        /** HKDF-SHA256 of the group secret, no salt, the label as info. */
        private fun derive(secret: ByteArray, label: String, size: Int): ByteArray {
            val out = ByteArray(size)
            val hkdf = HKDFBytesGenerator(SHA256Digest())
            hkdf.init(HKDFParameters(secret, null, label.toByteArray()))
            hkdf.generateBytes(out, 0, size)
            return out
        }

        @JvmStatic fun randomBytes(size: Int) = ByteArray(size).also { random.nextBytes(it) }

        /**
         * For example, bytes 0x0a and 0xff give "0aff". The mask keeps negative bytes from
         * printing as "-1".
         */
        @JvmStatic fun hex(bytes: ByteArray) = bytes.joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
    }
}
