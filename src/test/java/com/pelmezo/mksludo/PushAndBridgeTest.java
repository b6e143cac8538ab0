/*
 * Tests how OneSignal setup, subscription ids, notification clicks, launch extras and the two
 * JavaScript bridges reach MainActivity. Helpers fetch the WebView's JavaScript interfaces by
 * their registered names, force the cached config to expire so that a later activity fetches it
 * again, and run startup past the optional update dialog, after which OneSignal is initialised.
 * Each test starts from the reset state that AppTestBase provides.
 */
package com.pelmezo.mksludo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;
import com.onesignal.notifications.Notification;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import unnamed.AndroidBridge;
import unnamed.LocalStore;
import unnamed.OneSignalBridge;

public class PushAndBridgeTest extends AppTestBase {
    @Test
    public void configAppIdInitializesOneSignalOnceAndALaterIdIsOnlyStored() throws Exception {
        // The first start initialises OneSignal with app-id-1 and obtains a non-empty subscription
        // id.
        MainActivity first = startMain();
        String subscriptionId = OneSignal.getUser().getPushSubscription().getId();
        assertEquals("app-id-1", OneSignal.getAppId());
        assertFalse(subscriptionId.isEmpty());
        config.put("onesignal_app_id", "app-id-2");
        // Without expiry the second start would read the cached config and never see app-id-2.
        expireCachedConfig(first);
        // Marks the log level, so a second run of initialisation would show up as a changed level.
        OneSignal.getDebug().setLogLevel(LogLevel.WARN);
        MainActivity second = startMain();
        // The new id is recorded by MyApplication and reported by the page bridge.
        assertEquals("app-id-2", MyApplication.getCurrentOneSignalAppId());
        assertEquals("app-id-2", oneSignalBridge(second).getOneSignalAppId());
        assertTrue(oneSignalBridge(second).isOneSignalInitialized());
        // not set up again: same app and subscription, the log level set in initialization untouched
        assertEquals("app-id-1", OneSignal.getAppId());
        assertEquals(subscriptionId, OneSignal.getUser().getPushSubscription().getId());
        assertEquals(LogLevel.WARN, OneSignal.getDebug().getLogLevel());
    }

    @Test
    public void subscriptionIdReachesActivityIndexUrlAndBridge() {
        MainActivity main = startMain();
        String id = OneSignal.getUser().getPushSubscription().getId();
        assertEquals(id, main.oneSignalId);
        // The index URL carries onesignal_id directly before device_id.
        assertTrue(main.webView.getUrl(), main.webView.getUrl().contains("&onesignal_id=" + id + "&device_id=" + AppLauncher.DEVICE_ID));
        assertEquals(id, oneSignalBridge(main).getOneSignalId());
        assertEquals(AppLauncher.DEVICE_ID, oneSignalBridge(main).getDeviceId());
    }

    @Test
    public void withoutAppIdOneSignalWaitsAndTheIdLaterReachesTheRunningActivity() throws Exception {
        config.remove("onesignal_app_id");
        // Waiting for the update dialog ensures every startup step has run before the absent
        // values are checked.
        MainActivity first = startThroughChecks();
        // The first activity's bridge is kept, so the later check shows that it reads current
        // state, not a copy.
        OneSignalBridge bridge = oneSignalBridge(first);
        assertNull(OneSignal.getAppId());
        assertNull(first.oneSignalId);
        assertFalse(first.webView.getUrl().contains("onesignal_id"));
        assertFalse(bridge.isOneSignalInitialized());
        assertNull(bridge.getOneSignalAppId());

        config.put("onesignal_app_id", "app-id-1");
        expireCachedConfig(first);
        // The second start, with the id in a freshly fetched config, carries out the
        // initialisation that was put off.
        startMain();
        assertEquals("app-id-1", OneSignal.getAppId());
        assertTrue(bridge.isOneSignalInitialized());
        // the first activity's observers take the new subscription id
        assertEquals(OneSignal.getUser().getPushSubscription().getId(), first.oneSignalId);
    }

    @Test
    public void notificationClickOpensItsPageWithTheIndexParameters() throws Exception {
        MainActivity main = startThroughChecks();
        click(new JSONObject().put("page", "index.php?tab=wallet"));
        // index.php?tab=wallet is resolved against base_url, and onesignal_id, device_id and
        // app_session follow its own query.
        assertTrue(main.webView.getUrl(), main.webView.getUrl().startsWith(server.url("/index.php")
                + "?tab=wallet&onesignal_id=" + main.oneSignalId + "&device_id=" + AppLauncher.DEVICE_ID + "&app_session=1"));
    }

    @Test
    public void notificationClickWithoutPageKeepsTheCurrentPage() throws Exception {
        MainActivity main = startThroughChecks();
        String url = main.webView.getUrl();
        click(new JSONObject().put("tab", "wallet"));
        // Data without a page key, and null data, must both leave the WebView on its current page.
        click(null);
        assertEquals(url, main.webView.getUrl());
        // No notification_page extra is put on the intent in these cases either.
        assertFalse(main.getIntent().hasExtra("notification_page"));
    }

    @Test
    public void launchIntentWithCustomPageOpensThatPage() {
        // The custom extra is JSON whose a object holds the page to open.
        String custom = "{\"a\": {\"page\": \"wallet.php\"}}";
        Robolectric.buildActivity(SplashActivity.class, AppLauncher.launcherIntent().putExtra("custom", custom)).setup();
        AppLauncher.idle(4000);
        MainActivity main = AppLauncher.startNext(MainActivity.class);
        AppLauncher.waitUntil(() -> main.webView.getUrl() != null);
        // The page reaches MainActivity through the splash hand-over at 4000 ms and loads with no
        // index parameters added.
        assertEquals(server.url("/wallet.php").toString(), main.webView.getUrl());
    }

    @Test
    public void customExtraWithoutPageOrUnreadableOpensTheHomePage() {
        // A custom object without a page and an unparseable string both fall back to the home page
        // with the usual parameters.
        for (String custom : new String[]{"{\"a\": {\"actionId\": \"open\"}}", "not json"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("custom", custom);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            AppLauncher.waitUntil(() -> main.webView.getUrl() != null);
            assertTrue(custom, main.webView.getUrl().startsWith(server.url("/index.php") + "?ref=app&onesignal_id="));
        }
    }

    @Test
    public void androidBridgeValuesOutliveTheActivityAndTheProcess() throws Exception {
        AndroidBridge bridge = androidBridge(startMain());
        bridge.setItem("coins", "120");
        bridge.setItem("token", "abc");
        bridge.removeItem("token");
        Field store = LocalStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        // Clearing LocalStore's singleton makes the next activity read from storage again, as a
        // new process would.
        store.set(null, null);
        AndroidBridge recreated = androidBridge(startMain());
        assertEquals("120", recreated.getItem("coins"));
        // The removal was saved too, so the removed key reads back as null.
        assertNull(recreated.getItem("token"));
    }

    /** Starts MainActivity and runs its checks up to initOneSignal, which follows the optional update dialog. */
    private MainActivity startThroughChecks() throws Exception {
        // A newer latest_version_code produces the optional dialog that dialogAfterChecks waits
        // for.
        config.getJSONObject("app_update").put("latest_version_code", 2);
        MainActivity main = startMain();
        dialogAfterChecks();
        return main;
    }

    private static void click(JSONObject data) {
        // The supplier builds a Notification titled News with the given data, which may be null.
        OneSignal.deliverNotificationClick(() -> new Notification("News", data));
    }

    /** The cache is older than its 60 minutes, as when the app is opened again later. */
    private static void expireCachedConfig(MainActivity main) {
        // commit writes synchronously, so the next activity already sees the timestamp 0.
        main.configPrefs.edit().putLong("config_timestamp", 0).commit();
    }

    private static OneSignalBridge oneSignalBridge(MainActivity main) {
        // Looks up the interface by the name it was registered under; the cast fails if another
        // type was registered.
        return (OneSignalBridge) shadowOf(main.webView).getJavascriptInterface("OneSignalInterface");
    }

    private static AndroidBridge androidBridge(MainActivity main) {
        return (AndroidBridge) shadowOf(main.webView).getJavascriptInterface("Android");
    }
}
