/*
 * Sends the user from a running plugin activity back into the module activity: a menu tap or a
 * search result becomes a ModuleActivity intent for the page path, and the plugin then finishes.
 */
package app.core.plugin;

import android.content.Intent;
import android.os.Bundle;

import app.plugin.PluginInfo;
import app.ui.PluginActivity;
import app.url.AppUrl;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * A plugin that is an activity (a PluginActivity). extras are put on the intent that starts it.
 */
public class ActivityPlugin extends PluginInfo {
    public Bundle extras;

    /**
     * Opens the tapped menu item's page in the module activity and closes the plugin.
     */
    public static void handleMenuClick(PluginActivity activity, String path) {
        Intent intent = ModuleActivity.createIntent(activity, path);
        // back to the module activity below the plugin, which opens the page in onNewIntent
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void handleSearch(PluginActivity activity, AppUrl url) {
        // Search results take the same path as menu taps, using the URL's display form as the
        // path.
        handleMenuClick(activity, url.getDisplayUrl());
    }
}
