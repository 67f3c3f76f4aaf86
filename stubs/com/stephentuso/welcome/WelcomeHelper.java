// Stand-in for the welcome-screen library (not served here): a one-time intro of full-screen pages in a ViewPager.
package com.stephentuso.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Starts a welcome screen from another activity until the user has completed it once. */
public class WelcomeHelper {
    private static final String KEY_SHOWN = "welcome_screen_shown";

    private final Activity activity;
    private final Class<? extends WelcomeActivity> welcomeClass;
    private boolean shown;

    public WelcomeHelper(Activity activity, Class<? extends WelcomeActivity> welcomeClass) {
        this.activity = activity;
        this.welcomeClass = welcomeClass;
    }

    /**
     * Starts the welcome screen unless it was completed, or was already started before this
     * saved state was taken. Returns whether it started it.
     */
    public boolean show(Bundle savedInstanceState) {
        shown = savedInstanceState != null && savedInstanceState.getBoolean(KEY_SHOWN, false);
        if (shown || WelcomeActivity.isCompleted(activity, welcomeClass)) return false;
        activity.startActivity(new Intent(activity, welcomeClass));
        shown = true;
        return true;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_SHOWN, shown);
    }
}
