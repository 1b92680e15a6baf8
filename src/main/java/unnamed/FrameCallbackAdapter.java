package unnamed;

import android.view.Choreographer;

import kotlinx.coroutines.CancellableContinuation;

public final class FrameCallbackAdapter implements Choreographer.FrameCallback {
    public final int kind;
    public final Object target;

    public FrameCallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        // kind decides how target is cast: 0 resumes it with the frame time; any other value
        // requires a Runnable.
        switch (this.kind) {
            case 0:
                ((CancellableContinuation) this.target).resumeWith(frameTimeNanos);
                break;
            default:
                ((Runnable) this.target).run();
                break;
        }
    }
}
