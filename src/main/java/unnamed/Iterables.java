package unnamed;

import java.util.Collection;

public final class Iterables {
    private Iterables() {}

    /** The size of a collection, or 10 for other iterables (a capacity hint). */
    public static int sizeOrDefault(Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }
}
