package unnamed;

/** The failed outcome of a step whose success value is stored as a plain Object. */
public final class Failure {
    /**
     * Kept as its own type so it is told apart from an Object success value.
     */
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        return "Failure(" + exception + ")";
    }
}
