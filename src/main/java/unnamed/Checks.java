package unnamed;

import kotlin.UninitializedPropertyAccessException;
import kotlinx.coroutines.CoroutineScope;

/** Small checks shared by the Java and Kotlin code. */
public final class Checks {
    private Checks() {}

    public static boolean equal(Object a, Object b) {
        // Null equals only null; otherwise a.equals decides.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean areEqual(Object a, Object b) {
        return equal(a, b);
    }

    /** A property that is set late (in onCreate) was read before it was set. */
    public static void fail(String property) {
        // The message is the one Kotlin gives for an unset lateinit property.
        throw new UninitializedPropertyAccessException("lateinit property " + property + " has not been initialized");
    }

    public static void throwUninitialized(String property) {
        fail(property);
    }

    /** Attaches {@code other} to {@code first}, unless they are the same throwable. */
    public static void addSuppressed(Throwable first, Throwable other) {
        // addSuppressed throws when a throwable suppresses itself, so that case is skipped.
        if (first != other) {
            first.addSuppressed(other);
        }
    }

    /** The owner's scope: main thread, cancelled when the owner is destroyed. */
    public static CoroutineScope scopeOf(ComponentActivityBase owner) {
        return owner.getLifecycleScope();
    }
}
