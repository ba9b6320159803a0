/*
 * Keeps each running plugin service listed in PluginRegistry.plugins for as long as the service
 * exists; subclasses supply attach.
 */
package app.core.plugin;

import android.app.Activity;
import android.app.Service;

import app.registry.PluginRegistry;

/**
 * Base of plugin services. While it runs, every activity that starts is attached to it.
 */
public abstract class PluginService extends Service {
    public PluginEntry entry;

    /**
     * @param currentUrl the display URL of the activity's current page, or null.
     */
    public abstract void attach(Activity activity, String currentUrl);

    @Override
    public void onCreate() {
        super.onCreate();
        entry = new PluginEntry(null, this);
        // The same entry reference is added here and removed in onDestroy, so the service is
        // listed only between those two calls.
        PluginRegistry.plugins.add(entry);
    }

    @Override
    public void onDestroy() {
        PluginRegistry.plugins.remove(entry);
        super.onDestroy();
    }
}
