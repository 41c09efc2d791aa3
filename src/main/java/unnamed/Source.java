package unnamed;

/** Something bytes are read from, into a sink. */
public interface Source {
    Timeout timeout();

    long read(long byteCount, Sink sink);
}
