/*
 * Adds NodeAction values to the wrapped node by passing each one's platform action to
 * AccessibilityNodeInfo.addAction.
 */
package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Wraps an AccessibilityNodeInfo, kept in info.
 */
public final class NodeInfoWrapper {
    public final AccessibilityNodeInfo info;

    public NodeInfoWrapper(AccessibilityNodeInfo info) {
        this.info = info;
    }

    public final void addAction(NodeAction action) {
        this.info.addAction(action.action);
    }
}
