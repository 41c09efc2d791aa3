package unnamed

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.DownloadListener
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import dalvanor.halleluja.design.MainActivity
import dalvanor.halleluja.design.R

/** File chooser for page inputs, and camera access for the launcher page's code scanner. */
class ChromeClient(private val activity: MainActivity) : WebChromeClient() {
    override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
        // A chooser still open for an earlier input is answered with nothing.
        activity.filePathCallback?.onReceiveValue(null)
        // Held so the activity can answer it with the picked files.
        activity.filePathCallback = callback
        return try {
            activity.fileChooser.launch(params.createIntent())
            true
        } catch (e: ActivityNotFoundException) {
            // No app can pick files: the callback is dropped, and false leaves it unanswered by
            // this client.
            activity.filePathCallback = null
            false
        }
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        // Only the launcher origin, compared with a trailing slash removed.
        val launcher = request.origin.toString().trimEnd('/') == "https://appassets.androidplatform.net"
        // Video is granted alone, even when audio is asked too; any other origin or resource is
        // denied.
        if (launcher && video in request.resources && Permissions.check(activity, "android.permission.CAMERA") == 0) {
            request.grant(arrayOf(video))
        } else {
            request.deny()
        }
    }
}

/** Downloads are handed to another app; without one, a notice. */
class DownloadHandler(private val activity: MainActivity) : DownloadListener {
    override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        try {
            // Only the URL is handed over; agent, disposition, type and length are not.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            activity.toast(activity.getString(R.string.no_app))
        }
    }
}

/** Long presses keep the WebView's own behaviour. */
class LongClickHandler(@Suppress("UNUSED_PARAMETER") activity: MainActivity) : View.OnLongClickListener {
    /**
     * false leaves the press unconsumed, so the WebView handles it itself.
     */
    override fun onLongClick(view: View): Boolean = false
}
