/*
 * Reads sizes along one axis from the layout manager's attached RecyclerView and from its child
 * views. The orientation field picks the axis on every call, so one instance always keeps to the
 * same axis.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * OrientationHelperBase over the RecyclerView of a layout manager: orientation 0 measures along
 * x (widths, left and right padding), 1 along y (heights, top and bottom padding).
 */
public final class OrientationHelperImpl extends OrientationHelperBase {
    public final LayoutManagerBase layoutManager;
    public final int orientation;

    public OrientationHelperImpl(LayoutManagerBase layoutManager, int orientation) {
        this.layoutManager = layoutManager;
        this.orientation = orientation;
    }

    @Override
    public final int getTotalSpace() {
        // The layout manager must be attached, since recyclerView is null until then. A width of
        // 1080 with padding of 16 on the left and 24 on the right gives 1040.
        RecyclerView view = this.layoutManager.recyclerView;
        if (this.orientation == 0) {
            return view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        }
        return view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
    }

    @Override
    public final int getStartAfterPadding() {
        RecyclerView view = this.layoutManager.recyclerView;
        return this.orientation == 0 ? view.getPaddingLeft() : view.getPaddingTop();
    }

    @Override
    public final int getDecoratedStart(View view) {
        // Returns the child's left or top edge within its parent, as View reports it.
        return this.orientation == 0 ? view.getLeft() : view.getTop();
    }

    @Override
    public final int getDecoratedMeasurement(View view) {
        return this.orientation == 0 ? view.getWidth() : view.getHeight();
    }
}
