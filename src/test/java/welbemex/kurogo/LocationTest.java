package welbemex.kurogo;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.config.AppConfig;
import app.config.LocationManager2;
import app.util.LocationUtils;
import app.webpage.SplashFragment;
import stubs.server.SiteServer;

/** Job 12: continuous location when the site requires it, the first fix sends locatesite and shows its prompts, permission results. */
public class LocationTest extends SiteTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void requiredLocationStartsAndLocateSiteSendsItAndShowsThePrompt() {
        AppConfig.getPreferences().edit().putBoolean("AppRequiresGeolocation", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        launchHome();
        assertTrue(LocationManager2.getInstance().isActive());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(8.25);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
        waitFor("fix", () -> LocationManager2.getInstance().lastLocation != null);
        assertFalse(LocationManager2.getInstance().isActive());

        waitFor("prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("You are near the main site. Switch to it?", message.getText().toString());
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("/kurogo/locatesite.json?")
                && r.contains("lat=47.5") && r.contains("lon=8.25")));
    }

    @Test
    public void permissionResultsAnswerTheHelloThatNeedsLocation() throws Exception {
        server.stop();
        File site = tmp.newFolder();
        new File(site, "kurogo").mkdir();
        Files.writeString(new File(site, "kurogo/hello.json").toPath(),
                "{\"response\":null,\"error\":{\"code\":9,\"title\":null,\"message\":\"location\"}}");
        server = SiteServer.start(site);
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("server_url", server.rootUrl()).commit();
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        waitFor("request", () -> !LocationUtils.pendingRequests.isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        answer(PackageManager.PERMISSION_GRANTED);
        assertTrue(LocationManager2.getInstance().isActive());
        waitFor("second request", () -> !LocationUtils.pendingRequests.isEmpty());
        assertEquals(2, server.requests.stream().filter(r -> r.contains("/kurogo/hello.json")).count());

        answer(PackageManager.PERMISSION_DENIED);
        assertTrue(LocationUtils.pendingRequests.isEmpty());
        SplashFragment splash = (SplashFragment) activity.getSupportFragmentManager().findFragmentByTag(SplashFragment.TAG);
        waitFor("error", () -> splash.messageView.getText().toString().contains("This site needs your location."));
    }

    /** The user's answer, as the system hands it back to the activity. */
    void answer(int result) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {ACCESS_FINE_LOCATION})
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }
}
