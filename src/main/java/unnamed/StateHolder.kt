package unnamed

/** The activity's selection: first = server shown, second = server being opened. */
class StateHolder {
    /**
     * Null when no server is shown; second is null when none is being opened.
     */
    @JvmField var first: Request? = null
    @JvmField var second: Request? = null
}
