/*
 * Accessibility delegate whose behavior is chosen by kind. Kind 3 makes a NestedScrollView report
 * itself as a ScrollView and expose scroll actions only in directions it can still move. It
 * performs those actions by paging one visible height at a time. Kinds 0 and 2 strip collection
 * info from the node, and kind 1 marks it not scrollable. All kinds other than 3 leave events and
 * actions to the base delegate. Any kind outside 0 to 2 takes the scroll-view branch when building
 * node info, and that branch casts the view to NestedScrollView.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

public final class NestedScrollAccessibilityDelegate extends AccessibilityDelegateBase
{
    /**
     * Fixed at construction; selects the branch taken in every callback.
     */
    public final int kind;
    
    public NestedScrollAccessibilityDelegate(final int kind) {
        super();
        this.kind = kind;
    }
    
    @Override
    public void onInitializeAccessibilityEvent(final View view, final AccessibilityEvent accessibilityEvent) {
        switch (this.kind) {
            case 3: {
                super.onInitializeAccessibilityEvent(view, accessibilityEvent);
                final NestedScrollView nestedScrollView = (NestedScrollView)view;
                accessibilityEvent.setClassName(ScrollView.class.getName());
                // Scrollable only when there is content beyond the viewport; the max vertical
                // scroll is the full scroll range.
                accessibilityEvent.setScrollable(nestedScrollView.getScrollRange() > 0);
                accessibilityEvent.setScrollX(nestedScrollView.getScrollX());
                accessibilityEvent.setScrollY(nestedScrollView.getScrollY());
                accessibilityEvent.setMaxScrollX(nestedScrollView.getScrollX());
                accessibilityEvent.setMaxScrollY(nestedScrollView.getScrollRange());
                return;
            }
            default: {
                super.onInitializeAccessibilityEvent(view, accessibilityEvent);
            }
        }
    }
    
    @Override
    public final void onInitializeAccessibilityNodeInfo(final View view, final NodeInfoWrapper nodeInfo) {
        switch (this.kind) {
            default: {
                // Lets the wrapped platform delegate fill the node first, so the changes below
                // override its values.
                this.originalDelegate.onInitializeAccessibilityNodeInfo(view, nodeInfo.info);
                final NestedScrollView nestedScrollView = (NestedScrollView)view;
                nodeInfo.info
                    .setClassName(ScrollView.class.getName());
                // A disabled view, or one with nothing to scroll, gets no scroll actions. At the
                // top only forward and down are added, and at the bottom only backward and up.
                if (nestedScrollView.isEnabled()) {
                    final int scrollRange = nestedScrollView.getScrollRange();
                    if (scrollRange > 0) {
                        nodeInfo.info
                            .setScrollable(true);
                        if (nestedScrollView.getScrollY() > 0) {
                            nodeInfo.addAction(NodeAction.ACTION_SCROLL_BACKWARD);
                            nodeInfo.addAction(NodeAction.ACTION_SCROLL_UP);
                        }
                        if (nestedScrollView.getScrollY() < scrollRange) {
                            nodeInfo.addAction(NodeAction.ACTION_SCROLL_FORWARD);
                            nodeInfo.addAction(NodeAction.ACTION_SCROLL_DOWN);
                        }
                    }
                }
                return;
            }
            case 2: {
                this.originalDelegate.onInitializeAccessibilityNodeInfo(view, nodeInfo.info);
                nodeInfo.info
                    .setCollectionInfo(null);
                return;
            }
            case 1: {
                this.originalDelegate.onInitializeAccessibilityNodeInfo(view, nodeInfo.info);
                nodeInfo.info
                    .setScrollable(false);
                return;
            }
            case 0: {
                this.originalDelegate.onInitializeAccessibilityNodeInfo(view, nodeInfo.info);
                nodeInfo.info
                    .setCollectionInfo(null);
                return;
            }
        }
    }
    
    @Override
    public boolean performAccessibilityAction(final View view, final int action, final Bundle bundle) {
        switch (this.kind) {
            case 3: {
                // Anything the base delegate already handled takes precedence over the paging
                // below.
                final boolean handled = super.performAccessibilityAction(view, action, bundle);
                if (handled) {
                    return handled;
                }
                final NestedScrollView nestedScrollView = (NestedScrollView)view;
                if (!nestedScrollView.isEnabled()) {
                    return false;
                }
                // Pages by the on-screen height when the view has no transform and is at least
                // partly visible, so a clipped view pages by what is actually shown.
                int height = nestedScrollView.getHeight();
                final Rect rect = new Rect();
                if (nestedScrollView.getMatrix().isIdentity() && nestedScrollView.getGlobalVisibleRect(rect)) {
                    height = rect.height();
                }
                // Scroll forward/down pages down; scroll backward/up pages up; anything else is
                // unhandled.
                if (action != AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
                    // Backward and scroll-up share the upward branch; scroll-down falls through to
                    // the downward code after this if.
                    if (action != AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && action != android.R.id.accessibilityActionScrollUp) {
                        if (action != android.R.id.accessibilityActionScrollDown) {
                            return false;
                        }
                    }
                    else {
                        final int pageSize = height - nestedScrollView.getPaddingBottom() - nestedScrollView.getPaddingTop();
                        // Clamped at 0. For example, height 800 with top padding 20 and bottom
                        // padding 30 gives a page of 750, so from scrollY 400 the target is 0 and
                        // the view scrolls by -400.
                        final int max = Math.max(nestedScrollView.getScrollY() - pageSize, 0);
                        if (max != nestedScrollView.getScrollY()) {
                            // The x delta of minus scrollX also returns any horizontal offset to
                            // 0.
                            nestedScrollView.smoothScrollBy(0 - nestedScrollView.getScrollX(), max - nestedScrollView.getScrollY(), true);
                            return true;
                        }
                        // Already at the top, so the action is reported as not handled.
                        return false;
                    }
                }
                final int pageSize = height - nestedScrollView.getPaddingBottom() - nestedScrollView.getPaddingTop();
                // Clamped at the scroll range; with the same 750 page, scrollY 1000 and range 1500
                // give a target of 1500, which is a scroll of 500.
                final int min = Math.min(nestedScrollView.getScrollY() + pageSize, nestedScrollView.getScrollRange());
                if (min != nestedScrollView.getScrollY()) {
                    nestedScrollView.smoothScrollBy(0 - nestedScrollView.getScrollX(), min - nestedScrollView.getScrollY(), true);
                    return true;
                }
                return false;
            }
            default: {
                return super.performAccessibilityAction(view, action, bundle);
            }
        }
    }
}
