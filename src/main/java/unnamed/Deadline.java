package unnamed;

/** A timeout that stands in front of another one, which can be swapped out. */
public class Deadline extends Timeout {
    /**
     * The wrapped timeout; assigning another one swaps what this stands before.
     */
    public Timeout timeout;
}
