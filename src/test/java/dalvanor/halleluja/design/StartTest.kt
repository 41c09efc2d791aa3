package dalvanor.halleluja.design

import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

const val LAUNCHER = "https://appassets.androidplatform.net"

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsTheLauncherAndAnswersState() {
        val activity = startApp()
        assertEquals("$LAUNCHER/launcher.html", shadowOf(activity.web).lastLoadedUrl)
        assertEquals("dalvanorApp", SupportLibReflectionUtil.listenerName(activity.web))
        assertTrue(SupportLibReflectionUtil.script(activity.web).isNotEmpty())
        val asset = activity.web.webViewClient.shouldInterceptRequest(activity.web, get("$LAUNCHER/launcher.html"))!!
        assertEquals(200, asset.statusCode)
        assertTrue(asset.data.readBytes().decodeToString().contains("launcher.js"))

        val replies = SupportLibReflectionUtil.post(activity.web, LAUNCHER, """{"op":"state"}""")
        println(replies.joinToString("\n"))
        assertEquals(1, replies.size)
        val state = JSONObject(replies[0])
        for (key in listOf("servers", "found", "group", "camera", "app")) assertTrue(key, state.has(key))
    }
}
