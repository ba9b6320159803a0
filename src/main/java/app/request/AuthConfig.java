/*
 * Looks up HTTP Basic credentials by realm in the app preferences and remembers the last answer;
 * Network.authenticate asks it when the server sends a challenge.
 */
package app.request;

import android.content.SharedPreferences;
import android.util.Pair;

import app.config.AppConfig;

/**
 * HTTP auth credentials (user name, password) of the site configuration, kept per realm in the
 * app preferences under "httpauth.<realm>.username" and ".password", so that both the native
 * requests (which know the host) and the WebView's challenge (asked with host "") find them.
 */
public class AuthConfig {

    /** The credentials last returned by getCredentials. */
    public static Pair<String, String> credentials;

    /**
     * Returns the credentials stored for the realm, on any host, or null when none are stored.
     */
    public static Pair<String, String> getCredentials(String host, String realm) {
        SharedPreferences prefs = AppConfig.getPreferences();
        // The host is not part of the key, so the realm "intranet" reads
        // "httpauth.intranet.username" for every host; a null realm reads "httpauth.null".
        String key = "httpauth." + realm;
        String username = prefs.getString(key + ".username", null);
        String password = prefs.getString(key + ".password", null);
        // Both parts must be stored, or the result is null. The static field is overwritten on
        // every call, with null too.
        credentials = (username == null || password == null) ? null : new Pair<>(username, password);
        return credentials;
    }
}
