/*
 * Hosts a WebView that shows either a local launcher page or the page of a chosen server, and acts
 * as the bridge between that page and the app's stores, discovery and pairing session. `selected`
 * records which server is shown and which is being opened. `loadLauncher` clears both and restarts
 * discovery. `reportProblem` stores a JSON report and returns to the launcher, and `pushState`
 * sends a JSON snapshot of servers, found services, group, permission and app details to
 * `responseSink`. `onCreate` must run first, because it assigns every `lateinit` field the other
 * methods read. `onStart`/`onStop` start and stop pairing, and `onResume`/`onPause` start and stop
 * discovery.
 */
package dalvanor.halleluja.design

import android.content.ContentValues
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface
import org.json.JSONArray
import org.json.JSONObject
import unnamed.ActivityCallbacks
import unnamed.ActivityFactories
import unnamed.ActivityHandle
import unnamed.ApiFetchTask
import unnamed.ActivityListeners
import unnamed.Api30WindowController
import unnamed.Api35WindowController
import unnamed.AssetLoader
import unnamed.AssetPathSpec
import unnamed.AssetRoot
import unnamed.AssetWebViewClient
import unnamed.Awaiter
import unnamed.BackPressAdapter
import unnamed.BackPressCallback
import unnamed.BackStack
import unnamed.Checks
import unnamed.ChromeClient
import unnamed.ColorUtils
import unnamed.CompatBase
import unnamed.ComponentActivityBase
import unnamed.ConnectionCache
import unnamed.ConnectTask
import unnamed.CoroutineAwaits
import unnamed.CoroutineContexts
import unnamed.DiscoveryService
import unnamed.DownloadHandler
import unnamed.ErrorResult
import unnamed.FileOps
import unnamed.FoundService
import unnamed.HostUtil
import unnamed.LegacyWindowController
import unnamed.LifecycleCallbackHandle
import unnamed.LifecycleState
import unnamed.SystemBarsPadding
import unnamed.LongClickHandler
import unnamed.Request
import unnamed.MessageListener
import unnamed.PageTracker
import unnamed.PairingState
import unnamed.PeerStore
import unnamed.Permissions
import unnamed.Provider
import unnamed.JsPeer
import unnamed.ResultContract
import unnamed.StateHolder
import unnamed.SystemBarsCompat
import unnamed.TaskFunction
import unnamed.WebSessionLoader
import unnamed.WebViewCompat
import unnamed.WebViewFeatures
import unnamed.WindowInsetsHelper

class MainActivity : ComponentActivityBase() {
    /**
     * Last connection problem, built by `reportProblem`, cleared by `openServer` and added under
     * "problem" by each `pushState` while set.
     */
    @JvmField var problem: JSONObject? = null
    /**
     * Receiver of `pushState` messages; while null, each snapshot is built and then dropped.
     */
    @JvmField var responseSink: JsPeer? = null
    @JvmField var launcherLoaded = false
    @JvmField var filePathCallback: ValueCallback<Array<Uri>>? = null
    lateinit var pairing: PairingState
    @JvmField var pendingBytes: ByteArray? = null
    /**
     * Sent under "pairError" by `pushState` whenever it is non-null.
     */
    @JvmField var pairError: JSONObject? = null
    @JvmField var pendingReload = false
    /**
     * These `lateinit` fields are assigned only in `onCreate`; reading them earlier throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var root: FrameLayout
    lateinit var web: WebView
    lateinit var servers: PeerStore
    lateinit var discovery: DiscoveryService
    lateinit var sources: AssetLoader
    lateinit var pages: PageTracker
    // first: server currently shown; second: server being opened
    @JvmField val selected = StateHolder()
    /**
     * Its entries are cleared in `onStop`.
     */
    @JvmField val connectionCache = ConnectionCache()
    /**
     * Services found by discovery; `pushState` sends each one's name, url and version under
     * "found".
     */
    @JvmField var found: List<FoundService> = emptyList()
    /**
     * Both registrations run as field initializers, so they happen while the activity is
     * constructed, before `onCreate`.
     */
    @JvmField val fileChooser = registerForResult(ResultContract(1), ActivityCallbacks(this, 0))
    @JvmField val permissionRequest = registerForResult(ResultContract(0), ActivityCallbacks(this, 2))
    /**
     * Evaluated on its first read in `createWebView`, where the value is cast to String and
     * injected as a document-start script.
     */
    val bridgeScript = lazy(ActivityFactories(this, 0))

    fun reportProblem(
        server: Request,
        kind: String,
        fingerprint: String? = null,
        detail: String? = null,
        relay: Boolean = false,
    ) {
        // For example, `reportProblem(server, "timeout", detail = "x")` stores {"id": server.id,
        // "kind": "timeout", "detail": "x"}. "relay" appears only when it is true, never as false.
        val report = JSONObject().put("id", server.id).put("kind", kind)
        if (fingerprint != null) {
            report.put("fingerprint", fingerprint)
        }
        if (detail != null) {
            report.put("detail", detail)
        }
        if (relay) {
            report.put("relay", true)
        }
        problem = report
        // `loadLauncher` clears both selection slots, so after a problem no server counts as
        // current and discovery runs again.
        loadLauncher()
    }

    // Runs both connection attempts and returns the first result.
    suspend fun probe(server: Request, url: String, provider: Provider): ErrorResult {
        val scope = Checks.scopeOf(this)
        val context = CoroutineContexts.DEFAULT
        val attempts = listOf(
            CompatBase.async(scope, context, ConnectTask(this, server, url, null)),
            CompatBase.async(Checks.scopeOf(this), context, ConnectTask(server, provider, this, null, 0)),
        )
        // Both attempts share the activity scope and the default context. If `awaitFirst` yields
        // null, the caller gets ErrorResult(0, "not reached") instead.
        return CoroutineAwaits.awaitFirst(attempts) as ErrorResult? ?: ErrorResult(0, "not reached")
    }

    fun currentServer(): Request? {
        // A server that is still opening takes priority over the one already shown; `onResume`
        // starts discovery only when both are null.
        return selected.second ?: selected.first
    }

    fun forgetPairing() {
        val session = pairing
        // The client is read before it is cleared so that, after the stop, it can still be handed
        // to `ApiFetchTask`.
        val relay = session.client
        session.client = null
        session.stop()
        // Removing "secret" makes `pushState` report "paired" as false from now on.
        session.prefs.edit().remove("secret").remove("relay").apply()
        val store = session.store
        synchronized(store) {
            // Servers with an empty url are dropped and the rest are rewritten through
            // `Request.copy`, under a lock on the store so other code synchronized on it cannot
            // interleave between load and save.
            store.saveServers(store.loadServers().filter { it.url.isNotEmpty() }.map { Request.copy(it, null, null, null, 0L, 47) })
        }
        val keyStore = session.store
        synchronized(keyStore) {
            (keyStore.value as SharedPreferences).edit().remove("memberKeys").apply()
        }
        session.peerKeys.clear()
        // The follow-up task runs only if a client existed, on the session's own scope rather than
        // the activity's.
        if (relay != null) {
            session.scope.launch { ApiFetchTask(session, relay, 3).run(this) }
        }
        // Both page caches are deleted from disk along with the pairing data.
        FileOps.deleteTree(pages.htmlCache.dir)
        FileOps.deleteTree(pages.immutableCache.dir)
    }

    fun createWebView(): WebView {
        val view = WebView(this)
        // Scripts and DOM storage are on, file and content access are off, and media may play
        // without a user gesture.
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.allowFileAccess = false
        view.settings.allowContentAccess = false
        view.settings.mediaPlaybackRequiresUserGesture = false
        view.webViewClient = AssetWebViewClient(this)
        view.webChromeClient = ChromeClient(this)
        view.setDownloadListener(DownloadHandler(this))
        view.setOnLongClickListener(LongClickHandler(this))
        val messageOrigins = setOf("*")
        val onMessage = ActivityCallbacks(this, 1)
        // Both feature checks throw when the installed WebView lacks support, so `onCreate` fails
        // rather than running without the message bridge or bridge script.
        if (!WebViewFeatures.webMessageListener.isSupported()) {
            throw UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK")
        }
        val messageProvider = WebViewCompat.providerFor(view)
        // Registers "dalvanorApp" with the "*" origin rule, so pages of every origin can post
        // messages to it, not only the launcher.
        messageProvider.boundary.addWebMessageListener(
            "dalvanorApp",
            messageOrigins.toTypedArray(),
            MessageListener(PeerStore(onMessage, 0)),
        )
        val script = bridgeScript.value as String
        val scriptOrigins = setOf("*")
        if (!WebViewFeatures.documentStartScript.isSupported()) {
            throw UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK")
        }
        val scriptProvider = WebViewCompat.providerFor(view)
        // The bridge script is also added for every origin. The returned handler is wrapped and
        // not kept, so the script stays for the view's lifetime.
        Awaiter.proxy(
            ScriptHandlerBoundaryInterface::class.java,
            scriptProvider.boundary.addDocumentStartJavaScript(script, scriptOrigins.toTypedArray()),
        )
        return view
    }

    fun openServer(server: Request) {
        discovery.stop()
        selected.second = server
        problem = null
        // `selected.first` is left as is, so while the loader runs `currentServer` returns the new
        // server.
        Checks.scopeOf(this).launch { WebSessionLoader(server, this@MainActivity).run(this) }
    }

    fun applyBackgroundColor(color: Int) {
        root.setBackgroundColor(color)
        val cache = ColorUtils.tempArray
        // The cached array is created on first use and reused by later calls.
        var xyz = cache.get() as DoubleArray?
        if (xyz == null) {
            xyz = DoubleArray(3)
            cache.set(xyz)
        }
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        if (xyz.size != 3) {
            throw IllegalArgumentException("outXyz must have a length of 3.")
        }
        // sRGB to XYZ; Y is the relative luminance
        val r = red / 255.0
        // Each channel is linearized with the sRGB curve. For #f4f4f4, 244/255 = 0.957, which is
        // above 0.04045, so ((0.957+0.055)/1.055)^2.4 ≈ 0.905.
        val linearRed = if (r < 0.04045) r / 12.92 else Math.pow((r + 0.055) / 1.055, 2.4)
        val g = green / 255.0
        val linearGreen = if (g < 0.04045) g / 12.92 else Math.pow((g + 0.055) / 1.055, 2.4)
        val b = blue / 255.0
        val linearBlue = if (b < 0.04045) b / 12.92 else Math.pow((b + 0.055) / 1.055, 2.4)
        xyz[0] = (0.1805 * linearBlue + (0.3576 * linearGreen + 0.4124 * linearRed)) * 100.0
        xyz[1] = (0.0722 * linearBlue + (0.7152 * linearGreen + 0.2126 * linearRed)) * 100.0
        xyz[2] = (linearBlue * 0.9505 + (linearGreen * 0.1192 + linearRed * 0.0193)) * 100.0
        // Light backgrounds get dark system bar icons.
        val light = xyz[1] / 100.0 > 0.5
        val sdk = Build.VERSION.SDK_INT
        // The bar controller is chosen by SDK level: 35 and up, 30 to 34, or older.
        val controller: CompatBase = if (sdk >= 35) {
            Api35WindowController(window)
        } else if (sdk >= 30) {
            Api30WindowController(window)
        } else {
            LegacyWindowController(window)
        }
        controller.setLightStatusBars(light)
        controller.setLightNavigationBars(light)
    }

    fun pushState() {
        val state = JSONObject().put("op", "state")
        // `JSONObject.put` returns the same object, so `withServers`, `withFound`, `withGroup` and
        // `message` all refer to `state`.
        val withServers = state.put("servers", JSONArray(servers.loadServers().map { it.toJson() }))
        val withFound = withServers.put(
            "found",
            JSONArray(found.map { JSONObject().put("name", it.name).put("url", it.url).put("version", it.version) }),
        )
        val group = JSONObject()
            .put("paired", pairing.prefs.contains("secret"))
            .put("connected", pairing.client?.socket != null)
        val joining = pairing.pendingClient
        // "joining" is added only while a pending client exists, listing just the members whose
        // `groupId` is empty.
        val candidates = if (joining != null) {
            joining.members.values.toList().filter { it.groupId.isEmpty() }
        } else {
            null
        }
        if (candidates != null) {
            val members = JSONArray(
                candidates.map { JSONObject().put("id", it.id).put("name", it.name).put("version", it.version) },
            )
            group.put(
                "joining",
                JSONObject().put("members", members).put("connected", pairing.pendingClient?.socket != null),
            )
        }
        val withGroup = withFound.put("group", group)
            .put("camera", Permissions.check(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED)
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val versionName = packageInfo.versionName
        val app = JSONObject()
            .put("version", versionName ?: "")
            .put("versionCode", packageInfo.longVersionCode)
            .put("android", Build.VERSION.SDK_INT.toString())
            .put(
                "model",
                Settings.Global.getString(pairing.activity.contentResolver, "device_name") ?: Build.MODEL,
            )
            .put("deviceName", pairing.prefs.getString("name", "") ?: "")
        val message = withGroup.put("app", app)
        problem?.let { message.put("problem", it) }
        pairError?.let { message.put("pairError", it) }
        responseSink?.send(message.toString())
    }

    fun loadLauncher() {
        selected.first = null
        selected.second = null
        launcherLoaded = true
        // Both selection slots are cleared before the load, so `currentServer` is null while the
        // launcher shows and `onResume` keeps discovery running.
        web.loadUrl("https://appassets.androidplatform.net/launcher.html")
        discovery.start()
    }

    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    // Saves a file a server page hands over into the shared Downloads collection.
    fun writeExport(fileName: String, mimeType: String, contents: String) {
        val values = ContentValues()
        values.put(MediaStore.Downloads.DISPLAY_NAME, fileName)
        values.put(MediaStore.Downloads.MIME_TYPE, mimeType)
        // Either a failed insert or a failed stream open ends in an IOException naming the file.
        val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("no storage for $fileName")
        val output = contentResolver.openOutputStream(uri) ?: throw IOException("cannot write $fileName")
        // The text is written as UTF-8, and `use` closes the stream even if the write throws.
        output.use { it.write(contents.toByteArray()) }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The store is built first because the pairing session and page tracker both take it, and
        // the page tracker also takes the session.
        servers = PeerStore(this, 14)
        discovery = DiscoveryService(this, ActivityListeners(this, 0))
        val session = PairingState(this, servers, ActivityListeners(this, 1), ActivityFactories(this, 1))
        pairing = session
        pages = PageTracker(session, servers, cacheDir, ActivityListeners(this, 2), TaskFunction(this, 0))
        val specs = ArrayList<AssetPathSpec>()
        specs.add(AssetPathSpec(PeerStore(PeerStore(this, 18), 7)))
        val roots = ArrayList<AssetRoot>()
        for (spec in specs) {
            roots.add(AssetRoot(spec.handler))
        }
        sources = AssetLoader(roots)
        web = createWebView()
        val frame = FrameLayout(this)
        root = frame
        val column = LinearLayout(this)
        column.orientation = LinearLayout.VERTICAL
        // Height 0 with weight 1 makes the WebView fill the column's whole height.
        column.addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        frame.addView(column)
        setContentView(root)
        // Each branch asks to lay content out behind the system bars; the insets listener on
        // `root` then pads the content away from them.
        if (Build.VERSION.SDK_INT >= 35) SystemBarsCompat.applyApi35(window)
        else if (Build.VERSION.SDK_INT >= 30) SystemBarsCompat.applyApi30(window)
        else window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        getWindow().isNavigationBarContrastEnforced = false
        WindowInsetsHelper.setOnApplyInsetsListener(root, SystemBarsPadding())
        val night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // Night mode picks the dark color, which also sets the bar icon style through
        // `applyBackgroundColor`.
        applyBackgroundColor(if (night) DARK_COLOR else LIGHT_COLOR)

        // Registers the back handler for as long as the activity's lifecycle is alive.
        val dispatcher = backDispatcher()
        val callback = ActivityHandle(this)
        val lifecycle = lifecycleRegistry
        // Registration is skipped on a destroyed lifecycle. Otherwise the handler is put at the
        // head of the dispatcher's stack and tied to the lifecycle by an observer, whose removal
        // is kept as a closeable on the callback.
        if (lifecycle.state != LifecycleState.DESTROYED) {
            val adapter = BackPressAdapter(callback, this)
            val handler = BackPressCallback(callback, adapter)
            (callback.handlers as ArrayList<Any>).add(handler)
            // The handler starts disabled, so back presses go to other handlers until it is
            // enabled.
            handler.setEnabled(false)
            val registry = dispatcher.state.value.registry
            if ((registry.handlers as LinkedHashSet<Any>).add(handler)) {
                val stack = registry.stack as BackStack
                // A handler may belong to only one dispatcher; a second registration throws.
                if (handler.registry != null) {
                    throw IllegalArgumentException("Handler '$handler' is already registered with a dispatcher")
                }
                stack.callbacks.addFirst(handler)
                handler.registry = registry
                stack.refresh()
            }
            val observer = LifecycleCallbackHandle(handler, dispatcher, lifecycle)
            lifecycle.addObserver(observer)
            (callback.closeables as CopyOnWriteArrayList<AutoCloseable>).add(AutoCloseable { lifecycle.removeObserver(observer) })
        }

        // `restoreState` gives null when the bundle holds no WebView state, which sends control to
        // `loadLauncher` below.
        val restored: WebBackForwardList? = if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
        } else {
            null
        }
        if (restored != null) {
            val url = web.url
            pages.currentHost = if (url != null) HostUtil.hostOf(Uri.parse(url).host) else null
            val restoredUrl = web.url
            val server = if (restoredUrl != null) servers.findByHost(Awaiter.originOf(restoredUrl)) else null
            val pending = selected.second
            // If a server was being opened and the restored page belongs to another server, or to
            // none, the pending open is left in place and nothing else changes.
            if (pending != null && server?.id != pending.id) {
                return
            }
            selected.second = null
            // The restored page becomes the shown server only when its origin matches a stored
            // one. Otherwise `currentServer` may be null and `onResume` restarts discovery.
            if (server != null) {
                selected.first = server
            }
            return
        }
        loadLauncher()
    }

    public override fun onPause() {
        super.onPause()
        discovery.stop()
        // Cookies are written to storage on each pause.
        CookieManager.getInstance().flush()
    }

    public override fun onResume() {
        super.onResume()
        // The page gets a fresh snapshot on every resume, whether or not a server is open.
        pushState()
        if (currentServer() == null) {
            discovery.start()
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The WebView's history goes into the bundle that `onCreate` later passes to
        // `restoreState`.
        web.saveState(outState)
    }

    public override fun onStart() {
        super.onStart()
        pairing.start()
    }

    public override fun onStop() {
        super.onStop()
        pairing.stop()
        // The cached connections are dropped each time the activity stops, together with the
        // pairing session.
        connectionCache.entries.clear()
    }

    /**
     * Background colors for night and day mode; their luminance (about 0.008 and 0.905) sets the
     * bar icons light and dark respectively.
     */
    companion object {
        @JvmField
        val DARK_COLOR = Color.parseColor("#161616")

        @JvmField
        val LIGHT_COLOR = Color.parseColor("#f4f4f4")
    }
}
