package com.pelmezo.mksludo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.onesignal.OneSignal;

import java.io.File;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityTask;
import unnamed.AndroidBridge;
import unnamed.AppWebChromeClient;
import unnamed.AppWebViewClient;
import unnamed.BackPressCallback;
import unnamed.BanCheckCallback;
import unnamed.BaseActivity;
import unnamed.ConfigResponseCallback;
import unnamed.ConfigTimeoutTask;
import unnamed.DelayedTask;
import unnamed.DialogAction;
import unnamed.DismissAction;
import unnamed.DownloadCompat;
import unnamed.DownloadReceiver;
import unnamed.DurationUtil;
import unnamed.ErrorType;
import unnamed.HttpCall;
import unnamed.HttpClient;
import unnamed.HttpClientBuilder;
import unnamed.HttpRequest;
import unnamed.InsetsListener;
import unnamed.LocalStore;
import unnamed.NetworkStateCallback;
import unnamed.NotificationClickHandler;
import unnamed.OneSignalBridge;
import unnamed.PageRetryTask;
import unnamed.PushSubscriptionObserver;
import unnamed.RequestBuilder;
import unnamed.ResultContract;
import unnamed.ResultHandler;
import unnamed.ResultLauncher;
import unnamed.RetryClickListener;
import unnamed.SessionCheckTask;
import unnamed.SessionTimer;
import unnamed.SettingsCompat;
import unnamed.SilentCallback;
import unnamed.SubscriptionRetryTask;
import unnamed.ThemeManager;
import unnamed.UrlDialogAction;
import unnamed.UserDataCallback;
import unnamed.UserStateObserver;
import unnamed.ViewUrlTask;
import unnamed.WebViewTask;

/**
 * Deprecation warnings are suppressed for the whole activity because it calls older platform APIs
 * such as NetworkInfo, setRenderPriority, setSystemUiVisibility and PackageInfo.versionCode next
 * to their newer replacements, choosing between them by SDK level.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends BaseActivity {
    
    private static final String TAG = "MainActivity";
    /**
     * Value that retryCount returns to after loadWebsite or a no-internet error; the unknown-error
     * branch of handleWebViewError retries only while retryCount still equals it, so changing this
     * constant changes every retry budget.
     */
    public static final int INITIAL_RETRY = 0;
    
    /**
     * The four views are looked up in onCreate after setContentView; if any is missing, onCreate
     * finishes the activity, so the later methods can treat them as present during normal
     * operation.
     */
    public WebView webView;
    public ProgressBar loadingView;
    public TextView errorTextView;
    public Button retryButton;
    
    // Configuration
    public String baseUrl;
    /**
     * Defaults to an empty string rather than null when the config lacks the key, and
     * checkBanStatus skips the network request entirely while it is empty.
     */
    public String banCheckUrl;
    /**
     * Raw query fragment read from the config key initial_peramettar; appendQueryParams adds it
     * unencoded, and only to the first load of the config base URL while initialParamsPending is
     * true.
     */
    public String initialParams;
    /**
     * applyConfig turns a missing value into an empty string, but loadFallbackConfig sets it to
     * null, so readers must handle both.
     */
    public String helpUrl;
    /**
     * Kept so applyConfig can compare a newly parsed app ID against the previous one and drop the
     * stored subscription ID when they differ.
     */
    public String oneSignalAppId;
    
    // Device and OneSignal IDs
    public String deviceId;
    /**
     * Push subscription ID sent as onesignal_id; it is filled lazily from OneSignal by
     * initOneSignal, appendQueryParams and appendBackButtonParams whenever it is still null or
     * empty, and cleared when the configured app ID changes.
     */
    public String oneSignalId;
    
    // Back button redirect configuration
    public JSONObject backButtonConfig;
    
    // In-app WebView URL configuration
    public ArrayList<String> inAppUrlPatterns;
    /**
     * Rebuilt as a new list on every applyConfig and loadFallbackConfig, so repeated config loads
     * replace the patterns instead of appending duplicates.
     */
    public ArrayList<String> externalUrlPatterns;
    
    // App settings
    public JSONObject appSettings;
    /**
     * When null, checkAppVersion skips the version comparison and goes straight to initOneSignal;
     * showUpdateDialog needs it non-null.
     */
    public JSONObject appUpdateConfig;
    
    // Auto-reconnect
    public ConnectivityManager connectivityManager;
    /**
     * Only created on API 24 and above; onDestroy unregisters it only when it is non-null, so
     * older devices register and unregister nothing.
     */
    public NetworkStateCallback networkCallback;
    /**
     * onNetworkRestored acts only on a change from false to true, so repeated availability
     * callbacks while already online do nothing.
     */
    public boolean networkAvailable = true;
    /**
     * Set by showOfflineGame so the bundled offline page is loaded at most once per offline
     * episode, and read by onNetworkRestored to decide whether a reconnect is scheduled.
     */
    public boolean offlineMode = false;
    
    
    // Flag to track if config is loaded
    public boolean configLoaded = false;
    /**
     * While true, loadWebsite hides the loader and returns without loading anything.
     */
    public boolean banned = false; // Track ban status
    /**
     * Set at the end of setupWebView just before the first load; initOneSignal calls setupWebView
     * only while this is still false.
     */
    public boolean webSetupDone = false;
    // Initial parameters are appended only to the first base URL load
    public boolean initialParamsPending = true;
    
    // SharedPreferences for config caching
    public SharedPreferences configPrefs;
    // Local key-value storage
    public LocalStore storage;
    
    // Local store for user login data caching
    public SharedPreferences loginPrefs;
    // Session timer
    public SessionTimer sessionTimer;
    
    public boolean cleanupRequested = false;
    // File upload callback
    public ValueCallback<Uri[]> fileCallback;
    // File chooser launcher
    public ResultLauncher chooserLauncher;
    
    
    // Permission strings
    public final String[] mediaPermissions = {
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO
    };
    
    public final String[] storagePermissions = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.BLUETOOTH
    };
    
    // Retry counter for page load errors
    public int retryCount = INITIAL_RETRY;
    /**
     * Shared main-thread handler for page retries; loadWebsite removes every callback and message
     * on it, so retries must be posted here to be cancelled by an explicit reload.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    /**
     * The order of steps matters: preferences must exist before handleAppUpdate clears them, the
     * layout must be set before any findViewById, and the config is applied last because
     * applyConfig can call setupWebView, which needs the views and preferences.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
            // Initialize SharedPreferences for caching
            configPrefs = getSharedPreferences("app_config_cache", MODE_PRIVATE);
            // Assigned before handleAppUpdate runs, because on a version change that method clears
            // these login preferences and checks them for null first.
            loginPrefs = getSharedPreferences("user_login_cache", MODE_PRIVATE);
            
            // Handle app updates first
            handleAppUpdate();
            
            // Ensure status bar and navigation bar are visible
            ensureStatusBarVisible();
            
            // ensureStatusBarVisible has already run on the window; from here on findViewById can
            // resolve the views declared in the layout.
            setContentView(R.layout.activity_main);
            
            // Setup network connectivity monitoring
            registerNetworkCallback();
            
            // Register the file chooser result launcher
            chooserLauncher = resultRegistry.register("activity_rq#" + nextRequestCode.getAndIncrement(), this,
                    new ResultContract(), new ResultHandler(this));
            
            // Register back button handler
            getBackDispatcher().addCallback(this, new BackPressCallback(this));
            
            // Initialize local storage
            storage = LocalStore.getInstance(this);
            // DelayedTask runs on its own thread so onCreate does not wait for it.
            new Thread(new DelayedTask()).start();
            
            // Initialize the shared session timer
            if (SessionTimer.instance == null) {
                // The session timer is a static singleton, so only the first activity instance
                // records the start time in milliseconds and a recreated activity keeps measuring
                // from the original start.
                SessionTimer newTimer = new SessionTimer();
                getApplicationContext();
                newTimer.startTime = System.currentTimeMillis();
                SessionTimer.instance = newTimer;
            }
            sessionTimer = SessionTimer.instance;
            Handler sessionHandler = new Handler(Looper.getMainLooper());
            // SessionCheckTask receives the handler it was posted on; its first run is 30000 ms
            // after creation.
            sessionHandler.postDelayed(new SessionCheckTask(sessionTimer, sessionHandler), 30000L);
            
            // The theme mode comes from the ThemeManager preferences, with "auto" when nothing is
            // stored.
            ThemeManager.applyTheme(ThemeManager.getInstance(this).prefs.getString("theme_mode", "auto"));
            
            // Initialize WebView with default background
            webView = findViewById(R.id.webview);
            if (webView != null) {
                // White is the normal starting background; ensureWebView uses a dark background
                // only when it has to re-find or rebuild the view.
                webView.setBackgroundColor(Color.WHITE); // Default white background
            }
            
            // Setup system window insets for full-screen layout
            try {
                // A failure while installing the insets listener is logged and startup continues,
                // since the layout still works without it.
                View mainLayout = findViewById(R.id.main_layout);
                if (mainLayout != null) {
                    mainLayout.setOnApplyWindowInsetsListener(new InsetsListener(this));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error setting up system window insets", e);
            }
            
            loadingView = findViewById(R.id.loading_progress);
            errorTextView = findViewById(R.id.error_message);
            retryButton = findViewById(R.id.retry_button);
            
            // Any missing view ends the activity here, because the retry button listener and the
            // loading and error helpers rely on these references.
            if (webView == null || loadingView == null || errorTextView == null || retryButton == null) {
                Log.e(TAG, "Critical error: One or more views not found in layout");
                Toast.makeText(this, "App initialization failed", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            
            retryButton.setOnClickListener(new RetryClickListener(this));
            
            // Get device ID
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            
            // Set notification data if available
            handleIntentExtras(getIntent());
            
            // A launch flagged as a background config update applies a still-valid cached config
            // at once, with OneSignal initialisation, and starts ActivityTask code 4 on a new
            // thread; otherwise fetchRemoteConfig(false) runs, which itself applies the cache
            // first when it is valid.
            if (getIntent().getBooleanExtra("background_config_update", false)) {
                // Started for a background config update
                String cachedConfig = getCachedConfig();
                if (cachedConfig != null) {
                    // Apply cached config immediately
                    applyConfig(cachedConfig, true); // true = initialize OneSignal
                    new Thread(new ActivityTask(this, 4)).start();
                } else {
                    // No cache, fetch immediately
                    fetchRemoteConfig(false);
                }
            } else {
                // Regular startup, fetch immediately
                fetchRemoteConfig(false);
            }
            
            
        } catch (Exception e) {
            // Any exception during startup, including a RuntimeException from applyConfig for a
            // missing base_url, ends here with a toast and finish().
            Log.e(TAG, "Critical error in MainActivity onCreate", e);
            Toast.makeText(this, "App initialization failed", Toast.LENGTH_LONG).show();
            finish();
        }
    }
    
    /**
     * Configures the WebView and triggers the first page load; it returns quietly when
     * ensureWebView fails or the config is not loaded yet, and applyConfig or initOneSignal call
     * it again later. Each successful call reapplies all settings, attaches fresh clients and
     * bridges and ends with loadWebsite.
     */
    public final void setupWebView() {
        // Skip setup if WebView is not available
        if (!ensureWebView()) {
            Log.e(TAG, "Cannot setup WebView - validation failed");
            return;
        }
        
        // Skip setup if config is not loaded yet - we'll be called again when it is
        if (!configLoaded) {
            Log.w(TAG, "Cannot setup WebView - config not loaded yet, will retry once config is ready");
            return;
        }
        
        // All settings below are written on the view's WebSettings object, so they take effect for
        // the next load started by loadWebsite.
        WebSettings webSettings = webView.getSettings();
        
        // Cache strategy based on install time
        if (isRecentInstall()) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // Database and DOM storage are enabled so the page's localStorage works, which
        // saveLoginSession later reads through JavaScript.
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        // JavaScript is required for the two JavaScript interfaces attached at the end of this
        // method and for the localStorage script in saveLoginSession.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Read once and reused for the API 26 and API 28 checks below.
        int currentapiVersion = Build.VERSION.SDK_INT;

        // Hardware-accelerated rendering
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        
        // Set high render priority
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // API 26+ settings
        if (currentapiVersion >= Build.VERSION_CODES.O) {
            // Settings that exist only from API 26 are applied through SettingsCompat so this
            // class compiles and runs on older levels.
            SettingsCompat.applyOreoSettings(webSettings);
        }
        
        // File and content access stay on for the WebView, while the two file-URL flags below keep
        // file pages from reading other files or origins.
        webSettings.setAllowFileAccess(true);
        
        webSettings.setAllowContentAccess(true);
        
        // Block HTTP content on HTTPS pages
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        
        // Viewport and zoom settings
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        
        // Enable user interaction
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setGeolocationEnabled(true);
        // Disable multiple windows
        webSettings.setSupportMultipleWindows(false);

        // Layout
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // Text zoom
        webSettings.setTextZoom(100);

        // Plugins off
        webSettings.setPluginState(WebSettings.PluginState.OFF);
        
        
        // User agent suffix for the app
        String userAgent = webSettings.getUserAgentString();
        // The app token is appended to the platform user agent string, so the original browser
        // identification is kept in front of it.
        webSettings.setUserAgentString(userAgent + " skplayerzoneApp/1.0 FastLoad");

        // Disable WebView debugging
        if (currentapiVersion >= Build.VERSION_CODES.P) {
            // Remote debugging of web contents is switched off only on API 28 and above; lower
            // levels keep the platform default.
            WebView.setWebContentsDebuggingEnabled(false);
        }
        
        
        // Enable cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are accepted only for this WebView instance, alongside first-party
        // cookies enabled above.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        
        // Load cached login session automatically on every app start (only if within 30 days)
        try {
            // A saved session is restored only if its timestamp is positive and younger than 30
            // days, which is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms computed in long
            // arithmetic; a timestamp of 0 means nothing was saved.
            long lastLoginTime = loginPrefs.getLong("login_timestamp", 0);
            long currentTime = System.currentTimeMillis();
            long thirtyDaysInMs = 30L * 24 * 60 * 60 * 1000; // 30 days in milliseconds
            
            // Example: a login saved 10 days ago restores cookies, one saved 31 days ago clears
            // every key in the login preferences, and a stored 0 leaves the preferences untouched.
            if (lastLoginTime > 0 && (currentTime - lastLoginTime) < thirtyDaysInMs) {
                String cachedCookies = loginPrefs.getString("user_cookies", "");
                String cachedUserData = loginPrefs.getString("user_data", "");
                // restoreCookies is called before any page is loaded, so the view's current URL is
                // null and the cookies are set only on the configured base URL.
                if (!cachedCookies.isEmpty()) {
                    restoreCookies(cachedCookies);
                }
            } else if (lastLoginTime > 0) {
                // Cache expired, clear it
                try {
                    SharedPreferences.Editor editor = loginPrefs.edit();
                    editor.clear();
                    editor.apply();
                } catch (Exception e) {
                    Log.e(TAG, "Error clearing login cache", e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error restoring login session", e);
        }
        
        // Preload work in the background (non-blocking)
        try {
            // Only preload if base URL is available - don't let errors block
            if (baseUrl != null && !baseUrl.isEmpty()) {
                // ActivityTask code 8 runs on a new thread only when a base URL is known; code 9
                // is posted to the main looper one second later regardless.
                new Thread(new ActivityTask(this, 8)).start();
            } else {
                Log.w(TAG, "Cannot preload DNS - no base URL available");
            }
            
            new Handler(Looper.getMainLooper()).postDelayed(new ActivityTask(this, 9), 1000);
        } catch (Exception e) {
            Log.e(TAG, "Error in preload initialization (not critical)", e);
            // Continue - preload failure should not block app initialization
        }
        
        // The clients receive this activity so they can route page events back to methods such as
        // handleWebViewError and isInAppUrl.
        webView.setWebViewClient(new AppWebViewClient(this));
        
        webView.setWebChromeClient(new AppWebChromeClient(this));
        
        // Add JavaScript interface for OneSignal integration
        webView.addJavascriptInterface(new OneSignalBridge(this), "OneSignalInterface");
        
        // Add JavaScript interface for Android functionality
        webView.addJavascriptInterface(new AndroidBridge(this), "Android");
        
        // The flag is set before loading so that initOneSignal, which may run during or after the
        // load, does not repeat the setup.
        webSetupDone = true;
        loadWebsite();
    }
    
    // Checks whether the activity is in a usable state
    public static boolean isAppActive(MainActivity mainActivity) {
        // Returns false when the view is missing or its settings cannot be read, when neither a
        // loaded config nor a cached base URL exists, or when the window lacks focus; any
        // exception also yields false.
        WebView view;
        try {
            view = mainActivity.webView;
            if (view == null) {
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking app state", e);
            return false;
        }
        try {
            view.getSettings();
        } catch (Exception e) {
            return false;
        }
        try {
            if (!mainActivity.configLoaded && mainActivity.getCachedBaseUrl() == null) {
                return false;
            }
            
            if (!mainActivity.hasWindowFocus()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error checking app state", e);
            return false;
        }
    }
    
    /**
     * Reads base_url straight from the cached config JSON without the version and age checks that
     * getCachedConfig applies, so a stale cache still supplies a URL; a missing cache or
     * unparsable JSON returns null.
     */
    public final String getCachedBaseUrl() {
        try {
            String configJson = configPrefs.getString("config_data", null);
            if (configJson != null) {
                JSONObject config = new JSONObject(configJson);
                return config.optString("base_url", null);
            }
        } catch (Exception e) {
            // Ignore cache read errors
        }
        return null;
    }
    
    /**
     * Decides whether a URL stays inside the WebView. Checks run in order: script, data, blob and
     * bundled-asset URLs first, then the config domain through isBaseDomainUrl, then the config
     * substrings; a null or empty URL is never in-app.
     */
    public static boolean isInAppUrl(MainActivity mainActivity, String url) {
        if (url == null || url.isEmpty()) return false;
        
        // Lowercasing applies only to the scheme checks; "javascript:" matches anywhere in the
        // URL, the other three only as prefixes.
        String urlLower = url.toLowerCase();
        if (urlLower.contains("javascript:") || 
            urlLower.startsWith("data:") || 
            urlLower.startsWith("blob:") ||
            urlLower.startsWith("file:///android_asset/")) {
            return true;
        }
        
        // Domain matching is attempted only with a non-empty base URL, because isBaseDomainUrl
        // would otherwise drop to the fallback domain logic.
        if (mainActivity.baseUrl != null && !mainActivity.baseUrl.isEmpty()) {
            if (mainActivity.isBaseDomainUrl(url)) {
                return true;
            }
        }
        
        if (mainActivity.inAppUrlPatterns != null && !mainActivity.inAppUrlPatterns.isEmpty()) {
            // Patterns are matched before the query and fragment
            String urlWithoutQuery = url.split("[?#]", 2)[0];
            for (String pattern : mainActivity.inAppUrlPatterns) {
                if (urlWithoutQuery.contains(pattern)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * URLs containing "login" get a WebViewTask on the given view after 1000 ms; every other URL,
     * including null, gets an immediate forceRefreshWebView.
     */
    public final void handleBlankScreen(WebView view, String url) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        try {
            Log.w(TAG, "\ud83d\udd27 Handling blank screen for URL: " + url);
            // The index.php branch and the final branch do the same thing, so only the "login"
            // check changes the outcome.
            if (url != null && url.toLowerCase().contains("login")) {
                mainHandler.postDelayed(new WebViewTask(view), 1000);
            } else if (url != null && url.toLowerCase().contains("index.php")) {
                forceRefreshWebView();
            } else {
                forceRefreshWebView();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling blank screen", e);
        }
    }
    
    /**
     * Wipes HTTP cache, history, form data and every cookie, including any logged-in session in
     * the WebView, then shows a blank page and posts ActivityTask code 3 after 500 ms to continue.
     */
    public final void forceRefreshWebView() {
        try {
            if (webView != null) {
                webView.clearCache(true);
                webView.clearHistory();
                webView.clearFormData();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookies(null);
                cookieManager.flush();

                // If recent install, also clear the cached config
                if (isRecentInstall()) {
                    // The cached config is dropped only within 24 hours of install or update, so
                    // older installs keep their config across a forced refresh.
                    clearConfigCache();
                }

                // Loading about:blank first empties the visible page; onResume also treats
                // about:blank as a blank screen if the activity resumes in this window.
                webView.loadUrl("about:blank");
                new Handler(Looper.getMainLooper()).postDelayed(new ActivityTask(this, 3), 500);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error force refreshing WebView", e);
        }
    }
    
    /**
     * Unlike forceRefreshWebView this always clears the config cache and never navigates; cookies
     * are removed even when no WebView exists yet, as during handleAppUpdate in onCreate.
     */
    public final void clearAllCache() {
        try {
            clearConfigCache(); // Clears SharedPreferences for config
            
            if (webView != null) {
                webView.clearCache(true);
                webView.clearHistory();
                webView.clearFormData();
            }
            
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } catch (Exception e) {
            Log.e(TAG, "Error clearing all cache", e);
        }
    }
    
    /**
     * Returns false until app_settings has been parsed, so no spinner appears during the first
     * config fetch unless a cached or fallback config has already set it.
     */
    public final boolean isLoadingIndicatorEnabled() {
        try {
            if (appSettings != null) {
                return appSettings.optBoolean("show_loading_indicator", false);
            }
        } catch (Exception e) {
            Log.e(TAG, "\u274c Error checking loading indicator setting", e);
        }
        return false; // Default to false if config not loaded
    }

    /**
     * Visibility is changed only when the config setting allows it; hideLoadingInterface, by
     * contrast, hides the spinner unconditionally.
     */
    public final void showLoadingIndicator() {
        try {
            if (!isLoadingIndicatorEnabled()) {
                return;
            }
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error showing loading interface", e);
        }
    }
    
    public final void hideLoadingInterface() {
        try {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error hiding loading interface", e);
        }
    }
    
    /**
     * The spinner is hidden first so the error text and retry button never appear on top of a
     * running loader; both views must exist for either to be shown.
     */
    public final void showErrorInterface() {
        try {
            hideLoadingInterface();
            if (errorTextView != null && retryButton != null) {
                errorTextView.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error showing error interface", e);
        }
    }
    
    public final void hideErrorInterface() {
        try {
            if (errorTextView != null && retryButton != null) {
                errorTextView.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error hiding error interface", e);
        }
    }
    
    
    /**
     * Maps a WebView load error to an ErrorType, shows a matching inline HTML page and schedules
     * retries. All branches share retryCount, which loadWebsite resets, and post on mainHandler,
     * so an explicit reload cancels pending retries and restores the full budget.
     */
    public static void handleWebViewError(MainActivity mainActivity, WebView view, String failingUrl, int errorCode, String description) {
        Handler mainHandler = mainActivity.mainHandler;
        // Hide loading indicator immediately
        mainActivity.hideLoadingInterface();
        
        
        // Determine error type and handle accordingly
        mainActivity.isNetworkConnected();
        // UNKNOWN stays the result for error codes not listed below and, on old devices, for
        // descriptions that match no keyword while a connection exists.
        ErrorType errorType = ErrorType.UNKNOWN;
        
        // From API 23 the error code decides; older levels classify by keywords in the description
        // text instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (errorCode) {
                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                    errorType = ErrorType.SSL_ERROR;
                    break;
                case WebViewClient.ERROR_TIMEOUT:
                    errorType = ErrorType.TIMEOUT;
                    break;
                case WebViewClient.ERROR_CONNECT:
                    // A connect error becomes NO_INTERNET when the device has no active
                    // internet-capable network, otherwise CONNECTION_REFUSED.
                    if (!mainActivity.isNetworkConnected()) {
                        errorType = ErrorType.NO_INTERNET;
                    } else {
                        errorType = ErrorType.CONNECTION_REFUSED;
                    }
                    break;
                case WebViewClient.ERROR_HOST_LOOKUP:
                    errorType = ErrorType.DNS_ERROR;
                    break;
                // Unknown errors whose description contains err_name_not_resolved, in any case,
                // are treated as DNS failures so they get the DNS retry schedule.
                case WebViewClient.ERROR_UNKNOWN:
                    // Unknown errors may still be unresolved host names
                    if (description != null && description.toLowerCase().contains("err_name_not_resolved")) {
                        errorType = ErrorType.DNS_ERROR;
                    } else {
                        errorType = ErrorType.UNKNOWN;
                    }
                    break;
                default:
                    errorType = ErrorType.UNKNOWN;
                    break;
            }
        } else if (description != null) {
            // For older Android versions, check description
            String lowerDesc = description.toLowerCase();
            // Keyword order matters: "host" is tested before "ssl", so a description containing
            // both counts as a DNS error, and connectivity is checked only when no keyword
            // matched.
            if (lowerDesc.contains("dns") || lowerDesc.contains("name_not_resolved") || lowerDesc.contains("host")) {
                errorType = ErrorType.DNS_ERROR;
            } else if (lowerDesc.contains("timeout")) {
                errorType = ErrorType.TIMEOUT;
            } else if (lowerDesc.contains("ssl") || lowerDesc.contains("certificate")) {
                errorType = ErrorType.SSL_ERROR;
            } else if (!mainActivity.isNetworkConnected()) {
                errorType = ErrorType.NO_INTERNET;
            }
        } else if (!mainActivity.isNetworkConnected()) {
            // With no description on an old device, only a missing connection produces
            // NO_INTERNET; otherwise the error stays UNKNOWN.
            errorType = ErrorType.NO_INTERNET;
        }
        
        // Handle based on error type - showing offline game as fallback
        switch (errorType) {
            case NO_INTERNET:
                Log.w(TAG, "\ud83d\udce1 No Internet Connection");
                // Show offline game instead of error screen
                mainActivity.showOfflineGame();
                // The counter is reset so that a later error after reconnecting starts with a full
                // retry budget.
                mainActivity.retryCount = INITIAL_RETRY;
                break;
                
            case DNS_ERROR:
                Log.w(TAG, "\ud83c\udf10 DNS Error - Cannot resolve domain name");
                String dnsHtml = "<!DOCTYPE html>" +
                    "<html><head>" +
                    "    <meta charset='UTF-8'>" +
                    "    <meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                    "    <title>Connection Error</title>" +
                    "    <style>" +
                    "        * { margin: 0; padding: 0; box-sizing: border-box; }" +
                    "        body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; " +
                    "background: linear-gradient(135deg, #667eea 0%, #764ba2 100%); color: white; " +
                    "display: flex; align-items: center; justify-content: center; min-height: 100vh; padding: 20px; }" +
                    "        .error-container { text-align: center; max-width: 500px; }" +
                    "        .error-icon { font-size: 80px; margin-bottom: 20px; opacity: 0.9; animation: pulse 2s infinite; }" +
                    "        @keyframes pulse { 0%, 100% { transform: scale(1); } 50% { transform: scale(1.1); } }" +
                    "        h1 { font-size: 28px; margin-bottom: 15px; font-weight: 600; }" +
                    "        p { font-size: 16px; line-height: 1.6; opacity: 0.9; margin-bottom: 10px; }" +
                    "        .error-code { font-size: 14px; opacity: 0.7; margin-top: 20px; font-family: monospace; " +
                    "background: rgba(0,0,0,0.2); padding: 10px; border-radius: 5px; }" +
                    "        .retry-info { margin-top: 20px; font-size: 14px; opacity: 0.8; }" +
                    "        .spinner { border: 3px solid rgba(255,255,255,0.3); border-top: 3px solid white; " +
                    "border-radius: 50%; width: 40px; height: 40px; animation: spin 1s linear infinite; " +
                    "margin: 20px auto; }" +
                    "        @keyframes spin { 0% { transform: rotate(0deg); } 100% { transform: rotate(360deg); } }" +
                    "    </style>" +
                    "</head><body>" +
                    "    <div class='error-container'>" +
                    "        <div class='error-icon'>\ud83c\udf10</div>" +
                    "        <h1>Cannot Reach Server</h1>" +
                    "        <p>We're having trouble connecting to the server. This could be a temporary DNS issue.</p>" +
                    "        <p><strong>What we're doing:</strong></p>" +
                    "        <p>\u2022 Automatically retrying connection<br>" +
                    "\u2022 Checking network connectivity<br>" +
                    "\u2022 Waiting for server response</p>" +
                    "        <div class='spinner'></div>" +
                    "        <div class='retry-info'>Retrying automatically...</div>" +
                    "        <div class='error-code'>ERR_NAME_NOT_RESOLVED</div>" +
                    "    </div>" +
                    "</body></html>";
                // A null base URL with failingUrl as history URL keeps the failing address as the
                // page's history entry while the inline HTML is displayed.
                view.loadDataWithBaseURL(null, dnsHtml, "text/html", "UTF-8", failingUrl);
                // Auto-retry with exponential backoff, then show offline game
                if (mainActivity.retryCount < 3) {
                    // Delay is 2000 × 1.5^(n − 1) ms for attempt n: 2000, 3000 and 4500 ms for
                    // attempts 1 to 3; the fourth consecutive DNS error instead posts ActivityTask
                    // code 11 after 3000 ms.
                    mainActivity.retryCount++;
                    int retryDelay = (int) (2000 * Math.pow(1.5, mainActivity.retryCount - 1));
                    mainHandler.postDelayed(new PageRetryTask(mainActivity, view, failingUrl), retryDelay);
                } else {
                    // After max retries, show offline game
                    Log.w(TAG, "Max retries reached for DNS error - showing offline game");
                    // This fallback also fires when earlier errors of other types have already
                    // raised the shared counter to 3, not only after three DNS failures.
                    mainHandler.postDelayed(new ActivityTask(mainActivity, 11), 3000);
                }
                break;
                
            case TIMEOUT:
                Log.w(TAG, "\u23f1\ufe0f Connection Timeout");
                String timeoutHtml = "<!DOCTYPE html>" +
                    "<html><head>" +
                    "    <meta charset='UTF-8'>" +
                    "    <meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                    "    <title>Connection Timeout</title>" +
                    "    <style>" +
                    "        * { margin: 0; padding: 0; box-sizing: border-box; }" +
                    "        body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; " +
                    "background: linear-gradient(135deg, #f093fb 0%, #f5576c 100%); color: white; " +
                    "display: flex; align-items: center; justify-content: center; min-height: 100vh; padding: 20px; }" +
                    "        .error-container { text-align: center; max-width: 500px; }" +
                    "        .error-icon { font-size: 80px; margin-bottom: 20px; }" +
                    "        h1 { font-size: 28px; margin-bottom: 15px; font-weight: 600; }" +
                    "        p { font-size: 16px; line-height: 1.6; opacity: 0.9; margin-bottom: 10px; }" +
                    "        .spinner { border: 3px solid rgba(255,255,255,0.3); border-top: 3px solid white; " +
                    "border-radius: 50%; width: 40px; height: 40px; animation: spin 1s linear infinite; " +
                    "margin: 20px auto; }" +
                    "        @keyframes spin { 0% { transform: rotate(0deg); } 100% { transform: rotate(360deg); } }" +
                    "    </style>" +
                    "</head><body>" +
                    "    <div class='error-container'>" +
                    "        <div class='error-icon'>\u23f1\ufe0f</div>" +
                    "        <h1>Connection Timeout</h1>" +
                    "        <p>The server is taking too long to respond. This might be due to slow network or high server load.</p>" +
                    "        <div class='spinner'></div>" +
                    "        <p>Retrying with extended timeout...</p>" +
                    "    </div>" +
                    "</body></html>";
                // The timeout page replaces the current content the same way, with the failing URL
                // as its history entry.
                view.loadDataWithBaseURL(null, timeoutHtml, "text/html", "UTF-8", failingUrl);
                // Retry with longer delay, then show offline game
                if (mainActivity.retryCount < 3) {
                    // Delay grows linearly as 3000 × n ms, giving 3000, 6000 and 9000 ms; after
                    // that, ActivityTask code 10 is posted after 3000 ms.
                    mainActivity.retryCount++;
                    int timeoutRetryDelay = 3000 * mainActivity.retryCount;
                    mainHandler.postDelayed(new PageRetryTask(mainActivity, view, failingUrl), timeoutRetryDelay);
                } else {
                    // After max retries, show offline game
                    Log.w(TAG, "Max retries reached for timeout - showing offline game");
                    // Reached whenever retryCount is already 3 or more, whichever error types
                    // raised it.
                    mainHandler.postDelayed(new ActivityTask(mainActivity, 10), 3000);
                }
                break;
                
            case CONNECTION_REFUSED:
                Log.w(TAG, "\ud83d\udeab Connection Refused");
                String refusedHtml = "<!DOCTYPE html>" +
                    "<html><head>" +
                    "    <meta charset='UTF-8'>" +
                    "    <meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                    "    <title>Connection Refused</title>" +
                    "    <style>" +
                    "        * { margin: 0; padding: 0; box-sizing: border-box; }" +
                    "        body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; " +
                    "background: linear-gradient(135deg, #fa709a 0%, #fee140 100%); color: white; " +
                    "display: flex; align-items: center; justify-content: center; min-height: 100vh; padding: 20px; }" +
                    "        .error-container { text-align: center; max-width: 500px; }" +
                    "        .error-icon { font-size: 80px; margin-bottom: 20px; }" +
                    "        h1 { font-size: 28px; margin-bottom: 15px; font-weight: 600; }" +
                    "        p { font-size: 16px; line-height: 1.6; opacity: 0.9; margin-bottom: 10px; }" +
                    "    </style>" +
                    "</head><body>" +
                    "    <div class='error-container'>" +
                    "        <div class='error-icon'>\ud83d\udeab</div>" +
                    "        <h1>Server Unavailable</h1>" +
                    "        <p>The server is currently not accepting connections. This might be temporary maintenance.</p>" +
                    "        <p>We'll keep trying...</p>" +
                    "    </div>" +
                    "</body></html>";
                // Refused connections get their own page and at most two retries, with no
                // follow-up task once the budget is used.
                view.loadDataWithBaseURL(null, refusedHtml, "text/html", "UTF-8", failingUrl);
                // Retry with growing delay, up to two times
                if (mainActivity.retryCount < 2) {
                    // Delay is 5000 × n ms, so 5000 then 10000 ms; if other errors already raised
                    // retryCount to 2, no retry is scheduled at all.
                    mainActivity.retryCount++;
                    int refusedRetryDelay = 5000 * mainActivity.retryCount;
                    mainHandler.postDelayed(new PageRetryTask(mainActivity, view, failingUrl), refusedRetryDelay);
                }
                break;
                
            case SSL_ERROR:
                Log.w(TAG, "\ud83d\udd12 SSL Certificate Error");
                String sslHtml = "<!DOCTYPE html>" +
                    "<html><head>" +
                    "    <meta charset='UTF-8'>" +
                    "    <meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                    "    <title>Security Error</title>" +
                    "    <style>" +
                    "        * { margin: 0; padding: 0; box-sizing: border-box; }" +
                    "        body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; " +
                    "background: linear-gradient(135deg, #ff6b6b 0%, #ee5a6f 100%); color: white; " +
                    "display: flex; align-items: center; justify-content: center; min-height: 100vh; padding: 20px; }" +
                    "        .error-container { text-align: center; max-width: 500px; }" +
                    "        .error-icon { font-size: 80px; margin-bottom: 20px; }" +
                    "        h1 { font-size: 28px; margin-bottom: 15px; font-weight: 600; }" +
                    "        p { font-size: 16px; line-height: 1.6; opacity: 0.9; margin-bottom: 10px; }" +
                    "    </style>" +
                    "</head><body>" +
                    "    <div class='error-container'>" +
                    "        <div class='error-icon'>\ud83d\udd12</div>" +
                    "        <h1>Security Certificate Error</h1>" +
                    "        <p>There's an issue with the website's security certificate. This might be a temporary problem.</p>" +
                    "        <p>Please check your device's date and time settings.</p>" +
                    "    </div>" +
                    "</body></html>";
                // SSL failures are shown without any retry and leave retryCount unchanged.
                view.loadDataWithBaseURL(null, sslHtml, "text/html", "UTF-8", failingUrl);
                // No auto-retry for SSL errors
                break;
                
            case SERVER_ERROR:
                Log.w(TAG, "\u26a0\ufe0f Server Error");
                String serverHtml = "<!DOCTYPE html>" +
                    "<html><head>" +
                    "    <meta charset='UTF-8'>" +
                    "    <meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                    "    <title>Server Error</title>" +
                    "    <style>" +
                    "        * { margin: 0; padding: 0; box-sizing: border-box; }" +
                    "        body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; " +
                    "background: linear-gradient(135deg, #4facfe 0%, #00f2fe 100%); color: white; " +
                    "display: flex; align-items: center; justify-content: center; min-height: 100vh; padding: 20px; }" +
                    "        .error-container { text-align: center; max-width: 500px; }" +
                    "        .error-icon { font-size: 80px; margin-bottom: 20px; }" +
                    "        h1 { font-size: 28px; margin-bottom: 15px; font-weight: 600; }" +
                    "        p { font-size: 16px; line-height: 1.6; opacity: 0.9; margin-bottom: 10px; }" +
                    "        .spinner { border: 3px solid rgba(255,255,255,0.3); border-top: 3px solid white; " +
                    "border-radius: 50%; width: 40px; height: 40px; animation: spin 1s linear infinite; " +
                    "margin: 20px auto; }" +
                    "        @keyframes spin { 0% { transform: rotate(0deg); } 100% { transform: rotate(360deg); } }" +
                    "    </style>" +
                    "</head><body>" +
                    "    <div class='error-container'>" +
                    "        <div class='error-icon'>\u26a0\ufe0f</div>" +
                    "        <h1>Server Error</h1>" +
                    "        <p>The server encountered an unexpected error. We're automatically retrying...</p>" +
                    "        <div class='spinner'></div>" +
                    "    </div>" +
                    "</body></html>";
                view.loadDataWithBaseURL(null, serverHtml, "text/html", "UTF-8", failingUrl);
                // Retry server errors up to three times
                if (mainActivity.retryCount < 3) {
                    // Delay is 4000 × n ms, so 4000, 8000 and 12000 ms; ViewUrlTask gets only the
                    // view and URL, not the activity.
                    mainActivity.retryCount++;
                    int serverRetryDelay = 4000 * mainActivity.retryCount;
                    mainHandler.postDelayed(new ViewUrlTask(view, failingUrl), serverRetryDelay);
                }
                break;
                
            case UNKNOWN:
            default:
                Log.w(TAG, "\u2753 Unknown Error: " + description);
                String unknownHtml = "<!DOCTYPE html>" +
                    "<html><head>" +
                    "    <meta charset='UTF-8'>" +
                    "    <meta name='viewport' content='width=device-width, initial-scale=1.0'>" +
                    "    <title>Connection Error</title>" +
                    "    <style>" +
                    "        * { margin: 0; padding: 0; box-sizing: border-box; }" +
                    "        body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; " +
                    "background: linear-gradient(135deg, #667eea 0%, #764ba2 100%); color: white; " +
                    "display: flex; align-items: center; justify-content: center; min-height: 100vh; padding: 20px; }" +
                    "        .error-container { text-align: center; max-width: 500px; }" +
                    "        .error-icon { font-size: 80px; margin-bottom: 20px; }" +
                    "        h1 { font-size: 28px; margin-bottom: 15px; font-weight: 600; }" +
                    "        p { font-size: 16px; line-height: 1.6; opacity: 0.9; margin-bottom: 10px; }" +
                    "        .spinner { border: 3px solid rgba(255,255,255,0.3); border-top: 3px solid white; " +
                    "border-radius: 50%; width: 40px; height: 40px; animation: spin 1s linear infinite; " +
                    "margin: 20px auto; }" +
                    "        @keyframes spin { 0% { transform: rotate(0deg); } 100% { transform: rotate(360deg); } }" +
                    "    </style>" +
                    "</head><body>" +
                    "    <div class='error-container'>" +
                    "        <div class='error-icon'>\u26a0\ufe0f</div>" +
                    "        <h1>Connection Error</h1>" +
                    "        <p>We're having trouble loading the page. Retrying...</p>" +
                    "        <div class='spinner'></div>" +
                    "    </div>" +
                    "</body></html>";
                view.loadDataWithBaseURL(null, unknownHtml, "text/html", "UTF-8", failingUrl);
                // The unknown branch retries exactly once after 3000 ms, and only when no earlier
                // error has raised the counter; a second unknown error leaves the error page in
                // place.
                if (mainActivity.retryCount == INITIAL_RETRY) {
                    mainActivity.retryCount++;
                    mainHandler.postDelayed(new PageRetryTask(mainActivity, view, failingUrl), 3000);
                }
                break;
        }
    }
    
    
    // Auto-reconnect mechanism methods
    public final void registerNetworkCallback() {
        // The connectivity service is stored for isNetworkConnected, which returns false while
        // this field is still null.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callback exists only on API 24 and above and listens for networks with the internet
        // capability; lower levels rely solely on the polling check below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            networkCallback = new NetworkStateCallback(this);
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        }
        
        // Check initial network state
        networkAvailable = isNetworkConnected();
        // If the device starts offline, ActivityTask code 0 is posted one second later on the main
        // looper.
        if (!networkAvailable) {
            new Handler(Looper.getMainLooper()).postDelayed(new ActivityTask(this, 0), 1000);
        }
    }
    
    /**
     * Marks the network as available and, when the offline page is showing and a WebView exists,
     * posts ActivityTask code 12 after one second so the connection can settle first.
     */
    public static void onNetworkRestored(MainActivity mainActivity) {
        // The flag is set to true even when no reconnect is scheduled, so a later call with the
        // flag already true does nothing.
        if (!mainActivity.networkAvailable) {
            mainActivity.networkAvailable = true;
            
            // Auto-reconnect if we were in offline mode
            if (mainActivity.offlineMode && mainActivity.webView != null) {
                // Wait a bit to ensure stable connection
                new Handler(Looper.getMainLooper()).postDelayed(new ActivityTask(mainActivity, 12), 1000);
            }
        }
    }
    
    /**
     * On API 23 and above a network counts as connected when its capabilities include internet,
     * without requiring validation; older levels use NetworkInfo.isConnected. A missing
     * connectivity manager means not connected.
     */
    public final boolean isNetworkConnected() {
        if (connectivityManager == null) return false;
        
        // getActiveNetwork exists only from API 23, which is why the older NetworkInfo path
        // remains below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) return false;
            
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            return capabilities != null && 
                   capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
    }
    
    /**
     * Loads the bundled offline page once per offline episode; it does nothing when there is no
     * WebView or the offline page is already active.
     */
    public final void showOfflineGame() {
        if (webView != null && !offlineMode) {
            offlineMode = true;
            hideLoadingInterface();
            
            // Show a toast to inform user
            Toast.makeText(this, "No internet connection - Loading offline game", Toast.LENGTH_LONG).show();
            
            // Load the offline game HTML file from assets
            String offlineUrl = "file:///android_asset/offline.html";
            webView.loadUrl(offlineUrl);
            
        }
    }
    
    public static String extractPageFromUrl(String url) {
        if (url.isEmpty()) return "";
        try {
            // Remove fragment (#) if present
            if (url.contains("#")) {
                // The fragment is cut first so a # inside it cannot be mistaken for part of the
                // path.
                url = url.substring(0, url.indexOf("#"));
            }
            
            // Handle full URLs
            if (url.contains("://")) {
                // Splitting on the first "://" separates scheme from host and path; a host with no
                // slash means the site root.
                String[] parts = url.split("://", 2);
                if (parts.length > 1) {
                    String path = parts[1];
                    int firstSlash = path.indexOf('/');
                    if (firstSlash == -1) {
                        // No path component, just domain
                        return "index.php";
                    }
                    url = path.substring(firstSlash + 1);
                } else {
                    return "";
                }
            } else if (url.startsWith("/")) {
                // Extract filename from relative path
                url = url.substring(1); // Remove leading slash
            }
            
            // Get the last part of the path (filename)
            if (url.contains("/")) {
                // Only the final segment is kept, so directories are discarded.
                url = url.substring(url.lastIndexOf("/") + 1);
            }
            
            // Remove query parameters
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }
            
            // If empty, assume index.php
            if (url.isEmpty()) {
                // A trailing slash leaves an empty segment, which is reported as the default page
                // "index.php".
                url = "index.php";
            }
            
            return url;
            
        } catch (Exception e) {
            Log.e(TAG, "Error extracting page from URL: " + url, e);
            return "";
        }
    }
    
    /**
     * Covers ten common HTTP status codes; anything else becomes "Error " plus the number, for
     * example "Error 418".
     */
    public static String getHttpStatusText(int statusCode) {
        switch (statusCode) {
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 408: return "Request Timeout";
            case 429: return "Too Many Requests";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            default: return "Error " + statusCode;
        }
    }
    
    /**
     * Checks the whole cookie header case-insensitively for login-related keywords or a length
     * over 100 characters. Example: "theme=dark" is not sensitive, "user_id=5" is. The argument
     * must be non-null.
     */
    public static boolean isSensitiveCookie(String cookieString) {
        if (cookieString.isEmpty()) return false;
        
        String lowerCookie = cookieString.toLowerCase();
        return lowerCookie.contains("session") || 
               lowerCookie.contains("auth") || 
               lowerCookie.contains("login") || 
               lowerCookie.contains("token") || 
               lowerCookie.contains("user") ||
               lowerCookie.contains("remember") ||
               lowerCookie.contains("logged") ||
               cookieString.length() > 100; // Long cookies are likely sensitive
    }
    
    /**
     * Two nulls are equal, one null is not. Content is compared through serialized strings, so
     * objects with the same pairs in a different key order count as different.
     */
    public static boolean jsonEquals(JSONObject obj1, JSONObject obj2) {
        if (obj1 == null && obj2 == null) return true;
        if (obj1 == null || obj2 == null) return false;
        
        try {
            // Simple comparison - convert both to strings and compare
            return obj1.toString().equals(obj2.toString());
        } catch (Exception e) {
            Log.e(TAG, "Error comparing JSON objects", e);
            return false;
        }
    }
    
    /**
     * Loads the config: in the foreground a valid cache is applied and no request is made;
     * otherwise an HTTP request races a timeout task. Both share the one-element responded array,
     * a mutable flag the callback and timeout task can each set and read, so whichever runs second
     * knows the other already acted.
     */
    public final void fetchRemoteConfig(final boolean isBackgroundUpdate) {
        try {
            boolean shouldShowLoading = isLoadingIndicatorEnabled();
            // When present, show_config_loading overrides show_loading_indicator for this fetch
            // only.
            if (appSettings != null && appSettings.has("show_config_loading")) {
                shouldShowLoading = appSettings.optBoolean("show_config_loading", false);
            }
            
            if (shouldShowLoading) {
                showLoadingIndicator();
            }
            
            // Background refreshes skip the cache so onResume always asks the server for a newer
            // config.
            if (!isBackgroundUpdate) {
                String cachedConfig = getCachedConfig();
                if (cachedConfig != null) {
                    applyConfig(cachedConfig, true);
                    return;
                }
            }
            final Handler timeoutHandler = new Handler(Looper.getMainLooper());
            final boolean[] responded = {false};
            final ConfigTimeoutTask timeoutRunnable = new ConfigTimeoutTask(this, responded, isBackgroundUpdate);
            // The timeout is 5000 ms below API 23 and 3000 ms otherwise, matching the client
            // timeouts chosen in createHttpClient.
            int timeoutMs = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? 5000 : 3000;
            timeoutHandler.postDelayed(timeoutRunnable, timeoutMs);
            HttpClient client = createHttpClient();
            RequestBuilder builder = new RequestBuilder();
            // The config address can be overridden through the config_url system property;
            // otherwise the built-in default is used.
            builder.url(System.getProperty("config_url", "https://config.example/app/usermksludo.json"));
            HttpRequest request = builder.build();
            // The response callback receives the timeout handler and task so it can cancel the
            // timeout once a response arrives.
            new HttpCall(client, request).enqueue(new ConfigResponseCallback(this, responded, timeoutHandler, timeoutRunnable, isBackgroundUpdate));
            return;
        } catch (Exception e) {
            // If building the request fails, the bundled fallback is applied, configLoaded is
            // forced true, and in the foreground the ban-check chain still starts.
            Log.e(TAG, "Error setting up remote config request", e);
            loadFallbackConfig();
            configLoaded = true;
            if (!isBackgroundUpdate) {
                checkBanStatus();
            }
        }
    }
    
    /**
     * Builds the shared HTTP client: below API 23, 10 s connect and 15 s read and write timeouts;
     * from API 23, 3 s for all three. Connection failures are retried by the client.
     */
    public static HttpClient createHttpClient() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        HttpClientBuilder builder = new HttpClientBuilder();
        // Older devices get longer limits; the write timeout is stored in milliseconds, hence the
        // conversion from seconds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            builder.connectTimeoutSeconds(10L);
            builder.readTimeoutSeconds(15L);
            builder.writeTimeoutMillis = DurationUtil.secondsToMillis(15L);
        } else {
            builder.connectTimeoutSeconds(3L);
            builder.readTimeoutSeconds(3L);
            builder.writeTimeoutMillis = DurationUtil.secondsToMillis(3L);
        }
        builder.retryOnConnectionFailure = true;
        return new HttpClient(builder);
    }
    
    /**
     * Parses the config into fields, sets configLoaded and, when initializeOneSignal is true,
     * starts OneSignal and calls setupWebView. Only JSONException is caught here; a missing
     * base_url throws a RuntimeException to the caller, which in onCreate finishes the activity
     * and in fetchRemoteConfig applies the fallback.
     */
    public final void applyConfig(String configJson, boolean initializeOneSignal) {
        try {
            JSONObject config = new JSONObject(configJson);
            
            baseUrl = config.optString("base_url", null);
            helpUrl = config.optString("help_url", null);
            // The ban URL and initial parameters default to empty strings, while base_url and
            // help_url default to null and are checked below.
            banCheckUrl = config.optString("bancheck_url", "");
            initialParams = config.optString("initial_peramettar", "");
            // The external list is rebuilt before base_url is validated, the in-app list after the
            // back-button section.
            externalUrlPatterns = new ArrayList<>();
            
            // Validate critical config values
            if (baseUrl == null || baseUrl.isEmpty()) {
                // This message is logged before throwing so the failure stays visible even when
                // the caller's catch only logs a generic message.
                Log.e(TAG, "\u274c CRITICAL: No base_url found in config.json!");
                throw new RuntimeException("Missing base_url in config.json");
            }
            if (helpUrl == null || helpUrl.isEmpty()) {
                Log.w(TAG, "\u26a0\ufe0f Warning: No help_url found in config.json");
                helpUrl = "";
            }
            
            // The previous ID is captured before overwriting so a change can be detected below.
            String previousOneSignalAppId = oneSignalAppId;
            oneSignalAppId = config.optString("onesignal_app_id", null);
            // A change from one non-null ID to another, or to null, clears the stored subscription
            // ID so the URL builders fetch it again; the first assignment from null clears
            // nothing.
            if (previousOneSignalAppId != null && !previousOneSignalAppId.equals(oneSignalAppId)) {
                Log.w(TAG, "OneSignal App ID changed from " + previousOneSignalAppId + " to " + oneSignalAppId);
                oneSignalId = null;
            }
            
            
            // With initializeOneSignal false, as in applyNewConfig, the push SDK is not set up
            // again.
            if (initializeOneSignal) {
                MyApplication.initializeOneSignalWithConfig(oneSignalAppId);
            }
            
            // The back-button object is keyed by page and stays null when the config lacks it.
            backButtonConfig = config.optJSONObject("back_button_redirect");
            // Validate back button config
            if (backButtonConfig != null) {
                // Each key is read through getString; a JSONException is logged and the object is
                // kept as parsed.
                try {
                    Iterator<String> keys = backButtonConfig.keys();
                    while (keys.hasNext()) {
                        String fromPage = keys.next();
                        backButtonConfig.getString(fromPage); // Validate it's a string
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error reading back button config", e);
                }
            }
            
            // Each call starts from an empty list, so a config without the key leaves no in-app
            // patterns.
            inAppUrlPatterns = new ArrayList<>();
            if (config.has("inapp_webview_urls_contain")) {
                // getJSONArray throws when the value is not an array, which sends the whole config
                // to the JSONException handler and the fallback config.
                JSONArray patterns = config.getJSONArray("inapp_webview_urls_contain");
                for (int i = 0; i < patterns.length(); i++) {
                    inAppUrlPatterns.add(patterns.getString(i));
                }
            }
            // External URL patterns
            if (config.has("external_urls_contain")) {
                JSONArray externalPatterns = config.getJSONArray("external_urls_contain");
                for (int i = 0; i < externalPatterns.length(); i++) {
                    externalUrlPatterns.add(externalPatterns.getString(i));
                }
            }
            
            // The whole settings object is kept; readers such as isLoadingIndicatorEnabled and
            // getCachedConfig apply their own defaults when keys are missing.
            appSettings = config.optJSONObject("app_settings");
            if (appSettings != null) {
                boolean enableCamera = appSettings.optBoolean("enable_camera", true);
                boolean enableFileUpload = appSettings.optBoolean("enable_file_upload", true);
                boolean showLoadingIndicator = appSettings.optBoolean("show_loading_indicator", false);
                int cacheConfigMinutes = appSettings.optInt("cache_config_minutes", 60);
                boolean splashScreen = appSettings.optBoolean("splash_screen", true);
            }
            
            appUpdateConfig = config.optJSONObject("app_update");
            if (appUpdateConfig != null) {
                boolean forceUpdate = appUpdateConfig.optBoolean("force_update", false);
                String latestVersion = appUpdateConfig.optString("latest_version", "1.0");
                String downloadUrl = appUpdateConfig.optString("download_url", "");
                String updateUrl = appUpdateConfig.optString("update_url", "");
            }
            
            // configLoaded must be true before setupWebView below, which returns early without it.
            configLoaded = true;
            hideLoadingInterface();
            
            validateConfig();
            
            // Only the initialising path shows the loader, runs setupWebView, which starts the
            // first load, posts ActivityTask code 16 after 1500 ms and starts ActivityTask code 5
            // on a new thread.
            if (initializeOneSignal) {
                showLoadingIndicator();
                setupWebView();
                final Handler pauseHandler = new Handler(Looper.getMainLooper());
                pauseHandler.postDelayed(new ActivityTask(this, 16), 1500L);
                new Thread(new ActivityTask(this, 5)).start();
            }
            
        } catch (JSONException e) {
            // Parse errors fall back to the bundled config; configLoaded is set either way so
            // later calls do not wait for a config.
            Log.e(TAG, "Error parsing remote config", e);
            // An applied fallback config has set up the WebView already
            boolean fallbackApplied = loadFallbackConfig();
            // loadFallbackConfig does not set this flag itself, so it is set here for both
            // outcomes.
            configLoaded = true;
            // When the bundled config was applied, its own applyConfig call with true already did
            // the setup, so setup runs here only when only defaults were installed.
            if (initializeOneSignal && !fallbackApplied) {
                showLoadingIndicator();
                setupWebView();
                final Handler pauseHandler = new Handler(Looper.getMainLooper());
                pauseHandler.postDelayed(new ActivityTask(this, 16), 1500L);
                new Thread(new ActivityTask(this, 5)).start();
            }
        }
    }
    
    public final void validateConfig() {
        if (banCheckUrl != null) {
            banCheckUrl.isEmpty();
        }
        
        if (backButtonConfig != null && backButtonConfig.length() > 0) {
            try {
                Iterator<String> keys = backButtonConfig.keys();
                while (keys.hasNext()) {
                    String fromPage = keys.next();
                    backButtonConfig.getString(fromPage);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error reading back button config", e);
            }
        }
        
        if (inAppUrlPatterns != null && !inAppUrlPatterns.isEmpty()) {
            for (String pattern : inAppUrlPatterns) {
            }
        }
        
        if (appSettings != null) {
            appSettings.optBoolean("enable_camera", true);
            appSettings.optBoolean("enable_file_upload", true);
            appSettings.optBoolean("show_loading_indicator", false);
            appSettings.optInt("cache_config_minutes", 60);
            appSettings.optBoolean("splash_screen", true);
        }
        
        if (appUpdateConfig != null) {
            appUpdateConfig.optBoolean("force_update", false);
            appUpdateConfig.optString("min_required_version", "");
            appUpdateConfig.optString("latest_version", "");
            appUpdateConfig.optString("download_url", "");
            appUpdateConfig.optString("update_url", "");
        }
    }
    
    /** Returns whether the bundled fallback config was found and applied. */
    public final boolean loadFallbackConfig() {
        // Tries the bundled asset first and applies it with OneSignal initialisation, returning
        // true; without it, installs minimal defaults, reuses a cached base URL if any, and
        // returns false. configLoaded is left to the caller.
        Log.w(TAG, "\u26a0\ufe0f Setting up fallback config due to remote config failure");
        
        String fallbackConfig = null;
        try {
            // The asset is read into a buffer sized by available(); any read failure leaves
            // fallbackConfig null and moves on to defaults.
            InputStream is = getAssets().open("fallback_config.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            fallbackConfig = new String(buffer, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Failed to load fallback config from assets", e);
        }
        
        // A successful read hands the text to applyConfig, which sets up the WebView because the
        // second argument is true.
        if (fallbackConfig != null) {
            applyConfig(fallbackConfig, true);
            return true;
        }
        
        Log.e(TAG, "\u274c CRITICAL: Fallback config not available!");
        
        // Try to use cached base URL if available
        String cachedBaseUrl = getCachedBaseUrl();
        // A cached base URL keeps the site loadable even though the rest of the config is empty.
        if (cachedBaseUrl != null && !cachedBaseUrl.isEmpty()) {
            baseUrl = cachedBaseUrl;
            Log.w(TAG, "\u26a0\ufe0f Using cached base URL as fallback: " + baseUrl);
        } else {
            baseUrl = null;
            Log.e(TAG, "\u274c No cached base URL available - setting to null");
        }
        
        // Every other field is reset to empty values so methods that read lists or objects never
        // see stale or null collections.
        helpUrl = null;
        banCheckUrl = "";
        backButtonConfig = new JSONObject();
        inAppUrlPatterns = new ArrayList<>();
        externalUrlPatterns = new ArrayList<>();
        
        appSettings = new JSONObject();
        appUpdateConfig = new JSONObject();
        
        // ActivityTask code 1 is queued on the UI thread before the default values below are
        // filled in.
        runOnUiThread(new ActivityTask(this, 1));
        
        Log.e(TAG, "\u274c Default config setup completed - app will not function until real config is loaded");
        
        // Set default values
        try {
            // Version defaults of 1 mean checkAppVersion shows no dialog for any installed version
            // code of 1 or more. Example: installed code 3 against minimum 1 and latest 1 passes
            // straight to initOneSignal.
            appSettings.put("enable_camera", true);
            appSettings.put("enable_file_upload", true);
            appSettings.put("show_loading_indicator", false);
            appSettings.put("cache_config_minutes", 60);
            appSettings.put("splash_screen", true);
            
            appUpdateConfig.put("force_update", false);
            appUpdateConfig.put("min_required_version", "1.0");
            appUpdateConfig.put("min_required_version_code", 1);
            appUpdateConfig.put("latest_version", "1.0");
            appUpdateConfig.put("latest_version_code", 1);
            appUpdateConfig.put("update_url", "https://play.google.com/store/apps/details?id=com.pelmezo.skplayerzone");
            appUpdateConfig.put("update_message", "\ud83d\udea8 CRITICAL UPDATE REQUIRED \ud83d\udea8\n\nThis version contains important security fixes and new features. You must update to continue using the app.");
            appUpdateConfig.put("optional_update_message", "\ud83c\udf89 NEW VERSION AVAILABLE! \ud83c\udf89\n\nExciting new features and improvements are waiting for you. Update now to enhance your gaming experience!");
        } catch (JSONException e) {
            Log.e(TAG, "Error setting default config", e);
        }
        
        Log.w(TAG, "OneSignal initialization skipped - no app ID in default config");
        
        hideLoadingInterface();
        return false;
    }
    
    /**
     * Returns the cached config only if it was stored by the same app version and is younger than
     * the configured lifetime; otherwise null. A version mismatch also deletes the cache, while
     * simple expiry leaves it stored.
     */
    public final String getCachedConfig() {
        try {
            // Check if we have cached config data
            String currentAppVersion = getAppVersionString();
            // An empty string is the default when nothing was cached, so a first launch always
            // counts as a version change.
            String configAppVersion = configPrefs.getString("app_version", "");
            
            // Clear cache if app version changed
            if (!currentAppVersion.equals(configAppVersion)) {
                // Clearing here means getCachedBaseUrl also loses the URL after an app update.
                clearConfigCache();
                return null;
            }
            
            // Check cache age based on app settings, default to 60 minutes
            long cacheTimestamp = configPrefs.getLong("config_timestamp", 0);
            long currentTime = System.currentTimeMillis();
            // The lifetime comes from the currently loaded settings, which are null on a cold
            // start, so the first lookup always uses 60 minutes.
            int cacheMinutes = (appSettings != null) ? appSettings.optInt("cache_config_minutes", 60) : 60;
            // Minutes convert with long arithmetic: 60 × 60000 = 3,600,000 ms. Example: cached 45
            // minutes ago with a 30-minute setting returns null.
            long cacheDuration = cacheMinutes * 60000L;
            
            // A missing timestamp reads as 0, so the age is the full current time and the cache
            // counts as expired.
            if (currentTime - cacheTimestamp < cacheDuration) {
                String configData = configPrefs.getString("config_data", null);
                if (configData != null && !configData.isEmpty()) {
                    return configData;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading cached config", e);
        }
        return null;
    }
    
    /**
     * Stores the raw config with the current version string and a timestamp, which getCachedConfig
     * checks before reuse.
     */
    public final void cacheConfig(String configJson) {
        try {
            String appVersion = getAppVersionString();
            
            // All three keys go into one editor and one apply call, so they are written together
            // asynchronously.
            configPrefs.edit()
                .putString("config_data", configJson)
                .putString("app_version", appVersion)
                .putLong("config_timestamp", System.currentTimeMillis())
                .apply();
        } catch (Exception e) {
            Log.e(TAG, "Error caching config", e);
        }
    }
    
    /**
     * Removes only the three config keys; anything else in these preferences stays.
     */
    public final void clearConfigCache() {
        try {
            configPrefs.edit()
                .remove("config_data")
                .remove("app_version")
                .remove("config_timestamp")
                .apply();
        } catch (Exception e) {
            Log.e(TAG, "Error clearing config cache", e);
        }
    }
    
    /**
     * Combines name and code, for example "2.1_21", so a rebuild with the same name but a new code
     * still invalidates caches; failure yields "unknown".
     */
    public final String getAppVersionString() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName + "_" + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error getting app version", e);
            return "unknown";
        }
    }
 
    
    /**
     * Compares only the URLs, the OneSignal app ID and the three nested objects; changes limited
     * to the URL pattern lists or initial parameters report no difference.
     */
    public static boolean configsDiffer(String config1, String config2) {
        try {
            JSONObject json1 = new JSONObject(config1);
            JSONObject json2 = new JSONObject(config2);
            
            // Compare critical fields
            boolean baseUrlDiffers = !json1.optString("base_url", "").equals(json2.optString("base_url", ""));
            // Missing strings are treated as empty on both sides, so an absent key equals an empty
            // value.
            boolean helpUrlDiffers = !json1.optString("help_url", "").equals(json2.optString("help_url", ""));
            boolean banCheckUrlDiffers = !json1.optString("bancheck_url", "").equals(json2.optString("bancheck_url", ""));
            boolean oneSignalAppIdDiffers = !json1.optString("onesignal_app_id", "").equals(json2.optString("onesignal_app_id", ""));
            boolean appSettingsDiffers = !jsonEquals(json1.optJSONObject("app_settings"), json2.optJSONObject("app_settings"));
            boolean appUpdateDiffers = !jsonEquals(json1.optJSONObject("app_update"), json2.optJSONObject("app_update"));
            boolean backButtonDiffers = !jsonEquals(json1.optJSONObject("back_button_redirect"), json2.optJSONObject("back_button_redirect"));
            
            return baseUrlDiffers || helpUrlDiffers || banCheckUrlDiffers || 
                   oneSignalAppIdDiffers || appSettingsDiffers || appUpdateDiffers || backButtonDiffers;
        } catch (JSONException e) {
            Log.e(TAG, "Error comparing configs", e);
            // Unparsable input on either side counts as different.
            return true; // Assume they differ if we can't compare
        }
    }
    
    
    
    public final String buildRedirectUrl(String redirectTarget) {
        try {
            // Without a base URL the target is returned bare and no device parameters are added.
            if (baseUrl == null || baseUrl.isEmpty()) {
                return redirectTarget; // Fallback to just the target page
            }
            
            // If baseUrl contains query parameters, we need to preserve them
            if (baseUrl.contains("?")) {
                // The base is split at the first question mark so the page swap happens only in
                // the path part.
                String baseWithoutQuery = baseUrl.substring(0, baseUrl.indexOf("?"));
                String queryPart = baseUrl.substring(baseUrl.indexOf("?"));
                
                // Replace the page part (usually index.php) with the target, keeping query
                if (baseWithoutQuery.endsWith("index.php")) {
                    // replace changes every occurrence of "index.php" in the path part, not only
                    // the final segment.
                    baseWithoutQuery = baseWithoutQuery.replace("index.php", redirectTarget);
                } else {
                    // Replace the last segment (filename) with target
                    int lastSlash = baseWithoutQuery.lastIndexOf("/");
                    // With no slash in the path part, lastIndexOf gives −1 and the result is the
                    // target alone followed by the query.
                    baseWithoutQuery = baseWithoutQuery.substring(0, lastSlash + 1) + redirectTarget;
                }
                
                String redirectUrl = baseWithoutQuery + queryPart;
                // Add OneSignal subscription ID and device ID to back button redirect URLs
                redirectUrl = appendBackButtonParams(redirectUrl);
                return redirectUrl;
            } else {
                // No query parameters, simple replacement
                String redirectUrl;
                // Without a query, a trailing index.php is swapped and otherwise the target is
                // joined with exactly one slash.
                if (baseUrl.endsWith("index.php")) {
                    redirectUrl = baseUrl.replace("index.php", redirectTarget);
                } else if (baseUrl.endsWith("/")) {
                    redirectUrl = baseUrl + redirectTarget;
                } else {
                    redirectUrl = baseUrl + "/" + redirectTarget;
                }
                // Add OneSignal subscription ID and device ID to back button redirect URLs
                return appendBackButtonParams(redirectUrl);
            }
        } catch (Exception e) {
            // Any exception returns the base URL itself, without the extra parameters.
            Log.e(TAG, "Error building redirect URL for: " + redirectTarget, e);
            return baseUrl; // Fallback to base URL
        }
    }
    
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs the same extra parsing as at launch; no reload is started here.
        handleIntentExtras(intent);
    }
    
    @Override
    public final void onDestroy() {
        // Save login session when the activity is destroyed, before the WebView is
        if (isLoggedIn()) {
            // The session is saved before the WebView is destroyed because saveLoginSession reads
            // its URL and runs JavaScript in it.
            saveLoginSession();
        }
        
        // History and cache are cleared, then the view is paused, emptied of child views and
        // destroyed; errors are logged and teardown continues.
        if (webView != null) {
            try {
                webView.clearHistory();
                webView.clearCache(true);
                webView.onPause();
                webView.removeAllViews();
                webView.destroy();
            } catch (Exception e) {
                Log.e(TAG, "Error cleaning up WebView", e);
            }
        }
        super.onDestroy();
        
        // The download receiver is unregistered after the superclass call; a failure, such as it
        // not being registered, is only logged.
        if (downloadReceiver != null) {
            try {
                unregisterReceiver(downloadReceiver);
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering download receiver", e);
            }
        }
        
        // The network callback is unregistered only where it could have been registered, on API 24
        // and above.
        if (networkCallback != null && connectivityManager != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering network callback", e);
            }
        }
    }
    
    /**
     * First link of the startup chain: ban check, then checkAppVersion, then initOneSignal. With
     * no ban URL or device ID, or when the request cannot be built, the chain continues directly
     * to checkAppVersion.
     */
    public final void checkBanStatus() {
        if (banCheckUrl != null && !banCheckUrl.isEmpty() && deviceId != null && !deviceId.isEmpty()) {
            try {
                String banCheckUrlWithParams = banCheckUrl + (banCheckUrl.contains("?") ? "&" : "?") + "device_id=" + deviceId;
                HttpClient client = createHttpClient();
                RequestBuilder builder = new RequestBuilder();
                builder.url(banCheckUrlWithParams);
                HttpRequest request = builder.build();
                // BanCheckCallback receives the activity and handles the response asynchronously.
                new HttpCall(client, request).enqueue(new BanCheckCallback(this));
                
            } catch (Exception e) {
                Log.e(TAG, "Error setting up ban check request", e);
                checkAppVersion();
            }
        } else {
            // The warning is logged only when a ban URL exists but the device ID is missing.
            if (banCheckUrl != null && !banCheckUrl.isEmpty()) {
                Log.w(TAG, "Device ID not available, skipping ban check");
            }
            checkAppVersion();
        }
    }
    
    /**
     * Shows a dialog that cannot be dismissed by back press or outside touch, leaving only its two
     * buttons, DialogAction modes 0 and 1.
     */
    public final void showBanDialog(String message) {
        hideLoadingInterface();
        hideErrorInterface();
        // setCancelable(false) blocks the back button; the outside-touch setting below is applied
        // separately on the created dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Account Suspended")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Get Help", new DialogAction(this, 0))
            .setNegativeButton("Exit App", new DialogAction(this, 1))
            .create();
        
        // Prevent closing dialog by touching outside
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Log.w(TAG, "Ban dialog displayed, blocking access to index page");
    }
    
    /**
     * Compares the installed version code with min_required_version_code and latest_version_code,
     * both defaulting to 1. Example: code 5 with minimum 6 shows a forced dialog and stops;
     * minimum 3 and latest 7 shows the dialog and continues; code 7 continues directly.
     */
    public final void checkAppVersion() {
        if (appUpdateConfig == null) {
            initOneSignal();
            return;
        }
        
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String currentVersion = packageInfo.versionName;
            // getLongVersionCode is used from API 28; older levels read the int field.
            long currentVersionCode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) 
                    ? packageInfo.getLongVersionCode() 
                    : packageInfo.versionCode;
            
            boolean forceUpdate = appUpdateConfig.optBoolean("force_update", false);
            String minRequiredVersion = appUpdateConfig.optString("min_required_version", "1.0");
            long minRequiredVersionCode = appUpdateConfig.optLong("min_required_version_code", 1);
            String latestVersion = appUpdateConfig.optString("latest_version", "1.0");
            long latestVersionCode = appUpdateConfig.optLong("latest_version_code", 1);
            
            // Below the minimum, the dialog is always forced and initOneSignal is not called, so
            // the WebView setup that initOneSignal may trigger does not happen from here.
            if (currentVersionCode < minRequiredVersionCode) {
                showUpdateDialog(true);
                return;
            } else if (currentVersionCode < latestVersionCode) {
                // Show update dialog and continue with OneSignal initialization
                showUpdateDialog(forceUpdate);
                // Between minimum and latest, force_update decides whether the dialog can be
                // dismissed, and startup continues in either case.
                initOneSignal();
                return;
            }
            
            // App version check passed, initialize OneSignal
            initOneSignal();
            
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error checking app version", e);
            initOneSignal();
        }
    }
    
    /**
     * Builds the update dialog; appUpdateConfig must be non-null, which checkAppVersion ensures. A
     * forced dialog is not cancelable and, outside debug packages, offers no way to close it other
     * than its action buttons.
     */
    public final void showUpdateDialog(boolean forceUpdate) {
        String title = getString(forceUpdate ? R.string.update_required_title : R.string.update_available_title);
        String message = forceUpdate ? 
            appUpdateConfig.optString("update_message", "A new version is required to continue using the app.") :
            appUpdateConfig.optString("optional_update_message", "A new version is available with improvements and bug fixes.");
        // The optional URLs default to empty strings, which decides which buttons appear below.
        String downloadUrl = appUpdateConfig.optString("download_url", "");
        String updateUrl = appUpdateConfig.optString("update_url", "");
        String websiteUrl = appUpdateConfig.optString("website_url", "");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(!forceUpdate);
        
        // Add download option if download_url is available and valid
        if (!downloadUrl.isEmpty() && !downloadUrl.equals("example.com/ghjfesk.apk")) {
            // A non-empty download_url that is not one specific excluded value gets the
            // direct-download button, UrlDialogAction mode 0, plus a website button in mode 1 when
            // website_url is set.
            builder.setPositiveButton(getString(R.string.download_direct), new UrlDialogAction(this, downloadUrl, 0));
            if (!websiteUrl.isEmpty()) {
                builder.setNeutralButton(getString(R.string.download_from_website), new UrlDialogAction(this, websiteUrl, 1));
            }
        } else if (!updateUrl.isEmpty()) {
            // Without a usable download URL, update_url gets UrlDialogAction mode 2; with neither,
            // the button uses DialogAction mode 2.
            builder.setPositiveButton(getString(R.string.update_now), new UrlDialogAction(this, updateUrl, 2));
        } else {
            // This button carries no URL, so whatever it does comes from DialogAction alone.
            builder.setPositiveButton(getString(R.string.update_now), new DialogAction(this, 2));
        }
        
        // Optional updates get a later button; forced updates get a continue button only in
        // packages whose name ends with ".debug".
        if (!forceUpdate) {
            builder.setNegativeButton(getString(R.string.update_later), new DismissAction());
        } else if (getPackageName().endsWith(".debug")) {
            // For debug versions, always allow user to continue despite force update
            builder.setNegativeButton("Continue Anyway (Debug)", new DialogAction(this, 3));
        }
        
        builder.create().show();
    }
    
    /**
     * Hands the URL to whatever app handles ACTION_VIEW; a failure, such as no handler being
     * installed, shows the update-failed toast instead.
     */
    public final void openDownloadPage(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            Toast.makeText(this, "Opening download website...", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Error opening website download URL", e);
            Toast.makeText(this, getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Queues an update package download and registers a receiver for completion. From API 29 the
     * file goes to the app's external Downloads directory, below that to the public one, always
     * under the same name that installApk looks for.
     */
    public final void startDownload(String downloadUrl) {
        try {
            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                Log.e(TAG, "DownloadManager is not available");
                Toast.makeText(this, "Download service not available", Toast.LENGTH_SHORT).show();
                return;
            }
            // A previous download is removed by its stored ID before a new one is queued.
            if (downloadId != -1) {
                downloadManager.remove(downloadId);
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setTitle("LUDO CITY Update");
            request.setDescription("Downloading the latest version...");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Below API 29 the public Downloads directory is used, matching the fallback path in
            // installApk.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "skplayerzone_update.apk");
            } else {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "skplayerzone_update.apk");
            }
            // Wi-Fi and mobile networks are allowed but roaming is not; charging and idle options
            // go through DownloadCompat.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            DownloadCompat.applyChargingOption(request);
            DownloadCompat.applyIdleOption(request);
            downloadId = downloadManager.enqueue(request);
            // Any earlier receiver is unregistered before a new one is created, so repeated
            // downloads keep a single registration.
            if (downloadReceiver != null) {
                try {
                    unregisterReceiver(downloadReceiver);
                } catch (Exception e) {
                    // Ignore if receiver wasn't registered
                }
            }
            // The new receiver listens for the system download-complete broadcast and is
            // unregistered again in onDestroy.
            downloadReceiver = new DownloadReceiver(this);
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            registerReceiver(downloadReceiver, filter);
            Toast.makeText(this, getString(R.string.downloading_update), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e(TAG, "Error starting download", e);
            Toast.makeText(this, getString(R.string.update_failed) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set in startDownload from the system service; the service can be absent, in which case
     * startDownload returns early.
     */
    public DownloadManager downloadManager;
    /**
     * Holds the ID returned by enqueue, starting at the long default 0; startDownload removes the
     * stored ID before queueing again.
     */
    public long downloadId;
    /**
     * Unregistered in onDestroy and before each new registration in startDownload.
     */
    public DownloadReceiver downloadReceiver;


    /**
     * Opens the system installer for the downloaded package. The file must exist and be non-empty;
     * from API 24 it is shared through the FileProvider authority packageName + ".fileprovider"
     * with a read grant, below that as a plain file URI.
     */
    public final void installApk() {
        try {
            File apkFile;
            // From API 29 the app-specific directory is tried first and the public Downloads
            // directory second, covering files saved by either branch of startDownload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                apkFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "skplayerzone_update.apk");
                if (!apkFile.exists()) {
                    apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "skplayerzone_update.apk");
                }
            } else {
                apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "skplayerzone_update.apk");
            }
            String apkPath = apkFile.getAbsolutePath();
            // An empty file counts as missing, so a failed or partial download shows the
            // corrupted-file toast instead of the installer.
            if (apkFile.exists() && apkFile.length() > 0) {
                apkFile.length();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri apkUri;
                // From API 24 plain file URIs cannot be handed to other apps, hence the content
                // URI and the temporary read permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    apkUri = FileProvider.getUriForFile(
                        this,
                        getPackageName() + ".fileprovider",
                        apkFile
                    );
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    apkUri = Uri.fromFile(apkFile);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The intent is started only when some activity can handle it, otherwise a toast
                // reports that no installer was found.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                    Toast.makeText(this, getString(R.string.installing_update), Toast.LENGTH_LONG).show();
                } else {
                    Log.e(TAG, "No app found to handle APK installation");
                    Toast.makeText(this, "No app found to install APK", Toast.LENGTH_LONG).show();
                }
            } else {
                Log.e(TAG, "APK file not found or empty: " + apkPath);
                Toast.makeText(this, "Downloaded file not found or corrupted", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error installing APK", e);
            Toast.makeText(this, getString(R.string.update_failed) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Last link of the startup chain: records the current push subscription ID, registers
     * OneSignal observers and a click listener, schedules SubscriptionRetryTask after 5000 ms and
     * runs setupWebView if it has not run yet. Observers and listener are registered again on
     * every call.
     */
    public final void initOneSignal() {
        
        try {
            // Any exception while reading the ID is ignored, leaving oneSignalId unchanged,
            // because the SDK may not be ready yet.
            String currentSubscriptionId = OneSignal.getUser().getPushSubscription().getId();
            if (currentSubscriptionId != null && !currentSubscriptionId.isEmpty()) {
                oneSignalId = currentSubscriptionId;
            }
        } catch (Exception e) {
        }
        
        // Set up OneSignal user observer
        OneSignal.getUser().addObserver(new UserStateObserver(this));
        // Also set up the push subscription observer
        OneSignal.getUser().getPushSubscription().addObserver(new PushSubscriptionObserver(this));
        
        // Set up notification click listener
        OneSignal.getNotifications().addClickListener(new NotificationClickHandler(this));
        
        // The retry task gets its own handler and the start time so it can reschedule itself and
        // measure elapsed time.
        final Handler finalRetryHandler = new Handler(Looper.getMainLooper());
        final long startTime = System.currentTimeMillis();
        final Runnable finalRetryRunnable = new SubscriptionRetryTask(this, startTime, finalRetryHandler);
        finalRetryHandler.postDelayed(finalRetryRunnable, 5000);
        
        // Setup WebView if it was not set up yet
        if (!webSetupDone) {
            // This is the path that starts the first page load when config arrived through a route
            // that did not call setupWebView itself.
            setupWebView();
        }
    }

    /**
     * Adds launch parameters to a URL. The config base URL, or any URL starting with its part
     * before ?, gets initial parameters once; URLs containing index.php get onesignal_id,
     * device_id, app_session=1 and app_version. Other URLs are returned unchanged. Values are not
     * URL-encoded.
     */
    public final String appendQueryParams(String url) {
        if (url == null) {
            return url;
        }
          
        java.util.List<String> params = new ArrayList<>();
        
        // Check if this is the config's base URL
        boolean isConfigBaseUrl = false;
        if (url.equals(baseUrl)) {
            isConfigBaseUrl = true;
        } else if (baseUrl != null && url.startsWith(baseUrl.split("\\?")[0])) {
            isConfigBaseUrl = true;
        }
        
        // Check if this is index.php (where we add OneSignal params)
        boolean isIndexPhp = url.contains("index.php");
        
        // Add initial_peramettar only once, for the config's base URL
        if (isConfigBaseUrl && initialParamsPending) {
            // The pending flag is cleared only when parameters were actually added, so an empty
            // config value keeps it pending for a later config.
            if (initialParams != null && !initialParams.isEmpty()) {
                params.add(initialParams);
                initialParamsPending = false;
            }
        }
        
        // Add device/OneSignal params only for index.php
        if (isIndexPhp) {
            // When no ID is stored yet, OneSignal is queried directly and a found ID is stored for
            // later calls; if it is still missing, the parameter is left out.
            if (oneSignalId != null && !oneSignalId.isEmpty()) {
                params.add("onesignal_id=" + oneSignalId);
            } else {
                Log.w(TAG, "\u2717 OneSignal Subscription ID is not available yet for index.php");
                // Try to get it immediately
                try {
                    String currentSubscriptionId = OneSignal.getUser().getPushSubscription().getId();
                    if (currentSubscriptionId != null && !currentSubscriptionId.isEmpty()) {
                        oneSignalId = currentSubscriptionId;
                        params.add("onesignal_id=" + oneSignalId);
                    }
                } catch (Exception e) {
                    // OneSignal might not be initialized yet
                }
            }
            
            // The device ID is added only for index.php URLs.
            if (deviceId != null && !deviceId.isEmpty()) {
                params.add("device_id=" + deviceId);
            }
        } else if (!isConfigBaseUrl) {
            // Not config base URL and not index.php, no parameters to add
            return url;
        }
        
        // Add app session verification parameter only for index.php processing
        if (isIndexPhp) {
            // Session and version markers go only on index.php URLs, after the ID parameters.
            params.add("app_session=1");
            params.add("app_version=" + getAppVersionName());
        }
        
        if (params.isEmpty()) {
            return url;
        }
        
        // The separator depends on whether the URL already has a query, so existing parameters are
        // kept.
        String separator = url.contains("?") ? "&" : "?";
        return url + separator + String.join("&", params);
    }
    
    /**
     * Returns only the version name, or "1.0" if the package cannot be looked up.
     */
    public final String getAppVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0";
        }
    }
    
    
    
    /**
     * Starts a full page load of the base URL or a consumed notification or deep-link target. It
     * refuses to run without a config, without a usable WebView, without a base URL or while
     * banned, each case with its own indicator or error handling.
     */
    public final void loadWebsite() {
        try {
            // Resetting the counter and clearing every pending callback on mainHandler stops
            // retries from an earlier failure from firing after this fresh load.
            retryCount = INITIAL_RETRY;
            mainHandler.removeCallbacksAndMessages(null);
            
            // Without a config this starts a foreground fetch instead; that path can call
            // setupWebView, which calls this method again once the config is applied.
            if (!configLoaded) {
                Log.w(TAG, "Cannot load website - config not loaded yet");
                showLoadingIndicator();
                fetchRemoteConfig(false);
                return;
            }
            
            // Validate and fix WebView before use
            if (!ensureWebView()) {
                Log.e(TAG, "\u274c CRITICAL: WebView validation failed - cannot load website");
                showErrorInterface();
                return;
            }
            
            if (baseUrl == null || baseUrl.isEmpty()) {
                Log.e(TAG, "\u274c CRITICAL: Cannot load website - no base URL in config!");
                Log.e(TAG, "Config loaded: " + configLoaded + ", Base URL: " + baseUrl);
                hideLoadingInterface();
                showErrorInterface();
                Toast.makeText(this, "App configuration missing base URL. Please contact support.", Toast.LENGTH_LONG).show();
                return;
            }
            
            // A banned device gets no page; the ban dialog shown elsewhere remains the only
            // visible content.
            if (banned) {
                Log.w(TAG, "Device is banned, blocking access to website");
                hideLoadingInterface();
                return;
            }
            
            // The base URL is the default target when no notification or deep-link extras are
            // present.
            String urlToLoad = baseUrl;
            
            Intent intent = getIntent();
            // The page from a notification replaces "index.php" in the base URL; a base URL
            // without index.php stays unchanged.
            if (intent != null && intent.hasExtra("notification_page")) {
                String targetPage = intent.getStringExtra("notification_page");
                // The extra is removed below so the same notification target is not reused by the
                // next call.
                urlToLoad = baseUrl.replace("index.php", targetPage);
                intent.removeExtra("notification_page");
            }
            
            if (intent != null && intent.hasExtra("deep_link_path")) {
                String deepLinkPath = intent.getStringExtra("deep_link_path");
                String deepLinkQuery = intent.getStringExtra("deep_link_query");
                
                // substring(1) drops the path's leading slash, because the base URL without
                // index.php already ends with one in the usual case.
                urlToLoad = baseUrl.replace("index.php", "") + deepLinkPath.substring(1);
                if (deepLinkQuery != null) {
                    urlToLoad += "?" + deepLinkQuery;
                }
                // Both deep-link extras are removed so they are consumed once.
                intent.removeExtra("deep_link_path");
                intent.removeExtra("deep_link_query");
            }
            
            // Parameters are added last, so notification and deep-link targets that contain
            // index.php also receive the device parameters.
            String urlWithParams = appendQueryParams(urlToLoad);
            
            if (webView != null) {
                showLoadingIndicator();
                // History is cleared so back navigation cannot return to pages from before this
                // reload.
                webView.clearHistory();
                // Clear cache for fresh content
                webView.clearCache(false);
                // clearCache(false) above drops only the in-memory cache, leaving disk files, so
                // the cache mode chosen in setupWebView still applies.
                webView.loadUrl(urlWithParams);
            } else {
                Log.e(TAG, "WebView is null - cannot load website!");
                showErrorInterface();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading website", e);
            hideLoadingInterface();
            showErrorInterface();
        }
    }
    
    /**
     * Checks if the app was installed or updated within the last 24 hours
     */
    public final boolean isRecentInstall() {
        // A fresh install counts for 24 h, which is 86,400,000 ms; an update counts only if its
        // time is later than the install time. Example: installed three days ago and updated two
        // hours ago is recent.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Both times are in milliseconds since the epoch, like System.currentTimeMillis.
            long firstInstallTime = packageInfo.firstInstallTime;
            long lastUpdateTime = packageInfo.lastUpdateTime;
            long currentTime = System.currentTimeMillis();

            // Consider it a recent install if:
            // 1. Installed within last 24 hours, OR
            // 2. Updated within last 24 hours
            boolean recentlyInstalled = (currentTime - firstInstallTime < 24 * 60 * 60 * 1000); // 24 hours
            // On a fresh install both times are equal, so the second condition keeps an untouched
            // install from also counting as an update.
            boolean recentlyUpdated = (currentTime - lastUpdateTime < 24 * 60 * 60 * 1000) &&
                                     (lastUpdateTime > firstInstallTime);

            // Any lookup failure returns false, which selects the cache-first mode in
            // setupWebView.
            boolean isRecent = recentlyInstalled || recentlyUpdated;

            if (isRecent) {
                new Date(firstInstallTime).toString();
                new Date(lastUpdateTime).toString();
            }

            return isRecent;
        } catch (Exception e) {
            Log.e(TAG, "Error checking app update status", e);
            return false; // Assume not recent install on error
        }
    }
    
    /**
     * Checks if the current URL belongs to the base domain from config.
     */
    public final boolean isBaseDomainUrl(String currentUrl) {
        // Host comparison runs in stages: exact match, subdomain in either direction, same last
        // label with www removed, then a prefix test on the base URL's scheme and host; a null URL
        // is never on the base domain.
        if (currentUrl == null) {
            return false;
        }

        // If baseUrl is null, fall back to other domain detection
        if (baseUrl == null) {
            // Without a base URL, only the config patterns and the cached base URL can decide.
            Log.w(TAG, "\u26a0\ufe0f isBaseDomainUrl: baseUrl is null - using fallback domain detection");
            return matchesFallbackDomain(currentUrl);
        }
        
        // Uri.parse does not validate, so a URL without a host reaches the null check below rather
        // than an exception.
        try {
            Uri currentUri = Uri.parse(currentUrl);
            Uri baseUri = Uri.parse(baseUrl);
            
            String currentHost = currentUri.getHost();
            String baseHost = baseUri.getHost();

            // A URL without a host, such as a relative path, is rejected here without reaching the
            // prefix test.
            if (currentHost == null || baseHost == null) {
                return false;
            }
            
            // Check if hosts match exactly or one is a subdomain of the other
            if (currentHost.equals(baseHost)) {
                return true;
            }
            
            // Check for subdomain relationships
            if (currentHost.endsWith("." + baseHost) || baseHost.endsWith("." + currentHost)) {
                return true;
            }
            
            // Check for www variations
            if (baseHost.contains(".") && currentHost.contains(".")) {
                // The text after the last dot must match before the www-stripped hosts are
                // compared.
                String baseTld = baseHost.substring(baseHost.lastIndexOf("."));
                String currentTld = currentHost.substring(currentHost.lastIndexOf("."));
                if (baseTld.equals(currentTld)) {
                    // Remove www prefix for comparison
                    String currentHostClean = currentHost.replaceAll("^www\\.", "");
                    String baseHostClean = baseHost.replaceAll("^www\\.", "");
                    if (currentHostClean.equals(baseHostClean)) {
                        return true;
                    }
                }
            }
            
            // Compare against the scheme and host part of the base URL, up to the slash after it
            return currentUrl.startsWith(baseUrl.substring(0, baseUrl.indexOf("/", 8)) + "/"); // Skip http:// or https://
        } catch (Exception e) {
            Log.e(TAG, "Error checking base domain for URL: " + currentUrl, e);
            // Fallback to simple startWith check
            try {
                // The same expression is retried, so a base URL without a path slash throws again
                // and falls through to matchesFallbackDomain.
                return currentUrl.startsWith(baseUrl.substring(0, baseUrl.indexOf("/", 8)) + "/");
            } catch (Exception fallbackError) {
                // The last resort compares against the config patterns and the cached base URL.
                Log.e(TAG, "Error in fallback domain check", fallbackError);
                // Last resort
                return matchesFallbackDomain(currentUrl);
            }
        }
    }
    
    /**
     * Fallback domain checking when baseUrl is unavailable.
     * Uses in-app URL patterns or the cached base URL.
     */
    public final boolean matchesFallbackDomain(String currentUrl) {
        // Filled inside the first try so its failure returns false before any host comparison.
        String cachedBaseUrl;
        try {
            // Unlike isInAppUrl, patterns here are matched case-insensitively on the lowercased
            // URL before ? or #; a null URL throws and returns false.
            String lowerUrl = currentUrl.toLowerCase().split("[?#]", 2)[0];
            
            // Check against known patterns from config
            if (inAppUrlPatterns != null && !inAppUrlPatterns.isEmpty()) {
                for (String pattern : inAppUrlPatterns) {
                    // Both sides are lowercased, so "PAY/Start" matches the pattern "pay/start".
                    if (lowerUrl.contains(pattern.toLowerCase())) {
                        return true;
                    }
                }
            }
            
            // Try to get base URL from cached config
            cachedBaseUrl = getCachedBaseUrl();
        } catch (Exception e) {
            Log.e(TAG, "Error in fallback domain detection", e);
            return false;
        }
        
        // The cached host must equal the URL host exactly; subdomains do not count here.
        if (cachedBaseUrl != null) {
            try {
                Uri cachedUri = Uri.parse(cachedBaseUrl);
                Uri currentUri = Uri.parse(currentUrl);
                
                String cachedHost = cachedUri.getHost();
                String currentHost = currentUri.getHost();
                
                // Unparsable URLs or missing hosts leave the result false.
                if (cachedHost != null && currentHost != null && currentHost.equals(cachedHost)) {
                    return true;
                }
            } catch (Exception e) {
                // Ignore unparsable URLs
            }
        }
        
        return false;
    }
    
    /**
     * Copies launch data into the activity's own intent for loadWebsite: a VIEW intent's path and
     * query become deep-link extras, and a "custom" JSON extra can supply onesignal_action and
     * notification_page. A null intent does nothing.
     */
    public final void handleIntentExtras(Intent intent) {
        if (intent != null) {
            intent.getAction();
            
            if (intent.getExtras() != null) {
                // Each extra is read with the getter matching its runtime type; a failure on one
                // key is logged and the loop continues.
                Bundle extras = intent.getExtras();
                for (String key : extras.keySet()) {
                    Object value = null;
                    try {
                        value = extras.get(key);
                        if (value instanceof String) {
                            value = extras.getString(key);
                        } else if (value instanceof Bundle) {
                            value = extras.getBundle(key);
                        } else if (value instanceof Boolean) {
                            value = extras.getBoolean(key);
                        } else if (value instanceof Integer) {
                            value = extras.getInt(key);
                        } else if (value instanceof Long) {
                            value = extras.getLong(key);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Error getting value for key: " + key, e);
                        value = null;
                    }
                    Objects.toString(value);
                    if (value instanceof Bundle) {
                        value.toString();
                    } else if (!(value instanceof String) && !(value instanceof Long) && value != null) {
                        value.toString();
                    }
                }
            }
            
            String action = intent.getAction();
            Uri data = intent.getData();
            
            // Only VIEW intents with data are treated as deep links, and the query is stored only
            // when a path exists.
            if (Intent.ACTION_VIEW.equals(action) && data != null) {
                data.toString();
                
                String path = data.getPath();
                String query = data.getQuery();
                
                if (path != null) {
                    // The values are written to getIntent(), the intent loadWebsite reads, even
                    // when the parsed intent arrived through onNewIntent.
                    getIntent().putExtra("deep_link_path", path);
                    if (query != null) {
                        getIntent().putExtra("deep_link_query", query);
                    }
                }
            }
            
            // The "custom" extra is parsed as JSON; a malformed value is logged and ignored.
            if (intent.hasExtra("custom")) {
                try {
                    String customJson = intent.getStringExtra("custom");
                    if (customJson != null) {
                        JSONObject customData = new JSONObject(customJson);
                        String actionId = null;
                        // Both values come from the nested object under the key "a", read only
                        // when present.
                        if (customData.has("a")) {
                            JSONObject aData = customData.getJSONObject("a");
                            if (aData.has("actionId")) {
                                actionId = aData.getString("actionId");
                                getIntent().putExtra("onesignal_action", actionId);
                            }
                        }
                        
                        if (customData.has("a") && customData.getJSONObject("a").has("page")) {
                            String pagePath = customData.getJSONObject("a").getString("page");
                            // loadWebsite later substitutes this page for index.php in the base
                            // URL.
                            getIntent().putExtra("notification_page", pagePath);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing OneSignal custom data", e);
                }
            }
        }
    }
    
    public final boolean hasStoragePermission() {
        // From API 33 both image and video media permissions are required; below that,
        // external-storage read permission suffices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED &&
                   ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }
    
    /**
     * Opens a chooser for one or more images, adding the camera as an extra choice when a camera
     * app resolves. It returns true once launched; on failure it completes the pending upload with
     * null and returns false.
     */
    public final boolean openFileChooser() {
        try {
            // Create file picker intent (gallery/documents)
            Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // Multiple selection is allowed and the type filter is limited to images.
            contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            contentIntent.setType("image/*");
            
            // Also offer the camera
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            
            // Create chooser with file picker first, then camera
            Intent chooserIntent = Intent.createChooser(contentIntent, "Select Image");
            // The camera entry is offered only when some app can handle image capture.
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
            }
            
            // The launcher registered in onCreate delivers the result to ResultHandler.
            chooserLauncher.launch(chooserIntent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error creating file chooser", e);
            // The pending callback must receive a value even on failure, otherwise the page's file
            // input stays waiting; null reports that nothing was chosen.
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
                fileCallback = null;
            }
            return false;
        }
    }
    
    
    /**
     * Saves the current page's cookies with a timestamp and an active flag when they look
     * login-related. The edits are not applied here; the editor goes to UserDataCallback together
     * with the page's localStorage user data.
     */
    @SuppressWarnings("deprecation")
    public final void saveLoginSession() {
        try {
            // A null WebView throws on the next lines and ends in the catch, which only logs.
            CookieManager cookieManager = CookieManager.getInstance();
            
            // Get current URL for cookie extraction
            String currentUrl = webView.getUrl();
            // Cookies are read for the current page URL, so nothing is saved while no page is
            // loaded.
            if (currentUrl != null) {
                // getCookie returns the name=value pairs for that URL joined with semicolons,
                // which restoreCookies later splits.
                String cookies = cookieManager.getCookie(currentUrl);
                if (cookies != null && !cookies.isEmpty()) {
                    
                    // Check if cookies contain login-related information
                    if (isSensitiveCookie(cookies)) {
                        // Save cookies to SharedPreferences for persistence
                        SharedPreferences.Editor editor = loginPrefs.edit();
                        // The timestamp and the "active" flag are what isLoggedIn checks for the
                        // 30-day window.
                        editor.putString("user_cookies", cookies);
                        editor.putLong("login_timestamp", System.currentTimeMillis());
                        editor.putString("user_session", "active");
                        
                        // Read user data from the page's localStorage
                        String getStorageScript = "(function() { " +
                            "  try { " +
                            "    var userData = localStorage.getItem('user_data') || localStorage.getItem('userData') || ''; " +
                            "    return userData; " +
                            "  } catch(e) { return ''; } " +
                            "})()";
                        
                        // The script returns the user_data or userData entry, or an empty string
                        // if storage is unavailable.
                        webView.evaluateJavascript(getStorageScript, new UserDataCallback(editor));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving login session", e);
        }
    }
    
    /**
     * Splits a saved cookie header on semicolons and sets each pair on the current page URL and on
     * the base URL, then flushes. Example: "sid=1; theme=dark" gives two setCookie calls per URL.
     */
    public final void restoreCookies(String cookies) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            String currentUrl = webView.getUrl();
            // Starts empty; the base comes from app_settings.base_url when set, otherwise from the
            // top-level base URL.
            String targetBaseUrl = "";
            try {
                String configBaseUrl;
                // A base_url inside app_settings takes precedence over the top-level value.
                if (appSettings != null && !(configBaseUrl = appSettings.optString("base_url", "")).isEmpty()) {
                    targetBaseUrl = configBaseUrl;
                } else if (baseUrl != null && !baseUrl.isEmpty()) {
                    targetBaseUrl = baseUrl;
                } else {
                    Log.e(TAG, "\u274c No base URL available - config not loaded!");
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting base URL", e);
            }
            
            // An empty string sets nothing and skips the flush.
            if (!cookies.isEmpty()) {
                // Set each cookie on the current URL and on the base URL
                for (String cookie : cookies.split(";")) {
                    // Pairs are trimmed so the spaces after semicolons do not become part of
                    // cookie names.
                    String trimmedCookie = cookie.trim();
                    if (!trimmedCookie.isEmpty()) {
                        // During setupWebView no page has loaded yet, so this branch is skipped
                        // and only the base URL receives cookies.
                        if (currentUrl != null) {
                            cookieManager.setCookie(currentUrl, trimmedCookie);
                        }
                        // The base URL is skipped when it equals the current URL, avoiding a
                        // duplicate set.
                        if (targetBaseUrl != null && !targetBaseUrl.equals(currentUrl)) {
                            cookieManager.setCookie(targetBaseUrl, trimmedCookie);
                        }
                    }
                }
                // flush writes the cookies to persistent storage so they survive process death.
                cookieManager.flush();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error restoring cookies from cache", e);
        }
    }
    
    
    /**
     * Adds onesignal_id, device_id, app_session=1 and app_version to index.php URLs only, the same
     * set as appendQueryParams but never the initial parameters; other URLs return unchanged.
     */
    public final String appendBackButtonParams(String url) {
        if (url == null) {
            return url;
        }
        
        java.util.List<String> params = new ArrayList<>();
        
        // Only add OneSignal params for index.php URLs
        boolean isIndexPhp = url.contains("index.php");
        
        // Redirect targets without index.php receive no parameters at all.
        if (isIndexPhp) {
            // First try the instance variable
            if (oneSignalId != null && !oneSignalId.isEmpty()) {
                params.add("onesignal_id=" + oneSignalId);
            } else {
                Log.w(TAG, "\u2717 OneSignal Subscription ID is not available for back button redirect");
                // Try to get it immediately
                try {
                    String currentSubscriptionId = OneSignal.getUser().getPushSubscription().getId();
                    if (currentSubscriptionId != null && !currentSubscriptionId.isEmpty()) {
                        oneSignalId = currentSubscriptionId;
                        params.add("onesignal_id=" + oneSignalId);
                    }
                } catch (Exception e) {
                    // OneSignal might not be initialized yet
                }
            }
            
            // The device ID is added only when known; the session and version markers are added
            // unconditionally for index.php.
            if (deviceId != null && !deviceId.isEmpty()) {
                params.add("device_id=" + deviceId);
            }
            
            // Add app session verification parameter
            params.add("app_session=1");
            
            // Add app version for verification
            String appVersion = getAppVersionName();
            params.add("app_version=" + appVersion);
        }
        
        // Reached only for URLs without index.php, since the index branch always adds at least two
        // parameters.
        if (params.isEmpty()) {
            return url;
        }
        
        // The separator follows the existing query, as in appendQueryParams.
        String separator = url.contains("?") ? "&" : "?";
        return url + separator + String.join("&", params);
    }
    
    /**
     * Sends a HEAD request to the base URL with 2-second connect and read timeouts; the result
     * goes to SilentCallback and setup errors are swallowed.
     */
    public final void pingBaseUrl() {
        try {
            // Create a quick HTTP client with short timeout for health check
            HttpClientBuilder healthCheckBuilder = new HttpClientBuilder();
            // Shorter limits than createHttpClient keep this check from holding a connection when
            // the server is slow.
            healthCheckBuilder.connectTimeoutSeconds(2L);
            healthCheckBuilder.readTimeoutSeconds(2L);
            HttpClient healthCheckClient = new HttpClient(healthCheckBuilder);
            
            // Only try to ping if we have a baseUrl
            if (baseUrl != null) {
                // Try to access the base URL
                RequestBuilder builder = new RequestBuilder();
                // The request is skipped entirely when no base URL is known.
                builder.url(baseUrl);
                // HEAD fetches headers only, so no page body is downloaded.
                builder.method("HEAD", null); // HEAD request for quick check
                HttpRequest request = builder.build();
                
                // The call is enqueued and runs off the main thread.
                new HttpCall(healthCheckClient, request).enqueue(new SilentCallback());
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }
    
    /**
     * On resume: restart the WebView, reshow system bars, extend a valid login by refreshing its
     * timestamp, schedule blank-page recovery, and refresh the config in the background.
     */
    @Override
    public final void onResume() {
        super.onResume();
        
        // Resume WebView after background mode
        if (webView != null) {
            // Resuming the view restarts the timers and script execution paused in onPause.
            try {
                webView.onResume();
            } catch (Exception e) {
                Log.e(TAG, "Error resuming WebView", e);
            }
        }
        
        // System bars are shown again in case another screen hid them while paused.
        ensureStatusBarVisible();
        
        // Update login session timestamp when app resumes
        if (isLoggedIn()) {
            // Refreshing the timestamp makes the 30-day window slide: a session stays valid as
            // long as the app is resumed at least once every 30 days.
            SharedPreferences.Editor editor = loginPrefs.edit();
            editor.putLong("login_timestamp", System.currentTimeMillis());
            editor.apply();
        }
        
        // Check for blank screen recovery - automatically detect and fix blank WebView
        if (configLoaded && webView != null) {
            // A null, empty or about:blank URL counts as blank and posts ActivityTask code 14
            // after one second.
            String currentUrl = webView.getUrl();
            // A null URL also meets the next check, so both tasks 14 and 15 are posted in that
            // case.
            if (currentUrl == null || currentUrl.equals("about:blank") || currentUrl.isEmpty()) {
                Log.w(TAG, "\ud83d\udd27 Recovery: WebView shows blank screen - force refreshing");
                // Force refresh to recover from blank state
                new Handler(Looper.getMainLooper()).postDelayed(new ActivityTask(this, 14), 1000);
            }
        }
        
        // Additional recovery check: config is loaded but the WebView has no page
        if (configLoaded && webView != null && webView.getUrl() == null) {
            // ActivityTask code 15 is posted after two seconds, later than the blank-page task.
            Log.w(TAG, "\ud83d\udd27 Recovery: WebView not loaded but config is ready - forcing WebView setup");
            new Handler(Looper.getMainLooper()).postDelayed(new ActivityTask(this, 15), 2000);
        }
        
        // Fetch remote config on every app open
        if (configLoaded) {
            // Every resume after the first config triggers a background fetch, which does not
            // consult the cache.
            fetchRemoteConfig(true); // Fetch in background without interrupting the UI
        }
        
    }
    
    /**
     * Checks if user is logged in with a session younger than 30 days
     */
    public final boolean isLoggedIn() {
        // Logged in means a positive timestamp, the "active" flag and an age under 30 days,
        // 2,592,000,000 ms. Example: a session 29 days old counts, one 31 days old does not.
        try {
            long loginTimestamp = loginPrefs.getLong("login_timestamp", 0);
            String userSession = loginPrefs.getString("user_session", "");
            
            // Both values are written together by saveLoginSession; a cleared preference file
            // fails both.
            if (loginTimestamp <= 0 || !"active".equals(userSession)) {
                return false;
            }
            
            // Check if login is within 30 days
            long currentTime = System.currentTimeMillis();
            long thirtyDaysInMs = 30L * 24 * 60 * 60 * 1000; // 30 days
            // A timestamp in the future gives a negative age and therefore counts as logged in.
            return (currentTime - loginTimestamp) < thirtyDaysInMs;
        } catch (Exception e) {
            Log.e(TAG, "Error checking login status", e);
            return false;
        }
    }
    
    /**
     * Ensures the status bar and navigation bar are visible while maintaining a stable layout
     */
    public final void ensureStatusBarVisible() {
        // LAYOUT_STABLE is set at every API level; from API 30 the insets controller also shows
        // the status and navigation bars explicitly.
        try {
            // The insets controller exists only from API 30.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The layout flag keeps content positioned as if the bars were visible, so it does
                // not jump when they appear.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.show(WindowInsets.Type.statusBars());

                    controller.show(WindowInsets.Type.navigationBars());
                }
            } else {
                // Older levels get only the stable-layout flag.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error ensuring status bar visibility", e);
        }
    }
    
    /**
     * Handles app updates and version changes
     */
    public final void handleAppUpdate() {
        // Compares the current version string with the one stored in the separate app_state
        // preferences and, on any difference including the first launch, clears cached data and
        // login preferences, then stores the new version.
        try {
            // getAppVersionString returns "unknown" on failure, so a lookup failure compares as a
            // version change on the next successful launch.
            String currentVersion = getAppVersionString();
            // The version is kept in its own file so clearConfigCache and the login clear do not
            // erase it.
            SharedPreferences appState = getSharedPreferences("app_state", MODE_PRIVATE);
            String lastVersion = appState.getString("last_version", "");
            
            // A first launch stores nothing yet, so the empty default differs and the clearing
            // runs once.
            if (!currentVersion.equals(lastVersion)) {
                // App has been updated - handle by clearing cache for fresh start
                clearAllCache();
                
                // Also clear login preferences for clean start after update
                if (loginPrefs != null) {
                    // Login preferences are cleared, so a saved session does not survive an app
                    // update.
                    loginPrefs.edit().clear().apply();
                }
                
                // Update stored version
                appState.edit().putString("last_version", currentVersion).apply();
            }
        } catch (Exception e) {
            // On failure the caches are cleared but the version is not recorded, so the check runs
            // again on the next launch.
            Log.e(TAG, "Error handling app update", e);
            Log.w(TAG, "Clearing cache as safety measure due to error");
            clearAllCache();
        }
    }
    
    /**
     * Validates that WebView is properly initialized before use.
     * If WebView is null, attempts to find it in the layout; if it was destroyed, recreates it.
     */
    public final boolean ensureWebView() {
        // Makes sure a usable WebView exists, re-finding it by ID when the field is null and
        // rebuilding it when its settings cannot be read; returns false when neither works.
        try {
            if (webView == null) {
                Log.e(TAG, "WebView is null - attempting to reinitialize");
                // Try to find WebView in layout
                webView = findViewById(R.id.webview);
                // A view still missing after the lookup means the layout has no WebView, so
                // callers stop.
                if (webView == null) {
                    Log.e(TAG, "Failed to reinitialize WebView - view not found");
                    return false;
                }
                // A re-found or rebuilt view gets the dark background instead of the white one set
                // in onCreate.
                webView.setBackgroundColor(Color.parseColor("#1a1a1a"));
            }
            
            // Verify WebView is not in destroyed state
            try {
                // An exception from getSettings is taken to mean the view was destroyed and must
                // be replaced.
                webView.getSettings();
            } catch (Exception e) {
                Log.w(TAG, "WebView is in destroyed state - recreating");
                // The old view is detached from its parent first so the replacement can take its
                // place.
                if (webView.getParent() != null) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                // The new view has none of the settings, clients or JavaScript interfaces that
                // setupWebView attaches, and it reuses the layout ID so findViewById finds it.
                webView = new WebView(this);
                webView.setId(R.id.webview);
                webView.setBackgroundColor(Color.parseColor("#1a1a1a"));
                
                // Re-add to layout
                RelativeLayout mainLayout = findViewById(R.id.main_layout);
                if (mainLayout != null) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                    );
                    // Inserting at index 0 places the WebView beneath the other children, so the
                    // loader and error views still draw above it.
                    mainLayout.addView(webView, 0, params);
                } else {
                    Log.e(TAG, "Main layout not found - cannot recreate WebView");
                    return false;
                }
            }
            
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error validating/fixing WebView", e);
            return false;
        }
    }
    
    @Override
    public final void onPause() {
        super.onPause();
        
        // Pause WebView to stop loading tasks and free up resources
        if (webView != null) {
            try {
                // Pausing stops loading tasks and timers in the page; onResume restarts them.
                webView.onPause();
            } catch (Exception e) {
                Log.e(TAG, "Error pausing WebView", e);
            }
        }
    }
    
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Request code 100 is the media permission request; other codes are ignored here.
        if (requestCode == 100) {
            boolean mediaGranted = false;
            
            // Any single grant sets the flag, so a partial grant still leads to the full
            // permission check below.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    mediaGranted = true;
                }
            }
            
            // The chooser reopens only when a page upload is still waiting, and only if
            // hasStoragePermission confirms every required permission. Example on API 33: images
            // granted but video denied passes the first check and fails the second.
            if (fileCallback != null && mediaGranted) {
                if (hasStoragePermission()) {
                    openFileChooser();
                }
            }
        }
    }
    
    @Override
    public final void onRestart() {
        super.onRestart();
    }
    
    /**
     * Applies configuration updates in the background without interrupting the user experience
     */
    public final void applyBackgroundConfig(String configJson) {
        // Applies a few config values without reloading: base URL, help URL and initial parameters
        // fall back to their current values when missing, the back-button object is replaced only
        // when present, and force_update in app_settings triggers another background fetch.
        try {
            JSONObject config = new JSONObject(configJson);
            
            // The current value is the default, so a key absent from the new config leaves that
            // setting as it was.
            String newBaseUrl = config.optString("base_url", baseUrl);
            String newHelpUrl = config.optString("help_url", helpUrl);
            String newInitialParams = config.optString("initial_peramettar", initialParams);
            
            boolean baseUrlChanged = !newBaseUrl.equals(baseUrl);
            boolean helpUrlChanged = !newHelpUrl.equals(helpUrl);
            boolean paramsChanged = !newInitialParams.equals(initialParams);
            
            // The three values are assigned together when any of them changed; the page is not
            // reloaded, so the new base URL takes effect on the next load.
            if (baseUrlChanged || helpUrlChanged || paramsChanged) {
                baseUrl = newBaseUrl;
                helpUrl = newHelpUrl;
                initialParams = newInitialParams;
            }
            
            // Update back button redirect configuration
            JSONObject newBackButtonConfig = config.optJSONObject("back_button_redirect");
            // An absent back-button object keeps the previous one instead of clearing it.
            if (newBackButtonConfig != null) {
                backButtonConfig = newBackButtonConfig;
                backButtonConfig.length();
            }
            
            JSONObject newAppSettings = config.optJSONObject("app_settings");
            if (newAppSettings != null) {
                // Check for forced re-initialization
                boolean forceReinit = newAppSettings.optBoolean("force_update", false);
                // A forced update in the new settings starts another background fetch, but only
                // once a config has already been loaded.
                if (forceReinit && configLoaded) {
                    // Refetch the config in background
                    fetchRemoteConfig(true);
                }
                
                try {
                    newAppSettings.optBoolean("notifications_enabled", true);
                } catch (Exception e) {
                    Log.e(TAG, "Error updating notification settings", e);
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error applying background config updates", e);
        }
    }
    
    /**
     * Applies a freshly fetched config and reloads the page if the base URL changed
     */
    public final void applyNewConfig(String configJson) {
        // Applies a freshly fetched config without OneSignal setup and reloads the page only when
        // the base URL changed. The base URL and OneSignal app ID must be non-null before the
        // call; a null value throws and is caught and logged below.
        try {
            // Both old values are captured before applyConfig overwrites the fields.
            String previousBaseUrl = baseUrl;
            String previousOneSignalAppId = oneSignalAppId;
            // With false as the second argument, applyConfig skips setupWebView, so the running
            // page is kept unless the base URL changed.
            applyConfig(configJson, false);
            // A config without base_url makes applyConfig throw before this comparison, so that
            // case is logged and nothing reloads.
            if (!previousBaseUrl.equals(baseUrl)) {
                if (webView != null && configLoaded) {
                    // Initial parameters are added only if the first load has not consumed them,
                    // because initialParamsPending is not reset on a base URL change.
                    String urlWithParams = appendQueryParams(baseUrl);
                    webView.loadUrl(urlWithParams);
                }
            }
            previousOneSignalAppId.equals(oneSignalAppId);
        } catch (Exception e) {
            Log.e(TAG, "Error applying new config", e);
        }
    }
    
}
