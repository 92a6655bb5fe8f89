/*
 * WebViewClient for the player page that keeps the activity's error and reload state in step with
 * page loading. onPageStarted clears needsReload, and each main-page error callback sets it and
 * shows a message. onPageFinished reads the flag to decide whether to hide the overlay and
 * reschedule the 15-second check. SSL errors are always cancelled, then either reported or
 * followed by a retry thread when the certificate date or the device clock is suspect. GET
 * requests for player resources are answered through the activity's WebResourceCache.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.zalravo.signage.MainActivity;

import java.io.File;
import java.io.FileInputStream;

/**
 * Client WebView pour le player.
 *
 * Injection CSS idempotente qui neutralise le scroll/zoom du player, signale les erreurs de
 * chargement de la page principale et sert les ressources du player depuis le cache local.
 */
public final class MainWebViewClient extends WebViewClient {
    /**
     * Every callback reads and writes this activity's state, such as needsReload and its handlers.
     */
    public final MainActivity mainActivity;

    public MainWebViewClient(MainActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        MainActivity activity = mainActivity;

        // Une page démarre : l'erreur précédente est levée.
        activity.needsReload = false;
        // Multi-touch is switched off at each page start.
        activity.multiTouchEnabled = false;

        if (view != null) {
            WebSettings settings = view.getSettings();
            if (settings != null) {
                settings.getCacheMode();
            }
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);

        MainActivity activity = mainActivity;
        // The page has finished, so the pending load-timeout callback must not fire.
        activity.pageLoadHandler.removeCallbacks(activity.pageLoadTimeout);
        // needsReload is still false only if no main-page error arrived since onPageStarted.
        if (!activity.needsReload) {
            activity.cancelNetworkRetry();
            // Page chargée sans erreur : retire l'écran d'erreur
            activity.hideOverlay();
            // Replanifie la vérification dans 15 s
            activity.tickHandler.removeCallbacks(activity.tickRunnable);
            activity.tickHandler.postDelayed(activity.tickRunnable, 15000L);
        }

        if (webView != null) {
            // The script can run repeatedly. inject skips the style element when one with its id
            // already exists, the MutationObserver calls inject again when the DOM changes, and
            // the window flag keeps the touch, gesture and scroll listeners from being added
            // twice.
            String scrollFixJs = "(function(){\n  function inject(){\n    if (!document.head) return;\n    if (document.getElementById('sls-kiosk-css')) return;\n    var s = document.createElement('style');\n    s.id = 'sls-kiosk-css';\n    s.textContent =\n      'html,body{margin:0;padding:0;overflow:hidden!important;height:100%!important;width:100%!important;touch-action:none!important;-webkit-user-select:none;user-select:none;overscroll-behavior:none;}'+\n      '#__next,#root,main{overflow:hidden!important;max-height:100vh!important;}'+\n      '*{-webkit-tap-highlight-color:transparent;}';\n    document.head.appendChild(s);\n  }\n  inject();\n  // R\u00e9injecter si le SPA r\u00e9\u00e9crit le head\n  try {\n    new MutationObserver(inject).observe(document.documentElement, {childList:true, subtree:true});\n  } catch(_){}\n  if (!window.__slsKioskHooked) {\n    window.__slsKioskHooked = true;\n    document.addEventListener('touchmove', function(e){ if(e.touches.length>1) e.preventDefault(); }, {passive:false});\n    document.addEventListener('gesturestart', function(e){ e.preventDefault(); }, {passive:false});\n    // Emp\u00eache tout scroll programmatique\n    window.addEventListener('scroll', function(){ window.scrollTo(0,0); }, true);\n  }\n})();";
            webView.evaluateJavascript(scrollFixJs, null);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        MainActivity activity = mainActivity;
        // Errors for a URL other than the one the WebView currently shows are ignored, and a null
        // failingUrl is treated as the main page.
        if (failingUrl != null && !failingUrl.equals(activity.webView.getUrl())) {
            return;
        }

        activity.needsReload = true;

        String msg;
        if (description != null) {
            msg = description;
        } else {
            // Without a description the message falls back to the numeric code, so code -2 gives
            // "Erreur réseau (-2)".
            msg = "Erreur réseau (" + errorCode + ")";
        }
        activity.showNetworkError(msg);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // No super call: its default hands a main-frame error on to the deprecated
        // onReceivedError above, which would report the same failure a second time.
        // Only main-frame failures mark the page for reload. Subresource errors are ignored.
        if (request != null && request.isForMainFrame()) {
            MainActivity activity = mainActivity;
            activity.needsReload = true;

            CharSequence desc;
            String msg;
            if (error != null) {
                desc = error.getDescription();
            } else {
                desc = null;
            }
            if (desc != null) {
                msg = desc.toString();
            } else {
                msg = "Erreur réseau";
            }
            activity.showNetworkError(msg);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP errors only count for the main frame, so a failed image or script leaves the page
        // state unchanged.
        super.onReceivedHttpError(view, request, errorResponse);

        if (request != null && request.isForMainFrame()) {
            MainActivity activity = mainActivity;
            activity.needsReload = true;

            int statusCode;
            String reason;
            if (errorResponse != null) {
                statusCode = errorResponse.getStatusCode();
            } else {
                // A missing response shows as status 0 with an empty reason, giving "HTTP 0 – ".
                statusCode = 0;
            }
            if (errorResponse != null) {
                reason = errorResponse.getReasonPhrase();
            } else {
                reason = null;
            }
            if (reason == null) {
                reason = "";
            }
            activity.showNetworkError("HTTP " + statusCode + " – " + reason);
        }
    }

    /**
     * Refuse toujours le certificat. Hors erreur de date, et si l'horloge est à l'heure, affiche
     * l'erreur ; sinon tente une reprise.
     *
     * @param view La WebView exposée à l'erreur SSL.
     * @param handler Un objet SslErrorHandler pour gérer la décision à propos de l'erreur SSL.
     * @param error L'objet SslError contenant des informations sur l'erreur SSL.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (handler != null) {
            handler.cancel();
        }
        MainActivity activity = mainActivity;
        // Set before any branch, so onPageFinished keeps the error overlay up even when a retry
        // follows.
        activity.needsReload = true;

        Integer primary;
        if (error != null) {
            primary = error.getPrimaryError();
        } else {
            primary = null;
        }
        // Codes 0 and 1 are SslError's not-yet-valid and expired errors, and 4 is date-invalid.
        // These can come from a wrong device clock rather than from a bad certificate.
        boolean expiredOrNotYetValid = (primary != null && primary == 0)
                || (primary != null && primary == 1);
        boolean dateInvalid = primary != null && primary == 4;
        if (!expiredOrNotYetValid && !dateInvalid) {
            // Clock offset in milliseconds. A null offset is treated as no drift.
            Number offset = ClockState.clockOffsetMs;
            long drift = offset != null ? Math.abs(offset.longValue()) : 0L;
            // Under two minutes of drift the clock is trusted, so the error is shown. An offset of
            // -300000 gives a drift of 300000 and falls through to the retry below.
            if (drift < 120_000L) {
                activity.showNetworkError("Certificat non valide (code " + primary + ")");
                return;
            }
        }

        String serverUrl = activity.serverUrl;
        if (serverUrl != null) {
            new Thread(new SetTitleRunnable(activity, serverUrl, 5)).start();
        } else {
            // Without a server URL there is nothing to retry, so a clock warning is shown instead.
            MainActivity.showClockWarning(activity);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            // Returning null lets the WebView load the request itself.
            if (request == null) {
                return null;
            }
            Uri uri = request.getUrl();
            if (uri == null) {
                return null;
            }
            String url = uri.toString();
            // Non-GET methods, non-HTTP schemes and URLs containing /api/ or /widgets/ bypass the
            // cache entirely.
            if (url == null || !"GET".equals(request.getMethod())
                    || !(url.startsWith("http://") || url.startsWith("https://"))
                    || StringUtils.contains(url, "/api/", false)
                    || StringUtils.contains(url, "/widgets/", false)) {
                return null;
            }

            MainActivity activity = mainActivity;
            // Marks URLs under /_next/ or /player, scripts, stylesheets and the named player
            // bundles as eligible for the disk cache.
            boolean cacheableChunk = StringUtils.contains(url, "/_next/", false)
                    || StringUtils.contains(url, "/player", false)
                    || url.endsWith(".js")
                    || url.endsWith(".css")
                    || StringUtils.contains(url, "player-supervisor", false)
                    || StringUtils.contains(url, "player-es5", false)
                    || StringUtils.contains(url, "player-pair-es5", false)
                    || StringUtils.contains(url, "player-fallback", false);
            // Ressources du player : servies depuis le cache disque si le contenu et son type sont présents
            if (activity.forceStable && !StringUtils.contains(url, "/api/", false) && cacheableChunk) {
                WebResourceCache store = activity.getResourceCache();
                File directory = store.stableCacheDir;
                // A cached entry is two files named from md5Hex(url): ".bin" holds the body and
                // ".mime" holds the type. Both must exist before the cache is used.
                File mainCacheFile = new File(directory, WebResourceCache.md5Hex(url).concat(".bin"));
                File mimeFile = new File(directory, WebResourceCache.md5Hex(url).concat(".mime"));
                if (mainCacheFile.exists() && mimeFile.exists()) {
                    // Whitespace around the stored type is trimmed, and a blank type falls back to
                    // a generic binary type.
                    String mime = StringUtils.trim(FileHelpers.readText(mimeFile)).toString();
                    if (StringUtils.isBlank(mime)) {
                        mime = "application/octet-stream";
                    }
                    // The null encoding leaves the charset unspecified.
                    return new WebResourceResponse(
                        mime,
                        null,
                        new FileInputStream(mainCacheFile)
                    );
                }
            }

            // Otherwise, including when forceStable is off or the cache files are incomplete, the
            // resource is fetched with the original request headers, and a non-null response is
            // returned.
            WebResourceResponse resp = activity.getResourceCache().fetchAndCache(url, request.getRequestHeaders());
            if (resp != null) {
                return resp;
            }

            // Falls back to a previously cached copy, whose result, null included, is returned
            // unchanged.
            WebResourceResponse backup = activity.getResourceCache().loadCached(url);
            return backup;
        } catch (Throwable thrown) {
            // Checked exceptions, such as those from FileInputStream, leave this method unwrapped
            // through rethrow, since the override cannot declare them.
            throw rethrow(thrown);
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        try {
            MainActivity.handleRendererGone(mainActivity, view, detail);
        } catch (Exception e) {
            Log.w("SLS", "Reprise renderer KO (" + e.getClass().getSimpleName() + ")");
        }
        // Returning true tells the WebView that the app handled the lost renderer, so the app
        // process is not killed. This holds even when recovery threw and the failure was only
        // logged.
        return true;
    }

    // Relance l'exception telle quelle, sans l'envelopper
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable, checked or not,
        // propagates as is. The RuntimeException return type lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }
}
