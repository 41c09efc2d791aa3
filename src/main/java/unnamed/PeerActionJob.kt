package unnamed

import java.util.LinkedHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Refreshes a cached page in the background after the cached copy was served: fetches [path]
 * again and stores the answer in the page cache when it is still a cacheable page. Errors only
 * mean the old copy stays.
 */
class PeerActionJob(
    private val pages: PageTracker,
    private val server: Request,
    private val path: String,
    private val headers: LinkedHashMap<*, *>,
    private val host: String,
    @Suppress("UNUSED_PARAMETER") continuation: Any?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // A plain GET without body, like the original page load.
            val result = fetchFromMember(pages, server, "GET", path, headers, null)
            // Only a member's answer that is still cacheable replaces the stored page; a
            // NetworkError leaves it.
            if (result is UpstreamResponse && CacheFiles.isCacheable(result.response)) {
                pages.htmlCache.store(host, result.cacheKey, path, result.response)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // keep the cached copy
        }
    }
}
