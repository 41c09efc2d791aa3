package unnamed;

/** A connection that a finished exchange hands back. */
public class PooledConnection {}
