package unnamed;

/** A connection's reading side: its state, stream, link and the handler told about trailers. */
public class Connection {
    /** Handed on when a body ends early. */
    public static final Buffer READ_FAILED = new Buffer();

    public byte state;
    public Handler handler;
    public Stream stream;
    public Link link;

    public static class Stream {
        public Source source;
    }

    public static class Link {
        public boolean failed;

        /**
         * Once set, the flag stays set.
         */
        public void markFailed() {
            failed = true;
        }
    }
}
