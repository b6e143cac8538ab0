/*
 * Checks the splash screen's timeline and how the cached config changes it. With the default
 * config the four loading steps light up at 1500, 2300, 3100 and 3900 ms, and MainActivity starts
 * at 4000 ms. A cached show_splash false goes straight on and forwards extras. splash_type,
 * splash_lottie, theme_mode, splash_timeout_ms and loader_type choose the visuals, colours and
 * hand-over delay. launch writes the config into the app_config_cache preferences before each
 * start.
 */
package com.pelmezo.mksludo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import unnamed.ThemeManager;

public class SplashActivityTest extends AppTestBase {
    /**
     * Status texts expected for steps 1 to 4, indexed by step minus one.
     */
    private static final String[] STEPS = {"Initializing app...", "Loading components...", "Connecting to servers...", "Finalizing setup..."};

    @Test
    public void staticSplashShowsTheFourStepsInOrderAndOpensMainActivityAt4000Ms() {
        // Robolectric's running choreographer moves the clock along with the entry animations; Android's does not.
        ShadowChoreographer.setPaused(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, AppLauncher.launcherIntent()).setup().get();
        assertEquals(View.VISIBLE, splash.logoImage.getVisibility());
        assertEquals(View.GONE, splash.lottieView.getVisibility());
        // The light theme is the default, so the status text is black.
        assertEquals(Color.BLACK, splash.loadingStatus.getCurrentTextColor());
        AppLauncher.idle(1499);
        // At 1499 ms no step is active yet.
        assertActiveSteps(splash, 0);
        for (int step = 0; step < 4; step++) {
            AppLauncher.idle(1);
            assertActiveSteps(splash, step + 1);
            assertEquals(STEPS[step], splash.loadingStatus.getText().toString());
            assertEquals(splash.loadingDescriptions[step], splash.loadingDescription.getText().toString());
            // Steps are 800 ms apart; after the fourth, only 100 ms remain before the 4000 ms
            // hand-over.
            AppLauncher.idle(step < 3 ? 799 : 99);
            assertActiveSteps(splash, step + 1);
        }
        // At 3999 ms nothing has been started and the splash is still open.
        assertNull(nextStarted());
        assertFalse(splash.isFinishing());
        AppLauncher.idle(1);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The last step's text stays on screen after the hand-over.
        assertEquals(STEPS[3], splash.loadingStatus.getText().toString());
    }

    @Test
    public void disabledSplashCachedByMainActivityGoesStraightOnAndClosedSplashOpensNothing() throws Exception {
        ActivityController<SplashActivity> closed = Robolectric.buildActivity(SplashActivity.class, AppLauncher.launcherIntent()).setup();
        // A splash destroyed before its timer fires must start nothing once the 4000 ms have
        // passed.
        closed.pause().stop().destroy();
        AppLauncher.idle(4000);
        assertNull(nextStarted());
        config.getJSONObject("app_settings").put("show_splash", false);
        // MainActivity caches the fetched config, so the next splash reads show_splash false from
        // it.
        startMain();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, AppLauncher.launcherIntent().putExtra("push_url", "game.php")).setup().get();
        // The splash finishes during setup, and findViewById finds no app_name view.
        assertTrue(splash.isFinishing());
        assertNull(splash.findViewById(R.id.app_name));
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Extras such as push_url are passed on to MainActivity.
        assertEquals("game.php", next.getStringExtra("push_url"));
    }

    @Test
    public void cachedConfigChoosesSplashTypeTimeoutAndTheme() throws Exception {
        ShadowChoreographer.setPaused(true);
        // splash_type none hides both the logo and the animation but keeps the status text.
        SplashActivity none = launch(new JSONObject().put("splash_type", "none"));
        assertEquals(View.GONE, none.logoImage.getVisibility());
        assertEquals(View.GONE, none.lottieView.getVisibility());
        assertEquals(View.VISIBLE, none.loadingStatus.getVisibility());

        String url = server.url("/splash.json").toString();
        // The mixed-case Lottie still selects the animation, loaded from the given URL.
        SplashActivity lottie = launch(new JSONObject().put("splash_type", "Lottie").put("splash_lottie", url));
        assertEquals(View.VISIBLE, lottie.lottieView.getVisibility());
        assertEquals(url, lottie.lottieView.getAnimationUrl());
        assertTrue(lottie.lottieView.isAnimating());
        assertEquals(View.GONE, lottie.logoImage.getVisibility());
        // No splash_animation.json is bundled: without a url the static splash stays.
        SplashActivity bundled = launch(new JSONObject().put("splash_type", "lottie"));
        assertEquals(View.VISIBLE, bundled.logoImage.getVisibility());
        assertEquals(View.GONE, bundled.lottieView.getVisibility());

        // Dark mode, a 2000 ms timeout and the dots loader are set together and checked below.
        SplashActivity dark = launch(new JSONObject().put("theme_mode", "dark").put("splash_timeout_ms", 2000).put("loader_type", "dots"));
        assertEquals(Color.WHITE, dark.appNameView.getCurrentTextColor());
        assertEquals(Color.WHITE, dark.loadingStatus.getCurrentTextColor());
        // The description turns a translucent white, distinct from the plain white texts.
        assertEquals(Color.parseColor("#B3FFFFFF"), dark.loadingDescription.getCurrentTextColor());
        assertEquals("dark", ThemeManager.getInstance(dark).prefs.getString("theme_mode", null));
        UiModeManager uiMode = RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class);
        // The stored dark mode is passed on to UiModeManager as night mode yes.
        assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf(uiMode).getApplicationNightMode());
        assertEquals("dots", dark.splashConfig.loaderType);
        // Without loader_type, the loader falls back to progress.
        assertEquals("progress", none.splashConfig.loaderType);
        // Every splash here was launched at the same clock time, so the dark one finishes at 2000
        // ms while none, on the default 4000 ms, is still open.
        AppLauncher.idle(1999);
        assertFalse(dark.isFinishing());
        AppLauncher.idle(1);
        assertTrue(dark.isFinishing());
        assertFalse(none.isFinishing());
    }

    private SplashActivity launch(JSONObject appSettings) throws Exception {
        // Replaces app_settings in the shared config, so each launch sees only its own settings;
        // commit makes them visible before the activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_config_cache", 0).edit()
                .putString("config_data", config.put("app_settings", appSettings).toString()).commit();
        return Robolectric.buildActivity(SplashActivity.class, AppLauncher.launcherIntent()).setup().get();
    }

    private static Intent nextStarted() {
        // Takes the next intent started through the application, or null when there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertActiveSteps(SplashActivity splash, int active) {
        for (int i = 0; i < 4; i++) {
            // getCreatedFromResId gives the drawable resource that the step's background was
            // created from.
            int background = shadowOf(splash.stepViews[i].getBackground()).getCreatedFromResId();
            // Steps below active must use the active drawable and the rest the inactive one; e.g.
            // active 2 marks steps 1 and 2.
            assertEquals("step " + (i + 1), i < active ? R.drawable.loading_step_active : R.drawable.loading_step_inactive, background);
        }
    }
}
