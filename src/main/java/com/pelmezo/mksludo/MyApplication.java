/*
 * Sets up the process at launch and starts the OneSignal push SDK when asked. onCreate sets
 * StrictMode policies and some JVM system properties, starts background threads that load WebView
 * classes and turn off WebView contents debugging, and finally stores the application in a static
 * field. initializeOneSignalWithConfig reads that field, so it works only after onCreate has run.
 * It starts the SDK once, registers the event callbacks and records the App ID.
 * isOneSignalInitialized and getCurrentOneSignalAppId report the static flag and ID it keeps.
 */
package com.pelmezo.mksludo;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.webkit.WebView;

import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;
import com.onesignal.inAppMessages.IInAppMessageClickEvent;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationWillDisplayEvent;
import com.onesignal.user.state.UserChangedState;
import com.onesignal.user.subscriptions.PushSubscriptionChangedState;

import unnamed.InAppMessageLifecycleListener;

public class MyApplication extends Application {
    
    private static final String TAG = "MyApplication";
    
    
    /**
     * Set true only as the last step of a first initialization that got through, so an exception
     * thrown during SDK setup leaves it false and a later call tries again.
     */
    private static boolean oneSignalInitialized = false;
    /**
     * Holds the App ID from the latest call that passed the empty check; after a changed ID it can
     * differ from the ID the SDK was actually started with.
     */
    private static String configOneSignalAppId = null;
    /**
     * Stays null until onCreate reaches setInstance; it is the context handed to
     * OneSignal.initWithContext.
     */
    private static MyApplication instance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first so its StrictMode thread policy is already in force for the rest of onCreate
        // on the main thread.
        optimizeStartup();
        suppressGmsWarnings();
        optimizeForOlderDevices();
        preloadWebViewProcess();
        
        // Store application instance for later OneSignal initialization
        setInstance();
    }
    
    /**
     * Writes JVM system properties for this process only; an exception from System.setProperty
     * skips the remaining writes and is logged as a warning, so startup carries on.
     */
    private void suppressGmsWarnings() {
        try {
            System.setProperty("firebase.crash.disable_handler", "true");
            System.setProperty("com.google.android.gms.clearcut.disable", "true");
            System.setProperty("com.google.android.gms.phenotype.disable", "true");
            System.setProperty("google.c2dm.intent.C2D_MESSAGE", "false");
            System.setProperty("com.google.firebase.crashlytics.enabled", "false");
            
        } catch (Exception e) {
            Log.w(TAG, "Warning: Could not suppress all GMS warnings: " + e.getMessage());
        }
    }
    

    
    /**
     * Set application instance for later use
     */
    private void setInstance() {
        instance = this;
    }
    
    /**
     * Get application instance
     */
    private static MyApplication getInstance() {
        return instance;
    }
    
    /**
     * Initialize OneSignal with config App ID.
     * A later call with a different App ID only updates the stored value.
     */
    public static void initializeOneSignalWithConfig(String appId) {
        // A null or empty ID returns before any state changes, so the flag stays false and a later
        // call with a real ID can still initialize.
        if (appId == null || appId.isEmpty()) {
            Log.w(TAG, "OneSignal App ID not provided in config - skipping initialization");
            Log.w(TAG, "Push notifications will not work without a valid OneSignal App ID");
            return;
        }
        
        // Check if config App ID has changed or OneSignal is not initialized
        if (oneSignalInitialized) {
            // Worked case: a first call with "A" starts the SDK; a second call with "B" lands
            // here, logs and stores "B", while the SDK keeps running with "A", so
            // getCurrentOneSignalAppId then returns "B". Repeating the stored ID takes the else
            // branch and does nothing.
            if (configOneSignalAppId != null && !configOneSignalAppId.equals(appId)) {
                Log.w(TAG, "OneSignal App ID changed from " + configOneSignalAppId + " to " + appId);
                Log.w(TAG, "OneSignal re-initialization required. App restart recommended for full effect.");
                
                // Update the stored App ID
                configOneSignalAppId = appId;
                return;
            } else {
                return;
            }
        }
        
        // Stored before initWithContext, so if the SDK call throws, the ID is kept but the flag
        // stays false.
        configOneSignalAppId = appId;
        
        // Set to VERBOSE for debugging push notification issues
        OneSignal.getDebug().setLogLevel(LogLevel.VERBOSE);
        
        // getInstance is null unless onCreate has already run setInstance, so callers must wait
        // until the application has been created.
        OneSignal.initWithContext(getInstance(), appId);
        
        // Prompt for notification permission after 3 seconds
        Handler handler = new Handler(Looper.getMainLooper());
        // Posted to the main looper, so the permission request runs on the UI thread whichever
        // thread made this call.
        handler.postDelayed(MyApplication::requestNotificationPermission, 3000);
        
        // Listeners for different OneSignal events
        OneSignal.getNotifications().addClickListener(MyApplication::onNotificationClick);
        // Listeners are added only on the first initialization, since every later call returns
        // early, so each is registered once per process.
        OneSignal.getNotifications().addForegroundLifecycleListener(MyApplication::onNotificationWillDisplay);
        OneSignal.getNotifications().addPermissionObserver(MyApplication::onPermissionChanged);
        OneSignal.getInAppMessages().addClickListener(MyApplication::onInAppMessageClick);
        OneSignal.getInAppMessages().addLifecycleListener(new InAppMessageLifecycleListener());
        OneSignal.getUser().addObserver(MyApplication::onUserChanged);
        OneSignal.getUser().getPushSubscription().addObserver(MyApplication::onPushSubscriptionChanged);
        
        oneSignalInitialized = true;
    }
    
    /**
     * Check if OneSignal is properly initialized
     */
    public static boolean isOneSignalInitialized() {
        // Empty IDs never reach the stored field, so once the flag is true the ID is non-empty too
        // and the result follows the flag.
        return oneSignalInitialized && configOneSignalAppId != null && !configOneSignalAppId.isEmpty();
    }
    
    /**
     * Get current OneSignal App ID configuration
     */
    public static String getCurrentOneSignalAppId() {
        // Returns the most recently accepted ID, which after a change may not be the one the
        // running SDK uses; null before any accepted call.
        return configOneSignalAppId;
    }
    

    
    /**
     * Request notification permission
     */
    private static void requestNotificationPermission() {
        // Passes false as the first argument and Continue.none() as the continuation, so the
        // outcome of the request is not reported back here.
        OneSignal.getNotifications().requestPermission(false, Continue.none());
    }
    
    /**
     * Handle user state changes
     */
    private static void onUserChanged(UserChangedState changes) {
        logUserChange(changes);
    }
    
    private static void logUserChange(UserChangedState changes) {
        String currentOnesignalId = changes.getCurrent().getOnesignalId();
        String currentExternalId = changes.getCurrent().getExternalId();
    }
    
    /**
     * Handle notification clicks
     */
    private static void onNotificationClick(INotificationClickEvent notification) {
        logNotificationClick(notification);
    }
    
    private static void logNotificationClick(INotificationClickEvent notification) {
        String title = notification.getNotification().getTitle();
    }
    
    /**
     * Handle notification display
     */
    private static void onNotificationWillDisplay(INotificationWillDisplayEvent event) {
        logNotificationDisplay(event);
    }
    
    private static void logNotificationDisplay(INotificationWillDisplayEvent event) {
        String title = event.getNotification().getTitle();
    }
    
    /**
     * Handle push subscription changes
     */
    private static void onPushSubscriptionChanged(PushSubscriptionChangedState changes) {
        logPushSubscriptionChange(changes);
    }
    
    private static void logPushSubscriptionChange(PushSubscriptionChangedState changes) {
        String subscriptionId = changes.getCurrent().getId();
        String token = changes.getCurrent().getToken();
        boolean optedIn = changes.getCurrent().getOptedIn();
    }
    
    /**
     * Handle notification permission changes
     */
    private static void onPermissionChanged(boolean granted) {
        ignorePermissionChange(granted);
    }
    
    private static void ignorePermissionChange(boolean granted) {
        // Permission changes are ignored
    }
    
    /**
     * Handle in-app message clicks
     */
    private static void onInAppMessageClick(IInAppMessageClickEvent event) {
        logInAppMessageClick(event);
    }
    
    private static void logInAppMessageClick(IInAppMessageClickEvent event) {
        String actionId = event.getResult().getActionId();
    }
    
    /**
     * Runs on the thread started by preloadWebViewProcess; every exception from the package
     * lookups is caught here and goes no further.
     */
    private void disableDebugAndProbePackages() {
        try {
            // WebView takes the toggle only on the UI thread
            new Handler(Looper.getMainLooper()).post(() -> WebView.setWebContentsDebuggingEnabled(false));
            PackageManager pm = getPackageManager();
            try {
                // getPackageInfo throws NameNotFoundException when the package is not installed,
                // which is how its absence is detected.
                pm.getPackageInfo("com.google.android.webview", 0);
            } catch (PackageManager.NameNotFoundException e) {
                // Fall back to Chrome when the WebView package is missing
                try {
                    pm.getPackageInfo("com.android.chrome", 0);
                } catch (PackageManager.NameNotFoundException ignored) {}
            }
        } catch (Exception ignored) {
            // Ignore errors in WebView optimizations
            String message = ignored.getMessage();
        }
    }

    /**
     * Runs on a worker thread, so the loading and static initialization that Class.forName
     * triggers for these four classes happen off the main thread; any failure is ignored.
     */
    private static void probeWebViewClasses() {
        try {
            Class.forName("android.webkit.WebView");
            Class.forName("android.webkit.WebSettings");
            Class.forName("android.webkit.WebViewClient");
            Class.forName("android.webkit.WebChromeClient");
        } catch (Exception ignored) {}
    }
    
    /**
     * The thread policy, applied to the calling thread, permits disk reads, disk writes and
     * network access; the process-wide VM policy logs leaked SQLite objects and unclosed closeable
     * objects. Any exception from the builders or the thread start is caught so startup continues.
     */
    private void optimizeStartup() {
        try {
            StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
                    .permitDiskReads()
                    .permitDiskWrites()
                    .permitNetwork()
                    .build();
            StrictMode.setThreadPolicy(threadPolicy);
            StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .build();
            StrictMode.setVmPolicy(vmPolicy);
            Thread webViewOptimizationThread = new Thread(MyApplication::probeWebViewClasses);
            webViewOptimizationThread.start();
        } catch (Exception ignored) {
            // Ignore errors in startup optimizations
            String message = ignored.getMessage();
        }
    }

    private void optimizeForOlderDevices() {
    }
    
    /**
     * From API 26 the package lookups and the debugging switch run on a new thread; below it only
     * the WebView class is loaded, synchronously on the calling thread.
     */
    private void preloadWebViewProcess() {
        try {
            // Probe the WebView packages on a background thread
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Thread webViewInitThread = new Thread(this::disableDebugAndProbePackages);
                webViewInitThread.start();
            } else {
                // For older devices, use a more basic approach
                try {
                    // Pre-load WebView class to initialize WebKit
                    Class.forName("android.webkit.WebView");
                } catch (ClassNotFoundException e) {
                    Log.w(TAG, "WebView class not found on older Android");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in WebView preload (not critical)", e);
            // WebView preload failure should not prevent the app from starting
        }
    }
}
