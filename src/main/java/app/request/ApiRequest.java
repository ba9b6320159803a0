/*
 * Base class for JSON API calls: a subclass supplies a module id and path, execute() builds the
 * request URL and queues it on the shared OkHttp client, and the object itself receives the OkHttp
 * callbacks. A static set of in-flight URLs keeps the same URL from being queued twice, and each
 * callback removes the URL again. A successful body goes to a ResponseParser, which hands the
 * parsed JSON to an explicitly set listener or to this request's own parseResponse. On success,
 * site settings gathered by the parser are copied into AppConfig.
 */
package app.request;

import android.content.Context;
import android.util.Log;

import app.error.AppError;
import app.config.AppConfig;
import app.util.PathUtils;
import app.util.UrlUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import welbemex.kurogo.application.KurogoApplication;

public abstract class ApiRequest implements Callback,
        ResponseParser.Listener {
    /**
     * Shared by all instances and threads. Entries are full URLs including the query string, so
     * two requests that differ only in parameters do not block each other.
     */
    public static volatile Set<String> pendingUrls = Collections.synchronizedSet(new HashSet<String>());
    public final String baseUrl = AppConfig.getRootUrl();
    public final String path;
    /**
     * Held weakly so a pending request does not keep a screen alive; it is used only to show the
     * error display after a failure.
     */
    public volatile WeakReference<Context> contextRef;
    /**
     * Each query key maps to a list of values, which UrlUtils.toQueryString turns into the query
     * string.
     */
    public volatile HashMap<String, List<String>> params;
    public volatile ResponseParser.Listener listener;
    public volatile ResponseParser parser;

    /**
     * For module "kurogo" and path "sites", the stored path becomes "kurogo/sites.json".
     */
    public ApiRequest(String moduleId, String path) {
        this.path = moduleId + "/" + path + ".json";
        this.params = new HashMap<>();
    }

    public void execute() {
        // Set.add returns false when the URL is already present, and that is the duplicate check.
        // buildUrl must return the same string on every call so the callbacks can remove the exact
        // entry.
        if (pendingUrls.add(buildUrl())) {
            String url = buildUrl();
            OkHttpClient client = Network.getClient();
            Request.Builder builder = Network.requestBuilder(url);
            if (builder != null) {
                client.newCall(builder.build()).enqueue(this);
            } else {
                // Releasing the URL when no builder is available lets a later call try again
                // instead of being skipped forever.
                pendingUrls.remove(url);
            }
        }
        else {
            new StringBuilder("Skipping request to: ").append(buildUrl())
                    .append(" because request is already in progress").toString();

        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Removed first so a failed call never leaves its URL marked as pending.
        pendingUrls.remove(buildUrl());

        Log.e("ApiRequest",
                "error calling the server: " + call.request().url());
        // When the app is in the background there is no screen on which to show the error.
        if (!KurogoApplication.isInForeground()) {
            Log.w("ApiRequest",
                    "user left app, no way to return");
            return;
        }
        if (contextRef != null) {
            AppError.show(contextRef.get());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The URL is released before the early return below, so later requests to it are not
        // skipped.
        pendingUrls.remove(buildUrl());

        if (ApiException.handleError(response)) {
            return;
        }

        // Created lazily, so a parser assigned before execute() is used as it is.
        if (parser == null) {
            parser = new ResponseParser();
        }

        boolean parsed;

        if (response.isSuccessful() && response.body() != null) {
            String body = response.body().string();

            // A listener set by the caller takes precedence over this object's own parseResponse.
            if (listener != null) {
                parsed = parser.parse(body, listener);
            } else {
                parsed = parser.parse(body, this);
            }

            // Settings are copied only when parsing succeeded and the response involved the
            // network. OkHttp's networkResponse() is null for a response served entirely from the
            // cache.
            if (parsed && (AppConfig.getRootUrl() != null) && (response.networkResponse() != null)) {
                AppConfig.setModules(parser.modules);
                AppConfig.setThemeName(parser.themeName);
                AppConfig.setSiteId(parser.siteId);
                AppConfig.setSecurityKey(parser.securityKey);
                AppConfig.setLocations(parser.locations);
                AppConfig.setHomeModule(parser.homeModule);
            }
        } else {
            Log.e("ApiRequest", "error parsing request " + call.request().url());
        }

        response.close();
    }

    public String buildUrl() {
        String url = this.baseUrl != null ? PathUtils.join(this.baseUrl, "/") :
                "kgo://api";
        List<String> keys = new ArrayList<>();

        if (this.baseUrl != null) {
            keys.add("api");
            if (this.params == null) {
                this.params = new HashMap<>();
            }
            // Each call with a root URL puts _kgourl_type=api into params, so the query string
            // always carries it. With path "kurogo/sites.json" and no other parameters, the result
            // is the joined base, then "/kurogo/sites.json", then "?" and the encoded
            // _kgourl_type=api.
            this.params.put("_kgourl_type", keys);
        }

        url = url + "/" + this.path;
        if ((this.params != null) && (this.params.size() > 0)) {
            url = url + "?" + UrlUtils.toQueryString(this.params);
        }
        return url;
    }
}
