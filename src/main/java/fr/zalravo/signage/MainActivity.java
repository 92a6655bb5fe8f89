/*
 * Runs a full-screen kiosk player in one activity: a WebView loads the server's /player page, and
 * a native overlay covers it while it loads or fails. onCreate counts the launch as unhealthy,
 * picks the server URL from preferences or a default, and calls loadPlayerUrl. That method
 * (re)creates the WebView and arms an 8 s page-load timeout and a 30 s watchdog on main-looper
 * handlers, which onDestroy and handleRendererGone cancel. runStartupChecks marks the boot healthy
 * and lifts the splash, while handleRendererGone rebuilds the view after a renderer loss under a
 * rate limiter. Static helpers speak a length-prefixed, XOR-checksummed packet protocol to a
 * control service on local TCP port 5000.
 */
package fr.zalravo.signage;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.BaseActivity;
import unnamed.ActivityResultRegistry;
import unnamed.MainActivityTask;
import unnamed.ActivitySupplier;
import unnamed.ActivityTouchListener;
import unnamed.AlertBuilder;
import unnamed.AlertDialogImpl;
import unnamed.AlertParams;
import unnamed.ListUtils;
import unnamed.ByteFormatter;
import unnamed.ClockState;
import unnamed.Constraints;
import unnamed.DimRunnable;
import unnamed.DisplayListenerAdapter;
import unnamed.EditorActionListener;
import unnamed.FilePickerCallback;
import unnamed.GetContentContract;
import unnamed.InitTask;
import unnamed.InsetsListener;
import unnamed.LazyProtocol;
import unnamed.LifecycleRegistry;
import unnamed.LifecycleState;
import unnamed.LockScreenHelper;
import unnamed.LockTaskRunnable;
import unnamed.MainWebChromeClient;
import unnamed.MainWebViewClient;
import unnamed.MapFactory;
import unnamed.NumberParser;
import unnamed.PacketBuilder;
import unnamed.Platform;
import unnamed.ReadPageRunnable;
import unnamed.RegistrationEntry;
import unnamed.RegistrationObserver;
import unnamed.SafeClose;
import unnamed.ResultLauncher;
import unnamed.RetryCounter;
import unnamed.SaveClickListener;
import unnamed.SecondScreenPresentation;
import unnamed.SetTitleRunnable;
import unnamed.WebResourceCache;
import unnamed.StringHolder;
import unnamed.StringUtils;
import unnamed.ToastHelper;
import unnamed.UniqueWorkEnqueuer;
import unnamed.ValuePair;
import unnamed.ViewCompatHelper;
import unnamed.WindowApiHelper;
import unnamed.WorkManagerHelper;
import unnamed.WorkRequest;
import unnamed.OneTimeRequestBuilder;

public final class MainActivity extends BaseActivity {
    public SharedPreferences prefs;
    /**
     * Maps each LED name to its code string; the strings are stored as written and not parsed
     * here.
     */
    public static final Map ledCodes = MapFactory.ofPairs(new ValuePair("off", "0x02"), new ValuePair("on", "0x03"),
            new ValuePair("green", "0x05"), new ValuePair("red", "0x04"), new ValuePair("violet", "0x16"));
    public String serverUrl;
    public WebView webView;
    public FrameLayout rootLayout;
    public LinearLayout overlayLayout;
    public TextView overlayTitle;
    public TextView overlaySubtitle;
    public boolean needsReload = false;
    /**
     * Set when the main WebView's renderer is lost. While it is true, loadPlayerUrl builds a new
     * WebView and then clears it; runStartupChecks and the reload in onResume hold back.
     */
    public volatile boolean rendererDead = false;
    /**
     * Bumped on every dimScreen call; the value at the moment of the call is handed to the
     * background dim task.
     */
    public volatile int pressCount = 0;
    public ValueCallback fileChooserCallback;

    public Uri uploadUri;

    public boolean dimmed = false;
    public int wakeRequests = 0;
    public int attemptCount;
    /**
     * Wall-clock milliseconds before which hideOverlay will not remove the overlay; onCreate sets
     * it to three seconds after it starts loading.
     */
    public long splashUntil = 0;
    /**
     * Set in onCreate once the boot-failure count reaches three, and left true for the rest of
     * this activity's life.
     */
    public boolean forceStable = false;
    /**
     * Rate limiter consulted by handleRendererGone before recreating the WebView; when it refuses,
     * the rebuild waits 60 s.
     */
    public final InitTask reloadLimiter = new InitTask(27);

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Delayed rebuild posted on mainHandler when a renderer-loss rebuild is refused or fails;
     * loadPlayerUrl removes it once a fresh WebView exists.
     */
    public final MainActivityTask reloadRunnable = new MainActivityTask(this, 14);

    /**
     * Launcher for the content picker, registered in the constructor under a unique key.
     */
    public final ResultLauncher filePicker;

    public final LazyProtocol resourceCacheLazy;

    public final LazyProtocol displayManagerLazy;

    public final DisplayListenerAdapter displayListener;

    /**
     * Rearmed to 30 s by each loadPlayerUrl; onResume also passes this main-looper handler to
     * deliver display-listener callbacks.
     */
    public final Handler watchdogHandler;

    public final MainActivityTask watchdogRunnable;

    /**
     * Each load cancels any pending timeout and posts a fresh one 8 s out; the network-error,
     * clock-warning and renderer-loss paths cancel it.
     */
    public final Handler pageLoadHandler;

    public final MainActivityTask pageLoadTimeout;

    /**
     * Posted 8 s after a network error or 60 s after a clock warning, always removed first so only
     * one instance is pending.
     */
    public final Handler networkRetryHandler;

    public final MainActivityTask networkRetryRunnable;

    /**
     * runStartupChecks reposts this handler's task to defer the lock reapply until two minutes of
     * uptime.
     */
    public final Handler tickHandler;

    public final MainActivityTask tickRunnable;

    public final LazyProtocol audioManager;

    /**
     * Set by onNewIntent for a relaunch intent and consumed by the next onResume, which then skips
     * reloading a healthy page.
     */
    public boolean relaunchRequested = false;

    public final String zigbeeResetPath = "/sys/devices/platform/led_con_h/zigbee_reset";

    public volatile boolean multiTouchEnabled = false;

    public volatile boolean ready = false;

    public volatile String ledDiag = "";

    public SecondScreenPresentation secondScreen;
    public boolean presentationActive;

    // True between onPause and onResume: captureFrame skips a paused player
    public volatile boolean paused = false;

    // A Philips lock released at start (MainActivityTask 5), owed until the player is healthy
    public volatile boolean lockRestorePending = false;

    public volatile boolean philipsLockApplied = false;

    /**
     * Monotonic start time (elapsedRealtime), so the two-minute uptime check is not thrown off by
     * wall-clock changes.
     */
    public final long createdAt = SystemClock.elapsedRealtime();

    public final LazyProtocol devicePolicyLazy;

    public final LazyProtocol adminComponent;

    public MainActivity() {
        // The file picker launcher has to be registered before the activity reaches STARTED
        GetContentContract contract = new GetContentContract(1);
        FilePickerCallback callback = new FilePickerCallback(this);
        ActivityResultRegistry registry = this.activityResultRegistry;
        // The key embeds the next value of nextLocalRequestCode, which getAndIncrement advances,
        // so no two registrations share a key.
        String key = "activity_rq#" + nextLocalRequestCode.getAndIncrement();
        HashMap containers = registry.keyToLifecycleContainers;
        LifecycleRegistry lifecycle = this.lifecycleRegistry;
        // In the constructor the lifecycle is still before STARTED, so this check passes; it only
        // rejects registration at STARTED or later.
        if (lifecycle.state.compareTo(LifecycleState.STARTED) >= 0) {
            throw new IllegalStateException("LifecycleOwner " + this
                    + " is attempting to register while current state is " + lifecycle.state
                    + ". LifecycleOwners must call register before they are STARTED.");
        }
        registry.registerKey(key);
        // An existing container for the key is reused so its earlier observers are kept; otherwise
        // a new one is bound to this lifecycle.
        RegistrationEntry entry = (RegistrationEntry) containers.get(key);
        if (entry == null) {
            entry = new RegistrationEntry(lifecycle);
        }
        // The observer ties callback and contract to the key; it is added to the lifecycle and to
        // the entry's observer list before the entry is stored back.
        RegistrationObserver observer = new RegistrationObserver(registry, key, callback, contract);
        entry.lifecycle.addObserver(observer);
        entry.observers.add(observer);
        containers.put(key, entry);
        // The launcher is built from the same registry, key and contract as the observer above.
        filePicker = new ResultLauncher(registry, key, contract);
        // Lazy holders wrap suppliers numbered 0 to 4; accessors such as getResourceCache and
        // getDevicePolicyManager call get() and cast the result.
        resourceCacheLazy = new LazyProtocol(new ActivitySupplier(this, 0));
        displayManagerLazy = new LazyProtocol(new ActivitySupplier(this, 1));
        displayListener = new DisplayListenerAdapter(this, 1);
        watchdogHandler = new Handler(Looper.getMainLooper());
        watchdogRunnable = new MainActivityTask(this, 14);
        pageLoadHandler = new Handler(Looper.getMainLooper());
        pageLoadTimeout = new MainActivityTask(this, 0);
        networkRetryHandler = new Handler(Looper.getMainLooper());
        networkRetryRunnable = new MainActivityTask(this, 1);
        tickHandler = new Handler(Looper.getMainLooper());
        tickRunnable = new MainActivityTask(this, 12);
        audioManager = new LazyProtocol(new ActivitySupplier(this, 2));
        devicePolicyLazy = new LazyProtocol(new ActivitySupplier(this, 3));
        adminComponent = new LazyProtocol(new ActivitySupplier(this, 4));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchIntent = getIntent();
        // A relaunch intent only produces a toast here; onNewIntent handles the same extra when
        // the activity already exists.
        if (launchIntent != null && launchIntent.getBooleanExtra("sls_ota_relaunch", false)) {
            ToastHelper.show(getApplicationContext(), "relance automatique : application redémarrée après la mise à jour");
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // API 27+ also uses the activity-level lock-screen helpers; the window flags below are
        // added on every level.
        if (Build.VERSION.SDK_INT >= 27) {
            LockScreenHelper.showOverLockScreen(this);
            LockScreenHelper.turnScreenOn(this);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // On API 30+ the decor view is obtained first, so it exists before WindowApiHelper adjusts
        // the window.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().getDecorView();
            WindowApiHelper.disableDecorFit(getWindow());
        }
        enterImmersiveMode();
        // Preferences must be loaded before the boot counter and server URL are read below.
        this.prefs = getSharedPreferences("sls", MODE_PRIVATE);
        new Thread(new MainActivityTask(this, 5)).start();
        // Each launch counts as failed until it is reported healthy; three in a row fall back to the stable version
        int fails = this.prefs.getInt("boot_fail", 0) + 1;
        // commit() writes synchronously, so the increment is on disk even if the app dies before
        // becoming healthy. For example, a stored 2 becomes 3, which trips the rollback below and
        // resets the counter to 0.
        this.prefs.edit().putInt("boot_fail", fails).commit();
        if (fails >= 3) {
            this.forceStable = true;
            this.prefs.edit().putInt("boot_fail", 0).apply();
            Log.w("SLS", "Rollback natif: " + fails + " boots non sains → version STABLE");
        }
        // The root layout and a starting overlay exist before any WebView, so the overlay covers
        // the page until it is hidden.
        ensureRootLayout();
        showOverlay("Démarrage DisplayHub…", "Initialisation");
        String serverUrl = this.prefs.getString("server_url", null);
        // A missing or blank stored URL falls back to the default server.
        if (serverUrl != null) {
            String url = StringUtils.isBlank(serverUrl) ? null : serverUrl;
            serverUrl = url != null ? url : "https://player.displayhub.example";
        } else {
            serverUrl = "https://player.displayhub.example";
        }
        // The deadline is taken before loading, so the splash lasts at least three seconds from
        // here however fast the page finishes.
        long splashDeadline = System.currentTimeMillis() + 3000;
        updateOverlayText("Connexion au serveur", serverUrl);
        loadPlayerUrl(serverUrl);
        this.splashUntil = splashDeadline;
        new Thread(new SetTitleRunnable(this, serverUrl, 0)).start();
        Intent listenIntent = new Intent(this, KeepAliveService.class);
        // Any failure to start the foreground service is ignored, so the player still starts.
        try {
            startForegroundService(listenIntent);
        } catch (Exception e) {
        }
        new Handler(Looper.getMainLooper()).postDelayed(new MainActivityTask(this, 4), 4000);
    }

    /**
     * Builds a non-cancelable dialog with an explanation and a single-line URL field prefilled
     * from preferences. The positive button and the keyboard Done action are each wired to a
     * listener that receives the field and this activity.
     */
    public final void showServerDialog() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(48, 48, 48, 48);
        TextView textView1 = new TextView(this);
        textView1.setText("Serveur de connexion. Par défaut le player vise la prod (https://player.displayhub.example). Tu peux scanner un QR depuis l'admin ou saisir une autre URL à la main.");
        textView1.setTextSize(13.0F);
        textView1.setPadding(0, 0, 0, 24);
        linearLayout.addView(textView1);
        EditText editText = new EditText(this);
        editText.setHint("https://player.displayhub.example");
        editText.setText(this.prefs.getString("server_url", "https://player.displayhub.example"));
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        linearLayout.addView(editText);
        AlertBuilder builder = new AlertBuilder(this);
        AlertParams params = builder.params;
        params.title = "Configurer la connexion serveur";
        params.view = linearLayout;
        params.cancelable = false;
        SaveClickListener listener = new SaveClickListener(editText, this);
        params.positiveText = "Valider";
        params.positiveListener = listener;
        AlertDialogImpl dialog = builder.create();
        editText.setOnEditorActionListener(new EditorActionListener(dialog, editText, this));
        dialog.show();
    }

    /**
     * Records the URL, makes sure a live WebView exists, then loads <url>/player and rearms the
     * page-load and watchdog timers.
     */
    public final void loadPlayerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        FrameLayout root = ensureRootLayout();
        // A WebView is built only when none exists or its renderer is gone; otherwise the existing
        // view is reused and only the load below runs.
        if (this.webView == null || this.rendererDead) {
            WebView view = new WebView(this);
            WebSettings settings = view.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            settings.setTextZoom(100);
            settings.setUserAgentString(settings.getUserAgentString() + " SLS-Android/1.2.26");
            view.setWebViewClient(new MainWebViewClient(this));
            view.setWebChromeClient(new MainWebChromeClient(this));
            // addJavascriptInterface makes the bridge object reachable from page JavaScript as
            // window.SLSAndroid.
            view.addJavascriptInterface(new SignageBridge(this, null, null, 6, null), "SLSAndroid");
            view.setBackgroundColor(-15723496);
            view.setOverScrollMode(View.OVER_SCROLL_NEVER);
            view.setVerticalScrollBarEnabled(false);
            view.setHorizontalScrollBarEnabled(false);
            view.setOnTouchListener(new ActivityTouchListener(1, this));
            this.webView = view;
            // Inserted at index 0, so any overlay added later stays drawn above the page.
            root.addView(view, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            try {
                ViewCompatHelper.setInsetsListener(this.webView, new InsetsListener(11));
            } catch (Exception e) {
            }
            // Cleared only after the new view is attached; any queued delayed rebuild is then
            // dropped, since a fresh view exists.
            this.rendererDead = false;
            this.mainHandler.removeCallbacks(this.reloadRunnable);
        }
        updateOverlayText("Chargement de la page…", serverUrl + "/player");
        this.webView.loadUrl(serverUrl + "/player");
        // Remove-then-post keeps one pending instance of each timer, counted from the latest load:
        // 8 s for the page timeout, 30 s for the watchdog.
        this.pageLoadHandler.removeCallbacks(this.pageLoadTimeout);
        this.pageLoadHandler.postDelayed(this.pageLoadTimeout, 8000);
        this.watchdogHandler.removeCallbacks(this.watchdogRunnable);
        this.watchdogHandler.postDelayed(this.watchdogRunnable, 30000);
    }

    public final void cancelNetworkRetry() {
        this.networkRetryHandler.removeCallbacks(this.networkRetryRunnable);
    }

    /**
     * Replaces any current overlay with a fresh full-screen panel: icon, fixed heading, the given
     * title and subtitle, and an indeterminate spinner. Only one overlay exists at a time. Its
     * title and subtitle views are kept so updateOverlayText can change them in place.
     */
    public final void showOverlay(String title, String subtitle) {
        FrameLayout root = ensureRootLayout();
        LinearLayout existingOverlay = this.overlayLayout;
        if (existingOverlay != null) {
            root.removeView(existingOverlay);
            this.overlayLayout = null;
        }
        LinearLayout overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackgroundColor(-614400);
        ImageView iconView = new ImageView(this);
        iconView.setImageResource(2131165411);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setAdjustViewBounds(true);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(160, LinearLayout.LayoutParams.WRAP_CONTENT);
        iconParams.bottomMargin = 24;
        iconView.setLayoutParams(iconParams);
        overlay.addView(iconView);
        TextView textView1 = new TextView(this);
        textView1.setText("DisplayHub");
        textView1.setTextColor(Color.WHITE);
        textView1.setTextSize(22.0F);
        textView1.setGravity(Gravity.CENTER);
        textView1.setPadding(0, 0, 0, 32);
        overlay.addView(textView1);
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(-1906448);
        titleView.setTextSize(16.0F);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(32, 0, 32, 8);
        TextView subtitleView = new TextView(this);
        subtitleView.setText(subtitle);
        subtitleView.setTextColor(-10866688);
        subtitleView.setTextSize(13.0F);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setPadding(32, 0, 32, 24);
        overlay.addView(titleView);
        overlay.addView(subtitleView);
        ProgressBar bar = new ProgressBar(this);
        bar.setIndeterminate(true);
        overlay.addView(bar);
        this.overlayTitle = titleView;
        this.overlaySubtitle = subtitleView;
        this.overlayLayout = overlay;
        // Added last, so it sits above the WebView inserted at index 0.
        root.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Removes the overlay unless the splash deadline is still ahead; in that case a task is posted
     * for the remaining time. For example, a call 1200 ms into a 3000 ms splash gives a delay of
     * 1800 ms.
     */
    public final void hideOverlay() {
        long now = System.currentTimeMillis();
        if (now < this.splashUntil) {
            new Handler(Looper.getMainLooper()).postDelayed(new MainActivityTask(this, 12), this.splashUntil - now);
            return;
        }
        LinearLayout overlay = this.overlayLayout;
        if (overlay != null) {
            ViewGroup root = this.rootLayout;
            if (root != null) {
                root.removeView(overlay);
            }
        }
        // The fields are cleared even when the root is missing, so the next updateOverlayText
        // builds a new overlay.
        this.overlayLayout = null;
        this.overlayTitle = null;
        this.overlaySubtitle = null;
    }

    /**
     * Runs after a clean page finish (the end of the splash, then the tick 15 s later): ends the
     * splash, counts this launch healthy, snapshots the cache as the stable version, and once the
     * player has been up 2 minutes applies again a Philips lock released at start.
     */
    public final void runStartupChecks() {
        // A pending reload or a dead renderer means the page is not healthy, so nothing is marked
        // done.
        if (this.needsReload || this.rendererDead) {
            return;
        }
        hideOverlay();
        // Resetting the counter here keeps this launch from counting toward the three-failure
        // rollback in onCreate.
        this.prefs.edit().putInt("boot_fail", 0).apply();
        new Thread(new MainActivityTask(this, -1)).start();
        if (this.lockRestorePending && !this.philipsLockApplied) {
            // Example: at 45 s of uptime the tick is reposted 75 s later, so the lock returns at
            // the two-minute mark.
            long upFor = SystemClock.elapsedRealtime() - this.createdAt;
            if (upFor < 120000) {
                this.tickHandler.removeCallbacks(this.tickRunnable);
                this.tickHandler.postDelayed(this.tickRunnable, 120000 - upFor);
                return;
            }
            // Both flags flip before the thread starts, so a later tick cannot apply the lock a
            // second time.
            this.lockRestorePending = false;
            this.philipsLockApplied = true;
            // The stored mode defaults to unlockAll, which lockKeys sends as level 1.
            final String lock = this.prefs.getString("philips_lock", "unlockAll");
            Log.i("SLS-Philips", "verrou '" + lock + "' réappliqué après 2 min de player sain");
            new Thread(() -> lockKeys(lock)).start();
        }
    }

    /**
     * Hides the status and navigation bars: on API 30+ through the insets controller, on older
     * levels through the sticky-immersive system UI flags.
     */
    public final void enterImmersiveMode() {
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                WindowApiHelper.setSystemBarsBehaviorSticky(insetsController);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * With no overlay, one is created with these texts; otherwise the stored views are updated
     * without rebuilding, which keeps the spinner running.
     */
    public final void updateOverlayText(String title, String subtitle) {
        if (this.overlayLayout == null) {
            showOverlay(title, subtitle);
            return;
        }
        TextView textView = this.overlayTitle;
        if (textView != null) {
            textView.setText(title);
        }
        TextView textView2 = this.overlaySubtitle;
        if (textView2 != null) {
            textView2.setText(subtitle);
        }
    }

    /**
     * Unlike onCreate, a stored blank string is returned as is; only a missing or null value
     * yields the default.
     */
    public final String getServerUrl() {
        String url = this.prefs.getString("server_url", "https://player.displayhub.example");
        return url == null ? "https://player.displayhub.example" : url;
    }

    public final DevicePolicyManager getDevicePolicyManager() {
        return (DevicePolicyManager) this.devicePolicyLazy.get();
    }

    public final WebResourceCache getResourceCache() {
        return (WebResourceCache) this.resourceCacheLazy.get();
    }

    /**
     * Keeps at most one presentation, on the first display in the presentation category; with
     * none, any current one is dismissed.
     */
    public final void updateSecondScreen() {
        Display targetDisplay;
        Display[] displays = ((DisplayManager) this.displayManagerLazy.get()).getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (displays.length == 0) {
            targetDisplay = null;
        } else {
            targetDisplay = displays[0];
        }
        SecondScreenPresentation currentPresentation = this.secondScreen;
        if (targetDisplay == null) {
            if (currentPresentation != null) {
                try {
                    currentPresentation.dismiss();
                } catch (Exception e) {
                }
            }
            this.secondScreen = null;
            return;
        }
        // A presentation is rebuilt when none exists, when it sits on another display or when it
        // is no longer showing; otherwise the current one is left alone.
        if (currentPresentation == null
                || currentPresentation.getDisplay().getDisplayId() != targetDisplay.getDisplayId()
                || !currentPresentation.isShowing()) {
            if (currentPresentation != null) {
                try {
                    currentPresentation.dismiss();
                } catch (Exception e2) {
                }
            }
            // Base URL order: the URL in use, then a non-blank stored URL, then the default. A
            // trailing slash is trimmed so paths can be appended.
            String baseUrl = this.serverUrl;
            if (baseUrl == null) {
                String stored = this.prefs.getString("server_url", null);
                if (stored == null || StringUtils.isBlank(stored)) {
                    stored = null;
                }
                baseUrl = stored != null ? stored : "https://player.displayhub.example";
            }
            String baseUrl2 = StringUtils.trimEnd(baseUrl, '/');
            try {
                SecondScreenPresentation presentation = new SecondScreenPresentation(this, this, targetDisplay, baseUrl2);
                presentation.show();
                this.secondScreen = presentation;
                Log.i("SLS", "Écran 2 affiché sur display " + targetDisplay.getDisplayId() + " (" + baseUrl2 + "/player?face=2)");
            } catch (Exception e3) {
                // A failed show leaves secondScreen null, so the next call tries again.
                Log.w("SLS", "Écran 2 KO: " + e3.getClass().getSimpleName() + " " + e3.getMessage());
                this.secondScreen = null;
            }
        }
    }

    /**
     * Drops window brightness to a near-zero value at once; the background task runs only where
     * Platform.isSupported() returns true.
     */
    public final void dimScreen() {
        this.pressCount++;
        int currentPress = this.pressCount;
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = 0.004f;
        getWindow().setAttributes(layoutParams);
        if (Platform.isSupported()) {
            new Thread(new DimRunnable(currentPress, this)).start();
        }
    }

    /**
     * Reloads the player page on resume unless a relaunch intent arrived while the page was
     * healthy. It then re-registers the display listener and refreshes the second screen.
     */
    @Override
    public final void onResume() {
        super.onResume();
        this.paused = false;
        boolean needReload = this.relaunchRequested;
        this.relaunchRequested = false;
        // The lock-task runnable runs only when the kiosk_locked preference is set.
        if (this.prefs.getBoolean("kiosk_locked", false)) {
            runOnUiThread(new LockTaskRunnable(this, true, 0));
        }
        // The reload is skipped only when a relaunch was requested, a WebView exists, its renderer
        // is alive and no reload is pending. For example, a relaunch with needsReload true still
        // reloads.
        if (!needReload || this.webView == null || this.rendererDead || this.needsReload) {
            // A missing or dead WebView is not rebuilt here; that is left to handleRendererGone
            // and its delayed retry.
            if (this.webView != null && !this.rendererDead) {
                String url = this.serverUrl;
                if (url == null) {
                    url = this.prefs.getString("server_url", null);
                }
                if (url != null && !StringUtils.isBlank(url)) {
                    showOverlay("Reconnexion au serveur…", url + "/player");
                    // The pending network retry is cancelled and the cache mode reset, so this
                    // load replaces the retry cycle.
                    cancelNetworkRetry();
                    this.needsReload = false;
                    this.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    this.webView.loadUrl(url + "/player");
                    this.pageLoadHandler.removeCallbacks(this.pageLoadTimeout);
                    this.pageLoadHandler.postDelayed(this.pageLoadTimeout, 8000);
                } else {
                    // Without a usable URL the overlay stays and the server dialog asks for one.
                    showOverlay("Démarrage…", "Aucune URL stockée");
                    showServerDialog();
                }
            }
        }
        // Listener callbacks run on watchdogHandler's main looper. Errors here are ignored, so
        // resume always reaches updateSecondScreen.
        try {
            ((DisplayManager) this.displayManagerLazy.get()).registerDisplayListener(this.displayListener, this.watchdogHandler);
        } catch (Exception e) {
        }
        updateSecondScreen();
    }

    /**
     * Marks the player paused and drops the display listener registered in onResume.
     */
    @Override
    public final void onPause() {
        super.onPause();
        this.paused = true;
        try {
            ((DisplayManager) this.displayManagerLazy.get()).unregisterDisplayListener(this.displayListener);
        } catch (Exception e) {
        }
    }

    /**
     * Cancels the tasks posted on the five named handlers so none runs after destruction. It then
     * unregisters the display listener and dismisses the presentation before calling super.
     */
    @Override
    public final void onDestroy() {
        this.watchdogHandler.removeCallbacks(this.watchdogRunnable);
        this.networkRetryHandler.removeCallbacks(this.networkRetryRunnable);
        this.pageLoadHandler.removeCallbacks(this.pageLoadTimeout);
        this.tickHandler.removeCallbacks(this.tickRunnable);
        this.mainHandler.removeCallbacks(this.reloadRunnable);
        try {
            ((DisplayManager) this.displayManagerLazy.get()).unregisterDisplayListener(this.displayListener);
        } catch (Exception e) {
        }
        Dialog dialog = this.secondScreen;
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e2) {
            }
        }
        this.secondScreen = null;
        super.onDestroy();
    }

    /**
     * Any error from the policy service, including a failed lazy lookup, is reported as not device
     * owner.
     */
    public final boolean isDeviceOwner() {
        try {
            return getDevicePolicyManager().isDeviceOwnerApp(getPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Back is blocked unless the back_blocked preference was explicitly set to false.
     */
    public final boolean isBackBlocked() {
        return this.prefs.getBoolean("back_blocked", true);
    }

    @Override
    public final void onBackPressed() {
        // While blocked, the key goes to the page and the activity stays open.
        if (isBackBlocked()) {
            WebView webView = this.webView;
            if (webView != null) {
                // Let the player page handle "back" as an Escape key press
                try {
                    webView.evaluateJavascript("window.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape'}))", null);
                } catch (Exception e) {
                }
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent msg) {
        // KEYCODE_BACK is consumed here so the activity is not closed while back
        // is blocked.
        if (keyCode == KeyEvent.KEYCODE_BACK && isBackBlocked()) {
            WebView webView = this.webView;
            if (webView != null) {
                try {
                    webView.evaluateJavascript("window.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape'}))", null);
                } catch (Exception e) {
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    /**
     * Only flags the relaunch; the page is left untouched and onResume reads the flag.
     */
    @Override
    public final void onNewIntent(Intent data) {
        super.onNewIntent(data);
        if (data.getBooleanExtra("sls_ota_relaunch", false)) {
            this.relaunchRequested = true;
            ToastHelper.show(getApplicationContext(), "relance automatique reçue, lecteur déjà actif : aucun rechargement");
        }
    }

    /**
     * Handles a lost WebView renderer. A secondary view is just removed and destroyed. Loss of the
     * main view cancels its timers, tears the view down and rebuilds it under the rate limiter.
     */
    public static final void handleRendererGone(MainActivity activity, WebView failedView, RenderProcessGoneDetail info) {
        Boolean didCrash;
        WebView currentWebView = null;
        // The detail may be null, in which case both logged values print as null.
        if (info != null) {
            didCrash = Boolean.valueOf(info.didCrash());
        } else {
            didCrash = null;
        }
        Integer priority = null;
        if (info != null) {
            priority = Integer.valueOf(info.rendererPriorityAtExit());
        }
        Log.e("SLS", "Renderer WebView principal perdu (didCrash=" + didCrash + ", priorité=" + priority + ")");
        if (activity.webView != null) {
            currentWebView = activity.webView;
        }
        // A secondary WebView died: only drop that one
        if (failedView != null && failedView != currentWebView) {
            try {
                ViewGroup root = activity.rootLayout;
                if (root != null) {
                    root.removeView(failedView);
                }
            } catch (Exception e) {
            }
            try {
                failedView.destroy();
            } catch (Exception e2) {
            }
            return;
        }
        // Set before teardown, so loadPlayerUrl below builds a new WebView even though the field
        // still points at the destroyed one.
        activity.rendererDead = true;
        // These timers belong to the dead page and would otherwise fire against it.
        activity.pageLoadHandler.removeCallbacks(activity.pageLoadTimeout);
        activity.networkRetryHandler.removeCallbacks(activity.networkRetryRunnable);
        activity.tickHandler.removeCallbacks(activity.tickRunnable);
        activity.mainHandler.removeCallbacks(activity.reloadRunnable);
        if (currentWebView != null) {
            try {
                ViewGroup root = activity.rootLayout;
                if (root != null) {
                    root.removeView(currentWebView);
                }
            } catch (Exception e3) {
            }
            try {
                currentWebView.destroy();
            } catch (Exception e4) {
            }
        }
        String url = activity.serverUrl;
        if (url == null) {
            url = activity.getServerUrl();
        }
        // When the limiter refuses this elapsed-time stamp, the rebuild is deferred 60 s and the
        // overlay explains the wait.
        if (!activity.reloadLimiter.tryAcquire(SystemClock.elapsedRealtime())) {
            Log.w("SLS", "Trop de pertes du renderer, essai différé de 60 s");
            activity.showOverlay("L'affichage a redémarré plusieurs fois", "Nouvelle tentative automatique dans 1 min…");
            activity.mainHandler.postDelayed(activity.reloadRunnable, 60000);
            return;
        }
        activity.showOverlay("Redémarrage de l'affichage…", url + "/player");
        // If building the new WebView throws, the dead flag stays set and the same 60 s retry is
        // scheduled.
        try {
            activity.loadPlayerUrl(url);
        } catch (Exception e5) {
            Log.w("SLS", "Recréation WebView KO (" + e5.getClass().getSimpleName() + "), essai différé");
            activity.rendererDead = true;
            activity.mainHandler.postDelayed(activity.reloadRunnable, 60000);
        }
    }

    /**
     * Creates the root frame once and sets it as the content view; later calls return the same
     * frame, so the WebView and overlays share one parent.
     */
    public final FrameLayout ensureRootLayout() {
        FrameLayout existingRoot = this.rootLayout;
        if (existingRoot != null) {
            return existingRoot;
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(-614400);
        this.rootLayout = root;
        setContentView(root);
        return root;
    }

    /**
     * Shows the wrong-clock overlay and stops the page timeout and the 8 s network retry, retrying
     * after 60 s instead.
     */
    public static final void showClockWarning(MainActivity activity) {
        activity.pageLoadHandler.removeCallbacks(activity.pageLoadTimeout);
        activity.networkRetryHandler.removeCallbacks(activity.networkRetryRunnable);
        // The reference time may be unknown, in which case only the screen's own time is shown.
        Number lastKnown = ClockState.lastKnownMillis;
        String wallStr;
        if (lastKnown != null) {
            long millis = lastKnown.longValue();
            DateFormat wallFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE);
            wallFormat.setTimeZone(TimeZone.getDefault());
            wallStr = wallFormat.format(new Date(millis));
        } else {
            wallStr = null;
        }
        // Both times use the same pattern and the device's default time zone, so they compare
        // directly.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE);
        dateFormat.setTimeZone(TimeZone.getDefault());
        String screenStr = dateFormat.format(new Date(System.currentTimeMillis()));
        activity.showOverlay("Date et heure incorrectes sur cet écran",
                "Heure de l'écran : " + screenStr + (wallStr != null ? "   ·   Heure réelle : " + wallStr : "")
                + "\nCorrigez la date dans les réglages de l'écran (ou activez l'heure automatique).\nLa connexion sécurisée est impossible tant que la date est fausse.");
        activity.networkRetryHandler.postDelayed(activity.networkRetryRunnable, 60000);
    }

    /**
     * Replaces the page timeout with an 8 s retry; removing before posting keeps one retry pending
     * however often errors arrive.
     */
    public final void showNetworkError(String url) {
        this.pageLoadHandler.removeCallbacks(this.pageLoadTimeout);
        showOverlay("Problème de réseau — vérifiez la connexion Internet / Wi-Fi", "Nouvelle tentative automatique toutes les 8 s…  (" + url + ")");
        this.networkRetryHandler.removeCallbacks(this.networkRetryRunnable);
        this.networkRetryHandler.postDelayed(this.networkRetryRunnable, 8000);
    }

    /**
     * Runs ReadPageRunnable on the UI thread and waits at most two seconds for it to count down
     * the latch. The holder starts as an empty string, which is returned if the wait times out or
     * is interrupted.
     */
    public final String readPage(WebView view, Window window, int width) {
        CountDownLatch latch = new CountDownLatch(1);
        StringHolder result = new StringHolder();
        result.value = "";
        runOnUiThread(new ReadPageRunnable(view, latch, window, width, result));
        try {
            latch.await(2L, TimeUnit.SECONDS);
        } catch (Exception e) {
        }
        return result.value;
    }

    public static final void requestOtaCheck(AtomicBoolean requested, Context context) {
        // compareAndSet lets only the first call per AtomicBoolean enqueue work; later calls with
        // the same flag do nothing.
        if (requested.compareAndSet(false, true)) {
            ToastHelper.show(context, "mise à jour demandée depuis la plateforme (version installée 1.2.26, code 31)");
            OneTimeRequestBuilder builder = new OneTimeRequestBuilder(OtaWorker.class);
            Set set = ListUtils.toSet(new LinkedHashSet<>());
            // The builder's constraints are replaced before build, and the request is queued under
            // a fixed unique work name.
            Constraints constraints = new Constraints(2, false, false, false, false, -1L, -1L, set);
            builder.workSpec.constraints = constraints;
            WorkRequest request = builder.build();
            WorkManagerHelper workManager = WorkManagerHelper.getInstance(context);
            List list = Collections.singletonList(request);
            new UniqueWorkEnqueuer(workManager, "sls-ota-check-now", 1, list).enqueue();
        }
    }

    /**
     * Trims spaces and then a trailing slash, e.g. " abc/ " becomes "abc". A non-blank result is
     * stored and loaded; a blank entry closes the activity.
     */
    public static final void saveServerUrl(EditText input, MainActivity activity) {
        String url = StringUtils.trimEnd(StringUtils.trim(input.getText().toString()).toString(), '/');
        if (!StringUtils.isBlank(url)) {
            activity.prefs.edit().putString("server_url", url).apply();
            activity.loadPlayerUrl(url);
            return;
        }
        activity.finish();
    }

    /**
     * Maps the mode to a level (lockAllButPower 3, lockAll 2, anything else 1) and sends it with
     * both the keypad and the remote command. Returns true if either send succeeded.
     */
    public static boolean lockKeys(String mode) {
        int level;
        if (mode.equals("lockAllButPower")) {
            level = 3;
        } else if (mode.equals("lockAll")) {
            level = 2;
        } else {
            level = 1;
        }
        // Both sends run even if the first fails, since each opens its own connection.
        boolean keypadLocked = sendSicp("lock-keypad", 26, level);
        boolean remoteLocked = sendSicp("lock-remote", 28, level);
        return keypadLocked || remoteLocked;
    }

    // Packet layout: total length, 1, 0, then the payload
    public static int[] buildPacket(int... payload) {
        PacketBuilder builder = new PacketBuilder(4);
        // The length counts the three header values, the payload and the checksum that sendPacket
        // appends. For example, payload {26, 3} gives 6 and the values {6, 1, 0, 26, 3}.
        int length = payload.length + 4;
        int[] values = builder.values;
        int position = builder.position;
        int next = builder.position = position + 1;
        values[position] = length;
        int next2 = builder.position = position + 2;
        values[next] = 1;
        int next3 = builder.position = position + 3;
        values[next2] = 0;
        // Slot 3 holds the payload array itself, which toArray places after the header.
        Object[] spreads = builder.spreads;
        builder.position = position + 4;
        spreads[next3] = payload;
        return builder.toArray();
    }

    // Sends a query to the local display control port and returns the value byte of a matching reply
    public static Integer queryDisplayValue(int... payload) {
        // Returns null without connecting where Platform.isSupported() is false.
        if (!Platform.isSupported()) {
            return null;
        }
        try {
            Socket socket = new Socket();
            Integer value;
            try {
                // The connect and each read time out after 1500 ms.
                socket.connect(new InetSocketAddress("127.0.0.1", 5000), 1500);
                socket.setSoTimeout(1500);
                // The reply text is split on spaces; any token that does not parse as an integer
                // makes the whole reply unusable.
                Iterable parts = StringUtils.split(StringUtils.trim(sendPacket(socket, buildPacket(Arrays.copyOf(payload, payload.length)))).toString(),
                        new String[]{" "});
                ArrayList numbers = new ArrayList<>(ListUtils.collectionSizeOrDefault(parts));
                boolean complete = true;
                for (String part : (Iterable<String>) parts) {
                    Integer number = NumberParser.toIntOrNull(part);
                    if (number == null) {
                        complete = false;
                        break;
                    }
                    numbers.add(number);
                }
                // A reply counts only if it has more than four numbers and position 3 echoes the
                // first payload value; the returned value is at position 4.
                value = complete && numbers.size() > 4 && ((Number) numbers.get(3)).intValue() == payload[0]
                        ? (Integer) numbers.get(4) : null;
            } catch (Throwable t) {
                // On failure the socket is closed with the failure kept as primary, then the
                // failure is rethrown to the outer catch, which returns null.
                SafeClose.closeFinally(socket, t);
                throw t;
            }
            socket.close();
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends one packet, logs the reply text under the label and returns true once the exchange
     * completes. That includes a no-ack or timeout reply, since sendPacket reports those as text.
     * Connection or write failures return false.
     */
    public static boolean sendSicp(String label, int... payload) {
        if (!Platform.isSupported()) {
            return false;
        }
        try {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress("127.0.0.1", 5000), 1500);
                socket.setSoTimeout(1500);
                Log.i("SLS-Philips", label + " ack=[" + sendPacket(socket, buildPacket(Arrays.copyOf(payload, payload.length))) + "]");
            } catch (Throwable t) {
                SafeClose.closeFinally(socket, t);
                throw t;
            }
            socket.close();
            return true;
        } catch (Exception e) {
            Log.e("SLS-Philips", label + " socket-fail=" + e.getMessage(), e);
            return false;
        }
    }

    // Writes the packet followed by an XOR checksum; the reply starts with its own length byte
    public static String sendPacket(Socket socket, int[] packet) throws IOException {
        // The checksum XORs every packet value; for {6, 1, 0, 26, 3} it is 30, so six bytes go
        // out.
        int checksum = 0;
        for (int value : packet) {
            checksum ^= value;
        }
        int offset = 1;
        byte[] bytes = new byte[packet.length + 1];
        for (int i = 0; i < packet.length; i++) {
            // Each value is cast to byte, keeping only its low eight bits.
            bytes[i] = (byte) packet[i];
        }
        bytes[packet.length] = (byte) checksum;
        OutputStream outputStream = socket.getOutputStream();
        outputStream.write(bytes);
        outputStream.flush();
        try {
            InputStream inputStream = socket.getInputStream();
            // The first byte is the reply's total length; end of stream (-1) or zero returns
            // no-ack.
            int length = inputStream.read();
            if (length <= 0) {
                return "no-ack";
            }
            byte[] response = new byte[length];
            response[0] = (byte) length;
            int count;
            // Reads until the declared length is reached or the stream stops; offset then counts
            // the bytes actually received, including the length byte.
            for (; offset < length; offset += count) {
                count = inputStream.read(response, offset, length - offset);
                if (count <= 0) {
                    break;
                }
            }
            // Only the received bytes are joined with spaces, so a short reply yields fewer
            // tokens.
            return ListUtils.joinToString(Arrays.copyOf(response, offset), " ", new ByteFormatter(0));
        } catch (Exception e) {
            return "ack-timeout:" + e.getMessage();
        }
    }

    /**
     * Sends the command followed by args on an already-open socket. Returns the parsed reply only
     * when it has more than four numbers and position 3 echoes the command, otherwise null.
     * Failures count in the shared RetryCounter through sendAndParse.
     */
    public static final int[] sendAndMatch(RetryCounter failures, MainActivity activity, Socket socket, int command, int... args) {
        PacketBuilder builder = new PacketBuilder(2);
        int[] values = builder.values;
        int position = builder.position;
        int next = builder.position = position + 1;
        values[position] = command;
        Object[] spreads = builder.spreads;
        builder.position = position + 2;
        spreads[next] = args;
        int[] response = sendAndParse(failures, activity, socket, builder.toArray());
        if (response != null && response.length > 4 && response[3] == command) {
            return response;
        }
        return null;
    }

    // Keeps the printable ASCII bytes between the reply header and its checksum
    public static final String readString(RetryCounter failures, MainActivity activity, Socket socket, int... args) {
        int[] response = sendAndParse(failures, activity, socket, Arrays.copyOf(args, args.length));
        // A reply of five or fewer numbers carries no text, so an empty string is returned.
        if (response == null || response.length <= 5) {
            return "";
        }
        int end = response.length - 1;
        ListUtils.checkRangeEnd(end, response.length);
        // Keeps positions 4 up to the last one exclusive, dropping the header and the final
        // checksum. For example, {8, 1, 0, c, 65, 66, 32, k} keeps 65, 66, 32, which becomes "AB "
        // and trims to "AB".
        int[] payload = Arrays.copyOfRange(response, 4, end);
        ArrayList printable = new ArrayList<>();
        for (int value : payload) {
            if (32 <= value && value < 127) {
                printable.add(Integer.valueOf(value));
            }
        }
        ArrayList chars = new ArrayList<>(ListUtils.collectionSizeOrDefault(printable));
        int size = printable.size();
        for (int i = 0; i < size; i++) {
            Object item = printable.get(i);
            chars.add(Character.valueOf((char) ((Number) item).intValue()));
        }
        return StringUtils.trim(ListUtils.joinToString(chars, "", null, 62)).toString();
    }

    // Stops trying after three consecutive failed exchanges
    public static final int[] sendAndParse(RetryCounter failures, MainActivity activity, Socket socket, int... args) {
        int[] result = null;
        // Once the counter reaches three, every later call with it returns null without sending,
        // since only a successful exchange here resets it.
        if (failures.count >= 3) {
            return null;
        }
        try {
            int[] payload = Arrays.copyOf(args, args.length);
            // A reply with any token that does not parse leaves result null and is counted as a
            // failure.
            List parts = StringUtils.split(StringUtils.trim(sendPacket(socket, buildPacket(payload))).toString(), new String[]{" "});
            int[] numbers = new int[parts.size()];
            int size = parts.size();
            boolean complete = true;
            for (int i = 0; i < size; i++) {
                Integer number = NumberParser.toIntOrNull((String) parts.get(i));
                if (number == null) {
                    complete = false;
                    break;
                }
                numbers[i] = number;
            }
            if (complete) {
                result = numbers;
            }
        } catch (Exception e) {
        }
        // Success resets the count to zero, so only consecutive failures accumulate.
        if (result == null) {
            failures.count++;
        } else {
            failures.count = 0;
        }
        return result;
    }
}
