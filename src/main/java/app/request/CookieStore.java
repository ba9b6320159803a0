/*
 * Bridges OkHttp's cookie jar onto the WebView's CookieManager: cookies from responses are written
 * into it and requests read them back from it, so native calls and pages share one session. A
 * single static instance is made on first use and given to the client in Network.getClient.
 */
package app.request;

import android.content.Context;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * The cookies of the app's HTTP client, kept in the WebView's CookieManager so that pages and
 * requests share one session.
 */
public class CookieStore implements CookieJar {
    public static CookieStore instance;

    public static CookieStore getInstance(Context context) {
        if (instance == null) {
            instance = new CookieStore();
        }
        return instance;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        CookieManager manager = CookieManager.getInstance();
        for (Cookie cookie : cookies) {
            // Each cookie is stored under the full request URL. cookie.toString() gives the
            // Set-Cookie form with its attributes, so CookieManager applies its domain and path.
            manager.setCookie(url.toString(), cookie.toString());
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<>();
        // CookieManager returns a single "a=1; b=2" string, or null when it holds no cookies for
        // the URL.
        String header = CookieManager.getInstance().getCookie(url.toString());
        if (header != null) {
            for (String part : header.split(";")) {
                // Each pair is parsed again against the request URL, so it comes back as a
                // host-only cookie of that URL. Parts that parse returns null for are skipped.
                Cookie cookie = Cookie.parse(url, part.trim());
                if (cookie != null) {
                    cookies.add(cookie);
                }
            }
        }
        return cookies;
    }

    /**
     * Ends the session: forgets every cookie.
     */
    public void clear() {
        // With a null callback the removal runs without reporting when it ends.
        CookieManager.getInstance().removeAllCookies(null);
    }
}
