/*
 * Keeps a static list of plugin entries, filled once from the app's manifest when the class is
 * first loaded. Plugins are looked up by exact name and version, and find adapts a PluginRequest
 * to that lookup.
 */
package app.registry;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.core.plugin.PluginEntry;
import app.plugin.PluginInfo;
import app.plugin.PluginRequest;

import welbemex.kurogo.application.KurogoApplication;

/**
 * The plugins of this app: the manifest's plugin activities, read when the registry is first used,
 * and the running plugin services.
 */
public class PluginRegistry {
    public static final String TAG = "PluginRegistry";
    /**
     * Entries are searched in list order, so the first one with a matching name and version wins.
     */
    public static List<PluginEntry> plugins = new ArrayList<>();

    static {
        try {
            // Runs once, on the first use of this class, and reads KurogoApplication.instance, so
            // the application must already exist. Without GET_ACTIVITIES the activities array is
            // null, and without GET_META_DATA no activity has meta-data and none counts as a
            // plugin.
            PackageInfo appInfo = KurogoApplication.instance.getPackageManager().getPackageInfo(KurogoApplication.instance.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            for (ActivityInfo info : appInfo.activities) {
                PluginInfo pluginInfo = PluginInfo.fromActivityInfo(info);
                if (pluginInfo != null) plugins.add(new PluginEntry(pluginInfo, null));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the list stays empty and every lookup returns null.
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * @return the plugin with that name and version, or null.
     */
    public static PluginInfo lookup(String name, String version) {
        for (PluginEntry entry : plugins) {
            // Entries without info are skipped. Versions compare as exact text, so "1" does not
            // match "1.0".
            if (entry.info != null && entry.info.name.equals(name) && entry.info.version.equals(version)) {
                return entry.info;
            }
        }
        return null;
    }

    public static PluginInfo find(PluginRequest request) {
        return lookup(request.name, request.version);
    }
}
