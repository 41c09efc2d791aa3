package unnamed;

/** Two values handed back together (for example a status code and a body). */
public class Response {
    /**
     * Untyped; callers cast, as RelayClient does with identity.second.
     */
    public final Object first;
    public final Object second;

    public Response(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
