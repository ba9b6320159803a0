package app.navigation;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.AppResourceIds;

import app.error.AppError;

import app.menu.FragmentRoutes;

import app.pdf.PdfViewer;

import app.request.ApiException;
import app.request.AuthConfig;

import app.url.AppUrl;

import app.webpage.BaseWebFragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class PageCallback implements Callback {
    /**
     * The activity is held weakly so a pending request does not keep a closed activity alive.
     * Every use must handle null.
     */
    public final WeakReference<ModuleActivity> activityRef;
    public final AppUrl url;

    public PageCallback(ModuleActivity activity, AppUrl _url) {
        activityRef = new WeakReference<>(activity);
        url = _url;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w("PageCallback", "onFailure in Fragment Manager");

        if (!KurogoApplication.isInForeground()) {
            // If the application is currently in the background, do not
            // proceed to the Error Page.
            return;
        } else {
            ModuleActivity activity = getActivity(activityRef);
            handleFailure(e, activity);
        }
    }

    /**
     * A null or finishing activity makes this a no-op apart from the log. A null exception, or one
     * without a message, logs the fallback text.
     */
    public static void handleFailure(IOException e, ModuleActivity activity) {
        if (activity == null || activity.isFinishing()) {
            Log.e("PageCallback", "Fragment Manager activity is null");

            return;
        }

        //Log the details of the failure
        String message = new StringBuilder("callback failure ")
                .append((e != null && !TextUtils.isEmpty(e.getMessage()))
                        ? e.getMessage()
                        : "Callback Error, fragment manager")
                .toString();
        Log.e("PageCallback", message);
        //If there was an AuthException, only log the error message.
        if (e instanceof ApiException.AuthException) {
            Log.w("PageCallback", "auth exception error message: " + e.getMessage());
        } else {
            AppError.show(activity);
        }

    }

    @Override
    public void onResponse(Call call, Response response) {
        // getActivity also returns null while the app is in the background, so in that case
        // handleResponse only closes the response.
        handleResponse(getActivity(activityRef), response, url);
    }

    public static void handleResponse(final ModuleActivity activity, final Response response, final AppUrl appUrl) {

        if (activity == null || activity.isFinishing()) {
            //The activity has been destroyed; only release the response.
            if (response != null) {
                response.close();
            }
            return;
        } else if (ApiException.isErrorResponse(response)) {
            // Stop on an error response; show a toast only if there is no response at all.
            if (response == null) {
                showErrorToast(activity, "");
            }
            return;
        } else {
            String redirectUrl = response.header("Location");
            // verify that the response is an HTML page, not a redirect from the server
            final String[] pageData = PageNavigator.parseResponse(response);
            // A response code of 201, or one in 300–399 with a non-empty Location header, counts as a
            // redirect: only the loader is hidden and the page is not shown. parseResponse has
            // already read the body by this point.
            boolean isRedirect = response.code() == HttpURLConnection.HTTP_CREATED
                    || (
                    response.code() >= 300
                            && response.code() < 400
                            && redirectUrl != null
                            && !redirectUrl.isEmpty());

            if (isRedirect) {
                new StringBuilder("Response is a redirect, no need to display it. Current URL: ")
                        .append(appUrl.getDisplayUrl())
                        .append(" | Redirect URL: ").append(redirectUrl)
                        .toString();

                activity.updateLoader(false);

            } else {
                // pageData is null when the body could not be read. That case, or an empty body,
                // goes to the no-page branch below. Indices are 0 URL, 1 body, 2 MIME type and 3
                // the text after the first ';' of Content-Type.
                if (pageData != null && pageData[1] != null && !pageData[1].isEmpty()) {
                    // Any page that has a body ends recovery mode.
                    NavigationHandler.isRecovering = false;
                    Headers responseHeaders = response.headers();
                    FragmentRoutes info = FragmentRoutes.fromHeaders(responseHeaders);

                    if ("application/pdf".equals(pageData[2])) {
                        PdfViewer.open(activity, pageData[0]);
                        activity.updateLoader(false);
                    } else {
                        // Fragment work is posted to the UI thread, as are the go-back and toast
                        // paths below.
                        // A page answered after an HTTP auth challenge hands its credentials to the
                        // WebView too.
                        Response challenge = response.priorResponse();
                        Runnable runnableMethod = (challenge != null && challenge.code() == HttpURLConnection.HTTP_UNAUTHORIZED && AuthConfig.credentials != null)
                                ? new HttpAuthRunnable(pageData, activity, challenge.request().url().host(), challenge.challenges().get(0).realm())
                                : new FragmentRunnable(activity, info, responseHeaders, appUrl, pageData);
                        activity.runOnUiThread(runnableMethod);
                    }


                } else {
                    //There is no page body: go back if recovering,
                    //otherwise let the user know something went wrong.
                    if (NavigationHandler.isRecovering) {
                        NavigationHandler.isRecovering = false;
                        Runnable goBackMethod = new Runnable() {
                            @Override
                            public void run() {
                                NavigationHandler.goBack(activity);
                            }
                        };
                        activity.runOnUiThread(goBackMethod);

                    } else {
                        showErrorToast(activity, response.message());
                    }
                }
            }

            // The response is closed on every path past the error check, after its body has been
            // read.
            response.close();

        }
    }

    public static ModuleActivity getActivity(WeakReference<ModuleActivity> activityRef) {
        ModuleActivity activity = activityRef.get();
        // If the application is currently in the background, do not
        // proceed to the Error Page or Page fragment.
        if (activity == null || !KurogoApplication.isInForeground()) {
            Log.w("PageCallback", "dropping fragment transaction, callback returned to null activity");

            return null;
        } else {
            return activity;
        }
    }

    /**
     * For example, a description "Error" and a message "Timeout" give "Error", a newline, then
     * "Timeout". An empty or null message leaves the description alone.
     */
    public static void showErrorToast(final ModuleActivity activity, String message) {
        final String error = new StringBuilder(activity.getString(AppResourceIds.generic_error_description))
                .append(TextUtils.isEmpty(message)
                        ? ""
                        : "\n" + message)
                .toString();
        // This runs on the UI thread. It hides the loader and re-runs the current fragment's
        // resume actions before showing the toast.
        Runnable toastMethod = new Runnable() {
            @Override
            public void run() {
                activity.updateLoader(false);
                BaseWebFragment fragment = activity.getCurrentFragment();

                // Run the current fragment's resume actions if it is added.
                if (fragment != null && fragment.isAdded()) {
                    fragment.onResume();
                }

                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
            }
        };


        activity.runOnUiThread(toastMethod);
    }
}
