// Stand-in for androidx.recyclerview.widget.RecyclerView: only the members this project calls.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.ViewGroup;

import unnamed.LayoutManagerBase;

public class RecyclerView extends ViewGroup {
    private LayoutManagerBase layoutManager;

    public RecyclerView(Context context) {
        super(context);
    }

    public LayoutManagerBase getLayoutManager() {
        return this.layoutManager;
    }

    public void setLayoutManager(LayoutManagerBase layoutManager) {
        this.layoutManager = layoutManager;
        // Null throws here; the real view accepts null.
        layoutManager.recyclerView = this;
    }

    // Smooth scroll by (dx, dy); this stand-in scrolls at once
    public void smoothScrollBy(int dx, int dy, boolean withNestedScrolling) {
        scrollBy(dx, dy);
    }

    // The children keep the positions they were given; this stand-in does no layout of its own
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
