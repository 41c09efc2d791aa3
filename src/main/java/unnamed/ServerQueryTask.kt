package unnamed

import dalvanor.halleluja.design.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Answers a launcher query about a saved server with {"op", "ticket", "status", "body"}:
 * "activity" is the merged runs/progress/next data (ApiFetchTask variant 2); "look" is one
 * GET of [LOOK_PATH], the server's run list, for a quick look without the merge.
 */
class ServerQueryTask(
    private val op: String,
    private val activity: MainActivity,
    private val server: Request,
    private val ticket: Int,
    @Suppress("UNUSED_PARAMETER") continuation: Any?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val result = if (op == "activity") {
            // Any op other than "activity" runs the look query.
            ApiFetchTask(server).run(scope) as ErrorResult
        } else {
            // The blocking HTTP call is moved to the IO dispatcher.
            withContext(Dispatchers.IO) { server.request(LOOK_PATH) }
        }
        val reply = JSONObject()
            .put("op", op)
            .put("ticket", ticket)
            .put("status", result.status)
            .put("body", result.body)
        // Sent on the main thread; nothing is sent when no sink is set.
        withContext(Dispatchers.Main) { activity.responseSink?.send(reply.toString()) }
    }

    companion object {
        const val LOOK_PATH = "/api/runs"
    }
}
