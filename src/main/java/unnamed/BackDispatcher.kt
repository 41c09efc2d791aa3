package unnamed

import dalvanor.halleluja.design.MainActivity
import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArrayList

/** Routes back presses to the newest enabled handler, or to [fallback] when none is enabled. */
class BackDispatcher(private val fallback: Runnable) {
    @JvmField
    val state = lazy { BackDispatcherCore(this) }

    private val registry: BackCallbackRegistry
        get() = state.value.registry

    fun onBackPressed() = registry.dispatch()

    fun runFallback() = fallback.run()

    fun remove(handler: BackPressCallback) = registry.remove(handler)
}

/** The dispatcher's input side: builds the handler registry through a [SubscriptionHandle]. */
class BackDispatcherCore(dispatcher: BackDispatcher) {
    @JvmField
    val registry: BackCallbackRegistry = SubscriptionHandle(dispatcher).subscription
}

/** Something told whether any back handler is enabled. */
abstract class Subscription {
    open fun setActive(active: Boolean) {}
}

/** The registered back handlers ([handlers]), the inputs feeding them ([callbacks]) and their order ([stack]). */
class BackCallbackRegistry(private val fallback: Runnable) {
    @JvmField
    val handlers = LinkedHashSet<BackPressCallback>()

    @JvmField
    val callbacks = LinkedHashSet<Subscription>()

    @JvmField
    val stack = BackStack()

    fun dispatch() {
        // stack is newest first, so the most recently added enabled handler wins and disabled ones
        // are skipped.
        val handler = stack.callbacks.firstOrNull { it.enabled }
        if (handler != null) handler.info.callback.handleOnBackPressed() else fallback.run()
    }

    fun remove(handler: BackPressCallback) {
        // Removing a handler that is not registered does nothing.
        if (!handlers.remove(handler)) return
        stack.callbacks.remove(handler)
        // Cleared so the handler's later setEnabled calls no longer refresh this stack; the
        // remaining inputs are then told.
        handler.registry = null
        stack.refresh()
    }
}

/** Handlers newest first; inputs are told whenever the set of enabled handlers may have changed. */
class BackStack {
    @JvmField
    val callbacks = ArrayDeque<BackPressCallback>()

    private val inputs = ArrayList<Subscription>()

    fun attach(registry: BackCallbackRegistry, input: Subscription, priority: Int) {
        // A negative priority appends; otherwise it is the insert index and must lie in
        // 0..inputs.size, or add throws.
        if (priority < 0) inputs.add(input) else inputs.add(priority, input)
        // A new input hears the current state at once, not only on the next change.
        input.setActive(callbacks.any { it.enabled })
    }

    fun refresh() {
        val active = callbacks.any { it.enabled }
        inputs.forEach { it.setActive(active) }
    }
}

/** What a handler knows about its callback and the callback's owner. */
class BackPressAdapter(@JvmField val callback: ActivityHandle, @JvmField val owner: ComponentActivityBase)

/** A registered back handler; [registry] is set while it is registered. */
class BackPressCallback(@JvmField val callback: ActivityHandle, @JvmField val info: BackPressAdapter) {
    @JvmField
    var enabled = true

    @JvmField
    var registry: BackCallbackRegistry? = null

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        // A handler that is not registered only records the flag.
        registry?.stack?.refresh()
    }
}

/**
 * The app's back behaviour: back in the page's history; with no history left, back to the launcher
 * while a server is shown; on the launcher itself, leave the app.
 */
class ActivityHandle(private val activity: MainActivity) {
    @JvmField
    val handlers = ArrayList<Any>()

    @JvmField
    val closeables = CopyOnWriteArrayList<AutoCloseable>()

    @JvmField
    var enabled = true

    fun handleOnBackPressed() {
        val web = activity.web
        when {
            // History first, then the launcher, and only then finishing the activity.
            web.canGoBack() -> web.goBack()
            activity.currentServer() != null -> activity.loadLauncher()
            else -> activity.finish()
        }
    }
}
