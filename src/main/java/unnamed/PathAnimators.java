/*
 * Builds an ObjectAnimator that moves a property along a Path; with the null converter, the
 * property has to take PointF values.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.graphics.Path;
import android.util.Property;

public abstract class PathAnimators
{
    public static <T, V> ObjectAnimator createPathAnimator(final T t, final Property<T, V> property, final Path path) {
        return ObjectAnimator.ofObject(t, property, null, path);
    }
}
