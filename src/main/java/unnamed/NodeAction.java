/*
 * Pairs a platform AccessibilityAction with this type so that NodeInfoWrapper.addAction can unwrap
 * it. Four shared constants cover scrolling forward, backward, up and down.
 */
package unnamed;

import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

/**
 * An accessibility action that a node can offer, wrapping the platform's.
 */
public final class NodeAction {
    /**
     * Each constant is created once, when the class loads, and is shared by every caller.
     */
    public static final NodeAction ACTION_SCROLL_FORWARD = new NodeAction(AccessibilityAction.ACTION_SCROLL_FORWARD);
    public static final NodeAction ACTION_SCROLL_BACKWARD = new NodeAction(AccessibilityAction.ACTION_SCROLL_BACKWARD);
    public static final NodeAction ACTION_SCROLL_UP = new NodeAction(AccessibilityAction.ACTION_SCROLL_UP);
    public static final NodeAction ACTION_SCROLL_DOWN = new NodeAction(AccessibilityAction.ACTION_SCROLL_DOWN);

    public final AccessibilityAction action;

    public NodeAction(AccessibilityAction action) {
        this.action = action;
    }
}
