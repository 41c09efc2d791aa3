/*
 * Drives the app's group pairing end to end in Robolectric against a StandInRelay and one
 * StandInMember that share a fresh 16-byte secret. Each test opens a Group, sends launcher ops
 * through the WebView bridge with post, then polls with until while idling the main looper,
 * because relay traffic runs on other threads. Requests from the member are sealed with the key
 * derived from the shared secret and bound to their id and target, and the answers are opened the
 * same way. Group.close shuts the clients down before the member, relay and server.
 */
package dalvanor.halleluja.design

import android.os.Looper
import java.io.Closeable
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInMember
import standin.StandInRelay
import standin.StandInServer
import unnamed.CoroutineLauncher
import unnamed.GroupMember
import unnamed.PairingState
import unnamed.PeerSyncTask
import unnamed.Proofs
import unnamed.Registry
import unnamed.RelayClient
import unnamed.Request

/** The app, a stand-in relay and one stand-in member in the room of a fresh group secret. */
class Group : Closeable {
    val app = startApp()
    val relay: StandInRelay = StandInRelay.begin()
    val secret = RelayClient.randomBytes(16)
    val server = StandInServer()
    val member = StandInMember(relay.url(), secret, server).apply { join() }
    val pairing get() = app.pairing

    /**
     * Polls check for up to 10 seconds and fails with the message what if time runs out. It idles
     * the main looper before each retry so that posted callbacks run between checks.
     */
    fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue(what, System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Builds one JSON op with string fields and posts it to the WebView as if from the launcher
     * origin. It returns every reply that the post produced, in order.
     */
    fun post(op: String, vararg pairs: Pair<String, String>): List<String> {
        val json = JSONObject().put("op", op)
        for ((k, v) in pairs) json.put(k, v)
        return SupportLibReflectionUtil.post(app.web, LAUNCHER, json.toString())
    }

    /**
     * Returns all replies the launcher has received so far, parsed, so a test can look for a state
     * that arrived asynchronously.
     */
    fun states() = SupportLibReflectionUtil.replies(app.web, LAUNCHER).map(::JSONObject)

    /** Standard BIP-39 packing: 128 bits of secret, then the SHA-256 nibble (xor flip). */
    fun code(flip: Int = 0): String {
        val words = app.assets.open("words.txt").reader().readLines()
        val sum = (MessageDigest.getInstance("SHA-256").digest(secret)[0].toInt() xor flip).toByte()
        val bits = BigInteger(1, secret + sum).shiftRight(4)
        return (11 downTo 0).joinToString(" ") { words[bits.shiftRight(it * 11).toInt() and 2047] }
    }

    /**
     * Joins with the code and relay URL on separate lines. It returns the pending client once the
     * member appears in it, before any adopt.
     */
    fun join(): RelayClient {
        post("join", "code" to code() + "\n" + relay.url())
        until("member seen while joining") { pairing.pendingClient?.members?.containsKey(member.instanceId) == true }
        return pairing.pendingClient!!
    }

    fun joinAndAdopt() = join().also { post("adopt") }

    /** Sends a sealed proxy-request from the member to the app; returns its id. */
    fun send(method: String, path: String, body: String = "", id: String = RelayClient.hex(RelayClient.randomBytes(8)),
             sent: Long = System.currentTimeMillis() / 1000, tamper: Boolean = false): String {
        val inner = JSONObject().put("id", id).put("sent", sent).put("method", method).put("path", path)
            .put("sender", member.instanceId).put("body", Registry.encode(body.toByteArray()))
        val to = pairing.instanceId()
        val sealed = CoroutineLauncher.seal(RelayClient.proxyKey(secret), "proxy-request\u0000$id\u0000$to", inner.toString().toByteArray())
        if (tamper) sealed[sealed.size - 1] = (sealed.last().toInt() xor 1).toByte()
        member.send(CoroutineLauncher.wrap("proxy-request", JSONObject().put("to", to).put("requestId", id)
            .put("sealed", Registry.encode(sealed))).toString())
        return id
    }

    /** All opened answers to request id so far: (status, JSON body). */
    fun answers(id: String) = member.responses.filter { it.optString("requestId") == id }.map {
        val plain = CoroutineLauncher.open(RelayClient.proxyKey(secret), "proxy-response\u0000$id", Registry.decode(it.getString("sealed")))
        val envelope = JSONObject(String(plain!!))
        envelope.getInt("status") to JSONObject(String(Registry.decode(envelope.getString("body"))))
    }

    /**
     * Waits for the first answer, then single() also fails if more than one answer to the id has
     * arrived.
     */
    fun answer(id: String): Pair<Int, JSONObject> {
        until("answer to $id") { answers(id).isNotEmpty() }
        return answers(id).single()
    }

    /**
     * The proof is made with signer, but key always carries the member's real public key. Passing
     * any other signer therefore gives a leave whose proof does not match its key.
     */
    fun leave(counter: Long, signer: ByteArray) = JSONObject().put("counter", counter)
        .put("key", Registry.encode(Proofs.publicKey(member.signingKey)))
        .put("proof", Registry.encode(Proofs.sign(signer, Proofs.message("leave", member.instanceId, pairing.instanceId(), counter, ByteArray(0)))))
        .toString()

    /** A group entry (no url) and an own server, both tied to the member, and its pinned key. */
    fun pinMember() {
        app.servers.saveServers(listOf(Request("g", "Peer", "", null, member.instanceId, 5),
            Request("s", "Own", "http://127.0.0.1:9", "AB", member.instanceId, 5)))
        app.servers.saveMemberKey(member.instanceId, Proofs.publicKey(member.signingKey), true)
    }

    /**
     * Closes the app's pending and adopted clients first, then the member, the relay and the
     * server.
     */
    override fun close() {
        pairing.pendingClient?.close()
        pairing.client?.close()
        member.closeBlocking()
        relay.stop(1000)
        server.close()
    }
}

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    /**
     * Covers cancelling a pending join, adopting a join, and a later join and adopt that replaces
     * the adopted client.
     */
    @Test
    fun joinShowsTheGroupAndAdoptSwitchesClients() = Group().use { g ->
        val replies = g.post("join", "code" to g.code() + "\n" + g.relay.url())
        assertFalse(JSONObject(replies.first()).has("pairError"))
        g.until("joining member in state") {
            g.states().any { it.getJSONObject("group").optJSONObject("joining")?.getJSONArray("members")
                ?.optJSONObject(0)?.optString("id") == g.member.instanceId }
        }
        val room = RelayClient.roomKey(g.secret)
        // The room holds two entries here: the member and the app's pending client.
        assertEquals(2, g.relay.room(room).size)
        g.post("cancelJoin")
        assertNull(g.pairing.pendingClient)
        assertNull(g.pairing.pendingSecret)
        g.until("cancelled client gone from the room") { g.relay.room(room).size == 1 }

        val pending = g.join()
        val state = JSONObject(g.post("adopt").last()).getJSONObject("group")
        assertSame(pending, g.pairing.client)
        assertNull(g.pairing.pendingClient)
        assertEquals(PairingState.encodeSecret(g.secret), g.pairing.prefs.getString("secret", null))
        assertEquals(g.relay.url(), g.pairing.prefs.getString("relay", null))
        assertTrue(state.getBoolean("paired") && state.getBoolean("connected"))
        val next = g.join()
        g.post("adopt")
        assertSame(next, g.pairing.client)
        // After the second adopt, the earlier client's socket is null.
        assertNull("old client stopped", pending.socket)
    }

    /**
     * Each bad code gets its error only in the reply to the join itself; the state requested next
     * must not carry it again, and no pending client is left.
     */
    @Test
    fun joinCodeErrorsArePushedOnce() = Group().use { g ->
        val words = g.code().split(" ")
        val cases = mapOf(
            words.take(11).joinToString(" ") to """{"reason":"count","count":11}""",
            (words.take(2) + "zebras" + words.drop(3)).joinToString("  ") to """{"reason":"word","word":"zebras","position":3}""",
            g.code(flip = 0x10) to """{"reason":"checksum"}""",
        )
        for ((code, error) in cases) {
            val pushed = g.post("join", "code" to code).single()
            assertEquals(JSONObject(error).toString(), JSONObject(pushed).getJSONObject("pairError").toString())
            assertFalse(JSONObject(g.post("state").single()).has("pairError"))
            assertNull(g.pairing.pendingClient)
        }
    }

    /**
     * The posted name has spaces around it and is announced trimmed.
     */
    @Test
    fun renameAnnouncesAndLeaveForgetsTheGroup() = Group().use { g ->
        g.joinAndAdopt()
        val me = g.pairing.instanceId()
        g.pinMember()
        g.post("deviceName", "name" to "  Kitchen ")
        g.until("new name announced") { g.member.joined.any { it.getString("instanceId") == me && it.getString("name") == "Kitchen" } }
        g.until("member seen again") { g.pairing.client?.members?.containsKey(g.member.instanceId) == true }

        // Leaving removes the stored secret, relay, member key and peer keys, and the memberless
        // group entry. The own server stays with its member link cleared. A leave is still sent to
        // the member before the app leaves the room.
        g.post("leave")
        assertFalse(g.pairing.prefs.contains("secret") || g.pairing.prefs.contains("relay"))
        val left = g.app.servers.loadServers().single()
        assertEquals("s" to null, left.id to left.member)
        assertNull(g.app.servers.memberKey(g.member.instanceId))
        assertTrue(g.pairing.peerKeys.isEmpty())
        g.until("leave delivered") { g.member.leaves.size == 1 }
        assertEquals(me, g.member.leaves[0].getString("sender"))
        g.until("relay closed") { g.relay.room(RelayClient.roomKey(g.secret)) == listOf(g.member.instanceId) }
        g.until("unpaired state") { !g.states().last().getJSONObject("group").getBoolean("paired") }
    }

    /**
     * The key answer must be the app's own signing key, with a proof over the key message for this
     * member and a counter of 0.
     */
    @Test
    fun answersHelloKeyAndLeaveOfPeers() = Group().use { g ->
        g.joinAndAdopt()
        val me = g.pairing.instanceId()
        val hello = g.answer(g.send("GET", "/api/group/peer/hello"))
        assertEquals(200, hello.first)
        assertEquals(me, hello.second.getString("instanceId"))
        assertTrue(hello.second.getString("name").isNotEmpty())

        val key = g.answer(g.send("GET", "/api/group/peer/key")).second
        val public = Registry.decode(key.getString("key"))
        assertTrue(public.contentEquals(Proofs.publicKey(g.pairing.signingKey())))
        assertTrue(Proofs.verify(public, Proofs.message("key", me, g.member.instanceId, 0L, ByteArray(0)),
            Registry.decode(key.getString("proof"))))

        g.pinMember()
        val body = g.leave(System.currentTimeMillis(), g.member.signingKey)
        assertEquals(200, g.answer(g.send("POST", "/api/group/peer/leave", body)).first)
        val left = g.app.servers.loadServers().single()
        assertEquals("s" to null, left.id to left.member)
        assertNull(g.app.servers.memberKey(g.member.instanceId))
    }

    /**
     * The replay reuses first's id after it was answered, so first's count of exactly 1 also shows
     * the replay was dropped. The 500 ms sleep gives the dropped requests time to be answered if
     * they wrongly were.
     */
    @Test
    fun dropsTamperedStaleAndReplayedRequestsAndRefusesForgedLeaves() = Group().use { g ->
        g.joinAndAdopt()
        val first = g.send("GET", "/api/group/peer/hello")
        g.answer(first)
        g.send("GET", "/api/group/peer/hello", id = first)
        val tampered = g.send("GET", "/api/group/peer/hello", tamper = true)
        val stale = g.send("GET", "/api/group/peer/hello", sent = System.currentTimeMillis() / 1000 - 600)

        g.pinMember()
        val forged = g.leave(System.currentTimeMillis(), RelayClient.randomBytes(32))
        // The forged leave is refused with 403 and changes nothing: both servers and the member
        // key remain.
        assertEquals(403, g.answer(g.send("POST", "/api/group/peer/leave", forged)).first)
        assertEquals(2, g.app.servers.loadServers().size)
        assertTrue(g.app.servers.memberKey(g.member.instanceId) != null)
        Thread.sleep(500)
        assertEquals(listOf(1, 0, 0), listOf(first, tampered, stale).map { g.answers(it).size })
    }

    private fun peer(id: String, name: String, url: String, seen: Long = 0) =
        JSONObject().put("instanceId", id).put("name", name).put("url", url).put("lastSeen", seen)

    @Test
    fun syncUpsertsServersFromEachMember() = Group().use { g ->
        g.member.members = JSONArray().put(peer("peer-a", "Alpha", "http://127.0.0.7:8080"))
        g.member.away = JSONArray().put(peer("peer-b", "Beta", "", 1234))
        g.joinAndAdopt()
        g.until("servers synced") { g.app.servers.loadServers().size == 2 }
        val byMember = g.app.servers.loadServers().associateBy { it.member }
        assertEquals("Alpha" to "http://127.0.0.7:8080", byMember["peer-a"]!!.name to byMember["peer-a"]!!.url)
        assertTrue(byMember["peer-a"]!!.seen > 1234)
        assertEquals("Beta" to 1234L, byMember["peer-b"]!!.name to byMember["peer-b"]!!.seen)
    }

    /**
     * A member with id gone that has no entry in the relay client comes first in the list. The
     * sync must still save peer-a from the next member, and it clears the syncInProgress flag that
     * was set before the call.
     */
    @Test
    fun syncSkipsAMemberThatFails() = Group().use { g ->
        g.member.members = JSONArray().put(peer("peer-a", "Alpha", "http://127.0.0.7:8080"))
        val relay = g.join()
        val members = arrayListOf(GroupMember("gone", "", "", ""), relay.members.getValue(g.member.instanceId))
        g.pairing.syncInProgress = true
        runBlocking { PeerSyncTask().syncMembers(members, relay, g.pairing) }
        assertEquals(listOf("peer-a"), g.app.servers.loadServers().map { it.member })
        assertFalse(g.pairing.syncInProgress)
    }
}
