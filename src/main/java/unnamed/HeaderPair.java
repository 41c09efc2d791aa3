package unnamed;

/** A header name and its value. */
public final class HeaderPair extends Response {
    public HeaderPair(String name, String value) {
        // Passed to Response's two-value constructor as name, then value.
        super(name, value);
    }
}
