/*
 * Shows the generic error on the UI thread after an unsuccessful hello, unless the activity is
 * already closing.
 */
package app.request;

import androidx.appcompat.app.AppCompatActivity;

import app.error.AppError;

/**
 * Runs on the UI thread when the server answered the hello without success: shows the generic
 * error. The splash stays, and the next start or reset sends the hello again.
 */
public class HelloErrorRunnable implements Runnable {
    public final HelloRequest request;
    public final AppCompatActivity activity;

    public HelloErrorRunnable(HelloRequest request, AppCompatActivity activity) {
        this.request = request;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Skipped while the activity is finishing, so nothing appears on a closing screen.
        if (!activity.isFinishing()) {
            AppError.show(activity);
        }
    }
}
