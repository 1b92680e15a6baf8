package io.flutter.embedding.engine.renderer;

/**
 * Stand-in for the Flutter engine's renderer, which SurfaceListener hands itself to. The Flutter
 * engine is a host that is not available here, so this does nothing.
 */
public class FlutterRenderer {
    public void removeIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
    }
}
