package unnamed;

/** Position of a suspended exchange, kept in its DecodeFrame across a suspension. */
public final class Cursor {
    /**
     * Kept in the frame so the exchange resumes at this position.
     */
    public int position;
}
