/*
 * Reports a plugin's declared capabilities to the page. It resolves the plugin from the bridge
 * path and version, reflectively calls a static no-argument supportedCapabilities method on the
 * plugin's activity class, and sends the resulting map as a JSON object. A missing or failing
 * method gives an empty object, and an unknown plugin gives a 404 error.
 */
package app.webbridge.handlers;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import app.plugin.PluginInfo;
import app.registry.PluginRegistry;
import app.url.AppUrl;
import app.util.PathUtils;
import app.error.AppError;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCapabilitiesHandler extends BridgeHandler {

    public PluginCapabilitiesHandler(AppUrl feedUrl, ModuleActivity activity) {
        super(feedUrl, activity);
    }

    @Override
    public void execute() {
        ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w("PluginCapabilitiesHandler", "chrome client activity reference is null");
            return;
        }

        // get version
        String version = "1";
        // Version defaults to "1" unless _kgourl_version is present; PluginHandler applies the
        // same rule, so both resolve the same plugin for a given URL.
        if (this.params.containsKey("_kgourl_version")) {
            version = this.params.get("_kgourl_version");
        }

        // lookup class
        PluginInfo pluginInfo = PluginRegistry.lookup(PathUtils.prefix(this.path, "/"), version);
        if (pluginInfo != null) {
            Class<?> pluginClass = pluginInfo.activityClass;

            // get the capabilities bundle from plugin
            Map<String, Object> capabilities = null;
            try {
                Method method = pluginClass.getMethod("supportedCapabilities");
                // A null receiver works only for a static method. An instance method, a missing
                // method or a thrown exception all land in the catch below and yield no
                // capabilities.
                Object objectCapabilities = method.invoke(null);

                // Any non-Map result, including null, is ignored. The cast is unchecked, so keys
                // are assumed to be strings.
                if (objectCapabilities instanceof Map) {
                    capabilities = (Map<String, Object>) objectCapabilities;
                }
            } catch(Exception e) {
                // ignore exceptions, fall back to no capabilities
            }

            if (capabilities == null) {
                capabilities = new HashMap<>();
            }

            JSONObject jsonData = new JSONObject();
            for (Map.Entry<String, Object> entry : capabilities.entrySet()) {
                try {
                    // JSONObject.put rejects values such as NaN or infinite doubles. Such a key is
                    // kept with JSON null so the page still sees it listed.
                    jsonData.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    // value cannot be stored as JSON, store null instead
                    try {
                        jsonData.put(entry.getKey(), JSONObject.NULL);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    Log.e("PluginCapabilitiesHandler", "Capability structure is not valid for key: " + entry.getKey());
                }
            }
            activity.sendNativeCallback(this.statusCallback, jsonData, null);
        } else {
            activity.sendNativeCallback(this.statusCallback, null, new AppError(404, "Plugin not found", ""));
        }
    }
}
