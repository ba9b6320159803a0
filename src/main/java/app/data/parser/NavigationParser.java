/*
 * Stores the enabled and drawerHome settings when they are present, then passes the same node on
 * for its menus.
 */
package app.data.parser;

import com.fasterxml.jackson.databind.JsonNode;

import app.config.AppConfig;

/**
 * Parses the navigation payload: {"enabled": bool, "drawerHome": bool, "navigation": menu,
 * "user": menu}. The settings are stored; the menus go through MenuParser.
 */
public class NavigationParser {
    public static boolean parseResponse(JsonNode json) {
        if (json == null) {
            return false;
        }
        JsonNode enabled = json.get("enabled");
        if (enabled != null && !enabled.isNull()) {
            // An absent key or a JSON null leaves the stored setting unchanged.
            AppConfig.getPreferences().edit().putBoolean("NavigationEnabled", enabled.asBoolean()).apply();
        }
        JsonNode drawerHome = json.get("drawerHome");
        if (drawerHome != null && !drawerHome.isNull()) {
            AppConfig.putString("DrawerHome", drawerHome.asText());
        }
        // The result comes only from the menus, so a payload with settings alone returns false
        // even though the settings were stored.
        return MenuParser.parseResponse(json);
    }
}
