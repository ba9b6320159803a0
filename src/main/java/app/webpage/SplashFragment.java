/*
 * The launch fragment. It builds a centered app name and spinner in code and starts a HelloTask on
 * itself once its view exists. The task calls showError or requestLocation from its own thread,
 * and both move to the UI thread before touching views or asking for the permission. A granted
 * permission marks the app as needing geolocation and starts LocationManager2 with this activity,
 * while a denial shows an error in place of the spinner. On destroy the fragment removes itself
 * from AppConfig.listeners.
 */
package app.webpage;

import android.Manifest;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.R;
import app.config.AppConfig;
import app.config.LocationManager2;
import app.error.AppError;
import app.navigation.NavigationHandler;
import app.request.HelloTask;
import app.util.LocationUtils;
import app.util.PermissionRequest;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * The launch screen. It sends the hello request; SplashRunnable replaces it with the home page
 * once the hello is done.
 */
public class SplashFragment extends Fragment {
    public static final String TAG = "SplashFragment";

    public TextView messageView;
    public ProgressBar progressBar;

    /**
     * Shows a new splash in the activity's content frame. Any thread may call this.
     */
    public static void show(final ModuleActivity activity) {
        // A null activity shows nothing.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NavigationHandler.showSplash(activity);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is built in code, not inflated, so the splash has no layout resource.
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        messageView = new TextView(inflater.getContext());
        messageView.setGravity(Gravity.CENTER);
        messageView.setText(R.string.app_name);
        layout.addView(messageView);

        progressBar = new ProgressBar(inflater.getContext());
        layout.addView(progressBar);
        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The task starts each time the view is created, so a recreated view sends the hello
        // again.
        new HelloTask(this).execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // AppConfig.listeners is static, so a fragment left in it would stay reachable after
        // destroy; remove does nothing when the fragment is not listed.
        AppConfig.listeners.remove(this);
    }

    /**
     * Shows the hello error on the splash. Called from the hello task's thread.
     */
    public void showError(final AppError error) {
        // A detached fragment has no activity, so the error is dropped.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // messageView is null until onCreateView has run, so an earlier error is not
                // shown; progressBar is set in the same method, so it is non-null here too.
                if (messageView == null) return;
                progressBar.setVisibility(View.GONE);
                // With a title the text is "title\nmessage"; with none it is only the message, as
                // for the denial below.
                messageView.setText(error.title == null ? error.message : error.title + "\n" + error.message);
            }
        });
    }

    /**
     * The hello needs the device location: asks for the permission, then LocationManager2 sends
     * the hello again with the first location fix. Called from the hello task's thread.
     */
    public void requestLocation() {
        final ModuleActivity activity = (ModuleActivity) getActivity();
        // A detached fragment has no activity, so no permission is asked.
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LocationUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, new PermissionRequest.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // the hello is sent again with the first fix; the site keeps needing the
                        // location, so updates restart after each hello and on resume
                        AppConfig.getPreferences().edit().putBoolean("AppRequiresGeolocation", true).apply();
                        // LocationManager2 is given the activity before it starts, so it knows
                        // where to send the hello again.
                        LocationManager2.getInstance().helloActivity = activity;
                        LocationManager2.getInstance().start();
                    }

                    @Override
                    public void onDenied() {
                        Log.w(TAG, "location permission denied, hello cannot complete");
                        // The title is null, so only "This site needs your location." replaces the
                        // spinner on the splash.
                        showError(new AppError(9, null, "This site needs your location."));
                    }
                });
            }
        });
    }
}
