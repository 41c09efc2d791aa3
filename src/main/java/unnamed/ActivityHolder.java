package unnamed;

/** Carries the object a callback works on (the activity, or the back dispatcher for kind 3). */
public class ActivityHolder {
    /**
     * Typed Object so one holder serves both the activity and the back dispatcher.
     */
    public final Object activity;

    public ActivityHolder(Object activity) {
        this.activity = activity;
    }
}
