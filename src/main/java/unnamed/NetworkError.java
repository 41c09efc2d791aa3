package unnamed;

/** The relay request failed; error says why. */
public final class NetworkError extends NetworkResult {
    /**
     * Why the request failed; no status or body comes with it.
     */
    public final String error;

    public NetworkError(String error) {
        this.error = error;
    }
}
