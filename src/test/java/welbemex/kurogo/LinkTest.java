package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import app.R;
import app.config.AppConfig;
import app.webpage.BaseWebFragment;
import app.webpage.BrowserFragment;
import app.webpage.InternalPageFragment;
import app.webpage.SplashFragment;
import welbemex.kurogo.plugin.EchoPlugin;

/** Job 5: links tapped in a page. */
public class LinkTest extends SiteTest {

    /** The site's page under another host name, so an external link. */
    String external(String path) {
        // Only the host changes; the port and path still point at the stub server, so the same
        // page content is served from an outside address.
        return "http://localhost:" + Uri.parse(server.rootUrl()).getPort() + "/" + path;
    }

    Intent started(String link) {
        // A true tap result shows the link was handled; settle then lets the handler start the
        // other app before the queue is read.
        assertTrue(tap(link));
        settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the link on a page (after back from the last one) and waits for the fragment it opens. */
    BaseWebFragment opened(String link, Class<?> type) {
        // Waiting for a page first matters after onBackPressed, while the earlier page may still
        // be coming back.
        waitFor("a page", () -> page() != null);
        tap(link);
        waitFor(link, () -> type.isInstance(activity.getCurrentFragment()));
        return activity.getCurrentFragment();
    }

    @Test
    public void contactBrowserAndIntentLinksStartOtherApps() {
        launchHome();
        for (String link : new String[] {"tel:+15555550100", "mailto:news@example.org", "sms:+15555550100"}) {
            Intent intent = started(link);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link, intent.getDataString());
        }
        assertEquals(external("about/index.html"),
                started(external("about/index.html?_kgourl_nativebrowser=external_app")).getDataString());
        Intent app = started("intent://scan/#Intent;scheme=zxing;package=com.example.scan;end");
        // The intent: URI is turned into an intent whose data uses the given scheme, with the
        // named package and the BROWSABLE category added.
        assertEquals("zxing://scan/", app.getDataString());
        assertEquals("com.example.scan", app.getPackage());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void externalPagesOpenInTheAppAsTheLinkSays() {
        launchHome();
        BaseWebFragment page = opened(external("about/index.html"), BrowserFragment.class);
        // A plain external link's page is fetched and shown through loadDataWithBaseURL, so its
        // HTML can be checked.
        waitFor("about", () -> shadowOf(page.webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("<title>About</title>"));
        activity.onBackPressed();
        opened(external("news/index.html?_kgourl_nativebrowser=internal_page"), InternalPageFragment.class);
        activity.onBackPressed();
        BaseWebFragment embedded = opened(external("news/index.html?_kgourl_nativebrowser=external_embedded"), BrowserFragment.class);
        // The embedded mode instead loads the URL itself, with the routing parameter removed.
        assertEquals(external("news/index.html"), shadowOf(embedded.webView).getLastLoadedUrl());
    }

    @Test
    public void downloadAndWebcalLinksGoToTheDownloadManager() {
        launchHome();
        tap(url("files/report.zip"));
        tap("webcal://" + Uri.parse(server.rootUrl()).getAuthority() + "/files/events.ics");
        settle();
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(2, shadowOf(downloads).getRequestCount());
        assertEquals(url("files/report.zip"), shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        // The webcal link is queued over https, not http.
        assertEquals(url("files/events.ics").replace("http:", "https:"),
                shadowOf(shadowOf(downloads).getRequest(1)).getUri().toString());
    }

    @Test
    public void resetServerClearsTheSettingsAndStartsAgainFromTheServer() {
        launchHome();
        AppConfig.putString("stored", "value");
        tap("kgonative://resetserver");
        // The splash shows first, and the home page loads again after it.
        waitFor("splash", () -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SplashFragment);
        waitForPage(url("home/index.html"));
        assertNull(AppConfig.getString("stored", null));
        // Two hellos: one at launch and one after the reset; the stored key is gone as well.
        assertEquals(2, server.requests.stream().filter(r -> r.startsWith("GET /kurogo/hello.json")).count());
    }

    @Test
    public void aPluginLinkStartsThePluginActivity() {
        launchHome();
        assertTrue(tap("kgo://native_plugin/echo"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EchoPlugin.class.getName(), started.intent.getComponent().getClassName());
        // The plugin name travels in this extra, so the plugin activity knows which plugin it
        // runs.
        assertEquals("echo", started.intent.getStringExtra("kurogo.plugin.name"));
    }
}
