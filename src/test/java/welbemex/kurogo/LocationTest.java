/*
 * Covers location use. With AppRequiresGeolocation set, launch starts LocationManager2 updates;
 * the first fix stops them, sends locatesite with its coordinates and shows the switch prompt.
 * With the location site, launch waits on a permission request. A grant starts updates, the second
 * hello carries the fix, and updates then resume so later requests carry the newest fix. A denial
 * shows an error on the splash. fix stands in for the GPS provider and answer for the system's
 * permission result.
 */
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
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.config.AppConfig;
import app.config.LocationManager2;
import app.request.SiteConfigRequest;
import app.util.LocationUtils;
import app.webpage.SplashFragment;

/** Job 12: continuous location when the site requires it, the first fix sends locatesite and shows its prompts, permission results. */
public class LocationTest extends SiteTest {

    @Test
    public void requiredLocationStartsAndLocateSiteSendsItAndShowsThePrompt() {
        // commit writes synchronously, so the flag is stored before the launch reads it.
        AppConfig.getPreferences().edit().putBoolean("AppRequiresGeolocation", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        launchHome();
        assertTrue(LocationManager2.getInstance().isActive());

        fix(47.5, 8.25);
        waitFor("fix", () -> LocationManager2.getInstance().lastLocation != null);
        // Here the first fix stops the updates; in the next test they start again after the hello.
        assertFalse(LocationManager2.getInstance().isActive());

        waitFor("prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("You are near the main site. Switch to it?", message.getText().toString());
        // The locatesite request carries the fix's coordinates exactly as given, 47.5 and 8.25.
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("/kurogo/locatesite.json?")
                && r.contains("lat=47.5") && r.contains("lon=8.25")));
    }

    @Test
    public void aGrantSendsTheHelloWithTheFirstFixAndContinuousUpdatesReachLaterRequests() throws Exception {
        useSite(new File("src/test/sites/location"));
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        waitFor("request", () -> !LocationUtils.pendingRequests.isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // Granting in the shadow alone is not enough; the result must also reach the activity,
        // which then starts the updates.
        answer(PackageManager.PERMISSION_GRANTED);
        assertTrue(LocationManager2.getInstance().isActive());
        settle();
        // Only one hello goes out before a fix; the fix is what sends the second one.
        assertEquals(1, hellos().count());
        fix(47.5, 8.25);
        waitForPage(url("home/index.html"));
        assertEquals(2, hellos().count());
        assertTrue(hellos().skip(1).allMatch(r -> r.contains("lat=47.5") && r.contains("lon=8.25")));
        // This flow never sends locatesite, unlike the required-location flow.
        assertFalse(server.requests.stream().anyMatch(r -> r.contains("locatesite")));

        waitFor("updates after the hello", () -> LocationManager2.getInstance().isActive());
        fix(46.0, 7.5);
        // lastLocation is replaced by each new fix, so it now holds 46.0.
        waitFor("second fix", () -> LocationManager2.getInstance().lastLocation.getLatitude() == 46.0);
        new SiteConfigRequest().execute();
        // A request made after the second fix carries 46.0 and 7.5, not the first fix's 47.5 and
        // 8.25.
        waitFor("later request", () -> server.requests.stream().anyMatch(r -> r.contains("/kurogo/siteconfig.json?")
                && r.contains("lat=46.0") && r.contains("lon=7.5")));
        assertTrue(LocationManager2.getInstance().isActive());
    }

    @Test
    public void aDeniedPermissionShowsTheSplashError() throws Exception {
        useSite(new File("src/test/sites/location"));
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        waitFor("request", () -> !LocationUtils.pendingRequests.isEmpty());
        answer(PackageManager.PERMISSION_DENIED);
        // A denial empties pendingRequests right away; the splash message may come later, hence
        // the wait.
        assertTrue(LocationUtils.pendingRequests.isEmpty());
        SplashFragment splash = (SplashFragment) activity.getSupportFragmentManager().findFragmentByTag(SplashFragment.TAG);
        waitFor("error", () -> splash.messageView.getText().toString().contains("This site needs your location."));
    }

    Stream<String> hellos() {
        return server.requests.stream().filter(r -> r.contains("/kurogo/hello.json?"));
    }

    void fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled on every call so that simulateLocation reaches the registered
        // listeners.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
    }

    /** The user's answer, as the system hands it back to the activity. */
    void answer(int result) {
        // The permission request shows up as an intent started for a result, and the answer uses
        // the platform's permission-result extras, one name and one result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {ACCESS_FINE_LOCATION})
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }
}
