// Stand-in for the WebView's web engine (Chromium), which cannot run under Robolectric.
// Robolectric's ShadowWebView only records loadUrl; this shadow keeps that recording and also
// loads the page the way an engine does for the app's WebViewClient: the main frame and its
// scripts/stylesheets are asked of shouldInterceptRequest first and fetched over HTTP when the
// client answers null, then onPageStarted, onReceivedError / onReceivedHttpError and
// onPageFinished are posted to the main looper. No JavaScript runs.
// A page whose server certificate the platform's trust manager refuses gets, as on Android,
// onReceivedSslError instead, with an SslError for the page URL and that certificate holding each
// error it has: SSL_UNTRUSTED when no trusted issuer vouches for it, SSL_EXPIRED or
// SSL_NOTYETVALID from its dates. The load ends there: cancel(), all the player does, leaves it
// ended with no further callbacks (proceed() is not carried out). Other SSL failures are
// reported through onReceivedError.
// It is registered for every Robolectric run by src/robolectric/robolectric.properties
// (shadows=stubs.ShadowWebEngine). Tests call webView.loadUrl(url), then
// ShadowWebEngine.awaitLoads(timeout) and shadowOf(Looper.getMainLooper()).idle() to deliver the
// callbacks.
package stubs;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each loadUrl adds one to loadsInFlight and queues the load on the single engine thread. That
 * thread asks the client and then the network for the page and for the scripts and stylesheets it
 * links, and turns each outcome into callbacks handed to the main looper through a Poster.
 * awaitLoads waits for that count to fall back to zero.
 */
@Implements(WebView.class)
public class ShadowWebEngine extends ShadowWebView {
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 5000;
    private static final Pattern TAG = Pattern.compile("<(script|link)\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "\\s(src|href|rel)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE);

    // One engine thread: loads run, and deliver their callbacks, in the order loadUrl was called.
    private static final ExecutorService ENGINE = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "web-engine");
        thread.setDaemon(true);
        return thread;
    });
    private static final Object LOCK = new Object();
    private static int loadsInFlight;

    @RealObject
    private WebView view;
    // The last certificate error reported to the client, read by tests
    private SslError lastSslError;

    // View's own setFrame, looked up once
    private static MethodHandle viewSetFrame;

    // WebView hands its measure and frame to the engine; this one sizes it as any view is sized
    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        ReflectionHelpers.callInstanceMethod(View.class, view, "setMeasuredDimension",
                ReflectionHelpers.ClassParameter.from(int.class, View.getDefaultSize(0, widthSpec)),
                ReflectionHelpers.ClassParameter.from(int.class, View.getDefaultSize(0, heightSpec)));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) throws Throwable {
        if (viewSetFrame == null) {
            viewSetFrame = MethodHandles.privateLookupIn(WebView.class, MethodHandles.lookup()).findSpecial(View.class,
                    "setFrame", MethodType.methodType(boolean.class, int.class, int.class, int.class, int.class), WebView.class);
        }
        return (boolean) viewSetFrame.invoke(view, left, top, right, bottom);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url, null);
        startLoad(url, null);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        startLoad(url, additionalHttpHeaders);
    }

    public SslError getLastSslError() {
        return lastSslError;
    }

    /**
     * Waits until every page load started so far has posted all its callbacks to the main looper
     * (they run when the test idles it). Returns false if that took longer than the timeout.
     */
    public static boolean awaitLoads(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (LOCK) {
            while (loadsInFlight > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                LOCK.wait(left);
            }
            return true;
        }
    }

    private void startLoad(String url, Map<String, String> headers) {
        if (url == null || url.startsWith("javascript:")) {
            return;
        }
        Map<String, String> requestHeaders = headers == null
                ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        Handler main = new Handler(Looper.getMainLooper());
        // Callbacks of a load started in an earlier test are dropped, not run in the next one.
        Object application = RuntimeEnvironment.getApplication();
        synchronized (LOCK) {
            loadsInFlight++;
        }
        // A second loadUrl does not stop a load that is still running. Both run to the end in turn
        // and both deliver every callback, whereas a real WebView abandons a load when a new
        // navigation starts.
        ENGINE.execute(() -> {
            try {
                load(url, requestHeaders, task -> main.post(() -> {
                    if (RuntimeEnvironment.getApplication() == application && !wasDestroyCalled()) {
                        task.run();
                    }
                }));
            } finally {
                synchronized (LOCK) {
                    loadsInFlight--;
                    LOCK.notifyAll();
                }
            }
        });
    }

    private interface Poster {
        void post(Runnable task);
    }

    private void load(String url, Map<String, String> headers, Poster poster) {
        try {
            if (url.startsWith("about:")) {
                poster.post(() -> client().onPageStarted(view, url, null));
                poster.post(() -> client().onPageFinished(view, url));
                return;
            }
            Request request = new Request(url, true, headers);
            Result page = request(request);
            if (page.sslError != null) {
                poster.post(() -> {
                    lastSslError = page.sslError;
                    client().onReceivedSslError(view, new SslErrorHandler(), page.sslError);
                });
                return;
            }
            poster.post(() -> client().onPageStarted(view, url, null));
            report(request, page, poster);
            if (page.body != null && (page.mimeType == null || page.mimeType.contains("html"))) {
                for (String resource : subresources(page.finalUrl, page.body)) {
                    Request subrequest = new Request(resource, false, Collections.emptyMap());
                    report(subrequest, request(subrequest), poster);
                }
            }
            poster.post(() -> client().onPageFinished(view, url));
        } catch (RuntimeException | Error thrown) {
            // An exception out of the client's shouldInterceptRequest crashes a real app: raise
            // it on the main looper so the test sees it.
            poster.post(() -> {
                throw new IllegalStateException("WebViewClient failed while loading " + url, thrown);
            });
        }
    }

    private void report(Request request, Result result, Poster poster) {
        if (result.error != null) {
            poster.post(() -> client().onReceivedError(view, request, result.error));
        } else if (result.httpError != null) {
            poster.post(() -> client().onReceivedHttpError(view, request, result.httpError));
        }
    }

    private WebViewClient client() {
        WebViewClient client = getWebViewClient();
        return client != null ? client : new WebViewClient();
    }

    // Asks the client first, then fetches the resource itself when the client answers null.
    private Result request(Request request) {
        Result result = new Result();
        result.finalUrl = request.url;
        WebResourceResponse intercepted = client().shouldInterceptRequest(view, request);
        CertificateCheck check = null;
        try {
            if (intercepted != null) {
                result.mimeType = intercepted.getMimeType();
                result.body = readAll(intercepted.getData());
                if (intercepted.getStatusCode() >= 400) {
                    result.httpError = intercepted;
                }
                return result;
            }
            URLConnection connection = new URL(request.url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (connection instanceof HttpsURLConnection) {
                check = new CertificateCheck((HttpsURLConnection) connection);
            }
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (!(connection instanceof HttpURLConnection)) {
                result.body = readAll(connection.getInputStream());
                result.mimeType = connection.getContentType();
                return result;
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            try {
                // HttpURLConnection does not follow a redirect that switches between http and
                // https. Such a response arrives here as a 3xx page with no error, where a real
                // WebView would go on to load the redirect target.
                int status = http.getResponseCode();
                String contentType = http.getContentType();
                result.mimeType = contentType;
                result.body = readAll(status >= 400 ? http.getErrorStream() : http.getInputStream());
                result.finalUrl = http.getURL().toString();
                if (status >= 400) {
                    result.httpError = httpError(status, http.getResponseMessage(), contentType,
                            http.getHeaderFields(), result.body);
                }
            } finally {
                http.disconnect();
            }
        } catch (IOException e) {
            result.error = failure(e);
            if (e instanceof SSLException && check != null) {
                result.sslError = check.error(request.url);
            }
        }
        return result;
    }

    private static WebResourceResponse httpError(int status, String reason, String contentType,
            Map<String, List<String>> fields, byte[] body) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> field : fields.entrySet()) {
            if (field.getKey() != null) {
                headers.put(field.getKey(), String.join(", ", field.getValue()));
            }
        }
        String mimeType = null;
        String encoding = null;
        if (contentType != null) {
            String[] parts = contentType.split(";");
            mimeType = parts[0].trim();
            for (int i = 1; i < parts.length; i++) {
                String part = parts[i].trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    encoding = part.substring(8).replace("\"", "");
                }
            }
        }
        if (reason == null || reason.trim().isEmpty()
                || !StandardCharsets.US_ASCII.newEncoder().canEncode(reason)) {
            reason = "Error";
        }
        return new WebResourceResponse(mimeType, encoding, Math.min(status, 599), reason, headers,
                new ByteArrayInputStream(body == null ? new byte[0] : body));
    }

    // The same error codes and net:: descriptions Chromium reports.
    private static WebResourceError failure(IOException e) {
        if (e instanceof UnknownHostException) {
            return new Failure(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED");
        } else if (e instanceof ConnectException) {
            return new Failure(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED");
        } else if (e instanceof SocketTimeoutException) {
            return new Failure(WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT");
        } else if (e instanceof SSLException) {
            return new Failure(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, "net::ERR_SSL_PROTOCOL_ERROR");
        } else if (e instanceof MalformedURLException) {
            return new Failure(WebViewClient.ERROR_UNSUPPORTED_SCHEME, "net::ERR_UNKNOWN_URL_SCHEME");
        } else if (e instanceof FileNotFoundException) {
            return new Failure(WebViewClient.ERROR_FILE_NOT_FOUND, "net::ERR_FILE_NOT_FOUND");
        }
        return new Failure(WebViewClient.ERROR_UNKNOWN, "net::ERR_FAILED");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toByteArray();
        }
    }

    // Scripts' src and stylesheets' (or preloads') href, resolved against the page URL.
    private static Set<String> subresources(String pageUrl, byte[] body) {
        Set<String> urls = new LinkedHashSet<>();
        // Tags are found by a pattern over the raw text, so a script or link tag inside an HTML
        // comment or a string is fetched too, which a real engine's parser would not do. Images,
        // frames and other resources are not fetched at all.
        Matcher tag = TAG.matcher(new String(body, StandardCharsets.UTF_8));
        while (tag.find()) {
            boolean script = tag.group(1).equalsIgnoreCase("script");
            String link = null;
            String rel = "";
            Matcher attribute = ATTRIBUTE.matcher(tag.group());
            while (attribute.find()) {
                String name = attribute.group(1).toLowerCase();
                String value = attribute.group(2) != null ? attribute.group(2) : attribute.group(3);
                if (name.equals("rel")) {
                    rel = value.toLowerCase();
                } else if (name.equals(script ? "src" : "href")) {
                    link = value.replace("&amp;", "&").trim();
                }
            }
            boolean fetched = script || rel.contains("stylesheet") || rel.contains("preload");
            if (link == null || link.isEmpty() || !fetched) {
                continue;
            }
            try {
                URL resolved = new URL(new URL(pageUrl), link);
                String protocol = resolved.getProtocol();
                if (protocol.equals("http") || protocol.equals("https") || protocol.equals("file")) {
                    urls.add(resolved.toString());
                }
            } catch (MalformedURLException e) {
                // Not a URL an engine would fetch.
            }
        }
        urls.remove(pageUrl);
        return urls;
    }

    private static final class Result {
        String finalUrl;
        String mimeType;
        byte[] body;
        WebResourceError error;
        WebResourceResponse httpError;
        SslError sslError;
    }

    // The platform's trust manager for one connection, keeping the server chain that it refused
    private static final class CertificateCheck implements X509TrustManager {
        private final X509TrustManager trust;
        private X509Certificate[] refused;

        CertificateCheck(HttpsURLConnection connection) throws SSLException {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                trust = (X509TrustManager) factory.getTrustManagers()[0];
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{this}, null);
                connection.setSSLSocketFactory(context.getSocketFactory());
            } catch (GeneralSecurityException e) {
                throw new SSLException(e);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                trust.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                refused = chain;
                throw e;
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            trust.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return trust.getAcceptedIssuers();
        }

        // The errors of the refused server certificate; null when it was not refused or has none
        SslError error(String url) {
            if (refused == null || refused.length == 0) {
                return null;
            }
            List<Integer> errors = new ArrayList<>();
            if (!vouchedFor(refused)) {
                errors.add(SslError.SSL_UNTRUSTED);
            }
            try {
                refused[0].checkValidity();
            } catch (CertificateExpiredException e) {
                errors.add(SslError.SSL_EXPIRED);
            } catch (CertificateNotYetValidException e) {
                errors.add(SslError.SSL_NOTYETVALID);
            }
            if (errors.isEmpty()) {
                return null;
            }
            SslError error = new SslError(errors.get(0), refused[0], url);
            errors.forEach(error::addError);
            return error;
        }

        // Each certificate is signed by the next, and the last is a trusted issuer or signed by one
        private boolean vouchedFor(X509Certificate[] chain) {
            for (int i = 0; i + 1 < chain.length; i++) {
                if (!signedBy(chain[i], chain[i + 1])) {
                    return false;
                }
            }
            X509Certificate last = chain[chain.length - 1];
            for (X509Certificate issuer : trust.getAcceptedIssuers()) {
                if (issuer.equals(last) || issuer.getSubjectX500Principal().equals(last.getIssuerX500Principal())
                        && signedBy(last, issuer)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean signedBy(X509Certificate certificate, X509Certificate issuer) {
            try {
                certificate.verify(issuer.getPublicKey());
                return true;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
    }

    private static final class Request implements WebResourceRequest {
        final String url;
        final boolean mainFrame;
        final Map<String, String> headers;

        Request(String url, boolean mainFrame, Map<String, String> headers) {
            this.url = url;
            this.mainFrame = mainFrame;
            this.headers = headers;
        }

        @Override
        public Uri getUrl() {
            return Uri.parse(url);
        }

        @Override
        public boolean isForMainFrame() {
            return mainFrame;
        }

        @Override
        public boolean isRedirect() {
            return false;
        }

        @Override
        public boolean hasGesture() {
            return false;
        }

        @Override
        public String getMethod() {
            return "GET";
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return headers;
        }
    }

    private static final class Failure extends WebResourceError {
        private final int code;
        private final String description;

        Failure(int code, String description) {
            this.code = code;
            this.description = description;
        }

        @Override
        public int getErrorCode() {
            return code;
        }

        @Override
        public CharSequence getDescription() {
            return description;
        }
    }
}
