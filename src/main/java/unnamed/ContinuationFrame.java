package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * The saved state of a suspended call: resume() re-enters the call with the result it waited for,
 * and whatever the call returns (unless it suspends again) completes the caller.
 */
public abstract class ContinuationFrame implements Continuation<Object> {
    public final Continuation<Object> completion;

    protected ContinuationFrame(Continuation<Object> completion) {
        this.completion = completion;
    }

    public abstract Object resume(Object result) throws Exception;

    @Override
    public CoroutineContext getContext() {
        // The frame runs in its caller's context.
        return completion.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        Object outcome;
        try {
            outcome = resume(result);
            // Suspended again: a later resume completes the caller, so it must not be completed
            // now.
            if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return;
            }
        } catch (Throwable thrown) {
            // A throw reaches the caller as a failure result, not as an exception on the resuming
            // thread.
            outcome = ResultKt.createFailure(thrown);
        }
        completion.resumeWith(outcome);
    }
}
