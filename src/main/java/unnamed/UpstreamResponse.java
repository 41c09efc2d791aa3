package unnamed;

/** The member answered; cacheKey is the member key that keys the cache files for its pages. */
public final class UpstreamResponse extends NetworkResult {
    public final ResponseData response;
    /**
     * Kept as passed, not copied, so the caller's array and this one are shared.
     */
    public final byte[] cacheKey;

    public UpstreamResponse(ResponseData response, byte[] cacheKey) {
        this.response = response;
        this.cacheKey = cacheKey;
    }
}
