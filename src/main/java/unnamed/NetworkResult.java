package unnamed;

/** The outcome of fetching a page request from a group member: an UpstreamResponse or a NetworkError. */
public abstract class NetworkResult {
}
