/*
 * Tests the saved-server list and the WebView client that shows servers, through launcher ops and
 * direct calls to the client's callbacks. Small extensions post one op and parse the last reply,
 * read the server list from state, or feed an SSL error or a load error to the client. SSL errors
 * use certificates built here, with a new key on each call. Tests then check the shown URL, the
 * problem reported to the launcher, pins, toasts and started activities.
 */
package dalvanor.halleluja.design

import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper.getMainLooper
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.util.Date
import javax.security.auth.x500.X500Principal
import org.bouncycastle.x509.X509V1CertificateGenerator
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInMember
import standin.StandInRelay
import standin.StandInServer
import unnamed.Awaiter
import unnamed.AssetWebViewClient
import unnamed.PairingState
import unnamed.RelayClient

/**
 * Returns only the last reply to the op, parsed, or null if there was no reply.
 */
private fun MainActivity.send(op: String, vararg kv: Pair<String, Any>): JSONObject? {
    val json = JSONObject().put("op", op)
    kv.forEach { json.put(it.first, it.second) }
    return SupportLibReflectionUtil.post(web, LAUNCHER, json.toString()).lastOrNull()?.let(::JSONObject)
}

private fun MainActivity.save(name: String, url: String, id: String = "", open: Boolean = false) =
    send("save", "server" to JSONObject().put("id", id).put("name", name).put("url", url), "open" to open)

private fun MainActivity.list() = send("state")!!.getJSONArray("servers").let { a -> List(a.length()) { a.getJSONObject(it) } }

private fun MainActivity.client() = web.webViewClient as AssetWebViewClient

private fun MainActivity.shown() = shadowOf(web).lastLoadedUrl

/**
 * Tries up to 200 times with 50 ms sleeps, about 10 seconds, and idles the main looper before each
 * check.
 */
private fun waitFor(check: () -> Boolean) {
    repeat(200) {
        shadowOf(getMainLooper()).idle()
        if (check()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

/**
 * Builds a self-signed EC certificate from a fresh key pair, so two calls give different
 * fingerprints. Its validity starts and ends at the moment it is made.
 */
private fun cert() = X509V1CertificateGenerator().run {
    val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    setSerialNumber(BigInteger.ONE)
    setIssuerDN(X500Principal("CN=t"))
    setSubjectDN(X500Principal("CN=t"))
    setNotBefore(Date())
    setNotAfter(Date())
    setPublicKey(keys.public)
    setSignatureAlgorithm("SHA256withECDSA")
    generate(keys.private)
}

/**
 * Records whether the client allowed or refused the SSL error. It stays empty if neither is
 * called.
 */
private class Handler : SslErrorHandler() {
    var result = ""
    override fun proceed() { result = "proceed" }
    override fun cancel() { result = "cancel" }
}

/**
 * Reports an untrusted-certificate error for url and returns the client's decision, proceed or
 * cancel.
 */
private fun MainActivity.sslError(url: String, cert: java.security.cert.X509Certificate) =
    Handler().also { client().onReceivedSslError(web, it, SslError(SslError.SSL_UNTRUSTED, SslCertificate(cert), url)) }.result

private fun gone(crash: Boolean) = object : RenderProcessGoneDetail() {
    override fun didCrash() = crash
    override fun rendererPriorityAtExit() = 0
}

/**
 * Its description refused shows up as the detail of an unreachable problem.
 */
private val failed = object : WebResourceError() {
    override fun getErrorCode() = -6
    override fun getDescription() = "refused"
}

@RunWith(RobolectricTestRunner::class)
class SavedServersTest {
    /**
     * Editing the path while keeping the same host and port keeps the trusted fingerprint.
     */
    @Test
    fun saveListsAServerAndKeepsThePinWhileTheOriginStays() {
        val a = startApp()
        val id = a.save("Home", "https://home.test:8443/")!!.getJSONArray("servers").getJSONObject(0).getString("id")
        a.send("trust", "id" to id, "fingerprint" to "AB:CD")
        val edited = a.save("Home 2", "https://home.test:8443/app", id)!!.getJSONArray("servers")
        assertEquals(1, edited.length())
        val saved = edited.getJSONObject(0)
        assertEquals(listOf(id, "Home 2", "https://home.test:8443/app", "AB:CD"), listOf("id", "name", "url", "pin").map(saved::getString))
    }

    @Test
    fun aChangedOriginDropsThePinAndUnknownIdsAreIgnored() {
        val a = startApp()
        a.save("Home", "https://home.test/")
        a.save("New", "https://new.test/", "gone")
        a.send("remove", "id" to "gone")
        a.send("trust", "id" to "gone", "fingerprint" to "EF")
        a.send("open", "id" to "gone")
        a.save("Blank", "")
        a.send("open", "id" to a.list()[2].getString("id"))
        val servers = a.list()
        assertEquals(listOf("Home", "New", "Blank"), servers.map { it.getString("name") })
        assertNotEquals("gone", servers[1].getString("id"))
        assertTrue(servers.none { it.has("pin") })
        assertEquals("$LAUNCHER/launcher.html", a.shown())
        val id = servers[0].getString("id")
        a.send("trust", "id" to id, "fingerprint" to "AB:CD")
        a.save("Home", "https://other.test/", id)
        assertFalse(a.list()[0].has("pin"))
    }

    @Test
    fun removeDropsOneAndRemoveAllUnpairs() {
        val a = startApp()
        a.save("One", "https://one.test/")
        a.save("Two", "https://two.test/")
        a.send("remove", "id" to a.list()[0].getString("id"))
        assertEquals(listOf("Two"), a.list().map { it.getString("name") })
        a.pairing.prefs.edit().putString("secret", PairingState.encodeSecret(ByteArray(16))).apply()
        val state = a.send("removeAll")!!
        assertEquals(0, state.getJSONArray("servers").length())
        assertFalse(state.getJSONObject("group").getBoolean("paired"))
    }

    @Test
    fun openLoadsTheServerDirectly() {
        val a = startApp()
        a.save("Home", "https://home.test/", open = true)
        waitFor { a.shown() == "https://home.test/" }
        assertEquals("Home", a.selected.second!!.name)
    }

    @Test
    fun openingAMemberServerDirectlyCarriesTheWebSessionCookie() {
        val secret = RelayClient.randomBytes(16)
        StandInServer().use { server ->
            val relay = StandInRelay.begin()
            val member = StandInMember(relay.url(), secret, server)
            val a = startApp()
            try {
                a.pairing.prefs.edit().putString("secret", PairingState.encodeSecret(secret)).putString("relay", relay.url()).apply()
                a.pairing.start()
                member.join()
                waitFor { a.pairing.client!!.members.containsKey(member.instanceId) }
                a.servers.upsertServer(member.instanceId, "Member", server.url(), 0)
                a.send("open", "id" to a.list()[0].getString("id"))
                waitFor { a.shown() == server.url() }
                assertEquals("session=stand-in", CookieManager.getInstance().getCookie(server.url()))
            } finally {
                a.pairing.stop()
                member.closeBlocking()
                relay.stop()
            }
        }
    }

    @Test
    fun anUnreachableServerIsReportedAndDismissClearsIt() {
        val a = startApp()
        a.servers.upsertServer("nobody", "Gone", "http://127.0.0.1:1", 0)
        val id = a.list()[0].getString("id")
        a.send("open", "id" to id)
        waitFor { a.problem != null }
        val problem = a.send("state")!!.getJSONObject("problem")
        assertEquals("{\"id\":\"$id\",\"kind\":\"unreachable\",\"relay\":true}", problem.toString())
        assertFalse(a.send("dismiss")!!.has("problem"))
    }

    @Test
    fun certificatesArePinnedByTrust() {
        val a = startApp()
        val url = "https://home.test/"
        a.save("Home", url, open = true)
        val id = a.list()[0].getString("id")
        val first = cert()
        assertEquals("cancel", a.sslError(url, first))
        val problem = a.send("state")!!.getJSONObject("problem")
        assertEquals("untrusted", problem.getString("kind"))
        assertEquals(Awaiter.fingerprint(first), problem.getString("fingerprint"))
        a.send("trust", "id" to id, "fingerprint" to problem.getString("fingerprint"))
        waitFor { a.shown() == url }
        assertEquals("proceed", a.sslError(url, first))
        val second = cert()
        assertEquals("cancel", a.sslError(url, second))
        assertEquals("changed", a.problem!!.getString("kind"))
        assertEquals(Awaiter.fingerprint(second), a.problem!!.getString("fingerprint"))
    }

    @Test
    fun onlyTheShownServersMainFrameIsReported() {
        val a = startApp()
        a.save("Other", "https://other.test/")
        a.save("Home", "https://home.test/", open = true)
        val home = a.selected.second!!
        assertEquals("cancel", a.sslError("https://other.test/", cert()))
        assertEquals("cancel", a.sslError("https://unknown.test/", cert()))
        a.client().onReceivedError(a.web, get("https://home.test/app.js", mainFrame = false), failed)
        a.client().onReceivedError(a.web, get("https://other.test/"), failed)
        assertNull(a.problem)
        assertEquals(home, a.currentServer())
    }

    @Test
    fun pageErrorsAndRecovery() {
        val a = startApp()
        val web = a.web
        val c = a.client()
        c.onPageFinished(web, "https://home.test/")
        assertFalse(shadowOf(web).wasClearHistoryCalled())
        c.onPageFinished(web, "$LAUNCHER/launcher.html")
        assertTrue(shadowOf(web).wasClearHistoryCalled())
        assertFalse(a.launcherLoaded)

        a.save("Home", "https://home.test/", open = true)
        c.doUpdateVisitedHistory(web, "https://home.test/", false)
        val home = a.selected.first!!
        assertNull(a.selected.second)
        val slot = (web.parent as android.view.ViewGroup).indexOfChild(web)
        // A renderer exit without a crash destroys the WebView, puts a new one in the same place
        // in its parent and reloads home.
        c.onRenderProcessGone(web, gone(false))
        assertTrue(shadowOf(web).wasDestroyCalled())
        assertEquals(slot, (a.web.parent as android.view.ViewGroup).indexOfChild(a.web))
        waitFor { a.shown() == "https://home.test/" }
        a.client().doUpdateVisitedHistory(a.web, "https://home.test/", false)

        // A main-frame error on home reports unreachable with the error's description, marks
        // home's connectionCache entry false and returns to the launcher.
        a.client().onReceivedError(a.web, get("https://home.test/"), failed)
        assertEquals("{\"id\":\"${home.id}\",\"kind\":\"unreachable\",\"detail\":\"refused\"}", a.problem.toString())
        assertFalse(a.connectionCache.entries[home.id]!!.second)
        assertEquals("$LAUNCHER/launcher.html", a.shown())

        a.send("open", "id" to home.id)
        a.client().doUpdateVisitedHistory(a.web, "$LAUNCHER/launcher.html", false)
        assertNull(a.currentServer())
        // With the launcher shown and no current server, a renderer crash shows the page_crashed
        // toast and stays on the launcher.
        a.client().onRenderProcessGone(a.web, gone(true))
        assertEquals(a.getString(R.string.page_crashed), ShadowToast.getTextOfLatestToast())
        assertEquals("$LAUNCHER/launcher.html", a.shown())
    }

    @Test
    fun linksToOtherAppsLeaveTheApp() {
        val a = startApp()
        a.save("Home", "https://home.test/")
        val c = a.client()
        assertFalse(c.shouldOverrideUrlLoading(a.web, get("https://home.test/next")))
        assertFalse(c.shouldOverrideUrlLoading(a.web, get("$LAUNCHER/x.html")))
        assertTrue(c.shouldOverrideUrlLoading(a.web, get("https://elsewhere.test/")))
        assertEquals("https://elsewhere.test/", shadowOf(a).nextStartedActivity.dataString)
        shadowOf(a.application).checkActivities(true)
        assertTrue(c.shouldOverrideUrlLoading(a.web, get("mailto:x@y.test")))
        assertEquals(a.getString(R.string.no_app), ShadowToast.getTextOfLatestToast())
    }
}
