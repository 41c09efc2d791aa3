package unnamed;

/** The HTTP response that upgraded the relay connection. */
public final class RelayResponse {
    /**
     * The same object that the listener's onOpen received.
     */
    public final okhttp3.Response response;

    public RelayResponse(okhttp3.Response response) {
        this.response = response;
    }
}
