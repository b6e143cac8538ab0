// Stand-in for the Android device that starts the app: Robolectric is the host here. It sets the
// device's ANDROID_ID and network, sends the launcher intent to SplashActivity, runs its timeline
// on the main looper, starts the MainActivity it asks for, reports page loads as the WebView
// engine would, and prints what the screen shows at each step.
package com.pelmezo.mksludo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    public static final String DEVICE_ID = "a1b2c3d4e5f60718";

    /** Usage: AppLauncher [config URL [device id]], by default the stand-in server's and DEVICE_ID. */
    public static void main(String[] args) {
        System.setProperty("config_url", args.length > 0 ? args[0] : "http://127.0.0.1:8080/config.json");
        System.setProperty("device_id", args.length > 1 ? args[1] : DEVICE_ID);
        Result result = new JUnitCore().run(AppLauncher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        setDevice(System.getProperty("device_id", DEVICE_ID), true);
        long start = SystemClock.uptimeMillis();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        while (!splash.isFinishing()) {
            print("Splash at " + (SystemClock.uptimeMillis() - start) + " ms", splash);
            idle(800);
        }
        MainActivity main = startNext(MainActivity.class);
        waitUntil(() -> main.webView.getUrl() != null);
        finishPageLoads(main);
        print("MainActivity", main);
        // The ban and version checks start at 1500 ms; a dialog shows when one of them asks for it
        idle(1500);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        print("MainActivity after the ban and version checks", main);
    }

    /** The intent Android's launcher sends. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Sets the device's ANDROID_ID and whether its network reaches the internet. */
    public static void setDevice(String androidId, boolean online) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** Starts the activity that the last activity asked for, as Android would. */
    public static <T extends Activity> T startNext(Class<T> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Runs the main looper's tasks due within the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for answers that come from other threads. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Reports the WebView's current load as finished, as the WebView engine does. */
    public static void finishPageLoads(MainActivity main) {
        WebView view = main.webView;
        shadowOf(view).getWebViewClient().onPageStarted(view, view.getUrl(), null);
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void print(String step, Activity activity) {
        System.out.println("== " + step);
        printViews(activity.getWindow().getDecorView());
        if (activity instanceof MainActivity && ((MainActivity) activity).webView != null) {
            System.out.println("  WebView: " + ((MainActivity) activity).webView.getUrl());
        }
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("  Dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    System.out.println("    [" + button.getText() + "]");
                }
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printViews(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.getId() > 0 && !(view instanceof ViewGroup)) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + " shown");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
