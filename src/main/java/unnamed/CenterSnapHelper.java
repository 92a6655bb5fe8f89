/*
 * Snaps a RecyclerView so that the child nearest the middle of its visible area ends up centered.
 * snapToCenterView picks that child with findCenterView. It measures along the vertical axis when
 * the layout manager scrolls vertically, otherwise along the horizontal one. It then asks
 * calculateDistanceToCenter for the per-axis offsets and smooth-scrolls by them. Orientation
 * helpers are created lazily, cached in fields and reused until a different layout manager is
 * passed in. recyclerView must be assigned before snapToCenterView can do anything.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class CenterSnapHelper extends FlingListener
{
    /**
     * Built in the constructor with a reference back to this helper.
     */
    public final SnapScrollListener rootHelper;
    public RecyclerView recyclerView;
    public OrientationHelperImpl horizontalHelper;
    public OrientationHelperImpl verticalHelper;
    
    public CenterSnapHelper() {
        this.rootHelper = new SnapScrollListener(this);
    }
    
    // Offset of the child's center from the center of the visible area
    public static int distanceToCenter(final View view, final OrientationHelperBase helper) {
        // Positive when the child's center lies past the middle, so scrolling by it brings the
        // child to the middle. For example, total space 1000 and start padding 20 give a middle of
        // 520, and a child starting at 600 with measurement 200 has its center at 700, giving 180.
        return childCenter(view, helper) - (helper.getTotalSpace() / 2 + helper.getStartAfterPadding());
    }
    
    private static int childCenter(final View view, final OrientationHelperBase helper) {
        return helper.getDecoratedMeasurement(view) / 2 + helper.getDecoratedStart(view);
    }
    
    /**
     * Returns null when there are no children; on equal distances the strict comparison keeps the
     * earlier child.
     */
    public static View findCenterView(final LayoutManagerBase layoutManager, final OrientationHelperBase helper) {
        final int childCount = layoutManager.getChildCount();
        View closestChild = null;
        if (childCount == 0) {
            return null;
        }
        final int center = helper.getTotalSpace() / 2 + helper.getStartAfterPadding();
        int closestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            final int start = helper.getDecoratedStart(child);
            final int distance = Math.abs(helper.getDecoratedMeasurement(child) / 2 + start - center);
            if (distance < closestDistance) {
                closestChild = child;
                closestDistance = distance;
            }
        }
        return closestChild;
    }
    
    /**
     * Returns {dx, dy}; an axis the layout manager cannot scroll gets 0, so a one-axis list never
     * scrolls sideways.
     */
    public final int[] calculateDistanceToCenter(final LayoutManagerBase layoutManager, final View view) {
        int distanceToCenter;
        final int[] array = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            distanceToCenter = distanceToCenter(view, this.getHorizontalHelper(layoutManager));
        }
        else {
            distanceToCenter = 0;
        }
        array[0] = distanceToCenter;
        if (layoutManager.canScrollVertically()) {
            distanceToCenter = distanceToCenter(view, this.getVerticalHelper(layoutManager));
        }
        else {
            distanceToCenter = 0;
        }
        array[1] = distanceToCenter;
        return array;
    }
    
    public final OrientationHelperBase getHorizontalHelper(final LayoutManagerBase layoutManager) {
        final OrientationHelperImpl horizontalHelper = this.horizontalHelper;
        // Recreated when the cached helper belongs to another layout manager, so measurements are
        // not taken through a stale one.
        if (horizontalHelper == null || horizontalHelper.layoutManager != layoutManager) {
            this.horizontalHelper = new OrientationHelperImpl(layoutManager, 0);
        }
        return this.horizontalHelper;
    }
    
    public final OrientationHelperBase getVerticalHelper(final LayoutManagerBase layoutManager) {
        final OrientationHelperImpl verticalHelper = this.verticalHelper;
        if (verticalHelper == null || verticalHelper.layoutManager != layoutManager) {
            this.verticalHelper = new OrientationHelperImpl(layoutManager, 1);
        }
        return this.verticalHelper;
    }
    
    public final void snapToCenterView() {
        final RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            return;
        }
        final LayoutManagerBase layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        View view;
        if (layoutManager.canScrollVertically()) {
            view = findCenterView(layoutManager, this.getVerticalHelper(layoutManager));
        }
        else if (layoutManager.canScrollHorizontally()) {
            view = findCenterView(layoutManager, this.getHorizontalHelper(layoutManager));
        }
        else {
            view = null;
        }
        if (view == null) {
            return;
        }
        final int[] calculateDistanceToCenter = this.calculateDistanceToCenter(layoutManager, view);
        // Skips the scroll when the child is already exactly centered.
        if (calculateDistanceToCenter[0] != 0 || calculateDistanceToCenter[1] != 0) {
            this.recyclerView.smoothScrollBy(calculateDistanceToCenter[0], calculateDistanceToCenter[1], false);
        }
    }
}
