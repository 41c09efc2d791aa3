/*
 * Reads through a connection's underlying source and exposes its own deadline wrapper over that
 * source's timeout. If a read throws an IOException, it marks the connection's link as failed and
 * calls flushAndClose, then rethrows the exception. flushAndClose moves the connection state from
 * 5 to 6, detaches the wrapped timeout and passes any buffered bytes to the handler's proofs.
 */
package unnamed;

import java.io.IOException;

public abstract class ForwardingSource implements Source {
    public final Connection pipe;
    public boolean finished;
    public final Deadline deadline;
    public final Session session;

    public ForwardingSource(Connection connection, Session session) {
        session.getClass();
        this.pipe = connection;
        this.session = session;
        Timeout base = ((UnderlyingSource) connection.stream.source).upstream.timeout();
        base.getClass();
        // The wrapper starts out pointing at the upstream timeout, so timeout() follows it until
        // flushAndClose swaps in Timeout.NONE.
        Deadline wrapper = new Deadline();
        wrapper.timeout = base;
        this.deadline = wrapper;
    }

    public final void flushAndClose(Buffer buffer) {
        buffer.getClass();
        Connection pipe = this.pipe;
        byte state = pipe.state;
        // A repeat call after the state reaches 6 returns at once, and any state other than 5 or 6
        // throws.
        if (state == 6) {
            return;
        }
        if (state != 5) {
            throw new IllegalStateException("state: " + ((int) pipe.state));
        }
        Deadline current = this.deadline;
        Timeout timeout = current.timeout;
        // The delegate is swapped out before its deadline and timeout are cleared, so the wrapper
        // stops forwarding to it first.
        current.timeout = Timeout.NONE;
        timeout.clearDeadline();
        timeout.clearTimeout();
        pipe.state = (byte) 6;
        if (buffer.size() > 0) {
            Handler handler = pipe.handler;
            if (handler != null) {
                Proofs proofs = handler.proofs;
                if (proofs != null) {
                    Broadcaster.deliver(proofs, this.session, buffer);
                }
            }
        }
    }

    @Override
    public final Timeout timeout() {
        return this.deadline;
    }

    @Override
    public long read(long byteCount, Sink sink) {
        Connection connection = this.pipe;
        try {
            return ((UnderlyingSource) connection.stream.source).read(byteCount, sink);
        } catch (Throwable e) {
            if (e instanceof IOException) {
                connection.link.markFailed();
                flushAndClose(Connection.READ_FAILED);
            }
            // the original exception is rethrown unchanged
            throw rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
