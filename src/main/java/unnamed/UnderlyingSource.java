package unnamed;

/** A source read through another one, {@code upstream}. */
public abstract class UnderlyingSource implements Source {
    /**
     * Not final: the source read through can be replaced after construction.
     */
    public Source upstream;
}
