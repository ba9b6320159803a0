/*
 * Runtime permission and location provider checks. requestPermission numbers each request with a
 * rising code, adds it to the shared static pendingRequests list and then asks the system. The
 * answer is matched back to that entry by its code elsewhere, which runs the callback and removes
 * the entry.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import welbemex.kurogo.activity.ModuleActivity;

public class LocationUtils {
    /**
     * Requests sent to the system and not answered yet; NetworkActivity removes each one when its
     * result comes.
     */
    public static List<PermissionRequest> pendingRequests = new ArrayList<>();
    /**
     * Codes start at 1 and only grow, so entries in pendingRequests never share a code within one
     * process run; the counter is static and never reset.
     */
    private static int nextRequestCode = 1;

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the GPS or the network location provider is on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Asks for the permission; the callback runs when the user answers.
     */
    public static void requestPermission(ModuleActivity activity, String permission, PermissionRequest.PermissionCallback callback) {
        // The request is listed before the system is asked, so an answer that comes back at once
        // still finds its entry.
        PermissionRequest request = new PermissionRequest(nextRequestCode++, callback);
        pendingRequests.add(request);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, request.requestCode);
    }
}
