/*
 * Checks back navigation on top of SiteTest. go opens a page by tapping its link and then plays
 * the WebView's load callbacks. back presses back and waits until the shown WebView holds the
 * expected URL. The cases cover the drawer closing first, leaving the app from home, the site,
 * module and none values of _kgourl_navigationparent, a parent given as a URL or as current, and a
 * back that fails while offline.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.R;
import welbemex.kurogo.application.KurogoApplication;

/** Job 4: back: the drawer, the back stack, home, and the parent pop modes. */
public class BackTest extends SiteTest {

    /** Opens a page by a link and plays the WebView's part once it has loaded it. */
    void go(String path) {
        tap(url(path));
        waitForPage(url(path));
        loaded(path);
    }

    void loaded(String path) {
        WebView w = page().webView;
        shadowOf(w).getWebViewClient().onPageFinished(w, url(path));
        // evaluateJavascript hands back a JSON value, so the page URL is answered wrapped in
        // quotes, as a string result would be.
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + url(path) + "\"");
    }

    /** Presses back and waits until the page shows path (a popped page's WebView loads it itself). */
    void back(String path) {
        activity.onBackPressed();
        waitFor(path, () -> {
            ShadowWebView w = page() == null ? null : shadowOf(page().webView);
            // A page loaded by URL shows up in getLastLoadedUrl, and one loaded from data shows up
            // in the base URL of the last loadDataWithBaseURL. A match in either ends the wait.
            return w != null && url(path).equals(w.getLastLoadedUrl() != null ? w.getLastLoadedUrl()
                    : w.getLastLoadDataWithBaseURL() != null ? w.getLastLoadDataWithBaseURL().baseUrl : null);
        });
    }

    @Test
    public void backClosesTheDrawerThenGoesBackThenLeavesTheAppOnHome() {
        launchHome();
        go("news/index.html");
        activity.drawerLayout.openDrawer(activity.drawerView, false);
        // With the drawer open, the first back only closes it, and the page stays news/index.html.
        activity.onBackPressed();
        drawFrames();
        assertFalse(activity.drawerLayout.isDrawerOpen(activity.drawerView));
        assertEquals(url("news/index.html"), page().getTag());

        back("home/index.html");
        // Only the home page is left on the back stack, so the next back finishes the activity
        // instead of popping a page.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void parentSiteGoesHomeModuleGoesToTheModulesPageAndNoneLeavesTheApp() {
        launchHome();
        go("news/index.html");
        go("about/index.html?_kgourl_navigationparent=site");
        // With site as the parent, back skips news and lands on home.
        back("home/index.html");
        go("news/index.html");
        go("about/index.html");
        go("news/story.html?_kgourl_navigationparent=module");
        // With module as the parent, back goes to the module's index, news/index.html, not back to
        // about/index.html.
        back("news/index.html");
        go("news/index.html?_kgourl_navigationparent=none");
        // With none as the parent, back leaves the app at once, even with pages still behind it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aParentUrlAndACurrentPageGoBackPastThePagesBetween() {
        launchHome();
        go("news/index.html");
        go("about/index.html");
        // The parent is an absolute URL, encoded so that its own ? and / stay inside the
        // parameter. Back skips about and lands on news, leaving home and news as 2 entries.
        go("home/index.html?_kgourl_navigationparent=" + Uri.encode(url("news/index.html")));
        back("news/index.html");
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        // The popped news page loaded itself, so only its load callbacks are played here.
        loaded("news/index.html");
        go("about/index.html");
        go("home/index.html?x=1");
        // With current as the parent, back again passes home?x=1 and about and lands on
        // news/index.html, with 2 entries.
        go("news/index.html?_kgourl_navigationparent=current");
        back("news/index.html");
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void offlineABackToAnUnvisitedModulePageFailsAsALostConnection() {
        launchHome();
        go("about/index.html");
        go("news/story.html?_kgourl_navigationparent=module");
        int pages = activity.getSupportFragmentManager().getBackStackEntryCount();
        // Going offline and stopping the server makes the required load of news/index.html fail.
        KurogoApplication.instance.setOnline(false);
        server.stop();
        activity.onBackPressed();
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        settle();
        // The failure shows the generic error toast and leaves the back stack as it was, so the
        // story page stays open.
        assertEquals(activity.getString(R.string.generic_error_description), ShadowToast.getTextOfLatestToast());
        assertEquals(pages, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
