package unnamed

import android.content.SharedPreferences
import android.util.Log
import dalvanor.halleluja.design.MainActivity
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONException
import org.json.JSONObject

/**
 * This install's group membership: the stored secret and relay ("pairing" preferences), the relay
 * client for them, a second client while a join is pending, and this install's instance id and
 * signing key, which stay when the device unpairs.
 */
class PairingState(
    @JvmField val activity: MainActivity,
    @JvmField val store: PeerStore,
    @JvmField val listener: ActivityListeners,
    private val deviceInfo: Function0<Any?>,
) {
    /**
     * MODE_PRIVATE: the "pairing" preferences are readable only by this app.
     */
    @JvmField val prefs: SharedPreferences = activity.getSharedPreferences("pairing", android.content.Context.MODE_PRIVATE)
    /**
     * Volatile because coroutines on IO threads read it without a lock.
     */
    @JvmField @Volatile var client: RelayClient? = null
    @JvmField @Volatile var pendingClient: RelayClient? = null
    @JvmField var pendingSecret: ByteArray? = null
    @JvmField var pendingRelay: String? = null
    /**
     * Failed tasks are logged, not thrown; SupervisorJob keeps the other tasks running.
     */
    @JvmField val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> Log.w(TAG, "group task failed", e) })
    /** Member keys held in memory, by member id; emptied with the stored keys. */
    @JvmField val peerKeys = ConcurrentHashMap<String, ByteArray>()
    /** Per-member state held in memory, by member id. */
    @JvmField val peerStates = ConcurrentHashMap<String, Any>()
    @JvmField val peers = Peers()
    @JvmField val nonces = Nonces()
    @JvmField @Volatile var syncInProgress = false

    /** When each member's list was last merged; a members change asks again only after a while. */
    class Peers {
        private val syncedAt = ConcurrentHashMap<String, Long>()

        /**
         * An id never synced counts from 0, so it is due at once; synced at 0, due after 300001
         * ms.
         */
        fun due(id: String, now: Long) = now - (syncedAt[id] ?: 0L) > RESYNC_MS

        fun mark(id: String, now: Long) {
            syncedAt[id] = now
        }

        fun forget(id: String) {
            syncedAt.remove(id)
        }
    }

    /** Counter of signed notices: milliseconds, always increasing. */
    class Nonces {
        private var last = 0L

        @Synchronized fun next(): Long {
            // Grows even within one millisecond or after the clock moves back: last 1000, clock
            // 999 gives 1001.
            last = maxOf(System.currentTimeMillis(), last + 1)
            return last
        }

        @Synchronized fun reset() {
            // After a reset the next value follows the clock again.
            last = 0L
        }
    }

    /** Connects when a secret is stored. */
    fun start() {
        // A no-op when connected; without a stored secret the install stays unpaired.
        if (client != null) return
        val secret = prefs.getString("secret", null) ?: return
        // A stored secret without a relay uses DEFAULT_RELAY.
        client = connect(decodeSecret(secret), prefs.getString("relay", null) ?: DEFAULT_RELAY)
    }

    /** Closes the group's client; a pending join is left alone. */
    fun stop() {
        // pendingClient is untouched, so a join in progress continues.
        client?.close()
        client = null
    }

    /** After the client changed: show it and merge every member's list. */
    fun refresh() {
        listener.onChanged()
        client?.let { sync(it, everyone = true) }
    }

    /**
     * The client is opened before it is returned.
     */
    fun connect(secret: ByteArray, relay: String): RelayClient = RelayClient(this, secret, relay).also { it.open() }

    /** A relay client's member list changed. */
    fun membersChanged(relay: RelayClient) {
        listener.onChanged()
        sync(relay, everyone = false)
    }

    private fun sync(relay: RelayClient, everyone: Boolean) {
        // Only the group's current client syncs; pending or replaced clients are ignored.
        if (relay !== client) return
        val now = System.currentTimeMillis()
        // everyone skips the resync wait; otherwise only members due after RESYNC_MS are asked.
        val members = relay.members.values.filter { everyone || peers.due(it.id, now) }
        if (members.isEmpty()) return
        // One sync at a time; members skipped here are not marked, so they stay due.
        synchronized(this) {
            if (syncInProgress) return
            syncInProgress = true
        }
        // Marked before the task runs, so a failed sync still waits RESYNC_MS.
        for (member in members) peers.mark(member.id, now)
        scope.launch {
            try {
                PeerSyncTask().syncMembers(ArrayList(members), relay, this@PairingState)
            } finally {
                // Cleared on failure and cancellation too, so later syncs can run.
                syncInProgress = false
            }
        }
    }

    /** Random, lower-case hex of 16 bytes, made once per install. */
    @Synchronized fun instanceId(): String =
        prefs.getString("instanceId", null)
            ?: RelayClient.hex(RelayClient.randomBytes(16)).also { prefs.edit().putString("instanceId", it).apply() }

    /** This install's Ed25519 private seed, made once per install. */
    @Synchronized fun signingKey(): ByteArray =
        prefs.getString("signingKey", null)?.let { KeyCodec.decode(it) }
            ?: RelayClient.randomBytes(32).also { prefs.edit().putString("signingKey", KeyCodec.encode(it)).apply() }

    /** A new object with this device's name and app version. */
    fun info(): JSONObject = deviceInfo.invoke() as JSONObject

    /** The cookie ("name=value") the member hands out for a direct load, or null. */
    suspend fun createWebSession(member: Request): String? =
        exchange(member.member, "/api/group/peer/session", null)?.optString("cookie")?.takeIf { it.isNotEmpty() }

    /** True once the member is in the room, false when it does not show up in time. */
    suspend fun probeRelay(memberId: String): Boolean {
        val relay = client ?: return false
        // False on timeout, and also when the fetch itself yields null.
        return withTimeoutOrNull(PROBE_MS) { ApiFetchTask(relay, memberId, 4).run(this) } != null
    }

    /**
     * Asks a member through the relay (GET, or POST with body) and returns its JSON answer when
     * the status is 200 and it says ok; null otherwise.
     */
    suspend fun exchange(memberId: String?, path: String?, body: JSONObject?): JSONObject? {
        val relay = client ?: return null
        // Null either way, so a caller cannot tell a missing client from bad arguments.
        if (memberId == null || path == null) return null
        return try {
            val answer = if (body == null) {
                relay.requestGet(memberId, path)
            } else {
                relay.request(memberId, "POST", path, mapOf("Content-Type" to "application/json"), body.toString().toByteArray())
            }
            // Non-200, a missing or false "ok", bad JSON and I/O errors all give null.
            if (answer.second != 200) null else JSONObject(String(answer.third)).takeIf { it.optBoolean("ok") }
        } catch (e: IOException) {
            null
        } catch (e: JSONException) {
            null
        }
    }

    companion object {
        private const val TAG = "PairingState"
        /**
         * Five minutes: 300000 ms.
         */
        private const val RESYNC_MS = 5 * 60_000L
        private const val PROBE_MS = 5_000L
        const val DEFAULT_RELAY = "wss://relay.example/relay/connect"

        @JvmStatic fun encodeSecret(secret: ByteArray): String = KeyCodec.encode(secret)

        @JvmStatic fun decodeSecret(text: String): ByteArray = KeyCodec.decode(text)
    }
}
