package unnamed;

public final class DispatchRunnable implements Runnable {
    public final MethodResult result;
    public final boolean value;

    public DispatchRunnable(MethodResult result, boolean value) {
        this.result = result;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Completes result with the stored flag, boxed to Boolean.
        this.result.success(this.value);
    }
}
