/*
 * Each test gets a fresh MockWebServer on a free local port. Its dispatcher reads the mutable
 * config, bannedIds and serverSilent fields at request time, so a test can change them before it
 * starts an activity. startServer must run before any activity, because it resets statics by
 * reflection, points config_url at the server and sets the device. startMain, dialogAfterChecks
 * and idleMain then drive the main looper.
 */
package com.pelmezo.mksludo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.LocalStore;
import unnamed.SessionTimer;
import unnamed.ThemeManager;

/**
 * Runs the app against a MockWebServer that plays the game's server: the config, the ban check
 * and plain pages. Process-wide state of the app and of the OneSignal stand-in is cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final MockWebServer server = new MockWebServer();
    protected final Set<String> bannedIds = new HashSet<>();
    protected JSONObject config;
    /**
     * When true, /config.json answers 503; the other paths behave as usual.
     */
    protected boolean serverSilent = false;

    @Before
    public void startServer() throws Exception {
        // Static fields outlive a single test, so each one is reset before the app starts.
        OneSignal.reset();
        clearStatic(MyApplication.class, "oneSignalInitialized", false);
        clearStatic(MyApplication.class, "configOneSignalAppId", null);
        clearStatic(ThemeManager.class, "instance", null);
        clearStatic(LocalStore.class, "instance", null);
        SessionTimer.instance = null;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                if (path.equals("/config.json")) {
                    // config is serialised per request, so edits made after startServer are what
                    // the app receives.
                    return serverSilent ? new MockResponse().setResponseCode(503) : new MockResponse().setBody(config.toString());
                }
                if (path.equals("/bancheck.php")) {
                    // The answer is built from the device_id query parameter; a listed id gives
                    // banned true with the message Banned for cheating, any other id gives false
                    // with an empty message.
                    boolean banned = bannedIds.contains(request.getRequestUrl().queryParameter("device_id"));
                    return new MockResponse().setBody("{\"banned\": " + banned + ", \"message\": \"" + (banned ? "Banned for cheating" : "") + "\"}");
                }
                // Any other path gets a small HTML page containing that path.
                return new MockResponse().setBody("<html><body>" + path + "</body></html>");
            }
        });
        // Port 0 lets the system choose a free port, bound to the loopback address.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // Must be set before an activity starts, so the app fetches its config from this server.
        System.setProperty("config_url", server.url("/config.json").toString());
        // Both version codes are 1; tests raise them to 2 to make the update dialogs appear.
        config = new JSONObject()
                .put("base_url", server.url("/index.php").toString())
                .put("help_url", server.url("/help.php").toString())
                .put("bancheck_url", server.url("/bancheck.php").toString())
                .put("initial_peramettar", "ref=app")
                .put("onesignal_app_id", "app-id-1")
                .put("back_button_redirect", new JSONObject().put("game.php", "index.php"))
                .put("app_settings", new JSONObject().put("show_loading_indicator", true))
                .put("app_update", new JSONObject().put("latest_version_code", 1).put("min_required_version_code", 1));
        // Fixes the device id and marks the network as available; tests pass false to start
        // offline.
        AppLauncher.setDevice(AppLauncher.DEVICE_ID, true);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * getDeclaredField throws if the named field does not exist, which fails setup before any test
     * runs.
     */
    private static void clearStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts MainActivity as the splash does and waits until the WebView has a page. */
    protected MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppLauncher.waitUntil(() -> main.webView.getUrl() != null);
        return main;
    }

    /** Runs the ban and version checks (posted at 1500 ms) until they show a dialog. */
    protected static AlertDialog dialogAfterChecks() {
        // Counts the shown dialogs first, so that an older dialog is not taken for the new one.
        int shown = ShadowDialog.getShownDialogs().size();
        // Moves the clock to where the checks are posted; their network answers arrive
        // asynchronously, hence the wait.
        AppLauncher.idle(1500);
        AppLauncher.waitUntil(() -> ShadowDialog.getShownDialogs().size() > shown);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
