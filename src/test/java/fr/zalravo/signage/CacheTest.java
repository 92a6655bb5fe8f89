/*
 * Checks the player's web resource cache through the WebViewClient's shouldInterceptRequest. get
 * builds a bare GET request for a URL, body reads a response as UTF-8, and entry finds a cache
 * file named by the MD5 hex of the URL plus a suffix. Tests launch against a PageServer and look
 * for entries in the live or stable cache folder. They then close the server or force a stable
 * launch to see what is served from disk.
 */
package fr.zalravo.signage;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.WebResourceCache;

import static fr.zalravo.signage.PlayerTest.bridge;
import static fr.zalravo.signage.PlayerTest.web;
import static fr.zalravo.signage.TestSupport.advance;
import static fr.zalravo.signage.TestSupport.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    static WebResourceResponse get(MainActivity activity, String url) {
        // A minimal GET with no headers, not for the main frame; only the URL changes between
        // calls.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return web(activity).getWebViewClient().shouldInterceptRequest(activity.webView, request);
    }

    static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The .bin file holds the body and .mime the content type, as the first test reads them.
     */
    static File entry(File dir, String url, String suffix) throws Exception {
        return new File(dir, WebResourceCache.md5Hex(url) + suffix);
    }

    @Test
    public void playerResourcesAreStoredAndServedWhenTheServerIsGone() throws Exception {
        MainActivity activity;
        String url;
        File live;
        try (TestSupport.PageServer server = new TestSupport.PageServer(0)) {
            url = server.url();
            activity = launch(url).get();
            live = activity.getResourceCache().cacheDir;
            // Loading the player stores its page and the script it references.
            assertEquals("text/html", new String(java.nio.file.Files.readAllBytes(entry(live, url + "/player", ".mime").toPath())));
            assertTrue(entry(live, url + "/player", ".bin").exists());
            assertTrue(entry(live, url + "/_next/app.js", ".bin").exists());
            // An /api/ response is not intercepted: null lets the WebView fetch it, and nothing is
            // written to the cache for it.
            server.page("/api/status", "application/json", "{}");
            assertNull(get(activity, url + "/api/status"));
            assertFalse(entry(live, url + "/api/status", ".bin").exists());
        }
        // With the server closed, the script still comes from the cache with its stored MIME type.
        WebResourceResponse offline = get(activity, url + "/_next/app.js");
        assertEquals("application/javascript", offline.getMimeType());
        assertEquals("var a = 1;", body(offline));
    }

    @Test
    public void forcedStableLaunchServesTheLastHealthySnapshot() throws Exception {
        try (TestSupport.PageServer server = new TestSupport.PageServer(0)) {
            MainActivity healthy = launch(server.url()).get();
            // After the splash and 3 s more, the player's page appears in stableCacheDir, and
            // until waits for that file.
            TestSupport.waitOutSplash(healthy);
            advance(3000);
            File stable = healthy.getResourceCache().stableCacheDir;
            File snapshot = entry(stable, server.url() + "/player", ".bin");
            TestSupport.until(snapshot::exists);
            server.page("/player", "text/html", "<html>new</html>");
            // A boot_fail count of 2 makes the next launch set forceStable.
            RuntimeEnvironment.getApplication().getSharedPreferences("sls", 0).edit().putInt("boot_fail", 2).commit();
            MainActivity forced = launch(server.url()).get();
            assertTrue(forced.forceStable);
            // The forced launch serves the old page with its script tag from the snapshot, while
            // the healthy activity gets the new page.
            assertTrue(body(get(forced, server.url() + "/player")).contains("<script src=\"/_next/app.js\">"));
            assertFalse(body(get(healthy, server.url() + "/player")).contains("<script"));
        }
    }

    @Test
    public void wipeCacheEmptiesTheLiveCacheAndRecreatesBothFolders() throws Exception {
        try (TestSupport.PageServer server = new TestSupport.PageServer(0)) {
            MainActivity activity = launch(server.url()).get();
            WebResourceCache cache = activity.getResourceCache();
            assertTrue(cache.cacheDir.list().length > 0);
            // wipeCache empties cacheDir, but stableCacheDir is still there as a folder.
            bridge(activity).wipeCache();
            assertArrayEquals(new String[0], cache.cacheDir.list());
            assertTrue(cache.stableCacheDir.isDirectory());
        }
    }
}
