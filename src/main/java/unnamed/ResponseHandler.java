package unnamed;

/** Finds the exchange that carries a call. */
public interface ResponseHandler {
    PooledConnection execute();

    CallSession session();
}
