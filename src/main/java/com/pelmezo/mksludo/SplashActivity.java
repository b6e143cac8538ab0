/*
 * Shows the launch screen and then hands over to MainActivity. onCreate reads cached JSON settings
 * first, because they decide whether the screen appears at all and which splash style bindViews
 * sets up. It then inflates the layout, binds and themes the views, starts entry animations and
 * posts two delayed tasks on one main-thread handler. updateLoadingStep shows a step's texts and
 * indicators and schedules a StepAdvanceTask, and navigateToMain starts MainActivity with the
 * incoming extras and finishes this screen. onDestroy clears the handler so no posted task
 * outlives the activity.
 */
package com.pelmezo.mksludo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import org.json.JSONObject;

import unnamed.SplashConfig;
import unnamed.StepAdvanceTask;
import unnamed.BaseActivity;
import unnamed.SplashStepTask;
import unnamed.ThemeManager;

public class SplashActivity extends BaseActivity {
    public static final int INITIAL_STEP = 0;

    public ImageView logoImage;
    public TextView appNameView;
    public ProgressBar loadingProgress;
    public TextView loadingStatus;
    public TextView loadingDescription;
    /**
     * Four indicator views in layout order; updateLoadingStep lights index i when i is at most the
     * current step, and a view missing from the layout stays null and is skipped.
     */
    public View[] stepViews;

    /**
     * Delay before the step-0 task runs; replaced by splash_timeout_ms when the cached config has
     * app_settings.
     */
    public int timeoutMs = 4000;
    public String splashType = "static"; // static | lottie | none
    public String lottieUrl = "";
    /**
     * When the config sets show_splash to false, onCreate never inflates the layout and goes
     * straight to MainActivity.
     */
    public boolean showSplash = true;
    public ThemeManager themeManager;
    public SplashConfig splashConfig;
    public LottieAnimationView lottieView;

    /**
     * Indexed by step in parallel with loadingDescriptions; its length of four bounds the steps
     * updateLoadingStep accepts.
     */
    public final String[] loadingMessages = {
            "Initializing app...",
            "Loading components...",
            "Connecting to servers...",
            "Finalizing setup..."
    };

    public final String[] loadingDescriptions = {
            "Setting up your gaming experience",
            "Preparing game interface",
            "Establishing secure connection",
            "Almost ready to play!"
    };

    /**
     * Created in onCreate before any task is posted and used by updateLoadingStep to post the next
     * step; it stays null when the splash is skipped.
     */
    public Handler handler;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
            themeManager = ThemeManager.getInstance(this);

            splashConfig = new SplashConfig();
            // Set before loadSplashConfig, which hands app_settings to splashConfig.applySettings.
            splashConfig.loaderType = "progress";

            // Must run before setContentView and bindViews: showSplash decides whether the layout
            // is used at all, and splashType picks the style that bindViews applies.
            loadSplashConfig();
            if (!showSplash) {
                navigateToMain();
                return;
            }

            setContentView(R.layout.activity_splash);
            bindViews();
            startEntryAnimations();

            try {
                handler = new Handler(Looper.getMainLooper());
                // 1500 ms is after the logo fade (0–1000 ms) and the name slide (500–1300 ms) have
                // ended.
                handler.postDelayed(new SplashStepTask(this, 1), 1500);
            } catch (Exception e) {
                Log.e("SplashActivity", "Error starting loading sequence", e);
                
            }

            // The same handler, so that onDestroy removes the step-1 task too
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            // With the default the step-0 task runs 4000 ms after onCreate, independent of how far
            // the step sequence has got.
            handler.postDelayed(new SplashStepTask(this, 0), timeoutMs);

        } catch (Exception e) {
            Log.e("SplashActivity", "Error in SplashActivity onCreate", e);
            // A failure anywhere above still tries to open MainActivity rather than leaving the
            // user on a half-built splash.
            navigateToMain();
        }
    }

    /**
     * findViewById returns null for ids missing from the layout; every method that later uses
     * these fields checks for null first.
     */
    public final void bindViews() {
        try {
            logoImage = findViewById(R.id.logo_image);
            appNameView = findViewById(R.id.app_name);
            loadingProgress = findViewById(R.id.loading_progress);
            loadingStatus = findViewById(R.id.loading_status);
            loadingDescription = findViewById(R.id.loading_description);

            lottieView = findViewById(R.id.lottie_animation);

            stepViews = new View[]{
                findViewById(R.id.step_1),
                findViewById(R.id.step_2),
                findViewById(R.id.step_3),
                findViewById(R.id.step_4)
            };

            // Runs only after all views are bound, because each splash style shows or hides
            // logoImage and lottieView.
            setupSplashType();

            applyThemeColors();
            if (logoImage == null || appNameView == null) {
                Log.w("SplashActivity", "Some splash views not found - using basic splash");
            }
        } catch (Exception e) {
            Log.e("SplashActivity", "Error initializing splash views", e);
        }
    }

    public final void applyThemeColors() {
        try {
            if (appNameView != null) {
                // Dark mode gives white primary text and light mode black.
                int textPrimary = themeManager.isDarkMode() ? Color.parseColor("#FFFFFF") : Color.parseColor("#000000");
                appNameView.setTextColor(textPrimary);
            }
            if (loadingStatus != null) {
                int textPrimary = themeManager.isDarkMode() ? Color.parseColor("#FFFFFF") : Color.parseColor("#000000");
                loadingStatus.setTextColor(textPrimary);
            }
            if (loadingDescription != null) {
                // Eight-digit colours are read as #AARRGGBB, so the secondary text is partly
                // transparent white or black.
                int textSecondary = themeManager.isDarkMode() ? Color.parseColor("#B3FFFFFF") : Color.parseColor("#8A000000");
                loadingDescription.setTextColor(textSecondary);
            }
            if (loadingProgress != null) {
                int tint = themeManager.getPrimaryColor();
                loadingProgress.getIndeterminateDrawable().setTint(tint);
            }
        } catch (Exception e) {
            Log.e("SplashActivity", "Error applying theme to views", e);
        }
    }

    /**
     * Load splash screen configuration from cache or defaults
     */
    public final void loadSplashConfig() {
        try {
            // Load cached configuration (falls back to defaults if none available)
            SharedPreferences prefs = getSharedPreferences("app_config_cache", MODE_PRIVATE);
            // With no cached entry the default "{}" parses to an empty object, optJSONObject
            // returns null and every field keeps its initial value; unparseable text throws
            // JSONException, which the catch logs with the same outcome.
            String cachedConfig = prefs.getString("config_data", "{}");

            JSONObject config = new JSONObject(cachedConfig);

            JSONObject appSettings = config.optJSONObject("app_settings");
            if (appSettings != null) {
                // Each opt call falls back when its key is missing:
                // {"app_settings":{"splash_type":"lottie"}} gives showSplash true, splashType
                // "lottie", lottieUrl "" and timeoutMs 4000.
                showSplash = appSettings.optBoolean("show_splash", true);
                splashType = appSettings.optString("splash_type", "static");
                lottieUrl = appSettings.optString("splash_lottie", "");
                timeoutMs = appSettings.optInt("splash_timeout_ms", 4000);

                // The theme manager receives the whole config object, while splashConfig receives
                // only app_settings; neither is touched when app_settings is absent.
                themeManager.applyConfig(config);
                splashConfig.applySettings(appSettings);
            }

        } catch (Exception e) {
            Log.e("SplashActivity", "Error loading splash configuration, using defaults", e);
            // Continue with default values
        }
    }

    /**
     * Setup splash type (static image, lottie animation, or none)
     */
    public final void setupSplashType() {
        try {
            // Lower-cased first, so "Lottie" or "NONE" also match; any unrecognized value falls
            // through to the static case.
            switch (splashType.toLowerCase()) {
                case "lottie":
                    startLottieSplash();
                    break;
                // Hides only the logo and the animation; the app name, progress bar and status
                // texts are left untouched.
                case "none":
                    try {
                        if (logoImage != null) {
                            logoImage.setVisibility(View.GONE);
                        }
                        if (lottieView != null) {
                            lottieView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Log.e("SplashActivity", "Error hiding splash elements", e);
                    }
                    break;
                case "static":
                default:
                    // Default static splash (logo + text)
                    showStaticSplash();
                    break;
            }
        } catch (Exception e) {
            Log.e("SplashActivity", "Error setting up splash type, using static", e);
            showStaticSplash();
        }
    }

    /**
     * Show static splash screen (default)
     */
    public final void showStaticSplash() {
        try {
            if (logoImage != null) {
                logoImage.setVisibility(View.VISIBLE);
            }
            if (lottieView != null) {
                lottieView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("SplashActivity", "Error setting up static splash", e);
        }
    }

    /**
     * Start Lottie animation splash
     */
    public final void startLottieSplash() {
        try {

            // Show Lottie view if it exists
            if (lottieView != null) {
                lottieView.setVisibility(View.VISIBLE);

                // Try to load from URL first, then fallback to local
                if (lottieUrl != null && !lottieUrl.isEmpty()) {
                    lottieView.setAnimationFromUrl(lottieUrl);
                } else {
                    // Try to load default lottie animation
                    try {
                        lottieView.setAnimation("splash_animation.json");
                    } catch (Exception e) {
                        Log.w("SplashActivity", "No default Lottie animation found, showing static splash");
                        showStaticSplash();
                        // Returning here skips playback and leaves the logo that showStaticSplash
                        // has just made visible.
                        return;
                    }
                }

                lottieView.setRepeatCount(LottieDrawable.INFINITE);
                lottieView.playAnimation();

                // Hide static logo when using Lottie
                if (logoImage != null) {
                    // The logo is hidden only after playback has started, so an exception earlier
                    // leaves it visible through the static fallback.
                    logoImage.setVisibility(View.GONE);
                }
            } else {
                Log.w("SplashActivity", "Lottie view not found in layout, using static splash");
                showStaticSplash();
            }

        } catch (Exception e) {
            Log.e("SplashActivity", "Error setting up Lottie splash, falling back to static", e);
            showStaticSplash();
        }
    }

    /**
     * Staggered timeline from the call: logo fades in over 0–1000 ms, the app name slides in from
     * the left over 500–1300 ms, and the progress bar fades in over 1200–1800 ms.
     */
    public final void startEntryAnimations() {
        try {
            if (logoImage != null) {
                Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
                fadeIn.setDuration(1000);
                logoImage.startAnimation(fadeIn);
            }

            if (appNameView != null) {
                Animation slideIn = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
                slideIn.setDuration(800);
                slideIn.setStartOffset(500);
                appNameView.startAnimation(slideIn);
            }

            if (loadingProgress != null) {
                Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
                fadeIn.setDuration(600);
                fadeIn.setStartOffset(1200);
                loadingProgress.startAnimation(fadeIn);
            }
        } catch (Exception e) {
            Log.e("SplashActivity", "Error starting splash animations", e);
        }
    }

    /**
     * Accepts steps 0 to 3. For step 1 it shows "Loading components..." with its description,
     * marks indicators 0 and 1 active and 2 and 3 inactive, and posts a StepAdvanceTask 800 ms
     * later; at step 3 all four are active and nothing more is posted. A step of 4 or more changes
     * nothing, and a negative step throws on the array index and is only logged.
     */
    public final void updateLoadingStep(int step) {
        try {
            if (step < loadingMessages.length) {
                if (loadingStatus != null) {
                    loadingStatus.setText(loadingMessages[step]);
                }
                if (loadingDescription != null) {
                    loadingDescription.setText(loadingDescriptions[step]);
                }

                try {
                    if (stepViews != null) {
                        for (int i = 0; i < stepViews.length; i++) {
                            if (stepViews[i] != null) {
                                if (i <= step) {
                                    stepViews[i].setBackgroundResource(R.drawable.loading_step_active);
                                } else {
                                    stepViews[i].setBackgroundResource(R.drawable.loading_step_inactive);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("SplashActivity", "Error updating step indicators", e);
                }

                if (step < loadingMessages.length - 1) {
                    // handler is set in onCreate, so this post needs onCreate to have run;
                    // onDestroy removes the pending task if the activity closes first.
                    handler.postDelayed(new StepAdvanceTask(this, step), 800);
                }
            }
        } catch (Exception e) {
            Log.e("SplashActivity", "Error updating loading step", e);
        }
    }

    public final void navigateToMain() {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            // Copies the launch intent's extras so MainActivity receives whatever this activity
            // was started with.
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
            // finish follows startActivity so the splash leaves the back stack; if startActivity
            // throws, finish is skipped and this screen stays open.
            finish();
        } catch (Exception e) {
            Log.e("SplashActivity", "Error starting MainActivity", e);

        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // A null token removes every pending callback and message, including the step and
            // timeout tasks, so none runs after destruction; handler is null when the splash was
            // skipped.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
