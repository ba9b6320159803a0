/*
 * A dialog button listener that sends one key-value pair as JSON to the page through the
 * activity's sendNativeCallback, addressed by the handler's statusCallback id. After that it
 * closes the dialog.
 */
package app.webbridge.handlers;

import android.content.DialogInterface;

import welbemex.kurogo.activity.ModuleActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a tapped dialog button to the page as {key: value} through the handler's callback.
 */
public class ButtonListener implements DialogInterface.OnClickListener {
    public final BridgeHandler handler;
    public final String key;
    public final String value;
    public final ModuleActivity activity;

    public ButtonListener(BridgeHandler handler, String key, String value, ModuleActivity activity) {
        this.handler = handler;
        this.key = key;
        this.value = value;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put(key, value);
            activity.sendNativeCallback(handler.statusCallback, jsonData, null);
            // The dismiss comes after the callback is sent, so when put throws, neither the
            // callback nor the dismiss runs.
            dialog.dismiss();
        } catch (JSONException e) {}
    }
}
