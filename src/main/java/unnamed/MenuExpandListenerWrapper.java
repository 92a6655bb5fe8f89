/*
 * Adapts an action-expand listener so that it receives items passed through
 * itemMapper.wrapMenuItem instead of the raw MenuItem. Each expand and collapse call is forwarded
 * once. The wrapped listener's boolean result is returned unchanged, so it still decides whether
 * the expand or collapse goes ahead.
 */
package unnamed;

import android.view.MenuItem;

public final class MenuExpandListenerWrapper implements MenuItem.OnActionExpandListener
{
    public final MenuItem.OnActionExpandListener listener;
    public final MenuItemMapper itemMapper;
    
    public MenuExpandListenerWrapper(final MenuItemMapper itemMapper, final MenuItem.OnActionExpandListener listener) {
        this.itemMapper = itemMapper;
        this.listener = listener;
    }
    
    @Override
    public final boolean onMenuItemActionCollapse(final MenuItem menuItem) {
        return this.listener.onMenuItemActionCollapse(this.itemMapper.wrapMenuItem(menuItem));
    }
    
    @Override
    public final boolean onMenuItemActionExpand(final MenuItem menuItem) {
        return this.listener.onMenuItemActionExpand(this.itemMapper.wrapMenuItem(menuItem));
    }
}
