/*
 * Keeps a live list of local-network servers and sends a fresh copy to the listener whenever it
 * changes. Search queues each found service. resolveNext takes one at a time from the queue, and
 * the Resolve callback records it through resolved, which then pulls the next. The instance
 * monitor guards all of this state, and callbacks from a Search that is no longer current are
 * ignored.
 */
package unnamed

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/** A server found on the local network. */
data class FoundService(@JvmField val name: String, @JvmField val url: String, @JvmField val version: String)

/**
 * Finds servers on the local network by DNS-SD (type [SERVICE_TYPE]): each one found is resolved
 * (one at a time) to `scheme://host:port` (TXT "scheme", default http) with its TXT "version",
 * and the whole list goes to the listener on every change.
 */
class DiscoveryService(context: android.content.Context, private val listener: ActivityListeners) {
    private val nsd: NsdManager = context.getSystemService(NsdManager::class.java)!!
    private val services = LinkedHashMap<String, FoundService>()
    private val toResolve = ArrayDeque<NsdServiceInfo>()
    /**
     * True while a resolveService call is outstanding, so services are resolved one at a time.
     */
    private var resolving = false
    private var search: Search? = null

    @Synchronized
    fun start() {
        if (search != null) return
        val next = Search()
        search = next
        nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, next)
    }

    @Synchronized
    fun stop() {
        // Clearing search first makes late callbacks from the old listener fail their identity
        // check. A failure to stop is ignored.
        val current = search ?: return
        search = null
        runCatching { nsd.stopServiceDiscovery(current) }
        toResolve.clear()
        // The listener hears about the emptied list only if it had entries.
        if (services.isNotEmpty()) {
            services.clear()
            publish()
        }
    }

    fun restart() {
        stop()
        start()
    }

    private fun publish() {
        listener.invoke(services.values.toList())
    }

    @Suppress("DEPRECATION")
    private fun resolveNext() {
        // Returns early while a resolve is running or discovery is stopped. The flag is set before
        // the lock is left, so a second caller cannot start another resolve.
        val info = synchronized(this) {
            if (resolving || search == null) return
            toResolve.removeFirstOrNull()?.also { resolving = true } ?: return
        }
        nsd.resolveService(info, Resolve())
    }

    @Suppress("DEPRECATION")
    private fun resolved(info: NsdServiceInfo?) {
        synchronized(this) {
            resolving = false
            val address = info?.host?.hostAddress
            if (info != null && address != null && search != null) {
                val host = if (':' in address) "[$address]" else address
                fun text(key: String) = info.attributes[key]?.toString(Charsets.UTF_8)
                val url = "${text("scheme") ?: "http"}://$host:${info.port}"
                // Keyed by service name, so a re-resolved service replaces its earlier entry and
                // keeps its place in the list.
                services[info.serviceName] = FoundService(info.serviceName, url, text("version") ?: "")
                publish()
            }
        }
        // Runs after the lock is released, whether or not the resolve succeeded, so the queue
        // keeps draining.
        resolveNext()
    }

    private inner class Search : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(serviceType: String) {}

        override fun onDiscoveryStopped(serviceType: String) {}

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            // Only the current search is cleared, so a later start() can try again.
            synchronized(this@DiscoveryService) { if (search === this) search = null }
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}

        override fun onServiceFound(serviceInfo: NsdServiceInfo) {
            synchronized(this@DiscoveryService) {
                if (search !== this) return
                toResolve.add(serviceInfo)
            }
            resolveNext()
        }

        override fun onServiceLost(serviceInfo: NsdServiceInfo) {
            synchronized(this@DiscoveryService) {
                if (search === this && services.remove(serviceInfo.serviceName) != null) publish()
            }
        }
    }

    private inner class Resolve : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = resolved(null)

        override fun onServiceResolved(serviceInfo: NsdServiceInfo) = resolved(serviceInfo)
    }

    companion object {
        const val SERVICE_TYPE = "_dalvanor._tcp."
    }
}
