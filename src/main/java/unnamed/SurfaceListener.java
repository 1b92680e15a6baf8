package unnamed;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;

public final class SurfaceListener implements FlutterUiDisplayListener {
    public final RendererHolder holder;
    public final Runnable callback;

    public SurfaceListener(RendererHolder rendererHolder, Runnable runnable) {
        this.holder = rendererHolder;
        this.callback = runnable;
    }

    @Override
    public final void onFlutterUiNoLongerDisplayed() {
    }

    @Override
    public final void onFlutterUiDisplayed() {
        // The callback runs before this listener is removed from the renderer. With no renderer,
        // only the callback runs.
        this.callback.run();
        FlutterRenderer renderer = this.holder.flutterRenderer;
        if (renderer != null) {
            renderer.removeIsDisplayingFlutterUiListener(this);
        }
    }
}
