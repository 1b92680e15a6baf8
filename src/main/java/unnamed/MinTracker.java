package unnamed;

public final class MinTracker {
    public LifecycleState minimum;
    public EventDispatcher delegate;

    public final void accumulate(LifecycleOwner owner, LifecycleEvent event) {
        LifecycleState targetState = event.targetState();
        LifecycleState current = this.minimum;
        // minimum must be non-null; getClass() throws on null before the comparison.
        current.getClass();
        if (targetState.compareTo(current) < 0) {
            current = targetState;
        }
        // While delegate dispatches, minimum holds the lower of the old minimum and the target.
        // Afterwards it becomes the target itself.
        this.minimum = current;
        delegate.dispatch(owner, event);
        this.minimum = targetState;
    }
}
