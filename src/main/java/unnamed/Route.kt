package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

/** How a server is opened: its own URL, through the group relay, or not at all. */
enum class Route { Direct, Relay, None }

/**
 * Direct wins if its probe succeeds within [timeoutMs]; otherwise a successful relay probe
 * decides; otherwise the direct probe's final answer does.
 */
suspend fun pickRoute(direct: Deferred<*>?, relay: Deferred<Any?>, timeoutMs: Long): Route {
    // Only the direct probe is limited by timeoutMs. It is awaited again at the end, so a slow
    // direct success still beats None.
    if (direct != null && withTimeoutOrNull(timeoutMs) { direct.succeeded() } == true) return Route.Direct
    // The relay probe is awaited without a time limit.
    if (relay.succeeded()) return Route.Relay
    return if (direct != null && direct.succeeded()) Route.Direct else Route.None
}

private suspend fun Deferred<*>.succeeded(): Boolean = try {
    // Only a result of exactly true counts. False, null or a thrown exception count as failure.
    await() == true
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    false
}
