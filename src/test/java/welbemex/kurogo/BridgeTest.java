package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.net.URLEncoder;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import app.config.AppConfig;
import app.navigation.NavigationHandler;
import app.webpage.ChoiceDialogFragment;
import welbemex.kurogo.plugin.EchoPlugin;

/** Job 6: a page's kgobridge:// request reaches its handler and the page gets kurogo.nativeAPICallback. */
public class BridgeTest extends SiteTest {

    /**
     * Every answer starts with this prefix; the assertions append the statusCallback number, the
     * error, the result and the closing parenthesis.
     */
    static final String CB = "kurogo.nativeAPICallback(";

    /**
     * Idling before lastScript matters: without it, an answer the handler posts to the main looper
     * would not have been evaluated yet when the script is read.
     */
    String bridge(String request) {
        tap("kgobridge://" + request);
        idle();
        return lastScript();
    }

    /**
     * Runs only the main-looper tasks that are already due; unlike idleFor it leaves the clock
     * alone, so a pending timeout does not fire here.
     */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void calendarAddStartsTheInsertScreenAndReportsAdded() {
        launchHome();
        // start is given in seconds; the assertion below expects 3600 to become a begin time of
        // 3,600,000 ms (3600 × 1000).
        bridge("calendar/add?statusCallback=1&title=Talk&start=3600");
        IntentForResult cal = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSERT, cal.intent.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, cal.intent.getData());
        assertEquals(3600000L, cal.intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // Nothing is answered while the insert screen is open; handing back RESULT_OK under the
        // recorded request code is what produces callback 1's {"added":true}.
        activity.onActivityResult(cal.requestCode, Activity.RESULT_OK, new Intent());
        assertEquals(CB + "1, null, {\"added\":true})", lastScript());
    }

    @Test
    public void peopleAddStartsTheInsertScreenAndReportsAdded() {
        launchHome();
        // firstname and lastname are joined with one space into the single NAME extra the contacts
        // insert screen takes.
        bridge("people/add?statusCallback=2&firstname=Ada&lastname=Lovelace");
        IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSERT, add.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, add.intent.getType());
        assertEquals("Ada Lovelace", add.intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
        // The data intent is null here, yet the answer is still added:true, so a successful result
        // does not need any returned data.
        activity.onActivityResult(add.requestCode, Activity.RESULT_OK, null);
        assertEquals(CB + "2, null, {\"added\":true})", lastScript());
    }

    @Test
    public void dialogShareOpensTheChooser() throws Exception {
        launchHome();
        String data = "{\"shareTitle\":\"News\",\"shareURL\":\"" + url("news/index.html") + "\"}";
        // The share data travels as URL-encoded JSON in _nativeAPI, while the plain title
        // parameter becomes the chooser's title.
        bridge("dialog/share?statusCallback=3&title=Send&_nativeAPI=" + URLEncoder.encode(data, "UTF-8"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real send intent: shareURL becomes its text and shareTitle its
        // subject.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url("news/index.html"), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("News", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // no payload: nothing is shared
        bridge("dialog/share?statusCallback=3");
        // The earlier getNextStartedActivity already took the chooser off the queue, so null here
        // means the second request started nothing at all.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void dialogAlertAndActionReportTheTappedButton() {
        launchHome();
        // With a single otherButtonTitles entry, that button is placed on the neutral slot, as the
        // next assertion checks.
        bridge("dialog/alert?statusCallback=4&title=T&message=M&otherButtonTitles=Yes&destructiveButtonTitle=Del");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Yes", alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The alert reports the tapped button's index as the string "0", whereas the action list
        // below reports a bare number.
        assertEquals(CB + "4, null, {\"button\":\"0\"})", lastScript());

        // The action list shows the other buttons A and B first and the cancel title after them,
        // so "No" sits at position 2.
        bridge("dialog/action?statusCallback=5&message=M&otherButtonTitles=A,B&cancelButtonTitle=No");
        assertTrue(activity.getSupportFragmentManager()
                .findFragmentByTag(ChoiceDialogFragment.TAG) instanceof ChoiceDialogFragment);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("No", list.getAdapter().getItem(2));
        // Position 1 is the second of the other buttons, B, and the answer below carries that same
        // index.
        list.performItemClick(null, 1, 1);
        idle();
        assertEquals(CB + "5, null, {\"button\":1})", lastScript());
    }

    @Test
    public void geolocationWatchAnswersTheTimeoutOrAFixAndUnwatchAnswersEmpty() {
        launchHome();
        // Both the location permission and an enabled GPS provider are set before any watch, so a
        // watch can only end by timeout or by a fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        bridge("geolocation/watch?statusCallback=6&timeout=100");
        // The clock moves 200 ms past the 100 ms timeout with no fix, so the watch answers with
        // the error object (code 253).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(lastScript(), lastScript().startsWith(CB + "6, {\"code\":253"));
        // a timeout that is not a whole number of milliseconds: the default one
        bridge("geolocation/watch?statusCallback=9&timeout=0.5");
        // This wait is 1600 ms rather than 200, so the fallback timeout taken for 0.5 is longer
        // than 100 ms but fits within 1600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(lastScript(), lastScript().startsWith(CB + "9, {\"code\":253"));

        bridge("geolocation/watch?statusCallback=7&timeout=5000");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.5);
        fix.setLongitude(2.5);
        fix.setTime(System.currentTimeMillis());
        // The fix arrives before any time passes. After six seconds, beyond the 5000 ms timeout,
        // the last script is still the fix's answer, so a fix ends the watch before its timeout
        // can answer.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(CB + "7, null, {\"latitude\":1.5,\"longitude\":2.5})", lastScript());

        // Unwatch answers at once, with both error and result null.
        assertEquals(CB + "8, null, null)", bridge("geolocation/unwatch?statusCallback=8"));
    }

    @Test
    public void pluginStartsThePluginActivityAndRelaysItsResult() {
        launchHome();
        bridge("plugin/echo?statusCallback=9");
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EchoPlugin.class.getName(), started.intent.getComponent().getClassName());
        // Building EchoPlugin from the very intent that was started lets it set its own result,
        // which is then handed back to the activity.
        EchoPlugin plugin = Robolectric.buildActivity(EchoPlugin.class, started.intent).setup().get();
        activity.onActivityResult(started.requestCode, shadowOf(plugin).getResultCode(),
                shadowOf(plugin).getResultIntent());
        assertEquals(CB + "9, null, {\"plugin\":\"echo\",\"invoked\":true})", lastScript());

        // An unknown plugin name is refused at once with code 404 and starts nothing.
        assertTrue(bridge("plugin/nope?statusCallback=10").startsWith(CB + "10, {\"code\":404,"));

        // a result without its data answers the error
        bridge("plugin/echo?statusCallback=14");
        started = shadowOf(activity).getNextStartedActivityForResult();
        // RESULT_OK is not enough: an intent lacking the extra the relay expects gives code -1
        // instead of the plugin's data.
        activity.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().putExtra("other", 1));
        assertTrue(lastScript(), lastScript().startsWith(CB + "14, {\"code\":-1,"));
        // a result that arrives while the splash is shown has no page to answer
        bridge("plugin/echo?statusCallback=15");
        started = shadowOf(activity).getNextStartedActivityForResult();
        NavigationHandler.showSplash(activity);
        // This step asserts nothing; the test passes only if relaying the reused earlier result
        // while the splash is showing throws nothing.
        activity.onActivityResult(started.requestCode, shadowOf(plugin).getResultCode(), shadowOf(plugin).getResultIntent());
    }

    @Test
    public void pluginExistsAnswersTheCapabilitiesOr404() {
        launchHome();
        // The answer maps the plugin name to true; with _kgourl_version=2 the same plugin is
        // answered with 404, so the version parameter changes the outcome.
        assertEquals(CB + "11, null, {\"echo\":true})", bridge("plugin_exists/echo?statusCallback=11"));
        assertTrue(bridge("plugin_exists/echo?statusCallback=12&_kgourl_version=2")
                .startsWith(CB + "12, {\"code\":404,"));
    }

    @Test
    public void otherRequestsAnswerTheUnsupportedError() {
        launchHome();
        // Both an unknown module and an unknown action of a known module (calendar supports add)
        // get the same code 0 error.
        for (String request : new String[] {"foo/bar", "calendar/remove"}) {
            String script = bridge(request + "?statusCallback=13");
            assertTrue(script, script.startsWith(CB + "13, {\"code\":0,\"title\":\"Unsupported request\""));
            assertTrue(script, script.endsWith("is not supported by this app.\"}, null)"));
        }
    }

    @Test
    public void navigationBackGoesBackAndStateChangeStoresTheApiStates() {
        launchHome();
        tap(url("news/index.html"));
        waitForPage(url("news/index.html"));
        WebView news = page().webView; // the WebView's part: the page finished and reports its location
        shadowOf(news).getWebViewClient().onPageFinished(news, url("news/index.html"));
        // The script's value is the page's location as a JSON string, hence the quotes around the
        // URL; back then has to reload the home page.
        shadowOf(news).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + url("news/index.html") + "\"");
        tap("kgobridge://navigation/back");
        waitFor("home", () -> page() != null && url("home/index.html").equals(shadowOf(page().webView).getLastLoadedUrl()));

        // Each of the three query parameters is stored in AppConfig under its own API state.
        tap("kgobridge://page/statechange?siteConfigAPIState=s1&navigationMenuAPIState=n1&userMenuAPIState=u1");
        assertEquals("s1", AppConfig.getSiteConfigApiState());
        assertEquals("n1", AppConfig.getNavigationMenuApiState());
        assertEquals("u1", AppConfig.getUserMenuApiState());
    }
}
