/*
 * A Runnable that holds the splash and its activity. When run, it loads the home page through
 * PageNavigator, but only while the splash is still added.
 */
package app.webpage;

import app.navigation.PageNavigator;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Runs on the UI thread once the hello is done: loads the home page, whose fragment then replaces
 * the splash.
 */
public class SplashRunnable implements Runnable {
    public final SplashFragment splash;
    public final ModuleActivity activity;

    public SplashRunnable(SplashFragment splash, ModuleActivity activity) {
        this.splash = splash;
        this.activity = activity;
    }

    @Override
    public void run() {
        // A splash that was replaced meanwhile has nothing to hand over.
        if (splash.isAdded()) {
            PageNavigator.loadHomePage(activity);
        }
    }
}
