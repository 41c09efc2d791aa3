package unnamed;

/** A deadline and a timeout for blocking reads; NONE has neither. */
public class Timeout {
    public static final Timeout NONE = new Timeout();

    public long deadlineNanoTime;
    public long timeoutNanos;

    public void clearDeadline() {
        // Zero stands for no deadline; a new Timeout starts at zero too.
        deadlineNanoTime = 0L;
    }

    public void clearTimeout() {
        timeoutNanos = 0L;
    }
}
