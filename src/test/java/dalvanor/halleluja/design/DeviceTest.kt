package dalvanor.halleluja.design

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.os.Looper
import android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS as NAV
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS as STATUS
import android.webkit.WebChromeClient
import java.net.InetAddress
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import unnamed.DiscoveryService
import unnamed.Request

/**
 * Posts as the launcher page would; the result is what is answered at once.
 */
private fun MainActivity.post(json: String) = SupportLibReflectionUtil.post(web, LAUNCHER, json)
private fun MainActivity.replies() = SupportLibReflectionUtil.replies(web, LAUNCHER)
/**
 * state answers at once with exactly one reply.
 */
private fun MainActivity.state() = JSONObject(post("""{"op":"state"}""").single())
private fun MainActivity.save(url: String): Request {
    post("""{"op":"save","server":{"name":"Lab","url":"$url"}}""")
    // Relies on a new save being listed last.
    return servers.loadServers().last()
}
/**
 * Reports the URL as visited, as the WebView does after a navigation.
 */
private fun MainActivity.show(url: String) = web.webViewClient.doUpdateVisitedHistory(web, url, false)
/**
 * A running search is a registered NSD listener; an empty list means discovery is stopped.
 */
private fun MainActivity.searches() =
    shadowOf(getSystemService(NsdManager::class.java)).getDiscoveryListeners(DiscoveryService.SERVICE_TYPE).orEmpty()

/** The reply with this ticket, waiting (bounded) for the main thread to deliver it. */
private fun MainActivity.awaitTicket(ticket: Int): JSONObject? {
    // Bounded at 10 seconds: a missing reply yields null instead of hanging the test.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        // Replies are delivered on the main thread, so its queued work must run first.
        shadowOf(Looper.getMainLooper()).idle()
        // -1 makes a reply without a ticket never match.
        replies().map(::JSONObject).firstOrNull { it.optInt("ticket", -1) == ticket }?.let { return it }
        Thread.sleep(20)
    }
    return null
}

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    @Test
    fun activityAndLookAnswerTheTicketAndUnknownIdsAreIgnored() {
        StandInServer().use { server ->
            server.runsJson = """{"runs":[{"id":"r1"}]}"""
            // activity merges three answers into one body: runs, progress and next.
            server.progressEvents.add("""{"key":"r1","done":3}""")
            server.scheduleJson = """{"runs":[{"id":"n1"}]}"""
            val app = startApp()
            val id = app.save(server.url()).id
            app.post("""{"op":"activity","id":"$id","ticket":7}""")
            val activity = app.awaitTicket(7)!!
            assertEquals("activity", activity.getString("op"))
            assertEquals(200, activity.getInt("status"))
            val merged = JSONObject(activity.getString("body"))
            assertEquals("r1", merged.getJSONArray("runs").getJSONObject(0).getString("id"))
            assertEquals(3, merged.getJSONArray("progress").getJSONObject(0).getInt("done"))
            assertEquals("n1", merged.getJSONArray("next").getJSONObject(0).getString("id"))

            app.post("""{"op":"look","id":"$id","ticket":8}""")
            val look = app.awaitTicket(8)!!
            assertEquals(200, look.getInt("status"))
            assertEquals(server.runsJson, look.getString("body"))

            // Unknown ids get no reply and cause no request to the server.
            val asked = server.requests.size
            assertTrue(app.post("""{"op":"look","id":"nobody","ticket":9}""").isEmpty())
            app.post("""{"op":"activity","id":"nobody","ticket":10}""")
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(app.replies().none { JSONObject(it).optInt("ticket") in 9..10 })
            assertEquals(asked, server.requests.size)

            // With the server closed, a reply still comes, with status 0 in place of an HTTP
            // status.
            server.close()
            app.post("""{"op":"look","id":"$id","ticket":11}""")
            assertEquals(0, app.awaitTicket(11)!!.getInt("status"))
        }
    }

    @Test
    fun discoveryListsFoundServersAndStopsWhileOneIsOpen() {
        val app = startApp()
        // Starting the app starts exactly one search.
        val search = app.searches().single()
        val info = NsdServiceInfo().apply { serviceName = "Lab"; serviceType = DiscoveryService.SERVICE_TYPE }
        search.onServiceFound(info)
        val resolver = shadowOf(app.getSystemService(NsdManager::class.java)).getResolveListeners(info)!!.single()
        // Host, port and attributes are only known once resolved.
        info.host = InetAddress.getByName("127.0.0.5")
        info.port = 8080
        info.setAttribute("version", "2.1")
        resolver.onServiceResolved(info)
        shadowOf(Looper.getMainLooper()).idle()
        val found = app.state().getJSONArray("found").getJSONObject(0)
        assertEquals("Lab", found.getString("name"))
        // The URL is built as http from the resolved host and port.
        assertEquals("http://127.0.0.5:8080", found.getString("url"))
        assertEquals("2.1", found.getString("version"))

        // Opening a server stops discovery and clears the found list; showing the launcher starts
        // one search again.
        app.post("""{"op":"open","id":"${app.save("http://127.0.0.1:9").id}"}""")
        assertTrue(app.searches().isEmpty())
        assertEquals(0, app.state().getJSONArray("found").length())
        app.show("$LAUNCHER/launcher.html")
        assertEquals(1, app.searches().size)
    }

    @Test
    fun pasteChooserDownloadsLongPressAndLinks() {
        val app = startApp()
        // An empty clipboard answers with empty text, not with a missing field.
        val empty = JSONObject(app.post("""{"op":"paste","ticket":3}""").single())
        assertEquals("pasted", empty.getString("op"))
        assertEquals(3, empty.getInt("ticket"))
        assertEquals("", empty.getString("text"))
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("c", "word list"))
        assertEquals("word list", JSONObject(app.post("""{"op":"paste","ticket":4}""").single()).getString("text"))

        var chosen: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        // true: the chooser was launched and the callback is held for the result.
        assertTrue(app.web.webChromeClient!!.onShowFileChooser(app.web, { chosen = it }, params))
        val picked = Uri.parse("content://docs/1")
        val shadow = shadowOf(app)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), chosen)
        // The answered callback is cleared, so a later chooser does not answer it again.
        assertNull(app.filePathCallback)

        shadowOf(app.web).downloadListener.onDownloadStart("https://x.example/a.zip", null, null, "application/zip", 1)
        assertEquals(Uri.parse("https://x.example/a.zip"), shadow.nextStartedActivity.data)
        assertFalse(shadowOf(app.web).onLongClickListener.onLongClick(app.web))

        val client = app.web.webViewClient
        val server = "http://127.0.0.1:9"
        app.save(server)
        // Launcher and saved-server URLs stay in the WebView; other links go to another app.
        assertFalse(client.shouldOverrideUrlLoading(app.web, get("$LAUNCHER/launcher.html")))
        assertFalse(client.shouldOverrideUrlLoading(app.web, get("$server/runs")))
        for (link in listOf("mailto:a@b.example", "https://elsewhere.example/x")) {
            assertTrue(client.shouldOverrideUrlLoading(app.web, get(link)))
            val sent = shadow.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to link, sent.action to sent.dataString)
        }
        // From here, starting an intent no app resolves throws ActivityNotFoundException.
        shadowOf(app.application).checkActivities(true)
        shadowOf(app.web).downloadListener.onDownloadStart("https://x.example/a.zip", null, null, null, 1)
        assertTrue(client.shouldOverrideUrlLoading(app.web, get("mailto:a@b.example")))
        // Two toasts: the download and the mailto link both found no app.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(app.getString(R.string.no_app), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cameraIsAskedThenSentToSettingsAndPushesStateWhenGranted() {
        val app = startApp()
        // Without the permission there is no reply; a permission request is made.
        assertTrue(app.post("""{"op":"camera"}""").isEmpty())
        val ask = shadowOf(app).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA), ask.requestedPermissions)
        shadowOf(app).clearNextStartedActivities()
        // Denied: a reload is marked pending and camera false is pushed to the page.
        app.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(app.pendingReload)
        assertFalse(JSONObject(app.replies().last()).getBoolean("camera"))

        // Asked again after a denial, the app's settings page opens.
        app.post("""{"op":"camera"}""")
        val settings = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        shadowOf(app.application).grantPermissions(CAMERA)
        // Granted: answered true at once, and no activity is started.
        assertTrue(JSONObject(app.post("""{"op":"camera"}""").single()).getBoolean("camera"))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun backGoesBackInThePageThenToTheLauncherThenLeaves() {
        val app = startApp()
        val server = app.save("http://127.0.0.1:9")
        val web = shadowOf(app.web)
        web.pushEntryToHistory("http://127.0.0.1:9/")
        web.pushEntryToHistory("http://127.0.0.1:9/runs")
        app.show("http://127.0.0.1:9/runs")
        // The first Back steps back in the page's history.
        app.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertEquals(server.id, app.currentServer()!!.id)
        // The second Back makes no page step: the server is closed and the launcher loaded.
        app.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertNull(app.currentServer())
        assertEquals("$LAUNCHER/launcher.html", web.lastLoadedUrl)
        assertFalse(app.isFinishing)
        // On the launcher, Back leaves the app.
        app.onBackPressed()
        assertTrue(app.isFinishing)
    }

    @Test
    fun lifecycleStopsDiscoveryAndRestoreBringsBackTheShownServer() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val app = controller.get()
        val server = app.save("http://127.0.0.1:9")
        controller.pause()
        assertTrue(app.searches().isEmpty())
        val before = app.replies().size
        controller.resume()
        // Resuming pushes one reply to the page and starts one search again.
        assertEquals(before + 1, app.replies().size)
        assertEquals(1, app.searches().size)

        shadowOf(app.web).pushEntryToHistory("http://127.0.0.1:9/runs")
        app.show("http://127.0.0.1:9/runs")
        app.connectionCache.setConnected(server.id, true)
        controller.pause().stop()
        // Stopping empties the connection cache.
        assertTrue(app.connectionCache.entries.isEmpty())
        // Stopped, the back handler is off: Back leaves even with page history.
        shadowOf(app.web).pushEntryToHistory("http://127.0.0.1:9/next")
        app.onBackPressed()
        assertEquals(0, shadowOf(app.web).goBackInvocations)
        assertTrue(app.isFinishing)

        val saved = Bundle()
        controller.saveInstanceState(saved)
        // Restored: the same server and page URL, the launcher not loaded, and no search while a
        // server is shown.
        val back = Robolectric.buildActivity(MainActivity::class.java).setup(saved).get()
        assertEquals(server.id, back.currentServer()!!.id)
        assertEquals("http://127.0.0.1:9/next", back.web.url)
        assertFalse(back.launcherLoaded)
        assertTrue(back.searches().isEmpty())
    }

    @Test
    fun backgroundAndBarIconsFollowDayNightAndLuminance() {
        val day = startApp()
        // Day: light background, transparent bars and both light-bar flags set.
        assertEquals(MainActivity.LIGHT_COLOR, (day.root.background as ColorDrawable).color)
        assertEquals(Color.TRANSPARENT, day.window.statusBarColor)
        assertEquals(Color.TRANSPARENT, day.window.navigationBarColor)
        val bars = day.window.insetsController!!
        assertEquals(STATUS or NAV, bars.systemBarsAppearance and (STATUS or NAV))
        // Pure red, relative luminance about 0.21, clears both flags; pure green, about 0.72, sets
        // them again.
        day.applyBackgroundColor(Color.RED)
        assertEquals(0, bars.systemBarsAppearance and (STATUS or NAV))
        day.applyBackgroundColor(Color.GREEN)
        assertEquals(STATUS or NAV, bars.systemBarsAppearance and (STATUS or NAV))

        // The qualifier applies only to activities started after it.
        RuntimeEnvironment.setQualifiers("+night")
        val night = startApp()
        assertEquals(MainActivity.DARK_COLOR, (night.root.background as ColorDrawable).color)
        assertEquals(Color.TRANSPARENT, night.window.statusBarColor)
        assertEquals(Color.TRANSPARENT, night.window.navigationBarColor)
        assertEquals(0, night.window.insetsController!!.systemBarsAppearance and (STATUS or NAV))
    }
}
