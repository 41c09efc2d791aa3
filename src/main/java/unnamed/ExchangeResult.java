package unnamed;

/** The outcome of a connect step: a follow-up exchange, a failure, or neither (success). */
public final class ExchangeResult {
    public final Exchange next;
    public final Throwable failure;

    /**
     * Both null means the step succeeded with nothing further to do.
     */
    public ExchangeResult(Exchange next, Throwable failure) {
        this.next = next;
        this.failure = failure;
    }
}
