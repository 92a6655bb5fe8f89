/*
 * Installs a window-insets listener on a view, replacing any set before.
 */
package unnamed;

import android.view.View;

public final class ViewCompatHelper {
    public static void setInsetsListener(View view, View.OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener);
    }
}
