/*
 * Checks that ModuleActivity opens the page a launching intent names. The link may arrive through
 * NotificationActivity's deep-link extra, a plain "url" extra, or an ACTION_VIEW App Link, and
 * both on creation and through a new intent. NotificationActivity only forwards: the test takes
 * the intent it started and builds ModuleActivity from it. App Link pages are matched by prefix,
 * because parameters are appended to their URLs.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.NotificationActivity;

/** Job 10b: notification, "url" extra and App Link intents, on create and on a new intent. */
public class DeepLinkTest extends SiteTest {

    @Test
    public void notificationLinkOpensOnCreateAndAppLinkOnNewIntent() {
        Activity notification = Robolectric.buildActivity(NotificationActivity.class, new Intent()
                .putExtra(NotificationActivity.EXTRA_DEEP_LINK, url("news/index.html"))).setup().get();
        Intent next = shadowOf(notification).getNextStartedActivity();
        assertEquals(ModuleActivity.class.getName(), next.getComponent().getClassName());
        // The controller is kept so the same running activity can later be paused, handed a new
        // intent and resumed.
        ActivityController<ModuleActivity> controller = Robolectric.buildActivity(ModuleActivity.class, next).setup();
        activity = controller.get();
        waitForPage(url("news/index.html"));

        // pause, newIntent, resume follows the lifecycle a running activity goes through when a
        // link arrives, so the page must be switched without recreating the activity.
        controller.pause().newIntent(appLink("about/index.html")).resume();
        waitForAppLink("about/index.html");
    }

    @Test
    public void urlExtraAndAppLinkOpenTheirPagesOnStart() {
        launch(new Intent(RuntimeEnvironment.getApplication(), ModuleActivity.class).putExtra("url", url("about/index.html")));
        waitForPage(url("about/index.html"));
        launch(appLink("news/index.html").setClass(RuntimeEnvironment.getApplication(), ModuleActivity.class));
        waitForAppLink("news/index.html");
        // a value-less key, and an ampersand encoded in a value, reach the page as they were given
        launch(appLink("about/index.html?flag&q=a%26b").setClass(RuntimeEnvironment.getApplication(), ModuleActivity.class));
        waitForAppLink("about/index.html");
        // The trailing "&" shows that the added parameters go after the given query, leaving the
        // value-less flag and the encoded a%26b untouched.
        assertTrue(pageData().baseUrl, pageData().baseUrl.startsWith(url("about/index.html?flag&q=a%26b&")));
    }

    Intent appLink(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url(path)));
    }

    /** An App Link's page is loaded with the _kgourl_ params that AppUrl.fromIntent adds. */
    void waitForAppLink(String path) {
        // Matching only up to "?" tolerates the appended parameters, whose values the test does
        // not know.
        waitFor(path, () -> pageData() != null && pageData().baseUrl.startsWith(url(path + "?")));
    }
}
