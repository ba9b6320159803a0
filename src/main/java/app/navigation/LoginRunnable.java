/*
 * Finishes a login redirect: a ModuleActivity handles the URL in place, while any other activity
 * launches a new module for its absolute URL.
 */
package app.navigation;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.url.AppUrl;

import welbemex.kurogo.activity.ModuleActivity;

public final class LoginRunnable implements Runnable {
    public final AppCompatActivity activity;
    public final AppUrl url;

    public LoginRunnable(AppCompatActivity activity, AppUrl url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        if (this.activity instanceof ModuleActivity) {
            NavigationHandler.handleLoginRedirect((ModuleActivity) this.activity, url);
        } else {
            Log.w("LoginRunnable", "login creates new Module Activity");
            NavigationHandler.launchModule(this.activity, url.getAbsoluteUrl());
            // The login-in-progress flag is cleared right after the launch, and only on this
            // branch.
            NavigationHandler.isLoginInProgress = false;
        }
    }
}
