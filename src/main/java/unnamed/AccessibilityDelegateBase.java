package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

/**
 * Accessibility delegate whose defaults leave everything to the platform's own behaviour for the
 * view, through originalDelegate.
 */
public abstract class AccessibilityDelegateBase {
    /**
     * Each instance owns its own platform delegate, so an override can still fall back to the
     * default for the same view.
     */
    public final View.AccessibilityDelegate originalDelegate = new View.AccessibilityDelegate();

    public void onInitializeAccessibilityEvent(View view, AccessibilityEvent event) {
        this.originalDelegate.onInitializeAccessibilityEvent(view, event);
    }

    public void onInitializeAccessibilityNodeInfo(View view, NodeInfoWrapper nodeInfo) {
        // The platform delegate takes the wrapped AccessibilityNodeInfo, not the wrapper.
        this.originalDelegate.onInitializeAccessibilityNodeInfo(view, nodeInfo.info);
    }

    // True when the action was handled
    public boolean performAccessibilityAction(View view, int action, Bundle arguments) {
        return this.originalDelegate.performAccessibilityAction(view, action, arguments);
    }
}
