/*
 * Unpacks a bridge URL into its path, query parameters and the numeric statusCallback id used by
 * every reply. It holds the activity only weakly, so each subclass must check for null before
 * using it in execute or onResult.
 */
package app.webbridge.handlers;

import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import app.url.AppUrl;

import welbemex.kurogo.activity.ModuleActivity;

public abstract class BridgeHandler {

    public final int statusCallback;
    public final AppUrl request;
    public final String path;
    public final HashMap<String, String> params;

    public WeakReference<ModuleActivity> activityRef;

    public BridgeHandler(AppUrl feedUrl, ModuleActivity activity) {
        this.request = feedUrl;
        this.path = feedUrl.getPath();
        this.params = feedUrl.allParams;
        // statusCallback must be present and numeric; otherwise Integer.valueOf throws
        // NumberFormatException and no handler is built.
        this.statusCallback = Integer.valueOf(this.params.get("statusCallback"));
        this.activityRef = new WeakReference<>(activity);
    }

    public abstract void execute();

    public void onResult(int resultCode, Intent data) {}
}
