/*
 * Builds a page's routing options either from the response headers or from the page URL.
 * fromHeaders takes all four values from headers. parse only accepts site URLs and splits the path
 * after the root. Both make the module the navigation key when no other key is given, so pages
 * group by module.
 */
package app.menu;

import android.net.Uri;

import java.io.Serializable;
import java.util.List;

import app.config.AppConfig;
import okhttp3.Headers;

/**
 * Page options of a loaded page: its module and command, the navigation group key and whether
 * pull to refresh is enabled.
 */
public class FragmentRoutes implements Serializable {
    public String module;
    public String command;
    public String key;
    public boolean enabled = true;

    /**
     * Reads the X-Kurogo-Module, X-Kurogo-Command, X-Kurogo-Navigation-Key and X-Kurogo-Refresh
     * ("0" turns pull to refresh off) headers of a page response.
     */
    public static FragmentRoutes fromHeaders(Headers headers) {
        FragmentRoutes routes = new FragmentRoutes();
        routes.module = headers.get("X-Kurogo-Module");
        routes.command = headers.get("X-Kurogo-Command");
        // Without a navigation key header the module becomes the key, and that module may itself
        // be null.
        routes.key = headers.get("X-Kurogo-Navigation-Key") != null ? headers.get("X-Kurogo-Navigation-Key") : routes.module;
        // Only the exact value "0" turns refresh off; a missing header gives null, which is not
        // "0", so refresh stays on.
        routes.enabled = !"0".equals(headers.get("X-Kurogo-Refresh"));
        return routes;
    }

    /**
     * Takes module and command from a site page URL, "<root>module/command.html"; null for other URLs.
     */
    public static FragmentRoutes parse(String url) {
        if (!AppConfig.isSiteUrl(url)) {
            return null;
        }
        // The root URL's length is cut from the front, so "<root>news/detail.html" gives the
        // segments [news, detail.html].
        List<String> segments = Uri.parse(url.substring(AppConfig.getRootUrl().length())).getPathSegments();
        if (segments.isEmpty()) {
            return null;
        }
        FragmentRoutes routes = new FragmentRoutes();
        routes.module = segments.get(0);
        // Only the last extension is removed: "detail.html" becomes "detail" and "a.b.php" becomes
        // "a.b". With only a module segment, the command is "index".
        routes.command = segments.size() > 1 ? segments.get(1).replaceFirst("\\.[^.]*$", "") : "index";
        routes.key = routes.module;
        return routes;
    }
}
