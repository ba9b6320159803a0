/*
 * Static helpers that build and show AlertDialogs over an activity: plain OK alerts, a
 * location-off prompt that can open the system location settings, a network alert that is returned
 * unshown, and a prompt shown from a background thread. showError and showPrompts both end in
 * showAlert, so every OK-only alert looks the same. showPrompts first takes the current activity
 * from KurogoApplication.instance and then moves to that activity's UI thread.
 */
package app.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import app.AppResourceIds;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

public class DialogUtils {

    /**
     * Returns the builder without buttons and without calling show(), so callers add their own
     * buttons first; showLocationSettingsDialog builds on it.
     */
    public static AlertDialog.Builder createBuilder(ModuleActivity activity, String title, String message) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
    }

    public static void showError(ModuleActivity activity, String title, String message) {
        showAlert(activity, title, message);
    }

    /**
     * A dialog with an OK button. Must be called on the UI thread.
     */
    public static void showAlert(AppCompatActivity activity, String title, String message) {
        // A null listener on the OK button only closes the dialog; nothing is reported back to the
        // caller.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Tells the user that location is off. Settings opens the location settings; cancel goes to
     * the listener.
     */
    public static void showLocationSettingsDialog(final ModuleActivity activity, DialogInterface.OnClickListener cancelListener) {
        createBuilder(activity, "Location is off", "Turn on location in Settings to use this feature.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only opens the settings screen; the dialog does not check location
                        // again, and the caller hears nothing of what the user did there.
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .show();
    }

    /**
     * The alert shown when the app cannot reach the server at launch.
     */
    public static Dialog createNetworkAlert(ModuleActivity activity) {
        // Built with create() and not shown, so the caller decides when to show it; the message is
        // a resource id from AppResourceIds.
        return new AlertDialog.Builder(activity)
                .setMessage(AppResourceIds.error_connection_not_established_detail)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * Shows the locatesite prompt ("title" and "message") over the current activity. Called off the
     * UI thread.
     */
    public static void showPrompts(final HashMap<String, String> prompts) {
        // The activity is read before the thread switch, so the alert goes to the activity that is
        // current at call time; a missing "title" or "message" key gives null text to the builder.
        final AppCompatActivity activity = KurogoApplication.instance.getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAlert(activity, prompts.get("title"), prompts.get("message"));
            }
        });
    }
}
