package unnamed;

/** A message from a page: text, or an array buffer. */
public final class MessagePayload {
    /**
     * Tells which field is set; the other one is always null.
     */
    public final boolean isBuffer;
    public final String text;
    public final byte[] buffer;

    public MessagePayload(String text) {
        this.isBuffer = false;
        this.text = text;
        this.buffer = null;
    }

    public MessagePayload(byte[] buffer) {
        this.isBuffer = true;
        this.text = null;
        this.buffer = buffer;
    }
}
