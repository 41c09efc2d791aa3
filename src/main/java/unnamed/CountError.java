package unnamed;

/** The join code does not have exactly twelve words. */
public final class CountError extends CodeProblem {
    /**
     * The number of words found; anything but twelve leads here.
     */
    public final int count;

    public CountError(int count) {
        this.count = count;
    }
}
