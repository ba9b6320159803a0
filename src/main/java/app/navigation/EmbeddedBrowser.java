/*
 * Pushes a BrowserFragment for the URL into the activity's content frame and onto the back stack,
 * then starts it and updates the activity's navigation state.
 */
package app.navigation;

import androidx.fragment.app.FragmentManager;

import app.AppIds;
import app.webpage.BrowserFragment;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Opens a URL in the embedded browser (_kgourl_nativebrowser=external_embedded): a BrowserFragment
 * on the back stack whose WebView loads the URL itself. Constructing it does the work.
 */
public class EmbeddedBrowser {

    public EmbeddedBrowser(ModuleActivity activity, String url) {
        BrowserFragment fragment = BrowserFragment.newInstance(url);

        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction()
                .replace(AppIds.content_frame, fragment, url)
                .addToBackStack(url)
                .commit();
        // Runs the commit at once, so the fragment is attached to the activity before handleUrl
        // and updateNavigationState are called.
        fm.executePendingTransactions();

        // Called with null; the fragment gets its URL only through newInstance.
        fragment.handleUrl(null);
        activity.updateNavigationState(fragment);
    }
}
