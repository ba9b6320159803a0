/*
 * Tests the plugin support with EchoPlugin, built as a stand-alone activity, and a recording
 * PluginService called Probe. Plugin preferences live in a SharedPreferences file named from the
 * current AppConfig.userId and the plugin's name. A drawer tap or a search starts ModuleActivity
 * with the URL as an extra. A running plugin service is attached each time ModuleActivity starts,
 * with the URL of the page then on screen.
 */
package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.R;
import app.config.AppConfig;
import app.core.plugin.PluginService;
import app.url.AppUrl;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.plugin.EchoPlugin;

/** Job 11: plugin activities (manifest name, per-user preferences, menu, search) and plugin services. */
public class PluginTest extends SiteTest {

    /**
     * Records each attach as the activity's simple class name and the URL, so the test can check
     * every call and its order.
     */
    public static class Probe extends PluginService {
        /**
         * Public so the test can read it through the service controller.
         */
        public List<String> attached = new ArrayList<>();

        @Override
        public void attach(Activity activity, String currentUrl) {
            attached.add(activity.getClass().getSimpleName() + " " + currentUrl);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Test
    public void preferencesAreKeptPerUserUnderThePluginNameFromTheManifest() {
        EchoPlugin plugin = Robolectric.buildActivity(EchoPlugin.class).setup().get();
        // Preferences are looked up per user, so the user id must be set before any read or write.
        AppConfig.userId = "u1";
        plugin.setPluginPreference("color", "red");
        // The file name is the prefix, the user id and the plugin name: for user u1 and plugin
        // echo, welbemex.kurogo.PluginPrefs.u1.echo.
        assertEquals("red", RuntimeEnvironment.getApplication()
                .getSharedPreferences("welbemex.kurogo.PluginPrefs.u1.echo", Context.MODE_PRIVATE)
                .getString("color", null));
        assertEquals("red", plugin.getPluginPreference("color", "none"));
        AppConfig.userId = "u2";
        // Another user reads another file, which has no value, so the default comes back.
        assertEquals("none", plugin.getPluginPreference("color", "none"));
        AppConfig.userId = null;
        // With no user id there is no preferences object at all.
        assertNull(plugin.getPluginPreferences());
    }

    @Test
    public void menuAndSearchOpenThePathInTheModuleActivity() {
        EchoPlugin plugin = Robolectric.buildActivity(EchoPlugin.class).setup().get();
        View row = new View(plugin);
        // The listener reads the target URL from this tag, so a bare View carrying only the tag is
        // enough as the row.
        row.setTag(R.id.left_drawer_list, url("news/index.html"));
        plugin.menuListView.performItemClick(row, 0, 0);
        Intent open = shadowOf(plugin).getNextStartedActivity();
        assertEquals(ModuleActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(url("news/index.html"), open.getStringExtra("url"));
        // CLEAR_TOP is set so that the ModuleActivity already running is reused instead of being
        // stacked again.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        plugin.runSearch(AppUrl.parseOrNull(url("about/index.html?q=x")));
        assertEquals(url("about/index.html?q=x"), shadowOf(plugin).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void runningPluginServicesAreAttachedToEveryStartedActivity() {
        // The service is created before the launch, so it is already running when ModuleActivity
        // first starts.
        ServiceController<Probe> service = Robolectric.buildService(Probe.class).create();
        try {
            launchHome();
            activity.onStart(); // started again with the page on screen (ActivityController.stop needs lifecycle-runtime 2.1)
            // The first attach comes at launch, before any page, with a null URL; the second comes
            // from the second onStart with the home page on screen.
            assertEquals(Arrays.asList("ModuleActivity null", "ModuleActivity " + url("home/index.html")),
                    service.get().attached);
        } finally {
            // Destroyed even on failure, so a running service does not stay alive for the next
            // test.
            service.destroy();
        }
    }
}
