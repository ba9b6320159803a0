/*
 * Sends the "kurogo" "hello" API request and copies the fields of its JSON reply into AppConfig
 * and LocationManager2. send keeps the caller's context weakly and returns the network Response
 * directly. handleResponse then does one of four things: it drops the reply if the app is in the
 * background, shows or reuses the splash for a code-9 reply, parses a successful body, or posts an
 * error runnable on the UI thread. A successful body goes to the parser, which calls back
 * parseResponse on this object. The static flags helloInProgress and helloAborted are shared with
 * HelloTask, which sets the first before sending and reads both to decide whether to run.
 */
package app.request;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import app.AppIds;
import app.config.AppConfig;
import app.config.LocationManager2;
import app.error.AppError;
import app.util.PathUtils;
import app.util.UrlUtils;
import app.webpage.SplashFragment;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

/**
 * Handles {@link app.webpage.SplashFragment}
 */
public class HelloRequest extends ApiRequest {

    /**
     * Set to true by HelloTask before sending. It is cleared on every return path of
     * handleResponse and onResponse, and HelloTask refuses to start a second hello while it is
     * true; volatile because it is written from background threads.
     */
    public static volatile boolean helloInProgress = false;
    /**
     * True after a reply was dropped because the app was in the background, or after HelloTask got
     * no response at all. It is cleared once a reply is actually handled or the location splash is
     * shown.
     */
    public static volatile boolean helloAborted = false;
    /**
     * When false, getContentFragment always returns null and parse errors are only logged, not
     * shown to the user.
     */
    public boolean handleParseErrors = true;

    public HelloRequest() {
        super("kurogo", "hello");

        // A parser is created only when the superclass has not already supplied one.
        if (parser == null) {
            parser = new ResponseParser();
        }
    }

    /**
     * Finds the fragment in the content frame. It looks first in the context saved by send and
     * then in the application's current activity. It returns null when the app is in the
     * background, when handleParseErrors is off, or when neither is a ModuleActivity.
     */
    public Fragment getContentFragment() {

        // only while the app is in the foreground
        if (!KurogoApplication.isInForeground() || !handleParseErrors) return null;

        Context context = contextRef.get();
        if (context instanceof ModuleActivity) {
            return ((ModuleActivity) context).getSupportFragmentManager()
                    .findFragmentById(AppIds.content_frame);

        } else if (KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
            return KurogoApplication.instance.getCurrentActivity().getSupportFragmentManager()
                    .findFragmentById(AppIds.content_frame);
        }

        return null;

    }

    /**
     * Holding the context weakly keeps the request from keeping an activity alive;
     * getContentFragment and the error path later read it back.
     */
    public Response send(Context context) {
        contextRef = new WeakReference<>(context);
        return Network.send(context, buildUrl());
    }

    @Override
    public boolean parseResponse(JsonNode node) {

        // A null tree is reported as a failed parse, so handleResponse takes its error branch.
        if (node == null) {
            return false;
        }

        // Each field is applied only when it is present and not JSON null, so a missing key leaves
        // the value already in AppConfig untouched.
        JsonNode versionNode = node.get("version");
        if (versionNode != null && !versionNode.isNull()) {
            String v = versionNode.asText();
            AppConfig.setVersion(v);
        }

        // appURL is read before rootURL, so an explicit appURL always wins over the one derived
        // below.
        JsonNode appURLNode = node.get("appURL");
        if (appURLNode != null && !appURLNode.isNull()) {
            AppConfig.setAppUrl(appURLNode.asText());
        }

        JsonNode rootURLNode = node.get("rootURL");
        if (rootURLNode != null && !rootURLNode.isNull()) {
            String rootURL = rootURLNode.asText();
            // A root such as "site/app" becomes "site/app/", so relative paths appended later fall
            // under it.
            rootURL = PathUtils.ensureSuffix(rootURL, "/");

            // derive the app URL from the root URL when the response lacks one
            if (AppConfig.getAppUrl() == null) {
                // Only the scheme plus host and port of the root are kept, and its path is
                // dropped; if parsing fails, the app URL stays null.
                try {
                    Uri rootUri = Uri.parse(rootURL);
                    String appUrl = rootUri.getScheme() + "://"
                            + UrlUtils.hostAndPort(rootUri);
                    AppConfig.setAppUrl(appUrl);
                } catch (Exception e) {
                }
            }

            // Any exception here is ignored, so the remaining fields are still read.
            try {
                AppConfig.setRootUrl(rootURL);
            } catch (Exception e) {
            }
        }

        JsonNode homeURLNode = node.get("homeURL");
        if (homeURLNode != null && !homeURLNode.isNull()) {
            AppConfig.setHomeUrl(homeURLNode.asText());
        }

        // set up authority details
        JsonNode authorityNode = node.get("authority");
        if (authorityNode != null && !authorityNode.isNull()) {
            AppConfig.authority = authorityNode.asText();
        }

        JsonNode authFailedNode = node.get("authfailedURL");
        if (authFailedNode != null && !authFailedNode.isNull()) {
            AppConfig.authFailedUrl = authFailedNode.asText();
        }

        // Get notification modules
        JsonNode modules = node.get("modules");
        // Each element is checked in array order. Every one with a non-empty id under one of the
        // two messaging parents is passed to setMessagingModuleId. For example, a "b" under
        // "modo_notifications" that follows an "a" under "kurogo_messaging" is passed after it.
        if (modules != null && !modules.isNull()) {
            if (!modules.isNull()) {
                // parse notification modules
                Iterator<JsonNode> iter = modules.elements();
                JsonNode item;
                while (iter.hasNext()) {
                    item = iter.next();
                    if (item != null && !item.isNull()) {
                        String id = null;
                        String parentId = null;
                        JsonNode idNode = item.get("id");
                        if (idNode != null && !idNode.isNull()) {
                            id = idNode.asText();
                        }
                        JsonNode parentIdNode = item.get("parentId");
                        if (parentIdNode != null && !parentIdNode.isNull()) {
                            parentId = parentIdNode.asText();
                        }

                        // modules under a messaging or notifications parent are notification modules
                        if (parentId != null && !TextUtils.isEmpty(id)) {
                            if (parentId.equals("kurogo_messaging") || parentId.equals("modo_notifications")) {
                                AppConfig.setMessagingModuleId(id);
                            }
                        }
                    }
                }
            }
        }

        JsonNode capsNode = node.get("capabilities");
        if (capsNode != null && !capsNode.isNull()) {

            // The value is read with asBoolean, so Jackson's conversion rules apply when it is not
            // a JSON boolean.
            JsonNode continuousVal = capsNode.get("continuous-geolocation");
            if (continuousVal != null && !continuousVal.isNull()) {
                LocationManager2.setContinuous(continuousVal.asBoolean());
            }

            JsonNode outboundVal = capsNode.get("outbound-links");
            if (outboundVal != null && !outboundVal.isNull()) {
                AppConfig.setOutboundLinks(outboundVal.asText());
            }

        }

        // Any non-null tree counts as success, even one with none of the expected keys.
        return true;
    }

    /**
     * Returns early, clearing helloInProgress, when ApiException.handleError reports the response
     * as handled.
     */
    @Override
    public void onResponse(Call call, Response response) {
        if (ApiException.handleError(response)) {
            helloInProgress = false;
            return;
        }

        // handleResponse clears helloInProgress itself on each of its exits; this line covers the
        // same state once it returns.
        handleResponse(response);

        helloInProgress = false;
    }

    public void handleResponse(Response response) {
        String msg;

        // if hello got response when we are in the background, abort
        if (!KurogoApplication.isInForeground()) {
            Log.e("HelloRequest", "app is in bg, dropping hello response");
            // Closing here frees the connection, because this path returns before the shared close
            // at the end.
            response.close();
            helloAborted = true;
            helloInProgress = false;
            return;
        }

        // When the response is not successful and its code is 9, the splash is shown instead of an
        // error. An existing splash is reused; otherwise a new one is shown.
        if (!response.isSuccessful() && response.code() == 9) {
            // this should show the splash requesting location permission
            Log.w("HelloRequest", "Completing hello requires location");
            // The splash is found only if its tag matches SplashFragment.TAG. Any other fragment,
            // or none at all, leads to a new splash on the current activity, which must be a
            // ModuleActivity.
            Fragment fragment = getContentFragment();
            if (fragment != null && SplashFragment.TAG.equals(fragment.getTag())) {
                ((SplashFragment) fragment).requestLocation();
            } else {
                Log.w("HelloRequest", "got a splash fragment? " + (fragment != null));
                SplashFragment.show((ModuleActivity) KurogoApplication.instance.getCurrentActivity());
            }

            if (response.body() != null) response.close();
            // Not aborted: the hello is waiting on location rather than being dropped.
            helloAborted = false;
            helloInProgress = false;
            return;

        } else if (response.isSuccessful()) {
            ResponseBody body = response.body();
            if (body != null) {
                String json;
                try {
                    // The body can be read only once. If the read fails, the response is closed
                    // and the method returns, leaving helloAborted unchanged.
                    json = body.string();
                } catch (IOException e) {
                    helloInProgress = false;
                    e.printStackTrace();
                    Log.e("HelloRequest", "hello response body is bad");
                    response.close();
                    return;
                }

                // parse calls back parseResponse on this request; when it fails, parser.error
                // carries the message and code.
                if (!parser.parse(json, this)) {
                    AppError error = parser.error;
                    msg = "Error parsing hello";
                    Log.e("HelloRequest", msg + error.message);

                    if (handleParseErrors) {
                        // show an error to user
                        switch (error.code) {
                            // A code-9 parse error with the splash showing asks it for location
                            // and returns. Without the splash, it breaks out to the normal close
                            // and reset below.
                            case 9:
                                Log.w("HelloRequest", "Parse error, hello requires location");
                                Fragment fragment = getContentFragment();
                                if (fragment != null && SplashFragment.TAG.equals(fragment.getTag())) {
                                    helloInProgress = false;
                                    ((SplashFragment) fragment).requestLocation();
                                    return;
                                }
                                break;

                            default:
                                // The listeners are the splash fragments registered by HelloTask's
                                // fragment constructor; each one shows the same error.
                                if (!AppConfig.listeners.isEmpty()) {
                                    for (SplashFragment listener : AppConfig.listeners) {
                                        listener.showError(error);
                                    }
                                }
                        }
                    }

                } else {
                    // set the device id for future reference
                    if (TextUtils.isEmpty(AppConfig.deviceId)) {
                        // The device id comes from the response header only when none is stored
                        // yet, so an existing id is never replaced.
                        AppConfig.deviceId = response.header("X-Kurogo-Device");
                    }

                    // Persists the values that parseResponse just wrote into AppConfig.
                    AppConfig.save();
                }
            }

        } else {
            msg = "response was not successful: " + response.code();
            Log.w("HelloRequest", msg);

            // Any other failure code lands here. The context saved by send must be an
            // AppCompatActivity, because HelloErrorRunnable is posted through runOnUiThread.
            if (contextRef != null) {
                // currently on a background thread, so post to the UI thread
                AppCompatActivity act = (AppCompatActivity) contextRef.get();
                if (act != null) {
                    act.runOnUiThread(new HelloErrorRunnable(this, act));
                }
            }
        }

        // Shared end for the success, parse-error and non-success paths: close the body and reset
        // both flags.
        if (response.body() != null) response.close();
        helloInProgress = false;
        helloAborted = false;
    }
}
