/*
 * Splits a plugin URL into a name and a version, which PluginRegistry.find then matches.
 */
package app.plugin;

import android.net.Uri;

/**
 * A plugin asked for by a URL: "kgo://native_plugin/<name>?_kgourl_version=<version>" or just
 * "<name>". The version defaults to "1".
 */
public class PluginRequest {
    public String name;
    public String version = "1";

    public PluginRequest(String url) {
        // A null URL keeps name null and version "1".
        if (url == null) return;
        Uri uri = Uri.parse(url);
        if (!uri.getPathSegments().isEmpty()) {
            name = uri.getPathSegments().get(0);
        }
        if (uri.getQueryParameter("_kgourl_version") != null) {
            version = uri.getQueryParameter("_kgourl_version");
        }
    }
}
