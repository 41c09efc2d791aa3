package unnamed;

/** Thrown when a join-code problem is of no known kind. */
public final class ChecksumException extends RuntimeException {
    public ChecksumException() {
        super("unknown join code problem");
    }
}
