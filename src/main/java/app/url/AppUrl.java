package app.url;

import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;

import androidx.annotation.Nullable;

import app.config.AppConfig;
import app.registry.PluginRegistry;
import app.core.UrlPrefixes;
import app.plugin.PluginInfo;
import app.plugin.PluginRequest;

import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Parses a URL string into its absolute, web and display URIs and determines its type.
 */
public class AppUrl {
    /**
     * For these types displayUri keeps only the non-kgo parameters.
     */
    public static final Set<String> EXTERNAL_TYPES = new HashSet<>();
    public static final Set<String> NAVIGATION_TARGETS = new HashSet<String>();

    static {
        // URL targets that should be opened in an external app
        EXTERNAL_TYPES.add("external");
        EXTERNAL_TYPES.add("native_app");
        EXTERNAL_TYPES.add("native_plugin");
        EXTERNAL_TYPES.add("share");
        EXTERNAL_TYPES.add("email");
        EXTERNAL_TYPES.add("phone");
        EXTERNAL_TYPES.add("sms");

        NAVIGATION_TARGETS.add("none");
        NAVIGATION_TARGETS.add("site");
        NAVIGATION_TARGETS.add("current");
        NAVIGATION_TARGETS.add("module");
    }

    public Uri webUri;
    public Uri displayUri;
    public Uri absoluteUri;
    public String rawUrl;

    public final HashMap<String,String> urlParams = new HashMap<>();
    public final HashMap<String,String> externalParams = new HashMap<>();
    public final HashMap<String,String> allParams = new HashMap<>();
    public final ArrayList<String> unregisteredParams = new ArrayList<>();

    public String type;

    /**
     * Parse exceptions are swallowed. displayUri is assigned last, so a non-null display URL means
     * parse ran to the end.
     */
    public AppUrl(String url) {
        this.type = null;
        this.webUri = null;
        this.displayUri = null;
        this.absoluteUri = null;
        this.rawUrl = null;

        try {
            this.parse(url);
        } catch (Exception e) {
        }
    }

    /**
     * Null for a null or empty URL, a URL without a scheme, or a failed parse.
     */
    public static AppUrl parseOrNull(String url) {
        AppUrl appUrl = new AppUrl(url);
        return appUrl.getDisplayUrl() != null ? appUrl : null;
    }

    /**
     * Fills the URIs, type and parameter maps. type and the maps are not reset, so when addParam
     * parses again the first type stays and new parameters are merged into the existing maps.
     */
    public final void parse(String url) {
        // Leaves every field null, type included.
        if (url == null || url.isEmpty()) {
            return;
        }

        // Kept as given, before relative resolution.
        rawUrl = url;

        // Lowercases the scheme, so "TEL:" matches the "tel" case below.
        Uri uri = Uri.parse(url).normalizeScheme();

        // Relative URL
        if (uri.isRelative()) {
            HttpUrl baseUrl = HttpUrl.parse(AppConfig.getRootUrl());
            // If either result is null, uri stays relative, has no scheme, and parse returns at
            // the scheme check.
            if (baseUrl != null) {
                HttpUrl resolvedUrl = baseUrl.resolve(url);
                if (resolvedUrl != null) {
                    uri = Uri.parse(resolvedUrl.toString());
                }
            }
        }

        String scheme = uri.getScheme();
        // rawUrl is already set but displayUri stays null, so parseOrNull returns null.
        if (scheme == null) {
            return;
        }

        // Kurogo specific schemes
        if (scheme.equals("kgo")) {
            // Default the type to the host.
            if (type == null) {
                // Set only when no earlier parse set it. The host wins over a _kgourl_type
                // parameter, which is checked later.
                type = uri.getHost();
            }

            // Web or API, so need to build the full url.
            if (type != null && (type.equals("web") || type.equals("api"))) {
                List<String> paths = uri.getPathSegments();
                Set<String> queryParams = uri.getQueryParameterNames();

                Uri.Builder uriBuilder = Uri.parse(AppConfig.getRootUrl()).buildUpon();

                // Append all the url paths
                for (String path : paths) {
                    uriBuilder.appendPath(path);
                }

                // Append all the query parameters
                if (uri.getEncodedQuery() != null && !uri.getEncodedQuery().isEmpty()) {
                    // Parse and sanitize query parameters
                    LenientQuerySanitizer sanitizer = new LenientQuerySanitizer();
                    sanitizer.setAllowUnregisteredParamaters(true);
                    // This allows unsanitized params and strips out null.
                    sanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getAllButNulLegal());
                    sanitizer.parseQuery(uri.getEncodedQuery());

                    ArrayList<String> valuelessParameters = new ArrayList<>();

                    for (String key : queryParams) {
                        // Null for keys written without '=', which LenientQuerySanitizer stores
                        // with a null value.
                        String sanitized = sanitizer.getValue(key);
                        // Collect parameters without a value
                        if (sanitized == null) {
                            valuelessParameters.add(key);
                            continue;
                        }

                        uriBuilder.appendQueryParameter(key, sanitized);
                    }

                    // Finished, just build the basic url
                    if (valuelessParameters.isEmpty()) {
                        uri = uriBuilder.build();
                    }
                    // Prepend the parameters without a value to the encoded query
                    else {
                        String builtQuery = uriBuilder.build().getEncodedQuery();
                        StringBuilder queryBuilder = new StringBuilder();

                        Iterator<String> iterator = valuelessParameters.iterator();
                        while (iterator.hasNext()) {
                            queryBuilder.append(Uri.encode((sanitizer.unescape(iterator.next()))));

                            if (!iterator.hasNext()) {
                                if (builtQuery != null && !builtQuery.isEmpty()) {
                                    queryBuilder.append("&");
                                }
                            } else {
                                queryBuilder.append("&");
                            }
                        }

                        String rawQuery = queryBuilder.toString();
                        if (rawQuery.isEmpty()) {
                            rawQuery = null;
                        }

                        // Combine the query parameters
                        if (builtQuery != null && !builtQuery.isEmpty()) {
                            builtQuery = rawQuery + builtQuery;
                        } else {
                            builtQuery = rawQuery;
                        }

                        uriBuilder.encodedQuery(builtQuery);
                        uri = uriBuilder.build();
                    }
                } else {
                    uri = uriBuilder.build();
                }
            }
        }

        // Parse the URL parameters
        if (uri.isHierarchical() && uri.getEncodedQuery()!= null && !uri.getEncodedQuery().isEmpty()) {
            LenientQuerySanitizer sanitizer = new LenientQuerySanitizer();
            sanitizer.setAllowUnregisteredParamaters(true);
            // This allows unsanitized params and strips out null.
            sanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getAllButNulLegal());
            sanitizer.parseQuery(uri.getEncodedQuery());

            Set<String> keys = sanitizer.getParameterSet();

            if (keys != null && keys.size() > 0) {
                for (String key : keys) {
                    // Collect parameters without a value
                    String sanitized = sanitizer.getValue(key);
                    if (sanitized == null) {
                        // Value-less keys are kept only in unregisteredParams; buildUri prepends
                        // them to every built URI.
                        if (!unregisteredParams.contains(key)) {
                            unregisteredParams.add(key);
                        }
                        continue;
                    }

                    // Parse the query parameter
                    boolean isKgoParam = key.startsWith("_kgologin_")
                            || (key.startsWith("_kgourl_") && !key.startsWith("_kgourl_lat"));

                    // _kgologin_* and _kgourl_* keys go to urlParams, and all others, including
                    // keys starting with "_kgourl_lat", go to externalParams. allParams gets both.
                    // "_kgourl_type=web&q=x" puts _kgourl_type in urlParams and q in
                    // externalParams.
                    if (isKgoParam) {
                        urlParams.put(key, sanitized);

                        // Used only when neither the kgo host nor an earlier parse set type.
                        if (type == null && key.equals("_kgourl_type")) {
                            type = sanitized;
                        }
                        // _kgourl_navigationparent also stays in urlParams, see getNavigationParent()

                    } else {
                        externalParams.put(key, sanitized);
                    }

                    allParams.put(key, sanitized);
                }
            }
        }

        // Handle known non-kurogo URL types.
        if (type == null) {
            // Reached only when no type came from a kgo host or _kgourl_type. "tel:" and "phone:"
            // both give "phone".
            switch (scheme) {
                case "phone":
                case "tel":
                    type = "phone";
                    break;
                case "email":
                case "mailto":
                    type = "email";
                    break;
                case "sms":
                    type = "sms";
                    break;
                case "webcal":
                    type = "webcal";
                    break;
            }
        }

        // Handle external & internal url types
        if (type == null && uri.isHierarchical() && AppConfig.getRootUrl() != null) {
            Uri baseUri = Uri.parse(AppConfig.getRootUrl());
            if (sameHost(baseUri, uri)) {
                boolean internalTarget = false;

                List<String> basePaths = baseUri.getPathSegments();
                if (basePaths != null) {
                    List<String> uriPaths = uri.getPathSegments();
                    if (uriPaths != null) {
                        internalTarget = true;
                        for (String path : basePaths) {
                            int pathIndex = basePaths.indexOf(path);
                            // Check for differences in the path segments
                            if (uriPaths.size() > pathIndex && uriPaths.get(pathIndex) != null
                                    && !uriPaths.get(pathIndex).equals(path)) {
                                internalTarget = false;
                                break;
                            }
                        }
                    }
                }

                // it's internal
                if (internalTarget) {
                    type = "web";
                }
                // This is an external url, so open it externally
                else {
                    type = "external";
                }
            }
            // this is an external url on another host
            else {
                type = "external";
            }
        }

        // The url type was not found, mark as unknown
        if (type == null) {
            // For example, an opaque URI with an unhandled scheme such as "geo:0,0", or any URI
            // when the root URL is null.
            type = "unknown";
        }

        // Add the url type when not found
        if (!urlParams.containsKey("_kgourl_type")) {
            urlParams.put("_kgourl_type", type);
        }

        // absoluteUri carries every valued parameter; webUri carries only the kgo ones plus
        // _kgourl_type.
        absoluteUri = buildUri(uri, allParams);
        webUri = buildUri(uri, urlParams);

        if (EXTERNAL_TYPES.contains(type)) {
            displayUri = buildUri(uri, externalParams);
        } else {
            displayUri = buildUri(uri, allParams);
        }
    }

    /*
     * Returns the URL String that should be displayed to the user.
     * For external types, kgo specific url params are stripped out.
     */
    @Nullable
    public String getDisplayUrl() {
        return displayUri != null ? displayUri.toString() : null;
    }

    public boolean hasParam(String param) {
        return (allParams.containsKey(param) || unregisteredParams.contains(param));
    }

    public String getRawUrl() {
        return rawUrl;
    }

    public String getPath() {
        return (absoluteUri != null) ? absoluteUri.getPath() : null;
    }

    public PluginInfo getNativePlugin() {
        PluginRequest pluginRequest = null;
        // For web and external links the plugin comes from _kgourl_nativeplugin, while a
        // native_plugin URL passes its whole webUri. Returns null when no request is built.
        if (type.equals("web") || type.equals("external")) {
            String plugin = urlParams.get("_kgourl_nativeplugin");
            if (plugin != null) {
                // Get and return the plugin for the url that was decoded
                pluginRequest = new PluginRequest(Uri.decode(plugin));
            }
        } else if (type.equals("native_plugin")) {
            pluginRequest = new PluginRequest(webUri != null ? webUri.toString() : null);
        }

        return pluginRequest != null ? PluginRegistry.find(pluginRequest) : null;
    }

    public String getScheme() {
        return (absoluteUri != null) ? absoluteUri.getScheme() : null;
    }

    public boolean isContactLink() {
        return (type.equals("phone") || type.equals("email") || type.equals("sms"));
    }

    /**
     * True for pages of the site's modules.
     */
    public boolean isModuleUrl() {
        return "web".equals(type);
    }

    public boolean isAppLogin() {
        // A value-less _kgologin_action also counts, since hasParam checks unregisteredParams.
        return getRawUrl().startsWith(UrlPrefixes.APP_PREFIX) || hasParam("_kgologin_action");
    }

    public boolean isSiteSwitch() {
        String siteSwitch = urlParams.get("_kgourl_siteswitch");
        // Requires a non-empty _kgourl_siteswitch and a type of "app" or "site".
        return (siteSwitch != null && !siteSwitch.isEmpty() && ("app".equals(type) || "site".equals(type)));
    }

    @Override
    public String toString() {
        return "KGOURL: " + getAbsoluteUrl();
    }

    public String getHost() {
        return (absoluteUri != null) ? absoluteUri.getHost() : null;
    }

    public String getParam(String key) {
        return allParams.get(key);
    }

    public String getNavigationParent() {
        return urlParams.get("_kgourl_navigationparent");
    }

    /**
     * Handles an Intent received via Android App Links and returns a KGOURL if the
     * Intent does indeed contain a valid URL.
     * @param intent the {@link Intent} to parse
     * @return a valid {@link AppUrl} instance, or null if the intent is invalid or cannot be parsed.
     */
    public static @Nullable AppUrl fromIntent(Intent intent) {
        // Only intents with both an action and data qualify.
        if (intent.getAction() != null && intent.getData() != null) {
            // Process the App Link URL
            AppUrl appUrl = AppUrl.parseOrNull(intent.getData().toString());
            if (appUrl == null) {
                return null;
            }

            if (!appUrl.hasParam("_kgourl_type")) {
                // addParam parses again. type keeps its first value, and only the _kgourl_type
                // parameter becomes "internal".
                appUrl.addParam("_kgourl_type", "internal");
            }

            String parent = appUrl.allParams.get("_kgourl_navigationparent");
            // A missing, empty or "current" parent is replaced with "internal" by appending the
            // parameter again.
            if (parent == null || parent.isEmpty() || parent.equals("current")) {
                appUrl.addParam("_kgourl_navigationparent", "internal");
            }

            // Set and return the app url
            return appUrl;
        }

        return null;
    }

    /**
     * For hierarchical URIs the query is replaced by params in HashMap order, so parameter order
     * can differ from the input; opaque URIs keep theirs. Value-less keys are then prepended
     * without '=', so unregistered ["flag"] with params {id=5} gives "flag&id=5".
     */
    public final Uri buildUri(Uri uri, HashMap<String,String> params) {
        Uri.Builder uriBuilder = uri.normalizeScheme().buildUpon();

        if (!uri.isOpaque()) {
            uriBuilder.clearQuery();

            for (String key : params.keySet()) {
                String value = params.get(key);
                uriBuilder.appendQueryParameter(key, value);
            }
        }

        if (unregisteredParams.isEmpty()) {
            uri = uriBuilder.build();
            return uri.normalizeScheme();
        } else {
            // Prepend the parameters without a value to the query
            String builtQuery = uriBuilder.build().getEncodedQuery();
            StringBuilder queryBuilder = new StringBuilder();

            Iterator<String> iterator = unregisteredParams.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                LenientQuerySanitizer sanitizer = new LenientQuerySanitizer();
                queryBuilder.append(Uri.encode((sanitizer.unescape(key))));

                if (!iterator.hasNext()) {
                    if (builtQuery != null && !builtQuery.isEmpty()) {
                        queryBuilder.append("&");
                    }
                } else {
                    queryBuilder.append("&");
                }
            }

            String rawUnregisteredParams = queryBuilder.toString();
            if (rawUnregisteredParams.isEmpty()) {
                rawUnregisteredParams = null;
            }

            // Combine the query parameters
            if (builtQuery != null && !builtQuery.isEmpty()) {
                rawUnregisteredParams = rawUnregisteredParams + builtQuery;
            }

            uriBuilder.encodedQuery(rawUnregisteredParams);
            uri = uriBuilder.build();

            return uri.normalizeScheme();
        }
    }

    /**
     * Compares hosts only, so scheme and port are ignored. Returns false when baseUri has no host
     * or uri has none.
     */
    public static boolean sameHost(Uri baseUri, Uri uri) {
        if (baseUri != null && baseUri.getHost() != null) {
            String baseHost = baseUri.getHost();
            String host = uri.getHost();
            return baseHost.equals(host);
        }

        return false;
    }

    public String getAbsoluteUrl() {
        return (absoluteUri != null) ? absoluteUri.toString() : null;
    }

    /**
     * Adds an additional parameter to the URI.
     * @param key Name of the parameter
     * @param value Value of the parameter
     */
    public void addParam(String key, String value) {
        // Parses the URL again with the parameter appended. Does nothing when the first parse
        // failed.
        if (absoluteUri != null) {
            // Append the query
            Uri.Builder builder = absoluteUri.buildUpon();
            builder.appendQueryParameter(key, value);

            // Parse the url
            this.parse(builder.build().toString());
        }
    }
}
