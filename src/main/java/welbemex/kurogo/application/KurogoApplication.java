/*
 * Holds the app-wide state that activities share through the static instance: the latest
 * AppCompatActivity, a count of started activities, the online flag, and references to the network
 * alert dialog, the bottom bar and FirebaseApp. It registers itself for activity lifecycle
 * callbacks, which keep currentActivity and startedActivities up to date. online is refreshed each
 * time an activity is created and is otherwise set by callers. The static helpers read through
 * instance, so they can only be used after onCreate has run.
 */
package welbemex.kurogo.application;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.squareup.picasso.Picasso;

import app.request.ImageLoaderFactory;
import app.ui.NetworkActivity;

import welbemex.kurogo.views.BottomBarLoader;

/**
 * The application: the app-wide Context, the current activity, the network state and the shared
 * offline indicator.
 */
public class KurogoApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = KurogoApplication.class.getSimpleName();

    /**
     * Set in onCreate, before any activity is created.
     */
    public static KurogoApplication instance;

    // The activity last created or resumed. Cleared when that activity is destroyed.
    public AppCompatActivity currentActivity;

    // Activities between onStart and onStop. The app is in the foreground while this is above 0.
    public int startedActivities = 0;

    // Network state, kept by NetworkActivity's connectivity receiver
    public boolean online;

    public Dialog networkAlertDialog;

    // The bottom bar of the page shown last
    public BottomBarLoader bottomBarLoader;

    public FirebaseApp firebaseApp;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
        // The network is read once here, so isReady and shouldShowErrors have a value before any
        // activity exists.
        online = NetworkActivity.networkCheck(this);
        firebaseApp = FirebaseApp.initializeApp(this);

        // Picasso.get() returns this loader, which sends the Kurogo headers with each image request.
        try {
            Picasso.setSingletonInstance(new ImageLoaderFactory().createImageLoader());
        } catch (IllegalStateException e) {
            // An earlier application instance in this process (tests) already set it.
            Log.w(TAG, "image loader already set");
        }
    }

    public static boolean isInForeground() {
        // For example, activity A starts (count 1), then B starts (2) and A stops (1): the app is
        // still in the foreground. Only when B stops too does the count reach 0.
        return instance != null && instance.startedActivities > 0;
    }

    /**
     * True once an activity is there to show things on.
     */
    public static boolean isInitialized() {
        return instance != null && instance.currentActivity != null;
    }

    /**
     * The home page named by the application meta-data "home_url", or null.
     */
    public static String getManifestHomeUrl() {
        try {
            // Reads the application's meta-data entry named home_url; a missing meta-data block or
            // a missing key gives null.
            ApplicationInfo info = instance.getPackageManager().getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA);
            return (info.metaData == null) ? null : info.metaData.getString("home_url");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The server URL setting, kept apart from the stored server info that a reset clears.
     */
    public static String getServerUrl() {
        // Reads "server_url" from the private "settings" file; it is null until something writes
        // it, as AppStart does before launch.
        return instance.getSharedPreferences("settings", MODE_PRIVATE).getString("server_url", null);
    }

    public AppCompatActivity getCurrentActivity() {
        return currentActivity;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * The app can start only with a network: without one the launch shows the network alert.
     */
    public boolean isReady() {
        return online;
    }

    /**
     * Errors are shown only in the foreground, and not while offline, which has its own alert.
     */
    public boolean shouldShowErrors() {
        // Both conditions must hold: offline gives false even in the foreground, and with every
        // activity stopped it gives false even when online.
        return online && isInForeground();
    }

    public Dialog getNetworkAlertDialog() {
        return networkAlertDialog;
    }

    public void setNetworkAlertDialog(Dialog dialog) {
        networkAlertDialog = dialog;
    }

    public BottomBarLoader getBottomBarLoader() {
        return bottomBarLoader;
    }

    public void setBottomBarLoader(BottomBarLoader loader) {
        bottomBarLoader = loader;
    }

    public FirebaseApp getFirebaseApp() {
        return firebaseApp;
    }

    /* --- ActivityLifecycleCallbacks --- */

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only AppCompatActivity instances are tracked; a plain Activity leaves the previous value
        // in place.
        if (activity instanceof AppCompatActivity) currentActivity = (AppCompatActivity) activity;
        // A new activity starts from the network as it is now; the receiver then follows changes.
        online = NetworkActivity.networkCheck(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Starts and stops come in pairs, so the counter returns to 0 once every activity has
        // stopped. A new activity starts before the old one stops, so switching screens never
        // drops the count to 0.
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume sets the value again, so returning to an older activity after another was created
        // makes the older one current.
        if (activity instanceof AppCompatActivity) currentActivity = (AppCompatActivity) activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The identity check keeps a newer activity's reference when an older one is destroyed
        // after it. Otherwise the field stays null until the next create or resume.
        if (currentActivity == activity) currentActivity = null;
    }
}
