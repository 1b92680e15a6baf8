package io.flutter.view;

import android.view.MotionEvent;

/**
 * Stand-in for the Flutter engine's accessibility bridge, which HoverAwareView offers hover events
 * to. The Flutter engine is a host that is not available here, so it consumes none.
 */
public class AccessibilityBridge {
    public boolean onAccessibilityHoverEvent(MotionEvent motionEvent, boolean ignorePlatformViews) {
        return false;
    }
}
