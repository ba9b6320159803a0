/*
 * Follows the app start from the launcher intent. The hello has to be the first request the stub
 * server sees, the home page has to load, and exactly one registration follows. A hello left
 * without an answer is sent again on resume once the site is served, and with no active network
 * the application's network alert shows and no request is sent.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.request.HelloRequest;
import welbemex.kurogo.application.KurogoApplication;

/**
 * Job 1: the launch, from the splash through the hello and its follow-up requests to the home page, and offline.
 */
public class LaunchTest extends SiteTest {

    @Test
    public void launchShowsTheHomePageAfterTheHelloAndItsFollowUps() {
        launchHome();
        assertTrue(pageData().data.contains("<title>Home</title>"));
        // Index 0 holds the hello only because nothing is requested before it.
        assertTrue(server.requests.get(0).startsWith("GET /kurogo/hello.json"));
        waitFor("registration", () -> !server.registrations.isEmpty());
        assertEquals(1, server.registrations.size());
    }

    @Test
    public void aHelloWithoutAnAnswerIsSentAgainOnResume() throws Exception {
        server.stop();
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // With the server stopped, the launch can only get as far as an aborted hello.
        waitFor("hello aborted", () -> HelloRequest.helloAborted);
        useSite(new File("stubs/site"));
        // No new launch is made: pause and resume alone must send the hello again and reach the
        // home page.
        controller.pause().resume();
        waitForPage(url("home/index.html"));
    }

    @Test
    public void launchWithoutNetworkShowsTheNetworkAlert() {
        // A null active network info is how the shadow reports no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        settle();
        assertTrue(KurogoApplication.instance.getNetworkAlertDialog().isShowing());
        // assertSame shows the visible dialog is the application's own alert instance, not a fresh
        // dialog built elsewhere.
        assertSame(KurogoApplication.instance.getNetworkAlertDialog(), ShadowDialog.getLatestDialog());
        assertTrue(server.requests.isEmpty());
    }
}
