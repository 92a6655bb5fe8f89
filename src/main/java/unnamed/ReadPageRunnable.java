/*
 * Captures a WebView's on-screen pixels through PixelCopy and hands a scaled JPEG to a thread
 * waiting on the latch. run checks sizes, builds the source rectangle and bitmap, then requests
 * the copy. onPixelCopyFinished, called back on the main looper, scales and encodes. The waiter
 * should read holder.value only after the latch reaches zero; if no image was made, the holder is
 * left unchanged.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.Window;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;

/**
 * On the UI thread: copies the view's pixels out of its window, scales them to the asked width
 * and stores them as a JPEG data URL in the holder; the latch is counted down either way.
 */
public final class ReadPageRunnable implements Runnable, PixelCopy.OnPixelCopyFinishedListener {
    public final WebView view;
    public final CountDownLatch latch;
    public final Window window;
    public final int width;
    public final StringHolder holder;
    /**
     * Filled in run and read by the callback, which takes its size for the scaling.
     */
    public Bitmap bitmap;

    public ReadPageRunnable(WebView view, CountDownLatch latch, Window window, int width, StringHolder holder) {
        this.view = view;
        this.latch = latch;
        this.window = window;
        this.width = width;
        this.holder = holder;
    }

    @Override
    public final void run() {
        try {
            int viewWidth = this.view.getWidth();
            int viewHeight = this.view.getHeight();
            // A view not yet laid out or a nonpositive width gives no image, but the latch is
            // still counted down so the waiter is not blocked.
            if (viewWidth <= 0 || viewHeight <= 0 || this.width <= 0) {
                this.latch.countDown();
                return;
            }
            int[] location = new int[2];
            this.view.getLocationInWindow(location);
            // PixelCopy takes window coordinates, so the view's offset is added: a 1080x1800 view
            // at (0, 40) gives (0, 40, 1080, 1840).
            Rect source = new Rect(location[0], location[1], location[0] + viewWidth, location[1] + viewHeight);
            this.bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            // The latch is not counted here; the callback does that.
            PixelCopy.request(this.window, source, this.bitmap, this, new Handler(Looper.getMainLooper()));
        } catch (Exception e) {
            this.latch.countDown();
        }
    }

    @Override
    public final void onPixelCopyFinished(int result) {
        try {
            if (result == PixelCopy.SUCCESS) {
                // Keeps the aspect ratio, with at least 1 pixel: 1080x1920 at width 540 gives
                // height 960.
                int height = Math.max(1, Math.round(this.bitmap.getHeight() * (float) this.width / this.bitmap.getWidth()));
                Bitmap scaled = Bitmap.createScaledBitmap(this.bitmap, this.width, height, true);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
                this.holder.value = "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
            }
        } finally {
            // Counted down on failure or exception too.
            this.latch.countDown();
        }
    }
}
