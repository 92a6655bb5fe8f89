package fr.zalravo.signage;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ShadowWebEngine;

import static org.robolectric.Shadows.shadowOf;

// A local page server and the player started on it, as the start command does
final class TestSupport {
    // A page server on loopback: path -> {status, content type, body}; every request path is kept
    static final class PageServer implements AutoCloseable {
        final HttpServer http;
        /**
         * Keyed by path without the query; each value is {status, content type, body}.
         */
        final Map<String, Object[]> pages = new ConcurrentHashMap<>();
        final List<String> requests = new CopyOnWriteArrayList<>();

        PageServer(int port) throws Exception {
            this(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        }

        // On a server made by the caller, such as an HttpsServer
        PageServer(HttpServer http) {
            this.http = http;
            http.createContext("/", exchange -> {
                // The recorded request keeps the query, such as /player?face=2, while the lookup
                // uses the path alone.
                String path = exchange.getRequestURI().toString();
                requests.add(exchange.getRequestMethod() + " " + path);
                // Unknown paths get a 404 with a plain text body.
                Object[] page = pages.getOrDefault(exchange.getRequestURI().getPath(), new Object[]{404, "text/plain", "missing"});
                byte[] body = page[2] instanceof byte[] ? (byte[]) page[2] : ((String) page[2]).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", (String) page[1]);
                // HEAD gets -1, meaning no body is sent.
                exchange.sendResponseHeaders((Integer) page[0], "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (!"HEAD".equals(exchange.getRequestMethod())) {
                        out.write(body);
                    }
                }
            });
            http.start();
            // Every server starts with a player page and the script it loads.
            page("/player", "text/html; charset=utf-8", "<html><head><script src=\"/_next/app.js\"></script></head><body>player</body></html>");
            page("/_next/app.js", "application/javascript", "var a = 1;");
        }

        PageServer page(String path, String type, Object body) {
            pages.put(path, new Object[]{200, type, body});
            return this;
        }

        String url() {
            // The port is read from the bound address, so a server made on port 0 reports the real
            // one.
            return (http instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + http.getAddress().getPort();
        }

        @Override
        public void close() {
            http.stop(0);
        }
    }

    static ActivityController<MainActivity> launch(String serverUrl) {
        // commit writes synchronously, so the activity reads this URL when it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("sls", 0).edit().putString("server_url", serverUrl).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    // Delivers the pages in flight and runs what the UI thread has due now
    static void settle() {
        try {
            // Waits at most 15 s for the pages in flight.
            ShadowWebEngine.awaitLoads(15000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    // Runs the UI thread and lets real time pass until the condition holds (background threads
    // report through the UI thread), for at most 10 s
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms of looper time plus 50 ms of real time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            advance(50);
            Thread.sleep(50);
        }
        // Returns the last reading, so callers may assert it or just wait.
        return condition.getAsBoolean();
    }

    // The splash deadline is on the wall clock, which the looper's clock does not move
    static void waitOutSplash(MainActivity activity) throws InterruptedException {
        // No sleep once the deadline has passed.
        Thread.sleep(Math.max(0, activity.splashUntil - System.currentTimeMillis()));
    }

    static String overlay(MainActivity activity) {
        // Null while no overlay is shown.
        return activity.overlayLayout == null ? null : activity.overlayTitle.getText() + " | " + activity.overlaySubtitle.getText();
    }
}
