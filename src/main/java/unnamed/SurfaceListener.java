package unnamed;

public final class SurfaceListener implements FrameListener {
    public final RendererHolder holder;
    public final Runnable callback;

    public SurfaceListener(RendererHolder rendererHolder, Runnable runnable) {
        this.holder = rendererHolder;
        this.callback = runnable;
    }

    @Override
    public final void onFrameStart() {
    }

    @Override
    public final void onFrameEnd() {
        // The callback runs before renderer.g is given this listener. With no renderer, only the
        // callback runs.
        this.callback.run();
        io.flutter.embedding.engine.renderer.e renderer = this.holder.flutterRenderer;
        if (renderer != null) {
            renderer.g(this);
        }
    }
}
