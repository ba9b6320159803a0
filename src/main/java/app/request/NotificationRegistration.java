/*
 * Registers or unregisters this device for push notifications with the server's messaging module,
 * using values kept in AppConfig. The constructor builds the query parameters and decides whether
 * the request is enabled. When registering without a stored Firebase token, it disables itself
 * and, if an activity is current, asks Firebase for a token, then creates and executes a fresh
 * register request. execute() drops the request unless the values its action needs are present,
 * and parseResponse stores the device id and pass key returned on register.
 */
package app.request;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.config.AppConfig;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import welbemex.kurogo.application.KurogoApplication;

/**
 * Acts as its own parse target: ApiRequest passes the parsed JSON to parseResponse here because no
 * separate listener is set.
 */
public class NotificationRegistration extends ApiRequest implements ResponseParser.Listener {
    /**
     * Set to false by the constructor when there is no messaging module, or when there is no token
     * for a register request. execute() then does nothing.
     */
    public boolean enabled = true;
    /**
     * Also the last path segment, so "register" yields the path "<module>/register.json".
     */
    public String action;

    public NotificationRegistration(final Context context, String action) {
        super(AppConfig.getMessagingModuleId(), action);

        this.action = action;

        // A fresh map that replaces the one created by the superclass constructor.
        HashMap<String, List<String>> params = new HashMap<String, List<String>>();

        ArrayList<String> platform = new ArrayList<String>();
        platform.add("android");
        params.put("platform", platform);
        // check register
        if (this.action.equals("register")) {
            ArrayList<String> token = new ArrayList<String>();
            // The token may be null here. In that case the request is disabled further down before
            // it can be sent.
            token.add(AppConfig.getString("notifications.gcm.token", null));
            params.put("device_token", token);
            ArrayList<String> appId = new ArrayList<String>();
            appId.add(context.getPackageName());
            params.put("app_id", appId);
        }
        // end check register
        String deviceId = AppConfig.getString("notifications.device_id", null);
        // device_id and pass_key are added for any action once an earlier register has stored
        // them.
        if (!TextUtils.isEmpty(deviceId)) {
            ArrayList<String> did = new ArrayList<String>();
            did.add(deviceId);
            params.put("device_id", did);
        }
        String passKey = AppConfig.getString("notifications.pass_key", null);
        if (!TextUtils.isEmpty(passKey)) {
            ArrayList<String> pk = new ArrayList<String>();
            pk.add(passKey);
            params.put("pass_key", pk);
        }

        this.params = params;

        // A missing messaging module disables both actions, and in that case no token is fetched.
        if (AppConfig.getMessagingModuleId() == null) {
            this.enabled = false;

        } else if (this.action.equals("register") && AppConfig.getString("notifications.gcm.token", null) == null) {
            this.enabled = false;

            final KurogoApplication app = KurogoApplication.instance;
            if (app == null) {
                return;
            }

            final FirebaseApp firebaseApp = app.getFirebaseApp();
            if (firebaseApp == null) {
                return;
            }

            final FirebaseInstanceId fcm = FirebaseInstanceId.getInstance(firebaseApp);
            if (fcm == null) {
                return;
            }

            // The token fetch runs only while an activity is current. A listener tied to an
            // Activity is dropped when that activity stops, so no retry happens after that.
            Activity activity = app.getCurrentActivity();
            if (activity != null) {
                // Once a token is available, store it and retry the registration
                fcm.getInstanceId().addOnSuccessListener(activity, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult res) {
                        AppConfig.putString("notifications.gcm.token", res.getToken());

                        // The new instance finds the stored token and stays enabled, so this time
                        // the request is sent.
                        NotificationRegistration request = new NotificationRegistration(app, "register");
                        request.execute();
                    }
                });
            }
        }
    }

    @Override
    public boolean parseResponse(JsonNode response) {
        // Any action other than register or unregister reports failure.
        switch (action) {
            case "register": {
                String deviceId = null;
                JsonNode did = response.get("device_id");
                if ((did != null) && !did.isNull()) {
                    deviceId = did.asText();
                }
                String passKey = null;
                JsonNode pk = response.get("pass_key");
                if ((pk != null) && !pk.isNull()) {
                    passKey = pk.asText();
                }
                // Both values are required. If either is missing, neither is stored and the
                // response counts as failed.
                if (deviceId == null || passKey == null) {
                    Log.e("NotificationRegistration",
                            "Error with Firebase device ID (" + (deviceId == null) + ") or pass key (" + (passKey == null) + ")");
                    return false;
                } else {
                    AppConfig.putString("notifications.device_id", deviceId);
                    AppConfig.putString("notifications.pass_key", passKey);
                    return true;
                }
            }
            case "unregister": {
                // A null or empty JSON response counts as a successful unregister.
                boolean result = response == null || response.size() == 0;
                if (result) {
                    AppConfig.remove("MessagingModuleId");
                }
                return result;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public void execute() {

        if (!enabled) {
            return;
        }

        switch (action) {
            case "register": {
                // Checked again here because the token or module may have changed since
                // construction.
                if (AppConfig.getString("notifications.gcm.token", null) == null || AppConfig.getMessagingModuleId() == null) {
                    return;
                }
                break;
            }
            case "unregister": {
                // Unregister needs the device id and pass key stored by an earlier successful
                // register.
                if (AppConfig.getMessagingModuleId() == null
                        || AppConfig.getString("notifications.device_id", null) == null
                        || AppConfig.getString("notifications.pass_key", null) == null) {
                    Log.w("NotificationRegistration", "dropping unregister request");
                    return;
                }
            }
        }

        // From here the request goes through ApiRequest's duplicate check like any other.
        super.execute();
    }
}
