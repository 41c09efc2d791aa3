package unnamed

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Base activity: a lifecycle registry driven by the activity's callbacks, a coroutine scope that
 * ends with the activity, a back dispatcher and activity results delivered to callbacks.
 */
abstract class ComponentActivityBase : Activity(), LifecycleOwner {
    /**
     * SupervisorJob keeps one failed child from cancelling the others; Main.immediate runs at once
     * when already on the main thread.
     */
    val lifecycleScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val lifecycleRegistry = LifecycleRegistry(this)
    /**
     * With no enabled back handler, back finishes the activity.
     */
    private val dispatcher = BackDispatcher { finish() }
    private val launchers = ArrayList<ResultLauncher>()

    fun backDispatcher(): BackDispatcher = dispatcher

    /** Must be called before the activity starts (as a field initializer); the request code is the index. */
    fun registerForResult(contract: ResultContract, callback: ActivityCallbacks): ResultLauncher =
        ResultLauncher(this, launchers.size, contract, callback).also { launchers.add(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Upward events are handled after the platform call and downward ones before it, so
        // observers see the activity set up and not yet torn down.
        lifecycleRegistry.handle(LifecycleEvent.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handle(LifecycleEvent.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handle(LifecycleEvent.ON_RESUME)
    }

    override fun onPause() {
        // Handled before the platform call, as on every step down.
        lifecycleRegistry.handle(LifecycleEvent.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handle(LifecycleEvent.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleRegistry.handle(LifecycleEvent.ON_DESTROY)
        // Cancelled after observers hear ON_DESTROY, ending any running jobs.
        lifecycleScope.cancel()
        super.onDestroy()
    }

    @Deprecated("Back presses go through the back dispatcher")
    override fun onBackPressed() {
        dispatcher.onBackPressed()
    }

    @Deprecated("Results go through registerForResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A code no launcher owns goes to the platform.
        val launcher = launchers.getOrNull(requestCode)
        if (launcher == null) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        launcher.deliver(launcher.contract.parseResult(resultCode, data))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val launcher = launchers.getOrNull(requestCode)
        if (launcher == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        // An empty grant array, from an interrupted request, counts as denied; only the first
        // permission is read.
        launcher.deliver(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    }

    /** The owner's lifecycle state and its observers, each kept in step through an [ObserverWithState]. */
    class LifecycleRegistry(private val owner: LifecycleOwner) {
        var state = LifecycleState.INITIALIZED
            private set
        private val observers = LinkedHashMap<LifecycleEventObserver, ObserverWithState>()

        fun addObserver(observer: LifecycleEventObserver) {
            // Adding an observer twice does nothing.
            if (observers.containsKey(observer)) return
            val entry = ObserverWithState()
            // A new observer starts at INITIALIZED and is stepped through every event up to the
            // current state.
            entry.state = if (state == LifecycleState.DESTROYED) LifecycleState.DESTROYED else LifecycleState.INITIALIZED
            entry.child = observer
            observers[observer] = entry
            sync(false)
        }

        fun removeObserver(observer: LifecycleEventObserver) {
            observers.remove(observer)
        }

        fun handle(event: LifecycleEvent) {
            // Compared before state is overwritten; moving to a lower state replays observers
            // newest first.
            val down = event.state() < state
            state = event.state()
            sync(down)
        }

        // Moving up, older observers go first; moving down, newer ones do.
        private fun sync(down: Boolean) {
            val entries = observers.entries.toList()
            for ((observer, entry) in if (down) entries.asReversed() else entries) {
                // The identity check stops the loop once the observer is removed or re-added
                // during its own callback.
                while (observers[observer] === entry && entry.state != state) {
                    val event = LifecycleEvent.step(entry.state, state)
                    if (event == null) {
                        // No single event leads there, so the entry is set to the state directly.
                        entry.state = state
                    } else {
                        entry.dispatchEvent(owner, event)
                    }
                }
            }
        }
    }
}

/** What a result launcher asks for: 0 = a runtime permission, 1 = documents from a chooser intent. */
class ResultContract(@JvmField val kind: Int) {
    /** For the chooser: the picked documents, or null when nothing was picked. */
    fun parseResult(resultCode: Int, data: Intent?): Any? {
        // Permission contracts, cancelled picks and missing data all give null.
        if (kind != 1 || resultCode != Activity.RESULT_OK || data == null) return null
        val clip = data.clipData
        // Several picks arrive in clipData; a single pick may come only as data.
        val uris = if (clip != null) {
            Array<Uri>(clip.itemCount) { clip.getItemAt(it).uri }
        } else {
            data.data?.let { arrayOf(it) }
        }
        // An empty clip gives null, not an empty array.
        return uris?.takeIf { it.isNotEmpty() }
    }
}

/** Starts a registered contract; the result goes to its callback. */
class ResultLauncher(
    private val activity: ComponentActivityBase,
    private val requestCode: Int,
    @JvmField val contract: ResultContract,
    private val callback: ActivityCallbacks,
) {
    /** Permission: the permission name (answered at once when already granted). Chooser: the intent. */
    fun launch(input: Any?) {
        if (contract.kind == 0) {
            val permission = input as String
            // Already granted: answered at once, without a dialog.
            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                deliver(true)
            } else {
                activity.requestPermissions(arrayOf(permission), requestCode)
            }
        } else {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(input as Intent, requestCode)
        }
    }

    fun deliver(result: Any?) = callback.onResult(result)
}
