/*
 * Serves as one static holder for site state in two tiers. Values that must outlive the process,
 * such as the root, home and app URLs, the version, the theme JSON, the messaging module and the
 * sites list, go to the default shared preferences through getString and putString. Parsed objects
 * (theme, menus, group links, modules) and the API states live only in static fields and are gone
 * when the process ends. getActionBarSetup bridges the tiers by rebuilding the theme from the
 * stored JSON on first use. Parsers call the setters as responses arrive, and activities read the
 * values back through the getters and setup.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.menu.MenuItem;
import app.menu.MenuModel;
import app.ui.ModuleLoaderView;
import app.url.AppUrl;
import app.webpage.SplashFragment;
import welbemex.kurogo.application.KurogoApplication;

/**
 * App and site configuration. The site's URLs and settings live in the default shared preferences,
 * so that what one request stores the next one reads; the parsed theme and menus are kept here.
 */
public class AppConfig {
    public static final String TAG = "AppConfig";

    /**
     * Activities that want to hear about configuration changes.
     */
    public interface ConfigListener {
    }

    /**
     * Both lists are plain ArrayLists in static fields, shared by the whole process.
     */
    public static List<SplashFragment> listeners = new ArrayList<>();
    public static List<ConfigListener> configListeners = new ArrayList<>();

    // from the hello response
    public static String authority;
    public static String authFailedUrl;
    // sent as X-Kurogo-Device, taken from the first hello response
    public static String deviceId;

    // cleared on logout
    public static String userId;
    public static String sessionId;
    public static Object sitesData;
    public static String pushKey;
    public static String authToken;

    // "true" when the site takes outbound link reports, see menuClick
    public static String supportsExternalLinkAnalytics;
    // a login page to show once the app is ready
    public static String pendingLoginUrl;

    // kept from the API responses
    private static JsonNode modules;
    private static String themeName;
    private static String siteId;
    private static String securityKey;
    private static JsonNode locations;
    private static String homeModule;
    private static String siteHomeHasNavigationBar;
    /**
     * Filled either by setTheme or lazily by getActionBarSetup from the stored Theme JSON.
     */
    private static ActionBarSetup theme;
    private static Map<String, MenuItem> navigationGroupLinks;
    private static MenuModel navigationMenu;
    private static MenuModel userMenu;

    // API states reported by the page; null until reported
    private static String stateHash;
    private static String navigationMenuApiState;
    private static String userMenuApiState;
    private static String siteConfigApiState;
    private static String unreadMessageCountState;

    /**
     * Every getter and setter below goes through this one preference file, which survives
     * restarts.
     */
    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(KurogoApplication.instance);
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so a getString right after this sees the new value.
        getPreferences().edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        getPreferences().edit().remove(key).apply();
    }

    /**
     * The site's root URL from the last hello (or site switch), else the server URL setting.
     */
    public static String getRootUrl() {
        // Falls back to the server URL setting when no rootURL was stored, so the result is null
        // only when both are missing.
        return getString("rootURL", KurogoApplication.getServerUrl());
    }

    public static void setRootUrl(String rootUrl) {
        putString("rootURL", rootUrl);
    }

    public static String getHomeUrl() {
        return getString("homeURL", null);
    }

    public static void setHomeUrl(String homeUrl) {
        putString("homeURL", homeUrl);
    }

    public static boolean isHomeUrl(String url) {
        // Compares the display form of the stored home URL with the given string exactly. With no
        // home URL stored, or one AppUrl cannot parse, the result is false.
        AppUrl home = AppUrl.parseOrNull(getHomeUrl());
        return home != null && home.getDisplayUrl().equals(url);
    }

    /**
     * True for URLs under the site's root URL.
     */
    public static boolean isSiteUrl(String url) {
        return url != null && getRootUrl() != null && url.startsWith(getRootUrl());
    }

    public static boolean isSiteUrl(AppUrl url) {
        // Tests the URL's display form, not its absolute form; null gives false.
        return url != null && isSiteUrl(url.getDisplayUrl());
    }

    /**
     * Stores the hello result that the next start needs.
     */
    public static void save() {
        // All three values go in one edit, so they are written together; a null field removes its
        // key, because SharedPreferences treats putString with null as remove.
        getPreferences().edit()
                .putString("DeviceId", deviceId)
                .putString("Authority", authority)
                .putString("AuthFailedURL", authFailedUrl)
                .apply();
    }

    /**
     * The site has been configured once its site config was stored.
     */
    public static boolean isConfigured() {
        // Only setThemeNode writes the Theme key, so this turns true once the first site config's
        // theme was stored, and it stays true across restarts.
        return getPreferences().contains("Theme");
    }

    public static void setVersion(String version) {
        putString("Version", version);
    }

    public static String getAppUrl() {
        return getString("AppURL", null);
    }

    public static void setAppUrl(String appUrl) {
        putString("AppURL", appUrl);
    }

    public static void setOutboundLinks(String outboundLinks) {
        putString("SupportsExternalLinkAnalytics", outboundLinks);
    }

    /**
     * Notification modules (children of kurogo_messaging) take the registration requests.
     */
    public static void setMessagingModuleId(String id) {
        putString("MessagingModuleId", id);
    }

    public static String getMessagingModuleId() {
        return getString("MessagingModuleId", null);
    }

    public static String getUserAgent() {
        // Builds KurogoAndroid/<Version> (<package name>); before setVersion runs, the version
        // part is 1, giving KurogoAndroid/1 (<package name>).
        return "KurogoAndroid/" + getString("Version", "1") + " (" + KurogoApplication.instance.getPackageName() + ")";
    }

    public static String getAppId() {
        return KurogoApplication.instance.getPackageName();
    }

    /**
     * The user that per-user storage is kept for: the signed-in user, else this device.
     */
    public static String getUserKey() {
        // Null when no user has signed in and no device id was set.
        return userId != null ? userId : deviceId;
    }

    public static void addListener(ConfigListener listener) {
        // contains uses equals, so adding the same listener twice keeps one entry.
        if (!configListeners.contains(listener)) {
            configListeners.add(listener);
        }
    }

    public static void setModules(JsonNode value) {
        modules = value;
    }

    /**
     * Drops the module list of the previous responses; the next response brings it again.
     */
    public static void resetModules() {
        modules = null;
    }

    public static void setThemeName(String value) {
        themeName = value;
    }

    public static void setSiteId(String value) {
        siteId = value;
    }

    public static void setSecurityKey(String value) {
        securityKey = value;
    }

    public static void setLocations(JsonNode value) {
        locations = value;
    }

    public static void setHomeModule(String value) {
        homeModule = value;
    }

    public static String getHomeModule() {
        return homeModule;
    }

    public static void setTheme(ActionBarSetup setup) {
        theme = setup;
    }

    /**
     * The theme JSON is stored, so a later start has a theme before its site config arrives.
     */
    public static void setThemeNode(JsonNode node) {
        // node.toString() gives the JSON text that getActionBarSetup later reads back with
        // ObjectMapper.
        putString("Theme", node.toString());
    }

    /**
     * @return the site theme, or null before any site config.
     */
    public static ActionBarSetup getActionBarSetup() {
        // The stored JSON is parsed only while no theme is held in memory. Once parsed, the object
        // is kept, and a later setThemeNode does not replace it; only setTheme does.
        if (theme == null && getString("Theme", null) != null) {
            try {
                ActionBarSetup setup = new ActionBarSetup();
                setup.parse(new ObjectMapper().readTree(getString("Theme", null)));
                theme = setup;
            } catch (Exception e) {
                // A failed parse returns null without caching anything, so every later call tries
                // the stored JSON again.
                return null;
            }
        }
        return theme;
    }

    public static void setNavigationGroupLinks(Map<String, MenuItem> links) {
        navigationGroupLinks = links;
    }

    public static void setNavigationGroupLinksJson(JsonNode node) {
        // Only the JSON text is stored; getMenuItems returns the map set by
        // setNavigationGroupLinks, not this text.
        putString("NavigationGroupLinks", node.toString());
    }

    /**
     * @return the navigation group links by name, or null before the site config.
     */
    public static Map<String, MenuItem> getMenuItems() {
        return navigationGroupLinks;
    }

    public static void setSiteHomeHasNavigationBar(String value) {
        siteHomeHasNavigationBar = value;
    }

    /**
     * The action bar is hidden on a site home that has no navigation bar; null when not known.
     */
    public static String getActionBarHidden() {
        // Inverts the flag as text: "true" gives "false", while any other value, such as "yes" or
        // "false", parses as false and gives "true".
        return siteHomeHasNavigationBar == null ? null : String.valueOf(!Boolean.parseBoolean(siteHomeHasNavigationBar));
    }

    public static boolean isNavigationEnabled() {
        // Defaults to true until NavigationParser stores an enabled value.
        return getPreferences().getBoolean("NavigationEnabled", true);
    }

    public static String getDrawerHome() {
        // Holds the text that NavigationParser wrote from drawerHome, such as "true" or "false",
        // or null before any was written.
        return getString("DrawerHome", null);
    }

    public static MenuModel getNavigationMenu() {
        return navigationMenu;
    }

    public static void setNavigationMenu(MenuModel menu) {
        navigationMenu = menu;
    }

    public static MenuModel getUserMenu() {
        return userMenu;
    }

    public static void setUserMenu(MenuModel menu) {
        userMenu = menu;
    }

    /**
     * Hands the stored menus to the activity.
     */
    public static void setup(ModuleLoaderView activity) {
        // Only menus that were already parsed are handed over; a menu that arrives after this call
        // reaches the activity through MenuParser instead.
        if (navigationMenu != null) {
            activity.navigationMenuUpdate(navigationMenu);
        }
        if (userMenu != null) {
            activity.userMenuUpdate(userMenu);
        }
    }

    public static void setStateHash(String value) {
        stateHash = value;
    }

    public static void setNavigationMenuApiState(String value) {
        navigationMenuApiState = value;
    }

    public static void setUserMenuApiState(String value) {
        userMenuApiState = value;
    }

    public static void setSiteConfigApiState(String value) {
        siteConfigApiState = value;
    }

    public static void setUnreadMessageCountState(String value) {
        unreadMessageCountState = value;
    }

    /**
     * The API states the page reported; null means the data is to be requested again.
     */
    public static String getSiteConfigApiState() {
        return siteConfigApiState;
    }

    public static String getNavigationMenuApiState() {
        return navigationMenuApiState;
    }

    public static String getUserMenuApiState() {
        return userMenuApiState;
    }

    /**
     * @return the stored sites.json result, {"sites": {name: {"rootURL": ...}}}, or null.
     */
    public static JSONObject getSitesObject() {
        // SiteIdsList holds the JSON text; malformed text and a missing key both give null.
        String sites = getString("SiteIdsList", null);
        try {
            return sites != null ? new JSONObject(sites) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject findSite(String name) {
        JSONObject sites = getServerList();
        // optJSONObject gives null for a missing name and for a value that is not an object.
        return sites != null ? sites.optJSONObject(name) : null;
    }

    /**
     * @return the known sites by name, or null.
     */
    public static JSONObject getServerList() {
        JSONObject sites = getSitesObject();
        // A stored object without a "sites" object also gives null.
        return sites != null ? sites.optJSONObject("sites") : null;
    }

    public static SharedPreferences getServerPreferences() {
        // A preference file separate from the default one used above, so server settings never
        // share keys with the site config.
        return KurogoApplication.instance.getSharedPreferences("server", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getFeedPreferences(String feed) {
        // One file per feed: the feed "news" uses the file feed.news.
        return KurogoApplication.instance.getSharedPreferences("feed." + feed, Context.MODE_PRIVATE);
    }
}
