/*
 * Tests MainActivity's startup against the mock server. It covers the config fetch and its
 * 60-minute cache, the fallback to the bundled config when the server fails or stays silent, and
 * the ban and version checks with their dialogs. It also covers the update download ending in the
 * package installer, the offline page and the retry button. configRequests counts config fetches
 * between steps, and completed builds fake DownloadManager broadcasts.
 */
package com.pelmezo.mksludo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

public class StartupConfigTest extends AppTestBase {
    /**
     * MIME type that the installer intent must carry for an APK.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    @Test
    public void freshStartLoadsServedBaseUrlWithSessionParamsAndCachesConfig() {
        MainActivity main = startMain();
        String url = main.webView.getUrl();
        // The prefix is base_url plus initial_peramettar; the onesignal_id parameter sits between
        // it and the suffix checked next.
        assertTrue(url, url.startsWith(server.url("/index.php") + "?ref=app&"));
        assertTrue(url, url.endsWith("&device_id=" + AppLauncher.DEVICE_ID + "&app_session=1&app_version=1.0"));
        // The cached config_data must equal the served JSON string exactly.
        assertEquals(config.toString(), main.configPrefs.getString("config_data", null));
    }

    @Test
    public void startWithinCacheTimeSkipsConfigRequestButStillChecksBanAndVersion() throws Exception {
        config.getJSONObject("app_update").put("latest_version_code", 2);
        startMain();
        dialogAfterChecks();
        // Taking the recorded requests empties the server's queue, so the next count starts from
        // zero.
        assertEquals(1, configRequests());
        // create() runs only onCreate, so a URL being present already shows that the cached page
        // was used.
        MainActivity cached = Robolectric.buildActivity(MainActivity.class).create().get();
        // the page comes from the cache within onCreate, with no answer of the server to wait for
        assertTrue(cached.webView.getUrl(), cached.webView.getUrl().startsWith(server.url("/index.php") + "?ref=app&"));
        assertEquals("Update Available", shadowOf(dialogAfterChecks()).getTitle());
        // The checks still ran from the cache, yet no config request was made.
        assertEquals(0, configRequests());

        // 61 minutes ago lies just past the 60-minute limit, so this start must fetch again.
        cached.configPrefs.edit().putLong("config_timestamp", System.currentTimeMillis() - Duration.ofMinutes(61).toMillis()).commit();
        MainActivity expired = Robolectric.buildActivity(MainActivity.class).create().get();
        // No page is loaded until the fetch answers.
        assertNull(expired.webView.getUrl());
        AppLauncher.waitUntil(() -> expired.webView.getUrl() != null);
        assertEquals(1, configRequests());
    }

    @Test
    public void failingOrSilentConfigServerFallsBackToBundledConfig() {
        serverSilent = true;
        MainActivity main = startMain();
        // After the 503, the base URL comes from the bundled config on ludo.example.
        assertTrue(main.webView.getUrl(), main.webView.getUrl().startsWith("https://ludo.example/index.php?"));
        // A failed fetch caches nothing.
        assertNull(main.configPrefs.getString("config_data", null));

        // A QueueDispatcher with an empty queue never answers, so the server stays silent.
        server.setDispatcher(new QueueDispatcher());
        MainActivity silent = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppLauncher.idle(2900);
        // At 2900 ms the app is still waiting for the config.
        assertNull(silent.webView.getUrl());
        AppLauncher.idle(100);
        // By 3000 ms it has given up and loaded the bundled base URL.
        assertTrue(silent.webView.getUrl(), silent.webView.getUrl().startsWith("https://ludo.example/index.php?"));
    }

    @Test
    public void bannedDeviceGetsNonCancelableDialogAndSiteStaysBlocked() throws Exception {
        // Banning the test device through the set that the dispatcher checks.
        bannedIds.add(AppLauncher.DEVICE_ID);
        MainActivity main = startMain();
        String url = main.webView.getUrl();
        AlertDialog dialog = dialogAfterChecks();
        assertEquals("Account Suspended", shadowOf(dialog).getTitle());
        assertEquals("Banned for cheating", shadowOf(dialog).getMessage());
        // Neither back nor a touch outside the dialog closes it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        main.retryButton.performClick();
        // Retry does nothing while the device is banned, so the URL is unchanged.
        assertEquals(url, main.webView.getUrl());
        assertEquals("Get Help", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();
        // Get Help loads help_url in the WebView once the main looper has run.
        assertEquals(config.getString("help_url"), main.webView.getUrl());
        assertEquals("Exit App", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleMain();
        // Exit App finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void newerVersionGivesOptionalDialogAndRequiredVersionForcedOne() throws Exception {
        // an unreadable ban check answer fails open: the version check still runs
        config.put("bancheck_url", server.url("/down.php").toString());
        config.getJSONObject("app_update").put("latest_version_code", 2);
        MainActivity main = startMain();
        AlertDialog optional = dialogAfterChecks();
        assertEquals("Update Available", shadowOf(optional).getTitle());
        assertTrue(shadowOf(optional).isCancelable());
        assertEquals("Later", optional.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

        // Clearing the cache makes the next start fetch the raised minimum.
        main.clearConfigCache();
        // Raising min_required_version_code to 2 turns the dialog into the forced one.
        config.getJSONObject("app_update").put("min_required_version_code", 2);
        MainActivity forcedMain = startMain();
        AlertDialog forced = dialogAfterChecks();
        assertEquals("Update Required", shadowOf(forced).getTitle());
        assertFalse(shadowOf(forced).isCancelable());
        // The Later button is hidden, leaving only the update action.
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();
        // With no download_url in the config, the update button opens the store page for the app's
        // package.
        assertEquals("market://details?id=com.pelmezo.mksludo", shadowOf(forcedMain).getNextStartedActivity().getDataString());
    }

    @Test
    public void downloadButtonStartsDownloadAndItsCompletionOpensInstaller() throws Exception {
        // With download_url set, the positive button downloads the file instead.
        config.getJSONObject("app_update").put("latest_version_code", 2).put("download_url", server.url("/app.apk").toString());
        MainActivity main = startMain();
        dialogAfterChecks().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();
        // downloadId is the id that DownloadManager returned for the enqueued request.
        DownloadManager.Request request = shadowOf(main.getSystemService(DownloadManager.class)).getRequest(main.downloadId);
        assertEquals(server.url("/app.apk").toString(), shadowOf(request).getUri().toString());

        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallStart");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, APK_TYPE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        packages.addActivityIfNotPresent(installer);
        // Registers an installer activity for APK views, so the install intent has a target to
        // resolve to.
        packages.addIntentFilterForActivity(installer, filter);
        File apk = new File(shadowOf(request).getDestination().getPath());
        // Writes a one-byte file at the download destination, so a file exists when the completion
        // arrives.
        Files.write(apk.toPath(), new byte[]{1});
        main.sendBroadcast(completed(main.downloadId + 1));
        idleMain();
        // A broadcast for another download id is ignored.
        assertNull(shadowOf(main).getNextStartedActivity());
        main.sendBroadcast(completed(main.downloadId));
        idleMain();
        Intent install = shadowOf(main).getNextStartedActivity();
        // The APK is shared through the app's FileProvider under the app_downloads path with a
        // fixed file name.
        assertEquals("content://com.pelmezo.mksludo.fileprovider/app_downloads/skplayerzone_update.apk", install.getDataString());
        assertEquals(APK_TYPE, install.getType());
        // The installer gets read permission on that content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void noNetworkAtStartShowsOfflineGameUntilNetworkReturns() {
        AppLauncher.setDevice(AppLauncher.DEVICE_ID, false);
        MainActivity main = startMain();
        AppLauncher.idle(1000);
        // With no network at start, the bundled offline page is loaded within 1 s.
        assertEquals("file:///android_asset/offline.html", main.webView.getUrl());
        AppLauncher.setDevice(AppLauncher.DEVICE_ID, true);
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            // Calls onAvailable on every registered network callback, as the system does when a
            // network returns.
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        AppLauncher.idle(1000);
        // Once the network is back, the site loads from base_url again.
        assertTrue(main.webView.getUrl(), main.webView.getUrl().startsWith(server.url("/index.php") + "?"));
    }

    @Test
    public void retryButtonHidesErrorAndReloadsSiteWithoutInitialParams() {
        MainActivity main = startMain();
        main.showErrorInterface();
        main.retryButton.performClick();
        assertEquals(View.GONE, main.retryButton.getVisibility());
        assertEquals(View.GONE, main.errorTextView.getVisibility());
        String url = main.webView.getUrl();
        // The reload drops ref=app, so the query starts directly with onesignal_id.
        assertTrue(url, url.startsWith(server.url("/index.php") + "?onesignal_id="));
        assertTrue(url, url.endsWith("&device_id=" + AppLauncher.DEVICE_ID + "&app_session=1&app_version=1.0"));
    }

    /** The config requests the server got since the last call. */
    private int configRequests() throws InterruptedException {
        int count = 0;
        // A 0 s timeout returns null once nothing is left, so this counts only the requests
        // already received.
        for (RecordedRequest request; (request = server.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
            count += request.getPath().equals("/config.json") ? 1 : 0;
        }
        return count;
    }

    private static Intent completed(long downloadId) {
        // Builds the completion broadcast that the download receiver matches against its stored
        // id.
        return new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId);
    }
}
