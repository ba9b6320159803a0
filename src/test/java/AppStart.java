/*
 * Drives a full launch under Robolectric against a local SiteServer serving stubs/site. It writes
 * the server_url setting, builds ModuleActivity from a launcher intent, then polls the main looper
 * until the ModuleFragment's WebView has been given HTML through loadDataWithBaseURL. It prints
 * the requests, the page URL and title, the toolbar state and each drawer row's texts, and saves
 * two screenshots. The server is stopped in finally, so a failure does not leave it running.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import app.R;
import app.webpage.ModuleFragment;
import stubs.server.SiteServer;
import welbemex.kurogo.activity.ModuleActivity;

/**
 * The start: runs the app as a phone would, with Robolectric as its host. Starts the site server
 * stand-in on stubs/site, points the app's server setting at it, launches ModuleActivity as the
 * launcher does, waits until the home page is shown, prints what the screen shows and writes a
 * screenshot to target/appstart.png (and target/appstart-drawer.png with the drawer open). Left out of the plain test run; run it with
 * {@code mvn -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        SiteServer server = SiteServer.start(new File("stubs/site"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            // the setting that KurogoApplication.getServerUrl() reads
            app.getSharedPreferences("settings", 0).edit()
                    .putString("server_url", server.rootUrl()).commit();

            Intent launcher = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityController<ModuleActivity> controller =
                    Robolectric.buildActivity(ModuleActivity.class, launcher).setup();
            ModuleActivity activity = controller.get();

            // OkHttp answers on its own threads and the app posts back to the main looper
            ShadowWebView.LoadDataWithBaseURL page = null;
            WebView webView = null;
            // The polling deadline is 20000 ms. The loop ends early once a page is seen, and
            // otherwise runs at most about 400 passes of a 50 ms sleep plus idle time.
            long end = System.currentTimeMillis() + 20000;
            while (page == null && System.currentTimeMillis() < end) {
                // Running the queued main-looper tasks lets callbacks posted from network threads
                // take effect on this thread.
                shadowOf(Looper.getMainLooper()).idle();
                Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                // The fragment's view is null until it has been created, so the check waits for
                // both the fragment and its view.
                if (fragment instanceof ModuleFragment && fragment.getView() != null) {
                    webView = fragment.getView().findViewById(R.id.webView);
                    if (webView != null) {
                        // Only loadDataWithBaseURL counts as shown; a plain loadUrl on the WebView
                        // is not seen here.
                        page = shadowOf(webView).getLastLoadDataWithBaseURL();
                    }
                }
                if (page == null) {
                    Thread.sleep(50);
                }
            }

            System.out.println("Site server: " + server.rootUrl());
            System.out.println("Requests: " + server.requests);
            if (page == null) {
                System.out.println("The home page was not shown within 20 s.");
            } else {
                // (?is) makes the match case-insensitive and lets . cross newlines. The lazy group
                // stops at the first </title>, so "<TITLE>\n Home \n</TITLE>" prints "Home" after
                // trim.
                Matcher title = Pattern.compile("(?is)<title>(.*?)</title>").matcher(page.data);
                System.out.println("Page URL: " + page.baseUrl);
                System.out.println("Page title: " + (title.find() ? title.group(1).trim() : ""));
            }
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            // The toolbar title is printed only when the toolbar is VISIBLE; INVISIBLE and GONE
            // both print "hidden".
            System.out.println("Action bar: " + (toolbar.getVisibility() == View.VISIBLE
                    ? "title \"" + toolbar.getTitle() + "\"" : "hidden"));
            ListView drawer = activity.findViewById(R.id.left_drawer_list);
            ListAdapter adapter = drawer.getAdapter();
            System.out.println("Drawer rows:");
            // A drawer with no adapter prints only the heading and no rows.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                List<String> texts = new ArrayList<>();
                // Each row's view is built fresh, with no view to reuse, and flattened to its
                // non-empty texts, for example "News / 3".
                collectTexts(adapter.getView(i, null, drawer), texts);
                System.out.println("  " + String.join(" / ", texts));
            }

            View decor = activity.getWindow().getDecorView();
            screenshot(decor, new File("target/appstart.png"));
            // and once more with the drawer open
            DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
            // false opens the drawer without animation, and idling the looper lets the layout
            // settle before the second screenshot.
            drawerLayout.openDrawer(drawer, false);
            shadowOf(Looper.getMainLooper()).idle();
            screenshot(decor, new File("target/appstart-drawer.png"));
        } finally {
            server.stop();
        }
    }

    static void screenshot(View decor, File png) throws Exception {
        // A decor that has not been laid out has a width or height of 0, so 1080x1920 is used in
        // that case.
        int width = decor.getWidth() > 0 ? decor.getWidth() : 1080;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 1920;
        // Measuring and laying out at exactly that size before drawing makes the views fill the
        // bitmap even when the window never did.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    static void collectTexts(View view, List<String> texts) {
        // GONE views and all their children are skipped, but INVISIBLE ones are still read.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        // TextView subclasses such as Button are read as text and not descended into.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
