/*
 * Opens the system share chooser for plain text built from a JSON object passed in the _nativeAPI
 * parameter. Its shareTitle becomes the subject and title, and its shareURL becomes the text.
 * onResult only marks the toolbar for refresh, and no status callback is sent on any path.
 */
package app.webbridge.handlers;

import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import app.AppResourceIds;
import app.url.AppUrl;

import app.ui.ModuleLoaderView;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareHandler extends BridgeHandler {

    public ShareHandler(AppUrl feedUrl, ModuleActivity activity) {
        super(feedUrl, activity);
    }

    @Override
    public void execute() {
        ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w("ShareHandler", "web bridge activity reference is null");
            return;
        }

        JSONObject dataJson = null;

        try {
            String nativeApi = this.request.allParams.get("_nativeAPI");
            // A missing or malformed _nativeAPI leaves dataJson null. The method then returns
            // without showing anything or notifying the page.
            if (nativeApi != null) {
                dataJson = new JSONObject(nativeApi);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (dataJson == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        String shareTitle = null;
        // isNull is true for a missing key as well as a JSON null, so both leave shareTitle null
        // and add no subject or title extras.
        if (!dataJson.isNull("shareTitle")) {
            // We use the shareTitle both as the intent subject
            // and as the intent title
            shareTitle = dataJson.optString("shareTitle", null);
        }

        if (shareTitle != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
            intent.putExtra(Intent.EXTRA_TITLE, shareTitle);
        }

        String shareURL = null;
        if (!dataJson.isNull("shareURL")) {
            shareURL = dataJson.optString("shareURL", null);
        }

        if (shareURL != null) {
            intent.putExtra(Intent.EXTRA_TEXT, shareURL);
        }

        String title = this.request.allParams.get("title");
        // The chooser heading uses the title parameter, or else the app's share dialog string.
        if (title == null) {
            Resources res = activity.getResources();
            title = res.getString(AppResourceIds.share_dialog_title);
        }
        // Started with plain startActivity rather than startHandlerActivity, so this launch passes
        // no handler or request code.
        activity.startActivity(Intent.createChooser(intent, title));
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        ModuleLoaderView loader = this.activityRef.get();
        if (loader == null) {
            Log.w("ShareHandler", "chrome client activity reference is null");
            return;
        }

        loader.getToolbar().setTag(AppResourceIds.refresh, true);
    }
}
