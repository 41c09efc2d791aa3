package unnamed;

import java.util.ArrayDeque;

/** The state of one call's connection attempts: its call, pending exchanges and routes. */
public class CallSession {
    public final Call call = new Call();
    public final ArrayDeque<Exchange> deferred = new ArrayDeque<>();

    /** The next exchange to try: a deferred one first, else none is left. */
    public Exchange nextExchange() {
        // Throws NoSuchElementException when nothing is deferred; check hasMoreRoutes first.
        return deferred.removeFirst();
    }

    public boolean hasMoreRoutes(PooledConnection failed) {
        return !deferred.isEmpty();
    }

    public static final class Call {
        public volatile boolean canceled;
    }
}
