package com.pelmezo.mksludo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestBase {
    @Test
    public void launcherIntentReachesMainActivityLoadingTheServedSite() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, AppLauncher.launcherIntent()).setup().get();
        AppLauncher.idle(4000);
        assertTrue(splash.isFinishing());
        MainActivity main = AppLauncher.startNext(MainActivity.class);
        AppLauncher.waitUntil(() -> main.webView.getUrl() != null);
        assertTrue(main.webView.getUrl(), main.webView.getUrl().startsWith(server.url("/index.php") + "?ref=app"));
        assertEquals("/config.json", takePath());
    }

    private String takePath() {
        try {
            return server.takeRequest().getPath();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
