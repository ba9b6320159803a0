/*
 * Turns a bridge failure code into a BridgeError with a title and message, logs it, and returns it
 * for the page to read. fromException sends JSON-building failures through report with code 500,
 * so every error is built and logged in one place.
 */
package app.error;

import android.util.Log;

import org.json.JSONException;

/**
 * Errors of the web bridge, by code. The page reads the code, title and message.
 */
public class BridgeError extends AppError {

    public BridgeError(int code, String title, String message) {
        super(code, title, message);
    }

    /**
     * The data for the page could not be built.
     */
    public static BridgeError fromException(JSONException e) {
        // The exception message may be null, and then report falls back to the default message of
        // code 500.
        return report(500, e.getMessage());
    }

    /**
     * Logs and returns the error for a code. A null message gives the code's own message.
     */
    public static BridgeError report(int code, String message) {
        // Codes other than 112, 253 and 500 fall to the default branch, which has no default
        // message, so a null message stays null there.
        String title;
        String defaultMessage;
        switch (code) {
            case 112:
                title = "Page error";
                defaultMessage = "The page could not be read.";
                break;
            case 253:
                title = "Location unavailable";
                defaultMessage = "Your location could not be determined in time.";
                break;
            case 500:
                title = "Data error";
                defaultMessage = "The result could not be sent to the page.";
                break;
            default:
                title = "Error";
                defaultMessage = null;
        }
        // A message given by the caller always wins over the code's default text; the title always
        // comes from the code.
        BridgeError error = new BridgeError(code, title, message != null ? message : defaultMessage);
        Log.e(TAG, code + " " + title + ": " + error.message);
        return error;
    }
}
