/*
 * While the observer's callback runs, the recorded state is lowered to the event's target if that
 * target is lower. After the callback returns, the recorded state is set to the target.
 */
package unnamed;

public final class ObserverWithState {
    public LifecycleState state;
    public LifecycleEventObserver child;

    public final void dispatchEvent(LifecycleOwner context, LifecycleEvent node) {
        LifecycleState target = node.state();
        LifecycleState lifecycleState = this.state;
        lifecycleState.getClass();
        if (target.compareTo(lifecycleState) < 0) {
            lifecycleState = target;
        }
        this.state = lifecycleState;
        child.onStateChanged(context, node);
        this.state = target;
    }
}
