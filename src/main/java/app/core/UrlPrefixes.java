package app.core;

/**
 * URL prefixes with a meaning for the app.
 */
public class UrlPrefixes {
    // app login links
    public static final String APP_PREFIX = "kgo://login";
    // relative links to the site's login page, shown in a LoginFragment
    public static final String loginPrefix = "/login/";
}
