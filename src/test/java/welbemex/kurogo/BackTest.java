package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;

/** Job 4: back: the drawer, the back stack, the parent pop modes and home. */
public class BackTest extends SiteTest {

    /** Opens a page by a link and plays the WebView's part once it has loaded. */
    void go(String path) {
        tap(url(path));
        waitForPage(url(path));
        WebView w = page().webView;
        shadowOf(w).getWebViewClient().onPageFinished(w, url(path));
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + url(path) + "\"");
    }

    void dump(String what) {
        settle();
        android.content.Intent next = shadowOf(activity).peekNextStartedActivity();
        System.out.println("### " + what + ": tag=" + (page() == null ? null : page().getTag())
                + " loaded=" + (page() == null ? null : shadowOf(page().webView).getLastLoadedUrl())
                + " data=" + (pageData() == null ? null : pageData().baseUrl)
                + " entries=" + activity.getSupportFragmentManager().getBackStackEntryCount()
                + " finishing=" + activity.isFinishing());
        for (int i = 0; i < activity.getSupportFragmentManager().getBackStackEntryCount(); i++) {
            System.out.println("    " + activity.getSupportFragmentManager().getBackStackEntryAt(i).getName());
        }
    }

    @Test
    public void explore() {
        launchHome();
        dump("home");
        go("news/index.html");
        dump("news");
        activity.drawerLayout.openDrawer(activity.drawerView);
        settle();
        System.out.println("open " + activity.drawerLayout.isDrawerOpen(activity.drawerView));
        activity.onBackPressed();
        System.out.println("open " + activity.drawerLayout.isDrawerOpen(activity.drawerView));
        dump("after drawer back");
        activity.onBackPressed();
        dump("after back");
        activity.onBackPressed();
        dump("after back on home");
    }

    void mode(String mode) {
        launchHome();
        go("news/index.html");
        go("about/index.html?_kgourl_navigationparent=" + Uri.encode(mode));
        dump(mode + " before");
        activity.onBackPressed();
        dump(mode + " after");
    }

    @Test public void none() { mode("none"); }
    @Test public void site() { mode("site"); }
    @Test public void module() { mode("module"); }
    @Test public void current() { mode("current"); }
    @Test public void parent() { launchHome(); mode(url("home/index.html")); }
    @Test public void plain() { mode(""); }
}
