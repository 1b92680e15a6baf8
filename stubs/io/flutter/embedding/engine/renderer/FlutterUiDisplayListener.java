package io.flutter.embedding.engine.renderer;

/** Stand-in for the Flutter engine's listener of its first and last displayed frames. */
public interface FlutterUiDisplayListener {
    void onFlutterUiDisplayed();

    void onFlutterUiNoLongerDisplayed();
}
