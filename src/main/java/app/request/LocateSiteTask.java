/*
 * Runs the locate-site request on an AsyncTask background thread. It uses ApiRequest.pendingUrls
 * so that the same URL is not sent twice at once. The Response, or null when the send was skipped,
 * always goes to LocateSiteRequest.handleResponse. activityRef and requestParams are static, so a
 * new task overwrites them and params persist across tasks built with the one-argument
 * constructor.
 */
package app.request;

import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class LocateSiteTask extends AsyncTask<Void, Void, Void>
{
	public static volatile WeakReference<AppCompatActivity> activityRef;
	public static volatile HashMap<String, List<String>> requestParams;

	public static final String TAG = LocateSiteTask.class.getSimpleName();

	public LocateSiteTask(AppCompatActivity activity) {
		activityRef = new WeakReference<>(activity);
	}

	public LocateSiteTask(AppCompatActivity activity, HashMap<String, List<String>> requestParams) {
		LocateSiteTask.requestParams = requestParams;
		activityRef = new WeakReference<>(activity);
	}

	@Override
	public Void doInBackground(Void... params) {
		Response response = null;
		AppCompatActivity activity = activityRef.get();
		LocateSiteRequest request = new LocateSiteRequest();

		if (requestParams != null) {
			request.params = requestParams;
		}

		// skip the request if the same URL is already pending
		if (ApiRequest.pendingUrls.add(request.buildUrl())) {
			response = Network.send(activity, request.buildUrl());
			ApiRequest.pendingUrls.remove(request.buildUrl());
		} else {
			String message = "Skipping request to: " + request.buildUrl()
					+ " because request is already in progress";
		}

		// Runs even when nothing was sent; handleResponse returns at once on a null response.
		try {
			request.handleResponse(response);
		} catch (IOException e) {
			Log.e(TAG, "locate site response not read: " + e.getMessage());
			e.printStackTrace();
		}

		return null;
	}
}
