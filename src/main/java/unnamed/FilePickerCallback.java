package unnamed;

import android.net.Uri;
import android.webkit.ValueCallback;

import fr.zalravo.signage.MainActivity;

import java.util.function.Consumer;

// Hands the picked file to the page's file input, once, and forgets its callback
public final class FilePickerCallback implements Consumer<Object> {
    public final MainActivity activity;

    public FilePickerCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object uri) {
        ValueCallback callback = this.activity.fileChooserCallback;
        if (callback != null) {
            // A cancelled pick answers null, which the page takes as "no file"
            callback.onReceiveValue(uri == null ? null : new Uri[]{(Uri) uri});
        }
        // Cleared even when there was no callback, so a callback is never answered twice.
        this.activity.fileChooserCallback = null;
    }
}
