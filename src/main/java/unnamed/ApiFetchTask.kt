/*
 * Runs one of five coroutine jobs picked by the variant byte, casting target and argument to the
 * types that job needs. Variants 0 and 1 call the activity's pairing object, 2 fetches three
 * server endpoints in parallel and merges them into one JSON reply, 3 sends the pairing signing
 * key to relay peers under a time limit, and any other value waits for a sender to join the relay.
 * A cast that does not fit the variant throws ClassCastException at run time.
 */
package unnamed

import dalvanor.halleluja.design.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiFetchTask(private val target: Any?, private val argument: Any?, private val variant: Byte) {

    /**
     * Builds the merged-fetch job (variant 2) for one request target.
     */
    constructor(member: Request) : this(null, member, 2)

    suspend fun run(scope: CoroutineScope): Any? = when (variant.toInt()) {
        0 -> (target as MainActivity).pairing.createWebSession(argument as Request)
        1 -> (target as MainActivity).pairing.probeRelay(argument as String)
        2 -> {
            val member = argument as Request
            val paths = listOf(
                    "/api/runs",
                    "/api/progress?snapshot=1",
                    "/api/schedule/next")
            // All paths are fetched at once on the IO dispatcher; awaitAll keeps list order, so
            // indices 0, 1 and 2 match the paths above.
            val results = paths.map {
                scope.async(Dispatchers.IO) {
                    member.request(it)
                }
            }.awaitAll()
            val response = results[0]
            val progressResponse = results[1]
            val scheduleResponse = results[2]
            // Only the runs call decides failure: a non-200 there is returned unchanged, while a
            // failed progress or schedule call just leaves its array empty.
            if (response.status != 200) {
                response
            } else {
                try {
                    val progress = JSONArray().also { array ->
                        if (progressResponse.status == 200) {
                            // The progress body is read as server-sent events: lines 'data: {..}',
                            // ': ping', 'data: {..}' yield two objects, and every other line is
                            // skipped.
                            progressResponse.body.lines()
                                    .filter { it.startsWith("data: ") }
                                    .forEach { array.put(JSONObject(it.removePrefix("data: "))) }
                        }
                    }
                    val next = if (scheduleResponse.status == 200)
                        JSONObject(scheduleResponse.body).optJSONArray("runs")
                                ?: JSONArray()
                    else
                        JSONArray()
                    val merged = JSONObject()
                            .put("ok", true)
                            .put("runs", JSONObject(response.body).optJSONArray("runs")
                                    ?: JSONArray())
                            .put("progress", progress)
                            .put("next", next)
                    ErrorResult(200, merged.toString())
                } catch (e: JSONException) {
                    // Bad JSON in the runs body, the schedule body or any progress line turns the
                    // whole result into status 0 carrying the parser message.
                    ErrorResult(0, e.message ?: "not DalvaNor")
                }
            }
        }
        3 -> {
            val pairing = target as PairingState
            val relay = argument as RelayClient
            val senderId = pairing.instanceId()
            val key = pairing.signingKey()
            // Sync gets at most 5 seconds; on timeout, failure or cancellation the relay is still
            // closed.
            try {
                withTimeoutOrNull(5_000L) {
                    // coroutineScope makes the timeout cover every delivery that syncAll starts.
                    coroutineScope { PeerSyncTask().syncAll(this, relay, key, senderId) }
                }
            } finally {
                relay.close()
            }
            Unit
        }
        else -> {
            val relay = target as RelayClient
            val senderId = argument as String
            // Polls until the relay knows the sender.
            while (true) {
                if (senderId in relay.members) break
                // Membership is checked every 100 ms; delay is a cancellation point, so cancelling
                // the caller is the only other way out.
                delay(100)
            }
            true
        }
    }
}
