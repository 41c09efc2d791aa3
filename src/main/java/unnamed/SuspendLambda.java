package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/**
 * Base of the app's Java jobs that run to the end without suspending: {@code create} makes a copy
 * bound to a completion, {@code invokeSuspend} runs the body.
 */
public abstract class SuspendLambda implements Continuation<Object> {
    public final int arity;
    public final Continuation completion;

    protected SuspendLambda(int arity, Continuation completion) {
        this.arity = arity;
        this.completion = completion;
    }

    public abstract Continuation create(Continuation completion, Object value);

    public abstract Object invokeSuspend(Object result);

    @Override
    public CoroutineContext getContext() {
        // Without a completion the context is empty, so it holds no job or dispatcher.
        return completion != null ? completion.getContext() : EmptyCoroutineContext.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void resumeWith(Object result) {
        // Without a completion the result is dropped. This only passes the result on and never
        // runs the body again.
        if (completion != null) {
            completion.resumeWith(result);
        }
    }
}
