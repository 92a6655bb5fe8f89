// Stand-in for androidx.core.widget.NestedScrollView: only the members this project calls.
package androidx.core.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class NestedScrollView extends FrameLayout {
    public NestedScrollView(Context context) {
        super(context);
    }

    // How far the first child reaches below the padded viewport; 0 without a child
    public int getScrollRange() {
        if (getChildCount() == 0) {
            return 0;
        }
        View child = getChildAt(0);
        return Math.max(0, child.getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    // Smooth scroll by (dx, dy); this stand-in moves at once, keeping scrollY within 0..getScrollRange()
    public void smoothScrollBy(int dx, int dy, boolean withNestedScrolling) {
        // Applies dx; the real view scrolls vertically only.
        scrollTo(getScrollX() + dx, Math.max(0, Math.min(getScrollY() + dy, getScrollRange())));
    }
}
