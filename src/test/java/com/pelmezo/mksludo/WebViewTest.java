/*
 * Robolectric tests of how MainActivity's WebView routes links, retries and replaces failed loads,
 * handles back presses, serves file inputs and keeps login cookies. The tests don't run a page
 * engine. They call the WebViewClient and WebChromeClient callbacks directly through the shadow,
 * using navigate, fail and chooseFile with requests built by request. The Engine shadow holds each
 * evaluateJavascript call until runScripts answers it. Delayed retries fire only when
 * AppLauncher.idle moves the main looper forward. Changes to config must come before startMain for
 * the started activity to be tested with them.
 */
package com.pelmezo.mksludo;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts Engine in place of the default WebView shadow for every test in this class.
 */
@Config(shadows = WebViewTest.Engine.class)
public class WebViewTest extends AppTestBase {
    /**
     * The URL the WebView must hold once a failed load falls back to the offline game.
     */
    private static final String OFFLINE = "file:///android_asset/offline.html";
    /**
     * One day in milliseconds is 86,400,000. Because DAY is a long, 31 * DAY = 2,678,400,000 is
     * computed without int overflow.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** The WebView's JS engine: keeps the scripts run, for a test to answer. A destroyed one has no page. */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        /**
         * Keyed by callback, so a second script sent with the same callback replaces the first.
         * Insertion order lets runScripts answer scripts in the order they were sent.
         */
        final Map<ValueCallback<String>, String> scripts = new LinkedHashMap<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is never run; the callback waits until runScripts answers it.
            scripts.put(callback, script);
        }

        @Implementation
        protected String getUrl() {
            // Once destroy has been called the view reports no page, as a real destroyed WebView
            // would.
            return wasDestroyCalled() ? null : super.getUrl();
        }
    }

    @Test
    public void siteLinksStayInTheWebViewAndOtherSitesOpenOutside() {
        MainActivity main = startMain();
        // Pages loaded over https may not pull in http content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, main.webView.getSettings().getMixedContentMode());
        // False means the WebView loads the link itself, so no activity is started.
        assertFalse(navigate(main, server.url("/game.php").toString()));
        assertNull(shadowOf(main).getNextStartedActivity());
        // True means the link was handed to another app through an ACTION_VIEW intent.
        assertTrue(navigate(main, "https://other.example/page"));
        Intent outside = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.example/page", outside.getDataString());
    }

    @Test
    public void configuredPatternsDecideWhereALinkOpens() throws Exception {
        // In-app patterns keep matching links inside the WebView; external patterns send even the
        // site's own links outside.
        config.put("inapp_webview_urls_contain", new JSONArray().put("pay.example"))
                .put("external_urls_contain", new JSONArray().put("/download/"))
                .put("base_url", "https://ludo.example/index.php");
        MainActivity main = startMain();
        assertFalse(navigate(main, "https://pay.example/checkout"));
        String apk = server.url("/download/app.apk").toString();
        assertTrue(navigate(main, apk));
        assertEquals(apk, shadowOf(main).getNextStartedActivity().getDataString());
        // No app takes it: still not loaded
        shadowOf(main.getApplication()).checkActivities(true);
        assertTrue(navigate(main, "https://other.example/"));
        // A host that begins with the site's host, or a query naming a pattern, is another site
        assertTrue(navigate(main, "https://ludo.example.org/"));
        assertTrue(navigate(main, "https://other.example/?from=pay.example"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void unresolvedHostRetriesThenShowsTheOfflineGame() {
        // Host lookup is retried after 2000, 3000 and 4500 ms. The fourth failure shows the
        // "Cannot Reach Server" page, and 20 s later the offline game loads.
        checkRetries(WebViewClient.ERROR_HOST_LOOKUP, "Cannot Reach Server", true, 2000, 3000, 4500);
    }

    @Test
    public void eachLoadErrorHasItsPageAndRetries() {
        // Both the number of retries and their delays depend on the code: timeout has three,
        // connect two, SSL handshake none, bad URL one. After its error page, only timeout goes on
        // to the offline game.
        checkRetries(WebViewClient.ERROR_TIMEOUT, "<h1>Connection Timeout", true, 3000, 6000, 9000);
        checkRetries(WebViewClient.ERROR_CONNECT, "Server Unavailable", false, 5000, 10000);
        checkRetries(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, "Security Certificate Error", false);
        checkRetries(WebViewClient.ERROR_BAD_URL, "<h1>Connection Error", false, 3000);
    }

    @Test
    public void subframeErrorsAreIgnoredAndOfflineOnesShowTheOfflineGame() {
        MainActivity main = startMain();
        String url = server.url("/game.php").toString();
        // A subframe failure loads no error page.
        fail(main, url, false, WebViewClient.ERROR_HOST_LOOKUP);
        assertNull(shadowOf(main.webView).getLastLoadDataWithBaseURL());
        // An HTTP 404 on the main frame shows a toast and does not replace the page.
        shadowOf(main.webView).getWebViewClient().onReceivedHttpError(main.webView, request(url, true),
                new WebResourceResponse("text/html", "UTF-8", 404, "Missing", null, null));
        assertEquals("Not Found", ShadowToast.getTextOfLatestToast());
        // Network lost before the retry
        fail(main, url, true, WebViewClient.ERROR_HOST_LOOKUP);
        // The device goes offline before the 2000 ms retry is due, so the retry loads the offline
        // game instead of the page.
        AppLauncher.setDevice(AppLauncher.DEVICE_ID, false);
        AppLauncher.idle(2000);
        assertEquals(OFFLINE, main.webView.getUrl());
        // Refused without network
        MainActivity other = startMain();
        fail(other, url, true, WebViewClient.ERROR_CONNECT);
        // Checked without idling: with no network, a refused connection shows the offline game at
        // once.
        assertEquals(OFFLINE, other.webView.getUrl());
    }

    @Test
    public void backOnAMappedPageLoadsItsTargetWithParameters() {
        MainActivity main = startMain();
        shadowOf(main.webView).pushEntryToHistory(server.url("/index.php").toString());
        // Query and fragment on the mapped page are dropped. The target gets the push id, device
        // id, session and version parameters instead.
        shadowOf(main.webView).pushEntryToHistory(server.url("/game.php?room=5#board").toString());
        main.onBackPressed();
        assertEquals(server.url("/index.php") + "?onesignal_id=" + main.oneSignalId + "&device_id=" + AppLauncher.DEVICE_ID
                + "&app_session=1&app_version=1.0", main.webView.getUrl());
    }

    @Test
    public void backOnOtherPagesGoesBackInHistoryThenLeaves() {
        MainActivity main = startMain();
        String index = main.webView.getUrl();
        // Two history entries: the first back press returns to index, and the second finds no
        // history and finishes the activity.
        shadowOf(main.webView).pushEntryToHistory(index);
        shadowOf(main.webView).pushEntryToHistory(server.url("/help.php").toString());
        main.onBackPressed();
        assertEquals(index, main.webView.getUrl());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void fileInputWithPermissionHandsThePickedFileToThePage() {
        MainActivity main = startMain();
        // With the media permissions already granted, the chooser starts without a permission
        // request.
        shadowOf(main.getApplication()).grantPermissions(main.mediaPermissions);
        List<Uri[]> picked = new ArrayList<>();
        assertTrue(chooseFile(main, picked));
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        // A single picked file comes through getData and reaches the page as a one-element array.
        assertArrayEquals(new Uri[][]{{photo}}, picked.toArray());
    }

    @Test
    public void fileInputWithoutPermissionAsksFirstAndACancelGivesNull() {
        MainActivity main = startMain();
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>(), third = new ArrayList<>();
        assertTrue(chooseFile(main, first));
        assertArrayEquals(main.mediaPermissions, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // A second input while the first waits: the first gets null
        chooseFile(main, second);
        // A new input cancels the pending one with null rather than leaving its callback waiting.
        assertArrayEquals(new Uri[][]{null}, first.toArray());
        // Only the permission request was started
        assertEquals(100, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        shadowOf(main.getApplication()).grantPermissions(main.mediaPermissions);
        // Once granted, the chooser starts for the input that is still waiting.
        main.onRequestPermissionsResult(100, main.mediaPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // A cancelled chooser answers the page with null.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[][]{null}, second.toArray());
        // Several files come as ClipData; the answered input gets nothing more
        chooseFile(main, third);
        Uri a = Uri.parse("content://media/1");
        Uri b = Uri.parse("content://media/2");
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent several = new Intent();
        several.setClipData(clip);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, several);
        // Every ClipData item is delivered, in order.
        assertArrayEquals(new Uri[][]{{a, b}}, third.toArray());
        // Still one entry: an input that has been answered is never called again.
        assertEquals(1, second.size());
    }

    @Test
    public void fileUploadOffLeavesTheInputAlone() throws Exception {
        config.getJSONObject("app_settings").put("enable_file_upload", false);
        MainActivity main = startMain();
        // False leaves the input to the WebView, and nothing is started.
        assertFalse(chooseFile(main, new ArrayList<>()));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void loginCookieIsSavedAndSetAgainAtAStartWithin30Days() {
        // The controller is kept so the activity can be stopped and destroyed later.
        ActivityController<MainActivity> controller = open();
        MainActivity main = controller.get();
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(main.webView.getUrl(), "session_token=abc");
        // A finished page load saves the login cookie and asks the page for its user data by
        // script.
        AppLauncher.finishPageLoads(main);
        // evaluateJavascript returns a JSON-encoded string. The quoted value here is stored
        // decoded as {"name":"ana"}.
        runScripts(main, "\"{\\\"name\\\":\\\"ana\\\"}\"");
        assertEquals("session_token=abc", main.loginPrefs.getString("user_cookies", null));
        assertEquals("{\"name\":\"ana\"}", main.loginPrefs.getString("user_data", null));
        controller.pause().stop().destroy();
        // A login 29 days old is inside the 30-day window. Cookies are cleared first, so the
        // assertion at the end shows they were set again.
        main.loginPrefs.edit().putLong("login_timestamp", System.currentTimeMillis() - 29 * DAY).commit();
        cookies.removeAllCookies(null);
        startMain();
        assertEquals("session_token=abc", cookies.getCookie(server.url("/index.php").toString()));
    }

    @Test
    public void onlyLoginCookiesAreKeptAndForUpTo30Days() {
        ActivityController<MainActivity> controller = open();
        MainActivity main = controller.get();
        SharedPreferences prefs = main.loginPrefs;
        String page = main.webView.getUrl();
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(page, "theme=dark");
        AppLauncher.finishPageLoads(main);
        // A cookie with no login name in it is not saved.
        assertFalse(prefs.contains("user_cookies"));
        cookies.setCookie(page, "session_token=abc");
        AppLauncher.finishPageLoads(main);
        runScripts(main, "\"ana\"");
        // Saved at the end too; no user data keeps the saved one
        cookies.setCookie(page, "auth_user=7");
        controller.pause().stop().destroy();
        // Answered after destroy: a null user data answer keeps the earlier "ana".
        runScripts(main, "null");
        assertTrue(prefs.getString("user_cookies", "").contains("auth_user=7"));
        assertEquals("ana", prefs.getString("user_data", null));
        // A login 31 days old is outside the window: the next start sets no cookie and deletes the
        // saved ones.
        prefs.edit().putLong("login_timestamp", System.currentTimeMillis() - 31 * DAY).commit();
        cookies.removeAllCookies(null);
        startMain();
        assertNull(cookies.getCookie(page));
        assertFalse(prefs.contains("user_cookies"));
    }

    private ActivityController<MainActivity> open() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The first URL is set off the main thread, so the looper is run until it appears, for up
        // to 10 s.
        AppLauncher.waitUntil(() -> controller.get().webView.getUrl() != null);
        return controller;
    }

    /** Fails pages with the code: each is retried after its delay, then the offline game or nothing. */
    private void checkRetries(int code, String title, boolean offlineGame, int... delays) {
        MainActivity main = startMain();
        String last = main.webView.getUrl();
        for (int delay : delays) {
            // Each retry gets its own URL so its reload can be told apart from the previous one.
            String url = server.url("/game.php?wait=" + delay).toString();
            fail(main, url, true, code);
            // One millisecond short of the delay, the last URL is still the one loaded.
            AppLauncher.idle(delay - 1);
            assertEquals(last, shadowOf(main.webView).getLastLoadedUrl());
            AppLauncher.idle(1);
            // Updates last to the retried URL in the same step as checking that it was loaded.
            // After the loop it holds the final retried URL: for ERROR_CONNECT,
            // game.php?wait=10000.
            assertEquals(last = url, shadowOf(main.webView).getLastLoadedUrl());
        }
        // One failure past the delays: no reload, and the error page is loaded as data instead.
        fail(main, server.url("/game.php").toString(), true, code);
        assertTrue(title, shadowOf(main.webView).getLastLoadDataWithBaseURL().data.contains(title));
        // 20 s covers any later fallback. With no offline game, the last loaded URL stays
        // unchanged.
        AppLauncher.idle(20000);
        assertEquals(offlineGame ? OFFLINE : last, shadowOf(main.webView).getLastLoadedUrl());
    }

    private static void fail(MainActivity main, String url, boolean mainFrame, int code) {
        // An error carrying only the code under test and a fixed description.
        shadowOf(main.webView).getWebViewClient().onReceivedError(main.webView, request(url, mainFrame), new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "net::ERR_FAILED"; }
        });
    }

    private static boolean navigate(MainActivity main, String url) {
        // True means MainActivity handled the link outside the WebView.
        return shadowOf(main.webView).getWebViewClient().shouldOverrideUrlLoading(main.webView, request(url, true));
    }

    private static boolean chooseFile(MainActivity main, List<Uri[]> picked) {
        // The list gathers every array handed to the page, null included. No FileChooserParams are
        // given.
        return shadowOf(main.webView).getWebChromeClient().onShowFileChooser(main.webView, picked::add, null);
    }

    /** Answers the scripts as the page would: its stored user data, else a body length. */
    private static void runScripts(MainActivity main, String userData) {
        Map<ValueCallback<String>, String> scripts = ((Engine) Shadow.extract(main.webView)).scripts;
        // Copied and cleared before any answer, so scripts sent from inside a callback wait for
        // the next call instead of changing the map during iteration.
        Map<ValueCallback<String>, String> run = new LinkedHashMap<>(scripts);
        scripts.clear();
        // Only the localStorage query gets userData; every other script gets "120".
        run.forEach((callback, script) -> callback.onReceiveValue(script.contains("localStorage") ? userData : "120"));
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A plain GET with a user gesture, no redirect and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
