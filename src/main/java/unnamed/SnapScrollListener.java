package unnamed;

/**
 * The scroll listener of a CenterSnapHelper: it holds the helper that snaps once scrolling ends.
 */
public final class SnapScrollListener {
    /**
     * The helper this listener was built for, set once.
     */
    public final CenterSnapHelper helper;

    public SnapScrollListener(CenterSnapHelper helper) {
        this.helper = helper;
    }
}
