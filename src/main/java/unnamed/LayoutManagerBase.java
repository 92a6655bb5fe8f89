package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the layout managers of a RecyclerView. Its children are the RecyclerView's; a subclass
 * says along which axes it scrolls.
 */
public abstract class LayoutManagerBase {
    // Set by RecyclerView.setLayoutManager; null while not attached
    public RecyclerView recyclerView;

    public abstract boolean canScrollHorizontally();

    public abstract boolean canScrollVertically();

    // While not attached there are no children: 0 and null
    public final int getChildCount() {
        return this.recyclerView == null ? 0 : this.recyclerView.getChildCount();
    }

    public final View getChildAt(int index) {
        // An out-of-range index gives null too, as ViewGroup.getChildAt returns, so callers check
        // for null.
        return this.recyclerView == null ? null : this.recyclerView.getChildAt(index);
    }
}
