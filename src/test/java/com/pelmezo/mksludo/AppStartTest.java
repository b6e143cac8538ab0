/*
 * Robolectric tests of the two ways into the app: the launcher path through the splash screen to
 * MainActivity, and a browsable site link that resolves straight to MainActivity. Both wait for
 * the WebView to get a URL and compare it with the mock server from AppTestBase.
 */
package com.pelmezo.mksludo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestBase {
    @Test
    public void launcherIntentReachesMainActivityLoadingTheServedSite() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, AppLauncher.launcherIntent()).setup().get();
        // 4000 ms of clock lets the splash finish and start MainActivity.
        AppLauncher.idle(4000);
        assertTrue(splash.isFinishing());
        MainActivity main = AppLauncher.startNext(MainActivity.class);
        AppLauncher.waitUntil(() -> main.webView.getUrl() != null);
        // base_url followed by initial_peramettar ("ref=app") forms the expected prefix.
        assertTrue(main.webView.getUrl(), main.webView.getUrl().startsWith(server.url("/index.php") + "?ref=app"));
        // The first request the server recorded must be the config fetch.
        assertEquals("/config.json", takePath());
    }

    @Test
    public void siteLinkResolvesToMainActivityWhichOpensThatPage() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ludo.example/tournament.php?id=5"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        AppLauncher.waitUntil(() -> main.webView.getUrl() != null);
        // The link's ludo.example host is replaced by the served site, keeping its path and query.
        assertEquals(server.url("/tournament.php?id=5").toString(), main.webView.getUrl());
    }

    private String takePath() {
        try {
            return server.takeRequest().getPath();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
