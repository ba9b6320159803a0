/*
 * Holds one shared listener, created on the first getInstance, that requests GPS updates and keeps
 * the newest fix in lastLocation. Each fix either runs a waiting hello with the location params
 * or, for the first fix this instance receives, starts a site lookup for the current activity.
 * After that fix the updates are removed unless continuous is set. getParams turns lastLocation
 * into the request parameters that those tasks send.
 */
package app.config;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.request.HelloTask;
import app.request.LocateSiteTask;
import welbemex.kurogo.application.KurogoApplication;

/**
 * Keeps the device location for the API requests that send it. Updates stop after the first fix
 * unless the site asks for continuous geolocation; the first fix locates the site. Callers check the
 * location permission.
 */
public class LocationManager2 implements LocationListener {
    public static final String TAG = "LocationManager2";

    public static LocationManager2 instance;
    public static boolean continuous = false;

    public boolean active = false;
    public Location lastLocation;
    /** Set while a hello waits for a fix to send the location. */
    public AppCompatActivity helloActivity;

    public static LocationManager2 getInstance() {
        if (instance == null) {
            instance = new LocationManager2();
        }
        return instance;
    }

    public static void setContinuous(boolean value) {
        continuous = value;
    }

    public boolean isActive() {
        return active;
    }

    public void start() {
        LocationManager manager = (LocationManager) KurogoApplication.instance.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Asks for GPS updates at most every 60000 ms with no minimum distance, delivered on
            // the main looper; active becomes true only when the request was accepted.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 0f, this, Looper.getMainLooper());
            active = true;
        } catch (SecurityException | IllegalArgumentException e) {
            // A missing permission (SecurityException) or an unusable GPS provider
            // (IllegalArgumentException) leaves active false and no updates running.
            Log.w(TAG, "location updates not started: " + e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Read before lastLocation is overwritten; afterwards it would never be null.
        boolean firstFix = lastLocation == null;
        lastLocation = location;
        // A waiting hello takes precedence: on that fix no site lookup starts, even when it is the
        // first fix.
        if (helloActivity != null) {
            // a hello that needs the location waits for this fix
            new HelloTask(helloActivity, getParams()).execute();
            // Cleared so that a waiting hello is sent only once.
            helloActivity = null;
        } else if (firstFix && KurogoApplication.instance.getCurrentActivity() != null) {
            // the first fix asks the server which site is near
            new LocateSiteTask(KurogoApplication.instance.getCurrentActivity(), getParams()).execute();
        }
        // Without continuous, the first callback ends the updates, so start must be called again
        // to get another fix.
        if (!continuous) {
            LocationManager manager = (LocationManager) KurogoApplication.instance.getSystemService(Context.LOCATION_SERVICE);
            manager.removeUpdates(this);
            active = false;
        }
    }

    /**
     * @return lat and lon params of the last known location, or null when there is none.
     */
    public HashMap<String, List<String>> getParams() {
        if (lastLocation == null) {
            return null;
        }
        HashMap<String, List<String>> params = new HashMap<>();
        // The coordinates become decimal text; a latitude of 42.36 becomes the one-element list
        // ["42.36"].
        params.put("lat", Collections.singletonList(String.valueOf(lastLocation.getLatitude())));
        params.put("lon", Collections.singletonList(String.valueOf(lastLocation.getLongitude())));
        return params;
    }
}
