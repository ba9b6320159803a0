/*
 * Base of all the tests. Before each test it clears the static fields of the app classes, starts
 * SiteServer on the stubs/site folder, and writes that server's root URL to the settings
 * preference that the app reads at launch. Waits run the main looper and then sleep in real time,
 * so that OkHttp and AsyncTask threads can progress while the UI thread's messages run in the
 * test. After each test it waits until no request, task or looper message is left, then shuts down
 * Picasso's singleton and stops the server. tap, page and pageData reach the ModuleFragment's
 * WebView through Robolectric's shadows.
 */
package welbemex.kurogo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import app.R;
import app.config.AppConfig;
import app.config.LocationManager2;
import app.core.result.WebViewResultHandler;
import app.data.login.LoginState;
import app.navigation.NavigationHandler;
import app.navigation.PageNavigator;
import app.request.ApiRequest;
import app.request.AuthConfig;
import app.request.CookieStore;
import app.request.HelloRequest;
import app.request.HelloTask;
import app.request.ImageLoaderFactory;
import app.request.LocateSiteRequest;
import app.request.LocateSiteTask;
import app.request.NavigationRequest;
import app.request.Network;
import app.util.LocationUtils;
import app.webpage.ModuleFragment;
import stubs.server.SiteServer;
import welbemex.kurogo.activity.ModuleActivity;

/**
 * Base of the app's tests: the site server stand-in on stubs/site with the app's server setting
 * pointed at it, the app's static state cleared as a new process would have it, and waits that
 * idle the main looper until the app shows what a test expects.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {

    /**
     * Replaced by useSite; the tests read its request log, outbound links and registrations.
     */
    public SiteServer server;
    public ModuleActivity activity;
    public ActivityController<ModuleActivity> controller;

    @Before
    public void startSite() throws Exception {
        clearStatics(AppConfig.class, LocationManager2.class, NavigationHandler.class, PageNavigator.class,
                ApiRequest.class, AuthConfig.class, CookieStore.class, HelloRequest.class, HelloTask.class,
                LocateSiteRequest.class, LocateSiteTask.class, NavigationRequest.class,
                Network.class, LocationUtils.class, LoginState.class, WebViewResultHandler.class);
        useSite(new File("stubs/site"));
    }

    /** Serves another site folder and points the app's server setting at it. */
    public void useSite(File site) throws Exception {
        // A second call stops the previous server before the next one is started.
        if (server != null) {
            server.stop();
        }
        server = SiteServer.start(site);
        // The write is committed synchronously, so a launch that follows sees the new URL.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("server_url", server.rootUrl()).commit();
    }

    /**
     * Work the app still has on the way when a test ends would answer into the next test's main
     * looper, so the test first lets its requests and tasks end, with the server still up, then
     * ends the image loader with the images it holds back, as a process's end would.
     */
    @After
    public void stopSite() throws Exception {
        // quiet for three looks in a row: a task taken off the pool's queue is briefly in neither count
        int[] quietChecks = {0};
        // The counter drops back to 0 on any busy look and passes only above 2. Busy, quiet,
        // quiet, quiet gives 0, 1, 2, 3, so the wait ends on the third quiet look, each look 20 ms
        // apart.
        waitFor("the app's requests to end", () -> (quietChecks[0] = inFlight() ? 0 : quietChecks[0] + 1) > 2);
        // Nulling the singleton field makes the next test build a new Picasso; the old instance is
        // then shut down here.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        Picasso imageLoader = (Picasso) singleton.get(null);
        singleton.set(null, null);
        if (imageLoader != null) {
            imageLoader.shutdown();
        }
        // Runs what the shutdown posted to the main looper before the server goes away.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** Whether a request, a background task or a main-looper message of the app is still pending. */
    static boolean inFlight() {
        // Reading the queue and the active count assumes that AsyncTask's shared pool is a
        // ThreadPoolExecutor.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // queued first: a call that leaves the queue is already running when running is read
        return calls(Network.client) + calls(ImageLoaderFactory.client) > 0
                || tasks.getQueue().size() + tasks.getActiveCount() > 0
                || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    static int calls(OkHttpClient client) {
        // A client not yet built counts as zero calls.
        return client == null ? 0 : client.dispatcher().queuedCallsCount() + client.dispatcher().runningCallsCount();
    }

    /** Static state survives from test to test in Robolectric's class loader; a new process has none. */
    static void clearStatics(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m)) {
                    continue;
                }
                f.setAccessible(true);
                if (f.get(null) instanceof Collection) {
                    ((Collection<?>) f.get(null)).clear();
                } else if (f.getType() == boolean.class) {
                    f.setBoolean(null, false);
                } else if (!f.getType().isPrimitive()) {
                    f.set(null, null);
                }
            }
        }
    }

    public String url(String path) {
        // Plain concatenation, so path is relative to the root, as in "news/index.html".
        return server.rootUrl() + path;
    }

    public ModuleActivity launch(Intent intent) {
        // setup runs the activity through create, start and resume before returning.
        controller = Robolectric.buildActivity(ModuleActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Launches as the launcher does and waits for the home page. */
    public ModuleActivity launchHome() {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        waitForPage(url("home/index.html"));
        return activity;
    }

    /**
     * Checks the condition before each step, then idles the main looper and sleeps 20 ms so that
     * background threads advance. It fails with the label after 20 seconds.
     */
    public void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app and the server finish what is in flight. */
    public void settle() {
        long end = System.currentTimeMillis() + 500;
        // Idles for 500 ms of wall time; the condition becomes true long before the 20-second
        // limit.
        waitFor("nothing", () -> System.currentTimeMillis() > end);
    }

    /** Draws the screen frame by frame for half a second, so that animations (the drawer's) run. */
    public void drawFrames() {
        // The bitmap is only a drawing target; 30 steps of 20 ms advance the looper clock by 600
        // ms, drawing the decor view after each step.
        Bitmap frame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(new Canvas(frame));
        }
    }

    /** The page fragment in content_frame, or null. */
    public ModuleFragment page() {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Null until the fragment has its view and its WebView, so callers can wait on it.
        return (f instanceof ModuleFragment && f.getView() != null && ((ModuleFragment) f).webView != null)
                ? (ModuleFragment) f : null;
    }

    /** What the app last handed the page's WebView, or null. */
    public ShadowWebView.LoadDataWithBaseURL pageData() {
        ModuleFragment page = page();
        return page == null ? null : shadowOf(page.webView).getLastLoadDataWithBaseURL();
    }

    public void waitForPage(String url) {
        // baseUrl must match exactly, query string included.
        waitFor("page " + url, () -> pageData() != null && url.equals(pageData().baseUrl));
    }

    /** Plays the page's part: a tapped link or a bridge request, as the WebView hands it to its client. */
    public boolean tap(String url) {
        WebView webView = page().webView;
        // Returns whether the app's client took over the URL instead of letting the WebView load
        // it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    public String lastScript() {
        return shadowOf(page().webView).getLastEvaluatedJavascript();
    }
}
