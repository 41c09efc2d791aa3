package dalvanor.halleluja.design

import android.net.Uri
import android.webkit.WebResourceRequest
import org.robolectric.Robolectric

/**
 * Created, started, resumed and made visible.
 */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * A request as the WebView sends it: never a redirect, never from a gesture, headers as given.
 */
fun get(url: String, headers: Map<String, String> = emptyMap(), mainFrame: Boolean = true, method: String = "GET") =
    object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }
