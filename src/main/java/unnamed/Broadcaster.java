package unnamed;

/** Hands trailers that arrive after a body to whoever keeps them; nothing in the app keeps them. */
public final class Broadcaster {
    private Broadcaster() {}

    /**
     * Does nothing; trailers handed here are dropped.
     */
    public static void deliver(Proofs proofs, Session session, Buffer trailers) {}
}
