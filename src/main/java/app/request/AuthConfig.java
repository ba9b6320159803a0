package app.request;

import android.content.SharedPreferences;
import android.util.Pair;

import app.config.AppConfig;

/**
 * HTTP auth credentials (user name, password) of the site configuration, kept in the app
 * preferences under "httpauth.<host>.<realm>.username" and ".password".
 */
public class AuthConfig {

    /** The credentials last returned by getCredentials. */
    public static Pair<String, String> credentials;

    /**
     * Returns the stored credentials for the host and realm, or null when none are stored.
     */
    public static Pair<String, String> getCredentials(String host, String realm) {
        SharedPreferences prefs = AppConfig.getPreferences();
        String key = "httpauth." + host + "." + realm;
        String username = prefs.getString(key + ".username", null);
        String password = prefs.getString(key + ".password", null);
        credentials = (username == null || password == null) ? null : new Pair<>(username, password);
        return credentials;
    }
}
