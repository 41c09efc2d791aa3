package unnamed

/** How far an activity has come in its lifecycle; the order matters (compared as "at least"). */
enum class LifecycleState { DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED }

/** A lifecycle event; [state] is the state the owner is in once the event has been handled. */
enum class LifecycleEvent(private val target: LifecycleState) {
    ON_CREATE(LifecycleState.CREATED),
    ON_START(LifecycleState.STARTED),
    ON_RESUME(LifecycleState.RESUMED),
    ON_PAUSE(LifecycleState.STARTED),
    ON_STOP(LifecycleState.CREATED),
    ON_DESTROY(LifecycleState.DESTROYED);

    /**
     * The state after the event: ON_PAUSE leaves STARTED, ON_STOP leaves CREATED.
     */
    fun state(): LifecycleState = target

    companion object {
        /** The next event that moves an observer from [from] towards [to], or null when none does. */
        fun step(from: LifecycleState, to: LifecycleState): LifecycleEvent? = when {
            // One step per call: INITIALIZED to RESUMED gives ON_CREATE, then from CREATED
            // ON_START, then ON_RESUME.
            from < to -> when (from) {
                LifecycleState.INITIALIZED -> ON_CREATE
                LifecycleState.CREATED -> ON_START
                LifecycleState.STARTED -> ON_RESUME
                else -> null
            }
            from > to -> when (from) {
                LifecycleState.RESUMED -> ON_PAUSE
                LifecycleState.STARTED -> ON_STOP
                // Going down ends at ON_DESTROY; from INITIALIZED or DESTROYED no event leads
                // lower, so null.
                LifecycleState.CREATED -> ON_DESTROY
                else -> null
            }
            else -> null
        }
    }
}

/** The owner of a lifecycle (the activity). */
interface LifecycleOwner

/** Observes lifecycle events. */
fun interface LifecycleEventObserver {
    fun onStateChanged(owner: LifecycleOwner, event: LifecycleEvent)
}

/**
 * Keeps a back handler enabled while its owner is at least started, and removes it from the
 * dispatcher once the owner is destroyed.
 */
class LifecycleCallbackHandle(
    private val handler: BackPressCallback,
    private val dispatcher: BackDispatcher,
    private val lifecycle: ComponentActivityBase.LifecycleRegistry,
) : LifecycleEventObserver {
    override fun onStateChanged(owner: LifecycleOwner, event: LifecycleEvent) {
        val state = event.state()
        // The observer also unregisters itself so it is not called after destruction.
        if (state == LifecycleState.DESTROYED) {
            dispatcher.remove(handler)
            lifecycle.removeObserver(this)
        } else {
            // Both must hold; since ON_PAUSE leaves STARTED, the handler stays enabled while
            // paused.
            handler.setEnabled(state >= LifecycleState.STARTED && handler.info.callback.enabled)
        }
    }
}
