package unnamed;

import android.view.Choreographer;

import kotlinx.coroutines.CancellableContinuation;

public final class FrameCallbackAdapter implements Choreographer.FrameCallback {
    public final int kind;
    public final Object target;

    public FrameCallbackAdapter(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void doFrame(long j) {
        // kind decides how target is cast: 0 resumes it with the frame time; any other value
        // requires a Runnable.
        switch (this.kind) {
            case 0:
                ((CancellableContinuation) this.target).resumeWith(j);
                break;
            default:
                ((Runnable) this.target).run();
                break;
        }
    }
}
