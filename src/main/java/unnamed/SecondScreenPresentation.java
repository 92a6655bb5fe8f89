package unnamed;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.zalravo.signage.MainActivity;
import fr.zalravo.signage.SignageBridge;

// The player's second face, on a presentation display, with its own WebView and bridge
public final class SecondScreenPresentation extends Presentation {
    public final MainActivity activity;
    public final String baseUrl;
    public final WebView webView;

    public SecondScreenPresentation(Context context, MainActivity activity, Display display, String baseUrl) {
        super(context, display);
        this.activity = activity;
        this.baseUrl = baseUrl;
        // Built with the presentation's context, so the view belongs to the second display.
        this.webView = new WebView(getContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Media may start without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // A plain client keeps page navigation inside this WebView instead of handing links to
        // another app.
        this.webView.setWebViewClient(new WebViewClient());
        // The bridge captures this view, so the page on screen 2 mirrors its own face
        this.webView.addJavascriptInterface(new SignageBridge(this.activity, this.webView, getWindow()), "SLSAndroid");
        setContentView(this.webView);
        // face=2 asks the server for the second face of the player.
        this.webView.loadUrl(this.baseUrl + "/player?face=2");
    }
}
