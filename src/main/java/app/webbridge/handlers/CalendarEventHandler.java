/*
 * Turns bridge query parameters into a calendar insert intent and launches it through the activity
 * with request code 88. On return it marks the toolbar for refresh and reports {"added": true} to
 * the page's status callback when the editor returned data. Times arrive in seconds and are
 * converted to milliseconds, and description and url are merged into one description field.
 */
package app.webbridge.handlers;

import android.content.Intent;
import android.provider.CalendarContract;
import android.util.Log;

import app.AppResourceIds;
import app.url.AppUrl;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEventHandler extends BridgeHandler {

    public CalendarEventHandler(AppUrl feedUrl, ModuleActivity activity) {
        super(feedUrl, activity);
    }

    @Override
    public void onResult(int resultCode, Intent data) {
        ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w("CalendarEventHandler", "chrome client activity reference is null");
            return;
        }

        // The refresh tag is set on every return, whether cancel or save, before the data check;
        // resultCode is not consulted.
        activity.getToolbar().setTag(AppResourceIds.refresh, true);

        // if there was no data it was a cancel
        // otherwise it was a save
        if (data != null) {
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("added", true);
                activity.sendNativeCallback(statusCallback, jsonData, null);

            } catch (JSONException e) {}
        }
    }

    @Override
    public void execute() {
        ModuleActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.w("CalendarEventHandler", "chrome client activity reference is null");
            return;
        }

        Intent calIntent = new Intent(Intent.ACTION_INSERT);
        calIntent.setData(CalendarContract.Events.CONTENT_URI);

        // Times are Unix seconds, so start=1000 becomes 1000000 ms. Zero or negative values are
        // skipped and the editor keeps its default. A non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        if (this.request.hasParam("start")) {
            long startTime = Long.valueOf(this.request.allParams.get("start"));
            if (startTime > 0) {
                calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime * 1000);
            }
        }

        if (this.request.hasParam("end")) {
            long endTime = Long.valueOf(this.request.allParams.get("end"));
            if (endTime > 0) {
                calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime * 1000);
            }
        }

        if (this.request.hasParam("location")) {
            calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, this.request.allParams.get("location"));
        }

        if (this.request.hasParam("title")) {
            calIntent.putExtra(CalendarContract.Events.TITLE, this.request.allParams.get("title"));
        }

        // Only the exact strings "true" and "1" enable all-day; any other value, or none, leaves
        // the flag unset.
        String allDay = this.request.allParams.get("allday");
        if (allDay != null && (allDay.equals("true") || allDay.equals("1"))) {
            calIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
        }

        // Description and url are joined with a blank line, so description "Talk" and url "u" give
        // "Talk\n\nu". With only one of them no separator is added, and with neither no
        // description extra is sent.
        StringBuilder sb = new StringBuilder(0);

        if (this.request.hasParam("description")) {
            sb.append(this.request.allParams.get("description"));
        }

        if (this.request.hasParam("url")) {
            if (sb.length()>0) {
                sb.append("\n\n");
            }

            sb.append(this.request.allParams.get("url"));
        }

        if (sb.length() > 0) {
            calIntent.putExtra(CalendarContract.Events.DESCRIPTION, sb.toString());
        }

        // Nothing is sent to the status callback here; the page hears back only from onResult.
        activity.startHandlerActivity(calIntent, this, 88);
    }
}
