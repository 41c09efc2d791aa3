package unnamed;

/** One served root of the asset loader; store is the path handler that opens the asset. */
public final class AssetRoot {
    public final PeerStore store;

    /**
     * The handler is kept under the name store.
     */
    public AssetRoot(PeerStore handler) {
        this.store = handler;
    }
}
