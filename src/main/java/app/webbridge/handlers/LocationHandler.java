/*
 * Answers the /watch bridge call with one location fix and /unwatch by stopping updates. Before
 * either path runs, execute makes sure location services are on and fine-location permission is
 * held, and it re-runs itself once permission is granted. For /watch it first reuses a recent
 * cached fix if that fix is accurate enough; otherwise it registers itself for updates and starts
 * a timeout. The watching flag is shared between onLocationChanged and the timeout runnable, and
 * the runnable does nothing once a fix has cleared it.
 */
package app.webbridge.handlers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;

import app.error.AppError;
import app.error.BridgeError;
import app.url.AppUrl;
import app.util.DialogUtils;
import app.util.LocationUtils;
import app.util.PermissionRequest;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHandler extends BridgeHandler implements LocationListener {
    public static final String TAG = LocationHandler.class.getSimpleName();
    /**
     * True only between registering for updates in /watch and either the first fix or the timeout.
     * The timeout runnable reads it to decide whether it must still report an error.
     */
    public boolean watching = false;

    public LocationHandler(AppUrl data, ModuleActivity activity) {
        super(data, activity);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void execute() {
        final ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        if (!LocationUtils.isLocationEnabled(activity)) {
            // When location is off, a settings dialog is shown and no callback is sent. Its button
            // dismisses the dialog and calls AppError.finish unless the activity is already
            // finishing.
            DialogUtils.showLocationSettingsDialog(activity, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (!activity.isFinishing()) {
                        AppError.finish(activity);
                    }
                }
            });
            return;
        }

        if (!LocationUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.e(TAG, "need location permission");
            // On grant, execute is called again from the top, so the enabled and permission checks
            // repeat; denial ends through AppError.finish. The return below stops this call while
            // the request is pending.
            LocationUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, new PermissionRequest.PermissionCallback() {

                @Override
                public void onGranted() {
                    if (!activity.isFinishing()) {
                        LocationHandler.this.execute();
                    }
                }

                @Override
                public void onDenied() {
                    if (!activity.isFinishing()) {
                        AppError.finish(activity);
                    }
                }
            });
            return;
        }

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        if (this.path.equals("/watch")) {

            String enableHighAccuracy = this.request.allParams.get("enableHighAccuracy");
            boolean highAccuracy = enableHighAccuracy != null && enableHighAccuracy.equals("true");

            // first check to see if we have a cached value that is recent enough
            Location lastLocation = null;
            // Picks, across all providers, the fix no older than one minute with the smallest
            // accuracy radius; a lower getAccuracy means a better fix.
            for (String providerName : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(providerName);

                if (location != null && (System.currentTimeMillis() - location.getTime()) <= DateUtils.MINUTE_IN_MILLIS) {
                    if (lastLocation == null || location.getAccuracy() < lastLocation.getAccuracy()) {
                        lastLocation = location;
                    }
                }
            }

            if (lastLocation != null) {
                float accuracy = lastLocation.getAccuracy();
                // A fix under 100 m is always accepted, and one under 1000 m is accepted unless
                // high accuracy was asked for. For example, a 250 m fix is used when
                // enableHighAccuracy is absent but triggers a fresh request when it is "true".
                if (accuracy < 100 || (accuracy < 1000 && !highAccuracy)) {
                    // we have enough accuracy, just use this one
                    onLocationChanged(lastLocation);
                    return;
                }
            }

            // if we dont then request an update and do that
            Criteria criteria = new Criteria();
            criteria.setCostAllowed(true);
            criteria.setBearingRequired(false);
            criteria.setSpeedRequired(false);
            if (highAccuracy) {
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
            } else {
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            }

            // Uses zero minimum time and a 1000 m minimum distance. The null Looper makes
            // callbacks arrive on the calling thread's looper.
            locationManager.requestLocationUpdates(0, 1000, criteria, this, null);
            this.watching = true;

            String timeout = this.request.allParams.get("timeout");
            // new Handler() binds to the current thread's looper. The delay defaults to 1500 ms
            // when timeout is missing or is not 1 to 9 digits. The 9-digit cap keeps
            // Integer.valueOf below 1,000,000,000, inside int range, so "5000" waits 5 s while
            // "-5" or "10000000000" fall back to 1500.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (watching) {
                        AppError error = BridgeError.report(253, null);
                        ModuleActivity activity = activityRef.get();
                        if (activity == null) {
                            Log.w(TAG, "chrome client activity reference is null");
                            return;
                        }

                        LocationManager locationService = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                        // Updates are removed and the flag cleared before reporting, so no further
                        // fixes reach onLocationChanged after the error.
                        locationService.removeUpdates(LocationHandler.this);
                        watching = false;

                        DialogUtils.showError(activity, error.title, error.getMessage());
                        activity.sendNativeCallback(statusCallback, null, error);
                    }
                }
            }, (timeout == null || !timeout.matches("\\d{1,9}")) ? 1500 : Integer.valueOf(timeout));

        } else if (this.path.equals("/unwatch")) {
            // Unwatch always replies with an empty callback, whether or not a watch was active.
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
            activity.sendNativeCallback(statusCallback, null, null);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        this.watching = false; //should be idempotent
        LocationManager locationService = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Removing updates here makes each /watch deliver at most one fix. This method is also
        // reached directly from the cached-fix path, where no updates were registered.
        locationService.removeUpdates(this);
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("latitude", location.getLatitude());
            jsonData.put("longitude", location.getLongitude());

            activity.sendNativeCallback(statusCallback, jsonData, null);

        } catch (JSONException e) {
            // A JSON failure is converted into a BridgeError and sent as the error argument
            // instead of data.
            BridgeError error = BridgeError.fromException(e);
            activity.sendNativeCallback(statusCallback, null, error);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.w(TAG, provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
