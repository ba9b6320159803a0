/*
 * Reads a manifest activity's meta-data into a plugin description, which PluginRegistry collects
 * when it is first used. An activity counts only when it has a name entry and its class can be
 * loaded. The name and version are what lookup later matches on.
 */
package app.plugin;

import android.content.pm.ActivityInfo;
import android.util.Log;

import app.core.plugin.ActivityPlugin;

/**
 * A plugin declared in the manifest: an activity with the meta-data "kurogo.plugin.name" and
 * optionally "kurogo.plugin.version" (default "1").
 */
public class PluginInfo {
    public static final String TAG = "PluginInfo";

    public String name;
    public String version;
    public Class<?> activityClass;

    /**
     * @return the plugin of a manifest activity, or null if the activity is not a plugin.
     */
    public static PluginInfo fromActivityInfo(ActivityInfo info) {
        // No meta-data, or no name entry, means the activity is not a plugin.
        if (info.metaData == null || info.metaData.getString("kurogo.plugin.name") == null) return null;
        ActivityPlugin plugin = new ActivityPlugin();
        plugin.name = info.metaData.getString("kurogo.plugin.name");
        // the manifest gives a number for version="2", so it is read as any object
        Object version = info.metaData.get("kurogo.plugin.version");
        // An absent version becomes "1", the same default that PluginRequest uses, so unversioned
        // plugins and requests match.
        plugin.version = version != null ? version.toString() : "1";
        // All of the activity's meta-data are kept as extras, not only the plugin keys.
        plugin.extras = info.metaData;
        try {
            // Loads the class that the manifest entry names; if it cannot be loaded, the plugin is
            // left out and the failure is logged.
            plugin.activityClass = Class.forName(info.name);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "plugin class not found: " + info.name);
            return null;
        }
        return plugin;
    }
}
