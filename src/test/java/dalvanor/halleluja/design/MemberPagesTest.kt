package dalvanor.halleluja.design

import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.WebResourceResponse
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInMember
import standin.StandInRelay
import standin.StandInServer
import unnamed.HostUtil
import unnamed.Proofs
import unnamed.RelayClient
import unnamed.Request

/** Member servers through the stand-in relay: the member route, its pages and caches, server page ops and key pinning. */
@RunWith(RobolectricTestRunner::class)
class MemberPagesTest {
    private lateinit var app: MainActivity
    private lateinit var server: StandInServer
    private lateinit var relay: StandInRelay
    private lateinit var member: StandInMember
    private lateinit var origin: String
    /**
     * 16 bytes, 128 bits, which the join code packs into 12 words.
     */
    private val secret = RelayClient.randomBytes(16)

    @Before
    fun group() {
        app = startApp()
        server = StandInServer()
        relay = StandInRelay.begin()
        member = StandInMember(relay.url(), secret, server)
        origin = HostUtil.originFor(member.instanceId)
    }

    @After
    fun end() {
        app.pairing.client?.close()
        app.pairing.pendingClient?.close()
        member.close()
        relay.stop(1000)
        // Some tests close the server themselves, so a second close must not fail the teardown.
        runCatching { server.close() }
    }

    /** The join code for the secret: standard BIP-39 packing, the relay on the second line. */
    private fun code(): String {
        val words = app.assets.open("words.txt").bufferedReader().readLines().filter { it.isNotBlank() }
        // The checksum is the top 4 bits of the first SHA-256 byte: 0xA7 gives 0xA.
        val check = (MessageDigest.getInstance("SHA-256").digest(secret)[0].toInt() and 0xff) shr 4
        // 128 secret bits followed by 4 checksum bits: 132 bits, 12 words of 11 bits.
        val bits = BigInteger(1, secret).shiftLeft(4).or(BigInteger.valueOf(check.toLong()))
        // Most significant bits first: the first word shifts by 121, the last by 0; 2047 keeps 11
        // bits.
        return (11 downTo 0).joinToString(" ") { words[bits.shiftRight(it * 11).toInt() and 2047] } + "\n" + relay.url()
    }

    private fun until(what: String, check: () -> Boolean) {
        // 1000 tries 20 ms apart: about 20 seconds before failing.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out: $what")
    }

    private fun launcher(vararg op: Pair<String, Any>) =
        SupportLibReflectionUtil.post(app.web, LAUNCHER, JSONObject(mapOf(*op)).toString())

    private fun page(vararg op: Pair<String, Any>) =
        SupportLibReflectionUtil.post(app.web, origin, JSONObject(mapOf(*op)).toString())

    private fun loaded() = shadowOf(app.web).lastLoadedUrl

    /** The app joins the member's group through join + adopt, and group sync saves the member. */
    private fun joined(): Request {
        member.members = JSONArray().put(JSONObject().put("instanceId", member.instanceId).put("name", "Member").put("url", ""))
        member.join()
        launcher("op" to "join", "code" to code())
        // adopt is only sent once the joining client has seen the member.
        until("member seen by the joining client") { app.pairing.pendingClient?.members?.containsKey(member.instanceId) == true }
        launcher("op" to "adopt")
        until("member saved by group sync") { app.servers.loadServers().any { it.member == member.instanceId } }
        return app.servers.loadServers().first { it.member == member.instanceId }
    }

    /** Joined and opened through the relay; with [pinned] the member's key is trusted the user's way. */
    private fun opened(pinned: Boolean): Request {
        val saved = joined()
        launcher("op" to "open", "id" to saved.id)
        until("relay page loaded") { loaded() == "$origin/" }
        if (pinned) {
            // An unknown key: the first page is refused with 403 until trustKey pins it.
            assertEquals(403, fetch("/", main = true).statusCode)
            launcher("op" to "trustKey", "id" to saved.id, "fingerprint" to fingerprint(key()))
            until("reopened") { loaded() == "$origin/" }
        }
        return saved
    }

    /** A request as the WebView makes it, off the UI thread. */
    private fun fetch(path: String, headers: Map<String, String> = emptyMap(), main: Boolean = false,
                      method: String = "GET", host: String = origin): WebResourceResponse {
        val client = app.web.webViewClient
        var answer: WebResourceResponse? = null
        // Off the main thread, as the WebView calls it; after 30 seconds a missing answer fails on
        // the !! below.
        thread { answer = client.shouldInterceptRequest(app.web, get(host + path, headers, main, method)) }.join(30_000)
        // Work the request posted to the main thread runs here.
        shadowOf(Looper.getMainLooper()).idle()
        return answer!!
    }

    private fun WebResourceResponse.text() = data.readBytes().decodeToString()

    private fun key() = Proofs.publicKey(member.signingKey)

    private fun fingerprint(key: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(key).joinToString(":") { "%02X".format(it) }

    @Test
    fun memberOpensThroughTheRelayDirectlyWithCookieOrIsUnreachable() {
        val saved = opened(pinned = false)
        assertEquals(member.instanceId, app.pages.currentHost)

        // A reachable own URL wins the race; the member's web-session cookie is set first.
        launcher("op" to "save", "open" to true,
            "server" to JSONObject().put("id", saved.id).put("name", "Member").put("url", server.url()))
        until("direct load") { loaded() == server.url() }
        // The cookie is set for the direct URL before it loads.
        assertEquals("session=stand-in", CookieManager.getInstance().getCookie(server.url()))

        server.close()
        member.closeBlocking()
        // The group must drop the member before the open, or the relay would still be tried.
        until("member gone") { app.pairing.client!!.members.isEmpty() }
        launcher("op" to "open", "id" to saved.id)
        until("unreachable reported") { app.problem != null }
        assertEquals("unreachable", app.problem!!.getString("kind"))
        assertTrue(app.problem!!.getBoolean("relay"))
        assertEquals("$LAUNCHER/launcher.html", loaded())
    }

    @Test
    fun memberPagesComeThroughTheRelayWithTheHandedOverBody() {
        opened(pinned = true)
        val page = fetch("/", mapOf("Accept" to "text/html", "Origin" to origin, "Referer" to "$origin/x"), main = true)
        assertEquals(200, page.statusCode)
        assertEquals("text/html", page.mimeType)
        assertEquals(server.page, page.text())

        // body parks the request body under ticket t1; the fetch names it in X-DalvaNor-Body.
        page("op" to "body", "ticket" to "t1", "data" to Base64.getEncoder().encodeToString("hello".toByteArray()))
        val echo = fetch("/api/echo", mapOf("X-DalvaNor-Body" to "t1", "Content-Type" to "text/x-test"), method = "POST")
        assertEquals("hello", echo.text())
        assertEquals("text/x-test", echo.mimeType)
        // A handed-over body is taken once and then removed.
        assertTrue(app.pages.pendingBodies.isEmpty())
    }

    @Test
    fun otherHostsAreRefusedOnlySameOriginRedirectsFollowedAndAGoneMemberFails() {
        opened(pinned = true)
        // Another member's host, a foreign Origin, and a Referer that only begins with the origin
        // are all refused.
        assertEquals(403, fetch("/", host = HostUtil.originFor("other")).statusCode)
        assertEquals(403, fetch("/", mapOf("Origin" to "https://elsewhere.example")).statusCode)
        assertEquals(403, fetch("/", mapOf("Referer" to "$origin.evil/")).statusCode)

        server.redirects["/old"] = "/"
        server.redirects["/away"] = "https://elsewhere.example/"
        server.redirects["/far"] = "//elsewhere.example/"
        assertEquals(server.page, fetch("/old").text())
        // Redirects leaving the origin, absolute or scheme-relative, give 502; the request list
        // shows they are not followed.
        assertEquals(502, fetch("/away").statusCode)
        assertEquals(502, fetch("/far").statusCode)
        assertEquals(listOf("GET /old", "GET /", "GET /away", "GET /far"), server.requests)

        // A member gone from the group: 502, and the main frame reports it unreachable.
        member.closeBlocking()
        until("member gone") { app.pairing.client!!.members.isEmpty() }
        assertEquals(502, fetch("/", main = true).statusCode)
        assertEquals("unreachable", app.problem!!.getString("kind"))
        assertTrue(app.problem!!.getBoolean("relay"))
    }

    @Test
    fun cachedPagesAreServedOnlyWhenEveryAssetIsCached() {
        opened(pinned = true)
        val one = """<script src="/assets/app.js"></script>one"""
        server.page = one
        server.assets["/assets/app.js"] = "js"
        server.assets["/assets/b.js"] = "b"
        assertEquals(one, fetch("/", main = true).text())
        assertEquals("js", fetch("/assets/app.js").text())
        assertEquals("js", fetch("/assets/app.js").text())
        // The second fetch came from the cache: the server saw the asset once.
        assertEquals(1, server.requests.count { it == "GET /assets/app.js" })

        // The cached page is served, and refreshed in the background.
        val two = """<script src="/assets/app.js"></script><script src="/assets/b.js"></script>two"""
        server.page = two
        assertEquals(one, fetch("/", main = true).text())
        until("page refreshed") {
            app.pages.htmlCache.dir.walk().any { it.isFile && !it.name.startsWith("part") && it.readText().endsWith("two") }
        }
        // The refreshed copy names /assets/b.js, which is not cached: it is not served.
        server.page = "three"
        assertEquals("three", fetch("/", main = true).text())
    }

    @Test
    fun progressKeysGoneSinceTheLastPollAreSentOnceAsInactive() {
        opened(pinned = true)
        server.progressEvents.addAll(listOf("""{"key":"a","n":1}""", """{"key":"b","n":1}"""))
        // Each answer starts with retry: 2000; every event is a data line followed by a blank
        // line.
        assertEquals("retry: 2000\n\ndata: {\"key\":\"a\",\"n\":1}\n\ndata: {\"key\":\"b\",\"n\":1}\n\n", fetch("/api/progress").text())
        server.progressEvents.clear()
        server.progressEvents.add("""{"key":"a","n":2}""")
        // b, missing from this poll, comes once more with active false and its last fields.
        assertEquals("retry: 2000\n\ndata: {\"key\":\"a\",\"n\":2}\n\ndata: {\"key\":\"b\",\"n\":1,\"active\":false}\n\n",
            fetch("/api/progress").text())
        // Sent once: the next poll no longer names b.
        assertEquals("retry: 2000\n\ndata: {\"key\":\"a\",\"n\":2}\n\n", fetch("/api/progress").text())
    }

    @Test
    fun serverPageOpsTintBarsSaveFilesAndGoHome() {
        opened(pinned = true)
        app.web.webViewClient.doUpdateVisitedHistory(app.web, "$origin/", false)
        page("op" to "bars", "color" to "#123456")
        // #123456 becomes the opaque 0xff123456.
        assertEquals(0xff123456.toInt(), (app.root.background as ColorDrawable).color)

        // Robolectric has no MediaStore provider: the inserted row's stream stands in for storage.
        val stored = ByteArrayOutputStream()
        val rows = shadowOf(app.contentResolver)
        rows.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), stored)
        // The second inserted row's stream fails, so the second save reports the error.
        rows.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/2"),
            object : OutputStream() { override fun write(b: Int) = throw IOException("disk full") })
        page("op" to "file", "name" to "notes.txt", "type" to "text/plain", "data" to "hello")
        until("saved toast") { ShadowToast.getTextOfLatestToast() == "Saved notes.txt" }
        assertEquals("hello", stored.toString())
        assertEquals("notes.txt", rows.insertStatements[0].contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        // No type is given for this file.
        page("op" to "file", "name" to "more.txt", "data" to "x")
        until("failure toast") { ShadowToast.getTextOfLatestToast() == "Could not save: disk full" }

        page("op" to "home")
        assertEquals("$LAUNCHER/launcher.html", loaded())
        // After home, bars from the member page no longer change the colour.
        page("op" to "bars", "color" to "#654321")
        assertEquals(0xff123456.toInt(), (app.root.background as ColorDrawable).color)
    }

    @Test
    fun anUnknownMemberKeyWaitsAndIsPinnedOnlyOnTheExactFingerprint() {
        val saved = opened(pinned = false)
        assertEquals(403, fetch("/", main = true).statusCode)
        // The member's key waits here until the user trusts it.
        assertArrayEquals(key(), app.pendingBytes)
        assertEquals("untrusted", app.problem!!.getString("kind"))
        assertEquals(fingerprint(key()), app.problem!!.getString("fingerprint"))
        assertEquals("$LAUNCHER/launcher.html", loaded())

        // A lower-case fingerprint is not an exact match: nothing is pinned and the error stays.
        launcher("op" to "trustKey", "id" to saved.id, "fingerprint" to fingerprint(key()).lowercase())
        assertNull(app.servers.memberKey(member.instanceId))
        assertFalse(app.pages.keyErrors.isEmpty())

        launcher("op" to "trustKey", "id" to saved.id, "fingerprint" to fingerprint(key()))
        assertArrayEquals(key(), app.servers.memberKey(member.instanceId))
        assertTrue(app.pages.keyErrors.isEmpty())
        assertNull(app.pendingBytes)
        until("reopened") { loaded() == "$origin/" }
        assertEquals(200, fetch("/", main = true).statusCode)
    }
}
