/*
 * Builds a back-callback registry for the given dispatcher and registers this handle in it;
 * setActive ignores its argument.
 */
package unnamed;

import java.util.LinkedHashSet;

public final class SubscriptionHandle extends Subscription {
    public final BackCallbackRegistry subscription;

    public SubscriptionHandle(final BackDispatcher backDispatcher) {
        BackCallbackRegistry backCallbackRegistry = new BackCallbackRegistry(new ActivityCallbacks(backDispatcher, (byte) 3));
        // The stack attach at position -1 runs only when the handle was newly added to the
        // callback set.
        if (((LinkedHashSet) backCallbackRegistry.callbacks).add(this)) {
            ((BackStack) backCallbackRegistry.stack).attach(backCallbackRegistry, this, -1);
        }
        this.subscription = backCallbackRegistry;
    }

    @Override
    public final void setActive(boolean z) {
    }
}
