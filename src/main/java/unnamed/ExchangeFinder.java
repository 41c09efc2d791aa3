package unnamed;

/** Finds the exchange that carries a call. */
public interface ExchangeFinder {
    /**
     * Returns the pooled connection that carries the call.
     */
    PooledConnection execute();

    CallSession session();
}
