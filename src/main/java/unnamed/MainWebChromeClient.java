package unnamed;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import fr.zalravo.signage.MainActivity;

// Opens the system file picker for the page's file inputs
public final class MainWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams params) {
        ValueCallback previous = this.activity.fileChooserCallback;
        if (previous != null) {
            // The engine waits for an answer to every chooser it opened
            previous.onReceiveValue(null);
        }
        this.activity.fileChooserCallback = filePathCallback;
        try {
            this.activity.filePicker.launch("*/*");
        } catch (Exception e) {
            // Returning false tells WebView this callback will not be answered, so it is not kept.
            this.activity.fileChooserCallback = null;
            return false;
        }
        // True promises an answer, which FilePickerCallback gives.
        return true;
    }
}
