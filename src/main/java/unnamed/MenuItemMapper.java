package unnamed;

import android.view.MenuItem;

/**
 * Maps a platform menu item to the item that listeners are given in its place.
 */
public interface MenuItemMapper {
    /**
     * Listeners receive the returned item instead of the platform one.
     */
    MenuItem wrapMenuItem(MenuItem menuItem);
}
