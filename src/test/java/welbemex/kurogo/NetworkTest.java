/*
 * Tests how the app reacts to connectivity by swapping the active NetworkInfo on Robolectric's
 * shadow ConnectivityManager. When asked to, it also broadcasts CONNECTIVITY_ACTION, so the app
 * either hears of the change or only meets it on its own checks. The bottom bar's offline mode,
 * its refresh button and the alert of an offline launch are driven this way. The update tests send
 * a local broadcast carrying new page content, then press the snackbar's action. They check that
 * only the page still on screen takes the new HTML.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.R;
import app.menu.FragmentRoutes;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.views.BottomBarLoader;

/** Job 8: network state (offline bar, back online, refresh button); job 9: the content update snackbar. */
public class NetworkTest extends SiteTest {

    /**
     * The network info found on the first call, kept so that switching on can restore it after
     * switching off.
     */
    NetworkInfo connected;

    void network(boolean on, boolean broadcast) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // It is captured before anything sets it to null; after an off switch getActiveNetworkInfo
        // would return null and the network could not be restored.
        if (connected == null) connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? connected : null);
        // Without the broadcast the state changes silently, so the app only notices it through its
        // own checks, such as the refresh click.
        if (broadcast) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            settle();
        }
    }

    @Test
    public void offlineBarShowsWhileOfflineAndItsRefreshReloadsOnceOnline() {
        launchHome();
        BottomBarLoader bar = page().bottomBar;
        network(false, true);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(BottomBarLoader.IndicatorMode.Offline, bar.indicatorMode);
        View refresh = bar.findViewById(R.id.bottomBarRefreshButton);
        // While offline the refresh does not reload the WebView.
        refresh.performClick();
        assertEquals(0, shadowOf(page().webView).getReloadInvocations());
        // The network comes back silently, so the bar is still shown, yet a refresh now sees the
        // network and reloads once.
        network(true, false);
        refresh.performClick();
        assertEquals(1, shadowOf(page().webView).getReloadInvocations());
        // The broadcast hides the bar without a second reload and leaves the home page in place.
        network(true, true);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(1, shadowOf(page().webView).getReloadInvocations());
        assertEquals(url("home/index.html"), pageData().baseUrl);
    }

    @Test
    public void backOnlineAfterAnOfflineLaunchDropsTheAlertAndStartsAgain() {
        // The network is off before launch, so the start meets an offline state and shows the
        // network alert.
        network(false, false);
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        settle();
        Dialog alert = KurogoApplication.instance.getNetworkAlertDialog();
        assertTrue(alert.isShowing());
        // The back-online broadcast must dismiss the alert and start loading the home page again.
        network(true, true);
        assertFalse(alert.isShowing());
        waitForPage(url("home/index.html"));
    }

    void update(String url, String html) {
        // PageContent holds URL, HTML, MIME type and encoding in that order, followed by an empty
        // FragmentRoutes as PageOptions.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("e.a.y.a")
                .putExtra("PageContent", new String[] {url, html, "text/html", "utf-8"})
                .putExtra("PageOptions", new FragmentRoutes()));
        settle();
        assertTrue(activity.updateSnackbar.isShown());
    }

    void clickReload() {
        // The reload button is the Material snackbar's action view.
        activity.updateSnackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        settle();
    }

    @Test
    public void contentUpdateReloadsOnlyThePageStillOnScreen() {
        launchHome();
        // The home update arrives, but the user moves on to news before reloading, so the reload
        // must leave the news page unchanged.
        update(url("home/index.html"), "<p>home updated</p>");
        tap(url("news/index.html"));
        waitForPage(url("news/index.html"));
        clickReload();
        assertEquals(url("news/index.html"), pageData().baseUrl);
        assertTrue(pageData().data.contains("<title>News</title>"));
        // This update is for the page on screen, so the reload loads its HTML as the WebView's
        // data.
        update(url("news/index.html"), "<p>news updated</p>");
        clickReload();
        assertEquals("<p>news updated</p>", pageData().data);
    }
}
