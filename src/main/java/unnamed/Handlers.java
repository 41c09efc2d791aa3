package unnamed;

/** Where a relay client hands peer requests: the pairing state that answers them. */
public final class Handlers {
    /**
     * Typed Object, so users must cast it to the pairing state.
     */
    public final Object session;

    public Handlers(Object session) {
        this.session = session;
    }
}
