package unnamed

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

/** Last known direct reachability per server id: (id, reachable, time of [now]). */
class ConnectionCache {
    val entries = ConcurrentHashMap<String, Triple<String?, Boolean, Long>>()

    /** Milliseconds on a clock that does not jump with the wall clock. */
    fun now(): Long = SystemClock.elapsedRealtime()

    fun setConnected(id: String, reachable: Boolean) {
        // A later call for the same id replaces the entry.
        entries[id] = Triple(id, reachable, now())
    }
}
