/*
 * Tests page loading from the WebView side. tap passes a URL to the page's WebViewClient, the app
 * fetches it from the site server, and the result is committed as a fragment whose back stack
 * entry is named by the URL. A link marked with navigationparent=current replaces the top entry
 * instead of adding one. A PDF goes to a chooser, and an empty body shows an error toast. In all
 * of these the current page stays in place. PageCallback.handleResponse is also called directly
 * with a built 201 response to check that it only hides the loader.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.navigation.PageCallback;
import app.url.AppUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Job 3: page loading, from a tapped link through OkHttp and PageCallback to the committed fragment. */
public class PageTest extends SiteTest {

    @Test
    public void aLinkCommitsThePageAndACurrentParentReplacesIt() {
        launchHome();
        FragmentManager fm = activity.getSupportFragmentManager();
        // The launch may already have added entries, so the counts are taken relative to this
        // value.
        int entries = fm.getBackStackEntryCount();
        assertTrue(tap(url("news/index.html")));
        waitForPage(url("news/index.html"));
        assertTrue(pageData().data.contains("<title>News</title>"));
        assertEquals(entries + 1, fm.getBackStackEntryCount());
        // The new entry sits at index entries and is named by the page URL.
        assertEquals(url("news/index.html"), fm.getBackStackEntryAt(entries).getName());

        String about = url("about/index.html?_kgourl_navigationparent=current");
        tap(about);
        // The back stack keeps the same count, so the about page has replaced news rather than
        // being stacked on it, while originalUrl still holds the news URL.
        waitForPage(about);
        assertEquals(entries + 1, fm.getBackStackEntryCount());
        assertEquals(about, page().getTag());
        assertEquals(url("news/index.html"), page().originalUrl);
    }

    @Test
    public void aPdfOpensInAViewer() {
        launchHome();
        tap(url("files/guide.pdf"));
        // The viewer starts asynchronously, so the test waits until an activity start is recorded.
        waitFor("viewer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real VIEW intent, which carries the PDF URL and its MIME type.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url("files/guide.pdf"), view.getDataString());
        assertEquals("application/pdf", view.getType());
        assertEquals(url("home/index.html"), pageData().baseUrl);
    }

    @Test
    public void anEmptyBodyShowsTheErrorToastAndARedirectOnlyHidesTheLoader() {
        launchHome();
        tap(url("files/empty.html"));
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast only has to begin with the generic description, since more text may follow it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.generic_error_description)));
        assertEquals(url("home/index.html"), pageData().baseUrl);

        // The bottom loader is shown first, so that the response has a loader to hide.
        activity.showBottomLoader();
        settle();
        assertTrue(activity.isLoadingNow());
        Response created = new Response.Builder().request(new Request.Builder().url(url("news/index.html")).build())
                .protocol(Protocol.HTTP_1_1).code(201).message("Created")
                .body(ResponseBody.create(null, "<html>News</html>")).build();
        // A 201 response with a body is handed to the callback directly, without a request, for
        // the news URL.
        PageCallback.handleResponse(activity, created, AppUrl.parseOrNull(url("news/index.html")));
        settle();
        assertFalse(activity.isLoadingNow());
        // The loader is gone, but the WebView still holds home, so the 201 body was not loaded.
        assertEquals(url("home/index.html"), pageData().baseUrl);
    }
}
