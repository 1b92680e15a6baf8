package io.flutter.embedding.engine.renderer;

import unnamed.FrameListener;

/**
 * Stand-in for the Flutter engine's renderer, which SurfaceListener hands itself to. The Flutter
 * engine is a host that is not available here, so this does nothing.
 */
public class e {
    public void g(FrameListener listener) {
    }
}
