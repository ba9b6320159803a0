/*
 * Pairs a plugin's info with its running service; PluginService creates entries with null info, so
 * either field may be null.
 */
package app.core.plugin;

import android.app.Service;

import app.plugin.PluginInfo;

/**
 * An entry of PluginRegistry.plugins: a plugin activity (info) or a running plugin service.
 */
public class PluginEntry {
    public PluginInfo info;
    public Service service;

    public PluginEntry(PluginInfo info, Service service) {
        this.info = info;
        this.service = service;
    }
}
