package unnamed;

/** The client side of a connection, with the proofs store that receives trailers. */
public class Handler {
    /**
     * Receives the trailers read on this connection's client side.
     */
    public Proofs proofs;
}
