/*
 * Opens a server's page in the activity's web view, using either its direct URL or a relay route.
 * A session cookie is fetched alongside the route probes and applied only when the direct route
 * wins. Each load is dropped if another server has become current in the meantime.
 */
package unnamed

import android.webkit.CookieManager
import dalvanor.halleluja.design.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class WebSessionLoader(private val member: Request, private val activity: MainActivity) {

    suspend fun run(scope: CoroutineScope) {
        val session = member.member
        val cache = activity.connectionCache
        // Cached reachability is trusted for 30 seconds.
        val cached = cache.entries[member.id]
                ?.takeIf { cache.now() - it.third < 30_000L }
        // A cache entry 10 s old whose second value is false turns off the direct path; an entry
        // 40 s old is ignored, so reachability is unknown and direct is tried if a URL exists.
        val reachable = cached?.second
        val useDirect = member.url.isNotEmpty() && reachable != false
        val cookieJob = if (session != null && useDirect) {
            scope.async(Dispatchers.IO) { ApiFetchTask(activity, member, 0).run(this) }
        } else null
        val route = if (session == null) {
            Route.Direct
        } else {
            val directJob = if (useDirect) {
                scope.async(Dispatchers.IO) { member.reachableBase() }
            } else null
            val relayJob = scope.async(Dispatchers.IO) { ApiFetchTask(activity, session, 1).run(this) }
            // A server last seen as reachable gets unlimited time; otherwise the wait is 1000 ms.
            val timeout = if (reachable == true) Long.MAX_VALUE else 1_000L
            val picked = pickRoute(directJob, relayJob, timeout)
            relayJob.cancel()
            picked
        }
        // Any route other than Direct discards the cookie job; None reports the server as
        // unreachable through the relay.
        if (route != Route.Direct) {
            cookieJob?.cancel()
            if (activity.currentServer()?.id != member.id) return
            if (route == Route.None) {
                activity.reportProblem(member, "unreachable", relay = true)
                return
            }
            activity.pages.currentHost = session
            activity.web.loadUrl(HostUtil.originFor(session!!) + "/")
            return
        }
        // The cast expects variant 0 to return a String or null.
        val webCookie = cookieJob?.await() as String?
        webCookie?.let {
            CookieManager.getInstance().setCookie(member.url, it)
            CookieManager.getInstance().flush()
        }
        if (activity.currentServer()?.id == member.id) {
            activity.web.loadUrl(member.url)
        }
    }
}
