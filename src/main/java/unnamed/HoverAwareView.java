package unnamed;

import android.content.Context;
import android.view.MotionEvent;

import io.flutter.view.AccessibilityBridge;

public final class HoverAwareView extends BaseHoverView {
    public HoverBridgeHolder hoverBridgeHolder;

    @Override // android.view.View
    public final boolean onHoverEvent(MotionEvent motionEvent) {
        HoverBridgeHolder hoverBridgeHolder = this.hoverBridgeHolder;
        if (hoverBridgeHolder != null) {
            AccessibilityBridge bridge = hoverBridgeHolder.bridge;
            // Events that the bridge consumes end here. Otherwise, or with no holder or bridge,
            // View's default handling runs.
            if (bridge == null ? false : bridge.onAccessibilityHoverEvent(motionEvent, true)) {
                return true;
            }
        }
        return super.onHoverEvent(motionEvent);
    }

    public HoverAwareView(Context context, int i, int i2, int i3) {
        super(context, i, i2, i3);
    }
}
