/*
 * Owns one OkHttpClient and its disk cache as static state, built on first use. Every request
 * helper goes through requestBuilder, which checks the URL, adds the common headers and picks
 * cache-only mode when offline, and then through getClient. The client answers Basic challenges
 * with AuthConfig credentials. Its loginRedirect interceptor turns a redirect to a login page into
 * a login screen plus an AuthException. reset drops the client and empties the cache, so the next
 * getClient builds a new client; resetSession only clears cookies.
 */
package app.request;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Callback;
import okhttp3.Challenge;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import app.AppIds;
import app.config.AppConfig;
import app.core.util.LoginBundles;
import app.navigation.LoginRunnable;
import app.navigation.NavigationHandler;
import app.url.AppUrl;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

/**
 * The app's HTTP client: one OkHttpClient with the shared cache and cookie store; every request
 * carries the Kurogo headers (see ImageLoaderFactory.addHeaders).
 */
public class Network {
    public static final String TAG = "Network";

    /**
     * 16 MiB HTTP cache, shared with the image loader.
     */
    public static Cache cache;
    /**
     * Built on the first getClient call and set back to null by reset.
     */
    public static OkHttpClient client;

    public static OkHttpClient getClient() {
        if (client == null) {
            // A closed cache cannot be used again, so a new one is opened on the same "http"
            // directory under the app's cache dir.
            if (cache == null || cache.isClosed()) {
                cache = new Cache(new File(KurogoApplication.instance.getCacheDir(), "http"), 16777216L);
            }
            // Timeouts are 45 s to connect, 15 s per write and 30 s per read. Redirects are
            // followed inside OkHttp, so loginRedirect sees the final response, with the redirect
            // kept in priorResponse.
            client = new OkHttpClient.Builder()
                    .cache(cache)
                    .cookieJar(CookieStore.getInstance(KurogoApplication.instance))
                    .connectTimeout(45L, TimeUnit.SECONDS)
                    .writeTimeout(15L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .authenticator(Network::authenticate)
                    .addInterceptor(Network::loginRedirect)
                    .build();
        }
        return client;
    }

    /**
     * Answers an HTTP Basic challenge with the credentials kept for its realm; without
     * them, or when they were refused, the 401 stays.
     */
    public static Request authenticate(Route route, Response response) {
        // Challenges are tried in the order the server sent them, and only Basic challenges look
        // up credentials.
        for (Challenge challenge : response.challenges()) {
            Pair<String, String> credentials = "Basic".equalsIgnoreCase(challenge.scheme())
                    ? AuthConfig.getCredentials(response.request().url().host(), challenge.realm()) : null;
            // If the failed request already carried Authorization, the stored credentials were
            // refused; returning null then keeps OkHttp from sending the same ones again and
            // again.
            if (credentials != null && response.request().header("Authorization") == null) {
                return response.request().newBuilder()
                        .header("Authorization", Credentials.basic(credentials.first, credentials.second)).build();
            }
        }
        return null;
    }

    /**
     * A request that the server redirects to a login page waits as the pending login URL while
     * LoginRunnable shows the login; the call fails with AuthException.
     */
    public static Response loginRedirect(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // No prior response means there was no redirect or auth retry, so the answer passes
        // through unchanged.
        if (response.priorResponse() == null) {
            return response;
        }
        // The final URL after redirects is checked. An unparsable URL, a page that is not a login
        // page, or a current activity that is not a ModuleActivity all return the response
        // untouched.
        AppUrl login = AppUrl.parseOrNull(response.request().url().toString());
        AppCompatActivity activity = KurogoApplication.instance.getCurrentActivity();
        if (login == null || !LoginBundles.isLoginPage(login) || !(activity instanceof ModuleActivity)) {
            return response;
        }
        // Closed before throwing, because the caller never receives this response.
        response.close();
        // The URL first asked for, not the login page, is kept as the pending login URL and also
        // stored as a tag on the toolbar.
        AppConfig.pendingLoginUrl = chain.request().url().toString();
        ((ModuleActivity) activity).getToolbar().setTag(AppIds.loginLoader, AppConfig.pendingLoginUrl);
        NavigationHandler.isLoginInProgress = true;
        // Interceptors run on OkHttp's threads or on the caller's thread, so the login screen is
        // posted to the UI thread.
        activity.runOnUiThread(new LoginRunnable(activity, login));
        throw new ApiException.AuthException("login required: " + login.getDisplayUrl());
    }

    /**
     * @return a GET builder for the URL with the Kurogo headers, from the cache only while offline
     * and the cache holds it, or null when the URL is not http(s).
     */
    public static Request.Builder requestBuilder(String url) {
        if (url == null || HttpUrl.parse(url) == null) {
            Log.w(TAG, "not an http URL: " + url);
            return null;
        }
        // Offline, a URL the cache does not hold is not forced to the cache; it goes out as a
        // normal request and fails on the network.
        Request.Builder builder = new ImageLoaderFactory().addHeaders(new Request.Builder().url(url));
        // offline, pages visited before are answered from the cache
        return KurogoApplication.instance.isOnline() || !isCached(url) ? builder : builder.cacheControl(CacheControl.FORCE_CACHE);
    }

    /**
     * Sends the request on OkHttp's threads.
     */
    public static void enqueue(String url, Callback callback) {
        Request.Builder builder = requestBuilder(url);
        if (builder != null) {
            // For a URL that requestBuilder rejects, no call is made and the callback is never
            // invoked.
            getClient().newCall(builder.build()).enqueue(callback);
        }
    }

    /**
     * Sends the request on this thread. Returns null when it could not be sent.
     */
    public static Response send(Context context, String url) {
        try {
            // Any IOException, including an AuthException from loginRedirect, is logged and turned
            // into null.
            return makeRequest(context, url, null);
        } catch (IOException e) {
            Log.e(TAG, "request failed: " + url + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Sends the request on this thread with the given extra headers. Returns null for a URL that is
     * not http(s).
     */
    public static Response makeRequest(Context context, String url, Map<String, String> headers) throws IOException {
        Request.Builder builder = requestBuilder(url);
        if (builder == null) {
            return null;
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header() replaces an existing header of the same name, so the caller's headers
                // override the common ones.
                builder.header(header.getKey(), header.getValue());
            }
        }
        // execute blocks until the answer arrives, so this must not run on the main thread.
        return getClient().newCall(builder.build()).execute();
    }

    /**
     * @return whether the HTTP cache holds a response for the URL.
     */
    public static boolean isCached(String url) {
        // Called only for its side effect: getClient creates cache if it does not exist yet.
        getClient();
        try {
            Iterator<String> urls = cache.urls();
            while (urls.hasNext()) {
                if (urls.next().equals(url)) {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "cache not readable: " + e.getMessage());
        }
        return false;
    }

    /**
     * Internal URLs (file:, data:, about:, javascript:) load without a network.
     */
    public static boolean isInternalUrl(String url) {
        // Anything that does not start with "http:" or "https:" counts as internal, so
        // "about:blank" does; null does not.
        return url != null && !url.startsWith("http:") && !url.startsWith("https:");
    }

    /**
     * Drops the client and the cached responses.
     */
    public static void reset() {
        // The old client is not closed. The next getClient builds a new client and reuses cache
        // while it is still open.
        client = null;
        try {
            if (cache != null) {
                // evictAll deletes every entry but leaves the cache open, so it can be used again.
                cache.evictAll();
            }
        } catch (IOException e) {
            Log.w(TAG, "cache not cleared: " + e.getMessage());
        }
    }

    /**
     * Ends the session with the server.
     */
    public static void resetSession(Context context) {
        // Only the cookies go; the client and the HTTP cache stay.
        CookieStore.getInstance(context).clear();
    }
}
