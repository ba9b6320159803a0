/*
 * Checks how the page's WebView client handles HTTP auth challenges, requests flagged as external,
 * and form posts. The tests call the client directly with hand-made requests and auth handlers,
 * taking it from the Robolectric shadow of the page's WebView. Each test calls launchHome() before
 * it touches page() or client(). The AuthDatabase shadow is active only where @Config names it,
 * and it records the credentials handed to the WebView's auth database so a test can read them
 * back.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.config.AppConfig;
import app.webpage.BrowserFragment;
import app.webview.WebViewBridge;

/** Job 13: HTTP auth in the WebView, requests marked external fetched natively, form POST tracking. */
public class WebViewTest extends SiteTest {

    /**
     * Records what the client does with a challenge: proceed keeps the pair as "user:password", so
     * one assertEquals checks both, and cancel sets a flag.
     */
    static class Auth extends HttpAuthHandler {
        String given;
        boolean cancelled;

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void proceed(String user, String password) {
            given = user + ":" + password;
        }
    }

    /** A request of the page's WebView, as it hands it to its client. */
    static WebResourceRequest request(String url, String method) {
        // Fills only what a request can report: a main-frame, non-redirect request with no
        // headers, using the method given, so the form test can send a POST.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * The client the page installed on its WebView, read back through Robolectric's shadow.
     */
    WebViewClient client() {
        return shadowOf(page().webView).getWebViewClient();
    }

    @Test
    public void anAuthChallengeIsAnsweredWithTheStoredCredentialsOrShowsAnError() {
        launchHome();
        Auth stored = new Auth();
        // The keys carry the realm "Staff", the same realm the challenge below names; the host
        // passed to the client is not part of these keys.
        AppConfig.putString("httpauth.Staff.username", "ann");
        AppConfig.putString("httpauth.Staff.password", "secret");
        client().onReceivedHttpAuthRequest(page().webView, stored, "127.0.0.1", "Staff");
        assertEquals("ann:secret", stored.given);

        Auth unknown = new Auth();
        // Nothing is stored for realm "Other", so the handler must be cancelled rather than
        // answered, and a toast with the generic error text must show.
        client().onReceivedHttpAuthRequest(page().webView, unknown, "127.0.0.1", "Other");
        assertNull(unknown.given);
        assertTrue(unknown.cancelled);
        assertEquals(activity.getString(R.string.generic_error_description), ShadowToast.getTextOfLatestToast());
    }

    /** The WebView's HTTP auth database, which Robolectric keeps nothing in: kept in memory. */
    @Implements(WebViewDatabase.class)
    public static class AuthDatabase {
        static final Map<String, String> SAVED = new HashMap<>();

        @Implementation
        protected static WebViewDatabase getInstance(Context context) {
            // A new anonymous database on each call, all writing to SAVED; the lookup always
            // answers null, so only the setter leaves a trace.
            return new WebViewDatabase() {
                public boolean hasUsernamePassword() { return false; }
                public void clearUsernamePassword() {}
                public boolean hasHttpAuthUsernamePassword() { return !SAVED.isEmpty(); }
                public void clearHttpAuthUsernamePassword() { SAVED.clear(); }
                public void setHttpAuthUsernamePassword(String host, String realm, String user, String password) {
                    SAVED.put(host + "/" + realm, user + ":" + password);
                }
                public String[] getHttpAuthUsernamePassword(String host, String realm) { return null; }
                public boolean hasFormData() { return false; }
                public void clearFormData() {}
            };
        }
    }

    @Test
    @Config(shadows = AuthDatabase.class)
    public void aPageBehindBasicAuthShowsWithTheKeptCredentialsWhichReachTheWebView() {
        launchHome();
        // With no credentials stored, the tap on the guarded page must leave the home page
        // current, its fragment tag still the home URL.
        tap(url("staff/index.html"));
        settle();
        assertEquals(url("home/index.html"), activity.getCurrentFragment().getTag());

        AppConfig.putString("httpauth.Staff.username", "staff");
        AppConfig.putString("httpauth.Staff.password", "open sesame");
        tap(url("staff/index.html"));
        // The page loads asynchronously, so the test polls until the staff page's BrowserFragment
        // is current.
        waitFor("staff page", () -> activity.getCurrentFragment() instanceof BrowserFragment
                && url("staff/index.html").equals(activity.getCurrentFragment().getTag()));
        assertEquals("staff:open sesame", AuthDatabase.SAVED.get("127.0.0.1/Staff"));
    }

    @Test
    public void aRequestMarkedExternalIsFetchedNatively() throws Exception {
        launchHome();
        // The _kgourl_type=external query flag marks the request; the client must answer with a
        // response it fetched itself, not null.
        WebResourceResponse response = client().shouldInterceptRequest(page().webView,
                request(url("news/index.html?_kgourl_type=external"), "GET"));
        assertEquals(200, response.getStatusCode());
        assertTrue(new String(response.getData().readAllBytes(), "UTF-8").contains("<title>News</title>"));
        // The server logs the request URI with its query, so this exact entry shows the fetch went
        // out without the query.
        assertTrue(server.requests.contains("GET /news/index.html"));
    }

    @Test
    public void aFormPostIsTrackedUntilItsPageHasLoaded() {
        launchHome();
        WebView view = page().webView;
        WebViewBridge bridge = (WebViewBridge) shadowOf(view).getJavascriptInterface(WebViewBridge.NAME);
        String action = url("about/index.html");
        // The params JSON names the navigation parent; afterwards the POST to the action must pass
        // through to the WebView (null from shouldInterceptRequest) while the page keeps "site".
        bridge.handleFormRequest("POST", "{\"_kgourl_navigationparent\":\"site\"}", "", action);
        assertNull(client().shouldInterceptRequest(view, request(action, "POST")));
        assertEquals("site", page().navigationParent);
        // The action becomes pageUrl and lastAccessedUrl once onPageFinished reports it.
        client().onPageFinished(view, action);
        assertEquals(action, page().pageUrl);
        assertEquals(action, page().lastAccessedUrl);
    }
}
