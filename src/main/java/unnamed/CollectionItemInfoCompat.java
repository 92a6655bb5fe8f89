/*
 * Wraps a platform accessibility CollectionItemInfo in an untyped field. obtain takes the selected
 * flag first but passes it last to the platform factory, with the heading flag always false.
 */
package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

public final class CollectionItemInfoCompat
{
    public final Object info;
    
    public CollectionItemInfoCompat(final AccessibilityNodeInfo.CollectionItemInfo collectionItemInfo) {
        this.info = collectionItemInfo;
    }
    
    public static CollectionItemInfoCompat obtain(final boolean selected, final int rowIndex, final int rowSpan, final int columnIndex, final int columnSpan) {
        return new CollectionItemInfoCompat(AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, false, selected));
    }
}
