package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.config.AppConfig;
import stubs.server.SiteServer;
import welbemex.kurogo.application.KurogoApplication;

/** Job 2: the drawer menu (rows, icons, taps, home, offline toast, outbound link) and the site switch. */
public class MenuTest extends SiteTest {

    @Test
    public void drawerShowsTheMenusAndItsItemsOpenTheirPages() {
        launchHome();
        ListView list = activity.menuListView;
        waitFor("menus", () -> list.getFooterViewsCount() > 0 && list.getAdapter().getCount() > 1);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(text(row(list, i)).trim());
        }
        assertEquals("[Home, News Campus news, More, About, Account About this app]", rows.toString());
        waitFor("icon", () -> server.requests.contains("GET /images/home.png"));

        activity.drawerLayout.openDrawer(activity.drawerView, false);
        tapRow(list, 1);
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
        assertEquals(1, server.requests.stream().filter(r -> r.equals("GET /news/index.html")).count());
        tapRow(list, 3);
        assertEquals(activity.getString(R.string.error_connection_not_established_detail),
                ShadowToast.getTextOfLatestToast());
        settle();
        assertFalse(server.requests.contains("GET /about/index.html"));
    }

    @Test
    public void siteSwitchLinkStoresTheNewSiteAndLoadsItAndAFailedOneShowsTheAlert() throws Exception {
        launchHome();
        SiteServer other = SiteServer.start(new File("stubs/site"));
        try {
            AppConfig.putString("SiteIdsList", "{\"sites\":\"none\"}");
            tap(other.rootUrl() + "?_kgourl_type=site&_kgourl_siteswitch=other");
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.error_site_switch_failed),
                    ((TextView) alert.findViewById(R.id.alertTitle)).getText().toString());
            assertEquals(server.rootUrl(), AppConfig.getRootUrl());

            waitFor("sites", () -> AppConfig.getServerList() != null);
            tap(other.rootUrl() + "?_kgourl_type=site&_kgourl_siteswitch=other");
            waitForPage(other.rootUrl() + "home/index.html");
            assertEquals(other.rootUrl(), AppConfig.getRootUrl());
        } finally {
            other.stop();
        }
    }

    /** The drawer row at position i, as the list hands it to its click listener. */
    View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** Taps the drawer row at position i. */
    void tapRow(ListView list, int i) {
        list.performItemClick(row(list, i), i, i);
    }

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
