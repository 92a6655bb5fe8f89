package unnamed;

import android.view.View;
import android.view.WindowInsets;

// The player is full-screen: the system-bar insets are consumed, so no padding is applied
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final int mode;

    public InsetsListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // Returning CONSUMED means the view applies no padding for the status or navigation bars.
        return WindowInsets.CONSUMED;
    }
}
