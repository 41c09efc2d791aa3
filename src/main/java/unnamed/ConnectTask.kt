package unnamed

import dalvanor.halleluja.design.MainActivity
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

/** Reaches a server another way than its own URL (e.g. through the relay). */
interface Provider {
    suspend fun connect(server: Request): ErrorResult
}

/**
 * One connection attempt for [MainActivity.probe]: a GET of the server's base at [url], or,
 * with a [Provider], through that provider.
 */
class ConnectTask private constructor(
    private val server: Request,
    private val url: String?,
    private val provider: Provider?,
) : suspend (CoroutineScope) -> ErrorResult {
    /**
     * The activity and completion arguments are not kept.
     */
    constructor(activity: MainActivity, server: Request, url: String, completion: Any?) : this(server, url, null)

    /**
     * The activity, completion and kind arguments are not kept.
     */
    constructor(server: Request, provider: Provider, activity: MainActivity, completion: Any?, kind: Int) :
        this(server, null, provider)

    override suspend fun invoke(scope: CoroutineScope): ErrorResult {
        if (provider != null) return provider.connect(server)
        // Every field but the URL is kept from the server (mask bits 1, 2, 8, 16, 32).
        val direct = Request.copy(server, url, null, null, 0L, 59)
        // The request blocks, so it runs on the IO pool.
        return withContext(Dispatchers.IO) { direct.request("/") }
    }
}

object CoroutineAwaits {
    /** The first non-null result in order of completion (failures count as null); the others are cancelled. */
    suspend fun awaitFirst(attempts: List<Deferred<*>>): Any? {
        val pending = attempts.toMutableList()
        try {
            while (pending.isNotEmpty()) {
                // Picks whichever attempt finishes first; onJoin fires for failed attempts too.
                val done = select { pending.forEach { attempt -> attempt.onJoin { attempt } } }
                pending.remove(done)
                // A failed or cancelled attempt counts as null and the wait goes on.
                val value = runCatching { done.await() }.getOrNull()
                if (value != null) return value
            }
            // Every attempt finished without a value.
            return null
        } finally {
            // Runs on return, on failure and on the caller's cancellation, so no attempt outlives
            // the wait; finished ones ignore cancel.
            pending.forEach { it.cancel() }
        }
    }
}

object CoroutineContexts {
    @JvmField
    val DEFAULT: CoroutineContext = Dispatchers.Default
}
