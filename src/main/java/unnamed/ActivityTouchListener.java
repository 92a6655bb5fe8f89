package unnamed;

import android.view.MotionEvent;
import android.view.View;

import fr.zalravo.signage.MainActivity;

// The WebView's touch listener: multi-finger touches are swallowed unless the page turned
// multi-touch on (SignageBridge.setMultiTouch, kept in multiTouchEnabled until the next page starts)
public final class ActivityTouchListener implements View.OnTouchListener {
    public final int mode;
    public final MainActivity activity;

    public ActivityTouchListener(int mode, MainActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Returning true consumes the event, so the WebView never receives it. Single-finger
        // touches always pass through.
        return event.getPointerCount() > 1 && !this.activity.multiTouchEnabled;
    }
}
