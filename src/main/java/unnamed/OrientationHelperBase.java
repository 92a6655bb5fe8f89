package unnamed;

import android.view.View;

/**
 * Measures a layout along one axis: the space left inside the padding, and where each child
 * starts and how long it is on that axis.
 */
public abstract class OrientationHelperBase {
    /**
     * The space along the axis, less the padding on both of its sides.
     */
    public abstract int getTotalSpace();

    public abstract int getStartAfterPadding();

    public abstract int getDecoratedStart(View view);

    public abstract int getDecoratedMeasurement(View view);
}
