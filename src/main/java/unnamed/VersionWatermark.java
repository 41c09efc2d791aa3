package unnamed;

public final class VersionWatermark {
    public LifecycleState minVersion;
    public Walker child;

    public final void visit(Context context, Node node) {
        LifecycleState target = node.state();
        LifecycleState lifecycleState = this.minVersion;
        lifecycleState.getClass();
        // The lower of the node's state and the current minimum is kept while the child visits;
        // afterwards the field is reset to the node's own state.
        if (target.compareTo(lifecycleState) < 0) {
            lifecycleState = target;
        }
        this.minVersion = lifecycleState;
        child.visit(context, node);
        this.minVersion = target;
    }
}
