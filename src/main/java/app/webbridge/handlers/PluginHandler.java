/*
 * Launches a registered plugin activity for the bridge path and version with request code 999,
 * then turns its result into a status callback. Success sends JSON from the
 * webbridge.plugin.result_data extra, other non-cancel codes send an error carrying the result
 * code, and a cancel sends an empty callback. An unknown plugin is reported by calling onResult
 * directly.
 */
package app.webbridge.handlers;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import app.AppResourceIds;
import app.error.AppError;
import app.plugin.PluginInfo;
import app.registry.PluginRegistry;
import app.url.AppUrl;
import app.util.PathUtils;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginHandler extends BridgeHandler {

    public PluginHandler(AppUrl feedUrl, ModuleActivity activity) {
        super(feedUrl, activity);
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        // If the activity is gone, the result is dropped with only a log line and the page gets no
        // callback.
        ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w("PluginHandler", "plugin return not processed");
            return;
        }

        // RESULT_OK without result_data is not treated as success; it falls to the error branch
        // with code -1. If result_data does not parse as JSON, the error callback is sent.
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("webbridge.plugin.result_data")) {
            String resultData = data.getStringExtra("webbridge.plugin.result_data");
            try {
                JSONObject jsonData = new JSONObject(resultData);
                activity.sendNativeCallback(statusCallback, jsonData, null);
            } catch (JSONException e) {
                e.printStackTrace();
                // This error carries RESULT_OK (-1) as its code, since resultCode is passed
                // through unchanged.
                activity.sendNativeCallback(statusCallback, null,
                        new AppError(resultCode, activity.getString(AppResourceIds.error_webbridge), null));
            }
        } else if (resultCode != Activity.RESULT_CANCELED) {
            Log.w("PluginHandler", "Result is not ok, return code: " + resultCode);

            AppError error = new AppError(
                    resultCode,
                    activity.getString(AppResourceIds.error_webbridge),
                    null
            );

            activity.sendNativeCallback(statusCallback, null, error);
        } else {
            // A cancel is not an error: the callback is sent with neither data nor error.
            activity.sendNativeCallback(statusCallback, null, null);
        }
    }

    @Override
    public void execute() {
        ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w("PluginHandler", "chrome client activity reference is null");
            return;
        }

        // get version
        String version = "1";
        if (this.params.containsKey("_kgourl_version")) {
            version = this.params.get("_kgourl_version");
        }

        // lookup class
        PluginInfo pluginInfo = PluginRegistry.lookup(PathUtils.prefix(this.path, "/"), version);
        if (pluginInfo != null) {
            Class<?> pluginClass = pluginInfo.activityClass;
            Intent in = new Intent(activity, pluginClass);
            in.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            in.putExtra("webbridge.plugin.did_invoke", true); // marks the plugin as started through the bridge

            activity.startHandlerActivity(in, this, 999);
        } else {
            // report the missing plugin through the result path
            onResult(404, null); // error code 404: plugin not found
        }
    }
}
