/*
 * Builds a Picasso image loader whose downloads run through their own OkHttp client, which shares
 * the app's HTTP cache and cookie store. createImageLoader must run before any image is fetched,
 * because it assigns the static client that HeaderInterceptor.load uses. Each load copies the
 * request, adds the app's headers to it through addHeaders, and executes it synchronously.
 */
package app.request;

import android.content.Context;

import app.config.AppConfig;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import welbemex.kurogo.application.KurogoApplication;

public class ImageLoaderFactory {
    /**
     * Static, so each createImageLoader call replaces the client used by every HeaderInterceptor,
     * including those belonging to loaders built earlier.
     */
    public static OkHttpClient client;

    public class HeaderInterceptor implements Downloader {
        @Override
        public Response load(Request request) throws IOException {
            // newBuilder works on a copy, so Picasso's request is not changed. The blocking
            // execute() returns the raw Response to Picasso.
            return client.newCall(addHeaders(request.newBuilder()).build()).execute();
        }

        @Override
        public void shutdown() {
        }
    }

    public Picasso createImageLoader() {
        Picasso.Builder builder = new Picasso.Builder(KurogoApplication.instance);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        Context context = KurogoApplication.instance;
        // Reuse the shared HTTP cache unless it was never created or has been closed
        if (Network.cache == null || Network.cache.isClosed()) {
            // 16777216 bytes is 16 MiB. The cache is stored in Network.cache so other clients
            // reuse this same cache directory.
            Network.cache = new Cache(context.getExternalCacheDir(), 16777216L);
        }
        clientBuilder.cache(Network.cache);
        clientBuilder.cookieJar(CookieStore.getInstance(KurogoApplication.instance));
        // Connect gets the longest timeout at 45 seconds, with 15 seconds for writes and 30
        // seconds for reads.
        clientBuilder.connectTimeout(45L, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(15L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(30L, TimeUnit.SECONDS);
        clientBuilder.followRedirects(true);
        client = clientBuilder.build();

        return builder
                .downloader(new HeaderInterceptor())
                .build();
    }

    /**
     * header() replaces any earlier value with the same name, so each header name ends up with a
     * single value however often it is set.
     */
    public final Request.Builder addHeaders(Request.Builder request) {
        if (AppConfig.getRootUrl() != null) {
            request.header("X-Kurogo-BaseURL", AppConfig.getRootUrl());
        }

        if (AppConfig.deviceId != null) {
            request.header("X-Kurogo-Device", AppConfig.deviceId);
        }

        if (AppConfig.getRootUrl() != null) {
            request.header("X-Kurogo-BaseURL", AppConfig.getRootUrl());

            if (AppConfig.deviceId != null) {
                request.header("X-Kurogo-Device", AppConfig.deviceId);
            }
        }

        // These three headers are set on every request, even when the root URL and device id are
        // absent.
        request.header("User-Agent", AppConfig.getUserAgent());

        request.header("X-Kurogo-Navigation-Version", "3");

        request.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

        return request;
    }

}
