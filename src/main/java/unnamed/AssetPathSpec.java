package unnamed;

/** A path handler registered for the launcher's asset root. */
public final class AssetPathSpec {
    /**
     * The handler is held as given.
     */
    public final PeerStore handler;

    public AssetPathSpec(PeerStore handler) {
        this.handler = handler;
    }
}
