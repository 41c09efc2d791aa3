package unnamed

import java.io.IOException
import java.util.LinkedHashMap
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Fetches one page request of a shown member through the group relay. The path is read from
 * [pathRef] when the job runs, since redirects replace it. After a redirect ([attempt] > 0) the
 * request is sent again as a GET without body, as browsers do for 301/302/303.
 *
 * Result: [UpstreamResponse] keyed by the member's pinned key; a 403 keyed by the offered key when
 * the member's key is not trusted yet (the key goes to the key handler); [NetworkError] when the
 * relay request fails; null when there is no relay client or the member is not in the group.
 */
class PeerRequestJob(
    private val pages: PageTracker,
    private val server: Request,
    private val method: String,
    private val pathRef: RequestData,
    private val headers: LinkedHashMap<*, *>,
    private val body: ByteArray?,
    private val attempt: Int,
    @Suppress("UNUSED_PARAMETER") continuation: Any?,
) : suspend (CoroutineScope) -> NetworkResult? {

    override suspend fun invoke(scope: CoroutineScope): NetworkResult? {
        // Only methods other than GET and HEAD are rewritten after a redirect. For example,
        // attempt 1 with POST is sent as GET without a body, while attempt 0 with POST is sent
        // unchanged.
        val redirected = attempt > 0 && method != "GET" && method != "HEAD"
        return fetchFromMember(
            pages,
            server,
            if (redirected) "GET" else method,
            pathRef.value as String,
            headers,
            if (redirected) null else body,
        )
    }
}

internal suspend fun fetchFromMember(
    pages: PageTracker,
    server: Request,
    method: String,
    path: String,
    headers: Map<*, *>,
    body: ByteArray?,
): NetworkResult? {
    // A server without a member, no relay client, or a member not in the room gives null, not an
    // error result.
    val member = server.member ?: return null
    val client = pages.session.client ?: return null
    if (!client.members.containsKey(member)) return null
    try {
        // The key is checked before any page request, so a member without a pinned key never
        // receives the page's headers or body.
        val pinned = pages.servers.memberKey(member)
        if (pinned == null) {
            val offered = offeredKey(pages, client, member)
                ?: return NetworkError("the member's key proof does not verify")
            // One entry per member; a later offer replaces the earlier one.
            pages.keyErrors[member] = offered
            pages.keyHandler.invoke(server, offered)
            val text = "The key of this group member is not trusted yet."
            // The 403 is keyed by the offered key, since no pinned key exists yet.
            return UpstreamResponse(ResponseData(403, plainText(), text.toByteArray()), offered)
        }
        val sent = LinkedHashMap<String, String>()
        for ((name, value) in headers) sent[name.toString()] = value.toString()
        val reply = client.request(member, method, path, sent, body)
        val received = LinkedHashMap<String, String>()
        // Two relay headers that differ only in case end up under one name, and the later one
        // wins.
        for ((name, value) in reply.first) received[canonicalHeader(name)] = value
        return UpstreamResponse(ResponseData(reply.second, received, reply.third), pinned)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other failure becomes a NetworkError, using the message or else the class name. This
        // includes a non-200 key reply and bad JSON or Base64.
        return NetworkError(e.message ?: e.javaClass.simpleName)
    }
}

/** The member's signing key from /api/group/peer/key, or null when its proof does not verify. */
private suspend fun offeredKey(pages: PageTracker, client: RelayClient, member: String): ByteArray? {
    val reply = client.request(member, "GET", "/api/group/peer/key", emptyMap(), null)
    // Thrown rather than returning null, so a failed key request reads as a network error, not as
    // a failed proof.
    if (reply.second != 200) throw IOException("key request answered ${reply.second}")
    val json = JSONObject(String(reply.third, Charsets.UTF_8))
    val key = Registry.decode(json.getString("key"))
    val proof = Registry.decode(json.getString("proof"))
    // The proof must cover label "key", the member's id, this install's instance id, counter 0 and
    // no extra bytes. A proof made for another install does not verify here.
    val message = Proofs.message("key", member, pages.session.instanceId(), 0L, ByteArray(0))
    return if (Proofs.verify(key, message, proof)) key else null
}

/**
 * A new map each call, because ResponseData keeps the map it is given.
 */
private fun plainText() = linkedMapOf("Content-Type" to "text/plain; charset=utf-8")

/** "content-type" -> "Content-Type", so lookups by the usual spelling find relay headers. */
internal fun canonicalHeader(name: String): String =
    name.split('-').joinToString("-") { part ->
        part.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase(Locale.ROOT) }
    }
