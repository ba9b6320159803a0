/*
 * Runs the hello request on an AsyncTask background thread, then starts the follow-up
 * configuration requests on the UI thread. doInBackground sends through HelloRequest.send and
 * hands the reply to handleResponse, guarded by HelloRequest.helloInProgress so that only one
 * hello runs at a time. If a response was stored, onPostExecute requests either the full
 * configuration or only its missing parts. It also refreshes the splash, may start location
 * updates, and attaches the activity as a config listener. activityRef and requestParams are
 * static, so each new task replaces the activity, and params stay in force for later tasks built
 * with the one-argument constructor.
 */
package app.request;

import android.Manifest;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import okhttp3.Response;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import app.config.ActionBarSetup;
import app.config.AppConfig;
import app.config.LocationManager2;
import app.error.AppError;
import app.util.LocationUtils;
import app.webpage.SplashFragment;
import app.webpage.SplashRunnable;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class HelloTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Created in the instance initializer, so every constructor gets its own HelloRequest.
     */
    public HelloRequest helloRequest;
    public static WeakReference<AppCompatActivity> activityRef;
    /**
     * Stays null when the task was skipped or got no response; onPostExecute does its work only
     * when it is set.
     */
    public Response response;

    public static final String TAG = HelloTask.class.getSimpleName();
    public static HashMap<String, List<String>> requestParams;

    {
        helloRequest = new HelloRequest();
    }

    public HelloTask(AppCompatActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public HelloTask(AppCompatActivity activity, HashMap<String, List<String>> requestParams) {
        HelloTask.requestParams = requestParams;
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Registering the fragment lets handleResponse show parse errors through it. The fragment's
     * activity must be an AppCompatActivity for the cast.
     */
    public HelloTask(SplashFragment fragment) {
        // register the splash fragment as a listener
        AppConfig.listeners.add(fragment);
        activityRef = new WeakReference<>((AppCompatActivity) fragment.getActivity());
    }

    @Override
    public Void doInBackground(Void... params) {
        AppCompatActivity activity = activityRef.get();

        // If the activity is gone or a hello is already running, the task is cancelled. AsyncTask
        // then calls onCancelled instead of onPostExecute.
        if (activity != null && ! HelloRequest.helloInProgress) {
            HelloRequest.helloInProgress = true;

            // check to see if we need to set request params
            if (requestParams != null) {
                helloRequest.params = requestParams;
            }

            response = helloRequest.send(activity);

            if (ApiException.handleError(response)) {
                HelloRequest.helloInProgress = false;

            } else if (response == null) {
                // Cancelling on a null response also keeps onPostExecute from running, so no
                // follow-up requests are made.
                cancel(true);
                HelloRequest.helloInProgress = false;

                Log.e(TAG, "hello canceled");

                if (KurogoApplication.instance.shouldShowErrors()) {
                    AppError.show(activity);
                }

                HelloRequest.helloAborted = true;

            } else {
                // Cleared before handleResponse, which may set it again if the app has gone to the
                // background.
                HelloRequest.helloAborted = false;
                helloRequest.handleResponse(response);
            }

        } else {
            cancel(true);
            Log.e(TAG, "hello cancelled");
        }

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (response != null) {
            // Module state is reset before any configuration requests are issued.
            AppConfig.resetModules();

            // check for cached config
            if (!AppConfig.isConfigured()) {
                // not configured yet

                ApiRequest configRequest = new SiteConfigRequest();

                ApiRequest sitesRequest = new SitesRequest();
                NavigationRequest navigationRequest = new NavigationRequest();
                NotificationRegistration registration =
                        new NotificationRegistration(
                                KurogoApplication.instance, "register");

                // The sites, config and navigation requests reuse the hello's params; the
                // registration request gets none.
                if (requestParams != null) {
                    sitesRequest.params = requestParams;
                    configRequest.params = requestParams;
                    navigationRequest.params = requestParams;
                }

                sitesRequest.execute();
                configRequest.execute();
                navigationRequest.execute();
                registration.execute();

                // Cleared again here after the first-time requests are queued.
                HelloRequest.helloInProgress = false;

            } else {
                // we have a config

                // send off pending api requests
                if (AppConfig.getRootUrl() == null || AppConfig.getHomeUrl() == null || AppConfig.getSiteConfigApiState() == null) {
                    // Already configured: only pieces whose API states are unknown are requested
                    // again.
                    ApiRequest configRequest = new SiteConfigRequest();
                    configRequest.execute();
                }

                // Each menu is requested only while its API state is still unknown.
                if (AppConfig.getNavigationMenuApiState() == null) {
                    ApiRequest nav = new MenuRequest("navigation");
                    nav.execute();
                }

                if (AppConfig.getUserMenuApiState() == null) {
                    ApiRequest nav = new MenuRequest("user");
                    nav.execute();
                }

                // Device registration is sent on both branches.
                new NotificationRegistration(KurogoApplication.instance, "register").execute();
            }

            Fragment fragment = helloRequest.getContentFragment();

            // The splash is refreshed through SplashRunnable only when it is the content fragment
            // and its activity is not finishing.
            if (fragment != null && SplashFragment.TAG.equals(fragment.getTag())) {
                final SplashFragment splash = (SplashFragment) fragment;
                ModuleActivity act = (ModuleActivity) splash.getActivity();
                if (act != null && !act.isFinishing()) {
                    act.runOnUiThread(new SplashRunnable(splash, act));
                }
            }

            // Location updates start only when the saved preference requires geolocation, updates
            // are not already active, and fine-location permission is granted.
            if (AppConfig.getPreferences() != null
                    && AppConfig.getPreferences().getBoolean("AppRequiresGeolocation", false)
                    && !LocationManager2.getInstance().isActive()
                    && LocationUtils.hasPermission(KurogoApplication.instance, Manifest.permission.ACCESS_FINE_LOCATION)) {
                LocationManager2.getInstance().start();
            }

            AppCompatActivity activity = activityRef.get();

            // The activity is hooked up only if it implements the matching interfaces; otherwise
            // it is left as is.
            if (activity instanceof AppConfig.ConfigListener) {
                AppConfig.addListener((AppConfig.ConfigListener) activity);
            }

            if (activity instanceof ActionBarSetup.Host) {
                ActionBarSetup.apply((ActionBarSetup.Host) activity);
            }
        }
    }

    /**
     * Only defers to the superclass; this task never publishes progress.
     */
    @Override
    public void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }
}
