/*
 * Reads login state in two forms, an AppUrl's query parameters and a Bundle copied from them, all
 * named with the _kgologin_ prefix. fromUrl builds the Bundle, and isSuccess reads its status
 * back. getLoginUrl uses getRefererUrl to add the page to return to, and hasValidLogin checks the
 * preference key that PrefKeys.forAuthority gives for the URL's authority.
 */
package app.core.util;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import app.config.AppConfig;
import app.url.AppUrl;
import app.webpage.BaseWebFragment;
import app.webpage.PrefKeys;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Reads the _kgologin_* parameters of login URLs and the bundles made from them.
 */
public class LoginBundles {

    public static String getString(Bundle bundle, String key) {
        return bundle.getString(key);
    }

    /**
     * A login reports success with _kgologin_status=success.
     */
    public static boolean isSuccess(Bundle bundle) {
        // The constant comes first, so a missing status gives false rather than an exception.
        return "success".equals(bundle.getString("_kgologin_status"));
    }

    /**
     * Saves the authority of the last authentication attempt.
     */
    public static void saveAuthority(SharedPreferences prefs, String authority) {
        prefs.edit().putString("_kgologin_authority", authority).apply();
    }

    /**
     * A login page is a URL that starts a login (_kgologin_action=login).
     */
    public static boolean isLoginPage(AppUrl url) {
        return "login".equals(url.getParam("_kgologin_action"));
    }

    /**
     * The login page is shown in the app unless the URL asks for a tab (_kgologin_mode=tab).
     */
    public static boolean isLoginRequired(AppUrl url) {
        // A missing mode counts as required, so only an explicit tab mode shows the page outside
        // the app.
        return !"tab".equals(url.getParam("_kgologin_mode"));
    }

    public static boolean hasAuthority(AppUrl url) {
        // A missing authority and an empty one both give false.
        return !TextUtils.isEmpty(url.getParam("_kgologin_authority"));
    }

    /**
     * True when a login is kept for the URL's authority.
     */
    public static boolean hasValidLogin(AppUrl url) {
        // Only the presence of the key is checked, not its value.
        return url != null && hasAuthority(url)
                && AppConfig.getPreferences().contains(PrefKeys.forAuthority(url.getParam("_kgologin_authority")));
    }

    /**
     * The login page URL, with the page to return to as _kgologin_referer_url.
     */
    public static String getLoginUrl(ModuleActivity activity, AppUrl url) {
        AppUrl loginUrl = AppUrl.parseOrNull(url.getAbsoluteUrl());
        if (loginUrl == null) {
            return null;
        }
        // A referer that the URL already carries is kept, not replaced by the page on screen.
        if (!loginUrl.hasParam("_kgologin_referer_url")) {
            loginUrl.addParam("_kgologin_referer_url", getRefererUrl(activity, url));
        }
        return loginUrl.getAbsoluteUrl();
    }

    /**
     * The URL's own referer, else the page on screen.
     */
    public static String getRefererUrl(ModuleActivity activity, AppUrl url) {
        if (url.hasParam("_kgologin_referer_url")) {
            return url.getParam("_kgologin_referer_url");
        }
        BaseWebFragment fragment = activity.getCurrentFragment();
        // The tag of the fragment on screen stands for the page; with no fragment the referer is
        // null.
        return fragment != null ? fragment.getTag() : null;
    }

    public static String getParamValue(AppUrl url, String key) {
        return url.getParam(key);
    }

    /**
     * A bundle of the URL's _kgologin_* parameters.
     */
    public static Bundle fromUrl(String url) {
        Bundle bundle = new Bundle();
        AppUrl appUrl = AppUrl.parseOrNull(url);
        // Only keys with the prefix are copied; for ?_kgologin_status=success&page=2 the bundle
        // holds just _kgologin_status.
        for (String key : appUrl.urlParams.keySet()) {
            if (key.startsWith("_kgologin_")) {
                bundle.putString(key, appUrl.urlParams.get(key));
            }
        }
        return bundle;
    }
}
