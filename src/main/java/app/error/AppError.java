/*
 * Carries a code, title and message as public fields for callers to fill and read. Its static
 * helpers show the generic error toast from any thread and end an activity.
 */
package app.error;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.AppResourceIds;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * An error with a code, a title and a message. Server errors, bridge errors and plugin errors all
 * use it; ModuleActivity.sendNativeCallback hands it to the page as {"code", "title", "message"}.
 */
public class AppError {
    public static final String TAG = "AppError";

    public int code;
    public String title;
    public String message;

    public AppError(int code, String title, String message) {
        this.code = code;
        this.title = title;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Shows the generic error toast. Callers may be on a network thread, so it is posted to the UI
     * thread.
     */
    public static void show(final Context context) {
        // A Handler on the main looper runs the toast on the UI thread whatever thread calls show,
        // and the context is held until the post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, AppResourceIds.generic_error_description, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Ends the activity when a required feature (location) is turned off or refused.
     */
    public static void finish(ModuleActivity activity) {
        Log.w(TAG, "finishing " + activity.getClass().getSimpleName());
        // Only finishes the activity; the log line records the activity's class name.
        activity.finish();
    }
}
