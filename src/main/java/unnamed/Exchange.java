/*
 * Declares the connect steps of one attempt and its final pooled connection.
 */
package unnamed;

/** One connection attempt. */
public interface Exchange {
    boolean isReady();

    ExchangeResult connect();

    ExchangeResult connectSecure();

    PooledConnection finish();
}
