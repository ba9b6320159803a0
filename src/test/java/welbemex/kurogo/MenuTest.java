/*
 * Exercises the navigation drawer of ModuleActivity through its ListView, building each row with
 * the adapter's getView and clicking it with performItemClick, as the list's own click listener
 * would receive it. A row reads as the visible text of its TextViews, which is how the menus
 * loaded from the site are checked. Tapping a row must close the drawer, load the page, and report
 * an outbound link with area navmenu. While offline, a cached page opens without a new request and
 * an unvisited one only shows a toast. The site-switch test starts from the campus site through
 * the settings preference. It blocks the sites refresh by marking its URL as pending in
 * ApiRequest.pendingUrls, so a broken site list makes the switch fail.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.config.ActionBarSetup;
import app.config.AppConfig;
import app.navigation.NavigationHandler;
import app.request.ApiRequest;
import app.request.SitesRequest;
import welbemex.kurogo.application.KurogoApplication;

/** Job 2: the drawer menu (rows, icons, taps, home, offline toast, outbound link) and the site switch. */
public class MenuTest extends SiteTest {

    @Test
    public void drawerShowsTheMenusAndItsItemsOpenTheirPages() {
        launchHome();
        ListView list = activity.menuListView;
        // The footer and more than one adapter row only appear once the site's menus have arrived,
        // so the row text is read after they have loaded.
        waitFor("menus", () -> list.getFooterViewsCount() > 0 && list.getAdapter().getCount() > 1);
        // Each entry is a row's visible texts joined and trimmed, so the title News with its
        // subtitle Campus news reads as "News Campus news"; five rows in all.
        assertEquals("[Home, News Campus news, More, About, Account About this app]", rows(list));
        waitFor("icon", () -> server.requests.contains("GET /images/home.png"));

        // The drawer is opened without animation, so the close that the tap causes is the only
        // change drawFrames has to play out.
        activity.drawerLayout.openDrawer(activity.drawerView, false);
        tapRow(list, 1);
        // The drawer closes by animation, and isDrawerOpen only turns false once frames have been
        // drawn.
        drawFrames();
        assertFalse(activity.drawerLayout.isDrawerOpen(activity.drawerView));
        waitForPage(url("news/index.html"));
        waitFor("outbound link", () -> !server.outboundLinks.isEmpty());
        assertEquals(url("news/index.html"), server.outboundLinks.get(0).get("url"));
        assertEquals("navmenu", server.outboundLinks.get(0).get("area"));

        tapRow(list, 0);
        waitForPage(url("home/index.html"));

        // offline, a page visited before opens from the cache and an unvisited one shows the toast
        KurogoApplication.instance.setOnline(false);
        tapRow(list, 1);
        waitForPage(url("news/index.html"));
        // A single GET for the news page, although it was opened twice, shows that the offline
        // visit was served from the cache.
        assertEquals(1, server.requests.stream().filter(r -> r.equals("GET /news/index.html")).count());
        // Row 3 is About, which has not been visited yet, so offline it shows the connection toast
        // instead of loading.
        tapRow(list, 3);
        assertEquals(activity.getString(R.string.error_connection_not_established_detail),
                ShadowToast.getTextOfLatestToast());
        // Waiting first means a request, had one been sent, would have reached the server before
        // its absence is checked.
        settle();
        assertFalse(server.requests.contains("GET /about/index.html"));

        // an item tapped while the splash is shown loads its page
        KurogoApplication.instance.setOnline(true);
        // With the splash shown, a drawer tap must still start the page load.
        NavigationHandler.showSplash(activity);
        tapRow(list, 3);
        waitFor("about page", () -> server.requests.contains("GET /about/index.html"));
        settle();
    }

    @Test
    public void siteSwitchLinkStoresTheNewSiteAndLoadsItAndAFailedOneShowsTheAlert() throws Exception {
        // the app starts on the campus site, a site of its own in a folder of the main one
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("server_url", url("campus/")).commit();
        // The launch reads the campus root URL just written to settings, so the campus site's home
        // page and menu are the ones loaded.
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        waitForPage(url("campus/home/index.html"));
        ListView list = activity.menuListView;
        // The third campus row has no visible text, so it trims to an empty entry.
        waitFor("campus menu", () -> "[Campus home, Main site, ]".equals(rows(list)));
        assertEquals(0xFF2E7D32, ((ColorDrawable) activity.getToolbar().getBackground()).getColor());

        String main = url("?_kgourl_type=site&_kgourl_siteswitch=main");
        // a broken site list fails the switch; a sites request held as in flight keeps its refresh from mending it
        waitFor("launch sites", () -> AppConfig.getServerList() != null);
        String sites = AppConfig.getString("SiteIdsList", null);
        String sitesUrl = new SitesRequest().buildUrl();
        // With its URL held as pending, a new sites request is treated as a duplicate, so the
        // switch cannot refresh the broken list that is written next.
        ApiRequest.pendingUrls.add(sitesUrl);
        // The "sites" value is a string rather than a list, so the switch to main cannot find the
        // site.
        AppConfig.putString("SiteIdsList", "{\"sites\":\"none\"}");
        tap(main);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_site_switch_failed),
                ((TextView) alert.findViewById(R.id.alertTitle)).getText().toString());
        // The failed switch leaves the root URL on the campus site.
        assertEquals(url("campus/"), AppConfig.getRootUrl());

        // Releasing the pending URL and restoring the saved list lets the next switch succeed.
        ApiRequest.pendingUrls.remove(sitesUrl);
        AppConfig.putString("SiteIdsList", sites);
        // Row 1 is "Main site" in the campus menu.
        tapRow(list, 1);
        waitForPage(url("home/index.html"));
        assertEquals(server.rootUrl(), AppConfig.getRootUrl());
        waitFor("main menu", () -> rows(list).startsWith("[Home, News"));
        // The toolbar colour changes from the campus value to the main site's value, so the main
        // site's theme has replaced the campus one.
        assertEquals(0xFF1A4F8B, ((ColorDrawable) activity.getToolbar().getBackground()).getColor());
    }

    @Test
    public void aThemeThatArrivesAfterTheMenuColoursTheDrawerRows() {
        launchHome();
        ListView list = activity.menuListView;
        waitFor("menus", () -> list.getFooterViewsCount() > 0 && list.getAdapter().getCount() > 1);
        // The theme is set and applied only after the menu rows exist, so the rows must pick up
        // its colour late.
        ActionBarSetup theme = new ActionBarSetup();
        theme.normalColor = 0xFF004D40;
        AppConfig.setTheme(theme);
        theme.apply();
        settle();
        TextView title = (TextView) row(list, 0).findViewById(R.id.navmenuItemTitle);
        assertEquals(0xFF004D40, title.getCurrentTextColor());
    }

    /** The drawer row at position i, as the list hands it to its click listener. */
    View row(ListView list, int i) {
        // A null convertView makes the adapter build a new row on each call, so the view returned
        // is never the one on screen.
        return list.getAdapter().getView(i, null, list);
    }

    /** The drawer's rows, as they read. */
    String rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(text(row(list, i)).trim());
        }
        return rows.toString();
    }

    /** Taps the drawer row at position i. */
    void tapRow(ListView list, int i) {
        // The position is passed as the id too.
        list.performItemClick(row(list, i), i, i);
    }

    /**
     * Collects text depth-first: a visible TextView gives its text and a space, a hidden one gives
     * nothing, and a ViewGroup gives its children's text in order. A title "About" over a subtitle
     * "About this app" under an icon reads "About About this app ".
     */
    static String text(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " " : "";
        }
        String text = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }
}
