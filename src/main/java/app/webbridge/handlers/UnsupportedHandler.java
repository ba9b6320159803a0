/*
 * Answers a bridge request with an error callback whose detail message embeds the full request
 * URL.
 */
package app.webbridge.handlers;

import android.content.res.Resources;
import android.util.Log;

import app.AppResourceIds;
import app.error.AppError;
import app.url.AppUrl;

import welbemex.kurogo.activity.ModuleActivity;

public class UnsupportedHandler extends BridgeHandler {

    public UnsupportedHandler(AppUrl feedUrl, ModuleActivity activity) {
        super(feedUrl, activity);
    }

    @Override
    public void execute() {
        ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w("UnsupportedHandler", "chrome client activity reference is null");
            return;
        }

        Resources res = activity.getResources();
        String msg = String.format(res.getString(AppResourceIds.error_unsupported_bridge_detail),
                this.request.toString()
        );

        // Sends error code 0, the resource's generic title and the formatted detail, with no data.
        AppError error = new AppError(
                0,
                res.getString(AppResourceIds.error_unsupported_bridge),
                msg
        );
        activity.sendNativeCallback(this.statusCallback, null, error);
    }
}
