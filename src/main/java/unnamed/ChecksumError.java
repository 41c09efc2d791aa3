package unnamed;

/** The join code's words are all known but its checksum does not match; one shared instance. */
public final class ChecksumError extends CodeProblem {
    public static final ChecksumError instance = new ChecksumError();

    /**
     * Private: use instance, which carries no state.
     */
    private ChecksumError() {
    }
}
