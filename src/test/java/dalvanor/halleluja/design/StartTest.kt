/*
 * Checks start-up: the launcher page loads from the assets origin with the dalvanorApp bridge, and
 * the root background follows the light or dark theme. A single state op must get exactly one
 * reply that carries every top-level section.
 */
package dalvanor.halleluja.design

import android.graphics.drawable.ColorDrawable
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Origin that serves the bundled launcher assets. The tests post bridge messages as if from this
 * origin and expect the launcher URL under it.
 */
const val LAUNCHER = "https://appassets.androidplatform.net"

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsTheLauncherFromTheAssetsWithTheBridge() {
        val activity = startApp()
        assertEquals("$LAUNCHER/launcher.html", shadowOf(activity.web).lastLoadedUrl)
        assertEquals("dalvanorApp", SupportLibReflectionUtil.listenerName(activity.web))
        assertTrue(SupportLibReflectionUtil.script(activity.web).contains("dalvanorApp"))
        val asset = activity.web.webViewClient.shouldInterceptRequest(activity.web, get("$LAUNCHER/launcher.html"))!!
        assertEquals(200, asset.statusCode)
        assertEquals("text/html", asset.mimeType)
        assertTrue(asset.data.readBytes().decodeToString().contains("launcher.js"))
        assertEquals(MainActivity.LIGHT_COLOR, (activity.root.background as ColorDrawable).color)
    }

    @Test
    @Config(qualifiers = "night")
    fun launcherStateIsAnsweredOnce() {
        val activity = startApp()
        assertEquals(MainActivity.DARK_COLOR, (activity.root.background as ColorDrawable).color)
        val replies = SupportLibReflectionUtil.post(activity.web, LAUNCHER, """{"op":"state"}""")
        println(replies.joinToString("\n"))
        assertEquals(1, replies.size)
        val state = JSONObject(replies[0])
        for (key in listOf("servers", "found", "group", "camera", "app")) assertTrue(key, state.has(key))
    }
}
