/*
 * Builds an intent for a link that the WebView does not load itself and starts it from the given
 * activity; failures are logged or returned as false, never thrown. openExternal and openIntentUrl
 * only log when nothing handles the link, while openNativeApp checks resolution first and tells
 * the caller.
 */
package app.core.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.net.URISyntaxException;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Opens links outside the app: the browser, phone, mail and sms apps, intent: URLs and native apps.
 */
public class ExternalLinkUtils {

    public static final String TAG = ExternalLinkUtils.class.getSimpleName();

    /**
     * Opens the URL in the app that handles it (browser, dialer, mail, sms).
     */
    public static void openExternal(ModuleActivity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // With no matching app the link is dropped, and the caller gets no signal.
            Log.e(TAG, "No app to open " + url);
        }
    }

    /**
     * Opens an intent: URL as a browsable intent, like a browser would.
     */
    public static void openIntentUrl(ModuleActivity activity, String url) {
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            // Only browsable activities may be reached from a page.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and the selector drops any explicit target named in the URL,
            // so the intent resolves only through its action, data and categories.
            intent.setComponent(null);
            intent.setSelector(null);
            activity.startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            Log.e(TAG, "Cannot open intent URL " + url + ": " + e.getMessage());
        }
    }

    /**
     * Starts the native app named by appReference, a package name or a URL of the app's scheme.
     * Returns false when no installed app answers it.
     */
    public static boolean openNativeApp(ModuleActivity activity, String appReference) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(appReference);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appReference));
        }
        // resolveActivity returns null when no activity matches, so startActivity is reached only
        // for an intent that something can handle.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}
