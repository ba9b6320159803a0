/*
 * Groups the handling of server errors: an IOException type for sign-in failures, checks that
 * classify a response, and a helper that shows new content. isErrorResponse adds a null check in
 * front of handleError, which takes over 401 answers by closing them.
 */
package app.request;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import app.menu.FragmentRoutes;
import app.navigation.PageNavigator;
import okhttp3.Response;
import welbemex.kurogo.activity.ModuleActivity;

/**
 * Error answers of the server.
 */
public class ApiException {
    public static final String TAG = "ApiException";

    /**
     * A request that failed because the user is not signed in.
     */
    public static class AuthException extends IOException {
        public AuthException(String message) {
            super(message);
        }
    }

    /**
     * Handles an answer that needs nothing more from the caller: a 401 (sign-in required) is
     * logged and closed. A missing response is left to the caller.
     *
     * @return true when the response was handled here.
     */
    public static boolean handleError(Response response) {
        // Only 401 is handled here. For any other code this returns false, and the caller still
        // owns the response and must close it.
        if (response != null && response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            Log.w(TAG, "authorization required: " + response.request().url());
            // After closing, the body can no longer be read, so callers must not touch a response
            // for which this returned true.
            response.close();
            return true;
        }
        return false;
    }

    /**
     * @return true for no response at all, or one that handleError took.
     */
    public static boolean isErrorResponse(Response response) {
        return response == null || handleError(response);
    }

    /**
     * Shows the updated content (0 URL, 1 body, 2 MIME type) in the current page.
     */
    public static void reloadPage(ModuleActivity activity, String[] content, FragmentRoutes routes) {
        // The content array is handed unchanged to the activity's current fragment.
        PageNavigator.loadPageData(activity.getCurrentFragment(), content);
    }
}
